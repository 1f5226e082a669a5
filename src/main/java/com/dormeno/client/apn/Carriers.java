package com.dormeno.client.apn;

import android.net.Uri;

/*
 * 系统APN表（telephony carriers）的地址
 */
public final class Carriers {
    /**
     * 全部APN
     */
    public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");

    /**
     * 当前首选的APN
     */
    public static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
}
