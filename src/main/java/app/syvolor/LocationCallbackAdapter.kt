/*
 * Adapts the location SDK's three callback interfaces to the plugin's method channel, so one
 * object can be registered for map, location and heading events alike. Each callback reads
 * plugin.channel when its event fires, not at construction.
 */
package app.syvolor

import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationCallback
import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationDirectionCallback
import com.zenmeria.zeelosdk.lite.location.model.GPSLocation
import com.zenmeria.zeelosdk.lite.location.model.Location
import com.zenmeria.zeelosdk.lite.location.model.Source
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapCallback

/**
 * Hands the map closing, each location and each heading on to Dart through the plugin's channel,
 * as PluginBridge does for zones: onMapClosed, onLocationUpdate and onDirectionUpdate, with no
 * reply awaited.
 */
class LocationCallbackAdapter(val plugin: SyvolorSdkFlutterPlugin) :
    MeldeliaMapCallback<Void>, MeldeliaLocationCallback, MeldeliaLocationDirectionCallback {

    /**
     * The map callback's type argument is Void, so data carries nothing and Dart gets a null
     * argument.
     */
    override fun callback(data: Void?) {
        plugin.channel.invokeMethod("onMapClosed", null, null)
    }

    override fun onUpdateLocation(location: Location, gpsLocation: GPSLocation, source: Source) {
        // Builds a nested map: the location's fields at top level and the GPS reading's fields
        // under "gps", with the source enum sent as its name string.
        val map = mapOf(
            "source" to source.name,
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "hkE" to location.hkE,
            "hkN" to location.hkN,
            "floorLevel" to location.floorLevel,
            "floorName" to location.floorName,
            "outDoor" to location.isOutDoor,
            "geofenceId" to location.geofenceId,
            "geofenceName" to location.geofenceName,
            "certainty" to location.certainty,
            "horizontalAccuracy" to location.horizontalAccuracy,
            "direction" to location.direction,
            "gps" to mapOf(
                "latitude" to gpsLocation.latitude,
                "longitude" to gpsLocation.longitude,
                "hkE" to gpsLocation.hkE,
                "hkN" to gpsLocation.hkN,
                "horizontalAccuracy" to gpsLocation.horizontalAccuracy,
                "direction" to gpsLocation.direction,
                "directionAccuracy" to gpsLocation.directionAccuracy
            )
        )
        // A null result callback drops any reply or error from Dart, so the SDK thread never waits
        // on the Dart side.
        plugin.channel.invokeMethod("onLocationUpdate", map, null)
    }

    /**
     * Wrapped in a one-key map so Dart reads the heading under "direction", the same key that
     * location updates use.
     */
    override fun onDirectionUpdate(angle: Double) {
        plugin.channel.invokeMethod("onDirectionUpdate", mapOf("direction" to angle), null)
    }
}
