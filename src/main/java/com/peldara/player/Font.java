package com.peldara.player;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Shares one set of Sansation typefaces among all users, reference counted by initialize and
 * release calls.
 */
public class Font {
    private static final String   TAG = "Font";
    
    /**
     * Each initialize must be balanced by one release. The typefaces exist only while the count is
     * positive.
     */
    private static int            sOpenCount = 0;
    
    private static Typeface       mSansationBoldTypeface    = null;
    private static Typeface       mSansationRegularTypeface = null;
    private static Typeface       mSansationLightTypeface   = null;
    
    public static void initialize(Context context) {
        try {
            sOpenCount++;
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "Open count increased to " + sOpenCount);
            }
            
            // Any initialize that leaves the count at 1 or below recreates the typefaces. For
            // example, a count driven to -1 by extra releases returns to 0 and rebuilds them.
            if (sOpenCount <= 1) {
                //First use. Create the typefaces
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Creating typefaces");
                }
                
                //Create the typeface objects
                mSansationBoldTypeface    = Typeface.createFromAsset(context.getAssets(), "Sansation_Bold.ttf");
                mSansationRegularTypeface = Typeface.createFromAsset(context.getAssets(), "Sansation_Regular.ttf");
                
                //Some low res devices struggle with too-thin or anti-aliased font descriptions. The Sansation light
                //typeface fits into that category. We want to have lower resolution phones use the normal typeface.
                if (Utility.getScreenDensity() > 1) {
                    //Use the thinner typeface on higher resolution devices
                    mSansationLightTypeface   = Typeface.createFromAsset(context.getAssets(), "Sansation_Light.ttf");
                }
                else {
                    //Use the normal typeface on the low resolutions devices
                    mSansationLightTypeface = mSansationRegularTypeface;
                }
            }
        } catch (Exception exception) {
            Trap.display(492, exception);
        }
    }
    
    public static void release() {
        try {
            sOpenCount--;
            if (BuildOptions.isDebugBuild()) {
                Log.d(TAG, "Open count decreased to " + sOpenCount);
            }
        
            // Extra releases push the count below zero but only clear the already-null references
            // again.
            if (sOpenCount <=0) {
                //Last one has released. Free the typefaces so they can get GC'ed. This lets 
                //us release the memory used by the typefaces when we are not visible.
                if (BuildOptions.isDebugBuild()) {
                    Log.d(TAG, "Releasing typefaces");
                }
                
                mSansationBoldTypeface    = null;
                mSansationRegularTypeface = null;
                mSansationLightTypeface   = null;
            }
        } catch (Exception exception) {
            Trap.display(493, exception);
        }
    }
    
    /**
     * All three getters return null before the first initialize and after the last release.
     */
    public static Typeface getSansationBoldTypeface() {
        return mSansationBoldTypeface;
    }
    
    public static Typeface getSansationRegularTypeface() {
        return mSansationRegularTypeface;
    }
    
    public static Typeface getSansationLightTypeface() {
        return mSansationLightTypeface;
    }
}
