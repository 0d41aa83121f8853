/*
 * Holds the address fields with plain setters. Phone starts null and every other field starts
 * empty.
 */
package core.app.model;

/**
 * A postal address with the company and phone to reach; used as the order's shipping address.
 */
public class Address {
    /**
     * The empty defaults let the fields be read or joined before any setter runs. The setters
     * store null as given.
     */
    public String company = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String zipcode = "";
    public String country = "";
    public String phone;

    public void setCompany(String company) {
        this.company = company;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
