/*
 * Fans each orientation, scroll and zoom callback out to the listeners added through addListener.
 * It calls them in the order they were added and ignores what each returns, so a listener that
 * handles an event never stops later listeners from receiving it.
 */
package app.chartupdate;

import core.BaseComponent;
import events.EventListener;
import events.FirstEvent;
import events.MapChangeEvent;
import events.ScrollEvent;
import java.util.ArrayList;

/** Forwards every event to each registered listener; never reports an event as consumed. */
public class EventBroadcaster extends BaseComponent implements EventListener {
  private ArrayList<EventListener> listeners = new ArrayList<EventListener>();
  
  @Override
  public boolean onOrientation(FirstEvent e) {
    for (EventListener l : this.listeners)
      l.onOrientation(e); 
    return false;
  }
  
  @Override
  public boolean onScroll(ScrollEvent e) {
    for (EventListener l : this.listeners)
      l.onScroll(e); 
    return false;
  }
  
  @Override
  public boolean onZoom(MapChangeEvent e) {
    for (EventListener l : this.listeners)
      l.onZoom(e); 
    return false;
  }
  
  public void addListener(EventListener e) {
    // contains compares with equals, so adding the same listener again does nothing and that
    // listener is still called only once per event.
    if (!this.listeners.contains(e))
      this.listeners.add(e); 
  }
}
