/*
 * Base activity for app screens that each host one WebView: subclasses supply the layout, log tag
 * and start URL, and this class sets up the WebView, routes clicked links, and handles errors,
 * uploads and downloads. onCreate builds the view and calls initWebView, which installs the
 * download listener, WebViewClient and WebChromeClient. onResume then picks what to load (the
 * start page, the session page or the last failed URL), or reloads when the stored zoom or
 * contrast value has changed. Pages reach native storage through prompt messages answered by JsApi
 * over the shared preferences. A file upload keeps the WebView callback in a field until
 * onActivityResult answers it, and a download waits in fileDownloader until storage permission is
 * granted.
 */
package hk.calvonor.its.hkuapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses implement the three abstract methods. onCreate calls getLayout first, and that layout
 * must contain views with the ids progress and webview.
 */
public abstract class HKUAppBaseActivity extends Activity {
	
	/**
	 * Used both as the WebView's default text encoding and as the charset for decoding URL query
	 * parameters.
	 */
	protected static final String CHARSET = "UTF-8";
	protected static final String BLANK_PAGE = "about:blank";
	/**
	 * Prefix of the portal login page; webViewGoBack steps past history entries that start with
	 * it.
	 */
	private static final String HKUPORTAL_LOGIN = "https://portal.campus.example/cas/servlet/edu.yale.its.tp.cas.servlet.Login";
	/**
	 * Links starting with this load in place, skipping analytics and the custom-scheme routing in
	 * shouldOverrideUrlLoading.
	 */
	private static final String HKUPORTAL_LOGOUT = "https://portal.campus.example/cas/mobilelogout";

	protected abstract String getLogTag();
	protected abstract int getLayout();
	/**
	 * Start URL for this screen. An empty string means the menu, which onResume turns into
	 * SESSION_PAGE; onPageFinished also uses it as the prefix for the URL it builds after the
	 * session page.
	 */
	protected abstract String getPageURL();
	
	/**
	 * Hook for subclasses to rewrite a clicked URL before shouldOverrideUrlLoading classifies it;
	 * the default returns it unchanged, and the rewritten value is used for every later test.
	 */
	public String alterUrl(String url) {
		return url;
	}
	
	/**
	 * Same object as this, set in onCreate; the null checks in showErrorPage and the SSL handler
	 * guard callbacks that arrive before then.
	 */
	private Activity activity = null;
	private SharedPreferences preferences = null;
	/**
	 * One editor is shared by the zoom and contrast setters and JsApi, and each writer calls
	 * commit after its puts.
	 */
	private SharedPreferences.Editor preferencesEditor = null;
	
	/**
	 * Becomes true on the first link the WebView intercepts. Until then, dismissing the error
	 * dialog finishes the activity and a failed page is cleared rather than stepped back from.
	 */
	private boolean menuLoaded = false;
	/**
	 * Set by onReceivedError, then read and reset by the next onPageFinished, which decides how to
	 * recover.
	 */
	private boolean pageError = false;
	/**
	 * URL of the last page that finished after an error, or "" once a page finishes cleanly;
	 * onResume retries it when it is not empty.
	 */
	private String lastErrorUrl = "";
	
	/**
	 * Created in initWebView, before any WebView callback that uses it can run.
	 */
	protected NetworkStatusHandler network = null;
	private ProgressBar progressBar = null;
	/**
	 * Full-screen translucent dialog built from R.layout.error; it is shown at most once at a
	 * time.
	 */
	private Dialog errorDialog = null;	
	protected WebView webview = null;
	
	/**
	 * Values seen at the last onResume, compared with the stored ones to decide whether the page
	 * needs a reload.
	 */
	private String zoomRatio = null;
	private String contrastRatio = null;
	
	/**
	 * Remote menu addresses: isMenuUrl and onPageStarted turn a load of any of these into goHome.
	 */
	private final static String MENU_PAGE1 = "http://m.campus.example/mobile-app/";
	private final static String MENU_PAGE2 = "http://m.campus.example/mobile-app/index.html";
	private final static String MENU_PAGE3 = "http://m.campus.example/mobile-app/menu.html";
	/**
	 * Local menu page; isMenuUrl matches it by prefix, so a query string appended to it still
	 * counts as the menu.
	 */
	private final static String MENU_PAGE = "file:///android_asset/index.html";
	/**
	 * Loaded in place of the menu page; when it finishes, onPageFinished loads getPageURL()
	 * followed by its title.
	 */
	private final static String SESSION_PAGE = "http://m.campus.example/mobile-app/UpdateSession";
	/**
	 * Prefix for viewing a PDF through the Docs viewer when no local app can open PDFs.
	 */
	private static final String GOOGLE_PDF_VIEWER = "http://docs.google.com/viewer";
	private static final String GOOGLE_UNSUPPORTED = "https://docs.google.com/unsupported";
	/**
	 * True from the start of a download until its result or the permission answer arrives; while
	 * it is set, onReceivedError ignores load errors.
	 */
	private boolean isDownloadingFile = false;
	private FileDownloader fileDownloader = null;

	/**
	 * Request codes for startActivityForResult: 1 for a plain file picker, 2 for the
	 * camera-or-file chooser.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;
	private final static int FILECHOOSER_CAMERA_RESULTCODE = 2;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Pending upload callback for onShowFileChooser. mUploadMessage below serves the older
	 * openFileChooser overloads; each is answered once in onActivityResult and then set to null.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * File the camera is asked to write to; set to null when no camera capture is offered or when
	 * the capture left an empty file.
	 */
	private Uri imageUri;

	/**
	 * Delivers the chosen file to whichever upload callback is pending and then clears it, so the
	 * next chooser starts from a clean state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful result from the camera chooser takes this branch; plain picker results
		// and any non-OK result go to the else branch.
		if (requestCode != FILECHOOSER_RESULTCODE && resultCode == RESULT_OK) {
			if (requestCode == FILECHOOSER_CAMERA_RESULTCODE) {
				// Checks that the camera actually wrote something. If the file is missing or has
				// zero length, imageUri becomes null, so the callback receives an array holding
				// one null.
				File file = new File(imageUri.getPath());
				if(!file.isFile() || file.length() <= 0){
					imageUri = null;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (mFilePathCallback == null) {
						return;
					}
					// A file picked from the chooser arrives as intent data; a camera capture
					// usually returns no intent, so the URI prepared in onShowFileChooser is used.
					Uri[] results = new Uri[]{intent == null ? imageUri : intent.getData()};
					mFilePathCallback.onReceiveValue(results);
					mFilePathCallback = null;
				} else {
					if (mUploadMessage == null) return;
					Uri result = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
				}
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (mFilePathCallback == null) {
					return;
				}
				// parseResult turns the returned intent into the URI array; for a non-OK result it
				// yields no files, which tells the page the upload was cancelled.
				mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				mFilePathCallback = null;
			} else {
				if (mUploadMessage == null) return;
				Uri result = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(getLayout());
		activity = this;
		progressBar = findViewById(R.id.progress);
		setProgressBarVisibility(true);
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		preferencesEditor = preferences.edit();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		webview = findViewById(R.id.webview);
		// Restores back/forward history after recreation, so onResume sees a non-null URL and does
		// not reload the start page.
		if(savedInstanceState != null) {
			webview.restoreState(savedInstanceState);
		}
		initWebView();

		// A failure to take focus is only reported to analytics as an appError event and does not
		// stop setup.
		try {
			webview.requestFocus();
		} catch (Exception e) {
			Bundle bundle = new Bundle();
			bundle.putString("action", "error");
			bundle.putString("desc", e.getMessage());
			mFirebaseAnalytics.logEvent("appError", bundle);
		}

		boolean hasCameraPermission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED);
		boolean hasExWritePermission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED);
		boolean hasExReadPermission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED);
		// If any of the three permissions is missing, all three are requested together with
		// request code 50.
		if (!hasCameraPermission || !hasExWritePermission || !hasExReadPermission) {
			ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE
					},
					50);
		}
	}
	
	/**
	 * The keys are a name plus Constants.LOCAL_STORAGE, the same suffix JsApi adds, so pages can
	 * read and write these values through the prompt bridge.
	 */
	private String getZoomRatio() {
		return preferences.getString(Constants.ZOOM_RATIO + Constants.LOCAL_STORAGE, Constants.DEFAULT_ZOOM_RATIO);
	}
	
	private void setZoomRatio(String value) {
		preferencesEditor.putString(Constants.ZOOM_RATIO + Constants.LOCAL_STORAGE, value);
		// commit writes synchronously, so the reload that follows in toggleZoom reads the new
		// value.
		preferencesEditor.commit();
	}
	
	private String getContrastRatio() {
		return preferences.getString(Constants.CONTRAST_RATIO + Constants.LOCAL_STORAGE, Constants.DEFAULT_CONTRAST_RATIO);
	}
	
	private void setContrastRatio(String value) {
		preferencesEditor.putString(Constants.CONTRAST_RATIO + Constants.LOCAL_STORAGE, value);
		preferencesEditor.commit();
	}	
	
	/**
	 * Example: on first launch with getPageURL() "" the target becomes MENU_PAGE and then
	 * SESSION_PAGE; after a failed load the stored error URL is retried; otherwise the page
	 * reloads only when zoom or contrast differs from the last resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			String zoomRatio = getZoomRatio();
			String contrastRatio = getContrastRatio();
			String targetUrl = null;
			if (webview.getUrl() == null){
				//nothing has been loaded into the webview yet
				if(this.getPageURL().equals("")){
					targetUrl = MENU_PAGE;
				}else{
					targetUrl = this.getPageURL();
				}
				if(targetUrl.equals(MENU_PAGE)){
					targetUrl = SESSION_PAGE;
				}
			} else if (!this.getLastErrorUrl().equals("")) {
				targetUrl = this.getLastErrorUrl();
			}
			if (targetUrl != null) {
				// The blank page loads even offline; any other target shows the error dialog and
				// the no-network alert instead.
				if (targetUrl.equals(BLANK_PAGE) || network.isNetworkAvailable()) {
					webview.loadUrl(targetUrl);
				} else {
					showErrorPage();
					network.alertNoNetwork();
				}
			}
			else if (!TextUtils.equals(this.zoomRatio, zoomRatio) || !TextUtils.equals(this.contrastRatio, contrastRatio))  {
				webview.reload();
			}
			// Remembered only after the steps above succeed; the empty catch means an exception
			// leaves the old values in place.
			this.zoomRatio = zoomRatio;
			this.contrastRatio = contrastRatio;
		} catch (Exception e) {}
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Loading stops before the dialogs close, so later callbacks do not reopen them on a
		// stopped activity.
		webview.stopLoading();
		try {
			network.closeAlert();
			if (errorDialog != null && errorDialog.isShowing()){
				errorDialog.cancel();
			}
		} catch (Exception e) {
			Bundle bundle = new Bundle();
			bundle.putString("action", "error");
			bundle.putString("desc", e.getMessage());
			mFirebaseAnalytics.logEvent("appError", bundle);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		webview.stopLoading();
		try {
			network.closeAlert();
			if (errorDialog != null && errorDialog.isShowing()){
				errorDialog.cancel();
			}
		} catch (Exception e) {
			Bundle bundle = new Bundle();
			bundle.putString("action", "error");
			bundle.putString("desc", e.getMessage());
			mFirebaseAnalytics.logEvent("appError", bundle);
		}
		super.onDestroy();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item acts, and only when online; returning true marks every item as
		// handled.
		if (item.getItemId() == R.id.home) {
			if(!network.isNetworkAvailable()) {
				network.alertNoNetwork();
			} else	{
				goHome();
			}
		}
		return true;
	}
	
	/**
	 * Showing a dialog on a finishing activity fails, so it is skipped then, and a dialog already
	 * showing is not shown again.
	 */
	private void showErrorPage() {
		if (activity != null) {
			if (! activity.isFinishing()){
				if (errorDialog != null && !errorDialog.isShowing()) errorDialog.show();
			}
		}
	}
	
	/**
	 * The activity finishes when nothing is loaded, when the menu is showing, or when the screen
	 * is back at its own start URL; otherwise Back walks the WebView history.
	 */
	@Override
	public void onBackPressed() {
		if(webview.getUrl() == null || atHome()|| webview.getUrl().equals(getPageURL())) {
			finish();
		}
		else {
			if(webview.canGoBack()) {
				webViewGoBack();
			}
			else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Click handler from the layout: it finishes the activity when there is no history left.
	 */
	public void webViewGoBack(View view) {
		if (!webViewGoBack()) finish();
	}
	
	/**
	 * Returns false only when there is no history. After one step back it may take up to two more
	 * to move past portal login pages.
	 */
	public boolean webViewGoBack() {
		if(webview.canGoBack()) {
			webview.stopLoading();
			webview.goBack();
			if (webview.getUrl() != null && webview.getUrl().startsWith(HKUPORTAL_LOGIN)) {
				webview.goBack();
			}
			if (webview.getUrl() != null && webview.getUrl().startsWith(HKUPORTAL_LOGIN)) {
				webview.goBack();
			}
		} else {
			return false;
		}
		return true;
	}
	
	public void goToMenu(View view) {
		goHome();
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing HKUAppActivity in the task,
	 * so returning home does not stack another copy on top.
	 */
	private void goHome() {
		Intent intent = new Intent(this, HKUAppActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public boolean isMenuLoaded() {
		return menuLoaded;
	}
	
	public String getLastErrorUrl() {
		return lastErrorUrl;
	}
	 
	/**
	 * Null counts as not the menu. Anything starting with "hkuapp" or with MENU_PAGE, or equal to
	 * one of the three remote menu URLs, counts as the menu.
	 */
	private boolean isMenuUrl(String url) {
		return (url != null) && (url.startsWith(MENU_PAGE) || url.equals(MENU_PAGE1) || url.equals(MENU_PAGE2) || url.equals(MENU_PAGE3) || url.startsWith("hkuapp"));
	}
	
	private boolean atHome() {
		String url = webview.getUrl();
		return isMenuUrl(url);
	}
	
	private boolean isAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		return "file".equalsIgnoreCase(uri.getScheme()) && path != null
				&& !path.contains("..") && path.startsWith("/android_asset/");
	}
	
	/**
	 * Custom navigation links carry their name in title, and other links in app_name;
	 * decodeParameter gives "" when the parameter is missing or cannot be read.
	 */
	private String getModuleName(String url) {
		Uri uri = Uri.parse(url);
		
		if(url.startsWith("webview") || url.startsWith("navbar") || url.startsWith("browserview")){
			return decodeParameter(uri,"title");
		} else {
			return decodeParameter(uri,"app_name");
		}
	}
	
	/**
	 * Accessibility.toggleContrast computes the next value, which is saved before the reload so
	 * the reloaded page sees it.
	 */
	public void toggleContrast(View view) {
		setContrastRatio(Accessibility.toggleContrast(getContrastRatio()));
		webview.reload();
	}
	
	public void toggleZoom(View view) {
		setZoomRatio(Accessibility.toggleZoom(getZoomRatio()));
		webview.reload();
	}

	/**
	 * getQueryParameter throws for non-hierarchical URIs, and URLDecoder.decode throws on a null
	 * parameter; both reach the last catch, so callers get "" rather than an exception.
	 */
	private String decodeParameter(Uri uri, String key) {
		try {
			return URLDecoder.decode(uri.getQueryParameter(key), CHARSET);
		}
		catch(UnsupportedEncodingException ue) {
			Bundle bundle = new Bundle();
			bundle.putString("action", "error");
			bundle.putString("desc", ue.getMessage());
			mFirebaseAnalytics.logEvent("appError", bundle);
			// Fallback that decodes with the platform default charset after logging the error.
			return URLDecoder.decode(uri.getQueryParameter(key));
		}
		catch (Exception e) {
			return "";
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		final PackageManager pm = getPackageManager();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		network = new NetworkStatusHandler(activity);
		
		errorDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		errorDialog.setContentView(R.layout.error);
		// Closing the error dialog ends this screen when no link has been followed yet or the
		// device is offline, leaving nothing to return to.
		errorDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!isMenuLoaded() || !network.isNetworkAvailable())
					finish();
			}
		});
		// Passing true clears disk files as well; together with LOAD_NO_CACHE below, pages are
		// fetched from the network each time.
		webview.clearCache(true);
		final WebSettings settings = webview.getSettings();
		
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Appends a fixed marker to the default user agent, which is sent with every request from
		// this WebView.
		settings.setUserAgentString(settings.getUserAgentString() + " HKU Mobile Native App");
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName(CHARSET);
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setDatabaseEnabled(true);
		// One private app directory holds both the web database and the geolocation database.
		String databasePath = this.getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(databasePath);
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(databasePath);
		settings.setDomStorageEnabled(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		
		
		//looked up by reflection, not available on older API levels
		try {
			// On API levels without this method getMethod throws, and the empty catch keeps the
			// default mixed-content mode.
			Method m = WebSettings.class.getMethod("setMixedContentMode", int.class);
	    if (m != null) {
	        m.invoke(settings, WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	    } else {
	        throw new Exception();
	    }
		} catch (Exception e) {}
		
		webview.setDownloadListener(new DownloadListener() {
			// The flag is set first so that a load error reported as the download starts is
			// ignored. The download goes ahead when external storage is mounted or some app can
			// view the type; otherwise a failure toast is shown.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				isDownloadingFile = true;
				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || hasAppForMimeType(mimeType)) {
					fileDownloader = new FileDownloader(url, contentDisposition, mimeType);
					// Without write permission, the downloader is kept in the field and started
					// from onRequestPermissionsResult after the user answers.
					if (ContextCompat.checkSelfPermission(activity,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) { //no permission yet
						ActivityCompat.requestPermissions(activity, new String[]{
										Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
								MY_REQUEST_EXTERNAL_STORAGE);
					} else {
						fileDownloader.execute();
					}
				} else {
					isDownloadingFile = false;
					Toast.makeText(getApplicationContext(),"Failed to download the file", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Link routing and page-load bookkeeping for the WebView.
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				menuLoaded = true;
				if(url == null) return false;

				String _url = alterUrl(url);
				if(isMenuUrl(_url)){
					goHome();
					return true;
				}
				else if(_url.startsWith("file:")) {
					// File URLs outside the app assets are blocked (true means not loaded); asset
					// pages load normally.
					return !isAssetUrl(_url);
				}
				else if(_url.startsWith(HKUPORTAL_LOGOUT)) {
					return false;
				}
				else {
					// Analytics records a module launch only for links followed from the menu
					// page, and skips links with no name.
					if (atHome()) {
						String modulename = getModuleName(_url);
						if(!modulename.equals("")) {
							try {
								//track the module launch
								Bundle bundle = new Bundle();
								bundle.putString("action", "Launch");
								bundle.putString("label", modulename);
								mFirebaseAnalytics.logEvent("app", bundle);
							} catch (Exception exception) {
								Bundle bundle = new Bundle();
								bundle.putString("action", "error");
								bundle.putString("desc", exception.getMessage());
								mFirebaseAnalytics.logEvent("appError", bundle);
							}
						}
					}
					// mailto, tel and sms links go to system apps. These branches return true even
					// when no app is found, so the WebView never tries to load them.
					if (_url.startsWith("mailto:")) {
						try {
							Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
							mailIntent.setData(Uri.parse(_url));
							activity.startActivity(mailIntent);
						} catch(Exception e) {
							Toast.makeText(getApplicationContext(),"No email app is detected."  , Toast.LENGTH_LONG ).show();
							Bundle bundle = new Bundle();
							bundle.putString("action", "error");
							bundle.putString("desc", e.getMessage());
							mFirebaseAnalytics.logEvent("appError", bundle);
						}
						return true;
					}
					else if (_url.startsWith("tel:")){
						try {
							Intent dialIntent = new Intent(Intent.ACTION_DIAL);
							dialIntent.setData(Uri.parse(_url));
							activity.startActivity(dialIntent);
						} catch(Exception e) {
							Toast.makeText(getApplicationContext(),"No phone app is detected."  , Toast.LENGTH_LONG ).show();
							Bundle bundle = new Bundle();
							bundle.putString("action", "error");
							bundle.putString("desc", e.getMessage());
							mFirebaseAnalytics.logEvent("appError", bundle);
						}
						return true;
					}
					else if (_url.startsWith("sms:")){
						try {
							Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
							smsIntent.setData(Uri.parse(_url));
							activity.startActivity(smsIntent);
						} catch(Exception e) {
							Toast.makeText(getApplicationContext(),"No SMS app is detected."  , Toast.LENGTH_LONG ).show();
							Bundle bundle = new Bundle();
							bundle.putString("action", "error");
							bundle.putString("desc", e.getMessage());
							mFirebaseAnalytics.logEvent("appError", bundle);
						}
						return true;
					}
					else if(_url.startsWith("http") || _url.startsWith("browserview:") || _url.startsWith("navbar:") || _url.startsWith("webview:") || _url.indexOf("android_package=") < 0) {
						if (!network.isNetworkAvailable()) {
							network.alertNoNetwork();
							return true;
						}
						// Opens HKUAppNavBar with the decoded title, URL and no_footer values;
						// missing parameters arrive as empty strings.
						if(_url.startsWith("navbar:")){
							Uri uri = Uri.parse(_url);
							
							String title = decodeParameter(uri, "title");
							String pageurl = decodeParameter(uri, "URL");
							String noFooter = decodeParameter(uri, "no_footer");

							Intent intent = new Intent(HKUAppBaseActivity.this, HKUAppNavBar.class);

							intent.putExtra("TITLE", title);
							intent.putExtra("URL", pageurl);
							intent.putExtra("NO_FOOTER", noFooter);
							
							startActivity(intent);
							return true;
						}
						else if(_url.startsWith("webview:")){
							Uri uri = Uri.parse(_url);
							
							String title = decodeParameter(uri, "title");
							String pageurl = decodeParameter(uri, "URL");

							Intent intent = new Intent(HKUAppBaseActivity.this, HKUAppWebApp.class);

							intent.putExtra("TITLE", title);
							intent.putExtra("URL", pageurl);
							
							startActivity(intent);
							return true;
						}
						else if (_url.startsWith("browserview:")) {
							Uri uri = Uri.parse(_url);

							String pageurl = decodeParameter(uri, "URL");

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageurl));
							startActivity(intent);

							return true;
						} else if(_url.startsWith("http://www.estates.campus.example/") && _url.toLowerCase(Locale.US).endsWith(".pdf") && !hasPdfViewer() ) {
							view.loadUrl(getGooglePdfViewerUrl(_url));
							return true;
						} else if(isGoogleUnsupported(_url)) {
							webViewGoBack();
							return false;
						} else {
							return false;
						}
					} else {
						Uri uri = Uri.parse(_url);
						// The package name is read raw, while the module name goes through
						// decodeParameter and falls back to "".
						String packagename = uri.getQueryParameter("android_package");
						
						String modulename = decodeParameter(uri, "app_name");
						boolean networkAvailable = network.isNetworkAvailable();
						try {
							// This module gets an unavailable message below API level 9 instead of
							// a launch attempt.
							if(modulename != null && modulename.equals("U-Vision") && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								String mname = (modulename != null?(modulename + " "):"");
								builder.setMessage("Sorry, the application " + mname + "is not available for your device.")
								.setCancelable(true)
								.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
								   }
								});

								AlertDialog alert = builder.create();
								alert.show();
								return true;
							}
							else{
								Intent intent = null;
								// Starts the installed app. Otherwise a dialog explains that it is
								// missing and offers Install only when online, trying the market:
								// scheme first and the web store page when no store app handles
								// it.
								if( (intent = pm.getLaunchIntentForPackage(packagename)) != null) {
									activity.startActivity(intent);
								}
								else {
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									String mname = (modulename == null?"":(modulename + " "));
									builder.setMessage("The application " + mname + "is not installed on the device. " +
											(networkAvailable?"Do you want to install it now?":""))
									.setCancelable(false);
									
									if(networkAvailable)
									builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
									       try {
												startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
											} catch (ActivityNotFoundException anfe) {
												startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
											}
									   }
									})
									.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
									   }
									});
									else
									builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
									   }
									});
	
									AlertDialog alert = builder.create();
									alert.show();
								}
								// True whether the app started or a dialog appeared; an exception
								// is logged and falls through to return false, so the WebView
								// tries the URL itself.
								return true;
							}
						}
						catch(Exception e){
							Bundle bundle = new Bundle();
							bundle.putString("action", "error");
							bundle.putString("desc", e.getMessage());
							mFirebaseAnalytics.logEvent("appError", bundle);
						}
					}
				}
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if(url.equals(MENU_PAGE1) || url.equals(MENU_PAGE2) || url.equals(MENU_PAGE3)){//main page
					goHome();	
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if(pageError) {
					pageError = false;
					if(!network.isNetworkAvailable() || !menuLoaded){
						view.clearView();
					}
					else if(webview.canGoBack()) {
						webViewGoBack();
					}
					lastErrorUrl = url;
				} else {
					lastErrorUrl = "";
					if(url.indexOf(SESSION_PAGE)==0) {
						view.loadUrl(getPageURL() + view.getTitle());
					}
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Errors are ignored while a download is running; otherwise the flag is set for
				// onPageFinished, the error dialog is shown, and the no-network alert is added
				// when offline.
				if (isDownloadingFile) return;
				pageError = true;
				showErrorPage();
				if(!network.isNetworkAvailable())
					network.alertNoNetwork();
			}
			
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {
				if (activity != null) {
					if (! activity.isFinishing()){
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Security warning").setMessage("There are problems with the security certificate for this site:\n\n" + view.getUrl())
						.setPositiveButton("Continue", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(sslErrorHandler != null){
									sslErrorHandler.cancel();
								}
								dialog.cancel();
							}
						}).setNegativeButton("Go Back", 
						new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   if(sslErrorHandler != null){
										sslErrorHandler.cancel();
								   }
								   // Go Back also clears the WebView's remembered SSL decisions
								   // for later loads.
								   webview.clearSslPreferences();
								   dialog.cancel();
							   }
						});
						
						AlertDialog alert = builder.create();
						if(!activity.isFinishing() && !alert.isShowing()) {
							alert.show();
						}
					}
				}
			}
			
		});
		
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The progress bar stays visible until loading reaches 100 percent.
				progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// An alert with exactly this text from the page triggers native offline handling,
				// and returning true stops the default alert dialog.
				if (message.equals("HKU App has detected there is NO Network Connection. Please check your network status.")) {
					view.clearView();
					showErrorPage();
					network.alertNoNetwork();
					return true;
				}
				// No dialog can be shown on a finishing activity, so the alert is cancelled to
				// release the page's script.
				if (activity.isFinishing()) {
					//activity is finishing, so cancel the alert
					result.cancel();
					return true;
				}
				return false;
			}
			
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
					JsPromptResult result) {
				// Prompt bridge: the JSON must begin at index 12 of the message, as
				// {"functionname": ..., "args": [...]}. Example: readstorage with args ["k"]
				// confirms {"result": value}; an unknown function or malformed JSON cancels.
				// Prefixed messages always return true, so no prompt dialog appears.
				if (!TextUtils.isEmpty(message) && message.startsWith(Constants.JS_API)) {
					String json_args = message.substring(12);
					JsApi jsapi = new JsApi();
					try {
						JSONObject request = new JSONObject(json_args);
						String strfunctionname = request.getString("functionname");
						JSONArray strarray = request.getJSONArray("args");
						if (strfunctionname.equals("savestorage")) {
							JSONObject jsobj = jsapi.savestorage(strarray.toString());
							result.confirm(jsobj.toString());
						}
						else if (strfunctionname.equals("readstorage")) {
							JSONObject jsobj = jsapi.readstorage(strarray.toString());
							result.confirm(jsobj.toString());
						}
						else {
							result.cancel();
						}
					} catch (JSONException e) {
						Bundle bundle = new Bundle();
						bundle.putString("action", "error");
						bundle.putString("desc", e.getMessage());
						mFirebaseAnalytics.logEvent("appError", bundle);
						result.cancel();
					}
					return true;
				}
				else {
					return false;
				}
			}
			
			@Override
			public void onExceededDatabaseQuota(String url,
				String databaseIdentifier,
				long currentQuota,
				long estimatedSize, 
				long totalUsedQuota, 
				WebStorage.QuotaUpdater quotaUpdater) {
			    // Each request to exceed the quota gets twice the estimated size; for example, an
			    // estimate of 5 MB grants 10 MB.
			    quotaUpdater.updateQuota(estimatedSize * 2);
			}
			
			//file chooser callbacks used by older WebView versions
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				// The callback is kept for onActivityResult. Every overload opens a generic picker
				// for any type and ignores acceptType and capture.
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE );

			}

			public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				activity.startActivityForResult( Intent.createChooser( i, "File Browser" ),
						FILECHOOSER_RESULTCODE );
			}

			@Override

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				activity.startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );

			}

			@Override
			@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
			public boolean onShowFileChooser(
					WebView webView, ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {
				// A callback still pending from an earlier chooser is answered with null first, so
				// that request closes before the new one replaces it.
				imageUri = null;
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
				}
				mFilePathCallback = filePathCallback;
				String wvTitle = webView.getTitle();
				// When the page title ends with this fixed marker, the user may take a photo or
				// pick a file; otherwise the intent built from the page's chooser parameters is
				// used.
				if (wvTitle.endsWith("F179A06DDBCF49619A16909708FED6C5")) {
					File imageStorageDir =
							new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "hkuapp_upload");
					if (!imageStorageDir.exists()) {
						imageStorageDir.mkdirs();
					}
					// The photo is named IMG_ followed by the current time in milliseconds and
					// .jpg, in a hkuapp_upload folder under public Pictures.
					String imagePath = imageStorageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg";
					File file = new File(imagePath);
					imageUri = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_CHOOSER);
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
					contentSelectionIntent.setType("*/*");
					if (contentSelectionIntent.resolveActivity(getPackageManager()) != null) {
						try {
							contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
							intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureIntent });
							activity.startActivityForResult(intent, FILECHOOSER_CAMERA_RESULTCODE);
							return true;
						} catch (ActivityNotFoundException e) {
							// The callback is cleared when no chooser can start, since returning
							// false tells the WebView that no result will come.
							mFilePathCallback = null;
							return false;
						}
					} else {
						return false;
					}
				} else {
					Intent intent = fileChooserParams.createIntent();
					try {
						activity.startActivityForResult(intent, FILECHOOSER_RESULTCODE);
					} catch (ActivityNotFoundException e) {
						mFilePathCallback = null;
						return false;
					}
					return true;
				}
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				return true;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode){
			case MY_REQUEST_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					if (fileDownloader != null) {
						fileDownloader.execute();
						fileDownloader = null;
					}
				} else {
					fileDownloader = null;
				}
				isDownloadingFile = false;
				return;
		}
	}

	/**
	 * Shares the value 1 with FILECHOOSER_RESULTCODE, but permission results and activity results
	 * arrive through different callbacks.
	 */
	private static final int MY_REQUEST_EXTERNAL_STORAGE = 1;
	
	/**
	 * A null or non-PDF URL comes back unchanged; a PDF URL is placed after url= in the viewer
	 * address.
	 */
	private String getGooglePdfViewerUrl(String url) {
		return (url == null || !url.toLowerCase(Locale.US).endsWith(".pdf"))?url
				:GOOGLE_PDF_VIEWER+"?url="+url+"&embedded=true";
	}
	
	private boolean isGoogleUnsupported(String url) {
		return (url != null && url.startsWith(GOOGLE_UNSUPPORTED));
	}
	
	private boolean hasPdfViewer() {
		return hasAppForMimeType("application/pdf");
	}
	
	/**
	 * True when at least one activity accepts ACTION_VIEW for the type with CATEGORY_DEFAULT, as
	 * MATCH_DEFAULT_ONLY requires.
	 */
	private boolean hasAppForMimeType(String type){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType(type);
		return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
	
	/**
	 * Handlers for the prompt bridge in onJsPrompt. Keys get the Constants.LOCAL_STORAGE suffix,
	 * so they share storage with the zoom and contrast settings.
	 */
	class JsApi {
		private String RESULT = "result";
		
		private JSONObject getBlankJSON() {
			return new JSONObject();
		}
		
		/**
		 * Example: true gives {"result":true}.
		 */
		private JSONObject getBooleanJSON(boolean b) {
			JSONObject jsobj = new JSONObject();
			try {
				jsobj.put(RESULT, b);
			} catch (JSONException e) {
				return jsobj;
			}
			return jsobj;
		}
		
		/**
		 * Each argument is "key:value", split at the first colon only: "a:b:c" stores "b:c" under
		 * a. An argument without a colon throws when split[1] is read and returns false; puts
		 * already made in that call stay in the shared editor until the next commit.
		 */
		public JSONObject savestorage(String args) {
			try {
				JSONArray strarray = new JSONArray(args);
				for (int i =0; i < strarray.length(); i++) {
					String s = strarray.getString(i);
					String[] split = s.split(":", 2);
					preferencesEditor.putString(split[0] + Constants.LOCAL_STORAGE, split[1]);
				}
				preferencesEditor.commit();
			} catch (JSONException e) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "error");
				bundle.putString("desc", e.getMessage());
				mFirebaseAnalytics.logEvent("appError", bundle);
				return getBooleanJSON(false);
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "error");
				bundle.putString("desc", e.getMessage());
				mFirebaseAnalytics.logEvent("appError", bundle);
				return getBooleanJSON(false);
			}
			return getBooleanJSON(true);
		}
		
		/**
		 * Only the first argument is used as a key, and a missing value reads as "". Example:
		 * ["k"] gives {"result":"..."}; an empty array or bad JSON gives {}.
		 */
		public JSONObject readstorage(String args) {
			JSONObject jsobj = null;
			try {
				JSONArray strarray = new JSONArray(args);
				if (strarray.length() > 0) {
					String key = strarray.getString(0);
					String value = preferences.getString(key + Constants.LOCAL_STORAGE, "");
					jsobj = new JSONObject();
					jsobj.put(RESULT, value);
					return jsobj;
				}
			} catch (JSONException e) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "error");
				bundle.putString("desc", e.getMessage());
				mFirebaseAnalytics.logEvent("appError", bundle);
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "error");
				bundle.putString("desc", e.getMessage());
				mFirebaseAnalytics.logEvent("appError", bundle);
			}
			return getBlankJSON();
		}
	}
	
	/**
	 * AsyncTask: onPreExecute shows a toast on the UI thread, doInBackground fetches the file with
	 * the WebView's cookies, and onPostExecute opens it.
	 */
	private class FileDownloader extends AsyncTask<Void, Void, DownloadedFile> {
		private URL url = null;
		private String contentDisposition = null, mimeType = null;
		
		/**
		 * A malformed URL leaves url null, so doInBackground returns null at once and the failure
		 * toast is shown.
		 */
		FileDownloader(String url, String contentDisposition, String mimeType) {
			try {
				this.url = new URL(url);
				this.contentDisposition = contentDisposition;
				this.mimeType = mimeType;
			}
			catch(Exception e) {
			}

		}
		
		@Override
		protected void onPreExecute() {
			Log.w(getLogTag(), "FileDownloader.onPreExecute()");
			Toast.makeText(getApplicationContext(), "Start downloading...", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected DownloadedFile doInBackground(Void... params) {
			if(url == null) return null;
			
			try {
				String filename = FileUtilities.getFilename(url, contentDisposition, mimeType);
				HttpGet httpGet = new HttpGet(url.toURI());
				// createInstance sets up the sync manager that older API levels need; the
				// WebView's cookies for this URL are copied into the request, so the server sees
				// the same session.
				CookieSyncManager.createInstance(activity);
				CookieManager cookieManager = CookieManager.getInstance();
				httpGet.setHeader("cookie", cookieManager.getCookie(url.toString()));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				BufferedInputStream bis = new BufferedInputStream(httpEntity.getContent());
				
				// With external storage mounted, the file goes to public Downloads under a unique
				// name; otherwise it goes to the app cache download folder, where a file with the
				// same name is overwritten.
				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					dir.mkdirs();
					File file = new File(FileUtilities.getUniqueFilename(dir, filename));
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
					int data;
					// Copies one byte at a time; the buffered streams on both sides keep the
					// actual I/O in blocks.
					while ((data = bis.read()) != -1) {
						bos.write(data);
					}
					bis.close();
					bos.close();
					return new DownloadedFile(file, mimeType, true);
				} else {
					File dir = new File(getCacheDir(), "download");
					File file = new File(dir, filename);
					dir.mkdirs();
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
					
					int data;
					while ((data = bis.read()) != -1) {
						bos.write(data);
					}
					bis.close();
					bos.close();
					return new DownloadedFile(file, mimeType, false);
				}
			} catch(Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "error");
				bundle.putString("desc", e.getMessage());
				mFirebaseAnalytics.logEvent("appError", bundle);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(DownloadedFile result) {
			isDownloadingFile = false;
			if(result != null) {
				Uri uri = FileProvider.getUriForFile(activity, Constants.FILE_PROVIDER_AUTHORITY, result.file);
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, result.mimeType);
				try {
					startActivity(intent);
				}
				catch(ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(),"File is downloaded", Toast.LENGTH_LONG).show();
				}
				catch (Exception e) {
					Toast.makeText(getApplicationContext(),"File is downloaded", Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(getApplicationContext(),"Failed to download the file", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Result of a download: isExternal is true for public Downloads and false for the cache
	 * folder.
	 */
	private class DownloadedFile {
		File file;
		String mimeType;
		boolean isExternal;
		
		DownloadedFile(File file, String mimeType, boolean isExternal) {
			this.file = file;
			this.mimeType = mimeType;
			this.isExternal = isExternal;
		}
	}
}
