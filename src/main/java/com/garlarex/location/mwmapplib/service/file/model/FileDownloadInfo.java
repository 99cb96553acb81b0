package com.garlarex.location.mwmapplib.service.file.model;

/**
 * One file transfer request: file name, server file id, file size and request
 * type ("downloadrequest" or "deleterequest").
 */
public class FileDownloadInfo {

	private String fileName;
	private long fileId;
	private long fileSize;
	private String requestType;
	
	public FileDownloadInfo(String fileName, long fileId, long fileSize, String requestType) {
		this.fileName = fileName;
		this.fileId = fileId;
		this.fileSize = fileSize;
		this.requestType = requestType;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileId() {
		return fileId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getRequestType() {
		return requestType;
	}
}
