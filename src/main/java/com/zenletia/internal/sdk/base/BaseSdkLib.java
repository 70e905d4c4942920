/*
 * Sets up the base library. initModules loads the gateway config, initialises device state,
 * registers the cache and log databases, installs a crash handler and starts a lookup of the
 * client IP. The crash handler logs the exception and then tries to show a restart dialog on the
 * top activity. It falls back to the handler installed before it only when no dialog could be
 * shown. onInit uploads urgent logs at once and error logs two minutes later on the main handler.
 */
package com.zenletia.internal.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.zenletia.lifecycle.ActivityRecord;
import com.zenletia.lifecycle.ActivityStack;
import com.zenletia.sdk.base.DeviceState;
import com.zenletia.sdk.base.Gateway;
import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.db.DatabaseManager;
import com.zenletia.sdk.base.dialog.TipsDialog;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpRequestBuilder;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.http.IpInfo;
import com.zenletia.sdk.base.http.RequestCallback;
import com.zenletia.sdk.base.http.RequestError;
import com.zenletia.sdk.base.http.ResponseParser;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.base.log.JsonWrapper;
import com.zenletia.sdk.base.log.LogManager;
import com.zenletia.sdk.base.log.Logger2;

public class BaseSdkLib extends SdkLib {

    public Logger2 logger = new Logger2("BaseSdkLib");

    public BaseSdkLib() {
        super("1.2.2.10");
    }

    @Override
    public String getName() {
        return "base";
    }

    /**
     * Gateway.getInstance() must be an ApiGateway, because its config is loaded first through a
     * cast; that config has to exist before any event upload.
     */
    @Override
    public void initModules(Context context) {
        ((ApiGateway) Gateway.getInstance()).loadConfig(context);
        DeviceState.getInstance().init(context);
        DatabaseManager.getInstance().init(CacheDatabase.getInstance());
        DatabaseManager.getInstance().init(LogDatabase.getInstance());

        // The handler that was in place before this one is kept, so an exception can still reach
        // it when no restart dialog is possible.
        Thread.UncaughtExceptionHandler prevHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

            // Confirm schedules a restart through the application context and then kills the
            // process; cancel only kills it.
            public void showRestartDialog(final Activity activity) {
                String msg = activity.getString(R.string.zenletia_restart);
                TipsDialog dlg = new TipsDialog(activity, "Tips", msg);
                dlg.setConfirmAction(new Runnable() {
                    @Override
                    public void run() {
                        DeviceUtils.scheduleRestart(activity.getApplicationContext());
                        DeviceUtils.killApp();
                    }
                });

                dlg.setCancelAction(new Runnable() {
                    @Override
                    public void run() {
                        DeviceUtils.killApp();
                    }
                });

                dlg.show();
            }

            // Returns true when the top tracked activity exists and is not finishing, meaning a
            // dialog was shown or handed to a new thread. With waitShowDialog, the dialog is shown
            // on a fresh thread that prepares and runs its own Looper, because the crashing main
            // thread cannot process messages.
            public boolean showRestartIfPossible(boolean waitShowDialog) {
                ActivityRecord ar = ActivityStack.getInstance().getTop();
                if (ar != null) {
                    final Activity activity = ar.getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        if (waitShowDialog) {
                            new Thread() {
                                public void run() {
                                    Looper.prepare();
                                    showRestartDialog(activity);
                                    Looper.loop();// 进入循环模式
                                }
                            }.start();
                        } else {
                            showRestartDialog(activity);
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("uncaughtException: thread=" + t.getName(), e);
                LogManager.getInstance().logEvent(1, 401, "system_exception", e);

                // A main-thread crash cannot run posted work, so the dialog goes to a new thread
                // and is not waited for.
                if (t.getId() == Looper.getMainLooper().getThread().getId()) {
                    if (!showRestartIfPossible(true)) {
                        if (prevHandler != null)
                            prevHandler.uncaughtException(t, e);
                    }
                } else {
                    // On any other thread, the dialog is attempted on the main thread, and this
                    // thread blocks until that attempt reports back through handled[0].
                    final boolean[] handled = new boolean[1];
                    // Posted inside the lock, so the notify cannot come before the wait.
                    synchronized (handled) {
                        MainHandler.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                handled[0] = showRestartIfPossible(false);
                                // Notifying from a separate thread keeps the main thread from
                                // blocking on the lock, which the crashing thread holds until it
                                // enters wait.
                                new Thread() {
                                    public void run() {
                                        synchronized (handled) {
                                            handled.notifyAll();
                                        }
                                    }
                                }.start();
                            }
                        });

                        try {
                            handled.wait();
                        } catch (InterruptedException iex) {
                            iex.printStackTrace();
                        }
                        // The previous handler runs only when no dialog was shown, and this
                        // includes the case where the wait was interrupted.
                        if (!handled[0] && prevHandler != null)
                            prevHandler.uncaughtException(t, e);
                    }
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        String url = "http://pv.sohu.com/cityjson?ie=utf-8";
        // Errors are ignored; on success the parsed string becomes the client IP in AppInfo.
        HttpRequestBuilder.getInstance().newRequest().setUrl(url)
                .get()
                .setCallback(new RequestCallback() {
                    @Override
                    public void onError(HttpRequest request, RequestError e) {

                    }

                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        String clientIp = (String) response.parsed;
                        if (clientIp != null) {
                            AppInfo.getInstance().setClientIp(clientIp);
                        }
                    }
                }).setParser(new ResponseParser() {

            @Override
            public IpInfo parse(String rawText) {
                // Takes the text from the first '{' to the last '}' and reads its cip field. For
                // x={"cip":"a"}; start is 2 and end is 12, which gives the whole object. If there
                // is no '{', or no '}' after it, the check fails and ip stays unset.
                IpInfo ipInfo = new IpInfo();
                ipInfo.raw = rawText;
                // read CIP
                if (!TextUtils.isEmpty(rawText)) {
                    int start = rawText.indexOf('{');
                    int end = rawText.lastIndexOf('}');
                    int length = end - start + 1;
                    if (start >= 0 && length > 0) {
                        JsonWrapper jw = JsonWrapper.parse(rawText.substring(start, end + 1));
                        ipInfo.parsed = ipInfo.ip = jw.getChild("cip").getAsString();
                    }
                }
                return ipInfo;
            }
        }).executeAsync();
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        // Error logs wait 120 * 1000 ms, that is two minutes, after init, while urgent logs are
        // sent right away below.
        MainHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogManager.getInstance().uploadErrorLogs();
            }
        }, 120 * 1000);

        LogManager.getInstance().uploadUrgentLogs();
    }

}
