/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. The current PlaylistStatus is kept in a field and also written to
 * private shared preferences, so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. onHandleIntent dispatches on the action. LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from currentPlaylist plus string-array
 * resources and can chain into savePlaylist, and SAVE writes currentPlaylist. EXPAND and SAVE
 * therefore need a prior successful LOAD or a setCurrentPlaylist call. CANCEL is acted on in
 * onStartCommand by flagging the loader and expander, which the worker checks after each step.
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

public class Radio149523_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev535138.app541766.Radio149523.PlaylistManager."; //$NON-NLS-1$
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";//$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$
	private static final String EXTRA_PREFIX = "com.mivorio.dev535138.app541766.PlaylistManager.extra."; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 * The status lives under a single key in this private prefs file. readStatus parses it with
	 * valueOf, so a stored name that matches no PlaylistStatus constant throws
	 * IllegalArgumentException.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149523.PlaylistManager"; //$NON-NLS-1$
	private static final String PREFS_KEY_STATUS = "STATUS"; //$NON-NLS-1$
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
	 * outlives a single service instance. The worker replaces it only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them from the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio149523_PlaylistManager() {
		super(Radio149523_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet.
		PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null!=prefs && prefs.contains(PREFS_KEY_STATUS)) {
			String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			localStatus = PlaylistStatus.valueOf(statusStr);
		}
		return localStatus;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus localStatus = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so during an expansion
		// both helpers return true.
		return localStatus == PlaylistStatus.LOADING
				|| localStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus localStatus = readStatus(context);
		return localStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus localStatus = readStatus(context);
		return localStatus == PlaylistStatus.SAVING
				|| localStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio149523_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
		// this intent is accepted however old it is. An intent without this extra defaults to one
		// day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a handle to the LocalBroadcastManager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The save path in savePlaylist also stores its loader in this same field, so a loader is
		// not cancelled while the status is SAVING, and an in-progress save is left to finish.
		if((status != PlaylistStatus.SAVING)
				&& (null!=loader && (loader.isRunning() || loader.isPending()))){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	//try to stop loading
		}
		if((null!=expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();	//try to stop expansion
		}
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect even while the
		// worker is busy with an earlier intent. The intent is still passed to super and later
		// reaches the empty CANCEL branch of onHandleIntent.
		if((intent!=null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander!=null) expander.cancel();
			stopSelf();
		}
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if(null!=intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// the intent to load a playlist from a file
				setStatus(PlaylistStatus.LOADING);
				//get the filename to load
				final String plxFilename = intent.getStringExtra(EXTRA_FILENAME);
				//get the max playlist age in milliseconds (0 means always load)
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist pl = null;
				// broadcastError omits a null filename, so an absent filename produces an error
				// broadcast with only the ERROR_LOADING status.
				if(plxFilename==null || "".equals(plxFilename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(plxFilename,null);
				} else {
					pl = loadPlaylist(plxFilename, maxAgeMillis);
					// Cancellation is checked after loading and takes priority over any result.
					// loadPlaylist leaves the status at LOADING when the loader was cancelled, and
					// this branch replaces it with CANCELLED_LOADING.
					if(cancelled || ((loader!=null) && loader.isCancelled()) || ((expander!=null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(plxFilename, null);
					} else {
						// A null playlist means stale, not found, failed or I/O error. The
						// NOT_LOADED broadcast carries the status so receivers can tell these
						// apart.
						if(pl!=null) {
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before the broadcast is sent, so a
								// receiver that calls getCurrentPlaylist sees the new playlist.
								currentPlaylist = pl;
								broadcastIntent.putExtra(EXTRA_FILENAME, plxFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, plxFilename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// the intent to expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// The local copy keeps the source fixed even if setCurrentPlaylist is called
				// during the expansion.
				final Playlist sourcePl = currentPlaylist;
				if(null!=sourcePl) {
					final String plId = sourcePl.id;
					// A missing extra yields id 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve. That exception is
					// not caught here, so callers must supply all four array ids.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String plxFilename = intent.getStringExtra(EXTRA_FILENAME);
					// This is false when the filename is empty or the extra is absent. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(plxFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePl.id);
						return;
					} else {
						if (null != sourcePl) {
							// expand the playlist
							//create the playlist expander
							Resources resources = getResources();
							if (null != resources) {
								// The expander starts from the source id and title, and the
								// remaining metadata is copied from the source before the tracks
								// are added. The source folder becomes the expander's path.
								expander = new Playlist.PlaylistExpander(sourcePl.id, sourcePl.title);
								if (null != expander) {
									// get the client resources
									final String[] filesArray = resources.getStringArray(filesArrayId);
									final String[] titlesArray = resources.getStringArray(titlesArrayId);
									final String[] descsArray = resources.getStringArray(descsArrayId);
									final String[] typesArray = resources.getStringArray(typesArrayId);
									// copy the playlist's track data into the expander
									expander.description = sourcePl.description;
									expander.imageUrl = sourcePl.imageUrl;
									expander.author = sourcePl.author;
									expander.link = sourcePl.link;
									expander.path = sourcePl.folder;
									// The four arrays are passed together, presumably as parallel
									// per-track data.
									pl = expander.addTracks(filesArray, titlesArray, descsArray, typesArray)
											.build();
								}
							}
						}
					}
					// check for cancellation
					if(null!=expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if(pl!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast is sent
						// and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(pl);
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand) {
							// The save runs after the EXPANDED broadcast and overwrites the status
							// with SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(pl, plxFilename);
						}
					}  else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}  else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String plxFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The save uses whatever currentPlaylist holds when the intent runs. If it is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, plxFilename);
			}  else if(ACTION_CANCEL.equals(action)) {
				// nothing to do here; handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist pl, final String plxFilename) {
		if(pl==null || plxFilename==null || "".equals(plxFilename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(plxFilename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the shared field so that CANCEL can reach it.
			loader = new Playlist.PlaylistLoader(pl);
			if(null!=loader) {
				try {
					loader.save(this, plxFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, plxFilename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(plxFilename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus value) {
		// The field is updated first, then commit() writes synchronously, so readStatus in another
		// component sees the new value as soon as this returns. Blocking is acceptable here
		// because the callers run on the worker thread.
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null!=prefs) {
    		SharedPreferences.Editor ed = prefs.edit();
    		if(null!=ed) {
    			ed.putString(PREFS_KEY_STATUS, value.name());
    			ed.commit();
    		}
		}
	}

    private void broadcastError(String plxName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so each caller sets the status before calling
		// this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(plxName!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, plxName);
		}
		if(playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

    private Playlist loadPlaylist(String plxName, long maxAge) {
		Playlist localPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader!=null) {
			try {
				// now is captured before loading. Example: with maxAge 86400000 and a file
				// timestamp 90000000 ms before now, age is 90000000, which exceeds maxAge, so the
				// result is STALE and null is returned.
				final long now = System.currentTimeMillis();
				loader.load(this, plxName);
				if(!(loader.isCancelled() || loader.hasFailed())) {
					long age = (now - loader.timestamp);
					// A negative age, meaning a timestamp in the future, also counts as stale. A
					// maxAge of 0 or less skips the check entirely.
					if(maxAge >0 && (age<0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						localPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(localPlaylist);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return localPlaylist;
	}

}
