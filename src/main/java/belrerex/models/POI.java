/*
 * Holds a place's id, name, category, contact details, description and address as mutable
 * properties. Each has a getter and setter with no checks or conversion, and every field stays
 * null until set.
 */
package belrerex.models;

import belrerex.enums.POICategory;
import belrerex.pojos.Address;

/**
 * A place, read and sent through org.json.
 */
public class POI {

	/**
	 * id is text here, not a number.
	 */
	private String id;
	private String name;
	private POICategory category;
	private String phoneNumber;
	private String email;
	private String description;
	/**
	 * address is the same Address type that Sugar ORM stores for accounts, but nothing in this
	 * class saves it.
	 */
	private Address address;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public POICategory getCategory() {
		return category;
	}

	public void setCategory(POICategory category) {
		this.category = category;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
}
