/*
 * Stand-in for the weather-station devices that the app finds and configures: a device is not
 * rebuilt. It follows ../shared/PROTOCOL.md on this machine only: discovery (0x12) and smart config
 * (0x11) on UDP 127.0.0.1:43210, each device on TCP port 45000 at its own loopback address. It keeps
 * each device's firmware version and server settings, answers the reads, stores and prints the
 * writes, and on 0x43 pulls the firmware image it asks for from the app.
 * Run alone: java stubs/device/WeatherStations.java   (the tests and the start example start it themselves)
 */
package device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherStations {

    public static final int UDP_PORT = 43210, TCP_PORT = 45000;

    /** One device: its settings are kept as the payloads of the read commands (0x20, 0x22, 0x24, 0x1E). */
    public static class Station {
        public final String name, ip;
        public final byte[] mac;
        public final String version;
        public final Map<Integer, byte[]> settings = new HashMap<>();
        public volatile boolean waiting;        // waits for smart config: answers no discovery
        public volatile String network;         // the Wi-Fi network that smart config gave it
        public volatile byte[] lastWrite;       // the last write packet, whole
        public volatile byte[] image;           // the last firmware image it pulled
        public volatile boolean resets;         // loses power after the first block of an upgrade
        boolean wantsUser1 = true;
        ServerSocket server;

        Station(int n, String name, String version, String wu, String wc, String wb, int interval) {
            this.name = name;
            this.ip = "127.0.0." + n;
            this.mac = new byte[]{0x02, 0x00, 0x00, 0x00, 0x00, (byte) n};
            this.version = version;
            settings.put(0x20, strings(1, wu.split(",", -1)));
            settings.put(0x24, strings(1, wc.split(",", -1)));
            settings.put(0x22, strings(1, wb.split(",", -1)));
            settings.put(0x1E, new byte[]{(byte) interval});
        }
    }

    public final List<Station> stations = new ArrayList<>();
    private final DatagramSocket udp;
    private volatile boolean stopped;

    public static WeatherStations start() throws IOException {
        return new WeatherStations();
    }

    private WeatherStations() throws IOException {
        stations.add(new Station(1, "WH2650", "WH2650V1.4.0", "KWH2650,wh-pass", "wc2650,wc-pass", "wb1,wb-pass,77", 1));
        stations.add(new Station(2, "EasyWeather", "EasyWeatherV1.1.2", "KEASY12,easy-pass", "wceasy,wc-easy", ",,", 2));
        stations.add(new Station(3, "AMB", "AMBV3.0.0", ",", ",", ",,", 3));
        stations.add(new Station(4, "WeatherStation", "WeatherStationV2.1.2", "KWS4,ws-pass", ",", ",,", 5));
        stations.add(new Station(6, "RainGauge", "RainGaugeV1.0.0", ",", ",", ",,", 1));   // a type the app doesn't know
        Station fresh = new Station(5, "WH2660", "WH2660V1.0.0", ",", ",", ",,", 0);
        fresh.waiting = true;
        stations.add(fresh);
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", UDP_PORT));
        for (Station s : stations) {
            s.server = new ServerSocket();
            s.server.setReuseAddress(true);
            s.server.bind(new InetSocketAddress(s.ip, TCP_PORT));
            background(() -> accept(s));
        }
        background(this::discovery);
    }

    public Station station(String name) {
        for (Station s : stations) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        throw new IllegalArgumentException(name);
    }

    public void stop() throws IOException {
        stopped = true;
        udp.close();
        for (Station s : stations) {
            s.server.close();
        }
    }

    private static void background(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Length-prefixed strings, then the given trailing bytes. */
    static byte[] strings(int trailing, String... s) {
        List<Byte> out = new ArrayList<>();
        for (String x : s) {
            byte[] bytes = x.getBytes();
            out.add((byte) bytes.length);
            for (byte b : bytes) {
                out.add(b);
            }
        }
        byte[] b = new byte[out.size() + trailing];
        for (int i = 0; i < out.size(); i++) {
            b[i] = out.get(i);
        }
        if (trailing > 0) {
            b[b.length - 1] = 1;       // auto upload on
        }
        return b;
    }

    static byte[] packet(int cmd, byte[] payload) {
        byte[] p = new byte[payload.length + 5];
        p[0] = p[1] = (byte) 0xFF;
        p[2] = (byte) cmd;
        p[3] = (byte) (p.length - 2);
        System.arraycopy(payload, 0, p, 4, payload.length);
        p[p.length - 1] = (byte) sum(p, p.length - 1);
        return p;
    }

    static int sum(byte[] p, int end) {
        int sum = 0;
        for (int i = 2; i < end; i++) {
            sum += p[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    private void discovery() {
        byte[] buf = new byte[256];
        while (!stopped) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                int cmd = buf[2];
                String ssid = null;
                if (cmd == 0x11) {
                    ssid = new String(buf, 5, buf[4]);
                    String password = new String(buf, 6 + buf[4], buf[5 + buf[4]]);
                    System.out.println("smart config: network " + ssid + ", password " + password);
                }
                for (Station s : stations) {
                    if (cmd == 0x12 && !s.waiting || cmd == 0x11 && s.waiting) {
                        if (cmd == 0x11) {
                            s.waiting = false;
                            s.network = ssid;
                            System.out.println(s.name + " joined " + s.network);
                        }
                        byte[] name = s.name.getBytes();
                        byte[] payload = new byte[11 + name.length];
                        System.arraycopy(s.mac, 0, payload, 0, 6);
                        System.arraycopy(InetAddress.getByName(s.ip).getAddress(), 0, payload, 6, 4);
                        payload[10] = (byte) name.length;
                        System.arraycopy(name, 0, payload, 11, name.length);
                        byte[] out = packet(cmd, payload);
                        udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                if (!stopped) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void accept(Station s) {
        while (!stopped) {
            try {
                Socket c = s.server.accept();
                background(() -> serve(s, c));
            } catch (IOException e) {
                if (!stopped) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Station s, Socket c) {
        try (Socket sock = c) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                byte[] p = new byte[4];
                in.readFully(p);
                byte[] whole = new byte[(p[3] & 0xFF) + 2];
                System.arraycopy(p, 0, whole, 0, 4);
                in.readFully(whole, 4, whole.length - 4);
                int cmd = whole[2] & 0xFF;
                if ((p[0] & p[1] & 0xFF) != 0xFF || sum(whole, whole.length - 1) != (whole[whole.length - 1] & 0xFF)) {
                    System.out.println(s.name + ": bad packet " + hex(whole));
                    continue;
                }
                byte[] payload = java.util.Arrays.copyOfRange(whole, 4, whole.length - 1);
                if (cmd == 0x50) {
                    out.write(packet(cmd, strings(0, s.version)));
                } else if (s.settings.containsKey(cmd)) {
                    out.write(packet(cmd, s.settings.get(cmd)));
                } else if (s.settings.containsKey(cmd - 1) || cmd == 0x43) {
                    System.out.println(s.name + " got write " + hex(whole));
                    s.lastWrite = whole;
                    out.write(packet(cmd, new byte[]{0}));
                    if (cmd == 0x43) {
                        String phone = (payload[0] & 0xFF) + "." + (payload[1] & 0xFF) + "." + (payload[2] & 0xFF) + "." + (payload[3] & 0xFF);
                        int port = (payload[4] & 0xFF) << 8 | payload[5] & 0xFF;
                        background(() -> upgrade(s, phone, port));
                    } else {
                        s.settings.put(cmd - 1, payload);
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /** Pulls the image it wants from the app's server: user1.bin or user2.bin, taking turns. */
    private void upgrade(Station s, String phone, int port) {
        Socket c = null;
        for (int tries = 0; c == null && tries < 30; tries++) {
            try {
                c = new Socket(phone, port);
            } catch (IOException e) {
                sleep(100);                      // the app's server may not listen yet
            }
        }
        if (c == null) {
            System.out.println(s.name + ": no upgrade server at " + phone + ":" + port);
            return;
        }
        String want = s.wantsUser1 ? "user1.bin" : "user2.bin";
        try (Socket sock = c) {
            sock.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            out.write(want.getBytes());
            byte[] l = new byte[4];
            in.readFully(l);
            int length = (l[0] & 0xFF) | (l[1] & 0xFF) << 8 | (l[2] & 0xFF) << 16 | (l[3] & 0xFF) << 24;
            byte[] image = new byte[Math.max(length, 1024)];
            out.write("start".getBytes());
            in.readFully(image, 0, 1024);
            if (s.resets) {
                sock.setSoLinger(true, 0);       // the close resets the connection
                System.out.println(s.name + " lost power during the upgrade");
                return;
            }
            int got = Math.min(1024, length);
            while (got < length) {
                out.write("continue".getBytes());
                int n = Math.min(1024, length - got);
                in.readFully(image, got, n);
                got += n;
            }
            out.write("end".getBytes());
            s.image = java.util.Arrays.copyOf(image, length);
            s.wantsUser1 = !s.wantsUser1;
            System.out.printf("%s pulled %s: %d bytes, sum %d%n", s.name, want, length, sumAll(s.image));
        } catch (IOException e) {
            System.out.println(s.name + ": upgrade broke off: " + e);
        }
    }

    private static long sumAll(byte[] b) {
        long sum = 0;
        for (byte x : b) {
            sum += x & 0xFF;
        }
        return sum;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X ", x));
        }
        return sb.toString().trim();
    }

    public static void main(String[] args) throws Exception {
        WeatherStations w = start();
        for (Station s : w.stations) {
            System.out.println(s.name + " at " + s.ip + ":" + TCP_PORT + ", " + s.version + (s.waiting ? ", waiting for smart config" : ""));
        }
        System.out.println("discovery on udp 127.0.0.1:" + UDP_PORT + "; Ctrl-C ends");
        Thread.currentThread().join();
    }
}
