/*
 * Builds an answer-key template as JSON: for each subject in the given map, its question codes are
 * numbered from 1, each number mapping to an empty answer and "code" plus that number mapping to
 * the code.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AnswerKeyJSONMaker {
    HashMap<String, ArrayList<String>> questionArray;
    Context mainContext;

    public AnswerKeyJSONMaker(HashMap questionArray, Context context) {
        this.mainContext=context;
        this.questionArray=questionArray;
    }

    public JSONObject make() {
        HashMap<String ,LinkedHashMap> data=new LinkedHashMap<>();
        for(String subject:questionArray.keySet()){
            Integer i=1;
            ArrayList<String> temp=questionArray.get(subject);
            Log.e(subject,String.valueOf(temp.size()));

            LinkedHashMap<String,String> temp2=new LinkedHashMap<>();
            // For codes ["A","B"] the subject becomes {"1":"","code1":"A","2":"","code2":"B"}.
            for(int q=0;q<temp.size();q++){
                temp2.put(i.toString(),"");
                temp2.put("code"+i.toString(),temp.get(q));
                i++;
            }
            data.put(subject,temp2);
        }

        return new JSONObject(data);
    }
}
