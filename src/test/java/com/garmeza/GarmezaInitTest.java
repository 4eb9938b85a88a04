package com.garmeza;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GarmezaInitTest {

    @After
    public void tearDown() {
        Garmeza.onDestroy();
    }

    @Test
    public void initWithServedKeySucceedsAndRuns() {
        SdkRun.Events events = SdkRun.start();
        assertEquals("[success]", events.init.toString());
        assertTrue(Garmeza.isRunning());
    }
}
