/*
 * Lets a logged-in customer change their password. Three fields are checked on the device, then
 * the current and new passwords are sent with the customer's id on a background task, and the
 * outcome is shown as a toast. The customer and branch arrive through the constructor and are
 * written to the saved state as JSON, so onCreate can rebuild them when the system recreates the
 * dialog through the empty constructor. No request is sent until every local check passes.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import com.norlarex.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * ValidFragment is suppressed because of the two-argument constructor; branch and customer are
 * kept in the saved state, so a system-recreated instance has them too.
 */
@SuppressLint("ValidFragment")
public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener{

	private MainActivity activity;
	private FrameLayout frTitle;
	private ImageView imgBack;
	private Button btnSave;
	private EditText edtCurrentPass, edtNewPass, edtCofirmPass;
	private TextInputLayout tilCurrentPass, tilNewPass, tilCofirmPass;
	private Branch branch;
	private Customer customer;

	private String currentPass, newPass, confirmPass;	
	private ProgressDialog mProgressBar;
	private CheckConnectInternet checkConnectInternet;

	public ChangePasswordDialog() {}
	public ChangePasswordDialog(Branch branch, Customer customer) {
		this.branch = branch;
		this.customer = customer;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.DialogStyle);
		// A null customer marks a recreated instance; one built with a customer keeps its own
		// fields and ignores the bundle.
		if (customer == null && savedInstanceState != null) {
			branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
			customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("branch", new Gson().toJson(branch));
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
		// getDialog is null when the fragment is shown inside a layout rather than as a dialog, so
		// the fade animation is set only on a real dialog window.
		if(getDialog() != null){
			getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		activity = (MainActivity)getActivity();
		checkConnectInternet = new CheckConnectInternet(activity);
		
		View view = inflater.inflate(R.layout.dialog_change_password, container, false);

		init(view);
		
		return view;
	}
	
	private void init(View view) {
		frTitle = (FrameLayout)view.findViewById(R.id.fr_title);
		imgBack = (ImageView)view.findViewById(R.id.img_back);
		btnSave = (Button)view.findViewById(R.id.btn_save);
		edtCurrentPass = (EditText)view.findViewById(R.id.edt_current_pass);
		edtNewPass = (EditText)view.findViewById(R.id.edt_new_pass);
		edtCofirmPass = (EditText)view.findViewById(R.id.edt_confirm_pass);
		tilCurrentPass = (TextInputLayout)view.findViewById(R.id.text_input_current_pass);
		tilNewPass = (TextInputLayout)view.findViewById(R.id.text_input_new_pass);
		tilCofirmPass = (TextInputLayout)view.findViewById(R.id.text_input_confirm_pass);
		
		imgBack.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		
		if("XIONGMAO".equals("FERAS SWEETS")){
			Util.overrideFonts(activity, view);
		}
		if("XIONGMAO".equals("MERGELLINA")){
			Util.overrideFontsBodoni(activity, view);
		}
		if("XIONGMAO".equals("MELANZANA")){
			Util.overrideFontsBaskerville(activity, view);
		}	
		
		FloatingActionButton fabButton = (FloatingActionButton)view.findViewById(R.id.fab);
		
		if("XIONGMAO".equals("HIFOOD") || "XIONGMAO".equals("DES PARDES") || "XIONGMAO".equals("WANG FU") || "XIONGMAO".equals("SUBWAY")
				|| "XIONGMAO".equals("SALT N PEPPER") || "XIONGMAO".equals("SHROPSHIRE TAKEAWAYS") || "XIONGMAO".equals("CHECKERS COFFEE EATERY")
				|| "XIONGMAO".equals("KINGOO")|| "XIONGMAO".equals("MALE")){

		}else{
			fabButton.setVisibility(View.GONE);
		}
	
		// The listener is attached whether the button ends up shown or hidden.
		fabButton.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		        startActivity(new Intent(activity, ZopimChatActivity.class));
		      }
		    });
	}

	@Override
	public void onClick(View v) {
		if(v == imgBack){
			dismiss();
		}else if(v == btnSave){
			// Errors from an earlier attempt are cleared first, so only the current failure shows.
			tilCurrentPass.setErrorEnabled(false);
			tilNewPass.setErrorEnabled(false);
			tilCofirmPass.setErrorEnabled(false);
			// Kept in fields because the background task reads them after this handler returns.
			currentPass = edtCurrentPass.getText().toString();
			newPass = edtNewPass.getText().toString();
			confirmPass = edtCofirmPass.getText().toString();

			// Checks run in order and stop at the first failure: empty new password, fewer than 6
			// characters, then a mismatch with the confirmation. The current password is not
			// checked here; the server decides. Example: "abc12" fails the length check, and
			// "abc123" with confirmation "abc124" fails the match.
			if(newPass.equals("")){
				tilNewPass.setErrorEnabled(true);
				tilNewPass.setError(getString(R.string.newpassword_required));
			}else if(newPass.length() < 6){
				tilNewPass.setErrorEnabled(true);
				tilNewPass.setError(getString(R.string.password_limitcharacters));
			}else{
				if(!newPass.equals(confirmPass) ){
					tilCofirmPass.setErrorEnabled(true);
					tilCofirmPass.setError(getString(R.string.newpassword_retypedpassword_invalid));
				}else{
					updateCustomerPassword();
				}
			}
		}

	}

	private void updateCustomerPassword() {
		// A non-cancellable progress dialog blocks further taps until the request finishes.
		mProgressBar = new ProgressDialog(getActivity());
		mProgressBar.setCancelable(false);
		mProgressBar.setMessage(getResources().getString(R.string.updating));
		mProgressBar.show();

		final CustomerService customerService = new CustomerService();
		customerService.setRestTemplate(new RestTemplate());
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					// Any exception becomes null, which is reported below as a response error.
					return customerService.updateCustomerPassword(currentPass, newPass, customer.getId());
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				
			}
			@Override
			protected void onPostExecute(Integer status) {
				// The result may arrive after the dialog has left its activity; then nothing is
				// touched.
				if (!isAdded()) {
					return;
				}
				// Cancelled before the status is looked at, so the progress dialog goes away
				// whatever the outcome.
				mProgressBar.cancel();

				if (status != null) {
					// Only 200 and 204 count as success and close the dialog; every other status
					// code, 401 and 500 alike, is shown as an incorrect password.
					if (status == 200 || status == 204) {
						dismiss();
						Toast.makeText(getActivity(), getString(R.string.updatepassword_submit_success), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(),getResources().getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
	

}
