/*
 * Lazily created singleton that tells each live OrderHistoryDialog to run changeStatus when an
 * order's status changes.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.dialog.OrderHistoryDialog;

public class ChangeStatusListener {
	private static ChangeStatusListener instance;

	private ChangeStatusListener(){
		instance = this;
	}

	public static ChangeStatusListener getIntance(){
		if(instance == null){
			new ChangeStatusListener();
		}
		return instance;
	}

	public void changeStatus(){
		for (OrderHistoryDialog dialog : OrderHistoryDialog.getInstances()){
			dialog.changeStatus();
		}
	}
}
