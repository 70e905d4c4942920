/*
 * Starts a set of optional SDK libraries, loads a server config, and then tells listeners whether
 * init succeeded. init runs preInit once. preInit reads an optional debug file, creates whichever
 * library classes can be loaded, checks and sorts them by dependency, and calls initModules on
 * each. init then sends an asynchronous config request and schedules a timeout runnable. Whichever
 * of the success callback, the error callback or the timeout finds initState still at 1 finishes
 * through completeInit or failInit. initState, the stored error and pendingListeners are shared by
 * these paths and by addInitListener, which queues, replays or rejects listeners according to that
 * state.
 */
package com.zenletia.internal.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.zenletia.lifecycle.ActivityRecord;
import com.zenletia.lifecycle.ActivityStack;
import com.zenletia.lifecycle.LifecycleListener;
import com.zenletia.lifecycle.LifecycleState;
import com.zenletia.sdk.base.LogListener;
import com.zenletia.sdk.base.PermissionManager;
import com.zenletia.sdk.base.tracker.ScreenTracker;
import com.zenletia.sdk.base.tracker.SessionTracker;
import com.zenletia.sdk.base.dialog.LikeDialog;
import com.zenletia.sdk.base.dialog.NewVersionDialog;
import com.zenletia.sdk.base.dialog.PolicyDialog;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpRequestBuilder;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.http.RequestCallback;
import com.zenletia.sdk.base.http.RequestError;
import com.zenletia.sdk.base.http.RequestInfo;
import com.zenletia.sdk.base.http.SdkHttpRequest;
import com.zenletia.sdk.base.log.DeviceUtils;
import com.zenletia.sdk.base.log.EncodeUtils;
import com.zenletia.sdk.base.log.JsonWrapper;
import com.zenletia.sdk.base.log.LogManager;
import com.zenletia.sdk.base.log.Logger2;
import com.zenletia.sdk.base.log.NetworkHelper;
import com.zenletia.sdk.base.log.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SdkManager extends PermissionManager {
  /**
   * Created in preInit, so it is null until preInit has run; the static getHandler reads it from
   * the shared instance.
   */
  public Handler handler;
  /**
   * Holds 0 before init, 1 while the config is loading, 2 after completeInit and -1 after
   * failInit; init starts work only from 0 or -1.
   */
  public int initState;
  public boolean fromLocalConfig;
  public Throwable initError;
  public String errorMessage;
  public boolean preInitDone = false;
  public Context appContext;
  public List<SdkLib> sdkLibs;
  /**
   * Listeners added through addInitListener while initState is 1; completeInit or failInit drains
   * them in the order they were added.
   */
  public LinkedList<LogListener> pendingListeners;
  public String[] policyPaths;
  public Logger2 logger = new Logger2();

  /**
   * preInit tries each name in turn; a class that cannot be loaded or instantiated is skipped with
   * a warning, so any subset of these may end up in sdkLibs.
   */
  public static final String[] sdkLibClassNames = {
      "com.zenletia.internal.sdk.base.BaseSdkLib",
      "com.zenletia.internal.sdk.ads.AdsSdkLib",
      "com.zenletia.internal.sdk.admob.AdmobSdkLib",
      "com.zenletia.internal.sdk.facebook.FacebookSdkLib",
      "com.zenletia.internal.sdk.mopub.MopubSdkLib",
      "com.zenletia.internal.sdk.kochava.KochavaSdkLib",
      "com.zenletia.internal.sdk.wel.WelSdkLib",
      "com.zenletia.internal.sdk.api.ApiSdkLib",
      "com.zenletia.internal.sdk.login.LoginSdkLib",
      "com.zenletia.internal.sdk.pay.PaySdkLib",
      "com.zenletia.internal.sdk.appwalls.AppWallsLib",
      "com.zenletia.internal.sdk.oppo.OppoSdkLib",
      "com.zenletia.internal.sdk.ggpay.GgpaySdkLib",
      "com.zenletia.internal.sdk.hwpay.HwpaySdkLib",
      "com.zenletia.internal.sdk.vivopay.VivopaySdkLib",
      "com.zenletia.internal.sdk.tpwel.WelSdkLib",
      "com.zenletia.internal.sdk.ahapay.AhapaySdkLib",
      "com.zenletia.internal.sdk.arkpay.ArkpaySdkLib",
      "com.zenletia.internal.sdk.gvspay.GvspaySdkLib"
  };

  public static Handler getHandler() {
    // Casts the shared PermissionManager instance, so it assumes that instance is a SdkManager.
    return ((SdkManager) PermissionManager.getInstance()).handler;
  }

  /**
   * Returns null for any request that is not a SdkHttpRequest, including a null request.
   */
  public static RequestInfo getRequestInfo(HttpRequest request) {
    if(request instanceof SdkHttpRequest) {
      return ((SdkHttpRequest)request).getRequestInfo();
    }
    else {
      return null;
    }
  }

  private void preInit(Context context)
  {
    // The flag is set only at the very end, so a throw during the dependency check leaves it false
    // and the next init runs preInit again from the start.
    if(preInitDone) return;
    handler = new Handler();
    appContext = context.getApplicationContext();
    // An optional JSON file in the app's external documents folder controls logging; a missing or
    // unparsable file leaves debugConfig null.
    File sdConfigDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    File sdConfigFile = new File(sdConfigDir, "zenletia-sdk.json");
    JsonWrapper debugConfig = null;
    if(sdConfigFile.exists() && sdConfigFile.isFile()) {
      try {
        StreamUtils streamUtils = new StreamUtils();
        debugConfig = JsonWrapper.parse(streamUtils.readFile(sdConfigFile));
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    // Without a debug file, logging is on at level 1. With one, logging stays off unless
    // loggerEnable is true, and the level falls back to 1 when loggerMode is absent.
    if(debugConfig == null) {
      Logger2.setEnabled(true);
      Logger2.setLevel(1);
    }
    else{
      int loggerLevel = debugConfig.getChild("loggerMode").optInt(1);
      Logger2.setEnabled(debugConfig.getChild("loggerEnable").optBoolean(false));
      Logger2.setLevel(loggerLevel);
    }
    sdkLibs = new ArrayList<>();
    // Lets dependencies be looked up by name; a second lib with the same name replaces the first
    // in the map, but both stay in sdkLibs.
    HashMap<String, SdkLib> nameToLibMap = new HashMap<>();
    for (String clsName : sdkLibClassNames) {
      try {
        Class cls = getClass().getClassLoader().loadClass(clsName);
        SdkLib lib = (SdkLib) cls.newInstance();
        sdkLibs.add(lib);
        nameToLibMap.put(lib.getName(), lib);
      } catch (Exception ex) {
        logger.warn("preInit: ignore lib:" + clsName, null);
      }
    }
    // The dependency check below may log an event.
    AppInfo.getInstance().init(context);
    LogManager.getInstance().init(context);
    logger.debug("preInit: start pre init sdk libs...");
    // Every dependency must be loaded, with a version that does not compare below dep.version, or
    // preInit throws; only the version failure is also logged as an event.
    for(SdkLib lib:sdkLibs) {
      if(lib.getDependencyCount()>0){
        for (int i = 0; i < lib.getDependencyCount(); i++) {
          SdkLib.LibDependency dep = lib.getDependency(i);
          SdkLib baseLib = nameToLibMap.get(dep.name);
          if(baseLib==null) {
            String errorText = String.format("preInit: [%s] base lib [%s] not found", lib.getName(), dep.name);
            logger.error(errorText);
            throw new IllegalStateException(errorText);
          }
          if(baseLib.getVersion().compareTo(dep.version)<0) {
            String errorText = String.format("preInit: [%s] base lib [%s] version < %s", lib.getName(), dep.name, dep.version);
            logger.error(errorText);
            IllegalStateException error = new IllegalStateException(errorText);
            LogManager.getInstance().logEvent(501, 401, "system_exception", error);
            throw error;
          }
        }
      }
    }
    // Libs that others depend on are moved in front of their dependents; unrelated libs go by
    // the length of their dependency chains, which keeps the order consistent
    Collections.sort(sdkLibs, new Comparator<SdkLib>() {
      public int compareLibs(SdkLib lib1, SdkLib lib2) {
        if(dependsOn(lib1, lib2)) return -1;
        if(dependsOn(lib2, lib1)) return 1;
        return depth(lib1) - depth(lib2);
      }
      // 0 without dependencies, else one more than the deepest dependency
      public int depth(SdkLib lib) {
        int depth = 0;
        for (int i = 0; i < lib.getDependencyCount(); i++) {
          // For A depending on B and B depending on C: depth(C)=0, depth(B)=1, depth(A)=2. The map
          // lookup relies on the check above having found every dependency by name.
          depth = Math.max(depth, depth(nameToLibMap.get(lib.getDependency(i).name)) + 1);
        }
        return depth;
      }
      // true when lib2 lists lib1 among its dependencies
      public boolean dependsOn(SdkLib lib1, SdkLib lib2) {
        String libName = lib1.getName();
        if(lib2.getDependencyCount()>0){
          for (int i = 0; i < lib2.getDependencyCount(); i++) {
            SdkLib.LibDependency dep = lib2.getDependency(i);
            if(TextUtils.equals(dep.name, libName)) return true;
          }
        }
        return false;
      }
      @Override
      public int compare(SdkLib lib1, SdkLib lib2) {
        return compareLibs(lib1, lib2);
      }
    });
    // These singletons are initialized after sorting and before initModules runs for any lib.
    ActivityStack.getInstance().init(context);
    NetworkHelper.getInstance().init(context);
    SessionTracker.getInstance().init(context);
    ScreenTracker.getInstance().init(context);
    HttpRequestBuilder.getInstance().init(context);
    // Runs in sorted order, so each lib's initModules comes after those of the libs the comparator
    // placed ahead of it.
    for(SdkLib lib:sdkLibs) {
      logger.debug("preInit: sdkLib."+lib.getName()+".onPreInit");
      lib.initModules(context);
    }
    preInitDone = true;
  }

  /**
   * Listeners receive fromLocalConfig through onInitSuccess. The one passed to init goes first, then the
   * queued ones in the order they were added. The queue is emptied so that none is notified twice.
   */
  private void completeInit(Context context, LogListener listener, JsonWrapper loadedConfig, boolean fromLocalConfig) {
    // State is set to 2 before the libs' onInit and the listeners run, so an addInitListener call
    // made from inside them is answered at once rather than queued.
    initState = 2;
    initError = null;
    errorMessage = null;
    this.fromLocalConfig = fromLocalConfig;
    AppInfo appInfo = AppInfo.getInstance();
    appInfo.setConfig(loadedConfig);
    // sdkLibs is null only if preInit never ran.
    if(sdkLibs != null) {
      logger.debug("preInit: start init sdk libs...");
      for(SdkLib sdkLib:sdkLibs) {
        logger.debug("preInit: sdkLib."+sdkLib.getName()+".onSdkInit");
        sdkLib.onInit(context);
      }
    }
    if(listener != null) {
      listener.onInitSuccess(fromLocalConfig);
    }
    if(pendingListeners != null) {
      while(pendingListeners.size()>0) {
        LogListener l = pendingListeners.removeFirst();
        l.onInitSuccess(fromLocalConfig);
      }
    }
  }

  /**
   * Stores the error so that addInitListener can replay it to listeners registered later.
   */
  private void failInit(LogListener listener, Throwable error, String message) {
    initState = -1;
    initError = error;
    errorMessage = message;
    fromLocalConfig = false;
    if(listener != null) {
      listener.onInitFailed(error, message);
    }
    if(pendingListeners != null) {
      while(pendingListeners.size()>0) {
        LogListener l = pendingListeners.removeFirst();
        l.onInitFailed(error, message);
      }
    }
  }

  @Override
  public boolean checkPermission(Activity activity) {
    // The policy acceptance flag is kept per channel; while it is unset, the policy dialog is
    // shown and true is returned.
    String flagName = "policy_" + AppInfo.getInstance().getChannel();
    if (!AppInfo.getInstance().getBoolean(flagName)) {
      showPolicyDialog(activity);
      return true;
    }
    return false;
  }

  public String[] getPolicyPaths() {
    return policyPaths;
  }

  @Override
  public int getInitState() {
    return initState;
  }

  public PermissionCallback getListener() {
    return callback;
  }

  public void showPolicyDialog(Activity activity) {
    PolicyDialog dlg = new PolicyDialog(activity, true);
    dlg.show();
  }

  @Override
  public LikeDialog showLikeDialog(Activity activity) {
    LikeDialog likeDialog = new LikeDialog(activity);
    likeDialog.show();
    return likeDialog;
  }

  @Override
  public void init(final Context context, final LogListener listener) {
    // Only a fresh (0) or failed (-1) manager starts loading; a call made while loading or after
    // success returns without keeping the listener, so that listener is never notified.
    switch(initState) {
      case -1:
        logger.debug("Reinitialize sdk ...");
        break;
      case 0:
        break;
      default:
        return ;
    }
    if(!preInitDone) preInit(context);
    // Set before the request is sent, because the callbacks and the timeout all check for 1. The
    // first of them to finish moves the state to 2 or -1, and the others then do nothing.
    initState = 1;

    long time = System.currentTimeMillis();
    // The sign parameter is the MD5 of package name, current milliseconds and the app salt joined
    // together; the same time value is also sent as its own parameter.
    String signSource = context.getPackageName() + time + AppInfo.getInstance().getSalt();
    String baseUrl = EncodeUtils.decode(SdkConstants.getBaseUrl()) + "api";
    logger.debug("init: load sdk config from http api ...");
    // A manifest meta-data value serves as the cache tag for this request.
    String assetName = DeviceUtils.getMetaData(context, "com.zenletia.sdk.api_asset.base");
    // A GET without the common params and with caching on; ConfigParser turns the body into the
    // JsonWrapper read in onSuccess.
    final HttpRequest httpApiSdkConfig = HttpRequestBuilder.getInstance().newRequest()
            .addParam("sign", EncodeUtils.md5(signSource))
            .addParam("package", context.getPackageName())
            .addParam("time", time)
            .addParam("version", AppInfo.getInstance().getVersionName())
            .addParam("g_version", AppInfo.getInstance().getGameRewardsVersion())
            .setAddCommonParams(false)
            .get()
            .setUrl(baseUrl)
            .setCacheEnabled(true)
            .setParser(new ConfigParser())
            .setCacheTag(assetName)
            .setCallback(new RequestCallback() {
              @Override
              public void onSuccess(HttpRequest request, HttpResponse response) {
                JsonWrapper loadedConfig = response.data;
                logger.debug("init: httpApiSdkConfig: " + loadedConfig);
                // When the config names a replacement package URL, a dialog is scheduled after
                // replace_package_time seconds. A missing or non-positive value becomes 60, so a
                // time of 0 gives a delay of 60000 ms.
                Integer replacePackageTime = loadedConfig.getChild("replace_package_time").getInteger();
                final String replacePackageUrl = loadedConfig.getChild("replace_package_url").getAsString();
                if(!TextUtils.isEmpty(replacePackageUrl)){
                  if(replacePackageTime==null || replacePackageTime.intValue() <= 0) replacePackageTime = 60;
                  getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      // Registered only once the delay expires; each RESUMED event it receives
                      // shows the new-version dialog on that record's activity.
                      ActivityStack.getInstance().registerListener(LifecycleState.RESUMED, new LifecycleListener() {
                        @Override
                        public void onLifecycleEvent(ActivityRecord record) {
                          NewVersionDialog dlg = new NewVersionDialog(record.getActivity(), replacePackageUrl);
                          dlg.show();
                        }
                      }, true);
                    }
                  }, replacePackageTime.intValue()*1000L);
                }
                // fromLocalConfig is passed as whether the response carries an error, so a
                // response that has both data and an error still completes init, flagged as local.
                if(initState == 1){
                  completeInit(context, listener, loadedConfig, response.error != null);
                }
              }

              @Override
              public void onError(HttpRequest request, RequestError error) {
                logger.error("init: " + "httpApiSdkConfig: " + error.message, error.cause);
                Throwable cause = error.cause;
                // A failure without a cause is logged together with the response body. An
                // IOException cause, such as a network failure, is not logged as an event.
                if(cause==null) {
                  LogManager.getInstance().logEvent(2, 402, "api_exception", error.message, error.body);
                }
                else if(!(cause instanceof IOException)){
                  LogManager.getInstance().logEvent(2, 402, "api_exception", error.message, error.cause);
                }
                if(initState == 1){
                  // A cached config still completes init, always with fromLocalConfig true. Init
                  // fails only when there is no cache.
                  HttpResponse cachedResponse = request.getCachedResponse();
                  if(cachedResponse == null){
                    failInit(listener, error.cause, error.message);
                  }
                  else {
                    completeInit(context, listener, cachedResponse.data, true);
                  }
                }
              }
            });
    httpApiSdkConfig.getCachedResponse();
    httpApiSdkConfig.executeAsync();

    // Falls back to the cached config when the server does not answer in time
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (initState == 1) {
          logger.error("init: load sdk config timeout, start loading local config ...");
          // timeout is in milliseconds and is shown in seconds with two decimals, so 5000 gives
          // 5.00s.
          String reason = String.format(Locale.getDefault(), "load sdk server config timeout[%.2fs]", timeout / 1000f);
          LogManager.getInstance().logEvent(600, 500, "sdk_exception", "load sdk server config timeout", reason);
          HttpResponse cachedResponse = httpApiSdkConfig.getCachedResponse();
          // Without a cache, init fails with a null cause and a message only.
          if (cachedResponse == null) {
            LogManager.getInstance().logEvent(505, 402, "sdk_exception", "api request timeout and not local config.", "invalid assets/zenletia/ads file.not config?");
            logger.error("init: " + "api request timeout and not local config.");
            failInit(listener, null, "api request timeout and not local config.");
          } else {
            logger.debug("init: load local config success.");
            completeInit(context, listener, cachedResponse.data, true);
          }
        }
      }
    }, timeout);
  }

  @Override
  public void addInitListener(LogListener listener) {
    // A null listener is rejected at once, whatever the state.
    if(listener == null) {
      throw new IllegalArgumentException("listener is null.");
    }
    // A late listener is answered at once after success or failure, queued while loading, and
    // rejected before init; any other state is logged as an event and thrown.
    switch(initState) {
      case -1:
        listener.onInitFailed(this.initError, this.errorMessage);
        break;
      case 1:
        // The queue is created on first use, so it stays null if no listener arrives during
        // loading.
        if(pendingListeners==null) {
          pendingListeners = new LinkedList<>();
        }
        pendingListeners.add(listener);
        break;
      case 2:
        listener.onInitSuccess(fromLocalConfig);
        break;
      case 0:
        throw new IllegalArgumentException("call before init.");
      default:
        IllegalArgumentException e = new IllegalArgumentException("Unknown initialState: "+ initState);
        LogManager.getInstance().logEvent(501, 500, "sdk_exception", e);
        throw e;
    }
  }

  @Override
  public void setPolicyPaths(String[] policyPaths) {
    // The array reference is stored as given, and getPolicyPaths returns that same reference.
    this.policyPaths = policyPaths;
  }
}
