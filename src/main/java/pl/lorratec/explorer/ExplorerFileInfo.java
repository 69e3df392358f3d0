/*
 * Parcelable bundle of file details: four permission flags, size and space figures, and two
 * insertion-ordered maps of label-to-value text. Writing and reading must keep one order: a
 * four-element boolean array, three longs, then the two maps as serializables.
 */
package pl.lorratec.explorer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ExplorerFileInfo implements Parcelable {

	public HashMap<String, String> primaryInfo;
	public HashMap<String, String> additionalInfo;
	/**
	 * Each stays -1 unless filled in.
	 */
	public long size = -1, totalSpace = -1, freeSpace = -1;
	public boolean canRead, canWrite, canExecute, isHidden;

	public ExplorerFileInfo() {
		// LinkedHashMap keeps entries in the order they were put.
		primaryInfo = new LinkedHashMap<String, String>();
		additionalInfo = new LinkedHashMap<String, String>();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ExplorerFileInfo createFromParcel(Parcel in) {
			return new ExplorerFileInfo(in);
		}

		public ExplorerFileInfo[] newArray(int size) {
			return new ExplorerFileInfo[size];
		}
	};

	public ExplorerFileInfo(Parcel p) {
		// Length must equal the four flags written by writeToParcel.
		boolean[] b = new boolean[4];
		p.readBooleanArray(b);
		canRead = b[0];
		canWrite = b[1];
		canExecute = b[2];
		isHidden = b[3];
		size = p.readLong();
		totalSpace = p.readLong();
		freeSpace = p.readLong();

		// Serialization keeps the LinkedHashMap class, so entry order survives the round trip.
		primaryInfo = (HashMap<String, String>) p.readSerializable();
		additionalInfo = (HashMap<String, String>) p.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[] { canRead, canWrite, canExecute, isHidden });
		dest.writeLong(size);
		dest.writeLong(totalSpace);
		dest.writeLong(freeSpace);
		dest.writeSerializable(primaryInfo);
		dest.writeSerializable(additionalInfo);
	}
}
