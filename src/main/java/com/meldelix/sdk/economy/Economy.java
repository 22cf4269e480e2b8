package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.util.EconomyConfiguration;

/**
 * Economy-wide types and helpers: the social network ids and the identifier of the current
 * player used to mark the store purchases made for them.
 */
public class Economy {

    /**
     * Social network ids (SNID), with the numbers the server uses. toString gives the number.
     */
    public enum Snid {
        /**
         * These numbers are the server's; toString and createSnid depend on them, so each must
         * stay unique.
         */
        FACEBOOK(1),
        TWITTER(17),
        GWF(22),
        ANONYMOUS(24),
        OMGPOP(31),
        WFN(104),
        KAKAO(105),
        CN360(106);

        private final int mId;

        Snid(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return Integer.toString(mId);
        }
    }

    /**
     * Returns the Snid with the given number, or null when the number is unknown.
     */
    public static Snid createSnid(String snid) {
        // Compares the number's text, so "24" gives ANONYMOUS, while null or "024" gives null.
        for (Snid value : Snid.values()) {
            if (value.toString().equals(snid)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the identifier of the current player in this game: the snid and snuid set at startup,
     * e.g. "24-12345".
     */
    public static String getGamesUniqueUserId() {
        EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
        // A null snid or snuid shows up as "null" in the text, e.g. "null-null" before startup.
        return configuration.getSnid() + "-" + configuration.getSnuid();
    }
}
