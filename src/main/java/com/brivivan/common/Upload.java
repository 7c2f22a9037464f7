package com.brivivan.common;

/**
 * One row of the uploads table: every row an import makes carries its id as upload_key.
 */
public class Upload {
	/**
	 * An int, so an Upload that was never set or read has id 0.
	 */
	private int uploadId;
	private String creator;
	private String description;

	public int getUploadId() {
		return uploadId;
	}

	public void setUploadId(int uploadId) {
		this.uploadId = uploadId;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
