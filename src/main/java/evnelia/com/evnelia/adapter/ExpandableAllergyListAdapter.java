/*
 * Shows allergies grouped by category in an expandable list, with one header row per entry in
 * categoryNames and child rows taken from the matching collection in allergyMap. Child rows choose
 * the allergy's name and description from one of three language slots. The choice compares the
 * activity's languageCountry with the menu's second and third languages and otherwise uses the
 * first. Every row view, header or child, is inflated fresh rather than recycled, so visibility
 * set on one row never carries over to another. Positions inside a category follow the iteration
 * order of its collection.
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
import com.selnenix.core.model.Menu;
import com.norlarex.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class ExpandableAllergyListAdapter extends BaseExpandableListAdapter {

    private Activity context;
    /**
     * Keyed by category name; every name in categoryNames needs an entry, or getChildrenCount and
     * getChildView fail on the missing collection.
     */
    private Map<String, Collection<Allergy>> allergyMap;
    /**
     * Sets the group order: group position n is the category at index n.
     */
    private List<String> categoryNames;
    /**
     * Supplies the second and third language codes that are compared with the activity's language.
     */
    private Menu menu;
    /**
     * Read for its languageCountry field, which must be non-null whenever a child row is drawn.
     */
    private MainActivity activity;

    public ExpandableAllergyListAdapter(Activity context, List<String> categoryNames,
                                        Map<String, Collection<Allergy>> allergyMap, Menu menu,
                                        MainActivity activity) {
        this.context = context;
        this.allergyMap = allergyMap;
        this.categoryNames = categoryNames;
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return allergyMap.get(categoryNames.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflated with a null parent and without reusing convertView, so each child row is built
        // from scratch.
        LayoutInflater menuInflater = context.getLayoutInflater();
        View menuElement = menuInflater.inflate(R.layout.item_allergy, null);

        ImageView imgIcon = (ImageView) menuElement.findViewById(R.id.img_icon);
        TextView tvName = (TextView) menuElement.findViewById(R.id.tv_name);
        TextView tvDescription = (TextView) menuElement.findViewById(R.id.tv_description);

        // The child position indexes the category's collection in its iteration order.
        final Allergy allergy = (Allergy) allergyMap.get(categoryNames.get(groupPosition)).toArray()[childPosition];

        //Load image
        String foodAllergyIconPhotoUrl = allergy.getFoodAllergyIconPhotoUrl();

        // The icon is loaded only for a non-empty URL, with no_image shown while loading and on
        // failure. Otherwise the icon is set to GONE and its space collapses.
        if (foodAllergyIconPhotoUrl != null) {
            if (!foodAllergyIconPhotoUrl.isEmpty() && foodAllergyIconPhotoUrl.length() > 0) {

                Picasso.with(context)
                        .load(foodAllergyIconPhotoUrl)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .into(imgIcon);
            } else {
                imgIcon.setVisibility(View.GONE);
            }
        } else {
            imgIcon.setVisibility(View.GONE);
        }

        //Set name
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            tvName.setText(allergy.getName2());
        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
            tvName.setText(allergy.getName3());
        } else {
            tvName.setText(allergy.getName1());
        }

        //Set description
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            if (allergy.getDescription2() != null) {
                if (!allergy.getDescription2().equals("")) {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(allergy.getDescription2());
                } else {
                    tvDescription.setVisibility(View.GONE);
                }
            } else {
                tvDescription.setVisibility(View.GONE);
            }
        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
            if (allergy.getDescription3() != null) {
                if (!allergy.getDescription3().equals("")) {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(allergy.getDescription3());
                } else {
                    tvDescription.setVisibility(View.GONE);
                }
            } else {
                tvDescription.setVisibility(View.GONE);
            }
        } else {
            if (allergy.getDescription1() != null) {
                if (!allergy.getDescription1().equals("")) {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(allergy.getDescription1());
                } else {
                    tvDescription.setVisibility(View.GONE);
                }
            } else {
                tvDescription.setVisibility(View.GONE);
            }
        }

        //Override fonts
        if ("SHOP ALPHA".equals("SHOP BRAVO")) {
            Util.overrideFonts(context, menuElement);
        } else if ("SHOP ALPHA".equals("SHOP CHARLIE")) {
            Util.overrideFontsBodoni(context, menuElement);
        }else if ("SHOP ALPHA".equals("SHOP DELTA")) {
            Util.overrideFontsBaskerville(context, menuElement);
        }

        return menuElement;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is the size of the category's collection, which matches the indices
        // getChildView accepts.
        return allergyMap.get(categoryNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categoryNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categoryNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // Group headers reuse the item_menu layout, with the category name in bold.
        String positionName = (String) getGroup(groupPosition);
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View menuElement = inflater.inflate(R.layout.item_menu, null);

        TextView tvName = (TextView) menuElement.findViewById(R.id.tv_name);
        tvName.setTypeface(null, Typeface.BOLD);
        tvName.setText(positionName);

        ImageView imageView = (ImageView) menuElement.findViewById(R.id.img_icon);

        //Switch arrow and background by expanded state
        LinearLayout lnContainer = (LinearLayout) menuElement.findViewById(R.id.ln_container);
        // Expanded groups get the up arrow and one background shade; collapsed groups get the down
        // arrow and the other shade.
        if (isExpanded) {
            imageView.setImageResource(R.drawable.icon_up);
            lnContainer.setBackgroundColor(Color.parseColor("#dbe1e2"));
        } else {
            imageView.setImageResource(R.drawable.icon_down);
            lnContainer.setBackgroundColor(Color.parseColor("#e3eaec"));
        }

        //Override fonts
        if ("SHOP ALPHA".equals("SHOP BRAVO")) {
            Util.overrideFonts(context, menuElement);
        } else if ("SHOP ALPHA".equals("SHOP CHARLIE")) {
            Util.overrideFontsBodoni(context, menuElement);
        }else if ("SHOP ALPHA".equals("SHOP DELTA")) {
            Util.overrideFontsBaskerville(context, menuElement);
        }

        return menuElement;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child rows receive click events from the list.
        return true;
    }

}
