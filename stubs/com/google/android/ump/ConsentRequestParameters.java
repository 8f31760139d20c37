// Stand-in for Google's User Messaging Platform (consent form) library, which is not served:
// the parameters of a consent information request.
package com.google.android.ump;

public class ConsentRequestParameters
{
    ConsentDebugSettings consentDebugSettings;
    boolean tagForUnderAgeOfConsent;

    public static class Builder
    {
        private final ConsentRequestParameters parameters = new ConsentRequestParameters();

        public Builder setConsentDebugSettings(ConsentDebugSettings settings)
        {
            parameters.consentDebugSettings = settings;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge)
        {
            parameters.tagForUnderAgeOfConsent = underAge;
            return this;
        }

        public ConsentRequestParameters build()
        {
            return parameters;
        }
    }
}
