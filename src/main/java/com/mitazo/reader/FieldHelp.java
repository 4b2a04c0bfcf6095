/*
 * Holds a fixed table of help topics for the antenna parameter fields, filled once in a static
 * initializer and read through get. Each Topic bundles four texts: a title, what the setting does,
 * the values it accepts, and a suggested choice. Keys are plain strings such as "gain" or "rssi".
 * A key with no entry yields null, so callers have to handle a missing topic.
 */
package com.mitazo.reader;

import java.util.HashMap;
import java.util.Map;

/** Help texts for the Antenna Parameters fields, keyed by their help: tags. */
final class FieldHelp {
    private FieldHelp() {}

    /**
     * Holds one topic's four texts. The fields are package-visible and are set only by the
     * constructor.
     */
    static final class Topic {
        final String title, what, value, fallback;

        Topic(String title, String what, String value, String fallback) {
            this.title = title; this.what = what; this.value = value; this.fallback = fallback;
        }
    }

    /**
     * Filled only by the static initializer below, and no shown code changes it afterwards. A
     * second put with the same key would replace the earlier topic.
     */
    private static final Map<String, Topic> TOPICS = new HashMap<>();

    static {
        TOPICS.put("gain", new Topic("Antenna gain",
                "How strongly each antenna module amplifies what it hears. One value per antenna.",
                "A whole number from 0 to 254. An empty field leaves the reader's own value.",
                "Give all four antennas the same gain and change it in small steps."));
        // The rssi text ties threshold to range. For example, -64 is about half range, which
        // matches BleProtocol.thresholdToRangePercent(-64) returning 50, and -128 is the maximum.
        TOPICS.put("rssi", new Topic("Signal threshold",
                "The weakest tag signal an antenna still reports, in dBm. The lower the number, the "
                        + "further the range: -64 is about half range, -128 the maximum.",
                "A negative number from -128 to -1. Only negative thresholds are written.",
                "Keep the value read from the reader; -64 reaches a few metres around the antenna."));
        TOPICS.put("filter_time", new Topic("Filter time",
                "Seconds in which repeated reads of the same tag are reported only once.",
                "Seconds, from 0 to 65535.",
                "A few seconds keeps the tag list short without losing tags."));
        TOPICS.put("residence", new Topic("Residence time",
                "Seconds a tag stays counted as present after it was last heard.",
                "Seconds, from 0 to 65535.",
                "Keep the value read from the reader."));
        TOPICS.put("dir_filter", new Topic("Direction filter",
                "When on, the reader works out which way a tag passes its antennas.",
                "Tick to switch it on.",
                "Leave it off unless the reader stands in a gateway."));
        TOPICS.put("dir_filter_time", new Topic("Direction filter time",
                "Seconds the direction filter waits to see a tag on the next antenna.",
                "Seconds, from 0 to 255.",
                "Keep the value read from the reader."));
        TOPICS.put("buzzer", new Topic("Buzzer",
                "When on, the reader beeps as it reads a tag.",
                "Tick to switch it on.",
                "Switch it off where the beeping disturbs."));
    }

    /** The topic for a help: tag, or null when there is none. */
    static Topic get(String key) { return TOPICS.get(key); }
}
