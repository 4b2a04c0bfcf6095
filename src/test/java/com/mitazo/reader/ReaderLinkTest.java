/*
 * Drives ReaderLink against the reader and records what its listener reports. State and error
 * messages go into events as prefixed strings, and raw frames go into frames. Each test calls
 * listen() before connect() so the connection messages are captured. It then issues send, password
 * or disconnect calls, runs the queued work with idle(), and checks the listener output and the
 * request frames the reader logged.
 */
package com.mitazo.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReaderLinkTest extends AppTestBase {

    /**
     * The "up: " prefix marks onState with connected true and "state: " marks false, so a check on
     * the last entry tests both the message and the flag.
     */
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();

    private void listen() {
        link.addListener(new ReaderLink.Listener() {
            @Override public void onState(String m, boolean c) { events.add((c ? "up: " : "state: ") + m); }
            @Override public void onError(String m) { events.add("error: " + m); }
            @Override public void onFrame(byte[] f) { frames.add(f); }
        });
    }

    @Test public void rightPasswordConnectsAndFramesReachListeners() {
        listen();
        connect();
        assertTrue(link.isConnected());
        assertEquals("MR-STANDIN", link.getDeviceName());
        assertEquals("up: Connected", events.get(events.size() - 1));
        // The first request after connecting is always the password check, and here it carries
        // "passwdss", which the reader starts with.
        assertArrayEquals(BleProtocol.verifyPassword("passwdss"), reader.requests.get(0));

        // ten reads queued at once go out in order; the 187-byte reply arrives in 20-byte pieces
        for (int i = 0; i < 10; i++) link.send(BleProtocol.readVersion());
        link.send(BleProtocol.readDeviceInfo());
        idle();
        // 12 requests are 1 password check, 10 version reads and 1 device-info read. Only the 11
        // read replies reach onFrame, because password replies never do (the next test ends with
        // frames empty).
        assertEquals(12, reader.requests.size());
        assertEquals(11, frames.size());
        // The reader sends notifications of at most 20 bytes, so this 187-byte reply arrives as
        // nine full pieces and a 7-byte tail. The link must rebuild it into a single frame.
        assertEquals(187, frames.get(10).length);
        assertEquals(BleProtocol.CMD_READ_DEVICE_INFO, frames.get(10)[1]);
    }

    @Test public void passwordRefusedThenAcceptedThenChanged() {
        // The reader now expects a password that the link does not try on its own, so connect()
        // ends in a password error and the link stays down until sendPassword supplies the right
        // one.
        reader.password = "12345678".getBytes(StandardCharsets.US_ASCII);
        listen();
        connect();
        assertFalse(link.isConnected());
        assertTrue(events.get(events.size() - 1).startsWith("error: ") && events.get(events.size() - 1).contains("password"));

        link.sendPassword("12345678");
        idle();
        assertTrue(link.isConnected());

        // The first argument is the current password. The reader replaces its password only when
        // the old one matches, so "wrong!!!" is refused and the reader keeps "12345678".
        link.changePassword("wrong!!!", "abcdefgh");
        idle();
        assertEquals("error: The reader refused the new Bluetooth password", events.get(events.size() - 1));
        link.changePassword("12345678", "abcdefgh");
        idle();
        assertEquals("up: Bluetooth password changed", events.get(events.size() - 1));
        assertEquals("abcdefgh", new String(reader.password, StandardCharsets.US_ASCII));
        assertTrue(frames.isEmpty());
    }

    @Test public void disconnectAndDroppedLinkEndTheLink() {
        listen();
        connect();
        link.disconnect();
        assertFalse(link.isConnected());
        assertEquals("state: Disconnected", events.get(events.size() - 1));
        int sent = reader.requests.size();
        link.send(BleProtocol.readVersion());
        idle();
        // A send after disconnect must never reach the reader, so the request count stays where it
        // was.
        assertEquals(sent, reader.requests.size());

        connect();
        assertTrue(link.isConnected());
        reader.dropLink();
        idle();
        assertFalse(link.isConnected());
        assertEquals("state: The reader dropped the link", events.get(events.size() - 1));
        // Reconnecting goes through the password-check state before reporting "Connected".
        assertTrue(Arrays.asList(events.toArray()).contains("state: Checking the password…"));
    }
}
