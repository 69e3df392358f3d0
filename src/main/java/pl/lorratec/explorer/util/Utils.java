package pl.lorratec.explorer.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.SolidExplorerApplication;

/**
 * An utils class
 */
public class Utils {

	/**
	 * Read once when the class loads; later preference changes apply only if these fields are
	 * reassigned.
	 */
	public static String dateFormat = SolidExplorerApplication.getPreferences().getString("date_format", "dd-MM-yyyy");
	public static String timeFormat = SolidExplorerApplication.getPreferences().getString("time_format", "HH:mm:ss");
	
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	private static Integer notification_text_color = null;
	
	/**
	 * Get a typeface from assets and save reference for further use
	 * @param c Context
	 * @param name Asset path of the font
	 * @return Font
	 */
	public static Typeface getTypeface(Context c, String name) {
		// The lock covers the check and the put together, so one name never creates two Typefaces.
		synchronized (cache) {
			if (!cache.containsKey(name)) {
				Typeface t = Typeface.createFromAsset(c.getAssets(), name);
				cache.put(name, t);
			}
			return cache.get(name);
		}
	}
	
	/**
	 * Convert from byte array to lowercase hex string (padded to even length)
	 * 
	 * @param raw        value to convert
	 * @return hex string, or null if raw is null
	 */
	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		
		// Signum 1 reads the bytes as an unsigned number, so leading zero bytes vanish: {0x00,
		// 0x0f} gives "f", which is padded to "0f". An empty array gives "00".
		String hex = new BigInteger(1, raw).toString(16);
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		return hex;
	}
	
	/**
	 * Convert from hex string to byte array
	 * 
	 * @param s        String to convert (has to have even length)
	 * @return byte array
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    // Expects an even length, since an odd one throws StringIndexOutOfBoundsException on the
	    // last pair. Non-hex characters are not rejected. "0f1a" gives {0x0f, 0x1a}.
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Calculate MD5 string value for a given array of bytes
	 * 
	 * @param bytes      Array of bytes to calculate MD5 for
	 * @return MD5 string
	 */
	public static String md5String(byte[] bytes){
		String base = "";
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			byte[] messageDigest = digest.digest();
			BigInteger number = new BigInteger(1,messageDigest);
			// Padded to the digest's 32 characters, which a zero first byte would shorten. If MD5
			// is unavailable the result stays the empty string.
			base = number.toString(16);
			while(base.length() < 32) base = "0"+base;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return base;
	}
	
	public static byte[] md5(byte[] bytes){
		byte[] ret = null;
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			// Returns null when MD5 is unavailable, because the exception is swallowed.
			ret = digest.digest();
		} catch (NoSuchAlgorithmException e) {
		}
		
		return ret;
	}
	
	/**
	 * Changes bytes in place and returns the same array. The key repeats cyclically, so 5 bytes
	 * with a 2-byte key use key indices 0,1,0,1,0. An empty key throws on the first byte.
	 */
	public static byte[] xor(byte[] bytes, byte[] key){
		
		int keyIterator = 0;
		for(int i=0; i<bytes.length; i++){
			if(keyIterator >= key.length) keyIterator = 0;
			bytes[i] ^= key[keyIterator++];
		}
		
		return bytes;
	}
	
	/**
	 * Round double to float math.round replacement.
	 * @param num Number
	 * @param precision Precision (1 - 1 decimal place, 10 - 2 decimal place, itp.)
	 * @return Approximated float
	 */
	public static float approx(double num, int precision){
		// Truncates toward zero rather than rounding, in steps of 1/(10*precision). approx(1.239,
		// 10) gives 1.23. The precision of 2 used by getSize gives steps of 0.05, so 1.57 becomes
		// 1.55.
		return (float) ((int)(num * 10.0 * precision) / (precision * 10.0));
	}
	
	/**
	 * Convert dp to pixel.
	 * @param c Activity
	 * @param dp dp value
	 * @return px value
	 */
	public static int convertDpToPx(Context c, int dp){
		// The cast truncates, so 3 dp at density 1.5 is 4.5, giving 4.
		return (int) (dp * c.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Convert sp to pixel.
	 * @param c Activity
	 * @param sp sp value
	 * @return px value
	 */
	public static int convertSpToPx(Context c, int sp){
		return (int) (sp * c.getResources().getDisplayMetrics().scaledDensity);
	}
	
	/**
	 * Convert pixel to sp.
	 * @param c Activity
	 * @param px px value
	 * @return sp value
	 */
	public static int convertPxToSp(Context c, int px){
		return (int)(px / c.getResources().getDisplayMetrics().scaledDensity);
	}
	
	/**
	 * Convert pixel to sp.
	 * @param c Activity
	 * @param px px value
	 * @return sp value
	 */
	public static int convertPxToSp(Context c, float px){
		return (int)(px / c.getResources().getDisplayMetrics().scaledDensity);
	}
	
	/**
	 * Get formatted date from timestamp
	 * @param l timestamp
	 * @return Date in the configured date and time format
	 */
	public static String getFormattedDate(long l){
        // A new formatter per call picks up the current formats and avoids sharing a
        // SimpleDateFormat between threads. It uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat + " " + timeFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(l);
        return new String(formatter.format(calendar.getTime()));
    }
	
	/**
	 * Get extension from CBItem name
	 * @param f CBItem
	 * @return Extension (with a dot) in lowercase
	 */
	public static String getExtension(CBItem f){
		if(f.isDirectory())
			return "dir";
	
        String name = f.getName();
        // Takes the text from the last dot, so "a.tar.gz" gives ".gz" and "file." gives ".".
        // Directories get "dir" with no dot.
        return name.lastIndexOf(".") == -1
                ? ""
                : name.substring(name.lastIndexOf(".")).toLowerCase();
    }
	
	/**
	 * Get extension from simple file name
	 * @param name File name
	 * @return Extension (with a dot) in lowercase
	 */
	public static String getExtension(String name, boolean directory){
		if(directory)
			return "dir";
	
        return name.lastIndexOf(".") == -1
                ? ""
                : name.substring(name.lastIndexOf(".")).toLowerCase();
    }
	  
	/**
	 * Get extension from a file
	 * @param f File
	 * @return Extension (with a dot) in lowercase
	 */
	public static String getExtension(File f){
		if(f.isDirectory())
			return "dir";
	
        String name = f.getName();
        return name.lastIndexOf(".") == -1
			? ""
			: name.substring(name.lastIndexOf(".")).toLowerCase();
	}
	
	/**
	 * Get size passed as an integer. Will calculate kB, MB or GB if appropriate.
	 * @param size Size in bytes
	 * @return Formatted size
	 */
	public static String getSize(long size){
		// Thresholds are powers of 1024, so 1536 bytes gives "1.5 kB". Negative sizes fall into
		// the byte branch.
		if(size < 1024)
			return new String( size + " B" );
		else if(size < 1024 * 1024)
			return new String( Utils.approx(size / 1024.0, 2) + " kB");
		else if(size < 1024 * 1024 * 1024)
			return new String( Utils.approx(size / (1024.0 * 1024.0), 2) + " MB");
		else
			return new String( Utils.approx(size / (1024.0 * 1024.0 * 1024.0), 2) + " GB");
	}
	
	/**
	 * Calculate the minutes part (0-59) of the time between two dates
	 * @param d1 First date
	 * @param d2 Second date
	 * @return Minutes
	 */
	public static int minutesBetween(Date d1, Date d2){
		// Only the minutes part of the absolute gap, so a 90-minute gap gives 30.
		return (int)(Math.abs( d2.getTime() - d1.getTime() ) / (1000 * 60) % 60);
	}
	
	/**
	 * Calculate hours between two dates
	 * @param d1 First date
	 * @param d2 Second date
	 * @return Hours
	 */
	public static long hoursBetween(Date d1, Date d2){
		return Math.abs( d2.getTime() - d1.getTime() ) / (1000 * 60 * 60);
	}
	
	/**
	 * Convert seconds to a "Xh Ym Zs" string
	 * @param seconds seconds to convert
	 */
	public static String getFormattedTime(int seconds){
		int hours = seconds / 3600;
		int minutes = (seconds - (hours * 3600)) / 60;
		int sec = (seconds - (hours * 3600) - (minutes * 60));
		
		StringBuffer sb = new StringBuffer();
		
		// Zero hours or minutes are left out but seconds always appear: 3605 gives "1h 5s" and 0
		// gives "0s".
		if(hours > 0){
			sb.append(hours);
			sb.append("h ");
		}
		
		if(minutes > 0){
			sb.append(minutes);
			sb.append("m ");
		}
		
		sb.append(sec);
		sb.append('s');
		
		return sb.toString();
	}
	
	/**
	 * Get the default notification text color
	 * @return Default notification text color (or black if failed)
	 */
	public static int getDefaultNotificationTextColor(Context c){
		if(notification_text_color != null)
			return notification_text_color;
		
		try{
			// A throwaway notification with both texts set to "a", so its inflated layout can be
			// searched for that text to read its color. Any exception falls through to the
			// fallback.
			Notification ntf = new Notification();
			ntf.setLatestEventInfo(c, "a", "a", null);
			LinearLayout group = new LinearLayout(c);
			ViewGroup event = (ViewGroup)ntf.contentView.apply(c, group);
	    
			int color = recurseGroup(event);
	    
	    group.removeAllViews();
	    
	    return color;
	  }catch(Exception ex){}
	  
	  return Color.BLACK;
	}
	
	/**
	 * Depth-first search for the first TextView showing "a". At each level it descends only into
	 * the first nested ViewGroup and returns that result, so later siblings are not visited.
	 */
	private static int recurseGroup(ViewGroup gp){
	    int count = gp.getChildCount();
	    
	    for(int i=0; i<count; i++){
	      if(gp.getChildAt(i) instanceof TextView){
	        TextView text = (TextView)gp.getChildAt(i);
	        
	        String szText = text.getText().toString();
	        
	        if("a".equals(szText)) return text.getTextColors().getDefaultColor();
	      }else if(gp.getChildAt(i) instanceof ViewGroup){
	        return recurseGroup((ViewGroup)gp.getChildAt(i));
	      }
	    }
	    
	    return Color.BLACK;
	  }

}
