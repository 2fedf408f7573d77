/*
 * Runs the main browser in a window marked secure that records no visited pages.
 */
package com.zalratra.basyanet;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * A browsing window like the main one whose screen the system can't capture and whose pages go to
 * no history.
 */
public class SecureActivity extends MainActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        // Set before the inherited onCreate runs, so the window carries the flag from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
    }

    @Override protected void recordHistory(WebView wv, String url, String title) {}
}
