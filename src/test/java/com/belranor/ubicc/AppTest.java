package com.belranor.ubicc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.server.OAuth2Client;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/**
 * Runs the app against a fresh portal stand-in, which the stored portalAddr points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String USER = "alice@home.example";
    protected static final String PASSWORD = "ubi-secret";
    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = PortalServer.start("stubs/portal/seed.json");
        // a user who has seen the drawer, so that it does not open over the screens at start
        prefs().edit().putString("portalAddr", portal.address()).putString("nav-drawer-learned", "true").apply();
    }

    protected interface SeedChange {
        void apply(JSONArray accounts) throws Exception;
    }

    /** Starts the portal afresh from the seed as the change leaves it; the change gets the seed's accounts. */
    protected void reseedPortal(SeedChange change) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal/seed.json")), StandardCharsets.UTF_8));
        change.apply(seed.getJSONArray("accounts"));
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        portal.stop();
        portal = PortalServer.start(file.toString());
        prefs().edit().putString("portalAddr", portal.address()).apply();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences(Settings.PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper, as the app's requests come back on it, until the condition holds; a
     * condition that throws does not hold yet.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out; last dialog: " + dialogMessage(), holds(condition));
    }

    /** Gives replies still under way time to come, then runs them. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps refresh twice, the second time before the first reply comes; the count is one reply's. */
    protected static void refreshTwice(Activity activity, Callable<Integer> count, int expected) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(() -> count.call() == expected);
        settle();
        assertEquals(expected, (int) count.call());
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs the seeded user in through the app's OAuth2 client. */
    protected static void signIn() throws Exception {
        new OAuth2Client(context(), new OAuth2Client.OAuth2AuthenticationListener() {
            @Override
            public void onFinishAuthentication(boolean isAuthenticated, String response) {
            }
        }).getAccessToken(USER, PASSWORD);
        waitFor(() -> prefs().contains("permissions"));
    }

    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen shown in the activity's container. */
    protected static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Answers the recognizer that the activity asked for last with the phrase. */
    protected static void speak(Activity activity, String phrase) {
        answerRecognizer(activity, phrase);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the recognizer as speak does, leaving the main looper for the test to run. */
    protected static void answerRecognizer(Activity activity, String phrase) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(phrase, "other")));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    /** The item view that the list's adapter binds at the position. */
    protected static View item(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Presses the button (DialogInterface.BUTTON_...) of the latest dialog, which is then forgotten. */
    protected static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // forgotten before the looper runs, since the click may bring the next dialog at once
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A portal route's answer, read in the charset the portal writes for the app. */
    protected JSONObject get(String route) throws Exception {
        String sep = route.contains("?") ? "&" : "?";
        HttpURLConnection connection = (HttpURLConnection) new URL(portal.address() + route + sep + "access_token="
                + prefs().getString("accessToken", null)).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner body = new Scanner(in, "ISO-8859-1")) {
            return new JSONObject(body.useDelimiter("\\A").next());
        }
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
