/*
 * Binds a list of branches to rows of a ListView, one row per branch, and hands the tapped branch
 * to MainActivity. getView reuses rows through a ViewHolder and fills each one from the branch: an
 * open or closed badge, a star rating read from location metadata, order-type and payment icons, a
 * discount badge, an address line, a rounded logo loaded by Picasso, and a delivery fee and
 * minimum order. The fee and minimum are worked out differently for each of the company's delivery
 * zone types. They use the search postcode, city and area given to the constructor, and ZIPCODE2
 * splits the postcode with the outward and inward helpers at the end. The company object supplies
 * both the zone type and the currency format used for every amount shown.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.rule.OrderDiscountRule;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.norlarex.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class SelectStoreAdapter extends BaseAdapter{
    /**
     * Used to inflate row layouts, read strings, colours and drawables, and give Picasso its
     * context.
     */
    private Context context;
    /**
     * Kept as the collection passed in. Positions follow its iteration order, because getItem
     * indexes an array built from it.
     */
    private Collection<Branch> branches;
    private Company company;
    /**
     * Search inputs for zone matching: the postcode serves ZIPCODE and ZIPCODE2, and city and area
     * serve CITYAREA. The constructor overwrites these empty defaults with whatever it is given.
     */
    private String postCodeSearch = "";
    private String strCity = "";
    private String strArea = "";
    /**
     * Scratch field that getView overwrites for each row before loading the logo. It carries no
     * value from one row to the next that is used.
     */
    private String locationWebLogoUrl;
    private ProgressDialog mProgressBar;
    /**
     * Receives the tapped branch in its branch field and through findBranch.
     */
    private MainActivity activity;
    private ListView listView;
    /**
     * One rounded-corner Picasso transformation, with a 10dp radius, no border and no oval, shared
     * by every logo load in this adapter.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(10)
            .oval(false)
            .build();
    /**
     * When true, every row hides its open/closed label.
     */
    private boolean hasBannerOpen = false;

    /**
     * Stores the arguments by reference without copying them, so later changes to the branch
     * collection show up in getCount and getItem.
     */
    public SelectStoreAdapter(Context context, Collection<Branch> branches, Company company, String postCodeSearch,
                              String city, String area, MainActivity activity, ListView listView, boolean hasBannerOpen){
        super();
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCodeSearch;
        this.strCity = city;
        this.strArea = area;
        this.activity = activity;
        this.listView = listView;
        this.hasBannerOpen = hasBannerOpen;
    }

    @Override
    public int getCount() {
        // A null collection counts as zero rows, so the list shows nothing instead of failing.
        return branches == null ? 0 : branches.size();
    }

    @Override
    public Branch getItem(int position) {
        // Converts the collection to an array on every call and picks the element at position,
        // which must lie between zero and getCount() minus one. getView calls this many times per
        // row, each time rebuilding the array.
        return (Branch) branches.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the collection changes
        // order or size.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Each visibility touched below is set in both of its branches, because a recycled row
        // keeps the state left by whichever branch it showed before.
        final ViewHolder viewHolder;
        if(view == null){
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated against the parent for correct layout params but not attached, since the
            // ListView attaches the returned view itself.
            view = layoutInflater.inflate(R.layout.item_select_store, parent, false);
            viewHolder.imgLogo = (ImageView) view.findViewById(R.id.img_picture);
            viewHolder.imgDelivery = (ImageView) view.findViewById(R.id.img_delivery);
            viewHolder.imgCollection = (ImageView) view.findViewById(R.id.img_collection);
            viewHolder.imgCard = (ImageView) view.findViewById(R.id.img_card);
            viewHolder.imgCash = (ImageView) view.findViewById(R.id.img_cash);
            viewHolder.viewPaymentMethod = view.findViewById(R.id.view_paymentMethod);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.tvAddress = (TextView) view.findViewById(R.id.tv_address);
            viewHolder.tvDeliveryFee = (TextView) view.findViewById(R.id.tv_delivery_fee);
            viewHolder.tvMinOrder = (TextView) view.findViewById(R.id.tv_min_order);
            viewHolder.tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
            viewHolder.tvIsOpen = (TextView) view.findViewById(R.id.tv_is_open);
            viewHolder.tvStartOrder = (TextView) view.findViewById(R.id.tv_start_order);
            viewHolder.imgDisclosure = (ImageView) view.findViewById(R.id.img_disclosure);
            viewHolder.lnReviews = (LinearLayout) view.findViewById(R.id.ln_reviews);
            viewHolder.lnMinOrder = (LinearLayout) view.findViewById(R.id.ln_min_order);
            viewHolder.ratingBar = (RatingBar)view.findViewById(R.id.rate_num_star);
            viewHolder.tvCountReviews = (TextView)view.findViewById(R.id.tv_count_reviews);
            // The holder rides on the view's tag, so a recycled view skips all the findViewById
            // lookups above.
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }
        if("XIONGMAO".equals("NORTHWIND DESSERTS")){
            Util.overrideFonts(context, view);
        }
        if("XIONGMAO".equals("MERGELLINA")){
            Util.overrideFontsBodoni(context, view);
        }
        if("XIONGMAO".equals("MELANZANA")){
            Util.overrideFontsBaskerville(context, view);
        }
        // A banner hides the label, but the text and colour below are still set so the row is
        // correct if it is later reused without the banner.
        if (hasBannerOpen == true) {
            viewHolder.tvIsOpen.setVisibility(View.GONE);
        } else {
            viewHolder.tvIsOpen.setVisibility(View.VISIBLE);
        }
        // Util.checkBranchOpen decides the state: open gives the store_open text on green, closed
        // gives store_close on red.
        if (Util.checkBranchOpen(getItem(position))) {
            viewHolder.tvIsOpen.setText(context.getResources().getString(R.string.store_open));
            viewHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.green));
        } else {
            viewHolder.tvIsOpen.setText(context.getResources().getString(R.string.store_close));
            viewHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.red));
        }

        // Both values stay null until a metadata entry with the matching name is found. If a name
        // appears more than once, the last one wins. A non-numeric value makes valueOf throw
        // NumberFormatException.
        Integer reviewCount = null;
        Double averageScore = null;
        Collection<LocationMetaData> locationMetaDataList = getItem(position).getLocationMetaDatas();
        for (LocationMetaData locationMetaData : locationMetaDataList) {
            if (locationMetaData.getParamName().equals("reviewCount")) {
                reviewCount = Integer.valueOf(locationMetaData.getParamValue());
            }
            if (locationMetaData.getParamName().equals("averageReviewScore")) {
                averageScore = Double.valueOf(locationMetaData.getParamValue());
            }
        }

        // The reviews block shows only when both metadata values were found and the branch reports
        // that it has reviews. For example, averageReviewScore "4.5" and reviewCount "12" give 4.5
        // stars and the text "(12)".
        if (reviewCount != null && averageScore != null && getItem(position).getHasReviews()) {
            viewHolder.lnReviews.setVisibility(View.VISIBLE);
            viewHolder.ratingBar.setRating(averageScore.floatValue());
            viewHolder.tvCountReviews.setText("("+reviewCount+")");
        } else {
            viewHolder.lnReviews.setVisibility(View.GONE);
        }
        // Collects distinct order types and payment types, in first-seen order. For example,
        // methods (DELIVERY, CARD), (DELIVERY, CASH) and (COLLECTION, CASH) give the order list
        // [DELIVERY, COLLECTION] and the payment list [CARD, CASH]. A null collection leaves both
        // lists empty.
        Collection<PaymentMethod> paymentMethods = getItem(position).getPaymentMethods();
        List<String> orderTypeList = new ArrayList<>();
        List<String> paymentTypeList = new ArrayList<>();
        if (paymentMethods != null) {
            for(int i = 0; i < paymentMethods.size(); i++) {
                // Rebuilds the array on each pass to reach the i-th element, since a Collection
                // has no index access.
                PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();
                if(!orderTypeList.contains(orderType)){
                    orderTypeList.add(orderType);
                }
                if(!paymentTypeList.contains(paymentType)){
                    paymentTypeList.add(paymentType);
                }
            }
        }
        // Each icon is shown or hidden purely by whether its exact upper-case code is in the
        // collected lists.
        if (!orderTypeList.contains("DELIVERY")) {
            viewHolder.imgDelivery.setVisibility(View.GONE);
        } else {
            viewHolder.imgDelivery.setVisibility(View.VISIBLE);
        }
        if (!orderTypeList.contains("COLLECTION")) {
            viewHolder.imgCollection.setVisibility(View.GONE);
        } else {
            viewHolder.imgCollection.setVisibility(View.VISIBLE);
        }
        if (paymentTypeList.contains("CARD") && !"XIONGMAO".equals("HIFOOD")) {
            viewHolder.imgCard.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgCard.setVisibility(View.GONE);
        }
        if (!paymentTypeList.contains("CASH")) {
            viewHolder.imgCash.setVisibility(View.GONE);
        } else {
            viewHolder.imgCash.setVisibility(View.VISIBLE);
        }
        // The container for the icons hides only when both lists are empty, for example when the
        // branch has no payment methods.
        if (orderTypeList.size() == 0 && paymentTypeList.size() == 0) {
            viewHolder.viewPaymentMethod.setVisibility(View.GONE);
        } else {
            viewHolder.viewPaymentMethod.setVisibility(View.VISIBLE);
        }
        if ("XIONGMAO".equals("HAPPYVIEW")) {
            viewHolder.tvStartOrder.setVisibility(View.VISIBLE);
            viewHolder.imgDisclosure.setVisibility(View.GONE);
        } else {
            // By default the start-order label is hidden and the disclosure arrow is shown. A
            // branch with at least one discount rule swaps them, so the label becomes a
            // white-on-red discount badge.
            viewHolder.tvStartOrder.setVisibility(View.GONE);
            viewHolder.imgDisclosure.setVisibility(View.VISIBLE);
            if (getItem(position).getOrderDiscountRules() != null && getItem(position).getOrderDiscountRules().size() > 0) {
                viewHolder.tvStartOrder.setVisibility(View.VISIBLE);
                viewHolder.imgDisclosure.setVisibility(View.GONE);
                viewHolder.tvStartOrder.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.tvStartOrder.setBackground(context.getResources().getDrawable(R.drawable.box_red));
                // Only the first rule in the collection's iteration order is shown.
                OrderDiscountRule orderDiscountRule = (OrderDiscountRule) getItem(position).getOrderDiscountRules().toArray()[0];
                // Charge mode 1 treats the discount as a fixed amount in the company currency
                // followed by " OFF". Any other mode treats it as a fraction: 0.15 becomes
                // round(15.0) = 15 and reads "15% OFF".
                if (orderDiscountRule.getChargeMode() == 1) {
                    viewHolder.tvStartOrder.setText(Util.convertStringCurrencyFomatter(company, orderDiscountRule.getDiscount().doubleValue()) + " OFF");
                } else {
                    viewHolder.tvStartOrder.setText(Math.round(orderDiscountRule.getDiscount().floatValue()*100) + "% OFF");
                }
            }
        }
        // Collects the text shown in tvAddress. If neither branch below runs, it stays empty and
        // clears the address text.
        StringBuffer cuisineString = new StringBuffer();
        if ("RESTAURANT".equals("PORTAL")) {
            Collection<CuisineType> cuisineTypes = getItem(position).getCuisineTypes();
            for (int i = 0; i < cuisineTypes.size(); i++) {
                CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                // Each known cuisine code maps to its localized string resource. An unrecognised
                // name, including the spelling "VEGETERIAN" if it is not sent as such, is appended
                // exactly as received.
                if (cuisineType.getName().equals("CHINESE")) {
                    cuisineString.append(context.getResources().getString(R.string.CHINESE));
                } else if (cuisineType.getName().equals("PIZZA")) {
                    cuisineString.append(context.getResources().getString(R.string.PIZZA));
                } else if (cuisineType.getName().equals("THAI")) {
                    cuisineString.append(context.getResources().getString(R.string.THAI));
                } else if (cuisineType.getName().equals("INDIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.INDIAN));
                } else if (cuisineType.getName().equals("BURGERS")) {
                    cuisineString.append(context.getResources().getString(R.string.BURGERS));
                } else if (cuisineType.getName().equals("MALAYSIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.MALAYSIAN));
                } else if (cuisineType.getName().equals("JAPANESE")) {
                    cuisineString.append(context.getResources().getString(R.string.JAPANESE));
                } else if (cuisineType.getName().equals("LEBANESE")) {
                    cuisineString.append(context.getResources().getString(R.string.LEBANESE));
                } else if (cuisineType.getName().equals("SUSHI")) {
                    cuisineString.append(context.getResources().getString(R.string.SUSHI));
                } else if (cuisineType.getName().equals("PAKISTANI")) {
                    cuisineString.append(context.getResources().getString(R.string.PAKISTANI));
                } else if (cuisineType.getName().equals("AMERICAN")) {
                    cuisineString.append(context.getResources().getString(R.string.AMERICAN));
                } else if (cuisineType.getName().equals("ITALIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.ITALIAN));
                } else if (cuisineType.getName().equals("MEXICAN")) {
                    cuisineString.append(context.getResources().getString(R.string.MEXICAN));
                } else if (cuisineType.getName().equals("BAKERY")) {
                    cuisineString.append(context.getResources().getString(R.string.BAKERY));
                } else if (cuisineType.getName().equals("HALAL")) {
                    cuisineString.append(context.getResources().getString(R.string.HALAL));
                } else if (cuisineType.getName().equals("BANGLADESHI")) {
                    cuisineString.append(context.getResources().getString(R.string.BANGLADESHI));
                } else if (cuisineType.getName().equals("FISH&CHIPS")) {
                    cuisineString.append(context.getResources().getString(R.string.FISH_CHIPS));
                } else if (cuisineType.getName().equals("KEBAB")) {
                    cuisineString.append(context.getResources().getString(R.string.KEBAB));
                } else if (cuisineType.getName().equals("CANTONESE")) {
                    cuisineString.append(context.getResources().getString(R.string.CANTONESE));
                } else if (cuisineType.getName().equals("VEGETERIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.VEGETERIAN));
                } else if (cuisineType.getName().equals("HEALTHY")) {
                    cuisineString.append(context.getResources().getString(R.string.HEALTHY));
                } else if (cuisineType.getName().equals("SANDWICHES")) {
                    cuisineString.append(context.getResources().getString(R.string.SANDWICHES));
                } else if (cuisineType.getName().equals("CHICKEN")) {
                    cuisineString.append(context.getResources().getString(R.string.CHICKEN));
                } else if (cuisineType.getName().equals("CURRY")) {
                    cuisineString.append(context.getResources().getString(R.string.CURRY));
                } else if (cuisineType.getName().equals("BREAKFAST")) {
                    cuisineString.append(context.getResources().getString(R.string.BREAKFAST));
                } else if (cuisineType.getName().equals("FROZEN")) {
                    cuisineString.append(context.getResources().getString(R.string.FROZEN));
                } else if (cuisineType.getName().equals("LUNCH")) {
                    cuisineString.append(context.getResources().getString(R.string.LUNCH));
                } else if (cuisineType.getName().equals("SALADS")) {
                    cuisineString.append(context.getResources().getString(R.string.SALADS));
                } else if (cuisineType.getName().equals("DOUGHNUTS")) {
                    cuisineString.append(context.getResources().getString(R.string.DOUGHNUTS));
                } else if (cuisineType.getName().equals("BRITISHMEALS")) {
                    cuisineString.append(context.getResources().getString(R.string.BRITISHMEALS));
                } else if (cuisineType.getName().equals("GROCERY")) {
                    cuisineString.append(context.getResources().getString(R.string.GROCERY));
                } else if (cuisineType.getName().equals("COFFEE")) {
                    cuisineString.append(context.getResources().getString(R.string.COFFEE));
                } else if (cuisineType.getName().equals("SWEETS")) {
                    cuisineString.append(context.getResources().getString(R.string.SWEETS));
                }  else if (cuisineType.getName().equals("AFRO-CARIBBEAN")) {
                    cuisineString.append(context.getResources().getString(R.string.AFRO_CARIBBEAN));
                } else if (cuisineType.getName().equals("MEDITERRANEAN")) {
                    cuisineString.append(context.getResources().getString(R.string.MEDITERRANEAN));
                } else if (cuisineType.getName().equals("GOURMET")) {
                    cuisineString.append(context.getResources().getString(R.string.GOURMET));
                } else if (cuisineType.getName().equals("BBQ")) {
                    cuisineString.append(context.getResources().getString(R.string.BBQ));
                } else if (cuisineType.getName().equals("FASTFOOD")) {
                    cuisineString.append(context.getResources().getString(R.string.FASTFOOD));
                } else if (cuisineType.getName().equals("STEAKS")) {
                    cuisineString.append(context.getResources().getString(R.string.STEAKS));
                }else if (cuisineType.getName().equals("CONVENIENCE")) {
                    cuisineString.append(context.getResources().getString(R.string.CONVENIENCE));
                } else if (cuisineType.getName().equals("GROCERIES")) {
                    cuisineString.append(context.getResources().getString(R.string.GROCERIES));
                } else if (cuisineType.getName().equals("BUTCHERS")) {
                    cuisineString.append(context.getResources().getString(R.string.BUTCHERS));
                } else if (cuisineType.getName().equals("CAKES")) {
                    cuisineString.append(context.getResources().getString(R.string.CAKES));
                } else if (cuisineType.getName().equals("NEWSAGENTS")) {
                    cuisineString.append(context.getResources().getString(R.string.NEWSAGENTS));
                } else if (cuisineType.getName().equals("VEGAN")) {
                    cuisineString.append(context.getResources().getString(R.string.VEGAN));
                } else if (cuisineType.getName().equals("INTERNATIONAL")) {
                    cuisineString.append(context.getResources().getString(R.string.INTERNATIONAL));
                } else if (cuisineType.getName().equals("EGYPTIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.EGYPTIAN));
                } else if (cuisineType.getName().equals("AFGHANI")) {
                    cuisineString.append(context.getResources().getString(R.string.AFGHANI));
                } else if (cuisineType.getName().equals("ARABIC")) {
                    cuisineString.append(context.getResources().getString(R.string.ARABIC));
                } else if (cuisineType.getName().equals("ALGERIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.ALGERIAN));
                } else if (cuisineType.getName().equals("ETHIOPIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.ETHIOPIAN));
                } else if (cuisineType.getName().equals("BOSNIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.BOSNIAN));
                } else if (cuisineType.getName().equals("INDONESIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.INDONESIAN));
                } else if (cuisineType.getName().equals("IRAQI")) {
                    cuisineString.append(context.getResources().getString(R.string.IRAQI));
                } else if (cuisineType.getName().equals("YEMENI")) {
                    cuisineString.append(context.getResources().getString(R.string.YEMENI));
                } else if (cuisineType.getName().equals("LEVANTINE")) {
                    cuisineString.append(context.getResources().getString(R.string.LEVANTINE));
                } else if (cuisineType.getName().equals("MOROCCAN")) {
                    cuisineString.append(context.getResources().getString(R.string.MOROCCAN));
                } else if (cuisineType.getName().equals("NIGERIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.NIGERIAN));
                } else if (cuisineType.getName().equals("PERSIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.PERSIAN));
                } else if (cuisineType.getName().equals("SUDANESE")) {
                    cuisineString.append(context.getResources().getString(R.string.SUDANESE));
                } else if (cuisineType.getName().equals("SYRIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.SYRIAN));
                } else if (cuisineType.getName().equals("TURKISH")) {
                    cuisineString.append(context.getResources().getString(R.string.TURKISH));
                } else if (cuisineType.getName().equals("TUNISIAN")) {
                    cuisineString.append(context.getResources().getString(R.string.TUNISIAN));
                } else if (cuisineType.getName().equals("UZBEKI")) {
                    cuisineString.append(context.getResources().getString(R.string.UZBEKI));
                } else {
                    cuisineString.append(cuisineType.getName());
                }
                // The comma goes after every name except the last, so three cuisines read "A, B,
                // C".
                if (i != cuisineTypes.size()-1) {
                    cuisineString.append(", ");
                }
            }
        } else if (company.getCompanyType().equals("RESTAURANT") || "XIONGMAO".equals("HAPPYVIEW") || "XIONGMAO".equals("OLE GOURMET")) {
            if (getItem(position).getAddressLine2().equals("")) {
                cuisineString.append(getItem(position).getAddressLine1()
                        + ", " + getItem(position).getPostCode());
            } else {
                cuisineString.append(getItem(position).getAddressLine1()
                        + ", " + getItem(position).getAddressLine2()
                        + ", " + getItem(position).getPostCode());
            }
        }
        // When the logo URL is null, the logo is hidden the same way as for a blank URL.
        if (getItem(position).getLocationWebLogoUrl() != null) {
            locationWebLogoUrl = getItem(position).getLocationWebLogoUrl();
            // INVISIBLE, rather than GONE, keeps the logo's space so that rows with and without
            // logos line up.
            if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
                viewHolder.imgLogo.setVisibility(View.VISIBLE);
                // fit() defers the request until the ImageView has been measured. The no_image
                // drawable shows while loading and stays if the load fails.
                Picasso.with(context).load(locationWebLogoUrl).fit().transform(transformation).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(viewHolder.imgLogo);
            } else {
                viewHolder.imgLogo.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.imgLogo.setVisibility(View.INVISIBLE);
        }

        // String.valueOf shows a null name as the text "null" instead of throwing.
        viewHolder.tvName.setText(String.valueOf(getItem(position).getName()));
        viewHolder.tvAddress.setText(cuisineString);

        // ZIPCODE2 matches on postcode parts. For the search "SW1A 1AA", the outward code is
        // "SW1A" and the inward first character is "1". The fee prefers a zone matching both
        // parts, while the minimum order matches the outward code alone.
        if (company.getDeliveryZoneType().equals("ZIPCODE2")) {

            // Only the outward part of the branch's own postcode is displayed.
            String branchOutCode = getOutCodeFromPostCode(getItem(position).getPostCode());
            viewHolder.tvPostCode.setText(branchOutCode);

            // An empty or null search postcode gives an empty outward code, which then matches
            // only zones whose first part is also empty.
            String searchOutCode = getOutCodeFromPostCode(postCodeSearch);

            String strDeliveryFee = getDeliveryCharge(searchOutCode, getSecondPartCodeFromPostCode(postCodeSearch), getItem(position).getDeliveryZones());
            viewHolder.tvDeliveryFee.setText(strDeliveryFee);

            String strMinDeliveryAmount = getMinDeliveryAmount(searchOutCode, getItem(position).getDeliveryZones());
            viewHolder.tvMinOrder.setText(strMinDeliveryAmount);

        } else if (company.getDeliveryZoneType().equals("CITYAREA")) {
            // The postcode view is hidden for this zone type. The area text set below stays
            // hidden, and no other zone type shown here sets it visible again.
            viewHolder.tvPostCode.setVisibility(View.GONE);
            // Zone matching is by area and city, ignoring case.
            DeliveryZone deliveryZone = getDeliveryZone(getItem(position), strCity, strArea);
            // With no matching zone, the fee and minimum texts are cleared.
            if (deliveryZone != null) {
                viewHolder.tvPostCode.setText(deliveryZone.getArea());
                double deliveryFee = deliveryZone.getDeliveryFee().doubleValue();
                String strDeliveryFee;
                // A fee of exactly zero reads "FREE". Any other amount is formatted in the company
                // currency.
                if (deliveryFee == 0) {
                    strDeliveryFee = "FREE";
                } else {
                    strDeliveryFee = Util.convertStringCurrencyFomatter(company, deliveryFee);
                }
                viewHolder.tvDeliveryFee.setText(strDeliveryFee);
                double minDeliveryAmount = deliveryZone.getMinimumDelivery();
                String strMinDeliveryAmount = Util.convertStringCurrencyFomatter(company, minDeliveryAmount);
                viewHolder.tvMinOrder.setText(strMinDeliveryAmount);
            } else {
                viewHolder.tvDeliveryFee.setText("");
                viewHolder.tvMinOrder.setText("");
            }

        } else if (company.getDeliveryZoneType().equals("ZIPCODE")) {
            // The whole search postcode must equal a zone's zip code, ignoring case but not
            // spaces. When no zone matches, the fee and minimum texts are not touched.
            viewHolder.tvPostCode.setText(getItem(position).getPostCode());
            DeliveryZone deliveryZone = getDeliveryZone(getItem(position), postCodeSearch);
            if (deliveryZone != null) {
                double deliveryFee = deliveryZone.getDeliveryFee().doubleValue();
                String strDeliveryFee;
                if (deliveryFee == 0) {
                    strDeliveryFee = "FREE";
                } else {
                    strDeliveryFee = Util.convertStringCurrencyFomatter(company, deliveryFee);
                }
                viewHolder.tvDeliveryFee.setText(strDeliveryFee);
                double minDeliveryAmount = deliveryZone.getMinimumDelivery();
                String strMinDeliveryAmount = Util.convertStringCurrencyFomatter(company, minDeliveryAmount);
                viewHolder.tvMinOrder.setText(strMinDeliveryAmount);
            }

        } else if (company.getDeliveryZoneType().equals("CITYPOLYGON") || company.getDeliveryZoneType().equals("POLYGON")
                || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
            // Polygon and radius zones always hide the minimum-order row, and the fee comes from
            // the branch's first zone, not from any match against the search.
            viewHolder.tvPostCode.setText(getItem(position).getPostCode());
            viewHolder.lnMinOrder.setVisibility(View.GONE);
            // Takes the first delivery zone, or none when the zone list is null or empty.
            Collection<DeliveryZone> branchZones = getItem(position).getDeliveryZones();
            DeliveryZone deliveryZone = (branchZones != null && !branchZones.isEmpty()) ? (DeliveryZone)branchZones.toArray()[0] : null;
            if (deliveryZone != null) {
                double deliveryFee = deliveryZone.getDeliveryFee().doubleValue();
                String strDeliveryFee;
                if (deliveryFee == 0) {
                    strDeliveryFee = "FREE";
                } else {
                    strDeliveryFee = Util.convertStringCurrencyFomatter(company, deliveryFee);
                }
                viewHolder.tvDeliveryFee.setText(strDeliveryFee);
                double minDeliveryAmount = deliveryZone.getMinimumDelivery();
                String strMinDeliveryAmount = Util.convertStringCurrencyFomatter(company, minDeliveryAmount);
                viewHolder.tvMinOrder.setText(strMinDeliveryAmount);
            }
        }
        // The anonymous listener below needs a final reference to the row view.
        final View finalView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected branch is stored on the activity and then passed to findBranch.
                activity.branch = getItem(position);
                findBranchByID(getItem(position));
                // Block repeated taps for a few seconds
                finalView.setEnabled(false);
                // After 3000 ms the same view is enabled again. The runnable keeps a reference to
                // it until then.
                finalView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalView.setEnabled(true);
                    }
                }, 3000);
            }
        });
        return view;
    }

    /**
     * Forwards to the activity's findBranch only when an activity was supplied.
     */
    private void findBranchByID(Branch branch) {
        if(activity != null){
            activity.findBranch(branch);
        }
    }

    /**
     * Finds a zone whose area and city both equal the given names, ignoring case. With no break,
     * the last match wins. It returns null when the branch has no zone list or nothing matches.
     * For example, area "Downtown" and city "Leeds" match a zone stored as "downtown" and "LEEDS".
     */
    private DeliveryZone getDeliveryZone(Branch branch, String cityName, String areaName) {
        Collection<DeliveryZone> deliveryZones = branch.getDeliveryZones();
        DeliveryZone deliveryZoneNew = null;
        if (deliveryZones != null) {
            for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {
                if (deliveryZone.getArea().toLowerCase().equals(areaName.toLowerCase())) {
                    if (deliveryZone.getCity().toLowerCase().equals(cityName.toLowerCase())) {
                        deliveryZoneNew = deliveryZone;
                    }
                }
            }
        }
        return deliveryZoneNew;
    }

    /**
     * Finds a zone whose zip code equals the given postcode, ignoring case, and the last match
     * wins. Spaces count, so "SW1A 1AA" does not match "sw1a1aa". It returns null when nothing
     * matches.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String postCode) {
        DeliveryZone deliveryZoneNew = null;
        for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {
            if (deliveryZone.getZipCode().toLowerCase().equals(postCode.toLowerCase())) {
                deliveryZoneNew = deliveryZone;
            }
        }
        return deliveryZoneNew;
    }

    /**
     * Holds the child views of one inflated row, so a recycled row is refilled without searching
     * its view tree again.
     */
    class ViewHolder{
        ImageView imgLogo, imgDelivery, imgCollection, imgCard, imgCash, imgDisclosure;
        TextView tvName, tvAddress, tvDeliveryFee, tvMinOrder, tvPostCode, tvIsOpen;
        TextView tvStartOrder, tvCountReviews;
        View viewPaymentMethod;
        LinearLayout lnReviews, lnMinOrder;
        RatingBar ratingBar;
    }

    /**
     * Drops the last three characters, taken as the inward code, and then removes spaces. "M1 1AE"
     * gives "M1 " and then "M1", and "EC1A1BB" gives "EC1A". Null or empty input returns an empty
     * string. A non-empty value shorter than three characters makes substring throw.
     */
    private String getOutCodeFromPostCode(String strPostCode) {
        String strOutCode = "";
        if (strPostCode != null) {
            if (!strPostCode.equals("")) {
                strOutCode = strPostCode.substring(0, strPostCode.length() - 3);
                strOutCode = strOutCode.replace(" ", "");
            }
        }
        return strOutCode;
    }
    private String getSecondPartCodeFromPostCode(String strPostCode) {
        String strSecondPartCode = "";
        if (strPostCode != null && !strPostCode.equals("")) {
            strSecondPartCode = strPostCode.replace(" ", "");
            // Spaces are removed first, so this takes the first character of the inward code, three
            // from the end. For example, "SW1A 1AA" becomes "SW1A1AA" and the result is "1". A value
            // with fewer than three non-space characters makes substring throw.
            strSecondPartCode = strSecondPartCode.substring(strSecondPartCode.length() - 3, strSecondPartCode.length() - 2);
            strSecondPartCode = strSecondPartCode.replace(" ", "");
        }
        return strSecondPartCode;
    }
    /**
     * Returns the display text for the fee of the zone matching the search postcode parts. The
     * first loop needs both the outward code, compared without case, and the inward character to
     * match. The zone's second part is lowercased but the search character is not, so a letter in
     * that position only matches when it is lowercase in the search.
     */
    private String getDeliveryCharge(String firstCode, String secondCode, Collection<DeliveryZone> deliveryZones) {
        double deliveryCharge = 0.0;
        boolean checkSecondCode = false;
        String strSecondCode = "";
        // Every zone must have non-null first and second parts, because both are lowercased before
        // comparing.
        for (DeliveryZone deliveryZone : deliveryZones) {
            String strFirstCode = deliveryZone.getFirstPartZipCode();
            strSecondCode = deliveryZone.getSecondPartZipCode();
            if (strFirstCode.toLowerCase().equals(firstCode.toLowerCase())) {
                if (strSecondCode.toLowerCase().equals(secondCode.toString())) {
                    deliveryCharge = deliveryZone.getDeliveryFee().doubleValue();
                    checkSecondCode = true;
                    break;
                }
            }
        }
        // Fall back to a zone matching only the outward code
        if (checkSecondCode == false) {
            for (DeliveryZone deliveryZone : deliveryZones) {
                String strFirstCode = deliveryZone.getFirstPartZipCode();
                if (strFirstCode.toLowerCase().equals(firstCode.toLowerCase())) {
                    deliveryCharge = deliveryZone.getDeliveryFee().doubleValue();
                    break;
                }
            }
        }

        // The fee stays 0.0 when no zone matches. That case reads "FREE", just like a zone whose
        // fee is zero.
        String strDeliveryCharge;
        if (deliveryCharge == 0) {
            strDeliveryCharge = "FREE";
        } else {
            strDeliveryCharge = Util.convertStringCurrencyFomatter(company, deliveryCharge);
        }
        return strDeliveryCharge;
    }
    /**
     * Takes the minimum order of the first zone whose outward code matches, ignoring case. If no
     * zone matches it stays 0.0, which is still formatted as a currency amount rather than "FREE".
     * For example, the outward code "SW1A" against zones "E1" and "sw1a" uses the second zone's
     * minimum.
     */
    private String getMinDeliveryAmount(String firstCode, Collection<DeliveryZone> deliveryZones) {
        double minDelivery = 0.0;
        for (DeliveryZone deliveryZone : deliveryZones) {
            String strFirstCode = deliveryZone.getFirstPartZipCode();
            if (strFirstCode.toLowerCase().equals(firstCode.toLowerCase())) {
                minDelivery = deliveryZone.getMinimumDelivery();
                break;
            }
        }
        return Util.convertStringCurrencyFomatter(company, minDelivery);
    }
}
