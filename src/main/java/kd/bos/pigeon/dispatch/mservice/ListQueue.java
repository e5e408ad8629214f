package kd.bos.pigeon.dispatch.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A task queue in shards, one a key, each in arrival order. take() serves the shards in turn: the
 * shard it takes from moves behind the others, and is dropped once empty.
 */
public class ListQueue<K, V> {

    private final LinkedHashMap<K, LinkedList<V>> shards = new LinkedHashMap<>();

    private int size;

    public synchronized void put(Map<K, List<V>> key2ValueListMap) {
        key2ValueListMap.forEach((key, valueList) -> {
            shards.computeIfAbsent(key, k -> new LinkedList<>()).addAll(valueList);
            size += valueList.size();
        });
        notifyAll();
    }

    public synchronized V take() throws InterruptedException {
        while (size == 0) {
            wait();
        }
        K key = shards.keySet().iterator().next();
        LinkedList<V> shard = shards.remove(key);
        V head = shard.removeFirst();
        if (!shard.isEmpty()) {
            shards.put(key, shard);
        }
        size--;
        return head;
    }

    public synchronized void addFirst(K key, V value) {
        shards.computeIfAbsent(key, k -> new LinkedList<>()).addFirst(value);
        size++;
        notifyAll();
    }

    /**
     * The first rounds tasks of every shard, round by round, removing none.
     */
    public synchronized List<V> peekRounds(int rounds) {
        List<V> valueList = new ArrayList<>();
        for (int round = 0; round < rounds; round++) {
            for (LinkedList<V> shard : shards.values()) {
                if (round < shard.size()) {
                    valueList.add(shard.get(round));
                }
            }
        }
        return valueList;
    }

    public synchronized int size() {
        return size;
    }
}
