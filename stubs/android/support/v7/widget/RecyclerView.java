/*
 * Stand-in for the support library's RecyclerView (not served as a jar): only the members this
 * app calls. The rows are shown and scrolled by a framework ListView inside this layout.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a framework ListView that fills this frame; setAdapter hands the list the adapter's
 * BaseAdapter, which creates a holder for each new row and binds every row shown.
 */
public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter == null ? null : adapter.rows);
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // The flag is ignored; the library would use it to decide whether to recycle the old
        // views.
        setAdapter(adapter);
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.view = this;
    }

    /** A size hint only: the list measures itself the same either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final Map<View, VH> holders = new HashMap<>();

        /** Feeds the list: a recycled row keeps its holder and is bound again. */
        final BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = convertView == null ? null : holders.get(convertView);
                if (holder == null) {
                    // Always asks for view type 0; the library passes getItemViewType(position),
                    // whose default is also 0.
                    holder = onCreateViewHolder(parent, 0);
                    holders.put(holder.itemView, holder);
                }
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            rows.notifyDataSetChanged();
        }
    }
}
