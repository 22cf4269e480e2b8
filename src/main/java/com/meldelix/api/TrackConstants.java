package com.meldelix.api;

/**
 * Values of the track calls' enum arguments; each is sent by its name.
 */
public class TrackConstants {

    /** What happened to an app friend (logAppFriend). */
    public enum FriendAction {
        /**
         * Every constant in this file is sent as its name, so renaming or re-casing one changes
         * what the track calls report.
         */
        ADD,
        REMOVE
    }

    /** What the user did with a permission (logDirectPermission). */
    public enum PermissionAction {
        GRANT,
        DENY
    }

    /** Kind of goods bought or used (logGoodsPurchase, logGoodsUse). */
    public enum GoodsType {
        CONSUMABLE,
        DURABLE
    }

    /** Finer kind of goods (logGoodsPurchase, logGoodsUse). */
    public enum GoodsSubType {
        VIRTUAL,
        PREMIUM
    }

    /** Which friends are counted (logNumFriends). */
    public enum FriendMetric {
        ALL,
        APP_USING
    }

    /** Who took a payment (logPayment). */
    public enum PaymentProvider {
        GOOGLE_PLAY,
        AMAZON
    }

    /** What a performance sample measures (logPerf). */
    public enum PerfMetric {
        LOAD_TIME,
        FRAME_RATE
    }
}
