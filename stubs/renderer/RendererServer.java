/*
 * Stand-in for a DLNA media renderer on the network (a device is not rebuilt here): it answers
 * SSDP searches on a UDP port of 127.0.0.1, describes itself over HTTP and answers the
 * AVTransport actions GetMediaInfo, GetPositionInfo and Seek for the media it holds.
 */
package renderer;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HttpStandIn;

public class RendererServer extends HttpStandIn {
    private static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String name;
    private final String mediaUri;
    private final String duration;
    private String position = "00:00:00";
    private final DatagramSocket ssdp;

    private RendererServer(String name, String mediaUri, String duration) throws IOException {
        this.name = name;
        this.mediaUri = mediaUri;
        this.duration = duration;
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread answering = new Thread(this::answerSearches, "renderer-ssdp");
        answering.setDaemon(true);
        answering.start();
    }

    /** A renderer that plays the media of the given duration ("H:MM:SS"). */
    public static RendererServer start(String name, String mediaUri, String duration) throws IOException {
        return new RendererServer(name, mediaUri, duration);
    }

    /** The search address, "host:port", that Settings.SSDP_ADDRESS takes. */
    public String searchAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    /** The playing position, "HH:MM:SS", as the last Seek set it. */
    public synchronized String position() {
        return position;
    }

    @Override
    public void stop() {
        ssdp.close();
        super.stop();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(search);
                String request = new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8);
                if (request.startsWith("M-SEARCH") && (request.contains(TYPE) || request.contains("ssdp:all"))) {
                    // A single reply is sent, always with the MediaRenderer type as ST, even for
                    // an ssdp:all search. It has no EXT or SERVER header. A UPnP device answers
                    // ssdp:all with one reply for each of its devices and services, and includes
                    // both headers.
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + TYPE + "\r\nUSN: uuid:"
                            + name.hashCode() + "::" + TYPE + "\r\nLOCATION: " + address() + "/description.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body;
        if (exchange.getRequestURI().getPath().equals("/description.xml")) {
            body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + TYPE
                    + "</deviceType><friendlyName>" + name + "</friendlyName><serviceList>"
                    + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                    + "<controlURL>/RenderingControl/control</controlURL></service>"
                    + "<service><serviceType>" + TRANSPORT + "</serviceType><controlURL>/AVTransport/control</controlURL></service>"
                    + "</serviceList></device></root>";
        } else {
            String action = exchange.getRequestHeaders().getFirst("SOAPACTION").replace("\"", "");
            action = action.substring(action.indexOf('#') + 1);
            String out;
            synchronized (this) {
                if (action.equals("Seek")) {
                    // Seek ignores the Unit argument and stores the Target text as given, without
                    // checking it against the duration; a real AVTransport Seek reads the target
                    // according to Unit and rejects one it cannot reach. A request with no Target
                    // still succeeds here.
                    Matcher target = Pattern.compile("<Target>(.*?)</Target>").matcher(read(exchange.getRequestBody(), StandardCharsets.UTF_8));
                    if (target.find()) {
                        position = target.group(1);
                    }
                    out = "";
                } else if (action.equals("GetPositionInfo")) {
                    out = "<Track>1</Track><TrackDuration>" + duration + "</TrackDuration><RelTime>" + position + "</RelTime>";
                } else {
                    // Any action other than Seek and GetPositionInfo gets this GetMediaInfo-shaped
                    // answer, where a UPnP renderer answers an unknown action with a SOAP fault.
                    out = "<NrTracks>1</NrTracks><MediaDuration>" + duration + "</MediaDuration><CurrentURI>" + mediaUri
                            + "</CurrentURI><PlayMedium>NETWORK</PlayMedium>";
                }
            }
            body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                    + action + "Response xmlns:u=\"" + TRANSPORT + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>";
        }
        respond(exchange, 200, "text/xml", StandardCharsets.UTF_8, body);
    }
}
