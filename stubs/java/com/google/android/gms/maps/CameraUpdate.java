// Stand-in for Google Play services maps (not served).
package com.google.android.gms.maps;

public class CameraUpdate {
}
