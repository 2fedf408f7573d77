/*
 * Exercises the main browser window, Settings and the secure window under Robolectric, starting
 * from a set-up MainActivity and acting through its real views. Buttons are found by label or
 * content description, popup menu items are picked by id, and WebView callbacks are invoked
 * directly through the clients the shadows hold. The static helpers walk view trees and are shared
 * with AccountTest. next() builds whichever activity the last action started, so it must follow
 * that action; the dialog helpers act on the latest AlertDialog and then idle the main looper so
 * queued work runs.
 */
package com.zalratra.basyanet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 1 to 20 and 23 of the main window and Settings, driven from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Asset URLs the internal pages load from; the address bar shows them under the basyanet
     * scheme instead.
     */
    static final String HOME = "file:///android_asset/home.html", PRIVACY = "file:///android_asset/privacy.html";
    /**
     * The prefs file the app reads, so values written here apply once the activity picks them up.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("basyanet_mobile", Context.MODE_PRIVATE);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Public so AccountTest can start a browser on its own instance.
     */
    @Before public void start() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Depth-first with each parent before its children, so list order follows layout order and the
     * first EditText is the address bar.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return out;
    }
    /**
     * Starts at the window's decor view, so views inside dialogs, which have their own windows,
     * must be searched from the dialog's view instead.
     */
    static <T extends View> List<T> views(Activity a, Class<T> type) { return views(a.getWindow().getDecorView(), type); }
    static Button button(Activity a, String label) {
        // Content description is checked before text, so icon buttons such as Back are found by
        // their description.
        for (Button b : views(a, Button.class)) if (label.equals(b.getContentDescription()) || label.equals(b.getText().toString())) return b;
        // Fails the test naming the missing label instead of returning null.
        throw new AssertionError("no button " + label);
    }
    /**
     * Reads the colour of the first view under the content frame; the cast fails unless the theme
     * set a plain colour drawable there.
     */
    static int background(Activity a) { return ((ColorDrawable) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * which is a DialogInterface button constant; idling lets the click's main-thread work finish
     * before the test checks it.
     */
    static void click(int which) { ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); idle(); }
    static void clickItem(int index) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index); idle(); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Background tabs are kept hidden, so the one visible WebView is the current tab; null when
     * none is visible.
     */
    WebView web() { for (WebView w : views(activity, WebView.class)) if (w.getVisibility() == View.VISIBLE) return w; return null; }
    EditText omnibox() { return views(activity, EditText.class).get(0); }
    String loaded() { return shadowOf(web()).getLastLoadedUrl(); }
    String tabsLabel() { return button(activity, "Tabs").getText().toString(); }
    /**
     * Types into the address bar and presses Open address, one of three ways it submits.
     */
    void go(String text) { omnibox().setText(text); button(activity, "Open address").performClick(); }
    /**
     * Calls the app's WebViewClient directly, since no real page loads; this is what records
     * history and updates the address bar.
     */
    void finished(String url) { shadowOf(web()).getWebViewClient().onPageFinished(web(), url); }
    String history() { return prefs.getString("history", "[]"); }
    /**
     * Opens the Menu popup and feeds the item with that id to its click listener, as a tap would.
     */
    void menu(int id) {
        button(activity, "Menu").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }
    <T extends Activity> T next(Class<T> type) {
        // The intent is passed on so the new activity gets whatever the app put in it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
    /**
     * Goes to onKeyDown directly with the given meta state, as a keyboard shortcut would arrive.
     */
    void keys(int code, int meta) { activity.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)); }

    @Test public void startsOnOneThemedHomeTab() {
        assertEquals(1, views(activity, WebView.class).size());
        assertEquals(HOME, loaded());
        // The address bar shows the basyanet address while the asset file is what loads.
        assertEquals("basyanet://home", omnibox().getText().toString());
        assertEquals("1", tabsLabel());
        assertEquals(Color.parseColor("#F5F7FB"), background(activity));
    }

    @Test public void addressBarOpensWhatIsTyped() {
        go("example.com");
        assertEquals("https://example.com", loaded());
        omnibox().setText("cats");
        // A single word is searched, and the keyboard's search action submits like the button.
        omnibox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.google.com/search?q=cats", loaded());
        omnibox().setText("basyanet://privacy");
        // Enter is handled on key-up.
        omnibox().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(PRIVACY, loaded());
    }

    @Test public void addressBarRules() {
        // An address that already has a scheme is kept exactly as typed, case included.
        go("HTTP://Example.com/a");
        assertEquals("HTTP://Example.com/a", loaded());
        go("example.co.uk/path?x=1");
        assertEquals("https://example.co.uk/path?x=1", loaded());
        // Surrounding spaces are trimmed and inner ones encoded as %20 in the search query.
        go(" cats and dogs ");
        assertEquals("https://www.google.com/search?q=cats%20and%20dogs", loaded());
        // The internal scheme is matched regardless of case.
        go("BASYANET://HOME");
        assertEquals(HOME, loaded());
        go("basyanet://privacy");
        // Blank input does nothing, so the privacy page stays loaded.
        go("   ");
        assertEquals(PRIVACY, loaded());
    }

    @Test public void navigatesThroughPageHistoryButtonsAndShortcuts() {
        WebView w = web();
        // With a page to go back to, back navigates inside the tab instead of finishing the
        // activity.
        shadowOf(w).setCanGoBack(true);
        button(activity, "Back").performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A key down and up count as one back, so the button, the key and Alt+Left give three
        // goBack calls.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_ALT_ON);
        assertEquals(3, shadowOf(w).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        go("example.com");
        button(activity, "Home").performClick();
        assertEquals(HOME, loaded());
        menu(5);
        // Menu item 5 and Ctrl+R each reload once, giving two.
        keys(KeyEvent.KEYCODE_R, KeyEvent.META_CTRL_ON);
        assertEquals(2, shadowOf(w).getReloadInvocations());
        keys(KeyEvent.KEYCODE_L, KeyEvent.META_CTRL_ON);
        assertTrue(omnibox().hasFocus());
        // Ctrl+T opens a tab and Ctrl+W closes the current one.
        keys(KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON);
        assertEquals("2", tabsLabel());
        keys(KeyEvent.KEYCODE_W, KeyEvent.META_CTRL_ON);
        assertEquals("1", tabsLabel());
    }

    @Test public void opensSwitchesAndClosesTabs() {
        WebView first = web();
        button(activity, "New tab").performClick();
        assertEquals("2", tabsLabel());
        assertNotSame(first, web());
        button(activity, "Tabs").performClick();
        // Tab dialog rows are plain Buttons in layout order; pressing the first returns to the
        // first tab.
        List<Button> rows = views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), Button.class);
        rows.get(0).performClick();
        assertSame(first, web());
        button(activity, "Tabs").performClick();
        // Pressing this row closes a tab, leaving one.
        views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), Button.class).get(3).performClick();
        assertEquals("1", tabsLabel());
        button(activity, "Tabs").performClick();
        // With one tab left, this row opens a new tab on the home page.
        views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), Button.class).get(2).performClick();
        assertEquals("2", tabsLabel());
        assertEquals(HOME, loaded());
        button(activity, "New tab").performClick();
        WebView third = web();
        button(activity, "Tabs").performClick();
        views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), Button.class).get(1).performClick();
        assertSame(third, web());
    }

    /**
     * Transport handed to the app on the latest popUp; the app sets a WebView on it when it
     * accepts the window.
     */
    WebView.WebViewTransport transport;
    /**
     * Calls onCreateWindow as the WebView would for a page-opened window, with the message bound
     * to the main looper; the result says whether the app accepted.
     */
    boolean popUp(boolean userGesture) {
        transport = web().new WebViewTransport();
        return shadowOf(web()).getWebChromeClient().onCreateWindow(web(), false, userGesture, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
    }

    @Test public void tabRules() {
        // Pop-up blocking is on by default, so a window not started by a user gesture is refused
        // and no tab opens.
        assertFalse(popUp(false));
        assertEquals("1", tabsLabel());
        assertTrue(popUp(true));
        assertEquals("2", tabsLabel());
        // The app creates the new tab but loads no URL in it itself.
        assertNull(shadowOf(transport.getWebView()).getLastLoadedUrl());
        prefs.edit().putBoolean("block_popups", false).commit();
        assertTrue(popUp(false));
        // Tabs number 3 here, so five presses reach the cap of 8 and the sixth is refused.
        for (int i = 0; i < 6; i++) button(activity, "New tab").performClick();
        assertEquals("8", tabsLabel());
        // A further press at the cap shows the toast.
        button(activity, "New tab").performClick();
        assertEquals("8", tabsLabel());
        assertEquals("Close a tab before opening another", toast());
        // At the cap even an allowed pop-up is refused and no WebView is handed back.
        assertFalse(popUp(false));
        assertNull(transport.getWebView());
        // Closing all eight tabs leaves a single new home tab rather than an empty window.
        for (int i = 0; i < 8; i++) menu(11);
        assertEquals(1, views(activity, WebView.class).size());
        assertEquals(HOME, loaded());
    }

    @Test public void savesListsOpensAndRemovesBookmarks() {
        // Item 3 lists bookmarks and toasts when there are none.
        menu(3);
        assertEquals("No bookmarks yet", toast());
        go("example.com");
        finished("https://example.com");
        button(activity, "Bookmark").performClick();
        // The Bookmark button reads SAVED for a saved page and STAR otherwise.
        assertEquals("SAVED", button(activity, "Bookmark").getText().toString());
        assertEquals("Bookmark saved", toast());
        button(activity, "Home").performClick();
        menu(3);
        clickItem(0);
        assertEquals("https://example.com", loaded());
        menu(3);
        // The positive button, then item 0, removes that bookmark, and the button goes back to
        // STAR.
        click(DialogInterface.BUTTON_POSITIVE);
        clickItem(0);
        assertEquals("[]", prefs.getString("bookmarks", null));
        assertEquals("STAR", button(activity, "Bookmark").getText().toString());
    }

    @Test public void recordsListsOpensAndClearsHistory() {
        menu(4);
        assertEquals("No history yet", toast());
        go("example.com");
        finished("https://example.com");
        go("example.org");
        finished("https://example.org");
        menu(4);
        // Newest first: item 0 ends with the last visited address and item 1 is the earlier one.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().endsWith("https://example.org"));
        clickItem(1);
        assertEquals("https://example.com", loaded());
        menu(4);
        // The positive button clears all history.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", history());
        assertEquals("History cleared", toast());
    }

    @Test public void historyRules() throws Exception {
        JSONArray full = new JSONArray();
        // 1000 entries fill history to its limit.
        for (int i = 0; i < 1000; i++) full.put(new org.json.JSONObject().put("url", "https://old.example/" + i));
        prefs.edit().putString("history", full.toString()).commit();
        go("example.com");
        finished("https://example.com");
        // Internal pages are not recorded.
        finished(HOME);
        WebView hidden = web();
        button(activity, "New tab").performClick();
        // A page finishing in a background tab is not recorded.
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "https://hidden.example/");
        go("example.org");
        finished("https://example.org");
        // Visiting example.com again moves it to the front instead of adding a second copy.
        go("example.com");
        finished("https://example.com");
        JSONArray saved = new JSONArray(history());
        // Two new URLs were added, so the oldest entries at the end were dropped to keep 1000, and
        // old/0 now sits third.
        assertEquals(1000, saved.length());
        assertEquals("https://example.com", saved.getJSONObject(0).getString("url"));
        assertEquals("https://example.org", saved.getJSONObject(1).getString("url"));
        assertEquals("https://old.example/0", saved.getJSONObject(2).getString("url"));
        assertFalse(history().contains("android_asset") || history().contains("hidden"));
    }

    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        /**
         * Last query passed to findAllAsync; null until one is.
         */
        String found;
        @Implementation protected void findAllAsync(String find) { found = find; }
    }

    @Config(shadows = FindingWebView.class)
    @Test public void findsInPageAndIgnoresBlankQueries() {
        // @Config gives this shadow to every WebView in this test.
        FindingWebView shadow = Shadow.extract(web());
        menu(6);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("  ");
        click(DialogInterface.BUTTON_POSITIVE);
        // A blank query is never searched.
        assertNull(shadow.found);
        menu(6);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(" needle ");
        click(DialogInterface.BUTTON_POSITIVE);
        // The query is trimmed before searching.
        assertEquals("needle", shadow.found);
    }

    @Test public void handsDownloadsToDownloadManager() {
        // An https download goes to DownloadManager and toasts.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", "attachment; filename=a.pdf", "application/pdf", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Download started", toast());
        // An ftp download is not queued but handed to another app as an intent with that address.
        shadowOf(web()).getDownloadListener().onDownloadStart("ftp://example.com/b.pdf", "agent", "", "application/pdf", 10);
        assertEquals(Uri.parse("ftp://example.com/b.pdf"), shadowOf(activity).getNextStartedActivity().getData());
        // Item 7 opens the system downloads list.
        menu(7);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void sharesThePageAddress() {
        go("example.com");
        finished("https://example.com");
        menu(8);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text is the current page address.
        assertEquals("https://example.com", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void opensThemedPrivacyPageInNewTab() {
        // Item 9 opens the privacy page in a second tab.
        menu(9);
        assertEquals("2", tabsLabel());
        assertEquals(PRIVACY, loaded());
        finished(PRIVACY);
        assertEquals("basyanet://privacy", omnibox().getText().toString());
        // Once the page finishes, script run in it carries the theme's background colour.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("background:#F5F7FB"));
    }

    @Test public void homePageSearchesWithTheChosenEngine() throws Exception {
        // Both pages ship as non-empty assets.
        for (String page : new String[]{"home.html", "privacy.html"}) try (InputStream in = activity.getAssets().open(page)) { assertTrue(in.available() > 0); }
        try (InputStream in = activity.getAssets().open("home.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // home.html must hold a form of class search with an input named q, so an engine's
            // action can take the query.
            assertTrue(html.matches("(?s).*<form class=\"search\"[^>]*>[^/]*<input[^>]*name=\"q\".*"));
        }
        prefs.edit().putString("search_engine", "DuckDuckGo").commit();
        finished(HOME);
        // After the home page finishes, injected script points the form's action at the chosen
        // engine.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().matches(".*form.search.*action=.*duckduckgo.com.*"));
    }

    @Test public void handsOtherAppsLinksToTheSystem() {
        // A mailto link is claimed by the app and sent to the system as an intent; true keeps the
        // WebView from loading it.
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "mailto:ann@example.com"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:ann@example.com"), intent.getData());
        // An https link stays in the WebView and starts nothing.
        assertFalse(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "https://example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void asksForSitePermissions() {
        String[] answer = {null};
        // The page asks for video capture, and the app prompts before anything else.
        shadowOf(web()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://example.com"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted " + resources[0]; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Accepting the prompt makes the app request the matching Android permission, here CAMERA.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Only after Android grants it does the app grant the page's resource.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);
        // Location is already held, so accepting the prompt answers the page with no permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(web()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answer[0] = origin + " " + allow);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://example.com true", answer[0]);
    }

    /** The device's WebView parses the picker's answer; Robolectric has none. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PickerResult {
        /**
         * One chosen Uri on RESULT_OK with data, null otherwise; the app passes this to the page's
         * callback.
         */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) { return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null; }
    }

    @Config(shadows = PickerResult.class)
    @Test public void uploadsTheChosenFile() {
        Uri[][] chosen = {null};
        Uri file = Uri.parse("content://files/a.txt");
        // Returning true means the app took the callback and will answer it.
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker's result is routed back through the activity to the callback.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }

    @Test public void appliesSettingsOnReturnAndClearsOnce() {
        // These take effect when the activity resumes; clear_request 5 is a request not yet
        // handled.
        prefs.edit().putBoolean("desktop_site", true).putBoolean("block_popups", false).putString("theme_preset", "Dark").putLong("clear_request", 5).commit();
        controller.pause().resume();
        // Desktop mode switches to a user agent containing X11.
        assertTrue(web().getSettings().getUserAgentString().contains("X11"));
        assertTrue(web().getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(Color.parseColor("#111318"), background(activity));
        // The pending clear request wipes the tab's cache and form data.
        assertTrue(shadowOf(web()).wasClearCacheCalled() && shadowOf(web()).wasClearFormDataCalled());
        button(activity, "New tab").performClick();
        controller.pause().resume();
        // The new tab's WebView is not cleared on the next resume, since that request was already
        // handled.
        assertFalse(shadowOf(web()).wasClearCacheCalled());
    }

    @Test public void malformedCustomColoursFallBack() {
        // A background written without # still parses; fff is rejected.
        prefs.edit().putString("theme_preset", "Custom").putString("custom_background", "102030").putString("custom_text", "fff").commit();
        controller.pause().resume();
        assertEquals(Color.parseColor("#102030"), background(activity));
        // The rejected text colour falls back to a fixed value.
        assertEquals(Color.parseColor("#172033"), omnibox().getCurrentTextColor());
        menu(10);
        // Settings applies the same custom colours.
        assertEquals(Color.parseColor("#102030"), background(next(SettingsActivity.class)));
    }

    @Config(qualifiers = "night")
    @Test public void systemThemeFollowsNightMode() {
        // With no preset chosen the theme follows night mode, giving the same background as the
        // Dark preset.
        assertEquals(Color.parseColor("#111318"), background(activity));
        menu(10);
        assertEquals(Color.parseColor("#111318"), background(next(SettingsActivity.class)));
    }

    @Test public void settingsChooseTheSearchEngine() {
        menu(10);
        SettingsActivity settings = next(SettingsActivity.class);
        // Index 1 of the first spinner changes the engine used for searches.
        views(settings, Spinner.class).get(0).setSelection(1);
        idle();
        go("cats");
        assertEquals("https://duckduckgo.com/?q=cats", loaded());
    }

    @Test public void settingsChooseAndCustomiseTheTheme() {
        menu(10);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Index 2 of the second spinner is the Dark preset, applied to Settings at once.
        views(settings.get(), Spinner.class).get(1).setSelection(2);
        idle();
        assertEquals("Dark", prefs.getString("theme_preset", null));
        assertEquals(Color.parseColor("#111318"), background(settings.get()));
        // A typed hex colour is stored uppercase with #, switches the preset to Custom and stamps
        // theme_updated_at, the timestamp SyncManager compares.
        views(settings.get(), EditText.class).get(0).setText("ff0000");
        assertEquals("#FF0000", prefs.getString("custom_accent", null));
        assertEquals("Custom", prefs.getString("theme_preset", null));
        assertTrue(prefs.getLong("theme_updated_at", 0) > 0);
    }

    @Test public void settingsSwitchDesktopSiteAndPopUpBlocking() {
        menu(10);
        List<Switch> switches = views(next(SettingsActivity.class), Switch.class);
        // The first switch turns desktop mode on; the second turns pop-up blocking off from its
        // default of on.
        switches.get(0).performClick();
        switches.get(1).performClick();
        assertTrue(prefs.getBoolean("desktop_site", false));
        assertFalse(prefs.getBoolean("block_popups", true));
    }

    @Test public void settingsClearBrowsingDataButKeepBookmarks() {
        prefs.edit().putString("history", "[{\"url\":\"https://example.com\"}]").putString("bookmarks", "[{\"url\":\"https://example.org\"}]").commit();
        // A cookie that clearing must remove.
        CookieManager.getInstance().setCookie("https://example.com", "a=b");
        menu(10);
        button(next(SettingsActivity.class), "Clear browsing data").performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", history());
        assertTrue(prefs.getString("bookmarks", "").contains("example.org"));
        // clear_request is stamped, which SyncManager carries to other devices.
        assertTrue(prefs.getLong("clear_request", 0) > 0);
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        assertEquals("Browsing data cleared", toast());
    }

    @Test public void settingsShowAboutAndGoBack() {
        menu(10);
        SettingsActivity settings = next(SettingsActivity.class);
        boolean about = false;
        // The About text begins with the app name and version.
        for (TextView t : views(settings, TextView.class)) about |= t.getText().toString().startsWith("BasyaNet 3.7.6");
        assertTrue(about);
        button(settings, "Back").performClick();
        // Back finishes only Settings.
        assertTrue(settings.isFinishing());
    }

    @Test public void secureWindowKeepsNoHistoryAndBlocksCapture() {
        menu(2);
        SecureActivity secure = next(SecureActivity.class);
        // The secure window carries FLAG_SECURE.
        assertTrue((secure.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebView w = null;
        // The loop keeps the last WebView found.
        for (WebView v : views(secure, WebView.class)) w = v;
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://example.com/");
        // A page finishing in the secure window leaves history empty.
        assertEquals("[]", history());
        finished("https://example.com/");
        // The same page finishing in the main window is recorded, so only the secure window skips
        // history.
        assertTrue(history().contains("example.com"));
    }
}
