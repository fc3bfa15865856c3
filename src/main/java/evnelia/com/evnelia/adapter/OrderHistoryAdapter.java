/*
 * Shows a customer's past orders as list rows and lets a row start a re-order. getView pairs each
 * order with the branch at the same position in the branches collection, so both collections must
 * follow the same order and branches must be at least as long. A re-order click runs getMenu,
 * which shows a blocking progress dialog and fetches the branch menu off the main thread. On
 * success getCustomerOrderById fetches the full order, opens a BasketDialog from its items and
 * closes the progress dialog. Both steps share the mProgressBar field: getMenu sets it, and the
 * second step cancels it.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.CustomerOrderService;
import com.selnenix.core.service.MenuService;
import com.selnenix.evnelia.util.Constants;
import com.google.gson.Gson;
import com.norlarex.R;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.util.Util;

public class OrderHistoryAdapter extends BaseAdapter {
    /**
     * Each getView call writes the chosen logo URL here just before reading it back.
     */
    private String locationWebLogoUrl;
    private Context context;
    private Collection<CustomerOrder> customerOrders;
    /**
     * Read by position alongside customerOrders, so element i is taken as the branch of order i.
     */
    private Collection<Branch> branches;
    private Company company;
    /**
     * Created by getMenu on each re-order click and cancelled when the last async step ends. A
     * second click replaces the reference.
     */
    private ProgressDialog mProgressBar;

    public OrderHistoryAdapter(Context context, Collection<CustomerOrder> customerOrders, Collection<Branch> branches, Company company) {
        this.context = context;
        this.customerOrders = customerOrders;
        this.branches = branches;
        this.company = company;
    }

    @Override
    public int getCount() {
        return customerOrders == null ? 0 : customerOrders.size();
    }

    @Override
    public CustomerOrder getItem(int position) {
        // Copies the collection to an array on each call, so positions follow the collection's
        // iteration order. A position at or past getCount throws ArrayIndexOutOfBoundsException.
        return (CustomerOrder) customerOrders.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views are looked up once. Recycled rows reuse the
        // ViewHolder stored in the tag.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history_order, parent, false);
            holder.imgLogo = (ImageView) convertView.findViewById(R.id.img_picture);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvOrderDate = (TextView) convertView.findViewById(R.id.tv_order_date);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tvReOrder = (TextView) convertView.findViewById(R.id.tv_reorder);
            holder.tvPaymentType = (TextView) convertView.findViewById(R.id.tv_payment_type);
            // Compares fixed string literals that differ, so as written the re-order label is set
            // INVISIBLE on each inflated row.
            if("BRAND ALPHA".equals("BRAND BRAVO") || "BRAND ALPHA".equals("BRAND CHARLIE") || "BRAND ALPHA".equals("BRAND DELTA")) {
                holder.tvReOrder.setVisibility(View.VISIBLE);
            } else {
                holder.tvReOrder.setVisibility(View.INVISIBLE);
            }
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        // Uses the same index as the order. A branches collection shorter than the orders throws
        // here.
        Branch branch = (Branch) branches.toArray()[position];

        holder.tvName.setText(branch.getName().toString());


        // Restaurant companies show the company logo on every row; otherwise each row shows its
        // own branch logo. When no URL is set, the row shows the placeholder image.
        Picasso.with(context).cancelRequest(holder.imgLogo);
        // Clearing any pending load and resetting the image first keeps a recycled row from
        // showing the previous order's logo when the new one has no URL.
        holder.imgLogo.setImageResource(R.drawable.no_image);
        if(company != null && company.getCompanyType() != null && company.getCompanyType().equals("RESTAURANT")){
            if (company.getLocationWebLogoUrl() != null){
                locationWebLogoUrl = company.getLocationWebLogoUrl();
                if(!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length()>0) {
                    Picasso.with(context)
                            .load(locationWebLogoUrl)
                            .fit()
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .into(holder.imgLogo);
                }
            }
        }else{
            if (branch.getLocationWebLogoUrl() != null){
                locationWebLogoUrl = branch.getLocationWebLogoUrl();
                if(!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length()>0) {
                    Picasso.with(context)
                            .load(locationWebLogoUrl)
                            .fit()
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .into(holder.imgLogo);
                }
            }
        }
        // Parsing and formatting use the same pattern, so the label shows only year-month-day.
        // parse reads from the start of the order date's string and ignores trailing text such as
        // a time part.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Fallback value: if parsing fails, the row shows the current date instead.
        Date convertedCurrentDate = new Date();
        try {
            convertedCurrentDate = simpleDateFormat.parse(getItem(position).getOrderDate().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.tvOrderDate.setText(""+simpleDateFormat.format(convertedCurrentDate));
        // The plain order status is set first; the confirmation block below may overwrite it.
        holder.tvStatus.setText(getItem(position).getOrderStatus().toString());

        // Only branches with this setting show the coloured confirmation status. A status value
        // not listed below keeps the plain order status text, and AUTOCONFIRMED shows the
        // processed string.
        if(branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")){
            if("PENDING".equals(getItem(position).getOrderConfirmationStatus().toString())){
                holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='#FFA500'>"+context.getResources().getString(R.string.pending)+"</font>"));
            }else if("ACCEPTED".equals(getItem(position).getOrderConfirmationStatus().toString())){
                holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='green'>"+context.getResources().getString(R.string.accepted)+"</font>"));
            }else if("REJECTED".equals(getItem(position).getOrderConfirmationStatus().toString())){
                holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='red'>"+context.getResources().getString(R.string.rejected)+"</font>"));
            }else if("SUBMITTED".equals(getItem(position).getOrderConfirmationStatus().toString())){
                holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='green'>"+context.getResources().getString(R.string.submitted)+"</font>"));
            }else if("AUTOCONFIRMED".equals(getItem(position).getOrderConfirmationStatus().toString())){
                holder.tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='green'>"+context.getResources().getString(R.string.processed)+"</font>"));
            }
        }

        // CASH and CARD map to localized labels. Any other payment type is shown as its raw value
        // after the label.
        if(getItem(position).getPaymentType().equals("CASH")) {
            holder.tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + context.getResources().getString(R.string.cash));
        }else if(getItem(position).getPaymentType().equals("CARD")) {
            holder.tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + context.getResources().getString(R.string.card_paid));

        }else {
            holder.tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + getItem(position).getPaymentType());
        }

        double subTotal = getItem(position).getSubTotal().doubleValue();
        double initialDeliveryCharge = getItem(position).getDeliveryCharge().doubleValue();
        double discount = getItem(position).getOrderDiscount().doubleValue();
        double surCharge = getItem(position).getSurCharge().doubleValue();
        // Only the subtotal is shown, formatted with the company's currency settings.
        holder.tvPrice.setText(Util.convertStringCurrencyFomatter(company, subTotal));

        // A new listener is set on each bind and captures this row's position, so a recycled view
        // re-orders the order it currently shows.
        holder.tvReOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMenu(position);
            }
        });

        /**
         * Override Default Fonts
         */
        if("BRAND ALPHA".equals("BRAND ECHO")) {
            // The three font checks compare fixed literals that differ, so as written no font
            // override runs.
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
     * First re-order step. It shows a non-cancelable progress dialog, fetches the branch's menu in
     * the background using Constants.MENU_ACTIVE and Constants.MENU_ARCHIVE, then passes the
     * order, menu and branch to getCustomerOrderById.
     */
    private void getMenu(final int position) {
        final Branch branch = (Branch) branches.toArray()[position];
        // Fetch the branch menu in the background, then load the order for re-ordering
        mProgressBar = new ProgressDialog(context);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage("Waiting ...");
        mProgressBar.show();
        final MenuService menuService = new MenuService();
        // Each click builds its own service and RestTemplate; nothing is shared between clicks.
        menuService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void,Void,Menu>(){
            @Override
            protected Menu doInBackground(Void... params) {
                try{
                    // Any exception is printed and turned into a null result, which onPostExecute
                    // reports with a toast.
                    return menuService.findMenuByBranchId(branch.getId(), Constants.MENU_ACTIVE, Constants.MENU_ARCHIVE);
                }catch (final Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Menu menu) {
                if(menu != null){
                    // The progress dialog stays open here, and getCustomerOrderById cancels it
                    // once the order fetch ends. The branch is read again by position when this
                    // callback runs.
                    getCustomerOrderById(getItem(position), menu, (Branch) branches.toArray()[position]);
                }else{
                    // The progress dialog must be dismissed on this path as well, since it cannot
                    // be cancelled by the user.
                    mProgressBar.cancel();
                    Toast.makeText(context,"Reponse Error",Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Second re-order step. It reloads the order by id to get its current items, then opens the
     * basket from them. It cancels mProgressBar on each result path, so it must run after getMenu
     * has created that dialog.
     */
    private void getCustomerOrderById(final CustomerOrder customerOrder, final Menu menu, final Branch branch) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        customerOrderService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void,Void,CustomerOrder>(){
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try{
                    // The row's order supplies only the id; the fetched order replaces it in
                    // onPostExecute.
                    return customerOrderService.findById(customerOrder.getId());
                }catch (final Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrder) {
                if(customerOrder != null){

                    // Starts false and is set only by the comparison for the item that opens the
                    // basket.
                    boolean isChange=false;

                    Collection<OrderItem> orderItems = customerOrder.getOrderItems();

                    Gson gson = new Gson();
                    // Open the basket at the first order item whose category is in the menu;
                    // flag it when the item's name or price no longer matches the menu product
                    for(Category category : menu.getCategories()){
                        for(Product product : category.getProducts()){
                            for (final OrderItem orderItem : orderItems){
                                // Matching is by category id only; the first item in any menu
                                // category opens the basket, and the loop returns at once. So
                                // isChange reflects only the pair compared before that return.
                                if(orderItem.getProduct().getCategoryId().toString().equals(product.getCategoryId().toString())){

                                    // Prices are compared as strings, so "5.0" and "5.00" count as
                                    // different and set the isChange flag.
                                    if(!orderItem.getProduct().getName().equals(product.getName())||
                                            !orderItem.getProduct().getPrice().toString().equals(product.getPrice().toString())){
                                        isChange=true;
                                    }


                                    // Requires context to be a FragmentActivity; any other Context
                                    // throws ClassCastException here.
                                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                                    // The basket receives the fetched order's items, the row's
                                    // branch and the isChange flag.
                                    BasketDialog basketDialog = new BasketDialog(customerOrder.getOrderItems(),
                                            branch, true,isChange);
                                    basketDialog.show(fm, "basket_dialog");
                                    mProgressBar.cancel();
                                    return;
                                }
                            }
                        }
                    }
                    // Reached when no order item's category appears in the menu, or when the menu
                    // or order has no entries. The progress dialog closes and no basket opens.
                    mProgressBar.cancel();
                }else {
                    Toast.makeText(context,"RESPONSE ERROR",Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Caches one row's views in the row's tag, so getView skips findViewById when a row is reused.
     */
    class ViewHolder {
        ImageView imgLogo;
        TextView tvName;
        TextView tvOrderDate;
        TextView tvPrice;
        TextView tvStatus;
        TextView tvReOrder;
        TextView tvPaymentType;
    }
}
