/*
 * Shows a small untitled popup from dialog_mpesa_popup whose only action, the OK button, closes
 * it.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.norlarex.R;

/**
 * Popup over an M-PESA order's details telling the customer to complete the payment on the phone.
 */
public class MPesaPopupDialog extends DialogFragment implements View.OnClickListener {
    private Button btnOk;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // The title bar must be dropped before the dialog's content is set, which is why this
            // runs before the view is returned. getDialog is null when the fragment is embedded.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_mpesa_popup, container, false);
        btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view == btnOk) {
            dismiss();
        }
    }
}
