package com.mitazo.reader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds and connects to the reader.
 *
 * Devices are collected from a BLE scan, classic discovery and the bonded list.
 * Unless "show all" is on, only devices that look like a reader are listed
 * (FFE0 serial service, or names like MR.., GJ.., HS.., F5.., ZR..). Readers are
 * sorted first, then by signal strength, with an approximate distance shown.
 */
public class ConnectActivity extends AppCompatActivity implements ReaderLink.Listener {

    private ReaderLink link;
    private TextView tvState;
    private Adapter adapter;
    private BluetoothLeScanner scanner;
    private boolean scanning = false;
    private boolean showAll = false;     // toggle to reveal non-reader devices
    private boolean askedPerms, askedBtOn; // each system request is made once per screen

    /** mac -> device, with the latest RSSI and where it was seen */
    private final Map<String, Dev> found = new ConcurrentHashMap<>();
    private final List<Dev> shown = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** One discovered device, from the BLE scan and/or classic scan/bond. */
    private static class Dev {
        BluetoothDevice device;
        String name;       // may stay null - never guessed
        int rssi;          // higher (closer to 0) = closer
        boolean classic;   // seen on classic bluetooth (bonded / discovery)
        boolean serial;    // advertises the reader's FFE0 serial service
        boolean sticky;    // bonded - always shown
        long lastSeen;     // so we can fade out devices we haven't seen lately
    }

    private void add(BluetoothDevice d, int rssi, boolean classic, boolean sticky) {
        Dev x = found.get(d.getAddress());
        if (x == null) { x = new Dev(); x.device = d; found.put(d.getAddress(), x); }
        x.rssi = rssi;
        x.lastSeen = System.currentTimeMillis();
        if (classic)  x.classic = true;
        if (sticky)   x.sticky = true;
        // Keep a name only when the device really reported one.
        try { String n = d.getName(); if (n != null && !n.isEmpty()) x.name = n; }
        catch (SecurityException ignored) {}
    }

    /** Pull devices already paired at the OS level, so a paired reader shows up
     *  immediately instead of waiting for a scan cycle. */
    private void addBonded() {
        BluetoothAdapter a = link.adapter();
        if (a == null) return;
        try {
            // Bonded devices have no live signal, so -70 is a placeholder RSSI. They are marked
            // sticky, so the row shows "paired" instead of this number. Each restart() resets it
            // to -70 and refreshes lastSeen.
            for (BluetoothDevice d : a.getBondedDevices()) add(d, -70, true, true);
        } catch (SecurityException ignored) {}
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_connect);
        link = ReaderLink.get(this);
        Ui.header(this, "Connect Reader", true);

        tvState = findViewById(R.id.tvScanState);
        RecyclerView rv = findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter = new Adapter());

        // Clearing and refreshing first empties the list at once. restart() then adds the bonded
        // devices back straight away.
        findViewById(R.id.btnRescan).setOnClickListener(v -> { found.clear(); refresh(); restart(); });

        Button btnAll = findViewById(R.id.btnShowAll);
        btnAll.setOnClickListener(v -> {
            showAll = !showAll;
            btnAll.setText(showAll ? "Readers only" : "Show all devices");
            refresh();
        });
    }

    @Override protected void onResume() {
        super.onResume();
        link.addListener(this);
        Ui.status(this, link.isConnected(), link.getDeviceName());
        // Classic Bluetooth discovery.
        try {
            IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // The RECEIVER_EXPORTED flag exists only from API 33. Older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(classicRx, f, Context.RECEIVER_EXPORTED);
            else registerReceiver(classicRx, f);
        } catch (Exception ignored) {}

        // The permission callback runs beginScan() whatever the user chose. beginScan() checks
        // again and shows the message if access was denied; later resumes do not ask again.
        if (!hasPerms() && !askedPerms) { askedPerms = true; perms.launch(needed()); } else beginScan();
        // Posted once per resume and removed in onPause, so only one tick loop runs at a time.
        ui.post(tick);
    }

    @Override protected void onPause() {
        super.onPause();
        link.removeListener(this);
        stopScan();
        ui.removeCallbacks(tick);
        // Registration may have failed in onResume, so unregistering may throw too.
        try { unregisterReceiver(classicRx); } catch (Exception ignored) {}
    }

    // ---- permissions ---------------------------------------------------------------
    private final ActivityResultLauncher<String[]> perms =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    r -> beginScan());

    private String[] needed() {
        // API 31+ uses the Bluetooth scan and connect permissions. Older versions need fine
        // location for scans.
        if (Build.VERSION.SDK_INT >= 31)
            return new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

    private boolean hasPerms() {
        for (String p : needed())
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    // ---- scanning ------------------------------------------------------------------
    private final ActivityResultLauncher<Intent> btOn =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    r -> beginScan());

    private void beginScan() {
        if (!hasPerms()) { tvState.setText("Bluetooth permission is needed to find readers."); return; }
        BluetoothAdapter a = link.adapter();
        if (a == null) { tvState.setText("This phone has no Bluetooth."); return; }
        if (!a.isEnabled()) {
            tvState.setText("Bluetooth is off.");
            // The result comes back to beginScan(), which checks isEnabled again. If the user
            // declines, the "off" message stays and neither the result nor a resume asks again.
            if (!askedBtOn) try { askedBtOn = true; btOn.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); } catch (Exception ignored) {}
            return;
        }
        // Fetched only after the adapter is confirmed enabled.
        scanner = a.getBluetoothLeScanner();
        restart();
    }

    private void restart() {
        // Stops any running scan first, so the same callback is not started twice.
        stopScan();
        addBonded();                      // paired readers appear at once
        BluetoothAdapter a = link.adapter();
        if (a != null) try {
            if (a.isDiscovering()) a.cancelDiscovery();
            a.startDiscovery();           // classic scan
        } catch (SecurityException ignored) {}

        if (scanner != null) try {
            // No scan filter: every advertising device is collected.
            ScanSettings s = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(null, s, scanCallback);
        } catch (SecurityException e) {
            // scanning stays false here. stopScan() then skips stopScan on the scanner, and tick
            // does not restart discovery.
            tvState.setText("Bluetooth permission is needed."); return;
        }
        scanning = true;
        tvState.setText("Searching for readers…");
    }

    private void stopScan() {
        if (scanning && scanner != null) try { scanner.stopScan(scanCallback); } catch (SecurityException ignored) {}
        BluetoothAdapter a = link.adapter();
        if (a != null) try { a.cancelDiscovery(); } catch (SecurityException ignored) {}
        scanning = false;
    }

    /** Catches devices found by classic bluetooth discovery. */
    private final android.content.BroadcastReceiver classicRx = new android.content.BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (!BluetoothDevice.ACTION_FOUND.equals(i.getAction())) return;
            BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (d == null || d.getAddress() == null) return;
            short rssi = i.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            // Short.MIN_VALUE means no RSSI extra came with the broadcast. -90 then places the
            // device among the weakest.
            add(d, rssi == Short.MIN_VALUE ? -90 : rssi, true, false);
        }
    };

    /** Major device classes (computer, phone, audio/video, imaging, wearable, toy,
     *  health) that are never treated as reader hardware. */
    private boolean isNotReaderHardware(Dev d) {
        try {
            BluetoothClass bc = d.device.getBluetoothClass();
            // A device with no class is not excluded, so it falls through to the service and name
            // checks.
            if (bc == null) return false;
            int major = bc.getMajorDeviceClass();
            return major == BluetoothClass.Device.Major.COMPUTER
                || major == BluetoothClass.Device.Major.PHONE
                || major == BluetoothClass.Device.Major.AUDIO_VIDEO
                || major == BluetoothClass.Device.Major.IMAGING
                || major == BluetoothClass.Device.Major.WEARABLE
                || major == BluetoothClass.Device.Major.TOY
                || major == BluetoothClass.Device.Major.HEALTH;
        } catch (Exception e) { return false; }
    }

    /** Should this device be offered for connect CONFIDENTLY (green, top of list)? */
    private boolean looksLikeReader(Dev d) {
        // This exclusion wins even over an advertised serial service or a matching name.
        if (isNotReaderHardware(d)) return false;       // headphones etc are never readers
        if (d.serial) return true;                      // advertises the FFE0 serial service
        // With no serial service and no name, a device is listed only in show-all mode.
        if (d.name == null || d.name.trim().isEmpty()) return false;
        String n = d.name.toUpperCase(Locale.US);
        return n.startsWith("MR") || n.startsWith("HS") || n.startsWith("GJ")
                || n.startsWith("F5") || n.startsWith("ZR")
                || n.contains("RFID") || n.contains("READER") || n.contains("MARKTRACE");
    }

    private void refresh() {
        long now = System.currentTimeMillis();
        List<Dev> out = new ArrayList<>();
        for (Dev x : found.values()) {
            // Drop a discovered device we haven't seen for a while; paired ones stay.
            if (!x.sticky && now - x.lastSeen > 12000) continue;
            if (showAll || looksLikeReader(x)) out.add(x);
        }

        // Real readers (confident) first, then by signal.
        Collections.sort(out, new Comparator<Dev>() {
            public int compare(Dev a, Dev b) {
                // In show-all mode this keeps likely readers above every other device, however
                // strong the others' signal.
                boolean ra = looksLikeReader(a), rb = looksLikeReader(b);
                if (ra != rb) return ra ? -1 : 1;
                // Sorts by descending RSSI: a=-50, b=-80 gives -30, so a comes first. RSSI values
                // are small negatives, so the subtraction cannot overflow.
                return b.rssi - a.rssi;
            }
        });
        shown.clear();
        shown.addAll(out);
        adapter.notifyDataSetChanged();

        if (out.isEmpty()) {
            // While not scanning, an empty list leaves the earlier message (error or permission)
            // in place.
            if (scanning) {
                tvState.setText(showAll
                    ? "Searching…"
                    : "No readers yet. Power the reader on and stay close — or tap "
                      + "“Show all devices”.");
            }
        } else {
            tvState.setText(out.size() + (out.size() == 1 ? " device" : " devices")
                + " found — tap to connect");
        }
    }

    /** Connect, asking for the password. The box comes pre-filled with the
     *  factory default, so tapping Connect is enough in the common case. */
    private void connect(Dev target) {
        String label = target.name == null ? target.device.getAddress() : target.name;

        final EditText pw = new EditText(this);
        pw.setSingleLine(true);
        // Pre-fills the first entry of DEFAULT_PASSWORDS.
        pw.setText(ReaderLink.DEFAULT_PASSWORDS[0]);   // factory default, pre-filled
        pw.setSelectAllOnFocus(true);
        // 20 dp in pixels. At density 2.0 this gives 40 px on the sides and 20 px on top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(pw);

        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Connect to " + label)
            .setMessage("Reader password — the factory default is already filled "
                + "in, so just tap Connect. Change it only if this reader has a "
                + "custom password.")
            .setView(box)
            .setPositiveButton("Connect", (d, w) -> {
                // Scanning and discovery are stopped before connecting. The password is set before
                // connect() so the link has it ready.
                stopScan();
                link.setPassword(pw.getText().toString());
                tvState.setText("Connecting to " + label + "…");
                link.connect(target.device);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** Unlock dialog used when the link reports the reader is password-protected. */
    private void askPassword() {
        final EditText pw = new EditText(this);
        pw.setHint("Reader password");

        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("This reader is locked")
            .setMessage("Enter its Bluetooth password. Factory defaults are "
                + "“passwdss” or “passdss”. If the phone asks for a pairing PIN "
                + "instead, use 1234.")
            .setView(pw)
            .setPositiveButton("Unlock", (d, w) -> link.sendPassword(pw.getText().toString().trim()))
            .setNeutralButton("Try defaults", (d, w) -> {
                // Sends every default one after another without waiting for a reply. The toast
                // only says they were tried.
                for (String p : ReaderLink.DEFAULT_PASSWORDS) link.sendPassword(p);
                android.widget.Toast.makeText(this, "Tried the factory passwords", android.widget.Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    // ---- callbacks -----------------------------------------------------------------
    private final ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override public void onScanResult(int type, ScanResult r) {
            if (r.getDevice() == null || r.getDevice().getAddress() == null) return;
            // Same lookup-or-create as add(), but the classic and sticky flags are left as they
            // were. The latest RSSI wins whichever source reported it.
            Dev x = found.get(r.getDevice().getAddress());
            if (x == null) { x = new Dev(); x.device = r.getDevice(); found.put(r.getDevice().getAddress(), x); }
            x.rssi = r.getRssi();
            x.lastSeen = System.currentTimeMillis();
            try {
                // Prefer the advertised name; fall back to the device name.
                String n = (r.getScanRecord() != null) ? r.getScanRecord().getDeviceName() : null;
                if (n == null) n = r.getDevice().getName();
                // If neither the advertisement nor the device gives a name, any earlier name is
                // kept.
                if (n != null) x.name = n;
                // Note the reader's serial service if advertised.
                if (r.getScanRecord() != null && r.getScanRecord().getServiceUuids() != null)
                    for (ParcelUuid u : r.getScanRecord().getServiceUuids()) {
                        String s = u.getUuid().toString().toLowerCase(Locale.US);
                        // UUIDs are lower-cased first because startsWith is case sensitive. The
                        // prefix matches FFE0 within the Bluetooth base UUID, and FFE1 must match
                        // in full. Once set, serial is never cleared.
                        if (s.startsWith("0000ffe0") || s.equalsIgnoreCase(BleProtocol.CHAR_UUID))
                            x.serial = true;
                    }
            } catch (SecurityException ignored) {}
            // refresh() runs on the next tick
        }
        @Override public void onScanFailed(int err) {
            tvState.setText("Bluetooth scan failed (code " + err + "). Turn Bluetooth off and on again.");
        }
    };

    /** Refresh the list about once a second instead of on every BLE callback. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            // Restart classic discovery if it has stopped.
            if (scanning) {
                BluetoothAdapter a = link.adapter();
                // Classic discovery ends on its own, so each tick starts it again while scanning.
                if (a != null) try { if (!a.isDiscovering()) a.startDiscovery(); } catch (SecurityException ignored) {}
            }
            // Re-posts itself. Removing the callbacks in onPause is what ends the loop.
            ui.postDelayed(this, 900);
        }
    };

    @Override public void onState(String s, boolean connected) {
        tvState.setText(s);
        Ui.status(this, connected, link.getDeviceName());
        if (connected) {
            android.widget.Toast.makeText(this, "Connected to " + link.getDeviceName(),
                android.widget.Toast.LENGTH_SHORT).show();
            // finish() keeps Back from returning to this screen once connected.
            startActivity(new Intent(this, SetupActivity.class));
            finish();
        }
    }
    @Override public void onError(String m) {
        tvState.setText(m);
        // The reader wants a password.
        if (m != null && m.toLowerCase(Locale.US).contains("password")) askPassword();
    }
    @Override public void onFrame(byte[] f) {}

    // ---- list ----------------------------------------------------------------------
    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_device, p, false));
        }
        @SuppressLint("MissingPermission")
        @Override public void onBindViewHolder(@NonNull VH h, int i) {
            Dev x = shown.get(i);
            h.name.setText(x.name != null ? x.name : "(unnamed device)");
            h.mac.setText(x.device.getAddress());

            // Bonded rows show "paired" instead of the -70 placeholder, even after a live scan has
            // updated rssi.
            if (x.sticky) {
                h.rssi.setText("paired");
                h.rssi.setTextColor(0xFF10B981);
                h.near.setText("tap to connect");
            } else {
                h.rssi.setText(x.rssi + " dBm");
                // Above -60 is green, -60 to -74 amber, -75 and below red. For example, -70 shows
                // amber.
                h.rssi.setTextColor(x.rssi > -60 ? 0xFF10B981 : x.rssi > -75 ? 0xFFF59E0B : 0xFFEF4444);
                h.near.setText(String.format(Locale.US, "~%.1f m", Ui.distance(x.rssi)));
            }
            // Each bind sets a new listener, so recycled rows connect to the device they now show.
            h.itemView.setOnClickListener(v -> connect(x));
        }
        @Override public int getItemCount() { return shown.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView name, mac, rssi, near;
            VH(View v) { super(v);
                name = v.findViewById(R.id.tvName); mac = v.findViewById(R.id.tvMac);
                rssi = v.findViewById(R.id.tvRssi); near = v.findViewById(R.id.tvNear);
            }
        }
    }
}
