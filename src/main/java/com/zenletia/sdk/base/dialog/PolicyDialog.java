/*
 * Shows either a first-run consent dialog or a read-only policy dialog, chosen by firstPolicy.
 * onCreate picks the layout and an HTML asset, converts the HTML to styled text and rewrites its
 * links so that taps go through showPolicyPage. In consent mode, accepting stores a per-channel
 * flag, dismisses the dialog and notifies the SDK listener; rejecting stores false, notifies the
 * listener and calls killApp. showPolicyPage lets the listener handle a page first and otherwise
 * opens PolicyActivity from the owner activity.
 */
package com.zenletia.sdk.base.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.safedk.android.utils.Logger;
import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.base.SdkManager;
import com.zenletia.sdk.base.PermissionManager;
import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.base.log.StreamUtils;
import com.zenletia.sdk.base.ui.PolicyActivity;

import java.io.InputStream;

/**
 * 欢迎/隐私/用户协议界面。
 */
public class PolicyDialog extends BaseDialog {
    /**
     * True selects the consent layout, the first asset and the accept and reject buttons; false
     * selects the second layout, the second asset and a close button.
     */
    private boolean firstPolicy;

    public PolicyDialog(Activity activity, boolean firstPolicy) {
        super(activity);
        // showPolicyPage later needs this activity to build the intent and read its requested
        // orientation.
        setOwnerActivity(activity);
        this.firstPolicy = firstPolicy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key cannot close it, so the user has to use the layout's buttons.
        setCancelable(false);

        setContentView(firstPolicy ? R.layout.zenletia_dialog_policy : R.layout.zenletia_dialog_policy2);
        setMaxWidth((int) DeviceUtils.dpToPx(getContext(), 380));

        int padding = (int) DeviceUtils.dpToPx(getContext(), 35);
        setPadding(padding, padding, padding, padding);

        TextView contentView = findViewById(R.id.zenletia_text);
        // Without this movement method, taps on the ClickableSpans set below would not be
        // delivered.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        // An entry in the policy paths at index 0 or 1 overrides the default asset path. Both are
        // opened from assets.
        String assetPath = firstPolicy ? getPolicyPath(0, "zenletia_base/policy.html") : getPolicyPath(1, "zenletia_base/policy2.html");
        // try-with-resources closes the stream; a missing asset or a read error is only printed,
        // and the text view keeps whatever the layout gave it.
        try (InputStream inputStream = getContext().getAssets().open(assetPath)) {
            StreamUtils streamUtils = new StreamUtils();
            String htmlText = streamUtils.readStream(inputStream);
            Spanned spanned;
            // API 24 and later take a mode flag; legacy mode is used there, and older versions
            // take the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(htmlText);
            }
            contentView.setText(makeLinksClickable(spanned));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (firstPolicy) {
            findViewById(R.id.zenletia_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The consent flag is stored per channel under "policy_" plus the channel
                    // name.
                    String key = "policy_" + AppInfo.getInstance().getChannel();
                    AppInfo.getInstance().putBoolean(key, true);
                    // Dismiss is requested before the listener hears of acceptance.
                    dismiss();
                    SdkManager sdkManager = ((SdkManager) PermissionManager.getInstance());
                    if (sdkManager.getListener() != null) {
                        sdkManager.getListener().onPolicyAccepted();
                    }
                }
            });

            findViewById(R.id.zenletia_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = "policy_" + AppInfo.getInstance().getChannel();
                    AppInfo.getInstance().putBoolean(key, false);
                    SdkManager sdkManager = ((SdkManager) PermissionManager.getInstance());
                    if (sdkManager.getListener() != null) {
                        sdkManager.getListener().onPolicyRejected();
                    }
                    // Runs after the listener call, so any work the listener does has to finish
                    // within that call.
                    DeviceUtils.killApp();
                }
            });
        } else {
            findViewById(R.id.zenletia_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Replaces each URLSpan with a ClickableSpan so taps go to showPolicyPage instead of the default
     * URL handling.
     */
    private CharSequence makeLinksClickable(Spanned text) {
        // The copy keeps the text and its other spans, while the original supplies each link's
        // positions and flags.
        final SpannableStringBuilder linked = new SpannableStringBuilder(text);
        // linkify the text
        final int end = text.length();
        URLSpan[] spans = text.getSpans(0, end, URLSpan.class);

        if (spans != null && spans.length > 0) {
            for (URLSpan span : spans) {
                int flag = text.getSpanFlags(span);
                int start = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                final String url = span.getURL();

                // The link text is read before the span is swapped; it becomes the page title for
                // links other than the two reserved ones.
                final CharSequence str = linked.subSequence(start, spanEnd);
                linked.removeSpan(span);
                linked.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Two reserved href values map to fixed service and privacy pages built
                        // from the package name, with localized titles; any other href is opened
                        // as it is.
                        if ("ServiceAgreement".equals(url)) {
                            String httpUrl = "http://api.sdk-vendor.example/html/service?package=" + getContext().getPackageName();
                            String title = getContext().getString(R.string.zenletia_policy1);
                            showPolicyPage(title, httpUrl);
                        } else if ("PrivacyPolicy".equals(url)) {
                            String httpUrl = "http://api.sdk-vendor.example/html/privacy?package=" + getContext().getPackageName();
                            String title = getContext().getString(R.string.zenletia_policy2);
                            showPolicyPage(title, httpUrl);
                        } else {
                            showPolicyPage(str.toString(), url);
                        }
                    }
                }, start, spanEnd, flag);
            }
        }
        return linked;
    }

    /**
     * Uses policyPaths[urlIndex] only if the array exists, is long enough and that entry is
     * non-empty. Example: {"", "a.html"} gives the default for index 0 and a.html for index 1.
     */
    private String getPolicyPath(int urlIndex, String asset) {
        SdkManager sdkManager = (SdkManager) PermissionManager.getInstance();
        String[] policyPaths = sdkManager.getPolicyPaths();
        if (policyPaths != null && policyPaths.length > urlIndex && !TextUtils.isEmpty(policyPaths[urlIndex])) {
            return policyPaths[urlIndex];
        }
        return asset;
    }

    /**
     * A listener that returns true consumes the request; otherwise the owner activity starts
     * PolicyActivity with the url, the title and its own requested orientation as extras.
     */
    private void showPolicyPage(String title, String url) {
        SdkManager sdkManager = (SdkManager) PermissionManager.getInstance();
        if (sdkManager.getListener() != null && sdkManager.getListener().onShowPolicy(title, url)) {
            return;
        }

        Activity activity = getOwnerActivity();
        Intent intent = new Intent(activity, PolicyActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("orientation", activity.getRequestedOrientation());
        startActivitySafely(activity, intent);
    }

    /**
     * Logs a fixed debug line, ignores a null intent and otherwise starts the activity from the
     * given activity.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
