/*
 * Keeps a shared mutable list for RecyclerView adapters and runs each change to it inside one
 * lock, so the list change and its matching notify call happen together. Subclasses read list
 * directly when they create and bind rows, and they supply their own view types and item counts.
 */
package com.velvoto.estel.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    // data list
    public List<T> list = new ArrayList<>();

    // lock
    protected final Object lock = new Object();

    public List<T> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list == null || list.isEmpty();
    }

    /**
     * Clears and refills the list, then redraws every row, because a full replace has no single
     * inserted or removed range to report.
     */
    public final void replaceAll(Collection<T> collection) {
        synchronized (lock) {
            if (list.size() > 0) {
                list.clear();
            }

            list.addAll(collection);
            notifyDataSetChanged();
        }
    }

    public final void set(int index, T t) {
        synchronized (lock) {
            // An index at or past the end is ignored without notifying; a negative index still
            // reaches List.set and throws.
            if (index < list.size()) {
                list.set(index, t);
                notifyItemChanged(index);
            }
        }
    }

    public final void addFirst(T t) {
        synchronized (lock) {
            list.add(0, t);
            notifyItemInserted(0);
        }
    }

    public final void clear() {
        synchronized (lock) {
            // The size is read before clearing so the removed range 0 to size can be reported; an
            // empty list sends no notification.
            int size = list.size();
            if (size > 0) {
                list.clear();
                notifyItemRangeRemoved(0, size);
            }
        }
    }

    public final boolean remove(T t) {
        boolean isSuccess;
        synchronized (lock) {
            // The position is looked up before removal because the item can't be found afterwards;
            // if t is absent, indexOf gives -1 but remove returns false, so nothing is notified.
            int position = list.indexOf(t);
            isSuccess = list.remove(t);
            if (isSuccess) {
                notifyItemRangeRemoved(position, 1);
            }
        }
        return isSuccess;
    }
}
