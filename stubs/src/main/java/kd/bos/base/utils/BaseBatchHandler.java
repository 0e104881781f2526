// Stand-in for the kd.bos host platform: hands a list to a consumer in batches.
package kd.bos.base.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BaseBatchHandler {

    private static final int DEFAULT_BATCH_SIZE = 1000;

    public static <T> void handle(List<T> list, Consumer<List<T>> consumer) {
        handle(list, DEFAULT_BATCH_SIZE, consumer);
    }

    // The consumer is called once per batch of at most batchSize elements, in order; never for an empty list.
    public static <T> void handle(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int size = Math.max(1, batchSize);
        for (int from = 0; from < list.size(); from += size) {
            consumer.accept(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
    }
}
