/*
 * Unchecked RuntimeException whose four constructors mirror RuntimeException's, so I/O failures
 * can propagate without a throws clause.
 */
package com.cisco.alto.common.io;

public final class UncheckedIoException extends RuntimeException
{
    public UncheckedIoException()
    {
    }

    public UncheckedIoException(String detailMessage)
    {
        super(detailMessage);
    }

    public UncheckedIoException(Throwable throwable)
    {
        super(throwable);
    }

    public UncheckedIoException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
