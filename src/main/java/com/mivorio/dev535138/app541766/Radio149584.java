/*
 * Lists a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it, and the
 * result comes back through PlaylistManagerReceiver. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves, unbinds and unregisters them. Commands reach
 * the audio service as intents, and its state changes return as broadcasts that update the title,
 * time, buttons and rows.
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons and as item-click and context-menu
 * listener for the PlaylistAdapter, so every user action on the list or the controls lands in a
 * method of this class.
 */
public class Radio149584 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * App-name string resource, looked up once in onCreate while still -1; both share actions use
	 * it as fallback text when no track text can be built.
	 */
	int titleId = -1;
	
	/**
	 * Set only when showTrackInfo fills the dialog fields, and cleared by the dialog's dismiss or
	 * cancel; saved and restored with the state bundle, and while true onCreate loads the playlist
	 * with a max age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view; reset to 0 for each new result, captured
	 * in onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the dialog's last contents so it can be rebuilt after recreation;
	 * showTrackInfo sets artist, album and year to empty strings, so those sections are hidden for
	 * its results.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	
	private SeekBar seekBar;
	private TextView trackTitle;
	private TextView timeCurrent;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * serviceBound reflects a live connection; bindRequested stops onStart from issuing a second
	 * bind while one is still pending, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set when the cache service connects; onStart binds again whenever it is false.
	 */
	private boolean cacheBound;
	
	private int rotation = -1;	
	
	private Toast toast = null;
		
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private CacheSyncTask syncTask;

	/**
	 * Track whose info is being fetched: set by the context menu, read by onPrepareDialog to start
	 * the lookup, and cleared when a result or a cancel arrives. It is saved as a parcelable, so
	 * onCreate can tell that a lookup was under way when the state was saved.
	 */
	AudioItem pendingItem;

	/**
	 * True when the resource arrays mark the playlist as expandable; the playlist then comes from
	 * the manager service and the refresh action is kept in the menu.
	 */
	boolean expandable;
	/**
	 * autoPlay is true only on a fresh launch not opened from a notification; autoPlayTrack is the
	 * intent's AutoPlayTrack extra on a fresh launch and -1 otherwise. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a bound service consumes
	 * them.
	 */
	private boolean autoPlay;
	private int autoPlayTrack = -1;
	/**
	 * Set when a configuration-change instance is retained, and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * refreshItem is the refresh menu item, or null when the menu lacks it. refreshPending records
	 * a refresh started before the menu existed, so onCreateOptionsMenu can apply it.
	 * needRefreshAction decides whether the item is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean needRefreshAction;

	/**
	 * Background lookup for pendingItem, kept so the progress dialog's cancel and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewUrl before a live-stream lookup: a stream whose URL equals it skips the
	 * lookup and shows empty info. volatile, so a write from another thread is seen by the main
	 * thread; it is saved in the state bundle.
	 */
	volatile String lastBadUrl;
	
	/**
	 * Playlist the list shows. After onServiceConnected or a reload it may be the very object the
	 * service plays, so index and mode changes made here also reach the service.
	 */
	private Playlist currentPlaylist;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private PlaylistLoadTask playlistLoadTask;
	
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * The receivers exist only between onStart and onStop; null means not registered, which also
	 * prevents a second registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Feature switches for the context menu: each entry is added only when its flag is set, and
	 * its handler checks the flag again.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Puts share in the toolbar as an always-shown action; when false the item is removed from the
	 * menu.
	 */
	private boolean showShareAction = true;
	
	/**
	 * Sound type (one of the ID_SET_* values) and track position waiting on a permission or the
	 * settings screen; -1 means nothing pending. Each completion or refusal path resets both to
	 * -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	/**
	 * Toolbar text colour and its secondary variant, replaced by applyColors from onCreate and
	 * from onToolbarSwatchReady.
	 */
	private int themeColor = -536870913;
	private int themeColorAlt = -536870913;
	
	/**
	 * Swatch colour last applied as the controls background.
	 */
	private int swatchColor;
	
	/**
	 * Mirrors the last text given to setTrackTitle; it is saved in the bundle and compared with
	 * the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	
	private boolean blinkOn = false;
	/**
	 * Each run shows or hides the time text and then flips blinkOn, so the time flashes while
	 * playback is paused; runs before the time view is found do nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run()
		{
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity, so runnables posted from lookup callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect, takes the service from the binder, refreshes the controls and starts the blink
	 * when the service is paused on this playlist. It then reconciles playlists: an empty service
	 * playlist receives ours, a service playlist with the same identity replaces ours so both
	 * sides share one object, and any other service playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef.get() may return null; each later step checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			
			if (audioService != null)
			{
				if (isServicePlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}
			
			if ((currentPlaylist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// The service has nothing queued, so it takes this list without auto-play.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (currentPlaylist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's object keeps the current index and playback state
						// it already holds, and the adapter is pointed at it so the rows show that
						// state.
						currentPlaylist = servicePlaylist;
						
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A requested track takes priority over plain auto-play; both are cleared so a
				// later reconnect does not replay. As in refreshList, it goes ahead only when the
				// service is stopped, or paused on a different playlist.
				boolean playingScheduledList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingScheduledList);
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				}
				else if (autoPlay)
				{
					if (mayAutoPlay)
					{
						playTrack(0);
					}
					autoPlay = false;
				}
			}
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0)
        {
        	serviceBound = false;
        }
    };

	/**
	 * On connect, points the cache service at its active file, asks it to load this activity's
	 * cache file, and starts a CacheSyncTask that reconciles cache entries with the playlist in
	 * the background. The task reads activity fields directly, which is why onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setActiveFile("audio_cache.dat");
			cacheService.requestLoad("Radio149584_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio149584.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The load task reference is dropped along with the connection.
			playlistLoadTask = null;
		}
	};
	
    /**
     * Receives a lookup result. Clearing trackInfoTask and pendingItem at once means a state save
     * before the posted work runs no longer records a lookup in progress. The posted runnable
     * removes the progress dialog, builds the dialog texts and shows ID_TRACKINFO.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
    	trackInfoTask = null;
		pendingItem = null;

    	if (handler != null)
    	{
    		handler.post(new Runnable()
	    	{
	    		public void run()
		        {
	    			Radio149584.this.removeDialog(ID_GETTING_TRACK_INFO);
	    			
	    			// Null info and the shared ShoutcastInfo.empty() object, compared by
	    			// reference, both mean no server data: only the item title is kept and the
	    			// server text is empty, so onPrepareDialog hides that section.
	    			if ((info == null) || (info == ShoutcastInfo.empty()))
	    			{
	    				trackInfoTitle = item.title;
	    				
		        		trackInfoShoutcast = "";
	    			}
	    			else
	    			{
		        		String newLine = System.getProperty("line.separator");
		        		
		        		trackInfoTitle = item.title;
		        		
		        		String info_description = info.getSongTitle();
		        		
		        		// Example: title "Jazz" with song title "Blue" gives "Jazz", two line
		        		// separators, then "Blue"; an empty song title leaves just "Jazz".
		        		if (info_description.length() > 0)
		        		{
		        			trackInfoTitle += newLine + newLine + info_description;
		        		}
		        		
		            	String status = "";
		            	
		            	// Any non-zero status counts as online.
		            	if (info.status != 0) 
		            	{
		            		status = getString(R.string.metadata_status_online);
		            	}
		            	else
		            	{
		            		status = getString(R.string.metadata_status_offline);
		            	}
		            	
		            	// Five lines from formatted string resources: status, current and unique
		            	// listeners, peak, maximum and bitrate; the last line has no trailing
		            	// separator.
		            	trackInfoShoutcast = status + newLine;
		            	trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
		            	trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
		            	trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
		            	trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
	            	}
	            	
	            	trackInfoArtist = "";
	            	trackInfoAlbum = "";
	            	trackInfoYear = "";
	            	trackInfoDescription = item.description;
	
	            	trackInfoScrollY = 0;
	            	
	        		showingTrackInfo = true;
	        		
	                showDialog(ID_TRACKINFO);

	                isNewUrl(item.uri);
		        }
		    });
    	}
    }

	/**
	 * Builds share text for one item. A title with any of album, artist or year gets them in
	 * parentheses, in that order and comma-separated; remote items also get their URI appended,
	 * and with no title the URI alone is used. The result always goes through the listening_to
	 * format. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)".
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		
		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				if (hasAlbum || hasArtist || hasYear)
				{
					String metadata = title + " (";

					if (hasAlbum)
					{
						metadata += album;
						
						if (hasArtist)
						{
							metadata += ", " + artist;
						}
						
						if (hasYear)
						{
							metadata += ", " + year;
						}
					}
					else if (hasArtist)
					{
						metadata += artist;
						
						if (hasYear)
						{
							metadata += ", " + year;
						}
					}
					else if (hasYear)
					{
						metadata += year;
					}
					
					metadata += ")";
					
					title = metadata;
				}
				
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					
					title += item.uri;
				}

				nowPlaying = title;
			}
			else
			{
				String url = item.uri;

				if ((url != null) && (url.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
		}
		
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		
		return nowPlaying;
	}

	/**
	 * Negative positions are ignored; otherwise the row is played through playTrack, which also
	 * moves the playlist's current index to it.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
    
	/**
	 * Each entry's item id carries the row position and its group id carries the action, and
	 * onContextItemSelected reads both back. Entries appear only for a valid position and when
	 * their feature flag is set; the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(ID_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhone())
			{
				menu.add(ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
			{
				menu.add(ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				menu.add(ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(ID_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the playlist position and the group id selects the action. Cases that return
	 * decide their own result; ID_PLAY, ID_RESUME and an ID_PLAY_FROM_CACHE that started a
	 * download break out to the analytics calls at the end instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		if (id == AdapterView.INVALID_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		switch (groupId)
		{
			case ID_GET_TRACK_INFO:
			{
				if (currentPlaylist != null)
				{
					AudioItem track = currentPlaylist.getItem(id);
					
					if (track != null)
					{
						boolean doLiveStream = track.type.isLiveStream();
						
						pendingItem = track;
		
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// lookup for pendingItem.
						showDialog(ID_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			
			case ID_SET_RINGTONE:
			{
				// Two gates apply: the system write-settings grant first, then the storage
				// permission inside setSoundWithPermission. Without the grant the user is sent to
				// the settings screen and onActivityResult resumes the flow; the notification and
				// alarm cases below follow the same pattern.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(ID_SET_RINGTONE, id);
					}
					else
					{
						requestWriteSettings(ID_SET_RINGTONE, id);
					}
					
					return true;
				}
				
				return true;
			}
			
			case ID_SET_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(ID_SET_NOTIFICATION_SOUND, id);
					}
					else
					{
						requestWriteSettings(ID_SET_NOTIFICATION_SOUND, id);
					}
					
					return true;
				}
				
				return true;
			}
			
			case ID_SET_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(ID_SET_ALARM_SOUND, id);
					}
					else
					{
						requestWriteSettings(ID_SET_ALARM_SOUND, id);
					}
					
					return true;
				}
				
				return true;
			}
			
			case ID_SHARE_TRACK:
			{
				if (shareEnabled)
				{
					Intent sharingIntent = null;
					
					if (currentPlaylist != null)
					{
						AudioItem currentItem = currentPlaylist.getItem(id);
						
						if (currentItem != null)
						{
							String nowPlaying = getNowPlayingText(currentItem);

							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, titleId));
							}

							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					
					if (sharingIntent != null)
					{
						startActivity(sharingIntent);
						return true;
					}
				}

				return true;
			}

			// Only downloadable, non-live tracks qualify. A PLAY intent for this track, carrying
			// the playlist id, the manager prefix and a second PendingIntent that reloads the
			// playlist file, is wrapped in a PendingIntent and passed with the download request.
			// Each PendingIntent gets its own RequestCodes.next() value, since the platform hands
			// back an existing PendingIntent for an equal intent with the same request code.
			case ID_PLAY_FROM_CACHE:
			{
				if (currentPlaylist != null)
				{
					AudioItem track = currentPlaylist.getItem(id);

					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
					{
						PendingIntent pending = null;

						int requestCode = RequestCodes.next();

						Playlist playlist = currentPlaylist;

						String audioTitle = track.title;

						Intent startScanIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY", null, this, AudioService.class);

						startScanIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", id);
						startScanIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);

						if (playlist != null)
						{
							startScanIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", playlist.id);
						}

						startScanIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149584_PlaylistManager.getPrefix());

						if ((audioTitle != null) && !audioTitle.isEmpty())
						{
							startScanIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", audioTitle);
						}

						Intent loadIntent = Radio149584_PlaylistManager.createLoadIntent(this, "Radio149584_playlist.json");

						startScanIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						pending = PendingIntent.getService(this, requestCode, startScanIntent, 0);

						// With the cache service unbound, the same request goes as a DOWNLOAD
						// intent carrying the AUTOPLAY extras.
						if (pending != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(track.uri, false, true, pending);
							}
							else
							{
								Intent cacheServiceIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pending);
								startService(cacheServiceIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						break;
					}
				}

				return true;
			}
			
			case ID_DOWNLOAD_TO_CACHE:
			{
				if (currentPlaylist != null)
				{
					AudioItem track = currentPlaylist.getItem(id);
					
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Plain download with no play intent; the unbound path sends AUTOPLAY
						// false.
						if (cacheService != null)
						{
							cacheService.download(track.uri);
						}
						else
						{
							Intent cacheServiceIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cacheServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
							cacheServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				
				return true;
			}
			
			case ID_CANCEL_DOWNLOAD_TO_CACHE:
			{
				// Cancelling needs a bound cache service; with none the request is dropped and the
				// item still counts as handled.
				if ((currentPlaylist != null) && (cacheService != null))
				{
					AudioItem track = currentPlaylist.getItem(id);
					
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				
				return true;
			}
			
			case ID_PLAY:
			case ID_RESUME:
			{
				playTrack(id);
				
				break;
			}

			// Pause and stop act only when the service plays this playlist and the row is its
			// current track; otherwise the item is consumed with no effect.
			case ID_PAUSE:
			{
				if (audioService != null)
				{
					if (currentPlaylist != null)
					{
						boolean serviceIsThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = serviceIsThisPlaylist && currentPlaylist.isCurrentIndex(id);
						
						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent activityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(activityIntent);
							return true;
						}
					}
				}
				
				return true;
			}

			case ID_STOP:
			{
				if (audioService != null)
				{
					if (currentPlaylist != null)
					{
						boolean serviceIsThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = serviceIsThisPlaylist && currentPlaylist.isCurrentIndex(id);
						
						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(activityIntent);
							return true;
						}
					}
				}
				
				return true;
			}

			// For the current track the service resets playback and the cached progress for its
			// URI is set to zero; for any other track only the stored progress is zeroed, which
			// needs the cache service. The rows are redrawn only when one of these ran.
			case ID_RESET:
			{
				if (audioService != null)
				{
					if (currentPlaylist != null)
					{
						boolean resetPlaylistUi = false;
						
						boolean serviceIsThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = serviceIsThisPlaylist && currentPlaylist.isCurrentIndex(id);
						
						if (isCurrentTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							
							if (cacheService != null)
							{
								cacheService.setItemProgress(currentPlaylist.getUri(id), 0);
							}
							
							resetPlaylistUi = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(currentPlaylist.getUri(id), 0);
								
								resetPlaylistUi = true;
							}
						}
						
						if (resetPlaylistUi)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
							
							return true;
						}
					}
				}
				
				return true;
			}

			// Removes the cached copy of the track, directly when bound or through a DELETE intent
			// otherwise.
			case ID_DELETE_CACHED_DATA:
			{
				if (currentPlaylist != null)
				{
					AudioItem track = currentPlaylist.getItem(id);
					
					if (track != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(track.uri);
						}
						else
						{
							Intent cacheServiceIntent = new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							cacheServiceIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", track.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				
				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		
		getEventName();
		getActivityTitleForAnalytics();
		
		return true;
	}
	
	/**
	 * The shuffle cases leave itemHandled false, so after changing the order the item also goes to
	 * super, whose result is returned. The repeat cases need a playlist and without one also fall
	 * through to super.
	 */
	@Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean itemHandled = false;
		
		switch (item.getItemId())
      	{
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					
				itemHandled = true;
          		break;
			// Text comes from the service when it has a track: its now-playing text unless that
			// equals the no_track string, plus the URI of a remote current item. Otherwise the
			// playlist's current item is used, and the app name is the last fallback.
			case R.id.share:
	            String nowPlaying = "";
	            
	            if ((audioService != null) && audioService.hasTrack())
	            {
	            	String trackTitle = audioService.getNowPlayingText();
	            	
	            	if ((trackTitle != null) && (trackTitle.length() > 0))
	            	{
		            	if (!trackTitle.equals(getString(R.string.no_track)))
		            	{
		            		nowPlaying = getString(R.string.listening_to, trackTitle);
		            	}
	            	}
	            	
	            	AudioItem currentItem = audioService.getCurrentItem();
	            	
	            	if ((currentItem != null) && currentItem.isRemote())
	            	{
		            	if (nowPlaying.length() > 0)
		            	{
		            		nowPlaying += " ";
		            	}
		            	
		            	nowPlaying += currentItem.uri;
	            	}
	            }
	            else
	            {
            		if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
            		{
            			nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
	            	}
	            }
	            
	            if (nowPlaying.length() == 0)
	            {
        			nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, titleId));
        		}
	            
		        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		        sharingIntent.setType("text/plain");
		        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
		        startActivity(sharingIntent);
             	
    	        itemHandled = true;
    	        break;
    	        
			// Stores the list scroll first so refreshList can return to it, then asks the manager
			// service to rebuild the playlist.
			case R.id.refresh:
	            savePosition();

	            expandPlaylist();
				
	            getEventName();
	            getActivityTitleForAnalytics();
	            
	            itemHandled = true;
	            break;
	            
			// Sends the stop action; with no service bound nothing happens, but the item still
			// counts as handled.
			case R.id.stop:
				if (audioService != null)
				{
					Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(activityIntent);
				}
				
				itemHandled = true;
				break;
				
			default:
				itemHandled = false;
				break;
		}
		
		if (!itemHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		
		return false;
    }

	/**
	 * Finds the time view on first use and caches it; while it is missing the text is dropped.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null)
		{
			timeCurrent.setText(text);
		}
	}
	
	/**
	 * Sets the playlist's current index first, so the service receives a playlist already pointing
	 * at the track. Nothing is sent unless the adapter has an item at that position and a service
	 * reference exists. trackTitle is nulled because updatePlaybackUi sets the title only when
	 * that field is null, so it rereads it.
	 */
	private void playTrack(int track)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(track);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem currentItem = null;

		if (adapter != null)
		{
			currentItem = (AudioItem) adapter.getItem(track);
		}

		if (currentItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				activityIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", track);
				startService(activityIntent);
				
				trackTitle = null;
				
				// When the connection flag is down, the play intent also serves to bind again.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(activityIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Keeps the text in statusText for saving and for the Stopped-state comparison, then finds the
	 * title view on first use.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitle == null)
		{
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitle != null)
		{
			trackTitle.setText(title);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Applies the mode to the service and to the visible playlist, which may be the same object,
	 * stores its name under REPEAT_MODE with a synchronous commit, and shows the message only when
	 * one is given; the toolbar items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
		
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis as its age
	 * limit; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent activityIntent = new Intent("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.action.LOAD", null, this, Radio149584_PlaylistManager.class);

		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149584_playlist.json");
		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(activityIntent);
	}

	/**
	 * Both the visible and the service playlist get the order, then its name is stored under
	 * PLAYLIST_MODE; a null message means no toast.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder order, String message)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.playbackOrder = order;
		}

		Playlist servicePlaylist = null;
		
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = order;
		}
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
		
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Records the pending type and position, then needs storage permission. If it was refused
	 * before, a rationale dialog asks first, and declining or cancelling clears the pending
	 * values. The type doubles as the permission request code so onRequestPermissionsResult can
	 * tell the three sounds apart; with permission already held the sound is set at once and the
	 * pending values cleared.
	 */
	private void setSoundWithPermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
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
								ActivityCompat.requestPermissions(Radio149584.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				// No rationale is needed, so the system prompt appears directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case ID_SET_RINGTONE:
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case ID_SET_NOTIFICATION_SOUND:
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ID_SET_ALARM_SOUND:
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused as
	 * sounds and a ringtone is refused without telephony; otherwise the item, the playlist folder
	 * and the RingtoneManager type go to SetRingtoneService.
	 */
	private void setSound(int index, int soundType)
	{
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (currentPlaylist != null)
			{
				AudioItem item = null;
				
				if (currentPlaylist.isValidIndex(index))
				{
					item = currentPlaylist.getItem(index);
				}
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent activityIntent = new Intent(this, SetRingtoneService.class);
						
							activityIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
							activityIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							activityIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(activityIntent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; every
	 * caller in this class passes one of the three.
	 */
	private String getSoundName(int type)
	{
		int resId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}

	/**
	 * Builds an alert dialog from the message, the click listener (passed twice) and the cancel
	 * listener, then shows it.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.b(message).a(clickListener).b(	clickListener).a(cancelListener).b().show();
	}

	/**
	 * Reuses one Toast, so rapid toggles replace the shown text instead of queueing several
	 * messages.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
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
	}
	
	/**
	 * ID_TRACKINFO and ID_GETTING_TRACK_INFO are dialog ids for showDialog; the rest are
	 * context-menu group ids, and the ID_SET_* values also serve as permission request codes. The
	 * values 2 and 3 occur in both sets, which works because dialog ids and group ids go to
	 * different APIs.
	 */
	private static final int ID_TRACKINFO = 2;
	private static final int ID_GETTING_TRACK_INFO = 3;

	private static final int ID_GET_TRACK_INFO = 6;
	
	private static final int ID_SET_RINGTONE = 1;
	private static final int ID_SET_NOTIFICATION_SOUND = 2;
	private static final int ID_SET_ALARM_SOUND = 3;
	private static final int ID_SHARE_TRACK = 4;

	private static final int ID_PLAY_FROM_CACHE = 11;
	private static final int ID_DOWNLOAD_TO_CACHE = 12;
	private static final int ID_CANCEL_DOWNLOAD_TO_CACHE = 13;
	private static final int ID_PLAY = 14;
	private static final int ID_RESUME = 15;
	private static final int ID_PAUSE = 16;
	private static final int ID_STOP = 17;
	private static final int ID_RESET = 18;
	private static final int ID_DELETE_CACHED_DATA = 19;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio149584_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Asks the shared static ParentChecker whether the parent is reachable, under the key
	 * "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettings. If the grant now holds
	 * and a sound is pending, the flow continues with the storage step; otherwise the pending
	 * values are dropped. Every code is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingType != -1) && (pendingIndex != -1)) {
						setSoundWithPermission(pendingType, pendingIndex);
					}
				}
				else
					{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 write-settings is granted at install, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none, as
	 * on a Wi-Fi-only device.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the pending sound and asks the user to open the system write-settings screen for this
	 * package; the return arrives in onActivityResult with code 50, and declining or cancelling
	 * drops the pending values.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop need a service reference. Previous and next go to the service when it
	 * plays this playlist; otherwise they only move the visible playlist's index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int viewId = view.getId();
		
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				
				Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				// Plays the playlist's current index, or 0 without a playlist.
				activityIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				activityIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
				startService(activityIntent);

		        getEventName();
		        getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent activityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
		}
		else if (viewId == R.id.prev)
        {
        	if (isServicePlaylist())
			{
				Intent activityIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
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
        }
        else if (viewId == R.id.next)
        {
        	if (isServicePlaylist())
			{
				Intent activityIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(activityIntent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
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
        }
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
			if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
			{
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the new
			// mode; without a playlist the cycle starts from OFF.
			switch (currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF)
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

	/**
	 * Inflates the menu, then either promotes share to a toolbar action with its icon or removes
	 * it. The refresh item is kept only when needRefreshAction is set, and a refresh requested
	 * before the menu existed is applied now.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshPending)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Sets up controls and list, restores saved state, reads launch extras, then obtains the
	 * playlist. The controls must exist before restored status text is written into the title
	 * view.
	 */
	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
 		setToolbarTitle(R.string.Radio149584_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (controlsStub != null)
        {
        	controlsStub.setLayoutResource(R.layout.radio_controls);
        	// -1 is View.NO_ID, so the inflated root keeps its own id instead of taking one from
        	// the stub.
        	controlsStub.setInflatedId(-1);
			
			View controlsView = controlsStub.inflate();
			
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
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

        // The adapter is attached later, by refreshList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (titleId == -1)
		{
			titleId = AppInfo.getAppNameResId(this);
		}

		// Becomes true when a track-info lookup was in progress at save time, which makes the load
		// below use a max age of zero.
		boolean diggingForAudioItem = false;
		
		if (inState != null)
		{
			showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			
			lastBadUrl = inState.getString("LastBad7Html");
			
			pendingItem = inState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null)
			{
				diggingForAudioItem = true;
			}
			
			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
			
			statusText = inState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshPending = inState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = inState.getBoolean("NeedRefreshAction");
			expandable = inState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent activityIntent = getIntent();

		boolean comingFromNotification = false;
		
		if (activityIntent != null)
		{
			// AutoPlayTrack is honoured only on a fresh start, so recreation never replays it.
			autoPlayTrack = inState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;

			comingFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// A restored activity, or one opened from the notification, does not start playback on its
		// own.
		autoPlay = ((inState == null) && !comingFromNotification);
		
		// With the manager idle, an expandable playlist is loaded from the saved file with a max
		// age of 0 while a track-info dialog is open or pending and one day (86,400,000 ms)
		// otherwise; a fixed playlist is built at once from the resource arrays and shown. With
		// the manager busy the activity only waits for its broadcast, showing the spinner if it is
		// expanding.
		if (!Radio149584_PlaylistManager.isLoading(this))
		{
			expandable = Playlist.isExpandable(this, R.array.Radio149584_track_types, R.array.Radio149584_track_files);
			
			if (expandable)
			{
				needRefreshAction = true;
				
				loadPlaylist(((showingTrackInfo || diggingForAudioItem) ? 0 : 1000 * 60 * 60 * 24));
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio149584/radio_playlist_541766_535138_149584";

				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio149584_track_files, R.array.Radio149584_track_titles, R.array.Radio149584_track_descriptions, R.array.Radio149584_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.playbackOrder = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();

				currentPlaylist = resourceExpander.build();

				refreshList();
			}
		}
		else
		{
			if (inState == null)
			{
				// On a fresh start expandable is computed here, since no bundle holds it; after
				// recreation the restored values stand.
				needRefreshAction = expandable = Playlist.isExpandable(this, R.array.Radio149584_track_types, R.array.Radio149584_track_files);
			}
			
			if (Radio149584_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
	        rotation = display.getRotation();
        }

		// -1 means take the text colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * ID_TRACKINFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog to
	 * fill; dismissing or cancelling clears showingTrackInfo. ID_GETTING_TRACK_INFO is an
	 * indeterminate progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case ID_TRACKINFO:
		    {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			   	
				dialogBuilder.a().a(trackInfoView).
			   		a(new DialogInterface.OnClickListener() 
			   		{
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			            	showingTrackInfo = false;
			            }
			   		}).
			   		a(new DialogInterface.OnCancelListener() 
			   		{
			   			public void onCancel(DialogInterface dialog)
			   			{
			   				showingTrackInfo = false;
			   			}
			   		});

				return dialogBuilder.b();
            }

		   	case ID_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
		    	progressDialog.setMessage(getString(R.string.getting_track_info));
		    	progressDialog.setIndeterminate(true);
		    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		    	{
					public void onCancel(DialogInterface dialog)
					{
						// With no task running, a cancel leaves pendingItem and the dialog as they
						// are.
						if (trackInfoTask != null)
						{
		            		trackInfoTask.cancel(true);
		            		trackInfoTask = null;

							pendingItem = null;

							Radio149584.this.removeDialog(ID_GETTING_TRACK_INFO);
		            	}
					}
		    	});
		    	return progressDialog;
			}
		}
  		
  		return super.onCreateDialog(id);
	}

	/**
	 * Cancels a running lookup, stops the blink and drops the service reference; the binding
	 * itself is released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
       	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * The request code is the sound type from setSoundWithPermission; a grant sets that sound for
	 * pendingIndex and a denial just ends the flow. Both pending values are cleared on every path,
	 * including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case ID_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			
			case ID_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			
			case ID_SET_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return from the background an expandable playlist rechecks the manager's stored status:
	 * EXPANDED triggers a new expansion and SAVED a load with a one-day max age; other states
	 * change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (expandable)
		{
			AdManager.resume();
			
			PlaylistStatus loadingStatus = Radio149584_PlaylistManager.readStatus(this);
			
			if (loadingStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (loadingStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	
	/**
	 * Stores the list position and playlist state each time the activity leaves the foreground.
	 */
	@Override 
    protected void onPause()
	{
    	super.onPause();
    	    	
        savePosition();

    	retainingConfig = false;
    }

    /**
     * ID_TRACKINFO fills the dialog from the trackInfo fields; ID_GETTING_TRACK_INFO starts the
     * lookup that fits pendingItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case ID_TRACKINFO:
				// Each section of heading, divider and text is shown only when its string is
				// non-empty and set to GONE otherwise; an empty title shows track_has_no_title
				// instead.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (text != null)
					{
						text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (((trackInfoArtist != null) && (trackInfoArtist.length() > 0)))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (((trackInfoYear != null) && (trackInfoYear.length() > 0)))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (((trackInfoDescription != null) && (trackInfoDescription.length() > 0)))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scroll != null)
							{
								// Posted so the scroll runs after layout, when the text has a
								// height to scroll within.
								scroll.post(new Runnable()
								{
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live streams get a stream lookup unless their URL equals lastBadUrl, in which case
			// empty info is shown at once. Other tracks use an asset lookup on a file descriptor
			// or a remote lookup on the URI, and each task is stored in trackInfoTask so it can be
			// cancelled.
			case ID_GETTING_TRACK_INFO:
				if (pendingItem != null)
				{
					boolean isDirectStream = pendingItem.type.isLiveStream();

					if (isDirectStream)
					{
						if (isNewUrl(pendingItem.uri))
						{
							AudioItem item = pendingItem;
							pendingItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio149584$15(this, item));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(pendingItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						AudioItem item = pendingItem;

						pendingItem = item;

						TrackInfoCallback infoCallback = new Radio149584$16(this, item);

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
							trackInfoTask = assetInfoTask;

							try
							{
								String target = item.uri;
								// Asset paths are relative to the playlist folder when one is set:
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;

								if ((folder != null) && !"".equals(folder))
								{
									target = folder + "/" + target;
								}

								AssetFileDescriptor fd = getAssets().openFd(target);

								assetInfoTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e)
							{
								// A file that cannot be opened ends the lookup: task and pending
								// item are cleared and a runnable for the item is posted to the UI
								// thread.
								e.printStackTrace();

								trackInfoTask = null;

								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Radio149584$17(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a pending item an error runnable is posted instead of a lookup.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}
    
 	@Override 
    protected void onResume()
 	{
	    super.onResume();
    }

	/**
	 * Marks a recreation for a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll is read from the live dialog only while it shows; otherwise the key is absent
		// and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollerView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollerView != null)
			{
				trackInfoScrollY = scrollerView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", expandable);

		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Rereads the player type, binds the audio service unless a bind is pending, binds the cache
	 * service when unbound, and registers the three receivers with LocalBroadcastManager, so only
	 * broadcasts sent inside this app reach them. The controls are then refreshed from whatever
	 * service state is known.
	 */
	@Override
    protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
       	{
			if (!bindRequested)
			{
				bindRequested = true;

				Intent activityIntent = new Intent("com.mivorio.dev535138.app541766.audio.action.START", null, this, AudioService.class);
				activityIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
				bindService(activityIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			// Each start rebinds the cache service, and its connection callback starts a new sync
			// task.
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
        {
	        IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
	        broadcastFilter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        broadcastFilter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
	        broadcastFilter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
	        broadcastFilter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
	        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioReceiver = new AudioServiceReceiver();
			
	        if (audioReceiver != null)
	        {
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
	        }
        }

		if (ringtoneReceiver == null)
        {
	        IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
	        broadcastFilter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
	        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
			
	        if (ringtoneReceiver != null)
	        {
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
	        }
        }
		
		if (playlistReceiver == null)
        {
	        IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        broadcastFilter.addAction("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new PlaylistManagerReceiver();

	        if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
			}
        }

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the sync task, unbinds both services and unregisters the receivers. Clearing the flags and
	 * receiver fields lets the next onStart bind and register afresh, and the cached title and
	 * seek views are dropped so they are found again.
	 */
	@Override
	protected void onStop()
	{
        super.onStop();

		if (expandable)
		{
			if (!Radio149584_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

        if (serviceBound)
        {
        	unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		trackTitle = null;
		seekBar = null;

		stopRefreshing();
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Called when user leaves activity
	}
	
	/**
	 * -1 means no swatch, which leaves the controls background unchanged; the text colour is
	 * applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int vibrantTextColour)
	{
		if (vibrantSwatch != -1)
		{
			swatchColor = vibrantSwatch;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(swatchColor);
			}
		}

		applyColors(vibrantTextColour);
	}

	/**
	 * With textColour -1 the colour comes from the toolbar theme, otherwise the given value is
	 * used, and the secondary colour derives from it when the theme exists. The play, pause and
	 * stop icons are tinted with SRC_IN and the title and time text take the same colour.
	 */
	private void applyColors(int textColour)
	{
		int colorResId = 0;
		
		if (textColour == -1)
		{
			colorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
					
			if (colorResId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorResId));
			}
		}
		else
		{
			themeColor = textColour;
		}
		
		themeColorAlt = themeColor;
		
		colorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
				
		if (colorResId != 0)
		{
			themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorResId), themeColor);
		}

		ImageView iconView = (ImageView) findViewById(R.id.play);
		
		if (iconView != null)
		{
			iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.pause);
		
		if (iconView != null)
		{
			iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		
		iconView = (ImageView) findViewById(R.id.stop);
		
		if (iconView != null)
		{
			iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * True only when both playlists exist and the service's has the same identity as the visible
	 * one; most playback UI is gated on it.
	 */
	private boolean isServicePlaylist()
	{
		boolean isServicePlaylist = false;
		
		if ((audioService != null) && (currentPlaylist != null))
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
			isServicePlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);
    	}
		
		return isServicePlaylist;
	}

	/**
	 * The playlist reaches the manager through its static setter; only the file name travels in
	 * the intent.
	 */
	private void savePlaylist()
	{
		Intent activityIntent = new Intent("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.action.SAVE", null, this, Radio149584_PlaylistManager.class);

		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149584_playlist.json");

		Radio149584_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(activityIntent);
	}

	/**
	 * Builds an unexpanded playlist from the asset path, shares it through the manager's static
	 * setter, and sends the four resource array ids and the file name so the manager can expand
	 * and then save it. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent activityIntent = new Intent("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio149584_PlaylistManager.class);

		Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(this);
		unexpanded.path = "Radio149584/radio_playlist_541766_535138_149584";
		unexpanded.source = Playlist.PlaylistSource.AUTOMATIC;
		unexpanded.playbackOrder = getPlaybackOrder();
		unexpanded.repeatMode = Playlist.RepeatMode.OFF;
		unexpanded.id = getClass().getName();

		Radio149584_PlaylistManager.setCurrentPlaylist(unexpanded.build());
		
		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", R.array.Radio149584_track_files);
		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149584_track_titles);
		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149584_track_descriptions);
		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149584_track_types);
		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149584_playlist.json");
		activityIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(activityIntent);
		
		startRefreshing();
	}

	/**
	 * Shared preference file for repeat mode and playback order; mode 0 is MODE_PRIVATE. The
	 * scroll position is stored separately, in getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", 0);
	}
	
	/**
	 * Precedence is the visible playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder()
	{
		Playlist.PlaybackOrder order = null;
		
		if (order == null)
		{
			if (currentPlaylist != null)
			{
				return currentPlaylist.playbackOrder;
			}

			if (audioService != null)
			{
				return audioService.getPlaybackOrder();
			}

			order = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		
		return order;
	}

	/**
	 * Attaches an adapter on the first call or swaps the playlist into the existing one, scrolls
	 * to the saved top row, then consumes a pending auto-play once a service reference exists.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio149584));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int topIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topIndex);
			}
		}

		if ((currentPlaylist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingScheduledList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play goes ahead only when the service is stopped, or paused on a different
				// playlist; the request is dropped either way.
				if (audioService.isStopped() || (audioService.isPaused() && !playingScheduledList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlay)
			{
				boolean playingScheduledList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingScheduledList))
				{
					playTrack(0);
				}
			}

			// autoPlay is cleared whenever both playlist and service exist, even when playback was
			// not started.
			autoPlay = false;
		}
	}

	/**
	 * With the menu item present the MenuItemCompat call acts on it at once and nothing stays
	 * pending; before the menu exists the request waits in refreshPending.
	 */
	private void startRefreshing()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.b(refreshItem);
			
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Acts on the refresh item when it exists and clears the pending request in every case.
	 */
	private void stopRefreshing()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.a(refreshItem);
		}
		
		refreshPending = false;
	}
	
	/**
	 * Works only while the service plays this playlist. The title is read from the service when no
	 * title view is cached, the time shows the position or 0:00, and while playing progressUpdater
	 * is scheduled one second out; the buttons then follow the playing state.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && isServicePlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitle == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				
				if (audioService.isPlaying())
            	{
            		if (timeCurrent != null)
            		{
            			timeCurrent.postDelayed(progressUpdater, 1000);
            		}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * False for null and for the URL recorded in lastBadUrl.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null) && !url.equals(lastBadUrl);
	}

	// Hands the freshly loaded playlist to the audio service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// If the service's playlist still matches the visible one there is no index to
				// realign; if it differs and does not share identity with the new list, the
				// service keeps its own playlist.
				if (!servicePlaylist.matches(currentPlaylist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is used only if it points at the item the service is
					// playing; otherwise that item is looked up in the new list, first as an item
					// and then by URI, and -1 results when nothing plays.
					int servicePlaylistCurrent = servicePlaylist.getCurrentIndex();

					if ((servicePlaylistCurrent == -1) || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrent), audioService.getCurrentItem()))
					{
						AudioItem currentServiceItem = audioService.getCurrentItem();

						if (currentServiceItem != null)
						{
							servicePlaylistCurrent = newPlaylist.indexOf(currentServiceItem);

							if (servicePlaylistCurrent == -1)
							{
								servicePlaylistCurrent = newPlaylist.indexOfUri(currentServiceItem.uri);
							}
						}
						else
						{
							servicePlaylistCurrent = -1;
						}
					}

					if (newPlaylist.isValidIndex(servicePlaylistCurrent))
					{
						newPlaylist.setCurrentIndex(servicePlaylistCurrent);
					}
				}

				// The new list takes over the service's playback state before it is set on the
				// service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A playing state shows only when the service plays this playlist; play and pause swap
	 * visibility so one of them shows.
	 */
	private void updatePlayButtons(boolean playing)
	{
		playing = playing && isServicePlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
	 * and current index, in the activity's private preferences.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (topIndex == -1)
			{
				topIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", topIndex);

					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Brings the cache entries into line with the network and the current playback. Retained
	 * entries lose that flag unless their file is present. Downloaded entries become
	 * retained when ready, or reset to NONE. Queued entries download when connected. isCancelled
	 * is checked on every row.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Set before execute; the task reads the activity's playlist and services from its worker
		 * thread.
		 */
		Radio149584 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			Playlist playlist = activity.currentPlaylist;

			boolean updatedCache = false;

			if ((playlist != null) && (activity.cacheService != null))
			{
				boolean isConnected = NetworkState.isConnected();

				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					boolean matchingPlaylist = activity.currentPlaylist.isSamePlaylist(audioService.getPlaylist());

					// With another playlist playing, AudioItem.empty() is compared instead of the
					// service's item, and the play-state step below also requires
					// matchingPlaylist.
					AudioItem currentPlaylistItem = matchingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.currentPlaylist.size();

					for (int index = 0; (index < size) && !isCancelled(); index++)
					{
						AudioItem item = activity.currentPlaylist.getItem(index);

						if (item != null)
						{
							String currentUrl = item.uri;

							boolean sameTrack = item.isSameAs(currentPlaylistItem);

							if (activity.cacheService.hasItem(currentUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(currentUrl);

								// A retained entry whose file is unnamed or missing loses the
								// retained flag.
								if (cacheItem.retained)
								{
									boolean ready = (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (!ready)
									{
										activity.cacheService.setItemRetained(currentUrl, false);

										updatedCache = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry becomes retained when its file exists and
									// resets to NONE when it does not.
									boolean ready = (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (ready)
									{
										activity.cacheService.setItemRetained(currentUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.NONE);
									}

									updatedCache = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads start only while connected, and only for
								// downloadable, non-live tracks.
								if (isConnected && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !sameTrack))
								{
									// An entry still marked playing or streaming that is not the
									// service's current track on this playlist becomes STOPPED.
									activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.STOPPED);

									updatedCache = true;
								}
							}

							// The track the service is on gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; in any other state the entry is left
							// unchanged.
							if (matchingPlaylist && sameTrack)
							{
								CacheItem.CacheState playState;

								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}

									playState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setItemStatus(currentUrl, playState);

								updatedCache = true;
							}
						}
					} // for
				}
				else
				{
					// Without an audio service only retained and downloaded entries are checked; a
					// retained entry whose file exists, and any entry not DOWNLOADED, are skipped
					// without counting as a change.
					int size = activity.currentPlaylist.size();

					for (int index = 0; (index < size) && !isCancelled(); index++)
					{
						AudioItem item = activity.currentPlaylist.getItem(index);

						if (item != null)
						{
							String currentUrl = item.uri;

							boolean hasItem = activity.cacheService.hasItem(currentUrl);

							if (hasItem)
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(currentUrl);

								if (cacheItem.retained)
								{
									boolean ready = (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (!ready)
									{
										activity.cacheService.setItemRetained(currentUrl, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								else
								{
									boolean ready = (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (ready)
									{
										activity.cacheService.setItemRetained(currentUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.NONE);
									}
								}

								updatedCache = true;
							}
						}
					} // for
				}
			}
			else if (activity.currentPlaylist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			// True when any entry changed, which tells onPostExecute to redraw.
			return new Boolean(updatedCache);
		}

		@Override
		protected void onPostExecute(Boolean updatedCache)
		{
			// Runs on the UI thread; a cancelled task leaves the list alone.
			if (!isCancelled() && updatedCache && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

        @Override
        protected void onCancelled ()
        {
        }
	}


	/**
	 * Updates the time text, and the seek bar when found, once a second, rescheduling itself only
	 * while the service reports playing; a position of -1 shows 0:00. The seek bar is only looked
	 * up by the Stopped handler, so before that only the time text changes.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
	            	{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
	            	{
						timeCurrent.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enableNowPlaying = true;
	
	/**
	 * LOADED and EXPANDED install the manager's playlist with repeat OFF and the previous playback
	 * order, realign the service, redraw, and hand the list to the service when it had none or the
	 * same playlist. LOADED also saves the list and restarts the blink if paused; NOT_LOADED falls
	 * back to expansion; EXPANDED and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before currentPlaylist is replaced, so the service is compared with the
				// playlist shown before the load.
				boolean sendPlaylistToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaybackOrder();
				
				Playlist newPlaylist = Radio149584_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					// getPlaybackOrder ran before the swap, so the order carries over from the old
					// playlist.
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playbackOrder = order;
					
					syncServicePlaylist(currentPlaylist);
					
					refreshList();
					
					// The loaded list is written back to the file at once.
					savePlaylist();
					
					if (sendPlaylistToService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}

                    updatePlaybackUi();
					
					if ((audioService != null) && isServicePlaylist())
					{
                        boolean isPaused = (audioService.getPlaybackState() == AudioService.PlaybackState.Paused);
                        
                        if (isPaused && (blinkTimer != null))
                        {
                            blinkTimer.start();
                        }
					}
                }
			}
			else if ("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sendPlaylistToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaybackOrder();
				
				Playlist newPlaylist = Radio149584_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playbackOrder = order;
					
					syncServicePlaylist(currentPlaylist);
					
					refreshList();
					
					if (sendPlaylistToService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshing();
			}
			else if ("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
				
				if (statusText != null)
				{
					// PlaylistStatus.valueOf throws for a name outside the enum.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Ignores every broadcast while the service plays another playlist. State changes drive
	 * buttons, blink and time: Stopped and Preparing reset the progress to 0:00, Playing refreshes
	 * the controls and Paused starts the blink, and each state change redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isServicePlaylist())
			{
				return;
			}
			
			if ("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 0);
				
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Stopped:
 				    	if (seekBar == null)
					    {
    						seekBar = (SeekBar) findViewById(R.id.seekbar);
    					}
 				    	
						if (seekBar != null)
    					{
							seekBar.setProgress(0);
						}
						
    					setTimeText("0:00");
    					
						updatePlayButtons(false);
						
						if (blinkTimer != null)
						{
							if (timeCurrent != null)
							{
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
						}
						
						// On stop the title is blanked unless it already reads no_track.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						
						if (blinkTimer != null)
						{
							if (timeCurrent != null)
							{
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setTimeText("0:00");
						
						break;
					case Playing:
						updatePlaybackUi();

						updatePlayButtons(true);
							
						if (blinkTimer != null)
						{
							if (timeCurrent != null)
							{
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
						}
                        
						break;
					case Paused:
						updatePlayButtons(false);
						
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						
						break;
				}

        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		
        		if (adapter != null)
        		{
        			adapter.notifyDataSetChanged();
        		}
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
    			{
					// 0 is used when the extra is absent; the seek bar moves only once it has been
					// found.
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
			else if ("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
		        String message = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");

		        // Empty text becomes no_track; while the service is stopped, a non-empty text is
		        // replaced by a blank when the title shows anything other than no_track, matching
		        // the Stopped handler.
		        if ((message == null) || (message.length() == 0))
		        {
		        	message = getString(R.string.no_track);
		        }
		        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
		        {
	            	if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						message = "";
					}
		        }

		        setTrackTitle(message);
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action))
	        {
				String message = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
				
				// Shows the service's error message in the title area when one is present.
				if (message != null)
				{
					setTrackTitle(message);
				}
	        }
		}
	}
	
	/**
	 * Registered in onStart for the ringtone-set and error actions; neither branch takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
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
		}
	}
}
