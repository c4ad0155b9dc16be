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

/** Separate service for loading, expanding and saving playlists in the 
 * background.
 */
public class Radio149525_PlaylistManager extends IntentService {
	
	/**
	 * IntentService needs a public no-argument constructor so the system can create it; the name
	 * given here labels the worker thread.
	 */
	public Radio149525_PlaylistManager() {
		super("Radio149525_PlaylistManager");
	}

	// Playlist being handled
	private static Playlist  currentPlaylist; 
	
	// Status of loading/expansion process.  Used to detect jobs in progress when
	// onDestroy() is called
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Loader and expander objects for working with playlists
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
    /**
     * Set only when a CANCEL intent reaches onStartCommand on the main thread, and read by the
     * worker thread, so it must be volatile. Nothing here sets it back to false, so later LOAD or
     * EXPAND intents handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

	
	public static String getActionPrefix() {
		// Action prefix for playlist manager actions
		return "com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.";
	}
	
	
	/**
	 * Receivers learn which stage failed from the STATUS extra, so set the status before calling
	 * this. The file name and playlist ID extras are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Send error message to broadcast receiver about loading, expanding, or saving errors
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
		};
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		};
		broadcaster.sendBroadcast(intent);
	}
	
    
    /**
     * A maxAge of zero or less turns the age check off. Returns null when the file is stale,
     * missing or unreadable, or when the load was cancelled or failed; the stored status tells
     * these apart. After a cancel without an exception, the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
		// Load the playlist

    	Playlist plist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	// Load the playlist from file
	    	try {
	    		// Get current time
	    		long beginTime = System.currentTimeMillis();
	    		// Load the specified playlist
	    		loader.load(this, fileName);
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			// Check if the playlist is too old
	    			long loadTime = loader.timestamp;
	    	    	// Age is measured from when this load began. A timestamp in the future gives a
	    	    	// negative difference and also counts as stale. With maxAge 86400000, a file
	    	    	// stamped 25 hours earlier is stale and one stamped 1 hour earlier passes.
	    	    	long diffTime = beginTime - loadTime;
	    			if ((maxAge > 0) && 
	    				((diffTime < 0) || (diffTime > maxAge))) {
	    				// Too old, abort
	    				setStatus(PlaylistStatus.STALE);
	    				return null;
	    			};
	    			// OK, parse
	    		    plist = loader.createPlaylist(this);
	    		    // FRESH is stored before AudioService is handed the playlist.
	    		    setStatus(PlaylistStatus.FRESH);
	    		    
	    		    // Pass the loaded playlist to the audio service
	    		    AudioService.onPlaylistLoaded(plist);
	    		} else if (loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		};
	    	} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);    		
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			};
    	};
		return plist;
	}

	
	/**
	 * Ends either in SAVED with a PLAYLIST_SAVED intent or in ERROR_SAVING with an error intent.
	 */
	private void
    savePlaylist(
    	Playlist plist, 
    	String fileName) {
		// Save the playlist

    	if ((plist == null) || (fileName == null) || "".equals(fileName)) {
    		// Can't save invalid playlist, or into invalid file
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	};
    	setStatus(PlaylistStatus.SAVING);
    	// Create a loader object because PlaylistLoader provides saving also
    	loader = new Playlist.PlaylistLoader(plist);
    	if (loader != null) {
	    	// Save the playlist to file
	    	try {
	    		// Save the specified playlist
	    		loader.save(this, fileName);
	    		setStatus(PlaylistStatus.SAVED);
	    			
	    	    // Let recipients know that playlist was saved
	    	    Intent intent = new Intent();
	    	    intent.setAction(
	    	    		"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
	    		broadcaster.sendBroadcast(intent);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	};

    	} else {
    		// Can't save data
    		return;
	    };
    	// Reached only when save() threw an IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }
	
	
	/**
	 * The status is copied into shared preferences so the static getters can read it from any
	 * context, even when no instance of this service exists. commit() writes synchronously, so a
	 * read made right afterwards sees the new value. Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		// Set the progress
		this.status = status;
		
		// Store in preferences too
		SharedPreferences prefs = 
				getSharedPreferences(
						"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager", 
						0);
		
		if (prefs != null)  {
			// Shared preferences exists
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Can edit settings
				editor.putString(
						"STATUS", 
						status.name());
				editor.commit();
			};
		};
	}
	
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf() throws IllegalArgumentException if the
	 * stored name no longer matches a PlaylistStatus constant.
	 */
	static PlaylistStatus 
	getStatus(ContextWrapper context) {
		// Get the status from shared preferences

		// Default status is unknown
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Load from preferences
		SharedPreferences prefs = 
				context.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149525.PlaylistManager", 
										MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// Get status name and convert to enum
			String  statusName = prefs.getString(
									"STATUS", 
									PlaylistStatus.UNKNOWN.name());
			// Renaming or removing an enum constant makes values already stored under the old name
			// fail here.
			status = PlaylistStatus.valueOf(statusName);	
		};
		return status;
	}
	
	
	// Static helper methods for this static class
	
	static Intent createLoadIntent(Context context, String filename) {
		// Generate intent for starting object
		Intent intent = new Intent("com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.action.LOAD", null, 
				context, Radio149525_PlaylistManager.class);
		// The file name may be null; the LOAD handler then reports ERROR_LOADING.
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
		// Load playlist whatever its age
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * This playlist is shared by every instance. Successful LOAD and EXPAND runs set it, and
	 * EXPAND and SAVE read it.
	 */
	static Playlist getPlaylist() {
		// Get the playlist
		
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist plist) {
		// Explicitly set the playlist currently in use
		
		currentPlaylist = plist;
	}

	/**
	 * Expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status) || 
	        (PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == 
				getStatus(context);
	}
	
	static boolean isSaving(ContextWrapper context) {
		// Is playlist saving in progress
		
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status) || 
				(PlaylistStatus.EXPANDING == status);
	}
	
	
	@Override
	public void
	onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING the loader is not marked cancelled, so a save already in progress
	 * is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING 
				&& loader != null) {
			if (loader.isPending() || loader.isRunning()) {
	        	// Loading is still running, cancel it
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			};
		};
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Expansion is still running
					expander.cancel();
			};
		};
		super.onDestroy();
	}
	
	
	private void
	cancelLoadOrExpansion() {
		// Cancel anything that is running
		
		// Set cancel flag for long-running playlist operations
		cancelled = true;
		// Clean up
         if (loader != null) {
        	 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (expander != null) {
        	 expander.cancel();
         }

         // Stop service
         stopSelf();
	}


	/**
	 * IntentService handles intents one at a time on a single worker thread. CANCEL therefore
	 * takes effect in onStartCommand; queued here, it would only run after the job it is meant to
	 * stop.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle the requested action on the worker thread
		if (intent != null) {
			final String actionLoad = 
					"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.action.LOAD";
			final String actionExpand = 
					"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.action.EXPAND";
			final String actionSave = 
					"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.action.SAVE";
			final String actionCancel = 
					"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.action.CANCEL";
			
			final String action = intent.getAction();
			
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = 
						intent.getStringExtra(
								"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is 86400000 ms, which is 24 hours.
				// createLoadIntent passes 0 to turn the check off.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					// No file name, abort
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				};
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
		        // A cancel discards even a playlist that loaded in full: the static playlist is
		        // left unchanged and CANCELLED_LOADING is reported. AudioService may already have
		        // received the playlist inside loadPlaylist.
		        if (cancelled || 
		        		(loader != null && loader.isCancelled()) || 
		        		(expander != null && expander.isCancelled())) {
		        	// Cleanup
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(fileName, null);
		        	return;
		        }
		        // Broadcast update if essentially OK.
		        if (loadedPlaylist != null) {
		        	// Playlist was loaded
		        	
		        	// Notify any activities that the playlist was loaded
		        	Intent broadcast = new Intent();
		        	broadcast.setAction(
		        			"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	
		        	// Set static copy of playlist field
		        	setPlaylist(loadedPlaylist);
					// setPlaylist() has already run, so a receiver that calls getPlaylist() gets
					// the playlist just loaded.
					broadcast.putExtra(
							"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
		        	broadcast.putExtra(
		        			"com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", 
		        			loadedPlaylist.id);
		        	broadcaster.sendBroadcast(broadcast);
		        	
				} else {
					// No playlist found
					
		        	// Notify any activities that the playlist was not loaded
		        	Intent broadcast = new Intent();
		        	broadcast.setAction(
		        			"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(
							"com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS",
							status.name());
					broadcast.putExtra(
							"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
		        	broadcaster.sendBroadcast(broadcast);
				};
				return;
				
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getPlaylist();
				if (playlist == null) {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// ID of playlist to be expanded
				final String playlistID = playlist.id;

				// All four array IDs must be supplied. The default 0 is not a valid resource ID,
				// so getStringArray(0) throws Resources.NotFoundException, which is not caught
				// here.
				final int filesResID = intent.getIntExtra(
							"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra(
							"com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = intent.getIntExtra(
							"com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResID = intent.getIntExtra(
							"com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// Whether and where to save the playlist to afterwards
				final String fileName = intent.getStringExtra(
									"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
				// With a null file name and the flag set, save is true; savePlaylist then rejects
				// the name and reports ERROR_SAVING.
				boolean save = !"".equals(fileName) && 
						intent.getBooleanExtra(
								"com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
		
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					// Expansion was cancelled before it started
					setStatus(
							PlaylistStatus
									.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
					
				} else if (playlist != null) {
					// Expand playlist
					final Resources res = getResources();

					if (res != null) {
		                // Create the expander object
		                expander = new 
		                		Playlist.PlaylistExpander(
		                				playlist.id, 
		                				playlist.title);
						if (expander != null) {
							// Get resources
			            	final String[] files = res
			            			.getStringArray(filesResID);
			            	final String[]  titles = res
			            			.getStringArray(titlesResID);
			            	final String[]  descriptions = res
			            			.getStringArray(
			            					descriptionsResID);
			            	final String[]  trackTypes = res
			            			.getStringArray(typesResID);
							
			            	expander.description = playlist.description;
			            	expander.imageUrl = playlist.imageUrl;
			            	expander.author = playlist.author;
			            	expander.link = playlist.link;
			            	expander.path = playlist.folder;
			            	
			            	expandedPlaylist = expander.addTracks(
									files, 
									titles, 
									descriptions,
									trackTypes).build();

						}
				
					} else {
						// Can't access resources
					}
				} 
				// Expansion was cancelled
				if (expander != null && expander.isCancelled()) {
					// User aborted the expansion of the playlist
		        	setStatus(PlaylistStatus
		        			.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistID);
		        	return;
				} else if (expandedPlaylist != null) {
					// Playlist was expanded
		        	setStatus(PlaylistStatus.EXPANDED);
					
		        	AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Notify any activities that the playlist was expanded 
		        	// successfully
		        	Intent broadcast = new Intent();
		        	broadcast.setAction(
		        			"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	
		        	// Set static copy of playlist field
		        	setPlaylist(expandedPlaylist);
		        	broadcast.putExtra(
		        			"com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", 
		        			expandedPlaylist.id);
		        	broadcaster.sendBroadcast(broadcast);

		        	// Saving runs after EXPANDED is stored and broadcast, so a failed save
		        	// replaces the status with ERROR_SAVING.
		        	if (save) {
						// Save expanded playlist
						savePlaylist(expandedPlaylist, fileName);
		        	};
				} else {
					// Expansion failed
					setStatus(
							PlaylistStatus
									.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				return;

			} else if (actionSave.equals(action)) {
				setStatus(
						PlaylistStatus
								.SAVING);
				
				final String fileName = 
						intent.getStringExtra(
								"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
				// Saves whatever static playlist is current; if it is null, ERROR_SAVING is
				// reported.
				savePlaylist(getPlaylist(), fileName);
				return;
			} else if (actionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		};
	}
    
    
    /** Override method to control service
     * 
     */
    @Override
    public int 
    onStartCommand(Intent intent, int flags, int startId) {
		// Called when the service is started
	
		boolean cancelLoad = 
				(intent != null) && 
				"com.mivorio.dev535138.app541766.Radio149525.PlaylistManager.action.CANCEL"
						.equals(
						intent.getAction());
		
		// This runs on the main thread before the intent is queued. The CANCEL intent is still
		// queued afterwards and does nothing in onHandleIntent.
		if (cancelLoad) {
			// Cancel all loading or expansion operations
			cancelLoadOrExpansion();
		};
		return super.onStartCommand(intent, flags, startId);
    }

}
