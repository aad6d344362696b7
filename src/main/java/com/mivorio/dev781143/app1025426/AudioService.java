/*
 * Owns one MediaPlayer at a time. play releases the old player, picks the data source (an asset
 * descriptor, a cached file or the url itself) and prepares it asynchronously; onPrepared seeks to
 * startPosition and starts. Every state change goes through setState, which copies the state into
 * the playlist and broadcasts STATE_CHANGED. The static running field, set in onCreate and cleared
 * in onDestroy, lets the playlist manager's static callbacks reach the live instance on the main
 * thread. The position of a cached track is saved on pause, stop and completion into the map
 * registered as CACHE_FILE.
 */
package com.mivorio.dev781143.app1025426;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets, cached copies of remote files, and remote
 * files and live streams over HTTP. Bound by the screens and started with the audio actions; it
 * tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev781143.app1025426.";
    /** The cache file that the screens make current in the cache service. */
    static final String CACHE_FILE = "audio_cache.dat";

    private static AudioService running;
    /**
     * The static callbacks post to the main looper, so they touch the service's fields on the main
     * thread, where onStartCommand also runs.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The position to start the next track at. */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and release. While it is false, duration and position report -1
     * and seekTo does nothing.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume = true;
    private String nowPlayingText = "";
    /**
     * Id of the playlist that a deferred PLAY waits for, or null when nothing is waiting;
     * pendingTrackIndex is the index to play once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * A playlist manager loaded a playlist: a PLAY that waited for it plays its track now. Called
     * on the manager's worker thread.
     */
    public static void setLoadedPlaylist(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Ignored when the service is gone or the ids differ, for example after a later
                // PLAY replaced the pending id.
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    // The waiting index is played on the newly loaded playlist.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded the playlist: the track index that a waiting PLAY named belongs
     * to the old tracks, so that PLAY is dropped.
     */
    public static void setExpandedPlaylist(final Playlist source) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only the waiting request is cleared; nothing plays and the current playlist is
                // kept.
                if (service != null && source != null && source.id != null && source.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only if it still points to this instance.
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // The default index is the current index, or 0 with no playlist; Math.max turns a
            // current index of -1 into 0.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist == null ? 0 : Math.max(0, playlist.getCurrentIndex()));
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Deferred only when both extras are present and the named playlist isn't the one
            // already held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // autoplay after a download: the playlist comes through setLoadedPlaylist
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // If the PendingIntent was cancelled, the wait is dropped and nothing plays.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else if (playlist != null && playlist.isCurrent(index) && state == PlaybackState.Paused) {
                // The same track while paused resumes in place without preparing again, so its
                // position is kept.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: the system doesn't recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        // A stopped player never counts as streaming, even if the flag is still set from the last
        // track.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** -1 while nothing is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** -1 while nothing is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Seeks are broadcast only when they reach a prepared player; earlier seeks are
            // dropped and do not set startPosition.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is stored on the playlist, so a different playlist brings its own mode.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** Whether a cached track starts where it was last paused or stopped. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    private void play(int index) {
        // The old player is released first, so it is gone even when the new track can't be opened.
        release();
        AudioItem item = playlist == null ? null : playlist.get(index);
        if (item == null) {
            // A null item stops playback and broadcasts Stopped.
            setState(PlaybackState.Stopped);
            return;
        }
        // Set before preparing, so that next and previous work from this track even if preparing
        // fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // With no map registered as CACHE_FILE, remote tracks are always streamed.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        try {
            if (item.isAsset()) {
                streaming = false;
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.file);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cache != null && cache.isCached(item.file) && new File(cache.getPath(item.file)).exists()) {
                streaming = false;
                player.setDataSource(cache.getPath(item.file));
                // For example, a startPosition of 0 with a saved progress of 42000 seeks to 42000,
                // while a larger requested start wins over the saved one.
                if (autoResume) startPosition = Math.max(startPosition, cache.getItem(item.file).progress);
            } else {
                streaming = true;
                player.setDataSource(item.file);
            }
        } catch (IOException e) {
            // fail releases the player, stops, and broadcasts ERROR with the exception's message.
            fail(e.getMessage());
            return;
        }
        nowPlayingText = item.title;
        setState(PlaybackState.Preparing);
        // The Preparing state goes out before the text and TRACK_CHANGED broadcasts.
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Returns at once; onPrepared or onError follows later on the main thread.
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track pauses; a pause while preparing or stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is read only from a prepared player, and before release discards it.
        if (prepared) saveProgress(player.getCurrentPosition());
        release();
        setState(PlaybackState.Stopped);
    }

    /** A cached track's position is kept in the cache, for the next play to resume at. */
    private void saveProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Only urls the cache already tracks get a progress, so assets and uncached streams never
        // add entries.
        if (cache != null && currentItem != null && cache.isTracked(currentItem.file)) {
            cache.setProgress(currentItem.file, position);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        // The ERROR broadcast follows the Stopped state broadcast.
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // The category lets the screens' filters, which list CATEGORY_DEFAULT, match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek happens before start, and the reset means the following track starts at 0
        // unless startPosition is set again.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's saved progress goes back to 0, so auto-resume starts it from the
        // beginning next time.
        saveProgress(0);
        release();
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        // A current index of -1 after next means there is no track to play, so playback stops.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playback, what, extra));
        // Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
        // and advance the playlist.
        return true;
    }
}
