package com.example.ntripclient

// Events of one NtripClient connection. Every callback runs on the main thread.
class ConnectionCallbacks(
    val onConnected: () -> Unit,
    val onDisconnected: () -> Unit,
    val onError: (String) -> Unit,
    val onStatus: (String) -> Unit,
    val onNmeaData: (NmeaData) -> Unit,
    val onNmeaSentence: (String) -> Unit,
    val onRtcmData: (ByteArray, Int) -> Unit
)
