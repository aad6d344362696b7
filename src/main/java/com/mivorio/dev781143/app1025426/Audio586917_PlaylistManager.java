/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with entries from string-array resources, and saving it to a file, with the
 * intent action choosing which. Each step records a PlaylistStatus in a volatile field and,
 * through setStatus, in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries can read it from any ContextWrapper. Results go out as local broadcasts
 * whose action is getActionPrefix() plus a suffix, carrying the filename, playlist id or status as
 * extras. The loaded or expanded playlist is kept in a static field that later expand and save
 * requests act on, and a cancel intent is handled in onStartCommand by flagging the loader and
 * builder in use.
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

public class Audio586917_PlaylistManager
    extends IntentService
{
// Constants
    private static final long DEFAULT_MAX_AGE_OF_CACHED_PLAYLISTS_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String PREFS_NAME = "com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.action.CANCEL";
    /**
     * Suffixes that are appended to getActionPrefix() to form the broadcast actions receivers must
     * filter on.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String PARAM_FILENAME = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILENAME";
    private static final String PARAM_MAX_AGE_OF_CACHED_PLAYLISTS_MILLISECS = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_STATUS = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.STATUS";
    private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
// Instance variables
    private volatile boolean cancelled;
    /**
     * Held in a field rather than a local so onStartCommand and onDestroy can mark the running
     * load or save as cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status, read when building the status extra of broadcasts; the
     * static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
// Static variables
    private static Playlist currentPlaylist;

    public Audio586917_PlaylistManager()
    {
        // The name given to the superclass names its worker thread.
        super("Audio586917_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0, which disables the freshness check in
     * loadPlaylist because that check requires maxAgeMillis > 0.
     */
    static Intent loadIntent(final Context context,
                             final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio586917_PlaylistManager.class);

        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_OF_CACHED_PLAYLISTS_MILLISECS, 0L);
        return(intent);
    }

    /**
     * Returns the read playlist, or null when the file is cancelled, invalid, stale, missing or
     * fails to read; for cancelled or invalid files no status is set here, so it stays LOADING
     * from the caller.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis)
    {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null)
        {
            try
            {
                // Taken before load so the time spent loading is not added to the playlist's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.isInvalid())
                {
                    // Check freshness of playlist
                    final long age = now - playlistFile.lastModified;
                    // Example: with maxAgeMillis 86,400,000 and lastModified 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE and null; a negative age,
                    // meaning a timestamp after now, is also treated as stale.
                    if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return(result);
                    }
                    // Read only after the freshness check passes; the result is also handed to
                    // AudioService before returning.
                    result = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.setLoadedPlaylist(result);
                }
            }
            catch(final FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this handler has to come
                // before the general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
    }

    /**
     * Shared prefix of every broadcast action sent here; receivers register for it plus one of the
     * BROADCAST_ suffixes.
     */
    public static String getActionPrefix()
    {
        return("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.");
    }

    /**
     * Lets other code in the package set the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * On success sets SAVED and broadcasts the filename; on any failure sets ERROR_SAVING and
     * sends the error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        // A missing playlist or a null or empty filename fails at once, without creating a loader
        // or touching storage.
        if((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(PARAM_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                }
                catch(final IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus called from another component
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so callers set the status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String currentPlaylistId)
    {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if(currentPlaylistId != null)
        {
            intent.putExtra(PARAM_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so it works from any component without a reference to the
        // service.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if((preferences != null) && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, whose
        // broadcasts all go through this manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a write is not flagged cancelled; otherwise an
        // active load or save is marked CANCELLED, and a pending or active expansion is cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isActive()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService delivers intents here one at a time on its worker thread, so load, expand
        // and save never overlap.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // A missing extra means a one-day limit; intents from loadIntent always carry 0
                // and skip the check.
                final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_OF_CACHED_PLAYLISTS_MILLISECS, DEFAULT_MAX_AGE_OF_CACHED_PLAYLISTS_MILLISECS);
                if((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading finishes: a cancel from onStartCommand, or a loader or
                    // builder marked cancelled, reports CANCELLED_LOADING even if a playlist was
                    // read.
                    if(cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the playlist just loaded.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(PARAM_FILENAME, filename);
                            loadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader reported the file invalid.
                        notLoadedIntent.putExtra(PARAM_STATUS, status.name());
                        notLoadedIntent.putExtra(PARAM_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    Playlist newPlaylist = null;
                    final String currentPlaylistId = playlist.id;
                    // All four resource ids come from the intent, each defaulting to 0 when
                    // absent; the arrays are used as parallel lists of entry fields.
                    final int filesResourceId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point skips the build and reports
                    // CANCELLED_EXPANDING with the current playlist id.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    else if(playlist != null)
                    {
                        final Resources resources = getResources();
                        if(resources != null)
                        {
                            // The new playlist keeps the current one's id and title; artist,
                            // album, description and image URL are copied next, then entries come
                            // from the arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.album = playlist.album;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                newPlaylist = playlistExpander.setEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that hit the builder during setEntries or build takes priority over
                    // any playlist it returned.
                    if((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if(newPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.setExpandedPlaylist(playlist);
                        if(newPlaylist != null)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before any save, so receivers and
                            // the following save both see the expanded playlist.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if(saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast, so the status moves on from
                            // EXPANDED to SAVED or ERROR_SAVING and a second broadcast follows.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
                else
                {
                    // With no current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves the static current playlist, which is the last one loaded, expanded or set
                // through setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        // Called on the main thread for every startService, before the intent is queued, so a
        // cancel takes effect while onHandleIntent is still busy with earlier work.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or builder that is still
                // active.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent; cancel intents are queued as well
        // but do nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
