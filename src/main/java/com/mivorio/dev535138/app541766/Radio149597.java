/*
 * Runs a radio playlist screen that lists tracks and drives a bound AudioService with play, pause,
 * stop and skip intents, updating its controls from the service's local broadcasts. The playlist
 * is built from resource arrays in onCreate or, when expandable, arrives later from
 * Radio149597_PlaylistManager as a load or expand broadcast. A bound AudioCacheService is
 * reconciled with the files on disk by a CacheSyncTask. onStart binds both services and registers
 * the receivers, and onStop undoes that, so updates arrive only while the screen is started.
 * Setting a sound runs through write-settings and storage permission steps held in
 * pendingRequestCode and pendingTrackIndex.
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

/**
 * The adapter reports row positions to onItemClick and onCreateContextMenu. onCreate wires the
 * play, pause and stop buttons to onClick, which also handles the prev, next, shuffle and repeat
 * ids.
 */
public class Radio149597 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * Shared checker whose isReachable result answers isParentReachable; the static block creates
     * it once.
     */
    private static MivorioActivity.ParentChecker helper;
    /**
     * Stays -1 until onCreate replaces it with AppInfo.getAppNameResId; the value is then passed
     * to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor;
    /**
     * True only on a fresh launch that did not come from a notification. The first autoplay check,
     * in refreshTrackList or the audio connection callback, consumes it and sets it false.
     */
    private boolean autoPlayOnStart;
    /**
     * These three flags are false from the constructor. They decide whether onCreateContextMenu
     * offers the ringtone, notification and alarm entries and whether onContextItemSelected acts
     * on them.
     */
    private boolean canSetAlarmSound;
    private boolean canSetNotificationSound;
    private boolean canSetRingtone;
    /**
     * Gates both the share context entry and its handler.
     */
    private boolean canShare;
    /**
     * applyToolbarColors tints the play, pause and stop icons and colors the title and time text
     * with this value.
     */
    private int iconColor;
    private int textColor;
    /**
     * Whether the playlist manager can expand the track list. When true, the playlist arrives
     * asynchronously, is saved on stop and is reloaded on restart. The value survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and restored, and the broadcast receiver compares it with the no_track string.
     */
    private String statusText;
    private boolean showShareAction;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spin was asked for before the refresh menu item existed, so onCreateOptionsMenu
     * can start it later; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    private MenuItem refreshItem;
    private Toast toast;
    private int toolbarColor;
    /**
     * The activity's playlist. When the service already holds the same playlist, this field
     * switches to the service's instance, so the index and playback state are shared rather than
     * kept twice.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. onStop unbinds without clearing it and only
     * onDestroy sets it null, so each use checks for null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the moment a bind is requested until onStop, so onStart and playTrack do not bind
     * twice while a connection is pending.
     */
    private boolean serviceStarting;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the row it targets, kept across
     * the permission dialogs and the system settings screen. -1 in both means nothing is pending,
     * and each path that finishes or abandons the flow resets both.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoadTask playlistLoader;
    private PlayerType streamType;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the paused-time blink: true means the next tick shows the time, false means it
     * hides it.
     */
    private boolean blinkVisible;
    private BlinkTimer blinker;
    private final Handler handler;
    private View trackInfoView;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; it is cleared
     * after the first autoplay check.
     */
    private int autoPlayTrackIndex;
    private int rotation;
    private boolean retainingInstance;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, and they are written to
     * and read from the saved instance state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is set before showDialog(3) and cleared when the
     * fetch finishes, is cancelled or fails.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog should be on screen; its button and cancel listeners clear
     * it.
     */
    boolean showingTrackInfo;
    TrackInfoTask metadataTask;
    /**
     * URL compared by isDifferentFromLastBad: a live stream equal to it skips the stream fetch and
     * shows the dialog with empty stream data. It is saved under LastBad7Html.
     */
    volatile String lastBadUrl;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Self-rescheduling position updater. It reposts itself only while the service reports
     * playing, so it ends on its own after a pause or stop.
     */
    private Runnable progressTicker;

    static {
        Radio149597.enabled = true;
        Radio149597.helper = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the -1 sentinels used by the rest of the class and builds the service connections,
     * blinker and ticker once. The Handler is bound to the thread that constructs the activity,
     * and showTrackInfo and the fetch error paths post their UI work to it.
     */
    public Radio149597() {
        accentColor = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        iconColor = -536870913;
        textColor = -536870913;
        serviceBound = false;
        serviceStarting = false;
        canSetRingtone = false;
        canSetNotificationSound = false;
        canSetAlarmSound = false;
        canShare = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrackIndex = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder or the cast throws; the service object comes
                // from its serviceRef.
                Radio149597.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio149597.this.serviceBound = true;
                // This runs before the playlist is shared, so it only updates the controls when
                // the service was already playing this playlist.
                Radio149597.this.refreshPlaybackUi();
                // A service that is already paused on this playlist gets the blinking time
                // straight away, as the Paused broadcast would do.
                if (Radio149597.this.audioService != null && Radio149597.this.isPlayingThisPlaylist() && Radio149597.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio149597.this.blinker != null) {
                    Radio149597.this.blinker.start();
                }
                // There are three cases. If the service has no tracks, it takes the activity
                // playlist. If it holds the same playlist, the activity adopts the service's
                // instance and repoints the adapter at it. If it is busy with a different
                // playlist, it is left alone.
                if (Radio149597.this.playlist != null && Radio149597.this.audioService != null) {
                    final Playlist servicePlaylist = Radio149597.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio149597.this.audioService.setPlaylist(Radio149597.this.playlist);
                        // Player type 3 is the same value this class sends as PLAYER_TYPE in each
                        // intent to the service.
                        Radio149597.this.audioService.playerType = 3;
                        Radio149597.this.audioService.setAutoPlay(false);
                    } else if (Radio149597.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio149597.this.playlist = servicePlaylist;
                        Radio149597.this.audioService.playerType = 3;
                        Radio149597.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio149597.this.trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track index from the launch intent wins over plain auto-play. Both are
                    // cleared, so auto-play happens at most once from here. As in refreshTrackList,
                    // it starts only when the service is stopped, or paused on another playlist.
                    final boolean same = Radio149597.this.playlist.isSamePlaylist(Radio149597.this.audioService.getPlaylist());
                    // For example, paused on another playlist gives true, while paused on this
                    // playlist or playing anything gives false.
                    final boolean mayAutoPlay = Radio149597.this.audioService.isStopped()
                            || (Radio149597.this.audioService.isPaused() && !same);
                    if (Radio149597.this.autoPlayTrackIndex >= 0) {
                        if (mayAutoPlay) {
                            Radio149597.this.playTrack(Radio149597.this.autoPlayTrackIndex);
                        }
                        // Cleared whether or not playback started, so a later connection does not
                        // start it again.
                        Radio149597.this.autoPlayTrackIndex = -1;
                        Radio149597.this.autoPlayOnStart = false;
                    } else if (Radio149597.this.autoPlayOnStart) {
                        if (mayAutoPlay) {
                            Radio149597.this.playTrack(0);
                        }
                        Radio149597.this.autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; the audioService reference stays set.
                Radio149597.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // As with the audio connection, the binder must be a ServiceBinder.
                Radio149597.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio149597.this.cacheBound = true;
                // Points the cache service at its active file and asks it to load this screen's
                // cache file before the sync task reads its entries.
                Radio149597.this.cacheService.setActiveFile("audio_cache.dat");
                Radio149597.this.cacheService.requestLoad("Radio149597_cache.dat");
                // Each connection starts a new sync task with a back-reference to this activity;
                // onStop cancels it.
                Radio149597.this.cacheSyncTask = new CacheSyncTask();
                Radio149597.this.cacheSyncTask.radio = Radio149597.this;
                Radio149597.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio149597.this.cacheBound = false;
                Radio149597.this.playlistLoader = null;
            }
        };
        // Toggles the elapsed time on and off while playback is paused.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio149597.this.currentTimeView != null) {
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the text's space so
                    // the layout does not move. Each tick shows or hides the time and then flips
                    // the phase.
                    Radio149597.this.currentTimeView.setVisibility(Radio149597.this.blinkVisible ? 0 : 4);
                    Radio149597.this.blinkVisible = !Radio149597.this.blinkVisible;
                }
            }
        });
        // Updates the position display once a second while the track is playing.
        progressTicker = new Runnable() {
            @Override
            public final void run() {
                if (Radio149597.this.audioService != null) {
                    if (Radio149597.this.seekBar != null) {
                        // getPosition returns -1 when there is no position; the seek bar then gets
                        // -1 and the text shows 0:00.
                        final int position = Radio149597.this.audioService.getPosition();
                        if (position != -1) {
                            Radio149597.this.seekBar.setProgress(position);
                            Radio149597.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio149597.this.seekBar.setProgress(position);
                            Radio149597.this.setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing makes the loop end by itself. The seek bar
                        // path posts on the seek bar and the other path posts on the time view.
                        if (Radio149597.this.audioService.isPlaying()) {
                            Radio149597.this.seekBar.postDelayed(Radio149597.this.progressTicker, 1000L);
                        }
                    } else {
                        final int position = Radio149597.this.audioService.getPosition();
                        if (position != -1) {
                            Radio149597.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio149597.this.setCurrentTimeText("0:00");
                        }
                        if (Radio149597.this.audioService.isPlaying()) {
                            Radio149597.this.currentTimeView.postDelayed(Radio149597.this.progressTicker, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item as the listening_to string around a label. With a title,
     * the label is the title plus any artist, album and year in brackets: title Song, artist A and
     * year 1999 give Song (A, 1999). A remote item adds a space and its URI. Without a title, the
     * label is the URI, or empty when that is missing too. A null item gives an empty label.
     */
    private String describeTrack(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String s = "";
            final String title = audioItem.title;
            // The labelled block picks the fallback label. Leaving early with a non-empty title
            // keeps it empty; otherwise it becomes the URI when there is one.
            findTitle:
            {
                if (title != null) {
                    s = string;
                    if (title.length() > 0) {
                        break findTitle;
                    }
                }
                final String uri = audioItem.uri;
                s = string;
                if (uri != null) {
                    s = string;
                    if (uri.length() > 0) {
                        s = audioItem.uri;
                    }
                }
            }
            // From here on, only a non-empty title replaces the fallback.
            string = s;
            if (title != null) {
                string = s;
                if (title.length() > 0) {
                    final String artist = audioItem.artist;
                    final String album = audioItem.album;
                    final String year = audioItem.year;
                    final boolean hasArtist = artist != null && artist.length() > 0;
                    final boolean hasAlbum = album != null && album.length() > 0;
                    final boolean hasYear = year != null && year.length() > 0;
                    String s2 = title;
                    // Brackets appear only when at least one of artist, album or year is present,
                    // joined with a comma and space in that order; album B alone gives Song (B).
                    if (hasArtist || hasAlbum || hasYear) {
                        String s3 = title + " (";
                        if (hasArtist) {
                            s3 = s3 + artist;
                            if (hasAlbum) {
                                s3 = s3 + ", " + album;
                            }
                            if (hasYear) {
                                final StringBuilder sb = new StringBuilder();
                                sb.append(s3);
                                sb.append(", ");
                                sb.append(year);
                                s3 = sb.toString();
                            }
                        } else if (hasAlbum) {
                            s3 += album;
                            if (hasYear) {
                                final StringBuilder sb2 = new StringBuilder();
                                sb2.append(s3);
                                sb2.append(", ");
                                sb2.append(year);
                                s3 = sb2.toString();
                            }
                        } else if (hasYear) {
                            final StringBuilder sb3 = new StringBuilder();
                            sb3.append(s3);
                            sb3.append(year);
                            s3 = sb3.toString();
                        }
                        s2 = s3 + ")";
                    }
                    string = s2;
                    // Remote items also carry their URI, so the shared text contains the address.
                    if (audioItem.isRemote()) {
                        if ((string = s2).length() > 0) {
                            string = s2 + " ";
                        }
                        string += audioItem.uri;
                    }
                }
            }
        }
        // The label is formatted into the listening_to resource, so the result is never the bare
        // label.
        return this.getString(R.string.listening_to, new Object[]{string});
    }

    /**
     * Second step of setting a sound: it records the request, and when WRITE_EXTERNAL_STORAGE is
     * not yet granted (checkSelfPermission returns 0 for granted) it either explains first or asks
     * directly. The answer arrives in onRequestPermissionsResult under the same request code. When
     * permission is already granted, it maps request codes 1, 2 and 3 to sound types 1, 2 and 4
     * and clears the pending fields.
     */
    private void ensureStorageThenSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // A rationale is shown only when the platform asks for one, after an earlier denial.
            // The dialog's positive button then asks using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE;
                        // anything other than positive drops the pending request.
                        switch (which) {
                            default: {
                                Radio149597.this.pendingRequestCode = -1;
                                Radio149597.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio149597.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio149597.this.pendingRequestCode);
                                break;
                            }
                            case -2: {
                                Radio149597.this.pendingRequestCode = -1;
                                Radio149597.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio149597.this.pendingRequestCode = -1;
                        Radio149597.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes without a mapping do nothing here but still clear the pending fields.
            switch (requestCode) {
                case 1: {
                    this.setAsRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds, so
     * 86400000 is 24 hours, and onCreate passes 0 when restoring a track info dialog. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.action.LOAD", null, this, Radio149597_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149597_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Completion step of a track info fetch. It clears metadataTask and pendingItem at once, so a
     * state save after this point no longer records a fetch in progress. It then posts the dialog
     * work to the handler: remove the progress dialog, fill the trackInfo fields and show dialog
     * 2, whose contents onPrepareDialog writes.
     */
    void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio149597.this.removeDialog(3);
                    final String shoutcastText;
                    // No stream data, or the shared empty instance, leaves only the item's title.
                    // Otherwise the title gets two line separators and the stream's song title,
                    // but only when that song title is non-empty.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Radio149597.this.trackInfoTitle = pendingItem.title;
                        shoutcastText = "";
                    } else {
                        final String property = System.getProperty("line.separator");
                        final StringBuilder sb = new StringBuilder();
                        sb.append(pendingItem.title);
                        sb.append(property);
                        sb.append(property);
                        sb.append(shoutcastInfo.getSongTitle());
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Radio149597.this.trackInfoTitle = sb.toString();
                        } else {
                            Radio149597.this.trackInfoTitle = pendingItem.title;
                        }
                        StringBuilder sb2;
                        String s;
                        // A non-zero status reads as online. The listener, peak, maximum and
                        // bitrate lines follow, each separated by the platform line separator.
                        if (shoutcastInfo.status != 0) {
                            sb2 = new StringBuilder();
                            s = Radio149597.this.getString(R.string.metadata_status_online);
                        } else {
                            sb2 = new StringBuilder();
                            s = Radio149597.this.getString(R.string.metadata_status_offline);
                        }
                        sb2.append(s);
                        sb2.append(property);
                        sb2.append(Radio149597.this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}));
                        sb2.append(property);
                        sb2.append(Radio149597.this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}));
                        sb2.append(property);
                        sb2.append(Radio149597.this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}));
                        sb2.append(property);
                        sb2.append(Radio149597.this.getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate}));
                        shoutcastText = sb2.toString();
                    }
                    Radio149597.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so a previous track's values do not show,
                    // and the scroll position restarts at the top.
                    Radio149597.this.trackInfoArtist = "";
                    Radio149597.this.trackInfoAlbum = "";
                    Radio149597.this.trackInfoYear = "";
                    Radio149597.this.trackInfoDescription = pendingItem.description;
                    Radio149597.this.trackInfoScrollY = 0;
                    Radio149597.this.showingTrackInfo = true;
                    Radio149597.this.showDialog(2);
                    Radio149597.this.isDifferentFromLastBad(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Sets the order on both the activity playlist and the service's playlist, which can be
     * separate objects, then stores its name under PLAYLIST_MODE; commit writes synchronously. The
     * toast appears only with a message, so the options menu calls, which pass null, change the
     * mode silently.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder playbackOrder, final String s) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playbackOrder.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service is told through setRepeatMode and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One click listener serves each button of the dialog, so callers switch on the which
     * argument; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(s).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }

    /**
     * The pause button replaces play only when the service is playing and holds this playlist, so
     * playback of another playlist shows play here. 8 is View.GONE and 0 is View.VISIBLE. The
     * buttons are looked up lazily because the controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise it checks the path the
     * cache service builds for the name. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL; while lastBadUrl is null, any non-null URL counts as different.
     */
    private boolean isDifferentFromLastBad(final String str) {
        return str != null && !str.equals(this.lastBadUrl);
    }

    /**
     * First step of setting a sound when the write-settings grant is missing. It records the
     * request and, after confirmation, opens the system write-settings screen for this package
     * with request code 50. onActivityResult picks that up to continue with the storage step.
     * Declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsThenSet(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Radio149597.this.pendingRequestCode = -1;
                        Radio149597.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        Radio149597.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Radio149597.this.pendingRequestCode = -1;
                        Radio149597.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio149597.this.pendingRequestCode = -1;
                Radio149597.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's one, its index is kept as is.
                // Otherwise the new playlist must be the same playlist by identity, or the service
                // keeps what it has and nothing is handed over.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI; a track at index 4 whose URI now sits at index 2 gives
                    // 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's own index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the UI and the service
                // agree after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of waiting behind it.
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means use the toolbar theme's text color; if the theme attribute does not
     * resolve, the previous iconColor stays. textColor starts as the icon color and becomes the
     * theme's secondary text color derived from it. The icon color then tints the play, pause and
     * stop images with SRC_IN, which keeps their shape but replaces their color, and colors the
     * title and time text.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.iconColor = color;
        }
        this.textColor = this.iconColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.iconColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.iconColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is the track index and type the sound type (1, 2 or 4). This needs mounted external
     * storage, a playlist, a valid index and a track that is not a live stream. Only the ringtone
     * type (1) also needs telephony. Each failure shows a long toast. SetRingtoneService does the
     * work and reports through the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    private void setAsRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (this.hasTelephony() || type != 1) {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the time view on first use; nothing happens while the controls layout is absent.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The playlist index moves first, even when nothing can play. Playback needs an adapter item
     * at index and a service. The play intent goes through startService, and if the service isn't
     * bound yet, the same intent is used to bind and the connection callback updates the UI.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            // The service gets the activity playlist before the intent, so TRACK_INDEX refers to
            // this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
            this.startService(intent);
            // refreshPlaybackUi sets the title only while no title view is cached. Dropping the
            // cached view makes it fetch the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                // serviceStarting stops onStart from binding a second time while this connection is pending.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so it can be saved even when the title view
     * does not exist.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Only types 1, 2 and 4 have names, and any other value throws IllegalArgumentException.
     * Callers must therefore map request codes 1 to 3 first, as ensureStorageThenSet and
     * onRequestPermissionsResult do.
     */
    private String ringtoneTypeName(final int type) {
        int stringId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(stringId);
    }

    /**
     * Gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion from the resource arrays. The manager's current playlist is
     * replaced by an empty descriptor with the same path and id as in onCreate, keeping the
     * current playback order with repeat off. The intent asks to save after expanding. The refresh
     * icon spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio149597_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio149597/radio_playlist_541766_535138_149597";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.playbackOrder = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio149597_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149597_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149597_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149597_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149597_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149597_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpin();
    }

    /**
     * Shows this.playlist: the adapter is created once and after that only given the new playlist,
     * and the scroll position saved as listIndex is restored. Autoplay runs here only if the
     * service is already bound; otherwise onServiceConnected applies the same rule later. A launch
     * index wins over plain autoplay, and both requests are consumed.
     */
    private void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio149597));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(0) is the activity's private preferences, the same store
            // savePlaybackState writes.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex < 0) {
                    if (!this.autoPlayOnStart) {
                        // Without any autoplay request there is nothing to consume.
                        return;
                    }
                    final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                        this.playTrack(0);
                    }
                } else {
                    final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                }
                this.autoPlayOnStart = false;
            }
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
    }

    /**
     * The local starts null, so the body always runs. The activity playlist's order wins, then the
     * service's, and SEQUENTIAL applies when neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playbackOrder2;
        final Playlist.PlaybackOrder playbackOrder = playbackOrder2 = null;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            playbackOrder2 = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder2;
    }

    /**
     * Stores the first fully visible row as listIndex, saving 0 when it reports -1 because no row
     * is fully visible. It also stores the playlist's playback state name and current index.
     * Nothing is saved before the layout manager exists. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service is present and its playlist is the same playlist as the activity's.
     * AudioServiceReceiver ignores all broadcasts while this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs the runtime grant only from API 23, where Settings.System.canWrite
     * exists; earlier versions always pass.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * getPhoneType() returning 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having
     * telephony, so only a device that reports no phone type blocks ringtones.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshItem);
        }
        // Remember to start spinning once the menu item exists.
        this.refreshAnimating = (this.refreshItem == null);
    }

    /**
     * Clearing the flag stops onCreateOptionsMenu from restarting the spin on the next menu build.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Updates the controls only while the service holds this playlist. With a track, the title is
     * set only when no title view is cached, the time shows the position (0:00 for -1) and the
     * ticker is scheduled while playing. Without a track the time resets. The play and pause
     * buttons follow the playing state either way.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String s;
                if (position != -1) {
                    s = TimeFormatter.format(position);
                } else {
                    s = "0:00";
                }
                this.setCurrentTimeText(s);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this.playlist to the manager as its current playlist before sending the SAVE intent
     * for the same file the loads read.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.action.SAVE", null, this, Radio149597_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149597_playlist.json");
        Radio149597_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 is ringtone, 2 is notification
     * sound, 3 is alarm sound and 4 is share; the ringtone entry also needs telephony. Invalid
     * positions get no entries.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // The info entry is added only when the row has an item; otherwise the header
                // falls back to a generic title.
                contextMenu.setHeaderTitle(item.title).add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio149597_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static helper with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio149597.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettingsThenSet. The grant is
     * checked again with canWriteSettings rather than read from resultCode. When it is granted and
     * a request is pending, the storage step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStorageThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Prev and next move playback through the service only when it holds
     * this playlist. Otherwise they just move the list's current index and redraw the rows without
     * playing anything, or show an error toast when there is no playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always gives the service the activity playlist and starts at its
                    // current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int current;
                    if (this.playlist != null) {
                        current = this.playlist.getCurrentIndex();
                    } else {
                        current = 0;
                    }
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", current);
                    intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (id == R.id.indicator_shuffle) {
                    // SEQUENTIAL switches to SHUFFLE and any other order switches back to
                    // SEQUENTIAL, each with a toast.
                    if (this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                    // playlist it starts from OFF.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the menu group, with the row position as item id; an id of -1 goes to the
     * superclass. A case that breaks still reaches the final return true, so a known group is
     * consumed even when its conditions fail.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 4: {
                    if (this.canShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String audioNowPlaying;
                                // describeTrack always formats through listening_to; the app-name
                                // fallback covers an empty result.
                                if ((audioNowPlaying = this.describeTrack(item)).length() == 0) {
                                    audioNowPlaying = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", audioNowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 1: {
                    if (!this.canSetRingtone) {
                        break;
                    }
                    // Without the write-settings grant, the settings screen comes first and the
                    // storage step follows in onActivityResult. Request codes 1, 2 and 3 select
                    // ringtone, notification and alarm.
                    if (this.canWriteSettings()) {
                        this.ensureStorageThenSet(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(1, itemId);
                    }
                    return true;
                }
                case 2: {
                    if (!this.canSetNotificationSound) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.ensureStorageThenSet(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(2, itemId);
                    }
                    return true;
                }
                case 3: {
                    if (!this.canSetAlarmSound) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.ensureStorageThenSet(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(3, itemId);
                    }
                    return true;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Showing dialog 3 starts the fetch in onPrepareDialog, which reads
                            // pendingItem.
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 11: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download with autoplay applies only to remote items that are not live
                    // streams.
                    if (item == null || !item.isRemote() || item.type.isLiveStream()) {
                        break;
                    }
                    // The play PendingIntent and the nested playlist-load PendingIntent each get
                    // their own request code, so the system keeps them as separate PendingIntents.
                    final int requestCode = RequestCodes.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    // The intent to fire later plays this row with the same player type. It
                    // carries the playlist id, the manager prefix, the title when present, and a
                    // PendingIntent that reloads the playlist file.
                    final Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149597_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                    }
                    final Intent loadIntent = Radio149597_PlaylistManager.createLoadIntent(this, "Radio149597_playlist.json");
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent with the autoplay extras starts it.
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true, service);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                    } else {
                        // A null PendingIntent ends with an error toast but still returns true.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 12: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isRemote() || item.type.isLiveStream()) {
                        break;
                    }
                    // Same download path without autoplay.
                    if (this.cacheService != null) {
                        this.cacheService.download(item.uri);
                    } else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                    return true;
                }
                case 13: {
                    if (this.playlist == null) {
                        break;
                    }
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (this.cacheService == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    this.cacheService.cancelDownload(item.uri);
                    return true;
                }
                case 19: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.deleteCached(item.uri);
                    } else {
                        final Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                    return true;
                }
                case 16: {
                    if (this.audioService != null) {
                        if (this.playlist == null) {
                            break;
                        }
                        // Pause (16) and stop (17) apply only to the row that is the current track
                        // of the service's playlist, and only when that playlist is this one.
                        int isCurrent = 0;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isCurrent = (this.playlist.isCurrentIndex(itemId) ? 1 : 0);
                        }
                        if (isCurrent == 0) {
                            break;
                        }
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null) {
                        if (this.playlist == null) {
                            break;
                        }
                        int isCurrent = 0;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isCurrent = (this.playlist.isCurrentIndex(itemId) ? 1 : 0);
                        }
                        if (isCurrent == 0) {
                            break;
                        }
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                }
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    boolean changed = false;
                    // Resetting the current track also resets the player. Any other row only has
                    // its stored progress set to 0, which needs the cache service. The rows are
                    // redrawn after a change.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen and picks where the playlist comes from. Saved state restores the track
     * info dialog fields, status text and refresh flags. Autoplay is requested only on a fresh
     * launch not opened from a notification. If the playlist manager is idle, an expandable
     * playlist is loaded from its file and arrives later by broadcast, while a fixed one is built
     * from the resource arrays at once. If the manager is busy, its pending broadcast is awaited.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio149597_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own file.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // trackList is used without null checks elsewhere, so the layout must provide this view.
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog counts as restoring track info, which makes the
            // load below pass a maximum age of 0 instead of a day.
            restoringTrackInfo = (this.pendingItem != null || this.showingTrackInfo);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A recreated activity ignores the launch index, so recreation does not start playback
            // again.
            this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnStart = (bundle == null && !fromNotification);
        if (!Radio149597_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio149597_track_types, R.array.Radio149597_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (restoringTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                this.startPlaylistLoad(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio149597/radio_playlist_541766_535138_149597";
                final Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Radio149597_track_files, R.array.Radio149597_track_titles, R.array.Radio149597_track_descriptions, R.array.Radio149597_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are derived here; after
            // recreation they came from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio149597_track_types, R.array.Radio149597_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio149597_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume while this screen
        // is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks for the theme's toolbar text color before any swatch color arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while a fetch runs, and dialog 2 is the track
     * info view that onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling aborts the running fetch and removes the dialog, so the next
                        // showDialog(3) builds it again; without a task, cancelling only closes
                        // it.
                        if (Radio149597.this.metadataTask != null) {
                            Radio149597.this.metadataTask.cancel(true);
                            Radio149597.this.metadataTask = null;
                            Radio149597.this.pendingItem = null;
                            Radio149597.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both closing paths clear showingTrackInfo, so the dialog is not saved as
                        // open.
                        Radio149597.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio149597.this.showingTrackInfo = false;
                    }
                }).b();
            }
        }
    }

    /**
     * The share action is pinned to the toolbar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spin requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch, stops the blinker and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only reports that there is no current track. Refresh saves the scroll
     * position before expanding. Share uses the service's now-playing text plus the URI for a
     * remote item, then describeTrack on the playlist's current item, then the app name. The
     * shuffle items are not marked handled, so they also reach the superclass. Stop counts as
     * handled even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.refreshPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String s2 = s;
                        if (s.length() > 0) {
                            s2 = s + " ";
                        }
                        s = s2 + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeTrack(this.playlist.getCurrentItem());
                }
                String string;
                if (s.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                } else {
                    string = s;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state, so refreshTrackList can restore the scroll
        // later.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills the dialog being shown from the stored fields, or for dialog 3 starts the fetch that
     * will later fill them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown (0) only when its value is non-empty
        // and hidden with GONE (8) otherwise, so empty sections take no space.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        // An empty or missing title shows the track_has_no_title string.
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio149597.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that matches the item. Live streams use StreamInfoTask
            // unless the URL equals lastBadUrl, which shows the info at once with empty stream
            // data. Assets are read through an asset file descriptor, and other items go to
            // RemoteInfoTask. The task is stored in metadataTask so the cancel listener and
            // onDestroy can stop it.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamInfoTask.DownloadListener2 metadataCallback = new Radio149597$15(this, pendingItem);
                        final StreamInfoTask fetchTask = new StreamInfoTask(metadataCallback);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoCallback infoCallback = new Radio149597$16(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    this.metadataTask = assetTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the URI: folder tracks and
                        // URI a.mp3 give tracks/a.mp3. A null or empty folder uses the URI alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio149597$17(this, pendingItem));
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // Without an item, the error runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 resume setting sound type 1, 2 or 4 for pendingTrackIndex.
     * grantResults[0] equal to 0 is PERMISSION_GRANTED, and an empty array, given when the request
     * was interrupted, counts as denied. The pending fields are cleared after every result,
     * including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Acts only for an expandable playlist. EXPANDED status re-runs the expansion and SAVED
     * reloads the file with a one-day maximum age; other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio149597_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause sets it false
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured only while the track
     * info dialog is open; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // refreshAnimating is saved under StartProgressWhenActionReady, so a spin pending before
        // recreation restarts once the menu is built.
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service
     * unless it is bound, and registers the three receivers with the local broadcast manager. The
     * null checks keep each receiver registered once, and onStop sets them null again. The final
     * refresh updates the controls when the service reference is already set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // streamType follows the stored player type preference each time the screen starts.
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart, and saves an expandable playlist unless the manager is already saving or
     * expanding. serviceStarting is cleared with the unbind so the next onStart binds again. The
     * receivers are set null so they are registered again, and the cached views and refresh spin
     * are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio149597_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int primaryDarkColor) {
        // A toolbarColor of -1 means no swatch color, so the controls keep their background.
        // primaryDarkColor goes on to applyToolbarColors, where -1 likewise falls back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces this.playlist with
     * repeat forced OFF and the current playback order, is reconciled with the service and is
     * shown. A load that finds nothing starts an expansion. SAVED is ignored, and of the errors
     * only ERROR_EXPANDING acts, by stopping the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // if it has none or holds the same one as the old activity playlist.
                final boolean sendPlaylistToService = Radio149597.this.audioService != null && (Radio149597.this.audioService.getPlaylist() == null || Radio149597.this.audioService.getPlaylist().isSamePlaylist(Radio149597.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playlistMode = Radio149597.this.getPlaylistMode();
                final Playlist loaded = Radio149597_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio149597.this.playlist = loaded;
                    Radio149597.this.playlist.repeatMode = repeatMode;
                    Radio149597.this.playlist.playbackOrder = playlistMode;
                    Radio149597.this.syncServicePlaylist(Radio149597.this.playlist);
                    Radio149597.this.refreshTrackList();
                    // Only a loaded playlist is saved here; an expansion was started with
                    // SAVE_AFTER_EXPANDING.
                    Radio149597.this.savePlaylist();
                    if (sendPlaylistToService) {
                        Radio149597.this.audioService.setPlaylist(Radio149597.this.playlist);
                        Radio149597.this.audioService.playerType = 3;
                    }
                    Radio149597.this.refreshPlaybackUi();
                    // A service paused on this playlist gets the blinking time, as on connection.
                    if (Radio149597.this.audioService != null && Radio149597.this.isPlayingThisPlaylist() && Radio149597.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio149597.this.blinker != null) {
                        Radio149597.this.blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio149597.this.refreshPlaylist();
            }
            else if ("com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sendPlaylistToService = Radio149597.this.audioService != null && (Radio149597.this.audioService.getPlaylist() == null || Radio149597.this.audioService.getPlaylist().isSamePlaylist(Radio149597.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder playlistMode = Radio149597.this.getPlaylistMode();
                final Playlist expanded = Radio149597_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio149597.this.playlist = expanded;
                    Radio149597.this.playlist.repeatMode = repeatMode;
                    Radio149597.this.playlist.playbackOrder = playlistMode;
                    Radio149597.this.syncServicePlaylist(Radio149597.this.playlist);
                    Radio149597.this.refreshTrackList();
                    if (sendPlaylistToService) {
                        Radio149597.this.audioService.setPlaylist(Radio149597.this.playlist);
                        Radio149597.this.audioService.playerType = 3;
                    }
                }
                // The spin stops even when the manager has no playlist to give.
                Radio149597.this.stopRefreshSpin();
            }
            else if (!"com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev535138.app541766.Radio149597.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not define.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio149597.this.stopRefreshSpin();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reflects the service's broadcasts in the controls, ignoring all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio149597.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // Stopped resets the seek bar and time, shows play, ends the blink and clears the
                // title unless it shows no_track. Preparing shows the now-playing text and the
                // pause button, and Paused starts the blink. Playing refreshes the controls and
                // ends the blink. The rows are redrawn after each state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        if (Radio149597.this.seekBar == null) {
                            Radio149597.this.seekBar = (SeekBar) Radio149597.this.findViewById(R.id.seekbar);
                        }
                        if (Radio149597.this.seekBar != null) {
                            Radio149597.this.seekBar.setProgress(0);
                        }
                        Radio149597.this.setCurrentTimeText("0:00");
                        Radio149597.this.updatePlayPauseButtons(false);
                        if (Radio149597.this.blinker != null && Radio149597.this.currentTimeView != null) {
                            Radio149597.this.blinker.stop();
                            Radio149597.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio149597.this.statusText != null && !Radio149597.this.statusText.equals(Radio149597.this.getString(R.string.no_track))) {
                            Radio149597.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Preparing: {
                        if (Radio149597.this.audioService != null) {
                            Radio149597.this.setTrackTitle(Radio149597.this.audioService.getNowPlayingText());
                        }
                        Radio149597.this.updatePlayPauseButtons(true);
                        if (Radio149597.this.blinker != null && Radio149597.this.currentTimeView != null) {
                            Radio149597.this.blinker.stop();
                            Radio149597.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio149597.this.seekBar != null) {
                            Radio149597.this.seekBar.setProgress(0);
                        }
                        Radio149597.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        Radio149597.this.updatePlayPauseButtons(false);
                        if (Radio149597.this.blinker != null) {
                            Radio149597.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Radio149597.this.refreshPlaybackUi();
                        Radio149597.this.updatePlayPauseButtons(true);
                        if (Radio149597.this.blinker != null && Radio149597.this.currentTimeView != null) {
                            Radio149597.this.blinker.stop();
                            Radio149597.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio149597.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio149597.this.seekBar != null) {
                    // The position extra defaults to 0 and is formatted by TimeFormatter; without
                    // a seek bar only the text changes.
                    final int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    Radio149597.this.seekBar.setProgress(position);
                    Radio149597.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    Radio149597.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and the title is not no_track is blanked, so a late title after a stop
                // leaves the title empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio149597.this.audioService != null && Radio149597.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio149597.this.statusText != null && !Radio149597.this.statusText.equals(Radio149597.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio149597.this.getString(R.string.no_track);
                }
                Radio149597.this.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one changes nothing.
                if (errorMessage != null) {
                    Radio149597.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist track in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Back-reference set before execute; doInBackground reads the activity's playlist and
         * service fields from the background thread.
         */
        Radio149597 radio;

        /**
         * Returns whether any cache entry or state changed. The loop checks isCancelled before
         * each item, so onStop's cancel takes effect between items.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.radio.playlist;
            boolean changed = false;
            if (playlist != null && this.radio.cacheService != null) {
                // The flag is read once per run, so a network change during the loop is not
                // seen.
                final boolean downloadAllowed = NetworkState.isConnected();
                // Without a bound audio service only the file checks run: no queued downloads
                // start and no playback states are set.
                final AudioService audioService = this.radio.audioService;
                if (audioService != null) {
                    final boolean playingThis = this.radio.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty(), and
                    // playingThis being false keeps the current-item step below from running.
                    final AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.radio.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem item = this.radio.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.radio.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.radio.cacheService.getCacheItem(uri);
                                // A cached entry stays cached only while its file exists.
                                if (cacheItem.retained) {
                                    if (!this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.cacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.cacheService.setItemRetained(uri, true);
                                    } else {
                                        this.radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued remote tracks that are not live streams start downloading
                                // only while NetworkState reports a connection.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.radio.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the entry unchanged.
                            if (playingThis && isCurrent) {
                                final AudioCacheService cacheService;
                                final CacheItem.CacheState playbackState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = this.radio.cacheService;
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.radio.cacheService;
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.radio.cacheService;
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int count = this.radio.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem item = this.radio.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.radio.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.radio.cacheService.getCacheItem(uri);
                                // Same file reconciliation as above; entries that need no change
                                // are skipped, so changed stays false for them.
                                if (cacheItem.retained) {
                                    if (this.radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.cacheService.setItemRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.cacheService.setItemRetained(uri, true);
                                    } else {
                                        this.radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // The rows are redrawn only for a finished, uncancelled run that changed something,
            // and only while the list exists.
            if (!this.isCancelled() && changed && this.radio.trackList != null) {
                final RecyclerView.Adapter adapter = this.radio.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
