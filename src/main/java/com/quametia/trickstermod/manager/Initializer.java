package com.quametia.trickstermod.manager;

import com.quametia.trickstermod.event.MainThreadBus;
import com.quametia.trickstermod.event.NamedList;
import me.timos.hash.multi.SetMultimap;

import java.util.Set;

/**
 * Keeps receivers registered per key and posts a {@link NamedList} to each of them on dispatch.
 *
 */
public class Initializer {

    private static final Initializer instance = new Initializer();
    SetMultimap subscriptions;

    private Initializer() {
        this.subscriptions = new SetMultimap();
    }

    /**
     * @return singleton instance
     */
    public static final Initializer getInstance() {
        return instance;
    }

    /**
     * Registers the caller under each of the given keys
     *
     * @param caller receiver name
     * @param callbacks keys to register under
     */
    public void register(String caller, String... callbacks) {
        if (callbacks == null || caller == null) {
            return;
        }
        for (String key : callbacks)
            subscriptions.putValue(key, caller);
    }

    /**
     * Posts an event to every receiver registered under the key
     *
     * @param callback key to dispatch
     */
    @SuppressWarnings("unchecked")
    public void dispatch(String callback) {
        Set<String> list = (Set<String>) subscriptions.get(callback);
        if (list != null) {
            for (String receiver : list)
                MainThreadBus.getInstance().post(new NamedList(receiver, callback));
        }
    }

    /**
     * Removes the receiver from each of the given keys
     *
     * @param callback receiver name
     * @param events keys to unregister from
     */
    public void unregister(String callback, String[] events) {
        if (events == null || callback == null) {
            return;
        }
        for (String key : events) {
            Set<?> set = (Set<?>) subscriptions.get(key);
            if (set != null)
                set.remove(callback);
        }
    }
}
