/*
 * Builds StationBase objects for the DependencyProvider interface from three injected providers,
 * or directly through the static three-argument create.
 */
package app.di2;

import android.content.Context;
import app.di.DependencyProvider;

import javax.inject.Provider;

public final class StoreFactory implements DependencyProvider<StationBase> {

    private final Provider<Context> contextProvider;

    private final Provider<String> nameProvider;

    private final Provider<Integer> sizeProvider;

    public StoreFactory(Provider<Context> contextProvider, Provider<String> nameProvider, Provider<Integer> sizeProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.sizeProvider = sizeProvider;
    }

    public static StoreFactory create(Provider<Context> contextProvider, Provider<String> nameProvider,
                                      Provider<Integer> sizeProvider) {
        return new StoreFactory(contextProvider, nameProvider, sizeProvider);
    }

    public static StationBase create(Context context, String name, int size) {
        return new StationBase(context, name, size);
    }

    @Override
    public StationBase get() {
        // Each call reads all three providers again and returns a new StationBase; a null size
        // fails when it is unboxed to int.
        return create(contextProvider.get(), nameProvider.get(), sizeProvider.get());
    }
}
