package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager: the list it is set on is already a
 * vertical ListView, so it only scrolls that list.
 */
public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}
