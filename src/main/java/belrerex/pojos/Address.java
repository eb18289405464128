/*
 * Stores an account's country, city, street and zip code as mutable text columns through
 * SugarRecord, with no checks on any value.
 */
package belrerex.pojos;

import com.orm.SugarRecord;

/**
 * A postal address, stored through Sugar ORM as the address of an account.
 */
public class Address extends SugarRecord<Address> {

    private String country;
    private String city;
    private String street;
    /**
     * zipCode is text, so leading zeros are kept.
     */
    private String zipCode;

    /**
     * Sugar ORM needs this no-argument constructor to build an instance when it reads a row back.
     */
    public Address() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
