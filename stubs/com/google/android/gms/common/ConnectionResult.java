// Stand-in for Google Play services' ConnectionResult (the device service is not on these machines):
// only the result code the app compares with.
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
}
