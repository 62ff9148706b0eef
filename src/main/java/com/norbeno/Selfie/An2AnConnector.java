/*
 * Connects the keyboard host to an external input service through intents. connect registers one
 * receiver for the service's state report and another for its ABS, KEY, REL and TEXT event
 * broadcasts, then probes two candidate packages with a GET_STATE service intent, keeps whichever
 * answers, and sends CONNECT to it. disconnect sends DISCONNECT and unregisters both receivers.
 * The connecting flag makes registration happen once per connect/disconnect cycle, and connected
 * decides whether a CONNECT or DISCONNECT command is actually sent.
 */
package com.norbeno.Selfie;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

public final class An2AnConnector {
    /**
     * Package and class of the service the last probe found; null means nothing was found, and
     * then sendConnectCommand sends nothing.
     */
    private String packageName = null;
    private String className = null;
    /**
     * Label shown only in toasts; it switches to the second label when the fallback package
     * answers.
     */
    private String serviceLabel = "An2An";
    /**
     * True from connect until disconnect; it gates receiver registration and unregistration so
     * each happens once per cycle.
     */
    private boolean connecting = false;
    boolean connected = false;
    private Context context;
    GamepadKeyboard host;
    private BroadcastReceiver stateReceiver = new ConnectionStateReceiver(this);
    private BroadcastReceiver eventReceiver = new EventReceiver(this);
    
    An2AnConnector(GamepadKeyboard host) {
        this.host = host;
        this.context = host.getContext();
    }
    
    /**
     * Builds the explicit probe intent. startService returns a non-null ComponentName only when
     * the target package and class resolve, and connect uses that to detect an installed service.
     */
    private static Intent createStateIntent(final String pkg, final String cls) {
        Intent intent = new Intent("com.norbeno.an2an.GET_STATE");
        intent.setClassName(pkg, cls);
        intent.putExtra("sessionid", "com.norbeno.Selfie");
        return intent;
    }
    
    /**
     * Sends CONNECT or DISCONNECT with the same sessionid extra. It does nothing when connected
     * already matches the request or when no service was found.
     */
    private void sendConnectCommand(boolean connect) {
        if (connect) {
            if (connected) return;
            if (packageName != null) {
                Intent intent = new Intent("com.norbeno.an2an.CONNECT");
                intent.setClassName(packageName, className);
                intent.putExtra("sessionid", "com.norbeno.Selfie");
                context.startService(intent);
            }
        } else {
            if (!connected) return;
            if (packageName != null) {
                Intent intent = new Intent("com.norbeno.an2an.DISCONNECT");
                intent.setClassName(packageName, className);
                intent.putExtra("sessionid", "com.norbeno.Selfie");
                context.startService(intent);
            }
        }
    }
    
    public final void connect() {
        if (!connecting) {
            connecting = true;
            // A single eventReceiver is registered under four filters; the one unregisterReceiver
            // call in disconnect removes all four.
            context.registerReceiver(stateReceiver, new IntentFilter("com.norbeno.an2an.REPORT_STATE"));
            context.registerReceiver(eventReceiver, new IntentFilter("com.norbeno.an2an.EVENT_ABS"));
            context.registerReceiver(eventReceiver, new IntentFilter("com.norbeno.an2an.EVENT_KEY"));
            context.registerReceiver(eventReceiver, new IntentFilter("com.norbeno.an2an.EVENT_REL"));
            context.registerReceiver(eventReceiver, new IntentFilter("com.norbeno.an2an.EVENT_TEXT"));
            // Clearing the old target first means that if both probes fail, packageName stays null
            // and no command is sent.
            packageName = null;
            className = null;
            boolean found = false;
            try {
                // The main package is probed first, and a SecurityException counts the same as
                // absence.
                ComponentName comp = context.startService(createStateIntent("com.norbeno.an2an", "com.norbeno.an2an.An2AnService"));
                if (comp != null) {
                    found = true;
                    packageName = "com.norbeno.an2an";
                    className = "com.norbeno.an2an.An2AnService";
                    serviceLabel = "An2An";
                    Toast.makeText(context, "Selfie: connecting " + serviceLabel, Toast.LENGTH_SHORT).show();
                }
            } catch (SecurityException e) {}
            try {
                // The second package, with the same service class, is tried only when the first
                // probe failed.
                if (!found) {
                    ComponentName comp = context.startService(createStateIntent("com.norbeno.an2an.demo",
                            "com.norbeno.an2an.An2AnService"));
                    if (comp != null) {
                        found = true;
                        packageName = "com.norbeno.an2an.demo";
                        className = "com.norbeno.an2an.An2AnService";
                        serviceLabel = "An2An Remote";
                        Toast.makeText(context, "Selfie: connecting " + serviceLabel, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (SecurityException e) {}
            if (!found) {
                Toast.makeText(context, "Selfie: An2An not found", Toast.LENGTH_SHORT).show();
            }
        }
        // This runs even when connect was already called, so a repeat call sends CONNECT again
        // while connected is still false.
        sendConnectCommand(true);
    }
    
    public final void disconnect() {
        // The command goes out before the receivers are removed.
        sendConnectCommand(false);
        // The guard stops unregisterReceiver from being called for receivers that are not
        // registered, which would throw IllegalArgumentException.
        if (connecting) {
            connecting = false;
            Toast.makeText(context, "Selfie: disconnecting " + serviceLabel, Toast.LENGTH_SHORT).show();
            context.unregisterReceiver(stateReceiver);
            context.unregisterReceiver(eventReceiver);
        }
    }
}
