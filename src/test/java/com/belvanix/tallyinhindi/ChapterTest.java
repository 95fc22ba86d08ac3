/*
 * Runs every test once for each chapter screen class listed by screens(), building the activity
 * through Robolectric and checking the state the WebView shadow records: the last loaded URL, the
 * installed client and the count of back steps. The start, webView, client and loaded helpers
 * supply those probes. The bookmark and bookmarkIcon helpers work the toolbar menu and then idle
 * the main looper, so posted work such as a snackbar or a menu refresh has run before anything is
 * read. Bookmarks are stored as JSON-style arrays under "links" and "title", which the tests seed
 * and read directly through bookmarks().
 */
package com.belvanix.tallyinhindi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the four chapter screens, each started by Robolectric as the host starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ChapterTest {
    /**
     * A second page that differs from every screen's own page, including Chapter3's, because its
     * fragment is never part of ownPage.
     */
    private static final String OTHER_PAGE = "file:///android_asset/Hindi/chapters/Chapter3.html#other";

    /**
     * Naming each run "{0}" labels it with the screen class under test.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Chapter2.class}, {Chapter3.class}, {Chapter14.class}, {Chapter15.class}});
    }

    private final Class<? extends AppCompatActivity> screen;
    private final String ownPage;

    public ChapterTest(Class<? extends AppCompatActivity> screen) {
        this.screen = screen;
        this.ownPage = "file:///android_asset/Hindi/chapters/" + screen.getSimpleName() + ".html";
    }

    /**
     * A null url puts no "url" extra on the intent at all. setup() carries the activity through
     * create, start and resume, so the first page load has already happened when this returns.
     */
    private Activity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * The proxy answers getUrl with the parsed url and every other method with false.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(ChapterTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
    }

    /**
     * Idling first lets a pending menu refresh rebuild the icon. getCreatedFromResId then gives
     * the drawable resource id to compare with R.drawable values.
     */
    private static int bookmarkIcon(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return shadowOf(toolbar.getMenu().findItem(R.id.action_bookmark).getIcon()).getCreatedFromResId();
    }

    /**
     * Performs the bookmark menu action as a tap would, then idles the looper so the snackbar is
     * shown before its text is read.
     */
    private static String bookmark(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_bookmark, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return lastSnackbarText(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth-first, and a later match replaces an earlier one. The result is
     * therefore the last snackbar text in child order, or null when there is none.
     */
    private static String lastSnackbarText(View view) {
        String text = view.getId() == com.google.android.material.R.id.snackbar_text
                ? ((TextView) view).getText().toString() : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = lastSnackbarText(((ViewGroup) view).getChildAt(i));
                text = child != null ? child : text;
            }
        }
        return text;
    }

    /**
     * The tests seed and read the bookmarks in this store. Its entries stay in place for the rest
     * of a test, even across activities.
     */
    private static SharedPreferences bookmarks() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES_NAME", Activity.MODE_PRIVATE);
    }

    @Test
    public void opensOnItsOwnPage() throws Exception {
        // Expects Chapter2 to be the launcher entry, whichever screen is under test.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belvanix.tallyinhindi");
        assertEquals(Chapter2.class.getName(), launcher.getComponent().getClassName());

        Activity activity = start(null);
        assertEquals(ownPage, loaded(activity));
        // Stripping the prefix gives the asset path, such as "Hindi/chapters/Chapter2.html". The
        // "\\A" delimiter reads the whole file as one token.
        try (InputStream page = activity.getAssets().open(ownPage.substring("file:///android_asset/".length()))) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("<title>Chapter "));
        }
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(webView(activity).getSettings().getBuiltInZoomControls());
        assertEquals("", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        assertNotNull(activity.findViewById(R.id.progressBar));
        assertTrue(activity.findViewById(R.id.banner) instanceof AdView);
    }

    @Test
    public void opensThePageGivenInTheUrlExtra() {
        assertEquals("https://example.com/page", loaded(start("https://example.com/page")));
        // A file URL that points outside the assets is expected to fall back to the screen's own
        // page.
        assertEquals(ownPage, loaded(start("file:///data/data/com.belvanix.tallyinhindi/shared_prefs/x.xml")));
    }

    @Test
    public void urlRule() {
        // Scheme matching is expected to ignore case, and an asset page under the chapters folder
        // is accepted.
        for (String allowed : new String[] {"HTTP://example.com/", "hTtPs://example.com/",
                "file:///android_asset/Hindi/chapters/Chapter15.html"}) {
            assertEquals(allowed, loaded(start(allowed)));
        }
        // Covers parent-directory steps written literally and percent-encoded in both letter
        // cases, a file outside the assets, and the javascript scheme. The refused url is the
        // failure message.
        for (String refused : new String[] {"file:///android_asset/../shared_prefs/x.xml",
                "file:///android_asset/%2e%2e/x.html", "file:///android_asset/%2E%2E/x.html",
                "file:///data/local/x.html", "javascript:alert(1)"}) {
            assertEquals(refused, ownPage, loaded(start(refused)));
        }
        // An intent that has extras but no "url" key still opens the screen's own page.
        Intent noUrl = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("other", "x");
        assertEquals(ownPage, loaded(Robolectric.buildActivity(screen, noUrl).setup().get()));
    }

    @Test
    public void followsALinkInThePage() {
        Activity activity = start(null);
        WebViewClient client = client(activity);
        WebView webView = webView(activity);

        // Both overloads are expected to return true. An allowed URL is loaded by the screen
        // itself, while a refused one is swallowed, leaving the last loaded URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(OTHER_PAGE)));
        assertEquals(OTHER_PAGE, loaded(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)")));
        assertEquals(OTHER_PAGE, loaded(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals("https://example.com/", loaded(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/../x.html"));
        assertEquals("https://example.com/", loaded(activity));
    }

    @Test
    public void pageCallbacksShowProgressAndRefreshTheMenu() {
        // Bookmarks OTHER_PAGE but not the own page, so the icon shows whether the menu follows
        // the current URL. commit() writes synchronously, before the activity reads the store.
        bookmarks().edit().putString("links", "[\"" + OTHER_PAGE + "\"]").putString("title", "[\"x\"]").commit();
        Activity activity = start(null);
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(R.drawable.ic_bookmark_border, bookmarkIcon(activity));

        // Starting OTHER_PAGE makes it current, and because it is bookmarked the filled icon is
        // expected.
        client(activity).onPageStarted(webView(activity), OTHER_PAGE, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(R.drawable.ic_bookmark, bookmarkIcon(activity));
        // Clearing the links between the two callbacks shows that onPageFinished re-reads the
        // store rather than keeping the earlier answer.
        bookmarks().edit().putString("links", "[]").commit();
        client(activity).onPageFinished(webView(activity), OTHER_PAGE);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(R.drawable.ic_bookmark_border, bookmarkIcon(activity));

        bookmarks().edit().putString("links", "[\"" + OTHER_PAGE + "\"]").commit();
        // The bar is made visible by hand so that onReceivedError hiding it can be observed.
        progress.setVisibility(View.VISIBLE);
        client(activity).onReceivedError(webView(activity), request(OTHER_PAGE), null);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(R.drawable.ic_bookmark, bookmarkIcon(activity));
    }

    @Test
    public void goesBackThroughTheHistoryThenCloses() {
        Activity activity = start(null);
        ShadowWebView web = shadowOf(webView(activity));
        // With history available, the back key is expected to step the WebView back rather than
        // close the screen.
        web.setCanGoBack(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation arrow is taken to be its last ImageButton child.
        ImageButton arrow = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                arrow = (ImageButton) toolbar.getChildAt(i);
            }
        }
        arrow.performClick();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, the arrow is expected to finish the activity. A fresh screen then
        // checks the same for the back key.
        web.setCanGoBack(false);
        arrow.performClick();
        assertTrue(activity.isFinishing());
        activity = start(null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bookmarksTheCurrentPage() {
        Activity activity = start(null);
        assertEquals("Bookmarked", bookmark(activity));
        assertEquals("[\"" + ownPage + "\"]", bookmarks().getString("links", null));
        assertEquals(R.drawable.ic_bookmark, bookmarkIcon(activity));
    }

    @Test
    public void bookmarkBranches() {
        Activity activity = start(null);
        // The stored title is whatever the WebView reports at the moment of bookmarking.
        String title = webView(activity).getTitle();
        assertEquals("Bookmarked", bookmark(activity));
        assertEquals("[\"" + title + "\"]", bookmarks().getString("title", null));

        // A second tap on the same page removes its link and its title at the same index, leaving
        // both arrays empty.
        assertEquals("Bookmark Removed", bookmark(activity));
        assertEquals("[]", bookmarks().getString("links", null));
        assertEquals("[]", bookmarks().getString("title", null));
        assertEquals(R.drawable.ic_bookmark_border, bookmarkIcon(activity));

        // As this sequence expects, "Bookmarked" appears when nothing is stored yet and "Bookmark
        // Added" when an existing list is extended.
        assertEquals("Bookmark Added", bookmark(activity));
        // On OTHER_PAGE the icon is empty again. Adding appends in order, so links and titles both
        // grow to two entries.
        client(activity).onPageStarted(webView(activity), OTHER_PAGE, null);
        assertEquals(R.drawable.ic_bookmark_border, bookmarkIcon(activity));
        assertEquals("Bookmark Added", bookmark(activity));
        assertEquals("[\"" + ownPage + "\",\"" + OTHER_PAGE + "\"]", bookmarks().getString("links", null));
        assertEquals("[\"" + title + "\",\"" + title + "\"]", bookmarks().getString("title", null));
        assertEquals(R.drawable.ic_bookmark, bookmarkIcon(activity));

        // a page with no title yet, then one whose title has changed, keeps links and titles in step
        shadowOf(webView(activity)).pushEntryToHistory(null);
        // The null title is stored as a JSON null. Removing ownPage matches by link at index 0 and
        // drops title index 0 even though the title now reads "Renamed", leaving [OTHER_PAGE,
        // example] and [title, null].
        client(activity).onPageStarted(webView(activity), "https://example.com/", null);
        assertEquals("Bookmark Added", bookmark(activity));
        shadowOf(webView(activity)).pushEntryToHistory("Renamed");
        client(activity).onPageStarted(webView(activity), ownPage, null);
        assertEquals("Bookmark Removed", bookmark(activity));
        assertEquals("[\"" + OTHER_PAGE + "\",\"https://example.com/\"]", bookmarks().getString("links", null));
        assertEquals("[\"" + title + "\",null]", bookmarks().getString("title", null));

        // the four screens share the bookmarks
        Class<? extends AppCompatActivity> next = screen == Chapter2.class ? Chapter14.class : Chapter2.class;
        // A different screen class opened on OTHER_PAGE is expected to show the filled icon from
        // the bookmark saved above.
        Activity other = Robolectric.buildActivity(next, new Intent().putExtra("url", OTHER_PAGE)).setup().get();
        assertEquals(R.drawable.ic_bookmark, bookmarkIcon(other));
    }
}
