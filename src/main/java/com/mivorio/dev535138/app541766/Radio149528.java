/*
 * Activity that lists the tracks of one radio playlist and lets the user play them, download them,
 * see their details and set them as ringtone, notification or alarm sounds. onCreate either builds
 * the playlist from resource arrays or asks Radio149528_PlaylistManager to load or expand it, and
 * the manager's broadcasts hand the finished list back through a static slot. onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Once bound, the service's playlist and this activity's
 * playlist are reconciled so both share one current index and playback state. Service broadcasts
 * and a repeating runnable keep the title, time, seek bar and play/pause buttons in step. A
 * background task lines up cache entries with the list rows.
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

public class Radio149528 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled=true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it about the "material"
   * parent.
   */
  private static MivorioActivity.ParentChecker parentChecker=new MivorioActivity.ParentChecker();
  /**
   * Background colour from the latest toolbar swatch, painted onto the music controls layout.
   */
  private int toolbarColor;
  /**
   * Text last passed to setTrackTitle. It is saved across recreation and compared with the
   * no_track string to decide whether a stop should blank the title.
   */
  private String statusText;
  /**
   * Set when playerConnection connects and cleared in onDestroy. It stays null until the bind
   * completes, so every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Reached through cacheConnection. Context menu actions fall back to sending intents to
   * AudioCacheService when this is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop, so at most one sync runs
   * per start/stop cycle.
   */
  private CacheSyncTask syncTask;
  /**
   * Inflated content of dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;
  /**
   * Values shown by the track info dialog. They are filled by showTrackInfo or by the asset
   * failure path in onPrepareDialog and saved and restored across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details dialog 3 is fetching. It is saved as "GettingTrackInfo" so a recreated
   * activity knows a lookup was under way.
   */
  AudioItem pendingItem;
  /**
   * Running details lookup. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  TrackInfoTask metadataTask;
  /**
   * Uri whose details lookup last failed; isNewHtml compares against it. volatile makes a write on
   * one thread visible to reads on another.
   */
  volatile String lastFailedHtml;
  /**
   * True when the resource arrays say the list can be expanded. It decides whether onStop saves
   * the list and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from the notification. It is consumed by
   * whichever of refreshPlaylistView and onServiceConnected first sees both a playlist and a bound
   * service.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
   * replays it.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is up. Both ways of dismissing it reset this flag.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoadTask ringtoneTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  int appNameResId=-1;
  /**
   * Ringtone request kept across permission prompts and the system settings screen. Code 1 is
   * ringtone, 2 is notification and 3 is alarm; -1 in either field means no request is pending.
   */
  private int pendingRequestCode=-1;
  private int pendingTrackIndex=-1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType=PlayerType.STREAM;
  private Toast toast=null;
  /**
   * Tint for the controls. It stays at this default when applyToolbarTheme gets -1 and no toolbar
   * theme is set.
   */
  private int themeColor=0xDFFFFFFF;
  private int toolbarTextColor=0xDFFFFFFF;
  /**
   * serviceBound follows the connection. bindRequested keeps onStart and playTrack from binding
   * again while a bind is in flight. onStop resets both.
   */
  private boolean serviceBound=false;
  private boolean bindRequested=false;
  /**
   * These flags gate which context menu entries are added and acted on. As initialised, only
   * sharing is offered.
   */
  private boolean ringtoneAllowed =false;
  private boolean notificationAllowed =false;
  private boolean alarmAllowed =false;
  private boolean shareAllowed =true;
  private boolean shareMenuVisible =true;
  /**
   * Flips on every blinker tick to alternate the time view between visible and invisible.
   */
  private boolean blinkState=false;
  private final Handler handler=new Handler();
  private int initialRotation=-1;
  /**
   * Track index from the start intent's "AutoPlayTrack" extra, read only when there is no saved
   * state; -1 means none.
   */
  private int autoPlayTrack=-1;
  /**
   * Receives the AudioService binder and reconciles the service's playlist with this activity's.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
	  // The binder holds a reference whose get() can yield null, which is why the code below
	  // checks audioService again.
	  audioService=(AudioService)((ServiceBinder)binder).serviceRef.get();
	  serviceBound=true;
      // Updates the title, time and buttons before the playlist work below, using whatever the
      // service already holds.
      syncPlayerUi();

	  // If the service is already paused on this playlist, start blinking the time display.
	  if(audioService!=null && isPlayingThisPlaylist() && audioService.getPlaybackState()==AudioService.PlaybackState.Paused){
		if(blinker!=null){
		  blinker.start();
		}
      }

	  // We may need to sync the playlist with the service's playlist
      if(playlist!=null && audioService!=null){
		Playlist servicePlaylist=audioService.getPlaylist();
		if(servicePlaylist!=null && servicePlaylist.size()!=0){
		  // When the service already holds the same list, this activity adopts the service's
		  // instance, so the current index and playback state are shared from then on.
		  if(playlist.isSamePlaylist(servicePlaylist)){
            playlist=servicePlaylist;
            // Every hand-off of a playlist in this class sets playerType to 3 and clears auto play
            // this way.
            audioService.playerType=3;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter=(PlaylistAdapter)playlistView.getAdapter();
			if(playlistAdapter!=null){
		      playlistAdapter.setPlaylist(servicePlaylist);
            }
		  }
	    }else{
          // If there's no playlist in the service, replace it with ours
          audioService.setPlaylist(playlist);
		  audioService.playerType=3;
		  audioService.setAutoPlay(false);
	    }
		// A track requested by the start intent wins over the plain auto-play flag. Both are
		// cleared so that a later reconnect does not start playback again. As in
		// refreshPlaylistView, auto play starts only when the service is stopped, or when it is
		// paused on another list.
		boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
		boolean mayAutoPlay=audioService.isStopped() || (audioService.isPaused() && !(samePlaylist));
		// The explicit track is handled first. The return skips the auto-play-pending branch,
		// which has already been cleared.
		if(autoPlayTrack>=0) {
		  if(mayAutoPlay)
		    playTrack(autoPlayTrack);
		  autoPlayTrack=-1;
          autoPlayPending=false;
		  return;
	    }
		// This only runs on a fresh launch that did not come from the notification, and it
		// starts the first track.
		if(autoPlayPending) {
          if(mayAutoPlay)
            playTrack(0);
          autoPlayPending=false;
        }
      }
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
	  serviceBound=false;
	}

  };

  /**
   * Connection to AudioCacheService; each connect triggers a cache-versus-playlist sync.
   */
  private ServiceConnection cacheConnection=new ServiceConnection(){

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
	  audioCacheService=(AudioCacheService)((ServiceBinder)binder).serviceRef.get();
	  cacheBound=true;
	  // Sets the active cache file and requests the per-activity cache load before the sync task
	  // starts reading cache entries.
	  audioCacheService.setActiveFile("audio_cache.dat");
	  audioCacheService.requestLoad("Radio149528_cache.dat");
	  syncTask=new CacheSyncTask();
	  // Assigned before execute because doInBackground reads every field through this reference.
	  syncTask.activity=Radio149528.this;
	  syncTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	  cacheBound=false;
	  ringtoneTask=null;
	}
  };

  /**
   * Ticks toggle the time view. Starting with blinkState false, the first tick hides the text and
   * the next shows it.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable(){
    @Override
    public void run(){
	  if(currentTimeView!=null){
        currentTimeView.setVisibility((Radio149528.this.blinkState)?View.VISIBLE:View.INVISIBLE);
        Radio149528.this.blinkState=!Radio149528.this.blinkState;
	  }
  }});

  /**
   * Shows the service position once a second. It posts itself again only while the service reports
   * playing, so it dies out after a pause or stop, and syncPlayerUi restarts it on Playing.
   */
  private Runnable progressUpdater=new Runnable(){
    @Override
    public void run(){
      if(audioService!=null){
        if(seekBar!=null){
	      int pos=audioService.getPosition();
	      // A position of -1 means none is available, so the time reads 0:00.
	      if(pos!=-1){
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
	      } else{
            seekBar.setProgress(pos);
            setTimeText("0:00");
		  }
		  if(audioService.isPlaying()){
            seekBar.postDelayed(progressUpdater,1000);
		  }
	    }else{
		  int pos=audioService.getPosition();
	      if(pos!=-1){
            setTimeText(TimeFormatter.format(pos));
	      } else{
            setTimeText("0:00");
		  }
		  if(audioService.isPlaying()){
            currentTimeView.postDelayed(progressUpdater,1000);
		  }
		}
      }
  }};

	/**
	 * Create a string to display for the current track
	 * @param item AudioItem to make a display string for
	 * @return String describing the track
	 */
	private String formatTrackText(AudioItem item){
	  // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
	  // item adds " " and its uri. With no title the uri alone is used, and with a null item the
	  // text is empty. The result is then wrapped in the listening_to string.
	  String trackText="";
      if(item!=null){
        String title=item.title;
        if(title!=null && title.length()>0){
	      String artist=item.artist;
	      String album=item.album;
	      String year=item.year;
	      boolean hasArtist=artist!=null && artist.length()>0;
	      boolean hasAlbum=album!=null && album.length()>0;
	      boolean hasYear=year!=null && year.length()>0;
		  if(!hasArtist && !hasAlbum && !hasYear){
            trackText=title;
	      }else{
		    title+=" (";
		    if(hasArtist){
              title+=artist;
              if(hasAlbum){
			    title+=", "+album;
              }
              if(hasYear){
			    title+=", "+year;
              }
		    }else if(hasAlbum){
              title+=album;
              if(hasYear){
			    title+=", "+year;
              }
		    }else if(hasYear){
              title+=year;
            }
		    title+=")";
		    trackText=title;
          }
		  boolean isUrl=item.isRemote();
		  if(isUrl){
            if(trackText.length()>0){
		      trackText+=" ";
		    }
		    trackText+=item.uri;
		  }
	    }else{
          // With no title, the remote flag is not checked; any non-empty uri becomes the text.
          String urlText=item.uri;
          if(urlText!=null && urlText.length()>0){
            trackText=item.uri;
		  }
        }
	  }
	  return getString(R.string.listening_to,trackText);
	}

	private void requestSetRingtone(int requestCode, int index){
	  // Stored first because the dialog callbacks and onRequestPermissionsResult read these fields
	  // later, after this method has returned.
	  pendingRequestCode=requestCode;
	  pendingTrackIndex=index;
      int permissionCheck= android.support.v4.content.ContextCompat.checkSelfPermission(this,
		                                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE);
	  // Without storage permission, either an explanation dialog is shown first or the system
	  // prompt opens straight away. In both cases the answer arrives in onRequestPermissionsResult
	  // under the same request code.
	  if(permissionCheck!= PackageManager.PERMISSION_GRANTED){
		boolean shouldExplain= ActivityCompat.shouldShowRequestPermissionRationale(this,
		                                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(shouldExplain){
		  DialogInterface.OnClickListener positiveListener=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
			  switch (which){
				case DialogInterface.BUTTON_POSITIVE:
				  // Uses the stored field, not the parameter; both hold the same code while the
				  // dialog is open.
				  ActivityCompat.requestPermissions(Radio149528.this,
					                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														                    pendingRequestCode);
				  break;

				case DialogInterface.BUTTON_NEGATIVE:
				// Declining clears the pending request so a later settings result cannot replay
				// it.
				default:
				  Radio149528.this.pendingRequestCode=-1;
				  Radio149528.this.pendingTrackIndex=-1;
				  break;
			  }
			}
		  };
		  DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener(){
		    @Override
		    public void onCancel(DialogInterface dialog){
              Radio149528.this.pendingRequestCode=-1;
		      Radio149528.this.pendingTrackIndex=-1;
            }
		  };
		  String message=getString(R.string.file_save_permission_request);
		  showConfirmDialog(message, positiveListener, cancelListener);
		}else{
          ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            requestCode);
	    }
	  }else{
		// Permission is already held, so the request code maps directly to a RingtoneManager type.
		// Any other code sets nothing, and the pending values are still cleared.
		switch (requestCode){
		  case 1:
			setRingtone(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
		    break;
		  case 2:
			setRingtone(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
		    break;
		  case 3:
			setRingtone(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
		    break;
        }
	    pendingRequestCode=-1;
	    pendingTrackIndex=-1;
	  }
	}
	/**
	 * Start a load operation with the playlist manager
	 * @param maxAge Maximum age in mS to allow an unexpanded playlist to be loaded.
	 */
	private void loadPlaylist(long maxAge){
	  // The manager service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	  // handled by PlaylistManagerReceiver. onCreate passes 86400000 ms, one day, or 0 while track
	  // info is shown or being fetched.
	  Intent loadIntent=new Intent("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.action.LOAD",
		                           null, this, Radio149528_PlaylistManager.class);
	  loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149528_playlist.json");
	  loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
	}
	/**
	 * Fill in the track info for an item and show the track info dialog on the UI thread.
	 */
	void showTrackInfo(final AudioItem item,
	                           final ShoutcastInfo scInfo){
	  // The lookup has finished, so both are cleared first. This way onSaveInstanceState no longer
	  // records a fetch in progress and a cancel of dialog 3 does nothing.
	  metadataTask=null;
	  pendingItem=null;
	  if(handler!=null){
		// The dialog work is posted to the handler created with the activity, so it runs on that
		// thread whatever thread calls this method.
		handler.post(new Runnable(){
		  @Override
		  public void run(){
		    Radio149528.this.removeDialog(3);
			String scInfoStr="";
			// Compared by reference with the empty instance. Example: title "Station" and song
			// "Tune" give "Station", two line separators, then "Tune". An empty song title leaves
			// just the item title.
			if(scInfo!=null && scInfo!=ShoutcastInfo.empty()){
              String newLine=System.getProperty("line.separator");
        	  Radio149528.this.trackInfoTitle=(scInfo.getSongTitle().length()>0)?item.title+newLine+newLine+
		                                               scInfo.getSongTitle() : item.title;
			  // A non-zero status selects the online text. The next lines add listener counts, the
			  // peak, the maximum and the bitrate.
			  scInfoStr=getString((scInfo.status != 0)?R.string.metadata_status_online:R.string.metadata_status_offline)+newLine+
                        getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners)+newLine+
						getString(R.string.metadata_peak_listeners, scInfo.peakListeners)+newLine+
                        getString(R.string.metadata_max_listeners, scInfo.maxListeners)+newLine+
                        getString(R.string.metadata_bitrate, scInfo.bitrate);
			}else{
			  Radio149528.this.trackInfoTitle=item.title;
			}
        	Radio149528.this.trackInfoShoutcast=scInfoStr;
        	// Stream lookups supply no artist, album or year, so those fields are emptied and
        	// their sections hidden in onPrepareDialog.
        	Radio149528.this.trackInfoArtist="";
	        Radio149528.this.trackInfoAlbum="";
        	Radio149528.this.trackInfoYear="";
        	Radio149528.this.trackInfoDescription=item.description;
        	Radio149528.this.trackInfoScrollY=0;
        	Radio149528.this.showingTrackInfo=true;
		    // Opens dialog 2; onPrepareDialog copies the fields above into its views.
		    showDialog(2);
			Radio149528.this.isNewHtml(item.uri);
		  }
		});
      }
	}
	/**
	 * Show a confirmation dialog
	 * @param message The message to display
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
	  new android.support.v7.app.AlertDialog.Builder(this).b(message)
		.a(listener)
		.b(listener)
		.a(cancelListener)
		.b()
		.show();
	}
	/**
	 * Show either the play or the pause button
	 * @param playing True for playing, else false
	 */
	private void updateControls(boolean playing){
		// A true playing flag counts only while the service is on this activity's list. Exactly
		// one of play and pause is visible whenever both buttons exist.
		boolean isPlaying=(playing && isPlayingThisPlaylist());
		if(playButton==null){
          playButton=(ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null){
          if(isPlaying){
            playButton.setVisibility(View.GONE);
		  }else{
            playButton.setVisibility(View.VISIBLE);
		  }
		}
		if(pauseButton==null){
		  pauseButton=(ImageButton)findViewById(R.id.pause);
        }
		if(pauseButton!=null){
          if(isPlaying){
            pauseButton.setVisibility(View.VISIBLE);
          } else {
            pauseButton.setVisibility(View.GONE);
          }
		}
	}

	/**
	 * True if the address differs from the last one whose lookup failed.
	 */
	private boolean isNewHtml(String taskHtml){
	  // Example: with lastFailedHtml "x", the uri "x" gives false and "y" gives true. A null uri
	  // always gives false. A null lastFailedHtml makes every non-null uri new.
	  boolean result=false;
	  if(!(taskHtml==null || taskHtml.equals(lastFailedHtml))){
	    result=true;
	  }
	  return result;
	}
	private void requestWriteSettings(int requestCode, int index){
	  // Pending values are kept so onActivityResult(50) can continue with requestSetRingtone once
	  // the user returns from the system settings screen.
	  pendingRequestCode=requestCode;
	  pendingTrackIndex=index;
      String message=getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialog, int which){
		  switch(which){
			case DialogInterface.BUTTON_POSITIVE:
			  Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        	  intent.setData(Uri.parse("package:com.mivorio.dev535138.app541766"));
		      // Request code 50 is the one onActivityResult checks.
		      startActivityForResult(intent,50);
			  break;

			case DialogInterface.BUTTON_NEGATIVE:
			default:
		      Radio149528.this.pendingRequestCode=-1;
		      Radio149528.this.pendingTrackIndex=-1;
			  break;
		  }
	    }
	  };
	  DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener(){
	    @Override
	    public void onCancel(DialogInterface dialog){
          Radio149528.this.pendingRequestCode=-1;
		  Radio149528.this.pendingTrackIndex=-1;
        }
	  };
	  showConfirmDialog(message, listener, cancelListener);
	}
	/**
	 * Bring the service's playlist state over to a newly loaded playlist and hand it to the service.
	 */
	private void syncServicePlaylist(Playlist newList){
	  // Does nothing without a service or a new list. A null service playlist means the new list
	  // is handed over without copying any state.
	  if(audioService!=null && newList!=null){
        Playlist serviceList=audioService.getPlaylist();
        if(serviceList!=null){
          Playlist.prepare();
          // When the service's list still matches the old one, the index search is skipped. When
          // it is neither the old list nor the same list as the new one, the service keeps its
          // list untouched.
          if(!serviceList.matches(playlist)){
            if(!serviceList.isSamePlaylist(newList)){
              return;
            }
            // The service index is trusted only if it points at the service's current item.
            // Example: index 4 holding a different item triggers a search, and if the item is
            // found at 2 in the new list, newList's current index becomes 2.
            int i=serviceList.getCurrentIndex();
            if(i==-1 || !AudioItem.areSame(serviceList.getItem(i),audioService.getCurrentItem())){
              // No usable index in the service's playlist, look for the current item in the new list
              AudioItem oldItem=audioService.getCurrentItem();
              if(oldItem!=null){
                i=newList.indexOf(oldItem);
                if(i==-1){
                  // Falls back to matching by uri when the item itself is not found in the new
                  // list.
                  i=newList.indexOfUri(oldItem.uri);
                }
              }else{
                i=-1;
              }
            }
            if(newList.isValidIndex(i)){
              newList.setCurrentIndex(i);
            }
          }
          // The new list takes over the service's playing, paused or stopped state.
          newList.playbackState=audioService.getPlaybackState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType=3;
      }
	}
	/**
	 * Show a string in a Toast, replacing any previous Toast content.
	 * @param s The string to display
	 */
	private void showToast(String s){
      if(s!=null && s.length()>0){
        // One Toast is created lazily and reused, so quick messages replace each other instead of
        // queueing.
        if(toast==null){
          toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
        if(toast!=null){
          toast.setText(s);
          toast.show();
		}
      }
	}
	/**
	 * Apply a new color to the music controls.
	 *
	 * If no color is provided (-1), the toolbar theme's color is used, if there is one.
	 */
	private void applyToolbarTheme(int newColor){
	  // -1 asks for the toolbar theme's text colour. Without a toolbar theme, themeColor keeps its
	  // previous value.
	  if(newColor==-1){
		int themeResId=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeResId!=0){
		  newColor=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
          themeColor=newColor;
		}
	  } else {
        themeColor=newColor;
	  }
	  toolbarTextColor=themeColor;
      int themeResId=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	  if(themeResId!=0){
        // The secondary colour derives from the themed context and the chosen colour.
        toolbarTextColor=ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
      }

      ImageView playButton=(ImageView)findViewById(R.id.play);
      if(playButton!=null){
		// SRC_IN replaces the icon's colour with the tint while keeping its shape.
		playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton=(ImageView)findViewById(R.id.pause);
      if(pauseButton!=null){
		pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      // Set the text color for the title
      TextView titleView=(TextView)findViewById(R.id.track_title);
      if(titleView!=null){
        titleView.setTextColor(themeColor);
      }
      // Set the text color for the time display
      TextView timeView=(TextView)findViewById(R.id.time_current);
      if(timeView!=null){
        timeView.setTextColor(themeColor);
      }
      // Set the color for the stop button
      ImageView stopButton=(ImageView)findViewById(R.id.stop);
      if(stopButton!=null){
		stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
	}
	/**
	 * Set a ringtone or sound
	 */
	private void setRingtone(int index, int type){
	  // External storage is needed to write the sound file.
	  String state=Environment.getExternalStorageState();
      // Each failed check shows a long toast and returns. Only a mounted card, a playlist, a valid
      // non-stream item and, for ringtones, a phone radio reach the service call.
      if(!Environment.MEDIA_MOUNTED.equals(state)){
	    Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
	    return;
      }
	  if(playlist==null){
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		return;
      }
	    AudioItem item;
		if(playlist.isValidIndex(index)){
		  item=playlist.getItem(index);
	    }else{
		  item=null;
	    }
	    if(item==null){
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
		}
		if(item.type.isLiveStream()){
		  Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
		  return;
		}
	    // A device without telephony cannot take a ringtone, but notification and alarm sounds
	    // still go ahead.
	    if(!hasTelephony() && type==RingtoneManager.TYPE_RINGTONE){
		  Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
		  return;
		}
		// SetRingtoneService does the writing; its result comes back as a broadcast handled by
		// SetRingtoneReceiver.
		Intent ringtoneIntent=new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", item);
	    ringtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    ringtoneIntent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
	    startService(ringtoneIntent);
	}
	/**
	 * Set the text to show in the time area
	 */
	private void setTimeText(String timeText){
	  // The view is looked up lazily and cached. onStop does not clear it.
	  if(currentTimeView==null){
        currentTimeView=(TextView)findViewById(R.id.time_current);
	  }
	  if(currentTimeView!=null){
        currentTimeView.setText(timeText);
	  }
	}
	/**
	 * Tell the player to play a track immediately
	 *
	 * @param index Index of the track to play
	 */
	private void playTrack(int index){
	  if(playlist!=null){
        // The index is set before the adapter lookup. A track outside the adapter yields no item,
        // and then nothing else happens.
        playlist.setCurrentIndex(index);
	  }
      PlaylistAdapter playlistAdapter=(PlaylistAdapter)playlistView.getAdapter();
      AudioItem item=null;
	  if(playlistAdapter!=null){
        item=(AudioItem)playlistAdapter.getItem(index);
      }
      if(item!=null && audioService!=null){
	    // Trigger the new item to play
		audioService.setPlaylist(playlist);
		audioService.playerType=3;
		audioService.setAutoPlay(false);
        Intent playerIntent=new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
        playerIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",index);
        startService(playerIntent);
	    // Cleared so setTrackTitle looks the view up again.
	    trackTitleView=null;
	    // When unbound, the play intent doubles as the bind intent. onServiceConnected then
	    // updates the UI, so the sync below is skipped.
	    if(!serviceBound){
    	  bindRequested=true;
	      bindService(playerIntent,playerConnection,Context.BIND_AUTO_CREATE);
	      return;
        }
		syncPlayerUi();
      }
	}
	/**
	 * Set the text to show the current track title
	 */
	private void setTrackTitle(String titleText){
	  statusText=titleText;
	  if(trackTitleView==null){
        trackTitleView=(TextView)findViewById(R.id.track_title);
	  }
	  if(trackTitleView!=null){
        trackTitleView.setText(titleText);
	  }
	}
	/**
	 * Return a string describing a ringtone/notification sound type
	 *
	 * @param type RingtoneManager type value
	 */
  private String getRingtoneTypeName(int type){
	// Throws for any type other than the three RingtoneManager constants; every caller in this
	// class passes one of them.
	int id;
    switch(type){
	  case RingtoneManager.TYPE_RINGTONE:
		id=R.string.ringtone;
		break;

	  case RingtoneManager.TYPE_NOTIFICATION:
        id=R.string.notification_sound;
		break;

	  case RingtoneManager.TYPE_ALARM:
		id=R.string.alarm_sound;
		break;

	  default:
		throw new IllegalArgumentException("Invalid type: "+type);
	}
	return getString(id);
  }
  /** The name of the analytics event for this activity. */
  private static String getEventName(){
    // Lower-casing "Radio" gives "radio_event".
    return "Radio".toLowerCase()+"_event";
  }
	/**
	 * Make a playlist using the attributes we want and start the playlist manager expanding it
   */
  private void expandPlaylist(){
    // Make an intent to start playlistManager
    Intent loadIntent=new Intent("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio149528_PlaylistManager.class);
	// Make a playlist and hand it to the playlist manager
    Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander(this);
	// The descriptor carries no tracks. The manager fills it from the resource arrays passed
	// below, and the same path, order and id are used when onCreate builds the list directly.
	builder.path="Radio149528/radio_playlist_541766_535138_149528";
	builder.source= Playlist.PlaylistSource.AUTOMATIC;
	builder.playbackOrder=getPlaylistMode();
	builder.repeatMode= Playlist.RepeatMode.OFF;
	builder.id=getClass().getName();
	// Stored in the manager's static slot before the service starts, so the service finds it when
	// it handles the EXPAND action.
	Radio149528_PlaylistManager.setCurrentPlaylist(builder.build());
	loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",R.array.Radio149528_track_files);
	loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio149528_track_titles);
	loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio149528_track_descriptions);
	loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio149528_track_types);
    loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149528_playlist.json");
    // The manager saves the expanded list itself, which is why the EXPANDED handler does not call
    // savePlaylist.
    loadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
    startService(loadIntent);
	// The animation stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or in onStop.
	showRefreshAction();
  }
	/**
	 * Shows the service's track, time and play state while it plays this playlist.
	 */
	private void syncPlayerUi(){
	  // Does nothing until the service is bound and on this list. When it is playing,
	  // progressUpdater starts and keeps itself going.
	  if(audioService!=null && isPlayingThisPlaylist()){
	    if(audioService.hasTrack()){
	      setTrackTitle(audioService.getNowPlayingText());
	      int pos=audioService.getPosition();
	      setTimeText(pos!=-1?TimeFormatter.format(pos):"0:00");
	      if(audioService.isPlaying()){
	        progressUpdater.run();
	      }
	    }else{
	      setTimeText("0:00");
	    }
	    updateControls(audioService.isPlaying());
	  }
	}
	/**
	 * Make sure the playlist is attached to the playlist view and start auto play if it's pending.
	 */
	private void refreshPlaylistView(){
	  if(playlistView==null){
		return;
      }
      // The adapter is created once. Later lists are swapped into it so the RecyclerView keeps its
      // adapter.
      if(playlistView.getAdapter()==null){
        PlaylistAdapter playlistAdapter=new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_radio149528);
        playlistView.setAdapter(playlistAdapter);
	  } else {
        PlaylistAdapter playlistAdapter=(PlaylistAdapter)playlistView.getAdapter();
		if(playlistAdapter!=null){
          playlistAdapter.setPlaylist(playlist);
        }
      }
	  // Go back to the last position the user looked at
	  SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
	  if(prefs!=null){
		int index=prefs.getInt("listIndex",0);
		if(layoutManager!=null){
		  layoutManager.scrollToPosition(index);
		}
	  }
	  // Auto play needs both a playlist and a bound service, so it runs in whichever of this
	  // method and onServiceConnected comes second. The same stopped-or-paused-elsewhere rule
	  // applies.
	  if(playlist!=null && audioService!=null){
		if(autoPlayTrack>=0){
		  boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
		  if(audioService.isStopped() || (audioService.isPaused() && !(samePlaylist))){
		    playTrack(autoPlayTrack);
		  }
		  autoPlayTrack=-1;
		}else{
		  if(!autoPlayPending){
		    // Nothing is pending. autoPlayPending is already false here, so returning early skips
		    // nothing.
		    return;
		  }
		  boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
		  if(audioService.isStopped() || (audioService.isPaused() && !(samePlaylist))){
		    playTrack(0);
	      }
	    }
        autoPlayPending=false;
      }
	}

  private SharedPreferences getPrefs(){
    // An app-wide preferences file, separate from the activity-private getPreferences file used
    // for the list position.
    return getSharedPreferences("com.mivorio.dev535138.app541766.AudioActivity", Context.MODE_PRIVATE);
  }
  /**
   * Get the playback order to use for the playlist: the playlist's, else the service's.
   */
  private Playlist.PlaybackOrder getPlaylistMode(){
	// Precedence is this activity's list, then the service's, then SEQUENTIAL.
	Playlist.PlaybackOrder mode=null;
    if(mode==null){
      if(playlist!=null){
        return playlist.playbackOrder;
      }
      if(audioService!=null){
        return audioService.getPlaybackOrder();
      }
      mode= Playlist.PlaybackOrder.SEQUENTIAL;
    }
    return mode;
  }
  /**
   * Set the shuffle mode of this playlist and of the service's playlist and remember it.
   */
  private void setShuffleMode(Playlist.PlaybackOrder order, String message){
    // Sets both this activity's list and the service's list, so the toggle applies whether or not
    // the service is on this list.
    if(playlist!=null){
      playlist.playbackOrder=order;
    }
    Playlist servicePlaylist;
    if(audioService!=null){
      servicePlaylist=audioService.getPlaylist();
    }else{
      servicePlaylist=null;
    }
    if(servicePlaylist!=null){
      servicePlaylist.playbackOrder=order;
    }
    SharedPreferences prefs=getPrefs();
    if(prefs!=null){
      SharedPreferences.Editor editor=prefs.edit();
      if(editor!=null){
        // Stored as the enum name. commit writes synchronously before the toast shows.
        editor.putString("PLAYLIST_MODE",order.name());
        editor.commit();
      }
    }
    // Menu callers pass null, and the on-screen toggles pass a message, so only those toggles show
    // a toast.
    if(message!=null && message.length()>0){
      showToast(message);
    }
  }
  /**
   * Set the repeat mode of the service and of this playlist and remember it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message){
    if(audioService!=null){
      audioService.setRepeatMode(mode);
    }
    if(playlist!=null){
      playlist.repeatMode=mode;
    }
    SharedPreferences prefs=getPrefs();
    if(prefs!=null){
      SharedPreferences.Editor editor=prefs.edit();
      if(editor!=null){
        editor.putString("REPEAT_MODE",mode.name());
        editor.commit();
      }
    }
    if(message!=null && message.length()>0){
      showToast(message);
    }
  }
  /**
   * Saves the list position, player state and current track in preferences
   */
  private void savePosition(){
    if(layoutManager!=null){
      // -1 means no row is fully visible, for example while scrolled between two tall rows, so 0
      // is stored instead.
      int index=layoutManager.findFirstCompletelyVisibleItemPosition();
      if(index==-1){
        index=0;
      }
      SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
      if(prefs!=null){
        SharedPreferences.Editor editor=prefs.edit();
        if(editor!=null){
          editor.putInt("listIndex",index);
		  if(playlist!=null){
            // Also stores the playlist's playback state and current index next to the scroll
            // position.
            editor.putString("playerState",playlist.playbackState.name());
            editor.putInt("currentTrack",playlist.getCurrentIndex());
		  }
          editor.commit();
        }
      }
    }
  }
  /**
   * Check to see if the service is playing the playlist used by this activity
   */
  private boolean isPlayingThisPlaylist(){
    // False until bound, without a playlist, or while the service plays some other list.
    return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  /** @return True if this app may change system settings such as the ringtone */
  private boolean canWriteSettings(){
    boolean canWrite=true;
    // Below API 23 the write-settings permission needs no runtime grant, so true is returned.
    if(Build.VERSION.SDK_INT>=23){
      canWrite=Settings.System.canWrite(this);
    }
    return canWrite;
  }
  private boolean hasTelephony(){
    TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	// A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, such as on a
	// Wi-Fi-only tablet, returns false.
	boolean ok=telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	return ok;
  }
  /** Show the refresh action animation, or remember to show it once the menu is ready */
  private void showRefreshAction(){
	// Before onCreateOptionsMenu has run there is no item, so the flag makes the menu start the
	// animation later.
	if(refreshMenuItem!=null){
      android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
	  progressWhenReady=false;
	}else{
      progressWhenReady=true;
	}
  }
  /** Hide the refresh action animation */
  private void hideRefreshAction(){
	if(refreshMenuItem!=null){
      android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
	}
	// The flag is cleared even without a menu item, so a later menu creation does not restart the
	// animation.
	progressWhenReady=false;
  }
  /** Ask the playlist manager to save the current playlist */
  private void savePlaylist(){
    Intent saveIntent=new Intent("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.action.SAVE",
                                 null, this, Radio149528_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", "Radio149528_playlist.json");
    // The list goes through the manager's static slot, as in expandPlaylist, before the service is
    // started.
    Radio149528_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  // Handlers for UI events
	/**
	 * Handle a track selection.  Set the track and flag the player to start playing it.
	 * @param index Index in the list of the track to play
	 */
	@Override
	public void onItemClick(int index){
	  // Negative positions are ignored, for example -1 when the adapter reports no position.
	  if(index<0){
		return;
      }
	  playTrack(index);
	  getEventName();
	  getActivityTitleForAnalytics();
	}
	/**
	 * Create a menu for a track
	 * @param contextMenu ContextMenu to add to
	 * @param index Index in the list of the track to add to the menu for
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int index){
	  if(playlist!=null && playlist.isValidIndex(index)){
		AudioItem item=playlist.getItem(index);
		if(item!=null){
		  contextMenu.setHeaderTitle(item.title);
          // The group id encodes the action and the item id encodes the track index;
          // onContextItemSelected reads both back. It also handles groups 11 to 19, which this
          // method does not add.
          contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}else{
		  contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        // The ringtone entry needs both the allow flag and a phone radio, matching the check in
        // setRingtone.
        if(ringtoneAllowed && hasTelephony()){
		  contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed){
		  contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed){
		  contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
          contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
	  }
	}
	// Implementation of abstract methods defined by MivorioActivity
	@Override
	protected String getActivityTitleForAnalytics(){
      return getString(R.string.Radio149528_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics(){
      return "Radio";
	}
    /** Answer true if this is a "detail" activity. */
    @Override
    protected boolean isDetailActivity(){
      return false;
    }
    /** Answer true to handle custom colors for the window. */
    @Override
    protected boolean getHandleCustomWindowColor(){
      return false;
    }
	/**
	 * Get the array of parent class names for this activity.
	 *
	 * @return Array of class names
	 */
	@Override
	public String[] getParentClassNamesArray(){
	  return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * @return True if the parent activity can be reached
	 */
	@Override
	protected boolean isParentReachable(){
      return parentChecker.isReachable(this, "material");
	}
	/**
	 * Answer true if a toolbar should be shown.
	 */
	@Override
	protected boolean isToolbarEnabled(){
      return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
      switch(requestCode){
        case 50:
          // Returning from the write-settings screen continues the ringtone flow only if the grant
          // was given and a request is still pending.
          if(canWriteSettings()){
			if(pendingRequestCode!=-1 && pendingTrackIndex!=-1){
              requestSetRingtone(pendingRequestCode, pendingTrackIndex);
			}
          }else{
		    // The settings change wasn't enabled, so get ready for a new request.
		    pendingRequestCode=-1;
		    pendingTrackIndex=-1;
		  }
		  break;
      }
      super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed(){
      super.onBackPressed();
	}
    @Override
    public void onClick(View v){
	  if(v!=null){
	    int viewId=v.getId();
        if(viewId==R.id.play){
          if(audioService!=null){
            audioService.setPlaylist(playlist);
	        audioService.playerType=3;
            Intent playerIntent=new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
            // The current index comes from the list, so play resumes the selected track. The
            // service receives this activity's list first, so it plays this list even if it held
            // another.
            int index=0;  // Default in case playlist is null
		    if(playlist!=null){
              index=playlist.getCurrentIndex();
		    }
            playerIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",index);
            playerIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
            startService(playerIntent);
    	    getEventName();
    	    getActivityTitleForAnalytics();
          }
        }else if(viewId==R.id.pause){
          if(audioService!=null){
            Intent pauseIntent=new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());
            startService(pauseIntent);
          }
        }else if(viewId==R.id.stop){
          if(audioService!=null){
            Intent stopIntent=new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());
            startService(stopIntent);
          }
        }else if(viewId==R.id.prev){
		  // When the service plays this list, it moves to the previous track. Otherwise only the
		  // local selection moves and the list is redrawn.
		  if(isPlayingThisPlaylist()){
            Intent prevIntent=new Intent(audioService.getPreviousAction(),
                                          null,
                                          this,
                                          audioService.getClass());
            startService(prevIntent);
		  }else{
		    if(playlist!=null){
			  playlist.previous();
              RecyclerView.Adapter adapter=playlistView.getAdapter();
			  if(adapter!=null){
				adapter.notifyDataSetChanged();
			  }
            }else{
		      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		  }
        }else if(viewId==R.id.next){
		  if(isPlayingThisPlaylist()){
            Intent nextIntent=new Intent(audioService.getNextAction(),
                                         null,
                                         this,
                                         audioService.getClass());
            startService(nextIntent);
		  }else{
		    if(playlist!=null){
			  playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter=playlistView.getAdapter();
			  if(adapter!=null){
				adapter.notifyDataSetChanged();
			  }
            }else{
		      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		  }
        }else if(viewId==R.id.indicator_shuffle){
			// Toggles between SEQUENTIAL and SHUFFLE. Any other order counts as not sequential and
			// turns shuffle off.
			if(getPlaylistMode()== Playlist.PlaybackOrder.SEQUENTIAL){
              setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }else{
              setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }else if(viewId==R.id.indicator_repeat){
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null playlist counts as
            // OFF, so the first press asks for ONE_TRACK.
            switch(playlist!=null?playlist.repeatMode:Playlist.RepeatMode.OFF){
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
        }
      }
	}
	/**
	 * Handle a context menu selection
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
      // The item id is the track index set in onCreateContextMenu; -1 marks items that did not
      // come from it.
      int index=item.getItemId();
      if(index==-1){
		return super.onContextItemSelected(item);
	  }
      switch(item.getGroupId()){
		case 1:  // Ringtone
		  if(ringtoneAllowed){
            // Without write-settings access, the system settings screen comes first. Otherwise the
            // flow goes straight to the storage permission step.
            if(canWriteSettings()){
			  requestSetRingtone(1, index);
            }else{
              requestWriteSettings(1, index);
            }
		  }
		  break;
        case 2:  // Notification
		  if(notificationAllowed){
            if(canWriteSettings()){
			  requestSetRingtone(2, index);
            }else{
              requestWriteSettings(2, index);
            }
	      }
		  break;
        case 3:  // Alarm
		  if(alarmAllowed){
            if(canWriteSettings()){
			  requestSetRingtone(3, index);
            }else{
              requestWriteSettings(3, index);
            }
		  }
		  break;
        case 4:  // Share
		  if(shareAllowed){
	        Intent actionIntent=null;
	        if(this.playlist!=null){
	          AudioItem selectedTrack=this.playlist.getItem(index);
          	  if(selectedTrack!=null){
            	String title=formatTrackText(selectedTrack);
            	// An empty title falls back to "listening to" plus the app name.
            	if(title.length()==0){
             	  String appName=AppInfo.getAppName(this,appNameResId);
              	  title=getString(R.string.listening_to,appName);
            	}
            	actionIntent=new Intent(Intent.ACTION_SEND);
            	actionIntent.setType("text/plain");
            	actionIntent.putExtra(Intent.EXTRA_TEXT, title);
              }else{
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
	        }else{
	          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	        if(actionIntent!=null){
	          startActivity(actionIntent);
		    }
		  }
	      break;
  	    case 6:  // Track info
		  if(playlist!=null){
	 		AudioItem selectedTrack=playlist.getItem(index);
	 		if(selectedTrack!=null){
			  selectedTrack.type.isLiveStream();
			  // Dialog 3's preparation reads pendingItem and starts the matching lookup.
			  pendingItem=selectedTrack;
	          showDialog(3);
	 		}
		  }
          break;
		case 11:  // Download and play
          if(playlist!=null){
            AudioItem selectedTrack=playlist.getItem(index);
            if(selectedTrack!=null &&
			   selectedTrack.isDownloadable() &&
			   !selectedTrack.type.isLiveStream()){
	          // Two codes come from RequestCodes.next(): one for the play PendingIntent and one
	          // for the reload PendingIntent. Distinct request codes keep PendingIntents with
	          // otherwise equal intents from being merged.
	          int trackRequestCode=RequestCodes.next();
	          Playlist workingPlaylist=playlist;
	          String selectedTitle=selectedTrack.title;
              Intent playIntent=new Intent("com.mivorio.dev535138.app541766.audio.action.PLAY",
                                           null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TRACK_INDEX",index);
              playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
              if(workingPlaylist!=null){
                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_ID", workingPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_MANAGER_PREFIX", Radio149528_PlaylistManager.getActionPrefix());
              if(selectedTitle!=null && !selectedTitle.isEmpty()){
                playIntent.putExtra("com.mivorio.dev535138.app541766.extra.TITLE", selectedTitle);
              }
	          // The play intent carries a PendingIntent that reloads the saved list, for use when
	          // the activity is gone by the time the download finishes.
	          Intent loadIntent=Radio149528_PlaylistManager.createLoadIntent(this, "Radio149528_playlist.json");
              playIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent pendingPlayIntent=PendingIntent.getService(this, trackRequestCode, playIntent, 0);
			  // Without a PendingIntent, the download is not started.
			  if(pendingPlayIntent==null){
	            Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
	            return true;
			  }
			  // When bound, the cache service starts the download directly. Otherwise an intent
			  // with the AUTOPLAY extras starts it.
			  if(audioCacheService!=null){
			    audioCacheService.startDownload(selectedTrack.uri,false, true, pendingPlayIntent);
              }else{
                Intent cacheIntent=new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                              null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selectedTrack.uri);
                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(cacheIntent);
			  }
			  getEventName();
			  getActivityTitleForAnalytics();
            }
          }
          break;
		case 12:  // Download
          if(playlist!=null){
            AudioItem selectedTrack=playlist.getItem(index);
            if(selectedTrack!=null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()){
              if(audioCacheService!=null){
                audioCacheService.download(selectedTrack.uri);
              }else{
                Intent cacheIntent=new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DOWNLOAD",
                                              null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selectedTrack.uri);
                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
		case 13:  // Cancel download
		  // Cancelling needs a bound cache service; there is no intent fallback here.
		  if(playlist!=null && audioCacheService!=null){
	 		AudioItem selectedTrack=playlist.getItem(index);
	 		if(selectedTrack!=null){
              audioCacheService.cancelDownload(selectedTrack.uri);
			}
	      }
		  break;
		case 14:
		case 15:  // Play
		  playTrack(index);
		  getEventName();
		  getActivityTitleForAnalytics();
	      break;
		case 16:  // Pause
		  // Pause only applies when the chosen row is the current track of the list the service is
		  // playing.
		  if(audioService!=null && playlist!=null
		     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){
            audioService.playerType=3;
			audioService.setAutoPlay(false);
            Intent pauseIntent=new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());
            startService(pauseIntent);
	      }
		  break;
		case 17:  // Stop
		  if(audioService!=null && playlist!=null
		     && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){
            audioService.playerType=3;
			audioService.setAutoPlay(false);
            Intent stopIntent=new Intent(audioService.getStopAction(),
                                         null,
                                         this,
                                         audioService.getClass());
            startService(stopIntent);
		  }
		  break;
		case 18:  // Stop and reset progress
		  if(audioService!=null && playlist!=null){
		    boolean updateAdapter=false;
            // Resets the service only for the current row, but clears the stored progress for any
            // row while the cache service is bound.
            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){
              audioService.playerType=3;
			  audioService.setAutoPlay(false);
              audioService.resetPlayback();
			  if(audioCacheService!=null){
			    audioCacheService.setItemProgress(playlist.getUri(index), 0);
			  }
              updateAdapter=true;
			} else if(audioCacheService!=null){
			  audioCacheService.setItemProgress(playlist.getUri(index), 0);
              updateAdapter=true;
			}
		    if(updateAdapter){
              RecyclerView.Adapter adapter=this.playlistView.getAdapter();
			  if(adapter!=null){
			    adapter.notifyDataSetChanged();
			  }
            }
		  }
		  break;
		case 19:  // Delete download
          if(this.playlist!=null){
            AudioItem selectedTrack=this.playlist.getItem(index);
            if(selectedTrack!=null){
              if(audioCacheService!=null){
                // Deletion goes to a bound cache service directly, or otherwise through a DELETE
                // intent.
                audioCacheService.deleteCached(selectedTrack.uri);
              }else{
                Intent cacheIntent=new Intent("com.mivorio.dev535138.app541766.AudioCache.action.DELETE",
                                              null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", selectedTrack.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
		default:
		  return super.onContextItemSelected(item);
	  }
	  // Every handled group returns true. Unknown groups returned earlier through the default
	  // case.
	  return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);

	  broadcastManager=LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio149528_activity_title);
	  ViewStub controlStub=(ViewStub)findViewById(R.id.music_controls);
	  if(controlStub!=null){
	    controlStub.setLayoutResource(R.layout.radio_controls);
	    // With View.NO_ID the inflated controls keep the id from their own layout.
	    controlStub.setInflatedId(View.NO_ID);
	    View stubView=controlStub.inflate();
	    if(stubView==null){
		  controlStub.setVisibility(View.GONE);
	    }
	  }
      if(playButton==null){
        playButton=(ImageButton)findViewById(R.id.play);
      }
      if(playButton!=null){
        playButton.setOnClickListener(this);
      }
      if(pauseButton==null){
        pauseButton=(ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton!=null){
        pauseButton.setOnClickListener(this);
      }
      if(stopButton==null){
        stopButton=(ImageButton)findViewById(R.id.stop);
      }
      if(stopButton!=null){
        stopButton.setOnClickListener(this);
      }
      // Use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      playlistView=(RecyclerView)findViewById(R.id.recycler);
      // Row changes never resize the RecyclerView here, which lets it skip full relayouts.
      playlistView.setHasFixedSize(true);

      // assign the layout manager
      layoutManager=new LinearLayoutManager(this);
      // assign the layout manager to the recycler view
      playlistView.setLayoutManager(layoutManager);

  	  if(appNameResId==-1){
  		appNameResId= AppInfo.getAppNameResId(this);
  	  }
	  boolean gettingTrackInfo=false;
      // Restores the dialog, the lookup and the refresh state. A pending lookup also forces a
      // fresh load below, through a max age of 0.
      if(savedInstanceState!=null){
	    showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
	    lastFailedHtml=savedInstanceState.getString("LastBad7Html");
    	pendingItem=savedInstanceState.getParcelable("GettingTrackInfo");
    	gettingTrackInfo=pendingItem!=null;
        trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear=savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
        statusText=savedInstanceState.getString("StatusText");
        if(statusText!=null){
          setTrackTitle(statusText);
        }
        progressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
        refreshNeeded=savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent startIntent=getIntent();
      boolean fromNotification= false;
      if(startIntent!=null){
        // The explicit track is taken only on a fresh start, so recreation does not start it
        // again.
        autoPlayTrack=savedInstanceState==null ? startIntent.getIntExtra("AutoPlayTrack",-1) : -1;
		fromNotification=startIntent.getBooleanExtra("fromNotification", false);
	  }
      autoPlayPending=(savedInstanceState==null && !fromNotification);
	  // When no load is running, either the manager loads or expands the list, or a non-expandable
	  // list is built from resources straight away.
	  if(!Radio149528_PlaylistManager.isLoading(this)){
		// No list load in progress, initialize and start a new load if the list can be expanded
		playlistExpandable=Playlist.isExpandable(this,
	                                             R.array.Radio149528_track_types,
	  		                                     R.array.Radio149528_track_files);
		if(playlistExpandable){
		  refreshNeeded=true;
		  // 86400000 ms is one day. A track info dialog shown or under way lowers it to 0.
		  long maxAllowableAge=86400000;
		  if(showingTrackInfo || gettingTrackInfo){
		    maxAllowableAge=0;
		  }
		  loadPlaylist(maxAllowableAge);
		}else{
		  Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander(this);
          builder.path="Radio149528/radio_playlist_541766_535138_149528";
		  builder=builder.withResources(this, R.array.Radio149528_track_files, R.array.Radio149528_track_titles, R.array.Radio149528_track_descriptions, R.array.Radio149528_track_types);
		  builder.source= Playlist.PlaylistSource.AUTOMATIC;
		  builder.playbackOrder=getPlaylistMode();
		  builder.repeatMode= Playlist.RepeatMode.OFF;
		  builder.id=getClass().getName();
		  playlist=builder.build();
	      refreshPlaylistView();
		}
	  }else{
		// During a running load, the flags come from saved state on recreation and are worked out
		// again only on a fresh start.
		if(savedInstanceState==null){
		  playlistExpandable=Playlist.isExpandable(this,
	                                               R.array.Radio149528_track_types,
			                                       R.array.Radio149528_track_files);
          refreshNeeded=playlistExpandable;
		}
		// A load is running.  If it's expanding, start the refresh animation
		if(Radio149528_PlaylistManager.isExpanding(this)){
		  showRefreshAction();
		}
	  }
      // Volume keys adjust the music stream while this activity is visible.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
  	  Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
  	  if(display!=null){
  		initialRotation=display.getRotation();
      }
	  // -1 picks the toolbar theme's colour until onToolbarSwatchReady supplies one.
	  applyToolbarTheme(-1);
	}
	/**
	 * Supply one of our custom dialogs: 2 shows track info, 3 shows progress while getting it.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
	  // Dialog 3 is the spinner shown while details load. Dialog 2 shows the details.
	  Dialog dialog=null;
	  switch(id){
		case 3:
          ProgressDialog progressDialog=new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
  		    @Override
  		    public void onCancel(DialogInterface dialog){
  			  // Cancelling stops the running lookup and drops the pending item, so no result
  			  // dialog follows.
  			  if(metadataTask!=null){
  			    metadataTask.cancel(true);
  			    metadataTask=null;
  			    pendingItem=null;
  			    Radio149528.this.removeDialog(3);
  			  }
  		    }
  		  });
		  dialog=progressDialog;
	  	  break;

		case 2:
          LayoutInflater inflater=LayoutInflater.from(this);
          // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views.
          trackInfoView=inflater.inflate(R.layout.audio_track_info, null);
          dialog=new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView)
            .a(new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialog, int clickedButton){
                Radio149528.this.showingTrackInfo=false;
              }})
            .a(new DialogInterface.OnCancelListener(){
              @Override
              public void onCancel(DialogInterface dialog){
                Radio149528.this.showingTrackInfo=false;
              }})
            .b();
	  	  break;

		default:
		  dialog=super.onCreateDialog(id);
		  break;
	  }
	  return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater=getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      // With sharing on, the item is pinned to the action bar with its own icon. Otherwise it is
      // removed.
      if(shareMenuVisible){
  		MenuItem item=menu.findItem(R.id.share);
		if(item!=null){
  		  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  		  if(item!=null){
  		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  		 	item.setIcon(R.drawable.ic_share_black_24dp);
		  }
		}
  	  } else {
    	menu.removeItem(R.id.share);
      }
	  // The refresh item exists only for expandable lists. An animation requested before the menu
	  // existed is started now.
	  if(refreshNeeded){
		refreshMenuItem=menu.findItem(R.id.refresh);
	  	if(progressWhenReady){
		  showRefreshAction();
        }
	  }else{
		refreshMenuItem=null;
    	menu.removeItem(R.id.refresh);
	  }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Reload the content ad when ads are loaded late.
	 */
    @Override
	public void onDelayedAdLoad(){
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy(){
      // Stops callbacks and timers that refer to this activity before it goes away.
      if(metadataTask!=null){
        metadataTask.cancel(true);
        metadataTask=null;
      }
      if(blinker!=null){
        blinker.stop();
      }
  	  pendingItem=null;
	  audioService=null;
      super.onDestroy();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	  return super.onPrepareOptionsMenu(menu);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  boolean done=false;
      switch(item.getItemId()){
        case R.id.goto_current_track:
          // This entry only shows a toast; it does not scroll the list.
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		  done=true;
          break;

        case R.id.refresh:  // Only shows when refresh is possible
		{
		  // The list position is saved first, and then the list is expanded again.
		  savePosition();
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
		}
        done=true;
        break;

        case R.id.repeat_mode_all:
          // Without a playlist, done stays false and the item passes to super.
          if(playlist!=null){
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            done=true;
          }
          break;

        case R.id.repeat_mode_off:
          if(playlist!=null){
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            done=true;
          }
          break;

        case R.id.repeat_mode_single:
          if(playlist!=null){
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            done=true;
          }
          break;

        case R.id.share:
		{
  		  String text="";
  		  // When the service has a track, its now-playing text and, for remote items, the uri are
  		  // shared, even if that track belongs to another list. Otherwise the local current track
  		  // is used.
  		  if(audioService!=null && audioService.hasTrack()){
  		    String title=audioService.getNowPlayingText();
  		    if(title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))){
	  	  	  text=getString(R.string.listening_to, title);
			}
  		    AudioItem item2=audioService.getCurrentItem();
  		    if(item2!=null && item2.isRemote()){
			  if(text.length()>0){
	  		    text+=" ";
			  }
  		  	  text+=item2.uri;
			}
  		  }else{
	        if(playlist!=null && playlist.getCurrentIndex()!=-1){
  		  	  text=formatTrackText(playlist.getCurrentItem());
  		    }
  		  }
  		  if(text.length()==0){
  		 	String appName= AppInfo.getAppName(this,appNameResId);
  		  	text=getString(R.string.listening_to,appName);
  		  }
  		  Intent sendIntent=new Intent(Intent.ACTION_SEND);
  		  sendIntent.setType("text/plain");
  		  sendIntent.putExtra(Intent.EXTRA_TEXT, text);
  		  startActivity(sendIntent);
  		  done=true;
		}
        break;

        // done stays false for both shuffle entries, so super also receives them after the mode
        // changes.
        case R.id.shuffle_mode_off:
          setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
          break;

        case R.id.shuffle_mode_on:
          setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
          break;

        case R.id.stop:
          // Stop playing
          if(audioService!=null){
            Intent stopIntent=new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());
            startService(stopIntent);
          }
          done=true;
          break;
      }
	  if(!done){
	    if(super.onOptionsItemSelected(item)){
		  done=true;
		}
	  }
	  return done;
    }

    @Override
    protected void onPause(){
      super.onPause();
      // Save the last track the user looked at in preferences
      savePosition();
	  retainingInstance=false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
	  super.onPrepareDialog(id,dialog);
	  switch(id){
	    case 2:
		  // Each of the five sections is shown only when its text is non-empty. An empty title
		  // falls back to the track_has_no_title string.
		  if(showingTrackInfo && trackInfoView!=null){
			// Assign the current values to the views
		    TextView titleView=(TextView)trackInfoView.findViewById(R.id.title_text);
		    if(titleView!=null){
		      titleView.setText(((trackInfoTitle!=null && trackInfoTitle.length()>0)?
		                         trackInfoTitle:
		                         getString(R.string.track_has_no_title)));
		    }
            final View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine=trackInfoView.findViewById(R.id.artist_line);
			TextView artistView=(TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist!=null && trackInfoArtist.length()>0){
              if(artistHeading!=null){
                artistHeading.setVisibility(View.VISIBLE);
              }
              if(artistLine!=null){
                artistLine.setVisibility(View.VISIBLE);
			  }
		      if(artistView!=null){
		        artistView.setText(trackInfoArtist);
			    artistView.setVisibility(View.VISIBLE);
              }
		    }else{
              if(artistHeading!=null){
                artistHeading.setVisibility(View.GONE);
              }
              if(artistLine!=null){
                artistLine.setVisibility(View.GONE);
			  }
		      if(artistView!=null){
			    artistView.setVisibility(View.GONE);
              }
            }
            final View albumHeading=trackInfoView.findViewById(R.id.album_heading);
            final View albumLine=trackInfoView.findViewById(R.id.album_line);
			TextView albumView=(TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum!=null && trackInfoAlbum.length()>0){
              if(albumHeading!=null){
                albumHeading.setVisibility(View.VISIBLE);
              }
              if(albumLine!=null){
                albumLine.setVisibility(View.VISIBLE);
			  }
		      if(albumView!=null){
		        albumView.setText(trackInfoAlbum);
			    albumView.setVisibility(View.VISIBLE);
              }
		    }else{
              if(albumHeading!=null){
                albumHeading.setVisibility(View.GONE);
              }
              if(albumLine!=null){
                albumLine.setVisibility(View.GONE);
			  }
		      if(albumView!=null){
			    albumView.setVisibility(View.GONE);
              }
            }
            final View yearHeading=trackInfoView.findViewById(R.id.year_heading);
            final View yearLine=trackInfoView.findViewById(R.id.year_line);
			TextView yearView=(TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear!=null && trackInfoYear.length()>0){
              if(yearHeading!=null){
                yearHeading.setVisibility(View.VISIBLE);
              }
              if(yearLine!=null){
                yearLine.setVisibility(View.VISIBLE);
			  }
		      if(yearView!=null){
		        yearView.setText(trackInfoYear);
			    yearView.setVisibility(View.VISIBLE);
              }
		    }else{
              if(yearHeading!=null){
                yearHeading.setVisibility(View.GONE);
              }
              if(yearLine!=null){
                yearLine.setVisibility(View.GONE);
			  }
		      if(yearView!=null){
			    yearView.setVisibility(View.GONE);
              }
            }
            final View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0){
              if(shoutcastHeading!=null){
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if(shoutcastLine!=null){
                shoutcastLine.setVisibility(View.VISIBLE);
			  }
		      if(shoutcastView!=null){
		        shoutcastView.setText(trackInfoShoutcast);
			    shoutcastView.setVisibility(View.VISIBLE);
              }
		    }else{
              if(shoutcastHeading!=null){
                shoutcastHeading.setVisibility(View.GONE);
              }
              if(shoutcastLine!=null){
                shoutcastLine.setVisibility(View.GONE);
			  }
		      if(shoutcastView!=null){
			    shoutcastView.setVisibility(View.GONE);
              }
            }
			final View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine=trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionView=(TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription!=null && trackInfoDescription.length()>0){
              if(descriptionHeading!=null){
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if(descriptionLine!=null){
                descriptionLine.setVisibility(View.VISIBLE);
			  }
		      if(descriptionView!=null){
		        descriptionView.setText(trackInfoDescription);
			    descriptionView.setVisibility(View.VISIBLE);
			    final ScrollView scrollView=
				          (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if(scrollView!=null){
                  // The scroll is posted so it runs after the dialog has laid out the text.
                  scrollView.post(new Runnable(){
	                @Override
	                public void run(){
                      scrollView.scrollTo(0, Radio149528.this.trackInfoScrollY);
		            }
				  });
                }
              }
		    }else{
              if(descriptionHeading!=null){
                descriptionHeading.setVisibility(View.GONE);
              }
              if(descriptionLine!=null){
                descriptionLine.setVisibility(View.GONE);
			  }
		      if(descriptionView!=null){
			    descriptionView.setVisibility(View.GONE);
              }
            }
		  }
		  break;

	    case 3:
    	  final AudioItem item=pendingItem;
    	  if(item!=null){
    	    // A live stream is looked up only if its uri is not the last one that failed.
    	    // Otherwise the dialog shows at once with empty stream info.
    	    if(item.type.isLiveStream()){
		      if(isNewHtml(item.uri)){
                pendingItem=item;
                // Radio149528$15 receives the stream lookup's result for this item.
                StreamInfoTask.DownloadListener2 streamListener=new Radio149528$15(this, item);
                StreamInfoTask streamTask=new StreamInfoTask(streamListener);
    		    metadataTask=streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
              }
			  showTrackInfo(item, ShoutcastInfo.empty());
			  return;
    	    }
            pendingItem=item;
            TrackInfoCallback listener=new Radio149528$16(this, item);
    		// Assets are opened from the playlist folder, if one is set, joined with the item uri.
    		// Example: folder "f" and uri "a.mp3" give "f/a.mp3".
    		if(item.isAsset()){
    		  AssetInfoTask assetTask=new AssetInfoTask(listener);
    		  metadataTask=assetTask;
              try{
              	String taskHtml=item.uri;
              	String folder=playlist != null ? playlist.folder : null;
              	String path=(folder!=null && !"".equals(folder))?folder+"/"+taskHtml:taskHtml;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                return;
              } catch(IOException ioe){
                ioe.printStackTrace();
			    metadataTask=null;
				pendingItem=null;
				if(handler!=null){
				  handler.post(new Runnable(){
		            @Override
		            public void run(){
		              // Show what the item itself tells about the track
				      removeDialog(3);
		              trackInfoTitle=item.title;
		              trackInfoArtist="";
		              trackInfoAlbum="";
		              trackInfoYear="";
		              trackInfoShoutcast="";
		              trackInfoDescription=item.description;
		              trackInfoScrollY=0;
              	      showingTrackInfo=true;
		              showDialog(2);
                    }});
				}
				return;
			  }
			}
            // Items that are neither streams nor assets are looked up from their uri.
            RemoteInfoTask remoteTask=new RemoteInfoTask(listener);
            metadataTask=remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
		  }
		  // No pending item, for example after a cancel, so the spinner is simply removed.
		  if(handler!=null){
			handler.post(new Runnable(){
	          @Override
	          public void run(){
				removeDialog(3);
			  }
            });
		  }
		  break;
	  }
    }
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
	  switch (requestCode){
		case 1:
		  // grantResults can be empty when the request is interrupted, so it is checked before
		  // indexing.
		  if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
    	    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		  }
		  break;
		case 2:
		  if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
    	    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		  }
		  break;
		case 3:
		  if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
    	    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		  }
		  break;
		default:
		  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		  break;
	  }
	  // Cleared after every result, including codes passed to super.
	  pendingRequestCode=-1;
	  pendingTrackIndex=-1;
	}
	@Override
	protected void onRestart(){
	  super.onRestart();
      // Picks up work the manager finished while the activity was stopped. EXPANDED starts a new
      // expansion, and SAVED reloads with a one-day max age.
      if(playlistExpandable){
    	AdManager.resume();
        // If the playlist manager has expanded or saved the playlist meanwhile, pick it up.
        PlaylistStatus status=Radio149528_PlaylistManager.getStatus(this);
        if(status==PlaylistStatus.EXPANDED){
          expandPlaylist();
          return;
        }
        if(status==PlaylistStatus.SAVED){
          long maxAllowableAge=86400000;
          loadPlaylist(maxAllowableAge);
        }
	  }
	}
	@Override
	protected void onRestoreInstanceState(Bundle outState){
	  super.onRestoreInstanceState(outState);
	}
	@Override
	protected void onResume(){
      super.onResume();
	}
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
      // Set here and cleared in onPause.
      retainingInstance=true;
      return super.onRetainCustomNonConfigurationInstance();
    }
	@Override
	public void onSaveInstanceState(Bundle outState){
      super.onSaveInstanceState(outState);
	  if(pendingItem!=null){
        outState.putParcelable("GettingTrackInfo",pendingItem);
	  }
	  outState.putString("LastBad7Html",lastFailedHtml);
	  outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
	  // The scroll offset is read only while dialog 2 is shown. Otherwise no offset is written and
	  // the restore defaults to 0.
	  if(showingTrackInfo && trackInfoView!=null){
	    View trackScrollView=trackInfoView.findViewById(R.id.scrollview);
	    if(trackScrollView!=null){
		  trackInfoScrollY=trackScrollView.getScrollY();
          outState.putInt("TrackInfoScrollY",trackInfoScrollY);
	    }
	  }
	  outState.putString("TrackInfoTitle",trackInfoTitle);
	  outState.putString("TrackInfoAlbum",trackInfoAlbum);
	  outState.putString("TrackInfoArtist",trackInfoArtist);
	  outState.putString("TrackInfoYear",trackInfoYear);
	  outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
	  outState.putString("TrackInfoDescription",trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
      outState.putBoolean("NeedRefreshAction",refreshNeeded);
   	  outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
	  outState.putString("StatusText",statusText);
	}
	@Override
	protected void onStart(){
      super.onStart();
      playerType=PodcastPreferences.getPlayerType(this);
      // The bind uses the START action and player type 3. bindRequested blocks a second bind
      // before onServiceConnected runs.
      if(!serviceBound && !bindRequested){
        bindRequested=true;
        Intent playerIntent=new Intent("com.mivorio.dev535138.app541766.audio.action.START",
                                       null, this, AudioService.class);
		playerIntent.putExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE", 3);
        bindService(playerIntent,playerConnection,Context.BIND_AUTO_CREATE);
      }
      if(!cacheBound){
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only while its field is null. onStop unregisters them and
      // nulls the fields, so repeated starts do not register twice.
      if(audioServiceReceiver==null){
        IntentFilter filter=new IntentFilter("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED");
	    filter.addAction("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED");
	    filter.addAction("com.mivorio.dev535138.app541766.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
	    audioServiceReceiver=new AudioServiceReceiver();
        if(audioServiceReceiver!=null){
	      broadcastManager.registerReceiver(audioServiceReceiver,filter);
        }
      }
      if(setRingtoneReceiver==null){
        IntentFilter filter=new IntentFilter("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev535138.app541766.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
	    setRingtoneReceiver=new SetRingtoneReceiver();
        if(setRingtoneReceiver!=null){
	      broadcastManager.registerReceiver(setRingtoneReceiver,filter);
        }
      }
      if(playlistManagerReceiver==null){
        IntentFilter filter=new IntentFilter("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistManagerReceiver=new PlaylistManagerReceiver();
        if(playlistManagerReceiver!=null){
	      broadcastManager.registerReceiver(playlistManagerReceiver,filter);
        }
      }
      // No effect until the service has connected. onServiceConnected then calls it again.
      syncPlayerUi();
    }
	@Override
	protected void onStop(){
      super.onStop();
      // Expandable lists are saved on stop unless the manager is already saving one.
      if(playlistExpandable && !Radio149528_PlaylistManager.isSaving(this)){
        savePlaylist();
      }
      if(syncTask!=null){
        syncTask.cancel(true);
        syncTask=null;
      }
      // Both bind flags are reset so the next onStart binds again.
      if(serviceBound){
        unbindService(playerConnection);
        serviceBound=false;
        bindRequested=false;
      }
      if(cacheBound){
        unbindService(cacheConnection);
        cacheBound=false;
      }
      if(audioServiceReceiver!=null){
        broadcastManager.unregisterReceiver(audioServiceReceiver);
	    audioServiceReceiver=null;
      }
      if(setRingtoneReceiver!=null){
        broadcastManager.unregisterReceiver(setRingtoneReceiver);
	    setRingtoneReceiver=null;
      }
      if(playlistManagerReceiver!=null){
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
	    playlistManagerReceiver=null;
      }
      // The cached views are dropped, so the next updates look them up afresh.
      trackTitleView=null;
      seekBar=null;
	  hideRefreshAction();
	}
	@Override
	protected void onToolbarSwatchReady(int bodyColor, int textColor){
	  // -1 means the swatch has no body colour, so the controls keep their background.
	  if(bodyColor!=-1){
	    toolbarColor=bodyColor;
        LinearLayout controlLayout=(LinearLayout)findViewById(R.id.music_controls);
	    if(controlLayout!=null){
          controlLayout.setBackgroundColor(toolbarColor);
	    }
	  }

	  // textColor goes straight to applyToolbarTheme, where -1 falls back to the toolbar theme.
	  applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint(){
	}
	@Override
	protected void setContentView(){
   	  setContentView(R.layout.audio_main);
	}

  /**
   * Get notification of successful or failed ringtone sets from the SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(final Context context, final Intent intent){
      String action=intent.getAction();
	  if(!"com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET".equals(action)){
        "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR".equals(action);
      }
	}
  }
  /**
   * Get notification of state changes from the playlist manager
   *
   * After loads or expands, the new playlist is taken from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(final Context context, final Intent intent){
      // updateService is decided against the old list before it is replaced: the service takes the
      // new list if it had none or held the same list.
      String action=intent.getAction();
      boolean updateService=false;
	  if("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
        if(audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist))){
          updateService=true;
        }
		// The loaded list gets repeat OFF and the playback order worked out from the old list or
		// the service before the swap.
		Playlist.RepeatMode rem=Playlist.RepeatMode.OFF;
		Playlist.PlaybackOrder order=getPlaylistMode();
	    Playlist localList= Radio149528_PlaylistManager.getCurrentPlaylist();
		if(localList!=null){
		  playlist=localList;
	      playlist.repeatMode=rem;
	      playlist.playbackOrder=order;
	      // The service's index and state are brought over first, then the view is refreshed, and
	      // then the reconciled list is saved back.
	      syncServicePlaylist(playlist);
	      refreshPlaylistView();
          savePlaylist();
	      if(updateService){
	        // Use the playlist we loaded to refresh the tracks in the service.
		    audioService.setPlaylist(playlist);
		    audioService.playerType=3;
		  }
		  syncPlayerUi();
	      // Restarts the blink when the service is paused on this list.
	      if(audioService!=null && isPlayingThisPlaylist()
	         && audioService.getPlaybackState()==AudioService.PlaybackState.Paused){
            if(blinker!=null){
              blinker.start();
			}
          }
        }
        return;
	  }
	  if("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
		// Nothing to load, so expand the playlist
		expandPlaylist();
		return;
	  }
	  if("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
        if(audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist))){
          updateService=true;
        }
		Playlist.RepeatMode rem=Playlist.RepeatMode.OFF;
		Playlist.PlaybackOrder order=getPlaylistMode();
	    Playlist localList= Radio149528_PlaylistManager.getCurrentPlaylist();
		if(localList!=null){
		  playlist=localList;
	      playlist.repeatMode=rem;
	      playlist.playbackOrder=order;
	      syncServicePlaylist(playlist);
	      refreshPlaylistView();
	      // No save here, because the expand request asked the manager to save after expanding.
	      if(updateService){
		    audioService.setPlaylist(playlist);
		    audioService.playerType=3;
      	  }
        }
		hideRefreshAction();
		return;
	  }
	  // Of the error statuses, only ERROR_EXPANDING has an effect: it stops the refresh animation.
	  if(!"com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	     && "com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.broadcast.ERROR".equals(action)){
		String statusString=intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS");
        if(statusString!=null){
          PlaylistStatus status=PlaylistStatus.valueOf(statusString);
          switch(status){
            case ERROR_SAVING:
            case ERROR_LOADING:
  			  break;

	        case ERROR_EXPANDING:
			  hideRefreshAction();
			  break;

			default:
			  break;
		  }
		}
	  }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(final Context context, final Intent intent){
	}
  }
  public class AudioServiceReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, final Intent intent){
      String action=intent.getAction();
	  // If the service isn't playing our playlist, don't handle it.
	  if(!isPlayingThisPlaylist()){
		return;
      }
      if("com.mivorio.dev535138.app541766.broadcast.STATE_CHANGED".equals(action)){
        String stateName=intent.getStringExtra("com.mivorio.dev535138.app541766.extra.STATE");
        intent.getIntExtra("com.mivorio.dev535138.app541766.extra.PLAYER_TYPE",0);
        // The STATE extra holds a PlaybackState name and is converted back with valueOf.
        AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(stateName);
        switch(state){
          // A new source is starting: the title is updated, pause is shown and the blink stops.
          case Preparing:
            if(audioService!=null){
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            if(blinker!=null && currentTimeView!=null){
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
			// A new source is starting, so reset the seekbar and position
			if(seekBar!=null){
              seekBar.setProgress(0);
			}
            setTimeText("0:00");
            break;
          case Stopped:
            if(seekBar==null){
              seekBar=(SeekBar)findViewById(R.id.seekbar);
            }
            if(seekBar!=null){
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updateControls(false);
			if(blinker!=null && currentTimeView!=null){
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
			}
            // Blanks the title after a stop, unless it already shows no_track.
            if(statusText!=null && !statusText.equals(getString(R.string.no_track))){
              setTrackTitle("");
            }
            break;
          // syncPlayerUi restarts progressUpdater, which had stopped posting itself during the
          // pause.
          case Playing:
			// Playing can happen when a new track is started or when a track is resumed
            syncPlayerUi();
            updateControls(true);
			if(blinker!=null && currentTimeView!=null){
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updateControls(false);
			if(blinker!=null){
              blinker.start();
			}
            break;
          default:
            break;
        }
        // Redrawn after every state change so the rows show the new play state.
        RecyclerView.Adapter adapter=playlistView.getAdapter();
        if(adapter!=null){
          adapter.notifyDataSetChanged();
        }
      }else if("com.mivorio.dev535138.app541766.broadcast.POSITION_CHANGED".equals(action)){
        if(seekBar!=null){
		  int position=intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION",0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
		}else{
		  int position=intent.getIntExtra("com.mivorio.dev535138.app541766.extra.SEEK_POSITION",0);
          setTimeText(TimeFormatter.format(position));
        }
      }else if("com.mivorio.dev535138.app541766.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
        String text=intent.getStringExtra("com.mivorio.dev535138.app541766.extra.NOW_PLAYING_TEXT");
		// An empty text becomes no_track. A non-empty text that arrives while stopped is blanked
		// unless the title already reads no_track.
		if(text==null || text.length()==0){
		  text=getString(R.string.no_track);
		}else if(audioService!=null && audioService.getPlaybackState()==AudioService.PlaybackState.Stopped &&
		         statusText!=null && !(statusText.equals(getString(R.string.no_track)))){
		  text="";
        }
  	    setTrackTitle(text);
      }else if("com.mivorio.dev535138.app541766.broadcast.TRACK_CHANGED".equals(action)){
        // Nothing to do for a track change
      }else if("com.mivorio.dev535138.app541766.broadcast.ERROR".equals(action)){
        String text=intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE");
		if(text!=null){
  		  setTrackTitle(text);
		}
      }
	}
  }

  /**
   * Runs off the main thread and reads the activity's playlist and services through the activity
   * field. It returns whether any row's cache state changed.
   */
  final class CacheSyncTask extends AsyncTask<Object,Object,Boolean>{
    Radio149528 activity;
    /**
	 * Compare what the cache service reports with the state of the tracks in the playlist
	 *
	 * @return True if the list needs to be redrawn, else false.
	 */
	@Override
	protected Boolean doInBackground(Object... s){
      boolean needsRefresh=false;
	  Playlist localList=activity.playlist;
	  if(localList!=null && activity.audioCacheService!=null){
		boolean ableToDownload=NetworkState.isConnected();
		AudioService audioService = activity.audioService;
		if(audioService!=null){
		  // This works out once whether the service is on this list. The current item is
		  // AudioItem.empty() otherwise, so no row counts as current.
		  boolean playingThisPlaylist=activity.playlist.isSamePlaylist(audioService.getPlaylist());
		  AudioItem currentItem=playingThisPlaylist?audioService.getCurrentItem():AudioItem.empty();
		  int size=activity.playlist.size();
		  // The loop also checks isCancelled, so onStop's cancel ends it between rows.
		  for(int i=0;i<size && !isCancelled();i++){
    	    AudioItem playlistItem=activity.playlist.getItem(i);
    	    if(playlistItem!=null){
		        String key=playlistItem.uri;
			    boolean isCurrentItem=playlistItem.isSameAs(currentItem);
		        if(activity.audioCacheService.hasItem(key)){
		          CacheItem item= activity.audioCacheService.getCacheItem(key);
				  // If the item is supposed to be retained, make sure the file exists.
				  if(item.retained){
				    boolean shouldBeKept=activity.audioCacheService!=null &&
				                         (item.fileName!=null && item.fileName.length()>0);
				    if(shouldBeKept){
					  File retainedFile=new File(activity.audioCacheService.getFilePath(item.fileName));
					  shouldBeKept=retainedFile.exists();
					}
					if(!shouldBeKept){
					  // The file should be kept but isn't.  Clear it.
					  activity.audioCacheService.setItemRetained(key, false);
					  needsRefresh=true;
					}
				  }else if(item.state==CacheItem.CacheState.DOWNLOADED){
                    boolean shouldBeKept=activity.audioCacheService!=null &&
                                         (item.fileName!=null && item.fileName.length()>0);
					if(shouldBeKept){
	                  File retainedFile=new File(activity.audioCacheService.getFilePath(item.fileName));
	                  shouldBeKept=retainedFile.exists();
	                }
					if(shouldBeKept){
					  activity.audioCacheService.setItemRetained(key, true);
					}else{
					  activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
					}
					needsRefresh=true;
				  }
				  CacheItem.CacheState state=item.state;
				  // With a network, a queued downloadable non-stream item gets its download
				  // requested again.
				  if(ableToDownload && state==CacheItem.CacheState.QUEUED){
				    // Make sure a queued item is being downloaded
			        if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()){
					  activity.audioCacheService.download(playlistItem.uri);
					}
				  }else if((state==CacheItem.CacheState.PLAYING ||
					        state==CacheItem.CacheState.STREAMING) &&
				           (!playingThisPlaylist || !(isCurrentItem))){
          		    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
				    needsRefresh=true;
				  }
				}
		        // The current row is marked STREAMING or PLAYING while playing, or PAUSED while
		        // paused. A stopped service leaves its entry as it is.
		        if(playingThisPlaylist && isCurrentItem){
		          if(audioService.isPlaying()){
		            if(audioService.isStreaming()){
		          	  activity.audioCacheService.setItemStatus(key,
		          		                             CacheItem.CacheState.STREAMING);
		          	  needsRefresh=true;
		          	}else{
                      activity.audioCacheService.setItemStatus(key,
                                                         CacheItem.CacheState.PLAYING);
                      needsRefresh=true;
                    }
                  }else if(audioService.isPaused()){
                    activity.audioCacheService.setItemStatus(key,
                                                       CacheItem.CacheState.PAUSED);
					needsRefresh=true;
                  }
		        }
			}
          }
		}else{
		  // The player is not running; only check the retained and downloaded files.
	      int size=activity.playlist.size();
		  for(int i=0;i<size && !isCancelled();i++){
    	    AudioItem playlistItem=activity.playlist.getItem(i);
    	    if(playlistItem!=null){
		        String key=playlistItem.uri;
		        if(activity.audioCacheService.hasItem(key)){
		          CacheItem item= activity.audioCacheService.getCacheItem(key);
				  if(item.retained){
				    boolean shouldBeKept=activity.audioCacheService!=null &&
				                         (item.fileName!=null && item.fileName.length()>0);
				    if(shouldBeKept){
					  File retainedFile=new File(activity.audioCacheService.getFilePath(item.fileName));
					  shouldBeKept=retainedFile.exists();
					}
					if(!shouldBeKept){
					  // The file should be kept but isn't.  Clear it.
					  activity.audioCacheService.setItemRetained(key, false);
					  needsRefresh=true;
					}
				  }else{
		            if(item.state==CacheItem.CacheState.DOWNLOADED){
                      boolean shouldBeKept=
					              activity.audioCacheService!=null &&
                                  (item.fileName!=null && item.fileName.length()>0);
					  if(shouldBeKept){
	                    File retainedFile=new File(activity.audioCacheService.getFilePath(item.fileName));
	                    shouldBeKept=retainedFile.exists();
					  }
					  if(shouldBeKept){
					    activity.audioCacheService.setItemRetained(key, true);
					  }else{
						activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
					  }
					  needsRefresh=true;
				    }
				  }
				}
			}
		  }
		}
	  }
      return new Boolean(needsRefresh);
    }
	@Override
	protected void onCancelled(){
	}
	/**
	 * Redraw the list if the sync changed anything.
	 *
	 * @param result True if the list needs to be redrawn.
	 */
	@Override
	protected void onPostExecute(Boolean result){
      // Redraws only when the task was not cancelled, something changed and the list view exists.
      if(!isCancelled() && result.booleanValue() && activity.playlistView!=null){
        PlaylistAdapter playlistAdapter=
                        (PlaylistAdapter)activity.playlistView.getAdapter();
        if(playlistAdapter!=null){
          playlistAdapter.notifyDataSetChanged();
        }
      }
	}
  }
}
