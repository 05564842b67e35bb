/*
 * Turns each incoming FCM message into an on-screen popup and a notification. onMessageReceived
 * reads the "title" and "text" keys from the data payload into a PushMsg and posts it to
 * mPushHandler. The handler starts PushActivity with those strings and then calls pushMsg, which
 * posts a notification whose tap opens LoadingActivity with push_start set to true.
 */
package jp.ixvito.vrmeplus;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.ixvito.vrmeplus.activity.LoadingActivity;
import jp.ixvito.vrmeplus.activity.PushActivity;

public class VRMEPlusFcmService extends FirebaseMessagingService {
    public class PushMsg {
        public String title = "";
        public String text = "";
    };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A missing key yields null, which replaces the "" defaults of PushMsg.
        String title = data.get("title");
        String text = data.get("text");
        PushMsg pushMsg = new PushMsg();
        pushMsg.title = title;
        pushMsg.text = text;

        // what, arg1 and arg2 are all 0 and unused; only obj carries the message.
        Message msg = Message.obtain(mPushHandler, 0, 0, 0, pushMsg);
        mPushHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    public Handler mPushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PushMsg pushMsg = (PushMsg)msg.obj;
            Context context = getApplicationContext();

            Intent intent = new Intent(context, PushActivity.class);
            intent.putExtra("title", pushMsg.title);
            intent.putExtra("text", pushMsg.text);
            // Needed because the activity is started from the application context, not from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            pushMsg(pushMsg.title, pushMsg.text);
        }
    };

    private void pushMsg(String titleMsg, String textMsg) {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        Intent notifyIntent = new Intent(this, LoadingActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("push_start",true);


        // The ID is fixed at 1, so each new push replaces the previous notification rather than
        // adding another.
        int notifyID = 1;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(titleMsg)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(textMsg)
                .setContentIntent(pendingIntent)
                .build();

        notificationManager.notify(notifyID, notification);
    }

}
