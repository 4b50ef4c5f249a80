/*
 * Holds firmware version strings for several device types plus a return flag. TCP_sock writes the
 * device version from its reader thread, and the screens read it back through their own instances.
 */
package com.drasaria.newnettool.Sock;

/**
 * Values that the screens share: each makes its own Livedata, so the fields are static.
 * A version of "--" is unknown.
 */
public class Livedata {

    /**
     * Holds the version string from the 0x50 reply, or "--" when that string is empty.
     */
    private static String ver_device = "--";
    /**
     * Reset to false by the test host before each fresh MainActivity launch.
     */
    private static boolean ver_returnroot = false;
    private static String ver_amb = "--";
    private static String ver_easyweather = "--";
    private static String ver_weaterstion = "--";
    private static String ver_wh2650 = "--";
    private static String ver_wh2660 = "--";

    public String getVer_device() { return ver_device; }
    public void setVer_device(String ver) { ver_device = ver; }

    public boolean isVer_returnroot() { return ver_returnroot; }
    public void setVer_returnroot(boolean returnroot) { ver_returnroot = returnroot; }

    public String getVer_amb() { return ver_amb; }
    public void setVer_amb(String ver) { ver_amb = ver; }

    public String getVer_easyweather() { return ver_easyweather; }
    public void setVer_easyweather(String ver) { ver_easyweather = ver; }

    public String getVer_weaterstion() { return ver_weaterstion; }
    public void setVer_weaterstion(String ver) { ver_weaterstion = ver; }

    public String getVer_wh2650() { return ver_wh2650; }
    public void setVer_wh2650(String ver) { ver_wh2650 = ver; }

    public String getVer_wh2660() { return ver_wh2660; }
    public void setVer_wh2660(String ver) { ver_wh2660 = ver; }
}
