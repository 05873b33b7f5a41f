package com.example.mapnavigation

import android.location.Location

data class PoiPoint(val location: Location, val name: String)

// Plain copies of a Location and a POI, as Gson stores them in the preferences.
data class SerializableLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val accuracy: Float,
    val bearing: Float
)

data class SerializablePoiPoint(val name: String, val location: SerializableLocation)

data class NtripServerInfo(
    val name: String,
    val host: String,
    val port: String,
    val user: String,
    val pass: String,
    val mountpoint: String
)
