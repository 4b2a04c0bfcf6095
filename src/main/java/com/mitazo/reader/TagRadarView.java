/*
 * Draws an animated radar: three range rings, compass axes labelled with antennas, a rotating
 * gradient sweep, a pulsing hub and one dot per Blip. Callers replace the whole blip set with
 * setBlips, which triggers a redraw. A ValueAnimator started on attach drives sweepDeg and pulse
 * and invalidates every frame until detach cancels it. Each blip's radius comes from Ui.distance
 * scaled against MAX_M, its angle from bearing or, for an unknown antenna, from the id's hash, and
 * its colour from RSSI bands.
 */
package com.mitazo.reader;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The "ping" map. The reader sits at the centre; each tag is placed in the direction of the
 * antenna that heard it (or at a stable spot derived from its id when the antenna is unknown),
 * at a distance estimated from its RSSI, with range rings up to {@link #MAX_M} metres.
 */
public class TagRadarView extends View {

    /**
     * Plain data for one tag to draw; selected adds a pulsing halo around the dot.
     */
    public static class Blip {
        public String id; public int antenna; public int rssi; public boolean selected;
        public Blip(String id, int antenna, int rssi) { this.id = id; this.antenna = antenna; this.rssi = rssi; }
    }

    private static final int BRAND = 0xFF1D4ED8;
    /**
     * Rings are drawn at one, two and three thirds of it, labelled 10m, 20m and 30m; any distance
     * at or beyond it is drawn on the outer ring.
     */
    private static final float MAX_M = 30f;          // outer ring = this far

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweep = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hub = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * setBlips copies the caller's entries into this list, so adding or removing items in the
     * caller's list later doesn't change the map until setBlips is called again.
     */
    private final List<Blip> blips = new ArrayList<>();
    private ValueAnimator anim;
    private float sweepDeg = 0f;
    private float pulse = 0f;

    public TagRadarView(Context c, AttributeSet a) {
        super(c, a);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(dp(1.2f)); ring.setColor(0x33FFFFFF);
        axis.setStyle(Paint.Style.STROKE); axis.setStrokeWidth(dp(1f)); axis.setColor(0x22FFFFFF);
        dot.setStyle(Paint.Style.FILL);
        glow.setStyle(Paint.Style.FILL);
        hub.setStyle(Paint.Style.FILL); hub.setColor(BRAND);
        label.setColor(0xCCFFFFFF); label.setTextSize(dp(10f)); label.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A null list clears the map, which then shows the empty message.
     */
    public void setBlips(List<Blip> b) { blips.clear(); if (b != null) blips.addAll(b); invalidate(); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // One 2600 ms cycle is one full sweep turn and one pulse period; the animator is recreated
        // on every attach.
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(2600); anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            sweepDeg = t * 360f;
            // Maps t through a sine into 0..1, e.g. t = 0.25 gives 1 and t = 0.75 gives 0, so the
            // glow radii grow and shrink once per turn.
            pulse = (float) (0.5 + 0.5 * Math.sin(t * 2 * Math.PI));
            invalidate();
        });
        anim.start();
    }

    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); if (anim != null) anim.cancel(); }

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // Leaves a 20 dp margin so the compass labels drawn outside the outer ring stay on screen.
        float R = Math.min(w, h) / 2f - dp(20f);

        // range rings + a bearing axis
        for (int i = 1; i <= 3; i++) {
            float r = R * i / 3f;
            cv.drawCircle(cx, cy, r, ring);
            cv.drawText(String.format(Locale.US, "%.0fm", MAX_M * i / 3f), cx + r - dp(12f), cy - dp(3f), label);
        }
        cv.drawLine(cx - R, cy, cx + R, cy, axis);
        cv.drawLine(cx, cy - R, cx, cy + R, axis);
        // The colour is changed only for the compass labels and restored afterwards, because the
        // same Paint draws ring labels and tag ids.
        label.setColor(0x99FFFFFF);
        cv.drawText("N · Ant 4", cx, cy - R - dp(6f), label);
        cv.drawText("S · Ant 2", cx, cy + R + dp(14f), label);
        cv.drawText("E", cx + R + dp(8f), cy + dp(4f), label);
        cv.drawText("W", cx - R - dp(8f), cy + dp(4f), label);
        label.setColor(0xCCFFFFFF);

        // the sweep — a fading wedge behind the radar hand
        cv.save();
        cv.rotate(sweepDeg, cx, cy);
        // The gradient fades from tinted at 0 to transparent at a quarter turn, so with the canvas
        // rotated the wedge spans 90 degrees from the sweep angle.
        sweep.setShader(new SweepGradient(cx, cy, new int[]{0x661D4ED8, 0x001D4ED8}, new float[]{0f, 0.25f}));
        cv.drawCircle(cx, cy, R, sweep);
        cv.restore();

        // the reader itself at the centre
        glow.setColor(0x551D4ED8); cv.drawCircle(cx, cy, dp(12f) + pulse * dp(5f), glow);
        cv.drawCircle(cx, cy, dp(7f), hub);

        // tags
        for (Blip b : blips) {
            // Example: rssi -84 gives 10 m, 10/30 of R, so the dot sits on the first ring; rssi
            // -40 clamps to 0.1 m, next to the hub.
            float rm = Math.min((float) Ui.distance(b.rssi) / MAX_M, 1f) * R;
            float ang = bearing(b.antenna);
            float x, y;
            if (ang < 0) { // no known antenna: stable spot by id
                // The id's hash mod 360 gives a fixed angle, so an unknown-antenna tag stays in
                // the same place between redraws.
                double deg = (Math.abs(b.id.hashCode()) % 360) * Math.PI / 180.0;
                // Angles run clockwise from the top: sin gives the x offset, and the cos term is
                // subtracted because screen y grows downwards.
                x = cx + (float) (Math.sin(deg) * rm); y = cy - (float) (Math.cos(deg) * rm);
            } else {
                double deg = Math.toRadians(ang);
                x = cx + (float) (Math.sin(deg) * rm); y = cy - (float) (Math.cos(deg) * rm);
            }
            // Three bands: above -60 dBm, above -75 dBm, and the rest; -60 exactly falls in the
            // middle band.
            int c = b.rssi > -60 ? 0xFF10B981 : b.rssi > -75 ? 0xFFF59E0B : 0xFFEF4444;
            if (b.selected) {
                glow.setColor(0x66FFFFFF); cv.drawCircle(x, y, dp(13f) + pulse * dp(6f), glow);
            }
            glow.setColor(0x55000000 | (c & 0x00FFFFFF)); cv.drawCircle(x, y, dp(10f), glow);
            dot.setColor(c); cv.drawCircle(x, y, dp(5.5f), dot);
            dot.setColor(0xFFFFFFFF); cv.drawCircle(x, y, dp(2f), dot);
            // Only the last six characters of longer ids are drawn, keeping labels short.
            String s = b.id.length() > 6 ? b.id.substring(b.id.length() - 6) : b.id;
            cv.drawText(s, x, y - dp(12f), label);
        }

        if (blips.isEmpty()) {
            // The size is raised for this message and set back to 10 dp because the label Paint is
            // shared with all other text.
            label.setTextSize(dp(12f));
            cv.drawText("No tags in range", cx, cy + R + dp(34f), label);
            label.setTextSize(dp(10f));
        }
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /** Antenna direction around the radar: N=top. */
    private float bearing(int antenna) {
        // Antenna 4 maps to 0 degrees at the top, then 1, 2 and 3 clockwise at 90, 180 and 270,
        // matching the axis labels drawn in onDraw.
        switch (antenna) {
            case 4: return 0f;     // N
            case 1: return 90f;    // E
            case 2: return 180f;   // S
            case 3: return 270f;   // W
            default: return -1f;   // unknown → deterministic spot, not a specific direction
        }
    }
}
