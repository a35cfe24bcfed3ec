package com.renralin.autoassistant.classes;

import java.util.List;

/*
 * A past service or tyre job: data holds one flag per item of the service (or tyre) list, date
 * is dd/MM/yyyy.
 */
public class HistoryEntry {
    /**
     * Index i is the flag for item i of the service or tyre list, so the two lists must keep the
     * same order.
     */
    private List<Boolean> data;
    /**
     * Kept as text. Sorting parses it as dd/MM/yyyy.
     */
    private String date;
    private String note;
    private int km;

    /**
     * The empty constructor lets the Firebase database build the object from stored data.
     */
    public HistoryEntry() { }

    public HistoryEntry(List<Boolean> data, String date, String note, int km) {
        this.data = data;
        this.date = date;
        this.note = note;
        this.km = km;
    }

    public List<Boolean> getData() {
        return data;
    }

    public void setData(List<Boolean> data) {
        this.data = data;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getKm() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
    }
}
