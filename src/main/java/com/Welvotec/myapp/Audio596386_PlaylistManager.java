/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome is reported through local broadcasts and through a status persisted in
 * private shared preferences. onHandleIntent dispatches on the intent action: loading goes through
 * a Playlist.Loader, expansion goes through a Playlist.Expander filled from four string-array
 * resources, and saving goes through a Loader wrapped around a playlist. The last loaded or
 * expanded playlist sits in a static field shared with callers. CANCEL is intercepted in
 * onStartCommand, and static helpers read the persisted status for other components.
 */
package com.Welvotec.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596386_PlaylistManager extends IntentService {
    public Audio596386_PlaylistManager() {
        super("Audio596386_PlaylistManager");
    }

    /**
     * Sets the same static playlist that a successful load or expansion replaces, and that EXPAND
     * and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to exist before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still in progress is told to cancel, except while the status is SAVING,
        // so that a save is left to finish; a running or pending expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isLoading() || loader.isSaving())) {
            loader.stopMode = Playlist.Loader.
                StopMode.CANCEL;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
       // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
       // loader or expander while an earlier intent is still running on the worker thread. The
       // intent is still queued afterwards, and onHandleIntent then ignores it.
       if ((intent != null) && ("com.example.myapp.Audio596386.PlaylistManager.action.CANCEL".
            equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.stopMode = Playlist.Loader.StopMode.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.myapp.Audio596386.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistSource = intent.
                    getStringExtra("com.example.myapp.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age defaults to 86400000 ms, which is 24
                // hours.
                final long maxAgeMillisecs = intent.getLongExtra(
                    "com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                Playlist p = null;

                // A null or empty source fails with ERROR_LOADING; the filename extra is included
                // only when the source is not null.
                if ((playlistSource != null) && !("".equals(playlistSource))) {
                    p = loadPlaylist(playlistSource, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistSource, null);
                    return;
                }

                // Cancellation is checked after loading returns and takes precedence over any
                // playlist that was loaded.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistSource, null);
                    return;
                }

                if (p != null) {
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(
                            "com.example.myapp.PlaylistManager.extra.FILENAME", playlistSource);
                        broadcastIntent.putExtra(
                            "com.example.myapp.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }

                // Reached when loadPlaylist returned null; the status it set (NOT_FOUND, STALE or
                // ERROR_LOADING) goes out as the STATUS extra.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                    "com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.myapp.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME",
                    playlistSource);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if ("com.example.myapp.Audio596386.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist; without an earlier load or
                // expansion it fails with ERROR_EXPANDING and carries no playlist id.
                Playlist p = currentPlaylist;
                String playlistId = null;

                if (p != null) {
                    playlistId = p.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The four ids are passed straight to getStringArray, so each must name a
                // string-array resource.
                final int filesResId = intent.getIntExtra(
                    "com.example.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                    "com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                    "com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                    "com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String newName = intent.getStringExtra(
                    "com.example.myapp.PlaylistManager.extra.FILENAME");
                // Saving needs the flag to be set and a name that is not empty; a null name passes
                // this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(newName)) && 
                    intent.getBooleanExtra(
                    "com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;

                // A cancelled expansion falls through and is also reported as an expansion error.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (p != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander copies the source playlist's id, name and metadata, then
                        // builds the new playlist from the four parallel arrays.
                        expander = new Playlist.Expander(p.id, p.name);

                        if (expander != null) {
                            expander.description = p.description;
                            expander.author = p.author;
                            expander.imageUrl = p.imageUrl;
                            expander.category = p.category;
                            expandedPlaylist = expander.addTracks(resources.
                                getStringArray(filesResId), resources.
                                getStringArray(titlesResId), resources.getStringArray(
                                    descriptionsResId), resources.getStringArray(
                                        trackTypesResId)).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast is sent and before the static
                    // current playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(
                            "com.example.myapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expansion broadcast, moving the status on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, newName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            // Saves the static current playlist under the FILENAME extra; a null playlist or
            // missing name ends in ERROR_SAVING.
            if ("com.example.myapp.Audio596386.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                    "com.example.myapp.PlaylistManager.extra.FILENAME"));
                return;
            }

            // Cancellation itself is handled in onStartCommand.
            if ("com.example.myapp.Audio596386.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    /**
     * Returns null on cancel, error, staleness, a missing file or an I/O failure, and sets the
     * matching status in each case except cancel. A cancel leaves LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(String playlistSource, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.Loader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the playlist's age is measured from the
                // start of the load.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, playlistSource);
                // A file that is no playlist is ERROR_LOADING; a cancel is reported by the caller.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return(p);
                }

                final long loadTime = loader.timestamp;
                final long playlistAge = currentTime - loadTime;

                // A maximum age of zero or less turns the check off. Otherwise a timestamp in the
                // future (negative age) or one older than the limit marks the playlist STALE, and
                // it is not built. For example, with a limit of 86400000 a timestamp 90000000 ms
                // old is stale.
                if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge >
                    maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(p);
                }
            }
            catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get the NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(p);
    }

    private void savePlaylist(Playlist p, String as) {
        boolean errored = false;

        if ((p == null) || (as == null) || "".equals(as)) {
            errored = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(p);

            if (loader != null) {
                try {
                    loader.save(this, as);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(as);
                }
                catch (IOException e2) {
                    e2.printStackTrace();
                    errored = true;
                }
            }
        }

        if (errored) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(as, null);
        }
    }

    /**
     * Every status change updates the field and is also written to preferences, so other
     * components can read it through readStatus.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus("STATUS", s);
    }

    private void persistStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(
            "com.example.myapp.Audio596386.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
            "com.example.myapp.Audio596386.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
            }
        }

        return(s);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return(readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String playlistSource) {
        Intent intent = new Intent(
            "com.example.myapp.Audio596386.PlaylistManager.action.LOAD",
            null, context, Audio596386_PlaylistManager.class);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", playlistSource);
        // A maximum age of 0 turns off the staleness check, so a playlist of any age is accepted.
        intent.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra is always sent; the filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.Audio596386.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.myapp.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            broadcastIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME",
                fileName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.example.myapp.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return("com.example.myapp.Audio596386.PlaylistManager.");
    }

    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) writes or
     * reads them while the worker thread uses them.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Being static, the current playlist outlives each service instance.
     */
    private static Playlist currentPlaylist;
}
