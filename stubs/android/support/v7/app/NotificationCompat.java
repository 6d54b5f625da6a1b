/*
 * Stand-in for the support library's v7 NotificationCompat (appcompat-v7 is not served): the v4
 * stand-in's Builder, with the members that com.torvirex.alarmservice.AlarmReceiver chains.
 */
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {
    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            return this;
        }

        @Override
        public Builder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }
    }
}
