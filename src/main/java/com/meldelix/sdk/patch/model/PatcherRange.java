/*
 * Mutable pair of long bounds with an inclusive membership test.
 */
package com.meldelix.sdk.patch.model;

public class PatcherRange {
    private long mFrom = 0;
    private long mTo = 0;
    
    public PatcherRange(long from, long to){
        mFrom = from;
        mTo = to;
    }
    
    /**
     * Both ends match. For 5..9, the values 5 and 9 give true and 10 gives false. If from exceeds
     * to, no value matches.
     */
    public boolean contains(long checkValue){
        return (mFrom <= checkValue) && (checkValue <= mTo);
    }
    
    public long getFrom(){
        return mFrom;
    }
    
    public long getTo(){
        return mTo;
    }
    
    public void setFrom(long value){
        mFrom = value;
    }
    
    public void setTo(long value){
        mTo = value;
    }
}
