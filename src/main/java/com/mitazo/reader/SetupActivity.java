/*
 * Hosts the eight-page reader configuration screen: a ViewPager2 of CfgFragments bound to a shared
 * ConfigStore, plus Read and Set buttons that send BleProtocol frames over ReaderLink. Every
 * outgoing command goes through send, which logs it to the store before handing it to the link.
 * Replies come back through the Listener callbacks, which feed each frame to the store and then
 * ask every live page fragment to redraw from it. Listening is tied to the resumed state, so
 * callbacks only reach this screen between onResume and onPause.
 */
package com.mitazo.reader;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * The reader configuration screen — one tab per configuration section.
 *
 *   READ    → request every value the connected reader reports.
 *   SET     → send the full settings block for every page in one tap. The reader restarts to apply.
 *   LOG     → every command sent, with its frame in hex.
 */
public class SetupActivity extends AppCompatActivity implements ReaderLink.Listener {

    /**
     * Tab titles by pager position; the order must match the switch in Pages.createFragment, and
     * the array length also sets the page count.
     */
    private static final String[] TABS = {
            "Device Info", "Wireless Network", "APN Access",
            "Antenna Parameters", "Wire Network", "Antenna Info", "Antenna Debug", "Command Log"};

    /**
     * Holds the values read from the reader and the command log; the pages and this activity work
     * on the same store obtained from ConfigStore.get().
     */
    private ConfigStore store;
    private ReaderLink link;
    private ViewPager2 pager;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_setup);
        store = ConfigStore.get();
        link = ReaderLink.get(this);

        Ui.header(this, "Configuration", true);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new Pages(this));
        // keep the neighbouring tabs alive so their fields stay bound while replies arrive
        pager.setOffscreenPageLimit(2);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);  // 8 tabs scroll
        new TabLayoutMediator(tabs, pager, (tab, pos) -> tab.setText(TABS[pos])).attach();

        findViewById(R.id.btnRead).setOnClickListener(v -> readAll());
        findViewById(R.id.btnWrite).setOnClickListener(v -> confirmWrite());
    }

    /**
     * The header status is repainted here because the connection may have changed while another
     * screen was in front.
     */
    @Override protected void onResume() { super.onResume(); link.addListener(this); Ui.status(this, link.isConnected(), link.getDeviceName()); }
    @Override protected void onPause() { super.onPause(); link.removeListener(this); }

    // ── commands ───────────────────────────────────────────────────────────────

    private void send(byte[] frame, String hint) {
        // A failed send is still recorded in the log with a "!" marker, so the Command Log page
        // shows what was attempted.
        if (!link.isConnected()) {
            toast("Not connected to a reader");
            store.addLog("! " + hint + " — not connected");
            return;
        }
        // The entry is logged before the frame goes out, with the frame bytes in hex after the
        // hint text.
        store.addLog("→ " + hint + "  [" + BleProtocol.hex(frame) + "]");
        link.send(frame);
    }

    /** Requests every value the reader reports, one logged command per request, in order. */
    private void readAll() {
        // Checked once up front so an unconnected tap gives one toast instead of ten from send.
        if (!link.isConnected()) { toast("Not connected to a reader"); return; }
        // reads and names are parallel arrays: names[i] labels the log line for reads[i], so both
        // must keep the same length and order.
        final byte[][] reads = {
                BleProtocol.readDeviceInfo(),
                BleProtocol.readVersion(),
                BleProtocol.readFactoryNo(),
                BleProtocol.readImei(),
                BleProtocol.readGprsRssi(),
                BleProtocol.readSysTime(),
                BleProtocol.readApn(),
                BleProtocol.readGprsState(),
                BleProtocol.readLanState(),
                BleProtocol.readCacheTagNum(),
        };
        final String[] names = {"Device Info", "Version", "Factory No.", "Wireless IMEI", "RSSI Strength",
                "System Time", "APN", "Wireless Connect IP", "Wire Connect IP", "Total ID in Buffer"};
        for (int i = 0; i < reads.length; i++) {
            send(reads[i], "Read " + names[i]);
        }
        toast("Reading device info…");
    }

    /**
     * One confirmation, because writing the settings restarts the reader.
     */
    private void confirmWrite() {
        if (!link.isConnected()) { toast("Not connected to a reader"); return; }
        // Without a stored settings block there is nothing to write back, so this sends a Device
        // Info read instead of opening the dialog.
        if (!store.hasBlock()) {
            toast("Tap “Read Device Info” first, then Set Params");
            send(BleProtocol.readDeviceInfo(), "Read Device Info");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Set params on the reader?")
                .setMessage("This saves the settings from EVERY tab, not just the one you're on. "
                        + "The reader then restarts, so the Bluetooth link will drop — reconnect "
                        + "and tap “Read Device Info” to confirm the new values.")
                .setPositiveButton("Set Params", (d, w) -> {
                    // The frame is built when the user confirms, not when the dialog opens, so it
                    // holds the latest edits; a null result aborts without sending.
                    byte[] block = store.buildWriteFrame();
                    if (block == null) { toast("Read Device Info first"); return; }
                    send(block, "Set Params");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ── ReaderLink callbacks ───────────────────────────────────────────────────

    @Override public void onState(String message, boolean connected) {
        Ui.status(this, connected, link.getDeviceName());
        store.addLog("• " + message);
        refreshTabs();
    }

    @Override public void onFrame(byte[] frame) {
        // The store parses the frame and updates its values, returning a message to show or null;
        // pages are refreshed after the store has changed so they read the new values.
        String toast = store.onFrame(frame);
        refreshTabs();
        if (toast != null) toast(toast);
    }

    @Override public void onError(String message) { toast(message); store.addLog("! " + message); refreshTabs(); }

    private void refreshTabs() {
        // fragments are recycled by ViewPager2; poke each one that is alive
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // Only fragments currently held by the fragment manager are reached; pages outside the
            // pager's kept range are not refreshed here.
            if (f instanceof CfgFragment) ((CfgFragment) f).refresh();
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ── pager ──────────────────────────────────────────────────────────────────

    private static class Pages extends FragmentStateAdapter {
        Pages(AppCompatActivity a) { super(a); }
        @Override public Fragment createFragment(int position) {
            switch (position) {
                case 0: return new CfgFragments.DeviceInfo();
                case 1: return new CfgFragments.Wireless();
                case 2: return new CfgFragments.Apn();
                case 3: return new CfgFragments.AntennaParams();
                case 4: return new CfgFragments.WireNetwork();
                case 5: return new CfgFragments.AntennaInfo();
                case 6: return new CfgFragments.AntennaDebug();
                default: return new CfgFragments.CommandLog();
            }
        }
        /**
         * Page count follows TABS, so positions 0 to 7 map to the cases above, with position 7
         * reaching the default CommandLog page.
         */
        @Override public int getItemCount() { return TABS.length; }
    }
}
