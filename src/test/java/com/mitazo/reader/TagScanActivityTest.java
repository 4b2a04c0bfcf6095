/*
 * Checks the live tag list while the reader streams tag lines. rows() flattens each visible row
 * into "id | rssi | distance | bar". The test starts patrol, lets streaming run for 1.7 s, then
 * checks ordering, the id filter, the map view, and that Stop ends both the stream and further
 * requests.
 */
package com.mitazo.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagScanActivityTest extends AppTestBase {

    /** Each row as "id | rssi | distance | bar". */
    private static List<String> rows(TagScanActivity a) {
        List<String> out = new ArrayList<>();
        for (View row : listRows(a)) {
            // The seen count depends on how many 500 ms stream rounds ran, so it is matched by
            // pattern rather than compared exactly.
            assertTrue(text(row, R.id.tvSeen).matches("seen \\d+ times"));
            out.add(text(row, R.id.tvTagId) + " | " + text(row, R.id.tvRssi) + " | " + text(row, R.id.tvDist)
                    + " | " + ((ProgressBar) row.findViewById(R.id.bar)).getProgress());
        }
        return out;
    }

    @Test public void streamsTagsStrongestFirstWithFilterMapAndStop() {
        connect();
        TagScanActivity a = Robolectric.setupActivity(TagScanActivity.class);
        click(a, R.id.btnPatrol);
        // Patrol turns tag output on, and that is the last request sent.
        assertArrayEquals(BleProtocol.startTagOutput(true), reader.requests.get(reader.requests.size() - 1));
        idleFor(1700);
        // Each tag shows its strongest antenna reading: -52 for A1B2C3D4 and -75 for 0BADF00D.
        // Rows are ordered strongest first, and the distance and bar are worked out from that
        // RSSI.
        assertEquals(Arrays.asList("A1B2C3D4 | -52 dBm | ~0.5 m | 80", "0BADF00D | -75 dBm | ~4.4 m | 41"), rows(a));
        assertEquals("2 tags in range", text(a, R.id.tvCount));

        ((EditText) a.findViewById(R.id.edFilter)).setText("0bad");
        assertEquals(Arrays.asList("0BADF00D | -75 dBm | ~4.4 m | 41"), rows(a));
        assertEquals("1 tag in range", text(a, R.id.tvCount));

        click(a, R.id.btnView);
        assertEquals("List", text(a, R.id.btnView));
        assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mapBox).getVisibility());
        // The radar's blips are read by reflection. Both tags are still plotted after filtering,
        // and only the one matching the filter is marked selected.
        List<TagRadarView.Blip> blips = ReflectionHelpers.getField(a.findViewById(R.id.radar), "blips");
        assertEquals(2, blips.size());
        for (TagRadarView.Blip b : blips) assertEquals(b.id.equals("0BADF00D"), b.selected);

        click(a, R.id.btnStop);
        assertArrayEquals(BleProtocol.stopTagOutput(), reader.requests.get(reader.requests.size() - 1));
        int sent = reader.requests.size();
        // After Stop, nothing more is sent in 1.7 s, and the count line shows that scanning has
        // ended.
        idleFor(1700);
        assertEquals("Not scanning — press “Read all tags”", text(a, R.id.tvCount));
        assertEquals(sent, reader.requests.size());
    }
}
