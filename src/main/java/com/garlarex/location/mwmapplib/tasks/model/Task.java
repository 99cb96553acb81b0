/*
 * Mutable holder for one task: its id, state, text, customer details, address, coordinates, custom
 * fields, a distance and an enabled flag. Equality and hashing depend only on taskId, so sets and
 * maps treat two Task objects with the same id as one task whatever their other fields hold.
 * toString lists every field for logging.
 */
package com.garlarex.location.mwmapplib.tasks.model;

import java.util.HashMap;

public class Task {
	/**
	 * Boxed so that it stays null until setDistance is called with a value; toString then prints
	 * "null".
	 */
	private Long distance;
	/**
	 * The only field used by equals and hashCode. Changing it on a Task already held in a
	 * hash-based collection leaves the object under its old hash.
	 */
	private long taskId;
	private String mdn;
	private String state;
	private String taskSubject;
	private String description;
	private String category;
	private String workNature;
	/**
	 * Primitive ids and times, like customerId here and createdTime and modifiedTime below, read 0
	 * until set.
	 */
	private long customerId;
	private String customer;
	private String notes;
	private String reasonForRejection;
	private long createdTime;
	private long modifiedTime;
	private String houseNo;
	private String street;
	private String locality;
	private String city;
	private String addressState;
	private String country;
	private String customerPhoneNumber;
	private String customerPreferredTime;
	/**
	 * Latitude and longitude are primitives and read 0.0 until set.
	 */
	private double latitude;
	private double longitude;
	private String pin;
	/**
	 * Held by reference as passed in; null until set.
	 */
	private HashMap<String, String> taskCustomFieldsMap;
	private String customerAccountNumber;
	/**
	 * A new Task starts enabled; only setEnabled changes this.
	 */
	private boolean enabled=true;
	
	
	public Long getDistance() {
		return distance;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public String getCustomerAccountNumber() {
		return customerAccountNumber;
	}

	/**
	 * Stores the given map itself, so later changes to that map show through
	 * getTaskCustomFieldsMap.
	 */
	public void setTaskCustomFieldsMap(HashMap<String, String> taskCustomFieldsMap) {
		this.taskCustomFieldsMap = taskCustomFieldsMap;
	}

	/**
	 * Accepts null, which returns distance to its unset state.
	 */
	public void setDistance(Long distance) {
		this.distance = distance;
	}

	public void setCustomerAccountNumber(String customerAccountNumber) {
		this.customerAccountNumber = customerAccountNumber;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLatitude(double lat) {
        this.latitude = lat;
    }
	
	
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getHouseNo() {
		return houseNo;
	}

	public void setHouseNo(String houseNo) {
		this.houseNo = houseNo;
	}

	public void setLongitude(double lon) {
        this.longitude = lon;
    }

	
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	
	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddressState() {
		return addressState;
	}

	public void setAddressState(String addressState) {
		this.addressState = addressState;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	 
	public long getTaskId() {
		return taskId;
	}
	
    public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getMdn() {
		return mdn;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setWorkNature(String workNature) {
		this.workNature = workNature;
	}

	public String getWorkNature() {
		return workNature;
	}

	
	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getCustomer() {
		return customer;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return notes;
	}

	public void setReasonForRejection(String reasonForRejection) {
		this.reasonForRejection = reasonForRejection;
	}

	public String getReasonForRejection() {
		return reasonForRejection;
	}

	
	public void setCustomerPhoneNumber(String customerPhoneNumber) {
		this.customerPhoneNumber = customerPhoneNumber;
	}
	
	
	
	public long getCreatedTime() {
		return createdTime;
	}

	public void setCustomerPreferredTime(String customerPreferredTime) {
		this.customerPreferredTime = customerPreferredTime;
	}

	
	public long getModifiedTime() {
		return modifiedTime;
	}

	public String getCustomerPhoneNumber() {
		return customerPhoneNumber;
	}

	public String getCustomerPreferredTime() {
		return customerPreferredTime;
	}

	public double getLatitude() {
        return latitude;
    }

	public double getLongitude() {
        return longitude;
    }

	
	public long getCustomerId() {
		return customerId;
	}

   

	
	public HashMap<String, String> getTaskCustomFieldsMap() {
		return taskCustomFieldsMap;
	}

	/**
	 * Compares taskId alone, so two tasks with the same id but different state or notes are equal.
	 * A null or non-Task argument fails the instanceof test and gives false.
	 */
	@Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (!(obj instanceof Task)) {
            equal = false;
        } else {
        	Task other = (Task) obj;
            equal = taskId == other.taskId;
        }
        return equal;
    }
	 
	 /**
	  * Depends only on taskId, which keeps it consistent with equals. For taskId 5, Long.hashCode
	  * gives 5 ^ (5 >>> 32) = 5, and adding 31 returns 36.
	  */
	 @Override
	    public int hashCode() {
	        final int prime = 31;
	        int result = Long.valueOf(taskId).hashCode();
	        result = result + prime;
	        return result;
	    }
	
    /**
     * Writes each field as name=value in a fixed order ending with distance. Null fields print as
     * "null", and the custom-fields map uses its own toString.
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
        builder.append("Tasks [");
        builder.append("taskId=");
        builder.append(taskId);
        builder.append(", ");
        builder.append("mdn=");
        builder.append(mdn);
        builder.append(", ");
        builder.append("state=");
        builder.append(state);
        builder.append(", ");
        builder.append("taskSubject=");
        builder.append(taskSubject);
        builder.append(", ");
        builder.append("description=");
        builder.append(description);
        builder.append(", ");
        builder.append("category=");
        builder.append(category);
        builder.append(", ");
        builder.append("workNature=");
        builder.append(workNature);
        builder.append(", ");
        builder.append("customerId=");
        builder.append(customerId);
        builder.append(", ");
        builder.append("customer=");
        builder.append(customer);
        builder.append(", ");
        builder.append("notes=");
        builder.append(notes);
        builder.append(", ");
        builder.append("reasonForRejection=");
        builder.append(reasonForRejection);
        builder.append(", ");
        builder.append("createdtime=");
        builder.append(createdTime);
        builder.append(", ");
        builder.append("modifiedtime=");
        builder.append(modifiedTime);
        builder.append(", ");
        builder.append("houseNo=");
        builder.append(houseNo);
        builder.append(", ");
        builder.append("street=");
        builder.append(street);
        builder.append(", ");
        builder.append("locality=");
        builder.append(locality);
        builder.append(", ");
        builder.append("city=");
        builder.append(city);
        builder.append(", ");
        builder.append("addressState=");
        builder.append(addressState);
        builder.append(", ");
        builder.append("country=");
        builder.append(country);
        builder.append(", ");
        builder.append("customerphonenumber=");
        builder.append(customerPhoneNumber);
        builder.append(", ");
        builder.append("customerpreferredtime=");
        builder.append(customerPreferredTime);
        builder.append(", ");
        builder.append("latitude=");
        builder.append(latitude);
        builder.append(", ");
        builder.append("longitude=");
        builder.append(longitude);
        builder.append(", ");
        builder.append("pin=");
        builder.append(pin);
        builder.append(", ");
        builder.append("taskcustomfieldsmap=");
        builder.append(taskCustomFieldsMap);
        builder.append(", ");
        builder.append("customeraccountnumber=");
        builder.append(customerAccountNumber);
        builder.append(", ");
        builder.append("distance=");
        builder.append(distance);
        builder.append("]");
        return builder.toString();
    }
	
}
