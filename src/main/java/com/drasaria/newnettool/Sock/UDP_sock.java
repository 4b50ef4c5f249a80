package com.drasaria.newnettool.Sock;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device discovery (../shared/PROTOCOL.md): broadcasts FF FF 12 03 15 about once a second, collects
 * the answers and reads each new device's version, one at a time, through tcpsk; the handler's
 * message 2 then hands the version to setItemmap. The broadcast address is the system property
 * newnettool.broadcast, else the ip given. One instance discovers at a time: one made while
 * discovery is stopped (a device screen's) only serves to resume it.
 */
public class UDP_sock {

    private static volatile boolean nowstop = false;
    private static UDP_sock running;

    public TCP_sock tcpsk;
    public volatile boolean getverisok = false;

    private final Handler handler;
    private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    private final Map<String, String[]> found = new LinkedHashMap<String, String[]>();   // MAC: device, IP
    private DatagramSocket socket;
    private volatile boolean isend = false;
    private String strvip, strvdev, strvmac;

    public UDP_sock(String ip, int port, Handler handler) {
        this.handler = handler;
        if (nowstop) {
            return;
        }
        synchronized (UDP_sock.class) {
            if (running != null) {
                running.endsock();
            }
            running = this;
        }
        final InetSocketAddress to = new InetSocketAddress(System.getProperty("newnettool.broadcast", ip), port);
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(200);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                discover(to);
            }
        }).start();
    }

    private void discover(InetSocketAddress to) {
        byte[] ask = {(byte) 0xFF, (byte) 0xFF, 0x12, 0x03, 0x15};
        byte[] buf = new byte[256];
        long last = 0;
        while (!isend) {
            try {
                if (!nowstop && System.currentTimeMillis() - last >= 1000) {
                    last = System.currentTimeMillis();
                    socket.send(new DatagramPacket(ask, ask.length, to));
                }
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                answer(buf, p.getLength());
            } catch (SocketTimeoutException e) {
                // no answer in this turn
            } catch (IOException e) {
                if (!isend) {
                    e.printStackTrace();
                }
            }
            if (!nowstop && !getverisok) {
                readnext();
            }
        }
    }

    /** FF FF 12 len MAC(6) IP(4) name checksum */
    private synchronized void answer(byte[] b, int n) {
        if (n < 16 || b[2] != 0x12 || n < 16 + (b[14] & 0xFF)) {
            return;
        }
        String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", b[4], b[5], b[6], b[7], b[8], b[9]);
        String ip = (b[10] & 0xFF) + "." + (b[11] & 0xFF) + "." + (b[12] & 0xFF) + "." + (b[13] & 0xFF);
        found.put(mac, new String[]{new String(b, 15, b[14] & 0xFF), ip});
    }

    private HashMap<String, Object> row(String mac) {
        for (HashMap<String, Object> m : rows) {
            if (mac.equals(m.get("MAC"))) {
                return m;
            }
        }
        return null;
    }

    private synchronized void readnext() {
        for (Map.Entry<String, String[]> d : found.entrySet()) {
            if (row(d.getKey()) == null) {
                getverisok = true;
                strvmac = d.getKey();
                strvdev = d.getValue()[0];
                strvip = d.getValue()[1];
                tcpsk = new TCP_sock(strvip, 45000, handler);
                tcpsk.Start_readdata();
                return;
            }
        }
    }

    /** Adds or updates the device's row, and frees the next version read. */
    public synchronized void setItemmap(String ip, String dev, String mac, String ver) {
        HashMap<String, Object> m = row(mac);
        if (m == null) {
            m = new HashMap<String, Object>();
            rows.add(m);
        }
        m.put("Device", dev);
        m.put("IP", ip);
        m.put("MAC", mac);
        m.put("Ver", ver);
        getverisok = false;
    }

    public synchronized ArrayList<HashMap<String, Object>> getItemlist() {
        return new ArrayList<HashMap<String, Object>>(rows);
    }

    public synchronized String getStrvip() {
        return strvip;
    }

    public synchronized String getStrvdev() {
        return strvdev;
    }

    public synchronized String getStrvmac() {
        return strvmac;
    }

    /** Stops or resumes discovery, in every instance. */
    public static void setNowstop(boolean stop) {
        nowstop = stop;
    }

    public void endsock() {
        isend = true;
        if (socket != null) {
            socket.close();
        }
        if (tcpsk != null) {
            tcpsk.endsock();
        }
    }
}
