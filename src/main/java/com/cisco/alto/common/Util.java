/*
 * Collects static helpers: argument null checks, turning Volley responses and errors into readable
 * text, building the service URL, converting dip to pixels, and reading values from the device.
 * The display name comes from the owner's contacts profile, with a manufacturer-and-model string
 * as the fallback. The device identifier is the ANDROID_ID setting passed through
 * SplunkUtil.sha1Hash.
 */
package com.cisco.alto.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;
import com.cisco.splunk.SplunkUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Util
{
    private static final String LOG_TAG = "Alto " + Util.class.getSimpleName();

    private Util()
    {
    }

    static public <T> T notNull(T o)
    {
        // The explicit Object[] makes Java pick the varargs overload instead of calling this
        // generic method again, so a null argument throws IllegalArgumentException before the
        // value is returned.
        notNull(new Object[]{o});

        return o;
    }

    static public void notNull(Object... objects)
    {
        for (Object o : objects)
        {
            if (o == null)
            {
                // The message lists every argument, so notNull("a", null) reports "[a, null]"; an
                // empty argument list passes.
                throw new IllegalArgumentException(Arrays.toString(objects));
            }
        }
    }

    static public String networkResponseToString(NetworkResponse response)
    {
        try
        {
            return response == null ? "" : new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the platform default charset when the headers name one the runtime
            // does not support.
            return new String(response.data);
        }
    }

    static public String volleyErrorToString(VolleyError volleyError)
    {
        StringBuilder builder = new StringBuilder();
        if (volleyError instanceof AuthFailureError)
        {
            builder.append("Authentication failed. ");
        }
        builder.append("Message: ");
        builder.append(volleyError.getMessage());
        builder.append(" Network StatusResponse: ");
        // A null networkResponse is turned into an empty string by networkResponseToString.
        builder.append(networkResponseToString(volleyError.networkResponse));
        builder.append("\n");
        return builder.toString();
    }
    static public String createUrl(String host)
    {
        return "https://" + host + ":443/byod";
    }

    public static int dipToPx(Context context, int dip)
    {
        Resources rsrc = context.getResources();
        DisplayMetrics metrics = rsrc.getDisplayMetrics();
        // applyDimension scales by the screen density and the cast truncates, so 10 dip at density
        // 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    public static String getDisplayName(Context context)
    {
        String userName = getLocalDisplayName(context);
        if (userName == null)
        {
            // Still not set. Use the fallback value
            userName = getDisplayNameFromDeviceType();
        }
        else if (userName.contains("@"))
        {
            // Keeps the part before the first @, so "name@host" becomes "name", and shows a long
            // toast asking the user to edit the profile.
            userName = userName.split("@")[0]; // Don't send the email address
            Toast.makeText(context, "Please edit your local profile in the contacts app, you are currently being identified by your email address.", Toast.LENGTH_LONG).show();
        }
        return userName;
    }

    private static String getDisplayNameFromDeviceType()
    {
        String deviceType;

        // Avoids repeating the manufacturer when the model already starts with it. Manufacturer
        // "acme" with model "acme X1" gives "acme X1", while model "X1" gives "Acme X1".
        if (Build.MODEL.length() > Build.MANUFACTURER.length()
            && Build.MODEL.startsWith(Build.MANUFACTURER))
        {
            deviceType = Build.MODEL;
        }
        else
        {
            deviceType = Build.MANUFACTURER.substring(0, 1).toUpperCase()
                         + Build.MANUFACTURER.substring(1) + " " + Build.MODEL;
        }

        return deviceType;
    }

    private static String getLocalDisplayName(Context context)
    {
        String name = null;
        try
        {
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            if (c == null)
            {
                return null;
            }
            else
            {
                c.moveToFirst();
                // An empty profile leaves the cursor after the last row, so name stays null and
                // the caller falls back to the device type.
                if (!c.isAfterLast())
                {
                    name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
                c.close();
            }
        }
        catch(Exception e)
        {
            // Any failure while querying the profile is treated as having no name.
            name = null;
        }
        return name;
    }

    public static boolean shouldForcePortrait(Context context)
    {
        return context.getResources().getBoolean(R.bool.force_portrait);
    }

    public static String getUUID(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String hashedId = androidId; // If we reach an exception, just return the raw ID
        try
        {
            hashedId = SplunkUtil.sha1Hash(androidId);
        }
        catch(NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            Log.e(LOG_TAG, "Failed to hash uuid. Exception: " + e);
        }

        return hashedId;
    }
}
