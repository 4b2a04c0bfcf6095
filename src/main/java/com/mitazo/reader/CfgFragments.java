/*
 * Holds the pages of the configuration drawer, each a small CfgFragment subclass that names its
 * layout and leaves tagged settings to the base class's binding. Pages that need more wire buttons
 * in onViewReady to frames sent through the inherited send, and redraw read-only views in
 * onStoreChanged whenever the store changes. All of them share the one ConfigStore and ReaderLink
 * that the base class fetches. The two antenna pages share ANT_NAMES, and the debug page runs a
 * main-thread poll loop that start begins and that stop, onPause or a final pass/fail result ends.
 */
package com.mitazo.reader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

/**
 * The configuration drawer's pages.
 *
 * One small class per page. They bind settings through {@link ConfigStore} and send
 * frames built by {@link BleProtocol}.
 */
final class CfgFragments {

  /**
   * Only a holder for the nested page classes, so it is never instantiated.
   */
  private CfgFragments() {}

  // ═══ Command log ═════════════════════════════════════════════════════

  /** Shows, clears and copies the command log. */
  public static class CommandLog extends CfgFragment {

    /**
     * Used both to show and to copy the log, so the clipboard gets the same lines as the screen.
     */
    private static final int MAX_LINES = 200;

    @Override
    protected int layoutId() {
      return R.layout.page_cfg_log;
    }

    @Override
    protected void onViewReady(View root) {
      // Refresh only re-renders from the store; it sends nothing to the reader.
      onClick(root, R.id.btnRefreshLog, this::onStoreChanged);
      onClick(root, R.id.btnClearLog, () -> {
        store.clearLog();
        // The view is redrawn straight away, because clearing the store alone would leave the old
        // text showing.
        onStoreChanged();
      });
      onClick(root, R.id.btnCopyLog, () -> {
        ClipboardManager cb = (ClipboardManager)
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and the copy is then skipped without a toast.
        if (cb == null) {
          return;
        }
        cb.setPrimaryClip(ClipData.newPlainText("Reader command log",
            store.logText(MAX_LINES)));
        toast("Log copied");
      });
    }

    @Override
    protected void onStoreChanged() {
      View root = getView();
      if (root == null) {
        return;
      }
      TextView t = root.findViewById(R.id.tvLog);
      if (t != null) {
        t.setText(store.logText(MAX_LINES));
      }
    }
  }

  // ═══ APN ═════════════════════════════════════════════════════════════

  public static class Apn extends CfgFragment {

    @Override
    protected int layoutId() {
      return R.layout.page_cfg_apn;
    }

    @Override
    protected void onViewReady(View root) {
      onClick(root, R.id.btnReadApn, () -> send(BleProtocol.readApn(), "Read APN"));
      onClick(root, R.id.btnSetApn, () -> {
        // The frame is built by the store from its own saved APN fields, not read from the views.
        send(store.buildApnFrame(), "Set APN");
        toast("APN sent — restart the reader to apply it");
      });
    }
  }

  // ═══ Wireless ════════════════════════════════════════════════════════

  public static class Wireless extends CfgFragment {

    @Override
    protected int layoutId() {
      return R.layout.page_cfg_wireless;
    }

    @Override
    protected void onViewReady(View root) {
      onClick(root, R.id.btnReadImei, () -> send(BleProtocol.readImei(), "Read Wireless IMEI"));
      onClick(root, R.id.btnReadSignal,
          () -> send(BleProtocol.readGprsRssi(), "Read RSSI Strength"));
      onClick(root, R.id.btnSetPwd, this::changePassword);
    }

    /**
     * Asks for confirmation, then changes the reader's Bluetooth password. An empty old
     * password falls back to the first default password.
     */
    private void changePassword() {
      // Both values come from store fields bound by tag, not from the views, and are trimmed
      // before the length check.
      String oldPwd = store.get(ConfigStore.OLD_PWD).trim();
      String newPwd = store.get(ConfigStore.NEW_PWD).trim();
      // Exactly 8 characters after trimming, so "abc12345" passes and "abc1234" is refused before
      // any dialog appears.
      if (newPwd.length() != 8) {
        toast("New Password must be exactly 8 characters");
        return;
      }
      new AlertDialog.Builder(requireContext())
          .setTitle("Change the reader's Bluetooth password?")
          .setMessage("Write it down first. If the password is lost the reader has to go back "
              + "to the factory to be unlocked.")
          .setPositiveButton("Set", (d, w) -> {
            // Only the action name is logged, because the change goes through link.changePassword
            // rather than send and so has no frame bytes to show.
            store.addLog("→ Set Password");
            link.changePassword(oldPwd.isEmpty() ? ReaderLink.DEFAULT_PASSWORDS[0] : oldPwd,
                newPwd);
          })
          .setNegativeButton("Cancel", null)
          .show();
    }

    @Override
    protected void onStoreChanged() {
      View root = getView();
      if (root == null) {
        return;
      }
      // The strength meter mirrors the percentage in the signal text.
      ProgressBar bar = root.findViewById(R.id.barSignal);
      if (bar == null) {
        return;
      }
      // For "-67 dBm 58%" the '%' sits at index 10, the last space before it at index 7, so "58"
      // is parsed and the bar shows 58.
      String gprs = store.get(ConfigStore.RSSI_STRENGTH);
      int pct = 0;
      int sep = gprs.indexOf('%');
      // sep > 0 skips text with no '%' and text that starts with '%', which leaves the bar at 0.
      if (sep > 0) {
        // Take the last number-looking token before the percent.
        int start = gprs.lastIndexOf(' ', sep - 1) + 1;
        try {
          pct = Integer.parseInt(gprs.substring(start, sep).trim());
        } catch (Exception ignored) {
        }
      }
      // A failed parse leaves pct at 0, and any parsed value is clamped to 0..100 for the bar.
      bar.setProgress(Math.max(0, Math.min(100, pct)));
    }
  }

  // ═══ Wire network ════════════════════════════════════════════════════

  public static class WireNetwork extends CfgFragment {

    @Override
    protected int layoutId() {
      return R.layout.page_cfg_wire;
    }

    @Override
    protected void onViewReady(View root) {
      // This page has one button, which only queries LAN state; its other fields are tag-bound.
      onClick(root, R.id.btnCheckWired,
          () -> send(BleProtocol.readLanState(), "Read Wire Connect IP"));
    }
  }

  // ═══ Device info ═════════════════════════════════════════════════════

  public static class DeviceInfo extends CfgFragment {

    @Override
    protected int layoutId() {
      return R.layout.page_cfg_deviceinfo;
    }

    @Override
    protected void onViewReady(View root) {
      onClick(root, R.id.btnReadFactory,
          () -> send(BleProtocol.readFactoryNo(), "Read Factory No."));
      onClick(root, R.id.btnReadVersion, () -> send(BleProtocol.readVersion(), "Read Version"));
      onClick(root, R.id.btnReadTime, () -> send(BleProtocol.readSysTime(), "Read System Time"));
      onClick(root, R.id.btnReadWirelessIp,
          () -> send(BleProtocol.readGprsState(), "Read Wireless Connect IP"));
      onClick(root, R.id.btnReadWiredIp,
          () -> send(BleProtocol.readLanState(), "Read Wire Connect IP"));
      onClick(root, R.id.btnReadBuffer,
          () -> send(BleProtocol.readCacheTagNum(), "Read Total ID in Buffer"));
      // Set the reader's clock to the phone's, then re-query to show the confirmed value.
      onClick(root, R.id.btnSyncTime, () -> {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1 before the month goes into the frame.
        send(BleProtocol.setSysTime(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)),
            "Set System Time");
        // The read is queued right after the set, so the confirmed clock comes back through the
        // store.
        send(BleProtocol.readSysTime(), "Read System Time");
      });
    }

    @Override
    protected void onStoreChanged() {
      // Recolour the Network Status label green/red as link state changes.
      View root = getView();
      if (root == null) {
        return;
      }
      TextView net = root.findViewById(R.id.tvNetStatus);
      if (net != null) {
        // Green when any link is reported up, red otherwise.
        net.setTextColor(store.anyLinkUp() ? 0xFF059669 : 0xFFEF4444);
      }
    }
  }

  // ═══ Antenna parameters ══════════════════════════════════════════════

  public static class AntennaParams extends CfgFragment {

    @Override
    protected int layoutId() {
      // This page has no hooks, so each of its settings is bound only through view tags by
      // CfgFragment.
      return R.layout.page_cfg_antparams;
    }
  }

  // ═══ Antenna information ═════════════════════════════════════════════

  public static class AntennaInfo extends CfgFragment {

    @Override
    protected int layoutId() {
      return R.layout.page_antinfo;
    }

    @Override
    protected void onViewReady(View root) {
      onClick(root, R.id.btnReadAntInfo, () -> {
        // The status text is set before sending and is replaced by "Updated." once results reach
        // onStoreChanged.
        state("Reading antenna info…");
        send(BleProtocol.queryTestResults(), "Read antenna info");
      });
    }

    @Override
    protected void onStoreChanged() {
      View root = getView();
      if (root == null) {
        return;
      }
      BleProtocol.TestResults r = store.testResults();
      if (r == null) {
        // Without results the status and rows keep whatever they last showed.
        return; // no results yet
      }

      LinearLayout host = root.findViewById(R.id.antInfoHost);
      if (host != null) {
        // Rows are rebuilt on every store change, so the old ones are removed first to avoid
        // duplicates.
        host.removeAllViews();
        // Four antennas, indexed the same way as ANT_NAMES and the per-antenna arrays in
        // TestResults.
        for (int n = 0; n < 4; n++) {
          TextView row = new TextView(requireContext());
          // Empty firmware reads as "not fitted" and greys the row below; a negative gain shows a
          // dash.
          String fw = r.firmware[n].isEmpty() ? "not fitted" : "v" + r.firmware[n];
          String gain = r.gain[n] < 0 ? "—" : String.valueOf(r.gain[n]);
          // Only zero or negative values count as a dBm threshold, so a positive value shows a
          // dash.
          String rssi = r.rssi[n] <= 0 ? r.rssi[n] + " dBm" : "—";
          row.setText(ANT_NAMES[n] + "\n    firmware " + fw + "   ·   gain " + gain
              + "   ·   threshold " + rssi);
          row.setTextSize(13);
          row.setPadding(0, 10, 0, 10);
          row.setTextColor(r.firmware[n].isEmpty() ? 0xFF9CA3AF : 0xFF111827);
          host.addView(row);
        }
      }

      set(root, R.id.tvAiPlatform, platformLabel(r));
      set(root, R.id.tvAiSignal,
          r.gprsRssi == 99 || r.gprsRssi < 0 ? "No mobile module / no SIM" : r.gprsRssi + " / 31");
      set(root, R.id.tvAiMode, r.deviceMode == 1 ? "Testing mode" : "Normal mode");
      state("Updated.");
    }

    private static String platformLabel(BleProtocol.TestResults r) {
      if (r.platformConn < 0) {
        return "—";
      }
      // platformConn is a bit set: 0x01 for mobile and 0x02 for cable, so 3 gives "Mobile + cable
      // connected"; a negative value means no reading.
      boolean mobile = (r.platformConn & 0x01) != 0;
      boolean cable = (r.platformConn & 0x02) != 0;
      if (mobile && cable) {
        return "Mobile + cable connected";
      }
      if (mobile) {
        return "Mobile connected";
      }
      if (cable) {
        return "Cable connected";
      }
      return "Not connected to any server";
    }

    private void state(String s) {
      View root = getView();
      if (root != null) {
        set(root, R.id.tvAntInfoState, s);
      }
    }

    /**
     * Views missing from the layout are skipped silently.
     */
    private static void set(View root, int id, String s) {
      TextView t = root.findViewById(id);
      if (t != null) {
        t.setText(s);
      }
    }
  }

  /** Antenna display names, in antenna order. */
  static final String[] ANT_NAMES = {
      "Antenna 1 (East)", "Antenna 2 (South)", "Antenna 3 (West)", "Antenna 4 (North)"};

  // ═══ Antenna debug ═══════════════════════════════════════════════════

  public static class AntennaDebug extends CfgFragment {

    private static final long POLL_MS = 1300;

    /**
     * Bound to the main looper, so poll runs on the UI thread alongside the view updates it
     * triggers.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * poll reposts itself only while this is true, so clearing it ends the loop even if a run is
     * already queued.
     */
    private boolean running = false;

    private final Runnable poll = new Runnable() {
      @Override
      public void run() {
        if (!running) {
          return;
        }
        // A dropped link ends the loop through stop, which then skips the normal-mode frame
        // because the link is down.
        if (link == null || !link.isConnected()) {
          stop();
          return;
        }
        send(BleProtocol.queryTestResults(), "Poll antenna test");
        ui.postDelayed(this, POLL_MS);
      }
    };

    @Override
    protected int layoutId() {
      return R.layout.page_antdebug;
    }

    @Override
    protected void onViewReady(View root) {
      onClick(root, R.id.btnDbgStart, this::start);
      onClick(root, R.id.btnDbgStop, this::stop);
    }

    @Override
    public void onPause() {
      super.onPause();
      // Leaving the page takes the reader out of test mode, so polling cannot carry on in the
      // background.
      stop(); // leave test mode when the page goes away
    }

    private void start() {
      View root = getView();
      if (root == null) {
        return;
      }
      if (link == null || !link.isConnected()) {
        toast("Not connected to a reader");
        return;
      }
      // Non-hex characters are stripped first, so "12 AB-34 cd" becomes "12AB34cd" and is
      // accepted.
      String tag = text(root, R.id.edDbgTag).replaceAll("[^0-9a-fA-F]", "");
      if (tag.length() != 8) {
        toast("Enter the test tag's 8-character ID");
        return;
      }
      // Blank or non-numeric fields fall back to these defaults.
      int m = intOr(text(root, R.id.edDbgMaster), -40);
      int s = intOr(text(root, R.id.edDbgSlave), -45);
      // The timeout has a floor of 10: "5" becomes 10 and a blank field becomes 120.
      int dur = Math.max(10, intOr(text(root, R.id.edDbgTimeout), 120));
      send(BleProtocol.setTestMode(tag, m, s, dur), "Start antenna test");
      running = true;
      state("Testing — walk the tag round each side of the reader.");
      // Removing pending polls first stops repeated Start taps from running two loops at once.
      ui.removeCallbacks(poll);
      ui.postDelayed(poll, POLL_MS);
    }

    private void stop() {
      // The normal-mode frame goes out only if a test was running, so pausing an idle page sends
      // nothing.
      boolean was = running;
      running = false;
      ui.removeCallbacks(poll);
      if (was && link != null && link.isConnected()) {
        send(BleProtocol.setNormalMode(), "Stop antenna test");
      }
      state("Not testing.");
    }

    @Override
    protected void onStoreChanged() {
      View root = getView();
      if (root == null) {
        return;
      }
      BleProtocol.TestResults r = store.testResults();
      if (r == null) {
        return;
      }

      LinearLayout host = root.findViewById(R.id.dbgHost);
      if (host != null) {
        host.removeAllViews();
        for (int n = 0; n < 4; n++) {
          TextView row = new TextView(requireContext());
          row.setText(ANT_NAMES[n]
              + "\n    main:   " + word(r.masterResult[n]) + rssi(r.masterRssi[n])
              + "\n    second: " + word(r.slaveResult[n]) + rssi(r.slaveRssi[n]));
          row.setTextSize(13);
          row.setPadding(0, 10, 0, 10);
          // A row turns green when either the main or the second reading saw the tag.
          boolean ok = r.masterResult[n] == 1 || r.slaveResult[n] == 1;
          row.setTextColor(ok ? 0xFF059669 : 0xFF6B7280);
          host.addView(row);
        }
      }

      String msg;
      // overall is 1 for pass, 0 for fail, 2 while testing and 3 when the reader is not in test
      // mode; any other value shows a dash.
      switch (r.overall) {
        case 1:
          msg = "Test passed — all antennas saw the tag.";
          break;
        case 0:
          msg = "Test finished — the tag was NOT seen on every antenna.";
          break;
        case 2:
          msg = "Testing… walk the tag round each side of the reader.";
          break;
        case 3:
          msg = "The reader is not in test mode. Tap “Start test”.";
          break;
        default:
          msg = "—";
      }
      state(msg);

      // A pass or fail result ends the test; stop polling.
      if (r.overall == 0 || r.overall == 1) {
        // Since running is now false, a later stop() won't send the normal-mode frame.
        running = false;
        ui.removeCallbacks(poll);
      }
    }

    // ── Formatting helpers ──

    private static String word(int x) {
      // 1 means seen, 0 not seen and 255 that the tag was not read; anything else shows a dash.
      return x == 1 ? "seen" : x == 0 ? "not seen" : x == 255 ? "tag not read" : "—";
    }

    /** Positive values are not shown as an RSSI reading. */
    private static String rssi(int dbm) {
      // Zero and negative values are shown with a dBm suffix; positive ones add nothing.
      return dbm > 0 ? "" : "   (" + dbm + " dBm)";
    }

    // ── View plumbing ────────────────────────────────────────────────

    private void state(String s) {
      View root = getView();
      if (root == null) {
        return;
      }
      TextView t = root.findViewById(R.id.tvDbgState);
      if (t != null) {
        t.setText(s);
      }
    }

    private static String text(View root, int id) {
      TextView t = root.findViewById(id);
      // A missing view or null text yields "", so callers never get null.
      return t == null || t.getText() == null ? "" : t.getText().toString().trim();
    }

    private static int intOr(String s, int d) {
      try {
        // Any parse failure, including "", returns the caller's default.
        return Integer.parseInt(s.trim());
      } catch (Exception e) {
        return d;
      }
    }
  }
}
