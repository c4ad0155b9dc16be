/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while an AudioCacheService tracks downloaded copies of its tracks. onCreate either builds the
 * playlist directly from resource arrays or, when the playlist is expandable, asks
 * Radio149549_PlaylistManager to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves, cancels, unbinds and unregisters them again. Buttons, list taps and context menu
 * groups become Intents to the audio service that carry player type 3 and a track index. Setting a
 * ringtone needs the WRITE_SETTINGS grant and then storage permission before SetRingtoneService is
 * started, with the request held in the pending permission pair across those round trips.
 */
package com.mivorio.dev535138.app541766;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener handed to PlaylistAdapter in setupPlaylistAdapter, so list interaction reaches
 * onItemClick and onCreateContextMenu here.
 */
public class Radio149549 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy showDialog path: showing DIALOG_PROGRESS starts a metadata lookup in
     * onPrepareDialog, and that lookup ends in showTrackInfo, which swaps the progress dialog for
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system WRITE_SETTINGS screen; onActivityResult matches it and then
     * re-checks the grant directly.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;
    /**
     * The three ringtone kinds serve both as values of pendingPermissionType and as request codes
     * for requestPermissions, so onRequestPermissionsResult can map a result straight back to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Keys in the activity's private preferences written by savePlaybackState;
     * setupPlaylistAdapter reads PREF_LIST_INDEX back to restore the list's scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static boolean defaultEnabled = true;
    /**
     * Shared static checker consulted by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    /**
     * -1 marks the value as unset; onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * The ringtone request in flight, held across the permission dialog or the settings screen: a
     * type constant and a playlist position, with -1 in both meaning none. Every path that
     * finishes or abandons a request resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and kept in the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; while it is null, startRefreshSpin
     * only records that the spinner is wanted.
     */
    private MenuItem refreshItem;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu replays the
     * request once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the text shown instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it may still point at the
     * service after an unbind; most callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound mirrors the connection state, and serviceStarted marks a bind already
     * requested, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Asks for track 0 to play once both the service and the playlist are ready; it is set only on
     * a fresh launch that did not come from a notification, and it is cleared after the first
     * attempt.
     */
    private boolean autoPlayPending;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask playbackTracker;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Reconciliation task started on each cache-service connection and cancelled in onStop; it
     * reads this activity's fields from its background thread.
     */
    private CacheSyncTask loaderTask;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated once in onCreateDialog and filled on every onPrepareDialog call for
     * DIALOG_TRACK_INFO.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; it survives recreation through the
     * bundle and is cleared by both dialog listeners.
     */
    boolean showingTrackInfo;

    /**
     * Text for the info dialog, written by setTrackInfo or restored from the bundle, and saved
     * again in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured on save and applied by a posted scrollTo after
     * the description is filled in.
     */
    int trackInfoScrollY;

    /**
     * The item whose metadata is being fetched; a non-null value restored from the bundle means a
     * lookup was under way, which makes onCreate reload the playlist with a zero max age.
     */
    AudioItem pendingTrackItem;

    /**
     * The running metadata task, if any; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask metadataLoader;
    /**
     * A stream URI for which isNewHtml answers false, so the stream lookup is skipped and empty
     * info is shown at once; it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Tint and text colours applied by applyToolbarTheme; both start at the same value and are
     * replaced from the toolbar theme or the palette swatch.
     */
    private int primaryTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
    /**
     * When true, onCreateOptionsMenu forces the share item to show as an action with its own icon;
     * otherwise the item is removed.
     */
    private boolean showShareAction = true;
    private int toolbarColor;

    /**
     * Last caption passed to setTrackTitle, kept even when no view exists so it can be saved and
     * restored; the stop handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * Views are looked up lazily; onStop drops trackTitleView and progressBar, so they are found
     * again on later use, and playTrack drops trackTitleView so refreshPlaybackUi rewrites the
     * caption.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar progressBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Gates for context menu groups 1 to 4 in both building and handling; as initialised, only
     * sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Used to post dialog changes and their display so they run in a later message rather than
     * inside the current callback.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured during onCreate.
     */
    private int rotation = -1;
    /**
     * Track position from the launching Intent's "AutoPlayTrack" extra, read only on a fresh
     * launch; -1 means none, and it is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes through the binder's serviceRef; the checks below treat a
            // null result as not available.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Brings the caption, time and buttons in line with the service as soon as the
            // reference exists.
            refreshPlaybackUi();

            // Restarts the blinking time display when the service is paused on this activity's
            // playlist, because the activity may have been recreated while paused.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Reconciles the two playlists: a service with no playlist, or an empty one, receives
            // this one; a service already holding the same playlist keeps its instance, which this
            // activity and its adapter adopt so that both share the current index and state.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play may only start when the service is stopped or is paused on some other
                // playlist, so reconnecting never interrupts this playlist's own paused or playing
                // track; for example, paused on this playlist gives false.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist());
                // An explicit track from the Intent takes precedence over the pending start at
                // track 0, and both requests are cleared so that auto-play is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is set up in order: choose the active file, request the stored
            // data, then start CacheSyncTask, which needs both the playlist and this service
            // reference.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149549_cache.dat");
            loaderTask = new CacheSyncTask();
            loaderTask.activity = Radio149549.this;
            loaderTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // playbackTracker is dropped together with the cache connection.
            playbackTracker = null;
        }
    };

    // Toggles the visibility of the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the elapsed time shows and
            // hides on alternate ticks; ticks before timeCurrentView exists do nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and schedules itself again one second later only while the
     * service reports playing, so pausing or stopping ends the loop on its own. A position of -1
     * shows "0:00"; the seek bar is the posting view when present, otherwise the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // Example: position 75000 is set on the seek bar and formatted by
                    // TimeFormatter for the time view; -1 is passed to the seek bar unchanged
                    // while the text reads "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated and the next tick is posted on
                // the time view itself.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings the base activity asks for; the type is the literal "Radio".
        return getString(R.string.Radio149549_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result, so the result code is not used;
        // canWriteSettings checks the grant directly. With a grant, a pending request goes on to
        // the storage permission step.
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // User granted WRITE_SETTINGS permission. If we have a pending
                // ringtone request, redirect it back to the storage permission flow
                // which will then check WRITE_EXTERNAL_STORAGE too.
                if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                    requestStorageThenSetRingtone(pendingPermissionType, pendingPermissionCode);
                }
            } else {
                // User denied WRITE_SETTINGS — clear pending request
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }
        // The base class sees every activity result, including the settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the base class.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();
            // Play gives the service this playlist and sends its play action with the start index
            // and player type 3; nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Example: a playlist whose current index is 4 starts at track 4; with no
                    // playlist the index is 0.
                    int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", startTrackIndex);
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the service's own actions through startService, which
                // delivers them to the running service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and Next are forwarded to the service only while it holds this
                // playlist; otherwise they move only the local current index and redraw the list,
                // starting no playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles playback order: SEQUENTIAL becomes SHUFFLE and any other order becomes
                // SEQUENTIAL, with a toast naming the new state.
                Playlist.PlaybackOrder mode = getPlaylistMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;

        // Item ids are playlist positions, because onCreateContextMenu passes the row position as
        // the item id, and group ids choose the action; -1 goes straight to the base class.
        int id = item.getItemId();
        if (id != -1) {

            int groupId = item.getGroupId();
            // Track info keeps the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog, not here.
            if (groupId == 6) { // Track info
                if (playlist != null) {
                    track = playlist.getItem(id);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        this.showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            switch (groupId) {
                // Ringtone, notification and alarm share one flow: the WRITE_SETTINGS grant is
                // asked for first when missing, otherwise the storage step runs. With the matching
                // flag off, the case breaks and the item still counts as handled by the final
                // return.
                case 1: { // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(PERMISSION_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, id);
                        }
                        return true;
                    }
                }
                break;

                case 2: { // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(PERMISSION_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, id);
                        }
                        return true;
                    }
                }
                break;

                case 3: { // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(PERMISSION_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, id);
                        }
                        return true;
                    }
                }
                break;

                // Share sends the item's describeTrack text through ACTION_SEND; a missing item or
                // playlist shows an error toast and the item still counts as handled.
                case 4: { // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);
                            if (currentItem != null) {
                                String title = describeTrack(currentItem);
                                if (title.length() == 0) {
                                    String card = AppInfo.getAppName(this, accentColor);
                                    title = getString(R.string.listening_to, card);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                }
                break;

                // Download and play is for downloadable, non-live items: a play PendingIntent for
                // this position is handed to the cache service to start playback once the download
                // finishes.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if ((currentItem != null) && currentItem.isDownloadable()
                                && !currentItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() value, because
                            // PendingIntents with equal Intents and equal request codes would
                            // otherwise be merged into one.
                            int key = RequestCodes.next();
                            Playlist cp = playlist;
                            String title = currentItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                            if (cp != null) {
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
                                        cp.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio149549_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                            }

                            // A second PendingIntent, which reloads the saved playlist JSON
                            // through the manager, rides inside the play Intent so the playlist
                            // can be rebuilt when playback starts later.
                            Intent loadIntent = Radio149549_PlaylistManager.createLoadIntent(this,
                                    "Radio149549_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra(
                                    "com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent nextIntent = PendingIntent.getService(this, key,
                                    playIntent, 0);
                            if (nextIntent != null) {
                                String path = currentItem.uri;
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // Intent with AUTOPLAY set to true and the play PendingIntent
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(path, false, true, nextIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev535138.app541766.extra.FROM_URI", path);
                                    intent.putExtra(
                                            "com.mivorio.dev535138.app541766.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
                                            nextIntent);
                                    startService(intent);
                                }
                                String event = getEventName();
                                String label = getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when getService returned null; the toast reports it and
                            // the item is still consumed.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

                // Plain download uses the same two routes with AUTOPLAY set to false and no
                // follow-up Intent.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if ((currentItem != null) && currentItem.isDownloadable()
                                && !currentItem.type.isLiveStream()) {
                            String path = currentItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(path);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                        path);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;

                case 13: { // Cancel download
                    // Cancelling needs a bound cache service; there is no Intent fallback, so
                    // before binding the case breaks.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            String path = currentItem.uri;
                            audioCacheService.cancelDownload(path);
                            return true;
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the tapped position.
                case 14:
                case 15: { // Play item
                    playTrack(id);
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                    return true;
                }

                case 16: { // Pause
                    // Pause and stop act only when the service holds this playlist and the tapped
                    // row is its current item; any other row falls through as handled with no
                    // effect.
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
                        if (isCurrentList && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
                        if (isCurrentList && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

                // Clearing progress on the current item resets the service's playback and zeroes
                // the stored progress; on any other item it only zeroes the stored progress, which
                // needs a bound cache service. The list is redrawn so rows show the change.
                case 18: { // Clear progress
                    boolean clearProgress = false;
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
                        if (isCurrentList && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                String itemId = playlist.getUri(id);
                                audioCacheService.setItemProgress(itemId, 0);
                            }
                            clearProgress = true;
                        } else if (audioCacheService != null) {
                            String itemId = playlist.getUri(id);
                            audioCacheService.setItemProgress(itemId, 0);
                            clearProgress = true;
                        }
                        if (clearProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                // Deleting a cached file uses the bound service when available and otherwise a
                // DELETE Intent carrying the item's URI.
                case 19: { // Delete cached
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            String path = currentItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(path);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                        path);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;

                // Unknown groups go to the base class; every case that breaks returns true below.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149549_activity_title);

        // Set up the controls layout now
        ViewStub radioControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the buttons are looked up, since
        // they live in that layout; NO_ID leaves the inflated root's own id in place.
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            radioControls.setInflatedId(android.view.View.NO_ID);
            View radioControlsRoot = radioControls.inflate();
            if (radioControlsRoot == null) {
                radioControls.setVisibility(android.view.View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager; the layout
        // manager is kept for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;
        // Restores dialog, caption, spinner and refresh-menu state; a restored pending item marks
        // an unfinished metadata lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play requests count only on a fresh launch: after recreation both are off, and a
        // launch with "fromNotification" set skips the default start at track 0.
        boolean auto = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            auto = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !auto;

        // When the manager service is idle, an expandable playlist is requested from it, while a
        // fixed one is built here straight from the resource arrays and shown at once.
        if (!Radio149549_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149549_track_types,
                    R.array.Radio149549_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved playlist may be up to 86,400,000 ms old; zero is used when the info
                // dialog was open or a lookup was pending.
                long maxAge = 24 * 60 * 60 * 1000;  // 24 hours
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // load playlist immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the playlist in place from the track file, title, description and type
                // arrays, with automatic source, the current playback order, repeat off, and the
                // class name as id.
                expander.path = "Radio149549/radio_playlist_541766_535138_149549";
                Playlist.PlaylistExpander expander2 = expander.withResources(this,
                        R.array.Radio149549_track_files,
                        R.array.Radio149549_track_titles,
                        R.array.Radio149549_track_descriptions,
                        R.array.Radio149549_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.playbackOrder = getPlaylistMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.id = getClass().getName();
                playlist = expander2.build();
                setupPlaylistAdapter();
            }
        } else {
            // While the manager is loading or expanding, only the flags are recomputed on a fresh
            // launch, and the spinner is shown during expansion; the playlist arrives later
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio149549_track_types,
                        R.array.Radio149549_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio149549_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Make volume control buttons change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the ad container once here and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Save rotation state
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read from the default display when one is available.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until a palette
        // swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once and reused by the activity until removeDialog; onPrepareDialog
        // fills it on every show.
        Dialog dialog;
        LayoutInflater li;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                li = LayoutInflater.from(this);
                // The info layout is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its views; both listeners passed to the builder
                // clear showingTrackInfo.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                return dialog;
            }

            case DIALOG_PROGRESS: {
                // An indeterminate dialog with a cancel listener; cancelling cancels the running
                // task, drops the pending item and removes the dialog, so the next show builds it
                // afresh. With no running task, cancelling has no further effect.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to always show as an action and given its icon; the inner null
        // check repeats the outer one.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is found again on every menu build and kept only when needed; a spinner
        // requested before the menu existed is started now.
        refreshItem = null;
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu from the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // A delayed ad request fills the same container as onCreate.
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup and the blinker and drops the service reference so no late callback
        // works on a destroyed activity.
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items that leave handled false go to the base class, including both shuffle items; the
        // method returns false only when the base class also returns false.
        boolean handled = false;
        int id = item.getItemId();
        // Going to the current track only shows a toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expanding, so setupPlaylistAdapter can scroll back
            // to it once the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();

            String event = getEventName();
            String label = getActivityTitleForAnalytics();

            handled = true;

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);

        } else if (id == R.id.repeat_mode_all) {
            // Repeat items change the mode only when a playlist exists; otherwise they pass to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        } else if (id == R.id.share) {
            // Share text comes from the service when it has a track: listening_to around the
            // now-playing text unless that equals no_track, plus the item URI for remote items,
            // separated by a space. Without a service track, the playlist's current item goes
            // through describeTrack.
            String title = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String playing = audioService.getNowPlayingText();
                if ((playing != null) && (playing.length() > 0) && !playing.equals(
                        getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, playing);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = describeTrack(currentItem);
                    }
                }
            }
            // With no text at all, the share text names the app instead.
            if (title.length() == 0) {
                String card = AppInfo.getAppName(this, accentColor);
                title = getString(R.string.listening_to, card);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
            handled = true;

        } else if (id == R.id.stop) {
            // The stop item always counts as handled, even before the service is bound.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position, playlist state and current index on every pause.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, so the info dialog is refilled from the current fields
        // and the progress dialog starts a new lookup each time it is shown.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View header, rule;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of the five sections shows its heading, rule and text only when its value
                // is non-empty; setTrackInfo always leaves artist, album and year empty, so those
                // show only with values restored from the bundle.
                if (showingTrackInfo && (trackInfoView != null)) {

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or null title is replaced by the track_has_no_title string.
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    header = trackInfoView.findViewById(R.id.artist_heading);
                    rule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; an earlier scrollTo would be clamped to the old content
                            // height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_PROGRESS: {
                // Live streams query stream metadata unless the URI matches lastBadHtml, in which
                // case empty info is shown at once; any other item is read as a local asset or
                // fetched remotely.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;

                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {

                            pendingTrackItem = audioItem;

                            // The callback built from this activity and the item is handed to
                            // StreamInfoTask, and the task is stored so it can be cancelled.
                            StreamInfoTask.DownloadListener2 callback = new Radio149549$15(this, audioItem);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataLoader = task;
                            task.execute(audioItem.uri);

                        } else {
                            ShoutcastInfo info = ShoutcastInfo.empty();
                            showTrackInfo(audioItem, info);
                        }
                        break;
                    }

                    pendingTrackItem = audioItem;

                    TrackInfoCallback callback = new Radio149549$16(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataLoader = task;
                        try {
                            String path = audioItem.uri;
                            // Assets are opened under the playlist folder: folder "music" and URI
                            // "a.mp3" give "music/a.mp3", and an empty or missing folder uses the
                            // URI alone.
                            String abbrev = playlist != null ? playlist.folder : null;
                            if ((abbrev == null) || "".equals(abbrev)) {
                                abbrev = path;
                            } else {
                                abbrev = abbrev + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(abbrev);
                            task.execute(afd);

                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataLoader = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataLoader = task;
                        task.execute(audioItem.uri);
                    }

                } else {
                    // Without a pending item, for example after a restored progress dialog, the
                    // dialog is removed through a posted runnable rather than during its own
                    // prepare call.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the ringtone type; on a grant, the stored position is set as that
        // kind of sound, and a denial does nothing.
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending pair is cleared after every result, including codes this activity did not
        // issue.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's stored status decides what happens on return:
        // EXPANDED expands again and SAVED loads with a 24-hour max age; other statuses leave the
        // list alone.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio149549_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);  // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item and the info fields are saved so a lookup or an open dialog survives
        // recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // value stays in the field and is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Get the audio service
        if (!serviceBound && !serviceStarted) {
            // Binds with the START action and player type 3; serviceStarted stops a second bind
            // before the connection callback arrives.
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on every start until connected; its connection starts the
            // sync task.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // never register twice; onStop unregisters all three and clears the fields.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On later starts the kept service reference lets the UI update before the new connection
        // callback arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio149549_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        // Resetting serviceStarted lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later updates look them up again.
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int statusBarSwatchColor) {
        // A real swatch colours the controls bar; the status bar colour, -1 included, goes on to
        // applyToolbarTheme.
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(statusBarSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tapped row plays.
        if (position >= 0) {
            playTrack(position);

            String event = getEventName();
            String label = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Entries use the row position as item id and the group as action; track info is offered
        // only when the row has an item, and the ringtone entry also needs a phone device.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Both ringtone results are matched, and neither branch takes any action.
            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A loaded playlist replaces the current one with repeat off and the current playback
            // order, is synced to the service, rebound to the adapter and saved again.
            if ("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the one this activity showed until now; true also when the service has no
                // playlist.
                boolean needsServiceSync = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                        .isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.PlaybackOrder mode = getPlaylistMode();

                Playlist managerPlaylist = Radio149549_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = mode;

                    syncPlaylistToService(playlist);

                    setupPlaylistAdapter();
                    savePlaylist();

                    if (needsServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load the playback UI is refreshed and blinking resumes when the
                    // service is paused on this playlist.
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist was loaded, it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is handled like a loaded one except that it is not saved
                // here; the spinner stops whether or not the manager returned a playlist.
                boolean needsServiceSync = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                        .isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.PlaybackOrder mode = getPlaylistMode();

                Playlist managerPlaylist = Radio149549_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = mode;

                    syncPlaylistToService(playlist);

                    setupPlaylistAdapter();

                    if (needsServiceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpin();
            } else if ("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status extra must be an exact PlaylistStatus name, since valueOf throws
                    // on any other string; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Playback broadcasts are ignored unless the service holds this playlist, so another
            // playlist's playback never changes this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {

                String current = intent.getStringExtra(
                        "com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws on any other
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(current);
                switch (state) {
                    // Playing shows the pause button and stops blinking; Paused shows the play
                    // button and starts blinking.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);

                        startBlinking();
                        break;
                    }
                    // Preparing shows the service's now-playing text and resets the position
                    // display to zero.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position and blanks the caption unless it already reads
                    // no_track; for example a caption of a song title becomes empty.
                    case Stopped: {
                        resetProgressBar();

                        updatePlayButtons(false);

                        stopBlinking();

                        boolean resetCaption = false;
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            resetCaption = !statusText.equals(noTrack);
                        }
                        if (resetCaption) {
                            String msg = "";
                            setTrackTitle(msg);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The list is redrawn after every state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position extra defaults to 0 and updates the seek bar when present, and
                // the time text in both cases.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }

            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra(
                        "com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // An empty or missing caption becomes no_track; while the service is stopped, any
                // other caption is blanked unless the current one already reads no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState current = audioService.getPlaybackState();
                        if (current == AudioService.PlaybackState.Stopped) {
                            boolean clearText = false;
                            if (statusText != null) {
                                String noTrack = getString(R.string.no_track);
                                clearText = !statusText.equals(noTrack);
                            }
                            if (clearText) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                // Error messages replace the caption; a missing message leaves it alone.
                String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles cache records for each playlist item with the files on disk and with the
     * service's current track, then redraws the list if anything changed. It reads the activity's
     * fields from a background thread and checks isCancelled on every item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio149549 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Queued items are downloaded only while NetworkState reports a connection, and
                // only when they are downloadable and not live streams.
                boolean autoDownload = NetworkState.isConnected();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(
                            audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in for the
                    // current one, and isCurrentList stays false, so no row takes a live status.
                    AudioItem currentItem = isCurrentList
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; (i < listSize) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A retained item loses retention when its file is gone. A
                                // downloaded, unretained item becomes retained if
                                // its file exists; otherwise it is reset to NONE.
                                if (cacheItem.retained) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                if (autoDownload
                                        && (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((currentState == CacheItem.CacheState.PLAYING)
                                        || (currentState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentList || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track takes its live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other state it is left
                            // unchanged.
                            if (isCurrentList && currentTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    cacheService = activity.audioCacheService;
                                    state = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(path, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the retention and file checks run; records that need
                    // no change are skipped by continue, so updated stays false for them.
                    int listSize = activity.playlist.size();
                    for (int i = 0; (i < listSize) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.retained) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemRetained(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemRetained(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Returns whether any record changed, as a Boolean for onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // A cancelled task never touches the list.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The caption is stored even when the view is missing, so it can still be saved and
        // compared later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        // The playlist's order comes first, then the service's, then SEQUENTIAL; the null check on
        // mode is always true.
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getSettingsPrefs() {
        // Preference file holding the persisted PLAYLIST_MODE and REPEAT_MODE names.
        SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
        return sp;
    }

    private boolean isPlayingThisPlaylist() {

        // True whenever the service holds the same playlist as this activity, whatever the
        // playback state.
        return (audioService != null)
                && (this.playlist != null)
                && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void applyToolbarTheme(int statusBarSwatchColor) {
        // -1 means the text colour is taken from the toolbar theme, when it resolves; any other
        // value becomes the primary colour. The secondary colour is derived from the theme, or
        // else equals the primary.
        if (statusBarSwatchColor == -1) {
            int styleId = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (styleId != 0) {
                statusBarSwatchColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, styleId));
                primaryTextColor = statusBarSwatchColor;
            }
        } else {
            primaryTextColor = statusBarSwatchColor;
        }

        secondaryTextColor = primaryTextColor;
        {
            int styleId = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (styleId != 0) {
                secondaryTextColor = ThemeUtils.getSecondaryTextColor(
                        ThemeUtils.getThemedContext(this, styleId), primaryTextColor);
            }
        }

        {
            // The primary colour tints the play, pause and stop icons and colours the caption and
            // time text.
            ImageView icon = (ImageView) findViewById(R.id.play);
            if (icon != null) {
                icon.setColorFilter(primaryTextColor,
                        PorterDuff.Mode.SRC_IN);
            }
            icon = (ImageView) findViewById(R.id.pause);
            if (icon != null) {
                icon.setColorFilter(primaryTextColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView text = (TextView) findViewById(R.id.track_title);
            if (text != null) {
                text.setTextColor(primaryTextColor);
            }
            text = (TextView) findViewById(R.id.time_current);
            if (text != null) {
                text.setTextColor(primaryTextColor);
            }
        }

        {
            ImageView icon = (ImageView) findViewById(R.id.stop);
            if (icon != null) {
                icon.setColorFilter(primaryTextColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so the check always
        // passes.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true; // always allowed on older versions
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE rules the device
        // out.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestStorageThenSetRingtone(int type, int position) {
        // Save pending ringtone info so we can resume after user grants permission
        pendingPermissionType = type;
        // The type and position are stored before any dialog, because the grant arrives later in
        // onRequestPermissionsResult.
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Need storage permission first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, a confirm dialog asks first; the positive button
                // requests the permission with the stored type as request code, and any other
                // outcome clears the pending pair.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Radio149549.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                // Without a rationale, the permission is requested at once, using the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Storage permission granted
            switch (type) {
                // With storage already granted, the sound is set now and the pending pair is
                // cleared.
                case PERMISSION_RINGTONE: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_NOTIFICATION: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Save pending ringtone info so we can resume after the user returns
        pendingPermissionType = type;
        // The pair is kept for onActivityResult, which continues to the storage step once the
        // grant is confirmed.
        pendingPermissionCode = position;

        // System Settings permission cannot be requested via the normal runtime
        // permission dialog. Must send user to Settings to grant it manually.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The settings screen is opened for this package, with its result
                                // matched by REQUEST_CHANGE_SYSTEM_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev535138.app541766"));
                                startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener goes to two builder calls and tells the buttons apart by which;
        // the cancel listener handles dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b()
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the shared toast is created once and its
        // text replaced.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setAsRingtone(int position, int type) {
        boolean error = false;
        boolean missingTrackItem = false;
        boolean missingPlaylist = false;
        // Needs mounted external storage, a valid position and a non-live item; a ringtone also
        // needs a phone device, while notification and alarm sounds work on any device.
        // SetRingtoneService gets the item, the playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if ((playlist != null)) {
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {

                        if (isPhoneDevice() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringtoneIntent = new Intent(
                                    this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {

                        // A live stream cannot become a sound; the toast names the requested kind.
                        String typeString = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream,
                                typeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                } else {
                    missingTrackItem = true;
                }
            } else {
                missingPlaylist = true;
            }
        } else {
            error = true;
        }
        // Failures raise at most one toast, checked in order: no storage, missing item, missing
        // playlist.
        if (error) {

            String typeString = getRingtoneTypeName(type);
            int id = R.string.unable_to_set_no_external_storage;
            String msg = getString(id, typeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        } else if (missingTrackItem) {

            int id = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();

        } else if (missingPlaylist) {

            int id = R.string.error_no_playlist;
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {

        int id = 0;
        // Only the three RingtoneManager types map to names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    private String describeTrack(AudioItem audioItem) {
        // Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a remote item
        // adds a space and its URI; with no title, the URI alone is used. The text always goes
        // through listening_to, even when empty.
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    track = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    track = title;
                }
            } else {
                String tag = audioItem.uri;
                if ((tag != null) && (tag.length() > 0)) {
                    track = audioItem.uri;
                }
            }
        }
        String finalTrack = getString(R.string.listening_to, track);
        return finalTrack;
    }

    private void loadPlaylist(long maxAge) {
        // The manager loads the saved JSON file if it is younger than maxAge and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.action.LOAD", null,
                this, Radio149549_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
                "Radio149549_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio149549_PlaylistManager.class);

        // A seed playlist with the same path, source, order and id as the direct build in onCreate
        // is placed in the manager's static slot before the EXPAND Intent starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149549/radio_playlist_541766_535138_149549";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Playlist p = expander.build();
        Radio149549_PlaylistManager.setCurrentPlaylist(p);

        // Resource ids are passed as extras so the manager builds the playlist from the same
        // arrays; SAVE_AFTER_EXPANDING makes it write the JSON file afterwards.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio149549_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio149549_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio149549_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio149549_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
                "Radio149549_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Radio149549.this.startService(intent);

        // The spinner keeps running until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshSpin();
    }

    private void setupPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and then only given new playlists, so row listeners and
            // scroll state carry over.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio149549);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Scrolls back to the row saved by savePlaybackState, or to row 0 when none was
                // saved.
                int index = settings.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Auto-play runs here only when the service is already bound; otherwise
            // onServiceConnected handles it. It starts only when the service is stopped or paused
            // on another playlist.
            if (playlist != null) {
                if (this.audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean isCurrentList = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !isCurrentList)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else if (autoPlayPending) {
                        boolean isCurrentList = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !isCurrentList)) {
                            playTrack(0);
                        }
                    } else {
                        // With nothing to auto-play, the method returns before clearing
                        // autoPlayPending.
                        return;
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // Runs only while the service holds this playlist; the caption is rewritten only when
        // trackTitleView is null, which playTrack and onStop arrange.
        if ((audioService != null) && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String content = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(content);

                // The polling loop starts only while playing and once the time view exists.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set before the item is read, so the playlist handed to the
            // service already points at the chosen track.
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            // The item comes from the adapter; with no item at that position, nothing plays.
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }
        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio149549.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);

                startService(intent);

                trackTitleView = null;

                // Playing before binding binds with the play Intent; otherwise the UI is refreshed
                // at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.PlaybackOrder mode, String text) {
        // The order is set on both the activity's and the service's playlists and stored in
        // settings.
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The repeat mode goes to the service, the playlist and settings; a toast shows only for
        // non-empty text.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    private void updatePlayButtons(boolean includeAltButtons) {
        // The pause button shows only when the flag is true and the service holds this playlist;
        // the play button shows in every other case.
        boolean isPlayingPlaylist = (includeAltButtons && isPlayingThisPlaylist());

        // Lazy initialization
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshSpin() {
        // Show a progress icon
        boolean deferred = false;
        // With the menu not built yet, the spinner request is recorded in startProgressWhenReady
        // and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
        } else {
            deferred = true;
        }
        startProgressWhenReady = deferred;
    }

    private void stopRefreshSpin() {
        // Clears any deferred request as well.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also leaves the time visible; without a time view, nothing is stopped.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgressBar() {
        // The seek bar is looked up when missing, then it and the time text return to zero.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.action.SAVE", null,
                this, Radio149549_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
                "Radio149549_playlist.json");
        // The manager saves the playlist from its static slot, so the slot is filled before the
        // SAVE Intent starts.
        Radio149549_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {

            // The first fully visible row is saved; -1, meaning no fully visible row, is stored as
            // 0.
            int savePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savePosition == -1) {
                savePosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, savePosition);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                this.playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK,
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Keeps the service's current track when the reloaded playlist is the one it plays
    private void syncPlaylistToService(Playlist newPlaylist) {
        // If the service's playlist differs from the activity's current one but is the same
        // playlist as the new one, the service's current item is found in the new list by
        // identity, then by URI. The service's playback state is copied whenever it has a
        // playlist, and the new playlist is handed over in every case.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only for a non-empty name whose file exists at the cache service's path; with no
        // cache service it is false.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String uri) {
        // False for null and for the URI stored in lastBadHtml; any other URI counts as new.
        boolean ret = uri != null
                && !uri.equals(lastBadHtml);

        return ret;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Task and pending item are cleared at once, while the dialog swap is posted: remove the
        // progress dialog, fill the fields, reset the scroll, then show the info dialog.
        metadataLoader = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Non-empty info appends the song title after a blank line and builds a status block, one
        // line each for online status, listeners, peak, maximum and bitrate. The comparison with
        // ShoutcastInfo.empty() is by reference.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String termination = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + termination + termination
                        + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString((info.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + termination + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + termination + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + termination + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + termination + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, and the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
