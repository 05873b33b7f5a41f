/*
 * Provides the harness for these tests: launching MainActivity with permissions and sounds set up,
 * a location client that hands fixes to the app's own callback, a Paint shadow with fixed font
 * metrics, answering file pickers, finding the MapView and its layers, and Compose wait and input
 * helpers. launchApp clears the stored callback, so FakeLocation.fix works only after the new
 * activity has requested updates. The waiting helpers poll the Compose rule with timeouts of 5 or
 * 10 seconds.
 */
package com.example.mapnavigation

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.location.Location
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText as matchText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPaint
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.lang.reflect.Proxy

// Shared set-up of the app's Robolectric tests.

val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * The preference file the tests seed before launch and read afterwards.
 */
val prefs get() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

/**
 * The order matters: StartTest compares it with the app's request.
 */
val permissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
)

/** Play services are not here: this client keeps the callback the app registers. */
object FakeLocation {
    // Set by requestLocationUpdates; fix calls it, so it must be non-null first.
    var callback: LocationCallback? = null
    var removed: LocationCallback? = null
    // A dynamic proxy of the client interface; identity hashCode and equals let it be compared and
    // stored like any object.
    val client = Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "requestLocationUpdates" -> callback = args.first { it is LocationCallback } as LocationCallback
            "removeLocationUpdates" -> removed = args[0] as? LocationCallback
            "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
            "equals" -> return@newProxyInstance proxy === args[0]
        }
        // Every other call, the update requests included, returns a finished Task with a null
        // result.
        Tasks.forResult<Void>(null)
    } as FusedLocationProviderClient

    fun location(lat: Double, lon: Double, accuracy: Float = 3f, altitude: Double = 50.0) = Location("gps").apply {
        // The time is the current clock, so recording by interval sees real elapsed time.
        latitude = lat; longitude = lon; this.accuracy = accuracy; this.altitude = altitude; time = System.currentTimeMillis()
    }

    // The defaults produce the 3 m accuracy and 50 m altitude several tests look for; with no
    // callback registered this throws NullPointerException.
    fun fix(lat: Double = 37.5665, lon: Double = 126.978, accuracy: Float = 3f, altitude: Double = 50.0) =
        callback!!.onLocationResult(LocationResult.create(listOf(location(lat, lon, accuracy, altitude))))
}

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        /**
         * Any context gets the same proxy, so FakeLocation sees every registration.
         */
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FakeLocation.client
    }
}

/** Robolectric's default graphics measure no font height; the POI labels need one. */
@Implements(Paint::class)
class ShadowFontPaint : ShadowPaint() {
    companion object {
        @JvmStatic
        @Implementation
        fun nGetFontMetrics(paintPtr: Long, metrics: Paint.FontMetrics?, useLocale: Boolean): Float {
            // Ascent −28 and descent 8 give the 36 returned as the recommended line spacing.
            metrics?.apply { top = -32f; ascent = -28f; descent = 8f; bottom = 9f }
            return 36f
        }
    }
}

/** Starts the app as Android would; with [grant] the permissions are already given. */
fun launchApp(grant: Boolean = true): ActivityScenario<MainActivity> {
    // Until the new activity registers a callback, fix cannot reach one left from an earlier
    // launch.
    FakeLocation.callback = null
    if (grant) shadowOf(app).grantPermissions(*permissions)
    // Both raw sounds are registered with a 200 ms duration and no preparation delay so the shadow
    // player can prepare and play them.
    for (id in listOf(R.raw.rtkfix, R.raw.disconnected)) {
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/$id"), ShadowMediaPlayer.MediaInfo(200, 0)
        )
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Answers the permission request as a user who allows everything. */
fun grantRequestedPermissions(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission
    // Granting in the shadow app first makes later permission checks agree with the result
    // delivered next.
    shadowOf(app).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(
        request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
    )
}

fun ActivityScenario<MainActivity>.activity(): MainActivity {
    var activity: MainActivity? = null
    // onActivity runs on the main thread before returning, so the captured activity is set by the
    // time it is read.
    onActivity { activity = it }
    return activity!!
}

/** Answers the next file picker the app opened with [uri]. */
fun ActivityScenario<MainActivity>.pickFile(uri: Uri) {
    val activity = activity()
    // Consumes the last start-for-result; fails if the app opened no picker.
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

fun ActivityScenario<MainActivity>.mapView(): MapView? {
    // Depth first over the view tree, returning the first MapView in child order, or null.
    fun find(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(activity().window.decorView)
}

/** A copy of a file of src/test/resources in a temporary file. */
fun resourceFile(name: String): File = File.createTempFile("test", name).apply {
    // The resource name is used as the suffix, so its extension stays; a missing resource fails at
    // !!.
    writeBytes(FakeLocation::class.java.getResourceAsStream("/$name")!!.readBytes())
}

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

fun ComposeTestRule.clickIcon(description: String) = onNodeWithContentDescription(description).performClick()

/** Waits, running the main thread's queued work, until [condition] holds. */
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(10000) { waitForIdle(); condition() }

/**
 * Only the latest toast is checked, and only its start.
 */
fun ComposeTestRule.waitForToast(text: String) = until { ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }

/**
 * Waits up to 5 s; by default any node containing text matches.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    waitUntil(5000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Checks once, without waiting.
 */
fun ComposeTestRule.hasText(text: String, substring: Boolean = true) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

typealias Scn = ActivityScenario<MainActivity>

/**
 * A snapshot copy; empty while no MapView exists.
 */
fun Scn.layers() = mapView()?.layerManager?.layers?.toList().orEmpty()
fun Scn.tile() = layers().filterIsInstance<TileRendererLayer>().firstOrNull()
/**
 * single() throws unless exactly one Marker is on the map, so this works only without POI markers.
 */
fun Scn.cursor() = layers().filterIsInstance<Marker>().single()
fun fileUri(name: String) = Uri.fromFile(resourceFile(name))

fun ComposeTestRule.mapApp(): Scn {
    // The map file is stored before launch so the app opens it on start; mapApp returns once the
    // tile layer exists.
    prefs.edit().putString("map_uri", fileUri("seoul-small.map").toString()).apply()
    return launchApp().also { s -> until { s.tile() != null } }
}

fun ComposeTestRule.type(label: String, text: String) {
    // Assumes one scrollable node; scrolling brings the labelled field into the tree before its
    // text is replaced.
    onNode(hasScrollToNodeAction()).performScrollToNode(matchText(label))
    onNodeWithText(label).performTextReplacement(text)
}
