package com.cisco.alto.common.io;

import java.io.InputStream;

/**
 * Implementations choose where names resolve and how a missing resource is reported.
 */
public interface ResourceStreamOpener
{
    /** Opens the named resource as a stream. */
    InputStream openResource(String resource);
}
