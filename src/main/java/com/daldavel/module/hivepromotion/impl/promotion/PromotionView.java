/*
 * Hosts a promotion page in a WebView and handles the custom links inside it. Subclasses build
 * their widgets in onCreateView, which the constructors call. They then call showWebView to
 * configure the WebView and show() to start loading it. Link clicks go through
 * processPromotionScheme. It either hands work to the PromotionViewRequirementListener, starts
 * other activities, or lets http(s) load. Page timing and a handler-posted timeout feed a shared
 * NetworkTimeChecker. Load failures switch the WebView to a bundled error page, whose JavaScript
 * "retry" bridge calls reload.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.MainThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Resource;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.galvivo.v1.ConfigurationV1;
import com.galvivo.v1.base.Property;
import com.galvivo.v1.impl.ConfigurationImpl;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the banner and fullscreen promotion views. It owns the WebView, its clients, the
 * loading spinners and the link-scheme dispatcher, while each subclass supplies its layout through
 * the two abstract hooks.
 */
public abstract class PromotionView extends FrameLayout {

	/*
	 * Override function which make each view(fullscreen, banner) to connect.
	 */
	abstract void onCreateView(String url, JSONObject queryObject);
	/**
	 * Receives the current mWebView, which stays null until something has assigned one, and
	 * returns the WebView that showWebView goes on to configure and keep.
	 */
	abstract WebView onCreateWebView(WebView webView);

	/**
	 * Kind of promotion view. getValue returns its lowercase string form.
	 */
	public static enum FillType {
		FULLSCREEN("fullscreen"),
		BANNER("banner");

		String mValue = null;

		FillType(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	Context mContext = null;
	PromotionView mRoot = null;
	/*
	 * [START] Fields for using promotion banners.
	 */
	PromotionNetwork.ResponseInit.WebviewInfo mWebviewInfo = null;
	/*
	 * [END] Fields for using promotion banners.
	 */

	private WebView mWebView = null;
	/**
	 * Receives every close, next-view, new-fullscreen and video-playback request raised by
	 * processPromotionScheme. None of its calls is guarded against null, so both constructors
	 * expect it to be non-null.
	 */
	PromotionViewRequirementListener mRequirementListener = null;

	public static interface PromotionViewRequirementListener {
		void onPlaybackStart();
		void onPlaybackFinish(ResultAPI result);
		void needToShowNewFullScreen(PromotionView peer, String newURL);
		void shouldViewLoadNext(PromotionView requestedView);
		void shouldViewClosed(PromotionView requestedView, String message);
		void shouldViewClosed(PromotionView requestedView);
		void shouldAllViewClosed();
	}

	/**
	 * mUrl is set by showWebView. mPostdata stays null for a GET load; otherwise show() sends it
	 * as the POST body.
	 */
	String mUrl = null;
	String mPostdata = null;
	/**
	 * Guards show() so a page is requested once. reload clears it to force a new request, or sets
	 * it while stepping back through history.
	 */
	boolean isRequest = false;
	boolean isLoading = false;

	/**
	 * startTime and finishTime come from System.nanoTime and are only used as differences;
	 * lastUpdateTime is stamped on each progress change.
	 */
	long startTime = 0L;
	long finishTime = 0L;
	long lastUpdateTime = 0L;
	/**
	 * Timeout in milliseconds last armed by updateTimeout; zero or less means no timeout is
	 * posted.
	 */
	long targetTimeout = 0L;

	protected ProgressBar promotion_view_spinner = null;
	protected ProgressBar promotion_view_full_loadingbar = null;
	protected ProgressBar promotion_customview_loading_progress = null;
	/**
	 * Optional hook told after each page finishes, so a subclass can refresh its back/forward
	 * buttons.
	 */
	protected PromotionWebviewHistoryListener mWebviewHistoryListener = null;

	public static interface PromotionWebviewHistoryListener {
		void checkHistoryAndUpdateButtons();
	}

	/**
	 * Bound to the looper of the thread that builds the view. Timeouts and JavaScript retry
	 * requests are posted here so that reload and showErrorPage run on that thread.
	 */
	Handler myHandler = new Handler(Looper.myLooper());

	boolean isMultiWindow_beforeShow = false;

	/*
	 * Fullscreen, banner constructor.
	 */
	public PromotionView(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String fromPromotionType, PromotionViewRequirementListener listener) {
		super(context);
		mContext = context;
		mWebviewInfo = webviewInfo;
		mRequirementListener = listener;
		// Casts the context to Activity, so both constructors require an Activity context. They
		// also replace the static networkTimeChecker shared by all instances.
		NetworkTimeoutProperties.setContext((Activity) context);
		networkTimeChecker = new NetworkTimeChecker();

		JSONObject queryObject = new JSONObject();
		try
		{
			queryObject.put("content_key", webviewInfo.content_key);
			queryObject.put("pid", webviewInfo.pid);
			queryObject.put("type_webview", webviewInfo.type_webview);
			// Only "on" or "off" pass through unchanged; any other promotion type is sent as
			// "off".
			queryObject.put("forced", fromPromotionType.equals("on") || fromPromotionType.equals("off") ? fromPromotionType : "off");
		}catch (JSONException e){
			e.printStackTrace();
		}

		/*
		 * Create PromotionView related widgets. (ex. webview, button)
		 */
		onCreateView(webviewInfo.url, queryObject);
	}

	/**
	 * Builds a view for a plain URL with no WebviewInfo, so mWebviewInfo stays null and
	 * onCreateView gets a null query object.
	 */
	public PromotionView(Context context, String url, PromotionViewRequirementListener listener) {
		super(context);
		mContext = context;
		mRequirementListener = listener;
		NetworkTimeoutProperties.setContext((Activity) context);
		networkTimeChecker = new NetworkTimeChecker();

		onCreateView(url, null);
	}

	/**
	 * Static: every PromotionView reads and writes the same checker, and the newest constructed
	 * view replaces it.
	 */
	public static NetworkTimeChecker networkTimeChecker;

	/*
	 * [START] PromotionView
	 */
	WebViewClient mWebViewClient = new WebViewClient() {

		@Deprecated
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The boolean result is the WebView contract: true stops the WebView from loading the
			// URL, false lets it load.
			return processPromotionScheme(url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer platforms call this overload; it funnels into the string overload so both
			// paths share the same scheme handling.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(Promotion.TAG, "onPageStarted() in HIVEPromotion, url : "+url);
			if(promotion_view_spinner != null) {
				promotion_view_spinner.bringToFront();
				promotion_view_spinner.setVisibility(View.VISIBLE);
			}
			if (promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.bringToFront();
				promotion_view_full_loadingbar.setVisibility(View.VISIBLE);
			}
			// Start mark for the load-time measurement taken in onPageFinished and in the timeout
			// runnable.
			startTime = System.nanoTime();

			// Cleared for each new page so that an error from a previous load does not block
			// timing of this one.
			isOriginalReceivedError = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			finishTime = System.nanoTime();
			// Nanoseconds to milliseconds. For example, a start of 1,000,000,000 and a finish of
			// 1,250,000,000 record 250.
			long recordTime = (finishTime - startTime) / 1000000;
			Logger.i(Promotion.TAG, "onPageFinished() in HIVEPromotion, url : "+url+", recordTime : "+recordTime);
			if (mWebviewHistoryListener != null) {
				mWebviewHistoryListener.checkHistoryAndUpdateButtons();
			}
			removeTimeout();
			// Only successful loads of real content update the wait time. The bundled error page
			// and pages that hit onReceivedError are excluded, and the result is persisted under
			// "mercury_wb".
			if (url != null && !url.contains("hive_error_embed.html") && !isOriginalReceivedError) {
				networkTimeChecker.setTimeToWait(recordTime);
				NetworkTimeoutProperties.setProperty("mercury_wb", String.valueOf(networkTimeChecker.getTimeToWait()));
				NetworkTimeoutProperties.storeProperties();
			}
			// Reset after use so the next page starts from a clean error flag even if
			// onPageStarted is skipped.
			isOriginalReceivedError = false;
			if(promotion_view_spinner != null) {
				promotion_view_spinner.setVisibility(View.GONE);
			}
			if (promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Logger.d(Promotion.TAG, "onLoadResource : loaded url is " + url);
		}

		@Deprecated
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.w(Promotion.TAG, "onReceivedError : code(" + errorCode + "):" + description + "\n fail url is " + failingUrl);
			isOriginalReceivedError = true;
			// The pending timeout is cancelled first, so the timeout runnable cannot show the
			// error page a second time.
			removeTimeout();
			showErrorPage();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Logger.w(Promotion.TAG, "onReceivedSslError : "+error);
			// Defers to the default WebViewClient handling, which cancels the load on an SSL
			// error.
			super.onReceivedSslError(view, handler, error);
		}
	};

	WebChromeClient mWebChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Logger.d( "LoadingProgress = " + newProgress );
			// isLoading is true for progress 1 to 99 and false at 100; a progress of 0 leaves it
			// unchanged.
			if (newProgress == 100) {
				isLoading = false;
			} else if (newProgress > 0) {
				isLoading = true;
			}
			if(promotion_view_spinner != null) {
				promotion_view_spinner.setProgress(newProgress);
			}
			if (promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.setProgress(newProgress);
			}
			if (promotion_customview_loading_progress != null) {
				promotion_customview_loading_progress.setProgress(newProgress);
				if (newProgress >= 100) {
					promotion_customview_loading_progress.setVisibility(View.INVISIBLE);
				} else {
					promotion_customview_loading_progress.setVisibility(View.VISIBLE);
				}
			}
			// Stamped on each progress callback, fullscreen or banner alike.
			lastUpdateTime = System.nanoTime();
		}
	};
	/*
	 * [END] PromotionView
	 */

	/*
	 * [START] promotion scheme processor.
	 */
	protected boolean processPromotionScheme(String url) {
		Logger.w(Promotion.TAG,"[shouldOverrideUrlLoading] url : "+url);
		Logger.w(Promotion.TAG,"[shouldOverrideUrlLoading] url : "+url.length());
		Uri parsingUri = Uri.parse(url);
		String scheme = parsingUri.getScheme() == null? "":parsingUri.getScheme();
		String host = parsingUri.getHost()==null?"":parsingUri.getHost();
		String path = parsingUri.getPath();
		String query = parsingUri.getQuery();
		// Holds the decoded query parameters by name; when a name repeats, getQueryParameter keeps
		// only its first value. Parse failures leave the map partly or fully empty rather than
		// aborting the dispatch.
		Map<String, String> parameter = new HashMap<String, String>();
		try{
			Set<String> parameterName = parsingUri.getQueryParameterNames();

			for(String n : parameterName) {
				String v = parsingUri.getQueryParameter(n);
				parameter.put(n, v);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		Logger.w(Promotion.TAG,"[shouldOverrideUrlLoading] query : "+query);
		Logger.w(Promotion.TAG,"[shouldOverrideUrlLoading] query : "+(query!=null? query.length():""));
		Logger.w(Promotion.TAG,"[shouldOverrideUrlLoading] path : "+path);
		Logger.w(Promotion.TAG,"[shouldOverrideUrlLoading] parameter : "+parameter.toString());
		// interwork and intent links first close this view, then go to the engagement module with
		// the full URL. They are always consumed (true).
		if(scheme.equals("interwork") || scheme.equals("intent") ) {
			Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : scheme is [interwork]");
			mRequirementListener.shouldViewClosed(mRoot);
			if (ModuleEngagement.processHiveEngagement(ConfigurationV1.getActivity(), "hivePromotion", url)) {
				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : engagement hivePromotion");
			}
			return true;
		}else if(scheme.equals("hivepromotion")){
			Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : scheme is [hivepromotion]");
			// queries is the raw split of the query string on "&". Several hosts use its length
			// only as a count of parameters present.
			String[] queries = null;
			if (query != null) {
				queries = query.split("&");
			}
			switch (host) {
			case "close":
				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [close]");
				mRequirementListener.shouldViewClosed(mRoot);
				break;
			// Only type=external opens anything: the url parameter is URL-decoded once more and
			// handed to an ACTION_VIEW intent. If decoding fails, the value is kept as is.
			case "windowopen":{
				String openWindowType = parameter.get("type");
				String openWindowUrl = parameter.get("url");
				if (TextUtils.equals(openWindowType, "external")) {
					if (!TextUtils.isEmpty(openWindowUrl)) {
						try {
							openWindowUrl = URLDecoder.decode(openWindowUrl, "UTF-8");
						} catch (Exception e) {}
					} else {
						openWindowUrl = "";
					}
					try {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse(openWindowUrl));
						mContext.startActivity(it);
					} catch (Exception e) {
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [windowopen] exception : " + e.toString());
					}
				}
				break;
			}
			case "goback":
				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [goback]");
				mRequirementListener.shouldViewClosed(mRoot, host);
				break;
			case "gobrowser":
				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [gobrowser]");
				// Needs at least two raw query parts. With fewer, nothing is opened or closed and
				// the link is still consumed.
				if(queries != null && queries.length >= 2){
					Logger.i(Promotion.TAG, "[gobrowser] query is "+queries[0]+" + "+queries[1]);
					String autoClose = parameter.get("close");
					String gobrowserUrl = parameter.get("url");
					String cid = parameter.get("cid");
					String tid = parameter.get("tid");

					if(!TextUtils.isEmpty(gobrowserUrl)) {
						// A URL ending in "?type=init" already has a query, so cid and tid are
						// appended with "&". For example, "page?type=init" with cid=7 and tid=9
						// becomes "page?type=init&cid=7&tid=9". tid is only added when cid is
						// present.
						if (gobrowserUrl.endsWith("?type=init")) {
							if (!TextUtils.isEmpty(cid)) {
								gobrowserUrl += "&cid=" + cid;
								if (!TextUtils.isEmpty(tid)) {
									gobrowserUrl += "&tid=" + tid;
								}
							}
						} else {
							if (!TextUtils.isEmpty(cid)) {
								// The separator depends on whether the URL already has a query:
								// "page" with cid=7 and tid=9 becomes "page?cid=7&tid=9".
								gobrowserUrl += (gobrowserUrl.contains("?") ? "&" : "?") + "cid=" + cid;
								if (!TextUtils.isEmpty(tid)) {
									gobrowserUrl += "&tid=" + tid;
								}
							}
						}
					}
					else {
						gobrowserUrl = "";
					}

					try {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse(gobrowserUrl));
						mContext.startActivity(it);
					} catch (Exception e) {
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [gobrowser] exception : " + e.toString());
					}
					// The browser is launched first; the view is closed only when close=1, and any
					// other value keeps it open.
					if (!TextUtils.isEmpty(autoClose)) {
						if (autoClose.equals("1")) {
							mRequirementListener.shouldViewClosed(mRoot);
						}
					}
				}
				break;
			case "fullscreen":{
				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [fullscreen]");
				String newFullscreenUrl = parameter.get("url");
				String cid = parameter.get("cid");
				String tid = parameter.get("tid");
				// Unlike gobrowser, cid and tid are each appended on their own. With no cid,
				// "page" and tid=2 becomes "page?tid=2". An empty url is passed on as "".
				if(!TextUtils.isEmpty(newFullscreenUrl)){
					if (!TextUtils.isEmpty(cid)) {
						newFullscreenUrl += (newFullscreenUrl.contains("?") ? "&" : "?") + "cid=" + cid;
					}
					if (!TextUtils.isEmpty(tid)) {
						newFullscreenUrl += (newFullscreenUrl.contains("?") ? "&" : "?") + "tid=" + tid;
					}
				} else {
					newFullscreenUrl = "";
				}
				mRequirementListener.needToShowNewFullScreen(mRoot, newFullscreenUrl);
				break;
			}
			case "offauto":{
				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [offauto]");
				// Needs at least two raw query parts. On success it stores the offauto choice for
				// the pid and closes the view. A missing or non-numeric pid makes Integer.valueOf
				// throw and returns false, the same result as too few parts.
				if (queries != null && queries.length >= 2) {
					Logger.i(Promotion.TAG, "[offauto] query is "+queries[0]+" + "+queries[1]);
					try {
						String offauto = parameter.get("offauto");
						String pid = parameter.get("pid");
						PromotionDialog.memorizeOffAutoParams(offauto, Integer.valueOf(pid));
						mRequirementListener.shouldViewClosed(mRoot);
						return true;
					}catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				return false;
			}
			case "videoplay":
				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [videoplay]");
				try {
					Context context = ConfigurationV1.getContext();
					Intent intent;
					String videoId = null;
					String pid = null;
					String showAfter = null;
					String hideAfter = null;
					String queryParameter = query;
					String autoplay = null;
					String loop = null;
					String enableUserInteraction = null;
					String developerId = null;

					// The "/youtube" path reads its options straight from the link and opens
					// PromotionWebVideoActivity. Any other path opens PromotionVideoActivity and
					// extracts a video id from a nested url parameter.
					if("/youtube".equals(path)) {
						intent = new Intent(context, PromotionWebVideoActivity.class);

						pid = parsingUri.getQueryParameter("pid");
						// An empty or missing pid defaults to "0", so later steps always receive a
						// pid string.
						if(TextUtils.isEmpty(pid)) pid = "0";
						showAfter = parsingUri.getQueryParameter("show_time");
						hideAfter = parsingUri.getQueryParameter("remain_time");
						autoplay = parsingUri.getQueryParameter("autoplay");
						enableUserInteraction = parsingUri.getQueryParameter("enable_user_interaction");
						loop = parsingUri.getQueryParameter("loop");

						videoId = parsingUri.getQueryParameter("video_id");
						// Without video_id, the first playlist value is used. If the list is
						// empty, the single playlist lookup is tried, which can also yield null.
						if(TextUtils.isEmpty(videoId)) {
							List<String> playlistIds = parsingUri.getQueryParameters("playlist");
							if(playlistIds != null && playlistIds.size() > 0) {
								videoId = playlistIds.get(0);
							} else {
								videoId = parsingUri.getQueryParameter("playlist");
							}
						}
					} else {
						intent = new Intent(context, PromotionVideoActivity.class);
						// The native player path needs at least four raw query parts; otherwise
						// the link is consumed with nothing launched.
						if (queries != null && queries.length >= 4) {

							pid = parameter.get("pid");
							if(TextUtils.isEmpty(parameter.get("pid"))) pid = "0";
							showAfter 	= parameter.get("time_to_show_close_btn");
							hideAfter 	= parameter.get("time_to_remain_close_btn");

							String videoUriString 	= parameter.get("url");

							Uri videoUri = Uri.parse(videoUriString);
							String videoSchema = videoUri.getScheme();
							String videoHost = videoUri.getHost();
							String videoPath = videoUri.getPath();

							// developerId is a fixed string decoded from Base64 and passed
							// unchanged to the video activity as an extra.
							developerId = new String(Base64.decode("QUl6YVN5Q1BxVjBvdGlkYXoyNHEwNEcwMlpyZmh6ZHNDTzFWZW00\n".getBytes(), Base64.DEFAULT));
							queryParameter = null;
							videoId = null;
							if("https".equals(videoSchema)) {
								if("youtube.com".equals(videoHost) || "www.youtube.com".equals(videoHost)) {
									if("/watch".equals(videoPath)) {
										Set<String> videoQueryNames = videoUri.getQueryParameterNames();
										for(String name : videoQueryNames) {
											if("v".equals(name)) {
												videoId = videoUri.getQueryParameter("v");
												break;
											}
										}
									}
								} else if("youtu.be".equals(videoHost)) {
									videoId = videoPath.startsWith("/")? videoPath.substring(1) : videoPath;
								}
							}
						} else {
							return true;
						}
					}
					intent.putExtra("pid", pid);

					if(pid == null) {
						return true;
					}

					intent.putExtra("videoId", videoId);
					intent.putExtra("showAfter", showAfter);
					intent.putExtra("hideAfter", hideAfter);
					intent.putExtra("developerId", developerId);
					// Forwards the host activity's current system UI flags to the video activity.
					intent.putExtra("uiFlags", getSystemUiVisibility());
					intent.putExtra("queryParameter", queryParameter);
					intent.putExtra("autoplay", autoplay);
					intent.putExtra("loop", loop);
					intent.putExtra("enableUserInteraction", enableUserInteraction);

					// The video activity starts only when ConfigurationV1.getContext() is an
					// Activity, and playback start is reported only in that case. The pid and
					// start time are still persisted either way.
					if(context instanceof Activity) {
						((Activity) context).startActivityForResult(intent, PromotionImpl.YOUTUBE_VIDEO_PLAY_REQUEST);
						mRequirementListener.onPlaybackStart();
					}
					// Properties are loaded before the first write, so writing does not replace
					// stored values with an empty set.
					if(!Property.getInstance().isLoaded()){
						Property.getInstance().loadProperties(ConfigurationV1.getContext());
					}
					Property.getInstance().setValue("promotion.video_promotion_pid", pid);
					Property.getInstance().setValue("promotion.video_promotion_start_at", String.valueOf(System.currentTimeMillis()));
					Property.getInstance().writeProperties(ConfigurationV1.getContext());
				}catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// The view is closed before the offerwall is requested; the offerwall result listener
			// ignores its result.
			case "showOfferwall":
				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [showOfferwall]");
				mRequirementListener.shouldViewClosed(mRoot);
				Promotion.PromotionViewListener listener = new Promotion.PromotionViewListener() {
					@Override
					public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {

					}
				};
				PromotionImpl.getInstance().showOfferwall(listener);
				break;
			default:
				break;
			}
			return true;
		}else if(scheme.equals("http") || scheme.equals("https") ) {
			Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : scheme is [http or https]");
			// The domain-list attributes are reapplied for the new http(s) URL, and false lets the
			// WebView load it.
			mWebView = ModuleData.getInstance(mContext).applyWhiteDomainListAttribute(mWebView, url, null);
			return false;
		}

		// Any other scheme, including an empty or missing one, is consumed and nothing is loaded.
		Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : scheme is [not defined scheme...]");
		return true;
	}
	/*
	 * [END] promotion scheme processor.
	 */

	/*
	 * [START] Common utilites.
	 */
	public WebView getWebView() {
		return mWebView;
	}

	protected void showWebView(FillType fillType, String url) {
		showWebView(fillType, url, null);
	}

	protected void showWebView(FillType fillType, String url, String postdata) {

		// Configures the WebView and stores the URL and POST body, but loads nothing; show()
		// performs the load. Without the call below, the error page's "Android.retry" bridge would
		// not exist.
		mWebView = this.onCreateWebView(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		// Cached copies are used whenever present, even if stale, and the network is hit only on a
		// cache miss.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			mWebView.getSettings().setTextZoom(100);
		}
		// Bridge used by the embedded error page to request a reload.
		mWebView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void retry() {
				// JavaScript interface methods are invoked off the UI thread, so the reload is
				// posted to myHandler rather than run here. Both overloads behave the same; the
				// string argument is ignored.
				myHandler.post(new Runnable() {

					@Override
					public void run() {
						reload();
					}
				});
			}
			@JavascriptInterface
			public void retry(String js) {
				myHandler.post(new Runnable() {

					@Override
					public void run() {
						reload();
					}
				});
			}

		}, "Android");

		// Domain-list attributes are applied for the initial URL before any load happens.
		mWebView = ModuleData.getInstance(mContext).applyWhiteDomainListAttribute(mWebView, url, null);
		// With postdata present, the body becomes the engagement query data merged with the
		// postdata JSON. When keys clash, postdata wins, because it is iterated last. For example,
		// engagement {"a":1,"b":2} and postdata {"b":3} give {"a":1,"b":3}.
		if (postdata == null) {
			mUrl = url;
		} else {
			mUrl = url;
			JSONObject queryParam = new JSONObject();
			String nsoQuery = null;
			JSONObject nsoJson = new JSONObject();
			try {
				// Invalid postdata JSON is replaced by an empty object, so only the engagement
				// data is sent.
				queryParam = new JSONObject(postdata);
			}catch (Exception e) {
				e.printStackTrace();
				queryParam = new JSONObject();
			}
			try {
				nsoQuery = ConfigurationImpl.getInstance().getEngagementQueryData();
				nsoJson = new JSONObject(nsoQuery);
			}catch (Exception e) {
				e.printStackTrace();
				nsoJson = new JSONObject();
			}

			JSONObject[] allQueries = new JSONObject[]{nsoJson, queryParam};
			JSONObject postdata_json = new JSONObject();
			Iterator<String> keys = null;
			try {
				for(JSONObject json : allQueries) {
					keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						Object value = json.get(key);
						postdata_json.put(key, value);
					}
				}
				mPostdata = postdata_json.toString();
				Logger.d(Promotion.TAG, "mPostdata : "+mPostdata);
			} catch (Exception e) {
				e.printStackTrace();
				// If copying fails part way, the raw postdata string is sent instead of the merged
				// body.
				mPostdata = postdata;
			}
			// The engagement query data is cleared after use, so it is merged into at most one
			// view's POST body.
			ConfigurationImpl.getInstance().setEngagementQueryData("");
		}
	}

	@MainThread
	private void reload(){
		long loadTimeout = ConfigurationImpl.getInstance().getHttpReadTimeout();
		// Fullscreen and custom view types retry by stepping one entry back in history and arming
		// the read timeout. Other types, or a view with no history, reload the original URL
		// through show().
		if((this.mRoot instanceof PromotionCustomViewBanner)
				|| (this.mRoot instanceof PromotionCustomViewFullscreen)
				|| (this.mRoot instanceof PromotionViewFullscreen)) {
			if (mWebView.canGoBack()) {
				isRequest = true;
				mWebView.goBackOrForward(-1);
				updateTimeout(loadTimeout);
				return;
			} else {
				isRequest = false;
			}
		} else {
			isRequest = false;
		}
		// isRequest was cleared just above, so show() issues a fresh load.
		show(loadTimeout);
	}

	@MainThread
	public void show(long loadTimeout) {
		// Issues the GET or POST only once per request cycle. The loadTimeout argument is not used
		// here.
		if (!isRequest) {
			mWebView = ModuleData.getInstance(mContext).applyWhiteDomainListAttribute(mWebView, mUrl, null);
			if (mPostdata == null) {
				mWebView.loadUrl(mUrl);
			} else {
				mWebView.postUrl(mUrl, mPostdata.getBytes());
			}
			isRequest = true;
		}
	}

	/**
	 * Runs when the armed timeout elapses. It records the elapsed time as the new wait time,
	 * persists it under "mercury_wb", and replaces the page with the error page.
	 */
	Runnable timeoutEvent = new Runnable() {
		@Override
		public void run() {
			long finishTime = System.nanoTime();
			long recordTime = (finishTime - startTime) / 1000000;
			// A firing earlier than the target is only logged; the time is recorded and the error
			// page shown either way.
			if(recordTime < targetTimeout) {
				Logger.d(Promotion.TAG, "TimeoutEvent in = "+recordTime+"/ "+targetTimeout);
			}

			networkTimeChecker.setTimeToWait(recordTime);
			NetworkTimeoutProperties.setProperty("mercury_wb", String.valueOf(networkTimeChecker.getTimeToWait()));
			NetworkTimeoutProperties.storeProperties();
			showErrorPage();
		}
	};

	/**
	 * Set by onReceivedError so the following onPageFinished skips the load-time update; cleared
	 * in onPageStarted and onPageFinished.
	 */
	boolean isOriginalReceivedError = false;

	private void updateTimeout(long i) {
		targetTimeout = i;
		myHandler.removeCallbacks(timeoutEvent);
		// Any pending timeout is removed first, so only one is ever armed. A value of zero or less
		// just cancels.
		if (targetTimeout > 0) {
			myHandler.postDelayed(timeoutEvent, targetTimeout);
		}
	}

	private void removeTimeout() {
		myHandler.removeCallbacks(timeoutEvent);
	}

	/**
	 * Stops the current load and shows the bundled error page. Its language comes from the game
	 * language, then the ModuleData language, then "en".
	 */
	@MainThread
	public void showErrorPage() {
		mWebView.stopLoading();
		String lang = ModuleData.getInstance(mContext).getGameLanguage();
		if (TextUtils.isEmpty(lang)) {
			lang = ModuleData.getInstance(mContext).getLanguage();
			if (TextUtils.isEmpty(lang)) {
				lang = "en";
			}
		}
		mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + lang);
	}

	/**
	 * Returns the host activity's decor-view UI flags rather than this view's own, or 0 when the
	 * context is not an Activity.
	 */
	@Override
	public int getSystemUiVisibility() {
		if(mContext instanceof Activity) {
			return ((Activity) mContext).getWindow().getDecorView().getSystemUiVisibility();
		}
		return 0;
	}

	/**
	 * Every configuration change, such as a rotation, asks PromotionImpl to resize the promotion
	 * views.
	 */
	@Override
	protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d(Promotion.TAG, "onConfigurationChanged");
		PromotionImpl.getInstance().resizePromotionView();
	}

	/**
	 * Returns a negative step count for history navigation that skips error pages directly behind
	 * the current entry. With current index 5 and entries 4 and 3 holding the error page, the
	 * result is -3. With none, it is -1, and 0 when the WebView cannot move that far.
	 */
	protected int getBackUrlIndex() {
		int backIndex = 0;
		WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
		if(webBackForwardList == null) return backIndex;

		// Skip over error pages directly behind the current entry.
		int tmpIndex = -1;
		// Walks backward from the entry before the current one and stops at the first entry that
		// is not the error page.
		for(int index = webBackForwardList.getCurrentIndex()-1; index >= 0 ;index--) {
			if(webBackForwardList.getItemAtIndex(index).getUrl().contains("hive_error_embed.html")) {
				--tmpIndex;
			} else {
				break;
			}
		}
		backIndex = tmpIndex;
		// A step count the WebView cannot take collapses to 0, which callers can treat as "no back
		// target".
		backIndex = mWebView.canGoBackOrForward(backIndex)? backIndex: 0;
		return backIndex;
	}
	/**
	 * Forward counterpart of getBackUrlIndex. With current index 2 and only entry 3 holding the
	 * error page, it returns 2; it returns 0 when the move is impossible.
	 */
	protected int getForwardUrlIndex() {
		int forwardIndex = 0;
		WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
		if(webBackForwardList == null) return forwardIndex;

		int tmpIndex = 1;
		for(int index = webBackForwardList.getCurrentIndex() + 1; index < webBackForwardList.getSize() ;index++) {
			if(webBackForwardList.getItemAtIndex(index).getUrl().contains("hive_error_embed.html")) {
				++tmpIndex;
			} else {
				break;
			}
		}
		forwardIndex = tmpIndex;
		forwardIndex = mWebView.canGoBackOrForward(forwardIndex)? forwardIndex: 0;
		return forwardIndex;
	}

	/**
	 * Adds letterbox margins for a display cutout when cutout support is on and the device runs
	 * Android P or later. It uses the first cutout rectangle with a non-zero size.
	 */
	protected void setDisplayCutout() {
		Logger.w(Promotion.TAG, "setDisplayCutout");
		Display display = ((WindowManager) ConfigurationV1.getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();

		// Returns early when cutout use is off or the platform predates the cutout API; the
		// rotation read above is then unused.
		if (ConfigurationV1.getUseCutout() == false || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return;
		}
		Logger.w("setDisplayCutout, android P");

		if (ConfigurationV1.getActivity().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null) {
			Logger.w("setDisplayCutout, getDisplayCutout is not null");
			for (Rect singleRect : ConfigurationV1.getActivity().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getBoundingRects()) {
				Logger.w("setDisplayCutout, singleRect.height() : " + singleRect.height());
				Logger.w("setDisplayCutout, singleRect.width() : " + singleRect.width());
				if((singleRect.height() != 0 || singleRect.width() != 0)) {
					setLetterBoxForCutout(true, ConfigurationV1.getActivity().getRequestedOrientation(), rotation, singleRect);
					break;
				}
			}
		}
	}

	/**
	 * Pushes the web content root and the close button away from the cutout edge by the cutout's
	 * size. The root is painted black to fill the gap. Any exception, such as a missing view id,
	 * is swallowed and leaves the layout unchanged.
	 */
	private void setLetterBoxForCutout(boolean hasCutout, int orientationType, int rotationType, Rect singleRect) {
		Logger.w("setLetterBoxForCutout, hasCutout : " + hasCutout + ", orientationType : " + orientationType +
				", rotation : " + rotationType);
		try {
			if (hasCutout == true && singleRect != null) {
				Logger.w("setLetterBoxForCutout, hasCutout true");
				RelativeLayout promotion_view_full_webview_root = findViewById(
						Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_full_webview_root"));
				ConstraintLayout promotion_view_full_close_button = findViewById(Resource.getViewId(
						ConfigurationV1.getContext(), "promotion_view_full_close_button"));

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) promotion_view_full_webview_root.getLayoutParams();
				FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) promotion_view_full_close_button.getLayoutParams();

				// Portrait turned 180 degrees puts the cutout at the bottom, so the bottom margin
				// becomes the cutout height.
				if ((orientationType == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && rotationType == Surface.ROTATION_180) || (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && rotationType == Surface.ROTATION_180) || (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR && rotationType == Surface.ROTATION_180)) { // up-side down
					Logger.w("setLetterBoxForCutout, orientation = portrait, rotation = 180, set start");
					lp.setMargins(0, 0, 0, singleRect.height());
					lp2.setMargins(0, 0, 0, singleRect.height());
				}
				else if ((orientationType == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && rotationType == Surface.ROTATION_0) || (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && rotationType == Surface.ROTATION_0) || (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR && rotationType == Surface.ROTATION_0)) {
					// Upright portrait puts the cutout at the top, so the top margin takes the
					// cutout height.
					Logger.w("setLetterBoxWithCutout2, orientation = portrait, rotation = 0, set start");
					lp.setMargins(0, singleRect.height(), 0, 0);
					lp2.setMargins(0, singleRect.height(), 0, 0);
				}
				else if ((orientationType == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && rotationType == Surface.ROTATION_90) || (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && rotationType == Surface.ROTATION_90) || (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR && rotationType == Surface.ROTATION_90)) {
					// Landscape at 90 degrees puts the cutout on the left, so the left margin
					// takes the cutout width.
					Logger.w("setLetterBoxWithCutout2, orientation = portrait, rotation = 90, set start");
					lp.setMargins(singleRect.width(),0, 0, 0);
					lp2.setMargins(singleRect.width(),0, 0, 0);
				}
				else if ((orientationType == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && rotationType == Surface.ROTATION_270) || (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && rotationType == Surface.ROTATION_270) || (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR && rotationType == Surface.ROTATION_270)) {
					// Landscape at 270 degrees puts the cutout on the right, so the right margin
					// takes the cutout width.
					Logger.w("setLetterBoxWithCutout2, orientation = portrait, rotation = 270, set start");
					lp.setMargins(0, 0, singleRect.width(), 0);
					lp2.setMargins(0, 0, singleRect.width(), 0);
				}
				// Layout params are reapplied even when no orientation case matched, which keeps
				// the existing margins.
				promotion_view_full_webview_root.setLayoutParams(lp);
				promotion_view_full_close_button.setLayoutParams(lp2);

				FrameLayout promotion_view_full = findViewById(Resource.getViewId(ConfigurationV1.getContext(),
						"promotion_view_full_root"));
				promotion_view_full.setBackgroundColor(Color.BLACK);
			}
		} catch(Exception e) {}
	}
}
