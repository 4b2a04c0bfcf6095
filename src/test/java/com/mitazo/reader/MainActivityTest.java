/*
 * Checks the home screen under Robolectric: its header starts with no back button and shows no
 * connection. Each of the three menu buttons must start the screen at the same index in the
 * screens array, so the two arrays must keep the same length and order.
 */
package com.mitazo.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test public void homeShowsHeaderAndOpensEachScreen() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertEquals("RFID Reader", text(home, R.id.hdrTitle));
        assertEquals(View.GONE, home.findViewById(R.id.btnBack).getVisibility());
        assertEquals("○ Not connected", text(home, R.id.hdrStatus));

        int[] buttons = {R.id.btnConnect, R.id.btnSetup, R.id.btnTags};
        Class<?>[] screens = {ConnectActivity.class, SetupActivity.class, TagScanActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            // getNextStartedActivity takes the intent that the latest click started, so each
            // button is checked against its own screen and not an earlier one.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
