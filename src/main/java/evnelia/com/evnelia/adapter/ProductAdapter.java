/*
 * Shows a collection of menu products as list rows with photo, name, price and description. The
 * text language is chosen per row by comparing activity.languageCountry with the menu's second and
 * third languages, falling back to the first name and the default description. Prices are
 * formatted with the activity's company settings. Each optional part is hidden when it has no
 * value, and every branch sets visibility explicitly, so recycled rows do not keep a previous
 * product's state.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Product;
import com.norlarex.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class ProductAdapter extends BaseAdapter {
    private Context context;
    private Collection<Product> products;
    private MainActivity activity;
    private Menu menu;

    /**
     * The menu supplies only the language codes; the products are listed in the order given.
     */
    public ProductAdapter(Context context, Collection<Product> products, MainActivity activity, Menu menu) {
        this.context = context;
        this.products = products;
        this.activity = activity;
        this.menu = menu;
    }

    @Override
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public Product getItem(int position) {
        // Copies the collection to an array on each call, so positions follow its iteration order.
        return (Product) products.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false);
            holder.imgProduct = (ImageView) convertView.findViewById(R.id.img_product);
            holder.itemName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.itemPrice = (TextView) convertView.findViewById(R.id.tv_price);
            holder.itemDescription = (TextView) convertView.findViewById(R.id.tv_description);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        String pictureURL = getItem(position).getProductPhotoUrl();


        // Rows without a photo hide the image. The branch that loads a photo sets the view
        // back to VISIBLE, so a recycled row hidden earlier shows the photo again.
        if(pictureURL != null) {
            if (!pictureURL.isEmpty() && pictureURL.length() > 0) {
                holder.imgProduct.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(pictureURL)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .into(holder.imgProduct);
            }else{
                holder.imgProduct.setVisibility(View.GONE);
            }
        }else{
            holder.imgProduct.setVisibility(View.GONE);
        }


        // If the menu's second and third languages are equal, the second wins because it is
        // checked first.
        if(activity.languageCountry.equals(menu.getLanguage2())){
            holder.itemName.setText(getItem(position).getName2());
        }else if (activity.languageCountry.equals(menu.getLanguage3())) {
            holder.itemName.setText(getItem(position).getName3());
        }else {
            holder.itemName.setText(getItem(position).getName1());
        }


        // A zero price hides the label, whatever its scale.
        if(getItem(position).getPrice().doubleValue() == 0){
            holder.itemPrice.setVisibility(View.GONE);
        }else {
            holder.itemPrice.setVisibility(View.VISIBLE);
            // Visibility is reset to VISIBLE because a recycled row may have been hidden for a
            // zero-priced product.
            holder.itemPrice.setText("" + Util.convertStringCurrencyFomatter(activity.company, getItem(position).getPrice().doubleValue()));
        }


        // Uses the same language choice as the name. A null or empty description for the chosen
        // language hides the view, even when another language has text.
        if(activity.languageCountry.equals(menu.getLanguage2())){
            if(getItem(position).getDescription2() != null) {
                if (!getItem(position).getDescription2().equals("")) {
                    holder.itemDescription.setVisibility(View.VISIBLE);
                    holder.itemDescription.setText(getItem(position).getDescription2());
                } else {
                    holder.itemDescription.setVisibility(View.GONE);
                }
            }else{
                holder.itemDescription.setVisibility(View.GONE);
            }
        }else if (activity.languageCountry.equals(menu.getLanguage3())) {
            if(getItem(position).getDescription3() != null) {
                if (!getItem(position).getDescription3().equals("")) {
                    holder.itemDescription.setVisibility(View.VISIBLE);
                    holder.itemDescription.setText(getItem(position).getDescription3());
                } else {
                    holder.itemDescription.setVisibility(View.GONE);
                }
            }else{
                holder.itemDescription.setVisibility(View.GONE);
            }
        }else {
            if(getItem(position).getDescription() != null) {
                if (!getItem(position).getDescription().equals("")) {
                    holder.itemDescription.setVisibility(View.VISIBLE);
                    holder.itemDescription.setText(getItem(position).getDescription());
                } else {
                    holder.itemDescription.setVisibility(View.GONE);
                }
            }else {
                holder.itemDescription.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class ViewHolder{
        ImageView imgProduct;
        TextView itemName;
        TextView itemPrice;
        TextView itemDescription;
    }
}
