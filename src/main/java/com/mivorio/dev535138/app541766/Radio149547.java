/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloaded copies of the tracks. The playlist either comes from
 * Radio149547_PlaylistManager (LOAD, EXPAND and SAVE intents, answered by PlaylistManagerReceiver
 * broadcasts) or is built straight from resource arrays in onCreate. onStart binds both services
 * and registers three local receivers, and onStop undoes all of it, so service callbacks and
 * broadcasts arrive only between those two calls. A one-shot auto-play request from the launch
 * intent is honoured by whichever of onServiceConnected or refreshList first finds both a playlist
 * and a service. The track-info dialog and the ringtone permission flow keep their progress in
 * fields that survive recreation.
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
 * Acts as the click listener for the play, pause and stop buttons (wired in onCreate) and is
 * handed to PlaylistAdapter in refreshList, so row taps arrive in onItemClick and row long-presses
 * build their menu in onCreateContextMenu.
 */
public class Radio149547 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the Activity-managed dialogs. DIALOG_WAITING_FOR_TRACKINFO starts the
     * metadata fetch from onPrepareDialog, and each fetch path ends by removing it and showing
     * DIALOG_TRACKINFO.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACKINFO = 3;

    private static boolean enabledByDefault = true;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The sound request code (1 ringtone, 2 notification, 3 alarm) remembered while a permission
     * dialog, a runtime permission request or the write-settings screen is outstanding. -1 means
     * nothing is pending, and every outcome sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is absent, saved
     * under "StatusText" and compared with the no_track string when deciding whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Playlist index paired with pendingRequestCode. onRequestPermissionsResult reads it to know
     * which item to use, because the permission result carries only the request code.
     */
    private int pendingRequestIndex = -1;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most controls do nothing
     * while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before each bindService call and stops onStart from binding a second
     * time while a bind is still in flight. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Bound in onStart. While it is null, download and delete requests fall back to intents sent
     * to AudioCacheService, and cancelling a download is not possible.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Feature switches for the long-press menu. Each one both decides whether its entry is added
     * in onCreateContextMenu and is checked again in onContextItemSelected before the action runs.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist must be built or loaded through the playlist manager rather than
     * straight from resources. It gates saving in onStop and reloading in onRestart, and it is
     * kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once service and playlist are both ready. It is set only on a fresh
     * launch that did not come from a notification, and it is cleared after its first chance to
     * run.
     */
    private boolean autoPlayFirst;
    private PlaylistLoadTask cacheRequest;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * refreshActionNeeded keeps the refresh item in the options menu. progressActionPending
     * records a start of the refresh animation that was asked for before that menu item existed,
     * so onCreateOptionsMenu can repeat it.
     */
    private boolean refreshActionNeeded;
    private boolean progressActionPending;
    /**
     * Set true when a non-configuration instance is being retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    private CacheSyncTask cacheTask;
    private ImageButton stopButton;
    /**
     * Tint for the control icons and text, recomputed by applyToolbarTheme from the toolbar theme
     * or from the swatch overlay colour.
     */
    private int iconColor = 0xdfffffff;
    private int textColor = 0xdfffffff;
    private boolean shareActionVisible = true;

    private boolean timeBlinkState; // toggled by the blinker to show or hide the play time

    /**
     * Content of the track-info dialog. It is filled by setShoutcastTrackInfo or by the tag
     * callback in onPrepareDialog, read by onPrepareDialog, and saved and restored under matching
     * keys so an open dialog survives rotation. Artist, album and year are non-empty only after a
     * tag read of a local or remote file.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched. A non-null value in the saved state makes onCreate
     * treat the info dialog as pending, and each fetch path sets it back to null when done.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the waiting dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live-stream URI by isNewBadHtml, and saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so it is tied to that thread's looper. Background
     * fetch callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch extra "AutoPlayTrack", read only when there is no saved state so
     * a rotation does not start playback again. -1 means no request.
     */
    private int autoPlayTrack = -1;

    /**
     * The activity's playlist. When the service already holds the same playlist,
     * onServiceConnected replaces this reference with the service's instance so both share one
     * current index and state.
     */
    private Playlist playlist;

    /**
     * True while the info dialog should be shown. onCreate uses it to pass a max age of 0 instead
     * of one day to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Static, so one checker is shared by every instance and is used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId. It is then passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeColor = -1;

    /**
     * Each tick flips the time view between visible and invisible. startBlinking runs it while
     * playback of this playlist is paused, and stopBlinking halts it and forces the view visible
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is cached only after setTimeText or updatePlaybackUi has looked it up, so
            // until then a tick does nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Connection for AudioService. On connect it syncs the controls, reconciles the activity's
     * playlist with the service's, and then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef holder. Its get() result is checked
            // for null below before the playlist merge is attempted.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi does nothing unless the service is already on this playlist, so a
            // service busy with another list leaves the controls untouched.
            updatePlaybackUi();
            // A service that is already paused on this playlist when the activity binds starts the
            // time blinking straight away, matching the Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciling the two playlists. If the service holds a non-empty list that is the
            // same playlist, the activity adopts the service's object. If the service list is null
            // or empty, the activity's list is handed to the service. If the service holds a
            // different non-empty playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // so the adapter is pointed at that same object and the highlighted row
                    // matches what is playing.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Auto-play is switched off whenever the list is handed over, so only the
                    // explicit requests below or a user action start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the play-first request. Both
                // requests are cleared so they run at most once per launch.
                // As in refreshList, playback starts only if the service is stopped, or is paused
                // on a different playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index from the launch intent is handled first.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The play-first flag is cleared along with the explicit track, so the later
                    // refreshList call cannot start track 0 after this track has been chosen.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps pointing at the old object until
            // onDestroy, and a later playTrack sees serviceBound false and binds again.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Each connect names the cache files and starts a fresh
     * CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The active cache file is set and a load of this activity's cache file is requested
            // before the sync task starts reading cache entries.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149547_cache.dat");
            // A new task is made on every connect because an AsyncTask can run only once. The
            // activity field is set before execute because doInBackground reads the activity's
            // playlist and services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio149547.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the bound flag and cacheRequest are reset. audioCacheService still refers to
            // the disconnected service.
            cacheRequest = null;
        }

    };

    /**
     * Polls the service position once a second while playing. Each run reschedules itself only if
     * the service reports playing, so the loop ends on its own after pause or stop. A position of
     * -1 means no position is known and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // Example: position 75000 is formatted by TimeFormatter and the seek bar moves to
                // 75000. Position -1 also reaches the seek bar but shows "0:00" as text.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // The next run is posted on the seek bar's queue when a seek bar exists, otherwise
                // on the time view's queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                // setTimeText has just tried to look up and cache the time view, and that cached
                // view is what the reschedule below posts on.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Background pass that keeps AudioCacheService entries in step with the files on disk and with
     * the service's playback state. It reports whether any entry changed, so the list is redrawn
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio149547 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Set whenever an entry's retained flag or status is rewritten. The Boolean result of
            // this flag decides in onPostExecute whether the adapter is notified.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass. Queued downloads are started only when the device reports a
                // connection.
                boolean connected = NetworkState.isConnected();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service is on another playlist, an empty placeholder item stands in
                    // for the current item. The checks below also require playingThis before
                    // treating any row as the one playing.
                    boolean playingThis = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlayingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancel check lets onStop, which cancels this task, end a long pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Invariant kept here: an entry stays retained only while its
                                // cached file exists. A retained entry whose file is gone loses
                                // the flag.
                                if (cacheItem.retained) {
                                    // A retained entry stays retained only with its file present.
                                    boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet retained is promoted to
                                    // retained if its file exists, or reset to NONE if it does
                                    // not. Either branch counts as a change.
                                    boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state used from here on was read from the entry object
                                // fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when online, and only for
                                // downloadable items that are not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlaying)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is a leftover from
                                    // earlier playback, so it is marked STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingThis && isPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    service = activity.audioCacheService;
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    // In any other service state the current item's cache status
                                    // is left as it is and the loop moves on.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file-presence rules run. No downloads
                    // start and no playback statuses are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A retained entry with its file present needs no change, and
                                // continue skips setting the changed flag.
                                if (cacheItem.retained) {
                                    boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemRetained(uri, false);
                                }
                                else {
                                    // Only DOWNLOADED entries are reconciled in this branch. Other
                                    // states are skipped without counting as a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.audioCacheService.setItemRetained(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The task is untyped, so the flag is returned boxed and cast back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled in onStop does not touch the list even if it has already finished
            // its background work.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999",
     * remote → "Song (A, 1999) " followed by the URI. With an empty title the URI alone is used,
     * whether or not the item is remote. The result is always passed through the listening_to
     * format string.
     */
    private String getDescription(final AudioItem item) {
        String description = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                description = title;
                // The parentheses are added only if at least one of artist, album and year is
                // present. Fields are joined with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Remote items also carry their URI so the receiver of the share can open the
                // stream, separated from the title part by one space.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // A null item still reaches the format call with an empty description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a ringtone, notification or alarm sound after making sure external storage may be
     * written. It records the request first, then either asks for WRITE_EXTERNAL_STORAGE (with a
     * rationale dialog if the system advises one) or, if already granted, acts at once. The
     * permission answer comes back in onRequestPermissionsResult with the same request code.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the grant this method only asks for it and returns. The actual work happens in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is advised, the request is made only after the user accepts the
            // dialog. The dialog reuses pendingRequestCode, so the code that reaches
            // onRequestPermissionsResult is still 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Positive button: request the permission using the stored
                                    // code. The pending index is kept for the permission result.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(Radio149547.this, new String[]{permission}, pendingRequestCode);
                                        break;
                                    }
                                    // Negative button or any other button code drops the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else {
                // No rationale advised: request directly, using the requestCode argument, which
                // equals pendingRequestCode.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            // The pending fields stay set here because onRequestPermissionsResult needs the index.
            return;
        }
        // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
        // other code does nothing and is just cleared.
        switch (requestCode) {
            case 1:
                setRingtoneOfItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfItem(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // After acting straight away the request is complete, so both pending fields go back to
        // -1.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.action.LOAD", null, this, Radio149547_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149547_playlist.json");
        // Callers pass 86400000 ms, which is 24 hours, or 0 when the info dialog is open or
        // pending in onCreate.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completion path for live-stream metadata. The task and pending item are cleared at once, and
     * the dialog swap is posted to the handler: remove the waiting dialog, fill the fields, reset
     * the scroll and show the info dialog.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        metadataTask = null;
        pendingItem = null;
        // Removing and showing dialogs must happen on the activity's thread, so the work is posted
        // through the handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio149547.this.removeDialog(DIALOG_WAITING_FOR_TRACKINFO);
                    setShoutcastTrackInfo(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio149547.this.showDialog(DIALOG_TRACKINFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info-dialog fields for a stream. The title gets the current song after a blank
     * line. Example: item "Station", song "Tune" → "Station", newline, newline, "Tune". The stats
     * block holds status, listeners, peak, max and bitrate, one per line.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        String shoutcastInfo;
        // The empty ShoutcastInfo is compared by identity, so the empty instance, like null, gives
        // only the item's title and description.
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // An empty song title leaves the item title on its own.
            trackInfoTitle = shoutcast.getSongTitle().length() > 0
                    ? item.title + nl + nl + shoutcast.getSongTitle()
                    : item.title;
            // A non-zero status shows the online string. Zero shows offline.
            shoutcastInfo = getString(shoutcast.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    nl + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) +
                    nl + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                    nl + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                    nl + getString(R.string.metadata_bitrate, shoutcast.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared so onPrepareDialog hides those rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a support-library AlertDialog with the given text, click listener and cancel listener.
     * The callers' listeners treat only the positive button as consent, and a cancel clears the
     * pending request.
     */
    private void showPermissionDialog(final String requestText,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(requestText)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * True for a non-null string that differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog shows a live stream with a null URI using empty stream info.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The cache service turns the stored file name into a path. The check gives false while the
     * cache service is not bound or the name is null or empty, and the sync task treats false as a
     * missing file.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Shows exactly one of play and pause. The buttons are looked up once and cached.
     */
    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playing and the service is on this playlist. Playback of
        // another list leaves the play button visible here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored in statusText even when no title view exists, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String description) {
        statusText = description;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    /**
     * Sets shuffle or sequential order on the activity's playlist and on the service's playlist
     * (which may be the same object), stores the enum name under PLAYLIST_MODE, and shows the
     * message if one is given.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        // The service's list is updated as well because it may be a different instance when the
        // service holds another copy of this playlist.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playbackOrder = playbackOrder;
        }
        final SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                // The enum name is stored so it can be read back with valueOf. commit writes
                // synchronously before returning.
                ed.putString("PLAYLIST_MODE", playbackOrder.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for the repeat mode, stored under REPEAT_MODE. Note that
     * both playlist broadcasts in PlaylistManagerReceiver reset a newly loaded playlist's repeat
     * mode to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, while the activity's playlist gets it
            // through the field.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast. It is created lazily with empty text and then gets each new message, so
     * quick repeated toggles show one toast instead of several.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Used on API 23 and above when the app may not yet write system settings. On consent it opens
     * the system write-settings screen for this package with request code 50. onActivityResult
     * checks the permission again and continues through setSoundWithPermission with the stored
     * request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        String requestText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package: URI opens the settings page for this app directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                // Request code 50 is what onActivityResult matches to resume the
                                // pending sound request.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service holds a different playlist, nothing is handed over. If it holds none,
     * the new list is given to it as is.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svclist = audioService.getPlaylist();
            if (svclist != null) {
                Playlist.prepare();
                // If the service list matches the activity's current list, the index remapping is
                // skipped. Otherwise the service list must at least be the same playlist as the
                // new one.
                if (!svclist.matches(playlist)) {
                    // The service is playing some other playlist, so its state is left alone.
                    if (!svclist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current item may differ from the one the manager thinks is current
                    int svcIndex = svclist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is the service's
                    // current item. Otherwise that item is searched for in the new list, first as
                    // an object and then by URI. Example: the service is on item X at old index 4,
                    // and X sits at 2 in the new list, so the new current index is 2.
                    if (svcIndex == -1 || !AudioItem.areSame(svclist.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            svcIndex = newPlaylist.indexOf(svcItem);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        }
                        else {
                            svcIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                // The service's playback state is copied whenever it had a playlist, so the
                // adapter can show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The activity's playlist is passed here by both callers, so after this the service
            // and activity share one object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Row tap. Negative positions, which the adapter may report for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Only non-negative positions reach playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control buttons. Play, pause and stop are sent to the service as intents built
     * from its own action strings. Previous and next go through the service only when it holds
     * this playlist, and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and asks it to play the current index, or 0 when
        // there is no playlist. This needs a bound service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index sent here is the playlist's current one, so after a previous or next
                // without playback the moved selection is what starts.
                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop affect whatever the service is playing, even another playlist.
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
            // isPlayingThisPlaylist also guarantees audioService is non-null for the intent below.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Not playing this list: only the current index moves back and the list is
                // redrawn. Nothing starts playing.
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
            // Toggles between SEQUENTIAL and SHUFFLE and saves the result through
            // setPlaybackOrder.
            Playlist.PlaybackOrder newOrder = getPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL ? Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL;
            setPlaybackOrder(newOrder,
                             newOrder == Playlist.PlaybackOrder.SHUFFLE ? getString(R.string.audio_shuffle_is_on) :
                                                                         getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the cycle starts from
            // OFF.
            Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * telephony for ringtones. Only then does it ask SetRingtoneService to apply the item with its
     * folder and type, and each failed check shows its own toast.
     */
    private void setRingtoneOfItem(final int index, final int type) {
        String storageState = Environment.getExternalStorageState();
        // The mount check comes first, so the storage error is shown even when the index is
        // invalid.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // cannot set a live stream as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // devices without telephony cannot use ringtones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, playlist folder and RingtoneManager type all go in the intent.
                    // Replies come as RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver
                    // listens for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    // Reached when the index is out of range or there is no item at it.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. The callers pass only the three
     * supported types.
     */
    private String getRingtoneTypeLabel(int type) {
        final int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Any other type is an error in the caller and throws rather than showing a blank
                // label.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Selects a track and asks the service to play it, binding first if needed. It acts only when
     * the adapter has an item at the index and a service object exists. Otherwise only the local
     * current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local playlist's index is moved even when playback cannot start.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter and its item are checked because the index comes from menus and launch
        // extras as well as from row taps.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi set the now-playing
            // title again, because it sets the title only when no view is cached.
            trackTitleView = null;
            // After a disconnect the flag is false while the old service object remains. The
            // activity then binds again with the same play intent, and onServiceConnected
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A skeleton playlist with the same path, source, id and order as onCreate's
     * resource path is placed in the manager before the intent is sent. The PLAYLIST_EXPANDED
     * broadcast delivers the result and stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149547_PlaylistManager.class);
        // Repeat is OFF and the id is the class name, matching the playlist built in onCreate, so
        // isSamePlaylist comparisons between the two agree.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149547/radio_playlist_541766_535138_149547";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The skeleton goes into the manager's static current playlist before the service starts.
        Radio149547_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource array ids tell the manager where files, titles, descriptions and track
        // types come from.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149547_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149547_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149547_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149547_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149547_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet, this only sets progressActionPending and the animation
        // starts in onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll row, and then gives the
     * one-shot auto-play requests their chance.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its playlist, which keeps the same
        // adapter attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149547));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position comes from this activity's own preferences, written by saveListPosition.
        // Default row is 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // An auto-play request is honoured only if the service is stopped, or is paused on a
        // different playlist. Otherwise the request is dropped and the service is left as it is.
        // Both requests are cleared in either case, so they fire at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaylistMatches)) {
                    // If a different playlist is paused, the auto-playing track takes precedence.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no play-first request there is nothing to do. autoPlayFirst is already
                // false, so returning skips nothing.
                if (!autoPlayFirst) {
                    return;
                }
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaylistMatches)) {
                    // If a different playlist is paused, play the first track of this one.
                    playTrack(0);
                }
            }
            // Reached after either branch, so the play-first request is dropped once an explicit
            // track has been handled.
            autoPlayFirst = false;
        }
    }

    /**
     * Shared preference file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order comes from the activity's playlist if one exists, otherwise from the service,
     * otherwise SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistOrder() {
        Playlist.PlaybackOrder order = null;
        if (order == null)  {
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
     * Saves the first fully visible row, and with a playlist also its playback state and current
     * index, to this activity's preferences. refreshList reads back the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible (for example an empty list), stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stopping the blinker could leave the time hidden mid-cycle, so the view is made visible
     * again. This happens only once the view is cached.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar (looking it up if needed) and the time text, used when playback stops.
     */
    private void resetTimeDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a refresh menu item the animation helper is applied to it at once. Without one the
     * request is remembered in progressActionPending, which onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        // The flag is also saved in the instance state, so a recreated activity resumes the
        // animation once its menu is built.
        progressActionPending = pending;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Syncs the title, time and play/pause buttons with the service, but only when the service
     * holds this playlist. Otherwise it does nothing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Without a current track the time reads "0:00" and the title is left as it is.
            if (audioService.hasTrack()) {
                // The title is set only when no title view is cached. playTrack and onStop clear
                // the cache to force it, and setTrackTitle then caches the view again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // One progress update is scheduled, and progressUpdater keeps itself going while
                // playback lasts.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the time view up lazily because the controls are inflated from a stub and may be
     * absent.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Saves the playlist to the JSON file through the manager. The playlist is stored as the
     * manager's current playlist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.action.SAVE", null, this, Radio149547_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149547_playlist.json");
        // The manager writes whatever is stored here, so this must come before startService.
        Radio149547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a row's long-press menu. The row index becomes each entry's item id, so
     * onContextItemSelected reads it back with getItemId, and the group id picks the action: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuItemId) {
        // Invalid indices get no entries at all.
        if (playlist != null && playlist.isValidIndex(menuItemId)) {
            AudioItem item = playlist.getItem(menuItemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only for rows that resolve to an item.
                menu.add(6, menuItemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the refusal in setRingtoneOfItem.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, menuItemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, menuItemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, menuItemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, menuItemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149547_activity_title);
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
        // Class names of possible parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, the sound flow continues with the storage permission step. Otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must be set. Cancelling or pressing the negative button in the
                // write-settings dialog would already have reset them.
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        // super runs for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs a long-press action. The item id is the row index, and the group id selects the action.
     * Any listed group returns true even when its guard fails, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a row index, so the item belongs to a menu this activity did not build.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Info: remembers the item and shows the waiting dialog. onPrepareDialog then starts
            // the matching metadata fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        pendingItem = selected;
                        // showDialog calls onPrepareDialog, which reads pendingItem, so the field
                        // must be set first.
                        showDialog(DIALOG_WAITING_FOR_TRACKINFO);
                    }
                }
                break;
            }
            // Sound entries: first make sure system settings may be written, then go through the
            // storage permission step. The code passed (1, 2 or 3) travels through both steps.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            }
            // Share: sends the item's description as plain text. An item that cannot be resolved
            // shows a toast instead.
            case 4: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String description = getDescription(selected);
                            if (description.length() == 0) {
                                // Fallback text names the app.
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Download and then play. A PendingIntent that plays this row through AudioService is
            // handed to the download, to be fired once the file is ready.
            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntents for equal intents with the same request code would
                        // otherwise share one instance.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", list.id);
                        }
                        // The play intent also carries the playlist id, the manager's action
                        // prefix, an optional title and a nested PendingIntent that reloads the
                        // playlist from its JSON file.
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149547_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio149547_PlaylistManager.createLoadIntent(this, "Radio149547_playlist.json");
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null PendingIntent aborts before any download starts.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same play intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selected.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        // Reaches the analytics lookups after the switch.
                        trackEvent = true;
                    }
                }
                break;
            }
            // Plain download with no auto-play, again through the bound service if there is one.
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Returns right away, so the analytics lookups after the switch are
                            // skipped.
                            audioCacheService.download(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service, as there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            }
            // Both play groups start the row through playTrack.
            case 14:
            case 15: {
                playTrack(itemId);
                trackEvent = true;
                break;
            }
            // Pause and stop act only when the row is the current item of this playlist on the
            // service.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            // Same guard as pause, sending the stop action instead.
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            // Reset position: the current row on the service also resets playback. Any row with a
            // bound cache service gets its stored progress set to 0. The list is redrawn after
            // either change.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current row, progress is cleared only when the cache service is
                    // bound. For other rows, the cache service is required.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Returns true only after a redraw. Otherwise execution falls through to the
                    // final return true.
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
            // Delete the cached copy, directly through the bound service or through a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only play and download-then-play set this.
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Handled groups report true even if their guards stopped the action.
        return true;
    }

    /**
     * Sets up the activity in order: controls from a stub, button listeners, list, saved state,
     * launch-intent requests, then the playlist. The playlist is loaded or built here only when
     * the manager is idle. If the manager is busy, its broadcast will deliver the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio149547_activity_title);

        // The control bar is inflated from a stub with the radio layout.
        ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.radio_controls);
            mediaControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (mediaControlsStub.inflate() == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached here so updatePlayButtons can reuse them.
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

        // The layout is expected to contain the recycler, as it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance from AppInfo.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores the info-dialog content, the now-playing text and the menu flags. A saved
        // pendingItem means a fetch was running, so the info dialog counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The waiting dialog is restored by the Activity's dialog handling, and
            // onPrepareDialog then restarts the fetch for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            // Restored so onCreateOptionsMenu keeps or removes the refresh item and resumes its
            // animation as before recreation.
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent startIntent = getIntent();
        boolean fromNotification;
        if (startIntent != null) {
            // The launch track is taken only on a fresh start. After recreation it is -1 so
            // playback is not started again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher gives true, and a launch with
        // "fromNotification" true or any recreation gives false.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // Only when the manager is idle is the playlist requested here.
        if (!Radio149547_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149547_track_types, R.array.Radio149547_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // With the info dialog open or pending the max age is 0. Otherwise it is 86400000
                // ms, which is 24 hours.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149547/radio_playlist_541766_535138_149547";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio149547_track_files,
                        R.array.Radio149547_track_titles,
                        R.array.Radio149547_track_descriptions,
                        R.array.Radio149547_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playbackOrder = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // Manager busy: the expandable flags are computed only on a fresh start, as recreation
            // restored them above.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio149547_track_types, R.array.Radio149547_track_files);
            }
            // An expansion in progress resumes the refresh animation, which runs until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (Radio149547_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the same content ad again.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // A null display leaves the rotation at -1.
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. defaultColor -1 means "use
     * the toolbar theme's text colour", and any other value is used as the tint directly.
     * textColor is derived from the theme's secondary text colour, with iconColor passed as its
     * default.
     */
    private void applyToolbarTheme(int defaultColor) {
        // If the theme attribute does not resolve (id 0), iconColor keeps its previous value.
        if (defaultColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            iconColor = defaultColor;
        }
        // textColor starts equal to iconColor and is replaced only when the toolbar theme
        // resolves.
        textColor = iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }
        // The views are looked up fresh each time because this method runs again when the toolbar
        // swatch arrives.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the two dialogs. The Activity caches each one until removeDialog is called, so
     * content is filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Either closing the dialog or cancelling it clears
                                // showingTrackInfo, so the dialog is not treated as open after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            }
            // Indeterminate wait dialog. Cancelling it stops the fetch.
            case DIALOG_WAITING_FOR_TRACKINFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog, which stays
                        // cached.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Radio149547.this.removeDialog(DIALOG_WAITING_FOR_TRACKINFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. Share is pinned to the bar or removed, and refresh is kept only
     * when refreshActionNeeded. A refresh animation asked for before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareActionVisible keeps the share item always on the bar with its icon.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The item reference is kept so the start and stop helpers can reach it later.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation now finds the item and clears progressActionPending.
            if (progressActionPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata fetch and the blinker, then drops the references the dialog and service
     * callbacks use.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingItem = null;
        // Bindings are released in onStop. This only clears the reference.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. Items that set handled return true, and the rest go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll row first, so refreshList restores it after the expanded
            // list arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist and apply their mode without a toast.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            // Share text for the overflow item: the service's now-playing text (unless it is the
            // no_track string) plus the URI of a remote current item. Without a current service
            // track it uses the local playlist's current item. The app name is the last fallback.
            case R.id.share: {
                String description = "";
                // The service may be playing another playlist, and its track is still what gets
                // shared.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentTitle);
                    }

                    // Remote items add their URI after a space. Example: "listening to Tune"
                    // followed by a space and the stream URI.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Falls back to the local selection only when a current index is set.
                    description = getDescription(playlist.getCurrentItem());
                }
                // An empty text is replaced by a line naming the app.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaybackOrder(newOrder, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SHUFFLE;
                setPlaybackOrder(newOrder, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // Reports true for handled items. Everything else is left to super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs before each show. The info dialog copies the trackInfo fields into its
     * views and hides empty sections. The waiting dialog starts the fetch that fits pendingItem: a
     * stream query for live streams, a tag read from an asset file descriptor for assets, and a
     * URI-based tag read for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO: {
                // Content is written only while the dialog is meant to be open and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    int visibility;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream stats, description) follows the
                    // same rule: heading, divider line and text are shown together when the value
                    // is non-empty, and hidden with GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visibility);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visibility);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(visibility);
                        }
                    }
                    View infoHeading = trackInfoView.findViewById(R.id.album_heading);
                    View infoLine = trackInfoView.findViewById(R.id.album_line);
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (infoHeading != null) {
                            infoHeading.setVisibility(visibility);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(visibility);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (infoHeading != null) {
                            infoHeading.setVisibility(visibility);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(visibility);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(visibility);
                        }
                    }

                    // The album variables are reused for the year, stream and description
                    // sections.
                    infoHeading = trackInfoView.findViewById(R.id.year_heading);
                    infoLine = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (infoHeading != null) {
                            infoHeading.setVisibility(visibility);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(visibility);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (infoHeading != null) {
                            infoHeading.setVisibility(visibility);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(visibility);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(visibility);
                        }
                    }

                    infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (infoHeading != null) {
                            infoHeading.setVisibility(visibility);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(visibility);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(visibility);
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (infoHeading != null) {
                            infoHeading.setVisibility(visibility);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(visibility);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(visibility);
                        }
                    }

                    infoHeading = trackInfoView.findViewById(R.id.description_heading);
                    infoLine = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (infoHeading != null) {
                            infoHeading.setVisibility(visibility);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(visibility);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(visibility);
                            // The scroll is restored only when a description is shown. Posting it
                            // lets the scroll view lay out its content before scrolling to the
                            // saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY is read when the post runs, after onCreate or
                                // fetchTrackInfo has set it.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        visibility = View.GONE;
                        if (infoHeading != null) {
                            infoHeading.setVisibility(visibility);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(visibility);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(visibility);
                        }
                    }
                }
                break;
            }
            // Starts the fetch for pendingItem. Without an item, for example when the dialog is
            // prepared again after a fetch finished, the dialog is removed through a post.
            case DIALOG_WAITING_FOR_TRACKINFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams do not go through the tag reader.
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadHtml is not queried again. The dialog opens
                        // with empty stream info.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // The listener receives this activity and the item. The task is stored
                            // so cancelling or destroying the activity can stop it.
                            StreamInfoTask.DownloadListener2 shoutcastListener = new Radio149547$15(this, item);
                            StreamInfoTask infoTask = new StreamInfoTask(shoutcastListener);
                            metadataTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                        else {
                            // fetchTrackInfo clears the task and pending item and posts the dialog
                            // swap.
                            fetchTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    // Local and remote files share one callback that reads artist, album and year
                    // from the tag result.
                    pendingItem = item;
                    // Clears the fetch state and posts the dialog change through the handler, so
                    // the dialogs change on the activity's thread.
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Without tags (null info) the fields stay empty and are hidden.
                            final String artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                            // Cleared before the post so a recreation in between does not restart
                            // the fetch.
                            metadataTask = null;
                            pendingItem = null;
                            // removeDialog drops the cached waiting dialog, so the next info
                            // request builds and prepares it afresh.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio149547.this.removeDialog(DIALOG_WAITING_FOR_TRACKINFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio149547.this.showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the APK by path. Remote and other items are read by
                    // URI.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(trackInfoListener);
                        metadataTask = infoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and URI "a.mp3" → "radio/a.mp3". A null or
                            // empty folder uses the URI alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing or stored compressed.
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // On failure the dialog still opens with just the title and
                            // description and empty tag fields.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio149547.this.removeDialog(DIALOG_WAITING_FOR_TRACKINFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        showingTrackInfo = true;
                                        Radio149547.this.showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Default path: the URI is handed to the remote tag reader.
                    RemoteInfoTask infoTask = new RemoteInfoTask(trackInfoListener);
                    metadataTask = infoTask;
                    infoTask.execute(new String[]{item.uri});
                }
                else {
                    // Posting keeps the removal out of the prepare call that is still running for
                    // this dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio149547.this.removeDialog(DIALOG_WAITING_FOR_TRACKINFO);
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
     * Answer to the storage permission request. Codes 1 to 3 match setSoundWithPermission, and a
     * grant applies the stored index with the matching type. A denial just drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which happens when the request is interrupted, counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * For expandable playlists, resumes whatever the manager has done while the activity was
     * stopped: an expanded list is expanded again, and a saved one is loaded with a 24-hour max
     * age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // The status comes from the manager, so a save started in onStop is seen here.
            PlaylistStatus status = Radio149547_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Loading with the 24-hour age matches the onCreate path when no info dialog is
                // pending.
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
     * Records that the activity is being recreated with a retained instance. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the pending fetch, the menu flags and the now-playing text.
     * onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running fetch is saved, and its presence tells onCreate that the dialog is
        // pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is shown.
        // Otherwise nothing is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * a repeated start cannot register twice. onStop releases all of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start so a change made elsewhere takes effect.
        playbackSource = PodcastPreferences.getPlayerType(this);
        // The START action with player type 3 binds the service and, because of BIND_AUTO_CREATE,
        // creates it if needed. onServiceConnected does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // cacheConnection starts the cache sync task each time it connects.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts are local, so only LocalBroadcastManager senders in this process
        // reach these receivers.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Right after binding the service is usually not connected yet, so this call does nothing
        // until onServiceConnected repeats it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is busy, because a running expansion saves on its own.
        if (playlistExpandable && !Radio149547_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling here also keeps onPostExecute from redrawing a list that is no longer shown.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only an established binding is unbound. A bind still in flight leaves serviceBinding
        // set.
        if (serviceBound) {
            unbindService(audioConnection);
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
        // Forgetting these views makes the next update look them up again and reset the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressActionPending, so the animation is not resumed by a menu built while
        // stopped.
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar swatch to the control bar background and passes the overlay colour to
     * applyToolbarTheme, where -1 falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int overlayColor) {
        // -1 means no swatch colour, so the bar background is left unchanged.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout contentLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (contentLayout != null) {
                contentLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even without a swatch, so an overlay colour alone still retints the controls.
        applyToolbarTheme(overlayColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the activity's
     * playlist, are merged into the service and shown. A missing saved list triggers an expansion,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Loaded from the JSON file: the new list replaces the current one, is merged with the
            // service, shown, saved again, and handed to the service if it was playing this list
            // or had none.
            if ("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous list. A service with no playlist also counts.
                final boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF and the order is kept from the current source, both
                // before the merge.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder order = getPlaylistOrder();
                final Playlist newPlaylist = Radio149547_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // The merge keeps the service's current track position in the new list before
                    // refreshList runs auto-play.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // The list is saved back at once after loading.
                    savePlaylist();
                    // The service gets the new object even if the merge already handed it over.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist makes the time blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved list: build one from the resource arrays.
            if ("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same replacement as PLAYLIST_LOADED, except no save (the expansion already saved)
            // and no UI sync or blinking. The refresh animation stops even when no playlist came
            // back.
            if ("com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder order = getPlaylistOrder();
                final Playlist newPlaylist = Radio149547_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped here and also on an ERROR_EXPANDING status.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR carries a status. The first half of the condition is implied by the
            // second.
            if (!"com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService state changes in the controls. Every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Checked first, so another playlist's events never change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop the blinker, Stopped resets the time
                // and title, and Paused shows play and starts the blinker. The list is redrawn
                // after every state change.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // The title is blanked unless it already shows no_track.
                    case Stopped: {
                        resetTimeDisplay();
                        updatePlayButtons(false);
                        stopBlinking();
                        // statusText rather than the view decides, so the check works when the
                        // title view is not cached.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Blinking marks the paused time until playback resumes or stops.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Redraws rows so the adapter can show the new state of the current track.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0. The seek bar moves only if it is cached, and the
            // time text is updated either way.
            if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Example: 5000 moves the seek bar to 5000 and formats the same value for the
                    // time view.
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text becomes the no_track string.
            if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // While stopped, new text is blanked unless the title already shows no_track,
                    // so a stopped player keeps an empty title.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    // Example: an empty extra shows the no_track string as the title.
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // Only ERROR carries a message, shown in the title slot. TRACK_CHANGED gets no
            // handling here.
            if (!"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                String description = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (description != null) {
                    setTrackTitle(description);
                }
            }
        }
    }
}
