/*
 * Stand-in for the Wi-Fi microscope camera device of the "HTTP camera" kind (an mjpg-streamer
 * style camera, Server: OstecWireless). It speaks:
 *  - UDP (port 8196): "echo" -> "ostec" (discovery), "batt" -> battery level ("0".."4"),
 *    "a,b,90" -> "a,b,91" to the app's port 8196 (stop the low-battery warning); sendBatteryLow()
 *    sends "name,level,00" to the app.
 *  - HTTP (port 8196), every answer with headers "Server: OstecWireless" and "Ver: <version>":
 *    /input_0.json[?get=true] formats and controls (all values as strings, "current":"true");
 *    /?action=command_ng&dest=0&plugin=0&id=&group=&value= sets a control (group 2: resolution
 *    index); the Iris control is the command mailbox of CameraRegisters (Pan/Tilt answers are
 *    scaled by their step); /?action=stream multipart JPEG of the test picture;
 *    /?action=snapshot one JPEG; /getstatus.cgi {"ap1":[{"ssid":name}]}; /sysinfo.cgi
 *    firmware_ver/fwver; / a small page.
 * State: controls, resolution, registers, name, serial, versions, battery.
 */
package standin.camera;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpCameraStandin {
    public static final int HTTP_PORT = 8196;
    public static final int UDP_PORT = 8196;
    public static final int APP_BATTERY_PORT = 8196;
    private static final String BOUNDARY = "boundarydonotcross";

    /** A V4L2 control as mjpg-streamer lists it. */
    private static final class Control {
        final String name;
        final int id;
        final int min;
        final int max;
        final int step;
        final int def;
        int value;

        Control(String name, int id, int min, int max, int step, int def) {
            this.name = name;
            this.id = id;
            this.min = min;
            this.max = max;
            this.step = step;
            this.def = def;
            this.value = def;
        }
    }

    public static final String IRIS = "Iris, Absolute";
    public static final String PAN = "Pan (Absolute)";
    public static final String TILT = "Tilt (Absolute)";
    public static final String EXPOSURE = "Exposure (Absolute)";
    public static final String ROTATE = "Rotate";

    private final String host;
    private final int httpPort;
    private final int udpPort;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final CameraRegisters registers = new CameraRegisters("xw330102");
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private List<String> resolutions = Arrays.asList("2592x1944", "1920x1080", "1280x720", "640x480");
    private int currentResolution = 1;
    private int fps = 30;
    private int pendingWrite = -1;
    private String name = "KoPa5_1A2B3C";
    private String version = "1.0.6";
    private String wifiFirmware = "V2.3.1";
    private int battery = 4;
    private boolean batteryWarningStopped;
    private int appBatteryPort = APP_BATTERY_PORT;

    private volatile boolean running;
    private Http.Server server;
    private DatagramSocket udp;
    private Thread udpReceiver;
    private boolean udpOnOwnPort;

    /** The HTTP camera on host, on the app's ports (TCP 8196, UDP 8196). */
    public HttpCameraStandin(String host) {
        this(host, HTTP_PORT, UDP_PORT);
    }

    /** udpPort 0 binds an ephemeral UDP port (no discovery answers; battery messages still work). */
    public HttpCameraStandin(String host, int httpPort, int udpPort) {
        this.host = host;
        this.httpPort = httpPort;
        this.udpPort = udpPort;
        add(new Control("Brightness", 9963776, -64, 64, 1, 0));
        add(new Control("Contrast", 9963777, 0, 100, 1, 50));
        add(new Control("Saturation", 9963778, 0, 100, 1, 60));
        add(new Control("Hue", 9963779, -180, 180, 1, 0));
        add(new Control("White Balance Temperature, Auto", 9963788, 0, 1, 1, 1));
        add(new Control("Gamma", 9963792, 100, 500, 1, 300));
        add(new Control("Gain", 9963795, 0, 100, 1, 10));
        add(new Control("Power Line Frequency", 9963800, 0, 2, 1, 1));
        add(new Control("Sharpness", 9963803, 0, 100, 1, 50));
        add(new Control(ROTATE, 9963810, 0, 3, 1, 0));
        add(new Control("Exposure, Auto", 10094849, 0, 3, 1, 3));
        add(new Control(EXPOSURE, 10094850, 1, 1000, 1, 100));
        add(new Control(PAN, 10094856, 0, 65535 * 3600, 3600, 0));
        add(new Control(TILT, 10094857, 0, 65535 * 3600, 3600, 0));
        add(new Control(IRIS, 10094865, 0, 65535, 1, 0));
        String[] byDefaultCode = {"Brightness", "Contrast", "Hue", "Saturation", "Sharpness", "Gamma", "Gain",
                "Power Line Frequency", null, ROTATE, "Exposure, Auto", "White Balance Temperature, Auto"};
        for (int i = 0; i < byDefaultCode.length; i++) {
            if (byDefaultCode[i] != null) {
                registers.setDefault(CameraRegisters.DEFAULTS + i, controls.get(byDefaultCode[i]).def);
            }
        }
        registers.setDefault(CameraRegisters.DEFAULTS + 12, registers.get(CameraRegisters.WHITE_BALANCE));
        registers.setDefault(CameraRegisters.DEFAULTS + 13, registers.get2(CameraRegisters.WHITE_BALANCE));
    }

    private void add(Control c) {
        controls.put(c.name, c);
    }

    // ---- configuration and state, for tests ----

    public synchronized HttpCameraStandin setName(String name) {
        this.name = name;
        return this;
    }

    public synchronized HttpCameraStandin setSerial(String serial) {
        registers.setSerial(serial);
        return this;
    }

    /** version: the "Ver" header and sysinfo fwver; wifiFirmware: sysinfo firmware_ver. */
    public synchronized HttpCameraStandin setVersions(String version, String wifiFirmware) {
        this.version = version;
        this.wifiFirmware = wifiFirmware;
        return this;
    }

    /** The resolutions ("WxH") the camera offers, and the index of the current one. */
    public synchronized HttpCameraStandin setResolutions(int current, String... resolutions) {
        this.resolutions = Arrays.asList(resolutions);
        this.currentResolution = current;
        return this;
    }

    public synchronized HttpCameraStandin setBattery(int level) {
        this.battery = level;
        return this;
    }

    public String host() {
        return host;
    }

    public CameraRegisters registers() {
        return registers;
    }

    public synchronized int control(String name) {
        return controls.get(name).value;
    }

    public synchronized void setControl(String name, int value) {
        Control c = controls.get(name);
        c.value = Math.max(c.min, Math.min(c.max, value));
    }

    public synchronized String currentResolution() {
        return resolutions.get(currentResolution);
    }

    /** Path and query of every HTTP request received, in order. */
    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    /** Whether the UDP socket holds its own port (it may be taken by the app's Udpserver on this machine). */
    public synchronized boolean answersDiscovery() {
        return udpOnOwnPort;
    }

    /** Whether the app has answered a low-battery warning with "90" since the last sendBatteryLow. */
    public synchronized boolean batteryWarningStopped() {
        return batteryWarningStopped;
    }

    // ---- lifecycle ----

    public synchronized void start() throws IOException {
        running = true;
        try {
            udp = new DatagramSocket(new InetSocketAddress(host, udpPort));
            udpOnOwnPort = udpPort != 0;
        } catch (BindException e) {
            System.err.println("HttpCameraStandin: UDP " + host + ":" + udpPort + " is taken (the app's Udpserver binds 8196 too);"
                    + " no discovery answers");
            udp = new DatagramSocket(new InetSocketAddress(host, 0));
            udpOnOwnPort = false;
        }
        udp.setBroadcast(true);
        udpReceiver = new Thread(this::receiveUdp, "standin-camera-udp");
        udpReceiver.setDaemon(true);
        udpReceiver.start();
        server = Http.serve(host, httpPort, this::handle);
    }

    public synchronized void stop() {
        running = false;
        if (udp != null) {
            udp.close();
            Http.join(udpReceiver);
        }
        if (server != null) {
            server.stop();
        }
        server = null;
    }

    // ---- UDP ----

    private void receiveUdp() {
        byte[] buffer = new byte[1500];
        DatagramSocket socket = udp;
        while (running && !socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String reply = null;
                InetAddress to = packet.getAddress();
                int port = packet.getPort();
                if (text.equals("echo")) {
                    reply = "ostec";
                } else if (text.equals("batt")) {
                    synchronized (this) {
                        reply = String.valueOf(battery);
                    }
                } else {
                    String[] parts = text.split(",");
                    if (parts.length == 3 && parts[2].equals("90")) {
                        synchronized (this) {
                            batteryWarningStopped = true;
                            port = appBatteryPort;
                        }
                        reply = parts[0] + "," + parts[1] + ",91";
                    }
                }
                if (reply != null) {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, to, port));
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** Warns the app of a low battery: "name,level,00" to appHost:8196, three times. */
    public void sendBatteryLow(String appHost) throws IOException {
        sendBatteryLow(appHost, APP_BATTERY_PORT);
    }

    public void sendBatteryLow(String appHost, int appPort) throws IOException {
        byte[] data;
        synchronized (this) {
            batteryWarningStopped = false;
            appBatteryPort = appPort;
            data = (name + "," + battery + ",00").getBytes(StandardCharsets.UTF_8);
        }
        for (int i = 0; i < 3; i++) {
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(appHost), appPort));
        }
    }

    // ---- HTTP ----

    private void handle(Http.Exchange exchange) throws IOException {
        String path = exchange.path;
        requests.add(exchange.target());
        Map<String, String> params = exchange.query;
        synchronized (this) {
            exchange.headers.put("Server", "OstecWireless");
            exchange.headers.put("Ver", version);
        }
        switch (path) {
            case "/input_0.json":
                exchange.text(200, "application/json", inputJson());
                return;
            case "/getstatus.cgi":
                exchange.text(200, "application/json", statusJson());
                return;
            case "/sysinfo.cgi":
                exchange.text(200, "application/json", sysinfoJson());
                return;
            case "/":
                break;
            default:
                exchange.text(404, "text/plain", "404: Not Found!");
                return;
        }
        String action = params.get("action");
        if ("command_ng".equals(action)) {
            String result = command(params);
            exchange.text(result == null ? 400 : 200, "text/plain", result == null ? "ERROR" : result);
        } else if ("stream".equals(action)) {
            stream(exchange);
        } else if ("snapshot".equals(action)) {
            exchange.send(200, "image/jpeg", currentJpeg());
        } else {
            exchange.text(200, "text/html", "<html><body>" + name + "</body></html>");
        }
    }

    /** Applies one command_ng; returns the new value, or null when the control is unknown. */
    private synchronized String command(Map<String, String> params) {
        int value;
        try {
            value = Integer.parseInt(params.getOrDefault("value", ""));
        } catch (NumberFormatException e) {
            return null;
        }
        if ("2".equals(params.get("group"))) {
            if (value < 0 || value >= resolutions.size()) {
                return null;
            }
            currentResolution = value;
            return String.valueOf(value);
        }
        Control control = null;
        for (Control c : controls.values()) {
            if (String.valueOf(c.id).equals(params.get("id"))) {
                control = c;
            }
        }
        if (control == null) {
            return null;
        }
        control.value = Math.max(control.min, Math.min(control.max, value));
        if (control.name.equals(IRIS)) {
            int[] answer = registers.read(control.value);
            pendingWrite = registers.isWriteCode(control.value) ? control.value : -1;
            if (answer != null) {
                controls.get(PAN).value = answer[0] * controls.get(PAN).step;
                controls.get(TILT).value = answer[1] * controls.get(TILT).step;
            }
        } else if (control.name.equals(PAN) && pendingWrite >= 0) {
            registers.write(pendingWrite, control.value / control.step, null);
            syncExposureControl();
        } else if (control.name.equals(TILT) && pendingWrite >= 0) {
            registers.write(pendingWrite, null, control.value / control.step);
        } else if (control.name.equals(EXPOSURE)) {
            registers.set(CameraRegisters.EXPOSURE, control.value);
        }
        return String.valueOf(control.value);
    }

    /** Exposure written through the mailbox (code 8) is the same setting as the Exposure (Absolute) control. */
    private void syncExposureControl() {
        if (pendingWrite == CameraRegisters.EXPOSURE) {
            Control exposure = controls.get(EXPOSURE);
            exposure.value = Math.max(exposure.min, Math.min(exposure.max, registers.get(CameraRegisters.EXPOSURE)));
        }
    }

    private synchronized String inputJson() {
        StringBuilder b = new StringBuilder("{\"controls\":[");
        boolean first = true;
        for (Control c : controls.values()) {
            if (!first) {
                b.append(',');
            }
            first = false;
            b.append("{\"name\":").append(Http.json(c.name))
                    .append(",\"id\":\"").append(c.id)
                    .append("\",\"type\":\"").append(c.max - c.min == 1 ? 2 : 1)
                    .append("\",\"min\":\"").append(c.min)
                    .append("\",\"max\":\"").append(c.max)
                    .append("\",\"step\":\"").append(c.step)
                    .append("\",\"default\":\"").append(c.def)
                    .append("\",\"value\":\"").append(c.value)
                    .append("\",\"dest\":\"0\",\"flags\":\"0\",\"group\":\"1\"}");
        }
        b.append("],\"formats\":[{\"id\":\"0\",\"name\":\"Motion-JPEG\",\"compressed\":\"true\",\"emulated\":\"false\",")
                .append("\"current\":\"true\",\"resolutions\":{");
        for (int i = 0; i < resolutions.size(); i++) {
            b.append(i == 0 ? "" : ",").append('"').append(i).append("\":\"").append(resolutions.get(i)).append('"');
        }
        b.append("},\"currentResolution\":\"").append(currentResolution)
                .append("\",\"currentFps\":\"").append(fps).append("\"}]}");
        return b.toString();
    }

    private synchronized String statusJson() {
        return "{\"ap1\":[{\"ap\":\"ap1\",\"ssid\":" + Http.json(name) + ",\"channel\":\"6\"}]}";
    }

    private synchronized String sysinfoJson() {
        return "{\"firmware_ver\":" + Http.json(wifiFirmware) + ",\"fwver\":" + Http.json(version)
                + ",\"serial\":" + Http.json(registers.serial()) + "}";
    }

    private byte[] currentJpeg() {
        int w, h, orientation;
        synchronized (this) {
            String[] wh = resolutions.get(currentResolution).split("x");
            w = Integer.parseInt(wh[0]);
            h = Integer.parseInt(wh[1]);
            orientation = controls.get(ROTATE).value;
        }
        return TestPicture.jpeg(w, h, orientation);
    }

    /** multipart/x-mixed-replace JPEG frames at the current fps (at most 10 a second) until the client leaves. */
    private void stream(Http.Exchange exchange) throws IOException {
        exchange.headers.put("Cache-Control", "no-cache");
        try (OutputStream out = exchange.stream("multipart/x-mixed-replace;boundary=" + BOUNDARY)) {
            while (running) {
                byte[] jpeg = currentJpeg();
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\nX-Timestamp: " + System.currentTimeMillis() / 1000.0 + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                int interval;
                synchronized (this) {
                    interval = Math.max(100, 1000 / Math.max(1, fps));
                }
                Thread.sleep(interval);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the camera stopped
        }
    }
}
