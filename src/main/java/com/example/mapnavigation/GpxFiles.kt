/*
 * Writes tracks and POIs to a document URI as GPX 1.1 or CSV, and reads a GPX file back into the
 * caller's states. The exporters build the whole text in memory and pass it to writeText, which
 * writes UTF-8 and reports the outcome by toast. loadGpx collects points into local lists while
 * pulling XML events and assigns the states only after parsing has finished. That way a failure
 * partway through leaves them untouched. Each function is suspend, and every toast and state write
 * switches to Dispatchers.Main, so callers may run them off the main thread.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.net.Uri
import android.util.Xml
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale

/**
 * The header leaves the gpx element open, and each writer closes it after its own content.
 */
private const val GPX_HEADER = """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="MapNavigation" xmlns="http://www.topografix.com/GPX/1/1">
"""

/**
 * Ampersands are replaced first so the entities added afterwards are not escaped again. For
 * example, "A<B" becomes "A&lt;B", not "A&amp;lt;B".
 */
private fun escapeXml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

// lat/lon attributes, then ele, optional name and time (UTC) of one GPX point.
private fun gpxPoint(tag: String, location: Location, name: String?) = String.format(
    Locale.US, "<%s lat=\"%.8f\" lon=\"%.8f\"><ele>%.3f</ele>%s<time>%s</time></%s>\n",
    tag, location.latitude, location.longitude, location.altitude,
    name?.let { "<name>${escapeXml(it)}</name>" } ?: "", Instant.ofEpochMilli(location.time), tag
)

/**
 * Toasts must be shown on the main thread, so this switches dispatcher itself.
 */
private suspend fun toast(context: Context, message: String) = withContext(Dispatchers.Main) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

private suspend fun writeText(context: Context, uri: Uri, text: String, what: String) {
    try {
        // Mode "wt" truncates the target, so a shorter file keeps no old trailing bytes. A null
        // stream throws here and, like any other exception, ends up in the failure toast.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        toast(context, "$what 저장 완료")
    } catch (e: Exception) {
        toast(context, "$what 저장 실패: ${e.message}")
    }
}

// The loaded track followed by the in-progress points, as one GPX 1.1 track.
suspend fun exportTrack(
    context: Context,
    uri: Uri,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>
) {
    // The previous points come first, then the recording points, all in a single unnamed segment
    // without per-point names.
    val points = (previousTrack.value + recordingTrack.value).joinToString("") { gpxPoint("trkpt", it, null) }
    writeText(context, uri, "$GPX_HEADER<trk><name>Track</name><trkseg>\n$points</trkseg></trk>\n</gpx>\n", "트랙")
}

suspend fun savePoiGpx(context: Context, uri: Uri, poiList: MutableState<List<PoiPoint>>) {
    // Waypoints carry the POI name, which gpxPoint escapes for XML.
    val points = poiList.value.joinToString("") { gpxPoint("wpt", it.location, it.name) }
    writeText(context, uri, "$GPX_HEADER$points</gpx>\n", "POI")
}

// One line per POI: name, X and Y in the chosen EPSG (latitude and longitude for 4326), altitude.
suspend fun savePoiCsv(
    context: Context,
    uri: Uri,
    poiList: MutableState<List<PoiPoint>>,
    epsgCode: MutableState<String>
) {
    val code = epsgCode.value
    val header = if (code == "4326") "Name,Latitude,Longitude,Altitude" else "Name,X,Y,Altitude"
    val lines = poiList.value.map { poi ->
        val loc = poi.location
        // A null projection writes latitude and longitude with 8 decimals in place of X and Y.
        val projected = if (code == "4326") null else transformCoordinates(loc, code)
        // Names holding a comma or quote are wrapped in quotes with inner quotes doubled. For
        // example, He said "hi" becomes "He said ""hi""".
        val name = if (poi.name.contains(',') || poi.name.contains('"')) "\"${poi.name.replace("\"", "\"\"")}\"" else poi.name
        if (projected != null) {
            String.format(Locale.US, "%s,%.3f,%.3f,%.3f", name, projected.x, projected.y, loc.altitude)
        } else {
            String.format(Locale.US, "%s,%.8f,%.8f,%.3f", name, loc.latitude, loc.longitude, loc.altitude)
        }
    }
    // An empty POI list still writes the header line, and the text always ends with a newline.
    writeText(context, uri, (listOf(header) + lines).joinToString("\n", postfix = "\n"), "POI")
}

/**
 * Reads a GPX file: its track points become the previous track and its waypoints the POIs. A
 * part the file does not have is left as it is; a file that cannot be read changes nothing.
 */
suspend fun loadGpx(
    context: Context,
    uri: Uri,
    previousTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>
) {
    val track = mutableListOf<Location>()
    val pois = mutableListOf<PoiPoint>()
    try {
        context.contentResolver.openInputStream(uri)!!.use { input ->
            val parser = Xml.newPullParser()
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(input, null)
            var point: Location? = null
            var name: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                val tag = parser.name
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (tag) {
                        "trkpt", "wpt" -> {
                            // A point without a lat or lon attribute throws here, and the whole
                            // load is then reported as failed. The name is reset so one waypoint's
                            // name never carries over to the next.
                            point = Location("gpx").apply {
                                latitude = parser.getAttributeValue(null, "lat").toDouble()
                                longitude = parser.getAttributeValue(null, "lon").toDouble()
                            }
                            name = null
                        }
                        "ele" -> point?.altitude = parser.nextText().trim().toDouble()
                        "time" -> point?.time = OffsetDateTime.parse(parser.nextText().trim()).toInstant().toEpochMilli()
                        "name" -> if (point != null) name = parser.nextText().trim()
                    }
                } else if (parser.eventType == XmlPullParser.END_TAG && point != null) {
                    // Only the closing tag of a trkpt or wpt stores the point. Closing ele, time
                    // or name tags fall through.
                    if (tag == "trkpt") track += point
                    // A missing or blank name becomes "POI n", where n is its position among this
                    // file's waypoints. For example, an unnamed third waypoint becomes "POI 3".
                    if (tag == "wpt") pois += PoiPoint(point, name?.ifBlank { null } ?: "POI ${pois.size + 1}")
                    // Clearing the point makes any ele, time or name outside a point, such as a
                    // track's own name, be ignored.
                    if (tag == "trkpt" || tag == "wpt") point = null
                }
            }
        }
    } catch (e: Exception) {
        // Returning here skips the state update, so a failed parse changes nothing.
        toast(context, "GPX 불러오기 실패: ${e.message}")
        return
    }
    // The loaded lists replace the existing values rather than being appended to them.
    withContext(Dispatchers.Main) {
        if (track.isNotEmpty()) previousTrack.value = track
        if (pois.isNotEmpty()) poiList.value = pois
        Toast.makeText(context, "GPX 불러오기 완료: 트랙 ${track.size}, POI ${pois.size}", Toast.LENGTH_SHORT).show()
    }
}
