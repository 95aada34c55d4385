/*
 * Hosts a WebView in a fragment that loads a page built from a subclass's relative path, signs the
 * user in on the way, and shows a loading or retry panel while pages load or fail. loadBaseUrl
 * picks a plain load, a load with an access-token header, or a form POST of the stored
 * credentials; RalbeLorUrlHandler then switches the loading and web containers from its
 * page-started, page-finished and error callbacks through the shared flags isStartLoad,
 * isPageStarted and mHasError. Link clicks are routed by scheme, path and file extension to app
 * screens, the dialer, mail, video chat, viewers or outside apps. Downloads that no app can open
 * are fetched into an external cache folder by a background task and then opened. Subclasses
 * supply getRelativeUrl and may change autoLoad, refreshTime, isLoginRequired and onScanResult.
 */
package com.ralbelor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.ralbelor.R;
import com.ralbelor.activity.BaseActivity;
import com.ralbelor.activity.ExternalQuestionnaireActivity;
import com.ralbelor.activity.ImageViewerActivity;
import com.ralbelor.activity.PDFViewerActivity;
import com.ralbelor.activity.QuestionnairesActivity;
import com.ralbelor.activity.ResourceViewerActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.model.Download;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.NetworkUtil;
import com.ralbelor.util.NumberUtil;
import com.ralbelor.util.Util;
import com.cogini.AutoIntent;
import com.cogini.DetachableProgressTask;
import com.cogini.SimpleJsChrome;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as its own retry-button click listener and as the WebView's download listener; onCreateView
 * wires both, so onClick and onDownloadStart below are called by those views.
 */
public abstract class BaseWebFragment extends BaseFragment implements View.OnClickListener, DownloadListener {

	/**
	 * Folder under the external cache directory that holds fallback downloads; the download task,
	 * handleDownloadFallback and onDestroy each build the same path from this name.
	 */
	private static final String DIRNAME = "Download Cache";
	/**
	 * Argument key: when true, the WebView keeps its default user agent instead of the device
	 * identifier; the same key is also put on the intent started for a dermutopiarx link.
	 */
	public static final String KEEP_USER_AGENT = "KEEP_USER_AGENT";
	/**
	 * Argument key: when true, pages load cache-first, getUrl uses the "m/" prefix instead of the
	 * mobile login path, and loadBaseUrl sends the access token as a header instead of posting
	 * credentials.
	 */
	public static final String ENABLE_CACHE = "ENABLE_CACHE";

	private boolean isKeepUserAgent;
	private boolean isEnableCached;
	private Activity mActivity;
	protected WebView mWebView;
	private LinearLayout mLoadingContainer;
	private LinearLayout mWebViewContainer;
	private TextView mLoadingLabel;
	private ProgressBar mProgress;
	private Button mRetryButton;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so the web container is revealed only by
	 * a finish that follows a start.
	 */
	private boolean isPageStarted;
	/**
	 * Set when loadBaseUrl shows the waiting panel and consumed by the next onPageStarted.
	 */
	private boolean isStartLoad;
	/**
	 * Set by onReceivedError and cleared by each new loadBaseUrl or back step; while it is true,
	 * onPageFinished leaves the error panel on screen.
	 */
	private boolean mHasError;
	private SimpleJsChrome mChrome;
	private View mView;
	/**
	 * True after a PDF link or download has been handed to an outside app; the next onResume
	 * clears it and skips its timed reload once.
	 */
	private boolean isOpeningExternalLink = false;
	/**
	 * Wall-clock time of the last onPause; it stays zero until the first pause, so onResume cannot
	 * reload before the fragment has been paused once.
	 */
	private long pausedTime = 0;
	/**
	 * Registered in a field initializer so the launcher exists before the fragment is created, as
	 * the activity-result API requires; a cancelled scan gives null contents and is ignored.
	 */
	private ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
			result -> {
				if (result != null) {
					String contents = result.getContents();
					if (contents != null) {
						onScanResult(contents);
					}
				}
			});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Both options default to false when no arguments bundle is set.
		if (getArguments() != null) {
			isKeepUserAgent = getArguments().getBoolean(KEEP_USER_AGENT, false);
			isEnableCached = getArguments().getBoolean(ENABLE_CACHE, false);
		}

		// The instance is kept across configuration changes, but the view is inflated again, so
		// the WebView and every setting below are rebuilt each time.
		setRetainInstance(true);
		mView = inflater.inflate(R.layout.view_cases, container, false);
		mLoadingContainer = mView.findViewById(R.id.view_cases_loading_view);
		mLoadingLabel = mView.findViewById(R.id.view_cases_loading_label);
		mProgress = mView.findViewById(R.id.view_cases_loading_progress);
		mChrome = new SimpleJsChrome(this);
		mWebViewContainer = mView.findViewById(R.id.view_cases_web_view_container);
		mWebView = mWebViewContainer.findViewById(R.id.webView);
		mWebView.clearSslPreferences();
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);
		// Cache-first mode serves stored copies even when expired and goes to the network only
		// when nothing is stored.
		mWebView.getSettings().setCacheMode(isEnableCached ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
		if (!isKeepUserAgent) {
			// mActivity comes from onAttach, which runs before onCreateView.
			mWebView.getSettings().setUserAgentString(ContextUtil.getFullIdentifier(mActivity));
		}
		mWebView.setWebViewClient(new RalbeLorUrlHandler());
		mWebView.setDownloadListener(this);
		mWebView.setWebChromeClient(mChrome);
		// The bridge is reachable from page scripts under the name smsInterface; JavaScript must
		// be enabled for pages to call it.
		JavaScriptInterface jsi = new JavaScriptInterface(mActivity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(jsi, "smsInterface");
		mWebView.getSettings().setDomStorageEnabled(true);
		mRetryButton = mView.findViewById(R.id.view_cases_retry_button);
		mRetryButton.setOnClickListener(this);
		// The first load starts only after the client, listeners and settings above are in place,
		// so its events reach RalbeLorUrlHandler.
		if (autoLoad()) {
			loadBaseUrl(false);
		}
		// Lets the chrome client start intents through the fragment, so their results return to
		// onActivityResult below and are passed back to mChrome.
		mChrome.setOnListener(new SimpleJsChrome.OnListener() {
			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				BaseWebFragment.this.startActivityForResult(intent, requestCode);
			}
		});
		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity host is stored; any other context leaves mActivity as it was.
		if (context instanceof Activity) {
			mActivity = (Activity) context;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		if (mChrome != null) {
			mChrome.onActivityResult(requestCode, resultCode, resultIntent);
		}
	}

	@Override
	public void onClick(View view) {
		// Puts the panel back into the waiting state and reloads from the base address with the
		// old content discarded.
		if (view.getId() == R.id.view_cases_retry_button) {
			mWebViewContainer.setVisibility(View.INVISIBLE);
			mLoadingContainer.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			mRetryButton.setVisibility(View.GONE);
			mLoadingLabel.setText(R.string.view_cases_loading_wait);
			loadBaseUrl(false);
		}
	}

	/**
	 * Loads the address from getUrl; keepContent true leaves a visible page on screen while the
	 * new one loads. Returns without doing anything while the fragment has no activity or no built
	 * view. A login address gets an access-token header in cache mode or a POST of the stored
	 * username and password otherwise; any other address loads plainly. When the host intent has
	 * no extras, the no-connectivity panel with a retry button is shown instead.
	 */
	public void loadBaseUrl(boolean keepContent) {
		if (mActivity == null) {
			mActivity = getActivity();
		}
		if (mActivity == null || mWebViewContainer == null) {
			return;
		}
		mHasError = false;
		if (mActivity.getIntent().getExtras() != null) {
			// With keepContent false, or when the page is not showing, the waiting panel appears
			// and isStartLoad marks the coming page start.
			if (!keepContent || mWebViewContainer.getVisibility() != View.VISIBLE) {
				mWebViewContainer.setVisibility(View.INVISIBLE);
				mLoadingContainer.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.VISIBLE);
				mRetryButton.setVisibility(View.GONE);
				mLoadingLabel.setText(R.string.view_cases_loading_wait);
				isStartLoad = true;
			}
			String targetUri = getUrl();
			Log.d("WEB_VIEW", targetUri);
			Uri uri = Uri.parse(targetUri);
			// a customer id that is a server address (a server on this machine) stands for the portal too, on that server
			if (isLoginRequired() && (uri.getHost().contains("portal.example") || uri.getHost().contains("portal-dev.example")
					|| ActivityUtil.isServerAddress(mActivity) && targetUri.startsWith(ActivityUtil.getCustomerUrl(mActivity)))) {
				if (isEnableCached) {
					Map<String, String> extraHeaders = new HashMap<>();
					extraHeaders.put("x-access-token", UserInfo.getAccessToken());
					mWebView.loadUrl(targetUri, extraHeaders);
				} else {
					String postData = "email=" + Uri.encode(UserInfo.getUsername()) + "&" + "password=" + Uri.encode(UserInfo.getPassword());
					mWebView.postUrl(getUrl(), postData.getBytes());
				}
			} else {
				mWebView.loadUrl(targetUri);
			}
		} else {
			mWebViewContainer.setVisibility(View.INVISIBLE);
			mLoadingContainer.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			mRetryButton.setVisibility(View.VISIBLE);
			mLoadingLabel.setText(R.string.view_cases_no_connectivity);
		}
	}

	/**
	 * Reloads without hiding a page already on screen; the waiting panel only appears if the web
	 * container is not visible.
	 */
	public void refresh() {
		loadBaseUrl(true);
	}

	/**
	 * Wipes web storage, cookies, form data, history and the HTTP cache, blanks the page and
	 * reloads the base address. The cache mode is set to no-cache for the blank reload and to
	 * LOAD_DEFAULT afterwards, whatever ENABLE_CACHE said. Any exception is printed and reported
	 * to Crashlytics, leaving the page as it is.
	 */
	public void clearCacheAndReload() {
		try {
			WebStorage.getInstance().deleteAllData();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// removeAllCookies and flush exist only from API 21, so older devices keep their
				// cookies here.
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
			}
			mWebView.clearFormData();
			mWebView.clearHistory();
			mWebView.clearSslPreferences();
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.clearCache(true);
			mWebView.loadUrl("about:blank");
			mWebView.reload();
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			refresh();
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Returns true when the WebView had history to step back through, so the caller can consume
	 * the back press; false leaves the press to the caller. The spinner shows while the previous
	 * page loads, with the label blanked rather than set to the waiting text.
	 */
	public boolean back() {
		if (mWebView != null && mWebView.canGoBack()) {
			mHasError = false;
			mProgress.setVisibility(View.VISIBLE);
			mRetryButton.setVisibility(View.GONE);
			mLoadingLabel.setText("");
			mWebView.goBack();
			return true;
		}
		return false;
	}

	/**
	 * An http or https path is returned unchanged. Otherwise the org id with a trailing slash, the
	 * login prefix and the path without its leading slash are joined onto the customer address,
	 * and a lang parameter is added. For example org "12", path "/cases" and no cache give
	 * "12/m/home/mobileLogin/cases" to getCustomerUrl, then lang=en is appended.
	 */
	protected String getUrl() {
		String url = getRelativeUrl();
		if (url.startsWith("http")) {
			return url;
		}
		String orgId = UserInfo.getOrgId();
		// An empty org id adds nothing, so the path starts directly with the login prefix.
		if (!TextUtils.isEmpty(orgId)) {
			orgId += "/";
		}
		String urlEndpoint = url.startsWith("/") ? url.substring(1) : url;
		String loginPath = (isEnableCached) ? "m/" : "m/home/mobileLogin/";
		String urlLink = ActivityUtil.getCustomerUrl(mActivity, orgId + loginPath + urlEndpoint);
		urlLink = Util.appendUri(urlLink, "lang=" + UserInfo.getLanguage());
		return urlLink;

	}

	@Override
	public void onPause() {
		super.onPause();
		mChrome.doPause();
		mWebView.setWebChromeClient(null);
		pausedTime = System.currentTimeMillis();
	}

	@Override
	public void onResume() {
		// After an outside link or download the page is left as it is once. Otherwise, with
		// autoLoad on, a pause of at least refreshTime reloads while keeping content: with the
		// default 300000 ms, a 299000 ms pause does nothing and a 300000 ms pause reloads.
		super.onResume();
		mChrome.doResume();
		mWebView.setWebChromeClient(mChrome);

		if (isOpeningExternalLink) {
			isOpeningExternalLink = false;
		} else if (autoLoad() && pausedTime > 0 && System.currentTimeMillis() - pausedTime >= refreshTime()) {
			loadBaseUrl(true);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mChrome != null) {
			mChrome.doDestroy();
		}
		if (mActivity.isFinishing()) {
			File dir = new File(mActivity.getExternalCacheDir(), DIRNAME);
			if (dir.isDirectory()) {
				// Every entry except .nomedia is deleted; File.delete removes only files and empty
				// folders, so a folder with contents stays.
				for (String file : dir.list()) {
					if (!file.equals(".nomedia")) {
						new File(dir, file).delete();
					}
				}
			}
		}

	}

	@Override
	public void onLowMemory() {
		if (mWebView != null) {
			mWebView.clearCache(false);
			mWebView.freeMemory();
		}
		super.onLowMemory();
	}

	/**
	 * Path of the page to show relative to the customer address, or a full http or https address
	 * that getUrl returns unchanged.
	 */
	protected abstract String getRelativeUrl();

	/**
	 * When false, onCreateView loads nothing and onResume never reloads, so nothing shows until
	 * loadBaseUrl or refresh is called.
	 */
	protected boolean autoLoad() {
		return true;
	}

	/**
	 * Shortest pause, in milliseconds, that makes onResume reload: 1000 × 60 × 5 = 300000, five
	 * minutes.
	 */
	protected long refreshTime() {
		return 1000L * 60 * 5;
	}

	/**
	 * When false, loadBaseUrl always loads plainly, with no token header and no credential POST.
	 */
	protected boolean isLoginRequired() {
		return true;
	}

	/**
	 * Drives the loading and error panels from page events and decides, for each navigation,
	 * whether the WebView loads it or the app handles it.
	 */
	private class RalbeLorUrlHandler extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Only the first start after loadBaseUrl shows the waiting panel; later starts, such
			// as link clicks inside the page, keep the current page visible.
			if (isStartLoad) {
				mWebViewContainer.setVisibility(View.INVISIBLE);
				mLoadingContainer.setVisibility(View.VISIBLE);
				mLoadingLabel.setText(R.string.view_cases_loading_wait);
				isStartLoad = false;
			}
			isPageStarted = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// After an error the error panel stays; only a finish that follows a start reveals the
			// page.
			if (!mHasError && isPageStarted) {
				mWebViewContainer.setVisibility(View.VISIBLE);
				mLoadingContainer.setVisibility(View.INVISIBLE);
				isPageStarted = false;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mHasError = true;
			mWebViewContainer.setVisibility(View.GONE);
			mLoadingContainer.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			mRetryButton.setVisibility(View.VISIBLE);
			// Without a network the label shows the no-connectivity text; otherwise it shows the
			// WebView's own error description.
			if (getContext() != null && !NetworkUtil.hasNetConnectivity(getContext())) {
				mLoadingLabel.setText(R.string.view_cases_no_connectivity);
			} else {
				mLoadingLabel.setText(description);
			}

		}

		private WebResourceResponse getNewResponse(String url) {
			try {
				OkHttpClient httpClient = new OkHttpClient();
				Request request = new Request.Builder().url(url.trim()).addHeader("x-access-token", UserInfo.getAccessToken()).build();
				Response response = httpClient.newCall(request).execute();
				return new WebResourceResponse(response.header("content-type", response.body().contentType().type()),
						response.header("content-encoding", "utf-8"),
						response.body().byteStream());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			String url = request.getUrl().toString();
			boolean isOverriding = shouldOverrideUrlLoading(view, url);
			if (!isOverriding) {
				if (isAppHost(request.getUrl())) {
					if (request.getRequestHeaders() == null || !request.getRequestHeaders().containsKey("x-access-token")) {
						Map<String, String> header = request.getRequestHeaders();
						if (header == null) {
							header = new HashMap<>();
						}
						header.put("x-access-token", UserInfo.getAccessToken());
						view.loadUrl(url, header);
						return true;
					}
				}
			}

			return isOverriding;

		}

		/**
		 * Clears stored case data, then opens the questionnaire screen for the case with request
		 * code 2. The host intent's extras are added after the ids, so same-named keys there
		 * replace them. facilityId must be a decimal integer, since Integer.parseInt throws
		 * NumberFormatException otherwise.
		 */
		private void followup(String caseId, String patientId, String facilityId) {
			ActivityUtil.forgetCaseData(mActivity);
			Intent intent = new Intent(mActivity, QuestionnairesActivity.class);
			intent.putExtra("ralbelor.PatientId", patientId);
			intent.putExtra("ralbelor.CaseId", caseId);
			intent.putExtra("ralbelor.FacilityId", Integer.parseInt(facilityId));
			intent.putExtras(mActivity.getIntent());
			mActivity.startActivityForResult(intent, 2);
		}

		private void openQuestionnaire(String questionnaireId, String caseId, String facilityId, HashMap<String, String> params) {
			// questionnaireId must be a decimal number, since Long.parseLong throws
			// NumberFormatException otherwise.
			QuestionnaireHelper.openQuestionnaire(mActivity, Long.parseLong(questionnaireId), caseId, NumberUtil.parseInt(facilityId, -1), params);
		}

		private boolean checkPermission(long questionnaireId) {

			boolean isAllow = ProcedureModel.canAccess(ContextUtil.getPrefsString(mActivity, "ralbelor.Preferences.username", "prefs_username"),
					(int) questionnaireId);
			if (!isAllow) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setMessage(R.string.permission_denied);
				builder.create().show();

			}
			return isAllow;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);

			if (uri.getScheme().equalsIgnoreCase("ralbelor")) {
				List<String> segments = uri.getPathSegments();
				if (segments.isEmpty()) {
					String linkUrl = uri.getQueryParameter("url");
					if (!TextUtils.isEmpty(linkUrl)) {
						Intent viewIntent = new Intent(mActivity, ViewCaseActivity.class);
						viewIntent.putExtra("url", linkUrl);
						viewIntent.putExtra("back_to_home", false);
						startActivity(viewIntent);
					}
				} else {
					String key = segments.get(0);
					if (key.equals("logout")) {
						if (mActivity instanceof BaseActivity) {
							((BaseActivity) mActivity).logout();
						} else {
							mActivity.finish();
						}
					} else if (key.equals("followup")) {
						// Three ids must follow the action; with fewer segments the error is
						// reported and a toast is shown instead.
						try {
							followup(segments.get(1), segments.get(2), segments.get(3));
						} catch (IndexOutOfBoundsException e) {
							FirebaseCrashlytics.getInstance().recordException(e);
							Toast.makeText(mActivity, "This URL is malformed", Toast.LENGTH_SHORT).show();
						}
					} else if (key.equals("sms")) {
						// The second segment becomes the number of an SMS compose screen.
						Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", segments.get(1), null));
						startActivity(sendIntent);
					} else if (key.equals("scan_qrcode")) {
						// The scan result comes back through barcodeLauncher and is passed to
						// onScanResult.
						barcodeLauncher.launch(new com.journeyapps.barcodescanner.ScanOptions());
					} else if (key.equalsIgnoreCase("print")) {
						createWebPrintJob(view);
					} else if (key.equalsIgnoreCase("openquestionnaire")) {

						// Every query parameter is passed on. The ids come from the raw path split
						// on "/", where index 0 is the empty text before the leading slash:
						// "/openquestionnaire/42/C9/3" gives questionnaire 42, case C9 and
						// facility 3, and a missing case or facility stays null.
						HashMap<String, String> params = new HashMap<>();
						for (String param : uri.getQueryParameterNames()) {
							String value = uri.getQueryParameter(param);
							params.put(param, value);
						}
						String[] paths = uri.getPath().split("/");
						String caseId = null;
						if (paths.length > 3) {
							caseId = paths[3];
						}
						String facilityId = null;
						if (paths.length > 4) {
							facilityId = paths[4];

						}
						openQuestionnaire(paths[2], caseId, facilityId, params);
					}
				}
				// Every ralbelor link is consumed, including unknown actions, which do nothing.
				return true;
			} else if (uri.getScheme().equalsIgnoreCase("dermutopiarx")) {
				// The next_url value opens in a separate screen, with KEEP_USER_AGENT set true on
				// its intent.
				String nextUrl = uri.getQueryParameter("next_url");
				Intent intent = new Intent(getActivity(), ExternalQuestionnaireActivity.class);
				intent.putExtra("external_link", nextUrl);
				intent.putExtra(KEEP_USER_AGENT, true);
				startActivity(intent);
				return true;

			} else if (uri.getScheme().startsWith("tel")) {
				// Opens the dialer with the number filled in; if it cannot start, the error is
				// only printed and the link is still consumed.
				try {
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;

			} else if (uri.getScheme().startsWith("mailto")) {
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else if (uri.getPath() != null && uri.getPath().contains("home/login")) {
				if (UserInfo.isUserLoggedIn()) {
					if (mActivity instanceof BaseHomeActivity) {
						return false;
					} else {
						mActivity.finish();
					}
				} else {
					if (mActivity instanceof BaseActivity) {
						((BaseActivity) mActivity).logout();
					} else {
						mActivity.finish();
					}
				}
				return true;

			} else if (uri.getPath() != null && uri.getPath().contains("videochat")) {
				Util.openVideoChat(view.getContext(), url);
				mWebView.reload();
				return true;

			} else if ((uri.getHost() != null && uri.getHost().contains("videochat"))) {
				Util.openVideoChat(view.getContext(), url);
				return true;
			}


			// If this URL has a video extension, open it in a ResourceViewer
			// activity

			if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(IOUtil.getFileExtension(url))) {

				// When the resource file for this URL exists, the URL handed to the viewer becomes
				// the name IOUtil.createNameFromURL derives from it.
				if (IOUtil.getResourceFileByUrl(url).exists()) {
					// File is present
					url = IOUtil.createNameFromURL(url);
				}

				Intent intent = new Intent(view.getContext(), ResourceViewerActivity.class);
				intent.putExtra("INTENT_ACTION_RESOURCE_URL", url);
				intent.setData(Uri.parse(url));

				startActivity(intent);

				return true;
			}

			// If this URL has an image extension, open it in an ImageViewer
			// activity
			if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(IOUtil.getFileExtension(url))) {
				Intent intent = new Intent(view.getContext(), ImageViewerActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);

				return true;
			}

			// If PDF, try opening with PDF viewer apps, then fallback to any app that views the URL
			if (IOUtil.getFileExtension(url).equalsIgnoreCase("pdf")) {
				// Set before trying, so the next onResume skips its timed reload; if no app
				// accepts the link it stays set and the WebView loads the PDF itself.
				isOpeningExternalLink = true;
				// Try opening with PDF viewer app first
				if (openPdfWithViewer(uri)) {
					return true;
				}



				// Last fallback: any app that can view the URL
				final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// resolveActivity returns null when nothing handles the address, so startActivity
				// is never called without a handler.
				if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
					startActivity(intent);
					return true;
				}
			}

			return false;
		}

	}

	/**
	 * Tries three intents in turn, starting each only when the package manager resolves it: one
	 * package for the PDF type, any app for the PDF type, then a browser package with the bare
	 * URL. Returns false when none resolves or starting one throws; a throw is reported to
	 * Crashlytics.
	 */
	private boolean openPdfWithViewer(final Uri uri) {
		try {
			// 1) Try Google Drive PDF Viewer
			Intent driveIntent = new Intent(Intent.ACTION_VIEW);
			driveIntent.setDataAndType(uri, "application/pdf");
			driveIntent.setPackage("com.google.android.apps.docs");
			if (driveIntent.resolveActivity(mActivity.getPackageManager()) != null) {
				startActivity(driveIntent);
				return true;
			}

			// 2) Try any other app that can handle PDFs (system choosing)
			Intent pdfAppIntent = new Intent(Intent.ACTION_VIEW);
			pdfAppIntent.setDataAndType(uri, "application/pdf");
			if (pdfAppIntent.resolveActivity(mActivity.getPackageManager()) != null) {
				startActivity(pdfAppIntent);
				return true;
			}

			// 3) Try Chrome as a last resort
			Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
			chromeIntent.setData(uri);
			chromeIntent.setPackage("com.android.chrome");
			if (chromeIntent.resolveActivity(mActivity.getPackageManager()) != null) {
				startActivity(chromeIntent);
				return true;
			}

			// If none matched, return false
			return false;
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			return false;
		}
	}

	private boolean openBrowser(final Uri uri) {
		try {
			// Open in Chrome browser
			Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
			chromeIntent.setData(uri);
			chromeIntent.setPackage("com.android.chrome");

			startActivity(chromeIntent);
			return true;
		} catch (Exception e) {
			try {
				// Fallback to any browser
				Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
				fallbackIntent.setData(uri);
				startActivity(fallbackIntent);
				return true;
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				return false;
			}
		}
	}

	/**
	 * True for addresses under the customer base URL, which makes getRequest build the login POST.
	 */
	private boolean needsAuth(String newUrl) {
		return newUrl.startsWith(ActivityUtil.getCustomerUrl(mActivity));
	}

	/**
	 * Compares case-insensitively with the customer base host and with the host of getUrl, which
	 * differ when the subclass path is a full address; a URI without a host never matches.
	 */
	private boolean isAppHost(Uri uri) {
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		return host.equalsIgnoreCase(Uri.parse(ActivityUtil.getCustomerUrl(mActivity)).getHost())
				|| host.equalsIgnoreCase(Uri.parse(getUrl()).getHost());
	}

	private HttpUriRequest getRequest(String newUrl) {
		if (needsAuth(newUrl)) {
			String username = mActivity.getIntent().getStringExtra("ralbelor.Username");
			String password = mActivity.getIntent().getStringExtra("ralbelor.Password");

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("x-access-token", UserInfo.getAccessToken()));
			String homeUrl = ActivityUtil.getCustomerUrl(mActivity);
			String loginUrl = String.format("%sm/home/mobileLogin/%s", homeUrl, newUrl.replace(homeUrl, ""));
			HttpPost loginRequest = new HttpPost(loginUrl);

			try {
				HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
				loginRequest.addHeader(entity.getContentType());
				loginRequest.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				// Shouldn't happen
			}

			return loginRequest;
		}

		return new HttpGet(newUrl);
	}

	@Override
	public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		/*
		 * Check if user has an app installed to handle this file
		 */
		isOpeningExternalLink = true;
		if (mLoadingContainer.getVisibility() == View.VISIBLE) {
			mWebViewContainer.setVisibility(View.VISIBLE);
			mLoadingContainer.setVisibility(View.INVISIBLE);
		}

		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Use resolveActivity() to "ask the package manager which activity
			// can handle your intent"
			if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
				mActivity.startActivity(intent);
			} else {
				isOpeningExternalLink = false;
				handleDownloadFallback(url, mimetype);
			}
		} catch (Exception e) {
			isOpeningExternalLink = false;
			FirebaseCrashlytics.getInstance().recordException(e);
			handleDownloadFallback(url, mimetype);
		}
	}

	/**
	 * Handle download fallback when no app is available to handle the URL
	 */
	private void handleDownloadFallback(String url, String mimetype) {
		// Known video extensions not labelled as video get a video type, e.g. an .mp4 sent as
		// application/octet-stream becomes video/mp4. When the file named by
		// Download.deterministicFilenameFromUri already exists, it opens without downloading: PDFs
		// in the in-app viewer, others through AutoIntent with the app-install prompt text.
		String ext = IOUtil.getFileExtension(Uri.parse(url).getPath());
		if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(ext) && !mimetype.contains("video")) {
			mimetype = "video/" + ext;
		}
		File dirname = new File(mActivity.getExternalCacheDir(), DIRNAME);
		dirname.mkdirs();
		File f = Download.deterministicFilenameFromUri(Uri.parse(url), dirname);
		if (!f.exists()) {
			HttpUriRequest req = getRequest(url);
			new DownloadOpenFileTask(mActivity, 0, R.string.link_question_downloading, mimetype).executeInParallel(new HttpUriRequest[]{req});
		} else {
			if (ext.equalsIgnoreCase("pdf")) {
				// Open PDF in custom viewer
				Intent pdfIntent = new Intent(mActivity, PDFViewerActivity.class);
				pdfIntent.putExtra("file_path", f.getAbsolutePath());
				mActivity.startActivity(pdfIntent);
			} else {
				final Intent retry = new Intent(Intent.ACTION_VIEW);
				retry.setDataAndType(Uri.fromFile(f), mimetype);
				new AutoIntent(mActivity, 0, R.string.link_question_app_install_prompt).run(retry, 0);
			}
		}
	}

	/**
	 * Runs one download on a background thread into the cache folder, then opens the file on the
	 * main thread if the task is still attached to an activity. Only the first request passed to
	 * executeInParallel is used.
	 */
	private static class DownloadOpenFileTask extends DetachableProgressTask<HttpUriRequest, Exception> {
		private HttpClient client;
		private File dirname;
		private Download download;
		private String mimeType;

		public DownloadOpenFileTask(Activity ctx, int titleResId, int msgResId) {
			this(ctx, titleResId, msgResId, null);
		}

		public DownloadOpenFileTask(Activity ctx, int titleResId, int msgResId, String mimeType) {
			super(ctx, titleResId, msgResId);
			client = NetworkUtil.httpClientWithoutPin(ctx);
			dirname = new File(ctx.getExternalCacheDir(), DIRNAME);
			this.mimeType = mimeType;
		}

		@Override
		protected Exception doInBackground(HttpUriRequest... requests) {
			dirname.mkdirs();

			try {
				download = new Download(requests[0], dirname, mimeType);
				download.start(client);

				while (!download.isFinished()) {
					download.step();
				}
			} catch (Exception e) {
				return e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);
			// A task that has lost its activity drops the result without opening anything.
			if (!isAttached()) {
				return;
			}

			if (e == null) {
				// A saved file with a pdf extension opens in the in-app viewer; any other file
				// opens through AutoIntent with the MIME type the download recorded.
				String ext = IOUtil.getFileExtension(download.getFile().getAbsolutePath());
				if (ext.equalsIgnoreCase("pdf")) {
					// Open PDF in custom viewer

					Intent pdfIntent = new Intent(owner, PDFViewerActivity.class);
					pdfIntent.putExtra("file_path", download.getFile().getAbsolutePath());
					owner.startActivity(pdfIntent);
				} else {
					// Open in external app with AutoIntent
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(download.getFile()), download.getMimeType());
					new AutoIntent(owner, null, ctx.getString(R.string.link_question_app_install_prompt)).run(intent, 0);
				}
			} else {
				// A failure shows a popup with the exception's localized message.
				ContextUtil.popupMessage(owner, null, e.getLocalizedMessage());
			}
		}

	}

	@SuppressLint("NewApi")
	private void createWebPrintJob(WebView webView) {

		PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

		String jobName = getString(R.string.app_name);

		printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

	}

	/**
	 * Javascript bridge interface
	 */

	public static class JavaScriptInterface {

		private Activity activity;

		public JavaScriptInterface(Activity c) {
			activity = c;
		}

		@JavascriptInterface
		public void sendSMS(String number, String message) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:" + number));
			intent.putExtra("sms_body", message);
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(activity, "This feature is not available on your device", Toast.LENGTH_LONG).show();
			}
		}
	}



	/**
	 * Receives non-null scan contents from barcodeLauncher; the default does nothing, so only a
	 * subclass that overrides it reacts to scan_qrcode links.
	 */
	protected void onScanResult(String contents) {

	}
}
