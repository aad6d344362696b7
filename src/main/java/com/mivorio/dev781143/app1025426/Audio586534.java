/*
 * Lists a playlist and lets the user play a row or ask for its track info. onStart binds
 * AudioService and listens for the playlist manager's local broadcasts, and it asks for a load
 * while no playlist is held. A failed load makes the activity build an empty playlist and ask the
 * manager to fill it from the track arrays, and onStop saves it again. A track-info request shows
 * progress dialog 3 and starts one fetch task chosen by the track's type. Its helper callbacks
 * fill the trackInfo* fields and show dialog 2, whose views setTrackInfoFields fills.
 */
package com.mivorio.dev781143.app1025426;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio586534 activity: its sounds, kept by Audio586534_PlaylistManager and played through
 * AudioService, with the track-info dialog (2) and its progress dialog (3) driven by the
 * Audio586534* helpers.
 */
public class Audio586534 extends MivorioActivity implements PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Prefix of the manager's actions and broadcasts, such as MANAGER + "action.SAVE" and MANAGER
     * + "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = "com.mivorio.dev781143.app1025426.Audio586534.PlaylistManager.";
    /**
     * Prefix of the extra keys put on manager intents, such as EXTRA + "FILENAME"; unlike MANAGER
     * it does not contain the screen's name.
     */
    private static final String EXTRA = "com.mivorio.dev781143.app1025426.PlaylistManager.extra.";
    /**
     * Name of the playlist file, used by both the load request in onStart and the SAVE request in
     * onStop.
     */
    private static final String PLAYLIST_FILE = "Audio586534_playlist.json";
    /**
     * Group of the single track-info menu entry; the entry's item id is the row position, which
     * onContextItemSelected reads back.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;
    /**
     * The same action string that AudioService.setState broadcasts, so player state changes reach
     * this screen's receiver.
     */
    private static final String STATE_CHANGED = "com.mivorio.dev781143.app1025426.broadcast.STATE_CHANGED";

    /**
     * Values for the track-info dialog, read by setTrackInfoFields; a null or empty value hides
     * its whole row.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Url of a stream whose status page failed; fetchTrackInfo skips the download for that url.
     * The field is volatile, so a write from another thread is seen on the UI thread.
     */
    volatile String lastBadPage;

    /**
     * The fetch task in progress, kept so that onDestroy and a cancel of the progress dialog can
     * cancel it; it is null when no fetch is running.
     */
    private InfoFetchTask trackInfoTask;
    /**
     * Inflated in onCreateDialog(2); it stays null until dialog 2 is first built, and the view
     * helpers then do nothing.
     */
    private View trackInfoView;
    /**
     * Null until the manager broadcasts a loaded or expanded playlist. While it is null, onStart
     * asks for a load and onStop saves nothing.
     */
    private Playlist playlist;
    /**
     * Set only while bound, so onItemClick ignores clicks that come before the connection or after
     * a disconnect.
     */
    private AudioService audioService;
    private PlaylistAdapter adapter;
    /**
     * Created on the main thread with the activity, so the posted helper tasks run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the ServiceBinder that AudioService.onBind returns; its service field
            // is read with get() and cast back.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
        }

        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * A playlist that can't be loaded is expanded from the arrays; a loaded or expanded one is shown.
     * A change of the player's state redraws the rows.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both fall to the last branch, which reads the manager's static
            // current playlist and ignores the broadcast if it is still null.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (STATE_CHANGED.equals(intent.getAction())) {
                // A state change only redraws the rows, so that they show the player's new state.
                adapter.notifyDataSetChanged();
            } else if (Audio586534_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio586534_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586534_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio586534_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A vertical list with one row per track.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed several times because it implements both of the adapter's
        // listener interfaces; the playlist is set later, when the manager broadcasts one.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio586534);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it isn't running. The bind in each onStart is
        // paired with the unbind in onStop.
        bindService(new Intent("com.mivorio.dev781143.app1025426.audio.action.START", null, this, AudioService.class),
                playerConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(STATE_CHANGED);
        // Every sender shown adds CATEGORY_DEFAULT, and an intent matches a filter only if the
        // filter holds all of the intent's categories, so this line is required.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Asked once the receiver is registered, so that an answer that comes while stopped is not lost.
        if (playlist == null) {
            startService(Audio586534_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlist != null) {
            // The SAVE intent names only the file, so the playlist reaches the manager through its
            // static current playlist first.
            Audio586534_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(MANAGER + "action.SAVE", null, this, Audio586534_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
        }
        // The receiver is unregistered after the save is requested, so broadcasts sent while
        // stopped are missed; the next onStart reloads only if playlist is still null.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(playerConnection);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's worker thread; hideLoading then drops the
            // reference.
            trackInfoTask.cancel(true);
        }
        hideLoading();
        super.onDestroy();
    }

    /** The manager builds the playlist from the track arrays into an empty one with this screen's id. */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id is fixed text, the same on every expansion.
        builder.uniqueId = "Audio586534/playlist_1025426_781143_586534";
        // The empty playlist is made current before EXPAND is started; the four track arrays are
        // then passed by resource id.
        Audio586534_PlaylistManager.setCurrentPlaylist(builder.build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio586534_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio586534_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio586534_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio586534_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio586534_track_types));
    }

    @Override
    public void onItemClick(int position) {
        // Clicks are ignored until both the service and the playlist are present, and also for a
        // position outside the playlist.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            audioService.setPlaylist(playlist);
            // A row click asks for the track's start. With auto-resume on, AudioService may still
            // raise this to a cached track's saved progress.
            audioService.startPosition = 0;
            // The PLAY intent has no PLAYLIST_ID, so the service never defers it. It plays the
            // index at once, or resumes it when that index is current and paused.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra("com.mivorio.dev781143.app1025426.extra.TRACK_INDEX", position));
        }
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        // This screen offers track info only, not the adapter's cache and playback entries.
        for (int group = 11; group <= 19; group++) {
            menu.removeGroup(group);
        }
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.get(position).title);
            // The row position becomes the item id, which is how onContextItemSelected finds the
            // track again.
            menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other groups go to super, as do positions no longer in the playlist, for example after
        // the playlist was replaced while the menu was open.
        if (item.getGroupId() != TRACK_INFO_GROUP_ID || playlist == null || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        // The progress dialog is shown before the fetch starts; showTrackInfo and the helper
        // callbacks remove it.
        showDialog(3);
        fetchTrackInfo(playlist.get(item.getItemId()));
        return true;
    }

    /**
     * A stream's status page, unless that page failed before; an asset's or a file's tags. An
     * asset that can't be opened ends in a toast.
     */
    private void fetchTrackInfo(AudioItem item) {
        // Live streams fetch a status page from the url, assets read their tags from an asset
        // descriptor, and every other type is read by LocalInfoTask from item.file.
        if (item.type.isLiveStream()) {
            if (item.file.equals(lastBadPage)) {
                // A url whose page failed before is not fetched again; only the item's own values
                // are shown.
                handler.post(new Audio586534ShowTrackTask(this, item));
            } else {
                TrackDownloader task = new TrackDownloader(new Audio586534TrackDownloadListener(this, item));
                trackInfoTask = task;
                task.execute(item.file);
            }
        } else if (item.isAsset()) {
            try {
                // The same asset path that AudioService.play opens: the playlist's folder, a
                // slash, then the file name.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.file);
                AssetInfoTask task = new AssetInfoTask(new Audio586534TrackInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                // No task was started, so the reference is cleared and the error is shown through
                // a posted task.
                hideLoading();
                handler.post(new Audio586534TrackInfoErrorTask(this));
            }
        } else {
            LocalInfoTask task = new LocalInfoTask(new Audio586534TrackInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.file);
        }
    }

    /** A stream's status, or only the item's own values when there is none. */
    void showTrackInfo(AudioItem item, Track track) {
        // Compared with ==, so this branch runs only for the very object that Track.empty()
        // returns.
        if (track == Track.empty()) {
            new Audio586534ShowTrackTask(this, item).run();
            return;
        }
        // removeDialog discards the progress dialog, so the next request builds a new one.
        removeDialog(3);
        hideLoading();
        resetTrackInfoViews();
        // For example, title "Radio" with song "Tune" gives "Radio\n\nTune"; an empty song title
        // gives just "Radio".
        trackInfoTitle = track.getSongTitle().length() > 0 ? item.title + "\n\n" + track.getSongTitle() : item.title;
        // Streams have no artist, album or year, so those rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Five lines joined by newlines: the online or offline status, then the current and unique
        // listeners, the peak, the maximum and the bitrate. Any nonzero online value counts as
        // online.
        trackInfoShoutcast = getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + "\n" + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
                + "\n" + getString(R.string.metadata_peak_listeners, track.peakListeners)
                + "\n" + getString(R.string.metadata_max_listeners, track.maxListeners)
                + "\n" + getString(R.string.metadata_bitrate, track.bitrate);
        trackInfoDescription = item.description;
        // Fills the views now if dialog 2 already exists; onPrepareDialog fills them again when it
        // is shown.
        setTrackInfoFields();
        showingTrackInfo = true;
        showDialog(2);
    }

    /** Ends the track-info fetch in progress. */
    void hideLoading() {
        trackInfoTask = null;
    }

    /** The track-info dialog shows from its top. */
    void resetTrackInfoViews() {
        if (trackInfoView != null) {
            // Scrolls back to the top, so a new track's info doesn't open at the last scroll
            // position.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** Applies the trackInfo* fields to the dialog's views; an empty field hides its row. */
    void setTrackInfoFields() {
        if (trackInfoView == null) return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        // values[i] belongs to rows[i], so both arrays must keep the same order.
        String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        // Each row is a heading, a separator line and a text view, and the text view must stay at
        // index 2.
        int[][] rows = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < rows.length; i++) {
            // For example, an empty artist makes the artist heading, line and text all GONE.
            int visibility = values[i] == null || values[i].length() == 0 ? View.GONE : View.VISIBLE;
            for (int id : rows[i]) {
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(rows[i][2])).setText(values[i]);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in trackInfoView so that setTrackInfoFields can reach the dialog's views while
            // it lives.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, since either one closes the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // The fetches report no progress, so the dialog only shows a spinner.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner also cancels the running fetch, so no result arrives
                    // later.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    hideLoading();
                    // Removed rather than dismissed, so the next request builds a new dialog.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // onPrepareDialog runs before every showing of a managed dialog, so the fields are
            // refreshed even when dialog 2 is reused.
            setTrackInfoFields();
        }
    }
}
