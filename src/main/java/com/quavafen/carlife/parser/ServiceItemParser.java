/*
 * Turns a JSON array of service entries into ServiceItemInfo objects, reading name, icon, value
 * and must_login from each object and keeping array order.
 */
package com.quavafen.carlife.parser;

import com.quavafen.carlife.bean.ServiceItemInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceItemParser {

    /**
     * One item per JSON object; entries that are not objects are skipped. A null array gives an
     * empty list. "value" may be a string or an object, whose text is kept.
     */
    public static ArrayList<ServiceItemInfo> parseServiceItems(JSONArray array) {
        ArrayList<ServiceItemInfo> items = new ArrayList<ServiceItemInfo>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    ServiceItemInfo item = new ServiceItemInfo();
                    // A missing key gives an empty string, so these fields are never null after
                    // parsing.
                    item.setName(json.optString("name"));
                    item.setIcon(json.optString("icon"));
                    item.setValue(json.optString("value"));
                    // A missing or unparseable must_login reads as false.
                    item.setMustLogin(json.optBoolean("must_login"));
                    items.add(item);
                }
            }
        }
        return items;
    }
}
