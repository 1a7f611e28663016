// Stand-in for the Kivy host service (org.kivy.android.PythonService), whose real code comes with
// the Kivy/python-for-android build and runs the Python service named in the start intent. Like
// it, this one reads the extras the subclass's start intent carries, goes to the foreground with
// their notification and needs the entry point in the Python home (files/app, installed by
// PrivatePayloadInstaller). In place of the Python web server it answers GET /health on
// 127.0.0.1:9119 with a small JDK HTTP server, stopped in onDestroy.
package org.kivy.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PythonService extends Service {
    private static final String TAG = "PythonService";
    private static final int PORT = 9119;
    public static PythonService mService = null;
    private HttpServer server;

    protected Intent getThisDefaultIntent(Context ctx, String pythonServiceArgument) {
        return null;
    }

    protected int getServiceId() {
        return 1;
    }

    public int startType() {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service is restarted without its intent; the subclass's default one stands in.
        if (intent == null) intent = getThisDefaultIntent(this, "");
        if (server != null) return startType();
        mService = this;
        File entrypoint = new File(intent.getStringExtra("androidArgument"),
                intent.getStringExtra("serviceEntrypoint"));
        if (!entrypoint.isFile()) {
            Log.e(TAG, "Python entry point missing: " + entrypoint);
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("true".equals(intent.getStringExtra("serviceStartAsForeground"))) {
            startForeground(getServiceId(), notification(intent));
        }
        try {
            server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/health", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        } catch (IOException error) {
            Log.e(TAG, "Python web server failed to start", error);
            server = null;
            stopSelf();
        }
        return startType();
    }

    /** The small icon is the named mipmap or drawable of the app, else the app's own icon. */
    private Notification notification(Intent intent) {
        String iconName = intent.getStringExtra("smallIconName");
        int icon = getResources().getIdentifier(iconName, "mipmap", getPackageName());
        if (icon == 0) icon = getResources().getIdentifier(iconName, "drawable", getPackageName());
        if (icon == 0) icon = getApplicationInfo().icon;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            String channel = "service_" + intent.getStringExtra("pythonName");
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    channel, intent.getStringExtra("serviceTitle"), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channel);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(icon)
                .setContentTitle(intent.getStringExtra("contentTitle"))
                .setContentText(intent.getStringExtra("contentText"))
                .build();
    }

    @Override
    public void onDestroy() {
        if (server != null) server.stop(0);
        server = null;
        if (mService == this) mService = null;
        super.onDestroy();
    }
}
