/*
 * Runs a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService as intents. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes all of this, so service-driven UI updates only arrive between those calls. Playlist
 * loads, saves and expansions go through Radio226877_PlaylistManager intents, and their results
 * return as broadcasts that swap in the new list and hand it to the service. Track details are
 * fetched when progress dialog 3 is prepared and then shown in dialog 2.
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
 * Receives clicks on the transport buttons and the adapter's row callbacks, so a row tap reaches
 * onItemClick and a long press reaches onCreateContextMenu with the row index.
 */
public class Radio226877 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// <editor-fold defaultstate="collapsed" desc="variables">
    int appIconId = -1;
	/**
	 * Last text written by setTrackTitle. It is saved as "StatusText" and restored in onCreate,
	 * and the Stopped and now-playing handlers compare it with the no_track string before blanking
	 * the title.
	 */
	private String statusText;
	/**
	 * Ringtone request code waiting on a permission answer (1 ringtone, 2 notification, 3 alarm),
	 * or -1 when none. It is set and reset together with pendingTrackIndex whenever a permission
	 * flow starts, ends or is declined.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track to set as a sound once permission arrives, or -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private static ParentChecker activityHelper = new ParentChecker();

    /**
     * Overwritten by applyToolbarColors before any control is tinted.
     */
    private int titleColor = -536870913;
    private int controlColor = -536870913;
    private int toolbarColor;

    // service connections
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;

	/**
	 * Set by the cache connection callback, and cleared in onStop right after unbinding.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Obtained in onCreate. onStart and onStop register and unregister every receiver on it, so it
	 * must exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// activity setup
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	// track display
	private TextView timeCurrentView;
	/**
	 * Flipped by each blinkTimer tick, so the time view alternates between visible and invisible.
	 */
	private boolean timeBlinkOn = false;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackListLayout;
	/**
	 * Refresh menu item, kept only while refreshNeeded is true. Null means the spinner cannot
	 * animate yet.
	 */
	private MenuItem refreshItem;

	// track info
	View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is saved with the instance state and reapplied
	 * once the description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while dialog 3 is up. It is saved as "GettingTrackInfo",
	 * so a recreated activity prepares dialog 3 again and resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared when showTrackInfo runs.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Last stored error HTML, compared against a track URI in isNewBadUrl. It is volatile, so a
	 * write from any thread is seen by later reads.
	 */
	volatile String lastBadHtml;

	// load, save, expand, refresh
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It requests playback of
	 * track 0 once both the service and the playlist are ready, and it is consumed at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Start index from the AutoPlayTrack extra, or -1. It is read only on a fresh launch and reset
	 * after its first use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Saved as "StartProgressWhenActionReady". True means a spinner was requested before the
	 * refresh menu item existed, so onCreateOptionsMenu starts it later.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh menu item is kept. It is set true only for an expandable
	 * playlist.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 should be filled. The dialog's button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by every onPause.
     */
    private boolean activityRetained;

	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	private PlaylistLoadTask cacheHandle;
    private int rotation = -1;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="internal methods">
    private void applyToolbarColors(int titleColor)
    {
        // A titleColor of -1 means no color was given. The color is then taken from the toolbar
        // theme if one is set, and otherwise the stored titleColor stays. Any other value is
        // stored directly.
        if (titleColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.titleColor = titleColor;
            }
        }
        else
        {
            this.titleColor = titleColor;
        }

        // controlColor defaults to the title color. When a toolbar theme is set, it is replaced by
        // the theme's secondary text color derived from the title color.
        controlColor = this.titleColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.titleColor);
        }

        // Each view is null-checked, so a layout without one of these ids is skipped rather than
        // failing.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.titleColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(this.titleColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.titleColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Builds the share text: the title, then the non-empty artist, album and year in parentheses
	 * joined by commas. For example, title "Song", artist "A", no album and year "1999" give "Song
	 * (A, 1999)". A null item gives an empty message inside the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
            {
                message = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of the three fields is present, so
                // a bare title stays as "Song".
                if (haveArtist || haveAlbum || haveYear)
                {
                    message += " (";
                    if (haveArtist)
                    {
                        message += artist;
                        if (haveAlbum)
                        {
                            message += ", " + album;
                        }
                        if (haveYear)
                        {
                            message += ", " + year;
                        }
                    } else if (haveAlbum)
                    {
                        message += album;
                        if (haveYear)
                        {
                            message += ", " + year;
                        }
                    } else if (haveYear)
                    {
                        message += year;
                    }
                    message += ")";
                }

                // Remote tracks get a space and their URI appended, so the shared text can point
                // at the stream.
                if (item.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
			else
			{
				// Without a title, the URI alone is used. An item with neither a title nor a URI
				// leaves the message empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					message = item.uri;
				}
			}
		}
		String text = getString(R.string.listening_to, message);
		return text;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="dialog methods">
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Builds and shows a support-library alert dialog from the message and the two listeners.
		// Both callers reset the pending request fields when the user declines or cancels.
		new android.support.v7.app.AlertDialog.Builder(this)
				.b(message)
				.a(listener)
				.b(listener)
				.a(cancelListener)
				.b()
				.show();
	}

	/**
	 * Second step of setting a sound, reached once write-settings access holds. It records the
	 * request, then either asks for external storage write permission or, if that is already
	 * granted, sets the sound for code 1, 2 or 3 and clears the pending fields.
	 */
	private void setSoundAfterPermission(final int requestCode, final int selectedTrack)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedTrack;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the dialog explains first. Only its positive
			// button issues the permission request, reusing the stored code so
			// onRequestPermissionsResult can pick the sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio226877.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										// The default label shares this branch, so any button
										// other than positive drops the pending request.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult with this same 1 to 3 code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setAsSound(selectedTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(selectedTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException. setAsSound receives only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM from the callers shown here.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeName);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Activity category">
	/**
	 * Returns the English-language name of the category to which this Activity belongs.
	 *
	 * @return the name of the Activity's category
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

    /**
     * Returns the name of the Activity to be used for Analytics tracking.
     *
     * @return the name of the Activity
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio226877_activity_title);
    }
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="unimplemented base class methods">
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="parent activity support">
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="toolbar and Analytics support">
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A backgroundColor of -1 leaves the controls bar untouched. The text color is applied
        // either way, and applyToolbarColors treats a -1 text color as "use the theme".
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="modified Activity methods">
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used in requestWriteSettingsPermission to open the system
		// write-settings screen. If access now holds and a request is pending, the flow continues
		// to the storage permission step. Otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The code is the one given to requestPermissions: 1 ringtone, 2 notification, 3 alarm.
		// The sound is set only when a first result exists and is granted. Unknown codes go to the
		// base class.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Runs for every code, so a pending request never outlives a permission answer, granted or
		// not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and playback state on every pause, so refreshTrackList can
		// scroll back to the same row.
		savePlaybackState();
		activityRetained = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are checked. An EXPANDED status reruns expandPlaylist. A SAVED
		// status reloads the file if it is older than 86400000 ms, which is one day.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Radio226877_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being kept across a configuration change. The next onPause
		// clears the flag again.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the track info state so a recreated activity can reopen the dialog or resume a
		// pending fetch. Every key here must match the key onCreate reads.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The offset is read from the live scroll view only while the info dialog shows. Otherwise
		// no offset is written, and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor binding. Both flags are reset in onStop after
		// unbinding.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent playintent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the same value this screen writes to audioService.playerType
			// wherever it hands over a playlist.
			playintent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
			bindService(playintent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// On connection, cacheConnection sets cacheBound, loads this screen's cache file and
			// starts CacheSyncTask.
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so repeated start and stop cycles never register one twice.
		if (this.audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Radio226877.AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new Radio226877.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Radio226877.PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Takes effect only when audioService is already set, as after a restart. On a first
		// start, the connection callback makes the same call.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist file on stop, unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio226877_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		// Cancelling makes onPostExecute skip its adapter refresh, and stops the item loop at its
		// next isCancelled check.
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel (true);
			this.cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling these makes the next refreshPlaybackUi rewrite the title, since it sets the
		// title only when trackTitleView is null. It also makes the Stopped broadcast look the
		// seek bar up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshSpinning, so a menu created later does not restart the spinner.
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// Stops the running info fetch and the time blinking before the activity goes away.
		if (pendingTask != null)
		{
			pendingTask.cancel (true);
			pendingTask = null;
		}
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Set before onStart runs, because the receivers are registered through it there.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio226877_activity_title);

		// The stub is inflated with radio_controls. setInflatedId(View.NO_ID) makes the inflated
		// root keep the id from its own layout. If inflation returns null, the stub is hidden.
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null)
		{
			controlsView.setLayoutResource(R.layout.radio_controls);
			controlsView.setInflatedId(View.NO_ID);
			if (controlsView.inflate() == null)
			{
				controlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's own size, so the RecyclerView can skip a relayout when the
		// adapter changes.
		trackList.setHasFixedSize(true);
		trackListLayout = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackListLayout);
		if (this.appIconId == -1)
		{
			this.appIconId = AppInfo.getAppNameResId(this);
		}

		boolean gottenTrackInfo = false;
		boolean showingTrackInfo = false;

		// Restores the track info, status and refresh state written by onSaveInstanceState, using
		// the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted. Further down, it selects a zero
			// max age for the playlist load.
			if (this.pendingItem != null)
			{
				gottenTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				// Re-applies the last title, so the screen shows it before the service reconnects.
				setTrackTitle(statusText);
			}
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded =  savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =  savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromPlayback = false;
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh launch. A recreated activity gets -1, so a
			// rotation does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromPlayback = intent.getBooleanExtra("fromNotification", false);
		}
		// For example, a fresh launch from a notification gives false, so opening the screen from
		// playback does not start track 0.
		autoPlayPending = (savedInstanceState == null && !fromPlayback);

		// When the manager is idle, an expandable playlist is loaded from its saved file and the
		// refresh action is enabled, while a fixed playlist is built from the four resource
		// arrays. While the manager is busy, the result arrives through PlaylistManagerReceiver
		// instead.
		if (!Radio226877_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio226877_track_types, R.array.Radio226877_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The file may be up to 86400000 ms (one day) old. When track info was showing or
				// being fetched, 0 is passed instead.
				loadPlaylistIfStale(!showingTrackInfo && !gottenTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio226877/radio_playlist_541766_535138_226877";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio226877_track_files,
						R.array.Radio226877_track_titles,
						R.array.Radio226877_track_descriptions,
						R.array.Radio226877_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// At this point both playlist and audioService are still null, so getPlaylistMode
				// returns SEQUENTIAL.
				resourceBuilder.playbackOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh launch recomputes expandability. A recreated activity has already
				// restored it from the saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio226877_track_types, R.array.Radio226877_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows the spinner for an expansion that is already running. If the menu does not
			// exist yet, startRefreshSpinner defers it through refreshSpinning.
			if (Radio226877_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// volume keys control the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
        // -1 makes applyToolbarColors take the title color from the toolbar theme.
        applyToolbarColors(-1);
	}

    @Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, share is forced into the action bar with its own icon. Otherwise it is
		// removed from the inflated menu.
		if (shareVisible)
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

        // The refresh item is kept only while refreshNeeded is true. A spinner requested before
        // the menu existed starts now that the item is known.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
		else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int action = item.getItemId();
		switch (action)
		{
			// Uses the service's now-playing text unless it is empty or the no_track text, and
			// adds the URI for a remote current item. Without a service track, it describes the
			// playlist's current item. If neither gives text, it shares the app name.
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, status);
					}

                    AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += item1.uri;
                    }
				}
				else if (this.playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item1 = playlist.getCurrentItem();
					message = describeTrack(item1);
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}

			// Saves the scroll and playback state, then rebuilds the playlist through the manager.
			// The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Repeat choices count as handled only when a playlist exists. Otherwise they fall
			// through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The shuffle items update the service playlist and the preferences even without a
			// local playlist. They leave handled false, so the base class also receives the item.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

                handled = true;
				break;

            case R.id.goto_current_track:
                // This screen always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
		}

		// Unhandled items return whatever the base class returns.
		if (handled == false)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="click listener implementation">
	@Override
	public void onClick(View clickedView)
	{
		if (clickedView == null)
		{
			return;
		}

		int clickedId = clickedView.getId();
		Intent intent;
		if (clickedId == R.id.play)
		{
			// start or resume playback
			if (audioService != null)
			{
				// Hands this screen's playlist to the service before the play intent, so playback
				// comes from this list. The index is the playlist's current index, or 0 without a
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass ());
				int index = 0;
				if (playlist != null)
				{
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (clickedId == R.id.pause)
		{
			// pause playback
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass ());
				startService(intent);
			}
		}
		else if (clickedId == R.id.stop)
		{
			// stop playback
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass ());
				startService(intent);
			}
		}
		else if (clickedId == R.id.prev)
		{
			// go to the previous track
			if (isPlaylistActive())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
                    adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (clickedId == R.id.next)
		{
			// go to the next track
			if (isPlaylistActive())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass ());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
                    adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (clickedId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE from the current order, and toasts the new
			// state.
			Playlist.PlaybackOrder order = getPlaylistMode();
			if (order == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (clickedId == R.id.indicator_repeat)
		{
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist counts as
            // OFF.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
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
            }
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="dialog handling">
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog = null;
		// Dialog 2 shows the track info and dialog 3 is the wait spinner during a fetch. Other ids
		// go to the base class.
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.a()
					.a(trackInfoView)
					.a(
						new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.a(
						new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.b();
				break;
			}

			case 3:
			{
				ProgressDialog pleaseWait = new ProgressDialog(this);
				pleaseWait.setMessage(getString(R.string.getting_track_info));
				pleaseWait.setIndeterminate(true);
				pleaseWait.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and clears pendingItem, so a later save does
						// not resume it. removeDialog then drops the managed dialog.
						if (pendingTask != null)
						{
							pendingTask.cancel (true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pleaseWait;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    @Override
	protected void onPrepareDialog (final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set. Each of
		// the five sections shows its heading, divider and text only when its value is non-empty,
		// and hides all three otherwise.
		if (id == 2)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					String title = this.trackInfoTitle;
					// A missing or empty title is replaced with the track_has_no_title string, so
					// the dialog header is never blank.
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// scroll to saved position when the view is ready
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted, so it runs after the dialog's layout pass,
							// once the restored offset can take effect.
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
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3)
		{
			final AudioItem selectedItem = this.pendingItem;
			if (selectedItem != null)
			{
				// Live streams query stream metadata through StreamInfoTask, unless isNewBadUrl
				// reports the URI as equal to lastBadHtml. In that case the info dialog opens at
				// once with empty shoutcast info.
				if (selectedItem.type.isLiveStream())
				{
					if (isNewBadUrl(selectedItem.uri))
					{
						this.pendingItem = selectedItem;
						StreamInfoTask.DownloadListener2 listener = new Radio226877TrackInfoResultListener(this, selectedItem);

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						pendingTask = streamTask;
						streamTask.execute(new String[]{ selectedItem.uri });
						return;
					}
					showTrackInfo(selectedItem, ShoutcastInfo.empty());
					return;
				}

				this.pendingItem = selectedItem;
				TrackInfoCallback listener = new TrackInfoLoadedListener(this, selectedItem);

				if (selectedItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;

					try
					{
						String fromUrl = selectedItem.uri;
						String path = playlist != null ? playlist.folder : null;
						// Assets are opened under the playlist folder when it is non-empty. For
						// example, folder "radio" and uri "a.mp3" open "radio/a.mp3". Without a
						// folder, the uri is used as is.
						String assetPath = path != null && !"".equals(path) ? path + "/" + fromUrl : fromUrl;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						return;
					} catch (IOException ioe)
					{
						// If the asset cannot be opened, the pending state is cleared and
						// TrackInfoFallbackRunnable is posted, so it runs after dialog preparation
						// instead of inside it.
						ioe.printStackTrace();
						pendingTask = null;
						this.pendingItem = null;

						if (handler != null)
						{
							handler.post(new TrackInfoFallbackRunnable(this, selectedItem));
						}
						return;
					}
				}

				// Any other item has its URI handed to RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{ selectedItem.uri });
				return;
			}

			// Without a pending item there is nothing to fetch, so the dialog is removed. Posting
			// defers the removal until preparation has finished.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="track info">
	void showTrackInfo(final AudioItem infoItem, final ShoutcastInfo shoutcastInfo)
	{
		// Clears the pending fetch at once, then posts the dialog work to the UI thread through
		// handler.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog (3);

					String shoutTitle = "";
					// Comparing by identity with ShoutcastInfo.empty() marks a result without
					// metadata. The title is then the item title alone, and the shoutcast section
					// stays empty and hidden.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
					{
						trackInfoTitle = infoItem.title;
					}
					else
					{
						String newline = System.getProperty("line.separator");
						String streamTitle = shoutcastInfo.getSongTitle();
						// A non-empty song title goes below the item title after a blank line:
						// "Station", separator, separator, "Song".
						if (streamTitle.length() > 0)
						{
							trackInfoTitle = infoItem.title + newline + newline + shoutcastInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = infoItem.title;
						}

						// A nonzero status gives the online line. The listener, peak, maximum and
						// bitrate lines follow, each line except the last ending with the line
						// separator.
						shoutTitle = getString(shoutcastInfo.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newline;
						shoutTitle += getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline;
						shoutTitle += getString(R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners) + newline;
						shoutTitle += getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners) + newline;
						shoutTitle += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					trackInfoShoutcast = shoutTitle;
					// Artist, album and year are blanked, so values from an earlier dialog are not
					// shown. Their sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = infoItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;		// for onPrepareDialog()
					showDialog(2);
					isNewBadUrl(infoItem.uri);
				}
			});
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="bad stream tracker">
	private boolean isNewBadUrl(String url)
	{
		// Returns true for a non-null URL that differs from lastBadHtml. A null URL gives false.
		boolean newUrl = (url != null && !url.equals(lastBadHtml));
		return newUrl;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="service connections">
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service object comes from the binder's reference. The lines below null-check
			// audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Connecting while paused starts the blink timer, as a Paused broadcast would.
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
            if (playlist != null && audioService != null)
            {
                // If the service has no playlist or an empty one, it takes this screen's list. If
                // it holds the same list, this screen adopts the service's instance and points the
                // adapter at it, so both share one cursor and state. A different list in the
                // service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
                }
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs at most once. An explicit AutoPlayTrack wins over the fresh-launch
                // start at index 0. Both flags are cleared so a later reconnect does not start
                // playback again. As in refreshTrackList, it starts only when the service is
                // stopped, or paused on another list.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same list gives false, so its paused
                // position is kept.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only serviceBound is cleared here. audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Selects the active cache data file and requests this screen's cache file, then
			// starts CacheSyncTask to reconcile cache entries with files on disk and with the
			// service's playback.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.requestLoad("Radio226877_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio226877.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// A lost connection also drops cacheHandle.
			cacheHandle = null;
		}
	};
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="refresh() and helpers">
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String prompt)
    {
		// Applies the order to both the local and the service playlist, since they can be separate
		// objects. The order's name is stored under PLAYLIST_MODE in the shared preferences, and
		// commit writes it synchronously. A non-empty prompt is toasted.
		if (playlist != null)
		{
			playlist.playbackOrder = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null)
			{
				edits.putString("PLAYLIST_MODE", shuffleMode.name());
				edits.commit();
			}
		}

		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String prompt)
    {
		// The mode reaches the service through setRepeatMode and the local playlist through its
		// field. It is then stored under REPEAT_MODE in the same preferences as the shuffle order.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null)
			{
				edits.putString("REPEAT_MODE", repeat.name());
				edits.commit();
			}
		}

		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
    }

	private boolean isPlaylistActive()
	{
		// True only when the service is bound and its playlist is one that isSamePlaylist accepts
		// as this one. This gates every service-driven UI update, and decides whether previous and
		// next go to the service.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setTimeText(String timeText)
	{
		// The time view is found once and cached. Later calls reuse it until it is nulled.
		TextView textView = timeCurrentView;
		if (textView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
			textView = timeCurrentView;
		}
		if (textView != null)
		{
			textView.setText (timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the title is still saved and
		// restored.
		statusText = title;
		TextView textView = trackTitleView;
		if (textView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
			textView = trackTitleView;
		}
		if (textView != null)
		{
			textView.setText(title);
		}
	}

    /**
     * Each tick alternates the time view's visibility. The timer is started on Paused, and stopped
     * with the view forced visible on the other states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (timeBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Updates the position once, and reschedules itself every 1000 ms only while the service is
     * playing, so the loop ends on its own once playback stops. A position of -1 shows "0:00".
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
                    int millis = audioService.getPosition();
                    if (millis != -1)
                    {
                        seekBar.setProgress(millis);
                        String timeText = TimeFormatter.format(millis);
                        setTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(millis);

                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying())
                    {
                        // The next update is posted through the seek bar when one exists, and
                        // otherwise through the time view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int millis = audioService.getPosition();
                    if (millis != -1)
                    {
                        setTimeText(TimeFormatter.format(millis));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * One Toast is created on first use and reused: each call sets its text and shows it again.
	 * Null or empty strings are ignored.
	 */
	private void showToast(String string)
	{
		if (string != null && string.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(string);
				toast.show();
			}
		}
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void savePlaybackState()
	{
		// Writes to the activity's own preferences from getPreferences, not the shared file from
		// getPrefs. It stores the first fully visible row, with -1 (no row fully visible) stored
		// as 0, plus the playlist's state name and current index.
		if (trackListLayout != null)
		{
			int position = trackListLayout.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edits = prefs.edit();
				if (edits != null)
				{
					edits.putInt("listIndex", position);
					if (playlist != null)
					{
						edits.putString("playerState", playlist.playbackState.name());
						edits.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edits.commit();
				}
			}
		}
	}

	private void refreshTrackList()
	{
		// Creates the adapter on the first call and afterwards only swaps its playlist. It then
		// scrolls back to the saved listIndex and, if the service is connected, consumes any
		// autoplay request.
		if (trackList == null)
		{
			return;
		}

		if (trackList.getAdapter() == null)
        {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio226877));
		}
		else
		{
            PlaylistAdapter trackAdapter = (PlaylistAdapter) trackList.getAdapter();
			if (trackAdapter != null)
			{
				trackAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (trackListLayout != null)
			{
				trackListLayout.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Autoplay only happens when the service is stopped, or paused on some other list.
			// Either way the request is consumed here, so onServiceConnected will not repeat it.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}
			}
			// Reached from both branches, so autoPlayPending is also cleared when autoPlayTrack
			// handled the start.
			autoPlayPending = false;
		}
	}

	private void savePlaylistFile()
	{
		// The playlist is passed through the manager's static setter before startService, so it is
		// in place when the SAVE action is handled.
		Intent intent = new Intent(
			"com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.action.SAVE",
			null,
			this, Radio226877_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio226877_playlist.json");
		Radio226877_PlaylistManager.setPlaylist(playlist);
		this.startService(intent);
	}

	private void loadPlaylistIfStale(long maxAge)
	{
		// Asks the manager to load Radio226877_playlist.json with maxAge in milliseconds. The
		// outcome arrives as PLAYLIST_LOADED, as PLAYLIST_NOT_LOADED (which triggers
		// expandPlaylist), or as an ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.action.LOAD",
				null, this, Radio226877_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio226877_playlist.json");
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	private void expandPlaylist()
	{
		// Hands the manager a playlist shell carrying this screen's path, order, repeat mode and
		// id, plus the four resource array ids to fill it from. SAVE_AFTER_EXPANDING asks the
		// manager to write the file too. The EXPANDED handler, unlike the LOADED one, does not
		// save again.
		Intent intent = new Intent(
			"com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Radio226877_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio226877/radio_playlist_541766_535138_226877";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio226877_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio226877_track_files);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio226877_track_titles);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio226877_track_descriptions);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio226877_track_types);

		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio226877_playlist.json");
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshSpinner();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="menu action methods">
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        // Returns the local playlist's order first, then the service's, and SEQUENTIAL when
        // neither exists.
        Playlist.PlaybackOrder order = null;
        if (order == null)
        {
            if (playlist != null)
            {
                return playlist.playbackOrder;
            }
            if (audioService != null)
            {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

	private SharedPreferences getPrefs()
	{
		// Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices.
		return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", MODE_PRIVATE);
	}

	private void playTrackAt(int index)
	{
		// Moves the playlist cursor first. Playback starts only if the adapter yields an item at
		// the index and the service is connected; otherwise only the cursor changes.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

		if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass ());
            intent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi rewrite the title with the new
            // now-playing text.
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="refresh support from service broadcasts ">
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while playing and while this list is active in the service. In every
		// other case play is shown, and the two buttons get opposite visibility.
		boolean playing = false;
		if (isPlaying && isPlaylistActive())
		{
			playing = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility (View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startRefreshSpinner()
	{
		// With a menu item, the spinner starts and refreshSpinning becomes false. Without one,
		// refreshSpinning is set so onCreateOptionsMenu starts the spinner later.
		boolean animating = false;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.b(refreshItem);
			animating = true;
		}

		refreshSpinning = !animating;
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.a(refreshItem);
		}
		refreshSpinning = false;
	}

	private void refreshPlaybackUi()
	{
        // Does nothing unless this list is active in the service, so another screen's playback
        // never shows here.
        if (audioService != null && isPlaylistActive())
		{
            if (audioService.hasTrack ())
			{
				// The title is set only when the view is not cached, so a title written by
				// broadcasts is not overwritten on every refresh.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int millis = audioService.getPosition();
				String timeText;
				if (millis != -1)
				{
					timeText = TimeFormatter.format(millis);
				}
				else
				{
					timeText = "0:00";
				}
				setTimeText(timeText);
				// Starts the once-per-second progressUpdater loop while playing.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText ("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="list interaction support">
	@Override
	public void onItemClick(int itemIndex)
	{
		// Negative indexes are ignored.
		if (itemIndex < 0)
		{
			return;
		}

		playTrackAt (itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, int visibleIndex)
    {
        // Menu.FIRST is 1, so the groups here are 1 to 4 for ringtone, notification, alarm and
        // share, and 6 for track info. Each item id is the row index, which onContextItemSelected
        // reads back.
        if (playlist != null && playlist.isValidIndex(visibleIndex))
        {
			AudioItem item = playlist.getItem(visibleIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(Menu.FIRST + 5, visibleIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone, notification and alarm entries appear only when their flags are set.
			// Those flags start false and shareAllowed starts true. Ringtones also need a phone
			// radio.
			if (ringtoneAllowed && isPhoneCapable())
            {
                menu.add(Menu.FIRST, visibleIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(Menu.FIRST + 1, visibleIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(Menu.FIRST + 2, visibleIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
			{
				menu.add (Menu.FIRST + 3, visibleIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
        }
    }
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="context menu implementation">
	private boolean isPhoneCapable()
	{
		// A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE disables ringtones.
		boolean isPhoneCapable = true;

		// without phone service (e.g., a WiFi-only device) the ringtone options are disabled
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int state = manager.getPhoneType();
			if (state == TelephonyManager.PHONE_TYPE_NONE)
			{
				isPhoneCapable = false;
			}
		}

		return isPhoneCapable;
	}

	private boolean canWriteSystemSettings()
    {
        boolean writeCapable = true;
        // Before API 23 there is no runtime check for writing system settings, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeCapable = Settings.System.canWrite(this);
        }

		return writeCapable;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int selectedTrack)
    {
        // Stores the pending request. On consent, it opens the system write-settings screen for
        // this package with request code 50, and onActivityResult resumes the flow.
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedTrack;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										Intent settingIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										settingIntent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
										startActivityForResult(settingIntent, 50);
									}
									break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
									{
                                        pendingRequestCode = -1;
										pendingTrackIndex = -1;
                                    }
									break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
                            }
						});
	}

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids carry the row index, so -1 marks an item not built by onCreateContextMenu,
		// which goes to the base class.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
		if (groupId == Menu.FIRST + 5)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;

		menuSwitch:
		switch (groupId)
		{
			// Each sound type checks write-settings access first. With access,
			// setSoundAfterPermission handles storage permission; without it, the user is sent to
			// the settings screen. Codes 1, 2 and 3 carry ringtone, notification and alarm through
			// the whole flow.
			case Menu.FIRST:
			{
				if (ringtoneAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        setSoundAfterPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
				// A disabled type breaks out and reaches the final return true without doing
				// anything.
				break;
			}

			case Menu.FIRST + 1:
			{
				if (notificationAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        setSoundAfterPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
				break;
			}

			case Menu.FIRST + 2:
			{
				if (alarmAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        setSoundAfterPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
				break;
			}

			case Menu.FIRST + 3:
			{
				// Shares the selected row's description as plain text. A missing item or playlist
				// shows a toast, and no intent is sent.
				if (shareAllowed)
				{
					if (playlist != null)
					{
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
							String message = describeTrack(selectedItem);
							if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			// Groups 11 to 19 are handled in the inner switch. A "break menuSwitch" leaves both
			// switches and returns true, while a plain break leaves only the inner one and reaches
			// the return after it.
			default:
			{
				switch (groupId)
				{
					case 11:
					{
						// download the track, then play it
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(trackIndex);
							// Only downloadable non-stream items qualify. The play PendingIntent
							// carries the track index, playlist id, manager prefix, title and a
							// PendingIntent that loads the playlist file, and it goes to the
							// download. A bound cache service takes it directly; otherwise a
							// DOWNLOAD intent does.
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
							{
								int requestCode = RequestCodes.next();
								Playlist current = this.playlist;
								String title = selectedItem.title;
								Intent playIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
								if (current != null)
								{
									playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", current.id);
								}
								playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX",
										Radio226877_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", title);
								}
								Intent loadIntent = Radio226877_PlaylistManager.createLoadIntent(this, "Radio226877_playlist.json");
								playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								// Each PendingIntent gets its own RequestCodes.next() code. With
								// flags 0, an intent equal apart from extras and sharing a request
								// code would return the existing PendingIntent, and its extras
								// (track index, title) would not be updated.
								PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPending != null)
								{
									if (cacheService != null)
									{
										cacheService.startDownload(selectedItem.uri, false, true, playPending);
										break;
									}
									Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", playPending);
									startService(downloadIntent);
									break;
								}
								// Reached only when no play PendingIntent could be created.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break menuSwitch;
					}

					case 12:
					{
						// download the track without playing it
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(trackIndex);
							// Downloads without playing. A bound cache service is used directly,
							// and otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(selectedItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break menuSwitch;
					}

					case 13:
					{
						// Cancelling works only through a bound cache service. Without one, the
						// item is ignored.
						if (playlist != null && cacheService != null)
						{
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null)
							{
								cacheService.cancelDownload(selectedItem.uri);
								return true;
							}
						}
						break menuSwitch;
					}

					case 14:
					case 15:
						// Both groups simply play the row.
						playTrackAt(trackIndex);
						break;

					case 16:
					{
						// Pauses only when the row is the current track of the list active in the
						// service. Otherwise nothing is sent.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuSwitch;
					}

					case 17:
					{
						// Stops under the same rule as pause: this list must be active and the row
						// must be its current track.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuSwitch;
					}

					case 18:
					{
						// For the current track of the active list, the service resets playback
						// and the cached progress goes to 0. For any other track, only the cached
						// progress is reset, which needs the cache service. The rows redraw only
						// when something changed.
						if (audioService != null && playlist != null)
						{
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPlayback();
								if (cacheService != null)
								{
									cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								}
								changed = true;
							}
							else if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								changed = true;
							}
							if (changed)
							{
								RecyclerView.Adapter adapter = trackList.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuSwitch;
					}

					case 19:
					{
						// delete the cached file
						if (playlist != null)
						{
							// Deletes the cached file through the bound cache service, or
							// otherwise through a DELETE intent.
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteCached(selectedItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break menuSwitch;
					}

					default:
						// Unknown groups go to the base class.
						return super.onContextItemSelected(item);
				}

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}

		return true;
	}

    private void setAsSound(final int selectedTrack, final int ringtoneType)
    {
        // Checks run in this order: external storage mounted, a playlist, a valid index, not a
        // live stream, and for ringtones a phone radio. The first failing check shows a toast.
        // Passing items go to SetRingtoneService with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(selectedTrack))
                {
                    selectedItem = playlist.getItem(selectedTrack);
                }
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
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
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="broadcast receivers">
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless this list is active in the service.
			if (isPlaylistActive() == false)
			{
				return;
			}

			if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
				intent.getIntExtra ("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
				// for a null or unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Stopped resets the seek bar, the time and the buttons, stops blinking, and
					// blanks the title unless it already shows the no_track text.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					// Preparing shows the now-playing text and the pause button at once, and
					// resets the position to "0:00".
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons (true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					case Playing:
					{
						// Playing refreshes the title and time and restarts the progress updates,
						// then stops any blinking.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						// Paused shows play and starts blinking the time.
						updatePlayPauseButtons (false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
				}

				// Every state change redraws the rows, so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action))
			{
				// The SEEK_POSITION extra defaults to 0. The seek bar moves only when it is known,
				// while the time text is always updated.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				}
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. A non-empty text while the service is
				// stopped blanks the title, unless the title shows no_track, which matches the
				// Stopped handling.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra ("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
				// A service error message replaces the title. A missing message leaves the title
				// unchanged.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			if ("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service should get the new list is decided before playlist is
				// replaced. It does when it has no list or one matching the old playlist.
				boolean serviceHasPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					serviceHasPlaylist = true;
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder mode = getPlaylistMode();

				Playlist loadedList = Radio226877_PlaylistManager.getPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					// Repeat resets to OFF, while the order comes from getPlaylistMode, read
					// before the swap from the old playlist.
					playlist.repeatMode = repeat;
					playlist.playbackOrder = mode;
					applyToService(playlist);
					refreshTrackList();
					// Saves the loaded list back to the file, now carrying the service's current
					// index and playback state from applyToService.
					savePlaylistFile();

					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// Resumes blinking if the service is paused on this list, as
					// onServiceConnected does.
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager cannot load the file, the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceHasPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					serviceHasPlaylist = true;
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder mode = getPlaylistMode();
				Playlist loadedList = Radio226877_PlaylistManager.getPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = mode;
					applyToService(playlist);
					refreshTrackList();

					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no list was delivered.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev535138.app541766.Radio226877.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant. Only an expansion error
				// stops the spinner.
				String status = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus status1 = PlaylistStatus.valueOf(status);
					switch (status1)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
        }

		private void applyToService(Playlist usePlaylist)
		{
			// If the service's list differs by matches but isSamePlaylist holds, the service's
			// current track is located in the new list. It is kept at the service index when that
			// index still holds the service's current item, and otherwise found by item, then by
			// URI. A different playlist in the service causes an early return, with no handover.
			if (audioService != null && usePlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
				{
					Playlist.prepare();
					if (!servicePlaylist.matches(playlist))
					{
						if (!servicePlaylist.isSamePlaylist(usePlaylist))
						{
							return;
						}

						// keep the service's current track if it belongs to the list,
						// otherwise look it up by item or by URI
						int serviceIndex = servicePlaylist.getCurrentIndex();
						if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
						{
							AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null)
							{
								serviceIndex = usePlaylist.indexOf(serviceItem);
								if (serviceIndex == -1)
								{
									serviceIndex = usePlaylist.indexOfUri(serviceItem.uri);
								}
							}
							else
							{
								serviceIndex = -1;
							}
						}

						// For example, a service item found at index 2 by URI makes index 2
						// current, while -1 leaves the current index unchanged.
						if (usePlaylist.isValidIndex(serviceIndex))
						{
							usePlaylist.setCurrentIndex(serviceIndex);
						}
					}

					// The service's playback state is copied, so the rows and the saved
					// playerState match what the service is doing.
					usePlaylist.playbackState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(usePlaylist);
				audioService.playerType = 3;
			}
		}
    }
    // </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="cache task">
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task runs doInBackground on a background thread and reads the activity's playlist
		 * and services directly through this field, which must be set before execute.
		 */
		Radio226877 activity;

		@Override
		protected final Object doInBackground (Object[] args)
		{
			// Reconciles each item's cache entry. Retained and downloaded marks are checked
			// against files on disk, queued items are downloaded when online, and PLAYING or
			// STREAMING marks on tracks the service is not playing become STOPPED. The service's
			// current track is marked STREAMING, PLAYING or PAUSED.
			Playlist playlist = activity.playlist;
			boolean dataChanged = false;

			if (playlist != null && activity.cacheService != null)
			{
				boolean isOnline = NetworkState.isConnected ();

				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					boolean sameList = activity.playlist.isSamePlaylist (audioService.getPlaylist ());
					AudioItem serviceItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size ();
					for (int i = 0; i < count && !isCancelled (); i++)
					{
						AudioItem item = activity.playlist.getItem (i);
						if (item != null)
						{
							String uri = item.uri;
							boolean sameTrack = item.isSameAs (serviceItem);

							if (activity.cacheService.hasItem (uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem (uri);
								// A retained item stays retained only with its file on disk. A
								// downloaded item that is not retained becomes retained
								// under the same condition, and is otherwise reset to NONE.
								if (cacheItem.retained)
								{
									if (!isCachedFile (cacheItem.fileName))
									{
										activity.cacheService.setItemRetained (uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isCachedFile (cacheItem.fileName))
									{
										activity.cacheService.setItemRetained (uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus (uri, CacheItem.CacheState.NONE);
									}

									dataChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only while online, and only for
								// downloadable items that are not live streams.
								if (isOnline && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable () && !item.type.isLiveStream ())
									{
										activity.cacheService.download (item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !sameTrack))
								{
									activity.cacheService.setItemStatus (uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The track the service is on is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused. A stopped service leaves its mark
							// unchanged.
							if (sameList && sameTrack)
							{
								if (audioService.isPlaying ())
								{
									if (audioService.isStreaming ())
									{
										activity.cacheService.setItemStatus (uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus (uri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								}
								else if (audioService.isPaused ())
								{
									activity.cacheService.setItemStatus (uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the disk checks run. A retained entry whose file
					// exists is skipped, and a missing file clears retained. A DOWNLOADED entry
					// becomes retained, or resets to NONE if its file is gone.
					int count = activity.playlist.size ();
					for (int i = 0; i < count && !isCancelled (); i++)
					{
						AudioItem item = activity.playlist.getItem (i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.hasItem (uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem (uri);
								if (cacheItem.retained)
								{
									if (isCachedFile (cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemRetained (uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (isCachedFile (cacheItem.fileName))
									{
										activity.cacheService.setItemRetained (uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus (uri, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// True when any entry changed, which tells onPostExecute to redraw the rows.
			return new Boolean (dataChanged);
		}

		private boolean isCachedFile (String filePath)
		{
			// False for a null or empty name or without a cache service. Otherwise the name is
			// resolved through getFilePath and checked on disk.
			return activity.cacheService != null && filePath != null && filePath.length () > 0
					&& new File (activity.cacheService.getFilePath (filePath)).exists ();
		}

		@Override
		protected final void onPostExecute (Object arg)
		{
			Boolean cacheChanged = (Boolean)arg;
			// Runs on the UI thread. A cancelled task or an unchanged cache leaves the list as it
			// is.
			if (!isCancelled () && cacheChanged && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled ()
		{
		}
	}
	// </editor-fold>
}
