/*
 * Lazily created singleton that pushes a filtered branch collection to every open store-selection
 * dialog, both list and geolocation variants.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.Branch;

import java.util.Collection;

import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.SelectStoreDialog;
import evnelia.com.evnelia.dialog.SelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.SelectStoreMoreBranchDialog;

public class FiltersCuisinesListener {
	private static FiltersCuisinesListener instance;

	private FiltersCuisinesListener(){
		instance = this;
	}

	public static FiltersCuisinesListener getIntance(){
		if(instance == null){
			new FiltersCuisinesListener();
		}
		return instance;
	}

	/**
	 * Every listed dialog, old and new variants alike, receives the same collection object; it is
	 * passed unchanged to each one.
	 */
	public void updateBranches(Collection<Branch> branches){
		for (SelectStoreDialog dialog : SelectStoreDialog.getInstances()){
			dialog.updateBranches(branches);
		}

		for (NewSelectStoreDialog dialog : NewSelectStoreDialog.getInstances()){
			dialog.updateBranches(branches);
		}

		for (SelectStoreMoreBranchDialog dialog : SelectStoreMoreBranchDialog.getInstances()){
			dialog.updateBranches(branches);
		}

		for (SelectStoreGeoLocationDialog dialog : SelectStoreGeoLocationDialog.getInstances()){
			dialog.updateBranches(branches);
		}

		for (NewSelectStoreGeoLocationDialog dialog : NewSelectStoreGeoLocationDialog.getInstances()){
			dialog.updateBranches(branches);
		}
	}


	
}
