/*
 * Stand-in for the support library's LinearLayoutManager (not served as a jar): a vertical list,
 * with the members this app calls, working on the RecyclerView stand-in's ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {
    RecyclerView view;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (view != null) {
            view.list.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (view != null) {
            ListView list = view.list;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.getTop() >= list.getPaddingTop()
                        && child.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
                    return list.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
