/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome to in-process listeners through LocalBroadcastManager broadcasts. Each job
 * records its progress as a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static getStatus helpers can query it without a service instance. A successful load or
 * expansion replaces the static currentPlaylist, which a later expand or save then works on, so a
 * load or setCurrentPlaylist has to come first. Cancellation is handled in onStartCommand on the
 * main thread, marking the loader and expander that the running job checks afterwards.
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

public class Radio149522_PlaylistManager extends IntentService
{
	// Intent actions.
	private static final String KEY_PREFIX =
	    "com.mivorio.dev535138.app541766" +
	    "." +
	    "Radio149522" +
	    "." +
	    "PlaylistManager";

	// Intent extras use a prefix without the radio name.
	private static final String EXTRA_PREFIX =
	    "com.mivorio.dev535138.app541766" +
	    "." +
	    "PlaylistManager";

	/**
	 * Returns the common prefix of every action and broadcast name below, trailing dot included.
	 */
	public static String getActionPrefix() {
	    return KEY_PREFIX + ".";
	}
	
    private static final String ACTION_LOAD =
		KEY_PREFIX +
		".action.LOAD";

    private static final String ACTION_SAVE =
		KEY_PREFIX + 
		".action.SAVE";

    private static final String ACTION_CANCEL =
		KEY_PREFIX +
		".action.CANCEL";

    private static final String ACTION_EXPAND =
		KEY_PREFIX +
		".action.EXPAND";

    // Intent extras.
    protected static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX +
		".extra.MAX_AGE_MILLISECS";
		
    protected static final String EXTRA_STATUS =
		EXTRA_PREFIX +
		".extra.STATUS";
		
    protected static final String EXTRA_FILENAME =
		EXTRA_PREFIX +
    	".extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX +
		".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX +
		".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX +
		".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX +
		".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX +
		".extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX +
		".extra.PLAYLIST_ID";

    // Broadcast intents.
    public static final String INTENT_BROADCAST_ERROR =
		KEY_PREFIX +
		".broadcast.ERROR";

    public static final String INTENT_BROADCAST_PLAYLIST_LOADED =
		KEY_PREFIX +
		".broadcast.PLAYLIST_LOADED";

    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED =
		KEY_PREFIX +
		".broadcast.PLAYLIST_NOT_LOADED";

    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED =
		KEY_PREFIX +
		".broadcast.PLAYLIST_EXPANDED";

    public static final String INTENT_BROADCAST_PLAYLIST_SAVED =
		KEY_PREFIX +
		".broadcast.PLAYLIST_SAVED";

    // Constants and variables.
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * The loader and expander are written on the worker thread but also touched from
	 * onStartCommand and onDestroy on the main thread, hence volatile; each job replaces them, so
	 * they refer to the most recent load, save or expansion.
	 */
	private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * accessors; it is replaced only after a successful load or expansion or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
  	private LocalBroadcastManager broadcaster;

  	/**
  	 * Set by a cancel intent in onStartCommand and checked by load and expand jobs; nothing in
  	 * this class resets it.
  	 */
  	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read their EXTRA_STATUS
	 * from here, and onDestroy uses it to leave an ongoing save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio149522_PlaylistManager() {
		super("Radio149522_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newPlaylist){
		currentPlaylist = newPlaylist;
	}

	/**
	 * Builds a load request for the given file; a max age of 0 makes loadPlaylist accept the saved
	 * playlist however old it is, whereas an intent without this extra falls back to
	 * Playlist.MILLSECS_IN_1_DAY.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent =
			new Intent(ACTION_LOAD, null, context, Radio149522_PlaylistManager.class);
			
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the status that setStatus persisted under the key "STATUS"; with no entry the
        // result stays UNKNOWN, and a stored string that is not a PlaylistStatus constant name
        // makes valueOf throw IllegalArgumentException.
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
        	if (sharedPreferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they work from any component holding a context,
	 * even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getStatus(context);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getStatus(context);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// Unless a save is in progress, stop a loader that is still reading or writing,
    	// and stop a running expander.
    	if (status != PlaylistStatus.SAVING) {
    		// Leaving the loader alone while SAVING lets the file write finish instead of being
    		// cut off.
    		if (loader != null) {
    			if (loader.isLoading() || loader.isSaving()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Reads fileName through a new loader and returns a playlist only when it is fresh enough,
     * otherwise null with the reason left in status. Age runs from the loader's timestamp to just
     * before the read: with maxAgeMillis 60000 and a timestamp 100000 ms earlier, age 100000
     * exceeds the limit, so the status becomes STALE. A timestamp later than the load time gives a
     * negative age and is stale too. A cancelled load that has not failed sets no status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis){
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long loadTime = System.currentTimeMillis();
        		loader.load(this, fileName);
    	    	if (!loader.isCancelled() && !loader.hasFailed()){
        			long age = loadTime - loader.timestamp;
        			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
        				// Only a fresh playlist is built and handed to AudioService; the caller
        				// still decides whether to publish it.
        				result = loader.createPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(result);
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        		else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException fne) {
		        setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
            	ioe.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return result;
    }
   
	/**
	 * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and
	 * sends an error broadcast when an input is null or empty or the write throws. It also
	 * replaces the loader field, so cancel and onDestroy act on this writer.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
			return;
		}

        // SAVING is stored before writing so that onDestroy leaves the writer alone while the file
        // is written.
        setStatus(PlaylistStatus.SAVING);
 
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
			return;  // This shouldn't happen.
        }

        try {
    		loader.save(this, fileName);
	        setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
		    intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_FILENAME, fileName);
	        broadcaster.sendBroadcast(intent);
        }
		catch (IOException ioException) {
        	ioException.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		}
     }

	/**
	 * Updates the field and persists the name with commit(), which writes before returning, so the
	 * stored value is already in place when the job goes on.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
	            editor.putString("STATUS", status.name());
	            editor.commit();
            }
        }		
	}
   
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so load, expand and save jobs
	 * from this service never overlap; only cancellation, handled in onStartCommand, reaches a
	 * running job.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
	    // Gets data from the incoming Intent
	    if (workIntent != null) {
	        String action = workIntent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is stored before the file name is checked, so even a rejected request
	        	// first passes through LOADING.
	        	setStatus(PlaylistStatus.LOADING);
	            String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Playlist.MILLSECS_IN_1_DAY);
	            
	            if (fileName != null && !"".equals(fileName)) {
	            	Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
	            	// The job counts as cancelled if the service flag, the loader or an expander
	            	// left over from an earlier expansion was cancelled; any of these turns the
	            	// result into CANCELLED_LOADING even when a playlist was read.
	            	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	            		if (playlist != null) {
		            		if (playlist != null) {
			                    Intent intent = new Intent();
			                    intent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
	              			    intent.addCategory(Intent.CATEGORY_DEFAULT);
	              				currentPlaylist = playlist;
			                    intent.putExtra(EXTRA_FILENAME, fileName);
			                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                    broadcaster.sendBroadcast(intent);
		            		}
	            		}
	            		else {
		                    // A null playlist is reported with the status loadPlaylist left
		                    // behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
		                    // tell why nothing was loaded.
		                    Intent intent = new Intent();
		                    intent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
              			    intent.addCategory(Intent.CATEGORY_DEFAULT);
		                    intent.putExtra(EXTRA_STATUS, status.name());
		                    intent.putExtra(EXTRA_FILENAME, fileName);
		                    broadcaster.sendBroadcast(intent);
	            		}
	            	}
	            	else {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(fileName, null);
	            	}
	            }
	            else {
					// A missing or empty file name is an error; broadcastError adds the name only
					// when it is non-null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
	            }
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	            // Expansion starts from currentPlaylist; without an earlier load or
	            // setCurrentPlaylist it takes the ERROR_EXPANDING branch at the end.
	            Playlist playlist = currentPlaylist;
	            Playlist expandedPlaylist = null;
	            String playlistId = null;
	            if (playlist != null) {
	            	playlistId = playlist.id;

	            	// Each array id falls back to 0 when absent, and 0 is not a valid resource id,
	            	// so getStringArray needs all four extras to be supplied.
	            	int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String saveFileName = workIntent.getStringExtra(EXTRA_FILENAME);
		           
		            // Saving needs the boolean extra set and a file name other than the empty
		            // string; a missing name still passes here and then makes savePlaylist report
		            // ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals(saveFileName) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	            	if (!cancelled) {
		            	if (playlist != null) {
			            	Resources resources = getResources();
			    	
			            	if (resources != null) {
			            		expander =
		                    		new Playlist.PlaylistExpander(
		                    		    playlist.id,
		                    			playlist.title);
			            		
			                    if (expander != null) {
				            		String[] files = resources.getStringArray(filesResId);
			                        String[] titles = resources.getStringArray(titlesResId);
			                        String[] descriptions = resources.getStringArray(descriptionsResId);
			                        String[] trackTypes = resources.getStringArray(trackTypesResId);
			                        // The expander gets the source playlist's id, title, author,
			                        // image, description, link and folder, so only the tracks come
			                        // from the resource arrays.
			                        expander.author = playlist.author;
			                        expander.imageUrl = playlist.imageUrl;
			                        expander.description = playlist.description;
			                        expander.link = playlist.link;
			                        expander.path = playlist.folder;
			                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			                    }
			            	}
		            	}
	            	}
	            	else {
	    				// A cancel seen before building skips the expander entirely; playlist is
	    				// non-null here, so its id can go into the error broadcast.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError((String)null, playlist.id);
	    				return;
	            	}
	            	
					// Cancellation is checked again after building, because a cancel intent
					// handled on the main thread may have cancelled the expander while addTracks
					// ran.
					if (expander == null || !expander.isCancelled()) {
			            if (expandedPlaylist != null) {
			    			// Status becomes EXPANDED and AudioService gets the playlist before
			    			// listeners hear PLAYLIST_EXPANDED, and any save runs only after that
			    			// broadcast, so listeners see the expansion before the later SAVED or
			    			// error broadcast.
			    			setStatus(PlaylistStatus.EXPANDED);
			    			AudioService.onPlaylistExpanded(expandedPlaylist);

				            if (expandedPlaylist != null) {
			            		Intent intent = new Intent();
			            		intent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
         					    intent.addCategory(Intent.CATEGORY_DEFAULT);
			            		currentPlaylist = expandedPlaylist;
			            		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            		broadcaster.sendBroadcast(intent);
				            }

		        			if (saveAfterExpanding) { // Save the expanded playlist, if specified
		        				savePlaylist(expandedPlaylist, saveFileName);
		        			}
			    		}
			    		else {
			    			// A null result, for example when getResources returned null, is
			    			// reported as ERROR_EXPANDING with the source playlist id.
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError((String)null, playlistId);	            	
			    		}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						return;
					}
	            }
	            else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
	            	return;
	            }
	        }
    		else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here means the status passes through SAVING even when
                // savePlaylist rejects its input at once.
                setStatus(PlaylistStatus.SAVING);
	       		savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	;
	        }
	    }
    }

 	/**
 	 * Sends INTENT_BROADCAST_ERROR carrying the current status field, so the failure status must
 	 * be set before calling it; the file name and playlist id are added only when non-null, so
 	 * receivers have to treat both as optional.
 	 */
 	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(INTENT_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		    errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
		    errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(errorIntent);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
