/*
 * Tests how a page's WebView downloads are saved and opened, how file and camera uploads reach the
 * page through a chooser, and how download names are chosen. Before each test the external storage
 * is a fresh folder, and a local HTTP server on a free loopback port answers every /files/ request
 * with the three bytes PDF. report is that server's report.pdf URL. A proxy WebView provider turns
 * chooser results into URIs. Permission requests are answered by taking the request intent off the
 * started-activity queue and handing a result back to the activity.
 */
package hk.calvonor.its.hkuapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Downloads, uploads, and the names that downloads are saved under. */
public class FilesTest extends AppTest {

	/**
	 * Read and write external storage, in the order the download request is expected to list them.
	 */
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Local file server, stopped after each test and stopped early in one test so that a download
	 * fails.
	 */
	private HttpServer files;
	/**
	 * Full download URL, whose query string sid=1 must not appear in the saved name.
	 */
	private String report;

	/**
	 * Each test is a new device, whose public folders lie in its external storage as on Android;
	 * FileProvider keeps the roots that it read for the process.
	 */
	@Before
	public void newDevice() {
		// The storage root and its public folders are the same fresh temp folder, so Downloads and
		// Pictures are created under it for each test.
		Path external = RuntimeEnvironment.getTempDirectory().create("external");
		ShadowEnvironment.setExternalStorageDirectory(external);
		ShadowEnvironment.setExternalStoragePublicDirectory(external);
		// FileProvider keeps the roots it resolved in a static cache, so clearing it makes the
		// next content URI use this test's folder rather than the previous test's.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@Before
	public void serveFiles() throws Exception {
		// Port 0 lets the system choose a free port, read back below to build report; a backlog of
		// 0 uses the default.
		files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.createContext("/files/", exchange -> {
			// The length 3 must match the body written below, or the client would see a short or
			// overlong response.
			exchange.sendResponseHeaders(200, 3);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("PDF".getBytes("UTF-8"));
			}
		});
		files.start();
		report = "http://" + files.getAddress().getHostString() + ":" + files.getAddress().getPort() + "/files/report.pdf?sid=1";
	}

	@After
	public void stopFiles() {
		files.stop(0);
	}

	@Test
	public void downloadAsksForStorageThenSavesUnderAUniqueNameAndOpensIt() throws Exception {
		// Storage is mounted here, so the download is expected in the public Downloads folder and
		// not in the cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HKUAppNavBar page = open(navbar("https://a.example/"));
		// Denies the request the screen makes when it opens, so storage is still not granted when
		// the download starts.
		answerPermissions(page, PackageManager.PERMISSION_DENIED);
		DownloadListener downloads = web(page).getDownloadListener();
		// With a null Content-Disposition, the name comes from the URL path: report.pdf, without
		// the query.
		downloads.onDownloadStart(report, "", null, "application/pdf", 3);
		// Without the permission, the download asks for both storage permissions before it saves
		// anything.
		assertArrayEquals(STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions);
		answerPermissions(page, PackageManager.PERMISSION_GRANTED);
		// Waits for the background fetch and the view intent it posts.
		settle();
		Intent view = nextStarted();
		// The file is handed to the viewer through the app's FileProvider, under its downloads
		// root.
		assertEquals("content://hk.calvonor.its.hkuapp.fileprovider/downloads/report.pdf", view.getDataString());
		assertEquals("application/pdf", view.getType());
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
		assertEquals("PDF", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// The same download again finds report.pdf taken, so the new file is saved as
		// report-1.pdf.
		downloads.onDownloadStart(report, "", null, "application/pdf", 3);
		settle();
		assertEquals("content://hk.calvonor.its.hkuapp.fileprovider/downloads/report-1.pdf", nextStarted().getDataString());
	}

	/** The user answers the activity's permission request. */
	private void answerPermissions(Activity activity, int answer) {
		Intent request;
		// Precondition: a permission request must already be queued; otherwise request becomes
		// null and the loop throws.
		do {
			request = shadowOf(app).getNextStartedActivity();
		} while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] answers = new int[names.length];
		Arrays.fill(answers, answer);
		// Only a grant is also recorded on the application, so later permission checks see it; a
		// denial only goes back as results.
		if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(names);
		// Answers the way the system's permission screen would, with the names and one result for
		// each name.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
	}

	@Test
	public void withoutStorageADownloadGoesToTheCacheAndFailuresAreToldOf() throws Exception {
		// Storage is granted but not set mounted, so the file is expected in the app's cache
		// folder.
		shadowOf(app).grantPermissions(STORAGE);
		HKUAppNavBar page = open(navbar("https://a.example/"));
		DownloadListener downloads = web(page).getDownloadListener();
		downloads.onDownloadStart(report, "", null, "application/pdf", 3);
		// No assertion waits here, so the failure toast is shown at once when nothing can view a
		// PDF.
		assertEquals("Failed to download the file", ShadowToast.getTextOfLatestToast());
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), app("pdf"));
		// Registers a PDF viewer and makes the shadow refuse intents that nothing resolves, so the
		// view intent now has a target.
		shadowOf(app).checkActivities(true);
		downloads.onDownloadStart(report, "", null, "application/pdf", 3);
		settle();
		assertEquals("File is downloaded", ShadowToast.getTextOfLatestToast());
		// Cache downloads go to the download folder under the cache directory.
		assertEquals("PDF", new String(Files.readAllBytes(new File(app.getCacheDir(), "download/report.pdf").toPath()), "UTF-8"));
		// With the server stopped, the next fetch fails and must also end in the failure toast.
		files.stop(0);
		downloads.onDownloadStart(report, "", null, "application/pdf", 3);
		settle();
		assertEquals("Failed to download the file", ShadowToast.getTextOfLatestToast());
	}

	/** The device's WebView, which reads what a file chooser gave back. */
	@Before
	public void installWebViewProvider() {
		ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
		// Turns a chooser result into a URI array: RESULT_OK with an intent gives a one-element
		// array of its data, and anything else gives null.
		Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
				(int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[] {((Intent) args[1]).getData()} : null);
		// The provider proxy answers every method with the statics proxy, which is all the
		// WebView's chooser handling asks of it here.
		ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(loader,
				new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
	}

	/** The device's media store, which Android asks to scan the file that a camera is to write for a legacy app. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Registered under the media store authority in the photo test, so a scan request for the
		 * camera's file gets a bundle with a fixed images URI.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			// Reports a successful start so the provider can be used.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void fileInputsOpenAChooserAndHandThePickedFileToThePage() throws Exception {
		HKUAppNavBar page = open(navbar("https://a.example/form"));
		Uri[][] picked = new Uri[1][];
		// The callback saves what the page would receive in picked[0]; the one-element array lets
		// the lambda assign it.
		web(page).getWebChromeClient().onShowFileChooser(webview(page), uris -> picked[0] = uris, new Params());
		IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		// Request code 1 is the plain file chooser, as against 2 for the camera chooser in the
		// next test.
		assertEquals(1, chooser.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		Uri file = Uri.parse("content://files.example/1");
		// The result goes through the activity and the WebView provider proxy above to become the
		// URI array.
		page.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] {file}, picked[0]);
	}

	@Test
	public void photoUploadPagesOfferTheCameraAndHandTheNewPhotoToThePage() throws Exception {
		// An app that handles GET_CONTENT for any type, so the chooser has a file picker next to
		// the camera.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), app("files"));
		// Gives the camera file's scan request a provider to answer it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// This page URL is expected to make the screen offer the camera, with request code 2.
		HKUAppNavBar page = open(navbar("https://a.example/photo?F179A06DDBCF49619A16909708FED6C5"));
		Uri[][] picked = new Uri[1][];
		web(page).getWebChromeClient().onShowFileChooser(webview(page), uris -> picked[0] = uris, new Params());
		IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(2, chooser.requestCode);
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The screen is expected to have created the photo file in Pictures/hkuapp_upload before
		// the chooser starts; writing one byte acts as the camera's photo.
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "hkuapp_upload").listFiles()[0];
		Files.write(photo.toPath(), new byte[] {1});
		// A null result intent, which is what a camera returns, still hands the new photo's file
		// URI to the page.
		page.onActivityResult(2, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[] {Uri.fromFile(photo)}, picked[0]);
	}

	/** A page's file input, as the WebView describes it. */
	private static class Params extends WebChromeClient.FileChooserParams {
		/**
		 * Open mode, any type and no capture; createIntent gives an openable GET_CONTENT intent
		 * like the one the first chooser test expects.
		 */
		@Override
		public int getMode() {
			return MODE_OPEN;
		}

		@Override
		public String[] getAcceptTypes() {
			return new String[] {"*/*"};
		}

		@Override
		public boolean isCaptureEnabled() {
			return false;
		}

		@Override
		public CharSequence getTitle() {
			return null;
		}

		@Override
		public String getFilenameHint() {
			return null;
		}

		@Override
		public Intent createIntent() {
			return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
		}
	}

	@Test
	public void namesComeFromContentDispositionOrTheUrlPathOrTheTypeAndStayInTheirFolder() throws Exception {
		URL url = new URL("http://host/files/report.pdf?sid=1");
		// Path parts in the Content-Disposition name are dropped: ../../plan.pdf gives plan.pdf.
		assertEquals("plan.pdf", FileUtilities.getFilename(url, "attachment; filename=\"../../plan.pdf\"", null));
		// A name of only .. is rejected, and the URL's last path segment is used without its
		// query.
		assertEquals("report.pdf", FileUtilities.getFilename(url, "attachment; filename=\"..\"", null));
		assertEquals("report.pdf", FileUtilities.getFilename(url, null, null));
		// With no name in the header or the path, the name is file plus the extension for the MIME
		// type: application/pdf gives file.pdf.
		assertEquals("file.pdf", FileUtilities.getFilename(new URL("http://host/"), null, "application/pdf"));
		File dir = app.getCacheDir();
		// Only the last segment of ../a/b.txt is kept and placed in dir, and the full path is
		// returned.
		assertEquals(new File(dir, "b.txt").getPath(), FileUtilities.getUniqueFilename(dir, "../a/b.txt"));
	}
}
