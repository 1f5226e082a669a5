/*
 * Builds a WorkerInfo profile from a worker object: identity, contact and personal fields, rating,
 * coordinates, and two nested lists, service categories and certificates, each parsed through a
 * GroupParser. Setting workerStr first makes parse step into a named child object. OrderItemParser
 * and ServiceResponseParser leave it empty and pass in the object to read directly.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.WorkerInfo;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WorkerInfoParser
 * 
 */
public class WorkerInfoParser implements Parser<WorkerInfo> {

    // 专门用于处理返回的对象名
    public String workerStr = "";

    @Override
    public WorkerInfo parse(JSONObject jObject) throws GongliException {
        WorkerInfo obj = new WorkerInfo();

        try {
            // Example: with workerStr "worker", {"worker":{...}} is unwrapped before any field is
            // read. A missing child jumps straight to the catch.
            if (!workerStr.equals(""))
                jObject = jObject.getJSONObject(workerStr);
            obj.workerId = CommUtil.trimNull(jObject.getString("workerId"));
            obj.workerName = CommUtil.trimNull(jObject.getString("workerName"));

            if (jObject.has("mobile")) {
                String tempMobile = jObject.getString("mobile");
                obj.mobile = tempMobile == null ? "" : CommUtil.trimNull(tempMobile);
            }
            // Only 0 maps to "女"; any other value, including unexpected codes, gives "男".
            obj.sex = jObject.getInt("sex") == 0 ? "女" : "男";

            obj.age = jObject.getInt("age");

            obj.education = Constants.degreeDic.get(jObject.getInt("degree"));
            
            obj.nativePlaceName = CommUtil.trimNull(jObject
                    .getString("nativePlaceName"));

        	if (jObject.has("experience"))
        		obj.experience = CommUtil.trimNull(jObject
                            .getString("experience"));
            else
            	obj.experience ="0";    
            obj.specialty = CommUtil
                    .trimNull(jObject.getString("specialty"));

            if (jObject.has("headshot")) {
                String tempHeadshot = jObject.getString("headshot");
                obj.headshot = tempHeadshot == null ? "" : CommUtil.trimNull(tempHeadshot);
            }
            
            if (jObject.has("score")) {
                String tempStr = CommUtil.trimNull(jObject
                        .getString("score"));
                // The score arrives as a string that may be empty. "4.7" becomes 4 because
                // intValue truncates.
                obj.score =tempStr.equals("") ? 0 : new Double(tempStr).intValue();
            }else{
            	obj.score =0;
            }
            
            // 坐标以万分之一度为单位传输
            if(jObject.has("lon")){
            	// Example: 1163975 ten-thousandths of a degree becomes 116.3975. An absent lon or
            	// lat keeps its default.
            	obj.lon =jObject.getLong("lon")/10000.0;
            }
            if(jObject.has("lat")){
            	obj.lat =jObject.getLong("lat")/10000.0;
            }
            // Both lists come from arrays inside this same object, and a missing array yields an
            // empty Group.
            obj.serviceItems = new GroupParser(
                    new ServiceItemParser(), "workerCategories").parse(jObject);

            obj.workerCertifications = new GroupParser(
                    new WorkerCertificationParser(), "workerCertifications")
                    .parse(jObject);

        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }
        return obj;
    }

}
