/*
 * Keeps one process-wide TCP connection in static state to a host taken from the fdoctor.server
 * system property, with a default, on port 20013. init connects on a background thread, then
 * starts a 30 s heartbeat on the shared timer, sends a one-time request signal on its own thread,
 * and starts a receive thread. That thread parses server replies into socketMessages, broadcasts,
 * and posts or clears a notification. Connect errors, failed heartbeat writes while a network is
 * present, and read errors all go through destroy and back to init, so the client reconnects
 * itself. socket, reader, writer, timer and context are shared by all these threads, and isDestroy
 * records whether destroy has run since the last init.
 */
package com.evnovio.fdoctor.util.net.socket;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evnovio.fdoctor.MainActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.SocketMessage;
import com.evnovio.fdoctor.model.SocketSignal;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.DeviceInfo;
import com.evnovio.fdoctor.util.net.http.NetManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Abstract with a private constructor, so the class is only ever used through its static members.
 */
public abstract  class SocketClient {
    private static final String TAG = "SocketClient";
    private static final String host = System.getProperty("fdoctor.server", "203.0.113.15");
    private static final int port = 20013;

    private static Socket socket;
    private static Writer writer;
    private static Reader reader;
    private static Context context;

    /**
     * Holds the latest batch of messages, replaced as a whole on each parsed reply; Vector
     * synchronizes each call for readers on other threads.
     */
    public static final Vector<SocketMessage> socketMessages = new Vector<>();
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat formater = new SimpleDateFormat("HH:mm:ss");
    /**
     * Built once when the class initializes, so every heartbeat carries the DeviceInfo.IMEI value
     * present at that moment, with signal "0".
     */
    private static String json = new Gson().toJson(new SocketSignal(DeviceInfo.IMEI, "0"));

    private static boolean isDestroy = false;
    /**
     * Stays null until getNotification first runs, which is why the receive thread checks it
     * before cancelling.
     */
    static NotificationManager mNotificationManager = null;
    public static Timer timer;

    private SocketClient() {

    }


    // 建立Socket连接，失败时释放资源并重新连接
    public static synchronized void init(Context cx) {
        Log.d("CH", "======");
        isDestroy = false;
        timer = new Timer();
        context = cx;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until the connection is made or fails, which is why this runs off the
                    // calling thread.
                    socket = new Socket(host, port);
                    writer = new OutputStreamWriter(socket.getOutputStream());
                    reader = new InputStreamReader(socket.getInputStream());
                    // The streams must exist before this runs, because the first heartbeat fires
                    // immediately and writes through writer.
                    keepAplive();
                    requestMessage();
                    new Thread(new ReceiveThread()).start();
                    Log.e(TAG, "socket init successful");
                } catch (Exception e) {
                    Log.d("CH", "catch");
                    e.printStackTrace();
                    // The timer is released too, then after 5 s init starts a fresh thread, so
                    // attempts repeat at that pace until a connection succeeds.
                    destroy(true);
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException ie) {
                        // An interrupt during the wait ends the retry cycle for good.
                        return;
                    }
                    init(cx);
                }
            }
        }).start();

    }

    // 获取连接状态 如果断开Socket并从新连接
    private static synchronized void keepAplive() {
        // The timer this beat runs on, which a later init may have replaced in the field.
        final Timer own = timer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "keepAplive json = " + json + " "
                            + formater.format(System.currentTimeMillis()));
                    // Uses the shared writer field, so if a destroy has set it to null the write
                    // throws and lands in the catch below.
                    writer.write(json);
                    writer.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (NetManager.instance().isNetworkConnected()) {
                        // Only with a network is this timer stopped, the connection closed and a
                        // reconnect started; offline it keeps firing every 30 s and retrying.
                        own.cancel();
                        destroy(true);
                        Log.d("CH", "======TimerTask");
                        // init creates a new timer, so the cancelled one is never reused.
                        init(context);
                    }
                }
            }
        };
        // Delay 0 then a fixed delay of 30 s; a timer already cancelled or set to null by destroy
        // makes this throw, which sends init into its retry.
        own.schedule(task, 0, 30 * 1000);
    }

    /**
     * Sends the signal "1" once per connection on its own thread.
     */
    private static void requestMessage() {
        new Thread(new SendThread()).start();
    }

    /**
     * Closing the socket makes a read blocked in ReceiveThread throw, and isDestroy lets that
     * thread skip reconnecting; with cannelTimer false the heartbeat keeps running, and each field
     * is set to null only if its close succeeds.
     */
    public synchronized static void destroy(boolean cannelTimer) {
        isDestroy = true;
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (reader != null) {
            try {
                reader.close();
                reader = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (writer != null) {
            try {
                writer.close();
                writer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (timer != null && cannelTimer) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Uses the context saved by init, so it needs init to have run first; posting with id 1
     * replaces any earlier notice, and tapping it opens MainActivity.
     */
    public static void getNotification() {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.icon;
        CharSequence tickerText = "费医生";
        long when = System.currentTimeMillis();

        CharSequence contentTitle = "费医生";
        CharSequence contentText = "你有一条新的消息";
        Intent notificationIntent = new Intent(
                context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification notification = new Notification.Builder(context).setSmallIcon(icon)
                .setTicker(tickerText).setWhen(when).setContentTitle(contentTitle)
                .setContentText(contentText).setContentIntent(contentIntent).build();
        // The assignment replaces all flags, so the notice is removed once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * A failed send is only logged and never triggers a reconnect.
     */
    private static class SendThread implements Runnable {
        @Override
        public void run() {
            try {
                String json = new Gson().toJson(new SocketSignal(DeviceInfo.IMEI, "1"));
                Log.i(TAG, "send request json = " + json);
                writer.write(json);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static class ReceiveThread implements Runnable {

        @Override
        public void run() {
            // The connection this thread reads; a reconnect elsewhere replaces the field.
            final Socket own = socket;
            try {
                // Each read fills at most 64 characters, and sb joins text across reads until a
                // reply is handled.
                CharBuffer cb = CharBuffer.allocate(64);
                StringBuffer sb = new StringBuffer();

                // When the server closes the stream, read returns -1 and the thread just ends;
                // only an exception reaches the reconnect logic in the catch.
                while (reader != null && reader.read(cb) != -1) {
                    ((Buffer) cb).flip();// 把buffer的pointer移到头部，省去了buffer.rewind（）
                    sb.append(cb);
                    // Buffered text that begins with "1" is logged and discarded, restarting the
                    // accumulation.
                    if (sb.indexOf("1") == 0) {
                        Log.i(TAG, "receive json = " + sb);
                        sb = new StringBuffer();
                    }
                    int pos;
                    // 含有error且其后已收到}时，按完整json解析
                    if ((pos = sb.indexOf("error")) != -1
                            && ((pos = sb.indexOf("}", pos)) != -1)) {
                        Log.i(TAG, "receive json = " + sb);

                        // This parse sits outside the inner try, so its failure ends the loop
                        // through the outer catch and the reconnect path.
                        Resp resp = Resp.fromJson(sb.toString());
                        try {
                            final List<SocketMessage> messages = new Gson().fromJson
                                    (resp.data, new TypeToken<List<SocketMessage>>(){}.getType());
                            // If Gson yields null, addAll throws, the inner catch logs it and the
                            // list stays empty.
                            socketMessages.clear();
                            socketMessages.addAll(messages);
                            Log.i(TAG, "messages = " + messages + " size = " + messages.size());
                            // Only a non-empty batch triggers the broadcast and the notification
                            // logic.
                            if (messages != null && messages.size() > 0) {
                                Intent intent = new Intent();
                                intent.setAction(Constants.ACTION_RECEIVE_NEW_MESSAGE);
                                context.sendBroadcast(intent);

                                // The notice is posted only while MainActivity.isHome is true;
                                // otherwise any shown notice with id 1 is removed.
                                if (MainActivity.isHome) {
                                    getNotification();
                                } else {
                                    if (mNotificationManager != null) {
                                        mNotificationManager.cancel(1);
                                    }
                                }
                            }
                        } catch (Exception e) {Log.d(TAG,"解析报错");
                        }
                        // The buffer is reset even when the inner parse failed, so a bad reply is
                        // dropped rather than kept.
                        sb = new StringBuffer();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // With a network, close this connection and its timer and reconnect, unless destroy
                // was called or another reconnect already replaced this connection; without one,
                // release the streams but keep the timer.
                if (NetManager.instance().isNetworkConnected()) {
                    if (!isDestroy && own == socket) {
                        Log.d("CH", "======isDestroy");
                        destroy(true);
                        init(context);
                    }
                } else {
                    destroy(false);
                }

            }
        }
    }


}
