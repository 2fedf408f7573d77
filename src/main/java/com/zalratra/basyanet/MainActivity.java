/*
 * Runs a tabbed web browser inside one activity, where each tab owns a WebView stacked in a shared
 * frame and only the active one is shown and resumed. Address-bar input, toolbar buttons, menu
 * items and keyboard shortcuts go through navigate, newTab, activateTab and closeTab, which keep
 * the tab list and activeIndex in step and refresh the bars through updateChrome. WebView
 * callbacks feed titles, URLs, progress, history records, popups, file pickers, permission prompts
 * and downloads back into that state. Bookmarks and history are stored as JSON arrays in shared
 * preferences next to theme and browsing settings, and onResume re-reads and re-applies them.
 */
package com.zalratra.basyanet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state here is touched from the main thread; tabs and activeIndex must agree, and activeIndex
 * is -1 only before the first tab exists or while closeTab empties the list.
 */
public class MainActivity extends Activity {
    private static final String HOME_FILE = "file:///android_asset/home.html";
    private static final String PRIVACY_FILE = "file:///android_asset/privacy.html";
    /**
     * The three request codes are distinct so onActivityResult and onRequestPermissionsResult can
     * tell which pending callback a result belongs to.
     */
    private static final int FILE_CHOOSER = 9001;
    private static final int WEB_PERMISSION = 9002;
    private static final int GEO_PERMISSION = 9003;
    /**
     * Cap enforced by newTab; menu, keyboard and popup paths all hit the same limit.
     */
    private static final int MAX_TABS = 8;

    /**
     * List order is the order shown in the tabs dialog, and activeIndex is a position in this
     * list.
     */
    private final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Cache of the "url" values in the stored bookmarks array, so updateChrome can label the star
     * button without parsing JSON; reloadBookmarkCache rebuilds it and toggleBookmark keeps it in
     * step.
     */
    private final HashSet<String> bookmarkUrls = new HashSet<>();
    private int activeIndex = -1;
    private SharedPreferences prefs;
    /**
     * Read once at startup because applyRuntimeSettings appends a suffix to it on every resume;
     * building from this base keeps the suffix from stacking up.
     */
    private String defaultUserAgent;
    /**
     * At most one file-chooser request is outstanding; a new request answers the old one with null
     * first.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * These pending values hold a site's request between the system permission dialog and
     * onRequestPermissionsResult.
     */
    private PermissionRequest pendingWebPermission;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * Set by applyUiTheme and read by makeWebView to pick each new view's initial background.
     */
    private boolean darkUi;

    private LinearLayout root, topBar, omniboxShell, bottomBar;
    private EditText omnibox;
    private Button goButton, backButton, forwardButton, homeButton, newTabButton, starButton, tabsButton, menuButton;
    private ProgressBar progress;
    private FrameLayout webContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(false);
        // Settings, theme, bookmarks, history and clear counters are all read from this one
        // preferences file.
        prefs = getSharedPreferences("basyanet_mobile", MODE_PRIVATE);
        defaultUserAgent = WebSettings.getDefaultUserAgent(this);
        // Order matters: the bookmark cache is filled before the first tab so updateChrome shows
        // the right star label, and buildUi must create webContainer before newTab adds a view to
        // it.
        reloadBookmarkCache();
        buildUi();
        newTab(HOME_FILE, true);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(46) is 46 × 2.75 = 126.5, which
     * rounds to 127 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int color(String hex) { return Color.parseColor(hex); }
    private GradientDrawable rounded(int color, int radiusDp) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radiusDp)); return d; }

    /**
     * Fixed width in dp, fixed 46 dp height, and zeroed padding and minimum sizes, so short text
     * labels fit into narrow buttons.
     */
    private Button iconButton(String text, String description, int widthDp) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(19);
        b.setContentDescription(description);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinHeight(0);
        b.setPadding(0, 0, 0, 0);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(widthDp), dp(46)));
        return b;
    }

    /**
     * Builds the whole view tree in code: a top bar with the address field, tabs count and menu, a
     * 2 dp progress line, the weighted web container and a bottom bar. Listeners are attached only
     * after every field they touch has been created and themed.
     */
    private void buildUi() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(8), dp(7), dp(8), dp(5));

        omniboxShell = new LinearLayout(this);
        omniboxShell.setGravity(Gravity.CENTER_VERTICAL);
        omniboxShell.setPadding(dp(11), 0, dp(4), 0);
        TextView searchIcon = new TextView(this);
        searchIcon.setText("⌕");
        searchIcon.setTextSize(18);
        searchIcon.setGravity(Gravity.CENTER);
        searchIcon.setContentDescription("Address and search");
        omniboxShell.addView(searchIcon, new LinearLayout.LayoutParams(dp(24), dp(46)));

        omnibox = new EditText(this);
        omnibox.setSingleLine(true);
        omnibox.setTextSize(15);
        omnibox.setHint("Search or type address");
        omnibox.setSelectAllOnFocus(true);
        omnibox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        omnibox.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        omnibox.setPadding(dp(4), 0, dp(6), 0);
        omnibox.setBackgroundColor(Color.TRANSPARENT);
        // Zero width with weight 1 makes the text field take whatever the shell has left after the
        // icon and GO button.
        omniboxShell.addView(omnibox, new LinearLayout.LayoutParams(0, dp(46), 1));
        goButton = iconButton("GO", "Open address", 42);
        goButton.setTextSize(12);
        omniboxShell.addView(goButton);
        // The shell likewise takes the top bar's remaining width after the fixed-width tabs and
        // menu buttons.
        LinearLayout.LayoutParams shellLp = new LinearLayout.LayoutParams(0, dp(48), 1);
        shellLp.setMargins(0, 0, dp(5), 0);
        topBar.addView(omniboxShell, shellLp);

        tabsButton = iconButton("1", "Tabs", 44);
        menuButton = iconButton("...", "Menu", 42);
        topBar.addView(tabsButton);
        topBar.addView(menuButton);

        // Horizontal style so setProgress shows a 0–100 fill; hidden until a page of the active
        // tab starts loading.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);

        webContainer = new FrameLayout(this);
        // Zero height with weight 1 lets the pages fill all space between the two bars.
        webContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        bottomBar = new LinearLayout(this);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setPadding(dp(8), dp(4), dp(8), dp(6));
        backButton = iconButton("<", "Back", 48);
        forwardButton = iconButton(">", "Forward", 48);
        homeButton = iconButton("HOME", "Home", 56);
        newTabButton = iconButton("+", "New tab", 48);
        starButton = iconButton("STAR", "Bookmark", 56);
        homeButton.setTextSize(10); starButton.setTextSize(10);
        // Each Space has weight 1, so the gaps between the five fixed-width buttons share the
        // leftover width evenly.
        bottomBar.addView(backButton); bottomBar.addView(space()); bottomBar.addView(forwardButton); bottomBar.addView(space());
        bottomBar.addView(homeButton); bottomBar.addView(space()); bottomBar.addView(newTabButton); bottomBar.addView(space());
        bottomBar.addView(starButton);

        root.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(62)));
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));
        root.addView(webContainer);
        root.addView(bottomBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
        setContentView(root);
        applyUiTheme();

        // Submits on the GO, SEARCH or DONE editor actions, or on the release of a hardware Enter
        // key when the editor passes a key event.
        TextView.OnEditorActionListener goListener = (v, actionId, e) -> {
            boolean keySubmit = e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_UP;
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || keySubmit) { submitOmnibox(); return true; }
            return false;
        };
        omnibox.setOnEditorActionListener(goListener);
        // Also catches Enter key releases that reach the field as plain key events rather than
        // editor actions.
        omnibox.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                submitOmnibox();
                return true;
            }
            return false;
        });
        // Selection is posted so it runs after the focus change itself has been handled.
        omnibox.setOnFocusChangeListener((v, focused) -> { if (focused) omnibox.post(omnibox::selectAll); });
        goButton.setOnClickListener(v -> submitOmnibox());
        homeButton.setOnClickListener(v -> navigate(HOME_FILE));
        // Back and forward do nothing when there is no active view or no history in that
        // direction.
        backButton.setOnClickListener(v -> { WebView w = current(); if (w != null && w.canGoBack()) w.goBack(); });
        forwardButton.setOnClickListener(v -> { WebView w = current(); if (w != null && w.canGoForward()) w.goForward(); });
        starButton.setOnClickListener(v -> toggleBookmark());
        newTabButton.setOnClickListener(v -> newTab(HOME_FILE, true));
        tabsButton.setOnClickListener(v -> showTabs());
        menuButton.setOnClickListener(v -> showMenu());
    }

    private View space() { Space s = new Space(this); s.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1)); return s; }

    /**
     * Palette slots are background, surface, field, text, muted and accent, in that order. darkUi
     * is true when the surface luminance is under 0.35, and then the light status and navigation
     * bar flags are cleared so the system icons stay readable on a dark surface.
     */
    private void applyUiTheme() {
        int[] p = themePalette();
        int background = p[0], surface = p[1], surfaceAlt = p[2], text = p[3], muted = p[4], accent = p[5];
        darkUi = Color.luminance(surface) < 0.35;
        root.setBackgroundColor(background);
        topBar.setBackgroundColor(surface);
        bottomBar.setBackgroundColor(surface);
        webContainer.setBackgroundColor(surface);
        omniboxShell.setBackground(rounded(surfaceAlt, 24));
        omnibox.setTextColor(text);
        omnibox.setHintTextColor(muted);
        for (Button button : new Button[]{backButton, forwardButton, homeButton, newTabButton, starButton, tabsButton, menuButton}) {
            button.setTextColor(text);
            button.setBackgroundColor(Color.TRANSPARENT);
        }
        goButton.setTextColor(Color.WHITE);
        goButton.setBackground(rounded(accent, 18));
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        int flags = darkUi ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // setSystemUiVisibility replaces the whole flag set, so switching from light to dark
        // clears both light flags in one call.
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Drops the alpha byte and prints six uppercase hex digits; 0xFF1A2B3C becomes "#1A2B3C".
     */
    private String cssHex(int value) { return String.format(Locale.US, "#%06X", value & 0xFFFFFF); }

    /**
     * Only the bundled home and privacy pages are themed; the prefix test also matches those URLs
     * with a query or fragment. The script reuses one style element found by a fixed id, so
     * calling this again on the same page replaces the CSS instead of adding another sheet.
     */
    private void applyLocalPageTheme(WebView webView, String url) {
        if (webView == null || url == null || !(url.startsWith(HOME_FILE) || url.startsWith(PRIVACY_FILE))) return;
        int[] p = themePalette();
        webView.setBackgroundColor(p[0]);
        String css = ":root{color-scheme:" + (Color.luminance(p[1]) < 0.35 ? "dark" : "light") + ";}"
                + "body{background:" + cssHex(p[0]) + "!important;color:" + cssHex(p[3]) + "!important;}"
                + ".search,.card{background:" + cssHex(p[1]) + "!important;border-color:" + cssHex(p[2]) + "!important;}"
                + ".search input{background:transparent!important;color:" + cssHex(p[3]) + "!important;}"
                + ".search input::placeholder{color:" + cssHex(p[4]) + "!important;}"
                + ".search button{background:" + cssHex(p[5]) + "!important;color:#fff!important;}"
                + ".pill,.notice{background:" + cssHex(p[2]) + "!important;border-color:" + cssHex(p[2]) + "!important;color:" + cssHex(p[3]) + "!important;}"
                + ".tm{background:" + cssHex(p[2]) + "!important;}.sub,p,li{color:" + cssHex(p[4]) + "!important;}"
                + "a{color:" + cssHex(p[5]) + "!important;}";
        // JSONObject.quote turns the CSS into a quoted JavaScript string literal, escaping quotes
        // and backslashes so the injected script stays well formed.
        webView.evaluateJavascript("(function(){var s=document.getElementById('basyanet-mobile-theme');if(!s){s=document.createElement('style');s.id='basyanet-mobile-theme';document.head.appendChild(s);}s.textContent=" + JSONObject.quote(css) + ";})()", null);
    }

    /**
     * Returns six colour ints for the chosen preset. "System" is resolved from the current
     * night-mode flag to Dark or Light, and any unrecognised preset name falls through to the
     * Light values.
     */
    private int[] themePalette() {
        String preset = prefs.getString("theme_preset", "System");
        if ("System".equals(preset)) {
            int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            preset = mode == Configuration.UI_MODE_NIGHT_YES ? "Dark" : "Light";
        }
        switch (preset) {
            case "Dark": return palette("#111318","#1D2129","#2B303A","#F4F7FC","#AEB8C9","#7AA2FF");
            case "Midnight": return palette("#080B16","#11182A","#1A243A","#EAF1FF","#9EB0CA","#7C8CFF");
            case "Forest": return palette("#F4F8F4","#FFFFFF","#E8F0E8","#173223","#5B7362","#27865A");
            case "Ocean": return palette("#F2FAFD","#FFFFFF","#E4F3F8","#0D3140","#547481","#0088B5");
            case "Rose": return palette("#FDF6F8","#FFFFFF","#F7E8EE","#3E1E2B","#7A5B66","#C54F7C");
            // Each custom colour is validated on its own, so one bad entry falls back to its Light
            // default while the others still apply.
            case "Custom": return palette(validHex("custom_background", "#F5F7FB"), validHex("custom_surface", "#FFFFFF"), validHex("custom_field", "#EEF2F7"), validHex("custom_text", "#172033"), validHex("custom_muted", "#5C667A"), validHex("custom_accent", "#2F6FEB"));
            case "Light":
            default: return palette("#F5F7FB","#FFFFFF","#EEF2F7","#172033","#5C667A","#2F6FEB");
        }
    }
    /**
     * Color.parseColor throws on malformed strings; the inputs here are fixed literals or validHex
     * output, which is always a six-digit form.
     */
    private int[] palette(String... values) { int[] out = new int[values.length]; for (int i=0;i<values.length;i++) out[i] = color(values[i]); return out; }
    /**
     * Trims the stored value, adds a leading '#' if absent and accepts exactly six hex digits:
     * "1a2b3c" becomes "#1a2b3c", while "#FFF" or an eight-digit value returns the fallback.
     */
    private String validHex(String key, String fallback) { String v = prefs.getString(key, fallback).trim(); if (!v.startsWith("#")) v = "#" + v; return v.matches("#[0-9A-Fa-f]{6}") ? v : fallback; }
    /**
     * Focus is cleared after navigating because updateChrome only overwrites the address text when
     * the field is unfocused; the keyboard is then hidden.
     */
    private void submitOmnibox() { navigate(omnibox.getText().toString()); omnibox.clearFocus(); InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if (imm!=null) imm.hideSoftInputFromWindow(omnibox.getWindowToken(), 0); }

    /**
     * Creates one tab's WebView with fixed settings and the callbacks. The callbacks get the
     * firing view as a parameter and find its tab by identity, so they keep working after closes
     * shift tab positions.
     */
    private WebView makeWebView() {
        WebView wv = new WebView(this);
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Pages served over HTTPS may not load any HTTP subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setOffscreenPreRaster(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setSafeBrowsingEnabled(true);
        // User agent and popup settings come from preferences and are applied again on every
        // resume.
        applyRuntimeSettings(wv);
        // New views start with bound renderer priority; activateTab waives it for every view that
        // is not active.
        wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        wv.setBackgroundColor(darkUi ? color("#111318") : Color.WHITE);
        wv.setWebViewClient(new WebViewClient() {
            // Both overloads share the scheme check; returning true stops the WebView from loading
            // the URL itself.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return handleSpecialUrl(request.getUrl().toString()); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return handleSpecialUrl(url); }
            // A null title keeps the tab's previous title until the page reports a new one.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { updateFor(view, url, null); }
            // After a load the tab's title and URL are refreshed, a history entry may be written,
            // local pages are themed, and on the home page the search form's action is pointed at
            // the selected engine.
            @Override public void onPageFinished(WebView view, String url) { updateFor(view, url, view.getTitle()); recordHistory(view, url, view.getTitle()); applyLocalPageTheme(view, url); if (url != null && url.startsWith(HOME_FILE)) view.evaluateJavascript("(function(){var f=document.querySelector('form.search');if(f)f.action=" + JSONObject.quote(searchAction()) + ";})()", null); }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            // Progress from background tabs is ignored; the bar hides once the active page reaches
            // 100.
            @Override public void onProgressChanged(WebView view, int p) { if (view != current()) return; progress.setProgress(p); progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE); }
            @Override public void onReceivedTitle(WebView view, String title) { updateFor(view, view.getUrl(), title); }
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // Returning false declines the window. With popup blocking on, only windows opened
                // from a user gesture get a tab. The new tab's view must not have navigated, and at
                // the tab cap no view is handed over.
                if (prefs.getBoolean("block_popups", true) && !userGesture) return false;
                // newTab returns the current view unchanged at the tab cap, so an unchanged tab
                // count means no new view exists to hand over.
                int count = tabs.size();
                WebView child = newTab(null, true);
                if (tabs.size() == count) return false;
                ((WebView.WebViewTransport)resultMsg.obj).setWebView(child);
                resultMsg.sendToTarget();
                return true;
            }
            @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Any earlier pending chooser is answered with null before the new callback is
                // stored; if no activity can start, the callback is dropped and false tells the
                // WebView no chooser was shown.
                if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback;
                try { startActivityForResult(params.createIntent(), FILE_CHOOSER); return true; } catch (Exception e) { fileCallback = null; return false; }
            }
            // Both prompts are posted to the UI thread because they open dialogs.
            @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> askWebPermission(request)); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { runOnUiThread(() -> askGeolocation(origin, callback)); }
        });
        wv.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> download(url, userAgent, contentDisposition, mimeType));
        return wv;
    }

    /**
     * The desktop option swaps in a fixed desktop user agent; otherwise the device default gets a
     * suffix. Multiple windows are always supported so onCreateWindow is reached, while scripts
     * may open windows on their own only when popup blocking is off.
     */
    private void applyRuntimeSettings(WebView webView) {
        WebSettings s = webView.getSettings();
        boolean desktop = prefs.getBoolean("desktop_site", false);
        boolean blockPopups = prefs.getBoolean("block_popups", true);
        s.setUserAgentString(desktop
                ? "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Safari/537.36 BasyaNet/3.7.6"
                : defaultUserAgent + " BasyaNet/3.7.6");
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(!blockPopups);
    }

    /**
     * http, https, file and about URLs load in the WebView (false). Any other scheme, such as
     * "mailto:", becomes a VIEW intent limited to browsable handlers with component and selector
     * cleared, so the link text cannot name a target component. True is returned even when no app
     * handles it, so the WebView never loads such a URL.
     */
    private boolean handleSpecialUrl(String url) {
        if (url == null) return false;
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("about:")) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * At the cap a toast is shown and the active view is returned without creating anything. A new
     * view starts hidden and paused; activateTab shows it when select is true or no tab is active.
     * Loading starts after activation so the new tab's progress events already count as the active
     * tab's, and a null url leaves the view blank for the popup handoff.
     */
    private WebView newTab(String url, boolean select) {
        if (tabs.size() >= MAX_TABS) { toast("Close a tab before opening another"); return current(); }
        WebView wv = makeWebView();
        Tab tab = new Tab(wv);
        tabs.add(tab);
        webContainer.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        wv.setVisibility(View.GONE);
        wv.onPause();
        if (select || activeIndex < 0) activateTab(tabs.size() - 1);
        if (url != null) wv.loadUrl(url);
        return wv;
    }

    /**
     * Out-of-range indexes are ignored. Every view is hidden, paused and waived before the chosen
     * one is shown, bound and resumed, so exactly one view runs after this.
     */
    private void activateTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        for (Tab t : tabs) {
            t.webView.setVisibility(View.GONE);
            t.webView.onPause();
            t.webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_WAIVED, true);
        }
        activeIndex = index;
        WebView wv = tabs.get(index).webView;
        wv.setVisibility(View.VISIBLE);
        wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        wv.onResume();
        updateChrome();
    }

    /**
     * Both accessors return null instead of throwing when activeIndex is -1 or past the end of the
     * list.
     */
    private WebView current() { return activeIndex >= 0 && activeIndex < tabs.size() ? tabs.get(activeIndex).webView : null; }
    private Tab currentTab() { return activeIndex >= 0 && activeIndex < tabs.size() ? tabs.get(activeIndex) : null; }

    /**
     * The view is detached, stopped, blanked, cleared and destroyed, then the active position is
     * adjusted. With tabs A,B,C,D and C active at 2, closing 0 makes the active index 1 (still C);
     * closing C itself gives min(2, 2) = 2, so D becomes active.
     */
    private void closeTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        Tab tab = tabs.remove(index);
        webContainer.removeView(tab.webView);
        tab.webView.stopLoading();
        tab.webView.loadUrl("about:blank");
        tab.webView.clearHistory();
        tab.webView.destroy();
        // The list is never left empty: closing the last tab opens a fresh home tab. activeIndex
        // is reset first so current() returns null while the list is empty. Closing another tab
        // keeps the active one.
        if (tabs.isEmpty()) { activeIndex = -1; newTab(HOME_FILE, true); }
        else activateTab(index < activeIndex ? activeIndex - 1 : Math.min(activeIndex, tabs.size() - 1));
    }

    /**
     * Bundled page URLs, including ones with a query or fragment, are shown as pseudo addresses,
     * which navigate maps back to the files; null becomes an empty string. Bookmarks, sharing and
     * the star label all use this displayed form.
     */
    private String displayUrl(String url) {
        if (HOME_FILE.equals(url) || (url != null && url.startsWith(HOME_FILE))) return "basyanet://home";
        if (PRIVACY_FILE.equals(url) || (url != null && url.startsWith(PRIVACY_FILE))) return "basyanet://privacy";
        return url == null ? "" : url;
    }

    /**
     * Finds the tab owning the view by identity; a blank title keeps the old one. Views no longer
     * in the list are ignored, and only the active tab refreshes the bars.
     */
    private void updateFor(WebView wv, String url, String title) {
        for (int i=0;i<tabs.size();i++) if (tabs.get(i).webView == wv) {
            Tab t = tabs.get(i);
            if (title != null && !title.isBlank()) t.title = title;
            t.displayUrl = displayUrl(url);
            if (i == activeIndex) updateChrome();
            return;
        }
    }

    /**
     * The address text is left alone while the field has focus so typing is not overwritten by
     * page events; the star label comes from the bookmark cache.
     */
    private void updateChrome() {
        Tab t = currentTab(); WebView wv = current(); if (t == null || wv == null) return;
        if (!omnibox.hasFocus() && !t.displayUrl.equals(omnibox.getText().toString())) omnibox.setText(t.displayUrl);
        backButton.setEnabled(wv.canGoBack()); forwardButton.setEnabled(wv.canGoForward());
        starButton.setText(bookmarkUrls.contains(t.displayUrl) ? "SAVED" : "STAR");
        tabsButton.setText(String.valueOf(tabs.size()));
    }

    private void navigate(String raw) {
        WebView wv = current(); if (wv == null) return;
        String url = raw == null ? "" : raw.trim(); if (url.isEmpty()) return;
        if (url.equalsIgnoreCase("basyanet://home") || url.equals(HOME_FILE)) { url = HOME_FILE; }
        else if (url.equalsIgnoreCase("basyanet://privacy") || url.equals(PRIVACY_FILE)) { url = PRIVACY_FILE; }
        else if (url.matches("(?i)^https?://.*")) { }
        else if (url.matches("(?i)^([a-z0-9.-]+\\.[a-z]{2,}|\\d{1,3}(\\.\\d{1,3}){3})([/:?#].*)?$")) { url = "https://" + url; }
        else url = searchUrl(url);
        wv.loadUrl(url);
    }

    /**
     * The query is percent-encoded, so "a b" is appended as "a%20b".
     */
    private String searchUrl(String query) { return searchBase() + Uri.encode(query); }
    /**
     * Any engine value other than the two named ones uses the Google URL, which is also the
     * default.
     */
    private String searchBase() { String e=prefs.getString("search_engine","Google"); return "DuckDuckGo".equals(e)?"https://duckduckgo.com/?q=":"Bing".equals(e)?"https://www.bing.com/search?q=":"https://www.google.com/search?q="; }
    /**
     * Returns the form action without a query parameter, since the home page's search form
     * supplies its own field.
     */
    private String searchAction() { String e=prefs.getString("search_engine","Google"); return "DuckDuckGo".equals(e)?"https://duckduckgo.com/":"Bing".equals(e)?"https://www.bing.com/search":"https://www.google.com/search"; }

    /**
     * A missing key or text that does not parse as a JSON array yields an empty array.
     */
    private JSONArray array(String key) { try { return new JSONArray(prefs.getString(key, "[]")); } catch (Exception ignored) { return new JSONArray(); } }
    /**
     * apply() writes in the background; every bookmark or history save is followed by
     * SyncManager.scheduleSync.
     */
    private void saveArray(String key, JSONArray array) { prefs.edit().putString(key, array.toString()).apply(); SyncManager.scheduleSync(this); }
    /**
     * Entries that are not objects are skipped; an object without "url" adds an empty string.
     */
    private void reloadBookmarkCache() { bookmarkUrls.clear(); JSONArray a=array("bookmarks"); for (int i=0;i<a.length();i++) { JSONObject o=a.optJSONObject(i); if (o!=null) bookmarkUrls.add(o.optString("url")); } }

    private void toggleBookmark() {
        Tab tab = currentTab(); if (tab == null || tab.displayUrl == null || tab.displayUrl.isBlank()) return;
        String url = tab.displayUrl;
        JSONArray old=array("bookmarks"), fresh=new JSONArray(); boolean exists=bookmarkUrls.remove(url);
        for (int i=0;i<old.length();i++) { JSONObject o=old.optJSONObject(i); if (o!=null && !url.equals(o.optString("url"))) fresh.put(o); }
        if (!exists) {
            JSONObject b=new JSONObject(); try { b.put("url", url); b.put("title", tab.title); b.put("time", System.currentTimeMillis()); } catch (Exception ignored) {}
            JSONArray withNew=new JSONArray(); withNew.put(b); for (int i=0;i<fresh.length();i++) withNew.put(fresh.optJSONObject(i)); fresh=withNew; bookmarkUrls.add(url);
        }
        saveArray("bookmarks", fresh); updateChrome(); toast(exists ? "Bookmark removed" : "Bookmark saved");
    }

    /**
     * Only pages loaded in the active tab are recorded, and bundled asset pages are skipped. The
     * new visit goes first, older entries for the same URL are dropped, and the list is cut at
     * 1000 entries including the new one.
     */
    protected void recordHistory(WebView wv, String url, String title) {
        if (wv != current() || url == null || url.startsWith("file:///android_asset/")) return;
        JSONArray old=array("history"), fresh=new JSONArray(); JSONObject o=new JSONObject();
        try { o.put("url", url); o.put("title", title == null ? url : title); o.put("time", System.currentTimeMillis()); fresh.put(o); } catch (Exception ignored) {}
        for (int i=0;i<old.length() && fresh.length()<1000;i++) { JSONObject x=old.optJSONObject(i); if (x!=null && !url.equals(x.optString("url"))) fresh.put(x); }
        saveArray("history", fresh);
    }

    /**
     * Items are dispatched by id, not position; the account item has id 12 but order 9, so it sits
     * before Settings.
     */
    private void showMenu() {
        PopupMenu popup = new PopupMenu(this, menuButton);
        popup.getMenu().add(0,1,0,"New tab"); popup.getMenu().add(0,2,1,"New Secure window"); popup.getMenu().add(0,3,2,"Bookmarks"); popup.getMenu().add(0,4,3,"History"); popup.getMenu().add(0,5,4,"Reload"); popup.getMenu().add(0,6,5,"Find in page"); popup.getMenu().add(0,7,6,"Downloads"); popup.getMenu().add(0,8,7,"Share page"); popup.getMenu().add(0,9,8,"Privacy & legal"); popup.getMenu().add(0,12,9,"BasyaNet Account"); popup.getMenu().add(0,10,10,"Settings"); popup.getMenu().add(0,11,11,"Close tab");
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: newTab(HOME_FILE,true); return true;
                case 2: startActivity(new Intent(this, SecureActivity.class)); return true;
                case 3: showSaved("Bookmarks","bookmarks",true); return true;
                case 4: showSaved("History","history",false); return true;
                case 5: { WebView w=current(); if(w!=null)w.reload(); return true; }
                case 6: showFindInPage(); return true;
                case 7: startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); return true;
                case 8: sharePage(); return true;
                case 9: newTab(PRIVACY_FILE,true); return true;
                case 10: startActivity(new Intent(this, SettingsActivity.class)); return true;
                case 11: closeTab(activeIndex); return true;
                case 12: startActivity(new Intent(this, AccountActivity.class)); return true;
            }
            return false;
        });
        popup.show();
    }

    /**
     * The dialog searches the view that was active when it opened; findAllAsync highlights every
     * match there.
     */
    private void showFindInPage() {
        WebView wv=current(); if(wv==null) return;
        EditText input=new EditText(this); input.setSingleLine(true); input.setHint("Text on this page"); input.setPadding(dp(18),0,dp(18),0);
        new AlertDialog.Builder(this).setTitle("Find in page").setView(input).setPositiveButton("Find", (d,w) -> { String q=input.getText().toString().trim(); if(!q.isEmpty()) wv.findAllAsync(q); }).setNegativeButton("Cancel", null).show();
        input.requestFocus();
    }

    /**
     * One row per tab with open and close buttons. Each action dismisses the dialog, because
     * closing shifts positions and rows left open would then point at the wrong tabs.
     */
    private void showTabs() {
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(8),dp(4),dp(8),dp(4));
        ScrollView scroll=new ScrollView(this); scroll.addView(box);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Open tabs").setView(scroll).setNegativeButton("Done",null).create();
        for (int i=0;i<tabs.size();i++) {
            LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            Button open=new Button(this); open.setAllCaps(false); open.setText((i==activeIndex ? "Current - " : "") + tabs.get(i).title); open.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); open.setSingleLine(true); open.setLayoutParams(new LinearLayout.LayoutParams(0, dp(54), 1)); final int tabPosition = i;
            Button close=iconButton("X", "Close tab", 52); open.setOnClickListener(v -> { activateTab(tabPosition); dialog.dismiss(); }); close.setOnClickListener(v -> { closeTab(tabPosition); dialog.dismiss(); });
            row.addView(open); row.addView(close); box.addView(row);
        }
        Button add=new Button(this); add.setAllCaps(false); add.setText("+ New tab"); add.setOnClickListener(v -> { newTab(HOME_FILE,true); dialog.dismiss(); }); box.addView(add);
        dialog.show();
    }

    /**
     * Each row shows the title (or the URL if none) over the URL; tapping opens it in the active
     * tab. The positive button manages bookmarks, or for history removes the key, schedules a sync
     * and confirms.
     */
    private void showSaved(String title, String key, boolean bookmarks) {
        JSONArray a=array(key); if(a.length()==0) { toast("No " + title.toLowerCase() + " yet"); return; }
        CharSequence[] items=new CharSequence[a.length()];
        for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); items[i]=o.optString("title", o.optString("url")) + "\n" + o.optString("url"); }
        new AlertDialog.Builder(this).setTitle(title).setItems(items, (d,w)->{JSONObject o=a.optJSONObject(w); if(o!=null)navigate(o.optString("url"));})
        .setPositiveButton(bookmarks?"Manage":"Clear", (d,w)->{ if(bookmarks)manageBookmarks(); else { prefs.edit().remove("history").apply(); SyncManager.scheduleSync(this); toast("History cleared"); } })
        .setNegativeButton("Close", null).show();
    }

    /**
     * Removes the entry at the tapped position from the array read when the dialog opened, then
     * rebuilds the cache so the star label matches.
     */
    private void manageBookmarks() {
        JSONArray a=array("bookmarks"); if(a.length()==0)return; CharSequence[] items=new CharSequence[a.length()];
        for(int i=0;i<a.length();i++) items[i]=a.optJSONObject(i).optString("title", a.optJSONObject(i).optString("url"));
        new AlertDialog.Builder(this).setTitle("Remove bookmark").setItems(items,(d,which)->{JSONArray n=new JSONArray(); for(int i=0;i<a.length();i++) if(i!=which) n.put(a.optJSONObject(i)); saveArray("bookmarks",n); reloadBookmarkCache(); updateChrome(); toast("Bookmark removed");}).show();
    }

    /**
     * Shares the displayed URL, which for bundled pages is the pseudo address.
     */
    private void sharePage(){ Tab t=currentTab(); if(t==null)return; Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT,t.displayUrl); startActivity(Intent.createChooser(i,"Share page")); }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Queues the file with the page's user agent into the public Downloads folder under a name
     * guessed from the URL, Content-Disposition and MIME type. If building or queuing fails, the
     * URL is handed to another app; if that also fails, an error toast is shown.
     */
    private void download(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimeType);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
            ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request); toast("Download started");
        } catch (Exception error) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) { toast("Could not download file"); } }
    }

    /**
     * The site is asked about in-app first. On Allow, only the camera or microphone permissions
     * still missing are requested from the system; if none are missing, the whole requested
     * resource set is granted at once.
     */
    private void askWebPermission(PermissionRequest request) {
        new AlertDialog.Builder(this).setTitle("Website permission").setMessage("Allow this site to use the camera or microphone?")
        .setPositiveButton("Allow", (d,w) -> {
            pendingWebPermission=request; ArrayList<String> needed=new ArrayList<>();
            for(String r:request.getResources()){ if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)&&checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.CAMERA); if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.RECORD_AUDIO);}
            if(needed.isEmpty()) { request.grant(request.getResources()); pendingWebPermission=null; } else requestPermissions(needed.toArray(new String[0]), WEB_PERMISSION);
        }).setNegativeButton("Deny", (d,w)->request.deny()).show();
    }

    /**
     * The final false passed to invoke means the choice is not retained for the origin, so the
     * site is asked again next time.
     */
    private void askGeolocation(String origin, GeolocationPermissions.Callback callback){
        new AlertDialog.Builder(this).setTitle("Location permission").setMessage("Allow this site to use your location?")
        .setPositiveButton("Allow", (d,w)->{ if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) callback.invoke(origin,true,false); else { pendingGeoOrigin=origin; pendingGeoCallback=callback; requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GEO_PERMISSION); }})
        .setNegativeButton("Deny", (d,w)->callback.invoke(origin,false,false)).show();
    }

    /**
     * The web request is granted only when every returned result is a grant; geolocation uses the
     * first result, and an empty result array counts as denied. Pending fields are cleared so each
     * request is answered once.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){ super.onRequestPermissionsResult(requestCode,permissions,results); boolean ok=true; for(int r:results) ok&=r==PackageManager.PERMISSION_GRANTED; if(requestCode==WEB_PERMISSION && pendingWebPermission!=null){ PermissionRequest r=pendingWebPermission; if(ok) r.grant(r.getResources()); else r.deny(); pendingWebPermission=null;} if(requestCode==GEO_PERMISSION && pendingGeoCallback!=null){ pendingGeoCallback.invoke(pendingGeoOrigin, results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED,false); pendingGeoCallback=null; pendingGeoOrigin=null; } }
    /**
     * parseResult turns a cancelled pick into null, which the page treats as no file chosen.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode==FILE_CHOOSER&&fileCallback!=null){ fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode,data)); fileCallback=null; } }
    /**
     * Re-applies theme, runtime settings, bookmark cache and local page styling. A clear request
     * counter above the handled counter clears cache, history and form data in every tab, then
     * stores it as handled: request 5 and handled 3 clear once and set handled to 5.
     */
    @Override protected void onResume(){ super.onResume(); if(root==null)return; reloadBookmarkCache(); applyUiTheme(); for(Tab t:tabs) applyRuntimeSettings(t.webView); WebView wv=current(); if(wv!=null) { wv.onResume(); applyLocalPageTheme(wv, wv.getUrl()); } long clear=prefs.getLong("clear_request",0), handled=prefs.getLong("clear_handled",0); if(clear>handled){for(Tab t:tabs){t.webView.clearCache(true);t.webView.clearHistory();t.webView.clearFormData();} prefs.edit().putLong("clear_handled",clear).apply();} SyncManager.syncIfDue(this); }
    /**
     * The active view is paused before the activity; background views were already paused by
     * activateTab.
     */
    @Override protected void onPause(){ WebView wv=current(); if(wv!=null) wv.onPause(); super.onPause(); }
    /**
     * Ctrl+L focuses the address, Ctrl+T opens a tab, Ctrl+W closes the active one, Ctrl+R
     * reloads, and Alt+Left or Alt+Right move through history; other keys go to the default
     * handler.
     */
    @Override public boolean onKeyDown(int code,KeyEvent e){ if(e.isCtrlPressed()){ if(code==KeyEvent.KEYCODE_L){omnibox.requestFocus();omnibox.selectAll();return true;} if(code==KeyEvent.KEYCODE_T){newTab(HOME_FILE,true);return true;} if(code==KeyEvent.KEYCODE_W){closeTab(activeIndex);return true;} if(code==KeyEvent.KEYCODE_R){WebView w=current();if(w!=null)w.reload();return true;} } if(e.isAltPressed()&&code==KeyEvent.KEYCODE_DPAD_LEFT){WebView w=current();if(w!=null&&w.canGoBack())w.goBack();return true;} if(e.isAltPressed()&&code==KeyEvent.KEYCODE_DPAD_RIGHT){WebView w=current();if(w!=null&&w.canGoForward())w.goForward();return true;} return super.onKeyDown(code,e); }
    /**
     * Back walks page history first and only falls back to the default behaviour when the page has
     * none.
     */
    @Override public void onBackPressed(){ WebView w=current(); if(w!=null&&w.canGoBack())w.goBack(); else super.onBackPressed(); }
    /**
     * Every view is stopped, blanked and destroyed before the activity goes away.
     */
    @Override protected void onDestroy(){ for(Tab t:tabs){t.webView.stopLoading();t.webView.loadUrl("about:blank");t.webView.destroy();} super.onDestroy(); }

    /**
     * title and displayUrl hold placeholders until the first page callbacks replace them; the view
     * is fixed for the tab's lifetime.
     */
    private static class Tab { final WebView webView; String title="New tab"; String displayUrl="basyanet://home"; Tab(WebView wv){webView=wv;} }
}
