/*
 * Collects endpoint URLs for the unversioned /rest API as interface constants, each built by
 * appending a path segment to REST_WS_URL. Because every operand is a constant expression, each
 * concatenation is folded into a single compile-time constant and inlined into calling classes,
 * which need recompiling after a change. Several names, such as REST_WS_URL, REST_COMPANY_WS_URL
 * and REST_MENU_WS_URL, also appear in APIURL_V1 with other values, so a class implementing both
 * must qualify them.
 */
package com.selnenix.core.util;

/**
 * All of the URL for doing REST over http.
 */
public interface RestURLConstants
{
	/**
	 * Every constant below is derived from this base, so changing it re-targets all of them at
	 * once.
	 */
	public static final String REST_WS_URL = "https://api.shopfront.example/rest";

	public static final String REST_COMPANY_WS_URL = REST_WS_URL + "/company";

	public static final String REST_COMPANYTEMPLATE_WS_URL = REST_WS_URL + "/companytemplate";

	public static final String REST_COMPANYLOCALE_WS_URL = REST_WS_URL + "/companylocale";

	public static final String REST_WEBSITE_WS_URL = REST_WS_URL + "/website";

	public static final String REST_MENU_WS_URL = REST_WS_URL + "/menu";

	public static final String REST_CATEGORY_WS_URL = REST_WS_URL + "/category";

	public static final String REST_PRODUCT_WS_URL = REST_WS_URL + "/product";

	public static final String REST_CATEGORYSEO_WS_URL = REST_WS_URL + "/categoryseo";

	/**
	 * Unlike its neighbours, this name has no _WS_URL suffix, and its segment is hyphenated.
	 */
	public static final String REST_TABLERESERVATION = REST_WS_URL + "/table-reservation";
	
	public static final String REST_CUISINETYPE_WS_URL = REST_WS_URL + "/cuisinetype";

	public static final String REST_STORE_CUISINETYPE_WS_URL = REST_WS_URL + "/store-cuisinetype";

	/**
	 * The reviews segment is plural while most segments here are singular.
	 */
	public static final String REST_REVIEW_WS_URL = REST_WS_URL + "/reviews";

	public static final String REST_APP_WS_URL = REST_WS_URL + "/app";

	/**
	 * The mailchimp and googlecloudprint segments sit directly under the base, not under /app,
	 * despite the REST_APP_ prefix in their names.
	 */
	public static final String REST_APP_MAILCHIMP_WS_URL = REST_WS_URL + "/mailchimp";

	public static final String REST_APP_GOOGLECLOUDPRINT_WS_URL = REST_WS_URL + "/googlecloudprint";

	public static final String REST_CUSTOMER_WS_URL = REST_WS_URL + "/customer";

	public static final String REST_CUSTOMER_ORDER_WS_URL = REST_WS_URL + "/customer-order";

	public static final String REST_ADDRESS_WS_URL = REST_WS_URL + "/address";

	public static final String REST_CITYPAY_WS_URL = REST_WS_URL + "/citypay";

	public static final String REST_TWILIO_WS_URL = REST_WS_URL + "/twilio";

	public static final String REST_DAY_OPENING_TIME_WS_URL = REST_WS_URL + "/dayopeningtime";

	public static final String REST_OPENINGTIME_WS_URL = REST_WS_URL + "/openingtime";

	public static final String REST_CUSTOMERORDERADDRESS_WS_URL = REST_WS_URL + "/customerorderaddress";

	public static final String REST_PAYPOINT_WS_URL = REST_WS_URL + "/paypoint";
	
	public static final String REST_JUDOPAY_WS_URL = REST_WS_URL + "/judopay";
	
	/**
	 * The blocked-rule family uses hyphenated segments, one per blocking criterion: phone, IP
	 * address and customer ID.
	 */
	public static final String REST_BLOCKEDRULE_WS_URL = REST_WS_URL + "/blocked-rule";
	
	public static final String REST_BLOCKEDPHONESRULE_WS_URL = REST_WS_URL + "/blocked-phone-rule";
	
	public static final String REST_BLOCKEDIPADDRESSRULE_WS_URL = REST_WS_URL + "/blocked-ip-address-rule";
	
	public static final String REST_BLOCKEDCUSTOMERIDRULE_WS_URL = REST_WS_URL + "/blocked-customer-id-rule";
	
	public static final String REST_PAYMENT_METHOD_WS_URL = REST_WS_URL + "/paymentmethod";
	
	public static final String REST_PHONENOTIFY_WS_URL = REST_WS_URL + "/phone-notify";
	
	public static final String REST_EMAILMANAGER_WS_URL = REST_WS_URL + "/email-manager";
	
	public static final String REST_EMAILSENDER_WS_URL = REST_WS_URL + "/email-sender";
	
	public static final String REST_FEEDBACK_WS_URL = REST_WS_URL + "/feedback";
	
	public static final String REST_DELIVERY_POSTCODE_WS_URL = REST_WS_URL + "/delivery-postcode";
	
	public static final String REST_POSTCODEANYWHERE_WS_URL = REST_WS_URL + "/postcodeanywhere";
	
	public static final String REST_FAX_WS_URL = REST_WS_URL + "/fax";
	
	public static final String REST_BRANCH_WS_URL = REST_WS_URL + "/branch";
	
	public static final String REST_BRANCHTEMPLATE_WS_URL = REST_WS_URL + "/branchtemplate";
	
	public static final String REST_ORDER_DISCOUNT_WS_URL = REST_WS_URL + "/orderdiscount";
	
	/**
	 * Rule segments mix run-together and hyphenated styles, as in orderdiscount-rule, so paths
	 * must be copied exactly rather than inferred from the constant name.
	 */
	public static final String REST_ORDERDISCOUNTRULE_WS_URL = REST_WS_URL + "/orderdiscount-rule";
	
	public static final String REST_PROMOCODEDISCOUNTRULE_WS_URL = REST_WS_URL + "/promocodediscount-rule";
	
	public static final String REST_PAYMENTMETHODRULE_WS_URL = REST_WS_URL + "/paymentmethod-rule";
	
	public static final String REST_OPTIONGROUP_WS_URL = REST_WS_URL + "/optiongroup";
	
	public static final String REST_TRANSID_WS_URL = REST_WS_URL + "/transid";
	
	public static final String REST_SERVICE_WS_URL = REST_WS_URL + "/service";
	
	/**
	 * No constant here ends with a trailing slash, so callers append their own separator before
	 * adding an ID or sub-path.
	 */
	public static final String REST_USER_WS_URL = REST_WS_URL + "/user";
}
