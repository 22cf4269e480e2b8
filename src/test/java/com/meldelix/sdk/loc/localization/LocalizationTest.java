/*
 * Checks locale rules of Localization: the plural category its PluralDeterminer gives per count
 * for several languages, and right-to-left detection for Arabic.
 */
package com.meldelix.sdk.loc.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.loc.localization.pluralDeterminer.PluralDeterminer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    /**
     * Builds a Localization with a null argument, initializes it for the locale, and joins each
     * count's plural type with commas, e.g. ru_RU with counts 1 and 3 gives "singular,few".
     */
    private static String plurals(String locale, int... counts) {
        Localization loc = new Localization(null);
        loc.initializeLocalization(locale);
        PluralDeterminer determiner = loc.getPluralDeterminer();
        StringBuilder sb = new StringBuilder();
        for (int count : counts) {
            sb.append(sb.length() > 0 ? "," : "").append(determiner.determinePluralType(count));
        }
        return sb.toString();
    }

    @Test
    public void pluralRulesPerLanguage() {
        // Russian and Polish differ only at 21, which is singular in the Russian rules expected
        // here and plural in the Polish ones; 12 is plural and 22 few in both.
        assertEquals("singular,few,plural,singular,plural,few", plurals("ru_RU", 1, 3, 5, 21, 12, 22));
        assertEquals("singular,few,plural,plural,plural,few", plurals("pl_PL", 1, 3, 5, 21, 12, 22));
        // For ar_EG the expected categories are two for 2, plural for 3, and singular for 11 and
        // 102.
        assertEquals("singular,two,plural,singular,singular", plurals("ar_EG", 1, 2, 3, 11, 102));
        assertEquals("singular,plural,plural", plurals("en_US", 1, 0, 2));
    }

    @Test
    public void rightToLeftLanguages() {
        Localization loc = new Localization(null);
        loc.initializeLocalization("ar_EG");
        assertTrue(loc.localeIsRTL());
    }
}
