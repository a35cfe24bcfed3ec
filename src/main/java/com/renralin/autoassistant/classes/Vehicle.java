/*
 * Plain data holder that the Firebase database maps to and from a vehicles record. It does no
 * checking, so every rule on its values lives with the screens that fill it.
 */
package com.renralin.autoassistant.classes;

/*
 * A vehicle as stored under vehicles/<id>: type is the position in the type picker, timetable
 * the key of its deadlines.
 */
public class Vehicle {
    private String brand;
    private String model;
    private String plate;
    private String note;
    private String year;
    private String aidNumber;
    private String frame;
    private String tires;
    /**
     * Stores the picker position, so reordering the picker's items would change what stored values
     * mean.
     */
    private int type;
    /**
     * Not set by the constructor, so a vehicle built that way has 0 until setKm is called.
     */
    private int km;
    /**
     * Also left null by the constructor, so a new vehicle has no deadlines key until one is set.
     */
    private String timetable;

    /**
     * The empty constructor lets the Firebase database build the object from stored data.
     */
    public Vehicle() { }

    /**
     * Fills every text field and the type, while km and timetable stay at their defaults.
     */
    public Vehicle(String brand, String model, String plate, String note, String year, String aidNumber, String frame, String tires, int type) {
        this.brand = brand;
        this.model = model;
        this.plate = plate;
        this.note = note;
        this.year = year;
        this.aidNumber = aidNumber;
        this.frame = frame;
        this.tires = tires;
        this.type = type;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getAidNumber() {
        return aidNumber;
    }

    public void setAidNumber(String aidNumber) {
        this.aidNumber = aidNumber;
    }

    public String getFrame() {
        return frame;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public String getTires() {
        return tires;
    }

    public void setTires(String tires) {
        this.tires = tires;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getKm() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
    }

    public String getTimetable() {
        return timetable;
    }

    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }
}
