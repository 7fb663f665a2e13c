/*
 * Handles email sign-in during onboarding. The validity of the two text fields decides whether the
 * sign-in button is enabled. A create button hands the typed email and password to the sign-up
 * screen, and a forgot-password dialog starts account recovery. Sign-in goes through
 * UserManager.login; this fragment is registered with UserManager while resumed and gets the
 * Promise updates, so it can show progress, close on success or show the error. The recovery flow
 * builds its own dialog and listens to the UserAPI.recover promise directly, using the same
 * inherited progressDialog and dialogBuilder as the login flow.
 */
package com.lanrodex.arifzefen.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrodex.api.UserAPI;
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

import org.json.JSONException;

public class AuthSignInFragment extends BaseFragment
        implements View.OnClickListener, TextWatcher, PromiseListener<User>, TextView.OnEditorActionListener {

    private static final String TAG = "AuthSignInFragment";

    private EditText emailEdit, passEdit;
    private Button createButton, signInButton;
    /**
     * Whether the email and password fields were valid after their last edit; both start false and
     * only afterTextChanged updates them.
     */
    private boolean isEmail, isPass;

    @Override
    public String getTitle() {
        return TAG;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_sign_in, container, false);

        // Get views.
        emailEdit = (EditText) view.findViewById(R.id.auth_sign_in_email);
        passEdit = (EditText) view.findViewById(R.id.auth_sign_in_pass);

        // Set listeners.
        emailEdit.addTextChangedListener(this);
        passEdit.addTextChangedListener(this);
        // Only the password field reacts to the keyboard action, so the user can submit straight
        // from it.
        passEdit.setOnEditorActionListener(this);

        // Set button listeners.
        createButton = (Button) view.findViewById(R.id.auth_sign_in_btn_create);
        createButton.setOnClickListener(this);
        signInButton = (Button) view.findViewById(R.id.auth_sign_in_btn_signin);
        signInButton.setOnClickListener(this);
        view.findViewById(R.id.auth_sign_in_btn_forgot).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        HashMap<String, String> params = Analytics.getParams();
        // The host activity must be an AuthActivity for this cast.
        AuthActivity activity = (AuthActivity) getActivity();
        switch (view.getId()) {
            case R.id.auth_sign_in_btn_create:
                AuthSignUpFragment fragment = new AuthSignUpFragment();
                // The current field texts are carried over, so the sign-up screen starts with what
                // was typed here.
                fragment.setEmailPass(emailEdit.getText().toString(), passEdit.getText().toString());

                activity.setFragment(fragment, true);
                params.put("action", "show_register_button_pressed");

                Analytics.logEvent("onboarding_action", params);
                break;

            case R.id.auth_sign_in_btn_signin:
                // handleSignIn logs its own event, so this case leaves params unused.
                handleSignIn();
                break;

            case R.id.auth_sign_in_btn_forgot:
                handleForgot();
                params.put("action", "show_recover_password_button_pressed");

                Analytics.logEvent("onboarding_action", params);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either a hardware Enter key event or the keyboard's Done action submits; returning false
        // leaves the event unconsumed, so the default editor handling still runs.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {
            handleSignIn();
        }
        return false;
    }

    private void handleSignIn() {
        // Hit Sign-in.
        UserManager.login(emailEdit.getText().toString(), passEdit.getText().toString(), this);

        // Log Event
        HashMap<String, String> params = Analytics.getParams();
        params.put("action", "native_login_button_pressed");

        // The login request is sent whatever the flags say, even from the keyboard while the
        // button is disabled; the flags only decide the logged validation value.
        if (isEmail && isPass) {
            params.put("validation", "valid");
        } else {
            params.put("validation", "invalid");
        }

        Analytics.logEvent("onboarding_action", params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so login updates that arrive while the fragment is paused
        // don't reach it.
        UserManager.addUserListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        UserManager.removeUserListener(this);
    }

    @Override
    public void onPromiseUpdate(Promise<User> promise) {
        HashMap<String, String> params = Analytics.getParams();
        params.put("action", "login_with_email");

        switch (promise.getStatus()) {
            case LOADING:
                // Both buttons are disabled while the request runs, so no second request can be
                // started from them. A progress dialog that is already showing is dismissed before
                // a new one replaces it.
                createButton.setEnabled(false);
                signInButton.setEnabled(false);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = UIUtil.showProgressDialog(getContext(),
                        getString(R.string.dialog_title_loading),
                        getString(R.string.auth_dialog_signin), true, false);
                break;

            case SUCCESS:
                // Assumes LOADING ran first and created progressDialog, since dismiss is called
                // without a null check.
                progressDialog.dismiss();

                finish();

                params.put("action_success", "success");
                Analytics.logEvent("onboarding_result", params);
                break;

            case FAILURE:
                // Both buttons are enabled again regardless of field validity; the next edit
                // recomputes the sign-in button's state.
                createButton.setEnabled(true);
                signInButton.setEnabled(true);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                dialogBuilder.setTitle(getString(R.string.dialog_title_error));
                dialogBuilder.setMessage(promise.getErrorMessage());
                dialogBuilder.show();

                params.put("action_success", "failure");
                Analytics.logEvent("onboarding_result", params);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so the source field is found by comparing the Editable's
        // identity with each field's text.
        if (emailEdit.getText() == s) {
            isEmail = Util.isEmail(s.toString());
        } else if (passEdit.getText() == s) {
            isPass = Util.isPassword(s.toString());
        }

        // For example, a valid email with an invalid password leaves isPass false and the button
        // disabled.
        if (isEmail && isPass) {
            signInButton.setEnabled(true);
        } else {
            signInButton.setEnabled(false);
        }
    }

    private void handleForgot() {
        final TextInputLayout layout = (TextInputLayout) View.inflate(getContext(), R.layout.dialog_auth_forgot, null);
        // This local emailEdit shadows the field of the same name; everything in this dialog uses
        // the recovery input.
        final TextInputEditText emailEdit = (TextInputEditText) layout.findViewById(R.id.forgot_email_edit);
        // The positive button gets a null listener here and its real listener in onShow. A tap on
        // OK then no longer dismisses the dialog automatically, so an invalid email can keep it
        // open.
        final AlertDialog emailDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.auth_dialog_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without starting recovery.
                        dialog.cancel();
                    }
                })
                .create();

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log
                HashMap<String, String> params = Analytics.getParams();
                params.put("action", "recover_password_button_pressed");

                // Validate email.
                String email = emailEdit.getText().toString();

                // An invalid email shows the error on the input layout, refocuses the field and
                // returns, leaving the dialog open for another try.
                if (!Util.isEmail(email)) {
                    layout.setError(getString(R.string.auth_dialog_error));
                    emailEdit.requestFocus();

                    // Log
                    params.put("validation", "invalid");
                    Analytics.logEvent("onboarding_action", params);

                    return;
                }

                // recover can throw JSONException; the exception is only logged, and the dialog is
                // dismissed after the catch either way.
                try {
                    // Forgot password.
                    UserAPI.recover(email).addListener(new PromiseListener<Boolean>() {
                        @Override
                        public void onPromiseUpdate(Promise<Boolean> promise) {
                            // Log
                            HashMap<String, String> params = Analytics.getParams();
                            params.put("action", "password_recover");

                            switch (promise.getStatus()) {
                                case LOADING:
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    progressDialog = UIUtil.showProgressDialog(getContext(),
                                            getString(R.string.dialog_title_loading),
                                            getString(R.string.auth_dialog_saving), true, false);
                                    break;

                                case SUCCESS:
                                    // Like the login SUCCESS case, this assumes LOADING created
                                    // progressDialog first.
                                    progressDialog.dismiss();
                                    dialogBuilder.setTitle(getString(R.string.dialog_title_success));
                                    dialogBuilder.setMessage(R.string.auth_dialog_success);
                                    dialogBuilder.show();

                                    // Log
                                    params.put("action_success", "success");
                                    Analytics.logEvent("onboarding_result", params);
                                    break;

                                case FAILURE:
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    dialogBuilder.setTitle(getString(R.string.dialog_title_error));
                                    dialogBuilder.setMessage(promise.getErrorMessage());
                                    dialogBuilder.show();

                                    // Log
                                    params.put("action_success", "failure");
                                    Analytics.logEvent("onboarding_result", params);
                                    break;
                            }
                        }
                    });

                    // Log
                    params.put("validation", "valid");
                    // The valid result is logged once the promise listener is attached.
                    Analytics.logEvent("onboarding_action", params);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e.getCause());
                }

                // Reached both after a request was started and after a JSONException, closing the
                // input dialog; only the invalid-email path returns earlier.
                emailDialog.dismiss();
            }
        };

        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Enter or Done in the field runs the same validation and request as OK; the
                    // listener never reads its View argument, so passing null works.
                    listener.onClick(null);
                }
                return false;
            }
        });

        emailDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button exists only once the dialog is shown, so its click listener
                // is attached here and replaces the default dismiss-on-click behaviour.
                Button okButton = emailDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(listener);
            }
        });
        emailDialog.show();
    }

}
