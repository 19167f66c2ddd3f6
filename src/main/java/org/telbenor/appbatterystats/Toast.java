/*
 * Mirrors the platform toast API but can show long text. makeText stores the message and duration,
 * and show posts the display to the UI thread, so the context must be an Activity. On Android 12
 * and later, long or multi-line text goes into a dialog that closes itself; anything else becomes
 * a platform toast.
 */
package org.telbenor.appbatterystats;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.util.Timer;
import java.util.TimerTask;

public class Toast {
    /**
     * Durations are in milliseconds; they set the dialog's lifetime and choose the platform toast
     * length.
     */
    public static final int LENGTH_LONG = 2000;
    public static final int LENGTH_SHORT = 1000;
    String message;
    int duration;

    Context context;

    public Toast(Context context) {
        this.context = context;
    }

    public void show() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Long or multi-line messages are shown in a self-dismissing dialog on Android 12+
                if ((message.contains("\n") || message.length() > 50) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message);
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The timer closes the dialog after duration milliseconds and then cancels
                    // itself so its thread ends.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            t.cancel();
                        }
                    }, duration);
                } else {
                    // Any duration of 2000 or more maps to the long platform length; 1500 maps to
                    // short.
                    android.widget.Toast.makeText(context, message, duration >= LENGTH_LONG
                            ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public static Toast makeText(Context context, String message, int duration) {
        Toast toast = new Toast(context);
        toast.message = message;
        toast.duration = duration;
        return toast;
    }
}
