/*
 * One news entry: image source, loaded sprite, title, body, optional link and a loaded flag.
 */
package app.cloud;

import mojo.SpriteItem;

public final class NewsItem {
    public int position;
    public boolean loaded;
    public String source;
    public SpriteItem image;
    public String title;
    public String body;
    public String linkUrl;
}
