// Stand-in for Google's User Messaging Platform (consent form) library, which is not served:
// the consent information update always succeeds, and no consent form is required.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation
{
    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener)
    {
        successListener.onConsentInfoUpdateSuccess();
    }
}
