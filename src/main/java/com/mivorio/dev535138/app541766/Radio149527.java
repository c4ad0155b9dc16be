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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio149527 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it with AppInfo.getAppNameResId; the share fallbacks then
     * pass it to AppInfo.getAppName to put the app name in the text.
     */
    int appId = -1;

    private static boolean sEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent with the "material" key
     * can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when a real background arrives (not -1), and used as the
     * background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * Used to register and unregister the three receivers below; obtained in onCreate, so onStart
     * and onStop rely on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null, so no
     * receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * onSaveInstanceState and compared with the no_track string to decide whether a stop should
     * clear the title.
     */
    private String statusText;

    /**
     * Context menu group of a sound request waiting on a permission answer (1 ringtone, 2
     * notification, 3 alarm); -1 means no request is pending.
     */
    private int pendingRequest = -1;
    /**
     * Playlist position belonging to pendingRequest; every path that clears one clears the other,
     * and onActivityResult replays the request only when both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in onStart; the service itself is always given player type 3 by
     * this activity.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Default tint for the controls until applyToolbarColor replaces it with the toolbar text
     * color or the swatch foreground.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Starts equal to the accent color and becomes the theme's secondary text color for that
     * accent when a toolbar theme exists.
     */
    private int highlightColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; most playback actions
     * check it for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStart does not issue a second
     * bind while one is still connecting.
     */
    private boolean serviceBinding = false;

    /**
     * Set when the cache service connects; menu actions call it directly when present and
     * otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Started on each cache service connection and cancelled in onStop so it does not update rows
     * of a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
     */
    private boolean retainingConfig;

    /**
     * Display rotation recorded in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;

    /**
     * Sound type codes sent to SetRingtoneService. Their values 1, 2 and 4 differ from the context
     * menu groups 1, 2 and 3, so group 3 must be translated to ALARM_TYPE before use.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * Dialog ids for showDialog: the track info dialog and the indeterminate progress dialog shown
     * while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These flags decide which context menu entries appear and whether their selection acts;
     * ringtone, notification and alarm start off, share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Folder path given to the playlist expanders.
     */
    private final static String PLAYLIST_FOLDER = "Radio149527/radio_playlist_541766_535138_149527";
    /**
     * File name the playlist manager loads the playlist from and saves it to.
     */
    private final static String PLAYLIST_FILE = "Radio149527_playlist.json";

    /**
     * The playlist shown in the list; null until built in onCreate or delivered by the playlist
     * manager, and replaced by the service's instance when both hold the same audios.
     */
    private Playlist playlist;

    /**
     * Whether the resource playlist has to be expanded through the playlist manager; it controls
     * reloading in onRestart and saving in onStop, and survives recreation through the saved
     * state.
     */
    private boolean expandable;

    private PlaylistLoadTask playlistLoadTask;

    /**
     * Play the first track once the playlist and service are both ready; true only on a fresh
     * launch that did not come from a notification.
     */
    private boolean autoPlayFirst;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the options menu keeps the refresh item; saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh indicator was requested before the menu existed, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean startProgressWhenReady;

    private boolean showShareAction = true;

    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Track info dialog contents are kept in fields and in the saved state so the dialog can be
     * rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up and saved so a
     * recreated activity can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the dialog only
     * when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL that shouldTryStream rejects, so info for that stream is shown without querying
     * it again; volatile because it may be read and written on different threads.
     */
    volatile String lastFailedUrl;

    /**
     * Keys in the activity's private preferences for scroll position and playlist state.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // UI controls.

    private boolean blinkState = false;
    /**
     * Created during construction on the main thread, so runnables posted to it from info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Views are looked up lazily by the helpers that use them; onStop drops the title and seek bar
     * references so they are looked up again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Inflated content of the track info dialog, filled by onPrepareDialog and read by
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;

    /**
     * Each time the timer fires, the elapsed time view is shown or hidden according to blinkState,
     * which then flips; starting from false, the first tick hides the time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
        @Override
        public void run() {
            if (currentTimeView != null){
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the elapsed time once and reposts itself after 1000 ms while the service reports
     * playing, so the loop stops by itself when playback ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The service can be gone after onDestroy while a post is still queued.
            if (audioService == null){
                return;
            }
            if (seekBar != null){
                int currentPos = audioService.getPosition();
                // -1 means the service has no position; the time then reads 0:00.
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the view ties the next tick to that view's message queue.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                // Without a seek bar only the time text is updated.
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, adds the URI for remote
     * items, and wraps the result with the listening_to string. Example: title "Song", no album,
     * artist "A", year "1999" gives "Song (A, 1999)", and a remote item with URI "u" gives "Song
     * (A, 1999) u". Without a title the URI alone is used; a null item gives an empty text inside
     * the wrapper.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveMetadata = haveAlbum || haveArtist || haveYear;

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty.
                if (haveMetadata) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;

                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items get their URI after the title so a shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // Without a title the URI stands in as the text, whether or not the item is
                // remote.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to format is applied in every case, including when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request and then either asks for storage permission, with a rationale dialog
     * first when the system recommends one, or applies the sound at once if permission is already
     * granted. The permission request code is the menu group, so onRequestPermissionsResult can
     * tell which sound type was meant.
     */
    private void setAsSound(int type, int position) {
        pendingRequest = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequest holds the group passed in, so it is used
                                        // as the request code here as well.
                                        ActivityCompat.requestPermissions(Radio149527.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Declining clears the pending request so nothing is
                                        // replayed later.
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The request type is the context menu group; map it to the sound type.
            switch (type) {
                case 1: {
                    applySound(position, RINGTONE_TYPE);
                    break;
                }
                case 2: {
                    applySound(position, NOTIFICATION_TYPE);
                    break;
                }
                case 3: {
                    applySound(position, ALARM_TYPE);
                    break;
                }
                default: {
                    break;
                }
            }
            // The request is complete, so nothing remains pending.
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as its
     * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.action.LOAD", null, this, Radio149527_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Receives fetched info, possibly off the main thread. It clears the pending task and item at
     * once, then on the handler closes the progress dialog, builds the title and stream details
     * into the trackInfo fields and shows the info dialog, which onPrepareDialog fills from those
     * fields. Example: item title "Radio X" with song title "Tune" gives a title of "Radio X", two
     * line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // Shoutcast lines are built only for real info, and ShoutcastInfo.empty() is
                    // compared by reference. The stream details go below the title, separated by a
                    // blank line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline; the listener and
                        // bitrate lines follow, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // This path has no artist, album or year, so they are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; a saved offset only applies when the
                    // dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    shouldTryStream(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be
     * separate objects, stores its name under PLAYLIST_MODE in the audio preferences, and shows
     * the message when one is given; menu callers pass null to skip the toast.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes synchronously, so the order is stored before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for the repeat mode: the service is told through
     * setRepeatMode, the playlist field is set, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();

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
     * Shows a confirmation dialog for the message; callers' click listeners branch on the button
     * in which, and their cancel listeners clear the pending request.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).
                b(message).
                a(listener).
                b(listener).
                a(cancel).
                b().
                show();
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist counts
     * as the same one by isSamePlaylist; it also guarantees audioService is non-null for callers.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Shows the pause button and hides play when isPlaying is true and the service is on this
     * playlist; otherwise play is shown and pause hidden, so exactly one of them is visible when
     * both exist.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean paused = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility((View.VISIBLE));
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file
     * exists; false without a cache service or with a null or empty name.
     */
    private boolean cacheFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * False for a null URL or for the URL whose info fetch last failed, so that stream is not
     * queried again.
     */
    private boolean shouldTryStream(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the request and asks the user to open the system screen that grants WRITE_SETTINGS
     * for this package. The result comes back in onActivityResult under REQUEST_WRITE_SETTINGS,
     * which replays setAsSound with the stored group and position.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequest = type;
        pendingTrackIndex = position;

        showConfirm(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast gets the new text and
     * is shown.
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
     * -1 means no foreground color was supplied, so the accent is read from the toolbar theme's
     * text color; any other value is used as is. The highlight becomes the theme's secondary text
     * color for that accent, and play, pause, stop, title and time are tinted with the accent.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (style != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
            }
        }
        else {
            accentColor = toolbarColor;
        }
        highlightColor = accentColor;

        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (style != 0) {
            highlightColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the item at position as the given sound by starting SetRingtoneService with the item,
     * the playlist folder and the type. It stops with a long toast when external storage isn't
     * mounted, there is no playlist, the position has no item, the item is a live stream, or a
     * ringtone is requested on a device without telephony.
     */
    private void applySound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // getSoundTypeName accepts only 1, 2 and 4, so type must already be a
                        // sound type here and not a menu group.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent outService = new Intent(this, SetRingtoneService.class);

                    outService.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", currentItem);
                    outService.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    outService.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(outService);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use; if the layout has none, the call does nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Makes position current in the playlist, gives the playlist to the service and sends a play
     * intent with TRACK_INDEX. Nothing happens without an adapter item or a connected service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title again, since it
            // only sets the title when this reference is null.
            trackTitleView = null;

            // When not bound, the play intent also binds, and onServiceConnected refreshes the UI
            // once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is set even if the view can't be found, so the title survives recreation through
     * the saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps RINGTONE_TYPE, NOTIFICATION_TYPE and ALARM_TYPE to display names; any other value, such
     * as the menu group 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RINGTONE_TYPE: {
                return getString(R.string.ringtone);
            }
            case NOTIFICATION_TYPE: {
                return getString(R.string.notification_sound);
            }
            case ALARM_TYPE: {
                return getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built from the expander's settings (folder, current order, repeat off,
     * class name as id) as the manager's current playlist, then asks the manager to expand it from
     * the four resource arrays and save it afterwards. The refresh indicator runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149527_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio149527_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149527_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149527_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149527_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149527_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
     * the saved row, and then performs a pending auto-play once. Auto-play happens only while the
     * service is stopped, or paused on another playlist, so it never takes over playback of this
     * playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio149527));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // If we have a saved list position, scroll
        // to it, otherwise start at the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the playlist and the service; if the service is not connected yet,
        // onServiceConnected performs the same check.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Reset autoplay so we don't do this again if the user rotates the screen.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so there is no flag to reset.
                return;
            }
            // Reset autoplay so we don't do this again if the user rotates the screen.
            autoPlayFirst = false;
        }
    }

    /**
     * Audio settings shared under one fixed preferences name; setPlaybackOrder and setRepeatMode
     * write to it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order comes from the activity's playlist first, then from the service, and is SEQUENTIAL
     * when neither exists; the local variable starts null, so the inner block always runs.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;

        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Stores the first fully visible row (0 when there is none), and with a playlist also its
     * playback state name and current index, in the activity's private preferences; refreshAdapter
     * scrolls back to the stored row. Called from onPause and before a refresh.
     */
    private void savePosition() {
        // Remember how far we scrolled.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylistPaused() {
        // True only when the service is on this playlist and reports the Paused state; it decides
        // whether the time starts blinking.
        return audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
    }

    /**
     * From API 23 the app needs the user's WRITE_SETTINGS grant to change sounds; earlier versions
     * always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Acts on the refresh item when the menu exists; otherwise it sets startProgressWhenReady so
     * onCreateOptionsMenu calls back here once the item is available.
     */
    private void startRefreshIndicator() {
        boolean waitForMenu;

        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            waitForMenu = false;
        }
        else {
            // The menu isn't ready yet; start once it is created.
            waitForMenu = true;
        }
        startProgressWhenReady = waitForMenu;
    }

    /**
     * Clearing the flag keeps a menu built later from starting the indicator again.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the UI only while the service plays this playlist: the title is set only when no
     * title view is cached, the time shows the position or 0:00, a progress tick is scheduled
     * while playing, and the buttons follow the playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                setCurrentTime(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Sets the current playlist on the manager before sending the SAVE request, so the playlist is
     * in place when the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.action.SAVE", null, this, Radio149527_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio149527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink timer that toggles the time view while paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time visible, because the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track if possible.
    private void preservePlaylistState(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match ours but holds the same audios as the
                // new one, its current track is carried into the new playlist.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is on a different playlist, so it keeps it and receives nothing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item agrees with the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI. Example: the service is at index 3 but its current
                    // item now sits at 5 in the new list, so indexOf gives 5. An index of -1
                    // leaves the new playlist's index untouched.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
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
                // The playback state is copied so the list shows the same state the service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or shares the activity's, so the new
            // playlist always replaces it here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On connection the UI is refreshed, blinking starts if this playlist is paused, and the
     * playlists are reconciled: an empty service gets ours, and if both hold the same audios the
     * activity adopts the service's instance so both share index and state. A pending auto-play
     * then runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set before updatePlaybackUi and the reconciliation below, which read the service.
            serviceBound = true;
            updatePlaybackUi();
            if (isPlayingThisPlaylistPaused()) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // We have no or an empty playlist. Give our new playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // The service's playlist and our new one are the same audios.
                    playlist = currentPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // If we came here from a playlist item being selected, play it now. As in
                // refreshAdapter, only when the service is stopped, or paused on another playlist.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Computed after the playlist hand-over so the comparison sees the service's final
                // playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset autoplay so we don't do this again if the user rotates the screen.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    // Reset autoplay so we don't do this again if the user rotates the screen.
                    autoPlayFirst = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Marks the service unbound so a later playTrack binds again.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service gets its active file and a load request, and a CacheSyncTask
     * starts to reconcile cache states with the files on disk and with playback; disconnect clears
     * the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.requestLoad("Radio149527_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields, so its reference must be set before execute.
            cacheSyncTask.activity = Radio149527.this;
            cacheSyncTask.execute();
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu with the row position as each item id, so
     * onContextItemSelected recovers the position from getItemId. Groups match its branches: 6
     * track info, 1 ringtone (also needs telephony), 2 notification, 3 alarm, 4 share. An invalid
     * position adds nothing; a null item gets the generic header and no track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio149527_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Radio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Parent activity class names come from the activity_000_classes string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * For the write-settings screen, permission is checked again on return: if granted and a
     * request is pending, setAsSound runs again and may still ask for storage permission; if not
     * granted, the request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            default: {
                break;
            }
            case REQUEST_WRITE_SETTINGS: {
                boolean granted = canWriteSettings();

                if (granted) {
                    if (pendingRequest != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingRequest, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons: play hands the playlist to the service and starts it at the
     * current index, pause and stop go through service actions, prev and next go through the
     * service only when it plays this playlist and otherwise move the playlist's index locally,
     * shuffle toggles the order, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Send the playlist to the audio service before playing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, play starts at track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingThisPlaylist being true guarantees audioService is non-null here.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Not playing this playlist: only the highlighted track moves, and the rows are
                // redrawn to show it.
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
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

            // Only SEQUENTIAL switches to SHUFFLE; any other order switches to SEQUENTIAL.
            if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Without a playlist the mode counts as OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Handles context menu choices by group, with the item id as the row position: groups 1 to 3
     * set sounds after the write-settings check, 4 shares, 6 opens track info, and 11 to 19
     * control downloads and playback of the row. Recognized groups end by returning true even when
     * nothing happened; only id -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        String title;
        int id = item.getItemId();

        // -1 is not a row position, so the item did not come from this activity's menu.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int position = id;
        int group = item.getGroupId();
        Intent intent = null;
        AudioItem selected = null;

        switch(group) {
            case 1: {
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; storage permission is handled next
                    // inside setAsSound.
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        if (currentItem != null) {
                            title = nowPlayingText(currentItem);
                            // Falls back to the listening_to text with the app name.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            // The share text goes straight to an ACTION_SEND intent as plain text.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    selected = playlist.getItem(position);

                    if (selected != null) {
                        trackInfoItem = selected;
                        // Showing the progress dialog makes onPrepareDialog start the info fetch
                        // for trackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            default: {
                switch(group) {
                    case 11: {
                        Intent playIntent = null;

                        if (playlist != null) {
                            selected = playlist.getItem(position);
                        }
                        // Downloads the track and plays it when done. Only downloadable items that
                        // aren't live streams qualify; the play intent carries index, player type,
                        // playlist id, manager action prefix, optional title and a pending intent
                        // that reloads the playlist file.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            int playRequest = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String currentTitle = selected.title;

                            playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149527_PlaylistManager.getActionPrefix());
                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", currentTitle);
                            }
                            Intent loadIntent = Radio149527_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);

                            // Both pending intents take their request codes from
                            // RequestCodes.next().
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, playRequest, playIntent, 0);

                            if (playPending != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request is sent as a DOWNLOAD intent with autoplay
                                // extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(selected.uri, false, true, playPending);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playPending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // PendingIntent.getService returned null, so the play cannot be
                            // scheduled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            selected = playlist.getItem(position);
                        }
                        // Downloads without playing, under the same conditions as group 11.
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling works only through the bound cache service; without it the
                        // choice falls through.
                        if (playlist != null && cacheService != null) {
                            selected = playlist.getItem(position);
                            if (selected != null) {
                                cacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the selected row.
                    case 14:
                    case 15: {
                        playTrack(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    case 16: {
                        if (audioService != null && playlist != null) {
                            // Pausing applies only when the row is the current track of the
                            // playlist the service is playing.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null) {
                            // Stopping has the same condition as pausing.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 18: {
                        if (audioService != null && playlist != null) {
                            // Resets the stored progress of the row to 0; for the service's
                            // current track playback is reset too. The rows are redrawn only when
                            // something changed.
                            boolean changed = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        // Deletes the cached file of the row, through the bound cache service or
                        // else with a DELETE intent.
                        if (playlist != null) {
                            selected = playlist.getItem(position);

                            if (selected != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(selected.uri);
                                    return true;
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selected.uri);

                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        // Groups this activity doesn't handle go to the superclass.
                        return super.onContextItemSelected(item);
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, decides on auto-play, and then obtains
     * the playlist: directly from resources when it is not expandable, through the manager when it
     * is, or not at all while the manager is already busy, whose broadcast then delivers it. It
     * ends by recording the rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149527_activity_title);
        // Bind the music controls ViewStub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub must be inflated before the play, pause and stop buttons can be found
        // below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Bind playback control handlers.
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
        // RecyclerView and its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The failed stream URL is restored from the same key onSaveInstanceState writes it
            // to.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item means a fetch was in progress; gettingInfo then forces a max age of 0
            // for the playlist load.
            if (trackInfoItem != null) {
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Possibly set a track to play.
        Intent intent = getIntent();
        boolean foundIntentData = false;

        if (intent != null) {
            // Taken only on a fresh launch, so a recreation after rotation does not play the track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            foundIntentData = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch without fromNotification plays the first track once ready; a launch from
        // a notification or a recreation does not.
        autoPlayFirst = savedInstanceState == null && !foundIntentData;

        // When the manager is idle the activity decides how to get the playlist; otherwise the
        // running load or expansion will deliver it.
        if (!Radio149527_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this, R.array.Radio149527_track_types, R.array.Radio149527_track_files);
            if (expandable) {
                needRefresh = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms; the max age becomes 0 while track info is
                // being fetched or shown.
                long maxAge = !gettingInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 : 0; // 24 hours.
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built straight from the resource arrays, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio149527_track_files, R.array.Radio149527_track_titles,
                        R.array.Radio149527_track_descriptions, R.array.Radio149527_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playbackOrder = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, expandable is recomputed only on a fresh launch; after
            // recreation the saved values stand.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Radio149527_track_types, R.array.Radio149527_track_files);
                needRefresh = expandable;
            }
            // An expansion already running keeps the refresh indicator going.
            if (Radio149527_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // Volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor read the accent from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The progress dialog cancels the running fetch when the user dismisses it; the info dialog
     * holds trackInfoView, which onPrepareDialog fills each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        switch(id){
            case DIALOG_GETTING_TRACK_INFO:{
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does something only while a task is running, and clears the
                        // fetch state so it isn't restarted after recreation.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            case DIALOG_TRACK_INFO:{
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        a().
                        a(trackInfoView).
                        a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps the dialog from being refilled or shown
                                // again after a configuration change.
                                showingTrackInfo = false;
                            }
                        }).a(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialogInterface){
                                showingTrackInfo = false;
                            }
                        }).b();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the menu, pins share as an always-visible action or removes it, and keeps the
     * refresh item only when needRefresh is set; a refresh indicator requested before the menu
     * existed is started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh action is only shown for expandable playlists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task, stops the blink timer and drops the item and service references
     * before the activity goes away.
     */
    @Override
    protected void onDestroy(){
        if(infoTask != null){
            infoTask.cancel(true);
            infoTask = null;
        }
        if(blinkTimer != null){
            blinkTimer.stop();
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items set the order and still pass the item on to the superclass; repeat items are
     * handled only with a playlist; share builds its text from the service's now-playing text plus
     * a remote URI, else from the playlist's current item, else from the app name; refresh saves
     * the scroll position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackOrder playbackOrder;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setPlaybackOrder(playbackOrder, null);
                // handled stays false so the superclass also receives the shuffle item.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaybackOrder(playbackOrder, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                Intent intent = null;
                String displayText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        displayText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (displayText.length() > 0) {
                            displayText += " ";
                        }
                        displayText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    displayText = nowPlayingText(playlist.getCurrentItem());
                }
                // Example: with nothing playing and no current index, the text becomes the
                // listening_to string with the app name.
                if (displayText.length() == 0) {
                    displayText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, displayText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and playlist state whenever the activity leaves the
        // foreground.
        savePosition();

        retainingConfig = false;
    }

    /**
     * For the info dialog, each of artist, album, year, stream details and description shows its
     * heading, divider and text only when non-empty. For the progress dialog it starts the fetch
     * that fits the item, and the result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch(id){
            case DIALOG_TRACK_INFO:{
                if(showingTrackInfo && trackInfoView != null){

                    TextView titleText;
                    View view;
                    TextView detailText;

                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        view = trackInfoView.findViewById(R.id.artist_line);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoArtist);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        view = trackInfoView.findViewById(R.id.artist_line);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        view = trackInfoView.findViewById(R.id.album_line);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoAlbum);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        view = trackInfoView.findViewById(R.id.album_line);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        view = trackInfoView.findViewById(R.id.year_line);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoYear);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        view = trackInfoView.findViewById(R.id.year_line);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        view = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoShoutcast);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        view = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    detailText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        view = trackInfoView.findViewById(R.id.description_line);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoDescription);
                            detailText.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollview != null) {
                                // The scroll offset is applied in a post so it runs after the
                                // dialog's layout; it is restored only when a description is
                                // shown.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        view = trackInfoView.findViewById(R.id.description_line);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams are queried with StreamInfoTask unless their URL failed before, in
            // which case the dialog opens without stream details. Assets are read through the
            // AssetManager, and other items are fetched remotely; the task is kept in infoTask so
            // it can be cancelled.
            case DIALOG_GETTING_TRACK_INFO:{
                final AudioItem item = trackInfoItem;

                if(item != null){
                    if (item.type.isLiveStream()) {
                        if (shouldTryStream(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.DownloadListener2 listener = new Radio149527$15(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);

                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new Radio149527$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            infoTask = task;
                            try {
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;

                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    // Example: folder "music" and URI "a.mp3" give the asset path
                                    // "music/a.mp3"; a null or empty folder leaves the URI
                                    // unchanged.
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException iox) {
                                iox.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio149527$17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else{
                    // No item to query, for example after a recreation that saved none, so the
                    // progress dialog is closed with a toast.
                    if(handler != null){
                        handler.post(new Runnable(){
                            @Override
                            public void run(){
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio149527.this, R.string.no_track_selected, Toast.LENGTH_LONG).show();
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

    /**
     * Request codes 1 to 3 are the menu groups set by setAsSound; a granted first result sets the
     * matching sound for the pending position. The pending request is cleared in every case,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, ALARM_TYPE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's status decides: EXPANDED expands again, SAVED
        // reloads with a 24-hour max age, and any other status does nothing.
        if (expandable) {
            AdManager.resume();

            PlaylistStatus status = Radio149527_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours.
                loadPlaylist(maxAge);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so the two must stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(trackInfoItem != null){
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless already bound or binding, binds the
     * cache service, registers the three receivers for their broadcast actions, and updates the
     * playback UI, which does nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies after returning to the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views and stops
     * the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (expandable && !Radio149527_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Release cached view references.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Paints the controls with the swatch background when one is given, and tints them with the
     * foreground, which applyToolbarColor replaces with the theme color when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // We have the toolbar background and title text colors. Use them where needed.
        if (background != -1) {
            toolbarColor = background;

            // We have a background color, so set the player controls background.
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with repeat OFF and the current
     * order, reconcile it with the service and refresh the list; LOADED also saves it back and
     * refreshes the playback UI. NOT_LOADED starts an expansion, and ERROR stops the indicator
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachService = false;

            if ("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the new playlist to the service if it doesn't have a playlist,
                // or if it has the same playlist.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Decided against the old playlist, before it is replaced below.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        attachService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the order carries over from the old
                // playlist.
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio149527_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Preserve the current audio item.
                    preservePlaylistState(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (attachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (isPlayingThisPlaylistPaused()) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        attachService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio149527_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Preserve the current audio item.
                    preservePlaylistState(playlist);
                    refreshAdapter();

                    if (attachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum doesn't
                    // have.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);

                    switch (error) {
                        default: {
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            // Ignored.
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone outcomes are received and left without a UI response.
            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are not handled here.
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
     * controls, time and title per state and then redraws the rows; POSITION_CHANGED sets the
     * time; NOW_PLAYING_TEXT_CHANGED sets the title with the no_track placeholder when empty;
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean fromThisPlaylist = isPlayingThisPlaylist();

            if (!fromThisPlaylist) {
                // The message is from some other activity. Ignore it.
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlinking();
                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing, so the pause button is shown while the
                        // track loads.
                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPause(false);
                        // A pause leaves the time blinking until the next state change stops it.
                        startBlinking();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int progress = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");

                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, the title is cleared.
                    newText = "";
                }
                setTrackTitle(newText);
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each cached item's state in line with the
     * files on disk and with what the service plays, returning whether anything changed so
     * onPostExecute can redraw the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio149527 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean hasConnection = NetworkState.isConnected();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean playlistAlreadyActive = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    int count = activity.playlist.size();

                    if (playlistAlreadyActive) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        // Outside this playlist items are compared with AudioItem.empty(), so
                        // itemIsCurrent is false unless an item is the same as the empty one.
                        currentItem = AudioItem.empty();
                    }
                    // Cancelling an AsyncTask does not stop it, so check on every pass.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Retained items stay retained only with the cached file present.
                            // Downloaded items become retained under the same condition
                            // and otherwise go back to NONE.
                            if (cacheItem.retained) {
                                if (!activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemRetained(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemRetained(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are downloaded again only with a network connection and
                            // only when downloadable and not live streams.
                            if (hasConnection && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // The cache service thinks an item is playing that isn't current, so stop it.
                                if (!playlistAlreadyActive || !itemIsCurrent) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's cache state follows the service: streaming, playing
                        // or paused; any other service state leaves it as it was and does not
                        // count as a change.
                        if (playlistAlreadyActive && itemIsCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // No audio service.
                    int count = activity.playlist.size();

                    // Cancelling an AsyncTask does not stop it, so check on every pass.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.retained) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    // Retained with its file still present, so nothing changes.
                                    continue;
                                }
                                activity.cacheService.setItemRetained(url, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemRetained(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    // Nothing to do.
                }
            }
            // Boxed because this untyped AsyncTask returns Object; onPostExecute unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            // A cancelled task leaves the UI alone, and an unchanged pass saves a redraw.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
