/*
 * Draws one settings-dialog list row with Connect and Disconnect buttons for the NTRIP client.
 * Connect checks the port text, then requires a selected Bluetooth device. It saves that device's
 * address to the shared preferences and passes the form fields, device and callbacks to
 * NtripClient.connect. The form values live in MutableState holders shared with the rest of the
 * dialog.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

internal class SettingsDialogConnectItem(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val client: NtripClient,
    private val callbacks: ConnectionCallbacks,
    private val ntripPort: MutableState<String>,
    private val selectedDevice: MutableState<BluetoothDevice?>,
    private val ntripServer: MutableState<String>,
    private val ntripUser: MutableState<String>,
    private val ntripPassword: MutableState<String>,
    private val ntripMountpoint: MutableState<String>
) {
    @Composable
    @Suppress("MissingPermission")
    operator fun LazyItemScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The click lambda is remembered only against the non-state dependencies. It still
            // uses current input because it reads the state holders when clicked, not when
            // remembered.
            Button(
                onClick = remember(context, preferences, client, callbacks) {
                    {
                        // Text "2101" parses to 2101, while "" or "21a" gives null and stops here
                        // before any device check.
                        val port: Int? = readNtripPort(ntripPort).toIntOrNull()
                        if (port == null) {
                            Toast.makeText(context, "유효한 포트 번호를 입력하세요.", Toast.LENGTH_SHORT).show()
                        } else {
                            val device: BluetoothDevice? = readSelectedDevice(selectedDevice)
                            // This is checked again even though the button is disabled without a
                            // device, because the enabled flag comes from the last composition.
                            if (device != null) {
                                // The address is saved before connecting, so it is kept even if
                                // the connection then fails.
                                preferences.edit().putString("last_bt_device_address", device.address).apply()
                                client.connect(
                                    readNtripServer(ntripServer),
                                    port,
                                    readNtripUser(ntripUser),
                                    readNtripPassword(ntripPassword),
                                    readNtripMountpoint(ntripMountpoint),
                                    device,
                                    callbacks
                                )
                            } else {
                                Toast.makeText(context, "블루투스 장치를 먼저 선택해주세요.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                enabled = readSelectedDevice(selectedDevice) != null,
                content = NtripButtonLabels.connectLabel
            )
            Spacer(Modifier.width(8.dp))
            // Disconnect is always enabled and runs no validation.
            Button(
                onClick = remember(client) { client::disconnect },
                content = NtripButtonLabels.disconnectLabel
            )
        }
    }
}
