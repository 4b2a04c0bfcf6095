/*
 * Base for Robolectric tests. Before each test it clears the ReaderLink and ConfigStore
 * singletons, obtains the reader from StartApp.host(), and fetches a new link. Helpers run the
 * main looper, connect the link, and read dialogs, list rows and text views.
 */
package com.mitazo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The host and the reader stand-in, fresh app singletons, and small UI helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected StandInReader reader;
    protected ReaderLink link;

    @Before public void host() {
        // Both classes cache a static instance. Without this reset, a test would see the previous
        // test's connection and stored values.
        ReflectionHelpers.setStaticField(ReaderLink.class, "instance", null);
        ReflectionHelpers.setStaticField(ConfigStore.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        reader = StartApp.host();
        link = ReaderLink.get(app);
    }

    /**
     * The posted GATT callbacks run only when the main looper is idled.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Connects the app's link to the stand-in, as ConnectActivity does. */
    protected void connect() {
        // Connects as ConnectActivity does after the dialog. idle then runs the callback chain
        // through to the password reply.
        link.setPassword(ReaderLink.DEFAULT_PASSWORDS[0]);
        link.connect(reader.device);
        idle();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Reads the title from AppCompat's alert title view.
     */
    static String title(Dialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The first view of that type in the dialog, depth first. */
    static <T extends View> T find(Dialog d, Class<T> type) { return find(d.getWindow().getDecorView(), type); }

    /**
     * Depth-first search: returns v if it matches, otherwise the first match among its children,
     * in child order.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** The rows of the screen's list, once laid out. */
    static List<View> listRows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.list);
        // RecyclerView creates row views only during layout. Measuring with zero specs and laying
        // out at 1080 by 2000 makes the rows that fit exist as children, and only those are
        // returned.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 2000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    /**
     * Idles after the click so that any work the click posts has run.
     */
    static void click(Activity a, int id) { a.findViewById(id).performClick(); idle(); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    static String tagged(View root, String tag) { return ((TextView) root.findViewWithTag(tag)).getText().toString(); }
}
