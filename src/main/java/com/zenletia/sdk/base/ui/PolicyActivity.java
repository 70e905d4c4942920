/*
 * Builds its screen in code: a padded title line above a WebView that loads the given address,
 * with the orientation taken from the starting Intent.
 */
package com.zenletia.sdk.base.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the policy page of extra "url" under extra "title", in the caller's extra "orientation".
 */
public class PolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, UNSPECIFIED leaves the orientation to the system.
        setRequestedOrientation(getIntent().getIntExtra("orientation",
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        // Twelve density-independent pixels in device pixels, e.g. density 2.0 gives 24.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        title.setText(getIntent().getStringExtra("title"));
        layout.addView(title);
        WebView webView = new WebView(this);
        webView.loadUrl(getIntent().getStringExtra("url"));
        // Height 0 with weight 1 lets the WebView take all the height the title leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }
}
