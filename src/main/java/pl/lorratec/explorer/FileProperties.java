/*
 * Parcelable record of a file's name, parent path, size, time and two flags; writeToParcel and
 * readFromParcel share one order: two strings, two longs, then a two-element boolean array.
 */
package pl.lorratec.explorer;

import android.os.Parcel;
import android.os.Parcelable;

public class FileProperties implements Parcelable {
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public FileProperties createFromParcel(Parcel in) {
			return new FileProperties(in);
		}

		public FileProperties[] newArray(int size) {
			return new FileProperties[size];
		}
	};

	public String name;
	public String parent;
	public long size;
	public long time;
	public boolean isDir;
	public boolean hasThumb;

	/**
	 * Leaves fields at defaults (null, 0, false) for the caller to fill in.
	 */
	public FileProperties() {

	}

	public FileProperties(Parcel p) {
		// Delegates to readFromParcel, which can also refill an existing object.
		readFromParcel(p);
	}

	public FileProperties(String name, String parent, long size, long time, boolean isDir, boolean hasThumb) {
		this.name = name;
		this.parent = parent;
		this.size = size;
		this.time = time;
		this.isDir = isDir;
		this.hasThumb = hasThumb;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(parent);
		dest.writeLong(size);
		dest.writeLong(time);
		dest.writeBooleanArray(new boolean[] { isDir, hasThumb });
	}

	public void readFromParcel(Parcel p) {
		name = p.readString();
		parent = p.readString();
		size = p.readLong();
		time = p.readLong();
		// Length two matches the isDir and hasThumb pair written by writeToParcel.
		boolean[] b = new boolean[2];
		p.readBooleanArray(b);
		isDir = b[0];
		hasThumb = b[1];
	}

}
