/*
 * Tracks the app language as a LanguageType and applies it by swapping the locale on the resources
 * of the context given to the first getInstance call. The locates array is indexed by enum
 * ordinal, so SC, KR, TW and ENG map to positions 0 to 3, and MyPreference stores that same
 * ordinal. currentLanguage starts null, so setLanguage and getOrderByLanguage need checkLanguage
 * or changeLanguage to run first; until then the code getters fall through to English.
 * checkLanguage restores the saved choice or falls back to TW.
 */
package com.ralrivio.food.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class SettingsManager {

    static public SettingsManager sharedManager = null;

    static public final int LANG_CODE_SC =1;
    static public final int LANG_CODE_ENG =0;
    static public final int LANG_CODE_TW=3;
    static public final int LANG_CODE_KR=2;
    static public final int kLocaleCount=4;
    static public Locale[] locates =null;
    public enum  LanguageType{
        SC,KR, TW,ENG
    }
    static public String[] sysLanguageCode = { "en", "zh_CN", "zh_TW", "ko_KR" };
    public Context context;
    public LanguageType currentLanguage;

    /**
     * Locking on the class lets concurrent first calls create only one instance; later context
     * arguments are ignored.
     */
    static public  SettingsManager getInstance(Context con)
    {
        synchronized (SettingsManager.class) {
            if (sharedManager == null) {
                sharedManager = new SettingsManager();
                sharedManager.init(con);
            }
            return sharedManager;
        }
    }

    public void init(Context con)
    {
        // The positions must follow LanguageType's declaration order, because they are looked up
        // by ordinal.
        locates = new Locale[kLocaleCount];
        locates[0] = Locale.SIMPLIFIED_CHINESE;
        locates[1] = Locale.KOREA;
        locates[2] = Locale.TRADITIONAL_CHINESE;
        locates[3] = Locale.ENGLISH;

        this.context = con;

    }


    /**
     * Applies the locale to this context's resources and saves the ordinal, so checkLanguage
     * restores the choice on a later start.
     */
    public  void changeLanguage(LanguageType lang)
    {
        currentLanguage = lang;
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        Debug.log("locates : "+currentLanguage.ordinal());
        conf.locale = locates[currentLanguage.ordinal()];
        res.updateConfiguration(conf, dm);
        MyPreference.setLanguage(context,currentLanguage.ordinal());

    }

    /**
     * Reapplies currentLanguage without saving it, for example after the system configuration
     * resets the resources.
     */
    public void setLanguage()
    {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        Debug.log("locates : "+currentLanguage.ordinal());
        conf.locale = locates[currentLanguage.ordinal()];
        res.updateConfiguration(conf, dm);
    }

    public void checkLanguage()
    {

        int checked = MyPreference.getLanguage(context);

        if(checked != -1)
        {
            // The stored ordinal indexes values(); for example 2 gives TW, which applies
            // Locale.TRADITIONAL_CHINESE.
            changeLanguage( LanguageType.values()[checked]);
        }
        else
        {
            changeLanguage( LanguageType.TW);
        }
    }

    public String getLanguageCode()
    {
        if(currentLanguage==LanguageType.KR)
        {
            return "ko_KR";
        }
        else if(currentLanguage==LanguageType.SC)
        {
            return "zh_CN";
        }
        else if(currentLanguage==LanguageType.TW)
        {
            return "zh_TW";
        }
        else
            return "en";
    }

    public String getLanguageCodeForApiError()
    {

        if(currentLanguage==LanguageType.KR)
        {
            return "kr";
        }
        else if(currentLanguage==LanguageType.SC)
        {
            return "sc";
        }
        else if(currentLanguage==LanguageType.TW)
        {
            return "tc";
        }
        else
            return "en";
    }


    /**
     * Returns the ordinal: SC 0, KR 1, TW 2, ENG 3.
     */
    public int getOrderByLanguage()
    {
         return currentLanguage.ordinal();
    }

    public Locale getLocale()
    {
        if(currentLanguage==LanguageType.TW)
        {
            return Locale.TRADITIONAL_CHINESE;
        }
        else if(currentLanguage==LanguageType.SC)
        {
            return Locale.SIMPLIFIED_CHINESE;
        }
        else if(currentLanguage==LanguageType.KR)
        {
            return Locale.KOREA;
        }
        else
            return Locale.ENGLISH;
    }


    public LanguageType getCurrentLanguage()
    {
        return currentLanguage;
    }

    public SettingsManager() {
    }
}
