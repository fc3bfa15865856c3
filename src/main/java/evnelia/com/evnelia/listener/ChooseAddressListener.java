/*
 * Lazily created singleton that passes a chosen address index to the open checkout and
 * delivery-address dialogs.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.dialog.CheckOutDialog;
import evnelia.com.evnelia.dialog.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;

public class ChooseAddressListener {
	private static ChooseAddressListener instance;

	private ChooseAddressListener(){
		instance = this;
	}

	public static ChooseAddressListener getIntance(){
		if(instance == null){
			new ChooseAddressListener();
		}
		return instance;
	}

	/**
	 * Both checkout dialog types get the index, while delivery-address dialogs get addAddress with
	 * no argument.
	 */
	public void chooseAddress(int index){
		for (CheckOutDialog dialog : CheckOutDialog.getInstances()){
			dialog.setAddress(index);
		}

		for (NewCheckOutDialog dialog : NewCheckOutDialog.getInstances()){
			dialog.setAddress(index);
		}

		for (DeliveryAddressDialog dialog : DeliveryAddressDialog.getInstances()){
			dialog.addAddress();
		}
	}
	
}
