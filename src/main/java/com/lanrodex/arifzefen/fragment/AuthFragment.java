/*
 * Drives the onboarding screen: a ViewPager of intro pages that turns by itself on a timer, plus
 * buttons for email sign-in and Facebook login. Facebook results come back through
 * onActivityResult into FacebookManager. Login updates arrive in onPromiseUpdate as a Promise of
 * User, which shows a progress dialog, closes the screen on success or shows the error on failure,
 * and logs the outcome. The timer is this object itself, posted as a Runnable on the global
 * handler in onResume and removed in onPause, so it runs only while the fragment is resumed.
 */
package com.lanrodex.arifzefen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.api.promise.PromiseListener;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.adapter.AuthPagerAdapter;
import com.lanrodex.arifzefen.manager.FacebookManager;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.arifzefen.utility.UIUtil;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;

import java.util.HashMap;

public class AuthFragment extends BaseFragment
        implements View.OnClickListener, PromiseListener<User>, Runnable {

    private static final String TAG = "AuthFragment";

    private ViewPager pager;

    /**
     * Used by both onCreateView and run, which reads its count and start position to wrap the
     * pager.
     */
    AuthPagerAdapter authPagerAdapter;


    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment is passed to FacebookManager, and as a PromiseListener<User> it handles
        // the login updates in onPromiseUpdate.
        super.onCreate(savedInstanceState);

        // Connect to Facebook.
        FacebookManager.init(getContext(), this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth, container, false);

        // Set pager.
        authPagerAdapter = new AuthPagerAdapter((ViewGroup) view.findViewById(R.id.auth_pager_dots));
        pager = (ViewPager) view.findViewById(R.id.auth_pager);
        pager.setAdapter(authPagerAdapter);
        pager.addOnPageChangeListener(authPagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so the automatic turns
        // don't rebuild them.
        pager.setOffscreenPageLimit(3);
        // Jumps to the adapter's start position without animation, before the first timer tick.
        pager.setCurrentItem(authPagerAdapter.startPosition(), false);

        // Set button listeners.
        view.findViewById(R.id.auth_btn_auth).setOnClickListener(this);
        view.findViewById(R.id.auth_btn_fbook).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to FacebookManager so that a Facebook login started
        // here can complete.
        FacebookManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        HashMap<String, String> params = Analytics.getParams();
        // The cast requires the host activity to be an AuthActivity.
        AuthActivity activity = (AuthActivity) getActivity();
        switch (view.getId()) {
            case R.id.auth_btn_auth:
                activity.setFragment(new AuthSignInFragment(), true);
                params.put("action", "show_login_button_pressed");
                break;

            case R.id.auth_btn_fbook:
                FacebookManager.login(this);
                params.put("action", "facebook_login_button_pressed");
                break;
        }

        Analytics.logEvent("onboarding_action", params);
    }

    @Override
    public void onPromiseUpdate(Promise<User> promise) {
        HashMap<String, String> params = Analytics.getParams();
        params.put("action", "facebook_auth");

        // Only SUCCESS and FAILURE log onboarding_result; LOADING logs nothing.
        switch (promise.getStatus()) {
            case LOADING:
                final FragmentActivity activity = getActivity();
                // The dialog is shown only when the activity is valid and the fragment is
                // attached, because getString needs an attached fragment.
                if (ContextUtil.isActivityValid(activity) && isAdded()) {
                    progressDialog = UIUtil.showProgressDialog(activity,
                            getString(R.string.dialog_title_loading),
                            getString(R.string.auth_dialog_signin), true, false);
                }
                break;

            case SUCCESS:
                // progressDialog can be null here if LOADING skipped the dialog because the
                // fragment was detached.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                finish();

                params.put("action_success", "success");
                Analytics.logEvent("onboarding_result", params);
                break;

            case FAILURE:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // dialogBuilder and progressDialog are inherited state, not declared in this
                // class.
                dialogBuilder.setTitle(getString(R.string.dialog_title_error));
                dialogBuilder.setMessage(promise.getErrorMessage());
                dialogBuilder.show();

                params.put("action_success", "failure");
                Analytics.logEvent("onboarding_result", params);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        queueNextPage();
    }

    @Override
    public void onPause() {
        super.onPause();

        cancelNextPage();
    }

    private void cancelNextPage() {
        Global.getHandler().removeCallbacks(this);
    }

    private void queueNextPage() {
        // The delay is twenty times the platform's long animation time; with a 500 ms setting, for
        // example, a page turns every 10 s.
        int delay = getResources().getInteger(android.R.integer.config_longAnimTime) * 20;
        Global.getHandler().postDelayed(this, delay);
    }

    @Override
    public void run() {
        // While the fragment is hidden the page stays where it is, but the timer keeps
        // rescheduling.
        if (isVisible()) {
            int position = pager.getCurrentItem() + 1;
            // Wraps back to the start position after the last page; for example, with 4 pages,
            // position 3 + 1 = 4 reaches the count and resets.
            if (position >= authPagerAdapter.getCount()) {
                position = authPagerAdapter.startPosition();
            }

            pager.setCurrentItem(position, true);
        }
        // Reposting on every run turns this into a loop that only cancelNextPage, called from
        // onPause, stops.
        queueNextPage();
    }
}
