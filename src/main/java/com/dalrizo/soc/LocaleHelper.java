package com.dalrizo.soc;

import java.util.Locale;

/** The device's language and country, as rule variables. */
public class LocaleHelper {
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
