/*
 * Shows one of three fixed publisher web pages in a WebView, picked by the CONTENT intent extra
 * (REGULATION, POLICY or HELP). onCreate picks the URL and enables JavaScript. It then installs a
 * WebViewClient that shows the loader view while each page loads and sends tel: links to the
 * dialer, plus a download listener that passes file links to other apps. Only the HELP page gets a
 * visible toolbar with a back arrow, and any menu selection closes the screen.
 */
package pl.raldefen.reader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renrator.android.pdfviewer.R;

import java.util.Objects;

import timber.log.Timber;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Intent extra key; its value must be one of the three page constants below.
     */
    public static final String CONTENT = "CONTENT";
    public static final String REGULATION = "REGULATION";
    public static final String POLICY = "POLICY";
    public static final String HELP = "HELP";

    private WebView webView;
    private View spinner;
    private String url;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_web_view);

        String content = getIntent().getStringExtra(CONTENT);
        Timber.d(content);
        // requireNonNull makes a missing CONTENT extra fail here with a NullPointerException; a
        // value that matches none of the cases leaves url null, since the switch has no default.
        switch (Objects.requireNonNull(content)) {
            case REGULATION:
                url = "https://publisher.example/index.php?page=regulamin&noheader=1";
                break;
            case POLICY:
                url = "https://publisher.example/index.php?page=policy&noheader=1";
                break;
            case HELP:
                url = "https://publisher.example/index.php?page=help&noheader=1";
        }
        Timber.i("WebViewActivity " + url);
        webView = findViewById(R.id.registration_web_view);

        spinner = findViewById(R.id.loader);

        // Must run before the custom client below: enableJavaScript installs a plain
        // WebViewClient, and the later setWebViewClient call replaces it, so swapping the order
        // would drop the loader and tel: handling.
        enableJavaScript();

        if (webView != null) {
            // Together these two settings make the page lay out at its own width and start zoomed
            // out to fit the screen.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Any URL containing tel: opens the dialer with that number filled in, instead
                    // of loading in the WebView.
                    if (url.contains("tel:")) {
                        final Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                    // Returning true for tel: links tells the WebView the URL was handled, so it
                    // does not try to load it; other URLs get the default result.
                    return super.shouldOverrideUrlLoading(view, url) || (url.contains("tel:"));
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    spinner.setVisibility(View.GONE);
                }
            });
            // Downloads are not saved here; the file URL goes to whatever app handles ACTION_VIEW
            // for it.
            webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(downloadUrl));
                startActivity(i);
            });

            Timber.d("connecting to: %s", url);
            webView.loadUrl(url);
        }

        // Only the help page shows the toolbar; on the other pages it stays as the layout defines
        // it.
        if (content.equals(HELP)) {
            prepareToolbar();
        }
    }

    /**
     * Also clears the cache and history, so each time this screen opens it fetches the page fresh.
     * It uses webView, so findViewById must have run first.
     */
    void enableJavaScript() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true keeps the options menu shown, though nothing is inflated into it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any selected item, in practice the toolbar's up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void prepareToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_48dp);
            // Hides the title so only the back arrow shows on the help page.
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

}
