/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through AudioService and cached downloads through AudioCacheService, both bound in onStart and
 * unbound in onStop. The activity sends commands to the services as startService intents. It
 * learns about state, position, now-playing text and playlist load or expand results from local
 * broadcasts, whose receivers are registered in onStart and removed in onStop. The playlist either
 * comes from the playlist manager service, which loads it from a JSON file or expands it from
 * resource arrays, or is built directly from those arrays. Auto play of a launch-intent track or
 * of track 0 waits until both the playlist and the service connection exist, whichever arrives
 * last. The context menu opens track info dialogs, sets a track as ringtone, notification or alarm
 * sound through a two-stage permission flow, and shares or downloads tracks.
 */
package com.mivorio.dev535138.app541766;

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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback. Most fields are touched on the main thread, but CacheSyncTask reads
 * playlist, audioService and audioCacheService from a background thread.
 */
public class Radio149515
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Named preferences file holding the shuffle and repeat choices; it is separate from the
     * activity-private preferences that savePlaybackState uses.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev535138.app541766.AudioActivity";
    /**
     * Shuffle and repeat values are stored as the enum's name() string, so renaming an enum
     * constant changes what is written here.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These three keys go into the activity-private preferences through savePlaybackState, and
     * refreshPlaylistAdapter reads listIndex back to restore the scroll position, defaulting to 0.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * The keys from here on are instance-state bundle keys, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Remembers a refresh animation request made before the options menu existed, so
     * onCreateOptionsMenu can start it once the menu item is found.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Passed to the shared parentChecker by isParentReachable.
     */
    private static final String REFERENCE_THEME_EVENT = "material";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share numbers with the
     * permission request codes below, but the two sets are never compared with each other.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * These request codes also serve as the type argument of setRingtoneWithPermission, and both
     * that method and onRequestPermissionsResult map each one to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int SET_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: the group picks the action in onContextItemSelected, while the item
     * id carries the track index.
     */
    private static final int ELEMENT_INFO = 6;
    private static final int ELEMENT_RINGTONE = 1;
    private static final int ELEMENT_NOTIFICATION = 2;
    private static final int ELEMENT_ALARM = 3;
    private static final int ELEMENT_SHARE = 4;

    /**
     * Group ids 11 to 19 are the download and playback actions that onContextItemSelected handles
     * alongside the five menu groups above.
     */
    private static final int ELEMENT_DOWNLOAD_AND_PLAY = 11;
    private static final int ELEMENT_DOWNLOAD = 12;
    private static final int ELEMENT_CANCEL_DOWNLOAD = 13;
    private static final int ELEMENT_RESUME = 14;
    private static final int ELEMENT_PLAY = 15;
    private static final int ELEMENT_PAUSE = 16;
    private static final int ELEMENT_STOP = 17;
    private static final int ELEMENT_PROGRESS_RESET = 18;
    private static final int ELEMENT_DELETE_DOWNLOAD = 19;

    private static boolean isRadio = true;

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text put in the track title view; it is kept even when the view is absent, survives
     * recreation through the bundle and is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; before the first connection it is null,
     * so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on every cache service connection and cancelled in onStop; its activity field must
     * be set before execute because doInBackground reads through it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured when state is saved and reapplied by
     * a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog: showTrackInfoDialog fills them and onPrepareDialog copies
     * them into the views, and an empty or null value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched: it is set before showDialog(GET_TRACK_INFO_DIALOG) and
     * cleared when the info arrives, fails or is cancelled, and a non-null value in a restored
     * bundle marks a fetch in progress.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL for which isDifferentFromLastBad returns false, which skips the stream info fetch
     * and shows the dialog with empty info.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand;
     * false means onCreate builds the playlist inline.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 to start once both playlist and service are ready;
     * retainingInstance is set during configuration retention and cleared in onPause.
     */
    private boolean autoPlayPending, retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested while refreshMenuItem is still null.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; both dialog listeners reset it, and it is saved so a
     * recreated activity can treat the dialog as being restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask cacheHelper;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate resolves the app name resource id, which the share fallback text uses.
     */
    int themeId = -1;
    /**
     * A pending ringtone request, where -1 means none: permissionRequestCode holds the request
     * type, and pendingRingtoneType holds the track index, not a ringtone type.
     */
    private int permissionRequestCode = -1, pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Replaced by applyToolbarTheme once a theme or toolbar colour is known.
     */
    private int currentColor = -536870913, tintColor = -536870913;
    /**
     * serviceBindingPending blocks a second bindService between the bind call and
     * onServiceConnected; onStop resets both flags.
     */
    private boolean serviceBound = false, serviceBindingPending = false;
    /**
     * Ringtone, notification and alarm entries start off, so onCreateContextMenu adds only the
     * info and share entries unless one of these flags is set to true.
     */
    private boolean ringtoneMenuEnabled = false, notificationMenuEnabled = false,
            alarmMenuEnabled = false, shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread, which dialog calls
     * need.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; it is cleared
     * after the first attempt so later reconnects do not replay it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The service instance is obtained through the binder's serviceRef and may
                    // come back null, so the checks below test it.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    // Runs before the playlist handover so the controls reflect whatever the
                    // service was already doing.
                    updatePlaybackUi();
                    // A service paused on this playlist makes the elapsed time blink, as the
                    // Paused broadcast does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                    if (playlist != null && audioService != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        // A service with no playlist, or an empty one, receives this activity's
                        // playlist without auto play, so binding alone starts nothing.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                        // A track index from the launch intent wins over the plain auto play of
                        // track 0. Both flags are cleared so a later reconnect does not start
                        // playback again.
                        // Auto play never interrupts other playback, as in refreshPlaylistAdapter.
                        final boolean mayAutoPlay = audioService.isStopped() ||
                                audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                        if (autoPlayTrack >= 0) {
                            if (mayAutoPlay)
                                playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                            // The early return skips the track 0 branch, so an explicit track
                            // index replaces the plain auto play.
                            return;
                        }
                        if (autoPlayPending) {
                            if (mayAutoPlay)
                                playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Only the flag is cleared; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    // The active cache file is set before the load request, and the sync task
                    // starts only after both calls.
                    audioCacheService.setActiveFile("audio_cache.dat");
                    audioCacheService.requestLoad("Radio149515_cache.dat");
                    // A fresh task per connection, since an AsyncTask instance can be executed
                    // only once.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio149515.this;
                    cacheSyncTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // cacheHelper is dropped together with the flag so nothing keeps using a
                    // disconnected cache.
                    cacheBound = false;
                    cacheHelper = null;
                }
            };

    /**
     * Each tick flips the time view: starting with blinkVisible false, the first tick hides it and
     * the second shows it again, and callers reset it to VISIBLE after stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then reschedules itself every 1000 ms only while
     * the service reports isPlaying, so it ends on its own once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known, so the time reads 0:00 and the
                    // seek bar gets the raw -1 value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored, so a row with no valid position starts nothing.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        final String event = getRadioEventName();
        final String category = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The track index is used as every menu item's id, which is how onContextItemSelected
        // finds the track again.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ELEMENT_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs hasTelephony, matching the check setRingtone makes
            // before it starts the service.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(ELEMENT_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(ELEMENT_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(ELEMENT_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(ELEMENT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the listening_to text for an item; for example, title Song, artist A, year 1999 and
     * no album give "Song (A, 1999)", and an item without details gives just "Song".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Title followed by the available details in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;
                    title = details + ")";
                }
                // For a remote item the uri follows the title after a space; title is non-empty on
                // this path, so the space is always added here.
                nowPlayingText = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri :
                        title;
            }
            else {
                // An item with no title falls back to its uri, and a null item leaves the inner
                // text empty, although getString still formats it into listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held, and otherwise starts the permission request and leaves the pending fields for the
     * result handler.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // Both fields are stored before any request, because the dialog callbacks and
        // onRequestPermissionsResult read them later.
        permissionRequestCode = type;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains the request first; only its positive
            // button asks the system, and every other outcome drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio149515.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }

                                    default: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system prompt comes straight away, and its request code
                // is the type, which onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returning here keeps the pending fields, since the request is still open.
            return;
        }
        else {
            // Permission is already held: each request type maps to its RingtoneManager type, and
            // an unknown type does nothing.
            switch (type) {
                case REQUEST_RINGTONE_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM_PERMISSION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
        }
        // The request was handled synchronously, so the pending state is cleared.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Shows an alert with the message and the two listeners; callers' click listeners switch on
     * which and treat anything other than the positive button as a refusal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(okListener)
                .b(okListener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the maximum age; the outcome comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.action.LOAD",
                null,
                this,
                Radio149515_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149515_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and can be
     * restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The view is looked up lazily and cached; onStop and playTrack clear the cache, which
        // also lets updatePlaybackUi reset the title.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Reuses one Toast, so quick repeated messages such as shuffle toggles replace the text
     * instead of queueing; null or empty messages are ignored.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service is playing this
        // playlist. Otherwise play shows. Exactly one of the two is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        // Buttons are looked up lazily because this can run from service callbacks before onCreate
        // cached them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the order to both the activity's playlist and the service's playlist, which may be
     * the same object, then persists it with a synchronous commit and shows the optional message.
     */
    private void setPlaylistShuffleMode(
            Playlist.PlaybackOrder shuffleMode,
            String message) {
        if (playlist != null)
            playlist.playbackOrder = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = shuffleMode;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service receives the mode through setRepeatMode rather than a field write, and the
     * activity playlist is updated directly; null or empty messages show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Selects a track and asks the service to play it; the current index moves even when the
     * service is not connected, but playback starts only with a connected service and an adapter
     * item at that position.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // recyclerView is set in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        if (item != null && audioService != null) {
            // The playlist is handed over first, so the play intent's TRACK_INDEX refers to this
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioServiceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);
            // Clearing the cached title view makes updatePlaybackUi reset the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If the connection was lost, binding again lets onServiceConnected refresh the
            // controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                serviceBindingPending = true;
                bindService(audioServiceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string by reusing the parameter for the resource
     * id; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type);
    }

    /**
     * The checks run in order: storage must be mounted, a playlist and item must exist, the item
     * must not be a live stream, and a ringtone needs telephony; each failure shows a long toast
     * and stops.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        final String status = Environment.getExternalStorageState();
        if (!"mounted".equals(status)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName
                            (ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The actual work is done by SetRingtoneService, which gets the item, the playlist
                // folder and the type; its broadcasts reach SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the adapter on first use or rebinds the existing one, restores the saved scroll
     * index, and then tries any pending auto play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio149515);
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The scroll index comes from the activity-private preferences that savePlaybackState
        // writes, and defaults to row 0.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int scrollPos = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPos);
        }
        // With no service yet, both auto play flags stay set and onServiceConnected acts on them
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on a different
                // playlist, so it never takes over playback of this playlist.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistsMatch)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                final boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistsMatch)
                    playTrack(0);
            }
            else
                return;
            // The flag is cleared after the attempt even when playback was not started.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
    }

    /**
     * The order comes from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder shuffleMode =
                null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.playbackOrder;
            if (audioService != null)
                return audioService.getPlaybackOrder();
            shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index, to the
     * activity-private preferences; nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as on an empty list, and is stored as row 0.
            index = index == -1 ? 0 : index;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service is not connected or no playlist exists; AudioServiceReceiver uses it
     * to ignore broadcasts about other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers have already assigned newPlaylist to the playlist field, so the
                // comparison is effectively against the new playlist.
                if (!servicePlaylist.matches(playlist)) {
                    // If the service is playing some other playlist, it is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the track the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or no longer points at its current item, the
                    // item is looked up in the new list, first as an item and then by uri; for
                    // example, a track at index 3 of the old list that sits at index 5 of the new
                    // one selects index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(track.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the new list shows the same playing or
                // paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent audioServiceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    final int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", track);
                    audioServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(audioServiceIntent);
                    final String event = getRadioEventName();
                    final String category = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent audioServiceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent audioServiceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise only the local selection moves and the list is redrawn, with nothing
                // played.
                if (isPlayingThisPlaylist()) {
                    final Intent audioServiceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent audioServiceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                    setPlaylistShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the string radio_event.
     */
    private static String getRadioEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149515_activity_title);
    }

    /**
     * Uses the shared static checker with the material theme event name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, REFERENCE_THEME_EVENT);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds an initial playlist and makes it the manager's current playlist, then asks the
     * manager service to expand it from the four resource arrays and save the result, with the
     * refresh spinner running meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio149515_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149515/radio_playlist_541766_535138_149515";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        final Playlist initialPlaylist = expander.build();
        // The playlist goes through the static setter because the intent carries only resource ids
        // and the file name.
        Radio149515_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio149515_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio149515_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio149515_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio149515_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149515_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // A PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status ERROR_EXPANDING, stops
        // this animation.
        startRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist checks the manager's status: EXPANDED expands again,
        // SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Radio149515_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(Playlist.MILLSECS_IN_1_DAY);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * pendingRingtoneType carries the track index, and only the first grant result is checked; a
     * denial does nothing beyond clearing the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Request codes outside the three ringtone types go to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Applies results from the playlist manager service to the activity's playlist, the adapter
     * and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before the playlist field is replaced, so it compares the
                // service's playlist with the old one.
                boolean sync = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF, while the order is read through getPlaylistMode before
                // the swap, which carries the old playlist's order over to the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist currentPlaylist = Radio149515_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Resumes blinking when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handover as a load, except that the playlist is not saved here and the
                // controls are not refreshed.
                boolean sync = audioService != null && (
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist currentPlaylist = Radio149515_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager has no current playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // STATUS must be a PlaylistStatus name, because valueOf throws on any other
                    // string.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls; every broadcast is dropped unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                final int player = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, because
                // valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and a steady 0:00 before audio begins.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing goes through updatePlaybackUi, which restarts the once-a-second
                        // progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and lets the elapsed time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    // Stopped resets position and time and clears the title, unless the title
                    // already reads no_track.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, any other title is blanked, so a
                // stopped player with status Song gets an empty title.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTrackTitle(title);
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error message replaces the title.
            if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reconciles cache entries for this playlist with the files on disk and with the current
     * playback state, and returns a Boolean that tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio149515 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean connected = NetworkState.isConnected();
                final AudioService audioSvc = activity.audioService;
                final AudioItem currentItem;
                final boolean isCurrentPlaylist;
                if (audioSvc != null) {
                    // Only the service's current item within this playlist can hold a playing,
                    // streaming or paused cache state.
                    isCurrentPlaylist = activity.playlist.isSamePlaylist(audioSvc.getPlaylist());
                    // Outside the service's playlist, currentItem is a placeholder, so
                    // isCurrentItem is only relied on together with isCurrentPlaylist.
                    currentItem = isCurrentPlaylist ? audioSvc.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String remoteUrl = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            final AudioCacheService audioCacheSvc = activity.audioCacheService;
                            // Only tracks that already have a cache entry are checked; other items
                            // are skipped.
                            if (audioCacheSvc.hasItem(remoteUrl)) {
                                CacheItem cacheItem = audioCacheSvc.getCacheItem(remoteUrl);
                                // A retained entry whose file is missing or unnamed loses its
                                // retained mark.
                                if (cacheItem.retained) {
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemRetained(remoteUrl, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                    if (fileExists)
                                        activity.audioCacheService.setItemRetained(remoteUrl, true);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                                remoteUrl,
                                                CacheItem.CacheState.NONE);
                                    itemChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only with a network connection,
                                // and only for downloadable items that are not live streams.
                                if (connected && status ==
                                        CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream())
                                        activity.audioCacheService.download(remoteUrl);
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isCurrentPlaylist ||
                                            !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(
                                                remoteUrl,
                                                CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist &&
                                    isCurrentItem) {
                                AudioCacheService svc = activity.audioCacheService;
                                CacheItem.CacheState newStatus;
                                if (audioSvc.isPlaying()) {
                                    if (audioSvc.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    svc.setItemStatus(remoteUrl, newStatus);
                                    itemChanged = true;
                                }
                                else if (audioSvc.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                    svc.setItemStatus(remoteUrl, newStatus);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String remoteUrl = item.uri;
                            final AudioCacheService audioCacheSvc = activity.audioCacheService;
                            if (audioCacheSvc.hasItem(remoteUrl)) {
                                CacheItem cacheItem = audioCacheSvc.getCacheItem(remoteUrl);
                                if (cacheItem.retained) {
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemRetained(remoteUrl, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                    if (fileExists)
                                        activity.audioCacheService.setItemRetained(remoteUrl, true);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                                remoteUrl,
                                                CacheItem.CacheState.NONE);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the cast and unboxing have a
            // value.
            Boolean itemChanged = (Boolean) result;
            if (!isCancelled() && itemChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Below API 23 there is no runtime check and writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package;
     * its result returns to onActivityResult with SET_WRITE_SETTINGS, and any refusal clears the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                startActivityForResult(intent, SET_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Saves the activity's playlist to the JSON file; the playlist itself is passed through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.action.SAVE",
                null,
                this,
                Radio149515_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149515_playlist.json");
        Radio149515_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and canWrite is checked again, because that check is what
        // decides; once it passes, the flow continues to the storage permission step.
        if (requestCode == SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels an in-progress info fetch and stops blinking; unbinding and receiver removal already
     * happen in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks retention; onPause sets the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is remembered for onCreateOptionsMenu.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        // Clearing the flag stops a later onCreateOptionsMenu from restarting the animation.
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, elapsed time and play or pause buttons from the service, but only while
     * it plays this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the cached view was cleared, as playTrack and onStop
                // do, so service broadcasts otherwise keep control of it.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                // The progress updater is scheduled only while playing, and it keeps rescheduling
                // itself from then on.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final Intent audioServiceIntent;
        // The stored player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The pending flag stops a second bind while the first is in flight; serviceBound covers a
        // live connection.
        if (!serviceBound && !serviceBindingPending) {
            serviceBindingPending = true;
            audioServiceIntent = new Intent(
                    "com.mivorio.dev535138.app541766.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // localBroadcastManager is set in onCreate, which runs before onStart, and each receiver
        // is created only when onStop has dropped it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149515.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Updates the controls at once when an earlier binding already left a service reference.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Radio149515_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149515_activity_title);

        // Inflates the radio controls into the stub; NO_ID makes the inflated root keep the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View v = stub.inflate();

            if (v == null)
                stub.setVisibility(View.GONE);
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

        // The list view must exist in audio_main, since it is used here and by playTrack without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppInfo.getAppNameResId(this);

        boolean restoringInstance = savedInstanceState != null;
        // Set when the track info dialog was showing or being fetched before the restart
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored status is shown right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Launch-intent auto play applies only to a fresh start; for example, AutoPlayTrack 2
            // plays track 2 once both the playlist and the service are ready, unless the service
            // is busy.
            autoPlayTrack = restoringInstance ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 auto play needs a fresh start that did not come from a notification.
        autoPlayPending = !restoringInstance && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from the saved file, and a
        // fixed one is built from the resource arrays and shown at once.
        if (!Radio149515_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio149515_track_types,
                    R.array.Radio149515_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while the track info dialog is being restored, and one day
                // otherwise.
                loadPlaylist(
                    !showingTrackInfo && !restoringTrackInfo ? Playlist.MILLSECS_IN_1_DAY : 0L);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149515/radio_playlist_541766_535138_149515";
                final Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                    R.array.Radio149515_track_files,
                    R.array.Radio149515_track_titles,
                    R.array.Radio149515_track_descriptions,
                    R.array.Radio149515_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.playbackOrder = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already busy: a restored instance keeps its saved flags, and the
            // pending broadcast delivers the playlist later.
            if (!restoringInstance) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio149515_track_types,
                        R.array.Radio149515_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio149515_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    /**
     * -1 means the colour comes from the toolbar theme attribute; when that attribute is missing,
     * currentColor keeps its earlier value.
     */
    private void applyToolbarTheme(int newToolbarColor) {
        if (newToolbarColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                newToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                currentColor = newToolbarColor;
            }
        }
        else
            currentColor = newToolbarColor;
        // tintColor starts equal to currentColor and becomes the theme's secondary text colour
        // when the theme is found.
        tintColor = currentColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0)
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), currentColor);

        // The play, pause and stop icons and both text views are all tinted with currentColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

        TextView infoView = (TextView) findViewById(R.id.track_title);
        if (infoView != null)
            infoView.setTextColor(currentColor);

        TextView durationView = (TextView) findViewById(R.id.time_current);
        if (durationView != null)
            durationView.setTextColor(currentColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch colour of -1 means none, so only the title colour is applied; a -1 title colour
        // also falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll and playback state are saved on every pause, so refreshPlaylistAdapter can
        // restore them.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills the track info dialog from the trackInfo fields each time it is shown, or starts the
     * fetch for the get-info progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dlgId, Dialog dlg) {
        super.onPrepareDialog(dlgId, dlg);
        switch (dlgId) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // A null or empty title falls back to the track_has_no_title string.
                        title = title == null || title.length() <= 0 ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle;
                        titleText.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only for a non-empty
                    // value; for example, an empty artist hides all three artist views.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case GET_TRACK_INFO_DIALOG: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream gets a stream info fetch unless its URL equals lastBadUrl,
                        // in which case the dialog opens with empty info straight away.
                        if (isDifferentFromLastBad(item.uri)) {
                            gettingTrackItem = item;
                            final StreamInfoTask.DownloadListener2 listener = new Radio149515$15(this, item);
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                    else {
                        gettingTrackItem = item;
                        final TrackInfoCallback fileInfoListener = new Radio149515$16(this, item);
                        // Asset tracks are read through a file descriptor from the app's assets,
                        // and other tracks through RemoteInfoTask with the uri.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                            trackInfoTask = assetTask;
                            String folder = playlist != null ? playlist.folder : null;
                            String fileName = item.uri;
                            // The asset path joins folder and uri, so folder audio and uri a.mp3
                            // give audio/a.mp3, while a null or empty folder leaves a.mp3.
                            String filePath = folder == null || "".equals(folder) ? fileName :
                                    folder + "/" + fileName;
                            try {
                                assetTask.execute(getAssets().openFd(filePath));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Radio149515$17(this, item));
                            }
                        }
                        else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(fileInfoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item there is nothing to fetch; the removal is posted so it runs
                    // after the current showDialog call has finished.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                }
                break;
            }
        }
    }

    /**
     * A null URL counts as not different, so no fetch starts for it.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the main thread, where the
     * progress dialog is removed and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    final String newline = System.getProperty("line.separator");
                    if (result != null && result != ShoutcastInfo.empty()) {
                        // A non-empty song title is added after a blank line, so title X with song
                        // Y reads X, a blank line, then Y.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + newline + newline + result.getSongTitle() :
                                item.title;
                        String status =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newline;
                        status += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                                newline;
                        status += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) +
                                newline;
                        status += getString(R.string.metadata_max_listeners,
                                result.maxListeners) +
                                newline;
                        status += getString(R.string.metadata_bitrate,
                                result.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The stream and track paths leave artist, album and year empty, so those
                    // sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, where onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .b();
            }

            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes the dialog, so the next showDialog builds and prepares a new
                // one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists, and a remembered animation
        // request starts as soon as the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The current-track item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                StringBuilder builder = new StringBuilder();
                // Share text comes from the service's now-playing text and remote uri when it has
                // a track, otherwise from the playlist's current item, and falls back to
                // listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                        builder.append(getString(R.string.listening_to, trackName));
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            final String url = audioItem.uri;
                            if (builder.length() > 0)
                                builder.append(" ");
                            builder.append(url);
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                        builder.append(buildNowPlayingText(playlist.getCurrentItem()));
                }
                String message = builder.toString();
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Refresh saves scroll and playback state first, then rebuilds the playlist from
                // the resource arrays.
                savePlaybackState();
                expandPlaylist();
                final String event = getRadioEventName();
                final String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on: {
                setPlaylistShuffleMode(
                        Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistShuffleMode(
                        Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }

            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent audioServiceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }
        // Unhandled items go to the base class, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // An id of -1 carries no track index, so the base class handles it.
        if (id == -1)
            return super.onContextItemSelected(item);
        final int group = item.getGroupId();
        switch (group) {
            case ELEMENT_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem =
                            playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog, which reads
                        // gettingTrackItem.
                        gettingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }

            case ELEMENT_RINGTONE: {
                // Setting a sound needs permission to write settings first, then storage
                // permission, each of which may open its own prompt.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, id);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, id);
                }
                return true;
            }

            case ELEMENT_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, id);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, id);
                }
                return true;
            }

            case ELEMENT_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, id);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, id);
                }
                return true;
            }

            case ELEMENT_SHARE: {
                if (shareMenuEnabled) {
                    int errorMessageId = 0;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // The fallback text names the app when the built text is empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else
                            errorMessageId = R.string.error_could_not_get_selected_item;
                    } else
                        errorMessageId = R.string.error_no_playlist;
                    if (errorMessageId != 0)
                        Toast.makeText(this,
                                errorMessageId, Toast.LENGTH_LONG).show();
                    else
                        startActivity(shareIntent);
                }
                return true;
            }

            case ELEMENT_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream()) {
                        // Each pending intent gets a fresh request code; otherwise a second
                        // download-and-play would reuse the first pending intent and its extras,
                        // since extras do not make pending intents distinct.
                        final int requestCode = RequestCodes.next();
                        final Playlist targetPlaylist = playlist;
                        final String title = downloadItem.title;
                        // Starts playback once the download has finished
                        final Intent launchIntent = new Intent(
                            "com.mivorio.dev535138.app541766.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        launchIntent.putExtra(
                            "com.mivorio.dev535138.app541766.extra.TRACK_INDEX", id);
                        launchIntent.putExtra(
                            "com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if (targetPlaylist != null)
                            launchIntent.putExtra(
                                "com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
                                targetPlaylist.id);
                        launchIntent.putExtra(
                            "com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio149515_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            launchIntent.putExtra(
                                "com.mivorio.dev535138.app541766.extra.TITLE", title);
                        // The load pending intent lets the service reload this playlist's file
                        // before the play request uses its index.
                        final Intent loadIntent =
                            Radio149515_PlaylistManager.createLoadIntent(this,
                                "Radio149515_playlist.json");
                        final PendingIntent loadPendingIntent =
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        launchIntent.putExtra(
                            "com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);
                        final PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, launchIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download directly; otherwise a DOWNLOAD
                        // intent carries the uri, the auto play flag and the pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    downloadItem.uri, false, true, pendingIntent);
                        }
                        else {
                            final Intent svcIntent =
                                new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra(
                                "com.mivorio.dev535138.app541766.extra.FROM_URI", downloadItem.uri);
                            svcIntent.putExtra(
                                "com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                            svcIntent.putExtra(
                                "com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService(svcIntent);
                        }
                        final String event = getRadioEventName();
                        final String category = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case ELEMENT_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream()) {
                        // A plain download goes to the bound service, or falls back to an intent
                        // with auto play off.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                            return true;
                        }
                        final Intent svcIntent =
                            new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra(
                            "com.mivorio.dev535138.app541766.extra.FROM_URI", downloadItem.uri);
                        svcIntent.putExtra(
                            "com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                        startService(svcIntent);
                        return true;
                    }
                }
                return true;
            }

            case ELEMENT_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service, and does nothing otherwise.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null)
                        audioCacheService.cancelDownload(downloadItem.uri);
                }
                return true;
            }

            case ELEMENT_RESUME:
            case ELEMENT_PLAY: {
                playTrack(id);
                final String event = getRadioEventName();
                final String category = getActivityTitleForAnalytics();
                return true;
            }

            case ELEMENT_PAUSE: {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent audioServiceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                return true;
            }

            case ELEMENT_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent audioServiceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioServiceIntent);
                }
                return true;
            }

            case ELEMENT_PROGRESS_RESET: {
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // For the current track, playback is reset as well as the cached progress; any
                    // other track only has its cached progress zeroed, which needs a bound cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(
                                    playlist.getUri(id), 0);
                        progressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(id), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case ELEMENT_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null) {
                        // Deletion goes to the bound cache service, or otherwise falls back to a
                        // DELETE intent carrying the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(downloadItem.uri);
                            return true;
                        }
                        final Intent svcIntent =
                            new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra(
                            "com.mivorio.dev535138.app541766.extra.FROM_URI", downloadItem.uri);
                        startService(svcIntent);
                    }
                }
                return true;
            }

            // Unknown groups go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
    }
}
