/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a LocalBroadcastManager broadcast carrying the filename,
 * playlist id or status. Each job records its progress as a PlaylistStatus in both the instance
 * field and private SharedPreferences, so other components can query it through the static helpers
 * without binding. The loaded or expanded playlist lives in a static field that later EXPAND and
 * SAVE jobs read. Cancel intents are caught in onStartCommand on the main thread, because queued
 * intents wait for the current job; there they flag the running loader and expander.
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

public class Radio149536_PlaylistManager extends IntentService {

	public final static String getActionPrefix() {
		return "com.mivorio.dev535138.app541766.Radio149536.PlaylistManager.";
	}

	public final static String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149536.PlaylistManager";

	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions (no Radio149536 segment), so senders must
	 * use these constants rather than rebuild the strings.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist to have filled
	 * it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, so after a CANCEL it affects every later job handled by this
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a stored file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio149536_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Uses commit, which writes synchronously, so a getStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status into the broadcast, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing was stored; because it reads preferences, it still reports the
	 * last job's final status after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null if the read is cancelled (status stays LOADING), too old (STALE), missing
	 * (NOT_FOUND), or unreadable or stopped (ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the file's age is measured against the
				// moment the load started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// loading was cancelled or stopped - exit quietly
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
				// Example: with the LOAD default of 86,400,000 ms and a file stamped 90,000,000 ms
				// earlier, age exceeds the limit and the result is STALE; a negative age
				// (timestamp in the future) is STALE too; maxAge 0 or less skips the check.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent checks for
				// cancellation and stores it in currentPlaylist.
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				p = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist or a null or empty filename skips the save and drops to ERROR_SAVING
		// below, as does either I/O exception; only a successful save returns early with
		// PLAYLIST_SAVED.
		if (p == null || fileName == null || "".equals(fileName)) {
			// parameter validation
		}
		else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

	public Radio149536_PlaylistManager() {
		// IntentService needs a name for its single worker thread, on which all jobs run in order.
		super("Radio149536_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every job path sends through broadcastManager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL acts here rather than in the queue so it can reach a job already running; the
		// intent still goes to super and is queued, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service does not
		// cancel a save in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day (24 × 60 × 60 × 1000 =
				// 86,400,000 ms).
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				Playlist p = null;
				if (fileName == null || "".equals(fileName)) {
					p = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					p = loadPlaylist(fileName, maxAgeMilliSecs);
					boolean brdcst = true;
					// A cancel seen after loading discards even a loaded playlist and sends
					// BROADCAST_ERROR with CANCELLED_LOADING instead of a loaded or not-loaded
					// broadcast; an expander cancelled in an earlier job also counts, since the
					// field keeps the last expander.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						p = null;
						brdcst = false;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					if (p != null) {
						if (p != null && brdcst) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only when the load succeeded and was not
							// cancelled.
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						if (brdcst) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four resource ids must be supplied; a missing extra gives id 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports it as
					// ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p = null;
					// A cancel received at any time earlier in this instance's life stops
					// expansion before any work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the current playlist's id, title and metadata
							// and appends tracks from the four parallel arrays; build() yields p,
							// which replaces currentPlaylist only if expansion was not cancelled.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.link = currentPlaylist.link;
								playlistExpander.path = currentPlaylist.folder;
								p = playlistExpander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during expansion discards the built
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// cancelled - broadcast and exit
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified with the expanded playlist;
							// currentPlaylist is replaced by p only afterwards.
							AudioService.onPlaylistExpanded(p);
							if (p != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								currentPlaylist = p;
								broadcastManager.sendBroadcast(i);
							}
							// The save runs after the EXPANDED broadcast, so receivers learn of
							// the expansion first and then get PLAYLIST_SAVED or the save error.
							if (saveAfterExpanding) {
								savePlaylist(p, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// Nothing has been loaded yet, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

}
