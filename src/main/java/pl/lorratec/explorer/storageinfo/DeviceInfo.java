/*
 * Describes one storage location by its mount path and a type code (INTERNAL, EXTERNAL or
 * UNKNOWN), and derives its display name and icon from that type; identity and hashing rest on the
 * path alone.
 */
package pl.lorratec.explorer.storageinfo;

import pl.lorratec.explorer.R;

public class DeviceInfo
{
    public static final int INTERNAL = 0;
    public static final int EXTERNAL = 1;
    public static final int UNKNOWN = -1;
    
    private String path;
    private int type;
    
    public DeviceInfo( String path )
    {
        this.path = path;
        this.type = UNKNOWN;
    }
    
    public DeviceInfo( String path, int type )
    {
        this.path = path;
        this.type = type;
    }

    /**
     * A plain string prefix test: true when this path begins with disk's path, so a device also
     * counts as reachable from itself.
     */
    public boolean isAccessibleFrom(DeviceInfo disk){
    	if(this.path.startsWith(disk.path))
    		return true;
    	else
    		return false;
    }
  
    
    public String getPath()
    {
        return path;
    }
    
    public String getName()
    {
        // Any type other than INTERNAL, UNKNOWN included, is shown as an SD card.
        return ( type == INTERNAL ) ? "Internal memory" : "SD Card";
    }
    
    public int getType()
    {
        return type;
    }
    
    public int getIconResource()
    {
        return ( type == INTERNAL ) ? R.drawable.internal : R.drawable.sdcard;
    }
    
    public int getMenuIconResource()
    {
        return ( type == INTERNAL ) ? 1 : 2;
    }
    
    /**
     * Devices are the same when their paths are, so lists rebuilt from the mount table still
     * match the devices found before.
     */
    @Override
    public boolean equals( Object o )
    {
        return ( o instanceof DeviceInfo ) && path.equals( ( (DeviceInfo) o ).path );
    }
    
    @Override
    public int hashCode()
    {
        return path.hashCode();
    }
}
