/*
 * First step of account deletion: a dialog whose delete button opens the password confirmation for
 * the same customer and whose back image closes it. The customer comes from the constructor or
 * from the JSON kept in the saved state, and it is only passed on.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selnenix.core.model.Customer;
import com.norlarex.R;

import evnelia.com.evnelia.activity.MainActivity;

@SuppressLint("ValidFragment")
public class DeleteAccountDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private TextView tvTitle, tvDelete;
    private ImageView imgBack;
    private FrameLayout frTitle;
    private Customer customer;

    public DeleteAccountDialog() {
    }

    /**
     * The customer is only passed on to the confirmation step; it is kept in the saved state for
     * recreation through the empty constructor.
     */
    @SuppressLint("ValidFragment")
    public DeleteAccountDialog(Customer customer) {
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Restored only when the constructor supplied no customer and a saved state exists.
        if (customer == null && savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialised to JSON under the key customer and read back in onCreate.
        outState.putString("customer", new Gson().toJson(customer));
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
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The cast requires a MainActivity host.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_delete_account, parent, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDelete = view.findViewById(R.id.btn_delete_account);
        imgBack.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == tvDelete) {
            // The confirmation is shown with an empty tag; after a deletion it closes this dialog
            // by the tag delete_account, which works only if this dialog was shown under that tag.
            DialogFragment dialog = new DeleteAccountConfirmDialog(customer);
            dialog.show(getFragmentManager(), "");
        }
    }
}
