package com.mivilin.ignition.android.preference;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * One remote file entry: a TYPE_ code, name, size in bytes, owner host id and creation date.
 */
public class LMIFile implements Serializable {

	private static final long serialVersionUID = 5464157341262612642L;

	public final static int TYPE_COMMON = 0;
	public final static int TYPE_EXE = 1;
	public final static int TYPE_ZIP = 2;
	public final static int TYPE_RAR = 3;
	public final static int TYPE_7ZIP = 4;
	public final static int TYPE_GZ = 5;
	public final static int TYPE_DMG = 6;
	public static final int TYPE_DOC = 7;
	public static final int TYPE_RTF = 8;
	public static final int TYPE_XLS = 9;
	public static final int TYPE_PPT = 10;
	public static final int TYPE_TXT = 11;
	public static final int TYPE_KEYNOTE = 12;
	public static final int TYPE_NUMBERS = 13;
	public static final int TYPE_PAGES = 14;
	public static final int TYPE_OPENOFFICE = 15;
	public static final int TYPE_HTML = 16;
	public static final int TYPE_PDF = 17;
	public static final int TYPE_IMAGE = 18;
	public static final int TYPE_MOVIE = 19;
	public static final int TYPE_SOUND = 20;
	public static final int TYPE_FOLDER = 21;
	public static final int TYPE_FOLDER_APP = 22;
	public static final int TYPE_FOLDER_COMP = 23;
	public static final int TYPE_FOLDER_PHOTOS = 24;

	/**
	 * Sizes use binary units: 1 KB is 1024 bytes, 1 MB is 1048576 bytes and 1 GB is 1073741824
	 * bytes.
	 */
	private static final long SIZE_KBYTE = 1024;
	private static final long SIZE_MBYTE = SIZE_KBYTE * 1024;
	private static final long SIZE_GIGABYTE = SIZE_MBYTE * 1024;

	/**
	 * Keys are lower-case extensions including the leading dot. The lookup does not change case,
	 * so ".JPG" finds no entry.
	 */
	final static HashMap<String, Integer> fileTypeMap = new HashMap<String, Integer>();
	
	static {
		fileTypeMap.put("", TYPE_FOLDER);
		fileTypeMap.put(".pages", TYPE_PAGES);
		fileTypeMap.put(".numbers", TYPE_NUMBERS);
		fileTypeMap.put(".key", TYPE_KEYNOTE);
		fileTypeMap.put(".keynote", TYPE_KEYNOTE);
		fileTypeMap.put(".doc", TYPE_DOC);
		fileTypeMap.put(".docx", TYPE_DOC);
		fileTypeMap.put(".rtf", TYPE_RTF);
		fileTypeMap.put(".txt", TYPE_TXT);
		fileTypeMap.put(".pps", TYPE_PPT);
		fileTypeMap.put(".ppt", TYPE_PPT);
		fileTypeMap.put(".pptx", TYPE_PPT);
		fileTypeMap.put(".xls", TYPE_XLS);
		fileTypeMap.put(".xlsx", TYPE_XLS);
		fileTypeMap.put(".odt", TYPE_OPENOFFICE);
		fileTypeMap.put(".ott", TYPE_OPENOFFICE);
		fileTypeMap.put(".oth", TYPE_OPENOFFICE);
		fileTypeMap.put(".odm", TYPE_OPENOFFICE);
		fileTypeMap.put(".png", TYPE_IMAGE);
		fileTypeMap.put(".jpg", TYPE_IMAGE);
		fileTypeMap.put(".jpeg", TYPE_IMAGE);
		fileTypeMap.put(".bmp", TYPE_IMAGE);
		fileTypeMap.put(".png", TYPE_IMAGE);
		fileTypeMap.put(".aif", TYPE_SOUND);
		fileTypeMap.put(".mp3", TYPE_SOUND);
		fileTypeMap.put(".wav", TYPE_SOUND);		
		fileTypeMap.put(".avi", TYPE_MOVIE);
		fileTypeMap.put(".mpg", TYPE_MOVIE);
		fileTypeMap.put(".wmv", TYPE_MOVIE);
		fileTypeMap.put(".mov", TYPE_MOVIE);
		fileTypeMap.put(".flv", TYPE_MOVIE);
		fileTypeMap.put(".zip", TYPE_ZIP);
		fileTypeMap.put(".gz", TYPE_GZ);
		fileTypeMap.put(".7z", TYPE_7ZIP);
		fileTypeMap.put(".rar", TYPE_RAR);
		fileTypeMap.put(".dmg", TYPE_DMG);
		fileTypeMap.put(".html", TYPE_HTML);
		fileTypeMap.put(".pdf", TYPE_PDF);
		fileTypeMap.put(".exe", TYPE_EXE);
	}

	int type;

	String name;

	long size;

	long ownerHostID;

	Date createDate;

	public LMIFile(int type, String name, long size, long ownerHostID, Date createDate) {
		this.type = type;
		this.name = name;
		this.size = size;
		this.ownerHostID = ownerHostID;
		this.createDate = createDate;
	}

	/**
	 * Returns the type ID of this LMIFile.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the type ID of this LMIFile.
	 * 
	 * @param type
	 *            the type ID of this LMIFile.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the name of this LMIFile.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this LMIFile.
	 * 
	 * @param name
	 *            the name of this LMIFile.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the size of this LMIFile.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Returns the size of this LMIFile in human readable format.
	 */
	public String getSizeAsString() {
		// The long size is widened to float, which is precise enough for a value shown to one
		// decimal.
		return getSizeAsString(size);
	}

	/**
	 * Returns the given size in human readable format.
	 */
	public static String getSizeAsString(float size) {
		// Picks the largest unit the size reaches and rounds to one decimal. For example, 1536
		// gives "1.5 KB", 1048576 gives "1.0 MB" and 500 gives "500.0 B".
		String hrsize = null;
		if (size >= SIZE_GIGABYTE) {
			hrsize = (Math.round((size / (SIZE_GIGABYTE)) * 10f) / 10f) + " GB";
		} else if (size >= SIZE_MBYTE) {
			hrsize = (Math.round((size / (SIZE_MBYTE)) * 10f) / 10f) + " MB";
		} else if (size >= SIZE_KBYTE) {
			hrsize = (Math.round((size / (SIZE_KBYTE)) * 10f) / 10f) + " KB";
		} else {
			hrsize = (Math.round((size) * 10f) / 10f) + " B";
		}
		return hrsize;
	}

	/**
	 * Sets the size of this LMIFile.
	 * 
	 * @param size
	 *            the size of this LMIFile.
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Returns the owner Host ID of this LMIFile.
	 */
	public long getOwnerHostID() {
		return ownerHostID;
	}

	/**
	 * Sets the owner Host ID of this LMIFile.
	 * 
	 * @param ownerHostID
	 *            the owner Host ID of this LMIFile.
	 */
	public void setOwnerHostID(long ownerHostID) {
		this.ownerHostID = ownerHostID;
	}

	/**
	 * Returns the create date of this LMIFile.
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * Sets the create date of this LMIFile.
	 * 
	 * @param createDate
	 *            the create date of this LMIFile.
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * Looks up the text from the last dot to the end. "a.b.pdf" maps to TYPE_PDF, an unmapped
	 * extension to TYPE_COMMON, and a name with no dot to TYPE_FOLDER. A null filename throws
	 * NullPointerException.
	 */
	public static int determineFileType(String filename) {
		int type = TYPE_COMMON;
		int pos = filename.lastIndexOf('.');
		if (pos >= 0) {
			Integer typeObj = fileTypeMap.get(filename.substring(pos));
			if (typeObj != null) {
				type = typeObj.intValue();
			}
		} else {
			type = TYPE_FOLDER;
		}
		return type;
	}
}
