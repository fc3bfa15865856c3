/*
 * Holds a company's website settings: standard and mobile URLs, standard and mobile folder paths,
 * a scheme and the owning Company. The two static-root getters rebuild their fields from the
 * folder paths on every read, so a value given to their setters lasts only until the next get.
 * Equality and hashing go by the id from Persistable.
 */
package com.selnenix.core.model;

public class Website extends Persistable {
    
    private String standardWebsiteURL;
    private String mobileWebsiteURL;
    
    private String standardFolderPath;
    private String mobileFolderPath;
    private String rootStaticUrl;
    private String rootStaticMobileUrl;
    
    private String scheme;
    
    private Company company;

    public String getScheme() {
    	return scheme;
    }

    public void setScheme(String scheme) {
    	this.scheme = scheme;
    }
    
    public String getStandardWebsiteURL() {
        return standardWebsiteURL;
    }

    public void setStandardWebsiteURL(String standardWebsiteURL) {
        this.standardWebsiteURL = standardWebsiteURL;
    }

    public String getMobileWebsiteURL() {
        return mobileWebsiteURL;
    }

    public void setMobileWebsiteURL(String mobileWebsiteURL) {
        this.mobileWebsiteURL = mobileWebsiteURL;
    }

    public String getStandardFolderPath() {
        return standardFolderPath;
    }

    public void setStandardFolderPath(String standardFolderPath) {
        this.standardFolderPath = standardFolderPath;
    }

    public String getMobileFolderPath() {
        return mobileFolderPath;
    }

    public void setMobileFolderPath(String mobileFolderPath) {
        this.mobileFolderPath = mobileFolderPath;
    }

    public String getRootStaticUrl() {
        // Prefixes the standard folder path with /static, e.g. /shop gives /static/shop; the path
        // is appended unchanged, and a null path yields /staticnull by string concatenation.
        rootStaticUrl = "/static" + this.getStandardFolderPath();
    	return rootStaticUrl;
    }

    public void setRootStaticUrl(String rootStaticUrl) {
        this.rootStaticUrl = rootStaticUrl;
    }

    public String getRootStaticMobileUrl() {
        // Same rule as the standard root, built from the mobile folder path, e.g. /m gives
        // /static/m.
        rootStaticMobileUrl = "/static" + this.getMobileFolderPath();
		return rootStaticMobileUrl;
    }

    public void setRootStaticMobileUrl(String rootStaticMobileUrl) {
        this.rootStaticMobileUrl = rootStaticMobileUrl;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }
    
    @Override
    public boolean equals(Object o) {
        return (o instanceof Website) && (getId() != null) && getId().equals(((Website) o)
                .getId());
    }

    @Override
    public int hashCode() {
        if (getId() != null)
                return getClass().hashCode() + getId().hashCode();
        return super.hashCode();
    }

}
