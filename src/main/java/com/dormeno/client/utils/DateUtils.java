/*
 * Every format goes through a new SimpleDateFormat with the China locale and the device's default
 * time zone, and parse reads back only the main format. The picker dialog builds its time from the
 * two pickers, rejects past door times to the minute, and passes the result to the listener in
 * both display and server forms.
 */
package com.dormeno.client.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dormeno.client.R;
import com.dormeno.client.view.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化和日期时间选择框。SimpleDateFormat不是线程安全的，所以每次调用都新建一个。
 */
public class DateUtils {

    /**
     * 界面上显示、存储的时间文本，parse按同一格式解析回来
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm";
    /**
     * There is no year, so parse cannot read this text back.
     */
    private static final String FORMAT2 = "MM-dd HH:mm";
    private static final String FORMAT5 = "yyyy-MM-dd";
    /**
     * Stops at minutes; the picker appends "00" for seconds to get the server's fourteen digits.
     */
    private static final String FORMAT9 = "yyyyMMddHHmm";

    public interface OnTimeDialogListener {
        /**
         * @param textTime  显示用的文本，dateFormat的格式，如"2015-03-08 09:30"
         * @param timeValue 提交给服务器的值，yyyyMMddHHmmss，秒为"00"
         */
        void onOk(String textTime, String timeValue);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * yyyy-MM-dd HH:mm
     */
    public static String dateFormat(Date date) {
        return format(FORMAT, date);
    }

    /**
     * 解析dateFormat得到的文本
     */
    public static Date parse(String str) throws ParseException {
        // The parser is lenient by default, so an impossible day such as February 30 rolls over
        // into March instead of throwing.
        return new SimpleDateFormat(FORMAT, Locale.CHINA).parse(str);
    }

    /**
     * MM-dd HH:mm，用于标题和通知
     */
    public static String dateFormat2(Date date) {
        return format(FORMAT2, date);
    }

    /**
     * yyyy-MM-dd，用于评价日期
     */
    public static String dateFormat5(Date date) {
        return format(FORMAT5, date);
    }

    /**
     * yyyyMMddHHmm，调用者再补上秒"00"
     */
    public static String dateFormat9(Date date) {
        return format(FORMAT9, date);
    }

    /**
     * 服务器给的时间是秒数，按dateFormat2显示
     */
    public static String dateFormatSecond(long seconds) {
        // Multiplied by 1000 to get the milliseconds Date expects; for example, 1,500 s becomes
        // 1,500,000 ms.
        return dateFormat2(new Date(seconds * 1000L));
    }

    /**
     * 弹出日期时间选择框（24小时制），初始为当前时间。确定后回调listener.onOk。
     * 
     * @param isDoorTime 上门时间为true：选了已经过去的时间时提示timeErrorTip，不回调；
     *                   工作时间（结算）为false，任何时间都可以。
     */
    public static void showDateTimePicker(final Context context,
            final OnTimeDialogListener listener, final boolean isDoorTime) {
        View view = LayoutInflater.from(context).inflate(R.layout.date_time, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        Calendar now = Calendar.getInstance();
        // Calendar months are 0-based, and DatePicker takes them 0-based too, so no adjustment is
        // needed.
        datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        // setCurrentHour takes 0 to 23, the same range as HOUR_OF_DAY.
        timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(now.get(Calendar.MINUTE));

        DialogUtils.showCustomViewDialog(context, R.string.app_name, R.string.confirm,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 让正在键盘输入的数字生效
                        datePicker.clearFocus();
                        timePicker.clearFocus();
                        Calendar c = Calendar.getInstance();
                        c.set(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute(), 0);
                        // Seconds and milliseconds are zeroed, so the chosen time is exactly the
                        // start of its minute.
                        c.set(Calendar.MILLISECOND, 0);

                        if (isDoorTime) {
                            // 只比较到分钟，选当前这一分钟可以
                            Calendar minute = Calendar.getInstance();
                            minute.set(Calendar.SECOND, 0);
                            minute.set(Calendar.MILLISECOND, 0);
                            // Example: at 09:30:45 the limit is 09:30:00. Choosing 09:30 is equal,
                            // not before, so it passes; choosing 09:29 is rejected.
                            if (c.before(minute)) {
                                CustomToast.makeText(context, R.string.timeErrorTip,
                                        Toast.LENGTH_SHORT).show();
                                // Rejected times never reach the listener; onOk is not called.
                                return;
                            }
                        }

                        Date date = c.getTime();
                        // The server value is dateFormat9's twelve digits plus "00", so choosing
                        // 09:30 gives a value ending in "093000".
                        listener.onOk(dateFormat(date), dateFormat9(date) + "00");
                    }
                }, R.string.cancel, view);
    }
}
