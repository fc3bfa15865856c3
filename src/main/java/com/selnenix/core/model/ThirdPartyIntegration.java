/*
 * Describes one outside vendor attached to a branch: its name, a ThirdPartyIntegrationType, a
 * Channel and a collection of ThirdPartyIntegrationParam entries. The fields are plain properties,
 * and equality and hashing go by the id alone, so vendor, type and params play no part in
 * matching.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class ThirdPartyIntegration extends Persistable {
        private Integer branchId;
        private String vendorName;
	/**
	 * The getter and setter pass the same collection reference, so changes made through the getter
	 * show up on this object; it stays null until set.
	 */
	private Collection<ThirdPartyIntegrationParam> thirdPartyIntegrationParams;
	private ThirdPartyIntegrationType thirdPartyIntegrationType;
	private Channel channel;

    public ThirdPartyIntegrationType getThirdPartyIntegrationType() {
        return thirdPartyIntegrationType;
    }

    public void setThirdPartyIntegrationType(ThirdPartyIntegrationType thirdPartyIntegrationType) {
        this.thirdPartyIntegrationType = thirdPartyIntegrationType;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Collection<ThirdPartyIntegrationParam> getThirdPartyIntegrationParams() {
        return thirdPartyIntegrationParams;
    }

    public void setThirdPartyIntegrationParams(Collection<ThirdPartyIntegrationParam> thirdPartyIntegrationParams) {
        this.thirdPartyIntegrationParams = thirdPartyIntegrationParams;
    }
    
    @Override
    public boolean equals(Object o) {
        // An integration without an id equals nothing, not even itself, and two integrations with
        // the same vendor but different ids are unequal.
        return (o instanceof ThirdPartyIntegration) && (getId() != null) && getId().equals(((ThirdPartyIntegration) o)
                .getId());
    }

    @Override
    public int hashCode() {
        if (getId() != null)
                return getClass().hashCode() + getId().hashCode();
        return super.hashCode();
    }
}
