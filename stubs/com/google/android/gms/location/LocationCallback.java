// Stand-in for Google Play services' LocationCallback, the type of a field that nothing calls.
package com.google.android.gms.location;

/**
 * Empty here; the real class has onLocationResult and onLocationAvailability.
 */
public class LocationCallback {
}
