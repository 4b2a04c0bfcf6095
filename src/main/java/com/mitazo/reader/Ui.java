package com.mitazo.reader;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/** Shared header/status helpers, so every screen binds the same status line. */
final class Ui {
    private Ui() {}

    /** Title + optional back arrow in the header. */
    static void header(Activity a, String title, boolean back) {
        TextView t = a.findViewById(R.id.hdrTitle);
        if (t != null) t.setText(title);
        View b = a.findViewById(R.id.btnBack);
        if (b != null) {
            b.setVisibility(back ? View.VISIBLE : View.GONE);
            b.setOnClickListener(v -> a.finish());
        }
    }

    /** Paint the header's connection indicator. */
    static void status(Activity a, boolean connected, String name) {
        TextView s = a.findViewById(R.id.hdrStatus);
        if (s == null) return;
        s.setText(connected ? "● " + (name == null || name.isEmpty() ? "Connected" : name) + "  ·  Disconnect"
                            : "○ Not connected");
        s.setTextColor(connected ? 0xFFA7F3D0 : 0xFFDDD6FE);
        if (!connected) {
            // nothing to drop yet; leave the tap dead
            s.setOnClickListener(null);
            s.setClickable(false);
            return;
        }
        // tap to drop the link
        s.setClickable(true);
        s.setOnClickListener(v -> new AlertDialog.Builder(a)
                .setTitle("Disconnect from the reader?")
                .setMessage("Tag streaming stops and the setup pages go read-only until you reconnect.")
                .setPositiveButton("Disconnect", (d, w) -> {
                    ReaderLink.get(a).disconnect();
                    // The header is repainted at once rather than waiting for a state callback.
                    status(a, false, null);
                    Toast.makeText(a, "Disconnected from the reader", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Stay connected", null)
                .show());
    }

    /**
     * Rough distance estimate from RSSI:
     *     d(m) = 10 ^ ((T - rssi) / 25)      with T = -59 dBm
     * clamped to 0.1 .. 100 m.
     */
    static double distance(int rssi) {
        // For example, -59 dBm gives 1 m, -84 gives 10 m and -109 gives 100 m. Anything stronger
        // than about -34 dBm is clamped to 0.1 m.
        double d = Math.pow(10.0, (-59 - rssi) / 25.0);
        return Math.max(0.1, Math.min(d, 100));
    }

    /**
     * A 0-100 signal-strength bar, linear in RSSI.
     */
    static int signalPct(int rssi) {
        // This uses integer division; -70 dBm gives 30*100/60 = 50. Readings below -100 come out
        // negative and clamp to 0.
        int pct = (rssi + 100) * 100 / 60;   // -100 dBm → 0, -40 dBm → 100
        return Math.max(0, Math.min(100, pct));
    }
}
