/*
 * Shows an account screen that is either a sign-in form or a signed-in line with a sign-out
 * button, chosen from SyncManager's stored state each time buildUi runs. buildUi creates a fresh
 * scroller and column, and field and button append to whichever column is current, so they work
 * only inside a build. Sign-in calls SyncManager on a new thread, then returns to the main thread
 * to rebuild the screen and show the outcome as a toast.
 */
package com.zalratra.basyanet;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class AccountActivity extends Activity {
    /**
     * The column that field and button append to; it is replaced on every buildUi, and
     * setContentView then drops the old tree.
     */
    private LinearLayout content;

    /**
     * Converts density-independent pixels to pixels, rounded; at a density of 2.0, dp(20) gives
     * 40.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        buildUi();
    }

    /**
     * Built again after each sign-in and sign-out: signed out it asks for email and password,
     * signed in it shows who is.
     */
    private void buildUi() {
        ScrollView scroller = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(18), dp(20), dp(32));
        scroller.addView(content);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this);
        back.setText("<");
        back.setContentDescription("Back");
        back.setTextSize(20);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setMinWidth(0);
        back.setLayoutParams(new LinearLayout.LayoutParams(dp(52), dp(48)));
        TextView title = new TextView(this);
        title.setText("BasyaNet Account");
        title.setTextSize(24);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(12), 0, 0, 0);
        top.addView(back);
        top.addView(title);
        content.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
        back.setOnClickListener(v -> finish());

        // Signed in means a token is stored locally; the server is not asked here.
        if (SyncManager.isSignedIn(this)) {
            TextView who = new TextView(this);
            who.setText("Signed in as " + SyncManager.email(this));
            who.setTextSize(16);
            content.addView(who, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
            // Sign-out only clears stored account data, so the screen is rebuilt at once to show
            // the form again.
            button("Sign out").setOnClickListener(v -> { SyncManager.signOut(this); buildUi(); });
        } else {
            EditText email = field("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            EditText password = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Field text is read when the button is pressed; the email is trimmed but the password
            // is passed as typed, so surrounding spaces count.
            button("Sign in").setOnClickListener(v -> signIn(email.getText().toString().trim(), password.getText().toString()));
        }
        setContentView(scroller);
    }

    private EditText field(String hint, int inputType) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setHint(hint);
        edit.setInputType(inputType);
        content.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        return edit;
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        return button;
    }

    /**
     * An empty field sends nothing. The server is asked off the main thread.
     */
    private void signIn(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) { toast("Enter your email and password"); return; }
        new Thread(() -> {
            String error;
            // false means the server answered with a status other than 200; an IOException means
            // it could not be reached or read in time.
            try { error = SyncManager.signIn(this, email, password) ? null : "Wrong email or password"; }
            catch (IOException e) { error = "Could not reach the account server"; }
            // error is assigned in both try and catch, so it is not effectively final and the
            // lambda can't capture it; this copy can.
            String message = error;
            // Views may only be touched on the main thread; on success the screen is rebuilt into
            // its signed-in form before the toast shows.
            runOnUiThread(() -> { if (message == null) buildUi(); toast(message == null ? "Signed in" : message); });
        }).start();
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
}
