/*
 * A process-wide registry mapping setting keys to receiver names. register adds a receiver under
 * each key, unregister removes it, and dispatch posts one NamedList event per receiver registered
 * under a key. Events go through MainThreadBus, so subscribers get them on the main thread.
 */
package com.quametia.trickstermod.manager;

import com.quametia.trickstermod.event.MainThreadBus;
import com.quametia.trickstermod.event.NamedList;
import me.timos.hash.multi.SetMultimap;

import java.util.Set;

/**
 * Keeps receivers registered per key and posts a {@link NamedList} to each of them on dispatch.
 *
 */
public class SettingRefreshDispatcher {

    private static final SettingRefreshDispatcher instance = new SettingRefreshDispatcher();
    /**
     * Maps each key to its receiver names; get returns null for a key that was never registered.
     */
    SetMultimap<String, String> subscriptions;

    private SettingRefreshDispatcher() {
        this.subscriptions = new SetMultimap<String, String>();
    }

    /**
     * @return singleton instance
     */
    public static final SettingRefreshDispatcher getInstance() {
        return instance;
    }

    /**
     * Registers the receiver under each of the given keys
     *
     * @param receiver receiver name
     * @param keys keys to register under
     */
    public void register(String receiver, String... keys) {
        // A null receiver or key array is ignored silently, with no error.
        if (keys == null || receiver == null) {
            return;
        }
        // The receivers for a key come back as a Set, so a receiver appears at most once per key
        // however often it registers.
        for (String key : keys)
            subscriptions.putValue(key, receiver);
    }

    /**
     * Posts an event to every receiver registered under the key
     *
     * @param key key to dispatch
     */
    public void dispatch(String key) {
        // A key nobody registered yields null and posts nothing.
        Set<String> receivers = subscriptions.get(key);
        if (receivers != null) {
            for (String receiver : receivers)
                MainThreadBus.getInstance().post(new NamedList(receiver, key));
        }
    }

    /**
     * Removes the receiver from each of the given keys
     *
     * @param receiver receiver name
     * @param keys keys to unregister from
     */
    public void unregister(String receiver, String[] keys) {
        if (keys == null || receiver == null) {
            return;
        }
        for (String key : keys) {
            // Keys the receiver never registered under are simply skipped.
            Set<String> set = subscriptions.get(key);
            if (set != null)
                set.remove(receiver);
        }
    }
}
