package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Catalog of virtual item categories and items, complete with parsing of a response
 * provided by the Economy server (see method {@link #parseJsonResponse(JSONObject)}).
 * 
 */
public class Catalog implements JsonSerializable, JsonSerializingConstants, Cloneable {

    private static final String LOG_TAG = Catalog.class.getSimpleName();
	private List<Item> mOriginalItems;
	private List<Item> mOverrideItems;
	private List<Category> mCategories;
	private List<Campaign> mCampaigns;
	private List<Experiment> mExperiments;

	/**
	 * Uses the given category, campaign and experiment lists directly rather than copies, so the
	 * ArrayLists created just above are discarded. Categories and campaigns in those lists gain
	 * items through addItem.
	 */
	public Catalog(List<Category> mCategories, List<Campaign> campaigns, List<Item> items, List<Experiment> experiments) {
	    
        this.mOriginalItems = new ArrayList<Item>();
        this.mOverrideItems = new ArrayList<Item>();
        this.mCategories = new ArrayList<Category>();
        this.mCampaigns = new ArrayList<Campaign>();
        this.mExperiments = new ArrayList<Experiment>();
	    
		this.mCategories = mCategories;
		this.mCampaigns = campaigns;
		this.mExperiments = experiments;

		// Links each item to its category and campaign by code. Items whose code matches nothing
		// are kept but stay unlinked.
		for (Item item : items) {
		    Category category = getCategoryByCode(item.getCategoryCode());
		    if (category != null) {
		    	category.addItem(item);
		    	item.setCategory(category);
		    }

		    if (item.getCampaignCode() != null) {
			   	Campaign campaign = getCampaignByCode(item.getCampaignCode());
		        if (campaign != null) {
		        	campaign.addItem(item);
		        	item.setCampaign(campaign);
		        }
		    }

		}

		// Done in a second pass, after linking, so that both lists hold the same linked Item
		// instances.
		for (Item item : items) {
	        if (item.isOriginal()) {
	        	mOriginalItems.add(item);
	        } else {
	        	mOverrideItems.add(item);
	        }
		}
	}

    /**
     * Constructs a Catalog object from the given JSON, which should look like
     * what comes back from a server response.
     * 
     * @param jsonObject A JSONObject containing sections for categories, campaigns, experiments and items.
     */
    public Catalog(JSONObject jsonObject) {

        this.mOriginalItems = new ArrayList<Item>();
        this.mOverrideItems = new ArrayList<Item>();
        this.mCategories = new ArrayList<Category>();
        this.mCampaigns = new ArrayList<Campaign>();
        this.mExperiments = new ArrayList<Experiment>();

        parseJsonResponse(jsonObject);
    }

    /**
     * Entries that are not JSON objects are skipped. Items that fail to parse are logged and
     * skipped, and items with a null code are dropped, so a bad entry never aborts the whole
     * catalog.
     */
    private void addItem(JSONArray jsonArray, List<Item> parsedItems, boolean original) {
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject itemJObject = jsonArray.optJSONObject(i);
            if (itemJObject != null) {
                Item item = null;
                try {
                    item = createItem(itemJObject, original);
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not parse item: " + itemJObject, e);
                }
                if (item != null && item.getCode() != null) {
                    parsedItems.add(item);
                }
            }
        }
    }
    
    /**
     * All four arrays are required, otherwise getJSONArray throws. The raw casts leave element
     * types unchecked, so a wrong class in an array only fails later, when the element is used.
     */
    public static Catalog fromJsonObject(JSONObject jsonObj) throws JSONException {
        List<Item> items =
                (List) JsonSerializingHelper.objectsFromJsonArray(jsonObj.getJSONArray("items"));
        List<Category> categories =
                (List) JsonSerializingHelper.objectsFromJsonArray(jsonObj.getJSONArray("categories"));
        List<Campaign> campaigns =
                (List) JsonSerializingHelper.objectsFromJsonArray(jsonObj.getJSONArray("campaigns"));
        List<Experiment> experiments =
                (List) JsonSerializingHelper.objectsFromJsonArray(jsonObj.getJSONArray("experiments"));

        return new Catalog(categories, campaigns, items, experiments);
    }
    public static Catalog fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    public void clear() {
        mOriginalItems.clear();
        mOverrideItems.clear();
        mCampaigns.clear();
        mCategories.clear();
        mExperiments.clear();
    }

    /**
     * Shallow copy. The lists are wrapped, not copied, so later changes to this catalog's current
     * lists show through the clone. Calling clear() on the clone throws
     * UnsupportedOperationException.
     */
    @Override
    public Catalog clone() {
        Catalog clone;

        try {
            clone = (Catalog) super.clone();
        } catch (CloneNotSupportedException e) {
            // A null JSON object makes parseJsonResponse do nothing, so this fallback is an empty
            // catalog.
            clone = new Catalog((JSONObject) null);
        }

		clone.mCampaigns = Collections.unmodifiableList(mCampaigns);
		clone.mCategories = Collections.unmodifiableList(mCategories);
		clone.mOriginalItems = Collections.unmodifiableList(mOriginalItems);
		clone.mOverrideItems = Collections.unmodifiableList(mOverrideItems);
		clone.mExperiments = Collections.unmodifiableList(mExperiments);

        return clone;
    }

    /**
     * Spawns a new {@code Campaign} from the given {@code jsonObject} depending on its fields. An individual subclass of
     * {@code Catalog} can decide to override this method to construct and return an instance of a {@code Campaign}
     * subclass.
     */
    protected Campaign createCampaign(JSONObject jsonObject) {
        return new Campaign(jsonObject);
    }

    /**
     * Spawns a new <code>Category</code> from the given <code>jsonObject</code> depending on its fields. An individual
     * subclass of <code>Catalog</code> can override this to decide to construct and return an instance of a
     * <code>Category</code> subclass.
     */
    protected Category createCategory(JSONObject jsonObject) {
        return new Category(jsonObject);
    }
    
    protected Experiment createExperiment(JSONObject jsonObject) {
    	return new Experiment(jsonObject);
    }

    /**
     * Spawns a new {@code Item} from the given {@code jsonObject} depending on its fields. An individual subclass of
     * {@code Catalog} can decide to override this method to construct and return an instance of a {@code Item} subclass.
     */
    protected Item createItem(JSONObject jsonObject, boolean isOriginal) throws JSONException {
        return new Item(jsonObject, isOriginal);
    }

    /**
     * Returns the list of all items contained in this Catalog.
     * 
     * @return A new list of {@link Item}s encapsulating the items found in the catalog.
     */
    public List<Item> getAllItems() {
        List<Item> allItems = new ArrayList<Item>();
        for (Item item : mOriginalItems) {
            allItems.add(item);
        }
        for (Item item : mOverrideItems) {
            allItems.add(item);
        }
        return allItems;
    }

    /**
     * Returns the {@code Campaign} in this Catalog with the matching code, returns <code>null</code> if this Catalog
     * does not contain a {@code Campaign} with the given code.
     */
    public Campaign getCampaignByCode(String code) {
        // Linear scan that returns the first campaign whose code matches.
        for (Campaign campaign : mCampaigns) {
            if (campaign.getCode().equals(code)) {
                return campaign;
            }
        }
        return null;
    }

    /**
     * Returns a list of {@code Campaign}s derived from this {@code Catalog}'s containing catalog response data.
     */
    public List<Campaign> getCampaigns() {
        return new ArrayList<Campaign>(mCampaigns);
    }

    /**
     * Returns a list of <code>Category</code>s derived from this <code>Catalog</code>'s containing catalog response
     * data.
     */
    public List<Category> getCategories() {
        return new ArrayList<Category>(mCategories);
    }

    /**
     * Returns the <code>Category</code> in this Catalog with the matching code, returns <code>null</code> if this
     * Catalog does not contain a <code>Category</code> with the given code.
     */
    public Category getCategoryByCode(String code) {
        for (Category category : mCategories) {
            if (category.getCode().equals(code)) {
                return category;
            }
        }
        return null;
    }

    public Experiment getExperimentByName(String name) {
    	for (Experiment experiment : mExperiments) {
    		if (experiment.getName().equals(name)) {
    			return experiment;
    		}
    	}
    	return null;
    }
    
	public List<Experiment> getExperiments() {
		return new ArrayList<Experiment>(mExperiments);
	}
    
    /**
     * Returns the Item in this Catalog with the matching code, returns <code>null</code> if this Catalog does not
     * contain an Item with the given code.
     * Also, if the returned Item has been marked as deleted it's not returned.
     */
    public Item getItemByCode(String code) {
        // Searches the merged view from getItems, where codes are unique, so at most one item can
        // match.
        Item returnedItem = null;
        for (Item item : getItems()) {
            if (item.getCode().equals(code)) {
                if (!item.isDeleted())
                    returnedItem = item;

                break;
            }
        }
        return returnedItem;
    }

    /**
     * Returns the Item in this Catalog with the matching SKU, returns <code>null</code> if this Catalog does not
     * contain an Item with the given SKU.
     * Also, if the returned Item has been marked as deleted it's not returned.
     */
    public Item getItemBySku(String sku) {
        // Several merged items may share a SKU. In that case the match is whichever one the
        // HashMap order yields first.
        Item returnedItem = null;
        for (Item item : getItems()) {
            if (item.getSku().equals(sku)) {
                if (!item.isDeleted())
                    returnedItem = item;

                break;
            }
        }
        return returnedItem;
    }

    /**
     * Returns the Item in this Catalog with the matching SKU and Variant code, returns <code>null</code> if this Catalog does not
     * contain an Item with the given SKU / Variant.
     * Also, if the returned Item has been marked as deleted it's not returned.
     */
    public Item getItemBySkuAndVariantCode(String sku, String variantCode) {
        Item returnedItem = null;
        for (Item item : getItems()) {
            if (item.getSku().equals(sku) && item.getVariantCode().equals(variantCode)) {
                if (!item.isDeleted())
                    returnedItem = item;

                break;
            }
        }
        return returnedItem;
    }

    /**
     * Returns the items available in this Catalog, accounting for "original_items" and "override_items" fields in the
     * JSON, and excluding deleted items.
     * 
     * @return A new list of {@link Item}s encapsulating the items found in the catalog.
     */
    public List<Item> getItems() {
        // Originals are applied first, then overrides, so an override replaces an original with
        // the same code. A deleted entry in either list removes that code, and a later non-deleted
        // entry for the same code adds it back.
        Map<String, Item> itemCodeToItem = new HashMap<String, Item>();
        for (Item item : mOriginalItems) {
        	if (item.isDeleted()) {
        		itemCodeToItem.remove(item.getCode());
        	} else {
        		itemCodeToItem.put(item.getCode(), item);
        	}
        }
        for (Item item : mOverrideItems) {
        	if (item.isDeleted()) {
        		itemCodeToItem.remove(item.getCode());
        	} else {
        		itemCodeToItem.put(item.getCode(), item);
        	}
        }
        return new ArrayList<Item>(itemCodeToItem.values());
    }
    
    public List<Item> getRewardAdItems() {
    	List<Item> rewardAdItems = new ArrayList<Item>();
    	
    	// Reward ad items are the items in the incentives category whose code starts with the ad
    	// prefix.
    	Category promos = this.getCategoryByCode("com.meldelix.economy.incentives");
    	if (promos != null) {
	    	for (Item incentive : promos.getItems()) {
	    		if (incentive.getCode().startsWith("com.meldelix.economy.incentives.ad")) {
	    			rewardAdItems.add(incentive);
	    		}
	    	}
    	}
    	return rewardAdItems;
    }
    
    public List<Item> getTrialPayAdItems() {
    	List<Item> trialPayAdItems = new ArrayList<Item>();
        for (Item rewardAdItem : this.getRewardAdItems()) {
            // optString returns "" for a missing key, and "" never matches "trial_pay".
            String adProvider = rewardAdItem.getXData().optString("ad_provider");

            if (adProvider != null && adProvider.equalsIgnoreCase("trial_pay")) {
                trialPayAdItems.add(rewardAdItem);
            }
        }
    	return trialPayAdItems;
    }
    
    public List<Item> getUpgradeIncentiveItems() {
    	List<Item> upgradeIncentiveItems = new ArrayList<Item>();
    	
    	Category promos = this.getCategoryByCode("com.meldelix.economy.incentives");
    	if (promos != null) {
	    	for (Item incentive : promos.getItems()) {
	    		// This prefix is also a prefix of the ad item codes, so reward ad items are
	    		// included in this list too.
	    		if (incentive.getCode().startsWith("com.meldelix.economy.incentives")) {
	    			upgradeIncentiveItems.add(incentive);
	    		}
	    	}
    	}
    	return upgradeIncentiveItems;
    }
    
    public List<Item> getZadeRewardAdItemsForSlot(String slot) {
    	List<Item> zadeRewardAdItems = new ArrayList<Item>();
        for (Item rewardAdItem : this.getRewardAdItems()) {
            String adProvider = rewardAdItem.getXData().optString("ad_provider");
            String adSlot = rewardAdItem.getXData().optString("ad_slot");

            // An item is matched only when both the provider and the slot match, ignoring case.
            if (adProvider != null && adSlot != null && adProvider.equalsIgnoreCase("zade") && adSlot.equalsIgnoreCase(slot)) {
            	zadeRewardAdItems.add(rewardAdItem);
            }
        }
    	return zadeRewardAdItems;
    }
    
    /**
     * Returns <code>true</code> if this Catalog has both categories and original items.
     */
    public boolean hasData() {
        // Override items are not counted, so a catalog holding only overrides reports no data.
        return mCategories != null && !mCategories.isEmpty() && mOriginalItems != null && !mOriginalItems.isEmpty();
    }

    /**
     * Parses the given {@code JSONObject} containing the server's catalog response. Subclasses can override this method
     * to read any custom data.
     * 
     * @param jsonObj
     */
    protected void parseJsonResponse(JSONObject jsonObj) {
        // A null argument leaves the current contents untouched. Otherwise every list is replaced
        // wholesale rather than merged. Duplicate codes or names in an array keep the last one
        // parsed.
        if (jsonObj != null) {
            Map<String, Category> parsedCategories = populateCategoryList(jsonObj.optJSONArray("categories"));
            Map<String, Campaign> parsedCampaigns = populateCampaignList(jsonObj.optJSONArray("campaigns"));
            Map<String, Experiment> parsedExperiments = populateExperimentList(jsonObj.optJSONArray("experiments"));

            List<Item> parsedItems = populateItemList(jsonObj.optJSONArray("original_items"), 
            jsonObj.optJSONArray("override_items"));
            
            // Items are linked in sorted order, so each category and campaign receives its items
            // sorted by name and then code.
            for (Item item : parsedItems) {
                Category category = parsedCategories.get(item.getCategoryCode());
                if (category != null) {
                    category.addItem(item);
                    item.setCategory(category);
                }

                if (item.getCampaignCode() != null) {
                    Campaign campaign = parsedCampaigns.get(item.getCampaignCode());
                    if (campaign != null) {
                        campaign.addItem(item);
                        item.setCampaign(campaign);
                    }
                }

            }

            List<Item> originalItems = new ArrayList<Item>();
            List<Item> overrideItems = new ArrayList<Item>();
            
            for (Item item : parsedItems) {
                if (item.isOriginal()) {
                    originalItems.add(item);
                } else {
                    overrideItems.add(item);
                }
            }

            mCategories = new ArrayList<Category>(parsedCategories.values());
            mCampaigns = new ArrayList<Campaign>(parsedCampaigns.values());
            mExperiments = new ArrayList<Experiment>(parsedExperiments.values());
            mOriginalItems = originalItems;
            mOverrideItems = overrideItems;
        }
    }

    protected Map<String, Campaign> populateCampaignList(JSONArray campaignsJsonArray) {
        Map<String, Campaign> parsedCampaigns = new HashMap<String, Campaign>();

        if (campaignsJsonArray != null) {
            for (int i = 0, size = campaignsJsonArray.length(); i < size; i++) {
                JSONObject cJObject = campaignsJsonArray.optJSONObject(i);
                if (cJObject != null) {
                    Campaign campaign = createCampaign(cJObject);
                    if (campaign != null && campaign.getCode() != null) {
                        parsedCampaigns.put(campaign.getCode(), campaign);
                    }
                }
            }
        }
        return parsedCampaigns;
    }

    protected Map<String, Category> populateCategoryList(JSONArray categoriesJsonArray) {
        Map<String, Category> parsedCategories = new HashMap<String, Category>();

        if (categoriesJsonArray != null) {
            for (int i = 0, size = categoriesJsonArray.length(); i < size; i++) {
                JSONObject cJObject = categoriesJsonArray.optJSONObject(i);
                if (cJObject != null) {
                    Category category = createCategory(cJObject);
                    if (category != null && category.getCode() != null) {
                        parsedCategories.put(category.getCode(), category);
                    }
                }
            }
        }
        return parsedCategories;
    }
    
    protected Map<String, Experiment> populateExperimentList(JSONArray experimentsJsonArray) {
    	Map<String, Experiment> parsedExperiments = new HashMap<String, Experiment>();

        if (experimentsJsonArray != null) {
            for (int i = 0, size = experimentsJsonArray.length(); i < size; i++) {
                JSONObject cJObject = experimentsJsonArray.optJSONObject(i);
                if (cJObject != null) {
                	Experiment experiment = createExperiment(cJObject);
                    if (experiment != null && experiment.getName() != null) {
                        parsedExperiments.put(experiment.getName(), experiment);
                    }
                }
            }
        }
        return parsedExperiments;
    }
    
    /**
     * Parses the original and override item arrays into one sorted list.
     */
    protected List<Item> populateItemList(JSONArray originalItemsJsonArray, JSONArray overrideItemsJsonArray) {
        List<Item> parsedItems = new ArrayList<Item>();

        // When both arrays are null, the result is an empty list with no sort.
        if (originalItemsJsonArray != null || overrideItemsJsonArray != null) {
        	addItem(originalItemsJsonArray, parsedItems, true);
        	addItem(overrideItemsJsonArray, parsedItems, false);

            // Sorts by name, using the code as a tiebreaker so that items with equal names still
            // get a fixed order.
            Collections.sort(parsedItems, new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    int val = lhs.getName().compareTo(rhs.getName());
                    if (val == 0) {
                        val = lhs.getCode().compareTo(rhs.getCode());
                    }
                    return val;
                }
            });
        }
        return parsedItems;
    }
    
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("class", getClass().getName());
        
        // Writes the merged, non-deleted view from getItems, not the raw original and override
        // lists.
        JSONArray itemJsonArr = JsonSerializingHelper.jsonArrayFromObjects(getItems());
        jsonObj.put("items", itemJsonArr);
        JSONArray categoryJsonArr = JsonSerializingHelper.jsonArrayFromObjects(mCategories);
        jsonObj.put("categories", categoryJsonArr);

        JSONArray campaignJsonArr = JsonSerializingHelper.jsonArrayFromObjects(mCampaigns);
        jsonObj.put("campaigns", campaignJsonArr);
        JSONArray experimentJsonArr = JsonSerializingHelper.jsonArrayFromObjects(mExperiments);
        jsonObj.put("experiments", experimentJsonArr);

        return jsonObj;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * Replaces the whole catalog contents from the response; nothing already held is merged in.
     */
    public void updateCatalog(JSONObject jsonObject) {
        parseJsonResponse(jsonObject);
    }

}
