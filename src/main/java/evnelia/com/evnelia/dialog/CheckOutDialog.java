/*
 * Runs the checkout step as a dialog fragment: it gathers order type, order time, payment method,
 * delivery address, instructions and promo code, then turns them into a CustomerOrder and opens
 * OrderSummaryDialog. After a short delay, onCreateView loads the branch's open order types, fills
 * the order-type spinner and the contact and address rows. Each order-type selection reloads the
 * time slots and fetches that type's payment methods. The Continue button starts a chain of
 * AsyncTasks, each calling the next from onPostExecute: open check, connectivity, transaction ID,
 * order building, branch refetch, delivery-zone and minimum checks, taxes, surcharge, discounts,
 * promo code, customer locale update. The chain shares the fields orderType, paymentMethods,
 * orderTime, address and mProgressBar, and any step that stops it cancels the current progress
 * dialog.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddress;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.DeliveryZoneType;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.model.OneSignalCredentials;
import com.selnenix.core.model.OrderType;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.model.Tax;
import com.selnenix.core.model.TaxRule;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.rule.PromoCodeDiscountRule;
import com.selnenix.core.rule.transaction.OrderDiscountRuleTransaction;
import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;
import com.selnenix.core.service.CustomerService;
import com.selnenix.core.service.OpeningTimeService;
import com.selnenix.core.service.OrderDiscountRuleService;
import com.selnenix.core.service.PaymentMethodRuleService;
import com.selnenix.core.service.PromoCodeDiscountRuleService;
import com.selnenix.core.service.TransIDService;
import com.selnenix.core.service.api.v1.BranchService;
import com.selnenix.core.service.api.v1.DeliveryZoneService;
import com.selnenix.core.service.api.v1.OneSignalCredentialsService;
import com.selnenix.core.service.api.v1.OrderDiscountRuleTransactionService;
import com.selnenix.core.service.api.v1.PromoCodeDiscountRuleTransactionService;
import com.selnenix.core.service.api.v1.ServiceService;
import com.selnenix.core.util.DateUtil;
import com.selnenix.core.util.PostCodeSplitterUtil;
import com.google.gson.Gson;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * The argument constructor keeps its values in plain fields rather than fragment arguments.
 * onCreate reads company straight away, so the dialog has to be built with that constructor before
 * it is shown.
 */
@SuppressLint("ValidFragment")
public class CheckOutDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Every dialog adds itself in onCreate and is removed in both onDetach and onDestroy. Removing
     * an absent element from an ArrayList does nothing, so the second removal is harmless.
     * getInstances hands out this same list.
     */
    private static List<CheckOutDialog> instances = new ArrayList<>();
    private CheckConnectInternet checkConnectInternet;
    private Button btnContinue;
    private FrameLayout frTitle;
    private ImageView imgBack, imgDisclosureAddress;
    private TextView tvName, tvEmail, tvPhone, tvPostCode, tvDeliveryAddress, tvAddress;
    private MainActivity activity;
    private LinearLayout lnAddress, lnUserInfo,  lnOrderType, lnOrderTime, lnPaymentMethod, lnDetailAddress;
    private Spinner spinOrderType, spinPaymentMethod, spinOrderTime;
    /**
     * Labels shown by the three spinners. strOrderTypes and strPaymentMethods hold localized
     * resource strings rather than server codes; strOrderTime holds either the ASAP text or "H:MM"
     * slots.
     */
    private String[] strOrderTypes, strPaymentMethods, strOrderTime;
    /**
     * Holds the localized order-type label, not a code. Every later step maps it back by comparing
     * it with the collection and curb-side string resources, and any other value, including the
     * initial "", is treated as DELIVERY.
     */
    private String orderType = "";
    /**
     * Set by the payment spinner to "CARD", "CASH", "MPESA" or "PAYPAL" when the label matches,
     * otherwise to the raw label. The checkout steps map any unmatched value to CASH.
     */
    private String paymentMethods = "";
    private String orderTime = "";
    private EditText edtInstructions, edtPromoCode;
    private TextView tvOrderType, tvPaymentMethod, tvOrderTime;
    /**
     * Index into the customer's address collection for the address now shown. It is passed to
     * AddressBookDialog so the current choice can be marked there.
     */
    private int positionSelect = 0;
    /**
     * Each step that shows a waiting dialog replaces this field, and each step that ends the flow
     * cancels whatever dialog it holds at that moment.
     */
    private ProgressDialog mProgressBar;
    private ShoppingCart shoppingCart;
    private Branch branch;
    private Customer customer;
    private DeliveryZone deliveryZoneCityPolygon;
    /**
     * The saved address picked by setAddress. It stays null until setAddress runs with a non-empty
     * address list, and it is read by handleProcessCheckOut and creatCustomerOrder.
     */
    private Address address;
    private Company company;
    /**
     * When true, all minimum-amount checks are skipped and the order goes straight to postData
     * once a delivery zone is known.
     */
    private boolean isReOrder = false;
    /**
     * Written by setPaymentMethod while postData's background task runs, and handed to
     * OrderSummaryDialog after the customer update.
     */
    private PaymentMethod paymentMethod;

    /**
     * Leaves every model field null; a dialog built this way fails in onCreate at the company
     * check.
     */
    public CheckOutDialog() {
    }

    /**
     * The cart, branch, customer and company are held by reference, so later changes, such as the
     * locale written in checkLanguageLocale, also reach the caller's customer object.
     */
    public CheckOutDialog(Company company, Branch branch, Customer customer, ShoppingCart shoppingCart, boolean isReOrder) {
        this.shoppingCart = shoppingCart;
        this.branch = branch;
        this.customer = customer;
        this.isReOrder = isReOrder;
        this.company = company;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate
        // rather than onCreateView.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
        // company must be set before onCreate. activity is assigned only in onCreateView, so
        // OneSignal is given getActivity() here.
        if(company.isClientSendPushNotification()) {
            // Starts OneSignal with notifications shown even while the app is in the foreground.
            // The SDK also unsubscribes the device when the user turns notifications off.
            OneSignal.startInit(getActivity())
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
            // Registers the customer's email with OneSignal, so customer must be non-null whenever
            // the company sends push notifications.
            OneSignal.syncHashedEmail(customer.getEmail());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the reference here keeps the static list from holding a destroyed fragment.
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is added as an embedded view rather than shown as
        // a dialog, so the window animation is only set when a dialog exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity. Fields of that activity (company, branch,
        // customer, city, area, postCode, languageCountry) are read throughout the flow.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_check_out, container, false);
        init(view);
        // The 1000 ms tick interval is longer than the 300 ms total, so the timer works as a
        // one-shot delay of about 300 ms before the order types are loaded.
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // getOrderTypes needs init to have bound the views first, since its results end in
                // setSpinOrderType and setData.
                getOrderTypes();
            }
        }.start();
        return view;
    }

    /**
     * Binds every view the dialog uses and routes the clickable rows and buttons to onClick. It
     * must run before any spinner or text setup, because those methods use the fields set here
     * without null checks.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        lnOrderType = (LinearLayout) view.findViewById(R.id.ln_order_type);
        lnOrderTime = (LinearLayout) view.findViewById(R.id.ln_order_time);
        lnPaymentMethod = (LinearLayout) view.findViewById(R.id.ln_payment_method);
        lnDetailAddress = (LinearLayout) view.findViewById(R.id.ln_detail_address);

        spinOrderType = (Spinner) view.findViewById(R.id.spin_order_type);
        spinPaymentMethod = (Spinner) view.findViewById(R.id.spin_payment_method);
        spinOrderTime = (Spinner) view.findViewById(R.id.spin_order_time);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgDisclosureAddress = (ImageView) view.findViewById(R.id.img_disclosure_address);
        tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        tvDeliveryAddress = (TextView) view.findViewById(R.id.tv_delivery_address);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        btnContinue = (Button) view.findViewById(R.id.btn_continue);
        lnAddress = (LinearLayout) view.findViewById(R.id.ln_delivery_address);
        lnUserInfo = (LinearLayout) view.findViewById(R.id.ln_contact_details);
        edtInstructions = (EditText) view.findViewById(R.id.edt_instructions);
        edtPromoCode = (EditText) view.findViewById(R.id.edt_promotional_code);
        tvOrderType = (TextView) view.findViewById(R.id.tv_order_type);
        tvPaymentMethod = (TextView) view.findViewById(R.id.tv_payment_method);
        tvOrderTime = (TextView) view.findViewById(R.id.tv_order_time);
        // The back button, Continue, the address and contact rows and the three selector rows are
        // all routed to onClick, which tells them apart by reference.
        imgBack.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        lnAddress.setOnClickListener(this);
        lnUserInfo.setOnClickListener(this);
        lnOrderType.setOnClickListener(this);
        lnOrderTime.setOnClickListener(this);
        lnPaymentMethod.setOnClickListener(this);
        // Brand-specific behaviour: the current brand is compared against each brand name
        if("XIONGMAO".equals("FERAS SWEETS")) Util.overrideFonts(activity, view);
        if("XIONGMAO".equals("MERGELLINA")) Util.overrideFontsBodoni(activity, view);
        if("XIONGMAO".equals("MELANZANA")) Util.overrideFontsBaskerville(activity, view);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The chat button stays visible only when one of these comparisons holds; otherwise it is
        // removed from the layout.
        if(!("XIONGMAO".equals("HIFOOD") || "XIONGMAO".equals("DES PARDES") || "XIONGMAO".equals("WANG FU") || "XIONGMAO".equals("SUBWAY") || "XIONGMAO".equals("SALT N PEPPER")
                || "XIONGMAO".equals("SHROPSHIRE TAKEAWAYS") || "XIONGMAO".equals("CHECKERS COFFEE EATERY") || "XIONGMAO".equals("KINGOO") || "XIONGMAO".equals("MALE"))) fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the chat SDK's pre-chat screen on top of the host activity.
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });
    }

    /**
     * Fills the contact rows, shows the first saved address or an add-address prompt, and
     * registers this device's push player ID with the server when the customer has no matching
     * credential.
     */
    private void setData() {
        tvName.setText(customer.getFirstName() + " " + customer.getLastName());
        tvEmail.setText(customer.getEmail());
        tvPhone.setText(customer.getPhone());
        if (customer.getAddresses() != null && customer.getAddresses().size() > 0) {
            // setAddress(0) also replaces the customer field with activity.customer and sets
            // address, which the delivery checks later read.
            setAddress(0);
        } else {
            tvDeliveryAddress.setText(activity.getResources().getString(R.string.add_new_address));
            tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
            imgDisclosureAddress.setVisibility(View.VISIBLE);
            lnDetailAddress.setVisibility(View.GONE);
        }
        // Reads the company from the activity rather than the field passed to the constructor.
        if(activity.company.isClientSendPushNotification()) {
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            if (status != null) {
                String userId = status.getSubscriptionStatus().getUserId();
                Collection<OneSignalCredentials> oneSignalCredentialslist = customer.getOneSignalCredentials();
                boolean exists = false;
                if (oneSignalCredentialslist != null) {
                    for (OneSignalCredentials oneSignalCredentials : oneSignalCredentialslist) {
                        // The stored credentials are compared with the current device's player ID;
                        // the first match ends the search, so only one request is sent per missing
                        // device.
                        if (oneSignalCredentials.getPlayerID().equals(userId)) {
                            exists = true;
                            break;
                        }
                    }
                }
                // Only a missing player ID leads to a create call, which keeps the same device
                // from being registered again on every checkout.
                if (!exists) {
                    OneSignalCredentials oneSignalCredentials = new OneSignalCredentials();
                    oneSignalCredentials.setPlayerID(userId);
                    oneSignalCredentials.setCustomerID(customer.getId());
                    createOneSignalCredentials(oneSignalCredentials);
                }
            }
        }
    }

    /**
     * Posts the credential from a background task without waiting for it: the response is ignored
     * and a failure is only printed, so checkout goes on either way.
     */
    private void createOneSignalCredentials(final OneSignalCredentials oneSignalCredentials) {
        final OneSignalCredentialsService oneSignalCredentialsService = new OneSignalCredentialsService();
        oneSignalCredentialsService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, OneSignalCredentials>() {
            @Override
            protected OneSignalCredentials doInBackground(Void... params) {
                try {
                    return oneSignalCredentialsService.createOneSignalCredentials(oneSignalCredentials);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(OneSignalCredentials response) {

            }
        }.execute();
    }

    /**
     * Decides whether the branch is open for one order-type code. The first active service of that
     * type decides, using the service's mins-before-close value and a local check. With no active
     * service of that type the answer is false, except for the collection case in the brand
     * comparison below.
     */
    private boolean checkBranchOpenByOrderType(String orderType){
        OpeningTimeService openingTimeService = new OpeningTimeService();
        Collection<Service> services = branch.getServices();

        for (Service service : services) {
            if (service.isActive() && service.getOrderType().equals(orderType))
                return openingTimeService.isBranchOpenLocal(branch, service.getMinsBeforeClose(), orderType);
        }
        if("XIONGMAO".equals("ITALIAN PIZZA CONNECTION") && orderType.equals("COLLECTION"))
            return true;
        return false;
    }

    /**
     * Shows a waiting dialog and starts one open-check task per branch service, collecting the
     * open or pre-orderable active types into a shared list without duplicates. The list is only
     * finished when the callback for the service whose id equals the last element's id runs, so a
     * type is counted only if its callback came earlier. Example: DELIVERY open and COLLECTION
     * closed without pre-ordering gives ["DELIVERY"]. An empty result shows the shop-closed toast.
     */
    private void getOrderTypes(){
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        ArrayList<String> orderTypes = new ArrayList<>();
        for (final Service thisService : branch.getServices()) {
            OpeningTimeService openingTimeService = new OpeningTimeService();
            openingTimeService.setRestTemplate(new RestTemplate());
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Runs on the background thread; any exception counts as closed, so a
                        // failed call removes that type rather than stopping the loop.
                        final Boolean isOpen = openingTimeService.isBranchOpen(branch,
                                thisService.getMinsBeforeClose(), thisService.getOrderType());
                        return isOpen;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean isOpen) {
                    // A type is kept when the branch allows pre-ordering or the service is open
                    // now, and only when the service is active and the type is not already in the
                    // list.
                    if ((branch.getHasPreOrdering() || isOpen ||
                            ("XIONGMAO".equals("ITALIAN PIZZA CONNECTION") && orderType.equals("COLLECTION"))) && thisService.isActive() && !orderTypes.contains(thisService.getOrderType()))
                        orderTypes.add(thisService.getOrderType());

                    // Finishing hinges on reaching the last service of the collection's iteration
                    // order, found by converting the services to an array and taking the last
                    // index.
                    if(thisService.getId() == ((Service)branch.getServices().toArray()[branch.getServices().size()-1]).getId()) {
                        if(orderTypes.size() == 0) {
                            mProgressBar.cancel();
                            Toast.makeText(activity, getResources().getString(R.string.shop_is_closed) ,Toast.LENGTH_SHORT).show();

                        }
                        else {
                            mProgressBar.cancel();
                            getDataFromOrderTypes(orderTypes);

                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Turns order-type codes into localized labels for the spinner. When both COLLECTION and
     * DELIVERY are present without CURB-SIDE, the order is forced to delivery then collection, so
     * delivery is selected first: ["COLLECTION","DELIVERY"] gives [delivery label, collection
     * label]. In every other case the list order is kept, and a code outside the three known ones
     * leaves a null entry.
     */
    private void getDataFromOrderTypes(ArrayList<String> lstOrderTypes) {
        strOrderTypes = new String[lstOrderTypes.size()];

        if(lstOrderTypes.contains("COLLECTION") && lstOrderTypes.contains("DELIVERY") && !lstOrderTypes.contains("CURB-SIDE")) {
            strOrderTypes[0] = getString(R.string.storeinfo_delivery);
            strOrderTypes[1] = getString(R.string.storeinfo_collection);
        }
        else{
            for (int i = 0; i < lstOrderTypes.size(); i++) {
                if (lstOrderTypes.get(i).equals("DELIVERY"))
                    strOrderTypes[i] = getString(R.string.storeinfo_delivery);
                if (lstOrderTypes.get(i).equals("COLLECTION"))
                    strOrderTypes[i] = getString(R.string.storeinfo_collection);
                if (lstOrderTypes.get(i).equals("CURB-SIDE"))
                    strOrderTypes[i] = getString(R.string.storeinfo_curb_side);
            }
        }
        // The spinner is set up before setData; setting its adapter makes it report its first item
        // to the listener, which loads the time slots and payment methods for that type.
        setSpinOrderType();
        setData();
    }

    /**
     * Builds order-type and payment-type labels from the branch's enabled payment methods instead
     * of its services. An order type is kept only when checkBranchOpenByOrderType says the branch
     * is open for it, and both lists drop duplicates. Payment types are copied as raw codes, not
     * localized labels.
     */
    private void getDataFromBranch() {
        Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();
        ArrayList<String> lstOrderTypes = new ArrayList<>();
        ArrayList<String> lstPaymentMethods = new ArrayList<>();
        for (int i = 0; i < paymentMethods.size(); i++) {
            PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
            if (paymentMethod.getStatus().equals("ENABLED")) {
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();
                if(!lstOrderTypes.contains(orderType) && checkBranchOpenByOrderType(orderType))
                    lstOrderTypes.add(orderType);
                if (!lstPaymentMethods.contains(paymentType))
                    lstPaymentMethods.add(paymentType);
            }
        }
        strOrderTypes = new String[lstOrderTypes.size()];
        strPaymentMethods = new String[lstPaymentMethods.size()];

        if(lstOrderTypes.contains("COLLECTION") && lstOrderTypes.contains("DELIVERY") && !lstOrderTypes.contains("CURB-SIDE")) {
            strOrderTypes[0] = getString(R.string.storeinfo_delivery);
            strOrderTypes[1] = getString(R.string.storeinfo_collection);
        }
        else{
            for (int i = 0; i < lstOrderTypes.size(); i++) {
                if (lstOrderTypes.get(i).equals("DELIVERY"))
                    strOrderTypes[i] = getString(R.string.storeinfo_delivery);
                if (lstOrderTypes.get(i).equals("COLLECTION"))
                    strOrderTypes[i] = getString(R.string.storeinfo_collection);
                if (lstOrderTypes.get(i).equals("CURB-SIDE"))
                    strOrderTypes[i] = getString(R.string.storeinfo_curb_side);
            }
        }
        for (int i = 0; i < lstPaymentMethods.size(); i++) {
            strPaymentMethods[i] = lstPaymentMethods.get(i);
        }

    }


    /**
     * Returns the time choices for an order-type label. The label picks the code and slot interval
     * (15 minutes for delivery, 5 for collection and curb-side), and the first service of that
     * code supplies the lead time. For the listed brands it builds today's slots, otherwise it
     * returns a single ASAP entry. With no matching service the list is empty.
     */
    private ArrayList<String> getOrderTime(String orderType) {
        String OrderType = "DELIVERY";
        int interval = 15;
        if(orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
            OrderType = "COLLECTION";
            interval = 5;
        }
        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            OrderType = "CURB-SIDE";
            interval = 5;
        }

        DecimalFormat formatter = new DecimalFormat("00");
        Collection<Service> services = branch.getServices();
        for (Service service : services) {
            if (service.getOrderType().equals(OrderType)) {
                int minsBefore = service.getOrderTime();
                ArrayList<String> lstOrderTime = new ArrayList<>();
                if("XIONGMAO".equals("FERAS SWEETS") || "XIONGMAO".equals("OLE GOURMET") || "XIONGMAO".equals("ROBINSONS BAKERY") || "XIONGMAO".equals("MERGELLINA") || "XIONGMAO".equals("STRATTON FOOD HALL"))
                {
                    GregorianCalendar gCal = new GregorianCalendar();
                    int year = gCal.get(Calendar.YEAR);
                    int month = gCal.get(Calendar.MONTH); // months are 0 based in java
                    int day = gCal.get(Calendar.DAY_OF_MONTH);
                    int hour = gCal.get(Calendar.HOUR_OF_DAY);
                    int minute = gCal.get(Calendar.MINUTE);
                    // Rounds the current minute up to a multiple of 5 and adds the lead time. At
                    // 13:07 with a 30-minute lead, 7/5 = 1.4 rounds up to 2, so 10 + 30 = 40 gives
                    // 13:40. A sum past 59 rolls over through the lenient calendar: 13:50 + 30
                    // becomes 14:20.
                    float f = (float) (minute / 5.0);
                    minute = (int) ((float) Math.ceil(f) * 5.0 + minsBefore);
                    GregorianCalendar cal2 = new GregorianCalendar();
                    cal2.set(year,month,day,hour,minute,0); //Year, month and day of month
                    int hs = cal2.get(Calendar.HOUR_OF_DAY);
                    int ms = cal2.get(Calendar.MINUTE);
                    // The first slot is shown as the ASAP text and the others as "H:MM" without
                    // padding the hour. From 13:40 with a 15-minute interval this gives ASAP,
                    // 13:55, then 14:00, 14:15, 14:30, 14:45 and so on through hour 23, because ms
                    // is reset to 0 after the first hour.
                    for (int i = hs; i < 24; i++) {
                        for (int j = ms; j <= 55; j+=interval) {
                            if(i == hs && j == ms)
                                lstOrderTime.add(getString(R.string.asap_around) + " " + minsBefore + " " + getString(R.string.minutes));
                            else lstOrderTime.add((i ) + ":" + formatter.format(j));
                        }
                        ms = 0;
                    }
                }
                else
                    lstOrderTime.add(getString(R.string.asap_around) + " " + minsBefore + " " + getString(R.string.minutes));
                return lstOrderTime;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Sets the order-type spinner to a new CustomSpinnerAdapter over the current strOrderTypes
     * array. Because the adapter keeps the array it was given, strOrderTypes must be filled before
     * this call.
     */
    private void setSpinOrderType() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, strOrderTypes);
        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(activity, strOrderTypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinOrderType.setAdapter(customSpinnerAdapter);
        spinOrderType.setOnItemSelectedListener(new eventSpinOrderType());
    }

    /**
     * Handles an order-type choice. It stores the label, shows it in red bold under the section
     * title, and hides the address row and instructions for collection and curb-side.
     * Grocery-portal companies never show instructions. It then rebuilds the time spinner and
     * fetches the payment methods for the matching code.
     */
    public class eventSpinOrderType implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            orderType = strOrderTypes[position];
            tvOrderType.setText(Html.fromHtml(activity.getResources().getString(R.string.order_type)
                    + "\r\n<br><b><font color='red'>" + orderType + "</font></b></br>"));
            // Collection and curb-side need no delivery address, so that row and the instructions
            // box are hidden; any other label shows both again.
            if(orderType.equals(getResources().getString(R.string.storeinfo_collection)) || orderType.equals(getResources().getString(R.string.storeinfo_curb_side))){
                lnAddress.setVisibility(View.GONE);
                edtInstructions.setVisibility(View.GONE);
            }
            else{
                lnAddress.setVisibility(View.VISIBLE);
                edtInstructions.setVisibility(View.VISIBLE);
            }
            // Placed after the visibility choice, so for grocery-portal companies it overrides the
            // delivery case too.
            if(company.getCompanyType().equals("GROCERYPORTAL")) {
                edtInstructions.setVisibility(View.GONE);
            }
            ArrayList<String> lstOrderTime = getOrderTime(orderType);
            strOrderTime = new String[lstOrderTime.size()];
            for (int i = 0; i < lstOrderTime.size(); i++) {
                strOrderTime[i] = lstOrderTime.get(i);
            }
            setSpinOrderTime();
            // Maps the label back to its code before the payment lookup: the collection label
            // gives COLLECTION, the curb-side label gives CURB-SIDE, anything else gives DELIVERY.
            String OrderType = "DELIVERY";
            if(orderType.equals(getResources().getString(R.string.storeinfo_collection))) OrderType = "COLLECTION";
            if(orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) OrderType = "CURB-SIDE";
            getPaymentMethodsFromOrderType(OrderType);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Sets the payment spinner over the current strPaymentMethods. Setting the adapter makes the
     * spinner report its first item, so paymentMethods gets a value without a tap.
     */
    private void setSpinPaymentMethod() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, strPaymentMethods);
        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(activity, strPaymentMethods);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
        spinPaymentMethod.setAdapter(customSpinnerAdapter);
        spinPaymentMethod.setOnItemSelectedListener(new eventSpinPaymentMethod());
    }

    /**
     * Turns the chosen label back into a payment code by comparing it with the card, cash and
     * M-Pesa string resources, or the literal "PAYPAL". The row still shows the label the user
     * saw. For example, the card label stores "CARD".
     */
    public class eventSpinPaymentMethod implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            paymentMethods = strPaymentMethods[position];
            if(strPaymentMethods[position].equals(getResources().getString(R.string.card))) paymentMethods = "CARD";
            else if(strPaymentMethods[position].equals(getResources().getString(R.string.cash))) paymentMethods = "CASH";
            else if(strPaymentMethods[position].equals(getResources().getString(R.string.mpesa))) paymentMethods = "MPESA";
            else if (strPaymentMethods[position].equals("PAYPAL")) paymentMethods = "PAYPAL";
            tvPaymentMethod.setText(Html.fromHtml(activity.getResources().getString(R.string.payment_method)
                    + "\r\n<br><b><font color='red'>" + strPaymentMethods[position] + "</font></b></br>"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Sets the time spinner over strOrderTime. Its first-item report sets orderTime, so the first
     * slot, or the ASAP entry, is the default.
     */
    private void setSpinOrderTime() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, strOrderTime);
        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(activity, strOrderTime);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
        spinOrderTime.setAdapter(customSpinnerAdapter);
        spinOrderTime.setOnItemSelectedListener(new eventSpinOrderTime());
    }

    /**
     * Stores the shown slot text as is; creatCustomerOrder later rewrites the ASAP wording into a
     * fixed English form.
     */
    public class eventSpinOrderTime implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            orderTime = strOrderTime[position];
            tvOrderTime.setText(Html.fromHtml(activity.getResources().getString(R.string.order_time)
                    + "\r\n<br><b><font color='red'>" + orderTime + "</font></b></br>"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Minimal adapter over a label array that builds a fresh black TextView for each row without
     * reusing convertView. Dropdown rows are 18 sp and vertically centered; the closed view is 16
     * sp, centered, with the anchor drawable on its right. Padding values are in pixels.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final Context activity;
        private String[] items;

        /**
         * Keeps the array by reference: later reassigning the dialog's array fields does not
         * change an adapter that already exists, which is why each setSpin method creates a new
         * adapter.
         */
        public CustomSpinnerAdapter(Context context, String[] items) {
            this.items = items;
            activity = context;
        }

        @Override
        public int getCount() {
            int count = items.length;
            return count;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions, so the id passed to the listeners equals the position.
            return i;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewgroup) {
            TextView txt = new TextView(activity);
            txt.setPadding(16, 16, 16, 16);
            txt.setTextSize(18);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setText(items[i]);
            txt.setTextColor(Color.parseColor("#000000"));
            return txt;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            TextView txt = new TextView(activity);
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(16, 16, 16, 16);
            txt.setTextSize(16);
            txt.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.bg_spinner_anchor,0);
            txt.setText(items[i]);
            txt.setTextColor(Color.parseColor("#000000"));
            return txt;
        }
    }

    /**
     * Routes clicks by view identity. Continue starts the checkout chain through checkBranchOpen.
     * The address row opens the address book at the current index, or the activity's new-address
     * screen when no addresses exist. The three selector rows open their spinners, so the whole
     * row acts as the spinner.
     */
    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == btnContinue) {
                checkBranchOpen(branch);

        } else if (view == lnAddress) {
            if (customer.getAddresses() != null) {
                if (customer.getAddresses().size() > 0) {
                    new AddressBookDialog(customer.getAddresses(), positionSelect).show(getChildFragmentManager(), "");
                } else {
                    activity.openAddNewAddress();
                }
            } else {
                activity.openAddNewAddress();
            }

        } else if (view == lnUserInfo) {
            new UserInfoDialog(customer).show(getChildFragmentManager(), "");
        } else if (view == lnOrderType) {
            spinOrderType.performClick();
        } else if (view == lnOrderTime) {
            spinOrderTime.performClick();
        } else if (view == lnPaymentMethod) {
            spinPaymentMethod.performClick();
        }
    }

    /**
     * Re-checks on the server whether the branch serves the chosen type. It maps the label to a
     * code, finds the first active service's mins-before-close, shows a waiting dialog and fetches
     * the branch's services for that code in the branch time zone. The branch counts as open when
     * any returned active service of that code is serving now, or the branch allows pre-ordering.
     */
    private void checkBranchOpen(final Branch branch){
        String OrderType = "DELIVERY";
        if(orderType.equals(getResources().getString(R.string.storeinfo_collection))) OrderType = "COLLECTION";
        if(orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) OrderType = "CURB-SIDE";
        int minsBefore = 0;
        Collection<Service> services = branch.getServices();
        for (Service service : services) {
            if (service.isActive()) {
                if (service.getOrderType().equals(OrderType)) {
                    minsBefore = service.getMinsBeforeClose();
                    break;
                }
            }
        }

        // The anonymous task can only capture final locals, so the mapped code is copied before it
        // is used inside the task.
        final String orderTypeCode = OrderType;
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Service>>() {
            @Override
            protected Collection<Service> doInBackground(Void... params) {
                try {
                    final Collection<Service> services = serviceService.findServices( 0, 10,  branch.getId(), orderTypeCode, branch.getTimeZone());
                    return services;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Service> services) {
                if (services != null) {
                    Boolean isOpen = false;
                    for (Service service : services) {
                        if((service.isServingNow() || branch.getHasPreOrdering()) && service.isActive() && service.getOrderType().equals(orderTypeCode)){
                            isOpen = true;
                            break;
                        }
                    }
                    // The waiting dialog stays up here; handleProcessCheckOut or a later step
                    // cancels it.
                    handleProcessCheckOut(isOpen);
                } else {
                    // A null result means the request threw, so the flow stops with a generic
                    // error toast.
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Decides whether checkout may go on. Open and collection or curb-side goes straight to
     * continueCheckOut. Open and delivery needs a saved address, and for coordinate-based zone
     * types the selected address must have a non-empty "coordinates" field. Closed goes on only
     * when the activity's branch allows pre-ordering, or for the collection case under the brand
     * comparison. Every refusal cancels the progress dialog and shows a toast or alert.
     */
    private void handleProcessCheckOut(Boolean isOpen){
        if(isOpen) {
            if (orderType != null) {
                if (orderType.equals(getString(R.string.storeinfo_collection)) || orderType.equals(getString(R.string.storeinfo_curb_side))) {
                    continueCheckOut();
                } else {
                    if (customer.getAddresses() != null) {
                        if (customer.getAddresses().size() > 0) {
                            // These four zone types locate the customer by coordinates, so an
                            // address without them cannot be placed in a zone and gets an alert
                            // instead of an order.
                            if (company.getDeliveryZoneType().equals("CITYPOLYGON")
                                    || company.getDeliveryZoneType().equals("POLYGON")
                                    || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                                    || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                                boolean isOk = false;
                                Collection<AddressField> addressFields = address.getAddressFields();
                                for (AddressField addressField : addressFields) {
                                    // The field name is lower-cased before comparing, so
                                    // "Coordinates" also matches; the first match with a non-empty
                                    // value is enough.
                                    if (addressField.getFieldName().toLowerCase().equals("coordinates") && !addressField.getFieldValue().equals("")) {
                                        isOk = true;
                                        break;
                                    }
                                }
                                if (isOk)
                                    continueCheckOut();
                                else {
                                    mProgressBar.cancel();
                                    showNoCoordinatesAlert();
                                }
                            } else {
                                continueCheckOut();
                            }
                        } else {
                            mProgressBar.cancel();
                            Toast.makeText(activity, getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                            activity.openAddNewAddress();
                        }
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                        activity.openAddNewAddress();
                    }
                }
            } else {
                mProgressBar.cancel();
                Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (orderType != null) {
                // The pre-ordering flag is read from the activity's branch here rather than from
                // the dialog's branch field.
                if(activity.branch.getHasPreOrdering())
                    continueCheckOut();
                else if("XIONGMAO".equals("ITALIAN PIZZA CONNECTION")) {
                    if(orderType.equals(getString(R.string.storeinfo_collection)) || orderType.equals(getString(R.string.storeinfo_curb_side)))
                        continueCheckOut();
                    else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                }
            } else {
                mProgressBar.cancel();
                Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tells the user the chosen address has no coordinates. The dialog cannot be cancelled, so it
     * closes only through OK, whose empty handler relies on the button dismissing it.
     */
    private void showNoCoordinatesAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.alert_no_coordinate))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Shows a waiting dialog and asks the payment rule service, off the main thread, which of the
     * branch's payment methods apply to the given order-type code. On success the payment spinner
     * is rebuilt; a null result, meaning the call threw, shows an error toast.
     */
    private void getPaymentMethodsFromOrderType(final String orderType){
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        PaymentMethodRuleService paymentMethodRuleService = new PaymentMethodRuleService();
        paymentMethodRuleService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<PaymentMethod>>() {
            @Override
            protected Collection<PaymentMethod> doInBackground(Void... params) {
                try {
                    return paymentMethodRuleService.getPaymentMethodsByOrderType(branch.getPaymentMethods(), orderType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<PaymentMethod> paymentMethods) {
                if (paymentMethods != null) {
                    mProgressBar.cancel();
                    setPaymentMethods(paymentMethods);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Builds payment labels from the enabled methods in the given collection. Known codes map to
     * localized strings and "PAYPAL" stays literal, so ["CARD","CASH"] gives [card label, cash
     * label]. Unknown codes leave null entries and duplicates are kept. Under the brand comparison
     * the list is fixed to the single entry "CASH".
     */
    private void setPaymentMethods(Collection<PaymentMethod> paymentMethods){
        ArrayList<String> lstPaymentMethods = new ArrayList<>();
        for (PaymentMethod paymentMethod: paymentMethods) {
            if (paymentMethod.getStatus().equals("ENABLED")) {
                String paymentType = paymentMethod.getPaymentType();
                lstPaymentMethods.add(paymentType);

            }
        }
        if(!"XIONGMAO".equals("HIFOOD")) {
            strPaymentMethods = new String[lstPaymentMethods.size()];
            for (int i = 0; i < lstPaymentMethods.size(); i++) {
                if (lstPaymentMethods.get(i).equals("CASH"))
                    strPaymentMethods[i] = getString(R.string.cash);
                if (lstPaymentMethods.get(i).equals("CARD"))
                    strPaymentMethods[i] = getString(R.string.card);
                if (lstPaymentMethods.get(i).equals("MPESA"))
                    strPaymentMethods[i] = getString(R.string.mpesa);
                if (lstPaymentMethods.get(i).equals("PAYPAL"))
                    strPaymentMethods[i] = "PAYPAL";
            }
        }
        else{
            strPaymentMethods = new String[1];
            strPaymentMethods[0] = "CASH";
        }
        setSpinPaymentMethod();
    }

    /**
     * Checks mobile connectivity through the utility before any server write. With no connection
     * it stops with a toast and the progress dialog is cancelled.
     */
    private void continueCheckOut(){
        if (checkConnectInternet.checkMobileInternetConnect()){
            insertNewTransaction();
        } else {
            mProgressBar.cancel();
            Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server for a new transaction ID in the branch time zone. The reply may come back as
     * a quoted string, so every double quote is removed before the ID is stored on the order. A
     * null reply stops the flow with an error toast.
     */
    private void insertNewTransaction() {
        final TransIDService transIDService = new TransIDService();
        transIDService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return transIDService.insertNewTransaction(branch.getTimeZone());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String transactionId) {
                if (transactionId != null) {
                    String transactionIdNoQuote = transactionId.replace("\"", "");
                    creatCustomerOrder(transactionIdNoQuote);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Builds the CustomerOrder from the dialog state. A delivery order copies the selected address
     * into order address fields by position, so the address's field order matters. Then it sets
     * customer, branch, cart totals, status PENDING, transaction ID, notification flags, contact
     * details, instructions, device IP, order-type code, payment code, order time and promo code,
     * and passes the order to findBranchByID.
     */
    private void creatCustomerOrder(String transid) {
        final CustomerOrder customerOrder = new CustomerOrder();
        if (orderType.equals(getString(R.string.storeinfo_collection)) || orderType.equals(getString(R.string.storeinfo_curb_side))) {
        } else {
            CustomerOrderAddress customerOrderAddress = new CustomerOrderAddress();
            customerOrderAddress.setId(address.getId());
            Collection<CustomerOrderAddressField> customerOrderAddressFields = new LinkedList<CustomerOrderAddressField>();
            Collection<AddressField> addressFieldCollection = address.getAddressFields();
            // For city-area companies: field 0 becomes addressLine1 and field 1 addressLine2. A
            // third field becomes "city" or "postcode" depending on its name, and a fourth becomes
            // "area". The address needs at least two fields here, or the array index fails.
            if(activity.company.getDeliveryZoneType().equals("CITYAREA")){

                AddressField city = (AddressField) addressFieldCollection.toArray()[0];
                AddressField area = (AddressField) addressFieldCollection.toArray()[1];

                CustomerOrderAddressField addressLine1 = new CustomerOrderAddressField();
                addressLine1.setFieldName("addressLine1");
                addressLine1.setFieldValue(city.getFieldValue());
                addressLine1.setLabel("addressline1");
                customerOrderAddressFields.add(addressLine1);

                CustomerOrderAddressField addressLine2 = new CustomerOrderAddressField();
                addressLine2.setFieldName("addressLine2");
                addressLine2.setFieldValue(area.getFieldValue());
                addressLine2.setLabel("addressline2");
                customerOrderAddressFields.add(addressLine2);

                if(addressFieldCollection.size() > 2) {
                    AddressField postcode = (AddressField) addressFieldCollection.toArray()[2];
                    if(postcode.getFieldName().equals("city")){
                        CustomerOrderAddressField city2 = new CustomerOrderAddressField();
                        city2.setFieldName("city");
                        city2.setFieldValue(postcode.getFieldValue());
                        city2.setLabel("city");
                        customerOrderAddressFields.add(city2);
                    }
                    else if(postcode.getFieldName().equals("postCode")){
                        CustomerOrderAddressField add = new CustomerOrderAddressField();
                        add.setFieldName("postcode");
                        add.setFieldValue(postcode.getFieldValue());
                        add.setLabel("postcode");
                        customerOrderAddressFields.add(add);
                    }
                }

                if(addressFieldCollection.size() > 3) {
                    AddressField addressField3 = (AddressField) addressFieldCollection.toArray()[3];
                    CustomerOrderAddressField add = new CustomerOrderAddressField();
                    add.setFieldName("area");
                    add.setFieldValue(addressField3.getFieldValue());
                    add.setLabel("area");
                    customerOrderAddressFields.add(add);
                }
            }
            else {
                // For every other zone type the first three fields, in iteration order, become
                // addressLine1, addressLine2 and postcode, so the address needs at least three
                // fields.
                AddressField houseno = (AddressField) addressFieldCollection.toArray()[0];
                AddressField road = (AddressField) addressFieldCollection.toArray()[1];
                AddressField postcode = (AddressField) addressFieldCollection.toArray()[2];

                CustomerOrderAddressField addressLine1 = new CustomerOrderAddressField();
                addressLine1.setFieldName("addressLine1");
                addressLine1.setFieldValue(houseno.getFieldValue());
                addressLine1.setLabel("addressline1");
                customerOrderAddressFields.add(addressLine1);

                CustomerOrderAddressField addressLine2 = new CustomerOrderAddressField();
                addressLine2.setFieldName("addressLine2");
                addressLine2.setFieldValue(road.getFieldValue());
                addressLine2.setLabel("addressline2");
                customerOrderAddressFields.add(addressLine2);

                CustomerOrderAddressField add = new CustomerOrderAddressField();
                add.setFieldName("postcode");
                add.setFieldValue(postcode.getFieldValue());
                add.setLabel("postcode");
                customerOrderAddressFields.add(add);
            }

            customerOrderAddress.setCustomerOrderAddressFields(customerOrderAddressFields);
            customerOrder.setCustomerOrderAddress(customerOrderAddress);
        }

        customerOrder.setCustomerId(customer.getId());
        customerOrder.setBranchId(branch.getId());
        // Amount and subtotal both start at the cart total. Later steps add the delivery charge to
        // the subtotal, the server surcharge may change it, and order and promo discounts are
        // subtracted from it; amount stays the food total.
        customerOrder.setAmount(BigDecimal.valueOf(Util.getTotalPrice(shoppingCart.getItems())));
        customerOrder.setSubTotal(BigDecimal.valueOf(Util.getTotalPrice(shoppingCart.getItems())));
        customerOrder.setOrderStatus("PENDING");
        customerOrder.setTransId(transid);

        setCustomerOrderSendSettings(customerOrder, branch);
        customerOrder.setCustomerPhone(customer.getPhone());
        customerOrder.setCustomerFirstName(customer.getFirstName());
        customerOrder.setCustomerLastName(customer.getLastName());
        customerOrder.setSpecialInstructions(edtInstructions.getText().toString());
        // Stores the first non-loopback address of this device, which is null when none is found.
        customerOrder.setIpAddress(getLocalIpAddress());

        // Labels become server codes; a label matching none of the three resources is stored
        // unchanged.
        if (orderType.equals(getString(R.string.storeinfo_collection))) {
            customerOrder.setOrderType("COLLECTION");
        } else if (orderType.equals(getString(R.string.storeinfo_delivery))) {
            customerOrder.setOrderType("DELIVERY");
        } else if (orderType.equals(getString(R.string.storeinfo_curb_side))) {
            customerOrder.setOrderType("CURB-SIDE");
        } else {
            customerOrder.setOrderType(orderType);
        }
        customerOrder.setPaymentType(paymentMethods);
        // Rewrites the localized ASAP entry into a fixed English form: "<asap_around> 30
        // <minutes>" becomes "ASAP (AROUND 30 minutes)". Slot times such as "14:15" contain
        // neither string and pass through unchanged.
        customerOrder.setOrderTime(orderTime.replace(getResources().getString(R.string.asap_around), "ASAP (AROUND")
                .replace(getResources().getString(R.string.minutes), "minutes)"));
        customerOrder.setPromoCode(edtPromoCode.getText().toString());
        customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);
        findBranchByID(customerOrder);
    }

    /**
     * Records one CustomerOrderTax for each branch tax whose order type matches the order or is
     * ALL. Charge mode 2 multiplies the rate by the base its rule names, and mode 1 records the
     * rate itself as a fixed amount. Example: APPLY_ON_SUBTOTAL, mode 2, rate 0.10, subtotal 23.50
     * gives 2.35. The taxes are only attached to the order; nothing here changes its subtotal.
     */
    private void setCustomerOrderTaxes(CustomerOrder customerOrder) {
        BigDecimal taxAmount = BigDecimal.ZERO;
        Collection<CustomerOrderTax> customerOrderTaxes = new LinkedList<CustomerOrderTax>();
        // taxAmount is reset for each applicable tax, so a tax whose mode is neither 1 nor 2
        // records zero.
        for (Tax tax: branch.getTaxes()) {
            if (tax.getOrderType().equals(customerOrder.getOrderType()) || tax.getOrderType().equals(OrderType.ALL.toString())) {
                taxAmount = BigDecimal.ZERO;
                if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD.toString())) {
                    if (tax.getChargeMode() == 2) {
                        taxAmount = customerOrder.getAmount().multiply(tax.getRate());
                    }
                } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_SUBTOTAL.toString())) {
                    if (tax.getChargeMode() == 2) {
                        taxAmount = customerOrder.getSubTotal().multiply(tax.getRate());
                    }
                } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_DELIVERY_FEE.toString())) {
                    if (tax.getChargeMode() == 2) {
                        // The delivery charge is set by this point. The surcharge is still whatever
                        // the order holds before chargeSurcharge runs.
                        taxAmount = customerOrder.getAmount().add(customerOrder.getDeliveryCharge()).multiply(tax.getRate());
                    }
                } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_CARD_FEE.toString())) {
                    if (tax.getChargeMode() == 2) {
                        taxAmount = customerOrder.getAmount().add(customerOrder.getSurCharge()).multiply(tax.getRate());
                    }
                }
                // Mode 1 is checked after the rule branches, so a fixed amount replaces any value
                // computed above, whatever the rule.
                if (tax.getChargeMode() == 1) {
                    taxAmount = tax.getRate();
                }
                CustomerOrderTax customerOrderTax = new CustomerOrderTax();
                customerOrderTax.setOrderType(customerOrder.getOrderType());
                customerOrderTax.setTaxRule(tax.getTaxRule());
                customerOrderTax.setTaxLabel(tax.getTaxLabel());
                customerOrderTax.setRate(tax.getRate());
                customerOrderTax.setTaxAmount(taxAmount);
                customerOrderTax.setChargeMode(tax.getChargeMode());
                customerOrderTax.setCustomerOrderId(customerOrder.getId());
                customerOrderTaxes.add(customerOrderTax);
            }
        }
        customerOrder.setCustomerOrderTaxes(customerOrderTaxes);
    }

    /**
     * Refetches the branch from the server so the zone and charge checks use current data; inside
     * the callback, branch names this fresh copy, not the field. Delivery orders for
     * coordinate-based zone types go to checkDeliveryZones, and every other order goes to
     * createBrachDeliveryZone.
     */
    private void findBranchByID(final CustomerOrder customerOrder) {
        BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    return branchService.findBranchByID(false, CheckOutDialog.this.branch.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Branch branch) {
                if (branch != null) {
                    if ("DELIVERY".equals(customerOrder.getOrderType())) {
                        if (company.getDeliveryZoneType().equals("CITYPOLYGON")
                                || company.getDeliveryZoneType().equals("POLYGON")
                                || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                                || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                            checkDeliveryZones(branch, customerOrder);
                        } else {
                            createBrachDeliveryZone(branch, customerOrder);
                        }

                    } else {
                        createBrachDeliveryZone(branch, customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Looks up the saved address whose id matches the order address and reads its "coordinates"
     * field. The value is split on commas, or on spaces when there is no comma, and needs at least
     * two parts. "51.5,-0.12" gives ["51.5","-0.12"]; "51.5 -0.12" has no comma, so the space
     * split is used. The first two parts are sent to findDeliveryZones.
     */
    private void checkDeliveryZones(Branch branch, CustomerOrder customerOrder) {
        boolean canDelivery = false;
        if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getId() != null) {
            for (Address address : customer.getAddresses()) {
                // Ids are compared as strings, so the order address must carry the same id as one
                // of the customer's saved addresses.
                String currentSelectAddressId = customerOrder.getCustomerOrderAddress().getId().toString();
                if (address.getId().toString().equals(currentSelectAddressId)) {
                    Collection<AddressField> addressFields = address.getAddressFields();
                    for (AddressField addressField : addressFields) {
                        if (addressField.getFieldName().toLowerCase().equals("coordinates")) {
                            if (addressField.getFieldValue() != null) {
                                String coordinate = addressField.getFieldValue();
                                String[] locA = coordinate.split(",");
                                if (locA.length == 1) {
                                    locA = coordinate.split(" ");
                                }
                                if (locA != null && locA.length > 1) {
                                    canDelivery = true;
                                    findDeliveryZones(locA, branch, customerOrder);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // canDelivery only means that a zone lookup was started; whether the address really lies
        // in a zone is decided in the asynchronous callback.
        if (!canDelivery) {
            Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
            mProgressBar.cancel();
        }
    }

    /**
     * Asks the server for zones of the company's zone type that contain the given point, and uses
     * the first one returned. No zone means the branch does not deliver there. Otherwise, for
     * non-reorders, it checks the zone minimum, then adds the zone's delivery charge to the
     * subtotal, then checks both minimum-amount rules before postData.
     */
    private void findDeliveryZones(final String[] locA, final Branch newBranch, final CustomerOrder customerOrder) {
        final DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        deliveryZoneService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<DeliveryZone>>() {
            @Override
            protected Collection<DeliveryZone> doInBackground(Void... params) {
                try {
                    final Collection<DeliveryZone> deliveryZones = deliveryZoneService.findDeliveryZones(0, 20, company.getDeliveryZoneType(), newBranch.getId(), null, locA[0], locA[1], null, null, null, null, null, null, null, null, null);
                    return deliveryZones;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> deliveryZones) {
                if (deliveryZones != null) {
                    if (deliveryZones.size() > 0) {
                        deliveryZoneCityPolygon = (DeliveryZone) deliveryZones.toArray()[0];
                    } else {
                        deliveryZoneCityPolygon = null;
                    }
                    if (deliveryZoneCityPolygon == null) {
                        Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    } else {
                        if (!isReOrder) {
                            // The zone minimum is compared with the cart total; the toast's figure
                            // comes from getMinOrder, which for these zone types reads the
                            // branch's first zone.
                            if (!validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZoneCityPolygon)) {
                                Toast.makeText(activity, getResources().getString(R.string.value_minimum_is) + " " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                                mProgressBar.cancel();
                                return;
                            }
                        }
                        if ("DELIVERY".equals(customerOrder.getOrderType())) {
                            BigDecimal deliveryCharge = getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZoneCityPolygon);
                            customerOrder.setDeliveryCharge(deliveryCharge);
                            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
                        } else {
                            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
                        }
                        if(!isReOrder) {
                            // The one-argument check compares the cart with the minimum of zones
                            // matching the branch's own post code; any positive value stops the
                            // flow.
                            if (validateMinimumAmountPaymentMethod(Util.getTotalPrice(shoppingCart.getItems())) > 0) {
                                Toast.makeText(activity, "The minimum food order value is " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                                mProgressBar.cancel();
                            } else {
                                String OrderType = "DELIVERY";
                                if(orderType.equals(getResources().getString(R.string.storeinfo_collection))) OrderType = "COLLECTION";
                                if(orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) OrderType = "CURB-SIDE";
                                String PaymentType = "CASH";
                                if(paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))) PaymentType = "CARD";
                                else if(paymentMethods.equals("MPESA")) PaymentType = "MPESA";
                                else if (paymentMethods.equals("PAYPAL")) PaymentType = "PAYPAL";
                                // Returns the configured minimum of the matching enabled payment
                                // method when the cart is below it, otherwise 0. A CARD and
                                // DELIVERY method with minimum 15 and a cart of 12 returns 15, and
                                // the toast names both codes.
                                double valueAmount = validateMinimumAmountPaymentMethod(Util.getTotalPrice(shoppingCart.getItems()), OrderType, PaymentType);
                                if (valueAmount > 0) {
                                    Toast.makeText(activity, "The minimum order amount for " + PaymentType + " and " + OrderType + " is " + Util.convertStringCurrencyFomatter(activity.company, valueAmount), Toast.LENGTH_SHORT).show();
                                    mProgressBar.cancel();
                                } else {
                                    postData(customerOrder);
                                }
                            }
                        }
                        else
                            postData(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Handles orders whose zone is found locally rather than by coordinates. Delivery needs a zone
     * matched by findDeliveryZoneByBranch, with a message that depends on the zone type when none
     * matches. Collection and curb-side need a non-empty cart. Delivery then adds the zone charge
     * to the subtotal, and non-reorders pass both minimum-amount checks before postData.
     */
    private void createBrachDeliveryZone(Branch branch, final CustomerOrder customerOrder) {
        if ("DELIVERY".equals(customerOrder.getOrderType())) {
            DeliveryZone deliveryZone = findDeliveryZoneByBranch(activity.company, branch, customerOrder);
            if(deliveryZone != null) {
                if (!isReOrder && !validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZone)) {
                    Toast.makeText(activity, getResources().getString(R.string.value_minimum_is) + " " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                    return;
                }
            }
            else
            {
                // Whitespace is removed and case ignored on both sides, so "City Area" and
                // "CITYAREA" match.
                if(activity.company.getDeliveryZoneType().replaceAll("\\s+","").equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+",""))){
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                }
                else if(activity.company.getDeliveryZoneType().replaceAll("\\s+","").equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString().replaceAll("\\s+",""))){
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_zipcode), Toast.LENGTH_SHORT).show();
                }
                else if(activity.company.getDeliveryZoneType().replaceAll("\\s+","").equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString().replaceAll("\\s+",""))){
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_zipcode2), Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                mProgressBar.cancel();
                return;
            }
        }
        if ("COLLECTION".equals(customerOrder.getOrderType()) || "CURB-SIDE".equals(customerOrder.getOrderType())) {
            // For collection and curb-side the only check is that the cart total is above zero; a
            // cart worth 0 is reported as empty.
            if (validateMinimumCollection(shoppingCart)) {

            } else {
                Toast.makeText(activity, "Your shopping cart is empty.", Toast.LENGTH_SHORT).show();
                mProgressBar.cancel();
                return;
            }
        }
        if ("DELIVERY".equals(customerOrder.getOrderType())) {
            // Repeats the lookup made above with the same inputs, so the zone used for the charge
            // is the one that passed the minimum check.
            DeliveryZone deliveryZone = findDeliveryZoneByBranch(activity.company, branch, customerOrder);
            BigDecimal deliveryCharge = getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZone);
            customerOrder.setDeliveryCharge(deliveryCharge);
            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
        } else {
            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
        }
       if(!isReOrder) {
            if (validateMinimumAmountPaymentMethod(Util.getTotalPrice(shoppingCart.getItems())) > 0) {
                Toast.makeText(activity, "The minimum food order value is " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                mProgressBar.cancel();
                return;
            }

            String OrderType = "DELIVERY";
            if(orderType.equals(getResources().getString(R.string.storeinfo_collection))) OrderType = "COLLECTION";
            if(orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) OrderType = "CURB-SIDE";
            String PaymentType = "CASH";
            if(paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))) PaymentType = "CARD";
            else if(paymentMethods.equals("MPESA")) PaymentType = "MPESA";
            else if (paymentMethods.equals("PAYPAL")) PaymentType = "PAYPAL";
            double valueAmount = validateMinimumAmountPaymentMethod(Util.getTotalPrice(shoppingCart.getItems()), OrderType, PaymentType);
            if (valueAmount > 0) {
                Toast.makeText(activity, "The minimum order amount for " + PaymentType + " and " + OrderType + " is " + Util.convertStringCurrencyFomatter(activity.company, valueAmount), Toast.LENGTH_SHORT).show();
                mProgressBar.cancel();
            } else {
                postData(customerOrder);
            }
        }
       else
           postData(customerOrder);
    }

    /**
     * Returns the minimum of the first enabled payment method matching both codes when the total
     * is below it, and 0 otherwise. 0 means the order may go ahead, including when no method
     * matches.
     */
    private double validateMinimumAmountPaymentMethod(double totalPrice, String orderType, String paymentType) {
        double minimumAmount = 0;

        for (PaymentMethod paymentMethod : branch.getPaymentMethods()) {
            if (paymentMethod.getStatus().equals("ENABLED")) {
                if(paymentMethod.getOrderType().equals(orderType) && paymentMethod.getPaymentType().equals(paymentType)) {
                    if (totalPrice < paymentMethod.getMinimumAmount().doubleValue()) {
                        minimumAmount = paymentMethod.getMinimumAmount().doubleValue();
                    }
                    break;
                }
            }
        }
        return minimumAmount;
    }

    /**
     * True when the cart total reaches the zone's minimum delivery; a total equal to the minimum
     * passes.
     */
    private boolean validateMinimumDeliveryAmountByDeliveryZone(ShoppingCart shoppingCart, DeliveryZone deliveryZone) {
        if (Util.getTotalPrice(shoppingCart.getItems()) < deliveryZone.getMinimumDelivery().doubleValue()) {
            return false;
        }
        return true;
    }

    private boolean validateMinimumCollection(ShoppingCart shoppingCart) {
        if (shoppingCart != null && Util.getTotalPrice(shoppingCart.getItems()) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the minimum of the first zone whose outward code matches the branch's own post code
     * and whose minimum the total is below, else 0. Example: branch post code "AB12 3CD" gives
     * outward code "AB12"; a zone with first part "ab12" and minimum 10 and a total of 8 returns
     * 10. Collection and curb-side always return 0, and zones with an empty first part never
     * match.
     */
    private double validateMinimumAmountPaymentMethod(double totalPrice) {
        if(orderType.equals(getString(R.string.storeinfo_collection)) || orderType.equals(getString(R.string.storeinfo_curb_side))) return 0;

        String postCode = branch.getPostCode();
        String newPostCode = new PostCodeSplitterUtil(postCode).getOutCode();
        if(newPostCode == null) newPostCode = "";

        for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {
            String firstPartZipCode =  deliveryZone.getFirstPartZipCode() != null ? deliveryZone.getFirstPartZipCode(): "";
            if(firstPartZipCode.toLowerCase().equals(newPostCode.toLowerCase()) && !firstPartZipCode.equals("")) {
                if (totalPrice < deliveryZone.getMinimumDelivery().doubleValue()) {
                    return deliveryZone.getMinimumDelivery().doubleValue();
                }
            }
        }
        return 0;
    }

    /**
     * Finds the branch zone for the order's address according to the company zone type. CITYAREA
     * compares city and area, ZIPCODE compares the whole post code, and ZIPCODE2 compares outward
     * code plus the first character of the inward code. Matching ignores case, later matches
     * replace earlier ones, and null means no zone. Other zone types also return null.
     */
    private DeliveryZone findDeliveryZoneByBranch(Company company, Branch branch, CustomerOrder customerOrder) {
        DeliveryZone deliveryZone = null;

        if(company.getDeliveryZoneType().replaceAll("\\s+","").equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+",""))) {

            for (DeliveryZone dZoneType : branch.getDeliveryZones()){
                String area = "";
                String city = "";
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();

                // City and area come from the saved address with the same id as the order address.
                // When the order address has no fields, the activity's chosen city and area are
                // used instead, and null is returned only when both are null.
                if(customerOrderAddressFields != null && !customerOrderAddressFields.isEmpty()) {
                    final int idAddress = customerOrder.getCustomerOrderAddress().getId();
                    for (Address address : customer.getAddresses()){
                        if(address.getId() == idAddress) {
                            for (AddressField addressField : address.getAddressFields()) {
                                if (addressField.getFieldName().equalsIgnoreCase("city")) city = addressField.getFieldValue();
                                else if (addressField.getFieldName().equalsIgnoreCase("area")) area = addressField.getFieldValue();
                            }
                        }
                    }
                }
                else {
                    city = activity.city.getCity();
                    area = activity.area.getArea();
                    if(city == null && area == null) return null;
                }

                if(dZoneType.getArea().equalsIgnoreCase(area) && dZoneType.getCity().equalsIgnoreCase(city)) deliveryZone = dZoneType;

            }
        }

        else if(company.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString())){

            for (DeliveryZone dZoneType : branch.getDeliveryZones()){
                String postCode = "";
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();

                if(customerOrderAddressFields != null && !customerOrderAddressFields.isEmpty()) {

                    for(CustomerOrderAddressField customerOrderAddressField : customerOrderAddressFields){
                        // The last order field named "zipcode" or "postcode" supplies the code;
                        // without order fields the activity's post code is used, and a null post
                        // code returns null.
                        if(customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode") || customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")){
                            postCode = customerOrderAddressField.getFieldValue();
                        }
                    }
                }
                else {
                    postCode = activity.postCode;
                    if(postCode == null) return null;
                }

                if(dZoneType.getZipCode().equalsIgnoreCase(postCode)) deliveryZone = dZoneType;
            }
        }
        else if(company.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString())){

            String firstPartZipCode = "", secondPartZipCode = "";
            String postCode = "";

            for(CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()){
                if(customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) postCode = customerOrderAddressField.getFieldValue();
            }
            firstPartZipCode = new PostCodeSplitterUtil(postCode).getOutCode();
            String inCode = new PostCodeSplitterUtil(postCode).getInCode();
            boolean isHaveENC = false;
            // Only the first character of the inward code is compared. An empty inward code gives
            // an empty second part.
            secondPartZipCode = inCode != null && inCode.length() > 0 ? String.valueOf(inCode.charAt(0)) : "";

            // An exact match on both parts is preferred. With "AB12 3CD", the outward code is
            // "AB12" and the second part is "3", so a zone (AB12, 3) matches here.
            for (DeliveryZone dZoneType : branch.getDeliveryZones()){
                if(dZoneType.getFirstPartZipCode().equalsIgnoreCase(firstPartZipCode) && dZoneType.getSecondPartZipCode().equalsIgnoreCase(secondPartZipCode)) {
                    deliveryZone = dZoneType;
                    isHaveENC = true;
                }
            }
            if(branch.getDeliveryZones().size() == 0) deliveryZone = null;
            // Fall back to zones matching the outward code only
            if(!isHaveENC) {
                for (DeliveryZone dZoneType : branch.getDeliveryZones()) {
                    if (dZoneType.getFirstPartZipCode().equalsIgnoreCase(firstPartZipCode)) {
                        // The fallback also takes zones on the same outward code whose second part
                        // is empty; the one-character second part means contains() holds only for
                        // an equal character or an empty zone part. Zone (AB12, "") matches "AB12
                        // 3CD" this way.
                        if (dZoneType.getSecondPartZipCode().length() == 0 || secondPartZipCode.contains(dZoneType.getSecondPartZipCode()))
                            deliveryZone = dZoneType;
                    }
                }
            }
        }
        return deliveryZone;
    }

    /**
     * A cart total strictly above the zone's free-delivery threshold gets the zone's delivery fee;
     * a total at or below it gets the less-than-free charge. With a threshold of 20, a total of 25
     * gets the delivery fee and a total of 20 the other charge.
     */
    private BigDecimal getDeliveryChargeByDeliveryZoneAndAmount(ShoppingCart shoppingCart, DeliveryZone deliveryZone) {
        if (Util.getTotalPrice(shoppingCart.getItems()) > deliveryZone.getMinimumFreeDelivery().doubleValue()) {
            return deliveryZone.getDeliveryFee();
        }
        return deliveryZone.getLessThanFreeDeliveryCharge();
    }

    /**
     * Returns the first branch payment method matching both the payment and order-type codes,
     * without checking its status, and stores it in the paymentMethod field that
     * OrderSummaryDialog later receives. Null when none matches.
     */
    private PaymentMethod setPaymentMethod(Branch branch, String paymentMethod, String orderType){
        for(PaymentMethod pMethod: branch.getPaymentMethods()){
            if (pMethod.getPaymentType().toString().equals(paymentMethod) && pMethod.getOrderType().toString().equals(orderType)) {
                this.paymentMethod = pMethod;
                return pMethod;
            }
        }
        return null;
    }

    /**
     * Attaches taxes, maps the label and payment value to codes, then asks the payment rule
     * service, off the main thread, to apply the payment surcharge. A non-null result goes on to
     * calculateDiscounts, and a null one stops with an error toast.
     */
    private void postData(final CustomerOrder customerOrder) {
        // Taxes are worked out once the delivery charge is known.
        setCustomerOrderTaxes(customerOrder);

        String OrderType = "DELIVERY";
        if(orderType.equals(getResources().getString(R.string.storeinfo_collection))) OrderType = "COLLECTION";
        if(orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) OrderType = "CURB-SIDE";
        final String strOrderType = OrderType;

        String PaymentType = "CASH";
        if(paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))) PaymentType = "CARD";
        else if(paymentMethods.equals("MPESA")) PaymentType = "MPESA";
        else if (paymentMethods.equals("PAYPAL")) PaymentType = "PAYPAL";
        final String strPaymentMethods = PaymentType;

        PaymentMethodRuleService paymentMethodRuleService = new PaymentMethodRuleService();
        paymentMethodRuleService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                // setPaymentMethod runs on the background thread here, so the paymentMethod field
                // is written off the main thread before the surcharge call uses it.
                return paymentMethodRuleService.chargeSurcharge(customerOrder, setPaymentMethod(branch, strPaymentMethods, strOrderType));
            }

            @Override
            protected void onPostExecute(CustomerOrder co) {
                if (co != null) {
                    calculateDiscounts(co);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Applies a payment surcharge locally. No surcharge while the subtotal is below the method's
     * free amount, provided that free amount is at least its minimum. Otherwise mode 1 adds the
     * fixed charge and mode 2 multiplies the food amount by it: amount 50 and charge 0.02 give
     * 1.0. Any other mode adds nothing. The surcharge is then added to the subtotal.
     */
    private CustomerOrder processSurcharge(CustomerOrder customerOrder, PaymentMethod paymentMethod) {
        BigDecimal value = paymentMethod.getCharge();
        if (customerOrder.getSubTotal().doubleValue() < paymentMethod.getFreeAmount().doubleValue()
                && paymentMethod.getFreeAmount().doubleValue() >= paymentMethod.getMinimumAmount().doubleValue()) {
            customerOrder.setSurCharge(BigDecimal.ZERO);
        } else if (paymentMethod.getChargeMode() == 1) {
            customerOrder.setSurCharge(value);
        } else if (paymentMethod.getChargeMode() == 2) {
            customerOrder.setSurCharge(BigDecimal.valueOf(customerOrder.getAmount().doubleValue() * value.doubleValue()));
        } else {
            customerOrder.setSurCharge(BigDecimal.ZERO);
        }
        customerOrder.setSubTotal(BigDecimal.valueOf(customerOrder.getSubTotal().doubleValue() + customerOrder.getSurCharge().doubleValue()));
        return customerOrder;
    }

    /**
     * Applies order-discount rules with local checks. With no matching active rule, or an expiry
     * date before today in the branch time zone, it goes to the promo-code check. A once-only rule
     * first looks for earlier uses by this customer; otherwise the discount is calculated. A
     * missing expiry date is parsed as today, so the rule counts as valid; a parse failure keeps
     * both dates at the current instant.
     */
    private void checkDiscounts(CustomerOrder customerOrder) {
        customerOrder.setOrderDiscount(BigDecimal.ZERO);
        OrderDiscountRule orderDiscountRule = getOrderDiscountRuleByOrderTypeAndPaymentType(customerOrder, branch.getOrderDiscountRules(), orderType, paymentMethods);
        if(orderDiscountRule != null && orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
            Date expireDate = new Date();
            Date today = new Date();
            try {
                expireDate = simpleDateFormat1.parse(orderDiscountRule.getExpiryDate() != null ? orderDiscountRule.getExpiryDate(): DateUtil.getCurrentDate(branch.getTimeZone()));
                today = simpleDateFormat1.parse(DateUtil.getCurrentDate(branch.getTimeZone()));

            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (expireDate.compareTo(today) < 0) {
                checkPromoCodeDiscounts(customerOrder);
            }
            else if (orderDiscountRule.isUseOnceOnly()) {
                findOrderDiscountRuleTransactions(orderDiscountRule.getId(), customerOrder);
            } else {
                calculateDiscounts(customerOrder);
            }
        }
        else {
            checkPromoCodeDiscounts(customerOrder);
        }
    }

    /**
     * Resets the order discount, asks the discount rule service for the branch's order discount
     * and subtracts it from the subtotal. Example: subtotal 30 and a discount of 3 leave 27. Then
     * the promo code step runs; a null result stops with an error toast.
     */
    private void calculateDiscounts(final CustomerOrder customerOrder) {
        customerOrder.setOrderDiscount(BigDecimal.ZERO);

        OrderDiscountRuleService orderDiscountRuleService = new OrderDiscountRuleService();
        orderDiscountRuleService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                return orderDiscountRuleService.calculateDiscounts(branch, customerOrder);
            }

            @Override
            protected void onPostExecute(CustomerOrder co) {
                if (co != null) {
                    double orderDiscount = co.getOrderDiscount().doubleValue();
                    customerOrder.setOrderDiscount(BigDecimal.valueOf(orderDiscount));
                    customerOrder.setSubTotal(BigDecimal.valueOf(customerOrder.getSubTotal().doubleValue() - orderDiscount));
                    calculatePromoCodeDiscounts(customerOrder);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Looks up earlier uses of a once-only order discount by this customer. Any earlier use skips
     * the discount and goes to the promo check; none lets calculateDiscounts apply it. A failed
     * lookup stops the flow.
     */
    private void findOrderDiscountRuleTransactions(final Integer orderDiscountRuleId, final CustomerOrder customerOrder) {
        OrderDiscountRuleTransactionService orderDiscountRuleTransactionService = new OrderDiscountRuleTransactionService();
        orderDiscountRuleTransactionService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<OrderDiscountRuleTransaction>>() {
            @Override
            protected Collection<OrderDiscountRuleTransaction> doInBackground(Void... params) {
                try {
                    return orderDiscountRuleTransactionService.findOrderDiscountRuleTransactions(orderDiscountRuleId, customer.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<OrderDiscountRuleTransaction> orderDiscountRuleTransactions) {
                if (orderDiscountRuleTransactions != null) {

                    if (orderDiscountRuleTransactions.size() > 0) {
                        checkPromoCodeDiscounts(customerOrder);
                    } else {
                        calculateDiscounts(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Validates the typed promo code against the branch's rules before calculating it. An empty
     * code, or one with no matching active rule, goes straight to the locale step with no
     * discount. An expired code shows the expired dialog, a once-only code checks earlier uses,
     * and any other match goes to calculatePromoCodeDiscounts.
     */
    private void checkPromoCodeDiscounts(CustomerOrder customerOrder) {
        if(edtPromoCode.getText().toString().equals("")) {
            checkLanguageLocale(customerOrder);
        }
        else {
            customerOrder.setPromoCode(edtPromoCode.getText().toString());
            customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);
            PromoCodeDiscountRule promoCodeDiscountRule = getPromoCodeDiscountRuleByOrderTypeAndPaymentType(customerOrder, branch.getPromoCodeDiscountRules(), orderType, paymentMethods, edtPromoCode.getText().toString());
            if(promoCodeDiscountRule != null && promoCodeDiscountRule.getActive() && !promoCodeDiscountRule.getArchive()) {
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
                Date expireDate = new Date();
                Date today = new Date();
                try {
                    expireDate = simpleDateFormat1.parse(promoCodeDiscountRule.getExpiryDate() != null ? promoCodeDiscountRule.getExpiryDate(): DateUtil.getCurrentDate(branch.getTimeZone()));
                    today = simpleDateFormat1.parse(DateUtil.getCurrentDate(branch.getTimeZone()));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (expireDate.compareTo(today) < 0) {
                    showDialogPromoCodeNotAllow(getResources().getString(R.string.this_coupon_expired),customerOrder);
                }
                else if (promoCodeDiscountRule.isUseOnceOnly()) {
                    findPromoCodeDiscountRuleTransactions(promoCodeDiscountRule.getId(), customerOrder);
                } else {
                    calculatePromoCodeDiscounts(customerOrder);
                }
            }
            else {
                checkLanguageLocale(customerOrder);
            }
        }

    }

    /**
     * Resets the promo discount, lets the promo rule service work it out for the typed code and
     * subtracts it from the subtotal, then goes on to the locale step. An empty code skips the
     * service call. calculateDiscounts calls this directly, so on that path the local rule lookup
     * in checkPromoCodeDiscounts is not run.
     */
    private void calculatePromoCodeDiscounts(final CustomerOrder customerOrder) {
        if(edtPromoCode.getText().toString().equals("")) {
            checkLanguageLocale(customerOrder);
        }
        else {
            customerOrder.setPromoCode(edtPromoCode.getText().toString());
            customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);
            PromoCodeDiscountRuleService promoCodeDiscountRuleService = new PromoCodeDiscountRuleService();
            promoCodeDiscountRuleService.setRestTemplate(new RestTemplate());
            new AsyncTask<Void, Void, CustomerOrder>() {
                @Override
                protected CustomerOrder doInBackground(Void... params) {
                    return promoCodeDiscountRuleService.calculatePromoCodeDiscounts(branch, customerOrder);
                }

                @Override
                protected void onPostExecute(CustomerOrder co) {
                    if (co != null) {
                        double promoCodeDiscount = co.getPromoCodeDiscount().doubleValue();
                        customerOrder.setPromoCodeDiscount(BigDecimal.valueOf(promoCodeDiscount));
                        customerOrder.setSubTotal(BigDecimal.valueOf(customerOrder.getSubTotal().doubleValue() - promoCodeDiscount));
                        checkLanguageLocale(customerOrder);
                    } else {
                        Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                }
            }.execute();
        }
    }

    /**
     * Any earlier use of a once-only promo code by this customer shows the already-used dialog; no
     * earlier use lets the discount be calculated. A failed lookup stops the flow.
     */
    private void findPromoCodeDiscountRuleTransactions(final Integer promoCodeDiscountRuleId, final CustomerOrder customerOrder) {
        PromoCodeDiscountRuleTransactionService promoCodeDiscountRuleTransactionService = new PromoCodeDiscountRuleTransactionService();
        promoCodeDiscountRuleTransactionService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<PromoCodeDiscountRuleTransaction>>() {
            @Override
            protected Collection<PromoCodeDiscountRuleTransaction> doInBackground(Void... params) {
                try {
                    return promoCodeDiscountRuleTransactionService.findPromoCodeDiscountRuleTransactions(promoCodeDiscountRuleId, customer.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<PromoCodeDiscountRuleTransaction> promoCodeDiscountRuleTransactions) {
                if (promoCodeDiscountRuleTransactions != null) {
                    if (promoCodeDiscountRuleTransactions.size() > 0) {
                        showDialogPromoCodeNotAllow(getResources().getString(R.string.you_already_used_coupon),customerOrder);
                    } else {
                        calculatePromoCodeDiscounts(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Pauses the flow to tell the user the promo code cannot be used. OK shows a new waiting
     * dialog and goes on to the locale step with the promo discount left at zero; the typed code
     * stays on the order. The dialog cannot be cancelled, so OK is the only way forward.
     */
    private void showDialogPromoCodeNotAllow(String title, final CustomerOrder customerOrder) {
        mProgressBar.cancel();
        android.app.AlertDialog.Builder builder= new android.app.AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mProgressBar = new ProgressDialog(getActivity());
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                mProgressBar.show();
                checkLanguageLocale(customerOrder);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void checkLanguageLocale(CustomerOrder customerOrder) {
        // Mark the customer as receiving push notifications when subscribed to OneSignal
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        // The flag is only ever set to true here; an unsubscribed device leaves the customer's
        // existing value unchanged.
        if(status != null && status.getSubscriptionStatus().getSubscribed()) {
            customer.setReceivePushNotification(true);
        }
        // A non-empty language choice on the activity, in "language_COUNTRY" form, is matched
        // against the company locales: "fr_FR" selects the locale with language fr and country FR.
        // With no choice, the company's default locale is used. The first match is written to the
        // customer when the customer's language or country is missing or differs.
        if(!activity.languageCountry.equals("")) {
            if(activity.company.getLanguageLocales() != null) {
                for (int i = 0; i < activity.company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) activity.company.getLanguageLocales().toArray()[i];
                    String strLanguageLocale = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    if (strLanguageLocale.equals(activity.languageCountry)) {
                        if(customer.getLanguage() != null && customer.getCountry() != null) {
                            // An existing customer locale is replaced when either country or
                            // language differs from the chosen locale.
                            if (!customer.getCountry().equals(languageLocale.getCountry()) || !customer.getLanguage().equals(languageLocale.getLanguage())) {
                                customer.setCountry(languageLocale.getCountry());
                                customer.setLanguage(languageLocale.getLanguage());
                            }
                        }
                        else{
                            customer.setCountry(languageLocale.getCountry());
                            customer.setLanguage(languageLocale.getLanguage());
                        }

                        break;
                    }
                }
            }

        }
        else {
            if(activity.company.getLanguageLocales() != null) {
                for (int i = 0; i < activity.company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) activity.company.getLanguageLocales().toArray()[i];
                    if(languageLocale.getIsDefault()) {
                        if(customer.getLanguage() != null && customer.getCountry() != null) {
                            if (!customer.getCountry().equals(languageLocale.getCountry()) || !customer.getLanguage().equals(languageLocale.getLanguage())) {
                                customer.setCountry(languageLocale.getCountry());
                                customer.setLanguage(languageLocale.getLanguage());
                            }
                        }
                        else{
                            customer.setCountry(languageLocale.getCountry());
                            customer.setLanguage(languageLocale.getLanguage());
                        }
                        break;
                    }
                }
            }
        }
        // Runs even when no locale matched, so the push flag change is still saved.
        updateCustomer(customerOrder);
    }

    /**
     * Saves the customer on the server. On success it caches the returned customer and opens
     * OrderSummaryDialog with the cart, branch, saved customer, finished order and the payment
     * method picked in postData. A null result, meaning the call threw, shows an error toast.
     */
    private void updateCustomer(final CustomerOrder customerOrder) {
        CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                try {
                    return customerService.update(customer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Customer cus) {
                if (cus != null) {
                    mProgressBar.cancel();
                    saveSharedPreferences(cus);
                    // The summary is shown through the activity's fragment manager rather than
                    // this dialog's child manager.
                    new OrderSummaryDialog(shoppingCart, branch, cus, customerOrder, paymentMethod).show(activity.getSupportFragmentManager(), "order_summary");
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Updates the activity's customer and stores it as JSON under the "customer" key; commit()
     * writes synchronously on the main thread.
     */
    private void saveSharedPreferences(Customer cus) {
        activity.customer = cus;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("customer", new Gson().toJson(cus));
        editor.commit();
    }

    /**
     * Copies the branch's fax, SMS and phone notification flags onto the order one for one.
     */
    private void setCustomerOrderSendSettings(CustomerOrder customerOrder, Branch branch) {
        if(branch.getClientSendFax()) customerOrder.setSendFax(true);
        else customerOrder.setSendFax(false);
        if(branch.getClientSendSms()) customerOrder.setSendSms(true);
        else customerOrder.setSendSms(false);
        if(branch.getClientPhoneNotify()) customerOrder.setPhoneNotify(true);
        else customerOrder.setPhoneNotify(false);
    }

    /**
     * Walks every network interface and returns the first address that is not loopback, which may
     * be IPv4 or IPv6. Returns null when there is none or the interfaces cannot be listed.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        // Uses the address in its standard text form. The first non-loopback
                        // address found is returned.
                        String ip = inetAddress.getHostAddress();
                        // Logs the chosen address under this class's simple name.
                        Log.i(getClass().getSimpleName(), "***** IP="+ ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
        return null;
    }

    /**
     * Shows the saved address at the given index and makes it the checkout address. It first
     * replaces customer with activity.customer, so the activity must hold the current customer,
     * and the index must be valid for that customer's addresses.
     */
    public void setAddress(int position){
        customer = activity.customer;
        tvDeliveryAddress.setText(getResources().getString(R.string.address));
        lnDetailAddress.setVisibility(View.VISIBLE);
        tvPostCode.setVisibility(View.VISIBLE);
        tvAddress.setVisibility(View.VISIBLE);
        imgDisclosureAddress.setVisibility(View.GONE);
        positionSelect = position;
        if(customer != null && customer.getAddresses() != null && customer.getAddresses().size() > 0) {
            address = (Address) customer.getAddresses().toArray()[position];
            Collection<AddressFieldRule> addressFieldRules = activity.company.getAddressFieldRules();
            String result = "";
            String distuctAndPostCode = "";
            // Company field rules decide the layout. Displayed rules at positions 0 and 1 feed the
            // first line and later ones the second, and the position counts hidden rules as well.
            // Fields [houseNo, road, postCode] with values "12", "High St", "AB1 2CD" show "12,
            // High St" and "AB1 2CD".
            for (int i = 0; i < addressFieldRules.size(); i++) {
                AddressFieldRule addressFieldRule = (AddressFieldRule) addressFieldRules.toArray()[i];
                if (addressFieldRule.isDisplay()) {
                    Collection<AddressField> addressFields = address.getAddressFields();
                    for (AddressField addressField : addressFields) {
                        // The first address field whose name matches the rule, ignoring case, is
                        // used, and empty values are skipped.
                        if (addressField.getFieldName().toLowerCase().equals(addressFieldRule.getFieldName().toLowerCase())) {
                            if (addressField.getFieldValue() != null && !addressField.getFieldValue().equals("")) {
                                if(i == 0 || i == 1){
                                    if(result.equals(""))  result = addressField.getFieldValue();
                                    else result += (", " + addressField.getFieldValue());
                                }
                                else {
                                    if(distuctAndPostCode.equals("")) distuctAndPostCode = addressField.getFieldValue();
                                    else distuctAndPostCode += (", " + addressField.getFieldValue());
                                }
                            }
                            break;
                        }
                    }
                }
            }
            tvAddress.setText(result);
            // The second line has the English words Home, Apartment and Office swapped for
            // localized strings and is then upper-cased.
            tvPostCode.setText(distuctAndPostCode.replace("Home", getResources().getString(R.string.home))
                                                .replace("Apartment", getResources().getString(R.string.apartment))
                                                .replace("Office", getResources().getString(R.string.office))
                                                .toUpperCase());
        }
        else {
            tvDeliveryAddress.setText(activity.getResources().getString(R.string.add_new_address));
            tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
            imgDisclosureAddress.setVisibility(View.VISIBLE);
            lnDetailAddress.setVisibility(View.GONE);
        }
    }

    private String getOutCodeFromPostCode(String postCode){
        if (postCode == null || postCode.equals("")) return "";
        // The outward code as findDeliveryZoneByBranch takes it, so a post code without an
        // inward part is its own outward code. "AB12 3CD" gives "AB12".
        return new PostCodeSplitterUtil(postCode).getOutCode();
    }

    /**
     * Returns the formatted minimum delivery of the first zone whose outward code equals outCode
     * ignoring case, and a formatted 0 when none matches.
     */
    private String getMinDeliveryAmount(String outCode, Collection<DeliveryZone> deliveryZones) {
        double number = 0;
        for (DeliveryZone deliveryZone: deliveryZones) {
            // The first zone whose outward code matches case-insensitively gives the minimum.
            // Zones with a null first part are skipped.
            if(deliveryZone.getFirstPartZipCode() != null && deliveryZone.getFirstPartZipCode().toLowerCase().equals(outCode.toLowerCase())) {
                number = deliveryZone.getMinimumDelivery().doubleValue();
                break;
            }
        }
        return Util.convertStringCurrencyFomatter(activity.company, number);
    }

    /**
     * Returns the last zone whose area and city both equal the given ones, ignoring case, or null.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {
        DeliveryZone dZone = null;
        for (DeliveryZone deliveryZone: branch.getDeliveryZones()) {
            if(deliveryZone.getArea().toLowerCase().equals(area.toLowerCase()) && deliveryZone.getCity().toLowerCase().equals(city.toLowerCase())){
                dZone = deliveryZone;
            }
        }
        return dZone;
    }

    /**
     * Returns the last zone whose zip code equals the given post code, ignoring case, or null.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String postCode) {
        DeliveryZone dZone = null;
        for (DeliveryZone deliveryZone: branch.getDeliveryZones()) {
            if(deliveryZone.getZipCode().toLowerCase().equals(postCode.toLowerCase())){
                dZone = deliveryZone;
            }
        }
        return dZone;
    }
    /**
     * Produces the minimum-order figure for the refusal toasts by zone type. ZIPCODE2 uses the
     * order post code's outward code. CITYAREA and ZIPCODE take the values from the order fields,
     * but the activity's city, area or post code win when set. Coordinate-based types use the
     * branch's first zone. Other types, and no matching zone, give "".
     */
    private String getMinOrder(CustomerOrder customerOrder) {

        if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {

            String postCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode"))
                    postCode = customerOrderAddressField.getFieldValue();
            }
            return getMinDeliveryAmount(getOutCodeFromPostCode(postCode), branch.getDeliveryZones());
        }
        else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
            String area = "", city = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (customerOrderAddressField.getFieldName().replaceAll("\\s+","").equalsIgnoreCase("City")) city = customerOrderAddressField.getFieldValue();
                else if (customerOrderAddressField.getFieldName().replaceAll("\\s+","").equalsIgnoreCase("Area")) area = customerOrderAddressField.getFieldValue();
            }
            // A city or area chosen on the activity overrides the one read from the order address.
            city = activity.city != null ? activity.city.getCity() : city;
            area = activity.area != null ? activity.area.getArea() : area;

            DeliveryZone dZone = getDeliveryZone(branch, city, area);
            if(dZone != null){
                double amount = dZone.getMinimumDelivery().doubleValue();
                return Util.convertStringCurrencyFomatter(activity.company, amount);
            }
            return "";
        }
        else if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
            String zipCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode")) zipCode = customerOrderAddressField.getFieldValue();
            }
            zipCode = !activity.postCode.equals("") ? activity.postCode : zipCode;
            DeliveryZone dZone = getDeliveryZone(branch, zipCode);
            if(dZone != null){
                double amount = dZone.getMinimumDelivery().doubleValue();
                return Util.convertStringCurrencyFomatter(activity.company, amount);
            }
            return "";
        }
        else if (company.getDeliveryZoneType().equals("CITYPOLYGON")
                || company.getDeliveryZoneType().equals("POLYGON")
                || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
            // Takes the first zone in the branch collection, not the zone the coordinate lookup
            // found.
            DeliveryZone dZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];

            if(dZone != null){
                double amount = dZone.getMinimumDelivery().doubleValue();

                return Util.convertStringCurrencyFomatter(activity.company, amount);
            }
            return "";
        }
        return "";
    }

    /**
     * Returns the first active, unarchived rule whose code matches the trimmed typed code ignoring
     * case, whose order and payment types match, and whose subtotal the order amount reaches. The
     * branch's rule list is reversed in place first, so it must be an ArrayList, and the stored
     * order changes on every call.
     */
    private PromoCodeDiscountRule getPromoCodeDiscountRuleByOrderTypeAndPaymentType(CustomerOrder customerOrder,
                                                                                    Collection<PromoCodeDiscountRule> promoCodeDiscountRules,
                                                                                    String orderType,
                                                                                    String paymentMethod, String promoCode) {
        Collections.reverse((ArrayList) promoCodeDiscountRules);
        for (PromoCodeDiscountRule promoCodeDiscountRule : promoCodeDiscountRules){
            // compareTo() != -1 means the amount is at least the rule subtotal: 25.00 against 20
            // gives 1 and 20 against 20 gives 0, and both pass.
            if(customerOrder.getAmount().compareTo(promoCodeDiscountRule.getSubTotal()) != -1
                    && promoCodeDiscountRule.getOrderType().equals(orderType)
                    && promoCodeDiscountRule.getPaymentType().equals(paymentMethod)
                    && promoCodeDiscountRule.getPromoCode().equalsIgnoreCase(promoCode.trim()) && promoCodeDiscountRule.getActive()&& !promoCodeDiscountRule.getArchive()) {
                return promoCodeDiscountRule;
            }
        }
        return null;
    }

    /**
     * Orders promo rules by subtotal, lowest first.
     */
    public int compare(PromoCodeDiscountRule p1, PromoCodeDiscountRule p2) {
        BigDecimal price1 = p1.getSubTotal();
        BigDecimal price2 = p2.getSubTotal();
        return price1.compareTo(price2);
    }

    /**
     * Same selection as the promo rule lookup without the code check; it also reverses the
     * branch's order-discount list in place.
     */
    private OrderDiscountRule getOrderDiscountRuleByOrderTypeAndPaymentType(CustomerOrder customerOrder,
                                                                            Collection<OrderDiscountRule> orderDiscountRules,
                                                                            String orderType, String paymentMethod) {
        Collections.reverse((ArrayList) orderDiscountRules);
        for (OrderDiscountRule orderDiscountRule : orderDiscountRules){
            if(customerOrder.getAmount().compareTo(orderDiscountRule.getSubTotal()) != -1
                    && orderDiscountRule.getOrderType().equals(orderType)
                    && orderDiscountRule.getPaymentType().equals(paymentMethod) && orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
                return orderDiscountRule;
            }
        }
        return null;
    }

    /**
     * Orders order-discount rules by subtotal, lowest first.
     */
    public int compare(OrderDiscountRule o1, OrderDiscountRule o2) {
        BigDecimal price1 = o1.getSubTotal();
        BigDecimal price2 = o2.getSubTotal();

        return price1.compareTo(price2);
    }
    /**
     * Returns the live static list itself, so callers see dialogs being added and removed as the
     * lifecycle runs.
     */
    public static List<CheckOutDialog> getInstances() {
        return instances;
    }
}
