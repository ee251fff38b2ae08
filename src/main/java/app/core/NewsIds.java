package app.core;

/** View and menu item ids (R.id): each constant is {@code static final int name = R.id.name;}. */
public final class NewsIds {
    /**
     * The values are ids from the generated R class, so renaming a view id in a layout breaks the
     * line that names it.
     */
    public static final int progress_layout = R.id.progress_layout;
    public static final int content_layout = R.id.content_layout;
    public static final int news_list = R.id.news_list;
    public static final int group_title = R.id.group_title;
    public static final int article_web_view = R.id.article_web_view;
    public static final int productDetailsWebView = R.id.productDetailsWebView;
}
