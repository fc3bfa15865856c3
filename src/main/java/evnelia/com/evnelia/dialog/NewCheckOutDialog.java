/*
 * Drives a checkout dialog. It lists the branch's order types, payment methods and order times as
 * radio rows, shows the customer's delivery address and contact details, and on Continue runs a
 * chain of background server calls that build a CustomerOrder and finally open OrderSummaryDialog.
 * Each AsyncTask step starts the next one from its onPostExecute, so the steps run strictly in
 * this order: branch open check, transaction id, order build, branch reload, delivery zone and
 * minimum checks, taxes and surcharge, order discount, promo code discount, then customer locale
 * update. The fields orderType, orderTime and paymentMethods hold the labels shown in the radio
 * rows, and most steps map them back to codes such as DELIVERY, COLLECTION or CURB-SIDE, falling
 * back to DELIVERY. One shared mProgressBar field is shown before a chain starts and is cancelled
 * at each early exit or when the chain ends.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import com.selnenix.core.model.Picker;
import com.selnenix.core.model.PreOrderSession;
import com.selnenix.core.model.PreOrderTimeSlot;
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
import com.selnenix.core.service.api.v1.PreOrderingService;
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
import java.text.NumberFormat;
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
 * ValidFragment is suppressed because the dialog receives its model objects through a non-default
 * constructor instead of a Bundle of arguments. The class is its own click listener for the fixed
 * views wired in init, while the radio rows built at runtime get their own anonymous listeners.
 */
@SuppressLint("ValidFragment")
public class NewCheckOutDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Supplied by the constructor. Its services, payment methods, delivery zones, taxes and
     * discount rules feed almost every step, including the minimum checks. The fresh copy fetched
     * in findBranchByID is used only for the delivery zone lookup and the zone search.
     */
    private Branch branch;
    /**
     * Replaced by activity.customer whenever setAddress runs. checkLanguageLocale changes its
     * language, country and push flag, and updateCustomer then sends it to the server.
     */
    private Customer customer;
    /**
     * Stays null until setPaymentMethod runs inside postData's background task. It is then handed
     * to OrderSummaryDialog together with the finished order.
     */
    private PaymentMethod paymentMethod;
    /**
     * Set in onCreateView by a cast, so the host activity must be a MainActivity. Its company,
     * customer, city, area, postCode and languageCountry fields are read throughout the checkout
     * chain.
     */
    private MainActivity activity;
    private ShoppingCart shoppingCart;
    /**
     * The address currently on screen, picked by setAddress. handleProcessCheckOut and
     * creatCustomerOrder read its fields for delivery orders, so it must be set before Continue is
     * pressed for a delivery.
     */
    private Address address;
    private Company company;
    /**
     * Index into the customer's address collection last passed to setAddress. It is handed to
     * AddressBookDialog so that dialog can mark the current choice.
     */
    private int positionSelect = 0;
    /**
     * On-screen order type labels, in the same order as the radio ids that setUIOrderTypes assigns
     * (id i shows label i).
     */
    private String[] strOrderTypes;
    /**
     * Entries produced by getOrderTime for the chosen order type. setUIOrderTimes uses only the
     * first entry, copying it into orderTime.
     */
    private String[] strOrderTime;
    /**
     * Payment method labels, index-aligned with the radio ids built in setUIPaymentTypes.
     */
    private String[] strPaymentMethods;
    /**
     * Hold the label text chosen on screen, not codes. Each stays null until the first row of its
     * group is auto-selected, so code that reads them must run after the rows load.
     */
    private String orderType, orderTime, paymentMethods;
    private CheckConnectInternet checkConnectInternet;
    private ProgressDialog mProgressBar;
    /**
     * When true, the findDeliveryZones and createBrachDeliveryZone paths skip every minimum-amount
     * check and go straight to pricing.
     */
    private boolean isReOrder = false;
    /**
     * Holds the first zone returned by the coordinate-based zone search. It carries that zone from
     * the zone check to the delivery charge step in the same callback.
     */
    private DeliveryZone deliveryZoneCityPolygon;
    private TextView tvPostCode, tvAddress, tvDeliveryAddress, tvName, tvEmail, tvPhone;
    private ImageView img_back, img_disclosure_address;
    private Button btnContinue;
    private LinearLayout ln_delivery_address, ln_contact_details, ln_order_type, ln_order_time,
            ln_payment_method, ln_detail_address, ln_order_now, ln_order_later;
    private EditText edtInstructions, edtPromoCode;
    private TextView tvOrderNow, tvOrderLate;
    private AppCompatRadioButton rdOrderNow, rdOrderLate;
    private ImageView imgOrderNow, imgOrderLate;
    private FrameLayout frTitle;
    /**
     * Static registry of live dialogs. onCreate adds each instance, and onDetach and onDestroy
     * remove it. getInstances hands out this list itself, not a copy.
     */
    private static List<NewCheckOutDialog> instances = new ArrayList<>();

    /**
     * Leaves every model field null. Only the five-argument constructor supplies the company,
     * branch, customer and cart that onCreate and the later steps read.
     */
    public NewCheckOutDialog() {
    }

    /**
     * Stores the references it is given. isReOrder decides whether the minimum-order checks run
     * during checkout.
     */
    @SuppressLint("ValidFragment")
    public NewCheckOutDialog(Company company, Branch branch, Customer customer, ShoppingCart shoppingCart, boolean isReOrder) {
        this.shoppingCart = shoppingCart;
        this.branch = branch;
        this.customer = customer;
        this.isReOrder = isReOrder;
        this.company = company;
    }

    /**
     * Applies the dialog style, registers the instance and, when the company sends push
     * notifications, starts the OneSignal SDK and syncs the customer's email. Both company and
     * customer must already be set by the five-argument constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
        if (company.isClientSendPushNotification()){
            OneSignal.startInit(getActivity())
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
            OneSignal.syncHashedEmail(customer.getEmail());
        }
    }

    /**
     * Removing the instance here and again in onDetach is harmless, because List.remove simply
     * returns false when the element is already gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    /**
     * getDialog can be null when the fragment is used as an embedded view rather than as a dialog,
     * so the fade animation is only set when a dialog exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    /**
     * Binds the views, then defers getOrderTypes. The order type load reads views set in init and
     * shows a ProgressDialog on the activity, so it needs both the view hierarchy and the activity
     * field in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_check_out_new, container, false);
        init(view);
        // The timer lasts 300 ms and ticks every 1000 ms, so onTick has nothing to do. Its only
        // job is to call getOrderTypes on the main thread about 300 ms after the view is returned.
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                getOrderTypes();
            }
        }.start();

        return view;
    }

    /**
     * Checks every service of the branch in its own AsyncTask and collects the order type codes
     * that can be offered. The progress dialog stays up until the callback of the service that
     * comes last in the branch's collection runs.
     */
    private void getOrderTypes(){
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final ArrayList<String> strServicesActive = new ArrayList<>();
        // One background task per service. The final variables let each callback see its own
        // service while all callbacks append to the same strServicesActive list.
        for (final Service thisService : branch.getServices()){
            OpeningTimeService openingTimeService = new OpeningTimeService();
            openingTimeService.setRestTemplate(new RestTemplate());
            final OpeningTimeService finalOpeningTimeService = openingTimeService;
            AsyncTask<Void, Void, Boolean> checkBranch = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // Asks the opening time service whether the branch is open for this order
                        // type, honouring the service's minutes-before-close cut-off. Any
                        // exception counts as closed.
                        boolean isOpen = finalOpeningTimeService.isBranchOpen(branch, thisService.getMinsBeforeClose(), thisService.getOrderType());
                        return isOpen;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    // A service counts when it allows pre-ordering or the branch is open for it,
                    // and it is active. The contains check keeps a code from being listed twice
                    // when two services share an order type.
                    if (thisService.getHasPreOrdering() || aBoolean || ("XIONGMAO".equals("ITALIAN PIZZA CONNECTION") && orderType.equals("COLLECTION"))){
                        if (thisService.isActive()){
                            if (!strServicesActive.contains(thisService.getOrderType())){
                                strServicesActive.add(thisService.getOrderType());
                            }
                        }
                    }

                    // The hand-off is tied to the service whose id equals that of the last element
                    // of the branch's service collection. The decision is therefore made in that
                    // service's callback, using whatever the shared list holds at that moment.
                    if (thisService.getId() == ((Service)branch.getServices().toArray()[branch.getServices().size() - 1]).getId()){
                        // With no usable order type, the dialog stays open with empty order type
                        // rows, and the user only sees the shop-closed toast.
                        if (strServicesActive.size() == 0){
                            mProgressBar.cancel();
                            Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                        } else {
                            mProgressBar.cancel();
                            getDataFromOrderTypes(strServicesActive);
                        }
                    }
                }
            };
            checkBranch.execute();
        }

    }

    /**
     * Turns order type codes into localized labels in strOrderTypes, then builds the rows and
     * fills in the customer details.
     */
    private void getDataFromOrderTypes(ArrayList<String> orderTypeCodes){
        int sizeTypes = 0;
        for (String str : orderTypeCodes){
            if (str.equals("COLLECTION") || str.equals("DELIVERY")
                    || str.equals("CURB-SIDE")){
                sizeTypes ++;
            }
        }
        // The array is sized by counting only the three known codes. For example, [DELIVERY,
        // COLLECTION] gives a two-slot array.
        this.strOrderTypes = new String[sizeTypes];

        // When exactly delivery and collection are offered, delivery is always listed first,
        // whatever order the services came in. For example, [COLLECTION, DELIVERY] becomes
        // [delivery label, collection label].
        if (orderTypeCodes.contains("COLLECTION") && orderTypeCodes.contains("DELIVERY") && !orderTypeCodes.contains("CURB-SIDE")){
            this.strOrderTypes[0] = getString(R.string.storeinfo_delivery);
            this.strOrderTypes[1] = getString(R.string.storeinfo_collection);
        } else {
            // Otherwise labels keep the order of the code list. For example, [CURB-SIDE, DELIVERY]
            // gives [curb-side label, delivery label].
            for (int i = 0; i < orderTypeCodes.size(); i++){
                if (orderTypeCodes.get(i).equals("DELIVERY")){
                    this.strOrderTypes[i] = getString(R.string.storeinfo_delivery);
                }
                if (orderTypeCodes.get(i).equals("COLLECTION")){
                    this.strOrderTypes[i] = getString(R.string.storeinfo_collection);
                }

                if (orderTypeCodes.get(i).equals("CURB-SIDE")){
                    this.strOrderTypes[i] = getString(R.string.storeinfo_curb_side);
                }
            }
        }

        // setUIOrderTypes auto-clicks the first row, which starts the payment method load and
        // fills orderType and orderTime. setData then fills the name, address and push
        // registration.
        setUIOrderTypes();
        setData();
    }

    /**
     * Looks up every view of the layout and routes the clicks of the fixed rows, images and
     * buttons to onClick, which tells them apart by object identity.
     */
    private void init(View view){
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        ln_order_type = (LinearLayout) view.findViewById(R.id.ln_order_type);
        ln_order_time = (LinearLayout) view.findViewById(R.id.ln_order_time);
        ln_payment_method = (LinearLayout) view.findViewById(R.id.ln_payment_method);
        ln_detail_address = (LinearLayout) view.findViewById(R.id.ln_detail_address);
        ln_order_now = (LinearLayout) view.findViewById(R.id.ln_order_now);
        ln_order_later = (LinearLayout) view.findViewById(R.id.ln_order_later);

        img_back = (ImageView) view.findViewById(R.id.img_back);
        img_disclosure_address = (ImageView) view.findViewById(R.id.img_disclosure_address);
        tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        tvDeliveryAddress = (TextView) view.findViewById(R.id.tv_delivery_address);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        tvOrderNow = (TextView) view.findViewById(R.id.tv_order_now);
        tvOrderLate = (TextView) view.findViewById(R.id.tv_order_late);

        btnContinue = (Button) view.findViewById(R.id.btn_continue);
        ln_delivery_address = (LinearLayout) view.findViewById(R.id.ln_delivery_address);
        ln_contact_details = (LinearLayout) view.findViewById(R.id.ln_contact_details);
        edtInstructions = (EditText) view.findViewById(R.id.edt_instructions);
        edtPromoCode = (EditText) view.findViewById(R.id.edt_promotional_code);

        rdOrderNow = (AppCompatRadioButton) view.findViewById(R.id.rd_order_now);
        rdOrderLate = (AppCompatRadioButton) view.findViewById(R.id.rd_order_late);

        imgOrderNow = (ImageView) view.findViewById(R.id.img_order_now);
        imgOrderLate = (ImageView) view.findViewById(R.id.img_order_late);

        // The order-now and order-later rows and their images share handling in onClick. The radio
        // buttons rdOrderNow and rdOrderLate have no listener and are only set from code.
        img_back.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        ln_delivery_address.setOnClickListener(this);
        ln_contact_details.setOnClickListener(this);
        ln_order_type.setOnClickListener(this);
        ln_order_time.setOnClickListener(this);
        ln_payment_method.setOnClickListener(this);
        ln_order_now.setOnClickListener(this);
        ln_order_later.setOnClickListener(this);
        imgOrderNow.setOnClickListener(this);
        imgOrderLate.setOnClickListener(this);

        if ("XIONGMAO".equals("FERAS SWEETS")){
            Util.overrideFonts(activity, view);
        }

        if ("XIONGMAO".equals("MERGELLINA")){
            Util.overrideFontsBodoni(activity, view);
        }

        if ("XIONGMAO".equals("MELANZANA")){
            Util.overrideFontsBaskerville(activity, view);
        }

        // The floating button opens the chat activity of the imported chat SDK. Its visibility
        // depends on the condition below.
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if ("XIONGMAO".equals("HIFOOD")
                || "XIONGMAO".equals("DES PARDES")
                || "XIONGMAO".equals("WANG FU")
                || "XIONGMAO".equals("SUBWAY")
                || "XIONGMAO".equals("SALT N PEPPER")
                || "XIONGMAO".equals("SHROPSHIRE TAKEAWAYS")
                || "XIONGMAO".equals("CHECKERS COFFEE EATERY")
                || "XIONGMAO".equals("KINGOO")
                || "XIONGMAO".equals("MALE")){

        } else {
            fab.setVisibility(View.GONE);
        }

        // The chat screen is started from the host activity's context as a separate activity, so
        // closing it returns to this dialog.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Fills the contact section from the customer and shows the first saved address, or an
     * add-address prompt. When push is enabled, it also registers the device's push player id for
     * this customer if it is not yet stored.
     */
    private void setData(){
        tvName.setText(customer.getFirstName() + " " + customer.getLastName());
        tvEmail.setText(customer.getEmail());
        tvPhone.setText(customer.getPhone());

        // The first address in the collection's iteration order is shown by default.
        // positionSelect becomes 0, matching what AddressBookDialog is given later.
        if (customer.getAddresses() != null && customer.getAddresses().size() > 0){
            setAddress(0);
        } else {
            // With no saved address, the delivery row turns into a bold add-address link. onClick
            // then opens the add-address screen for it instead of the address book.
            tvDeliveryAddress.setText(activity.getResources().getString(R.string.add_new_address));
            tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
            img_disclosure_address.setVisibility(View.VISIBLE);
            ln_detail_address.setVisibility(View.GONE);
        }

        // This check reads activity.company, while onCreate, which started the SDK, reads the
        // constructor's company field.
        if (activity.company.isClientSendPushNotification()) {
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            if (status != null){
                final String playerId = status.getSubscriptionStatus().getUserId();
                boolean isPlayerIdExists = false;
                Collection<OneSignalCredentials> oneSignalCredentialsList = customer.getOneSignalCredentials();
                if (oneSignalCredentialsList != null){
                    for (OneSignalCredentials oneSignalCredentials : oneSignalCredentialsList){
                        // Stored credentials are matched on exact player id. The first match stops
                        // the search, so the same device is never registered twice for the
                        // customer.
                        if (oneSignalCredentials.getPlayerID().equals(playerId)){
                            isPlayerIdExists = true;
                            break;
                        }
                    }
                }
                // Only a player id not yet on the customer is sent. A new OneSignalCredentials
                // links it to the customer id.
                if (!isPlayerIdExists){
                    /* Create OneSignalCredentials */
                    OneSignalCredentials oneSignalCredentials = new OneSignalCredentials();
                    oneSignalCredentials.setPlayerID(playerId);
                    oneSignalCredentials.setCustomerID(customer.getId());
                    createOneSignalCredentials(oneSignalCredentials);
                }
            }
        }
    }

    /**
     * Sends the credentials to the server in the background without waiting for the result.
     * onPostExecute ignores the outcome, and a failure only prints a stack trace.
     */
    private void createOneSignalCredentials(final OneSignalCredentials oneSignalCredentials){
        final OneSignalCredentialsService oneSignalCredentialsService = new OneSignalCredentialsService();
        oneSignalCredentialsService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, OneSignalCredentials> createCredentialsTask = new AsyncTask<Void, Void, OneSignalCredentials>() {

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
            protected void onPostExecute(OneSignalCredentials credentials) {

            }
        };
        createCredentialsTask.execute();
    }

    /**
     * Returns the local opening check of the first active service whose order type matches, using
     * that service's minutes-before-close cut-off. If no active service matches, the result comes
     * from the final return expression.
     */
    private boolean checkBranchOpenByOrderType(String orderType){
        OpeningTimeService openingTimeService = new OpeningTimeService();
        for (Service thisService : branch.getServices()){
            if (thisService.isActive()){
                if (thisService.getOrderType().equals(orderType)){
                    return openingTimeService.isBranchOpenLocal(branch, thisService.getMinsBeforeClose(), orderType);
                }
            }
        }
        return "XIONGMAO".equals("ITALIAN PIZZA CONNECTION") && orderType.equals("COLLECTION");
    }

    /**
     * Builds order type and payment method lists straight from the branch's enabled payment
     * methods, without a server call, and then rebuilds the order type rows.
     */
    private void getDataFromBranch(){
        Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();
        ArrayList<String> arrOrderTypes = new ArrayList<>();
        ArrayList<String> arrPaymentTypes = new ArrayList<>();

        // Indexes through a fresh toArray copy on each pass, so the branch collection's iteration
        // order decides the order of the lists.
        for (int i = 0; i < paymentMethods.size(); i++){
            PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
            if (paymentMethod.getStatus().equals("ENABLED")){
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();
                // An order type is added once, and only if the branch is open for it right now. A
                // payment type is added once whatever its order type, so every enabled payment
                // type appears.
                if (!arrOrderTypes.contains(orderType)){
                    if (checkBranchOpenByOrderType(orderType)){
                        arrOrderTypes.add(orderType);
                    }
                }
                if (!arrPaymentTypes.contains(paymentType)){
                    arrPaymentTypes.add(paymentType);
                }
            }
        }
        // Both arrays are sized by the unique codes collected above, so the label loops below fill
        // every slot.
        strOrderTypes = new String[arrOrderTypes.size()];
        strPaymentMethods = new String[arrPaymentTypes.size()];

        // The same layout rule as getDataFromOrderTypes: delivery before collection when only
        // those two are present.
        if (arrOrderTypes.contains("COLLECTION") && arrOrderTypes.contains("DELIVERY") && !arrOrderTypes.contains("CURB-SIDE")){
            strOrderTypes[0] = getString(R.string.storeinfo_delivery);
            strOrderTypes[1] = getString(R.string.storeinfo_collection);
        } else {
            for (int i = 0; i < arrOrderTypes.size(); i++){
                if (arrOrderTypes.get(i).equals("DELIVERY")){
                    strOrderTypes[i] = getString(R.string.storeinfo_delivery);
                }
                if (arrOrderTypes.get(i).equals("COLLECTION")){
                    strOrderTypes[i] = getString(R.string.storeinfo_collection);
                }
                if (arrOrderTypes.get(i).equals("CURB-SIDE")){
                    strOrderTypes[i] = getString(R.string.storeinfo_curb_side);
                }
            }
        }

        // Payment types are copied as raw codes here. setPaymentMethods and getPaymentTypes store
        // localized labels instead, and postData's mapping accepts both forms for CARD.
        for (int i = 0; i < arrPaymentTypes.size(); i++){
            strPaymentMethods[i] = arrPaymentTypes.get(i);
        }

        setUIOrderTypes();
    }

    /**
     * Rebuilds the order type radio rows from strOrderTypes. Each row is a horizontal layout with
     * a text label and a radio button, and selecting one reloads the payment methods and order
     * times.
     */
    private void setUIOrderTypes(){
        // Clearing first keeps rows from piling up when the list is rebuilt.
        ln_order_type.removeAllViews();
        final Collection<RadioButton> radioButtons = new LinkedList<>();
        for (int i = 0; i < strOrderTypes.length; i++){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 0, 10, 0);

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            // The row and its radio both take the index i as id. The click handlers use this
            // shared id to find the radio that belongs to the clicked row.
            linearLayout.setId(i);
            linearLayout.setPadding(0, 0, 0, 15);

            LinearLayout.LayoutParams llTVParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            final LinearLayout.LayoutParams radioButtonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            TextView textView = new TextView(activity);
            textView.setLayoutParams(llTVParams);
            textView.setPadding(10, 0, 10, 0);
            textView.setText("" + strOrderTypes[i]);
            textView.setTextSize(16);
            textView.setTextColor(activity.getResources().getColor(R.color.black));

            AppCompatRadioButton radioButton = new AppCompatRadioButton(activity);
            radioButton.setLayoutParams(radioButtonParams);
            radioButton.setId(i);
            radioButton.setGravity(Gravity.CENTER);
            // The collection keeps the buttons in creation order, so position j in it matches
            // strOrderTypes[j].
            radioButtons.add(radioButton);

            linearLayout.addView(textView);
            linearLayout.addView(radioButton);
            ln_order_type.addView(linearLayout);

            // A click on the row checks its radio and unchecks the others, stores the label as
            // orderType, maps it back to a code, and reloads the payment methods and order times
            // for that code.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    for (int j = 0; j < radioButtons.size(); j++) {
                        RadioButton rd = (RadioButton) radioButtons.toArray()[j];
                        if (rd.getId() == id) {
                            rd.setChecked(true);
                            orderType = strOrderTypes[j];
                            // The mapping defaults to DELIVERY and only switches when the label
                            // equals the collection or curb-side string. Any label other than
                            // those two is treated as delivery.
                            String orderTypeCode = "DELIVERY";
                            if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
                                orderTypeCode = "COLLECTION";
                            }

                            if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
                                orderTypeCode = "CURB-SIDE";
                            }
                            getPaymentMethodsFromOrderType(orderTypeCode);
                            getOrderTimes();
                        } else {
                            rd.setChecked(false);
                        }
                    }
                }
            });

            // The radio needs its own listener because it consumes its own clicks. Otherwise
            // tapping the circle would not reach the row listener.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    for (int j = 0; j < radioButtons.size(); j++) {
                        RadioButton rd = (RadioButton) radioButtons.toArray()[j];
                        if (rd.getId() == id) {
                            rd.setChecked(true);
                            orderType = strOrderTypes[j];
                            String orderTypeCode = "DELIVERY";
                            if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
                                orderTypeCode = "COLLECTION";
                            }

                            if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
                                orderTypeCode = "CURB-SIDE";
                            }

                            getPaymentMethodsFromOrderType(orderTypeCode);
                            getOrderTimes();
                        } else {
                            rd.setChecked(false);
                        }
                    }
                }
            });
        }

        // performClick on the first radio selects the first order type at once, which sets
        // orderType and triggers the payment method load and the order time build.
        if (radioButtons.size() > 0){
            ((RadioButton)radioButtons.toArray()[0]).performClick();
        }
    }

    /**
     * Adjusts the screen to the chosen order type, then rebuilds the order time entries.
     * Collection and curb-side hide the delivery address row and the special instructions box.
     */
    private void getOrderTimes(){
        boolean isCollection = orderType.equals(getResources().getString(R.string.storeinfo_collection));
        if (isCollection || orderType.equals(getResources().getString(R.string.storeinfo_curb_side))){
            ln_delivery_address.setVisibility(View.GONE);
            edtInstructions.setVisibility(View.GONE);
        } else {
            ln_delivery_address.setVisibility(View.VISIBLE);
            edtInstructions.setVisibility(View.VISIBLE);
        }

        // For grocery portal companies, instructions stay hidden for every order type, overriding
        // the visibility set just above.
        if (company.getCompanyType().equals("GROCERYPORTAL")){
            edtInstructions.setVisibility(View.GONE);
        }

        // Copies the list into the array field, so setUIOrderTimes and later steps can use
        // strOrderTime.
        ArrayList<String> arrOrderTimes = getOrderTime(orderType);
        strOrderTime = new String[arrOrderTimes.size()];
        for (int i = 0; i < arrOrderTimes.size(); i++){
            strOrderTime[i] = arrOrderTimes.get(i);
        }
        setUIOrderTimes();
    }

    /**
     * Sets the default order time and decides which of the now and later rows are visible. It also
     * clears any pre-order pick left over from an earlier order type.
     */
    private void setUIOrderTimes(){
        // With no entries, orderTime keeps its previous value, which is still null on the first
        // run.
        if (strOrderTime.length > 0){
            orderTime = strOrderTime[0];
        }
        rdOrderNow.setChecked(true);
        rdOrderLate.setChecked(false);
        String orderTypeCode = "DELIVERY";
        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
            orderTypeCode = "COLLECTION";
        }

        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            orderTypeCode = "CURB-SIDE";
        }

        // The first active service with the matching code decides the rows. If it does not take
        // orders for now, only the later row shows and is pre-checked. If it takes orders for now
        // and has pre-ordering, both show. Otherwise only the now row shows. With no matching
        // service, both rows keep their current state.
        for (Service thisService : branch.getServices()){
            if (thisService.isActive()){
                if (thisService.getOrderType().equals(orderTypeCode)){

                    if (!thisService.getOrderForNow()){
                        ln_order_now.setVisibility(View.GONE);
                        ln_order_later.setVisibility(View.VISIBLE);
                        rdOrderNow.setChecked(false);
                        rdOrderLate.setChecked(true);
                    } else {
                        if (thisService.getHasPreOrdering()){
                            ln_order_now.setVisibility(View.VISIBLE);
                            ln_order_later.setVisibility(View.VISIBLE);
                        } else {
                            ln_order_now.setVisibility(View.VISIBLE);
                            ln_order_later.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
        }

        // Resetting the picks means a slot chosen under one order type is never submitted under
        // another. creatCustomerOrder rejects a later order while these are null.
        positionChooseDate = null;
        positionChooseTime = null;
        preOrderTimeSlotChoose = null;
        preOrderSessionChoose = null;
        // The now label shows the default entry. For example, a 30-minute service gives the
        // order-now text, a dash, and the as-soon-as-possible entry for 30 minutes.
        tvOrderNow.setText(getResources().getString(R.string.btn_order_now) + " - " + orderTime);
        tvOrderLate.setText(getResources().getString(R.string.order_for_late));
    }

    /**
     * Loads the payment methods allowed for an order type code through PaymentMethodRuleService in
     * the background. A null result, including any exception, only shows an error toast and leaves
     * the old payment rows on screen.
     */
    private void getPaymentMethodsFromOrderType(final String strOrderType){
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final PaymentMethodRuleService paymentMethodRuleService = new PaymentMethodRuleService();
        paymentMethodRuleService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<PaymentMethod>> loadPaymentMethodsTask = new AsyncTask<Void, Void, Collection<PaymentMethod>>() {

            @Override
            protected Collection<PaymentMethod> doInBackground(Void... params) {

                try {
                    // The branch's full payment method list is passed in, along with the code, for
                    // filtering.
                    return paymentMethodRuleService.getPaymentMethodsByOrderType(branch.getPaymentMethods(), strOrderType);
                } catch (Exception e) {
                    e.printStackTrace();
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
        };
        loadPaymentMethodsTask.execute();
    }

    /**
     * Keeps only enabled methods and stores their on-screen labels. Cash, card and M-Pesa use
     * localized strings, and PayPal stays as the raw text "PAYPAL", which postData matches
     * directly.
     */
    private void setPaymentMethods(Collection<PaymentMethod> paymentMethods){
        ArrayList<String> arrPaymentTypes = new ArrayList<>();
        for (PaymentMethod payMent : paymentMethods){
            if (payMent.getStatus().equals("ENABLED")) {
                arrPaymentTypes.add(payMent.getPaymentType());
            }
        }

        if ("XIONGMAO".equals("HIFOOD")) {
            strPaymentMethods = new String[1];
            strPaymentMethods[0] = "CASH";
        } else {
            strPaymentMethods = new String[arrPaymentTypes.size()];
            for (int i = 0; i < arrPaymentTypes.size(); i++) {
                if (arrPaymentTypes.get(i).equals("CASH")) {
                    strPaymentMethods[i] = getString(R.string.cash);
                }
                if (arrPaymentTypes.get(i).equals("CARD")) {
                    strPaymentMethods[i] = getString(R.string.card);
                }
                if (arrPaymentTypes.get(i).equals("MPESA")) {
                    strPaymentMethods[i] = getString(R.string.mpesa);
                }
                if (arrPaymentTypes.get(i).equals("PAYPAL")) {
                    strPaymentMethods[i] = "PAYPAL";
                }
            }
        }

        // Rebuilding the payment rows also auto-selects the first one, so paymentMethods always
        // follows the latest order type.
        setUIPaymentTypes();
    }

    /**
     * Local counterpart of setPaymentMethods. It filters the branch's payment methods by enabled
     * status and by the code of the current orderType label, instead of calling the server.
     */
    private void getPaymentTypes(){
        String orderTypeCode ="DELIVERY";
        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))){
            orderTypeCode ="COLLECTION";
        }

        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            orderTypeCode = "CURB-SIDE";
        }

        Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();
        ArrayList<String> arrPaymentTypes = new ArrayList<>();
        for (PaymentMethod payMent : paymentMethods){
            if (payMent.getStatus().equals("ENABLED") && payMent.getOrderType().equals(orderTypeCode)) {
                arrPaymentTypes.add(payMent.getPaymentType());
            }
        }

        if ("XIONGMAO".equals("HIFOOD")) {
            strPaymentMethods = new String[1];
            strPaymentMethods[0] = "CASH";
        } else {
            strPaymentMethods = new String[arrPaymentTypes.size()];
            for (int i = 0; i < arrPaymentTypes.size(); i++) {
                if (arrPaymentTypes.get(i).equals("CASH")) {
                    strPaymentMethods[i] = getString(R.string.cash);
                }
                if (arrPaymentTypes.get(i).equals("CARD")) {
                    strPaymentMethods[i] = getString(R.string.card);
                }
                if (arrPaymentTypes.get(i).equals("MPESA")) {
                    strPaymentMethods[i] = getString(R.string.mpesa);
                }
                if (arrPaymentTypes.get(i).equals("PAYPAL")) {
                    strPaymentMethods[i] = "PAYPAL";
                }
            }
        }

        setUIPaymentTypes();
    }

    /**
     * Rebuilds the payment radio rows from strPaymentMethods and selects the first. The order time
     * section is made visible here, so it only appears once payment methods have loaded.
     */
    private void setUIPaymentTypes(){
        ln_order_time.setVisibility(View.VISIBLE);
        ln_payment_method.removeAllViews();

        final Collection<RadioButton> radioButtons = new LinkedList<>();
        for (int i = 0; i < strPaymentMethods.length; i++){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 0, 10, 0);

            // Each payment row is built the same way as an order type row. The row and radio share
            // the index id that the click handlers match on.
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setPadding(0,0,0,15);
            linearLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
            linearLayout.setId(i);

            LinearLayout.LayoutParams llTVParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            final LinearLayout.LayoutParams radioButtonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            TextView textView = new TextView(activity);
            textView.setLayoutParams(llTVParams);
            textView.setPadding(10, 0, 10, 0);
            textView.setText("" + strPaymentMethods[i]);
            textView.setTextSize(16);
            textView.setTextColor(activity.getResources().getColor(R.color.black));

            AppCompatRadioButton radioButton = new AppCompatRadioButton(activity);
            radioButton.setLayoutParams(radioButtonParams);
            radioButton.setId(i);
            radioButton.setGravity(Gravity.CENTER);
            radioButtons.add(radioButton);

            linearLayout.addView(textView);
            linearLayout.addView(radioButton);

            ln_payment_method.addView(linearLayout);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    for (int j = 0; j < radioButtons.size(); j++) {
                        RadioButton rd = (RadioButton) radioButtons.toArray()[j];
                        if (rd.getId() == id) {
                            rd.setChecked(true);
                            // Only the label is stored. postData and the minimum checks turn it
                            // back into CASH, CARD, MPESA or PAYPAL.
                            paymentMethods = strPaymentMethods[j];
                        } else {
                            rd.setChecked(false);
                        }
                    }
                }
            });

            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    for (int j = 0; j < radioButtons.size(); j++) {
                        RadioButton rd = (RadioButton) radioButtons.toArray()[j];
                        if (rd.getId() == id) {
                            rd.setChecked(true);
                            paymentMethods = strPaymentMethods[j];
                        } else {
                            rd.setChecked(false);
                        }
                    }
                }
            });
        }

        // The auto-click sets paymentMethods, so Continue always has a payment label when at least
        // one method exists.
        if (radioButtons.size() > 0){
            ((RadioButton)radioButtons.toArray()[0]).performClick();
        }

    }

    /**
     * Builds the order time entries for an order type label, using the first service of that type
     * in the branch, whether or not it is active. The step between listed times is 15 minutes for
     * delivery and 5 for collection or curb-side.
     */
    private ArrayList<String> getOrderTime(String orderType){
        String orderTypeCode ="DELIVERY";
        int timeInterval = 15;

        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))){
            orderTypeCode ="COLLECTION";
            timeInterval = 5;
        }

        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))){
            orderTypeCode ="CURB-SIDE";
            timeInterval = 5;
        }

        NumberFormat formatter = new DecimalFormat("00");

        Collection<Service> services = branch.getServices();
        ArrayList<String> arrOrderTimes = new ArrayList<String>();
        for (Service service : services){
            if (service.getOrderType().equals(orderTypeCode)){
                int orderTime = service.getOrderTime();
                // Each time field is read from a single GregorianCalendar, so all the parts
                // describe the same instant.
                Date d = new Date();

                GregorianCalendar currentTime = new GregorianCalendar();
                Calendar rightNow = Calendar.getInstance();
                int year = currentTime.get(Calendar.YEAR);
                int month = currentTime.get(Calendar.MONTH);
                int day = currentTime.get(Calendar.DATE);
                int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                int minutes = currentTime.get(Calendar.MINUTE);
                // Rounds the current minute up to a multiple of five and then adds the service's
                // preparation time. For example, 14:07 with 30 minutes gives ceil(7/5)=2, so 10,
                // plus 30 gives minute 40.
                float nearest5Mins = (float) Math.ceil(minutes/5.0);
                nearest5Mins = nearest5Mins * 5;
                int timeAround = orderTime;
                nearest5Mins = nearest5Mins + timeAround;

                GregorianCalendar currentTimeNew = new GregorianCalendar();
                // The calendar is lenient, so a minute value past 59 rolls into the next hour. For
                // example, 14:58 plus 30 gives minute 90, which is read back as 15:30.
                currentTimeNew.set(year, month, day, hour, (int) nearest5Mins, 0);
                int hourNewTime = currentTimeNew.get(Calendar.HOUR_OF_DAY);
                int minutesNewTime = currentTimeNew.get(Calendar.MINUTE);

                if ("XIONGMAO".equals("FERAS SWEETS")
                        || "XIONGMAO".equals("OLE GOURMET")
                        || "XIONGMAO".equals("ROBINSONS BAKERY")
                        || "XIONGMAO".equals("MERGELLINA")
                        || "XIONGMAO".equals("STRATTON FOOD HALL")) {
                    for (int j = hourNewTime; j < 24; j++) {
                        for (int i = minutesNewTime; i <= 55; i = i + timeInterval) {
                            if (j == hourNewTime && i == minutesNewTime) {
                                arrOrderTimes.add(getString(R.string.asap_around) + " " + timeAround + " " + getString(R.string.minutes));
                            } else {
                                arrOrderTimes.add(j + ":" + formatter.format(i));
                            }
                        }
                        minutesNewTime = 0;
                    }
                } else {
                    // The single entry has the form "<asap_around> N <minutes>".
                    // creatCustomerOrder later rewrites these localized words into a fixed form.
                    arrOrderTimes.add(getString(R.string.asap_around) + " " + timeAround + " " + getString(R.string.minutes));
                }

                // Returns as soon as the first service of the type is handled, so a second service
                // of the same type is never read.
                return arrOrderTimes;
            }
        }

        // With no service for the type, the list is empty and setUIOrderTimes leaves orderTime
        // unchanged.
        return arrOrderTimes;
    }

    /**
     * Handles the fixed views wired in init, telling them apart by identity.
     */
    @Override
    public void onClick(View v) {
        if (v == img_back){
            dismiss();
        } else if (v == btnContinue){
            // Continue starts the checkout chain with the live open check. The remaining steps run
            // one after another from the callbacks.
            checkBranchOpen(branch);
        } else if (v == ln_delivery_address){
            // With saved addresses, the address book opens on the current position. With a null or
            // empty list, the host's add-address screen opens instead.
            if (customer.getAddresses() != null){
                if (customer.getAddresses().size() > 0){
                    AddressBookDialog addressBookDialog = new AddressBookDialog(customer.getAddresses(), positionSelect);
                    addressBookDialog.show(getChildFragmentManager(), "");
                } else {
                    activity.openAddNewAddress();
                }
            }else {
                activity.openAddNewAddress();
            }
        } else if (v == ln_contact_details){
            UserInfoDialog userInfoDialog = new UserInfoDialog(customer);
            userInfoDialog.show(getChildFragmentManager(), "");
        } else if (v == ln_order_later || v == imgOrderLate){
            getPreOrderingTimes();
        } else if (v == ln_order_now || v == imgOrderNow){
            // Ordering now drops any chosen session, slot and picker positions, so
            // creatCustomerOrder sends an immediate order.
            rdOrderNow.setChecked(true);
            rdOrderLate.setChecked(false);
            positionChooseTime = null;
            positionChooseDate = null;
            preOrderSessionChoose = null;
            preOrderTimeSlotChoose = null;
        }
    }

    /**
     * Asks the server which services of the chosen order type are serving, then passes the verdict
     * to handleProcessCheckOut. The progress dialog shown here stays up across the whole chain
     * until an exit or the summary.
     */
    private void checkBranchOpen(final Branch branch){
        String typeOrder = "DELIVERY";
        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))){
            typeOrder = "COLLECTION";
        }
        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))){
            typeOrder = "CURB-SIDE";
        }

        for (Service thisService : branch.getServices()){
            if (thisService.isActive()){
                if (thisService.getOrderType().equals(typeOrder)){
                    break;
                }
            }
        }

        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final String orderType = typeOrder;
        final ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<Service>> checkBranch = new AsyncTask<Void, Void, Collection<Service>>() {

            @Override
            protected Collection<Service> doInBackground(Void... params) {

                try {
                    // Requests the first page of up to 10 services for this branch and order type,
                    // in the branch's time zone. Any exception becomes null and leads to the error
                    // toast below.
                    return serviceService.findServices(0, 10, branch.getId(), orderType, branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Service> services) {
                if (services != null) {
                    Boolean isOpen = false;
                    for (Service service : services){
                        // The branch counts as open when a returned service of this type is active
                        // and is either serving now or takes pre-orders.
                        if (service.isServingNow() || service.getHasPreOrdering()){
                            if (service.isActive()){
                                if (service.getOrderType().equals(orderType)){
                                    isOpen = true;
                                    break;
                                }
                            }
                        }
                    }

                    handleProcessCheckOut(isOpen);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        checkBranch.execute();
    }

    /**
     * Decides whether checkout may go on. When open, collection and curb-side proceed directly,
     * while delivery needs a saved address and, for coordinate-based zones, coordinates on it.
     * When closed, checkout only proceeds if the first active service of the type takes
     * pre-orders.
     */
    private void handleProcessCheckOut(Boolean isOpen){
        if (isOpen){
            if (orderType != null){
                // Collection and curb-side orders need no address, so they skip all address
                // checks.
                if (orderType.equals(getString(R.string.storeinfo_collection))
                        || orderType.equals(getString(R.string.storeinfo_curb_side))){
                    continueCheckOut();
                } else {
                    if (customer.getAddresses() != null){
                        if (customer.getAddresses().size() > 0){
                            // For these four zone types the delivery zone is found from
                            // coordinates later, so the displayed address must carry a non-empty
                            // coordinates field.
                            if (company.getDeliveryZoneType().equals("CITYPOLYGON")
                                    || company.getDeliveryZoneType().equals("POLYGON")
                                    || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                                    || company.getDeliveryZoneType().equals("RADIUS_MILES")){

                                boolean isValidateAddress = false;
                                // The address field names are compared in lower case, so a field
                                // named "Coordinates" counts too.
                                for (AddressField addressField : address.getAddressFields()){
                                    if (addressField.getFieldName().toLowerCase().equals("coordinates")){
                                        if (!addressField.getFieldValue().equals("")){
                                            isValidateAddress = true;
                                            break;
                                        }
                                    }
                                }

                                if (!isValidateAddress){
                                    mProgressBar.cancel();
                                    // The alert is only informative. The user stays in the dialog
                                    // with the progress dialog already cancelled.
                                    showNoCoordinatesAlert();
                                } else {
                                    continueCheckOut();
                                }
                            } else {
                                continueCheckOut();
                            }
                        } else {
                            mProgressBar.cancel();
                            Toast.makeText(activity, getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                            // The toast explains the redirect to the add-address screen, where the
                            // user can save an address before trying again.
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
        } else {
            if (orderType != null){
                String typeOrder = "DELIVERY";
                if (orderType.equals(getResources().getString(R.string.storeinfo_collection))){
                    typeOrder = "COLLECTION";
                }
                if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))){
                    typeOrder = "CURB-SIDE";
                }


                // Only the first active service of the order type is consulted. If it has
                // pre-ordering, a closed branch still lets the order through.
                boolean isPreOrdering = false;
                for (Service thisService : branch.getServices()) {
                    if (thisService.isActive()){
                        if (thisService.getOrderType().equals(typeOrder)){
                            isPreOrdering = thisService.getHasPreOrdering();
                            break;
                        }
                    }
                }
                if (!isPreOrdering){
                    if ("XIONGMAO".equals("ITALIAN PIZZA CONNECTION")){
                        if (orderType.equals(getString(R.string.storeinfo_collection))
                                || orderType.equals(getString(R.string.storeinfo_curb_side))){
                            continueCheckOut();
                        } else {
                            mProgressBar.cancel();
                            Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    continueCheckOut();
                }

            } else {
                mProgressBar.cancel();
                Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the pre-order sessions for the chosen order type and opens the date picker with
     * them. Delivery uses its own endpoint, while collection and curb-side share the collection
     * endpoint.
     */
    private void getPreOrderingTimes(){
        String orderTypeCode ="DELIVERY";
        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))){
            orderTypeCode ="COLLECTION";
        }

        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            orderTypeCode = "CURB-SIDE";
        }

        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final String strOrderType = orderTypeCode;
        final PreOrderingService preOrderingService = new PreOrderingService();
        preOrderingService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<PreOrderSession>> loadPreOrderSessionsTask = new AsyncTask<Void, Void, Collection<PreOrderSession>>() {

            @Override
            protected Collection<PreOrderSession> doInBackground(Void... params) {

                try {
                    if (strOrderType.equals("DELIVERY")){
                        // The language code is the part of activity.languageCountry before the
                        // underscore, so "en_GB" sends "en".
                        return preOrderingService.getDeliveryPreOrderingTimes(branch.getId(), activity.languageCountry.split("_")[0]);
                    } else {
                        return preOrderingService.getCollectionPreOrderingTimes(branch.getId(), activity.languageCountry.split("_")[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<PreOrderSession> preOrderSessions) {
                // The progress dialog is cancelled before the result is checked, so both the
                // picker and the error toast appear without it.
                mProgressBar.cancel();
                if (preOrderSessions != null) {
                    Collection<String> dates = new LinkedList<>();
                    for (PreOrderSession preOrderSession : preOrderSessions){
                        dates.add(preOrderSession.getDate());
                    }
                    showDialogPickerDate(preOrderSessions);
                } else {
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        loadPreOrderSessionsTask.execute();
    }

    /**
     * Shows a modal notice that the address has no coordinates. The OK button only closes the
     * notice, because the caller has already cancelled the progress dialog.
     */
    private void showNoCoordinatesAlert(){
        AlertDialog.Builder dialogMessage = new AlertDialog.Builder(activity);
        dialogMessage.setMessage(getResources().getString(R.string.alert_no_coordinate))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = dialogMessage.create();
        alert.show();
    }
    /**
     * Only starts the transaction step when the connectivity helper reports mobile internet.
     * Otherwise it stops the chain with a no-internet toast.
     */
    private void continueCheckOut() {
        if (checkConnectInternet.checkMobileInternetConnect()){
            insertNewTransaction();
        } else {
            mProgressBar.cancel();
            Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests a new transaction id for the branch's time zone in the background, then builds the
     * order with it. A null result, including any exception, ends the chain.
     */
    private void insertNewTransaction(){
        final TransIDService transIDService = new TransIDService();
        transIDService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, String> insertNewTransaction = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {
                    return transIDService.insertNewTransaction(branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String transactionId) {
                if (transactionId != null) {
                    // The id can come back as a quoted string, so all double quotes are removed.
                    // For example, "\"123\"" becomes "123".
                    String transactionIdNew = transactionId.replace("\"", "");
                    creatCustomerOrder(transactionIdNew);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        insertNewTransaction.execute();
    }

    /**
     * Builds the CustomerOrder from the screen state: the address for delivery, the customer and
     * branch ids, the cart total, the order type and payment codes, the order time and promo text.
     * It then continues to findBranchByID. Address fields are read by position in the address's
     * field collection, not by name.
     */
    private void creatCustomerOrder(String transactionId){
        final CustomerOrder customerOrder = new CustomerOrder();
        // Only delivery orders, meaning any label other than collection or curb-side, carry an
        // order address.
        if (!orderType.equals(getString(R.string.storeinfo_collection))
                && !orderType.equals(getString(R.string.storeinfo_curb_side))){
            CustomerOrderAddress customerOrderAddress = new CustomerOrderAddress();
            customerOrderAddress.setId(address.getId());

            Collection<CustomerOrderAddressField> customerOrderAddressFields = new LinkedList<>();
            Collection<AddressField> addressFields = address.getAddressFields();
            // For CITYAREA companies, field 0 is sent as addressLine1 and field 1 as addressLine2.
            // A third field is sent as city or postcode depending on its name, and a fourth as
            // area.
            if (activity.company.getDeliveryZoneType().equals("CITYAREA")){
                AddressField addressLine1 = (AddressField) addressFields.toArray()[0];
                AddressField addressLine2 = (AddressField) addressFields.toArray()[1];
                CustomerOrderAddressField customerOrderAddressField1 = new CustomerOrderAddressField();
                customerOrderAddressField1.setFieldName("addressLine1");
                customerOrderAddressField1.setFieldValue(addressLine1.getFieldValue());
                customerOrderAddressField1.setLabel("addressline1");
                customerOrderAddressFields.add(customerOrderAddressField1);

                CustomerOrderAddressField customerOrderAddressField2 = new CustomerOrderAddressField();
                customerOrderAddressField2.setFieldName("addressLine2");
                customerOrderAddressField2.setFieldValue(addressLine2.getFieldValue());
                customerOrderAddressField2.setLabel("addressline2");
                customerOrderAddressFields.add(customerOrderAddressField2);

                // The third field is only copied when it is named exactly "city" or "postCode".
                // Any other name is left out of the order address.
                if (addressFields.size() > 2){
                    AddressField city = (AddressField) addressFields.toArray()[2];
                    if (city.getFieldName().equals("city")){
                        CustomerOrderAddressField customerOrderAddressField3 = new CustomerOrderAddressField();
                        customerOrderAddressField3.setFieldName("city");
                        customerOrderAddressField3.setFieldValue(city.getFieldValue());
                        customerOrderAddressField3.setLabel("city");
                        customerOrderAddressFields.add(customerOrderAddressField3);
                    } else if (city.getFieldName().equals("postCode")){
                        CustomerOrderAddressField customerOrderAddressField4 = new CustomerOrderAddressField();
                        customerOrderAddressField4.setFieldName("postcode");
                        customerOrderAddressField4.setFieldValue(city.getFieldValue());
                        customerOrderAddressField4.setLabel("postcode");
                        customerOrderAddressFields.add(customerOrderAddressField4);
                    }
                }

                if (addressFields.size() > 3){
                    AddressField area = (AddressField) addressFields.toArray()[3];
                    CustomerOrderAddressField customerOrderAddressField5 = new CustomerOrderAddressField();
                    customerOrderAddressField5.setFieldName("area");
                    customerOrderAddressField5.setFieldValue(area.getFieldValue());
                    customerOrderAddressField5.setLabel("area");
                    customerOrderAddressFields.add(customerOrderAddressField5);
                }
            } else {
                // For every other zone type, the first three fields are always sent as
                // addressLine1, addressLine2 and postcode, so the address must have at least three
                // fields.
                AddressField addressLine1 = (AddressField) addressFields.toArray()[0];
                AddressField addressLine2 = (AddressField) addressFields.toArray()[1];
                AddressField postCode = (AddressField) addressFields.toArray()[2];
                CustomerOrderAddressField customerOrderAddressField1 = new CustomerOrderAddressField();
                customerOrderAddressField1.setFieldName("addressLine1");
                customerOrderAddressField1.setFieldValue(addressLine1.getFieldValue());
                customerOrderAddressField1.setLabel("addressline1");
                customerOrderAddressFields.add(customerOrderAddressField1);

                CustomerOrderAddressField customerOrderAddressField2 = new CustomerOrderAddressField();
                customerOrderAddressField2.setFieldName("addressLine2");
                customerOrderAddressField2.setFieldValue(addressLine2.getFieldValue());
                customerOrderAddressField2.setLabel("addressline2");
                customerOrderAddressFields.add(customerOrderAddressField2);

                CustomerOrderAddressField customerOrderAddressField3 = new CustomerOrderAddressField();
                customerOrderAddressField3.setFieldName("postcode");
                customerOrderAddressField3.setFieldValue(postCode.getFieldValue());
                customerOrderAddressField3.setLabel("postcode");
                customerOrderAddressFields.add(customerOrderAddressField3);
            }


            customerOrderAddress.setCustomerOrderAddressFields(customerOrderAddressFields);
            customerOrder.setCustomerOrderAddress(customerOrderAddress);
        }

        customerOrder.setCustomerId(customer.getId());
        customerOrder.setBranchId(branch.getId());
        // Amount and subtotal both start at the cart total. Later steps add the delivery charge
        // and surcharge to the subtotal and subtract discounts from it, while amount stays the
        // food total.
        customerOrder.setAmount(BigDecimal.valueOf(Util.getTotalPrice(shoppingCart.getItems())));
        customerOrder.setSubTotal(BigDecimal.valueOf(Util.getTotalPrice(shoppingCart.getItems())));
        customerOrder.setOrderStatus("PENDING");
        customerOrder.setTransId(transactionId);
        setCustomerOrderSendSettings(customerOrder, branch);

        customerOrder.setCustomerPhone(customer.getPhone());
        customerOrder.setCustomerFirstName(customer.getFirstName());
        customerOrder.setCustomerLastName(customer.getLastName());
        customerOrder.setSpecialInstructions(edtInstructions.getText().toString());
        // The device's first non-loopback IP address is attached to the order, or null when none
        // is found.
        customerOrder.setIpAddress(getLocalIpAddress());

        // Maps the label to its code. Any label that matches none of the three strings is sent
        // unchanged.
        if (orderType.equals(getString(R.string.storeinfo_collection))){
            customerOrder.setOrderType("COLLECTION");
        }else if (orderType.equals(getString(R.string.storeinfo_delivery))){
            customerOrder.setOrderType("DELIVERY");
        } else if (orderType.equals(getString(R.string.storeinfo_curb_side))) {
            customerOrder.setOrderType("CURB-SIDE");
        } else {
            customerOrder.setOrderType(orderType);
        }

        customerOrder.setPaymentType(paymentMethods);
        // Rewrites the localized as-soon-as-possible entry into a fixed form. For example,
        // "<asap_around> 30 <minutes>" becomes "ASAP (AROUND 30 minutes)". An entry holding a
        // clock time passes through unchanged.
        String orderTimeValue = orderTime.replace(getResources().getString(R.string.asap_around), "ASAP (AROUND");
        orderTimeValue = orderTimeValue.replace(getResources().getString(R.string.minutes), "minutes)");
        customerOrder.setOrderTime(orderTimeValue);
        customerOrder.setPromoCode(edtPromoCode.getText().toString());
        // Starts at zero. calculatePromoCodeDiscounts sets the real value once a rule applies.
        customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);

        // A later order must have both a session and a slot. Otherwise the chain stops here with
        // the slot-unavailable toast, and the order time is replaced by the session date and slot
        // text.
        if (rdOrderLate.isChecked()){
            if (preOrderSessionChoose != null && preOrderTimeSlotChoose != null) {
                customerOrder.setPreOrdered(true);
                customerOrder.setOrderTime(preOrderSessionChoose.getDate() + " " + preOrderTimeSlotChoose.getTimeSlot());
            } else {
                mProgressBar.cancel();
                Toast.makeText(getActivity(), getResources().getString(R.string.time_slot_not_available), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            customerOrder.setPreOrdered(false);
        }

        // Taxes are calculated later, once the delivery charge is set.
        findBranchByID(customerOrder);
    }

    /**
     * Builds one CustomerOrderTax for each branch tax whose order type matches the order or is
     * ALL. Charge mode 2 applies the rate as a multiplier to the base named by the tax rule, and
     * mode 1 takes the rate itself as a fixed amount. The amounts are recorded on the order but
     * not added to the subtotal here.
     */
    private void setCustomerOrderTaxes(CustomerOrder customerOrder){
        BigDecimal taxAmount = BigDecimal.ZERO;
        Collection<CustomerOrderTax> customerOrderTaxes = new LinkedList<>();
        for (Tax tax : branch.getTaxes()){
            if (tax.getOrderType().equals(customerOrder.getOrderType()) || tax.getOrderType().equals(OrderType.ALL.toString())){
                taxAmount = BigDecimal.ZERO;
                if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD.toString())){
                    /* Percentage */
                    if (tax.getChargeMode() == 2){
                        // With mode 2, the rate is a fraction. For example, food 20.00 with rate
                        // 0.10 gives 2.00.
                        taxAmount = customerOrder.getAmount().multiply(tax.getRate());
                    }
                } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_SUBTOTAL.toString())){
                    /* Percentage */
                    if (tax.getChargeMode() == 2){
                        taxAmount = customerOrder.getSubTotal().multiply(tax.getRate());
                    }
                } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_DELIVERY_FEE.toString())){
                    /* Percentage */
                    if (tax.getChargeMode() == 2){
                        // The base is the food plus the delivery charge. For example, 20.00 plus
                        // 2.50 with rate 0.10 gives 2.25.
                        taxAmount = customerOrder.getAmount().add(customerOrder.getDeliveryCharge()).multiply(tax.getRate());
                    }
                } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_CARD_FEE.toString())){
                    /* Percentage */
                    if (tax.getChargeMode() == 2){
                        taxAmount = customerOrder.getAmount().add(customerOrder.getSurCharge()).multiply(tax.getRate());
                    }
                }

                // This check comes after the rule branches, so mode 1 overrides whatever they
                // computed.
                if (tax.getChargeMode() == 1){
                    /* Fixed Charge Amount */
                    taxAmount = tax.getRate();
                }

                // With any other mode or rule, taxAmount is zero.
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
     * Reloads the branch from the server, then routes delivery orders for coordinate-based zone
     * types to the coordinate check. Every other order goes through the locally matched zone path.
     */
    private void findBranchByID(final CustomerOrder customerOrder){
        final BranchService newBranchService = new BranchService();
        newBranchService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Branch> findBranchTask = new AsyncTask<Void, Void, Branch>() {

            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    // The first argument is passed as false to findBranchByID.
                    return newBranchService.findBranchByID(false, branch.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Branch updateBranch) {
                if (updateBranch != null) {
                    // Only delivery orders with a polygon or radius zone type take the coordinate
                    // route. Collection, curb-side and the other zone types use
                    // createBrachDeliveryZone.
                    if ("DELIVERY".equals(customerOrder.getOrderType())){
                        if (company.getDeliveryZoneType().equals("CITYPOLYGON")
                                || company.getDeliveryZoneType().equals("POLYGON")
                                || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                                || company.getDeliveryZoneType().equals("RADIUS_MILES")){
                            checkDeliveryZones(updateBranch, customerOrder);
                        } else {
                            createBrachDeliveryZone(updateBranch, customerOrder);
                        }
                    } else {
                        createBrachDeliveryZone(updateBranch, customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        findBranchTask.execute();
    }

    /**
     * Finds the customer's saved address with the same id as the order address, reads its
     * coordinates field, and starts the zone search with it. If no usable pair is found, it stops
     * with a not-deliverable toast.
     */
    private void checkDeliveryZones(Branch branch, CustomerOrder customerOrder){
        boolean isValidateAddress = false;
        if (customerOrder.getCustomerOrderAddress() != null){
            if (customerOrder.getCustomerOrderAddress().getId() != null){
                for (Address address : customer.getAddresses()){
                    // The ids are compared as strings, so the match does not depend on how either
                    // id is boxed.
                    if (address.getId().toString().equals(customerOrder.getCustomerOrderAddress().getId().toString())) {
                        /* Validate the address */
                        for (AddressField addressField : address.getAddressFields()) {
                            if (addressField.getFieldName().toLowerCase().equals("coordinates")) {
                                if (addressField.getFieldValue() != null){
                                    // The value is split on commas, and at least two parts are
                                    // needed. For example, "51.5,-0.12" gives the parts "51.5" and
                                    // "-0.12", which are passed in that order.
                                    String[] coordinates = addressField.getFieldValue().split(",");
                                    if (coordinates != null &&coordinates.length > 1){
                                        isValidateAddress = true;
                                        findDeliveryZones(coordinates, branch, customerOrder);
                                    }
                                }
                                // The search stops at the first coordinates field, even when its
                                // value was null or unusable.
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (!isValidateAddress){
            Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
            mProgressBar.cancel();
        }
    }

    /**
     * Asks the server for up to 20 delivery zones of the company's zone type that contain the
     * given point. It takes the first zone and, unless this is a re-order, checks the zone minimum
     * and payment minimums before pricing and posting the order.
     */
    private void findDeliveryZones(final String[] coordinates, final Branch newBranch, final CustomerOrder customerOrder){
        final DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        deliveryZoneService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<DeliveryZone>> findDeliveryZones = new AsyncTask<Void, Void, Collection<DeliveryZone>>() {

            @Override
            protected Collection<DeliveryZone> doInBackground(Void... params) {
                try {
                    String deliveryZoneType = NewCheckOutDialog.this.company.getDeliveryZoneType();
                    // The first two comma-separated parts of the coordinates are passed as the
                    // third and second-to-last named positions. Every other filter is left null.
                    return deliveryZoneService.findDeliveryZones(0, 20, deliveryZoneType, newBranch.getId(), null, coordinates[0], coordinates[1],
                            null, null, null, null, null, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> deliveryZones) {
                if (deliveryZones != null) {
                    if (deliveryZones.size() > 0){
                        // When several zones contain the point, only the first one returned is
                        // used.
                        deliveryZoneCityPolygon = (DeliveryZone) deliveryZones.toArray()[0];
                    } else {
                        /* Not applicable */
                        deliveryZoneCityPolygon = null;
                    }

                    if (deliveryZoneCityPolygon == null) {
                        Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    } else {
                        if (!isReOrder){
                            // For example, with a zone minimum of 15.00 and a cart of 12.00, the
                            // check fails and the toast shows the minimum from getMinOrder.
                            if (!validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZoneCityPolygon)){
                                Toast.makeText(activity, getResources().getString(R.string.value_minimum_is) + " " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                                mProgressBar.cancel();
                                return;
                            }
                        }

                        if ("DELIVERY".equals(customerOrder.getOrderType())){
                            BigDecimal deliveryChargeAmount = getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZoneCityPolygon);
                            customerOrder.setDeliveryCharge(deliveryChargeAmount);
                            // The delivery charge is added to the subtotal before taxes and
                            // surcharge are worked out.
                            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
                        } else {
                            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
                        }

                        if (!isReOrder){
                            // This first check compares the cart with the zone that matches the
                            // branch's own post code outcode.
                            if (validateMinimumAmountPaymentMethod(Util.getTotalPrice(shoppingCart.getItems())) > 0){
                                Toast.makeText(activity, "The minimum food order value is " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                                mProgressBar.cancel();
                                return;
                            } else {
                                String strOrderType = "DELIVERY";
                                if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
                                    strOrderType = "COLLECTION";
                                }

                                if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
                                    strOrderType = "CURB-SIDE";
                                }


                                // Maps the payment label to a code. The localized card label and
                                // "CARD" both give CARD, "MPESA" and "PAYPAL" are matched
                                // literally, and anything else gives CASH.
                                String strPaymentType = "CASH";
                                if (paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))){
                                    strPaymentType = "CARD";
                                } else if (paymentMethods.equals("MPESA")){
                                    strPaymentType = "MPESA";
                                } else if (paymentMethods.equals("PAYPAL")){
                                    strPaymentType = "PAYPAL";
                                }
                                double minimumAmount = validateMinimumAmountPaymentMethod(Util.getTotalPrice(shoppingCart.getItems()), strOrderType, strPaymentType);
                                if (minimumAmount > 0){
                                    Toast.makeText(activity, "The minimum order amount for " + strPaymentType + " and " + strOrderType + " is "
                                            + Util.convertStringCurrencyFomatter(activity.company, minimumAmount), Toast.LENGTH_SHORT).show();
                                    mProgressBar.cancel();
                                    return;
                                }
                            }
                        }

                        // postData continues with taxes, surcharge and discounts.
                        postData(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        findDeliveryZones.execute();
    }

    /**
     * Handles orders outside the coordinate route. For delivery it finds the zone from the address
     * and enforces the zone minimum, for collection and curb-side it requires a non-empty cart,
     * and then it prices the delivery, checks minimums and posts the order.
     */
    private void createBrachDeliveryZone(Branch updateBranch, CustomerOrder customerOrder){
        if ("DELIVERY".equals(customerOrder.getOrderType())){
            DeliveryZone deliveryZone = findDeliveryZoneByBranch(activity.company, updateBranch, customerOrder);
            if (deliveryZone == null){
                // Spaces are stripped from the company's zone type and the constant, and case is
                // ignored, so only the letters decide which not-deliverable message is shown.
                String str = activity.company.getDeliveryZoneType().replaceAll("\\s+", "");
                if (str.equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+",""))) {
                    /* Not applicable */
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                } else if (str.equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString().replaceAll("\\s+",""))) {
                    /* Not applicable */
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_zipcode), Toast.LENGTH_SHORT).show();
                }else if (str.equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString().replaceAll("\\s+",""))) {
                    /* Not applicable */
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_zipcode2), Toast.LENGTH_SHORT).show();
                } else {
                    /* Not applicable */
                    Toast.makeText(activity, getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                }
                mProgressBar.cancel();
                return;
            }

            if (!isReOrder){
                if (!validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZone)){
                    Toast.makeText(activity, getResources().getString(R.string.value_minimum_is) + " " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                    return;
                }
            }

        }


        // Collection and curb-side orders only need a positive cart total. The toast reports an
        // empty cart.
        if ("COLLECTION".equals(customerOrder.getOrderType())
                || "CURB-SIDE".equals(customerOrder.getOrderType())){
            if (!validateMinimumCollection(shoppingCart)){
                Toast.makeText(activity, "Your shopping cart is empty.", Toast.LENGTH_SHORT).show();
                mProgressBar.cancel();
                return;
            }
        }

        if ("DELIVERY".equals(customerOrder.getOrderType())){
            // The zone is looked up again with the same inputs, so it matches the one checked
            // above.
            DeliveryZone deliveryZone = findDeliveryZoneByBranch(activity.company, updateBranch, customerOrder);
            BigDecimal deliveryChargeAmount = getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZone);
            customerOrder.setDeliveryCharge(deliveryChargeAmount);
            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
        } else {
            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
        }

        // The same two minimum checks as the coordinate route: first the zone for the branch's
        // post code, then the minimum for the chosen payment method.
        if (!isReOrder){
            if (validateMinimumAmountPaymentMethod(Util.getTotalPrice(shoppingCart.getItems())) > 0){
                Toast.makeText(activity, "The minimum food order value is " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                mProgressBar.cancel();
                return;
            } else {
                String strOrderType = "DELIVERY";
                if (orderType.equals(getResources().getString(R.string.storeinfo_collection))) {
                    strOrderType = "COLLECTION";
                }

                if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
                    strOrderType = "CURB-SIDE";
                }
                String strPaymentType = "CASH";
                if (paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))){
                    strPaymentType = "CARD";
                } else if (paymentMethods.equals("MPESA")){
                    strPaymentType = "MPESA";
                } else if (paymentMethods.equals("PAYPAL")){
                    strPaymentType = "PAYPAL";
                }
                double minimumAmount = validateMinimumAmountPaymentMethod(Util.getTotalPrice(shoppingCart.getItems()), strOrderType, strPaymentType);
                if (minimumAmount > 0){
                    Toast.makeText(activity, "The minimum order amount for " + strPaymentType + " and " + strOrderType + " is "
                            + Util.convertStringCurrencyFomatter(activity.company, minimumAmount), Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                    return;
                }
            }
        }

        postData(customerOrder);
    }

    /**
     * Returns the minimum amount of the first enabled payment method with the same order type and
     * payment codes when the price is below it, otherwise 0. For example, a minimum of 10.00 gives
     * 10.00 for a price of 8.00 and 0 for 12.00.
     */
    private double validateMinimumAmountPaymentMethod(double price, String orderType, String paymentType){
        double minimumAmount = 0;
        for (PaymentMethod paymentMethod : branch.getPaymentMethods()){
            if (paymentMethod.getStatus().equals("ENABLED")) {
                if (paymentMethod.getOrderType().equals(orderType) && paymentMethod.getPaymentType().equals(paymentType)) {
                    if (price < paymentMethod.getMinimumAmount().doubleValue()) {
                        minimumAmount += paymentMethod.getMinimumAmount().doubleValue();
                    }
                    // The loop stops at the first matching method even when the price passes, so
                    // later duplicates are never checked.
                    break;
                }
            }
        }
        return minimumAmount;
    }
    /**
     * Passes when the cart total is at least the zone's minimum delivery. For example, a minimum
     * of 10.00 passes with exactly 10.00.
     */
    private boolean validateMinimumDeliveryAmountByDeliveryZone(ShoppingCart shoppingCart, DeliveryZone deliveryZone){
        double deliveryTotalAmount = Util.getTotalPrice(shoppingCart.getItems());
        if (deliveryTotalAmount < deliveryZone.getMinimumDelivery().doubleValue()){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fails for a missing cart or a total of zero or less, which the caller reports as an empty
     * cart.
     */
    private boolean validateMinimumCollection(ShoppingCart shoppingCart){
        if (shoppingCart == null || Util.getTotalPrice(shoppingCart.getItems()) <= 0){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns 0 for collection and curb-side. For delivery it takes the outcode of the branch's
     * post code and returns the minimum of a zone whose non-empty first part matches it, ignoring
     * case, but only when the cart is below that minimum.
     */
    private double validateMinimumAmountPaymentMethod(double shoppingCartPrice){
        if (orderType.equals(getString(R.string.storeinfo_collection))
                || orderType.equals(getString(R.string.storeinfo_curb_side))){
            return 0;
        } else {
            String postCode = branch.getPostCode();
            String outCodePostCode = new PostCodeSplitterUtil(postCode).getOutCode();
            // A null outcode becomes "", and the non-empty check below keeps it from matching
            // zones that have no first part.
            if (outCodePostCode == null){
                outCodePostCode = "";
            }
            for (DeliveryZone deliveryZone : branch.getDeliveryZones()){
                String firstPartZipCode = "";
                if (deliveryZone.getFirstPartZipCode() != null){
                    firstPartZipCode = deliveryZone.getFirstPartZipCode();
                }
                if (firstPartZipCode.toLowerCase().equals(outCodePostCode.toLowerCase())){
                    if (!firstPartZipCode.equals("")){
                        /* Delivery zone matching the branch post code */
                        double minimumAmount = deliveryZone.getMinimumDelivery().doubleValue();
                        if (shoppingCartPrice < minimumAmount){
                            return minimumAmount;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Finds the branch zone for a delivery order by the company's zone type. CITYAREA matches city
     * and area, ZIPCODE matches the whole zip code, and ZIPCODE2 matches the outcode plus the
     * first character of the incode, falling back to an outcode-only match. Where several zones
     * match, the last one in iteration order wins.
     */
    private DeliveryZone findDeliveryZoneByBranch(Company company, Branch branch, CustomerOrder customerOrder){
        DeliveryZone deliveryZoneReturn = null;
        String str = company.getDeliveryZoneType().replaceAll("\\s+", "");
        if (str.equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+",""))){

            for (DeliveryZone deliveryZone : branch.getDeliveryZones()){

                String city = "";
                String area = "";

                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                if (customerOrderAddressFields == null || customerOrderAddressFields.isEmpty()){
                    // With no order address fields, the city and area chosen on the host activity
                    // are used instead.
                    city = activity.city.getCity();
                    area = activity.area.getArea();

                    // Null is returned only when both are null. If just one is null, the zone
                    // comparison is false, because equalsIgnoreCase(null) returns false.
                    if (city == null && area == null){
                        return null;
                    }

                } else {
                    int addressId = customerOrder.getCustomerOrderAddress().getId();
                    for (Address address : customer.getAddresses()){
                        // The customer's addresses are matched on id, and the city and area fields
                        // are read from the matching one by name, ignoring case.
                        if (address.getId() == addressId){
                            for (AddressField addressField : address.getAddressFields()){
                                if (addressField.getFieldName().equalsIgnoreCase("city")){
                                    city = addressField.getFieldValue();
                                } else if (addressField.getFieldName().equalsIgnoreCase("area")){
                                    area = addressField.getFieldValue();
                                }
                            }
                        }
                    }
                }

                // Both the area and the city must match, ignoring case. The loop does not stop, so
                // a later match replaces an earlier one.
                if (deliveryZone.getArea().equalsIgnoreCase(area) && deliveryZone.getCity().equalsIgnoreCase(city)){
                    deliveryZoneReturn = deliveryZone;
                }
            }
        } else if (company.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString())){
            for (DeliveryZone deliveryZone : branch.getDeliveryZones()){

                String zipCode = "";
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                if (customerOrderAddressFields == null || customerOrderAddressFields.isEmpty()){
                    // With no order address fields, the post code saved on the host activity is
                    // used, and a null value gives no zone.
                    zipCode = activity.postCode;
                    if (zipCode == null){
                        return null;
                    }
                } else {

                    for (CustomerOrderAddressField customerOrderAddressField : customerOrderAddressFields){
                        if (customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode")
                                || customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")){
                            // A field named zipcode or postcode, in any case, supplies the code.
                            // If both exist, the last one read wins.
                            zipCode = customerOrderAddressField.getFieldValue();
                        }
                    }
                }

                if (deliveryZone.getZipCode().equalsIgnoreCase(zipCode)){
                    deliveryZoneReturn = deliveryZone;
                }
            }
        } else if (company.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString())){
            // The post code comes only from the order address field named postcode, so this branch
            // needs a delivery order whose address has fields.
            String postCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()){
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")){
                    postCode = customerOrderAddressField.getFieldValue();
                }
            }

            String zipcode1 = new PostCodeSplitterUtil(postCode).getOutCode();
            String zipcode2 = new PostCodeSplitterUtil(postCode).getInCode();
            boolean isZip = false;
            DeliveryZone deliveryZoneExact = null;
            // Matches on the outcode plus the first character of the incode, or on an empty second
            // part when there is no incode.
            String fristChar2 = zipcode2 != null && zipcode2.length() > 0 ? String.valueOf(zipcode2.charAt(0)) : "";
            for (DeliveryZone deliveryZone : branch.getDeliveryZones()){
                // An exact match needs the outcode and the first incode character. For example,
                // with outcode AB12 and incode 3CD, a zone with parts AB12 and 3 matches.
                if (deliveryZone.getFirstPartZipCode().equalsIgnoreCase(zipcode1)
                        && deliveryZone.getSecondPartZipCode().equalsIgnoreCase(String.valueOf(fristChar2))){
                    isZip = true;
                    deliveryZoneExact = deliveryZone;
                }
            }

            // The exact match, or null, is taken as the result whenever the branch has zones.
            if (branch.getDeliveryZones().size() != 0){
                deliveryZoneReturn = deliveryZoneExact;
            }
            // Without an exact match, a zone with the same outcode and either an empty second part
            // or one contained in the first incode character is accepted. For example, a zone with
            // parts AB12 and "" covers all of AB12.
            if (!isZip){
                for (DeliveryZone deliveryZone : branch.getDeliveryZones()){
                    if (deliveryZone.getFirstPartZipCode().equalsIgnoreCase(zipcode1)){
                        if (deliveryZone.getSecondPartZipCode().length() == 0
                                || String.valueOf(fristChar2).contains(deliveryZone.getSecondPartZipCode())){
                            deliveryZoneReturn = deliveryZone;
                        }
                    }
                }
            }
        }

        return deliveryZoneReturn;
    }

    /**
     * Returns the zone's delivery fee when the cart total is strictly above the zone's
     * minimum-free-delivery value, and the less-than-free-delivery charge otherwise. For example,
     * with a threshold of 15.00, a total of 15.00 takes the second charge and 15.01 takes the fee.
     */
    private BigDecimal getDeliveryChargeByDeliveryZoneAndAmount(ShoppingCart shoppingCart, DeliveryZone deliveryZone){
        double deliveryOrderTotalPrice = Util.getTotalPrice(shoppingCart.getItems());
        if (deliveryOrderTotalPrice > deliveryZone.getMinimumFreeDelivery().doubleValue()){
            return deliveryZone.getDeliveryFee();
        }
        return deliveryZone.getLessThanFreeDeliveryCharge();
    }

    /**
     * Finds the first branch payment method with the given payment and order type codes. It also
     * stores that method in the paymentMethod field, which is later passed to OrderSummaryDialog,
     * and returns null when none matches.
     */
    private PaymentMethod setPaymentMethod(Branch branch, String paymentType, String orderType){
        for (PaymentMethod paymentMethod : branch.getPaymentMethods()){
            if (paymentMethod.getPaymentType().toString().equals(paymentType)
                    && paymentMethod.getOrderType().toString().equals(orderType)) {
                this.paymentMethod = paymentMethod;
                return paymentMethod;
            }
        }
        return null;
    }

    /**
     * Computes the taxes, maps the labels to codes, then applies the payment surcharge in the
     * background and goes on to the order discount step.
     */
    private void postData(final CustomerOrder customerOrder){
        // Taxes are calculated here, after the delivery charge is set and before the surcharge.
        setCustomerOrderTaxes(customerOrder);
        String strOrderType = "DELIVERY";
        // The same label-to-code mapping as elsewhere, with DELIVERY for any label that is not
        // collection or curb-side.
        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))){
            strOrderType = "COLLECTION";
        } else if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            strOrderType = "CURB-SIDE";
        } else {
            strOrderType = "DELIVERY";
        }

        String strPaymentType = "CASH";
        if (paymentMethods.equals("CARD") || paymentMethods.equals(getResources().getString(R.string.card))){
            strPaymentType = "CARD";
        } else if (paymentMethods.equals("MPESA")){
            strPaymentType = "MPESA";
        } else if (paymentMethods.equals("PAYPAL")){
            strPaymentType = "PAYPAL";
        }

        final String orderType = strOrderType;
        final String strPaymentMethods = strPaymentType;
        final PaymentMethodRuleService paymentMethodRuleService = new PaymentMethodRuleService();
        paymentMethodRuleService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, CustomerOrder> processSurcharge = new AsyncTask<Void, Void, CustomerOrder>() {

            @Override
            protected CustomerOrder doInBackground(Void... params) {
                // Runs without a try block and stores the payment method found by
                // setPaymentMethod. The order returned by chargeSurcharge replaces the one passed
                // in for the next step.
                return paymentMethodRuleService.chargeSurcharge(customerOrder, setPaymentMethod(branch, strPaymentMethods, orderType));
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrder) {
                if (customerOrder != null) {
                    calculateDiscounts(customerOrder);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        processSurcharge.execute();
    }

    /**
     * Adds a payment surcharge to the subtotal. There is no surcharge when the subtotal is below
     * the method's free amount and that free amount is at least the method minimum. Otherwise mode
     * 1 adds the fixed charge and mode 2 applies the charge as a fraction of the food amount.
     */
    private CustomerOrder processSurcharge(CustomerOrder customerOrder, PaymentMethod selectedPayment){
        BigDecimal chargeAmount = selectedPayment.getCharge();
        if (customerOrder.getSubTotal().doubleValue() < selectedPayment.getFreeAmount().doubleValue()
                && selectedPayment.getFreeAmount().doubleValue() >= selectedPayment.getMinimumAmount().doubleValue()){
            /* No Surcharge */
            customerOrder.setSurCharge(BigDecimal.ZERO);
        } else {
            if (selectedPayment.getChargeMode() == 1){
                /* Fixed Charge Amount */
                customerOrder.setSurCharge(chargeAmount);
            } else if (selectedPayment.getChargeMode() == 2){
                /* Percentage */
                customerOrder.setSurCharge(BigDecimal.valueOf(customerOrder.getAmount().doubleValue() * chargeAmount.doubleValue()));
            } else {
                customerOrder.setSurCharge(BigDecimal.ZERO);
            }
        }

        customerOrder.setSubTotal(BigDecimal.valueOf(customerOrder.getSubTotal().doubleValue() + customerOrder.getSurCharge().doubleValue()));
        return customerOrder;
    }

    /**
     * Chooses how discounts are applied. With a live, active order discount rule it checks
     * once-only use before calculating the discount. An expired rule, a missing rule or an
     * inactive one skips straight to the promo code check.
     */
    private void checkDiscounts(CustomerOrder customerOrder){
        customerOrder.setOrderDiscount(BigDecimal.ZERO);
        OrderDiscountRule orderDiscountRule = getOrderDiscountRuleByOrderTypeAndPaymentType(customerOrder, branch.getOrderDiscountRules(), orderType, paymentMethods);
        if (orderDiscountRule != null){
            if (orderDiscountRule.getActive() && !orderDiscountRule.getArchive()){
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date expiryDate = new Date();
                Date today = new Date();
                try {
                    // The dates are compared as day-only values in the branch's time zone. A rule
                    // without an expiry date is given today's date, so it counts as not expired.
                    expiryDate = simpleDateFormat.parse(orderDiscountRule.getExpiryDate() != null ? orderDiscountRule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone()));
                    today = simpleDateFormat.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Only an expiry date strictly before today counts as expired, so a rule that
                // expires today still applies.
                if (expiryDate.compareTo(today) < 0){
                    /* Calculate Promo Code Discounts */
                    checkPromoCodeDiscounts(customerOrder);
                } else {
                    if (orderDiscountRule.isUseOnceOnly()){
                        /* Find Order Discount Rule Transactions */
                        findOrderDiscountRuleTransactions(orderDiscountRule.getId(), customerOrder);
                    } else {
                        calculateDiscounts(customerOrder);
                    }
                }
            } else {
                /* Calculate Promo Code Discounts */
                checkPromoCodeDiscounts(customerOrder);
            }
        } else {
            /* Calculate Promo Code Discounts */
            checkPromoCodeDiscounts(customerOrder);
        }
    }

    /**
     * Asks OrderDiscountRuleService to compute the order discount. It copies the discount onto
     * this order, subtracts it from the subtotal and moves on to the promo code discount. A null
     * result ends the chain with an error toast.
     */
    private void calculateDiscounts(final CustomerOrder customerOrder){
        customerOrder.setOrderDiscount(BigDecimal.ZERO);
        final OrderDiscountRuleService orderDiscountRuleService = new OrderDiscountRuleService();
        orderDiscountRuleService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, CustomerOrder> calculateDiscounts = new AsyncTask<Void, Void, CustomerOrder>() {

            @Override
            protected CustomerOrder doInBackground(Void... params) {
                return orderDiscountRuleService.calculateDiscounts(branch, customerOrder);
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrder2) {
                if (customerOrder2 != null) {
                    /* Set discount amount value */
                    double discountAmountValue = customerOrder2.getOrderDiscount().doubleValue();
                    customerOrder.setOrderDiscount(BigDecimal.valueOf(discountAmountValue));
                    // For example, a subtotal of 25.00 with a discount of 2.50 becomes 22.50. The
                    // subtraction goes through double, so the result is built from a double value.
                    customerOrder.setSubTotal(BigDecimal.valueOf(customerOrder.getSubTotal().doubleValue() - discountAmountValue));
                    /* Calculate Promo Code Discounts */
                    calculatePromoCodeDiscounts(customerOrder);
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        calculateDiscounts.execute();
    }

    /**
     * Loads the customer's earlier uses of a once-only order discount rule. Any earlier use skips
     * the discount and goes to the promo check, and none lets calculateDiscounts apply it.
     */
    private void findOrderDiscountRuleTransactions(final Integer orderDiscountRuleId, final CustomerOrder customerOrder){
        final OrderDiscountRuleTransactionService orderDiscountRuleTransactionService = new OrderDiscountRuleTransactionService();
        orderDiscountRuleTransactionService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<OrderDiscountRuleTransaction>> findOrderDiscountRuleTransactions = new AsyncTask<Void, Void, Collection<OrderDiscountRuleTransaction>>() {

            @Override
            protected Collection<OrderDiscountRuleTransaction> doInBackground(Void... params) {
                try {
                    return orderDiscountRuleTransactionService.findOrderDiscountRuleTransactions(orderDiscountRuleId, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<OrderDiscountRuleTransaction> orderDiscountRuleTransactions) {
                if (orderDiscountRuleTransactions != null) {
                    if (orderDiscountRuleTransactions.size() > 0){
                        /* Calculate Promo Code Discounts */
                        checkPromoCodeDiscounts(customerOrder);
                    } else {
                        calculateDiscounts(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        findOrderDiscountRuleTransactions.execute();
    }

    /**
     * Validates the promo code typed by the user before applying it. With an empty box, no
     * matching rule, or an inactive or archived rule, it skips to the locale step. An expired rule
     * shows a notice, and a once-only rule checks earlier use first.
     */
    private void checkPromoCodeDiscounts(CustomerOrder customerOrder){
        if (!edtPromoCode.getText().toString().equals("")){
            customerOrder.setPromoCode(edtPromoCode.getText().toString());
            customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);
            // Matching uses the current orderType and paymentMethods labels together with the code
            // from the text box.
            PromoCodeDiscountRule promoCodeDiscountRule = getPromoCodeDiscountRuleByOrderTypeAndPaymentType(customerOrder, branch.getPromoCodeDiscountRules(), orderType,
                    paymentMethods, edtPromoCode.getText().toString());
            if (promoCodeDiscountRule != null){
                if (promoCodeDiscountRule.getActive() && !promoCodeDiscountRule.getArchive()){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date expiryDate = new Date();
                    Date today = new Date();
                    try {
                        expiryDate = simpleDateFormat.parse(promoCodeDiscountRule.getExpiryDate() != null ? promoCodeDiscountRule.getExpiryDate()
                                : DateUtil.getCurrentDate(branch.getTimeZone()));
                        today = simpleDateFormat.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // As with order discounts, only an expiry date strictly before today counts as
                    // expired.
                    if (expiryDate.compareTo(today) < 0){
                        String strPromo = getResources().getString(R.string.this_coupon_expired);
                        showDialogPromoCodeNotAllow(strPromo, customerOrder);
                    } else {
                        if (promoCodeDiscountRule.isUseOnceOnly()){
                            /* Find Promo Code Discount Rule Transactions */
                            findPromoCodeDiscountRuleTransactions(promoCodeDiscountRule.getId(), customerOrder);
                        } else {
                            calculatePromoCodeDiscounts(customerOrder);
                        }
                    }
                } else {
                    checkLanguageLocale(customerOrder);
                }
            } else {
                checkLanguageLocale(customerOrder);
            }
        } else {
            checkLanguageLocale(customerOrder);
        }
    }

    /**
     * Asks the promo code service to compute the discount for the typed code. It subtracts the
     * result from the subtotal, then goes on to the locale step. With an empty code it goes there
     * directly.
     */
    private void calculatePromoCodeDiscounts(final CustomerOrder customerOrder){
        if (!edtPromoCode.getText().toString().equals("")){
            customerOrder.setPromoCode(edtPromoCode.getText().toString());
            customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);
            final PromoCodeDiscountRuleService promoCodeDiscountRuleService = new PromoCodeDiscountRuleService();
            promoCodeDiscountRuleService.setRestTemplate(new RestTemplate());
            AsyncTask<Void, Void, CustomerOrder> calculatePromoCodeDiscounts = new AsyncTask<Void, Void, CustomerOrder>() {

                @Override
                protected CustomerOrder doInBackground(Void... params) {
                    return promoCodeDiscountRuleService.calculatePromoCodeDiscounts(branch, customerOrder);
                }

                @Override
                protected void onPostExecute(CustomerOrder customerOrder2) {
                    if (customerOrder2 != null) {
                        /* Set discount promo code value */
                        double promoCodeDiscountAmountValue = customerOrder2.getPromoCodeDiscount().doubleValue();
                        customerOrder.setPromoCodeDiscount(BigDecimal.valueOf(promoCodeDiscountAmountValue));
                        // For example, a subtotal of 22.50 with a promo discount of 5.00 becomes
                        // 17.50.
                        customerOrder.setSubTotal(BigDecimal.valueOf(customerOrder.getSubTotal().doubleValue() - promoCodeDiscountAmountValue));

                        /* Check Company Language */
                        checkLanguageLocale(customerOrder);
                    } else {
                        Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                }
            };
            calculatePromoCodeDiscounts.execute();
        } else {
            /* Check Company Language */
            checkLanguageLocale(customerOrder);
        }
    }

    /**
     * Loads the customer's earlier uses of a once-only promo rule. Any earlier use shows the
     * already-used notice, and none lets calculatePromoCodeDiscounts apply the discount.
     */
    private void findPromoCodeDiscountRuleTransactions(final Integer promoCodeDiscountRuleId, final CustomerOrder customerOrder){
        final PromoCodeDiscountRuleTransactionService promoCodeDiscountRuleTransactionService = new PromoCodeDiscountRuleTransactionService();
        promoCodeDiscountRuleTransactionService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<PromoCodeDiscountRuleTransaction>> findPromoCodeDiscountRuleTransactions = new AsyncTask<Void, Void, Collection<PromoCodeDiscountRuleTransaction>>() {

            @Override
            protected Collection<PromoCodeDiscountRuleTransaction> doInBackground(Void... params) {
                try {
                    return promoCodeDiscountRuleTransactionService.findPromoCodeDiscountRuleTransactions(promoCodeDiscountRuleId, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<PromoCodeDiscountRuleTransaction> promoCodeDiscountRuleTransactions) {
                if (promoCodeDiscountRuleTransactions != null) {
                    if (promoCodeDiscountRuleTransactions.size() > 0){
                        String strPromo = getResources().getString(R.string.you_already_used_coupon);
                        showDialogPromoCodeNotAllow(strPromo, customerOrder);
                    } else {
                        calculatePromoCodeDiscounts(customerOrder);
                    }
                } else {
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        };
        findPromoCodeDiscountRuleTransactions.execute();
    }


    /**
     * Shows a modal notice about a refused promo code. Pressing OK brings back a progress dialog
     * and continues the checkout without the promo discount, which was already set to zero.
     */
    private void showDialogPromoCodeNotAllow(String strPromo, final CustomerOrder customerOrder){
        mProgressBar.cancel();

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(strPromo);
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

    /**
     * Sets the customer's push flag and language before the customer is saved. It uses the company
     * locale that matches the host's language_country string or, when that string is empty, the
     * company's default locale. It then updates the customer on the server.
     */
    private void checkLanguageLocale(CustomerOrder customerOrder){
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        if (status != null){
            boolean isSubscribed = status.getSubscriptionStatus().getSubscribed();
            // The flag is only ever switched on here. An unsubscribed device leaves the customer's
            // stored value as it was.
            if (isSubscribed){
                customer.setReceivePushNotification(true);
            }
        }

        if (!activity.languageCountry.equals("")){
            if (activity.company.getLanguageLocales() != null){
                for (int i = 0; i < activity.company.getLanguageLocales().size(); i++){
                    LanguageLocale languageLocale = (LanguageLocale) activity.company.getLanguageLocales().toArray()[i];
                    // Company locales are compared as language, underscore, country. For example,
                    // language "en" and country "GB" give "en_GB".
                    String langHolder = languageLocale.getLanguage() + "_" +languageLocale.getCountry();
                    if (langHolder.equals(activity.languageCountry)){
                        if (customer.getLanguage() != null && customer.getCountry() != null){
                            // Country and language are overwritten when either of them differs.
                            if (!customer.getCountry().equals(languageLocale.getCountry())
                                    || !customer.getLanguage().equals(languageLocale.getLanguage())){
                                customer.setCountry(languageLocale.getCountry());
                                customer.setLanguage(languageLocale.getLanguage());
                            }
                        } else {
                            customer.setCountry(languageLocale.getCountry());
                            customer.setLanguage(languageLocale.getLanguage());
                        }
                        break;
                    }
                }
            }
        } else {
            if (activity.company.getLanguageLocales() != null) {
                for (int i = 0; i < activity.company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) activity.company.getLanguageLocales().toArray()[i];
                    // Only the first locale marked as default is used, and the loop stops there.
                    if (languageLocale.getIsDefault()) {
                        if (customer.getLanguage() != null && customer.getCountry() != null) {
                            if (!customer.getCountry().equals(languageLocale.getCountry())
                                    || !customer.getLanguage().equals(languageLocale.getLanguage())) {
                                customer.setCountry(languageLocale.getCountry());
                                customer.setLanguage(languageLocale.getLanguage());
                            }
                        } else {
                            customer.setCountry(languageLocale.getCountry());
                            customer.setLanguage(languageLocale.getLanguage());
                        }
                        break;
                    }
                }
            }
        }

        // The customer is updated whether or not any field changed, so this step always makes a
        // server call.
        updateCustomer(customerOrder);
    }

    /**
     * Saves the customer on the server. On success it caches the returned customer and opens
     * OrderSummaryDialog with the cart, branch, returned customer, finished order, payment method
     * and any pre-order slot.
     */
    private void updateCustomer(final CustomerOrder customerOrder){
        final CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Customer> updateCustomerTask = new AsyncTask<Void, Void, Customer>() {

            @Override
            protected Customer doInBackground(Void... params) {
                try {
                    return customerService.update(customer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Customer customer) {
                // This parameter shadows the customer field. The server's copy is the one saved
                // and shown, while the field keeps the locally edited object.
                if (customer != null) {
                    mProgressBar.cancel();
                    /* Save Customer */
                    saveSharedPreferences(customer);

                    OrderSummaryDialog orderSummaryDialog = new OrderSummaryDialog(shoppingCart, branch, customer, customerOrder, paymentMethod, preOrderTimeSlotChoose);
                    // The summary is shown through the activity's fragment manager, so it does not
                    // depend on this dialog's child fragments.
                    orderSummaryDialog.show(activity.getSupportFragmentManager(), "order_summary");
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        updateCustomerTask.execute();
    }

    /**
     * Makes the host use the updated customer and stores it as JSON under the "customer" key in
     * the default shared preferences. commit writes synchronously on the main thread.
     */
    private void saveSharedPreferences(Customer customer) {
        activity.customer = customer;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String json = gson.toJson(customer);
        editor.putString("customer", json);
        editor.commit();
    }

    /**
     * Copies the branch's fax, SMS and phone notification flags onto the order, so the order
     * carries the branch's current notification settings.
     */
    private void setCustomerOrderSendSettings(CustomerOrder customerOrder, Branch branch){
        if (branch.getClientSendFax()){
            customerOrder.setSendFax(true);
        } else {
            customerOrder.setSendFax(false);
        }

        if (branch.getClientSendSms()){
            customerOrder.setSendSms(true);
        } else {
            customerOrder.setSendSms(false);
        }

        if (branch.getClientPhoneNotify()){
            customerOrder.setPhoneNotify(true);
        } else {
            customerOrder.setPhoneNotify(false);
        }
    }

    /**
     * Returns the host address of the first non-loopback address found across the network
     * interfaces. That can be IPv4 or IPv6, depending on enumeration order. It returns null when
     * none exists or when the interfaces cannot be listed.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The address is given in its standard text form.
                        String ip = inetAddress.getHostAddress();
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
     * Shows the saved address at the given position and makes it the address used for delivery.
     * The customer is reloaded from the host first, so an address added elsewhere becomes visible.
     */
    public void setAddress(int position){
        customer = activity.customer;
        tvDeliveryAddress.setText(getResources().getString(R.string.address));
        ln_detail_address.setVisibility(View.VISIBLE);
        tvPostCode.setVisibility(View.VISIBLE);
        tvAddress.setVisibility(View.VISIBLE);
        img_disclosure_address.setVisibility(View.GONE);
        positionSelect = position;

        if (customer.getAddresses().size() > 0){
            // The position indexes the iteration order of the customer's address collection, so it
            // must be below its size.
            address = (Address) customer.getAddresses().toArray()[position];
            Collection<AddressFieldRule> addressFieldRules = activity.company.getAddressFieldRules();
            String strAddress = "";
            String strPostCode = "";
            // The index i is the rule's position in the company's rule list, not among displayed
            // rules. For example, with rules line1, line2, postCode and type, the values "1 High
            // St", "" , "AB1 2CD" and "Home" give the address "1 High St" and the second line "AB1
            // 2CD, Home" before localization.
            for (int i = 0; i < addressFieldRules.size(); i++){
                AddressFieldRule rule = (AddressFieldRule) addressFieldRules.toArray()[i];
                if (rule.isDisplay()){
                    for (AddressField addressField : address.getAddressFields()){
                        if (addressField.getFieldName().toLowerCase().equals(rule.getFieldName().toLowerCase())){
                            /* First two rules build the address line, the rest the post code line */
                            if (addressField.getFieldValue() != null && !addressField.getFieldValue().equals("")){
                                if (i == 0 || i == 1){
                                    if (strAddress.equals("")){
                                        strAddress += addressField.getFieldValue();
                                    } else {
                                        strAddress += ", " + addressField.getFieldValue();
                                    }
                                } else {
                                    if (strPostCode.equals("")){
                                        strPostCode += addressField.getFieldValue();
                                    } else {
                                        strPostCode += ", " + addressField.getFieldValue();
                                    }
                                }
                            }
                            // Only the first address field with the rule's name is used for each
                            // rule, even when its value is empty.
                            break;
                        }
                    }
                }
            }
            tvAddress.setText(strAddress);
            // Type names are replaced with their localized strings and the whole line is
            // upper-cased. For example, "AB1 2CD, Home" becomes the upper-case post code followed
            // by the localized home label in upper case.
            tvPostCode.setText(strPostCode.replace("Home", getResources().getString(R.string.home))
                    .replace("Apartment", getResources().getString(R.string.apartment))
                    .replace("Office", getResources().getString(R.string.office)).toUpperCase());
        } else {
            tvDeliveryAddress.setText(activity.getResources().getString(R.string.add_new_address));
            tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
            img_disclosure_address.setVisibility(View.VISIBLE);
            ln_detail_address.setVisibility(View.GONE);
        }
    }

    /**
     * Returns "" for a null or empty post code, so getMinDeliveryAmount compares against an empty
     * outcode.
     */
    private String getOutCodeFromPostCode(String postCode){
        if (postCode == null || postCode.equals("")){
            return "";
        }

        // The outward code as the zone lookup takes it, so a post code without an inward part is
        // its own outward code. For example, "AB12 3CD" gives "AB12".
        return new PostCodeSplitterUtil(postCode).getOutCode();
    }

    /**
     * Formats the minimum delivery amount of the first zone whose first part equals the outcode,
     * ignoring case, in the company's currency format. When no zone matches, the formatted value
     * of 0 is returned.
     */
    private String getMinDeliveryAmount(String postCode, Collection<DeliveryZone> deliveryZones){
        double minimumDelivery = 0;
        for (DeliveryZone zone : deliveryZones){
            if (zone.getFirstPartZipCode() != null && zone.getFirstPartZipCode().toLowerCase().equals(postCode.toLowerCase())){
                minimumDelivery = zone.getMinimumDelivery().doubleValue();
                break;
            }
        }
        return Util.convertStringCurrencyFomatter(activity.company, minimumDelivery);
    }

    /**
     * Returns the last branch zone whose area and city equal the given ones after lower-casing.
     * With no match it returns null.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area){
        DeliveryZone deliveryZoneReturn = null;
        for (DeliveryZone deliveryZone : branch.getDeliveryZones()){
            if (deliveryZone.getArea().toLowerCase().equals(area.toLowerCase())
                    && deliveryZone.getCity().toLowerCase().equals(city.toLowerCase())){
                deliveryZoneReturn = deliveryZone;
            }
        }
        return deliveryZoneReturn;
    }

    /**
     * Returns the last branch zone whose zip code equals the given one after lower-casing. With no
     * match it returns null.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String zipCode){
        DeliveryZone deliveryZoneReturn = null;
        for (DeliveryZone deliveryZone : branch.getDeliveryZones()){
            if (deliveryZone.getZipCode().toLowerCase().equals(zipCode.toLowerCase())){
                deliveryZoneReturn = deliveryZone;
            }
        }
        return deliveryZoneReturn;
    }

    /**
     * Builds the formatted minimum shown in minimum-order toasts, using the zone matching rule of
     * the company's zone type. It returns "" for other types or when no zone is found, so the
     * toast then ends after its prefix.
     */
    private String getMinOrder(CustomerOrder customerOrder){
        if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")){
            String postCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()){
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")){
                    postCode = customerOrderAddressField.getFieldValue();
                }
            }

            String outCode = getOutCodeFromPostCode(postCode);
            return getMinDeliveryAmount(outCode, branch.getDeliveryZones());
        } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")){
            String city = "";
            String area = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()){
                if (customerOrderAddressField.getFieldName().replaceAll("\\s+","").equalsIgnoreCase("City")){
                    city = customerOrderAddressField.getFieldValue();
                } else if (customerOrderAddressField.getFieldName().replaceAll("\\s+","").equalsIgnoreCase("Area")){
                    area = customerOrderAddressField.getFieldValue();
                }
            }

            // The city and area chosen on the host activity take priority over those read from the
            // order address fields.
            DeliveryZone deliveryZone =  getDeliveryZone(branch, activity.city != null ? activity.city.getCity() : city
                    , activity.area != null ? activity.area.getArea() : area);
            if (deliveryZone != null){
                double minimumDelivery = deliveryZone.getMinimumDelivery().doubleValue();
                return Util.convertStringCurrencyFomatter(activity.company, minimumDelivery);
            }
        } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE")){
            String zipCode = "";
            for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()){
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode")){
                    zipCode = customerOrderAddressField.getFieldValue();
                }
            }
            // A non-empty post code saved on the host takes priority over the order's zipcode
            // field.
            DeliveryZone deliveryZone = getDeliveryZone(branch, !activity.postCode.equals("") ? activity.postCode : zipCode);
            if (deliveryZone != null){
                double minimumDelivery = deliveryZone.getMinimumDelivery().doubleValue();
                return Util.convertStringCurrencyFomatter(activity.company, minimumDelivery);
            }
        }
        return "";
    }

    /**
     * Returns the first active, unarchived promo rule in reversed list order whose order type and
     * payment type equal the given labels, whose code equals the trimmed typed code ignoring case,
     * and whose subtotal the order amount reaches.
     */
    private PromoCodeDiscountRule getPromoCodeDiscountRuleByOrderTypeAndPaymentType(CustomerOrder customerOrder, Collection<PromoCodeDiscountRule> promoCodeDiscountRules,
                                                                                    String orderType, String paymentType, String promoCode) {
        // The branch's own list is reversed in place, and the cast means the collection must be an
        // ArrayList.
        Collections.reverse((ArrayList) promoCodeDiscountRules);
        for (PromoCodeDiscountRule promoCodeDiscountRule : promoCodeDiscountRules) {
            // compareTo returns -1 only when the amount is below the rule subtotal. For example,
            // an amount of 25.00 qualifies for a rule at 20.00 but not for one at 30.00.
            if (customerOrder.getAmount().compareTo(promoCodeDiscountRule.getSubTotal()) != -1
                    && promoCodeDiscountRule.getOrderType().equals(orderType)
                    && promoCodeDiscountRule.getPaymentType().equals(paymentType)
                    && promoCodeDiscountRule.getPromoCode().equalsIgnoreCase(promoCode.trim())){
                if (promoCodeDiscountRule.getActive()
                        && !promoCodeDiscountRule.getArchive()){
                    return promoCodeDiscountRule;
                }
            }
        }
        return null;
    }

    /**
     * Orders promo rules by subtotal, from smallest to largest.
     */
    public int compare(PromoCodeDiscountRule o1, PromoCodeDiscountRule o2) {
        return o1.getSubTotal().compareTo(o2.getSubTotal());
    }

    /**
     * Same selection as the promo lookup without the code. It reverses the branch's list in place
     * and returns the first active, unarchived rule matching the order and payment type labels
     * that the amount reaches.
     */
    private OrderDiscountRule getOrderDiscountRuleByOrderTypeAndPaymentType(CustomerOrder customerOrder, Collection<OrderDiscountRule> orderDiscountRules,
                                                                            String orderType, String paymentType) {
        Collections.reverse((ArrayList) orderDiscountRules);
        for (OrderDiscountRule orderDiscountRule : orderDiscountRules){
            if (customerOrder.getAmount().compareTo(orderDiscountRule.getSubTotal()) != -1
                    && orderDiscountRule.getOrderType().equals(orderType)
                    && orderDiscountRule.getPaymentType().equals(paymentType)) {
                if (orderDiscountRule.getActive()
                        && !orderDiscountRule.getArchive()){
                    return orderDiscountRule;
                }
            }
        }
        return null;
    }

    /**
     * Orders order discount rules by subtotal, from smallest to largest.
     */
    public int compare(OrderDiscountRule o1, OrderDiscountRule o2) {
        return o1.getSubTotal().compareTo(o2.getSubTotal());
    }

    /**
     * Gives callers the live registry itself, so they reach every dialog between onCreate and
     * detach.
     */
    public static List<NewCheckOutDialog> getInstances(){
        return instances;
    }

    /**
     * Set by the picker adapters when a row is tapped and read by the Next buttons as indexes into
     * the sessions and slots. Both are reset whenever order-now is chosen or the order times are
     * rebuilt.
     */
    private Integer positionChooseDate, positionChooseTime;
    /**
     * Opens a non-cancellable list of pre-order dates. Next opens the time picker for the session
     * at the tapped position, or asks the user to pick a date first.
     */
    public void showDialogPickerDate(final Collection<PreOrderSession> preOrderSessions){
        final Collection<Picker> pickers = new LinkedList<>();
        for (PreOrderSession preOrderSession : preOrderSessions){
            Picker picker = new Picker();
            // The day name is shown with a capital first letter, followed by the date. For
            // example, "MONDAY" becomes "Monday, " followed by the session date.
            picker.setName(preOrderSession.getDay().substring(0,1).toUpperCase() + preOrderSession.getDay().substring(1).toLowerCase() + ", " + preOrderSession.getDate());
            pickers.add(picker);
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_picker_view);
        dialog.setCancelable(false);

        ImageView img_close = (ImageView) dialog.findViewById(R.id.img_close);

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ListView list_view = (ListView) dialog.findViewById(R.id.list_view);
        PickerViewDateAdapter pickerViewAdapter = new PickerViewDateAdapter(pickers, list_view);
        list_view.setAdapter(pickerViewAdapter);

        Button btn_next = (Button) dialog.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = false;
                for (Picker picker : pickers){
                    if (picker.getSelected()){
                        isChecked = true;
                        break;
                    }
                }

                if (isChecked){
                    // The picker and session collections are built in the same order, so the
                    // tapped position picks the matching session.
                    PreOrderSession preOrderSession = (PreOrderSession) preOrderSessions.toArray()[positionChooseDate];
                    showDialogPickerTime(preOrderSession, dialog);
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.alert_select_date), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens a non-cancellable list of time slots for one session. The Next button books the slot
     * or accepts it, then marks the order as a later order with the chosen date and time in its
     * label.
     */
    public void showDialogPickerTime(final PreOrderSession preOrderSession, final Dialog dialogDate){
        final Collection<PreOrderTimeSlot> preOrderTimeSlots = preOrderSession.getPreOrderTimeSlots();
        final Collection<Picker> pickers = new LinkedList<>();
        for (PreOrderTimeSlot preOrderTimeSlot : preOrderTimeSlots){
            Picker picker = new Picker();
            picker.setName(preOrderTimeSlot.getTimeSlot());
            pickers.add(picker);
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_picker_view);
        dialog.setCancelable(false);

        TextView tv_date = (TextView) dialog.findViewById(R.id.tv_date);
        tv_date.setText(activity.getResources().getString(R.string.select_order_time));
        ImageView img_back = (ImageView) dialog.findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);

        // Back closes only the time list and returns to the date list, which stays open under it.
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ImageView img_close = (ImageView) dialog.findViewById(R.id.img_close);

        // Close dismisses both pickers, leaving any earlier choice untouched.
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dialogDate.dismiss();
            }
        });

        ListView list_view = (ListView) dialog.findViewById(R.id.list_view);
        PickerViewTimeAdapter pickerViewAdapter = new PickerViewTimeAdapter(pickers);
        list_view.setAdapter(pickerViewAdapter);

        Button btn_next = (Button) dialog.findViewById(R.id.btn_next);
        String typeOrder = "DELIVERY";
        if (orderType.equals(getResources().getString(R.string.storeinfo_collection))){
            typeOrder = "COLLECTION";
        }

        if (orderType.equals(getResources().getString(R.string.storeinfo_curb_side))) {
            typeOrder = "CURB-SIDE";
        }

        // The button text names a delivery time for delivery and a collection time for the other
        // types.
        if (typeOrder.equals("DELIVERY")){
            btn_next.setText(getResources().getString(R.string.book_delivery_time));
        } else {
            btn_next.setText(getResources().getString(R.string.book_collection_time));
        }
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = false;
                for (Picker picker : pickers){
                    if (picker.getSelected()){
                        isChecked = true;
                        break;
                    }
                }

                if (isChecked){
                    PreOrderTimeSlot preOrderTimeSlot = (PreOrderTimeSlot) preOrderTimeSlots.toArray()[positionChooseTime];
                    if (preOrderTimeSlot.getId() != null){
                        /* Book the slot on the server; it fails if another customer already holds it */
                        bookPreOrderTimeSlot(dialogDate, dialog, preOrderTimeSlot, preOrderSession);
                    } else {
                        // A slot without an id is accepted without a server call and recorded as
                        // the chosen session and slot.
                        preOrderSessionChoose = preOrderSession;
                        preOrderTimeSlotChoose = preOrderTimeSlot;
                        mProgressBar.cancel();
                        dialog.dismiss();
                        dialogDate.dismiss();
                        rdOrderNow.setChecked(false);
                        rdOrderLate.setChecked(true);
                        // The later label shows the choice on a new line, for example the later
                        // text followed by the date and slot in brackets.
                        tvOrderLate.setText(getResources().getString(R.string.order_for_late) + "\n(" + preOrderSessionChoose.getDate()
                                + " " + preOrderTimeSlotChoose.getTimeSlot() + ")");
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.alert_select_time), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * The session and slot chosen for a later order. creatCustomerOrder requires both when the
     * later radio is checked, and the slot is passed to OrderSummaryDialog.
     */
    private PreOrderSession preOrderSessionChoose;
    private PreOrderTimeSlot preOrderTimeSlotChoose;
    /**
     * Books a pre-order slot for the customer on the server. On success it records the choice,
     * closes both pickers and switches the order to later. A false result shows slot-unavailable,
     * and null, from any exception, shows an error.
     */
    private void bookPreOrderTimeSlot(final Dialog dialogDate, final Dialog dialog, final PreOrderTimeSlot preOrderTimeSlot,
                                      final PreOrderSession preOrderSession) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final PreOrderingService preOrderingService = new PreOrderingService();
        preOrderingService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Boolean> bookPreOrderTimeSlot = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    return preOrderingService.bookPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean isBooked) {
                // The Boolean stays null only when the call threw, which keeps a server error
                // apart from a refused booking.
                if (isBooked != null) {
                    if (isBooked) {
                        preOrderSessionChoose = preOrderSession;
                        preOrderTimeSlotChoose = preOrderTimeSlot;
                        mProgressBar.cancel();
                        dialog.dismiss();
                        dialogDate.dismiss();
                        rdOrderNow.setChecked(false);
                        rdOrderLate.setChecked(true);
                        tvOrderLate.setText(getResources().getString(R.string.order_for_late) + "\n(" + preOrderSessionChoose.getDate()
                                + " " + preOrderTimeSlotChoose.getTimeSlot() + ")");
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(), getResources().getString(R.string.time_slot_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Response Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        bookPreOrderTimeSlot.execute();
    }


    /**
     * List adapter for the time slot picker. It shows each picker name, colours the selected one,
     * and makes a tap the single selection while recording its position.
     */
    private class PickerViewTimeAdapter extends BaseAdapter {

        private Collection<Picker> pickers;

        public PickerViewTimeAdapter(Collection<Picker> pickers) {
            this.pickers = pickers;

        }

        @Override
        public int getCount() {

            // A null collection counts as empty instead of failing.
            return pickers == null ? 0 : pickers.size();
        }

        @Override
        public Picker getItem(int position) {

            // Each call copies the collection to an array and indexes it, so the position follows
            // the collection's iteration order.
            return (Picker) pickers.toArray()[position];
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so the text view is looked up only
            // once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_picker_dialog, parent, false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText("" + getItem(position).getName());
            if (getItem(position).getSelected()){
                holder.tvName.setTextColor(activity.getResources().getColor(R.color.orange));
            } else {
                holder.tvName.setTextColor(activity.getResources().getColor(R.color.black));
            }

            // A tap clears every selection, selects this picker and redraws the list, so exactly
            // one row is orange afterwards.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positionChooseTime = position;
                    for (Picker picker1 : pickers){
                        picker1.setSelected(false);
                    }
                    getItem(position).setSelected(true);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
        }
    }

    /**
     * List adapter for the date picker. It works like the time adapter but records the tapped
     * position in positionChooseDate.
     */
    private class PickerViewDateAdapter extends BaseAdapter {

        private ListView listView;
        private Collection<Picker> pickers;

        public PickerViewDateAdapter(Collection<Picker> pickers, ListView listView) {
            this.pickers = pickers;
            this.listView = listView;
        }

        @Override
        public int getCount() {

            return pickers == null ? 0 : pickers.size();
        }

        @Override
        public Picker getItem(int position) {

            return (Picker) pickers.toArray()[position];
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_picker_dialog, parent, false);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText("" + getItem(position).getName());
            if (getItem(position).getSelected()){
                holder.tvName.setTextColor(activity.getResources().getColor(R.color.orange));
            } else {
                holder.tvName.setTextColor(activity.getResources().getColor(R.color.black));
            }

            // A tap stores the date position that the date picker's Next button reads, then leaves
            // only this row selected and redraws the list.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positionChooseDate = position;
                    for (Picker picker1 : pickers){
                        picker1.setSelected(false);
                    }
                    getItem(position).setSelected(true);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
        }
    }
}
