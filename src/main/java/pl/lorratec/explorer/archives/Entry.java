/*
 * Names an archive member and tells whether it is a directory.
 */
package pl.lorratec.explorer.archives;

public abstract class Entry {

    public abstract String getName();

    public abstract boolean isDirectory();
}
