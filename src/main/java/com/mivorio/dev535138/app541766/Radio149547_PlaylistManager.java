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
 * The Playlist Manager. This service does its work on a background
 * thread so as not to block the UI thread.
 *
 * It loads, expands and saves playlists, and sends out local
 * broadcasts after these operations.
 *
 * A number of static utility methods are provided for building
 * Intents, getting the playlist status (the last state of which is
 * persistent), getting the currently-active playlist, and a number
 * of boolean methods for testing the status.
 *
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Radio149547_PlaylistManager
	extends IntentService
	{
	// Incoming Intent actions from UI:

	public final static String
		ACTION_LOAD_PLAYLIST       = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.action.LOAD",
		ACTION_SAVE_PLAYLIST       = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.action.SAVE",
		ACTION_CANCEL_PLAYLIST     = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.action.CANCEL",
		ACTION_EXPAND_PLAYLIST     = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.action.EXPAND";

	// Broadcast actions received by UI:

	public final static String
		ACTION_BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_LOADED",
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		ACTION_BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		ACTION_BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.PLAYLIST_SAVED",
		ACTION_BROADCAST_ERROR                  = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.broadcast.ERROR";

	// Intent extra data fields:

	public final static String
		EXTRA_FILENAME               = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_TITLES_RES_ID          = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_FILES_RES_ID           = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_PLAYLIST_ID            = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS                 = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is stored under KEY_STATUS in this private preferences file, so the static status
	 * helpers can read it from any context in the package without binding to the service.
	 */
	private final static String
		PREFS_NAME                = "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager",
		KEY_STATUS                = "STATUS";

	// Playlist manager state:

	private static Playlist
		currentPlaylist           = null;
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same applies to cancelled, loader and expander.
	 */
	private volatile PlaylistStatus
		status                    = PlaylistStatus.UNKNOWN;
	private volatile boolean
		cancelled;

	private LocalBroadcastManager
		broadcastManager;

	private volatile Playlist.PlaylistLoader
		loader;
	private volatile Playlist.PlaylistExpander
		expander;

	/**
	 * Default constructor, as is required by the Android manifest
	 * framework.
	 */
	public Radio149547_PlaylistManager()
		{
		// The name is given to the IntentService worker thread.
		super("Radio149547_PlaylistManager");
		}

	/**
	 * Static utility method to build an Intent to LOAD a playlist
	 * file.
	 * 
	 * @param context the context within which to work
	 * @param filename the path to the playlist file
	 * @return an Intent for sending to the PlaylistManager
	 */
	static Intent createLoadIntent(Context context, String filename)
		{
		// create Intent:

		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio149547_PlaylistManager.class);

		// set up Intent parameters:

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadPlaylist, so a load started with this
		// Intent never reports STALE. Intents without this extra get a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
		}

	/**
	 * Private utility method to set up the PlaylistLoader for loading
	 * a playlist.
	 *
	 * @param filename the path to the playlist file
	 * @param maxAgeMillis the maximum allowed age for the playlist
	 * file, or 0 for no limit
	 * @return a fully-loaded Playlist instance, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
		{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
			{
			try
				{
				// load playlist from asset/file:

				long now = System.currentTimeMillis();
				// load can return normally after being cancelled or failing. In both cases
				// playlist stays null; after a cancel the status stays LOADING, as onHandleIntent
				// set it, and after a failure it becomes ERROR_LOADING.
				loader.load(this, filename);
				if (loader.isCancelled())
					{
					// pass
					}
				else if (loader.hasFailed())
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					}
				else
					{
					boolean expired;
					// A negative age means the file's timestamp is in the future, and that also
					// counts as expired. Example: maxAgeMillis 86,400,000 and a file modified 25
					// hours ago gives an age of 90,000,000, so the playlist is STALE and is not
					// built.
					long age = now - loader.timestamp;
					expired  = (maxAgeMillis > 0L)
					&&         ((age < 0) || (age > maxAgeMillis));
					
					if (expired)
						{
						// A stale file still returns null, so onHandleIntent sends
						// PLAYLIST_NOT_LOADED with STALE in EXTRA_STATUS.
						setStatus(PlaylistStatus.STALE);
						}
					else
						{
						// build playlist object:

						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// hand the playlist object to the audio service:

						AudioService.onPlaylistLoaded(playlist);						
						}
					}
				}
			catch (FileNotFoundException fnfe)
				{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);				
				}
			catch (IOException ioe)
				{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
				}
			}

		// Null on cancel, failure, expiry or I/O error. The caller tells these apart by status and
		// the cancel flags.
		return playlist;
		}

	/**
	 * Utility method that returns the last status of the playlist
	 * manager. This is persistent, so it can be queried even when
	 * not bound to the Playlist Manager.
	 * 
	 * @param context a ContextWrapper for getting the SharedPreferences
	 * @return the current playlist status, or, if not known,
	 * UNKNOWN
	 * @see #isLoadingOrExpanding(ContextWrapper)
	 * @see #isExpanding(ContextWrapper)
	 * @see #isSavingOrExpanding(ContextWrapper)
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
		{
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME,
			MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
			{
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant, for example after an enum constant is renamed.
			retVal = PlaylistStatus.valueOf(statusName);
			}

		return retVal;
		}

	/**
	 * Utility method that returns whether playlist is currently
	 * being expanded. This is tested against the last status,
	 * so it can be queried even when not bound to the Playlist
	 * Manager.
	 * 
	 * @param context a ContextWrapper for getting the SharedPreferences
	 * @return true if playlist is currently expanding, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context)
		{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
		}

	/**
	 * Utility method that returns whether playlist is currently
	 * loading or being expanded. This is tested against the last
	 * status, so it can be queried even when not bound to the
	 * Playlist Manager.
	 * 
	 * @param context a ContextWrapper for getting the SharedPreferences
	 * @return true if playlist is currently loading or expanding,
	 * otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
		|       (status == PlaylistStatus.EXPANDING));
		}

	/**
	 * Utility method that returns whether playlist is currently
	 * saving or being expanded. This is tested against the last
	 * status, so it can be queried even when not bound to the
	 * Playlist Manager.
	 * 
	 * @param context a ContextWrapper for getting the SharedPreferences
	 * @return true if playlist is currently saving or expanding,
	 * otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
		|       (status == PlaylistStatus.EXPANDING));
		}

	/**
	 * Returns the name prefix used by this service.
	 *
	 * @return the name prefix used by this service
	 */
	public static String getActionPrefix()
		{
		return "com.mivorio.dev535138.app541766.Radio149547.PlaylistManager.";
		}

	/**
	 * Static utility method to inform PlaylistManager of the
	 * currently loaded playlist.
	 * 
	 * @param playlist the currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
		{
		// EXPAND and SAVE read this playlist. onHandleIntent also overwrites it after a successful
		// load or expansion.
		currentPlaylist = playlist;
		}

	/**
	 * The internal SAVE implementation.
	 *
	 * @param playlist the Playlist object to save
	 * @param path the path to the playlist file
	 */
	private void savePlaylist(Playlist playlist, String path)
		{
		// A null playlist or a null or empty path skips straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null)
		&&  (path != null)
		&&  !"".equals(path))
			{
			// indicate that we are saving:

			setStatus(PlaylistStatus.SAVING);

			// create the loader:

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				{
				return;
				}

			// save the playlist and indicate that the save
			// succeeded:

			try
				{
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);

				// inform UI that we are all done:

				Intent onward = new Intent();
				onward.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				onward.addCategory(Intent.CATEGORY_DEFAULT);
				onward.putExtra(EXTRA_FILENAME, path);

				broadcastManager.sendBroadcast(onward);
				// This return skips the shared error handling below; an IOException falls through
				// to it.
				return;
				}
			catch (IOException ioe)
				{
				ioe.printStackTrace();

				// pass through to the error clause following:
				}
			}

		// broadcastError reads this.status, so the status must be set first for the Intent to
		// carry ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
		}

	/**
	 * Private method that stores the current playlist status to
	 * SharedPreferences so that other components in this package
	 * can query status without being bound to the service.
	 * 
	 * @param status one of the PlaylistStatus enumerated status
	 * values
	 */
	private void setStatus(PlaylistStatus status)
		{
		// The field is updated before the preferences, so broadcastError reports this status even
		// when the preferences are unavailable.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME,
			MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
				}
			}
		}

	/**
	 * Private method for sending out status broadcast in case of
	 * error.
	 * @param filename an optional filename
	 * @param playlistId an optional playlist ID
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent onward = new Intent();
		onward.setAction(ACTION_BROADCAST_ERROR);
		onward.addCategory(Intent.CATEGORY_DEFAULT);
		// Always present, taken from the last setStatus call, so callers must set the status
		// before calling this.
		onward.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			{
			onward.putExtra(EXTRA_FILENAME, filename);
			}
		if (playlistId != null)
			{
			onward.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
		broadcastManager.sendBroadcast(onward);
		}

	/**
	 * Utility method that returns the current (and most recently
	 * loaded) playlist.
	 * @return the most recently-loaded, still-current playlist
	 */
	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
		{
		super.onCreate();
		// Obtained once per service instance and used for every broadcast from the worker thread.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
		{
		// don't be cancelling the loader while saving!

		if (status != PlaylistStatus.SAVING)
			{
			if ((loader != null)
			&&  (loader.isLoading() || loader.isSaving()))
				{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		// The expander is cancelled whatever the status, including SAVING.
		if ((expander != null)
		&&  (expander.isRunning() || expander.isPending()))
			{
			expander.cancel();
			}

		super.onDestroy();
		}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (intent != null)
			{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
				{
				// LOADING is stored before validation, so isLoadingOrExpanding is true while the
				// request runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without EXTRA_MAX_AGE_MILLISECS the limit is one day: 1000*60*60*24 = 86,400,000
				// ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
				// A missing or empty filename ends with ERROR_LOADING and an error broadcast, and
				// the loader is never created.
				if ((filename == null) || "".equals(filename))
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					}
				else
					{
					// delegate to Playlist.PlaylistLoader:

					final Playlist playlist = loadPlaylist(filename, maxAge);

					// (1) we may have been cancelled while loading,
					// and/or (2) we may have produced a playlist
					// object even while being cancelled:

					if (cancelled
					||  ((loader != null)
					&&   loader.isCancelled())
					||  ((expander != null)
					&&   expander.isCancelled()))
						{
						// indicate that we were cancelled:

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation wins even when a playlist was built, so a cancelled load
						// never replaces currentPlaylist.
						broadcastError(filename, null);
						}

					// if we have not been cancelled, announce
					// the loaded playlist:

					else if (playlist != null)
						{
						// inform UI that we are all done:

						if (playlist != null)
							{
							Intent onward = new Intent();
							onward.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							onward.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only after an uncancelled load, so later
							// EXPAND and SAVE requests use this playlist.
							currentPlaylist = playlist;
							onward.putExtra(EXTRA_FILENAME, filename);
							onward.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(onward);
							}
						}

					// if playlist is still missing, indicate that:

					else
						{
						// indicate and inform UI:

						Intent onward = new Intent();
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						onward.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						onward.addCategory(Intent.CATEGORY_DEFAULT);
						onward.putExtra(EXTRA_STATUS, status.name());
						onward.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(onward);
						}
					}
				}

			else if (ACTION_EXPAND_PLAYLIST.equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);

				// watch out for null input playlist:

				final Playlist input = currentPlaylist;
				if (input == null)
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}

				else
					{
					Playlist output = null;

					final String playlistId = input.id;

					// Each ID defaults to 0 when its extra is missing, and getStringArray throws
					// Resources.NotFoundException for 0.
					final int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
					final int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
					final int typesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					final int descriptionsId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final String
						filename  = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false.
					// saveAfterExpanding can then be true with no path, and savePlaylist reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
					&&                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// handle cancel:

					if (cancelled)
						{
						// Nothing in this class resets cancelled, so once a CANCEL arrives, later
						// requests to this instance also report cancellation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
						return;
						}
					else if (input != null)
						{
						final Resources resources = getResources();
						if (resources != null)
							{
							// create a new Expander:

							expander = new Playlist.PlaylistExpander(input.id, input.title);
							if (expander != null)
								{
								// fetch arrays from resources:

								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] types        = resources.getStringArray(typesResId);

								// expand:

								expander.path         = input.folder;
								expander.author       = input.author;
								expander.playbackOrder = input.playbackOrder;
								expander.repeatMode   = input.repeatMode;

								output = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}

					// the expander may have been cancelled--if so,
					// update status and announce via broadcast:

					if ((expander != null)
					&&  expander.isCancelled())
						{
						// This is checked before output, so a cancelled expansion is reported as
						// cancelled even if expand returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						}

					// otherwise just handle other errors:

					else if (output != null)
						{
						// indicate that expansion succeeded:

						setStatus(PlaylistStatus.EXPANDED);

						// tell the audio service about the expansion:

						AudioService.onPlaylistExpanded(output);

						// inform UI that we are all done:

						if (output != null)
							{
							Intent onward = new Intent();
							onward.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							onward.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful expansion replaces currentPlaylist, so a later
							// SAVE writes the expanded version.
							currentPlaylist = output;
							onward.putExtra(EXTRA_PLAYLIST_ID, output.id);

							broadcastManager.sendBroadcast(onward);
							}

						// should we save after expanding?

						if (saveAfterExpanding)
							{
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so listeners get EXPANDED first and then SAVED or ERROR.
							savePlaylist(output, filename);
							}
						}
					else
						{
						// indicate that expansion errored out:

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						}
					}
				}

			else if (ACTION_SAVE_PLAYLIST.equals(action))
				{
				final Playlist playlist = currentPlaylist;
				final String filename   = intent.getStringExtra(EXTRA_FILENAME);

				// When its inputs are valid, savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
				}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
				{
				// cancelling is handled in onStartCommand()
				}
			}
		}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if ((intent != null)
		&&  ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
			{
			// Handled here on the main thread because IntentService queues intents; a CANCEL would
			// otherwise wait behind the work it is meant to stop.
			cancelled = true;

			if (loader != null)
				{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			if (expander != null)
				{
				expander.cancel();
				}
			this.stopSelf();
			}

		// The CANCEL Intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
		}
	}
