package com.mivorio.dev535138.app541766;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Receives clicks from the play, pause, stop, previous, next, shuffle and repeat controls through
 * onClick, and row clicks and row context menus from PlaylistAdapter through onItemClick and
 * onCreateContextMenu.
 */
public class Radio149560 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // member variables

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Vibrant swatch colour received in onToolbarSwatchReady and painted behind the music
     * controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved in instance state and restored in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameResId. It is used only to name
     * the app in fallback share text.
     */
    int appIndex = -1;

    /**
     * Taken from the binder's serviceRef when the playback connection comes up, so it can be null
     * if that reference is already empty. Most playback paths check it before use.
     * onServiceDisconnected and onStop leave it set; only onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True while cacheConnection is bound; onStart binds only when it is false and onStop unbinds
     * only when it is true.
     */
    private boolean cacheConnected;
    /**
     * Set on connection. When it is null, the context-menu cache actions fall back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A new task is created on every cache connection, because an AsyncTask can run only once.
     * onStop cancels it so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog. It is null until that
     * dialog is first created, so the fill and scroll-save code both check it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, onCreate restores it, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, shoutcast and description texts shown in dialog 2. They are
     * saved and restored one by one so the dialog can be rebuilt after recreation, and an empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is non-null only between the menu
     * choice and the fetch result, and it is saved under "GettingTrackInfo" so a recreated
     * activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task currently running for the info dialog. Cancelling dialog 3 or destroying the
     * activity cancels it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URL that isNewHtml treats as already seen. A live stream whose URL equals it skips the
     * stream fetch and shows empty shoutcast details. It is restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays can be expanded by the playlist manager. It gates the refresh
     * action, saving in onStop and re-loading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from the notification. The first of
     * onServiceConnected or updateList that can act on it plays track 0 and then clears it.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null when the menu has not been built yet or has no
     * refresh action. startRefreshProgress and stopRefreshProgress check it before touching the
     * action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable in onCreate and restored from instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. onCreate's load path and
     * onSaveInstanceState read it, and either dismiss listener of dialog 2 clears it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the list shows. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;

    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Request type and row index saved while a permission dialog or the write-settings screen is
     * open. Both go back to -1 when the request finishes, is refused or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Colours used before applyColorScheme runs. After that, onCreate and onToolbarSwatchReady
     * overwrite them.
     */
    private int accentColor = 0xDFFFFFFF;
    private int controlColor = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback. serviceBinding marks a bind already
     * requested, so onStart does not call bindService a second time while the first bind is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu. As declared, only share is on, so onCreateContextMenu
     * adds the ringtone, notification and alarm entries only if these flags are changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking elapsed-time view. blinkTimer flips it on each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created when the activity object is constructed, so runnables posted to it run on the main
     * thread. showTrackInfo and onPrepareDialog post their view work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra on a fresh launch; -1 means
     * none. Whichever of onServiceConnected or updateList first sees a service clears it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, used both by onStart's START bind and by playTrack's bind when
     * the screen was not yet bound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceRef, so audioService can be null here.
            // Every use below checks it again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Brings the title, elapsed time and play/pause buttons up to date with whatever the
            // service was already doing before this screen bound.
            refreshPlayback();

            // A paused track on this playlist resumes the blinking time display, the same as a
            // Paused state broadcast would.
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no list yet, it gets this screen's playlist, but autoplay
                // stays off so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested through the launch intent wins over the play-first default.
                // Both flags are cleared after use so autoplay fires at most once per launch, even
                // if the service is rebound later. As in updateList, it starts only when the
                // service is stopped, or paused on a different playlist.
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or (paused and on another
                // list)". For example, when the service is paused on this same playlist, nothing
                // is started and the user's paused track is kept.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isServicePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps its last reference, and the next onStart
            // binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // As with the playback connection, the service comes from the binder's serviceRef.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            // The active cache file is set before the load request, so that the load reads the
            // record file named for this screen and not some other screen's records.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149560_cache.dat");
            // CacheSyncTask reads activity.playlist and activity.audioCacheService from a
            // background thread. It must be started only after audioCacheService has been assigned
            // above, or its null check skips the whole pass.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio149560.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // A lost cache connection also drops any playlist load task reference.
            playlistLoadTask = null;
        }
    };

    // toggles the elapsed time view on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The visibility is applied first and the flag is flipped after it. Starting from
            // false, the first tick hides the time, the second shows it, and so on, which gives
            // the blink while paused.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and reschedules itself with postDelayed. It
     * stops as soon as isPlaying is false, and refreshPlayback or a Playing broadcast starts it
     * again.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            int currentPos = 0;

            if (audioService != null) {
                if (seekBar != null) {
                    currentPos = audioService.getPosition();
                    // A position of -1 means the service has no position, so the text falls back
                    // to "0:00" instead of being formatted.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    // With no seek bar in this layout, only the time text is updated, and the next
                    // tick is posted on the time view.
                    currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeCurrent(TimeFormatter.format(currentPos));
                    } else {
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };


    // methods

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149560_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gives "radio_event": the literal is lowercased and then given the "_event" suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text as "title (album, artist, year)". Missing parts are dropped with their
     * commas, and remote items also get their URI after a space. For example, title "Song", no
     * album, artist "Band" and year "1999" give "Song (Band, 1999)". Without a title, only the URI
     * is used, or "" if that is empty. The result always goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        String album = "", artist = "", year = "";
        boolean hasTrack, hasArtist, hasAlbum, hasYear;

        if (audioItem != null) {
            trackTitle = audioItem.title;
            hasTrack = trackTitle != null && trackTitle.length() > 0;
            if (hasTrack) {
                album = audioItem.album;
                hasAlbum = album != null && album.length() > 0;
                artist = audioItem.artist;
                hasArtist = artist != null && artist.length() > 0;
                year = audioItem.year;
                hasYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one detail exists, so a bare title
                // never gets an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Only remote items get their link appended, so assets never expose an internal
                // path in shared text.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                trackTitle = audioItem.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = audioItem.uri;
                }
            }
        } else {
            trackTitle = "";
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Runs a ringtone, notification or alarm request once storage write access is held. The type
     * and row are stored first, because both the rationale dialog and the system permission prompt
     * return later through callbacks.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A previously refused permission first shows an explanation. Only the positive
                // button goes on to the system prompt; any other button or a cancel drops the
                // pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the request type itself (1, 2 or 3),
                                        // which is how onRequestPermissionsResult knows which
                                        // sound to set.
                                        ActivityCompat.requestPermissions(Radio149560.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface interface1) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Request types map to sound types 1→1, 2→2 and 3→4. Type 3 becomes 4, which
            // getSoundTypeName names the alarm sound. Any other type sets nothing.
            switch (requestType) {
                case 1:
                    setSound(trackIndex, 1);
                    break;
                case 2:
                    setSound(trackIndex, 2);
                    break;
                case 3:
                    setSound(trackIndex, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.action.LOAD",
                null, this, Radio149560_PlaylistManager.class);
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149560_playlist.json");
        i.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Called by the info fetch callbacks with the result. The in-flight fields are cleared at
     * once, so a late cancel has nothing to act on. The view work is posted to the main-thread
     * handler, because the caller may not be on that thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the "getting track info" progress dialog, so that the
                    // next request creates it fresh through onCreateDialog.
                    removeDialog(3);

                    String trackTitle;
                    String shoutcast = "";

                    // The check against ShoutcastInfo.empty() is by reference, so only that exact
                    // placeholder object counts as "no stream data".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String rn = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // A stream song title is put under the item title after a blank line.
                            // For example, "Jazz FM", a blank line, then "Artist - Song".
                            trackTitle = audioItem.title + rn + rn + shoutcastInfo.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        String status;
                        // Any non-zero status counts as online; 0 is shown as offline.
                        if (shoutcastInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        sb.append(status);
                        sb.append(rn);
                        sb.append(getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        sb.append(rn);
                        sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        sb.append(rn);
                        sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        sb.append(rn);
                        sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));

                        shoutcast = sb.toString();
                    } else {
                        trackTitle = audioItem.title;
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked for every result, so onPrepareDialog
                    // hides those sections, and the scroll position starts again at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows dialog 2. onPrepareDialog then copies the fields set above into
                    // trackInfoView.
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is shown. "Playing" counts only when the service is playing
     * this screen's list, so a list playing on another screen still shows play here. Views are
     * looked up on first use.
     */
    private void setPlayButtonsVisible(boolean playing) {
        playing = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL counts as not new. So does the URL stored in lastBadHtml, and the stream branch
     * of onPrepareDialog then shows empty stream details instead of fetching again.
     */
    private boolean isNewHtml(String url) {
        // compares with the last url that failed
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used when the app lacks the system write-settings right needed for a sound change. The
     * positive button opens the system settings screen for this package with request code 50, and
     * onActivityResult then retries through setSoundWithPermission.
     */
    private void requestWriteSettings(final int settType, int trackIndex) {
        pendingRequestType = settType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                settIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                startActivityForResult( settIntent, 50 );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface interface1) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Builds and shows the rationale dialog. The callers' listeners reset the pending request for
     * any button other than BUTTON_POSITIVE and on cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b()
                .show();
    }

    /**
     * Null or empty messages are ignored. The first call creates the shared Toast and later calls
     * only change its text and show it again.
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
     * A named preference file, separate from getPreferences(MODE_PRIVATE). It holds PLAYLIST_MODE
     * and REPEAT_MODE, while the activity's own preferences hold the list position and player
     * state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the order to the screen's list and to the service's list, which may be the same
     * object. It then saves the enum name and shows the optional message. commit writes
     * synchronously, so the value is stored before the method returns.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through its setRepeatMode call, while the screen's list field is written
     * directly. The mode is saved under REPEAT_MODE as its enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * statusText is updated even when the view is missing, so the text survives into instance
     * state and is shown again in onCreate.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }


    private void setTimeCurrent(String message) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    /**
     * Paints play, pause, stop and the two texts with accentColor. An argument of -1 takes the
     * toolbar theme's text colour. If the theme attribute is missing, accentColor keeps its
     * previous value, which starts as the field default.
     */
    private void applyColorScheme(int swatchColor) {
        // -1 means: take the color from the toolbar theme
        if (swatchColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }

        controlColor = accentColor;
        // controlColor is a secondary text colour from the toolbar theme, based on accentColor.
        // When no theme is found it stays equal to accentColor.
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            controlColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }

        // Play button
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Now playing TextView and time textview
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Stop button
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist and index are valid,
     * and that the item is not a live stream. A ringtone also needs a phone radio. It then hands
     * the item, its folder and the sound type to SetRingtoneService, which reports back through
     * the RINGTONE_SET and ERROR broadcasts.
     */
    private void setSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams have no file to copy, so the refusal message names the kind of
                    // sound through getSoundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        int messageId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(messageId, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            int messageId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(messageId, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Moves the list's cursor and then asks the adapter for the row at the same index, so the
     * adapter must show this playlist in the same order. If no item is found or no service is
     * bound, nothing plays, but the cursor has already moved.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            // send the whole playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
            startService(audioIntent);

            // refreshPlayback writes the title only when trackTitleView is null. Clearing it here
            // makes the next refresh show the new track's text.
            trackTitleView = null;

            // The first play on an unbound screen also binds, and the connection callback then
            // refreshes the controls. An already bound screen refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * Gives the display name used in refusal messages. Only 1, 2 and 4 are valid; any other value
     * throws IllegalArgumentException, so new sound types must be added here too.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            case 1:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays and save it to
     * the JSON file. An empty list with this screen's id and current order is set as the manager's
     * current playlist first. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio149560_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149560/radio_playlist_541766_535138_149560";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio149560_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio149560_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio149560_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio149560_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio149560_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149560_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new list, then scrolls back to
     * the row saved by savePosition. If the service is already bound, it also runs the pending
     * autoplay using the same rule as onServiceConnected. Without a service, autoplay waits for
     * the connection.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio149560));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track takes precedence. For example, "AutoPlayTrack" = 3 with a stopped
            // service plays row 3, and both autoplay flags are then cleared.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending, the method leaves here, and autoPlayFirst is already
                // false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * This returns the playlist's order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and with it the list's
     * state name and current index. These go to the activity's private preferences, which
     * updateList reads on the next build.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The screen counts as driving playback only when a service is bound and its list is the same
     * playlist by isSamePlaylist. Most controls and the whole AudioServiceReceiver depend on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * If the menu does not exist yet, the spinner request is recorded and onCreateOptionsMenu
     * starts it later. This is how a refresh started in onCreate is still shown.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears any deferred request, so a menu built later does not start a spinner for work
     * that has already finished.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless this screen's list is the one playing. The title is written only when
     * trackTitleView is null, that is after playTrack, after onStop, or on the first refresh. The
     * one-second time updates start only while the service is playing.
     */
    private void refreshPlayback() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                setTimeCurrent(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(timeUpdater, 1000);
                }
            } else {
                setTimeCurrent("0:00");
            }
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored as the manager's current playlist before the SAVE intent goes out, so
     * the service finds the list to write when it handles the intent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.action.SAVE",
                null, this, Radio149560_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149560_playlist.json");
        Radio149560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the service, keeping the current track and state if it is the same list
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service list, the new list is just handed over. When the service plays another
        // list, the method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index search below runs only when the service's list does not match the
                // screen's previous playlist field, so the current track has to be found again in
                // the new list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // try to find the current track item to reset index
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the item is searched in the new list first
                    // by identity and then by URI, and -1 is left when both fail.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // preserve state in the new list
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list always replaces the service's list here, whether or not an index was
            // recovered.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as the no-position value from RecyclerView, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches each control by view id. Play, pause and stop send intents to the bound service.
     * Previous and next go to the service only while it plays this list; otherwise they just move
     * this list's cursor and redraw. Shuffle and repeat change and save the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // send the whole playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent. Otherwise the list's current index is sent,
                // so play resumes at the highlighted row.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                audioIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                audioIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);

                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                // When the service is not playing this list, previous only moves the cursor and
                // refreshes the rows, so the highlight changes without starting sound.
                boolean listUpdated = false;
                if (playlist != null) {
                    playlist.previous();
                    listUpdated = true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (listUpdated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent audioIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                boolean listUpdated = false;
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    listUpdated = true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (listUpdated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder order = getPlaybackOrder();
            if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode counts
            // as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message = "";
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
            }
        }
    }

    /**
     * The row index becomes each entry's item id and the group id selects the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same numbers.
     * An invalid index shows no menu at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int soundIndex) {
        if (playlist == null || !playlist.isValidIndex(soundIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(soundIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, soundIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, the same check setSound repeats before
        // starting the service.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, soundIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, soundIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, soundIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, soundIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row index set by
     * onCreateContextMenu. An id of -1 and unknown groups go to the base class. Groups that are
     * disabled break out of the switch and are still reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows progress dialog 3. The fetch itself starts in
        // onPrepareDialog, which runs again if the dialog is shown after recreation.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // A sound change needs both the system write-settings right and storage
                    // access. Without the first, the settings screen is requested, and
                    // onActivityResult continues from the pending fields.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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
            // Download-then-play. The play intent carries the row, this list's id, the manager's
            // action prefix and a pending load intent, so the service can rebuild the list when
            // the download finishes. Each pending intent gets its own code from
            // RequestCodes.next(), so they stay distinct.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio149560_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio149560_PlaylistManager.createLoadIntent(this,
                                "Radio149560_playlist.json");
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent with autoplay and the pending play intent
                            // as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Plain download without autoplay; items that cannot be downloaded and live streams
            // are ignored, but the selection still counts as handled.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback for this
                // group.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the selected row is the current track of the list the
            // service is playing. A pause or stop for any other row is dropped but still reported
            // as handled.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Clears the saved progress of a row. The current playing row also has its playback
            // reset. Other rows need the cache service, and the rows are redrawn only when
            // something was cleared.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a rebuild in updateList returns to the
        // same place.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills the dialog each time it is shown. Dialog 2 copies the trackInfo fields into
     * trackInfoView and hides each section whose text is empty. Dialog 3 starts the fetch that
     * ends in showTrackInfo, and the fetch is chosen by item kind: live stream, bundled asset, or
     * remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        String title = trackInfoTitle;
                        // A missing title is shown as the track_has_no_title string, so the title
                        // row itself is never hidden.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        v.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling right away would be limited by the old content
                                // height.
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
            case 3:
                if (pendingTrackItem != null) {
                    AudioItem audioItem = pendingTrackItem;
                    boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        // A stream whose URL equals lastBadHtml shows the dialog at once with
                        // empty stream details, without another network fetch.
                        if (!isNewHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                            break;
                        }
                        pendingTrackItem = audioItem;
                        StreamInfoTask.DownloadListener2 callback = new Radio149560$15(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback callback = new Radio149560$16(this, audioItem);
                        // Asset paths are opened relative to the playlist folder when one is set.
                        // For example, folder "radio" and uri "a.mp3" give "radio/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio149560$17(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example when the dialog is restored with nothing
                    // to fetch, the error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the fetch in progress, the track info dialog and its live scroll offset, the
        // spinner flags and the status text, under the keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the view at save time, so the dialog reopens
                // where the user left it.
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

        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);

            bindService(i, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager created in onCreate, which is
        // why that assignment must come before the first onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start this usually does nothing, because the service connects later and
        // refreshes the controls itself.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop, unless the manager is already writing it.
        if (playlistExpandable && !Radio149560_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // The sync task is cancelled before the cache service is unbound, so its loop stops at the
        // next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the service
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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

        // Dropping cached views makes refreshPlayback and the state handlers look them up again. A
        // null trackTitleView also makes the next refresh rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears a deferred spinner request, so a menu rebuilt after restart does not show a
        // stale spinner.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not post dialog work to a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request type from setSoundWithPermission. Code 3 sets sound type
        // 4, matching the direct path.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(pendingTrackIndex, 1);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(pendingTrackIndex, 2);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setSound(pendingTrackIndex, 4);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields are cleared after every result, granted or not, and also for codes
        // handled by the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettings. If the right was granted and a request is
        // still pending, the request continues into the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before Android 6.0 there is no write-settings grant to check, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // If no TelephonyManager is available, the device is assumed to have a phone radio, and
        // ringtone entries stay available.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Share is shown as a toolbar action or removed, depending on showShareAction. Refresh is kept
     * only when the list can be expanded, and a spinner request made before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem mi2 = menu.findItem(R.id.share);
            if (mi2 != null) {
                mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi2 != null) {
                    mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi2.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items not marked as processed, which includes the two shuffle
     * items, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemProcessed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                itemProcessed = true;
            // Stop counts as processed even without a service, so the base class never sees it.
            break;
            case R.id.goto_current_track:
                Toast.makeText(Radio149560.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemProcessed = true;
                break;
            // Repeat items count as processed only when a playlist exists. Otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                boolean shareTextUpdated = false;
                // The share text comes from the service's now-playing text unless that text is the
                // no_track string, with the link added for remote items. Without a service track
                // it comes from the playlist's current item. If both are empty, it falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                        shareTextUpdated = true;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareTextUpdated) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, appIndex);
                    shareText = getString(R.string.listening_to, appTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                itemProcessed = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // The position is saved before the list is rebuilt, so updateList scrolls back to
                // the same row after expansion.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemProcessed = true;
                break;
        }
        if (!itemProcessed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list checks the manager's stored status: EXPANDED triggers a
        // new expansion, and SAVED reloads the JSON with a 86400000 ms (24 hour) age limit.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio149560_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays set until the next onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149560_activity_title);

        // The radio controls layout is inflated into the stub. NO_ID keeps the stub's own id on
        // the inflated view, so it can be found later by R.id.music_controls.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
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


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // init member variables:
        if (appIndex == -1) {
            appIndex = AppInfo.getAppNameResId(this);
        }

        // Restores the info dialog, any fetch in progress, the status text and the spinner flags,
        // so the screen after rotation matches the one before.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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

        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // The intent's track is used only on a fresh creation. After recreation the extra is
            // ignored, so rotating the screen never starts the track again.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch from the launcher gives true, and a launch from the
        // notification or any recreation gives false.
        autoPlayFirst = savedInstanceState != null || fromNotification ? false : true;

        // See whether this needs to load or expand the saved playlist
        boolean expanderRunning = Radio149560_PlaylistManager.isLoading(this);
        // If the manager is already loading, the screen waits for its broadcast instead of
        // starting a second load.
        if (!expanderRunning) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio149560_track_types, R.array.Radio149560_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L;
                // While the info dialog or its fetch is being restored, the load asks for a max
                // age of 0 instead of one day.
                if (showingTrackInfo || pendingTrackItem != null) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays, and
                // updateList shows them at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149560/radio_playlist_541766_535138_149560";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio149560_track_files,
                        R.array.Radio149560_track_titles,
                        R.array.Radio149560_track_descriptions,
                        R.array.Radio149560_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playbackOrder = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                Playlist p = tracks.build();
                playlist = p;
                updateList();
            }
        } else {
            // expander is already running:
            // see whether it's still expandable
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio149560_track_types, R.array.Radio149560_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isRunning = Radio149560_PlaylistManager.isExpanding(this);
            if (isRunning) {
                startRefreshProgress();
            }
        }


        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme colours first; onToolbarSwatchReady later replaces them with the swatch
        // colours.
        applyColorScheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightColor) {
        // -1 means no vibrant swatch, so the controls keep their background. lightColor goes to
        // applyColorScheme as is, where -1 means theme colours.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(lightColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the two managed dialogs. Id 3 is the indeterminate progress dialog shown while info
     * is fetched, and id 2 wraps the inflated track info view; their contents are set in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds it again. If the fetch already finished,
                        // infoTask is null and nothing happens.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is not restored after the next rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).b();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list becomes the screen's
     * playlist with repeat OFF and the current order, and is synced with the service and shown. A
     * missing saved list triggers an expansion, and errors only stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist = null;
                boolean createNewPlaybackList = false;
                // This decision uses the old playlist, before it is replaced below. It is true
                // only when a service exists and has no list or has the same list, so the later
                // audioService call has a service.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        createNewPlaybackList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                loadedPlaylist = Radio149560_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is always reset to OFF for a loaded list, while the order is kept
                    // from getPlaybackOrder, which reads the old list before it is replaced.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncWithServicePlaylist(playlist);

                    updateList();

                    // A freshly loaded list is saved again at once; the EXPANDED branch does not,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylistState();

                    if (createNewPlaybackList == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayback();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved list, the resources are expanded instead, and that answer
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist loadedPlaylist = null;
                boolean createNewPlaybackList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        createNewPlaybackList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                loadedPlaylist = Radio149560_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncWithServicePlaylist(playlist);

                    updateList();

                    if (createNewPlaybackList == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev535138.app541766.Radio149560.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service is playing
     * this screen's list; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);

                // State names are parsed with valueOf, so the STATE extra must be a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows pause and a still, zeroed time, so the controls look
                    // busy before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop, any real track text is cleared, but the no_track message
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the title and time and restarts the one-second
                        // updater. Paused below hides pause and starts the blink.
                        refreshPlayback();
                        setPlayButtonsVisible(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as the formatted zero time.
                    int currentPos = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setTimeCurrent(TimeFormatter.format(currentPos));
                } else {
                    int currentPos = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeCurrent(TimeFormatter.format(currentPos));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text that arrives while the
                // service is stopped and a track text is still shown becomes blank, which matches
                // the Stopped handler.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records with the files on disk and with the
     * service's current track. It returns true when anything changed, and onPostExecute then
     * redraws the list. It reads the owning activity's fields directly from the worker thread, so
     * activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio149560 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean gotNewData = new Boolean(false);
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean isOnline = NetworkState.isConnected();


                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // Items are compared with the service's current item only when the service
                    // plays this list. Otherwise the comparison is made with AudioItem.empty(), so
                    // no item is marked as now playing.
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaylistActive
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int maxItems = activity.playlist.size();
                    for (int i = 0; i < maxItems; i++) {
                        // The pass checks for cancellation once per item, so onStop's cancel stops
                        // it between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean equalsNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // A keep-offline item keeps its retained flag only when its cache
                                // file exists. Otherwise the flag is cleared.
                                if (ci.retained) {
                                    boolean hasContent = false;
                                    if (activity.audioCacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                        if (cacheFile.exists()) {
                                            hasContent = true;
                                        }
                                    }
                                    if (!hasContent) {
                                        activity.audioCacheService.setItemRetained(url, false);
                                        gotNewData = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasContent = false;
                                    if (activity.audioCacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                        if (cacheFile.exists()) {
                                            hasContent = true;
                                        }
                                    }
                                    if (hasContent) {
                                        activity.audioCacheService.setItemRetained(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    gotNewData = true;
                                }

                                // The later checks use the state read from ci, not any state
                                // written just above.
                                CacheItem.CacheState itemState = ci.state;

                                // Queued items are downloaded only while the network is up, and
                                // only when they can be downloaded and are not live streams.
                                if (isOnline && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistActive || !equalsNowPlaying)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    gotNewData = true;
                                }
                            }
                            // The current item's record follows the service: PLAYING, STREAMING
                            // while streaming, or PAUSED. If the service is neither playing nor
                            // paused, the record is left as it is.
                            if (isPlaylistActive && equalsNowPlaying) {
                                CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                if (!audioService.isPlaying()) {
                                    if (audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // skip it
                                        continue;
                                    }
                                } else if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                gotNewData = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. A retained item whose file
                    // exists is skipped without counting a change, and records that are neither
                    // retained nor downloaded are skipped.
                    int maxItems = activity.playlist.size();
                    for (int i = 0; i < maxItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.retained) {
                                    boolean hasContent = false;
                                    if (activity.audioCacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                        if (cacheFile.exists()) {
                                            hasContent = true;
                                        }
                                    }
                                    if (!hasContent) {
                                        activity.audioCacheService.setItemRetained(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasContent = false;
                                    if (activity.audioCacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                        if (cacheFile.exists()) {
                                            hasContent = true;
                                        }
                                    }
                                    if (hasContent) {
                                        activity.audioCacheService.setItemRetained(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // skip it
                                    continue;
                                }
                                gotNewData = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return gotNewData;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task or a pass with no changes leaves the list alone, and the redraw
            // also needs the activity's RecyclerView.
            if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
