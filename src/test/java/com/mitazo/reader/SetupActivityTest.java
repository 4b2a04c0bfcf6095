/*
 * Drives SetupActivity's configuration tabs against a connected reader. open() connects the link
 * before the activity starts, and page() forces the ViewPager2 to lay out the chosen tab so that
 * its fragment and views exist. Tests press buttons and run the main looper, then compare the
 * fields found by view tag ("f:…") with the reader's stored blocks. commandsSince lists the
 * command bytes of requests sent after a given count, which checks both which commands went out
 * and in what order.
 */
package com.mitazo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SetupActivityTest extends AppTestBase {

    private SetupActivity a;

    private SetupActivity open() {
        // The link must be up before the activity is created so the screen starts out connected.
        // The trailing idle() lets traffic started during creation finish before a test records
        // its starting request count.
        connect();
        a = Robolectric.setupActivity(SetupActivity.class);
        idle();
        return a;
    }

    /** Shows that tab and returns its page. */
    private View page(int tab, Class<? extends CfgFragment> type) {
        // The pager creates page fragments only for pages it lays out. Without this fixed
        // 1080×1800 measure and layout pass, the fragment lookup below finds nothing and the
        // method throws its AssertionError.
        ViewPager2 pager = a.findViewById(R.id.pager);
        pager.setCurrentItem(tab, false);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1800);
        idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Byte 3 of a request frame (0A FF LEN CMD DATA CHK) is the command. For example, the Read APN
     * frame 0A FF 02 63 92 gives 0x63.
     */
    private List<Byte> commandsSince(int from) {
        List<Byte> out = new ArrayList<>();
        for (int i = from; i < reader.requests.size(); i++) out.add(reader.requests.get(i)[3]);
        return out;
    }

    /**
     * The cast assumes the tagged view is an EditText, so this is only for text fields, not
     * checkboxes.
     */
    private static void edit(View root, String tag, String value) {
        ((EditText) root.findViewWithTag(tag)).setText(value);
    }

    @Test public void readDeviceInfoFillsTheTabsAndSetParamsWritesThemBack() {
        open();
        int before = reader.requests.size();
        click(a, R.id.btnRead);
        // A single Read press sends exactly these ten command bytes in this order. Any change to
        // the activity's read sequence must also change this list.
        assertEquals(List.of((byte) 0x14, (byte) 0x22, (byte) 0x24, (byte) 0x15, (byte) 0x0C, (byte) 0x17,
                (byte) 0x63, (byte) 0x29, (byte) 0x2B, (byte) 0x25), commandsSince(before));

        // These values come from the device-info block the reader is built with, which shows that
        // one Read fills both the first and the fifth tab.
        View info = page(0, CfgFragments.DeviceInfo.class);
        assertEquals("GATE-01", tagged(info, "f:device_id"));
        assertEquals("F5-000123", tagged(info, "f:factory_no"));
        View wire = page(4, CfgFragments.WireNetwork.class);
        assertEquals("192.168.1.80", tagged(wire, "f:local_ip"));
        assertEquals("02:00:00:00:00:01", tagged(wire, "f:mac"));

        edit(page(0, CfgFragments.DeviceInfo.class), "f:device_id", "DOCK-7");
        edit(page(3, CfgFragments.AntennaParams.class), "f:gain0", "30");
        // Set Params asks for confirmation first, and nothing is written until the positive button
        // is pressed.
        click(a, R.id.btnWrite);
        assertEquals("Set params on the reader?", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 187 bytes is the whole device-info block plus the five framing bytes, so the write
        // always carries the full block. The reader accepts it only when the data length matches
        // its block exactly.
        assertEquals(187, reader.requests.get(reader.requests.size() - 1).length);
        assertEquals("Params set — the reader is restarting", ShadowToast.getTextOfLatestToast());
        // The edited device id lands in block bytes 8 to 13 and gain 30 lands in antenna 1's gain
        // byte. The threshold still reads -60 because untouched fields are written back as they
        // were read.
        assertEquals("DOCK-7", new String(reader.block, 8, 6, StandardCharsets.US_ASCII));
        assertEquals(30, reader.block[BleProtocol.OFF_ANT_GAIN]);
        assertEquals(-60, reader.block[BleProtocol.OFF_ANT_THRESHOLD]);
    }

    @Test public void setParamsBeforeAnyReadAsksForTheReadFirst() {
        open();
        int before = reader.requests.size();
        click(a, R.id.btnWrite);
        assertTrue(ShadowToast.showedToast("Tap “Read Device Info” first, then Set Params"));
        // Without an earlier read, Set Params writes nothing. It only shows the toast and sends
        // one device-info read.
        assertEquals(List.of(BleProtocol.CMD_READ_DEVICE_INFO), commandsSince(before));
    }

    @Test public void headerDisconnectAsksThenEveryScreenShowsNotConnected() {
        // A second screen is built before the setup screen opens and is paused during the
        // disconnect, so the test can check that its header updates once it resumes.
        ActivityController<TagScanActivity> scan = Robolectric.buildActivity(TagScanActivity.class).setup();
        open();
        scan.pause();
        assertEquals("● MR-STANDIN  ·  Disconnect", text(a, R.id.hdrStatus));
        click(a, R.id.hdrStatus);
        assertEquals("Disconnect from the reader?", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(link.isConnected());
        assertEquals("○ Not connected", text(a, R.id.hdrStatus));
        scan.resume();
        assertEquals("○ Not connected", text(scan.get(), R.id.hdrStatus));

        // The back button, visible on this screen, finishes the activity.
        click(a, R.id.btnBack);
        assertTrue(a.isFinishing());
    }

    @Test public void deviceInfoTabReadsEachFieldAndSyncsTheClock() {
        open();
        // Moving the reader's clock 400 days back ensures the time it reports cannot start with
        // today's date until Sync sets it from the phone.
        reader.clockOffset = -400L * 24 * 3600 * 1000;
        View info = page(0, CfgFragments.DeviceInfo.class);
        for (int id : new int[] {R.id.btnReadFactory, R.id.btnReadVersion, R.id.btnReadWirelessIp,
                R.id.btnReadWiredIp, R.id.btnReadBuffer, R.id.btnReadTime}) {
            info.findViewById(id).performClick();
        }
        idle();
        assertEquals("F5-000123", tagged(info, "f:factory_no"));
        assertEquals("1.3", tagged(info, "f:version"));
        assertEquals("platform.example : 9000  ·  connected", tagged(info, "f:wireless_conn"));
        assertEquals("lan.example : 9001  ·  not connected", tagged(info, "f:wire_conn"));
        // Buffer counts are wireless 0 (mobile link up), wire 0 (the reader has streamed no tags
        // yet in this test) and filter 2 (two tags in its field).
        assertEquals("0 0 2", tagged(info, "f:buf_wireless") + " " + tagged(info, "f:buf_wire") + " "
                + tagged(info, "f:buf_filter"));
        // The summary line and the colour checked below reflect one up link and one down link.
        assertEquals("Wireless connected  ·  Wire not connected", text(info, R.id.tvNetStatus));
        assertEquals(0xFF059669, ((TextView) info.findViewById(R.id.tvNetStatus)).getCurrentTextColor());

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertFalse(tagged(info, "f:sys_time").startsWith(today));
        info.findViewById(R.id.btnSyncTime).performClick();
        idle();
        assertTrue(tagged(info, "f:sys_time").startsWith(today));
    }

    @Test public void wirelessTabReadsImeiAndSignalAndChangesThePassword() {
        open();
        View w = page(1, CfgFragments.Wireless.class);
        w.findViewById(R.id.btnReadImei).performClick();
        w.findViewById(R.id.btnReadSignal).performClick();
        idle();
        assertEquals("860000000000001", tagged(w, "f:imei"));
        // The reader reports signal 20 on a scale of 0 to 31. 20 of 31 is 64.5%, which is shown as
        // 65 in both the text and the progress bar, so the percentage is rounded rather than cut
        // off.
        assertEquals("20  ·  Good  ·  65%", tagged(w, "f:rssi_strength"));
        assertEquals(65, ((ProgressBar) w.findViewById(R.id.barSignal)).getProgress());

        // The old-password field starts filled with the password the link connected with.
        assertEquals("passwdss", tagged(w, "f:old_pwd"));
        // "short" has 5 characters, so the toast appears and no password frame is sent. Only an
        // 8-character value goes on to the confirmation dialog.
        edit(w, "f:new_pwd", "short");
        w.findViewById(R.id.btnSetPwd).performClick();
        assertEquals("New Password must be exactly 8 characters", ShadowToast.getTextOfLatestToast());
        edit(w, "f:new_pwd", "abcdefgh");
        w.findViewById(R.id.btnSetPwd).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("abcdefgh", new String(reader.password, StandardCharsets.US_ASCII));
    }

    @Test public void apnTabReadsAndSetsTheApn() {
        open();
        View apn = page(2, CfgFragments.Apn.class);
        apn.findViewById(R.id.btnReadApn).performClick();
        idle();
        assertEquals("internet", tagged(apn, "f:apn_name"));
        assertEquals("PAP", tagged(apn, "f:apn_auth"));
        // In the reader's APN block, the name occupies bytes 0 to 31, byte 32 is the checkbox flag
        // (0, unchecked) and byte 33 is the authentication type (1, shown as PAP).
        assertFalse(((CheckBox) apn.findViewWithTag("f:apn_flag")).isChecked());

        edit(apn, "f:apn_name", "iot.example");
        edit(apn, "f:apn_auth", "CHAP");
        ((CheckBox) apn.findViewWithTag("f:apn_flag")).setChecked(true);
        apn.findViewById(R.id.btnSetApn).performClick();
        idle();
        // Set APN writes the whole block back. The new name appears in its first 11 bytes, the
        // flag becomes 1 and CHAP is stored as 2.
        assertEquals("iot.example", new String(reader.apn, 0, 11, StandardCharsets.US_ASCII));
        assertEquals(1, reader.apn[32]);
        assertEquals(2, reader.apn[33]);
        assertEquals("APN set — restart the reader to apply it", ShadowToast.getTextOfLatestToast());
    }

    @Test public void antennaParametersShowTheReadValuesAndOpenHelp() {
        open();
        click(a, R.id.btnRead);
        View p = page(3, CfgFragments.AntennaParams.class);
        // After one Read, antenna 4's gain and threshold match the other antennas (24 and -60).
        // The filter time is 3, the residence time is 30 and the direction filter time is 10, all
        // as stored in the reader's block.
        assertEquals("24 -60 3 30 10", tagged(p, "f:gain3") + " " + tagged(p, "f:rssi3") + " "
                + tagged(p, "f:filter_time") + " " + tagged(p, "f:residence") + " " + tagged(p, "f:dir_filter_time"));
        assertTrue(((CheckBox) p.findViewWithTag("f:buzzer")).isChecked());
        assertFalse(((CheckBox) p.findViewWithTag("f:dir_filter")).isChecked());

        // Help buttons are tagged "help:" plus the field tag. Fields of the same kind on different
        // antennas, such as gain2 or rssi0, open the same help topic.
        p.findViewWithTag("help:gain2").performClick();
        assertEquals("Antenna gain", title(dialog()));
        p.findViewWithTag("help:rssi0").performClick();
        assertEquals("Signal threshold", title(dialog()));
        p.findViewWithTag("help:dir_filter_time").performClick();
        assertEquals("Direction filter time", title(dialog()));
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .contains("\n\nWhat to put:\nSeconds, from 0 to 255.\n\nIf you're not sure:\n"));
    }

    @Test public void wireTabShowsTheWiredSettingsAndChecksTheLink() {
        open();
        click(a, R.id.btnRead);
        View w = page(4, CfgFragments.WireNetwork.class);
        // The second platform host and port on this tab show the LAN endpoint stored in the
        // reader's block.
        assertEquals("255.255.255.0 192.168.1.1 6000 lan.example 9001", tagged(w, "f:mask") + " "
                + tagged(w, "f:gateway") + " " + tagged(w, "f:local_port") + " " + tagged(w, "f:plat_ip2")
                + " " + tagged(w, "f:plat_port2"));
        // With the wired link marked up, the reader's LAN-state reply ends with link state 1, so
        // the check shows "connected".
        reader.wiredUp = true;
        w.findViewById(R.id.btnCheckWired).performClick();
        idle();
        assertEquals("lan.example : 9001  ·  connected", tagged(w, "f:wire_conn"));
    }

    @Test public void antennaInfoTabShowsOneRowPerAntenna() {
        open();
        View p = page(5, CfgFragments.AntennaInfo.class);
        p.findViewById(R.id.btnReadAntInfo).performClick();
        idle();
        LinearLayout host = p.findViewById(R.id.antInfoHost);
        // There is one row per antenna, four in all. Row index 2 is antenna 3. Its firmware comes
        // from the version bytes 1 and 3, and its gain and threshold come from the reader's
        // test-results payload.
        assertEquals(4, host.getChildCount());
        assertEquals("Antenna 3 (West)\n    firmware v1.3   ·   gain 24   ·   threshold -60 dBm",
                ((TextView) host.getChildAt(2)).getText().toString());
        // The mobile link is up and the wired link is down, the signal is 20 of 31, and the reader
        // is not in test mode, so it reports normal mode.
        assertEquals("Mobile connected", text(p, R.id.tvAiPlatform));
        assertEquals("20 / 31", text(p, R.id.tvAiSignal));
        assertEquals("Normal mode", text(p, R.id.tvAiMode));
    }

    @Test public void antennaDebugRunsEachTestUntilItPassesFailsOrIsStopped() {
        open();
        View p = page(6, CfgFragments.AntennaDebug.class);
        ((EditText) p.findViewById(R.id.edDbgTag)).setText("12AB");
        // "12AB" is only four hex characters, so the test refuses to start and shows the toast.
        p.findViewById(R.id.btnDbgStart).performClick();
        assertEquals("Enter the test tag's 8-character ID", ShadowToast.getTextOfLatestToast());

        ((EditText) p.findViewById(R.id.edDbgTag)).setText("DEADBEEF");
        p.findViewById(R.id.btnDbgStart).performClick();
        idleFor(2700);
        assertEquals("Testing… walk the tag round each side of the reader.", text(p, R.id.tvDbgState));
        LinearLayout host = p.findViewById(R.id.dbgHost);
        // DEADBEEF is not in the reader's field, so every antenna reports 255 and each row shows
        // "tag not read" while the test keeps running.
        assertTrue(((TextView) host.getChildAt(3)).getText().toString().contains("tag not read"));
        int before = reader.requests.size();
        p.findViewById(R.id.btnDbgStop).performClick();
        idleFor(5000);
        // Stop sends only a work-mode request whose first data byte is 0, which leaves test mode.
        // No results poll follows within the next 5 seconds.
        assertEquals(List.of(BleProtocol.CMD_SET_WORK_MODE), commandsSince(before));
        assertEquals(0, reader.requests.get(before)[4]);

        ((EditText) p.findViewById(R.id.edDbgTag)).setText("a1 b2 c3 d4");
        ((EditText) p.findViewById(R.id.edDbgMaster)).setText("-70");
        ((EditText) p.findViewById(R.id.edDbgSlave)).setText("-75");
        p.findViewById(R.id.btnDbgStart).performClick();
        idleFor(1500);
        assertEquals("Test passed — all antennas saw the tag.", text(p, R.id.tvDbgState));
        assertEquals("Antenna 1 (East)\n    main:   seen   (-52 dBm)\n    second: seen   (-52 dBm)",
                ((TextView) host.getChildAt(0)).getText().toString());
        int polls = reader.requests.size();
        idleFor(5000);
        // Once a test passes, polling stops and no further requests are sent.
        assertEquals(polls, reader.requests.size());

        ((EditText) p.findViewById(R.id.edDbgTag)).setText("0BADF00D");
        ((EditText) p.findViewById(R.id.edDbgMaster)).setText("-90");
        ((EditText) p.findViewById(R.id.edDbgSlave)).setText("-95");
        ((EditText) p.findViewById(R.id.edDbgTimeout)).setText("10");
        p.findViewById(R.id.btnDbgStart).performClick();
        idle();
        assertEquals("Testing — walk the tag round each side of the reader.", text(p, R.id.tvDbgState));
        idleFor(11000);
        assertTrue(commandsSince(polls).contains(BleProtocol.CMD_TEST_RESULTS));
        assertEquals("Test finished — the tag was NOT seen on every antenna.", text(p, R.id.tvDbgState));
    }

    @Test public void commandLogShowsClearsAndCopies() {
        open();
        View apn = page(2, CfgFragments.Apn.class);
        apn.findViewById(R.id.btnReadApn).performClick();
        idle();
        View log = page(7, CfgFragments.CommandLog.class);
        log.findViewById(R.id.btnRefreshLog).performClick();
        String shown = text(log, R.id.tvLog);
        // A sent command is logged as "→ name [frame]" and a reply as "← bytes". Here LEN 0x64 is
        // 100, which is the 98-byte APN block plus the status and the length rule's two bytes.
        assertTrue(shown.contains("→ Read APN  [0A FF 02 63 92]"));
        assertTrue(shown.contains("← 0B 63 64 00"));

        log.findViewById(R.id.btnCopyLog).performClick();
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts exactly the text on screen onto the clipboard, and Clear replaces it with the
        // empty-log message.
        assertEquals(shown, cb.getPrimaryClip().getItemAt(0).getText().toString());
        log.findViewById(R.id.btnClearLog).performClick();
        assertEquals("No traffic yet.", text(log, R.id.tvLog));

        link.disconnect();
        page(2, CfgFragments.Apn.class).findViewById(R.id.btnReadApn).performClick();
        // A command tried while disconnected is not sent. It shows a toast and adds a "!" entry to
        // the log.
        assertEquals("Not connected to a reader", ShadowToast.getTextOfLatestToast());
        log.findViewById(R.id.btnRefreshLog).performClick();
        assertTrue(text(log, R.id.tvLog).split("\n")[0].endsWith("! Read APN — not connected"));
    }
}
