/*
 * Stands in for a DLNA TV (a UPnP MediaRenderer:1) for the app's cast/dlna code. It answers SSDP
 * M-SEARCH datagrams on the UDP address of the JVM property zalrevan.ssdp.address (host:port; a
 * multicast host, as in the default 239.255.255.250:1900, is replaced by 127.0.0.1, so it never
 * joins the multicast group), and serves over HTTP on 127.0.0.1 (ephemeral port) its device
 * description, service descriptions and SOAP control for AVTransport:1 (SetAVTransportURI, Play,
 * Pause, Stop, Seek, GetTransportInfo, GetMediaInfo, GetPositionInfo, GetCurrentTransportActions),
 * ConnectionManager:1 (GetProtocolInfo, GetCurrentConnectionIDs, GetCurrentConnectionInfo) and
 * RenderingControl:1 (volume and mute).
 *
 * Transport state is kept as a real renderer would: SetAVTransportURI stores the URI and goes
 * STOPPED; Play goes TRANSITIONING, reads the first 4 KiB of the URI like a TV opening the media,
 * then PLAYING (or STOPPED with status ERROR_OCCURRED when it cannot be read); the position runs
 * with the wall clock while PLAYING and stops at the duration given in the DIDL-Lite res@duration.
 * Faults are UPnP errors: 701 transition not available, 710 seek mode not supported, 711 illegal
 * seek target, 716 resource not found, 401 invalid action. Log lines start with "[dlna]".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class DlnaRenderer {
    static final String PROPERTY = "zalrevan.ssdp.address";
    private static final String AV = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String SINK = String.join(",",
        "http-get:*:video/mp4:*", "http-get:*:video/mp2t:*", "http-get:*:video/mpeg:*", "http-get:*:video/x-matroska:*",
        "http-get:*:application/vnd.apple.mpegurl:*", "http-get:*:application/x-mpegURL:*", "http-get:*:audio/mpeg:*",
        "http-get:*:audio/mp4:*", "http-get:*:image/jpeg:*", "http-get:*:image/png:*");

    private final String udn = "uuid:" + UUID.nameUUIDFromBytes("zalrevan-standin-tv".getBytes(StandardCharsets.UTF_8));
    private final String friendlyName;
    private final InetSocketAddress ssdpAddress;
    private DatagramSocket ssdp;
    private HttpServer http;
    private Thread listener;

    // Transport state of InstanceID 0.
    private String state = "NO_MEDIA_PRESENT";
    private String status = "OK";
    private String uri = "";
    private String metadata = "";
    private long durationMs;
    private long positionMs;
    private long playingSince;
    private int volume = 20;
    private boolean mute;

    DlnaRenderer(String friendlyName) {
        this.friendlyName = friendlyName;
        String configured = System.getProperty(PROPERTY, "239.255.255.250:1900");
        String host = configured.substring(0, configured.lastIndexOf(':'));
        int port = Integer.parseInt(configured.substring(configured.lastIndexOf(':') + 1));
        boolean multicast;
        try {
            multicast = InetAddress.getByName(host).isMulticastAddress();
        } catch (IOException error) {
            multicast = true;
        }
        ssdpAddress = new InetSocketAddress(multicast ? "127.0.0.1" : host, port);
    }

    /** Where SSDP searches are answered (host:port), for the zalrevan.ssdp.address setting. */
    String ssdpAddress() {
        return ssdpAddress.getHostString() + ":" + ssdpAddress.getPort();
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        http.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "standins-dlna");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::serve);
        http.start();
        ssdp = new DatagramSocket(ssdpAddress);
        listener = new Thread(this::listen, "standins-ssdp");
        listener.setDaemon(true);
        listener.start();
        System.out.println("[dlna] \"" + friendlyName + "\" responde SSDP em " + ssdpAddress() + ", descrição em " + location());
    }

    void stop() {
        if (ssdp != null) ssdp.close();
        if (http != null) http.stop(0);
    }

    private String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";
    }

    // ---- SSDP ------------------------------------------------------------------------------------

    private void listen() {
        byte[] buffer = new byte[8192];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String request = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.US_ASCII);
                Map<String, String> headers = headers(request);
                // Only M-SEARCH is handled: the MX header is ignored and each reply goes out at
                // once, while a UPnP device waits a random delay of up to MX seconds before
                // answering. No ssdp:alive or ssdp:byebye NOTIFY is ever sent, so control points
                // find this renderer only by searching.
                if (!request.startsWith("M-SEARCH") || !String.valueOf(headers.get("MAN")).contains("ssdp:discover")) continue;
                String target = headers.getOrDefault("ST", "");
                for (String answer : targets(target)) {
                    byte[] reply = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "DATE: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(java.time.ZoneOffset.UTC)) + "\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + location() + "\r\n"
                        + "SERVER: Linux/6.1 UPnP/1.0 ZalrevanStandin/1.0\r\n"
                        + "ST: " + answer + "\r\n"
                        + "USN: " + (answer.equals(udn) ? udn : udn + "::" + answer) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException error) {
                System.out.println("[dlna] SSDP: " + error.getMessage());
            }
        }
    }

    private static Map<String, String> headers(String message) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /** ssdp:all gets one answer per advertised target; a matching single target gets one; others none. */
    private String[] targets(String target) {
        String[] all = {"upnp:rootdevice", udn, DEVICE, AV, CM, RC};
        if (target.equals("ssdp:all")) return all;
        for (String known : all) {
            if (known.equals(target)) return new String[] {target};
        }
        return new String[0];
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body;
        try {
            if (exchange.getRequestMethod().equals("GET") && path.equals("/description.xml")) {
                body = description();
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/scpd/")) {
                // Every SCPD URL gets the same document with an empty actionList and
                // serviceStateTable, unlike a UPnP device, whose service descriptions list each
                // action with its arguments and each state variable. A control point that reads
                // the SCPD to learn the actions therefore finds none.
                body = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<actionList/><serviceStateTable/></scpd>";
            } else if (exchange.getRequestMethod().equals("POST") && path.startsWith("/control/")) {
                String service = path.endsWith("AVTransport") ? AV : path.endsWith("ConnectionManager") ? CM : path.endsWith("RenderingControl") ? RC : null;
                String[] reply = service == null ? new String[] {"404", ""} : control(service, exchange);
                code = Integer.parseInt(reply[0]);
                body = reply[1];
            } else {
                // The eventSubURL paths advertised in the description fall here, so GENA SUBSCRIBE
                // requests get 404 and no LastChange NOTIFY is ever sent. Unlike a real renderer,
                // this one can only be followed by polling GetTransportInfo or GetPositionInfo.
                code = 404;
                body = "";
            }
        } catch (Exception error) {
            code = 500;
            body = fault(402, "Invalid Args");
        }
        System.out.println("[dlna] " + exchange.getRequestMethod() + " " + path + " -> " + code + " (" + state + ")");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.getResponseHeaders().set("Server", "Linux/6.1 UPnP/1.0 ZalrevanStandin/1.0");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String description() {
        StringBuilder services = new StringBuilder();
        for (String[] service : new String[][] {{AV, "AVTransport"}, {CM, "ConnectionManager"}, {RC, "RenderingControl"}}) {
            services.append("<service><serviceType>").append(service[0]).append("</serviceType><serviceId>urn:upnp-org:serviceId:")
                .append(service[1]).append("</serviceId><SCPDURL>/scpd/").append(service[1]).append(".xml</SCPDURL><controlURL>/control/")
                .append(service[1]).append("</controlURL><eventSubURL>/event/").append(service[1]).append("</eventSubURL></service>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
            + "<deviceType>" + DEVICE + "</deviceType><friendlyName>" + escape(friendlyName) + "</friendlyName>"
            + "<manufacturer>Zalrevan Stand-in</manufacturer><modelName>Standin TV</modelName><modelNumber>1.0</modelNumber>"
            + "<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC><UDN>" + udn + "</UDN>"
            + "<serviceList>" + services + "</serviceList></device></root>";
    }

    /** Runs one SOAP action; returns {status, body}. */
    private String[] control(String service, HttpExchange exchange) throws Exception {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        Map<String, String> args = new LinkedHashMap<>();
        Node body = document.getElementsByTagNameNS("*", "Body").item(0);
        // The InstanceID argument is read but never checked, so every InstanceID acts on the
        // single instance 0 state. AVTransport and RenderingControl answer an unknown InstanceID
        // with error 718 instead.
        for (Node node = body == null ? null : body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            if (!node.getLocalName().equals(action)) return new String[] {"500", fault(401, "Invalid Action")};
            for (Node arg = node.getFirstChild(); arg != null; arg = arg.getNextSibling()) {
                if (arg instanceof Element) args.put(arg.getLocalName(), arg.getTextContent());
            }
        }
        Map<String, String> out = new LinkedHashMap<>();
        synchronized (this) {
            advance();
            // The Speed argument of Play is ignored: playback always runs at normal speed, and
            // GetTransportInfo always reports CurrentSpeed 1.
            int error = service.equals(AV) ? transport(action, args, out) : service.equals(CM) ? connection(action, out) : rendering(action, args, out);
            if (error == 401) return new String[] {"500", fault(401, "Invalid Action")};
            if (error != 0) return new String[] {"500", fault(error, error == 710 ? "Seek mode not supported" : error == 711 ? "Illegal seek target"
                : error == 716 ? "Resource not found" : "Transition not available")};
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + service + "\">");
        out.forEach((name, value) -> xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>'));
        xml.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
        return new String[] {"200", xml.toString()};
    }

    private int transport(String action, Map<String, String> args, Map<String, String> out) {
        switch (action) {
            case "SetAVTransportURI" -> {
                String next = args.getOrDefault("CurrentURI", "").trim();
                if (next.isEmpty()) return 716;
                uri = next;
                metadata = args.getOrDefault("CurrentURIMetaData", "");
                Matcher duration = Pattern.compile("duration=\"([0-9:.]+)\"").matcher(metadata);
                durationMs = duration.find() ? parse(duration.group(1)) : 0;
                positionMs = 0;
                state = "STOPPED";
                status = "OK";
                System.out.println("[dlna] mídia: " + uri);
            }
            case "Play" -> {
                if (state.equals("NO_MEDIA_PRESENT")) return 701;
                if (state.equals("PAUSED_PLAYBACK")) {
                    state = "PLAYING";
                    playingSince = System.currentTimeMillis();
                } else if (!state.equals("PLAYING") && !state.equals("TRANSITIONING")) {
                    state = "TRANSITIONING";
                    String opening = uri;
                    Thread thread = new Thread(() -> open(opening), "standins-dlna-open");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
            case "Pause" -> {
                if (!state.equals("PLAYING")) return 701;
                state = "PAUSED_PLAYBACK";
            }
            case "Stop" -> {
                if (state.equals("NO_MEDIA_PRESENT")) return 701;
                state = "STOPPED";
                positionMs = 0;
            }
            case "Seek" -> {
                String unit = args.getOrDefault("Unit", "");
                if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME")) return 710;
                if (state.equals("NO_MEDIA_PRESENT") || state.equals("TRANSITIONING")) return 701;
                long target = parse(args.getOrDefault("Target", ""));
                if (target < 0 || durationMs > 0 && target > durationMs) return 711;
                positionMs = target;
                if (state.equals("PLAYING")) playingSince = System.currentTimeMillis();
            }
            case "GetTransportInfo" -> {
                out.put("CurrentTransportState", state);
                out.put("CurrentTransportStatus", status);
                out.put("CurrentSpeed", "1");
            }
            case "GetMediaInfo" -> {
                out.put("NrTracks", uri.isEmpty() ? "0" : "1");
                out.put("MediaDuration", format(durationMs));
                out.put("CurrentURI", uri);
                out.put("CurrentURIMetaData", metadata);
                out.put("NextURI", "");
                out.put("NextURIMetaData", "");
                out.put("PlayMedium", uri.isEmpty() ? "NONE" : "NETWORK");
                out.put("RecordMedium", "NOT_IMPLEMENTED");
                out.put("WriteStatus", "NOT_IMPLEMENTED");
            }
            case "GetPositionInfo" -> {
                out.put("Track", uri.isEmpty() ? "0" : "1");
                out.put("TrackDuration", format(durationMs));
                out.put("TrackMetaData", metadata);
                out.put("TrackURI", uri);
                out.put("RelTime", format(positionMs));
                out.put("AbsTime", format(positionMs));
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
            }
            case "GetCurrentTransportActions" -> out.put("Actions", switch (state) {
                case "PLAYING" -> "Pause,Stop,Seek";
                case "PAUSED_PLAYBACK" -> "Play,Stop,Seek";
                case "STOPPED" -> "Play,Seek";
                case "TRANSITIONING" -> "Stop";
                default -> "";
            });
            default -> {
                return 401;
            }
        }
        return 0;
    }

    /** Reads the first 4 KiB of the media as a TV opening it would, then plays or reports the error. */
    private void open(String opening) {
        boolean readable;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(opening).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Range", "bytes=0-4095");
            connection.setRequestProperty("User-Agent", "ZalrevanStandinTV/1.0 DLNADOC/1.50");
            try (InputStream in = connection.getInputStream()) {
                readable = connection.getResponseCode() < 300 && in.readNBytes(4096).length > 0;
            }
        } catch (IOException error) {
            System.out.println("[dlna] não abriu " + opening + ": " + error);
            readable = false;
        }
        synchronized (this) {
            if (!state.equals("TRANSITIONING") || !uri.equals(opening)) return;
            state = readable ? "PLAYING" : "STOPPED";
            status = readable ? "OK" : "ERROR_OCCURRED";
            playingSince = System.currentTimeMillis();
        }
    }

    /** Moves the position on while playing; at the end of a known duration the TV stops. */
    private void advance() {
        if (!state.equals("PLAYING")) return;
        long now = System.currentTimeMillis();
        positionMs += now - playingSince;
        playingSince = now;
        if (durationMs > 0 && positionMs >= durationMs) {
            positionMs = 0;
            state = "STOPPED";
        }
    }

    private int connection(String action, Map<String, String> out) {
        switch (action) {
            case "GetProtocolInfo" -> {
                out.put("Source", "");
                out.put("Sink", SINK);
            }
            case "GetCurrentConnectionIDs" -> out.put("ConnectionIDs", "0");
            case "GetCurrentConnectionInfo" -> {
                out.put("RcsID", "0");
                out.put("AVTransportID", "0");
                out.put("ProtocolInfo", "");
                out.put("PeerConnectionManager", "");
                out.put("PeerConnectionID", "-1");
                out.put("Direction", "Input");
                out.put("Status", "OK");
            }
            default -> {
                return 401;
            }
        }
        return 0;
    }

    /**
     * The Channel argument is ignored, so Master and every other channel share one volume and one
     * mute flag.
     */
    private int rendering(String action, Map<String, String> args, Map<String, String> out) {
        switch (action) {
            case "GetVolume" -> out.put("CurrentVolume", String.valueOf(volume));
            case "SetVolume" -> volume = Math.max(0, Math.min(100, Integer.parseInt(args.getOrDefault("DesiredVolume", "0").trim())));
            case "GetMute" -> out.put("CurrentMute", mute ? "1" : "0");
            case "SetMute" -> mute = args.getOrDefault("DesiredMute", "0").trim().matches("1|true");
            default -> {
                return 401;
            }
        }
        return 0;
    }

    private static String fault(int code, String description) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
            + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
            + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
    }

    /** "H:MM:SS" or "H:MM:SS.fff" to milliseconds; anything else gives -1. */
    static long parse(String time) {
        Matcher matcher = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?").matcher(time.trim());
        if (!matcher.matches()) return -1;
        long millis = matcher.group(4) == null ? 0 : Long.parseLong((matcher.group(4) + "00").substring(0, 3));
        return ((Long.parseLong(matcher.group(1)) * 60 + Long.parseLong(matcher.group(2))) * 60 + Long.parseLong(matcher.group(3))) * 1000 + millis;
    }

    /** Milliseconds to "H:MM:SS", e.g. 3_725_000 gives "1:02:05". */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
