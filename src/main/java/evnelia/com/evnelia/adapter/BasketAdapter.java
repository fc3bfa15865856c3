/*
 * Renders each order item of a basket as a list row. A row shows the quantity, the product name in
 * the language chosen by MainActivity.intLanguage, a price that adds up the chosen options, the
 * instruction text and an indented tree of top-level options with their child options. Items live
 * in a Collection and are reached by position through toArray, so row order follows the
 * collection's iteration order. When isDelete is set, a delete control removes the item from that
 * same collection, hands the reduced collection to the AddItemListener singleton and then asks it
 * to refresh the basket.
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
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

public class BasketAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so deletions from a row change the caller's collection directly.
     */
    private Collection<OrderItem> orderItems;
    private Company company;
    private boolean isDelete;
    /**
     * Read only for intLanguage: 2 selects name2, 3 selects name3, and any other value selects
     * name1.
     */
    private MainActivity activity;
    /**
     * Scratch total shared across getView calls. It is reset to the product price at the start of
     * each row, so it only ever holds the row currently being bound.
     */
    private double price=0;


    public BasketAdapter(Context context, Collection<OrderItem> orderItems, Company company, boolean isDelete, MainActivity activity) {
        this.context = context;
        this.orderItems = orderItems;
        this.company = company;
        this.isDelete = isDelete;
        this.activity=activity;
    }

    @Override
    public int getCount() {
        // A null collection yields zero rows.
        return orderItems == null ? 0 : orderItems.size();
    }

    @Override
    public OrderItem getItem(int position) {
        // Builds an array of the whole collection on every call, so each lookup costs O(n), and
        // getView calls it many times per row.
        return (OrderItem) orderItems.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
       final ViewHolder holder;
        // With no recycled row, a new one is inflated and its child views are cached in a
        // ViewHolder stored as the tag. A recycled row reuses that holder.
        if (view == null) {

            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_basket, parent, false);
            holder.lnInstruction =  (LinearLayout) view.findViewById(R.id.ln_instruction);
            holder.lnContainer =  (LinearLayout) view.findViewById(R.id.ln_container);
            holder.lnDelete =  (LinearLayout) view.findViewById(R.id.ln_delete);
            holder.tvName =  (TextView) view.findViewById(R.id.tv_name_option_group);
            holder.tvPrice =  (TextView) view.findViewById(R.id.tv_price);
            holder.tvQuantity =  (TextView) view.findViewById(R.id.tv_quantity);
            holder.tvInstruction =  (TextView) view.findViewById(R.id.tv_instruction);
            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) view.getTag();
        }
        // The instruction area is hidden when the instructions string is empty.
        if (getItem(position).getInstructions().length() > 0) {
            holder.lnInstruction.setVisibility(View.VISIBLE);
            holder.tvInstruction.setText("" + getItem(position).getInstructions());
        }else{
            holder.lnInstruction.setVisibility(View.GONE);
        }

        // Shows, for example, 2 as "2x".
        holder.tvQuantity.setText(getItem(position).getQuantity() + "x");


        if("XIONGMAO".equals("JUJE EXPRESS")) {

            holder.tvQuantity.setText(Util.toPersianNumber(String.valueOf(getItem(position).getQuantity())) + "x");

        }
        if(activity.intLanguage==2) {

            holder.tvName.setText("" + getItem(position).getProduct().getName2());
        }
        else if(activity.intLanguage==3){

            holder.tvName.setText("" + getItem(position).getProduct().getName3());

        }else {

            holder.tvName.setText("" + getItem(position).getProduct().getName1());
        }
        // The total starts at the base price, and the label first shows that base price before any
        // options are added.
        price=getItem(position).getProduct().getPrice().doubleValue();
            holder.tvPrice.setText(Util.convertStringCurrencyFomatter(company, getItem(position).getProduct().getPrice().doubleValue()));



        // Entries without an Option do not change the running total. They only rewrite the label
        // with the running total.
        for(int i = 0; i < getItem(position).getOrderItemOptions().size(); i++) {



            OrderItemOption option = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[i];

            if(option.getOption()!=null) {
                // Every entry with an Option adds to the total, child options included. For
                // example, a 5.00 base with options at 1.50 and 0.50 labels 6.50 and then 7.00, so
                // the final label is 7.00.
                price=price+option.getOption().getPrice().doubleValue();
                holder.tvPrice.setText(Util.convertStringCurrencyFomatter(company, price));


            }else {

                // set product price
                if(!String.valueOf(getItem(position).getProduct().getPrice()).equals("0.00") && getItem(position).getProduct().getPrice()!=null){
                    holder.tvPrice.setText(Util.convertStringCurrencyFomatter(company, price));

                }

            }


        }
        // One params object is shared by both containers: 10 px left margin, 5 px top margin and
        // full width.
        LinearLayout.LayoutParams lp_LinearLayoutOption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp_LinearLayoutOption.setMargins(10, 5, 0, 0);

        LinearLayout lnOption = new LinearLayout(context);
        lnOption.setOrientation(LinearLayout.VERTICAL);
        lnOption.setLayoutParams(lp_LinearLayoutOption);
             LinearLayout lnMainOption = new LinearLayout(context);
        lnMainOption.setOrientation(LinearLayout.VERTICAL);
        lnMainOption.setLayoutParams(lp_LinearLayoutOption);
        // A recycled row may still hold option views from another item; clearing them first keeps
        // lines from piling up.
        holder.lnContainer.removeAllViews();
        // Each entry with no parent gets a " - name" line. For every entry with an Option, the
        // inner scan then adds a "     + name" line for each entry whose parent id matches. For
        // example, A with no parent and B under A give " - A" followed by "     + B".
        for(int i = 0; i < getItem(position).getOrderItemOptions().size(); i++) {

            OrderItemOption option = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[i];

            if(option.getOption()!=null) {

                if (option.getParentOption() == null) {
                    LinearLayout.LayoutParams lp_TextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView tv = new TextView(context);
                    tv.setLayoutParams(lp_TextView);

                    if(activity.intLanguage==2) {
                        tv.setText(" - " + option.getOption().getName2().toString());
                    } else if(activity.intLanguage==3) {
                        tv.setText(" - " + option.getOption().getName3().toString());
                    }else {
                        tv.setText(" - " + option.getOption().getName1().toString());

                    }
                    tv.setTextSize(14);
                    tv.setTextColor(context.getResources().getColor(R.color.black));
                    lnOption.addView(tv);
                }

                for (int j = 0; j < getItem(position).getOrderItemOptions().size(); j++) {

                    OrderItemOption child = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[j];

                    if (child.getOption() != null) {
                        if (child.getParentOption() != null ) {
                            // Ids are compared through their string forms, so equal ids on
                            // different object instances still match.
                            if(child.getParentOption().getId().toString().equals(option.getOption().getId().toString())) {
                            LinearLayout.LayoutParams lp_TextView1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            TextView tvChild = new TextView(context);
                            tvChild.setLayoutParams(lp_TextView1);
                            if(activity.intLanguage==2) {
                                tvChild.setText("     + " + child.getOption().getName2().toString());
                            }else if(activity.intLanguage==3){
                                tvChild.setText("     + " + child.getOption().getName3().toString());
                            }
                            else{
                                tvChild.setText("     + " + child.getOption().getName1().toString());
                            }
                            tvChild.setTextSize(14);
                            tvChild.setTextColor(context.getResources().getColor(R.color.black));
                            lnOption.addView(tvChild);
                            }
                        }
                    }
                }
            }
        }

        holder.lnContainer.addView(lnOption);
        holder.lnContainer.addView(lnMainOption);
        if (isDelete) {
            holder.lnDelete.setVisibility(View.VISIBLE);
        } else {
            holder.lnDelete.setVisibility(View.GONE);
        }

        // A fresh listener is set on each bind so that it captures this row's position rather than
        // that of a row the view showed before.
        holder.lnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the item found at this position at click time, using the collection's
                // own equality, and then hands the reduced collection to the listener before
                // calling setBasket.
                orderItems.remove(getItem(position));
                AddItemListener.getIntance().deleteItem(orderItems);
                AddItemListener.getIntance().setBasket();
            }
        });
        if("XIONGMAO".equals("FERAS SWEETS")){
            Util.overrideFonts(context,view);
        }
        if("XIONGMAO".equals("MERGELLINA")){
            Util.overrideFontsBodoni(context,view);
        }

        if("XIONGMAO".equals("MELANZANA")){
            Util.overrideFontsBaskerville(context,view);
        }
        return view;
    }

    /**
     * Caches child view lookups per row so that recycled rows skip findViewById.
     */
    class ViewHolder {
        LinearLayout lnInstruction,lnContainer,lnDelete;
        TextView tvName,tvPrice,tvQuantity,tvInstruction;
    }

}
