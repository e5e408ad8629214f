/*
 * Takes a batch of dispatch tasks and accepts each one only if its queue has a local consumer with
 * free waiting capacity. Each accepted task reserves one slot from that queue's waiting counter.
 * The accepted message rows are then moved to RECEIVED in the store. Their ids go to idQueue so
 * message bodies can be fetched ahead, the tasks go into taskQueue grouped by queue name, and the
 * handler thread waiting on canRunLock is woken. taskQueue, idQueue and canRunLock are shared with
 * the TaskHandlerThread that the factory starts for the same bizType. The response tells the
 * caller which of its indexes were received or rejected and why, how large the task queue is, and
 * whether its cached queue count matches this node.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public class DispatchService {

    private static final Log LOGGER = LogFactory.getLog(DispatchService.class);

    /**
     * Selects the store database config used for every update and query in dispatch.
     */
    private final String bizType;

    /**
     * Holds the accepted tasks per queue name; the handler thread takes from it and puts blocked
     * tasks back at the front.
     */
    private final ListQueue<String, DispatchTaskDTOWrapper> taskQueue;

    /**
     * Ids of rows just moved to RECEIVED, grouped per request; the handler thread drains it in
     * batches to prefetch message bodies.
     */
    private final LinkedBlockingQueue<QueueMessageEntityId> idQueue;

    /**
     * Monitor the handler thread waits on when nothing it holds can run; dispatch notifies it
     * after queuing new tasks.
     */
    private final Object canRunLock;

    public DispatchService(String bizType, ListQueue<String, DispatchTaskDTOWrapper> taskQueue,
        LinkedBlockingQueue<QueueMessageEntityId> idQueue, Object canRunLock) {
        this.bizType = bizType;
        this.taskQueue = taskQueue;
        this.idQueue = idQueue;
        this.canRunLock = canRunLock;
    }

    /**
     * indexList runs parallel to dispatchTaskDTOList: entry i is the caller's own index for task
     * i, and every index reported back comes from it rather than from the loop position. Example:
     * tasks for queues A and B with indexes [7, 9], where A's waiting count is 2 and B's is 0,
     * give received [7] and rejected [9] with RPC_OVERCONCURRENCY, and A's count drops to 1. Any
     * exception not caught inside is logged, and the response is returned as filled so far.
     */
    public DispatchMServiceResponse dispatch(
            List<DispatchTaskDTO<?>> dispatchTaskDTOList, List<Integer> indexList, int cacheQueueSize) {
        DispatchMServiceResponse response = new DispatchMServiceResponse();
        try {
            // The context is read once on the calling thread, and each accepted task carries its
            // tenant and account so the handler can rebuild the database context on another
            // thread.
            RequestContext requestContext = RequestContext.get();
            // Becomes false as soon as any task names a queue with no local consumer, and then the
            // reported cache match is false whatever the sizes.
            boolean isCacheQueueSizeMatch = true;
            List<Long> idList = new ArrayList<>(dispatchTaskDTOList.size());
            List<DispatchTaskDTOWrapper> receivedDTOList = new ArrayList<>(dispatchTaskDTOList.size());
            List<Integer> receivedIndexList = new ArrayList<>(dispatchTaskDTOList.size());
            List<Integer> rejectIndexList = new ArrayList<>(dispatchTaskDTOList.size());
            List<DispatchTaskResultVO.DispatchTaskFailTranformation> rejectReasonList =
                new ArrayList<>(dispatchTaskDTOList.size());
            for (int index = 0; index < dispatchTaskDTOList.size(); index++) {
                DispatchTaskDTO<?> tempTaskDTO = dispatchTaskDTOList.get(index);
                String tempQueueName = tempTaskDTO.getQueueName();
                // The waiting counter is how many more tasks this node will take for the queue; it
                // is given back by the handler's finally block or by the rollback below.
                AtomicInteger tempWaiting = PigeonConsumerManager.getWaiting(tempQueueName);
                // tempWaiting 为 null 表示无对应消费者
                if (tempWaiting == null) {
                    LOGGER.info("consumer for {} is stop", tempQueueName);
                    isCacheQueueSizeMatch = false;
                    rejectIndexList.add(indexList.get(index));
                    rejectReasonList.add(DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
                } else if (tempWaiting.get() < 1) { // 可接收数为0
                    rejectIndexList.add(indexList.get(index));
                    rejectReasonList.add(DispatchTaskResultVO.DispatchTaskFailTranformation.RPC_OVERCONCURRENCY);
                } else {
                    // The slot is reserved before the database update so that the rollback knows
                    // exactly which counters to restore.
                    tempWaiting.decrementAndGet();
                    receivedIndexList.add(indexList.get(index));
                    receivedDTOList
                        .add(new DispatchTaskDTOWrapper(requestContext.getTenantId(), requestContext.getAccountId(),
                                tempTaskDTO));
                    // Only accepted tasks contribute ids, so rejected messages keep their current
                    // status in the store.
                    idList.add(tempTaskDTO.getId());
                }
            }
            response.setReceivedIndexList(receivedIndexList);

            // The reject lists are set only when something was rejected; otherwise the response is
            // marked as fully received.
            if (rejectIndexList.size() == 0) {
                response.setAllReceive(true);
            } else {
                response.setRejectIndexList(rejectIndexList);
                response.setRejectReasonList(rejectReasonList);
            }
            int updatedSize;
            try {
                // Changes only rows whose status is READY or RETRY to RECEIVED, tagging them with
                // this instance's id; updatedSize is the number of rows that changed. The call is
                // made even when idList is empty.
                updatedSize = QueueMessageEntityHelper
                    .updateList(StoreDbConfigFactory.getDbConfigByBizType(bizType), idList,
                        MessageStatus.RECEIVED.getDesc(),
                        new String[] {MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()},
                        Instance.getInstanceId());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("received messageList success,idListSize:{},updatedSize:{}", idList.size(),
                            updatedSize);
                }
            } catch (Exception e) {
                // On a database failure every reserved slot is returned. The whole batch is then
                // reported as rejected with RPC_OVERCONCURRENCY, which replaces earlier reasons
                // such as ROUTE_NOCONSUMER, so the caller treats no task as taken.
                LOGGER.error("updateList error", e);
                // 回滚
                receivedDTOList.forEach(dto -> {
                    String queueName = dto.getTaskDTO().getQueueName();
                    AtomicInteger waiting = PigeonConsumerManager.getWaiting(queueName);
                    // The consumer may have gone away since the slot was reserved; then there is
                    // no counter to restore.
                    if (waiting != null) {
                        waiting.incrementAndGet();
                    }
                });

                response.setAllReceive(false);
                response.setReceivedIndexList(new ArrayList<>());
                List<Integer> dbErrorRejectIndexList = new ArrayList<>(dispatchTaskDTOList.size());
                List<DispatchTaskResultVO.DispatchTaskFailTranformation> dbErrorRejectReasonList =
                    new ArrayList<>(dispatchTaskDTOList.size());
                for (int index = 0; index < dispatchTaskDTOList.size(); index++) {
                    dbErrorRejectIndexList.add(indexList.get(index));
                    dbErrorRejectReasonList.add(DispatchTaskResultVO.DispatchTaskFailTranformation.RPC_OVERCONCURRENCY);
                }
                response.setRejectIndexList(dbErrorRejectIndexList);
                response.setRejectReasonList(dbErrorRejectReasonList);

                response.setTaskQueueSize(taskQueue.size());
                response.setCacheQueueSizeMatch(
                        isCacheQueueSizeMatch && cacheQueueSize == PigeonConsumerManager.getQueueNameSet().size());
                return response;
            }
            // A shortfall is only logged; every accepted task still goes to taskQueue, including
            // any whose row was not updated.
            if (updatedSize != idList.size()) {
                LOGGER.info("updateList diff,idListSize:{},updatedSize:{}", idList.size(), updatedSize);
            }

            // Empty when every task was rejected; then nothing is queued and the handler is not
            // woken.
            if (!idList.isEmpty()) {
                List<QueueMessageEntity> entityList = new ArrayList<>();
                try {
                    entityList = QueueMessageEntityHelper
                        .queryList(PigeonmqFactory.getVhost(), StoreDbConfigFactory.getDbConfigByBizType(bizType), idList,
                            Instance.getInstanceId());
                } catch (Exception e) {
                    // The rows are RECEIVED already, so the tasks are still queued, only not fetched ahead.
                    LOGGER.error("queryList error", e);
                }
                // Only ids of rows the query actually returned are sent for prefetch; if the query
                // failed, the offered list is empty.
                List<Long> entityIdList = new ArrayList<>(entityList.size());
                entityList.forEach(queueEntity -> entityIdList.add(queueEntity.getId()));
                // If idQueue is at capacity, offer returns false and this batch's bodies are not
                // prefetched.
                idQueue.offer(new QueueMessageEntityId(requestContext.getTenantId(), requestContext.getAccountId(), entityIdList));
                // Groups the accepted tasks by queue name, keeping their arrival order within each
                // queue, before they are handed to taskQueue in one put.
                Map<String, List<DispatchTaskDTOWrapper>> queue2DTOWrapperMap = new HashMap<>(receivedDTOList.size());
                receivedDTOList.forEach(wrapper -> {
                    List<DispatchTaskDTOWrapper> dispatchTaskDTOWrapperList =
                        queue2DTOWrapperMap.computeIfAbsent(wrapper.getTaskDTO().getQueueName(), k -> new ArrayList<>());
                    dispatchTaskDTOWrapperList.add(wrapper);
                });
                taskQueue.put(queue2DTOWrapperMap);
                // 唤醒可能处于休眠状态的线程
                synchronized (canRunLock) {
                    // notify wakes at most one waiter; the factory starts one handler thread per
                    // bizType on this lock.
                    canRunLock.notify();
                }
            }
            response.setTaskQueueSize(taskQueue.size());
            // Compares the caller's cached queue count with the number of queue names
            // PigeonConsumerManager currently holds.
            response.setCacheQueueSizeMatch(
                    isCacheQueueSizeMatch && cacheQueueSize == PigeonConsumerManager.getQueueNameSet().size());
        } catch (Exception e) {
            LOGGER.error("dispatch error", e);
        }
        return response;
    }
}
