/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the status field and in shared preferences, so the static status helpers can read it without a
 * service instance. A successful load or expand goes into the static currentPlaylist, and EXPAND
 * and SAVE then work on it, so a LOAD or setCurrentPlaylist has to come first. Cancel intents are
 * caught in onStartCommand, which flags the running loader and expander and stops the service.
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

public class Radio149514_PlaylistManager extends IntentService
{
	
	public static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149514.PlaylistManager.";

	/**
	 * These names are sent through LocalBroadcastManager. BROADCAST_ERROR carries the name of the
	 * failing status in the status extra.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";  
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * ACTION_CANCEL is acted on in onStartCommand, not in the worker queue.
	 */
	private static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";

	private static final String SHARED_PREF_NAME = "com.mivorio.dev535138.app541766.Radio149514.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance and is reachable from the static
	 * accessors. LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a cancel request and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Radio149514_PlaylistManager()
	{
		super("Radio149514_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which turns off the staleness test in loadPlaylist. Without the
	 * extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio149514_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads the named file through a new PlaylistLoader kept in the field so a cancel can reach
	 * it. It returns the playlist only on success, marked FRESH. It returns null on a stale or
	 * missing file, an I/O error, a reported failure or a cancel. A cancel leaves the status as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// a positive maximum age rejects files older than that (or dated in the future)
					long age = now - playlistLoader.timestamp;
					// Example: with a one-day maximum of 86,400,000 ms and a file stamped two days
					// before now, age is 172,800,000, so the result is STALE and null. A maximum
					// of 0 skips this test.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed, so it works from any ContextWrapper without
	 * a running service. It returns UNKNOWN when nothing is stored. valueOf maps the stored name()
	 * string back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, status.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return BROADCAST_ACTION_PREFIX;
	}

	/**
	 * Replaces the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING before any write. A
	 * successful save broadcasts PLAYLIST_SAVED with the filename. An IOException sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the field, so a cancel or onDestroy during the save sees this loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}

		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

	}

	/**
	 * commit() writes synchronously, so getStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the current status field, so callers set the failing status first. The filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any intent is handled, since every result is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while the status is SAVING. Otherwise a load or save still in
		// progress is marked cancelled, as is a running or pending expander.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isLoading() || playlistLoader.isSaving())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time, in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Playlist.MILLSECS_IN_1_DAY);
				// A missing or empty filename fails before any file access, after the status has
				// already gone to LOADING.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the null result, so a cancelled load is reported
				// as CANCELLED_LOADING through BROADCAST_ERROR rather than as PLAYLIST_NOT_LOADED.
				// A cancelled expander left from an earlier EXPAND on this instance also counts.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					(playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load gave nothing, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers that call getCurrentPlaylist get
					// this playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Builds a new playlist from the current one plus the tracks in four string-array
				// resources, whose ids come from the extras and are passed together to addTracks.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured here for the error broadcasts below.
				final String playlistId = playlist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filenameHint = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a hint that is not empty. A null hint
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filenameHint)) 
										&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while addTracks runs. The source playlist's metadata is copied onto
							// it before the tracks are added.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.path = playlist.folder;

								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel during expansion takes precedence over any playlist that was built.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
 					// AudioService gets the expanded playlist before currentPlaylist is replaced
 					// and PLAYLIST_EXPANDED is sent. The optional save runs last and reports
 					// through its own broadcast.
 					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filenameHint);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again unless it rejects the inputs.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// cancel requests are handled here so they take effect while another intent is still being processed
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// These writes happen on the main thread, so the fields are volatile for the
				// worker thread to see them.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
