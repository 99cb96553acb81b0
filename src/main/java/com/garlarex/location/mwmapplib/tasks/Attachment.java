/*
 * Holds one attachment's metadata as plain get/set properties. Equality and hashing both key on
 * the file name alone, so a HashSet or list lookup treats two attachments with the same name as
 * one entry, whatever their URL, id or caption. Both methods read fileName directly, so it must be
 * set before an attachment is compared or put into a hashed collection.
 */
package com.garlarex.location.mwmapplib.tasks;

/**
 * Attachment of a task's attachment field, whose identity is the file name alone. The other fields
 * play no part in equals or hashCode.
 */
public class Attachment {

	private String fileName;
	private String description;
	private String url;
	private String label;
	private String filePath;
	private String owner;
	private long fileId;
	private String caption;
	private String fileType;
	private long fileSize;
	private String sourceType;
	
	public String getLabel() {
		return label;
	}
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public long getFileId() {
		return fileId;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return fileName;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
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

	@Override
	public boolean equals(Object obj) {
		// The same instance matches before any field is read.
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		// Names are compared with String.equals, so case and surrounding spaces count.
		// Description, URL, id, size and the other fields never affect the result.
		Attachment other = (Attachment)obj;
		return fileName.equals(other.getFileName());
	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = (fileName == "" ? 0 : fileName.hashCode());
		// Adds 31 to the file name's hash. Attachments with equal names still get equal hash codes.
		return result+prime;
	}
	
}
