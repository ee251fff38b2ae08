package app.core;

/** Layout ids (R.layout): each constant is {@code static final int name = R.layout.file_name;}. */
public final class NewsLayouts {
}
