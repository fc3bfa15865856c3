/*
 * Binds a collection of Branch objects to the rows of a RecyclerView store list. Each row shows
 * the branch's open state, reviews, order and payment options, discount badge, address, logo,
 * delivery fee and minimum order. The delivery figures depend on the company's delivery zone type:
 * the helpers match the searched postcode, or the searched city and area from the constructor,
 * against the branch's delivery zones. Tapping a row stores the branch on the MainActivity and
 * refetches it with BranchService on a background AsyncTask behind a modal progress dialog. It
 * then opens a StoreDialog or MenuDialog on that activity.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.api.v1.BranchService;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.norlarex.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.util.Util;

/**
 * Holds the search context (postcode, city, area) for the whole list, so every row's delivery fee
 * and minimum order are worked out against the same search. Rows are addressed by position through
 * getItem, which indexes the collection in its iteration order.
 */
public class NewSelectStoreAdapter extends RecyclerView.Adapter<NewSelectStoreAdapter.MyViewHolder> {

    /**
     * Searched postcode; it is split into outcode and second part for ZIPCODE2 companies and
     * matched whole against zone zip codes for ZIPCODE companies.
     */
    private String postCodeSearch = "";
    /**
     * Backing data for the list; may be null, in which case getItemCount reports zero rows.
     */
    private Collection<Branch> branches;
    private Context context;
    /**
     * Searched city and area, used together only by the city-and-area zone lookup for CITYAREA
     * companies.
     */
    private String strCity = "";
    private String strArea = "";
    /**
     * Supplies the delivery zone type and company type that choose how a row is filled, and is
     * passed to the currency formatter for every price shown.
     */
    private Company company;
    /**
     * Built once in the constructor and reused for every logo load, so all rows share the same
     * rounded-corner shape.
     */
    private Transformation transformation = null;
    /**
     * Receives the tapped branch in its branch field and hosts the progress dialog, toast and
     * store dialogs opened after a tap.
     */
    private MainActivity activity;
    /**
     * Kept as a field so onPostExecute, which runs after findBranchByID returns, can still cancel
     * the dialog that method showed.
     */
    private ProgressDialog mProgressBar;
    /**
     * Overwritten on every bind that has a non-null logo URL; it only carries the value from the
     * getter to the Picasso call on the same bind.
     */
    private String locationWebLogoUrl;
    /**
     * When true, the open or closed badge is hidden on every row, though its text and background
     * are still set.
     */
    private boolean hasBannerOpen = false;

    public NewSelectStoreAdapter(Context context, Collection<Branch> branches, Company company, String postCode, String strCity, String strArea, MainActivity activity, boolean hasBannerOpen) {
        // Rounds corners 0 and 1 with a 10dp radius and leaves the others square; border width is
        // 0, so the black border colour has no visible effect.
        this.transformation = new RoundedTransformationBuilder()
                .borderColor(Color.BLACK)
                .borderWidthDp(0)
                .cornerRadiusDp(1, 10)
                .cornerRadiusDp(0, 10)
                .oval(false)
                .build();
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCode;
        this.strCity = strCity;
        this.strArea = strArea;
        this.activity = activity;
        this.hasBannerOpen = hasBannerOpen;

    }

    /**
     * Inflates one row layout per holder; viewType is ignored because all rows share the same
     * layout.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_new_select_store, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Fills a reused holder for one branch. Every view's visibility and text is set in both
     * branches of each choice, because a recycled holder still carries the values from the row it
     * showed before. The ZIPCODE branch below is the exception: when no zone matches, it leaves
     * the fee and minimum texts as they were.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        if(hasBannerOpen) {
            holder.tvIsOpen.setVisibility(View.GONE);
        } else {
            holder.tvIsOpen.setVisibility(View.VISIBLE);
        }

        // Util.checkBranchOpen decides between the open and closed label, and each comes with its
        // own background drawable.
        if (Util.checkBranchOpen(getItem(position))) {
            holder.tvIsOpen.setText(context.getResources().getString(R.string.store_open));
            holder.tvIsOpen.setBackgroundResource(R.drawable.border_tv_open);
        } else {
            holder.tvIsOpen.setText(context.getResources().getString(R.string.store_close));
            holder.tvIsOpen.setBackgroundResource(R.drawable.border_tv_close);
        }

        // Review figures come from name/value metadata pairs rather than fields. Both names must
        // be found, and the branch must report that it has reviews, before the review strip is
        // shown. A value that is not numeric makes valueOf throw NumberFormatException and aborts
        // the bind.
        Integer reviewCount = null;
        Double averageReviewScore = null;
        for (LocationMetaData locationMetaData : getItem(position).getLocationMetaDatas()) {
            if (locationMetaData.getParamName().equals("reviewCount")) {
                reviewCount = Integer.valueOf(locationMetaData.getParamValue());
            }
            if (locationMetaData.getParamName().equals("averageReviewScore")) {
                averageReviewScore = Double.valueOf(locationMetaData.getParamValue());
            }
        }
        // Example: reviewCount "12" and averageReviewScore "4.5" give a 4.5 rating and the text
        // "12"; if either pair is missing, the whole strip is hidden.
        if (reviewCount != null && averageReviewScore != null && getItem(position).getHasReviews()) {
            holder.lnReviews.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(averageReviewScore.floatValue());
            holder.tvCountReviews.setText(reviewCount + "");
        } else {
            holder.lnReviews.setVisibility(View.GONE);
        }

        // Collects the distinct order types and payment types across all payment methods, so one
        // icon is shown per type however many methods repeat it. A null collection leaves both
        // lists empty.
        Collection<PaymentMethod> methodCollection;
        methodCollection = getItem(position).getPaymentMethods();
        ArrayList<String> orderTypes = new ArrayList<>();
        ArrayList<String> paymentTypes = new ArrayList<>();
        if (methodCollection != null) {
            for (int i = 0; i < methodCollection.size(); i++) {

                // toArray builds a fresh array on each pass just to read element i; the
                // collection's iteration order decides which method is at each index.
                PaymentMethod pMethod = (PaymentMethod) methodCollection.toArray()[i];
                String orderType = pMethod.getOrderType();
                String paymentType = pMethod.getPaymentType();


                if (!orderTypes.contains(orderType)) {
                    orderTypes.add(orderType);
                }
                if (!paymentTypes.contains(paymentType)) {
                    paymentTypes.add(paymentType);
                }
            }
        }

        // Each icon is shown only when its exact upper-case type string was collected above.
        if (!orderTypes.contains("DELIVERY")) {
            holder.imgDelivery.setVisibility(View.GONE);
        }else{
            holder.imgDelivery.setVisibility(View.VISIBLE);
        }

        if (!orderTypes.contains("COLLECTION")) {
            holder.imgCollection.setVisibility(View.GONE);
        }else{
            holder.imgCollection.setVisibility(View.VISIBLE);
        }

        if (paymentTypes.contains("CARD") && !"XIONGMAO".equals("HIFOOD")) {
            holder.imgCard.setVisibility(View.VISIBLE);
        } else {
            holder.imgCard.setVisibility(View.GONE);
        }

        if (!paymentTypes.contains("CASH")) {
            holder.imgCash.setVisibility(View.GONE);
        } else {
            holder.imgCash.setVisibility(View.VISIBLE);
        }
        // The whole payment-method area collapses only when the branch has neither an order type
        // nor a payment type.
        if (orderTypes.size() == 0 && paymentTypes.size() == 0){
            holder.viewPaymentMethod.setVisibility(View.GONE);
        } else {
            holder.viewPaymentMethod.setVisibility(View.VISIBLE);
        }
        if("XIONGMAO".equals("HAPPYVIEW")){
            holder.tvStartOrder.setVisibility(View.VISIBLE);
            holder.imgDisclosure.setVisibility(View.GONE);
        }else {
            holder.tvStartOrder.setVisibility(View.GONE);
            holder.imgDisclosure.setVisibility(View.VISIBLE);
            // When the branch has at least one discount rule, the start-order text becomes a red
            // discount badge and replaces the disclosure arrow.
            if (getItem(position).getOrderDiscountRules() != null && getItem(position).getOrderDiscountRules().size() > 0) {
                holder.tvStartOrder.setVisibility(View.VISIBLE);
                holder.imgDisclosure.setVisibility(View.GONE);
                holder.tvStartOrder.setTextColor(context.getResources().getColor(R.color.white));
                holder.tvStartOrder.setBackground(context.getResources().getDrawable(R.drawable.box_red));
                // Only the first rule in iteration order is shown, even if the branch has several.
                OrderDiscountRule orderDiscountRule = (OrderDiscountRule) getItem(position).getOrderDiscountRules().toArray()[0];
                // A charge mode of 1 shows the discount as a currency amount, for example "£2.00
                // OFF" depending on the formatter. Any other mode treats the value as a fraction:
                // 0.15 times 100 rounds to 15, giving "15% OFF".
                if (orderDiscountRule.getChargeMode() == 1) {
                    holder.tvStartOrder.setText(Util.convertStringCurrencyFomatter(company, orderDiscountRule.getDiscount().doubleValue()) + " OFF");
                } else {
                    holder.tvStartOrder.setText((Math.round(orderDiscountRule.getDiscount().floatValue() * 100)) + "% OFF");
                }
            }
        }
        // Filled either with translated cuisine names joined by ", " or with the branch address.
        // It stays empty when neither case applies, which leaves the address text blank.
        StringBuffer strAddress = new StringBuffer();

        /*Portal builds: list the cuisine types instead of the address */
        if ("RESTAURANT".equals("PORTAL")) {

            Collection<CuisineType> cuisineTypes = getItem(position).getCuisineTypes();
            // Each known cuisine name maps to a localised string resource; an unknown name is
            // appended as it stands. A comma is added after every entry except the last.
            for (int i = 0; i < cuisineTypes.size(); i++) {
                CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                if (cuisineType.getName().equals("CHINESE")) {
                    strAddress.append(context.getResources().getString(R.string.CHINESE));
                } else if (cuisineType.getName().equals("PIZZA")) {
                    strAddress.append(context.getResources().getString(R.string.PIZZA));
                } else if (cuisineType.getName().equals("THAI")) {
                    strAddress.append(context.getResources().getString(R.string.THAI));
                } else if (cuisineType.getName().equals("INDIAN")) {
                    strAddress.append(context.getResources().getString(R.string.INDIAN));
                } else if (cuisineType.getName().equals("BURGERS")) {
                    strAddress.append(context.getResources().getString(R.string.BURGERS));
                } else if (cuisineType.getName().equals("MALAYSIAN")) {
                    strAddress.append(context.getResources().getString(R.string.MALAYSIAN));
                } else if (cuisineType.getName().equals("JAPANESE")) {
                    strAddress.append(context.getResources().getString(R.string.JAPANESE));
                } else if (cuisineType.getName().equals("LEBANESE")) {
                    strAddress.append(context.getResources().getString(R.string.LEBANESE));
                } else if (cuisineType.getName().equals("SUSHI")) {
                    strAddress.append(context.getResources().getString(R.string.SUSHI));
                } else if (cuisineType.getName().equals("PAKISTANI")) {
                    strAddress.append(context.getResources().getString(R.string.PAKISTANI));
                } else if (cuisineType.getName().equals("AMERICAN")) {
                    strAddress.append(context.getResources().getString(R.string.AMERICAN));
                } else if (cuisineType.getName().equals("ITALIAN")) {
                    strAddress.append(context.getResources().getString(R.string.ITALIAN));
                } else if (cuisineType.getName().equals("MEXICAN")) {
                    strAddress.append(context.getResources().getString(R.string.MEXICAN));
                } else if (cuisineType.getName().equals("BAKERY")) {
                    strAddress.append(context.getResources().getString(R.string.BAKERY));
                } else if (cuisineType.getName().equals("HALAL")) {
                    strAddress.append(context.getResources().getString(R.string.HALAL));
                } else if (cuisineType.getName().equals("BANGLADESHI")) {
                    strAddress.append(context.getResources().getString(R.string.BANGLADESHI));
                } else if (cuisineType.getName().equals("FISH&CHIPS")) {
                    strAddress.append(context.getResources().getString(R.string.FISH_CHIPS));
                } else if (cuisineType.getName().equals("KEBAB")) {
                    strAddress.append(context.getResources().getString(R.string.KEBAB));
                } else if (cuisineType.getName().equals("CANTONESE")) {
                    strAddress.append(context.getResources().getString(R.string.CANTONESE));
                } else if (cuisineType.getName().equals("VEGETERIAN")) {
                    strAddress.append(context.getResources().getString(R.string.VEGETERIAN));
                } else if (cuisineType.getName().equals("HEALTHY")) {
                    strAddress.append(context.getResources().getString(R.string.HEALTHY));
                } else if (cuisineType.getName().equals("SANDWICHES")) {
                    strAddress.append(context.getResources().getString(R.string.SANDWICHES));
                } else if (cuisineType.getName().equals("CHICKEN")) {
                    strAddress.append(context.getResources().getString(R.string.CHICKEN));
                } else if (cuisineType.getName().equals("CURRY")) {
                    strAddress.append(context.getResources().getString(R.string.CURRY));
                } else if (cuisineType.getName().equals("BREAKFAST")) {
                    strAddress.append(context.getResources().getString(R.string.BREAKFAST));
                } else if (cuisineType.getName().equals("FROZEN")) {
                    strAddress.append(context.getResources().getString(R.string.FROZEN));
                } else if (cuisineType.getName().equals("LUNCH")) {
                    strAddress.append(context.getResources().getString(R.string.LUNCH));
                } else if (cuisineType.getName().equals("SALADS")) {
                    strAddress.append(context.getResources().getString(R.string.SALADS));
                } else if (cuisineType.getName().equals("DOUGHNUTS")) {
                    strAddress.append(context.getResources().getString(R.string.DOUGHNUTS));
                } else if (cuisineType.getName().equals("BRITISHMEALS")) {
                    strAddress.append(context.getResources().getString(R.string.BRITISHMEALS));
                } else if (cuisineType.getName().equals("GROCERY")) {
                    strAddress.append(context.getResources().getString(R.string.GROCERY));
                } else if (cuisineType.getName().equals("COFFEE")) {
                    strAddress.append(context.getResources().getString(R.string.COFFEE));
                } else if (cuisineType.getName().equals("SWEETS")) {
                    strAddress.append(context.getResources().getString(R.string.SWEETS));
                } else if (cuisineType.getName().equals("AFRO-CARIBBEAN")) {
                    strAddress.append(context.getResources().getString(R.string.AFRO_CARIBBEAN));
                } else if (cuisineType.getName().equals("MEDITERRANEAN")) {
                    strAddress.append(context.getResources().getString(R.string.MEDITERRANEAN));
                } else if (cuisineType.getName().equals("GOURMET")) {
                    strAddress.append(context.getResources().getString(R.string.GOURMET));
                } else if (cuisineType.getName().equals("BBQ")) {
                    strAddress.append(context.getResources().getString(R.string.BBQ));
                } else if (cuisineType.getName().equals("FASTFOOD")) {
                    strAddress.append(context.getResources().getString(R.string.FASTFOOD));
                } else if (cuisineType.getName().equals("STEAKS")) {
                    strAddress.append(context.getResources().getString(R.string.STEAKS));
                } else if (cuisineType.getName().equals("CONVENIENCE")) {
                    strAddress.append(context.getResources().getString(R.string.CONVENIENCE));
                } else if (cuisineType.getName().equals("GROCERIES")) {
                    strAddress.append(context.getResources().getString(R.string.GROCERIES));
                } else if (cuisineType.getName().equals("BUTCHERS")) {
                    strAddress.append(context.getResources().getString(R.string.BUTCHERS));
                } else if (cuisineType.getName().equals("CAKES")) {
                    strAddress.append(context.getResources().getString(R.string.CAKES));
                } else if (cuisineType.getName().equals("NEWSAGENTS")) {
                    strAddress.append(context.getResources().getString(R.string.NEWSAGENTS));
                } else if (cuisineType.getName().equals("VEGAN")) {
                    strAddress.append(context.getResources().getString(R.string.VEGAN));
                } else if (cuisineType.getName().equals("INTERNATIONAL")) {
                    strAddress.append(context.getResources().getString(R.string.INTERNATIONAL));
                } else if (cuisineType.getName().equals("EGYPTIAN")) {
                    strAddress.append(context.getResources().getString(R.string.EGYPTIAN));
                } else if (cuisineType.getName().equals("AFGHANI")) {
                    strAddress.append(context.getResources().getString(R.string.AFGHANI));
                }  else if (cuisineType.getName().equals("ARABIC")) {
                    strAddress.append(context.getResources().getString(R.string.ARABIC));
                } else if (cuisineType.getName().equals("ALGERIAN")) {
                    strAddress.append(context.getResources().getString(R.string.ALGERIAN));
                } else if (cuisineType.getName().equals("ETHIOPIAN")) {
                    strAddress.append(context.getResources().getString(R.string.ETHIOPIAN));
                } else if (cuisineType.getName().equals("BOSNIAN")) {
                    strAddress.append(context.getResources().getString(R.string.BOSNIAN));
                } else if (cuisineType.getName().equals("INDONESIAN")) {
                    strAddress.append(context.getResources().getString(R.string.INDONESIAN));
                } else if (cuisineType.getName().equals("IRAQI")) {
                    strAddress.append(context.getResources().getString(R.string.IRAQI));
                } else if (cuisineType.getName().equals("YEMENI")) {
                    strAddress.append(context.getResources().getString(R.string.YEMENI));
                } else if (cuisineType.getName().equals("LEVANTINE")) {
                    strAddress.append(context.getResources().getString(R.string.LEVANTINE));
                } else if (cuisineType.getName().equals("MOROCCAN")) {
                    strAddress.append(context.getResources().getString(R.string.MOROCCAN));
                } else if (cuisineType.getName().equals("NIGERIAN")) {
                    strAddress.append(context.getResources().getString(R.string.NIGERIAN));
                } else if (cuisineType.getName().equals("PERSIAN")) {
                    strAddress.append(context.getResources().getString(R.string.PERSIAN));
                } else if (cuisineType.getName().equals("SUDANESE")) {
                    strAddress.append(context.getResources().getString(R.string.SUDANESE));
                } else if (cuisineType.getName().equals("SYRIAN")) {
                    strAddress.append(context.getResources().getString(R.string.SYRIAN));
                } else if (cuisineType.getName().equals("TURKISH")) {
                    strAddress.append(context.getResources().getString(R.string.TURKISH));
                } else if (cuisineType.getName().equals("TUNISIAN")) {
                    strAddress.append(context.getResources().getString(R.string.TUNISIAN));
                } else if (cuisineType.getName().equals("UZBEKI")) {
                    strAddress.append(context.getResources().getString(R.string.UZBEKI));
                }else {
                    strAddress.append(cuisineType.getName());
                }
                if (i != cuisineTypes.size() - 1) {
                    strAddress.append(", ");
                }
            }
        } else if (company.getCompanyType().equals("RESTAURANT") || "XIONGMAO".equals("HAPPYVIEW") || "XIONGMAO".equals("OLE GOURMET")) {
            // An empty second address line is left out, so the text reads "line1, postcode"
            // instead of "line1, , postcode". A null second line would throw here.
            if (getItem(position).getAddressLine2().equals("")) {
                strAddress.append(getItem(position).getAddressLine1() + ", " + getItem(position).getPostCode());
            } else {
                strAddress.append(getItem(position).getAddressLine1() + ", " + getItem(position).getAddressLine2() + ", " + getItem(position).getPostCode());
            }
        }

            // A null or empty URL hides the view but keeps its space.
            if (getItem(position).getLocationWebLogoUrl() != null) {
                // An empty URL hides the logo; otherwise Picasso loads it into the holder, shows
                // no_image while loading and on error, and crops it to the view with the shared
                // rounded transformation.
                locationWebLogoUrl = getItem(position).getLocationWebLogoUrl();
                if (locationWebLogoUrl.isEmpty() || locationWebLogoUrl.length() <= 0) {
                    holder.imgLogo.setVisibility(View.INVISIBLE);
                } else {
                    holder.imgLogo.setVisibility(View.VISIBLE);
                    Picasso.with(context)
                            .load(locationWebLogoUrl)
                            .fit()
                            .transform(transformation)
                            .placeholder(R.drawable.no_image)
                            .centerCrop()
                            .error(R.drawable.no_image)
                            .into(holder.imgLogo);
                }
            } else {
                // Cancelling any load still pending for this ImageView stops an image requested
                // for the holder's previous row from arriving after it is hidden.
                Picasso.with(context).cancelRequest(holder.imgLogo);
                holder.imgLogo.setVisibility(View.INVISIBLE);
            }

        // String.valueOf turns a null name into the text "null" instead of throwing.
        holder.tvName.setText(String.valueOf(getItem(position).getName()));
        holder.tvAddress.setText(strAddress);

        // ZIPCODE2 shows the branch outcode and prices delivery from the customer's outcode and
        // second part. For example, a search for "M1 1AE" gives outcode "M1" and second part "1".
        if (company.getDeliveryZoneType().equals("ZIPCODE2")) {

            String outcodeStore = getOutCodeFromPostCode(getItem(position).getPostCode());
            holder.tvPostCode.setText(outcodeStore);

            String outcodeCustomer = getOutCodeFromPostCode(postCodeSearch);

            String secondPartCode = getSecondPartCodeFromPostCode(postCodeSearch);
            String deliveryCharge = getDeliveryCharge(outcodeCustomer, secondPartCode, getItem(position).getDeliveryZones());
            holder.tvDeliveryFee.setText(deliveryCharge);

            //Min Delivery
            String minDelivery = getMinDeliveryAmount(outcodeCustomer, getItem(position).getDeliveryZones());

            holder.tvMinOrder.setText(minDelivery);

        } else if (company.getDeliveryZoneType().equals("CITYAREA")) {
            // The postcode view is hidden for city-and-area companies, but it still gets the
            // zone's area text below, so a later bind that makes it visible shows current text.
            holder.tvPostCode.setVisibility(View.GONE);
            //We get the branch -> delivery zones list. and see if we find a back using the city and area it was searched for
            DeliveryZone deliveryZone = getDeliveryZone(getItem(position), strCity, strArea);

            // With no matching zone, the fee and minimum views are cleared.
            if (deliveryZone != null) {

                holder.tvPostCode.setText(deliveryZone.getArea());
                double currentDeliveryFee = deliveryZone.getDeliveryFee().doubleValue();
                String strDeliveryFee;
                if (currentDeliveryFee == 0) {
                    strDeliveryFee = "FREE";
                } else {
                    strDeliveryFee = Util.convertStringCurrencyFomatter(company, currentDeliveryFee);
                }
                holder.tvDeliveryFee.setText(strDeliveryFee);

                double minDelivery = deliveryZone.getMinimumDelivery().doubleValue();
                String strMinDelivery = Util.convertStringCurrencyFomatter(company, minDelivery);
                holder.tvMinOrder.setText(strMinDelivery);

            } else {
                holder.tvDeliveryFee.setText("");
                holder.tvMinOrder.setText("");
            }

        } else if (company.getDeliveryZoneType().equals("ZIPCODE")) {

            //Postcode
            holder.tvPostCode.setText(getItem(position).getPostCode());
            // Finds the zone whose zip code equals the whole searched postcode, ignoring case.
            DeliveryZone deliveryZone = getDeliveryZone(getItem(position), postCodeSearch);

            if (deliveryZone != null) {

                double currentDeliveryFee = deliveryZone.getDeliveryFee().doubleValue();
                String strDeliveryFee;
                if (currentDeliveryFee == 0) {
                    strDeliveryFee = "FREE";
                } else {
                    strDeliveryFee = Util.convertStringCurrencyFomatter(company, currentDeliveryFee);
                }
                holder.tvDeliveryFee.setText(strDeliveryFee);

                double minDelivery = deliveryZone.getMinimumDelivery().doubleValue();
                String strMinDelivery = Util.convertStringCurrencyFomatter(company, minDelivery);
                holder.tvMinOrder.setText(strMinDelivery);
            }

        } else if (company.getDeliveryZoneType().equals("CITYPOLYGON") || company.getDeliveryZoneType().equals("POLYGON") || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || company.getDeliveryZoneType().equals("RADIUS_MILES")) {

            // Polygon and radius companies show the branch's own postcode and hide the
            // minimum-order row; the fee comes from the first zone in iteration order, and no
            // zones leaves the fee text untouched.
            holder.tvPostCode.setText(getItem(position).getPostCode());
            holder.lnMinOrder.setVisibility(View.GONE);
            /*Not sure if this is the right item to select.*/
            DeliveryZone zone = getItem(position).getDeliveryZones().isEmpty() ? null : (DeliveryZone) getItem(position).getDeliveryZones().toArray()[0];
            // A fee of exactly 0 reads "FREE"; any other fee is formatted in the company's
            // currency, and the same rule holds in every zone-type branch.
            if (zone != null) {
                double currentDeliveryFee = zone.getDeliveryFee().doubleValue();
                String strDeliveryFee;
                if (currentDeliveryFee == 0) {
                    strDeliveryFee = "FREE";
                } else {
                    strDeliveryFee = Util.convertStringCurrencyFomatter(company, currentDeliveryFee);
                }
                holder.tvDeliveryFee.setText(strDeliveryFee);

                double minDelivery = zone.getMinimumDelivery().doubleValue();
                String strMinDelivery = Util.convertStringCurrencyFomatter(company, minDelivery);
                holder.tvMinOrder.setText(strMinDelivery);

            }
        }
    }

    /***
     * Returns a valid DeliveryZone if exists. Does by comparing by postCode
     */
    private DeliveryZone getDeliveryZone(Branch branch, String zipCode) {

        // Compares zone and search zip codes in lower case, so "m1 1ae" matches "M1 1AE". There is
        // no break, so with duplicates the last matching zone wins, and null comes back when none
        // match. A null zone zip code or search string throws.
        DeliveryZone deliveryZoneSelected = null;
        for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {
            if (deliveryZone.getZipCode().toLowerCase().equals(zipCode.toLowerCase())) {
                deliveryZoneSelected = deliveryZone;
            }
        }

        return deliveryZoneSelected;
    }


    /***
     * Returns a valid DeliveryZone if exists. Does by comparing by city and area
     */
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {

        // A null zone collection returns null instead of throwing. Otherwise the last zone whose
        // area and city both match, ignoring case, is returned.
        Collection<DeliveryZone> delivers = branch.getDeliveryZones();
        DeliveryZone deliveryZoneSelected = null;
        if (delivers != null) {
            for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {
                if (deliveryZone.getArea().toLowerCase().equals(area.toLowerCase()) && deliveryZone.getCity().toLowerCase().equals(city.toLowerCase())) {
                    deliveryZoneSelected = deliveryZone;
                }
            }
        }

        return deliveryZoneSelected;
    }


    /**
     * Returns the minimum order of the first zone whose outcode matches the customer outcode,
     * ignoring case. Zones without an outcode are skipped, and with no match the result is 0
     * formatted as currency, not "FREE".
     */
    private String getMinDeliveryAmount(String outcodeCustomer, Collection<DeliveryZone> deliveryZoneList) {
        double minDelivery = 0;
        for (DeliveryZone deliveryZone : deliveryZoneList) {
            if (deliveryZone.getFirstPartZipCode() != null && deliveryZone.getFirstPartZipCode().toLowerCase().equals(outcodeCustomer.toLowerCase())) {
                minDelivery = deliveryZone.getMinimumDelivery().doubleValue();
                break;
            }
        }
        return Util.convertStringCurrencyFomatter(company, minDelivery);
    }

    /**
     * Makes two passes over the zones. The first looks for a zone matching both the customer
     * outcode and the second part. If none is found, the second takes the first zone that matches
     * the outcode alone. With no match in either pass the price stays 0 and reads "FREE", the same
     * text as a zone whose fee really is 0.
     */
    private String getDeliveryCharge(String outcodeCustomer, String secondPartCode, Collection<DeliveryZone> deliveryZoneList) {

        boolean priceIsAssigned = false;

        double price = 0;
        for (DeliveryZone deliveryZone : deliveryZoneList) {
            String deliveryZoneFirstPartZipCode = deliveryZone.getFirstPartZipCode();
            String deliveryZoneSecondPartZipCode = deliveryZone.getSecondPartZipCode();
            // Unlike getMinDeliveryAmount, this does not skip zones with a null first or second
            // part, which throw NullPointerException here.
            if (deliveryZoneFirstPartZipCode.toLowerCase().equals(outcodeCustomer.toLowerCase())) {
                if (deliveryZoneSecondPartZipCode.toLowerCase().equals(secondPartCode.toString())) {
                    price = deliveryZone.getDeliveryFee().doubleValue();
                    priceIsAssigned = true;
                    break;
                }
            }
        }

        if (!priceIsAssigned) {
            for (DeliveryZone deliveryZone : deliveryZoneList) {
                String deliveryZoneFirstPartZipCode = deliveryZone.getFirstPartZipCode();
                if (deliveryZoneFirstPartZipCode.toLowerCase().equals(outcodeCustomer.toLowerCase())) {
                    {
                        price = deliveryZone.getDeliveryFee().doubleValue();
                        break;
                    }
                }
            }
        }

        String deliveryCharge;
        if (price == 0) {
            deliveryCharge = "FREE";
        } else {
            deliveryCharge = Util.convertStringCurrencyFomatter(company, price);
        }
        return deliveryCharge;
    }


    /**
     * Drops the last three characters and then removes spaces: "M1 1AE" becomes "M1 ", then "M1".
     * Null or empty input gives "". A non-empty string shorter than three characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getOutCodeFromPostCode(String postCode) {
        String outCode = "";
        if (postCode != null && !postCode.equals("")) {
            outCode = postCode.substring(0, postCode.length() - 3).replace(" ", "");
        }
        return outCode;
    }

    private String getSecondPartCodeFromPostCode(String postCode) {
        String secondPartCode = "";
        if (postCode != null && !postCode.equals("")) {
            // Strips spaces first, then takes the first character of the last three. For "M1 1AE"
            // that gives "M11AE", so the result is "1". Input shorter than 3 characters once spaces
            // are removed throws StringIndexOutOfBoundsException.
            String compactCode = postCode.replace(" ", "");
            secondPartCode = compactCode.substring(compactCode.length() - 3, compactCode.length() - 2);
        }
        return secondPartCode;
    }
    /**
     * Must run on the UI thread, because it creates and shows the dialog before starting the task.
     * The dialog cannot be cancelled by the user and is dismissed in onPostExecute on both the
     * success and the error path.
     */
    private void findBranchByID(final Branch branch) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        // A new service with its own RestTemplate is built on each tap; nothing is shared between
        // requests.
        final BranchService newBranchService = new BranchService();
        newBranchService.setRestTemplate(new RestTemplate());

        // doInBackground does the network call off the main thread, and onPostExecute touches
        // dialogs and the activity back on the main thread.
        new AsyncTask<Void, Void, Branch>() {

            @Override
            protected Branch doInBackground(Void... params) {

                try {
                    // Any exception is printed and turned into a null result, so onPostExecute
                    // sees a failure only as a null branch.
                    return newBranchService.findBranchByID(false, branch.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Branch branch) {
                // The parameter shadows the outer branch, so from here on branch means the freshly
                // fetched record, not the list item that was tapped.
                if (branch != null){
                    mProgressBar.cancel();
                    // Replaces the list copy stored by the click handler with the full record
                    // fetched from the service.
                    activity.branch = branch;
                    // Reviewed branches pass their parsed review count and average score to the
                    // dialog; others use the one-argument constructor. A missing metadata pair
                    // arrives as null.
                    if (branch.getHasReviews()) {
                        Integer reviewCount = null;
                        Double averageReviewScore = null;
                        for (LocationMetaData locationMetaData : branch.getLocationMetaDatas()) {
                            if (locationMetaData.getParamName().equals("reviewCount")) {
                                reviewCount = Integer.valueOf(locationMetaData.getParamValue());
                            }
                            if (locationMetaData.getParamName().equals("averageReviewScore")) {
                                averageReviewScore = Double.valueOf(locationMetaData.getParamValue());
                            }
                        }
                        if (!"XIONGMAO".equals("DELIVERON")) {
                            StoreDialog storeDialog = new StoreDialog(branch, reviewCount, averageReviewScore);
                            storeDialog.show((activity.getSupportFragmentManager()), "store_dialog");
                        } else {
                            MenuDialog menuDialog = new MenuDialog(branch, reviewCount, averageReviewScore);
                            menuDialog.show((activity.getSupportFragmentManager()), "store_dialog");
                        }
                    } else {
                        if (!"XIONGMAO".equals("DELIVERON")) {
                            StoreDialog storeDialog = new StoreDialog(branch);
                            storeDialog.show((activity.getSupportFragmentManager()), "store_dialog");
                        } else {
                            MenuDialog menuDialog = new MenuDialog(branch);
                            menuDialog.show((activity.getSupportFragmentManager()), "store_dialog");
                        }
                    }
                } else {
                    // On failure the toast is shown and the dialog dismissed; activity.branch
                    // keeps the list copy set by the click handler.
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();

    }

    /**
     * Counts a null branch collection as an empty list.
     */
    @Override

    public int getItemCount() {
        return branches == null ? 0 : branches.size();
    }

    /**
     * Copies the collection to an array on each call, so every lookup costs time in proportion to
     * the list size; onBindViewHolder calls it many times per row. An out-of-range position throws
     * ArrayIndexOutOfBoundsException.
     */
    public Branch getItem(int position) {
        return (Branch) branches.toArray()[position];
    }

    /**
     * Inner, not static, so its click handler can read the adapter's branches and activity and
     * call findBranchByID.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout lnReviews;
        TextView tvName, tvAddress, tvDeliveryFee, tvMinOrder, tvPostCode, tvIsOpen, tvStartOrder, tvCountReviews;
        LinearLayout lnMinOrder;
        ImageView imgLogo, imgDelivery, imgCollection, imgCard, imgCash, imgDisclosure;
        View viewPaymentMethod;
        RatingBar ratingBar;


        /**
         * Looks up every child view once per holder, so binds only set values. The click listener
         * is also attached here, once per holder, and reads the holder's current position when
         * tapped.
         */
        public MyViewHolder(View view) {
            super(view);

            //ImageView
            imgLogo = (ImageView) view.findViewById(R.id.img_picture);

            //paymentDetail
            imgDelivery = (ImageView) view.findViewById(R.id.img_delivery);
            imgCollection = (ImageView) view.findViewById(R.id.img_collection);
            imgCard = (ImageView) view.findViewById(R.id.img_card);
            imgCash = (ImageView) view.findViewById(R.id.img_cash);
            viewPaymentMethod = view.findViewById(R.id.view_paymentMethod);

            //TextView
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvAddress = (TextView) view.findViewById(R.id.tv_address);
            tvDeliveryFee = (TextView) view.findViewById(R.id.tv_delivery_fee);
            tvMinOrder = (TextView) view.findViewById(R.id.tv_min_order);
            tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
            tvIsOpen = (TextView) view.findViewById(R.id.tv_is_open);
            tvStartOrder = (TextView) view.findViewById(R.id.tv_start_order);

            imgDisclosure = (ImageView) view.findViewById(R.id.img_disclosure);

            lnReviews = (LinearLayout) view.findViewById(R.id.ln_reviews);

            //LinerLayout
            lnMinOrder = (LinearLayout) view.findViewById(R.id.ln_min_order);

            ratingBar = (RatingBar) view.findViewById(R.id.rate_num_star);

            tvCountReviews = (TextView) view.findViewById(R.id.tv_count_reviews);

            if("XIONGMAO".equals("FERAS SWEETS")) {
                Util.overrideFonts(context, view);
            }

            if("XIONGMAO".equals("MERGELLINA")) {
                Util.overrideFontsBodoni(context, view);
            }

            if("XIONGMAO".equals("MELANZANA")) {
                Util.overrideFontsBaskerville(context, view);
            }


            // The adapter position is read at tap time, not at bind time, so a reused holder opens
            // the branch it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the holder is being removed or is not yet laid out, so
                    // there is no branch to open.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Sets activity.branch at once from the list copy; findBranchByID replaces it
                    // with the fetched record if the fetch succeeds.
                    Branch currentBranch = (Branch) branches.toArray()[adapterPosition];
                    activity.branch = currentBranch;

                    findBranchByID(currentBranch);

                    // Disables the row for 3000 ms so a quick second tap cannot start another
                    // fetch and open a second dialog.
                    view.setEnabled(false);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setEnabled(true);
                        }
                    }, 3000);

                }
            });
        }

    }
}
