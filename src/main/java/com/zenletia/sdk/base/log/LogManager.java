/*
 * Records SDK events as JSON rows in LogDatabase and uploads them in batches. Each logging call is
 * queued on a single-thread executor. That task deep-copies the device and app base object built
 * in init, adds the current IP and the event fields, and inserts the row. Uploads are driven by a
 * LogUploader: start loads a batch on that executor, then the urgent executor tries to post it up
 * to three times. On success the uploaded rows are deleted on the first executor and the next
 * batch is loaded, until a batch comes back empty or all attempts fail. init must run before any
 * logging or upload call, since it creates the executors, the Gson and the base log.
 */
package com.zenletia.sdk.base.log;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.internal.sdk.base.LogDatabase;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.sdk.base.bean.LogData;
import com.zenletia.sdk.base.http.HttpRequestBuilder;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.http.RequestError;
import com.zenletia.sdk.base.http.RequestInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogManager {
    private static volatile LogManager instance;
    private Gson gson;
    private Logger2 logger = new Logger2("LogManager");

    /**
     * Device and app fields captured in init. They are never sent directly; each record starts
     * from a deep copy.
     */
    private JsonObject baseLog;

    private LogManager() {
    }

    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    /**
     * executor carries row inserts, batch loads and deletes, while urgentExecutor runs the network
     * attempts.
     */
    private ThreadPoolExecutor executor;
    private ThreadPoolExecutor urgentExecutor;

    /**
     * One upload cycle, run as a chain of tasks that hops between the two executors. running marks
     * a cycle in progress, and finished is set when the cycle ends. start never restarts a
     * finished instance, so the owner creates a new uploader to upload again.
     */
    private abstract class LogUploader {
        volatile boolean running = false;
        volatile boolean finished = false;

        public abstract List<LogData> loadBatch();

        /**
         * Must return an HttpResponse on success or a RequestError on failure, because uploadLogs
         * treats every non-HttpResponse result as a RequestError.
         */
        public abstract Object uploadBatch(List<LogData> data);

        private void loadLogs() {
            logger.debug("loadLogs ...");
            List<LogData> data = loadBatch();
            // A null or empty batch ends the cycle because no rows of this kind remain.
            if (data == null || data.size() <= 0) {
                logger.debug("loadLogs: empty");
                running = false;
                finished = true;
            } else {
                logger.debug("loadLogs: " + data.size());
                uploadLogs(data);
            }
        }

        /**
         * Deletes exactly the uploaded ids and then loads the next batch on the same executor.
         * Rows written in the meantime can therefore be picked up within the same cycle.
         */
        private void deleteLogs(final List<LogData> data) {
            executor.execute( new Runnable() {
                @Override
                public void run() {
                    long[] ids = new long[data.size()];
                    for (int i = 0; i < data.size(); i++) {
                        ids[i] = data.get(i).id;
                    }
                    logger.debug("deleteLogs: " + Arrays.toString(ids));
                    LogDatabase.getInstance().deleteLogs(ids);
                    loadLogs();
                }
            });
        }

        private void uploadLogs(final List<LogData> data) {
            urgentExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Up to three attempts per batch
                    int tryCount = 3;
                    boolean uploaded = false;
                    // Retries run back to back with no delay. A batch that fails all three
                    // attempts ends the cycle and stays in the database for a later uploader.
                    while (!uploaded && tryCount > 0) {
                        tryCount --;

                        logger.debug("uploadLogs ...");

                        Object result = uploadBatch(data);
                        if (result instanceof HttpResponse) {
                            HttpResponse response = (HttpResponse) result;
                            logger.debug("uploadLogs: " + response.rawText);
                            uploaded = true;
                        } else {
                            RequestError error = (RequestError) result;
                            logger.error(
                                "uploadLogs: " + error.body, error.cause);
                        }
                    }
                    if (uploaded) {
                        deleteLogs(data);
                    } else {
                        running = false;
                        finished = true;
                    }
                }
            });
        }

        /**
         * Does nothing if the instance is running or finished, so repeated calls on one instance
         * start at most one cycle.
         */
        public void start() {
            if (!running && !finished) {
                running = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadLogs();
                    }
                });
            }
        }
    }

    private class ErrorLogUploader extends LogUploader
    {
        private final int batchSize;

        public ErrorLogUploader(int batchSize)
        {
            this.batchSize = batchSize;
        }

        @Override
        public List<LogData> loadBatch() {
            // Fetches at most batchSize rows through queryErrorLogs.
            return LogDatabase.getInstance().queryErrorLogs(batchSize);
        }

        @Override
        public Object uploadBatch(List<LogData> data) {
            String resource = serializeLogs(data);

            // The endpoint is kept encoded in SdkConstants and decoded for each request.
            String uploadErrorLogUrl = EncodeUtils.decode(SdkConstants.getUploadLogUrl());

            // Sends two request params: a fixed version of 1.0.2, and the serialised JSON array as
            // resource.
            return HttpRequestBuilder.getInstance()
                    .newRequest()
                    .setUrl(uploadErrorLogUrl)
                    .post()
                    .addParam("version", "1.0.2")
                    .addParam("resource", resource).execute();
        }
    }

    private class UrgentLogUploader extends LogUploader
    {

        @Override
        public List<LogData> loadBatch() {
            // Uses a fixed batch of 50 rows, independent of the remote config.
            return LogDatabase.getInstance().queryDebugLogs(50);
        }

        @Override
        public Object uploadBatch(List<LogData> data) {
            String resource = serializeLogs(data);

            String uploadUrgentLogUrl = EncodeUtils.decode(SdkConstants.getUploadUrgentUrl());
            // Posts the JSON array itself as the request body rather than as a param.
            return HttpRequestBuilder.getInstance()
                    .newRequest()
                    .setUrl(uploadUrgentLogUrl)
                    .post()
                    .jsonBody(resource).execute();
        }
    }

    private LogUploader urgentUploader;
    private LogUploader errorUploader;

    public void uploadUrgentLogs() {
        logger.debug("uploadUrgentLogs...");

        // An existing uploader that has not finished, whether started or not, blocks a new one; a
        // finished one is replaced.
        if (urgentUploader != null && !urgentUploader.finished) {
            return;
        }
        urgentUploader = new UrgentLogUploader();

        logger.debug("uploadUrgentLogs: start");
        urgentUploader.start();
    }

    public void uploadErrorLogs() {
        logger.debug("uploadErrorLogs...");

        if (errorUploader != null && !errorUploader.finished) {
            return;
        }
        // Error upload is opt-in, and only an err_log value of 1 enables it.
        boolean loadErrorLog = AppInfo.getInstance().getConfig().getChild("err_log").optInt(0) == 1;

        if (!loadErrorLog) {
            return;
        }

        int logSize = AppInfo.getInstance().getConfig().getChild("err_log_size").optInt(0);
        // A zero or negative err_log_size, such as 0, falls back to batches of 50.
        if (logSize <= 0) {
            logSize = 50;
        }

        errorUploader = new ErrorLogUploader(logSize);

        logger.debug("uploadErrorLogs: start");
        errorUploader.start();
    }

    private String getStackTraceString(Throwable tr) {
        // Captures the same text printStackTrace writes, including any cause chain.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        tr.printStackTrace(printWriter);
        printWriter.flush();
        stringWriter.flush();
        String trace = stringWriter.toString();
        StreamUtils.closeQuietly(printWriter);
        StreamUtils.closeQuietly(stringWriter);
        return trace;
    }

    /**
     * Each row's stored content is parsed back into a JSON element, so the array holds objects
     * rather than quoted strings; two rows become [{...},{...}].
     */
    private String serializeLogs(List<LogData> data) {
        JsonArray arr = new JsonArray();
        for (LogData item : data) {
            JsonElement json = gson.fromJson(item.content, JsonElement.class);
            arr.add(json);
        }
        return arr.toString();
    }

    /**
     * The message falls back to the cause's message, then to "Unknown error". The description
     * lists request fields one per line, followed by the stack trace when a cause exists. All of
     * this runs on the executor, so the caller returns before the row is written.
     */
    public void logApiException(final int level, final int code, final RequestInfo request, final RequestError error) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String errMsg = error.message;
                if (TextUtils.isEmpty(errMsg)) {
                    if (error.cause != null) {
                        errMsg = error.cause.getMessage();
                    } else {
                        errMsg = "Unknown error";
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Url: ").append(request.url).append('\n');
                sb.append("RequestMethod: ").append(request.method).append('\n');
                sb.append("ContentType: ").append(request.contentType).append('\n');
                sb.append("ParamsBody: ").append(request.paramsText).append('\n');
                sb.append("Base64Body: ").append(request.encodedBody).append('\n');
                sb.append("Response: ").append(error.body).append('\n');
                if (error.cause != null) {
                    sb.append("Exception: ").append('\n');
                    sb.append(getStackTraceString(error.cause));
                }
                saveLog(level, code, "api_exception", errMsg, sb.toString());
            }
        });
    }

    /**
     * The logEvent overloads differ only in the description: this one uses the Throwable's stack
     * trace, the next takes a given string, and the last uses both the Throwable's message and its
     * trace.
     */
    public void logEvent(final int level, int code, final String type, final String message, final Throwable e) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveLogWithThrowable(level, code, type, message, e);
            }
        });
    }

    public void logEvent(final int level, int code, final String type, final String message, final String description) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveLog(level, code, type, message, description);
            }
        });
    }

    public void logEvent(final int level, int code, final String type, final Throwable e) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveLogWithException(level, code,type, e);
            }
        });
    }

    public void init(Context context) {
        // 单线程池，线程最长的空闲时间是5秒
        executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        // With core and maximum both 1 and an unbounded queue, each executor runs its tasks one at
        // a time in submission order. The keep-alive values do not reclaim the core thread because
        // allowCoreThreadTimeOut is not set.
        urgentExecutor =  new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

        gson = new Gson();

        // Values that stay fixed for the process are gathered once here, and createBaseLog copies
        // them into each record.
        baseLog = new JsonObject();
        baseLog.addProperty("manufacturer", android.os.Build.MANUFACTURER);
        baseLog.addProperty("product", android.os.Build.PRODUCT);
        baseLog.addProperty("brand", android.os.Build.BRAND);
        baseLog.addProperty("model", android.os.Build.MODEL);
        baseLog.addProperty("board", android.os.Build.BOARD);
        baseLog.addProperty("device", android.os.Build.DEVICE);
        baseLog.addProperty("fingerprint", android.os.Build.FINGERPRINT);
        baseLog.addProperty("hardware", android.os.Build.HARDWARE);
        baseLog.addProperty("host", android.os.Build.HOST);
        baseLog.addProperty("display", android.os.Build.DISPLAY);
        // getAndroidId yields "NONE" when no ID can be read.
        baseLog.addProperty("id", DeviceUtils.getAndroidId(context));
        baseLog.addProperty("serial", android.os.Build.SERIAL);
        baseLog.addProperty("sdk_int", String.valueOf(android.os.Build.VERSION.SDK_INT));
        baseLog.addProperty("android_version", android.os.Build.VERSION.RELEASE);

        baseLog.addProperty("language", Locale.getDefault().getLanguage());

        String versionCode = String.valueOf(AppInfo.getInstance().getVersionCode());
        baseLog.addProperty("app_version_code", versionCode);
        baseLog.addProperty("app_version_name", AppInfo.getInstance().getVersionName());
        baseLog.addProperty("app_name", AppInfo.getInstance().getAppName());
        baseLog.addProperty("package_name", context.getPackageName());

        baseLog.addProperty("sdk_version", AppInfo.getInstance().getSdkVersion());

        logger.debug("init: baseLog: " + baseLog);
    }

    private JsonObject createBaseLog() {
        // The deep copy keeps per-record fields out of the shared base, and the IP is read at each
        // record rather than once in init.
        JsonObject obj = baseLog.deepCopy();
        obj.addProperty("ip", AppInfo.getInstance().getIp());
        return obj;
    }

    private long saveLog(int level, int code, String exceptionType, String message, String description) {
        JsonObject obj = createBaseLog();
        // Whole seconds, so 12345 ms is stored as 12.
        obj.addProperty("exception_time", System.currentTimeMillis() / 1000);
        obj.addProperty("exception_type", exceptionType);
        obj.addProperty("exception_info", message);
        obj.addProperty("exception_description", description);
        obj.addProperty("code", code);

        LogData data = new LogData();
        data.content = obj.toString();
        // Creation and modification times are in milliseconds, unlike exception_time, which is in
        // seconds.
        data.modTime = data.creTime = System.currentTimeMillis();
        data.level = level;

        logger.debug(String.format("log: %s,%s,%s,%s", level,code,exceptionType, message));

        return LogDatabase.getInstance().insertLog(data);
    }

    private long saveLogWithThrowable(int level, int code, String exceptionType, String message, Throwable e) {
        return saveLog(level, code, exceptionType, message, getStackTraceString(e));
    }

    private long saveLogWithException(int level, int code, String exceptionType, Throwable e) {
        // The Throwable's message, which may be null, becomes exception_info.
        return saveLogWithThrowable(level, code, exceptionType, e.getMessage(), e);
    }
}
