package kd.bos.mq.pigeon;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;

/**
 * The consumers that run on this node, one a queue name, and the message rows fetched ahead for
 * them.
 */
public class PigeonConsumerManager {

    private static final Map<String, QueueConsumer> QUEUE_CONSUMER_MAP = new ConcurrentHashMap<>();

    private static final Map<Long, QueueMessageEntity> ID_ENTITY_MAP = new ConcurrentHashMap<>();

    /**
     * Starts the consumer of queueName: at most concurrency messages are handled at once, and
     * waiting messages are accepted and held, those being handled included.
     */
    public static void startConsumer(String queueName, int concurrency, int waiting,
        Consumer<PigeonMessageDTO> handler) {
        QUEUE_CONSUMER_MAP.put(queueName,
            new QueueConsumer(new AtomicInteger(concurrency), new AtomicInteger(waiting), handler));
    }

    public static void stopConsumer(String queueName) {
        QUEUE_CONSUMER_MAP.remove(queueName);
    }

    public static AtomicInteger getWaiting(String queueName) {
        QueueConsumer consumer = QUEUE_CONSUMER_MAP.get(queueName);
        return consumer == null ? null : consumer.waiting();
    }

    public static AtomicInteger getConcurrency(String queueName) {
        QueueConsumer consumer = QUEUE_CONSUMER_MAP.get(queueName);
        return consumer == null ? null : consumer.concurrency();
    }

    public static Set<String> getQueueNameSet() {
        return QUEUE_CONSUMER_MAP.keySet();
    }

    public static void cacheQueueMessageEntity(QueueMessageEntity entity) {
        ID_ENTITY_MAP.put(entity.getId(), entity);
    }

    public static void removeQueueMessageEntity(Long id) {
        ID_ENTITY_MAP.remove(id);
    }

    public static void clearQueueMessageEntity() {
        ID_ENTITY_MAP.clear();
    }

    /**
     * Fills in the message's data, from the cache or else from bizType's store, and gives it to the
     * handler of queueName.
     */
    public static void innerHandleDelivery(String bizType, String queueName, PigeonMessageDTO message) {
        QueueConsumer consumer = QUEUE_CONSUMER_MAP.get(queueName);
        if (consumer == null) {
            throw new IllegalStateException("no consumer for " + queueName);
        }
        QueueMessageEntity entity = ID_ENTITY_MAP.remove(message.getId());
        if (entity == null) {
            List<QueueMessageEntity> entityList = QueueMessageEntityHelper.queryListForMsgdata(
                PigeonmqFactory.getVhost(), StoreDbConfigFactory.getDbConfigByBizType(bizType),
                List.of(message.getId()));
            if (entityList.isEmpty()) {
                throw new IllegalStateException("message " + message.getId() + " is not in the store");
            }
            entity = entityList.get(0);
        }
        message.setData(entity.getMsgData());
        consumer.handler().accept(message);
    }

    private record QueueConsumer(AtomicInteger concurrency, AtomicInteger waiting,
        Consumer<PigeonMessageDTO> handler) {
    }
}
