/*
 * Maps a raw APN name, ignoring case, to the canonical APNNet name it begins with, or to "" when
 * it is null, empty or matches no prefix.
 */
package com.dormeno.client.apn;

public class APNMatchTools {

    public static String matchAPN(String aPN) {
        String masterNet = "";
        if ("".equals(aPN) || aPN == null) {
            masterNet = "";
        } else {
            // Prefixes are tried in the order written and the first match wins; e.g. "Default_X"
            // lowercases to "default_x" and gives "default" only if no APNNet prefix matched
            // before.
            aPN = aPN.toLowerCase();
            if (aPN.startsWith(APNNet.CMNET)) {
                masterNet = APNNet.CMNET;
            } else if (aPN.startsWith(APNNet.CMWAP)) {
                masterNet = APNNet.CMWAP;
            } else if (aPN.startsWith(APNNet.GNET_3)) {
                masterNet = APNNet.GNET_3;
            } else if (aPN.startsWith(APNNet.GWAP_3)) {
                masterNet = APNNet.GWAP_3;
            } else if (aPN.startsWith(APNNet.UNINET)) {
                masterNet = APNNet.UNINET;
            } else if (aPN.startsWith(APNNet.UNIWAP)) {
                masterNet = APNNet.UNIWAP;
            } else if (aPN.startsWith(APNNet.CTNET)) {
                masterNet = APNNet.CTNET;
            } else if (aPN.startsWith(APNNet.CTWAP)) {
                masterNet = APNNet.CTWAP;
            } else if (aPN.startsWith("default")) {
                masterNet = "default";
            } else {
                masterNet = "";
            }
        }
        return masterNet;
    }
}
