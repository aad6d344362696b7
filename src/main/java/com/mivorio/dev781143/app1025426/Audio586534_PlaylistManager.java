/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Meanwhile onStartCommand handles CANCEL on the main thread and flags the running loader or
 * builder through volatile fields. setStatus keeps every status change in a field and also commits
 * it to private shared preferences, so the static helpers can report it without a service
 * instance. A successful load or expand stores its result in the static currentPlaylist, which a
 * later EXPAND or SAVE reads, and each outcome goes out as a local broadcast.
 */
package com.mivorio.dev781143.app1025426;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev781143.app1025426.PlaylistStatus.*;

/**
 * <p>Service to handle playlist actions requested by the UI:
 * <p/>
 * <ul>
 * <li>LOAD - load the playlist described by the file name supplied as an extra
 * <li>EXPAND - fill the current playlist with the tracks from the supplied array resources
 * <li>SAVE - save the current playlist to the file name supplied as an extra
 * <li>CANCEL - stop any loading or expanding in progress
 * </ul>
 * <p/>
 * <p>The service notifies success by broadcasting the PLAYLIST_LOADED,
 * PLAYLIST_EXPANDED and PLAYLIST_SAVED intents. A playlist that could not be
 * loaded is reported by PLAYLIST_NOT_LOADED; other failures are reported by
 * the ERROR broadcast. The current status is also kept in shared preferences.
 */
public class Audio586534_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this prefix, and getActionPrefix returns
     * it to other classes.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev781143.app1025426.Audio586534.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String PLAYLIST_LOADED_BROADCAST =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST =
        ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix that lacks the Audio586534 segment, so they cannot be
     * built from getActionPrefix.
     */
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev781143.app1025426.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Only LOAD reads this extra. If it is absent, DEFAULT_MAX_AGE_MILLISECS is used, and a value
     * of zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * This flag takes effect only when the EXPAND intent also carries a non-empty EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Default maximum age of a loaded playlist: one day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The prefix without its trailing dot,
     * "com.mivorio.dev781143.app1025426.Audio586534.PlaylistManager", names the preference file
     * that holds the status.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring( 0,
        ACTION_PREFIX.length() - 1 );

    private static final String PREF_STATUS = "STATUS";

    /**
     * The worker thread writes this field, while onStartCommand and onDestroy read it on the main
     * thread, hence volatile. It holds the latest loader, whether that loader was created for
     * loading or for saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the builder from the latest EXPAND and stays set after that expand ends, so the
     * cancellation check in LOAD still consults it.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Mirrors the value committed to shared preferences, and the broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Static, so it outlives a single service instance. It is set by successful loads, by expands
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * A CANCEL in onStartCommand sets this flag. LOAD checks it after loading, and EXPAND checks
     * it before building.
     */
    private volatile boolean cancelled;

    /**
     * No-argument constructor.
     */
    public Audio586534_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super( "Audio586534_PlaylistManager" );
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast method below relies on this manager, so none can run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override public void onDestroy() {
        // While status is SAVING, the loader is left alone; otherwise cancelPlaylistLoading would
        // mark a saving loader CANCELLED.
        if ( status != SAVING ) {
            cancelPlaylistLoading();
        }
        cancelPlaylistBuilding();
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap each other; only the CANCEL path in onStartCommand runs alongside them.
     */
    @Override protected void onHandleIntent( final Intent intent ) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( LOADING );
                String fileName = intent.getStringExtra( EXTRA_FILENAME );
                long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS );
                Playlist playlist = null;
                // A missing or empty file name fails at once with ERROR_LOADING, and the error
                // broadcast omits the file name when it is null.
                if ( fileName == null || "".equals( fileName ) ) {
                    setStatus( ERROR_LOADING );
                    broadcastError( fileName, null );
                } else {
                    playlist = loadPlaylist( fileName, maxAgeMillisecs );
                    // Cancellation takes priority over the result: a playlist that loaded fully is
                    // still dropped and reported as CANCELLED_LOADING if a CANCEL arrived in the
                    // meantime.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( builder != null && builder.isCancelled() ) ) {
                        setStatus( CANCELLED_LOADING );
                        broadcastError( fileName, null );
                    } else if ( playlist != null ) {
                        broadcastLoadResult( fileName, playlist );
                    } else {
                        // The broadcast carries whatever status loadPlaylist left, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the loader ended
                        // invalid or cancelled.
                        broadcastNotLoadedMessage( fileName );
                    }
                }
            } else if ( ACTION_EXPAND.equals( action ) ) {
                setStatus( EXPANDING );
                // The static field is read once into a local, so the rest of the expand works on
                // one playlist.
                Playlist playlist = currentPlaylist;
                if ( playlist != null ) {
                    String playlistId = playlist.id;
                    // Each of the four ids defaults to 0 when absent. buildPlaylist passes them to
                    // getStringArray, which throws Resources.NotFoundException for an id that
                    // names no array, and nothing here catches it.
                    int filesArrayResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesArrayResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsArrayResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesArrayResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String playlistFileName = intent.getStringExtra( EXTRA_FILENAME );
                    // Example: a null file name with the flag set gives true here, and
                    // savePlaylist then reports ERROR_SAVING; an empty name skips saving.
                    boolean savePlaylist = !"".equals( playlistFileName ) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist expandedPlaylist;
                    // A CANCEL that arrived before building returns early, so no builder is
                    // created and only the error is broadcast.
                    if ( cancelled ) {
                        setStatus( CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = buildPlaylist( filesArrayResId, titlesArrayResId,
                            descriptionsArrayResId, trackTypesArrayResId, playlist );
                    }
                    if ( builder != null && builder.isCancelled() ) {
                        setStatus( CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if ( expandedPlaylist != null ) {
                        setStatus( EXPANDED );
                        AudioService.setExpandedPlaylist( playlist );
                        // The broadcast replaces currentPlaylist with the expanded playlist, so a
                        // later SAVE or EXPAND works from the expanded tracks.
                        broadcastExpandedPlaylist( expandedPlaylist );
                        if ( savePlaylist ) {
                            // Saving runs after the expanded broadcast, so status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist( expandedPlaylist, playlistFileName );
                        }
                    } else {
                        setStatus( ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    setStatus( ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE.equals( action ) ) {
                setStatus( SAVING );
                String fileName = intent.getStringExtra( EXTRA_FILENAME );
                Playlist playlist = currentPlaylist;
                // A null currentPlaylist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist( playlist, fileName );
            } else if ( ACTION_CANCEL.equals( action ) ) {
                //handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        // This runs on the main thread as soon as the intent is delivered, so it can flag a LOAD
        // or EXPAND that the worker thread is still running. The intent is still passed to super
        // and then ignored in onHandleIntent.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
            cancelled = true;
            if ( loader != null ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( builder != null ) {
                builder.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels any builder that is still pending
            // or active.
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Only a loader that is loading or saving is marked cancelled; an idle or finished loader
     * keeps its state.
     */
    private void cancelPlaylistLoading() {
        if ( loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    private void cancelPlaylistBuilding() {
        if ( builder != null && ( builder.isPending() || builder.isActive() ) ) {
            builder.cancel();
        }
    }

    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor invalid,
     * and the file is within maxAgeMillisecs. Every other path returns null with status NOT_FOUND,
     * STALE, ERROR_LOADING, or unchanged.
     */
    private Playlist loadPlaylist( final String fileName, final long maxAgeMillisecs ) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if ( loader != null ) {
            try {
                // The current time is taken before loading, so time spent in load does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load( this, fileName );
                if ( loader.isCancelled() || loader.isInvalid() ) {
                    /* cancelled or failed */
                } else {
                    long age = now - loader.lastModified;
                    // Example with the default maximum of 86,400,000 ms: a file modified two days
                    // earlier has age 172,800,000, so status becomes STALE and null is returned. A
                    // lastModified later than now gives a negative age, which is also STALE. With
                    // 0, as createLoadIntent sends, any age passes.
                    if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
                        setStatus( STALE );
                    } else {
                        playlist = loader.read( this );
                        setStatus( FRESH );
                        // AudioService receives the playlist here, before broadcastLoadResult
                        // stores it as currentPlaylist.
                        AudioService.setLoadedPlaylist( playlist );
                    }
                }
            } catch ( FileNotFoundException fnfe ) {
                setStatus( NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Keeps the source playlist's id, title, description, image URL, author and link, and takes
     * the entries from four string array resources. It returns null when the playlist or the
     * resources are null.
     */
    private Playlist buildPlaylist( int filesArrayResId, int titlesArrayResId,
        int descriptionsArrayResId, int trackTypesArrayResId, Playlist playlist ) {
        Resources resources;
        Playlist newPlaylist = null;
        if ( playlist != null && ( resources = getResources() ) != null ) {
            // The builder goes into the field before setEntries and build run, so a main-thread
            // CANCEL can reach it while they work.
            builder = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
            if ( builder != null ) {
                String[] files = resources.getStringArray( filesArrayResId );
                String[] titles = resources.getStringArray( titlesArrayResId );
                String[] descriptions = resources.getStringArray( descriptionsArrayResId );
                String[] trackTypes = resources.getStringArray( trackTypesArrayResId );
                builder.description = playlist.description;
                builder.imageUrl = playlist.imageUrl;
                builder.author = playlist.author;
                builder.link = playlist.link;
                newPlaylist = builder.setEntries( files, titles, descriptions, trackTypes ).build();
            }
        }
        return newPlaylist;
    }

    /**
     * Any failure, whether a null playlist, a null or empty file name, or an IOException from
     * save, ends in ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist( final Playlist playlist, final String fileName ) {
        boolean success = false;
        if ( playlist != null && fileName != null && !"".equals( fileName ) ) {
            setStatus( SAVING );
            // The new loader wrapping the playlist replaces the field, so a CANCEL during the save
            // reaches this loader.
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null ) {
                try {
                    loader.save( this, fileName );
                    success = true;
                    setStatus( SAVED );
                    broadcastSavedMessage( fileName );
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
        if ( !success ) {
            setStatus( ERROR_SAVING );
            broadcastError( fileName, null );
        }
    }

    private void broadcastExpandedPlaylist( final Playlist playlist ) {
        Intent intent = new Intent();
        intent.setAction( PLAYLIST_EXPANDED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist
        // already sees the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(
            EXTRA_PLAYLIST_ID, playlist.id );
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoadResult( final String fileName, final Playlist playlist ) {
        if ( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction( PLAYLIST_LOADED_BROADCAST );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            currentPlaylist = playlist;
            intent.putExtra(
                EXTRA_FILENAME, fileName);
            intent.putExtra(
                EXTRA_PLAYLIST_ID,
                playlist.id );
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoadedMessage( final String fileName ) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        intent.putExtra( EXTRA_FILENAME, fileName );
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSavedMessage( final String fileName ) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, fileName );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null file name or id is left out rather than sent as an extra. EXTRA_STATUS always carries
     * the current status name, which shows which operation failed.
     */
    private void broadcastError( final String fileName, final String playlistId ) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( fileName != null ) {
            intent.putExtra( EXTRA_FILENAME, fileName );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID,
                playlistId );
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes to disk before it returns, so the status is persisted by the time the next
     * step runs.
     */
    private void setStatus( final PlaylistStatus playlistStatus ) {
        this.status = playlistStatus;
        SharedPreferences playlistPrefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
        if ( playlistPrefs != null ) {
            SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( PREF_STATUS, playlistStatus.name() );
                prefsEditor.commit();
            }
        }
    }

    /**
     * Works from any context without a service instance and returns UNKNOWN when no status is
     * stored. valueOf throws IllegalArgumentException for a string that is not a constant name,
     * and setStatus only ever stores constant names.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        SharedPreferences playlistPrefs = context.getSharedPreferences(
            SHARED_PREFS_NAME, MODE_PRIVATE );
        if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(playlistPrefs.getString(
                PREF_STATUS, UNKNOWN.name()));
        }
        return UNKNOWN;
    }

    /* static methods to be used by other classes */

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist( final Playlist playlist ) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Sends a max age of 0, which turns the staleness check off, so the file loads whatever its
     * modification time.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
            context, Audio586534_PlaylistManager.class);
        loadIntent.putExtra(
            EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
