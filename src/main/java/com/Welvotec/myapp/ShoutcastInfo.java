/*
 * Holds the numbers and title read from one Shoutcast status page, as immutable fields.
 */
package com.Welvotec.myapp;

/**
 * The status of a Shoutcast stream, as the server's status page tells it. empty() is the one
 * shared "no info" value, which the screens compare by reference.
 */
public class ShoutcastInfo {
    /**
     * A single shared instance with all numbers 0 and an empty title, so code that compares it by
     * reference has one value to test against.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while a source feeds the stream. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamName;

    /**
     * Package-private, so screens get instances only from ShoutcastInfoTask or from empty().
     */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title the stream announces; never null. */
    public String getStreamName() {
        // The task trims the title field and the empty value uses "", so the title may be empty
        // but is never null.
        return streamName;
    }
}
