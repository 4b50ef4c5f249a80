/*
 * Stand-in for the smart-config provisioning library that hands a waiting device the phone's Wi-Fi
 * network (no registry here serves one). Per ../shared/PROTOCOL.md it sends FF FF 11 len ssid
 * password checksum to UDP port 43210 at the broadcast address (system property
 * newnettool.broadcast, else 255.255.255.255) twice a second, for up to five seconds, until a
 * device answers.
 */
package provisioning;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class SmartConfigSender {

    /** The device that joined, as "name (IP)", or null when none answered. */
    public static String send(String ssid, String password) {
        byte[] s = ssid.getBytes(), p = password.getBytes();
        byte[] out = new byte[s.length + p.length + 7];
        out[0] = out[1] = (byte) 0xFF;
        out[2] = 0x11;
        out[3] = (byte) (out.length - 2);
        out[4] = (byte) s.length;
        System.arraycopy(s, 0, out, 5, s.length);
        out[5 + s.length] = (byte) p.length;
        System.arraycopy(p, 0, out, 6 + s.length, p.length);
        int sum = 0;
        for (int i = 2; i < out.length - 1; i++) {
            sum += out[i] & 0xFF;
        }
        out[out.length - 1] = (byte) sum;
        InetSocketAddress to = new InetSocketAddress(System.getProperty("newnettool.broadcast", "255.255.255.255"), 43210);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            byte[] b = new byte[256];
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                socket.send(new DatagramPacket(out, out.length, to));
                try {
                    DatagramPacket in = new DatagramPacket(b, b.length);
                    socket.receive(in);
                    if (b[2] == 0x11 && in.getLength() >= 16 + b[14]) {
                        return new String(b, 15, b[14]) + " (" + (b[10] & 0xFF) + "." + (b[11] & 0xFF) + "."
                                + (b[12] & 0xFF) + "." + (b[13] & 0xFF) + ")";
                    }
                } catch (SocketTimeoutException e) {
                    // none answered yet
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
