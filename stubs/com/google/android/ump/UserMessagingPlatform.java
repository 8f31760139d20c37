// Stand-in for Google's User Messaging Platform (consent form) library, which is not served:
// no consent form is ever required, so the dismissed listener is told at once, without an error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform
{
    public interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError formError);
    }

    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context)
    {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener)
    {
        listener.onConsentFormDismissed(null);
    }
}
