package com.garlarex.location.mwmapplib.tasks;

/**
 * Task model whose identity is the key alone. The other fields play no part in equals or hashCode.
 */
public class Task {

	private String key;
	private String description;
	private String url;
	private String label;
	private String status;
	private String owner;
	private long expiry;
	
	public String getLabel() {
		return label;
	}
	public void setExpiry(long expiry) {
		this.expiry = expiry;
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
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getExpiry() {
		return expiry;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return key;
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

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		Task other = (Task)obj;
		return key.equals(other.getKey());
	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 0;
		result = (key == "" ? 0 : key.hashCode());
		// Adds 31 to the key's hash. Tasks with equal keys still get equal hash codes.
		return result+prime;
	}
	
}
