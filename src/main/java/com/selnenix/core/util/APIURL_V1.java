/*
 * Holds absolute endpoint URLs for version 1 of the REST API as interface constants, so they are
 * implicitly public static final and any class that imports or implements the interface can read
 * them. Every value is a full literal rather than a base plus a path, so moving the host or
 * version means editing each line. As compile-time constants they are inlined into calling
 * classes, which must be recompiled after a value changes.
 */
package com.selnenix.core.util;

public interface APIURL_V1
{
	/**
	 * REST_WS_URL and APIV1_WS_URL_NEW hold the same text. RestURLConstants also declares a
	 * REST_WS_URL, with a different value, so a class implementing both interfaces must qualify
	 * the name.
	 */
	public static final String REST_WS_URL = "https://api.shopfront.example/api/v1";

	public static final String APIV1_WS_URL_NEW = "https://api.shopfront.example/api/v1";
	
	public static final String APIV1_CITY_WS_URL_NEW = "https://api.shopfront.example/api/v1/cities";
	
	public static final String APIV1_AREA_WS_URL_NEW = "https://api.shopfront.example/api/v1/areas";
	
	/**
	 * Same literal as REST_BRANCH_WS_URL, so both names reach one endpoint.
	 */
	public static final String APIV1_BRANCH_WS_URL_NEW = "https://api.shopfront.example/api/v1/branches";
	
	public static final String REST_APP_WS_URL = "https://api.shopfront.example/api/v1/apps";
	
	public static final String REST_COMPANY_WS_URL = "https://api.shopfront.example/api/v1/companies";
	
	public static final String REST_ALLERGY_WS_URL = "https://api.shopfront.example/api/v1/allergies";
	
	public static final String REST_CATAGORY_WS_URL = "https://api.shopfront.example/api/v1/categories";
	
	public static final String REST_PRODUCT_WS_URL = "https://api.shopfront.example/api/v1/products";
	
	public static final String REST_MENU_WS_URL = "https://api.shopfront.example/api/v1/menus";
	
	public static final String REST_CUSTOMER_WS_URL = "https://api.shopfront.example/api/v1/customers";
	
	public static final String REST_DELIVERYZONE_WS_URL = "https://api.shopfront.example/api/v1/deliveryzones";
	
	public static final String REST_ADDRESS_WS_URL = "https://api.shopfront.example/api/v1/addresses";
	
	public static final String REST_BRANCH_WS_URL = "https://api.shopfront.example/api/v1/branches";
	
	public static final String REST_REVIEW_WS_URL = "https://api.shopfront.example/api/v1/reviews";
	
	public static final String REST_OPENINGTIME_WS_URL = "https://api.shopfront.example/api/v1/openingtimes";
	
	public static final String REST_DAYOPENINGTIME_WS_URL = "https://api.shopfront.example/api/v1/dayopeningtimes";
	
	/**
	 * The paypal, stripe and stripeuser segments are not pluralised, unlike the collection paths
	 * around them.
	 */
	public static final String REST_PAYPALPAYMENT_WS_URL = "https://api.shopfront.example/api/v1/paypal";
	
	public static final String REST_STRIPE_WS_URL = "https://api.shopfront.example/api/v1/stripe";
	
	public static final String REST_IDEMPOTENCYKEY_WS_URL = "https://api.shopfront.example/api/v1/idempotencykeys";
	
	public static final String REST_STRIPEUSER_WS_URL = "https://api.shopfront.example/api/v1/stripeuser";
	
	public static final String REST_CUSTOMERORDER_WS_URL = "https://api.shopfront.example/api/v1/customerorders";
	
	/**
	 * The path is orderdiscountrules although the constant name says ORDERRULE, and
	 * REST_ORDERRULETRANSACTION_WS_URL follows the same pattern.
	 */
	public static final String REST_ORDERRULE_WS_URL = "https://api.shopfront.example/api/v1/orderdiscountrules";
	
	public static final String REST_PREORDERING_WS_URL = "https://api.shopfront.example/api/v1/preorderings";

	public static final String REST_SERVICE_WS_URL = "https://api.shopfront.example/api/v1/services";
	
	public static final String REST_OPTION_WS_URL = "https://api.shopfront.example/api/v1/options";
	
	public static final String REST_PROMOCODERULETRANSACTION_WS_URL = "https://api.shopfront.example/api/v1/promocodediscountruletransactions";
	
	public static final String REST_ORDERRULETRANSACTION_WS_URL = "https://api.shopfront.example/api/v1/orderdiscountruletransactions";

	public static final String REST_ONESIGNALCREDENTIALS_WS_URL = "https://api.shopfront.example/api/v1/onesignalcredentials";
	
}
