package com.drasaria.newnettool;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drasaria.newnettool.Sock.Livedata;
import com.drasaria.newnettool.Sock.UDP_sock;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: what Android does around the app, for the start example and the tests. */
public class Host {

    /** Lets the app's threads and main looper run until done() holds, for ms at the most. */
    public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Starts MainActivity as a fresh launch does, and does DownloadManager's part with stubs/Ver.txt. */
    public static MainActivity startMain() throws Exception {
        new Livedata().setVer_returnroot(false);
        UDP_sock.setNowstop(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Files.copy(Paths.get("stubs/Ver.txt"), new File(main.getExternalFilesDir(null), "Ver.txt").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        return main;
    }

    /** Each row of the device list as the screen shows it: device, MAC, IP, firmware, upgrade. */
    public static List<String> rows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int v = 0; v < row.getChildCount(); v++) {
                text.append(v > 0 ? " | " : "").append(((TextView) row.getChildAt(v)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
