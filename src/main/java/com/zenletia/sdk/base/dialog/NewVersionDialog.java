/*
 * Shows a non-cancelable prompt with 50 dp padding on every side, sized between 260 by 180 and 400
 * by 300 dp. The OK button opens the stored URL in a viewing activity without closing the dialog,
 * and the close button dismisses it.
 */
package com.zenletia.sdk.base.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.safedk.android.utils.Logger;
import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.log.DeviceUtils;

/**
 * 提示用户有新版本，点击确定后打开指定的链接。
 */
public class NewVersionDialog extends BaseDialog {

    /**
     * Parsed only on each OK tap; a failure while parsing it or starting the activity is caught
     * and printed.
     */
    private String url;

    public NewVersionDialog(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the close button ends the dialog; tapping OK leaves it open.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.zenletia_dialog_new_version);
        // Limits set after the content only trigger a new layout, so their order relative to
        // setContentView does not matter.
        setMinWidth((int) DeviceUtils.dpToPx(getContext(), 260));
        setMinHeight((int) DeviceUtils.dpToPx(getContext(), 180));
        setMaxWidth((int) DeviceUtils.dpToPx(getContext(), 400));
        setMaxHeight((int) DeviceUtils.dpToPx(getContext(), 300));

        int padding = (int) DeviceUtils.dpToPx(getContext(), 50);
        setPadding(padding, padding, padding, padding);

        findViewById(R.id.zenletia_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivitySafely(getContext(), intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Logs a fixed debug line, ignores a null intent and starts the activity; exceptions
            // propagate to the try in onClick.
            public void startActivitySafely(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                context.startActivity(intent);
            }
        });

        findViewById(R.id.zenletia_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
