/*
 * Lazily created singleton that passes basket changes to every live screen showing the basket. It
 * reads each screen class's getInstances list at call time.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.OrderItem;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.InfoDialog;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.ProductDialog;
import evnelia.com.evnelia.dialog.SelectStoreDialog;
import evnelia.com.evnelia.dialog.SelectStoreMoreBranchDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.fragment.FragmentMenuStore;

public class AddItemListener {
	private static AddItemListener instance;

	private AddItemListener(){
		instance = this;
	}

	/**
	 * The constructor itself stores instance, so the discarded new expression still fills the
	 * field.
	 */
	public static AddItemListener getIntance(){
		if(instance == null){
			new AddItemListener();
		}
		return instance;
	}

	/**
	 * Refreshes the store and store-selection dialogs, basket dialogs (updateCart), main
	 * activities, menu fragments (updateAdapter), then the product, menu and info dialogs; a class
	 * with no live instances is skipped.
	 */
	public void setBasket(){

		for (StoreDialog dialog : StoreDialog.getInstances()){
			dialog.setBasket();
		}

		for (SelectStoreDialog dialog : SelectStoreDialog.getInstances()){
			dialog.setBasket();
		}

		for (NewSelectStoreDialog dialog : NewSelectStoreDialog.getInstances()){
			dialog.setBasket();
		}

		for (SelectStoreMoreBranchDialog dialog : SelectStoreMoreBranchDialog.getInstances()){
			dialog.setBasket();
		}

		for (BasketDialog dialog : BasketDialog.getInstances()){
			dialog.updateCart();
		}

		for (MainActivity activity : MainActivity.getInstances()){
			activity.setBasket();
		}

		for (FragmentMenuStore store : FragmentMenuStore.getInstances()){
			store.updateAdapter();
		}

		for (ProductDialog dialog : ProductDialog.getInstances()){
			dialog.setBasket();
		}

		for (MenuDialog dialog : MenuDialog.getInstances()){
			dialog.setBasket();
		}

		for (InfoDialog dialog : InfoDialog.getInstances()){
			dialog.setBasket();
		}

	}


	/**
	 * Only basket dialogs receive the removed items.
	 */
	public void deleteItem(Collection<OrderItem> orderItems){
		for (BasketDialog dialog : BasketDialog.getInstances()){
			dialog.deleteItem(orderItems);
		}
	}

}
