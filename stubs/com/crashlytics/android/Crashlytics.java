// Stand-in for the Crashlytics crash-report kit, which no registry here serves: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
