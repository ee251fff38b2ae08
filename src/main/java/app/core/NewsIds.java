package app.core;

/** View and menu item ids (R.id): each constant is {@code static final int name = R.id.name;}. */
public final class NewsIds {
}
