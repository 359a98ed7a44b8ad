package com.belranor.ubicc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.server.OAuth2Client;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /** Runs the main looper, as the app's requests come back on it, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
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

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
