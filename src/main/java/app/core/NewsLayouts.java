package app.core;

/** Layout ids (R.layout): each constant is {@code static final int name = R.layout.file_name;}. */
public final class NewsLayouts {
    public static final int activity_news_center = R.layout.activity_news_center;
    public static final int news_group_item = R.layout.news_group_item;
    public static final int news_article_item = R.layout.news_article_item;
    public static final int activity_web_view_message = R.layout.activity_web_view_message;
    /**
     * This constant is named differently from its layout file, product_details.
     */
    public static final int productDetails = R.layout.product_details;
}
