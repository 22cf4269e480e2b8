/*
 * Declares what a map host supplies for markers: the Activity, parent and zone layouts, zone and
 * level-button lookups, conversions between image and screen points, friend popups, an autopop
 * trigger and the sparkle views.
 */
package com.meldelix.looney.map;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import biz.eatsleepplay.toonrunner.FriendItem;
import biz.eatsleepplay.toonrunner.ZoneLayout;

import java.util.List;

public interface MapMarkerInterface
{
    public Activity getActivity();
    public ViewGroup getMapParentLayout();
    public ZoneLayout getZoneLayout();
    public ZoneLayout getZoneImageLayout(int zoneIndex);
    public int getNumMapZones();
    public View getLevelButtonForLevel(int level);
    /**
     * Both point conversions take and return android.graphics.Point, so coordinates stay integer
     * pixels.
     */
    public Point getScreenPositionFromImagePosition(final Point imagePosition);
    public Point convertImageCoordinateToProper(Point pIn);
    public Point getImageLayoutPositionForView(View view);
    public void showHelpAFriendPopup(FriendItem friendItem);
    public void showFriendPickViewPopup(FriendItem[] friendItems);
    public void tryAutopop();
    public List<View> getSparkleViews();
}
