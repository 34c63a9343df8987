/*
 * Parses the JSON of an OpenRTB native ad into an ad-level link, trackers and a map of title,
 * image and data assets, then loads those assets in the background and reports each load request's
 * result to a listener. Public calls may come from any thread and are turned into messages for a
 * private HandlerThread, which alone reads and writes the active request and each request's
 * counters. A fixed pool of worker threads runs each Asset.load and posts the result back as a
 * message. prepare must succeed first; until then getters return null and loadAssets reports
 * ERROR_NOT_CREATED. Clicks fire tracker URLs and open the link with an ACTION_VIEW intent, trying
 * the link's fallback URL when the main one cannot be opened, and release ends the handler thread
 * and the pool.
 */
package com.pelvatix.ads.openrtbnativecontroller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.support.utils.ActivityUtils;
import com.pelvatix.ads.utils.HttpUtils;
import com.pelvatix.ads.utils.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenRTBNativeController {
    private final static Logger logger = Logger.getInstance(OpenRTBNativeController.class);

    private final static String VERSION_1 = "1";
    private final static String VERSION_1_1 = "1.1";
    /**
     * Used by accepts when the native object has no "ver"; createAssets falls back to VERSION_1_1,
     * which holds the same value.
     */
    private final static String DEFAULT_VERSION = "1.1";
    
    private final static String NATIVE_OBJECT = "native";
    private final static String LINK_OBJECT = "link";
    private final static String TITLE_OBJECT = "title";
    private final static String IMG_OBJECT = "img";
    private final static String DATA_OBJECT = "data";

    /**
     * Message what codes for the handler thread; the constructor's switch sends each one to its
     * own on* method.
     */
    private final static int LOAD_ASSETS = 0;
    private final static int LOAD_TIMED_OUT = 1;
    private final static int ASSET_LOADED = 2;
    private final static int ABORT_LOAD = 3;
    private final static int LOAD_ASSETS_COMPLETE = 4;
    private final static int RELEASE_ASSETS = 5;

    /**
     * Size of the fixed pool that runs Asset.load; when there are more assets than this, the rest
     * wait in the pool's queue.
     */
    private final static int MAX_THREADS = 5;

    /**
     * Error codes carried in the ErrorInfo that prepare returns or that
     * LoadAssetsListener.onComplete receives.
     */
    public final static int ERROR_CREATING_ASSETS = -1;
    public final static int ERROR_LOADING_ASSET = -2;
    public final static int ERROR_LOAD_TIMED_OUT = -3;
    public final static int ERROR_ASSET_LOAD_IN_PROGRESS = -4;
    public final static int ERROR_NOT_CREATED = -5;

    private final Handler handler;
    private final ExecutorService executorService;

    /**
     * The one load request in progress, or null; it is touched only by on* methods on the handler
     * thread and is cleared on completion, timeout or abort so that a new request can start.
     */
    private LoadAssetsMessage activeLoadAssetsMessage;

    /**
     * Inspects the AdContent to see if it represents a valid native ad that this
     * controller can handle.
     * @param adContent OpenRTB native ad.
     * @return True if this controller is compatible with the given adContent object.
     */
    public static boolean accepts(AdContent adContent) {
         // A null ad or null content is rejected before any JSON parsing.
         if(adContent == null || adContent.getContent() == null) {
             return false;
         }

        String content = adContent.getContent();

        try {
            // Throws JSONException, which becomes false below, when the content is not a JSON
            // object or has no "native" object.
            JSONObject nativeJson = new JSONObject(content).getJSONObject(NATIVE_OBJECT);
            // A missing "ver" counts as 1.1, so such content must carry the 1.1 elements; for
            // example {"native":{"assets":[],"link":{}}} is accepted.
            String version = nativeJson.optString("ver", DEFAULT_VERSION);
            // Version 1 is accepted without checking any elements; versions compare
            // case-insensitively, and anything other than 1 or 1.1 returns false.
            if(VERSION_1.equalsIgnoreCase(version)) {
                return true;
            } else if(VERSION_1_1.equalsIgnoreCase(version)) {
                // Tests for the presence of these two required 1.1 elements
                nativeJson.getJSONArray("assets");
                nativeJson.getJSONObject("link");
                return true;
            } else {
                return false;
            }
        } catch(JSONException e) {
            return false;
        }
    }

    /**
     * Constructor.
     */
    public OpenRTBNativeController() {
        // All on* callbacks run on this single thread, so request state needs no locks; each
        // controller starts its own thread, and it runs until release quits its looper.
        HandlerThread handlerThread = new HandlerThread(OpenRTBNativeController.class.getName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning true marks every message as handled, including null and unknown ones.
                if(msg == null) {
                    return true;
                }

                switch(msg.what) {
                    case LOAD_ASSETS:
                        onLoadAssets((LoadAssetsMessage) msg.obj);
                        break;

                    case LOAD_TIMED_OUT:
                        onLoadTimedOut((LoadAssetsMessage) msg.obj);
                        break;

                    case ASSET_LOADED:
                        onAssetLoaded((AssetLoadedMessage) msg.obj);
                        break;

                    case ABORT_LOAD:
                        onLoadAborted();
                        break;

                    case LOAD_ASSETS_COMPLETE:
                        onLoadAssetsComplete((LoadAssetsMessage) msg.obj);
                        break;
                        
                    case RELEASE_ASSETS:
                        onReleaseAssets();
                        break;

                    default:
                        logger.w(String.format("Received unexpected message with what = %d", msg.what));
                        break;
                }

                return true;
            }
        });

        // Asset loads run here in parallel, up to MAX_THREADS at once, and their results come back
        // to the handler thread as ASSET_LOADED messages.
        executorService = Executors.newFixedThreadPool(MAX_THREADS);
    }

    /**
     * Parsed ad; it is null before prepare or after prepare fails, and the getters treat that as
     * no ad.
     */
    private NativeObject nativeObject;

    /**
     * Maps component id to asset id; prepare builds it only after the assets parse without error.
     */
    private Map<String, Integer> componentAssetMap;

    /**
     *
     * @param adContent Content returned from the server.
     * @return ErrorInfo if the assets could not be created. null for success.
     */
    public ErrorInfo prepare(AdContent adContent) {
        // Each call replaces any earlier parsed ad, so assets from a previous prepare are dropped
        // even if this one fails.
        nativeObject = new NativeObject();

        try {
            // Any exception, whether a JSONException or the no-valid-assets Exception, ends up in
            // the catch.
            nativeObject.createAssets(adContent.getContent());
            createComponentAssetMap(adContent.getMetadata());
        } catch(Exception e) {
            // Clearing the object makes the getters return null and makes later loadAssets calls
            // report ERROR_NOT_CREATED.
            nativeObject = null;
            ErrorInfo errorInfo = new ErrorInfo(OpenRTBNativeController.class.getName(),
                                                "Error creating assets",
                                                ERROR_CREATING_ASSETS);
            logger.e(errorInfo.toString(), e);
            return errorInfo;
        }

        return null;
    }

    /**
     * @return "inline"
     */
    public String getAdType() {
        return "inline";
    }

    /**
     *
     * @return Link object representing the overall link behind this ad; or null
     * if no such link exists or no such is available at this time.
     */
    public Link getLink() {
        if(nativeObject == null) {
            return null;
        }

        return nativeObject.link;
    }

    /**
     * Returns null when the controller is not prepared or when the content had no "imptrackers"
     * array.
     */
    public List<String> getImpressionTrackers() {
        if(nativeObject == null) {
            return null;
        }

        return nativeObject.impTrackers;
    }

    /**
     * Returns null when the controller is not prepared or when "jstracker" is absent.
     */
    public String getJSTracker() {
        if(nativeObject == null) {
            return null;
        }

        return nativeObject.jsTracker;
    }

    /**
     * Loads all assets asynchronously.
     * @param timeout Timeout in milliseconds. 0 indicates no timeout.
     * @param loadAssetsListener ErrorInfo is null on success.
     */
    public void loadAssets(int timeout, LoadAssetsListener loadAssetsListener) {
        // Without a listener the request is dropped before any message is sent, so no result is
        // ever reported.
        if(loadAssetsListener == null) {
            logger.e("LoadAssetsListener cannot be null");
            return;
        }

        // Posting moves the work to the handler thread; this call returns at once, and the
        // listener is called later on that thread.
        handler.sendMessage(handler.obtainMessage(LOAD_ASSETS, new LoadAssetsMessage(timeout, loadAssetsListener)));
    }

    /**
     * Executes on handler thread; starts loading all assets.
     * @param loadAssetsMessage
     */
    void onLoadAssets(final LoadAssetsMessage loadAssetsMessage) {
        // Reported through the listener right away; the active request is left untouched.
        if(nativeObject == null) {
            loadAssetsMessage.errorInfo =
                    new ErrorInfo(OpenRTBNativeController.class.getName(),
                                  "Native object has not been created",
                                  ERROR_NOT_CREATED);
            onError(loadAssetsMessage);
            return;
        }

        // A second request made while one is active is rejected with ERROR_ASSET_LOAD_IN_PROGRESS,
        // and the first one keeps running.
        if(!setActiveLoadAssetsRequest(loadAssetsMessage)) {
            return;
        }

        // Set before any task starts, so onAssetLoaded compares against a fixed count; for
        // example, with 3 assets the request completes on the third ASSET_LOADED.
        loadAssetsMessage.numRequested = nativeObject.assets.size();

        if(Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("Requesting load of %d assets", loadAssetsMessage.numRequested));
        }

        if(loadAssetsMessage.timeout > 0) {
            // The request object is the message token, so completion or abort can remove this
            // timeout without touching other requests' messages; for example, a timeout of 5000
            // fires LOAD_TIMED_OUT five seconds later unless it is removed first.
            handler.sendMessageDelayed(handler.obtainMessage(LOAD_TIMED_OUT, loadAssetsMessage), loadAssetsMessage.timeout);
        }

        // One pool task is queued per asset, keyed by the ids parsed from the JSON.
        for(Integer assetId: nativeObject.assets.keySet()) {
            final Asset asset = nativeObject.assets.get(assetId);

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Only one active loadAssetRequest can be active at a time;
                    // however, an aborted loadAssetsRequest could be completing concurrently
                    // so we need to keep track of the loadAssetsMessage for this request
                    ErrorInfo errorInfo = asset.load();
                    // The result is posted back instead of being handled here, so all counting
                    // happens on the handler thread.
                    handler.sendMessage(handler.obtainMessage(ASSET_LOADED, new AssetLoadedMessage(loadAssetsMessage, asset, errorInfo)));
                }
            });
        }
    }

    /**
     * Executed on handler thread.
     * @param assetLoadedMessage
     */
    void onAssetLoaded(AssetLoadedMessage assetLoadedMessage) {
        // The request travels with the result, so a result from an older request is checked
        // against that request's own flags rather than the current active one.
        LoadAssetsMessage loadAssetsMessage = assetLoadedMessage.loadAssetsMessage;

        // Check if the loadAssetsMessage is still active
        if(loadAssetsMessage.aborted) {
            logger.d("Ignoring asset loaded after abort");
            return;
        }

        if(loadAssetsMessage.timedOut) {
            // if timingOut then the onLoadTimedOut has already been called.
            // and the errorInfo has been dispatched to the loadAssetListener
            logger.d("Ignoring asset loaded after timeout");
            return;
        }

        // Failed optional assets still count; if one optional image of three fails, the request
        // still ends in success when the third result arrives.
        loadAssetsMessage.numReceived++;

        if(Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("%d assets loaded", loadAssetsMessage.numReceived));
        }

        if(assetLoadedMessage.errorInfo != null) {
            if(assetLoadedMessage.asset.isRequired()) {
                logger.d("Aborting asset load due to error loading a required asset");
                // Setting aborted makes this request ignore its later results, so the listener
                // receives only this error.
                loadAssetsMessage.aborted = true;
                loadAssetsMessage.errorInfo = assetLoadedMessage.errorInfo;

                // Completion goes through the queue, as on the success path; onLoadAssetsComplete
                // then clears the active request and removes the pending timeout.
                handler.sendMessage(handler.obtainMessage(LOAD_ASSETS_COMPLETE, loadAssetsMessage));

                return;
            } else {
                if(Logger.isLogLevelEnabled(Log.DEBUG)) {
                    logger.d(String.format("Error loading optional asset -- continuing: %s", assetLoadedMessage.errorInfo));
                }
            }
        }

        // Reached only when no required asset has failed, so errorInfo is still null and the
        // listener is told of success.
        if(loadAssetsMessage.numReceived == loadAssetsMessage.numRequested) {
            handler.sendMessage(handler.obtainMessage(LOAD_ASSETS_COMPLETE, loadAssetsMessage));
        }
    }

    /**
     * Returns false if load assets is already loading.
     * @param loadAssetsMessage The load assets message.
     */
    boolean setActiveLoadAssetsRequest(LoadAssetsMessage loadAssetsMessage) {
        // Only the handler thread calls this, so this check and the assignment below cannot race
        // with another LOAD_ASSETS.
        if(activeLoadAssetsMessage != null) {
            loadAssetsMessage.errorInfo =
                    new ErrorInfo(OpenRTBNativeController.class.getName(),
                                  "Only one active load request allowed at a time",
                                  ERROR_ASSET_LOAD_IN_PROGRESS);
            onError(loadAssetsMessage);
            return false;
        }

        activeLoadAssetsMessage = loadAssetsMessage;
        return true;
    }

    /**
     * Call to silently abort all assets being loaded.
     */
    public void abortLoadAssets() {
        // No listener call follows an abort: the aborted request ends without onComplete.
        handler.sendMessage(handler.obtainMessage(ABORT_LOAD));
    }

    /**
     * Called in handler thread
     */
    void onLoadAborted() {
        if(activeLoadAssetsMessage == null) {
            logger.d("No active load to abort");
            return;
        }

        // Results still arriving from the pool see this flag in onAssetLoaded and are dropped.
        activeLoadAssetsMessage.aborted = true;
        // Removes the aborted request's pending timeout and queued completion; other requests and
        // tracking runnables stay queued.
        handler.removeMessages(LOAD_TIMED_OUT, activeLoadAssetsMessage);
        handler.removeMessages(LOAD_ASSETS_COMPLETE, activeLoadAssetsMessage);
        // Clearing lets a new loadAssets start at once, even while the aborted request's tasks are
        // still running.
        activeLoadAssetsMessage = null;
    }

    /**
     * Executes on handler thread
     * @param loadAssetsMessage
     */
    void onLoadTimedOut(LoadAssetsMessage loadAssetsMessage) {
        // A timeout left over from a request that has finished or been aborted, or that is not the
        // current active one, is ignored.
        if(activeLoadAssetsMessage != loadAssetsMessage) {
            logger.d("Asset load request timed out but is no longer the active request");
            return;
        }

        // The flag makes onAssetLoaded drop any results that arrive after the timeout.
        activeLoadAssetsMessage.timedOut = true;

        loadAssetsMessage.errorInfo =
                new ErrorInfo(OpenRTBNativeController.class.getName(),
                              "Load assets timed out",
                              ERROR_LOAD_TIMED_OUT);
        // Called directly instead of posting LOAD_ASSETS_COMPLETE, so the listener hears about the
        // timeout while this same message is handled.
        onLoadAssetsComplete(loadAssetsMessage);
    }

    /**
     * Executes on handler thread.
     * @param loadAssetsMessage
     */
    void onLoadAssetsComplete(LoadAssetsMessage loadAssetsMessage) {
        if (loadAssetsMessage.errorInfo == null) {
            logger.d("Asset loading completed successfully");
        } else {
            logger.e(String.format("Asset loading completed with error: %s", loadAssetsMessage.errorInfo.toString()));
        }

        // Clearing the active request lets the next LOAD_ASSETS start. Removing this request's
        // pending timeout and queued completion makes the listener be called once per request.
        activeLoadAssetsMessage = null;
        handler.removeMessages(LOAD_TIMED_OUT, loadAssetsMessage);
        handler.removeMessages(LOAD_ASSETS_COMPLETE, loadAssetsMessage);

        LoadAssetsListener loadAssetsListener = loadAssetsMessage.loadAssetsListener;
        if (loadAssetsListener != null) {
            loadAssetsListener.onComplete(loadAssetsMessage.errorInfo);
        }
    }

    /**
     * Executes on handler thread
     * @param loadAssetsMessage
     */
    void onError(LoadAssetsMessage loadAssetsMessage) {
        // Unlike onLoadAssetsComplete, this does not clear activeLoadAssetsMessage, because the
        // rejected request never became active.
        logger.e(loadAssetsMessage.errorInfo.toString());
        LoadAssetsListener loadAssetsListener = loadAssetsMessage.loadAssetsListener;
        if(loadAssetsListener != null) {
            loadAssetsListener.onComplete(loadAssetsMessage.errorInfo);
        }
    }

    /**
     * Returns the Asset for a given component id.
     * @param componentId Component id.
     * @return The Asset or null if it does not exist.
     */
    public Asset getAsset(String componentId) {
        // An unprepared controller returns null here before componentAssetMap, which may still be
        // null, is read.
        if(nativeObject == null) {
            return null;
        }

        // An unknown component id returns null; a known id also returns null when the ad has no
        // asset with the mapped id.
        Integer assetId = componentAssetMap.get(componentId);
        if(assetId == null) {
            return null;
        }

        return nativeObject.assets.get(assetId);
    }

    /**
     * Returns the default action url if it exists, else null.
     * @return The default action url if it exists, else null.
     */
    public String getDefaultAction() {
        // Only the ad-level link is used here; asset-level links are reached through fireClick.
        if(nativeObject != null && nativeObject.link != null) {
            return nativeObject.link.url;
        }

        return null;
    }

    public List<String> getComponentIds() {
        // Before prepare, this returns an empty list rather than null.
        if(componentAssetMap == null) {
            return new ArrayList<String>();
        }

        // Returns a copy, so callers may change it without affecting the map; the order follows
        // HashMap and is unspecified.
        return new ArrayList<String>(componentAssetMap.keySet());
    }

    /**
     * Fires impression trackers immediately in a background thread.
     */
    public void fireImpression() {
        // Nothing is posted when the ad is unprepared or has no impression trackers.
        fireTrackingUrls(getImpressionTrackers());
    }

    public void fireClick(Context context, String componentId, final OpenRTBNativeControllerListener openRTBNativeControllerListener) {
        Asset asset = getAsset(componentId);
        if(asset == null) {
            logger.e(String.format("Unable to fire click for unknown component '%s'", componentId));
            return;
        }

        // This is the asset's own link if its JSON had one, and otherwise the ad-level link.
        Link link = asset.getLink();
        if(link == null) {
            if(Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Unable to fire click - Link is null for component '%s'", componentId));
            }
            return;
        }

        // Trackers are queued before the link opens, and they are fired whether or not the link
        // can be opened.
        fireTrackingUrls(link.getClickTrackerUrls());
        invokeLinkWithFallback(context, link, openRTBNativeControllerListener);
    }

    public void invokeDefaultAction(Context context, final OpenRTBNativeControllerListener openRTBNativeControllerListener) {
        Link link = getLink();
        if(link == null) {
            if(Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d("Cannot invoke default action. Link is null");
            }
            return;
        }

        invokeLinkWithFallback(context, link, openRTBNativeControllerListener);
    }

    /**
     * Invokes the url of a link. If that fails, the link's fallback url is invoked instead.
     * @param context Activity context
     * @param primaryLink Primary link to invoke
     */
    static void invokeLinkWithFallback(Context context, Link primaryLink, final OpenRTBNativeControllerListener openRTBNativeControllerListener) {
        if(primaryLink == null) {
            return;
        }

        // A true result means an activity was started and the listener has already been notified.
        if(invokeAction(context, primaryLink.url, openRTBNativeControllerListener)) {
            // primary url succeeded
            return;
        }

        logger.d("Invoking url failed. Attempting to use fallback url");

        // A null fallback makes invokeAction return false and only log.
        if(!invokeAction(context, primaryLink.fallback, openRTBNativeControllerListener)) {
            logger.d("Invoking fallback url failed.");
        }
    }

    static boolean invokeAction(Context context, String url, final OpenRTBNativeControllerListener openRTBNativeControllerListener) {
        if(context == null || url == null) {
            logger.d("Unable to invoke action when context or url is null");
            return false;
        }

        // ACTION_VIEW lets the system choose an app for the URL's scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if(Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("Invoking url '%s'", url));
        }

        // The PackageManager check runs first, so startActivity is tried only when some activity
        // can handle the intent.
        if(!canOpenIntent(context, intent) || !ActivityUtils.startActivity(context, intent)) {
            if(Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Invalid or unsupported url '%s'", url));
            }
            return false;
        }

        // Called only after a successful start, so the listener hears once for each URL that
        // opened.
        if(openRTBNativeControllerListener != null) {
            openRTBNativeControllerListener.onAdLeftApplication();
        }

        return true;
    }

    static boolean canOpenIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category, which
        // implicit intents started through startActivity require.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (activities != null && activities.size() > 0);
    }

    void fireTrackingUrls(List<String> trackingUrls) {
        if(trackingUrls == null || trackingUrls.isEmpty()) {
            logger.d("No tracking urls to fire");
            return;
        }

        // The wrapper is a view, not a copy, so the runnable sees the list as it is when the
        // runnable runs, not as it was when posted.
        final List<String> urls = Collections.unmodifiableList(trackingUrls);
        // The requests run one after another on the handler thread, in list order.
        handler.post(new Runnable() {
            public void run() {
                for(String url: urls) {
                    // Null or empty entries are skipped instead of being requested.
                    if(TextUtils.isEmpty(url)) {
                        continue;
                    }

                    if(Logger.isLogLevelEnabled(Log.DEBUG)) {
                        logger.d(String.format("Firing tracking url '%s'", url));
                    }

                    // The response is discarded; only the GET request is made.
                    HttpUtils.getContentFromGetRequest(url);
                }
            }
        });
    }

    /**
     * Called at most once per loadAssets request that has a listener, with null on success or an
     * ErrorInfo carrying one of the ERROR_ codes; an aborted request gets no call.
     */
    public interface LoadAssetsListener {
        void onComplete(ErrorInfo errorInfo);
    }

    /**
     * State of one load request; it is also the token that removeMessages matches, so each
     * request's pending messages can be removed on their own.
     */
    static class LoadAssetsMessage {
        final int timeout;
        final OpenRTBNativeController.LoadAssetsListener loadAssetsListener;
        /**
         * numReceived rises toward numRequested as ASSET_LOADED messages arrive; once timedOut or
         * aborted is set, counting stops.
         */
        int numRequested;
        int numReceived;
        boolean timedOut;
        boolean aborted;
        ErrorInfo errorInfo;

        LoadAssetsMessage(int timeout, OpenRTBNativeController.LoadAssetsListener loadAssetsListener) {
            this.timeout = timeout;
            this.loadAssetsListener = loadAssetsListener;
            numRequested = 0;
            numReceived = 0;

        }
    }

    /**
     * Result of one Asset.load, posted from a pool thread; errorInfo is null when the load
     * succeeded.
     */
    static class AssetLoadedMessage {
        final LoadAssetsMessage loadAssetsMessage;
        final Asset asset;
        final ErrorInfo errorInfo;

        AssetLoadedMessage(LoadAssetsMessage loadAssetsMessage, Asset asset, ErrorInfo errorInfo) {
            this.loadAssetsMessage = loadAssetsMessage;
            this.asset = asset;
            this.errorInfo = errorInfo;
        }
    }

    /**
     * Base for the three asset kinds; required decides whether a load failure ends the whole
     * request.
     */
    public static abstract class Asset {
        private final boolean required;
        private final Link link;

        Asset(boolean required, Link link) {
            this.required = required;
            this.link = link;
        }

        /**
         * The default load has nothing to fetch and reports success; title and data assets keep it
         * because their content comes straight from the JSON.
         */
        ErrorInfo load() {
            return null;
        }

        public boolean isLoaded() {
            return false;
        }

        public boolean isRequired() {
            return required;
        }

        public Link getLink() {
            return link;
        }
    }

    public static class TitleAsset extends Asset {
        private final String text;

        TitleAsset(boolean required, Link link, String text) {
            super(required, link);
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * The text is set at construction, so this holds from parse time with no load step.
         */
        public boolean isLoaded() {
            return (text != null);
        }
    }

    public static class ImageAsset extends Asset {
        /**
         * Written by load on a pool thread; it stays null until a load gets HTTP 200.
         */
        private Bitmap bitmap;
        private final String bitmapUrl;
        /**
         * Null when the JSON has no "w" or "h", which keeps an absent size distinct from 0.
         */
        private final Integer width;
        private final Integer height;

        ImageAsset(boolean required, Link link, String url, Integer width, Integer height) {
            super(required, link);
            this.bitmapUrl = url;
            this.width = width;
            this.height = height;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }

        ErrorInfo load() {
            // A blocking download run on a pool thread; only status 200 counts as success, so a
            // 404, for example, returns an ERROR_LOADING_ASSET error naming the URL and the code.
            HttpUtils.Response response = HttpUtils.getBitmapFromGetRequest(bitmapUrl);
            if(response.code == HttpURLConnection.HTTP_OK) {
                bitmap = response.bitmap;
                return null;
            } else {
                return new ErrorInfo(OpenRTBNativeController.class.getName(),
                                     String.format("Failed to load bitmap at url '%s' with response code %d",
                                                   bitmapUrl, response.code),
                                     ERROR_LOADING_ASSET);
            }
        }

        public boolean isLoaded() {
            return (bitmap != null);
        }
    }

    public static class DataAsset extends Asset {
        private final String value;
        private final String label;

        DataAsset(boolean required, Link link, String value, String label) {
            super(required, link);
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        /**
         * The value is set at parse time, so data assets need no load step either.
         */
        public boolean isLoaded() {
            return (value != null);
        }
    }

    /**
     * Target of a click: url is tried first and fallback second; the click tracker list may be
     * shared with the ad-level link.
     */
    public static class Link {
        private final String url;
        private final List<String> clickTrackerUrls;
        private final String fallback;

        Link(String url, List<String> clickTrackerUrls, String fallback) {
            this.url = url;
            this.clickTrackerUrls = clickTrackerUrls;
            this.fallback = fallback;
        }

        public String getUrl() {
            return url;
        }

        /**
         * May be null
         */
        public List<String> getClickTrackerUrls() {
            return clickTrackerUrls;
        }

        public String getFallback() {
            return fallback;
        }
    }

    /**
     * Parsed "native" object; createAssets sets its fields and the controller's getters read them.
     */
    static class NativeObject {
        String version;
        Link link;
        List<String> impTrackers;
        String jsTracker;
        Map<Integer, Asset> assets;

        /**
         * Parses the content and fills in the link, assets and trackers.
         * @param content Content to be parsed.
         * @throws Exception If the content is invalid or contains no valid assets.
         */
        void createAssets(String content) throws Exception {
            logger.d("Preparing content");

            JSONObject json = new JSONObject(content);
            JSONObject nativeJSON = json.getJSONObject(NATIVE_OBJECT);

            // Defaults to 1.1 when "ver" is absent; the parsing below is the same whatever the
            // value.
            version = nativeJSON.optString("ver", VERSION_1_1);
            // The ad-level link is required; a missing "link" or "url" throws and makes prepare
            // fail.
            link = createLink(nativeJSON.getJSONObject("link"));

            // A missing "assets" throws; an array whose entries match no known kind gives an empty
            // map and the exception below.
            assets = createAssetMap(nativeJSON.getJSONArray("assets"), link);
            if(assets.size() == 0) {
                throw new Exception("Content does not contain any valid assets");
            }

            JSONArray impTrackersJSON = nativeJSON.optJSONArray("imptrackers");
            if(impTrackersJSON != null) {
                // Copied into a copy-on-write list; when "imptrackers" is absent, impTrackers
                // stays null.
                impTrackers = new CopyOnWriteArrayList<String>(convertToStringArray(impTrackersJSON));
            }

            // Null, not an empty string, when "jstracker" is absent.
            jsTracker = nativeJSON.optString("jstracker", null);
        }

        static Link createLink(JSONObject linkJSON) throws JSONException {
            return createLink(linkJSON, null);
        }

        static Link createLink(JSONObject linkJSON, List<String> defaultClickTrackerUrls) throws JSONException {
            String url = linkJSON.getString("url");

            List<String> clickTrackerUrls;
            JSONArray clickTrackersJSON = linkJSON.optJSONArray("clicktrackers");
            if(clickTrackersJSON != null) {
                clickTrackerUrls = new CopyOnWriteArrayList<String>(convertToStringArray(clickTrackersJSON));
            } else {
                // A link without its own "clicktrackers" reuses the list it is given: null for the
                // ad-level link and the ad-level list for asset links.
                clickTrackerUrls = defaultClickTrackerUrls;
            }

            String fallback = linkJSON.optString("fallback", null);

            return new Link(url, clickTrackerUrls, fallback);
        }

        static Map<Integer, Asset> createAssetMap(JSONArray assetsJSON, Link masterLink) throws JSONException {
            Map<Integer, Asset> assets = new ConcurrentHashMap<Integer, Asset>();

            for (int i = 0; i < assetsJSON.length(); i ++) {
                JSONObject assetJSON = assetsJSON.getJSONObject(i);

                // A missing or non-integer "id" throws and fails the whole parse; a repeated id
                // replaces the earlier asset.
                int assetId = assetJSON.getInt("id");
                // An absent "required" reads as 0, so an asset is optional unless the value is
                // positive, for example 1.
                boolean required = (assetJSON.optInt("required") > 0);
                // Asset links inherit the ad-level click trackers, but not its url or fallback.
                Link link = assetJSON.has("link") ? createLink(assetJSON.getJSONObject("link"), masterLink.clickTrackerUrls) : masterLink;

                // Kinds are checked in the order title, img, data; an entry with several kinds
                // keeps only the first, and an entry with none is skipped.
                if(assetJSON.has(TITLE_OBJECT)) {
                    JSONObject titleJSON = assetJSON.getJSONObject(TITLE_OBJECT);
                    String value = titleJSON.getString("text");
                    TitleAsset titleAsset = new TitleAsset(required, link, value);
                    assets.put(assetId, titleAsset);
                } else if(assetJSON.has(IMG_OBJECT)) {
                    JSONObject imageJSON = assetJSON.getJSONObject(IMG_OBJECT);
                    String bitmapUrl = imageJSON.getString("url");
                    Integer width = imageJSON.has("w") ? imageJSON.getInt("w") : null;
                    Integer height = imageJSON.has("h") ? imageJSON.getInt("h") : null;
                    ImageAsset imageAsset = new ImageAsset(required, link, bitmapUrl, width, height);
                    assets.put(assetId, imageAsset);
                } else if(assetJSON.has(DATA_OBJECT)) {
                    JSONObject dataJSON = assetJSON.getJSONObject(DATA_OBJECT);
                    String value = dataJSON.getString("value");
                    String label = dataJSON.optString("label", null);
                    DataAsset dataAsset = new DataAsset(required, link, value, label);
                    assets.put(assetId, dataAsset);
                }
            }

            return assets;
        }
    }

    public interface OpenRTBNativeControllerListener {
        void onAdLeftApplication();
    }

    /**
     * Create the map of component ids (viewable component identifiers as known to this plugin) to OpenRTB
     * Asset ids.
     * @param adMetadata Ad metadata; currently unused.
     */
    void createComponentAssetMap(Map<String, Object> adMetadata) {
        // A fresh map is built on each prepare; the ids are fixed, and adMetadata is not read.
        componentAssetMap = new HashMap<String, Integer>();

        // Only these seven component ids resolve; an asset whose JSON id is not among these values
        // still loads but cannot be reached through getAsset or fireClick.
        componentAssetMap.put("title", 100100100);
        componentAssetMap.put("body", 100101100);
        componentAssetMap.put("iconImage", 100102100);
        componentAssetMap.put("mainImage", 100103100);
        componentAssetMap.put("callToAction", 100104100);
        componentAssetMap.put("rating", 100105100);
        componentAssetMap.put("disclaimer", 100106100);
    }

    /**
     * A null array gives an empty array instead of an exception.
     */
    static String[] convertToStringArray(JSONArray jsonArray) throws JSONException {
        if(jsonArray == null) {
            return new String[0];
        }

        String[] stringArray = new String[jsonArray.length()];

        for(int i = 0; i < jsonArray.length(); i++) {
            stringArray[i] = jsonArray.getString(i);
        }

        return stringArray;
    }

    /**
     * Cleans up assets and any unloaded assets will be canceled.
     */
    public void release() {
        // Release is queued behind earlier messages, so loads and tracker runs posted before it
        // are handled first.
        handler.sendMessage(handler.obtainMessage(RELEASE_ASSETS));
    }

    void onReleaseAssets() {
        logger.d("Releasing native assets");
        // Aborting first marks the active request aborted and drops its timeout and completion
        // messages, so its listener is not called.
        onLoadAborted();
        // Messages already due are still handled; then the handler thread and the pool end.
        handler.getLooper().quitSafely();
        // Loads already running finish, but the pool accepts no new tasks.
        executorService.shutdown();
        
        if(nativeObject == null) {
            return;
        }

        // getImpressionTrackers hands out this same list, so clearing it also empties any list a
        // caller got earlier.
        if (nativeObject.assets != null) {
            nativeObject.assets.clear();
        }
        
        if (nativeObject.impTrackers != null) {
            nativeObject.impTrackers.clear();
        }
    }
}
