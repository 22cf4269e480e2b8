/*
 * Builds one lookup table, filled once when the class is initialised, that maps a bare asset file
 * name such as "Taz.xml" to every relative path where that file is stored, such as
 * "Config/AnimSets/Taz.xml". Data flows one way: the static block runs one put per asset into the
 * public map, and a lookup afterwards is a plain get with the name written exactly as listed,
 * including case and extension. Most names map to a single path. The images under the UI density
 * folders map to three paths, always listed hdpi, mdpi, xhdpi. No other access path exists, so a
 * name that is not listed yields null.
 */
package com.meldelix.looney;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; everything lives in the static field. The first access to
 * AssetPathTable.pathsByFileName makes the JVM initialise the class and run the static block
 * below, so the table is complete before any reader sees it. An instance adds nothing the static
 * field does not already offer.
 */
public class AssetPathTable {

    /**
     * Keys are file names with no folder part. Values are arrays of relative paths; none starts
     * with a slash, and each path ends with the key itself. The final modifier only fixes which
     * map the field refers to: put and remove on the map still change what every later caller
     * reads. Writes into a returned array do the same, because get hands back the stored array
     * rather than a copy. Lookups are exact String matches, so "taz.xml",
     * "Config/AnimSets/Taz.xml" and a null key all return null.
     */
    public static final Map<String,String[]> pathsByFileName = new HashMap<String, String[]>();

    /**
     * Runs exactly once, during class initialisation, filling the map from top to bottom. The put
     * order and the banner comments only group entries for reading. HashMap iteration follows hash
     * buckets, not insertion order, so code that walks the map sees entries in an unrelated order.
     * The blocks follow the case-insensitive alphabetical order of the full path, which is why
     * root-level files appear in four separate "Root" blocks between the folder blocks. If two
     * puts used the same key, the second array would replace the first. A file kept in several
     * folders therefore needs one put whose array lists every folder.
     */
    static
    {
        // **********************************************************
        // Config/
        pathsByFileName.put("AnimSetMap.xml", new String[] { "Config/AnimSetMap.xml" });
        // Every entry from here through TweetySpecial.xml points into Config/AnimSets/. Trace:
        // get("AI.xml") returns a one-element array, whose element 0 is "Config/AnimSets/AI.xml".
        // Reading element 1 of that array would throw ArrayIndexOutOfBoundsException.
        pathsByFileName.put("AI.xml", new String[] { "Config/AnimSets/AI.xml" });
        pathsByFileName.put("Chaser.xml", new String[] { "Config/AnimSets/Chaser.xml" });
        pathsByFileName.put("DaffyRunnerSackless.xml", new String[] { "Config/AnimSets/DaffyRunnerSackless.xml" });
        pathsByFileName.put("DaffySpecial.xml", new String[] { "Config/AnimSets/DaffySpecial.xml" });
        // Default.xml and DefaultHazard.xml share a prefix but are separate keys. HashMap.get
        // never matches on prefixes, so neither name can stand in for the other.
        pathsByFileName.put("Default.xml", new String[] { "Config/AnimSets/Default.xml" });
        pathsByFileName.put("DefaultHazard.xml", new String[] { "Config/AnimSets/DefaultHazard.xml" });
        pathsByFileName.put("Gossamer.xml", new String[] { "Config/AnimSets/Gossamer.xml" });
        pathsByFileName.put("MadScientist.xml", new String[] { "Config/AnimSets/MadScientist.xml" });
        pathsByFileName.put("RoadRunnerSpecial.xml", new String[] { "Config/AnimSets/RoadRunnerSpecial.xml" });
        pathsByFileName.put("SpeedySpecial.xml", new String[] { "Config/AnimSets/SpeedySpecial.xml" });
        pathsByFileName.put("SylvesterChaser.xml", new String[] { "Config/AnimSets/SylvesterChaser.xml" });
        pathsByFileName.put("Taz.xml", new String[] { "Config/AnimSets/Taz.xml" });
        pathsByFileName.put("TazCameo.xml", new String[] { "Config/AnimSets/TazCameo.xml" });
        pathsByFileName.put("TazSpecial.xml", new String[] { "Config/AnimSets/TazSpecial.xml" });
        // The _Z1 suffix is part of the name. get("TazSpecial_Z1.xml") and get("TazSpecial.xml")
        // return different arrays pointing at different files, and a name such as
        // "TazSpecial_Z2.xml" that resembles both returns null.
        pathsByFileName.put("TazSpecial_Z1.xml", new String[] { "Config/AnimSets/TazSpecial_Z1.xml" });
        pathsByFileName.put("TikiBugsCameo.xml", new String[] { "Config/AnimSets/TikiBugsCameo.xml" });
        pathsByFileName.put("TweetyHyde.xml", new String[] { "Config/AnimSets/TweetyHyde.xml" });
        pathsByFileName.put("TweetySpecial.xml", new String[] { "Config/AnimSets/TweetySpecial.xml" });
        // Returns to the Config/ level after the AnimSets subfolder. Listing follows the path
        // text, and "AnimSets/" sorts between "AnimSetMap.xml" and "CardsConfig.xml", so the files
        // directly in Config/ are split into two runs around the subfolder.
        pathsByFileName.put("CardsConfig.xml", new String[] { "Config/CardsConfig.xml" });
        // The only entry under Config/Characters/. Adding another file there takes a new put with
        // its own full path, because nothing in the table derives a folder from a name pattern.
        pathsByFileName.put("DaffyDuck.xml", new String[] { "Config/Characters/DaffyDuck.xml" });
        pathsByFileName.put("CostumeConfig.xml", new String[] { "Config/CostumeConfig.xml" });
        pathsByFileName.put("DeviceSpecsConfig.xml", new String[] { "Config/DeviceSpecsConfig.xml" });
        // Matched only as written, with the V2 suffix. No entry exists for the name without it, so
        // get("DynamicTuningConfig.xml") returns null.
        pathsByFileName.put("DynamicTuningConfigV2.xml", new String[] { "Config/DynamicTuningConfigV2.xml" });
        pathsByFileName.put("MetaMapConfig.xml", new String[] { "Config/MetaMapConfig.xml" });
        pathsByFileName.put("ScoringTableConfig.xml", new String[] { "Config/ScoringTableConfig.xml" });
        // SocialEventsConfig.xml and SocialEventsTest.xml sit side by side in Config/ as separate
        // keys. Both are present after every initialisation, because no put in the static block is
        // guarded by a condition.
        pathsByFileName.put("SocialEventsConfig.xml", new String[] { "Config/SocialEventsConfig.xml" });
        pathsByFileName.put("SocialEventsTest.xml", new String[] { "Config/SocialEventsTest.xml" });
        pathsByFileName.put("SoundDefs.xml", new String[] { "Config/SoundDefs.xml" });
        pathsByFileName.put("TipsConfig.xml", new String[] { "Config/TipsConfig.xml" });
        pathsByFileName.put("ToonAiConfig.xml", new String[] { "Config/ToonAiConfig.xml" });
        pathsByFileName.put("ToonRunnerConfig.xml", new String[] { "Config/ToonRunnerConfig.xml" });
        pathsByFileName.put("VariantTables.xml", new String[] { "Config/VariantTables.xml" });
        // Last of the 34 entries whose paths begin with Config/; every key in that group ends in
        // .xml.
        pathsByFileName.put("W2eGachaConfig.xml", new String[] { "Config/W2eGachaConfig.xml" });

        // **********************************************************
        // data/
        pathsByFileName.put("common.xml", new String[] { "data/localeXML/common.xml" });
        // The Danish file carries region DK after the underscore. The matching catalog further
        // down is "offline_catalog-da.json", which uses only the language part, so the two keys
        // for one locale have to be built by different recipes.
        pathsByFileName.put("da_DK.xml", new String[] { "data/localeXML/da_DK.xml" });
        pathsByFileName.put("de_DE.xml", new String[] { "data/localeXML/de_DE.xml" });
        // en_US.xml is the only English file in this folder. The catalog block lists English only
        // with the regions AU, CA and GB, so no single English locale string resolves in both
        // families.
        pathsByFileName.put("en_US.xml", new String[] { "data/localeXML/en_US.xml" });
        pathsByFileName.put("es_ES.xml", new String[] { "data/localeXML/es_ES.xml" });
        pathsByFileName.put("fr_FR.xml", new String[] { "data/localeXML/fr_FR.xml" });
        pathsByFileName.put("gendered.xml", new String[] { "data/localeXML/gendered.xml" });
        pathsByFileName.put("it_IT.xml", new String[] { "data/localeXML/it_IT.xml" });
        pathsByFileName.put("ja_JP.xml", new String[] { "data/localeXML/ja_JP.xml" });
        pathsByFileName.put("ko_KR.xml", new String[] { "data/localeXML/ko_KR.xml" });
        // The language part nb is matched exactly; a name such as "no_NO.xml" is not a key and
        // returns null.
        pathsByFileName.put("nb_NO.xml", new String[] { "data/localeXML/nb_NO.xml" });
        // neuter.xml and neutral.xml differ only in their last letters and are separate keys. A
        // lookup must spell one of them exactly.
        pathsByFileName.put("neuter.xml", new String[] { "data/localeXML/neuter.xml" });
        pathsByFileName.put("neutral.xml", new String[] { "data/localeXML/neutral.xml" });
        pathsByFileName.put("nl_NL.xml", new String[] { "data/localeXML/nl_NL.xml" });
        // pt_BR.xml is the only Portuguese entry in this folder, so get("pt_PT.xml") returns null.
        pathsByFileName.put("pt_BR.xml", new String[] { "data/localeXML/pt_BR.xml" });
        pathsByFileName.put("ru_RU.xml", new String[] { "data/localeXML/ru_RU.xml" });
        pathsByFileName.put("sv_SE.xml", new String[] { "data/localeXML/sv_SE.xml" });
        pathsByFileName.put("tr_TR.xml", new String[] { "data/localeXML/tr_TR.xml" });
        // zh_CN.xml and zh_TW.xml are distinct keys. The region code after the underscore is upper
        // case, so "zh_cn.xml" does not match.
        pathsByFileName.put("zh_CN.xml", new String[] { "data/localeXML/zh_CN.xml" });
        pathsByFileName.put("zh_TW.xml", new String[] { "data/localeXML/zh_TW.xml" });

        // **********************************************************
        // Root
        pathsByFileName.put("experiments.json", new String[] { "experiments.json" });

        // **********************************************************
        // font/
        pathsByFileName.put("BRLNSDB.TTF", new String[] { "font/BRLNSDB.TTF" });
        // The .otf and .ttf files with the same base name are two keys, each with its own
        // one-element array. Choosing a format means choosing the key, since neither entry lists
        // the other file.
        pathsByFileName.put("CCMerryMelody-Regular.otf", new String[] { "font/CCMerryMelody-Regular.otf" });
        pathsByFileName.put("CCMerryMelody-Regular.ttf", new String[] { "font/CCMerryMelody-Regular.ttf" });
        pathsByFileName.put("HelveticaAndBold.ttf", new String[] { "font/HelveticaAndBold.ttf" });
        pathsByFileName.put("LHFchunkyblock.otf", new String[] { "font/LHFchunkyblock.otf" });
        pathsByFileName.put("NewRunning-Regular.otf", new String[] { "font/NewRunning-Regular.otf" });

        // **********************************************************
        // Root
        pathsByFileName.put("LevelTaskTypes.json", new String[] { "LevelTaskTypes.json" });
        // Catalog keys join "offline_catalog-" to a code with a hyphen. The code is sometimes a
        // bare language (cs, de) and sometimes language_region (en_AU, es_MX). Trace: "de" gives
        // "offline_catalog-de.json", which is present. "de_DE" gives "offline_catalog-de_DE.json",
        // which is absent and returns null, even though the locale block above uses "de_DE.xml".
        // The two lists also differ in membership: cs, hi, id and th have catalogs but no
        // localeXML file.
        pathsByFileName.put("offline_catalog-cs.json", new String[] { "offline_catalog-cs.json" });
        pathsByFileName.put("offline_catalog-da.json", new String[] { "offline_catalog-da.json" });
        pathsByFileName.put("offline_catalog-de.json", new String[] { "offline_catalog-de.json" });
        // No plain "offline_catalog-en.json" key exists. English catalogs are listed only with a
        // region, so "offline_catalog-en_US.json", built by the same recipe, returns null.
        pathsByFileName.put("offline_catalog-en_AU.json", new String[] { "offline_catalog-en_AU.json" });
        pathsByFileName.put("offline_catalog-en_CA.json", new String[] { "offline_catalog-en_CA.json" });
        pathsByFileName.put("offline_catalog-en_GB.json", new String[] { "offline_catalog-en_GB.json" });
        pathsByFileName.put("offline_catalog-es.json", new String[] { "offline_catalog-es.json" });
        pathsByFileName.put("offline_catalog-es_MX.json", new String[] { "offline_catalog-es_MX.json" });
        pathsByFileName.put("offline_catalog-fr.json", new String[] { "offline_catalog-fr.json" });
        pathsByFileName.put("offline_catalog-fr_CA.json", new String[] { "offline_catalog-fr_CA.json" });
        pathsByFileName.put("offline_catalog-hi.json", new String[] { "offline_catalog-hi.json" });
        pathsByFileName.put("offline_catalog-id.json", new String[] { "offline_catalog-id.json" });
        pathsByFileName.put("offline_catalog-it.json", new String[] { "offline_catalog-it.json" });
        pathsByFileName.put("offline_catalog-ja.json", new String[] { "offline_catalog-ja.json" });
        pathsByFileName.put("offline_catalog-ko.json", new String[] { "offline_catalog-ko.json" });
        pathsByFileName.put("offline_catalog-nb.json", new String[] { "offline_catalog-nb.json" });
        pathsByFileName.put("offline_catalog-nl.json", new String[] { "offline_catalog-nl.json" });
        // offline_catalog-pt.json and offline_catalog-pt_BR.json coexist, so for Portuguese both a
        // language-only and a regional name resolve. German has only the language-only form.
        pathsByFileName.put("offline_catalog-pt.json", new String[] { "offline_catalog-pt.json" });
        pathsByFileName.put("offline_catalog-pt_BR.json", new String[] { "offline_catalog-pt_BR.json" });
        pathsByFileName.put("offline_catalog-ru.json", new String[] { "offline_catalog-ru.json" });
        pathsByFileName.put("offline_catalog-sv.json", new String[] { "offline_catalog-sv.json" });
        pathsByFileName.put("offline_catalog-th.json", new String[] { "offline_catalog-th.json" });
        pathsByFileName.put("offline_catalog-tr.json", new String[] { "offline_catalog-tr.json" });
        pathsByFileName.put("offline_catalog-zh_CN.json", new String[] { "offline_catalog-zh_CN.json" });
        pathsByFileName.put("offline_catalog-zh_TW.json", new String[] { "offline_catalog-zh_TW.json" });
        // The catalog name with no hyphenated code is its own key. A code-based name that returns
        // null is never turned into this one, because get does not rewrite the name it is given.
        pathsByFileName.put("offline_catalog.json", new String[] { "offline_catalog.json" });
        // A .toc file at the root. Like every value in the table it is only a path string; the
        // table says nothing about the file's format or contents.
        pathsByFileName.put("patcher_assets.toc", new String[] { "patcher_assets.toc" });
        // RunList.xml is stored at the root, not in Config/, although most .xml keys point into
        // Config/ or data/. The extension gives no hint of the folder, so the full path has to be
        // stored for each entry.
        pathsByFileName.put("RunList.xml", new String[] { "RunList.xml" });

        // **********************************************************
        // shaders/
        pathsByFileName.put("shaderdefs2.h", new String[] { "shaders/shaderdefs2.h" });

        // **********************************************************
        // sound/
        pathsByFileName.put("Beaky_004.mp3", new String[] { "sound/chr/Beaky/Beaky_004.mp3" });
        pathsByFileName.put("Beaky_005.mp3", new String[] { "sound/chr/Beaky/Beaky_005.mp3" });
        pathsByFileName.put("Beaky_006.mp3", new String[] { "sound/chr/Beaky/Beaky_006.mp3" });
        // Numbers in these names are zero-padded to three digits and have gaps: Bugs_001 and
        // Bugs_002 exist, but Bugs_003 and Bugs_004 do not. A loop that builds names from
        // consecutive numbers gets null for every gap and must test each result.
        pathsByFileName.put("Bugs_001.mp3", new String[] { "sound/chr/Bugs/Bugs_001.mp3" });
        pathsByFileName.put("Bugs_002.mp3", new String[] { "sound/chr/Bugs/Bugs_002.mp3" });
        pathsByFileName.put("Bugs_005.mp3", new String[] { "sound/chr/Bugs/Bugs_005.mp3" });
        pathsByFileName.put("Bugs_008.mp3", new String[] { "sound/chr/Bugs/Bugs_008.mp3" });
        pathsByFileName.put("Bugs_009.mp3", new String[] { "sound/chr/Bugs/Bugs_009.mp3" });
        pathsByFileName.put("Bugs_010.mp3", new String[] { "sound/chr/Bugs/Bugs_010.mp3" });
        pathsByFileName.put("Bugs_011.mp3", new String[] { "sound/chr/Bugs/Bugs_011.mp3" });
        pathsByFileName.put("Bugs_012.mp3", new String[] { "sound/chr/Bugs/Bugs_012.mp3" });
        pathsByFileName.put("Bugs_013.mp3", new String[] { "sound/chr/Bugs/Bugs_013.mp3" });
        pathsByFileName.put("Bugs_014.mp3", new String[] { "sound/chr/Bugs/Bugs_014.mp3" });
        pathsByFileName.put("Bugs_020.mp3", new String[] { "sound/chr/Bugs/Bugs_020.mp3" });
        pathsByFileName.put("Bugs_021.mp3", new String[] { "sound/chr/Bugs/Bugs_021.mp3" });
        pathsByFileName.put("Bugs_025.mp3", new String[] { "sound/chr/Bugs/Bugs_025.mp3" });
        pathsByFileName.put("Bugs_029.mp3", new String[] { "sound/chr/Bugs/Bugs_029.mp3" });
        pathsByFileName.put("Bugs_030.mp3", new String[] { "sound/chr/Bugs/Bugs_030.mp3" });
        pathsByFileName.put("Bugs_031.mp3", new String[] { "sound/chr/Bugs/Bugs_031.mp3" });
        pathsByFileName.put("Bugs_032.mp3", new String[] { "sound/chr/Bugs/Bugs_032.mp3" });
        pathsByFileName.put("Bugs_036.mp3", new String[] { "sound/chr/Bugs/Bugs_036.mp3" });
        pathsByFileName.put("Bugs_039.mp3", new String[] { "sound/chr/Bugs/Bugs_039.mp3" });
        // Only the _Alt2 variant of number 043 is listed. Neither "Bugs_043.mp3" nor
        // "Bugs_043_Alt.mp3" is a key.
        pathsByFileName.put("Bugs_043_Alt2.mp3", new String[] { "sound/chr/Bugs/Bugs_043_Alt2.mp3" });
        pathsByFileName.put("Bugs_046.mp3", new String[] { "sound/chr/Bugs/Bugs_046.mp3" });
        pathsByFileName.put("Bugs_048.mp3", new String[] { "sound/chr/Bugs/Bugs_048.mp3" });
        pathsByFileName.put("Bugs_051.mp3", new String[] { "sound/chr/Bugs/Bugs_051.mp3" });
        pathsByFileName.put("Bugs_053.mp3", new String[] { "sound/chr/Bugs/Bugs_053.mp3" });
        pathsByFileName.put("Bugs_058.mp3", new String[] { "sound/chr/Bugs/Bugs_058.mp3" });
        pathsByFileName.put("Bugs_061.mp3", new String[] { "sound/chr/Bugs/Bugs_061.mp3" });
        pathsByFileName.put("Bugs_062.mp3", new String[] { "sound/chr/Bugs/Bugs_062.mp3" });
        pathsByFileName.put("Bugs_068.mp3", new String[] { "sound/chr/Bugs/Bugs_068.mp3" });
        pathsByFileName.put("Bugs_072.mp3", new String[] { "sound/chr/Bugs/Bugs_072.mp3" });
        pathsByFileName.put("Bugs_073.mp3", new String[] { "sound/chr/Bugs/Bugs_073.mp3" });
        pathsByFileName.put("Bugs_074.mp3", new String[] { "sound/chr/Bugs/Bugs_074.mp3" });
        pathsByFileName.put("Bugs_078.mp3", new String[] { "sound/chr/Bugs/Bugs_078.mp3" });
        pathsByFileName.put("Bugs_080.mp3", new String[] { "sound/chr/Bugs/Bugs_080.mp3" });
        pathsByFileName.put("Bugs_084.mp3", new String[] { "sound/chr/Bugs/Bugs_084.mp3" });
        pathsByFileName.put("Bugs_087.mp3", new String[] { "sound/chr/Bugs/Bugs_087.mp3" });
        pathsByFileName.put("Bugs_092.mp3", new String[] { "sound/chr/Bugs/Bugs_092.mp3" });
        pathsByFileName.put("Bugs_093.mp3", new String[] { "sound/chr/Bugs/Bugs_093.mp3" });
        pathsByFileName.put("Bugs_096.mp3", new String[] { "sound/chr/Bugs/Bugs_096.mp3" });
        // Three-digit numbers need no padding, while single-digit ones gain two zeros, as in
        // Bugs_001. A caller formatting a number must always produce exactly three digits to
        // match.
        pathsByFileName.put("Bugs_100.mp3", new String[] { "sound/chr/Bugs/Bugs_100.mp3" });
        pathsByFileName.put("Bugs_101.mp3", new String[] { "sound/chr/Bugs/Bugs_101.mp3" });
        pathsByFileName.put("Bugs_103.mp3", new String[] { "sound/chr/Bugs/Bugs_103.mp3" });
        pathsByFileName.put("Bugs_106.mp3", new String[] { "sound/chr/Bugs/Bugs_106.mp3" });
        pathsByFileName.put("Bugs_111.mp3", new String[] { "sound/chr/Bugs/Bugs_111.mp3" });
        pathsByFileName.put("Bugs_112.mp3", new String[] { "sound/chr/Bugs/Bugs_112.mp3" });
        pathsByFileName.put("Bugs_113.mp3", new String[] { "sound/chr/Bugs/Bugs_113.mp3" });
        pathsByFileName.put("Bugs_114.mp3", new String[] { "sound/chr/Bugs/Bugs_114.mp3" });
        pathsByFileName.put("Bugs_124.mp3", new String[] { "sound/chr/Bugs/Bugs_124.mp3" });
        pathsByFileName.put("Bugs_125.mp3", new String[] { "sound/chr/Bugs/Bugs_125.mp3" });
        pathsByFileName.put("Bugs_126.mp3", new String[] { "sound/chr/Bugs/Bugs_126.mp3" });
        pathsByFileName.put("Bugs_127.mp3", new String[] { "sound/chr/Bugs/Bugs_127.mp3" });
        pathsByFileName.put("Bugs_130.mp3", new String[] { "sound/chr/Bugs/Bugs_130.mp3" });
        pathsByFileName.put("Bugs_139.mp3", new String[] { "sound/chr/Bugs/Bugs_139.mp3" });
        pathsByFileName.put("Bugs_140.mp3", new String[] { "sound/chr/Bugs/Bugs_140.mp3" });
        pathsByFileName.put("Bugs_145.mp3", new String[] { "sound/chr/Bugs/Bugs_145.mp3" });
        pathsByFileName.put("Bugs_150.mp3", new String[] { "sound/chr/Bugs/Bugs_150.mp3" });
        pathsByFileName.put("Bugs_154.mp3", new String[] { "sound/chr/Bugs/Bugs_154.mp3" });
        pathsByFileName.put("Bugs_164.mp3", new String[] { "sound/chr/Bugs/Bugs_164.mp3" });
        pathsByFileName.put("Bugs_168.mp3", new String[] { "sound/chr/Bugs/Bugs_168.mp3" });
        pathsByFileName.put("Bugs_172.mp3", new String[] { "sound/chr/Bugs/Bugs_172.mp3" });
        pathsByFileName.put("Bugs_175.mp3", new String[] { "sound/chr/Bugs/Bugs_175.mp3" });
        pathsByFileName.put("Bugs_177.mp3", new String[] { "sound/chr/Bugs/Bugs_177.mp3" });
        pathsByFileName.put("Bugs_187.mp3", new String[] { "sound/chr/Bugs/Bugs_187.mp3" });
        pathsByFileName.put("Bugs_199.mp3", new String[] { "sound/chr/Bugs/Bugs_199.mp3" });
        pathsByFileName.put("Bugs_201.mp3", new String[] { "sound/chr/Bugs/Bugs_201.mp3" });
        pathsByFileName.put("Bugs_205.mp3", new String[] { "sound/chr/Bugs/Bugs_205.mp3" });
        pathsByFileName.put("Bugs_223.mp3", new String[] { "sound/chr/Bugs/Bugs_223.mp3" });
        pathsByFileName.put("Bugs_233.mp3", new String[] { "sound/chr/Bugs/Bugs_233.mp3" });
        pathsByFileName.put("Bugs_234.mp3", new String[] { "sound/chr/Bugs/Bugs_234.mp3" });
        pathsByFileName.put("Bugs_238.mp3", new String[] { "sound/chr/Bugs/Bugs_238.mp3" });
        // The highest Bugs_ number listed is 239, and the group holds 70 entries in all.
        pathsByFileName.put("Bugs_239.mp3", new String[] { "sound/chr/Bugs/Bugs_239.mp3" });
        // Daffy_ names resolve under sound/chr/Daffy/, again with gaps in the numbering.
        pathsByFileName.put("Daffy_003.mp3", new String[] { "sound/chr/Daffy/Daffy_003.mp3" });
        pathsByFileName.put("Daffy_010.mp3", new String[] { "sound/chr/Daffy/Daffy_010.mp3" });
        pathsByFileName.put("Daffy_011.mp3", new String[] { "sound/chr/Daffy/Daffy_011.mp3" });
        pathsByFileName.put("Daffy_012.mp3", new String[] { "sound/chr/Daffy/Daffy_012.mp3" });
        pathsByFileName.put("Daffy_015.mp3", new String[] { "sound/chr/Daffy/Daffy_015.mp3" });
        pathsByFileName.put("Daffy_016.mp3", new String[] { "sound/chr/Daffy/Daffy_016.mp3" });
        pathsByFileName.put("Daffy_019.mp3", new String[] { "sound/chr/Daffy/Daffy_019.mp3" });
        pathsByFileName.put("Daffy_021.mp3", new String[] { "sound/chr/Daffy/Daffy_021.mp3" });
        pathsByFileName.put("Daffy_023.mp3", new String[] { "sound/chr/Daffy/Daffy_023.mp3" });
        pathsByFileName.put("Daffy_025.mp3", new String[] { "sound/chr/Daffy/Daffy_025.mp3" });
        pathsByFileName.put("Daffy_026.mp3", new String[] { "sound/chr/Daffy/Daffy_026.mp3" });
        pathsByFileName.put("Daffy_030.mp3", new String[] { "sound/chr/Daffy/Daffy_030.mp3" });
        pathsByFileName.put("Daffy_033.mp3", new String[] { "sound/chr/Daffy/Daffy_033.mp3" });
        pathsByFileName.put("Daffy_035.mp3", new String[] { "sound/chr/Daffy/Daffy_035.mp3" });
        pathsByFileName.put("Daffy_037.mp3", new String[] { "sound/chr/Daffy/Daffy_037.mp3" });
        pathsByFileName.put("Daffy_038.mp3", new String[] { "sound/chr/Daffy/Daffy_038.mp3" });
        pathsByFileName.put("Daffy_040.mp3", new String[] { "sound/chr/Daffy/Daffy_040.mp3" });
        pathsByFileName.put("Daffy_042.mp3", new String[] { "sound/chr/Daffy/Daffy_042.mp3" });
        pathsByFileName.put("Daffy_044.mp3", new String[] { "sound/chr/Daffy/Daffy_044.mp3" });
        pathsByFileName.put("Daffy_047.mp3", new String[] { "sound/chr/Daffy/Daffy_047.mp3" });
        pathsByFileName.put("Daffy_048.mp3", new String[] { "sound/chr/Daffy/Daffy_048.mp3" });
        pathsByFileName.put("Daffy_053.mp3", new String[] { "sound/chr/Daffy/Daffy_053.mp3" });
        pathsByFileName.put("Daffy_054.mp3", new String[] { "sound/chr/Daffy/Daffy_054.mp3" });
        pathsByFileName.put("Daffy_056.mp3", new String[] { "sound/chr/Daffy/Daffy_056.mp3" });
        pathsByFileName.put("Daffy_057.mp3", new String[] { "sound/chr/Daffy/Daffy_057.mp3" });
        pathsByFileName.put("Daffy_064.mp3", new String[] { "sound/chr/Daffy/Daffy_064.mp3" });
        pathsByFileName.put("Daffy_065.mp3", new String[] { "sound/chr/Daffy/Daffy_065.mp3" });
        pathsByFileName.put("Daffy_066.mp3", new String[] { "sound/chr/Daffy/Daffy_066.mp3" });
        pathsByFileName.put("Daffy_067.mp3", new String[] { "sound/chr/Daffy/Daffy_067.mp3" });
        pathsByFileName.put("Daffy_069.mp3", new String[] { "sound/chr/Daffy/Daffy_069.mp3" });
        pathsByFileName.put("Daffy_076.mp3", new String[] { "sound/chr/Daffy/Daffy_076.mp3" });
        pathsByFileName.put("Daffy_077.mp3", new String[] { "sound/chr/Daffy/Daffy_077.mp3" });
        pathsByFileName.put("Daffy_078.mp3", new String[] { "sound/chr/Daffy/Daffy_078.mp3" });
        pathsByFileName.put("Daffy_079.mp3", new String[] { "sound/chr/Daffy/Daffy_079.mp3" });
        pathsByFileName.put("Daffy_081.mp3", new String[] { "sound/chr/Daffy/Daffy_081.mp3" });
        pathsByFileName.put("Daffy_085.mp3", new String[] { "sound/chr/Daffy/Daffy_085.mp3" });
        pathsByFileName.put("Daffy_087.mp3", new String[] { "sound/chr/Daffy/Daffy_087.mp3" });
        pathsByFileName.put("Daffy_090.mp3", new String[] { "sound/chr/Daffy/Daffy_090.mp3" });
        pathsByFileName.put("Daffy_093.mp3", new String[] { "sound/chr/Daffy/Daffy_093.mp3" });
        pathsByFileName.put("Daffy_096.mp3", new String[] { "sound/chr/Daffy/Daffy_096.mp3" });
        // The suffix here is _ALT in capitals, whereas the Taz_ entries further down use _Alt.
        // Keys are case-sensitive, so a caller that appends one fixed suffix spelling finds
        // entries in only one of the two groups.
        pathsByFileName.put("Daffy_097_ALT.mp3", new String[] { "sound/chr/Daffy/Daffy_097_ALT.mp3" });
        pathsByFileName.put("Daffy_102.mp3", new String[] { "sound/chr/Daffy/Daffy_102.mp3" });
        pathsByFileName.put("Daffy_105.mp3", new String[] { "sound/chr/Daffy/Daffy_105.mp3" });
        pathsByFileName.put("Daffy_106.mp3", new String[] { "sound/chr/Daffy/Daffy_106.mp3" });
        pathsByFileName.put("Daffy_109.mp3", new String[] { "sound/chr/Daffy/Daffy_109.mp3" });
        pathsByFileName.put("Daffy_112.mp3", new String[] { "sound/chr/Daffy/Daffy_112.mp3" });
        pathsByFileName.put("Daffy_117.mp3", new String[] { "sound/chr/Daffy/Daffy_117.mp3" });
        pathsByFileName.put("Daffy_118.mp3", new String[] { "sound/chr/Daffy/Daffy_118.mp3" });
        // Daffy_Extras_117.mp3 and Daffy_117.mp3 are both present. They are different keys with
        // different paths in the same folder, so the number alone does not identify a file.
        pathsByFileName.put("Daffy_Extras_115.mp3", new String[] { "sound/chr/Daffy/Daffy_Extras_115.mp3" });
        pathsByFileName.put("Daffy_Extras_117.mp3", new String[] { "sound/chr/Daffy/Daffy_Extras_117.mp3" });
        // Last of the 51 Daffy_ entries, counting the three Extras files.
        pathsByFileName.put("Daffy_Extras_118.mp3", new String[] { "sound/chr/Daffy/Daffy_Extras_118.mp3" });
        // Elmer_ names go to sound/chr/Elmer/. Its 16 entries jump from 020 straight to 071, so
        // every number in between returns null.
        pathsByFileName.put("Elmer_008.mp3", new String[] { "sound/chr/Elmer/Elmer_008.mp3" });
        pathsByFileName.put("Elmer_012.mp3", new String[] { "sound/chr/Elmer/Elmer_012.mp3" });
        pathsByFileName.put("Elmer_015.mp3", new String[] { "sound/chr/Elmer/Elmer_015.mp3" });
        pathsByFileName.put("Elmer_016.mp3", new String[] { "sound/chr/Elmer/Elmer_016.mp3" });
        pathsByFileName.put("Elmer_018.mp3", new String[] { "sound/chr/Elmer/Elmer_018.mp3" });
        pathsByFileName.put("Elmer_020.mp3", new String[] { "sound/chr/Elmer/Elmer_020.mp3" });
        pathsByFileName.put("Elmer_071.mp3", new String[] { "sound/chr/Elmer/Elmer_071.mp3" });
        pathsByFileName.put("Elmer_072.mp3", new String[] { "sound/chr/Elmer/Elmer_072.mp3" });
        pathsByFileName.put("Elmer_073.mp3", new String[] { "sound/chr/Elmer/Elmer_073.mp3" });
        pathsByFileName.put("Elmer_074.mp3", new String[] { "sound/chr/Elmer/Elmer_074.mp3" });
        pathsByFileName.put("Elmer_082.mp3", new String[] { "sound/chr/Elmer/Elmer_082.mp3" });
        pathsByFileName.put("Elmer_085.mp3", new String[] { "sound/chr/Elmer/Elmer_085.mp3" });
        pathsByFileName.put("Elmer_086.mp3", new String[] { "sound/chr/Elmer/Elmer_086.mp3" });
        pathsByFileName.put("Elmer_092.mp3", new String[] { "sound/chr/Elmer/Elmer_092.mp3" });
        pathsByFileName.put("Elmer_100.mp3", new String[] { "sound/chr/Elmer/Elmer_100.mp3" });
        pathsByFileName.put("Elmer_101.mp3", new String[] { "sound/chr/Elmer/Elmer_101.mp3" });
        // These two names start with LT_Bugs_, yet their folder is sound/chr/Gossamer/. Other
        // LT_Bugs_Pickups_ files live in sound/obj/. Trace:
        // get("LT_Bugs_Pickups_Gossamer_Revert_01.mp3") returns
        // "sound/chr/Gossamer/LT_Bugs_Pickups_Gossamer_Revert_01.mp3", while
        // get("LT_Bugs_Pickups_Coin_05.mp3") returns a path under sound/obj/.
        pathsByFileName.put("LT_Bugs_Pickups_Gossamer_Revert_01.mp3", new String[] { "sound/chr/Gossamer/LT_Bugs_Pickups_Gossamer_Revert_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_MysteryBox_Gossamer_01.mp3", new String[] { "sound/chr/Gossamer/LT_Bugs_Pickups_MysteryBox_Gossamer_01.mp3" });
        // Marvin_ names and, just after them, Porky_ names follow the usual prefix-to-folder
        // pattern, with five and four entries respectively.
        pathsByFileName.put("Marvin_001.mp3", new String[] { "sound/chr/Marvin/Marvin_001.mp3" });
        pathsByFileName.put("Marvin_003.mp3", new String[] { "sound/chr/Marvin/Marvin_003.mp3" });
        pathsByFileName.put("Marvin_005.mp3", new String[] { "sound/chr/Marvin/Marvin_005.mp3" });
        pathsByFileName.put("Marvin_012.mp3", new String[] { "sound/chr/Marvin/Marvin_012.mp3" });
        pathsByFileName.put("Marvin_018.mp3", new String[] { "sound/chr/Marvin/Marvin_018.mp3" });
        pathsByFileName.put("Porky_002.mp3", new String[] { "sound/chr/Porky/Porky_002.mp3" });
        pathsByFileName.put("Porky_008.mp3", new String[] { "sound/chr/Porky/Porky_008.mp3" });
        pathsByFileName.put("Porky_009.mp3", new String[] { "sound/chr/Porky/Porky_009.mp3" });
        pathsByFileName.put("Porky_011.mp3", new String[] { "sound/chr/Porky/Porky_011.mp3" });
        // Taz_ names go to sound/chr/Taz/; the group holds 41 entries.
        pathsByFileName.put("Taz_003.mp3", new String[] { "sound/chr/Taz/Taz_003.mp3" });
        pathsByFileName.put("Taz_004.mp3", new String[] { "sound/chr/Taz/Taz_004.mp3" });
        pathsByFileName.put("Taz_005.mp3", new String[] { "sound/chr/Taz/Taz_005.mp3" });
        pathsByFileName.put("Taz_008.mp3", new String[] { "sound/chr/Taz/Taz_008.mp3" });
        pathsByFileName.put("Taz_010.mp3", new String[] { "sound/chr/Taz/Taz_010.mp3" });
        pathsByFileName.put("Taz_011.mp3", new String[] { "sound/chr/Taz/Taz_011.mp3" });
        pathsByFileName.put("Taz_025.mp3", new String[] { "sound/chr/Taz/Taz_025.mp3" });
        pathsByFileName.put("Taz_028.mp3", new String[] { "sound/chr/Taz/Taz_028.mp3" });
        pathsByFileName.put("Taz_033.mp3", new String[] { "sound/chr/Taz/Taz_033.mp3" });
        pathsByFileName.put("Taz_043.mp3", new String[] { "sound/chr/Taz/Taz_043.mp3" });
        pathsByFileName.put("Taz_044.mp3", new String[] { "sound/chr/Taz/Taz_044.mp3" });
        // Taz_045.mp3 and Taz_045_Alt.mp3 both exist, so either can be chosen for this number. For
        // 081, 093, 100, 103 and 111 only the _Alt form is listed, and the plain name returns
        // null.
        pathsByFileName.put("Taz_045.mp3", new String[] { "sound/chr/Taz/Taz_045.mp3" });
        pathsByFileName.put("Taz_045_Alt.mp3", new String[] { "sound/chr/Taz/Taz_045_Alt.mp3" });
        pathsByFileName.put("Taz_049.mp3", new String[] { "sound/chr/Taz/Taz_049.mp3" });
        pathsByFileName.put("Taz_053.mp3", new String[] { "sound/chr/Taz/Taz_053.mp3" });
        pathsByFileName.put("Taz_054.mp3", new String[] { "sound/chr/Taz/Taz_054.mp3" });
        pathsByFileName.put("Taz_059.mp3", new String[] { "sound/chr/Taz/Taz_059.mp3" });
        pathsByFileName.put("Taz_061.mp3", new String[] { "sound/chr/Taz/Taz_061.mp3" });
        pathsByFileName.put("Taz_062.mp3", new String[] { "sound/chr/Taz/Taz_062.mp3" });
        pathsByFileName.put("Taz_064.mp3", new String[] { "sound/chr/Taz/Taz_064.mp3" });
        pathsByFileName.put("Taz_067.mp3", new String[] { "sound/chr/Taz/Taz_067.mp3" });
        pathsByFileName.put("Taz_069.mp3", new String[] { "sound/chr/Taz/Taz_069.mp3" });
        pathsByFileName.put("Taz_070.mp3", new String[] { "sound/chr/Taz/Taz_070.mp3" });
        pathsByFileName.put("Taz_071.mp3", new String[] { "sound/chr/Taz/Taz_071.mp3" });
        pathsByFileName.put("Taz_073.mp3", new String[] { "sound/chr/Taz/Taz_073.mp3" });
        pathsByFileName.put("Taz_075.mp3", new String[] { "sound/chr/Taz/Taz_075.mp3" });
        pathsByFileName.put("Taz_077.mp3", new String[] { "sound/chr/Taz/Taz_077.mp3" });
        pathsByFileName.put("Taz_081_Alt.mp3", new String[] { "sound/chr/Taz/Taz_081_Alt.mp3" });
        pathsByFileName.put("Taz_083.mp3", new String[] { "sound/chr/Taz/Taz_083.mp3" });
        pathsByFileName.put("Taz_084.mp3", new String[] { "sound/chr/Taz/Taz_084.mp3" });
        pathsByFileName.put("Taz_086.mp3", new String[] { "sound/chr/Taz/Taz_086.mp3" });
        pathsByFileName.put("Taz_091.mp3", new String[] { "sound/chr/Taz/Taz_091.mp3" });
        pathsByFileName.put("Taz_093_Alt.mp3", new String[] { "sound/chr/Taz/Taz_093_Alt.mp3" });
        pathsByFileName.put("Taz_096.mp3", new String[] { "sound/chr/Taz/Taz_096.mp3" });
        pathsByFileName.put("Taz_098.mp3", new String[] { "sound/chr/Taz/Taz_098.mp3" });
        pathsByFileName.put("Taz_100_Alt.mp3", new String[] { "sound/chr/Taz/Taz_100_Alt.mp3" });
        pathsByFileName.put("Taz_102.mp3", new String[] { "sound/chr/Taz/Taz_102.mp3" });
        pathsByFileName.put("Taz_103_Alt.mp3", new String[] { "sound/chr/Taz/Taz_103_Alt.mp3" });
        pathsByFileName.put("Taz_105.mp3", new String[] { "sound/chr/Taz/Taz_105.mp3" });
        pathsByFileName.put("Taz_106.mp3", new String[] { "sound/chr/Taz/Taz_106.mp3" });
        pathsByFileName.put("Taz_111_Alt.mp3", new String[] { "sound/chr/Taz/Taz_111_Alt.mp3" });
        // Yosemite_ names go to sound/chr/Yosemite/, nine entries in all, including one
        // Yosemite_Extras_ file kept in the same folder as the numbered ones.
        pathsByFileName.put("Yosemite_068.mp3", new String[] { "sound/chr/Yosemite/Yosemite_068.mp3" });
        pathsByFileName.put("Yosemite_069.mp3", new String[] { "sound/chr/Yosemite/Yosemite_069.mp3" });
        pathsByFileName.put("Yosemite_070.mp3", new String[] { "sound/chr/Yosemite/Yosemite_070.mp3" });
        pathsByFileName.put("Yosemite_075.mp3", new String[] { "sound/chr/Yosemite/Yosemite_075.mp3" });
        pathsByFileName.put("Yosemite_090.mp3", new String[] { "sound/chr/Yosemite/Yosemite_090.mp3" });
        pathsByFileName.put("Yosemite_114.mp3", new String[] { "sound/chr/Yosemite/Yosemite_114.mp3" });
        pathsByFileName.put("Yosemite_119.mp3", new String[] { "sound/chr/Yosemite/Yosemite_119.mp3" });
        pathsByFileName.put("Yosemite_128.mp3", new String[] { "sound/chr/Yosemite/Yosemite_128.mp3" });
        pathsByFileName.put("Yosemite_Extras_001.mp3", new String[] { "sound/chr/Yosemite/Yosemite_Extras_001.mp3" });
        // The only two entries under sound/env/.
        pathsByFileName.put("LT_Bugs_River_Loop.mp3", new String[] { "sound/env/LT_Bugs_River_Loop.mp3" });
        pathsByFileName.put("LT_Bugs_Waterfall_Loop.mp3", new String[] { "sound/env/LT_Bugs_Waterfall_Loop.mp3" });
        // From here the folder is sound/hud/, 43 entries in all. Several names here, such as the
        // LT_Bugs_Jump and LT_Bugs_Slide files and the LT_Gossamer ones, resemble names filed in
        // other folders, so their folder can only be read from the stored path.
        pathsByFileName.put("LT_Bugs_Jump_01.mp3", new String[] { "sound/hud/LT_Bugs_Jump_01.mp3" });
        pathsByFileName.put("LT_Bugs_Landing_01.mp3", new String[] { "sound/hud/LT_Bugs_Landing_01.mp3" });
        pathsByFileName.put("LT_Bugs_Slide_05.mp3", new String[] { "sound/hud/LT_Bugs_Slide_05.mp3" });
        pathsByFileName.put("LT_Bugs_Slide_Loop.mp3", new String[] { "sound/hud/LT_Bugs_Slide_Loop.mp3" });
        pathsByFileName.put("LT_Bugs_SuperJump_02.mp3", new String[] { "sound/hud/LT_Bugs_SuperJump_02.mp3" });
        // LT_Event_ names all live in sound/hud/. Refresh has two numbered takes, _01 and _02, and
        // each is a separate key.
        pathsByFileName.put("LT_Event_CompleteStinger_01.mp3", new String[] { "sound/hud/LT_Event_CompleteStinger_01.mp3" });
        pathsByFileName.put("LT_Event_FriendCollect_01.mp3", new String[] { "sound/hud/LT_Event_FriendCollect_01.mp3" });
        pathsByFileName.put("LT_Event_MeterFill_01.mp3", new String[] { "sound/hud/LT_Event_MeterFill_01.mp3" });
        pathsByFileName.put("LT_Event_Refresh_01.mp3", new String[] { "sound/hud/LT_Event_Refresh_01.mp3" });
        pathsByFileName.put("LT_Event_Refresh_02.mp3", new String[] { "sound/hud/LT_Event_Refresh_02.mp3" });
        pathsByFileName.put("LT_Event_Spawn_01.mp3", new String[] { "sound/hud/LT_Event_Spawn_01.mp3" });
        pathsByFileName.put("LT_Event_TreasureChest_01.mp3", new String[] { "sound/hud/LT_Event_TreasureChest_01.mp3" });
        pathsByFileName.put("LT_Gossamer_Jump_01.mp3", new String[] { "sound/hud/LT_Gossamer_Jump_01.mp3" });
        pathsByFileName.put("LT_Gossamer_Run_Loop_01.mp3", new String[] { "sound/hud/LT_Gossamer_Run_Loop_01.mp3" });
        pathsByFileName.put("LT_Gossamer_Slide_01.mp3", new String[] { "sound/hud/LT_Gossamer_Slide_01.mp3" });
        pathsByFileName.put("LT_HUD_321Go_Countdown_Full_02.mp3", new String[] { "sound/hud/LT_HUD_321Go_Countdown_Full_02.mp3" });
        pathsByFileName.put("LT_HUD_CheckpointDistanceMarker_02.mp3", new String[] { "sound/hud/LT_HUD_CheckpointDistanceMarker_02.mp3" });
        pathsByFileName.put("LT_HUD_Goal_Complete_01.mp3", new String[] { "sound/hud/LT_HUD_Goal_Complete_01.mp3" });
        pathsByFileName.put("LT_HUD_Goals_Appear_01.mp3", new String[] { "sound/hud/LT_HUD_Goals_Appear_01.mp3" });
        // The three Boost_Select takes are separate keys numbered _01 to _03. A caller picking one
        // at random must build the exact suffix, and a _04 name returns null.
        pathsByFileName.put("LT_MENU_Boost_Select_01.mp3", new String[] { "sound/hud/LT_MENU_Boost_Select_01.mp3" });
        pathsByFileName.put("LT_MENU_Boost_Select_02.mp3", new String[] { "sound/hud/LT_MENU_Boost_Select_02.mp3" });
        pathsByFileName.put("LT_MENU_Boost_Select_03.mp3", new String[] { "sound/hud/LT_MENU_Boost_Select_03.mp3" });
        // The hyphen in "Un-select" is part of the key, so "LT_MENU_Boost_Unselect_01.mp3" returns
        // null.
        pathsByFileName.put("LT_MENU_Boost_Un-select_01.mp3", new String[] { "sound/hud/LT_MENU_Boost_Un-select_01.mp3" });
        pathsByFileName.put("LT_MENU_BoostSpinner_SelectClick.mp3", new String[] { "sound/hud/LT_MENU_BoostSpinner_SelectClick.mp3" });
        pathsByFileName.put("LT_MENU_BoostSpinnerSpin_01.mp3", new String[] { "sound/hud/LT_MENU_BoostSpinnerSpin_01.mp3" });
        pathsByFileName.put("LT_MENU_BuyNow_01.mp3", new String[] { "sound/hud/LT_MENU_BuyNow_01.mp3" });
        pathsByFileName.put("LT_MENU_KeepRunning_01.mp3", new String[] { "sound/hud/LT_MENU_KeepRunning_01.mp3" });
        pathsByFileName.put("LT_MENU_MapClick_01.mp3", new String[] { "sound/hud/LT_MENU_MapClick_01.mp3" });
        pathsByFileName.put("LT_MENU_MenuClick_01.mp3", new String[] { "sound/hud/LT_MENU_MenuClick_01.mp3" });
        pathsByFileName.put("LT_MENU_MenuClick_02.mp3", new String[] { "sound/hud/LT_MENU_MenuClick_02.mp3" });
        pathsByFileName.put("LT_MENU_MenuClose.mp3", new String[] { "sound/hud/LT_MENU_MenuClose.mp3" });
        pathsByFileName.put("LT_MENU_MenuOpen.mp3", new String[] { "sound/hud/LT_MENU_MenuOpen.mp3" });
        // A looping main-theme track stored under sound/hud/, not in the sound/trk/ folders. This
        // is another case where the word in a name does not choose the folder.
        pathsByFileName.put("LT_MENU_Music_MainTheme_Loop.mp3", new String[] { "sound/hud/LT_MENU_Music_MainTheme_Loop.mp3" });
        pathsByFileName.put("LT_MENU_OUCH_01.mp3", new String[] { "sound/hud/LT_MENU_OUCH_01.mp3" });
        pathsByFileName.put("LT_MENU_QuitButtonClick_01.mp3", new String[] { "sound/hud/LT_MENU_QuitButtonClick_01.mp3" });
        pathsByFileName.put("LT_MENU_ResumeButtonClick_01.mp3", new String[] { "sound/hud/LT_MENU_ResumeButtonClick_01.mp3" });
        pathsByFileName.put("LT_MENU_RoundStartClick_01.mp3", new String[] { "sound/hud/LT_MENU_RoundStartClick_01.mp3" });
        pathsByFileName.put("LT_MENU_Star_Appear_01.mp3", new String[] { "sound/hud/LT_MENU_Star_Appear_01.mp3" });
        pathsByFileName.put("LT_MENU_Star_Appear_02.mp3", new String[] { "sound/hud/LT_MENU_Star_Appear_02.mp3" });
        pathsByFileName.put("LT_MENU_Star_Appear_03.mp3", new String[] { "sound/hud/LT_MENU_Star_Appear_03.mp3" });
        pathsByFileName.put("LT_MENU_Star_Fill_01.mp3", new String[] { "sound/hud/LT_MENU_Star_Fill_01.mp3" });
        // LT_NOTIF.mp3 carries no take number, unlike most LT_ names in this folder, so a recipe
        // that appends _01 misses it.
        pathsByFileName.put("LT_NOTIF.mp3", new String[] { "sound/hud/LT_NOTIF.mp3" });
        // Last hud entry. Its Sfx_ prefix differs from the LT_ scheme of its neighbours, and
        // case-insensitive ordering places it after every LT_ name.
        pathsByFileName.put("Sfx_Swipe2b_1.mp3", new String[] { "sound/hud/Sfx_Swipe2b_1.mp3" });
        // The sound/obj/ group begins here and mixes naming schemes: lower-case names like
        // "bigcoin.mp3", LT_ hazard and pickup names, and plain words like "Mallet_Smash.mp3".
        // Keys keep each name's case, so "BigCoin.mp3" returns null.
        pathsByFileName.put("bigcoin.mp3", new String[] { "sound/obj/bigcoin.mp3" });
        pathsByFileName.put("Fudd_Shotgun_01.mp3", new String[] { "sound/obj/Fudd_Shotgun_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_Anvil_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_Anvil_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_Barrel_02.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_Barrel_02.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_BearClawSnap_02.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_BearClawSnap_02.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_BigRockSmash.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_BigRockSmash.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_CliffOverhang_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_CliffOverhang_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_Crate_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_Crate_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_Explosion_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_Explosion_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_Fall_Hit_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_Fall_Hit_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_Logs_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_Logs_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_Porky_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_Porky_01.mp3" });
        // Written with BUGS in capitals, unlike the LT_Bugs_ names around it; only this exact
        // casing finds it.
        pathsByFileName.put("LT_BUGS_Hazards_RockBlocker_01.mp3", new String[] { "sound/obj/LT_BUGS_Hazards_RockBlocker_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_RV_Hit_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_RV_Hit_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_SamPopUp.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_SamPopUp.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_ScreenSplat_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_ScreenSplat_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_Switchplate_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_Switchplate_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_ToonHit_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_ToonHit_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_TreeCollapse_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_TreeCollapse_01.mp3" });
        pathsByFileName.put("LT_Bugs_Hazards_TreeHit_01.mp3", new String[] { "sound/obj/LT_Bugs_Hazards_TreeHit_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_BalloonPop_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_BalloonPop_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_CarrotCollect_02.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_CarrotCollect_02.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_Coin_05.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_Coin_05.mp3" });
        // Helmet and Vacuum each come as separate Start, in-use and End files with their own keys.
        // The table links none of them to the others, so a full sequence takes three lookups.
        pathsByFileName.put("LT_Bugs_Pickups_Helmet_End_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_Helmet_End_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_Helmet_InUse_Loop_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_Helmet_InUse_Loop_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_Helmet_Start_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_Helmet_Start_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_JekyllJuice_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_JekyllJuice_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_LaserBlaster_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_LaserBlaster_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_Looney_Card_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_Looney_Card_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_MysteryBox_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_MysteryBox_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_Vacuum_End_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_Vacuum_End_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_Vacuum_InUse_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_Vacuum_InUse_01.mp3" });
        pathsByFileName.put("LT_Bugs_Pickups_Vacuum_Start_01.mp3", new String[] { "sound/obj/LT_Bugs_Pickups_Vacuum_Start_01.mp3" });
        // LT_Hazards_ and LT_Pickups_ names, which have no character part, also resolve into
        // sound/obj/.
        pathsByFileName.put("LT_Hazards_Buzzard_Hit_01.mp3", new String[] { "sound/obj/LT_Hazards_Buzzard_Hit_01.mp3" });
        pathsByFileName.put("LT_Hazards_MineCar_Loop.mp3", new String[] { "sound/obj/LT_Hazards_MineCar_Loop.mp3" });
        pathsByFileName.put("LT_Pickups_Superhero_01.mp3", new String[] { "sound/obj/LT_Pickups_Superhero_01.mp3" });
        pathsByFileName.put("LT_Pickups_Superhero_Loop.mp3", new String[] { "sound/obj/LT_Pickups_Superhero_Loop.mp3" });
        pathsByFileName.put("LT_Roadrunner_Hazards_GreenTruckBounce_01.mp3", new String[] { "sound/obj/LT_Roadrunner_Hazards_GreenTruckBounce_01.mp3" });
        pathsByFileName.put("LT_Roadrunner_Hazards_Rockfall_01.mp3", new String[] { "sound/obj/LT_Roadrunner_Hazards_Rockfall_01.mp3" });
        // LT_Taz_Spin_Loop.mp3 sits in sound/obj/, not beside the Taz_ voice files in
        // sound/chr/Taz/.
        pathsByFileName.put("LT_Taz_Spin_Loop.mp3", new String[] { "sound/obj/LT_Taz_Spin_Loop.mp3" });
        pathsByFileName.put("LT_Tweety_Pickups_Note_03.mp3", new String[] { "sound/obj/LT_Tweety_Pickups_Note_03.mp3" });
        pathsByFileName.put("LT_Zone5_RunningObject_Loop.mp3", new String[] { "sound/obj/LT_Zone5_RunningObject_Loop.mp3" });
        pathsByFileName.put("LT_Zone7_RollingBarrel_Loop.mp3", new String[] { "sound/obj/LT_Zone7_RollingBarrel_Loop.mp3" });
        pathsByFileName.put("Mallet_Smash.mp3", new String[] { "sound/obj/Mallet_Smash.mp3" });
        pathsByFileName.put("Marvins_Ship_Arrival.mp3", new String[] { "sound/obj/Marvins_Ship_Arrival.mp3" });
        // The hyphens and capital letters inside this name are all part of the key.
        pathsByFileName.put("Rewind-O-Matic.mp3", new String[] { "sound/obj/Rewind-O-Matic.mp3" });
        // rocket.mp3, rocket_launch.mp3 and RocketFireworks.mp3 are three independent keys, kept
        // apart by case and underscores. The map offers no prefix search, so a caller must know
        // the full name.
        pathsByFileName.put("rocket.mp3", new String[] { "sound/obj/rocket.mp3" });
        pathsByFileName.put("rocket_launch.mp3", new String[] { "sound/obj/rocket_launch.mp3" });
        pathsByFileName.put("RocketFireworks.mp3", new String[] { "sound/obj/RocketFireworks.mp3" });
        pathsByFileName.put("Sfx_Collision_Box1.mp3", new String[] { "sound/obj/Sfx_Collision_Box1.mp3" });
        pathsByFileName.put("Sneakers_Powerup.mp3", new String[] { "sound/obj/Sneakers_Powerup.mp3" });
        // springboard.mp3 closes the 52-entry sound/obj/ group; the next entries move into
        // per-zone music folders.
        pathsByFileName.put("springboard.mp3", new String[] { "sound/obj/springboard.mp3" });
        // Music and cutscene tracks for z1 are under sound/trk/z1/, 16 entries. The zone folder
        // comes only from the stored path. Trace: get("LT_BUGS_MUSIC_MAIN_LOOP.mp3") returns
        // "sound/trk/z1/LT_BUGS_MUSIC_MAIN_LOOP.mp3".
        pathsByFileName.put("LT_Bugs_Cutscene_Music_Part1.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_Music_Part1.mp3" });
        pathsByFileName.put("LT_Bugs_Cutscene_Music_Part2.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_Music_Part2.mp3" });
        pathsByFileName.put("LT_Bugs_Cutscene_Music_Part3.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_Music_Part3.mp3" });
        // The cutscene effects carry a two-digit order number right after SFX_, running _01 to
        // _06. Each name also has a descriptive tail, so the key cannot be formed from the number
        // alone.
        pathsByFileName.put("LT_Bugs_Cutscene_SFX_01_Footsteps.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_SFX_01_Footsteps.mp3" });
        pathsByFileName.put("LT_Bugs_Cutscene_SFX_02_ShoulderTap.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_SFX_02_ShoulderTap.mp3" });
        pathsByFileName.put("LT_Bugs_Cutscene_SFX_03_JumpIn.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_SFX_03_JumpIn.mp3" });
        pathsByFileName.put("LT_Bugs_Cutscene_SFX_04_BushPoke.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_SFX_04_BushPoke.mp3" });
        pathsByFileName.put("LT_Bugs_Cutscene_SFX_05_GunExplode.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_SFX_05_GunExplode.mp3" });
        pathsByFileName.put("LT_Bugs_Cutscene_SFX_06_JumpOut.mp3", new String[] { "sound/trk/z1/LT_Bugs_Cutscene_SFX_06_JumpOut.mp3" });
        // These LT_BUGS_MUSIC_ names use capitals, unlike the LT_Bugs_Cutscene_ names just above
        // in the same folder.
        pathsByFileName.put("LT_BUGS_MUSIC_Fail.mp3", new String[] { "sound/trk/z1/LT_BUGS_MUSIC_Fail.mp3" });
        pathsByFileName.put("LT_BUGS_MUSIC_MAIN_LOOP.mp3", new String[] { "sound/trk/z1/LT_BUGS_MUSIC_MAIN_LOOP.mp3" });
        pathsByFileName.put("LT_BUGS_MUSIC_ResumeRun_Stinger.mp3", new String[] { "sound/trk/z1/LT_BUGS_MUSIC_ResumeRun_Stinger.mp3" });
        pathsByFileName.put("LT_BUGS_MUSIC_StageEnd_Complete.mp3", new String[] { "sound/trk/z1/LT_BUGS_MUSIC_StageEnd_Complete.mp3" });
        pathsByFileName.put("LT_BUGS_MUSIC_TUNNEL_Loop.mp3", new String[] { "sound/trk/z1/LT_BUGS_MUSIC_TUNNEL_Loop.mp3" });
        // The Outro files share the sound/trk/z1/ folder with the music tracks.
        pathsByFileName.put("LT_Bugs_Outro_IronGate_02.mp3", new String[] { "sound/trk/z1/LT_Bugs_Outro_IronGate_02.mp3" });
        pathsByFileName.put("LT_Bugs_Outro_RabbitHoleFireworks_01.mp3", new String[] { "sound/trk/z1/LT_Bugs_Outro_RabbitHoleFireworks_01.mp3" });
        // The only entry under sound/trk/z2/.
        pathsByFileName.put("LT_RoadRunner_Music_TransitionStinger_Generic_01.mp3", new String[] { "sound/trk/z2/LT_RoadRunner_Music_TransitionStinger_Generic_01.mp3" });
        // The two entries under sound/trk/z3/.
        pathsByFileName.put("LT_Tweety_Music_AltPath_Loop.mp3", new String[] { "sound/trk/z3/LT_Tweety_Music_AltPath_Loop.mp3" });
        pathsByFileName.put("LT_Tweety_Music_ExpertPath_Loop.mp3", new String[] { "sound/trk/z3/LT_Tweety_Music_ExpertPath_Loop.mp3" });
        // These names share the LT_Bugs_Hazards_ prefix with the sound/obj/ hazard files, yet they
        // are stored under sound/tvl/z1/. A z1 subfolder also exists under sound/trk/, so two
        // different sound folders each hold a z1.
        pathsByFileName.put("LT_Bugs_Hazards_GullyDrop_Splash_01.mp3", new String[] { "sound/tvl/z1/LT_Bugs_Hazards_GullyDrop_Splash_01.mp3" });
        // Last of the 319 entries whose paths start with sound/.
        pathsByFileName.put("LT_Bugs_Hazards_RiverFootSplash_01.mp3", new String[] { "sound/tvl/z1/LT_Bugs_Hazards_RiverFootSplash_01.mp3" });

        // **********************************************************
        // Root
        pathsByFileName.put("ToonRunnerBluePrintPreFabs.xml", new String[] { "ToonRunnerBluePrintPreFabs.xml" });

        // **********************************************************
        // UI/
        pathsByFileName.put("epi_map_zone1.xml", new String[] { "UI/epi_map_zone1.xml" });
        pathsByFileName.put("epi_map_zone10.xml", new String[] { "UI/epi_map_zone10.xml" });
        pathsByFileName.put("epi_map_zone11.xml", new String[] { "UI/epi_map_zone11.xml" });
        pathsByFileName.put("epi_map_zone12.xml", new String[] { "UI/epi_map_zone12.xml" });
        pathsByFileName.put("epi_map_zone13.xml", new String[] { "UI/epi_map_zone13.xml" });
        pathsByFileName.put("epi_map_zone14.xml", new String[] { "UI/epi_map_zone14.xml" });
        pathsByFileName.put("epi_map_zone15.xml", new String[] { "UI/epi_map_zone15.xml" });
        pathsByFileName.put("epi_map_zone16.xml", new String[] { "UI/epi_map_zone16.xml" });
        pathsByFileName.put("epi_map_zone17.xml", new String[] { "UI/epi_map_zone17.xml" });
        pathsByFileName.put("epi_map_zone18.xml", new String[] { "UI/epi_map_zone18.xml" });
        pathsByFileName.put("epi_map_zone19.xml", new String[] { "UI/epi_map_zone19.xml" });
        pathsByFileName.put("epi_map_zone2.xml", new String[] { "UI/epi_map_zone2.xml" });
        pathsByFileName.put("epi_map_zone20.xml", new String[] { "UI/epi_map_zone20.xml" });
        pathsByFileName.put("epi_map_zone21.xml", new String[] { "UI/epi_map_zone21.xml" });
        pathsByFileName.put("epi_map_zone22.xml", new String[] { "UI/epi_map_zone22.xml" });
        pathsByFileName.put("epi_map_zone23.xml", new String[] { "UI/epi_map_zone23.xml" });
        pathsByFileName.put("epi_map_zone24.xml", new String[] { "UI/epi_map_zone24.xml" });
        pathsByFileName.put("epi_map_zone25.xml", new String[] { "UI/epi_map_zone25.xml" });
        pathsByFileName.put("epi_map_zone26.xml", new String[] { "UI/epi_map_zone26.xml" });
        pathsByFileName.put("epi_map_zone27.xml", new String[] { "UI/epi_map_zone27.xml" });
        pathsByFileName.put("epi_map_zone28.xml", new String[] { "UI/epi_map_zone28.xml" });
        pathsByFileName.put("epi_map_zone29.xml", new String[] { "UI/epi_map_zone29.xml" });
        pathsByFileName.put("epi_map_zone3.xml", new String[] { "UI/epi_map_zone3.xml" });
        pathsByFileName.put("epi_map_zone30.xml", new String[] { "UI/epi_map_zone30.xml" });
        pathsByFileName.put("epi_map_zone31.xml", new String[] { "UI/epi_map_zone31.xml" });
        pathsByFileName.put("epi_map_zone32.xml", new String[] { "UI/epi_map_zone32.xml" });
        pathsByFileName.put("epi_map_zone33.xml", new String[] { "UI/epi_map_zone33.xml" });
        pathsByFileName.put("epi_map_zone34.xml", new String[] { "UI/epi_map_zone34.xml" });
        pathsByFileName.put("epi_map_zone35.xml", new String[] { "UI/epi_map_zone35.xml" });
        pathsByFileName.put("epi_map_zone36.xml", new String[] { "UI/epi_map_zone36.xml" });
        pathsByFileName.put("epi_map_zone37.xml", new String[] { "UI/epi_map_zone37.xml" });
        pathsByFileName.put("epi_map_zone38.xml", new String[] { "UI/epi_map_zone38.xml" });
        pathsByFileName.put("epi_map_zone39.xml", new String[] { "UI/epi_map_zone39.xml" });
        pathsByFileName.put("epi_map_zone4.xml", new String[] { "UI/epi_map_zone4.xml" });
        pathsByFileName.put("epi_map_zone40.xml", new String[] { "UI/epi_map_zone40.xml" });
        pathsByFileName.put("epi_map_zone41.xml", new String[] { "UI/epi_map_zone41.xml" });
        pathsByFileName.put("epi_map_zone42.xml", new String[] { "UI/epi_map_zone42.xml" });
        pathsByFileName.put("epi_map_zone43.xml", new String[] { "UI/epi_map_zone43.xml" });
        pathsByFileName.put("epi_map_zone44.xml", new String[] { "UI/epi_map_zone44.xml" });
        pathsByFileName.put("epi_map_zone45.xml", new String[] { "UI/epi_map_zone45.xml" });
        pathsByFileName.put("epi_map_zone46.xml", new String[] { "UI/epi_map_zone46.xml" });
        pathsByFileName.put("epi_map_zone47.xml", new String[] { "UI/epi_map_zone47.xml" });
        pathsByFileName.put("epi_map_zone48.xml", new String[] { "UI/epi_map_zone48.xml" });
        pathsByFileName.put("epi_map_zone49.xml", new String[] { "UI/epi_map_zone49.xml" });
        pathsByFileName.put("epi_map_zone5.xml", new String[] { "UI/epi_map_zone5.xml" });
        pathsByFileName.put("epi_map_zone50.xml", new String[] { "UI/epi_map_zone50.xml" });
        pathsByFileName.put("epi_map_zone51.xml", new String[] { "UI/epi_map_zone51.xml" });
        pathsByFileName.put("epi_map_zone52.xml", new String[] { "UI/epi_map_zone52.xml" });
        pathsByFileName.put("epi_map_zone53.xml", new String[] { "UI/epi_map_zone53.xml" });
        pathsByFileName.put("epi_map_zone54.xml", new String[] { "UI/epi_map_zone54.xml" });
        pathsByFileName.put("epi_map_zone55.xml", new String[] { "UI/epi_map_zone55.xml" });
        pathsByFileName.put("epi_map_zone56.xml", new String[] { "UI/epi_map_zone56.xml" });
        pathsByFileName.put("epi_map_zone6.xml", new String[] { "UI/epi_map_zone6.xml" });
        pathsByFileName.put("epi_map_zone7.xml", new String[] { "UI/epi_map_zone7.xml" });
        pathsByFileName.put("epi_map_zone8.xml", new String[] { "UI/epi_map_zone8.xml" });
        // The highest number in this group is 56, while the zone JSON files at the end go up to
        // 58. For zones 57 and 58 the JSON lookup succeeds and the epi_map_zone lookup returns
        // null.
        pathsByFileName.put("epi_map_zone9.xml", new String[] { "UI/epi_map_zone9.xml" });
        // Twenty-eight hat images sit directly in UI/ with a single path each, unlike the UI/hdpi,
        // UI/mdpi and UI/xhdpi images that follow. Code that picks a density by array index must
        // check the length first: for "hat_bugs_clown.png" only element 0 exists.
        pathsByFileName.put("hat_bugs_bonnet.png", new String[] { "UI/hat_bugs_bonnet.png" });
        // Some hats come in numbered variants _0 to _3 (carrot, ducky, helmet, ranger) and others
        // have no number, so "hat_bugs_clown_0.png" returns null.
        pathsByFileName.put("hat_bugs_carrot_0.png", new String[] { "UI/hat_bugs_carrot_0.png" });
        pathsByFileName.put("hat_bugs_carrot_1.png", new String[] { "UI/hat_bugs_carrot_1.png" });
        pathsByFileName.put("hat_bugs_carrot_2.png", new String[] { "UI/hat_bugs_carrot_2.png" });
        pathsByFileName.put("hat_bugs_carrot_3.png", new String[] { "UI/hat_bugs_carrot_3.png" });
        pathsByFileName.put("hat_bugs_clown.png", new String[] { "UI/hat_bugs_clown.png" });
        pathsByFileName.put("hat_bugs_ducky_0.png", new String[] { "UI/hat_bugs_ducky_0.png" });
        pathsByFileName.put("hat_bugs_ducky_1.png", new String[] { "UI/hat_bugs_ducky_1.png" });
        pathsByFileName.put("hat_bugs_ducky_2.png", new String[] { "UI/hat_bugs_ducky_2.png" });
        pathsByFileName.put("hat_bugs_ducky_3.png", new String[] { "UI/hat_bugs_ducky_3.png" });
        pathsByFileName.put("hat_bugs_fishhead.png", new String[] { "UI/hat_bugs_fishhead.png" });
        pathsByFileName.put("hat_bugs_helmet_0.png", new String[] { "UI/hat_bugs_helmet_0.png" });
        pathsByFileName.put("hat_bugs_helmet_1.png", new String[] { "UI/hat_bugs_helmet_1.png" });
        pathsByFileName.put("hat_bugs_helmet_2.png", new String[] { "UI/hat_bugs_helmet_2.png" });
        pathsByFileName.put("hat_bugs_helmet_3.png", new String[] { "UI/hat_bugs_helmet_3.png" });
        pathsByFileName.put("hat_bugs_hunter.png", new String[] { "UI/hat_bugs_hunter.png" });
        pathsByFileName.put("hat_bugs_martian.png", new String[] { "UI/hat_bugs_martian.png" });
        // hat_bugs_no_hat.png is an ordinary entry; a lookup for it returns a one-element path
        // array like any other hat.
        pathsByFileName.put("hat_bugs_no_hat.png", new String[] { "UI/hat_bugs_no_hat.png" });
        pathsByFileName.put("hat_bugs_powdered.png", new String[] { "UI/hat_bugs_powdered.png" });
        pathsByFileName.put("hat_bugs_princess.png", new String[] { "UI/hat_bugs_princess.png" });
        pathsByFileName.put("hat_bugs_ranger_0.png", new String[] { "UI/hat_bugs_ranger_0.png" });
        pathsByFileName.put("hat_bugs_ranger_1.png", new String[] { "UI/hat_bugs_ranger_1.png" });
        pathsByFileName.put("hat_bugs_ranger_2.png", new String[] { "UI/hat_bugs_ranger_2.png" });
        pathsByFileName.put("hat_bugs_ranger_3.png", new String[] { "UI/hat_bugs_ranger_3.png" });
        pathsByFileName.put("hat_bugs_reindeer.png", new String[] { "UI/hat_bugs_reindeer.png" });
        pathsByFileName.put("hat_bugs_santa.png", new String[] { "UI/hat_bugs_santa.png" });
        pathsByFileName.put("hat_bugs_schoolgirl.png", new String[] { "UI/hat_bugs_schoolgirl.png" });
        pathsByFileName.put("hat_bugs_showman.png", new String[] { "UI/hat_bugs_showman.png" });
        // From here to the end of the UI block, each key maps to three paths in the order
        // UI/hdpi/, UI/mdpi/, UI/xhdpi/. The order comes from the array literal, not from density,
        // so index 0 is hdpi and index 1 is mdpi. Trace: get("card_back_bb.png")[2] is
        // "UI/xhdpi/card_back_bb.png". The same bare name in three folders is why these values are
        // arrays, since three separate puts under one key would keep only the last.
        pathsByFileName.put("card_back_bb.png", new String[] { "UI/hdpi/card_back_bb.png", "UI/mdpi/card_back_bb.png", "UI/xhdpi/card_back_bb.png" });
        // The _dim image is its own key with its own three paths. Reaching it from
        // "card_back_bb.png" means inserting _dim before the extension and calling get again.
        pathsByFileName.put("card_back_bb_dim.png", new String[] { "UI/hdpi/card_back_bb_dim.png", "UI/mdpi/card_back_bb_dim.png", "UI/xhdpi/card_back_bb_dim.png" });
        pathsByFileName.put("card_back_daffy.png", new String[] { "UI/hdpi/card_back_daffy.png", "UI/mdpi/card_back_daffy.png", "UI/xhdpi/card_back_daffy.png" });
        pathsByFileName.put("card_back_daffy_dim.png", new String[] { "UI/hdpi/card_back_daffy_dim.png", "UI/mdpi/card_back_daffy_dim.png", "UI/xhdpi/card_back_daffy_dim.png" });
        pathsByFileName.put("card_back_rr.png", new String[] { "UI/hdpi/card_back_rr.png", "UI/mdpi/card_back_rr.png", "UI/xhdpi/card_back_rr.png" });
        pathsByFileName.put("card_back_rr_dim.png", new String[] { "UI/hdpi/card_back_rr_dim.png", "UI/mdpi/card_back_rr_dim.png", "UI/xhdpi/card_back_rr_dim.png" });
        pathsByFileName.put("card_back_speedy.png", new String[] { "UI/hdpi/card_back_speedy.png", "UI/mdpi/card_back_speedy.png", "UI/xhdpi/card_back_speedy.png" });
        pathsByFileName.put("card_back_speedy_dim.png", new String[] { "UI/hdpi/card_back_speedy_dim.png", "UI/mdpi/card_back_speedy_dim.png", "UI/xhdpi/card_back_speedy_dim.png" });
        pathsByFileName.put("card_back_taz.png", new String[] { "UI/hdpi/card_back_taz.png", "UI/mdpi/card_back_taz.png", "UI/xhdpi/card_back_taz.png" });
        pathsByFileName.put("card_back_taz_dim.png", new String[] { "UI/hdpi/card_back_taz_dim.png", "UI/mdpi/card_back_taz_dim.png", "UI/xhdpi/card_back_taz_dim.png" });
        pathsByFileName.put("card_back_tweety.png", new String[] { "UI/hdpi/card_back_tweety.png", "UI/mdpi/card_back_tweety.png", "UI/xhdpi/card_back_tweety.png" });
        pathsByFileName.put("card_back_tweety_dim.png", new String[] { "UI/hdpi/card_back_tweety_dim.png", "UI/mdpi/card_back_tweety_dim.png", "UI/xhdpi/card_back_tweety_dim.png" });
        // Card faces are .jpg files with a two-digit number and an _h suffix, bb01 to bb09. A .png
        // name for the same card returns null.
        pathsByFileName.put("card_bb01_h.jpg", new String[] { "UI/hdpi/card_bb01_h.jpg", "UI/mdpi/card_bb01_h.jpg", "UI/xhdpi/card_bb01_h.jpg" });
        pathsByFileName.put("card_bb02_h.jpg", new String[] { "UI/hdpi/card_bb02_h.jpg", "UI/mdpi/card_bb02_h.jpg", "UI/xhdpi/card_bb02_h.jpg" });
        pathsByFileName.put("card_bb03_h.jpg", new String[] { "UI/hdpi/card_bb03_h.jpg", "UI/mdpi/card_bb03_h.jpg", "UI/xhdpi/card_bb03_h.jpg" });
        pathsByFileName.put("card_bb04_h.jpg", new String[] { "UI/hdpi/card_bb04_h.jpg", "UI/mdpi/card_bb04_h.jpg", "UI/xhdpi/card_bb04_h.jpg" });
        pathsByFileName.put("card_bb05_h.jpg", new String[] { "UI/hdpi/card_bb05_h.jpg", "UI/mdpi/card_bb05_h.jpg", "UI/xhdpi/card_bb05_h.jpg" });
        pathsByFileName.put("card_bb06_h.jpg", new String[] { "UI/hdpi/card_bb06_h.jpg", "UI/mdpi/card_bb06_h.jpg", "UI/xhdpi/card_bb06_h.jpg" });
        pathsByFileName.put("card_bb07_h.jpg", new String[] { "UI/hdpi/card_bb07_h.jpg", "UI/mdpi/card_bb07_h.jpg", "UI/xhdpi/card_bb07_h.jpg" });
        pathsByFileName.put("card_bb08_h.jpg", new String[] { "UI/hdpi/card_bb08_h.jpg", "UI/mdpi/card_bb08_h.jpg", "UI/xhdpi/card_bb08_h.jpg" });
        pathsByFileName.put("card_bb09_h.jpg", new String[] { "UI/hdpi/card_bb09_h.jpg", "UI/mdpi/card_bb09_h.jpg", "UI/xhdpi/card_bb09_h.jpg" });
        // card_icon_ entries exist for four names, each resolving to the three density paths.
        pathsByFileName.put("card_icon_bugs.png", new String[] { "UI/hdpi/card_icon_bugs.png", "UI/mdpi/card_icon_bugs.png", "UI/xhdpi/card_icon_bugs.png" });
        pathsByFileName.put("card_icon_daffy.png", new String[] { "UI/hdpi/card_icon_daffy.png", "UI/mdpi/card_icon_daffy.png", "UI/xhdpi/card_icon_daffy.png" });
        pathsByFileName.put("card_icon_roadrunner.png", new String[] { "UI/hdpi/card_icon_roadrunner.png", "UI/mdpi/card_icon_roadrunner.png", "UI/xhdpi/card_icon_roadrunner.png" });
        pathsByFileName.put("card_icon_tweety.png", new String[] { "UI/hdpi/card_icon_tweety.png", "UI/mdpi/card_icon_tweety.png", "UI/xhdpi/card_icon_tweety.png" });
        // epi_zone keys pad the number to two digits (epi_zone01.jpg), while the episode keys just
        // below do not (episode1.jpg). The padding has to match each key exactly.
        pathsByFileName.put("epi_zone01.jpg", new String[] { "UI/hdpi/epi_zone01.jpg", "UI/mdpi/epi_zone01.jpg", "UI/xhdpi/epi_zone01.jpg" });
        pathsByFileName.put("epi_zone02.jpg", new String[] { "UI/hdpi/epi_zone02.jpg", "UI/mdpi/epi_zone02.jpg", "UI/xhdpi/epi_zone02.jpg" });
        pathsByFileName.put("epi_zone03.jpg", new String[] { "UI/hdpi/epi_zone03.jpg", "UI/mdpi/epi_zone03.jpg", "UI/xhdpi/epi_zone03.jpg" });
        pathsByFileName.put("episode1.jpg", new String[] { "UI/hdpi/episode1.jpg", "UI/mdpi/episode1.jpg", "UI/xhdpi/episode1.jpg" });
        pathsByFileName.put("episode2.jpg", new String[] { "UI/hdpi/episode2.jpg", "UI/mdpi/episode2.jpg", "UI/xhdpi/episode2.jpg" });
        pathsByFileName.put("episode3.jpg", new String[] { "UI/hdpi/episode3.jpg", "UI/mdpi/episode3.jpg", "UI/xhdpi/episode3.jpg" });
        // head_ images come in pairs, a plain file and a _blur file, each with its own three-path
        // array. Switching to the blurred version means building the other key and looking it up
        // again; neither array refers to the other.
        pathsByFileName.put("head_beaky.png", new String[] { "UI/hdpi/head_beaky.png", "UI/mdpi/head_beaky.png", "UI/xhdpi/head_beaky.png" });
        pathsByFileName.put("head_beaky_blur.png", new String[] { "UI/hdpi/head_beaky_blur.png", "UI/mdpi/head_beaky_blur.png", "UI/xhdpi/head_beaky_blur.png" });
        pathsByFileName.put("head_bloodcount.png", new String[] { "UI/hdpi/head_bloodcount.png", "UI/mdpi/head_bloodcount.png", "UI/xhdpi/head_bloodcount.png" });
        pathsByFileName.put("head_bloodcount_blur.png", new String[] { "UI/hdpi/head_bloodcount_blur.png", "UI/mdpi/head_bloodcount_blur.png", "UI/xhdpi/head_bloodcount_blur.png" });
        pathsByFileName.put("head_bugs.png", new String[] { "UI/hdpi/head_bugs.png", "UI/mdpi/head_bugs.png", "UI/xhdpi/head_bugs.png" });
        pathsByFileName.put("head_bugs_blur.png", new String[] { "UI/hdpi/head_bugs_blur.png", "UI/mdpi/head_bugs_blur.png", "UI/xhdpi/head_bugs_blur.png" });
        pathsByFileName.put("head_daffy.png", new String[] { "UI/hdpi/head_daffy.png", "UI/mdpi/head_daffy.png", "UI/xhdpi/head_daffy.png" });
        pathsByFileName.put("head_daffy_blur.png", new String[] { "UI/hdpi/head_daffy_blur.png", "UI/mdpi/head_daffy_blur.png", "UI/xhdpi/head_daffy_blur.png" });
        pathsByFileName.put("head_fud.png", new String[] { "UI/hdpi/head_fud.png", "UI/mdpi/head_fud.png", "UI/xhdpi/head_fud.png" });
        pathsByFileName.put("head_fud_blur.png", new String[] { "UI/hdpi/head_fud_blur.png", "UI/mdpi/head_fud_blur.png", "UI/xhdpi/head_fud_blur.png" });
        pathsByFileName.put("head_marvin.png", new String[] { "UI/hdpi/head_marvin.png", "UI/mdpi/head_marvin.png", "UI/xhdpi/head_marvin.png" });
        pathsByFileName.put("head_marvin_blur.png", new String[] { "UI/hdpi/head_marvin_blur.png", "UI/mdpi/head_marvin_blur.png", "UI/xhdpi/head_marvin_blur.png" });
        pathsByFileName.put("head_porky.png", new String[] { "UI/hdpi/head_porky.png", "UI/mdpi/head_porky.png", "UI/xhdpi/head_porky.png" });
        pathsByFileName.put("head_porky_blur.png", new String[] { "UI/hdpi/head_porky_blur.png", "UI/mdpi/head_porky_blur.png", "UI/xhdpi/head_porky_blur.png" });
        pathsByFileName.put("head_rr.png", new String[] { "UI/hdpi/head_rr.png", "UI/mdpi/head_rr.png", "UI/xhdpi/head_rr.png" });
        pathsByFileName.put("head_rr_blur.png", new String[] { "UI/hdpi/head_rr_blur.png", "UI/mdpi/head_rr_blur.png", "UI/xhdpi/head_rr_blur.png" });
        pathsByFileName.put("head_sam.png", new String[] { "UI/hdpi/head_sam.png", "UI/mdpi/head_sam.png", "UI/xhdpi/head_sam.png" });
        pathsByFileName.put("head_sam_blur.png", new String[] { "UI/hdpi/head_sam_blur.png", "UI/mdpi/head_sam_blur.png", "UI/xhdpi/head_sam_blur.png" });
        pathsByFileName.put("head_shedevil.png", new String[] { "UI/hdpi/head_shedevil.png", "UI/mdpi/head_shedevil.png", "UI/xhdpi/head_shedevil.png" });
        pathsByFileName.put("head_shedevil_blur.png", new String[] { "UI/hdpi/head_shedevil_blur.png", "UI/mdpi/head_shedevil_blur.png", "UI/xhdpi/head_shedevil_blur.png" });
        pathsByFileName.put("head_speedy.png", new String[] { "UI/hdpi/head_speedy.png", "UI/mdpi/head_speedy.png", "UI/xhdpi/head_speedy.png" });
        pathsByFileName.put("head_speedy_blur.png", new String[] { "UI/hdpi/head_speedy_blur.png", "UI/mdpi/head_speedy_blur.png", "UI/xhdpi/head_speedy_blur.png" });
        pathsByFileName.put("head_taz.png", new String[] { "UI/hdpi/head_taz.png", "UI/mdpi/head_taz.png", "UI/xhdpi/head_taz.png" });
        pathsByFileName.put("head_taz_blur.png", new String[] { "UI/hdpi/head_taz_blur.png", "UI/mdpi/head_taz_blur.png", "UI/xhdpi/head_taz_blur.png" });
        pathsByFileName.put("head_tweety.png", new String[] { "UI/hdpi/head_tweety.png", "UI/mdpi/head_tweety.png", "UI/xhdpi/head_tweety.png" });
        pathsByFileName.put("head_tweety_blur.png", new String[] { "UI/hdpi/head_tweety_blur.png", "UI/mdpi/head_tweety_blur.png", "UI/xhdpi/head_tweety_blur.png" });
        // icon_3x, icon_4x and icon_5x have no _blur partner, so appending _blur to them gives a
        // key that returns null.
        pathsByFileName.put("icon_3x.png", new String[] { "UI/hdpi/icon_3x.png", "UI/mdpi/icon_3x.png", "UI/xhdpi/icon_3x.png" });
        pathsByFileName.put("icon_4x.png", new String[] { "UI/hdpi/icon_4x.png", "UI/mdpi/icon_4x.png", "UI/xhdpi/icon_4x.png" });
        pathsByFileName.put("icon_5x.png", new String[] { "UI/hdpi/icon_5x.png", "UI/mdpi/icon_5x.png", "UI/xhdpi/icon_5x.png" });
        pathsByFileName.put("icon_armor.png", new String[] { "UI/hdpi/icon_armor.png", "UI/mdpi/icon_armor.png", "UI/xhdpi/icon_armor.png" });
        pathsByFileName.put("icon_armor_blur.png", new String[] { "UI/hdpi/icon_armor_blur.png", "UI/mdpi/icon_armor_blur.png", "UI/xhdpi/icon_armor_blur.png" });
        // Keys are matched as spelled. The blue, green and yellow icons use "ballon", while the
        // mega one further down uses "balloon", so each is found only under its own spelling.
        pathsByFileName.put("icon_ballon_blue.png", new String[] { "UI/hdpi/icon_ballon_blue.png", "UI/mdpi/icon_ballon_blue.png", "UI/xhdpi/icon_ballon_blue.png" });
        pathsByFileName.put("icon_ballon_blue_blur.png", new String[] { "UI/hdpi/icon_ballon_blue_blur.png", "UI/mdpi/icon_ballon_blue_blur.png", "UI/xhdpi/icon_ballon_blue_blur.png" });
        pathsByFileName.put("icon_ballon_green.png", new String[] { "UI/hdpi/icon_ballon_green.png", "UI/mdpi/icon_ballon_green.png", "UI/xhdpi/icon_ballon_green.png" });
        pathsByFileName.put("icon_ballon_green_blur.png", new String[] { "UI/hdpi/icon_ballon_green_blur.png", "UI/mdpi/icon_ballon_green_blur.png", "UI/xhdpi/icon_ballon_green_blur.png" });
        pathsByFileName.put("icon_ballon_yellow.png", new String[] { "UI/hdpi/icon_ballon_yellow.png", "UI/mdpi/icon_ballon_yellow.png", "UI/xhdpi/icon_ballon_yellow.png" });
        pathsByFileName.put("icon_ballon_yellow_blur.png", new String[] { "UI/hdpi/icon_ballon_yellow_blur.png", "UI/mdpi/icon_ballon_yellow_blur.png", "UI/xhdpi/icon_ballon_yellow_blur.png" });
        pathsByFileName.put("icon_balloon_mega.png", new String[] { "UI/hdpi/icon_balloon_mega.png", "UI/mdpi/icon_balloon_mega.png", "UI/xhdpi/icon_balloon_mega.png" });
        pathsByFileName.put("icon_balloon_mega_blur.png", new String[] { "UI/hdpi/icon_balloon_mega_blur.png", "UI/mdpi/icon_balloon_mega_blur.png", "UI/xhdpi/icon_balloon_mega_blur.png" });
        pathsByFileName.put("icon_barrel.png", new String[] { "UI/hdpi/icon_barrel.png", "UI/mdpi/icon_barrel.png", "UI/xhdpi/icon_barrel.png" });
        pathsByFileName.put("icon_barrel_blur.png", new String[] { "UI/hdpi/icon_barrel_blur.png", "UI/mdpi/icon_barrel_blur.png", "UI/xhdpi/icon_barrel_blur.png" });
        // icon_beaker.png has no _blur entry, unlike its neighbours. The same holds for
        // icon_double, icon_plus1 to icon_plus3, icon_question, icon_score_mega, icon_score_super,
        // icon_super and icon_vacuum.
        pathsByFileName.put("icon_beaker.png", new String[] { "UI/hdpi/icon_beaker.png", "UI/mdpi/icon_beaker.png", "UI/xhdpi/icon_beaker.png" });
        pathsByFileName.put("icon_bigcoin.png", new String[] { "UI/hdpi/icon_bigcoin.png", "UI/mdpi/icon_bigcoin.png", "UI/xhdpi/icon_bigcoin.png" });
        pathsByFileName.put("icon_bigcoin_blur.png", new String[] { "UI/hdpi/icon_bigcoin_blur.png", "UI/mdpi/icon_bigcoin_blur.png", "UI/xhdpi/icon_bigcoin_blur.png" });
        pathsByFileName.put("icon_birdseed.png", new String[] { "UI/hdpi/icon_birdseed.png", "UI/mdpi/icon_birdseed.png", "UI/xhdpi/icon_birdseed.png" });
        pathsByFileName.put("icon_birdseed_blur.png", new String[] { "UI/hdpi/icon_birdseed_blur.png", "UI/mdpi/icon_birdseed_blur.png", "UI/xhdpi/icon_birdseed_blur.png" });
        pathsByFileName.put("icon_carrots.png", new String[] { "UI/hdpi/icon_carrots.png", "UI/mdpi/icon_carrots.png", "UI/xhdpi/icon_carrots.png" });
        pathsByFileName.put("icon_carrots_blur.png", new String[] { "UI/hdpi/icon_carrots_blur.png", "UI/mdpi/icon_carrots_blur.png", "UI/xhdpi/icon_carrots_blur.png" });
        pathsByFileName.put("icon_chest.png", new String[] { "UI/hdpi/icon_chest.png", "UI/mdpi/icon_chest.png", "UI/xhdpi/icon_chest.png" });
        pathsByFileName.put("icon_chest_blur.png", new String[] { "UI/hdpi/icon_chest_blur.png", "UI/mdpi/icon_chest_blur.png", "UI/xhdpi/icon_chest_blur.png" });
        // The plain/blur pairs are not always adjacent. icon_coin_blur.png is listed after
        // icon_coin_bigchest and its blur because "bi" sorts before "bl"; lookups are unaffected
        // by this ordering.
        pathsByFileName.put("icon_coin.png", new String[] { "UI/hdpi/icon_coin.png", "UI/mdpi/icon_coin.png", "UI/xhdpi/icon_coin.png" });
        pathsByFileName.put("icon_coin_bigchest.png", new String[] { "UI/hdpi/icon_coin_bigchest.png", "UI/mdpi/icon_coin_bigchest.png", "UI/xhdpi/icon_coin_bigchest.png" });
        pathsByFileName.put("icon_coin_bigchest_blur.png", new String[] { "UI/hdpi/icon_coin_bigchest_blur.png", "UI/mdpi/icon_coin_bigchest_blur.png", "UI/xhdpi/icon_coin_bigchest_blur.png" });
        pathsByFileName.put("icon_coin_blur.png", new String[] { "UI/hdpi/icon_coin_blur.png", "UI/mdpi/icon_coin_blur.png", "UI/xhdpi/icon_coin_blur.png" });
        pathsByFileName.put("icon_coin_bunch.png", new String[] { "UI/hdpi/icon_coin_bunch.png", "UI/mdpi/icon_coin_bunch.png", "UI/xhdpi/icon_coin_bunch.png" });
        pathsByFileName.put("icon_coin_bunch_blur.png", new String[] { "UI/hdpi/icon_coin_bunch_blur.png", "UI/mdpi/icon_coin_bunch_blur.png", "UI/xhdpi/icon_coin_bunch_blur.png" });
        pathsByFileName.put("icon_coin_chest.png", new String[] { "UI/hdpi/icon_coin_chest.png", "UI/mdpi/icon_coin_chest.png", "UI/xhdpi/icon_coin_chest.png" });
        pathsByFileName.put("icon_coin_chest_blur.png", new String[] { "UI/hdpi/icon_coin_chest_blur.png", "UI/mdpi/icon_coin_chest_blur.png", "UI/xhdpi/icon_coin_chest_blur.png" });
        pathsByFileName.put("icon_coin_fullchest.png", new String[] { "UI/hdpi/icon_coin_fullchest.png", "UI/mdpi/icon_coin_fullchest.png", "UI/xhdpi/icon_coin_fullchest.png" });
        pathsByFileName.put("icon_coin_fullchest_blur.png", new String[] { "UI/hdpi/icon_coin_fullchest_blur.png", "UI/mdpi/icon_coin_fullchest_blur.png", "UI/xhdpi/icon_coin_fullchest_blur.png" });
        pathsByFileName.put("icon_coin_pile.png", new String[] { "UI/hdpi/icon_coin_pile.png", "UI/mdpi/icon_coin_pile.png", "UI/xhdpi/icon_coin_pile.png" });
        pathsByFileName.put("icon_coin_pile_blur.png", new String[] { "UI/hdpi/icon_coin_pile_blur.png", "UI/mdpi/icon_coin_pile_blur.png", "UI/xhdpi/icon_coin_pile_blur.png" });
        pathsByFileName.put("icon_corncandy.png", new String[] { "UI/hdpi/icon_corncandy.png", "UI/mdpi/icon_corncandy.png", "UI/xhdpi/icon_corncandy.png" });
        pathsByFileName.put("icon_corncandy_blur.png", new String[] { "UI/hdpi/icon_corncandy_blur.png", "UI/mdpi/icon_corncandy_blur.png", "UI/xhdpi/icon_corncandy_blur.png" });
        pathsByFileName.put("icon_cowboy.png", new String[] { "UI/hdpi/icon_cowboy.png", "UI/mdpi/icon_cowboy.png", "UI/xhdpi/icon_cowboy.png" });
        pathsByFileName.put("icon_cowboy_blur.png", new String[] { "UI/hdpi/icon_cowboy_blur.png", "UI/mdpi/icon_cowboy_blur.png", "UI/xhdpi/icon_cowboy_blur.png" });
        pathsByFileName.put("icon_crate.png", new String[] { "UI/hdpi/icon_crate.png", "UI/mdpi/icon_crate.png", "UI/xhdpi/icon_crate.png" });
        pathsByFileName.put("icon_crate_blur.png", new String[] { "UI/hdpi/icon_crate_blur.png", "UI/mdpi/icon_crate_blur.png", "UI/xhdpi/icon_crate_blur.png" });
        pathsByFileName.put("icon_double.png", new String[] { "UI/hdpi/icon_double.png", "UI/mdpi/icon_double.png", "UI/xhdpi/icon_double.png" });
        pathsByFileName.put("icon_flame.png", new String[] { "UI/hdpi/icon_flame.png", "UI/mdpi/icon_flame.png", "UI/xhdpi/icon_flame.png" });
        pathsByFileName.put("icon_flame_blur.png", new String[] { "UI/hdpi/icon_flame_blur.png", "UI/mdpi/icon_flame_blur.png", "UI/xhdpi/icon_flame_blur.png" });
        pathsByFileName.put("icon_gapcap.png", new String[] { "UI/hdpi/icon_gapcap.png", "UI/mdpi/icon_gapcap.png", "UI/xhdpi/icon_gapcap.png" });
        pathsByFileName.put("icon_gapcap_blur.png", new String[] { "UI/hdpi/icon_gapcap_blur.png", "UI/mdpi/icon_gapcap_blur.png", "UI/xhdpi/icon_gapcap_blur.png" });
        pathsByFileName.put("icon_jump.png", new String[] { "UI/hdpi/icon_jump.png", "UI/mdpi/icon_jump.png", "UI/xhdpi/icon_jump.png" });
        pathsByFileName.put("icon_jump_blur.png", new String[] { "UI/hdpi/icon_jump_blur.png", "UI/mdpi/icon_jump_blur.png", "UI/xhdpi/icon_jump_blur.png" });
        pathsByFileName.put("icon_jumpover.png", new String[] { "UI/hdpi/icon_jumpover.png", "UI/mdpi/icon_jumpover.png", "UI/xhdpi/icon_jumpover.png" });
        pathsByFileName.put("icon_jumpover_blur.png", new String[] { "UI/hdpi/icon_jumpover_blur.png", "UI/mdpi/icon_jumpover_blur.png", "UI/xhdpi/icon_jumpover_blur.png" });
        // The lava and snow variants of jumpover are separate keys, each with its own _blur
        // partner.
        pathsByFileName.put("icon_jumpover_lava.png", new String[] { "UI/hdpi/icon_jumpover_lava.png", "UI/mdpi/icon_jumpover_lava.png", "UI/xhdpi/icon_jumpover_lava.png" });
        pathsByFileName.put("icon_jumpover_lava_blur.png", new String[] { "UI/hdpi/icon_jumpover_lava_blur.png", "UI/mdpi/icon_jumpover_lava_blur.png", "UI/xhdpi/icon_jumpover_lava_blur.png" });
        pathsByFileName.put("icon_jumpover_snow.png", new String[] { "UI/hdpi/icon_jumpover_snow.png", "UI/mdpi/icon_jumpover_snow.png", "UI/xhdpi/icon_jumpover_snow.png" });
        pathsByFileName.put("icon_jumpover_snow_blur.png", new String[] { "UI/hdpi/icon_jumpover_snow_blur.png", "UI/mdpi/icon_jumpover_snow_blur.png", "UI/xhdpi/icon_jumpover_snow_blur.png" });
        pathsByFileName.put("icon_jumps.png", new String[] { "UI/hdpi/icon_jumps.png", "UI/mdpi/icon_jumps.png", "UI/xhdpi/icon_jumps.png" });
        pathsByFileName.put("icon_jumps_blur.png", new String[] { "UI/hdpi/icon_jumps_blur.png", "UI/mdpi/icon_jumps_blur.png", "UI/xhdpi/icon_jumps_blur.png" });
        pathsByFileName.put("icon_laser.png", new String[] { "UI/hdpi/icon_laser.png", "UI/mdpi/icon_laser.png", "UI/xhdpi/icon_laser.png" });
        pathsByFileName.put("icon_laser_blur.png", new String[] { "UI/hdpi/icon_laser_blur.png", "UI/mdpi/icon_laser_blur.png", "UI/xhdpi/icon_laser_blur.png" });
        pathsByFileName.put("icon_note.png", new String[] { "UI/hdpi/icon_note.png", "UI/mdpi/icon_note.png", "UI/xhdpi/icon_note.png" });
        pathsByFileName.put("icon_note_blur.png", new String[] { "UI/hdpi/icon_note_blur.png", "UI/mdpi/icon_note_blur.png", "UI/xhdpi/icon_note_blur.png" });
        pathsByFileName.put("icon_oildrum.png", new String[] { "UI/hdpi/icon_oildrum.png", "UI/mdpi/icon_oildrum.png", "UI/xhdpi/icon_oildrum.png" });
        pathsByFileName.put("icon_oildrum_blur.png", new String[] { "UI/hdpi/icon_oildrum_blur.png", "UI/mdpi/icon_oildrum_blur.png", "UI/xhdpi/icon_oildrum_blur.png" });
        pathsByFileName.put("icon_plus1.png", new String[] { "UI/hdpi/icon_plus1.png", "UI/mdpi/icon_plus1.png", "UI/xhdpi/icon_plus1.png" });
        pathsByFileName.put("icon_plus2.png", new String[] { "UI/hdpi/icon_plus2.png", "UI/mdpi/icon_plus2.png", "UI/xhdpi/icon_plus2.png" });
        pathsByFileName.put("icon_plus3.png", new String[] { "UI/hdpi/icon_plus3.png", "UI/mdpi/icon_plus3.png", "UI/xhdpi/icon_plus3.png" });
        pathsByFileName.put("icon_pu_taz.png", new String[] { "UI/hdpi/icon_pu_taz.png", "UI/mdpi/icon_pu_taz.png", "UI/xhdpi/icon_pu_taz.png" });
        pathsByFileName.put("icon_pu_taz_blur.png", new String[] { "UI/hdpi/icon_pu_taz_blur.png", "UI/mdpi/icon_pu_taz_blur.png", "UI/xhdpi/icon_pu_taz_blur.png" });
        pathsByFileName.put("icon_pumpkin.png", new String[] { "UI/hdpi/icon_pumpkin.png", "UI/mdpi/icon_pumpkin.png", "UI/xhdpi/icon_pumpkin.png" });
        pathsByFileName.put("icon_pumpkin_blur.png", new String[] { "UI/hdpi/icon_pumpkin_blur.png", "UI/mdpi/icon_pumpkin_blur.png", "UI/xhdpi/icon_pumpkin_blur.png" });
        pathsByFileName.put("icon_question.png", new String[] { "UI/hdpi/icon_question.png", "UI/mdpi/icon_question.png", "UI/xhdpi/icon_question.png" });
        pathsByFileName.put("icon_score.png", new String[] { "UI/hdpi/icon_score.png", "UI/mdpi/icon_score.png", "UI/xhdpi/icon_score.png" });
        pathsByFileName.put("icon_score_blur.png", new String[] { "UI/hdpi/icon_score_blur.png", "UI/mdpi/icon_score_blur.png", "UI/xhdpi/icon_score_blur.png" });
        pathsByFileName.put("icon_score_mega.png", new String[] { "UI/hdpi/icon_score_mega.png", "UI/mdpi/icon_score_mega.png", "UI/xhdpi/icon_score_mega.png" });
        pathsByFileName.put("icon_score_super.png", new String[] { "UI/hdpi/icon_score_super.png", "UI/mdpi/icon_score_super.png", "UI/xhdpi/icon_score_super.png" });
        pathsByFileName.put("icon_skull.png", new String[] { "UI/hdpi/icon_skull.png", "UI/mdpi/icon_skull.png", "UI/xhdpi/icon_skull.png" });
        pathsByFileName.put("icon_skull_blur.png", new String[] { "UI/hdpi/icon_skull_blur.png", "UI/mdpi/icon_skull_blur.png", "UI/xhdpi/icon_skull_blur.png" });
        pathsByFileName.put("icon_snowman.png", new String[] { "UI/hdpi/icon_snowman.png", "UI/mdpi/icon_snowman.png", "UI/xhdpi/icon_snowman.png" });
        pathsByFileName.put("icon_snowman_blur.png", new String[] { "UI/hdpi/icon_snowman_blur.png", "UI/mdpi/icon_snowman_blur.png", "UI/xhdpi/icon_snowman_blur.png" });
        pathsByFileName.put("icon_spring.png", new String[] { "UI/hdpi/icon_spring.png", "UI/mdpi/icon_spring.png", "UI/xhdpi/icon_spring.png" });
        pathsByFileName.put("icon_spring_blur.png", new String[] { "UI/hdpi/icon_spring_blur.png", "UI/mdpi/icon_spring_blur.png", "UI/xhdpi/icon_spring_blur.png" });
        pathsByFileName.put("icon_super.png", new String[] { "UI/hdpi/icon_super.png", "UI/mdpi/icon_super.png", "UI/xhdpi/icon_super.png" });
        pathsByFileName.put("icon_taz_sp.png", new String[] { "UI/hdpi/icon_taz_sp.png", "UI/mdpi/icon_taz_sp.png", "UI/xhdpi/icon_taz_sp.png" });
        pathsByFileName.put("icon_taz_sp_blur.png", new String[] { "UI/hdpi/icon_taz_sp_blur.png", "UI/mdpi/icon_taz_sp_blur.png", "UI/xhdpi/icon_taz_sp_blur.png" });
        // Four tnt names (plain, barrel, crate, drum) each have a _blur partner. As elsewhere, the
        // blur key sits wherever text order puts it, which for icon_tnt_blur.png is after the
        // barrel pair.
        pathsByFileName.put("icon_tnt.png", new String[] { "UI/hdpi/icon_tnt.png", "UI/mdpi/icon_tnt.png", "UI/xhdpi/icon_tnt.png" });
        pathsByFileName.put("icon_tnt_barrel.png", new String[] { "UI/hdpi/icon_tnt_barrel.png", "UI/mdpi/icon_tnt_barrel.png", "UI/xhdpi/icon_tnt_barrel.png" });
        pathsByFileName.put("icon_tnt_barrel_blur.png", new String[] { "UI/hdpi/icon_tnt_barrel_blur.png", "UI/mdpi/icon_tnt_barrel_blur.png", "UI/xhdpi/icon_tnt_barrel_blur.png" });
        pathsByFileName.put("icon_tnt_blur.png", new String[] { "UI/hdpi/icon_tnt_blur.png", "UI/mdpi/icon_tnt_blur.png", "UI/xhdpi/icon_tnt_blur.png" });
        pathsByFileName.put("icon_tnt_crate.png", new String[] { "UI/hdpi/icon_tnt_crate.png", "UI/mdpi/icon_tnt_crate.png", "UI/xhdpi/icon_tnt_crate.png" });
        pathsByFileName.put("icon_tnt_crate_blur.png", new String[] { "UI/hdpi/icon_tnt_crate_blur.png", "UI/mdpi/icon_tnt_crate_blur.png", "UI/xhdpi/icon_tnt_crate_blur.png" });
        pathsByFileName.put("icon_tnt_drum.png", new String[] { "UI/hdpi/icon_tnt_drum.png", "UI/mdpi/icon_tnt_drum.png", "UI/xhdpi/icon_tnt_drum.png" });
        pathsByFileName.put("icon_tnt_drum_blur.png", new String[] { "UI/hdpi/icon_tnt_drum_blur.png", "UI/mdpi/icon_tnt_drum_blur.png", "UI/xhdpi/icon_tnt_drum_blur.png" });
        pathsByFileName.put("icon_vacuum.png", new String[] { "UI/hdpi/icon_vacuum.png", "UI/mdpi/icon_vacuum.png", "UI/xhdpi/icon_vacuum.png" });
        // Map images start here and, like the icons, each key resolves to three density paths.
        pathsByFileName.put("map_bugs1.png", new String[] { "UI/hdpi/map_bugs1.png", "UI/mdpi/map_bugs1.png", "UI/xhdpi/map_bugs1.png" });
        pathsByFileName.put("map_bugs2.png", new String[] { "UI/hdpi/map_bugs2.png", "UI/mdpi/map_bugs2.png", "UI/xhdpi/map_bugs2.png" });
        pathsByFileName.put("map_bugs3.png", new String[] { "UI/hdpi/map_bugs3.png", "UI/mdpi/map_bugs3.png", "UI/xhdpi/map_bugs3.png" });
        pathsByFileName.put("map_bugs_stamp.png", new String[] { "UI/hdpi/map_bugs_stamp.png", "UI/mdpi/map_bugs_stamp.png", "UI/xhdpi/map_bugs_stamp.png" });
        pathsByFileName.put("map_elmerfudd1.png", new String[] { "UI/hdpi/map_elmerfudd1.png", "UI/mdpi/map_elmerfudd1.png", "UI/xhdpi/map_elmerfudd1.png" });
        pathsByFileName.put("map_elmerfudd2.png", new String[] { "UI/hdpi/map_elmerfudd2.png", "UI/mdpi/map_elmerfudd2.png", "UI/xhdpi/map_elmerfudd2.png" });
        // Gate images are named map_gate_<a>_<b>.png with unpadded numbers, and not every
        // combination exists. The first number covers 1 to 4 and 10 to 49, with nothing for 5 to
        // 9, and the second is 1 or 2 depending on the gate. Trace: "map_gate_10_2.png" resolves,
        // "map_gate_11_1.png" returns null because gate 11 is listed only with 2, and
        // "map_gate_5_1.png" returns null.
        pathsByFileName.put("map_gate_10_1.png", new String[] { "UI/hdpi/map_gate_10_1.png", "UI/mdpi/map_gate_10_1.png", "UI/xhdpi/map_gate_10_1.png" });
        pathsByFileName.put("map_gate_10_2.png", new String[] { "UI/hdpi/map_gate_10_2.png", "UI/mdpi/map_gate_10_2.png", "UI/xhdpi/map_gate_10_2.png" });
        pathsByFileName.put("map_gate_11_2.png", new String[] { "UI/hdpi/map_gate_11_2.png", "UI/mdpi/map_gate_11_2.png", "UI/xhdpi/map_gate_11_2.png" });
        pathsByFileName.put("map_gate_12_2.png", new String[] { "UI/hdpi/map_gate_12_2.png", "UI/mdpi/map_gate_12_2.png", "UI/xhdpi/map_gate_12_2.png" });
        pathsByFileName.put("map_gate_13_1.png", new String[] { "UI/hdpi/map_gate_13_1.png", "UI/mdpi/map_gate_13_1.png", "UI/xhdpi/map_gate_13_1.png" });
        pathsByFileName.put("map_gate_13_2.png", new String[] { "UI/hdpi/map_gate_13_2.png", "UI/mdpi/map_gate_13_2.png", "UI/xhdpi/map_gate_13_2.png" });
        pathsByFileName.put("map_gate_14_2.png", new String[] { "UI/hdpi/map_gate_14_2.png", "UI/mdpi/map_gate_14_2.png", "UI/xhdpi/map_gate_14_2.png" });
        pathsByFileName.put("map_gate_15_1.png", new String[] { "UI/hdpi/map_gate_15_1.png", "UI/mdpi/map_gate_15_1.png", "UI/xhdpi/map_gate_15_1.png" });
        pathsByFileName.put("map_gate_16_2.png", new String[] { "UI/hdpi/map_gate_16_2.png", "UI/mdpi/map_gate_16_2.png", "UI/xhdpi/map_gate_16_2.png" });
        pathsByFileName.put("map_gate_17_1.png", new String[] { "UI/hdpi/map_gate_17_1.png", "UI/mdpi/map_gate_17_1.png", "UI/xhdpi/map_gate_17_1.png" });
        pathsByFileName.put("map_gate_18_1.png", new String[] { "UI/hdpi/map_gate_18_1.png", "UI/mdpi/map_gate_18_1.png", "UI/xhdpi/map_gate_18_1.png" });
        pathsByFileName.put("map_gate_19_1.png", new String[] { "UI/hdpi/map_gate_19_1.png", "UI/mdpi/map_gate_19_1.png", "UI/xhdpi/map_gate_19_1.png" });
        pathsByFileName.put("map_gate_1_1.png", new String[] { "UI/hdpi/map_gate_1_1.png", "UI/mdpi/map_gate_1_1.png", "UI/xhdpi/map_gate_1_1.png" });
        pathsByFileName.put("map_gate_1_2.png", new String[] { "UI/hdpi/map_gate_1_2.png", "UI/mdpi/map_gate_1_2.png", "UI/xhdpi/map_gate_1_2.png" });
        pathsByFileName.put("map_gate_20_1.png", new String[] { "UI/hdpi/map_gate_20_1.png", "UI/mdpi/map_gate_20_1.png", "UI/xhdpi/map_gate_20_1.png" });
        pathsByFileName.put("map_gate_21_1.png", new String[] { "UI/hdpi/map_gate_21_1.png", "UI/mdpi/map_gate_21_1.png", "UI/xhdpi/map_gate_21_1.png" });
        pathsByFileName.put("map_gate_22_1.png", new String[] { "UI/hdpi/map_gate_22_1.png", "UI/mdpi/map_gate_22_1.png", "UI/xhdpi/map_gate_22_1.png" });
        pathsByFileName.put("map_gate_23_1.png", new String[] { "UI/hdpi/map_gate_23_1.png", "UI/mdpi/map_gate_23_1.png", "UI/xhdpi/map_gate_23_1.png" });
        pathsByFileName.put("map_gate_24_1.png", new String[] { "UI/hdpi/map_gate_24_1.png", "UI/mdpi/map_gate_24_1.png", "UI/xhdpi/map_gate_24_1.png" });
        pathsByFileName.put("map_gate_25_1.png", new String[] { "UI/hdpi/map_gate_25_1.png", "UI/mdpi/map_gate_25_1.png", "UI/xhdpi/map_gate_25_1.png" });
        pathsByFileName.put("map_gate_26_1.png", new String[] { "UI/hdpi/map_gate_26_1.png", "UI/mdpi/map_gate_26_1.png", "UI/xhdpi/map_gate_26_1.png" });
        pathsByFileName.put("map_gate_27_1.png", new String[] { "UI/hdpi/map_gate_27_1.png", "UI/mdpi/map_gate_27_1.png", "UI/xhdpi/map_gate_27_1.png" });
        pathsByFileName.put("map_gate_28_1.png", new String[] { "UI/hdpi/map_gate_28_1.png", "UI/mdpi/map_gate_28_1.png", "UI/xhdpi/map_gate_28_1.png" });
        pathsByFileName.put("map_gate_29_1.png", new String[] { "UI/hdpi/map_gate_29_1.png", "UI/mdpi/map_gate_29_1.png", "UI/xhdpi/map_gate_29_1.png" });
        pathsByFileName.put("map_gate_2_1.png", new String[] { "UI/hdpi/map_gate_2_1.png", "UI/mdpi/map_gate_2_1.png", "UI/xhdpi/map_gate_2_1.png" });
        pathsByFileName.put("map_gate_30_1.png", new String[] { "UI/hdpi/map_gate_30_1.png", "UI/mdpi/map_gate_30_1.png", "UI/xhdpi/map_gate_30_1.png" });
        pathsByFileName.put("map_gate_31_1.png", new String[] { "UI/hdpi/map_gate_31_1.png", "UI/mdpi/map_gate_31_1.png", "UI/xhdpi/map_gate_31_1.png" });
        pathsByFileName.put("map_gate_32_1.png", new String[] { "UI/hdpi/map_gate_32_1.png", "UI/mdpi/map_gate_32_1.png", "UI/xhdpi/map_gate_32_1.png" });
        pathsByFileName.put("map_gate_33_1.png", new String[] { "UI/hdpi/map_gate_33_1.png", "UI/mdpi/map_gate_33_1.png", "UI/xhdpi/map_gate_33_1.png" });
        pathsByFileName.put("map_gate_34_1.png", new String[] { "UI/hdpi/map_gate_34_1.png", "UI/mdpi/map_gate_34_1.png", "UI/xhdpi/map_gate_34_1.png" });
        pathsByFileName.put("map_gate_35_1.png", new String[] { "UI/hdpi/map_gate_35_1.png", "UI/mdpi/map_gate_35_1.png", "UI/xhdpi/map_gate_35_1.png" });
        pathsByFileName.put("map_gate_36_1.png", new String[] { "UI/hdpi/map_gate_36_1.png", "UI/mdpi/map_gate_36_1.png", "UI/xhdpi/map_gate_36_1.png" });
        pathsByFileName.put("map_gate_37_1.png", new String[] { "UI/hdpi/map_gate_37_1.png", "UI/mdpi/map_gate_37_1.png", "UI/xhdpi/map_gate_37_1.png" });
        pathsByFileName.put("map_gate_38_1.png", new String[] { "UI/hdpi/map_gate_38_1.png", "UI/mdpi/map_gate_38_1.png", "UI/xhdpi/map_gate_38_1.png" });
        pathsByFileName.put("map_gate_39_1.png", new String[] { "UI/hdpi/map_gate_39_1.png", "UI/mdpi/map_gate_39_1.png", "UI/xhdpi/map_gate_39_1.png" });
        pathsByFileName.put("map_gate_3_1.png", new String[] { "UI/hdpi/map_gate_3_1.png", "UI/mdpi/map_gate_3_1.png", "UI/xhdpi/map_gate_3_1.png" });
        pathsByFileName.put("map_gate_3_2.png", new String[] { "UI/hdpi/map_gate_3_2.png", "UI/mdpi/map_gate_3_2.png", "UI/xhdpi/map_gate_3_2.png" });
        pathsByFileName.put("map_gate_40_1.png", new String[] { "UI/hdpi/map_gate_40_1.png", "UI/mdpi/map_gate_40_1.png", "UI/xhdpi/map_gate_40_1.png" });
        pathsByFileName.put("map_gate_41_1.png", new String[] { "UI/hdpi/map_gate_41_1.png", "UI/mdpi/map_gate_41_1.png", "UI/xhdpi/map_gate_41_1.png" });
        pathsByFileName.put("map_gate_42_1.png", new String[] { "UI/hdpi/map_gate_42_1.png", "UI/mdpi/map_gate_42_1.png", "UI/xhdpi/map_gate_42_1.png" });
        pathsByFileName.put("map_gate_43_1.png", new String[] { "UI/hdpi/map_gate_43_1.png", "UI/mdpi/map_gate_43_1.png", "UI/xhdpi/map_gate_43_1.png" });
        pathsByFileName.put("map_gate_44_1.png", new String[] { "UI/hdpi/map_gate_44_1.png", "UI/mdpi/map_gate_44_1.png", "UI/xhdpi/map_gate_44_1.png" });
        pathsByFileName.put("map_gate_45_1.png", new String[] { "UI/hdpi/map_gate_45_1.png", "UI/mdpi/map_gate_45_1.png", "UI/xhdpi/map_gate_45_1.png" });
        pathsByFileName.put("map_gate_46_1.png", new String[] { "UI/hdpi/map_gate_46_1.png", "UI/mdpi/map_gate_46_1.png", "UI/xhdpi/map_gate_46_1.png" });
        pathsByFileName.put("map_gate_47_1.png", new String[] { "UI/hdpi/map_gate_47_1.png", "UI/mdpi/map_gate_47_1.png", "UI/xhdpi/map_gate_47_1.png" });
        pathsByFileName.put("map_gate_48_1.png", new String[] { "UI/hdpi/map_gate_48_1.png", "UI/mdpi/map_gate_48_1.png", "UI/xhdpi/map_gate_48_1.png" });
        pathsByFileName.put("map_gate_49_1.png", new String[] { "UI/hdpi/map_gate_49_1.png", "UI/mdpi/map_gate_49_1.png", "UI/xhdpi/map_gate_49_1.png" });
        pathsByFileName.put("map_gate_4_1.png", new String[] { "UI/hdpi/map_gate_4_1.png", "UI/mdpi/map_gate_4_1.png", "UI/xhdpi/map_gate_4_1.png" });
        pathsByFileName.put("map_gate_4_2.png", new String[] { "UI/hdpi/map_gate_4_2.png", "UI/mdpi/map_gate_4_2.png", "UI/xhdpi/map_gate_4_2.png" });
        // Marker images carry a numbered suffix whose range varies by name: bugs, daffy and taz go
        // up to 4, rr and tweety up to 3, and speedy has 1, 1_wink and 2. A caller stepping
        // through frames has to stop at the first null rather than assume four.
        pathsByFileName.put("map_marker_bugs_1.png", new String[] { "UI/hdpi/map_marker_bugs_1.png", "UI/mdpi/map_marker_bugs_1.png", "UI/xhdpi/map_marker_bugs_1.png" });
        pathsByFileName.put("map_marker_bugs_2.png", new String[] { "UI/hdpi/map_marker_bugs_2.png", "UI/mdpi/map_marker_bugs_2.png", "UI/xhdpi/map_marker_bugs_2.png" });
        pathsByFileName.put("map_marker_bugs_3.png", new String[] { "UI/hdpi/map_marker_bugs_3.png", "UI/mdpi/map_marker_bugs_3.png", "UI/xhdpi/map_marker_bugs_3.png" });
        pathsByFileName.put("map_marker_bugs_4.png", new String[] { "UI/hdpi/map_marker_bugs_4.png", "UI/mdpi/map_marker_bugs_4.png", "UI/xhdpi/map_marker_bugs_4.png" });
        pathsByFileName.put("map_marker_daffy_1.png", new String[] { "UI/hdpi/map_marker_daffy_1.png", "UI/mdpi/map_marker_daffy_1.png", "UI/xhdpi/map_marker_daffy_1.png" });
        pathsByFileName.put("map_marker_daffy_2.png", new String[] { "UI/hdpi/map_marker_daffy_2.png", "UI/mdpi/map_marker_daffy_2.png", "UI/xhdpi/map_marker_daffy_2.png" });
        pathsByFileName.put("map_marker_daffy_3.png", new String[] { "UI/hdpi/map_marker_daffy_3.png", "UI/mdpi/map_marker_daffy_3.png", "UI/xhdpi/map_marker_daffy_3.png" });
        pathsByFileName.put("map_marker_daffy_4.png", new String[] { "UI/hdpi/map_marker_daffy_4.png", "UI/mdpi/map_marker_daffy_4.png", "UI/xhdpi/map_marker_daffy_4.png" });
        pathsByFileName.put("map_marker_rr_1.png", new String[] { "UI/hdpi/map_marker_rr_1.png", "UI/mdpi/map_marker_rr_1.png", "UI/xhdpi/map_marker_rr_1.png" });
        pathsByFileName.put("map_marker_rr_2.png", new String[] { "UI/hdpi/map_marker_rr_2.png", "UI/mdpi/map_marker_rr_2.png", "UI/xhdpi/map_marker_rr_2.png" });
        pathsByFileName.put("map_marker_rr_3.png", new String[] { "UI/hdpi/map_marker_rr_3.png", "UI/mdpi/map_marker_rr_3.png", "UI/xhdpi/map_marker_rr_3.png" });
        pathsByFileName.put("map_marker_speedy_1.png", new String[] { "UI/hdpi/map_marker_speedy_1.png", "UI/mdpi/map_marker_speedy_1.png", "UI/xhdpi/map_marker_speedy_1.png" });
        // The _wink file is a separate key between speedy_1 and speedy_2, so stepping by number
        // alone never reaches it.
        pathsByFileName.put("map_marker_speedy_1_wink.png", new String[] { "UI/hdpi/map_marker_speedy_1_wink.png", "UI/mdpi/map_marker_speedy_1_wink.png", "UI/xhdpi/map_marker_speedy_1_wink.png" });
        pathsByFileName.put("map_marker_speedy_2.png", new String[] { "UI/hdpi/map_marker_speedy_2.png", "UI/mdpi/map_marker_speedy_2.png", "UI/xhdpi/map_marker_speedy_2.png" });
        pathsByFileName.put("map_marker_taz_1.png", new String[] { "UI/hdpi/map_marker_taz_1.png", "UI/mdpi/map_marker_taz_1.png", "UI/xhdpi/map_marker_taz_1.png" });
        pathsByFileName.put("map_marker_taz_2.png", new String[] { "UI/hdpi/map_marker_taz_2.png", "UI/mdpi/map_marker_taz_2.png", "UI/xhdpi/map_marker_taz_2.png" });
        pathsByFileName.put("map_marker_taz_3.png", new String[] { "UI/hdpi/map_marker_taz_3.png", "UI/mdpi/map_marker_taz_3.png", "UI/xhdpi/map_marker_taz_3.png" });
        pathsByFileName.put("map_marker_taz_4.png", new String[] { "UI/hdpi/map_marker_taz_4.png", "UI/mdpi/map_marker_taz_4.png", "UI/xhdpi/map_marker_taz_4.png" });
        pathsByFileName.put("map_marker_tweety_1.png", new String[] { "UI/hdpi/map_marker_tweety_1.png", "UI/mdpi/map_marker_tweety_1.png", "UI/xhdpi/map_marker_tweety_1.png" });
        pathsByFileName.put("map_marker_tweety_2.png", new String[] { "UI/hdpi/map_marker_tweety_2.png", "UI/mdpi/map_marker_tweety_2.png", "UI/xhdpi/map_marker_tweety_2.png" });
        pathsByFileName.put("map_marker_tweety_3.png", new String[] { "UI/hdpi/map_marker_tweety_3.png", "UI/mdpi/map_marker_tweety_3.png", "UI/xhdpi/map_marker_tweety_3.png" });
        pathsByFileName.put("map_roadrunner1.png", new String[] { "UI/hdpi/map_roadrunner1.png", "UI/mdpi/map_roadrunner1.png", "UI/xhdpi/map_roadrunner1.png" });
        pathsByFileName.put("map_roadrunner2.png", new String[] { "UI/hdpi/map_roadrunner2.png", "UI/mdpi/map_roadrunner2.png", "UI/xhdpi/map_roadrunner2.png" });
        pathsByFileName.put("map_roadrunner_tongue.png", new String[] { "UI/hdpi/map_roadrunner_tongue.png", "UI/mdpi/map_roadrunner_tongue.png", "UI/xhdpi/map_roadrunner_tongue.png" });
        // map_sylvester has plain, _blink, _hideout and _nod variants. The map_wilee names further
        // down write their variants without an underscore (map_wileeblink.png), so each spelling
        // must be used exactly as listed.
        pathsByFileName.put("map_sylvester.png", new String[] { "UI/hdpi/map_sylvester.png", "UI/mdpi/map_sylvester.png", "UI/xhdpi/map_sylvester.png" });
        pathsByFileName.put("map_sylvester_blink.png", new String[] { "UI/hdpi/map_sylvester_blink.png", "UI/mdpi/map_sylvester_blink.png", "UI/xhdpi/map_sylvester_blink.png" });
        pathsByFileName.put("map_sylvester_hideout.png", new String[] { "UI/hdpi/map_sylvester_hideout.png", "UI/mdpi/map_sylvester_hideout.png", "UI/xhdpi/map_sylvester_hideout.png" });
        pathsByFileName.put("map_sylvester_nod.png", new String[] { "UI/hdpi/map_sylvester_nod.png", "UI/mdpi/map_sylvester_nod.png", "UI/xhdpi/map_sylvester_nod.png" });
        pathsByFileName.put("map_tweety_start.png", new String[] { "UI/hdpi/map_tweety_start.png", "UI/mdpi/map_tweety_start.png", "UI/xhdpi/map_tweety_start.png" });
        pathsByFileName.put("map_tweetya.png", new String[] { "UI/hdpi/map_tweetya.png", "UI/mdpi/map_tweetya.png", "UI/xhdpi/map_tweetya.png" });
        pathsByFileName.put("map_tweetyb.png", new String[] { "UI/hdpi/map_tweetyb.png", "UI/mdpi/map_tweetyb.png", "UI/xhdpi/map_tweetyb.png" });
        pathsByFileName.put("map_wilee.png", new String[] { "UI/hdpi/map_wilee.png", "UI/mdpi/map_wilee.png", "UI/xhdpi/map_wilee.png" });
        pathsByFileName.put("map_wileeblink.png", new String[] { "UI/hdpi/map_wileeblink.png", "UI/mdpi/map_wileeblink.png", "UI/xhdpi/map_wileeblink.png" });
        pathsByFileName.put("map_wileehideout.png", new String[] { "UI/hdpi/map_wileehideout.png", "UI/mdpi/map_wileehideout.png", "UI/xhdpi/map_wileehideout.png" });
        // Unlock images are numbered from 0 to 4, so "map_zone0unlock.png" exists while
        // "map_zone5unlock.png" returns null.
        pathsByFileName.put("map_zone0unlock.png", new String[] { "UI/hdpi/map_zone0unlock.png", "UI/mdpi/map_zone0unlock.png", "UI/xhdpi/map_zone0unlock.png" });
        pathsByFileName.put("map_zone1unlock.png", new String[] { "UI/hdpi/map_zone1unlock.png", "UI/mdpi/map_zone1unlock.png", "UI/xhdpi/map_zone1unlock.png" });
        pathsByFileName.put("map_zone2unlock.png", new String[] { "UI/hdpi/map_zone2unlock.png", "UI/mdpi/map_zone2unlock.png", "UI/xhdpi/map_zone2unlock.png" });
        pathsByFileName.put("map_zone3unlock.png", new String[] { "UI/hdpi/map_zone3unlock.png", "UI/mdpi/map_zone3unlock.png", "UI/xhdpi/map_zone3unlock.png" });
        pathsByFileName.put("map_zone4unlock.png", new String[] { "UI/hdpi/map_zone4unlock.png", "UI/mdpi/map_zone4unlock.png", "UI/xhdpi/map_zone4unlock.png" });
        // spin_null_x.png and its _blur partner are ordinary keys; the word null in the name means
        // nothing to the map.
        pathsByFileName.put("spin_null_x.png", new String[] { "UI/hdpi/spin_null_x.png", "UI/mdpi/spin_null_x.png", "UI/xhdpi/spin_null_x.png" });
        pathsByFileName.put("spin_null_x_blur.png", new String[] { "UI/hdpi/spin_null_x_blur.png", "UI/mdpi/spin_null_x_blur.png", "UI/xhdpi/spin_null_x_blur.png" });
        // Tip images are .jpg files with one entry per suffix: daffy, generic, rr and tweety.
        pathsByFileName.put("tip_daffy.jpg", new String[] { "UI/hdpi/tip_daffy.jpg", "UI/mdpi/tip_daffy.jpg", "UI/xhdpi/tip_daffy.jpg" });
        pathsByFileName.put("tip_generic.jpg", new String[] { "UI/hdpi/tip_generic.jpg", "UI/mdpi/tip_generic.jpg", "UI/xhdpi/tip_generic.jpg" });
        pathsByFileName.put("tip_rr.jpg", new String[] { "UI/hdpi/tip_rr.jpg", "UI/mdpi/tip_rr.jpg", "UI/xhdpi/tip_rr.jpg" });
        // Last of the 250 three-path entries; every entry after this has one path again.
        pathsByFileName.put("tip_tweety.jpg", new String[] { "UI/hdpi/tip_tweety.jpg", "UI/mdpi/tip_tweety.jpg", "UI/xhdpi/tip_tweety.jpg" });

        // **********************************************************
        // Root
        pathsByFileName.put("zone01.json", new String[] { "zone01.json" });
        pathsByFileName.put("zone02.json", new String[] { "zone02.json" });
        pathsByFileName.put("zone03.json", new String[] { "zone03.json" });
        pathsByFileName.put("zone04.json", new String[] { "zone04.json" });
        pathsByFileName.put("zone05.json", new String[] { "zone05.json" });
        pathsByFileName.put("zone06.json", new String[] { "zone06.json" });
        pathsByFileName.put("zone07.json", new String[] { "zone07.json" });
        pathsByFileName.put("zone08.json", new String[] { "zone08.json" });
        pathsByFileName.put("zone09.json", new String[] { "zone09.json" });
        pathsByFileName.put("zone10.json", new String[] { "zone10.json" });
        pathsByFileName.put("zone11.json", new String[] { "zone11.json" });
        pathsByFileName.put("zone12.json", new String[] { "zone12.json" });
        pathsByFileName.put("zone13.json", new String[] { "zone13.json" });
        pathsByFileName.put("zone14.json", new String[] { "zone14.json" });
        pathsByFileName.put("zone15.json", new String[] { "zone15.json" });
        pathsByFileName.put("zone16.json", new String[] { "zone16.json" });
        pathsByFileName.put("zone17.json", new String[] { "zone17.json" });
        pathsByFileName.put("zone18.json", new String[] { "zone18.json" });
        pathsByFileName.put("zone19.json", new String[] { "zone19.json" });
        pathsByFileName.put("zone20.json", new String[] { "zone20.json" });
        pathsByFileName.put("zone21.json", new String[] { "zone21.json" });
        pathsByFileName.put("zone22.json", new String[] { "zone22.json" });
        pathsByFileName.put("zone23.json", new String[] { "zone23.json" });
        pathsByFileName.put("zone24.json", new String[] { "zone24.json" });
        pathsByFileName.put("zone25.json", new String[] { "zone25.json" });
        pathsByFileName.put("zone26.json", new String[] { "zone26.json" });
        pathsByFileName.put("zone27.json", new String[] { "zone27.json" });
        pathsByFileName.put("zone28.json", new String[] { "zone28.json" });
        pathsByFileName.put("zone29.json", new String[] { "zone29.json" });
        pathsByFileName.put("zone30.json", new String[] { "zone30.json" });
        pathsByFileName.put("zone31.json", new String[] { "zone31.json" });
        pathsByFileName.put("zone32.json", new String[] { "zone32.json" });
        pathsByFileName.put("zone33.json", new String[] { "zone33.json" });
        pathsByFileName.put("zone34.json", new String[] { "zone34.json" });
        pathsByFileName.put("zone35.json", new String[] { "zone35.json" });
        pathsByFileName.put("zone36.json", new String[] { "zone36.json" });
        pathsByFileName.put("zone37.json", new String[] { "zone37.json" });
        pathsByFileName.put("zone38.json", new String[] { "zone38.json" });
        pathsByFileName.put("zone39.json", new String[] { "zone39.json" });
        pathsByFileName.put("zone40.json", new String[] { "zone40.json" });
        pathsByFileName.put("zone41.json", new String[] { "zone41.json" });
        pathsByFileName.put("zone42.json", new String[] { "zone42.json" });
        pathsByFileName.put("zone43.json", new String[] { "zone43.json" });
        pathsByFileName.put("zone44.json", new String[] { "zone44.json" });
        pathsByFileName.put("zone45.json", new String[] { "zone45.json" });
        pathsByFileName.put("zone46.json", new String[] { "zone46.json" });
        pathsByFileName.put("zone47.json", new String[] { "zone47.json" });
        pathsByFileName.put("zone48.json", new String[] { "zone48.json" });
        pathsByFileName.put("zone49.json", new String[] { "zone49.json" });
        pathsByFileName.put("zone50.json", new String[] { "zone50.json" });
        pathsByFileName.put("zone51.json", new String[] { "zone51.json" });
        pathsByFileName.put("zone52.json", new String[] { "zone52.json" });
        pathsByFileName.put("zone53.json", new String[] { "zone53.json" });
        pathsByFileName.put("zone54.json", new String[] { "zone54.json" });
        pathsByFileName.put("zone55.json", new String[] { "zone55.json" });
        pathsByFileName.put("zone56.json", new String[] { "zone56.json" });
        pathsByFileName.put("zone57.json", new String[] { "zone57.json" });
        // Final entry: the highest zone number listed is 58, so "zone59.json" returns null. Once
        // this put completes, the static block ends and the table holds every entry above.
        pathsByFileName.put("zone58.json", new String[] { "zone58.json" });

    }
}
