package biz.eatsleepplay.toonrunner;

/**
 * The game's server target, read by localization to choose how a missing string shows.
 */
public class ToonInGameJNI {
    /** True when the game talks to the production servers; missing strings then show as their key. */
    public static boolean sServerTargetProduction = false;

    public static boolean isServerTargetProduction() {
        // False until something sets the field; it is a plain static, with no locking.
        return sServerTargetProduction;
    }
}
