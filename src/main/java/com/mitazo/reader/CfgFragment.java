package com.mitazo.reader;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

/**
 * A single page of the configuration drawer.
 *
 * View ids and what they bind to are declared with tags:
 *
 * <pre>
 *   tag="f:first_report_only"      → checkbox bound to ConfigStore.flag(key)
 *   tag="f:antenna_power4"         → text field bound to ConfigStore.get(key)
 *   tag="help:first_report_only"   → click to open that field's help
 * </pre>
 *
 * Anything that is not a bound setting is wired per-fragment in
 * {@link #onViewReady}.
 */
public abstract class CfgFragment extends Fragment {

  private static final String F = "f:";
  private static final String HELP = "help:";

  protected ConfigStore store;
  protected ReaderLink link;

  private boolean loading = false;   // guard during load() so binding doesn't fight itself

  @Override
  public View onCreateView(LayoutInflater inf, ViewGroup box, Bundle saved) {
    store = ConfigStore.get();
    link = ReaderLink.get(requireContext());
    View root = inf.inflate(layoutId(), box, false);
    // Runs before onViewReady, so a click listener a subclass sets on the same view replaces the
    // one wire installed.
    wire(root);
    onViewReady(root);
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    refresh();
  }

  /** Re-pull values from {@link ConfigStore} into the fields. */
  void refresh() {
    View root = getView();
    if (root == null) {
      return;
    }
    // Listeners check this flag, so setting fields from the store does not write them straight
    // back. The finally block clears it even if load throws; a stuck flag would drop every later
    // edit.
    loading = true;
    try {
      load(root);
    } finally {
      loading = false;
    }
    // Runs after loading is cleared, so a subclass that touches bound fields here is saved
    // normally.
    onStoreChanged();
  }

  // ─── Binding ───────────────────────────────────────────────────────────

  private void wire(View v) {
    Object tag = v.getTag();
    if (tag instanceof String) {
      String t = (String) tag;

      if (t.startsWith(HELP)) {
        String topic = t.substring(HELP.length());
        v.setClickable(true);
        v.setOnClickListener(x -> showHelp(topic));

      } else if (t.startsWith(F)) {
        String key = t.substring(F.length());
        // Only checkable buttons and EditTexts get write-back listeners. Other "f:" views, such as
        // plain TextViews, are display-only.
        if (v instanceof CompoundButton) {
          ((CompoundButton) v).setOnCheckedChangeListener((b, on) -> {
            if (!loading) {
              store.setFlag(key, on);
            }
          });
        } else if (v instanceof EditText) {
          ((EditText) v).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
              if (!loading) {
                store.set(key, s.toString());
              }
            }
          });
        }
      }
    }
    // Recurses into every ViewGroup, tagged or not, so bindings can sit at any depth.
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        wire(g.getChildAt(i));
      }
    }
  }

  private void load(View v) {
    Object tag = v.getTag();
    if (tag instanceof String) {
      String t = (String) tag;
      if (t.startsWith(F)) {
        String key = t.substring(F.length());
        // CompoundButton is itself a TextView, so it must be tested first or a checkbox would get
        // its text replaced.
        if (v instanceof CompoundButton) {
          ((CompoundButton) v).setChecked(store.flag(key));
        } else if (v instanceof TextView) {
          TextView tv = (TextView) v;
          String val = store.get(key);
          if (v instanceof EditText) {
            // Leaves a focused or already-equal field alone, so a refresh does not overwrite what
            // the operator is typing or move the cursor.
            if (!tv.getText().toString().equals(val) && !tv.hasFocus()) {
              tv.setText(val);
            }
          } else {
            // Read-only fields show a dash for an empty value instead of going blank.
            tv.setText(val.isEmpty() ? "—" : val);
          }
        }
      }
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        load(g.getChildAt(i));
      }
    }
  }

  // ─── Help pop-ups ──────────────────────────────────────────────────────

  protected void showHelp(String topic) {
    // The exact topic wins; otherwise a key like "gain_ant2" falls back to "gain". With no match
    // the tap does nothing.
    FieldHelp.Topic h = FieldHelp.get(topic);
    if (h == null) {
      // Fall back to the general topic for gain/rssi-prefixed keys.
      if (topic.startsWith("gain")) {
        h = FieldHelp.get("gain");
      } else if (topic.startsWith("rssi")) {
        h = FieldHelp.get("rssi");
      }
    }
    if (h == null) {
      return;
    }
    new AlertDialog.Builder(requireContext())
        .setTitle(h.title)
        .setMessage(h.what
            + "\n\nWhat to put:\n" + h.value
            + "\n\nIf you're not sure:\n" + h.fallback)
        .setPositiveButton("Got it", null)
        .show();
  }

  // ─── Helpers available to subclasses ───────────────────────────────────

  /** Send a frame if connected, otherwise tell the operator and don't pretend it worked. */
  protected void send(byte[] frame, String what) {
    // When not connected, nothing is sent and the log line is marked with "!".
    if (link == null || !link.isConnected()) {
      toast("Not connected to a reader");
      if (store != null) {
        store.addLog("! " + what + " — not connected");
      }
      return;
    }
    store.addLog("→ " + what + "  [" + BleProtocol.hex(frame) + "]");
    link.send(frame);
  }

  protected void toast(String msg) {
    // requireContext throws once the fragment is detached, so late toasts are dropped.
    if (!isAdded()) {
      return;
    }
    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
  }

  /** Run an action when a control is tapped. Unknown ids are skipped. */
  protected void onClick(View root, int id, Runnable action) {
    // Replaces any click listener already on the view.
    View v = root.findViewById(id);
    if (v != null) {
      v.setOnClickListener(b -> action.run());
    }
  }

  // ─── Subclass hooks ────────────────────────────────────────────────────

  protected abstract int layoutId();

  /** Wire the buttons and any fields that are not bound settings. */
  protected void onViewReady(View root) {
  }

  /** The store changed (a read came back) — refresh read-only and computed views. */
  protected void onStoreChanged() {
  }
}
