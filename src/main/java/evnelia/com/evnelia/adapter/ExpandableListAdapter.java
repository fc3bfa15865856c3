/*
 * Feeds an ExpandableListView with one group per category name and, under each, a description row
 * followed by one row per product. Groups and products come from categoryNames and productMap,
 * while categories supplies the description for the same group position, so its iteration order
 * must match categoryNames. Every text is chosen by comparing the activity's languageCountry with
 * the menu's second and third languages, falling back to the first-language fields. Quantities
 * already in orderItems are shown beside products without option groups, and showMoreDescription
 * acts on the description view that getChildView built last.
 */
package evnelia.com.evnelia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.core.model.Allergy;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.norlarex.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private List<String> categoryNames;
	/**
	 * Keyed by category name; the iteration order of each collection fixes which product appears
	 * at which child row.
	 */
	private Map<String, Collection<Product>> productMap;
	/**
	 * Read only to show the quantity of a product already ordered.
	 */
	private Collection<OrderItem> orderItems;
	/**
	 * Indexed by group position for the description row, so it must iterate in the same order as
	 * categoryNames.
	 */
	private Collection<Category> categories;
	private Company company;
	/**
	 * Supplies the language codes that every localized text is chosen by.
	 */
	private Menu menu;
	private Activity context;
	/**
	 * Replaced by each description row getChildView inflates, so it points at the most recently
	 * built one; it stays null until a group with a description is shown, and showMoreDescription
	 * dereferences it.
	 */
	private TextView tvDescription;
	private MainActivity activity;
	
	
	/**
	 * Keeps references to the given collections, so later changes to them show up the next time
	 * rows are built.
	 */
	public ExpandableListAdapter(Activity context, List<String> categoryNames, 
			Map<String, Collection<Product>> productMap, 
			Company company, Collection<OrderItem> orderItems, Collection<Category> categories, Menu menu, MainActivity activity) {
		this.context = context;
		this.productMap = productMap;
		this.categoryNames = categoryNames;
		this.company = company;
		this.orderItems = orderItems;
		this.categories = categories;
		this.menu = menu;
		this.activity = activity;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return productMap.get(categoryNames.get(groupPosition));
	}

	/**
	 * Child ids are positions within the group, so the same id repeats across groups.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Builds a new row on every call without reusing convertView: child 0 is the group's
	 * description row, and any other child is the product at childPosition - 1 of the group's
	 * collection.
	 */
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (context).getLayoutInflater();
		View itemView = null;
		
		// The first child row shows the category description
		if(childPosition == 0){
			
			// Takes the category at the group's position in the categories iteration order; with
			// fewer categories than groups this index runs past the end of the array.
			Category category = (Category) categories.toArray()[groupPosition];
			
			// Language 2 is tested before language 3, and any other languageCountry uses the
			// default description; a null or empty description inflates item_null instead, so
			// position 0 still gets a view.
			if(activity.languageCountry.equals(menu.getLanguage2())){
				if(category.getDescription2() != null && category.getDescription2().length() > 0){
					itemView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
					tvDescription = itemView.findViewById(R.id.tv_description);
					tvDescription.setText(category.getDescription2());
				}else {
					itemView = layoutInflater.inflate(R.layout.item_null, null);
				}
			}else if(activity.languageCountry.equals(menu.getLanguage3())){
				if(category.getDescription3() != null && category.getDescription3().length() > 0){
					itemView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
					tvDescription = itemView.findViewById(R.id.tv_description);
					tvDescription.setText(category.getDescription3());
				}else {
					itemView = layoutInflater.inflate(R.layout.item_null, null);
				}
			}else {
				if(category.getDescription() != null && category.getDescription().length() > 0){
					itemView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
					tvDescription = itemView.findViewById(R.id.tv_description);
					tvDescription.setText(category.getDescription());
				}else {
					itemView = layoutInflater.inflate(R.layout.item_null, null);
				}
			}
		}else {
			itemView = layoutInflater.inflate(R.layout.item_product, null);
			final ImageView imgProduct = (ImageView) itemView.findViewById(R.id.img_product);
			TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
			TextView tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
			TextView tvProductDescription = (TextView) itemView.findViewById(R.id.tv_description);
			TextView tvQuantity = (TextView) itemView.findViewById(R.id.tv_quantity);
			LinearLayout llAllergies = (LinearLayout) itemView.findViewById(R.id.ln_allergies);
			// Brand-specific styling
			if("STORE_ALPHA".equals("STORE_BRAVO")){
				tvProductDescription.setTextColor(context.getResources().getColor(R.color.colorPrimary));
			}
			
			// Child 0 is the description, so products are offset by one: with three products the
			// group has four children, and child 3 shows the product at index 2.
			Product product = (Product) productMap.get(categoryNames.get(groupPosition)).toArray()[childPosition-1];
			
			String productPhotoUrl = product.getProductPhotoUrl();
			// Without a usable URL the image view is hidden; otherwise Picasso loads it
			// asynchronously, showing no_image while loading and if loading fails.
			if(productPhotoUrl != null){
				if(!productPhotoUrl.isEmpty() && productPhotoUrl.length() > 0){
					Picasso.with(context).load(productPhotoUrl)
					.placeholder(R.drawable.no_image)
					.error(R.drawable.no_image)
					.into(imgProduct);
				}else {
					imgProduct.setVisibility(View.GONE);
				}
			}else {
				imgProduct.setVisibility(View.GONE);
			}
			
			// Clears the container, then adds one icon per allergy that has a non-empty icon URL;
			// a non-null but empty allergy list leaves the container visible with no icons, and a
			// null list hides it.
			llAllergies.removeAllViews();
             if(product.getAllergies() != null){
            	 llAllergies.setVisibility(View.VISIBLE);
            	 
            	 for(Allergy allergy : product.getAllergies()){
            		 
            		 String foodAllergyIconPhotoUrl = allergy.getFoodAllergyIconPhotoUrl();
            		 
            		 if(foodAllergyIconPhotoUrl != null && (foodAllergyIconPhotoUrl.isEmpty() == false && foodAllergyIconPhotoUrl.length() > 0)){
            			
            			 // LinearLayout.LayoutParams takes raw pixels, so each icon is 35 by 35
            			 // pixels with 2 pixels of padding on each side.
            			 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(35, 35);
            			 ImageView allergyIcon = new ImageView(activity);
      	                 allergyIcon.setLayoutParams(params);
      	                 allergyIcon.setPadding(2, 0, 2, 0);
      	                 
      	                 Picasso.with(context).load(foodAllergyIconPhotoUrl)
      						.placeholder(R.drawable.no_image)
      						.error(R.drawable.no_image)
      						.into(allergyIcon);
      	                 llAllergies.addView(allergyIcon); 
            		 }
            	 }
            }else {
            	llAllergies.setVisibility(View.GONE);
               }
             
             // Names follow the same language choice as the descriptions but with no emptiness
             // check, so an unset translated name leaves the name text blank.
             if(activity.languageCountry.equals(menu.getLanguage2())){
                 tvName.setText(product.getName2());
             }else if(activity.languageCountry.equals(menu.getLanguage3())){
         		 tvName.setText(product.getName3());
             }else {
            	 tvName.setText(product.getName1());
             }
             
           // The product description is shown only when the text for the chosen language is
           // non-null and non-empty; otherwise the view is hidden.
           if(activity.languageCountry.equals(menu.getLanguage2())){
 			  if(product.getDescription2() != null){
 				  if (!product.getDescription2().equals("")) {
 					  tvProductDescription.setVisibility(View.VISIBLE);
 					 tvProductDescription.setText(product.getDescription2());
 				} else {
 					tvProductDescription.setVisibility(View.GONE);
 				}
 			  }else {
 				tvProductDescription.setVisibility(View.GONE);
 			  }
           }else if(activity.languageCountry.equals(menu.getLanguage3())){
        	   if(product.getDescription3() != null){
   				  if (!product.getDescription3().equals("")) {
   					  tvProductDescription.setVisibility(View.VISIBLE);
   					 tvProductDescription.setText(product.getDescription3());
   				} else {
   					tvProductDescription.setVisibility(View.GONE);
   				}
   			  }else {
   				tvProductDescription.setVisibility(View.GONE);
   			  }
           }else {
        	   if(product.getDescription1() != null){
  				  if (!product.getDescription1().equals("")) {
  					  tvProductDescription.setVisibility(View.VISIBLE);
  					tvProductDescription.setText(product.getDescription1());
  				} else {
  					tvProductDescription.setVisibility(View.GONE);
  				}
  			  }else {
  				tvProductDescription.setVisibility(View.GONE);
  			  }
           }
             
            // Prices are compared by their numeric value, so any zero price hides the price
            // whatever its scale.
            if (product.getPrice().doubleValue() == 0) {
            	tvPrice.setVisibility(View.GONE);
			}
            else {
            	tvPrice.setVisibility(View.VISIBLE);
            	tvPrice.setText(Util.convertStringCurrencyFomatter(company, product.getPrice().doubleValue()));
            }
             
             // Quantity is looked up only for products whose option-group list is non-null and
             // empty; those are matched against orderItems by name and category id, and if several
             // order items match, the last one's quantity is the one left on screen. If none
             // match, the quantity view keeps its inflated state. Products with option groups, or
             // with a null list, get an INVISIBLE quantity that still takes its space.
             if(product.getOptionGroups() != null){
                 if(product.getOptionGroups().size() == 0){
                	 for(OrderItem orderItem : orderItems){
               		  if(orderItem.getProduct().getName().equals(product.getName())&& orderItem.getProduct().getCategoryId() == product.getCategoryId()){
               			  tvQuantity.setText(orderItem.getQuantity() + "x");
                          tvQuantity.setVisibility(View.VISIBLE);
               		  } 
               	  }
                 }else {
                	 tvQuantity.setVisibility(View.INVISIBLE);
                     }
             }else {
            	 tvQuantity.setVisibility(View.INVISIBLE);
             }
             
             if("STORE_ALPHA".equals("STORE_CHARLIE")){
            	 Util.overrideFonts(context, itemView);
               }
			
               if("STORE_ALPHA".equals("STORE_DELTA")){
            	   Util.overrideFontsBodoni(context, itemView);
               }
			
               if("STORE_ALPHA".equals("STORE_ECHO")){
            	   Util.overrideFontsBaskerville(context, itemView);
               }
		}
		return itemView;
	}
	
	// Toggles the last category description between collapsed and full height
	public void showMoreDescription(){
		// The description counts as collapsed exactly when its max lines is 4; any other value,
		// including the layout's own, switches it to 4 lines.
		if(tvDescription.getMaxLines() == 4)
			tvDescription.setMaxLines(Integer.MAX_VALUE);
		else 
			tvDescription.setMaxLines(4);
	}

	/**
	 * One extra child for the description row, so a category with no products still has one child;
	 * a category name missing from productMap makes the lookup return null and this call fail.
	 */
	public int getChildrenCount(int groupPosition) {
		return productMap.get(categoryNames.get(groupPosition)).size() + 1;
	}

	public Object getGroup(int groupPosition) {
		return categoryNames.get(groupPosition);
	}

	public int getGroupCount() {
		return categoryNames.size();
	}

	/**
	 * Group ids are their positions, which hasStableIds declares stable.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Inflates a fresh header on each call with the category name in bold, then an up icon and one
	 * background color when expanded, or a down icon and another color when collapsed.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String groupName = (String) getGroup(groupPosition);
		final LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View itemView = layoutInflater.inflate(R.layout.item_menu, null);
		final TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
		tvName.setTypeface(null, Typeface.BOLD);
		tvName.setText(groupName);
		
		ImageView imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
		LinearLayout llContainer = (LinearLayout) itemView.findViewById(R.id.ln_container);

		if(isExpanded){
			imgIcon.setImageResource(R.drawable.icon_up);
			llContainer.setBackgroundColor(Color.parseColor("#dbe1e2"));
		}else {
			imgIcon.setImageResource(R.drawable.icon_down);
			llContainer.setBackgroundColor(Color.parseColor("#e3eaec"));
		}
		
		if("STORE_ALPHA".equals("STORE_CHARLIE")){
         Util.overrideFonts(context, itemView);
       }
		
       if("STORE_ALPHA".equals("STORE_DELTA")){
    	   Util.overrideFontsBodoni(context, itemView);
       }
		
       if("STORE_ALPHA".equals("STORE_ECHO")){
    	   Util.overrideFontsBaskerville(context, itemView);
       }

		return itemView;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Every child, the description row included, is reported as selectable.
	 */
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

}
