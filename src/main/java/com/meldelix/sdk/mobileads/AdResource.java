/*
 * Looks up the host app's resource ids by name at run time. Each nested enum passes its constant's
 * name and its resource type to the shared id helper. That helper asks the app's Resources for the
 * name within the app's own package.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * The app resources the ads SDK uses, found by name in the app's package.
 */
public class AdResource {

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so a missing asset
     * gives id 0 instead of throwing.
     */
    static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public enum raw {
        default_settings, format, w2e_congrats, w2e_congrats_default;

        public int id(Context context) {
            return AdResource.id(context, name(), "raw");
        }
    }

    public enum drawable {
        btn_close_on, btn_close_off, timer_circle;

        public int id(Context context) {
            return AdResource.id(context, name(), "drawable");
        }
    }

    public enum layout {
        power_bar, timer, redirect;

        public int id(Context context) {
            return AdResource.id(context, name(), "layout");
        }
    }

    public enum id {
        powerBar, timerLabel, timerAnimationView, redirectButton;

        public int id(Context context) {
            return AdResource.id(context, name(), "id");
        }
    }

    public enum anim {
        timer_rotate;

        public int id(Context context) {
            return AdResource.id(context, name(), "anim");
        }
    }
}
