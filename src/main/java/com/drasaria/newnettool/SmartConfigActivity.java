/*
 * Shows the SSID of the phone's current Wi-Fi connection. On each confirm tap, it passes that SSID
 * and the typed password to SmartConfigSender.send on a new thread. send's answer, a device
 * description or null, is shown through runOnUiThread because views may only be changed on the
 * main thread. Leaving with back clears UDP_sock's static stop flag, so the list screen's
 * discovery resumes.
 */
package com.drasaria.newnettool;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasaria.newnettool.Sock.UDP_sock;

import provisioning.SmartConfigSender;

/** Gives a device that waits to be configured the phone's Wi-Fi network and its password. */
public class SmartConfigActivity extends Activity {

    private String ssid;
    private EditText sc_password;
    private TextView sc_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_config);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // getSSID wraps the name in double quotes when it is valid UTF-8; removing every quote
        // turns "HomeNet" into HomeNet.
        ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        ((TextView) findViewById(R.id.sc_ssid)).setText("Wi-Fi: " + ssid);
        sc_password = (EditText) findViewById(R.id.sc_password);
        sc_result = (TextView) findViewById(R.id.sc_result);
        findViewById(R.id.sc_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on the UI thread before the worker starts, so the worker touches no view.
                final String password = sc_password.getText().toString();
                sc_result.setText("Configuring...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String device = SmartConfigSender.send(ssid, password);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sc_result.setText(device != null ? "Device joined: " + device : "No device answered");
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        UDP_sock.setNowstop(false);
        super.onBackPressed();
    }
}
