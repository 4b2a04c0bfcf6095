/*
 * Shows tags streamed from the reader as a sorted list or a radar map. onFrame parses each frame
 * and updates a map of Tag entries keyed by id; it only stores data and touches no views. A tick
 * Runnable on the main looper rebuilds the list and the radar blips from that map every 800 ms,
 * applying the filter and hiding tags unseen for 20 seconds. Start and stop send the tag output
 * commands; pausing stops output, detaches the listener and cancels the tick.
 */
package com.mitazo.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Streams tags as they are read, as an ordered list (strongest signal on top) or a radar map,
 * with a live ID filter: the list shows only matching tags and the matches pulse on the radar.
 *
 * Each row shows the RSSI, a rough distance estimate and a signal-strength bar.
 */
public class TagScanActivity extends AppCompatActivity implements ReaderLink.Listener {

    /**
     * One per distinct id: rssi and ts hold the last reading, and hits counts every reading of
     * that id stored in the map.
     */
    private static class Tag {
        String id; int rssi; int antenna; long ts; int hits;
    }

    private ReaderLink link;
    /**
     * Written by onFrame and iterated by refresh; ConcurrentHashMap iteration does not throw when
     * entries are added meanwhile.
     */
    private final Map<String, Tag> tags = new ConcurrentHashMap<>();
    /**
     * Snapshot the adapter binds from; replaced only in refresh, which then calls
     * notifyDataSetChanged.
     */
    private final List<Tag> shown = new ArrayList<>();
    private Adapter adapter; private TextView tvCount; private View mapBox; private View listView;
    private TagRadarView radar; private Button btnView;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept trimmed and upper-cased; an empty string means no filter.
     */
    private String filter = "";
    private boolean scanning = false;
    private boolean mapMode = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_tagscan);
        link = ReaderLink.get(this);

        Ui.header(this, "Tag Scanner", true);
        tvCount = findViewById(R.id.tvCount);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter = new Adapter());
        listView = list;
        mapBox = findViewById(R.id.mapBox);
        radar = findViewById(R.id.radar);
        btnView = findViewById(R.id.btnView);

        findViewById(R.id.btnPatrol).setOnClickListener(v -> start());
        findViewById(R.id.btnStop).setOnClickListener(v -> stop());
        btnView.setOnClickListener(v -> {
            mapMode = !mapMode;
            btnView.setText(mapMode ? "List" : "Map");
            listView.setVisibility(mapMode ? View.GONE : View.VISIBLE);
            mapBox.setVisibility(mapMode ? View.VISIBLE : View.GONE);
            refresh(); // keep cached rows flowing into whichever view is visible
        });

        ((EditText) findViewById(R.id.edFilter)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable e) { filter = e.toString().trim().toUpperCase(Locale.US); refresh(); }
        });
    }

    /**
     * Each resume posts one tick chain and onPause removes it, so only one chain runs at a time.
     */
    @Override protected void onResume() { super.onResume(); link.addListener(this); Ui.status(this, link.isConnected(), link.getDeviceName()); ui.post(tick); }
    /**
     * stop runs before the listener is removed, so the reader's tag output is switched off when
     * leaving the screen.
     */
    @Override protected void onPause() { super.onPause(); stop(); link.removeListener(this); ui.removeCallbacks(tick); }

    private void start() {
        if (!link.isConnected()) { toast("Not connected to a reader"); return; }
        link.send(BleProtocol.startTagOutput(true));
        scanning = true;
        toast("Reading tags…");
    }

    /**
     * The stop command is sent only after a successful start, but the flag is cleared either way.
     */
    private void stop() { if (scanning) link.send(BleProtocol.stopTagOutput()); scanning = false; }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            // Reposts itself, refreshing every 800 ms until removed in onPause.
            ui.postDelayed(this, 800);
        }
    };

    private void refresh() {
        long now = System.currentTimeMillis();
        List<Tag> rows = new ArrayList<>();
        List<TagRadarView.Blip> blips = new ArrayList<>();
        for (Tag t : tags.values()) {
            // Stale tags stay in the map and are only hidden; a new read updates ts and they
            // reappear with their hit count intact.
            if (now - t.ts > 20_000) continue; // gone from the field
            boolean match = filter.isEmpty() || t.id.contains(filter);
            // The list gets only matches, while the radar gets every fresh tag.
            if (match) rows.add(t);
            TagRadarView.Blip bl = new TagRadarView.Blip(t.id, t.antenna, t.rssi);
            // With an empty filter no blip is selected, so nothing pulses.
            bl.selected = !filter.isEmpty() && match; // the filtered tag pulses on the radar
            blips.add(bl);
        }
        // Descending RSSI: a tag at -50 sorts before one at -70.
        Collections.sort(rows, (x, y) -> y.rssi - x.rssi); // strongest first
        shown.clear(); shown.addAll(rows);
        adapter.notifyDataSetChanged();
        if (radar != null) radar.setBlips(blips);
        // The count is of filtered rows, so with a filter set it counts matches only.
        tvCount.setText(scanning ? rows.size() + (rows.size() == 1 ? " tag" : " tags") + " in range"
                                 : "Not scanning — press “Read all tags”");
    }

    @Override public void onFrame(byte[] f) {
        BleProtocol.TagRecord r = BleProtocol.parseTag(f);
        // Frames that don't parse as tag records are ignored.
        if (r == null) return;
        Tag t = tags.get(r.id);
        // The first sighting creates the entry; later reads update it in place.
        if (t == null) { t = new Tag(); t.id = r.id; tags.put(r.id, t); }
        t.rssi = r.rssi; t.ts = System.currentTimeMillis(); t.hits++;
        // the tag record carries no antenna: unknown
        t.antenna = 0;
    }

    @Override public void onState(String m, boolean c) { Ui.status(this, c, link.getDeviceName()); }
    @Override public void onError(String m) { toast(m); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ── list ───────────────────────────────────────────────────────────────────

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_tag, p, false));
        }
        @Override public void onBindViewHolder(VH h, int i) {
            Tag t = shown.get(i);
            h.id.setText(t.id);
            h.seen.setText("seen " + t.hits + (t.hits == 1 ? " time" : " times"));
            h.rssi.setText(t.rssi + " dBm");
            // Same RSSI bands as the radar dots: above -60, above -75, and the rest.
            h.rssi.setTextColor(t.rssi > -60 ? 0xFF10B981 : t.rssi > -75 ? 0xFFF59E0B : 0xFFEF4444);
            // Example: -84 dBm gives 10^((-59 + 84) / 25) = 10, shown as "~10.0 m".
            h.dist.setText(String.format(Locale.US, "~%.1f m", Ui.distance(t.rssi)));
            // Example: -70 dBm gives (30 * 100) / 60 = 50 percent.
            h.bar.setProgress(Ui.signalPct(t.rssi));
        }
        @Override public int getItemCount() { return shown.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView id, seen, rssi, dist; ProgressBar bar;
            VH(View v) {
                super(v);
                id = v.findViewById(R.id.tvTagId); seen = v.findViewById(R.id.tvSeen);
                rssi = v.findViewById(R.id.tvRssi); dist = v.findViewById(R.id.tvDist); bar = v.findViewById(R.id.bar);
            }
        }
    }
}
