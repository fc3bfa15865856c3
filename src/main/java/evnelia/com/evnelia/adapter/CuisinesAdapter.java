/*
 * Backs a list of cuisine rows, each a localized name beside a checkbox, and uses each
 * CuisineType's selected flag as the record of what is ticked. The constructor sets those flags
 * from a collection of already chosen names. getView then paints each recycled row from its flag
 * and rebinds click handlers that write the checkbox state back into the same CuisineType object.
 * Any click, on the checkbox or on the row, unchecks the separate ckAll checkbox supplied by the
 * caller. Because the flags live on the caller's CuisineType objects, the selection is visible to
 * anything else holding them.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnenix.core.model.CuisineType;
import com.norlarex.R;

import java.util.Collection;

import evnelia.com.evnelia.util.Util;

/**
 * Extends BaseAdapter so a ListView can ask it for the count, items and row views by position.
 */
public class CuisinesAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and to look up the localized cuisine name strings.
     */
    private Context context;
    /**
     * Shared with the caller, and the constructor and click handlers change each element's
     * selected flag in place. Positions follow this collection's iteration order, reached through
     * toArray on every lookup.
     */
    private Collection<CuisineType> cuisineTypes;
    /**
     * Owned by the caller; this adapter only ever unchecks it and never checks it.
     */
    private CheckBox ckAll;
    private Collection<Integer> listPosition;
    /**
     * Read only in the constructor to set the selected flags; later clicks neither add to nor
     * remove from it.
     */
    private Collection<String> selectedCuisineNames;

    public CuisinesAdapter(Context context, Collection<CuisineType> cuisineTypes,
						   CheckBox ckAll, Collection<Integer> listPosition,
						   Collection<String> selectedCuisineNames) {
        this.context = context;
        this.cuisineTypes = cuisineTypes;
        this.ckAll = ckAll;
        this.listPosition = listPosition;
        this.selectedCuisineNames = selectedCuisineNames;

        //Set Values
        CuisineType cuisineType;
        // Every type gets a flag: true when its name is in selectedCuisineNames, false otherwise,
        // so flags left from earlier use are reset. Example: selected names {THAI} with types
        // CHINESE, THAI gives CHINESE false and THAI true, and ckAll is unchecked. With an empty
        // name set every flag becomes false and ckAll is left as it was.
        for (int i = 0; i < cuisineTypes.size(); i++) {
            // Index i follows the collection's iteration order, the same order that getItem and
            // getView use for positions.
            cuisineType = (CuisineType) cuisineTypes.toArray()[i];

            //Set selected
            if (selectedCuisineNames.contains(cuisineType.getName())) {
                // A single preselected name is enough to uncheck the all box, so after
                // construction the all box and an individual preselection are never both shown as
                // checked.
                ckAll.setChecked(false);
                cuisineType.setSelected(true);
            } else {
                cuisineType.setSelected(false);
            }
        }
    }

    @Override
    public int getCount() {
        return cuisineTypes == null ? 0 : cuisineTypes.size();
    }

    @Override
    public CuisineType getItem(int position) {
        // Copies the collection to an array on every call and indexes it; a position outside 0 to
        // size-1 throws ArrayIndexOutOfBoundsException.
        return (CuisineType) cuisineTypes.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes if the collection is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the checkbox listener below writes to this row's item. Rebinding a recycled row
        // replaces that listener, so the previous item is no longer updated from this checkbox.
        final CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[position];

        RowViewHolder holder = null;
        // A null convertView means no recycled row is available. The row is inflated with the
        // parent for its layout params but attachToRoot false, since the list attaches the row
        // itself, and the child views are cached in a holder stored as the view's tag.
        if (convertView == null) {

            //Inflate view
            convertView = LayoutInflater.from(context).inflate(R.layout.item_cuisines, parent, false);

            TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            //View holder
            holder = new RowViewHolder();
            holder.nameView = nameView;
            holder.checkBox = checkBox;
            convertView.setTag(holder);

        } else {
            // Recycled rows take the holder from the tag instead of searching the view hierarchy
            // again.
            holder = (RowViewHolder) convertView.getTag();
        }

        if (holder != null) {
            // Change name
            if (getItem(position).getName().equals("CHINESE")) {
                holder.nameView.setText(context.getResources().getString(R.string.CHINESE));
            } else if (getItem(position).getName().equals("PIZZA")) {
                holder.nameView.setText(context.getResources().getString(R.string.PIZZA));
            } else if (getItem(position).getName().equals("THAI")) {
                holder.nameView.setText(context.getResources().getString(R.string.THAI));
            } else if (getItem(position).getName().equals("INDIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.INDIAN));
            } else if (getItem(position).getName().equals("BURGERS")) {
                holder.nameView.setText(context.getResources().getString(R.string.BURGERS));
            } else if (getItem(position).getName().equals("MALAYSIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.MALAYSIAN));
            } else if (getItem(position).getName().equals("JAPANESE")) {
                holder.nameView.setText(context.getResources().getString(R.string.JAPANESE));
            } else if (getItem(position).getName().equals("LEBANESE")) {
                holder.nameView.setText(context.getResources().getString(R.string.LEBANESE));
            } else if (getItem(position).getName().equals("SUSHI")) {
                holder.nameView.setText(context.getResources().getString(R.string.SUSHI));
            } else if (getItem(position).getName().equals("PAKISTANI")) {
                holder.nameView.setText(context.getResources().getString(R.string.PAKISTANI));
            } else if (getItem(position).getName().equals("AMERICAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.AMERICAN));
            } else if (getItem(position).getName().equals("ITALIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.ITALIAN));
            } else if (getItem(position).getName().equals("MEXICAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.MEXICAN));
            } else if (getItem(position).getName().equals("BAKERY")) {
                holder.nameView.setText(context.getResources().getString(R.string.BAKERY));
            } else if (getItem(position).getName().equals("HALAL")) {
                holder.nameView.setText(context.getResources().getString(R.string.HALAL));
            } else if (getItem(position).getName().equals("BANGLADESHI")) {
                holder.nameView.setText(context.getResources().getString(R.string.BANGLADESHI));
            } else if (getItem(position).getName().equals("FISH&CHIPS")) {
                holder.nameView.setText(context.getResources().getString(R.string.FISH_CHIPS));
            } else if (getItem(position).getName().equals("KEBAB")) {
                holder.nameView.setText(context.getResources().getString(R.string.KEBAB));
            } else if (getItem(position).getName().equals("CANTONESE")) {
                holder.nameView.setText(context.getResources().getString(R.string.CANTONESE));
            } else if (getItem(position).getName().equals("VEGETERIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.VEGETERIAN));
            } else if (getItem(position).getName().equals("HEALTHY")) {
                holder.nameView.setText(context.getResources().getString(R.string.HEALTHY));
            } else if (getItem(position).getName().equals("SANDWICHES")) {
                holder.nameView.setText(context.getResources().getString(R.string.SANDWICHES));
            } else if (getItem(position).getName().equals("CHICKEN")) {
                holder.nameView.setText(context.getResources().getString(R.string.CHICKEN));
            } else if (getItem(position).getName().equals("CURRY")) {
                holder.nameView.setText(context.getResources().getString(R.string.CURRY));
            } else if (getItem(position).getName().equals("BREAKFAST")) {
                holder.nameView.setText(context.getResources().getString(R.string.BREAKFAST));
            } else if (getItem(position).getName().equals("FROZEN")) {
                holder.nameView.setText(context.getResources().getString(R.string.FROZEN));
            } else if (getItem(position).getName().equals("LUNCH")) {
                holder.nameView.setText(context.getResources().getString(R.string.LUNCH));
            } else if (getItem(position).getName().equals("SALADS")) {
                holder.nameView.setText(context.getResources().getString(R.string.SALADS));
            } else if (getItem(position).getName().equals("DOUGHNUTS")) {
                holder.nameView.setText(context.getResources().getString(R.string.DOUGHNUTS));
            } else if (getItem(position).getName().equals("BRITISHMEALS")) {
                holder.nameView.setText(context.getResources().getString(R.string.BRITISHMEALS));
            } else if (getItem(position).getName().equals("GROCERY")) {
                holder.nameView.setText(context.getResources().getString(R.string.GROCERY));
            } else if (getItem(position).getName().equals("COFFEE")) {
                holder.nameView.setText(context.getResources().getString(R.string.COFFEE));
            } else if (getItem(position).getName().equals("SWEETS")) {
                holder.nameView.setText(context.getResources().getString(R.string.SWEETS));
            } else if (getItem(position).getName().equals("AFRO-CARIBBEAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.AFRO_CARIBBEAN));
            } else if (getItem(position).getName().equals("MEDITERRANEAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.MEDITERRANEAN));
            } else if (getItem(position).getName().equals("GOURMET")) {
                holder.nameView.setText(context.getResources().getString(R.string.GOURMET));
            } else if (getItem(position).getName().equals("BBQ")) {
                holder.nameView.setText(context.getResources().getString(R.string.BBQ));
            } else if (getItem(position).getName().equals("FASTFOOD")) {
                holder.nameView.setText(context.getResources().getString(R.string.FASTFOOD));
            } else if (getItem(position).getName().equals("STEAKS")) {
                holder.nameView.setText(context.getResources().getString(R.string.STEAKS));
            } else if (getItem(position).getName().equals("CONVENIENCE")) {
                holder.nameView.setText(context.getResources().getString(R.string.CONVENIENCE));
            } else if (getItem(position).getName().equals("GROCERIES")) {
                holder.nameView.setText(context.getResources().getString(R.string.GROCERIES));
            } else if (getItem(position).getName().equals("BUTCHERS")) {
                holder.nameView.setText(context.getResources().getString(R.string.BUTCHERS));
            } else if (getItem(position).getName().equals("CAKES")) {
                holder.nameView.setText(context.getResources().getString(R.string.CAKES));
            } else if (getItem(position).getName().equals("NEWSAGENTS")) {
                holder.nameView.setText(context.getResources().getString(R.string.NEWSAGENTS));
            } else if (getItem(position).getName().equals("VEGAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.VEGAN));
            } else if (getItem(position).getName().equals("INTERNATIONAL")) {
                holder.nameView.setText(context.getResources().getString(R.string.INTERNATIONAL));
            } else if (getItem(position).getName().equals("EGYPTIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.EGYPTIAN));
            } else if (getItem(position).getName().equals("AFGHANI")) {
                holder.nameView.setText(context.getResources().getString(R.string.AFGHANI));
            } else if (getItem(position).getName().equals("ARABIC")) {
                holder.nameView.setText(context.getResources().getString(R.string.ARABIC));
            } else if (getItem(position).getName().equals("ALGERIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.ALGERIAN));
            } else if (getItem(position).getName().equals("ETHIOPIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.ETHIOPIAN));
            } else if (getItem(position).getName().equals("BOSNIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.BOSNIAN));
            } else if (getItem(position).getName().equals("INDONESIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.INDONESIAN));
            } else if (getItem(position).getName().equals("IRAQI")) {
                holder.nameView.setText(context.getResources().getString(R.string.IRAQI));
            } else if (getItem(position).getName().equals("YEMENI")) {
                holder.nameView.setText(context.getResources().getString(R.string.YEMENI));
            } else if (getItem(position).getName().equals("LEVANTINE")) {
                holder.nameView.setText(context.getResources().getString(R.string.LEVANTINE));
            } else if (getItem(position).getName().equals("MOROCCAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.MOROCCAN));
            } else if (getItem(position).getName().equals("NIGERIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.NIGERIAN));
            } else if (getItem(position).getName().equals("PERSIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.PERSIAN));
            } else if (getItem(position).getName().equals("SUDANESE")) {
                holder.nameView.setText(context.getResources().getString(R.string.SUDANESE));
            } else if (getItem(position).getName().equals("SYRIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.SYRIAN));
            } else if (getItem(position).getName().equals("TURKISH")) {
                holder.nameView.setText(context.getResources().getString(R.string.TURKISH));
            } else if (getItem(position).getName().equals("TUNISIAN")) {
                holder.nameView.setText(context.getResources().getString(R.string.TUNISIAN));
            } else if (getItem(position).getName().equals("UZBEKI")) {
                holder.nameView.setText(context.getResources().getString(R.string.UZBEKI));
            } else {
                // A name with no matching key, including one in a different case such as Chinese,
                // is shown as the raw name.
                holder.nameView.setText("" + getItem(position).getName());
            }
            // Set from the model on every bind because a recycled row still shows the previous
            // item's tick.
            holder.checkBox.setChecked(cuisineType.getSelected());

            //Add listener

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking or unticking any single cuisine clears the all option.
                    ckAll.setChecked(false);

                    // The click target is the checkbox itself, and findViewById also matches a
                    // view's own id, so this resolves to v.
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                    if (checkBox != null) {
                        // The model follows the checkbox state in every input mode.
                        cuisineType.setSelected(checkBox.isChecked());
                    }
                }
            });
        }


        //Override fonts
        if ("SHOP ALPHA".equals("SHOP BRAVO")) {
            Util.overrideFonts(context, convertView);
        } else if ("SHOP ALPHA".equals("SHOP CHARLIE")) {
            Util.overrideFontsBodoni(context, convertView);
        }else if ("SHOP ALPHA".equals("SHOP DELTA")) {
            Util.overrideFontsBaskerville(context, convertView);
        }

        // holder is assigned in two branches, so it is not effectively final; this final copy lets
        // the anonymous listener capture it.
        final RowViewHolder finalHolder = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click anywhere on the row toggles the checkbox and runs its listener, so the
                // model flag updates just as if the box itself were tapped.
                finalHolder.checkBox.performClick();
                ckAll.setChecked(false);
            }
        });


        return convertView;
    }

    /**
     * Holds the row's two child views so getView can rebind a recycled row without repeating the
     * lookups.
     */
    static class RowViewHolder {
        public TextView nameView;
        public CheckBox checkBox;
    }
}
