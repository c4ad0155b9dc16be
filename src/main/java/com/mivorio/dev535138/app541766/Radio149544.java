/*
 * Shows a radio playlist in a list and drives its playback through a bound AudioService, with an
 * AudioCacheService for downloads and a playlist manager service that loads, expands and saves the
 * playlist as a JSON file. The manager answers through local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist, merges with the service's and pushes into the
 * RecyclerView adapter. onStart binds both services and registers the receivers, and onStop
 * releases them, so service callbacks and broadcasts arrive only in between. Buttons and per-track
 * context actions send intents to the services, and AudioServiceReceiver redraws the controls from
 * service broadcasts while the service holds this playlist.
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

public class Radio149544 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean DEBUG = true;
    /**
     * Returned by getActivityTypeForAnalytics, and getAnalyticsEventName derives its event name
     * from it.
     */
    private static final String EVENT_CATEGORY = "Radio";

    // MivorioActivity overrides
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio149544_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return EVENT_CATEGORY; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    /**
     * A single static helper shared by every instance of this activity. isParentReachable asks it
     * whether the parent tied to the key "material" can be reached from here.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
    /**
     * The body is empty, so leaving the screen through Home or a similar action runs no extra work
     * in this activity.
     */
    @Override
    protected void onUserLeaveHint() {}
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * A swatch of -1 means no custom color. A real swatch is kept in toolbarColor and painted
     * behind the playback controls. The title color tints the control icons and texts through
     * applyToolbarColors, and a title color of -1 falls back to the text color of the theme's
     * toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int Swatch, int TitleColor)
    {
        // Apply theme if a custom color is set.
        if (Swatch != -1)
        {
            toolbarColor = Swatch;
            // After onCreate has inflated the stub, this lookup finds a view only if the root of
            // the inflated radio_controls layout carries this id. The cast assumes that root is a
            // LinearLayout.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(TitleColor);
    } // onToolbarSwatchReady()

    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved only while the dialog is open,
     * reset to 0 whenever new info is shown, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the sections of the track info dialog. The info callbacks and
     * showTrackInfo fill them, onSaveInstanceState writes them out and onCreate reads them back,
     * so a recreated activity shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is under way. It is saved as a
     * parcelable so a recreated activity knows a fetch was pending. It is cleared when a result
     * arrives, when the fetch is cancelled and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream address compared by isNotLastBadPage. When the live stream being inspected has this
     * address, no stream info fetch starts and an empty info record is shown instead. Being
     * volatile, a write from one thread is seen by reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon. When
     * false, the share item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * True when the playlist comes from the manager service (loaded from the file, or expanded
     * when no file is available) rather than straight from resources. It decides whether onRestart
     * reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh create that did not come from the notification. updateTrackList or
     * onServiceConnected consumes it and then starts track 0 if the service is free.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework asks for a non-configuration instance, and cleared again in
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open; the dialog's button and cancel listeners clear it.
     * onCreate uses it to request the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 marks the value as unset until onCreate fills it from AppInfo.getAppNameResId. The share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the local receivers through it, and before
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio149544_activity_title);
        // In the content layout, music_controls is a ViewStub that is replaced here by the
        // radio_controls layout. An inflated id of -1, which is View.NO_ID, leaves the new root
        // with the id it has in that layout. If inflation returns no view, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Set up control button event handlers.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // A button may already have been cached by updatePlayPauseButtons. Each listener is
        // attached only when the layout actually holds that button, and the clicks arrive in
        // onClick.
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

        // playTrack, the receivers and the context actions all read the adapter through this view.
        // setHasFixedSize lets RecyclerView skip a full relayout when the adapter's contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while it still holds the -1 sentinel.
        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);
        // Restore state from a previous instance.
        boolean trackInfoPending = false;
        // trackInfoPending becomes true when the info dialog was open or a fetch was pending.
        // Either case makes the playlist load below use a max age of 0 instead of one day.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle both puts it back on screen and keeps it
            // in statusText for the next save.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // An animation that was pending or running is started again by onCreateOptionsMenu
            // once the refresh item exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Handle intent data.
        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh create, so a rotation does not
            // start the track again. -1 means no track was requested.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh create without fromNotification gives true, so track 0 may start. A
        // launch from the notification, or a recreated activity, gives false and leaves playback
        // as it is.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, the playlist source is decided now. An
        // expandable playlist is requested from the file with a max age of 24*60*60*1000 =
        // 86,400,000 ms (one day), or 0 while track info is shown or pending, and the answer
        // arrives later as a broadcast. Any other playlist is built at once from the four resource
        // arrays.
        if (!Radio149544_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio149544_track_types, R.array.Radio149544_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMillis = 0;
                if (!showingTrackInfo && !trackInfoPending)
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistFromFile(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio149544/radio_playlist_541766_535138_149544";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio149544_track_files, R.array.Radio149544_track_titles, R.array.Radio149544_track_descriptions, R.array.Radio149544_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playbackOrder = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, which the PLAY intent built for cache
                // downloads also carries.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Update the UI.
                updateTrackList();
            }
        }
        else
        {
            // The manager is already busy, so no second request is sent. The expandable flag is
            // recomputed only on a fresh create, because a recreated activity restored it above.
            // The refresh animation resumes if an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio149544_track_types, R.array.Radio149544_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio149544_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find the ad container and load an ad into it.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is kept in initialRotation.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            initialRotation = d.getRotation();

        // Passing -1 makes applyToolbarColors take its color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    } // onResume()

    @Override
    protected void onPause()
    {
        super.onPause();
        // Writes the list scroll position, the playlist's playback state and its current index to
        // this activity's preferences. updateTrackList scrolls back to that position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate under the same name, so renaming only
        // one side loses that value.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open. Otherwise no value is written,
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save the scroll position of the track info view.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshAnimating records an animation that is still waiting for the refresh menu item.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onDestroy()
    {
        // cancel(true) allows the fetch thread to be interrupted. The field is then cleared so
        // later code sees no running task.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Stopping the timer ends the pending visibility toggles of the time view.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        trackInfoItem = null;

        // With the reference cleared, every audioService null check in this class treats the
        // service as absent.
        audioService = null;
        super.onDestroy();
    } // onDestroy()
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * One Toast is created lazily and reused. A new message therefore replaces the text of a toast
     * that is still showing instead of queueing another one.
     */
    private Toast toast = null;
    // Should be called only from the UI thread.
    private void showToast(String message)
    {
        // A null or empty message shows nothing.
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sends the LOAD action to the manager service with the JSON file name and the max age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled
     * by PlaylistManagerReceiver, which is registered only between onStart and onStop.
     */
    private void loadPlaylistFromFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.action.LOAD", null, this, Radio149544_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149544_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Installs the current playlist in the list adapter and restores the saved scroll row. It then
     * starts automatic playback if a start is still owed and the service is bound.
     */
    private void updateTrackList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as click and context menu listener.
        // Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio149544));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the list item saved last.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // The row saved by savePlaybackState, or 0 when none was saved, is scrolled into view.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // If the service is not bound yet, the automatic start is left to onServiceConnected,
        // which checks the same flags.
        if (playlist != null && audioService != null)
        {
            boolean samePlaylist;
            // Example: a launch with AutoPlayTrack 3 while the service is stopped plays track 3.
            // If the service is instead paused on this same playlist, nothing is played. In both
            // cases the request is dropped afterwards.
            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // playlist, so a track already playing or paused on this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending automatic start nothing more happens. Otherwise track 0 is
                // started under the same conditions as above.
                if (!autoPlayPending)
                    return;
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Cleared only after a decision has been made with a bound service.
            autoPlayPending = false;
        }
    } // updateTrackList()


    /**
     * Builds the "listening to" text for a track. Example: title "Song", album "Live", no artist
     * and year "1999" give "Song (Live, 1999)". A remote item then gets a space and its uri
     * appended. With no title the uri alone is used, and with neither, or with a null item, an
     * empty string goes into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The brackets appear only when album, artist or year is non-empty. The parts keep
                // the order album, artist, year and are joined by commas.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += trackAlbum;
                        if (hasArtist)
                            trackTitle += ", " + trackArtist;
                        if (hasYear)
                            trackTitle += ", " + trackYear;
                    }
                    else if (hasArtist)
                    {
                        trackTitle += trackArtist;
                        if (hasYear)
                            trackTitle += ", " + trackYear;
                    }
                    else if (hasYear)
                    {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += audioItem.uri;
                }
                nowPlayingText = trackTitle;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                // Show the web address, if there is no title.
                nowPlayingText = audioItem.uri;
            }
        }
        String listeningTo = getString(R.string.listening_to, nowPlayingText);
        return listeningTo;
    }


    private LocalBroadcastManager localBroadcastManager;
    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it runs only while this activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Service messages should not affect other playlists.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
                intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    // Preparing shows the pause button at once and zeroes the position display
                    // before the audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Show the pause button.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress and clears the title, unless the title already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        // Show the play button, hide the pause button.
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing redraws the time display through refreshPlaybackState, which also
                    // schedules the once-a-second progress updater.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        refreshPlaybackState();
                        // Show the pause button, hide the play button.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused makes the time text blink until a later state stops the blinking.
                    case Paused:
                        // Show the play button, hide the pause button.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows against the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } // STATE_CHANGED
            else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra is a position in milliseconds, 0 when missing, and is
                // shown as formatted time. The seek bar, when one has been found, moves with it.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(formatTime(currentPosition));
                }
                else
                {
                    isTimeTextEnabled();
                    int currentPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(currentPosition));
                }
            }
            else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
                String trackTitle;

                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not already no_track, which matches the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    trackTitle = nowPlayingText;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } // NOW_PLAYING_TEXT_CHANGED
            else if (!"com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            } // ERROR
        } // onReceive()
    }
    /**
     * Each receiver field is null while its receiver is not registered. onStart creates and
     * registers a receiver only when its field is null, and onStop clears the field again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoStartEnabled();
        }
    }
    /**
     * Handles the manager service's broadcasts. A loaded or expanded playlist replaces the current
     * one, a missing file triggers an expansion, and an expansion error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If this playlist is playing, load it into the audio service when done loading.
                boolean playWhenLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // These are read before playlist is replaced. The play order therefore comes from
                // the old playlist if there was one, and the repeat mode is always OFF because
                // getRepeatMode returns it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                // The manager hands the playlist over through a static accessor. A null result
                // leaves the current playlist and the list untouched.
                Playlist loadedPlaylist = Radio149544_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The order matters. Merging first carries the service's current track index
                    // into the new playlist, before the list shows it and before savePlaylist
                    // writes it back to the file.
                    mergeServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    // playWhenLoaded was computed before the assignment above. It is true when the
                    // service had no playlist or had this one, and in that case the service is
                    // given the new object.
                    if (playWhenLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    refreshPlaybackState();
                    // refreshPlaybackState restores the time text and the buttons. If the service
                    // is paused on this playlist, the time text also starts blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                    isAutoStartEnabled();
                }
            } // PLAYLIST_LOADED
            else if ("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist if no saved playlist is available.
                expandPlaylist();
            } // PLAYLIST_NOT_LOADED
            else if ("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If this playlist is playing, load it into the audio service when done expanding.
                boolean playWhenLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The same steps as for a loaded playlist, except that nothing is saved here,
                // because expandPlaylist asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio149544_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    mergeServicePlaylist(playlist);
                    updateTrackList();
                    if (playWhenLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoStartEnabled();
                }
                // Runs even when no playlist came back, so the refresh item does not keep
                // animating after an expansion ends.
                stopRefreshAnimation();
            } // PLAYLIST_EXPANDED
            else if (!"com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus, and valueOf throws on an unknown name.
                // Of the statuses, only an expansion error changes anything here.
                String statusName = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Allow trying again.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Transfers the current track of the service's playlist to the given playlist and hands it to the service.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service playlist does not match the current one but isSamePlaylist
                // reports it as newPlaylist, its current track is carried across. A service
                // playlist that is neither makes the method return early and leaves the service
                // untouched.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is used only when it points at the service's current
                    // item. Otherwise that item is looked up in newPlaylist, first as an item and
                    // then by uri. Example: index -1 with a current item whose uri is found at row
                    // 4 makes row 4 current. An index invalid for newPlaylist is ignored.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                            serviceTrackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                }
                // The playback state is copied whenever the service had a playlist, including when
                // that playlist already matched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every playerType assignment in this activity uses 3, set together with handing over
            // a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist with an item at position, a track
     * that is not a live stream, and a phone when the type is ringtone. The first failure shows a
     * long toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSystemSound(int position, int type)
    {
        String error = null;

        // Check for external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        // Get an AudioItem for the context menu position.
        AudioItem audioItem = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
                audioItem = playlist.getItem(position);
        }
        else
        {
            error = getString(R.string.error_no_playlist);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem == null)
        {
            error = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream())
        {
            error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        // Check for a phone service before setting a ringtone.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            error = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        // Start the service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    } // setAsSystemSound()
    /**
     * The time view is looked up on first use and cached. Nothing happens if the layout has no
     * such view.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }
    // Should be called only from the UI thread.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and the service holds this playlist. Example:
        // while the service plays another playlist, this screen shows its play button. Play and
        // pause are never visible at the same time.
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Makes trackIndex current, hands the playlist to the service and starts the PLAY action with
     * that index. Nothing is sent unless the adapter has an item at that index and the service
     * reference exists.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // An explicit play switches the service's automatic start off.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackState set the title again,
            // because it calls setTrackTitle only when that view is null.
            trackTitleView = null;

            // If the activity is not bound yet, it binds with the same intent and returns.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    } // playTrack()

    /**
     * Lower-cases EVENT_CATEGORY and appends "_event", which gives "radio_event".
     */
    private static String getAnalyticsEventName() { return EVENT_CATEGORY.toLowerCase() + "_event"; }

    /**
     * Fixed switches: seek bar off, time text on, now-playing text on and auto start off. Because
     * auto start is off, every setAutoPlay call in this class passes false.
     */
    private static boolean isSeekBarEnabled() { return false; }
    private static boolean isTimeTextEnabled() { return true; }
    private static boolean isNowPlayingTextEnabled() { return true; }
    private static boolean isAutoStartEnabled() { return false; }

    private static String formatTime(int milliseconds) { return TimeFormatter.format(milliseconds); }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the path
     * the service maps it to exists. CacheSyncTask uses it to reconcile cache states with the
     * files on disk.
     */
    private boolean isCachedFileAvailable(String filePath)
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private SeekBar seekBar;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
     * having none. The result gates the ringtone menu item and the ringtone case of
     * setAsSystemSound.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;

    /**
     * The visibility the blink timer applies next. Each tick applies it and then flips it.
     * Example: the first tick after a start hides the time text, and the second shows it again.
     */
    private boolean timeBlinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Stops the timer and forces the time view visible, so a blink does not leave the text hidden.
     * Nothing happens when the time view has not been looked up yet.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Looks up the seek bar when needed and zeroes it together with the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding
     * marks a bind request that onStart or playTrack has made, so onStart does not bind a second
     * time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Switches for the per-track context menu. They decide which items onCreateContextMenu adds
     * and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Always OFF, so loaded and expanded playlists start with repeat off whatever was saved under
     * REPEAT_MODE.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }
    /**
     * Applies the mode to the service and to the local playlist. It then stores the mode's name
     * under REPEAT_MODE with a synchronous commit, and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * The local playlist's order comes first, then the service's order, then SEQUENTIAL when
     * neither a playlist nor a service exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null)
        {
            if (playlist != null)
                return playlist.playbackOrder;
            if (audioService != null)
                return audioService.getPlaybackOrder();
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Sets the order on the local playlist and on the service's playlist object, which after
     * onServiceConnected may be the same object. It then stores the order's name under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message)
    {
        if (playlist != null)
            playlist.playbackOrder = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = shuffleMode;
        // Save the user's last choice.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    } // setShuffleMode()
    /**
     * Resolves the icon colors. A titleColor of -1 takes the text color of the theme's toolbar
     * theme when there is one, and otherwise keeps the previous primary color. Any other value is
     * used directly. The play, pause and stop icons are tinted with SRC_IN, and the title and time
     * texts are recolored; each is skipped when it is absent.
     */
    private void applyToolbarColors(int titleColor)
    {
        if (titleColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryIconColor = titleColor;
            }
        }
        else
            primaryIconColor = titleColor;
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
        }

        ImageView controlsPlayButton = (ImageView) findViewById(R.id.play);
        if (controlsPlayButton != null)
            controlsPlayButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView controlsPauseButton = (ImageView) findViewById(R.id.pause);
        if (controlsPauseButton != null)
            controlsPauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView controlsPlayText = (TextView) findViewById(R.id.track_title);
        if (controlsPlayText != null)
            controlsPlayText.setTextColor(primaryIconColor);
        TextView controlsPlayTime = (TextView) findViewById(R.id.time_current);
        if (controlsPlayTime != null)
            controlsPlayTime.setTextColor(primaryIconColor);
        ImageView controlsStopButton = (ImageView) findViewById(R.id.stop);
        if (controlsStopButton != null)
            controlsStopButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    } // applyToolbarColors()
    /**
     * Starting colors, used until a theme or swatch color replaces them.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;
    /**
     * The last swatch from onToolbarSwatchReady, painted behind the controls.
     */
    private int toolbarColor;

    /**
     * Shows the position once, then posts itself again after 1000 ms while the service is playing,
     * so the loop ends by itself when playback stops. A position of -1 shows "0:00". It posts
     * through the seek bar when one exists and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1)
                    {
                        seekBar.setProgress(milliseconds);
                        setTimeText(formatTime(milliseconds));
                    }
                    else
                    {
                        seekBar.setProgress(milliseconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                    return;
                }
                isTimeTextEnabled();
                int milliseconds = audioService.getPosition();
                if (milliseconds != -1)
                    setTimeText(formatTime(milliseconds));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
     * intent is sent. The intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        // Save the currently expanded playlist.
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.action.SAVE", null, this, Radio149544_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149544_playlist.json");
        Radio149544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private PlaylistLoadTask cacheConnectionListener;

    /**
     * The gate for service-driven updates. It is true only when both the service and a local
     * playlist exist and isSamePlaylist reports that the service holds this playlist.
     */
    private boolean isPlayingThisPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, and
     * saved across recreation.
     */
    private String statusText;
    /**
     * True when a refresh animation was requested before the refresh menu item existed.
     */
    private boolean refreshAnimating;
    /**
     * The track index requested by the launching intent, or -1 when none was requested or it has
     * been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist built
     * from an expander given only path, source, order, repeat mode and id is handed over first
     * through setCurrentPlaylist. The resource ids and file name travel in the intent, and
     * SAVE_AFTER_EXPANDING asks the manager to write the file itself. A PLAYLIST_EXPANDED or ERROR
     * broadcast later stops the animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio149544_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio149544/radio_playlist_541766_535138_149544";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio149544_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149544_track_files);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149544_track_titles);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149544_track_descriptions);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149544_track_types);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149544_playlist.json");
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    } // expandPlaylist()


    /**
     * A preferences file with a fixed name. getPreferences, which holds the list position, is
     * instead private to this activity class.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
    }

    /**
     * -1 means no request is pending. permissionRequestCode holds one of the REQUEST_CODE_ADD_*
     * values, and pendingRingtoneType holds the track index the request was made for. The paths
     * that finish or abandon a request set both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu only while the refresh action is wanted, and null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists. When false, the refresh item is removed from the menu.
     */
    private boolean needRefreshAction;

    /**
     * When the refresh item exists, the animation is applied to it now and the pending flag is
     * cleared. Before the menu is built the request is only recorded, and onCreateOptionsMenu
     * calls back here once it has the item.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            // Start the animation as soon as the refresh item is showing.
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the pending flag, so a request made before the menu existed is dropped as
     * well.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        refreshAnimating = false;
    }
    /**
     * Records the first fully visible row, or 0 when no row is fully visible. It also records the
     * playlist's playback state name and current index, all in this activity's own preferences
     * with a synchronous commit.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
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
     * From API level 23 (VERSION_CODES.M), writing system settings needs a grant from the user,
     * which Settings.System.canWrite reports. Older versions always allow it.
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // Permission check for setting ringtones.
            return Settings.System.canWrite(this);
        else
            return true;
    }
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef. Later steps check audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            isTimeTextEnabled();
            refreshPlaybackState();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startTimeBlink();

            // An empty service takes this playlist. A service already holding this playlist keeps
            // its own object, and this screen adopts that object, so index and state changes are
            // shared. A service on another playlist is left alone here.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Use the service's playlist object for this playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoStartEnabled());
                    isAutoStartEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                isAutoStartEnabled();
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An automatic start happens only when the service is stopped, or is paused on
                // another playlist. Example: a stopped service that was just given this playlist
                // plays track 2 for AutoPlayTrack 2. A service that is already playing makes both
                // requests drop without playing.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        } // onServiceConnected()
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes here; the service reference stays until onDestroy clears it.
            serviceBound = false;
        } // onServiceDisconnected()
    }; // audioServiceConnection

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once bound, the cache service is pointed at its data file and asked to load this
            // activity's own cache file. CacheSyncTask then reconciles the playlist against the
            // cache. The task gets the activity before execute so that doInBackground can reach
            // its fields.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio149544_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio149544.this;
            cacheSyncTask.execute();
            isAutoStartEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheConnectionListener = null;
            isAutoStartEnabled();
        }
    }; // cacheServiceConnection

    // Should be called only from the UI thread.
    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name. Any other value throws
        // IllegalArgumentException.
        int textId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3 unless already bound or a bind is
        // outstanding. The connection callback then sets audioService.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not already bound.
        if (!cacheBound)
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register local receivers for the service broadcasts.
        if (audioServiceReceiver == null)
        {
            // A receiver is created and registered only while its field is null, and onStop resets
            // the field, so a start never registers a receiver twice.
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev535138.app541766.Radio149544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the playback controls if already connected.
        refreshPlaybackState();
    } // onStart()

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to a restart. A manager status of EXPANDED leads to a
        // new expansion, and SAVED reloads the file with a one-day max age. Any other status
        // leaves the playlist as it is.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio149544_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Load the playlist.
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    } // onRestart()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen. If the grant is now present and a request is
        // pending, the request resumes with the storage permission step; otherwise the pending
        // request is dropped. The result is passed to super in every case.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSystemSettings())
            {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneOrRequestPermission(permissionRequestCode, pendingRingtoneType);
            }
            else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                // The shared text is built from the service's now-playing text when it has a track
                // (ignoring no_track), plus the uri of a remote item. Without a service track, the
                // local current item goes through buildNowPlayingText. If the text is still empty,
                // the app name is used in listening_to form.
                String nowPlaying = "";
                // If a track is currently playing, use that track's name in the share message.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the manager starts
                // rebuilding the list.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This option only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat options act only when a playlist exists. Otherwise handled stays
                // false and super receives the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop counts as handled even when no service is bound.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    } // onOptionsItemSelected()

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving. The scroll position was
        // already stored in onPause.
        if (playlistExpandable && !Radio149544_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next check and skips the list redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both binding flags, so the next onStart binds afresh. audioService
        // itself is kept.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unregister the service message receivers until the activity starts again.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so they are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        // This also clears a pending refresh animation.
        stopRefreshAnimation();
    } // onStop()

    /**
     * Redraws the controls only while the service holds this playlist. With a track loaded, the
     * title is set if the title view is not cached yet, the position is shown (-1 as "0:00"), and
     * the progress updater is scheduled while playing. Without a track the time shows "0:00". The
     * buttons follow isPlaying.
     */
    void refreshPlaybackState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1)
                    time = TimeFormatter.format(position);
                setTimeText(time);
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    } // refreshPlaybackState()

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * doInBackground walks the activity's playlist off the main thread, compares each item with
     * its cache entry and with the service's current track, and returns whether anything changed.
     * onPostExecute then redraws the list on the main thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio149544 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Bring the cache states of the playlist items up to date.
            Playlist playlist = activity.playlist;
            boolean updateList = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // The network state is read once for the whole pass.
                boolean isNetworkAvailable = NetworkState.isConnected();
                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    // For another playlist the current track is AudioItem.empty(), so no row of
                    // this playlist counts as the current one.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (samePlaylist)
                        currentTrack = audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String key = audioItem.uri;
                            boolean isSameTrack = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A retained item stays retained only with its cached file
                                // present. A downloaded item becomes retained under the same
                                // condition and otherwise goes back to NONE.
                                if (cacheItem.retained)
                                {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemRetained(key, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemRetained(key, true);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    updateList = true;
                                }
                                // A queued entry starts downloading only with a network
                                // connection, and only when the item is downloadable and not a
                                // live stream. An entry marked playing or streaming that is no
                                // longer the service's current track becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isNetworkAvailable && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameTrack))
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The service's current track on this playlist becomes STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other state
                            // its entry is left as it is.
                            if (samePlaylist && isSameTrack)
                            {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(key, state);
                                updateList = true;
                            }
                        } // audioItem != null
                    }
                }
                else
                {
                    // Without an audio service, only retained and downloaded entries are
                    // reconciled with the files on disk, by the same rules as above. Example: a
                    // retained entry whose file was deleted loses the retained mark, and the list
                    // is redrawn.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.retained)
                                {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemRetained(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemRetained(key, true);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is boxed for onPostExecute.
            return new Boolean(updateList);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateList = (Boolean) result;
            // The adapter is redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && updateList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } // onPostExecute()
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Created together with the activity on the main thread. Runnables posted by the info
     * callbacks therefore run on the main thread, where dialogs and views are handled.
     */
    private final Handler handler = new Handler();

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the REQUEST_CODE_ADD_* value that was passed to requestPermissions,
        // and it selects the sound type. On a grant, the track index kept in pendingRingtoneType
        // is set as that sound. A denial or an empty result does nothing further, and the pending
        // pair is cleared afterwards in every case.
        switch (requestCode)
        {
            case REQUEST_CODE_ADD_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_ADD_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ADD_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateContextMenu adds every item with the action as its group id and the row position
        // as its item id, so the item id is read back here as the position.
        int position = item.getItemId();
        if (position != -1)
        {
            Intent intent;
            AudioItem audioItem;
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_SHOW_TRACK_INFO_ACTION:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // fetch for trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case CONTEXT_MENU_RINGTONE_ACTION:
                    // The write-settings grant is checked first. Without it, the user is sent to
                    // the settings screen and onActivityResult resumes the request.
                    if (ringtoneMenuEnabled)
                    {
                        // Set the ringtone.
                        if (canWriteSystemSettings())
                            setRingtoneOrRequestPermission(REQUEST_CODE_ADD_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_ADD_RINGTONE, position);
                    }
                    return true;
                case CONTEXT_MENU_NOTIFICATION_SOUND_ACTION:
                    if (notificationMenuEnabled)
                    {
                        // Set the notification sound.
                        if (canWriteSystemSettings())
                            setRingtoneOrRequestPermission(REQUEST_CODE_ADD_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_ADD_NOTIFICATION, position);
                    }
                    return true;
                case CONTEXT_MENU_ALARM_SOUND_ACTION:
                    if (alarmMenuEnabled)
                    {
                        // Set the alarm sound.
                        if (canWriteSystemSettings())
                            setRingtoneOrRequestPermission(REQUEST_CODE_ADD_ALARM, position);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_ADD_ALARM, position);
                    }
                    return true;
                case CONTEXT_MENU_SHARE_ACTION:
                    if (shareMenuEnabled)
                    {
                        intent = null;
                        // Share the selected track.
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    return true;

                case CONTEXT_MENU_QUEUE_AUDIO_CACHE_ACTION:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent takes its request code from RequestCodes.next(),
                            // and the system keeps apart PendingIntents whose request codes
                            // differ.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String autoStartTitle = audioItem.title;
                            // The PLAY intent names the row, player type 3, the playlist id, the
                            // manager's action prefix and the track title. It also carries a
                            // PendingIntent that loads the playlist file, and the whole intent is
                            // passed along with the download as its autoplay intent.
                            Intent playNextIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);
                            playNextIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", position);
                            playNextIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playNextIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", currentPlaylist.id);
                            playNextIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149544_PlaylistManager.getActionPrefix());
                            if (autoStartTitle != null && !autoStartTitle.isEmpty())
                            {
                                playNextIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", autoStartTitle);
                            }

                            // Lets the service load the playlist if it has none.
                            Intent loadIntent = Radio149544_PlaylistManager.createLoadIntent(this, "Radio149544_playlist.json");
                            playNextIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playNextPendingIntent = PendingIntent.getService(this, requestCode, playNextIntent, 0);

                            if (playNextPendingIntent != null)
                            {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent starts the service with autoplay on.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playNextPendingIntent);
                                }
                                else
                                {
                                    Intent downloadService = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadService.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                                    downloadService.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                                    downloadService.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playNextPendingIntent);
                                    startService(downloadService);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                case CONTEXT_MENU_RETAIN_AUDIO_CACHE_ACTION:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Retaining downloads the file without autoplay, either through the
                            // bound service or through a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                case CONTEXT_MENU_CANCEL_AUDIO_CACHE_ACTION:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                case CONTEXT_MENU_PLAY_ACTION:
                case CONTEXT_MENU_PLAY_AUDIO_CACHE_ACTION:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case CONTEXT_MENU_PAUSE_AUDIO_CACHE_ACTION:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only on the row that is current in the service's
                        // playlist, and they switch automatic start off first.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_STOP_AUDIO_CACHE_ACTION:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                case CONTEXT_MENU_RESET_PLAYBACK_ACTION:
                    if (audioService != null && playlist != null)
                    {
                        boolean progressReset = false;
                        // On the current row, a reset restarts the service's playback and zeroes
                        // the cached progress. On any other row only the cached progress is
                        // zeroed, which needs the bound cache service. The list is redrawn when
                        // something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                case CONTEXT_MENU_DELETE_AUDIO_CACHE_ACTION:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Deletion goes through the bound cache service, or otherwise through
                            // a DELETE intent that starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
            } // switch (groupId)
        }
        // Group ids not handled above, and a position of -1, go to super.
        return super.onContextItemSelected(item);
    } // onContextItemSelected()
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The info view is inflated whenever this dialog is created and is filled later in
                // onPrepareDialog. Both listeners of the built dialog only clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                        })
                        .a(new DialogInterface.OnCancelListener()
                        {
                            @Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .b();

            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog. Cancelling it cancels a running fetch, forgets
                // the item and removes the dialog, so the next showDialog creates it anew.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel retrieving the track info for the chosen item.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    } // onCancel
                }); // DialogInterface.OnCancelListener()
                return progressDialog;
            } // case DIALOG_GETTING_TRACK_INFO
            default:
                return super.onCreateDialog(id);
        }
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream details, description) shows its
        // heading, divider and text only when its value is non-empty, and is set to GONE
        // otherwise. The title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, so it runs after the
                        // new text has been set instead of within this call.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            } // if (showingTrackInfo)
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams use StreamInfoTask unless their address equals lastBadHtml, in which
            // case empty stream info is shown at once. Assets use AssetInfoTask on a file
            // descriptor, and any other item uses RemoteInfoTask on its uri. With no item, the
            // progress dialog is removed.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    if (isNotLastBadPage(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        StreamInfoTask.DownloadListener2 listener = new Radio149544TrackInfoListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                } // audioItem.type.isLiveStream()

                trackInfoItem = audioItem;
                // The callback clears the task fields and posts the dialog switch to handler, so
                // the dialogs and fields are changed on the main thread.
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // A missing or empty info title falls back to the item's title.
                                // Missing info leaves artist, album and year empty.
                                trackInfoTitle = info != null && info.title.length() > 0 ? info.title : audioItem.title;
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }; // TrackInfoCallback
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String assetPath = audioItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the basic info for the item is shown in
                        // place of fetched details.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        return;
                    }
                } // audioItem.isAsset()
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    } // onPrepareDialog()

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isNotLastBadPage(String URI)
    {
        return URI != null && !URI.equals(lastBadHtml);
    }

    /**
     * Switches from the progress dialog to the info dialog for a stream. Real stream info, meaning
     * anything other than the object ShoutcastInfo.empty() returns, puts its song title under the
     * item title after two line breaks. It also fills the stream section with status, listeners,
     * peak, maximum and bitrate, one per line. The empty object gives only the item title. Artist,
     * album and year are cleared in both cases.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo channel)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String text;
                    if (channel != null && channel != ShoutcastInfo.empty())
                    {
                        String line = System.getProperty("line.separator");
                        if (channel.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + line + line + channel.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status other than 0 is shown as online.
                        text = getString(channel.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                                + getString(R.string.metadata_current_listeners, channel.currentListeners, channel.uniqueListeners) + line
                                + getString(R.string.metadata_peak_listeners, channel.peakListeners) + line
                                + getString(R.string.metadata_max_listeners, channel.maxListeners) + line
                                + getString(R.string.metadata_bitrate, channel.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadPage(item.uri);
                }
            });
    }

    /**
     * Request code for the write-settings screen, distinct from the 1 to 3 used for storage
     * permission requests.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this app. The positive choice opens it for a result; any other button, or a cancel, drops
     * the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        permissionRequestCode = type;
        pendingRingtoneType = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * These three values serve both as storage permission request codes and as the types passed to
     * setRingtoneOrRequestPermission.
     */
    private static final int REQUEST_CODE_ADD_RINGTONE = 1;
    private static final int REQUEST_CODE_ADD_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ADD_ALARM = 3;
    /**
     * WRITE_EXTERNAL_STORAGE is needed before setAsSystemSound. Without it, the permission is
     * requested straight away, or after an explanation dialog when the system asks for a
     * rationale, and onRequestPermissionsResult finishes the job. With it, the sound is set at
     * once and the pending pair is cleared.
     */
    private void setRingtoneOrRequestPermission(int type, int track)
    {
        permissionRequestCode = type;
        pendingRingtoneType = track;
        if (ContextCompat.checkSelfPermission(Radio149544.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Radio149544.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(Radio149544.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
            else
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is used because this listener
                                // runs after the method has returned.
                                ActivityCompat
                                        .requestPermissions(Radio149544.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            }
        }
        else
        {
            // Permission already granted!
            switch (type)
            {
                case REQUEST_CODE_ADD_RINGTONE:
                    setAsSystemSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_ADD_NOTIFICATION:
                    setAsSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ADD_ALARM:
                    setAsSystemSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        } // check for external storage permission
    } // private void setRingtoneOrRequestPermission();
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    } // showPermissionDialog();

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to always show as an action, with the share icon.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A refresh requested before
        // the menu existed starts once the item has been found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu()
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other row is played through playTrack.
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    } // onTrackSelected()

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        // The nested checks dispatch on the view id. Play, pause and stop send the service's
        // actions, prev and next move through the playlist, and the two indicators toggle shuffle
        // and cycle repeat.
        int id = v.getId();
        // Play the audio service.
        if (id != R.id.play)
        {
            // Pause the audio service.
            if (id != R.id.pause)
            {
                // Stop the audio service.
                if (id != R.id.stop)
                {
                    if (id == R.id.prev)
                    {
                        // Open the previous track in the current list.
                        if (isPlayingThisPlaylist())
                        {
                            // When the service holds this playlist, it moves the track itself.
                            // Otherwise only the local current index moves and the list is
                            // redrawn, without starting playback.
                            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(prevIntent);
                        }
                        else if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } // R.id.prev
                    else if (id == R.id.next)
                    {
                        // Open the next track in the current list.
                        if (isPlayingThisPlaylist())
                        {
                            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(nextIntent);
                        }
                        else if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (id == R.id.indicator_shuffle)
                    {
                        // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a
                        // toast.
                        if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                        {
                            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        }
                        else
                        {
                            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    else if (id == R.id.indicator_repeat)
                    {
                        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                        // playlist the cycle starts from OFF.
                        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                        {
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
                    } // R.id.indicator_repeat
                } // R.id.stop
                else
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            } // R.id.pause
            else
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
        } // R.id.play
        else
        {
            if (audioService != null)
            {
                // Hands this playlist to the service and plays its current index, or index 0 when
                // there is no playlist. Nothing is sent when no service is bound.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
    }
    /**
     * Group ids for the context menu items, switched on in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_RINGTONE_ACTION = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ACTION = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ACTION = 3;
    private static final int CONTEXT_MENU_SHARE_ACTION = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO_ACTION = 6;
    private static final int CONTEXT_MENU_QUEUE_AUDIO_CACHE_ACTION = 11;
    private static final int CONTEXT_MENU_RETAIN_AUDIO_CACHE_ACTION = 12;
    private static final int CONTEXT_MENU_CANCEL_AUDIO_CACHE_ACTION = 13;
    private static final int CONTEXT_MENU_PLAY_ACTION = 14;
    private static final int CONTEXT_MENU_PLAY_AUDIO_CACHE_ACTION = 15;
    private static final int CONTEXT_MENU_PAUSE_AUDIO_CACHE_ACTION = 16;
    private static final int CONTEXT_MENU_STOP_AUDIO_CACHE_ACTION = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK_ACTION = 18;
    private static final int CONTEXT_MENU_DELETE_AUDIO_CACHE_ACTION = 19;


    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Adds no entries for a missing playlist or an invalid row. The header shows the track
        // title, and track info is offered only for an existing item. The ringtone entry also
        // requires phone service, and every item carries the row position as its id.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_SHOW_TRACK_INFO_ACTION, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled && hasPhoneService())
        {
            menu.add(CONTEXT_MENU_RINGTONE_ACTION, position, 0, R.string.audio_context_menu_ringtone);
        } // ringtoneMenuEnabled
        if (notificationMenuEnabled)
        {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ACTION, position, 0, R.string.audio_context_menu_notification_sound);
        } // notificationMenuEnabled
        if (alarmMenuEnabled)
        {
            menu.add(CONTEXT_MENU_ALARM_SOUND_ACTION, position, 0, R.string.audio_context_menu_alarm_sound);
        } // alarmMenuEnabled
        if (shareMenuEnabled)
        {
            menu.add(CONTEXT_MENU_SHARE_ACTION, position, 0, R.string.audio_context_menu_share);
        } // shareMenuEnabled
    }
}
