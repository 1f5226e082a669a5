/*
 * Reads a worker's service region into a WorkerRegion: ids, name, type and a region coordinate
 * string as trimmed strings, plus lon and lat converted to degrees.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.WorkerRegion;
import com.dormeno.client.utils.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerRegionParser implements Parser<WorkerRegion> {

    @Override
    public WorkerRegion parse(JSONObject jObject) throws GongliException {
        WorkerRegion obj = new WorkerRegion();
        try {
            obj.workerRegionId = CommUtil.trimNull(jObject
                    .getString("workerRegionId"));
            obj.regionId = CommUtil.trimNull(jObject.getString("regionId"));
            obj.regionName = CommUtil.trimNull(jObject.getString("regionName"));
            obj.regionType = CommUtil.trimNull(jObject.getString("regionType"));
            // Unlike in WorkerInfoParser, lon and lat are required here. 399042 becomes 39.9042,
            // and a missing value skips regionLonLat.
            obj.lon = jObject.getLong("lon") / 10000.0;
            obj.lat = jObject.getLong("lat") / 10000.0;
            obj.regionLonLat = CommUtil.trimNull(jObject.getString("regionLonLat"));
        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }

        return obj;
    }

}
