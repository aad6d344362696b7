/*
 * Runs an audio player screen that shows a playlist and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps records of downloaded copies of tracks.
 * onStart binds both services and registers four local broadcast receivers. Player broadcasts
 * about state, position, title and errors flow back into the seek bar, time texts, title and
 * play/pause buttons. Playlist-manager broadcasts replace the shown list and pass it to the
 * player. The playlist is either built directly from resource arrays or loaded, expanded and saved
 * as JSON by a manager service. onStop unbinds and unregisters everything, so the receivers exist
 * only between onStart and onStop.
 */
package com.mivorio.dev781143.app1025426;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio586533 activity
 */
public class Audio586533 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Supplies the localized screen title to the base class's analytics hooks. onCreate uses the
     * same string resource for the toolbar title, so both always show the same name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586533_activity_title);
    }

    /**
     * Called by the playlist adapter when a row is tapped. A negative position is ignored. Any
     * other position goes straight to playTrack, which moves the current index and also binds the
     * player service when it is not yet bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one playlist row. Every entry uses the row position as its
     * item id and a small group number as its action code, and onContextItemSelected switches on
     * that code: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. The
     * track-info entry and the item's title as header appear only when the row resolves to an
     * item; otherwise a generic header is shown.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // With no playlist or an out-of-range position the menu stays empty, so no entry can carry
        // an index that does not resolve to a row.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.get(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone-capable device as well as its flag, matching the check
        // setRingtone repeats before it starts the ringtone service.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Lowercased into the analytics event name by getEventName, giving "audio_event", and returned
     * unchanged as the activity type for analytics.
     */
    private static final String APP_EVENT_NAME = "Audio";

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen can be reached for the key passed there.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Registered in onStart for the cache service's status-change and loaded broadcasts. It
     * ignores the intent's contents and asks the adapter to rebind every row, so each row re-reads
     * whatever it shows from current data.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns player-service broadcasts into UI updates. Each action carries its payload in extras:
     * a PlaybackState constant name, a seek position in milliseconds, a now-playing text, or an
     * error message. Any broadcast is dropped unless the player's playlist is the same playlist
     * this screen shows, so playback started from another list never overwrites these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if the current player isn't active in this activity, don't update
            // its UI
            if (!isPlayingCurrentTrack()) {
                return;
            }

            if ("com.mivorio.dev781143.app1025426.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.STATE");
                intent.getIntExtra("com.mivorio.dev781143.app1025426.extra.PLAYER_TYPE", 0);

                // valueOf throws for a name that is not a PlaybackState constant and for a missing
                // STATE extra, so any sender of STATE_CHANGED must always include a valid constant
                // name.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // While a track is being prepared the title is read straight from the service,
                    // the buttons switch to the playing layout, and the position is reset to zero
                    // before any POSITION_CHANGED broadcast arrives for the new track.
                    case Preparing:
                        if (audioService != null) {
                            String titleText = audioService.getNowPlayingText();
                            setTrackTitle(titleText);
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar reference is cleared in onStop, so it is looked up again here.
                    // The title is blanked unless it already shows the no-track placeholder, which
                    // keeps that placeholder on screen once it has been set.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi re-reads the duration and position from the service and
                    // restarts the one-second progress updater, so resuming after a pause
                    // continues from the service's real position.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused is the only state that starts the blinker, which toggles the
                    // current-time text on and off. Every other state calls startTitleBlink, which
                    // stops the blinker and leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change so the list reflects the new playing
                // or paused track. recyclerView is assigned in onCreate, which runs before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev781143.app1025426.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev781143.app1025426.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(formatTime(newPosition));
                }
            } else if ("com.mivorio.dev781143.app1025426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra(
                        "com.mivorio.dev781143.app1025426.extra.NOW_PLAYING_TEXT");

                // A missing or empty text means nothing is loaded, so the no-track placeholder is
                // shown instead of a blank title.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // If we're stopped then just keep showing the "No Track"
                    // text
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }

                setTrackTitle(titleText);
            } else if ("com.mivorio.dev781143.app1025426.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra(
                        "com.mivorio.dev781143.app1025426.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the current title as it is.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether any record changed. owner must be assigned before execute, because doInBackground
     * reads every field through it. cacheConnection creates and starts a new task each time the
     * cache service connects, and onStop cancels it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio586533 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a record is pinned, unpinned, reset or has its status written, and
            // handed to onPostExecute as a Boolean so the list is rebound only when needed.
            boolean changed = false;

            // With either the playlist or the cache service missing there is nothing to reconcile,
            // so the task reports no change.
            if (owner.playlist == null || owner.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Both network permissions are read once for the whole pass, so a change in
            // connectivity during the loop does not affect decisions already under way.
            boolean cacheAllowed = NetworkState.isCacheAllowed();
            boolean queuedDownloadAllowed = NetworkState.isDownloadAllowed();

            if (owner.audioService != null) {
                // When the player holds this same playlist, its current item is the one allowed to
                // keep a playing state; otherwise an empty item is used, and the currentPlaylist
                // flag alone sends every PLAYING or STREAMING record to STOPPED.
                boolean currentPlaylist =
                        owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem currentItem =
                        currentPlaylist ?
                                owner.audioService.getCurrentItem() :
                                AudioItem.empty();

                int numItems = owner.playlist.size();

                // Cancellation is checked on every iteration, so the cancel from onStop ends the
                // loop early; status changes already written stay in place.
                for (int ii = 0; ii < numItems && !isCancelled(); ++ii) {
                    AudioItem item = owner.playlist.get(ii);
                    if (item == null) continue;

                    String file = item.file;

                    boolean currentItemFile =
                            item.matches(currentItem);

                    // Only files the cache service already tracks have records to correct.
                    // Untracked files still reach the current-item update further down.
                    if (owner.audioCacheService.isTracked(file)) {
                        CacheItem cacheItem =
                                owner.audioCacheService.getItem(file);

                        // A pinned record stays pinned only if caching is allowed and its cache
                        // file exists on disk. When caching is not allowed cacheItemExists stays
                        // false, so each pinned record met in the pass is unpinned.
                        if (cacheItem.pinned) {
                            boolean cacheItemExists = false;
                            if (cacheAllowed &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                File f =
                                        new File(owner.audioCacheService.getCachePath(
                                                file));
                                if (f.exists()) {
                                    cacheItemExists = true;
                                }
                            }

                            if (!cacheItemExists) {
                                owner.audioCacheService.setPinned(file, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cacheItemExists = false;
                            if (cacheAllowed &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                File f =
                                        new File(owner.audioCacheService.getCachePath(
                                                file));
                                if (f.exists()) {
                                    cacheItemExists = true;
                                }
                            }

                            if (cacheItemExists) {
                                owner.audioCacheService.setPinned(file, true);
                            } else {
                                owner.audioCacheService.setStatus(file,
                                        CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // A QUEUED record starts its download only when downloads are allowed and
                        // the item is cacheable and not a live stream. A PLAYING or STREAMING
                        // record for a track the player is not on, or on a different playlist, is
                        // marked STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (queuedDownloadAllowed &&
                                state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(item.file);
                                }
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!currentPlaylist ||
                                        !currentItemFile)) {
                            owner.audioCacheService.setStatus(file,
                                    CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // For the player's current item the record mirrors the player: STREAMING or
                    // PLAYING while it plays, depending on isStreaming, and PAUSED while paused.
                    // In any other player state cacheService stays null, so nothing is written.
                    if (currentPlaylist) {
                        if (currentItemFile) {
                            CacheItem.CacheState newState = null;
                            AudioCacheService cacheService = null;
                            if (owner.audioService.isPlaying()) {
                                cacheService = owner.audioCacheService;
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                cacheService = owner.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            if (cacheService != null) {
                                cacheService.setStatus(file, newState);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player connection only the pinned and downloaded checks run, since
                // there is no current item to compare rows against.
                int numItems = owner.playlist.size();
                for (int ii = 0; ii < numItems && !isCancelled(); ++ii) {
                    AudioItem item =
                            owner.playlist.get(ii);

                    if (item == null) continue;

                    String file = item.file;

                    if (owner.audioCacheService.isTracked(file)) {
                        CacheItem cacheItem =
                                owner.audioCacheService.getItem(file);

                        if (cacheItem.pinned) {
                            boolean cacheItemExists = false;
                            if (cacheAllowed &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                File f =
                                        new File(owner.audioCacheService.getCachePath(
                                                file));
                                if (f.exists()) {
                                    cacheItemExists = true;
                                }
                            }

                            if (!cacheItemExists) {
                                owner.audioCacheService.setPinned(file, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cacheItemExists = false;
                            if (cacheAllowed &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                File f =
                                        new File(owner.audioCacheService.getCachePath(
                                                file));
                                if (f.exists()) {
                                    cacheItemExists = true;
                                }
                            }

                            if (cacheItemExists) {
                                owner.audioCacheService.setPinned(file, true);
                            } else {
                                owner.audioCacheService.setStatus(file,
                                        CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass. The adapter is rebound only when a record
         * changed and the task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result and error broadcasts; neither branch changes
     * anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev781143.app1025426.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev781143.app1025426.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist with the stored repeat and shuffle modes, pass it to the player and refresh
     * the list. NOT_LOADED falls back to expanding the playlist from resources. ERROR stops the
     * refresh spinner only for an expand failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the player counts as using this screen's
                // playlist when it has no list yet or holds the same playlist. After the
                // assignment below the comparison would be made against the new list instead.
                boolean currentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences first, because the manager's playlist carries
                // whatever modes it had when it was saved, and the user's stored choice must win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio586533_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the player's current track over to the new list's index and hands
                    // the list to the player, so the highlighted row stays on the track being
                    // played.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save via our list manager service
                    savePlaylistToService();

                    // Only a player that was already on this playlist, or had none, is switched to
                    // the loaded object, with startPosition cleared.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track keeps blinking its time after the reload, the same as when
                    // the service first connects.
                    if (audioService != null && isPlayingCurrentTrack() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is answered by rebuilding the list from resources; the manager
                // then sends PLAYLIST_EXPANDED, which the next branch handles.
                expandPlaylist();
            } else if ("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentlyUsedPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio586533_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (currentlyUsedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist stops whether or not the manager produced
                // a playlist.
                stopRefreshSpin();
            } else if ("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf
                    // throws otherwise. Only an expand error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the new playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound player or a new list. When the player had no list, the
        // new one is installed directly with no index carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the player's list is not this screen's list, the current track is carried
                // over only if both describe the same playlist. A different playlist returns early
                // and leaves the player untouched.
                if (!oldPlaylist.refersTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The player list's own index is trusted only if it still points at the item
                    // being played. Otherwise that item is looked up in the new list, first as an
                    // item and then by its file. Example: old index 4 while the played item now
                    // sits at 2 in the new list gives trackNum 2.
                    int trackNum = oldPlaylist.getCurrentIndex();
                    if (trackNum == -1 || !AudioItem.same(oldPlaylist.get(trackNum), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackNum = newPlaylist.indexOf(item);
                            if (trackNum == -1) {
                                trackNum = newPlaylist.indexOf(item.file);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }

                    // A failed lookup leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }
                // The new list records the player's state so that savePlaybackState can later
                // persist it under playerState.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is set to 0 each time a list is handed over, as every other place in
            // this activity that calls setPlaylist does.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Binding callback for the player service. The service instance is read through the service
     * field of the returned binder, and the following code tolerates a null result. On connect the
     * controls are refreshed, the screen's list and the player's list are reconciled, and any
     * pending auto-play runs now that a player exists.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName className,
                                               IBinder boundService) {
                    Audio586533.this.audioService =
                            (AudioService) ((ServiceBinder) boundService)
                                    .service.get();
                    serviceBound = true;

                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingCurrentTrack() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                    if (playlist != null) {
                        if (audioService != null) {
                            Playlist playingTrackList =
                                    audioService.getPlaylist();
                            // When the player already holds a non-empty list for the same
                            // playlist, the screen adopts the player's object so both share index
                            // and order, and the adapter shows that object. An empty or missing
                            // player list is replaced by this screen's list. A different non-empty
                            // playlist is left alone.
                            if (playingTrackList != null && playingTrackList.size() != 0) {
                                if (playlist.isSamePlaylist(playingTrackList)) {
                                    playlist = playingTrackList;
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                    if (adapter != null) adapter.setPlaylist(playingTrackList);
                                }
                            } else {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                            }

                            // An auto-play index from the launching intent takes priority over the
                            // generic pending flag. Each is cleared after one use, so a later
                            // reconnect does not start playback again.
                            if (autoPlayTrack >= 0) {
                                Audio586533.this.playTrack(autoPlayTrack);
                                autoPlayTrack = -1;
                                pendingAutoPlay = false;
                            } else if (pendingAutoPlay) {
                                Audio586533.this.playTrack(0);
                                pendingAutoPlay = false;
                            }
                        }
                    }

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                // Clears only the bound flag; audioService keeps its last reference until
                // onDestroy sets it to null.
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * On connect the cache service is pointed at its shared data file and merges this screen's
     * data file into it. A new reconciliation task then starts with this activity as owner.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName className,
                                               IBinder boundService) {
                    Audio586533.this.audioCacheService =
                            (AudioCacheService) ((ServiceBinder) boundService)
                                    .service.get();
                    cacheConnected = true;

                    Audio586533.this.audioCacheService.setCurrentFile("audio_cache.dat");
                    Audio586533.this.audioCacheService.loadAndMerge("Audio586533_cache.dat");

                    cacheTask = new PlaylistCacheTask();
                    cacheTask.owner = Audio586533.this;
                    cacheTask.execute();
                }

                // pendingCacheWork is dropped together with the connected flag when the cache
                // service goes away.
                public void onServiceDisconnected(ComponentName className) {
                    cacheConnected = false;
                    pendingCacheWork = null;
                }
            };

    /**
     * Assigned only by playerConnection and cleared in onDestroy. Binding completes asynchronously
     * after onStart, so most methods null-check it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBindPending stops onStart from issuing a second bind while one is outstanding. onStop
     * resets both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean cacheConnected;

    // UI elements that change based on audioService
    private TextView titleView;
    /**
     * Cached view lookups. seekBar is cleared in onStop and titleView in onStop and playTrack, so
     * both are looked up again the next time they are used.
     */
    private SeekBar seekBar;
    private ImageButton play, pause;
    private TextView totalTimeView;
    private TextView currentTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // UI preferences
    int accentColor = -1;

    // menu preferences
    private boolean ringtoneMenuEnabled = true;
    /**
     * All menu flags start true and no code here assigns them again, so every entry they guard is
     * offered.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    // saved parameters
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshTrackList or the player connection can play it first consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 play once both a list and a player exist. onCreate sets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set true when the activity hands over a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Item whose track info is being fetched. It is saved in the instance state, so after
     * recreation onCreate knows a fetch was under way.
     */
    private AudioItem pendingItem;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh action. It is true exactly when the playlist can
     * be expanded from resources.
     */
    private boolean needRefreshAction;

    /**
     * The list the adapter shows. It can be replaced by the manager receiver or by the player's
     * own object on connect, so a reference captured earlier may no longer be the field's value.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistCacheTask cacheTask;

    private AudioCacheControl pendingCacheWork;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Delivers broadcasts only within this app's process. It is created in onCreate before onStart
     * first registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being carried across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop send an intent to the player
     * service using the action string the service reports. Prev and next go through the service
     * only when it is on this playlist; otherwise they just move the list's current index and
     * rebind the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {

                // Play first hands this screen's list to the player, so pressing play always
                // switches the player to this playlist, then asks it to start from the list's
                // current index, or from 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Audio586533.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.mivorio.dev781143.app1025426.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio586533.this, audioService.getClass()));
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio586533.this, audioService.getClass()));
                }
                return;
            }

            if (id == R.id.prev) {
                // isPlayingCurrentTrack returns true only with a non-null audioService, so the
                // dereference below cannot see null.
                if (isPlayingCurrentTrack()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, Audio586533.this, audioService.getClass()));
                } else {
                    // With the player not on this list, previous only moves the current row;
                    // nothing plays until the user presses play.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if (id == R.id.next) {
                if (isPlayingCurrentTrack()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio586533.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF. Each change shows a toast naming the new mode.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Delegates to TimeFormatter so the current time, the total time and seek feedback all use the
     * same text format.
     */
    private String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * Polls the player once a second while it plays. A position of -1 means unknown and shows
     * 0:00. The runnable reposts itself through the seek bar only while the player reports
     * playing, so pausing or stopping ends the loop until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Validates before delegating. External storage must be mounted, the list and index must yield
     * an item, live streams are refused, and a plain ringtone needs telephony. Each failure shows
     * a toast naming the sound type. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // No SD card found.
            Toast.makeText(Audio586533.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio586533.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(index)) {
            item = playlist.get(index);
        }
        if (item == null) {
            Toast.makeText(Audio586533.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(Audio586533.this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // can't set ringtone on a Wi-Fi-only device
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio586533.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio586533.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev781143.app1025426.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev781143.app1025426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev781143.app1025426.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, so callers must
     * pass only the ringtone, notification or alarm type.
     */
    private String getSoundTypeName(int soundType) {
        int res;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(res);
    }

    /**
     * Request code for the system write-settings screen. It must differ from 1, 2 and 3, which
     * serve both as storage-permission request codes and as sound kinds.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Remember which sound kind and track a permission flow was started for; -1 means none. Each
     * path that ends a flow, whether granted, denied or cancelled, resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Below API 23 the write-settings permission is granted at install, so no runtime check is
     * needed and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a reported phone type of
     * NONE counts as a device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second stage after the write-settings check. The kind code 1, 2 or 3 is passed directly as
     * the permission request code, so onRequestPermissionsResult can map it back to a
     * RingtoneManager type. Without storage permission it asks, after a rationale dialog when the
     * platform advises one, and returns; the pending fields carry the track index to the result
     * callback.
     */
    private void setSoundWithPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio586533.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio586533.this.pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }

        // With permission already held the kind maps to RingtoneManager types: 1 ringtone, 2
        // notification, 3 alarm. Any other value does nothing.
        switch (ringtoneType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why access to system settings is needed, then on OK opens the write-settings
     * screen. Its answer arrives in onActivityResult under PERMISSION_REQUEST_CODE_WRITE_SETTINGS,
     * and the pending fields hold the request until then.
     */
    private void requestWriteSettings(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev781143.app1025426"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and pick the sound type. An empty or
     * denied result does nothing. The pending fields are cleared for every request code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The settings screen reports no result of its own, so canWriteSettings is checked again. If
     * access was granted and a request is pending, the flow resumes at the storage-permission
     * stage; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio586533.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The item id is the row position and the group id the action, as set in onCreateItemMenu. An
     * item id of -1 belongs to no row and goes to the base class, as does any unknown group.
     * Groups 11 to 19 cover downloading, playing, pausing, stopping, resetting progress and
     * deleting a row's file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // For each sound kind the write-settings check runs first; only when it passes
                // does the storage-permission stage start.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                        break;
                    }
                    requestWriteSettings(1, index);
                    break;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                        break;
                    }
                    requestWriteSettings(2, index);
                    break;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                        break;
                    }
                    requestWriteSettings(3, index);
                    break;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent share = null;

                    // Launch share activity
                    if (playlist == null) {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The share text describes the long-pressed row through getNowPlayingText,
                        // not the track the player is on, and is sent as plain text through the
                        // system share action.
                        AudioItem anItem =
                                playlist.get(index);
                        if (anItem == null) {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String text = getNowPlayingText(anItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AccentColor.getName(this, accentColor));
                            }

                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                    break;
                }
                break;
            // Track info is fetched in the background: the item is kept in pendingItem and the
            // progress dialog opens, and prepareDialog(3) starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem anItem = playlist.get(index);
                    if (anItem != null) {
                        anItem.type.isLiveStream();
                        pendingItem = anItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a PendingIntent wraps a play request for this row together with
            // a nested PendingIntent that reloads the saved playlist, so the track can start once
            // the cache service finishes downloading. The download goes through the bound cache
            // service or, when it is not connected, through a DOWNLOAD intent carrying the same
            // autoplay intent.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent is created with its own request code from
                        // RequestCodes, so two requests do not resolve to the same PendingIntent.
                        int streamId = RequestCodes.next();

                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev781143.app1025426.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra(
                                "com.mivorio.dev781143.app1025426.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio586533_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TITLE",
                                    title);
                        }

                        Intent managerIntent = Audio586533_PlaylistManager.createLoadIntent(this,
                                "Audio586533_playlist.json");
                        playIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

                        PendingIntent intent = PendingIntent.getService(this,
                                streamId, playIntent, 0);

                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.file,
                                        false,
                                        true, // auto-play
                                        intent); // play intent
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev781143.app1025426.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev781143.app1025426.extra.FROM_URI",
                                        audioItem.file);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev781143.app1025426.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev781143.app1025426.extra.AUTOPLAY_INTENT",
                                        intent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with no autoplay, through the bound service when connected and
            // otherwise through a DOWNLOAD intent. Live streams and items that are not cacheable
            // are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.file);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev781143.app1025426.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev781143.app1025426.extra.FROM_URI",
                                    audioItem.file);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev781143.app1025426.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; with no connection the
            // selection does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.file);
                    }
                }
                break;
            }
            // Both play actions go through playTrack, so they behave exactly like tapping the row.
            case 14:
            case 15: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause acts only when the row is the current track of the player's playlist.
            // startPosition and auto-resume are cleared before the pause intent is sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrent(index)) {
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio586533.this, audioService.getClass()));
                    }
                }
                break;
            }
            // Stop follows the same current-track rule as pause, then sends the stop action
            // instead.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrent(index)) {
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(),
                                null, Audio586533.this, audioService.getClass()));
                    }
                }
                break;
            }
            // Restarts a track's progress from zero. For the player's current track the player
            // also seeks to 0. In both cases the cache service's saved progress for the row's file
            // key is reset and the rows are rebound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrent(index)) {
                            isCurrentTrack = true;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getFileKey(index), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    if (!isCurrentTrack && audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getFileKey(index), 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not connected.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.file);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev781143.app1025426.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev781143.app1025426.extra.FROM_URI",
                                    audioItem.file);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the base class; every handled group falls through to return
            // true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A single Toast is reused, so rapid mode changes replace the text on screen instead of
     * queueing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with missing parts left out, appends the file for
     * remote items, and wraps the result in the listening_to string. Example: title T, artist A,
     * year Y and no album give "T (A, Y)"; no details give just "T". Without a title the file
     * alone is used; with neither, name stays empty but the wrapper string is still returned.
     */
    private String getNowPlayingText(AudioItem item) {
        String name = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                boolean haveDetails = haveAlbum || haveArtist || haveYear;

                if (haveDetails) {
                    name = title + " (";

                    if (haveAlbum) {
                        name += album;
                        if (haveArtist) {
                            name += ", " + artist;
                        }
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveArtist) {
                        name += artist;
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            name += year;
                        }
                    }

                    name += ")";
                } else {
                    name += title;
                }

                if (item.isRemote()) {
                    name = (name.length() > 0 ? name + " " : name) + item.file;
                }
            } else {
                String file = item.file;
                if (file != null && file.length() > 0) {
                    name = item.file;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Defaults until applyToolbarTheme replaces them with colours from the toolbar theme or
     * palette.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private Toast toast = null;

    /**
     * The share action is shown or removed according to shareMenuVisible. The refresh action is
     * kept only when the playlist is expandable, and its item is stored so a spinner can be
     * attached. A spin requested before the menu existed, recorded in refreshSpinning, starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * stay in step with changes made through the shuffle and repeat buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items this method handles return true. Shuffle selections leave handled false, and the
     * repeat entries set it only with a playlist, so those cases also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls the list to the current track; with no list, no current index or no
                // layout manager a toast says there is no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(Audio586533.this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // With a prepared player the text comes from its now-playing text, plus the file
            // address for remote items. Otherwise it comes from the list's current item. When
            // neither yields text, a generic message naming the accent colour is shared.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.file;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AccentColor.getName(this, accentColor));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(share);

                handled = true;
                break;
            }

            // Saves scroll position and player state before asking the manager to rebuild the
            // playlist from resources.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio586533.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled) return true;

        if (super.onOptionsItemSelected(item)) return true;

        return false;
    }

    /**
     * Reinitialises the controls from the service. When the player is on this playlist and
     * prepared, the seek bar range is the track duration, position and times come from the
     * service, and the progress updater restarts if playing. An unprepared track only resets the
     * bar. Otherwise the controls are disabled and show the no-track placeholder. The seek
     * listener is reinstalled on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentTrack()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's title replaces the shown one only when no title view is
                    // cached, no title is recorded, or the placeholder is showing, so a message
                    // already in the title stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String titleText = audioService.getNowPlayingText();
                        setTrackTitle(titleText);
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only drags by the user seek the player, and only when it is on
                                // this playlist; programmatic setProgress calls change the bar
                                // without seeking.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentTrack()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(formatTime(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the mode to the player and the list, updates the icon and stores the mode name under
     * REPEAT_MODE. getRepeatMode reads that preference first, so it overrides any mode stored in a
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the single-track repeat drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable and differ by tint: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = -1;
            switch (newRepeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getColor(this,
                            R.attr.colorPrimary);
                    repeatView.setColorFilter(color);
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this screen's list and, if the player holds a list, on that list too. The
     * player's list is shuffled again only when isIdentical reports it differs from the screen's
     * list. Switching back to SEQUENTIAL changes only the mode field. The mode name is stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !playingPlaylist.isIdentical(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and applies the inactive tint. SHUFFLE only switches to the
     * active tint and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode) {
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stops the blinker and forces the current-time view visible, so it is never left hidden
     * partway through a blink.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each blinker tick shows the time view when the flag is true and hides it otherwise, then
     * flips the flag, so the time alternates while the track is paused.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView == null) return;
            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
        }
    });

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the player is
     * on this playlist. Example: playback from a different playlist leaves the play button showing
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPauseVisible = playing && isPlayingCurrentTrack();

        if (play == null) {
            play =
                    findViewById(R.id.play);
        }
        if (play != null) {
            if (playPauseVisible) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }
        if (pause == null) {
            pause =
                    findViewById(R.id.pause);
        }
        if (pause != null) {
            if (playPauseVisible) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    private int rotation = -1;

    private View trackInfoView;

    private boolean refreshSpinning;

    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Last text put in the title. It is saved across recreation and compared with the placeholder
     * to decide whether a new title may replace it.
     */
    private String statusText;
    boolean showingTrackInfo;
    InfoFetchTask trackInfoTask;
    /**
     * A stream address whose metadata is not fetched again; isNewPage compares against it, and it
     * is kept in the saved instance state.
     */
    volatile String lastBadPage;

    /**
     * Inflates the controls stub, connects the buttons to onClick, sets up the list, and restores
     * saved track-info and refresh state. It then obtains the playlist: while the manager is
     * already loading, the result arrives by broadcast; an expandable playlist is requested from
     * the manager; otherwise the list is built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586533_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) stub.setVisibility(View.GONE);
        }

        if (play == null) {
            play =
                    findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }
        if (pause == null) {
            pause =
                    findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, so adapter updates do not
        // resize it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColor.get(this);
        }

        boolean retained = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPage = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a track-info fetch was running when the previous instance
            // went away; it makes the playlist request below use a zero maximum age.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                retained = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for the autoplay and notification params
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already working, saved-state values are kept and only a fresh start
        // recomputes expandability; the spinner resumes if an expand is running.
        if (Audio586533_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586533_track_types, R.array.Audio586533_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio586533_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586533_track_types, R.array.Audio586533_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // call service to load saved list if it exists
                long maxAgeMillis = 1000L * 60 * 60 * 24;
                // The default age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms. A zero age is
                // sent instead when the info dialog was showing or a fetch was pending.
                if (showingTrackInfo || retained) {
                    maxAgeMillis = 0;
                }

                Intent serviceIntent = new Intent("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.action.LOAD",
                        null, this, Audio586533_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILENAME",
                        "Audio586533_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(serviceIntent);
            } else {
                // Built directly from the four resource arrays with the stored modes, and with
                // this activity's class name recorded as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.uniqueId = "Audio586533/playlist_1025426_781143_586533";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
                        R.array.Audio586533_track_files,
                        R.array.Audio586533_track_titles,
                        R.array.Audio586533_track_descriptions,
                        R.array.Audio586533_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerId = getClass().getName();
                playlist = trackBuilder.build();

                refreshTrackList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        ContentAds.load();

        // The display rotation is recorded once at creation.
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no palette colour yet, so the control colours come from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        ContentAds.load();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex in the activity's own
     * preferences, where refreshTrackList reads it to restore the scroll. With a playlist it also
     * stores the player state name and the current track index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preference file for the repeat and shuffle modes, separate from the per-activity
     * preferences used for scroll and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The preference read yields OFF when nothing is stored, so the playlist and service fallbacks
     * run only when no preferences object is returned. A stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode defaultRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            defaultRepeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (defaultRepeatMode == null) {
            if (playlist != null) {
                defaultRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                defaultRepeatMode = audioService.getRepeatMode();
            } else {
                defaultRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return defaultRepeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: the stored name, SEQUENTIAL when unset, and the list or
     * service only without preferences. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode defaultShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            defaultShuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (defaultShuffleMode == null) {
            if (playlist != null) {
                defaultShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultShuffleMode = audioService.getShuffleMode();
            } else {
                defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultShuffleMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private final static String SHARED_PREFS_NAME = "com.mivorio.dev781143.app1025426.AudioActivity";

    /**
     * "Audio" lowercased plus the suffix gives "audio_event".
     */
    private String getEventName() { return APP_EVENT_NAME.toLowerCase() + "_event"; }

    /**
     * A palette colour of -1 means none was extracted, so the controls keep their background; the
     * accent colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int accentColor) {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    /**
     * activeColor comes from the argument or, for -1, from the toolbar theme. With no theme and -1
     * it keeps its previous value. inactiveColor is derived from the theme relative to
     * activeColor, or equals activeColor without a theme. Transport controls and times take the
     * active colour; shuffle and repeat start inactive until their update methods retint them.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, theme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView trackCurrentTime = findViewById(R.id.time_current);
        if (trackCurrentTime != null) {
            trackCurrentTime.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTotalTime = findViewById(R.id.time_total);
        if (trackTotalTime != null) {
            trackTotalTime.setTextColor(activeColor);
        }
    }

    // playlist loaded, so assign to the UI stuff
    private void refreshTrackList()
    {
        // The adapter is created on the first call with this activity as all three listeners;
        // later calls only swap its playlist, so the row listeners stay in place.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio586533));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaybackState, or to the top when none was
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a list and a player, and fires only when the player is stopped or
        // paused on another playlist, so a track in progress on this list is not restarted. Each
        // request is cleared even when playback was skipped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Makes the index current, looks the item up through the adapter, then hands the list to the
     * player and sends a play intent for that index. A missing item or player stops after moving
     * the index. If the player is not bound yet, the same intent binds it; otherwise the controls
     * refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem anItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            anItem = (AudioItem) adapter.getItem(index);
        }

        if (anItem == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, Audio586533.this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TRACK_INDEX",
                index);
        startService(playIntent);

        // Dropping the cached title view makes setTrackTitle look it up again on its next call.
        titleView = null;
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * True when the player's list is the same playlist as this screen's, whether or not anything
     * is playing at the moment.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the saved state and the
     * placeholder checks still follow the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Dialog 2 shows track info in an inflated layout whose views prepareDialog fills in. Dialog 3
     * is an indeterminate progress dialog; cancelling it aborts a running fetch and removes the
     * dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(Audio586533.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio586533.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio586533.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Managed dialogs run this each time they are shown, so the info fields are refilled and a
     * fetch starts on every showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /** Applies the trackInfo* fields to the track-info dialog's views. */
    void setTrackInfoFields() {
        prepareDialog(2);
    }

    /** Ends the track-info fetch in progress. */
    void hideLoading() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The next track-info dialog opens scrolled to the top. */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * For dialog 2, artist, album, year, stream status and description each have a heading, a
     * divider line and a text, and all three are hidden when the value is empty. For dialog 3 it
     * starts the fetch for pendingItem.
     */
    private void prepareDialog(int id) {
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog was opened through a path that set
                // showingTrackInfo and its view has been inflated.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; it is placed only in the description branch.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                // No item means nothing to fetch; the dialog is removed in a posted runnable
                // instead of during its own preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Audio586533.this.removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Live streams fetch stream metadata through TrackDownloader, unless the file equals
                // lastBadPage. In that case the info is built from the item alone.
                if (item.type.isLiveStream()) {
                    if (isNewPage(item.file)) {
                        pendingItem = item;

                        TrackDownloader downloader = new TrackDownloader(new Audio586533TrackDownloadListener(this, item));
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.file});
                    } else {
                        showTrackInfo(item, Track.empty());
                    }
                    break;
                }

                // Other items read their tags in a background task, whose callback swaps the
                // progress dialog for the info dialog.
                pendingItem = item;

                TrackInfoListener listener = new Audio586533TrackInfoCallback(this, item);

                // Asset items are opened from the app's assets, prefixed by the playlist folder
                // when it is not empty: folder a and file b.mp3 open a/b.mp3.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.file;
                        String assetFolder = playlist.folder;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            fileName = assetFolder + "/" + fileName;
                        }
                        AssetFileDescriptor descriptor = Audio586533.this.getAssets().openFd(fileName);
                        task.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Audio586533.this.removeDialog(3);

                                    setTrackInfo(item, Track.empty());
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    Audio586533.this.showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    LocalInfoTask task = new LocalInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.file});
                }
                break;
            }
        }
    }

    /**
     * If the refresh item exists, the progress layout replaces its view at once. Otherwise
     * refreshSpinning records the request, so onCreateOptionsMenu starts the spin once the item
     * exists.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the refresh item's normal view and clears any spin still waiting for the menu.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Gives the manager a track-less playlist carrying this screen's id and modes, then asks it to
     * expand the list from the resource arrays and save the result to the JSON file. Completion
     * comes back as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio586533_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.uniqueId = "Audio586533/playlist_1025426_781143_586533";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerId = getClass().getName();
        Audio586533_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586533_track_files);
        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586533_track_titles);
        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586533_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586533_track_types);

        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILENAME",
                "Audio586533_playlist.json");

        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshSpin();
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE intent goes out.
     */
    private void savePlaylistToService() {
        Intent serviceIntent = new Intent("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.action.SAVE",
                null, this, Audio586533_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILENAME",
                "Audio586533_playlist.json");
        Audio586533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return APP_EVENT_NAME;
    }

    /**
     * Binds the player with a START intent unless it is already bound or a bind is pending, always
     * binds the cache service, registers the four receivers if they are not registered, and
     * refreshes the controls. onStop sets each receiver to null, so each start registers new ones.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences
                .getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;
                Intent playIntent = new Intent("com.mivorio.dev781143.app1025426.audio.action.START",
                        null, this, AudioService.class);
                playIntent.putExtra(
                        "com.mivorio.dev781143.app1025426.extra.PLAYER_TYPE",
                        0);

                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // This bind runs on every start and onStop unbinds it every time, so binds and unbinds
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev781143.app1025426.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1025426.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.Audio586533.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1025426.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services and unregisters each receiver, so no broadcast reaches a stopped
     * screen. Cached views are dropped and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio586533_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Cancels a running info fetch and drops the player reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when a track-info fetch finishes. It clears the fetch state, then on the main thread
     * swaps the progress dialog for the info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final Track track) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audio586533.this.removeDialog(3);

                    setTrackInfo(item, track);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio586533.this.showDialog(2);

                    isNewPage(item.file);
                }
            });
        }
    }

    /**
     * With real stream metadata the title gets the current song after a blank line, and the stream
     * block lists online status, current and unique listeners, peak, maximum and bitrate, one per
     * line. Otherwise only the item title is used. Artist, album and year are always cleared, so
     * their rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, Track track) {
        String shoutcastInfo;

        if (track != null && track != Track.empty()) {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = track.getSongTitle().length() > 0
                    ? item.title + newline + newline + track.getSongTitle() : item.title;

            shoutcastInfo = (track.online != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    newline +
                    getString(R.string.metadata_current_listeners, track.currentListeners,
                            track.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, track.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, track.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null address or for the address remembered in lastBadPage.
     */
    private boolean isNewPage(String page) {
        return page != null && !page.equals(lastBadPage);
    }

    /**
     * Saves scroll and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Saves the pending fetch item, the info dialog contents with its live scroll offset, the
     * refresh and expandability flags and the title text; onCreate reads them back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }


        savedInstanceState.putString("LastBad7Html", lastBadPage);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Reloads the content ads only when the playlist is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ContentAds.reload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
