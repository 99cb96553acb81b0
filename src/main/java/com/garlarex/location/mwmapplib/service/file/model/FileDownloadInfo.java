package com.garlarex.location.mwmapplib.service.file.model;

/**
 * Mutable holder for one file transfer result: path, error code, server file id and file name.
 */
public class FileDownloadInfo {

	private String filePath;
	private long errorCode;
	private long fileId;
	private String fileName;
	
	public FileDownloadInfo(String filePath, long errorCode, long fileId, String fileName) {
		this.filePath = filePath;
		this.errorCode = errorCode;
		this.fileId = fileId;
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileId() {
		return fileId;
	}

	public String getFileName() {
		return fileName;
	}
}
