package com.drasaria.newnettool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.WeatherStations;

/**
 * The start: runs MainActivity under Robolectric (the host here) against the device stand-in
 * in stubs/, and prints the device list as the screen shows it. Not a test:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WeatherStations stations = WeatherStations.start();
        MainActivity main = Host.startMain();
        Host.runUntil(() -> Host.rows(main).size() >= 5, 20000);
        System.out.println("== device list ==");
        for (String row : Host.rows(main)) {
            System.out.println(row);
        }
        stations.stop();
    }
}
