/*
 * Builds its list screen in code, starts one background search, and fills the list only when that
 * search ends. The adapter's names and controlUrls are filled together in onPostExecute, so a list
 * position indexes both. Tapping a name puts a RendererFragment into the same frame on the back
 * stack, and a back-stack listener hides the list while any such screen is shown.
 */
package com.belranor.ubicc.dlna.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belranor.ubicc.R;
import com.belranor.ubicc.common.Settings;
import com.belranor.ubicc.dlna.view.RendererFragment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the media renderers on the network (an SSDP search to Settings.SSDP_ADDRESS, then each
 * renderer's description) and lists them by name; picking one shows it in a RendererFragment.
 */
public class DlnaMainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Milliseconds that search() keeps reading answers after its one request; the request's MX: 2
     * lets renderers wait up to two seconds before answering, so this window outlasts that.
     */
    private static final int SEARCH_TIME = 3000;

    /**
     * Its id is made at run time and passed to the fragment transaction, so renderer screens go
     * into this frame beside the list view.
     */
    private FrameLayout container;
    private ArrayAdapter<String> renderersAdapter;
    /**
     * Index i holds the control URL of the renderer named at adapter position i.
     */
    private List<String> controlUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.media_streaming));
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        final ListView lvRenderers = new ListView(this);
        renderersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lvRenderers.setAdapter(renderersAdapter);
        lvRenderers.setOnItemClickListener(this);
        container.addView(lvRenderers);
        setContentView(container);
        // A renderer's screen is shown over the list alone; Back shows the list again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                lvRenderers.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        // The list stays empty until the search window and every description fetch are done, since
        // the results arrive all at once.
        new SearchTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle b = new Bundle();
        b.putString("name", renderersAdapter.getItem(position));
        b.putString("controlUrl", controlUrls.get(position));
        RendererFragment fragment = new RendererFragment();
        fragment.setArguments(b);
        // replace only swaps fragments in the frame; the list view is a plain child, so it stays
        // there and is hidden by the back-stack listener.
        getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Gives the renderers found as name to AVTransport control address.
     */
    private class SearchTask extends AsyncTask<Void, Void, Map<String, String>> {
        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            // Keyed by friendlyName in discovery order; two renderers with the same name share one
            // row, which holds the control URL of the later one.
            Map<String, String> found = new LinkedHashMap<>();
            for (String location : search()) {
                try {
                    String description = RendererFragment.Controller.get(location);
                    // Finds the first service block naming AVTransport; the tempered dots stop a
                    // match from running from one service into the next.
                    Matcher service = Pattern.compile("<service>(?:(?!</service>).)*AVTransport(?:(?!</service>).)*</service>",
                            Pattern.DOTALL).matcher(description);
                    if (service.find()) {
                        // The controlURL may be relative, so it is resolved against the
                        // description's own URL, taking its host and port.
                        String controlUrl = new URL(new URL(location), RendererFragment.Controller.tag(service.group(), "controlURL")).toString();
                        // A description without friendlyName gives an empty name, since tag
                        // returns an empty string.
                        found.put(RendererFragment.Controller.tag(description, "friendlyName"), controlUrl);
                    }
                } catch (Exception e) {
                    // A renderer whose description cannot be read is left out.
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(Map<String, String> found) {
            for (Map.Entry<String, String> renderer : found.entrySet()) {
                renderersAdapter.add(renderer.getKey());
                controlUrls.add(renderer.getValue());
            }
        }
    }

    /**
     * Sends one SSDP search for media renderers and gives the description addresses (LOCATION)
     * of those that answer within SEARCH_TIME.
     */
    private static Set<String> search() {
        Set<String> locations = new LinkedHashSet<>();
        // SSDP_ADDRESS is read as host:port; without a port the index fails inside the try and the
        // set comes back empty.
        String[] address = Settings.SSDP_ADDRESS.split(":");
        try (DatagramSocket socket = new DatagramSocket()) {
            // Each header line ends in CRLF and a blank line ends the request; ST asks only
            // MediaRenderer devices to answer.
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + Settings.SSDP_ADDRESS + "\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes("UTF-8");
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
            long end = System.currentTimeMillis() + SEARCH_TIME;
            while (System.currentTimeMillis() < end) {
                // The timeout is the time left in the window, so all waits together stay within
                // SEARCH_TIME; it is at least 1 because a timeout of 0 means wait forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // Case-insensitive and per line, so a Location header in any case is found; the
                // address ends at the first whitespace, which leaves out the CR.
                Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)")
                        .matcher(new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
                if (location.find()) {
                    // The set drops repeats from a device that answers more than once.
                    locations.add(location.group(1));
                }
            }
        } catch (Exception e) {
            // No network: no renderers.
        }
        return locations;
    }
}
