/*
 * The library class extends ViewGroup and lays out rows through its layout manager, but this one
 * wraps the adapter for a ListView, so rows always stack vertically.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for the support library's RecyclerView, which no registry here serves: a ListView that
 * shows the adapter's rows and hands each recycled row's holder back to it for binding.
 */
public class RecyclerView extends ListView {

    /** The list keeps this many row kinds apart when it recycles rows. */
    private static final int VIEW_TYPE_COUNT = 8;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final Adapter adapter) {
        adapter.listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getItemCount();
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
            public int getViewTypeCount() {
                // The library accepts any int as a view type, but here ListView needs each
                // getItemViewType result to be 0 to 7.
                return VIEW_TYPE_COUNT;
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    int type = getItemViewType(position);
                    holder = adapter.onCreateViewHolder(parent, type);
                    holder.itemViewType = type;
                    holder.itemView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                adapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        super.setAdapter(adapter.listAdapter);
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        BaseAdapter listAdapter;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void notifyDataSetChanged() {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public int getItemViewType() {
            return itemViewType;
        }
    }
}
