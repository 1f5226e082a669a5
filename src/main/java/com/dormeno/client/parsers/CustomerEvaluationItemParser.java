/*
 * Turns one evaluation entry into a CustomerEvaluationItem: its text, the mobile number from the
 * nested "user" object, and a formatted date.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.CustomerEvaluationItem;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CustomerEvaluationItemParser
 * 
 */
public class CustomerEvaluationItemParser implements
        Parser<CustomerEvaluationItem> {

    @Override
    public CustomerEvaluationItem parse(JSONObject jObject)
            throws GongliException {
        CustomerEvaluationItem obj = new CustomerEvaluationItem();

        try {
            obj.itemDesc = CommUtil.trimNull(jObject.getString("content"));
            // userMobile comes from the nested "user" object.
            obj.userMobile = CommUtil.trimNull(jObject.getJSONObject("user")
                    .getString("mobile"));

            // addTime is read as epoch milliseconds, as new Date(long) expects. A value of 0 or
            // below leaves itemDate unset rather than formatting the epoch itself.
            long addTime = jObject.getLong("addTime");
            if (addTime > 0) {
                obj.itemDate = DateUtils.dateFormat5(new Date(addTime));
            }

        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }
        return obj;
    }

}
