/*
 * Foreground countdown for an exam the user has left: a started service reads the exam id and name
 * from the intent, then for 15 seconds updates one notification each second with the seconds left.
 * When the countdown runs out it writes "MALPRACTICE" under the exam id plus "status" and posts a
 * final notice. Destroying the service before then cancels the timer, so the status is never
 * written, and removes the notification. The exam id doubles as the notification id, so it must
 * parse as an int.
 */
package com.ralroro.thepariksitcentral.TestsFragment;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ralroro.thepariksitcentral.R;

public class NotifyExamMinimised extends Service {
    String examid;
    CountDownTimer countDown;
    NotificationManager mNotificationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing extras bundle would throw here; the service expects "eid" and "ename" on every
        // start.
        Bundle bundle = intent.getExtras();
        examid = bundle.getString("eid");
        String examname = bundle.getString("ename");

        // A 15 000 ms window that ticks every 1000 ms.
        Long MILLIS = (long) 15000;

        countDown = new CountDownTimer(MILLIS, 1000) {
            public void onTick(long millisUntilFinished) {
                // Rounding to whole seconds: 14 987 ms left shows as 15.
                Integer secondsLeft = (int) Math.round((millisUntilFinished / 1000.0));
                showNotification(examname, "You have " + secondsLeft + " seconds window to return back the exam", examid);
            }

            public void onFinish() {
                // The status is written before the final notice, which replaces the countdown
                // notification under the same id.
                submittheexam();
                showNotification(examname, "The exam have been submitted because of inappropriate action", examid);
            }
        }.start();

        // START_REDELIVER_INTENT lets the system restart the service after it is killed and gives
        // it this intent again, so the restart still has the exam's extras.
        return START_REDELIVER_INTENT;
    }

    private void submittheexam() {
        SharedPreferences examPrefs;
        SharedPreferences.Editor examEditor;
        examPrefs = getSharedPreferences("RalroroExamManagement", MODE_PRIVATE);
        examEditor = examPrefs.edit();
        // The same key ExamSubmitManager sets to "complete"; apply writes it in the background.
        examEditor.putString(examid + "status", "MALPRACTICE");
        examEditor.apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mNotificationManager is set only in showNotification, so it is still null if the service
        // is destroyed before the first tick; there is then no notification to cancel.
        if (mNotificationManager != null)
            mNotificationManager.cancel(Integer.parseInt(examid));
        // Without this cancel, onFinish could still fire after the service has stopped and write
        // the status.
        countDown.cancel();

    }

    void showNotification(String examName, String message, String examId) {

        // Creating a channel that already exists with the same id adds no duplicate, so calling
        // this on every tick is harmless.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id),"RALRORO",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.setDescription("RALRORO");
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // setSmallIcon is called twice, and the later call, the logo, is the one that takes
        // effect.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(examName)
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.logo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


        // Integer.parseInt throws NumberFormatException for a non-numeric exam id, and the
        // repeated id makes each update replace the last.
        mNotificationManager.notify(Integer.parseInt(examId), notificationBuilder.build());
    }

}
