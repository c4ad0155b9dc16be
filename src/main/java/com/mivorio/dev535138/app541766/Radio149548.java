/*
 * Runs a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests to a bound AudioService as startService
 * intents. Loading, expanding and saving the playlist happen in Radio149548_PlaylistManager, which
 * passes results back through a static shared playlist and local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into title,
 * time, button and blink updates. Both services are bound and the three receivers registered in
 * onStart, then released in onStop, so the service fields are null-checked before use. Per-track
 * context menu actions set sounds after a permission chain, share text, fetch track info into
 * dialog 2 through progress dialog 3, and drive AudioCacheService downloads, while CacheStatusTask
 * reconciles cache entries in the background.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio149548 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean verbose = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable() asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker sNotifier = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle(), kept even when the title view is missing. It is
     * saved as "StatusText" and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection and set to null in onDestroy. Binding is
     * asynchronous, so this is null until onServiceConnected runs, and every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. cachedFileExists() and the cache actions in
     * onContextItemSelected fall back to service intents, or do nothing, while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheStatusTask infoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it only while the
     * dialog shows, and onPrepareDialog applies it again with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2. They are filled before showDialog(2),
     * read in onPrepareDialog, and saved to and restored from the instance bundle so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. A non-null value is saved as
     * "GettingTrackInfo", and onCreate then treats the restore as an info request still in
     * progress.
     */
    AudioItem contextItem;
    /**
     * The fetch task for contextItem. Cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask infoTaskRunner;
    /**
     * Declared volatile, so a write on one thread is seen by reads on another. isNewHtml()
     * compares a stream URI with it, and only a URI that differs starts a new stream-info fetch.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays must be expanded into the saved JSON playlist. Then
     * onCreate loads through the manager, onRestart may reload or expand again, and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * updatePlaylistView() or onServiceConnected first sees both a playlist and a service uses it
     * and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item. refreshShowProgress remembers a
     * progress request made before the menu existed, and refreshNeeded decides whether the refresh
     * item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshShowProgress;
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible. Clicking or cancelling that dialog clears it,
     * and it is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. Manager broadcasts replace it, and onServiceConnected may swap
     * it for the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private CacheStatusTask cacheMonitor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is set once in onCreate from AppInfo.getAppNameResId(). It is later passed
     * to AppInfo.getAppName() when fallback share text is built.
     */
    int accentColor = -1;
    /**
     * Permission-flow state: the context-menu request type (1, 2 or 3) and the track index,
     * waiting on a permission dialog or the write-settings screen. -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast() call and reused after that, with only its text changed.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors(). There themeColorDark starts equal to themeColor and becomes
     * the secondary text color when a toolbar theme resolves.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    /**
     * mServiceBound is true from onServiceConnected until unbind or disconnect. mServiceBinding
     * marks a bind call in progress so onStart does not bind twice. onStop clears both.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;
    /**
     * Context and options menu switches. None is reassigned here, so with these values only share
     * is offered, and the ringtone, notification and alarm entries are not added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareAsActionEnabled = true;
    /**
     * The blink phase. Each blinker tick uses it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is tied to that thread's looper, and posted
     * runnables such as the dialog swaps run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state. -1 means none. When set, it takes priority over the generic auto-play of track
     * 0.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it either adopts the service's playlist or
     * gives the service this one, then performs at most one pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and get() can return null. That is why
            // the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mServiceBound = true;
            // The controls are refreshed first. If the service is paused on this screen's
            // playlist, the time label starts blinking again.
            updatePlaybackUi();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if(playlist != null && audioService != null) {
                // If the service already holds a non-empty list that isSamePlaylist() matches,
                // that instance replaces the local one and goes into the adapter, so screen and
                // service work on one object.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds a different non-empty list, neither branch changes
                    // anything, so playback of another playlist is not replaced here.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both flags are cleared here, so a later updatePlaylistView() does not
                // start playback a second time. As there, it starts only when the service is
                // stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or (paused and on another
                // list)". Paused on this screen's own list gives false, so a paused track here is
                // not restarted by auto-play.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if(autoPlayTrack >= 0) {
                    if(mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // The return skips the generic auto-play of track 0 below, so only one start
                    // happens per connection.
                    return;
                }
                if(autoPlayPending) {
                    if(mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The audioService field keeps its value until
            // onDestroy sets it to null.
            mServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache service gets its active file name and a request to load this screen's
            // cache file before monitoring starts.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149548_cache.dat");
            // A new task is made for each connection. Its activity field is set before execute()
            // because doInBackground reads it right away on the worker thread.
            cacheMonitor = new CacheStatusTask();
            cacheMonitor.activity = Radio149548.this;
            cacheMonitor.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The monitor is only forgotten here, not cancelled. A task that is still running
            // finishes on its own.
            cacheMonitor = null;
        }
    };

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label when blinkVisible is true and hides it otherwise, then
            // flips the flag, so ticks alternate between visible and invisible. With no label
            // view, nothing happens.
            if(timeCurrentView != null) {
                if(blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reposts itself after 1000 ms only while the service reports
     * playing. After a pause or stop the loop ends after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is available. The bar still gets -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the next tick is posted
                // through the label view instead.
                int position = audioService.getPosition();
                if(position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. It uses the title, with optional "(artist, album,
     * year)" details, adds the URI for remote items, or uses the bare URI when there is no title.
     * The result is then wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album
                // "B" and year "1999" give "Song (B, 1999)"; only year "1999" gives "Song (1999)";
                // none of the three leaves plain "Song".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their URI appended, for example "Song (A) <uri>".
                // Local items keep the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the item's URI is used. When the URI is also null or empty, the
                // text stays "" and only the listening_to wrapper remains.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The storage-permission step of a ringtone-style request. The request is stored first so the
     * dialog callbacks and onRequestPermissionsResult can find it. When permission is already
     * granted (checkSelfPermission returns 0), setAsSound runs directly.
     */
    private void requestAudioPermission(int requestType, int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale should be shown, a confirm dialog comes first.
            // Only its positive button requests the permission. Negative, any other button, or
            // cancel drop the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio149548.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so permission is requested at once. The pending fields stay
            // set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types map to setAsSound types: 1 to 1 (ringtone), 2 to 2 (notification sound), 3
        // to 4 (alarm sound), matching soundTypeName(). Any other type does nothing.
        switch(requestType) {
            case 1:
                setAsSound(track, 1);
                break;
            case 2:
                setAsSound(track, 2);
                break;
            case 3:
                setAsSound(track, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.LOAD", null,
                this, Radio149548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149548_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the result of a stream-info fetch. The dialog work is posted to handler, so it
     * runs on the handler's thread rather than the caller's. The task and context item are dropped
     * at once.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        infoTaskRunner = null;
        contextItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not just dismissed, so the next showDialog(3) builds it
                    // again with its cancel listener.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the playback order on the local playlist and on the service's current playlist, which
     * may be a different object. It stores the order as PLAYLIST_MODE and shows the message when
     * one is given.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
        if(playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit() writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode: service, local playlist, REPEAT_MODE in the
     * named preferences file, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog 2 fields for a stream. Station stats from info are joined with the platform
     * line separator. Artist, album and year are cleared, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The != against ShoutcastInfo.empty() is a reference comparison; null and that returned
        // object both take the no-stats branch.
        if(info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after two separators, for example
            // "Station", a blank line, then "Tune". Otherwise the item title is used alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a dialog with the message. The same click listener object is passed twice, and the
     * callers' listeners tell buttons apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * is on this screen's playlist, so playback of another list leaves the play button showing
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks that the file
     * exists. Returns false without a service, or with a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastHtml. A null URL counts as not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * The first step of a ringtone-style request when the app cannot yet write system settings. On
     * confirm it opens the system write-settings screen for this package with request code 50.
     * onActivityResult then continues with the stored type and track.
     */
    private void requestWriteSettingsPermission(int requestType, int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the current track position when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                // Called before the playlists are compared below.
                Playlist.prepare();
                // When the service list does not match the local one but is the same playlist as
                // the new one, the playing position is carried over to the new list.
                if(!current.matches(playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        // If the service plays a different playlist, the method returns early, and
                        // the new list is not handed to the service.
                        return;
                    }
                    // The service list's index is kept only if its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item, then by URI. Example: current item with URI X sits at position 5 in
                    // the new list, so the index becomes 5.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service already had a list, so the new
                // list reports the same playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list; then the new list is simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing. Otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time text. A color of -1
     * means "take the toolbar theme's text colour"; if no theme resolves, themeColor keeps its
     * earlier value.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeColorDark = themeColor;
        // The dark variant starts equal to themeColor and becomes the theme's secondary text
        // colour, derived from themeColor, when a toolbar theme resolves.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            themeColorDark = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid track index, not a live
     * stream, and for ringtones (type 1) a phone-capable device. Each failure shows a long toast.
     * When all pass, it sends item, playlist folder and type to SetRingtoneService.
     */
    private void setAsSound(int track, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds skip this
                    // check.
                    if(!isPhoneDevice() && type == 1) {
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use and caches it. Without the view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks index as current on the local playlist. Then, if the adapter has an item there and the
     * service exists, it hands the playlist to the service and sends the play action with
     * TRACK_INDEX. Without a service nothing is sent, though the index has already moved.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes updatePlaybackUi(), and anything else that looks up the
            // title view, fetch it again. updatePlaybackUi() sets the title only while trackTitleView
            // is null, so this refreshes the title for the new track.
            trackTitleView = null;
            // While not bound, the same intent is also bound. updatePlaybackUi then runs from
            // onServiceConnected instead of here.
            if(!mServiceBound) {
                mServiceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is saved and restored even while
     * the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps setAsSound types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String soundTypeName(int type) {
        int resId;
        if(type != 4) {
            switch(type) {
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

    /**
     * Lower-cases the type name and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays. A fresh expander-built playlist goes
     * into the manager's shared slot, then an EXPAND intent names the file, title, description and
     * type arrays and asks for the result to be saved to the JSON file. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio149548_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149548/radio_playlist_541766_535138_149548";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Path, source, order, repeat mode and id match the list onCreate builds directly from
        // resources.
        expander.id = getClass().getName();
        Radio149548_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio149548_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio149548_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio149548_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio149548_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149548_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or marks it pending until the options menu exists.
        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist. It then restores the
     * saved listIndex scroll position and performs any pending auto-play, using the same rule as
     * onServiceConnected.
     */
    private void updatePlaylistView() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio149548));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // If the service is not bound yet, both auto-play flags stay set, and onServiceConnected
        // performs the auto-play instead.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track and no pending auto-play, it returns without touching
                // the flags.
                if(!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences(0) file used for
     * list position. Playback order and repeat mode are written here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
    }

    /**
     * Returns the local playlist's order, otherwise the service's, otherwise SEQUENTIAL. order
     * starts as null, so the outer test always passes.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder order = null;
        if(order == null) {
            if(playlist != null) {
                return playlist.playbackOrder;
            }
            if(audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as listIndex, plus
     * playback state and current track, in the activity-private preferences. Without a layout
     * manager nothing is saved.
     */
    private void savePreferences() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list is the same playlist. Playback broadcasts
     * and control updates are gated on this, so another screen's playback does not drive these
     * controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blink and forces the label visible, because the last tick may have left it
     * invisible.
     */
    private void stopBlinking() {
        if(progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType() returns 0 for PHONE_TYPE_NONE. A missing TelephonyManager also counts as a
     * phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present it is updated now and nothing is left pending. Otherwise
     * refreshShowProgress is set, so onCreateOptionsMenu calls this again once the item exists.
     */
    private void updateRefreshItem() {
        boolean pending;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshShowProgress = pending;
    }

    /**
     * Sets the seek bar to 0 and the label to 0:00, looking up the seek bar if it is not cached.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the refresh item when it exists and always clears the pending-progress flag, so a
     * later menu creation shows no progress.
     */
    private void stopRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        refreshShowProgress = false;
    }

    /**
     * Syncs title, time and buttons from the service, but only while it plays this screen's
     * playlist. When playing, it also starts the 1000 ms progressUpdater loop.
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlayingCurrentPlaylist()) {
            if(audioService.hasTrack()) {
                // The title is set only while no title view is cached. Clearing trackTitleView
                // elsewhere is what forces a refresh.
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; any other goes through TimeFormatter.
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Runs even when the service has no track, so the buttons still reflect the playing
            // state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the local playlist into the manager's shared slot and asks the manager to save it to
     * the JSON file. Success comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.action.SAVE", null,
                this, Radio149548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149548_playlist.json");
        Radio149548_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if(progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Negative positions are ignored. Any other position starts that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group id encodes the action and whose item id carries the track position;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // setAsSound.
            if(ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return sNotifier.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is pending, the flow continues with the storage step.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestAudioPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons and indicators. Play, pause and stop act only with a service.
     * Previous and next go to the service when it plays this list; otherwise they only move this
     * playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if(id == R.id.prev) {
                    if(isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if(id == R.id.next) {
                    if(isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if(id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any order other than
                    // SEQUENTIAL switches back to SEQUENTIAL.
                    if(getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. With no
                    // playlist the mode reads as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the menu group, with the item id as the track position; item id -1 goes to
     * super. Groups 1-3 run the write-settings and storage permission steps before setAsSound, 4
     * shares, 6 opens the info progress dialog, and 11-19 act on the cache service or playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                Intent shareIntent = null;
                boolean reset = false;
                // "break dispatch" leaves both switches and reaches the final return true. A plain
                // break inside the inner switch instead reaches the analytics calls before
                // returning true.
                dispatch: switch(groupId) {
                    case 1:
                        if(ringtoneMenuEnabled) {
                            // Example for a ringtone on API 23 or later without the settings
                            // grant: requestWriteSettingsPermission, the settings screen,
                            // onActivityResult(50), requestAudioPermission, maybe a storage
                            // dialog, then setAsSound(track, 1).
                            if(canWriteSettings()) {
                                requestAudioPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if(notificationMenuEnabled) {
                            if(canWriteSettings()) {
                                requestAudioPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if(alarmMenuEnabled) {
                            if(canWriteSettings()) {
                                requestAudioPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if(shareMenuEnabled) {
                            if(playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if(selected != null) {
                                    String text = describeTrack(selected);
                                    // Falls back to a sentence built from the app name when the
                                    // described text is empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if(shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch(groupId) {
                                // Download and play. Builds a PLAY intent for this track with
                                // playlist id, manager action prefix, title and a PendingIntent
                                // for reloading the playlist. It then passes that as a
                                // PendingIntent to startDownload, or to a DOWNLOAD intent with
                                // AUTOPLAY true when the cache service is unbound.
                                case 11:
                                    if(playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            // A new request code on each call keeps PendingIntents
                                            // for different tracks apart, because PendingIntent
                                            // matching ignores extras.
                                            int requestCode = RequestCodes.next();
                                            Playlist current = playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                                            if(current != null) {
                                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
                                                        current.id);
                                            }
                                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio149548_PlaylistManager.getActionPrefix());
                                            if(title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio149548_PlaylistManager.createLoadIntent(this,
                                                    "Radio149548_playlist.json");
                                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if(service != null) {
                                                if(audioCacheService != null) {
                                                    audioCacheService.startDownload(selected.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break dispatch;
                                // Download only: uses the bound cache service, or a DOWNLOAD
                                // intent with AUTOPLAY false. Live streams and items that cannot
                                // be downloaded fall through to break dispatch.
                                case 12:
                                    if(playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            if(audioCacheService != null) {
                                                audioCacheService.download(selected.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break dispatch;
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback.
                                case 13:
                                    if(playlist != null && audioCacheService != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if(selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break dispatch;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only when the service plays this playlist and
                                // the item is its current track.
                                case 16:
                                    if(audioService != null && playlist != null
                                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break dispatch;
                                case 17:
                                    if(audioService != null && playlist != null
                                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break dispatch;
                                // For the service's current track, playback is reset and the
                                // cached progress set to 0. For any other track only the cached
                                // progress is zeroed, which needs the cache service. Rows redraw
                                // only when something changed.
                                case 18:
                                    if(audioService != null && playlist != null) {
                                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.resetPlayback();
                                            if(audioCacheService != null) {
                                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                            }
                                            reset = true;
                                        } else if(audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                            reset = true;
                                        }
                                        if(reset) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if(adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break dispatch;
                                // Deletes the cached copy through the bound service, or through a
                                // DELETE intent when the service is unbound.
                                case 19:
                                    if(playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if(selected != null) {
                                            if(audioCacheService != null) {
                                                audioCacheService.deleteCached(selected.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                                    selected.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break dispatch;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if(playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null) {
                    selected.type.isLiveStream();
                    contextItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio149548_activity_title);
        // Inflates the radio controls into the music_controls stub. setInflatedId(-1) passes
        // View.NO_ID, so the inflated root keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler. Later code uses recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        boolean noAutoPlay = false;
        boolean restoringInfo;
        // restoringInfo is true when the info dialog was showing or an info fetch was in progress
        // (contextItem saved). It selects a load with no age limit below.
        if(bundle != null) {
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastHtml = bundle.getString("LastBad7Html");
            contextItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if(contextItem != null) {
                restoringInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshShowProgress = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null) {
            // AutoPlayTrack is honoured only on a fresh start. After recreation it is -1, so a
            // rotation does not start the track again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // noAutoPlay is false here, so this is true only for a fresh start not coming from a
        // notification, and false for any recreation.
        autoPlayPending = bundle == null && !fromNotification ? true : noAutoPlay;
        // When the manager is not already loading or expanding, this decides between loading the
        // saved file (expandable tracks) and building the list directly from the resource arrays.
        if(!Radio149548_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149548_track_types,
                    R.array.Radio149548_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                // Max age 86400000 ms is one day. 0 is passed when restoring an info dialog or
                // fetch.
                loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built at once from the four resource arrays and
                // shown, so no broadcast is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149548/radio_playlist_541766_535138_149548";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio149548_track_files,
                        R.array.Radio149548_track_titles,
                        R.array.Radio149548_track_descriptions,
                        R.array.Radio149548_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playbackOrder = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
            }
        } else {
            // A load or expand is already running, so its broadcast will deliver the playlist. A
            // fresh start still decides whether refresh is needed, and a running expand shows
            // refresh progress.
            if(bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio149548_track_types,
                        R.array.Radio149548_track_files);
            }
            if(Radio149548_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Starts with colours from the toolbar theme. onToolbarSwatchReady applies a swatch colour
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 wraps the inflated info layout, filled later in onPrepareDialog; any click or
        // cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
        switch(id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling stops the fetch task and removes dialog 3, but only while a task
                    // is recorded.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if(infoTaskRunner != null) {
                                infoTaskRunner.cancel(true);
                                infoTaskRunner = null;
                                contextItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown always as a toolbar action with an icon, or removed from the menu.
        if(shareAsActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is needed. Progress requested before the
        // menu existed is applied now.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshShowProgress) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the info fetch and the blinker and drops references; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if(infoTaskRunner != null) {
            infoTaskRunner.cancel(true);
            infoTaskRunner = null;
        }
        if(progressBlinker != null) {
            progressBlinker.stop();
        }
        contextItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. Shuffle items change the order but count as not handled, so
     * they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This screen has no "current track" jump; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first, so updatePlaylistView can scroll back to it after
                // the expansion broadcast.
                savePreferences();
                reloadPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share text prefers the service's now-playing text, unless it equals the
                    // no_track string, plus the URI for remote items. Without a service track it
                    // describes the local current item; with neither, it uses the app-name
                    // fallback.
                    if(audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if(nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null && current.isRemote()) {
                            if(text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields, hiding a section's heading, line
     * and text when its value is empty. For dialog 3, starts the fetch for contextItem, and each
     * path ends by swapping dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // The saved offset is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == 3) {
            final AudioItem item = contextItem;
            if(item != null) {
                // Live streams with a URI equal to lastHtml skip the network and show the dialog
                // without station stats.
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        contextItem = item;
                        // Stream info is fetched in a StreamInfoTask, and the listener object
                        // receives this activity and the item.
                        StreamInfoTask.DownloadListener2 infoListener = new Radio149548TrackFetchListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        infoTaskRunner = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                contextItem = item;
                // Receives tags for files. The title falls back to the item title, the other tags
                // may stay empty, and dialog 3 is swapped for dialog 2.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Without tags (null info) the fields stay empty and are hidden.
                        String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                        infoTaskRunner = null;
                        contextItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled assets are read from the playlist folder when it is set, for example
                // folder "tracks" and uri "a.mp3" give "tracks/a.mp3". Otherwise the uri is used
                // alone.
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    infoTaskRunner = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        infoTaskRunner = null;
                        contextItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is treated as remote, and its tags are fetched from the URI.
                RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
                infoTaskRunner = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch, for example after a restore with nothing pending, so dialog 3 is
            // removed at once.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1-3 are the request types from requestAudioPermission; grantResults[0] == 0 is
     * PERMISSION_GRANTED. The stored track is used, and the pending request is cleared for every
     * code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For expandable playlists, reads the manager status again: EXPANDED starts a fresh expansion,
     * SAVED a load with a one-day max age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio149548_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(contextItem != null) {
            bundle.putParcelable("GettingTrackInfo", contextItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while dialog 2 shows. Otherwise the earlier field value
        // is saved as it is.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshShowProgress);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player only when neither bound nor already binding. The START intent carries
        // PLAYER_TYPE 3, the same value the other play requests use.
        if(!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when the field is null, so one start never
        // registers a receiver twice. onStop unregisters and clears them.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes from a service that is still bound. Otherwise onServiceConnected does it
        // later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding.
        if(playlistExpandable && !Radio149548_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Both bound flags are reset, so the next onStart binds again.
        if(mServiceBound) {
            unbindService(playerConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again. A null trackTitleView also
        // lets updatePlaybackUi() reset the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A colour of -1 means no toolbar swatch, so the controls keep their background; the text
     * colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace playlist with the shared one, set
     * repeat to OFF, keep the current order, sync the service and redraw; LOADED also saves and
     * refreshes the controls. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if(loaded) {
                // Computed before playlist is replaced, so the service's list is compared with the
                // old local list. A service with no list also qualifies.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new list takes the order of the list it
                // replaces.
                Playlist.PlaybackOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio149548_PlaylistManager.getSharedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                reloadPlaylist();
                return;
            }
            if("com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistMode();
                Playlist expandedPlaylist = Radio149548_PlaylistManager.getSharedPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Errors carry a PlaylistStatus name in STATUS. ERROR_EXPANDING stops the refresh
            // progress; other statuses change nothing.
            if(!"com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev535138.app541766.Radio149548.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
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
            // Broadcasts about another playlist are ignored, so playback elsewhere does not change
            // this screen.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and zero progress. Stopped
                // resets progress and blanks a real title. Playing restarts the progress loop.
                // Paused starts blinking. Every state then redraws the rows.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Sets the seek bar when present and always updates the label from SEEK_POSITION,
            // which defaults to 0.
            if("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty text becomes the no_track string. New text arriving while stopped, with a real
            // title showing, becomes "" instead.
            if("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is matched but has no handler. ERROR shows its message in the title
            // view.
            if(!"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every track in the playlist with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute(). doInBackground reads the activity's fields directly from
         * the worker thread.
         */
        Radio149548 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and the cache service. Otherwise the task returns false and
            // nothing is redrawn.
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                AudioService audioService = activity.audioService;
                if(audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // On another playlist the current item is the empty item, and isCurrent is
                    // used only together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                if(cached.retained) {
                                    // A complete entry whose file is gone is marked incomplete.
                                    if(!activity.cachedFileExists(cached.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                } else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(activity.cachedFileExists(cached.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                // Queued downloads are started again only while the network is up,
                                // and only for downloadable items that are not live streams.
                                if(networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // to match the player. In any other player state it is skipped without
                            // counting as a change.
                            if(samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only file existence is reconciled; playback marks
                    // are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                if(cached.retained) {
                                    if(activity.cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemRetained(uri, false);
                                } else {
                                    if(cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(activity.cachedFileExists(cached.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any entry changed, so onPostExecute redraws only when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
