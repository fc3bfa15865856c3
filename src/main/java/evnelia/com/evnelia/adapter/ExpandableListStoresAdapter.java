/*
 * Feeds an ExpandableListView with one group per name in categoryNames and, under each, a
 * description row followed by one row per category from categoryMap. The description comes from
 * the menu at the same position in menus, while the category rows show image, name and
 * description. Every text is chosen by comparing the activity's languageCountry with the language2
 * and language3 of the menu field. Category rows reuse the product row layout with its disclosure
 * image made visible, and showMoreDescription toggles the description view that getChildView built
 * last.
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

import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.norlarex.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class ExpandableListStoresAdapter extends BaseExpandableListAdapter {

	private List<String> categoryNames;
	/**
	 * Keyed by group name; the iteration order of each collection fixes the category shown at each
	 * child row.
	 */
	private Map<String, Collection<Category>> categoryMap;
	private Collection<OrderItem> orderItems;
	/**
	 * Indexed by group position for the description row, so it must iterate in the same order as
	 * categoryNames.
	 */
	private Collection<Menu> menus;
	private Company company;
	/**
	 * Supplies only the language codes; the text of each group's description comes from menus.
	 */
	private Menu menu;
	private Activity context;
	/**
	 * Replaced by each description row getChildView inflates, and null until one has been built,
	 * which showMoreDescription relies on.
	 */
	private TextView tvDescription;
	private MainActivity activity;
	
	
	public ExpandableListStoresAdapter(Activity context, List<String> categoryNames, 
			Map<String, Collection<Category>> categoryMap, 
			Company company, Collection<OrderItem> orderItems, Collection<Menu> menus, Menu menu, MainActivity activity) {
		this.context = context;
		this.categoryMap = categoryMap;
		this.categoryNames = categoryNames;
		this.company = company;
		this.orderItems = orderItems;
		this.menus = menus;
		this.menu = menu;
		this.activity = activity;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return categoryMap.get(categoryNames.get(groupPosition));
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Builds a new row on every call without reusing convertView: child 0 is the description of
	 * the group's menu, and any other child is the category at childPosition - 1.
	 */
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (context).getLayoutInflater();
		View itemView = null;
		
		// The first child row shows the menu description
		if(childPosition == 0){
			
			// This local menu shadows the field, which is why the language checks below go through
			// this.menu.
			Menu menu = (Menu) menus.toArray()[groupPosition];
			
			// Falls back from language2 to language3 to the default description; a null or empty
			// description inflates item_null so position 0 still has a view.
			if(activity.languageCountry.equals(this.menu.getLanguage2())){
				if(menu.getDescription2() != null && menu.getDescription2().length() > 0){
					itemView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
					tvDescription = itemView.findViewById(R.id.tv_description);
					tvDescription.setText(menu.getDescription2());
				}else {
					itemView = layoutInflater.inflate(R.layout.item_null, null);
				}
			}else if(activity.languageCountry.equals(this.menu.getLanguage3())){
				if(menu.getDescription3() != null && menu.getDescription3().length() > 0){
					itemView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
					tvDescription = itemView.findViewById(R.id.tv_description);
					tvDescription.setText(menu.getDescription3());
				}else {
					itemView = layoutInflater.inflate(R.layout.item_null, null);
				}
			}else {
				if(menu.getDescription() != null && menu.getDescription().length() > 0){
					itemView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
					tvDescription = itemView.findViewById(R.id.tv_description);
					tvDescription.setText(menu.getDescription());
				}else {
					itemView = layoutInflater.inflate(R.layout.item_null, null);
				}
			}
		}else {
			
			itemView = layoutInflater.inflate(R.layout.item_product, null);
			final ImageView imgProduct = (ImageView) itemView.findViewById(R.id.img_product);
			final ImageView imgDisclosure = itemView.findViewById(R.id.img_disclosure);
			TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
			TextView tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
			TextView tvProductDescription = (TextView) itemView.findViewById(R.id.tv_description);
			TextView tvQuantity = (TextView) itemView.findViewById(R.id.tv_quantity);
		
			// Brand-specific styling
			if("STORE_ALPHA".equals("STORE_BRAVO")){
				tvProductDescription.setTextColor(context.getResources().getColor(R.color.colorPrimary));
			}
		
			// Category rows reuse item_product with its disclosure image made visible; its price
			// and quantity views are left as inflated.
			imgDisclosure.setVisibility(View.VISIBLE);
			
			// Child 0 is the description, so categories are offset by one: with two categories the
			// group has three children, and child 2 shows the category at index 1.
			Category category = (Category) categoryMap.get(categoryNames.get(groupPosition)).toArray()[childPosition-1];
			
			String categoryUrl = category.getCategoryUrl();
			// Without a usable URL the image view is hidden; otherwise Picasso loads it, showing
			// no_image while loading and if loading fails.
			if(categoryUrl != null){
				if(!categoryUrl.isEmpty() && categoryUrl.length() > 0){
					Picasso.with(context).load(categoryUrl)
					.placeholder(R.drawable.no_image)
					.error(R.drawable.no_image)
					.into(imgProduct);
				}else {
					imgProduct.setVisibility(View.GONE);
				}
			}else {
				imgProduct.setVisibility(View.GONE);
			}
			
			// Names have no emptiness check, so an unset translated name leaves the text blank.
			if(activity.languageCountry.equals(this.menu.getLanguage2())){
                 tvName.setText(category.getName2());
			}else if(activity.languageCountry.equals(this.menu.getLanguage3())){
         		 tvName.setText(category.getName3());
			}else {
            	 tvName.setText(category.getName1());
			}
             
			// The category description is shown only when the text for the chosen language is
			// non-null and non-empty; otherwise the view is hidden.
			if(activity.languageCountry.equals(this.menu.getLanguage2())){
				if(category.getDescription2() != null){
					if (!category.getDescription2().equals("")) {
						tvProductDescription.setVisibility(View.VISIBLE);
						tvProductDescription.setText(category.getDescription2());
					} else {
						tvProductDescription.setVisibility(View.GONE);
					}
				}else {
					tvProductDescription.setVisibility(View.GONE);
				}
			}else if(activity.languageCountry.equals(this.menu.getLanguage3())){
        	    if(category.getDescription3() != null){
					if (!category.getDescription3().equals("")) {
						tvProductDescription.setVisibility(View.VISIBLE);
						tvProductDescription.setText(category.getDescription3());
					} else {
						tvProductDescription.setVisibility(View.GONE);
					}
				}else {
					tvProductDescription.setVisibility(View.GONE);
				}
			}else {
        	   if(category.getDescription() != null){
					if (!category.getDescription().equals("")) {
						tvProductDescription.setVisibility(View.VISIBLE);
						tvProductDescription.setText(category.getDescription());
					} else {
						tvProductDescription.setVisibility(View.GONE);
					}
				}else {
					tvProductDescription.setVisibility(View.GONE);
				}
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
	
	// Toggles the last menu description between collapsed and full height
	public void showMoreDescription(){
		// Exactly 4 lines counts as collapsed; any other value switches back to 4.
		if(tvDescription.getMaxLines() == 4)
			tvDescription.setMaxLines(Integer.MAX_VALUE);
		else 
			tvDescription.setMaxLines(4);
	}

	/**
	 * One extra child for the description row, so a group with no categories still has one child.
	 */
	public int getChildrenCount(int groupPosition) {
		return categoryMap.get(categoryNames.get(groupPosition)).size() + 1;
	}

	public Object getGroup(int groupPosition) {
		return categoryNames.get(groupPosition);
	}

	public int getGroupCount() {
		return categoryNames.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Inflates a fresh header each call with the bold group name, then an up icon and one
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
