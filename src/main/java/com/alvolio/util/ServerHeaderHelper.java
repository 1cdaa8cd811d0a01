/*
 * Splits the members of a JSON object into two parallel arrays, keys and their string values,
 * where index i in both arrays belongs to the same member.
 */
package com.alvolio.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerHeaderHelper {

    public static class ServerHeaderLists {
        public final String[] headerKeyList;
        public final String[] headerValueList;

        ServerHeaderLists(String[] headerKeyList, String[] headerValueList){
            this.headerKeyList = headerKeyList;
            this.headerValueList = headerValueList;
        }
    }

    public static ServerHeaderLists getServerHeaderListsFromJsonObject(JSONObject headerJson) throws JSONException {
        String[] serverHeaderKeyList = new String[headerJson.length()];
        String[] serverHeaderValueList = new String[headerJson.length()];
        Iterator<String> keys = headerJson.keys();
        // The loop count comes from length(), so each key the iterator yields is taken once, in
        // the object's own iteration order; an empty object gives two empty arrays.
        for(int iKey = 0; iKey < serverHeaderKeyList.length; iKey++) {
            String key = keys.next();
            serverHeaderKeyList[iKey] = key;
            serverHeaderValueList[iKey] = headerJson.getString(key);
        }

        return new ServerHeaderLists(serverHeaderKeyList, serverHeaderValueList);
    }


}
