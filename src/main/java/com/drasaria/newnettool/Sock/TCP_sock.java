/*
 * Keeps one lazily opened socket per instance, shared by tcp_send, request and endsock.
 * Start_readdata runs on its own thread: it connects, asks for the version with command 0x50 and
 * stores it in Livedata, then, if isupmk_ii is set, reads three servers' settings and an interval
 * into Upload. request sends a five-byte read frame and cuts the reply down to its payload, which
 * strings splits into length-prefixed strings. endobject only silences the handler; endsock closes
 * the socket, so a read blocked in request throws and the thread ends through its catch.
 */
package com.drasaria.newnettool.Sock;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A device's TCP link (../shared/PROTOCOL.md): reads its firmware version and upload settings,
 * and sends the writes. Start_readdata sends the handler 2 when done, 1 when the device can't be reached.
 */
public class TCP_sock {

    private final String ip;
    private final int port;
    private final Handler handler;
    private volatile Socket socket;
    private boolean isupmk_ii = false;
    private volatile boolean istcpworking = false;
    private volatile boolean isend = false;
    private DataToString ds = new DataToString();

    public TCP_sock(String ip, int port, Handler handler) {
        this.ip = ip;
        this.port = port;
        this.handler = handler;
    }

    public void setIsupmk_ii(boolean isupmk_ii) {
        this.isupmk_ii = isupmk_ii;
    }

    public boolean getIstcpworking() {
        return istcpworking;
    }

    public void setIstcpworking(boolean istcpworking) {
        this.istcpworking = istcpworking;
    }

    /**
     * Connects only when no socket is open, with a three-second limit on connecting and on each
     * read, so a silent device ends in SocketTimeoutException.
     */
    private synchronized OutputStream connect() throws IOException {
        if (socket == null || socket.isClosed()) {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(ip, port), 3000);
            s.setSoTimeout(3000);
            socket = s;
        }
        return socket.getOutputStream();
    }

    /**
     * Any IOException from connecting or writing is printed here and not passed on to the caller.
     */
    public synchronized void tcp_send(byte[] data, int len) {
        try {
            connect().write(data, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Sends the read command cmd and gives back the payload of the device's answer. */
    private byte[] request(int cmd) throws IOException {
        // The checksum covers only the command and length bytes: for 0x50 it is 0x50+3 = 0x53.
        byte[] data = {(byte) 0xFF, (byte) 0xFF, (byte) cmd, 3, 0};
        data[4] = (byte) ds.checksum(data, 4);
        tcp_send(data, data.length);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[4];
        in.readFully(head);
        // The length byte counts from the command through the checksum, so len-2 bytes follow the
        // four-byte head; for 0x0A that is 8, and cutting the trailing checksum leaves a 7-byte
        // payload.
        byte[] rest = new byte[(head[3] & 0xFF) - 2];
        in.readFully(rest);
        return Arrays.copyOf(rest, rest.length - 1);
    }

    /** The first n strings of a payload, each a length byte and its bytes. */
    private static String[] strings(byte[] payload, int n) {
        String[] s = new String[n];
        for (int i = 0, pos = 0; i < n; i++) {
            // For 2 a b 2 c d 1 and n=2 this gives "ab" and "cd"; the remaining trailing byte is
            // what callers read as the auto flag.
            int len = payload[pos] & 0xFF;
            s[i] = new String(payload, pos + 1, len);
            pos += len + 1;
        }
        return s;
    }

    public void Start_readdata() {
        istcpworking = true;
        isend = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connect();
                    byte[] p = request(0x50);
                    // A payload of one byte or less, or a zero-length string, counts as no
                    // version.
                    String ver = p.length > 1 ? strings(p, 1)[0] : "";
                    new Livedata().setVer_device(ver.length() > 0 ? ver : "--");
                    if (isupmk_ii && !isend) {
                        Upload gup = new Upload();
                        p = request(0x20);
                        String[] s = strings(p, 2);
                        gup.setLu_id1(s[0]);
                        gup.setLu_psw1(s[1]);
                        gup.setLu_auto1(p[p.length - 1]);
                        p = request(0x24);
                        s = strings(p, 2);
                        gup.setLu_id2(s[0]);
                        gup.setLu_psw2(s[1]);
                        gup.setLu_auto2(p[p.length - 1]);
                        p = request(0x22);
                        s = strings(p, 3);
                        gup.setLu_id3(s[0]);
                        gup.setLu_psw3(s[1]);
                        gup.setLu_sanum(s[2]);
                        gup.setLu_auto3(p[p.length - 1]);
                        // This reply's payload is a single byte, read unsigned as 0 to 255.
                        gup.setLu_ambinterval(request(0x1E)[0] & 0xFF);
                    }
                    if (!isend) {
                        handler.sendEmptyMessage(2);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isend) {
                        handler.sendEmptyMessage(1);
                    }
                }
                istcpworking = false;
            }
        }).start();
    }

    /** Stops the background read: its result is no longer sent. */
    public void endobject() {
        isend = true;
    }

    public void endsock() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
