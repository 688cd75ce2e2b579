/*
 * Stand-in of the host platform's JSON helper (com.talrarex.util.json.extjs.gson.GsonCustomUtils):
 * an ExtJS store as JSON, {"totalCount":n,"records":[{...},...]}.
 */
package com.talrarex.util.json.extjs.gson;

import com.google.gson.GsonBuilder;
import com.talrarex.util.json.extjs.objects.JsonStore;

public class GsonCustomUtils {

    public String getJsonForExtJsonStore(JsonStore store) {
        return new GsonBuilder().serializeNulls().create().toJson(store);
    }
}
