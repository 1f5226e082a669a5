/*
 * Lowercase APN names for China Mobile, China Unicom and China Telecom, kept as plain string
 * constants so a lowercased APN name can be matched with equals.
 */
package com.dormeno.client.apn;

/*
 * 国内运营商的APN名称，全部小写，供APNMatchTools比较
 */
public class APNNet {
    /**
     * 中国移动
     */
    public static final String CMNET = "cmnet";
    public static final String CMWAP = "cmwap";

    /**
     * 中国联通
     */
    public static final String GNET_3 = "3gnet";
    /**
     * Java identifiers cannot start with a digit, so the 3G names are kept as GNET_3 and GWAP_3.
     */
    public static final String GWAP_3 = "3gwap";
    public static final String UNINET = "uninet";
    public static final String UNIWAP = "uniwap";

    /**
     * 中国电信
     */
    public static final String CTNET = "ctnet";
    public static final String CTWAP = "ctwap";
}
