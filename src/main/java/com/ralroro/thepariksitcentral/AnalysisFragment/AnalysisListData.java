/*
 * Holds the display values for one analysis row: name, score, date, full entry JSON, state word
 * and icon. All values are strings. analyzeDownload carries a drawable ID as decimal text, and
 * stateOfImg is one of the four state words set by listAdapterMaker. examordpp is package-private
 * and has no setter, so it is only set by the constructor.
 */
package com.ralroro.thepariksitcentral.AnalysisFragment;

public class AnalysisListData {
    private String analysisname,score,dated,detailJSON2,stateOfImg,analyzeDownload;

    String examordpp;

    public AnalysisListData(String analysisname, String score, String dated, String detailJSON2, String stateOfImg, String analyzeDownload, String examordpp) {
        this.analysisname = analysisname;
        this.score = score;
        this.dated = dated;
        this.detailJSON2 = detailJSON2;
        this.stateOfImg = stateOfImg;
        this.analyzeDownload = analyzeDownload;
        this.examordpp = examordpp;
    }

    public String getAnalysisname() {
        return analysisname;
    }

    public void setAnalysisname(String analysisname) {
        this.analysisname = analysisname;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getDated() {
        return dated;
    }

    public void setDated(String dated) {
        this.dated = dated;
    }

    public String getDetailJSON2() {
        return detailJSON2;
    }

    public void setDetailJSON2(String detailJSON2) {
        this.detailJSON2 = detailJSON2;
    }

    public String getStateOfImg() {
        return stateOfImg;
    }

    public void setStateOfImg(String stateOfImg) {
        this.stateOfImg = stateOfImg;
    }

    public String getAnalyzeDownload() {
        return analyzeDownload;
    }

    public void setAnalyzeDownload(String analyzeDownload) {
        this.analyzeDownload = analyzeDownload;
    }

    public String getExamordpp() {
        return examordpp;
    }
}
