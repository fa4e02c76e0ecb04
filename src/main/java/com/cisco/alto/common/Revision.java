/*
 * Reads the first line of the /revision classpath resource as a revision string. It returns null
 * when the resource is absent or empty, and logs a read failure instead of throwing it.
 */
package com.cisco.alto.common;

import com.cisco.alto.common.io.IoUtils;
import com.cisco.splunk.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Revision
{
    private static final String REVISION_RESOURCE = "/revision";

    private Revision()
    {
    }

    static public String readRevision()
    {
        String ret = null;

        final InputStream inputStream = Revision.class.getResourceAsStream(REVISION_RESOURCE);

        if (inputStream != null)
        {
            BufferedReader bufferedReader = null;
            try
            {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                // Only the first line is used; readLine returns null for an empty resource, so ret
                // stays null.
                ret = bufferedReader.readLine();
            }
            catch(Exception e)
            {
                Log.e(Revision.class.getSimpleName(), "Unable to read revision file", e);
            }
            finally
            {
                IoUtils.closeSilently(bufferedReader);
            }
        }

        return ret;
    }
}
