package com.garlarex.location.mwmapplib.tasks;

/**
 * Attachment of a task's attachment field: the file name is the key and the file id the expiry,
 * as the upload code and its response parser use them.
 */
public class Attachment extends Task {

	private String caption;
	private String fileType;
	private long fileSize;
	private String sourceType;

	public String getFileName() {
		return getKey();
	}
	public void setFileName(String fileName) {
		setKey(fileName);
	}
	public long getFileId() {
		return getExpiry();
	}
	public void setFileId(long fileId) {
		setExpiry(fileId);
	}
	public String getCaption() {
		return caption;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public long getFileSize() {
		return fileSize;
	}
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
}
