/*
 * Shows an offline mapsforge map inside Compose with overlays for the current position, two
 * tracks, points of interest, a guidance line to a destination and two distance rings, plus a
 * compass drawn on a Canvas. MapViewContainer keeps one MapView and all of its overlay objects
 * across recompositions, and then moves or refills them from keyed effects instead of building new
 * ones. A map or theme change swaps the tile layer on the IO dispatcher. Every other input change
 * rewrites overlay coordinates through offset with the current map offsets and ends with a single
 * redraw.
 */
package com.example.mapnavigation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each coordinate that reaches an overlay, and the centre set by a recentre request, goes through
 * offset with mapOffsetX and mapOffsetY, so every drawn item shifts by the same amount. Raw points
 * are stored nowhere.
 */
@Composable
fun MapViewContainer(
    modifier: Modifier = Modifier,
    mapUri: Uri,
    themeUri: Uri?,
    currentLocation: Location?,
    centerOnGpsTrigger: Int,
    previousTrackPoints: List<LatLong>,
    recordingTrackPoints: List<LatLong>,
    poiPoints: List<PoiPoint>,
    destination: PoiPoint?,
    phoneBearing: Float,
    gpsBearing: Float, // 接收GPS方向
    mapOffsetX: Float,
    mapOffsetY: Float
) {
    val context = LocalContext.current
    var showCircles by remember { mutableStateOf(false) }

    // Remembered so that the same view, with its layers and zoom state, lives as long as the
    // composition. The dispose effect below is the only place that tears it down.
    val mapView = remember {
        MapView(context).apply {
            setClickable(true)
            setBuiltInZoomControls(true)
            mapScaleBar.isVisible = true
            model.mapViewPosition.zoomLevelMax = 25
        }
    }
    // The overlay objects are made once and then changed in place. Both tracks use 12px strokes,
    // blue for the previous track and red for the recording.
    val cursorMarker = remember { createCursorDotMarker(context) }
    val previousTrackPolyline = remember { createTrackPolyline(0xFF0000FF.toInt()) }
    val recordingTrackPolyline = remember { createTrackPolyline(0xFFFF0000.toInt()) }
    val poiMarkers = remember { mutableListOf<Marker>() }
    val guidanceLine = remember { createGuidanceLine() }
    // Radii are in metres, so the rings keep a true ground size at any zoom. They stay hidden
    // until the toggle turns them on and a position exists.
    val circle50cm = remember { createDistanceCircle(0.5, 0xFF00FFFF.toInt()) } // 50cm, 青色
    val circle1m = remember { createDistanceCircle(1.0, 0xFFFF00FF.toInt()) } // 1m, 品红色
    // Leaving the composition destroys the map view with its layers, which closes the map file.
    DisposableEffect(mapView) { onDispose { mapView.destroyAll() } }

    // The old tile layer is taken out of the layer list before its data store is closed and
    // destroyed, so the view stops rendering from it. Only the first TileRendererLayer found is
    // replaced.
    LaunchedEffect(mapUri, themeUri) {
        mapView.layerManager.layers.filterIsInstance<TileRendererLayer>().firstOrNull()?.let {
            mapView.layerManager.layers.remove(it)
            try { it.mapDataStore.close() } catch (e: Exception) { e.printStackTrace() }
            it.onDestroy()
        }
        // The overlays are handed to loadTileLayer along with the view and run on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            loadTileLayer(context, mapUri, themeUri, mapView, previousTrackPolyline, recordingTrackPolyline, guidanceLine, cursorMarker, poiMarkers, circle50cm, circle1m)
        }
    }

    // Keyed only on the trigger, so it runs once per increment and reads whatever location is
    // current at that moment. Because a value of 0 is skipped, the first composition does not
    // recentre the map.
    LaunchedEffect(centerOnGpsTrigger) {
        if (centerOnGpsTrigger > 0 && currentLocation != null) {
            val targetPosition = LatLong(currentLocation.latitude, currentLocation.longitude)
            val offsetPosition = offset(targetPosition, mapOffsetX, mapOffsetY)
            mapView.model.mapViewPosition.center = offsetPosition
        }
    }

    // Re-runs whenever any key changes. That includes showCircles, so pressing the toggle button
    // reapplies ring visibility here.
    LaunchedEffect(currentLocation, previousTrackPoints, recordingTrackPoints, poiPoints, destination, showCircles, mapOffsetX, mapOffsetY) {
        // The cursor follows the last recorded track point when one exists and only falls back to
        // the raw GPS fix otherwise. With neither, the cursor and both rings are hidden.
        val markerPosition = recordingTrackPoints.lastOrNull() ?: currentLocation?.let { LatLong(it.latitude, it.longitude) }

        if (markerPosition != null) {
            val offsetMarkerPosition = offset(markerPosition, mapOffsetX, mapOffsetY)
            cursorMarker.latLong = offsetMarkerPosition
            cursorMarker.isVisible = true
            circle50cm.latLong = offsetMarkerPosition
            circle1m.latLong = offsetMarkerPosition
            circle50cm.isVisible = showCircles
            circle1m.isVisible = showCircles
        } else {
            cursorMarker.isVisible = false
            circle50cm.isVisible = false
            circle1m.isVisible = false
        }

        // Both polylines are cleared and refilled in full on every run, so each one always matches
        // the current list and never collects duplicates.
        previousTrackPolyline.latLongs.clear()
        previousTrackPolyline.latLongs.addAll(previousTrackPoints.map { offset(it, mapOffsetX, mapOffsetY) })

        recordingTrackPolyline.latLongs.clear()
        recordingTrackPolyline.latLongs.addAll(recordingTrackPoints.map { offset(it, mapOffsetX, mapOffsetY) })

        // POI markers from the previous run are removed from the layer manager before the list is
        // cleared. Without that step, markers would pile up on every rerun.
        poiMarkers.forEach { mapView.layerManager.layers.remove(it) }
        poiMarkers.clear()
        // Each POI adds two markers, a dot and then a label, so poiMarkers holds twice as many
        // entries as poiPoints. The label goes in after the dot and is drawn above it.
        poiPoints.forEach {
            val poiPosition = LatLong(it.location.latitude, it.location.longitude)
            val offsetPoiPosition = offset(poiPosition, mapOffsetX, mapOffsetY)
            val pointMarker = createPoiCircleMarker(context)
            pointMarker.latLong = offsetPoiPosition
            val textMarker = createPoiTextMarker(context, it.name)
            textMarker.latLong = offsetPoiPosition
            poiMarkers.add(pointMarker)
            poiMarkers.add(textMarker)
            mapView.layerManager.layers.add(pointMarker)
            mapView.layerManager.layers.add(textMarker)
        }

        // The guidance line always runs from the GPS fix, not from the cursor position, to the
        // destination.
        if (currentLocation != null && destination != null) {
            val currentPos = LatLong(currentLocation.latitude, currentLocation.longitude)
            val destPos = LatLong(destination.location.latitude, destination.location.longitude)
            guidanceLine.latLongs.clear()
            guidanceLine.latLongs.add(offset(currentPos, mapOffsetX, mapOffsetY))
            guidanceLine.latLongs.add(offset(destPos, mapOffsetX, mapOffsetY))
            guidanceLine.isVisible = true
        } else {
            guidanceLine.isVisible = false
        }

        // All overlay changes above are made in place, and this call repaints them together.
        mapView.layerManager.redrawLayers()
    }

    // Worked out on every recomposition. Location.bearingTo gives degrees east of true north, in
    // the range -180 to 180.
    val destinationBearing = if (currentLocation != null && destination != null) {
        currentLocation.bearingTo(destination.location)
    } else {
        null
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered view, so recomposition keeps the same MapView.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        IconButton(
            onClick = { showCircles = !showCircles },
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)
        ) {
            // The tint shows the ring state: blue when the rings are on, black when they are off.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Toggle Circles",
                tint = if (showCircles) Color.Blue else Color.Black
            )
        }

        CompassView(
            phoneBearing = phoneBearing,
            gpsBearing = gpsBearing, // 传递GPS方向
            destinationBearing = destinationBearing,
            modifier = Modifier
                .size(100.dp)
                .align(Alignment.TopStart)
                .offset(y = 110.dp)
                .padding(start = 16.dp)
        )
    }
}

/**
 * Draws a 90px bitmap with its centre at 45. The red ring has radius 33 and a 7px stroke, so it
 * reaches 36.5px, and the filled dot has radius 12.
 */
private fun createCursorDotMarker(context: Context): Marker {
    val size = 90
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = size / 2f

    val outerPaint = Paint().apply {
        isAntiAlias = true
        color = android.graphics.Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 7f
    }
    canvas.drawCircle(center, center, 33f, outerPaint)

    val innerPaint = Paint().apply {
        isAntiAlias = true
        color = android.graphics.Color.RED
        style = Paint.Style.FILL
    }
    canvas.drawCircle(center, center, 12f, innerPaint)

    val mapsforgeBitmap = AndroidBitmap(bitmap)
    // An offset of -45,-45 puts the bitmap's centre on the marker position. The marker starts with
    // no position and hidden until the effect places it.
    val marker = Marker(null, mapsforgeBitmap, -mapsforgeBitmap.width / 2, -mapsforgeBitmap.height / 2)
    marker.isVisible = false
    return marker
}

private fun createTrackPolyline(color: Int): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        strokeWidth = 12f
        this.color = color
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

private fun createGuidanceLine(): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        strokeWidth = 10f
        color = 0xFF00FF00.toInt()
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

/**
 * A filled blue dot of radius 15 in a 30px bitmap, centred on its position the same way as the
 * cursor.
 */
private fun createPoiCircleMarker(context: Context): Marker {
    val radius = 15f
    val diameter = (2 * radius).toInt()
    val bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint().apply {
        color = android.graphics.Color.BLUE
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    canvas.drawCircle(radius, radius, radius, paint)
    val mapsforgeBitmap = AndroidBitmap(bitmap)
    val marker = Marker(null, mapsforgeBitmap, -mapsforgeBitmap.width / 2, -mapsforgeBitmap.height / 2)
    marker.isVisible = true
    return marker
}

private fun createPoiTextMarker(context: Context, text: String): Marker {
    val paint = Paint().apply {
        color = android.graphics.Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = 30f
        isAntiAlias = true
    }
    val textWidth = paint.measureText(text)
    // The bitmap height is the full ascent-to-descent span. The width is raised to at least 1 so
    // that an empty name still yields a valid bitmap.
    val textHeight = paint.fontMetrics.run { descent - ascent }
    val bitmap = Bitmap.createBitmap(textWidth.toInt().coerceAtLeast(1), textHeight.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Drawing the baseline at -ascent puts the top of the text at the top edge of the bitmap. The
    // x value sits at half the width because the paint is centre-aligned.
    canvas.drawText(text, textWidth / 2, -paint.fontMetrics.ascent, paint)
    val mapsforgeBitmap = AndroidBitmap(bitmap)
    // The vertical offset of -height-15 places the label's bottom edge 15px above the point, which
    // is exactly the radius of the POI dot, so the text sits just above the dot.
    val marker = Marker(null, mapsforgeBitmap, -mapsforgeBitmap.width / 2, -mapsforgeBitmap.height - 15)
    marker.isVisible = true
    return marker
}

// mapsforge's Circle has a latLong setter but reads its centre back as position.
private var Circle.latLong: LatLong?
    get() = position
    set(value) = setLatLong(value)

private fun createDistanceCircle(radiusInMeters: Double, color: Int): Circle {
    val paintStroke: org.mapsforge.core.graphics.Paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setColor(color)
        setStrokeWidth(5f)
        setStyle(Style.STROKE)
    }
    // Stroke only, with a null fill and a null centre. The position is set later through the
    // latLong extension.
    val circle = Circle(null, radiusInMeters.toFloat(), null, paintStroke)
    circle.isVisible = false
    return circle
}

@Composable
fun CompassView(
    phoneBearing: Float,
    gpsBearing: Float, // 接收GPS方向
    destinationBearing: Float?,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()

    // The radius is half the smaller side, so the dial stays round inside a non-square area.
    Canvas(modifier = modifier) {
        val size = this.size
        val radius = size.minDimension / 2
        val center = Offset(size.width / 2, size.height / 2)

        drawCircle(color = Color.Black.copy(alpha = 0.6f), radius = radius, center = center)
        drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 2.dp.toPx()))

        // Labels start at -90° for N, which with y pointing down is straight up. E is at 0° on the
        // right, S at 90° and W at 180°.
        val directions = listOf("N", "E", "S", "W")
        directions.forEachIndexed { index, direction ->
            val angle = index * 90f - 90f
            // The labels turn by -phoneBearing. For example, with the phone facing 90°, E moves
            // from the right edge to the top.
            rotate(degrees = -phoneBearing, pivot = center) {
                val textLayoutResult = textMeasurer.measure(
                    text = direction,
                    style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                )
                // Each label sits at 85% of the radius and is shifted by half its measured size,
                // so the text is centred on that point.
                val x = center.x + (radius * 0.85f) * cos(Math.toRadians(angle.toDouble())).toFloat() - textLayoutResult.size.width / 2
                val y = center.y + (radius * 0.85f) * sin(Math.toRadians(angle.toDouble())).toFloat() - textLayoutResult.size.height / 2
                drawText(textLayoutResult, topLeft = Offset(x, y))
            }
        }

        // 绘制手机朝向指针 (白色箭头)
        val phonePointerPath = Path().apply {
            // This triangle is never rotated. It always points up, showing the way the phone
            // faces.
            moveTo(center.x, center.y - radius * 0.8f)
            lineTo(center.x - 10.dp.toPx(), center.y - radius * 0.6f)
            lineTo(center.x + 10.dp.toPx(), center.y - radius * 0.6f)
            close()
        }
        drawPath(phonePointerPath, color = Color.White)

        // 绘制GPS移动方向指针 (绿色箭头)
        rotate(degrees = gpsBearing - phoneBearing, pivot = center) { // 相对于手机朝向进行旋转
            // Rotating by gpsBearing - phoneBearing draws the heading relative to the phone. For
            // example, a GPS bearing of 120° with the phone at 90° puts the green diamond 30°
            // clockwise from the top.
            val gpsDirectionPath = Path().apply {
                moveTo(center.x, center.y - radius * 0.7f) // 箭头稍短一些
                lineTo(center.x - 8.dp.toPx(), center.y)
                lineTo(center.x, center.y + 10.dp.toPx())
                lineTo(center.x + 8.dp.toPx(), center.y)
                close()
            }
            drawPath(gpsDirectionPath, color = Color.Green)
        }

        // 绘制目的地方向指针 (红色箭头)
        destinationBearing?.let { bearing ->
            rotate(degrees = bearing - phoneBearing, pivot = center) {
                 // Drawn only when a destination bearing exists. It uses the same relative
                 // rotation, reaches out to 90% of the radius and so sits beyond the white
                 // pointer's tip.
                 val destinationPath = Path().apply {
                    moveTo(center.x, center.y - radius * 0.9f)
                    lineTo(center.x - 6.dp.toPx(), center.y - radius * 0.7f)
                    lineTo(center.x + 6.dp.toPx(), center.y - radius * 0.7f)
                    close()
                }
                drawPath(destinationPath, color = Color.Red)
            }
        }
    }
}
