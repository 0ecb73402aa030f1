/*
 * Two playback kinds; isLiveStream() is true only for STREAM.
 */
package com.Welvotec.myapp;

/**
 * How a track is played: a file (an asset or a remote file, which has a length and can be
 * downloaded) or a live stream.
 */
public enum PlaybackType {
    FILE, STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
