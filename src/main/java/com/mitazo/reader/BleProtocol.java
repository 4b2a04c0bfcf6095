package com.mitazo.reader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builders and parsers for the reader's BLE command protocol.
 *
 * <h3>Request frame</h3>
 * <pre>
 *   0A  FF  LEN  CMD  [DATA...]  CHK
 * </pre>
 * {@code LEN} = {@code DATA.length + 2}. {@code CHK} is the two's-complement of
 * the byte-sum of everything before it, so summing every byte of a valid frame
 * yields {@code 0x00}.
 *
 * <h3>Response frame</h3>
 * <pre>
 *   0B  CMD  LEN  STATUS  DATA...  CHK
 * </pre>
 * The total frame length is {@code 3 + LEN}; {@code STATUS == 0x00} means success
 * and the payload holds {@code LEN - 2} bytes.
 */
public final class BleProtocol {

    private BleProtocol() {}

    // ===================================================================
    //  Transport identifiers
    // ===================================================================

    /** The reader's single Write + Notify characteristic. */
    public static final String CHAR_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /** Used to recognise the reader service during discovery. */
    public static final String SERVICE_UUID_SUFFIX = "ffe0";

    /** Size of the data block sent with {@link #CMD_SET_DEVICE_INFO}. */
    public static final int WRITE_BLOCK_LEN = 182;

    /** Size of the data block sent with {@link #CMD_SET_APN}. */
    public static final int APN_BLOCK_LEN = 98;

    // ===================================================================
    //  Frame constants
    // ===================================================================

    /** Request frame header byte. */
    public static final byte REQ_HEADER = 0x0A;

    /** Response frame header byte. */
    public static final byte RESP_HEADER = 0x0B;

    /** Streamed tag frame header byte. */
    public static final byte TAG_STREAM_HEADER = 0x04;

    /** Start of an ASCII-hex line terminated by LF. */
    public static final byte ASCII_STX = 0x02;

    /** Address byte of every request. */
    public static final byte ADDR_ANY = (byte) 0xFF;

    /** Offset of the status byte in a response frame. */
    public static final int OPT = 3;

    /** Offset of the first payload byte in a response frame. */
    public static final int DATA = 4;

    // ===================================================================
    //  Command IDs
    // ===================================================================

    public static final byte CMD_BLE_PASSWORD = 0x0A;
    public static final byte CMD_SET_SYS_TIME = 0x16;
    public static final byte CMD_READ_SYS_TIME = 0x17;
    public static final byte CMD_SET_DEVICE_INFO = 0x13;
    public static final byte CMD_READ_DEVICE_INFO = 0x14;

    public static final byte CMD_READ_VERSION = 0x22;
    public static final byte CMD_READ_HARDWARE = 0x07;
    public static final byte CMD_READ_IMEI = 0x15;
    public static final byte CMD_START_DEBUG_TX = 0x18;
    public static final byte CMD_STOP_DEBUG_TX = 0x19;
    public static final byte CMD_TAG_OUTPUT = 0x2A;          // 0=OFF, 1=ON
    public static final byte CMD_SCAN_MODE_6BYTE = 0x74;
    public static final byte CMD_READ_GPRS_RSSI = 0x0C;
    public static final byte CMD_READ_APN = 0x63;
    public static final byte CMD_SET_APN = 0x62;

    public static final byte CMD_SET_WORK_MODE = 0x51;       // data[0]=0x00 normal, data[0]=0x01 test mode
    public static final byte CMD_QUERY_WORK_MODE = 0x52;     // read-back
    public static final byte CMD_TEST_RESULTS = 0x53;        // see parseTestResults()
    public static final byte CMD_READ_TRIAD = 0x69;

    public static final byte CMD_READ_GPRS_STATE = 0x29;     // [IP(x32)][Port(x2)]
    public static final byte CMD_READ_LAN_STATE = 0x2B;
    public static final byte CMD_READ_TX_INFO = 0x28;        // [Firmware(x8)][Gain(x4)][Threshold(x4)]
    public static final byte CMD_READ_CACHE_TAG_NUM = 0x25;  // three 16-bit big-endian counts
    public static final byte CMD_READ_FACTORY_NO = 0x24;     // [Factory No (x16)]

    // ===================================================================
    //  Device-info block offsets
    // ===================================================================

    public static final int OFF_BUZZER = 4;
    public static final int OFF_FILTER_TIME = 6;
    public static final int OFF_DEVICE_ID = 8;
    public static final int OFF_STAY = 24;
    public static final int OFF_DHCP = 26;
    public static final int OFF_LOCAL_IP = 27;
    public static final int OFF_MASK = 31;
    public static final int OFF_GATEWAY = 35;
    public static final int OFF_LOCAL_PORT = 39;
    public static final int OFF_GPRS_IP = 41;
    public static final int OFF_GPRS_PORT = 73;
    public static final int OFF_LAN_IP = 75;
    public static final int OFF_LAN_PORT = 107;
    public static final int OFF_MAC = 109;
    public static final int OFF_ANT_THRESHOLD = 168;
    public static final int OFF_ANT_GAIN = 172;
    public static final int OFF_DIR_FILTER = 178;
    public static final int OFF_DIR_FILTER_SEC = 179;

    /** APN authentication modes, indexed by the auth byte. */
    public static final String[] APN_AUTH = {"NONE", "PAP", "CHAP", "PAP/CHAP"};

    // ===================================================================
    //  CHK
    // ===================================================================

    /**
     * Two's-complement checksum: {@code CHK = (byte)((~sum(bytes)+1) & 0xFF)}.
     * Appending it to {@code bytes} makes the whole array sum to {@code 0x00}.
     */
    public static byte checksum(byte[] bytes, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) sum += bytes[i] & 0xFF;
        // Only the low byte of the sum counts, so (~sum + 1) & 0xFF equals (-sum) & 0xFF. For
        // example, a sum of 0x12D gives 0xD3.
        return (byte) ((~sum + 1) & 0xFF);
    }

    /** True if {@code frame} starts with 0x0A/0x0B and its byte-sum is {@code 0x00}. */
    public static boolean isValid(byte[] frame) {
        // Four bytes are the smallest span holding a header and a checksum.
        if (frame == null || frame.length < 4) return false;
        byte b0 = frame[0];
        if (b0 != REQ_HEADER && b0 != RESP_HEADER) return false;
        int sum = 0;
        // Sums every array element, including the checksum, so the array must hold exactly one
        // frame. A trailing byte changes the sum.
        for (byte b : frame) sum += b & 0xFF;
        return (sum & 0xFF) == 0x00;
    }

    // ===================================================================
    //  Generic frame builder
    // ===================================================================

    /**
     * Builds a request frame: {@code [0x0A][0xFF][LEN][CMD][DATA...][CHK]}.
     * {@code LEN = DATA.length + 2} and CHK closes the frame to {@code 0x00}.
     */
    public static byte[] frame(byte cmd, byte... data) {
        // A null data argument builds a frame with no payload.
        int n = data == null ? 0 : data.length;
        byte[] f = new byte[4 + n + 1]; // 0A FF LEN CMD + DATA + CHK
        f[0] = REQ_HEADER;
        f[1] = ADDR_ANY;
        // LEN is one byte, so data must stay within 253 bytes. The 182-byte device-info block
        // gives LEN 184 (0xB8).
        f[2] = (byte) (n + 2);
        f[3] = cmd;
        for (int i = 0; i < n; i++) f[4 + i] = data[i];
        // The checksum covers the 4 + n bytes before it. For frame(0x22), that is 0A FF 02 22: the
        // sum is 0x12D, its low byte 0x2D, and CHK is 0x100 - 0x2D = 0xD3.
        f[4 + n] = checksum(f, 4 + n);
        return f;
    }

    // ===================================================================
    //  Password handshake (CMD_BLE_PASSWORD, 0x0A)
    // ===================================================================

    /** The password is exactly 8 ASCII bytes. */
    public static final int PASSWORD_LEN = 8;

    /**
     * Pads {@code pwd} to exactly {@link #PASSWORD_LEN} ASCII bytes, truncating or
     * zero-filling as needed.
     */
    private static byte[] fixedPassword(String pwd) {
        byte[] out = new byte[PASSWORD_LEN];
        if (pwd != null) {
            byte[] b = pwd.getBytes(StandardCharsets.US_ASCII);
            // Characters outside ASCII encode as '?'. "1234" becomes 31 32 33 34 00 00 00 00, and
            // text longer than 8 bytes is cut.
            System.arraycopy(b, 0, out, 0, Math.min(PASSWORD_LEN, b.length));
        }
        return out;
    }

    /** Verify {@code pwd}: {@code [0x0A][ADDR][LEN][CMD][0x01][Password x8][CHK]}. */
    public static byte[] verifyPassword(String pwd) {
        byte[] data = new byte[1 + PASSWORD_LEN];
        data[0] = 0x01; // verify subcommand
        // 9 data bytes give LEN 11 and a 14-byte frame.
        System.arraycopy(fixedPassword(pwd), 0, data, 1, PASSWORD_LEN);
        return frame(CMD_BLE_PASSWORD, data);
    }

    /** Modify the password: {@code [0x0A][ADDR][LEN][CMD][0x02][pwd_now x8][pwd_new x8][CHK]}. */
    public static byte[] changePassword(String pwdNow, String pwdNew) {
        // 17 data bytes give LEN 19 and a 22-byte frame.
        byte[] data = new byte[1 + 2 * PASSWORD_LEN];
        data[0] = 0x02; // modify subcommand
        System.arraycopy(fixedPassword(pwdNow), 0, data, 1, PASSWORD_LEN);
        System.arraycopy(fixedPassword(pwdNew), 0, data, 1 + PASSWORD_LEN, PASSWORD_LEN);
        return frame(CMD_BLE_PASSWORD, data);
    }

    /** True for an 0x0B reply to the password command. */
    public static boolean isPasswordReply(byte[] d) {
        // The length check keeps d[3] readable in isPasswordAccepted. The checksum is not verified
        // here.
        return d != null && d.length >= 4 && d[0] == RESP_HEADER && d[1] == CMD_BLE_PASSWORD;
    }

    /** True when a password reply reports success (status byte {@code 0x00}). */
    public static boolean isPasswordAccepted(byte[] d) {
        return isPasswordReply(d) && d[3] == 0x00;
    }

    // ===================================================================
    //  Device identity & configuration
    // ===================================================================

    /** Read device info → reply parsed by {@link #parseSysParams(byte[])}. */
    public static byte[] readDeviceInfo() { return frame(CMD_READ_DEVICE_INFO); }

    /** Read version → reply: {@code [VerMain][VerSub][VerResv(x24)]}. */
    public static byte[] readVersion() { return frame(CMD_READ_VERSION); }

    /** Read hardware info. */
    public static byte[] readHardware() { return frame(CMD_READ_HARDWARE); }

    /** Read IMEI → reply: {@code [IMEI(x16)]}. */
    public static byte[] readImei() { return frame(CMD_READ_IMEI); }

    /** Read system time → reply: {@code [yy mm dd hh mm ss]}. */
    public static byte[] readSysTime() { return frame(CMD_READ_SYS_TIME); }

    /** Read factory number → reply: {@code [FactoryNo(x16)]}. */
    public static byte[] readFactoryNo() { return frame(CMD_READ_FACTORY_NO); }

    /** Read tag cache counts → reply: three 16-bit big-endian counts. */
    public static byte[] readCacheTagNum() { return frame(CMD_READ_CACHE_TAG_NUM); }

    /** Read Tx info → reply: {@code [Firmware(x8)][Gain(x4)][Threshold(x4)]}. */
    public static byte[] readTxInfo() { return frame(CMD_READ_TX_INFO); }

    /** Read GPRS state → reply: {@code [IP(x32)][Port(x2)]}. */
    public static byte[] readGprsState() { return frame(CMD_READ_GPRS_STATE); }

    /** Read LAN state. */
    public static byte[] readLanState() { return frame(CMD_READ_LAN_STATE); }

    /** Read GPRS signal → reply: one cellular quality byte. */
    public static byte[] readGprsRssi() { return frame(CMD_READ_GPRS_RSSI); }

    /** Read APN → reply: {@code [APN(x32)][Configure][Auth][User(x32)][Password(x32)]}. */
    public static byte[] readApn() { return frame(CMD_READ_APN); }

    /**
     * Set device info from a {@link #WRITE_BLOCK_LEN}-byte data block, truncated or
     * zero-padded as needed.
     *
     * @return a complete frame, or {@code null} if {@code dataBlock} is null
     */
    public static byte[] writeSysParams(byte[] dataBlock) {
        if (dataBlock == null) return null;
        byte[] block = new byte[WRITE_BLOCK_LEN];
        // Longer input is cut at 182 bytes and shorter input is zero-padded, so the frame is
        // always 187 bytes (LEN 184).
        int n = Math.min(dataBlock.length, WRITE_BLOCK_LEN);
        System.arraycopy(dataBlock, 0, block, 0, n);
        // the first byte of the written block is always 0x55
        block[0] = (byte) 0x55;
        return frame(CMD_SET_DEVICE_INFO, block);
    }

    /** Writes one byte into a data block; out-of-range offsets are ignored. */
    public static void putU8(byte[] block, int offset, int value) {
        if (block != null && offset >= 0 && offset < block.length) {
            block[offset] = (byte) (value & 0xFF);
        }
    }

    /** Writes a {@code uint16} at {@code offset} in little-endian order. */
    public static void putU16le(byte[] block, int offset, int value) {
        // Needs two bytes in range. For example, 0x1234 is written as 34 12.
        if (block == null || offset < 0 || offset + 1 >= block.length) return;
        block[offset] = (byte) (value & 0xFF);
        block[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Writes an ASCII string NUL-padded/truncated to exactly {@code len} bytes at
     * {@code offset}.
     */
    public static void putAscii(byte[] block, int offset, int len, String text) {
        // Writes nothing unless the whole field fits. Trimmed text of len bytes or more fills the
        // field with no NUL.
        if (block == null || offset < 0 || offset + len > block.length) return;
        byte[] src = (text == null)
                ? new byte[0] : text.trim().getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < len; i++) {
            block[offset + i] = (i < src.length) ? src[i] : 0x00;
        }
    }

    /**
     * Writes a dotted-quad IPv4 into 4 bytes at {@code offset}, in dot order.
     * Stops at the first part that is not a number; leaves the bytes untouched
     * if {@code ip} does not have four parts.
     */
    public static void putIpv4(byte[] block, int offset, String ip) {
        if (block == null || ip == null || offset < 0 || offset + 4 > block.length) return;
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) return;
        for (int i = 0; i < 4; i++) {
            try {
                // Values are masked, so 256 becomes 0. When a later part fails to parse, the bytes
                // already written stay.
                block[offset + i] = (byte) (Integer.parseInt(parts[i].trim()) & 0xFF);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Writes a MAC address as 6 raw bytes at {@code offset}. Accepts
     * {@code AA:BB:CC:DD:EE:FF}, {@code AA-BB-...}, or a bare 12-hex string.
     */
    public static void putMac(byte[] block, int offset, String mac) {
        if (block == null || mac == null || offset < 0 || offset + 6 > block.length) return;
        // Every non-hex character is removed, so both separator styles reduce to 12 digits and
        // each pair below parses.
        String hex = mac.replaceAll("[^0-9a-fA-F]", "");
        if (hex.length() != 12) return;
        for (int i = 0; i < 6; i++) {
            try {
                block[offset + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            } catch (Exception e) {
                return;
            }
        }
    }

    /** Sets the reader clock; the year is sent as an offset from 2000. */
    public static byte[] setSysTime(int year, int month, int day, int hour, int minute, int second) {
        // Year minus 2000 is masked to one byte, so 2000..2255 map to 0..255. The other fields are
        // sent as given, without range checks.
        return frame(CMD_SET_SYS_TIME, (byte) ((year - 2000) & 0xFF), (byte) month, (byte) day,
                (byte) hour, (byte) minute, (byte) second);
    }

    // ===================================================================
    //  Antenna debug & tag output
    // ===================================================================

    /** Start antenna debug output. */
    public static byte[] startAntennaDebug() { return frame(CMD_START_DEBUG_TX); }

    /** Stop antenna debug output. */
    public static byte[] stopAntennaDebug() { return frame(CMD_STOP_DEBUG_TX, (byte) 0x00); }

    /** Switch tag output on; the second data byte is 0 when {@code flag} is set, else 1. */
    public static byte[] startTagOutput(boolean flag) {
        // The second byte is inverted: flag true sends 0x00.
        return frame(CMD_TAG_OUTPUT, (byte) 0x01, (byte) (flag ? 0 : 1));
    }

    public static byte[] stopTagOutput() {
        return frame(CMD_TAG_OUTPUT, (byte) 0x00, (byte) 0x01);
    }

    /** Switch ear-tag output on; the second data byte is 0 when {@code flag} is set, else 1. */
    public static byte[] startEarTagOutput(boolean flag) {
        return frame(CMD_SCAN_MODE_6BYTE, (byte) 0x01, (byte) (flag ? 0 : 1));
    }

    public static byte[] stopEarTagOutput() {
        return frame(CMD_SCAN_MODE_6BYTE, (byte) 0x00, (byte) 0x01);
    }

    // ===================================================================
    //  Work mode & test results
    // ===================================================================

    /**
     * Enter test mode for the tag whose first four ID bytes are taken from
     * {@code tagId}. The packet count is sent big-endian and is at least 10.
     */
    public static byte[] setTestMode(String tagId, int masterThreshold, int slaveThreshold, int pktCount) {
        byte[] id = tagId4(tagId);
        // Values below 10 are raised to 10. The count is big-endian, unlike the device-info
        // fields: 300 sends 0x01 0x2C.
        int count = Math.max(10, pktCount);
        return frame(CMD_SET_WORK_MODE,
                (byte) 0x01,
                id[0], id[1], id[2], id[3],
                (byte) masterThreshold, (byte) slaveThreshold,
                (byte) ((count >> 8) & 0xFF),
                (byte) (count & 0xFF));
    }

    /** Leave the test and restore normal mode ({@code data[0] = 0x00}). */
    public static byte[] setNormalMode() {
        return frame(CMD_SET_WORK_MODE, (byte) 0x00);
    }

    /** Query the working mode. */
    public static byte[] queryWorkMode() { return frame(CMD_QUERY_WORK_MODE); }

    /** Poll the results of a running test; reply parsed by {@link #parseTestResults(byte[])}. */
    public static byte[] queryTestResults() { return frame(CMD_TEST_RESULTS); }

    /** Decoded {@link #CMD_TEST_RESULTS} reply; fields not reported keep their defaults. */
    public static final class TestResults {

        public int overall = -1;
        public int platformConn = -1;
        public boolean mobileTcp;
        public boolean wiredTcp;
        public int gprsRssi = -1;

        /** Per-module firmware versions; "" when the device reports 0xFF.0xFF. */
        public final String[] firmware = {"", "", "", ""};

        /** Per-module gain; -1 when the device reports 0xFF. */
        public final int[] gain = {-1, -1, -1, -1};

        public final int[] rssi = {1, 1, 1, 1};

        public int deviceMode = -1;

        public final int[] antMode = {-1, -1, -1, -1};

        public int masterThreshold;
        public int slaveThreshold;

        /**
         * parseTestResults always sets every field through the thresholds. Only these four module
         * blocks, with the two arrays below, can keep their defaults.
         */
        public final int[] masterResult = {-1, -1, -1, -1};
        public final int[] slaveResult  = {-1, -1, -1, -1};

        public final int[] masterRssi = {1, 1, 1, 1};
        public final int[] slaveRssi  = {1, 1, 1, 1};
    }

    /**
     * Parses the result struct at its fixed offsets within the payload:
     *
     * <pre>
     *   [overall][platconn][mobiletcp][wiredtcp][gprs_rssi]
     *   [fw1 major][fw1 minor]...[fw4 major][fw4 minor]
     *   [gain1]...[gain4]
     *   [rssi1]...[rssi4]
     *   [devmode][antmode1]...[antmode4]
     *   [master threshold][slave threshold]
     *   up to four blocks of [master result][master rssi][slave result][slave rssi]
     * </pre>
     */
    public static TestResults parseTestResults(byte[] data) {
        if (!isOk(data) || data[1] != CMD_TEST_RESULTS) return null;
        // Payload offsets 0..27 hold the fixed fields through the slave threshold, so the frame
        // must be at least 33 bytes.
        if (!has(data, 27, 1)) return null;

        TestResults r = new TestResults();
        r.overall      = u8(data, 0);
        r.platformConn = u8(data, 1);
        r.mobileTcp    = u8(data, 2) != 0;
        r.wiredTcp     = u8(data, 3) != 0;
        r.gprsRssi     = u8(data, 4);

        for (int i = 0; i < 4; i++) {
            int major = u8(data, 5 + i * 2);
            int minor = u8(data, 6 + i * 2);
            // 0xFF.0xFF marks an unreported module and becomes "".
            r.firmware[i] = (major == 0xff && minor == 0xff) ? "" : major + "." + minor;
            int g = u8(data, 13 + i);
            r.gain[i] = g == 0xff ? -1 : g;
            // Module RSSI values are signed, with no 0xFF sentinel. For example, 0xC4 reads as
            // -60.
            r.rssi[i] = s8(data, 17 + i);
        }

        r.deviceMode = u8(data, 21);
        for (int i = 0; i < 4; i++) r.antMode[i] = u8(data, 22 + i);

        r.masterThreshold = s8(data, 26);
        r.slaveThreshold  = s8(data, 27);

        // 4-byte module blocks follow; decoding stops at the first incomplete one
        int base = 28;
        for (int i = 0; i < 4; i++) {
            int off = base + i * 4;
            // Block i spans payload off..off+3. For example, block 0 is at 28..31 and needs a
            // frame of at least 37 bytes.
            if (!has(data, off + 3, 1)) break;
            r.masterResult[i] = u8(data, off);
            r.masterRssi[i]   = s8(data, off + 1);
            r.slaveResult[i]  = u8(data, off + 2);
            r.slaveRssi[i]    = s8(data, off + 3);
        }

        return r;
    }

    // ===================================================================
    //  Antenna info (CMD_READ_TX_INFO)
    // ===================================================================

    /** Per-antenna properties. */
    public static final class AntennaInfo {
        public final int[] gain = {-1, -1, -1, -1};
        public final int[] threshold = {1, 1, 1, 1};
        public final String[] firmware = {"", "", "", ""};
    }

    public static AntennaInfo parseAntennaInfo(byte[] data) {
        // Offset 15 is the last threshold byte, so all 16 payload bytes must be present.
        if (!isOk(data) || data[1] != CMD_READ_TX_INFO || !has(data, 15, 1)) return null;
        AntennaInfo a = new AntennaInfo();
        for (int i = 0; i < 4; i++) {
            int major = u8(data, i * 2);
            int minor = u8(data, i * 2 + 1);
            a.firmware[i] = (major == 0xff && minor == 0xff) ? "" : major + "." + minor;
            int g = u8(data, 8 + i);
            a.gain[i] = g == 0xff ? -1 : g;
            int t = u8(data, 12 + i);
            // Same signed conversion as s8, so 0xF6 gives -10.
            a.threshold[i] = t > 127 ? t - 256 : t;
        }
        return a;
    }

    // ===================================================================
    //  APN
    // ===================================================================

    public static final class Apn {

        public String name = "";
        public boolean configure;
        public int auth;
        public String user = "";
        public String password = "";
    }

    // Total length 98 = 32 + 1 + 1 + 32 + 32
    //   APN         : [x32]   — ASCII, 0-padded to 32 bytes
    //   Configure   : 1 byte  — boolean
    //   Auth        : 1 byte  — 0/1/2/3 = NONE/PAP/CHAP/PAP/CHAP
    //   User        : [x32]   — ASCII, 0-padded
    //   Password    : [x32]   — ASCII, 0-padded

    /** Set APN; {@code authMode} is clamped to 0..3. */
    public static byte[] setApn(String name, boolean auto, int authMode,
                                String user, String password) {
        // 98 data bytes give LEN 100 and a 103-byte frame.
        byte[] data = new byte[APN_BLOCK_LEN];
        putAscii(data, 0, 32, name);                               // APN[x32]
        data[32] = (byte) (auto ? 1 : 0);                          // Configure
        // Clamping keeps the byte a valid APN_AUTH index: -1 sends 0, 7 sends 3.
        data[33] = (byte) Math.max(0, Math.min(3, authMode));      // Auth
        putAscii(data, 34, 32, user);                              // User[x32]
        putAscii(data, 66, 32, password);                          // Password[x32]
        return frame(CMD_SET_APN, data);
    }

    /** User/Password arrive ASCII, 0-padded. */
    public static Apn parseApn(byte[] data) {
        // Requires the payload through the auth byte at offset 33. User and password are decoded
        // only if their first byte arrived.
        if (!isOk(data) || data[1] != CMD_READ_APN || !has(data, 33, 1)) return null;
        Apn a = new Apn();
        a.name = ascii(data, 0, 32);
        a.configure = u8(data, 32) != 0;
        // The raw auth byte is not clamped, so check it against APN_AUTH.length before indexing.
        a.auth = u8(data, 33);
        a.user = has(data, 34, 1) ? ascii(data, 34, 32) : "";
        a.password = has(data, 66, 1) ? ascii(data, 66, 32) : "";
        return a;
    }

    // ===================================================================
    //  Response checks
    // ===================================================================

    /** True for a response frame whose status byte is {@code 0x00}. */
    public static boolean isSuccess(byte[] d) {
        // Five bytes are the shortest response: header, CMD, LEN, STATUS, CHK.
        return d != null && d.length >= 5 && d[0] == RESP_HEADER && d[OPT] == 0x00;
    }

    /** A successful response that carries payload bytes. */
    public static boolean isOk(byte[] d) {
        // LEN above 2 means at least one payload byte, since the payload holds LEN - 2.
        return isSuccess(d) && (d[2] & 0xFF) > 2;
    }

    /** A successful response without payload. */
    public static boolean isAck(byte[] d) {
        return isSuccess(d) && (d[2] & 0xFF) <= 2;
    }

    /** Number of payload bytes announced by the length byte. */
    public static int payloadLen(byte[] d) {
        // Taken from the LEN byte alone, not from the array length.
        return d != null && d.length >= 3 ? Math.max(0, (d[2] & 0xFF) - 2) : 0;
    }

    /** Copy of the payload of a successful response, or null if there is none. */
    public static byte[] payloadOf(byte[] d) {
        if (!isOk(d)) return null;
        // Capped by the bytes actually present, so a truncated frame copies only what arrived
        // before the checksum.
        int n = Math.min(payloadLen(d), d.length - 5);
        if (n <= 0) return null;
        byte[] out = new byte[n];
        System.arraycopy(d, DATA, out, 0, n);
        return out;
    }

    /** True when the frame holds {@code len} payload bytes at {@code offset} plus the checksum. */
    private static boolean has(byte[] d, int offset, int len) {
        // Counts the four leading frame bytes (header, CMD, LEN, STATUS) plus the checksum. For
        // example, has(d, 27, 1) needs d.length >= 33.
        return d != null && d.length >= DATA + offset + len + 1;
    }

    // ===================================================================
    //  Operating state reads
    // ===================================================================

    /**
     * Parses a {@code [IP [x32]][Port [x2|LE]]} reply into {@code "host : port"},
     * or just the host when no port is present.
     */
    public static String parseLinkEndpoint(byte[] data) {
        if (!isOk(data)) return null;
        String host = ascii(data, 0, 32);
        // An empty host yields null even when a port is present.
        if (host.isEmpty()) return null;
        // The port is little-endian, so bytes 0x90 0x1F give 8080. A zero or missing port leaves
        // just the host.
        int port = has(data, 32, 2) ? u16le(data, 32) : 0;
        return port > 0 ? host + " : " + port : host;
    }

    /** Three big-endian 16-bit counts; entries that did not arrive stay -1. */
    public static int[] parseCacheCounts(byte[] data) {
        if (!isOk(data) || data[1] != CMD_READ_CACHE_TAG_NUM) return null;
        int[] counts = {-1, -1, -1};
        for (int i = 0; i < 3; i++) {
            int off = i * 2;
            // Needs both bytes of count i, so a count with only its high byte present stays -1.
            if (!has(data, off + 1, 1)) break;
            // These counts are big-endian, unlike the little-endian device-info fields. For
            // example, 0x01 0x2C gives 300.
            counts[i] = ((data[DATA + off] & 0xFF) << 8) | (data[DATA + off + 1] & 0xFF);
        }
        return counts;
    }

    public static String parseDeviceNumber(byte[] data) {
        if (data == null || data[0] != RESP_HEADER || data[1] != CMD_READ_FACTORY_NO) return null;
        String s = ascii(data, 0, 16);
        return s.isEmpty() ? null : s;
    }

    /** {@code "major.minor"}, followed by the reserved text in parentheses when present. */
    public static String parseVersion(byte[] data) {
        // has(data, 1, 1) guarantees both major and minor. The reserved text is read only as far
        // as it arrived.
        if (data == null || data[0] != RESP_HEADER || data[1] != CMD_READ_VERSION || !has(data, 1, 1)) {
            return null;
        }
        String version = u8(data, 0) + "." + u8(data, 1);
        String extra = ascii(data, 2, 24);
        return extra.isEmpty() ? version : version + "  (" + extra + ")";
    }

    public static String parseImei(byte[] data) {
        if (data == null || data[0] != RESP_HEADER || data[1] != CMD_READ_IMEI) return null;
        String s = ascii(data, 0, 16);
        return s.isEmpty() ? null : s;
    }

    /** Formats the reader clock, or null when the reply holds no valid date and time. */
    public static String parseRtc(byte[] data) {
        if (data == null || data[0] != RESP_HEADER || data[1] != CMD_READ_SYS_TIME || !has(data, 5, 1)) {
            return null;
        }
        int year = u8(data, 0);
        int month = u8(data, 1);
        int day = u8(data, 2);
        int hour = u8(data, 3);
        int minute = u8(data, 4);
        int second = u8(data, 5);
        // Day is checked only against 31, not against the month's length.
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59 || second > 59) {
            return null;
        }
        // The year byte is an offset from 2000, as setSysTime sends it.
        return String.format(Locale.US, "%04d-%02d-%02d  %02d:%02d:%02d",
                year + 2000, month, day, hour, minute, second);
    }

    // ===================================================================
    //  Field decoders
    // ===================================================================

    private static String ascii(byte[] d, int offset, int maxLen) {
        // Returns "" when the first byte is absent. Reading stops at NUL, at maxLen, or at the
        // checksum. Non-printable bytes are skipped rather than ending the text: 'A', 0x01, 'B'
        // gives "AB".
        if (!has(d, offset, 1)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxLen && has(d, offset + i, 1); i++) {
            int b = u8(d, offset + i);
            if (b == 0) break;
            if (b >= 0x20 && b < 0x7F) sb.append((char) b);
        }
        return sb.toString().trim();
    }

    /** First four bytes of a hex tag ID; missing or invalid bytes stay 0. */
    private static byte[] tagId4(String tagIdHex) {
        byte[] out = new byte[4];
        if (tagIdHex == null) return out;
        String h = tagIdHex.replaceAll("[^0-9a-fA-F]", "");
        // Needs both digits of each pair, so a trailing odd digit is ignored. "AB12C" gives AB 12
        // 00 00.
        for (int i = 0; i < 4 && i * 2 + 1 < h.length(); i++) {
            try {
                out[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
            } catch (Exception e) {
                out[i] = 0x00;
            }
        }
        return out;
    }

    private static int u8(byte[] d, int o) {
        // Offsets are payload-relative: payload byte o sits at frame index 4 + o. There is no
        // bounds check, so callers test has() first.
        return d[DATA + o] & 0xFF;
    }

    private static int s8(byte[] d, int o) {
        int b = u8(d, o);
        return b > 127 ? b - 256 : b;
    }

    private static int u16le(byte[] d, int lo) {
        return ((d[DATA + lo + 1] & 0xFF) << 8) | (d[DATA + lo] & 0xFF);
    }

    private static String ipv4(byte[] d, int offset) {
        if (!has(d, offset, 4)) return "";
        return (d[DATA + offset] & 0xFF) + "."
                + (d[DATA + offset + 1] & 0xFF) + "."
                + (d[DATA + offset + 2] & 0xFF) + "."
                + (d[DATA + offset + 3] & 0xFF);
    }

    private static String macOf(byte[] d, int offset) {
        if (!has(d, offset, 6)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format(Locale.US, "%02X", d[DATA + offset + i] & 0xFF));
        }
        return sb.toString();
    }

    // ===================================================================
    //  Device info (CMD_READ_DEVICE_INFO)
    // ===================================================================

    public static final class SysParams {

        /**
         * Bracket comments give [payload offset:length]; LE means the low byte comes first.
         */
        public String firmware = "";          // [2:2]        MMmm
        public boolean buzzer;                // [4:1]
        public int filterTimeSec;             // [6:2]        LE
        public String deviceId = "";          // [8:16]
        public int stayTimeoutSec;            // [24:2]       LE
        public boolean dhcp;                  // [26:1]
        public String localIp = "";           // [27:4]
        public String subnetMask = "";        // [31:4]
        public String gateway = "";           // [35:4]
        public int localPort;                 // [39:2]       LE
        public String gprsServerIp = "";      // [41:32]
        public int gprsServerPort;            // [73:2]       LE
        public String lanServerIp = "";       // [75:32]
        public int lanServerPort;             // [107:2]      LE
        public String macAddress = "";        // [109:6]
        public int gprsSignalRaw = -1;        // [151:1]
        public String factoryNo = "";         // [152:16]
        public final int[] antThreshold = {1, 1, 1, 1}; // [168:4]
        public final int[] antGain = {-1, -1, -1, -1};  // [172:4]      0xFF → -1
        public boolean dirFilter;             // [178:1]      1 = on
        public int dirFilterSec = -1;         // [179:1]
    }

    /**
     * Decodes a device-info reply of at least 45 bytes; the fields past the local
     * port are only read when the reply is long enough to hold them.
     */
    public static SysParams parseSysParams(byte[] data) {
        // 45 bytes reach frame index 44, the highest index u16le(data, 39) reads for the local
        // port. Fields up to that port are decoded unconditionally.
        if (data == null || data.length < 45
                || data[0] != RESP_HEADER || data[1] != CMD_READ_DEVICE_INFO) return null;

        SysParams p = new SysParams();
        p.firmware = u8(data, 2) + "." + u8(data, 3);
        p.buzzer = u8(data, OFF_BUZZER) != 0;
        p.filterTimeSec = u16le(data, OFF_FILTER_TIME);
        p.deviceId = ascii(data, OFF_DEVICE_ID, 16);
        p.stayTimeoutSec = u16le(data, OFF_STAY);
        p.dhcp = u8(data, OFF_DHCP) != 0;
        p.localIp = ipv4(data, OFF_LOCAL_IP);
        p.subnetMask = ipv4(data, OFF_MASK);
        p.gateway = ipv4(data, OFF_GATEWAY);
        p.localPort = u16le(data, OFF_LOCAL_PORT);

        if (has(data, OFF_GPRS_IP, 32)) p.gprsServerIp = ascii(data, OFF_GPRS_IP, 32);
        if (has(data, OFF_GPRS_PORT, 2)) p.gprsServerPort = u16le(data, OFF_GPRS_PORT);
        if (has(data, OFF_LAN_IP, 32)) p.lanServerIp = ascii(data, OFF_LAN_IP, 32);
        if (has(data, OFF_LAN_PORT, 2)) p.lanServerPort = u16le(data, OFF_LAN_PORT);
        if (has(data, OFF_MAC, 6)) p.macAddress = macOf(data, OFF_MAC);
        if (has(data, 151, 1)) p.gprsSignalRaw = u8(data, 151);          // [151:1]
        if (has(data, 152, 16)) p.factoryNo = ascii(data, 152, 16);      // [152:16]
        // The check on offset 171 covers all four thresholds at 168..171.
        if (has(data, 171, 1)) {                                         // [168:4]
            for (int i = 0; i < 4; i++) p.antThreshold[i] = s8(data, OFF_ANT_THRESHOLD + i);
        }
        // The check on offset 175 covers all four gains at 172..175.
        if (has(data, 175, 1)) {                                         // [172:4]
            for (int i = 0; i < 4; i++) {
                // 0xFF is a sentinel, not a value
                int v = u8(data, OFF_ANT_GAIN + i);
                p.antGain[i] = v == 0xFF ? -1 : v;
            }
        }
        if (has(data, OFF_DIR_FILTER, 1)) p.dirFilter = u8(data, OFF_DIR_FILTER) != 0;
        if (has(data, OFF_DIR_FILTER_SEC, 1)) p.dirFilterSec = u8(data, OFF_DIR_FILTER_SEC);

        return p;
    }

    // ===================================================================
    //  Tag records
    // ===================================================================

    public static final class TagRecord {
        public String id;
        public boolean lowBattery;
        public int rssi;
        public boolean tamper;
        public int type;
    }

    /**
     * Decodes a 10-byte tag record at {@code offset}:
     * {@code [type][id x4][chk][..][..][flags][rssi]}, where {@code chk} closes
     * the first five bytes to zero. Returns null when the check fails.
     */
    public static TagRecord parseTagAt(byte[] data, int offset) {
        if (data == null || offset < 0 || data.length < offset + 10) return null;
        int end = offset + 5;
        int sum = 0;
        for (int i = offset; i < end; i++) sum += data[i] & 0xFF;
        // Same two's-complement rule as checksum(), applied to the five bytes type..id. The check
        // byte sits at offset + 5.
        if (((~sum + 1) & 0xFF) != (data[end] & 0xFF)) return null;

        TagRecord t = new TagRecord();
        t.type = data[offset] & 0xFF;
        StringBuilder sb = new StringBuilder(8);
        // For a Byte argument, %02X prints negative values unsigned, so 0xAB prints "AB".
        for (int i = offset + 1; i < end; i++) sb.append(String.format(Locale.US, "%02X", data[i]));
        t.id = sb.toString();
        // Bytes offset + 6 and offset + 7 are not decoded.
        byte flags = data[offset + 8];
        t.lowBattery = (flags & 0x01) != 0;
        t.tamper = (flags & 0x02) != 0;
        int r = data[offset + 9] & 0xFF;
        t.rssi = r > 127 ? r - 256 : r;
        return t;
    }

    /** Tag record from a streamed tag frame or an antenna-debug reply. */
    public static TagRecord parseTag(byte[] data) {
        if (data == null || data.length < 3) return null;
        // Records start at index 2 in a streamed frame and at index 5 in a debug reply. parseTagAt
        // checks the remaining length.
        if (data[0] == TAG_STREAM_HEADER) return parseTagAt(data, 2);
        if (data[0] == RESP_HEADER && data[1] == CMD_START_DEBUG_TX) return parseTagAt(data, 5);
        return null;
    }

    // ===================================================================
    //  Display helpers
    // ===================================================================

    /** Space-separated upper-case hex dump. */
    public static String hex(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format(Locale.US, "%02X ", b));
        return sb.toString().trim();
    }

    /** Maps a 1..31 signal value to 0..100 %; -1 for no signal (0, 99 or out of range). */
    public static int mobileSignalPercent(int raw) {
        // 99 is treated the same as no signal.
        if (raw == 99 || raw <= 0 || raw > 31) return -1;
        // 16 gives 51.6, rounded to 52 %; 31 gives 100 %.
        return Math.min(100, Math.round(raw * 100.0F / 31.0F));
    }

    public static String mobileSignalLabel(int raw) {
        int percent = mobileSignalPercent(raw);
        if (percent < 0) return "No signal";
        if (percent >= 75) return "Excellent";
        if (percent >= 50) return "Good";
        if (percent >= 25) return "Fair";
        return "Weak";
    }

    /** Threshold -128..0 to range 100..0 %. */
    public static int thresholdToRangePercent(int threshold) {
        // The threshold is clamped to -128..0: -64 gives 50 %, -128 gives 100 %, and any positive
        // value gives 0 %.
        return Math.round(-Math.max(-128, Math.min(0, threshold)) * 100.0F / 128.0F);
    }

    /** Range 0..100 % to threshold 0..-128. */
    public static int rangePercentToThreshold(int percent) {
        // 50 % gives -64 and 100 % gives -128. A round trip can differ by one: 33 % gives -42,
        // which reads back as 33 %.
        return -Math.round(Math.max(0, Math.min(100, percent)) * 128.0F / 100.0F);
    }

    public static String rangeLabel(int threshold) {
        int percent = thresholdToRangePercent(threshold);
        if (percent >= 90) return "Maximum range \u2014 picks up every tag in the area";
        if (percent >= 70) return "Long range \u2014 whole room / wide aisle";
        if (percent >= 45) return "Medium range \u2014 a few metres around the antenna";
        if (percent >= 20) return "Short range \u2014 only nearby tags";
        return "Minimum range \u2014 tag must be right at the antenna";
    }

    // ===================================================================
    //  RX reassembly
    // ===================================================================

    /**
     * Reassembles notifications into complete frames: checksum-valid 0x0B
     * responses, and STX-started, LF-terminated ASCII-hex lines decoded to bytes
     * (kept when at least 12 bytes long).
     */
    public static final class Assembler {
        private static final int MAX = 4096;
        private final byte[] buf = new byte[MAX];
        private int n = 0;

        public synchronized void reset() {
            n = 0;
        }

        /**
         * Returns an empty list, never null, when no frame completes. Synchronized because feed
         * and reset share buf and n.
         */
        public synchronized List<byte[]> feed(byte[] chunk) {
            List<byte[]> out = new ArrayList<>(2);
            if (chunk == null || chunk.length == 0) return out;
            // drop everything buffered rather than overflow
            if (n + chunk.length > MAX) n = 0;
            System.arraycopy(chunk, 0, buf, n, chunk.length);
            n += chunk.length;

            int i = 0;
            while (i < n) {
                byte b = buf[i];
                if (b == RESP_HEADER) {
                    if (n - i < 3) break;
                    // The whole frame is LEN + 3 bytes (header, CMD, LEN, then LEN bytes of
                    // status, payload and checksum). For example, LEN 0x02 gives a 5-byte frame
                    // with no payload.
                    int len = (buf[i + 2] & 0xFF) + 3;
                    // LEN 0 gives only 3 bytes, too short to be a frame, so that header byte is
                    // dropped as noise.
                    if (len >= 4) {
                        if (n - i < len) break;
                        byte[] f = new byte[len];
                        System.arraycopy(buf, i, f, 0, len);
                        // A checksum failure falls through to i++, so the scan resumes one byte
                        // later. A 0x0B inside the rejected bytes can then start a frame of its
                        // own.
                        if (isValid(f)) {
                            out.add(f);
                            i += len;
                            continue;
                        }
                    }
                } else if (b == ASCII_STX) {
                    int start = i + 1;
                    int lf = -1;
                    for (int j = start; j < n; j++) {
                        if (buf[j] == '\n') {
                            lf = j;
                            break;
                        }
                    }
                    if (lf < 0) {
                        // give up on a line that grows too long without LF
                        if (n - i > 128) i = start;
                        break;
                    }
                    // A trailing CR before LF is excluded from the hex text.
                    int end = (lf > start && buf[lf - 1] == '\r') ? lf - 1 : lf;
                    byte[] line = hexToBytes(buf, start, end);
                    // Lines that are malformed or decode to fewer than 12 bytes are dropped, but
                    // still consumed.
                    if (line != null && line.length >= 12) out.add(line);
                    i = lf + 1;
                    continue;
                }
                // Bytes that start neither kind of frame are discarded one at a time.
                i++;
            }
            if (i > 0) {
                // Unconsumed bytes from i onward move to the front of the buffer, so a frame split
                // across notifications is completed by the next feed.
                System.arraycopy(buf, i, buf, 0, n - i);
                n -= i;
            }
            return out;
        }

        private static byte[] hexToBytes(byte[] src, int from, int to) {
            int len = to - from;
            // Rejects odd lengths and anything under two characters, since every byte needs two
            // digits.
            if (len < 2 || (len & 1) != 0) return null;
            byte[] out = new byte[len / 2];
            for (int i = 0; i < out.length; i++) {
                int p = from + i * 2;
                int hi = hexVal(src[p]);
                int lo = hexVal(src[p + 1]);
                if (hi < 0 || lo < 0) return null;
                out[i] = (byte) ((hi << 4) | lo);
            }
            return out;
        }

        private static int hexVal(byte c) {
            if (c >= '0' && c <= '9') return c - '0';
            if (c >= 'A' && c <= 'F') return c - 'A' + 10;
            if (c >= 'a' && c <= 'f') return c - 'a' + 10;
            return -1;
        }
    }
}
