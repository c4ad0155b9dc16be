/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step first records a PlaylistStatus in a
 * volatile field and in shared preferences, so the static isLoadingOrExpanding-style helpers can
 * answer from any ContextWrapper without reaching the service instance. A load reads a file
 * through Playlist.PlaylistLoader, may reject it as stale, and hands a fresh playlist to
 * AudioService. An expand rebuilds the static current playlist from string-array resources through
 * Playlist.PlaylistExpander and may then save it, and a save writes the current playlist to a
 * named file. Cancel requests skip the queue: onStartCommand sets a flag and cancels the live
 * loader or expander on the calling thread, and the worker checks those marks once its step
 * returns.
 */
package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio149549_PlaylistManager
	extends IntentService
{

	/**
	 * Every action and broadcast name is built on this prefix. The broadcasts append "broadcast."
	 * names such as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and
	 * ERROR, and getActionPrefix exposes the prefix so receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149549.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * A cancel request is acted on in onStartCommand before it is queued, so its branch in
	 * onHandleIntent is empty.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    // State management stuff
    private static Playlist currentPlaylist;
	/**
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread, so these fields are volatile to make writes on one thread visible on the other.
	 * broadcastError and the not-loaded broadcast copy this status's name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The same field holds the loader of whichever load or save ran last, which is why onDestroy
	 * checks status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand, so once true it applies to every later
     * request this instance handles.
     */
    private volatile boolean cancelled;

    // Local broadcaster for communicating with other components of this application
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The max age of 0 makes loadPlaylist skip its staleness check; onHandleIntent uses a one-day
     * limit only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio149549_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
    	intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
   public Radio149549_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Radio149549_PlaylistManager");
   }

    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
     * the data is not stale; otherwise it returns null. On a null result it records STALE,
     * NOT_FOUND or ERROR_LOADING, except after a loader cancellation, where it records nothing and
     * leaves the CANCELLED_LOADING report to onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // Load the data from the filesystem into memory
                long currentTime = System.currentTimeMillis();
                // The current time is taken before the read, so the age is measured from the start
                // of the load.
                playlistLoader.load(this, fileName);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // If the file has loaded, check if it's stale (if we're bothering to do that)
                    long age = currentTime - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 (one day), a timestamp 3,600,000 ms before
                    // currentTime gives age 3,600,000 and the playlist is fresh. An age of
                    // 90,000,000 is stale, and so is a timestamp later than currentTime, because
                    // its age is negative. With maxAge 0 or below, the check is skipped.
                    if((maxAge > 0L) && ((age < 0) || (age > maxAge)))
                    {
                        saveStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // It's not stale, so check the contents to build the playlist
                        playlist = playlistLoader.createPlaylist(this);
                        // FRESH is recorded and AudioService receives the playlist here, before
                        // onHandleIntent stores it as currentPlaylist and broadcasts it.
                        saveStatus(PlaylistStatus.FRESH);

                        // Pass the fresh playlist on to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(playlistLoader.hasFailed())
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the IOException catch to report NOT_FOUND.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that saveStatus persisted and returns UNKNOWN when no STATUS key has been
     * written yet. Mode 0 is Context.MODE_PRIVATE. PlaylistStatus.valueOf throws
     * IllegalArgumentException for a stored name that is not in the enum.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager", 0);
        if((preferences != null) && (preferences.contains("STATUS")))
        {
            String strStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the static playlist that later expand and save requests work on; completed loads
	 * and expands overwrite it as well.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING. A successful
	 * write records SAVED and broadcasts PLAYLIST_SAVED, and an IOException from the write takes
	 * the same error path. The ERROR broadcast then carries the file name whenever it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean error = false;
		
		// Write the playlist to the given file
		if((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			saveStatus(PlaylistStatus.SAVING);
			
			// This loader replaces the playlistLoader field, so a later onDestroy sees the writer,
			// not a reader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
		            // SAVED is committed before the broadcast, so a receiver that calls loadStatus
		            // sees the finished state.
		            saveStatus(PlaylistStatus.SAVED);

		            // Notify listeners that the playlist was saved successfully
		            Intent intent = new Intent();
		            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
		            broadcastManager.sendBroadcast(intent);
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					error = true;
				}
			}
		}
		else
		{
			error = true;
		}

        if(error)
        {
            saveStatus(PlaylistStatus.ERROR_SAVING);

            // Notify listeners that an error occurred.
            broadcastError(fileName, null);
        }
	}
	
    /**
     * Writes the status to the field and to preferences. commit writes synchronously, so by the
     * time a broadcast that follows goes out, the static status helpers already read the new
     * value.
     */
    private void saveStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev535138.app541766.Radio149549.PlaylistManager", 0);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
	
    /**
     * The STATUS extra is taken from the status field, so callers must call saveStatus first. A
     * null file name or playlist id leaves that extra out.
     */
    private void broadcastError(String fileName, String currentPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
        {
        	intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
        }
        if(currentPlaylistId != null)
        {
        	intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so they work from any ContextWrapper without
     * the service running in-process.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast send sees
        // a non-null manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't try to cancel writes
        if(status != PlaylistStatus.SAVING)
        {
            // This is skipped while status is SAVING, because the loader field then holds the
            // writer from savePlaylist. A loader is stopped by setting its state field to
            // CANCELLED directly.
            if((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
        if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    /**
     * This method is invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a worker
     * thread that runs independently from other application logic. So, if this
     * code takes a long time, it will hold up other requests to the same
     * IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call
     * stopSelf().
     *
     * @param intent The value passed to
     *        {@link android.content.Context#startService(android.content.Intent)}.
     */
    protected void onHandleIntent(Intent intent)
    {
    	// A null intent is ignored.
    	if(intent != null)
    	{
    		String action = intent.getAction();
    		
    		if(ACTION_LOAD.equals(action))
    		{
                // LOADING is recorded before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                saveStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the limit defaults to one day, so a file older than a
                // day counts as stale.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if((fileName != null) && (!"".equals(fileName)))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Check whether or not the loader has correctly cancelled itself
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // Any cancellation mark takes precedence over the result. This includes
                        // the flag, the loader, or a cancelled expander left from an earlier
                        // expand on this instance, and it reports CANCELLED_LOADING with an ERROR
                        // broadcast instead of a loaded one.
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        // The STATUS extra carries what loadPlaylist recorded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if(playlist == null)
                        {
                            // Notify that the playlist could not be loaded
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        else
                        {
                            // Notify whoever's interested that we've got an updated playlist available
                            if(playlist != null)
                            {
                                Intent intent2 = new Intent();
                                intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the send, so receivers that call
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", fileName);
                                intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        }
                    }
                }
                else
                {
                    // A null or empty file name is reported as ERROR_LOADING without touching the
                    // filesystem.
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
    		else if(ACTION_EXPAND.equals(action))
    		{
                saveStatus(PlaylistStatus.EXPANDING);

                // The expand works on a snapshot of the static playlist. If there is none, it ends
                // at ERROR_EXPANDING with an ERROR broadcast that has no file name or id.
                Playlist sourcePlaylist = currentPlaylist;
    			String currentPlaylistId = null;
                if(sourcePlaylist != null)
                {
                    // Read the ids of the resource arrays the playlist is expanded from
                	currentPlaylistId = sourcePlaylist.id;
                    // Each id defaults to 0 when its extra is missing. Resources.getStringArray
                    // throws Resources.NotFoundException for an id that names no resource, so
                    // callers must supply all four.
                    int filesArrayId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String fileName = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                    // A null file name passes this empty-string test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    Playlist playlist;
                    if(cancelled)
                    {
                        // A cancel that arrived before building reports CANCELLED_EXPANDING with
                        // the source id and returns at once.
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    }
                    else
                    {
                        if(sourcePlaylist != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                // The expander is created from the source id and title. The
                                // description, author, image URL, link and folder (as path) are
                                // copied below, so the built playlist keeps the source's details.
                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if(playlistExpander != null)
                                {
                                    String[] files = resources.getStringArray(filesArrayId);
                                    String[] titles = resources.getStringArray(titlesArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                    
                                    // Carry the playlist's details over to the expander
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    playlistExpander.link = sourcePlaylist.link;
                                    playlistExpander.path = sourcePlaylist.folder;
                                    
                                    // The four resource arrays are passed together to addTracks,
                                    // and build produces the expanded playlist.
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                else
                                {
                                    playlist = null;
                                }
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    // Check whether the expander was cancelled
                    if((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        // A cancel during building reports CANCELLED_EXPANDING even when a
                        // playlist was built.
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            // The order is: EXPANDED, then AudioService, then currentPlaylist and
                            // the PLAYLIST_EXPANDED broadcast, then an optional save. The save
                            // moves status on to SAVING and then to SAVED or ERROR_SAVING.
                            saveStatus(PlaylistStatus.EXPANDED);

                            // Notify the audio service that the playlist has been expanded
                            AudioService.onPlaylistExpanded(playlist);

                            // Publish the newly expanded playlist
                            if(playlist != null)
                            {
                                Intent intent2 = new Intent();
                                intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intent2.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }

                            // If requested, save the playlist to disk
                            if(saveAfterExpanding)
                            {
                                savePlaylist(playlist, fileName);
                            }
                        }
                        else
                        {
                            // A null result means the resources or the expander were unavailable,
                            // and it is reported as ERROR_EXPANDING with the source id.
                            saveStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
    		else if(ACTION_SAVE.equals(action))
    		{
    			// The save writes whatever currentPlaylist holds now. A null playlist or file name
    			// ends in ERROR_SAVING.
    			saveStatus(PlaylistStatus.SAVING);
    			String fileName = intent.getStringExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
    			savePlaylist(currentPlaylist, fileName);
    		}
    		else if(ACTION_CANCEL.equals(action))
    		{
    		}
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle any request to cancel operations immediately
		if((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			// This runs on the main thread, possibly while the worker is inside onHandleIntent.
			// The worker reads these marks once its load or expand step returns.
			cancelled = true;
            if(playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy then cancels any loader or expander
            // that is still pending or running.
            stopSelf();
		}

		// super.onStartCommand hands the intent to the worker queue and returns the restart mode,
		// so cancel intents also reach onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
