/*
 * Fixed settings for a single GB restaurant app: branding, support contacts, company and country
 * identifiers, legal page addresses and display flags.
 */
package com.selnenix.evnelia.util;

import java.util.Locale;

public class Constants {
    public static final String APP_NAME = "XIONGMAO";
    public static final String CALL_SUPPORT = "02079460000";
    public static final String EMAIL_SUPPORT = "info@restaurant.example";
    public static final int COMPANY_ID = 21;
    public static final String COMPANY_TYPE = "RESTAURANT";
    public static final String DELIVERY_ZONE_TYPE = "ZIPCODE2";
    public static final String PRIVACY_POLICY = "http://www.restaurant.example/privacypolicy?site_preference=NORMAL";
    public static final String TERMS_AND_CONDITIONS = "http://www.restaurant.example/termsandconditions?site_preference=NORMAL";
    /**
     * Language en with country GB equals Locale.UK, so passing this locale to PostCodeSlugifyUtil
     * selects its split-postcode branch.
     */
    public static final Locale LOCALE = new Locale("en", "GB");
    public static final String COUNTRY_CODE = "gb";
    public static final int COUNTRY_ID = 1;
    /**
     * These two are boxed Boolean values, unlike the primitive flag below.
     */
    public static final Boolean MENU_ACTIVE = true; 
    public static final Boolean MENU_ARCHIVE = false; 
    public static final boolean NO_BANNER_BOTTOM = false;
}
