package com.ixlalor.mobile.android.sharebox.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utils methods on {@link java.util.List}.
 */
public class ListUtils {

    /**
     * Returns a list of maps, each map containing at most L key->value entries.
     *
     * @param input input map
     * @param L     the max length of a map in the list
     */
    public static <K, V> List<Map<K, V>> chopped(Map<K, V> input, int L) {
        // Chunk order follows the input map's key iteration order. Each chunk is a HashMap, so the
        // order within a chunk is not kept.
        if (L <= 0) {
            throw new IllegalArgumentException("L must be positive");
        }
        List<List<K>> keys = chopped(new ArrayList<>(input.keySet()), L);
        List<Map<K, V>> result = new ArrayList<>();
        HashMap<K, V> aChunk;

        for (List<K> chunkKeys : keys) {
            aChunk = new HashMap<>();
            for (K key : chunkKeys) {
                aChunk.put(key, input.get(key));
            }
            result.add(aChunk);
        }
        return result;
    }

    /**
     * Returns a list of lists, each list containing at most L elements.
     *
     * @param input input list
     * @param L     the max length of a list in the list
     */
    public static <T> List<List<T>> chopped(List<T> input, int L) {
        if (L <= 0) {
            throw new IllegalArgumentException("L must be positive");
        }
        List<List<T>> result = new ArrayList<>();
        int N = input.size();
        // For example, 5 elements with L = 2 give [a,b], [c,d], [e]. Each chunk is copied, so it
        // does not share state with the input.
        for (int i = 0; i < N; i += L) {
            result.add(new ArrayList<>(input.subList(i, Math.min(N, i + L))));
        }
        return result;
    }

    public static boolean indexExists(List<?> list, int index) {
        return (index >= 0) && (index < list.size());
    }

    public static <T> List<T> join(List<T> list1, List<T> list2) {
        final List<T> result = new ArrayList<>();
        result.addAll(list1);
        result.addAll(list2);
        return result;
    }

    public static <T> Collection<T> exclude(Collection<T> src, List<T> toBeExcluded) {
        ArrayList<T> filtered = new ArrayList<>();
        filtered.addAll(src);
        // Removes every occurrence of each excluded element, using equals.
        filtered.removeAll(toBeExcluded);
        return filtered;
    }

    public static <E, F> List<E> listOfFirst(List<Pair<E, F>> listOfPair) {
        ArrayList<E> list = new ArrayList<>();
        for (Pair<E, F> pair : listOfPair)
            list.add(pair.first);
        return list;
    }
}
