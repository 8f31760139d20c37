// Stand-in for Google's User Messaging Platform (consent form) library, which is not served:
// debug settings the app builds and hands on; they change nothing here.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings
{
    public static class Builder
    {
        public Builder(Context context)
        {
        }

        public ConsentDebugSettings build()
        {
            return new ConsentDebugSettings();
        }
    }
}
