package com.lanrodex.arifzefen;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.api.API;
import com.lanrodex.api.PlaylistAPI;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Playlists;
import com.lanrodex.api.model.User;
import com.lanrodex.api.promise.Promise;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.common.offline.OfflineTrackStatus;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-5 and 25: onboarding, sign in, sign up, Facebook sign-in, settings; the kept user. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void server() {
        // The server must be running before its state can be cleared; the reset keeps one test's
        // registrations and playlists from reaching the next.
        StandInServer.ensureStarted();
        StandInServer.reset();
        // The previous test's user lives on in UserManager's statics (one process).
        UserManager.logout();
    }

    @Test
    public void onboardingCarouselAdvancesWithItsDotsAndSkipGoesToMain() {
        Host host = onboarding();
        ViewPager pager = (ViewPager) host.find(R.id.auth_pager);
        ViewGroup dots = (ViewGroup) host.find(R.id.auth_pager_dots);
        int page = pager.getCurrentItem();
        // The carousel has three dots, so page p lights dot p % 3; the current item may exceed 2,
        // hence the modulo.
        assertEquals(R.drawable.page_dot_active, dot(dots, page % 3));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10)); // 20 x longAnimTime
        // Ten seconds of looper time move the pager exactly one page on, lighting the next dot and
        // dimming the old one.
        assertEquals(page + 1, pager.getCurrentItem());
        assertEquals(R.drawable.page_dot_active, dot(dots, (page + 1) % 3));
        assertEquals(R.drawable.page_dot, dot(dots, page % 3));

        host.click(R.id.auth_btn_skip);
        waitFor(host, () -> host.top() instanceof MainActivity);
        // Skipping reaches MainActivity with no signed-in user.
        assertNull(UserManager.getUser());
    }

    @Test
    public void signInRefusesWrongPasswordRecoversPasswordThenSignsIn() {
        Host host = onboarding();
        host.click(R.id.auth_btn_auth).run(300);
        EditText email = (EditText) host.find(R.id.auth_sign_in_email);
        EditText pass = (EditText) host.find(R.id.auth_sign_in_pass);
        // "listener@example" is not accepted as an email, so the sign-in button stays disabled
        // until the full address is typed.
        email.setText("listener@example");
        pass.setText("wrong");
        assertFalse(host.find(R.id.auth_sign_in_btn_signin).isEnabled());
        email.setText("listener@example.com");
        assertTrue(host.find(R.id.auth_sign_in_btn_signin).isEnabled());
        host.click(R.id.auth_sign_in_btn_signin);
        // The wrong password produces the server's message in a dialog, and the app stays on
        // AuthActivity.
        assertEquals("The password is wrong.", closeDialog(host));
        assertTrue(host.top() instanceof AuthActivity);

        host.click(R.id.auth_sign_in_btn_forgot).run(100);
        AlertDialog forgot = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) host.find(R.id.forgot_email_edit)).setText("listener");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View field = host.find(R.id.forgot_email_edit);
        while (!(field instanceof TextInputLayout))
            field = (View) field.getParent();
        assertEquals(host.top().getString(R.string.auth_dialog_error), String.valueOf(((TextInputLayout) field).getError()));
        ((EditText) host.find(R.id.forgot_email_edit)).setText("listener@example.com");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a valid address the request succeeds and the success dialog appears.
        assertEquals(host.top().getString(R.string.auth_dialog_success), closeDialog(host));

        // The sign-in fields are still the same views after the dialogs, so the correct password
        // goes into the same field.
        pass.setText("listener1");
        host.click(R.id.auth_sign_in_btn_signin);
        waitFor(host, () -> host.top() instanceof MainActivity);
        assertEquals("Sample Listener", UserManager.getUser().getName());
    }

    @Test
    public void signUpNeedsEveryFieldAndSignsTheNewUserIn() {
        Host host = onboarding();
        host.click(R.id.auth_btn_auth).run(300);
        ((EditText) host.find(R.id.auth_sign_in_email)).setText("new.listener@example.com");
        ((EditText) host.find(R.id.auth_sign_in_pass)).setText("secret1");
        // The email and password typed on the sign-in screen carry over into sign-up; only the
        // year, gender and name are entered there.
        host.click(R.id.auth_sign_in_btn_create).run(300);
        ((EditText) host.find(R.id.auth_sign_up_year)).setText("1995");
        host.click(R.id.auth_sign_up_rdo_female);
        // With the name still empty the create button stays disabled; it enables once the name is
        // filled.
        assertFalse("the name is empty", host.find(R.id.auth_sign_up_btn_create).isEnabled());
        ((EditText) host.find(R.id.auth_sign_up_name)).setText("New Listener");
        assertTrue(host.find(R.id.auth_sign_up_btn_create).isEnabled());
        host.click(R.id.auth_sign_up_btn_create);
        waitFor(host, () -> host.top() instanceof MainActivity);

        User user = UserManager.getUser();
        assertEquals("New Listener", user.getName());
        assertEquals("new.listener@example.com", user.getEmail());
        assertEquals(User.Gender.FEMALE, user.getGender());
        assertEquals(Integer.valueOf(1995), user.getBirthYear());
    }

    @Test
    public void facebookSignInKeepsTheFacebookUrlAndPicture() {
        Host host = onboarding();
        host.click(R.id.auth_btn_fbook);
        waitFor(host, () -> host.top() instanceof MainActivity);

        User user = UserManager.getUser();
        assertEquals("Sample Facebook Listener", user.getName());
        assertEquals("fb.listener@example.com", user.getEmail());
        assertEquals("100000000000001", user.getFacebookId());
        assertEquals("https://facebook.example/profile/100000000000001", user.getFacebookUrl());
        assertEquals(System.getProperty("music.host") + "/img/person_1.png", UserManager.getProfilePictureUrl());
    }

    @Test
    public void settingsShowVersionOpenNotificationSettingsAndSignOut() throws Exception {
        Host host = signedIn();
        // A user list and a downloaded track are created first, so that sign-out can be seen
        // clearing both.
        Promise<Playlist> list = PlaylistAPI.createListenerPlaylist(new Playlist("Mine", "1"));
        waitFor(host, () -> list.getStatus() == Promise.Status.SUCCESS);
        OfflineTrackStatus.markTrackAsDownloaded(1, null);
        // Relaunching makes the app load the user's lists. The wait also needs those lists
        // non-empty before the settings are opened.
        host.launch(50);
        waitFor(host, () -> host.top() instanceof MainActivity && !userLists().isEmpty());

        MainActivity main = (MainActivity) host.top();
        main.toggleDrawer();
        host.click(R.id.sidebar_settings).run(300);
        assertEquals("Sample Listener", text(host, R.id.settings_name));
        assertEquals("Version 4.1 (132)", text(host, R.id.settings_version));

        host.click(R.id.settings_notifications);
        // Tapping notifications starts the system app-notification settings for this package; the
        // Intent is read from the shadow application without running it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(main.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        host.run(100);

        host.click(R.id.settings_signout).run(300);
        // Sign-out clears the user and hides the account section. It also empties the user lists
        // and offline statuses and resets the API's user_id to "0".
        assertNull(UserManager.getUser());
        assertEquals(View.GONE, host.find(R.id.settings_account_layout).getVisibility());
        assertEquals(View.VISIBLE, host.find(R.id.sidebar_button).getVisibility());
        assertTrue(userLists().isEmpty());
        assertNull(OfflineTrackStatus.getOfflineTrackStatuses(null));
        assertEquals("0", API.getInstance().getCommonParams().getString("user_id"));
    }

    /** Birth year (User's parser read it as milliseconds: 1970), restart, user_id. */
    @Test
    public void signedInUserKeepsBirthYearAndIdAfterRestart() throws Exception {
        Host host = signedIn();
        assertEquals(Integer.valueOf(1990), UserManager.getUser().getBirthYear());

        // A new process: nothing in memory, the user comes back from the preferences.
        Field promise = UserManager.class.getDeclaredField("_UserPromise");
        // Replacing the private static _UserPromise with an empty Promise drops the in-memory
        // user; calling MainApp.initAPI by reflection rebuilds the API as at start-up.
        promise.setAccessible(true);
        promise.set(null, new Promise<User>());
        Method initApi = MainApp.class.getDeclaredMethod("initAPI");
        initApi.setAccessible(true);
        initApi.invoke(RuntimeEnvironment.getApplication());
        // Right after initAPI no user id is set; it becomes "1" only once the launched app has
        // restored the user.
        assertEquals("0", API.getInstance().getCommonParams().getString("user_id"));

        host.launch(50);
        waitFor(host, () -> host.top() instanceof MainActivity); // no onboarding
        assertEquals(Integer.valueOf(1990), UserManager.getUser().getBirthYear());
        assertEquals("1", API.getInstance().getCommonParams().getString("user_id"));
    }

    private static Host onboarding() {
        // With no user signed in, launching the app lands on AuthActivity.
        Host host = new Host().launch(50);
        waitFor(host, () -> host.top() instanceof AuthActivity);
        return host;
    }

    private static Host signedIn() {
        Host host = new Host();
        // Signs in through UserManager without the screens and waits for the user to be set; no
        // activity has been launched yet.
        UserManager.login("listener@example.com", "listener1", null);
        waitFor(host, () -> UserManager.getUser() != null);
        return host;
    }

    private static List<Playlist> userLists() {
        return Global.getPlaylists(Playlists.PlaylistsType.USER).list;
    }

    /** Waits for the error or success dialog, closes it and answers its message. */
    private static String closeDialog(Host host) {
        // Waits for the latest dialog to be a showing AlertDialog with message text, then presses
        // its neutral button to close it.
        waitFor(host, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && ((TextView) d.findViewById(android.R.id.message)).length() > 0;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Lets the app handle the dismissal before the test continues.
        host.run(100);
        return message;
    }

    private static String text(Host host, int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private static int dot(ViewGroup dots, int index) {
        // Reads the drawable resource the dot's image was created from, which tells the active dot
        // from the others.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    private static void waitFor(Host host, BooleanSupplier done) {
        // Runs the app in steps of host.run(100), at most 100 of them, until the condition holds.
        // It then asserts the condition, so one never met fails the test instead of hanging.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            host.run(100);
        assertTrue(done.getAsBoolean());
    }
}
