/*
 * Opens the right screen when the user taps one of the app's notifications. Each time the activity
 * resumes, it cancels all of the app's notifications, reports the launch and reads the TYPE extra
 * from its launching intent. Type 1 opens Chat for the chat named by the CHATID and CHATNAME
 * extras, type 2 opens Room with charts set to open on resume, and type 3 opens Chat without a
 * specific chat. The target screens get these settings through shared companion state that is set
 * just before each startActivity.
 */
package org.obvibex.keyboard;

import app.popup.AppUtils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.obvibex.keyboardfree.R;

public class LoadingFromNotification extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_loading);
        }


        @Override
        protected void onPause() {
             super.onPause();
        }

        @Override
        protected void onResume() {
                super.onResume();
                AppUtils.log("Loading: From notification!");
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                Keyboard.Companion.sendAsync("notification","Loaded from notification!");
                Intent intent = getIntent();
                // A missing TYPE extra defaults to 1, so an intent without a type takes the chat
                // path. Any value other than 1, 2 or 3 leaves only the loading layout on screen.
                int type = intent.getIntExtra("TYPE", 1);
                AppUtils.log("Loading: From notification intent type " + type);
                if(type==1) {
                         AppUtils.log("privatechat: loading from intent");

                        Chat.Companion.setFromNotification(true);
                        // A missing CHATID extra is stored as 0, and a missing CHATNAME is stored
                        // as null.
                        Chat.Companion.setNotificationChatId(intent.getLongExtra("CHATID",0L));
                        Chat.Companion.setChatName(intent.getStringExtra("CHATNAME"));
                        AppUtils.log("Chat: Intent was "+Chat.Companion.getChatName() +" and "+Chat.Companion.getNotificationChatId());
                        startActivity(new Intent(LoadingFromNotification.this, Chat.class));
                } else if (type == 2) {
                    RoomManager.INSTANCE.setOpenChartsOnResume(true);
                    startActivity(new Intent(LoadingFromNotification.this, Room.class));
                }  else if (type == 3) {
                    Chat.Companion.setFromNotification(true);
                    startActivity(new Intent(LoadingFromNotification.this, Chat.class));
                }
        }
}
