/*
 * Adds type-specific details to an ExplorerFileInfo's additionalInfo map, chosen by the item's
 * file name. JPEG files are parsed with the metadata-extractor library for their dimensions and
 * EXIF camera and exposure tags. Video and MP3 files are instead looked up in Android's MediaStore
 * by path, and the first matching row supplies resolution, duration, date, artist and title. Other
 * names add nothing.
 */
package pl.lorratec.explorer.FileExplorer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.jpeg.JpegDirectory;

import java.io.File;
import java.io.IOException;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.ExplorerFileInfo;
import pl.lorratec.explorer.SolidExplorerApplication;
import pl.lorratec.explorer.util.Utils;

public class DetailedFileInfoProvider {
	
	public static void moreInfo(ExplorerFileInfo i, CBItem f) throws IOException {					
		String name = f.getName();
				
		// The extension test is case-insensitive, so IMG.JPG also matches; the file is opened by
		// its absolute path as a local File.
		if (name.matches("^.*\\.(?i)(jpg|jpeg)$")) {
			try {
				Metadata metadata = JpegMetadataReader.readMetadata(new File(f.getAbsolutePath()));
				JpegDirectory jpegDirectory = metadata.getDirectory(JpegDirectory.class);
				// JPEG image width and height tags
				i.additionalInfo.put("Width", jpegDirectory.getDescription(JpegDirectory.TAG_JPEG_IMAGE_WIDTH));
				i.additionalInfo.put("Height", jpegDirectory.getDescription(JpegDirectory.TAG_JPEG_IMAGE_HEIGHT));
				
				// EXIF directories are optional in a JPEG, so each one is checked for null and its
				// keys are simply omitted when it is absent.
				ExifIFD0Directory ifd0Directory = metadata.getDirectory(ExifIFD0Directory.class);
				if (ifd0Directory != null) {
					// EXIF tags: make, model, software, orientation, date/time
					i.additionalInfo.put("Manufacturer", ifd0Directory.getDescription(ExifIFD0Directory.TAG_MAKE));
					i.additionalInfo.put("Camera model", ifd0Directory.getDescription(ExifIFD0Directory.TAG_MODEL));
					i.additionalInfo.put("Software version", ifd0Directory.getDescription(ExifIFD0Directory.TAG_SOFTWARE));
					i.additionalInfo.put("Orientation", ifd0Directory.getDescription(ExifIFD0Directory.TAG_ORIENTATION));
					i.additionalInfo.put("Date", ifd0Directory.getDescription(ExifIFD0Directory.TAG_DATETIME));
				}

				ExifSubIFDDirectory subIfdDirectory = metadata.getDirectory(ExifSubIFDDirectory.class);
				if (subIfdDirectory != null) {
					// EXIF sub-IFD tags for exposure and lens settings
					i.additionalInfo.put("Exposure time", subIfdDirectory.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_TIME));
					i.additionalInfo.put("Exposure bias", subIfdDirectory.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_BIAS));
					i.additionalInfo.put("ISO", subIfdDirectory.getDescription(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
					i.additionalInfo.put("White balance", subIfdDirectory.getDescription(ExifSubIFDDirectory.TAG_WHITE_BALANCE));
					i.additionalInfo.put("Focal length", subIfdDirectory.getDescription(ExifSubIFDDirectory.TAG_FOCAL_LENGTH));
					i.additionalInfo.put("Aperture size", subIfdDirectory.getDescription(ExifSubIFDDirectory.TAG_APERTURE));
					i.additionalInfo.put("Flash", subIfdDirectory.getDescription(ExifSubIFDDirectory.TAG_FLASH));
				}				
			} catch (JpegProcessingException e) {
				e.printStackTrace();
			}
		} else if (name.matches("^.*\\.(?i)(avi|mp4|3gp)$")) {							
			Context c = SolidExplorerApplication.getAppContext();
			String[] proj = {"resolution", "duration", "datetaken"};
			// The LIKE pattern wraps the path in % on both sides, so any row whose _data contains
			// this path matches, and only the first row is read.
			Cursor cr = c.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "_data like ?", new String[]{"%" + f.getAbsolutePath() + "%"}, null);
			if (cr.moveToFirst()) {
				i.additionalInfo.put("Resolution", cr.getString(0));
				int duration = cr.getInt(1);
				// The duration is in milliseconds: 125500 becomes 125 whole seconds, giving "2m
				// 5s", with the leftover milliseconds dropped.
				int min = ((duration / 1000) / 60);
				int sec = ((duration / 1000) % 60);
				i.additionalInfo.put("Duration", min + "m " + sec + "s");
				i.additionalInfo.put("Recorded", Utils.getFormattedDate(cr.getLong(2)));
			}
			cr.close();
		} else if (name.endsWith(".mp3")) {							
			Context c = SolidExplorerApplication.getAppContext();
			String[] proj = {"artist", "title", "duration"};
			Cursor cr = c.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, "_data like ?", new String[]{"%" + f.getAbsolutePath() + "%"}, null);
			if (cr.moveToFirst()) {
				i.additionalInfo.put("Artist", cr.getString(0));
				i.additionalInfo.put("Title", cr.getString(1));
				int duration = cr.getInt(2);
				int min = ((duration / 1000) / 60);
				int sec = ((duration / 1000) % 60);
				i.additionalInfo.put("Duration", min + "m " + sec + "s");
			}
			cr.close();
		}
	}
}
