/*
 * Runs one endless loop per bizType that takes dispatched tasks from the shared task queue and
 * hands each to a worker pool once its queue has free concurrency. Otherwise the task goes back to
 * the front, and if no queued head can run, the loop waits on canRunLock until a finished task or
 * a new dispatch notifies it. Each time a task is taken, the loop may also drain the id queue to
 * prefetch message bodies into the consumer manager's cache. When a queue's concurrency counter is
 * missing or the pool rejects work, the message row goes back from RECEIVED to READY or RETRY. A
 * metric gauge reports how many tasks were submitted since the last sample.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Gauger;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 收到异步消息任务的处理线程
 */
class TaskHandlerThread extends Thread {

    private static final Log LOGGER = LogFactory.getLog(TaskHandlerThread.class);

    /**
     * Maximum pool size from a system property, default 32, parsed when the class loads for both
     * pools.
     */
    private static final String maxPoolCount = System.getProperty("mq.consumer.maxpoolsize", "32");

    /**
     * Both pools are static, so every handler thread in the JVM shares them; executeRunnable picks
     * one on each call.
     */
    private static final ThreadPool originThreadPool = ThreadPools.newCachedThreadPool("MqConsumer", 5, Integer.parseInt(maxPoolCount));
    private static final KDThreadPoolExecutor multiTenantThreadPool = KDThreadPoolFactory.getOrCreate(KDThreadPoolEnum.MQ.getResourceName(), 5, Integer.parseInt(maxPoolCount));

    /**
     * Counts submissions, including those the pool then rejects, because it is incremented before
     * execute.
     */
    private static final AtomicInteger receivedMessageSize = new AtomicInteger(0);
    static {
        // 上报自上次采集以来接收的消息数，采集后清零
        MetricSystem.gauge("kd.metrics.mq.pigeon.received.message.size", () -> {
            Gauger<Integer> metricsObj = new Gauger<>();
            metricsObj.setValueSupplier(() -> {
                // getAndSet(0) means each sample reads the count since the previous sample and
                // starts a new window.
                return receivedMessageSize.getAndSet(0);
            });
            return metricsObj;
        });
    }

    private final String threadName;

    private final String bizType;

    private final ListQueue<String, DispatchTaskDTOWrapper> taskQueue;

    private final LinkedBlockingQueue<QueueMessageEntityId> idQueue;

    private final Object canRunLock;

    private long lastQueryBodyTime = System.currentTimeMillis();

    /**
     * Set when the thread is built, so the first cache clear comes at least ten minutes after
     * creation.
     */
    private long lastClearTime = System.currentTimeMillis();

    /**
     * Number of pool tasks currently inside handleDelivery for this bizType; the factory reads it.
     */
    private final AtomicInteger activeThreadCount;

    public TaskHandlerThread(String bizType, ListQueue<String, DispatchTaskDTOWrapper> taskQueue, LinkedBlockingQueue<QueueMessageEntityId> idQueue, Object canRunLock) {
        super("TaskHandlerThread_" + bizType);
        this.threadName = "TaskHandlerThread_" + bizType;
        this.bizType = bizType;
        this.taskQueue = taskQueue;
        this.idQueue = idQueue;
        this.canRunLock = canRunLock;
        this.activeThreadCount = new AtomicInteger(0);
    }

    @Override
    public void run() {
        // Any Throwable, including an InterruptedException from take or wait, is logged and the
        // loop continues, so interrupting the thread does not stop it.
        while (true) {
            DispatchTaskDTOWrapper taskDTOWrapper = null;
            try {
                // 队列为空时阻塞
                taskDTOWrapper = taskQueue.take();
                // 每500ms获取一次消息体
                if (!idQueue.isEmpty() && System.currentTimeMillis() - lastQueryBodyTime > 500) {
                    handleIdQueue();
                    lastQueryBodyTime = System.currentTimeMillis();
                }
                String queueName = taskDTOWrapper.getTaskDTO().getQueueName();
                // The concurrency counter holds the free handler slots for this queue. It is
                // decremented when a task is submitted and restored in the runnable's finally
                // block or after a failed submit.
                AtomicInteger concurrency = PigeonConsumerManager.getConcurrency(queueName);
                if (concurrency == null) {
                    // 丢失并发数时，回归调度数据
                    loseConcurrency(queueName, taskDTOWrapper);
                } else if (concurrency.get() < 1) {
                    // 如果圈不到目标并发，就放回队列，检查其他并发
                    taskQueue.addFirst(queueName, taskDTOWrapper);
                    // When no shard head can run, the thread waits without timeout. A task's
                    // finally block or a new dispatch wakes it; the check holds canRunLock, so a
                    // wake-up between the check and the wait is not lost.
                    synchronized (canRunLock) {
                        // 全轮询
                        List<DispatchTaskDTOWrapper> allShardHeadTaskList = taskQueue.peekRounds(1);
                        // 当前处理中的分片有 并发 为空或有 并发 > 0时的数据，就不阻塞
                        boolean canRunInAllShardHeadTaskList = false;
                        for (DispatchTaskDTOWrapper tempTaskDTOWrapper : allShardHeadTaskList) {
                            AtomicInteger tempConcurrency =
                                PigeonConsumerManager.getConcurrency(tempTaskDTOWrapper.getTaskDTO().getQueueName());
                            if (tempConcurrency == null || tempConcurrency.get() > 0) {
                                canRunInAllShardHeadTaskList = true;
                                break;
                            }
                        }
                        if (!canRunInAllShardHeadTaskList) {
                            // wait releases canRunLock until a notify, then the loop takes from
                            // the queue again.
                            canRunLock.wait();
                        }
                    }
                } else {
                    concurrency.decrementAndGet();
                    // Sets up the database request context for the task's tenant and account on
                    // this thread before the task is submitted.
                    PigeonRequestContextUtil.createDbRequestContext(taskDTOWrapper.getTenantId(),
                        taskDTOWrapper.getAccountId());
                    DispatchTaskDTOWrapper finalTaskDTOWrapper = taskDTOWrapper;
                    try {
                        Runnable runnable = () -> {
                            try {
                                activeThreadCount.incrementAndGet();
                                DispatchTaskDTO<?> taskDTO = finalTaskDTOWrapper.getTaskDTO();
                                PigeonConsumerManager.innerHandleDelivery(bizType, queueName, (PigeonMessageDTO)taskDTO.getT());
                            } catch (Exception e) {
                                LOGGER.error("handleMessageError", e);
                            } finally {
                                concurrency.incrementAndGet();
                                AtomicInteger waiting = PigeonConsumerManager.getWaiting(queueName);
                                if (waiting != null) {
                                    waiting.incrementAndGet();
                                }
                                activeThreadCount.decrementAndGet();
                                synchronized (canRunLock) {
                                    canRunLock.notify();
                                }
                            }
                        };
                        receivedMessageSize.incrementAndGet();
                        executeRunnable(runnable);
                    } catch (Throwable t) {
                        if (t instanceof KDException) {
                            KDException kdException = (KDException)t;
                            if (kdException.getErrorCode() == ResourceBalanceErrorCode.rejectedException && taskDTOWrapper != null) {
                                // 拒绝处理时，回退消息状态
                                returnSchedule(taskDTOWrapper);
                            }
                        }
                        concurrency.incrementAndGet();
                        PigeonConsumerManager.getWaiting(queueName).incrementAndGet();
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("TaskHandlerThread run error", t);
            }
        }
    }

    /**
     * Runs on a pool thread, resetting the row from RECEIVED and removing the cached entity for
     * its id; errors are only logged.
     */
    private void loseConcurrency(String queueName, DispatchTaskDTOWrapper taskDTOWrapper) {
        LOGGER.info("queueName={} lose concurrency", queueName);
        Runnable runnable = () -> {
            try {
                returnSchedule(taskDTOWrapper);
                PigeonConsumerManager.removeQueueMessageEntity(taskDTOWrapper.getTaskDTO().getId());
            } catch (Exception e) {
                LOGGER.error("returnScheduleError", e);
            }
        };
        executeRunnable(runnable);
    }

    /**
     * The configuration flag is read on every call, so switching it sends later tasks to the other
     * pool.
     */
    private void executeRunnable(Runnable runnable) {
        if (Configs.isPigeonResourceBalanceEnable()) {
            multiTenantThreadPool.execute(runnable);
        } else {
            originThreadPool.execute(runnable);
        }
    }

    /**
     * Drains exactly as many entries as were present at the start; since this thread is the only
     * taker, take does not block. Entries are merged by account, keeping the first entry's tenant.
     * Example: (t1, a1, [1, 2]), (t1, a2, [3]) and (t1, a1, [4]) become a1 with [1, 2, 4] and a2
     * with [3], giving two body queries.
     */
    private void handleIdQueue() throws InterruptedException {
        // 每隔10分钟清理一次缓存，避免堆积
        if (System.currentTimeMillis() - lastClearTime > 600000) {
            PigeonConsumerManager.clearQueueMessageEntity();
            lastClearTime = System.currentTimeMillis();
        }
        int idSize = idQueue.size();
        Map<String, QueueMessageEntityId> accountId2entityIdMap = new HashMap<>(idSize);
        while (idSize-- > 0) {
            QueueMessageEntityId messageEntityId = idQueue.take();
            QueueMessageEntityId mapEntityId = accountId2entityIdMap.putIfAbsent(messageEntityId.getAccountId(), messageEntityId);
            if (mapEntityId != null) {
                mapEntityId.getIdList().addAll(messageEntityId.getIdList());
            }
        }
        try {
            // The catch sits outside forEach, so a failure for one account skips the accounts
            // after it, while end still runs in finally.
            ThreadLifeCycleManager.start();
            accountId2entityIdMap.forEach((k, v) -> {
                PigeonRequestContextUtil.createDbRequestContext(v.getTenantId(), v.getAccountId());
                List<QueueMessageEntity> entityList =
                    QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(),
                        StoreDbConfigFactory.getDbConfigByBizType(bizType), v.getIdList());
                for (QueueMessageEntity entity : entityList) {
                    PigeonConsumerManager.cacheQueueMessageEntity(entity);
                }
            });
        } catch (Exception e) {
            LOGGER.error("handleIdQueue run error", e);
        } finally {
            ThreadLifeCycleManager.end();
        }
    }

    /**
     * Loads the row and picks RETRY when reConsumeTime is above zero, otherwise READY; the update
     * applies only while the row is still RECEIVED. Example: reConsumeTime 2 gives RETRY.
     */
    private void returnSchedule(DispatchTaskDTOWrapper taskDTOWrapper) {
        PigeonRequestContextUtil.createDbRequestContext(taskDTOWrapper.getTenantId(), taskDTOWrapper.getAccountId());
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByBizType(bizType);
        QueueMessageEntity messageEntity =
            QueueMessageEntityHelper.query(storeDbConfig, taskDTOWrapper.getTaskDTO().getId());
        int reConsumeTime = messageEntity.getReConsumeTime();
        String updateStatus = MessageStatus.READY.getDesc();
        if (reConsumeTime > 0) {
            updateStatus = MessageStatus.RETRY.getDesc();
        }
        QueueMessageEntityHelper.update(storeDbConfig, taskDTOWrapper.getTaskDTO().getId(), updateStatus,
            new String[] {MessageStatus.RECEIVED.getDesc()});
    }

    public int getActiveThreadCount() {
        return activeThreadCount.get();
    }
}
