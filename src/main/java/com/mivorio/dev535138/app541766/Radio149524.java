/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download state. onCreate either builds the
 * playlist from resource arrays or asks Radio149524_PlaylistManager to load or expand it. The
 * manager answers with local broadcasts, and PlaylistManagerReceiver uses them to replace the
 * playlist field, hand it to the service and redraw. onStart binds both services and registers
 * three receivers, and onStop undoes all of it, so those fields are live only in between.
 * Context-menu actions set sounds through a permission round trip, share text, fetch track details
 * and manage downloads.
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
 * Registers itself as the click, item-click and context-menu listener for its own controls and
 * list adapter, so every user action on the screen ends in onClick, onItemClick,
 * onCreateContextMenu or onContextItemSelected.
 */
public class Radio149524 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * A single static instance shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached, passing the literal "material".
     */
    private static ParentChecker helper = new ParentChecker();
    /**
     * -1 means not yet set. onCreate replaces it with AppInfo.getAppNameResId, and both share
     * paths pass it to AppInfo.getAppName when no track text is available.
     */
    int themeColor = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Kept only when onCreateOptionsMenu finds needRefresh set and null otherwise; both
     * refresh-animation helpers skip the menu call while it is null.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides between
     * loading and building directly in onCreate, saving in onStop and reloading in onRestart, and
     * it survives recreation through the saved state.
     */
    private boolean expandable;
    /**
     * Set only on a fresh launch that was not opened from a notification. Once a playlist and the
     * service are both available, one auto-play decision is made and the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    /**
     * Holds the context-menu group waiting on a permission (1 ringtone, 2 notification, 3 alarm)
     * and doubles as the permission request code; -1 means nothing is pending. pendingPermValue
     * holds the chosen list position, and the two are reset together on every deny, cancel or
     * completion path.
     */
    private int pendingPermRequest = -1;
    private int pendingPermValue = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Starting colour values only; applyThemeColor overwrites textColor and tintColor as soon as
     * onCreate runs.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * bindRequested stops onStart from issuing a second bindService while an earlier bind has not
     * connected yet. onStop clears both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set from the binder on connection and nulled in onDestroy. Every use checks for null because
     * clicks, broadcasts and list events can arrive before the connection does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when an entry is chosen. With the values set here only the share entry
     * appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Phase of the blinking elapsed-time view: the blinker runnable shows the view when this is
     * true, hides it when false, and flips it on each run.
     */
    private boolean blinkOn = false;
    /**
     * Started when the service reports Paused for this playlist and stopped on Preparing, Stopped,
     * Playing and in onDestroy. Each stop path also forces the time view back to VISIBLE, because
     * the blink may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio149524.this.timeCurrentView != null) {
                TextView textView = Radio149524.this.timeCurrentView;
                int visibility = Radio149524.this.blinkOn ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(visibility);
                Radio149524.this.blinkOn = !Radio149524.this.blinkOn;
            }

        }
    });

    /**
     * Bound to the thread that creates the activity, so runnables posted from info-task callbacks
     * run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * when one is cached and to the time text, then reposts itself only if the service is still
     * playing, so the loop ends by itself on pause or stop. A position of -1 means the service has
     * none and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * It is read from the intent only on a fresh start, so recreation does not restart the track.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text put in the title view. It survives recreation through the saved state and is
     * compared with the no_track string before a stop blanks the title.
     */
    private String statusText;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service. serviceBound is set right
            // after, so later onStart and playTrack calls skip a second bind.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The service may already be playing this list, so the title, time and buttons are
            // redrawn as soon as it is known.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two lists. If the service already holds the same playlist, the
            // activity adopts the service's instance so both edit one object. If the service holds
            // nothing, the activity's list is handed over. A different non-empty list is left
            // playing untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        // Every play, pause and stop request from this screen tags the service
                        // with player type 3 and turns off the service's own auto-play, so this
                        // screen's explicit requests decide what starts.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes precedence over the default of
                // track 0. Both flags are cleared so auto-play happens at most once per launch.
                // With no playlist yet, the flags stay set and refreshPlaylistView acts on them
                // later. As there, auto-play starts only when the player is stopped, or paused on a
                // different list.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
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
            // Only the flag is reset here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the cache service is pointed at its data file and asked to load this
            // screen's cache file before a CacheSyncTask is started, so the sync pass runs after
            // the load was requested. The task is kept in cacheTask so onStop can cancel it.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setActiveFile("audio_cache.dat");
            cacheService.requestLoad("Radio149524_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio149524.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    int trackInfoScrollY;
    private Playlist playlist;
    private PlaylistLoadTask pendingLoader;

    /**
     * needRefresh says whether the options menu keeps its refresh entry. refreshSpinning remembers
     * an animation state that must be applied once that menu item exists. Both survive recreation.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;

    /**
     * showingTrackInfo and the trackInfo strings hold the content of the track-info dialog (id 2).
     * onPrepareDialog fills the dialog from them, and onSaveInstanceState carries them across
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched behind the progress dialog (id 3). It is saved as a
     * Parcelable so a recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. Cancelling the progress dialog and onDestroy both cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Stream address that hasNewBadHtml compares against before a stream-info fetch, saved under
     * the key LastBad7Html. Being volatile, a write from one thread is seen by the others.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheTask;

    /**
     * Builds share text for one track. Non-empty album, artist and year are joined in that order
     * inside parentheses after the title, and a remote item also gets its uri after a space.
     * Example: title "Song", empty album, artist "Band", year "1999", remote uri u gives "Song
     * (Band, 1999) u". With no title the uri alone is used, and with neither the description is
     * empty; the result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                description = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Entry point for the three sound-setting actions once write-settings access is settled. The
     * pending fields are stored first because the answer arrives later, in
     * onRequestPermissionsResult or the rationale dialog, and both need the type and the track
     * position. The request code is the type itself, so codes 1 to 3 return to the matching cases
     * there.
     */
    private void setRingtoneWithPermission(int type, int index) {
        this.pendingPermRequest = type;
        this.pendingPermValue = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms first. Only the
            // positive button goes on to the real permission request; any other button, or a
            // cancel, drops the pending action.
            boolean permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissionRationale) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio149524.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio149524.this.pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio149524.this.pendingPermRequest = -1;
                                Radio149524.this.pendingPermValue = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio149524.this.pendingPermRequest = -1;
                        Radio149524.this.pendingPermValue = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With storage permission already granted, the action runs at once. Menu types 1, 2
            // and 3 become ringtone types 1, 2 and 4, the same mapping that getRingtoneTypeName
            // and onRequestPermissionsResult use.
            switch (type) {
                case 1:
                    setRingtone(index, 1);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermValue = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist JSON, passing the age
     * limit in milliseconds. The outcome comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.action.LOAD", null, this, Radio149524_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149524_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when an info fetch finishes. The fetch state is cleared at once, so a second
     * completion or a cancel finds nothing pending, and the dialog work is posted to the handler
     * so it runs on the UI thread. Only title, stream statistics and description are filled;
     * artist, album and year are blanked, which makes onPrepareDialog hide those rows.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio149524.this.removeDialog(3);
                    String shoutcast;
                    // ShoutcastInfo.empty() is the no-data marker and is compared by reference.
                    // Any other info adds its song title under the item title after two line
                    // breaks, and builds one line each for status, current and unique listeners,
                    // peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio149524.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Radio149524.this.trackInfoTitle = item.title;
                        }

                        shoutcast = Radio149524.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + Radio149524.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + newline + Radio149524.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + newline + Radio149524.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + newline + Radio149524.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Radio149524.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio149524.this.trackInfoShoutcast = shoutcast;
                    Radio149524.this.trackInfoArtist = "";
                    Radio149524.this.trackInfoAlbum = "";
                    Radio149524.this.trackInfoYear = "";
                    Radio149524.this.trackInfoDescription = item.description;
                    Radio149524.this.trackInfoScrollY = 0;
                    Radio149524.this.showingTrackInfo = true;
                    // The progress dialog is removed before the result dialog is shown, so the two
                    // never stack.
                    Radio149524.this.showDialog(2);
                    Radio149524.this.hasNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the order to the activity's list and to the service's list, which may be a different
     * object. It then stores the enum name under PLAYLIST_MODE in the app-wide preferences. A null
     * or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String msg) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = order;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for the repeat mode stored under REPEAT_MODE. The service
     * is told through its setter rather than by editing its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Confirm dialog used by both permission flows. Their click listeners treat BUTTON_POSITIVE as
     * yes and every other button as no, and their cancel listener resets the same pending state as
     * no.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(text)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this screen's
     * own list; in every other case the play button shows. Buttons are looked up lazily because
     * the controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null address that differs from lastBadHtml. While lastBadHtml is null,
     * every non-null address counts as new; a null address never does.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Sends the user to the system screen that lets this package modify system settings, using
     * request code 50. onActivityResult picks the pending action up again if the permission was
     * granted.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermRequest = type;
        this.pendingPermValue = index;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        Radio149524.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio149524.this.pendingPermRequest = -1;
                        Radio149524.this.pendingPermValue = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Radio149524.this.pendingPermRequest = -1;
                Radio149524.this.pendingPermValue = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    /**
     * Null or empty text is ignored.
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
     * Caches the view on first use; onCreate never looks it up, so the first call here finds it.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * A newColor of -1 asks for the toolbar theme's text colour; if the toolbar theme attribute is
     * unset, the previous textColor stays. The chosen colour tints the play, pause and stop icons
     * and colours the title and time text. tintColor becomes the theme's secondary text colour,
     * with textColor as the fallback.
     */
    private void applyThemeColor(int newColor) {
        int oldTextColor = this.textColor;
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                oldTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else
            oldTextColor = newColor;
        this.textColor = oldTextColor;

        this.tintColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        TextView secondaryView = (TextView) findViewById(R.id.time_current);
        if (secondaryView != null) {
            secondaryView.setTextColor(this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid position,
     * not a live stream, and for the ringtone type a device with telephony. Each failure shows a
     * long toast. Only a track that passes every check is handed to SetRingtoneService, along with
     * its folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String type = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and later comparisons
     * use the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Sets the playlist's current index, then reads the item through the adapter, so nothing plays
     * until refreshPlaylistView has installed one. The whole playlist goes to the service before
     * the play intent is sent with the track index. trackTitleView is nulled because
     * refreshPlaybackUi only rewrites the title while that cache is empty. If the service is not
     * bound yet, binding here makes the connection callback do that redraw instead.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;

                this.audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                startService(intent);
                this.trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps ringtone types to display names. Only 1, 2 and 4 are valid; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The descriptor
     * is published with setCurrentPlaylist before the service starts, so the service finds it. The
     * current shuffle order is kept but repeat is reset to OFF, and SAVE_AFTER_EXPANDING asks the
     * manager to write the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio149524_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149524/radio_playlist_541766_535138_149524";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio149524_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149524_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149524_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149524_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149524_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149524_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        stopRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row savePlaybackState stored under listIndex, or 0 if none. When neither auto-play
     * request is set, the method returns without touching the flags.
     */
    private void refreshPlaylistView() {
        if (this.recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recycler.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149524);
            this.recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }

    }

    /**
     * App-wide preferences file shared under the AudioActivity name, holding PLAYLIST_MODE and
     * REPEAT_MODE. The scroll position and player state go to this activity's own getPreferences
     * file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the order from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. commit writes them synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist. Almost every playback UI update is gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist p = audioService.getPlaylist();
            isPlaying = this.playlist.isSamePlaylist(p);
        }
        return isPlaying;
    }

    /**
     * Below API 23 there is no runtime grant to check, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports its
     * absence, which blocks the ringtone menu entry and action.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * refreshSpinning ends up true only when no menu item exists yet. onCreateOptionsMenu calls
     * this method again once the item exists, so a call made before the menu was built is applied
     * then.
     */
    private void stopRefreshAnimation() {
        boolean on = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            on = false;
        }
        this.refreshSpinning = on;
    }

    /**
     * Always clears refreshSpinning, so nothing is replayed the next time the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Does nothing unless the service is playing this screen's list. The title is taken from the
     * service only while trackTitleView is null, which is why playTrack and onStop clear that
     * cache. The one-second progress loop starts only while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (!audioService.hasTrack()) {
                setTimeText("0:00");
            } else {
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The playlist is handed over through a static setter before the SAVE service starts. The
     * manager writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.action.SAVE", null, this, Radio149524_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149524_playlist.json");
        Radio149524_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other position plays at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        Radio149524.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the list position; onContextItemSelected decodes both. The
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149524_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String eventType = "Radio";
        return eventType;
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and an
     * action is pending, it is retried through setRingtoneWithPermission, which goes on to the
     * storage permission check; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingPermValue != -1) {
                    this.setRingtoneWithPermission(this.pendingPermRequest, this.pendingPermValue);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the whole playlist to the service and starts the
     * current index, or 0 when there is no playlist. Pause and stop are sent only when the service
     * is connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio149524.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this list. Otherwise
            // they just move the playlist's own current index and redraw, so the choice takes
            // effect on the next play.
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder order;
            String message;
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                order = Playlist.PlaybackOrder.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(order, message);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
            // when there is no playlist.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Item ids carry list positions, so -1 marks an entry this screen did not build, and it goes
     * to the superclass. The group id picks the action. A disallowed sound action breaks out to
     * the final return true, so the selection is still consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    // Write-settings access is checked first. Without it the user is sent to the
                    // system screen and the action resumes in onActivityResult; with it the
                    // storage permission check follows.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Share sends the describeNowPlaying text as plain text, and the app-name text
            // replaces it only when the built text is empty. When the playlist or item is missing,
            // a toast is shown and no intent is started.
            case 4: {
                if (!this.shareAllowed) {
                    return true;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String shareText = describeNowPlaying(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) {
                    return true;
                }
                this.startActivity(intent);
                return true;
            }
            // Track info stores the item and shows progress dialog 3; its onPrepareDialog starts
            // the fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Download then play, only for downloadable items that are not live streams. The play
            // intent carries the playlist id, the manager prefix, the title and a pending intent
            // that reloads the playlist JSON, so the service can restore the list. Each
            // PendingIntent takes a fresh request code from RequestCodes.next, because Android
            // treats PendingIntents that differ only in extras as the same one.
            case 11: {
                AudioItem audioItem;
                if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null
                        && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist list = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                    if (list != null) {
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149524_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio149524_PlaylistManager.createLoadIntent(this, "Radio149524_playlist.json");
                    playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pi == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With a bound cache service the download starts directly. Otherwise a
                    // DOWNLOAD intent carrying the same uri and auto-play pending intent starts
                    // the service.
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri, false, true, pi);
                    } else {
                        Intent intent2 = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                        intent2.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                        intent2.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pi);
                        startService(intent2);
                    }
                    Radio149524.getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            }
            // Download only, with the same eligibility rules: either directly or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                AudioItem audioItem;
                if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                        return true;
                    }
                    Intent intent3 = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent3.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                    intent3.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                    startService(intent3);
                    return true;
                }
                return true;
            }
            // Cancel needs the bound cache service; there is no intent fallback here.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(position);
                Radio149524.getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track, so a menu opened on another row does not affect the playing one.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets a track's saved progress to 0. For the current track of this list the service
            // also resets playback. The list is redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean notify = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        notify = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file directly when the cache service is bound, and otherwise
            // through a DELETE intent.
            case 19: {
                AudioItem audioItem;
                if (this.playlist != null && (audioItem = this.playlist.getItem(position)) != null) {
                    if (this.cacheService != null) {
                        this.cacheService.deleteCached(audioItem.uri);
                    } else {
                        Intent intent2 = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                        startService(intent2);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in a fixed order. The controls stub is inflated before the buttons are
     * looked up, since they live in its layout. The recycler and layout manager exist before any
     * playlist is shown. Saved state is read before the playlist decision because it changes the
     * load age and the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio149524_activity_title);

        // The stub gets radio_controls and NO_ID, so the inflated view keeps its own id; if
        // inflation returns null, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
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

        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog and refresh state written by onSaveInstanceState, so the keys must
        // match there. A saved pendingItem counts as an unfinished info fetch.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedState.getString("StatusText");
            if(this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedState.getBoolean("NeedRefreshAction");
            this.expandable = savedState.getBoolean("PlaylistIsExpandable");

        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Auto-play comes from the intent only on a fresh start, and auto-play of track 0 is
            // also skipped when the screen is opened from a notification.
            this.autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = savedState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from the saved JSON, with age
        // limit 0 instead of 86400000 when a track-info dialog was showing or being fetched. A
        // non-expandable one is built from resources here and shown at once. When the manager is
        // busy, its pending broadcast delivers the playlist, and only the refresh flags are set
        // up.
        if (!Radio149524_PlaylistManager.isLoadingOrExpanding(this)) {
            this.expandable = Playlist.isExpandable(this, R.array.Radio149524_track_types, R.array.Radio149524_track_files);
            if (expandable) {
                this.needRefresh = true;
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149524/radio_playlist_541766_535138_149524";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio149524_track_files,
                        R.array.Radio149524_track_titles,
                        R.array.Radio149524_track_descriptions,
                        R.array.Radio149524_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playbackOrder = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedState == null) {
                this.expandable = Playlist.isExpandable(this, R.array.Radio149524_track_types, R.array.Radio149524_track_files);
                this.needRefresh = this.expandable;
            }
            if (Radio149524_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout  = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 takes the toolbar theme colour until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info around an inflated view kept in trackInfoView, which
     * onPrepareDialog fills; its button and its cancel both clear showingTrackInfo so it is not
     * restored. Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch
     * and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        Radio149524.this.showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio149524.this.showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this).a()
                        .a(this.trackInfoView)
                        .a(clickListener)
                        .a(cancelListener)
                        .b();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; once a fetch finishes, showTrackInfo
                        // has already cleared infoTask and removed the dialog.
                        if (Radio149524.this.infoTask != null) {
                            Radio149524.this.infoTask.cancel(true);
                            Radio149524.this.infoTask = null;
                            Radio149524.this.pendingItem = null;
                            Radio149524.this.removeDialog(3);
                        }
                    }
                };

                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share entry is kept when showShare is set, and the refresh entry only when needRefresh
     * is set. Any remembered animation state is applied now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShare) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                stopRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels a running info fetch and stops the blinker so neither touches the activity after it
     * is gone, then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingItem = null;
        audioService =  null;
        super.onDestroy();
    }

    /**
     * Share text comes from the service when it has a track: its now-playing text, unless empty or
     * equal to no_track, plus the uri of a remote item. Otherwise it comes from the playlist's
     * current item, and the app-name text covers an empty result. Shuffle entries return handled
     * false so the superclass also sees them. Repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            savePlaybackState();
            startPlaylistExpand();
            Radio149524.getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String shareText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String trackName = this.audioService.getNowPlayingText();
                if (trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track))) {
                } else {
                    shareText = getString(R.string.listening_to, trackName);
                }

                AudioItem item2 = this.audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item2.uri;
                }
            } else if (this.playlist == null || this.playlist.getCurrentIndex() == -1) {
            } else {
                shareText = describeNowPlaying(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. The title falls back to track_has_no_title.
     * Artist, album, year, stream info and description each show their heading, divider and text
     * only when the text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);

                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text is laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            Runnable update = new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, Radio149524.this.trackInfoScrollY);
                                }
                            };

                            scrollView.post(update);
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)

        {
            // Dialog 3 starts the fetch for pendingItem. A live stream is queried by
            // StreamInfoTask only if hasNewBadHtml accepts its address; otherwise empty info is
            // shown at once. Other items use AssetInfoTask for assets and RemoteInfoTask for
            // everything else. Each task reports back through a listener object built with this
            // activity and the item.
            final AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String htmlStream = item.uri;
                    if (hasNewBadHtml(htmlStream)) {
                        this.pendingItem = item;

                        StreamInfoTask.DownloadListener2 listener = new Radio149524$15(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{htmlStream});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback listener = new Radio149524$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.infoTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // If the asset cannot be opened, the fetch ends and the item's basic
                            // info is shown instead.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                final AudioItem localItem = item;
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio149524.this.removeDialog(3);
                                        Radio149524.this.showTrackInfo(localItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable.
                if (this.handler != null) {
                    this.handler.post(new Runnable()

                    {
                        @Override
                        public void run() {
                            Radio149524.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound actions from setRingtoneWithPermission and map to ringtone
     * types 1, 2 and 4. An empty result array or a denial does nothing. Pending state is cleared
     * after every result, including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                this.setRingtone(this.pendingPermValue, 1);
                break;
            case 2:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                this.setRingtone(this.pendingPermValue, 2);
                break;
            case 3:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                this.setRingtone(this.pendingPermValue, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermRequest = -1;
        this.pendingPermValue = -1;
    }

    /**
     * When the screen returns from the background, an expandable list is refreshed: one the
     * manager last expanded is expanded again, and a saved one is reloaded with the 86400000 age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.expandable) {
            AdManager.resume();
            PlaylistStatus status = Radio149524_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The dialog scroll offset is read from the live view
     * and written only while the dialog is showing; otherwise no offset is written, and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START intent, and the cache service unless it is already
     * bound. It registers the three receivers once, each guarded by its field until onStop clears
     * it. The final refresh covers a service that is already connected; a fresh bind redraws from
     * the connection callback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists, and only while the manager is not
        // already saving or expanding.
        if (expandable && !Radio149524_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // View caches are cleared so the next start looks the views up again, and
        // startRefreshAnimation clears refreshSpinning.
        this.trackTitleView = null;
        this.seekBar = null;
        startRefreshAnimation();
    }

    /**
     * A -1 swatch leaves the controls background unchanged. textRgb goes to applyThemeColor, where
     * -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textRgb);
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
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
     * Ignores every broadcast unless the service is playing this screen's list. STATE_CHANGED
     * carries a state name that is turned into the enum with valueOf, which throws for a null or
     * unknown name.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state;
            String action = intent.getAction();

            if(!Radio149524.this.isPlayingPlaylist())
                return;
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState targetState = AudioService.PlaybackState.valueOf(state);
                switch (targetState) {
                    // Preparing shows the service's title and the pause button before audio
                    // starts, stops any blinking and resets the position to 0.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        Radio149524.this.updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            Radio149524.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the position and shows play. The title is blanked unless it
                    // is null or already the no_track text. The seek bar is looked up here when it
                    // is not cached.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            Radio149524.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        }
                        else
                            setTrackTitle("");
                        break;
                    // Playing restarts the progress loop through refreshPlaybackUi, and Paused
                    // starts blinking the frozen time.
                    case Playing:
                        Radio149524.this.refreshPlaybackUi();
                        Radio149524.this.updatePlayPauseButtons(true);
                        if((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            Radio149524.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio149524.this.updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so its rows can show the new state.
                RecyclerView.Adapter adapter;
                adapter = Radio149524.this.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped and a real title is on
                // screen, the title is blanked instead. Otherwise the text is shown as sent.
                String value = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                String text = null;
                if(value == null || value.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                else {
                    text = value;
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                    state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                    if(state != null) {
                        setTrackTitle(state);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean shouldReplace = false;

            // shouldReplace is decided against the old playlist field before it is overwritten,
            // and the service gets the new list only if it has none or is playing the same
            // playlist. getShuffleMode is also read while the old list is still in place, so the
            // user's order carries over, while repeat goes back to OFF.
            if ("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // try to replace music, unless different list is currently playing
                    shouldReplace = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist list = Radio149524_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // inheritPlaylistState runs before the list is drawn, so the rows show the
                    // carried-over current index and playback state. The loaded list is then saved
                    // back.
                    inheritPlaylistState(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if(shouldReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, the playlist is rebuilt from resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded results get the same swap as loaded ones but no save here, since the
                // expand request already asked the manager to save. The refresh animation state
                // then ends.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // try to replace music, unless different list is currently playing
                    shouldReplace = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist list = Radio149524_PlaylistManager.getCurrentPlaylist();
                if (list != null) {

                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    inheritPlaylistState(playlist);
                    refreshPlaylistView();

                    if(shouldReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                startRefreshAnimation();
            } else if (!"com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev535138.app541766.Radio149524.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name, and only ERROR_EXPANDING resets the refresh
                // state.
                String statusString = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Copies the service's playback position into a new list. At both call sites the playlist
         * field already holds newList. If the service's list does not match it and is a different
         * playlist, the method returns without handing newList to the service. For the same
         * playlist, the current index is kept while it still points at the item the service plays;
         * otherwise the item is searched by identity, then by uri. Example: service at index 4,
         * item found at 2 by uri, so newList's index becomes 2.
         */
        private void inheritPlaylistState(Playlist newList) {
            if (audioService != null && newList != null) {
                Playlist currentlyPlaying = audioService.getPlaylist();
                if (currentlyPlaying != null) {
                    Playlist.prepare();
                    if (!currentlyPlaying.matches(playlist)) {
                        if (!currentlyPlaying.isSamePlaylist(newList)) {
                            return;
                        }
                        // carry the service's current track over to the new list
                        int currentTrack = currentlyPlaying.getCurrentIndex();
                        if(currentTrack == -1 || !AudioItem.areSame(currentlyPlaying.getItem(currentTrack), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if(currentItem != null) {
                                currentTrack = newList.indexOf(currentItem);
                                if(currentTrack == -1) {
                                    currentTrack = newList.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                currentTrack = -1;
                            }
                        }
                        // A -1 or out-of-range result leaves newList's current index unchanged.
                        if(newList.isValidIndex(currentTrack)) {
                            newList.setCurrentIndex(currentTrack);
                        }
                    }
                    // The new list takes the service's state, so its rows show it as playing or
                    // paused.
                    newList.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newList);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service on a background thread,
     * returning whether anything changed; onPostExecute then redraws the list. It reads the
     * activity's fields through the activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio149524 activity;

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean data = (Boolean) obj;

            // Results of a cancelled task are dropped without a redraw.
            if(!isCancelled()) {
                if (data) {
                    if (this.activity.recycler != null) {
                        RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return;
        }

        @Override
        protected final void onCancelled() {
            return;
        }

        @Override
        protected final Object doInBackground(Object[] paramSet) {
            boolean changed = false;

            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                // A stored file counts as present when it exists. The download-allowed flag
                // decides whether QUEUED items are started; it is read once for the whole pass.
                boolean connected = NetworkState.isConnected();
                AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // currentItem comes from the service only when the service plays this
                    // playlist; otherwise AudioItem.empty() is compared against each item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();

                    for (int count = 0; count < size; count++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(count);
                        if (item != null) {
                            String key = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                // Retained records whose file name is empty or whose file is gone
                                // lose their retained mark. A downloaded record that is not yet
                                // retained becomes retained if its file exists, or goes back to
                                // NONE if not; either way it counts as a change.
                                if (cacheItem.retained) {
                                    if (this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || (!new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.activity.cacheService.setItemRetained(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || (!new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    } else {
                                        this.activity.cacheService.setItemRetained(key, true);
                                    }
                                    changed = true;
                                }
                                // state comes from the record fetched before the updates above.
                                // Queued downloadable, non-live items are started while connected.
                                // Playing or streaming records of any item other than the
                                // service's current one are set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (!connected || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !current) {
                                            this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isDownloadable()) {
                                    if(!item.type.isLiveStream()) {
                                        this.activity.cacheService.download(key);
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service; a stopped service leaves its record as it is.
                            if (samePlaylist && current) {
                                if (audioService.isPlaying()) {
                                    this.activity.cacheService.setItemStatus(key, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the file checks run.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String mediaKey = item.uri;
                            if (this.activity.cacheService.hasItem(mediaKey)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(mediaKey);
                                if (cacheItem.retained) {
                                    if (this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || (!new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.activity.cacheService.setItemRetained(mediaKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || (!new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        this.activity.cacheService.setItemStatus(mediaKey, CacheItem.CacheState.NONE);
                                    } else {
                                        this.activity.cacheService.setItemRetained(mediaKey, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }
    }


}
