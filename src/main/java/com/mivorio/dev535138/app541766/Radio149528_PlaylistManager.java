/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix. Each step records its progress
 * through follow. follow keeps the status in a field and also persists it to SharedPreferences, so
 * the static isLoading, isExpanding and isSaving helpers can read it from any Context. Results go
 * out as local broadcasts. The static currentPlaylist passes work between requests: a successful
 * load or expansion replaces it, and EXPAND and SAVE start from it. CANCEL is caught in
 * onStartCommand on the main thread, where it sets flags that the worker checks.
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

public class Radio149528_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or cancel them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile PlaylistStatus				status			= PlaylistStatus.UNKNOWN;
	private volatile boolean						cancelled;
	/**
	 * It is static so it outlives one service instance: the IntentService stops itself when its
	 * queue empties, and a later request gets a new instance that still sees this playlist.
	 */
	private static Playlist							currentPlaylist;
	private LocalBroadcastManager					broadcastManager;

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's background thread.
	 */
	public Radio149528_PlaylistManager() {
		super("Radio149528_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted from this intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio149528_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns the parsed playlist, or null when the file is missing, unreadable, cancelled or
	 * older than maxAgeMillis. The failure paths store a status that onHandleIntent then puts in
	 * the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Stored in the field rather than a local so onStartCommand and onDestroy can mark this
		// load cancelled while load is still running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long loadStarted = System.currentTimeMillis();
				loader.load(this, filename);

				// On cancel this returns null without setting a status, and onHandleIntent reports
				// it as cancelled. A failure is recorded as ERROR_LOADING before returning null.
				if (loader.hasFailed())
					follow(PlaylistStatus.ERROR_LOADING);
				// A cancelled or failed load returns here, before the age check and before
				// AudioService is notified.
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				
				// Age is measured from the start of this load back to the loader's timestamp; for
				// example, a start of 5,000,000 with a timestamp of 4,000,000 gives 1,000,000 ms.
				long ageMillis = loadStarted - loader.timestamp;
				
				// Only a positive limit is enforced, and a negative age (a timestamp after the
				// load began) also counts as stale. With the default 86,400,000 ms, an age of
				// 90,000,000 returns null as STALE.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					follow(PlaylistStatus.STALE);
					
					return null;
				}
				
				playlist = loader.createPlaylist(this);

				follow(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent makes the playlist current and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				follow(PlaylistStatus.NOT_FOUND);
			} 	catch (IOException ioe) {
				ioe.printStackTrace();
				follow(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running service.
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = c.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager", Context.MODE_PRIVATE);
     
		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev535138.app541766.Radio149528.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing or empty filename, or a null playlist, is reported as a save error without
		// touching storage.
		if (playlist == null || filename == null || "".equals(filename))
		{
			follow(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Set here as well as in the SAVE action because the EXPAND action calls this method
			// directly.
			follow(PlaylistStatus.SAVING);
			
			// Kept in the field; onDestroy checks for SAVING so it does not cancel this loader in
			// the middle of a save.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// SAVED is recorded before the broadcast, so receivers that call getStatus see
					// it.
					follow(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
						
					broadcastManager.sendBroadcast(intent);	
				} catch (IOException ioe) {
					ioe.printStackTrace();
					follow(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the in-memory status and persists it. commit writes synchronously, so a getStatus
	 * call right after this returns the new value. Call this before broadcastError, which reads
	 * the field.
	 */
	private void follow(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev535138.app541766.Radio149528.PlaylistManager", Context.MODE_PRIVATE);
	     
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
		     
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends one ERROR broadcast carrying the current status, which tells receivers which step
	 * failed; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last step any instance
	 * recorded, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled. Every broadcast in this class goes through it, so
		// only receivers in this app's process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load that is still running or pending is
		// marked cancelled, and so is a running expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}
	 *            .
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// Recorded before the filename is checked, so isLoading reports true for the whole
			// request.
			follow(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
			// When the extra is absent the limit defaults to 86,400,000 ms (24 h);
			// createLoadIntent always sets 0 instead.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			
			if (filename == null || "".equals(filename))
			{
				follow(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked before the null test, so a cancelled load is reported as an ERROR
				// broadcast with CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
				if (cancelled || ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					follow(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				if (newPlaylist == null)
				{
					Intent notloadIntent = new Intent();
					
					notloadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist stored, such as STALE or NOT_FOUND,
					// so receivers can tell the reasons apart.
					notloadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
					notloadIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(notloadIntent);
					
					return;
				}
	
				if (newPlaylist != null) {
					Intent loadedIntent = new Intent();
					
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only after a successful load, so a failed load leaves the previous
					// playlist current.
					currentPlaylist = newPlaylist;
					loadedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			Playlist expandedPlaylist = null;
			follow(PlaylistStatus.EXPANDING);
			String expandedId = "";
			
			// EXPAND works on the last loaded or expanded playlist; with none, it fails with
			// ERROR_EXPANDING and no id.
			Playlist newPlaylist = currentPlaylist;

			if (newPlaylist != null) {
				expandedId = newPlaylist.id;
				// A missing extra yields 0, which is not a valid resource ID, so callers must
				// supply all four array IDs.
				int filesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so a null name with SAVE_AFTER_EXPANDING true
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A CANCEL received earlier in this instance's life stops expansion before any
				// resources are read.
				if (cancelled) {
					follow(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylist.id);
					
					expandedPlaylist = null;
					return;
				}
				else
				{
					if (newPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while addTracks and build run.
							expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
							
							if (expander != null) {
								String[]	files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
						
								expander.author = newPlaylist.author;
								expander.description = newPlaylist.description;
								expander.link = newPlaylist.link;
								expander.imageUrl = newPlaylist.imageUrl;
								expander.path = newPlaylist.folder;
									
								// The expander copies author, description, link, image and folder
								// from the current playlist, then builds a new playlist from the
								// four resource arrays.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
				}
				
				// A cancel that arrives during the build is checked before the result is used, so
				// the result is discarded and not published.
				if (expander != null && expander.isCancelled())
				{
					follow(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
					
					return;
				}
				
				if (expandedPlaylist != null) {
					follow(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist before it becomes current and before
					// PLAYLIST_EXPANDED goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					
						broadcastManager.sendBroadcast(expandedIntent);	
					}
					
					// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or an ERROR.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					follow(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedId);
				}
			} else {
				follow(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			follow(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
			
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect even while
		// onHandleIntent is busy with an earlier request.
		if (intent != null)
		{
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels again. The CANCEL intent is still
				// passed to super.onStartCommand, and onHandleIntent does nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
