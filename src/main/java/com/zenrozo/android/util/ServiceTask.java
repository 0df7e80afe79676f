/*
 * Runs a service call on AsyncTask's worker thread and reports back on the UI thread. onPreExecute
 * shows a dialog the user cannot cancel, doInBackground calls exec, and onPostExecute dismisses
 * the dialog before passing response to onResponse or logging the failure and toasting its
 * message. The task's result is the caught exception, or null on success.
 */
package com.zenrozo.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zenrozo.android.log.Log;
import com.zenrozo.android.service.client.ServiceResponse;

import java.io.IOException;

/**
 * A service call off the UI thread behind a progress dialog. exec fills response, which is handed
 * to onResponse; when exec throws, the failure is logged and shown instead.
 */
public abstract class ServiceTask<Params, Progress> extends AsyncTask<Params, Progress, Exception> {

    private final Context context;
    private final ProgressDialog dialog;

    /**
     * exec must assign this; onResponse receives whatever it holds, which is null if exec never
     * set it.
     */
    protected ServiceResponse response;

    public ServiceTask(Context context, String message) {
        this.context = context;
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(message);
    }

    protected abstract void exec(Params... params) throws IOException, Exception;

    protected abstract void onResponse(ServiceResponse response);

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected Exception doInBackground(Params... params) {
        try {
            exec(params);
            return null;
        } catch (Exception e) {
            // Every Exception is caught here, runtime exceptions included, so any failure ends as
            // a toast rather than a crash.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        dialog.dismiss();
        if (error == null) {
            // Runs only after the dialog is gone, so onResponse may open another dialog or screen.
            onResponse(response);
        } else {
            Log.getInstance().error(error);
            ToastUtil.showText(context, "Service error: " + error.getMessage());
        }
    }
}
