/*
 * Drives the Ubi setup flow end to end in Robolectric, with a UbiServer playing the device and a
 * simulated WiFi setup holding a home network and a Ubi hotspot. Each test opens the setup screen
 * with setupScreen, presses Go, hands the started UbiSetupService to runStartedService, and lets
 * playWifiUntil answer the service's network requests until a screen or dialog appears.
 * setupScreen must run first, because it fills the shared activity, wifi and ubi fields that the
 * other helpers read. stopUbi ends the worker thread, restores the static Settings.UBI_URL and
 * stops the UbiServer after every test, so no state leaks into the next one.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.widget.EditText;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.fragment.UbiSettingsFragment;
import com.belranor.ubicc.fragment.UbiSetupFragment;
import com.belranor.ubicc.service.UbiSetupReceiver;
import com.belranor.ubicc.service.UbiSetupService;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.HttpStandIn;
import ubi.UbiServer;

public class SetupTest extends AppTest {
    /**
     * Captures the static URL when the test instance is built, so that stopUbi can put it back
     * after setupScreen or a test has pointed it at a local server.
     */
    private final String ubiUrl = Settings.UBI_URL;
    private UbiServer ubi;
    private MainActivity activity;
    private WifiManager wifi;

    /**
     * Holds the thread running onHandleIntent; it stays null in tests that never start the
     * service, and stopUbi skips the join for them.
     */
    private Thread worker;

    @After
    public void stopUbi() throws InterruptedException {
        // Stops the service before joining, and the join waits at most 30 seconds, so a worker
        // that never returns cannot hang the suite.
        if (worker != null) {
            UbiSetupService.stop();
            worker.join(30000);
        }
        Settings.UBI_URL = ubiUrl;
        if (ubi != null) {
            ubi.stop();
        }
    }

    /** The phone: WiFi on, joined to "Home", a Ubi hotspot in reach; the setup screen open. */
    private UbiSetupFragment setupScreen(String connectedTo) throws Exception {
        signIn();
        // The factory id given here is the one the first test later expects on the device the
        // portal gained.
        ubi = UbiServer.start("UBI-0777");
        Settings.UBI_URL = ubi.address();
        wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // Configured SSIDs carry Android's surrounding quotes, which join and playWifiUntil strip
        // again before comparing.
        home.SSID = "\"Home\"";
        wifi.addNetwork(home);
        join(connectedTo);
        // Only two networks are visible: Home, secured with WPA2, and an open Ubi hotspot whose
        // capability string is just "[ESS]".
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("Ubi", "00:11:22:33:44:66", "[ESS]", -50, 2437)));
        activity = startMain();
        UbiSetupFragment setup = new UbiSetupFragment();
        // commitNow attaches the fragment synchronously, so its view already exists when a test
        // calls getView.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, setup).commitNow();
        return setup;
    }

    private void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Wraps the name in quotes, as Android reports connected SSIDs, so the app reads
        // connection info in its usual form.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the service the Go button asked for on a worker thread, as Android's IntentService would. */
    private void runStartedService() throws Exception {
        // Takes the intent the Go button queued; the assertion fails fast if some other service
        // was started first.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(UbiSetupService.class.getName(), started.getComponent().getClassName());
        // Robolectric builds the service and calls create, but nothing runs its work;
        // onHandleIntent is protected, so reflection calls it.
        UbiSetupService service = Robolectric.buildIntentService(UbiSetupService.class, started).create().get();
        Method work = UbiSetupService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        // The work runs off the main thread so that playWifiUntil can keep idling the main looper
        // while the service blocks on network changes. Anything thrown inside onHandleIntent
        // arrives as an InvocationTargetException and is rethrown on this worker thread, so the
        // test only sees the awaited condition never becoming true.
        worker = new Thread(() -> {
            try {
                work.invoke(service, started);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
    }

    /**
     * Plays the system until the condition holds: each network the app enables is joined and
     * announced. (Robolectric's WifiManager announces the scans the app starts.)
     */
    private void playWifiUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        UbiSetupReceiver receiver = new UbiSetupReceiver();
        // Remembers the last enabled network already handled, so each enable request is joined and
        // announced once rather than on every poll.
        Pair<Integer, Boolean> joined = null;
        // Sixty seconds is the overall budget, after which the final assertion reports "timed
        // out".
        long end = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Robolectric's shadow records the network id and disable-others flag of the app's
            // latest enableNetwork call; a repeat with the same pair is not handled again.
            Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
            if (enabled != null && !enabled.equals(joined)) {
                joined = enabled;
                for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
                    // Finds the configured network with the enabled id and joins it by its
                    // unquoted SSID; if no id matches, the connection info stays as it was.
                    if (network.networkId == enabled.first) {
                        join(network.SSID.replace("\"", ""));
                    }
                }
                // Builds a connected WiFi NetworkInfo and hands it straight to a receiver
                // instance, standing in for the system broadcast that would follow a real join.
                NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                receiver.onReceive(context(), new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
            }
            // Idling runs whatever the worker posted to the main thread, such as dialogs or
            // fragment changes; the 50 ms sleep leaves the worker time to act between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a loop that ended by the deadline
        // fails with "timed out".
        assertTrue("timed out", done.call());
    }

    @Test
    public void aNewUbiIsSetUpAndItsSettingsOpen() throws Exception {
        UbiSetupFragment setup = setupScreen("Home");
        ((EditText) setup.getView().findViewById(R.id.etWifiPassword)).setText("home-pass");
        setup.getView().findViewById(R.id.btGo).performClick();
        runStartedService();
        // Completes once the app replaces the setup screen with the settings screen for the new
        // device.
        playWifiUntil(() -> screen(activity) instanceof UbiSettingsFragment);

        // The Ubi must have received the home network's SSID and the typed password, with security
        // mode AUTO even though the scan listed Home as WPA2.
        JSONObject config = ubi.config();
        assertEquals("Home", config.getString("wifiSSID"));
        assertEquals("home-pass", config.getString("wifiPassword"));
        assertEquals("AUTO", config.getString("wifiSecurityMode"));
        // The portal answers with a JSON array encoded as a string, whose elements are themselves
        // JSON object strings, hence the double parse; the entry at index 2 is read as the device
        // the setup added.
        JSONArray devices = new JSONArray(get("/smartphone/device").getString("result"));
        JSONObject added = new JSONObject(devices.getString(2));
        assertEquals("UBI-0777", added.getString("factoryId"));
        // The settings screen must be opened for the new device id and flagged as following a
        // setup.
        assertEquals(added.getInt("id"), screen(activity).getArguments().getInt("deviceId"));
        assertTrue(screen(activity).getArguments().getBoolean("afterSetup"));
        RecyclerView rows = screen(activity).getView().findViewById(R.id.rvSettings);
        assertEquals("Room", text(item(rows, 0), R.id.etRoomName));
        // When setup ends, the phone is back on the home network.
        assertEquals("Home", wifi.getConnectionInfo().getSSID().replace("\"", ""));
    }

    @Test
    public void setupNeedsWifiOnAndTheHomeNetwork() throws Exception {
        UbiSetupFragment setup = setupScreen("Home");
        // With WiFi off, Go shows a dialog and starts no service; the null check confirms the
        // queue of started services is empty.
        wifi.setWifiEnabled(false);
        setup.getView().findViewById(R.id.btGo).performClick();
        assertEquals(activity.getString(R.string.enable_wifi), dialogMessage());
        assertEquals(null, shadowOf(activity).getNextStartedService());

        // joined to the Ubi's own network, there is no home network to give it
        wifi.setWifiEnabled(true);
        join("Ubi");
        setup.getView().findViewById(R.id.btGo).performClick();
        assertEquals(activity.getString(R.string.enable_orignal_wifi), dialogMessage());
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }

    @Test
    public void anUnreachablePortalEndsTheSetup() throws Exception {
        UbiSetupFragment setup = setupScreen("Home");
        // Points the app's portal address at a local port where the test expects nothing to
        // answer.
        prefs().edit().putString("portalAddr", "http://127.0.0.1:9").apply();
        setup.getView().findViewById(R.id.btGo).performClick();
        runStartedService();
        playWifiUntil(() -> "No connection to Portal".equals(dialogMessage()));
        // A null config means the Ubi was never sent its configuration, so the portal failure
        // stops the setup before the device is provisioned.
        assertEquals(null, ubi.config());
    }

    @Test
    public void aUbiThatDropsItsConfigurationEndsTheSetupWithThatReason() throws Exception {
        UbiSetupFragment setup = setupScreen("Home");
        // a Ubi that tells its factoryId but closes the provisioning request unanswered
        HttpStandIn dropping = new HttpStandIn() {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                // Only /info gets an answer; every exchange, answered or not, is closed, so the
                // provisioning request ends with no response.
                if (exchange.getRequestURI().getPath().equals("/info")) {
                    respond(exchange, 200, "application/json", APP_CHARSET, "{\"factoryId\":\"UBI-0999\"}");
                }
                exchange.close();
            }
        };
        // The finally block stops the server even when an assertion or the wait fails.
        try {
            // Overrides the URL that setupScreen set; stopUbi still restores the value captured at
            // construction.
            Settings.UBI_URL = dropping.address();
            setup.getView().findViewById(R.id.btGo).performClick();
            runStartedService();
            // Waits for any message starting with "Failed" and then asserts the exact text, so an
            // unexpected failure reason is reported by the assertion rather than as a timeout.
            playWifiUntil(() -> dialogMessage() != null && dialogMessage().startsWith("Failed"));
            assertEquals("Failed to send config JSON to Ubi", dialogMessage());
            // the failed setup reports its log to the portal
            waitFor(() -> portal.reports().toString().contains("UbiCC - Setup Report"));
            assertTrue(portal.reports().toString().contains("Starting Ubi setup"));
        } finally {
            dropping.stop();
        }
    }
}
