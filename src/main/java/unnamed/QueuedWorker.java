package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queued worker using a blocking queue taking tasks
 */
public abstract class QueuedWorker implements AudioRecorder.RecordListener, Runnable {

    /**
     * Tasks run one at a time, in queue order, on the worker thread.
     */
    protected interface Task {
        void execute();
    }

    protected BlockingQueue<Task> taskQueue;
    protected Thread thread;
    protected volatile boolean running;

    public QueuedWorker() {
        taskQueue = new LinkedBlockingQueue<>();
    }

    protected void enqueue(Task task) {
        try {
            taskQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            // Drops tasks queued while the worker was not running.
            taskQueue.clear();
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void run() {
        // stop() interrupts a blocked take(), which ends the loop. Tasks left are discarded,
        // unless start() has already made a new worker thread; that worker keeps its flag and
        // queue.
        while (!Thread.interrupted() && running) {
            try {
                taskQueue.take().execute();
            } catch (InterruptedException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (thread == Thread.currentThread()) {
                        running = false;
                    }
                }
                break;
            }
        }
        synchronized (this) {
            if (thread == null || thread == Thread.currentThread()) {
                taskQueue.clear();
            }
        }
    }
}
