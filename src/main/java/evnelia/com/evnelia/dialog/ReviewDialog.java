/*
 * Collects three ratings and a comment for a customer order and posts them to the server as a
 * review. The branch and order come through the constructor. On submit, onClick runs checkValidate
 * and the connectivity check, then createReview builds a Review that setReview sends through
 * ReviewService on an AsyncTask. On success, both the order history detail dialog and this dialog
 * are dismissed.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Review;
import com.selnenix.core.request.api.v1.CreateReviewRequest;
import com.selnenix.core.service.api.v1.ReviewService;
import com.norlarex.R;

import java.math.BigDecimal;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class ReviewDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private ImageView imgBack;
    private Button btnSubmit;
    private Branch branch;
    private CustomerOrder customerOrder;
    /**
     * Three ratings, all required; a value of zero counts as not given.
     */
    private RatingBar ratingBarValueOfMoney, ratingBarDeliveryService, ratingBarFoodQuality;
    private TextView edtComment;
    private ProgressDialog mProgressBar;
    private CheckConnectInternet checkConnectInternet;

    public ReviewDialog(){

    }

    @SuppressLint("ValidFragment")
    public ReviewDialog(Branch branch, CustomerOrder customerOrder){
        this.branch = branch;
        this.customerOrder = customerOrder;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fade animation is set only when the fragment is showing as a dialog, since
        // getDialog() is null otherwise.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // The connectivity helper is created here, so submit handling relies on the view having
        // been built.
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_review, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        imgBack = view.findViewById(R.id.img_back);
        btnSubmit = view.findViewById(R.id.btn_submit);
        ratingBarValueOfMoney = view.findViewById(R.id.rate_value_for_money);
        ratingBarDeliveryService = view.findViewById(R.id.rate_delivery_service);
        ratingBarFoodQuality = view.findViewById(R.id.rate_food_quality);
        edtComment = view.findViewById(R.id.edt_comment);

        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        if ("XIONGMAO".equals("FERAS SWEETS")){
            Util.overrideFonts(activity, view);
        }
        if ("XIONGMAO".equals("MERGELLINA")){
            Util.overrideFontsBodoni(activity, view);
        }
        if ("XIONGMAO".equals("MELANZANA")){
            Util.overrideFontsBaskerville(activity, view);
        }
    }

    private boolean checkValidate(){
        // Checks the ratings in screen order and stops at the first zero, so only one toast
        // appears per tap.
        if (ratingBarValueOfMoney.getRating() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.value_money_required), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (ratingBarDeliveryService.getRating() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.delivery_service_required), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (ratingBarFoodQuality.getRating() == 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.food_quality_required), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void createReview(){
        Review review = new Review();
        // New reviews are sent with status DISABLED. Each float rating becomes a BigDecimal
        // through its double value, so 4.5 stars is sent as 4.5.
        review.setStatus("DISABLED");
        review.setValueForMoney(BigDecimal.valueOf(ratingBarValueOfMoney.getRating()));
        review.setDeliveryService(BigDecimal.valueOf(ratingBarDeliveryService.getRating()));
        review.setFoodQuality(BigDecimal.valueOf(ratingBarFoodQuality.getRating()));
        review.setComment(edtComment.getText().toString());
        // These identifiers tie the review to the order, the customer held by the activity, the
        // activity's company and the branch, and all four objects must be non-null here.
        review.setCustomerOrderId(customerOrder.getId());
        review.setCustomerId(activity.customer.getId());
        review.setCompanyId(activity.company.getId());
        review.setBranchId(branch.getId());

        setReview(review);
    }

    private void setReview(Review review) {
        // The non-cancelable progress dialog blocks further taps on submit until the request
        // returns, so the same review cannot be posted twice meanwhile.
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        CreateReviewRequest createReviewRequest = new CreateReviewRequest();
        createReviewRequest.setReview(review);

        final CreateReviewRequest finalCreateReviewRequest = createReviewRequest;
        final ReviewService reviewService = new ReviewService();
        reviewService.setRestTemplate(new RestTemplate());
        // execute an async task
        new AsyncTask<Void, Void, Review>() {
            @Override
            protected Review doInBackground(Void... voids) {
                try {
                    // Any failure in the call is printed and returned as null, which onPostExecute
                    // reports as an error.
                    return  reviewService.insert(finalCreateReviewRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Review response) {
                if (response != null){
                    mProgressBar.cancel();
                    // On success, the fragment tagged order_history_detail in the activity's
                    // fragment manager is also dismissed if present, before this dialog closes.
                    Fragment orderHistoryDetailDialog = activity.getSupportFragmentManager().findFragmentByTag("order_history_detail");
                    if (orderHistoryDetailDialog != null){
                        ((DialogFragment) orderHistoryDetailDialog).dismiss();
                    }
                    ReviewDialog.this.dismiss();
                    Toast.makeText(getActivity(), activity.getResources().getString(R.string.review_success), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        // The back arrow closes the dialog without sending anything.
        if (view == imgBack){
            this.dismiss();
        } else if (view == btnSubmit) {
            if (checkValidate()){
                // Validation runs first, so missing ratings are reported even when offline; the
                // request is made only when CheckConnectInternet reports a connection.
                if (checkConnectInternet.checkMobileInternetConnect()) {
                    createReview();
                } else {
                    Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
