/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a second bound AudioCacheService tracks downloads and cached files for each item. onCreate
 * builds the playlist straight from resource arrays or, when it is expandable, asks
 * Radio149588_PlaylistManager to load or expand it. The manager answers with local broadcasts that
 * swap in the new playlist, sync it to the service and redraw the list. onStart binds both
 * services and registers three receivers, and onStop unbinds and unregisters them again, so every
 * use of a service field is guarded by a null check. Playback state reaches the controls through
 * AudioServiceReceiver and updateNowPlaying, while context-menu actions cover track info dialogs,
 * sharing, downloads and setting ringtones after write-settings and storage permission checks.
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
 * Acts as its own click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateContextMenu with a
 * playlist position.
 */
public class Radio149588 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu finds it, and null
     * again whenever that method removes the item because refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * replays updateRefreshMenu when it is set, and it is saved in the instance state so a
     * recreated activity replays it too.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it from whether
     * the playlist is expandable, and it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it gates
     * the save in onStop and the reload or re-expansion in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * -1 means unset; onCreate fills it from AppInfo.getAppNameResId, and the value is handed to
     * AppInfo.getAppName whenever share text needs the app name.
     */
    int accentColor = -1;

    /**
     * Ringtone type waiting for a permission answer (1 ringtone, 2 notification, 3 alarm, matching
     * the context-menu groups); -1 means nothing is pending. It is also used as the permission
     * request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that belongs to pendingRequestCode; the two are set together and reset
     * together on every decline, cancel or completion, and onActivityResult resumes only when both
     * differ from -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Lower-cases the literal, so the result is "radio_event".
     */
    static private String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reuses one Toast instance, created with empty text on first use and retargeted through
     * setText afterwards; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Defaults to white at alpha 0xDF; applyToolbarTheme overwrites it with the toolbar theme's
     * text color or with the control color it is given.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Starts equal to iconColor in applyToolbarTheme and is then replaced by the theme's secondary
     * text color whenever the toolbar theme attribute resolves.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Last swatch color from onToolbarSwatchReady, painted as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * The activity's own playlist. It can be replaced by the service's instance when both describe
     * the same playlist, or by the manager's result after a load or expansion; it stays null until
     * onCreate builds it or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
     */
    private Playlist playlist;

    /**
     * The seek bar and the views below are looked up lazily by findViewById; onStop clears seekBar
     * and trackTitleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, even when the title view was missing. It is saved in the
     * instance state and compared with the no_track string to decide whether a stop or a late
     * title should blank the title.
     */
    private String statusText;

    /**
     * True from onServiceConnected of the playback connection until onStop unbinds or
     * onServiceDisconnected fires.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set when a bind to the playback service has been requested and cleared only in onStop, so
     * onStart does not issue a second bind while one is outstanding.
     */
    private boolean serviceStartPending = false;
    /**
     * Obtained from the binder's serviceRef; it stays set after unbinding and is dropped only in
     * onDestroy, so callers check isPlayingPlaylist or null before using it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created in onCreate, which must run before onStart registers the receivers and onStop
     * unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and which selections
     * onContextItemSelected carries out.
     */
    private boolean canRingtone = false;
    private boolean canNotification = false;
    private boolean canAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase of the blinking time label; each blinker run shows the label when true,
     * hides it when false, then flips the flag.
     */
    private boolean blinkOn = false;

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so its posts run on the main looper; dialog changes from fetch callbacks go through it.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshPlaylistView first sees both a
     * playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with the one
     * the service already holds and then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is the app's ServiceBinder, which hands out the service instance through
            // serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Title, time and buttons are refreshed at once, and a paused player of this playlist
            // also starts the blinking time label.
            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            // Needs both a playlist and a service; when the playlist is still loading,
            // refreshPlaylistView performs the auto-play check later instead.
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {

                    // When the service already holds the same playlist, the service's instance is
                    // adopted so the current index and playback state come from it, and the
                    // adapter is pointed at that instance.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist with auto-play turned off, so handing it over does not start
                    // playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist. Example: service paused on this playlist with autoPlayTrack 2 gives
                // isOurPlaylist true and canAutoPlay false, so track 2 is not started, yet the
                // request is still cleared below.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist);
                // An explicit track from the intent wins over the generic auto-play, which starts
                // at index 0; both requests are cleared whether or not they played, so each runs
                // at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last reference here; only the flag records that the
            // connection was lost.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is told which cache files to use and a PlaylistCacheTask
     * is started to reconcile each playlist item's cache record with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149588_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            // The task reaches the playlist and both services only through this field.
            playlistCacheTask.activity = Radio149588.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped together with the cache connection.
            pendingLoader = null;
        }
    };

    /**
     * Scroll offset of the track info dialog; saved in the instance state only while that dialog
     * is open and restored in onCreate, where a missing value gives 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the info dialog (id 2): filled by applyTrackInfo,
     * read by onPrepareDialog and saved in the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); null when no fetch is
     * pending. It is parceled into the instance state so a recreated activity knows a fetch was
     * under way.
     */
    AudioItem pendingItem;

    /**
     * Started while playback is paused; whenever playback prepares, resumes or stops, it is
     * stopped and the label is forced back to visible so it cannot be left hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Pulls the position from the service and reschedules itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop. A position of -1 means
     * unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setTimeText(TimeFormatter.format(millis));
                    } else {
                        seekBar.setProgress(millis);
                        setTimeText("0:00");
                    }
                    // Rescheduling hangs off the seek bar when it exists and off the time label
                    // otherwise.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        setTimeText(TimeFormatter.format(millis));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Turns AudioService broadcasts into updates of the title, time, seek bar, buttons and list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every action is dropped while the service holds a different playlist, so another
            // screen's playback cannot move this screen's controls.
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must be an exact PlaybackState name; Enum.valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is missing.
                String value = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state) {
                    // Preparing shows the pause button, resets progress to zero before the first
                    // position arrives and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last position on screen and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    // Stopped can arrive before the seek bar was ever looked up, so it is fetched
                    // here first. The title is blanked unless it is null or already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows reflect per-item playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds and defaults to 0 when absent.
                if (seekBar != null) {
                    int millis = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    setTimeText(TimeFormatter.format(millis));
                } else {
                    int millis = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(millis));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text falls back to no_track; a non-empty text is blanked
                // while the service is stopped and the title shows something other than no_track,
                // which keeps this path in line with the Stopped branch above.
                String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                // An error replaces the title only when it carries a message.
                String message = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Radio149588_PlaylistManager, which hands the playlist over through its
     * static getCurrentPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the new playlist goes to the service only if the
                // service has none or holds the same playlist as the one about to be replaced, so
                // playback of some other playlist is left running.
                boolean playAfterLoading = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Each load resets the repeat mode to OFF, while the playback order is carried
                // over from getPlaylistMode, which still reads the old playlist because the field
                // has not been replaced yet.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder mode = getPlaylistMode();

                Playlist newPlaylist = Radio149588_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = mode;

                    // syncPlaylist can copy the service's current index and playback state into
                    // the new list before the adapter is given it, and savePlaylist then persists
                    // the result.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved playlist, it is rebuilt from the
                // resource arrays by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a load, except that nothing is saved here, because the expand
                // request already asked the manager to save afterwards.
                boolean playAfterExpanding = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder mode = getPlaylistMode();

                Playlist newPlaylist = Radio149588_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = mode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (playAfterExpanding) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress is hidden whether or not an expanded playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; only the status name from the intent is
                // meant here, and PlaylistStatus.valueOf throws on a name it does not know.
                String statusText = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Only an expansion error has an effect, stopping the refresh progress;
                    // loading and saving errors are ignored here.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Second permission step after write-settings: WRITE_EXTERNAL_STORAGE. The type doubles as the
     * permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
     * notification and alarm, using pendingTrackIndex for the position.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale should be shown, a confirm dialog explains first; only its positive
            // button sends the request, while any other button or a cancel clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio149588.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes out directly and the pending pair is
                // kept until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the matching RingtoneManager type is started at once and
            // the pending pair is cleared; a type other than 1, 2 or 3 does nothing.
            switch (type) {
                case 1:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs isNonPhoneDevice to be true; notification, alarm and share
        // depend only on their flags.
        if (canRingtone && isNonPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {

        final int itemId = mi.getItemId();
        // An item id of -1 cannot be a playlist position from this menu, so the base class handles
        // it.
        if (itemId == -1)
            return super.onContextItemSelected(mi);

        // Every break below ends at the final return true, so an action that was refused still
        // counts as handled; only the default case and an item id of -1 reach the base class.
        // Groups 1 to 3 first need the write-settings grant, and requestWriteSettingsPermission
        // stores the request so onActivityResult can resume it.
        switch (mi.getGroupId()) {
            case 1:
                if (canRingtone) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (canNotification) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (canAlarm) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);

                    return true;
                }
                break;
            case 4:
                // share
                if (canShare) {
                    // Sharing sends plain text through ACTION_SEND built by formatNowPlaying; a
                    // missing playlist or item shows a toast instead and falls through to the
                    // break.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlaying = formatNowPlaying(item);
                            String text = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                    : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Track info keeps the item in pendingItem and opens the progress dialog (id 3);
            // onPrepareDialog then starts the matching fetch.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        boolean isStream = item.type.isLiveStream();
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Download is offered only for downloadable items that are not live streams; a bound
            // cache service is called directly, otherwise an explicit DOWNLOAD intent starts the
            // service with auto-play off.
            case 12:
                // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri);
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Download-then-play: a PendingIntent for AudioService's PLAY action, carrying the
            // track index, player type, playlist id, manager prefix, title and a further
            // PendingIntent that reloads the saved playlist, is handed to the cache service as its
            // auto-play intent.
            case 11:
                // download, then play once cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
                        if (downloadable) {
                            // A fresh request code keeps this PendingIntent apart from earlier
                            // ones; with an equal intent and request code, getService with flags 0
                            // returns the existing PendingIntent, whose old extras would then be
                            // used.
                            int requestCode = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String filePath = item.uri;
                            String title = item.title;

                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev535138.app541766.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemId);
                            serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                            if (cachePlaylist != null)
                                serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", cachePlaylist.id);
                            serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio149588_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);

                            Intent playlistIntent = Radio149588_PlaylistManager.createLoadIntent(Radio149588.this, "Radio149588_playlist.json");
                            // The playlist-load PendingIntent draws its own request code for the
                            // same reason.
                            PendingIntent pendingPlaylistLoad = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoad);

                            // The PLAY intent is wrapped only after all its extras are set, since
                            // the wrapped intent is what the cache service will later start.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(filePath, false, true, autoPlayIntent);
                                else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the code falls through to the
            // break.
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Deleting the cached file goes to the bound cache service directly, or otherwise
            // through an explicit DELETE intent carrying the item's URI.
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Pause and stop act only when the chosen row is the service's current item of this
            // same playlist; any other row falls through unchanged.
            case 16:
                // pause, only when the item is the current one
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // stop, only when the item is the current one
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // On the service's current item of this playlist, playback is reset as well; in both
            // branches the cache record's progress is set to 0 when the cache service is bound.
            case 18:
                // clear the item's saved progress, resetting playback if it is the current one
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    // The list is redrawn only when something changed; without an adapter the code
                    // falls through to the break and still returns true.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(mi);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands the activity's playlist to the service and asks it to start the playlist's
        // current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from whatever
            // getPlaylistMode reports.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The label is looked up lazily and the text is dropped when the layout has no time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is updated even when the title view is missing, so the saved instance state still
     * holds the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * True while the info dialog (id 2) is open; its button or a cancel clears it, and it is saved
     * so the dialog's contents can be put back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy both cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Restored from the instance state in onCreate, so a stream that already failed is still
     * skipped after recreation.
     */
    volatile String lastBadHtml;
    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 once the
     * playlist and the service are both ready, unless autoPlayTrack names a track.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Called when an info fetch completes; posting to the main handler moves the dialog switch
     * onto the main thread whatever thread calls it. The progress dialog (id 3) is removed and the
     * info dialog (id 2) shown with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoLoadTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI different from lastBadHtml, the last stream whose info request gave
     * no ShoutcastInfo. Such a stream is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be
     * another object or another screen's list, then persists it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder newMode, String message) {
        if (playlist != null)
            playlist.playbackOrder = newMode;

        Playlist cachePlaylist = null;
        if (audioService != null)
            cachePlaylist = audioService.getPlaylist();
        if (cachePlaylist != null) {
            cachePlaylist.playbackOrder = newMode;
        }

        // getPreferencesStore is a named preferences file shared across the app, unlike
        // getPreferences, which is private to this activity; commit writes synchronously.
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Updates the service first, then the activity's playlist, then stores the name under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMicroApp, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newMicroApp);

        if (playlist != null)
            playlist.repeatMode = newMicroApp;

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMicroApp.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * doInBackground runs off the main thread and only onPostExecute, back on the main thread,
     * touches views; the Boolean result says whether any cache record changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio149588 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            Playlist thisList = activity.playlist;
            // With no playlist or no bound cache service there is nothing to reconcile, so the
            // task reports no change.
            if (thisList == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return new Boolean(playlistChanged);
            }

            // QUEUED items are sent to download only while the network is connected.
            boolean autoDownload = NetworkState.isConnected();

            AudioService audioService = activity.audioService;
            if (audioService != null) {

                // The service's current item is used only when the service holds this playlist;
                // otherwise AudioItem.empty() is compared in its place.
                boolean isOurPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = isOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // isCancelled is checked on every pass so the cancel(true) from onStop ends the
                // loop early.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        // A retained item stays retained only while its file still exists.
                        if (cacheItem.retained) {
                            if (!isFileCached(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemRetained(uri, false);
                                playlistChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // keep the item while its external file still exists, otherwise reset it
                            if (isFileCached(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemRetained(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            playlistChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Example: a QUEUED record while connected is downloaded if the item is
                        // downloadable and not live; in every other case a PLAYING or STREAMING
                        // record on an item that is not the service's current one of this playlist
                        // is set to STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                activity.audioCacheService.download(item.uri);
                        } else {
                            if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isOurPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }

                    // The service's current item gets its live status whether or not a cache
                    // record existed: STREAMING or PLAYING while playing, PAUSED while paused; a
                    // stopped current item is left as it is.
                    if (isOurPlaylist && isCurrentItem) {
                        if (audioService.isPlaying()) {
                            activity.audioCacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            playlistChanged = true;
                        } else if (audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            playlistChanged = true;
                        }
                    }
                }
            } else {
                // Without a bound playback service only the retained and downloaded checks run,
                // and no playback status is touched.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.uri;

                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        // A retained item whose file is still there needs no change and is skipped
                        // before playlistChanged is set.
                        if (cacheItem.retained) {
                            if (!isFileCached(activity, cacheItem.fileName))
                                activity.audioCacheService.setItemRetained(uri, false);
                            else
                                continue;
                        } else {
                            // Records that are neither retained nor DOWNLOADED are left alone.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            // keep the item while its external file still exists, otherwise reset it
                            if (isFileCached(activity, cacheItem.fileName)) {
                                activity.audioCacheService.setItemRetained(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        playlistChanged = true;
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;

            // A cancelled task, or a pass that changed nothing, skips the redraw.
            if (!isCancelled() && playlistChanged) {
                RecyclerView rv = activity.recyclerView;
                if (rv != null) {
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private PlaylistCacheTask playlistCacheTask;

    /**
     * Resolves the record's file name through the cache service's getFilePath and checks that the
     * file exists; false when the cache service is unbound or the name is null or empty.
     */
    private static boolean isFileCached(Radio149588 activity, String uri) {
        if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
            File file = new File(activity.audioCacheService.getFilePath(uri));
            return file.exists();
        }
        return false;
    }

    /**
     * Builds an empty playlist shell (source AUTOMATIC, current order, repeat OFF) and parks it
     * with the manager before starting EXPAND with the four resource array ids, the JSON file name
     * and save-after-expanding set; the answer arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        String action = "com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.action.EXPAND";
        Context context = getApplicationContext();
        Intent intent = new Intent(action, null, context, Radio149588_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149588/radio_playlist_541766_535138_149588";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The activity's class name is the playlist id here and in onCreate's direct build, so
        // both building paths give the same id.
        expander.id = this.getClass().getName();

        Radio149588_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149588_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149588_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149588_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149588_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149588_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress now, or defers it until the options menu exists.
        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the saved JSON playlist with millis as MAX_AGE_MILLISECS; the
     * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylist(long millis) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.action.LOAD", null, this,
                Radio149588_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149588_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }

    /**
     * When the service already holds a playlist, carries its current track and playback state into
     * newPlaylist and then makes newPlaylist the service's playlist. It does nothing when the
     * service or newPlaylist is null, and returns early when the service's list neither matches
     * the activity's nor is the same playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();

            if (sp != null) {
                Playlist.prepare();
                // The comparison uses the playlist field, which every caller has already set to
                // newPlaylist before calling.
                if (!sp.matches(playlist)) {
                    if (!sp.isSamePlaylist(newPlaylist))
                        return;

                    // keep the service's current track selected in the new playlist
                    int playIndex = sp.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current; otherwise that item is looked up in newPlaylist by
                    // indexOf, then by URI. Example: the current item sat at 4 but is at 2 after
                    // reloading, so indexOf gives 2.
                    if (playIndex == -1 || !AudioItem.areSame(sp.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            if (playIndex == -1)
                                playIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            playIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playIndex))
                        newPlaylist.setCurrentIndex(playIndex);
                }
                // Playback state is copied whenever the service had a playlist, even when the two
                // lists already matched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the row savePlaybackState stored. Pending auto-play follows the same rule as
     * onServiceConnected, so whichever of the two first sees both a playlist and a service starts
     * it.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149588));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's private file, separate from the shared one returned by
        // getPreferencesStore.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is written only when the title
     * view has not been looked up yet, since later titles arrive by broadcast; a playing service
     * starts the once-a-second progress updater.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int current = audioService.getPosition();
                setTimeText(current != -1 ? TimeFormatter.format(current) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshPlaylistView to scroll
     * back to, plus the playlist's playback state name and current index; nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the activity's playlist order, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder mode = null;

        if (mode == null) {
            if (playlist != null)
                return playlist.playbackOrder;
            if (audioService != null)
                return audioService.getPlaybackOrder();
            mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog; null until that dialog is first
     * created.
     */
    private View trackInfoView;

    /**
     * Without stream info, meaning null or the very instance ShoutcastInfo.empty() returns, only
     * the item title is shown and the stream section stays empty. Artist, album and year are
     * always cleared, so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String terminator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + terminator + terminator + info.getSongTitle() : item.title;

            // One line each for online or offline (any non-zero status counts as online), current
            // and unique listeners, peak, maximum and bitrate; the song title was appended to the
            // item title after a blank line, for example "Station", blank line, "Song".
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + terminator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + terminator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + terminator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + terminator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A color of -1 means use the toolbar theme's text color; when the theme attribute does not
     * resolve, iconColor keeps its previous value. iconColor then tints play, pause and stop and
     * colors the title and time text.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // textColor starts as iconColor and is replaced by the theme's secondary color when the
        // theme resolves.
        textColor = iconColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist, so playback of another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playerActive = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playerActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playerActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, a valid position with an
     * item, not a live stream, and for TYPE_RINGTONE isNonPhoneDevice must be true. Each failed
     * check shows its own toast; only after all pass is SetRingtoneService started with the item,
     * the playlist folder and the type.
     */
    private void startRingtoneService(int position, int type) {
        AudioItem item = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Selects the position in the playlist even when nothing can be played, then needs both an
     * adapter item at that position and a service before asking the service to play it with
     * auto-play off.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updateNowPlaying, or the next setTrackTitle, look the
            // title up and write it again.
            trackTitleView = null;
            // When the connection is not bound yet, the same play intent is used to bind, and
            // onServiceConnected finishes the setup.
            if (!serviceBound) {
                serviceStartPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * From Android 6.0 (API level 23) writing system settings needs a grant the user gives in
     * Settings, which Settings.System.canWrite reports; earlier versions need no such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The check most UI paths use: a service reference whose playlist is the same playlist as this
     * activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the type and position, asks the user, and on consent opens the system
     * ACTION_MANAGE_WRITE_SETTINGS screen for this package with request code 50; onActivityResult
     * then checks again and continues into setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {

        pendingRequestCode = type;
        pendingTrackIndex = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                        .setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The given click listener tells the buttons apart by its which argument, and onCancel is
     * installed as the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .b(message)
                .a(onClick)
                .b(onClick)
                .setOnCancelListener(onCancel);

        AlertDialog dialog = builder.b();
        dialog.show();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; its
     * result code is ignored and canWriteSettings is checked instead. A grant with a pending
     * request moves on to the storage step, and a refusal clears the pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission; an empty
     * grantResults, as returned for an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared in every case, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * audio_main supplies the recycler, the music_controls stub and the content ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar with its icon when showShareAction is set and removed
     * otherwise. The result comes from the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        // Refresh stays only while refreshNeeded; when progress was requested before the menu
        // existed, it is applied now that the item is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Shows the refresh progress now, or defers it until the menu item exists.
    private void updateRefreshMenu() {
        boolean spinning;
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }
        // The flag stays true only while the request is deferred, and it is saved in the instance
        // state so recreation replays it.
        refreshSpinning = spinning;
    }

    /**
     * Also drops any deferred progress request, so a later onCreateOptionsMenu does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.a(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Cancels a running info fetch and the blinker; the services were already unbound in onStop,
     * and the reference to the playback service is dropped here.
     */
    @Override
    protected void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items this switch does not mark handled go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items change the order without a toast and leave handled false, so the
            // base class sees them too.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The scroll position and playback state are saved before the expansion replaces the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text, unless it is no_track, and appends the URI
            // of a remote current item after a space; otherwise the playlist's current item goes
            // through formatNowPlaying; an empty result falls back to listening_to with the app
            // name.
            case R.id.share:
                String categoryText = "";
                String playing = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceNowPlaying = audioService.getNowPlayingText();
                    if (serviceNowPlaying != null && serviceNowPlaying.length() > 0 &&
                            !serviceNowPlaying.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, serviceNowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (playing.length() > 0)
                            playing += " ";
                        playing += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playing = formatNowPlaying(playlist.getCurrentItem());
                }
                if (playing.length() == 0) {
                    categoryText = AppInfo.getAppName(this, accentColor);
                    playing = getString(R.string.listening_to, categoryText);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playing);

                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Builds the title followed by the present ones of artist, album and year in parentheses,
     * joined by commas. Example: title "Song", artist "Band", album "Live" and no year give "Song
     * (Band, Live)".
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // A remote item gets its URI after a space; with no title the URI alone is used,
                // and a missing item or URI leaves the text empty.
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when the text inside is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs every time a managed dialog is shown, so the info view is refilled from the trackInfo
     * fields and the progress dialog starts a new fetch each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // An empty title shows track_has_no_title; each of the artist, album, year, stream and
            // description rows hides its heading, divider line and text together when its value is
            // empty.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // post defers the scroll until the view has been laid out, so the
                                // restored offset takes effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // With no pendingItem the progress dialog is removed on a later pass of the main loop,
            // not inside onPrepareDialog itself.
            case 3:
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                Radio149588.this.removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Streams are queried for ShoutcastInfo unless this URI already failed. A failure
                // records the URI and shows the failure toast.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener2 listener = new Radio149588$15(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoLoadTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items choose AssetInfoTask for bundled assets and RemoteInfoTask
                    // for everything else; both report to the same listener built for this item.
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio149588$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoLoadTask = assetTask;
                        try {
                            String filePath = item.uri;
                            // Assets are opened under the playlist's folder when one is set; for
                            // example folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                filePath = playlist.folder + "/" + filePath;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened clears the fetch state and posts a
                            // follow-up runnable for the item instead of starting a task.
                            ioe.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Radio149588$17(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoLoadTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog and dialog 2 is the track info dialog built
     * around trackInfoView; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one; a cancel with no running task changes nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                // The info layout is inflated once per dialog creation and kept in trackInfoView
                // for onPrepareDialog; the button and the cancel listener both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int arg) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.b();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Mirrors onStart: the playlist is saved, the cache task cancelled, both services unbound and
     * the three receivers unregistered, so the next onStart can set all of it up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio149588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // serviceStartPending is cleared together with the binding, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartPending = false;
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

        // Cached views are dropped so they are found again after a restart, and any refresh
        // progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting SAVE
     * for the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.action.SAVE", null, this,
                Radio149588_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149588_playlist.json");

        Radio149588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 means no swatch color: the controls bar keeps its background, but the control colors are
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(controlColor);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the now-playing view;
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action carries the player type extra, and serviceStartPending keeps a repeated
        // onStart from binding a second time before onStop.
        if (!serviceBound && !serviceStartPending) {
            serviceStartPending = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // The filters carry CATEGORY_DEFAULT; the playlist filter also accepts PLAYLIST_SAVED,
        // which PlaylistManagerReceiver passes over without action.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev535138.app541766.Radio149588.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Does nothing until the service connects, unless audioService still holds a reference
        // from before the last onStop.
        updateNowPlaying();
    }

    /**
     * Only for expandable playlists: an EXPANDED status runs expansion again and a SAVED one
     * reloads the file with a 24-hour (86400000 ms) maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio149588_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scroll and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the pending fetch item, the failed stream, the dialog contents, the refresh flags and
     * the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is open; otherwise the key is
        // not written and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being kept for recreation; the next onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private PlaylistLoadTask pendingLoader;

    /**
     * Inflates the controls into their stub, wires play, pause and stop to onClick, and sets up
     * the list before any state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio149588_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own root id
            // instead of taking the stub's.
            stub.setInflatedId(-1);
            View infoView = stub.inflate();
            if (infoView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean infoLoadedFromCache = false;
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        boolean launchedFromNotification = false;

        // Restored state brings back the info dialog fields, the title and the refresh flags; a
        // saved pendingItem means a fetch was under way, which later shortens the load's maximum
        // age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                infoLoadedFromCache = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Example: a fresh start with AutoPlayTrack 3 sets autoPlayTrack to 3 and
            // autoPlayPending to true, and the explicit track is preferred later; after recreation
            // both stay off.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification never auto-plays, so the current playback is left alone.
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives as a broadcast; on a fresh start the refresh and expandable flags are still
        // derived from the resource arrays, and a running expansion shows refresh progress.
        if (Radio149588_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio149588_track_types,
                        R.array.Radio149588_track_files);
            }
            if (Radio149588_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio149588_track_types,
                    R.array.Radio149588_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms (24 hours), or 0 when an open info dialog or a
                // pending info fetch is being restored.
                long validityWindow = !showingTrackInfo && !infoLoadedFromCache ? 86400000L : 0L;
                loadPlaylist(validityWindow);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays and
                // shown at once, with the same id, source and repeat settings as the expansion
                // path.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149588/radio_playlist_541766_535138_149588";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio149588_track_files, R.array.Radio149588_track_titles,
                        R.array.Radio149588_track_descriptions, R.array.Radio149588_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playbackOrder = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();

                playlist = loaded.build();

                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon and text colors from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyToolbarTheme(-1);
    }

    /**
     * Loads the content ad into the same container again after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
