/*
 * Holds one Allergy, stored and returned as given, with no checks.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Allergy;

public class UpdateAllergyRequest {
	private Allergy allergy;

	public Allergy getAllergy() {
		return allergy;
	}

	public void setAllergy(Allergy allergy) {
		this.allergy = allergy;
	}
}
