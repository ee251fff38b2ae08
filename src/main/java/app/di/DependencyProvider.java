/*
 * A javax.inject Provider type that adds no members of its own.
 */
package app.di;

import javax.inject.Provider;

public interface DependencyProvider<T> extends Provider<T> {
}
