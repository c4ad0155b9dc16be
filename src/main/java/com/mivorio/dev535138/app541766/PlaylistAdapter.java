/*
 * Binds a Playlist's items to rows inflated from the layout passed in. onBindViewHolder saves each
 * row's position in its holder. The click and context-menu listeners, set once per holder in
 * onCreateViewHolder, read that saved position. A context menu is filled in two steps: first the
 * caller's menuListener, then addPlayerEntries, which reads the AudioCacheService map registered
 * under CACHE_FILE and the playlist's playback state. setPlaylist swaps the data and rebinds every
 * row.
 */
package com.mivorio.dev535138.app541766;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's playlist: each shows a track's title and description, the current
 * track highlighted. A click plays the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Called when a row is clicked.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called to fill a row's context menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Group ids of the cache and player entries that the adapter adds to a row's context menu;
     * the screens' onContextItemSelected handles them.
     */
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL = 13;
    static final int MENU_STREAM = 14;
    static final int MENU_PLAY = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_RESET = 18;
    static final int MENU_DELETE = 19;
    /** The cache list that every station makes active; the cache service registers its map by it. */
    static final String CACHE_FILE = "audio_cache.dat";

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Rewritten on every bind, because recycled holders show different items over time.
         */
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int layoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, so each holder's saved position and activated state match the
        // new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so no bind happens until a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads holder.position at click time rather than a captured index, because the
                // listener is made once and outlives rebinding.
                clickListener.onItemClick(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.position);
                // The caller's entries go into the menu first and the adapter's entries after
                // them; all entries use the row position as item id.
                addPlayerEntries(menu, holder.position);
            }
        });
        return holder;
    }

    /**
     * Adds the entries that fit the row's state in the cache and in the player.
     */
    private void addPlayerEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Without a registered cache map, the item is treated as an empty cache entry. It then
        // counts as not downloading and not retained.
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // While an item is queued or downloading, the menu offers only Cancel, never Download, and
        // never Delete.
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
        if (downloading) {
            menu.add(MENU_CANCEL, position, 0, R.string.audio_context_menu_cancel);
        } else if (item.isDownloadable() && !cached.retained) {
            menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        // A remote item that is not retained offers Stream; a local or retained item offers Play.
        // For example, a retained remote item gets Play, plus Delete unless it is downloading.
        if (item.isRemote() && !cached.retained) {
            menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
        } else {
            menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        // The playlist is non-null here because getItem returned an item. A row counts as current
        // only when it is the current index and playback is not Stopped. A paused current row
        // therefore gets Stop and Reset but no Pause.
        boolean current = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset also shows for a non-current item whose cache progress is above zero.
        if (current || cached.progress > 0) {
            menu.add(MENU_RESET, position, 0, R.string.audio_context_menu_reset);
        }
        if (cached.retained && !downloading) {
            menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Saved before anything else so the listeners see this row's position.
        holder.position = position;
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
