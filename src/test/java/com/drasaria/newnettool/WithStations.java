package com.drasaria.newnettool;

import org.junit.After;
import org.junit.Before;

import device.WeatherStations;

/** Each test gets a fresh device stand-in from stubs/. */
public abstract class WithStations {

    protected WeatherStations stations;

    @Before
    public void startDevices() throws Exception {
        stations = WeatherStations.start();
    }

    @After
    public void stopDevices() throws Exception {
        stations.stop();
    }
}
