/*
 * Collects the elements of one named JSON array into a Group by running a supplied item parser on
 * each element, so that other parsers can build lists of typed items.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.BaseType;
import com.dormeno.client.types.Group;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GroupParser can parse a group which is composited by items parsed by the
 * sub parser, the items must extend BaseType
 * 
 */
public class GroupParser implements Parser<Group> {

    private Parser<? extends BaseType> mSubParser; // 子解析器，用以解析子JSONObject
    private String name; // 组对象名

    public GroupParser(Parser<? extends BaseType> subParser, String name) {
        mSubParser = subParser;
        this.name = name;
    }

    @Override
    public Group parse(JSONObject jObject) throws GongliException {
        Group<BaseType> group = new Group<>();
        try {
            // getJSONArray throws JSONException when the key is absent or is not an array, so a
            // missing list gives an empty Group. A non-object element stops the loop and returns
            // the items added before it.
            JSONArray jArray = jObject.getJSONArray(name);

            if (jArray != null) {
                int size = jArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jSubObject = jArray.getJSONObject(i);
                    // A GongliException from the item parser is not caught here and reaches the
                    // caller.
                    BaseType item = mSubParser.parse(jSubObject);
                    group.add(item);
                }
            }
        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }
        return group;
    }

}
