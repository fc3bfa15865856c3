/*
 * Lists the items of an order, one row per OrderItem, with quantity, name, instructions, a price
 * and the item's options. The name language follows activity.intLanguage: 2 and 3 pick the second
 * and third names, and any other value picks the first. Each bind recomputes the row price from
 * the product price plus its options and rebuilds the option list from scratch. As a result, the
 * shared price field and the container views carry nothing over between rows.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.norlarex.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class OrderSummaryAdapter extends BaseAdapter {
    private Context context;
    private Collection<OrderItem> orderItems;
    private Company company;
    private MainActivity activity;
    /**
     * Running total for the row being bound. getView resets it from the product price before
     * adding option prices.
     */
    private double price= 0.00;



    public OrderSummaryAdapter(Context context, Collection<OrderItem> orderItems, Company company, MainActivity activity) {
        this.context = context;
        this.orderItems = orderItems;
        this.company = company;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return orderItems == null ? 0 : orderItems.size();
    }

    @Override
    public OrderItem getItem(int position) {
        // Copies the collection to an array on each call; positions follow the collection's
        // iteration order.
        return (OrderItem) orderItems.toArray()[position];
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_basket, parent, false);
            holder.lnInstruction = (LinearLayout) convertView.findViewById(R.id.ln_instruction);
            holder.lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name_option_group);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tvQuantity = (TextView) convertView.findViewById(R.id.tv_quantity);
            holder.tvInstruction = (TextView) convertView.findViewById(R.id.tv_instruction);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }


        // Hides the instruction panel when the text is empty, so a recycled row does not keep
        // another item's instructions.
        if (getItem(position).getInstructions().length() > 0) {
            holder.lnInstruction.setVisibility(View.VISIBLE);
            holder.tvInstruction.setText("" + getItem(position).getInstructions());
        }else{
            holder.lnInstruction.setVisibility(View.GONE);
        }

        holder.tvQuantity.setText("" + getItem(position).getQuantity() + "x");


        // Compares fixed literals that differ, so as written the plain quantity set above stays.
        if("BRAND ALPHA".equals("BRAND GOLF")) {
            holder.tvQuantity.setText("" + Util.toPersianNumber(String.valueOf(getItem(position).getQuantity()))  + "x");
        }

        if (activity.intLanguage == 2) {
            holder.tvName.setText("" + getItem(position).getProduct().getName2());
        }else if(activity.intLanguage ==3){
            holder.tvName.setText("" + getItem(position).getProduct().getName3());
        }else{
            holder.tvName.setText("" + getItem(position).getProduct().getName1());
        }

        // Example: a product at 5.00 with options priced 1.50 and 0.50 ends at 7.00 after the loop
        // below.
        price = getItem(position).getProduct().getPrice().doubleValue();
        holder.tvPrice.setText("" + Util.convertStringCurrencyFomatter(company, getItem(position).getProduct().getPrice().doubleValue()));

        // Each option with a linked Option adds its price, and the label is rewritten with the
        // total so far.
        for (int i = 0;i < getItem(position).getOrderItemOptions().size();i++){
            OrderItemOption option  = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[i];
            if(option.getOption() != null) {
                price  = price + option.getOption().getPrice().doubleValue();
                holder.tvPrice.setText("" + Util.convertStringCurrencyFomatter(company, price));
            }else{
                // An option without a linked Option adds nothing. The label is rewritten with the
                // running total unless the product price prints as "0.00".
                if(!String.valueOf(getItem(position).getProduct().getPrice()).equals("0.00")) {
                    if(getItem(position).getProduct().getPrice() != null) {
                        holder.tvPrice.setText("" + Util.convertStringCurrencyFomatter(company, price));
                    }
                }
            }

        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // setMargins takes pixel values, not density-independent units.
        params.setMargins(10, 5, 0, 0);

        LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);
        linearLayout1.setLayoutParams(params);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(params);


        // Clearing first keeps options from an earlier bind of this recycled row from piling up.
        holder.lnContainer.removeAllViews();
        for (int i = 0;i < getItem(position).getOrderItemOptions().size();i++){
            OrderItemOption option  = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[i];

            // Options without a linked Option appear nowhere in the option list.
            if(option.getOption() != null) {


                //put textviews on nested linear layout
                if (option.getParentOption() == null) {

                    LinearLayout.LayoutParams paramsTextview = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );


                    // Top-level options, those with no parent, each get a " - " line.
                    TextView nestedTextViewParent = new TextView(context);
                    nestedTextViewParent.setLayoutParams(paramsTextview);

                    if (activity.intLanguage == 2) {
                        nestedTextViewParent.setText(" - " + option.getOption().getName2().toString());
                    }else if(activity.intLanguage ==3){
                        nestedTextViewParent.setText(" - " + option.getOption().getName3().toString());
                    }else{
                        nestedTextViewParent.setText(" - " + option.getOption().getName1().toString());
                    }

                    nestedTextViewParent.setTextSize(14);
                    nestedTextViewParent.setTextColor(context.getResources().getColor(R.color.black));

                    //put nested textviews on parent layout/ vertical layout
                    linearLayout.addView(nestedTextViewParent);
                }





                // Scans all options again for children whose parent id equals this option's id,
                // comparing ids as strings. This also runs for child options, so grandchildren
                // follow. Example: A (top), B (child of A) and C (child of B) render as - A, + B,
                // + C. A child whose parent is missing from the list is not shown.
                for (int j = 0;j < getItem(position).getOrderItemOptions().size();j++){

                    OrderItemOption childOption  = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[j];


                    if(childOption.getOption() != null) {
                        if (childOption.getParentOption() != null) {
                            if (childOption.getParentOption().getId().toString().equals(option.getOption().getId().toString())) {


                                LinearLayout.LayoutParams paramsTextview = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );


                                TextView nestedTextView = new TextView(context);
                                nestedTextView.setLayoutParams(paramsTextview);

                                if (activity.intLanguage == 2) {
                                    nestedTextView.setText("     + " + childOption.getOption().getName2().toString());
                                }else if(activity.intLanguage ==3){
                                    nestedTextView.setText("     + " + childOption.getOption().getName3().toString());
                                }else{
                                    nestedTextView.setText("     + " + childOption.getOption().getName1().toString());
                                }
                                nestedTextView.setTextSize(14);
                                nestedTextView.setTextColor(context.getResources().getColor(R.color.black));

                                //put nested textviews on parent layout/ vertical layout
                                linearLayout.addView(nestedTextView);



                            }
                        }
                    }
                }

            }
        }

            //put the linearLayout to the placeholder/ nested grp parent layout
        holder.lnContainer.addView(linearLayout);

        // Fixed literals that differ, so as written none of the three font overrides runs.
        if("BRAND ALPHA".equals("BRAND ECHO")) {
            Util.overrideFonts(context,convertView);
        }
        if("BRAND ALPHA".equals("BRAND CHARLIE")) {
            Util.overrideFontsBodoni(context,convertView);
        }
        if("BRAND ALPHA".equals("BRAND FOXTROT")) {
            Util.overrideFontsBaskerville(context,convertView);
        }
        return convertView;
    }

    /**
     * Caches one row's views in its tag so reuse skips the lookups.
     */
    class ViewHolder{
        LinearLayout lnInstruction;
        LinearLayout lnContainer;
        TextView tvName;
        TextView tvPrice;
        TextView tvQuantity;
        TextView tvInstruction;
    }
}
