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
 * PlaylistAdapter receives this activity three times in setupAdapter, once for each listener role,
 * so row taps arrive in onItemClick and context menus are built in onCreateContextMenu. The
 * control buttons also route to this class through onClick.
 */
public class Radio149407 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Broadcast receiver for messages from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Base name used for analytics events.
     *
     * @return Base name for analytics events.
     */
    private static String buildEventName() {
        // toLowerCase turns "Radio" into "radio", so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean flagEnabled = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Background color of the music controls.
    private int toolbarColor;
    // Last text shown in the track title view.
    private String statusText;
    // App name string resource id, -1 until looked up.
    int appNameResId = -1;
    // Type of ringtone requested when a permission is granted.
    private int pendingType = -1;
    // Track index given to context menu.
    private int pendingTrack_ = -1;
    // Type of the player.
    private PlayerType playerType = PlayerType.STREAM;
    // Status message "toast" that updates visibly.
    private Toast toast = null;
    // Color used for the control icons and texts.
    private int iconColor = -0x20000001;
    // Secondary color derived from the icon color.
    private int toolbarTint = -0x20000001;
    // True while bound to the cache service.
    private boolean cacheBound;
    // List of tracks. Attached to audio service.
    private Playlist playlist;
    // True while bound to the audio service.
    private boolean audioBound = false;
    // True after bindService() called until the service is unbound.
    private boolean bindRequested = false;
    // Allow a track to be set as the ringtone.
    private boolean ringtoneAllowed = false;
    // Allow a track to be set as the notification sound.
    private boolean notificationAllowed = false;
    // Allow a track to be set as the alarm sound.
    private boolean alarmAllowed = false;
    // Allow the current track to be shared in a "share" intent.
    private boolean shareTrackAllowed = true;
    // Show the share action in the options menu.
    private boolean shareActionEnabled = true;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. The binding can lag
     * behind the UI, so each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered with localBroadcast in onStart and
     * unregistered and nulled in onStop. A null field means no receiver is registered, so the
     * create-and-register step in onStart runs again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheMap.CacheEventListener cacheListener;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    // Local broadcast manager.
    private LocalBroadcastManager localBroadcast;
    // Task that syncs the cache states with the file system.
    private CacheSyncTask cacheSyncTask;
    // Layout of the track info dialog.
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the view,
     * onCreate restores it and onPrepareDialog applies it. It is set to 0 whenever freshly fetched
     * info is shown, so new text opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. They are filled by setTrackInfoFields or the metadata
     * callback in onPrepareDialog and restored from the saved bundle. A null or empty field hides
     * its heading, divider and text rows.
     */
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // Track whose info is being fetched.
    AudioItem pendingTrack;
    // Task fetching the track info.
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream uri with this value. A live stream whose uri equals it skips the
     * network request and shows empty stream info. Being volatile, a write on any thread is seen
     * by later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * In that case onRestart reloads or re-expands the list and onStop saves it.
     */
    private boolean playlistExpandable;

    // Current visibility state of the blinking time text.
    private boolean blinkOn = false;
    /**
     * Created during construction of the activity, so posted runnables run on the main looper.
     * Track info callbacks use it to leave their worker threads before they remove or show
     * dialogs.
     */
    private final Handler handler = new Handler();
    // Play progress bar. May be null.
    private SeekBar progressBar;
    // Text view for current position. May be null.
    private TextView timeCurrent;
    // Text view for the track title.
    private TextView trackTitle;
    // Play button.
    private ImageButton playButton;
    // Pause button.
    private ImageButton pauseButton;
    // Stop button.
    private ImageButton stopButton;
    // Display rotation.
    private int displayRotation = -1;
    // Track to start playing on connection to service
    private int autoPlayTrack = -1;
    // Play the first track when the service connects (first start only).
    private boolean autoPlayFirst;
    // True while saving instance on rotation.
    private boolean retainingInstance;
    /**
     * Both are created in onCreate. The adapter is attached later by setupAdapter. The layout
     * manager restores the saved "listIndex" position and reports the first fully visible row to
     * savePlaylistState.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh action item.
    private MenuItem refreshItem;
    // Start a progress spinner in the action bar when ready.
    private boolean startProgressWhenReady;
    // Show the refresh action to allow manually loading the playlist
    private boolean needRefreshAction;
    // True when track info dialog is being shown.
    boolean showingTrackInfo;

    // Connection to audio service.
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The object behind its serviceRef is cast to
            // AudioService and may be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // The UI refresh runs before the playlist reconciliation below, which may replace the
            // playlist instance.
            syncPlaybackUi();

            // While the service is paused on this playlist, the time blinks, the same as for a
            // Paused state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a different, non-empty playlist, neither side is changed and
            // that playback continues. The autoplay below replaces it only while it is paused.
            if (playlist != null && audioService != null) {
                final Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    // When the service already plays the same list, its instance replaces this
                    // screen's own. Both sides then share one current index and playback state,
                    // and the adapter is pointed at that instance as well.
                    if (playlist.isSamePlaylist(p)) {
                        // Existing playback. Use service's playlist.
                        playlist = p;
                        // Every hand-off to the service in this class sets playerType to 3, the
                        // same value sent as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Service doesn't have a playlist yet. Supply it with the current one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent takes priority over playing the first
                // track. Both flags are cleared so that a later reconnect does not start playback
                // again. As in setupAdapter, it starts only when the service is stopped, or paused
                // on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another list".
                // Example: paused on a different playlist gives false || (true && true) = true,
                // and playback switches here. Paused on this playlist gives false, and that pause
                // is kept.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    // The early return stops the first-track autoplay below from running as well.
                    return;
                }
                if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here. The audioService reference stays as it is until
            // onDestroy.
            audioBound = false;
        }
    };
    // Connection to cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the service at its active cache file and asks it to load this screen's own
            // cache file. It then starts a CacheSyncTask, which reads playlist, audioService and
            // cacheService through its activity field on a worker thread.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setActiveFile("audio_cache.dat");
            cacheService.requestLoad("Radio149407_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio149407.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache binding also drops the cache listener. The context menu then falls
            // back to start-service intents to AudioCacheService.
            cacheBound = false;
            cacheListener = null;
        }
    };
    // Blinks the time text while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Set when cacheConnection connects. The Cancel action needs it. Download, cache and delete
     * fall back to intents while it is null.
     */
    private AudioCacheService cacheService;
    // Shows the current position to the user while playing music.
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                int progress = audioService.getPosition();

                if (progress != -1) {
                    progressBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    progressBar.setProgress(progress);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(this, 1000);
                }

                return;
            }

            int progress = audioService.getPosition();

            if (progress != -1) {
                setTimeText(TimeFormatter.format(progress));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                timeCurrent.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the "listening to" text for a track.
     *
     * @param item Track to describe.
     * @return Text to share.
     */
    private String buildNowPlayingText(AudioItem item) {
        // With a null item the text stays empty, but the listening_to format below still yields a
        // non-empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses after the title: artist, album and year, joined by ",
                // " where present. Examples: artist A, album B and year 1999 give "T (A, B,
                // 1999)". Only a year gives "T (1999)". Album and year give "T (B, 1999)".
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their uri after a space, so title "T" and uri "u" give "T u".
                // Local items keep the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri stands in. With neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for the storage permission if needed, then sets the track as a ringtone.
     */
    private void requestStorageThenSet(int type, int trackIndex) {
        // The request is stored in fields because the permission answer arrives later, in
        // onRequestPermissionsResult, which reads pendingTrack_ to find the track.
        pendingType = type;
        pendingTrack_ = trackIndex;
        // If the permission is already granted, execution falls through to the switch below and
        // the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a dialog explains first. Only its
            // positive button asks for the permission; any other button, or cancelling, drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request type 1, 2 or 3 doubles as the permission
                                        // request code, and onRequestPermissionsResult maps it
                                        // back to a ringtone type.
                                        ActivityCompat.requestPermissions(Radio149407.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                        return;
                                    default:
                                        pendingType = -1;
                                        pendingTrack_ = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack_ = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Request types 1, 2 and 3 map to ringtone types 1, 2 and 4. getRingtoneTypeName accepts
        // only 1, 2 and 4, so type 3 must be translated before use.
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared here only on the immediate path. The dialog and permission paths clear these
        // fields in their own callbacks.
        pendingType = -1;
        pendingTrack_ = -1;
    }

    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Asks Radio149407_PlaylistManager to load this screen's playlist file, accepting a stored
        // copy no older than the given age. PlaylistManagerReceiver gets the answer as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.action.LOAD", null,
                this, Radio149407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149407_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Used by the live-stream path with fetched or empty info. The task and pending track are
        // cleared at once, and the dialog swap waits for the handler's thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a fresh one through onCreateDialog before onPrepareDialog starts a
                    // new fetch.
                    removeDialog(3);
                    setTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        // The local list and the service's list can be different objects, so both get the order.
        // It is then stored under PLAYLIST_MODE with commit, which writes synchronously. A null or
        // empty message shows no toast, which the options menu relies on.
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences preferences = getAudioPreferences();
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter and the local list through its field. The
        // mode is stored under REPEAT_MODE. A null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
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
     * Fills the track info fields from the item and the stream info.
     */
    private void setTrackInfoFields(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // != compares references, so only the shared ShoutcastInfo.empty() instance counts as "no
        // info". With a song title, the title becomes the track title, a blank line, then the
        // song, for example "Station", two separators, "Song".
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines, each ending in the platform line separator except the last: online or
            // offline status, current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are emptied so that rows left over from a previous track stay
        // hidden. Only the file metadata callback fills them.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both callers switch on the which argument, treating BUTTON_POSITIVE as consent and
        // anything else, or a cancel, as refusal.
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only while playing and while the service's list is this one.
        // Playback from another list leaves play showing. The buttons are looked up on first use
        // and kept.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String file) {
        // Requires a bound cache service and a non-empty name. The service resolves the name to a
        // path, which is then checked on disk. CacheSyncTask calls this from its worker thread.
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getFilePath(file)).exists();
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri that differs from lastBadHtml. A null uri counts as not new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        // The request is remembered in fields so that onActivityResult can continue it when the
        // user returns from the system settings screen.
        pendingType = type;
        pendingTrack_ = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult handles.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingType = -1;
                                pendingTrack_ = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack_ = -1;
                    }
                });
    }

    /**
     * Carries the service's current track over to a newly loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.prepare();
                // When the service's list matches the current one, only the playback state is
                // copied below. Otherwise the new list must be the same playlist as the service's,
                // or nothing is handed over.
                if (!ap.matches(playlist)) {
                    if (!ap.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = ap.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service plays. Otherwise that item is looked up in the new list, by item
                    // first and then by uri. Example: the stored index is 4, but the playing item
                    // sits at 2 in the reloaded list, so indexOf gives 2.
                    if (currentIndex == -1 || !AudioItem.areSame(ap.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state means the new list reports playing or paused just as
                // the service does.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // A single Toast is reused, so rapid messages replace each other instead of queuing. Null
        // or empty messages are ignored.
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
     * Applies the icon color to the controls. -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // With -1 and no toolbar theme, iconColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // toolbarTint starts as iconColor and becomes the theme's secondary text color when a
        // toolbar theme exists.
        toolbarTint = iconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in iconColor.
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsRingtone(int trackIndex, int type) {
        // The checks run in this order: external storage mounted ("mounted" is the MEDIA_MOUNTED
        // value), a playlist, a valid item, not a live stream, and for type 1 a telephony device.
        // Each failure shows a long toast. Passing all of them, the item, its folder and the type
        // go to SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // The view is looked up on first use. If the layout has no such view, the text is dropped.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void playTrack(int position) {
        // The local index is set first. If the adapter has an item at that position and the
        // service exists, the service gets this playlist and a play intent with TRACK_INDEX. If
        // the binding was lost, the same intent is used to bind again.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling trackTitle makes syncPlaybackUi re-read the now-playing text, and
            // setTrackTitle looks the view up again.
            trackTitle = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even when no view exists yet, and onSaveInstanceState carries
        // it across rotation.
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Maps 1, 2 and 4 to string resources. Any other value, including request type 3, throws
        // IllegalArgumentException.
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        // Builds an empty playlist shell with this screen's path, id and current order, and places
        // it in the manager's static slot before starting the EXPAND service. The intent carries
        // the four resource array ids and asks for a save after expanding. The refresh spinner
        // starts, and PLAYLIST_EXPANDED or ERROR stops it.
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio149407_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149407/radio_playlist_541766_535138_149407";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio149407_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149407_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149407_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149407_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149407_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149407_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    private void setupAdapter() {
        // Without the recycler, nothing here can run, including autoplay.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap in the current playlist. The
        // saved "listIndex", 0 by default, is then scrolled into view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149407));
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
        // Without a bound service, the autoplay flags stay set so that onServiceConnected can use
        // them. The rule matches onServiceConnected: play only when the service is stopped, or
        // paused on another list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // The early return leaves autoPlayFirst as it is, which is already false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, separate from the per-activity getPreferences store. It holds
        // PLAYLIST_MODE and REPEAT_MODE. Mode 0 is MODE_PRIVATE.
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        // Prefers the local playlist's order, then the service's, and falls back to SEQUENTIAL
        // when neither exists.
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
     * Stores the list position and the playlist state in the activity preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored instead. setupAdapter later scrolls
            // to this value.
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
                        // Stores the playback state name and current index with the list position
                        // in one commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and isSamePlaylist accepts the service's list. Most UI updates
        // and every service broadcast are gated on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        // The time view is made visible right away, so blinking starts from a shown state.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission was granted at install, so only newer platforms ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE hides the ringtone
        // entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh progress, or remembers to start it once the menu item exists.
     */
    private void updateRefreshItem() {
        // Before onCreateOptionsMenu has found the refresh item, the request is parked in
        // startProgressWhenReady. onCreateOptionsMenu replays it, and onSaveInstanceState keeps it
        // across rotation.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void resetProgress() {
        // Used when the service reports Stopped. It clears both the bar and the time text.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        // The parked flag is cleared too, so a menu rebuilt later does not restart the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Updates the title, time and buttons from the audio service.
     */
    private void syncPlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is filled only while no
        // title view is cached, which playTrack and onStop arrange by nulling trackTitle. While
        // playing, a ticker is posted for one second later.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistService() {
        // The playlist travels through the manager's static current-playlist slot rather than the
        // intent, so the slot is set before the service starts.
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.action.SAVE", null,
                this, Radio149407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149407_playlist.json");
        Radio149407_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The time is left showing once blinking stops.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when an item is clicked.
     *
     * @param position Position within playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Build analytics event name and activity title.
        String eventName = buildEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu is first opened for the clicked on view.
     *
     * @param menu     Menu to update.
     * @param position Position in playlist/list adapter.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, and
        // onContextItemSelected decodes both. Groups: 1 ringtone, 2 notification, 3 alarm, 4
        // share, and 3 + 3 = 6 track info.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(3 + 3, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each optional entry needs its allow flag. Ringtone also needs a telephony device.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareTrackAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Get current activity title for analytics.
     *
     * @return Activity title for use in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149407_activity_title);
    }

    /**
     * Get current activity type for analytics.
     *
     * @return Activity type for use in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Should activity handle custom window color?
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get class names of parent activities.
     *
     * @return Activity class names as an array of strings.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Is this a detail activity?
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Is the parent activity able to be reached from this activity?
     *
     * @return True if the parent class can be reached, false if not.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Should the activity use a toolbar?
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // WRITE_SETTINGS permission request.
            case 50:
                // The user may leave the setting off, so it is checked again. Granted, the stored
                // request continues into the storage permission step; a stored -1 in either field
                // means nothing is pending.
                if (canWriteSettings()) {
                    final int type = pendingType;
                    final int trackIndex = pendingTrack_;
                    if ((type != -1) && (trackIndex != -1)) {
                        requestStorageThenSet(type, trackIndex);
                    }
                } else {
                    // Clear pending request.
                    pendingType = -1;
                    pendingTrack_ = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            // Tell service to play.
            if (audioService == null) {
                return;
            }

            // Play always hands this screen's playlist to the service first. With no playlist, it
            // sends track index 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            startService(intent);

            // Build analytics event name and activity title.
            String eventName = buildEventName();
            String activityTitle = getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            // Tell audio service to pause.
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            // Tell audio service to stop.
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Back up one track, in the service if it plays this playlist, else in the playlist itself.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Advance one track, in the service if it plays this playlist, else in the playlist itself.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle sequential<->shuffle
            Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
            // Any order other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle off->repeat one->repeat all->off.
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
     * Handles context menu events for the playlist items.
     *
     * @param item Selected menu item. Its id is the track position, its group the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position that onCreateContextMenu stored. An id of -1 goes
        // to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();
        switch (menuId) {
            // Set as Ringtone
            case 1:
                // Each set-sound action checks its allow flag again, then runs the write-settings
                // step if it is needed and the storage step otherwise. Every branch reports the
                // item as handled.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;

            // Set as Notification Sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;

            // Set as Alarm Sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;

            // Show Track Info
            case 3 + 3: {
                // Stores the track and shows the progress dialog. onPrepareDialog for id 3 picks
                // up pendingTrack and starts the matching info task.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }

                return true;
            }

            case 4: // Share Track
                if (shareTrackAllowed) {
                    String nowPlayingText;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String trackName = buildNowPlayingText(track);
                            // Uses the app name in the listening_to text when the built text is
                            // empty.
                            nowPlayingText = trackName.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : trackName;

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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

                return true;

            // Download and play
            case 11: {
                if (playlist == null) {
                    return true;
                }

                AudioItem track = playlist.getItem(position);
                // Only downloadable items that are not live streams qualify.
                if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                    // Intent that plays the track once the download is complete.
                    final int playIntentId = RequestCodes.next();
                    final String title = track.title;
                    Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149407_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio149407_PlaylistManager.createLoadIntent(this, "Radio149407_playlist.json");
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playOnComplete = PendingIntent.getService(this, playIntentId, playIntent, 0);
                    if (playOnComplete != null) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent. A null PendingIntent
                        // reports that the audio service could not be started.
                        if (cacheService != null) {
                            // Use the cache service directly.
                            cacheService.startDownload(track.uri, false, true, playOnComplete);
                        } else {
                            // Use intent to ask the service to download the item.
                            Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playOnComplete);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Build analytics event name and activity title.
                    String eventName = buildEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }

                return true;
            }

            // Cache
            case 12: {
                // Queue up download, but don't autoplay.
                if (playlist == null) {
                    return true;
                }

                AudioItem track = playlist.getItem(position);
                if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                    // The same download as above, but with no autoplay intent, so the file is only
                    // cached.
                    if (cacheService != null) {
                        // Use the cache service directly.
                        cacheService.download(track.uri);
                    } else {
                        // Use intent to ask the service to download the item.
                        Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }

                return true;
            }

            // Cancel
            case 13: {
                // Cancelling has no intent fallback and needs the bound cache service.
                if ((playlist == null) || (cacheService == null)) {
                    return true;
                }

                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }

                return true;
            }

            // Stream, Play
            case 14:
            case 15: {
                playTrack(position);

                // Build analytics event name and activity title.
                String eventName = buildEventName();
                String activityTitle = getActivityTitleForAnalytics();

                return true;
            }

            // Pause
            case 16: {
                // Pause and stop act only when the row is the current index of the list the
                // service is playing. Other rows do nothing.
                boolean pauseAllowed = false;
                if ((audioService != null) && (playlist != null)) {
                    // See if this is current playlist and current item.
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    pauseAllowed = thisPlaylist && playlist.isCurrentIndex(position);
                }

                if (pauseAllowed) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;
            }

            // Stop
            case 17: {
                boolean stopAllowed = false;
                if ((audioService != null) && (playlist != null)) {
                    // See if this is current playlist and current item.
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    stopAllowed = thisPlaylist && playlist.isCurrentIndex(position);
                }

                if (stopAllowed) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;
            }

            // Reset
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean resetDone = false;
                    // See if this is current playlist and current item.
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the current item, the player resets and the cached progress returns to
                    // 0. For other rows, only the cached progress is reset, which needs the cache
                    // service. Rows are redrawn only when something was reset.
                    boolean thisItem = thisPlaylist && playlist.isCurrentIndex(position);

                    if (thisItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        resetDone = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        resetDone = true;
                    }

                    if (resetDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Delete
            case 19: {
                if (playlist == null) {
                    return true;
                }

                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    // Deletion goes directly to the bound cache service, or otherwise through a
                    // DELETE intent.
                    if (cacheService != null) {
                        cacheService.deleteCached(track.uri);
                    } else {
                        // Ask the service to delete it.
                        Intent serviceIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
                        startService(serviceIntent);
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Create the activity.
     *
     * @param savedInstanceState Saved session.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used to communicate with service and playlist manager service.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Radio149407_activity_title);

        // Add the controls if needed.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // Inflate control layout.
            controls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id. If inflation yields no view, the stub is
            // hidden.
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Hook up the buttons.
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

        // Set up the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Retain state when rotating.
        boolean isShowingTrackInfo;
        // State is restored only after a rotation or process restore. A null savedInstanceState is
        // a fresh start.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info, which forces a fresh playlist load
            // below.
            if (pendingTrack != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        // See if the activity needs to start a track.
        boolean isNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start takes AutoPlayTrack. A restore sets -1, so rotation does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            isNotification = false;
        }
        // A launch from the notification is returning to existing playback, so it skips the
        // first-track autoplay.
        autoPlayFirst = (savedInstanceState == null) && !isNotification; // Only autoplay on first start (not rotation, etc).

        // Load the playlist.
        if (!Radio149407_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149407_track_types, R.array.Radio149407_track_files);

            // Load the static or dynamic playlist.
            if (playlistExpandable) {
                // Try to load playlist file, or expand as needed.
                needRefreshAction = true;

                // Force a fresh load while track info is shown or fetched; otherwise accept a playlist up to a day old.
                startPlaylistLoad(!showingTrackInfo && !isShowingTrackInfo ? Playlist.MILLSECS_IN_1_DAY : 0L);
            } else {
                // Create static playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149407/radio_playlist_541766_535138_149407";
                // The static path builds the playlist synchronously from the four resource arrays
                // and attaches it at once.
                Playlist.PlaylistExpander playlistBuilder = expander.withResources(this, R.array.Radio149407_track_files, R.array.Radio149407_track_titles, R.array.Radio149407_track_descriptions, R.array.Radio149407_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.playbackOrder = getPlaybackOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                setupAdapter();
            }
        } else {
            // The playlist is still loading; remember whether it's expandable.
            if (savedInstanceState == null) {
                // After a restore, these flags come from the bundle instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio149407_track_types, R.array.Radio149407_track_files);
            }

            if (Radio149407_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hook up the ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Detect display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded when the display is known; otherwise it stays -1.
            displayRotation = display.getRotation();
        }

        // Set color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The layout is inflated on each creation and kept in trackInfoView for
                // onPrepareDialog to fill. Closing or cancelling the dialog clears
                // showingTrackInfo, which onSaveInstanceState stores.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
            }

            case 3: {
                // Indeterminate wait shown while info loads. Cancelling stops the running task
                // with interruption and discards the dialog, but only while a task exists.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar when enabled and removed from the menu
        // otherwise.
        if (shareActionEnabled) {
            // Hook up the share action.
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

        // refreshItem is kept only when the refresh action applies, and a parked spinner request
        // starts now. Otherwise the item is removed and the field nulled, so spinner calls become
        // no-ops.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Attaches the banner ad once ads are loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Release resources before the activity is destroyed.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // Interrupting the info task and stopping the blink timer keeps their callbacks from
            // touching this activity after it is gone.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        pendingTrack = null;

        // Prevent context leaks.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Expand the playlist again.
                savePlaylistState();
                expandPlaylist();

                // Build analytics event name and activity title.
                String eventName = buildEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // Uses the service's now-playing text unless it is the no_track notice, and
                // appends the uri for a remote item. Without a service track, the playlist's
                // current item is described instead. Example: text "Song" and remote uri "u" give
                // the listening_to text for "Song", then " u".
                if ((audioService != null) && audioService.hasTrack()) {
                    // Add track title.
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }

                    // Add the URI if appropriate.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If no text is supplied, use the app title.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists. Without one they fall
            // through to the superclass.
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

            // The shuffle items leave handled false, so the superclass also receives them after
            // the order changes.
            case R.id.shuffle_mode_off:
                // Play in order.
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // Shuffle playback.
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store list position and playlist state.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Prepares the track info dialogs before they are shown.
     *
     * @param id     Dialog ID.
     * @param dialog Dialog to set up.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track information dialog.
                if ((showingTrackInfo == false) || (trackInfoView == null)) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                // Get the views to hide when no text is set.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text together, or hides all
                // three when the value is null or empty.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position after the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the dialog has been laid out; a scrollTo before
                            // layout would have no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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

            case 3:
                // Start fetching the track info for the progress dialog.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip the request if it's the same html as the last failed attempt.
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            // The callback object receives this activity and the item.
                            StreamInfoTask.DownloadListener2 callback = new Radio149407$15(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Read the track's own metadata.
                        pendingTrack = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo metadata) {
                                // Runs on the task's callback thread. The fields are cleared at
                                // once, and the dialog swap is posted to the main looper. Null
                                // metadata leaves artist, album and year empty.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackAlbum = metadata != null ? metadata.album : "";
                                            trackArtist = metadata != null ? metadata.artist : "";
                                            trackYear = metadata != null ? metadata.year : "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            // Add asset folder if needed.
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "f" and uri
                                // "a.mp3" open "f/a.mp3". Otherwise the uri is opened as it is.
                                String fullPath = (folder != null) && !"".equals(folder) ? folder + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            setTrackInfoFields(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the progress dialog is simply removed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone types 1, 2 and 4. An empty grantResults array, as when
        // the request is interrupted, or a denial does nothing. The pending request is cleared in
        // every case.
        switch (requestCode) {
            // WRITE_EXTERNAL_STORAGE permission request (ringtone)
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack_, 1);
                }
                break;

            // WRITE_EXTERNAL_STORAGE permission request (notification sound)
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack_, 2);
                }
                break;

            // WRITE_EXTERNAL_STORAGE permission request (alarm sound)
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack_, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request.
        pendingType = -1;
        pendingTrack_ = -1;
    }

    /**
     * Reload the playlist if it's a dynamic playlist.
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh here. EXPANDED status re-expands the list; SAVED
        // reloads the file, accepting a copy up to a day old.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio149407_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload if older than a day.
                startPlaylistLoad(Playlist.MILLSECS_IN_1_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the mark again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            // pendingTrack must be Parcelable. onCreate reads it back and then forces a fresh
            // playlist load.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Remember the scroll position of the track info dialog.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Get audio service.
        if ((audioBound == false) && !bindRequested) {
            bindRequested = true;
            Intent radioIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            radioIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(radioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no pending flag, so it relies on cacheBound alone.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service message receiver.
        if (audioServiceReceiver == null) {
            // All three receivers use LocalBroadcastManager, so they hear only broadcasts sent
            // inside this app process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update status when restarting (in case it changed).
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless a save is already running.
        if (playlistExpandable && !Radio149407_PlaylistManager.isSaving(this)) {
            savePlaylistService();
        }
        // Cancelling the sync task keeps it from redrawing rows for a screen that is no longer
        // visible.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service.
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio service message receiver.
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver.
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are dropped so that the next sync looks them up again and refills the title.
        trackTitle = null;
        progressBar = null;

        // Clean up progress spinner.
        hideRefresh();
    }

    /**
     * Called when the toolbar swatch is ready.
     *
     * @param primaryColor     Primary color, -1 if none.
     * @param primaryDarkColor Color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // -1 means no primary color, which leaves the controls' background unchanged. The dark
        // color still goes to applyToolbarColor, where -1 selects the theme color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Update color of the music controls layout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // Only react while the service plays this playlist.
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws for null
                // or any other text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause and a zero time, before the first position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows the no_track notice.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the time blinks until a later state stops it.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's state indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar or time if available.
                if (progressBar != null) {
                    // A missing position extra counts as 0.
                    int progress = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // While stopped, blank the text unless it already shows the no track notice.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    // Null or empty text shows the no_track notice.
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Broadcast receiver for messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Broadcast receiver for messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service too if it has no playlist or the same one.
                boolean serviceCreatedWithOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist p = Radio149407_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // A loaded list always starts with repeat OFF and keeps the order that
                    // getPlaybackOrder read from the previous list.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Order matters: the service's current item is carried over first, then the
                    // adapter and autoplay run, then the list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylistService();

                    if (serviceCreatedWithOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // Reapplies the paused blink, since the title and buttons were just rebuilt
                    // from the service.
                    if ((audioService != null) && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded. Expand a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as a load, but without saving here, since the expand intent
                // already asked for a save.
                boolean serviceCreatedWithOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist p = Radio149407_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();

                    if (serviceCreatedWithOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();
            } else if ("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev535138.app541766.Radio149407.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the refresh spinner so the user can retry.
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Syncs the cache states of the playlist items with the file system and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute(). Every read of the playlist and the services
         * goes through it from the worker thread.
         */
        Radio149407 activity;

        /**
         * @param params Not used.
         * @return True if a cache state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once per run, before the item loop.
                boolean isOnline = NetworkState.isConnected();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // The service's current item is compared only when it plays this list.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no item counts as playing.
                    AudioItem playing = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Checking isCancelled on each item lets onStop end a long run early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playing);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A retained item stays retained only with its file present. A
                            // downloaded item becomes retained under that same condition and
                            // otherwise drops back to NONE.
                            if (cacheItem.retained) {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemRetained(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemRetained(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // While online, queued items that are downloadable and not live
                            // streams start downloading. A download start does not set
                            // cacheChanged.
                            if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isPlayingPlaylist || !isPlayingItem)) {
                                // The item is no longer playing.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // If it's playing or paused then make sure the cache state reflects that.
                        if (isPlayingPlaylist && isPlayingItem) {
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                // Playing maps to STREAMING or PLAYING, depending on the service's
                                // streaming flag. Paused maps to PAUSED. Any other state, such as
                                // preparing or stopped, skips the write.
                                state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setItemStatus(uri, state);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // No player. Fix already-downloaded tracks only.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Example: a retained item whose file is gone loses retention, and a
                            // DOWNLOADED item with its file present becomes retained. Both count
                            // as changes.
                            if (cacheItem.retained) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemRetained(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemRetained(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            // The raw AsyncTask returns Object, so the flag is boxed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled, something changed, and the
            // recycler still exists.
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
