/*
 * Binds a collection of products to RecyclerView grid cells that show photo, localized name and
 * formatted price, and reports taps through RecyclerViewClickListener. onCreateViewHolder inflates
 * a cell and hands the adapter's listener to a new MyViewHolder, and onBindViewHolder fills the
 * cell from the product at that position in the collection's iteration order. A tap looks the
 * product up again by the holder's current adapter position and passes it to the listener.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Product;
import com.norlarex.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MyViewHolder>{
	
	/**
	 * May be null, in which case the grid has no items; positions follow its iteration order.
	 */
	private Collection<Product> products;
	private Context context;
	private Company company;
	private Menu menu;
	private MainActivity activity;
	private RecyclerViewClickListener mListener;
	
	/**
	 * Implemented by the caller to receive the product of a tapped cell.
	 */
	public interface RecyclerViewClickListener{
		public void onProductClick(Product product);
	}
	
	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the cell to itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_menu, parent, false);
		return new MyViewHolder(view, mListener);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		// toArray builds a fresh array on each bind just to reach the element at this position.
		Product product = (Product) products.toArray()[position];
		
		if(product.getProductPhotoUrl() != null){
			String productPhotoUrl = product.getProductPhotoUrl();
			
			// Rows are not reused by a shared view here: the image is shown again when a holder
			// is rebound to a product with a photo.
			if(!productPhotoUrl.isEmpty() && productPhotoUrl.length() > 0){
				holder.imgProduct.setVisibility(View.VISIBLE);
				Picasso.with(context).load(productPhotoUrl)
				.placeholder(R.drawable.no_image)
				.error(R.drawable.no_image)
				.into(holder.imgProduct);
			}else {
				holder.imgProduct.setVisibility(View.GONE);
			}
		}else {
			holder.imgProduct.setVisibility(View.GONE);
		}
		
		// Language 2 is tested before language 3, and any other languageCountry shows the
		// first-language name.
		if(activity.languageCountry.equals(menu.getLanguage2())){
	         holder.itemName.setText(product.getName2());
		}else if(activity.languageCountry.equals(menu.getLanguage3())){
    		 holder.itemName.setText(product.getName3());
		}else {
       	 holder.itemName.setText(product.getName1());
		}
		
		// A zero price is hidden, whatever its scale.
		if (product.getPrice().doubleValue() == 0) {
			holder.itemPrice.setVisibility(View.GONE);
		}
        else {
        	holder.itemPrice.setVisibility(View.VISIBLE);
        	holder.itemPrice.setText(Util.convertStringCurrencyFomatter(company, product.getPrice().doubleValue()));
        }
	}

	@Override
	public int getItemCount() {
		return products == null? 0 : products.size();
	}

	/**
	 * Declared as an inner, non-static class, so it reads the adapter's context and products
	 * directly.
	 */
	public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		public TextView itemName;
		public TextView itemPrice;
		public ImageView imgProduct;
		private RecyclerViewClickListener mListener;
		
		public MyViewHolder(View viewItem, RecyclerViewClickListener mListener) {
			super(viewItem);
			this.mListener = mListener;
			itemName = viewItem.findViewById(R.id.tv_name);
			itemPrice = viewItem.findViewById(R.id.tv_price);
			imgProduct = viewItem.findViewById(R.id.img_product);
			
			// Brand-specific fonts
			if("STORE_ALPHA".equals("STORE_CHARLIE")){
	        	Util.overrideFonts(context, viewItem);
	        }
				
	        if("STORE_ALPHA".equals("STORE_DELTA")){
		    	Util.overrideFontsBodoni(context, viewItem);
	        }
				
	        if("STORE_ALPHA".equals("STORE_ECHO")){
		    	Util.overrideFontsBaskerville(context, viewItem);
	        }
			
			viewItem.setOnClickListener(this);

		}
		
		@Override
		public void onClick(View view) {
			// The position is read when the cell is tapped rather than stored at bind time, so the
			// product follows changes the adapter has been notified of.
			Product product = (Product) products.toArray()[getAdapterPosition()];
			mListener.onProductClick(product);
		}
		
	}

	/**
	 * The listener must be supplied here, since each holder copies mListener when
	 * onCreateViewHolder creates it.
	 */
	public MenuAdapter(Context context, Collection<Product> products, Company company, Menu menu, MainActivity activity, RecyclerViewClickListener listener) {
		this.context = context;
		this.products = products;
		this.company = company;
		this.menu = menu;
		this.activity = activity;
		this.mListener = listener;
	}
	
}
