/*
 * Quiz question built from one JSON object: the constructor copies the sort, title, id, from and
 * answer strings into fields, then copies each entry of the option array, in order, into options.
 */
package com.prinotia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionModel {
    public String question;
    public String iid;
    public String from;//来源
    public String type;//题类
    public String answer;//正确答案
    public ArrayList<String> options;
    public QuestionModel(JSONObject obj) throws JSONException {
        // optString returns an empty string, not null, when a key is missing, so these fields are
        // never null after construction.
        type = obj.optString("sort");
        question = obj.optString("title");
        iid= obj.optString("id");
        from= obj.optString("from");
        answer = obj.optString("answer");
        options = new ArrayList<>();
        JSONArray arr = obj.optJSONArray("option");
        for (int i = 0; i < arr.length(); i++) {
            options.add(arr.getString(i));
        }
    }
}
