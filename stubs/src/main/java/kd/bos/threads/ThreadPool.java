// Stand-in for the kd.bos host platform: a named pool of worker threads that carry the caller's RequestContext.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext context = RequestContext.get();
        return executor.submit(() -> {
            RequestContext.set(context);
            return task.call();
        });
    }
}
