// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): keeps the settings the app sets.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
