/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause and stop buttons that
 * drive a bound playback service, plus a bound cache service that tracks each item's download and
 * playback state. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand it; the manager answers with local broadcasts that
 * swap in the new playlist. onStart binds both services and registers the broadcast receivers, and
 * onStop undoes all of it, so any service call depends on the binding done in onStart. The
 * activity and the playback service share one Playlist object when both refer to the same list,
 * and a one-time autoplay request is consumed by whichever of the service connection or
 * refreshPlaylistView first sees both the service and the playlist. Context menu entries lead to
 * track info dialogs, setting a sound through a settings and storage permission chain, sharing,
 * and cache downloads.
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter, which gets this instance in all three roles when
 * refreshPlaylistView creates it.
 */
public class Radio149526 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public Radio149526() {
    }

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio149526_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code, so
        // changing the navigation parents means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 marks "not yet set"; onCreate fills it from AppInfo.getAppNameResId, and the share paths
     * pass it to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the options menu keeps its refresh entry; null whenever needRefreshAction is
     * false or before the menu exists, which is what beginRefresh checks.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh was started before the refresh menu item existed; onCreateOptionsMenu
     * sees it and calls beginRefresh again, and it is saved in the instance state so a recreated
     * screen resumes the indicator.
     */
    private boolean progressVisible;
    /**
     * Decides whether the refresh entry stays in the options menu; set for playlists that the
     * manager service can load or expand, and saved across recreation.
     */
    private boolean needRefreshAction;

    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private View trackInfoView;
    /**
     * The list this screen shows. It can be replaced by the service's own Playlist object when
     * both refer to the same list, or by the instance a playlist manager broadcast delivers, so
     * code must not hold on to an old reference.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;
    /**
     * serviceBound is set by the playback connection callback, while serviceBinding marks a bind
     * request in flight; onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True while the cache service connection is live; onStart binds the cache service only when
     * it is false.
     */
    private boolean cacheBound;

    /**
     * These flags gate both the entries that onCreateContextMenu adds and the handling of groups 1
     * to 4 in onContextItemSelected, so a disabled action can neither be shown nor run.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    private boolean showShareAction = true;

    /**
     * ARGB colors with a high alpha, used until applyTheme replaces them; primaryColor tints the
     * play, pause and stop images and colors the title and time text.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * A toolbarColor of -1 leaves the control bar background alone; applyTheme runs in every case,
     * and a tintColor of -1 makes it fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(tintColor);
    }

    /**
     * Visibility to apply on the next blink tick; starting false, the first tick hides the time
     * and the next one shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick applies the stored visibility and then inverts it, so the elapsed time alternates
     * between hidden and shown while paused; the state receiver stops it and forces the time
     * visible on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread; track
     * info callbacks use it to get back there before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState captures it from the dialog's
     * scroll view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * These track info fields hold what dialog 2 shows; they are saved and restored through the
     * instance state, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text put into the title view, kept even when the view is missing so it can be saved and
     * shown again after recreation.
     */
    private String statusText;
    /**
     * True while the track info dialog is open; both ways of closing that dialog reset it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null from the context menu request until showTrackInfo
     * or a failure clears it, and saved as "GettingTrackInfo" so a recreated screen shows the info
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled and cleared when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private CacheRefreshTask cacheTask;
    /**
     * isNewHtml treats a URI equal to this value as already handled, and a live stream with that
     * URI is then shown without fetching again; volatile because it can be written off the main
     * thread.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast is reused so that a quick run of messages replaces the text instead of stacking
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Whether the playlist comes from the manager service rather than straight from resources;
     * drives the refresh action, onRestart reloads and onStop saving.
     */
    private boolean playlistExpandable;

    /**
     * Track to start once the service and playlist are both ready, taken from the "AutoPlayTrack"
     * intent extra only on a fresh start; -1 means no specific track.
     */
    private int autoPlayTrack = -1;

    // Connection to the playback service
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs when the playback service binding completes; the binder is cast to ServiceBinder
        // and the service is read from its serviceRef, which can give null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so the title and time
            // reflect the service's state as found.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Blink the elapsed time while paused.
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service has no playlist or an empty one, it takes this screen's list
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When both sides refer to the same playlist, the service's instance is
                    // adopted here and in the adapter, so index and state changes made by the
                    // service show up in the rows.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay is consumed here once both service and playlist exist. As in
                // refreshPlaylistView, it starts only when the service is stopped, or paused on
                // another playlist. An explicit AutoPlayTrack index wins over the plain pending
                // flag, which starts track 0. Both are cleared so the request runs only once,
                // whether this path or refreshPlaylistView consumes it first.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist gives true, while one paused on
                // this same playlist gives false, so returning to a paused session does not
                // restart it from the autoplay track.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask loadTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Once connected, the cache service is pointed at its shared data file, asked to load
            // this activity's own cache file, and then a fresh refresh task reconciles the
            // playlist with the cache; onStop cancels the task that cacheTask refers to.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149526_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.owner = Radio149526.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnecting clears the flag, so the next onStart binds the cache service again.
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Background pass that brings every cache entry of the current playlist in line with the files
     * on disk and with what the playback service is doing, then returns whether anything changed
     * so the rows can be redrawn.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads the owner's playlist and service
         * fields from the worker thread.
         */
        Radio149526 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChanged = false;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Connectivity is read once per run, so a connection that comes up mid-pass does
                // not start downloads until the next pass.
                boolean canDownload = NetworkState.isConnected();
                AudioService audioService = owner.audioService;
                if (audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist the empty item is used, so isSameAs
                    // never marks an item of this list as the audio source.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop also stops as soon as the task is cancelled, which onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isAudioSource = playlistItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Retained entries keep retention only with the file still
                                // present. A DOWNLOADED, unretained entry becomes retained
                                // under the same test, or is reset to NONE. hasChanged is set for
                                // every DOWNLOADED entry, even when only its retention flips.
                                if (cacheItem.retained) {
                                    // Drop the retained flag unless the cached file still exists.
                                    boolean isValid = owner.isCachedFile(cacheItem.fileName);
                                    // A retained entry whose file has vanished loses its retained
                                    // flag.
                                    if (!isValid) {
                                        owner.audioCacheService.setItemRetained(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not retained is retained when its
                                    // file exists and reset to NONE when it does not; either way
                                    // the pass counts as a change.
                                    boolean isValid = owner.isCachedFile(cacheItem.fileName);
                                    if (isValid) {
                                        owner.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when the device is online
                                // and the item is downloadable and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! isCurrentPlaylist || ! isAudioSource)) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the service's current item on this playlist is set to
                                    // STOPPED.
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry as it is.
                            if (isCurrentPlaylist && isAudioSource) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    hasChanged = true;
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound playback service only the file checks run; no downloads start
                    // and no playback states change.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    // Drop the retained flag unless the cached file still exists.
                                    boolean isValid = owner.isCachedFile(cacheItem.fileName);
                                    if (!isValid) {
                                        owner.audioCacheService.setItemRetained(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = owner.isCachedFile(cacheItem.fileName);
                                    if (isValid) {
                                        owner.audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because a raw AsyncTask carries its result as Object; onPostExecute casts it
            // back.
            return new Boolean(hasChanged);
        }

        /**
         * A cancelled pass leaves the adapter as it is.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // The rows are redrawn only when the pass finished and changed at least one entry.
            if (!isCancelled() && hasChanged) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False with no cache service or a null or empty name; otherwise the name is resolved to a
     * path by the cache service and the file's existence on disk decides.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "Band", no album, year
     * "1999" gives "Song (Band, 1999)"; a remote item then gets a space and its URI appended. With
     * no title only the URI is used.
     */
    private String buildNowPlayingText(AudioItem itemToShare) {
        String text = "";
        if (itemToShare != null) {
            String title = itemToShare.title;
            if (title != null && title.length() > 0) {
                String artist = itemToShare.artist;
                String album = itemToShare.album;
                String year = itemToShare.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the pieces keep that order, each joined by a comma and space.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended so the recipient can open the stream; local
                // items share only the descriptive text.
                if (itemToShare.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + itemToShare.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = itemToShare.uri;
                if (uri != null && uri.length() > 0) {
                    text = itemToShare.uri;
                }
            }
        }
        // The text goes through the listening_to format resource even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Request code and track index of a sound change waiting on a permission dialog or the system
     * settings screen; -1 means nothing is pending, and every path that ends the request resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound, after write-settings access is confirmed. Without storage
     * permission it shows a rationale dialog or asks directly, and onRequestPermissionsResult
     * finishes the job; with permission the sound is set at once.
     */
    private void requestSetSoundPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the stored pendingRequestCode, so
                                // onRequestPermissionsResult receives the same code (1, 2 or 3) it
                                // switches on.
                                ActivityCompat.requestPermissions(Radio149526.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, permissionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm;
            // any other code sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener object is passed twice, which is why each listener handed in here tells
     * the buttons apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Name of the SharedPreferences file that holds the repeat mode and playback order, separate
     * from the activity preferences used for list position and player state.
     */
    private static final String PLAYLIST_KEY = "com.mivorio.dev535138.app541766.AudioActivity";

    /**
     * Null or empty text is ignored; the single toast is created on first use and reused after
     * that.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service, to this screen's playlist and to preferences, stored as the
     * enum name under "REPEAT_MODE"; commit writes synchronously before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service's playlist is updated separately because it can be a different object from this
     * screen's list; the order is stored by enum name under "PLAYLIST_MODE".
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saves the first fully visible row for refreshPlaylistView to scroll back to; when no row is
     * fully visible the index is -1 and 0 is stored. Playback state and current track are written
     * only when a playlist exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
            if (audioPrefs != null) {
                SharedPreferences.Editor editor = audioPrefs.edit();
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
     * When the refresh menu item exists it is handed to MenuItemCompat right away and no deferred
     * flag is kept; before the menu exists progressVisible records the request so
     * onCreateOptionsMenu can repeat it.
     */
    private void beginRefresh() {
        boolean showProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            showProgress = false;
        }
        progressVisible = showProgress;
    }

    /**
     * Clearing progressVisible keeps a recreated menu from starting the indicator again.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        progressVisible = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the asset folder and the four
     * resource arrays, saving it afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the receiver ends the refresh indicator begun here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio149526_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // This is the same asset folder as the resource-built playlist in onCreate.
        playlistExpander.path = "Radio149526/radio_playlist_541766_535138_149526";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.playbackOrder = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The playlist id is the activity's class name, the same as in onCreate, so every build of
        // this screen's list carries one id.
        playlistExpander.id = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        // The built list is handed to the manager through a static slot before the intent is sent,
        // so the service can read it when the intent arrives.
        Radio149526_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149526_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149526_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149526_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149526_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149526_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the age limit along; the answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.action.LOAD", null,
                this, Radio149526_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149526_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list view, restores the saved scroll position, and
     * consumes a pending autoplay request when the service is already connected;
     * onServiceConnected handles the case where the service arrives later.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return; // view isn't showing
        }
        RecyclerView.Adapter listAdapter = playlistView.getAdapter();
        if (listAdapter == null) {
            // The adapter is created once with this activity as all three listeners; later calls
            // only swap in the current playlist.
            listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149526);
            playlistView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
        if (audioPrefs != null) {
            int listIndex = 0;
            // Falls back to row 0 when no position was saved.
            listIndex = audioPrefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Uses the same rule as onServiceConnected: play only if the service is stopped or
            // paused on another playlist, and clear the request either way so it never runs twice.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * False for null and for the URI equal to lastBadHtml, which the live stream branch of the
     * track info dialog uses to skip another fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist is the same
     * list as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a new playlist to the service while keeping the service's place in it. A service
     * playlist that differs from the current one and is not the same list as the new one is left
     * in place. Example: the service's index 4 no longer holds its current item Y, which sits at
     * index 2 of the new list, so indexOf gives 2 and that becomes the new current index.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it still points at the item the
                    // service is playing; otherwise the new list is searched by item and then by
                    // URI.
                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // An index that is -1 or out of range leaves the new list's current index
                    // alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // play or pause state at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149526_activity_title);

        // The controls are inflated into the ViewStub from the radio_controls layout; if nothing
        // is inflated the stub is hidden so the screen has no empty control bar.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(View.NO_ID);
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            // Buttons are looked up only when not already set and get this activity as click
            // listener; setPlayControls and applyTheme look them up again by id.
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

        // The recycler view must exist in the layout, since setHasFixedSize is called on it
        // without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            // The field keeps the saved dialog flag alone, while the local flag also turns true
            // when an info fetch was in progress, and only the local one forces a fresh playlist
            // load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || this.pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A saved title is put back on screen at once, before any service state arrives.
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay track is read only on a fresh start, so a recreated activity reads -1
            // and does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain autoplay of track 0 is wanted only on a fresh start that did not come from the
        // notification.
        autoPlayPending = savedInstanceState == null && ! startedFromNotification;

        // When the manager is idle, an expandable playlist is loaded from its file, otherwise the
        // list is built straight from resources. When the manager is busy, its broadcast delivers
        // the playlist later, and the refresh indicator is shown if it is expanding.
        if (! Radio149526_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149526_track_types, R.array.Radio149526_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load regardless of age while track info is showing or being fetched.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || this.showingTrackInfo)
                    maxAgeMillisecs = 0L;
                // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; with 0
                // the file is loaded whatever its age.
                loadPlaylistFile(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio149526/radio_playlist_541766_535138_149526";
                // The resource expander combines the asset folder with the four arrays of files,
                // titles, descriptions and track types.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio149526_track_files, R.array.Radio149526_track_titles, R.array.Radio149526_track_descriptions, R.array.Radio149526_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playbackOrder = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // With a resource-built list the view is filled at once, and autoplay may start
                // here if the service is already bound.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio149526_track_types, R.array.Radio149526_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio149526_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // The hardware volume keys then adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyTheme take its colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Gives "radio_event", the lowercased type followed by "_event".
     */
    private static String getEventName() {
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes the storage permission step using the stored track index; codes other than 1 to
        // 3 go to the superclass, and the pending state is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound on devices where writing system settings needs user approval:
     * a confirm dialog opens the system screen, and onActivityResult picks up the result under
     * request id 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI opens the write-settings page for this one app instead
                        // of the full app list.
                        intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, permissionListener, cancelListener);
    }

    /**
     * Before API 23 apps need no runtime approval to write system settings, so the check is
     * skipped and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    protected void onActivityResult(int requestId, int resultCode, Intent data) {
        // Back from the settings screen, the pending request moves on to the storage permission
        // step only if access is now granted and both pending values are still set; otherwise it
        // is dropped.
        if (requestId == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestId, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved so that a recreated activity knows a fetch was in progress.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing with its view inflated;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressVisible);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped screen an expandable playlist is refreshed by the manager's status:
     * EXPANDED expands it again and SAVED reloads the file with a one-day age limit; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio149526_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000L;
                loadPlaylistFile(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll position and player state here keeps them for the next
        // refreshPlaylistView, even if the activity is not resumed again.
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with its START action and player type extra 3; the checks
        // stop a second bind while one is in flight.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so each start registers every receiver exactly once.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Update controls if playlist changed.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is manager-backed and the manager is not already
        // saving or expanding it.
        if (playlistExpandable && ! Radio149526_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled before the cache service is unbound, since it reads that
        // service's fields.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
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
        // Dropping these view references makes the next lookups fetch them again, and a null
        // trackTitle also lets updateControls rewrite the title from the service.
        trackTitle = null;
        seekBar = null;
        // Stopping the indicator here means a refresh still running when the screen comes back is
        // not shown as in progress unless a later call starts it again.
        endRefresh();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by the button or by cancelling both clear
                                // showingTrackInfo, so the dialog is not treated as open on the
                                // next save.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            }
            case 3: {
                // Indeterminate progress dialog shown while track info is fetched; onPrepareDialog
                // starts the fetch each time it is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the pending item and removes the
                        // dialog, so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    private void setTrackTitle(String titleText) {
        // The text is recorded before the view lookup, so it is still saved when the view is
        // absent.
        statusText = titleText;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(titleText);
        }
    }

    private void setPlayControls(boolean playing) {
        // The pause button appears only while playing and while the service plays this screen's
        // playlist; in every other case the play button shows. Example: playing another playlist
        // gives false here, so play stays visible.
        boolean enablePause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String timeText) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(timeText);
        }
    }

    private void updateControls() {
        // Does nothing unless the bound service is playing this screen's playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    // The title is written only when the cached view reference is null, which
                    // happens after onStop or playTrack clears it.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 from the service shows "0:00".
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // While playing, the progress updater is scheduled one second out and keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        // Update track position while playing.
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            setPlayControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * file; the PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.action.SAVE", null,
                this, Radio149526_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149526_playlist.json");
        Radio149526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and stops blinking so that neither calls back into the
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_KEY, MODE_PRIVATE);
    }

    /**
     * Precedence is this screen's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder currentOrder = null;
        if (currentOrder == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            currentOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return currentOrder;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the track info dialog only while it is meant to show. Each section's
                // heading, divider and text are shown together when the value is non-empty and
                // hidden together otherwise, and the title falls back to a "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextview != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextview.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextview != null) {
                            artistTextview.setText(trackInfoArtist);
                            artistTextview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextview != null) artistTextview.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextview != null) {
                            albumTextview.setText(trackInfoAlbum);
                            albumTextview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextview != null) albumTextview.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextview != null) {
                            yearTextview.setText(trackInfoYear);
                            yearTextview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextview != null) yearTextview.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextview != null) {
                            shoutcastTextview.setText(trackInfoShoutcast);
                            shoutcastTextview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextview != null) shoutcastTextview.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextview != null) {
                            descriptionTextview.setText(trackInfoDescription);
                            descriptionTextview.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text is laid out; only the
                            // description branch restores the saved scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextview != null) descriptionTextview.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Starts the fetch that suits the item: assets and remote files use info tasks
                // with the Radio149526$16 callback, live streams use a stream task with the
                // Radio149526$15 callback, and a missing item posts ClearTrackInfoRunnable.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (! item.type.isLiveStream()) {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new Radio149526$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String itemPath = item.uri;
                                // A non-empty playlist folder is put in front of the item URI.
                                // Example: folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3".
                                if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                                    itemPath = playlist.folder + "/" + itemPath;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(itemPath);
                                assetTask.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio149526$17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    } else {
                        // A live stream URI that isHtml reports as new starts a fetch; otherwise
                        // the dialog shows at once with empty stream info.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.DownloadListener2 callback = new Radio149526$15(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Selects the track in this screen's playlist, hands the list to the service and sends its
     * play action with the track index. Nothing is sent when the adapter has no item at that
     * position or no service is bound, though the playlist index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Force the title to update
                trackTitle = null;

                // If the binding was lost, starting the service is followed by a new bind, and the
                // connection callback refreshes the controls; otherwise they are refreshed here.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Polls the service position once a second while it is playing, updating the seek bar when
     * present and the time text always; it stops rescheduling as soon as the service stops
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00", and that -1 also goes to the seek bar.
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
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Completion path for every info fetch; it may be called from a task callback, so the dialog
     * work is posted to the handler. The task and pending item are cleared first so a cancel of
     * the progress dialog no longer affects this result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    String trackTitle;
                    // Stream info is compared by identity with the shared empty instance, which
                    // marks "no stream info". Example: station "News" with song "Headline" gives a
                    // title of "News", two line breaks, then "Headline".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A non-zero status selects the online string; listeners, peak, maximum
                        // and bitrate follow, one per line.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastText = "";
                    }
                    Radio149526.this.trackInfoTitle = trackTitle;
                    Radio149526.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so values from an earlier item do not
                    // show; the scroll resets to the top.
                    Radio149526.this.trackInfoArtist = "";
                    Radio149526.this.trackInfoAlbum = "";
                    Radio149526.this.trackInfoYear = "";
                    Radio149526.this.trackInfoDescription = item.description;
                    Radio149526.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu group id encodes the action and the item id encodes the row position, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since ringtones are of no use on devices
            // that cannot take calls.
            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Also true when the telephony manager is missing, so only a reported phone type of NONE
        // hides ringtone options.
        hasTelephony = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than ringtone, notification or alarm throws, so callers must pass
                // one of those three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setAsSound(int listPosition, int type) {
        // External storage must be mounted, the index must be valid and the item must not be a
        // live stream; a ringtone further needs telephony. Each failed check shows a toast
        // instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(listPosition)) ? playlist.getItem(listPosition) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        final boolean canRing = hasTelephony();
                        if (canRing || type != RingtoneManager.TYPE_RINGTONE) {
                            // The actual work goes to SetRingtoneService with the item, folder and
                            // sound type; its outcome arrives as a broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built.
        int position = item.getItemId();
        if (position != -1) {
            Intent playIntent = null;
            switch (item.getGroupId()) {
                // Info requests store the item and show dialog 3, whose onPrepareDialog then picks
                // the fetch method from the item type.
                case 6:
                    if (playlist != null) {
                        AudioItem itemSelected = playlist.getItem(position);
                        if (itemSelected != null) {
                            if (! itemSelected.type.isLiveStream()) {
                                pendingTrackItem = itemSelected;
                                showDialog(3);
                            } else {
                                pendingTrackItem = itemSelected;
                                showDialog(3);
                            }
                        }
                    }
                    return true;
                case 1:
                    // Setting a sound first needs write-settings access, then storage permission;
                    // each step may defer to a dialog or the settings screen and resume later.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, position);
                            return true;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, position);
                            return true;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, position);
                            return true;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                case 4:
                    // Shares the item's text as plain text; when it comes out empty the app name
                    // goes into the listening_to format instead.
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemSelected = playlist.getItem(position);
                            if (itemSelected != null) {
                                String shareText = buildNowPlayingText(itemSelected);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 11:
                    // Download-then-play, offered only for downloadable items that are not live
                    // streams. It builds the service's play intent with the position, player type,
                    // playlist id, manager prefix and title, wraps it in a PendingIntent, and
                    // gives it to the cache service so it runs once the download is done.
                    if (playlist != null) {
                        AudioItem itemSelected = playlist.getItem(position);
                        if (itemSelected != null && itemSelected.isDownloadable() && ! itemSelected.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so this request does not reuse an earlier one.
                            int requestCode = RequestCodes.next();

                            Playlist autoPlaylist = playlist;

                            String autoStartTitle = itemSelected.title;

                            Intent autoStartIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this,
                                    AudioService.class);
                            autoStartIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                            autoStartIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);

                            if (autoPlaylist != null) {
                                autoStartIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", autoPlaylist.id);
                            }

                            autoStartIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149526_PlaylistManager.getPrefix());

                            if (autoStartTitle != null && ! autoStartTitle.isEmpty()) {
                                autoStartIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", autoStartTitle);
                            }

                            // The nested PendingIntent lets the playback side reload this playlist
                            // file before starting the track.
                            Intent loadPlaylistIntent = Radio149526_PlaylistManager.createLoadIntent(this,
                                    "Radio149526_playlist.json");

                            autoStartIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoStartIntent, 0);

                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound it downloads directly, not streamed and
                            // forced; otherwise a DOWNLOAD intent starts the cache service with
                            // the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                boolean stream = false;
                                boolean forceDownload = true;
                                audioCacheService.startDownload(itemSelected.uri, stream, forceDownload, autoPlayIntent);
                            } else {
                                playIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", itemSelected.uri);
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(playIntent);
                            }
                            // Leaving the switch with break, rather than returning, runs the
                            // analytics calls below.
                            break;
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem itemSelected = playlist.getItem(position);
                        if (itemSelected != null && itemSelected.isDownloadable() && ! itemSelected.type.isLiveStream()) {
                            // A plain download with no autoplay, again only for downloadable
                            // non-stream items.
                            if (audioCacheService != null) {
                                audioCacheService.download(itemSelected.uri);
                            } else {
                                playIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", itemSelected.uri);
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it the request does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemSelected = playlist.getItem(position);
                        if (itemSelected != null) {
                             audioCacheService.cancelDownload(itemSelected.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Both groups play the row and then reach the analytics calls below.
                    playTrack(position);
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current track on this
                    // same playlist.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    return true;
                case 18:
                    // Resets the row's progress: the current track also has its playback reset,
                    // other rows have only their cached progress set to 0, and without a cache
                    // service nothing changes and the rows are not redrawn.
                    if (audioService != null && playlist != null) {
                        boolean isChanged = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                        if (isCurrent && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        } else {
                            isChanged = false;
                        }
                        if (isChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem itemSelected = playlist.getItem(position);
                        if (itemSelected != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy through the bound cache service, or
                                // through a DELETE intent when it is not bound.
                                audioCacheService.deleteCached(itemSelected.uri);
                            } else {
                                playIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", itemSelected.uri);
                                startService(playIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only by cases that leave the switch with break; every other case returns
            // earlier.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void applyTheme(int swatchTint) {
        if (swatchTint == -1) {
            // With -1 the primary color comes from the toolbar theme's text color when that theme
            // exists; otherwise primaryColor keeps its previous value.
            int currentToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (currentToolbarTheme != 0) {
                swatchTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentToolbarTheme));
                primaryColor = swatchTint;
            }
        } else {
            primaryColor = swatchTint;
        }
        // tintColor starts equal to the primary color and becomes the theme's secondary text color
        // when a toolbar theme is set.
        tintColor = primaryColor;
        int currentToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, currentToolbarTheme), primaryColor);
        }

        // Play, pause and stop images are tinted in place with SRC_IN so only their shapes take
        // the color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is always shown as an action, or removed when sharing is turned off.
        if (showShareAction) {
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
        // The refresh entry stays only for manager-backed playlists; a refresh that began before
        // the menu existed shows its indicator now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                beginRefresh();
            }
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items that leave handled false fall through to the superclass below; the shuffle items
        // set the order but leave handled false.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // the same row.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.PlaybackOrder newPlaybackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaybackOrder(newPlaybackOrder, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.PlaybackOrder shufflePlaybackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setPlaybackOrder(shufflePlaybackOrder, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text unless it is empty or the "no track"
                // string, adding the URI for remote items; without a track it uses the current
                // playlist item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem itemToShare = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(itemToShare);
                }
                // Falls back to the app name when nothing else gave text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the service this screen's playlist and its current index, or index 0
            // without a playlist, along with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent playerPrevious = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerPrevious);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playerNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerNext);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current effective
                // order, with a toast naming the new state.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // it starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers: a loaded or expanded playlist replaces this
     * screen's list and is passed on to the service, a missing file leads to expansion, and an
     * expansion error ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before playlist is
                // replaced, so it compares the service's list with the old one.
                boolean replacePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Be sure to start in sequence, with no repeat
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the swap so the user's shuffle choice carries over;
                // repeat is forced to OFF.
                Playlist.PlaybackOrder newTrackOrder = getPlaybackOrder();
                // Retrieve the playlist stored by the service
                Playlist loadedPlaylist = Radio149526_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playbackOrder = newTrackOrder;
                    // applyPlaylist may keep the service's place, the view is refreshed, the file
                    // is saved again, and then the service may take the list directly.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    // If the service is paused on this list the elapsed time starts blinking, as
                    // it does on connection.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Blink the elapsed time while paused.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Be sure to start in sequence, with no repeat
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder newTrackOrder = getPlaybackOrder();
                // Retrieve the playlist stored by the service
                Playlist loadedPlaylist = Radio149526_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playbackOrder = newTrackOrder;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist was delivered, so the indicator never stays on
                // after an expansion answer.
                endRefresh();
            } else if ("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.Radio149526.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has an effect; valueOf throws when the status string
                    // names no PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            // Broadcasts are ignored while the service plays some other playlist, so another
            // screen's playback never changes these controls.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(event)) {
                String stateName = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // valueOf throws a NullPointerException when the state extra is missing and an
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControls(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the controls, which also starts the one-second
                        // progress updates.
                        updateControls();
                        setPlayControls(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Blink the elapsed time while paused.
                        setPlayControls(false);
                        // Paused swaps back to the play button and starts the elapsed time
                        // blinking.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped zeroes the position, stops blinking and blanks the title unless
                        // it already reads "no track".
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayControls(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so the current item's state indicator
                // follows.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String status = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. While stopped, any other text blanks
                // the title unless it currently reads "no track", so a stopped player shows no
                // stale title.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(event)) {
            } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(event)) {
                // A service error replaces the title with the error message.
                String error = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Its onReceive does nothing with any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; both branches are empty, so
     * neither outcome changes this screen.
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
}
