/*
 * Checks ConfigStore against frames built with StandInReader.reply. It covers how replies update
 * stored values and status texts, what message each reply returns, and how buildWriteFrame patches
 * edited fields into the last parameter block read.
 */
package com.mitazo.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** ConfigStore's decoding of replies and its patching of the Set Params block. */
public class ConfigStoreTest extends AppTestBase {

    /**
     * Wraps data in a reply for command cmd with the given status byte. Below, status 1 is treated
     * as a refusal.
     */
    private static byte[] reply(int cmd, int status, byte[] data) { return StandInReader.reply((byte) cmd, status, data); }

    /**
     * A refused version reply returns a refusal message and stores "not supported". The set-params
     * acknowledgement returns a restart message. A signal reply of 99 returns null but still
     * updates the stored strength text.
     */
    @Test public void repliesAreDecodedAcknowledgedOrMarkedRefused() {
        ConfigStore s = ConfigStore.get();
        assertEquals("passwdss", s.get(ConfigStore.OLD_PWD));
        assertEquals("Version — the reader refused it", s.onFrame(reply(0x22, 1, new byte[0])));
        assertEquals("not supported", s.get(ConfigStore.VERSION));
        assertEquals("Params set — the reader is restarting", s.onFrame(reply(0x13, 0, new byte[0])));
        assertNull(s.onFrame(reply(0x0C, 0, new byte[] {99})));
        assertEquals("99  (no signal)", s.get(ConfigStore.RSSI_STRENGTH));

        // Bytes 32 and 33 stay zero, and the expected text shows no port. Byte 34 set to 1 is
        // reported as connected.
        byte[] endpoint = Arrays.copyOf("plat".getBytes(), 35);
        endpoint[34] = 1;
        byte[] wireless = reply(0x29, 0, endpoint);
        s.onFrame(wireless);
        // After clearLog, feeding the same reply again returns null and leaves the log empty.
        s.clearLog();
        assertNull(s.onFrame(wireless));
        assertEquals("No traffic yet.", s.logText(10));
        assertEquals("plat  ·  connected", s.get(ConfigStore.WIRELESS_CONN));
        assertEquals("Wireless connected", s.get(ConfigStore.NET_STATUS));
        assertTrue(s.anyLinkUp());
        // A 0x2B reply with byte 34 cleared adds the wire part to the network status and keeps the
        // wireless part.
        endpoint[34] = 0;
        s.onFrame(reply(0x2B, 0, endpoint));
        assertEquals("Wireless connected  ·  Wire not connected", s.get(ConfigStore.NET_STATUS));

        // Builds an APN payload with setApn and overwrites byte 33. The store shows that raw
        // value, "7", and the configure flag reads true.
        byte[] apn = Arrays.copyOfRange(BleProtocol.setApn("net", true, 2, "u", "p"), 4, 102);
        apn[33] = 7;
        s.onFrame(reply(0x63, 0, apn));
        assertEquals("7", s.get(ConfigStore.APN_AUTH));
        assertTrue(s.flag(ConfigStore.APN_FLAG));
    }

    /**
     * Before any block has been read, buildWriteFrame returns null. After a read, edited fields
     * are patched in and every other byte keeps its read value, 0x11 here.
     */
    @Test public void setParamsPatchesEditedFieldsOverTheReadBlock() {
        ConfigStore s = ConfigStore.get();
        assertNull(s.buildWriteFrame());
        byte[] block = new byte[BleProtocol.WRITE_BLOCK_LEN];
        Arrays.fill(block, (byte) 0x11);
        block[BleProtocol.OFF_ANT_THRESHOLD] = -50;
        block[BleProtocol.OFF_ANT_THRESHOLD + 1] = 5;
        s.onFrame(reply(0x14, 0, block));
        assertEquals("-50", s.get(ConfigStore.rssiKey(0)));
        // The positive threshold byte 5 is shown as empty, while the negative byte -50 is shown as
        // a number.
        assertEquals("", s.get(ConfigStore.rssiKey(1)));

        s.set(ConfigStore.DEVICE_ID, "DOCK-7");
        s.set(ConfigStore.LOCAL_PORT, "8080");
        // The unparsable mask and the positive threshold 12 for antenna 2 leave their bytes as
        // they were read.
        s.set(ConfigStore.MASK, "not an ip");
        s.set(ConfigStore.rssiKey(0), "-72");
        s.set(ConfigStore.rssiKey(2), "12");
        s.setFlag(ConfigStore.DHCP, true);
        byte[] f = s.buildWriteFrame();
        byte[] sent = Arrays.copyOfRange(f, 4, 4 + BleProtocol.WRITE_BLOCK_LEN);
        byte[] expected = block.clone();
        // Byte 0 becomes 0x55. Port 8080 is written little-endian as 0x90 0x1F. DHCP is set, and
        // the buzzer and direction filter bytes, read as 0x11, are written back as 1.
        expected[0] = 0x55;
        System.arraycopy(Arrays.copyOf("DOCK-7".getBytes(), 16), 0, expected, BleProtocol.OFF_DEVICE_ID, 16);
        expected[BleProtocol.OFF_LOCAL_PORT] = (byte) 0x90;
        expected[BleProtocol.OFF_LOCAL_PORT + 1] = 0x1F;
        expected[BleProtocol.OFF_DHCP] = 1;
        expected[BleProtocol.OFF_BUZZER] = 1;
        expected[BleProtocol.OFF_DIR_FILTER] = 1;
        expected[BleProtocol.OFF_ANT_THRESHOLD] = -72;
        assertArrayEquals(expected, sent);

        // The auth value sits at payload byte 33, after the 4 leading frame bytes. "pap/chap"
        // becomes 3, and a negative number becomes 0.
        s.set(ConfigStore.APN_AUTH, "pap/chap");
        assertEquals(3, s.buildApnFrame()[4 + 33]);
        s.set(ConfigStore.APN_AUTH, "-4");
        assertEquals(0, s.buildApnFrame()[4 + 33]);
    }
}
