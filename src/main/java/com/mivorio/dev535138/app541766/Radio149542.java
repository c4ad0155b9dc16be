/*
 * Drives a radio playlist screen. It loads or expands a playlist through
 * Radio149542_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop, previous
 * and next requests to a bound AudioService as intents. An AudioCacheService is bound alongside,
 * and CacheSyncTask brings each track's cache record into line with the files on disk and with
 * what the audio service is playing. Local broadcasts from the audio service and the playlist
 * manager update the title, time, seek bar, buttons and list. Receivers and service bindings are
 * set up in onStart and released in onStop. Context and options menus lead to a track info dialog,
 * sharing, cache actions, repeat and shuffle modes, and a two-step permission flow that ends in
 * SetRingtoneService.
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
 * Serves as the click listener for the control buttons and as both the row click and the row
 * context menu listener of PlaylistAdapter. That is why refreshList passes this activity three
 * times when it creates the adapter. UI state lives in the fields below and is shared by the
 * receivers, the service connections and the dialog callbacks, all of which run on the main thread
 * except CacheSyncTask.doInBackground.
 */
public class Radio149542 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1, meaning unset; onCreate replaces it with AppInfo.getAppNameResId, and the
     * share paths later pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Updated only when onToolbarSwatchReady receives a colour other than -1, and painted at once
     * as the background of the music_controls layout.
     */
    private int swatchColor;
    /**
     * Together with the next field, this holds one pending ringtone-style request across the
     * permission dialog, the system settings screen and the result callbacks. The code is one of
     * the REQUEST_CODE_* values and the "type" is actually the playlist position; both go back to
     * -1 whenever a request finishes, is refused or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyToolbarTheme; iconColor tints the play, pause and stop
     * images and the title and time text.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Both are created in onCreate; refreshList scrolls the layout manager to the row saved under
     * "listIndex" by savePlaylistState.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is set by onServiceConnected; serviceStarting marks a bind request in flight so
     * onStart and playTrack do not bind twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PlaylistLoadTask cacheLoader;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean retainingInstance;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the resource track lists must be expanded by the playlist manager rather than
     * built in place; it picks the load path in onCreate, enables saving in onStop and reloading
     * in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Item whose details the progress dialog should fetch; preparing DIALOG_PROGRESS reads it, and
     * it is cleared once results are shown or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * These flags decide which context menu entries are added and whether their handlers act; with
     * the values set here only the share entry is offered.
     */
    private boolean shareAllowed = true;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareVisible = true;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh entry;
     * refreshStarted remembers a request to show refresh progress that arrived before the item
     * existed, so the menu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshStarted;
    /**
     * One-shot auto-play requests from onCreate: autoPlayTrack is a playlist index or -1, and
     * whichever of refreshList or onServiceConnected runs with both a playlist and a service
     * consumes them and clears them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable and
     * carried across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The uri for which live stream info is not fetched again: isNewHtml is false for it, so
     * DIALOG_PROGRESS shows an empty ShoutcastInfo instead of starting a StreamInfoTask. Being
     * volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Text shown in the track info dialog; setTrackInfo fills them, onPrepareDialog reads them,
     * and they are saved and restored with the instance state so a reopened dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState while the
     * dialog is open and applied after the next layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private Playlist playlist;
    /**
     * Built without an explicit looper, so it posts to the thread that constructs the activity,
     * which is the main thread; showTrackInfo relies on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * disk and the live player, returning a Boolean that tells onPostExecute whether to redraw the
     * list. The activity field must be set before execute, since doInBackground dereferences it at
     * once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio149542 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Becomes true as soon as any record is rewritten, so the list is redrawn only when
            // the cache state shown in the rows may have changed.
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                AudioService audioService = activity.audioService;
                if(audioService != null) {
                    // When the service holds another playlist, the current item is replaced by
                    // AudioItem.empty(), and the playback-state block below also requires
                    // samePlaylist, so no track here is treated as the one playing.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The isCancelled check lets onStop end a long pass between items rather than
                    // after the whole list.
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean sameItem = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // A retained item stays retained only while its cached file still
                                // exists on disk. Otherwise its retention is dropped.
                                if (item.retained) {
                                    if (!activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is promoted to retained when its file is
                                    // present. With no file, its record is reset to NONE.
                                    if (activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading only while connected, and only
                                // when the item is cacheable and not a live stream.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }

                                }
                            }
                            // Mirrors the player onto the current track's record: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED, and a stopped player leaves the record as it is. Each
                            // write sets changed, so while a track plays every pass redraws the
                            // list.
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if(item.retained) {
                                    if(!activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so it can travel through the untyped AsyncTask result and be unboxed again in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            // A task cancelled by onStop must not touch the adapter of an activity that has
            // stopped.
            if(!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing is undone on cancellation; AsyncTask does not call onPostExecute for a cancelled
         * task, so the list is simply left as it was.
         */
        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * Replaced by a fresh task on each cache service connection and cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Ringtone kinds passed to SetRingtoneService and named by ringtoneTypeName. They are a
     * separate set from REQUEST_CODE_* and CONTEXT_MENU_*, which use 1, 2 and 3, whereas the alarm
     * kind here is 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes 86400000, which is 24 hours, and 0 while
     * a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylist = new Intent("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.action.LOAD", null, this, Radio149542_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149542_playlist.json");
        loadPlaylist.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);

    }

    /**
     * Maps one of the three RINGTONE_TYPE_* values to its display string; any other value throws
     * IllegalArgumentException, so callers must pass one of these constants.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch(type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event": the lower-cased word followed by the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shows or hides a heading, its divider line and its value view as one group, based on whether
     * text is non-empty, and returns the value view so the caller can inspect it. For example,
     * setTrackInfo always leaves trackInfoArtist as "", so all three artist views become GONE. Any
     * view that is missing from the layout is skipped, and the returned view may be null.
     */
    TextView composeMultiMetadataTextView(View view, int headingId, int lineId, int textId, String text) {
        View heading = view.findViewById(headingId);
        View line = view.findViewById(lineId);
        TextView value = (TextView)view.findViewById(textId);
        if(text != null && text.length() > 0) {
            if(heading != null)
                heading.setVisibility(View.VISIBLE);
            if(line != null)
                line.setVisibility(View.VISIBLE);
            if(value != null) {
                value.setText(text);
                value.setVisibility(View.VISIBLE);
            }
        } else {
            if(heading != null)
                heading.setVisibility(View.GONE);
            if(line != null)
                line.setVisibility(View.GONE);
            if(value != null)
                value.setVisibility(View.GONE);
        }
        return value;
    }

    /**
     * Turns audio service broadcasts into UI updates, but drops every broadcast while the service
     * holds a different playlist, so playback started on another screen never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistPlaying())
                return;
            if("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                switch(newState) {
                    // Besides refreshing the controls, it stops the pause blinker and forces the
                    // time visible again, since the blinker may have left it INVISIBLE.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Resets the seek bar and the time to the start, and clears the title unless
                    // it already shows the no_track text.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);

                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While paused, the blinker keeps toggling the time view's visibility until a
                    // later Playing, Stopped or Preparing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Shows the service's now-playing text and resets the position to the start
                    // while the new track loads.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows' playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            } else if("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                int pos = 0;
                if(seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitle(errorText);
                }
            }

        }
    }

    /**
     * Shows exactly one of the play and pause buttons. "Playing" counts only when this screen's
     * playlist is the service's, so a track playing from another playlist still leaves the play
     * button visible here. Both buttons are looked up lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the controls with the service, and only while the service holds this screen's
     * playlist. The title is written only when trackTitleView is null, which is the case after
     * onStop or playTrack cleared it. A position of -1 shows 0:00, and while playing the
     * progressUpdater is scheduled one second out.
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if(pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the time view up on first use, so it works however the controls were inflated; if the
     * view does not exist, the text is dropped.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText keeps the title even when the view is missing; it is saved as "StatusText" and
     * restored in onCreate, and the receiver compares it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Each tick swaps the time view between VISIBLE and INVISIBLE using blinkState. The blinker
     * runs during pause and is stopped on Playing, Stopped, Preparing and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    private String statusText;

    /**
     * Updates the seek bar and time from the service, then schedules itself again one second later
     * while the service is playing, so updates stop on their own when playback ends. It is posted
     * on the seek bar's queue, or on the time view's queue when the seek bar is not known.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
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
     * Applies the playlist manager's results: loaded or expanded playlists replace the current
     * one, a failed load falls back to expanding from resources, and expansion errors end the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the old one here, in which case the new
                // one is handed to the service as well.
                boolean autoPlayAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is always reset to OFF, while the playback order comes from
                // getPlaybackMode, which still reads the old playlist because the field has not
                // been replaced yet.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder currentPlaybackMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio149542_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playbackOrder = currentPlaybackMode;
                    // Order matters: the service first receives the loaded playlist with its
                    // current track carried over, then the adapter shows it, then it is saved,
                    // which also makes it the manager's current playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if(autoPlayAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Once the new playlist is in place the controls are synced, and a paused
                    // player restarts the blinking time.
                    updatePlaybackUi();

                    if(audioService != null) {
                        if(isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is rebuilt from the resource arrays, which
                // also starts the refresh progress.
                loadPlaylistFromResources();
            } else if("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the loaded path above except that it does not save, since the expand
                // request already asked for saving after expansion. It also ends the refresh
                // progress even when no playlist came back.
                boolean autoPlayAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder currentPlaybackMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio149542_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playbackOrder = currentPlaybackMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(autoPlayAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnim();

            } else if("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh progress; loading and saving errors are
                // ignored, and a missing status does nothing. A status that is not a
                // PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, carrying over the service's current track.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a bound service or a loaded playlist; when the service has no
        // playlist yet, the loaded one is handed over directly.
        if(audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // The index is carried over only when the service's list differs from this
                // screen's current one; if the service's list is not the same playlist as the
                // loaded one at all, nothing changes and the service keeps its own list.
                if(!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise that item is looked up in the loaded list, first as an item
                    // and then by uri. For example, if the service is playing an item stored at
                    // index 4 of its list and that item sits at index 2 in the loaded list, index
                    // 2 becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = loadedPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's own
                    // current index alone.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Puts a placeholder playlist built from the asset path into the manager, then asks the
     * manager service to expand it from the four resource arrays and save the result to the JSON
     * file. The result arrives as PLAYLIST_EXPANDED or ERROR, and refresh progress is shown until
     * then.
     */
    private void loadPlaylistFromResources() {

        Intent expandPlaylist = new Intent("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio149542_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio149542.this);
        expander.path = "Radio149542/radio_playlist_541766_535138_149542";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio149542_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylist.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149542_track_files);
        expandPlaylist.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149542_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149542_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149542_track_types);
        expandPlaylist.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149542_playlist.json");
        expandPlaylist.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);

        startRefreshAnim();
    }

    /**
     * The adapter is created once and later only given the new playlist. The list then scrolls to
     * the row saved under "listIndex", defaulting to 0. The one-shot auto-play request is consumed
     * here when a service is bound: for example, launched with AutoPlayTrack 3 while the service
     * is stopped, track 3 plays and autoPlayTrack goes back to -1.
     */
    private void refreshList() {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio149542.this, Radio149542.this, Radio149542.this, playlist, R.layout.audio_list_row_radio149542));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }

    }

    /**
     * Binds the audio service and reconciles playlists: an empty service takes this screen's
     * playlist, and a service already holding the same playlist lends its instance to this screen
     * so both see one current index and state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service instance, so calls go straight to the
            // service object in this process.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if(audioService != null) {
                if(isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this the activity and the service share one Playlist object, so index
                    // and mode changes made on either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in refreshList, the pending track plays only when the service is stopped, or
                // paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Sets the current index, gets the row's item from the adapter, and does nothing more if there
     * is no adapter, no item or no service. Otherwise it hands the playlist to the service and
     * sends a play intent with TRACK_INDEX. It clears trackTitleView so the next updatePlaybackUi
     * writes the title from the service, and it binds again if the binding was lost.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }


            }
        }
    }

    /**
     * On connection it selects the cache file, asks the service to load this screen's cache data,
     * and starts a new CacheSyncTask with this activity attached.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149542_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio149542.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * False when no cache service is bound or the name is null or empty; otherwise it checks that
     * the path the service builds from the name exists. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; secondaryColor goes to
     * applyToolbarTheme, where -1 means to take the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondaryColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout masterLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(masterLayout != null) {
                masterLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(secondaryColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Resolved from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Setup runs in this order: the controls stub is inflated before the buttons are looked up,
     * the list is created before state is restored, and the playlist is loaded last so the adapter
     * and flags exist when refreshList runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149542_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The ViewStub value -1 is View.NO_ID, so the inflated controls keep the root id from
            // their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if(themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Keys must match those written in onSaveInstanceState, including "LastBad7Html" as
        // spelled there.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if(intent != null) {
            // Auto-play applies only to a fresh start, not to recreation. A launch flagged
            // fromNotification does not play the first track, but an explicit AutoPlayTrack extra
            // is still honoured.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // 24-hour maximum age, or 0 while a track info dialog is being restored; a non-expandable
        // playlist is built in place from the resource arrays and shown at once.
        if(!Radio149542_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149542_track_types, R.array.Radio149542_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean loadIfOlder = !showingTrackInfo && trackInfoItem == null;
                loadPlaylist(loadIfOlder ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio149542.this);
                expander.path = "Radio149542/radio_playlist_541766_535138_149542";
                expander = expander.withResources(this, R.array.Radio149542_track_files, R.array.Radio149542_track_titles,
                        R.array.Radio149542_track_descriptions,
                        R.array.Radio149542_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio149542_track_types, R.array.Radio149542_track_files);
                needRefresh = playlistExpandable;
            }
            if(Radio149542_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layoutContent = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Radio149542.this, layoutContent);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);


    }

    private int displayRotation = -1;

    /**
     * An argument of -1 means to read the text colour of the toolbar theme; if that theme is
     * missing, the earlier iconColor is kept. accentColor becomes the theme's secondary text
     * colour derived from iconColor, or iconColor itself when there is no theme, and iconColor
     * then tints the control images and texts.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }

        accentColor = this.iconColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    this.iconColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        TextView trackText = (TextView)findViewById(R.id.track_title);
        if(trackText != null)
            trackText.setTextColor(this.iconColor);
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null)
            timeText.setTextColor(this.iconColor);
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if(stopImage != null) {
            stopImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reloads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio149542.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch so its callback cannot post into a destroyed activity, stops
     * the blinker, and drops the service reference before super runs.
     */
    @Override
    protected void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if(blinker != null) {
            blinker.stop();
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playlist state are saved on every pause, so they survive even if the
        // process is killed afterwards.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the dialog is showing; otherwise the key is
     * left out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED manager status leads to
     * another expansion, a SAVED one to a reload with a 24-hour maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Radio149542_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Despite its name, this is true whenever the service holds the same playlist as this screen,
     * whatever the playback state, paused or stopped included.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Binds the audio service with the START action and player type 3 unless a bind is bound or
     * pending, binds the cache service, registers the three local receivers, and syncs the
     * controls. Each receiver is registered only while its field is null, which onStop restores.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();

    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, releases both bindings and all three receivers, and forgets the cached title and
     * seek bar views so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Radio149542_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnim();

    }

    /**
     * Called when an info fetch finishes. Pending fetch state is cleared at once, and the dialog
     * work is posted to the main thread: remove the progress dialog, fill the fields, reset the
     * scroll to the top and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable() {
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

    /**
     * Fills the dialog fields from the item and optional ShoutcastInfo. The comparison with
     * ShoutcastInfo.empty() is by reference. With real info, the title becomes the item title, two
     * line separators and the song title; the Shoutcast block lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * emptied, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            String head = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            head += lineSep;
            head += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            head += lineSep;
            head += getString(R.string.metadata_peak_listeners, info.peakListeners);
            head += lineSep;
            head += getString(R.string.metadata_max_listeners, info.maxListeners);
            head += lineSep;
            head += getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast = head;

        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The playback order comes from this screen's playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getPlaybackMode() {

        Playlist.PlaybackOrder playbackOrder = null;
        if(playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * A named preferences file for the repeat and shuffle modes, separate from getPreferences,
     * which holds the scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; true for any other uri.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ids for the activity-managed dialogs: showDialog creates each once through onCreateDialog
     * and runs onPrepareDialog on every show, until removeDialog discards it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it on every show and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both ways of closing the dialog clear showingTrackInfo, so
                                // onPrepareDialog and onSaveInstanceState stop treating it as
                                // open.
                                showingTrackInfo = false;

                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;

                            }
                        }).b();
                return dialog;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and discards
                // the dialog, so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Contents are filled only while showingTrackInfo is set; an empty title is shown
                // as track_has_no_title.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    composeMultiMetadataTextView(trackInfoView,
                            R.id.artist_heading,
                            R.id.artist_line,
                            R.id.artist_text,
                            trackInfoArtist);


                    composeMultiMetadataTextView(trackInfoView,
                            R.id.album_heading,
                            R.id.album_line,
                            R.id.album_text,
                            trackInfoAlbum);


                    composeMultiMetadataTextView(trackInfoView,
                            R.id.year_heading,
                            R.id.year_line,
                            R.id.year_text,
                            trackInfoYear);


                    composeMultiMetadataTextView(trackInfoView,
                            R.id.shoutcast_heading,
                            R.id.shoutcast_line,
                            R.id.shoutcast_text,
                            trackInfoShoutcast);


                    TextView description = composeMultiMetadataTextView(trackInfoView,
                            R.id.description_heading,
                            R.id.description_line,
                            R.id.description_text,
                            trackInfoDescription);

                    // The saved scroll offset is applied only when there is a description, and it
                    // is posted so it runs after the dialog has been laid out.
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0 && description != null) {
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch for trackInfoItem. A live stream uses
            // StreamInfoTask unless its uri is lastBadHtml, in which case the info dialog opens at
            // once with empty info. An asset uses AssetInfoTask on the opened file, and anything
            // else uses RemoteInfoTask with the uri.
            case DIALOG_PROGRESS: {
                final AudioItem item = trackInfoItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.DownloadListener2 listener = new Radio149542$15(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new Radio149542$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the uri: folder
                                // "music" and uri "a.mp3" give "music/a.mp3", while a null or
                                // empty folder leaves the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending fetch is dropped and
                                // the dialog opens with the item's title and description.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Radio149542$17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, the dialog is removed on a later message, after
                    // onPrepareDialog has returned.
                    if(handler != null) {
                        handler.post(new Runnable() {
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

    /**
     * The three request codes match the CONTEXT_MENU_* group ids numerically, and
     * saveWithPermission and onRequestPermissionsResult map them to ringtone types; the
     * write-settings code identifies the result from the system settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    /**
     * Items handled here set itemAction and return true. The shuffle entries change the mode but
     * leave itemAction false, so the item is still passed to super, as are ids not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean itemAction = false;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemAction = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemAction = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemAction = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio149542.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemAction = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before rebuilding from resources, so refreshList can
                // scroll back to it.
                savePlaylistState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                itemAction = true;
                break;
            case R.id.share: {
                // The share text comes, in order, from the service's now-playing text (plus the
                // uri for a remote item), from the current item of this screen's playlist, or from
                // the app name wrapped in listening_to.
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (body.length() > 0)
                            body += " ";
                        body += item.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    body = buildTrackLabel(playlist.getCurrentItem());
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(share);
                itemAction = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemAction = true;
                break;
        }

        if(!itemAction) {
            if(super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Share is forced into the action bar. The refresh entry is kept only when needRefresh is set,
     * and a refresh request that arrived before the menu existed is replayed now that the item
     * does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshStarted) {
                startRefreshAnim();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions are ignored; any other row starts playing that track.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if(view == null) return;

        switch(view.getId()) {
            // Hands this screen's playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Radio149542.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Radio149542.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio149542.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // When the service is on this playlist, the service moves to the previous track.
            // Otherwise only the playlist's own cursor moves back and the list redraws, with no
            // playback started.
            case R.id.prev:
                if(isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            Radio149542.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio149542.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if(isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Radio149542.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio149542.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE based on the current order, with a toast
            // naming the new state.
            case R.id.indicator_shuffle:
                if(getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist, the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {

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
                break;
        }
    }

    /**
     * Builds the share text for one item. Title "Song" with artist "A" and year "1999" but no
     * album gives "Song (A, 1999)"; a remote item then gets a space and its uri. With no title,
     * the uri alone is used. The label is always wrapped in the listening_to string, even when it
     * is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String info = "";
        if(item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                String label = title;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    String subValue = label;
                    if (hasArtist) {
                        subValue += artist;
                        if (hasAlbum) {
                            subValue += ", " + album;
                            if (hasYear)
                                subValue += ", " + year;
                        } else if (hasYear) {
                            subValue += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            subValue += album;
                            if (hasYear)
                                subValue += ", " + year;
                        } else if (hasYear) {
                            subValue += year;
                        }
                    }
                    label = subValue + ")";
                }
                info = label;
                if (item.isRemote()) {
                    if (info.length() > 0)
                        info += " ";
                    info += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Entries use their group id to name the action and their item id to carry the row position,
     * which onContextItemSelected reads back. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(ITEM_LIVE_TRACK_INFO_AVAILABLE, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }



    private static final int ITEM_CACHE = 11;
    private static final int ITEM_CACHE_QUEUE = 12;
    private static final int ITEM_CACHE_CANCEL = 13;
    private static final int ITEM_PLAY = 14;
    private static final int ITEM_QUEUE_PLAY = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_CLEAR_PLAYBACK = 18;
    private static final int ITEM_UNCACHE = 19;
    private static final int ITEM_LIVE_TRACK_INFO_AVAILABLE = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * The item id holds the row position, so an id of -1 marks a menu item that is not one of this
     * screen's, and it goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if(position == -1) return super.onContextItemSelected(menuItem);
        switch(menuItem.getGroupId()) {
            // Write-settings access is checked first; only with it granted does saveWithPermission
            // go on to the storage permission.
            case CONTEXT_MENU_RINGTONE:
                if(ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_RINGTONE, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if(notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if(alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_ALARM, position);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_ALARM, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if(shareAllowed) {
                    Intent share = null;
                    if(playlist != null) {

                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            String body = buildTrackLabel(item);
                            if(body.length() == 0) {
                                body = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(Radio149542.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio149542.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Pause and stop act only on the service's current track of this same playlist; for
            // any other row nothing is sent.
            case ITEM_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            case ITEM_STOP: {
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            case ITEM_PLAY:
            case ITEM_QUEUE_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Starts a download that plays the track when it completes. The play intent carries
            // the track index, the playlist id, the manager's prefs name, the title and a
            // PendingIntent that reloads the playlist JSON. Each PendingIntent gets its own
            // RequestCodes.next() value so the two do not replace each other. Without a bound
            // cache service, a DOWNLOAD intent with AUTOPLAY true is sent instead.
            case ITEM_CACHE: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            int intentRequest = RequestCodes.next();
                            Playlist useList = playlist;
                            String itemName = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                            if(useList != null) {
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", useList.id);
                            }

                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio149542_PlaylistManager.getPrefsName());
                            if (itemName != null && !itemName.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", itemName);
                            }
                            Intent loadIntent = Radio149542_PlaylistManager.createLoadIntent(this, "Radio149542_playlist.json");
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));
                            PendingIntent playPending = PendingIntent.getService(this, intentRequest, playIntent, 0);
                            if (playPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, playPending);

                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            // Queues a download of the track without playing it afterwards; live streams and items
            // that cannot be downloaded are skipped.
            case ITEM_CACHE_QUEUE:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case ITEM_LIVE_TRACK_INFO_AVAILABLE:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Setting the item before showDialog matters: preparing DIALOG_PROGRESS
                        // reads trackInfoItem to start the fetch.
                        trackInfoItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Removes the track's cached copy, through the bound service if there is one, or else
            // with a DELETE intent.
            case ITEM_UNCACHE:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case ITEM_CACHE_CANCEL:
                if(audioCacheService != null && playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Resets the track's saved progress to 0. For the service's current track on this
            // playlist, the service's playback is reset as well. The list is redrawn only if
            // something changed.
            case ITEM_CLEAR_PLAYBACK: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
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
     * The second argument is the playlist position. Without storage permission it shows a
     * rationale dialog or asks the system directly, and the flow resumes in
     * onRequestPermissionsResult with the pending values. With permission granted, the request
     * code picks the ringtone type, setRingtone runs, and the pending values are cleared.
     */
    private void saveWithPermission(int requestCode, int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed, so the dialog uses whatever request is pending at that
                                // moment.
                                ActivityCompat.requestPermissions(Radio149542.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio149542.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
            return;
        }

        switch(requestCode) {
            case REQUEST_CODE_RINGTONE:
                setRingtone(requestType, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                setRingtone(requestType, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                setRingtone(requestType, RINGTONE_TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;

    }

    /**
     * Stores the pending request and explains why access is needed. Accepting opens the system
     * write-settings screen for this package, and onActivityResult then resumes through
     * saveWithPermission; declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);

    }

    /**
     * Callers' listeners tell the buttons apart by their DialogInterface.BUTTON_* constant, and
     * cancelling the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener)
                .setOnCancelListener(cancelListener).b().show();
    }

    /**
     * Before API level 23 there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(Radio149542.this)
                : true;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, and a phone radio when the type is the ringtone; each failure shows its own
     * toast. Only then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(final int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(Radio149542.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if(playlist != null) {
            AudioItem selected = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    Toast.makeText(Radio149542.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if(!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(Radio149542.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Radio149542.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", selected);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(Radio149542.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio149542.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    // Shows the refresh progress now, or once the refresh menu item exists.
    private void startRefreshAnim() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshStarted = false;
        }
        else {
            refreshStarted = true;
        }
    }
    private void stopRefreshAnim() {
        // The pending flag is cleared even when the menu item does not exist yet, so
        // onCreateOptionsMenu will not replay a finished refresh.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        refreshStarted = false;
    }

    /**
     * Ringtones need a phone radio; a device reporting PHONE_TYPE_NONE has none, so the ringtone
     * entry and the ringtone save are refused.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
         if (telephonyManager == null) { //could not determine so allow to try
             return true;
        } else {
            return !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
         }

    }

    /**
     * Null or empty text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    void showToast(String text) {
        if(text == null || text.length() == 0)
            return;
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Sets the order on this screen's playlist and on the service's, which may be the same object,
     * and stores its name as PLAYLIST_MODE in getPrefs. A toast appears only when a message is
     * given; menu callers pass null.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if(playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist mediaPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (mediaPlaylist != null) {
            mediaPlaylist.playbackOrder = playbackOrder;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and on this screen's playlist, then stores its name as
     * REPEAT_MODE; the toast follows the same rule as in setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Coming back from the write-settings screen, a granted permission resumes the pending request
     * through saveWithPermission, which may still ask for storage access; a refusal clears it.
     * super is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    saveWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * A granted storage permission sets the ringtone for the stored position with the type that
     * matches the request code. Whatever the outcome, the pending request is cleared afterwards,
     * and unknown codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * The manager saves whichever playlist it holds as current, so this screen's playlist is
     * registered first and the SAVE request is sent afterwards.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.action.SAVE", null, this, Radio149542_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149542_playlist.json");
        Radio149542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
