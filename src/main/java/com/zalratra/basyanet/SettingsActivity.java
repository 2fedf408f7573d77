/*
 * Builds the settings screen entirely in code and saves each change to the "basyanet_mobile"
 * preferences as soon as it is made. buildUi reads the saved theme, turns it into a six-color
 * palette through paletteFor, colors, and valid, then fills one vertical column using the label,
 * section, spinner, addHex, addSwitch, and rowParams helpers. Changing the theme preset or a valid
 * custom hex value saves a timestamp and asks SyncManager to schedule a sync. Choosing a different
 * preset recreates the activity so the whole screen is rebuilt with the new palette. The ready
 * flag is false while the screen is being built, so selection callbacks during that time are
 * ignored.
 */
package com.zalratra.basyanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {
    private SharedPreferences prefs;
    /**
     * The order matters: "Custom" must stay last, because addHex selects it with themes.length -
     * 1. Spinner positions index straight into this array.
     */
    private final String[] themes = {"System", "Light", "Dark", "Ocean", "Forest", "Rose", "Midnight", "Custom"};
    private Spinner themeSpinner;
    private LinearLayout content;
    /**
     * Becomes true only as the last step of buildUi.
     */
    private boolean ready;

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 2.75, dp(20)
     * gives round(55.0) = 55.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("basyanet_mobile", MODE_PRIVATE);
        buildUi();
    }

    private void buildUi() {
        // The palette order is background, surface, field, text, muted, accent, which is why
        // indices 0, 1, 3, 4 and 5 are picked out below.
        int[] c = paletteFor(prefs.getString("theme_preset", "System"));
        int background = c[0], surface = c[1], text = c[3], muted = c[4], accent = c[5];
        // The surface color decides the bar style. For example, Dark's #1D2129 has a luminance far
        // below 0.35, so no light-bar flags are set, while the white surface of Light (luminance
        // 1.0) gets dark system icons.
        boolean dark = Color.luminance(surface) < 0.35;
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        // Light bars need dark system icons
        getWindow().getDecorView().setSystemUiVisibility(
                dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        ScrollView scroller = new ScrollView(this);
        scroller.setBackgroundColor(background);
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
        back.setTextColor(text);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setMinWidth(0);
        back.setLayoutParams(new LinearLayout.LayoutParams(dp(52), dp(48)));
        TextView title = label("Settings", text, 28);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(12), 0, 0, 0);
        top.addView(back);
        top.addView(title);
        content.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
        back.setOnClickListener(v -> finish());

        section("Search", accent);
        content.addView(label("Search engine", text, 16));
        Spinner search = spinner(new String[]{"Google", "DuckDuckGo", "Bing"}, prefs.getString("search_engine", "Google"), surface);
        content.addView(search, rowParams(56));
        search.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                prefs.edit().putString("search_engine", parent.getItemAtPosition(i).toString()).apply();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        section("Theme", accent);
        content.addView(label("Browser colors", text, 16));
        // Shows the stored preset, including "System", rather than the resolved Light or Dark.
        themeSpinner = spinner(themes, prefs.getString("theme_preset", "System"), surface);
        content.addView(themeSpinner, rowParams(56));
        TextView themeHint = label("Themes save immediately. Custom colors accept six-digit hex values.", muted, 13);
        themeHint.setPadding(dp(3), dp(2), dp(3), dp(10));
        content.addView(themeHint);
        LinearLayout custom = new LinearLayout(this);
        custom.setOrientation(LinearLayout.VERTICAL);
        addHex(custom, "Accent", "custom_accent", "#2F6FEB", text, surface);
        addHex(custom, "Background", "custom_background", "#F5F7FB", text, surface);
        addHex(custom, "Toolbar surface", "custom_surface", "#FFFFFF", text, surface);
        addHex(custom, "Address field", "custom_field", "#EEF2F7", text, surface);
        addHex(custom, "Main text", "custom_text", "#172033", text, surface);
        addHex(custom, "Secondary text", "custom_muted", "#5C667A", text, surface);
        content.addView(custom);
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Ignores selection events that arrive while buildUi is still running.
                if (!ready) return;
                String selectedTheme = themes[i];
                // Writes only when the choice differs from the stored preset. A callback that just
                // repeats the current preset, or the switch to Custom that addHex triggers after
                // it has already stored "Custom", therefore never saves or recreates.
                if (!selectedTheme.equals(prefs.getString("theme_preset", "System"))) {
                    prefs.edit().putString("theme_preset", selectedTheme).putLong("theme_updated_at", System.currentTimeMillis()).apply();
                    SyncManager.scheduleSync(SettingsActivity.this);
                    // Rebuilds the activity, so buildUi runs again and repaints everything with
                    // the new palette.
                    recreate();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        section("Browsing", accent);
        addSwitch("Desktop site", "Ask websites for their desktop layout", "desktop_site", false, text);
        addSwitch("Block automatic pop-ups", "Tabs opened by your own taps still work", "block_popups", true, text);

        section("Privacy", accent);
        Button accountButton = new Button(this);
        // Adds the signed-in email to the label. The label is set once, so it reflects the account
        // state only as of the last build.
        accountButton.setText(SyncManager.isSignedIn(this) ? "BasyaNet Account - " + SyncManager.email(this) : "BasyaNet Account");
        accountButton.setAllCaps(false);
        accountButton.setTextSize(16);
        content.addView(accountButton, rowParams(56));
        accountButton.setOnClickListener(v -> startActivity(new Intent(this, AccountActivity.class)));
        Button clear = new Button(this);
        clear.setText("Clear browsing data");
        clear.setAllCaps(false);
        clear.setTextSize(16);
        content.addView(clear, rowParams(56));
        clear.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Clear browsing data?")
                .setMessage("This removes history, cookies, website storage, cached pages, and form data. Bookmarks stay saved.")
                .setPositiveButton("Clear", (d, w) -> {
                    // Drops the stored "history" entry and records when the clear was requested.
                    // It then schedules a sync before wiping WebView cookies and web storage.
                    prefs.edit().remove("history").putLong("clear_request", System.currentTimeMillis()).apply();
                    SyncManager.scheduleSync(this);
                    CookieManager.getInstance().removeAllCookies(null);
                    // Writes the cookie removal to persistent storage right away.
                    CookieManager.getInstance().flush();
                    WebStorage.getInstance().deleteAllData();
                    Toast.makeText(this, "Browsing data cleared", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null).show());

        section("About", accent);
        TextView about = label("BasyaNet 3.7.6 ChromeOS.4\nA ChromeOS browser by Example Studio", text, 15);
        about.setPadding(dp(4), dp(10), dp(4), dp(10));
        content.addView(about);
        setContentView(scroller);
        // Set after setContentView, so later selection and text events count as user changes.
        ready = true;
    }

    /**
     * Picks the entry whose text equals selected. If nothing matches, the spinner keeps its
     * default first entry; if several match, the last one wins.
     */
    private Spinner spinner(String[] items, String selected, int bg) {
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        for (int i = 0; i < items.length; i++) if (items[i].equals(selected)) s.setSelection(i);
        s.setBackgroundColor(bg);
        return s;
    }

    /**
     * The fallback is used both as the initial text when the key is unset and as the hint shown
     * when the field is empty.
     */
    private void addHex(LinearLayout parent, String labelText, String key, String fallback, int text, int field) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = label(labelText, text, 14);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        // The text is filled in before the watcher is attached, so loading the saved value does
        // not save it back or switch the preset to Custom.
        edit.setText(prefs.getString(key, fallback));
        edit.setHint(fallback);
        edit.setTextSize(14);
        edit.setTextColor(text);
        edit.setBackgroundColor(field);
        edit.setPadding(dp(12), 0, dp(12), 0);
        row.addView(label, new LinearLayout.LayoutParams(0, dp(50), 1));
        row.addView(edit, new LinearLayout.LayoutParams(dp(138), dp(44)));
        parent.addView(row);
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence value, int a, int b, int c) {
                String hex = value.toString().trim();
                // Adds a missing "#" and trims whitespace, so " 2f6feb" becomes "#2f6feb". That
                // matches the pattern and is stored as "#2F6FEB".
                if (!hex.startsWith("#")) hex = "#" + hex;
                // Partial or invalid input such as "#12345" is not saved, so the preference keeps
                // the last valid value while the user types.
                if (hex.matches("#[0-9A-Fa-f]{6}")) {
                    prefs.edit().putString(key, hex.toUpperCase()).putString("theme_preset", "Custom").putLong("theme_updated_at", System.currentTimeMillis()).apply();
                    SyncManager.scheduleSync(SettingsActivity.this);
                    // Moves the spinner to Custom only after the screen is built. The preset is
                    // already stored as "Custom" at this point, so the theme listener sees no
                    // change and the screen is not recreated while the user edits.
                    if (ready && themeSpinner.getSelectedItemPosition() != themes.length - 1) themeSpinner.setSelection(themes.length - 1);
                }
            }
            public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * Adds an upper-cased, bold heading in the accent color, with extra top padding to separate
     * groups.
     */
    private void section(String text, int accent) {
        TextView view = label(text.toUpperCase(), accent, 12);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(4), dp(25), dp(4), dp(8));
        content.addView(view);
    }

    private TextView label(String text, int color, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        return view;
    }

    /**
     * Gives a full-width row of the given height in dp, with an 8dp gap below it.
     */
    private LinearLayout.LayoutParams rowParams(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(height));
        params.setMargins(0, 0, 0, dp(8));
        return params;
    }

    /**
     * Shows the title and description on two lines of one switch. Each toggle writes its boolean
     * immediately under key, and fallback applies until the first toggle.
     */
    private void addSwitch(String title, String desc, String key, boolean fallback, int textColor) {
        Switch toggle = new Switch(this);
        toggle.setText(title + "\n" + desc);
        toggle.setTextColor(textColor);
        toggle.setTextSize(15);
        toggle.setPadding(dp(4), dp(4), dp(4), dp(4));
        toggle.setChecked(prefs.getBoolean(key, fallback));
        toggle.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean(key, checked).apply());
        content.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(70)));
    }

    /**
     * Returns six parsed colors in the order background, surface, field, text, muted, accent.
     * "System" follows the device night mode and becomes Dark or Light. "Light" and any unknown
     * name fall to the default palette.
     */
    private int[] paletteFor(String theme) {
        if ("System".equals(theme)) {
            boolean dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            theme = dark ? "Dark" : "Light";
        }
        switch (theme) {
            case "Dark": return colors("#111318", "#1D2129", "#2B303A", "#F4F7FC", "#AEB8C9", "#7AA2FF");
            case "Ocean": return colors("#F2FAFD", "#FFFFFF", "#E4F3F8", "#0D3140", "#547481", "#0088B5");
            case "Forest": return colors("#F4F8F4", "#FFFFFF", "#E8F0E8", "#173223", "#5B7362", "#27865A");
            case "Rose": return colors("#FDF6F8", "#FFFFFF", "#F7E8EE", "#3E1E2B", "#7A5B66", "#C54F7C");
            case "Midnight": return colors("#080B16", "#11182A", "#1A243A", "#EAF1FF", "#9EB0CA", "#7C8CFF");
            // Each custom entry goes through valid, so a bad stored value falls back to that
            // entry's default instead of reaching Color.parseColor.
            case "Custom": return colors(valid("custom_background", "#F5F7FB"), valid("custom_surface", "#FFFFFF"), valid("custom_field", "#EEF2F7"), valid("custom_text", "#172033"), valid("custom_muted", "#5C667A"), valid("custom_accent", "#2F6FEB"));
            default: return colors("#F5F7FB", "#FFFFFF", "#EEF2F7", "#172033", "#5C667A", "#2F6FEB");
        }
    }

    /**
     * Parses each hex string in order into an ARGB int with Color.parseColor, keeping the argument
     * order in the result.
     */
    private int[] colors(String... values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) result[i] = Color.parseColor(values[i]);
        return result;
    }

    /**
     * Uses the same trim and "#"-prefix rule as addHex. For example, a stored "abc" becomes
     * "#abc", which fails the six-digit pattern, so the fallback is returned. Valid values are
     * returned with their case unchanged.
     */
    private String valid(String key, String fallback) {
        String value = prefs.getString(key, fallback).trim();
        if (!value.startsWith("#")) value = "#" + value;
        return value.matches("#[0-9A-Fa-f]{6}") ? value : fallback;
    }
}
