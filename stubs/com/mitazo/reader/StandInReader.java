/*
 * Stand-in for the RFID reader, a Bluetooth LE device this machine doesn't have. It is not part of
 * the app: it is compiled with the tests and used by them and by the start command (StartApp).
 *
 * Through Robolectric's Bluetooth shadows it shows in scans as an "MR-" device advertising the FFE0
 * service and, on connectGatt, offers service FFE0 with characteristic FFE1 (write + notify). It
 * gathers the app's writes into request frames (0A FF LEN CMD DATA CHK) and answers each with a
 * response frame (0B CMD LEN STATUS DATA CHK) worked out from its own state below; while tag output
 * is on it streams a line (STX, ASCII hex, LF) per tag in its field.
 */
package com.mitazo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInReader {

    static final String ADDRESS = "02:52:46:49:44:01";
    static final String NAME = "MR-STANDIN";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    /** Every complete request frame the app sent, in order. */
    final List<byte[]> requests = new ArrayList<>();
    /** The device-info block, at the payload offsets BleProtocol and SysParams name. */
    final byte[] block = new byte[BleProtocol.WRITE_BLOCK_LEN];
    final byte[] apn = new byte[BleProtocol.APN_BLOCK_LEN];
    byte[] password = Arrays.copyOf(ReaderLink.DEFAULT_PASSWORDS[0].getBytes(StandardCharsets.US_ASCII), 8);
    String imei = "860000000000001";
    boolean mobileUp = true;
    boolean wiredUp = false;
    /** Tags in the field: 8-hex-digit id → RSSI at antennas 1..4, 0 where not heard. */
    final Map<String, int[]> field = new LinkedHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic ch;
    private BluetoothGattDescriptor cccd;
    long clockOffset;
    private boolean streaming;
    private int streamed;
    /** The test-mode request data while in test mode, else null; and when it began. */
    private byte[] test;
    private long testStart;

    /** Puts the reader in range of the phone's (enabled) adapter: scans find it, connectGatt reaches it. */
    static StandInReader inRange(BluetoothAdapter adapter) {
        StandInReader r = new StandInReader(adapter.getRemoteDevice(ADDRESS));
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[7 + 2 + name.length];
        System.arraycopy(new byte[] {2, 1, 6, 3, 3, (byte) 0xE0, (byte) 0xFF, (byte) (name.length + 1), 9}, 0, adv, 0, 9);
        System.arraycopy(name, 0, adv, 9, name.length);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, adv));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(r.device, record, -55, 0));
        return r;
    }

    private StandInReader(BluetoothDevice d) {
        device = d;
        shadowOf(d).setName(NAME);
        shadowOf(d).setGattConnectionInterceptor(this::attach);
        block[2] = 1;
        block[3] = 3;
        block[4] = 1;
        BleProtocol.putU16le(block, BleProtocol.OFF_FILTER_TIME, 3);
        BleProtocol.putAscii(block, BleProtocol.OFF_DEVICE_ID, 16, "GATE-01");
        BleProtocol.putU16le(block, BleProtocol.OFF_STAY, 30);
        BleProtocol.putIpv4(block, BleProtocol.OFF_LOCAL_IP, "192.168.1.80");
        BleProtocol.putIpv4(block, BleProtocol.OFF_MASK, "255.255.255.0");
        BleProtocol.putIpv4(block, BleProtocol.OFF_GATEWAY, "192.168.1.1");
        BleProtocol.putU16le(block, BleProtocol.OFF_LOCAL_PORT, 6000);
        BleProtocol.putAscii(block, BleProtocol.OFF_GPRS_IP, 32, "platform.example");
        BleProtocol.putU16le(block, BleProtocol.OFF_GPRS_PORT, 9000);
        BleProtocol.putAscii(block, BleProtocol.OFF_LAN_IP, 32, "lan.example");
        BleProtocol.putU16le(block, BleProtocol.OFF_LAN_PORT, 9001);
        BleProtocol.putMac(block, BleProtocol.OFF_MAC, "02:00:00:00:00:01");
        block[151] = 20;
        BleProtocol.putAscii(block, 152, 16, "F5-000123");
        for (int i = 0; i < 4; i++) {
            block[BleProtocol.OFF_ANT_THRESHOLD + i] = -60;
            block[BleProtocol.OFF_ANT_GAIN + i] = 24;
        }
        block[BleProtocol.OFF_DIR_FILTER_SEC] = 10;
        BleProtocol.putAscii(apn, 0, 32, "internet");
        apn[33] = 1;
        BleProtocol.putAscii(apn, 34, 32, "user");
        BleProtocol.putAscii(apn, 66, 32, "secret");
        field.put("A1B2C3D4", new int[] {-52, -61, -70, -66});
        field.put("0BADF00D", new int[] {-75, -80, 0, -83});
    }

    /** connectGatt reached the reader: offer FFE0/FFE1, watch the writes, then connect. */
    private void attach(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        gatt = g;
        app = sg.getGattCallback();
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ch = new BluetoothGattCharacteristic(UUID.fromString(BleProtocol.CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
        ch.addDescriptor(cccd);
        s.addCharacteristic(ch);
        sg.addDiscoverableService(s);
        sg.allowCharacteristicNotification(ch);
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED) streaming = false;
                app.onConnectionStateChange(g, status, state);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        in.reset();
        streaming = false;
        main.post(() -> sg.notifyConnection(ADDRESS));
    }

    /** The reader drops the link on its own side. */
    void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** A write carries at most 20 bytes with the default MTU; the rest is lost. */
    private void received(byte[] chunk) {
        in.write(chunk, 0, Math.min(20, chunk.length));
        byte[] b = in.toByteArray();
        int i = 0;
        while (b.length - i >= 3) {
            int len = (b[i + 2] & 0xFF) + 3;
            if (b[i] != BleProtocol.REQ_HEADER) { i++; continue; }
            if (b.length - i < len) break;
            byte[] f = Arrays.copyOfRange(b, i, i + len);
            if (!BleProtocol.isValid(f)) { i++; continue; }
            requests.add(f);
            byte[] reply = answer(f[3], Arrays.copyOfRange(f, 4, f.length - 1));
            main.post(() -> notifyApp(reply));
            i += len;
        }
        in.reset();
        in.write(b, i, b.length - i);
    }

    /** Sends bytes to the app as notifications of at most 20 bytes, once it has subscribed. */
    private void notifyApp(byte[] bytes) {
        if (shadowOf(gatt).isClosed()
                || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            ch.setValue(chunk);
            app.onCharacteristicChanged(gatt, ch, chunk);
        }
    }

    private byte[] answer(byte cmd, byte[] d) {
        switch (cmd) {
            case BleProtocol.CMD_BLE_PASSWORD: {
                boolean ok = d.length >= 9 && Arrays.equals(Arrays.copyOfRange(d, 1, 9), password);
                if (ok && d[0] == 0x02 && d.length >= 17) password = Arrays.copyOfRange(d, 9, 17);
                return reply(cmd, ok ? 0 : 1);
            }
            case BleProtocol.CMD_READ_DEVICE_INFO: return reply(cmd, 0, block);
            case BleProtocol.CMD_SET_DEVICE_INFO: return store(cmd, d, block);
            case BleProtocol.CMD_READ_VERSION: {
                byte[] v = new byte[2 + 24];   // [main][sub][reserved x24]
                v[0] = block[2];
                v[1] = block[3];
                return reply(cmd, 0, v);
            }
            case BleProtocol.CMD_READ_FACTORY_NO: return reply(cmd, 0, Arrays.copyOfRange(block, 152, 168));
            case BleProtocol.CMD_READ_IMEI: return reply(cmd, 0, Arrays.copyOf(imei.getBytes(StandardCharsets.US_ASCII), 16));
            case BleProtocol.CMD_SET_SYS_TIME: {
                Calendar c = Calendar.getInstance();
                c.set(2000 + (d[0] & 0xFF), d[1] - 1, d[2], d[3], d[4], d[5]);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                return reply(cmd, 0);
            }
            case BleProtocol.CMD_READ_SYS_TIME: {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
                return reply(cmd, 0, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                        (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                        (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND));
            }
            case BleProtocol.CMD_READ_GPRS_RSSI: return reply(cmd, 0, block[151]);
            case BleProtocol.CMD_READ_APN: return reply(cmd, 0, apn);
            case BleProtocol.CMD_SET_APN: return store(cmd, d, apn);
            case BleProtocol.CMD_READ_CACHE_TAG_NUM: {
                // what the platforms could not take yet, and the tags the filter holds
                int wireless = mobileUp ? 0 : streamed, wire = wiredUp ? 0 : streamed, filter = field.size();
                return reply(cmd, 0, (byte) (wireless >> 8), (byte) wireless, (byte) (wire >> 8), (byte) wire,
                        (byte) (filter >> 8), (byte) filter);
            }
            case BleProtocol.CMD_READ_GPRS_STATE: return reply(cmd, 0, endpoint(BleProtocol.OFF_GPRS_IP, mobileUp));
            case BleProtocol.CMD_READ_LAN_STATE: return reply(cmd, 0, endpoint(BleProtocol.OFF_LAN_IP, wiredUp));
            case BleProtocol.CMD_SET_WORK_MODE:
                test = d.length >= 9 && d[0] == 1 ? d : null;
                testStart = SystemClock.uptimeMillis();
                return reply(cmd, 0);
            case BleProtocol.CMD_TEST_RESULTS: return reply(cmd, 0, testResults());
            case BleProtocol.CMD_TAG_OUTPUT:
                streaming = d.length > 0 && d[0] == 1;
                main.removeCallbacks(stream);
                if (streaming) main.post(stream);
                return reply(cmd, 0);
            default:
                return reply(cmd, 1);
        }
    }

    /** A whole block written: it replaces the stored one. */
    private static byte[] store(byte cmd, byte[] d, byte[] into) {
        if (d.length != into.length) return reply(cmd, 1);
        System.arraycopy(d, 0, into, 0, into.length);
        return reply(cmd, 0);
    }

    /** [host x32][port x2 LE][link state]. */
    private byte[] endpoint(int offset, boolean up) {
        byte[] p = Arrays.copyOfRange(block, offset, offset + 35);
        p[34] = (byte) (up ? 1 : 0);
        return p;
    }

    private byte[] testResults() {
        byte[] p = new byte[28 + 16];
        p[0] = 3;   // not in test mode
        p[1] = (byte) ((mobileUp ? 1 : 0) | (wiredUp ? 2 : 0));
        p[2] = (byte) (mobileUp ? 1 : 0);
        p[3] = (byte) (wiredUp ? 1 : 0);
        p[4] = block[151];
        for (int i = 0; i < 4; i++) {
            p[5 + i * 2] = block[2];
            p[6 + i * 2] = block[3];
            p[13 + i] = block[BleProtocol.OFF_ANT_GAIN + i];
            p[17 + i] = block[BleProtocol.OFF_ANT_THRESHOLD + i];
        }
        if (test == null) return p;

        int[] heard = field.get(BleProtocol.hex(Arrays.copyOfRange(test, 1, 5)).replace(" ", ""));
        boolean all = true;
        p[21] = 1;
        for (int i = 0; i < 4; i++) {
            p[22 + i] = 1;
            int rssi = heard == null ? 0 : heard[i];
            boolean master = rssi != 0 && rssi >= test[5], slave = rssi != 0 && rssi >= test[6];
            p[28 + i * 4] = (byte) (heard == null ? 255 : master ? 1 : 0);
            p[29 + i * 4] = (byte) rssi;
            p[30 + i * 4] = (byte) (heard == null ? 255 : slave ? 1 : 0);
            p[31 + i * 4] = (byte) rssi;
            all &= master || slave;
        }
        p[26] = test[5];
        p[27] = test[6];
        long seconds = (SystemClock.uptimeMillis() - testStart) / 1000;
        int duration = ((test[7] & 0xFF) << 8) | (test[8] & 0xFF);
        p[0] = (byte) (all ? 1 : seconds < duration ? 2 : 0);
        return p;
    }

    /** While tag output is on: one line per tag in the field, twice a second. */
    private final Runnable stream = new Runnable() {
        @Override public void run() {
            if (!streaming) return;
            for (Map.Entry<String, int[]> t : field.entrySet()) {
                int best = -128;
                for (int r : t.getValue()) if (r != 0) best = Math.max(best, r);
                byte[] rec = new byte[12];
                rec[0] = BleProtocol.TAG_STREAM_HEADER;
                rec[1] = 10;
                rec[2] = 1;
                for (int i = 0; i < 4; i++) rec[3 + i] = (byte) Integer.parseInt(t.getKey().substring(i * 2, i * 2 + 2), 16);
                rec[7] = BleProtocol.checksum(Arrays.copyOfRange(rec, 2, 7), 5);
                rec[11] = (byte) best;
                String line = "\u0002" + BleProtocol.hex(rec).replace(" ", "") + "\n";
                notifyApp(line.getBytes(StandardCharsets.US_ASCII));
                streamed++;
            }
            main.postDelayed(this, 500);
        }
    };

    /** A response frame: 0B CMD LEN STATUS DATA CHK. */
    static byte[] reply(byte cmd, int status, byte... data) {
        byte[] f = new byte[data.length + 5];
        f[0] = BleProtocol.RESP_HEADER;
        f[1] = cmd;
        f[2] = (byte) (data.length + 2);
        f[3] = (byte) status;
        System.arraycopy(data, 0, f, 4, data.length);
        f[f.length - 1] = BleProtocol.checksum(f, f.length - 1);
        return f;
    }
}
