package kd.bos.pigeon.dispatch.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Checks ListQueue's turn order, that addFirst puts a taken task back at its shard's head, and
 * that take blocks until put supplies a task.
 */
class ListQueueTest {

    @Test
    void takeServesShardsInTurnAndWaitsForPut() throws Exception {
        ListQueue<String, String> queue = new ListQueue<>();
        queue.put(Map.of("a", List.of("a1", "a2")));
        queue.put(Map.of("b", List.of("b1")));
        assertEquals(List.of("a1", "b1"), queue.peekRounds(1));
        assertEquals(List.of("a1", "b1", "a2"), queue.peekRounds(2));
        // take returns a1 and moves shard a behind b; addFirst puts a1 back at a's head without
        // moving a forward, so b1 is served next.
        queue.addFirst("a", queue.take());
        assertEquals("b1", queue.take());
        assertEquals("a1", queue.take());
        assertEquals("a2", queue.take());
        assertEquals(0, queue.size());

        CompletableFuture<String> taken = new CompletableFuture<>();
        Thread taker = new Thread(() -> {
            try {
                taken.complete(queue.take());
            } catch (InterruptedException e) {
                taken.completeExceptionally(e);
            }
        });
        taker.start();
        // Spin until the taker is parked in wait(), so the put happens after take found the queue
        // empty.
        while (taker.getState() != Thread.State.WAITING) {
            Thread.onSpinWait();
        }
        queue.put(Map.of("c", List.of("c1")));
        assertEquals("c1", taken.get(5, TimeUnit.SECONDS));
    }
}
