/*
 * Reads one certificate entry into a WorkerCertification with its integer type and trimmed name.
 * WorkerInfoParser uses it for each element of "workerCertifications".
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.WorkerCertification;
import com.dormeno.client.utils.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WorkerCertificationParser
 * 
 */
public class WorkerCertificationParser implements Parser<WorkerCertification> {

    @Override
    public WorkerCertification parse(JSONObject jObject) throws GongliException {
        WorkerCertification obj = new WorkerCertification();
        try {
            // A missing or non-integer certType leaves certName unread, and the partly filled
            // object is still returned.
            obj.certType = jObject.getInt("certType");
            obj.certName = CommUtil.trimNull(jObject.getString("certName"));
        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }

        return obj;
    }

}
