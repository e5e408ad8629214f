/*
 * Lazily creates, for each bizType, one DispatchService and one started TaskHandlerThread that
 * share a bounded id queue, a task queue and a wait lock. Later calls for the same bizType get the
 * cached service. It also reports each bizType's task queue size and running handler count,
 * returning 0 for a bizType that was never created.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class DispatchServiceFactory {

    /**
     * Capacity of each bizType's idQueue; offers beyond it return false.
     */
    private static final int QUEUE_MAX = 10000;

    private static final Map<String, DispatchService> BIZTYPE_DISPATCHSERVICE_MAP = new ConcurrentHashMap<>();

    private static final Map<String, ListQueue<String, DispatchTaskDTOWrapper>> BIZTYPE_TASKQUEUE_MAP = new ConcurrentHashMap<>();
    private static final Map<String, TaskHandlerThread> BIZTYPE_THREAD_MAP = new ConcurrentHashMap<>();

    public static DispatchService getDispatchService(final String bizType) {
        // All per-bizType objects are built inside this mapping function, which ConcurrentHashMap
        // runs at most once per key, so each bizType gets one lock, one idQueue and one started
        // thread.
        return BIZTYPE_DISPATCHSERVICE_MAP.computeIfAbsent(bizType, k -> {
            LinkedBlockingQueue<QueueMessageEntityId> idQueue = new LinkedBlockingQueue<>(QUEUE_MAX);
            Object canRunLock = new Object();
            ListQueue<String, DispatchTaskDTOWrapper> taskQueue = BIZTYPE_TASKQUEUE_MAP.computeIfAbsent(bizType,
                key -> new ListQueue<>());
            BIZTYPE_THREAD_MAP.computeIfAbsent(bizType, key -> {
                // The thread must receive the same queues and lock as the service, or the
                // service's notify would never reach it.
                TaskHandlerThread tempThread = new TaskHandlerThread(bizType, taskQueue, idQueue, canRunLock);
                tempThread.start();
                return tempThread;
            });
            return new DispatchService(bizType, taskQueue, idQueue, canRunLock);
        });
    }

    public static int getTaskQueueSize(String bizType) {
        if (BIZTYPE_TASKQUEUE_MAP.containsKey(bizType)) {
            return BIZTYPE_TASKQUEUE_MAP.get(bizType).size();
        }
        return 0;
    }

    public static int getActiveThreadCount(String bizType) {
        if (BIZTYPE_THREAD_MAP.containsKey(bizType)) {
            return BIZTYPE_THREAD_MAP.get(bizType).getActiveThreadCount();
        }
        return 0;
    }
}
