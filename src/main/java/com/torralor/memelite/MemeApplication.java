package com.torralor.memelite;

/**
 * Application class with no behaviour beyond its superclass.
 */
public class MemeApplication extends a.b.f.b_2 {
}
