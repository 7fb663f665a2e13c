package com.lanrodex.arifzefen;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Playlists;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.activity.AuthActivity;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.common.Global;
import com.lanrodex.stub.server.StandInServer;
import com.lanrodex.stub.start.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Steps of the browsing job tests: a new user starts the app against the stand-in server, skips
 * onboarding and taps through the screens.
 */
abstract class BrowseSteps {

    Host host;

    /** Starts the app, skips onboarding and waits for the synced home screen. */
    MainActivity start() {
        StandInServer.ensureStarted();
        StandInServer.reset();
        host = new Host().phoneApps().launch(50);
        until(() -> host.top() instanceof AuthActivity);
        host.click(R.id.auth_btn_skip);
        until(() -> host.top() instanceof MainActivity
                && !Global.getPlaylists(Playlists.PlaylistsType.SUPERFEATURED).list.isEmpty()
                && !Global.getDatabaseManager().getVideos(7).isEmpty() && !Global.getArtists().isEmpty());
        host.run(500);
        return (MainActivity) host.top();
    }

    void until(BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
            host.run(100);
        assertTrue(done.getAsBoolean());
    }

    /** Opens a section from the drawer and answers its page. */
    <T> T open(int sidebarId) {
        ((MainActivity) host.top()).toggleDrawer();
        host.click(sidebarId).run(500);
        return page();
    }

    /** The page of the top screen (MainActivity's fragment or ViewActivity's). */
    @SuppressWarnings("unchecked")
    <T> T page() {
        Activity top = host.top();
        return top instanceof MainActivity ? (T) ((MainActivity) top).getFragment()
                : (T) ((AppCompatActivity) top).getSupportFragmentManager().findFragmentById(R.id.view_fragment);
    }

    /** Taps the view and waits until a screen of the given class is on top. */
    void tapTo(View view, Class<? extends Activity> screen) {
        view.performClick();
        until(() -> screen.isInstance(host.top()));
        host.run(300);
    }

    /** Presses back on the top screen and waits until the main screen is on top again. */
    void back() {
        host.top().onBackPressed();
        until(() -> host.top() instanceof MainActivity);
    }

    /** Scrolls a list to the position and answers the row shown there. */
    RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        host.run(200);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The row of the list that shows the text. */
    static View child(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    /** The first view under root with this id that shows the text. */
    static View find(View root, int id, String text) {
        View found = root.getId() == id && texts(root).contains(text) ? root : null;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount() && found == null; i++)
                found = find(((ViewGroup) root).getChildAt(i), id, text);
        return found;
    }

    /** The card of a three-card row under root that shows the title. */
    static View card(View root, String title) {
        View card = find(root, R.id.card_left, title);
        card = card != null ? card : find(root, R.id.card_center, title);
        return card != null ? card : find(root, R.id.card_right, title);
    }

    /** The "more" button of a card. */
    static View more(View card) {
        View more = card.findViewById(R.id.more_left);
        more = more != null ? more : card.findViewById(R.id.more_center);
        return more != null ? more : card.findViewById(R.id.more_right);
    }

    /** The title of the top page's toolbar. */
    String title() {
        return String.valueOf(((Toolbar) this.<Fragment>page().getView().findViewById(R.id.toolbar)).getTitle());
    }

    /** The texts shown under root. */
    static List<String> texts(View root) {
        return BackgroundSteps.texts(root);
    }

    /** The names of the tracks in the player's queue. */
    static List<String> queue() {
        List<String> names = new ArrayList<>();
        for (Track track : MainApp.getPlayer().getQueue())
            names.add(track.getName());
        return names;
    }
}
