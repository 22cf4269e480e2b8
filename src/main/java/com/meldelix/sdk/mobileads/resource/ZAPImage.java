/*
 * Loads the SDK's two close button images from its drawable resources, finding each resource id
 * through AdResource with the given context.
 */
package com.meldelix.sdk.mobileads.resource;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.meldelix.sdk.mobileads.AdResource;

/**
 * The SDK's images: the close button in its two states.
 */
public class ZAPImage {

    public static BitmapDrawable getCloseButtonOnDrawable(Context context) {
        return drawable(context, AdResource.drawable.btn_close_on.id(context));
    }

    public static BitmapDrawable getCloseButtonOffDrawable(Context context) {
        return drawable(context, AdResource.drawable.btn_close_off.id(context));
    }

    /**
     * Decodes the bitmap anew on each call, so every caller gets its own drawable, sized for the
     * density of the context's resources.
     */
    private static BitmapDrawable drawable(Context context, int id) {
        return new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), id));
    }
}
