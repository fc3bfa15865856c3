// Stand-in for the Crashlytics kit of Fabric (not served): it reports no crash.
package com.crashlytics.android;

public class Crashlytics {
}
