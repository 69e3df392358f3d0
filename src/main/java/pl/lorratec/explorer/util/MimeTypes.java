/*
 * Maps file extensions to MIME types by combining Android's system MimeTypeMap with a built-in
 * table that serves as a fallback. The table is parsed into a map once, when the single shared
 * instance is first requested. Lookups for an item take the lowercase dotted extension from
 * Utils.getExtension and ask the system first, without the dot. The table is consulted only when
 * the system has no answer.
 */
package pl.lorratec.explorer.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

import pl.lorratec.explorer.CBItem;

/**
 * A helper class to get MIME types from file extension.
 */
public class MimeTypes {
	
	/**
	 * Created lazily by getInstance and then reused, so the table is parsed only once.
	 */
	private static MimeTypes instance = null;
	
	/**
	 * Each entry is a dotted extension, then whitespace (tabs or spaces), then a MIME type. Some
	 * extensions appear twice, and the later entry wins, so ".java" ends up as text/x-java-source
	 * and ".js" as text/javascript.
	 */
	private String types[] = {
		".aac	audio/aac",
		".acgi	text/html",
		".aif	audio/aiff",
		".aifc	audio/aiff",
		".aiff	audio/aiff",
		".asf	video/x-ms-asf",
		".asm	text/x-asm",
		".avi	video/x-msvideo",
		".avs	video/avs-video",
		".bcpio	application/x-bcpio",
		".bin	application/octet-stream",
		".bmp	image/bmp",
		".boo	application/book",
		".book	application/book",
		".boz	application/x-bzip2",
		".bsh	application/x-bsh",
		".bz	application/x-bzip",
		".bz2	application/x-bzip2",
		".c	    text/plain",       
		".c++	text/plain",                 
		".cpp	text/plain",
		".cc	text/plain",
		".cer   application/x-x509-ca-cert",
		".class	application/java",
		".conf	text/plain",            
		".csh	application/x-csh",
		".csh	text/x-script.csh",
		".css	text/css",
		".cxx	text/plain",
		".def	text/plain",
		".doc	application/msword",
		".dot	application/msword",
		".exe	application/octet-stream",
		".f	    text/plain",            
		".f77	text/x-fortran",
		".f90	text/plain",
		".flac	audio/flac",
		".flv	video/x-flv",
		".for	text/plain",
		".g	    text/plain",            
		".gif	image/gif",
		".gss	application/x-gss",
		".gtar	application/x-gtar",
		".gz	application/x-gzip",
		".gzip	application/x-gzip",
		".h	    text/plain",            
		".hh	text/plain",
		".htm   text/html",
		".html	text/html",
		".htmls	text/html",
		".htx	text/html",
		".ico	image/x-icon",
		".idc	text/plain",
		".ini	text/plain",            
		".jav	text/plain",
		".jav	text/x-java-source",
		".java	text/plain",
		".java	text/x-java-source",
		".jcm	application/x-java-commerce",
		".jfif	image/jpeg",
		".jfif	image/pjpeg",
		".jfif-tbnl	image/jpeg",
		".jpe	image/jpeg",
		".jpeg	image/jpeg",
		".jpg	image/jpeg",
		".js	application/javascript",
		".js	text/javascript",
		".latex	application/x-latex",
		".list	text/plain",            
		".log	text/plain",            
		".lst	text/plain",            
		".ltx	application/x-latex",
		".m	    text/plain",            
		".mid	audio/midi",
		".midi	audio/midi",
		".mkv   video/x-matroska",
		".moov	video/quicktime",
		".mov	video/quicktime",
		".mp2	audio/mpeg",
		".mp3	audio/mpeg",
		".m4a	audio/aac",
		".mpa	audio/mpeg",
		".mpe	video/mpeg",
		".mpeg	video/mpeg",
		".mpga	audio/mpeg",
		".ogg	audio/ogg",
		".pdf	application/pdf",
		".pl	text/plain",            
		".php	text/php",            
		".png	image/png",
		".pps	application/mspowerpoint",
		".ppt	application/mspowerpoint",
		".prop	text/plain",            
		".ps	application/postscript",
		".psd	application/photoshop",
		".py	text/plain",            
		".qt	video/quicktime",
		".ra    audio/x-realaudio",
		".rar	application/rar",
		".rc	text/plain",            
		".rm    audio/x-pn-realaudio",
		".rmvb	application/vnd.rn-realmedia-vbr",
		".rtf	application/rtf",
		".sh	text/x-script.sh",
		".shtml	text/html",
		".sql	text/plain",
		".swf	application/x-shockwave-flash",
		".tar	application/x-tar",
		".tcsh	text/x-script.tcsh",
		".tex	application/x-tex",
		".text	text/plain",            
		".tgz	application/x-gzip",
		".tif	image/tiff",
		".tiff	image/tiff",
		".txt	text/plain",            
		".wav	audio/wav",
		".xl	application/excel",
		".xls	application/excel",
		".xml	text/xml",
		".z	    application/x-compressed",
		".zip	application/zip",
		".zsh	text/x-script.zsh",
		".apk	application/vnd.android.package-archive",
	};
	
	/**
	 * Keys include the leading dot and are case-sensitive, for example ".jpg" maps to
	 * "image/jpeg".
	 */
	private HashMap<String, String> mimes = new HashMap<String, String>();

	private MimeTypes(){
		for(String s : types){
			// Splitting on any run of whitespace handles both tab-separated and space-padded
			// entries.
			String[] parts = s.split("\\s+");
			// A repeated extension overwrites the earlier value.
			mimes.put(parts[0], parts[1]);
		}
	}
	
	public static MimeTypes getInstance(){
		if(instance == null)
			instance = new MimeTypes();
		return instance;
	}
	
	/**
	 * Get MIME type from extension.
	 * @param extension File extension, including the dot
	 * @return MIME type or null if not provided
	 */
	public String getType(String extension){
		// Because matching is exact, ".JPG" or "jpg" returns null, so callers must pass a
		// lowercase extension with its dot.
		return mimes.get(extension);
	}
	
	/**
	 * Get MIME type from file path. In first place, get MIME type from system.
	 * @param file File to check MIME for
	 * @return MIME type or null if not provided
	 */
	public String getType(CBItem file){
		final String extension = Utils.getExtension(file);
		// Names without a dot produce an empty extension, which has no type.
		if(extension.length() == 0)
			return null;

		// The system map takes the extension without the dot. For "Photo.JPG", Utils.getExtension
		// gives ".jpg", and "jpg" is passed here.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
		// The table keeps the dot, so the fallback uses the full extension.
		return type == null ? mimes.get(extension) : type;
	}
	
}
