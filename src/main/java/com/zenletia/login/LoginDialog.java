/*
 * A login dialog that ignores taps outside it, pads its sides by 50 dp and keeps its width between
 * 320 and 380 dp with no minimum height.
 */
package com.zenletia.login;

import android.content.Context;
import android.os.Bundle;

import com.zenletia.sdk.base.dialog.BaseDialog;
import com.zenletia.sdk.base.log.DeviceUtils;

public class LoginDialog extends BaseDialog {

    public LoginDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCanceledOnTouchOutside(false);

        // Sizes are converted from dp to pixels, and the int casts truncate them to whole pixels.
        int padding = (int) DeviceUtils.dpToPx(getContext(), 50.0F);
        setPadding(padding, 0, padding, 0);
        setMinWidth((int) DeviceUtils.dpToPx(getContext(), 320.0F));
        setMinHeight(0);
        setMaxWidth((int) DeviceUtils.dpToPx(getContext(), 380.0F));
    }
}
