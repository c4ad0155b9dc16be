package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev535138.app541766.Playlist.PlaylistExpander;
import com.mivorio.dev535138.app541766.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing loading, expansion and saving of 
 * playlists in a background thread and 
 * notifying receivers of progress via local broadcast Intents.
 */
public class Radio149542_PlaylistManager extends IntentService 
{
	// Prefix of the action and broadcast names
	public static String getPrefsName()
	{
		// Every broadcast action below is this prefix plus a suffix, so changing it changes the
		// actions that receivers must register for.
		return "com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.";
	}
	
	// Name of the shared preferences file holding the status
	private static final String PREFS_FILE_NAME = "com.mivorio.dev535138.app541766.Radio149542.PlaylistManager";
	
	private static String PREF_STATUS = "STATUS";
	
	public final static String BROADCAST_PLAYLIST_LOADED = getPrefsName() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefsName() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getPrefsName() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = getPrefsName() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = getPrefsName() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";

	// Action names for the service to be started with
	private static final String ACTION_LOAD = "com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149542.PlaylistManager.action.CANCEL";

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the IntentService worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Once set by a cancel request it is never cleared, so later load or expand requests handled
     * by this same instance report as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio149542_PlaylistManager() {
	    super("Radio149542_PlaylistManager");
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Static utility methods for callers
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates an Intent to use for starting the PlaylistManager service 
	 * in order to load a playlist file.
	 * @param context A Context to use for creating the Intent.
	 * @param filename The name of the playlist file to load.
	 * @return An Intent to use as a parameter for Context.startService().
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio149542_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
		// onHandleIntent applies only when this extra is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Methods overriding standard android.app.Service lifecycle methods
	/////////////////////////////////////////////////////////////////////////////

	@Override 
	public void onCreate() 
	{ 
		super.onCreate(); 
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{ 
		// The loader field also does saves, so while a save is running it is left alone rather
		// than marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// Mark beginning of operation so any callers can determine its status
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// By default a playlist older than one day is stale
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel request from onStartCommand can arrive while loading, so cancellation
				// is checked after the load and overrides any result.
				if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Now notify any receivers that the operation completed (or failed)
				if (result != null) 
				{
					Intent broadcastLoadedIntent = new Intent();
					broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = result;
					broadcastLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcaster.sendBroadcast(broadcastLoadedIntent);
				}
				else
				{
		            // The status set while loading tells receivers why it failed
		            Intent broadcastErrorIntent = new Intent();
		            broadcastErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastErrorIntent);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				// Mark that we are expanding the currently loaded playlist
				setStatus(PlaylistStatus.EXPANDING);

	            // Read once into a local so a concurrent setCurrentPlaylist cannot change the
	            // playlist partway through expansion.
	            final Playlist workingPlaylist = currentPlaylist;
	            if (workingPlaylist == null)
	            {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
	            }

	            String playlistId = workingPlaylist.id;
				// All four resource ids must be supplied: the default 0 is never a valid resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				final int expand_files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int expand_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int expand_descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int expand_track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String saveAfterExpandFilename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename passes this check; savePlaylist then rejects it with
	            // ERROR_SAVING.
	            final boolean save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)  
	            		&& !"".equals(saveAfterExpandFilename);

	            Playlist expanded_playlist = null;

	            if (cancelled)
	            {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, workingPlaylist.id);
					return;
	            }
	            else if (workingPlaylist != null)
				{
	        		Resources resources = getResources();
	        		if (resources != null)
	        		{
	        			expander = new PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
	        			if (expander != null)
	        			{
	        				String[] files = resources.getStringArray(expand_files_res_id);
	        				String[] titles = resources.getStringArray(expand_titles_res_id);
	        				String[] descriptions = resources.getStringArray(expand_descriptions_res_id);
	        				String[] track_types = resources.getStringArray(expand_track_types_res_id);

            				// These values are copied onto the expander so the expanded playlist
            				// keeps the loaded playlist's creator, info, annotation and image.
            				expander.author = workingPlaylist.author;
            				expander.description = workingPlaylist.description;
            				expander.link = workingPlaylist.link;
            				expander.imageUrl = workingPlaylist.imageUrl;
            				expander.path = workingPlaylist.folder;
            				
	        				expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();  
	        			}
	        		}
				}
				
	            // The expander can be cancelled from onStartCommand while expand runs, and that
	            // case is reported before any result is used.
	            if ((expander != null) && expander.isCancelled())
	            {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	            }
	            else if (expanded_playlist != null)
	            {					
		            setStatus(PlaylistStatus.EXPANDED);

		            AudioService.onPlaylistExpanded(expanded_playlist);
		            
		            if (expanded_playlist != null)
		            {
			            Intent broadcastExpandedIntent = new Intent();
			            broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in the load branch.
						currentPlaylist = expanded_playlist;
						broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
						broadcaster.sendBroadcast(broadcastExpandedIntent);
		            }
		            
					// Save the expanded playlist if desired
					if (save_after_expanding && expanded_playlist != null)
					{
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// the final stored status after expand-and-save is the save's.
						savePlaylist(expanded_playlist, saveAfterExpandFilename);
					}
	            }
	            else
				{
					// Mark that the expand operation failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
	            // Mark that we are saving the currently loaded playlist
	            setStatus(PlaylistStatus.SAVING);

	            final Playlist workingPlaylist = currentPlaylist;
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(workingPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running load or
	 * expansion at once instead of waiting behind it. The cancel intent is still queued and does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check for cancel operations before calling the superclass (which queues the intent for onHandleIntent)
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Protected/private utility methods
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Loads a playlist from the specified file, unless it is older than the given maximum age.
	 * @param filename The name of the playlist file.
	 * @param maxAgeMillisecs The maximum age of the playlist; 0 or less means no limit.
	 * @return The loaded playlist or null if loading failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		loader = new PlaylistLoader();
		Playlist result = null;
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// May terminate because of error or cancellation
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a max age of 86400000 and a timestamp 90000000 ms before now give
					// an age of 90000000, which is stale. A timestamp in the future gives a
					// negative age and is also stale.
					final long age = now - loader.timestamp;
					// Check if the playlist is too old
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						// Don't use the playlist
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.createPlaylist(this);
						// Set the result status before notifying listeners to avoid potential race hazards									
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Must stay caught before IOException, its superclass, so a missing file reports
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				// If some other error occurred, assume playlist did exist but we failed to load it.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) 
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Mark that we are saving the currently loaded playlist
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel or onDestroy now acts on this save loader; onDestroy
			// skips it while the status is SAVING.
			loader = new PlaylistLoader(playlistToSave);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				// Set the result status before notifying listeners to avoid potential race hazards									
				setStatus(PlaylistStatus.SAVED);

				// Notify any receivers that an operation completed
				Intent broadcastSavedIntent = new Intent();
				broadcastSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastSavedIntent);

			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status variable and stores it in the preferences file 
	 * for access by other processes.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
	
		// Save the status to the shared preferences file.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null)
		{            	
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a local broadcast notification indicating that an error occurred.
	 * The notification includes a String parameter with the current status, and 
	 * possibly a String parameter with either the filename that was being loaded or 
	 * the ID of the playlist that was being expanded or saved.
	 * @param filename	(Optional) The filename of a playlist being loaded or saved.
	 * @param playlistId (Optional) The ID of the playlist being expanded or saved.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(BROADCAST_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers set the status before calling this.
		broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastErrorIntent);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Static utility methods for retrieving data from preferences file
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Retrieves the last status value written to preferences file.
	 * @return A {@link PlaylistStatus} value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Try to get status from shared preferences
       	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
       	if ((prefs != null) && prefs.contains(PREF_STATUS))
       		result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
       	return result;
	}

	/**
	 * Checks to see if a background thread spawned through the service is still expanding the playlist.
	 * @return true if the status is EXPANDING, else false.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the stored status, not a service field, so they work without a running
		// service instance.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks to see if a background thread spawned through the service is still loading or 
	 * expanding the playlist.
	 * @return true if the status is LOADING or EXPANDING, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks to see if a background thread spawned through the service is still saving or 
	 * expanding the playlist.
	 * @return true if the status is SAVING or EXPANDING, else false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns the playlist last loaded or expanded, or one set through setCurrentPlaylist; null
	 * before any of these.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
}
