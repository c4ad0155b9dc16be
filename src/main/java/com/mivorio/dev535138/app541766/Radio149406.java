/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, drives playback by sending
 * intents to a bound AudioService, and keeps the per-track download states of a bound
 * AudioCacheService in step with that list. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved through the Radio149406_PlaylistManager service, whose
 * results come back as local broadcasts. onStart binds both services and registers the receivers,
 * and onStop undoes both. The audio connection callback reconciles the activity's playlist with
 * the service's and may auto-play once per launch. A separate flow fetches tag or Shoutcast
 * details for one track into a managed dialog, keeping its text in fields that survive recreation
 * through the saved state.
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
 * Handles clicks on the playback controls by view id, and serves as the item-click and
 * context-menu callback that refreshList hands to PlaylistAdapter.
 */
public class Radio149406 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance of the screen; isParentReachable asks it with
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and both share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean retainingInstance;
    /**
     * Starts as STREAM, but onStart overwrites it from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created anew on each cache-service connection and cancelled in onStop; its loop checks
     * isCancelled, so a cancel ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * pendingRequestType and pendingRequestIndex carry the chosen sound kind (1 ringtone, 2
     * notification, 3 alarm) and the row position across the write-settings screen, the
     * storage-permission request and their callbacks; -1 in either means nothing is pending. The
     * type also serves as the runtime-permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * When audioConnection finds the service holding the same list, it adopts the service's
     * instance here, so index and mode changes made through this field then reach that same
     * object.
     */
    private Playlist playlist;
    private PlaylistLoadTask playbackHelper;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while it is null,
     * startRefreshProgress only records the request in progressPending.
     */
    private MenuItem refreshItem;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private int iconTint = -536870913;
    private int activeIconTint = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Scroll offset of the track-info dialog's ScrollView; onSaveInstanceState reads it from the
     * live view and onPrepareDialog reapplies it, and each newly shown result resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * trackInfoTitle through trackInfoDescription are the texts of dialog 2; onPrepareDialog hides
     * every section except the title whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; it stays non-null while progress dialog 3 waits and
     * is saved as a parcelable, so a recreated activity prepares dialog 3 with it again.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it, while
     * showTrackInfo and the tag callback clear it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 should show; both of the dialog's listeners clear it, and
     * onPrepareDialog leaves the dialog untouched when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL whose info fetch last failed with status -3 or -1; differsFromLastBad compares
     * against it so that URL is not fetched again. It is volatile because the StreamInfoTask error
     * callback writes it and sends only its UI step through runOnUiThread.
     */
    volatile String lastBadHtml;

    /**
     * Background color for the control bar, set from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable; the list is then
     * loaded, expanded and saved through the manager service, and onRestart and onStop act only in
     * that case.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not started from a notification; cleared once audioConnection
     * or refreshList has considered playing track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * audioServiceBinding marks a bind request in flight and audioServiceBound a live connection;
     * onStart binds only when both are false, and onStop clears both after unbinding.
     * onServiceDisconnected clears only the bound flag.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Set in cacheConnection and cleared by onStop and on disconnect; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;
    /**
     * These four flags gate both the entries onCreateContextMenu adds and the actions
     * onContextItemSelected performs; as initialised, only the share entry among them is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned as an always-shown action with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;
    /**
     * Set when the refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is found. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Flipped by blinkTask on each tick to flash the time label while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 when absent or when state is
     * restored. audioConnection or refreshList consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onCreate; refreshList installs the adapter and restores the scroll position, and
     * saveListState reads the first visible row through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the share text for a playlist item: the title followed by any of album, artist and
     * year in parentheses, then the URI for remote items; with no title the URI alone is used. The
     * result always goes through the listening_to format, so a null item, or one with neither
     * title nor URI, still yields that format with an empty description.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum;
                boolean haveArtist;
                boolean haveYear;
                haveAlbum = (album != null && album.length() > 0);
                haveArtist = (artist != null && artist.length() > 0);
                haveYear = (year != null && year.length() > 0);
                // Only non-empty fields go in, comma-separated in album, artist, year order; for
                // example title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (!haveArtist) {
                        // Neither album nor artist: only the year fills the parentheses, as in
                        // "Song (1999)".
                        if (haveYear) {
                            title += year;
                        }
                    } else {
                        // Artist without album: "Song (Band)", or "Song (Band, 1999)" when a year
                        // exists.
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    title += ")";
                }
                // Remote items also carry their address, so "Song (Band)" becomes "Song (Band)"
                // followed by a space and the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackDescription = title;
            } else {
                // Without a title the raw URI becomes the description; an empty URI leaves it
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Second step of setting a sound: it remembers the request, then makes sure
     * WRITE_EXTERNAL_STORAGE is granted before calling setTrackAsSound. When the permission is
     * missing it shows a rationale dialog if the platform asks for one, otherwise it requests
     * directly; on both paths the type is the request code, so onRequestPermissionsResult picks
     * the sound kind from it. When the permission is present, type 1, 2 or 3 maps to
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingRequestType = type;
        pendingRequestIndex = track;
        if (ContextCompat.checkSelfPermission(Radio149406.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the permission request; the
                                // negative button, any other button value and a cancel all drop
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio149406.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
            }
            // Returns with the pending fields still set, because the permission callback needs the
            // stored track index.
            return;
        }
        // Example: type 2 with index 5 sets row 5 as the notification sound. Any other type does
        // nothing, and the pending fields are cleared either way.
        switch (pendingRequestType) {
            case 1:
                setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing howOld as the
     * maximum age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast in PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long howOld) {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.action.LOAD", null,
                this, Radio149406_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149406_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", howOld);
        startService(intent);
    }

    /**
     * Fills and shows dialog 2 for a live stream from its Shoutcast data. infoTask and
     * trackInfoItem are cleared at once so a later save no longer records a pending fetch, and the
     * dialog work is posted to handler so it runs on that handler's thread even when this is
     * called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // info is compared by reference with ShoutcastInfo.empty(), the value passed
                    // when the URL failed before or an asset could not be opened; in that case
                    // only the item title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // separators and the song title; otherwise it is the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + eol + eol + info.getSongTitle() : item.title;
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // string resource.
                        shoutcastInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the local playlist and to the one the service holds, which may be the
     * same object. It stores the order's name under PLAYLIST_MODE with a synchronous commit and
     * shows message only when it is non-empty, so the options-menu paths pass null to stay silent.
     */
    private void setPlayOrder(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlayOrder for the repeat mode: the service gets it through setRepeatMode,
     * the local playlist directly, and the name is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows a support AlertDialog with the prompt, one click listener and one cancel
     * listener; each caller's click listener tells the buttons apart by its which argument.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .b(prompt)
                .a(listener)
                .b(listener)
                .a(cancel);
        Dialog dialog = builder.b();
        dialog.show();
    }

    /**
     * true means show pause instead of play. The value is forced false when the service holds
     * another list, so this screen then offers play. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean visible) {
        visible = visible && isThisPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml, so a null URL is treated the
     * same as a known failure.
     */
    private boolean differsFromLastBad(String pageUrl) {
        if (pageUrl != null && !pageUrl.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * First step of setting a sound where the system write-settings grant is missing: after the
     * user confirms, it opens the system screen for this package with request code 50.
     * onActivityResult then checks the grant again and continues with setSoundWithPermission using
     * the stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRequestType = type;
        pendingRequestIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Picks the tint for the playback controls: -1 means take the text color of the toolbar theme,
     * and any other value is used as given. When the theme attribute is missing and color is -1,
     * iconTint keeps its earlier value. SRC_IN paints each icon's visible pixels in that color
     * while keeping its shape. onCreate calls this with -1 and onToolbarSwatchReady with the
     * swatch font color.
     */
    private void applyThemeColor(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconTint = color;
        }
        activeIconTint = iconTint;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconTint);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView songTitle = (TextView) findViewById(R.id.track_title);
        if (songTitle != null) {
            songTitle.setTextColor(iconTint);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconTint);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound. It checks that storage is mounted, a playlist exists, the
     * index is valid and the item is not a live stream, and it refuses ringtones on a device
     * without phone service; each refusal shows a long toast naming the problem. It then hands the
     * item, the playlist folder and the type to SetRingtoneService, whose outcome comes back as a
     * local broadcast.
     */
    private void setTrackAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it in timeCurrentView, which the blink timer also uses;
     * without the view this does nothing.
     */
    private void setCurrentTime(String displayText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(displayText);
        }
    }

    /**
     * Starts playback of track i. It marks the track current locally and takes the item from the
     * adapter, so refreshList must have run first. It then gives the service this playlist with
     * player type 3 and auto-play off and sends the play action with the index. If the service is
     * not bound yet, it binds with the same intent and audioConnection refreshes the UI; otherwise
     * the UI refreshes at once. With no item or no service, only the local index changes.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi write the title again, since
            // it only does so while this field is null.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Also records the text in statusText so it survives recreation; the view is looked up once
     * and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their resource names, for example TYPE_ALARM to
     * alarm_sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResource);
    }

    /**
     * Lower-cases the prefix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a click that reports -1 never reaches playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String id = getEventName();
        String name = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu: each entry's item id is the row position and its group id names
     * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. The info entry appears only when the row has an item, the
     * ringtone entry also needs phone service, and an invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio149406_activity_title);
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
        return parentChecker.isReachable(Radio149406.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the write-settings screen opened with code 50: if the grant is now present and a
     * request is pending, the flow continues with the storage-permission step; otherwise the
     * pending request is dropped. Other codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop need a bound service and only send it an intent; play also hands over
     * this playlist and the current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        String id = getEventName();
                        String name = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service holds this list, the service moves playback back. Otherwise
                // only the local cursor steps back and the list redraws to show it, without
                // playing anything.
                case R.id.prev:
                    if (isThisPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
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
                // Same split as previous; the local path advances with reason MANUAL.
                case R.id.next:
                    if (isThisPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                // Only SEQUENTIAL switches to SHUFFLE; any other order switches back to
                // SEQUENTIAL.
                case R.id.indicator_shuffle:
                    Playlist.PlaybackOrder playOrder = getPlayOrder();
                    if (playOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setPlayOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
                // Without a playlist the mode reads as OFF, so the first tap sets ONE_TRACK on the
                // service alone.
                case R.id.indicator_repeat:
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
                    break;
            }
        }
    }

    /**
     * Decodes a long-press entry: the item id is the row position and the group id the action.
     * Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 and 12 download (11 then plays), 13
     * cancels a download, 14 and 15 play, 16 and 17 pause and stop the current track, 18 resets
     * its progress and 19 deletes its cached file. A recognised group whose conditions fail still
     * ends in the return true at the bottom; unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 1:  // TYPE_RINGTONE
                    // With the system write grant already present, the flow goes straight to the
                    // storage-permission step; otherwise it first asks for the write-settings
                    // grant. The type and position are kept in the pending fields through both.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:  // TYPE_NOTIFICATION
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:  // TYPE_ALARM
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Shares the text describeTrack builds; a null item or a missing playlist
                        // shows an error toast and starts no share.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String shareText = describeTrack(playlistItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // fetch for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            trackInfoItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play: a PendingIntent for the AudioService play action carries
                // the track index, player type 3, the playlist id and manager prefix, the title,
                // and a nested PendingIntent that reloads this playlist. Each PendingIntent takes
                // its own request code from RequestCodes.next(), because PendingIntents whose
                // intents differ only in extras would otherwise resolve to the same one. The
                // download goes to the bound cache service, or as a DOWNLOAD intent when it is not
                // bound. Only downloadable, non-live items qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            int reqCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackDescription = playlistItem.title;
                            Intent play = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this,
                                    AudioService.class);
                            play.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                            play.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                play.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            play.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio149406_PlaylistManager.getPrefix());
                            if (trackDescription != null && !trackDescription.isEmpty()) {
                                play.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", trackDescription);
                            }
                            Intent load = Radio149406_PlaylistManager.getLoadIntent(this, "Radio149406_playlist.json");
                            play.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), load, 0));
                            PendingIntent autoPlay = PendingIntent.getService(this, reqCode, play, 0);
                            if (autoPlay != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(playlistItem.uri, false, true, autoPlay);
                                } else {
                                    Intent cache = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cache.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", playlistItem.uri);
                                    cache.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                    cache.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(cache);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            String id = getEventName();
                            String name = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Download only, under the same conditions and with the same fallback as group 11,
                // but with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", playlistItem.uri);
                                cache.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                startService(cache);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause here, and stop in group 17, act only when the row is the current track of
                // the list the service holds; otherwise the entry falls through to return true
                // without acting.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Reset: for the service's current track it resets playback and zeroes the cached
                // progress; for any other row it zeroes progress only when the cache service is
                // bound. The list redraws to show the change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean modified = false;
                        if (isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            modified = true;
                        } else if (cacheService != null) {
                            modified = true;
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(playlistItem.uri);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", playlistItem.uri);
                                startService(cache);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: views and listeners first, then restored state and
     * intent extras, then the playlist (refreshList needs recyclerView and layoutManager), then
     * the volume stream, the ad, the rotation and the tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio149406_activity_title);

        // Inflate the radio play controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // An inflated id of -1 leaves the inflated root with the id from its own layout; if
            // inflation returns nothing, the stub is hidden.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each lookup is guarded, so a field already set is reused.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys. showingInfo becomes true
        // when the info dialog was open or a fetch was pending, which makes the playlist load
        // below use a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read from the intent only on a fresh creation, so a rotation
            // does not start it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager holds no playlist, an expandable list is loaded through the manager
        // (and expanded if no saved copy qualifies) with the refresh item kept. A plain list is
        // instead built here from the resource arrays with automatic source, the current order,
        // repeat off and the class name as id, and then shown. When the manager already holds a
        // playlist, only the flags are set, and a running expansion shows the spinner.
        if (!Radio149406_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149406_track_types, R.array.Radio149406_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                loadPlaylist(showingInfo || showingTrackInfo ? 0 : Playlist.MILLSECS_IN_1_DAY);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149406/radio_playlist_541766_535138_149406";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio149406_track_files,
                        R.array.Radio149406_track_titles,
                        R.array.Radio149406_track_descriptions,
                        R.array.Radio149406_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playbackOrder = getPlayOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio149406_track_types, R.array.Radio149406_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio149406_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info view; its inflated view is kept in trackInfoView because
     * onPrepareDialog and onSaveInstanceState read its children, and both of its listeners clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it while a fetch
     * runs cancels the fetch and discards the dialog, so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater vi = LayoutInflater.from(this);
                trackInfoView = vi.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });
                return builder.b();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned or removed according to shareAsAction. The refresh item stays only
     * when refreshPending is set, and keeping it also starts a spinner that was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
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
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and stops the blink timer, then drops the item and service references
     * before super runs.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. The repeat items need a playlist. The shuffle items
     * change the order but leave handled false, so super still sees them. Refresh saves the scroll
     * position and then rebuilds the list through expandPlaylist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String id = getEventName();
                String name = getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers what the service is playing: its now-playing text, unless that is
            // the no_track string, plus the URI for remote items. Without a service track it
            // describes the playlist's current item, and an empty result falls back to the app
            // name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Unhandled items go to super, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and track state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2 the title falls back to
     * track_has_no_title, and each other section's heading, line and text show only when its text
     * is non-empty. For dialog 3 it starts the fetch whose result later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View v;
        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                    // The saved offset is applied in a posted step so it runs after the dialog has
                    // laid out its content.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams: a new URL starts StreamInfoTask, while a URL that failed before
                // skips the fetch and shows the dialog without Shoutcast lines.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            // Keeping trackInfoItem set during the fetch lets onSaveInstanceState
                            // save it, so a recreated activity prepares dialog 3 with it again.
                            trackInfoItem = item;
                            // A result goes to showTrackInfo, which removes the progress dialog
                            // and shows dialog 2.
                            StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int status) {
                                    // Codes -3 and -1 keep the failed url, which is not fetched again.
                                    if (status == -3 || status == -1) {
                                        lastBadHtml = url;
                                    }
                                    // The error step runs on the UI thread through
                                    // TrackInfoErrorRunnable.
                                    runOnUiThread(new TrackInfoErrorRunnable(Radio149406.this));
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                            break;
                        }
                    } else {
                        // Other items: tags come from AssetInfoTask for bundled assets or from
                        // RemoteInfoTask by URL, and both report to this one callback.
                        trackInfoItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // The file's tags fill the dialog; without tags those sections stay empty.
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = tags != null ? tags.artist : "";
                                trackInfoAlbum = tags != null ? tags.album : "";
                                trackInfoYear = tags != null ? tags.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                // The asset path is the item URI, prefixed by the playlist folder
                                // and a slash when the folder is non-empty; for example folder
                                // "songs" and URI "a.mp3" open "songs/a.mp3".
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // dialog shows the item without tags through a posted step.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item, as after a cancelled fetch, the progress dialog is removed in
                    // a posted step rather than inside this callback.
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

    /**
     * Request codes equal the pending sound type set in setSoundWithPermission. A grant sets the
     * pending row as that sound, and a refusal does nothing. The pending fields are cleared in
     * every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Returning to an expandable list: if the manager reports it expanded, expansion runs again;
     * if it reports it saved, the list reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio149406_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is taken from the live view
     * only while dialog 2 is showing; otherwise it is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Only one bind is issued at a time; the START intent asks for player type 3.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so each is registered once per started period and
        // hears local broadcasts only while the screen is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date when the service is already connected.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list the manager has not saved, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops the cached title and seek views
     * so the next start looks them up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio149406_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A color of -1 leaves the control bar background as it is; the font color always goes to
     * applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int fontColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fontColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's serviceRef; if that yields null, the playlist
            // steps below are skipped, but audioServiceBound is still set.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            refreshPlaybackUi();
            // A paused track of this list starts the blinking time label.
            if (audioService != null && isThisPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Set up the playlist
            if (playlist != null && audioService != null) {
                // When the service holds a non-empty list that is the same as this one, the
                // activity adopts the service's instance and gives it to the adapter, so both work
                // on one object. When the service holds none or an empty one, it gets this list. A
                // different non-empty list is left alone, so another screen's playback is not
                // replaced.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes precedence over the default
                // start at track 0. Both flags are cleared so auto-play happens once per launch. As
                // in refreshList, it starts only when the service is stopped, or paused on another
                // list.
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same list gives false, so returning to the
                // screen does not restart it; a stopped service, or one paused on another list,
                // gives true.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentList);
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
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Once bound, the cache service gets audio_cache.dat as its active file and a load request for
     * Radio149406_cache.dat, and a CacheSyncTask then reconciles the cache entries with this
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.requestLoad("Radio149406_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio149406.this;
            cacheSyncTask.execute();
        }

        // On disconnect only the flag and playbackHelper are cleared; cacheService keeps its last
        // value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackHelper = null;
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
            String action = intent.getAction();
            if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results while the screen is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and holds
                // no list, or one that is the same as the old local list; only then does the new
                // list go to the service below.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlayOrder();
                Playlist updatedPlaylist = Radio149406_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null) {
                    // The loaded list gets repeat OFF and the current play order, goes through
                    // syncServicePlaylist so the service keeps its track, is shown, and is handed
                    // back to the manager to save.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isThisPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy qualified, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case but without a save, since expandPlaylist already asks
                // the manager to save after expanding; the spinner stops either way.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlayOrder();
                Playlist updatedPlaylist = Radio149406_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, stopping the
                // spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts in the controls, and ignores every broadcast unless the
     * service is bound and holds this same list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isThisPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or not a PlaybackState name. After the
                // switch the list redraws so the rows follow playback.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing: shows the new title and the pause button, stops blinking with the
                    // label left visible, and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: refreshPlaybackUi also schedules progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Stopped: resets the position and the buttons, stops blinking, and blanks the
                    // title unless it is already the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown through TimeFormatter.format; the seek bar moves only if
                // it was found earlier.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped blanks the title instead, unless the current title is the no_track
                // string.
                String str = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if (str != null && str.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        str = "";
                    }
                } else {
                    str = getString(R.string.no_track);
                }
                setTrackTitle(str);
            } else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                String str = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (str != null) {
                    setTrackTitle(str);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the files on disk, then
     * redraws the list once on the UI thread if anything changed. It reaches the activity through
     * the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio149406 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // connected gates starting queued downloads.
                boolean connected = NetworkState.isConnected();
                // With the service bound, each row also gets its playing state; without it, only
                // the file checks run.
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service holds another list, currentItem is AudioItem.empty() and
                    // isCurrentList is false, so the state updates at the end of the loop skip
                    // every row.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // pass quickly.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    // A retained item loses its retained flag when its file name
                                    // is empty or its file is gone.
                                    if (activity.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists becomes retained, and
                                    // one whose file is gone drops back to NONE; both count as a
                                    // change. Example: fileName "a.mp3" present on disk leads to
                                    // retained true and changed true.
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemRetained(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when connected, and
                                // never for live streams or items that cannot be downloaded.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry for a row that is not the
                                    // service's current track is marked STOPPED.
                                    if (!isCurrentList || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; otherwise its entry is
                            // left as it is.
                            if (isCurrentList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the retained and DOWNLOADED file checks run, with
                    // the same rules as above.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (activity.cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemRetained(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask hands onPostExecute an Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Asks the manager to build the list from the resource arrays and to save it to the JSON file
     * afterwards. The playlist template (path, automatic source, current order, repeat off, class
     * name as id) is handed over through setPendingPlaylist before the intent is sent. The spinner
     * starts at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio149406_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149406/radio_playlist_541766_535138_149406";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio149406_PlaylistManager.setPendingPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio149406_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio149406_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio149406_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio149406_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149406_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare() runs first. When the service's list matches the current local list,
        // the index search is skipped and only the playback state is copied. When it matches
        // neither the local nor the new list, the method returns without handing the new list
        // over. Otherwise the service's index is kept if it still points at the service's current
        // item, else the new list is searched by item and then by URI; for example a track found
        // at index 5 becomes the new list's current index. An index invalid for the new list is
        // not applied.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Installs the adapter on first use, with the radio row layout, and otherwise swaps its
     * playlist; it then scrolls to the row saveListState stored. Auto-play runs here with the same
     * rule as in audioConnection, because either the service connection or the playlist can come
     * second, and whichever runs with both present consumes the flags.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149406));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE values that setPlayOrder
     * and setRepeatMode write.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither exists; the stored PLAYLIST_MODE is not read here.
     */
    private Playlist.PlaybackOrder getPlayOrder() {
        Playlist.PlaybackOrder playbackOrder = null; // default
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Stores the first fully visible row (0 when there is none) as listIndex, plus the playback
     * state name and the current index, in the activity's own preferences; refreshList reads
     * listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True whenever the service is bound and holds this same list, whether or not it is playing.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no such grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * progressPending ends up true only when refreshItem is null, so onCreateOptionsMenu can start
     * the spinner once the item exists.
     */
    private void startRefreshProgress() {
        boolean retry = refreshItem == null;
        if (!retry) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
        }
        progressPending = retry;
    }

    /**
     * Also clears progressPending, so a menu built later does not restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Updates the title, time and buttons only while the service holds this list. The title is
     * written only when trackTitleView is null, which playTrack and onStop arrange. A position of
     * -1 shows 0:00, and while playing, progressUpdater is scheduled one second later.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isThisPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands this playlist to the manager through setPendingPlaylist and sends SAVE with the JSON
     * file name; the PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149406.PlaylistManager.action.SAVE", null,
                this, Radio149406_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149406_playlist.json");
        Radio149406_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ticks once a second while the service plays: it updates the seek bar when one was found,
     * otherwise only the time label, and reschedules itself only while isPlaying stays true, so
     * pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. It is started on Paused, and
     * stopped on Preparing, Playing and Stopped, where the label is set visible again, and in
     * onDestroy.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
