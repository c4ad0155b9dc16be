/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and caching through a bound AudioCacheService. onCreate either
 * builds the playlist from resource arrays or asks Radio149408_PlaylistManager to load or expand
 * it; the result returns as a local broadcast to PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop undoes this, so service-backed fields
 * are live only between those calls. User actions become intents to AudioService, whose broadcasts
 * update the controls, while CacheRefreshTask reconciles cache entries with files on disk.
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
 * The playlist adapter calls back into onItemClick and onCreateContextMenu, and the control
 * buttons call onClick. Menu actions identify the row by passing the playlist index as the context
 * menu item id.
 */
public class Radio149408 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the app name resource has not been resolved yet. onCreate fills it once through
     * AppInfo.getAppNameResId, and the share actions use it as the fallback "listening to" text.
     */
    int appInfoType = -1;

    /**
     * Static, so all instances of this activity share one checker. isParentReachable queries it
     * with the "material" key.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    static private boolean enabled = true;

    /**
     * Preference keys in the settings file returned by getSettingsPreferences. setPlaybackOrder
     * and setRepeatMode store the enum's name() under them, so renaming an enum constant changes
     * what gets saved.
     */
    static final String METHOD_PLAYLIST_MODE =  "PLAYLIST_MODE";
    static final String METHOD_REPEAT_MODE = "REPEAT_MODE";

    private int toolbarColor;
    /**
     * ARGB colour for the control icons and texts. It stays at this default only when applyColors
     * receives -1 and the toolbar theme attribute resolves to 0.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Mirrors the text last put in the title view by setStatusText. It is written to the instance
     * state, so the title can be restored after recreation before the service reconnects.
     */
    private String statusText;
    /**
     * The activity's working playlist. The field is replaced when onServiceConnected adopts the
     * service's equal playlist and when the playlist manager broadcasts a loaded or expanded list.
     * Many UI paths treat null as "no playlist yet".
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Reloaded from PodcastPreferences in every onStart. The intents and service fields in this
     * class set the player type with the literal 3 rather than with this value.
     */
    private PlayerType playerType=PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected and onStop leave
     * it set, so a non-null value does not prove the binding is still active.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop. It keeps onStart from binding a second time
     * while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Callback for the AudioService binding. On connect it stores the service, refreshes the
     * controls, reconciles the service's playlist with the activity's, and fires any auto-play
     * that is still pending.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef. The null checks below cover the case
            // where that reference yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh runs first, so the controls show what the service was already doing (title,
            // time, play or pause) before any auto-play changes it.
            refreshPlaybackUi();
            // When the service is paused on this playlist, the time text starts blinking to show
            // the paused state.
            if (audioService != null && serviceHasPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // There are three outcomes. If the service has no tracks, it receives this playlist.
            // If it holds the same playlist, the activity adopts the service's instance, which
            // keeps its current index and state. If it holds a different playlist, the service's
            // list is not touched.
            if (playlist != null && audioService != null) {
                // Service may be bound after playlist is loaded
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Service has no playlist yet, set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);   // Don't do playlist url resolution
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Service has the same playlist, update to avoid a new resolve
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);   // Don't do playlist url resolution

                    // And update the UI
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // Auto-play fires once. A track from the launch intent wins over autoPlayOnStart.
                // Both are cleared, so a later rebind does not restart playback. As in refreshList,
                // it starts only when the service is stopped, or paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // refreshList runs this same check when a playlist arrives. Whichever of the two
                // first has both a playlist and a service consumes the pending auto-play. Without
                // the check here, a playlist that loads before the bind would never auto-play.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * True between onServiceConnected of the cache binding and onStop or a disconnect. Several
     * context-menu actions fall back to intents sent to AudioCacheService when it is false.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On each connect this sets the cache's active file, requests a load, and starts a fresh
     * CacheRefreshTask. The task is kept in a field so onStop can cancel it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The active file is set before requestLoad, in this order, on every connection.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149408_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Radio149408.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            playlistLoadTask = null;
        }
    };
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Raw AsyncTask that walks the playlist in the background and brings each cached entry into
     * line with the files on disk and with the service's current track. It returns a Boolean
     * telling onPostExecute whether to redraw the list. The activity field must be set before
     * execute(), as the cache connection does, because doInBackground reads the activity's
     * playlist and services directly.
     */
    final class CacheRefreshTask extends AsyncTask {

        Radio149408 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Connectivity is read once per pass. Queued downloads are started only if it was
                // true at that moment.
                boolean connected = NetworkState.isConnected();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the comparison value, and the samePlaylist guards below keep any row from
                    // being marked as playing.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled() is checked on every item, so cancel(true) from onStop stops
                    // the walk between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlaying);

                        // A retained entry keeps its retention only while its file exists. A
                        // DOWNLOADED but unretained entry becomes retained if its file exists, and
                        // is reset to NONE if it does not. Example: DOWNLOADED with a missing file
                        // leads to setItemStatus(NONE) and needUpdate = true.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.retained) {
                                // A retained item with a usable file is left alone. If the file is
                                // gone, retention is dropped.
                                boolean cachedFileOk = activity.isCachedFile(cacheItem.fileName);
                                if (!cachedFileOk) {
                                    activity.audioCacheService.setItemRetained(url, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileOk = activity.isCachedFile(cacheItem.fileName);
                                if (cachedFileOk) {
                                    activity.audioCacheService.setItemRetained(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // A QUEUED entry starts downloading only when the device is connected
                            // and the item is downloadable and not a live stream. Otherwise it
                            // stays queued for a later pass.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                // Start the queued download if the item is still cacheable
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && !(samePlaylist && isNowPlaying)) {
                                // Marked as playing, but the service is not playing it
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }

                        // This runs whether or not the URL was found in the cache, so the current
                        // track gets a live status. Example: playing from a stream leads to
                        // STREAMING; paused leads to PAUSED; stopped or preparing leaves the entry
                        // as it is.
                        if (samePlaylist && isNowPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                needUpdate = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only retention is reconciled. Playback states
                    // and queued downloads are not touched in this pass.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (!activity.audioCacheService.hasItem(url))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.retained) {
                            boolean cachedFileOk = activity.isCachedFile(cacheItem.fileName);
                            if (cachedFileOk)
                                continue;
                            activity.audioCacheService.setItemRetained(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            boolean cachedFileOk = activity.isCachedFile(cacheItem.fileName);
                            if (cachedFileOk) {
                                activity.audioCacheService.setItemRetained(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after a retention or status change. Entries that were
                        // skipped by a continue do not request a redraw.
                        needUpdate = true;
                    }
                }
            }
            // The result is boxed because the raw AsyncTask returns Object. onPostExecute casts it
            // back to Boolean.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needUpdateBoolean = (Boolean) o;
            if (!isCancelled() && needUpdateBoolean && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheRefreshTask cacheRefreshTask;



    /**
     * Each receiver is registered in onStart and unregistered and set to null in onStop. A null
     * field means the receiver is not registered, which is how onStart avoids registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // Content view items
    private View trackInfoView;         // Have to keep this around so we can fill in fields in onPrepareDialog.
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it while the dialog is
     * shown, onPrepareDialog restores it with a posted scrollTo, and showTrackInfo resets it to 0
     * for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo and read by onPrepareDialog for dialog 2,
     * where a null or empty value hides that row's heading, line and text. All of them are saved
     * in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is pending: it is saved as
     * a Parcelable and makes onCreate treat the track info as being restored. It is cleared when
     * the fetch ends or the progress dialog is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running info
     * task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml. A live stream whose URL equals this value skips the network fetch
     * and opens the dialog with empty stream info. The value is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Computed from the track type and file arrays. True sends the playlist through
     * Radio149408_PlaylistManager (load, expand, save, and reload in onRestart); false builds it
     * in place in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Cleared once auto-play
     * has been considered in onServiceConnected or refreshList.
     */
    private boolean autoPlayOnStart;
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start only; -1
     * means none. Consumed by the first of onServiceConnected or refreshList that has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu is created or when needRefresh removed it;
     * start and stop of the refresh indicator depend on it.
     */
    private MenuItem refreshItem;

    /**
     * refreshPending records that an indicator was requested while refreshItem was null, so
     * onCreateOptionsMenu starts it once the item exists. needRefresh decides whether the refresh
     * item is kept in the menu. Both are saved across recreation.
     */
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * True while dialog 2 (track info) is meant to be visible. Its button and cancel listeners
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;


    /**
     * Pending sound request: type 1 ringtone, 2 notification, 3 alarm, together with a playlist
     * index; -1 in both means none. The pair survives the trip through the write-settings screen
     * and the storage permission request.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the previous one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * With these three false, onCreateContextMenu adds no ringtone, notification or alarm items,
     * and the matching onContextItemSelected cases return without acting. Share stays enabled in
     * both the context menu and the options menu.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;


    // Audio content view
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Alternates on each BlinkTimer tick. Example: false makes the text INVISIBLE and flips to
     * true; on the next tick it becomes VISIBLE and flips back.
     */
    private boolean timeBlinkOn;
    private final Handler handler = new Handler();
    /**
     * Toggles the time text while paused. startBlink and onServiceConnected start it; stopBlink
     * and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null)
                return;

            if (timeBlinkOn)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            timeBlinkOn = !timeBlinkOn;
        }
    });

    /**
     * Polls the service position about once a second. It reposts itself only while isPlaying(), so
     * the chain ends by itself on pause or stop. A position of -1 shows "0:00". Without a seek
     * bar, it reposts on the time view instead.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(timeUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(timeUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Uses the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149408_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 means no swatch, so the controls background keeps its current color. textColor
     * is passed on, and applyColors treats -1 as "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyColors(textColor);
    }

    /**
     * The primary color is the given text color, or the toolbar theme's text color when -1 is
     * passed and the theme resolves. The secondary color is derived from the theme, or equals the
     * primary color when the theme resolves to 0. Only the primary color is applied: it tints the
     * play, pause and stop icons and colors the title and time texts. Views that are not found are
     * skipped.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryColor);

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen started by requestWriteSettings. The decision
        // uses canWriteSettings() rather than resultCode: if permission was granted and a request
        // is pending, it continues; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels the info fetch and stops blinking before the activity goes away. Unbinding has
        // already happened in onStop.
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
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist's playback state and index every time
        // the activity leaves the foreground.
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For managed playlists only: resumes ads, then acts on the manager's status. EXPANDED
        // starts a new expansion, and SAVED starts a load with a one-day age limit.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio149408_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(Playlist.MILLSECS_IN_1_DAY);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before any receiver is registered, because onStart and onStop use it to register
        // and unregister.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149408_activity_title);

        // The control bar is inflated from radio_controls into the stub. An inflated id of -1
        // leaves the root with the id declared in its own layout. If inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached, and this activity handles their clicks
        // in onClick by view id.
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


        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // The layout manager is kept in a field because saveListIndex and refreshList use it to
        // save and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appInfoType == -1)
            appInfoType = AppInfo.getAppNameResId(this);

        // restoringTrackInfo is true when the track-info dialog was open or a fetch was running. In
        // that case the load below passes a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        // The keys must match onSaveInstanceState exactly, including "LastBad7Html". A non-null
        // gettingTrackItem also counts as restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the view straight away, before the service
            // reconnects.
            if (statusText != null)
                setStatusText(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh start. After recreation, for example a rotation, it stays -1,
            // so a running track is not restarted.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack",-1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from a notification gives false; a recreated activity gives
        // false; a plain fresh launch gives true.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is idle, the playlist is set up here. If the manager is already
        // loading or expanding for an earlier instance, this only recomputes the refresh flag on a
        // fresh start and shows the indicator while expanding; the result then arrives through
        // PlaylistManagerReceiver.
        if (!Radio149408_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio149408_track_types,
                    R.array.Radio149408_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A managed playlist gets a refresh menu item, and its load is asked for with an
                // age limit of 0 when restoring track info and one day otherwise.
                startPlaylistLoad(restoringTrackInfo ? 0L : Playlist.MILLSECS_IN_1_DAY);
            } else {
                // Non-managed path: the playlist is built from the resource arrays at once and
                // shown. Its id is the class name, the same id that expandPlaylist builds with.
                // The order comes from currentPlaybackOrder, so with no playlist and no service it
                // is SEQUENTIAL.
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.path = "Radio149408/radio_playlist_541766_535138_149408";
                // Reassigned because withResources returns the expander to keep building with.
                b = b.withResources(this,
                        R.array.Radio149408_track_files,
                        R.array.Radio149408_track_titles,
                        R.array.Radio149408_track_descriptions,
                        R.array.Radio149408_track_types);
                b.source = Playlist.PlaylistSource.AUTOMATIC;
                b.playbackOrder = currentPlaybackOrder();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.id = getClass().getName();
                playlist = b.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio149408_track_types,
                        R.array.Radio149408_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio149408_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Allow user to change volume level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once. It stays -1 when no default display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Colors start from the theme; onToolbarSwatchReady may replace them later.
        applyColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the state onCreate reads back, using the same keys. The scroll offset is written
        // only while the dialog is showing; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Takes the live scroll position from the dialog's scroll view, so restoring puts the
        // reader back at the same point in a long description.
        if (showingTrackInfo && trackInfoView != null) {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if (content != null) {
                trackInfoScrollY = content.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an action with its icon when share is enabled, and removed
        // otherwise. The refresh item is kept only when needRefresh is set; a refresh requested
        // before the menu existed starts its indicator now that refreshItem is available.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshIndicator();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be the
     * same object, then persists it with a synchronous commit. A toast appears only for a
     * non-empty msg, so the menu paths that pass null stay silent.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String msg) {
        if (playlist != null)
            playlist.playbackOrder = playbackOrder;

        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();

        if (svcPlaylist != null) {
            svcPlaylist.playbackOrder = playbackOrder;
        }

        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(METHOD_PLAYLIST_MODE, playbackOrder.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to the activity's playlist,
     * and is then persisted like the playback order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(METHOD_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * A named, private preferences file for these settings. It is separate from getPreferences,
     * which holds the list index and playback state.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The item id is the playlist index and the group id selects the action. An id of -1 goes to
     * the superclass. Every handled group returns true, even when a precondition such as a missing
     * playlist or service makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only remembers the item and opens progress dialog 3. onPrepareDialog then starts the
            // matching info task for it.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null) {
                        selItem.type.isLiveStream();
                        gettingTrackItem = selItem;

                        showDialog(3);
                    }
                }
                return true;

            case 1:  // Ringtone sound
                // Each sound option acts only when enabled. With write-settings permission it
                // continues straight away; otherwise the type and index are parked while the
                // permission screen is offered.
                if (this.showRingtoneOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                return true;

            case 2:  // Notification sound
                if (this.showNotificationOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                return true;

            case 3:  // Alarm sound
                if (this.showAlarmOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                return true;

            case 4:  // Share
                // Builds plain-text share content for the selected row from getNowPlayingText,
                // falling back to the app-name text when that is empty, and offers it through an
                // ACTION_SEND chooser.
                if (this.showShareOption) {
                    Intent intent = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null) {
                            String nowPlaying = getNowPlayingText(selItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoType));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Applies to downloadable, non-live items only. A PLAY intent for this track is
            // wrapped in a PendingIntent and handed to the cache download, which receives it as
            // the autoplay intent, together with a pending load intent for the playlist manager.
            // Separate request codes from RequestCodes.next keep the two PendingIntents apart.
            case 11:  // Stream and cache
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        // Start streaming and caching (remote stream only)
                        int requestId = RequestCodes.next();
                        Playlist trackList = playlist;
                        String selTitle = selItem.title;

                        Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if (trackList != null)
                            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", trackList.id);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149408_PlaylistManager.getActionPrefix());
                        if (selTitle != null && !selTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", selTitle);

                        Intent loadIntent = Radio149408_PlaylistManager.createLoadIntent(this, "Radio149408_playlist.json");
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent onDownloadedIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (onDownloadedIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selItem.uri, false, true, onDownloadedIntent);
                            } else {
                                Intent stream = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                stream.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selItem.uri);
                                stream.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                stream.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", onDownloadedIntent);
                                startService(stream);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 15:  // Play
                playTrack(index);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                return true;

            case 12:  // Cache
                // Caches without playing: the direct call, or the fallback intent with AUTOPLAY
                // false. Live streams and non-downloadable items are ignored.
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                        // Start caching, don't play from stream
                        if (audioCacheService != null) {
                            audioCacheService.download(selItem.uri);
                        } else {
                            Intent stream = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            stream.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selItem.uri);
                            stream.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                            startService(stream);
                        }
                    }
                }
                return true;

            case 13:  // Cancel the download
                // Cancelling needs a bound cache service. Unlike cache and delete, there is no
                // intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null) {
                        audioCacheService.cancelDownload(selItem.uri);
                    }
                }
                return true;

            case 19:  // Delete the item from cache
                // Removes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(index);
                    if (selItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selItem.uri);
                        } else {
                            Intent uncache = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            uncache.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selItem.uri);
                            startService(uncache);
                        }
                    }
                }
                return true;

            case 14:  // Play a cached item
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:  // Pause the track being played
                // Acts only when the service holds this playlist and this row is its current
                // index. A pause on any other row is a no-op.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false); // Don't do playlist url resolution
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17:  // Stop the track being played
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false); // Don't do playlist url resolution
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 18:  // Stop playing and reset the stored position
                // For the current track, playback is reset and the stored progress is cleared. For
                // any other row, only the cache's stored position is set to 0, and only if the
                // cache service is bound. Either change redraws the whole list.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    boolean needUpdate = false;
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false); // Don't do playlist url resolution
                        audioService.resetPlayback();
                        needUpdate = true;
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    } else {    // Sets 'position' to zero in cache
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 0:
                return super.onContextItemSelected(item);

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it
     * on every showing, and both its button and a cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress whose cancel aborts a running task and removes the dialog, so the
     * next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .b();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo* fields each time it opens, so a recreated
        // activity shows the same content.
        switch(id) {
            case 2:  // Track Info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or missing title is replaced by the "no title" string rather
                        // than hidden.
                        String trackTitle = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        view.setText(trackTitle);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row (artist, album, year, stream info, description) hides its
                    // heading, divider and text together when the value is null or empty. Example:
                    // trackInfoArtist "" makes all three artist views GONE.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's content has been
                            // laid out, restoring trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3:  // Retrieving track info; start the info task
                // Dialog 3 opening starts the fetch. Live streams use StreamInfoTask unless the
                // URL equals lastBadHtml; local assets use AssetInfoTask on an opened file
                // descriptor; other URIs use RemoteInfoTask. Each listener leads to showTrackInfo.
                AudioItem selItem = gettingTrackItem;
                if (selItem != null) {
                    if (selItem.type.isLiveStream()) {
                        if (isNewHtml(selItem.uri)) {
                            final AudioItem finalItem = selItem;
                            gettingTrackItem = finalItem;
                            StreamInfoTask.DownloadListener2 listener = new Radio149408$15(this, finalItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(selItem.uri);
                        } else {
                            // A URL equal to lastBadHtml goes straight to the dialog with empty
                            // stream info, without a network request.
                            showTrackInfo(selItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem finalItem = selItem;
                        gettingTrackItem = finalItem;
                        boolean assetUri = selItem.isAsset();
                        TrackInfoCallback listener = new Radio149408$16(this, finalItem);
                        if (assetUri) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String filename = selItem.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;

                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a file descriptor, which leads into the catch
                                // below.
                                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                // The progress dialog is removed, a failure toast is shown and the
                                // dialog opens anyway without info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_get_track_info));
                                            showTrackInfo(finalItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {  // Remote file
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(selItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through a posted
                    // message instead of while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play hands the activity's playlist to the service and starts at its current index, or 0
     * without a playlist. Pause and stop send the service's own actions. Previous and next go to
     * the service when it holds this playlist; otherwise they move the local cursor and redraw,
     * and without a playlist they show an error.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (serviceHasPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (serviceHasPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles only between SEQUENTIAL and SHUFFLE. Any other order switches to SEQUENTIAL.
            Playlist.PlaybackOrder playbackOrder = currentPlaybackOrder();
            if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL )
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
            // is no playlist.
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
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false, such as the shuffle items, are also passed to the
        // superclass.
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text (unless it is the "no track" string)
                // followed by the URI of a remote current item. Without a service track it uses
                // the playlist's current item, and the app-name text when everything else is
                // empty.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + selectedItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoType));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the list can return to the
                // same row when the expanded playlist arrives.
                handled = true;
                saveListIndex();
                expandPlaylist();

                String eventName = getEventName();

                String activityTitle = getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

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
        }

        if (!handled) {
            boolean processed = super.onOptionsItemSelected(item);
            if (processed)
                return true;
        }

        return handled;
    }

    @Override
    protected void onStart() {
        // Binds the audio service, binds the cache service, registers the three local receivers
        // with their action sets, then refreshes the controls. Each step checks its own flag or
        // field, so repeated starts do not stack receivers.
        super.onStart();

        // Load preferences. May have changed while we were stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service, in case it was supposed to be running
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent service = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves a managed playlist unless the manager is already saving or expanding, cancels the
        // cache pass, unbinds both services, unregisters the receivers and stops the refresh
        // indicator.
        super.onStop();

        if (playlistExpandable && !Radio149408_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes them be looked up again. A null trackTitleView also lets
        // refreshPlaybackUi rewrite the title after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * From API 23, WRITE_SETTINGS must be granted by the user through Settings.System.canWrite. On
     * earlier versions the install-time grant is taken as given, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsPermission;
        if (Build.VERSION.SDK_INT >= 23) {
            writeSettingsPermission = Settings.System.canWrite(this);
        } else {
            writeSettingsPermission = true;
        }
        return writeSettingsPermission;
    }

    /**
     * True only when both sides exist and the service's playlist counts as the same as the
     * activity's. Control updates and service broadcasts are applied only in that case.
     */
    private boolean serviceHasPlaylist() {
        return (this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE.
     * Only devices that report no phone type lose the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are ignored. The shared Toast is created once and its text replaced
     * on each call.
     */
    void showToast(String msg) {
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Parks the sound type and index, then asks the user. Positive opens the system write-settings
     * screen for this package with request 50, which onActivityResult resumes; negative, any other
     * button and cancel clear the pending request.
     */
    private void requestWriteSettings(int soundType, int index) {
        pendingType = soundType;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * WRITE_EXTERNAL_STORAGE is needed as well. If it is missing, a rationale dialog or a direct
     * request is shown, with the sound type as the request code, and the pending pair is kept for
     * onRequestPermissionsResult. If it is granted, the menu type (1, 2, 3) maps to
     * RingtoneManager's ringtone, notification or alarm type, and the pending pair is cleared.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingType = soundType;
        pendingIndex = index;

        boolean hasPermission = (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        ActivityCompat.requestPermissions( Radio149408.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);

                // pendingType and pendingIndex will be reset in onRequestPermissionsResult().
            }
        } else {
            switch (soundType) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * soundType here is a RingtoneManager type, not the menu type. The method requires mounted
     * external storage, a playlist, a valid index and a non-live item, and ringtones also require
     * phone service. The work is done by SetRingtoneService, whose result broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setSound(int index, int soundType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if(item != null){
                    if(item.type.isLiveStream()){
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
                    }else {
                        // Example: TYPE_NOTIFICATION (2) or TYPE_ALARM (4) pass on any device;
                        // TYPE_RINGTONE (1) passes only with phone service.
                        if (hasPhoneService() || soundType != 1) {
                            Intent ringtone = new Intent(this, SetRingtoneService.class);
                            ringtone.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                            ringtone.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtone.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtone);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes RingtoneManager type values: 1 ringtone, 2 notification, 4 alarm, which is why the
     * alarm case is 4. Any other value throws IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        int resId = -1;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "+ soundType);
        }
        return getString(resId);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, and appends the URI
     * for remote items. Example: title "Song", artist "A", no album, year "1999", remote item
     * leads to "Song (A, 1999) <uri>". Without a title it uses the URI alone. The result is always
     * wrapped in the "listening to" string, even when it is empty.
     */
    private String getNowPlayingText(AudioItem selectedItem) {
        String nowPlaying = "";
        if (selectedItem != null) {
            String trackTitle = selectedItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = selectedItem.artist;
                String trackAlbum = selectedItem.album;
                String trackYear = selectedItem.year;
                String trackInfo = "";
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackTitle + " (";
                    if (hasArtist) {
                        trackInfo += trackArtist;
                        if (hasAlbum)
                            trackInfo += ", " + trackAlbum;
                        if (hasYear)
                            trackInfo += ", " + trackYear;
                    } else if (hasAlbum) {
                        trackInfo += trackAlbum;
                        if (hasYear)
                            trackInfo += ", " + trackYear;
                    } else if (hasYear) {
                        trackInfo += trackYear;
                    }
                    trackInfo += ')';
                } else {
                    trackInfo = trackTitle;
                }

                if (selectedItem.isRemote()) {
                    if (trackInfo.length() > 0)
                        trackInfo += " ";
                    trackInfo += selectedItem.uri;
                }

                nowPlaying = trackInfo;
            } else {
                String title = selectedItem.uri;
                if (title != null && title.length() > 0)
                    nowPlaying = selectedItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Fetch state is cleared at once; the dialog work is posted to the activity's handler, so task
     * callbacks can call this method. It removes the progress dialog, fills the trackInfo* fields
     * and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Example: status 0 gives the offline line, any other status the online
                        // line, followed by listener counts, the peak, the maximum and the
                        // bitrate, each on its own line.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // This path leaves artist, album and year empty, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL recorded in lastBadHtml; true for any other.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The age limit is passed through to the manager. onCreate passes 0 when restoring track info
     * and one day otherwise; onRestart passes one day.
     */
    private void startPlaylistLoad(long loadIfOlderMillisecs) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.action.LOAD",
                null, this, Radio149408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
                "Radio149408_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderMillisecs);
        startService(intent);
    }

    /**
     * Does nothing unless the service holds this playlist. The title is rewritten only when
     * trackTitleView is not yet cached, so onStop and playTrack null it to force an update. A
     * position of -1 shows "0:00".
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && serviceHasPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setStatusText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                // Starts the one-second timeUpdater chain, which stops by itself once playback is
                // no longer playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(timeUpdater, 1000);
            } else {
                String timeText = "0:00";
                setTimeText(timeText);
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The pause button shows only while playing on this playlist; the play button shows otherwise.
     * When both views exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isTrackLoaded = playing && serviceHasPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isTrackLoaded)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isTrackLoaded)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Always moves the playlist cursor. Playback starts only when the adapter returns an item for
     * the index and a service reference exists: the service gets this playlist and a PLAY intent
     * for the index. If the binding is down, it binds again with that same intent; otherwise the
     * controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null)
            audioItem = listAdapter.getItem(index);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);   // Don't do playlist url resolution
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the following refreshPlaybackUi rewrites the title for the new track.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }

            }
        }
    }

    /**
     * The time view is looked up lazily and cached; calls before the layout has it are no-ops.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setStatusText(String title) {
        this.statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Forces the text back to VISIBLE, because stopping mid-cycle could leave it hidden. It does
     * nothing if the time view has not been looked up yet.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * The seek bar is looked up lazily. Progress and time text both go back to zero.
     */
    private void resetSeekAndTime() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * One listener is attached to both buttons and tells them apart by its which argument, as the
     * callers' switches do.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .b(message)
                .a(listener)
                .b(listener)
                .setOnCancelListener(cancelListener)
                .b().show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by setSoundWithPermission. A grant
     * continues with pendingIndex and the matching RingtoneManager type. The pending pair is
     * cleared afterwards for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Negative indexes are ignored. Any other tap plays the tapped row.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Derived from the module name; returns "radio_event".
     */
    private static String getEventName() {
        String moduleName = "Radio";
        String eventName = moduleName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The group id chosen here is the action switched on in onContextItemSelected, and the item id
     * carries the row index. Options are added only for a valid index; the header falls back to a
     * generic title when the row has no item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (this.showNotificationOption)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.showAlarmOption)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (this.showShareOption)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Hands the manager a freshly built playlist shell with the same id as onCreate's, and passes
     * the resource array ids in the intent so the manager can expand them and save the result. The
     * indicator stops on the EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio149408_PlaylistManager.class);  // Don't scope the intent to this activity, because user may go back

        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.path = "Radio149408/radio_playlist_541766_535138_149408";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.playbackOrder = currentPlaybackOrder();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.id = getClass().getName();
        Radio149408_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio149408_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio149408_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio149408_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio149408_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
                "Radio149408_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);    // Saves the playlist when done

        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist before asking it to save
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.action.SAVE", null,
                this, Radio149408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
                "Radio149408_playlist.json");
        Radio149408_PlaylistManager.setCurrentPlaylist(playlist);
        Radio149408.this.startService(intent);
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks on
     * disk whether the file exists at the cache's path.
     */
    private boolean isCachedFile(String cachedFileName) {
        return audioCacheService != null && cachedFileName != null && cachedFileName.length() > 0
                && new File(audioCacheService.getFilePath(cachedFileName)).exists();
    }

    /**
     * Before the service gets the new playlist, its current track and playback state are carried
     * over. If the service's playlist does not match the activity's and is not the same playlist
     * as the new one, nothing is handed over. The current index is kept when it still points at
     * the service's current item; otherwise the item is searched in the new playlist, first as an
     * item and then by URI.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 no longer holds its current item, so indexOf
                    // searches the new list; if it returns -1, indexOfUri tries the URI. A result
                    // that is not a valid index leaves the new playlist's cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The adapter is created on the first call and updated afterwards. The saved row is scrolled
     * into view. Auto-play runs only after the adapter holds the playlist, because playTrack reads
     * the item from the adapter.
     */
    private void refreshList() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio149408);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // A pending track index wins over autoPlayOnStart. Either one is consumed whether or
            // not playback actually starts; with neither pending, the method returns without
            // touching the flags.
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
            } else
                return;

            autoPlayOnStart = false;
        }
    }

    /**
     * -1 (no row fully visible) is stored as 0. The playlist's state name and current index are
     * saved in the same commit as the row.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist's order is used first, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder currentPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                playbackOrder = this.audioService.getPlaybackOrder();
            } else
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Example: a call before the menu exists leaves refreshItem null, so refreshPending becomes
     * true and onCreateOptionsMenu starts the indicator later. Once the item exists, the indicator
     * starts at once and the flag is false.
     */
    private void startRefreshIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.b(this.refreshItem);
        }
        this.refreshPending = this.refreshItem == null;
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu creation does not
     * start a stale indicator.
     */
    private void stopRefreshIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.a(this.refreshItem);
        }
        this.refreshPending = false;
    }


    /**
     * Every broadcast is ignored unless the service holds this playlist. The state extra must name
     * an AudioService.PlaybackState, because valueOf throws on anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();

            if (serviceHasPlaylist()) {
                if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(receivedAction)) {
                    String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the service's title, the pause button and a zeroed time,
                        // and stops any blink left over from a pause.
                        case Preparing:
                            if (audioService != null)
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        // Stopped clears the title unless it already shows the "no track" text.
                        case Stopped:
                            resetSeekAndTime();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;

                        // Paused shows the play button and blinks the time text until playback
                        // resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                    }

                    // Every state change redraws all rows, so each row can reflect the new state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(receivedAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receivedAction)) {
                    // Empty text becomes the "no track" string. Non-empty text while the service
                    // is stopped clears the title instead, unless it already reads "no track".
                    // Example: a stopped service sending "Station X" leaves the title blank.
                    String newNowPlayingTitle = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                    if (newNowPlayingTitle == null || newNowPlayingTitle.length() == 0) {
                        newNowPlayingTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newNowPlayingTitle = "";
                    }
                    setStatusText(newNowPlayingTitle);
                } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(receivedAction)) {

                } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(receivedAction)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Both the success and the error broadcast of SetRingtoneService arrive here; neither branch
     * takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();

            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(receivedAction)) {

            } else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(receivedAction)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. Load and expand adopt the manager's current
     * playlist; a failed load triggers an expansion; an expansion error only stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();

            if ("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(receivedAction)) {
                // Set Playlist, LoadState; start playback if applicable
                boolean playlistMatch = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Each adopted playlist gets repeat OFF, while the playback order carries over
                // from currentPlaybackOrder, which is read before the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = currentPlaybackOrder();

                Playlist newPlaylist = Radio149408_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylist(playlist);
                    refreshList();
                    // The freshly loaded list is saved straight away through the manager.
                    savePlaylist();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Like onServiceConnected, resumes blinking when the service is paused on the
                    // adopted playlist.
                    if (audioService != null && serviceHasPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }

                    }
                }


            } else if ("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(receivedAction)) {
                expandPlaylist();

            } else if ("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(receivedAction)) {
                boolean playlistMatch = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = currentPlaybackOrder();

                Playlist newPlaylist = Radio149408_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylist(playlist);
                    refreshList();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The indicator stops whether or not the manager provided a playlist.
                stopRefreshIndicator();

            } else if ("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(receivedAction)) {
                // Do nothing

            } else if ("com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.broadcast.ERROR".equals(receivedAction)) {
                // A missing status is ignored. A present one must name a PlaylistStatus, because
                // valueOf throws on anything else.
                String errorStatus = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

    }

}
