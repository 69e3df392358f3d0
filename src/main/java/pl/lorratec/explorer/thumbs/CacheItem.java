/*
 * Holds one thumbnail bitmap shared by a set of user ids, and recycles the bitmap once the last of
 * them lets go.
 */
package pl.lorratec.explorer.thumbs;

import android.graphics.Bitmap;

import java.util.HashSet;

public class CacheItem
{
    private Bitmap bitmap;
    private HashSet<Integer> users;

    
    public CacheItem(Bitmap b)
    {
        this.bitmap = b;
        this.users = new HashSet<Integer>(5);
    }
    
    public CacheItem(Bitmap b, int uid)
    {
        this.bitmap = b;
        this.users = new HashSet<Integer>(5);
        users.add(uid);
    }
    
    public Bitmap getBitmap(int uid)
    {
        users.add(uid);
        return bitmap;
    }
    
    /**
     * Returns true only when uid was a user and was the last one; a uid that was never registered
     * leaves the item untouched.
     */
    public boolean delete( int uid )
    {
        boolean deleted = false;
        if( users.remove( uid ) )
            if( users.isEmpty() )
            {                
                if( bitmap != null )
                {
                    bitmap.recycle();
                    bitmap = null;
                }
                deleted = true;
            }
        return deleted;
    }
}
