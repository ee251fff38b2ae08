package app.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.common.internal.Preconditions;

/** implementation of a thread factory that names the threads it creates. */
public class NamedThreadFactory implements ThreadFactory {

    /** An counter used to print out the index for each thread. */
    private final AtomicInteger threadCounter = new AtomicInteger();
    /** To simplify this factory implementation we just delegates to this default factory before names are applied. */
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    /** the prefix of the thread name. */
    private final String namePrefix;

    /**
     * The name is used as a prefix only; each thread gets a per-factory index appended, so two
     * factories with the same prefix produce duplicate names.
     */
    public NamedThreadFactory(final String name) {
        // Rejects null here so newThread never has to check it.
        Preconditions.checkNotNull(name, "Name must not be null");
        namePrefix = name;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        // The wrapper resets the thread priority when the thread starts running; the priority
        // argument of 0 is not used by the wrapper.
        final Thread thread = defaultFactory.newThread(new PriorityRunnable(runnable, 0));
        // Adds 13 characters of capacity for the brackets and the counter digits, which covers any
        // int value.
        final StringBuilder name = new StringBuilder(namePrefix.length() + 13);
        name.append(namePrefix);
        name.append("[");
        // Indices start at 0 and go up once per thread, so the first thread is named prefix[0].
        name.append(threadCounter.getAndIncrement());
        name.append("]");
        thread.setName(name.toString());
        return thread;
    }
}
