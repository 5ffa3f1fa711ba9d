/*
 * Generic page activity that loads a URL passed in its launching intent under a title bar. Callers
 * supply the page address, the title text and an optional footer flag as string extras under the
 * URL, TITLE and NO_FOOTER keys.
 */
package hk.calvonor.its.hkuapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class HKUAppNavBar extends HKUAppBaseActivity
{

	private String url = "";
	private String title = "";
	private String noFooter = "";

	private static final String LOGTAG = "HKUAppNavBar";

	public static final String TITLE = "TITLE";
	public static final String URL = "URL";
	public static final String NO_FOOTER = "NO_FOOTER";

	@Override
	protected String getPageURL()
	{
		// Returns the URL extra read in onCreate, or null if the intent carried none.
		return url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		url = intent.getStringExtra(URL);
		title = intent.getStringExtra(TITLE);
		noFooter = intent.getStringExtra(NO_FOOTER);
		TextView titleText = findViewById(R.id.title);
		titleText.setText(title);
		// Only the exact value "Y" hides the footer; null or any other value keeps it visible.
		if (noFooter != null && noFooter.equals("Y"))
		{
			findViewById(R.id.footer).setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}



	@Override
	protected int getLayout()
	{
		return R.layout.navbar;
	}

	@Override
	protected String getLogTag()
	{
		return LOGTAG;
	}
}
