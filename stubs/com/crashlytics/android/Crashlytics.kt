// Stand-in for Crashlytics, the crash reporting service, which no registry here serves: it reports nothing.
package com.crashlytics.android

class Crashlytics
