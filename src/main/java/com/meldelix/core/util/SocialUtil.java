package com.meldelix.core.util;

/**
 * Types shared by the social parts of the SDK: the social network ids and the listener that
 * social API calls answer through.
 */
public class SocialUtil {

    /**
     * Social network id. toString() gives the network's numeric id, which is sent to the server
     * as "snid" and keys the stored sessions; getSNID(String) reads it back.
     */
    public static enum SNID {
        /**
         * The numbers are what the server and the stored sessions use, so changing one breaks
         * matching with existing data.
         */
        Facebook(1),
        GooglePlay(21),
        Anonymous(24),
        MeldelixWFN(104);

        private final int mValue;

        private SNID(int value) {
            mValue = value;
        }

        @Override
        public String toString() {
            // Gives the id rather than the name, e.g. "21" for GooglePlay.
            return String.valueOf(mValue);
        }

        /**
         * @param value a social network id as given by toString()
         * @return the matching SNID, or null when there is none
         */
        public static SNID getSNID(String value) {
            // Linear scan; a null or unknown value matches nothing and gives null.
            for (SNID snid : values()) {
                if (snid.toString().equals(value)) {
                    return snid;
                }
            }
            return null;
        }
    }

    /**
     * Callback for social API calls.
     *
     * @param <T> The result type.
     */
    public interface SocialResponseListener<T> {
        void onError(int error, String message);

        void onRequestComplete(T result);
    }
}
