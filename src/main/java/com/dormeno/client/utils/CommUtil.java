/*
 * Static helpers that fall back instead of failing: device ids fall back to a fixed default, and
 * meta-data and unknown pay types fall back to "". Most of them reach resources and telephony
 * through Gongli7Application.getInstance, so the application must already exist when they are
 * called. The class also signs requests from a URL's query text and the stored salt, and builds
 * price text by category.
 */
package com.dormeno.client.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.db.PersonalPreference;

/**
 * 通用工具方法
 */
public class CommUtil {

    /**
     * 取不到设备号（没有电话功能、没有权限）时使用的号码
     */
    private static final String DEFAULT_DEVICE_ID = "000000000000000";

    // 价格说明：按小时计价的类别和按月计价的类别（见Constants.MONTHLY_CATEGORIES）
    private static final String priceDesc1 = "%1$s元/小时，%2$s小时起价。";
    private static final String priceDesc2 = "%1$s元/月及以上。";

    /**
     * null和JSON里的"null"都变成""，其余去掉首尾空白。
     */
    public static String trimNull(String str) {
        // Only the exact lowercase text counts as null. For example, " null " is not equal to
        // "null", so it is trimmed and returned as "null".
        if (str == null || str.equals("null")) {
            return "";
        }
        return str.trim();
    }

    /**
     * 设备号(IMEI)，取不到时返回DEFAULT_DEVICE_ID，从不返回null。
     */
    public static String getIEMI() {
        String id = null;
        try {
            // Only SecurityException is caught; any other runtime exception reaches the caller.
            id = Gongli7Application.getInstance().getTelephonyManager().getDeviceId();
        } catch (SecurityException e) {
            // 没有READ_PHONE_STATE权限
        }
        // An empty id is treated like null and also gives the default.
        return (id == null || id.length() == 0) ? DEFAULT_DEVICE_ID : id;
    }

    /**
     * SIM卡号(IMSI)，取不到时返回DEFAULT_DEVICE_ID，从不返回null。
     */
    public static String getIMSI() {
        String id = null;
        try {
            id = Gongli7Application.getInstance().getTelephonyManager().getSubscriberId();
        } catch (SecurityException e) {
            // 没有READ_PHONE_STATE权限
        }
        return (id == null || id.length() == 0) ? DEFAULT_DEVICE_ID : id;
    }

    /**
     * 读取AndroidManifest.xml中application下的meta-data，没有时返回""。
     */
    public static String getMetaData(String key) {
        Gongli7Application app = Gongli7Application.getInstance();
        try {
            // GET_META_DATA is required; without it, metaData is null.
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(
                    app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(key);
                if (value != null) {
                    // toString turns non-string entries into text, so a numeric meta-data value
                    // comes back as its decimal digits.
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure, the stack trace is printed and "", the same result as a missing key, is
            // returned.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 请求的时间戳（毫秒）
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 请求签名：URL中"?"之后的全部文本加上随机盐，再取32位MD5。url不能已带有sign参数。
     * timestamp已经包含在url里，这里不再单独使用。
     */
    public static String getRequestSign(String timestamp, String url, Context context) {
        String query = url.substring(url.indexOf('?') + 1);
        String salt = PersonalPreference.getInstance(context).getRandomSalt();
        // The query text is hashed exactly as it stands, so parameter order and encoding must
        // match what the server hashes.
        return MD5.hexdigest32(query + salt);
    }

    /**
     * 获取随机盐时的签名：设备号的32位MD5
     */
    public static String getRequestRandomSaltSign() {
        // When the IMEI cannot be read, the default id is hashed, so every such device sends the
        // same sign.
        return MD5.hexdigest32(getIEMI());
    }

    /**
     * 屏幕宽度（像素）
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 拨打电话。context应为Activity，否则需要FLAG_ACTIVITY_NEW_TASK。
     */
    public static void Dial(Context context, String number) {
        // ACTION_CALL places the call at once, without a dialer step, and needs the CALL_PHONE
        // permission.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    /**
     * Android 2.3 (API 9) 及以上
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * 支付方式：1和2有名称，其它返回""。
     */
    public static String getPayTypeStr(int payType) {
        Context context = Gongli7Application.getInstance();
        switch (payType) {
            case 1:
                return context.getString(R.string.payTypeStr1);
            case 2:
                return context.getString(R.string.payTypeStr2);
            default:
                return "";
        }
    }

    /**
     * 带单位的价格说明。按月计价的类别得到"3000元/月及以上。"，其余按小时，
     * 例如 ("30", "2") 得到"30元/小时，2小时起价。"。price为""时只剩单位说明。
     */
    public static String getPriceDesc(int catId, String price, String minimum) {
        // catId is boxed to Integer, so contains compares it with equals against the list's
        // Integers.
        if (Constants.MONTHLY_CATEGORIES.contains(catId)) {
            return String.format(priceDesc2, price);
        }
        // Both values are inserted as given, and a null argument prints as "null".
        return String.format(priceDesc1, price, minimum);
    }
}
