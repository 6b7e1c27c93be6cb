/* Stand-in for Play services' AbstractDataBuffer (not the real library): a list; release drops it. */
package com.google.android.gms.common.data;

import java.util.List;

public abstract class AbstractDataBuffer<T> {

    private List<T> items;

    protected AbstractDataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    public void release() {
        items = List.of();
    }
}
