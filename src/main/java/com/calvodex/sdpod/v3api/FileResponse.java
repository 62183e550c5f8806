/*
 * Holds the name, path, length, authentication id and two flags of a file sent back in place of
 * JSON, along with the inherited name and message handling of a plain response.
 */
package com.calvodex.sdpod.v3api;

/** A file to send back in place of JSON (downloads). */
public class FileResponse extends EntityOrRelationshipResponse
{
	private String fileName;
	private String filePath;
	private String contentType;
	private String cacheControl;
	private long authenticationID;
	/**
	 * Because this is an int, it cannot hold lengths above Integer.MAX_VALUE.
	 */
	private int fileLength;
	private boolean toDelete;
	private boolean preview;

	public FileResponse(String name) {
		super(name);
	}

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getContentType() { return contentType; }
	public String getCacheControl() { return cacheControl; }
	public long getAuthenticationID() { return authenticationID; }
	public void setAuthenticationID(long id) { this.authenticationID = id; }
	public int getFileLength() { return fileLength; }
	public void setFileLength(int length) { this.fileLength = length; }
	public boolean isToDelete() { return toDelete; }
	public void setToDelete(boolean toDelete) { this.toDelete = toDelete; }
	public boolean isPreview() { return preview; }
	public void setPreview(boolean preview) { this.preview = preview; }
}
