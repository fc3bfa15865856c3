/*
 * Carries a company's profile and settings: name, description, type strings, app store URLs, sales
 * contact details and active, archive and push flags. It also aggregates its children as
 * collections of locales, language locales, websites, templates, address field rules and
 * integrations, plus a single country and a single companyLocale. Nothing here checks that
 * companyLocale is one of the companyLocales entries. Equality and hashing use only the inherited
 * id.
 */
package com.selnenix.core.model;

import com.selnenix.core.rule.AddressFieldRule;

import java.util.Collection;

public class Company extends Persistable {
	
	private String name;
	private String description;
	private String locationWebLogoUrl;
	/**
	 * Type codes such as companyType and deliveryZoneType are free strings; no set of allowed
	 * values is enforced here.
	 */
	private String companyType;
	private String deliveryZoneType;
	/**
	 * The three flags are primitives, so a new Company starts inactive, unarchived and without
	 * client push notifications.
	 */
	private boolean active;
	private boolean archive;
	private boolean clientSendPushNotification;
	private String iOSAppURL;
	private String androidAppURL;
	private String salesCompanyName;
	private String salesCompanyWebsite;
	private Collection<CompanyLocale> companyLocales;
	private Collection<LanguageLocale> languageLocales;
	private CompanyLocale companyLocale;
	private Country country;
	private Collection<Website> websites;
	private Collection<CompanyTemplate> companyTemplates;
	/**
	 * AddressFieldRule comes from the rule package, not the model package like the other
	 * collections.
	 */
	private Collection<AddressFieldRule> addressFieldRules;
	private Collection<CompanyIntegration> companyIntegrations;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocationWebLogoUrl() {
		return locationWebLogoUrl;
	}

	public void setLocationWebLogoUrl(String locationWebLogoUrl) {
		this.locationWebLogoUrl = locationWebLogoUrl;
	}

	public String getCompanyType() {
		return companyType;
	}

	public void setCompanyType(String companyType) {
		this.companyType = companyType;
	}

	public String getDeliveryZoneType() {
		return deliveryZoneType;
	}

	public void setDeliveryZoneType(String deliveryZoneType) {
		this.deliveryZoneType = deliveryZoneType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public boolean isClientSendPushNotification() {
		return clientSendPushNotification;
	}

	public void setClientSendPushNotification(boolean clientSendPushNotification) {
		this.clientSendPushNotification = clientSendPushNotification;
	}

	/**
	 * The lowercase i after get lets JavaBeans introspection resolve the property name as
	 * iOSAppURL, matching the field.
	 */
	public String getiOSAppURL() {
		return iOSAppURL;
	}

	public void setiOSAppURL(String iOSAppURL) {
		this.iOSAppURL = iOSAppURL;
	}

	public String getAndroidAppURL() {
		return androidAppURL;
	}

	public void setAndroidAppURL(String androidAppURL) {
		this.androidAppURL = androidAppURL;
	}

	public String getSalesCompanyName() {
		return salesCompanyName;
	}

	public void setSalesCompanyName(String salesCompanyName) {
		this.salesCompanyName = salesCompanyName;
	}

	public String getSalesCompanyWebsite() {
		return salesCompanyWebsite;
	}

	public void setSalesCompanyWebsite(String salesCompanyWebsite) {
		this.salesCompanyWebsite = salesCompanyWebsite;
	}

	public Collection<CompanyLocale> getCompanyLocales() {
		return companyLocales;
	}

	/**
	 * Setters store the caller's collection reference directly, so the caller and this object
	 * share one collection.
	 */
	public void setCompanyLocales(Collection<CompanyLocale> companyLocales) {
		this.companyLocales = companyLocales;
	}
	
	public Collection<LanguageLocale> getLanguageLocales() {
		return languageLocales;
	}

	public void setLanguageLocales(Collection<LanguageLocale> languageLocales) {
		this.languageLocales = languageLocales;
	}

	public Collection<Website> getWebsites() {
		return websites;
	}

	public void setWebsites(Collection<Website> websites) {
		this.websites = websites;
	}

	public Collection<CompanyTemplate> getCompanyTemplates() {
		return companyTemplates;
	}

	public void setCompanyTemplates(Collection<CompanyTemplate> companyTemplates) {
		this.companyTemplates = companyTemplates;
	}
	
	public Collection<AddressFieldRule> getAddressFieldRules() {
		return addressFieldRules;
	}

	public void setAddressFieldRules(Collection<AddressFieldRule> addressFieldRules) {
		this.addressFieldRules = addressFieldRules;
	}
	
	public Collection<CompanyIntegration> getCompanyIntegrations() {
		return companyIntegrations;
	}

	public void setCompanyIntegrations(
			Collection<CompanyIntegration> companyIntegrations) {
		this.companyIntegrations = companyIntegrations;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	/**
	 * The single current locale, kept apart from the companyLocales collection; either is null
	 * until set.
	 */
	public CompanyLocale getCompanyLocale() {
		return companyLocale;
	}

	public void setCompanyLocale(CompanyLocale companyLocale) {
		this.companyLocale = companyLocale;
	}

	/**
	 * A Company with a null id is equal to nothing; any two with the same id are equal whatever
	 * their other fields hold.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof Company && getId() != null && getId().equals(((Company)that).getId());
	}
	
	/**
	 * Class hash plus id hash once the id is set, otherwise Persistable's hashCode, so the result
	 * changes when the id is first assigned.
	 */
	@Override
	public int hashCode() {
		return getId()!=null?(this.getClass().hashCode() + getId().hashCode()):super.hashCode();
	}
}
