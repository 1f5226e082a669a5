/*
 * Maps a category JSON object to a Category that holds its integer id and its trimmed name.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.Category;
import com.dormeno.client.utils.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CategoryParser
 * 
 */
public class CategoryParser implements Parser<Category> {

    @Override
    public Category parse(JSONObject jObject) throws GongliException {
        Category obj = new Category();

        try {
            obj.catId = jObject.getInt("catId");
            obj.catName = CommUtil.trimNull(jObject.getString("catName"));
        } catch (JSONException jerr) {
            // If "catId" is absent, the name is not read either, and the caller still gets a
            // Category with default fields instead of an exception.
            jerr.printStackTrace();
        }
        return obj;
    }

}
