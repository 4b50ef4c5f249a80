/*
 * Drives MainActivity under Robolectric against the stations that WithStations provides. The tests
 * check the rows discovery builds and where an upgrade is offered, the extras a row hands to
 * UploadActivity, and the popup path to the registration screen. A full smart-config run is also
 * checked: its newly joined device must appear in the list once the config screen is left.
 * Host.runUntil idles the main looper while background threads work, so results from those threads
 * are awaited rather than read at once.
 */
package com.drasaria.newnettool;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStations {

    /**
     * Waits up to 20 seconds for exactly this many rows; a list that stays short or overshoots
     * fails.
     */
    private MainActivity listed(int rows) throws Exception {
        MainActivity main = Host.startMain();
        assertTrue(Host.runUntil(() -> Host.rows(main).size() == rows, 20000));
        return main;
    }

    /**
     * Skips started intents that carry no component and asserts that the first one that does
     * targets screen; an empty queue gives null and the test fails.
     */
    private static Intent next(MainActivity main, Class<?> screen) {
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent.getComponent() == null);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsDevicesAndOffersUpgradeOnlyWhereVerTxtIsNewer() throws Exception {
        assertEquals(Arrays.asList(
                "WH2650 | MAC: 02:00:00:00:00:01 | IP: 127.0.0.1 | Firmware: 1.4.0 | Upgrade: 1.5.2",
                "EasyWeather | MAC: 02:00:00:00:00:02 | IP: 127.0.0.2 | Firmware: 1.1.2 | Upgrade: 1.2.0",
                "AMB | MAC: 02:00:00:00:00:03 | IP: 127.0.0.3 | Firmware: 3.0.0 | ",
                "WeatherStation | MAC: 02:00:00:00:00:04 | IP: 127.0.0.4 | Firmware: 2.1.2 | ",
                "RainGauge | MAC: 02:00:00:00:00:06 | IP: 127.0.0.6 | Firmware: 1.0.0 | "),
                Host.rows(listed(5)));
    }

    @Test
    public void rowsOpenTheDeviceScreenWithTheirExtras() throws Exception {
        MainActivity main = listed(5);
        ListView list = (ListView) main.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        Intent wh = next(main, UploadActivity.class);
        assertEquals(Arrays.asList("WH2650", "127.0.0.1", "02:00:00:00:00:01", "1.4.0", "1.5.2"), Arrays.asList(
                wh.getStringExtra("Device"), wh.getStringExtra("IP"), wh.getStringExtra("MAC"),
                wh.getStringExtra("Ver"), wh.getStringExtra("DLVer")));
        // AMB's row has no upgrade, yet it still opens UploadActivity with its own IP.
        list.performItemClick(null, 2, 0);
        assertEquals("127.0.0.3", next(main, UploadActivity.class).getStringExtra("IP"));
    }

    @Test
    public void regItemOpensRegScreen() throws Exception {
        MainActivity main = Host.startMain();
        main.findViewById(R.id.main_reg).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the op_Reg item instead of tapping the shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.op_Reg));
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, next(main, RegActivity.class)).setup().get();
        reg.onBackPressed();
        assertTrue(reg.isFinishing());
    }

    @Test
    public void smartConfigGivesTheWaitingDeviceTheNetworkAndDiscoveryFindsIt() throws Exception {
        MainActivity main = listed(5);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        // Set before the config screen is built, because that screen reads the SSID once in
        // onCreate.
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(MainActivity.WIFI_SERVICE)).setConnectionInfo(wifi);
        main.findViewById(R.id.button).performClick();
        SmartConfigActivity sc = Robolectric.buildActivity(SmartConfigActivity.class, next(main, SmartConfigActivity.class)).setup().get();
        TextView result = (TextView) sc.findViewById(R.id.sc_result);
        ((EditText) sc.findViewById(R.id.sc_password)).setText("secret");
        sc.findViewById(R.id.sc_confirm).performClick();
        assertTrue(Host.runUntil(() -> result.getText().toString().startsWith("Device joined"), 6000));
        assertEquals("Device joined: WH2660 (127.0.0.5)", result.getText().toString());
        // The station keeps the network name that the send gave it.
        assertEquals("HomeNet", stations.station("WH2660").network);

        sc.findViewById(R.id.sc_confirm).performClick();       // no device waits any more
        assertTrue(Host.runUntil(() -> result.getText().toString().equals("No device answered"), 8000));

        // Back clears the stop flag, so discovery resumes and lists the joined device as a sixth
        // row.
        sc.onBackPressed();
        assertTrue(Host.runUntil(() -> Host.rows(main).size() == 6, 10000));
    }
}
