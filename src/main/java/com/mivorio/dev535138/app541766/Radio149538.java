/*
 * Runs a playlist screen for radio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and binds to AudioService for playback and to AudioCacheService for download and
 * cache state. Playback commands go to the service as intents built from its action getters.
 * Receivers registered through LocalBroadcastManager in onStart, and removed in onStop, keep the
 * screen in step with the service. Loading, expanding and saving the playlist go through
 * Radio149538_PlaylistManager intents, and the result comes back through that manager's static
 * current-playlist slot and a broadcast. Per-track actions arrive as context-menu groups or
 * numbered managed dialogs.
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
 * The activity is its own click listener for the transport buttons, and the adapter's item-click
 * and context-menu listener. The adapter hands taps and menu creation back here with a playlist
 * position, and that position becomes the menu item id used in onContextItemSelected.
 */
public class Radio149538 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share or "listening to" text for one item and wraps it in the
     * R.string.listening_to format. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". A remote item then gets a space and its uri appended. An item with an
     * empty title falls back to its uri alone, and a null item formats an empty result.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String year;
        String album;
        String artist;
        String result = "";
        if (audioItem != null) {
            boolean formatIt = false;
            String title = audioItem.title;
            // Artist, album and year are read only when there is a title. An untitled item never
            // shows metadata, even if it has some.
            if (title != null && title.length() > 0) {
                formatIt = true;
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
            } else {
                artist = null;
                album = null;
                year = null;
            }
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (formatIt) {
                String semiCooked = title;
                // The parenthesised suffix is written only when at least one field is present, in
                // the fixed order artist, album, year, separated by ", ". Album and year alone
                // give "Song (Album, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    semiCooked = semiCooked + " (";
                    if (haveArtist) {
                        semiCooked = semiCooked + artist;
                        if (haveAlbum) {
                            semiCooked = semiCooked + ", " + album;
                        }
                        if (haveYear) {
                            semiCooked = semiCooked + ", " + year;
                        }
                    } else if (haveAlbum) {
                        semiCooked = semiCooked + album;
                        if (haveYear) {
                            semiCooked = semiCooked + ", " + year;
                        }
                    } else if (haveYear) {
                        semiCooked = semiCooked + year;
                    }
                    semiCooked = semiCooked + ")";
                }
                // For remote items the uri is appended after the formatted title, so a shared text
                // carries a playable link.
                if (audioItem.isRemote()) {
                    if (semiCooked.length() > 0) {
                        semiCooked = semiCooked + " ";
                    }
                    semiCooked = semiCooked + audioItem.uri;
                }
                result = semiCooked;
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Applies results from Radio149538_PlaylistManager. It swaps in the loaded or expanded
     * playlist, restores the service's current track into it, redraws the list and hands the
     * playlist to the service when the service is not busy with another one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist currentPlaylist;
            boolean updatePlayer;
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity playlist. The service is updated only if it holds nothing or
                // already holds this list, which leaves an unrelated list that is playing alone.
                updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load. The playback order is read through
                // getPlaybackMode while the old playlist is still in place, so shuffle survives
                // the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackMode();
                // The manager returns its result through this static slot rather than in the
                // intent, and a null slot means nothing is applied.
                currentPlaylist = Radio149538_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Order matters here. setCurrentPlaylistState copies the service's current
                    // index into the new list before refreshList binds it to the adapter and
                    // auto-play checks run, and savePlaylist then publishes this same instance
                    // back through the manager's slot.
                    setCurrentPlaylistState(playlist);
                    refreshList();
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this list, the time view starts blinking again,
                    // as it does after a Paused broadcast.
                    if (audioService != null && isActivePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through an expand request; its result arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, without refreshPlaybackUi and without
                // savePlaylist. expandPlaylist already sent SAVE_AFTER_EXPANDING true with its
                // request.
                updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackMode();
                currentPlaylist = Radio149538_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    setCurrentPlaylistState(playlist);
                    refreshList();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when the manager's slot was empty.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be an exact PlaylistStatus name, because valueOf throws on
                // any other string. Of the statuses, only ERROR_EXPANDING has an effect: it stops
                // the spinner that expandPlaylist started.
                String string = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (string != null) {
                    status = PlaylistStatus.valueOf(string);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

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
     * Mirrors AudioService broadcasts into the transport controls, title, seek bar and time text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so another screen's playback does not overwrite this one's controls.
            if (isActivePlaylist()) {
                int progress;
                if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; a missing or unknown value
                    // makes valueOf throw inside the receiver.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: its title is shown, the pause button appears,
                        // blinking stops with the time view left visible, and position resets to 0
                        // and "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again here before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it shows something other than the
                            // no_track text, so that placeholder stays on screen after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        case Playing:
                            // refreshPlaybackUi posts progressUpdater while the service plays,
                            // which starts the once-a-second position updates.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Pausing shows the play button and makes the time view blink through
                            // titleBlinker.
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // recyclerView is set in onCreate. The rows are redrawn after any state change
                    // so each row's play or pause indicator follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra drives both the seek bar and the formatted time; 0
                    // is used when it is absent. The time text updates even when there is no seek
                    // bar.
                    if (seekBar != null) {
                        progress = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        progress = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. A real text arriving while the
                    // service is stopped is blanked instead, unless no_track is already showing,
                    // which matches the Stopped handling above.
                    String text = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title text; a null message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles the cache service's records for every playlist uri with the files on disk and
     * with the service's current track, off the main thread. The caller must set activity before
     * execute(). The task returns a Boolean that says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio149538 activity;

        /**
         * Needs both the playlist and the bound cache service, and otherwise returns false. When
         * AudioService is bound, it also queues downloads and sets the current track's PLAYING,
         * STREAMING or PAUSED state; without it, only the file checks run.
         */
        @Override
        final protected Object doInBackground(Object[] objArr) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isConnected();
                boolean samePlaylist;
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // samePlaylist decides whether the service's current item can be matched
                    // against rows of this list at all.
                    samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, samePlaylist is false, and that flag
                        // alone already keeps the status block further down from running.
                        currentItem = AudioItem.empty();
                    }
                    // isCancelled() is checked on each pass, so the cancel in onStop ends the loop
                    // between items rather than after the whole list.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(currentItem);
                            // Items with no cache record skip the reconciliation and go straight
                            // to the current-track status check below.
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A retained record whose file name is empty, or whose file is not
                                // found by getFilePath, loses its retained flag. A retained record
                                // whose file exists is left unchanged.
                                if (cacheItem.retained) {
                                    boolean isRetained;
                                    if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        isRetained = false;
                                    } else {
                                        isRetained = true;
                                    }
                                    if (!isRetained) {
                                        activity.audioCacheService.setItemRetained(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not retained is promoted to
                                    // retained if its file exists, or reset to NONE if it does
                                    // not. Either way the adapter is told to redraw.
                                    boolean isRetained;
                                    if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        isRetained = false;
                                    } else {
                                        isRetained = true;
                                    }
                                    if (isRetained) {
                                        activity.audioCacheService.setItemRetained(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Online and QUEUED: downloadable items that are not live streams
                                // get their download started. Otherwise, a PLAYING or STREAMING
                                // record that is not the service's current item is marked STOPPED.
                                // Example: track 2 was playing, then the service moved to track 3,
                                // so track 2 becomes STOPPED.
                                if (!online || state != CacheItem.CacheState.QUEUED) {
                                    if (state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.STREAMING) {
                                    } else if (!samePlaylist || !sameItem) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            // The service's current item takes its status from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. A
                            // stopped service leaves the record as it was.
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without AudioService only the retained and DOWNLOADED file checks run; no
                    // downloads are queued and no playback statuses are set.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem2 = activity.playlist.getItem(i);
                        if (audioItem2 != null) {
                            String path = audioItem2.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                boolean isRetained;
                                if (cacheItem.retained) {
                                    if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        isRetained = false;
                                    } else {
                                        isRetained = true;
                                    }
                                    if (!isRetained) {
                                        activity.audioCacheService.setItemRetained(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        isRetained = false;
                                    } else {
                                        isRetained = true;
                                    }
                                    if (isRetained) {
                                        activity.audioCacheService.setItemRetained(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        final protected void onCancelled() {}

        /**
         * Redraws the list only when something changed and the task was not cancelled, and only
         * when the activity's list view is still set.
         */
        @Override
        final protected void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int swatchColor;
    /**
     * The last text given to setTrackTitle. It survives rotation through "StatusText" and is
     * compared with no_track to decide whether a stop blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started in cacheConnection.onServiceConnected, then cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. fillTrackInfo writes them, onPrepareDialog
     * reads them, and they are saved to and restored from instance state so the dialog refills
     * after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo", and when
     * restored it makes onCreate use a max playlist age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it.
     */
    TrackInfoTask currentTask;
    /**
     * isNewTrackInfoHtml compares a live stream's uri with this value. Being volatile, a write
     * from another thread is seen by the main thread. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist goes through the manager's load, expand and save cycle instead of being
     * built directly from resources. onRestart and onStop depend on it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It starts track 0 once,
     * in refreshList or onServiceConnected, whichever can act first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the options menu keeps the refresh item. With it null, startRefreshAnimation
     * records the request in refreshSpinning instead.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is on screen. Both ways of dismissing it clear the flag, and when set it
     * forces a fresh playlist load on recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the resource id from AppInfo.getAppNameResId, with -1 meaning not yet filled. Share
     * texts pass it to AppInfo.getAppName when they need a fallback.
     */
    int toolbarColorRes = -1;
    /**
     * This pair stores a pending ringtone action across the permission round trips. The first
     * field holds the context-menu group (1 ringtone, 2 notification, 3 alarm), which is also the
     * permission request code. pendingRingtoneType holds the playlist position despite its name.
     * -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint until applyToolbarColors replaces it with the toolbar theme's or swatch's text
     * color.
     */
    private int accentColor =  0xdfffffff;
    private int activeColor =  0xdfffffff;
    /**
     * serviceStarted blocks a second bindService from onStart while a bind is in flight but not
     * yet connected. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Toggled by each titleBlinker tick; it is the inverse of the time view's current visibility.
     */
    private boolean titleVisible = false;
    /**
     * Created on the main thread with the activity, so posted runnables can touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * A track index from the "AutoPlayTrack" extra, read only on a fresh launch. -1 means none,
     * and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, this reconciles the activity playlist with the service's. It then runs a pending
     * auto-play, since refreshList cannot start one while audioService is still null.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service that can be empty, so audioService may
            // stay null; each later use here checks for that.
            audioService = (AudioService)((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isActivePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                titleBlinker.start();
            }
            // If the service has no list or an empty one, it takes this playlist. If it already
            // holds this playlist, the activity and adapter adopt the service's instance so the
            // current index and state come from the player. If it holds another list, nothing is
            // handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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
                // A track index from the launching intent wins over the generic auto-play of track
                // 0. Both are cleared so auto-play fires at most once. As in refreshList, it starts
                // only when the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Loads the cache records, then starts a CacheSyncTask so row states match the files and the
     * player as soon as the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // The active file is set before the load request; both file names are passed to the
            // cache service as they are.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149538_cache.dat");
            // The task receives the activity through its field before execute, because
            // doInBackground reads everything through activity.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio149538.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag so the next onStart binds again.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Each tick alternates the time view between VISIBLE (0) and INVISIBLE (4). With titleVisible
     * false the view is hidden and the flag becomes true; the next tick shows it and resets the
     * flag. stop() is followed by setting the view VISIBLE so blinking never leaves it hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            int i = 0;
            if (currentTimeView != null) {
                View view = currentTimeView;
                if (!titleVisible) {
                    i = 4;
                }
                view.setVisibility(i);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Shows the service position and reposts itself every 1000 ms only while the service is
     * playing, so pausing or stopping ends the loop. A position of -1 shows "0:00". With no seek
     * bar it posts through currentTimeView instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                int position2 = audioService.getPosition();
                if (position2 != -1) {
                    setTimeText(TimeFormatter.format(position2));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The parent class names come from the R.array.activity_000_classes resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149538_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the return from the system write-settings screen that
     * requestWriteSettingsPermission opens. If writing is now allowed, the stored group and
     * position resume through handleSetRingtone; otherwise both pending values go back to -1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingPermissionRequest == -1 || this.pendingRingtoneType == -1)) {
                        handleSetRingtone(this.pendingPermissionRequest, this.pendingRingtoneType);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Views without a matching id are ignored.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                // When the service plays this list, next and previous go to the service as
                // intents. Otherwise only the local playlist cursor moves and the rows redraw;
                // nothing starts playing.
                case R.id.next:
                    if (isActivePlaylist()) {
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
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                case R.id.play:
                    // Play hands the activity playlist to the service and starts at its current
                    // index, or at 0 with no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                case R.id.prev:
                    if (isActivePlaylist()) {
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
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE using the order getPlaybackMode
                    // reports, and shows a toast with the new mode.
                    if (getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                    // playlist, the mode counts as OFF, so the first tap selects ONE_TRACK.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu group id chooses the action and the item id carries the playlist position given to
     * menu.add. A matched case whose condition fails breaks to the final return true, so the
     * selection is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Playlist playlist;
        AudioItem audioItem;
        switch (item.getItemId()) {
            // Item id -1 carries no position and is passed to the superclass untouched.
            case -1:
                return super.onContextItemSelected(item);
        }
        int id = item.getItemId();
        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm first need WRITE_SETTINGS; canWriteSettings is
                // true below API 23. Without that permission, a rationale dialog leads to the
                // system settings screen.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleSetRingtone(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleSetRingtone(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleSetRingtone(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares the selected row's formatted text as text/plain. A missing row or missing
                // playlist gives a toast instead.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    int toastId;
                    if (this.playlist != null) {
                        AudioItem audioItem2 = this.playlist.getItem(id);
                        if (audioItem2 != null) {
                            String text = buildNowPlayingText(audioItem2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.toolbarColorRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            toastId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastId = R.string.error_no_playlist;
                        Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            case 6:
                // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 starts the
                // matching info task.
                if (this.playlist != null) {
                    AudioItem audioItem3 = this.playlist.getItem(id);
                    if (audioItem3 != null) {
                        audioItem3.type.isLiveStream();
                        this.pendingTrackItem = audioItem3;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download-then-play applies only to downloadable items that are not live streams.
                // A PendingIntent for AudioService PLAY with the track index, playlist id, manager
                // prefix and title goes to the downloader.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next, so the
                        // play and playlist-load intents are not matched to each other or to
                        // earlier ones with the same action.
                        int requestCode = RequestCodes.next();
                        playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playTrackIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", id);
                        playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", playlist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149538_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio149538_PlaylistManager.createLoadIntent(this, "Radio149538_playlist.json");
                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file, so the service can rebuild the list when it acts on the intent.
                        playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (playTrackPendingIntent != null) {
                            // The bound cache service gets the request directly. Without a
                            // binding, a DOWNLOAD intent with AUTOPLAY true starts the service
                            // with the same pending play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playTrackPendingIntent);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                                intent2.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Download only, with the same downloadable and not-live rules as group 11 and
            // AUTOPLAY false on the fallback intent.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service and has no intent fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem4 = this.playlist.getItem(id);
                    if (audioItem4 != null) {
                        this.audioCacheService.cancelDownload(audioItem4.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the row at its position through playTrack.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the service's current track in this same
                // playlist; otherwise the case breaks and the item is still consumed.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent4 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent4);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent5 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent5);
                    return true;
                }
                break;
            case 18:
                // Resets a row's saved progress to 0. If the row is the service's current track in
                // this list, playback is reset as well. The rows redraw when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent when the service is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem5 = this.playlist.getItem(id);
                    if (audioItem5 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem5.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem5.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, decides on auto-play, and then gets
     * a playlist in one of three ways: it waits on a manager already at work, asks the manager to
     * load, or builds the list from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean addToQueue;
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio149538_activity_title);
        // The controls layout is swapped into the stub. If inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the ids from radio_controls,
            // which the findViewById calls below rely on.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recyclerView is assumed present from here on; several methods call getAdapter on it
        // without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled only when still -1, so a value set before onCreate is kept.
        if (this.toolbarColorRes == -1) {
            this.toolbarColorRes = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch was in progress when the state was saved. This later forces a
            // playlist load with a max age of 0.
            if (this.pendingTrackItem != null) {
                addToQueue = true;
            } else {
                addToQueue = false;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service broadcast arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            addToQueue = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play index is honoured only on first creation. On recreation it stays -1 so
            // rotation does not restart the track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is armed only on a fresh start that did not come from a
        // notification, so returning through the notification does not restart playback.
        boolean z2 = savedInstanceState == null && !fromNotification;
        this.autoPlayPending = z2;
        // The manager is already loading or expanding, so no new request is sent; its broadcast
        // will deliver the playlist. The expandable flag is computed only on first creation, since
        // a restored state already has it.
        if (Radio149538_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Radio149538_track_types, R.array.Radio149538_track_files);
                this.playlistExpandable = isExpandable;
                this.needRefresh = isExpandable;
            }
            if (Radio149538_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // The playlist is expandable, so it is loaded from the saved file with a max age of
            // 86400000 ms, which is 24 hours. If the track-info dialog was showing or a fetch was
            // pending, a max age of 0 is used instead.
            long serverAge;
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio149538_track_types, R.array.Radio149538_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                if (this.showingTrackInfo || addToQueue) {
                    serverAge = 0;
                } else {
                    serverAge = 86400000;
                }
                startPlaylistLoad(serverAge);
            } else {
                // The playlist is not expandable, so it is built synchronously from the four
                // resource arrays under this class's name as id, with repeat OFF and the current
                // playback order.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio149538/radio_playlist_541766_535138_149538";
                Playlist.PlaylistExpander builder2 = builder.withResources(this, R.array.Radio149538_track_files, R.array.Radio149538_track_titles, R.array.Radio149538_track_descriptions, R.array.Radio149538_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.playbackOrder = getPlaybackMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.id = getClass().getName();
                this.playlist = builder2.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the filled track-info layout, and both of its dismiss paths clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the info task, clears the pending item
                // and removes the managed dialog. The next showDialog(3) then builds a fresh one
                // and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar. When sharing is off,
        // the item is removed.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If startRefreshAnimation ran before the menu existed, refreshSpinning remembers it and
        // the spin starts here once the item is available.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels the info task, stops the blink timer and drops references to the pending item and
     * the service.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh stores the scroll position and playback state, then re-expands the playlist
            // from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                AudioItem currentItem;
                String text = "";
                // Sharing prefers the service's now-playing text when it has a track, appending
                // the uri for remote items. Otherwise it uses the local playlist's current item.
                // If both are empty, it falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentItem = this.playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.toolbarColorRes));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            // The shuffle items leave handled false, so onOptionsItemSelected in the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        } 
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The list scroll position and playback state are stored each time the activity pauses, so
     * refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, fills the views and hides any heading, line and text trio whose field is
     * empty. For dialog 3, starts the info fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(this.trackInfoTitle);
                        }
                    }
                    View artistHeadingTextView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeadingTextView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeadingTextView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeadingTextView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeadingTextView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    // The description block also restores the scroll position, so the scroll is
                    // restored only when there is a description and its text view exists.
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out; before
                            // layout, scrollTo would have no content height to reach
                            // trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3: {
                final AudioItem pendingItem = this.pendingTrackItem;
                if (pendingItem != null) {
                    // A live stream whose uri differs from lastBadHtml gets a StreamInfoTask. When
                    // it equals lastBadHtml, no request is made and the dialog opens with empty
                    // Shoutcast info.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(pendingItem.uri)) {
                            this.pendingTrackItem = pendingItem;
                            StreamInfoTask.DownloadListener2 streamListener = new Radio149538$15(this, pendingItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            this.currentTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        return;
                    }
                    // Assets are read from the APK through AssetInfoTask, and any other item is
                    // fetched remotely. Both report to the same listener.
                    this.pendingTrackItem = pendingItem;
                    final TrackInfoCallback listener = new Radio149538$16(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.currentTask = assetTask;
                        try {
                            String path = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when there is
                            // one, so folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (!(folder == null || "".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // A missing asset clears the task and pending item, closes the
                            // progress dialog, shows a toast and then opens the dialog with the
                            // item's basic info.
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                final AudioItem audioItem = pendingItem;
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String str = getString(R.string.error_could_not_find_info_for, audioItem.title);
                                        if (audioItem.isRemote()) {
                                            str = str + " (" + getString(R.string.error_missing_asset, audioItem.uri) + ")";
                                        }
                                        Toast.makeText(Radio149538.this, str, Toast.LENGTH_LONG).show();
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    this.currentTask = remoteTask;
                    remoteTask.execute(new String[]{pendingItem.uri});
                    return;
                }
                // There is no pending item, for example after a failed fetch, so the progress
                // dialog is closed with a "could not find info" toast.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio149538.this, R.string.error_could_not_find_info, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups that handleSetRingtone passes to
     * requestPermissions, and they map to RingtoneManager's ringtone, notification and alarm
     * types. pendingRingtoneType carries the playlist position. Both pending values are cleared
     * afterwards, whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // WRITE_EXTERNAL_STORAGE for Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // WRITE_EXTERNAL_STORAGE for Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // WRITE_EXTERNAL_STORAGE for Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status re-expands, and a SAVED status
     * reloads the saved file if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio149538_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read back in onCreate. The scroll offset is read from the dialog only
     * while it is showing; otherwise the last stored trackInfoScrollY stays in memory but is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // Binds only when not bound and no bind is in flight. Flag 1 is Context.BIND_AUTO_CREATE,
        // so binding creates AudioService if needed.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }
        // The cache service is bound on each start after onStop unbound it, and its connection
        // starts a new CacheSyncTask.
        if (!this.cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters and nulls all
        // three, so every start registers them exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter2.addAction("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter2.addAction("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter2.addAction("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter2.addAction("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter2);
            }
        }
        // If the service is already bound from before, the controls refresh at once; otherwise
        // audioConnection refreshes them on connect.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio149538_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so setTrackTitle, the Stopped handler and refreshPlaybackUi
        // look them up again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, and then the controls keep their background; the text color is
        // applied in either case.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * 1, 2 and 4 equal RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the values
     * setAsRingtone receives. Any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition >= 0) {
            playTrack(itemPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row position as its item id and the action as its group, matching the
     * switch in onContextItemSelected. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification and alarm do not.
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores group and position, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the type is
     * applied at once and the pending values cleared. Otherwise a rationale dialog or a direct
     * request follows, with the group as the request code for onRequestPermissionsResult.
     */
    private void handleSetRingtone(final int type, final int itemIndex) {
        this.pendingPermissionRequest = type;
        this.pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Only the
                    // positive button continues to the permission request; any other button or a
                    // cancel clears the pending action.
                    switch (i) {
                        case -2:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Radio149538.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                            return;
                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
    }

    /**
     * maxMilli is sent as the MAX_AGE_MILLISECS extra for the saved playlist file; callers here
     * pass 0 or 86400000.
     */
    private void startPlaylistLoad(long maxMilli) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.action.LOAD", null, this, Radio149538_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149538_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilli);
        startService(intent);
    }

    /**
     * Clears the task and pending item on the calling thread. The dialog swap is posted so it runs
     * on the main thread even when a task callback invokes this method.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item plus optional stream info. Example: item "Jazz FM"
     * with song "Blue" gives "Jazz FM", two line separators, then "Blue". A status of 0 reads
     * offline and any other value reads online. Artist, album and year are set empty, so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference, so passing that object, or null, shows
        // only the item title and no stream block.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track and
     * playback state. If the service holds a different playlist, it returns without handing
     * anything over.
     */
    private void setCurrentPlaylistState(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist before calling, so this.playlist is already newPlaylist.
                // The current index is copied only when the service's list does not match it.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points to the service's current
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by uri. Example: current uri "b.mp3" at position 4 in the new list
                    // gives index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold, -1 included, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service gets the list even when it had none, and then without a copied index or
            // state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The local playlist's order comes first, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.PlaybackOrder getPlaybackMode() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Sets the order on both the local and the service playlist, which may be the same object, and
     * stores it under "PLAYLIST_MODE" with a synchronous commit. A null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String toastMessage) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Goes through the service's setRepeatMode rather than its playlist field, then updates the
     * local playlist and stores the name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showPermissionRationale(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(text).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * The mode preferences are stored in a private file named after the package's AudioActivity,
     * separate from the activity's own getPreferences store.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
    }

    /**
     * True only when the service is bound and holds this same playlist. Receivers,
     * refreshPlaybackUi and the play button visibility all depend on it.
     */
    private boolean isActivePlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * If TelephonyManager is unavailable, the device is treated as having a phone. Only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores group and position, then asks through a rationale dialog. The positive button opens
     * the system write-settings page for this package with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        this.pendingPermissionRequest = type;
        this.pendingRingtoneType = itemIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        Radio149538.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Below API 23 there is no runtime WRITE_SETTINGS check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False for null or for a value equal to lastBadHtml.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built for this id and path through the manager's static slot, then
     * sends the resource array ids so the manager can expand them and save the result. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149538_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio149538/radio_playlist_541766_535138_149538";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio149538_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149538_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149538_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149538_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149538_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149538_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now; the PLAYLIST_EXPANDED and ERROR_EXPANDING handlers stop it.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the adapter, creating the adapter on first use, and scrolls to the row
     * saved in "listIndex" (0 if none). Once the service is bound it also consumes any pending
     * auto-play.
     */
    private void refreshList() {
        int lastFirstVisible;
        PlaylistAdapter adapter;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio149538));
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                lastFirstVisible = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastFirstVisible);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // An explicit track index wins over the generic auto-play of track 0. It plays
                // only when the service is stopped, or paused on a different list, so it never
                // interrupts this list's paused track.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }
                // Reached after either branch, so auto-play is attempted at most once even when
                // the service state blocked it.
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the cursor, hands the playlist to the service and sends a play intent for the
     * position. The adapter row must exist; otherwise nothing is sent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playTrackIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
            startService(playTrackIntent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the new track's
            // now-playing text.
            this.trackTitleView = null;
            // startService has already started the service, and binding here lets audioConnection
            // attach the UI when no connection exists yet.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(playTrackIntent, this.audioConnection, 1);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) saved as 0, plus the
     * playlist's state name and current index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Without a menu item, the request is kept in refreshSpinning for onCreateOptionsMenu to
     * replay. Once the item exists the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * The time view is looked up lazily, because the controls come from an inflated stub and
     * onStop clears the title and seek bar references.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Runs only for the active playlist. The title is set only when trackTitleView was cleared, so
     * normal calls keep the broadcast text. While the service plays, progressUpdater is posted
     * 1000 ms ahead.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isActivePlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The text is stored even if the view is missing, so it can still be saved to instance state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Shows play and hides pause when nothing plays or the service is on another list; otherwise
     * the reverse. 0 is View.VISIBLE and 8 is View.GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPlay = 0;
        if (!playing || !isActivePlaylist()) {
            showPlay = 1;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int playVisibility;
            ImageButton imageButton = this.playButton;
            if (showPlay != 0) {
                playVisibility = 0;
            } else {
                playVisibility = 8;
            }
            imageButton.setVisibility(playVisibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int pauseVisibility;
            ImageButton imageButton2 = this.pauseButton;
            if (showPlay != 0) {
                pauseVisibility = 8;
            } else {
                pauseVisibility = 0;
            }
            imageButton2.setVisibility(pauseVisibility);
        }
    }

    /**
     * A textColor of -1 means the toolbar theme's text color is used. If the theme is missing, the
     * previous accentColor stays. accentColor tints play, pause, stop, the title and the time,
     * while activeColor is set from the theme's secondary text color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = textColor;
            }
        } else {
            this.accentColor = textColor;
        }
        this.activeColor = this.accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView v1 = (ImageView) findViewById(R.id.play);
        if (v1 != null) {
            v1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        v1 = (ImageView) findViewById(R.id.pause);
        if (v1 != null) {
            v1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView v2 = (TextView) findViewById(R.id.track_title);
        if (v2 != null) {
            v2.setTextColor(this.accentColor);
        }
        v2 = (TextView) findViewById(R.id.time_current);
        if (v2 != null) {
            v2.setTextColor(this.accentColor);
        }
        v1 = (ImageView) findViewById(R.id.stop);
        if (v1 != null) {
            v1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid position. Live streams are
     * refused, and the ringtone type (1) also needs a phone radio. The item, playlist folder and
     * type go to SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (this.playlist.isValidIndex(itemIndex)) {
                item = this.playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || type != 1) {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A single Toast is reused, so rapid mode changes replace the text on screen instead of
     * queueing more toasts.
     */
    private void showToast(String text) {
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
     * The playlist is put in the manager's static slot before the SAVE intent is sent, so the
     * manager saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149538.PlaylistManager.action.SAVE", null, this, Radio149538_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149538_playlist.json");
        Radio149538_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
}
