/*
 * Holds seven filter values, all strings that start as null, so coordinates, distance and age
 * bounds are stored as text exactly as the caller formats them. Each getter returns what its
 * setter stored, with no parsing, defaulting or range check, so an unset filter is simply null.
 */
package belrerex.forms;

/**
 * The PetBook filter; every value is sent as a query parameter.
 */
public class PetBookForm {

	private String latitudeStr;
	private String longitudeStr;
	private String breedId;
	private String distance;
	private String ageFrom;
	private String ageTo;
	private String sex;

	public String getLatitudeStr() {
		return latitudeStr;
	}

	public void setLatitudeStr(String latitudeStr) {
		this.latitudeStr = latitudeStr;
	}

	public String getLongitudeStr() {
		return longitudeStr;
	}

	public void setLongitudeStr(String longitudeStr) {
		this.longitudeStr = longitudeStr;
	}

	public String getBreedId() {
		return breedId;
	}

	public void setBreedId(String breedId) {
		this.breedId = breedId;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAgeFrom() {
		return ageFrom;
	}

	public void setAgeFrom(String ageFrom) {
		this.ageFrom = ageFrom;
	}

	public String getAgeTo() {
		return ageTo;
	}

	public void setAgeTo(String ageTo) {
		this.ageTo = ageTo;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
