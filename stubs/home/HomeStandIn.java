/*
 * Keeps one demo home's outputs, mode, temperature, fan, night mode and pulse counter in memory,
 * and answers from them on two loopback listeners. One is an HTTP server: its form-encoded POSTs
 * under appliedhome_cloud/ are decoded and passed to answer, keyed by the last path segment. The
 * other is a TCP socket, where a daemon thread per connection reads fixed 65-byte packets and
 * hands them to command. Both paths and the public accessors lock on this object, so a change made
 * through one side shows in a status read through the other. The status bytes are packed from the
 * outputs array by status, which also moves the pulse counter on by the number of outputs switched
 * on at each call, so two reads in a row can differ. reset runs before either listener starts, and
 * when 0 is passed the bound ports can be read back with httpPort and controllerPort.
 */
package home;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the two outside parties the app talks to, which can't be had here: the home server
 * (HTTP POSTs to appliedhome_cloud/*.php, JSON back) and the home controller (TCP, 65-byte
 * packets, byte 0 the command). It is not either of them: it holds one demo home in memory and
 * computes every answer from that state, so an output switched through one side shows through the
 * other. JDK only; both sides listen on the loopback address.
 *
 * Run by hand: java stubs/home/HomeStandIn.java HTTP_PORT CONTROLLER_PORT
 */
public class HomeStandIn {

    public static final String LOOPBACK = "127.0.0.1";
    public static final String USER = "9876543210";
    public static final String GONE = "User does not exist";
    public static final int ROOM = 7;
    public static final String FACTOR = "0.5";

    private final HttpServer http;
    private final ServerSocket controller;

    private String password;
    private boolean userKnown;
    private final boolean[] outputs = new boolean[240];
    /** The room's operating mode: 2 shows the sensor icon. */
    private int mode;
    private int temperature, fan, nightMode, pulses, connections;

    public static void main(String[] args) throws IOException {
        HomeStandIn home = new HomeStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("server http://" + LOOPBACK + ":" + home.httpPort() + "/appliedhome_cloud/, controller "
                + LOOPBACK + ":" + home.controllerPort() + ", user " + USER + " password 1234");
    }

    /** Listens on the given ports, 0 for free ones. */
    public HomeStandIn(int httpPort, int controllerPort) throws IOException {
        reset();
        InetAddress loopback = InetAddress.getByName(LOOPBACK);
        controller = new ServerSocket(controllerPort, 50, loopback);
        Thread accept = new Thread(this::acceptControllerClients, "controller");
        accept.setDaemon(true);
        accept.start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/appliedhome_cloud/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int controllerPort() {
        return controller.getLocalPort();
    }

    /** Back to the demo home: the user with password 1234, output 20 on, mode 2, 24 °C, fan 2. */
    public synchronized void reset() {
        password = "1234";
        userKnown = true;
        Arrays.fill(outputs, false);
        outputs[20] = true;
        mode = 2;
        temperature = 24;
        fan = 2;
        nightMode = 0;
        pulses = 100;
    }

    /** The server drops the user and its room. */
    public synchronized void forgetUser() {
        userKnown = false;
    }

    public synchronized String password() {
        return password;
    }

    public synchronized boolean output(int number) {
        return outputs[number];
    }

    public synchronized void setOutput(int number, boolean on) {
        outputs[number] = on;
    }

    /** The controller's operating mode changes, as it does when set on the controller itself. */
    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized int temperature() {
        return temperature;
    }

    public synchronized int fan() {
        return fan;
    }

    public synchronized int nightMode() {
        return nightMode;
    }

    /** Controller connections that are open now. */
    public synchronized int connections() {
        return connections;
    }

    public synchronized int outputsOn() {
        int on = 0;
        for (boolean output : outputs) {
            on += output ? 1 : 0;
        }
        return on;
    }

    // ---- the server ----

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        byte[] reply = answer(page, form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    synchronized String answer(String page, Map<String, String> form) {
        switch (page) {
            case "checkuser.php":
                return "{\"error\":" + !isUser(form.get("username")) + "}";
            case "getdata.php":
                return isUser(form.get("uname")) ? homeData() : "{\"error\":true,\"error_msg\":\"Unknown user\"}";
            case "login.php":
                return "{\"error\":false,\"msg\":\"" + (isUser(form.get("uname")) ? "Welcome" : GONE) + "\"}";
            case "setpassword.php":
                if (!isUser(form.get("username"))) {
                    return "{\"error\":true,\"error_msg\":\"Unknown user\"}";
                }
                password = form.get("newpassword");
                return "{\"error\":false}";
            default:
                break;
        }
        if (!isRoom(form.get("room_pk"))) {
            return "{\"error\":true,\"msg\":\"" + GONE + "\"}";
        }
        switch (page) {
            case "getstatus.php":
            case "getstatus_action.php":
                byte[] s = status();
                StringBuilder user = new StringBuilder();
                int[][] words = {{0, 1}, {2, 3}, {4}, {5, 6}, {7, 8}, {9}, {10, 11}, {12, 13}, {14}};
                for (int[] word : words) {
                    int value = s[word[0]] & 0xFF;
                    if (word.length == 2) {
                        value |= (s[word[1]] & 0xFF) << 8;
                    }
                    user.append(value).append(',');
                }
                user.append(temperature).append(',').append(fan).append(',').append(pulses).append(',')
                        .append(mode).append(',').append(nightMode);
                return "{\"error\":false,\"user\":\"" + user + "\"}";
            case "setIO.php":
                outputs[Integer.parseInt(form.get("op_no"))] = "1".equals(form.get("action"));
                return "{\"error\":false,\"user\":\"done\"}";
            case "turnoffall.php":
                Arrays.fill(outputs, false);
                return "{\"error\":false}";
            case "Nightmode.php":
                nightMode = "1".equals(form.get("action")) ? 1 : 0;
                return "{\"error\":false}";
            case "gettemp.php":
                return "{\"error\":false,\"user\":\"" + temperature + "," + fan + "\"}";
            case "settemp.php":
                temperature = Integer.parseInt(form.get("temperature"));
                fan = Integer.parseInt(form.get("fanspeed"));
                return "{\"error\":false}";
            default:
                return "{\"error\":true,\"msg\":\"No such page\"}";
        }
    }

    private boolean isUser(String name) {
        return userKnown && USER.equals(name);
    }

    private boolean isRoom(String roomPk) {
        return userKnown && String.valueOf(ROOM).equals(roomPk);
    }

    /** The six tables of the demo home, with the keys Config_Activity reads. */
    private String homeData() {
        String rooms = "[{\"roomno\":\"101\",\"ipaddress\":\"" + LOOPBACK + "\",\"socketid\":\"\",\"portid\":\""
                + controllerPort() + "\",\"floor\":\"1\",\"thermostat_type\":\"2\",\"temperature_type\":\"0\","
                + "\"thermostat_id\":\"513\",\"cut_off_interval\":\"30\",\"mode\":\"" + mode + "\","
                + "\"energy_conversion_factor\":\"" + FACTOR + "\"}]";
        String images = "[{\"room_img_pk\":\"11\",\"slideno\":\"1\",\"side\":\"Hall\",\"icon_name\":\"hall\"},"
                + "{\"room_img_pk\":\"12\",\"slideno\":\"2\",\"side\":\"Bedroom\",\"icon_name\":\"bedroom\"}]";
        String hotspots = "[" + hotspot(11, 3, "Light", "light", 1) + "," + hotspot(11, 20, "Fan", "fan", 2) + ","
                + hotspot(11, 133, "Lamp", "light", 3) + "," + hotspot(11, 218, "Socket", "socket", 4) + ","
                + hotspot(12, 218, "Socket", "socket", 1) + "]";
        String keypads = "[" + keypad(1, 1, 1, 70001, 3, 20) + "," + keypad(2, 2, 2, 70002, 133, 218) + "]";
        return "{\"error\":false,\"users\":[{\"username\":\"" + USER + "\",\"createddate\":\"2026-01-01 00:00:00\","
                + "\"usrpassword\":\"" + password + "\",\"room_fk\":\"" + ROOM + "\"}],\"rooms\":" + rooms
                + ",\"room_images\":" + images + ",\"hotspots\":" + hotspots + ",\"keypad_settings\":" + keypads
                + ",\"energy_consumption\":[{\"prev_wh\":\"0\",\"datetime\":\"0\"}]}";
    }

    private static String hotspot(int image, int output, String name, String icon, int sno) {
        return "{\"room_img_pk\":\"" + image + "\",\"output_no\":\"" + output + "\",\"op_name\":\"" + name
                + "\",\"icon_name\":\"" + icon + "\",\"sno\":\"" + sno + "\"}";
    }

    /** A keypad whose first two keys drive the two outputs; the others hold 40, no output. */
    private static String keypad(int type, int commType, int number, long id, int first, int second) {
        StringBuilder row = new StringBuilder("{");
        for (int key = 1; key <= 8; key++) {
            int output = key == 1 ? first : key == 2 ? second : 40;
            row.append("\"output_no_").append(key).append("\":\"").append(output).append("\",");
        }
        return row + "\"keypad_count\":\"1\",\"keypad_type\":\"" + type + "\",\"comm_type\":\"" + commType
                + "\",\"keypad_id\":\"" + id + "\",\"keypad_no\":\"" + number + "\",\"noofkeys\":\"2\"}";
    }

    // ---- the controller ----

    private void acceptControllerClients() {
        while (true) {
            try {
                Socket client = controller.accept();
                synchronized (this) {
                    connections++;
                }
                Thread talk = new Thread(() -> talk(client), "controller client");
                talk.setDaemon(true);
                talk.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void talk(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] packet = new byte[65];
            while (true) {
                in.readFully(packet);
                byte[] reply = command(packet);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            synchronized (this) {
                connections--;
            }
        }
    }

    /** Acts on one packet; returns the reply packet, or null for the commands that get none. */
    synchronized byte[] command(byte[] packet) {
        int cmd = packet[0] & 0xFF;
        byte[] reply = new byte[65];
        reply[0] = packet[0];
        switch (cmd) {
            case 0x0A:
                outputs[packet[3] & 0xFF] = packet[4] == 1;
                // the status follows
            case 0x02:
                System.arraycopy(status(), 0, reply, 1, 64);
                return reply;
            case 0x03:
                Arrays.fill(outputs, false);
                return null;
            case 0x08:
                nightMode = packet[2];
                return null;
            case 0x0D:
                // data byte 4 on: type 4, the thermostat id (4 bytes), fan, temperature
                fan = packet[10];
                temperature = packet[11];
                return null;
            default:
                return reply;
        }
    }

    /**
     * The 64 status bytes. Each reading moves the pulse counter on by the number of outputs on.
     */
    private byte[] status() {
        int[][] banks = {{0, 0}, {16, 2}, {100, 5}, {116, 7}, {200, 10}, {216, 12}};
        int[][] bytes = {{32, 4}, {132, 9}, {232, 14}};
        byte[] s = new byte[64];
        for (int[] bank : banks) {
            int word = bits(bank[0], 16);
            s[bank[1]] = (byte) word;
            s[bank[1] + 1] = (byte) (word >> 8);
        }
        for (int[] bank : bytes) {
            s[bank[1]] = (byte) bits(bank[0], 8);
        }
        pulses = (pulses + outputsOn()) & 0xFFFF;
        s[19] = (byte) (pulses >> 8);
        s[20] = (byte) pulses;
        s[22] = (byte) mode;
        s[23] = (byte) nightMode;
        s[24] = (byte) fan;
        s[26] = (byte) temperature;
        return s;
    }

    private int bits(int first, int count) {
        int word = 0;
        for (int k = 0; k < count; k++) {
            if (outputs[first + k]) {
                word |= 1 << k;
            }
        }
        return word;
    }
}
