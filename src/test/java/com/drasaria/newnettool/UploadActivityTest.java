/*
 * Checks UploadActivity against the stations from WithStations. Each test opens a device's screen
 * with the Device and IP extras a list row would give, and waits for its read. It then checks the
 * shown version and server settings, the exact packets a save sends, and the Ambient interval
 * mapping in both directions. It also checks the menu's dashboard link and firmware upgrades,
 * including a device that resets mid-transfer. Writes are observed through the station's
 * lastWrite, so save clears it and waits for a new one.
 */
package com.drasaria.newnettool;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasaria.newnettool.Sock.UDP_sock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import device.WeatherStations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest extends WithStations {

    /** Opens the device's screen as a row of MainActivity does, and waits for the device's answer. */
    private UploadActivity open(String device) throws Exception {
        // Pauses discovery so its broadcasts and version reads stay off the stations while the
        // screen talks to one.
        UDP_sock.setNowstop(true);
        Intent intent = new Intent().putExtra("Device", device).putExtra("IP", stations.station(device).ip);
        UploadActivity up = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // up_view turning visible is taken as the sign that the screen's read has finished.
        assertTrue(Host.runUntil(() -> up.findViewById(R.id.up_view).isShown(), 5000));
        return up;
    }

    private static String text(UploadActivity up, int id) {
        return ((TextView) up.findViewById(id)).getText().toString();
    }

    private static void menu(UploadActivity up, int item) {
        up.findViewById(R.id.up_muen).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Saves, and gives back the packet that the device got. */
    private byte[] save(UploadActivity up, String device) throws Exception {
        WeatherStations.Station station = stations.station(device);
        // Cleared first so a packet left from an earlier save cannot end the wait.
        station.lastWrite = null;
        up.findViewById(R.id.btn_save).performClick();
        assertTrue(Host.runUntil(() -> station.lastWrite != null, 5000));
        return station.lastWrite;
    }

    /**
     * Narrows ints to bytes so packets can be written as 0xFF and chars; values above 127 become
     * negative bytes.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) b[i];
        }
        return out;
    }

    @Test
    public void showsTheDevicesVersionAndEachServersSavedSettings() throws Exception {
        UploadActivity up = open("EasyWeather");
        assertEquals("EasyWeather", text(up, R.id.up_dev));
        // The screen shows the version with a V in front.
        assertEquals("V1.1.2", text(up, R.id.up_ver));
        assertEquals("KEASY12", text(up, R.id.et_id));
        assertEquals("easy-pass", text(up, R.id.et_password));
        ((Spinner) up.findViewById(R.id.spinner)).setSelection(1);
        // A never-true condition just idles the looper for 200 ms, so the spinner's listener loads
        // the second server's fields.
        Host.runUntil(() -> false, 200);
        assertEquals("wceasy", text(up, R.id.et_id));
        assertEquals("wc-easy", text(up, R.id.et_password));
    }

    @Test
    public void saveWritesTheSelectedServersSettings() throws Exception {
        UploadActivity up = open("EasyWeather");
        ((EditText) up.findViewById(R.id.et_id)).setText("ab");
        ((EditText) up.findViewById(R.id.et_password)).setText("cd");
        // Write 0x21 sends each string as a length and its bytes, then auto byte 1 and a checksum:
        // 0x21+0x0A+2+0x61+0x62+2+0x63+0x64+1 = 0x1BA, low byte 0xBA.
        assertArrayEquals(bytes(0xFF, 0xFF, 0x21, 0x0A, 2, 'a', 'b', 2, 'c', 'd', 1, 0xBA), save(up, "EasyWeather"));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        ((Spinner) up.findViewById(R.id.spinner)).setSelection(1);
        Host.runUntil(() -> false, 200);
        ((EditText) up.findViewById(R.id.et_id)).setText("x");
        ((EditText) up.findViewById(R.id.et_password)).setText("");
        // The second server writes with 0x25 and sends the empty password as a lone zero length;
        // 0x25+0x07+1+0x78+0+1 = 0xA6.
        assertArrayEquals(bytes(0xFF, 0xFF, 0x25, 0x07, 1, 'x', 0, 1, 0xA6), save(up, "EasyWeather"));

        UploadActivity wh = open("WH2650");                   // no read first: the write connects
        ((EditText) wh.findViewById(R.id.et_id)).setText("k");
        ((EditText) wh.findViewById(R.id.et_password)).setText("p");
        // Here the sum 0x21+0x08+1+0x6B+1+0x70+1 = 0x107 keeps only its low byte, 0x07.
        assertArrayEquals(bytes(0xFF, 0xFF, 0x21, 0x08, 1, 'k', 1, 'p', 1, 0x07), save(wh, "WH2650"));
    }

    @Test
    public void ambientIntervalMapsToTheListAndBack() throws Exception {
        byte[][] stored = {{0}, {3}, {9}};
        int[] shown = {5, 2, 4};                                // "No Upload", "3", and "5" for a value out of range
        for (int i = 0; i < stored.length; i++) {
            // Stored before opening, so the screen's read of 0x1E returns it.
            stations.station("AMB").settings.put(0x1E, stored[i]);
            Spinner interval = (Spinner) open("AMB").findViewById(R.id.amb_spinner);
            assertEquals(shown[i], interval.getSelectedItemPosition());
        }
        UploadActivity up = open("AMB");
        Spinner interval = (Spinner) up.findViewById(R.id.amb_spinner);
        // Position 5, No Upload, is written as 0 and position 0 as 1, matching a read of 3 shown
        // at position 2; checksum 0x1F+0x04+0 = 0x23.
        interval.setSelection(5);
        assertArrayEquals(bytes(0xFF, 0xFF, 0x1F, 0x04, 0, 0x23), save(up, "AMB"));
        interval.setSelection(0);
        assertArrayEquals(bytes(0xFF, 0xFF, 0x1F, 0x04, 1, 0x24), save(up, "AMB"));
    }

    @Test
    public void wundergroundItemOpensTheDashboardOrSaysTheIdIsEmpty() throws Exception {
        UploadActivity up = open("EasyWeather");
        // With an ID stored for the first server, the item starts an ACTION_VIEW intent whose link
        // ends in that ID.
        menu(up, R.id.up_WuData);
        Intent web = shadowOf(up).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.wunderground.com/personal-weather-station/dashboard?ID=KEASY12", web.getDataString());

        UploadActivity amb = open("AMB");
        // AMB has no first-server ID, so a toast replaces the intent.
        menu(amb, R.id.up_WuData);
        assertEquals("Wunderground PWS ID is Empty.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareUpgradeDeliversTheImageOfTheDevicesTypeAndReturnsToTheList() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The phone's Wi-Fi address becomes loopback, and the app puts it in the packet it sends
        // each device. AMB's packet is checked after the loop; its checksum is
        // 0x43+0x09+127+1+0x1B+0x58 = 0x13F, so 0x3F.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        String[][] cases = {{"EasyWeather", "user1_29_112"}, {"WeatherStation", "user1_ws_212"}, {"AMB", "user1_amb_300"}};
        for (String[] c : cases) {
            WeatherStations.Station station = stations.station(c[0]);
            UploadActivity up = open(c[0]);
            menu(up, R.id.up_upgrade);
            // The upgrade counts as over once the screen starts its next activity.
            assertTrue(Host.runUntil(() -> shadowOf(up).peekNextStartedActivity() != null, 15000));
            // Each device type must receive exactly the bytes of its own raw resource image.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/" + c[1] + ".bin")), station.image);
            assertEquals("Success", ShadowToast.getTextOfLatestToast());
            Dialog progress = ShadowDialog.getLatestDialog();
            assertFalse(progress.isShowing());
            Intent back = shadowOf(up).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
            // CLEAR_TOP makes the return reuse the list screen and drop the screens above it.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        // the phone's IP in dotted order, then port 7000, high byte first
        assertArrayEquals(bytes(0xFF, 0xFF, 0x43, 0x09, 127, 0, 0, 1, 0x1B, 0x58, 0x3F), stations.station("AMB").lastWrite);

        // a device that loses power mid-upgrade resets the connection: the app stops serving it
        stations.station("EasyWeather").resets = true;
        UploadActivity up = open("EasyWeather");
        menu(up, R.id.up_upgrade);
        // Even after the reset, the screen must start an activity and close its progress dialog.
        assertTrue(Host.runUntil(() -> shadowOf(up).peekNextStartedActivity() != null, 15000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
