/*
 * Holds one exam's listing record as the server list delivers it and as Gson stores it in, and
 * restores it from, the cached list. Most fields stay strings, including numbers such as duration
 * and maxMark and the "1" flag for random question order. Only the start and expiry times are
 * Long, parsed by the constructor from strings and counted in seconds, since callers multiply them
 * by 1000 or compare them with seconds. The details dialog reads these fields back from Gson JSON
 * by their field names, so renaming a field changes the JSON keys it looks up.
 */
package com.ralroro.thepariksitcentral.TestsFragment.ListExam;

public class TestItem {
    String id;
    String topic;
    String duration;
    String maxMark;
    String examname;
    String release;
    String duedate;
    /**
     * JSON object text mapping each subject name to a value; parsed again by convert and by the
     * details dialog.
     */
    String subjects;
    /**
     * "exam" colours the title pink in the list; any other value shows it grey.
     */
    String examordpp;
    /**
     * "false" makes the adapter use a default size; otherwise it is a byte count that download
     * progress is divided by.
     */
    String zipsize;
    /**
     * "1" shuffles each subject's questions; any other value keeps them sorted by file path.
     */
    String israndomised;
    /**
     * Start time in seconds; the adapter multiplies it by 1000 to compare with the millisecond
     * clock.
     */
    Long startsat;
    /**
     * Expiry in seconds, compared with the current time in seconds when the cached list is pruned.
     */
    Long expiresat;

    public Long getStartsat() {
        return startsat;
    }

    public void setStartsat(Long startsat) {
        this.startsat = startsat;
    }

    public void setExamordpp(String examordpp) {
        this.examordpp = examordpp;
    }

    public String getZipsize() {
        return zipsize;
    }

    public void setZipsize(String zipsize) {
        this.zipsize = zipsize;
    }

    public Long getExpiresat() {
        return expiresat;
    }

    public void setExpiresat(Long expiresat) {
        this.expiresat = expiresat;
    }

    /**
     * Long.valueOf throws NumberFormatException when the start or expiry string is null or not a
     * number.
     */
    public TestItem(String id, String topic, String duration, String maxMark, String examname, String release, String duedate, String subjects, String examordpp, String zipsize, String israndomised, String startsAt, String expiresAt) {
        this.id = id;
        this.topic = topic;
        this.duration = duration;
        this.maxMark = maxMark;
        this.examname = examname;
        this.release = release;
        this.duedate = duedate;
        this.subjects = subjects;
        this.examordpp = examordpp ;
        this.zipsize = zipsize;
        this.israndomised = israndomised;
        this.startsat = Long.valueOf(startsAt);
        this.expiresat = Long.valueOf(expiresAt);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopic() {
        return topic;
    }

    public String getIsrandomised() {
        return israndomised;
    }

    public void setIsrandomised(String israndomised) {
        this.israndomised = israndomised;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getMaxMark() {
        return maxMark;
    }

    public void setMaxMark(String maxMark) {
        this.maxMark = maxMark;
    }

    public String getExamname() {
        return examname;
    }

    public void setExamname(String examname) {
        this.examname = examname;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getDuedate() {
        return duedate;
    }

    public void setDuedate(String duedate) {
        this.duedate = duedate;
    }

    public String getSubjects() {
        return subjects;
    }

    public void setSubjects(String subjects) {
        this.subjects = subjects;
    }

    public String getExamordpp() {
        return examordpp;
    }
}
