/*
 * Hosts the main screen inside a SlidingMenu and owns the repeating alarm that runs
 * RespondService. Its public methods are the hooks its fragments call to control the menu, reload
 * the near list by category, post or clear notifications and stop the alarm. The alarm runs only
 * while no RespondFragment is polling: onCreate and a finishing onDestroy set it, and
 * RespondFragment cancels it through cancelInterval.
 */
package com.dormeno.client.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.dormeno.client.R;
import com.dormeno.client.RespondService;
import com.dormeno.client.app.fragment.CatagoryListFragment;
import com.dormeno.client.app.fragment.MainFragment;
import com.dormeno.client.types.Category;
import com.dormeno.client.utils.DialogUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面：内容是MainFragment（五个标签），左侧滑出的菜单是服务类别列表CatagoryListFragment。
 * The manifest makes it singleTask, so a later start (login, worker page, placed order,
 * notification) reaches onNewIntent, and MainFragment reads the newest intent on resume.
 */
public class MainActivity extends BaseActivity {
    /** RespondService runs every 3 minutes, the same period RespondFragment polls with. */
    private static final int TIME_FREQUENCY = 1000 * 60 * 3;

    /**
     * Fixed tags let refreshCatagoryData find MainFragment after the activity is recreated, when
     * the instance built in onCreate no longer exists.
     */
    private static final String TAG_MAIN = "mainFragment";

    private static final String TAG_MENU = "catagoryFragment";

    /**
     * Taken from the layout in onCreate; every other method here uses it, so none of them may run
     * before onCreate.
     */
    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slidingmenumain);
        slidingMenu = (SlidingMenu) findViewById(R.id.slidingmenumain);
        // After a restart the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            // commit only schedules the transaction, so right after onCreate findFragmentByTag can
            // still return null, and refreshCatagoryData checks for that.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new MainFragment(), TAG_MAIN)
                    .replace(R.id.menu_frame, new CatagoryListFragment(), TAG_MENU)
                    .commit();
            // Nothing polls for responses until RespondFragment is created, and that cancels
            // this schedule in its onCreate.
            startInterval();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first launch intent, and
        // MainFragment would act on old extras when it resumes.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // MainFragment and RespondFragment have acted on them by now: a return keeps the user's tab.
        getIntent().removeExtra("from");
        getIntent().removeExtra("noti");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // RespondFragment's timer ends with this screen, so the service checks again once the app
        // is closed. A restart for a configuration change keeps the fragment and its timer.
        if (isFinishing()) {
            startInterval();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first. Only when the menu is closed does it ask to exit, and
        // finish runs only from the dialog's confirm button.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return;
        }
        DialogUtils.showExitConfirmDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void toggle() {
        // Opens the menu when it is closed and closes it when it is open.
        slidingMenu.toggle();
    }

    /**
     * Called by the menu when a category is picked: the near list is reloaded and the menu closes.
     */
    public void refreshCatagoryData(Category category) {
        MainFragment mainFragment = (MainFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_MAIN);
        if (mainFragment != null) {
            mainFragment.refreshCatagoryData(category);
        }
        // The menu closes even when MainFragment is not found, so picking a category always
        // returns to the content.
        slidingMenu.showContent();
    }

    /**
     * Posts the notification RespondService posts; a tap opens this screen on that request. It
     * may be called from RespondFragment's timer thread.
     */
    public void sendNoti(String title, int id, String requestId) {
        RespondService.sendNoti(this, getNotificationManager(), title, id, requestId);
    }

    public void cancelNoti(int id) {
        // Pass the same id that was given to sendNoti; cancelling an id with no notification does
        // nothing.
        getNotificationManager().cancel(id);
    }

    /**
     * Stops the repeating RespondService run; RespondFragment polls by itself instead.
     */
    public void cancelInterval() {
        // The alarm is matched by an equal PendingIntent, so this works only because
        // getRespondServiceIntent always builds the same service intent with request code 0.
        getAlarmManager().cancel(getRespondServiceIntent());
    }

    /**
     * Runs RespondService every TIME_FREQUENCY, first after one period. Setting it again replaces
     * the schedule, because the PendingIntent is the same.
     */
    private void startInterval() {
        // ELAPSED_REALTIME does not wake the device, so a run that falls due while it sleeps waits
        // until it wakes. Example: set at elapsed 10,000 ms, the first run comes at 190,000 ms and
        // then every 180,000 ms.
        getAlarmManager().setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TIME_FREQUENCY, TIME_FREQUENCY,
                getRespondServiceIntent());
    }

    private PendingIntent getRespondServiceIntent() {
        Intent intent = new Intent(this, RespondService.class);
        // With the same intent and request code 0, every call returns a matching PendingIntent,
        // which is what lets setRepeating replace the schedule and cancel remove it.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
