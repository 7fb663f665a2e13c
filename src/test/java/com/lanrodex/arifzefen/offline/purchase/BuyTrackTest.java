package com.lanrodex.arifzefen.offline.purchase;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrodex.api.model.Device;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.common.Global;
import com.lanrodex.common.manager.UserManager;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the licence check refuses from the start; behind it, the SMS payment and its reports. */
@RunWith(RobolectricTestRunner.class)
public class BuyTrackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by listener() in callback order; JUnit creates a new instance for each test, so each
     * test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void server() {
        StandInServer.ensureStarted();
        StandInServer.reset();
    }

    @Test
    public void buyLabelOfASignedInUserMeetsTheRefusedLicenceCheckWithRetry() {
        // Skips sign-in to reach Home, then signs in, so the buy label is shown to a signed-in
        // user.
        Host host = new Host().launch(2000).click(R.id.auth_btn_skip).run(2000);
        UserManager.login("listener@example.com", "listener1", null);
        host.run(2000);
        RecyclerView home = (RecyclerView) ((MainActivity) host.top()).getFragment().getView();
        home.scrollToPosition(home.getAdapter().getItemCount() - 1); // down to the featured lists
        host.run(300);
        // click() walks the whole view tree for the item whose tag names the list, because only
        // rows already bound exist as views.
        assertTrue(click(host.top().getWindow().getDecorView(), R.id.home_featured_col, "Morning Coffee Mix"));
        host.run(2000);
        RecyclerView tracks = (RecyclerView) host.top().findViewById(R.id.detail_list);
        tracks.scrollToPosition(1); // below the cover, to the first track
        host.run(300);
        assertTrue(click(host.top().getWindow().getDecorView(), R.id.track_buy, "First Cup"));
        host.run(1500);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal carries the no-connection text, and the retry shows the same text.
        assertEquals(app.getString(R.string.dialog_no_internet_connection_body), message(refusal));
        // The positive button retries; a new dialog instance afterwards shows that the check ran
        // again, not that the first dialog stayed up.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(1500);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame("retry asks the licence server again", refusal, again);
        assertEquals(app.getString(R.string.dialog_no_internet_connection_body), message(again));
    }

    /**
     * Reads the body text through the standard android.R.id.message view of the AlertDialog.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void smsPurchaseAsksPermissionTextsTheSkuAndReportsSentAndDelivered() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        signIn();
        SMSPurchaseManager.purchaseTrack(track(), "tx-1", activity, listener());
        // SEND_SMS is not granted yet, so the purchase requests it under code 1001; the result
        // call below must pass the same code to resume.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        readySim(activity);
        // The permission is granted and a ready SIM faked first; handing back the result as the
        // system would then makes the purchase send its SMS.
        SMSPurchaseManager.onRequestPermissionsResult(1001, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The destination is the storeSkuEt value set in track().
        assertEquals("et_track_16", sms.getDestinationAddress());
        // The body joins user id, track id, transaction id and 2 with commas, then is
        // Base64-encoded with default flags and prefixed with X.
        String body = UserManager.getUser().getId() + ",16,tx-1,2";
        assertEquals("X" + Base64.encodeToString(body.getBytes("UTF-8"), Base64.DEFAULT), sms.getText());

        report(sms.getSentIntent());
        report(sms.getDeliveryIntent());
        // The first attempt fails with SMS_PERMISSION_REQUESTED while the permission is asked for;
        // the resumed attempt starts again and later succeeds.
        assertEquals("[started, failed SMS_PERMISSION_REQUESTED, started, succeeded]", events.toString());
        // Status 1 comes from the sent report and 2 from the delivered one; reports() sorts its
        // entries, so the order of arrival does not matter.
        assertEquals("[tx-1:1, tx-1:2]", reports(2)); // SMS_SENT, SMS_DELIVERED
    }

    @Test
    public void laterSmsReportsReachOnlyTheLatestPurchase() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        signIn();
        readySim(activity);
        SMSPurchaseManager.purchaseTrack(track(), "tx-a", activity, listener());
        report(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent());
        SMSPurchaseManager.purchaseTrack(track(), "tx-b", activity, listener());
        report(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent());
        assertEquals("[tx-a:1, tx-b:1]", reports(2));
    }

    @Test
    public void operatorNameAloneMakesSmsThePreferredMethod() throws Exception {
        Global.persistDeviceConfiguration(new Device("{telephonyNetworkOperatorNames: 'ethio telecom,ethiotelecom'}"));
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setNetworkCountryIso("us");
        phone.setNetworkOperator("310260");
        phone.setNetworkOperatorName("Ethio Telecom");
        assertTrue(SMSPurchaseManager.isPreferedPaymentMethod(activity));
    }

    /**
     * Waits up to 100 idle rounds, about 5 s of real time, for the login to set the user; a
     * timeout does not fail here, but later calls would.
     */
    private void signIn() throws InterruptedException {
        UserManager.login("listener@example.com", "listener1", null);
        for (int i = 0; i < 100 && UserManager.getUser() == null; i++)
            idle();
    }

    /**
     * Grants both permissions and sets a ready SIM with a line number, the state under which the
     * purchases below send at once.
     */
    private void readySim(Activity activity) {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setLine1Number("0911000000");
    }

    /** A sent or delivered report, as the system sends it: the message's intent with RESULT_OK. */
    private static void report(PendingIntent intent) throws PendingIntent.CanceledException {
        // Sending the PendingIntent with RESULT_OK hands it to whatever receives it; idling the
        // main looper delivers it before this method returns.
        intent.send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses a minimal track from lenient JSON (unquoted keys, single quotes); storeSkuEt becomes
     * the SMS destination.
     */
    private static Track track() throws Exception {
        return new Track(new JSONObject("{trackId: 16, songName: 'Bonfire', isForSale: true, priceBirr: '2.99',"
                + " storeSkuEt: 'et_track_16'}"));
    }

    private SMSPurchaseManager.SMSPurchaseListener listener() {
        return new SMSPurchaseManager.SMSPurchaseListener() {
            // Always allows the purchase, so only the SMS flow decides the outcome.
            public boolean verifyCanPurchase(Track track) {
                return true;
            }

            public void purchaseStarted(Track track) {
                events.add("started");
            }

            public void purchaseSucceded(Track track) {
                events.add("succeeded");
            }

            public void purchaseFailed(Track track, PurchaseFailedReason reason, String message) {
                events.add("failed " + reason);
            }
        };
    }

    /** The purchase reports the stand-in got, read once the given number arrived and a little later. */
    private static String reports(int count) throws Exception {
        // First waits up to 60 rounds for at least count reports, then idles ten more rounds so
        // that a surplus report would still show up.
        for (int i = 0; i < 60 && purchases().length() < count; i++)
            idle();
        for (int i = 0; i < 10; i++)
            idle(); // time for reports that should not come
        JSONArray all = purchases();
        List<String> list = new ArrayList<>();
        for (int j = 0; j < all.length(); j++)
            list.add(all.getJSONObject(j).getString("transaction_id") + ":" + all.getJSONObject(j).getString("status"));
        Collections.sort(list);
        return list.toString();
    }

    private static JSONArray purchases() throws Exception {
        URL url = new URL(StandInServer.ensureStarted() + "/stub/purchases");
        // The \A delimiter makes next() return the whole response body in one piece.
        return new JSONArray(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /**
     * One round is 50 ms of real time for server threads, then 100 ms of main looper time.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Clicks the view with the id whose tag (a track or list) has the given name, as a user would. */
    private static boolean click(View view, int id, String name) {
        // Matches on the id and on the tag's text containing the name, then clicks; otherwise it
        // recurses depth-first through the child views and stops at the first click that returns
        // true.
        if (view.getId() == id && view.getTag() != null && view.getTag().toString().contains(name))
            return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (click(((ViewGroup) view).getChildAt(i), id, name))
                return true;
        return false;
    }
}
