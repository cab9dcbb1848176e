/*
 * Callback for when a map marker's icon has finished loading.
 */
package plugin.google.maps;

import com.google.android.gms.maps.model.Marker;

public interface PluginMarkerInterface {

    public void onMarkerIconLoaded(final Marker marker);
}
