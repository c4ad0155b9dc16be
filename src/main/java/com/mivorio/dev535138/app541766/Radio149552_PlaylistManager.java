/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, chosen by the action suffix LOAD, EXPAND or SAVE after getActionPrefix(). Each step
 * records a PlaylistStatus twice: in the volatile status field and, through setStatus, in private
 * SharedPreferences under "STATUS", so the static getStatus/isLoading/isExpanding/isSaving helpers
 * can read progress from any ContextWrapper. Results leave as local broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR) carrying the status name,
 * filename and playlist id. The static currentPlaylist is shared state: successful load and expand
 * broadcasts set it, and EXPAND and SAVE read it, so a SAVE or EXPAND needs an earlier successful
 * LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, before
 * queued work runs.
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

public class Radio149552_PlaylistManager extends IntentService
{

    /**
     * Replaced on every load and every save, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the value last written by setStatus; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and never cleared, so once a CANCEL arrives every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private static Playlist currentPlaylist;

	public Radio149552_PlaylistManager() {
		super("Radio149552_PlaylistManager");
	}

    public static String getActionPrefix() {
        //noinspection StringBufferReplaceableByString
        return new StringBuilder().append("com.mivorio.dev535138.app541766.Radio149552").
            append(".PlaylistManager.").toString();
    }
	
	/**
	 * A missing key gives UNKNOWN; a stored name is turned back into the enum with valueOf, so
	 * only names written by setStatus are expected there.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.mivorio.dev535138.app541766.Radio149552.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return s;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() { return  currentPlaylist; }

	static void setCurrentPlaylist(Playlist currentPlaylist) { Radio149552_PlaylistManager.currentPlaylist = currentPlaylist; }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
			null, context, Radio149552_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a saved file of any age, because maxAge <= 0
        // skips the age test.
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS",
            (long)(0));
		return intent;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set before the write, and commit() is synchronous, so a getStatus call
		// after this returns the new value.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev535138.app541766.Radio149552.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the playlist being written, so it is left alone and
		// only the expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
		Resources resources;
		if (intent != null) {
			final String action = intent.getAction();
            // Actions are compared as prefix plus suffix; an unknown action or a null intent does
            // nothing.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				long maxAge = intent.getLongExtra(
					"com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so it overwrites FRESH or STALE set by
					// loadPlaylist; the expander test also sees an expander left over from an
					// earlier EXPAND.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// The status sent here tells why, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistID = null;
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int fileResID = intent.getIntExtra(
						"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(
						"com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(
						"com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResID = intent.getIntExtra(
						"com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
                        "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
					boolean afterExpanding = false;
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						afterExpanding = intent.getBooleanExtra(
                            "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (playlistExpander != null) {
							String[] fileNames = resources.getStringArray(fileResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] types = resources.getStringArray(typesResID);
							playlistExpander.title = currentPlaylist.title;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.path = currentPlaylist.folder;
							// The four arrays are handed over in parallel, one entry per track,
							// and the built playlist keeps the current playlist's id, title,
							// image, author, description and folder.
							playlist = playlistExpander.addTracks(fileNames, titles, descriptions, types).build();
						}
					}
					// An expander cancelled during addTracks or build wins over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before receivers get the broadcast, and the
							// save, if asked for, runs only after both.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							if (afterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					"com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME");
                // Saves whatever the static currentPlaylist holds; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this can stop
            // a load or expansion still running on the worker thread; the CANCEL intent is still
            // queued and ignored there.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
            try {
                // The time is taken before loading, so age is measured against the start of the
                // load.
                long now = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		// Check if the load was cancelled.
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			long age = now - playlistLoader.timestamp;
        			// With maxAge 86,400,000 a file stamped 2 hours earlier (age 7,200,000) is
        			// FRESH; one stamped 25 hours earlier is STALE and null is returned; a
        			// timestamp in the future gives a negative age and is STALE unless maxAge <=
        			// 0.
        			if ((maxAge <= 0) || (age >= 0  && age <= maxAge)) {
                        playlist = playlistLoader.createPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(playlist);
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        		else if (playlistLoader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		return playlist;
	}

    @SuppressWarnings("UnusedParameters")
    private void broadcastPlaylistLoaded(
            Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is set before sending, so receivers calling getCurrentPlaylist see
		// the new one; playlist must be non-null because its id is read.
		currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID",
            playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

	@SuppressWarnings("UnusedParameters")
    private void broadcastPlaylistNotLoaded(
            String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistExpanded(
            Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As on load, the expanded playlist replaces the shared one before receivers are told.
		currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID",
            playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null &&
		    !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader for writing, which replaces playlistLoader; this
			// is why onDestroy skips that loader while SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME",
                            filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    @SuppressWarnings("UnusedParameters")
    private void broadcastError(
            String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS", status.name());
        // Null filename or id is left out rather than sent as null, so receivers should check for
        // the extras and go by STATUS.
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
        	intent.putExtra("com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID",
                playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
