/*
 * Holds one ID, password and trailing auto byte for each of three upload servers, a third string
 * for the last, and an interval. The values are filled by TCP_sock's background read and later
 * read by the screens.
 */
package com.drasaria.newnettool.Sock;

/**
 * The device's upload settings as last read or written. Each screen makes its own Upload,
 * so the fields are static.
 */
public class Upload {

    /**
     * Filled from the 0x20 reply; the next pair comes from 0x24 and the three strings from 0x22.
     */
    private static String Lu_id1 = "", Lu_psw1 = "";                  // Wunderground
    private static byte Lu_auto1;
    private static String Lu_id2 = "", Lu_psw2 = "";                  // Weathercloud
    private static byte Lu_auto2;
    private static String Lu_id3 = "", Lu_psw3 = "", Lu_sanum = "";   // Weatherbug
    private static byte Lu_auto3;
    /**
     * Not clamped: any unsigned byte from the 0x1E reply is kept, and the screen shows an
     * out-of-range 9 as its last interval.
     */
    private static int Lu_ambinterval;                                // Ambient: 0 none, 1..5
    private static boolean Lu_isambver;

    public String getLu_id1() { return Lu_id1; }
    public void setLu_id1(String id) { Lu_id1 = id; }
    public String getLu_psw1() { return Lu_psw1; }
    public void setLu_psw1(String psw) { Lu_psw1 = psw; }
    public void setLu_auto1(byte auto) { Lu_auto1 = auto; }

    public String getLu_id2() { return Lu_id2; }
    public void setLu_id2(String id) { Lu_id2 = id; }
    public String getLu_psw2() { return Lu_psw2; }
    public void setLu_psw2(String psw) { Lu_psw2 = psw; }
    public void setLu_auto2(byte auto) { Lu_auto2 = auto; }

    public String getLu_id3() { return Lu_id3; }
    public void setLu_id3(String id) { Lu_id3 = id; }
    public String getLu_psw3() { return Lu_psw3; }
    public void setLu_psw3(String psw) { Lu_psw3 = psw; }
    public String getLu_sanum() { return Lu_sanum; }
    public void setLu_sanum(String sanum) { Lu_sanum = sanum; }
    public void setLu_auto3(byte auto) { Lu_auto3 = auto; }

    public int getLu_ambinterval() { return Lu_ambinterval; }
    public void setLu_ambinterval(int interval) { Lu_ambinterval = interval; }

    public void setLu_isambver(boolean isamb) { Lu_isambver = isamb; }
}
