/*
 * Supplies thumbnails for video, image and APK files. displayImage serves a bitmap from the
 * in-memory cache keyed by absolute path, or shows the file-type icon and pushes a request onto a
 * stack that one background thread drains, newest request first. Bitmaps come from a disk cache
 * named by the MD5 of the file path, or are generated and then written there; the worker stores
 * them in memory under the requesting uid and posts them to the UI thread. Callers release their
 * entries through clear with the same uid.
 */
package pl.lorratec.explorer.thumbs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.FileExplorer.CBFile;
import pl.lorratec.explorer.IconFactory;
import pl.lorratec.explorer.R;
import pl.lorratec.explorer.util.Utils;

public class ThumbnailManager
{
    private static ThumbnailManager instance;
    /**
     * Both patterns are static but compiled in the constructor, so canLoadThumbnail and isImage
     * need getInstance to have run first.
     */
    private static Pattern pattern;
    private static Pattern imagePattern;
    
    
    public static final String THUMB_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/pl.lorratec.explorer/thumbnails";
    
    private final int THUMBNAIL_SIZE = 70;

    int topBound = 0;
    int bottomBound = -1;
    
    ThumbLoader thumbnailLoaderThread = new ThumbLoader();
    Stack<ThumbToLoad> thumbnailQueue = new Stack<ThumbToLoad>();
    
    final int stub_id = R.drawable.file;
    IconFactory icf;
    private File sdCache;
    /**
     * Pause flag read by the loader thread; while it is true the loader sleeps even with requests
     * queued.
     */
    private boolean wait = false;
    
    /**
     * Each CacheItem tracks the uids using it, and compound steps on the map are guarded by
     * synchronizing on the map itself.
     */
    public ConcurrentHashMap<String, CacheItem> cache;
    
    private ThumbnailManager()
    {
        icf = IconFactory.getInstance();
        cache = new ConcurrentHashMap<String,CacheItem>();
        pattern = Pattern.compile( "^.*\\.(?i)(mp4|3gp|avi|apk|jpg|jpeg|gif|png|bmp|flv)$" );
        imagePattern = Pattern.compile( "^.*\\.(?i)(jpg|jpeg|gif|png|bmp)$" );
    }
    
    public static ThumbnailManager getInstance()
    {
        if( instance == null )
            instance = new ThumbnailManager();
        return instance;
    }
    
    public static boolean canLoadThumbnail( CBItem item )
    {
        return ( item instanceof CBFile && item.exists() && pattern.matcher( item.getName() ).matches() );
    }
    
    public static boolean isImage( String filename )
    {
        return (imagePattern.matcher( filename ).matches() );
    }
    
    /**
     * Drops uid's claim on each listed path and removes an entry from the map once no user
     * remains, its bitmap having been recycled; paths not in the cache are ignored.
     */
    public void clear( int uid, List<String> cleared )
    {
        synchronized( cache )
        {
            for( String key : cleared )
            {
                CacheItem ci = cache.get( key );
                if( ci != null )
                {
                    if( ci.delete( uid ) )
                        cache.remove( key );
                }
            }
            Log.d("Explorer", "Items in cache: "+cache.size() );
        }
        System.gc();
    }
    
    /**
     * A cache hit registers uid as a user; a miss loads from the disk cache or the file on the
     * calling thread and leaves the memory cache unchanged.
     */
    public Bitmap getBitmap(Context context, int uid, String file ){
    	synchronized( cache )
        {
    		if(cache.get(file) != null){
    			return cache.get(file).getBitmap(uid);   			
    		}
        }
    	return getBitmap(context, new File(file));
    }
    
    private Bitmap getBitmap(Context context, File f){
        // The directory is recreated if it was deleted since the last call.
        if( sdCache == null || !sdCache.exists() )
        {
            sdCache = new File( THUMB_DIR );
            sdCache.mkdirs();
        }

        return loadBitmapFromSD(context, f);
    }
        
    private Bitmap loadBitmapFromSD(Context context, File f){
        Bitmap bitmap = null;
        // For a file outside the cache directory the thumbnail is named by the MD5 of its absolute
        // path inside it; a file already in that directory is used as its own thumbnail.
        File thumbFile;
        // Thumbnail file in the cache directory
        if( f.getParentFile().equals( sdCache ) )
            thumbFile = new File( f.getAbsolutePath() );
        else
            thumbFile = new File( sdCache.getAbsolutePath() + "/" + Utils.md5String( f.getAbsolutePath().getBytes() ) );
        // A thumbnail on disk that decodes is returned at once; one that fails to decode is
        // deleted so it is regenerated below.
        if( thumbFile.exists() )
        {
            Bitmap thumb = BitmapFactory.decodeFile( thumbFile.getAbsolutePath() );
            if( thumb != null )
                return thumb;
            else
                thumbFile.delete();
        }
        try
        {
            Bitmap thumb = null;
            if(f.getName().matches( "^.*\\.(?i)(mp4|3gp|avi|flv)$" ))
            {
                thumb = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), 0);
            }
            else if(f.getName().endsWith(".apk")){
            	 String PATH = f.getAbsolutePath();
        		 PackageManager pm = context.getPackageManager();
        	     // Reads the archive's package info without installing it; a file that does not
        	     // parse as a package gets no thumbnail.
        	     PackageInfo packageInfo = pm.getPackageArchiveInfo(PATH,PackageManager.GET_ACTIVITIES);
        	     if(packageInfo == null)
        	    	 return null;
     	         final ApplicationInfo appInfo = packageInfo.applicationInfo;
     	         // Pointing the source paths at the archive lets loadIcon resolve the icon from
     	         // the uninstalled package's resources.
     	         appInfo.sourceDir = PATH;
     	         appInfo.publicSourceDir = PATH;
     	         final Drawable icon = appInfo.loadIcon(pm);
     	         if(icon != null){
     	        	if(icon instanceof BitmapDrawable){
     	        		thumb = ((BitmapDrawable)icon).getBitmap();
     	        	}else{
				         // Icons that are not bitmaps are drawn onto a new ARGB_8888 bitmap at
				         // their minimum size.
				         thumb = Bitmap.createBitmap(icon.getMinimumWidth(),icon.getMinimumHeight(),Bitmap.Config.ARGB_8888);
				         Canvas canvas = new Canvas(thumb);
				         icon.setBounds(0, 0, thumb.getWidth(), thumb.getHeight());
				         icon.draw(canvas);
     	        	}
     	         }
     	         // application icons are not written to the thumbnail cache
     	         return thumb;
            } else {
            int scale = 1;
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream( f );
            BitmapFactory.decodeStream( in, null, o );
            in.close();
            in = null;
            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = THUMBNAIL_SIZE;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;

            while( true )
            {
                // Halves until a further halving would drop either side below 70: a 1000×800 image
                // goes to 500×400, 250×200, 125×100 and stops with scale 8, since 62 < 70.
                if( width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE )
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            //Decode with inSampleSize
            
            try{
	            BitmapFactory.Options o2 = new BitmapFactory.Options();
	            o2.inSampleSize = scale;
	            in = new FileInputStream( f );
	            thumb = BitmapFactory.decodeStream( in, null, o2 );
				if(in != null)
					in.close();
            }catch (OutOfMemoryError e) {// not enough memory: retry with a coarser sample size
            	try{
            		// On running out of memory the decode is retried once at twice the sample
            		// size, 16 in the example above.
            		System.gc();
		            o = new BitmapFactory.Options();
		            o.inSampleSize = scale * 2;
		            in = new FileInputStream( f );
		            thumb = BitmapFactory.decodeStream( in, null, o );
            	}finally{
					if(in != null)
						in.close();
            	}           	
            }finally{
				if(in != null)
					in.close();
            }
			in = null;
			}
            // Generated thumbnails are saved as JPEG at quality 70 under thumbFile, so the next
            // call finds them on disk.
            if( thumb != null )
            {
                // save to cache
                FileOutputStream out = new FileOutputStream( thumbFile );
                thumb.compress( Bitmap.CompressFormat.JPEG, 70, out );
                out.close();
                out = null;
            }
            bitmap = thumb;
        }
        catch( IOException e )
        {
            bitmap = null;
        }
        return bitmap;
    }
    
    /**
     * Unreadable files get only the type icon; readable ones get the cached bitmap, which
     * registers uid, or the icon as a placeholder while the thumbnail is queued. APK icons keep
     * their scale type, while other thumbnails are cropped to fill the view.
     */
    public void displayImage(int uid, CBFile f, ImageView imageView)
    {
    	if(f.canRead()){
	    	synchronized( cache )
	        {
	            if( cache.get( f.getAbsolutePath() ) != null )
	            {
	                    imageView.setImageBitmap(cache.get( f.getAbsolutePath() ).getBitmap( uid ));
	                    if(! f.getName().endsWith(".apk"))
	                    	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            }
	            else
	            {
	                queuePhoto(uid, f, imageView);
	                imageView.setImageDrawable( icf.getDrawable(imageView.getContext(), Utils.getExtension((File)f)));
	                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            }
	        }
    	}else{
    		imageView.setImageDrawable( icf.getDrawable(imageView.getContext(), Utils.getExtension((File)f)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	}
    }
    
    /**
     * Waiters are woken only when not paused, and resume wakes them later. The loader thread is
     * started on the first request, while its state is still NEW.
     */
    private void queuePhoto(int uid, File f, ImageView imageView)
    {
        ThumbToLoad p = new ThumbToLoad(uid, f, imageView);
        synchronized( thumbnailQueue )
        {
            thumbnailQueue.add( p );
            if( !wait )
                thumbnailQueue.notifyAll();
        }

        if( thumbnailLoaderThread.getState() == Thread.State.NEW )
            thumbnailLoaderThread.start();
    }
    
    public void pause()
    {
        wait = true;
    }
    
    public void resume()
    {
        synchronized( thumbnailQueue )
        {
            wait = false;
            // Clearing the flag under the queue's lock before notifying lets the loader, which
            // waits on that lock, see it as false when it wakes.
            thumbnailQueue.notify();
        }
    }
    
    /**
     * Runs on the UI thread; the bitmap is shown only while the view's tag still equals the file
     * name, so a view tagged for another file keeps its content.
     */
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        String name;
        
        public BitmapDisplayer(Bitmap b, ImageView i, String name)
        {
            bitmap=b;
            imageView=i;
            this.name = name;
        }
        
        public void run()
        {
            if( name.equals( imageView.getTag() ) )
            {
                if( bitmap != null )
                {
                	imageView.setImageBitmap( bitmap );
	                 	if(! name.endsWith(".apk"))
	                 		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        }
    }
    
    private class ThumbToLoad {
        public File f;
        public ImageView imageView;
        public int uid;
        
        public ThumbToLoad(int uid, File f, ImageView i){
            this.f=f; 
            this.imageView=i;
            this.uid = uid;
        }
    }
    
    /**
     * Loops until interrupted: pops the newest request, loads its bitmap, caches it under the
     * request's uid and hands it to the UI thread.
     */
    class ThumbLoader extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                while( true )
                {
                    // Sleeps while the queue is empty or paused, checked under the queue's lock so a
                    // request queued meanwhile is not missed, and checks again after waking.
                    synchronized( thumbnailQueue )
                    {
                        while( thumbnailQueue.size() == 0 || wait )
                            thumbnailQueue.wait();
                    }
                    // A null result is neither cached nor displayed, so the placeholder icon
                    // stays.
                    if( thumbnailQueue.size() != 0 )
                    {
                        ThumbToLoad t;
                        synchronized( thumbnailQueue )
                        {
                            t = thumbnailQueue.pop();
                        }
                        Bitmap bmp = getBitmap(t.imageView.getContext(), t.f );
                        if( bmp != null )
                        {
                            synchronized( cache )
                            {
                                // The new entry replaces any entry already stored for that path
                                // and lists only this request's uid.
                                cache.put( t.f.getAbsolutePath(), new CacheItem( bmp, t.uid ) );
                            }
                            BitmapDisplayer bd = new BitmapDisplayer( bmp, t.imageView, t.f.getName() );
                            // The view's context must be an Activity, since the display is posted
                            // through runOnUiThread.
                            Activity a = (Activity) t.imageView.getContext();
                            a.runOnUiThread( bd );                          
                        }
                    }
                    // Interruption during wait ends the loop through the catch; otherwise the flag
                    // is checked after each request.
                    if( Thread.interrupted() )
                        break;
                }
            }
            catch( InterruptedException e )
            {
                
            }
        }        
    }
        
}
