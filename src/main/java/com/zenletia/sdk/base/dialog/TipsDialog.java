/*
 * Shows a non-cancelable dialog with a title, a message and confirm and cancel buttons; each
 * button runs its optional action and then dismisses the dialog.
 */
package com.zenletia.sdk.base.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.log.DeviceUtils;

public class TipsDialog extends BaseDialog {
    private CharSequence title;
    private CharSequence message;
    /**
     * Read at click time, so the actions can be set before or after showing; null means the button
     * only dismisses.
     */
    private Runnable confirmAction;
    private Runnable cancelAction;

    public TipsDialog(Context context, CharSequence title, CharSequence message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) DeviceUtils.dpToPx(getContext(), 50);
        // 50 dp side padding only; no minimum or maximum width is set, so the width follows the
        // display and the content.
        setPadding(padding, 0, padding, 0);
        setContentView(R.layout.zenletia_dialog_tips);
        TextView titleTxt = findViewById(R.id.zenletia_title);
        TextView msgTxt = findViewById(R.id.zenletia_msg);
        titleTxt.setText(title);
        msgTxt.setText(message);

        findViewById(R.id.zenletia_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs first and the dismiss follows it.
                if (confirmAction != null) {
                    confirmAction.run();
                }
                dismiss();
            }
        });

        findViewById(R.id.zenletia_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
                dismiss();
            }
        });

        // The back key and outside taps do not close it; only the two buttons do.
        setCancelable(false);
    }

    public void setConfirmAction(Runnable confirmAction) {
        this.confirmAction = confirmAction;
    }

    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }
}
