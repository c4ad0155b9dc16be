/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records its progress in a volatile
 * status field and also writes it to private SharedPreferences under "STATUS", so the static
 * isLoading, isSaving and getStatus helpers can read it from any context without a service
 * instance. A loaded or expanded playlist is kept in a static field, so an EXPAND or SAVE request
 * works on what an earlier LOAD produced. A CANCEL request is handled on the main thread in
 * onStartCommand, which flags the service and cancels the current loader or expander;
 * onHandleIntent checks those flags after loading and after expanding.
 */
package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio149546_PlaylistManager extends IntentService {	
	
	/**
	 * Created in onCreate, so every method that broadcasts relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;	
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread; broadcastError reports its current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the main thread cancels it in onStartCommand and onDestroy while the worker
	 * thread is using it; loads and saves both replace it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, by a CANCEL intent in onStartCommand, and read by onHandleIntent
	 * before and after the work.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the static getter and setter can reach it and a later EXPAND or SAVE intent sees
	 * the playlist an earlier LOAD stored.
	 */
	private static Playlist currentPlaylist;

    /**
     * Private preferences file whose only key here is "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149546.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";   
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Every broadcast action below starts with this prefix.
	 */
	protected static final String BROADCAST_POST_FFIX = getActionPrefix() + "broadcast.";
	protected static final String BROADCAST_ERROR = BROADCAST_POST_FFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_POST_FFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_POST_FFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_POST_FFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_POST_FFIX + "PLAYLIST_EXPANDED";	

    /**
     * Returns the playlist only when loading succeeded, was not cancelled and is fresh enough. In
     * every other case it returns null and leaves a status behind: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load that did not fail sets no status here and is left for
     * onHandleIntent to detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	playlistLoader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
		if(playlistLoader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Taken before load runs, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){//not cancelled
					long lastUpdateTimeMillis = playlistLoader.timestamp;
					long playlistAgeMillisecs = now - lastUpdateTimeMillis;
			    	// A maxAgeMillisecs of zero or less turns the age check off. For example, with
			    	// the one-day default of 86400000, a timestamp two hours old gives an age of
			    	// 7200000 and is FRESH. A timestamp that lies after now gives a negative age
			    	// and is STALE.
			    	if(maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {					
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the fresh playlist before onHandleIntent stores it
						// statically and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
			    	else {
			    		setStatus(PlaylistStatus.STALE);
			    	}
				}
				else if(playlistLoader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException fnfE) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException ioE) {
				ioE.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} 
			// Applied once after the try, so each failure path leaves exactly one status.
			if(errorStatus != null) {
				setStatus(errorStatus);
			}
		}		
		return playlist;
    }
    
    /**
     * A max age of 0 accepts a saved playlist of any age; an intent without this extra falls back
     * to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio149546_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * Reads the persisted status, so it works from any component holding a context.
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isSaving(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * setStatus stores status.name(), so valueOf maps the stored string back to the same constant;
     * with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status;
    	SharedPreferences prefs = 
    			ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));    
    	}
    	else {
    		status = PlaylistStatus.UNKNOWN;
    	}
    	return status;
    }

    /**
     * Used by the static field initializers above, so it must not depend on any instance state.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev535138.app541766.Radio149546.PlaylistManager.";
    }

    public Radio149546_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio149546_PlaylistManager.class.getSimpleName());
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. A successful write broadcasts PLAYLIST_SAVED and returns early, so the
     * error tail below runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so a CANCEL or onDestroy now acts on this saver;
			// onDestroy leaves it running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);					
			if(playlistLoader == null) {
				return;
			}			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//broadcast playlist saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);			
				return;//success
			}		
			catch (IOException ioE) {
				ioE.printStackTrace();
			} 
		}		
    	// Reached on invalid input or after an IOException from save.
    	setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);    	
    }
    
    /**
     * commit() writes synchronously, so the new status is in preferences before any later static
     * getStatus call reads it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = 
    			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if(prefsEditor != null) {
    			prefsEditor.putString("STATUS", status.name()).commit();
    		}
    	}
    }
    
    /**
     * EXTRA_STATUS comes from the current status field, so each caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {//one or both may be null
    	//broadcast error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();    	
    	broadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		String action = intent.getAction();
    		if(ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if(playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			};
    			if(playlistExpander != null) {
    				playlistExpander.cancel();    				
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {    	
    	if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && 
            		(playlistLoader.isPending() || playlistLoader.isRunning())) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	}
    	if(playlistExpander != null &&
    			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();			
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {      
            	//Load playlist
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; it applies only when the extra is
                // absent.
                long maxAgeMillisecs = 
                		intent.getLongExtra(
                				EXTRA_MAX_AGE_MILLISECS, 
                				86400000L); // one day
            	if(filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist =
            			loadPlaylist(filename, maxAgeMillisecs);
            	// Checks the service flag and both workers, because a CANCEL may have reached
            	// either one.
            	if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
            			(playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);            		
            		broadcastError(filename, null);
            		return;
            	}
            	// EXTRA_STATUS carries the status loadPlaylist left, such as STALE or NOT_FOUND,
            	// so receivers can tell why nothing loaded.
            	if(playlist == null) {
                	//broadcast playlist not loaded
        			Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcast.putExtra(EXTRA_STATUS, status.name());
        			broadcast.putExtra(EXTRA_FILENAME, filename);		
        			broadcastManager.sendBroadcast(broadcast);
        			return;
            	}
            	if(playlist != null) {
            		// Stored before the broadcast, so a receiver calling getCurrentPlaylist gets
            		// the new playlist.
            		currentPlaylist = playlist;
                	//broadcast playlist loaded
        			Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcast.putExtra(EXTRA_FILENAME, filename);
        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcastManager.sendBroadcast(broadcast);
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	// Expand loaded playlist            	
            	setStatus(PlaylistStatus.EXPANDING);
            	Resources res;
            	// This local copy shadows the static field, so the rest of this branch works on a
            	// single snapshot.
            	Playlist currentPlaylist = Radio149546_PlaylistManager.currentPlaylist;            
                if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            		return;            		
            	}
            	String currentPlaylistId = currentPlaylist.id;
            	// All four array resource IDs must be supplied; a missing extra reads as 0, which
            	// getStringArray does not accept as a resource ID.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off even when the flag is set.
            	boolean saveAfterExpanding =             			
            			!"".equals(filename)
            					&& 
	        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
            	if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylist.id);
            		return;
            	}
            	else if((res = getResources()) != null) {
	            	// The expander starts with the current playlist's id and metadata, and takes
	            	// its tracks from the four string-array resources.
	            	playlistExpander = 
	            			new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);            	
	            	if(playlistExpander != null) {
		            	//Expand items
		            	String[] files = res.getStringArray(filesResId),
		            			titles = res.getStringArray(titlesResId),
		            			descriptions = res.getStringArray(descriptionsResId),
		            			trackTypes = res.getStringArray(trackTypesResId);
		            	playlistExpander.author = currentPlaylist.author;
		            	playlistExpander.title = currentPlaylist.title;
		            	playlistExpander.imageUrl = currentPlaylist.imageUrl;            	
		            	playlistExpander.description = currentPlaylist.description;
		            	playlistExpander.path = currentPlaylist.folder;
		            	expandedPlaylist = 
		            			playlistExpander.
		            			addTracks(files, titles, descriptions, trackTypes).build();
	            	}
            	}
            	// Checked after building, because a CANCEL can arrive while addTracks runs.
            	if(playlistExpander != null && playlistExpander.isCancelled()) {//cancelled
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, currentPlaylistId);
            		return;            		
            	}
            	if(expandedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, currentPlaylistId);
            		return;
            	}
    			//save and/or broadcast expanded playlist
            	setStatus(PlaylistStatus.EXPANDED);        		
            	// Receives the expanded playlist; the static field switches to the
            	// expanded playlist just below.
            	AudioService.onPlaylistExpanded(expandedPlaylist);
            	if(expandedPlaylist != null) {
                	//broadcast expanded playlist
        			Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			Radio149546_PlaylistManager.currentPlaylist = expandedPlaylist;
        			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);        			
        			broadcastManager.sendBroadcast(broadcast);
            	}
            	// Runs after the broadcast; savePlaylist then moves the status to SAVING and ends
            	// at SAVED or ERROR_SAVING.
            	if(saveAfterExpanding) {
            		savePlaylist(expandedPlaylist, filename);            		
        		}
            }
            else if(ACTION_SAVE.equals(action)) {
            	// Saves the static playlist from an earlier load or expand; if it is null,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);            	
            }
            else if(ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
}
