/*
 * Holds one manual article read from a JSON object, taking the id, title, content and creation
 * time as strings; optString gives an empty string for any key that is missing.
 */
package com.prinotia.manual;

import com.prinotia.model.BaseModel;

import org.json.JSONObject;

public class ManualListModel extends BaseModel {
    public String iid;
    public String title;
    public String content;
    public String created_at;

    /**
     * This is not read from JSON: ManualListActivity sets it for alternate rows to choose the
     * row's background colour.
     */
    public boolean isDeepBgColor;

    public ManualListModel(JSONObject jso) {
        iid = jso.optString("id");
        title = jso.optString("title");
        content = jso.optString("content");
        created_at = jso.optString("created_at");

    }

}
