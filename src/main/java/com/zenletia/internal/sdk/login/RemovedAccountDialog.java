/*
 * Shows a blocking notice for an account that toErrorInfo marked with code 3. The dialog ignores
 * back presses and outside touches, and its text comes from the removed_info section of the app
 * config. Its close button opens the configured link when one exists and then ends the app.
 */
package com.zenletia.internal.sdk.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.login.LoginDialog;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.base.log.JsonWrapper;
import com.zenletia.sdk.login.R;

public class RemovedAccountDialog extends LoginDialog {

    public RemovedAccountDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.zenletia_login_dialog_stop);

        TextView tv = findViewById(R.id.zenletia_msg);
        JsonWrapper removedInfo = AppInfo.getInstance().getConfig().getChild("removed_info");

        final String tips = removedInfo.getChild("tips").getAsString();
        final String support = removedInfo.getChild("support").getAsString();
        final String link = removedInfo.getChild("link").getAsString();

        // When both tips and support are empty, the packaged not-supported string is shown.
        // Otherwise they are joined by a blank line, with a null part shown as empty text; for
        // example, only support "Contact us" gives "\n\nContact us".
        if(TextUtils.isEmpty(tips) && TextUtils.isEmpty(support)) {
            tv.setText(R.string.zenletia_login_msg_notSupported);
        } else {
            tv.setText(String.format("%s\n\n%s",
                    tips == null ? "" : tips,
                    support == null ? "" : support));
        }

        findViewById(R.id.zenletia_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(link)) {
                    // Starting the view intent can fail, for example when no app handles the URI;
                    // the exception is caught so killApp still runs.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not a link was opened, so closing this dialog always ends the
                // app.
                DeviceUtils.killApp();
            }
        });
    }
}
