/*
 * Robolectric tests for DLNA streaming. The Media Streaming start button launches
 * DlnaMainActivity, which searches for renderers at Settings.SSDP_ADDRESS. One test points that
 * address at a RendererServer and drives the renderer list, the media view and its seek bar. The
 * other points it at a bound UDP socket that never replies. Both tests overwrite the static
 * address, so its starting value is kept in a field and put back after each test.
 */
package com.belranor.ubicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belranor.ubicc.activity.MainActivity;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.dlna.activity.DlnaMainActivity;
import com.belranor.ubicc.fragment.MediaStreamingFragment;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import renderer.RendererServer;

public class MediaTest extends AppTest {
    /**
     * JUnit builds a new instance per test, so this captures the address before the test changes
     * it.
     */
    private final String ssdpAddress = Settings.SSDP_ADDRESS;

    @After
    public void restoreSearchAddress() {
        Settings.SSDP_ADDRESS = ssdpAddress;
    }

    /** From the Media Streaming screen's start button to the renderer list. */
    private DlnaMainActivity startStreaming() throws Exception {
        MainActivity activity = startMain();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new MediaStreamingFragment()).commitNow();
        screen(activity).getView().findViewById(R.id.btStartMediaStreaming).performClick();
        // Robolectric records the start rather than launching it. The intent is checked to name
        // DlnaMainActivity, then that activity is built from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DlnaMainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DlnaMainActivity.class, started).setup().get();
    }

    /** The first view of the type in the group, depth first. */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * setProgress does not call onStopTrackingTouch. The listener is read from the SeekBar's
     * private field and called by hand, as a finished drag would. The seek toast and the
     * renderer's position are then checked.
     */
    private static void seek(SeekBar bar, int progress, RendererServer renderer, String time) throws Exception {
        bar.setProgress(progress);
        SeekBar.OnSeekBarChangeListener listener = org.robolectric.util.ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        listener.onStopTrackingTouch(bar);
        assertEquals("Seek to " + time, ShadowToast.getTextOfLatestToast());
        waitFor(() -> renderer.position().equals(time));
    }

    @Test
    public void aFoundRendererShowsItsMediaAndSeeks() throws Exception {
        // The renderer reports a duration of 0:03:20, which is 200 seconds.
        RendererServer renderer = RendererServer.start("Living Room TV", "http://media.home.example/film.mp4", "0:03:20");
        try {
            Settings.SSDP_ADDRESS = renderer.searchAddress();
            DlnaMainActivity dlna = startStreaming();
            ListView list = find((ViewGroup) dlna.findViewById(android.R.id.content), ListView.class);
            // Exactly one entry, named after the renderer, is expected.
            waitFor(() -> list.getAdapter().getCount() == 1);
            assertEquals("Living Room TV", list.getAdapter().getItem(0));
            list.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // Choosing a renderer hides the list; Back later shows it again.
            assertFalse(list.isShown());
            ViewGroup content = dlna.findViewById(android.R.id.content);
            waitFor(() -> find(content, SeekBar.class) != null);
            // The media line is expected to give the URL with the duration padded to 00:03:20.
            waitFor(() -> textsOf(content).contains("http://media.home.example/film.mp4 (00:03:20)"));
            SeekBar bar = find(content, SeekBar.class);
            // Progress acts as a percent of the duration: 50 of 200 s is 100 s, 00:01:40, and 25
            // is 50 s, 00:00:50.
            seek(bar, 50, renderer, "00:01:40");
            seek(bar, 25, renderer, "00:00:50");
            dlna.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(list.isShown());
        } finally {
            renderer.stop();
        }
    }

    /**
     * Joins TextView texts depth first, one per line, so contains can match a whole shown line.
     */
    private static String textsOf(ViewGroup group) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.append(((TextView) child).getText()).append('\n');
            } else if (child instanceof ViewGroup) {
                texts.append(textsOf((ViewGroup) child));
            }
        }
        return texts.toString();
    }

    @Test
    public void aSilentNetworkLeavesTheListEmpty() throws Exception {
        // Port 0 gets a free local port. Holding the socket open keeps the port bound while it
        // sends no reply. try-with-resources closes it afterwards.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Settings.SSDP_ADDRESS = "127.0.0.1:" + silent.getLocalPort();
            DlnaMainActivity dlna = startStreaming();
            // Waits in real time for the search to run, then drains the main looper so any late
            // list update is applied before counting.
            Thread.sleep(3500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, find((ViewGroup) dlna.findViewById(android.R.id.content), ListView.class).getAdapter().getCount());
        }
    }
}
