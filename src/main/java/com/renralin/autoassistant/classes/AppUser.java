/*
 * Plain data holder that the Firebase database maps to and from a users record, through the empty
 * constructor and the get/set pairs. Each property is read and written only through its accessors,
 * with no checks.
 */
package com.renralin.autoassistant.classes;

import java.util.List;

/*
 * A user of the app as stored under users/<uid>: state is the province position + 1 (0 for
 * none), read holds one flag per message of the garage.
 */
public class AppUser {
    private String name;
    private String surname;
    private String phone;
    /**
     * The garage code the user registered with; the tests store "" for users with no garage.
     */
    private String code;
    private String role;
    private String mail;
    private int state;
    /**
     * Device tokens of this account. On login the current token is moved here and removed from
     * another user's list that held it.
     */
    private List<String> devices;
    /**
     * Built at registration with one entry per garage message; three messages give three flags.
     */
    private List<Boolean> read;
    private List<String> vehicles;
    /**
     * True sends the user to the confirm screen after login, and confirming sets it back to false.
     */
    private boolean confirm;
    /**
     * Set by the answer to the registration dialog: the negative button stores false and the
     * positive one stores true.
     */
    private boolean comunications;
    private String license;
    private String licenseTime;

    /**
     * The empty constructor lets the Firebase database build the object from stored data.
     */
    public AppUser() { }

    /**
     * Leaves mail, state, the lists, confirm and the license fields at null, 0 or false, so
     * callers set mail and confirm afterwards.
     */
    public AppUser(String name, String surname, String phone, String code, String role, boolean comunications) {
        this.name = name;
        this.surname = surname;
        this.phone = phone;
        this.code = code;
        this.role = role;
        this.comunications = comunications;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public List<String> getDevices() {
        return devices;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    public List<Boolean> getRead() {
        return read;
    }

    public void setRead(List<Boolean> read) {
        this.read = read;
    }

    public List<String> getVehicles() {
        return vehicles;
    }

    public void setVehicles(List<String> vehicles) {
        this.vehicles = vehicles;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public boolean isComunications() {
        return comunications;
    }

    public void setComunications(boolean comunications) {
        this.comunications = comunications;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getLicenseTime() {
        return licenseTime;
    }

    public void setLicenseTime(String licenseTime) {
        this.licenseTime = licenseTime;
    }
}
