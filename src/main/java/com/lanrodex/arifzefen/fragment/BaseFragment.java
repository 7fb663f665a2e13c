/*
 * A common DialogFragment base whose subclasses run either embedded in an activity or as a
 * fixed-size dialog on tablets. onCreate prepares a shared error dialog builder, and onViewCreated
 * wires an optional toolbar back arrow to close(). close, finish and finishToRadio each choose
 * between ending the host activity and dismissing dialogs, depending on the host type and
 * ContextUtil.isTablet. onResume and onPause start and end a timed analytics event named by
 * getTitle, which by default resolves the getTitleRes string that subclasses override. onAttach
 * stores the activity so onDismiss can start MainActivity.
 */
package com.lanrodex.arifzefen.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.activity.ViewActivity;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.common.utility.Analytics;

import java.util.HashMap;
import java.util.List;

public abstract class BaseFragment extends DialogFragment {

    // Base fragment constants
    public static final int EMPTY_TITLE = 0;
    /**
     * Sentinel values for getTitleRes; NO_TITLE is the default, and subclasses that return a
     * sentinel also override getTitle.
     */
    public static final int NO_TITLE = -1;

    // Fragment attributes
    protected ProgressDialog progressDialog;
    /**
     * Built in onCreate and used by subclasses to show error messages.
     */
    protected AlertDialog.Builder dialogBuilder;
    /**
     * Set in onAttach; onDismiss uses it to launch MainActivity.
     */
    private Activity activity;

    public String getTitle() {
	// Resolves the subclass's title resource; fragments without a real resource override this
	// method instead.
	return getString(getTitleRes());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Removes the dialog's own title bar when the fragment is shown as a dialog.
	setStyle(DialogFragment.STYLE_NO_TITLE, 0);

	// Init Alert Dialog Builder
	dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
	// A null listener makes OK simply close the alert, and setCancelable(false) means back or an
	// outside tap does not close it.
	dialogBuilder.setNeutralButton(R.string.dialog_okay, null);
	dialogBuilder.setCancelable(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Setup Toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
	// Layouts without a view with the toolbar id skip all of this setup.
	if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close the fragment
                    BaseFragment.this.close();
                }
            });

	    // Add an extra space for the status bar
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !ContextUtil.isTablet(getContext())) {
		// On KitKat and later phones, the status bar height is added to the top margin so the
		// toolbar sits below the status bar; for example, a top margin of 0 with a 24 px bar
		// becomes 24.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
		params.setMargins(params.leftMargin, params.topMargin + ContextUtil.getStatusBarHeight(getContext()), params.rightMargin, params.bottomMargin);
		toolbar.setLayoutParams(params);
	    }
        }
    }

    public void close() {
	Activity activity = getActivity();
	if (activity == null) {
	    return;
	}

	// A ViewActivity host is backed out of; any other host is dismissed only if
	// ContextUtil.isTablet is true, and otherwise nothing happens.
	if (activity instanceof ViewActivity) {
	    // On mobile devices
	    activity.onBackPressed();
	} else if (ContextUtil.isTablet(activity)) {
	    // On tablets
	    dismiss();
	}
    }

    public void finish() {
	FragmentActivity activity = getActivity();
	if (activity == null) {
	    return;
	}

	// AuthActivity is finished outright too, which is how sign-up leaves after a successful
	// registration.
	if (activity instanceof ViewActivity || activity instanceof AuthActivity) {
	    // On mobile devices
	    activity.finish();
	} else if (ContextUtil.isTablet(activity)) {
	    // On tablets
	    List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
	    // getFragments can return null, in which case only this fragment is dismissed.
	    if (fragmentList == null) { // Fragment list is null so use the dismiss() method
		dismiss();
	    } else {
		// Dismiss the dialog fragments stacked above the first two
		for (int i = fragmentList.size() - 1; i > 1; i--) {
		    Fragment fragment = fragmentList.get(i);
		    if (fragment instanceof DialogFragment) {
			DialogFragment dialogFragment = (DialogFragment) fragment;
			dialogFragment.dismissAllowingStateLoss();
		    }
		}
	    }
	}
    }

    public void finishToRadio() {
	FragmentActivity activity = getActivity();

	if (activity == null) {
	    return;
	}

	if (activity instanceof ViewActivity) {
	    // On mobile devices
	    activity.setResult(Activity.RESULT_FIRST_USER);
	    activity.finish();
	} else if (ContextUtil.isTablet(activity)) {
	    // On tablets
	    ((MainActivity) activity).getSidebarLayout().setToRadio();
	    // On tablets the host is cast to MainActivity to switch the sidebar to radio before this
	    // dialog is dismissed.
	    dismiss();
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	int id = item.getItemId();

	// Go to search fragment if search action item is clicked
	if (id == R.id.menu_search) {
	    ((MainActivity) getActivity()).getSidebarLayout().setToSearch();
	    // The search item switches the MainActivity sidebar to search and returns true to consume
	    // the event; other items go to the default handling.
	    HashMap<String, String> params = Analytics.getParams();
	    params.put("action", "search_button");
	    Analytics.logEvent("home_screen_action", params);
	    return true;
	}

	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
	super.onResume();

	// Set fixed size for dialog fragment
	if (getDialog() != null) {
	    // getDialog is non-null only when the fragment is shown as a dialog; it then gets a fixed
	    // 560 by 560 dp window.
	    getDialog().getWindow().setLayout(
		    ContextUtil.dp2px(getContext(), 560),
		    ContextUtil.dp2px(getContext(), 560)
	    );
	}

	// Log event
	HashMap<String, String> params = Analytics.getParams();
	// The event name and view_type match the ones in onPause, so each resume/pause pair forms one
	// timed event.
	params.put("view_type", getTitle());
	Analytics.logTimedEvent("view_presented", params);
    }

    @Override
    public void onPause() {
	super.onPause();

	// Log event
	HashMap<String, String> params = Analytics.getParams();
	params.put("view_type", getTitle());
	Analytics.logEndTimedEvent("view_presented", params);
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
	// Start a new main activity
	activity.startActivity(new Intent(activity, MainActivity.class));
	super.onDismiss(dialog);
    }

    public int getTitleRes() {
	// Default sentinel; subclasses that use the base getTitle must return a real string resource.
	return NO_TITLE;
    }
}
