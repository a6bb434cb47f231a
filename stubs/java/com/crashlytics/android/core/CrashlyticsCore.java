// Stand-in for Crashlytics' core kit (not served): reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        /**
         * Ignored here; Crashlytics keeps the flag.
         */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
