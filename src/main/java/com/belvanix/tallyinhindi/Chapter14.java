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
    String currentUrl = "file:///android_asset/Hindi/chapters/Chapter14.html";
    RelativeLayout mainContent;

    private void setUpWebView() {
        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webView, String str) {
                super.onPageFinished(webView, str);
                Chapter14.this.progressBar.setVisibility(View.GONE);
                Chapter14.this.invalidateOptionsMenu();
            }

            public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
                super.onPageStarted(webView, str, bitmap);
                Chapter14.this.progressBar.setVisibility(View.VISIBLE);
                Chapter14.this.currentUrl = str;
                Chapter14.this.invalidateOptionsMenu();
            }

            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                Chapter14.this.progressBar.setVisibility(View.GONE);
                Chapter14.this.invalidateOptionsMenu();
            }

            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = webResourceRequest.getUrl().toString();
                    if (isAllowedUrl(url)) {
                        Chapter14.this.webView.loadUrl(url);
                    }
                }
                return true;
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                if (isAllowedUrl(str)) {
                    Chapter14.this.webView.loadUrl(str);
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

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_NAME", MODE_PRIVATE);
        String string = sharedPreferences.getString("links", null);
        if (string != null && ((ArrayList) new Gson().fromJson(string, new TypeToken<ArrayList<String>>() {}.getType())).contains(this.currentUrl)) {
            menu.getItem(0).setIcon(R.drawable.ic_bookmark);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_bookmark_border);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String str;
        if (menuItem.getItemId() == R.id.action_bookmark) {
            SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_NAME", MODE_PRIVATE);
            String string = sharedPreferences.getString("links", null);
            String string2 = sharedPreferences.getString("title", null);
            if (string == null || string2 == null) {
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                arrayList.add(this.currentUrl);
                arrayList2.add(this.webView.getTitle());
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("links", new Gson().toJson(arrayList));
                edit.putString("title", new Gson().toJson(arrayList2));
                edit.apply();
                str = "Bookmarked";
            } else {
                Gson gson = new Gson();
                ArrayList arrayList3 = (ArrayList) gson.fromJson(string, new TypeToken<ArrayList<String>>() {
                }.getType());
                ArrayList arrayList4 = (ArrayList) gson.fromJson(string2, new TypeToken<ArrayList<String>>() {
                }.getType());
                if (arrayList3.contains(this.currentUrl)) {
                    int index = arrayList3.indexOf(this.currentUrl);
                    arrayList3.remove(index);
                    arrayList4.remove(index);
                    SharedPreferences.Editor edit2 = sharedPreferences.edit();
                    edit2.putString("links", new Gson().toJson(arrayList3));
                    edit2.putString("title", new Gson().toJson(arrayList4));
                    edit2.apply();
                    str = "Bookmark Removed";
                } else {
                    arrayList3.add(this.currentUrl);
                    arrayList4.add(this.webView.getTitle() == null ? null : this.webView.getTitle().trim());
                    SharedPreferences.Editor edit3 = sharedPreferences.edit();
                    edit3.putString("links", new Gson().toJson(arrayList3));
                    edit3.putString("title", new Gson().toJson(arrayList4));
                    edit3.apply();
                    str = "Bookmark Added";
                }
            }
            Snackbar.make(mainContent, str, Snackbar.LENGTH_LONG).show();
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
