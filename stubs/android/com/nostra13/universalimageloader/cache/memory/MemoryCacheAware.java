// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.cache.memory;

import java.util.Collection;

public interface MemoryCacheAware<K, V> {

    V get(K key);

    V put(K key, V value);

    V remove(K key);

    /** A copy of the keys, safe to iterate while removing. */
    Collection<K> keys();

    void clear();
}
