// Stand-in for Google Play services' com.google.android.gms.common.api.Api: the type of an API constant.
package com.google.android.gms.common.api;

public final class Api<O> {
}
