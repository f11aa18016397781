// Stand-in for Google Play services' Api: names one API (games, plus, app state) that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api
{
}
