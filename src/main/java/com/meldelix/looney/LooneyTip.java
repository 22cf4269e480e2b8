/*
 * Holds one tip as public mutable fields: an id, a type code from the TIP_TYPE constants, a
 * localization key and an image name, with getTypeName turning the code into a label.
 */
package com.meldelix.looney;

import com.meldelix.core.util.Log;

/**
 * Class representation of a Tip.
 *
 */

public class LooneyTip {
    
    public static final int TIP_TYPE_UNKNOWN = 0;
    public static final int TIP_TYPE_ATTRACTION = 1;
    public static final int TIP_TYPE_HELPFUL = 2;
    public static final int TIP_TYPE_GENERIC = 3;

    
	public String loc_key;
    public String image;
    /**
     * Set this to a LooneyTip.TIP_TYPE value.
     */
	public int type;
    public int id;

    /**
     * Readable name for a TIP_TYPE value.
     * @param typeId TIP_TYPE value
     * @return readable string
     */
    public static String getTypeName (int typeId) {
        // Case order does not change matching: 0 gives Unknown, and any value outside 0 to 3, such
        // as 7, gives Invalid Type.
        switch (typeId) {
            case TIP_TYPE_ATTRACTION:
                return "Attraction";
            case TIP_TYPE_HELPFUL:
                return "Helpful";
            case TIP_TYPE_GENERIC:
                return "Generic";
            default:
                return "Invalid Type";
            case TIP_TYPE_UNKNOWN:
                return "Unknown";
        }
    }
    
    public LooneyTip(int aid, int atype, String aloc_key, String aimage)
    {
    	Log.v("LooneyTip", "id: " + aid + " type: " + atype + " loc: " + aloc_key + " image: " + aimage);
    	type = atype;
    	id = aid;
    	loc_key = aloc_key;
    	image = aimage;
    }
    
    public LooneyTip(LooneyTip aorg)
    {
    	type = aorg.type;
    	id = aorg.id;
    	// new String throws NullPointerException on a null argument, so the source tip must have a
    	// non-null loc_key and image.
    	loc_key = new String(aorg.loc_key);
    	image = new String(aorg.image);
    }

}
