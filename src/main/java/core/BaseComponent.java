package core;

import events.EventListener;

/** Base of the map components that take part in the map view's event dispatch. */
public abstract class BaseComponent implements EventListener {
}
