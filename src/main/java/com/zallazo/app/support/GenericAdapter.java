/*
 * Abstract base for RecyclerView adapters that keeps a context and a mutable item list, which
 * subclasses read when they create and bind rows. Two inner holder classes give subclasses a typed
 * view lookup, and two helpers resolve a colour resource and compare a holder's view type.
 */
package com.zallazo.app.support;

import android.content.Context;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class GenericAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    public List<T> dataList;

    public GenericAdapter(Context context, List<T> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The method's own T shadows the adapter's T, so callers get any View subtype without a
         * cast; an id of -1 returns null.
         */
        protected <T extends View> T findById(int id) {
            if (id == -1)
                return null;
            return itemView.findViewById(id);
        }
    }

    protected int getColor(@ColorRes int resourceId) {
        return context.getResources().getColor(resourceId);
    }

    /**
     * True when the holder was created for viewType.
     */
    protected boolean getHolderType(RecyclerView.ViewHolder holder, int viewType) {
        return holder.getItemViewType() == viewType;
    }

    public void changeData(List<T> dataList) {

    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }

        protected <T extends View> T findById(int id) {
            if (id == -1)
                return null;
            return itemView.findViewById(id);
        }

    }

}
