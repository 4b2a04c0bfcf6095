/*
 * Drives ConnectActivity against Robolectric's Bluetooth shadows and the reader from
 * StartApp.host(). It covers the scan list and its filter, the connect dialog and password check,
 * the messages for Bluetooth off, missing or not permitted, and the locked-reader dialog. Each
 * test opens the activity and idles the main looper so that posted work runs. It then checks
 * visible texts, dialogs, the next started activity and the shared link.
 */
package com.mitazo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConnectActivityTest extends AppTestBase {

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Gets the remote device for the address and names it. A nonzero majorClass gives it a
     * BluetoothClass built through the int constructor by reflection, so it can be seen as, for
     * example, a phone.
     */
    private BluetoothDevice device(String mac, String name, int majorClass) {
        BluetoothDevice d = adapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        if (majorClass != 0) {
            shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ClassParameter.from(int.class, majorClass)));
        }
        return d;
    }

    /**
     * Queues a scan result with no scan record, so only the name, class and RSSI tell the devices
     * apart.
     */
    private void advertise(BluetoothDevice d, int rssi) {
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, rssi, 0));
    }

    /**
     * Advances looper time by one second after setup, so scan results have arrived before the list
     * is read.
     */
    private static ConnectActivity open() {
        ConnectActivity a = Robolectric.setupActivity(ConnectActivity.class);
        idleFor(1000);
        return a;
    }

    /** Each row as "name | mac | rssi | near". */
    private static List<String> rows(ConnectActivity a) {
        // The third part is the distance estimate shown for each device; for example, -55 dBm
        // shows "~0.7 m" and -80 dBm shows "~6.9 m".
        List<String> out = new ArrayList<>();
        for (View row : listRows(a)) {
            out.add(text(row, R.id.tvName) + " | " + text(row, R.id.tvRssi) + " | " + text(row, R.id.tvNear));
        }
        return out;
    }

    /**
     * The prefilled default password is accepted, so the link connects, SetupActivity starts and
     * ConnectActivity finishes.
     */
    @Test public void findsTheReaderAndConnectsWithTheDefaultPassword() {
        ConnectActivity a = open();
        assertEquals(Collections.singletonList("MR-STANDIN | -55 dBm | ~0.7 m"), rows(a));
        assertEquals("1 device found — tap to connect", text(a, R.id.tvScanState));

        listRows(a).get(0).performClick();
        idle();
        assertEquals("Connect to MR-STANDIN", title(dialog()));
        assertEquals(ReaderLink.DEFAULT_PASSWORDS[0], find(dialog(), EditText.class).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(link.isConnected());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * By default only readers are listed. ZR-Gate stays although its signal is weaker than that of
     * the phone and the headset, while MR-Phone, whose class is phone, is hidden despite its name.
     * Showing all appends the other devices by signal, -30 before -40, and lists a bonded,
     * non-advertising device last as "paired".
     */
    @Test public void listsReadersFirstByNameServiceAndSignal() {
        advertise(device("02:00:00:00:00:02", "ZR-Gate", 0), -80);
        advertise(device("02:00:00:00:00:03", "Headset", 0), -40);
        advertise(device("02:00:00:00:00:04", "MR-Phone", BluetoothClass.Device.Major.PHONE), -30);
        shadowOf(adapter()).setBondedDevices(Collections.singleton(device("02:00:00:00:00:05", "Speaker", 0)));
        ConnectActivity a = open();
        assertEquals(Arrays.asList("MR-STANDIN | -55 dBm | ~0.7 m", "ZR-Gate | -80 dBm | ~6.9 m"), rows(a));

        click(a, R.id.btnShowAll);
        assertEquals("Readers only", text(a, R.id.btnShowAll));
        assertEquals(Arrays.asList("MR-STANDIN | -55 dBm | ~0.7 m", "ZR-Gate | -80 dBm | ~6.9 m",
                "MR-Phone | -30 dBm | ~0.1 m", "Headset | -40 dBm | ~0.2 m", "Speaker | paired | tap to connect"), rows(a));
    }

    /**
     * With Bluetooth off, the activity asks once to enable it; after RESULT_CANCELED, a pause and
     * resume does not ask again. Without Bluetooth support a separate message shows.
     */
    @Test public void explainsWhyNothingIsFoundAndAsksOnlyOnce() {
        shadowOf(adapter()).setEnabled(false);
        ActivityController<ConnectActivity> off = Robolectric.buildActivity(ConnectActivity.class).setup();
        assertEquals("Bluetooth is off.", text(off.get(), R.id.tvScanState));
        Intent enable = shadowOf(off.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(off.get()).receiveResult(enable, Activity.RESULT_CANCELED, null);
        off.pause().resume();
        assertNull("declining is not asked again", shadowOf(off.get()).getNextStartedActivity());
        assertEquals("Bluetooth is off.", text(off.get(), R.id.tvScanState));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("This phone has no Bluetooth.", text(open(), R.id.tvScanState));

        // After a scan permission denial is answered through onRequestPermissionsResult, resuming
        // does not request it again, which is why the same request object is expected.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ActivityController<ConnectActivity> c = Robolectric.buildActivity(ConnectActivity.class).setup();
        ConnectActivity a = c.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        c.pause().resume();
        idle();
        assertSame("a denial is not asked again", asked, shadowOf(a).getLastRequestedPermission());
        assertEquals("Bluetooth permission is needed to find readers.", text(a, R.id.tvScanState));
    }

    @Test public void lockedReaderOffersUnlockAndTriesTheDefaults() {
        // The reader holds the second default password, padded to 8 bytes. The first attempt with
        // the usual default is therefore refused and the locked dialog appears.
        reader.password = Arrays.copyOf(ReaderLink.DEFAULT_PASSWORDS[1].getBytes(StandardCharsets.US_ASCII), 8);
        ConnectActivity a = open();
        listRows(a).get(0).performClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("This reader is locked", title(dialog()));
        assertTrue(text(a, R.id.tvScanState).contains("password"));

        // The neutral button leads to a connected link and SetupActivity, though the usual default
        // was refused.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(link.isConnected());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
