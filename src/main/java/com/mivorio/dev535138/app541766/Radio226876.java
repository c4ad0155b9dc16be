/*
 * Runs the radio playlist screen: tracks show in a RecyclerView, and playback goes through a bound
 * AudioService that receives play, pause, stop, previous and next intents and whose local
 * broadcasts update the toolbar controls. The playlist is built from resource arrays, or it is
 * loaded, expanded and saved by Radio226876_PlaylistManager, which answers through broadcasts
 * handled by PlaylistManagerReceiver. A binding to AudioCacheService starts CacheSyncTask, which
 * reconciles cache entries with files on disk and with the player's state. Context actions open
 * track info through a progress dialog, set sounds after permission checks, share, and manage
 * downloads. Bindings and receivers live from onStart to onStop.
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

public class Radio226876 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean flagEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Accent colour from onToolbarSwatchReady, used as the background of the music_controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Resource id of the app name, looked up in onCreate while it is still -1, and used in share
     * text when no track text exists.
     */
    int appNameId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText" so a recreated screen shows it again, and the Stopped handling compares it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Default tint for the controls. applyToolbarTheme replaces textColor with the swatch or theme
     * colour, and keeps this value only when neither gives one.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding marks a
     * bind request that is made and not yet released, so onStart does not issue a second one.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until the play connection delivers the service. It keeps its last reference after a
     * disconnect or unbind and is cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Bound in onStart and, when needed, in playTrack; released in onStop.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The bound IBinder must be a ServiceBinder. If serviceRef.get() yields null,
            // audioService stays null and the null checks below skip all service work.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist check, so the controls follow the service even while this
            // screen has no playlist yet.
            updateNowPlaying();
            // A paused track from this list makes the elapsed time blink, the same cue the Paused
            // state broadcast gives.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Check that the service is using my playlist
            if(playlist != null && audioService != null)
            {
                // Skipped while the playlist is still loading; PLAYLIST_LOADED then syncs the
                // lists and refreshList handles auto-play.
                Playlist serviceList = audioService.getPlaylist();
                // A missing or empty service list is replaced by this screen's list, with player
                // type 3 and setAutoPlay(false), the same settings the play paths use.
                if(serviceList == null || serviceList.size() == 0)
                {
                    // Service doesn't have a playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(serviceList))
                {
                    // The service is using an equivalent playlist, so adopt it
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the adopted list, so the rows are drawn from the
                    // object the screen now holds.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // An explicit track from the AutoPlayTrack extra wins over the generic auto-play
                // of track 0. Both flags are cleared once used, so a later rebind (onStop unbinds,
                // onStart binds again) does not start playback a second time. As in refreshList,
                // playback starts only when the service is stopped, or paused on another list.
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameTracks);
                if(autoPlayTrack >= 0)
                {
                    // Start playing the selected track
                    if(mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    if(mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    private PlaylistLoadTask pendingTask;
    /**
     * Bound in onStart while cacheBound is false and released in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // Both file names are set on the service before the sync task starts reading its
            // entries.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Set the cache filenames
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio226876_cache.dat");
            // A new CacheSyncTask runs on every connection, so each onStart after a stop
            // reconciles the cache again; onStop cancels it and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio226876.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Latest sync task, kept only so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Found lazily by setTrackTitle. playTrack and onStop set it to null, which makes the next
     * updateNowPlaying fetch the now-playing text again.
     */
    private TextView trackTitleView;
    /**
     * Blink phase: the next tick shows the elapsed time when true and hides it when false, then
     * flips.
     */
    private boolean progressVisible = false;

    /**
     * Each tick toggles the elapsed-time label. Ticks that come before setTimeText has found the
     * label change nothing; stopBlinking stops the timer and forces the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service reports playing, so a pause or stop ends the loop after one last
     * update. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                // The two branches differ only in whether the seek bar is moved as well and which
                // view posts the next run.
                if(seekBar != null)
                {
                    int progressLong = audioService.getPosition();
                    if(progressLong != -1)
                    {
                        seekBar.setProgress(progressLong);
                        setTimeText(TimeFormatter.format(progressLong));
                    }
                    else
                    {
                        seekBar.setProgress(progressLong);
                        setTimeText("0:00");
                    }
                    // The seek bar posts the next run when it exists.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int progressLong = audioService.getPosition();
                    if(progressLong != -1)
                    {
                        setTimeText(TimeFormatter.format(progressLong));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
       }
    };

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * List shown by the adapter. It is built from resources in onCreate, replaced by the manager's
     * result on PLAYLIST_LOADED and PLAYLIST_EXPANDED, or by the service's list when that one is
     * equivalent.
     */
    private Playlist playlist;
    /**
     * Found only in resetSeekBar and cleared in onStop; while it is null, progress shows as text
     * only.
     */
    private SeekBar seekBar;

    /**
     * Local broadcasts stay inside this process; the three receivers below are registered in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up on demand; play and pause swap visibility in updatePlayPauseButtons, and all three
     * send intents from onClick.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Sound request being processed and the row it targets, with -1 in both meaning none. They
     * carry the request across the rationale dialog, the settings screen and the permission
     * result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * All three start false, so onCreateContextMenu adds no ringtone, notification or alarm items
     * and the matching context branches do nothing until one is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share item; showShareAction keeps the toolbar share action,
     * which is then always shown with its icon.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retaining;

    /**
     * The one Toast that showToast creates and then reuses.
     */
    private Toast toast = null;

    /**
     * Stream URL that isNewHtml compares against: a stream lookup starts only for a different URL.
     * Saved and restored under "LastBad7Html"; volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is meant to be open. Its button and a cancel clear it, it
     * survives recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the info dialog, saved and restored with the instance state; a null or empty
     * field hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * View inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Row whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), read by
     * onPrepareDialog, cleared when the lookup ends or is cancelled, and saved as
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Scroll offset of the info dialog's ScrollView: 0 for a fresh result, captured in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Set up in onCreate, before any code path that reads the adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
     * it once refreshItem is known. Survives recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the menu keeps its refresh action; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the list comes from Radio226876_PlaylistManager rather than straight from resources;
     * onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set true only on a fresh start not opened from a notification; asks for track 0 once both
     * the service and the playlist are ready.
     */
    private boolean autoPlayPending;
    /**
     * AutoPlayTrack extra, -1 for none; takes precedence over autoPlayPending and is consumed once
     * acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Refresh menu item, or null before the menu is built or when the action was removed.
     */
    private MenuItem refreshItem;

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Elapsed-time label found by setTimeText; the blinker and stopBlinking do nothing until it is
     * found.
     */
    private TextView currentTimeView;

    /**
     * True only with a bound service whose list isSamePlaylist says is equivalent to this
     * screen's. Broadcasts and control updates are ignored otherwise, so another screen's playback
     * does not move these controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Dispatches the toolbar buttons and indicators by view id; a null view or an unknown id does
     * nothing.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            switch(v.getId())
            {
                // Play needs a bound service; without one the button does nothing.
                case R.id.play:
                    if(audioService != null)
                    {
                        // Make sure the right info is in the Audio Service
                        audioService.setPlaylist(playlist);
                        // The service is given this list first, so play starts this screen's
                        // tracks even if the service held another list.
                        audioService.playerType = 3;

                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts at the list's current index, or 0 without a list.
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        play.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                        play.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        startService(play);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop are sent to whatever the service is playing, without checking
                // that it is this list.
                case R.id.pause:
                    if(audioService != null)
                    {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null)
                    {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                // When the service plays this list it steps itself. Otherwise only the local
                // current index moves and the rows are redrawn, and the play button later starts
                // from that index.
                case R.id.prev:
                    if(isPlayingCurrentPlaylist())
                    {
                        Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prev);
                    }
                    else if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingCurrentPlaylist())
                    {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    }
                    else if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Any order other than SEQUENTIAL counts as shuffle being on, so a tap turns it
                // off.
                case R.id.indicator_shuffle:
                    if(getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist OFF
                    // is assumed, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode)
                    {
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
                    break;
            }
        }
    }

    /**
     * Example: with lastBadHtml "a", "a" gives false, "b" gives true and null gives false.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Turns a stream-info result into the info dialog. Task and pending fields are cleared at
     * once, so a later cancel of the progress dialog finds no task. The dialog work is posted to
     * handler, which runs it on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);

                    // Extract all of the info
                    String mainTitle;
                    String shoutcast;

                    // A null info, or the object ShoutcastInfo.empty() returns, gives just the
                    // item title and no stream block.
                    if(info != null && info != ShoutcastInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // Example: title "Radio X" with song "Tune" gives "Radio X", two line
                        // separators, then "Tune"; an empty song title leaves "Radio X".
                        mainTitle = info.getSongTitle().length() > 0
                                ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // Five lines from string resources: online or offline by a non-zero
                        // status, current with unique listeners, peak, maximum, and bitrate.
                        shoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        mainTitle = item.title;
                        shoutcast = "";
                    }

                    // Update stuff
                    trackTitle = mainTitle;
                    trackShoutcast = shoutcast;
                    // Stream results have no tags, so artist, album and year are blanked and their
                    // sections hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog copies these fields into the dialog view.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a support AlertDialog for a yes-or-no question. The callers' click listeners treat
     * BUTTON_POSITIVE as consent and any other button as refusal, and their cancel listeners also
     * clear the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(handler)
                .b(handler)
                .a(cancelHandler)
                .b();

        // Show the dialog
        dlg.show();
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is granted. If it
     * is already granted, the matching sound type is set at once. Otherwise a rationale dialog or
     * the system prompt runs, and onRequestPermissionsResult finishes the request from the stored
     * pending values.
     */
    private void handleStoragePermission(int code, int trackIndex)
    {
        // Stored first so the dialog listeners and the permission result can read them.
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system calls for a rationale, the request is made only after the user
            // accepts the confirm dialog; refusing or cancelling drops the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlgInterface, int i)
                            {
                                switch(i)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio226876.this,
                                                                          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                          pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlgInterface)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // The request code is the same value as the sound request, so
                // onRequestPermissionsResult maps it back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }
        }
        else
        {
            // We have permissions
            switch(code)
            {
                // Only the three request constants set a sound; any other code just clears the
                // pending values below.
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows pause while this list is playing and play otherwise. Example: isPlaying true while the
     * service plays another list gives play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty message is dropped. One Toast is created on first use, and later calls
     * replace its text and show it again.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // Create the Toast if necessary
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Set up and show the Toast
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant write-settings access in system settings. Accepting opens this app's
     * MANAGE_WRITE_SETTINGS screen for a result, and onActivityResult retries the stored request.
     * Any other button or a cancel clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // A "package:" URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the label up on first use; without a time_current view the text is dropped.
     */
    private void setTimeText(String timeText)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * stopBlinking acts only once currentTimeView is known, and forces the label visible so it
     * does not stay hidden mid-blink.
     */
    private void startBlinking()
    {
        if(progressBlinker != null)
            progressBlinker.start();
    }

    private void stopBlinking()
    {
        if(progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time label back to zero, looking the seek bar up on first use.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newList to the service while keeping what the service is playing. With no service list
     * the new one is simply installed. When the service list differs from this screen's list and
     * is not equivalent to newList, the method returns and the service keeps its own list.
     */
    private void syncPlaylistWithService(Playlist newList)
    {
        if(audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.prepare();
                if(!serviceList.matches((Object)playlist))
                {
                    if(!serviceList.isSamePlaylist(newList))
                        return;

                    // Find the service's current track in the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's current index counts only if it points at the item being
                    // played; otherwise the playing item is looked up in newList by equality, then
                    // by URI. Example: service index 5 names another item, playing item found at 2
                    // in newList, so newList's current index becomes 2.
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newList.indexOf(current);
                            if(index == -1)
                                index = newList.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An item that is not found leaves -1, which fails isValidIndex, so newList
                    // keeps its own current index.
                    if(newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The playback state is copied even when no index alignment took place.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached with a null service list too, so that case installs newList directly.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Picks the text colour from the swatch, or from the toolbar theme when swatchTextColor is -1.
     * It tints play, pause and stop in SRC_IN mode and colours the title and time labels. If
     * neither source gives a colour the previous textColor stays.
     */
    private void applyToolbarTheme(int swatchTextColor)
    {
        if(swatchTextColor != -1)
        {
            textColor = swatchTextColor;
        }
        else
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                Context color = ThemeUtils.getThemedContext(this, theme);
                int colorNum = ThemeUtils.getTextColor(color);
                textColor = colorNum;
            }
        }

        // Play button text
        toolbarTextColor = textColor;
        // toolbarTextColor starts as textColor and is adjusted against the toolbar theme
        // background by getSecondaryTextColor.
        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0)
        {
            // Make sure the background and text colors work together
            Context bkgdColor = ThemeUtils.getThemedContext(this, theme);
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(bkgdColor, textColor);
        }

        ImageView playToolbarButton = (ImageView)findViewById(R.id.play);
        if(playToolbarButton != null)
            playToolbarButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseToolbarButton = (ImageView)findViewById(R.id.pause);
        if(pauseToolbarButton != null)
            pauseToolbarButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null)
            title.setTextColor(textColor);

        TextView curTime = (TextView)findViewById(R.id.time_current);
        if(curTime != null)
            curTime.setTextColor(textColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and telephony for the ringtone type. The first failing check shows a toast and
     * stops. Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // Sanity check - make sure we're in a state where we can actually do this
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Sanity check - assert if we don't have a playlist here
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the requested track
        AudioItem item = null;
        if(playlist.isValidIndex(position))
            item = playlist.getItem(position);
        if(item != null)
        {
            if(item.type.isLiveStream())
            {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
            // devices without it.
            if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Start a service to actually set the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The folder goes with the item, as the asset lookup in onPrepareDialog also prefixes
            // item paths with it.
            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String text)
    {
        // Saved even when the view is missing, so onSaveInstanceState still has it.
        statusText = text;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Moves the list's current index, then plays that row through the service. The item comes from
     * the adapter, so a row it cannot resolve, or a missing service, leaves only the index change.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null)
        {
            if(audioService != null)
            {
                // Make sure the right info is in the audio service
                audioService.setPlaylist(playlist);
                // Auto-play is turned off so that only the explicit play intent below starts
                // playback.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                startService(play);

                // Cleared so the following updateNowPlaying fetches the new now-playing text,
                // which it only does while this view is null.
                trackTitleView = null;

                // Binding here uses the play intent; onServiceConnected then updates the controls.
                // With a bound service they update at once.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(play, playServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    // Make sure the player controls get updated correctly
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "radio_event" by lower-casing "Radio".
     */
    private static String getEventName()
    {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Asks the manager to load Radio226876_playlist.json, passing expiredMillis as the
     * MAX_AGE_MILLISECS extra: onCreate passes one day (86400000 ms) or 0, onRestart one day. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist.
     */
    private void loadPlaylist(long expiredMillis)
    {
        // Create an Intent to start the service
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.LOAD", null, this, Radio226876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio226876_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMillis);

        // Do the work
        startService(intent);
    }

    /**
     * Applies the order to this list and the service's list, then stores its name under
     * "PLAYLIST_MODE" in the AudioActivity preferences with a synchronous commit. The menu items
     * pass a null message, so they change the mode without a toast.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String message)
    {
        if(playlist != null)
            playlist.playbackOrder = order;
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if(serviceList != null)
            serviceList.playbackOrder = order;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service takes the mode through setRepeatMode and the local list directly; the name is
     * stored under "REPEAT_MODE" in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Rebuilds the playlist in Radio226876_PlaylistManager. The builder's settings reach the
     * manager through its static slot before the service starts, and the track resources travel as
     * extras. PLAYLIST_EXPANDED reads the result back through getCurrentPlaylist. The refresh
     * animation runs until that broadcast, an ERROR_EXPANDING status, or onStop.
     */
    private void expandPlaylist()
    {
        // Start a background service to expand the playlist
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio226876_PlaylistManager.class);
        // The builder holds only path, source, order, repeat and id; the track resources travel as
        // the resource-id extras below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio226876/radio_playlist_541766_535138_226876";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current order is kept, while repeat restarts at OFF.
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio226876_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio226876_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio226876_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio226876_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio226876_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio226876_playlist.json");

        // Save the playlist we're creating
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show expanding progress
        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current playlist, scrolls to the saved row, then handles a pending
     * auto-play if the service is bound.
     */
    private void refreshList()
    {
        RecyclerView recyclerView = this.recyclerView;
        if(recyclerView == null)
            return;

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if(recyclerView.getAdapter() == null)
        {
            // Create the adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, // item click listener
                    this, // context menu listener
                    playlist,
                    R.layout.audio_list_row_radio226876);

            // Set the adapter in the recycler view
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Tell the adapter the data has changed
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Reads the activity's private preferences, where savePlaybackState writes listIndex, not
        // the file getPrefs opens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if(playlist != null)
        {
            // Without a bound service the auto-play flags stay set, and onServiceConnected acts on
            // them after binding.
            if(audioService != null)
            {
                // Example: AutoPlayTrack 4 with the service stopped plays row 4; with the service
                // paused on this same list nothing starts, yet the request is consumed and
                // autoPlayPending is cleared too.
                if(autoPlayTrack >= 0)
                {
                    Playlist service = audioService.getPlaylist();
                    boolean sameTracks = playlist.isSamePlaylist(service);
                    if(audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if(autoPlayPending)
                {
                    Playlist service = audioService.getPlaylist();
                    boolean sameTracks = playlist.isSamePlaylist(service);
                    if(audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                        playTrack(0);
                }
                else
                {
                    // With no request pending nothing is cleared.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of this list, else the service's order, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        Playlist.PlaybackOrder order = null;

        if(order == null)
        {
            if(playlist != null)
            {
                order = playlist.playbackOrder;
            }
            else if(audioService != null)
            {
                order = audioService.getPlaybackOrder();
            }
            else
            {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Stores the first fully visible row, and with a playlist its playback state name and current
     * index, in the activity's private preferences. Without a layout manager nothing is saved.
     * Runs in onPause and before a refresh, so refreshList can scroll back.
     */
    private void savePlaybackState()
    {
        // Save the list position
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, row 0 is saved.
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Save the list index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static slot and is written to
     * Radio226876_playlist.json; PLAYLIST_SAVED needs no handling.
     */
    private void savePlaylist()
    {
        // Create an Intent to start the service
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.action.SAVE", null, this, Radio226876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio226876_playlist.json");

        // Set up the playlist to be saved
        Radio226876_PlaylistManager.setCurrentPlaylist(playlist);

        // Do the work
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio226876_activity_title);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no runtime grant for writing system settings, so this is true;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * When the menu is not built yet, only progressStartPending is set, and onCreateOptionsMenu
     * calls back here once refreshItem exists.
     */
    private void startRefreshAnimation()
    {
        progressStartPending = false;
        if(refreshItem != null)
        {
            // Insert the progress item
            android.support.v4.view.MenuItemCompat.b(refreshItem);
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared as well, so an animation requested before the menu existed does
     * not start later.
     */
    private void stopRefreshAnimation()
    {
        // Ensure no progress item
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Syncs title, elapsed time and play/pause buttons with the service, and does nothing unless
     * it plays this list. A current track while playing also schedules progressUpdater after 1000
     * ms to keep the time moving; without a track the time reads "0:00".
     */
    private void updateNowPlaying()
    {
        if(audioService != null && isPlayingCurrentPlaylist())
        {
            // Update position and info
            if(audioService.hasTrack())
            {
                // The title is fetched only while trackTitleView is null, that is on first use and
                // after playTrack or onStop cleared it.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                String posString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(posString);
                if(audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
            {
                String posString = "0:00";
                setTimeText(posString);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorAccent, int textColor)
    {
        // -1 means no accent colour, and the controls keep their background.
        if(colorAccent != -1)
        {
            toolbarColor = colorAccent;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        // The text colour is passed on even as -1, which makes applyToolbarTheme fall back to the
        // theme.
        applyToolbarTheme(textColor);
    }

    /**
     * Builds the controls and list, restores track-info and menu state, reads the auto-play
     * extras, then either builds the playlist at once or leaves it to the manager. The audio
     * service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bind to the local manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar title
        setToolbarTitle(R.string.Radio226876_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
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
        // The RecyclerView's own size does not depend on its rows, so changes to the rows skip
        // re-measuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameId == -1)
            appNameId = AppInfo.getAppNameResId(this);

        boolean restoringTrackInfo;

        // Reads the same keys onSaveInstanceState writes.
        if(savedInstanceState != null)
        {
            // Check for stuff from the saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was open, or a lookup that was pending, counts as restoring track
            // info, which changes the age limit passed to loadPlaylist below.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away, before the service binds.
            if(statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so recreation never plays it again. A
            // launch from a notification still honours it, and only the generic start at track 0
            // is skipped.
            if(savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Get the playlist
        if(!Radio226876_PlaylistManager.isLoading(this))
        {
            // Check for embedded tracks VS the playlist file
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio226876_track_types,
                    R.array.Radio226876_track_files);
            // When the manager is idle, an expandable list is loaded from the saved file and
            // arrives by broadcast; otherwise it is built here from the resource arrays and shown
            // at once.
            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist, accepting any age while restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Create a default playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path, source, repeat, order and id as expandPlaylist gives its builder,
                // plus the four resource arrays.
                builder.path = "Radio226876/radio_playlist_541766_535138_226876";
                builder = builder.withResources(this,
                        R.array.Radio226876_track_files,
                        R.array.Radio226876_track_titles,
                        R.array.Radio226876_track_descriptions,
                        R.array.Radio226876_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // refreshList runs here before onStart binds the service, so any auto-play waits
                // for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start computes the flags again, and a recreated
            // activity keeps the restored ones.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio226876_track_types,
                        R.array.Radio226876_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion restarts the refresh animation, or marks it pending until the
            // menu exists.
            if(Radio226876_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Allows volume control with buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set up the display
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is recorded once per creation.
        Display d = wm.getDefaultDisplay();
        if(d != null)
        {
            displayRotation = d.getRotation();
        }

        // -1 selects the theme's text colour until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Called for an id only until removeDialog drops the cached dialog, so each removal leads to a
     * fresh dialog. The info dialog inflates audio_track_info into trackInfoView and hands it, a
     * click listener and a cancel listener to the builder.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlgInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlgInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            case PROGRESS_DIALOG:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the spinner interrupts a running lookup with cancel(true) and removes
                // the dialog, so the next request creates a new one.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For TRACK_INFO_DIALOG it copies the track fields into the view;
     * for PROGRESS_DIALOG it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case TRACK_INFO_DIALOG:
                // Skipped when the dialog is not meant to be open or its view was never inflated.
                if(showingTrackInfo && trackInfoView != null)
                {
                    // A null or empty title shows the track_has_no_title text instead of a blank.
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(title != null)
                        title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each of the artist, album, year, stream and description sections shows its
                    // heading, divider and text only for a non-empty value, and hides all three
                    // otherwise. Example: trackYear "" hides year_heading, year_line and
                    // year_text.
                    if(trackArtist != null && trackArtist.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(artist != null)
                        {
                            artist.setText(trackArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(album != null)
                        {
                            album.setText(trackAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(album != null)
                            album.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackYear != null && trackYear.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(year != null)
                        {
                            year.setText(trackYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(year != null)
                            year.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(shoutcast != null)
                        {
                            shoutcast.setText(trackShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackDescription != null && trackDescription.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(description != null)
                        {
                            description.setText(trackDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // Posted so the scroll runs after the view has been laid out with
                                // the new text.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            case PROGRESS_DIALOG:
                {
                    // Stream items use StreamInfoTask, or show the title alone through
                    // showTrackInfo with ShoutcastInfo.empty() when their URL equals lastBadHtml;
                    // other items use AssetInfoTask for bundled assets or RemoteInfoTask for URLs.
                    final AudioItem item = pendingTrackItem;
                    if(item != null)
                    {
                        // Live streams are queried for stream info only if this URL has not failed
                        // before. A failure records the URL in lastBadHtml and shows the failure
                        // toast; a URL that failed before opens the info dialog with the plain title.
                        if(item.type.isLiveStream())
                        {
                            // Only query the stream if it didn't fail before
                            if(isNewHtml(item.uri))
                            {
                                // Start the background task to get the stream info
                                pendingTrackItem = item;
                                StreamInfoTask.DownloadListener2 callback = new Radio226876TrackResultListener(this, item);
                                StreamInfoTask streamTask = new StreamInfoTask(callback);
                                // Stored so a cancel of the progress dialog, or onDestroy, can
                                // stop the task.
                                infoTask = streamTask;
                                streamTask.execute(new String[]{item.uri});
                            }
                            else
                            {
                                // No need for a background task
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        }
                        else
                        {
                            // Other tracks read tag info from a bundled asset or from the remote
                            // URL. Both tasks call back on the UI thread.
                            pendingTrackItem = item;
                            // Both tag tasks receive the same callback, built from this activity
                            // and the item.
                            TrackInfoCallback callback = new Radio226876TrackInfoLoadedCallback(this, item);

                            // See if this is from the asset database
                            if(item.isAsset())
                            {
                                AssetInfoTask assetTask = new AssetInfoTask(callback);
                                infoTask = assetTask;
                                try
                                {
                                    // Get the path to the asset
                                    String path = item.uri;
                                    // A non-empty playlist folder prefixes the asset path: folder
                                    // "audio" with url "a.mp3" opens "audio/a.mp3". openFd throws
                                    // IOException for a missing or compressed asset, and the catch
                                    // then shows the dialog with the item's own title and description.
                                    String folder = playlist != null ? playlist.folder : null;
                                    if(folder != null && !"".equals(folder))
                                        path = folder + "/" + path;

                                    // Start the background task
                                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                }
                                catch(IOException ioe)
                                {
                                    ioe.printStackTrace();
                                    // Fields are cleared before posting, so the fallback dialog
                                    // does not leave a lookup marked as pending.
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    if(handler != null)
                                        handler.post(new Radio226876ShowTrackInfoRunnable(this, item));
                                }
                            }
                            else
                            {
                                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                                infoTask = remoteTask;

                                // Start the background task
                                remoteTask.execute(new String[]{item.uri});
                            }
                        }
                    }
                    else
                    {
                        // With no item to look up, the progress dialog is removed on a later
                        // handler turn, after showDialog has returned.
                        if(handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    /**
     * Inflates the radio menu, keeps or removes the share and refresh actions, and starts a
     * refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Customize the action bar menu
        if(showShareAction)
        {
            // Keep the share menu item
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            // refreshItem is only available after inflation, which is why the animation may have
            // been left pending until now.
            refreshItem = menu.findItem(R.id.refresh);
            if(progressStartPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        Playlist.PlaybackOrder order;
        Playlist.RepeatMode mode;

        // Handle item selection
        switch(item.getItemId())
        {
            // Shared text: the service's now-playing text unless it equals no_track, plus the URL
            // of a remote current item. Without a service track, the list's current item goes
            // through buildNowPlayingText; as a last resort, listening_to with the app name.
            // Example: "Tune" playing from a remote item with URL u gives listening_to("Tune"), a
            // space, then u.
            case R.id.share:
                // Share the current track
                String msg = "";
                if(audioService != null && audioService.hasTrack())
                {
                    // Use current reported state
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, trackTitle);

                    // If the track is shareable, append its URL
                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null && item1.isRemote())
                    {
                        if(msg.length() > 0)
                            msg += " ";
                        msg += item1.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(msg.length() == 0)
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            case R.id.stop:
                // Stop the audio service
                if(audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;

            // This action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shuffle choices change the mode without a toast and leave handled false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_off:
                order = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaylistMode(order, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                order = Playlist.PlaybackOrder.SHUFFLE;
                setPlaylistMode(order, null);
                handled = false;
                break;

            // Repeat choices need a playlist; without one the item also goes to the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else
                    handled = false;
                break;

            // The scroll row is saved before the rebuild, so refreshList can return to it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live dialog only
     * while it is open; otherwise no offset is written and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only an expandable playlist is checked again. A manager status of EXPANDED starts a fresh
     * expansion, and SAVED reloads the saved file.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.onActivityRestart();

            // Check the status of the playlist manager operations
            PlaylistStatus status = Radio226876_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is younger than a day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio and cache services and registers three local receivers, each only when not
     * already held, then updates the controls from whatever service state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(!serviceBound && !serviceBinding)
        {
            // The guard stops a second bind while one is already requested.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the
            // setup.
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is guarded by cacheBound alone; its connection starts CacheSyncTask.
        if(!cacheBound)
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Listen for audio service broadcasts
        if(audioReceiver == null)
        {
            // State, now-playing text, position, track change and error broadcasts from the audio
            // service.
            IntentFilter filters = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filters.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filters.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filters.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filters);
        }

        // Listen for SetRingtoneService broadcasts
        if(ringtoneReceiver == null)
        {
            // Success and error broadcasts of the ringtone service.
            IntentFilter filters = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filters);
        }

        // Get notification from the playlist service
        if(playlistReceiver == null)
        {
            // Results of load, save and expand requests and the manager's errors.
            IntentFilter filters = new IntentFilter("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filters);
        }

        // Runs before the new bindings connect, so it only acts when audioService still holds a
        // reference from an earlier connection.
        updateNowPlaying();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list row and playback info are saved each time the screen leaves the foreground.
        savePlaybackState();

        retaining = false;
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels
     * CacheSyncTask, unbinds both services, unregisters the three receivers, drops cached views
     * and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Playlist needs saving all the time because playback info changes
        if(playlistExpandable && !Radio226876_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Stop the cache sync task if it's running
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound)
        {
            // Unbind from the audio service
            unbindService(playServiceConnection);
            // Both flags are reset, so the next onStart binds again and onServiceConnected repeats
            // its sync and auto-play checks.
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Stop receiving broadcasts
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to GUI elements
        trackTitleView = null;
        // Views are found again on demand after a restart.
        seekBar = null;

        // Make sure the progress UI elements are correctly reset
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup, stops the blinker and drops the service reference before
     * super.onDestroy runs.
     */
    @Override
    protected void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        if(progressBlinker != null)
        {
            progressBlinker.stop();
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Formats an item for sharing through listening_to: the title, then album, artist and year in
     * parentheses, each only when non-empty and comma-separated, and a remote item's URL after a
     * space. Without a title only the URL is used. Example: title "Song", album "Live", artist
     * "Band", no year gives "Song (Live, Band)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String status = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear)
                {
                    status = title + " (";
                    if(hasAlbum)
                    {
                        status += album;
                        if(hasArtist)
                            status += ", " + artist;
                        if(hasYear)
                            status += ", " + year;
                    }
                    else if(hasArtist)
                    {
                        status += artist;
                        if(hasYear)
                            status += ", " + year;
                    }
                    else if(hasYear)
                    {
                        status += year;
                    }
                    status += ")";
                }
                else
                {
                    status = title;
                }
                if(item.isRemote())
                {
                    if(status.length() > 0)
                        status += " ";
                    status += item.uri;
                }
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                status = item.uri;
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * Adds per-row items whose item id is the row index and whose group id names the action: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid row gets no items, and info
     * needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        Playlist list = playlist;
        if(list != null && list.isValidIndex(index))
        {
            AudioItem item = list.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs telephony, matching the check in setRingtone.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other row is played at once.
     */
    @Override
    public void onItemClick(int position)
    {
        // Ensure the selection is sane
        if(position < 0)
            return;

        // Set about playing the selected track
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reads the row from the item id and the action from the group id; id -1 and unknown groups go
     * to the superclass. A known group that does not act still ends at the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if(index == -1)
            return super.onContextItemSelected(item);

        int type = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        switch(type)
        {
            // Stores the item and shows the spinner; onPrepareDialog starts the matching lookup.
            case 6:
                // Track info
                if(playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // Ringtone, notification and alarm share one path: without write-settings access the
            // user is sent to settings first, otherwise storage permission is checked next. Each
            // request code equals its group id.
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        handleStoragePermission(REQUEST_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        handleStoragePermission(REQUEST_SET_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        handleStoragePermission(REQUEST_SET_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                    return true;
                }
                break;
            // Builds the same listening_to text as the toolbar share, for the chosen row.
            case 4:
                if(shareEnabled)
                {
                    intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem1 = playlist.getItem(index);
                        if(audioItem1 != null)
                        {
                            String msg = buildNowPlayingText(audioItem1);
                            if(msg.length() == 0)
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            // Error - selected track does not exist
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Error - No playlist found
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Queues a cache download that starts this row when done. The play intent names the
            // list by id and manager prefix and carries a PendingIntent asking the manager to load
            // Radio226876_playlist.json. Only downloadable items that are not live streams
            // qualify.
            case 11:
                // Download the track and play it when done
                if(playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(); with
                        // flags 0, a code already used for an equal intent would return the
                        // existing PendingIntent with its old extras.
                        final int extraRequestCode = RequestCodes.next();

                        // Make an intent to start the player
                        final Playlist listToPlay = playlist;
                        final String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                        if(listToPlay != null)
                            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", listToPlay.id);
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio226876_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);

                        // Create an Intent to load a playlist if necessary
                        Intent playlistIntent = Radio226876_PlaylistManager.createLoadIntent(this, "Radio226876_playlist.json");
                        // PLAYLIST_LOAD_INTENT gives the service a way to have the manager load
                        // Radio226876_playlist.json.
                        intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        playlistIntent, 0));

                        // Turn it into a PendingIntent
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                extraRequestCode,
                                intent,
                                0);
                        if(autoplayIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if(audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // Need to start the service first
                                Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Plain download with AUTOPLAY false, again only for downloadable items that are not
            // live streams.
            case 12:
                // Download the track
                if(playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        // Need to start the cache service
                        Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel the download
                if(playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service plays this list and the row is its current
            // index, so they never touch another list's playback.
            case 16:
                // Pause the current track
                if(audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if(isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop the current track
                if(audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if(isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // For the playing row, the service restarts its playback and the cache position goes
            // to 0; any other row only has its cache position reset, which needs the cache
            // service. The rows are then redrawn.
            case 18:
                // Reset the track's playback position
                if(audioService != null && playlist != null)
                {
                    boolean updated = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if(isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if(updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // A bound cache service deletes the copy at once; otherwise the service is started
            // with a DELETE intent for the row's URI.
            case 19:
                // Delete the cached copy
                if(playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        // Need to start the cache service
                        Intent cacheIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Back from the write-settings screen: with access now granted, the stored request resumes at
     * the storage check; without it the request is dropped. Every code also reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_SETTINGS_PERMISSION:
                {
                    // Both values must still be set, so a request cleared meanwhile is not
                    // retried.
                    if(canWriteSettings())
                    {
                        // Retry the previous request
                        if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                        {
                            handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                    else
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant for one of the three codes sets that sound for pendingTrackIndex; a denial or an
     * empty result does nothing. The pending request is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Created with the activity on the UI thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Values 1 to 3 are at once the context-menu group ids and the permission request codes.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Both ringtone broadcasts are received without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone was set successfully
            }
            else if("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action))
            {
                // Setting the ringtone failed
            }
        }
    }

    /**
     * Receives the results of load, expand and save requests sent to Radio226876_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isAudioServiceConsistent is computed before playlist is replaced, so it compares the
            // service with the list this screen held until now; a service with no list counts as
            // consistent.
            if("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check whether the audio service is using the same playlist
                boolean isAudioServiceConsistent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Update the playlist properties
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The order is read before the swap too, carrying the previous order over; repeat
                // is reset to OFF.
                Playlist.PlaybackOrder playbackMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio226876_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;
                    // Synced first so the service keeps its place, then shown and saved for the
                    // next start.
                    syncPlaylistWithService(playlist);

                    // Refresh the list
                    refreshList();

                    // Back up the playlist for the next startup
                    savePlaylist();

                    if(isAudioServiceConsistent)
                    {
                        // Update the player with the latest playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update player controls
                    updateNowPlaying();

                    // A paused track of the new list makes the time label blink, as after binding.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist could not be loaded, so expand it again
                expandPlaylist();
            }
            else if("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check whether the audio service is using the same playlist
                boolean isAudioServiceConsistent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Update the playlist properties
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same steps as PLAYLIST_LOADED without saving here, since the expand request
                // already asked the manager to save.
                Playlist.PlaybackOrder playbackMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio226876_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;
                    syncPlaylistWithService(playlist);

                    // Refresh the list
                    refreshList();

                    if(isAudioServiceConsistent)
                    {
                        // Update the player with the latest playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No particular action required here
            }
            else if("com.mivorio.dev535138.app541766.Radio226876.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException. Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus statusVal = PlaylistStatus.valueOf(status);
                    switch(statusVal)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Each broadcast is ignored unless the service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only process this message if it is for my playlist
            if(!isPlayingCurrentPlaylist())
                return;

            if("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action))
            {
                // State changed
                String stateName = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                    // Preparing already shows pause, stops any blink and zeroes the progress.
                    case Preparing:
                        // Make sure the now playing text is consistent
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Make sure the seekbar is reset correctly
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // The title is blanked unless it already shows the no_track text or was never
                    // set.
                    case Stopped:
                        // Make sure the seekbar is reset correctly
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position changed
                if(seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Non-empty text while the service is stopped is
                // blanked when the title shows anything other than no_track, as in the Stopped
                // branch.
                String title = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                if(title == null || title.length() == 0)
                {
                    // No track playing in the service
                    title = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            }
            else if("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action))
            {
                // No particular action required here
            }
            else if("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title alone.
                String message = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache entries of every row of the activity's list off the UI thread,
     * returning Boolean true when it changed anything. activity must be set before execute, as the
     * cache connection does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio226876 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] p1)
        {
            // With no list or no cache service nothing is checked and false is returned.
            boolean updated = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean isOnline = NetworkState.isConnected();
                AudioItem currentItem;
                boolean isCurrentList;
                AudioService audioService = activity.audioService;
                if(audioService != null)
                {
                    isCurrentList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // Outside the current list, items are compared with AudioItem.empty(), and the
                    // state updates below also require isCurrentList.
                    currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for each row, so the cancel in onStop stops the loop
                    // between rows.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(url);
                                // A retained entry stays retained only with its file still on
                                // disk. Otherwise retention is dropped.
                                if(cacheInfo.retained)
                                {
                                    if(!activity.isCachedFileAvailable(cacheInfo.fileName))
                                    {
                                        activity.audioCacheService.setItemRetained(url, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that is not retained becomes retained
                                    // under the same file check. Otherwise it is reset
                                    // to NONE.
                                    if(activity.isCachedFileAvailable(cacheInfo.fileName))
                                    {
                                        activity.audioCacheService.setItemRetained(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheInfo.state;
                                // Queued downloads restart only while the network is connected.
                                if(isOnline && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart the queued download
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Example: a row still marked PLAYING while the service plays
                                    // another list becomes STOPPED.
                                    boolean isCurrentItemPlaying = isCurrentList && isCurrentItem;
                                    if(!isCurrentItemPlaying)
                                    {
                                        // Clean up old "current" items
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Update the cache state only if this is the current item in the current playlist
                            if(isCurrentList && isCurrentItem)
                            {
                                // Example: the current item playing from a stream gives STREAMING,
                                // playing otherwise PLAYING, paused PAUSED; a stopped service
                                // leaves the entry as it is.
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if(audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the retained and downloaded checks run; play
                    // states stay as they are.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(url);
                                if(cacheInfo.retained)
                                {
                                    if(!activity.isCachedFileAvailable(cacheInfo.fileName))
                                    {
                                        activity.audioCacheService.setItemRetained(url, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(activity.isCachedFileAvailable(cacheInfo.fileName))
                                    {
                                        activity.audioCacheService.setItemRetained(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Back on the UI thread, rows are redrawn only when something changed and the task was
            // not cancelled.
            boolean isUpdated = (Boolean)result;
            if(!isCancelled() && isUpdated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
