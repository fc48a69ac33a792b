/*
 * Stand-in for the Wi-Fi microscope camera device of the "IP camera" kind (the RTSP cameras
 * driven by MJCamera/CHCamera). It speaks:
 *  - UDP 59123: the 48-byte search probe (67 45 ...) -> the 844-byte reply: [64] type code,
 *    [68] name (32 bytes), [139..141] last three MAC bytes, [584..586] the same bytes in DHCP
 *    mode (zero in AP mode), [600] serial (32), [676] version (24), [700] firmware (24).
 *    JSON replies of the app's DeviceSearchResponder arriving here are recorded.
 *  - UDP 18196: "echo" -> "ostecedu" (validation).
 *  - HTTP 80: /cgi-bin/<name>_cgi?action=get|set&...&user=admin&pwd=admin123 answering
 *    key=value lines (videoparameter, expparam, awbparam, camerasetting, propertyinfo,
 *    videocoding, mainresolution, iris, allvideoparam, substream, resetparam, restart,
 *    antifogparam); images_cgi a JPEG and bmp_cgi NV12 (w*h*3/2 bytes) of the main resolution;
 *    /videocoding.asp the resolution list; /sysinfo.asp the version script;
 *    /webs/btnSettingEx?paramcmd=<id> "<ctrl>default</ctrl>"; /photos/<name> a JPEG for the
 *    photos it pushes to the app (announceToApp/pushPhotos, JSON to the app's UDP 8299).
 * State: the parameters above, main resolution, CameraRegisters (iris mailbox), identity.
 */
package standin.camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpCameraStandin {
    public static final int CGI_PORT = 80;
    public static final int PROBE_PORT = 59123;
    public static final int VALIDATE_PORT = 18196;
    public static final int APP_SEARCH_PORT = 8299;
    public static final int REPLY_LENGTH = 844;

    private static final String[] SETTABLE = {"videoparameter_cgi", "expparam_cgi", "awbparam_cgi", "camerasetting_cgi"};
    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)\\s*[×Xx*]\\s*(\\d+)");

    private final String host;
    private final int typeCode;
    private final int cgiPort;
    private final int probePort;
    private final int validatePort;
    /** Parameters by cgi, then key; the defaults are kept for resetparam_cgi. */
    private final Map<String, Map<String, String>> params = new LinkedHashMap<>();
    private final Map<String, String> defaults = new LinkedHashMap<>();
    private final CameraRegisters registers = new CameraRegisters("xw330102");
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> appReplies = new CopyOnWriteArrayList<>();
    private final int defaultGain = registers.get(CameraRegisters.UVC_GAIN);
    private List<String> resolutions = Arrays.asList("1920X1080", "3840X2160", "4000X3000");
    private int mainResolution = 0;
    private String name = "KoPa5_4D5E6F";
    private byte[] mac = {0x00, 0x1c, 0x27, 0x4d, 0x5e, 0x6f};
    private boolean dhcp;
    private String version = "6.2.100.300_ASC_4.1";
    private String firmware = "V1.2.3";

    private volatile boolean running;
    private Http.Server server;
    private DatagramSocket probeSocket;
    private DatagramSocket validateSocket;
    private final List<Thread> receivers = new ArrayList<>();

    /** An IP camera of search type 0x52 on host, on the app's ports. */
    public IpCameraStandin(String host) {
        this(host, 0x52);
    }

    /** typeCode: the search type (0x50 generic IPC, 0x51/0x53 USB, 0x52 12 MP, 0x54..0x59 other sensors). */
    public IpCameraStandin(String host, int typeCode) {
        this(host, typeCode, CGI_PORT, PROBE_PORT, VALIDATE_PORT);
    }

    public IpCameraStandin(String host, int typeCode, int cgiPort, int probePort, int validatePort) {
        this.host = host;
        this.typeCode = typeCode;
        this.cgiPort = cgiPort;
        this.probePort = probePort;
        this.validatePort = validatePort;
        put("videoparameter_cgi", "Brightness", "128", "Contrast", "128", "Chroma", "180", "Saturation", "128",
                "Acutance", "128", "Gamma", "10", "SubjectBrightness", "128");
        put("expparam_cgi", "AutoExp", "auto", "ExpTime", "356", "ExpTimeS", "100");
        put("awbparam_cgi", "AutoAwb", "auto", "AwbRedS", "128", "AwbGreenS", "128", "AwbBlueS", "128",
                "MinRed", "0", "MaxRed", "4080", "MinBlue", "0", "MaxBlue", "4080");
        put("camerasetting_cgi", "FlipControl", "close", "FliprControl", "close", "MirrorControl", "close",
                "PowerFrequency", "50HZ", "AntiFog", "close", "ColorToBlack", "Color", "BLC", "0");
        put("propertyinfo_cgi", "MaxBrightness", "255", "MaxContrast", "255", "MaxSaturation", "255", "MaxChroma", "360",
                "MaxAcutance", "255", "MaxGamma", "23", "MaxSubjectBrightness", "255");
        put("substream_cgi", "enable", "0");
        put("videocoding_cgi", "KeyInterval1", "30");
    }

    private void put(String cgi, String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
            defaults.put(keyValues[i], keyValues[i + 1]);
        }
        params.put(cgi, map);
    }

    // ---- configuration and state, for tests ----

    public synchronized IpCameraStandin setName(String name) {
        this.name = name;
        return this;
    }

    public synchronized IpCameraStandin setSerial(String serial) {
        registers.setSerial(serial);
        return this;
    }

    /** The six MAC bytes. */
    public synchronized IpCameraStandin setMac(byte[] mac) {
        this.mac = mac.clone();
        return this;
    }

    /** DHCP (station) mode puts the MAC's last three bytes into the reply's SSID bytes; AP mode leaves them zero. */
    public synchronized IpCameraStandin setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
        return this;
    }

    public synchronized IpCameraStandin setVersions(String version, String firmware) {
        this.version = version;
        this.firmware = firmware;
        return this;
    }

    /** The resolutions ("WxH") the main stream offers, and the index of the current one. */
    public synchronized IpCameraStandin setResolutions(int main, String... resolutions) {
        this.resolutions = Arrays.asList(resolutions);
        this.mainResolution = main;
        return this;
    }

    public String host() {
        return host;
    }

    public CameraRegisters registers() {
        return registers;
    }

    /** A parameter's value by key (as the CGI answers it), or null. */
    public synchronized String param(String key) {
        for (Map<String, String> map : params.values()) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    public synchronized void setParam(String key, String value) {
        for (Map<String, String> map : params.values()) {
            if (map.containsKey(key)) {
                map.put(key, value);
            }
        }
    }

    public synchronized String mainResolution() {
        return resolutions.get(mainResolution);
    }

    /** Path and query of every HTTP request received, in order. */
    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    /** The JSON messages the app sent to the probe port (reply_search, remove_device). */
    public List<String> appReplies() {
        return Collections.unmodifiableList(appReplies);
    }

    // ---- lifecycle ----

    public synchronized void start() throws IOException {
        running = true;
        probeSocket = new DatagramSocket(new InetSocketAddress(host, probePort));
        probeSocket.setBroadcast(true);
        validateSocket = new DatagramSocket(new InetSocketAddress(host, validatePort));
        receivers.add(daemon(() -> receive(probeSocket), "standin-ipc-probe"));
        receivers.add(daemon(() -> receive(validateSocket), "standin-ipc-validate"));
        server = Http.serve(host, cgiPort, this::handle);
    }

    public synchronized void stop() {
        running = false;
        if (probeSocket != null) {
            probeSocket.close();
        }
        if (validateSocket != null) {
            validateSocket.close();
        }
        if (server != null) {
            server.stop();
        }
        server = null;
        for (Thread t : receivers) {
            Http.join(t);
        }
        receivers.clear();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    // ---- UDP ----

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (running && !socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                byte[] reply = null;
                if (socket == validateSocket) {
                    if (new String(data, StandardCharsets.UTF_8).equals("echo")) {
                        reply = "ostecedu".getBytes(StandardCharsets.UTF_8);
                    }
                } else if (data.length == 48 && data[0] == 0x67 && data[1] == 0x45) {
                    reply = searchReply(data);
                } else if (data.length > 0 && data[0] == '{') {
                    appReplies.add(new String(data, StandardCharsets.UTF_8));
                }
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private synchronized byte[] searchReply(byte[] probe) {
        byte[] r = new byte[REPLY_LENGTH];
        System.arraycopy(probe, 0, r, 0, 4);
        r[64] = (byte) typeCode;
        copy(name, r, 68, 32);
        System.arraycopy(mac, 3, r, 139, 3);
        if (dhcp) {
            System.arraycopy(mac, 3, r, 584, 3);
        }
        copy(registers.serial(), r, 600, 32);
        copy(version, r, 676, 24);
        copy(firmware, r, 700, 24);
        return r;
    }

    private static void copy(String s, byte[] to, int at, int max) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, to, at, Math.min(b.length, max));
    }

    /** Asks the app at appHost (UDP 8299) to answer, as a camera looking for apps does; answers land in appReplies(). */
    public void announceToApp(String appHost) throws IOException {
        sendToApp(appHost, "{\"action\":\"search\",\"cameraIP\":" + Http.json(host) + "}");
    }

    /** Offers photos to the app: it downloads http://host:cgiPort/photos/<name> for each name. */
    public void pushPhotos(String appHost, String... names) throws IOException {
        StringBuilder list = new StringBuilder();
        for (String n : names) {
            list.append(list.length() == 0 ? "" : ",").append(Http.json(n));
        }
        sendToApp(appHost, "{\"action\":\"download_list\",\"cameraIP\":" + Http.json(host) + ",\"baseUrl\":"
                + Http.json("http://" + host + ":" + cgiPort + "/photos/") + ",\"downloadList\":[" + list + "]}");
    }

    private void sendToApp(String appHost, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        probeSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(appHost), APP_SEARCH_PORT));
    }

    // ---- HTTP ----

    private void handle(Http.Exchange exchange) throws IOException {
        String path = exchange.path;
        requests.add(exchange.target());
        Map<String, String> q = exchange.query;
        if (path.startsWith("/cgi-bin/")) {
            if (!"admin".equals(q.get("user")) || !"admin123".equals(q.get("pwd"))) {
                exchange.text(401, "text/plain", "Unauthorized");
                return;
            }
            String cgi = path.substring("/cgi-bin/".length());
            if (cgi.equals("images_cgi")) {
                int[] wh = mainSize();
                exchange.send(200, "image/jpeg", TestPicture.jpeg(wh[0], wh[1], orientation()));
                return;
            }
            if (cgi.equals("bmp_cgi")) {
                int[] wh = mainSize();
                exchange.send(200, "application/octet-stream", TestPicture.nv12(wh[0], wh[1], orientation()));
                return;
            }
            String answer = cgi(cgi, "set".equals(q.get("action")), q);
            if (answer == null) {
                exchange.text(404, "text/plain", "404 Not Found");
            } else {
                exchange.text(200, "text/plain", answer);
            }
        } else if (path.equals("/videocoding.asp")) {
            exchange.text(200, "text/plain", resolutionList());
        } else if (path.equals("/sysinfo.asp")) {
            exchange.text(200, "text/html", "<html><script>\ndocument.outcfg_frm.sys_ver.value='" + firmware
                    + "';\n</script></html>");
        } else if (path.equals("/webs/btnSettingEx")) {
            String value = defaultFor(q.get("paramcmd"));
            exchange.text(200, "text/xml", "<?xml version=\"1.0\"?>\n<ctrl>" + (value == null ? "" : value) + "</ctrl>\n");
        } else if (path.startsWith("/photos/") && path.length() > "/photos/".length()) {
            exchange.send(200, "image/jpeg", TestPicture.jpeg(640, 480, 0));
        } else {
            exchange.text(404, "text/plain", "404 Not Found");
        }
    }

    /** The answer of one cgi (after applying a set), or null for an unknown cgi. */
    private synchronized String cgi(String cgi, boolean set, Map<String, String> q) {
        switch (cgi) {
            case "iris_cgi":
                return iris(set, q);
            case "mainresolution_cgi":
                return resolutionList();
            case "restart_cgi":
                return "restart=ok";
            case "antifogparam_cgi":
                return "AntiFog=" + param("AntiFog");
            case "resetparam_cgi":
                for (String settable : SETTABLE) {
                    params.get(settable).replaceAll((k, v) -> defaults.get(k));
                }
                registers.set(CameraRegisters.UVC_GAIN, defaultGain);
                return allParams();
            case "allvideoparam_cgi":
                if (set) {
                    for (String settable : SETTABLE) {
                        apply(settable, q);
                    }
                }
                return allParams();
            case "videocoding_cgi":
                if (set) {
                    apply(cgi, q);
                    String res = q.get("Resolution1");
                    Matcher m = res == null ? null : RESOLUTION.matcher(res);
                    if (m != null && m.find()) {
                        for (int i = 0; i < resolutions.size(); i++) {
                            int[] wh = size(resolutions.get(i));
                            if (wh[0] == Integer.parseInt(m.group(1)) && wh[1] == Integer.parseInt(m.group(2))) {
                                mainResolution = i;
                            }
                        }
                    }
                }
                int[] main = mainSize();
                int subHeight = 640 * main[1] / main[0] / 2 * 2;
                return "Resolution1=" + main[0] + "*" + main[1] + "\nResolution2=640*" + subHeight + "\n" + lines("videocoding_cgi");
            default:
                if (!params.containsKey(cgi)) {
                    return null;
                }
                if (set && !cgi.equals("propertyinfo_cgi")) {
                    apply(cgi, q);
                }
                return lines(cgi);
        }
    }

    /** Stores the query's keys that belong to this cgi; AwbRed/AwbGreen/AwbBlue (x16) set the small values; Gain the UVC gain. */
    private void apply(String cgi, Map<String, String> q) {
        Map<String, String> map = params.get(cgi);
        for (Map.Entry<String, String> e : q.entrySet()) {
            String key = e.getKey();
            if (cgi.equals("awbparam_cgi") && (key.equals("AwbRed") || key.equals("AwbGreen") || key.equals("AwbBlue"))) {
                try {
                    map.put(key + "S", String.valueOf(Integer.parseInt(e.getValue()) / 16));
                } catch (NumberFormatException ignored) {
                    // not a number: the camera keeps its value
                }
            } else if (key.equals("Gain") && cgi.equals("expparam_cgi")) {
                try {
                    registers.set(CameraRegisters.UVC_GAIN, Integer.parseInt(e.getValue()));
                } catch (NumberFormatException ignored) {
                    // not a number: the camera keeps its value
                }
            } else if (map.containsKey(key)) {
                map.put(key, e.getValue());
            }
        }
    }

    private String lines(String cgi) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : params.get(cgi).entrySet()) {
            b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            if (cgi.equals("awbparam_cgi") && e.getKey().startsWith("Awb") && e.getKey().endsWith("S")) {
                String big = e.getKey().substring(0, e.getKey().length() - 1);
                b.append(big).append('=').append(Integer.parseInt(e.getValue()) * 16).append('\n');
            }
        }
        return b.toString();
    }

    private String allParams() {
        return lines("videoparameter_cgi") + lines("expparam_cgi") + lines("awbparam_cgi")
                + "Gain=" + registers.get(CameraRegisters.UVC_GAIN) + "\n";
    }

    /** iris_cgi: Iris=<code> reads {Pan, Tilt} (code 16 also SerialNo); a set takes Pan and Tile (else Tilt). */
    private String iris(boolean set, Map<String, String> q) {
        int code;
        try {
            code = Integer.parseInt(q.getOrDefault("Iris", ""));
        } catch (NumberFormatException e) {
            return "Iris=";
        }
        StringBuilder b = new StringBuilder("Iris=").append(code).append('\n');
        if (set) {
            registers.write(code, number(q.get("Pan")), number(q.containsKey("Tile") ? q.get("Tile") : q.get("Tilt")));
            if (registers.isWriteCode(code)) {
                b.append("Pan=").append(registers.get(code)).append("\nTilt=").append(registers.get2(code)).append('\n');
            }
            return b.toString();
        }
        if (code == 16) {
            b.append("SerialNo=").append(registers.serial()).append('\n');
        }
        int[] answer = registers.read(code);
        if (answer != null) {
            b.append("Pan=").append(answer[0]).append("\nTilt=").append(answer[1]).append('\n');
        }
        return b.toString();
    }

    private static Integer number(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The main resolution first, then every resolution offered, comma-separated. */
    private synchronized String resolutionList() {
        List<String> all = new ArrayList<>();
        all.add(resolutions.get(mainResolution));
        all.addAll(resolutions);
        return String.join(",", all);
    }

    /** btnSettingEx parameter ids (the app's LeftSetting ids) and their defaults; white balance at camera scale (x16). */
    private synchronized String defaultFor(String id) {
        if (id == null) {
            return null;
        }
        switch (id) {
            case "1001": return defaults.get("Brightness");
            case "1002": return defaults.get("Contrast");
            case "1003": return defaults.get("Chroma");
            case "1004": return defaults.get("Saturation");
            case "1005": return defaults.get("Acutance");
            case "1009": return defaults.get("Gamma");
            case "1011": return String.valueOf(Integer.parseInt(defaults.get("AwbRedS")) * 16);
            case "1012": return String.valueOf(Integer.parseInt(defaults.get("AwbGreenS")) * 16);
            case "1013": return String.valueOf(Integer.parseInt(defaults.get("AwbBlueS")) * 16);
            case "1017": return defaults.get("BLC");
            case "1019": return defaults.get("SubjectBrightness");
            default: return null;
        }
    }

    private static int[] size(String resolution) {
        Matcher m = RESOLUTION.matcher(resolution);
        m.find();
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    private synchronized int[] mainSize() {
        return size(resolutions.get(mainResolution));
    }

    /** TestPicture orientation from flip (upside down) and mirror (left-right). */
    private synchronized int orientation() {
        boolean flip = "open".equals(param("FlipControl"));
        boolean mirror = "open".equals(param("MirrorControl"));
        return ((mirror ^ flip) ? 2 : 0) | (flip ? 1 : 0);
    }
}
