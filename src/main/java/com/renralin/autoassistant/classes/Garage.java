/*
 * Plain data holder that the Firebase database maps to and from a garages record. The record's key
 * is separate from its code, so a user's code is matched by looking at code values; the tests show
 * key g2 holding code OFF1.
 */
package com.renralin.autoassistant.classes;

import java.util.List;

/*
 * A garage as stored under garages/<id>: each message is [date, object, text], permissions
 * holds one flag per deadline (0-4) and numero_veicoli_utenti the extra vehicles its users may
 * add.
 */
public class Garage {
    /**
     * The value users type at registration. The matching garage's key, not this value, is what
     * gets saved as the garage preference.
     */
    private String code;
    private String name;
    /**
     * Shown by the slogan screen when the saved code matches this garage.
     */
    private String slogan;
    /**
     * An inactive garage's code is refused at registration, but the user is still created, with
     * code "" and no province.
     */
    private boolean active;
    private int numero_veicoli_utenti;
    private String address;
    private String phone;
    private String hours;
    private String mail;
    private String website;
    /**
     * The number of these messages sets the length of a new user's read list.
     */
    private List<List<String>> messages;
    private List<Boolean> permissions;

    /**
     * The empty constructor lets the Firebase database build the object from stored data.
     */
    public Garage() { }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getNumero_veicoli_utenti() {
        return numero_veicoli_utenti;
    }

    public void setNumero_veicoli_utenti(int numero_veicoli_utenti) {
        this.numero_veicoli_utenti = numero_veicoli_utenti;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public List<List<String>> getMessages() {
        return messages;
    }

    public void setMessages(List<List<String>> messages) {
        this.messages = messages;
    }

    public List<Boolean> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Boolean> permissions) {
        this.permissions = permissions;
    }
}
