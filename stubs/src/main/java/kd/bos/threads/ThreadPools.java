// Stand-in for the kd.bos host platform: makes thread pools and runs one-off tasks on other threads.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
    }

    // The one-off tasks started and not yet awaited.
    private static final List<Thread> ONCE_TASKS = new CopyOnWriteArrayList<>();

    // Starts the task once on a new thread that runs as the caller's RequestContext, and returns at once.
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            task.run();
        }, name);
        thread.setDaemon(true);
        ONCE_TASKS.add(thread);
        thread.start();
    }

    // Stand-in internal, for tests: waits until the one-off tasks started so far have ended.
    public static void awaitOnceTasks() throws InterruptedException {
        for (Thread thread : ONCE_TASKS) {
            thread.join();
            ONCE_TASKS.remove(thread);
        }
    }
}
