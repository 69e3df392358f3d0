/*
 * Keeps one shared list of mounted storage devices, built by matching the output of the mount
 * command against candidate mount points taken from /etc/vold.fstab or, when that file is absent,
 * the external storage directory. The candidate list is read once; the device list is rebuilt on
 * the next getStorageDevices call after notifyForUpdate. The lookup methods build the list on
 * demand when it has never been built, and return null if that read fails. The same mount scan
 * records the block device and read-only state of /system, which the remount methods use.
 */
package pl.lorratec.explorer.storageinfo;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import pl.lorratec.explorer.Console;
import pl.lorratec.explorer.FileExplorer.CBFile;

public class StorageInfoManager
{
    private static StorageInfoManager instance;
    
    private List<DeviceInfo> devices;
    /**
     * Starts true so the first getStorageDevices call scans the mount table.
     */
    private boolean needsUpdate = true;
    private String[] mounts;
    private boolean systemRO;
    private String systemDevicePath; 
    
    public static StorageInfoManager getInstance()
    {
        if( instance == null )
            instance = new StorageInfoManager();
        return instance;
    }

    /**
     * Candidate mount points must be known before readActiveDevices, which indexes into them;
     * later calls return the same list object until notifyForUpdate is called.
     */
    public List<DeviceInfo> getStorageDevices() throws IOException
    {
        if( mounts == null )
            mounts = getPossibleMountPoints();
        if(needsUpdate == true){
        	readActiveDevices();
        	needsUpdate = false;
        }
    	return devices;
    }
    
    public boolean isSystemReadOnly()
    {
        return systemRO;
    }
    
    
    /**
     * Gains root through the console before both remounts; systemRO turns false, and the method
     * returns true, only when neither command throws.
     */
    public boolean mountSystemRW()
    {
        boolean rv = false;
        try
        {
            Console.getInstance().su();
            Console.getInstance().execute("mount -o remount,rw "+systemDevicePath+" /system\n");
            Console.getInstance().execute("mount -o remount,rw rootfs /\n");
            systemRO = false;
            rv = true;
        }
        catch( IOException e )
        {
            e.printStackTrace( );
        }
        return rv;
    }
    
    public boolean mountSystemRO()
    {
        boolean rv = true;
        try
        {
            Console.getInstance().execute("mount -o remount,ro "+systemDevicePath+" /system\n");
            Console.getInstance().execute("mount -o remount,ro rootfs /\n");
            systemRO = true;
        }
        catch( IOException e )
        {
            e.printStackTrace();
            rv = false;
        }
        return rv;
    }
    

    public boolean inSameDevice( CBFile file1, CBFile file2 )
    {
        DeviceInfo di1 = getStorageDeviceForPath( file1.getAbsolutePath() );
        DeviceInfo di2 = getStorageDeviceForPath( file2.getAbsolutePath() );
        // Two paths that lie on no known device also count as the same device.
        return ( ( di1 == null && di2 == null ) || ( di1 != null && di2 != null && di1.getPath().equals( di2.getPath() ) ) );
    }
    
    public DeviceInfo getStorageDeviceForExactPath( String file )
    {
        DeviceInfo di = null;
        if( devices == null )
            try
            {
                getStorageDevices();
            }
            catch( IOException e )
            {
                return null;
            }
        for( int i = 0;i < devices.size();i++ )
        {
            di = devices.get( i );
            String devicePath = di.getPath();
            if( devicePath.equals( file ) )
                return di;
        }
        return null;
    }
    
    /**
     * Picks the device whose path is the longest prefix of file, so nested mounts win: with
     * /mnt/sdcard (11 chars) and /mnt/sdcard/external_sd (23 chars), /mnt/sdcard/external_sd/a.jpg
     * maps to the second. Returns null when no device path is a prefix.
     */
    public DeviceInfo getStorageDeviceForPath( String file )
    {
        if( devices == null )
            try
            {
                getStorageDevices();
            }
            catch( IOException e )
            {
                return null;
            }
        int longest = 0;
        int position = -1;
        int count = devices.size();
        
        for(int i = 0;i < count;i++ )
        {
            DeviceInfo di = devices.get( i );
            String devicePath = di.getPath();
            if( file.startsWith( devicePath ) && devicePath.length() > longest )
            {
                longest = devicePath.length();
                position = i;
            }
        }
        return (position >= 0 ) ? devices.get(position) : null ;
    }

    /**
     * Collects devices mounted strictly below path, that is, whose path starts with path and is
     * longer, so path itself is excluded. Returns an empty list when none match and null only when
     * reading the devices fails.
     */
    public List<DeviceInfo> getDevicesAccessibleFromPath(String path)
	{
      if(devices == null){
          try
          {
              getStorageDevices();
          }
          catch( IOException e )
          {
              return null;
          }
      }
  	  List<DeviceInfo> list = new ArrayList<DeviceInfo>();  	
  	  for(int i = 0; i < devices.size(); i++){
	      DeviceInfo di = devices.get(i);
		  String devicePath = di.getPath();
		  if(devicePath.length() > path.length()){
			  if(devicePath.startsWith(path)){
				  list.add(di);					
			  }					
		  }
	  }   	
  	  return list;
	}  
        
    public DeviceInfo getExternalStorageDevice()
    {
        DeviceInfo di = null;
        if( devices == null )
            try
            {
                getStorageDevices();
            }
            catch( IOException e )
            {
                return null;
            }
        if( devices.size() != 0 )
            di = devices.size() == 1 ? devices.get( 0 ) : devices.get( 1 );
        return di;
    }
    
    public static long getStorageDeviceUsedSpace( String path )
    {
        StatFs stat = new StatFs( path );
        long blockSize = stat.getBlockSize();
        // Used space counts every block not available to applications: for 4096-byte blocks, 1000
        // in total and 250 available, the result is 750 × 4096 = 3,072,000 bytes.
        long used = stat.getBlockCount() - stat.getAvailableBlocks();
        return blockSize * used;
    }
    
    public static long getStorageDeviceFreeSpace( String path )
    {
        StatFs stat = new StatFs( path );
        long blockSize = stat.getBlockSize();
        long free = stat.getAvailableBlocks();
        return blockSize * free;
    }
    
    public void notifyForUpdate()
    {
        needsUpdate = true; 
    }
    
    public String[] getMountPoints() throws IOException
    {
        if( mounts == null )
            mounts = getPossibleMountPoints();
        return mounts;
    }
    
    /**
     * Lines starting with dev_ carry the mount point as their third space-separated field, e.g.
     * "dev_mount sdcard /mnt/sdcard auto" yields /mnt/sdcard. The external storage directory comes
     * first in both branches and duplicates are skipped, so index 0 is the primary storage that
     * readActiveDevices treats as internal when more than one candidate exists.
     */
    private String[] getPossibleMountPoints() throws IOException
    {
        File fb = new File("/etc/vold.fstab");

        if (fb.exists()) {
        FileReader fr = new FileReader(fb);
        BufferedReader in = new BufferedReader(fr);
        ArrayList<String> paths = new ArrayList<String>();
        String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        paths.add(extPath);
        
        while( true )
        {
            String line = in.readLine();
            if(line == null)
                break;

            if(line.startsWith("dev_")){
                String[] splt = line.split(" ");
                String path = splt[2];
                if(! paths.contains(path))
                    paths.add(path);
            }
        }
        
        String[] rv = new String[0];
        return paths.toArray(rv);
        }
        
        return new String[]{ Environment.getExternalStorageDirectory().getAbsolutePath() };
    }
    
    /**
     * Reads the command's whole standard output into one string, decoding each chunk with the
     * platform default charset.
     */
    private String getMountInfo() throws IOException
    {
        Process p = Runtime.getRuntime().exec("mount");
        
        InputStream in = p.getInputStream();
        StringBuilder sb = new StringBuilder();
        
        byte[] buff = new byte[2048];
        while( true )
        {
            int read = in.read( buff );
            // A short read is only one chunk of the pipe: the text ends at -1.
            if( read != -1 )
            {
                sb.append( new String( buff, 0, read ) );
            }
            else
                break;
        }

        return sb.toString();
    }
    
    /**
     * Rebuilds the device list from scratch on each call, with one entry per mount line that names
     * a candidate mount point.
     */
    private void readActiveDevices() throws IOException
    {
    	String mi = getMountInfo();
        String[] lines = mi.split("\n");
        
        // /dev/block/mmcblk1p1 /mnt/media_rw/sdcard vfat rw,dirsync,...
        // /dev/block/vold/1/0 /mnt/media_rw/sdcard vfat rw,dirsync,...
        devices = new ArrayList<DeviceInfo>();
        for(String mnt : lines){
            // Each non-tmpfs line is matched against the candidates in order and adds at most one
            // device; the trailing space requires the mount point to end there, so /mnt/sdcard
            // does not match a line naming /mnt/sdcard2.
            if( !mnt.startsWith( "tmpfs" ) ){
                for( int i = 0;i < mounts.length;i++ ){
                    if(mnt.contains(mounts[i] + " ")){
                    	int devType;
                    	// Index 0 is internal only when other candidates exist; a lone candidate
                    	// is treated as external.
                    	if(mounts.length > 1){
                    		if(i==0)
                    			devType = DeviceInfo.INTERNAL;
                    		else
                    			devType = DeviceInfo.EXTERNAL;
                    	}else{
                			devType = DeviceInfo.EXTERNAL;
                    	}
                    	devices.add(new DeviceInfo(mounts[i], devType));
                        break;
                    }                		
                }
            }
        	
            // Until /system is found, each line rewrites systemRO from its own ro flag; the
            // /system line sets both fields and ends further checks, so systemRO ends up
            // describing /system. Once it is found, later rescans leave both fields as they are.
            if(systemDevicePath == null){
                if( mnt.contains("/system ")){
                	systemDevicePath = mnt.substring(0, mnt.indexOf(' '));
                }
	            if( mnt.contains("ro,") )
	                systemRO = true;
	            else
	                systemRO = false;
        	}
        }
    }

}
