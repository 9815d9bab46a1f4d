/*
 * Application class whose only behavior is the inherited multidex support.
 */
package com.torralor.memelite;

public class MemeApplication extends android.support.multidex.MultiDexApplication {
}
