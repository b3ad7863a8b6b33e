package com.ralroro.thepariksitcentral.TestsFragment.EXAM;

import java.io.File;

/**
 * One question of an exam: its image file, its type (MCQ or INTEGER, from the file name) and the
 * answer key chosen so far ("" when unanswered). Gson-mapped inside ExamObject.
 */
public class QASet {
    /**
     * Gson fills these fields by name inside ExamObject, so renaming one loses that value in JSON
     * already stored.
     */
    private String questionName;
    private File questionLocation;
    private String type;
    private String key;

    public String getQuestionName() {
        return questionName;
    }

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }

    public File getQuestionLocation() {
        return questionLocation;
    }

    public void setQuestionLocation(File questionLocation) {
        this.questionLocation = questionLocation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
