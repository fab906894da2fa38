/*
 * Exception type for HTTP errors, such as the address parser's scheme and authority failures.
 * Three static factories pass the message and cause to the superclass constructor and then also
 * store them through setCause and setMessage. withMessage leaves the cause null and withCause
 * leaves the message null. The public no-argument constructor sets neither.
 */
package com.sap.xscript.http;

import com.sap.xscript.data.DataNetworkException;

public class HttpException extends DataNetworkException
{
    protected HttpException(String msg, java.lang.Throwable cause)
    {
        super(msg, cause);
    }

    public HttpException()
    {
    }

    public static HttpException withCause(RuntimeException cause)
    {
        return newWithCause(cause);
    }

    public static HttpException withCauseAndMessage(RuntimeException cause, String message)
    {
        return newWithCauseAndMessage(cause, message);
    }

    public static HttpException withMessage(String message)
    {
        return newWithMessage(message);
    }

    private static HttpException newWithCause(RuntimeException cause)
    {
        HttpException x = new HttpException(null, cause);
        x.setCause(cause);
        return x;
    }

    private static HttpException newWithCauseAndMessage(RuntimeException cause, String message)
    {
        HttpException x = new HttpException(message, cause);
        x.setCause(cause);
        x.setMessage(message);
        return x;
    }

    private static HttpException newWithMessage(String message)
    {
        HttpException x = new HttpException(message, null);
        x.setMessage(message);
        return x;
    }
}
