/*
 * Pairs a notification message with its request code in two public, mutable fields.
 */
package com.sylarix.pocketfishdom;

public class NotificationRecord
{
    public String mMessage;
    public int    mRequestCode;

    public NotificationRecord(String message, int requestCode)
    {
        mMessage = message;
        mRequestCode = requestCode;
    }
}
