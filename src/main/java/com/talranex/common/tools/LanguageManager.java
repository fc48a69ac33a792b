/*
 * Picks the app's display language from the "language" entry in the "user_setting" preferences, or
 * from the device default when none is saved, and applies it by updating the Resources
 * configuration. The Configuration lives in a static field that every constructor call replaces.
 * The static getters read that field, creating a LanguageManager first if none exists; getLocale
 * has no such fallback and needs an instance made beforehand.
 */
package com.talranex.common.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageManager {
	// 定义有关语言的变量
    public static final String strEN = "en";
    public static final String strCN = "sc";
    public static final String strZH = "tc";
    public static final String strCODCN = "zh_CN";
    public static final String strCODZH = "zh_TW";
    public static final String strCODEN = "en_US";
    public static final Locale CHT = Locale.TRADITIONAL_CHINESE;
    public static final Locale CHS = Locale.SIMPLIFIED_CHINESE;
    public static final Locale ENG = Locale.ENGLISH;
    private static Configuration conf;
    private Resources res;
    private Context context;
    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;

	public LanguageManager(Context c) {
        context = c;
        res = context.getResources();
        conf = res.getConfiguration();
        mSettings = c.getSharedPreferences("user_setting", Context.MODE_PRIVATE);
        editor = mSettings.edit();
        initLanguage();
	}

	/**
	 * With nothing saved, the choice comes from Locale.getDefault() and is not stored, so the
	 * device locale is checked again next time; e.g. "zh_SG" gives CHS and "fr_FR" falls through
	 * to ENG.
	 */
	public void initLanguage() {
        if (mSettings.getString("language", "").equals("")) {
            Locale curLocale = Locale.getDefault();
            String curDef = curLocale.toString();
            Locale[] available = Locale.getAvailableLocales();

            if (curDef.contains("zh_CN") || curDef.contains("zh_SG")) {
                changeLanguage(CHS, false);
            } else if (curDef.startsWith("en")) {
                changeLanguage(ENG, false);
            } else if (curDef.contains("zh_HK") || curDef.contains("zh_TW")) {
                changeLanguage(CHT, false);
            } else {
                changeLanguage(ENG, false);
            }
        } else {
            configLanguage();
        }
	}

	/**
	 * Saved "sc" maps to CHS and "en" to ENG; any other stored value, "tc" included, maps to CHT,
	 * and the same code is written back.
	 */
	public void configLanguage() {
		String languageCode = mSettings.getString("language", strEN);
        if (languageCode.equals(strCN))
        {
            changeLanguage(CHS, true);
        }
        else if (languageCode.equals(strEN))
        {
            changeLanguage(ENG, true);
        }
        else
        {
            changeLanguage(CHT, true);
        }
	}

    public void changeLanguage(Locale locale) {
        changeLanguage(locale, true);
    }
    
	/**
	 * Locales other than CHS and ENG are stored as "tc".
	 */
	protected void changeLanguage(Locale locale, boolean isSave) {
        String languageCode = "";
        if (locale.equals(CHS)) {
            languageCode = strCN;
        } else if (locale.equals(ENG)) {
            languageCode = strEN;
        } else {
            languageCode = strZH;
        }
        if (isSave) {
            editor.putString("language", languageCode);
            editor.commit();
        }
        // Resources are updated only when the locale actually differs, which skips a needless
        // configuration change.
        if (!conf.locale.equals(locale)) {
            // apply locale
            conf.locale = locale;
            res.updateConfiguration(conf,context.getApplicationContext().getResources().getDisplayMetrics());

        }

	}
	
	public static String getLanguage(Context c) {
		String lang;
		if (conf == null) {
			new LanguageManager(c);
		} 
		// Only CHS yields strCN; every other locale, traditional Chinese included, yields strEN.
		if (conf.locale.equals(CHS)) {
			lang = strCN;
		} else if (conf.locale.equals(ENG)) {
			lang = strEN;
		} else {
			lang = strEN;
		}
		return lang;
	}

    public static String getCODLanguage(Context c) {
        String lang;
        if (conf == null) {
            new LanguageManager(c);
        }
        // Unlike getLanguage, locales other than CHS and ENG map to the zh_TW code here.
        if (conf.locale.equals(CHS)) {
            lang = strCODCN;
        } else if (conf.locale.equals(ENG)) {
            lang = strCODEN;
        } else {
            lang = strCODZH;
        }
        return lang;
    }

	public static Locale getLocale(){
		return conf.locale;
	}
}
