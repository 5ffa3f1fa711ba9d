/*
 * Shows a web page whose address comes from the URL intent extra, using the webapp layout; the
 * TITLE extra is read into a field but never shown on any view.
 */
package hk.calvonor.its.hkuapp;

import android.content.Intent;
import android.os.Bundle;

public class HKUAppWebApp extends HKUAppBaseActivity {

    private String url = "";
    private String title = "";

    private static final String LOGTAG = "HKUAppWebApp";

    public static final String TITLE = "TITLE";
    public static final String URL = "URL";

    @Override
    protected String getPageURL() {
        // Null when the launching intent had no URL extra.
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        url = intent.getStringExtra(URL);
        title = intent.getStringExtra(TITLE);
    }


    @Override
    protected int getLayout() {
        return R.layout.webapp;
    }

    @Override
    protected String getLogTag() {
        return LOGTAG;
    }
}
