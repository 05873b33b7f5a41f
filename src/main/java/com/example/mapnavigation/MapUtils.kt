package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.MapPosition
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.rendertheme.ContentRenderTheme
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.InternalRenderTheme
import java.io.FileInputStream
import kotlin.math.cos

private const val EARTH_RADIUS_METERS = 6378137.0

fun SharedPreferences.getUri(context: Context, key: String): Uri? = getString(key, null)?.let { Uri.parse(it) }

/**
 * Projects a WGS84 position into the given EPSG system: x is the easting and y the northing.
 * Returns null when the code is unknown or the projection fails.
 */
fun transformCoordinates(location: Location, epsgCode: String): ProjCoordinate? = try {
    val crsFactory = CRSFactory()
    val transform = CoordinateTransformFactory().createTransform(
        crsFactory.createFromName("EPSG:4326"),
        crsFactory.createFromName("EPSG:$epsgCode")
    )
    transform.transform(ProjCoordinate(location.longitude, location.latitude), ProjCoordinate())
} catch (e: Exception) {
    null
}

// 0..360 degrees to the nearest of the eight compass points.
fun degreesToCardinalDirection(degrees: Float): String {
    val directions = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    return directions[Math.floorMod(Math.round(degrees / 45f), 8)]
}

// The position moved x metres east and y metres north.
fun offset(latLong: LatLong, x: Float, y: Float): LatLong {
    val latitude = latLong.latitude + Math.toDegrees(y / EARTH_RADIUS_METERS)
    val longitude = latLong.longitude +
        Math.toDegrees(x / (EARTH_RADIUS_METERS * cos(Math.toRadians(latLong.latitude))))
    return LatLong(latitude, longitude)
}

/**
 * Opens the chosen .map file, puts its tile layer under the given overlays (adding those that are
 * not on the map yet) and centres the map on the file's start position. The render theme comes
 * from themeUri, or mapsforge's default theme when there is none. A file that cannot be read
 * gives a toast.
 */
suspend fun loadTileLayer(
    context: Context,
    mapUri: Uri,
    themeUri: Uri?,
    mapView: MapView,
    previousTrackPolyline: Polyline,
    recordingTrackPolyline: Polyline,
    guidanceLine: Polyline,
    cursorMarker: Marker,
    poiMarkers: List<Marker>,
    circle50cm: Circle,
    circle1m: Circle
) {
    try {
        val mapDataStore = MapFile(context.contentResolver.openInputStream(mapUri) as FileInputStream)
        val tileCache = AndroidUtil.createTileCache(
            context, "mapcache", mapView.model.displayModel.tileSize, 1f,
            mapView.model.frameBufferModel.overdrawFactor
        )
        val tileRendererLayer = TileRendererLayer(
            tileCache, mapDataStore, mapView.model.mapViewPosition, AndroidGraphicFactory.INSTANCE
        )
        tileRendererLayer.setXmlRenderTheme(
            themeUri?.let { ContentRenderTheme(context.contentResolver, it) } ?: InternalRenderTheme.DEFAULT
        )
        val center = mapDataStore.startPosition() ?: mapDataStore.boundingBox().centerPoint
        val zoomLevel: Byte = mapDataStore.startZoomLevel() ?: 16
        withContext(Dispatchers.Main) {
            val layers = mapView.layerManager.layers
            layers.add(0, tileRendererLayer)
            val overlays = listOf(previousTrackPolyline, recordingTrackPolyline, guidanceLine, circle50cm, circle1m, cursorMarker) + poiMarkers
            overlays.filterNot { layers.contains(it) }.forEach { layers.add(it) }
            mapView.model.mapViewPosition.mapPosition = MapPosition(center, zoomLevel)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "지도 파일을 열 수 없습니다: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
