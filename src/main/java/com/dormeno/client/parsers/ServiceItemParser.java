/*
 * Builds a ServiceItem from a worker category object and composes a display price from its salary
 * range and unit name.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.ServiceItem;
import com.dormeno.client.utils.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceItemParser implements Parser<ServiceItem> {
    // 用于显示服务项目价格
    private static final String priceDesc1 = "%1$s元/小时，%2$s小时起价。";
    private static final String priceDesc2 = "%1$s元/月及以上。";

    @Override
    public ServiceItem parse(JSONObject jObject) throws GongliException {
        ServiceItem obj = new ServiceItem();
        try {
            obj.catId = jObject.getInt("catId");
            obj.catName = CommUtil.trimNull(jObject.getString("catName"));
            obj.salaryMin = CommUtil.trimNull(jObject.getString("salaryMin"));

            // salaryMax is optional. An empty string means no upper bound, so the price then shows
            // only the minimum.
            if (jObject.has("salaryMax"))
                obj.salaryMax = CommUtil.trimNull(jObject.getString("salaryMax"));
            else
                obj.salaryMax = "";
            obj.salaryUnit = CommUtil.trimNull(jObject
                    .getString("salaryUnitName"));

            String price = obj.salaryMin;
            if (!obj.salaryMax.equals("")) {
                price += "-" + obj.salaryMax;
            }
            // Example: salaryMin "20", salaryMax "30" and unit "小时" give "20-30元/小时，2小时起价。". A
            // salaryMax of "0" gives "面议" whatever the unit, and unit "天" with no maximum gives
            // "20元/天".
            if (obj.salaryMax.equals("0")) {
                //面议
            	obj.itemPriceDesc = "面议";
            } else {
	            if (obj.salaryUnit.equals("小时")) {
	                // The two-hour minimum is fixed here, not read from the JSON.
	                obj.itemPriceDesc = String.format(priceDesc1, price, "2");
	            } else if (obj.salaryUnit.equals("月")) {
	                obj.itemPriceDesc = String.format("%s元/月，1个月起价", price);
	            } else {
	                obj.itemPriceDesc = price + "元/" + obj.salaryUnit;
	            }
            }

        } catch (JSONException jerr) {
            jerr.printStackTrace();
        }
        return obj;
    }

}
