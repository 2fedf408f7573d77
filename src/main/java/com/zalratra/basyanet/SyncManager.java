/*
 * Syncs bookmarks, history, the theme and the last clear-browsing request between the device's
 * prefs and an account server over HTTP, using a bearer token stored at sign-in. Every sync goes
 * through post, which debounces onto one lazily started background thread. sync GETs the account
 * data, merges it with the local data, PUTs the result and writes it back locally only after the
 * PUT succeeds. merge relies on the URL lists saved after the last good sync to tell an entry
 * removed on one side from one newly added on the other.
 */
package com.zalratra.basyanet;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps bookmarks, history, the theme and clear requests in step with the account server. The
 * account and the server's address ("sync_server") live in the prefs; signed out, nothing syncs.
 */
public final class SyncManager {
    /**
     * DELAY is the debounce in milliseconds; DUE is 15 minutes, the age after which syncIfDue
     * starts a sync.
     */
    private static final long DELAY = 2000, DUE = 15 * 60 * 1000;
    /**
     * Prefs keys that make up the theme; they are sent, compared and replaced as one unit.
     */
    private static final String[] THEME_KEYS = {"theme_preset", "custom_accent", "custom_background", "custom_surface", "custom_field", "custom_text", "custom_muted"};
    /**
     * Created on first use and kept for the life of the process.
     */
    private static Handler worker;

    private SyncManager() {}

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("basyanet_mobile", Context.MODE_PRIVATE); }
    static boolean isSignedIn(Context c) { return prefs(c).getString("account_token", null) != null; }
    static String email(Context c) { return prefs(c).getString("account_email", ""); }

    /**
     * A sync runs on the sync thread shortly after the last of a burst of changes.
     */
    static void scheduleSync(Context c) { post(c, DELAY); }
    /**
     * last_sync is 0 before any sync, so the first call always posts. With the last sync 10
     * minutes ago, 600000 ms is not above 900000 and nothing is posted.
     */
    static void syncIfDue(Context c) { if (System.currentTimeMillis() - prefs(c).getLong("last_sync", 0) > DUE) post(c, 0); }

    /**
     * Synchronized so the worker is created only once even when the sign-in thread and another
     * caller post at the same time.
     */
    private static synchronized void post(Context c, long delay) {
        if (!isSignedIn(c)) return;
        if (worker == null) { HandlerThread thread = new HandlerThread("basyanet-sync"); thread.start(); worker = new Handler(thread.getLooper()); }
        // The application context is kept rather than the caller's, since the task may run after
        // an activity is gone.
        Context app = c.getApplicationContext();
        // Drops any sync still waiting, so of several changes within two seconds only the last
        // one's sync runs; a delay of 0 also replaces a waiting delayed sync.
        worker.removeCallbacksAndMessages(null);
        worker.postDelayed(() -> sync(app), delay);
    }

    /**
     * Runs off the main thread. Returns false when the server refuses the email and password and
     * throws when it can't be reached; a sign-in that succeeds stores the account and starts a sync.
     */
    static boolean signIn(Context c, String email, String password) throws IOException {
        // Sent as a form body with both values URL-encoded; the response body is taken as the
        // token.
        String token = request(c, "POST", "/signin", null, "email=" + Uri.encode(email) + "&password=" + Uri.encode(password));
        if (token == null) return false;
        // Trimmed so whitespace around the body doesn't end up in the Authorization header.
        prefs(c).edit().putString("account_email", email).putString("account_token", token.trim()).apply();
        post(c, 0);
        return true;
    }

    /**
     * Clears the sync baselines along with the account, so a later sign-in merges as if nothing
     * had been synced. A sync already queued still runs but finds no token and returns without a
     * request.
     */
    static void signOut(Context c) { prefs(c).edit().remove("account_email").remove("account_token").remove("last_sync").remove("synced_bookmarks").remove("synced_history").apply(); }

    /**
     * Runs on the sync thread only. Reads the account's data, merges it with the device's and
     * stores the result on both sides. A server that can't be reached or refuses leaves the
     * device's data as it is.
     */
    private static void sync(Context c) {
        SharedPreferences p = prefs(c);
        String token = p.getString("account_token", null);
        try {
            String answer = token == null ? null : request(c, "GET", "/data", token, null);
            if (answer == null) return;
            // The local theme is gathered with its timestamp, 0 when never changed, plus only the
            // keys that are set.
            JSONObject remote = new JSONObject(answer), theme = new JSONObject().put("theme_updated_at", p.getLong("theme_updated_at", 0));
            for (String key : THEME_KEYS) if (p.contains(key)) theme.put(key, p.getString(key, null));
            // The theme with the newer change wins as a whole.
            JSONObject other = remote.optJSONObject("theme");
            // On a tie the local theme stays, since only a strictly newer remote timestamp
            // replaces it.
            if (other != null && other.optLong("theme_updated_at") > theme.optLong("theme_updated_at")) theme = other;
            // The later clear request of the two sides applies to both, and history older than it
            // is dropped in the merge.
            long clear = Math.max(p.getLong("clear_request", 0), remote.optLong("clear_request"));
            // Bookmarks use a floor of 0 and no cap; history keeps at most 1000 entries and drops
            // anything older than the clear request.
            JSONArray bookmarks = merge(new JSONArray(p.getString("bookmarks", "[]")), remote.optJSONArray("bookmarks"), p.getString("synced_bookmarks", "[]"), 0, Integer.MAX_VALUE);
            JSONArray history = merge(new JSONArray(p.getString("history", "[]")), remote.optJSONArray("history"), p.getString("synced_history", "[]"), clear, 1000);
            JSONObject merged = new JSONObject().put("bookmarks", bookmarks).put("history", history).put("theme", theme).put("clear_request", clear);
            // A refused PUT returns before anything local is written, so the synced lists still
            // describe the last good sync and no local entry is later mistaken for one the server
            // removed.
            if (request(c, "PUT", "/data", token, merged.toString()) == null) return;
            // The merged URL lists become the baseline for the next merge's removal check;
            // last_sync feeds syncIfDue.
            SharedPreferences.Editor e = p.edit().putString("bookmarks", bookmarks.toString()).putString("history", history.toString())
                    .putString("synced_bookmarks", new JSONArray(urls(bookmarks)).toString()).putString("synced_history", new JSONArray(urls(history)).toString())
                    .putLong("theme_updated_at", theme.optLong("theme_updated_at")).putLong("clear_request", clear).putLong("last_sync", System.currentTimeMillis());
            // Theme keys absent from the winning theme are removed locally, so a remote theme
            // fully replaces the local one.
            for (String key : THEME_KEYS) if (theme.has(key)) e.putString(key, theme.getString(key)); else e.remove(key);
            e.apply();
        } catch (IOException | JSONException ignored) {
            // The next sync tries again.
        }
    }

    /**
     * One entry per URL, newest first. An entry that was synced last time and is now missing on
     * either side was removed there and stays removed; of the others the newer "time" wins, and
     * entries older than notBefore are dropped.
     */
    private static JSONArray merge(JSONArray mine, JSONArray theirs, String synced, long notBefore, int max) throws JSONException {
        // A server with no list of this kind counts as having an empty one.
        if (theirs == null) theirs = new JSONArray();
        // synced holds plain URL strings while mine and theirs hold entry objects; urls reads both
        // shapes.
        HashSet<String> wasSynced = urls(new JSONArray(synced)), inMine = urls(mine), inTheirs = urls(theirs);
        HashMap<String, JSONObject> kept = new HashMap<>();
        for (JSONArray side : new JSONArray[]{mine, theirs}) for (int i = 0; i < side.length(); i++) {
            // Entries that aren't objects are skipped.
            JSONObject o = side.optJSONObject(i); if (o == null) continue;
            String url = o.optString("url"); JSONObject k = kept.get(url);
            // A URL in the last synced list that one side deleted is absent from that side, so its
            // copy from the other is skipped. With notBefore 20, an entry at time 15 is dropped
            // and one at 30 kept; a missing time counts as 0.
            if ((wasSynced.contains(url) && !(inMine.contains(url) && inTheirs.contains(url))) || o.optLong("time") < notBefore) continue;
            // Only a strictly newer time replaces, so on equal times the copy from mine, read
            // first, stays.
            if (k == null || o.optLong("time") > k.optLong("time")) kept.put(url, o);
        }
        ArrayList<JSONObject> list = new ArrayList<>(kept.values());
        // Sorted by time descending so the cap below keeps the newest entries.
        list.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && i < max; i++) out.put(list.get(i));
        return out;
    }

    /**
     * The URLs of a list of entries, or of a list of URLs.
     */
    private static HashSet<String> urls(JSONArray a) { HashSet<String> out = new HashSet<>(); for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); out.add(o != null ? o.optString("url") : a.optString(i)); } return out; }

    /**
     * Returns the answer's body, or null when the server refuses.
     */
    private static String request(Context c, String method, String path, String token, String body) throws IOException {
        // The base address is read on every call, so a changed sync_server applies to the next
        // request.
        HttpURLConnection http = (HttpURLConnection) new URL(prefs(c).getString("sync_server", "http://localhost:8642") + path).openConnection();
        try {
            // Exceeding either timeout throws an IOException, which callers handle like an
            // unreachable server.
            http.setConnectTimeout(5000);
            http.setReadTimeout(10000);
            http.setRequestMethod(method);
            if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
            // Only requests with a body open the output stream, and it is closed before the
            // response code is read.
            if (body != null) { http.setDoOutput(true); try (OutputStream out = http.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); } }
            // Any status other than 200, other 2xx codes included, counts as a refusal.
            if (http.getResponseCode() != 200) return null;
            // Lines are joined with newlines, so a final line break is not kept.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) { return in.lines().collect(Collectors.joining("\n")); }
        } finally { http.disconnect(); }
    }
}
