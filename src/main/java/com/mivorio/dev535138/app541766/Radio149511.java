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
import android.support.v4.view.MenuItemCompat;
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

public class Radio149511 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultsEnabled = true;
    /**
     * Fields shown by the track-info dialog (id 2). showTrackInfo fills them from the fetched item
     * and its ShoutcastInfo, onPrepareDialog copies them into the inflated view, and they are
     * saved to and restored from the instance-state bundle so a recreated activity can redraw the
     * same dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the
     * live view only while the dialog is showing, onCreate restores it with a default of 0,
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * -1 means not set yet; onCreate fills it from AppInfo.getAppNameResId, and the value is
     * passed to AppInfo.getAppName whenever share text falls back to the app name.
     */
    int accentColor = -1;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view could not be found. Stop
     * handling compares it with the no_track string to decide whether a stale title must be
     * blanked, and it is saved under StatusText so onCreate can show it again.
     */
    private String statusText;
    private View trackInfoView;
    private TextView timeCurrentView;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, and syncPlayerState
     * pushes the service's now-playing text only while it is null, so those two events are what
     * cause a fresh title to be read from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * Sound request carried across the write-settings screen and the storage permission prompt:
     * the type is 1 ringtone, 2 notification or 3 alarm as used by the context menu, and the index
     * is the playlist row. -1 in either means nothing is pending; the dialogs and result callbacks
     * reset both to -1 once the request is finished or refused.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int themeColorAlt = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is raised before each
     * bindService call so onStart does not bind a second time while a connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches read by onCreateContextMenu, which adds a row's ringtone, notification,
     * alarm or share entry only when the matching flag is set, and by onContextItemSelected, which
     * does nothing for those groups when the flag is off. The ringtone entry also needs isPhone to
     * be true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by blinkTextView on each BlinkTimer tick; the time view is made visible when it is
     * true and invisible when false, which produces the paused blink.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
     * track-info fetch in onPrepareDialog use it to touch dialogs and views and to defer
     * removeDialog calls.
     */
    private final Handler handler = new Handler();
    private PlaylistLoadTask playlistLoader;
    /**
     * True when the playlist is managed by Radio149511_PlaylistManager (loaded from and saved to
     * the JSON file, expanded from resources) rather than built inline in onCreate. It decides
     * whether onStop saves and whether onRestart reloads, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that did not come from the notification; it makes the
     * first row play once the playlist and the service are both available.
     */
    private boolean autoPlayOnStart;
    private boolean configRetained;
    /**
     * refreshItem is the toolbar refresh entry, or null before the menu is built or when the entry
     * was removed. needRefreshAction decides whether the menu keeps that entry, and
     * progressWhenReady records a showRefreshProgress call made while refreshItem was null so
     * onCreateOptionsMenu can show the progress later.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Row index from the AutoPlayTrack launch extra; -1 means no row was requested.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    boolean showingTrackInfo;
    private SeekBar seekBar;
    /**
     * Stream uri compared by isNewHtml: when a live item's uri equals this value, the info fetch
     * skips StreamInfoTask and shows the item with empty stream info. Declared volatile so a write
     * on one thread is seen by reads on another, and saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Row whose details dialog 3 is fetching. It is saved as a Parcelable, so after recreation
     * onPrepareDialog for dialog 3 starts the fetch again; showTrackInfo, a cancelled progress
     * dialog or a failed asset open set it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running info task started by onPrepareDialog; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask currentTask;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through serviceRef; the get() result is stored as is,
            // and the code below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons in line with whatever the service is already doing,
            // for example a track left playing when the activity was last stopped.
            syncPlayerState();

            // Starts the same blinking time indicator that AudioServiceReceiver starts on a Paused
            // broadcast, so reopening onto a paused track of this playlist shows it as paused.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // Reconciles the two playlist copies: a service with a null or empty playlist gets
            // this one, and a service already holding the same playlist has its copy adopted here,
            // with the adapter pointed at it. When the service holds a different playlist, it is
            // left alone.
            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {   // If service playlist has no files, it never loaded them.
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this activity also puts in its PLAY intents; the
                    // service's own autoplay is switched off so only the code below decides
                    // whether to start.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Use restored service playlist since it is updated
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist(audioPlaylist);
                }

                // autoPlayTrack takes precedence over autoPlayOnStart. Both are cleared, so
                // autoplay runs at most once, here or in refreshPlaylistView, whichever first sees
                // both playlist and service. As there, it plays only when the service is stopped
                // or paused on another playlist.
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on this same playlist gives false, so the paused track
                // and position are kept; service stopped, or paused on another playlist, gives
                // true and the requested row starts.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistLoaded);
                if (autoPlayTrack >= 0) {
                    if ( mayAutoPlay )
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if ( mayAutoPlay )
                        playTrack(0);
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
     * On connection the cache service's active file is set to audio_cache.dat and it is asked to
     * load this activity's Radio149511_cache.dat, then a CacheSyncTask reconciles the playlist
     * rows with the cache records. onStop cancels that task before unbinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149511_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio149511.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Calls blinkTextView repeatedly while running; it is started when playback of this playlist
     * is paused and stopped by the Stopped, Preparing and Playing broadcasts and in onDestroy.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            blinkTextView();
        }
    });

    /**
     * Refreshes seek bar and time text from the service and reposts itself after 1000 ms while the
     * service reports playing, so the loop ends by itself on pause or stop. A position of -1 is
     * shown as 0:00. syncPlayerState is what starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    setTimeText(position == -1 ? "0:00" : TimeFormatter.format(position));
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    setTimeText(position == -1 ? "0:00" : TimeFormatter.format(position));
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else
            if ( "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Turns player broadcasts into control updates. Every broadcast is dropped while
     * isPlayingPlaylist is false, so playback of a different playlist leaves this screen's
     * buttons, title and time untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( !isPlayingPlaylist() )
                return;
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState, so
                // the sender has to use one of the constant names.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped: the seek bar may have been dropped in onStop, so it is looked
                        // up again. Progress and time go back to zero, the play button shows,
                        // blinking stops and the time view is forced visible in case a blink tick
                        // left it hidden.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text, so a
                        // stop does not replace that placeholder with an empty line.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");  // Clear out old track title
                        break;
                    // Preparing: shows the new track's now-playing text and the pause button, and
                    // clears the previous track's position before the new one starts reporting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");  // Clear out old position
                        break;
                    case Playing:
                        // Playing: syncPlayerState restarts the one-second progress loop, which
                        // stopped reposting itself when playback last paused or stopped.
                        syncPlayerState();
                        updateControlButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the play button returns and the time starts blinking as the paused
                    // indicator.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                }
                // Rows are re-bound after every state change so the adapter redraws them against
                // the new player state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position is read from SEEK_POSITION (0 when absent); the seek bar is
                // updated when one exists and the time text in both cases.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the field of the same name, which is why the check below
                // reads Radio149511.this.statusText; setTrackTitle then stores the final text in
                // the field.
                String statusText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track placeholder. Example for the other
                // branch: the service is already Stopped and the screen still records a real track
                // name, so the late title is turned into an empty string.
                if ( statusText == null || statusText.length() == 0 ) {
                    statusText = getString(R.string.no_track);
                }
                else {
                    // AudioService can send the title of a track after the Stopped state has occurred
                    if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
                        if ( Radio149511.this.statusText != null && !Radio149511.this.statusText.equals(getString(R.string.no_track)) )
                            statusText = "";
                    }
                }
                setTrackTitle(statusText);
            }
            else
            if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title line; a broadcast without a message leaves
                // the title as it was.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds share text for a row: the title, then album, year and artist in that order inside
     * parentheses, skipping empty parts, then the uri for remote items. Example: title Song, album
     * A, empty year, artist B gives Song (A, B), and a remote item with uri U gives Song (A, B) U.
     * An untitled item falls back to its uri. The text is always passed through the listening_to
     * string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if ( item != null && item.title != null && item.title.length() > 0 ) {
            String album = item.album;
            String year = item.year;
            String genre = item.artist;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            final boolean hasGenre = genre != null && genre.length() > 0;
            text = item.title;
            if ( hasAlbum || hasYear || hasGenre )
                text += " (";
            if ( hasAlbum ) {
                text += album;
                if ( hasYear )
                    text += ", " + year;
                if ( hasGenre )
                    text += ", " + genre;
            }
            else
            if ( hasYear ) {
                text += year;
                if ( hasGenre )
                    text += ", " + genre;
            }
            else
            if ( hasGenre )
                text += genre;
            if ( hasAlbum || hasYear || hasGenre )
                text += ")";
            if ( item.isRemote() ) {
                if ( text.length() > 0 )
                    text += " ";
                text += item.uri;
            }
        }
        else {
            if ( item != null && item.uri != null && item.uri.length() > 0 )
                text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    // Builds the context menu for a playlist row
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back,
        // and its group id as the action: 6 track info (only when the row has an item), 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid position leaves the
        // menu empty.
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneEnabled && isPhone() )
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if ( notificationEnabled )
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if ( alarmEnabled )
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if ( shareEnabled ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other index is played through playTrack.
        if ( position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen opened by requestWriteSettings. If access
        // is now granted, the stored sound request continues with the storage permission step in
        // setAsSound; otherwise it is dropped.
        if ( requestCode == REQUEST_WRITE_SETTINGS ) {
            if ( canWriteSettings() ) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    setAsSound(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound types setAsSound passed to requestPermissions. Type 3
        // (alarm) becomes setAsRingtone type 4, matching getSoundTypeName's codes 1, 2 and 4. The
        // pending request is cleared whether the permission was granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of setting a sound, after write-settings access. Without storage permission it
     * either explains first, when the system asks for a rationale, or requests directly, using the
     * type as request code so onRequestPermissionsResult knows which sound was wanted. With
     * permission it maps type 1, 2, 3 to setAsRingtone types 1, 2, 4 and clears the pending
     * request.
     */
    private void setAsSound(int type, int position) 	{
        pendingRequestType = type;
        pendingTrackIndex = position;

        if ( ContextCompat.checkSelfPermission(Radio149511.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(Radio149511.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with pendingRequestType, which holds the type
                                        // stored above when this dialog was opened.
                                        ActivityCompat.requestPermissions(Radio149511.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Radio149511.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch ( type ) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, with the given value in
     * the MAX_AGE_MILLISECS extra; onCreate passes one day or 0 and onRestart one day. The answer
     * reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
     * leading to expandPlaylist.
     */
    private void loadPlaylist(long cacheExpiration) {
        final Intent serviceIntent = new Intent("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.action.LOAD", null, this, Radio149511_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149511_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiration);
        startService(serviceIntent);
    }

    /**
     * The menu item id is the row position and the group id selects the action. An id of -1 goes
     * to the superclass, as do unknown groups. Actions that start playback or a download with
     * autoplay set trackEvent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean trackEvent = false;
        final int position = item.getItemId();
        if ( position == -1 )
            return super.onContextItemSelected(item);
        else
        switch (item.getGroupId()) {
            case 1:
                // Sound groups 1 to 3 first need permission to write system settings; if it is
                // missing the user is sent to the settings screen, and onActivityResult resumes
                // with the same type and row.
                if (ringtoneEnabled) {
                    if ( canWriteSettings() )
                        setAsSound(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if ( canWriteSettings() )
                        setAsSound(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if ( canWriteSettings() )
                        setAsSound(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case 4:
                // Share uses buildNowPlayingText, with the app name as fallback when the text is
                // empty. A missing playlist or item shows a toast instead of starting the share
                // activity.
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    int errorResId = 0;
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            String text = buildNowPlayingText(audioItem);
                            if ( text.length() == 0 ) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            errorResId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorResId = R.string.error_no_playlist;
                    if ( sharingIntent != null ) {
                        startActivity(sharingIntent);
                    }
                    else
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
                break;
            case 6:
                // Stores the row and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the fetch for pendingItem, and showTrackInfo later replaces it with info
                // dialog 2.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download then play, only for downloadable non-live items. A PendingIntent is
                // built that starts AudioService's PLAY action for this row and playlist id with
                // player type 3, carrying a second PendingIntent that makes the playlist manager
                // reload the JSON playlist. The cache service gets it through startDownload when
                // bound, or through a DOWNLOAD intent with AUTOPLAY set.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // Fresh request codes from RequestCodes.next keep these PendingIntents
                        // apart from earlier ones: with flags 0 the system hands back an existing
                        // PendingIntent whose intent matches ignoring extras, which would keep an
                        // older track index.
                        final int requestCode = RequestCodes.next();
                        final Playlist savePlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent autoplayIntent
                                = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if ( savePlaylist != null )
                            autoplayIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", savePlaylist.id);
                        autoplayIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149511_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            autoplayIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                        Intent loadIntent = Radio149511_PlaylistManager.createLoadIntent(this, "Radio149511_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntentPlay
                                = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if ( pendingIntentPlay != null) {
                            if ( audioCacheService != null )
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntentPlay);
                            else {
                                final Intent downloadIntent
                                    = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pendingIntentPlay);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Download only: the same item checks as above, with AUTOPLAY false in the
                // fallback intent used when the cache service is not bound.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        if ( audioCacheService != null )
                            audioCacheService.download(audioItem.uri);
                        else {
                            final Intent downloadIntent
                                    = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. There is no intent fallback for it.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; for any other row nothing happens.
            case 16:
                if ( audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ( audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) ) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart from the beginning. For the service's current row the player is reset and
            // the cached progress zeroed; for other rows only the cached progress is zeroed, which
            // needs the bound cache service. Rows are redrawn only when something changed.
            case 18:
                if ( audioService != null && playlist != null ) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if ( audioCacheService != null )
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    else {
                        if ( audioCacheService != null ) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                    }
                    if ( needUpdate ) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            final Intent downloadIntent
                                    = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if ( trackEvent )
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if ( view !=  null ) {
            switch ( view.getId() ) {
                // Play hands the service this activity's playlist and plays its current index, or
                // index 0 when there is no playlist.
                case R.id.play:
                    if ( audioService != null ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if ( audioService != null ) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if ( audioService != null ) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev: {
                    // While the service holds this playlist, previous and next go to the service;
                    // otherwise they only move the local selection and redraw the list, without
                    // starting playback.
                    if ( isPlayingPlaylist() ) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.next: {
                    if ( isPlayingPlaylist() ) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL
                    // counts as on and is switched to SEQUENTIAL.
                    final boolean shuffleIsOff = (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL);
                    if ( shuffleIsOff ) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                    // cycle starts from OFF, so the first tap selects ONE_TRACK.
                    final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch ( mode ) {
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
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, stores its name under REPEAT_MODE
     * in the AudioActivity preference file with a synchronous commit, and toasts the message when
     * one is given; the options-menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if ( audioService != null )
            audioService.setRepeatMode(mode);
        if ( playlist != null )
            playlist.repeatMode = mode;
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private void updateControlButtons(boolean isPlaying) {
        // Play and pause swap visibility. isPlaying is forced false unless the service holds this
        // playlist, so playback of another playlist leaves the play button showing here.
        isPlaying = isPlaying  && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
            if ( isPlaying )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
            if ( isPlaying )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which can be the same
     * object after onServiceConnected adopted it, then stores the name under PLAYLIST_MODE and
     * toasts when a message is given.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
        if ( playlist != null )
            playlist.playbackOrder = order;
        Playlist audioPlaylist = null;
        if ( audioService != null )
            audioPlaylist = audioService.getPlaylist();
        if ( audioPlaylist != null )
            audioPlaylist.playbackOrder = order;
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(PREFS_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 )
            showToast(message);
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches with this one,
     * whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showToast(String text) {
        if ( text != null && text.length() > 0 ) {
            // One Toast is created and then reused with new text, so quick repeated taps replace
            // the message instead of queueing several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Selects the row locally, then starts it only when the adapter has an item at that position
     * and a service reference exists. The service gets this playlist and a PLAY intent with the
     * index; if it is not bound yet, the same intent is used to bind, and otherwise the screen is
     * synced at once.
     */
    private void playTrack(final int position) {
        if ( playlist != null )
            playlist.setCurrentIndex(position);
        AudioItem audioItem = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null )
            audioItem = adapter.getItem(position);
        if ( audioItem != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;  // in case it has changed, make it get rediscovered in syncPlayerState()
            if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerState();
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. With no track loaded only the time is
     * reset; otherwise the title is refreshed when trackTitleView was cleared, the time is set
     * from the position and the one-second progress loop is started if playing. The buttons follow
     * the service's playing state in both cases.
     */
    private void syncPlayerState() {
        if ( audioService != null ) {
            if ( isPlayingPlaylist() ) {
                if ( !audioService.hasTrack() ) {
                    setTimeText("0:00");
                }
                else {
                    if ( trackTitleView == null )
                        setTrackTitle(audioService.getNowPlayingText());
                    final int position = audioService.getPosition();
                    setTimeText(position == -1 ? "0:00" : TimeFormatter.format(position));
                    // Start the progress updater
                    if (audioService.isPlaying() && timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
                updateControlButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry becomes a toolbar action when shareMenuVisible is set and is removed
        // otherwise; the refresh entry is kept only when needRefreshAction is set, and progress
        // requested before the menu existed is shown now.
        if ( shareMenuVisible ) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if ( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady )
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        switch ( id ) {
            // Refresh stores the list position and state, then rebuilds the playlist from
            // resources through expandPlaylist, which keeps refresh progress visible until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String text = "";
                // Share prefers the service's now-playing text, ignoring the no_track placeholder,
                // plus the uri of a remote current item. Without a loaded track it falls back to
                // the local playlist's current row, and finally to the app name.
                if ( audioService != null && audioService.hasTrack() ) {
                    String statusText = audioService.getNowPlayingText();
                    if ( statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)) )
                        text = getString(R.string.listening_to, statusText);
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() ) {
                        if ( text.length() > 0 )
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else
                if ( playlist != null )
                    if ( playlist.getCurrentIndex() != -1 )
                        text = buildNowPlayingText(playlist.getCurrentItem());
                if ( text.length() == 0 )
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            // The shuffle entries apply the order and still report unhandled, so the superclass
            // also receives the item and its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }

        if ( !handled ) {
            boolean parentHandled = super.onOptionsItemSelected(item);
            if ( parentHandled )
                return true;

            return false;
        }

        return true;
    }

    private void setAsRingtone(int position, int type) 	{
        // Setting a sound needs mounted external storage, a playlist and a valid row. Live streams
        // are refused with a message naming the sound type, and ringtones are refused on devices
        // without telephony; anything else is handed to SetRingtoneService with the item, the
        // playlist folder and the type 1, 2 or 4.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position): null);
                if ( item != null )
                {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ( !isPhone() && type == 1 ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * First step for sounds when system settings are not writable: stores the request, explains,
     * and on the positive button opens the system's write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS, which onActivityResult answers. The negative button, other buttons
     * and cancel drop the request.
     */
    private void requestWriteSettings(final int type, final int position) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = position;

        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shows an explanation dialog; callers tell BUTTON_POSITIVE from BUTTON_NEGATIVE and other
     * values inside their single click listener, and treat a cancel as a refusal.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener allowHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .b(message)
        .a(allowHandler)
        .b(allowHandler)
        .a(cancelHandler)
        .b()
        .show();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so access counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * -1 means take the text colour of the toolbar theme; when the theme attribute is absent,
     * themeColor keeps its previous value, starting at 0xDFFFFFFF. The result tints the play,
     * pause and stop buttons and colours the title and time, and themeColorAlt gets the theme's
     * secondary text colour derived from it.
     */
    private void applyToolbarTheme(int color) {
        if ( color == -1 ) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }
        themeColorAlt = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if ( play != null )
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if ( pause != null )
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView) findViewById(R.id.track_title);
        if ( title != null )
            title.setTextColor(themeColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if ( time != null )
            time.setTextColor(themeColor);
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if ( stop != null )
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch and the blink timer and drops references; service
        // unbinding and receiver removal already happen in onStop.
        if ( currentTask != null ) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if ( blinkHelper != null ) {
            blinkHelper.stop();
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill
        // it, and closing it by button or cancel clears showingTrackInfo. Dialog 3 is the progress
        // shown while info is fetched; cancelling it while a task runs cancels the task and
        // removes the dialog so the next showDialog(3) builds a new one.
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ( currentTask != null ) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Filled only while showingTrackInfo is set. Each section below (artist, album,
                // year, stream status, description) shows its heading, divider and text only when
                // its text is non-empty and hides all three otherwise; an empty title shows the
                // track_has_no_title string.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textTitle != null) {
                        final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                        textTitle.setText(title);
                    }
                    final View heading = trackInfoView.findViewById(R.id.artist_heading);
                    final View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if ( heading != null )
                            heading.setVisibility(View.VISIBLE);
                        if ( line != null )
                            line.setVisibility(View.VISIBLE);
                        if ( textView != null ) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( heading != null )
                            heading.setVisibility(View.GONE);
                        if ( line != null )
                            line.setVisibility(View.GONE);
                        if ( textView != null )
                            textView.setVisibility(View.GONE);
                    }
                    final View heading2 = trackInfoView.findViewById(R.id.album_heading);
                    final View line2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if ( heading2 != null )
                        heading2.setVisibility(View.VISIBLE);
                        if ( line2 != null )
                            line2.setVisibility(View.VISIBLE);
                        if ( textView != null ) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( heading2 != null )
                            heading2.setVisibility(View.GONE);
                        if ( line2 != null )
                            line2.setVisibility(View.GONE);
                        if ( textView != null )
                            textView.setVisibility(View.GONE);
                    }
                    final View heading3 = trackInfoView.findViewById(R.id.year_heading);
                    final View line3 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if ( heading3 != null )
                            heading3.setVisibility(View.VISIBLE);
                        if ( line3 != null )
                            line3.setVisibility(View.VISIBLE);
                        if ( textView != null ) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( heading3 != null )
                        heading3.setVisibility(View.GONE);
                        if ( line3 != null )
                            line3.setVisibility(View.GONE);
                        if ( textView != null )
                            textView.setVisibility(View.GONE);
                    }
                    final View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if ( heading4 != null )
                            heading4.setVisibility(View.VISIBLE);
                        if ( line4 != null )
                            line4.setVisibility(View.VISIBLE);
                        if ( textShoutcast != null ) {
                            textShoutcast.setText(trackInfoShoutcast);
                            textShoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if ( heading4 != null )
                        heading4.setVisibility(View.GONE);
                        if ( line4 != null )
                            line4.setVisibility(View.GONE);
                        if ( textShoutcast != null )
                            textShoutcast.setVisibility(View.GONE);
                    }
                    final View heading5 = trackInfoView.findViewById(R.id.description_heading);
                    final View line5 = trackInfoView.findViewById(R.id.description_line);
                    final TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if ( heading5 != null )
                            heading5.setVisibility(View.VISIBLE);
                        if ( line5 != null )
                            line5.setVisibility(View.VISIBLE);
                        if ( textDescription != null ) {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null ) {
                                // The saved offset is applied in a posted runnable so it runs
                                // after the dialog's pending layout pass rather than on an
                                // unmeasured view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if ( heading5 != null )
                        heading5.setVisibility(View.GONE);
                        if ( line5 != null )
                            line5.setVisibility(View.GONE);
                        if ( textDescription != null )
                            textDescription.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Starts the fetch for pendingItem. Live streams use StreamInfoTask unless
                // isNewHtml rejects the uri, in which case the item is shown at once with empty
                // stream info. Other items use AssetInfoTask for bundled assets and RemoteInfoTask
                // otherwise, each reporting through a callback built from this activity and the
                // item.
                if ( pendingItem != null ) {
                    final AudioItem audioItem = pendingItem;
                    if ( audioItem.type.isLiveStream() ) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final StreamInfoTask.DownloadListener2 callback = new Radio149511$15(this, audioItem);
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        final TrackInfoCallback callback = new Radio149511$16(this, audioItem);
                        if ( audioItem.isAsset() ) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                final String path = audioItem.uri;
                                final String audioFolder = (playlist != null ? playlist.folder : null);
                                // Asset path is the item uri under the playlist folder: folder
                                // radio with uri a.mp3 gives radio/a.mp3, while a null or empty
                                // folder leaves a.mp3.
                                final String filePath
                                        = (audioFolder == null || "".equals(audioFolder)
                                        ? path: audioFolder + "/" + path);
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // info dialog still opens with the item's own title and
                                // description and empty stream info.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final RemoteInfoTask task = new RemoteInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, for example a progress dialog restored after its fetch
                    // was cleared, the dialog is removed; the removal is posted so it runs after
                    // this prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149511_activity_title);

        final ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
        if ( playerViewStub != null ) {
            playerViewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id given in the
            // radio_controls layout.
            playerViewStub.setInflatedId(-1);
            final View playerView = playerViewStub.inflate();
            if ( playerView == null )
                playerViewStub.setVisibility(View.GONE);
        }

        // Initialize onscreen buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null)
            stopButton.setOnClickListener(this);

        // Create recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Set views to use layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default -1 is replaced here; a value set earlier is kept.
        if ( accentColor == -1 )
            accentColor = AppInfo.getAppNameResId(this);

        boolean restoredShowingTrackInfo = false;
        // Restores the info dialog fields and title text. A saved pendingItem marks an info fetch
        // that was in progress, which also makes the playlist load below pass a maximum age of 0.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingItem != null )
                restoredShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean startedFromNotification = false;
        if ( intent != null ) {
            // Read only on a fresh creation so a rotation does not play the requested row again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null && !startedFromNotification ? true : false);

        // With the playlist manager idle, an expandable playlist is loaded from its saved file,
        // while a non-expandable one is built here from the resource arrays and shown straight
        // away. With the manager still busy, this instance waits for its broadcast.
        if ( !Radio149511_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(
                Radio149511.this, R.array.Radio149511_track_types, R.array.Radio149511_track_files);
            boolean cacheNewer = false;
            if ( playlistExpandable ) {
                needRefreshAction = true;
                if (!showingTrackInfo && !restoredShowingTrackInfo)
                    cacheNewer = true;
                // Example: a normal start passes Playlist.MILLSECS_IN_1_DAY; a recreation while
                // the info dialog was showing or being fetched passes 0.
                final long cacheExpiration = (cacheNewer ? Playlist.MILLSECS_IN_1_DAY : 0L);
                loadPlaylist(cacheExpiration);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio149511.this);
                expander.path = "Radio149511/radio_playlist_541766_535138_149511";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(Radio149511.this,
                                R.array.Radio149511_track_files,
                                R.array.Radio149511_track_titles,
                                R.array.Radio149511_track_descriptions,
                                R.array.Radio149511_track_types);
                // The inline playlist uses the automatic source, the current shuffle mode, repeat
                // OFF and the class name as id, the same values expandPlaylist uses.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = Radio149511.this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Rejoining a running playlist task and need to keep the correct option showing
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio149511.this, R.array.Radio149511_track_types, R.array.Radio149511_track_files);
            }
            if ( Radio149511_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            rotation = display.getRotation();

        // Colours the controls from the toolbar theme until onToolbarSwatchReady supplies a text
        // colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores scroll position, playback state and current row each time the activity leaves the
        // foreground.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background, an expandable playlist follows the manager's status:
        // EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and other
        // statuses change nothing.
        if ( playlistExpandable ) {
            AdManager.resume();
            final PlaylistStatus playlistStatus = Radio149511_PlaylistManager.getStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED ) {
                loadPlaylist(Playlist.MILLSECS_IN_1_DAY);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if ( pendingItem != null )
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise no
        // TrackInfoScrollY entry is written.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3; the connection callback then reconciles
        // playlists and runs any pending autoplay.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioActivity
                    = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            audioActivity.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(audioActivity, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls all three, so registrations stay paired across start and stop.
        if ( audioServiceReceiver == null ) {
            // Setup Intent Filter to filter out which Actions are watched in this Broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of BroadCastReceiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Link local broadcast manager and the broadcast receiver with the
            // IntentFilter.
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if ( setRingtoneReceiver == null ) {
            // Setup Intent Filter to filter out which Actions are watched in this Broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of BroadCastReceiver
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Link local broadcast manager and the broadcast receiver with the
            // IntentFilter.
            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if ( playlistManagerReceiver == null ) {
            // Setup Intent Filter to filter out which Actions are watched in this Broadcast receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of BroadCastReceiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Link local broadcast manager and the broadcast receiver with the
            // IntentFilter.
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Acts only with a service reference already held, as on a restart; on the first start
        // audioService is still null and onServiceConnected does the sync later.
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if ( playlistExpandable && !Radio149511_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();

        // Cancelling makes the task's row loop stop at its next isCancelled check and keeps the
        // list redraw in onPostExecute from running.
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the lookups after a restart find the current ones.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio149511_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, leaving the control background unchanged; the text colour is
        // applied in either case.
        if ( swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layoutControls = (LinearLayout) findViewById(R.id.music_controls);
            if (layoutControls != null)
                layoutControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // needLoaded is decided against the old local playlist before it is replaced: true
                // when the service has no playlist or holds that same playlist. The shuffle mode
                // is also read before the swap, so the loaded playlist takes the old local order,
                // else the service's, else SEQUENTIAL, while repeat is reset to OFF.
                boolean needLoaded = false;
                if ( audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) )
                    needLoaded = true;
                final Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder shuffle_mode = getShuffleMode();

                final Playlist loadedPlaylist = Radio149511_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.playbackOrder = shuffle_mode;
                    // The service's current track is carried into the new playlist, the list is
                    // redrawn (which may autoplay), and the result is written back to the file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if ( needLoaded ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    // Restarts the paused blink when the service is paused on the newly installed
                    // playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else
            if ( "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved playlist: rebuild from resources.
                expandPlaylist();
            }
            else
            if ( "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same handling as PLAYLIST_LOADED without saving, since expandPlaylist asks the
                // manager to save after expanding; the refresh progress is hidden even when no
                // playlist came back.
                boolean needLoaded = false;
                if ( audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) )
                    needLoaded = true;
                final Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder shuffle_mode = getShuffleMode();

                final Playlist expandedPlaylist = Radio149511_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.playbackOrder = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if ( needLoaded ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else
            if ( "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else
            if ( "com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws on an unknown name.
                // Only an expansion error changes the screen, by hiding the refresh progress.
                final String statusName = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status ) {
                        case ERROR_EXPANDING :
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING :
                            break;
                        case ERROR_SAVING :
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches the current local copy nor shares the new
        // playlist's identity, the method returns and the service keeps its own. If it shares the
        // identity, the service's current track is located in the new playlist. When the end is
        // reached, the playback state is copied from the service if it had a playlist, and the new
        // playlist goes to the service with player type 3.
        if ( audioService != null && newPlaylist != null ) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if ( audioPlaylist != null ) {
                Playlist.prepare();
                if ( !audioPlaylist.matches(playlist) ) {
                    if ( !audioPlaylist.isSamePlaylist(newPlaylist) )
                        return;
                    // Example: the service's copy has index 2 but its current item is X, which
                    // sits at index 5 in the new playlist, so indexOf gives 5, with indexOfUri as
                    // a second try when indexOf finds nothing. If index 2 does hold X, 2 is used
                    // directly. A result of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    int position = audioPlaylist.getCurrentIndex();
                    if ( position == -1 || !AudioItem.areSame(audioPlaylist.getItem(position), audioService.getCurrentItem()) ) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if ( audioItem != null ) {
                            position = newPlaylist.indexOf(audioItem);
                            if ( position == -1 )
                                position = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            position = -1;
                    }
                    if ( newPlaylist.isValidIndex(position) )
                        newPlaylist.setCurrentIndex(position);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if ( recyclerView == null )
            return;
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll position and runs the pending autoplay.
        if ( recyclerView.getAdapter() == null ) {
            int layoutId = R.layout.audio_list_row_radio149511;
            recyclerView.setAdapter(
               new PlaylistAdapter(this, this, this, playlist, layoutId));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }
        // The scroll position comes from the activity-private preferences written by
        // savePlaylistState, a different file from the one getPrefs returns.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            final int playlistIndex = prefs.getInt(PREFS_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                    layoutManager.scrollToPosition(playlistIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistLoaded) )
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistLoaded) )
                    playTrack(0);
                autoPlayOnStart = false;
            }
        }
    }

    private void savePlaylistState() {
        if ( layoutManager != null ) {
            // Stores the first completely visible row, or 0 when none is, and with a playlist its
            // playback state name and current index, committed synchronously.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_PLAYLIST_INDEX, firstVisiblePosition);
                    if ( playlist != null ) {
                        editor.putString(PREFS_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
    }

    private static final String PREFS_PLAYLIST_INDEX = "listIndex";
    private static final String PREFS_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.action.SAVE", null, this, Radio149511_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149511_playlist.json");
        // The playlist travels through Radio149511_PlaylistManager.setCurrentPlaylist; the SAVE
        // intent itself carries only the file name.
        Radio149511_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void expandPlaylist() {
        // Registers a playlist built from the path, automatic source, current shuffle order,
        // repeat OFF and class name as id as the manager's current playlist, then sends the ids of
        // the files, titles, descriptions and track types arrays with the file name and
        // SAVE_AFTER_EXPANDING set. Refresh progress stays visible until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        final Intent serviceIntent = new Intent("com.mivorio.dev535138.app541766.Radio149511.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149511_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149511/radio_playlist_541766_535138_149511";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = Radio149511.this.getClass().getName();
        Radio149511_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149511_track_files);
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149511_track_titles);
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149511_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149511_track_types);
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149511_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    private void setTimeText(String text) {
        // Finds the time view once; if the controls layout lacks it, the text is dropped without
        // error.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if ( timeCurrentView != null )
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText(title);
    }

    private void blinkTextView()
    {
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility((blinkState ? View.VISIBLE: View.INVISIBLE));
            blinkState = !blinkState;
        }
    }

    private String getSoundTypeName(int type) {
        // Codes 1, 2 and 4 as used by setAsRingtone; any other value throws
        // IllegalArgumentException, which is why the menu's type 3 is mapped to 4 before a call
        // reaches here.
        switch ( type ) {
            case 1: return getString(R.string.ringtone);
            case 2: return getString(R.string.notification_sound);
            case 4: return getString(R.string.alarm_sound);
            default : throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a
        // phone radio, gives false.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // With the refresh item available the progress is shown on it now; otherwise
        // progressWhenReady records the request for onCreateOptionsMenu.
        boolean wait = true;
        if ( refreshItem != null ) {
            wait = false;
            MenuItemCompat.b(refreshItem);
        }
        progressWhenReady = wait;
    }

    private void hideRefreshProgress() {
        if ( refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        progressWhenReady = false;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        // Returns the local playlist's order, else the service's order, else SEQUENTIAL.
        Playlist.PlaybackOrder order = null;
        if ( order == null ) {
            if ( playlist != null )
                return playlist.playbackOrder;
            if ( audioService != null )
                return audioService.getPlaybackOrder();
            return Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private boolean isNewHtml(String uri) {
        // Example: a null uri or one equal to lastBadHtml gives false and the stream fetch is
        // skipped; any other uri gives true.
        boolean isNew = (uri != null && !uri.equals(lastBadHtml));
        return isNew;
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; the full path
        // comes from the cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        // The task and pending item are cleared at once, so a recreation from here on does not
        // restart the fetch; the dialog work is posted to the main-thread handler.
        currentTask = null;
        pendingItem = null;

        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Only the object returned by ShoutcastInfo.empty() counts as no stream data.
                    // With data, the song title follows the item title after a blank line, and
                    // five status lines are built: online when status is non-zero or offline,
                    // current and unique listeners, peak, maximum and bitrate.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (shoutcast.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + shoutcast.getSongTitle()
                                : item.title);
                        trackInfoShoutcast
                                = getString(shoutcast.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, which hides those sections, and the
                    // description comes from the playlist item.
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
     * Runs in the background and reads the activity's playlist and service fields directly. For
     * each playlist row known to the cache it checks retention against the files on disk and
     * starts queued downloads when online; with the player reference set it also writes the
     * current row's live state and stops stale playing markers. The returned Boolean tells
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio149511 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if ( playlist != null && activity.audioCacheService != null ) {
                // Queued downloads are started only while NetworkState reports a connection.
                final boolean acceptingQueued = NetworkState.isConnected();
                final AudioCacheService audioCacheService = activity.audioCacheService;
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and the checks below also require isPlayingPlaylist before treating a row as
                    // current.
                    AudioItem currentItem = (isPlayingPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if ( audioItem != null ) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if ( audioCacheService.hasItem(uri) ) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A retained item whose file is gone loses retention.
                                if ( cacheItem.retained ) {
                                    if ( !activity.cachedFileExists(cacheItem.fileName) ) {
                                        audioCacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    // A downloaded record that is not retained becomes retained if
                                    // its file exists and falls back to NONE if not.
                                    if ( activity.cachedFileExists(cacheItem.fileName) ) {
                                        audioCacheService.setItemRetained(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                if ( acceptingQueued && cacheStatus == CacheItem.CacheState.QUEUED ) {
                                    if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ( (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem) ) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the live player: STREAMING or
                            // PLAYING while it plays, PAUSED when paused; a stopped player leaves
                            // the record unchanged.
                            if ( isPlayingPlaylist && isCurrentItem ) {
                                if ( audioService.isPlaying() ) {
                                    if ( audioService.isStreaming() )
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if ( audioService.isPaused() ) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the retention checks run; continue skips rows that
                    // need no change, so changed is set only for updated records.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if ( audioItem != null ) {
                            String uri = audioItem.uri;
                            if ( audioCacheService.hasItem(uri) ) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if ( cacheItem.retained ) {
                                    if ( activity.cachedFileExists(cacheItem.fileName) )
                                        continue;
                                    audioCacheService.setItemRetained(uri, false);
                                }
                                else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                        continue;
                                    if ( activity.cachedFileExists(cacheItem.fileName) ) {
                                        audioCacheService.setItemRetained(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed and the list view
            // exists.
            if ( !isCancelled() && changed && activity.recyclerView != null ) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
