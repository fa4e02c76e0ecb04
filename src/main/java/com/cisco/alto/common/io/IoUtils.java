package com.cisco.alto.common.io;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils
{
    private IoUtils()
    {
    }

    /**
     * Closes the stream or reader, ignoring null and any IOException from close.
     */
    static public void closeSilently(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
