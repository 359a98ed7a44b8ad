/*
 * Robolectric tests for the portal pages shown in WebViews, the app picker, link handling inside
 * those pages, script dialogs and the forum news list. open signs in, starts the main activity and
 * puts the given fragment in the container. A page load is checked through the ShadowWebView's
 * last loaded URL, then that URL is fetched over HTTP to confirm what the portal serves.
 * Robolectric renders no page, so finishPage calls onPageFinished by hand to check the loading
 * spinner. The news test points Settings.FORUM_URL at a local ForumServer and restores it in
 * finally.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.AdapterView;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.fragment.AppsSelectionFragment;
import com.belranor.ubicc.fragment.HelpFragment;
import com.belranor.ubicc.fragment.HomeFragment;
import com.belranor.ubicc.fragment.IntegrationsFragment;
import com.belranor.ubicc.fragment.LessonsFragment;
import com.belranor.ubicc.fragment.NewsFragment;
import com.belranor.ubicc.fragment.UbiSetupFragment;
import com.belranor.ubicc.widget.NewsAdapter;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import forum.ForumServer;

public class PagesTest extends AppTest {
    private MainActivity activity;

    /**
     * args may be null for fragments that take none.
     */
    private Fragment open(Fragment fragment, Bundle args) throws Exception {
        signIn();
        activity = startMain();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        return fragment;
    }

    private static ShadowWebView web(Fragment fragment) {
        return shadowOf((WebView) fragment.getView().findViewById(R.id.wvContent));
    }

    /** Finishes the page as the browser engine would; the spinner then hides. */
    private static void finishPage(Fragment fragment) {
        WebView view = fragment.getView().findViewById(R.id.wvContent);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.loadingSpinner).getVisibility());
        // The spinner must be visible before this call and gone after it.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.loadingSpinner).getVisibility());
    }

    private static String fetch(String url) throws Exception {
        // The \A delimiter makes next return the whole stream as one token. ISO-8859-1 maps every
        // byte to a char, so decoding does not fail.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "ISO-8859-1")) {
            return s.useDelimiter("\\A").next();
        }
    }

    private String token() {
        // The token saved at sign-in, or null if none is stored.
        return prefs().getString("accessToken", null);
    }

    @Test
    public void lessonsLoadThePortalPageWithTheToken() throws Exception {
        Fragment lessons = open(new LessonsFragment(), null);
        String url = web(lessons).getLastLoadedUrl();
        // The portal page is loaded with the token as the access_token query parameter.
        assertEquals(portal.address() + "/smartphone/lessons?access_token=" + token(), url);
        assertTrue(fetch(url).contains("Lessons for Alice"));
        finishPage(lessons);
    }

    @Test
    public void anIntegrationLoadsItsManagePage() throws Exception {
        Bundle args = new Bundle();
        args.putString("deviceType", "nest");
        Fragment nest = open(new IntegrationsFragment(), args);
        String url = web(nest).getLastLoadedUrl();
        // deviceType nest selects the manage/nest page.
        assertEquals(portal.address() + "/smartphone/device/manage/nest?access_token=" + token(), url);
        assertTrue(fetch(url).contains("Your nest integration"));
        finishPage(nest);
    }

    @Test
    public void anAppHeldSelectedLoadsItsAddPage() throws Exception {
        AppsSelectionFragment apps = (AppsSelectionFragment) open(new AppsSelectionFragment(), null);
        Gallery flow = apps.getView().findViewById(R.id.fancyCoverFlow);
        // Eight apps are offered while the permissions preference is present.
        assertEquals(8, flow.getAdapter().getCount());
        // Selecting 1 then 0 updates the label at once. The page for the last selection loads only
        // 500 ms later: nothing at 499 ms, then position=0 after one more millisecond.
        apps.onItemSelected(flow, null, 1, 1);
        apps.onItemSelected(flow, null, 0, 0);
        assertEquals("Ubi", text(apps.getView(), R.id.tvSelection));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(null, web(apps).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        String url = web(apps).getLastLoadedUrl();
        assertEquals(portal.address() + "/smartphone/device/add?access_token=" + token() + "&position=0", url);
        // The add page holds the setup link used in the link test.
        assertTrue(fetch(url).contains("http://setup.belranor.com/setup"));
        finishPage(apps);

        // Without the stored permissions, a fresh picker offers no apps.
        prefs().edit().remove("permissions").apply();
        Fragment none = new AppsSelectionFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, none).commitNow();
        assertEquals(0, ((AdapterView<?>) none.getView().findViewById(R.id.fancyCoverFlow)).getAdapter().getCount());
    }

    @Test
    public void linksInsidePortalPagesOpenTheirScreens() throws Exception {
        Fragment lessons = open(new LessonsFragment(), null);
        WebView view = lessons.getView().findViewById(R.id.wvContent);
        String[][] helpLinks = {{"ubicc://ST_HELP", "8"}, {"ubicc://NEST_HELP", "4"}, {"ubicc://GCAL_HELP", "0"}};
        for (String[] link : helpLinks) {
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HelpFragment.class, screen(activity).getClass());
            assertEquals(link[1], screen(activity).getArguments().getString("chapter"));
            assertEquals(portal.address() + "/help/help_page", web(screen(activity)).getLastLoadedUrl());
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        view = screen(activity).getView().findViewById(R.id.wvContent);
        // The setup URL opens UbiSetupFragment instead of loading in the WebView.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://setup.belranor.com/setup");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UbiSetupFragment.class, screen(activity).getClass());
        activity.getSupportFragmentManager().popBackStackImmediate();

        view = screen(activity).getView().findViewById(R.id.wvContent);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ifttt.ifttt");
        // Registers a launcher activity for the com.ifttt.ifttt package so the package manager can
        // resolve it. The ifttt.com link then starts that app.
        ComponentName ifttt = new ComponentName("com.ifttt.ifttt", "com.ifttt.ifttt.Home");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(ifttt);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(ifttt,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://ifttt.com/ubi");
        assertEquals("com.ifttt.ifttt", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // A login.jsp link is expected to be swallowed, so the last loaded URL stays the lessons
        // page.
        view.loadUrl(portal.address() + "/smartphone/lessons");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, portal.address() + "/login.jsp");
        assertEquals(portal.address() + "/smartphone/lessons", shadowOf(view).getLastLoadedUrl());

        // A /room link is expected to return to Home.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, portal.address() + "/room");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeFragment.class, screen(activity).getClass());
    }

    @Test
    public void scriptAlertsAndConfirmsShowAppDialogs() throws Exception {
        Fragment lessons = open(new LessonsFragment(), null);
        WebView view = lessons.getView().findViewById(R.id.wvContent);
        boolean[] confirmed = {false};
        // The result callback records whether the dialog confirmed. The alert's positive button
        // must confirm, and the confirm's negative button must cancel.
        JsResult alert = new JsResult(result -> confirmed[0] = result.getResult());
        shadowOf(view).getWebChromeClient().onJsAlert(view, "", "Saved", alert);
        assertEquals("Saved", dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
        JsResult confirm = new JsResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsConfirm(view, "", "Unlink?", confirm);
        assertEquals("Unlink?", dialogMessage());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void newsShowsTheForumPostsAsHtmlOrTheError() throws Exception {
        // Saved so finally can restore the static for later tests.
        String forumUrl = Settings.FORUM_URL;
        ForumServer forum = ForumServer.start();
        try {
            Settings.FORUM_URL = forum.address();
            Fragment news = open(new NewsFragment(), null);
            ExpandableListView list = news.getView().findViewById(R.id.elvNewsList);
            waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
            NewsAdapter adapter = (NewsAdapter) list.getExpandableListAdapter();
            assertEquals("Ubi firmware 2.1", adapter.getGroup(0).getSubject());
            assertEquals("Welcome to the forum", adapter.getGroup(1).getSubject());
            // Post times are expected in this pattern with English month names, formatted in the
            // default time zone.
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MMM d, yyyy - h:mma", java.util.Locale.ENGLISH);
            assertEquals(format.format(new java.util.Date(1764900000000L)), adapter.getGroup(0).getTime());
            // Post bodies are expected as HTML, with links, line breaks and quotes converted.
            assertEquals("New: <i>faster answers</i>. Notes at <a href=\"http://forum.vendor.example/notes\">the notes page</a>.",
                    adapter.getChild(0, 0));
            assertEquals("<b>Hello</b> and welcome.<br><blockquote><b>Admin wrote:</b><br>Be kind.</blockquote>", adapter.getChild(1, 0));

            // Two refreshes still leave two posts, not duplicates.
            refreshTwice(activity, () -> adapter.getGroupCount(), 2);

            // Points the reader at a page the forum server does not serve, so the fresh fragment
            // must show the error_message dialog.
            Settings.FORUM_URL = forum.address().replace("external_reader.php", "missing.php");
            Fragment failed = new NewsFragment();
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, failed).commitNow();
            waitFor(() -> activity.getString(R.string.error_message).equals(dialogMessage()));
        } finally {
            Settings.FORUM_URL = forumUrl;
            forum.stop();
        }
    }
}
