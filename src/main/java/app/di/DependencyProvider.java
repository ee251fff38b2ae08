package app.di;

import inject.Provider;

/**
 * Marker type over Provider that adds no methods.
 */
public interface DependencyProvider<T> extends Provider<T> {
}
