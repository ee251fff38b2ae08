package app.routing;

/**
 * The restriction state that a search carries from label to label and from the tracker's fetch
 * request into the planner. The planner hands it on unchanged; nothing reads its content.
 */
public class SearchPoint {
}
