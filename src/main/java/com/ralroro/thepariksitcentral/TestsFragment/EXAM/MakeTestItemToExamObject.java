/*
 * Builds a fresh ExamObject for one exam from its TestItem listing data and the unzipped exam
 * folder on disk. convert copies the listing fields, marks the attempt STARTED with the full
 * duration as time left, and parses the subjects JSON into a name list and a name-to-value map. It
 * then walks the QK folder of each subject subdirectory to build that subject's question list, in
 * the order chosen by shuffle. The first subject and its first question become the current
 * position, so the JSON must hold at least one subject, and a folder named after that subject must
 * hold at least one question file.
 */
package com.ralroro.thepariksitcentral.TestsFragment.EXAM;

import android.app.Activity;

import com.ralroro.thepariksitcentral.TestsFragment.ListExam.TestItem;
import com.ralroro.thepariksitcentral.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeTestItemToExamObject {
    /**
     * Filled and returned by convert; calling convert again on the same instance writes into this
     * same object.
     */
    ExamObject examObject = new ExamObject();

    Activity activity;
    TestItem item;

    public MakeTestItemToExamObject(TestItem item, Activity activity){
        this.item = item;
        this.activity = activity;
    }
    public ExamObject convert(){
        examObject.setExamId(item.getId());
        examObject.setExamName(item.getExamname());
        examObject.setTitle(item.getTopic());
        examObject.setDuration(item.getDuration());

        examObject.setExamOrDpp(item.getExamordpp());
        examObject.setRelease(item.getRelease());
        examObject.setDue(item.getDuedate());
        examObject.setIsRandomised(item.getIsrandomised());
        examObject.setMaxMark(item.getMaxMark());
        examObject.setMarkingPattern("");
        examObject.setExamType("");
        examObject.setStatus("STARTED");
        examObject.setNoOfTimesMinimised(0);
        // Duration is whole minutes held as a string, e.g. "90" gives 90 * 60 * 1000 = 5,400,000
        // ms; a non-numeric duration throws NumberFormatException.
        int dur = Integer.parseInt(item.getDuration());
        long timeInMSs = dur * 60 * 1000;
        examObject.setTimeLeft(timeInMSs);

        ArrayList<String> subjects = new ArrayList<>();
        HashMap<String, String> subjectQuestions = new HashMap<>();

        JSONObject jsonObject;
        try {
            // Subjects arrive as a JSON object keyed by subject name; the JSON must parse and hold
            // at least one key, or subjects.get(0) below throws.
            jsonObject = new JSONObject(item.getSubjects());
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String subName = keys.next();
                subjects.add(subName);
                try {
                    subjectQuestions.put(subName, jsonObject.getString(subName));
                } catch (JSONException e) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        examObject.setSubjectQuestions(subjectQuestions);
        examObject.setSubjects(subjects);
        examObject.setCurrentSubject(subjects.get(0));

        // LinkedHashMap keeps subjects in the order listFiles returned their folders.
        HashMap<String, ArrayList<QASet>> quesArray = new LinkedHashMap<>();
        // listFiles returns null when the exam folder is missing or unreadable, and requireNonNull
        // then throws.
        List<File> ques =  Arrays.asList(Objects.requireNonNull(Utils.getDirectoryForExams(activity, item.getId()).listFiles()));
        for (File file : ques) {//Subjects file list
            if (file.isDirectory()) {
                ArrayList<QASet> temp = new ArrayList<>();
                // Only files directly inside each subject's QK folder become questions; plain
                // files at the exam's top level are skipped.
                File qKeyFile = new File(file.getAbsolutePath() + "/QK");
                File[] qFileList = qKeyFile.listFiles();
                qFileList = shuffle(qFileList);

                for (File f : qFileList) {
                    QASet qaSet = new QASet();
                    qaSet.setQuestionName(f.getName());
                    qaSet.setQuestionLocation(f);
                    // Type is the text between the first and second dot of the name, e.g. "q1.png"
                    // gives "png"; a name with no dot throws ArrayIndexOutOfBoundsException.
                    qaSet.setType(f.getName().split("\\.")[1]);
                    qaSet.setKey("");
                    temp.add(qaSet);
                }
                quesArray.put(file.getName(), temp);
            }
        }
        examObject.setCurrentQuestion(Objects.requireNonNull(quesArray.get(subjects.get(0))).get(0).getQuestionName());
        examObject.setQuesArray(quesArray);

        return examObject;
    }

    /**
     * Reorders the array in place, because Arrays.asList is a view backed by it: random order when
     * israndomised is "1", otherwise File's path order, where "q10" sorts before "q2". toArray
     * copies the list back into that same array.
     */
    private File[] shuffle(File[] f){
        List<File> fileList = Arrays.asList(f);
        if ("1".equals(item.getIsrandomised())){
            Collections.shuffle(fileList);
        } else {
            Collections.sort(fileList);
        }
        fileList.toArray(f);
        return f;
    }
}
