/*
 * Gives one shared instance, made on the first getIntance call, whose deleteAcount relays the
 * deletion to every MainActivity that MainActivity.getInstances lists.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.activity.MainActivity;

public class DeleteAccountListener {
	private static DeleteAccountListener instance;

	private DeleteAccountListener(){
		instance = this;
	}

	public static DeleteAccountListener getIntance(){
		if(instance == null){
			// The constructor stores itself in instance, so nothing is assigned here.
			new DeleteAccountListener();
		}
		return instance;
	}

	/**
	 * Tells every open MainActivity that the customer's account was deleted.
	 */
	public void deleteAcount(){
		for (MainActivity activity : MainActivity.getInstances()){
			activity.deleteAcount();
		}
	}
}
