package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Experiment;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Catalog store keeping categories, campaigns, items and experiments in four tables of catalog.db.
 * The mDatabase field is used as it stands, so callers must have it open before calling anything
 * except getCatalog and the two price update methods, which return null or false when it is null.
 */
class CatalogDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = CatalogDataHome.class.getSimpleName();

    public CatalogDataHome(Context context) {
        mDatabaseHelper = new CatalogDbHelper(context);
    }

    private void deleteCampaign(String campaignCode) {
        String whereClause = "identifier = ?";
        String[] whereArgs = new String[] { campaignCode };
        mDatabase.delete("catalog_campaigns", whereClause, whereArgs);
    }

    private void deleteCategory(String categoryCode) {
        String whereClause = "identifier = ?";
        String[] whereArgs = new String[] { categoryCode };
        mDatabase.delete("catalog_categories", whereClause, whereArgs);
    }

    private void deleteExperiment(String experimentName) {
        String whereClause = "name = ?";
        String[] whereArgs = new String[] { experimentName };
        mDatabase.delete("catalog_experiments", whereClause, whereArgs);
    }

    /**
     * The "original" column is bound as the text "1" or "0" to match how the boolean is written,
     * so an original row and an override row with the same code and variant are deleted
     * separately.
     */
    private void deleteItem(String code, String variant_code, boolean isOriginal) {
        String whereClause = "code = ? AND variant_code = ? AND original = ?";
        String[] whereArgs = new String[] { code, variant_code, isOriginal ? "1" : "0" };
        mDatabase.delete("catalog_items", whereClause, whereArgs);
    }

    /**
     * The number in each exec method name is not the schema version; CatalogDbHelper maps each one
     * to its own onUpgrade threshold (this one runs below version 17).
     */
    static void execAlterExperimentsTableStatement26(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "catalog_experiments" + " ADD COLUMN " + "x_data" + " TEXT");
        database.execSQL("ALTER TABLE " + "catalog_experiments" + " ADD COLUMN " + "active_variant" + " TEXT");
    }

    static void execAlterItemsTableStatement14(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "stereotype" + " TEXT");
    }

    static void execAlterItemsTableStatement16(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_code" + " TEXT");
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original_sku" + " TEXT");
    }

    static void execAlterItemsTableStatement18(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_name" + " TEXT");
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_description" + " TEXT");
    }

    static void execAlterItemsTableStatement19(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "price_from_payment_source" + " INTEGER");
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original" + " INTEGER");
    }

    static void execAlterItemsTableStatement22(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original_adjustments" + " TEXT");
    }

    static void execAlterItemsTableStatement29(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "deleted" + " INTEGER");
    }

    /**
     * Only this alter swallows SQLiteException, so running it again on a table that already has
     * the column does not abort creation or upgrade. The other alters would throw if their column
     * already existed.
     */
    static void execAlterItemsTableStatement33(SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original_price_from_payment_source" + " INTEGER");
        } catch (SQLiteException e) {
            // ignored: the column may already exist
        }
    }

    static String getCreateCampaignsTableStatement() {
        return "CREATE TABLE " + "catalog_campaigns" + "("
                + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "identifier" + " TEXT, "
                + "meta_data" + " TEXT, "
                + "name" + " TEXT, "
                + "description" + " TEXT, "
                + "releasesAt" + " TEXT, "
                + "expiresAt" + " TEXT"
                + ")";
    }

    static String getCreateCategoriesTableStatement() {
        return "CREATE TABLE " + "catalog_categories" + "("
                + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "identifier" + " TEXT, "
                + "meta_data" + " TEXT, "
                + "name" + " TEXT, "
                + "description" + " TEXT"
                + ")";
    }

    static String getCreateExperimentsTableStatement() {
        return "CREATE TABLE " + "catalog_experiments" + "("
                + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name" + " TEXT, "
                + "variants_count" + " INTEGER, "
                + "active_variant_number" + " INTEGER, "
                + "variants" + " TEXT"
                + ")";
    }

    /**
     * Columns added by the execAlter methods are not listed here, so every new table must also go
     * through alterTablesOnCreation to reach the full item schema.
     */
    static String getCreateItemsTableStatement() {
        return "CREATE TABLE " + "catalog_items" + "("
                + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sku" + " TEXT, "
                + "real_price" + " TEXT, "
                + "default_real_price" + " TEXT, "
                + "localized_real_price" + " TEXT, "
                + "default_localized_real_price" + " TEXT, "
                + "code" + " TEXT, "
                + "name" + " TEXT, "
                + "description" + " TEXT, "
                + "real_purchase_required" + " INTEGER, "
                + "real_purchase_available" + " INTEGER, "
                + "virtual_purchase_required" + " INTEGER, "
                + "virtual_purchase_available" + " INTEGER, "
                + "category_code" + " TEXT, "
                + "campaign_code" + " TEXT, "
                + "tags" + " TEXT, "
                + "user_meta_data" + " TEXT, "
                + "adjustments" + " TEXT, "
                + "virtual_prices" + " TEXT, "
                + "default_virtual_prices" + " TEXT, "
                + "free" + " INTEGER, "
                + "priority" + " INTEGER, "
                + "updatedAt" + " TEXT"
                + ")";
    }

    private void insertCampaign(Campaign campaign) {
        ContentValues values = ModelConversionHelper.getContentValues(campaign);

        mDatabase.insert("catalog_campaigns", null, values);
    }

    private void insertCategory(Category category) {
        ContentValues values = ModelConversionHelper.getContentValues(category);

        mDatabase.insert("catalog_categories", null, values);
    }

    private void insertExperiment(Experiment experiment) {
        ContentValues values = ModelConversionHelper.getContentValues(experiment);

        mDatabase.insert("catalog_experiments", null, values);
    }

    /**
     * Inserts always pass true for both price override flags, so a new row takes its prices from
     * the incoming item.
     */
    private void insertItem(Item item, String categoryCode) {
        ContentValues values = ModelConversionHelper.getContentValues(item, categoryCode,
                true, true);

        mDatabase.insert("catalog_items", null, values);
    }

    private void updateCampaign(Campaign campaign) {
        ContentValues values = ModelConversionHelper.getContentValues(campaign);
        String whereClause = "identifier = ?";
        String[] whereArgs = new String[] { campaign.getCode() };

        mDatabase.update("catalog_campaigns", values, whereClause, whereArgs);
    }

    private void updateCategory(Category category) {
        ContentValues values = ModelConversionHelper.getContentValues(category);
        String whereClause = "identifier = ?";
        String[] whereArgs = new String[] { category.getCode() };

        mDatabase.update("catalog_categories", values, whereClause, whereArgs);
    }

    private void updateExperiment(Experiment experiment) {
        ContentValues values = ModelConversionHelper.getContentValues(experiment);
        String whereClause = "name = ?";
        String[] whereArgs = new String[] { experiment.getName() };

        mDatabase.update("catalog_experiments", values, whereClause, whereArgs);
    }

    /**
     * The two flags come from the local row's negated payment-source flags, so prices already set
     * from the payment source are kept on update.
     */
    private void updateItem(Item item, String categoryCode,
            boolean overridePriceFromPaymentSource,
            boolean overrideDefaultPriceFromPaymentSource) {
        ContentValues values = ModelConversionHelper.getContentValues(item, categoryCode,
                overridePriceFromPaymentSource, overrideDefaultPriceFromPaymentSource);
        // The match includes the original flag, bound as in deleteItem, so an original row and an
        // override row with this code and variant are updated separately. A null variant code would
        // match nothing, because "= NULL" is never true in SQL.
        String whereClause = "code = ? AND variant_code = ? AND original = ?";
        String[] whereArgs = new String[] { item.getCode(), item.getVariantCode(),
                item.isOriginal() ? "1" : "0" };

        mDatabase.update("catalog_items", values, whereClause, whereArgs);
    }


    /**
     * All four deletes share one transaction, so a failure leaves every table as it was and the
     * method returns false instead of throwing.
     */
    public Boolean clearCatalog() {
        mDatabase.beginTransaction();

        try {
            mDatabase.delete("catalog_categories", null, null);
            mDatabase.delete("catalog_campaigns", null, null);
            mDatabase.delete("catalog_items", null, null);
            mDatabase.delete("catalog_experiments", null, null);

            mDatabase.setTransactionSuccessful();

            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
        } finally {
            mDatabase.endTransaction();
        }

        return false;
    }

    /**
     * Returns null only when no database is open; empty tables give a Catalog with empty lists.
     * Cursors are closed in finally even if a row conversion throws.
     */
    public Catalog getCatalog() {
        if (mDatabase == null) {
            return null;
        }

        Catalog catalog = null;
        List<Category> categoryList = new ArrayList<Category>();
        List<Campaign> campaignList = new ArrayList<Campaign>();
        List<Item> itemList = new ArrayList<Item>();
        List<Experiment> experimentList = new ArrayList<Experiment>();

        Cursor campaignCursor = mDatabase.query(
                "catalog_campaigns",
                null,
                null,
                null, null, null, null);
        Cursor categoryCursor = mDatabase.query(
                "catalog_categories",
                null,
                null,
                null, null, null, null);
        Cursor experimentCursor = mDatabase.query(
                "catalog_experiments",
                null,
                null,
                null, null, null, null);
        Cursor itemCursor = mDatabase.query(
                "catalog_items",
                null,
                null,
                null, null, null, null);

        try {
            while (campaignCursor.moveToNext()) {
                campaignList.add(ModelConversionHelper.getCampaign(campaignCursor));
            }

            while (experimentCursor.moveToNext()) {
                experimentList.add(ModelConversionHelper.getExperiment(experimentCursor));
            }

            while (categoryCursor.moveToNext()) {
                categoryList.add(ModelConversionHelper.getCategory(categoryCursor));
            }

            while (itemCursor.moveToNext()) {
                itemList.add(ModelConversionHelper.getItem(itemCursor));
            }
        } finally {
            itemCursor.close();
            categoryCursor.close();
            campaignCursor.close();
            experimentCursor.close();
        }

        catalog = new Catalog(categoryList, campaignList, itemList, experimentList);

        return catalog;
    }

    /**
     * Merges the server catalog into the local tables in one transaction. The whole merge is
     * either committed or rolled back, and failure gives false. With resetExisting, the incoming
     * rows are first deleted and the existing maps stay empty, so every server entry is inserted
     * again and no old local-only entry is deleted by the diff below. Without reset,
     * existingCatalog must not be null.
     */
    public boolean setCatalog(Catalog existingCatalog, Catalog serverCatalog, boolean resetExisting) {
        mDatabase.beginTransaction();

        try {
            // When resetting, remove the incoming entries from the local database first
            if (resetExisting == true) {
                // Delete the incoming items from the local database
                for (Item item : serverCatalog.getAllItems()) {
                    deleteItem(item.getCode(), item.getVariantCode(), item.isOriginal());
                }

                // Delete the incoming campaigns from the local database
                for (Campaign campaign : serverCatalog.getCampaigns()) {
                    deleteCampaign(campaign.getCode());
                }

                // Delete the incoming categories from the local database
                for (Category category : serverCatalog.getCategories()) {
                    deleteCategory(category.getCode());
                }

                for (Experiment experiment : serverCatalog.getExperiments()) {
                    deleteExperiment(experiment.getName());
                }
            }

            // Transform the local catalog lists into maps for faster access
            HashMap<String, Campaign> existingCampaigns = new HashMap<String, Campaign>();
            HashMap<String, Category> existingCategories = new HashMap<String, Category>();
            HashMap<String, Item> existingItems = new HashMap<String, Item>();
            HashMap<String, Experiment> existingExperiments = new HashMap<String, Experiment>();

            // Keys must match those used in the lookups below: code for campaigns and categories,
            // name for experiments, and getUniqueIdentifier for items. A duplicate key keeps only
            // the last entry.
            if (resetExisting == false) {
                for (Campaign campaign : existingCatalog.getCampaigns()) {
                    existingCampaigns.put(campaign.getCode(), campaign);
                }

                for (Category category : existingCatalog.getCategories()) {
                    existingCategories.put(category.getCode(), category);
                }

                for (Item item : existingCatalog.getAllItems()) {
                    existingItems.put(item.getUniqueIdentifier(), item);
                }

                for (Experiment experiment : existingCatalog.getExperiments()) {
                    existingExperiments.put(experiment.getName(), experiment);
                }
            }

            // Go through each campaign in the incoming catalog
            for (Campaign campaign : serverCatalog.getCampaigns()) {
                if (existingCampaigns.containsKey(campaign.getCode()) == false) {
                    // If the local catalog does not have the campaign, then insert the campaign
                    this.insertCampaign(campaign);
                } else {
                    Campaign localCampaign = existingCampaigns.get(campaign.getCode());

                    // If the local campaign is not exactly equal to the campaign, then update the
                    // local campaign value in the local database.
                    if (campaign.isExactMatch(localCampaign) == false) {
                        this.updateCampaign(campaign);
                    }

                    // By removing the entry from the map, the remaining items that need to be removed
                    // from the database is clear.  # Note that the map keys and the local campaign
                    // identifiers are the same.
                    existingCampaigns.remove(campaign.getCode());
                }
            }

            // The remaining campaign entries need to be removed from the local database
            for (String campaignCode : existingCampaigns.keySet()) {
                this.deleteCampaign(campaignCode);
            }

            // Go through each experiment in the incoming catalog
            for (Experiment experiment : serverCatalog.getExperiments()) {
                if (existingExperiments.containsKey(experiment.getName()) == false) {
                    // If the local catalog does not have the experiment, then insert the experiment
                    this.insertExperiment(experiment);
                } else {
                    Experiment localExperiment = existingExperiments.get(experiment.getName());

                    // If the local experiment is not exactly equal to the experiment, then update the
                    // local experiment value in the local database.
                    if (experiment.isExactMatch(localExperiment) == false) {
                        this.updateExperiment(experiment);
                    }

                    // By removing the entry from the map, the remaining items that need to be removed
                    // from the database is clear.  # Note that the map keys and the local experiment
                    // identifiers are the same.
                    existingExperiments.remove(experiment.getName());
                }
            }

            // The remaining experiment entries need to be removed from the local database
            for (String experimentCode : existingExperiments.keySet()) {
                this.deleteExperiment(experimentCode);
            }

            // Go through each category in the incoming catalog
            for (Category category : serverCatalog.getCategories()) {
                if (existingCategories.containsKey(category.getCode()) == false) {
                    // If the local catalog does not have the category, then insert the category
                    this.insertCategory(category);
                } else {
                    Category localCategory = existingCategories.get(category.getCode());

                    // If the local category is not exactly equal to the category, then update the
                    // local category value in the local database.
                    if (category.isExactMatch(localCategory) == false) {
                        this.updateCategory(category);
                    }

                    // By removing the entry from the map, the remaining items that need to be removed
                    // from the database is clear.  # Note that the map keys and the local category
                    // identifiers are the same.
                    existingCategories.remove(category.getCode());
                }
            }

            // The remaining category entries need to be removed from the local database
            for (String categoryCode : existingCategories.keySet()) {
                this.deleteCategory(categoryCode);
            }

            // Go through each item in the incoming catalog
            for (Item item : serverCatalog.getAllItems()) {
                EconomyLog.d(LOG_TAG, "INCOMING ITEM  " + item.getCode() + " - " + item.getVariantCode());

                if (existingItems.containsKey(item.getUniqueIdentifier()) == false) {
                    // If the local catalog does not have the item, then insert the item, unless marked for deletion
                    if (!item.isDeleted()) {
                        EconomyLog.d(LOG_TAG, "INSERT ITEM  " + item.getCode() + " - " + item.getVariantCode());
                        this.insertItem(item, item.getCategoryCode());

                    } else if (item.isDeleted() && !item.isOriginal()) {
                        EconomyLog.d(LOG_TAG, "INSERT ITEM (DELETED OVERRIDE) " + item.getCode() + " - " + item.getVariantCode());
                        this.insertItem(item, item.getCategoryCode());
                    }

                } else {
                    Item localItem = existingItems.get(item.getUniqueIdentifier());

                    // If the local item is not exactly equal to the item, then update the local item value in the local database or delete item.
                    if (!item.isExactMatch(localItem) && !item.isDeleted()) {
                        this.updateItem(item,
                                item.getCategoryCode(),
                                !localItem.isPriceFromPaymentSource(),
                                !localItem.isOriginalPriceFromPaymentSource());

                        EconomyLog.d(LOG_TAG, "UPDATE ITEM  " + item.getCode() + " - " + item.getVariantCode());
                    } else if (item.isDeleted() && !item.isOriginal()) {
                        this.updateItem(item,
                                item.getCategoryCode(),
                                !localItem.isPriceFromPaymentSource(),
                                !localItem.isOriginalPriceFromPaymentSource());

                        EconomyLog.d(LOG_TAG, "UPDATE ITEM (DELETED OVERRIDE) " + item.getCode() + " - " + item.getVariantCode());
                    } else if (item.isDeleted()) {
                        this.deleteItem(item.getCode(), item.getVariantCode(), item.isOriginal());

                        EconomyLog.d(LOG_TAG, "REMOVE ITEM " + item.getCode() + " - " + item.getVariantCode());
                    } else {
                        EconomyLog.d(LOG_TAG, "NO CHANGE ITEM " + item.getCode() + " - " + item.getVariantCode());
                    }

                    // By removing the entry from the map, the remaining items that need to be removed
                    // from the database is clear.  # Note that the map keys and the local item
                    // identifiers are the same.
                    existingItems.remove(item.getUniqueIdentifier());
                }
            }

            // The remaining item entries need to be removed from the local database
            for (Item item : existingItems.values()) {
                // Do not remove original or deleted items
                if (!item.isOriginal() && !item.isDeleted()) {
                    EconomyLog.d(LOG_TAG, "REMOVE OVERRIDE FOR " + item.getCode());

                    this.deleteItem(item.getCode(), item.getVariantCode(), item.isOriginal());
                }
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not set catalog in local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Every row with this sku gets the localized price and is flagged so that later catalog merges
     * keep it. Zero matching rows still returns true.
     */
    public boolean updateLocalizedPriceFromPaymentSource(String sku, Price localizedPriceFromPaymentSource) {
        if (mDatabase == null) {
            return false;
        }

        mDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("localized_real_price", ModelConversionHelper.jsonFromPrice(localizedPriceFromPaymentSource));
            // This flag makes setCatalog pass false as overridePriceFromPaymentSource for these
            // rows.
            values.put("price_from_payment_source", true);

            String whereClause = "sku = ?";
            String[] whereArgs = new String[]{sku};

            mDatabase.update("catalog_items", values, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();

            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
        } finally {
            mDatabase.endTransaction();
        }

        return false;
    }


    /**
     * Same as the localized update but for default_real_price. Its flag protects the default price
     * during setCatalog.
     */
    public boolean updateOriginalPriceFromPaymentSource(String sku, Price originalPriceFromPaymentSource) {
        if (mDatabase == null) {
            return false;
        }

        mDatabase.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("default_real_price", ModelConversionHelper.jsonFromPrice(originalPriceFromPaymentSource));
            values.put("original_price_from_payment_source", true);

            String whereClause = "sku = ?";
            String[] whereArgs = new String[] { sku };

            mDatabase.update("catalog_items", values, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();

            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
        } finally {
            mDatabase.endTransaction();
        }

        return false;
    }
}
