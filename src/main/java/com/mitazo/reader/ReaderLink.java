/*
 * Keeps one process-wide Bluetooth LE connection to the reader and routes its traffic to
 * registered listeners. Connecting is a chain of GATT callbacks: connection state, service
 * discovery, enabling notifications, then a password check whose accepted reply marks the link
 * connected. Outgoing frames are cut into 20-byte chunks and written from a queue, one write at a
 * time, each waiting for the previous write's callback. Incoming notifications are reassembled
 * into frames. Password replies are matched in order against a queue of pending password requests,
 * and all other frames go to the listeners. GATT callbacks are reposted to the main looper, so
 * their handling runs on the main thread.
 */
package com.mitazo.reader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one Bluetooth LE link to the reader, shared by every screen.
 *
 * connect → discover services → enable notifications on the FFE1 characteristic → verify the
 * password. Frames are written in order, 20 bytes at a time; notifications are reassembled into
 * frames. Every listener callback runs on the main thread.
 */
@SuppressLint("MissingPermission")
final class ReaderLink {

    /** The reader's factory passwords; [0] is the usual one. */
    static final String[] DEFAULT_PASSWORDS = {"passwdss", "passdss"};

    /**
     * onState reports progress and whether the link counts as connected. onError carries a failure
     * message. onFrame receives each reassembled frame that is not a password reply.
     */
    interface Listener {
        void onState(String message, boolean connected);
        void onError(String message);
        void onFrame(byte[] frame);
    }

    /** Bytes per write with the default BLE MTU. */
    private static final int CHUNK = 20;
    /**
     * The standard Client Characteristic Configuration descriptor. Writing the enable-notification
     * value to it asks the peripheral to send notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static ReaderLink instance;

    /**
     * Creates the shared link lazily; synchronized so that two first callers get the same object.
     * It keeps the application context, not the caller's context, for the life of the process.
     */
    static synchronized ReaderLink get(Context c) {
        if (instance == null) instance = new ReaderLink(c.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final BleProtocol.Assembler assembler = new BleProtocol.Assembler();
    /**
     * Chunks waiting to be written. pump takes from the head, so frames go out in the order send
     * was called.
     */
    private final ArrayDeque<byte[]> writes = new ArrayDeque<>();
    /** One entry per password frame sent: {password, message if accepted, message if refused}. */
    private final ArrayDeque<String[]> pending = new ArrayDeque<>();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic ch;
    /**
     * True while a characteristic write is outstanding. onCharacteristicWrite clears it and then
     * writes the next chunk.
     */
    private boolean writing;
    /**
     * Set only when the reader accepts a password, not when the GATT connection comes up.
     */
    private boolean connected;
    /**
     * Used for the automatic check after notifications are enabled. It is replaced by each
     * password the reader accepts.
     */
    private String password = DEFAULT_PASSWORDS[0];
    private String deviceName;

    private ReaderLink(Context app) { this.app = app; }

    /**
     * A listener that is already registered is not added again, so it gets each event once.
     */
    void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }

    void removeListener(Listener l) { listeners.remove(l); }

    BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    boolean isConnected() { return connected; }

    String getDeviceName() { return deviceName; }

    void setPassword(String pwd) { password = pwd; }

    /**
     * Closing first clears queued writes, pending password checks and any partial frame. getName
     * can throw SecurityException; the name then falls back to the address, as it does for a null
     * or empty name.
     */
    void connect(BluetoothDevice d) {
        close();
        String name = null;
        try { name = d.getName(); } catch (SecurityException ignored) {}
        deviceName = name == null || name.isEmpty() ? d.getAddress() : name;
        state("Connecting to " + deviceName + "…", false);
        gatt = d.connectGatt(app, false, callback);
    }

    /** Verifies a password; once the reader accepts it, it is the link's password. */
    void sendPassword(String pwd) {
        // The entry is queued before the frame is sent. Replies are matched to entries in the
        // order the requests were made.
        pending.add(new String[] {pwd, "Connected", "The reader refused the password"});
        send(BleProtocol.verifyPassword(pwd));
    }

    void changePassword(String now, String next) {
        // The new password is the one adopted if the reader accepts, so later automatic checks use
        // it.
        pending.add(new String[] {next, "Bluetooth password changed",
                "The reader refused the new Bluetooth password"});
        send(BleProtocol.changePassword(now, next));
    }

    /** Queues a frame; it goes out after every frame queued before it. */
    void send(byte[] frame) {
        // Without a characteristic, before discovery or after close, the frame is dropped rather
        // than queued. For example, a 45-byte frame becomes chunks of 20, 20 and 5 bytes.
        if (frame == null || ch == null) return;
        for (int i = 0; i < frame.length; i += CHUNK) {
            writes.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK)));
        }
        pump();
    }

    void disconnect() { drop("Disconnected"); }

    // ─── internals (main thread) ──────────────────────────────────────────

    private void pump() {
        // Only one write may be in flight. The next chunk is sent from the write callback.
        if (writing || ch == null || writes.isEmpty()) return;
        ch.setValue(writes.poll());
        // If writeCharacteristic returns false, writing stays false, so the next pump call does
        // not wait for a callback.
        writing = gatt.writeCharacteristic(ch);
    }

    private void close() {
        if (gatt != null) {
            // gatt is cleared before disconnecting. Callbacks compare their GATT object against
            // gatt, so events from the old connection are then ignored.
            BluetoothGatt g = gatt;
            gatt = null;
            g.disconnect();
            g.close();
        }
        // Resets all link state, so a later connect starts with empty queues and a fresh
        // assembler.
        ch = null;
        connected = false;
        writing = false;
        writes.clear();
        pending.clear();
        assembler.reset();
    }

    private void drop(String message) {
        close();
        state(message, false);
    }

    private void state(String message, boolean on) { for (Listener l : listeners) l.onState(message, on); }

    private void error(String message) { for (Listener l : listeners) l.onError(message); }

    /**
     * Takes the first service whose UUID contains the protocol suffix and that has the expected
     * characteristic. If none matches, the link is closed and only an error is reported, with no
     * state message.
     */
    private void onServices(BluetoothGatt g) {
        for (BluetoothGattService s : g.getServices()) {
            if (s.getUuid().toString().toLowerCase(Locale.US).contains(BleProtocol.SERVICE_UUID_SUFFIX)) {
                ch = s.getCharacteristic(UUID.fromString(BleProtocol.CHAR_UUID));
                if (ch != null) break;
            }
        }
        if (ch == null) {
            close();
            error("This device has no reader serial service (FFE0)");
            return;
        }
        // Enables notifications locally, while the descriptor write tells the reader. Without the
        // descriptor the password check starts at once; otherwise it waits for onDescriptorWrite.
        g.setCharacteristicNotification(ch, true);
        BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
        if (cccd == null) {
            onNotifying();
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(cccd);
    }

    private void onNotifying() {
        state("Checking the password…", false);
        sendPassword(password);
    }

    /**
     * One notification may carry part of a frame or several frames. The assembler returns only
     * complete ones.
     */
    private void onNotification(byte[] value) {
        for (byte[] f : assembler.feed(value)) {
            if (!BleProtocol.isPasswordReply(f)) {
                for (Listener l : listeners) l.onFrame(f);
                continue;
            }
            // Each password reply consumes the oldest pending entry.
            String[] p = pending.poll();
            if (p == null) continue;   // a reply to nothing this link asked
            // If accepted, the entry's password becomes the link's password and listeners get its
            // success message with connected true. If refused, only the entry's error is reported
            // and connected is left as it was.
            if (BleProtocol.isPasswordAccepted(f)) {
                password = p[0];
                connected = true;
                state(p[1], true);
            } else {
                error(p[2]);
            }
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        // Callbacks arrive off the main thread and are reposted to it. Each posted task checks g
        // against the current gatt, so events from a closed connection are ignored.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            ui.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    state("Connected to " + deviceName + " — looking for the reader service…", false);
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect from either side clears all link state.
                    drop("The reader dropped the link");
                }
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            ui.post(() -> { if (g == gatt) onServices(g); });
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The descriptor write's status is not checked; the password check starts either way.
            ui.post(() -> { if (g == gatt) onNotifying(); });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            ui.post(() -> {
                if (g != gatt) return;
                writing = false;
                pump();
            });
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            ui.post(() -> { if (g == gatt) onNotification(value); });
        }

        /** Before API 33 the value comes on the characteristic. */
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Clones the value so that the posted task works on this notification's bytes.
            onCharacteristicChanged(g, c, c.getValue().clone());
        }
    };
}
