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

public class Radio149530 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
    /**
     * Whether the parent is reachable is decided by the shared static parentChecker, which is
     * given this activity and the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    
    /**
     * Background color received in onToolbarSwatchReady; it is stored only when a real color
     * arrives (not -1), and at that moment it is painted onto the music_controls container.
     */
    private int toolbarColor;
    
    /**
     * These initial values hold only until applyToolbarColors runs, which onCreate calls with -1;
     * if the toolbar_theme attribute then resolves to no resource, toolbarThemeColor keeps this
     * initial value and the play, pause and stop icons and the title and time texts are tinted
     * with it.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    
    // a local broadcast manager instance
    private LocalBroadcastManager localBroadcastManager;

    // a broadcast receiver to receive changes to the playback service state
    private AudioServiceReceiver audioServiceReceiver;

    // receiver for the results broadcast by the ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Registered in onStart only while null, then unregistered and set back to null in onStop; the
     * null check is what keeps one registration per start/stop cycle, and the same pairing holds
     * for the two receivers above.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * A new task is started each time the cache service connects and is cancelled in onStop; its
     * loops check isCancelled, so cancelling ends the current pass early.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog reads it to fill the fields, and
     * onSaveInstanceState reads it to capture the description's scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings and the scroll offset are filled by showTrackInfo, written to the
     * saved state and read back in onCreate, so after recreation onPrepareDialog can refill dialog
     * 2 with the same content and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * pendingItem is the track whose info dialog 3 is fetching, and pendingTask is the task doing
     * the fetch. pendingItem survives recreation under the "GettingTrackInfo" key. Both are
     * cleared by showTrackInfo, by cancelling the progress dialog, and in onDestroy.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    
    /**
     * True when the track resources need the playlist manager to expand them. It makes onStop save
     * the list and onRestart reload or re-expand it. It is also saved in instance state, so a
     * recreation that happens while the manager is loading reuses the saved value instead of
     * recomputing it.
     */
    private boolean playlistExpandable;

    // a flag indicating that we'll auto play the selected track when the playlist is loaded
    private boolean autoPlayPending;
    
    // a flag indicating that we're retaining this instance due to a configuration change
    private boolean retainingInstance;
    
    /**
     * Assigned in onCreate; playTrack, the audio service receiver and several context menu actions
     * call getAdapter on it directly, so those paths rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * needRefresh decides in onCreateOptionsMenu whether the refresh item stays. progressWhenReady
     * records a progress request made before the menu exists, so onCreateOptionsMenu can start it
     * later. refreshMenuItem is null whenever the refresh item was removed or the menu is not
     * built yet.
     */
    private boolean shareMenuShown = true;
    private boolean needRefresh;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    
    /**
     * True while dialog 2 is meant to be up; its button and cancel listeners clear it. It is
     * saved, so a recreated activity knows to refill the dialog and to load the playlist with a
     * zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The uri that isNewHtml refuses: a live stream whose uri equals this value goes straight to
     * showTrackInfo without a StreamInfoTask. Declared volatile, so a write made on any thread is
     * seen by the next read in isNewHtml.
     */
    volatile String lastBadHtml;
    
    /**
     * The activity's current list. It is replaced wholesale when the manager reports a load or an
     * expansion, or by the service's own instance when both describe the same playlist, so a
     * reference to an earlier instance stops reflecting what is shown.
     */
    private Playlist playlist;
    
    /**
     * Taken from the binder on connection and cleared only in onDestroy, so after onStop unbinds
     * it still points at the last service; whether a binding is live is told by serviceBound, not
     * by this field.
     */
    private AudioService audioService;
    
    private AudioCacheService audioCacheService;
    
    private PlaylistLoadTask cacheServiceTask;
    
    /**
     * serviceBinding is set before bindService, and both flags are cleared in onStop, so a second
     * onStart while a bind is still pending does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * True between a cache service connection and the matching unbind in onStop; onStart binds
     * only while it is false.
     */
    private boolean cacheBound;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast reused by showToast; each call replaces its text instead of creating a new
     * toast per message.
     */
    private Toast toast = null;

    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; with these values the ringtone, notification and alarm entries are
     * not offered, and only share is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    
    /**
     * Phase of the pause blink: each BlinkTimer tick applies it to the time view and then flips
     * it.
     */
    private boolean timeBlinkVisible = false;
    
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on that thread's looper; dialog removal and the work in showTrackInfo go
     * through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * Rotation of the default display, read at the end of onCreate; it stays -1 if no display is
     * returned.
     */
    private int rotationIndex = -1;
    
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none. Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and
     * a service consumes it and resets it to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId; it is then passed to
     * AppInfo.getAppName whenever a share text has to fall back to the app name.
     */
    int accentColor = -1;
    
    /**
     * The sound request waiting for permission: code 1, 2 or 3 selects ringtone, notification or
     * alarm sound, and the target is the playlist index. Both go back to -1 once the request is
     * carried out, refused or cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTarget = -1;
    
    /**
     * On connection the service is taken, the controls are refreshed, the service's playlist is
     * reconciled with this one, and then any pending auto-play runs; that order matters because
     * the auto-play checks read the playlist the service holds after reconciling.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder, and the service comes from its
            // serviceRef; the null checks below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // This runs before the playlists are reconciled, so it only acts if the service
            // already holds this playlist; the PLAYLIST_LOADED path calls it again after handing a
            // list over.
            updatePlaybackUi();
            
            // update the play/pause button
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Reconnecting while the service is paused on this playlist restarts the
                        // blinking time display that marks the pause.
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            
            // A service with no playlist or an empty one is given this playlist. A service already
            // on the same playlist keeps its own instance, which this activity and the adapter
            // adopt so they show its current index and playback state. A service busy with another
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist; // update the data to match
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                }
                
                // The same precedence as in refreshPlaylistView applies. Example: a stopped
                // service, including one that was just handed this playlist above, allows
                // auto-play; a service paused on this very playlist does not, so nothing is
                // restarted over a pause.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track index wins over the start-from-the-top request. Both flags are
                // cleared even when mayAutoPlay is false, so a later reconnection cannot start
                // playback that was skipped now.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is pointed at "audio_cache.dat" as its active file
            // and asked to load this activity's own cache file, and then a fresh CacheSyncTask
            // reconciles the records. The task reads the activity from its activity field, which
            // has to be set before execute.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149530_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio149530.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceTask = null;
        }
    };
    
    /**
     * Ticks flip the time view between visible and invisible while playback is paused; the state
     * handlers that stop the timer also force the view visible, since it may have stopped on an
     * invisible tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    
    /**
     * Shows the service's position on the seek bar and the time view, then reposts itself after
     * 1000 ms for as long as the service reports playing, so the updates end on their own once
     * playback stops; a position of -1 is shown as "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(positionUpdater, 1000L);
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved with
     * the instance state and compared with the no_track string to decide whether a stop or a
     * stopped-state text update should blank the title.
     */
    private String statusText;

    /**
     * Builds the share text for one item: the title, then whichever of album, artist and year are
     * non-empty in parentheses, with the uri appended for remote items. An untitled item is
     * described by its uri alone, and the result is always wrapped in the listening_to string.
     * Example: title "Morning", empty album, artist "Band", year "1999" gives "Morning (Band,
     * 1999)".
     */
    private String describeItem(AudioItem audioItem) {
        String mediaDescription = "";
        
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String text;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) text += ", " + year;
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) text += ", " + year;
                    } else {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Only titled items get the uri appended here; an untitled item uses the uri alone
                // in the branch below, so the uri never appears twice.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
                mediaDescription = text;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) mediaDescription = audioItem.uri;
            }
        }
        
        String nowPlayingText = getString(R.string.listening_to, mediaDescription);
        return nowPlayingText;
    }
    
    private static boolean enabled = true;

    /**
     * One checker shared by every instance of this activity through this static field.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Lower-cases the analytics type label and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() +"_event";
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON list, passing ageLimitMillis as the
     * maximum age. The outcome arrives later through PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR, and a not-loaded result triggers refreshPlaylist. onCreate
     * passes 86,400,000 ms (one day), or 0 when track info is involved.
     */
    private void loadPlaylist(long ageLimitMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.LOAD", null,
                this, Radio149530_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149530_playlist.json");
        loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
        startService(loadIntent);
    }
    
    /**
     * Rebuilds the list from the resource arrays inside the manager service. A template playlist
     * with this activity's id, the current order and repeat OFF is placed in the manager's static
     * slot, then an EXPAND request carries the four array resource ids and asks for the result to
     * be saved. The template is stored on this thread before startService, so it is in place when
     * the request is handled; completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio149530_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149530/radio_playlist_541766_535138_149530";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.PlaybackOrder mode = getPlaylistMode();
        expander.playbackOrder = mode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id both here and in onCreate's direct build, so lists
        // made by either path carry the same id.
        expander.id = getClass().getName();
        Playlist template = expander.build();
        
        Radio149530_PlaylistManager.setLoadedPlaylist(template);

        expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio149530_track_files);
        expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio149530_track_titles);
        expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio149530_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio149530_track_types);
        expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149530_playlist.json");
        expandIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh progress now, or defers it until the options menu exists;
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }
    
    /**
     * Binds the playlist to the RecyclerView, creating the adapter on first use and otherwise
     * swapping in the new list. It then restores the scroll row that savePlaylistState stored, and
     * runs a pending auto-play if the service is already connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        
        PlaylistAdapter playlistAdapter;
        if (recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio149530);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" lives in this activity's private preferences and is written by
            // savePlaylistState on pause and before a refresh; without a saved value the list
            // starts at row 0.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSamePlaylist(audioPlaylist);
                // && binds tighter than ||, so playback starts when the service is stopped, or when
                // it is paused on a different playlist; the pending flags are cleared either way
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // The start-from-the-top case plays index 0 under the same condition and clears
                // only its own flag, since autoPlayTrack is already -1 on this branch.
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean matches = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Preferences kept under one fixed file name, separate from the activity-private preferences;
     * they store the PLAYLIST_MODE and REPEAT_MODE choices as enum names.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity",
                Context.MODE_PRIVATE);
    }
    
    /**
     * Resolution order: the local playlist's order first, then the service's order, then
     * SEQUENTIAL. refreshPlaylist can run before any playlist exists; in that case a bound service
     * supplies the order, and otherwise it falls back to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Applies the order to both the local list and the service's list, which may be the same
     * object, persists it by name with a synchronous commit, and shows the message when one is
     * given. The menu items pass null and stay silent; the shuffle indicator passes a message.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) playlist.playbackOrder = mode;
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) servicePlaylist.playbackOrder = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }
    
    /**
     * Works like setPlaylistMode but for repeat, and the service is told through setRepeatMode
     * rather than by a field write. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast sets
     * the local list's repeat mode back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }
    
    /**
     * The time view is looked up once and cached; if the view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    
    /**
     * The pause button shows only when the caller reports playing and the service is on this
     * playlist; otherwise the play button shows. Example: if the service is playing another
     * activity's list and true is passed, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActivePlaylist = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isActivePlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isActivePlaylist ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Does nothing unless a service is present and on this playlist. The title is written only
     * when no title view is cached, which is the case after onStop or playTrack drop it; the rest
     * of the time the broadcasts keep it current. The position updater is started here while the
     * service is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            // update the play/pause button
            if (isPlaylistActive()) {
                // update the time
                if (audioService.hasTrack()) {
                    // get the title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    final String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setCurrentTimeText(timeText);

                    // check if we need to start the position updater
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // update the play/pause button next
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * On API 23 (M) and above, writing system settings needs Settings.System.canWrite; earlier
     * versions allow it without asking.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }
    
    /**
     * A missing TelephonyManager counts as telephony being present, so only a manager that reports
     * PHONE_TYPE_NONE makes this false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }
    
    /**
     * The code and target are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. Without the storage permission, the user sees
     * either the rationale and then the system request, or the system request straight away. With
     * the permission, the sound is set at once and the pair is reset; codes 1, 2 and 3 map to
     * ringtone, notification and alarm.
     */
    private void setAsWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRequestTarget = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is requested
                // once the user accepts it.
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks with the stored code and leaves the pair in
                        // place for onRequestPermissionsResult; any other button clears it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio149530.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTarget = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTarget = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: setAsRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            permissionRequestCode = -1;
            permissionRequestTarget = -1;
        }
    }
    
    /**
     * Requires external storage in the "mounted" state, a playlist and a valid index. A live
     * stream is refused with a toast naming the sound type. A ringtone also needs telephony, while
     * notification and alarm sounds do not. The item, the playlist folder and the type go to
     * SetRingtoneService, whose result actions SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int target, int type) {
        final boolean writeable = "mounted".equals(Environment.getExternalStorageState());
        if (writeable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An index the playlist rejects leaves audioItem null, which ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(target)) audioItem = playlist.getItem(target);
                if (audioItem != null) {
                    final boolean liveStream = audioItem.type.isLiveStream();
                    if (liveStream) {
                        String typeName = getRingtoneTypeName(type);
                        final String warningText = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, warningText, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // start the ringtone service
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            final String warningText = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, warningText, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and the callers here only pass those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:      resId = R.string.ringtone;            break;
            case RingtoneManager.TYPE_NOTIFICATION:  resId = R.string.notification_sound;  break;
            case RingtoneManager.TYPE_ALARM:         resId = R.string.alarm_sound;         break;
            default:
                     throw new IllegalArgumentException("Invalid type: "+ type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }
    
    /**
     * Without the refresh menu item the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    
    /**
     * progressWhenReady is cleared in both cases, so a deferred start cannot fire after the work
     * has ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    /**
     * Places the current list in the manager's static slot and asks the service to write it to the
     * JSON file; as in refreshPlaylist, the slot is filled before startService so the service
     * finds it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.action.SAVE", null,
                this, Radio149530_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149530_playlist.json");
        Radio149530_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }
    
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * False when either the service or the playlist is missing; otherwise the answer comes from
     * isSamePlaylist against whatever list the service holds, which may be null.
     */
    private boolean isPlaylistActive() {
        boolean active;
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            active = playlist.isSamePlaylist(audioPlaylist);
        } else {
            active = false;
        }
        return active;
    }
    
    // brings the playlist held by the audio service in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                // callers assign the playlist field before calling, so matches here compares the
                // service list with the newly loaded list; when they are the same object the
                // current index needs no carrying over
                Playlist.prepare();
                // Without a match, a service on a different playlist is left untouched by the
                // early return. For the same playlist the current index is carried over: the
                // service list's own index is kept when its item is the service's current item;
                // otherwise that current item is looked up in the new list, first by item and then
                // by uri. Example: service list at index 4, but the playing item sits at 2 in the
                // new list, so the new list's index becomes 2.
                if (!audioList.matches(playlist)) {
                    if (!audioList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = audioList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(audioList.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null) {
                            newIndex = newPlaylist.indexOf(lastItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(lastItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // check the new index is valid
                    if (newPlaylist.isValidIndex(newIndex)) {
                        // An index the new list rejects, such as -1 when the playing item was not
                        // found, leaves the new list's own current index unchanged.
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state, so its rows reflect whether the
                // service is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service held no list at all; in that case the new list is
            // handed over without any index work.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's record for every item of the activity's playlist off the UI
     * thread. Its Boolean result reports whether any record changed, so onPostExecute knows
     * whether to redraw the list. doInBackground reads the playlist, both services and
     * isCachedFilePresent through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio149530 activity;
        
        @Override
        protected final Object doInBackground(Object... params) {
            boolean itemChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // the network state is read once, so every item in one pass is judged against
                // the same value
                final boolean hasInternet = NetworkState.isConnected();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    AudioItem playingItem;
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of the service's current item, and because playlistIsActive is false
                    // the playback-state branches below do not apply.
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsActive) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // Each iteration checks isCancelled, so the cancel in onStop ends the pass at
                    // the next item.
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            final boolean matchesPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // a retained file keeps its retained flag only while still present
                                // on disk
                                if (cacheItem.retained) {
                                    boolean found = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!found) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // a finished download becomes retained if its file
                                    // exists, and falls back to NONE otherwise, e.g. when the file
                                    // was deleted behind the cache's back
                                    boolean found = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (found) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // queued downloads are started when the network is available
                                if (hasInternet && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable items that are not live streams are
                                    // started; a queued live stream stays queued.
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    // if this isn't the playing item, set it to stopped
                                    if (!playlistIsActive || !matchesPlayingItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                             }
                            // The item the service is on gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change while stopped.
                            // Example: a row playing from a stream is set to STREAMING and
                            // itemChanged becomes true, even if its record already said STREAMING.
                            if (playlistIsActive && matchesPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the disk checks run: no queued downloads are
                    // started and no playback states are written.
                    int count = activity.playlist.size();
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem;
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    boolean found = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!found) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (found) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            
            return new Boolean(itemChanged);
        }
        
        @Override
        protected final void onPostExecute(Object object) {
            // The list is redrawn only after a run that was not cancelled and changed something,
            // and only if the RecyclerView is still there.
            Boolean result = (Boolean)object;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    /**
     * onReceive has no body, so any broadcast delivered to this receiver changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Every broadcast is ignored unless the service is on this playlist, so a service playing
     * another list cannot move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws for null
                    // or for any other string.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // A stop resets the seek bar, the time and the buttons and ends the blink;
                        // the title is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        // While preparing, the title comes from the service and true is passed, so
                        // the pause button already shows before playback starts; the blink and
                        // position are reset.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // updatePlaybackUi starts the position updater, and the blink is stopped
                        // in case the track is leaving a pause.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A pause starts the blink without touching the time, which keeps showing
                        // the last position.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so each one is rebound with the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing, which shows "0:00".
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text becomes the no_track string. A non-empty text that
                    // arrives while the service is stopped is blanked, unless the title already
                    // shows no_track. Example: stopped with title "Song A" and incoming text "Song
                    // B" gives an empty title.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");

                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
                    // the track change is reported through NOW_PLAYING_TEXT_CHANGED
                } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one is ignored.
                    String message = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }
    
    /**
     * Both actions are matched but neither branch does anything, so ringtone results change
     * nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list is adopted with repeat OFF and the
     * current playback order and then reconciled with the service; when no list could be loaded,
     * refreshPlaylist rebuilds it from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out while playlist still holds the previous list. Moved after the
                // assignment, it would compare the service with the new list instead, so a service
                // holding the old instance of this list, or none, would not be recognised as in
                // control.
                boolean playerIsInControl = false;
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
                        playerIsInControl = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistMode();
                // The result comes from the manager's static slot; if the slot is null, nothing
                // here changes.
                Playlist loadedPlaylist = Radio149530_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The adopted list is written back through savePlaylist, which also places it
                    // in the manager's slot again.
                    savePlaylist();

                    if (playerIsInControl) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // sync to the player, if possible
                    updatePlaybackUi();

                    // A service paused on the list that just arrived restarts the blink, as on
                    // connection.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the empty list
                refreshPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list is adopted like a loaded one but not saved here, since the
                // EXPAND request already asked the manager to save after expanding; the refresh
                // progress stops even when the slot was empty.
                boolean playerIsInControl = false;
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
                        playerIsInControl = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio149530_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playerIsInControl) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.ERROR".equals(action)) {
                // show the error
                String statusText = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                // The status extra must name a PlaylistStatus constant. Only an expansion error
                // ends the refresh progress; loading and saving errors are ignored.
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar with its icon when shareMenuShown is set, and removed
     * otherwise. The refresh item is kept only when needRefresh is set, and a progress request
     * made before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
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
        
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Handled items return true. The shuffle items apply the new order but leave selectionHandled
     * false, so the superclass still receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = false;

        switch (item.getItemId()) {
            // The share text comes from the service when it has a track: its now-playing text
            // unless that is the no_track string, plus the uri for a remote item. Otherwise the
            // playlist's current item is described, and if the text is still empty the app name is
            // used. Example: service text "Song" on a remote item gives the listening_to text for
            // "Song", a space and the uri.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() >0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = describeItem(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    final String appName = AppInfo.getAppName(this, accentColor);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                selectionHandled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selectionHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // The repeat items only count as handled when a playlist exists; without one they pass
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                }
                break;
            // The scroll row is saved first, so refreshPlaylistView can return to the same row
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                refreshPlaylist();
                String analyticsEventName = getAnalyticsEventName();
                String analyticsActivityName = getActivityTitleForAnalytics();
                selectionHandled = true;
                break;
            // Stop goes through the service's own stop action; without a service nothing is sent,
            // but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                selectionHandled = true;
                break;
            default:
                break;
        }
        return selectionHandled ? true : super.onOptionsItemSelected(item);
    }
    
    /**
     * A bgColor of -1 means no background color, and the controls keep their background; bestColor
     * goes on to applyToolbarColors, where -1 selects the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int bestColor) {
        // set the color on the play and pause buttons
        // color text fields
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // Only the background of the inflated controls changes here; text and icon colors are
            // set by applyToolbarColors.
            LinearLayout collapsedControls = (LinearLayout)findViewById(R.id.music_controls);
            if (collapsedControls != null) collapsedControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(bestColor);
    }
    
    /**
     * Resolves the icon and text color: -1 reads the text color of the toolbar_theme style, and
     * any other value is used as is. The play, pause and stop icons are tinted with SRC_IN, which
     * keeps each icon's shape and fills it with the color; the title and time texts take the same
     * color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                toolbarThemeColor = textColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }

        toolbarTextColor = toolbarThemeColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), toolbarThemeColor);
        }
        
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(toolbarThemeColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(toolbarThemeColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149530_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Codes 1 to 3 are the ones setAsWithPermission used; a grant sets the stored target as that
     * sound type, and an empty result array counts as a refusal. The pair is reset afterwards for
     * every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTarget = -1;
    }
    
    /**
     * Sets up the controls and the list, restores state after a recreation, decides on auto-play
     * and starts getting the playlist; the services themselves are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio149530_activity_title);
        
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Become smooth by lowering costs.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = AppInfo.getAppNameResId(this);
        
        boolean gettingTrackInfo;
        // Restores the fields that onSaveInstanceState wrote, under the same keys.
        // gettingTrackInfo becomes true when the dialog was showing or a fetch was still pending,
        // and that later lowers the playlist age limit to zero.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_IS_REFRESHING);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }
        
        boolean fromNotification = false;
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // The auto-play index is read only on a fresh start, so a rotation does not restart a
            // track; autoPlayPending is likewise set only on a fresh start that did not come from
            // the notification. Example: a launch with AutoPlayTrack 2 plays track 2 once the
            // playlist and the service are both ready, while a notification launch without the
            // extra plays nothing.
            autoPlayTrack = savedInstanceState == null ? incomingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = incomingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        
        // When the manager is already loading, no second request is made and its broadcast
        // delivers the list. Otherwise an expandable list is loaded through the manager, and any
        // other list is built right here from the resources and shown.
        boolean loading = Radio149530_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio149530_track_types,
                    R.array.Radio149530_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; zero is used when track info was
                // showing or being fetched.
                long millisecs = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || gettingTrackInfo) millisecs = 0;
                loadPlaylist(millisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149530/radio_playlist_541766_535138_149530";
                expander = expander.withResources(this,
                        R.array.Radio149530_track_files,
                        R.array.Radio149530_track_titles,
                        R.array.Radio149530_track_descriptions, R.array.Radio149530_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After a recreation these flags come from the saved state, so they are recomputed
            // only on a fresh start; an expansion still in progress restarts the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio149530_track_types,
                        R.array.Radio149530_track_files);
                needRefresh = playlistExpandable;
            }
            boolean expanding = Radio149530_PlaylistManager.isExpanding(this);
            if (expanding) startRefreshProgress();
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up and attach advertising
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // remember the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotationIndex = display.getRotation();
        
        // -1 makes applyToolbarColors use the toolbar theme's text color until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Bundle keys for the refresh state, shared by onSaveInstanceState and onCreate.
     */
    private static final String KEY_IS_REFRESHING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * A running track-info task is cancelled and the blink stopped before the service reference
     * and the pending item are dropped.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * The scroll row and playlist state are saved on every pause, not only when the activity
     * stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        
        retainingInstance = false;
    }
    
    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index, all in the activity-private preferences;
     * refreshPlaylistView reads the row back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Request code 50 is the write-settings screen opened from requestWriteSettingsPermission. If
     * writing is now allowed and a request is still pending, the storage permission step follows;
     * otherwise the pending request is dropped. The superclass is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        permissionRequestTarget != -1) {
                    setAsWithPermission(permissionRequestCode, permissionRequestTarget);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTarget = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }
    
    /**
     * Only an expandable list is refreshed here: a manager status of EXPANDED re-runs the
     * expansion, SAVED reloads with the same one-day limit as onCreate, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio149530_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    
    /**
     * Marks that the framework is retaining state for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The scroll offset is read live from the dialog only while it is showing; in any other case
     * no scroll key is written and onCreate falls back to 0. Every key here must match the reads
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean(KEY_IS_REFRESHING, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Binds the playback service with a START intent and binds the cache service, then registers
     * the three receivers, each guarded so a repeated start does not register it twice; onStop
     * undoes the bindings and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149530.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // audioService still holds the previous binding's service until onDestroy, so the controls
        // can refresh before the new connection arrives; on the first start it is null and this
        // call does nothing.
        updatePlaybackUi();
    }
    
    /**
     * Saves an expandable list, cancels the cache pass, unbinds both services, unregisters the
     * receivers and drops the cached title view and seek bar so they are looked up again next
     * time.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // isSaving keeps a second save from being sent while the manager is already writing.
        if (playlistExpandable && !Radio149530_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Both flags are cleared together so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        
        // Dropping trackTitleView also makes the next updatePlaybackUi write the title again.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshProgress();
    }

    /**
     * The delayed ad goes into the same contentAdLayout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    
    // Activity managed dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info from trackInfoView, and dialog 3 is the progress shown while
        // that info is fetched. Managed dialogs are created once per id and prepared again on
        // every showDialog, so removing dialog 3 makes the next showDialog build a fresh one.
        switch (id) {
            case 2: // track info dialog
                final AlertDialog.Builder trackInfoDialogBuilder;
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                trackInfoDialogBuilder = new AlertDialog.Builder(this).a();
                trackInfoDialogBuilder.a(trackInfoView);
                trackInfoDialogBuilder
                        .a(new DialogInterface.OnClickListener() {
                                  @Override
                                  public final void onClick(DialogInterface dialog, int which) {
                                      // Both ways out of dialog 2 clear showingTrackInfo, so a
                                      // recreation does not bring the dialog back.
                                      showingTrackInfo = false;
                                  }
                              });
                trackInfoDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return trackInfoDialogBuilder.b();
            case 3:
                // get track info for a url
                final ProgressDialog progressDialog = new ProgressDialog(this);
                // Cancelling the dialog cancels the fetch and removes the dialog; if no task is
                // running, the cancel leaves the dialog registered.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    
    // Activity managed dialogs
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the trackInfo* fields. An empty title shows track_has_no_title, and
        // every other field without text hides its heading, its _line view and its text together.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posting defers the scroll until the text has been laid out, so the
                            // saved offset can be reached.
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingItem. A live stream goes to StreamInfoTask, unless its
            // uri is lastBadHtml, in which case empty info is shown at once. An asset is opened
            // through getAssets() and read by AssetInfoTask, and anything else goes to
            // RemoteInfoTask.
            case 3:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.DownloadListener2 listener = new Radio149530$15(this, audioItem);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new Radio149530$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String assetFileName = audioItem.uri;
                                String audioFolderName = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name; for folder
                                // "radio" and uri "a.mp3" the asset opened is "radio/a.mp3".
                                if (audioFolderName != null && !"".equals(audioFolderName)) {
                                    assetFileName = audioFolderName +"/"+ assetFileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a Radio149530$17 runnable is posted with the item.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new Radio149530$17(this, audioItem));
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With nothing pending, the dialog removes itself; the removal is posted so it
                    // runs after the current showDialog has finished.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                
                break;
        }

    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and sends its current
     * index, or 0 without a playlist. Previous and next go to the service while it is on this
     * playlist, and otherwise only move this list's current index. The shuffle indicator toggles
     * between sequential and shuffle, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
    }
    
    /**
     * Negative indexes are ignored; any other index starts that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        String analyticsEventName = getAnalyticsEventName();
        String analyticsActivityName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the playlist index as its item id and the action as its group id, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The info entry is added only when the item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem;
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
         }
    }

    /**
     * The item id carries the playlist index and the group id the action, as set up in
     * onCreateContextMenu; an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem audioItem;
        switch (menuItem.getGroupId()) {
            // For the three sound types the write-settings permission is checked first; without it
            // the user is sent to the system screen, and the storage step follows on return in
            // onActivityResult.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = describeItem(audioItem);

                            if (nowPlayingText.length() == 0) {
                                final String appName = AppInfo.getAppName(this, accentColor);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // pendingItem must be set before showDialog(3), because onPrepareDialog starts the
            // fetch from it and closes the dialog when it is null.
            case 6:
                // show track details in a dialog
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        final boolean remote = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Hands the download to the cache service together with a PendingIntent that later
            // plays this index from this playlist; that intent also carries a PendingIntent to
            // reload the saved list. RequestCodes.next gives each PendingIntent its own request
            // code, so the system does not merge them. Without a bound cache service, the same
            // data goes out in a DOWNLOAD intent.
            case 11: // download, then play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist autoPlayPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if (autoPlayPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID",
                                autoPlayPlaylist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio149530_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null &&
                                !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio149530_PlaylistManager.createLoadIntent(this,
                                "Radio149530_playlist.json");
                        startIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent servicePendingIntent;
                        servicePendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (servicePendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, servicePendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT",
                                        servicePendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Only downloadable items that are not live streams are queued, either directly or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the track.
            case 14:
            case 15:
                playTrack(index);
                String analyticsEventName = getAnalyticsEventName();
                String analyticsActivityName = getActivityTitleForAnalytics();
                break;
            // Pause, like stop below, acts only when the row is the current item of the playlist
            // the service holds.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean active;
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
                        active = true;
                    } else {
                        active = false;
                    }
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean active;
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
                        active = true;
                    } else {
                        active = false;
                    }
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Clearing resume data on the service's current track also resets the service's
            // playback. For any other row only the cached progress is set to 0, which needs the
            // cache service. The rows are redrawn when anything was cleared.
            case 18: // clear resume data
                if (audioService != null && playlist != null) {
                    boolean progressCleared = false;
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean active;
                    if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index)) {
                        active = true;
                    } else {
                        active = false;
                    }
                    if (active) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        progressCleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        progressCleared = true;
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * False for a null url or for the uri recorded in lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Stores the pending request, then offers the system's write-settings screen for this app's
     * package; the result comes back in onActivityResult under request code 50. Any other button,
     * or a cancel, drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRequestTarget = index;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev535138.app541766");
                        settingsIntent.setData(uri);
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTarget = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTarget = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }
    
    /**
     * The same click listener is given to the builder twice and decides by its which value;
     * cancelling the dialog calls cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.b(message);
        builder.a(clickListener);
        builder.b(clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog;
        dialog = builder.b();
        dialog.show();
    }
    
    /**
     * Sets the index on the local list even when nothing can be played, then plays only when the
     * adapter has an item at that index and a service reference exists. The title view is dropped
     * so updatePlaybackUi writes the new title; if the binding is gone, the same intent binds
     * again and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        RecyclerView recyclerView = this.recyclerView;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) item = (AudioItem) adapter.getItem(index);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else updatePlaybackUi();
        }
    }
    
    /**
     * Clears the pending fetch and posts the rest to the handler, which removes dialog 3, fills
     * the trackInfo* fields and shows dialog 2. Example: item title "Station" with song title
     * "News" gives "Station", two line separators, then "News".
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                // The check compares references, so only an object other than the exact instance
                // returned by ShoutcastInfo.empty() counts as real data; a status of 0 shows the
                // offline text, and any other status shows online.
                if (info != null && info != ShoutcastInfo.empty()) {
                    final String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() == 0) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
                    }
                    trackInfoShoutcast = getString(info.status == 0 ?
                            R.string.metadata_status_offline : R.string.metadata_status_online) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared on every show, so a previous track's values
                // do not carry over.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(audioItem.uri);
            }
        });
    }
}
