/*
 * Lazily created singleton that forwards a chosen City or Area to every open add-address and
 * edit-address dialog.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;

import evnelia.com.evnelia.dialog.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.EditAddressDialog;

public class ChooseCityAreaListener {
	private static ChooseCityAreaListener instance;

	private ChooseCityAreaListener(){
		instance = this;
	}

	public static ChooseCityAreaListener getIntance(){
		if(instance == null){
			new ChooseCityAreaListener();
		}
		return instance;
	}

	/**
	 * Overloads on the argument type: a City goes to setCity, and an Area goes to setArea below.
	 */
	public void chooseAddress(City city){
		for (AddNewAddressDialog dialog : AddNewAddressDialog.getInstances()){
			dialog.setCity(city);
		}

		for (EditAddressDialog dialog : EditAddressDialog.getInstances()){
			dialog.setCity(city);
		}
	}

	public void chooseAddress(Area area){
		for (AddNewAddressDialog dialog : AddNewAddressDialog.getInstances()){
			dialog.setArea(area);
		}

		for (EditAddressDialog dialog : EditAddressDialog.getInstances()){
			dialog.setArea(area);
		}
	}
	
}
