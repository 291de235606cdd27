/*
 * Shows web content in a full-screen WebView under an action bar titled with the FAQ string. The
 * content source comes from the launching intent. URL_PARAM wins over RAW_RESOURCE_URI_PARAM,
 * which wins over inline HTML in CONTENT_PARAM; with none of them the view stays blank.
 */
package co.prisator.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import co.prisator.common.R;

public class WebViewActivity extends BaseActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        getSupportActionBar().setTitle(R.string.activity_faq_title);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        WebView view = new WebView(this);
        setContentView(view);
        loadContentFromIntent(view, getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didProcess = false;
        // The up arrow behaves like back instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            didProcess = true;
        }
        else
        {
            didProcess = super.onOptionsItemSelected(item);
        }
        return didProcess;
    }



    // Loads the first of URL, raw resource URI or HTML content found in the intent
    private void loadContentFromIntent(WebView view, Intent intent) {
        String url = intent.getStringExtra("URL_PARAM");
        if(url!=null) {
            view.loadUrl(url);
        }
        else {
            String rawUri = intent.getStringExtra("RAW_RESOURCE_URI_PARAM");
            if(rawUri!=null)  {
                view.loadUrl(rawUri);
            }
            else {
                String html = intent.getStringExtra("CONTENT_PARAM");
                if(html!=null) {
                    // With a null encoding, loadData treats the HTML as percent-encoded, so
                    // literal '#' or '%' characters may not render as written.
                    view.loadData(html, "text/html", null);
                }
            }
        }

    }
}
