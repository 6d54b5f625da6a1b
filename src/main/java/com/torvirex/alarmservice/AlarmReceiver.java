/*
 * Shows a word-of-the-day notification each time the alarm broadcast arrives, doing the work on a
 * worker thread. Packages whose name contains ".oem." stop at once. Otherwise a cached word list
 * in the app's external files directory is used: if the list is missing or older than four days it
 * is deleted and a fresh one, chosen by package name, is downloaded, and no notification is posted
 * on that run. When the list is present it is parsed as "title##word,word", one word is picked at
 * random and saved, and a notification is posted that opens the Unity activity with that word as
 * an extra.
 */
package com.torvirex.alarmservice;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Counts the broadcasts handled by this process and is only logged; being static, it starts
     * again at zero whenever the process is recreated.
     */
    static int NotifyNo = 0;
    private static String LastWord = "";
    /**
     * Created and seeded the first time a notification is built, then shared by every later call
     * in the process.
     */
    static Random rnd;

    /**
     * The word passed down is replaced by one chosen from the cached list, so the constant text is
     * never shown. The check, with its network read, runs on a worker thread and the broadcast
     * stays open until it ends, so the main thread is never blocked.
     */
    @Override public void onReceive(final Context context, Intent intent){
        // finish() sits in a finally block so the broadcast is released even when the check
        // throws; the PendingResult must be finished exactly once.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    CheckTodayWord(context);
                } finally {
                    result.finish();
                }
            }
        }).start();
        try
        {
            // Runs on the receiving thread right after the worker starts, so it does not wait for
            // the check to end.
            NotifyNo++;
            Log.d("hello", "Notify no "+ NotifyNo);
        }
        catch (Exception ex){
            Log.d("hello 100000", "general error");
            Log.d("hello 100000", ex.getMessage());
        }
    }
    private void CheckTodayWord(Context context){
        CreationWordOfTheDayNotification("hello world", context);
    }
    public static final int NOTIFY_ME_ID = 1337;
    public static final int NOTIFY_ME_SMS = 1336;

    /**
     * Returns true only when Wi-Fi or mobile data is both available and connected; a null
     * NetworkInfo, as on a device without that radio, counts as no connection, and other network
     * types are never checked.
     */
    public static boolean IsThereAnyInternetConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWiFiAvailable = false,
                isWiFiConnected = false,
                isMobileAvailable = false,
                isMobileConnected = false;
        NetworkInfo niWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(niWiFi != null) {
            isWiFiAvailable = niWiFi.isAvailable();
            isWiFiConnected = niWiFi.isConnected();
        }

        NetworkInfo niMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(niMobile != null) {
            isMobileAvailable = niMobile.isAvailable();
            isMobileConnected = niMobile.isConnected();
        }
        return ((isMobileAvailable && isMobileConnected) || (isWiFiAvailable && isWiFiConnected));
    }

    /**
     * word.txt holds only the most recently chosen word, because WriteText replaces the file's
     * contents on every call.
     */
    public static String getWordFile(Context context) {
        return context.getExternalFilesDir(null) + "/word.txt";
    }

    public static String getLog(Context context) {
        return context.getExternalFilesDir(null) + "/logText.txt";
    }

    /**
     * file.txt is the cached word list; its modification time decides when it is treated as stale.
     */
    public static String getItem(Context context) {
        return context.getExternalFilesDir(null) + "/file.txt";
    }

    /**
     * Lifts StrictMode for the calling thread so the network read can run here; the receiver
     * calls it from its worker thread.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean downloadFile(String address, Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // With no connection the cached file is left untouched and false is returned, so a later
        // alarm tries again.
        if (IsThereAnyInternetConnection(context)) {

            try {
                URL url = new URL(address);

                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
                String s = "";
                try {
                    // Lines are joined with no separator, so "Title\n##a,b" is stored as
                    // "Title##a,b"; the parser only relies on "##" and ",".
                    for (String line; (line = reader.readLine()) != null;) {
                      s +=  line;
                    }
                    Log.i("hello data", s);

                    // Overwriting the file gives it a fresh modification time, which starts a new
                    // four-day window.
                    File file = new File(getItem(context));
                    FileWriter fw = new FileWriter(file);
                    fw.append(s);
                    fw.flush();
                    fw.close();
                } finally {
                    reader.close();
                }

                // Reached only when both the read and the write succeed; any exception is logged
                // and the method returns false.
                return true;
            } catch (Exception ex) {
                Log.e("hello", "error");
                Log.e("hello", ex.getMessage());
                ex.printStackTrace();
            }
        }
        return false;
    }

    public static void WriteText(String text, Context context){
        File file = new File(getWordFile(context));
        try{
            FileWriter fw = new FileWriter(file);
            fw.append(text);
            fw.flush();
            fw.close();
        }
        catch (IOException ioex){
            ioex.printStackTrace();
        }
    }
    /**
     * Each call replaces the file, so after CreationWordOfTheDayNotification runs, only its last
     * message remains.
     */
    public static void WriteLog(Context context, String text){
        File file = new File(getLog(context));
        try{
            FileWriter fw = new FileWriter(file);
            fw.append(text);
            fw.flush();
            fw.close();
        }
        catch (IOException ioex){
            ioex.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void CreationWordOfTheDayNotification(String word, Context context) {
        String AppForLang = context.getPackageName().trim();
        WriteLog(context, AppForLang);
        // The match ignores case, so a name such as "com.x.OEM.y" also exits here, before any file
        // or network work.
        if(AppForLang.toLowerCase().contains(".oem.") ) {
           WriteLog(context, AppForLang + " was found");
            Log.d("LogItem", "has oem");
            return;
        }
        WriteLog(context, AppForLang + " was not found");
        if(rnd == null){
            rnd = new Random();
            rnd.setSeed(System.currentTimeMillis());
        }
        String[] arrayItem= null;
        String title = "";

        // Four days in milliseconds
        int diff = 345600000;
        //Discard the cached word list if it is too old
        File file = new File(getItem(context));
        boolean bExists = file.exists();

        // Example: a list last modified five days ago is older than now minus 345,600,000 ms, so
        // it is deleted. bExists becomes false even if delete() returns false, so a download
        // follows either way.
        if (bExists && file.lastModified() < System.currentTimeMillis() - diff) {
            try{
                file.delete();
                bExists = false;
            }catch (Exception ex){
                Log.e("Error 10", ex.getMessage());
            }
        }

        // A missing or stale list is only downloaded here; the notification waits for a later
        // alarm that finds the saved file.
        if (!bExists) {
            Log.d("LogItem", AppForLang);
            if(AppForLang.toLowerCase().contains(".oem.") ) {
                Log.d("LogItem", "has oem");
                return;
            }
            String address;
            // The package name is compared whole and without regard to case; any name that matches
            // none of these gets the default list.
            if (AppForLang.equalsIgnoreCase("com.mindrockets.example")) {
                address = "http://wordlists.example/arabiclist.aspx";
            } else if (AppForLang.equalsIgnoreCase("C")) {
                address = "http://wordlists.example/arabiclist.aspx";
            } else if (AppForLang.equalsIgnoreCase("com.mindrockets.turjoman.jo")) {
                address = "http://wordlists.example/joarsl.aspx";
            } else {
                address = "http://wordlists.example/asllist.aspx";
            }
            // The result is ignored; if the download fails, the file is still absent, so the next
            // alarm tries again.
            downloadFile(address, context);
            return;
        }

        File fi = new File(getItem(context));

        String text = "";
        if (fi.exists()) {
            String line = "";
            //Open the file, read and parse it
            try {
                FileInputStream fis = new FileInputStream(fi);

                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String s = "";
                try {
                    // The loop runs once more after the last line, so text always ends up
                    // holding all the lines joined.
                    while (line != null) {
                        line = br.readLine();
                        if (line != null) {
                            s += line;
                        }
                        text = s;

                        Log.d("hello d" + -1, "-1\r\n" + s);
                    }
                    br.close();
                } catch (IOException ex)
                {
                    Log.e("hello", "error 1");
                    ex.printStackTrace();
                }
            } catch (FileNotFoundException ex) {
                Log.e("hello", "error 3");
                ex.printStackTrace();
            }

            // Format: title##word1,word2,...
            String[] arrItems = text.split("##");
            // split drops trailing empty strings, so a file holding only "##" yields an empty
            // array, and the method stops here.
            if(arrItems.length == 0) return;
            title = arrItems[0];
            Log.d("hello", title);
            // Example: "Hello##" splits to just ["Hello"], so no word list exists and nothing is
            // shown.
            if (arrItems.length < 2) return;
            // Example: "Today: @msg##cat,dog" gives the title "Today: @msg" and the words ["cat",
            // "dog"]; spaces around the commas are kept.
            arrayItem = arrItems[1].split(",");
        }
        //Pick the word of the day here
        if (arrayItem == null || arrayItem.length == 0) return;
        // nextInt(n) returns 0 to n-1, so for two words the index is 0 or 1.
        int nextInt = rnd.nextInt(arrayItem.length);
        if (nextInt >= arrayItem.length)      return;
        word = arrayItem[nextInt];
        WriteText(word,context);

        // The icon is looked up by the resource name "app_icon" in the app's own drawables;
        // getIdentifier returns 0 when no such resource exists.
        int icon = context.getResources().getIdentifier(
                "app_icon","drawable",
                context.getPackageName());
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(title.replace("@msg", word))
                        .setSmallIcon(icon);//icon is the int assigned to your icon

        Intent intent = new Intent(context, UnityPlayerActivity.class);
        intent.putExtra("Word", word);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addNextIntent(intent);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // "Word" extra is replaced by the latest word.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling and then notifying under the same id leaves at most one word notification on
        // screen.
        notificationManager.cancel(NOTIFY_ME_ID);

        notificationManager.notify(NOTIFY_ME_ID, builder.build());
    }

    /**
     * Builds the same back-stack PendingIntent as the notification, but its intent carries no word
     * extra.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static PendingIntent getGame(Context context) {
        Intent intent = new Intent(context, UnityPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addNextIntent(intent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
