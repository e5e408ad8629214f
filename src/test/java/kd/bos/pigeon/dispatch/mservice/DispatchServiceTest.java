/*
 * Drives dispatch end to end against the store and PigeonConsumerManager's static consumer map.
 * The consumer map and the per-bizType store configs are static, so each test uses its own bizType
 * and queue names to keep its state apart. The dispatch helper sends caller indexes starting at
 * 100, so index-list assertions check that responses echo the caller's indexes. Asynchronous work
 * is checked by polling with TestStore.await, and idle confirms that a consumer's concurrency and
 * waiting counters are back at their starting values.
 */
package kd.bos.pigeon.dispatch.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;

class DispatchServiceTest {

    @BeforeEach
    void makeTenantCurrent() {
        // Each test dispatches with tenant-1 current; the first test checks that handlers see it
        // on their own threads.
        RequestContext.set(new RequestContext("tenant-1", "account-1"));
    }

    @Test
    void dispatchedBatchIsReceivedAndDeliveredInTheCallersContext() throws Exception {
        Map<Long, String> handled = new ConcurrentHashMap<>();
        for (String queueName : List.of("delivery.a", "delivery.b")) {
            // Concurrency 2 and waiting 5; idle later checks that the counters have returned to
            // exactly these values.
            PigeonConsumerManager.startConsumer(queueName, 2, 5,
                message -> handled.put(message.getId(), message.getData() + "@" + RequestContext.get().getTenantId()));
        }
        long a = TestStore.insert("delivery", "delivery.a", 0, "A");
        long b = TestStore.insert("delivery", "delivery.b", 0, "B");
        DispatchMServiceResponse response = dispatch("delivery", List.of(task(a, "delivery.a"), task(b, "delivery.b")));
        assertTrue(response.isAllReceive());
        assertEquals(List.of(100, 101), response.getReceivedIndexList());
        assertTrue(response.isCacheQueueSizeMatch());
        // queryList filters by this node's instance id, so two rows means both messages are held
        // by this instance.
        assertEquals(2, QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(),
            StoreDbConfigFactory.getDbConfigByBizType("delivery"), List.of(a, b), Instance.getInstanceId()).size());
        assertEquals("RECEIVED", TestStore.status("delivery", a));
        // handled can fill before the counters are restored, so the condition waits for both.
        assertTrue(TestStore.await(() -> handled.size() == 2 && idle("delivery.a", 2, 5) && idle("delivery.b", 2, 5)));
        assertEquals(Map.of(a, "A@tenant-1", b, "B@tenant-1"), handled);
    }

    @Test
    void tasksWithoutConsumerOrWaitingPlaceAreRejected() throws Exception {
        // Waiting 0 leaves no place even for one message, while rejections.none has no consumer at
        // all, giving the two different reasons below.
        PigeonConsumerManager.startConsumer("rejections.full", 1, 0, message -> { });
        long none = TestStore.insert("rejections", "rejections.none", 0, "N");
        long full = TestStore.insert("rejections", "rejections.full", 0, "F");
        DispatchMServiceResponse response =
            dispatch("rejections", List.of(task(none, "rejections.none"), task(full, "rejections.full")));
        assertFalse(response.isAllReceive());
        assertEquals(List.of(), response.getReceivedIndexList());
        assertEquals(List.of(100, 101), response.getRejectIndexList());
        assertEquals(List.of(DispatchTaskFailTranformation.ROUTE_NOCONSUMER,
            DispatchTaskFailTranformation.RPC_OVERCONCURRENCY), response.getRejectReasonList());
        assertFalse(response.isCacheQueueSizeMatch());
        // Rejected rows are expected to stay READY, as inserted.
        assertEquals("READY", TestStore.status("rejections", none));
        assertEquals("READY", TestStore.status("rejections", full));
    }

    @Test
    void storeFailureRejectsTheWholeBatchAndGivesPlacesBack() {
        // Must be set before the first getDbConfigByBizType call for storeFailure, because configs
        // are cached per bizType.
        System.setProperty("pigeon.store.storeFailure.url", "jdbc:unreachable:store");
        PigeonConsumerManager.startConsumer("storeFailure.q", 1, 3, message -> { });
        DispatchMServiceResponse response =
            dispatch("storeFailure", List.of(task(1L, "storeFailure.q"), task(2L, "storeFailure.none")));
        assertEquals(List.of(), response.getReceivedIndexList());
        assertEquals(List.of(100, 101), response.getRejectIndexList());
        // The task whose queue has no consumer is also reported as over concurrency when the store
        // fails.
        assertEquals(List.of(DispatchTaskFailTranformation.RPC_OVERCONCURRENCY,
            DispatchTaskFailTranformation.RPC_OVERCONCURRENCY), response.getRejectReasonList());
        assertEquals(0, DispatchServiceFactory.getTaskQueueSize("storeFailure"));
        // Waiting is back at its starting 3, so no place stays taken after the failure.
        assertEquals(3, PigeonConsumerManager.getWaiting("storeFailure.q").get());
    }

    @Test
    void consumerHandlesNoMoreThanItsConcurrencyAtOnce() throws Exception {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostRunning = new AtomicInteger();
        Set<Long> handled = ConcurrentHashMap.newKeySet();
        // All five fit in waiting 10 but must run one at a time; the 20 ms park makes any overlap
        // visible in running.
        PigeonConsumerManager.startConsumer("concurrency.q", 1, 10, message -> {
            // Records the peak number of handlers running at once.
            mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(20));
            running.decrementAndGet();
            handled.add(message.getId());
        });
        List<DispatchTaskDTO<?>> tasks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            tasks.add(task(TestStore.insert("concurrency", "concurrency.q", 0, "C" + i), "concurrency.q"));
        }
        assertTrue(dispatch("concurrency", tasks).isAllReceive());
        assertTrue(TestStore.await(() -> handled.size() == 5));
        assertEquals(1, mostRunning.get());
    }

    @Test
    void stoppedConsumersMessagesReturnToTheSchedule() throws Exception {
        // With concurrency 0, the test expects neither accepted message to be handled before
        // stopConsumer returns them.
        PigeonConsumerManager.startConsumer("stopped.q", 0, 5, message -> { });
        long fresh = TestStore.insert("stopped", "stopped.q", 0, "S");
        long retried = TestStore.insert("stopped", "stopped.q", 1, "R");
        assertTrue(dispatch("stopped", List.of(task(fresh, "stopped.q"), task(retried, "stopped.q"))).isAllReceive());
        PigeonConsumerManager.stopConsumer("stopped.q");
        Set<Long> handled = ConcurrentHashMap.newKeySet();
        PigeonConsumerManager.startConsumer("stopped.other", 1, 5, message -> handled.add(message.getId()));
        long other = TestStore.insert("stopped", "stopped.other", 0, "O");
        assertTrue(dispatch("stopped", List.of(task(other, "stopped.other"))).isAllReceive());
        // Expected end state: fresh back to READY, retried (inserted with reconsume count 1) to
        // RETRY, and the other queue's message handled.
        assertTrue(TestStore.await(() -> "READY".equals(TestStore.status("stopped", fresh))
            && "RETRY".equals(TestStore.status("stopped", retried)) && handled.contains(other)));
    }

    @Test
    void resourceBalancedPoolHandlesAndRejectionReturnsTheMessage() throws Exception {
        // Concurrency and waiting are set one past the pool size, so the pool and not the consumer
        // limits is what turns the last task away.
        int poolSize = Integer.parseInt(System.getProperty("mq.consumer.maxpoolsize", "32"));
        Semaphore gate = new Semaphore(0);
        Set<String> threadNames = ConcurrentHashMap.newKeySet();
        PigeonConsumerManager.startConsumer("balanced.q", poolSize + 1, poolSize + 1, message -> {
            threadNames.add(Thread.currentThread().getName());
            gate.acquireUninterruptibly();
        });
        List<DispatchTaskDTO<?>> tasks = new ArrayList<>();
        for (int i = 0; i <= poolSize; i++) {
            tasks.add(task(TestStore.insert("balanced", "balanced.q", 0, "B" + i), "balanced.q"));
        }
        // Enabled only around this dispatch and cleared in finally, so the other tests run without
        // it.
        System.setProperty("pigeon.resource.balance.enable", "true");
        try {
            assertTrue(dispatch("balanced", tasks).isAllReceive());
            long rejected = tasks.get(poolSize).getId();
            // With a pool of 32, the handlers block 32 places of 33, so idle(1, 1) means the
            // rejected message gave its place back.
            assertTrue(TestStore.await(() -> "READY".equals(TestStore.status("balanced", rejected))
                && idle("balanced.q", 1, 1)));
            // One permit for each blocked handler.
            gate.release(poolSize);
            assertTrue(TestStore.await(() -> idle("balanced.q", poolSize + 1, poolSize + 1)));
        } finally {
            System.clearProperty("pigeon.resource.balance.enable");
        }
        // Each blocked handler held its own thread, so there are exactly poolSize names, all from
        // the MQ resource pool.
        assertEquals(poolSize, threadNames.size());
        assertTrue(threadNames.stream().allMatch(name -> name.startsWith(KDThreadPoolEnum.MQ.getResourceName())));
    }

    @Test
    void monitoringCountsPendingWorkAndReceivedMessages() throws Exception {
        Semaphore gate = new Semaphore(0);
        // The handler blocks on gate; with concurrency 1, only one task runs at a time.
        PigeonConsumerManager.startConsumer("monitoring.q", 1, 5, message -> gate.acquireUninterruptibly());
        List<DispatchTaskDTO<?>> tasks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tasks.add(task(TestStore.insert("monitoring", "monitoring.q", 0, "M" + i), "monitoring.q"));
        }
        assertTrue(dispatch("monitoring", tasks.subList(0, 1)).isAllReceive());
        assertTrue(TestStore.await(() -> DispatchServiceFactory.getActiveThreadCount("monitoring") == 1));
        // Read once to reset the gauge; from here on it should count only messages picked up after
        // this point.
        receivedSinceLastRead();
        assertTrue(dispatch("monitoring", tasks.subList(1, 3)).isAllReceive());
        assertTrue(TestStore.await(() -> DispatchServiceFactory.getTaskQueueSize("monitoring") == 2));
        // The two queued tasks are not counted while they only wait in the task queue.
        assertEquals(0, receivedSinceLastRead());
        // An unknown bizType reports 0 instead of failing.
        assertEquals(0, DispatchServiceFactory.getTaskQueueSize("monitoring.unknown"));
        assertEquals(0, DispatchServiceFactory.getActiveThreadCount("monitoring.unknown"));
        // Three permits: one for the running task and two for the queued ones.
        gate.release(3);
        assertTrue(TestStore.await(
            () -> idle("monitoring.q", 1, 5) && DispatchServiceFactory.getActiveThreadCount("monitoring") == 0));
        // Only the two tasks picked up after the reset are counted.
        assertEquals(2, receivedSinceLastRead());
    }

    private static DispatchTaskDTO<?> task(long id, String queueName) {
        return new DispatchTaskDTO<>(id, queueName, new PigeonMessageDTO(id));
    }

    private static DispatchMServiceResponse dispatch(String bizType, List<DispatchTaskDTO<?>> tasks) {
        // Two tasks give [100, 101]; the third dispatch argument is the number of queues that
        // currently have a consumer.
        List<Integer> indexList = IntStream.range(100, 100 + tasks.size()).boxed().collect(Collectors.toList());
        return DispatchServiceFactory.getDispatchService(bizType)
            .dispatch(tasks, indexList, PigeonConsumerManager.getQueueNameSet().size());
    }

    private static boolean idle(String queueName, int concurrency, int waiting) {
        return PigeonConsumerManager.getConcurrency(queueName).get() == concurrency
            && PigeonConsumerManager.getWaiting(queueName).get() == waiting;
    }

    private static Object receivedSinceLastRead() {
        return MetricSystem.getRegistry().getGauges().get("kd.metrics.mq.pigeon.received.message.size").getValue();
    }
}
