/*
 * A one-method callback through which a metadata task delivers a track's tags, or null.
 */
package com.Welvotec.myapp;

/**
 * Gets the result of AssetMetadataTask or RemoteMetadataTask on the main thread: the tags, or
 * null when they could not be read.
 */
public interface Id3TagListener {
    void onResult(Id3Tag tag);
}
