package hk.calvonor.its.hkuapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationActivity extends HKUAppBaseActivity
{

	private static final String LOGTAG = "NotificationActivity";

	private static final String MENU_PAGE = null;

	protected static String version = "";

	private String title = "";
	private long date;
	private String body = "";
	private String url = "";

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected String getPageURL()
	{
		// With no url extra this returns null, because MENU_PAGE is null.
		return url == null ? MENU_PAGE : url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		Bundle bundle = i.getExtras();

		title = bundle.getString("title");

		// getLong gives 0 when the key is missing, which formats as the start of the epoch.
		date = bundle.getLong("date");
		body = bundle.getString("body", "");
		url = bundle.getString("url");
		if(body != null)
		{
			// Turns newlines into <br> so line breaks survive when the body is rendered as HTML.
			body = body.replaceAll("\n", "<br>");
		}

		TextView titleText = findViewById(R.id.msgTitle);
		titleText.setText(title);

		TextView dateText = findViewById(R.id.msgDate);
		dateText.setText(toDate(date));
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	private String toDate(long timestamp)
	{
		Date date = new Date(timestamp);
		// Month abbreviation, day, year, then 12-hour time with an AM/PM marker, in the default
		// locale and time zone.
		DateFormat formatter = new SimpleDateFormat("MMM d, yyyy h:mmaa");
		return formatter.format(date);
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// Renders the body only when there is no url and the web view has loaded nothing yet, so
		// resuming after a link was followed keeps the current page.
		if (url == null && webview.getUrl() == null)
		{
			displayMessage();
		}

	}

	private void displayMessage()
	{
		String text = "<html><head>"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">"
			+ "<style>body {margin: 0px}</style></head>"
			+ "<body>" + body + "</body></html>";

		// A null base URL and history URL load the markup as a standalone document.
		webview.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);

	}

	@Override
	public void onStart()
	{
		super.onStart();
		Bundle bundle = new Bundle();
		bundle.putString("action", "Launch");
		bundle.putString("label", "Notification");
		mFirebaseAnalytics.logEvent("app", bundle);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public String alterUrl(String url)
	{
		String urlAltered = "";
		try
		{
			urlAltered = "navbar://?title=" + getString(R.string.app_name) + "&URL="
				+ URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			Bundle bundle = new Bundle();
			bundle.putString("action", "error");
			bundle.putString("desc", e.getMessage());
			mFirebaseAnalytics.logEvent("appError", bundle);
			// If encoding fails, the raw url is inserted unencoded.
			urlAltered = "navbar://?title=" + getString(R.string.app_name) + "&URL=" + url;
		}
		return urlAltered;
	}

	@Override
	public void goToMenu(View v)
	{
		super.goToMenu(v);
		finish();
	}

	@Override
	protected int getLayout()
	{
		return R.layout.notification;
	}

	@Override
	protected String getLogTag()
	{
		return LOGTAG;
	}
}
