/*
 * Holds one shared set of reader settings and status as string values and boolean flags, keyed by
 * the constants below, plus a rolling traffic log. Each incoming notification goes through
 * onFrame, which logs it, decodes the known reply commands through BleProtocol and writes the
 * results into the maps; the screen reads them back with get, flag and logText. The raw payload of
 * a read-device-info reply is kept as the base that buildWriteFrame overlays with the current
 * values, so a params write frame can only be built after that reply has arrived. buildApnFrame
 * builds the APN write from the stored APN values alone.
 */
package com.mitazo.reader;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ConfigStore {

    /**
     * Keys shared by the values and flags maps; one key can be filled from several replies, e.g.
     * VERSION from a version reply or from the device-info block.
     */
    static final String DEVICE_ID = "device_id", FACTORY_NO = "factory_no",
            IMEI = "imei", VERSION = "version", SYS_TIME = "sys_time",
            RSSI_STRENGTH = "rssi_strength", WIRELESS_CONN = "wireless_conn", WIRE_CONN = "wire_conn",
            BUF_WIRELESS = "buf_wireless", BUF_WIRE = "buf_wire", BUF_FILTER = "buf_filter",
            APN_NAME = "apn_name", APN_USER = "apn_user", APN_PWD = "apn_pwd", APN_AUTH = "apn_auth",
            PLAT_IP1 = "plat_ip1", PLAT_PORT1 = "plat_port1", PLAT_IP2 = "plat_ip2", PLAT_PORT2 = "plat_port2",
            LOCAL_IP = "local_ip", MASK = "mask", GATEWAY = "gateway", LOCAL_PORT = "local_port", MAC = "mac",
            DHCP = "dhcp", BUZZER = "buzzer", APN_FLAG = "apn_flag", DIR_FILTER = "dir_filter",
            FILTER_TIME = "filter_time", RESIDENCE = "residence", DIR_FILTER_TIME = "dir_filter_time",
            OLD_PWD = "old_pwd", NEW_PWD = "new_pwd", NET_STATUS = "net_status";

    /**
     * Per-antenna keys, used for indices 0 to 3, e.g. gainKey(2) gives "gain2".
     */
    static String gainKey(int i) { return "gain" + i; }

    static String rssiKey(int i) { return "rssi" + i; }

    private static ConfigStore instance;

    /**
     * Creates the single instance on first use; the lock keeps two first callers from creating two
     * instances.
     */
    static synchronized ConfigStore get() {
        if (instance == null) instance = new ConfigStore();
        return instance;
    }

    /**
     * Text values by key; a key that was never set reads back as "".
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Switch settings by key; a key that was never set reads back as false.
     */
    private final Map<String, Boolean> flags = new HashMap<>();
    /**
     * Traffic lines, newest first, at most 200 kept; guarded by its own monitor.
     */
    private final ArrayDeque<String> log = new ArrayDeque<>();

    /**
     * Payload of the last device-info reply; it stays null until one arrives, and buildWriteFrame
     * returns null until then.
     */
    private byte[] sysBlock;
    /**
     * Identity hash of the last frame handled, used to drop the same array object if it is
     * delivered twice in a row.
     */
    private int lastFrameId;
    /**
     * Null means no mobile-link state reply has arrived yet, and refreshNetStatus then leaves that
     * link out.
     */
    private Boolean mobileUp;
    private Boolean wiredUp;
    /**
     * Last parsed test results; cleared when a work-mode change is acknowledged.
     */
    private BleProtocol.TestResults testResults;

    BleProtocol.TestResults testResults() { return testResults; }

    private ConfigStore() {
        // OLD_PWD starts as the first entry of ReaderLink.DEFAULT_PASSWORDS rather than empty.
        values.put(OLD_PWD, ReaderLink.DEFAULT_PASSWORDS[0]);
    }

    String get(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    /**
     * A null value is ignored and the old value stays; an empty string is stored.
     */
    void set(String key, String value) {
        if (value != null) values.put(key, value);
    }

    boolean flag(String key) {
        Boolean v = flags.get(key);
        return v != null && v;
    }

    void setFlag(String key, boolean on) { flags.put(key, on); }

    boolean hasBlock() { return sysBlock != null; }

    /**
     * Parses the trimmed value, e.g. " 8080 " gives 8080; an empty, missing or non-numeric value
     * gives the fallback.
     */
    int intOf(String key, int fallback) {
        try { return Integer.parseInt(get(key).trim()); } catch (Exception e) { return fallback; }
    }

    /**
     * The timestamp is formatted outside the lock; each line is prepended, and once the log passes
     * 200 lines the oldest are dropped.
     */
    void addLog(String line) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        synchronized (log) {
            log.addFirst(ts + "  " + line);
            while (log.size() > 200) log.removeLast();
        }
    }

    /**
     * Walks newest to oldest and stops after max lines; the check follows the append, so a max of
     * 0 or less still yields one line when the log is not empty.
     */
    String logText(int max) {
        StringBuilder b = new StringBuilder();
        synchronized (log) {
            int n = 0;
            for (String line : log) {
                b.append(line).append('\n');
                if (++n >= max) break;
            }
        }
        return b.length() == 0 ? "No traffic yet." : b.toString().trim();
    }

    void clearLog() { synchronized (log) { log.clear(); } }

    /** Decodes an incoming notification, stores the values it carries and returns a message to show, or null. */
    String onFrame(byte[] f) {
        if (f == null) return null;
        int id = System.identityHashCode(f);
        // A repeat of the previous frame object is dropped before logging, so it is neither logged
        // nor decoded twice.
        if (id == lastFrameId) return null;
        lastFrameId = id;
        // Every other frame is logged, including short or foreign ones that are not decoded.
        addLog("← " + BleProtocol.hex(f));
        // Every frame is logged, but only frames of at least 5 bytes starting with 0x0B are
        // decoded. The signal branch relies on this length when it reads f[DATA].
        if (f.length < 5 || f[0] != BleProtocol.RESP_HEADER) return null;
        // Byte 1 of a reply names the command it answers.
        byte cmd = f[1];

        // A refusal is logged with its option byte, and for the three identity reads the field is
        // set to "not supported" instead of staying blank.
        if (!BleProtocol.isSuccess(f)) {
            addLog(String.format(Locale.US, "! %s refused (cmd 0x%02X, opt 0x%02X)", label(cmd), cmd, f[BleProtocol.OPT]));
            markUnsupported(cmd);
            return label(cmd) + " — the reader refused it";
        }
        // An acknowledgement carries no data; only the three settings writes produce a message for
        // the user.
        if (BleProtocol.isAck(f)) {
            addLog("• " + label(cmd) + " acknowledged");
            // An acknowledged settings write means the reader restarts to apply the params.
            if (cmd == BleProtocol.CMD_SET_DEVICE_INFO) return "Params set — the reader is restarting";
            if (cmd == BleProtocol.CMD_SET_APN) return "APN set — restart the reader to apply it";
            if (cmd == BleProtocol.CMD_SET_SYS_TIME) return "Reader clock set";
            // A work-mode change starts or ends a test, so the kept test result no longer applies.
            if (cmd == BleProtocol.CMD_SET_WORK_MODE) testResults = null;
            return null;
        }
        // Any exception from a parser is swallowed, and values stored before it stay in place.
        try {
            if (cmd == BleProtocol.CMD_READ_DEVICE_INFO) {
                // The payload is kept before parsing, so a later failure in parseSysParams still
                // leaves a base for buildWriteFrame.
                sysBlock = BleProtocol.payloadOf(f);
                applySysParams(BleProtocol.parseSysParams(f));
                return "Device info read";
            } else if (cmd == BleProtocol.CMD_READ_VERSION) {
                String v = BleProtocol.parseVersion(f);
                if (v != null) set(VERSION, v);
            } else if (cmd == BleProtocol.CMD_READ_FACTORY_NO) {
                String dn = BleProtocol.parseDeviceNumber(f);
                if (dn != null) set(FACTORY_NO, dn);
            } else if (cmd == BleProtocol.CMD_READ_IMEI) {
                String imei = BleProtocol.parseImei(f);
                if (imei != null) set(IMEI, imei);
            } else if (cmd == BleProtocol.CMD_READ_SYS_TIME) {
                String t = BleProtocol.parseRtc(f);
                if (t != null) set(SYS_TIME, t);
            } else if (cmd == BleProtocol.CMD_READ_GPRS_RSSI) {
                // The signal byte is read unsigned, e.g. 0xC8 gives 200.
                setSignal(f[BleProtocol.DATA] & 0xFF);
            } else if (cmd == BleProtocol.CMD_READ_APN) {
                applyApn(BleProtocol.parseApn(f));
            } else if (cmd == BleProtocol.CMD_READ_CACHE_TAG_NUM) {
                // Buffer counts are wireless, wired, filtered in that order; a negative count is
                // shown as a dash.
                int[] c = BleProtocol.parseCacheCounts(f);
                if (c != null) {
                    set(BUF_WIRELESS, count(c[0]));
                    set(BUF_WIRE, count(c[1]));
                    set(BUF_FILTER, count(c[2]));
                }
            } else if (cmd == BleProtocol.CMD_READ_GPRS_STATE) {
                // The endpoint text is suffixed with the link state, or a dash when no endpoint
                // can be parsed; the state also feeds the combined status line.
                String ep = BleProtocol.parseLinkEndpoint(f);
                set(WIRELESS_CONN, ep != null ? ep + (linkUp(f) ? "  ·  connected" : "  ·  not connected") : "—");
                mobileUp = linkUp(f);
                refreshNetStatus();
            } else if (cmd == BleProtocol.CMD_TEST_RESULTS) {
                BleProtocol.TestResults r = BleProtocol.parseTestResults(f);
                // A reply that does not parse keeps the previous results.
                if (r != null) testResults = r;
            } else if (cmd == BleProtocol.CMD_READ_LAN_STATE) {
                String ep = BleProtocol.parseLinkEndpoint(f);
                set(WIRE_CONN, ep != null ? ep + (linkUp(f) ? "  ·  connected" : "  ·  not connected") : "—");
                wiredUp = linkUp(f);
                refreshNetStatus();
            }
        } catch (Exception ignored) {
        }
        // Only device-info reads, refusals and some acknowledgements return a message; every other
        // case returns null.
        return null;
    }

    private void markUnsupported(byte cmd) {
        if (cmd == BleProtocol.CMD_READ_IMEI) set(IMEI, "not supported");
        else if (cmd == BleProtocol.CMD_READ_FACTORY_NO) set(FACTORY_NO, "not supported");
        else if (cmd == BleProtocol.CMD_READ_VERSION) set(VERSION, "not supported");
    }

    /**
     * Negative counts are shown as a dash, e.g. -1 gives "—".
     */
    private static String count(int v) { return v < 0 ? "—" : String.valueOf(v); }

    /**
     * A negative percentage means no signal, giving e.g. "0  (no signal)"; otherwise the raw
     * value, label and percentage are joined.
     */
    private void setSignal(int raw) {
        int pct = BleProtocol.mobileSignalPercent(raw);
        set(RSSI_STRENGTH,
                pct < 0 ? raw + "  (no signal)"
                        : raw + "  ·  " + BleProtocol.mobileSignalLabel(raw) + "  ·  " + pct + "%");
    }

    /**
     * Joins the known link states; when neither is known the status is a dash.
     */
    private void refreshNetStatus() {
        StringBuilder b = new StringBuilder();
        if (mobileUp != null) b.append(mobileUp ? "Wireless connected" : "Wireless not connected");
        if (wiredUp != null) {
            if (b.length() > 0) b.append("  ·  ");
            b.append(wiredUp ? "Wire connected" : "Wire not connected");
        }
        set(NET_STATUS, b.length() == 0 ? "—" : b.toString());
    }

    /**
     * A link whose state is still unknown counts as down.
     */
    boolean anyLinkUp() {
        return (mobileUp != null && mobileUp) || (wiredUp != null && wiredUp);
    }

    /**
     * The link state is the byte before the last; frames shorter than 6 bytes count as down, e.g.
     * an 8-byte frame with a non-zero byte 6 counts as up.
     */
    private static boolean linkUp(byte[] f) {
        return f.length >= 6 && (f[f.length - 2] & 0xFF) != 0;
    }

    /**
     * Copies only fields that carry a value: empty strings, non-positive ports and negative times
     * leave the stored value as it was, while the three switches are always overwritten.
     */
    void applySysParams(BleProtocol.SysParams p) {
        if (p == null) return;
        if (!p.deviceId.isEmpty()) set(DEVICE_ID, p.deviceId);
        if (!p.factoryNo.isEmpty()) set(FACTORY_NO, p.factoryNo);
        if (!p.firmware.isEmpty()) set(VERSION, p.firmware);
        if (!p.gprsServerIp.isEmpty()) set(PLAT_IP1, p.gprsServerIp);
        if (p.gprsServerPort > 0) set(PLAT_PORT1, String.valueOf(p.gprsServerPort));
        if (p.gprsSignalRaw >= 0) setSignal(p.gprsSignalRaw);
        if (!p.lanServerIp.isEmpty()) set(PLAT_IP2, p.lanServerIp);
        if (p.lanServerPort > 0) set(PLAT_PORT2, String.valueOf(p.lanServerPort));
        if (!p.localIp.isEmpty()) set(LOCAL_IP, p.localIp);
        if (!p.subnetMask.isEmpty()) set(MASK, p.subnetMask);
        if (!p.gateway.isEmpty()) set(GATEWAY, p.gateway);
        if (p.localPort > 0) set(LOCAL_PORT, String.valueOf(p.localPort));
        if (!p.macAddress.isEmpty()) set(MAC, p.macAddress);
        setFlag(DHCP, p.dhcp);
        setFlag(BUZZER, p.buzzer);
        setFlag(DIR_FILTER, p.dirFilter);
        if (p.filterTimeSec >= 0) set(FILTER_TIME, String.valueOf(p.filterTimeSec));
        if (p.stayTimeoutSec >= 0) set(RESIDENCE, String.valueOf(p.stayTimeoutSec));
        if (p.dirFilterSec >= 0) set(DIR_FILTER_TIME, String.valueOf(p.dirFilterSec));
        for (int i = 0; i < 4; i++) {
            if (p.antGain[i] >= 0) set(gainKey(i), String.valueOf(p.antGain[i]));
            // Thresholds are stored only when negative and gains only when non-negative, matching
            // the checks buildWriteFrame makes before writing them back.
            if (p.antThreshold[i] < 0) set(rssiKey(i), String.valueOf(p.antThreshold[i]));
        }
    }

    /**
     * The three strings are stored as parsed; the auth index becomes its name when in range,
     * otherwise its number as text.
     */
    private void applyApn(BleProtocol.Apn a) {
        if (a == null) return;
        set(APN_NAME, a.name);
        set(APN_USER, a.user);
        set(APN_PWD, a.password);
        set(APN_AUTH, a.auth >= 0 && a.auth < BleProtocol.APN_AUTH.length
                ? BleProtocol.APN_AUTH[a.auth] : String.valueOf(a.auth));
        setFlag(APN_FLAG, a.configure);
    }

    /**
     * Overlays the stored values on a copy of the last device-info payload, so any field without a
     * usable value keeps the byte the reader sent.
     */
    byte[] buildWriteFrame() {
        if (sysBlock == null) return null;
        // The copy is zero-padded to at least WRITE_BLOCK_LEN when the reply was shorter.
        byte[] base = new byte[Math.max(sysBlock.length, BleProtocol.WRITE_BLOCK_LEN)];
        System.arraycopy(sysBlock, 0, base, 0, sysBlock.length);
        if (!get(DEVICE_ID).isEmpty()) BleProtocol.putAscii(base, BleProtocol.OFF_DEVICE_ID, 16, get(DEVICE_ID));
        if (!get(PLAT_IP1).isEmpty()) BleProtocol.putAscii(base, BleProtocol.OFF_GPRS_IP, 32, get(PLAT_IP1));
        int p1 = intOf(PLAT_PORT1, -1);
        if (p1 > 0) BleProtocol.putU16le(base, BleProtocol.OFF_GPRS_PORT, p1);
        if (!get(PLAT_IP2).isEmpty()) BleProtocol.putAscii(base, BleProtocol.OFF_LAN_IP, 32, get(PLAT_IP2));
        int p2 = intOf(PLAT_PORT2, -1);
        if (p2 > 0) BleProtocol.putU16le(base, BleProtocol.OFF_LAN_PORT, p2);
        BleProtocol.putIpv4(base, BleProtocol.OFF_LOCAL_IP, get(LOCAL_IP));
        BleProtocol.putIpv4(base, BleProtocol.OFF_MASK, get(MASK));
        BleProtocol.putIpv4(base, BleProtocol.OFF_GATEWAY, get(GATEWAY));
        int lp = intOf(LOCAL_PORT, -1);
        if (lp > 0) BleProtocol.putU16le(base, BleProtocol.OFF_LOCAL_PORT, lp);
        BleProtocol.putMac(base, BleProtocol.OFF_MAC, get(MAC));
        // The switches are written unconditionally; an unset flag writes 0.
        BleProtocol.putU8(base, BleProtocol.OFF_DHCP, flag(DHCP) ? 1 : 0);
        BleProtocol.putU8(base, BleProtocol.OFF_BUZZER, flag(BUZZER) ? 1 : 0);
        BleProtocol.putU8(base, BleProtocol.OFF_DIR_FILTER, flag(DIR_FILTER) ? 1 : 0);
        int ft = intOf(FILTER_TIME, -1);
        if (ft >= 0) BleProtocol.putU16le(base, BleProtocol.OFF_FILTER_TIME, ft);
        int rs = intOf(RESIDENCE, -1);
        if (rs >= 0) BleProtocol.putU16le(base, BleProtocol.OFF_STAY, rs);
        int df = intOf(DIR_FILTER_TIME, -1);
        if (df >= 0) BleProtocol.putU8(base, BleProtocol.OFF_DIR_FILTER_SEC, df);
        for (int i = 0; i < 4; i++) {
            int g = intOf(gainKey(i), -1);
            if (g >= 0) BleProtocol.putU8(base, BleProtocol.OFF_ANT_GAIN + i, g);
            // A fallback of 1 fails the negative test, so an unset or non-numeric threshold leaves
            // the reader's byte unchanged.
            int r = intOf(rssiKey(i), 1);
            if (r < 0) BleProtocol.putU8(base, BleProtocol.OFF_ANT_THRESHOLD + i, r);
        }
        return BleProtocol.writeSysParams(base);
    }

    byte[] buildApnFrame() {
        // The auth value may be a name or a number: a name is matched without regard to case, and
        // anything else is parsed and clamped to 0 to 3, e.g. "5" gives 3 and "abc" gives 0.
        String auth = get(APN_AUTH).trim();
        int mode = -1;
        for (int i = 0; i < BleProtocol.APN_AUTH.length; i++)
            if (BleProtocol.APN_AUTH[i].equalsIgnoreCase(auth)) { mode = i; break; }
        if (mode < 0) mode = Math.max(0, Math.min(3, intOf(APN_AUTH, 0)));
        return BleProtocol.setApn(get(APN_NAME), flag(APN_FLAG), mode, get(APN_USER), get(APN_PWD));
    }

    /**
     * Commands without a name fall back to their hex code, e.g. 0x7F gives "Command 0x7F".
     */
    static String label(byte cmd) {
        if (cmd == BleProtocol.CMD_READ_TX_INFO) return "Antenna info";
        if (cmd == BleProtocol.CMD_TEST_RESULTS) return "Antenna test results";
        if (cmd == BleProtocol.CMD_READ_DEVICE_INFO) return "Read Device Info";
        if (cmd == BleProtocol.CMD_READ_SYS_TIME) return "System Time";
        if (cmd == BleProtocol.CMD_SET_SYS_TIME) return "Set System Time";
        if (cmd == BleProtocol.CMD_READ_GPRS_RSSI) return "RSSI Strength";
        if (cmd == BleProtocol.CMD_READ_APN) return "APN";
        if (cmd == BleProtocol.CMD_SET_APN) return "Set APN";
        if (cmd == BleProtocol.CMD_READ_CACHE_TAG_NUM) return "Total ID in Buffer";
        if (cmd == BleProtocol.CMD_READ_GPRS_STATE) return "Wireless Connect IP";
        if (cmd == BleProtocol.CMD_READ_LAN_STATE) return "Wire Connect IP";
        if (cmd == BleProtocol.CMD_READ_IMEI) return "Wireless IMEI";
        if (cmd == BleProtocol.CMD_READ_VERSION) return "Version";
        if (cmd == BleProtocol.CMD_READ_FACTORY_NO) return "Factory No.";
        if (cmd == BleProtocol.CMD_SET_DEVICE_INFO) return "Set Params";
        return String.format(Locale.US, "Command 0x%02X", cmd);
    }
}
