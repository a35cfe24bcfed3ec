/*
 * Carries one timetable row: a name, time and kilometre detail strings, an image resource ID, two
 * further resource IDs and a free-text note, all changeable through setters.
 */
package com.renralin.autoassistant.classes;

public final class TimetableItem {
    private String name, timeDetail, kmDetail, note;
    private int imageRes, kmRes, timeRes;

    /**
     * In the argument order timeRes comes before kmRes, although the fields declare kmRes first;
     * the note starts as an empty string for every new item.
     */
    public TimetableItem(String name, String timeDetail, String kmDetail, int imageRes, int timeRes, int kmRes) {
        this.name = name;
        this.timeDetail = timeDetail;
        this.kmDetail = kmDetail;
        // TimetableAdapter passes imageRes straight to ImageView.setImageResource, so it must be a
        // drawable resource ID.
        this.imageRes =imageRes;
        this.timeRes = timeRes;
        this.kmRes = kmRes;
        this.note = "";
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getTimeDetail() {
        return this.timeDetail;
    }

    public final void setTimeDetail(String timeDetail) {
        this.timeDetail = timeDetail;
    }

    public final String getKmDetail() {
        return this.kmDetail;
    }

    public final void setKmDetail(String kmDetail) {
        this.kmDetail = kmDetail;
    }

    public final int getImageRes() {
        return this.imageRes;
    }

    public final void setImageRes(int img) {
        this.imageRes = img;
    }

    public final int getKmRes() {
        return this.kmRes;
    }

    public final void setKmRes(int kmRes) {
        this.kmRes = kmRes;
    }

    public final int getTimeRes() {
        return this.timeRes;
    }

    public final void setTimeRes(int timeRes) {
        this.timeRes = timeRes;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String note) {
        this.note = note;
    }

}
