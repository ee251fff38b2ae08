/*
 * A type with no members, which other classes can implement.
 */
package com.seltefen.galsazo.graphview;

public interface Marker {
}
