/*
 * Builds an AllWorkerInfo from a response object by reading the worker count, then handing the
 * "workers" array to a GroupParser that applies WorkerInfoParser to each entry.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.AllWorkerInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AllWorkerInfoParser
 * 
 */
public class AllWorkerInfoParser implements Parser<AllWorkerInfo> {

    @Override
    public AllWorkerInfo parse(JSONObject jObject) throws GongliException {
        AllWorkerInfo obj = new AllWorkerInfo();

        try {
            // A missing or non-integer "workerCount" jumps to the catch, so the worker list is
            // then never parsed.
            obj.workerCount = jObject.getInt("workerCount");
            obj.workerInfos = new GroupParser(new WorkerInfoParser(), "workers")
                    .parse(jObject);
        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }
        return obj;
    }

}
