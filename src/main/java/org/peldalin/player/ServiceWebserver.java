/*
 * Starts and stops the Python web server as an Android service built on Kivy's PythonService.
 * getDefaultIntent is the single place that fills the intent extras. Both start overloads reach it
 * through _start, and ServerServiceController calls it for its own start requests. The extras
 * point the Python runtime at the app's private files directory and ask for a foreground start.
 */
package org.peldalin.player;

import android.content.Context;
import android.content.Intent;

import org.kivy.android.PythonService;

/**
 * ``ServiceWebserver`` runs the Python web server as a Kivy
 * ``PythonService`` that is started as a foreground service.
 **/
public class ServiceWebserver extends PythonService {

    /**
     * Shared path of both start overloads: builds the default intent and passes it to
     * startService.
     */
    private static void _start(
            Context ctx,
            String smallIconName,
            String contentTitle,
            String contentText,
            String serviceArg
    ) {
        Intent intent = getDefaultIntent(
                ctx,
                smallIconName,
                contentTitle,
                contentText,
                serviceArg);
        ctx.startService(intent);
    }

    /**
     * Uses an empty icon name, the title "PeldaLin player" and the text "Webserver".
     */
    public static void start(
            Context ctx,
            String serviceArg) {
        _start(ctx,
                "",
                "PeldaLin player",
                "Webserver",
                serviceArg);
    }


    public static void start(
            Context ctx,
            String smallIconName,
            String contentTitle,
            String contentText,
            String serviceArg) {
        _start(ctx,
                smallIconName,
                contentTitle,
                contentText,
                serviceArg);
    }

    /**
     * Builds the same intent with an empty icon name, title and text, keeping only the Python
     * argument.
     */
    protected Intent getThisDefaultIntent(Context ctx, String pythonServiceArgument) {
        return getDefaultIntent(ctx, "", "", "", pythonServiceArgument);
    }

    /**
     * Create an intent that is pre-populated with standard attributes and
     * asks for the service to start as foreground.
     */
    public static Intent getDefaultIntent(Context context,
            String smallIconName,
            String contentTitle,
            String contentText,
            String pythonServiceArgument) {

        // Paths come from the private files directory. With files directory F, the Python home and
        // argument are F/app and the search path is F/app:F/app/lib.
        final String androidPrivate = context.getFilesDir().getAbsolutePath();
        final String androidSrc = androidPrivate + "/app";

        Intent serviceIntent = new Intent(context, ServiceWebserver.class);

        serviceIntent.putExtra("androidPrivate", androidPrivate);
        serviceIntent.putExtra("androidArgument", androidSrc);
        serviceIntent.putExtra("serviceTitle", "PeldaLin player");
        serviceIntent.putExtra("serviceEntrypoint", "webserver_service.py");
        serviceIntent.putExtra("pythonName", "webserver");
        // Sent as the string "true", not as a boolean extra.
        serviceIntent.putExtra("serviceStartAsForeground", "true");
        serviceIntent.putExtra("pythonHome", androidSrc);
        serviceIntent.putExtra("pythonPath", androidSrc + ":" + androidSrc + "/lib");
        serviceIntent.putExtra("pythonServiceArgument", pythonServiceArgument);
        serviceIntent.putExtra("smallIconName", smallIconName);
        serviceIntent.putExtra("contentTitle", contentTitle);
        serviceIntent.putExtra("contentText", contentText);
        
        return serviceIntent;
    }

    /**
     * Only requests the stop; the service may still be shutting down when this returns.
     */
    public static void stop(Context ctx) {
        Intent intent = new Intent(ctx, ServiceWebserver.class);
        ctx.stopService(intent);
    }

    protected int getServiceId() {
        return 1;
    }

    /**
     * START_STICKY is the Android start mode under which the system recreates a killed service.
     */
    public int startType() {
        return START_STICKY;
    }

}
