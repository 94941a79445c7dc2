/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView, which no reachable registry serves: a vertical
 * LinearLayout that creates and binds one row per adapter item, again on every notifyDataSetChanged().
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layout) {}

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        adapter.view = this;
        removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every row here is created with view type 0. The real RecyclerView asks
            // getItemViewType for each position.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract VH onCreateViewHolder(android.view.ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();

        public final void notifyDataSetChanged() { if (view != null) view.setAdapter(this); }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) { this.itemView = itemView; }
    }

    public abstract static class LayoutManager {}
}
