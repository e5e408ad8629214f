/*
 * Runs one dispatch by hand. Four messages are stored for bizType example, consumers are started
 * for orders and mails only, and the batch is dispatched with tenant-1 current. The latch counts
 * the three messages whose queue has a consumer (two orders, one mails); nobody has none.
 * Afterwards it prints the response lists, the pending-work counters, the received gauge and each
 * message's store status.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * Plays the host's part: the producer fills the store, the application starts two consumers, and
 * the caller dispatches a batch, as the platform's RPC layer would.
 */
public class DispatchExample {

    public static void main(String[] args) throws Exception {
        String bizType = "example";
        List<DispatchTaskDTO<?>> tasks = new ArrayList<>();
        for (String queueName : List.of("orders", "orders", "mails", "nobody")) {
            long id = TestStore.insert(bizType, queueName, 0, "hello " + queueName);
            tasks.add(new DispatchTaskDTO<>(id, queueName, new PigeonMessageDTO(id)));
        }
        CountDownLatch handled = new CountDownLatch(3);
        for (String queueName : List.of("orders", "mails")) {
            PigeonConsumerManager.startConsumer(queueName, 1, 10, message -> {
                System.out.println(queueName + " handles " + message + " for tenant "
                    + RequestContext.get().getTenantId());
                handled.countDown();
            });
        }
        // Set after the consumers start; each handler prints the tenant it finds on its own
        // handling thread.
        RequestContext.set(new RequestContext("tenant-1", "account-1"));
        // The last argument is the number of queues with a consumer on this node, here 2.
        DispatchMServiceResponse response = DispatchServiceFactory.getDispatchService(bizType)
            .dispatch(tasks, List.of(0, 1, 2, 3), PigeonConsumerManager.getQueueNameSet().size());
        System.out.println("received " + response.getReceivedIndexList() + ", rejected "
            + response.getRejectIndexList() + " " + response.getRejectReasonList());
        System.out.println("all handled: " + handled.await(10, TimeUnit.SECONDS));
        System.out.println("taskQueueSize: " + DispatchServiceFactory.getTaskQueueSize(bizType)
            + ", activeThreadCount: " + DispatchServiceFactory.getActiveThreadCount(bizType));
        System.out.println("received since last read: " + MetricSystem.getRegistry().getGauges()
            .get("kd.metrics.mq.pigeon.received.message.size").getValue());
        for (DispatchTaskDTO<?> task : tasks) {
            System.out.println("message " + task.getId() + " (" + task.getQueueName() + "): "
                + TestStore.status(bizType, task.getId()));
        }
        // System.exit ends the process even if non-daemon worker threads are still alive.
        System.exit(0);
    }
}
