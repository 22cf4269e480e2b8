package biz.eatsleepplay.toonrunner;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelix.looney.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void startShowsTranslatedScreen() {
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();
        printScreen(game.findViewById(R.id.game_root));
        assertEquals("Looney Runner", ((TextView) game.findViewById(R.id.game_title)).getText().toString());
        assertEquals("Loading...", ((TextView) game.findViewById(R.id.game_status)).getText().toString());
        controller.destroy();
    }

    /** Prints the texts the screen shows, for the README's start command. */
    static void printScreen(View view) {
        if (view instanceof TextView) {
            System.out.println("[screen] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printScreen(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void startShowsFrenchOnFrenchDevice() {
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        assertEquals("Coureur Looney", ((TextView) controller.get().findViewById(R.id.game_title)).getText().toString());
        controller.destroy();
    }
}
