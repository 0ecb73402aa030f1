package com.Welvotec.myapp;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows: station info of a live stream
 * (ShoutcastInfoTask) and the tags of an asset or a remote file (AssetMetadataTask,
 * RemoteMetadataTask). A screen keeps the running one to cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
