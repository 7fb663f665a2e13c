/*
 * Screen that hosts AuthFragment and is opened for a result through startAuthActivity. The skip
 * button closes it, and every close plays the slide-out animation. Launcher opens MainActivity
 * whatever result comes back.
 */
package com.lanrodex.arifzefen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanrodex.api.Util;
import com.lanrodex.arifzefen.MainApp;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.AuthFragment;
import com.lanrodex.arifzefen.fragment.BaseFragment;
import com.lanrodex.arifzefen.utility.ContextUtil;
import com.lanrodex.common.utility.Analytics;

import java.util.HashMap;

public class AuthActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Request code the caller's onActivityResult receives when this screen closes.
     */
    public static final int REQUEST_CODE = 2;

    public static void startAuthActivity(Activity from, boolean animate, int messageId) {
        Intent authIntent = new Intent(from, AuthActivity.class);
        from.startActivityForResult(authIntent, REQUEST_CODE);

        if (animate)
            from.overridePendingTransition(R.anim.slide_in, R.anim.slide_hold);

        // The toast is shown only when Util.isEmpty reports a message ID; Launcher passes 0.
        if (!Util.isEmpty(messageId))
        {
            MainApp.showToastLong(messageId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The orientation is locked before super.onCreate, and only on phones.
        if (!ContextUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // add the system bar height to the bottom padding on API 19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View layout = findViewById(R.id.auth_content);
            // Extends the bottom padding by the system bar height so the content is not drawn
            // under the bar.
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom() + ContextUtil.getSystemBarHeight(this));
        }

        // Setup events
        findViewById(R.id.auth_btn_skip).setOnClickListener(this);

        // Setup fragment
        setFragment(new AuthFragment(), false);

        // check location services
        ContextUtil.checkAndRequestLocationServices(this);
    }

    public void setFragment(BaseFragment fragment, boolean animate)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.auth_fragment, fragment);
        // Only animated replacements go on the back stack, so pressing back from the first
        // fragment closes the activity.
        if (animate) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onClick(View v)
    {
        // No result is set, so the caller receives the default canceled result.
        finish();

        // log analytics
        HashMap<String, String> analyticsMap = Analytics.getParams();
        analyticsMap.put("action", "skip_button_pressed");
        Analytics.logEvent("onboarding_action", analyticsMap);
    }

    @Override
    public void finish()
    {
        super.finish();

        // Overriding after super.finish sets the exit animation for every way this screen closes.
        overridePendingTransition(R.anim.slide_hold, R.anim.slide_out);
    }
}
