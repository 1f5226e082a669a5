/*
 * Parses a posted service request into a ShoutInfo: request and address ids, category id and name,
 * requested service time, optional description, creation time and a worker count.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.ShoutInfo;
import com.dormeno.client.utils.CommUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShoutInfoParser
 * 
 */
public class ShoutInfoParser implements Parser<ShoutInfo> {

    @Override
    public ShoutInfo parse(JSONObject jObject) throws GongliException {
        ShoutInfo obj = new ShoutInfo();

        try {
        	obj.requestId = CommUtil.trimNull(jObject.getString("requestId"));
            obj.serviceType = jObject.getInt("catId");
            obj.serviceName = CommUtil.trimNull(jObject.getString("catName"));
            // serviceDate is kept as the raw long, while addTime below becomes a Date read as
            // epoch milliseconds.
            obj.serviceTime = jObject.getLong("serviceDate");
            if (jObject.has("description"))
                obj.otherRequired = CommUtil.trimNull(jObject.getString("description"));

            obj.addressId = CommUtil.trimNull(jObject.getString("addressId"));
            obj.serviceAddr = CommUtil.trimNull(jObject
                    .getString("addressDetail"));
            obj.logdate = new Date(jObject.getLong("addTime"));
            // workerCount is optional and stored as a string, and an absent key means "0". An
            // absent description, by contrast, just leaves otherRequired at its default.
            if(jObject.has("workerCount"))
            	obj.workerCount = CommUtil.trimNull(jObject.getString("workerCount"));
            else
            	obj.workerCount = "0";

        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }
        return obj;
    }

}
