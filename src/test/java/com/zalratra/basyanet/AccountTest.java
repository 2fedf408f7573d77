/*
 * Tests the account screen and SyncManager under Robolectric against a local HTTP server started
 * fresh for each test, whose port is written into the sync_server pref first. Syncs are driven by
 * hand: sync() schedules one, moves the Robolectric clock past the debounce and idles the sync
 * thread's looper. Two devices are simulated on one prefs file by swapping its whole contents in
 * and out, so the server is the only state they share.
 */
package com.zalratra.basyanet;

import static com.zalratra.basyanet.BrowserTest.button;
import static com.zalratra.basyanet.BrowserTest.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountServer;

/**
 * Jobs 21 and 22: the account screen and the sync, against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same prefs file SyncManager reads, so edits here are what the app sees.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("basyanet_mobile", Context.MODE_PRIVATE);
    private HttpServer server;

    @Before public void startServer() throws Exception {
        // The port is read back from the running server, so no fixed port is assumed.
        server = AccountServer.start(0);
        prefs.edit().putString("sync_server", "http://localhost:" + server.getAddress().getPort()).commit();
    }

    @After public void stopServer() { server.stop(0); }

    /**
     * Fills the first two fields, which buildUi adds as email then password, and presses Sign in.
     */
    private void signIn(AccountActivity account, String email, String password, String answer) throws Exception {
        views(account, EditText.class).get(0).setText(email);
        views(account, EditText.class).get(1).setText(password);
        button(account, "Sign in").performClick();
        // Sign-in finishes on another thread, so this polls up to 400 times 10 ms, idling the main
        // looper each time so runOnUiThread work runs; the assert then reports whichever toast
        // came last.
        for (int i = 0; i < 400 && !answer.equals(ShadowToast.getTextOfLatestToast()); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(answer, ShadowToast.getTextOfLatestToast());
    }

    @Test public void signsInShowsWhoAndSignsOut() throws Exception {
        // start is called by hand because JUnit runs @Before only on this class's own instance.
        BrowserTest browser = new BrowserTest();
        browser.start();
        browser.menu(12);
        AccountActivity account = browser.next(AccountActivity.class);
        // An empty password is refused before any request is made.
        signIn(account, "ann@example.com", "", "Enter your email and password");
        signIn(account, "ann@example.com", "secret", "Signed in");
        boolean shown = false;
        // The signed-in screen is a rebuilt view tree, found again by walking the decor view.
        for (TextView t : views(account, TextView.class)) shown |= t.getText().toString().equals("Signed in as ann@example.com");
        assertTrue(shown);
        browser.menu(10);
        SettingsActivity settings = browser.next(SettingsActivity.class);
        // Settings labels its account button with the signed-in email and opens this screen from
        // it.
        button(settings, "BasyaNet Account - ann@example.com").performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Sign-out rebuilds the form, so the next signIn finds fields and a Sign in button again.
        button(account, "Sign out").performClick();
        assertFalse(SyncManager.isSignedIn(context));
        signIn(account, "ann@example.com", "wrong", "Wrong email or password");
    }

    /** Swaps the device: stores this one's prefs and puts the other's in their place. */
    private Map<String, ?> device(Map<String, ?> other) {
        // A copy, so clearing the prefs below can't change the snapshot being returned.
        Map<String, ?> mine = new HashMap<>(prefs.getAll());
        SharedPreferences.Editor editor = prefs.edit().clear();
        // Long values go back as longs; all others are restored as strings.
        other.forEach((key, value) -> { if (value instanceof Long) editor.putLong(key, (Long) value); else editor.putString(key, (String) value); });
        editor.commit();
        return mine;
    }

    private void sync() {
        // Three seconds passes the two-second debounce; idling the looper of the thread named
        // basyanet-sync then runs the due sync.
        SyncManager.scheduleSync(context);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        for (Looper looper : ShadowLooper.getAllLoopers()) if (looper.getThread().getName().equals("basyanet-sync")) shadowOf(looper).idle();
    }

    /**
     * URLs of a stored list in order, joined by spaces, so order and content are checked in one
     * string.
     */
    private String urls(String key) throws Exception {
        JSONArray list = new JSONArray(prefs.getString(key, "[]"));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.length(); i++) out.append(list.getJSONObject(i).getString("url")).append(' ');
        return out.toString().trim();
    }

    @Test public void twoDevicesEndUpWithTheSameData() throws Exception {
        // Times 1, 2 and 4 make merged lists sort z, y, x, newest first.
        String x = "{\"url\":\"https://x.example/\",\"time\":1}", y = "{\"url\":\"https://y.example/\",\"time\":2}", z = "{\"url\":\"https://z.example/\",\"time\":4}";
        // Device B starts with only the sync_server pref written by startServer.
        Map<String, ?> b = new HashMap<>(prefs.getAll());
        prefs.edit().putString("bookmarks", "[" + y + "," + x + "]").commit();
        assertTrue(SyncManager.signIn(context, "ann@example.com", "secret"));
        sync();
        // A's state is saved into a and B's put in place; B then signs in and pulls y and x.
        Map<String, ?> a = device(b);
        assertTrue(SyncManager.signIn(context, "ann@example.com", "secret"));
        sync();
        assertEquals("https://y.example/ https://x.example/", urls("bookmarks"));
        b = device(a);
        // Back on A: it adds z, a history entry at time 3 and a Dark theme stamped 10.
        prefs.edit().putString("bookmarks", "[" + z + "," + y + "," + x + "]").putString("history", "[{\"url\":\"https://h.example/\",\"time\":3}]")
                .putString("theme_preset", "Dark").putLong("theme_updated_at", 10).commit();
        sync();
        a = device(b);
        // On B, y is deleted. It is in B's synced list and now missing locally, so it is dropped
        // though the server still has it, while z from A comes in and the theme stamped 10 beats
        // B's 0.
        prefs.edit().putString("bookmarks", "[" + x + "]").commit();
        sync();
        assertEquals("https://z.example/ https://x.example/", urls("bookmarks"));
        assertEquals("https://h.example/", urls("history"));
        assertEquals("Dark", prefs.getString("theme_preset", null));
        // B clears history with request time 20, so the server keeps no history older than that.
        prefs.edit().remove("history").putLong("clear_request", 20).commit();
        sync();
        b = device(a);
        // On A, the entries at 15 and 3 predate the clear request 20 and are dropped, leaving only
        // 30; y, still local on A, was synced and is gone from the server, so it goes too.
        prefs.edit().putString("history", "[{\"url\":\"https://later.example/\",\"time\":30},{\"url\":\"https://g.example/\",\"time\":15},{\"url\":\"https://h.example/\",\"time\":3}]").commit();
        sync();
        assertEquals("https://z.example/ https://x.example/", urls("bookmarks"));
        assertEquals("https://later.example/", urls("history"));
        assertEquals(20, prefs.getLong("clear_request", 0));
        // B pulls A's last upload, after which every synced key matches across both devices.
        a = device(b);
        sync();
        for (String key : new String[]{"bookmarks", "history", "theme_preset", "theme_updated_at", "clear_request"}) assertEquals(key, a.get(key), prefs.getAll().get(key));
    }

    @Test public void refusedOrUnreachableSyncLeavesTheData() throws Exception {
        // The first sync records an empty synced_bookmarks baseline.
        assertTrue(SyncManager.signIn(context, "ann@example.com", "secret"));
        sync();
        String token = prefs.getString("account_token", null);
        // With an unknown token the server refuses and the local data stays as it is.
        prefs.edit().putString("bookmarks", "[{\"url\":\"https://x.example/\",\"time\":1}]").putString("account_token", "unknown").commit();
        sync();
        prefs.edit().putString("account_token", token).commit();
        // With the server stopped the connection fails with an IOException that sync swallows.
        server.stop(0);
        sync();
        assertEquals("https://x.example/", urls("bookmarks"));
        // Neither failed sync marked the local bookmark as synced.
        assertEquals("[]", prefs.getString("synced_bookmarks", null));
    }
}
