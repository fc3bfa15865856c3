/*
 * Holds route strings: entries prefixed with redirect: name pages to send the user to, while the
 * last group are bare request paths without that prefix.
 */
package com.selnenix.evnelia.util;

public class URLConstants {

    /**
     * Each redirect entry is the text redirect: followed by an absolute path.
     */
    public static final String REDIRECT_ORDERCONFIRMATION = "redirect:/orderconfirmation";
    public static final String REDIRECT_CONFIRMDETAILS = "redirect:/confirmdetails";
    public static final String REDIRECT_PAYPOINT = "redirect:/paypoint";
    public static final String REDIRECT_ALREADY_LOGGED_IN = "redirect:/alreadyloggedin";
    public static final String REDIRECT_TABLERESERVATIONCONFIRMATION = "redirect:/tablereservationconfirmation";
    public static final String REDIRECT_FEEDBACKCONFIRMATION = "redirect:/feedbackconfirmation";
    public static final String REDIRECT_RESTAURANTS_POSTCODE = "redirect:/restaurants/postcode";
    public static final String REDIRECT_LOGIN = "redirect:/login";

    public static final String REDIRECT_MYACCOUNT = "redirect:/myaccount";
    public static final String REDIRECT_DECLINED = "redirect:/declined";
    public static final String REDIRECT_ROOT = "redirect:/";

    /**
     * These two end in a slash, so a segment appended by concatenation becomes a sub-path, for
     * example redirect:/menu/ plus 42 gives redirect:/menu/42.
     */
    public static final String REDIRECT_VIEWCART = "redirect:/viewcart/";
    public static final String REDIRECT_MENU = "redirect:/menu/";

    public static final String REDIRECT_ORDERSUMMARY = "redirect:/ordersummary";

    /**
     * These carry no redirect prefix, and DECLINED shares its path with REDIRECT_DECLINED.
     */
    public static final String SUBMITORDER = "/submitorder";
    public static final String SUBMITCARDORDER = "/submitcardorder";
    public static final String SESSIONTIMEOUT = "/sessiontimeout";
    public static final String CARTEMPTY = "/cartempty";
    public static final String DECLINED = "/declined";
}
