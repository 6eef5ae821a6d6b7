/*
 * Static helpers for a host Activity: local notification alarms, country lookup and vibration.
 * Instantiate must run before any instance method, because every method reaches system services
 * through the stored activity. SetLocalNotification schedules a broadcast with the action
 * "LocalNotiReceiver" and request code id + 3897. CancelNotification rebuilds that same action and
 * code so that it matches the PendingIntent and cancels it.
 */
package com.selvodex.dygame_plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DYG_Plugin_Class
{


    /**
     * This is shared by all instances and stays null until Instantiate runs, so earlier calls
     * would throw NullPointerException.
     */
    private static Activity m_activity;

    public static void Instantiate(Activity actv) // 이후 호출에서 사용할 액티비티를 저장한다.
    {
        m_activity = actv;
    }


    public void CancelNotification(int id)
    {
        Context context = m_activity;
        AlarmManager alarm_manager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The extras are left out here because intent matching ignores extras, so the action and
        // request code alone identify the scheduled alarm. For example, id 5 maps to code 3902.
        Intent intent = new Intent("LocalNotiReceiver");
        // 알림 id에 대응하는 요청 코드
        final int _id = id + 3897;

        PendingIntent sender=PendingIntent.getBroadcast(
                context, _id, intent, PendingIntent.FLAG_IMMUTABLE);

        alarm_manager.cancel(sender);
        // This also cancels the PendingIntent itself, so it can no longer be sent.
        sender.cancel();

    }

    public String Get_Country()
    {
        String _country;

        try {
            TelephonyManager mgr = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
            _country = mgr.getNetworkCountryIso();

            Log.v("Android_Native", "_country = " + _country );
        }catch(Exception ex){

            // If the telephony lookup throws, the country comes from the device configuration's
            // locale instead.
            Log.v("Android_Native", "Get_Country_Exception = " + ex );

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                // API 24 and later keep a locale list, and only its first entry is used.
                _country = m_activity.getResources().getConfiguration().getLocales().get(0).getCountry();
            }else{
                _country = m_activity.getResources().getConfiguration().locale.getCountry();
            }

        }

        return _country;

    }

    public void SetLocalNotification(int id, long delaytime_msec,String strTitle, String strMessage, String strTicker, long time_interval)
    {
        Context context = m_activity;

        // 알림 id에 대응하는 요청 코드
        final int _id = id + 3897;
        //// 알람매니저 설정 ////
        AlarmManager alarm_manager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        /// 인텐트 설정 ///
        Intent intent = new Intent("LocalNotiReceiver");


        intent.putExtra("TikerMsg",strTicker);
        intent.putExtra("Title",strTitle);
        intent.putExtra("Msg",strMessage);
        // The stored id is the offset request code, not the caller's id.
        intent.putExtra("id", _id);

        // An interval of 1 or less schedules a single alarm. For example, a delay of 60000 with an
        // interval of 3600000 fires after one minute and then every hour.
        if( time_interval > 1 ){
            alarm_manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+delaytime_msec, time_interval, PendingIntent.getBroadcast(context, _id, intent, PendingIntent.FLAG_IMMUTABLE));
        }else{
            // Scheduling with an equal PendingIntent replaces any earlier alarm that has the same
            // id.
            alarm_manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaytime_msec, PendingIntent.getBroadcast(context, _id, intent, PendingIntent.FLAG_IMMUTABLE));
        }
    }


    public void vibrator_Start(long paramTime)
    {
        Vibrator vibrator = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Older APIs take only a duration in ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // API 26 and later need a VibrationEffect, so a one-shot effect at default amplitude
            // is used.
            vibrator.vibrate(VibrationEffect.createOneShot(paramTime, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else
        {
            vibrator.vibrate(paramTime);
        }
    }
}
