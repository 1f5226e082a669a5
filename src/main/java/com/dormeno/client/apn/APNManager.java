/*
 * Reads and rewrites the device's APN table through a ContentResolver. It uses
 * Carriers.CONTENT_URI for all rows and Carriers.PREFERRED_APN_URI for the preferred entry.
 * getAPNList is the base query, and most other methods re-run it and scan the rows, comparing the
 * preferred id with each APN's _id as text. closeAPN and openAPN form a pair: one appends a fixed
 * suffix to every apn and type value, and the other strips it. A separate reflective path turns
 * mobile data on or off through the telephony service.
 */
package com.dormeno.client.apn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;

/*
 * APN管理器，通过ContentProvider对系统数据库进行操作
 */
public class APNManager {
    private Context context;
    /**
     * Columns read by getAPNList; every name looked up there must be listed here, since
     * getColumnIndex returns -1 for a column left out of the projection.
     */
    private String[] projection = new String[]{
            "name",
            "_id",
            "apn",
            "type",
            "mcc",
            "mnc",
            "current",
            "proxy",
            "port"
    };

    public APNManager(Context context) {
        this.context = context;
    }

    /*
     * 取得当前手机所有APN信息
     * @return List<APN>
     */
    public List<APN> getAPNList() {
        ContentResolver resolver = context.getContentResolver();
        // A null cursor leaves the returned list empty rather than failing, so callers always get
        // a list.
        Cursor cursor = resolver.query(Carriers.CONTENT_URI, projection, null, null, null);
        ArrayList<APN> apnList = new ArrayList<APN>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                APN temp = new APN();
                temp.current = cursor.getString(cursor.getColumnIndex("current"));
                temp.name = cursor.getString(cursor.getColumnIndex("name"));
                temp.id = cursor.getString(cursor.getColumnIndex("_id"));
                temp.apn = cursor.getString(cursor.getColumnIndex("apn"));
                temp.type = cursor.getString(cursor.getColumnIndex("type"));
                temp.mcc = cursor.getString(cursor.getColumnIndex("mcc"));
                temp.mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                temp.proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                temp.port = cursor.getString(cursor.getColumnIndex("port"));

                apnList.add(temp);
            }
            cursor.close();
        }
        return apnList;
    }

    /**
     * Maps each APN's _id to its name; if an id were repeated, the later row's name would win.
     */
    public Map<String, String> getAPNName() {
        HashMap<String, String> apnList = new HashMap<String, String>();
        List<APN> currentList = getAPNList();

        for (APN apn : currentList) {
            apnList.put(apn.id, apn.name);
        }
        return apnList;
    }

    /*
     * 打开APN，原理为将数据库内的APN值还原为标准名称
     */
    public void openAPN() {
        List<APN> currentList = getAPNList();

        ContentResolver resolver = context.getContentResolver();
        for (APN apn : currentList) {
            ContentValues values = new ContentValues();
            // Dropping the suffix closeAPN appended gives back each value as it was, whether or
            // not it is a known name.
            values.put("apn", withoutSuffix(apn.apn));
            values.put("type", withoutSuffix(apn.type));
            // Rewrites one row per APN, matched by its _id; a null apn or type is written back as
            // an empty string by withoutSuffix.
            resolver.update(Carriers.CONTENT_URI, values, "_id=?", new String[]{apn.id});
        }
    }

    /*
     * 关闭APN，原理为在数据库内的APN值后追加后缀使其失效
     */
    public void closeAPN() {
        List<APN> currentList = getAPNList();
        ContentResolver resolver = context.getContentResolver();
        for (APN apn : currentList) {
            ContentValues values = new ContentValues();
            // The suffix goes onto the value without an earlier suffix, so closing twice still
            // leaves only one suffix.
            values.put("apn", withoutSuffix(apn.apn) + "sohuting");
            values.put("type", withoutSuffix(apn.type) + "sohuting");
            resolver.update(Carriers.CONTENT_URI, values, "_id=?", new String[]{apn.id});
        }
    }

    /**
     * The value without the suffix closeAPN appends; null gives "".
     */
    private static String withoutSuffix(String value) {
        if (value == null) {
            return "";
        }
        // Strips exactly one trailing copy, so a value ending in the suffix twice keeps one copy.
        return value.endsWith("sohuting") ? value.substring(0, value.length() - "sohuting".length()) : value;
    }

    public long getCurrentApnInUse() {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Carriers.PREFERRED_APN_URI, new String[]{"_id"}, null, null, null);
        // 0xFFFF (65535) is returned when the query gives no cursor or no row; callers compare ids
        // as text, so it matches only an APN whose _id is "65535".
        long ret = 0xFFFF;

        if (c != null) {
            if (c.moveToFirst()) {
                // Column 0 is _id, the only column requested.
                ret = c.getLong(0);
            }
            c.close();
        }

        return ret;
    }

    public void setCurrentApnInUse(long id) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        // Writing apn_id to the preferred-APN URI selects the preferred row; no selection is
        // passed, so the update applies to whatever the provider holds at that URI.
        values.put("apn_id", id);
        resolver.update(Carriers.PREFERRED_APN_URI, values, null, null);
    }

    public HttpHost getProxy() {
        HttpHost currentProxy = null;
        try {
            long id = getCurrentApnInUse();
            List<APN> currentList = getAPNList();
            for (APN apn : currentList) {
                // The id is compared as text, e.g. preferred id 3 matches _id "3". The loop does
                // not break, so the last matching row wins. A non-numeric port throws inside the
                // try, and the method then returns the proxy found so far, or null if none was
                // found.
                if (apn.id.equals(id + "")
                        && apn.proxy != null && apn.proxy.trim().length() > 0
                        && apn.port != null && apn.port.trim().length() > 0) {
                    currentProxy = new HttpHost(apn.proxy, Integer.valueOf(apn.port));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentProxy;
    }

    public String getApnIdByApn(String aPN) {
        String curapnid = "";
        List<APN> currentList = getAPNList();
        for (APN apn : currentList) {
            // The APN name matches ignoring case, but a row counts only if it is marked current
            // "1" or its mnc is "03" or "01". The first such row wins, and "" means no row
            // matched.
            if (apn.apn != null && apn.apn.equalsIgnoreCase(aPN)) {
                if ((apn.current != null && apn.current.equals("1")) || "03".equals(apn.mnc) || "01".equals(apn.mnc)) {
                    curapnid = apn.id;
                    break;
                }
            }
        }
        return curapnid;
    }

    public String getProxyHostPort() {
        String ret = "";
        long id = getCurrentApnInUse();
        List<APN> currentList = getAPNList();
        for (APN apn : currentList) {
            if (apn.id.equals(id + "")
                    && apn.proxy != null && apn.proxy.trim().length() > 0
                    && apn.port != null && apn.port.trim().length() > 0) {
                // Integer.valueOf normalises the port, e.g. proxy p with port "0080" gives "p:80";
                // the result stays "" when the preferred APN lacks a proxy or port.
                ret = apn.proxy + ":" + Integer.valueOf(apn.port);
            }
        }
        return ret;
    }

    public String getCurrentApnNameInUse() {
        Map<String, String> namemap = getAPNName();
        long id = getCurrentApnInUse();
        // Null when no row has the preferred id as its _id, as with the 65535 default unless such
        // a row exists.
        String curapnname = namemap.get(id + "");
        return curapnname;
    }

    /**
     * 获取系统设置里面当前使用的APN
     */
    public String getCurrentAPNFromSetting() {
        ContentResolver resolver = context.getContentResolver();
        // The preferred row is read for its _id; its apn column is only logged and is then
        // replaced by the value from the full-table lookup.
        Cursor cursor = resolver.query(Carriers.PREFERRED_APN_URI, null, null, null, null);
        String apnId = null;
        String apn = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                apnId = cursor.getString(cursor.getColumnIndex("_id"));
                apn = cursor.getString(cursor.getColumnIndex("apn"));
            }
            cursor.close();
        }

        Log.e("NetCheck getCurrentAPNFromSetting", "curApnId:" + apnId + " apnName1:" + apn);

        if (apnId != null) {
            // Looks the id up in the full table; the result is null if that row is missing or if
            // either query returns no cursor.
            cursor = resolver.query(Carriers.CONTENT_URI, null, " _id = ?", new String[]{apnId}, null);
            if (cursor != null) {
                apn = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("apn")) : null;
                cursor.close();
                return apn;
            }
        }
        return null;
    }

    public void updateCurrentAPN(String apn) {
        ContentResolver resolver = context.getContentResolver();
        // Takes the _id of the first row with this apn that is flagged current = 1; nothing is
        // written when no row matches.
        Cursor cursor = resolver.query(Carriers.CONTENT_URI, null, " apn = ? and current = 1", new String[]{apn}, null);
        String apnId = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                apnId = cursor.getString(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        Log.e("NetCheck updateCurrentAPN", "apnId:" + apnId);

        if (apnId != null) {
            ContentValues updateValues = new ContentValues();
            // apn_id is put as the string _id read above, whereas setCurrentApnInUse puts a long.
            updateValues.put("apn_id", apnId);
            resolver.update(Carriers.PREFERRED_APN_URI, updateValues, null, null);
        }
    }

    public int getCurrentApnType() {
        int ret = 0;
        long id = getCurrentApnInUse();
        List<APN> currentList = getAPNList();
        for (APN apn : currentList) {
            // Returns 1 or 2 when the preferred APN's proxy equals one of the two listed
            // addresses, ignoring case. Otherwise it returns 0, including when no row matches or
            // the proxy is null.
            if (apn.id.equals(id + "")
                    && apn.proxy != null) {
                if (apn.proxy.equalsIgnoreCase("10.0.0.172")) {
                    ret = 1;
                } else if (apn.proxy.equalsIgnoreCase("10.0.0.200")) {
                    ret = 2;
                }
            }
        }
        return ret;
    }

    /**
     * 通过反射开启或关闭移动数据连接
     */
    public boolean setMobileDataEnabled(boolean enable) {
        // Calls the hidden getITelephony on TelephonyManager, then enableDataConnectivity or
        // disableDataConnectivity on the object it returns. Any failure along the way, such as a
        // method missing on the running platform, is caught and reported as false.
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Method setDataEnabled;
        try {
            setDataEnabled = telephonyService.getClass().getDeclaredMethod("getITelephony");
            setDataEnabled.setAccessible(true);
            Object telephonyStub = setDataEnabled.invoke(telephonyService);
            setDataEnabled = telephonyStub.getClass().getMethod((enable ? "enable" : "disable") + "DataConnectivity");
            setDataEnabled.invoke(telephonyStub);
            // true means only that the reflective calls returned without throwing.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
