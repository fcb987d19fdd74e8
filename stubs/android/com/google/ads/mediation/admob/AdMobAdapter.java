// Stand-in for the AdMob mediation adapter com.google.ads.mediation.admob.AdMobAdapter: only named as the key of an
// ad request's extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
