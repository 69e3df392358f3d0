/*
 * Sorts file names into six categories by extension regex and tallies each category in a Type.
 * merge folds another summary in, index by index, and toString prints only the categories that
 * have a tally. NAMES, ICONS and REGS are parallel arrays indexed by category.
 */
package pl.lorratec.explorer.SpaceAnalysis;

import java.util.regex.Pattern;

import pl.lorratec.explorer.CBItem;
import pl.lorratec.explorer.R;

public class TypeSummary {

	private static String[] NAMES = {"Documents", "Music files", "Pictures", "Videos", "Archives", "Other"};
	private static int[] ICONS = { R.drawable.text, R.drawable.music, R.drawable.image, R.drawable.movie_file, R.drawable.archive, R.drawable.file };
	/**
	 * (?i) makes the extension match case-insensitive, so "Photo.JPG" lands in Pictures; the bare
	 * final pattern is tried last as the Other bucket.
	 */
	private static String[] REGS = {
		"^.*\\.(?i)(doc|xls|ppt|txt|rtf)$", 
		"^.*\\.(?i)(mp3|wma|wav|ogg|aac|m4a)$",
		"^.*\\.(?i)(jpg|jpeg|png|bmp|gif)$",
		"^.*\\.(?i)(avi|mp4|3gp|flv|mkv)$",
		"^.*\\.(?i)(zip|rar|tar|tgz|tar.gz|tar.bz2)$",
		"^.*"
	};
		
	private static Pattern[] PATTERNS = {};
	
	public Type[] types = new Type[NAMES.length];
	
	public TypeSummary(){
		PATTERNS = new Pattern[NAMES.length];
		for (int i=0; i<PATTERNS.length; i++){
			PATTERNS[i] = Pattern.compile(REGS[i]);	
		}
	}
	
	public void add(CBItem fileinfo){	
		// fetch file name
		String name = fileinfo.getName();

		// The first matching pattern wins and the loop stops, so a file counts in at most one
		// category; a Type is created only when its first file arrives.
		for (int i=0; i<types.length; i++){
			if (PATTERNS[i].matcher(name).matches()){
				if (types[i] == null) types[i] = new Type(NAMES[i], ICONS[i]);
				types[i].add(fileinfo);
				break;
			}
		}
	}
	
	
	public void merge(TypeSummary ts){
		if (ts == null) return;
		for (int i=0; i<this.types.length; i++){	
			if (ts.types[i] != null){
				if (types[i] == null) types[i] = new Type(NAMES[i], ICONS[i]);
				types[i].merge(ts.types[i]);
			}
		}
	}
	
	@Override
	public String toString(){
		String s = "Type Summary\n\n";
		for (int i=0; i<types.length; i++){
			if (types[i] != null)
				s+=NAMES[i]+", count: "+ types[i].getCount() +", size: "+ types[i].getSize() + "\n";
		}
		return s + "\n\n";
	}

}
