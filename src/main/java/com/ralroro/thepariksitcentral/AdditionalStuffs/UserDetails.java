package com.ralroro.thepariksitcentral.AdditionalStuffs;

/**
 * The student's profile as the server keeps it (Gson-mapped from the login's "profileUpdated"
 * JSON: name, email, phone, address, school, stamp). The stamp is the epoch second of the last
 * save.
 */
public class UserDetails {
    /**
     * Gson maps these fields by name for both the server's JSON and ProfileHelper's stored JSON,
     * so renaming one loses that value.
     */
    private String name, email, phone, address, school, stamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }
}
