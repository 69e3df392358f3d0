/*
 * Maps file extensions and special directory markers to drawable resources and caches the loaded
 * Drawable per key, so each icon is fetched from Resources once. getDrawableId classifies a key
 * through exact markers, case-insensitive extension patterns and plain extension constants. The
 * two getDrawable methods work out the key, look it up in the cache and fill the cache on a miss,
 * and put lets callers store their own Drawable under a key. The single shared instance owns that
 * cache, and no code here ever removes an entry.
 */
package pl.lorratec.explorer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.regex.Pattern;

import pl.lorratec.explorer.util.Utils;

public class IconFactory {
	public final static String DIRECTORY = "dir";
	public static final String DIRECTORY_EXTERNAL_STORAGE = "dir_ext";
	public static final String DIRECTORY_INTERNAL_STORAGE = "dir_int";
	/**
	 * Each pattern needs the whole key to end in a dot plus one listed extension, and (?i) makes
	 * that part case-insensitive, so .JPG and photo.Jpeg both match the image pattern while a key
	 * without a dot never matches.
	 */
	public final static String TEXT_REGEX = "^.*\\.(?i)(txt|log|cfg|ini|rc|prop|csv|conf)$";
	public final static String PDF = ".pdf";
	public final static String IMAGE_REGEX = "^.*\\.(?i)(jpg|jpeg|bmp|png)$";
	public final static String MUSIC_REGEX = "^.*\\.(?i)(mp3|wma|wav|aac|ogg|m4a|flac)$";
	public final static String ARCHIVE_REGEX = "^.*\\.(?i)(zip|rar|tar|tgz|gz|bz2)$";
	public final static String DOC_REGEX = "^.*\\.(?i)(doc|docx|rtf|odt)$";
	public final static String EXCEL_REGEX = "^.*\\.(?i)(xls|xlsx|ods)$";
	public final static String MOVIE_REGEX = "^.*\\.(?i)(3gp|3gpp|mp4|avi|flv|mkv)$";
	public final static String SCRIPT_REGEX = "^.*\\.(?i)(php|js|sql|sh|py)$";
	public final static String MARKUP_REGEX = "^.*\\.(?i)(html|xhtml|xml|css|tex)$";
	public final static String PWRPOINT_REGEX = "^.*\\.(?i)(ppt|pptx|pps|ppsx|odp)$";
	public final static String APK = ".apk";
	public final static String ZIP = ".zip";
	public final static String RAR = ".rar";
	public final static String PNG = ".png";
	public final static String JPEG = ".jpeg";
	public final static String GIF = ".gif";
	public final static String MP4 = ".mp4";
	public final static String BMP = ".bmp";
	public final static String JPG = ".jpg";
	public final static String MP3 = ".mp3";
	private static IconFactory instance;
	/**
	 * Keyed by the same string given to getDrawableId, and shared by every caller because the
	 * factory is a singleton.
	 */
	private HashMap<String, Drawable> factory = new HashMap<String, Drawable>();
	private Pattern archiveP = Pattern.compile(ARCHIVE_REGEX);
	private Pattern musicP = Pattern.compile(MUSIC_REGEX);
	private Pattern docP = Pattern.compile(DOC_REGEX);
	private Pattern movieP = Pattern.compile(MOVIE_REGEX);
	private Pattern imageP = Pattern.compile(IMAGE_REGEX);
	private Pattern markupP = Pattern.compile(MARKUP_REGEX);
	private Pattern scriptP = Pattern.compile(SCRIPT_REGEX);
	private Pattern excelP = Pattern.compile(EXCEL_REGEX);
	private Pattern pwrpointP = Pattern.compile(PWRPOINT_REGEX);
	private Pattern textP = Pattern.compile(TEXT_REGEX);
	
	private IconFactory(){
		
	}
	
	public static IconFactory getInstance() {
	      if (instance == null) {
	          instance = new IconFactory();
	      }
	      return instance;
	}
	
	/**
	 * Tests run in a fixed order and the first match wins; the patterns share no extension, so the
	 * order decides only how many checks run. Anything unmatched, such as .exe or an empty key,
	 * gets the generic file icon, and the directory markers match only by exact equality.
	 */
	public int getDrawableId(String ext) {
		int resID;
		
		if(ext.equals(DIRECTORY))
			resID = R.drawable.folder;
		else if(imageP.matcher(ext).matches())
			resID = R.drawable.image;
		else if(musicP.matcher(ext).matches())
			resID = R.drawable.music;
		else if(ext.equalsIgnoreCase(APK))
			resID = R.drawable.icon;
		else if(textP.matcher(ext).matches())
			resID = R.drawable.text;
		else if(archiveP.matcher(ext).matches())
			resID = R.drawable.archive;
		else if(ext.equalsIgnoreCase(PDF))
			resID = R.drawable.pdf;
		else if(docP.matcher(ext).matches())
			resID = R.drawable.doc;
		else if(movieP.matcher(ext).matches())
			resID = R.drawable.movie_file;
		else if(pwrpointP.matcher(ext).matches())
			resID = R.drawable.ppt;
		else if(excelP.matcher(ext).matches())
			resID = R.drawable.xls;
		else if(markupP.matcher(ext).matches())
			resID = R.drawable.markup;
		else if(scriptP.matcher(ext).matches())
			resID = R.drawable.script;
		else if(ext.equals(DIRECTORY_EXTERNAL_STORAGE))
			resID = R.drawable.sdcard;
		else if(ext.equals(DIRECTORY_INTERNAL_STORAGE))
			resID = R.drawable.internal;
		else
			resID = R.drawable.file;
		
		return resID;
	}
	
	public Drawable getDrawable(Context c, CBItem file) {
		String ext = Utils.getExtension(file);
		// Storage roots replace the extension key so they get their own icons; other directories
		// keep the key returned by Utils.getExtension.
		if(file.isDirectory()) {
			if(file.isExternalStorage())
				ext = DIRECTORY_EXTERNAL_STORAGE;
			else if(file.isInternalStorage())
				ext = DIRECTORY_INTERNAL_STORAGE;
		}
		// On a miss the resource id is resolved and the Drawable stored, so every later item with
		// the same key gets the same Drawable object.
		Drawable d = factory.get(ext);
		if(d == null) {
			int resID = getDrawableId(ext);
			Resources r = c.getResources();
			d = r.getDrawable(resID);
			factory.put(ext, d);
		}
		return d;
	}
	
	public Drawable getDrawable(Context c, String ext) {
		// A null extension is treated as a directory, the same mapping put uses, so both methods
		// agree on the key.
		if(ext == null)
			ext = DIRECTORY;
		Drawable d = factory.get(ext);
		if(d == null) {
			int resID = getDrawableId(ext);
			Resources r = c.getResources();
			d = r.getDrawable(resID);
			factory.put(ext, d);
		}
		return d;
	}
	
	public void put(String ext, Drawable d) {
		factory.put(ext == null ? DIRECTORY : ext, d);
	}
	
	/**
	 * Checks the raw key without the null mapping that put applies, and reflects only what has
	 * been cached so far.
	 */
	public boolean contains(String ext) {
		return factory.containsKey(ext);
	}
}
