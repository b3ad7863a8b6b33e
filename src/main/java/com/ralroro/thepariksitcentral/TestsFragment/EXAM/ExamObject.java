/*
 * Plain data holder for one exam, with private fields and a getter and setter for each, in the
 * shape Gson uses to map the exam JSON to and from this class. The questions live in quesArray,
 * keyed by subject name, with one QASet per question in display order; the palette builder reads
 * each entry's key and type, and the submit screens use the exam id to find the stored preferences
 * and files. Most values are kept as strings, including counts such as noOfQues and maxMark, so
 * callers must parse them before doing arithmetic.
 */
package com.ralroro.thepariksitcentral.TestsFragment.EXAM;

import java.util.ArrayList;
import java.util.HashMap;

public class ExamObject {
    /**
     * status is set to "complete" by ExamSubmitManager when a submission has to wait;
     * currentSubject and currentQuestion are plain strings.
     */
    private String examId, title, duration, status, examName, currentSubject, currentQuestion;
    private String examType;
    /**
     * Boxed types stay null when the JSON omits the field, so unboxing an absent value throws.
     */
    private Integer noOfTimesMinimised;
    private Long timeLeft;
    private ArrayList<String> subjects;
    /**
     * Each subject maps to its questions in order; list position i is question number i + 1 on the
     * palette and page i in the pager.
     */
    private HashMap<String, ArrayList<QASet>> quesArray;
    /**
     * Keyed by subject with string values; nothing in these files reads it.
     */
    private HashMap<String, String> subjectQuestions;
    private String noOfQues, examOrDpp;
    /**
     * Even flag-like values such as isRandomised are strings, so callers compare text, not
     * booleans.
     */
    private String release, due, isRandomised, markingPattern, maxMark;

    public String getCurrentSubject() {
        return currentSubject;
    }

    public void setCurrentSubject(String currentSubject) {
        this.currentSubject = currentSubject;
    }

    public String getCurrentQuestion() {
        return currentQuestion;
    }

    public void setCurrentQuestion(String currentQuestion) {
        this.currentQuestion = currentQuestion;
    }

    public String getExamType() {
        return examType;
    }

    public void setExamType(String examType) {
        this.examType = examType;
    }

    public HashMap<String, String> getSubjectQuestions() {
        return subjectQuestions;
    }

    public void setSubjectQuestions(HashMap<String, String> subjectQuestions) {
        this.subjectQuestions = subjectQuestions;
    }

    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Long getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(Long timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getNoOfTimesMinimised() {
        return noOfTimesMinimised;
    }

    public void setNoOfTimesMinimised(Integer noOfTimesMinimised) {
        this.noOfTimesMinimised = noOfTimesMinimised;
    }

    public ArrayList<String> getSubjects() {
        return subjects;
    }

    public void setSubjects(ArrayList<String> subjects) {
        this.subjects = subjects;
    }

    public String getNoOfQues() {
        return noOfQues;
    }

    public void setNoOfQues(String noOfQues) {
        this.noOfQues = noOfQues;
    }

    public String getExamOrDpp() {
        return examOrDpp;
    }

    public void setExamOrDpp(String examOrDpp) {
        this.examOrDpp = examOrDpp;
    }

    /**
     * Returns the map itself, not a copy, so changes a caller makes to the lists show up in this
     * object and in any later JSON made from it.
     */
    public HashMap<String, ArrayList<QASet>> getQuesArray() {
        return quesArray;
    }

    public void setQuesArray(HashMap<String, ArrayList<QASet>> quesArray) {
        this.quesArray = quesArray;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getDue() {
        return due;
    }

    public void setDue(String due) {
        this.due = due;
    }

    public String getIsRandomised() {
        return isRandomised;
    }

    public void setIsRandomised(String isRandomised) {
        this.isRandomised = isRandomised;
    }

    public String getMarkingPattern() {
        return markingPattern;
    }

    public void setMarkingPattern(String markingPattern) {
        this.markingPattern = markingPattern;
    }

    public String getMaxMark() {
        return maxMark;
    }

    public void setMaxMark(String maxMark) {
        this.maxMark = maxMark;
    }
}
