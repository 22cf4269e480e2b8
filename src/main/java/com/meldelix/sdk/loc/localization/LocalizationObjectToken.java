package com.meldelix.sdk.loc.localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class LocalizationObjectToken extends LocalizationToken {

    /**
     * Logs under the base class name, not this class's.
     */
    private static final String TAG = LocalizationToken.class.getSimpleName();

    // The possible _count attributes related to plural/singular
    private static final String COUNT = "count";
    private static final String PLURAL = "plural";
    private static final String SINGULAR = "singular";
    private static final String ZERO = "zero";
    private static final String TWO = "two";
    private static final String FEW = "few";

    private static final String INDEFINITE = "indefinite";
    private static final String DEFINITE = "definite";

    // The possible _gender attributes related to grammatical _gender
    private static final String MASCULINE = "masc";
    private static final String FEMININE = "fem";
    private static final String COMMON = "common";
    private static final String NEUTRAL = "neuter";

    // The possible case attributes
    private static final String ACCUSATIVE = "accusative";
    private static final String NOMINATIVE = "nominative";
    private static final String GENITIVE = "genitive";
    private static final String DATIVE = "dative";
    private static final String INSTRUMENTAL = "instrumental";
    private static final String VOCATIVE = "vocative";
    private static final String LOCATIVE = "locative";
    private static final String PREPOSITIONAL = "prepositional";

  /**
   * Static, so every construction overwrites the one shared instance and string() uses the most
   * recently built token's localization settings.
   */
  private static Localization _localization;
    private String _sourcePackage;
    private String _sourceKey;

    protected String _language;
    protected Integer _count;

    // The permissible attribute keys, in no particular order
    private static Set<String> validAttributes = new HashSet<String>();
    static {
        // helps deal with plural words
        validAttributes.add(PLURAL);
        validAttributes.add(SINGULAR);
        validAttributes.add(ZERO);
        validAttributes.add(TWO);
        validAttributes.add(FEW);

        // helps with numbers separate from words (i.e. 1 referee)
        validAttributes.add(COUNT);

        // determines the prefix of english articles
        validAttributes.add(INDEFINITE);
        validAttributes.add(DEFINITE);

        // The possible _gender attributes related to grammatical _gender
        validAttributes.add(MASCULINE);
        validAttributes.add(FEMININE);
        validAttributes.add(COMMON);
        validAttributes.add(NEUTRAL);

        // Grammatical cases that can be added.
        validAttributes.add(ACCUSATIVE);
        validAttributes.add(NOMINATIVE);
        validAttributes.add(GENITIVE);
        validAttributes.add(LOCATIVE);


    }

    // Attribute groups in order of precedence when building the variation key:
    // article first, then plural form, then case.
    private static ArrayList<Set<String>> lookupAttributes = new ArrayList<Set<String>>();

    // Article attributes; dropped entirely for article-less locales
    private static HashSet<String> articleSet = new HashSet<String>();
    static {
        articleSet.add(INDEFINITE);
        articleSet.add(DEFINITE);
        lookupAttributes.add(articleSet);
    }

    private static HashSet<String> pluralSet = new HashSet<String>();
    static {
        pluralSet.add(SINGULAR);
        pluralSet.add(PLURAL);
        pluralSet.add(ZERO);
        pluralSet.add(TWO);
        pluralSet.add(FEW);
        lookupAttributes.add(pluralSet);
    }

    private static HashSet<String> caseSet = new HashSet<String>();
    static {
        // cases that we currently support:
        caseSet.add(ACCUSATIVE);
        caseSet.add(NOMINATIVE);
        caseSet.add(GENITIVE);
        caseSet.add(LOCATIVE);
        lookupAttributes.add(caseSet);
    }

    // We ignore cases that we can't look up for now.
    private static HashSet<String> ignoreCaseSet = new HashSet<String>();
    static {
        // Unused cases that we're ignoring
        ignoreCaseSet.add(DATIVE);
        ignoreCaseSet.add(INSTRUMENTAL);
        ignoreCaseSet.add(VOCATIVE);
        ignoreCaseSet.add(PREPOSITIONAL);
    }

    // Locales that use no articles
    protected static ArrayList<String> articleLessLocales = new ArrayList<String>();
    static {
        articleLessLocales.add("pl");
        articleLessLocales.add("ru");
    }

    // Default case per cased locale, applied when no case has been given
    protected static HashMap<String, String> casedLocales = new HashMap<String, String>();
    static {
        casedLocales.put("pl", NOMINATIVE);
        casedLocales.put("ru", NOMINATIVE);
        casedLocales.put("ar", NOMINATIVE);
    }

    private LocalizedString _string;


    // Construct
    public LocalizationObjectToken(String sourcePackage, String sourceKey, Set<String> attributes, Integer count, LocalizedString string, Localization localization) {

        this._sourcePackage = sourcePackage;
        this._sourceKey = sourceKey;
        this._string = string;
        this._localization = localization;
        // Requires a non-null localization; the language code read here drives article removal and
        // default cases.
        this._language = localization.getLanguageCode();

        // Add specific attributes
        if (attributes != null) {
            // Runs before _count is set, so plural-form attributes passed in survive here; a given
            // count replaces them below.
            addAttributes(attributes);
        }

        // Add the given _count and _count attribute if available
        if (count != null) {
           this._count = count;
           this._attributes.removeAll(pluralSet);
           // The determined plural type is added directly, bypassing the filtering in
           // addAttributes.
           addAttribute(localization.getPluralDeterminer().determinePluralType(count));
        }

        // Add the given _gender if available
        if (string != null && string.getGender() != null) {
            addAttribute(string.getGender());
        }

        // After we've added our attributes, check them against the known vocabulary
        validateAttributes();
    }

    /**
     * Joins with underscores, e.g. ["definite","plural","genitive"] gives
     * "definite_plural_genitive"; an empty list gives "".
     */
    private String joinKeyPieces(ArrayList<String> pieces) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> iterator = pieces.iterator(); iterator.hasNext(); ) {
            String piece = iterator.next();
            sb.append(piece);
            // Only put underscore if we aren't the last item
            if (iterator.hasNext())
                sb.append("_");

        }
        return sb.toString();
    }


    // Checks the attributes against the known attributes; unknown ones are currently not reported
    private void validateAttributes() {
        for ( String attr : this._attributes ) {
            if (!LocalizationObjectToken.validAttributes.contains(attr)) {
            }
        }
    }

    // Overridden method to add attributes.
    @Override
    public void addAttributes(Set<String> attributes) {

        // Reject words that shouldn't be kept as attributes for this token
        Iterator<String> i = attributes.iterator();
        while (i.hasNext()) {
            String attr = i.next();
            // For languages that don't want to have any articles added, we need to remove this attribute
            if (articleSet.contains(attr) && articleLessLocales.contains(this._language)) {
                // The checks below can each call remove on one element; an article that was also
                // in another group would throw IllegalStateException, which the current disjoint
                // groups avoid.
                i.remove();
            }

            // If the _count is known, plural attributes can always be ignored
            if (pluralSet.contains(attr) && this._count != null) {
                i.remove();
            }

            // The ignore attributes are *not* supported. We should remove those now entirely
            if (ignoreCaseSet.contains(attr)) {
                i.remove();
            }

        }

        super.addAttributes(attributes);
    }

    // Like LocalizationToken, but drops articles for article-less locales and,
    // if nothing matches, retries with the plural attribute forced
    @Override
    public ArrayList<Integer> filterIndexes(ArrayList<ArrayList<String>> rows, boolean plural) {

        ArrayList<Integer> filtered = new ArrayList<Integer>();

        // When forcing, replace any plural-form attributes with "plural"
        if (plural) {
            Iterator<String> i = this._attributes.iterator();
            while (i.hasNext()) {
                String word = i.next();
                if ( LocalizationObjectToken.pluralSet.contains(word) ) {
                    i.remove();
                }
            }
            this._attributes.add(PLURAL);
        }

        for (int idx = 0; idx < rows.size(); idx++) {

            ArrayList<String> attributes = rows.get(idx);

            // We should check for articles and remove odd locales that don't support them
            if (articleLessLocales.contains(this._language)) {

                // Removes articles from the caller's row lists in place, so the rows are changed
                // for anyone else holding them.
                Iterator<String> i = attributes.iterator();
                while (i.hasNext()) {
                    String attr = i.next();

                    // If the attribute is an article and we don't want it, then remove it now before doing any checks
                    if ( LocalizationObjectToken.articleSet.contains(attr)) {
                        i.remove();
                    }
                }
            }

            // If our local attributes contains *all* of our row
            if ( this._attributes.containsAll(attributes)) {
                filtered.add(idx);
            }
        }

        // If nothing matched and plural wasn't forced yet, retry with it forced
        if (filtered.size() == 0 && !plural) {
            // Recurses at most once, because the forced call returns even when empty.
            return filterIndexes(rows, true);
        } else {
            return filtered;
        }
    }

    /**
     * A null argument takes the default-case path below.
     */
    public String string() {
        return this.string(null);
    }

    public String string(ArrayList<String> attributes) {

        // The first given attribute (unless "n/a") is added to select a variation
        if (attributes != null && !attributes.isEmpty() && !attributes.get(0).equals("n/a")) {
            // Only the first entry is used; "n/a" means no case was requested. The attribute stays
            // on the token across calls.
            this._attributes.removeAll(caseSet);
            addAttribute(attributes.get(0));
        } else  {
            // If no case has been added, try to add a fallback case
            String defaultCase = LocalizationObjectToken.casedLocales.get(this._language);
            if (defaultCase != null && Collections.disjoint(this._attributes, caseSet))
                addAttribute(defaultCase);
        }

        String variation = null;
        // See if we can try to find the string if we have one
        if (this._string == null) {
            // Return the missing-string label
            return Localization.formatMissingString(String.format("%s.%s", this._sourcePackage, this._sourceKey));
        } else {

            // Match the attributes in the order defined in lookupAttributes, creating a list of matches
            ArrayList<String> variationAttributes = new ArrayList<String>();

            // Builds the key in group order: article, plural form, case.
            for (Set<String> subset : lookupAttributes) {

                Set local = new HashSet(this._attributes);
                local.retainAll(subset);

                // Only a single match within a group is used
                if (local.size() > 0 && local.size() == 1) {
                    variationAttributes.add((String)local.iterator().next());
                }
            }

            // Backup
            if (variationAttributes.size() == 0) {
                // With no usable attributes the lookup key is just "plural".
                variationAttributes.add(PLURAL);

            } else if (variationAttributes.size() == 1 && casedLocales.get(this._language) != null) {
                // Here we have 1 part of the words, and we know it's one with a case, so we should force a plural attr added to ensure we can get a plural word
                variationAttributes.add(0, PLURAL);
            }

            variation = this._string.getVariation(this.joinKeyPieces(variationAttributes));
            // Fallback only for cased locales; others go straight to the original string.
            if (variation == null && casedLocales.get(this._language) != null) {

                // Fall back: map other plural forms to "plural" and drop the case attributes
                ListIterator<String> iter = variationAttributes.listIterator();
                while (iter.hasNext()) {
                    String attrib = iter.next();
                    // E.g. "few_genitive" becomes "plural"; "definite_singular_accusative" becomes
                    // "definite_singular".
                    if ((pluralSet.contains(attrib)) && !(attrib.equals(SINGULAR) || attrib.equals(PLURAL)) ) {

                        // zero/two/few forms fall back to plural
                        iter.set(PLURAL);
                    } else if ( caseSet.contains(attrib) ){
                        iter.remove();
                    }

                }

                if (variationAttributes.size() > 0) {
                    variation = this._string.getVariation(this.joinKeyPieces(variationAttributes));
                }

            }

            // Now fall back to the original string
            if (variation == null) {
                // Assumes getOriginal is non-null, since the next step calls replace on it.
                variation = this._string.getOriginal();
            }

            // if nl is set to false, do not replace nl with \n
            if (_localization.isUseNL()) {
                // Uses the shared static localization, not necessarily the one this token was
                // built with.
                variation = variation.replace("{nl}", "\n");
            }

        }

        return variation;
    }

    /**
     * Keys are pkg, key and attributes; absent or empty values are omitted rather than stored as
     * null.
     */
    public Map<String, Object> toStandardObjects() {

        Map<String, Object> obj = new HashMap<String, Object>();

        if (this._sourcePackage != null) {
            obj.put("pkg", this._sourcePackage);
        }

        if (this._sourceKey != null) {
            obj.put("key", this._sourceKey);
        }

        if (this._attributes != null && this._attributes.size() > 0) {
            obj.put("attributes", this._attributes);
        }

        return obj;
    }
}
