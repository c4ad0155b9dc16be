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
 * Loads, expands and saves playlists in an IntentService, using the
 * {@link com.mivorio.dev535138.app541766.Playlist.PlaylistLoader} and
 * {@link com.mivorio.dev535138.app541766.Playlist.PlaylistExpander} classes to do the
 * work.
 */
public class Radio149512_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the loaded playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a cancel intent and checked on the worker thread; nothing shown
	 * resets it, so it lasts for this instance.
	 */
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Action names.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.action.CANCEL";

	/**
	 * Intent extra names.
	 */	
    public static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Intents broadcast to report actions
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.broadcast.ERROR";

    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it, while other
     * components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String	SHARED_PREFS		= "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager";

    public static final String	PREF_STATUS			= "STATUS";

    public Radio149512_PlaylistManager() {
        super("Radio149512_PlaylistManager");
    }
    
    /**
     * Creates an intent that makes this service load the given playlist file,
     * with no limit on the age of the saved data.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
    			Radio149512_PlaylistManager.class); 
        intent.putExtra(Radio149512_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so any saved copy is accepted.
        intent.putExtra(Radio149512_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * This method loads the playlist from the given file by using
     * the {@link com.mivorio.dev535138.app541766.Playlist.PlaylistLoader}.
     * Returns null if the playlist is stale, missing or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
			try {
				// Save the start time
				long startTime = System.currentTimeMillis();
				
				// Start loading the playlist from the filename
				playlistLoader.load(this, filename);
				
				// A cancelled load returns null without touching the status, so the caller's
				// LOADING value stays in place; a failed load reports ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Work out how recent the data was
					long elapsedTime = startTime - playlistLoader.timestamp;
																			
					// Example: maxAge 86,400,000 and a file modified two hours earlier give
					// elapsedTime 7,200,000, which is fresh.
					if (maxAgeMilliseconds <= 0 ||
						(!(elapsedTime < 0) && !(elapsedTime > maxAgeMilliseconds))) {
	
						// Get the resulting Playlist
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// The playlist file is not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// reversing the order would not compile.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
    }
    
    /**
     * Get the last status saved in shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREF_STATUS)) {
    			// valueOf throws IllegalArgumentException if the stored string is not the name of
    			// a current PlaylistStatus constant.
    			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;    	
    }
    
    /**
     * Get the prefix of this service's action names.
     */
    public static String getActionPrefix() {
    	// Matches the ACTION_ and BROADCAST_ names; the EXTRA_ names use a different prefix.
    	return "com.mivorio.dev535138.app541766.Radio149512.PlaylistManager.";
    }
	
    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * This method saves the given playlist to the given file without blocking the UI thread.
     * Saving is done by the {@link com.mivorio.dev535138.app541766.Playlist.PlaylistLoader}.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// If no filename, don't continue    	
    	if (playlist != null && filename != null && !"".equals(filename)) {
			// A null playlist, null filename or empty filename skips this block and ends with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
	    	
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// Save to filename
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		    		
		    		Intent intent = new Intent();
		    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(intent);
		            return;
	
				} catch (IOException e) {
					// An IOException falls through to the ERROR_SAVING status and error broadcast
					// below.
					e.printStackTrace();
				}
			} else {
				return;
			}
    	}
    	
    	// Broadcast the error to the front-end
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);	
    }
    
    /**
     * Saves the latest load or save status in shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// commit() writes synchronously, so a receiver calling getStatus after the broadcast sees
    	// this value.
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString(PREF_STATUS, newStatus.name());
    			edit.commit();
    		}
    	}
    }
    
    /**
     * Broadcasts an error, including the latest status value.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the most recent status, so callers call setStatus before broadcasting an error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);    	
    }

    /**
     * Can be called from other components, to retrieve the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the currently loaded playlist is being expanded
     * 
     * @param context context where the previous loads/saves occurred
     * @return true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
    	// These checks read the persisted status, so they reflect the last state written by any
    	// instance, even one that has stopped.
    	return (getStatus(context) == PlaylistStatus.EXPANDING);    	
    }
    
    /**
     * Checks if the currently loaded playlist is being loaded or expanded
     * 
     * @param context context where the previous loads/saves occurred
     * @return true if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Checks if the currently loaded playlist is being saved or expanded
     * 
     * @param context context where the previous loads/saves occurred
     * @return true if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Every broadcast uses this manager, so it has to exist before onHandleIntent runs.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels any loading or expanding that is still running.
     */
    @Override
    public void onDestroy() {
    	// Don't interrupt saving
    	if ((status != PlaylistStatus.SAVING)	&&
    		(playlistLoader != null)			&&
    		(playlistLoader.isRunning() || playlistLoader.isPending())) {
   			// Only stops a loader that checks its state; saving is left alone.
   			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (playlistExpander != null) {
    		if (playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}    		
    		else if (playlistExpander.isPending()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }
 
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs intents one at a time, in order, on a single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
     
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	 // Persisted before loading so isLoadingOrExpanding reports true while the file is
            	 // read.
            	 setStatus(PlaylistStatus.LOADING);
    
                 final String filename = intent.getStringExtra(EXTRA_FILENAME);
                 // The default applies only when the extra is absent: 1000 * 60 * 60 * 24 =
                 // 86,400,000 ms, one day, which fits in an int.
                 final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
                 
                 if (filename != null && !"".equals(filename)) {
                	 Playlist playlist = loadPlaylist(filename, maxAge);
                	 
                	 // Checked after loading, so a cancel that arrives during the load reports
                	 // CANCELLED_LOADING even if a playlist was read.
                	 if (cancelRequested || 
                			(	(playlistLoader != null) &&
                				(playlistLoader.isCancelled())) ||
                			(	(playlistExpander != null) &&
                				(playlistExpander.isCancelled()))) {
             			setStatus(PlaylistStatus.CANCELLED_LOADING);
             			broadcastError(filename, null);             			
             			return;
             		} 
                	 
                	 if (playlist != null) {
                    	 if (playlist != null) {   
                         	Intent resultIntent = new Intent();
                         	resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                             resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                             // Store the new playlist as the current one
                             setCurrentPlaylist(playlist);
                             resultIntent.putExtra(EXTRA_FILENAME, filename);
                             resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                             broadcastManager.sendBroadcast(resultIntent);
                    	 }
                    	 return;
                     }
                 
                	// Sent when loadPlaylist returns null; the status explains why, for example
                	// STALE, NOT_FOUND or ERROR_LOADING.
                	Intent resultIntent = new Intent();
                	resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                 }

                 // A null or empty filename never reaches the loader.
                 setStatus(PlaylistStatus.ERROR_LOADING);
                 broadcastError(filename, null);
                 return;
                 
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
           	 	Playlist playlist = null;
           	 	
           	 	// Expanding needs a playlist that was already loaded or set; without one it ends
           	 	// with ERROR_EXPANDING and no playlist id.
           	 	if (currentPlaylist != null) {
           	 		String playlistId = currentPlaylist.id;
           	 		// A missing extra gives resource id 0, and getStringArray(0) throws
           	 		// Resources.NotFoundException.
           	 		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
           	 		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
           	 		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
           	 		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename still passes this test, so the save is attempted and
                	// savePlaylist reports ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename)
                			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	if (cancelRequested) {
                 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                 		broadcastError(null, currentPlaylist.id);            		
                 		playlist = null;
                 		return;
                		
                	} else if (currentPlaylist != null) {    
                		Resources res = getResources();
                		if (res != null) {
                			playlistExpander = new Playlist.PlaylistExpander(
                					currentPlaylist.id, currentPlaylist.title);
                			if (playlistExpander != null) {
	                			String[] files = res.getStringArray(filesResId);
	                			String[] titles = res.getStringArray(titlesResId);
	                			String[] descriptions = res.getStringArray(descriptionsResId);
	                			String[] trackTypes = res.getStringArray(trackTypesResId);
	                			playlistExpander.description = currentPlaylist.description;
	                			playlistExpander.imageUrl = currentPlaylist.imageUrl;
	                			playlistExpander.author = currentPlaylist.author;
	                			playlistExpander.link = currentPlaylist.link;
	                			playlistExpander.path = currentPlaylist.folder;
	                			playlist = 
	                					playlistExpander.addTracks(
	                							files, titles, descriptions, trackTypes).build();
                			}
                		}
                	}
                	
                	// Check for cancellation
               		if (playlistExpander != null &&						
               			playlistExpander.isCancelled()) {
                 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                 		// Uses the id captured before expanding, which is also the id the expanded
                 		// playlist is built with.
                 		broadcastError(null, playlistId);            		
               			return;
               		}

                	if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// Runs before setCurrentPlaylist below, so AudioService is given the
                		// newly expanded playlist directly.
                		AudioService.onPlaylistExpanded(playlist);
                		
                    	if (playlist != null) {   
	                       	Intent resultIntent = new Intent();
	                       	resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Store the new playlist as the current one
	                        setCurrentPlaylist(playlist);
	                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(resultIntent);
                    	}
                    	
                       	// Saving comes after the EXPANDED broadcast, so the status moves on to
                       	// SAVING and then SAVED or ERROR_SAVING.
                       	if (saveAfterExpanding) {
                    		savePlaylist(playlist, filename);
                    	}
                    	return;
                	}

                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
           	 	}
           	 	
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);            		
        		return;
    	
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
           	 	// If no playlist is current, savePlaylist reports ERROR_SAVING.
           	 	Playlist playlist = getCurrentPlaylist();                    	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            	savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
    
    /** Handles cancel requests straight away, before any queued intents are processed. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
   	    // A null intent is passed on so IntentService can deliver it; onHandleIntent ignores null.
   	    if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
        final String action = intent.getAction();

        // Handled here on the main thread as soon as the intent arrives, not after the queued work
        // ahead of it on the worker thread.
        if (ACTION_CANCEL.equals(action)) {
        	// Stop the loader or expander explicitly.
        	cancelRequested = true;
			// Setting the loader state to cancelled stops the loading
        	if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
            // Stopping the service also runs onDestroy, which repeats the cancellation on any
            // loader or expander still active.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
