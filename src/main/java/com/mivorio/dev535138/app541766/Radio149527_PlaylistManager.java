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
import com.mivorio.dev535138.app541766.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand instead. Status is mirrored into SharedPreferences so static callers
 * can read it without a service instance.
 */
public class Radio149527_PlaylistManager extends IntentService
{
	// Action names used by this service
	static final String ACTION_LOAD = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.action.CANCEL";	
	
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcasts sent by this service
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.broadcast.ERROR";
	

	// Current status (LOADING, SAVING, etc.) of the background processing
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader and expander for loading this playlist
	private volatile PlaylistLoader loader;
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy read them on the main
	 * thread while onHandleIntent assigns them on the worker thread.
	 */
	private volatile PlaylistExpander expander;

	// Broadcast manager for sending result broadcasts
	private LocalBroadcastManager broadcastManager;

	// Master copy of current playlist
	private static Playlist currentPlaylist = null;

	// Set when a CANCEL request arrives
	private volatile boolean cancelled = false;
	
	// Creates an intent asking this service to load a playlist from a file.
	// Result is returned via broadcast message received using a BroadcastReceiver.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio149527_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so a file of any age is accepted. Without
		// this extra, onHandleIntent defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Load playlist from the named file
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;
		
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so the age is measured from when the load started.
				long now = System.currentTimeMillis();

				// Open the file
				loader.load(this, filename);
				// If open leaves the loader cancelled, no status is set here and null is returned;
				// the status stays LOADING. If it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && ! loader.hasFailed())
				{
					// Example: a timestamp 90,000,000 ms before now with maxAgeMillis 86,400,000
					// gives STALE. A timestamp later than now makes age negative and is also
					// treated as stale.
					long age = now - loader.timestamp;
						
					// Make sure file is not too old
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						// File is too old - ignore it
						setStatus(PlaylistStatus.STALE);
						return null;
					}
						
					pl = loader.createPlaylist(this);
	
					setStatus(PlaylistStatus.FRESH);
					// This runs before the cancellation check in onHandleIntent, so AudioService
					// receives the playlist even when the load is then reported as cancelled.
					AudioService.onPlaylistLoaded(pl);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}			
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	// Method to map status from SharedPreferences to 
	// static activities that want to know the status of the service.
	// Returns PlaylistStatus.UNKNOWN by default
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
	    PlaylistStatus stat = PlaylistStatus.UNKNOWN;
	    
		// Must use the same preferences file and key as setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager", Context.MODE_PRIVATE);	
		if (prefs != null && prefs.contains("STATUS"))
		{
		    String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		    // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
		    // constant name, so renaming a constant breaks values already stored.
		    stat = PlaylistStatus.valueOf(value);
		}
		
		return stat;
	}
	
	/**
	 * Matches the ACTION_ and BROADCAST_ names only; the EXTRA_ names lack the Radio149527
	 * segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev535138.app541766.Radio149527.PlaylistManager.";
	}

	/**
	 * currentPlaylist is static, so it outlives each service instance while the process lives;
	 * this replaces it from outside the worker thread.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	// Save a playlist in the named file in background.
	private void savePlaylist(Playlist pl, String filename)
	{
		// A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
		// broadcast and no write.
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Create a loader for the playlist; it also does the saving.
			loader = new PlaylistLoader(pl);
			if (loader == null)
			{
				// Without a loader the playlist can't be saved, so bail out.
				return;
			}

			try
			{
				// Now save the playlist
				loader.save(this, filename);
				// SAVED is set only when save returns without throwing.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a PLAYLIST_SAVED event
				Intent mIntent = new Intent();
				mIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            mIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(mIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	// Method to set the service status and store it in SharedPreferences.
	private void setStatus(PlaylistStatus stat)
	{
	    status = stat;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev535138.app541766.Radio149527.PlaylistManager", Context.MODE_PRIVATE);	

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", stat.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and getStatus elsewhere sees it.
				editor.commit();
			}
		}
	}
	
	// Broadcast an error message
	private void broadcastError(String fileName, String playlistId)
	{
		Intent mIntent = new Intent();
		mIntent.setAction(BROADCAST_ERROR);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before this.
        mIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        	mIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(mIntent);
	}
	
	// Helper static method to return current playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Method to indicate whether playlistManager is expanding a playlist,
	// based on shared preferences
	@SuppressWarnings("unused")
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	// Method to indicate whether playlistManager is loading or expanding a playlist,
	// based on shared preferences
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
    	PlaylistStatus stat = getStatus(contextWrapper);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	// Method to indicate whether playlistManager is saving or expanding a playlist,
	// based on shared preferences
	@SuppressWarnings("unused")
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
    	PlaylistStatus stat = getStatus(contextWrapper);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	public Radio149527_PlaylistManager()
	{
		super("Radio149527_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel the loader if it is operating, but not if we are saving.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		// Cancel the expander if it is operating
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Retrieve parameters from Intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 3600000 = 86,400,000 ms. It applies only when the extra is absent, as
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);	// Default to 1 day
				if (filename == null || "".equals(filename))
				{
					// No filename ... so error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load playlist from file
					Playlist pl = loadPlaylist(filename, maxAgeMillis);

					// Ensure we were not cancelled during this process NOR while
					// attempting to assimilate the playlist
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Cancelled loading of file.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (pl != null)
						{
							if (pl != null)
							{
								// Broadcast a PLAYLIST_LOADED event
								Intent mIntent = new Intent();
								mIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								mIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = pl;	// Store the compiled playlist
					            mIntent.putExtra(EXTRA_FILENAME, filename);
					            mIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					            broadcastManager.sendBroadcast(mIntent);
				            }
						}
						else
						{
							// Indicate PLAYLIST_NOT_LOADED has occurred
							Intent mIntent = new Intent();
							mIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							mIntent.putExtra(EXTRA_STATUS, status.name());
							mIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastManager.sendBroadcast(mIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
		    	// Local copy, so a setCurrentPlaylist call during expansion cannot change the
		    	// source.
		    	Playlist srcPl = currentPlaylist;
		    	if (srcPl != null)
		    	{
					Playlist pl = null;

			    	// Retrieve parameters from Intent
					String pid = srcPl.id;
			        
					// All four resource ids must be supplied; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; the save then ends as ERROR_SAVING in
					// savePlaylist.
					boolean autoSave = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						// Cancelled expanding of playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPl.id);
						return;
					}
					else
					{
						// Expand the currently loaded playlist
						if (srcPl != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new PlaylistExpander(srcPl.id, srcPl.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descrs = resources.getStringArray(descrResId);
									String[] trackTypes = resources.getStringArray(trackTypeResId);

									expander.title = srcPl.title;
					            	expander.author = srcPl.author;
					            	expander.path = srcPl.folder;
					            	expander.description = srcPl.description;
					            	expander.imageUrl = srcPl.imageUrl;

					            	// Call expand. Returns result playlist or null if error.
									pl = expander.addTracks(files, titles, descrs, trackTypes).build();
								}
							}
						}
					}
				
					if (expander != null && expander.isCancelled())
					{
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					}
					else
					{
						// Broadcast result
						if (pl != null)
						{
							// We were able to expand this playlist - pass the expanded playlist to AudioService
							setStatus(PlaylistStatus.EXPANDED);
							// currentPlaylist below also becomes the expanded one, so a later
							// EXPAND or SAVE works on the expanded playlist.
							AudioService.onPlaylistExpanded(pl);

							if (pl != null)
							{
								// Broadcast a PLAYLIST_EXPANDED event
								Intent mIntent = new Intent();
								mIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								mIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;	// Store the compiled playlist							
								mIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					            broadcastManager.sendBroadcast(mIntent);
				            }
							
							// Now auto-save the playlist if user requested this.
							if (autoSave)
							{
								// The status moves on from EXPANDED to SAVED or ERROR_SAVING, so
								// the stored status reflects the save.
								savePlaylist(pl, filename);
							}
						}
						else
						{
							// Couldn't expand the playlist for some reason
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pid);					
						}
					}
				}
				else
				{
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Neither filename nor playlist id is known, so the error broadcast carries
					// only the status.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
		    	// Save the current playlist.
		    	Playlist pl = currentPlaylist;

				// Retrieve filename from Intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none loaded this ends as
				// ERROR_SAVING.
				savePlaylist(pl, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handle cancel in onStartCommand
			}
		}
	}
	
	// Method to handle cancel. 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is acted on here, before the request is queued, so that it can
		// interrupt a LOAD or EXPAND running in the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();

			// cancelled is never reset, so it stays set for the rest of this service instance.
			if (ACTION_CANCEL.equals(action))
			{
				// Set cancelled flag ... this should prevent any pending LOAD or EXPAND calls
				// in the queue from being actioned.
				cancelled = true;
				
	    		// Cancel loader and expander if they are operating
				if (loader != null) 
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stop service. We are finished.
				stopSelf();
			}
		}
		
		// CANCEL is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
