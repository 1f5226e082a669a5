/*
 * Flattens one order object into an OrderItem. Ids and names come from the nested "category" and
 * "worker" objects and the address from "address"; settlement figures come from "statment" once
 * the status is non-zero. The worker is also parsed in full by WorkerInfoParser, and its category
 * list is searched for the salary unit of the order's category. Any JSON error stops filling at
 * that point, and the partly built item is returned.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.utils.CommUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OrderItemParser
 * 
 */
public class OrderItemParser implements Parser<OrderItem> {

    @Override
    public OrderItem parse(JSONObject jObject) throws GongliException {
        OrderItem obj = new OrderItem();
        try {
            obj.orderId = CommUtil.trimNull(jObject.getString("orderId"));
            // catId is kept as a string so it can be compared with the string catIds in the
            // worker's categories below. It must be set before that loop.
            obj.catId = CommUtil.trimNull(jObject.getJSONObject("category")
                    .getString("catId"));
            obj.itemServiceTypeDesc = CommUtil.trimNull(jObject
                    .getJSONObject("category").getString("catName"));
            obj.workerId = CommUtil.trimNull(jObject.getJSONObject("worker")
                    .getString("workerId"));
            obj.itemWorker = CommUtil.trimNull(jObject.getJSONObject("worker")
                    .getString("workerName"));
            obj.itemPhone = CommUtil.trimNull(jObject.getJSONObject("worker")
                    .getString("mobile"));
            obj.itemPayType = "1";
            // couponCode is optional; without the key the field keeps its default.
            if (jObject.has("couponCode")) {
                obj.couponCode = CommUtil.trimNull(jObject
                        .getString("couponCode"));
            }
            obj.orderStatus = jObject.getInt("orderStatus");
            obj.itemAddr = CommUtil.trimNull(jObject.getJSONObject("address")
                    .getString("addressDetail"));
            obj.itemAgreedPrice = CommUtil.trimNull(jObject
                    .getString("agreedSalary"));
            obj.serviceDateStr = CommUtil.trimNull(jObject
                    .getString("serviceDate"));
            // A new WorkerInfoParser has an empty workerStr, so it reads the "worker" object
            // directly.
            obj.worker = new WorkerInfoParser().parse(jObject
                    .getJSONObject("worker"));

            // Example: order catId "3" with workerCategories [{catId "1"}, {catId "3", salaryUnit
            // "2"}] gives itemSalaryUnitId "2". If no entry matches, the field keeps its default;
            // only a missing list yields "1".
            if (jObject.getJSONObject("worker").has("workerCategories")) {
                JSONArray list = jObject.getJSONObject("worker").getJSONArray(
                        "workerCategories");
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("catId")
                            .equals(obj.catId)) {
                        obj.itemSalaryUnitId = list.getJSONObject(i).getString(
                                "salaryUnit");
                        break;
                    }
                }
            } else {
                obj.itemSalaryUnitId = "1";
            }

            // Status 0 leaves the three settlement fields untouched. Any other status fills them
            // from "statment", or resets them to 0 and null when that object is absent.
            if (obj.orderStatus != 0) {
                if (jObject.has("statment")) {

                    JSONObject statment = jObject.getJSONObject("statment");
                    int salary = statment.getInt("salary");
                    int salaryUnit = statment.getInt("salaryUnit");
                    obj.itemTotalConsumption = salary;

                    obj.itemWorkBeginTime = CommUtil.trimNull(jObject
                            .getJSONObject("statment").getString("startTimeStr"));
                    obj.itemWorkEndTime = CommUtil.trimNull(jObject
                            .getJSONObject("statment").getString("endTimeStr"));

                } else {
                    obj.itemTotalConsumption = 0;
                    obj.itemWorkBeginTime = null;
                    obj.itemWorkEndTime = null;
                }

            }

        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }

        return obj;
    }

}
