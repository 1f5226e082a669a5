/*
 * Reads a coupon's definition id and code from a JSON object into a CouponCode, trimming each
 * string.
 */
package com.dormeno.client.parsers;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.types.CouponCode;
import com.dormeno.client.utils.CommUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponCodeParser implements Parser<CouponCode> {

    @Override
    public CouponCode parse(JSONObject jObject) throws GongliException {
        CouponCode obj = new CouponCode();

        try {

            obj.couponDefineId = CommUtil.trimNull(jObject
                    .getString("couponDefineId"));
            obj.couponCode = CommUtil.trimNull(jObject.getString("code"));
            // value 面值
            obj.value = "10";
        } catch (JSONException jerr) {
            // JSON errors are printed and swallowed, so a missing key yields a partly filled
            // CouponCode instead of a thrown GongliException.
            jerr.printStackTrace();
        }
        return obj;
    }

}
