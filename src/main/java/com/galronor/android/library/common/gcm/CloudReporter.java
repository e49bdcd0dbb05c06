/*
 * Sends one form POST per call and reduces the answer to a boolean. A failure to open or to talk
 * to the backend becomes a ZException.
 */
package com.galronor.android.library.common.gcm;

import android.content.Context;

import com.galronor.android.library.common.R;
import com.galronor.android.library.common.xcpt.ZException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the GCM registration id to the app's push backend, which sends the pushes.
 */
public class CloudReporter
{
    /**
     * Address of the push backend that stores the registration ids. The app sets it.
     */
    public static String SERVER_URL;

    private static final int TIMEOUT = 20000;

    /**
     * Posts the new id, the id it replaces (null on the first registration) and the package name
     * as a form. True when the backend answered that it stored the id.
     */
    static boolean sendId(Context ctx, String newRegId, String oldRegId) throws ZException
    {
        HttpURLConnection conn;
        try
        {
            // A null or malformed SERVER_URL fails here; catching Exception turns any such failure
            // into ze_http_open.
            conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
        }
        catch (Exception e)
        {
            throw new ZException(R.string.ze_http_open, e);
        }

        try
        {
            // Each value is URL-encoded, e.g. the id "a b" and the package "com.example.app" give
            // "id=a+b&package=com.example.app".
            String form = "id=" + URLEncoder.encode(newRegId, "UTF-8") + "&package=" + URLEncoder.encode(ctx.getPackageName(), "UTF-8");
            if (oldRegId != null)
                form += "&old=" + URLEncoder.encode(oldRegId, "UTF-8");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // Any status other than 200 returns false instead of throwing.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch (IOException e)
        {
            // Also covers encoding errors, because UnsupportedEncodingException is an IOException.
            throw new ZException(R.string.ze_network, e);
        }
        finally
        {
            // Runs on every path once the connection exists, including when the method returns a
            // result.
            conn.disconnect();
        }
    }
}
