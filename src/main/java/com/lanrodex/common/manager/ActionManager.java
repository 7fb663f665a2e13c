/*
 * Keeps a list of configured actions, counts user interactions by type, and notifies one listener
 * when a count reaches the threshold an action sets for that type. The list is stored as a JSON
 * array in shared preferences: the constructor reads it back, and setActions replaces and rewrites
 * it. notifyAction bumps the counter at once but defers evaluate to the Global handler.
 * lastActionTimeMillis is shared by all actions, so one fired action holds back every action until
 * its delays pass.
 */
package com.lanrodex.common.manager;

import android.content.SharedPreferences;
import android.util.Log;

import com.lanrodex.api.Util;
import com.lanrodex.api.model.Action;
import com.lanrodex.common.Global;
import com.lanrodex.common.utility.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionManager {
    private static final String TAG = "ActionManager";
    private static final String SP_ACTIONS = "actions_list";
    /**
     * Created by the first getInstance call; later calls return it and ignore their arguments.
     */
    private static ActionManager Instance;
    private final HashMap<Action.InteractionType, Integer> interactions;
    private final ArrayList<Action> actions;
    private SharedPreferences sharedPrefs;
    private OnActionEventListener listener;
    private long lastActionTimeMillis = 0;

    private ActionManager(SharedPreferences sharedPreferences, long lastActionTimeMillis) {
        this.actions = new ArrayList<>();
        this.interactions = new HashMap<>();
        this.sharedPrefs = sharedPreferences;
        this.lastActionTimeMillis = lastActionTimeMillis;

        //load stored actions
        final String jsonData = sharedPrefs.getString(SP_ACTIONS, null);
        if (jsonData != null)
            try {
                final JSONArray jsonArray = new JSONArray(jsonData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each action receives its position in the stored array as its first
                    // constructor argument.
                    this.actions.add(new Action(i, jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // On a JSON error, actions parsed before the bad entry stay loaded and the rest
                // are dropped after logging.
                Log.e(TAG, e.getMessage(), e.getCause());
            }
    }

    public static ActionManager getInstance(final SharedPreferences sharedPreferences, long lastActionTimeMillis) {
        if (Instance == null)
            Instance = new ActionManager(sharedPreferences, lastActionTimeMillis);

        return Instance;
    }

    public void setActions(final List<Action> actions) {
        // When Util.isEmpty reports the list empty, both the in-memory actions and the stored JSON
        // stay as they were.
        if (Util.isEmpty(actions))
            return;

        this.actions.clear();
        this.actions.addAll(actions);

        // The sort decides which action evaluate tries first, and the stored JSON keeps this
        // sorted order.
        Collections.sort(this.actions);

        JSONArray jsonArray = new JSONArray();
        for (Action action : this.actions) {
            jsonArray.put(action.toObject());
        }
        sharedPrefs.edit().putString(SP_ACTIONS, jsonArray.toString()).apply();
    }

    public void notifyAction(final Action.InteractionType type) {
        final Integer old = this.interactions.get(type);
        final Integer current = (old == null ? 0 : old) + 1;
        this.interactions.put(type, current);

        Global.getHandler().post(new Runnable() {
            @Override
            public void run() {
                evaluate(type);
            }
        });
    }

    private void evaluate(Action.InteractionType type) {
        final long nowMillis = System.currentTimeMillis();

        for (Action action : this.actions) {
            // Example: last action at 0 ms, now 30000 ms, minimum delay 60000 ms gives 30000 <
            // 60000, so this action is skipped while one with a smaller delay may still fire.
            if (nowMillis - lastActionTimeMillis < action.getMinDelayMillis().intValue())
                continue;
            if (nowMillis - lastActionTimeMillis < action.getMinDelayRepeatMillis().intValue())
                continue;

            if (action.getInteractions().containsKey(type)) {
                // The counter is non-null because notifyAction stored it before posting. Example:
                // with threshold 3, the third notify makes the count 3 and fires; only this type's
                // count resets to 0.
                if (this.interactions.get(type) >= action.getInteractions().get(type)) {
                    if (listener != null)
                        listener.onActionEvent(this, action);

                    lastActionTimeMillis = nowMillis;
                    this.interactions.put(type, 0);

                    final HashMap<String, String> params = Analytics.getParams();
                    params.put("action", action.getIdentifier());
                    params.put("interaction", type.value().toString());
                    Analytics.logEvent("interaction_actions", params);

                    // At most one action fires per evaluation, the first qualifying one in list
                    // order.
                    break;
                }
            }
        }
    }

    public void setActionListener(OnActionEventListener listener) {
        this.listener = listener;
    }

    /**
     * The one listener, so a screen that sets its own can put this one back when it closes.
     */
    public OnActionEventListener getActionListener() {
        return listener;
    }

    public interface OnActionEventListener {
        void onActionEvent(final ActionManager manager, final Action action);
    }
}
