/*
 * Shows the bundled what's-new page in the navbar layout with a fixed title and a hidden back
 * button. Leaving by the back key or the menu button goes to the menu and finishes this screen.
 */
package hk.calvonor.its.hkuapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class WhatsNewActivity extends HKUAppBaseActivity {

    private static final String LOGTAG = "WhatsNewActivity";

    /** String that point to what's new page **/
    private static final String MENU_PAGE = "file:///android_asset/whats_new.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.title)).setText(R.string.whats_new_title);
        // INVISIBLE hides the button but keeps its space in the layout.
        findViewById(R.id.back).setVisibility(View.INVISIBLE);
    }

    @Override
    public void goToMenu(View v){
        super.goToMenu(v);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key acts as the menu button, passing a null view.
        goToMenu(null);
    }

    @Override
    protected int getLayout() {
        return R.layout.navbar;
    }

    @Override
    protected String getLogTag() {
        return LOGTAG;
    }

    @Override
    protected String getPageURL() {
        return MENU_PAGE;
    }
}
