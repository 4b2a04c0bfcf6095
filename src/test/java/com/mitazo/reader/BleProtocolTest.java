package com.mitazo.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class BleProtocolTest {

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static byte[] reply(int cmd, byte[] data) { return StandInReader.reply((byte) cmd, 0, data); }

    @Test public void requestFramesCarryLengthAndClosingChecksum() {
        assertArrayEquals(bytes(0x0A, 0xFF, 0x02, 0x22, 0xD3), BleProtocol.readVersion());
        byte[] verify = BleProtocol.verifyPassword("passdss");
        assertEquals(14, verify.length);
        assertArrayEquals("passdss\0".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(verify, 5, 13));
        assertEquals(22, BleProtocol.changePassword("passwdss", "abcdefghij").length);
        assertTrue(BleProtocol.isValid(BleProtocol.setTestMode("A1B2C3D4", -40, -45, 5)));
        assertEquals(10, BleProtocol.setTestMode("A1B2C3D4", -40, -45, 5)[12]);

        byte[] set = BleProtocol.writeSysParams(new byte[10]);
        assertEquals(187, set.length);
        assertEquals((byte) 0xB8, set[2]);
        assertEquals(0x55, set[4]);
        assertTrue(BleProtocol.isValid(set));
        set[20] ^= 1;
        assertFalse(BleProtocol.isValid(set));
    }

    @Test public void deviceInfoBlockRoundTrips() {
        byte[] block = new byte[BleProtocol.WRITE_BLOCK_LEN];
        BleProtocol.putAscii(block, BleProtocol.OFF_DEVICE_ID, 16, "  GATE-01 ");
        BleProtocol.putU16le(block, BleProtocol.OFF_LOCAL_PORT, 0x1234);
        BleProtocol.putIpv4(block, BleProtocol.OFF_LOCAL_IP, "10.1.2.300");
        BleProtocol.putIpv4(block, BleProtocol.OFF_MASK, "255.255.0");
        BleProtocol.putMac(block, BleProtocol.OFF_MAC, "aa-bb-cc-dd-ee-0f");
        block[BleProtocol.OFF_ANT_THRESHOLD + 1] = -70;
        block[BleProtocol.OFF_ANT_GAIN + 2] = (byte) 0xFF;
        BleProtocol.SysParams p = BleProtocol.parseSysParams(reply(0x14, block));
        assertEquals("GATE-01", p.deviceId);
        assertEquals(0x1234, p.localPort);
        assertEquals("10.1.2.44", p.localIp);
        assertEquals("0.0.0.0", p.subnetMask);
        assertEquals("AA:BB:CC:DD:EE:0F", p.macAddress);
        assertEquals(-70, p.antThreshold[1]);
        assertEquals(-1, p.antGain[2]);
        // a short reply decodes up to the local port and leaves the rest at defaults
        BleProtocol.SysParams shortOne = BleProtocol.parseSysParams(Arrays.copyOf(reply(0x14, block), 45));
        assertEquals(0x1234, shortOne.localPort);
        assertEquals("", shortOne.macAddress);
        assertNull(BleProtocol.parseSysParams(reply(0x22, block)));
    }

    @Test public void assemblerJoinsSplitFramesAndDecodesTagLines() {
        BleProtocol.Assembler asm = new BleProtocol.Assembler();
        byte[] version = reply(0x22, bytes(1, 3));
        assertTrue(asm.feed(new byte[] {0x55, version[0], version[1], version[2]}).isEmpty());
        List<byte[]> out = asm.feed(Arrays.copyOfRange(version, 3, version.length));
        assertEquals(1, out.size());
        assertArrayEquals(version, out.get(0));
        assertEquals("1.3", BleProtocol.parseVersion(out.get(0)));

        byte[] bad = version.clone();
        bad[4] ^= 1;
        assertTrue(asm.feed(bad).isEmpty());

        byte[] rec = bytes(0x04, 0x0A, 0x01, 0xA1, 0xB2, 0xC3, 0xD4, 0, 0, 0, 0x03, 0xCC);
        rec[7] = BleProtocol.checksum(Arrays.copyOfRange(rec, 2, 7), 5);
        StringBuilder line = new StringBuilder("\u0002");
        for (byte b : rec) line.append(String.format("%02x", b));
        out = asm.feed((line + "\r\n\u0002ABCD\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals(1, out.size());
        BleProtocol.TagRecord t = BleProtocol.parseTag(out.get(0));
        assertEquals("A1B2C3D4", t.id);
        assertEquals(-52, t.rssi);
        assertTrue(t.lowBattery && t.tamper);
        rec[7]++;
        assertNull(BleProtocol.parseTag(rec));
    }

    @Test public void repliesDecodeAndRefusalsDoNot() {
        byte[] results = new byte[44];
        results[0] = 2;
        results[1] = 3;
        results[5] = (byte) 0xFF;
        results[6] = (byte) 0xFF;
        results[17] = (byte) 0xC4;
        results[28] = 1;
        results[29] = (byte) 0xBA;
        BleProtocol.TestResults r = BleProtocol.parseTestResults(reply(0x53, results));
        assertEquals(2, r.overall);
        assertEquals("", r.firmware[0]);
        assertEquals(-60, r.rssi[0]);
        assertEquals(-70, r.masterRssi[0]);
        assertEquals(-1, BleProtocol.parseTestResults(reply(0x53, Arrays.copyOf(results, 31))).masterResult[0]);

        BleProtocol.Apn apn = BleProtocol.parseApn(reply(0x63,
                Arrays.copyOfRange(BleProtocol.setApn("net", true, 9, "u", "p"), 4, 102)));
        assertEquals("net u p 3 true", apn.name + " " + apn.user + " " + apn.password + " " + apn.auth + " " + apn.configure);

        assertArrayEquals(new int[] {300, 2, -1}, BleProtocol.parseCacheCounts(reply(0x25, bytes(1, 0x2C, 0, 2, 7))));
        byte[] endpoint = Arrays.copyOf(bytes('h', 'o', 's', 't'), 35);
        endpoint[32] = (byte) 0x90;
        endpoint[33] = 0x1F;
        assertEquals("host : 8080", BleProtocol.parseLinkEndpoint(reply(0x29, endpoint)));
        assertEquals("host", BleProtocol.parseLinkEndpoint(reply(0x29, Arrays.copyOf(endpoint, 32))));
        assertNull(BleProtocol.parseRtc(reply(0x17, bytes(26, 13, 1, 0, 0, 0))));
        assertEquals("2026-12-17  19:05:09", BleProtocol.parseRtc(reply(0x17, bytes(26, 12, 17, 19, 5, 9))));

        byte[] refused = reply(0x14, new byte[182]);
        refused[3] = 1;
        assertFalse(BleProtocol.isSuccess(refused));
        assertNull(BleProtocol.payloadOf(refused));
        assertFalse(BleProtocol.isPasswordAccepted(bytes(0x0B, 0x0A, 0x02, 0x01, 0xE8)));
        assertTrue(BleProtocol.isPasswordAccepted(reply(0x0A, new byte[0])));
    }

    @Test public void signalAndRangeScales() {
        assertEquals(-1, BleProtocol.mobileSignalPercent(99));
        assertEquals(52, BleProtocol.mobileSignalPercent(16));
        assertEquals("Good", BleProtocol.mobileSignalLabel(16));
        assertEquals(50, BleProtocol.thresholdToRangePercent(-64));
        assertEquals(0, BleProtocol.thresholdToRangePercent(12));
        assertEquals(-128, BleProtocol.rangePercentToThreshold(150));
        assertTrue(BleProtocol.rangeLabel(-128).startsWith("Maximum range"));
    }
}
