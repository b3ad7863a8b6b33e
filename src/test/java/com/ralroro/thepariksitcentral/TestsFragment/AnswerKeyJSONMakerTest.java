/*
 * Checks that AnswerKeyJSONMaker builds one object per subject, where each question gets an empty
 * answer under its number followed by its code under "code" plus that number. The expected strings
 * also fix the key order, answers and codes alternating in the list's order.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AnswerKeyJSONMakerTest {

    @Test
    public void eachSubjectGetsAlternatingAnswerAndCodeEntries() throws Exception {
        HashMap<String, ArrayList<String>> questions = new HashMap<>();
        questions.put("PHYSICS", new ArrayList<>(Arrays.asList("1.MCQ", "2.INTEGER")));
        questions.put("CHEMISTRY", new ArrayList<>(Arrays.asList("1.MCQ")));
        JSONObject key = new AnswerKeyJSONMaker(questions, RuntimeEnvironment.getApplication()).make();
        // Two subjects in the map give exactly two top-level keys.
        assertEquals(2, key.length());
        assertEquals("{\"1\":\"\",\"code1\":\"1.MCQ\",\"2\":\"\",\"code2\":\"2.INTEGER\"}",
                key.getJSONObject("PHYSICS").toString());
        assertEquals("{\"1\":\"\",\"code1\":\"1.MCQ\"}", key.getJSONObject("CHEMISTRY").toString());
    }
}
