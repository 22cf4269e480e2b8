/*
 * Robolectric tests that start the Game activity and check the localization it sets up: the texts
 * on screen, the locale chosen, and translations with counts, gender, possessives, tokens and
 * missing keys, plus the Localization's string utilities. When asked, start copies one locale XML
 * from the test resources into a temporary patch root and points PatchingUtils.sPatchRoot at it
 * before building the activity, so the Game reads that file as a patched locale. tearDown destroys
 * the activity and clears the root. Tests for particular locales set the device locale through
 * Robolectric qualifiers.
 */
package biz.eatsleepplay.toonrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelix.looney.R;
import com.meldelix.sdk.loc.localization.Localization;
import com.meldelix.sdk.loc.localization.LocalizationGender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standin.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private ActivityController<Game> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
        PatchingUtils.sPatchRoot = null;
    }

    /** Starts the game; a locale's strings from the test data arrive as a patched locale file. */
    private Localization start(String patchedLocale) throws Exception {
        if (patchedLocale != null) {
            File root = Files.createTempDirectory("patch").toFile();
            // The Game looks for patched locales under data/localeXML/<locale>.xml in the patch
            // root.
            File dir = new File(root, "data/localeXML");
            dir.mkdirs();
            // A missing resource gives a null stream, and Files.copy then throws
            // NullPointerException.
            try (InputStream in = GameTest.class.getResourceAsStream("/localeXML/" + patchedLocale + ".xml")) {
                Files.copy(in, new File(dir, patchedLocale + ".xml").toPath());
            }
            // Set only after the file exists and before the activity is built, since the Game
            // reads the root during start.
            PatchingUtils.sPatchRoot = root;
        }
        mController = Robolectric.buildActivity(Game.class).setup();
        // The Game fills sLocalization during setup, so it is ready to return here.
        return Game.sLocalization;
    }

    private String screenText(int id) {
        // The view with this id has to be a TextView, or the cast fails.
        return ((TextView) mController.get().findViewById(id)).getText().toString();
    }

    /** Prints the texts the screen shows, for the README's start command. */
    static void printScreen(View view) {
        // Depth-first walk in child order that prints every TextView, subclasses included; other
        // leaf views print nothing.
        if (view instanceof TextView) {
            System.out.println("[screen] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printScreen(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void startShowsTranslatedScreen() throws Exception {
        // Cleared first so that index 0 in each take below belongs to this start.
        EngineCalls.clear();
        start(null);
        printScreen(mController.get().findViewById(R.id.game_root));
        assertEquals("Looney Runner", screenText(R.id.game_title));
        assertEquals("Loading...", screenText(R.id.game_status));
        // The engine (its stand-in) is loaded and told the start time and the locale.
        assertNotNull(EngineCalls.take("LooneyJNI.setAppLoadStartTime", 0));
        // The first argument of setLocale is the locale string.
        assertEquals("en_US", EngineCalls.take("LooneyJNI.setLocale", 0)[0]);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void startFallsBackToEnglishWhenLocaleDoesNotShip() throws Exception {
        start(null);
        // German does not ship, so the Game falls back to en_US and the title appears in English.
        assertEquals("en_US", Game.sLocale);
        assertEquals("Looney Runner", screenText(R.id.game_title));
    }

    @Test
    public void translatesCountGenderPossessiveAndMissingKeys() throws Exception {
        Localization loc = start(null);
        // Count 1 and count 5 select the singular and plural forms of the same key.
        assertEquals("1 coin", loc.translate("Main", "Coins", "count", 1));
        assertEquals("5 coins", loc.translate("Main", "Coins", "count", 5));
        // The gender given to translateName picks the pronoun, masculine "his" and feminine "her".
        assertEquals("Bob cheered his team", loc.translate("Main", "Cheered", "name", loc.translateName("Bob", LocalizationGender.Masculine)));
        assertEquals("Ann cheered her team", loc.translate("Main", "Cheered", "name", loc.translateName("Ann", LocalizationGender.Feminine)));
        // A name ending in "s" takes only an apostrophe, while other names take "'s".
        assertEquals("James' house", loc.translate("Main", "Owner", "name", loc.translateName("James", null)));
        assertEquals("Bob's house", loc.translate("Main", "Owner", "name", loc.translateName("Bob", null)));
        // translateToken with count 2 gives the plural token, which is then placed into the Gift
        // string.
        assertEquals("Gift of the castles", loc.translate("Main", "Gift", "item", loc.translateToken("Main", "Castle", 2)));
        // A missing key comes back as ???Group.Key??? rather than failing.
        assertEquals("???Main.Nope???", loc.translate("Main", "Nope"));
        // The bare key and the Main-qualified key both resolve to the title.
        assertEquals("Looney Runner", Game.LooneyLocalization.Translate("Title"));
        assertEquals("Looney Runner", Game.LooneyLocalization.Translate("Main.Title"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void startShowsFrenchAndTranslatesContractionsAndCounts() throws Exception {
        Localization loc = start(null);
        assertEquals("Coureur Looney", screenText(R.id.game_title));
        // "de" plus "le château" contracts to "du château", and the plural token from count 3
        // contracts to "des châteaux".
        assertEquals("Cadeau du château", loc.translate("Main", "Gift", "item", "le château"));
        assertEquals("Cadeau des châteaux", loc.translate("Main", "Gift", "item", loc.translateToken("Main", "Castle", 3)));
        assertEquals("1 pièce", loc.translate("Main", "Coins", "count", 1));
    }

    @Test
    @Config(qualifiers = "nb-rNO")
    public void translatesNorwegianPossessive() throws Exception {
        // The nb_NO strings reach the Game only as the patched file start copies in.
        Localization loc = start("nb_NO");
        // In Norwegian the possessive adds "s" with no apostrophe, and a name already ending in
        // "s" takes only an apostrophe.
        assertEquals("Olas hus", loc.translate("Main", "Owner", "name", loc.translateName("Ola", null)));
        assertEquals("Lars' hus", loc.translate("Main", "Owner", "name", loc.translateName("Lars", null)));
    }

    @Test
    public void localeUtilities() throws Exception {
        Localization loc = start(null);
        String unique = loc.getUniqueCharacters();
        // Equal lengths mean no code point appears twice in the unique characters.
        assertEquals(unique.length(), unique.codePoints().distinct().count());
        assertEquals(true, unique.contains("L") && unique.contains("y"));
        // Longer text is cut at a word boundary and " ..." is appended; text already within the
        // limit comes back unchanged.
        assertEquals("The quick brown ...", loc.truncate("The quick brown fox jumps over the lazy dog", 20, 10));
        assertEquals("short", loc.truncate("short", 20, 10));
        // A first word longer than 20 characters is kept whole rather than split.
        assertEquals("Antidisestablishmentarianisms ...", loc.truncate("Antidisestablishmentarianisms x", 20, 10));
        String[] sorted = loc.sort(new String[] {"pear", "Apple", "banana"});
        assertEquals("Apple,banana,pear", String.join(",", sorted));
        // en_US is not a right-to-left locale.
        assertFalse(loc.localeIsRTL());
    }
}
