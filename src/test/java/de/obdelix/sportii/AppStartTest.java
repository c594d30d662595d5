package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStarts() {
        SportyApplication app = (SportyApplication) RuntimeEnvironment.getApplication();
        assertEquals("Sport-ii Lite", app.getAppTitle(0));
    }
}
