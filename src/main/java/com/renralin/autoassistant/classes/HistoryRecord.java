/*
 * Holds one dated kilometre reading for a vehicle, with a user note and a garage note, exposed
 * through plain getters and setters.
 */
package com.renralin.autoassistant.classes;

/*
 * This class describe a history entry for a vehicle, that contains date, km and possibly 2 notes
 */
public class HistoryRecord {
    private String date, user_note, garage_note;
    private int km;

    /**
     * Leaves the date and both notes null and km at 0, whereas the other constructors set any
     * missing note to the empty string.
     */
    public HistoryRecord() { }

    public HistoryRecord(String date, int km) {
        this.date = date;
        this.km = km;
        this.user_note = "";
        this.garage_note = "";
    }

    /**
     * Only the garage note starts empty here; setGarageNote can fill it later.
     */
    public HistoryRecord(String date, int km, String user_note) {
        this.date = date;
        this.km = km;
        this.user_note = user_note;
        this.garage_note = "";
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getKm() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
    }

    public String getUserNote() {
        return user_note;
    }

    public void setUserNote(String user_note) {
        this.user_note = user_note;
    }

    public String getGarageNote() {
        return garage_note;
    }

    public void setGarageNote(String garage_note) {
        this.garage_note = garage_note;
    }
}
