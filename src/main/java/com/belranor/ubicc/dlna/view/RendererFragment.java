/*
 * Builds a renderer screen in code and asks the renderer for its current media on a background
 * task; mediaInfo stays null until that task ends, and also when it fails. Controller wraps every
 * request: action sends a SOAP call to the AVTransport control URL, while its static get and tag
 * also serve for reading device descriptions. The fields and formatTime are package-visible, and
 * the seek bar's listener is given this fragment.
 */
package com.belranor.ubicc.dlna.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * One media renderer: its name and current media, and a seek bar that seeks that media (see
 * RendererSeekBarListener). It expects "name" and "controlUrl" (AVTransport) arguments.
 */
public class RendererFragment extends Fragment {
    MediaInfo mediaInfo;
    Controller controller;
    private TextView tvMedia;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the controlUrl argument; each new view builds its own controller.
        controller = new Controller(getArguments().getString("controlUrl"));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Raw numbers: pixels for the padding, scaled points for the text size below.
        layout.setPadding(32, 32, 32, 32);
        TextView tvName = new TextView(getActivity());
        tvName.setText(getArguments().getString("name"));
        tvName.setTextSize(20f);
        tvMedia = new TextView(getActivity());
        SeekBar sbPosition = new SeekBar(getActivity());
        sbPosition.setMax(100);
        sbPosition.setOnSeekBarChangeListener(new RendererSeekBarListener(this));
        layout.addView(tvName);
        layout.addView(tvMedia);
        layout.addView(sbPosition);
        new AsyncTask<Void, Void, MediaInfo>() {
            @Override
            protected MediaInfo doInBackground(Void... voids) {
                try {
                    // Any failure here, network or parse, becomes null and shows as No media.
                    return controller.getMediaInfo();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MediaInfo info) {
                mediaInfo = info;
                // Seconds are split into parts, e.g. 3725 gives 1, 125 / 60 = 2 and 5, shown as
                // 01:02:05.
                tvMedia.setText(info == null ? "No media" : info.uri + " (" + formatTime(info.duration / 3600,
                        info.duration % 3600 / 60, info.duration % 60) + ")");
            }
        }.execute();
        return layout;
    }

    String formatTime(long hour, long min, long sec) {
        // ENGLISH keeps the digits ASCII in any device locale; each part is padded to two digits
        // and longer values print in full.
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * The renderer's current media: its URI and its duration in seconds.
     */
    static class MediaInfo {
        String uri;
        /**
         * Whole seconds; any fraction from the renderer is dropped.
         */
        long duration;

        long getDuration() {
            return duration;
        }
    }

    /**
     * Talks to the renderer's AVTransport service (UPnP SOAP actions on instance 0).
     */
    public static class Controller {
        private String controlUrl;

        Controller(String controlUrl) {
            this.controlUrl = controlUrl;
        }

        MediaInfo getMediaInfo() throws Exception {
            String response = action("GetMediaInfo", "");
            MediaInfo info = new MediaInfo();
            info.uri = tag(response, "CurrentURI");
            // MediaDuration as H:MM:SS with an optional fraction, e.g. 1:02:05.500 gives 3600 +
            // 120 + 5 = 3725. A missing value gives one part and an index error, and text that is
            // not a number fails to parse; both are thrown to the caller.
            String[] time = tag(response, "MediaDuration").split(":");
            info.duration = Long.parseLong(time[0]) * 3600 + Long.parseLong(time[1]) * 60 + (long) Double.parseDouble(time[2]);
            return info;
        }

        /**
         * Seeks the current media to the time ("HH:MM:SS"); the request runs off the UI thread.
         */
        void seekTo(final String time) {
            // Each call starts its own thread, so seeks sent close together have no fixed order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // REL_TIME makes Target a time position within the current track.
                        action("Seek", "<Unit>REL_TIME</Unit><Target>" + time + "</Target>");
                    } catch (Exception e) {
                        // The renderer keeps its position.
                    }
                }
            }).start();
        }

        /**
         * The name is both the SOAPACTION suffix and the body's element; arguments must be
         * ready-made XML elements, placed after the InstanceID.
         */
        private String action(String name, String arguments) throws Exception {
            HttpPost post = new HttpPost(controlUrl);
            post.setHeader("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#" + name + "\"");
            StringEntity body = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                    + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                    + "<u:" + name + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                    + "<InstanceID>0</InstanceID>" + arguments + "</u:" + name + "></s:Body></s:Envelope>", "UTF-8");
            body.setContentType("text/xml; charset=\"utf-8\"");
            post.setEntity(body);
            // Returns the raw response text for tag to read.
            return execute(post);
        }

        public static String get(String url) throws Exception {
            return execute(new HttpGet(url));
        }

        private static String execute(HttpUriRequest request) throws Exception {
            // A new client per request; the body is read whole as text, whatever the status code.
            return EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity(), "UTF-8");
        }

        /**
         * The text of the first element with the given name, e.g. tag("<a><b>x</b></a>", "b") is
         * "x"; "" when there is none.
         */
        public static String tag(String xml, String name) {
            // The optional prefix matches names such as u:CurrentURI; the lazy group stops at the
            // first closing tag, and DOTALL lets the text span lines. The name goes into the
            // pattern as is.
            Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
            return m.find() ? m.group(1).trim() : "";
        }
    }
}
