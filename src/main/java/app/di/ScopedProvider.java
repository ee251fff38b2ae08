/*
 * Wraps a Provider so that its get runs the delegate at most once and hands out the same instance
 * afterwards, which gives a singleton per wrapper.
 */
package app.di;

import com.google.android.gms.common.internal.Preconditions;

import javax.inject.Provider;

public final class ScopedProvider<T> implements Provider<T> {

    /**
     * Sentinel meaning nothing is cached yet; a private object is used so that a delegate
     * returning null still counts as a stored result.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider<T> delegate;

    private volatile Object instance = UNINITIALIZED;

    private ScopedProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
        Preconditions.checkNotNull(delegate);
        // A delegate that is already scoped is returned as it is, so wrapping twice adds no second
        // cache layer.
        return 	delegate instanceof ScopedProvider
                ? delegate
                : new ScopedProvider(delegate);
    }

    public static Object checkResult(Object previousInstance, Object newInstance) {
        // Throws only when a result was already stored and the new one is a different object; for
        // example UNINITIALIZED and x returns x, and x and x returns x.
        if (previousInstance != UNINITIALIZED && previousInstance != newInstance) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                    + previousInstance + " & " + newInstance +
                    ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Double-checked locking: the volatile field is read once without the lock and checked
        // again under it, so at most one thread calls the delegate.
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    instance = result = checkResult(instance, delegate.get());
                    // The delegate is dropped after its single use so it can be garbage collected;
                    // later calls never reach it because instance is set.
                    delegate = null;
                }
            }
        }
        return (T) result;
    }
}
