/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a local broadcast whose action
 * starts with one shared prefix. Each step records a PlaylistStatus in a volatile field and in a
 * private shared-preferences file, so other components can poll it through the static getStatus
 * helpers. The loaded or expanded playlist is held in a static field that EXPAND reads and SAVE
 * writes out, so both rely on an earlier LOAD or setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, so they can reach a loader or expander that the worker is
 * running.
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

public class Radio149408_PlaylistManager extends IntentService {

	public Radio149408_PlaylistManager() {
		super("Radio149408_PlaylistManager");
	}

	/**
	 * The prefix to use on all Intent Actions published by this class (and associated classes of Playlist Manager)
	 */
	private static final String ACT = "com.mivorio.dev535138.app541766.Radio149408.PlaylistManager.";

	/**
	 * The prefix used on all Intent extras of the Playlist Manager
	 */
	private static final String EXTRA = "com.mivorio.dev535138.app541766.PlaylistManager.extra.";

	/**
	 * Package-visible so other classes can open the same preferences file; the status is stored
	 * there under STATUS_KEY as the enum constant's name.
	 */
	static final String PREFERENCE_FILE_KEY = "com.mivorio.dev535138.app541766.Radio149408.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Manager actions
	private static final String ACTION_CANCEL = ACT+"action.CANCEL";
	private static final String ACTION_LOAD = ACT+"action.LOAD";
	private static final String ACTION_EXPAND = ACT+"action.EXPAND";
	private static final String ACTION_SAVE = ACT+"action.SAVE";

	// Extras
	private static final String EXTRA_FILENAME = EXTRA+"FILENAME";
	/**
	 * Read as a long; zero or less means any age is accepted, as loadPlaylist checks.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA+"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA+"STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA+"PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA+"SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reads it, so the
	 * status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the job in progress so onStartCommand and onDestroy, on the main thread, can cancel it
	 * while the worker thread runs it; each keeps its last value after its job ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared here, so for the rest of this service
	 * instance later loads and expands also report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * The max age of 0 switches off the age check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,ctx,Radio149408_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0l);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old. A cancelled
	 * open leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename,long maxAgeMillisecs) {
		Playlist results = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from the start of the request.
				// Example: with a one-day limit (86,400,000 ms) and a file stamped two days
				// earlier, loadedTime is 172,800,000, past the limit, so the status becomes STALE
				// and null is returned.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long loadedTime = now - loader.timestamp;
					// A negative age, from a timestamp later than now, counts as stale unless the
					// limit is switched off.
					if (maxAgeMillisecs <= 0 || (loadedTime >= 0 && loadedTime <= maxAgeMillisecs)) {
						results = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before it is returned, so it has it
						// before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(results);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace(); // TODO: log this
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}



		return results;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus results = PlaylistStatus.UNKNOWN;
		// Reads what setStatus committed, so code outside this service sees the latest status.
		final SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_FILE_KEY,MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant.
			results = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
		}
		return results;
	}

	/**
	 * Receivers build filter actions from this prefix, for example prefix plus
	 * broadcast.PLAYLIST_LOADED or broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return ACT;
	}

	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		Radio149408_PlaylistManager.currentPlaylist = newPlaylist;
	}

	private void savePlaylist(final Playlist newPlaylist, final String filename) {
		// A null playlist or a null or empty filename skips the save and goes straight to the
		// error path below.
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(ACT+"broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save out of the error path; an IOException
				// instead falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace(); // TODO: log this
			}
		}

		// Save failed, so broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the status is stored before this method returns.
		final SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE_KEY,MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACT+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at the call, which is how receivers tell load, expand, save
		// and cancel errors apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; otherwise a pending or running load is marked
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) { // We always let the save complete first
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,Playlist.MILLSECS_IN_1_DAY);
				// An absent or empty filename fails at once without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result, so a playlist loaded before the cancel
					// arrived is dropped. An expander left cancelled by an earlier EXPAND also
					// counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							// Stored as current so later EXPAND and SAVE requests work on it.
							Radio149408_PlaylistManager.currentPlaylist = loadedPlaylist;
							// Broadcast result
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACT + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_FILENAME,filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACT + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, such as NOT_FOUND, STALE or
							// ERROR_LOADING, tells receivers why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist resultsPlaylist = null;

				// Expanding playlist data...
				final Playlist currentPlaylist = Radio149408_PlaylistManager.currentPlaylist;
				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;

				// Each id must name a string-array resource; the default 0 is not a valid resource
				// id, so omitting one makes getStringArray throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set it still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

				if (cancelled) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the current one's id, title and the metadata
							// copied below; its tracks come from the four resource arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.path = currentPlaylist.folder;
								resultsPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
				}

				// A cancel that arrived during addTracks or build wins over the built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (resultsPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultsPlaylist);

						// Broadcast result
						if (resultsPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACT + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a following SAVE
							// writes the expanded version.
							Radio149408_PlaylistManager.currentPlaylist = resultsPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultsPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save starts only after the EXPANDED broadcast has gone out, so
						// receivers see that before SAVED or a save error.
						if (saveAfterExpanding) {
							savePlaylist(resultsPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio149408_PlaylistManager.currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread when the request is sent, ahead of the worker queue, so it
			// can flag a load or expand already running. The intent still goes to super, which
			// queues it, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels the expander, and the loader
				// unless a save is running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
