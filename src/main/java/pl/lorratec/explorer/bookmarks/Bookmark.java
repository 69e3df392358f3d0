/*
 * Contract for a saved place or connection: name, description, icon, type, id, and a state whose
 * code is ACTIVE or INACTIVE.
 */
package pl.lorratec.explorer.bookmarks;

public interface Bookmark {

    public final static int ACTIVE = 1;
    public final static int INACTIVE = 0;

    public String getName();

    public void setName(String name);

    public void setState(String state);

    public void setState(int stateCode);

    public String getState();

    public int getStateCode();

    public String getDescription();

    public void setDescription(String descr);

    public int getIconResId();

    public int getType();

    public int getId();

}
