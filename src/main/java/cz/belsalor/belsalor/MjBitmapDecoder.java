/*
 * As a Runnable, decodes a Bitmap from the file path in data, or from the app's icon drawable when
 * data is null or empty. It passes any non-null result to the OnDecodeListener, then logs
 * completion. A failed decode or any exception is only logged, and the listener then gets no call.
 */
package cz.belsalor.belsalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cz.belsalor.core.R;

class MjBitmapDecoder implements Runnable {

    private String data;
    private Context context;
    private OnDecodeListener listener;

    public MjBitmapDecoder(String data, Context context, OnDecodeListener listener) {
        this.data = data;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap;
            if (data != null && !data.isEmpty()) {
                bitmap = BitmapFactory.decodeFile(data);
            } else {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            }

            // BitmapFactory returns null for a missing or undecodable file, so this check is what
            // keeps the listener from ever seeing null.
            if (bitmap != null) {
                listener.onDecode(bitmap);
            } else {
                Log.d("[MJ-INFO]", "Notification bitmap is null");
            }

            Log.d("MJNOTIFICATION","UPDATE BITMAP DONE");
        } catch (Exception ex) {
            java.io.StringWriter errors = new java.io.StringWriter();
            ex.printStackTrace(new java.io.PrintWriter(errors));
            Log.d("[MJ-EXCEPTION]", ex.getMessage());
            Log.d("[MJ-EXCEPTION]", errors.toString());
        }
    }

    /**
     * Receives the decoded bitmap on whatever thread executes run().
     */
    interface OnDecodeListener {
        public void onDecode(Bitmap bitmap);
    }
}
