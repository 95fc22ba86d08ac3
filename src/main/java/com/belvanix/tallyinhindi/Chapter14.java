/*
 * Shows a bundled HTML chapter in a WebView under a toolbar and a banner ad, and lets the reader
 * bookmark whichever page is showing. onCreate finds the views, installs the WebView client and
 * loads the start URL. The client records each page it starts loading in currentUrl and calls
 * invalidateOptionsMenu, so onCreateOptionsMenu redraws the bookmark icon for that page. Bookmarks
 * are kept in private shared preferences as two parallel JSON string arrays, "links" and "title",
 * which onOptionsItemSelected always writes together.
 */
package com.belvanix.tallyinhindi;

import ads.BannerAds;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class Chapter14 extends androidx.appcompat.app.AppCompatActivity {
    WebView webView;
    private ProgressBar progressBar;
    /**
     * Default start page. onCreate replaces it with an allowed "url" extra, and onPageStarted
     * overwrites it with each URL that starts loading.
     */
    String currentUrl = "file:///android_asset/Hindi/chapters/Chapter14.html";
    RelativeLayout mainContent;

    private void setUpWebView() {
        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                Chapter14.this.progressBar.setVisibility(View.GONE);
                Chapter14.this.invalidateOptionsMenu();
            }

            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                Chapter14.this.progressBar.setVisibility(View.VISIBLE);
                // Recording the URL here makes a bookmark store the page reached by following
                // links, not only the first page loaded.
                Chapter14.this.currentUrl = url;
                Chapter14.this.invalidateOptionsMenu();
            }

            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                Chapter14.this.progressBar.setVisibility(View.GONE);
                Chapter14.this.invalidateOptionsMenu();
            }

            // Returning true stops the WebView from loading the link itself. The link is loaded
            // again through loadUrl only when isAllowedUrl passes, so a rejected link does
            // nothing. The version check guards the getUrl call; on older versions nothing is
            // loaded.
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = webResourceRequest.getUrl().toString();
                    if (isAllowedUrl(url)) {
                        Chapter14.this.webView.loadUrl(url);
                    }
                }
                return true;
            }

            // String-based form of the callback, with the same rule: allowed links are loaded, and
            // every link is consumed by returning true.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (isAllowedUrl(url)) {
                    Chapter14.this.webView.loadUrl(url);
                }
                return true;
            }
        });
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
    }

    private static boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return true;
        }
        return url.startsWith("file:///android_asset/") && !url.contains("..") && !lower.contains("%2e");
    }

    /**
     * Back steps through the WebView's history first and closes the screen only when there is no
     * earlier page. The toolbar arrow also calls this method.
     */
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public AdView adView;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_browser);
        // ads
        adView = findViewById(R.id.banner);
        BannerAds.load(this, adView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Chapter14.this.onBackPressed();
            }
        });
        // The extra replaces the default page only when isAllowedUrl accepts it. A missing or
        // rejected value leaves the bundled chapter as the start page.
        if (getIntent().getExtras() != null) {
            String url = getIntent().getStringExtra("url");
            if (isAllowedUrl(url)) {
                this.currentUrl = url;
            }
        }
        this.webView = findViewById(R.id.webView);
        this.progressBar = findViewById(R.id.progressBar);
        setUpWebView();
        this.webView.loadUrl(this.currentUrl);
        this.webView.getSettings().setBuiltInZoomControls(true);
        mainContent =  findViewById(R.id.main_content);
    }

    /**
     * Runs at first display and after each invalidateOptionsMenu. It shows the filled icon on the
     * first menu item when currentUrl is in the stored "links" array, and the outline icon when
     * the key is absent or the URL is not in the array.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_NAME", MODE_PRIVATE);
        String linksJson = sharedPreferences.getString("links", null);
        if (linksJson != null && ((ArrayList) new Gson().fromJson(linksJson, new TypeToken<ArrayList<String>>() {}.getType())).contains(this.currentUrl)) {
            menu.getItem(0).setIcon(R.drawable.ic_bookmark);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_bookmark_border);
        }
        return true;
    }

    /**
     * Toggles the bookmark for currentUrl, shows the result in a Snackbar, and rebuilds the menu
     * so the icon flips. The superclass result is returned in every case.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String message;
        if (menuItem.getItemId() == R.id.action_bookmark) {
            SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_NAME", MODE_PRIVATE);
            String linksJson = sharedPreferences.getString("links", null);
            String titlesJson = sharedPreferences.getString("title", null);
            // If either key is missing, both arrays are rewritten to hold only the current page,
            // which puts them back to equal length.
            if (linksJson == null || titlesJson == null) {
                ArrayList links = new ArrayList();
                ArrayList titles = new ArrayList();
                links.add(this.currentUrl);
                titles.add(this.webView.getTitle());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("links", new Gson().toJson(links));
                editor.putString("title", new Gson().toJson(titles));
                editor.apply();
                message = "Bookmarked";
            } else {
                Gson gson = new Gson();
                ArrayList links = (ArrayList) gson.fromJson(linksJson, new TypeToken<ArrayList<String>>() {
                }.getType());
                ArrayList titles = (ArrayList) gson.fromJson(titlesJson, new TypeToken<ArrayList<String>>() {
                }.getType());
                // Removing the same index from both lists keeps each URL paired with its title.
                // For example, with links [a, b, c], titles [A, B, C] and current page b, index 1
                // is removed, leaving [a, c] and [A, C].
                if (links.contains(this.currentUrl)) {
                    int index = links.indexOf(this.currentUrl);
                    links.remove(index);
                    titles.remove(index);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("links", new Gson().toJson(links));
                    editor.putString("title", new Gson().toJson(titles));
                    editor.apply();
                    message = "Bookmark Removed";
                } else {
                    links.add(this.currentUrl);
                    // The title is trimmed when present. A null title is still added, so the two
                    // arrays stay the same length.
                    titles.add(this.webView.getTitle() == null ? null : this.webView.getTitle().trim());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("links", new Gson().toJson(links));
                    editor.putString("title", new Gson().toJson(titles));
                    editor.apply();
                    message = "Bookmark Added";
                }
            }
            Snackbar.make(mainContent, message, Snackbar.LENGTH_LONG).show();
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
