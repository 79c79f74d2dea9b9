// Stand-in for the immutable list the Play Billing library uses for its parameter lists.
package com.android.billingclient.api;

import java.util.AbstractList;
import java.util.Collection;

public final class ImmutableList<E> extends AbstractList<E> {
    public static final ImmutableList EMPTY = new ImmutableList(new Object[0]);
    private final Object[] items;

    private ImmutableList(Object[] items) {
        this.items = items;
    }

    public static ImmutableList copyOf(Collection items) {
        return new ImmutableList(items.toArray());
    }

    @Override
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
