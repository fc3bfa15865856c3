/*
 * Lazily created singleton that asks each live MainActivity to open geolocated store selection at
 * the given LatLng.
 */
package evnelia.com.evnelia.listener;

import com.google.android.gms.maps.model.LatLng;

import evnelia.com.evnelia.activity.MainActivity;

public class OrderCollectionListener {
	private static OrderCollectionListener instance;

	private OrderCollectionListener(){
		instance = this;
	}

	public static OrderCollectionListener getIntance(){
		if(instance == null){
			new OrderCollectionListener();
		}
		return instance;
	}

	public void openSelectStore(LatLng latLng){
		for (MainActivity activity : MainActivity.getInstances()){
			activity.openSelectStoreGeo(latLng);
		}
	}
	
}
