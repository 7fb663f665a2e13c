/*
 * A sign-up form that collects name, email, password, birth year and gender, and sends them to
 * UserManager.register with itself as the promise listener. afterTextChanged keeps one validity
 * flag per text field and enables the create button only while all four are true. Registration
 * progress comes back through onPromiseUpdate: loading disables both buttons and shows a progress
 * dialog, success finishes the host through BaseFragment.finish, and failure re-enables the
 * buttons and shows the error. setEmailPass can prefill email and password before or after the
 * view exists, and button presses and results are logged to Analytics.
 */
package com.lanrodex.arifzefen.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.utility.UIUtil;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.utility.Analytics;

import java.util.HashMap;

public class AuthSignUpFragment extends BaseFragment implements View.OnClickListener, TextWatcher, PromiseListener<User> {

	/**
	 * TAG also serves as the analytics view title through getTitle, which replaces the base
	 * version that would resolve a string resource.
	 */
	private static final String TAG = "AuthSignUpFragment";

	private EditText       nameEdit;
	private EditText       emailEdit;
	private EditText       passEdit;
	private EditText       yearEdit;
	private RadioButton    maleRadio;
	private RadioButton    femaleRadio;
	private Button         cancelButton;
	private Button         createButton;
	/**
	 * Prefill values from setEmailPass, kept so onCreateView can apply them when they arrive
	 * before the view is inflated.
	 */
	private String         email;
	private String         pass;
	/**
	 * Only afterTextChanged sets these, one per field. They start false, so the create button
	 * stays disabled until every field has been edited into a passing value.
	 */
	private boolean        isName;
	private boolean        isEmail;
	private boolean        isPass;
	private boolean        isYear;

	@Override
	public String getTitle() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_auth_sign_up, container, false);

		// Set Text Views
		nameEdit = (EditText) view.findViewById(R.id.auth_sign_up_name);
		emailEdit = (EditText) view.findViewById(R.id.auth_sign_up_email);
		passEdit = (EditText) view.findViewById(R.id.auth_sign_up_pass);
		yearEdit = (EditText) view.findViewById(R.id.auth_sign_up_year);

		// Set Text Listeners
		nameEdit.addTextChangedListener(this);
		emailEdit.addTextChangedListener(this);
		passEdit.addTextChangedListener(this);
		yearEdit.addTextChangedListener(this);

		// Set Radio Buttons
		maleRadio = (RadioButton) view.findViewById(R.id.auth_sign_up_rdo_male);
		femaleRadio = (RadioButton) view.findViewById(R.id.auth_sign_up_rdo_female);

		// Set Cancel Button
		cancelButton = (Button) view.findViewById(R.id.auth_sign_up_btn_cancel);
		cancelButton.setOnClickListener(this);

		// Set Register Button
		createButton = (Button) view.findViewById(R.id.auth_sign_up_btn_create);
		createButton.setOnClickListener(this);

		// Set Intent Email Pass
		if (pass != null) passEdit.setText(pass);
		if (email != null) emailEdit.setText(email);

		return view;
	}

	@Override
	public void onClick(View view) {
		HashMap<String, String> params = Analytics.getParams();
		// The host is cast to AuthActivity, so this fragment relies on being shown inside that
		// activity.
		AuthActivity authActivity = (AuthActivity) getActivity();
		switch(view.getId()) {
			case R.id.auth_sign_up_btn_cancel:
				// Return To Auth Layout
				authActivity.onBackPressed();
				params.put("action", "cancel_button_pressed");
				break;
			case R.id.auth_sign_up_btn_create:
				// Register User
				User.Gender gender = maleRadio.isChecked()                 ? User.Gender.MALE   :
										femaleRadio.isChecked()            ?
											User.Gender.FEMALE   :
											User.Gender.UNKNOWN;
				// Male wins if its radio is checked, then female, otherwise UNKNOWN. Register is
				// called whatever the validity flags say; they only feed the analytics params
				// below, and the outcome arrives later in onPromiseUpdate.
				UserManager.register(nameEdit.getText().toString(),
						emailEdit.getText().toString(), passEdit.getText().toString(), gender,
						yearEdit.getText().toString(), this);
				params.put("action", "register_button_pressed");
				// Recorded as "valid" only when all four flags are true at the moment of the
				// press.
				if (isName && isEmail && isPass && isYear) {
					params.put("validation", "valid");
				} else {
					params.put("validation", "invalid");
				}
				break;
		}
		// Logged for both buttons in one place; the event for another view id would carry no
		// action key.
		Analytics.logEvent("onboarding_action", params);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Attached as a user listener only between onResume and onPause.
		UserManager.addUserListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		UserManager.removeUserListener(this);
	}

	@Override
	public void onPromiseUpdate(Promise<User> promise) {
		// The action key is set for every status, but only SUCCESS and FAILURE log
		// onboarding_result.
		HashMap<String, String> params = Analytics.getParams();
		params.put("action", "register_with_email");
		switch (promise.getStatus()) {
			case LOADING:
				// Disable Buttons and Show Progress Dialog
				cancelButton.setEnabled(false);
				createButton.setEnabled(false);
				// Stored in the inherited progressDialog field so the later SUCCESS or FAILURE
				// update can dismiss the same dialog.
				progressDialog = UIUtil.showProgressDialog(
						getContext(), getString(R.string.dialog_title_loading),
						getString(R.string.auth_dialog_create), true, false);
				break;
			case SUCCESS:
				// Register succeeded
				progressDialog.dismiss();
				// With AuthActivity as host, BaseFragment.finish ends the whole activity.
				finish();
				params.put("action_success", "success");
				Analytics.logEvent("onboarding_result", params);
				break;
			case FAILURE:
				// Register failed
				cancelButton.setEnabled(true);
				createButton.setEnabled(true);
				if (progressDialog != null) progressDialog.dismiss();
				// The builder comes from BaseFragment.onCreate with a neutral OK button and
				// cancelable set to false, so the user has to press OK to close the error.
				dialogBuilder.setTitle(getString(R.string.dialog_title_error));
				dialogBuilder.setMessage(promise.getErrorMessage());
				dialogBuilder.show();
				params.put("action_success", "failure");
				Analytics.logEvent("onboarding_result", params);
				break;
		}
	}

	/**
	 * This and onTextChanged are required by TextWatcher and do nothing here.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Identity comparison matches the Editable against each field's own text, and only the
		// matching flag changes. For example, typing in the year field recomputes isYear with
		// Util.isYear and leaves the other three flags as they were.
		if (nameEdit.getText() == editable) {
			isName = !Util.isEmpty(editable.toString());
		} else if (emailEdit.getText() == editable) {
			isEmail = Util.isEmail(editable.toString());
		} else if (passEdit.getText() == editable) {
			isPass = Util.isPassword(editable.toString());
		} else if (yearEdit.getText() == editable) {
			isYear = Util.isYear(editable.toString());
		}

		// Recomputed after every edit, so clearing any one field disables the button again.
		if (isName && isEmail && isPass && isYear) {
			createButton.setEnabled(true);
		} else {
			createButton.setEnabled(false);
		}
	}

	/**
	 * Safe to call before onCreateView, when the edits are still null and the stored values are
	 * applied on inflation, or after it, when setText runs at once and triggers validation.
	 */
	public void setEmailPass(String email, String pass) {
		this.email = email;
		this.pass = pass;

		// Set Intent Email Pass
		if (emailEdit != null) emailEdit.setText(email);
		if (passEdit != null) passEdit.setText(pass);
	}
}
