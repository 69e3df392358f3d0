/*
 * Actions the manager's add button and popup invoke on the current page.
 */
package pl.lorratec.explorer.bookmarks;

public interface BookmarkManagerMenuInterface {
    public void newBookmark();

    public void disconnectAll();

    public void deleteAll();
}
