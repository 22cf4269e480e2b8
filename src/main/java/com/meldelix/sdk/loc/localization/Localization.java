package com.meldelix.sdk.loc.localization;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import biz.eatsleepplay.toonrunner.PatchingUtils;
import biz.eatsleepplay.toonrunner.ToonInGameJNI;

import com.meldelix.sdk.loc.database.DatabaseManager;
import com.meldelix.sdk.loc.localization.pluralDeterminer.ArabicPluralDeterminer;
import com.meldelix.sdk.loc.localization.pluralDeterminer.FrenchPluralDeterminer;
import com.meldelix.sdk.loc.localization.pluralDeterminer.PluralDeterminer;
import com.meldelix.sdk.loc.localization.pluralDeterminer.PolishPluralDeterminer;
import com.meldelix.sdk.loc.localization.pluralDeterminer.RussianPluralDeterminer;
import com.meldelix.sdk.loc.localization.substitution.SubstituterDa;
import com.meldelix.sdk.loc.localization.substitution.SubstituterDe;
import com.meldelix.sdk.loc.localization.substitution.SubstituterEn;
import com.meldelix.sdk.loc.localization.substitution.SubstituterEs;
import com.meldelix.sdk.loc.localization.substitution.SubstituterFr;
import com.meldelix.sdk.loc.localization.substitution.SubstituterIt;
import com.meldelix.sdk.loc.localization.substitution.SubstituterNl;
import com.meldelix.sdk.loc.localization.substitution.SubstituterNo;
import com.meldelix.sdk.loc.localization.substitution.SubstituterPt;
import com.meldelix.sdk.loc.localization.substitution.SubstituterSimple;
import com.meldelix.sdk.loc.localization.substitution.SubstituterSv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * LocalizedString lookups from the XML resource or the database
 */
public class Localization extends DatabaseManager {
    public static final String FIELD_KEY = "key";

    public static final String KEY_ACCEPT = "Accept";
    public static final String KEY_BUYFORCASH = "BuyForCash";
    public static final String KEY_CANCEL = "Cancel";
    public static final String KEY_CASH = "Cash";
    public static final String KEY_CLOSE = "Close";
    public static final String KEY_CONGRATS = "Congrats";
    public static final String KEY_CONTINUE = "Continue";
    public static final String KEY_DAILYBONUS = "DailyBonus";
    public static final String KEY_ENERGY = "Energy";
    public static final String KEY_FINISH = "Finish";
    public static final String KEY_GOLD = "Gold";
    public static final String KEY_GOODS = "Goods";
    public static final String KEY_NOT_NOW = "NotNow";
    public static final String KEY_OK = "OK";
    public static final String KEY_PLANTACROP = "PlantACrop";
    public static final String KEY_PLANTWAIT = "PlantWait";
    public static final String KEY_PREPAREBUILDING = "PrepareBuilding";
    public static final String KEY_QUESTNOTNOW = "QuestNotNow";
    public static final String KEY_QUESTSAYS = "QuestSays";

    public static final String KEY_QUESTSTEPS = "QuestSteps";
    public static final String KEY_SAVE = "Save";
    public static final String KEY_SAVECANCEL = "SaveCancel";
    public static final String KEY_SHARE_GIFTS = "ShareGifts";
    public static final String KEY_STARTQUEST = "StartQuest";
    public static final String KEY_TELLFRIENDS = "TellFriends";
    public static final String KEY_TODAY = "Today";
    public static final String KEY_TOMORROW = "Tomorrow";
    public static final String KEY_XP = "XP";
    public static final String KEY_SELECTRESIDENT = "SelectResident";

    public static final String KEY_COMPLETED_DESCRIPTION = "completed_description";
    public static final String KEY_COMPLETED_DISPLAY_NAME = "completed_display_name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_HINT = "hint";
    public static final String KEY_NAME = "name";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TITLE_REWARD = "title_reward";

    public static final String KEY_START_BUTTON = "start_button";
    public static final String KEY_INTRO_HEADER = "intro_header";
    public static final String KEY_BUTTON_LABEL = "button_label";
    public static final String KEY_BODY_TEXT = "body_text";

    public static final String KEY_CHANNEL_R_NAME = "channel_R_name";
    public static final String KEY_CHANNEL_G_NAME = "channel_G_name";
    public static final String KEY_CHANNEL_B_NAME = "channel_B_name";
    public static final String KEY_COLOR_NAME = "color_name";


    public static final String KEY_PROTO_NAME = "proto_name";
    public static final String KEY_PRODUCING_TEXT = "producing_text";
    public static final String KEY_HARVESTING_TEXT = "harvesting_text";

    public static final String KEY_BODYTEXT = "bodyText";
    public static final String KEY_HEADERTEXT = "headerText";

    public static final String PKG_ANIMAL_NAMES = "animal_names";
    public static final String PKG_NAMES = "Names";
    public static final String PKG_MAIN = "Main";
    public static final String PKG_MESSAGES = "messages";
    public static final String PKG_PROTO_ANIMAL_SCHEMA = "proto_animal_schema";
    public static final String PKG_PROTO_COLLECTIBLES = "proto_collectibles";
    public static final String PKG_PROTO_ENTITIES = "proto_entities";
    public static final String PKG_PROTO_EVENTS = "proto_events";
    public static final String PKG_PROTO_EXPEDITIONS = "proto_expeditions";
    public static final String PKG_PROTO_FEEDS = "proto_feeds";
    public static final String PKG_PROTO_FESTS = "proto_fests";
    public static final String PKG_PROTO_FRIEND_LEVELS = "proto_friend_levels";
    public static final String PKG_PROTO_GAMEBOARDS = "proto_gameboards";
    public static final String PKG_PROTO_INVENTORY_ITEMS = "proto_inventory_items";
    public static final String PKG_PROTO_LEVEL = "proto_level";
    public static final String PKG_PROTO_NOTIFICATIONS = "proto_notifications";
    public static final String PKG_PROTO_OBJECTIVES = "proto_objectives";
    public static final String PKG_PROTO_PM_TASKS = "proto_pm_tasks";
    public static final String PKG_PROTO_PRODUCTS = "proto_products";
    public static final String PKG_PROTO_QUESTS = "proto_quests";
    public static final String PKG_PROTO_QUEST_DATAS = "proto_quest_datas";
    public static final String PKG_PROTO_REPUTATION = "proto_reputation";
    public static final String PKG_PROTO_SETS = "proto_sets";
    public static final String PKG_PROTO_SUBTYPES = "proto_subtypes";
    public static final String PKG_PROTO_UPGRADES = "proto_upgrades";
    public static final String PKG_PROTO_VISUALS = "proto_visuals";

    public static final String PKG_MARKET = "Market";
    public static final String PKG_IAP_PRODUCTS = "iap_products";
    private static final String FORMATTER_PACKAGE_NAME = "ZLocDateTimeFormats";

    /**
     * Static, so every instance shares one current locale; findLocalizedString initializes it from
     * the device language when it is still null.
     */
    public static String _locale;
    public static final String TABLE_NAME = "localizations";
    private static final String TAG = Localization.class.getSimpleName();

    // LRU cache of strings looked up from the database
    private LruCache<String, LocalizedString> _cached;

    private static final int LRU_CACHE_SIZE = 512;

    // used to pick the substituter and plural determiner
    private String _languageCode;

    // locString Map for localization from xml file
    private Map<String, LocalizedStringMock> _locStringsMap;
    /**
     * Starts true and is never changed here, so string lookups go to the XML map, which stays null
     * until initLocaleXML runs.
     */
    private boolean xmlResource = true;

    // custom substitutors. they need not be related to custom plural determiners, but they very often are.
    protected SubstituterSimple _substituter;
    protected Map<String, SubstituterSimple> _substituters;

    // custom plural determiners for languages with their own plural rules
    protected PluralDeterminer _pluralDeterminer;
    protected Map<String, PluralDeterminer> _pluralDeterminers;

    // whether "{nl}" is turned into a line break
    protected boolean _useNL = false;

    public Localization(SQLiteDatabase db) {
        super(db);
        setup();

        // An unset variable counts as true; any value other than exactly "true" turns "{nl}"
        // replacement off.
        String useNl = System.getenv("ZLOCALIZATION_USE_NL");
        if (useNl == null || useNl.equals("true")) {
            _useNL = true;
        } else {
            _useNL = false;
        }

    }

    private LocalizedString findLocalizedString(String pkg, String key) {
        if (_locale == null) {
            //Default
            initializeLocalization(Locale.getDefault().getLanguage());
        }

        LocalizedString locString = null;

        // Checked after the locale default, so a closed database still sets up the locale but
        // yields null.
        if (!isOk())
            return null;

        Cursor cur = null;

        try {
            cur = getDatabase().query(TABLE_NAME, null, "package = ? and " + FIELD_KEY + " = ?", new String[]{pkg, key}, null, null, null);
            cur.moveToFirst();

            // no row means the string is missing
            if (!cur.isAfterLast()) {
                locString = new LocalizedString(cur);
            }
        } catch (IllegalStateException e) {
            if (cur != null)
                try { cur.close(); } catch (Throwable e2) { }
            return null;
        } finally {
            if (cur != null)
                try { cur.close(); } catch (Throwable e2) { }
        }

        return locString;
    }

    /**
     * Outside production the key is wrapped, e.g. "Main.Foo" becomes "???Main.Foo???", so missing
     * strings are easy to spot.
     */
    public static String formatMissingString(String key) {
        if (!ToonInGameJNI.isServerTargetProduction()) {
            return String.format("???%s???", key);
        } else {
            return key;
        }
    }

    private void setup() {
        // Create the LRU cache
        _cached = new LoggingLruCache<String, LocalizedString>(LRU_CACHE_SIZE);

        // create and identify the locale-specific substituter objects
        _substituters = new HashMap<String, SubstituterSimple>();
        _substituters.put("es", new SubstituterEs());

        // languages with custom plural determiners
        _pluralDeterminers = new HashMap<String, PluralDeterminer>();
        _pluralDeterminers.put("ar", new ArabicPluralDeterminer());
        _pluralDeterminers.put("fr", new FrenchPluralDeterminer());
        _pluralDeterminers.put("pl", new PolishPluralDeterminer());
        _pluralDeterminers.put("ru", new RussianPluralDeterminer());

        _substituters.put("it", new SubstituterIt());
        _substituters.put("pt", new SubstituterPt());
        _substituters.put("fr", new SubstituterFr());
        _substituters.put("de", new SubstituterDe());
        _substituters.put("en", new SubstituterEn());

        _substituters.put("da", new SubstituterDa());
        _substituters.put("nl", new SubstituterNl());
        _substituters.put("no", new SubstituterNo());
        _substituters.put("nb", new SubstituterNo());
        _substituters.put("sv", new SubstituterSv());
    }

    /**
     * A string whose original begins with a token gets its first character uppercased after
     * substitution.
     */
    protected boolean checkFirstTokenObject(String original) {
        return ((original != null) && (original.startsWith("{")));
    }

    /**
     * The two lists are read by the same index and times decides the length, so timeTypes must be
     * at least as long. Example: ["2","5"], ["h","m"] gives "2" + hour label + " 5" + minute
     * label; unknown types add no label.
     */
    public String concatTimeIntervals(ArrayList<String> times, ArrayList<String> timeTypes) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> abbrevToLabel = new HashMap<String, String>();
        abbrevToLabel.put("h", "TimeIntervalAbbrevHour");
        abbrevToLabel.put("m", "TimeIntervalAbbrevMinute");
        abbrevToLabel.put("s", "TimeIntervalAbbrevSec");
        abbrevToLabel.put("d", "TimeIntervalAbbrevDay");
        for (int i=0; i<times.size(); i++) {
            String time = times.get(i);
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(time);
            String timeType = timeTypes.get(i);
            String labelStr = abbrevToLabel.get(timeType);
            if (labelStr != null) {
                String label = translate(Localization.PKG_MAIN, labelStr);
                sb.append(label);
            }
        }
        return sb.toString();
    }

    public String getLanguageCode() {
        return _languageCode;
    }

    public PluralDeterminer getPluralDeterminer() {
        return _pluralDeterminer;
    }

    /**
     * Builds a string holding each code point of all XML strings once, after the same {nl}, {zwsp}
     * and capitalization steps as translate; returns "" when not using XML.
     */
    public String getUniqueCharacters()
    {
        String allSentences = "";
        HashSet<Integer> set = new HashSet<Integer>();

        if (xmlResource) {
            LocalizedStringMock[] locale_strings = new LocalizedStringMock[_locStringsMap.size()];
            _locStringsMap.values().toArray(locale_strings);

            for (int i=0; i<locale_strings.length; i++) {
                String source = locale_strings[i].toString(null, _substituter, this);

                if (source != null) {
                    // translate out {nl} into a line break
                    if(_useNL)
                        source = source.replace("{nl}", "\n");

                    // {zwsp} becomes a zero-width space
                    source = source.replace("{zwsp}", "\u200b");

                    // uppercase the first token just like in translate()
                    if(checkFirstTokenObject(locale_strings[i].getOriginal()))
                        source = uppercaseFirstToken(source);

                    // collect each character once
                    for (int j = 0; j < source.length(); j++) {
                        // j moves one char at a time, so a surrogate pair adds its code point and
                        // then the low surrogate as a second entry, and substring(j, j+1) appends
                        // only one char of the pair.
                        Integer c = source.codePointAt(j);

                        // add returns false if the code point is already in the set
                        if (set.add(c)) {
                            allSentences += source.substring(j, j+1);
                        }
                    }
                }
            }
        }
        return allSentences;
    }

    /**
     * init XML, Uses the patching framework
     *
     * @param locale
     * @param manager: AssetManager
     */
    public void initLocaleXML(String locale, AssetManager manager) {
        // Set before initializeLocalization, so the changed-locale check there never sees a change
        // and the LRU cache is not cleared on this path.
        _locale = locale;
        _locStringsMap = new HashMap<String, LocalizedStringMock>();

        initializeLocalization(_locale);
        String fileName = _locale + ".xml";
        String path = "data/localeXML/" + fileName;
        try {
            //Check to see if a patched file is available. Otherwise we use our default
            File patchFile = PatchingUtils.getPatchFile(fileName);
            LocStringXMLParser.parse(
                    patchFile != null ? new FileInputStream(patchFile) : manager.open(path),
                    _locStringsMap
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Determine the language we will be using.
     *
     * @param locale an ISO 639 alpha-2 or alpha-3 language code, plus a 2-letter country code  ie "en_US"
     */
    public void initializeLocalization(String locale)
    {
        // default to English if no locale is given
        if (locale == null || "null".equals(locale))
            locale = "en";

        // if we change locale, we must clear the LRU cache
        if(!locale.equals(_locale))
            _cached.evictAll();

        _locale = locale;
        // get the set of delimited strings.
        String[] aStrings = locale.split("_");

        // if we have any results...
        if(aStrings != null)
            _languageCode = aStrings[0]; // ok if 2 or 3 chars
        else
            _languageCode = locale;

        // Languages without an entry fall back to the plain substituter, and likewise to the base
        // plural determiner below.
        _substituter = _substituters.get(_languageCode);
        if (_substituter == null)
            _substituter = new SubstituterSimple();

        // identify the plural determiner, falling back to the default one
        _pluralDeterminer = _pluralDeterminers.get(_languageCode);
        if(_pluralDeterminer == null)
            _pluralDeterminer = new PluralDeterminer(_languageCode);
    }

    public void initializeLocalization(JSONObject serverSnapshot)
    {
        // A missing snapshot, user or preferredLocale ends up as English; optString returns "" for
        // a missing key, which is then taken as the locale as is.
        JSONObject serverUser = serverSnapshot == null ? null : serverSnapshot.optJSONObject("user");
        String serverLocale = serverUser == null ? null : serverUser.optString("preferredLocale");
        initializeLocalization(serverLocale);
    }

    /**
     * check to see if a localized string exists
     *
     * @param pkg: string identifier for the package
     * @param key: Key to the string we're checking for
     * @return true, if localization exists for the <key,pkg> pair
     */

    public boolean isLocalizable(String pkg, String key) {
        // Uses the same lookup as translate, so with XML loaded this only checks the parsed map.
        return (string(pkg, key) != null);
    }

    public boolean isOk() {
        return (getDatabase() != null && getDatabase().isOpen());
    }

    public boolean isUseNL() {
        return _useNL;
    }

    /**
     * Returns list of all table hashes in the Localization File
     *
     * @return Version Info
     */
    public Map<String, String> loadHashes() {
        Map<String, String> versions = new HashMap<String, String>();
        versions.put("locale", _locale);
        if (isOk()) {
            Cursor cur = null;
            try {
                // The table name is built from the locale, e.g. "versions_en_US"; column 0 is the
                // table name and column 1 its hash.
                cur = getDatabase().query("versions_" + _locale, null, null, null, null, null, null);
                if (cur.moveToFirst()) {
                    do {
                        // aggregate version for locale
                        versions.put(cur.getString(0), cur.getString(1));
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null)
                    try { cur.close(); } catch (Throwable e2) { }
            }
        }
        return versions;
    }

    /**
     * Throws NullPointerException until initializeLocalization has set the language code.
     */
    public boolean localeIsRTL() {
        return _languageCode.equals("he") || _languageCode.equals("ar");
    }

    /**
     * Cache strings on database load, primes the cache for all strings in the set that match the pattern
     * @param pkg: string identifier for the package
     * @param match: Key to the string we're checking for
     */
    public void primeStringCache(String pkg, String match) {
        if (match == null) {
            match = "";
        }
        if (isOk()) {
            Cursor cur = null;
            try {
                cur = getDatabase().query(TABLE_NAME,
                        null,
                        "package = ? and " + FIELD_KEY + " like ?",
                        new String[]{pkg, "%" + match + "%"},
                        null,
                        null,
                        null);
                cur.moveToFirst();
                int keyColIndex = cur.getColumnIndex(FIELD_KEY);

                // Stopping at the first cached key assumes rows already cached were primed
                // together, so later rows are not checked.
                while (!cur.isAfterLast()) {
                    // stop at the first string that is already cached
                    String cacheKey = String.format("%s.%s", pkg, cur.getString(keyColIndex));
                    if (_cached.get(cacheKey) != null)
                        break;

                    LocalizedString localizedString = new LocalizedString(cur);
                    _cached.put(cacheKey, localizedString);
                    cur.moveToNext();
                }
            } finally {
                if (cur != null)
                    try { cur.close(); } catch (Throwable e2) { }
            }
        }
    }

    /**
     * Sorts an array of strings using the Collator of the current language
     * @param sortable
     */
    public String[] sort(String[] sortable) {
        String primaryLang = "en";
        if(_languageCode != null)
            primaryLang = _languageCode;
        // Sorts the array in place and returns the same array; collation follows only the
        // language, not the country.
        Arrays.sort(sortable, Collator.getInstance(new Locale(primaryLang)));
        return sortable;
    }

    /**
     * Returns a LocalizedString for the given key
     *
     * @param pkg: the string identifier for the package
     * @param key: the string identifier for the string
     * @return Localized string OBJECT
     */
    public LocalizedString string(String pkg, String key) {
        String cacheKey = String.format("%s.%s", pkg, key);
        LocalizedString cachedString;

        if (xmlResource)
            cachedString = _locStringsMap.get(cacheKey);
        else {
            // Database path: cache first, then a query, and only hits are cached, so missing keys
            // query the database every time.
            cachedString = _cached.get(cacheKey); /* find in cache */
            if (cachedString == null) {
                /* query DB */
                cachedString = findLocalizedString(pkg, key);
                /* check that entry exist in the DB */
                if (cachedString != null)
                    /* push value to the cache */
                    _cached.put(cacheKey, cachedString);
            }
            System.out.println("cachedString => " + cachedString);
        }

        return cachedString;
    }

    public String translate(String pkg, String key) {
        return translate(pkg, key, (Map)null);
    }

    public String translate(String pkg, String key, Map<String, ? extends Object> variations)
    {
        // An empty key is returned unchanged with no lookup.
        if (!key.isEmpty()) {
            LocalizedString str = string(pkg, key);
            if (str != null) {
                // key is reused to hold the result; a null from toString is returned as null.
                key = str.toString(variations, _substituter, this);
                if (key != null)
                {
                    if(_useNL)
                        key = key.replace("{nl}", "\n");

                    // {zwsp} becomes a zero-width space
                    key = key.replace("{zwsp}", "\u200b");

                    // check for first token '{'
                    if(checkFirstTokenObject(str.getOriginal()))
                        key = uppercaseFirstToken(key);
                }
            } else {
                // A missing string yields the "pkg.key" form, wrapped outside production.
                key = formatMissingString(String.format("%s.%s", pkg, key));
            }
        }
        return key;
    }

    public String translate(String pkg, String key, Object... values)
    {
        // don't do anything special unless values isn't null and is divisible by 2
        if((values != null) && ((values.length % 2) == 0)) {
            boolean valuesValid = true;

            // ensure values are in organized as key/value pairs
            for(int i = 0; i < values.length; ++i)
            {
                Object obj = values[i];
                if((i % 2) == 0) {
                    if(!(obj instanceof String)) {
                        valuesValid = false;
                        break;
                    }
                }
            }
            if(valuesValid) {
                Map<String, Object> variations = new HashMap<String, Object>();

                // capture the values
                for(int i = 0; i < values.length; i += 2)
                    variations.put((String)values[i], values[i + 1]);

                // forward to the raw translate method
                return translate(pkg, key, variations);
            }
        }

        // do it the old way
        return translate(pkg, key);
    }

    public String translateAmount(int number, String prhase, boolean reverse) {
        // reverse puts the number before the phrase
        if(!reverse)
            return translate(PKG_MAIN, prhase) + " " + number;
        else
            return number + " " + translate(PKG_MAIN, prhase);
    }

    public LocalizationNameToken translateName(String name, LocalizationGender gender) {
        return new LocalizationNameToken(name, gender);
    }

    /**
     * Looks up a key prefixed by the number, e.g. value 7 and key "name" gives "7_name".
     */
    public String translateProto(String pkg, String key, int value) {
        return translate(pkg, String.format("%d_%s", value, key));
    }

    public LocalizationSilentToken translateSilent(LocalizationGender gender) {
        return new LocalizationSilentToken(gender);
    }

    public LocalizationObjectToken translateToken(String pkg, String key) {
        return new LocalizationObjectToken(pkg, key, null, null, string(pkg, key), this);
    }

    public LocalizationObjectToken translateToken(String pkg, String key, Integer amount) {
        return new LocalizationObjectToken(pkg, key, null, amount, string(pkg, key), this);
    }

    public LocalizationObjectToken translateToken(String pkg, String key, Integer amount, String... attrs) {

        Set<String> attributes  = null;

        if (attrs != null) {
            attributes = new HashSet<String>();
            for(String attr : attrs) {
                attributes.add(attr);
            }
        }
        return new LocalizationObjectToken(pkg, key, attributes, amount, string(pkg, key), this);
    }

    public LocalizationObjectToken translateToken(String pkg, String key, Integer amount, Set<String> attrs) {
        return new LocalizationObjectToken(pkg, key, attrs, amount, string(pkg, key), this);
    }

    /**
     * Shortens source around pivot and appends "..." or " ..."; it only acts when source is longer
     * than pivot + maxLength, and pivot must be at least maxLength so the segment start stays in
     * range.
     */
    public String truncate(String source, int pivot, int maxLength) {
        // if the truncation index happens to fall inside a word, try to find the best possible place to truncate at
        Set<String> blacklist = new HashSet<String>();
        blacklist.add("th_TH");
        blacklist.add("th");
        blacklist.add("ar_EG");
        blacklist.add("ar");

        Map<String, String> replaceChar = new HashMap<String, String>();
        replaceChar.put("th", "\u200b");
        replaceChar.put("th_TH", "\u200b");
        replaceChar.put("zh", "\u200b");
        replaceChar.put("zh_TW", "\u200b");
        replaceChar.put("zh_CN", "\u200b");

        if (source.length() > pivot + maxLength) {
            // The segment checked for a break spans maxLength chars either side of pivot, e.g.
            // pivot 20 and maxLength 10 gives chars 10 to 29.
            int startSub = pivot - maxLength;
            String substr = source.substring(startSub, pivot + maxLength);

            // these locales: cut at the first space of the segment
            if (blacklist.contains(_languageCode)) {
                // pivot stays where it is when the segment has no space.
                int firstSpace = substr.indexOf(" ");
                if (firstSpace >= 0)
                    pivot = startSub + firstSpace;
            } else {
                // all other locales: grab the closest space
                // check if there is a replacement char for zwsp to use for this locale
                String strSpace = " ";
                if (replaceChar.containsKey(_languageCode)) {
                    strSpace = replaceChar.get(_languageCode);
                }
                int space = substr.indexOf(strSpace);
                if (space >= 0) {
                    if (space < maxLength) {
                        // move the truncation index back to the space
                        List<Integer> spaceDisplacement = new ArrayList<Integer>();

                        // spaceDisplacement.get(space) equals maxLength - space, so pivot moves
                        // back to the space, e.g. a space at 7 with maxLength 10 moves pivot back
                        // 3.
                        for (int i = 0; i <= maxLength; i++)
                            spaceDisplacement.add(maxLength - i);

                        pivot -= spaceDisplacement.get(space);
                    } else if (space > maxLength) {
                        // the first space lies past the pivot, so move the truncation index forward
                        pivot += (space % maxLength);
                    }
                }
            }

            // query the character right after the cut, to see if its a space
            String cutWindow = source.substring(pivot - 1, Math.min(pivot + 3, source.length()));
            char charAfterCut = cutWindow.charAt(1);
            source = source.substring(0, pivot) + (Character.isWhitespace(charAfterCut) ? " ..." : "...");
        }
        return source;
    }

    /**
     * Needs a non-empty source and a set locale; Turkish "i" becomes dotted capital "İ".
     */
    protected String uppercaseFirstToken(String source) {
        // special case for i --> İ uppercase for turkish
        return ((_locale.compareTo("tr") == 0 || _locale.compareTo("tr_TR") == 0) && (source.charAt(0) == 'i')) ?  "\u0130" + source.substring(1) : Character.toUpperCase(source.charAt(0)) + source.substring(1);
    }
}
