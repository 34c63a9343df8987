package com.pelvatix.ads.verizonnativecontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.PEXHandler;
import com.pelvatix.ads.PEXRegistry;
import com.pelvatix.ads.PostEventExperience;
import com.pelvatix.ads.utils.HttpUtils;
import com.pelvatix.ads.utils.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VerizonNativeController is a single ad controller that prepares the
 * content defined by a single native ad and loads its resources.
 * <p>
 * The general usage for the VerizonNativeController is:
 * <ol>
 *     <li>Call {@link #prepare(AdContent)}.</li>
 *     <li>Call {@link #loadResources(boolean, int, LoadResourcesListener)}.</li>
 *     <li>After the {@link
 * 	LoadResourcesListener#onComplete(ErrorInfo)} is called call
 * 	{@link #release()} to delete temporary files and discard the in memory data structures.
 * </ol>
 */
@SuppressLint("DefaultLocale")
public class VerizonNativeController {

	/**
	 * Listener for loadResources task.
	 */
	public interface LoadResourcesListener {

		/**
		 * Completion callback.
		 *
		 * @param error Error if not NULL or null on success.
		 */
		void onComplete(ErrorInfo error);

	}

	// Logger
	private static final Logger logger = Logger.getInstance(VerizonNativeController.class);

	// Indices and keys for content JSON
	private static final String WHO = VerizonNativeController.class.getName();
	private static final String ADINFO_OBJECT = "adInfo";
	private static final String COMPONENTS_OBJECT = "components";
	private static final String VARIANTS_OBJECT = "variants";
	private static final String URL_KEY = "url";
	public static final String ASSET_KEY = "asset";

    /**
     * How long to keep loaded assets before they expire (12 hours).
     */
    private static final int ASSET_EXPIRATION_TIME = 43200000;

	// Handler message.what values
	private static final int LOAD_RESOURCES = 0;
	private static final int LOAD_TIMED_OUT = 1;
	private static final int RESOURCE_LOADED = 2;
	private static final int ABORT_LOAD = 3;
	private static final int LOAD_RESOURCES_COMPLETE = 4;
	private static final int RELEASE_RESOURCES = 5;

	/**
	 * Asset downloads and post event experience preparation share one pool of this many threads.
	 */
	private static final int MAX_THREADS = 3;

	// Error codes for VerizonNativeController
	public static final int ERROR_CREATING_ASSETS = -1;
	public static final int ERROR_LOADING_REQUIRED_ASSET = -2;
	public static final int ERROR_LOAD_TIMED_OUT = -3;
	public static final int ERROR_ASSET_LOAD_IN_PROGRESS = -4;
	public static final int ERROR_NOT_CREATED = -5;
	public static final int ERROR_NO_SUCH_EXPERIENCE = -6;
	public static final int ERROR_MISSING_REQUIRED_ASSET = -7;
	public static final int ERROR_ABORTED = -8;

	/**
	 * The native object
	 */
	private JSONObject nativeJSON;


	/**
	 * (secondary) Thread support for controller
	 */
	private final Handler handler;

	/**
	 * Executor Service
	 */
	private final ExecutorService executorService;

	/**
	 * Active loadResources task
	 */
	private LoadResourcesMessage activeLoadResourcesMessage;

	/**
	 * Assets directory
	 */
	private File assetsDir;

	/**
	 * Loaded Post Event Experience.  This is the experience within the ad bundle that was loaded.
	 */
	private Map<String, LoadedPostEventExperience> loadedPostEventExperiences;

	/**
	 * Loaded Post Event Experience
	 */
	public static class LoadedPostEventExperience {
		final PostEventExperience postEventExperience;
		final PEXHandler pexHandler;
		LoadedPostEventExperience(PostEventExperience postEventExperience, PEXHandler pexHandler){
			this.postEventExperience = postEventExperience;
			this.pexHandler = pexHandler;
		}

		/**
		 * Executes the Post Event Experience
		 * @param context in which to execute experience
		 * @param pexHandlerListener listener for the task
		 * @param arguments arguments for the experience
		 */
		public void execute(Context context, PEXHandler.PEXHandlerListener pexHandlerListener,
					 JSONObject arguments){
			// With a null listener or context the experience is not run, and no callback follows.
			if(pexHandlerListener == null){
				logger.e("pexHandlerListener cannot be null.");
				return;
			}
			if(context == null){
				logger.e("context cannot be null.");
				return;
			}

			pexHandler.execute(context, pexHandlerListener, arguments);
		}

		/**
		 * Releases the PEX
		 */
		void release(){
			if(pexHandler != null){
				logger.d("Releasing PEX Handler instance.");
				pexHandler.release();
			}
		}
	}

	/**
	 * Load resources task.
	 */
	static class LoadResourcesMessage {
		/**
		 * Skip assets flag
		 */
		final boolean skipAssets;

		/**
		 * Resource load timeout in milliseconds
		 */
		final int timeout;

		/**
		 * LoadResourcesListener listener
		 */
		final LoadResourcesListener loadResourcesListener;

		/**
		 * Number of load resources requests
		 */
		int numRequested;
		/**
		 * Number of load resources responses received so far
		 */
		int numReceived;

		/**
		 * Error, if set it indicates the load resources task failed.
		 */
		volatile ErrorInfo errorInfo;

		/**
		 * Assets directory of this load, null when it skips assets
		 */
		File assetsDir;

		/**
		 * The counters start at zero; numRequested is set in onLoadResources once the queue is
		 * built.
		 */
		LoadResourcesMessage(boolean skipAssets, int timeout,
								 LoadResourcesListener loadResourcesListener) {
			this.skipAssets = skipAssets;
			this.timeout = timeout;
			this.loadResourcesListener = loadResourcesListener;
			this.numRequested = 0;
			this.numReceived = 0;
		}
	}

	/**
	 * Dispatches handler messages on the controller thread.
	 */
	private Handler.Callback messageCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Every message is reported as handled, including unknown ones.
			if (msg == null) {
				return true;
			}
			// All handlers below run on the controller's HandlerThread. Only this thread changes
			// activeLoadResourcesMessage, assetsDir and the request counters.
			switch (msg.what) {
			case LOAD_RESOURCES:
				onLoadResources((LoadResourcesMessage) msg.obj);
				break;
			case LOAD_TIMED_OUT:
				onLoadTimedOut((LoadResourcesMessage) msg.obj);
				break;
			case RESOURCE_LOADED:
				onResourceLoaded((ResourceLoadedMessage) msg.obj);
				break;
			case ABORT_LOAD:
				onLoadAborted();
				break;
			case LOAD_RESOURCES_COMPLETE:
				onLoadResourcesComplete((LoadResourcesMessage) msg.obj);
				break;
			case RELEASE_RESOURCES:
				onReleaseAssets();
				break;
			default:
				logger.w(String.format("Received unexpected message with what = %d", msg.what));
				break;
			}
			return true;
		}
	};

	/**
	 * Notification from load resources thread that a expected asset finished loading.
	 */
	static class ResourceLoadedMessage {
		final LoadResourcesMessage loadResourcesMessage;
		final ErrorInfo errorInfo;

		ResourceLoadedMessage(LoadResourcesMessage loadResourcesMessage, ErrorInfo errorInfo) {
			this.loadResourcesMessage = loadResourcesMessage;
			this.errorInfo = errorInfo;
		}
	}

	static class QueuedAsset {
		final File file;
		boolean required;
		/**
		 * required can change because a later reference to the same URL can make the asset
		 * required.
		 */
		QueuedAsset(File file, boolean required) {
			this.file = file;
			this.required = required;
		}
	}

	@SuppressWarnings({"UnusedParameters", "unused"})
	public static boolean accepts(AdContent adContent){
		boolean status =  false;
		if(adContent != null && adContent.getContent() != null){
			String jsonString = adContent.getContent();
			try {
				JSONObject nativeJSON = new JSONObject(jsonString);
				// getJSONObject throws when the key is missing or is not an object, so these null
				// checks cannot fail. A missing adInfo or components lands in the catch and leaves
				// status false.
				status = (nativeJSON.getJSONObject(ADINFO_OBJECT) != null &&
						nativeJSON.getJSONObject(COMPONENTS_OBJECT) != null);
			}catch(Exception e){
				// Not valid native content
			}
		}
		return  status;
	}

	public VerizonNativeController() {
		HandlerThread handlerThread = new HandlerThread(WHO);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), messageCallback);
        executorService = Executors.newFixedThreadPool(MAX_THREADS);
		loadedPostEventExperiences = new HashMap<>();
	}

	/**
	 * Initializes the AdContent for the VerizonNativeController.
	 * <p>
	 * This is a synchronous method and must be called prior to all other
	 * methods.  If the return value is not null, the
	 * VerizonNativeController instance is not valid.
	 *
	 * @param adContent AdContent to initialize the VerizonNativeController with.
	 * @return {@link ErrorInfo} on error, null on success.
	 */
	public ErrorInfo prepare(AdContent adContent) {
		ErrorInfo errorInfo = null;
		try {
			// Must be assigned before the helper calls below, since they read nativeJSON.
			nativeJSON = new JSONObject(adContent.getContent());
			Set<String> requiredComponentIds = getRequiredComponentIds();
			Set<String> apiComponentIds = getComponentIds(nativeJSON);
			if (Logger.isLogLevelEnabled(Log.DEBUG)) {
				logger.d(String.format("Advertiser required component ids: %s", requiredComponentIds));
			}
			// An empty or missing requiredComponents list fails prepare. This check comes first
			// because a failed read yields the immutable empty set. As a result, removeAll below
			// only runs on a mutable HashSet.
			if (requiredComponentIds.isEmpty()) {
				String errorMsg = "Required components is missing or empty";
				errorInfo = new ErrorInfo(WHO, errorMsg, ERROR_MISSING_REQUIRED_ASSET);
			} else if (!apiComponentIds.containsAll(requiredComponentIds)) {
				// Leaves only the missing ids for the message. For example, required {title,
				// image} with only title present reports [image].
				requiredComponentIds.removeAll(apiComponentIds);
				String errorMsg = String.format("Missing advertiser required components: %s", requiredComponentIds);
				errorInfo = new ErrorInfo(WHO, errorMsg, ERROR_MISSING_REQUIRED_ASSET);
			}
		} catch (Exception e) {
			// Any failure ends here, including unparseable content or a null adContent.
			errorInfo = new ErrorInfo(WHO, "Error creating assets", ERROR_CREATING_ASSETS);
		}
		if (errorInfo != null) {
			// Reset so every later call behaves as if prepare had never run.
			nativeJSON = null;
			logger.e(String.format("Failed to prepare controller: %s", errorInfo.toString()));
		}
		return errorInfo;
	}

	/**
	 * Retrieves the ad type from the ad content. This method can only be
	 * called after the prepare method.
	 *
	 * @return String representation of the type. Null if the native JSON has
	 *         not been initialized.
	 */
	public String getAdType() {
		if (nativeJSON == null) {
			return null;
		}
		// Returned when adInfo or its type is missing.
		String type = "unknown";
		try {
			JSONObject adInfo = nativeJSON.getJSONObject(ADINFO_OBJECT);
			type = adInfo.getString("type");
		} catch (Exception e) {
			logger.e("Error retrieving ad type", e);
		}
		return type;
	}

	/**
	 * Gets the JSON for the full bundle.
	 *
	 * @return JSONObject instance.
	 */
	public JSONObject getNativeJSON() {
		return nativeJSON;
	}

	/**
	 * Gets the OMSessionType.
	 * @return type or NULL if one wasn't set.
	 */
	public String getOMSessionType() {
		if (nativeJSON == null) {
			return null;
		}
		try {
			JSONObject adInfo = nativeJSON.getJSONObject(ADINFO_OBJECT);
			return adInfo.getString("omSessionType");
		} catch (Exception e) {
			logger.e("Error retrieving OM Session type", e);
			return null;
		}
	}

	/**
	 * Retrieves the JSON for a component from the bundle.
	 *
	 * @param bundle JSONObject representing a Map of components keyed by a unique id. Defaults
	 *               to the bundle specified in prepare.
	 * @param componentId      String specifies the id of the component to include in the response.
	 * @return JSONObject for the component or null if the component does not exist.
	 */
	public JSONObject getComponentJSON(JSONObject bundle, String componentId) {
		return getComponentJSON(bundle, componentId, null);
	}

	/**
	 * Retrieves the JSON for a component from the bundle.
	 *
	 * @param bundle JSONObject representing a Map of components keyed by a unique id. Defaults
	 *               to the bundle specified in prepare.
	 * @param componentId      String specifies the id of the component to include in the response.
	 * @param variantId        String specifies the the id of the variant to include in the
	 *                         response.
	 * @return JSONObject for the component or null if the component does not exist.
	 */
	public JSONObject getComponentJSON(JSONObject bundle, String componentId, String variantId) {
		// The prepared JSON is required even when an explicit bundle is passed.
		if (nativeJSON == null) {
			return null;
		}
		JSONObject components;
		try {
			if (bundle == null) {
				components = nativeJSON.getJSONObject(COMPONENTS_OBJECT);
			} else {
				components = bundle.getJSONObject(COMPONENTS_OBJECT);
			}
		} catch (Exception e) {
			logger.w("Bundle does not contain components");
			return null;
		}

		JSONObject component;
		try {
			component = components.getJSONObject(componentId);
		} catch (Exception e) {
			logger.w(String.format("Component '%s' does not exist in bundle", componentId));
			return null;
		}

		// The variant object replaces the component in the result. An unknown variant returns null
		// rather than the base component.
		if (variantId != null && component != null) {
			try {
				JSONObject variants = component.getJSONObject(VARIANTS_OBJECT);
				component = variants.getJSONObject(variantId);
			} catch (Exception e) {
				logger.w(String.format("Variant '%s' does not exist for component id '%s'",
						variantId, componentId));
				return null;
			}
		}

		return component;
	}

	/**
	 * Retrieves a set of component ids.
	 *
	 * @param bundle JSONObject representing a Map of components keyed by a unique id.  Defaults
	 *               to the bundle specified in prepare.
	 * @return Set of component ids or an empty set if there are no components.
	 */
	public Set<String> getComponentIds(JSONObject bundle) {
		if (nativeJSON == null) {
			return Collections.emptySet();
		}

		JSONObject components;
		try {
			if (bundle == null) {
				components = nativeJSON.getJSONObject(COMPONENTS_OBJECT);
			} else {
				components = bundle.getJSONObject(COMPONENTS_OBJECT);
			}
			// names() returns null for an empty components object. The resulting exception is
			// caught below and yields an empty set.
			return convertJSONArrayToSet(components.names());
		} catch (Exception e) {
			logger.w("Invalid JSON structure for 'components'");
			return Collections.emptySet();
		}
	}

	/**
	 * Retrieves a set of required component ids.
	 *
	 * @return A set of required component ids or an empty set if there are no required components.
	 */
	public Set<String> getRequiredComponentIds() {
		if (nativeJSON == null) {
			return Collections.emptySet();
		}
		try {
			return convertJSONArrayToSet(nativeJSON.getJSONArray("requiredComponents"));
		} catch (Exception e) {
			logger.e("Missing or invalid JSON structure for 'requiredComponents'");
			return Collections.emptySet();
		}
	}

	/**
	 * Gets the OMVendors array in the adInfo portion of the native ad.
	 *
	 * @return the JSONArray
	 */
	public JSONArray getOMVendors() {
		if (nativeJSON == null) {
			return null;
		}
		try {
			JSONObject adInfo = nativeJSON.getJSONObject(ADINFO_OBJECT);
			return adInfo.getJSONArray("omVendors");
		} catch (Exception e) {
			logger.e("Invalid JSON structure for 'omVendors'");
			return null;
		}
	}

	/**
	 * Gets the Post Event Experience
	 * @param experienceId of post event experience
	 * @return LoadPostEventExperience
	 */
	public LoadedPostEventExperience getLoadedPostEventExperience(String experienceId){
		return loadedPostEventExperiences.get(experienceId);
	}

	/**
	 * Gets the post event experiences
	 * @return set of post event experiences
	 */
	Set<PostEventExperience> getPostEventExperiences() {
		Set<PostEventExperience> postEventExperiences = new HashSet<>();
		if (nativeJSON == null){
			return postEventExperiences;
		}
		JSONArray postEventExperiencesJSON = nativeJSON.optJSONArray("postEventExperiences");
		if (postEventExperiencesJSON != null) {
			for (int i = 0; i < postEventExperiencesJSON.length(); i++) {
				try {
					// A malformed entry is skipped on its own. id, cacheable, contentType and
					// secret must be present; data is optional.
					JSONObject experienceJSON = postEventExperiencesJSON.getJSONObject(i);
					PostEventExperience experience = new PostEventExperience();
					experience.id = experienceJSON.getString("id");
					experience.cacheable = experienceJSON.getBoolean("cacheable");
					experience.contentType = experienceJSON.getString("contentType");
					experience.secret = experienceJSON.getBoolean("secret");
					experience.data = experienceJSON.optJSONObject("data");
					postEventExperiences.add(experience);
				} catch (JSONException je) {
					logger.e("Error occurred processing Experience json.", je);
				}
			}
		}
		return postEventExperiences;
	}

	/**
	 * Loads assets specified for the ad/component.
	 *
	 * @param skipAssets          If true, does not load URL-based assets, which enables the
	 *                            logic to skip downloading assets.
	 * @param loadResourceTimeout Maximum time in milliseconds that the
	 *                            loading of resources is permitted;
	 *                            If zero or less, loading will not timeout.
	 * @param listener            LoadResourcesListener for callback upon completion of the
	 *                            loading of assets
	 */
	public void loadResources(boolean skipAssets, int loadResourceTimeout,
							  final LoadResourcesListener listener) {
		if (listener == null) {
			logger.e("LoadResourcesListener cannot be null");
			return;
		}

		LoadResourcesMessage loadResourcesMessage = new LoadResourcesMessage(skipAssets, loadResourceTimeout,
				listener);
		// The work, and the listener callback, run later on the handler thread.
		handler.sendMessage(handler.obtainMessage(LOAD_RESOURCES, loadResourcesMessage));
	}

	/**
	 * Handles the loadResources message on the handler thread.
	 *
	 * @param loadResourcesMessage LoadResourcesMessage instance.
	 */
	private void onLoadResources(final LoadResourcesMessage loadResourcesMessage) {
		// Without a successful prepare, or after release, the listener gets ERROR_NOT_CREATED and
		// no active load is set. A request sent once release has ended the handler thread is not
		// handled.
		if (nativeJSON == null) {
			loadResourcesMessage.errorInfo = new ErrorInfo(WHO,
					"Native JSON object has not been created", ERROR_NOT_CREATED);
			notifyLoadResourcesCompleted(loadResourcesMessage);
			return;
		}
		// A second request while one is active is answered at once with
		// ERROR_ASSET_LOAD_IN_PROGRESS and leaves the active load untouched.
		if (!setActiveLoadAssetsRequest(loadResourcesMessage)) {
			return;
		}

		// First clean up any expired asset directories
		deleteExpiredAssetsDirectories();

		// Asset download queue
		Map<String, QueuedAsset> assetQueue = new HashMap<>();

		// Create an assets directory for this ad instance and map of asset download links
		if (!loadResourcesMessage.skipAssets) {
			// assetsDir must be set before the queue is built, since queueAssetForLoading names
			// files inside it. With skipAssets no directory is created, no asset is queued and no
			// component gets an asset path.
			assetsDir = createAssetsDirectoryForInstance();
			loadResourcesMessage.assetsDir = assetsDir;
			if (assetsDir == null) {
				loadResourcesMessage.errorInfo = new ErrorInfo(WHO,
						"Unable to create assets directory", ERROR_NOT_CREATED);
				notifyLoadResourcesCompleted(loadResourcesMessage);
				return;
			}
			buildQueueOfAssetsToLoad(nativeJSON.optJSONObject(COMPONENTS_OBJECT), assetQueue,
					getRequiredComponentIds());
		}

		// Add PEX experiences
		Set<PostEventExperience> postEventExperiences = getPostEventExperiences();

		// Number of resources to load
		loadResourcesMessage.numRequested = assetQueue.size() + postEventExperiences.size();
		if (loadResourcesMessage.numRequested == 0) {
			logger.d("No resources to load");
			// Goes through LOAD_RESOURCES_COMPLETE rather than notifying directly, so that
			// activeLoadResourcesMessage is cleared.
			handler.sendMessage(handler.obtainMessage(LOAD_RESOURCES_COMPLETE, loadResourcesMessage));
			return;
		}
		if (Logger.isLogLevelEnabled(Log.DEBUG)) {
			logger.d(String.format("Requesting load of %d resources",
					loadResourcesMessage.numRequested));
		}

		// Set timeout if specified
		if (loadResourcesMessage.timeout > 0) {
			handler.sendMessageDelayed(handler.obtainMessage(LOAD_TIMED_OUT, loadResourcesMessage),
					loadResourcesMessage.timeout);
		}

		// Queue asset downloads
		for (Map.Entry<String, QueuedAsset> entry : assetQueue.entrySet()) {
			downloadAsset(entry.getKey(), entry.getValue(), loadResourcesMessage);
		}

		// Load Post Event Experiences
		for(PostEventExperience postEventExperience : postEventExperiences){
			loadPostEventExperience(postEventExperience, loadResourcesMessage);
		}
	}

	/**
	 * Downloads an asset from a URL.
	 *
	 * @param url                  Asset URL.
	 * @param queuedAsset          QueuedAsset instance containing the path and required fields
	 *                             for the asset.
	 * @param loadResourcesMessage LoadResourcesMessage instance.
	 */
	private void downloadAsset(final String url, final QueuedAsset queuedAsset,
							   final LoadResourcesMessage loadResourcesMessage) {
		executorService.execute(new Runnable() {
							@Override
							public void run() {
								File assetFile = null;
								ErrorInfo errorInfo = null;
								if (url == null) {
									logger.w("url is null -- skipping asset download");
								} else if (loadResourcesMessage.errorInfo != null) {
									logger.d("Asset loading encountered an error -- skipping asset download");
								} else {
									HttpUtils.Response response =
											HttpUtils.getFileFromGetRequest(url,
													queuedAsset.file, loadResourcesMessage.timeout);
									if (response.file != null) {
										assetFile = response.file;
									} else if (queuedAsset.required) {
										// Assume error, possibly already set if load is aborted
										String message = String.format("File download failed " +
												"for required asset with code %d: %s",
												response.code, url);
										errorInfo = new ErrorInfo(WHO, message, ERROR_LOADING_REQUIRED_ASSET);
										logger.w(errorInfo.toString());
									} else {
										logger.w(String.format("File download failed for optional asset with code %d: %s", response.code, url));
									}
								}
								// Always posted, even when the download was skipped or failed.
								// Completion waits until numReceived equals numRequested, so one
								// missing message would keep the load open until the timeout, or
								// for good when there is none.
								handler.sendMessage(handler.obtainMessage(RESOURCE_LOADED,
										new ResourceLoadedMessage(loadResourcesMessage, errorInfo)));
							}
						}
		);
	}

	/**
	 * Builds a queue of assets to download.
	 *
	 * @param json                JSONObject representation of the 'components' object in
	 *                            the
	 *                            ad bundle.
	 * @param assetQueue          Map of queued assets keyed by asset URL.
	 * @param requiredAssetKeys   Set of asset keys that are required to be present and valid.
	 */
	void buildQueueOfAssetsToLoad(JSONObject json, Map<String, QueuedAsset> assetQueue,
								  Set<String> requiredAssetKeys) {
		if (json == null) {
			return;
		}
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			JSONObject componentJSON;
			try {
				componentJSON = json.getJSONObject(key);
			} catch (Exception e) {
				logger.e(String.format("Component definition for key '%s' is not valid -" +
						" skipping", key));
				continue;
			}

			// Queue asset for loading if URL exists
			if (componentJSON.has(URL_KEY)) {
				// A component with a URL is treated as a leaf; its variants or nested components
				// are not scanned.
				String urlString = componentJSON.optString(URL_KEY, null);
				if (!TextUtils.isEmpty(urlString)) {
					try {
						// At the top level the key is a component id. Inside variants the same set
						// is checked against variant ids.
						boolean required = requiredAssetKeys != null && requiredAssetKeys.contains(key);
						File file = queueAssetForLoading(urlString, assetQueue, required);
						// Record the local asset path in the component
						if (file != null) {
							// The local path is written into the component before the download
							// runs, so it may name a file that never arrives. On a failed load the
							// whole directory is deleted.
							componentJSON.put(ASSET_KEY, file.getAbsolutePath());
						}
					} catch (Exception e) {
						logger.w("Error adding asset to queue");
					}
				}
			} else if (componentJSON.has(VARIANTS_OBJECT)) {
				// Parse any assets in the component's variants
				buildQueueOfAssetsToLoad(componentJSON.optJSONObject(VARIANTS_OBJECT), assetQueue,
						requiredAssetKeys);
			} else if (componentJSON.has(COMPONENTS_OBJECT)) {
				// Parse any assets in the component's components block
				JSONObject componentsJSON = componentJSON.optJSONObject(COMPONENTS_OBJECT);
				// Assets inside a nested components block are never required.
				buildQueueOfAssetsToLoad(componentsJSON, assetQueue, null);
			}
		}
	}

	/**
	 * Adds an asset to the download queue to download.  If required is true, mark the asset as
	 * required.
	 *
	 * @param url        Asset URL.
	 * @param assetQueue Map of queued assets keyed by asset URL.
	 * @param required   boolean
	 * @return File object representing the downloaded file location.  The file might not exist
	 * until the download is complete and/or might not be downloaded based on the 'skipAssets'
	 * property.
	 */
	private File queueAssetForLoading(String url, Map<String, QueuedAsset> assetQueue, boolean required) {
		QueuedAsset queuedAsset;
		// Assets are keyed by URL, so a URL used by several components is downloaded once into one
		// file, and each of those components gets the same path. If any of them is required, the
		// shared entry becomes required.
		if (assetQueue.containsKey(url)) {
			if (Logger.isLogLevelEnabled(Log.DEBUG)) {
				logger.d(String.format("Asset already queued for downloading: %s", url));
			}
			queuedAsset = assetQueue.get(url);
			if(queuedAsset == null){
				return null;
			}
			if (required) {
				queuedAsset.required = true;
			}
		} else {
			if (Logger.isLogLevelEnabled(Log.DEBUG)) {
				logger.d(String.format("Queuing asset for downloading: %s", url));
			}
			// Names follow queue order: the first new URL gets asset-1.tmp and the third gets
			// asset-3.tmp. Entries are never removed during a build, so names do not repeat.
			String filename = String.format("asset-%d.tmp", assetQueue.size() + 1);
			queuedAsset = new QueuedAsset(new File(assetsDir, filename), required);
			assetQueue.put(url, queuedAsset);
		}
		return queuedAsset.file;
	}

	/**
	 * Handles the resourceLoaded messages received after downloading assets.
	 *
	 * @param resourceLoadedMessage ResourceLoadedMessage instance.
	 */
	private void onResourceLoaded(ResourceLoadedMessage resourceLoadedMessage) {
		LoadResourcesMessage loadResourcesMessage = resourceLoadedMessage.loadResourcesMessage;
		// Runs only on the handler thread, so the counters need no locking. The first error
		// recorded wins; later errors and successes are only logged.
		loadResourcesMessage.numReceived++;
		if (loadResourcesMessage.errorInfo != null) {
			logger.d(String.format("Load resource response %d ignored " +
							"after error",
					loadResourcesMessage.numReceived));
		} else if (resourceLoadedMessage.errorInfo != null) {
			if (Logger.isLogLevelEnabled(Log.DEBUG)) {
				logger.d(String.format("Load resource response %d failed with " +
								"error %s",
						loadResourcesMessage.numReceived,
						resourceLoadedMessage.errorInfo.toString()));
			}
			loadResourcesMessage.errorInfo = resourceLoadedMessage.errorInfo;
		} else if (Logger.isLogLevelEnabled(Log.DEBUG)) {
			logger.d(String.format("Load resource response %d succeeded",
					loadResourcesMessage.numReceived));
		}

		// Once we receive a response for all requests, dispatch completion
		if (loadResourcesMessage.numReceived == loadResourcesMessage.numRequested) {
			handler.sendMessage(handler.obtainMessage(LOAD_RESOURCES_COMPLETE,
					loadResourcesMessage));
		}
	}

	/**
	 * Sets the active loadResources request.
	 *
	 * @param loadResourcesMessage LoadResourcesMessage instance.
	 * @return true if no active request exists or false if there is an
	 * active request and the passed instance is rejected.
	 */
	private boolean setActiveLoadAssetsRequest(LoadResourcesMessage loadResourcesMessage) {
		// Only one load assets allowed
		if (activeLoadResourcesMessage != null) {
			loadResourcesMessage.errorInfo = new ErrorInfo(WHO,
					"Only one active load request allowed at a time",
					ERROR_ASSET_LOAD_IN_PROGRESS);
			notifyLoadResourcesCompleted(loadResourcesMessage);
			return false;
		}

		activeLoadResourcesMessage = loadResourcesMessage;
		return true;
	}

	/**
	 * Abort loadAssets
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void abortLoadAssets() {
		// Must be done on the handler thread
		handler.sendMessage(handler.obtainMessage(ABORT_LOAD));
	}

	/**
	 * Handle ABORT_LOAD message
	 */
	private void onLoadAborted() {
		if (activeLoadResourcesMessage == null) {
			logger.d("No active load to abort");
			return;
		}

		// Setting the error makes executor tasks that have not started yet skip their downloads.
		// The listener is not called here; the load is cleaned up when its last response arrives.
		activeLoadResourcesMessage.errorInfo =
				new ErrorInfo(WHO, "Load resources aborted", ERROR_ABORTED);
		activeLoadResourcesMessage = null;

		// Clear pending timed out messages
		handler.removeMessages(LOAD_TIMED_OUT);
	}

	/**
	 * Handles a resource load timing out.
	 *
	 * @param loadResourcesMessage LoadResourcesMessage instance.
	 */
	private void onLoadTimedOut(LoadResourcesMessage loadResourcesMessage) {
		if (activeLoadResourcesMessage != loadResourcesMessage) {
			// Can happen if in the same message loop the last
			// resource call to onResourceLoaded is processed and then
			// immediately followed by just LOAD_TIMED_OUT from a resource
			// request that was just about to timeout
			logger.d("Asset load request timed out but is no longer the active " +
					"request");
			return;
		}

		loadResourcesMessage.errorInfo =
				new ErrorInfo(WHO, "Load resources timed out", ERROR_LOAD_TIMED_OUT);
		// With the active load cleared, the later LOAD_RESOURCES_COMPLETE for this message cleans
		// up without calling the listener a second time.
		activeLoadResourcesMessage = null;
		notifyLoadResourcesCompleted(loadResourcesMessage);
	}

	/**
	 * Handles LOAD_RESOURCES_COMPLETE message
	 *
	 * @param loadResourcesMessage instance
	 */
	private void onLoadResourcesComplete(LoadResourcesMessage loadResourcesMessage) {
		if (loadResourcesMessage.errorInfo == null) {
			logger.d("Resource loading completed successfully");
		} else {
			// Remove the assets downloaded by this load. The experiences are kept while a newer
			// load, which prepared them again under the same ids, is active.
			deleteAssetsDirectory(loadResourcesMessage.assetsDir);
			if (activeLoadResourcesMessage == null || activeLoadResourcesMessage == loadResourcesMessage) {
				releaseLoadedPostExperiences();
			}
		}
		// The listener is told, and the active load cleared, only if this load is still the active
		// one. A timed-out load was already notified in onLoadTimedOut, and an aborted load is never
		// notified. So each listener hears at most once, a newer load stays active, and the cleanup
		// above still runs in both cases.
		if (activeLoadResourcesMessage == loadResourcesMessage) {
			notifyLoadResourcesCompleted(loadResourcesMessage);
			activeLoadResourcesMessage = null;
		}
		// Drops only this load's pending LOAD_TIMED_OUT; a newer load's messages stay queued.
		handler.removeMessages(LOAD_TIMED_OUT, loadResourcesMessage);
		// After a release, the completion of the load it aborted is the handler thread's last work.
		if (nativeJSON == null) {
			handler.getLooper().quitSafely();
		}
	}

	/**
	 * Load the PEX.
	 * @param postEventExperience you wish to load.
	 * @param loadResourcesMessage LoadResourcesMessage instance.
	 */
	private void loadPostEventExperience(final PostEventExperience postEventExperience,
										 final LoadResourcesMessage loadResourcesMessage){
		final PEXHandler pexHandler = PEXRegistry.getHandler(postEventExperience.contentType);
		if(pexHandler == null){
			String errorMsg = String.format("No PEX registered for content type: <%s> registered.",
					postEventExperience.contentType);
			ErrorInfo errorInfo = new ErrorInfo(WHO, errorMsg, ERROR_NO_SUCH_EXPERIENCE);
			// Reported as a loaded resource with an error so the response count still reaches
			// numRequested.
			handler.sendMessage(handler.obtainMessage(RESOURCE_LOADED,
					new ResourceLoadedMessage(loadResourcesMessage, errorInfo)));
			return;
		}
		// Keyed by id, so a later experience with the same id replaces the earlier entry, though
		// both are prepared and counted.
		loadedPostEventExperiences.put(postEventExperience.id,
				new LoadedPostEventExperience(postEventExperience, pexHandler));
		if (Logger.isLogLevelEnabled(Log.DEBUG)) {
			logger.d(String.format("Preparing post event experience id: %s",
					postEventExperience.id));
		}
		// The prepare listener posts its result back to the handler, so it may be called on any
		// thread.
		runOnExecutor(new Runnable() {
			@Override
			public void run() {
				pexHandler.prepare(new PEXHandler.PEXPrepareListener(){
					@Override
					public void onComplete(ErrorInfo errorInfo) {
						handler.sendMessage(handler.obtainMessage(RESOURCE_LOADED,
								new ResourceLoadedMessage(loadResourcesMessage, errorInfo)));
					}
				}, postEventExperience.cacheable, postEventExperience.data);
			}
		});
	}

	/**
	 * Runs a task on the executor service.
	 * @param runnable task to run.
	 */
	void runOnExecutor(Runnable runnable){
		executorService.execute(runnable);
	}

	/**
	 * Notifies user of load resources completion status.
	 *
	 * @param loadResourcesMessage LoadResourcesMessage instance.
	 */
	private void notifyLoadResourcesCompleted(LoadResourcesMessage loadResourcesMessage) {
		if (loadResourcesMessage.errorInfo != null) {
			logger.e(String.format("Resource loading completed with error: %s",
					loadResourcesMessage.errorInfo.toString()));
		}
		LoadResourcesListener listener = loadResourcesMessage.loadResourcesListener;
		if(listener != null) {
			listener.onComplete(loadResourcesMessage.errorInfo);
		}
	}

	/**
	 * Release any temporary files and in memory data structures.
	 */
	public void release() {
		// Asynchronous; the release runs on the handler thread after any messages already queued.
		handler.sendMessage(handler.obtainMessage(RELEASE_RESOURCES));
	}

	/**
	 * Handles RELEASE_RESOURCES message
	 */
	private void onReleaseAssets() {
		logger.d("Releasing native assets");
		// No load starts after release; tasks already queued still run and report back.
		executorService.shutdown();
		if (nativeJSON == null) {
			// Already released, or never prepared: the handler thread has no more work
			handler.getLooper().quitSafely();
			return;
		}
		// With a load in progress nothing is deleted here. The abort lets the completion of the
		// last response delete the directory and release the experiences.
		if (activeLoadResourcesMessage != null) {
			// Abort the load in progress instead of deleting assets directly
			onLoadAborted();
		} else {
			deleteAssetsDirectory(assetsDir);
			releaseLoadedPostExperiences();
			handler.getLooper().quitSafely();
		}

		// A second release returns early at the check above.
		nativeJSON = null;
	}

	/**
	 * Releases loaded PostEventExperiences.
	 */
	private void releaseLoadedPostExperiences(){
		logger.d("Releasing loaded post event experiences.");
		for(Map.Entry<String, LoadedPostEventExperience> loadedPostEventExperienceEntry :
				loadedPostEventExperiences.entrySet()){
			loadedPostEventExperienceEntry.getValue().release();
		}
		loadedPostEventExperiences.clear();
	}

	/**
	 * Returns the base directory to store assets to.
	 *
	 * @return File representing the directory path or null if it is not available.
	 */
	static File getRootAssetsDir() {
		if (VerizonNativeControllerPlugin.applicationContext == null) {
			logger.e("Unable to download assets. Application context is null");
			return null;
		}
		// App-specific external storage. This is null when that storage is unavailable, which
		// makes any load that needs assets fail.
		File fileRoot = VerizonNativeControllerPlugin.applicationContext.getExternalFilesDir(null);
		if (fileRoot == null) {
			logger.e("Unable to download assets. External storage is not available");
			return null;
		}
		String path = fileRoot +
				"/com.pelvatix.ads/VerizonNativeController/assets";
		return new File(path);
	}

	/**
	 * Creates a directory to store assets for an ad instance.
	 *
	 * @return File instance to store assets or null if an error occurs.
	 */
	static File createAssetsDirectoryForInstance() {
		File rootDir = getRootAssetsDir();
		if (rootDir == null) {
			return null;
		}
		// A fresh UUID per load keeps instances from sharing a directory. mkdirs returning false
		// is treated as failure.
		File assetsDir = new File(rootDir, UUID.randomUUID().toString() + "/");
		if (Logger.isLogLevelEnabled(Log.DEBUG)) {
			logger.d(String.format("Creating assets directory: %s", assetsDir.getAbsolutePath()));
		}
		if (!assetsDir.mkdirs()) {
			logger.e(String.format("Error creating assets directory: %s", assetsDir.getAbsolutePath()));
			assetsDir = null;
		}

		return assetsDir;
	}

	/**
	 * Returns whether the assets directory has expired.
	 *
	 * @param assetsDir File representing a directory of ad assets.
	 * @return boolean true if expired or false otherwise.
	 */
	private static boolean hasAssetsDirectoryExpired(File assetsDir) {
		long lastModified = assetsDir.lastModified();
		// 43200000 ms = 12 h × 3600 s × 1000. File.lastModified returns 0 for a missing directory,
		// which counts as expired.
		return (System.currentTimeMillis() - lastModified > ASSET_EXPIRATION_TIME);
	}

	/**
	 * Deletes an assets directory.
	 *
	 * @param assetsDir File representing the directory of downloaded assets.
	 */
	private static void deleteAssetsDirectory(File assetsDir) {
		try {
			if (assetsDir != null) {
				File[] files = assetsDir.listFiles();
				if (files != null) {
					for (File file : files) {
						// Only plain files directly inside are removed. A subdirectory keeps the
						// directory non-empty, so the delete below fails and is only logged.
						if (file.isFile()) {
							boolean deleted = file.delete();
							if (!deleted) {
								logger.w(String.format("Failed to delete asset file: %s", file));
							} else if (Logger.isLogLevelEnabled(Log.DEBUG)) {
								logger.d(String.format("Deleted asset file: %s", file));
							}
						}
					}
				}
				boolean deleted = assetsDir.delete();
				if (!deleted) {
					logger.w(String.format("Failed to delete assets directory: %s", assetsDir));
				} else if (Logger.isLogLevelEnabled(Log.DEBUG)) {
					logger.d(String.format("Deleted assets directory: %s", assetsDir));
				}
			}
		} catch (Exception e) {
			logger.e(String.format("Error occurred deleting assets directory: %s", assetsDir), e);
		}
	}

	/**
	 * Deletes expired assets directories.
	 */
	private static void deleteExpiredAssetsDirectories() {

		// Get and delete expired assets directories and files
		File rootDir = getRootAssetsDir();
		if (rootDir == null) {
			return;
		}
		try {
			File[] files = rootDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory() && hasAssetsDirectoryExpired(file)) {
						if (Logger.isLogLevelEnabled(Log.DEBUG)) {
							logger.d(String.format("Assets directory has expired " +
									"-- deleting: %s", file));
						}
						deleteAssetsDirectory(file);
					}
				}
			}
		} catch (Exception e) {
			logger.e(String.format("Error occurred deleting expired assets: %s", rootDir), e);
		}
	}

	private static Set<String> convertJSONArrayToSet(JSONArray jsonArray) {
		Set<String> strings = new HashSet<>(jsonArray.length());
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				strings.add(jsonArray.getString(i));
			}
		} catch (Exception e) {
			// One bad element discards the whole result rather than returning a partial set.
			strings = Collections.emptySet();
		}
		return strings;
	}
}
