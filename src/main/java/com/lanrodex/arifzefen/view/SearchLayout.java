/*
 * Card search bar that wraps a text field, a search or clear button and an optional menu button.
 * Every text edit passes through onTextChanged, which records whether text is present, swaps the
 * button icon and forwards the change to the OnTextChangedListener; the Done key forwards the
 * current text as well. The button clears only while text is present. The menu button hides the
 * keyboard and toggles the drawer of the activity given to setActivity, which must be set before
 * the button is tapped.
 */
package com.lanrodex.arifzefen.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.activity.MainActivity;
import com.lanrodex.arifzefen.utility.ContextUtil;

public class SearchLayout extends CardView implements View.OnClickListener, TextWatcher {
    private MainActivity activity;

    private EditText searchEdit;
    private ImageView searchButton;

    private SearchLayout.OnTextChangedListener listener;

    /**
     * In this class it is set only by onTextChanged and read by onClick to decide whether a tap
     * clears the field.
     */
    boolean hasText;

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
        void onDoneKeyPressed(CharSequence s);
    }

    public SearchLayout(Context context) {
        super(context);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Handle menu.
        View menuButton = findViewById(R.id.search_menu);
        // The menu button is optional in the layout; without it no drawer handling is attached.
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hide keyboard.
                    ContextUtil.hideKeyboard(searchEdit);
                    activity.toggleDrawer();
                }
            });
        }

        searchButton = (ImageView) findViewById(R.id.search_button);
        searchEdit = (EditText) findViewById(R.id.search_text);

        searchButton.setOnClickListener(this);
        searchEdit.addTextChangedListener(this);
        // Only IME_ACTION_DONE is forwarded to the listener; other editor actions are ignored.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                if (listener != null && actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onDoneKeyPressed(searchEdit.getText());
                }
                return false;
            }
        });
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }

    public void clearText() {
        searchButton.setImageResource(R.drawable.icon_search);
        // setText(null) goes through the text watcher, so onTextChanged runs with empty text,
        // resets hasText to false and notifies the listener.
        searchEdit.setText(null);
    }

    public void onClick(View view) {
        // With no text the tap does nothing; with text it clears the field, which runs
        // onTextChanged as in clearText, and then closes the keyboard.
        if (hasText) {
            searchButton.setImageResource(R.drawable.icon_search);
            searchEdit.setText(null);

            ContextUtil.hideKeyboard(searchEdit);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do.
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Recomputed on every edit: the clear icon shows while there is text, the search icon once
        // it is all deleted.
        hasText = s.length() > 0;
        searchButton.setImageResource(hasText ? R.drawable.icon_clear : R.drawable.icon_search);
        if (listener != null) {
            listener.onTextChanged(s, start, before, count);
        }
    }

    public void afterTextChanged(Editable editable) {
        // Nothing to do.
    }
}
