// Stand-in for the host server: in-memory queues, one worker thread each, handing items to the processor that queue.<name> names in the settings.
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {

    private static final Logger LOGGER = Logger.getLogger(DCQueueHandler.class.getName());
    private static final Map<String, Worker> QUEUES = new ConcurrentHashMap<>();

    private static final class Worker {
        final DCQueueDataProcessor processor;
        final ExecutorService thread;

        Worker(String queueName, DCQueueDataProcessor processor) {
            this.processor = processor;
            this.thread = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable, "host-queue-" + queueName);
                t.setDaemon(true);
                return t;
            });
        }
    }

    /**
     * Puts the data into the item and queues it for the queue's processor; items of one queue are
     * processed one at a time in the order they came. An unknown queue name throws.
     */
    public static void addToQueue(String queueName, DCQueueData qData, String data) throws Exception {
        Worker worker = worker(queueName);
        qData.queueData = data;
        worker.thread.execute(() -> {
            try {
                worker.processor.processData(qData);
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "Processor of queue " + queueName + " failed on " + qData.fileName, e);
            }
        });
    }

    private static synchronized Worker worker(String queueName) throws Exception {
        Worker worker = QUEUES.get(queueName);
        if (worker == null) {
            String className = HostSettings.get("queue." + queueName);
            if (className == null || className.isEmpty()) {
                throw new Exception("No processor is registered for queue " + queueName);
            }
            DCQueueDataProcessor processor = (DCQueueDataProcessor) Class.forName(className).getDeclaredConstructor().newInstance();
            worker = new Worker(queueName, processor);
            QUEUES.put(queueName, worker);
        }
        return worker;
    }
}
