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
 * IntentService runs onHandleIntent on a single worker thread, one intent at a time, while
 * onStartCommand runs on the main thread. That is why cancellation is acted on in onStartCommand
 * and is not queued behind the work it must stop. Status is kept in a field and also persisted, so
 * the static readers can query it from any Context.
 */
public class Radio149584_PlaylistManager extends IntentService {
   
   private static final String ACTION_LOAD = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.action.CANCEL";
   
   private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_ERROR = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.broadcast.ERROR";
   
   private static final String EXTRA_FILENAME = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.mivorio.dev535138.app541766.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev535138.app541766.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev535138.app541766.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   private static final String PREFS_NAME = "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager";
   private static final String KEY_STATUS = "STATUS";
   
   /**
    * Reference to shared (broadcast) LocalBroadcastManager; used for signalling events to clients
    */
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Static so the playlist outlives each service instance; EXPAND and SAVE only work on a value
    * set earlier by a LOAD or by setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Reference to PlaylistLoader; used to be able to interrupt loading when onDestroy is called by the framework
    */
   private volatile Playlist.PlaylistLoader loader;
   
   /**
    * Reference to PlaylistExpander; used to be able to interrupt expanding when onDestroy is called by the framework
    */
   private volatile Playlist.PlaylistExpander expander;
   
   /**
    * PlaylistManager status; note this should not be confused with a particular Playlist status
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Flag used to determine whether any pending load or expand operations in the PlaylistLoader and PlaylistExpander, 
    * respectively, should be interrupted. 
    */
   private volatile boolean cancelled;
   
   /**
    * Public constructor
    */
   public Radio149584_PlaylistManager() {
      super("Radio149584_PlaylistManager");
   }
   
   /**
    * Creates an Intent that loads an existing Playlist instance from a given filename. The maximum age is set to 0, 
    * which disables the age check.
    * 
    * @param context - Context
    * @param filename - filename (without path); a null or empty filename makes the load fail
    * @return Intent containing the specified filename
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio149584_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // An explicit 0 overrides the 24-hour default that onHandleIntent applies when this extra is
      // absent.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
      return intent;
   }
   
   /**
    * Loads a Playlist instance from a given filename.
    * 
    * @param filename - filename (without path)
    * @param maxAgeMillisecs - maximum age in milliseconds allowed for the given file (if not positive, no age check is performed)
    * @return Instance of Playlist loaded from the given file, or null if it could not be loaded or is stale
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      
      Playlist result = null;
      
      // Stored in the volatile field before reading, so onStartCommand and onDestroy can mark it
      // cancelled while readFile is still running.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         
         try {
            
            // The time is taken before the read, so a slow read does not add to the file's
            // measured age.
            long now = System.currentTimeMillis();
            
            loader.load(this, filename);
            
            /*
             * Stop if the PlaylistLoader was cancelled or failed.
             */
            if (loader.isCancelled() || loader.hasFailed()) {
               // Note we skip setting status here, unless the loader failed
               if (loader.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return result;
            }
            
            long midway = loader.timestamp;
            // Example: now 1,000,000 and saved 400,000 give an age of 600,000 ms, which is fresh
            // against a maximum of 86,400,000.
            long diff = now - midway;
            
            /*
             * A negative age means the device clock was changed; the file is then treated as stale too.
             */
            if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
               setStatus(PlaylistStatus.STALE);
               return result;
            }
            
            // FRESH is set only after createPlaylist returns without throwing.
            result = loader.createPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(result);
            
         } catch (FileNotFoundException e) {
            // Caught before IOException, which it extends, so a missing file reports NOT_FOUND and
            // not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }
   
   /**
    * Reads the PlaylistManager status.
    * 
    * @return PlaylistStatus indicating the current status of the PlaylistManager
    */
   static PlaylistStatus readStatus(ContextWrapper pContext) {
      
      String key = KEY_STATUS;
      PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs = pContext.getSharedPreferences(
         PREFS_NAME,
         Context.MODE_PRIVATE);
      // Without a stored value the result is UNKNOWN; valueOf throws IllegalArgumentException for
      // a stored name that matches no PlaylistStatus constant.
      if (prefs != null && prefs.contains(key)) {
           String s = prefs.getString(key, defaultValue.name());
           return PlaylistStatus.valueOf(s);
      }
      return defaultValue;
   }
   
   /**
    * Prefix shared by the names of this service's actions and preferences.
    */
   public static String getPrefix() {
      return "com.mivorio.dev535138.app541766.Radio149584.PlaylistManager.";
   }

   /**
    * Sets the current Playlist
    * 
    * @param pPlaylist - Playlist to set
    */
   static void setCurrentPlaylist(Playlist pPlaylist) {
      Radio149584_PlaylistManager.currentPlaylist = pPlaylist;
   }
   
   /**
    * Saves a Playlist instance to the given file.
    * 
    * @param pPlaylist
    * @param filename
    */
   private void savePlaylist(Playlist pPlaylist, String filename) {
      
      // A null playlist, or a null or empty filename, ends in ERROR_SAVING and an ERROR broadcast
      // without touching any file.
      if (pPlaylist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      
      // This reuses the loader field, so onDestroy relies on the SAVING status to keep from
      // cancelling a write in progress.
      loader = new Playlist.PlaylistLoader(pPlaylist);
      
      if (loader == null) {
         // Note we skip setting status here
         return;
      }
      
      try {
         
         loader.save(this, filename);
         
         // SAVED and the PLAYLIST_SAVED broadcast follow only a writeFile that did not throw.
         setStatus(PlaylistStatus.SAVED);
         
         Intent intent = new Intent();
         intent.setAction(ACTION_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(intent);
         
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
   }
   
   /**
    * Sets (and saves) the status of PlaylistManager to the given PlaylistStatus.
    *  
    * @param pStatus - PlaylistStatus to set
    */
   private void setStatus(PlaylistStatus pStatus) {
      // The field is set first because broadcastError reads it. commit() writes synchronously, so
      // readStatus called right after this returns sees the new value.
      this.status = pStatus;
      SharedPreferences prefs = getSharedPreferences(
         PREFS_NAME,
         Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(KEY_STATUS, status.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Sends a broadcast to intent receivers indicating an error has occurred in some asynchronous operation.
    * 
    * @param filename - optional filename (without path) associated with the error
    * @param id - optional Playlist ID associated with the error
    */
   private void broadcastError(String filename, String id) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers learn the cause from this status name, so callers must call setStatus before
      // broadcastError.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (id != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcastManager.sendBroadcast(intent);
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Convenience method for determining whether the PlaylistManager is expanding a Playlist.
    * 
    * @return true If the status is PlaylistStatus.EXPANDING
    */
   static boolean isExpanding(ContextWrapper pContext) {
      PlaylistStatus status = readStatus(pContext);
      return (status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Convenience method for determining whether the PlaylistManager is loading or expanding a Playlist.
    * 
    * @return true If the status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING
    */
   static boolean isLoading(ContextWrapper pContext) {
      PlaylistStatus status = readStatus(pContext);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Convenience method for determining whether a Playlist is currently being saved or expanded.
    * 
    * @return true If the status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING
    */
   static boolean isSavingOrExpanding(ContextWrapper pContext) {
      PlaylistStatus status = readStatus(pContext);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this, and onCreate always runs before any onHandleIntent
      // call.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      /*
       * Interrupt PlaylistLoader if possible; a running save is left to finish.
       */
      if (status != PlaylistStatus.SAVING && loader != null) {
         if (loader.isLoading() || loader.isPending()) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      
      /*
       * Interrupt PlaylistExpander if possible.
       */
      if (expander != null) {
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent pIntent) {
      
      if (pIntent == null) {
         return;
      }
      
      String action = pIntent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
         
         // LOADING is set before validation, so isLoading is true as soon as a load intent is
         // being handled.
         setStatus(PlaylistStatus.LOADING);
         
         final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
         // 86,400,000 ms = 24 hours; it applies only when the intent has no max-age extra.
         final long defaultMilliSecs = 86400000L;
         final long maxAgeMillisecs = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMilliSecs);
         
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }
         
         Playlist p = loadPlaylist(filename, maxAgeMillisecs);
         // Cancellation wins over the result: even a loaded playlist is dropped as
         // CANCELLED_LOADING. The cancelled flag is never reset, so later intents handled by this
         // instance see it too.
         if (cancelled || 
            (loader != null && loader.isCancelled()) || 
            (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
         }
         
         if (p != null) {
            if (p != null) {
            
               Intent intent = new Intent();
               intent.setAction(ACTION_PLAYLIST_LOADED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               
               // Set before the broadcast so receivers calling getCurrentPlaylist get the new
               // playlist; a failed load leaves the previous one in place.
               Radio149584_PlaylistManager.currentPlaylist = p;
               
               intent.putExtra(EXTRA_FILENAME, filename);
               intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
               
               broadcastManager.sendBroadcast(intent);
            }
         } else {
            // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
         }
      } else if (ACTION_EXPAND.equals(action)) {
         
         setStatus(PlaylistStatus.EXPANDING);
         
         // Copied locally so this whole expansion works on one instance even if the static field
         // is replaced meanwhile.
         Playlist current = Radio149584_PlaylistManager.currentPlaylist;
         if (current == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         
         String id = current.id;
         Playlist playlist = null;
         boolean saveAfterExpanding = false;
         
         // Each id defaults to 0 when absent; callers must supply all four, since getStringArray
         // throws Resources.NotFoundException for an id without an array.
         final int filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
         
         if (cancelled) {
            
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
            
         } else {
            
            // An empty filename turns saving off whatever the extra says; a null filename does
            // not, and savePlaylist then reports ERROR_SAVING.
            if ("".equals(filename)) {
               saveAfterExpanding = false;
            } else {
               saveAfterExpanding = pIntent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING, 
                  false);
            }
            
            Resources resources = getResources();
            if (resources != null) {
            
               // Assigned to the field before expand runs, so onStartCommand and onDestroy can
               // cancel it partway through.
               expander = new Playlist.PlaylistExpander(current.id, current.title);
               
               if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // Carries the current playlist's metadata over to the expanded playlist.
                  expander.author = current.author;
                  expander.description = current.description;
                  expander.link = current.link;
                  expander.imageUrl = current.imageUrl;
                  expander.path = current.folder;
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }
         }
         
         /*
          * Report a cancelled expansion.
          */
         if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
         }
         
         if (playlist != null) {
            
            setStatus(PlaylistStatus.EXPANDED);
            
            AudioService.onPlaylistExpanded(playlist);
            
            Intent intent;
            
            if (playlist != null) {
               intent = new Intent();
               intent.setAction(ACTION_PLAYLIST_EXPANDED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               
               // Replaced before the broadcast so receivers reading getCurrentPlaylist get the
               // expanded playlist.
               Radio149584_PlaylistManager.currentPlaylist = playlist;
               
               intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(intent);
            }
            
            if (saveAfterExpanding) {
               // Runs on the same worker thread after the EXPANDED broadcast; status then moves to
               // SAVING and on to SAVED or ERROR_SAVING.
               savePlaylist(playlist, filename);
            }
            
         } else {
            
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
         }
         
      } else if (ACTION_SAVE.equals(action)) {
         
         setStatus(PlaylistStatus.SAVING);
         
         Playlist playlist = Radio149584_PlaylistManager.currentPlaylist;
         String filename = pIntent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(playlist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
         
         // Cancellation is handled in onStartCommand
      }
      
   }
  
   @Override
   public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
      if (pIntent == null) {
         return super.onStartCommand(pIntent, pFlags, pStartId);
      }
      String action = pIntent.getAction();
      
      if (ACTION_CANCEL.equals(action)) {
         
         // Set on the main thread before this intent is queued, so an earlier LOAD or EXPAND still
         // inside onHandleIntent sees it.
         cancelled = true;
         
         // cancel pending loader operation, if necessary
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         
         // cancel pending expander operation, if necessary
         if (expander != null) {
            expander.cancel();
         }
         
         // IntentService's onDestroy quits the worker looper, so intents still queued and not yet
         // started are dropped.
         stopSelf();
      }
      
      // The CANCEL intent is still handed on to be queued; onHandleIntent does nothing with it.
      return super.onStartCommand(pIntent, pFlags, pStartId);
   }

}
