/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with transport buttons, shuffle and repeat indicators, a seek bar and a per-track
 * context menu for track info, sound assignment, sharing and caching. On start it binds the player
 * and cache services and registers four local broadcast receivers, and on stop it reverses those
 * steps. The playlist is either built at once from string-array resources or, when expandable,
 * obtained from a playlist manager service that loads, expands and saves it and reports back
 * through broadcasts. The playlist field and the audioService reference are shared by the service
 * callbacks, the receivers and the click handlers, and the pending fields carry a request across
 * asynchronous permission prompts and dialog flows. Shuffle and repeat modes persist in shared
 * preferences and are mirrored into both the local and the service playlist.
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
 * The activity is passed in all three listener roles when setupAdapter creates the
 * PlaylistAdapter. Row taps reach onItemClick, long presses reach onCreateItemMenu, and the
 * transport buttons wired in onCreate reach onClick.
 */
public class Audio586917
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, when the
     * permission now holds, resumes the sound assignment recorded in pendingRingtoneType and
     * pendingItemIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Dialog ids used with showDialog. onCreateDialog builds each dialog and onPrepareDialog
     * refills it every time it is shown. Showing DIALOG_GETTING_TRACK_INFO is what starts a track
     * info fetch, and the fetch result later opens DIALOG_TRACK_INFO.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reported as the analytics activity type, and lowercased by getEventName to give
     * "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    // Sound types, also used as permission request codes.
    private static final int SOUND_RINGTONE = 1;
    /**
     * These codes form their own numbering, separate from the RingtoneManager TYPE_ constants.
     * setSoundWithPermission and onRequestPermissionsResult translate each code into the matching
     * RingtoneManager type before calling setRingtoneFromItem.
     */
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586917_activity_title);
    }

    /**
     * Yields "audio_event" from ACTIVITY_TYPE.
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean enabled = true;
    /**
     * The sentinel -1 means not yet read. onCreate replaces it once with AccentColor.get, and both
     * share actions use it as a fallback name when no track text is available.
     */
    private int defaultColor = -1;

    /**
     * Both hold -1 when no sound assignment is pending. They are filled before any permission
     * dialog or request, because the answer arrives in a later callback
     * (onRequestPermissionsResult or onActivityResult) that needs the item index. Every path that
     * ends the flow, whether granted, denied or cancelled, resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so the initial STREAM value holds only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //region Fields

    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    // Application Broadcast Receivers
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private Toast toast = null;

    private boolean playlistExpandable;
    /**
     * Both start as the same translucent white. applyToolbarColors replaces them: onCreate calls
     * it with -1, and onToolbarSwatchReady calls it again with the palette accent.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when the extra is
     * absent. Whichever of onServiceConnected or setupAdapter first sees both a playlist and a
     * service consumes it and resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * Asks for track 0 to start once both playlist and service are ready. onCreate sets it to
     * false before the playlist is built.
     */
    private boolean autoPlayFirst;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees the flag.
     */
    private boolean refreshPending;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user taps OK or cancels
     * it. It is saved in the instance state so a recreated activity restores the open dialog's
     * content, and prepareDialog reads it before filling the views.
     */
    boolean showingTrackInfo;
    /**
     * Held only while the refresh item is in the menu, so startRefreshAnimation can attach the
     * progress view to it; null otherwise.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainedInstance;

    // Variables used for displaying Track Info dialog.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is requested or running. It
     * survives recreation under the "GettingTrackInfo" key, and onCreate treats its presence as a
     * fetch in progress when choosing the playlist load age.
     */
    AudioItem pendingTrackItem;

    // Track info task in progress.
    InfoFetchTask currentInfoTask;
    /**
     * hasNewHtml compares this with a live stream's file, and a match makes prepareDialog skip the
     * metadata download and show the item without stream data. Being volatile, a write on any
     * thread is seen by the UI thread that reads it. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection. onStart
     * binds only when both are false, so repeated starts do not stack bindings, and onStop clears
     * both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks in
     * showTrackInfo and prepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Worker services
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheControl cacheMonitor;
    /**
     * Started each time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View references looked up lazily with findViewById by the setters below. onStop clears the
     * seek bar and title view so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text put in the title by setTrackTitle, kept even when the view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether a title may be
     * replaced or cleared.
     */
    private String statusText;
    /**
     * Phase of the current-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    // Controls if UI is set to allow ringtone, notification, alarm and share.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    // The current playlist.
    private Playlist playlist;

    //endregion

    private View trackInfoView;

    //region Service Connections

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the bind from onStart or playTrack completes. It keeps the
        // binder's service object, redraws the controls, and reconciles the two playlists before
        // any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder holds the service behind a reference whose get() may return null, which
            // the audioService checks below allow for.
            audioService = (AudioService) ((ServiceBinder) boundService).service.get();
            serviceBound = true;

            // Redraws first, so the seek bar, times and buttons match whatever the service is
            // already doing before the playlist is touched.
            refreshPlaybackUi();

            // A service paused on this playlist restarts the blinking current-time view, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (seekBlinker != null) {
                    seekBlinker.start();
                }
            }

            // There are three cases. If the service holds the same non-empty playlist, this screen
            // adopts the service's object and both share one current index. If the service has no
            // playlist or an empty one, it receives this screen's playlist. If it plays a
            // different non-empty playlist, that playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the service's object, so the row states follow
                        // the shared current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent takes precedence over autoPlayFirst, and
                // both are cleared so the start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons follow the stored preferences, not the fields of the service playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // Same binder pattern as the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).service.get();
            cacheBound = true;
            // The current cache file is set before the activity-specific cache file is merged in,
            // and then a CacheSyncTask reconciles the entries against this playlist. The task
            // reads the cache service, so it can only start here.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio586917_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio586917.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound is cleared, while audioCacheService keeps its last value.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    //endregion

    //region Blinker

    private void stopBlinking() {
        // Stops the blinker and forces the time to visible, since a stop mid-cycle could otherwise
        // leave it hidden.
        if (seekBlinker != null && timeCurrentView != null) {
            seekBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Blinker calls this runnable on its schedule. Each call shows or hides the current-time
     * view according to blinkVisible and then flips the flag, so two calls make one full blink.
     */
    private Blinker seekBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //endregion

    //region Now Playing

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the share text for an item. When there is a title, the optional artist, album and
        // year go in parentheses, joined by commas: title Song, artist Ann and year 1999 give Song
        // (Ann, 1999), and album alone gives Song (Best Of). Without a title, the file is used if
        // it is non-empty. The result is always wrapped in the listening_to format string, even
        // around empty text.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of the three parts is present; Song
                // with nothing else stays Song.
                if (hasArtist || hasAlbum || hasYear) {
                    String fullTitle = title;
                    fullTitle += " (";

                    // The artist comes first, then the album and year, each preceded by a comma,
                    // so the order is fixed whichever parts exist.
                    if (hasArtist) {
                        fullTitle += artist;
                        if (hasAlbum) {
                            fullTitle += ", ";
                            fullTitle += album;
                        }

                        if (hasYear) {
                            fullTitle += ", ";
                            fullTitle += year;
                        }
                    }
                    else if (hasAlbum) {
                        fullTitle += album;
                        if (hasYear) {
                            fullTitle += ", ";
                            fullTitle += year;
                        }
                    }
                    else {
                        if (hasYear) {
                            fullTitle += year;
                        }
                    }

                    fullTitle += ")";
                    title = fullTitle;
                }

                // The URI is appended only when isRemote() holds.
                if (audioItem.isRemote()) {
                    // A space separates the title from the appended file, giving Song (Ann)
                    // followed by the item's file.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.file;
                }

                text = title;
            }
            else {
                String uri = audioItem.file;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.file;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    //endregion

    //region Permissions

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. Older releases have no runtime grant
        // for this, so the method reports true there.
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }


    /**
     * One listener serves both buttons and switches on which. The cancel listener covers back and
     * touches outside the dialog, so callers can reset their pending state whichever way the
     * dialog closes.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending sound first, because the answer comes back through onActivityResult
     * after the system screen closes. Only the positive button leaves the pending fields set; the
     * negative button, any other button and cancel all clear them.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user grants write-settings access. The
                        // package URI points it at this app, and WRITE_SETTINGS_REQUEST routes the
                        // result.
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev781143.app1025426"));
                        startActivityForResult(i, WRITE_SETTINGS_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    default: {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Second step of a sound assignment, after write-settings access. If storage permission is
     * held, it calls setRingtoneFromItem at once. Otherwise it asks for the permission, with a
     * rationale dialog if the user refused before, and the work resumes in
     * onRequestPermissionsResult using the pending fields recorded here. For example,
     * SOUND_NOTIFICATION with index 2 becomes setRingtoneFromItem(2, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // The user denied the permission before; explain and ask again.
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending type, which equals type at this
                                // point, so onRequestPermissionsResult can tell the three sound
                                // kinds apart.
                                ActivityCompat.requestPermissions(Audio586917.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already granted
            switch (type) {
                // Maps each sound code to its RingtoneManager type. An unknown code does nothing,
                // and the pending fields are cleared either way.
                case SOUND_RINGTONE: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SOUND_NOTIFICATION: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SOUND_ALARM: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Receives the storage permission answer for the request codes SOUND_RINGTONE to SOUND_ALARM
     * and uses the item index saved in pendingItemIndex. Any other code goes to the superclass.
     * Afterwards the pending fields are cleared in every case, including denial and codes this
     * activity did not issue.
     */
    @Override
    public void onRequestPermissionsResult(int type, String permissions[], int[] grantResults) {
        switch (type) {
            case SOUND_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SOUND_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SOUND_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only WRITE_SETTINGS_REQUEST is handled here. The result code is not consulted; the
     * permission is queried again instead. If it now holds and a sound is pending, the flow
     * continues into the storage check, so a ringtone request for item 4 resumes as
     * setSoundWithPermission(SOUND_RINGTONE, 4). If it does not hold, the pending fields are
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region Set Ringtone

    private String getRingtoneTypeName(int type) {
        // Expects a RingtoneManager type constant, not a SOUND_ code; any other value throws
        // IllegalArgumentException. It supplies the word used in the error toasts of
        // setRingtoneFromItem.
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Final step of a sound assignment, reached once both permissions are settled. It checks, in
     * order, that external storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for a ringtone only, that the device has phone service. The first
     * failed check shows a long toast and stops. Otherwise it starts SetRingtoneService with the
     * item, the playlist folder and the type; SetRingtoneReceiver is registered for that service's
     * result actions.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index yields null instead of throwing, and ends in the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.get(itemIndex) : null;
                if (item != null) {
                    // Check if trying to set ringtone or alarm sound from web radio.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check if trying to set ringtone from device without phone.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Hand the item to the service that sets the sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev781143.app1025426.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev781143.app1025426.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev781143.app1025426.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    //endregion

    //region Layout

    private void setupAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist, so one adapter
        // and its listeners last as long as the view. It then restores the list scroll position
        // saved by savePlaybackState and, when both playlist and service exist, handles any
        // pending auto-play. It returns before all of this when the list view is missing.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586917);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore track list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved in onPause; it defaults to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a service the auto-play request stays pending, and onServiceConnected performs
        // it once the bind completes.
        if (playlist != null && audioService != null) {
            // Auto play track if asked.
            if (autoPlayTrack >= 0) {
                // Autoplay happens only while the service is stopped, or is paused on a
                // different playlist. A track already running from this playlist is not restarted.
                boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the service was busy, so a later call does not start the track
                // after the fact.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) return;
                boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(0);
                }
            }

            // After first time, we don't need to auto play any more.
            autoPlayFirst = false;
        }
    }

    /**
     * Shows exactly one of play and pause. playing is forced to false unless the service holds
     * this playlist, so while another playlist plays this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the service's playlist with this screen's, not the playback state, so a stopped
     * service that holds this playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons follow the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(time);
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(time);
    }

    /**
     * SHUFFLE keeps the current drawable and takes activeColor. Every other mode sets the shuffle
     * drawable and keeps inactiveColor. The tint is applied once, after the switch.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK take activeColor,
     * while OFF and any other mode keep inactiveColor. The tint after the switch sets the final
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses the colors for the playback controls and tints them. A color of -1 means none was
     * supplied, so activeColor comes from the toolbar theme's active color; if that theme
     * attribute is absent, activeColor keeps its previous value. inactiveColor is derived from the
     * same theme relative to activeColor, falling back to activeColor itself.
     */
    private void applyToolbarColors(int color) {
        if (color != -1) {
            // Button, time position indicator, and total time color.
            activeColor = color;
        }
        else {
            int res = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, res));
                activeColor = color;
            }
        }

        // Shuffle and repeat color.
        inactiveColor = activeColor;
        int res = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, res), activeColor);
        }

        // The play, pause, previous and next icons, the title and both times use activeColor. The
        // shuffle and repeat indicators get inactiveColor here, and updateShuffleIcon and
        // updateRepeatIcon re-tint them by mode.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * A paletteColor of -1 means there is no swatch, and the controls' background stays unchanged.
     * The accent is passed on, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int accentColor) {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //endregion

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in this order: the controls are inflated and wired, the list is set
        // up, the saved state is restored and the auto-play index is read. Then the playlist is
        // either requested from the playlist manager service or built from resources at once.
        // Playback itself waits for onStart to bind the service.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586917_activity_title);

        // The controls come from a ViewStub. NO_ID lets the inflated root keep the id from its own
        // layout, and a null result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedParent = stub.inflate();
            if (inflatedParent == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport button and both indicators route to onClick, which dispatches on the
        // view id.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the adapter
        // contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once; the -1 sentinel stays replaced for the activity's life.
        if (defaultColor == -1) {
            defaultColor = AccentColor.get(this);
        }

        // gettingInfo records that a track info fetch was pending when the previous instance was
        // saved.
        boolean gettingInfo = false;
        // Restores the fields that onSaveInstanceState wrote under the same keys. The title is
        // redrawn right away, so the restored status shows before the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingInfo = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get track to auto play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Runs only when the playlist manager is not already loading. An expandable playlist is
        // requested from the manager service, which answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. Any other playlist is built here from the resource arrays and shown
        // at once.
        if (Audio586917_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio586917_track_types, R.array.Audio586917_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Allowed age of the saved playlist: 24 * 60 * 60 * 1000 = 86,400,000 ms, which is
                // one day. It is 0 when the track info dialog was open or being fetched at save
                // time.
                long maxAgeMillis = showingTrackInfo || gettingInfo ? 0 : 24 * 60 * 60 * 1000;

                Intent loadIntent = new Intent("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.action.LOAD", null, this, Audio586917_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILENAME", "Audio586917_playlist.json");
                loadIntent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same uniqueId, loadMode and owner.
                builder.uniqueId = "Audio586917/playlist_1025426_781143_586917";

                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(
                        this,
                        R.array.Audio586917_track_files,
                        R.array.Audio586917_track_titles,
                        R.array.Audio586917_track_descriptions,
                        R.array.Audio586917_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from the stored preferences, so a rebuilt playlist keeps the
                // user's shuffle and repeat choices.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerId = this.getClass().getName();

                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }
        else {
            // The manager is already loading, as when the activity is recreated mid-load, and its
            // broadcast will deliver the playlist. The flags are recomputed only on a fresh start,
            // since a restore has already read them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio586917_track_types, R.array.Audio586917_track_files);
            }

            // If the manager is expanding, the spinner is requested; before the menu exists this
            // only sets refreshPending.
            if (Audio586917_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        ContentAds.load();

        // The display rotation at creation time is kept in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 applies the toolbar theme colors now, before any palette swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        ContentAds.load();
    }

    /**
     * Cancels any info fetch still running and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    //region Show Track Info

    void showTrackInfo(final AudioItem item, final Track track) {
        // Called with the fetched metadata, or with Track.empty() when there is none. It clears
        // the fetch state at once and posts the rest to the main-thread handler, which replaces
        // the progress dialog with the info dialog. With metadata, the title is the item title, a
        // blank line and the song title, and the stream status, listeners, peak, maximum and
        // bitrate become the stream text. Artist, album and year are cleared, and the description
        // comes from the item.
        currentInfoTask = null;
        pendingTrackItem = null;
        if( handler != null ) handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String newline = System.getProperty("line.separator");
                String title;
                String streamText = "";
                // Track.empty() is compared by reference. It works as the "no metadata"
                // marker passed by the failure paths below.
                if (track != null && track != Track.empty()) {
                    title = track.getSongTitle();
                    // An empty song title leaves just the item title, so the title is not followed
                    // by blank lines.
                    if (title.length() == 0) {
                        title = item.title;
                    }
                    else {
                        title = item.title + newline + newline + track.getSongTitle();
                    }

                    // Any nonzero online value counts as online.
                    int online = track.online != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline;

                    streamText =
                        getString(online) + newline +
                        getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newline +
                        getString(R.string.metadata_peak_listeners, track.peakListeners) + newline +
                        getString(R.string.metadata_max_listeners, track.maxListeners) + newline +
                        getString(R.string.metadata_bitrate, track.bitrate);
                }
                else {
                    title = item.title;
                }

                trackInfoTitle = title;
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoShoutcast = streamText;
                trackInfoDescription = item.description;

                // A new track opens its dialog at the top; only a restored dialog uses a saved
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog triggers onPrepareDialog, which copies the fields set above into the
                // views.
                showDialog(DIALOG_TRACK_INFO);

                hasNewHtml(item.file);
            }
        });
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. With lastBadHtml null, any url
     * gives true. A null url gives false, which sends prepareDialog down the no-metadata path.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = false;
        if (url != null) {
            hasNew = !url.equals(lastBadHtml);
        }
        return hasNew;
    }

    //endregion

    //region Cache Tasks

    private boolean cachedFileExists(String path) {
        // Requires a bound cache service and a non-empty path, then checks on disk for the file at
        // the service's cache path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Reconciles the cache entry of every item in the owner's playlist with the network policy and
     * the playback state, then redraws the list if any entry changed. owner must be set before
     * execute. doInBackground runs off the main thread and reads the owner's fields directly,
     * while onPostExecute runs on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio586917 owner;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Two network checks: isCacheAllowed decides whether pinned and downloaded files
                // keep their pin, and isDownloadAllowed decides whether queued entries may start
                // downloading.
                final boolean onWifi = NetworkState.isCacheAllowed();
                final boolean networkAvailable = NetworkState.isDownloadAllowed();

                // With a service, the playback state also feeds the cache entries. Without one,
                // only pins and downloads are reconciled, in the loop further down.
                if (owner.audioService != null) {
                    AudioItem audioItem = null;
                    // audioPlaying is true when the service holds this playlist, whatever its
                    // state. The service's current item is then compared against each row;
                    // otherwise AudioItem.empty() stands in.
                    boolean audioPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (audioPlaying) {
                        audioItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        audioItem = AudioItem.empty();
                    }

                    for (int i = 0, count = owner.playlist.size(); i < count; i++) {
                        // Cancellation is checked for each item, so the cancel in onStop ends the
                        // loop at the next row.
                        if (isCancelled()) break;
                        String itemUri;
                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            itemUri = item.file;
                            boolean match = item.matches(audioItem);
                            if (owner.audioCacheService.isTracked(itemUri)) {
                                CacheItem itemInfo = owner.audioCacheService.getItem(itemUri);
                                // A pinned entry keeps its pin only while caching is allowed and
                                // the cached file exists; otherwise the pin is removed.
                                if (itemInfo.pinned) {
                                    boolean keepPinned = onWifi && owner.cachedFileExists(itemUri);
                                    if (!keepPinned) {
                                        owner.audioCacheService.setPinned(itemUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry becomes pinned under the
                                    // same two conditions, or else falls back to NONE. Either way
                                    // the list needs redrawing.
                                    boolean keepPinned = onWifi && owner.cachedFileExists(itemUri);
                                    if (keepPinned) {
                                        owner.audioCacheService.setPinned(itemUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState itemState = itemInfo.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, the item can be cached and it is not a live stream.
                                if (networkAvailable && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        owner.audioCacheService.downloadFile(item.file);
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is marked STOPPED,
                                    // so only one row shows as active.
                                    if (!audioPlaying || !match) {
                                        owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The row matching the service's current item gets STREAMING or
                            // PLAYING while the service plays, and PAUSED while it is paused. A
                            // stopped service leaves its entry as it is.
                            if (audioPlaying) {
                                if (match) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        }
                                        cacheChanged = true;
                                    }
                                    else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Applies the same pin and download rules as above, without playback states or
                    // queued downloads.
                    for (int i = 0, count = owner.playlist.size(); i < count; i++) {
                        if (isCancelled()) break;
                        String itemUri;
                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            itemUri = item.file;
                            if (owner.audioCacheService.isTracked(itemUri)) {
                                CacheItem itemInfo = owner.audioCacheService.getItem(itemUri);
                                if (itemInfo.pinned) {
                                    boolean keepPinned = onWifi && owner.cachedFileExists(itemUri);
                                    if (!keepPinned) {
                                        owner.audioCacheService.setPinned(itemUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepPinned = onWifi && owner.cachedFileExists(itemUri);
                                    if (keepPinned) {
                                        owner.audioCacheService.setPinned(itemUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can cast the raw Object result back to Boolean.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            // The redraw is skipped after cancellation, even if entries changed.
            if (!isCancelled() && cacheChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //endregion

    /**
     * Called to display dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The fetch progress dialog is removed with removeDialog when the fetch ends, so each new
        // fetch builds it here again before onPrepareDialog starts the task.
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the dialog closes it. Only when a task is running does it also cancel
                // the task and clear the pending item.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, so prepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later recreation does not
                // restore a dialog the user closed.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing. prepareDialog is where a fetch starts for
     * DIALOG_GETTING_TRACK_INFO and where the info views are filled for DIALOG_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /** Applies the trackInfo* fields to the track-info dialog's views. */
    void setTrackInfoFields() {
        // Delegates to prepareDialog, which does nothing unless showingTrackInfo is set and the
        // dialog view exists.
        prepareDialog(DIALOG_TRACK_INFO);
    }

    /** Ends the track-info fetch in progress. */
    void hideLoading() {
        currentInfoTask = null;
        pendingTrackItem = null;
    }

    /** The next track-info dialog opens scrolled to the top. */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * For the progress dialog, this picks and starts the fetch for pendingTrackItem. A live stream
     * downloads its metadata unless its file equals lastBadHtml, an asset is read through its file
     * descriptor from the app's assets, and any other item is read from its local path. Each task
     * reports through a listener. For the info dialog, it copies the trackInfo fields into the
     * views.
     */
    private void prepareDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        // A stream whose file is recorded in lastBadHtml skips the download and
                        // shows the item without stream data.
                        if (hasNewHtml(pendingTrackItem.file)) {
                            final AudioItem item = pendingTrackItem;

                            TrackDownloader task = new TrackDownloader(new TrackDownloadListener(this, item));
                            currentInfoTask = task;
                            task.execute(new String[]{item.file});
                        } else {
                            showTrackInfo(pendingTrackItem, Track.empty());
                        }
                    }
                    else {
                        final AudioItem item = pendingTrackItem;
                        TrackInfoListener fetchCallback = new TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(fetchCallback);
                            currentInfoTask = task;

                            try {
                                String assetName = item.file;
                                String assetFolder = playlist.folder;
                                // Assets sit under the playlist folder when one is set: folder
                                // tracks and file a.mp3 give tracks/a.mp3. An empty or null folder
                                // leaves the file name unchanged.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                currentInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, Track.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(fetchCallback);
                            currentInfoTask = task;
                            task.execute(new String[]{item.file});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed through a post, so the
                    // removal happens after the current prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO: {
                // Fills the info views only while the dialog is meant to be open.
                if (!showingTrackInfo || trackInfoView == null) return;

                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider and text together when its
                // value is empty, so a heading never shows without content. The same rule repeats
                // for album, year, stream data and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View streamHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View streamLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView streamText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (streamHeading != null)
                        streamHeading.setVisibility(View.VISIBLE);
                    if (streamLine != null)
                        streamLine.setVisibility(View.VISIBLE);
                    if (streamText != null) {
                        streamText.setText(trackInfoShoutcast);
                        streamText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (streamHeading != null)
                        streamHeading.setVisibility(View.GONE);
                    if (streamLine != null)
                        streamLine.setVisibility(View.GONE);
                    if (streamText != null)
                        streamText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, once the scroll view has
                        // laid out the new text. It runs only when there is a description.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reports phone service unless the telephony manager says PHONE_TYPE_NONE; a null manager
     * counts as having phone service. It is used both to hide and to refuse the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //region Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps share as an action with an icon, or removes it. Keeps refresh only when
        // needRefreshAction is set, and starts a spinner requested earlier now that the refresh
        // item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes. SEQUENTIAL maps to off and any
        // other shuffle mode to on. For repeat, ALL_TRACKS and ONE_TRACK map to their own entries
        // and everything else to off.
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case OFF:
                default: {
                    id = R.id.repeat_mode_off;
                    break;
                }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items. Items left at false, including the shuffle choices, are
        // also offered to the superclass.
        boolean returnValue = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh: {
                // Saves the scroll and playback state before asking the manager to expand the
                // playlist again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                returnValue = true;

                break;
            }

            case R.id.goto_current_track: {
                // Scrolls to the current track, or shows a no_current_track toast when there is no
                // playlist or no current index.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    returnValue = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Left false, so the superclass also receives the shuffle selection.
                returnValue = false;

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnValue = false;

                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat choices count as handled only when there is a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                else {
                    returnValue = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                else {
                    returnValue = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                else {
                    returnValue = false;
                }

                break;
            }

            case R.id.stop: {
                // The stop item sends the service's stop action. It counts as handled even before
                // the service connects.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                returnValue = true;

                break;
            }

            case R.id.share: {
                // The text comes from the service when it has a prepared track, and then only if
                // its now-playing text is not the no_track string; a remote item's file is
                // appended after a space. Otherwise buildNowPlayingText formats the playlist's
                // current item. If both leave the text empty, the listening_to string is filled
                // with the name of the default accent color.
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    // Title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // URI
                    AudioItem audioInfo = audioService.getCurrentItem();
                    if (audioInfo != null && audioInfo.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioInfo.file;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColor.getName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                returnValue = true;

                break;
            }

            default: {
                break;
            }
        }

        if (returnValue == false) {
            if (super.onOptionsItemSelected(item)) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Each entry's item id is the track index and its group id names the action, so
     * onContextItemSelected recovers both from the chosen MenuItem. An invalid index adds nothing.
     * A null item still gets the actions under a generic header, without track info.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.get(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with phone service, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids name the context action, while the menu item id carries the playlist index.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int PLAY_CACHED_GROUP_ID = 11;
    private static final int CACHE_GROUP_ID = 12;
    private static final int CANCEL_CACHE_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_TRACK_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int REWIND_GROUP_ID = 18;
    private static final int UNCACHE_GROUP_ID = 19;

    /**
     * Dispatches on the group id set in onCreateItemMenu, using the item id as the playlist index.
     * NO_ID means the item came from elsewhere, so it goes to the superclass. Every handled group
     * returns true, even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == View.NO_ID) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_INFO_GROUP_ID: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            case RINGTONE_GROUP_ID: {
                // Sound actions need write-settings access first and storage permission second.
                // Each step either proceeds at once or records the pending sound and resumes from
                // the system callback.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SOUND_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(SOUND_RINGTONE, index);
                    }
                }
                return true;
            }

            case NOTIFICATION_GROUP_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SOUND_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(SOUND_NOTIFICATION, index);
                    }
                }
                return true;
            }

            case ALARM_GROUP_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SOUND_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(SOUND_ALARM, index);
                    }
                }
                return true;
            }

            case SHARE_GROUP_ID: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioInfo = playlist.get(index);
                        if (audioInfo != null) {
                            // Shares one row's text whether or not it is playing;
                            // buildNowPlayingText wraps it in listening_to.
                            String text = buildNowPlayingText(audioInfo);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AccentColor.getName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            }

            // Downloads a cacheable, non-live item and plays it afterwards. The play request is
            // wrapped in a PendingIntent and handed to the cache download. It carries the track
            // index, playlist id, manager prefix and title, plus a second PendingIntent that
            // reloads the saved playlist.
            case PLAY_CACHED_GROUP_ID: {
                if (playlist != null) {
                    AudioItem cachedItem = playlist.get(index);
                    if (cachedItem != null && cachedItem.isCacheable() && !cachedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). With flags 0, an equal intent under a reused
                        // request code would return the existing PendingIntent with its old
                        // extras, and the wrong track index would play.
                        int requestCode = RequestCodes.next();

                        String trackTitle = cachedItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev781143.app1025426.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYLIST_MANAGER_PREFIX", Audio586917_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Audio586917_PlaylistManager.loadIntent(this, "Audio586917_playlist.json");
                        // The reload intent gets its own request code from RequestCodes.next(),
                        // for the same reason as the play intent.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent successPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        // A null PendingIntent stops the action with a toast before any download
                        // starts.
                        if (successPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the call goes straight to it. Otherwise
                        // the DOWNLOAD action is started as a service intent, with AUTOPLAY true
                        // and the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(cachedItem.file, false, true, successPendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev781143.app1025426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", cachedItem.file);
                            intent.putExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY_INTENT", successPendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Same path as play-cached, but with AUTOPLAY false and no play intent.
            case CACHE_GROUP_ID: {
                if (playlist != null) {
                    AudioItem cachedItem = playlist.get(index);
                    if (cachedItem != null && cachedItem.isCacheable() && !cachedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(cachedItem.file);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev781143.app1025426.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", cachedItem.file);
                            intent.putExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            case CANCEL_CACHE_GROUP_ID: {
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cachedItem = playlist.get(index);
                    if (cachedItem != null) {
                        audioCacheService.cancelDownload(cachedItem.file);
                    }
                }
                return true;
            }

            case PLAY_GROUP_ID:
            case PLAY_TRACK_GROUP_ID: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case PAUSE_GROUP_ID: {
                // Pause and stop act only on the service's current track, and only when the
                // service holds this playlist; otherwise the selection is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case STOP_GROUP_ID: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case REWIND_GROUP_ID: {
                // Rewinding the playing track seeks to 0 and resets its stored cache progress. Any
                // other track only has its stored progress reset, which needs the cache service.
                // The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFileKey(index), 0);
                        }
                        updateUi = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getFileKey(index), 0);
                        updateUi = true;
                    }

                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the item's cached file, either directly or through the DELETE service action
            // when the cache service is not bound.
            case UNCACHE_GROUP_ID: {
                if (playlist != null) {
                    AudioItem cachedItem = playlist.get(index);
                    if (cachedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(cachedItem.file);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev781143.app1025426.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", cachedItem.file);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads reload on restart only for an expandable playlist.
        if (playlistExpandable) {
            ContentAds.reload();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    //region Audio Cache Service Receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the cache service's status-change and loaded broadcasts. Any
         * of them redraws the whole list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    //endregion

    //region Audio Service Receiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts, and ignores all of them while the service holds another
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev781143.app1025426.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string or a missing extra.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev781143.app1025426.extra.PLAYER_TYPE", 0);
                switch (newState) {
                    // Stopped resets the seek bar and time, shows play, stops the blinking, and
                    // clears the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing does a full refresh, which also schedules progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and blinks the current time until a later state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (seekBlinker != null) {
                            seekBlinker.start();
                        }

                        break;
                    }

                    case Preparing: {
                        // Preparing shows the upcoming title and the pause button, with the
                        // position reset to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");

                        break;
                    }
                }

                // After any state change the list is redrawn, so the row play states match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev781143.app1025426.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up; the value
                // feeds both the bar and the time text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev781143.app1025426.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev781143.app1025426.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a real title is on screen blanks the title instead, so a stopped
                // player does not show a stale track.
                String title = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev781143.app1025426.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev781143.app1025426.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves the title as it is.
                String error = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    //endregion

    //region Set Ringtone Receiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the set-ringtone service's success and error actions, and
         * unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025426.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev781143.app1025426.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //endregion

    //region Playlist Manager Receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
         * install the manager's current playlist, apply the stored modes, pass it to the service
         * and rebuild the list. A playlist that could not be loaded triggers an expansion, and an
         * expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the one this screen showed until now.
                boolean matchPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio586917_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes, so the user's choices survive a
                    // reload.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved back at once through savePlaylist.
                    savePlaylist();

                    // The service takes the new object only if it had no playlist or was already
                    // on this one.
                    if (matchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (seekBlinker != null) {
                            seekBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so an expansion rebuilds it from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio586917_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops once the expansion broadcast arrives, whether or not a
                // playlist came with it.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only expansion errors
                    // change the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    //endregion

    // Carries the playback state over when a reloaded playlist replaces the one the service plays.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a reloaded playlist to the service without losing its place. refersTo is checked
        // against the playlist field, which both callers have just set to newPlaylist. Otherwise a
        // service playlist that is not the same playlist stops the method untouched. For the same
        // playlist, the new current index is the service's own index when that still points at the
        // playing item, or else the item's position in the new list, looked up first by item and
        // then by file. For example, index 3 with the playing item now at position 5 gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.refersTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.file);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when no index mapping was needed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /* Called when a playlist item is clicked. */
    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //region Play/pause/stop/prev/next

    @Override
    public void onClick(View view) {
        // Dispatches the transport buttons and indicators by view id.
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play: {
                // Play hands this screen's playlist to the service and plays its current index, or
                // index 0 when there is no playlist. Nothing happens before the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev781143.app1025426.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.mivorio.dev781143.app1025426.extra.TRACK_INDEX", 0);
                    }

                    intent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.prev:
                // Previous and next go through the service when it holds this playlist. Otherwise
                // they only move this playlist's current index and redraw the rows, without
                // playing anything.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                switch (repeatMode) {
                case OFF: {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
                }
                break;
            }
        }
    }

    //endregion

    //region Save State

    @Override
    protected void onPause() {
        // The scroll position and playback state are written on every pause, so setupAdapter can
        // restore the list position next time.
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index in the activity's own preferences. Nothing is written
     * without a layout manager. commit writes synchronously, so the values are on disk when it
     * returns.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, and each key string must match on both sides,
     * including LastBad7Html. The info dialog's scroll offset is captured from its live scroll
     * view only while the dialog shows; otherwise it is not written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    //endregion

    @Override
    protected void onStart() {
        // Binds both services and registers the four local receivers. Each receiver is guarded by
        // a null check, so a second onStart without an onStop does not register twice; onStop
        // reverses these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound only when it is neither bound nor binding. The START action
        // intent carries PLAYER_TYPE 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev781143.app1025426.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev781143.app1025426.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev781143.app1025426.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev781143.app1025426.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev781143.app1025426.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev781143.app1025426.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev781143.app1025426.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev781143.app1025426.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev781143.app1025426.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev781143.app1025426.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // If the service is not yet connected, this shows the idle state, and onServiceConnected
        // refreshes again once it connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds the services and unregisters every receiver. The cached title view and
        // seek bar are dropped, which also stops progressUpdater from rescheduling itself, and the
        // spinner stops.
        super.onStop();

        if (playlistExpandable && !Audio586917_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);

        if (serviceBound) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Publishes the playlist as the manager's current playlist, then sends the SAVE action naming
     * the json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.action.SAVE", null, this, Audio586917_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILENAME", "Audio586917_playlist.json");
        Audio586917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //region Playlist and Playback

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE from the named preferences file, defaulting to SEQUENTIAL; a stored
        // name that is not a ShuffleMode constant makes valueOf throw. The playlist, the service
        // and SEQUENTIAL serve as fallbacks only when no preferences are available.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to this playlist, reshuffling it when switching to SHUFFLE, and then to the
     * service's playlist. It updates the icon, stores the mode, and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when isIdentical does not report it
            // as the local playlist, which was just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service receives the mode through its own setter and the playlist through its field;
     * both are updated before the icon and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The modes live in this named file, while savePlaybackState writes the list position and
     * playback state to the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev781143.app1025426.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A single Toast is reused, so quick toggles replace the text shown instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Makes index current in this playlist. Then, if the adapter has an item at that index and the
     * service is connected, it gives the service the playlist and asks it to play that index. The
     * title view reference is dropped so that refreshPlaybackUi, which treats a null view as
     * needing a title, writes the new track's title. If serviceBound is false, the same intent is
     * used to bind again; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev781143.app1025426.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. First an empty playlist with the same id, modes and owner is published as the
     * manager's current playlist, and the spinner starts. The result arrives as PLAYLIST_EXPANDED
     * or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1025426.Audio586917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio586917_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.uniqueId = "Audio586917/playlist_1025426_781143_586917";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerId = this.getClass().getName();

        Audio586917_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586917_track_files);
        intent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586917_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586917_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586917_track_types);
        intent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.FILENAME", "Audio586917_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1025426.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * When the refresh item is present, the progress view replaces its icon. Otherwise
     * refreshPending keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            // Start once the refresh action is available.
            refreshPending = true;
        }
    }

    /**
     * Restores the icon when the item exists, and clears the pending request in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    //endregion

    //region Play Button and Seek Bar

    private void refreshPlaybackUi() {
        // Syncs the seek bar, times, title and buttons with the service. When the service holds
        // this playlist, the bar is enabled; with a prepared track it takes the duration as its
        // maximum and the position as its progress, and -1 from either shows as 0:00. A playing
        // service also schedules progressUpdater one second later. Otherwise everything resets to
        // the idle no_track view and the list is redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.isPrepared();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the screen title only when the title view has not
                    // been looked up, no title is set, or the title reads no_track, so an error
                    // message from the ERROR broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time;
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setTimeCurrent(time);
                    int duration = audioService.getDuration();
                    if( duration != -1 ) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTimeTotal(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh. Only user drags seek, and only
                // while the service holds this playlist; the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Advances the bar and the time once a second. Each run reads the position and, while the
     * service plays, posts itself again after 1000 ms. It stops once the service pauses or stops,
     * or after onStop clears the seek bar. A position of -1 is passed to the bar unchanged, while
     * the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //endregion
}
