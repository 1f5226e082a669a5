package com.dormeno.client.apn;

/*
 * 封装APN数据
 */
public class APN {
    /**
     * Filled by getAPNList as raw column strings; any may be null.
     */
    String mcc;         //位置信息
    String mnc;         //位置信息
    String apn;
    String id;
    String name;
    String type;

    // 代理服务器配置
    String proxy;       //代理服务器     可以为空
    String port;        //代理服务器端口 可以为空
    String current;     //当前模式信息   可以为空
}
