/*
 * Keeps a thread-safe list of listeners of one type and calls an action on each, in the order they
 * were added.
 */
package com.obvovel.adsystem;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners that SDK threads call into. ForEach walks a snapshot, so a listener may be
 * added or removed at any time, also from inside a callback.
 */
public class Delegates<T>
{
    public interface Action<T>
    {
        void perform(T d);
    }

    private final CopyOnWriteArrayList<T> delegates = new CopyOnWriteArrayList<T>();

    public void Add(T delegate)
    {
        // Adding a listener equal to one already present changes nothing, so each is called once
        // per ForEach.
        delegates.addIfAbsent(delegate);
    }

    public void Remove(T delegate)
    {
        // Removing an absent listener does nothing.
        delegates.remove(delegate);
    }

    public void ForEach(Action<T> action)
    {
        for (T delegate : delegates) {
            action.perform(delegate);
        }
    }
}
