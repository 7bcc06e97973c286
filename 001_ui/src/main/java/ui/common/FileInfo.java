/*
 * Describes one entry in a storage listing: its name, path, id and parent id, hidden flag,
 * modification time, optional size and a type code. The type code decides whether the entry counts
 * as a container and which icon name it maps to. The class is serializable, so lists of these can
 * travel inside CloudInfo.
 */
package ui.common;

import java.io.Serializable;

public class FileInfo implements Serializable  {
	private static final long serialVersionUID = 1L;
	private String filename;
	private String path;
	private String id;
	private String parentId;

	private boolean hidden;
	private long lastModified;
	/**
	 * Boxed, so unlike lastModified it can be null when no size is set.
	 */
	private Long size;
	/**
	 * Defaults to 0, which is TYPE_FILE, until setType is called.
	 */
	private int type;
	public static final int TYPE_FILE = 0;
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_BUCKET = 2;
	public static final int TYPE_ALBUM = 3;
	public static final int TYPE_COLLECTION = 4;
	public static final int TYPE_COMMON_PREFIX = 5;


	public FileInfo() {}

	public FileInfo(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
	public String getPath() {
		return path;
	}
	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setPath( String path) {
		this.path = path;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Every type except TYPE_FILE counts as a container, including collections, common prefixes
	 * and unrecognized codes.
	 */
	public boolean isContainer() {
		switch (type) {
			case TYPE_FILE:
				return false;
			default:
				return true;
		}
	}

	/**
	 * The int field is autoboxed, so the null branch of the static overload is never taken from
	 * here.
	 */
	public String getIcon() {
		return getIcon(type);
	}

	/**
	 * Only folder, bucket and album have icon names; files, collections, common prefixes, unknown
	 * codes and null all give null.
	 */
	public static String getIcon(Integer type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case TYPE_FOLDER: 		return "folder.png";
			case TYPE_BUCKET: 		return "bucket.png";
			case TYPE_ALBUM: return "album.png";
			case TYPE_FILE:
				return null;
			default:
				return null;
		}
	}

	public long getLastModified() {
		return lastModified;
	}

	public Long getSize() {
		return size;
	}

	public int getType() {
		return type;
	}
}
