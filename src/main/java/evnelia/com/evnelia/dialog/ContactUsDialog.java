/*
 * Shows a contact screen for one branch: its name and phone, or the app name and the support line
 * when there is no branch, plus the support e-mail address. The call button hands the branch to
 * the host MainActivity; the e-mail button opens an e-mail app addressed to support. Views are
 * found and filled once in onCreateView, and onClick tells the buttons apart by comparing the
 * clicked view with those fields.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenix.core.model.Branch;
import com.selnenix.evnelia.util.Constants;
import com.norlarex.R;

import evnelia.com.evnelia.activity.MainActivity;

/**
 * How to reach the branch and the support team: the branch's phone (the support line when there is
 * no branch or phone) and the support e-mail address, each with its action.
 */
@SuppressLint("ValidFragment")
public class ContactUsDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private Branch branch;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private TextView tvName, tvPhone, tvEmail;
    private Button btnCall, btnEmail;

    public ContactUsDialog() {}

    /**
     * The branch lives only in this field, not in the arguments or saved state. A dialog the
     * framework rebuilds comes through the empty constructor with a null branch, so it shows the
     * app name and support line.
     */
    public ContactUsDialog(Branch branch) {
        this.branch = branch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before the fragment builds its
        // dialog.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // The dialog's window exists by onStart. getDialog is null when the fragment is shown
            // as an embedded view rather than a dialog.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_contact_us, container, false);
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        btnCall = (Button) view.findViewById(R.id.btn_call);
        btnEmail = (Button) view.findViewById(R.id.btn_email);

        // The same number MainActivity.checkPerCallSuport dials.
        boolean hasPhone = branch != null && branch.getPhone() != null;
        tvName.setText(branch != null ? branch.getName() : getString(R.string.app_name));
        tvPhone.setText(hasPhone ? branch.getPhone() : Constants.CALL_SUPPORT);
        tvEmail.setText(Constants.EMAIL_SUPPORT);

        imgBack.setOnClickListener(this);
        btnCall.setOnClickListener(this);
        btnEmail.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == btnCall) {
            // The branch is passed as it is, null included.
            activity.checkPerCallSuport(branch);
        } else if (view == btnEmail) {
            // ACTION_SENDTO with a mailto URI is offered only to apps that handle mailto links.
            // The catch turns an ActivityNotFoundException from starting the chooser into a short
            // toast.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.EMAIL_SUPPORT));
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.contact_us_send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity, getString(R.string.no_email_installed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
