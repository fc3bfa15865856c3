/*
 * Converts postcodes to and from a short lowercase hyphenated slug, splitting them only when the
 * locale is UK.
 */
package com.selnenix.evnelia.util;

import com.selnenix.core.util.PostCodeSplitterUtil;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;

public class PostCodeSlugifyUtil {

    public static String slugifyPostCode(String param, Locale language) {
        String returnValue;
        if (LocaleUtils.toLocale(language.toString()).equals(Locale.UK)) {
            PostCodeSplitterUtil postCodeUtil = new PostCodeSplitterUtil(param);
            // Keeps the whole outward part but only the first inward character, so outward SW1A
            // and inward 1AA give sw1a-1.
            returnValue = postCodeUtil.getOutCode().toLowerCase() + "-" +  postCodeUtil.getInCode().toLowerCase().charAt(0);
        } else{
            returnValue = param.toLowerCase();
        }
        return returnValue;
    }

    public static Map<String, String> unSlugifyPostCode(String param, Locale language) {
        Map<String, String> returnValue = new LinkedHashMap<String, String>();
        String firstPartPostCode = param;
        String secondPartPostCode = null;
        // Only the first hyphen counts; with no hyphen, or a non-UK locale, the input passes
        // through unchanged and the second part stays null.
        if (LocaleUtils.toLocale(language.toString()).equals(Locale.UK) && param.indexOf("-") != -1) {
            firstPartPostCode = param.substring(0, param.indexOf("-")).toUpperCase();
            // Takes the single character after the hyphen, so sw1a-1 yields SW1A and 1.
            secondPartPostCode = param.substring(param.indexOf("-") + 1, param.indexOf("-") + 2).toUpperCase();
        }
        returnValue.put("firstPartPostCode", firstPartPostCode);
        returnValue.put("secondPartPostCode", secondPartPostCode);
        return returnValue;
    }
}
