/*
 * Binds a Playlist's AudioItems to rows of a RecyclerView built from the layout the caller passes.
 * setPlaylist swaps the list and rebinds every row, and getItemCount reports zero while no
 * playlist is set, so onBindViewHolder only runs with one present. Each RowHolder sends taps to
 * the item listener and builds its context menu in two parts. addActions first adds entries from
 * the row's cache state in the AudioCacheService map and from the playlist's player state, then
 * the menu listener adds the screen's entries. Both listeners receive adapter positions, which
 * match the playlist's indices.
 */
package com.mivorio.dev781143.app1025426;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The rows of a playlist: title, description and state (playing, or the cached copy's state),
 * with the playlist's image when it has one. A tap plays the row; a long press opens its context
 * menu with the cache and playback actions that apply to it, then the screen's own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist. While it is null the list is empty and getItem returns null for any
     * position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.get(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current row shows the player's state by enum name. Any other row shows its cache
        // state's name, or stays blank when that state is NONE. cacheState is looked up twice
        // here, once to test it and once to print it.
        holder.state.setText(playlist.isCurrent(position) ? playlist.playerState.name()
                : cacheState(item) == CacheItem.CacheState.NONE ? "" : cacheState(item).name());
        // The image belongs to the playlist, not the track, so every row shows the same one or
        // hides it. GONE also frees the space the view would take.
        if (playlist.imageUrl != null) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(playlist.imageUrl).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
    }

    /**
     * NONE also stands in when getCache returns no map, so rows still bind without a cache.
     */
    private static CacheItem.CacheState cacheState(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        return cache == null ? CacheItem.CacheState.NONE : cache.getState(item.file);
    }

    /** Adds the context groups 11 to 19 that apply to the row, each with the position as its id. */
    private void addActions(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row, so a menu handler reads
        // both from the chosen MenuItem. Queued and downloading both count as a download under
        // way.
        AudioItem item = playlist.get(position);
        CacheItem.CacheState state = cacheState(item);
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        boolean cached = cache != null && cache.isCached(item.file);
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        boolean current = playlist.isCurrent(position);
        AudioService.PlaybackState playback = playlist.playerState;
        // The download entries need a cacheable track with no finished copy and no download under
        // way, so one row never offers both download and cancel.
        if (item.isCacheable() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one play or pause entry is added. Group 14 starts a row that isn't current or
        // whose player is stopped, 15 resumes the current row while paused, and 16 pauses it
        // otherwise. For example, the current row while playing gets 16, plus 17 below.
        if (!current || playback == AudioService.PlaybackState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else if (playback == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && playback != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind appears for the current row, or for any row whose cache item has saved progress
        // above zero.
        if (current || (cache != null && cache.getItem(item.file).progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;
        final ImageView image;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            image = row.findViewById(R.id.row_image);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, so the listener must check it.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The adapter's own entries need a valid index. The menu listener is called for every
            // position, NO_POSITION included, and its entries follow the adapter's.
            int position = getAdapterPosition();
            if (playlist != null && playlist.isValidIndex(position)) {
                addActions(menu, position);
            }
            menuListener.onCreateItemMenu(menu, position);
        }
    }
}
