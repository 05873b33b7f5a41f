/*
 * A Compose settings dialog loads values from the "app_prefs" shared preferences into remembered
 * state. It lets the user edit the coordinate system code, map offsets, recording interval,
 * Bluetooth receiver, NTRIP connection fields and the battery optimisation exemption. Preference
 * writes for these fields happen only in the confirm button; cancel or dismissal drops the edits,
 * because they live only in remembered state. While the dialog is in composition, a broadcast
 * receiver feeds the list of discovered devices and re-reads bonded devices whenever the bond
 * state changes. Permission and Bluetooth-enable requests go through activity result launchers.
 * NTRIP fields are kept as MutableState holders so the same holders can be handed to the preset
 * dialog, the mountpoint and connect items, and the small read and write helpers at the bottom.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import java.util.Locale

/**
 * The MissingPermission lint is suppressed for the whole dialog because Bluetooth calls are
 * guarded by runtime checks inside it rather than by annotations. ntripClient and
 * ntripConnectionCallbacks are only passed on to the connect item. onIntervalSaved receives the
 * clamped interval after a save. onDismissRequest is called both after a save and by the cancel
 * button.
 */
@SuppressLint("MissingPermission")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsDialog(
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    onDismissRequest: () -> Unit,
    onIntervalSaved: (Float) -> Unit
) {
    val context = LocalContext.current
    // Null when the composition's context is not an Activity; the permission callback then cannot
    // check rationale and falls back to a toast.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current

    // Every initial value below is read once inside remember, so reopening the dialog reloads from
    // preferences, but recompositions keep the user's unsaved edits.
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    var selectedEpsg by remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }
    // The interval is stored as a Float but shown as a truncated integer; for example, a stored
    // 2.7 shows as "2". On save, the text is parsed again, clamped to 1..600 and defaults to 5
    // when unparsable.
    var intervalInput by remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f).toInt().toString()) }
    // Locale.US forces a dot decimal separator, so the text parses back with toFloatOrNull on
    // save; for example, 0.5 shows as "0.50". An unparsable offset is saved as 0.
    var offsetX by remember { mutableStateOf(String.format(Locale.US,"%.2f", sharedPrefs.getFloat("map_offset_x", 0f))) }
    var offsetY by remember { mutableStateOf(String.format(Locale.US,"%.2f", sharedPrefs.getFloat("map_offset_y", 0f))) }

    val bluetoothAdapter: BluetoothAdapter? = remember {
        BluetoothAdapter.getDefaultAdapter()
    }
    // Refreshed by refreshPairedDevices from the adapter's bonded set, and never edited directly
    // by the UI.
    var pairedDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // Filled by the broadcast receiver during a scan and cleared at the start of each new scan.
    var discoveredDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var isDiscovering by remember { mutableStateOf(false) }
    var showPermissionDeniedDialog by remember { mutableStateOf(false) }

    // NTRIP 설정을 위한 상태 변수
    val ntripServerState = remember { mutableStateOf(sharedPrefs.getString("ntrip_server", "") ?: "") }
    // Each NTRIP value keeps both the holder and a delegated var. The var serves reads and writes
    // in this function, while the holder is passed to the helper items so they share the same
    // state.
    var ntripServer by ntripServerState
    val ntripPortState = remember { mutableStateOf(sharedPrefs.getString("ntrip_port", "2101") ?: "2101") }
    var ntripPort by ntripPortState
    val ntripUserState = remember { mutableStateOf(sharedPrefs.getString("ntrip_user", "") ?: "") }
    var ntripUser by ntripUserState
    val ntripPasswordState = remember { mutableStateOf(sharedPrefs.getString("ntrip_password", "") ?: "") }
    var ntripPassword by ntripPasswordState
    val ntripMountpointState = remember { mutableStateOf(sharedPrefs.getString("ntrip_mountpoint", "") ?: "") }
    var ntripMountpoint by ntripMountpointState
    // Starts as null and is restored from last_bt_device_address by refreshPairedDevices. The
    // selection itself is not among the values written by the confirm button.
    val selectedDeviceState = remember { mutableStateOf<BluetoothDevice?>(null) }
    var selectedDevice by selectedDeviceState
    // Starts empty on every opening, so the mountpoint menu has no entries until the list is
    // filled through the shared holder.
    val ntripMountpointsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var ntripMountpoints by ntripMountpointsState
    val isFetchingMountPointsState = remember { mutableStateOf(false) }
    val mountPointMenuExpandedState = remember { mutableStateOf(false) }
    var mountPointMenuExpanded by mountPointMenuExpandedState
    var pairedDeviceMenuExpanded by remember { mutableStateOf(false) }
    var showServerListDialog by remember { mutableStateOf(false) }

    // Not remembered, so it is fetched again on each recomposition; only the boolean below is
    // kept.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    var isIgnoringBatteryOptimizations by remember { mutableStateOf(
        powerManager.isIgnoringBatteryOptimizations(context.packageName)) }

    // The exemption is changed in a system screen, so the value is read again on every ON_RESUME
    // when the user comes back. Without this, the button label would stay stale until the dialog
    // is reopened.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The result is ignored. After the user enables Bluetooth, they have to press the button again
    // to start a scan.
    val enableBluetoothLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { }

    // Used for every runtime Bluetooth permission request in this dialog. The action that
    // triggered the request is not resumed, which is why a granted result only asks the user to
    // try again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allPermissionsGranted = permissions.values.all { it }
        if (allPermissionsGranted) {
            Toast.makeText(context, "권한이 허용되었습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
        } else {
            if (activity != null) {
                // 다시 묻지 않도록 거부된 권한이 있으면 설정 화면 안내
                val permanentlyDenied = permissions.keys.any { key ->
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, key)
                }
                if (permanentlyDenied) {
                    showPermissionDeniedDialog = true
                } else {
                    Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Below API 31 (S), the Bluetooth permissions are install-time, so this returns true without
    // checking. From S on, the named runtime permission must actually be granted.
    fun hasBluetoothPermission(context: Context, permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Before Android 12, permissions are granted at install time
        }
    }

    // Without BLUETOOTH_CONNECT on S and later, this launches a permission request and returns
    // with the list unchanged. A null adapter yields an empty list through orEmpty.
    fun refreshPairedDevices() {
        val permission = Manifest.permission.BLUETOOTH_CONNECT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(arrayOf(permission))
            return
        }
        pairedDevices = bluetoothAdapter?.bondedDevices?.toList().orEmpty()
        val lastAddr = sharedPrefs.getString("last_bt_device_address", null)
        // The saved device is restored only while nothing is selected, so a device the user picked
        // is never overwritten by later refreshes. If the saved address is not among the bonded
        // devices, the selection stays null.
        if (lastAddr != null && selectedDevice == null) {
            pairedDevices.find { it.address == lastAddr }?.let {
                selectedDevice = it
            }
        }
    }

    // The checks run in order (no adapter, adapter disabled, missing scan permission), and each
    // one stops the call at the first failing step. A scan already running is cancelled before the
    // list is cleared, so results from the old and new scans do not mix.
    fun startDiscovery() {
        if (bluetoothAdapter == null) return
        if (!bluetoothAdapter.isEnabled) {
            enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        if (!hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
            permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN))
            return
        }
        if (isDiscovering) bluetoothAdapter.cancelDiscovery()
        discoveredDevices = emptyList()
        bluetoothAdapter.startDiscovery().also { isDiscovering = true }
        Toast.makeText(context, "검색 시작...", Toast.LENGTH_SHORT).show()
    }

    // Remembered so that the exact instance registered in the effect below is the one unregistered
    // on dispose. Its reads of discoveredDevices and selectedDevice go through state, so it sees
    // current values even though it is created once.
    val receiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // From API 33 (TIRAMISU) on, the typed getParcelableExtra overload is
                        // used; older versions fall back to the untyped one.
                        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }
                        // Devices are de-duplicated by address, because a single scan can report
                        // the same device more than once. A device is added only while
                        // BLUETOOTH_CONNECT is held.
                        if (device != null && !discoveredDevices.any { it.address == device.address }) {
                            if (hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                                discoveredDevices = discoveredDevices + device
                            }
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        isDiscovering = false
                    }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }
                        // A missing extra yields BluetoothDevice.ERROR, which matches neither
                        // branch, so the broadcast is ignored. Intermediate states such as bonding
                        // are ignored as well.
                        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                            BluetoothDevice.BOND_BONDED -> {
                                Toast.makeText(context, "${device?.name ?: "장치"} 연결 완료", Toast.LENGTH_SHORT).show()
                                // Saving the address right after bonding makes the next
                                // refreshPairedDevices select this device, but only if no device
                                // is selected yet.
                                device?.address?.let { sharedPrefs.edit().putString("last_bt_device_address", it).apply() }
                                refreshPairedDevices()
                            }
                            BluetoothDevice.BOND_NONE -> {
                                refreshPairedDevices()
                            }
                        }
                    }
                }
            }
        }
    }

    // Runs once when the dialog enters composition, so the paired list and the restored selection
    // are ready before the user opens the menu.
    LaunchedEffect(Unit) {
        refreshPairedDevices()
    }

    // The receiver lives exactly as long as the dialog. Disposal cancels any scan still running
    // before unregistering, so closing the dialog stops discovery.
    DisposableEffect(Unit) {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        context.registerReceiver(receiver, filter)
        onDispose {
            bluetoothAdapter?.cancelDiscovery()
            context.unregisterReceiver(receiver)
        }
    }

    // Shown only when a denial can no longer be prompted. The confirm button opens this app's
    // details page in the system settings.
    if (showPermissionDeniedDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDeniedDialog = false },
            title = { Text("권한 필요") },
            text = { Text("블루투스 기기를 검색하려면 블루투스 권한이 필요합니다. 설정으로 이동하여 앱 권한을 허용해주세요.") },
            confirmButton = {
                Button(onClick = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                    context.startActivity(intent)
                    showPermissionDeniedDialog = false
                }) { Text("설정으로 이동") }
            },
            dismissButton = { Button(onClick = { showPermissionDeniedDialog = false }) { Text("취소") } }
        )
    }

    // The selected preset is copied into the five NTRIP states only. Nothing is stored until the
    // confirm button of this dialog is pressed.
    if (showServerListDialog) {
        NtripServerSelectionDialog(
            onDismissRequest = { showServerListDialog = false },
            onServerSelected = { server, port, user, password, mountpoint ->
                ntripServer = server
                ntripPort = port
                ntripUser = user
                ntripPassword = password
                ntripMountpoint = mountpoint
                showServerListDialog = false
            }
        )
    }

    // Rebuilt on every recomposition. The codes are all four-digit strings, so sorting them as
    // text matches numeric order, and toMap keeps that order for the menu.
    val epsgOptions = mapOf(
        "4326" to "경위도",
        "5181" to "GRS80/Y50만",
        "5185" to "GRS80 서부원점",
        "5186" to "GRS80 중부원점",
        "5187" to "GRS80 동부원점",
        "5188" to "GRS80 동해원점"
    ).toList().sortedBy { it.first }.toMap()

    var expanded by remember { mutableStateOf(false) }

    AlertDialog(
        modifier = Modifier.height(600.dp),
        onDismissRequest = onDismissRequest,
        title = { Text(text = "환경 설정", style = MaterialTheme.typography.titleLarge) },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                item {
                    Text(text = "EPGS 좌표계 설정", style = MaterialTheme.typography.titleSmall)
                    // The callback's requested value is ignored, and the state is simply toggled
                    // on each anchor click.
                    ExposedDropdownMenuBox(
                        expanded = expanded,
                        onExpandedChange = {
                            expanded = !expanded
                        }
                    ) {
                        // Read-only, and it shows only the code; the label appears only inside the
                        // menu entries.
                        OutlinedTextField(
                            readOnly = true,
                            value = selectedEpsg,
                            onValueChange = { },
                            label = { Text("좌표계 선택") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                            modifier = Modifier
                                .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                                .fillMaxWidth()
                        )
                        ExposedDropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            epsgOptions.forEach { (code, name) ->
                                DropdownMenuItem(
                                    text = { Text("$code ($name)") },
                                    onClick = {
                                        selectedEpsg = code
                                        expanded = false
                                    }
                                )
                            }
                        }
                    }
                }
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(text = "지도 중심점 보정", style = MaterialTheme.typography.titleSmall)
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = offsetX,
                            onValueChange = { offsetX = it },
                            label = { Text("X 오프셋 (m)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        OutlinedTextField(
                            value = offsetY,
                            onValueChange = { offsetY = it },
                            label = { Text("Y 오프셋 (m)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(text = "기록 간격 설정", style = MaterialTheme.typography.titleSmall)
                }
                item {
                    OutlinedTextField(
                        value = intervalInput,
                        onValueChange = { intervalInput = it },
                        label = { Text("기록 간격 (1~600초)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item { Spacer(modifier = Modifier.height(16.dp)) }
                item { Text(text = "블루투스 연결", style = MaterialTheme.typography.titleSmall) }
                item {
                    // Pairing happens in the system settings screen. When it completes,
                    // ACTION_BOND_STATE_CHANGED reaches the receiver, which refreshes the paired
                    // list.
                    Button(
                        onClick = {
                            if (!hasBluetoothPermission(context,Manifest.permission.BLUETOOTH_CONNECT)) {
                                permissionLauncher.launch(arrayOf(
                                    Manifest.permission.BLUETOOTH_CONNECT))
                            } else {
                                // 블루투스 설정 화면으로 이동
                                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                                context.startActivity(intent)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("블루투스 설정 열기")
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Box(modifier = Modifier.weight(1f)) {
                            // Opening the menu re-reads the bonded devices first, so devices
                            // paired elsewhere appear without reopening the dialog.
                            ExposedDropdownMenuBox(
                                expanded = pairedDeviceMenuExpanded,
                                onExpandedChange = {
                                    if (it) refreshPairedDevices()
                                    pairedDeviceMenuExpanded = it
                                }
                            ) {
                                OutlinedTextField(
                                    value = selectedDevice?.name ?: "장치 선택",
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text("수신기 장치") },
                                    trailingIcon = {
                                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = pairedDeviceMenuExpanded)
                                    },
                                    modifier = Modifier
                                        .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                                        .fillMaxWidth(),
                                    enabled = pairedDevices.isNotEmpty()
                                )
                                ExposedDropdownMenu(
                                    expanded = pairedDeviceMenuExpanded,
                                    onDismissRequest = { pairedDeviceMenuExpanded = false }
                                ) {
                                    pairedDevices.forEach { device ->
                                        DropdownMenuItem(
                                            text = { Text(device.name ?: "알 수 없는 장치") },
                                            onClick = {
                                                selectedDevice = device
                                                pairedDeviceMenuExpanded = false
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A disabled adapter gets an enable request here. Both a null adapter and
                        // an enabled one fall through to startDiscovery, which returns early for
                        // null.
                        Button(
                            onClick = {
                                if (bluetoothAdapter?.isEnabled == false) {
                                    enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                                } else {
                                    startDiscovery()
                                }
                            }
                        ) { Text(if (isDiscovering) "검색 중..." else "새 장치 검색") }
                    }
                }
                // distinctBy repeats the receiver's address check at display time. These entries
                // are only shown and cannot be selected. The selectable device comes from the
                // paired menu above.
                items(discoveredDevices.distinctBy{it.address}) { device ->
                    if (hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                        Text(
                            text = "${device.name ?: "알 수 없는 장치"}\n${device.address}",
                            modifier = Modifier
                                .padding(vertical = 8.dp)
                                .fillMaxWidth()
                        )
                    }
                }
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(text = "NTRIP 설정", style = MaterialTheme.typography.titleSmall)
                }
                // Opens the preset list, which overwrites the fields below when an entry is
                // tapped.
                item {
                    Button(
                        onClick = { showServerListDialog = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("NTRIP 서버 선택")
                    }
                }
                item {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        OutlinedTextField(
                            value = ntripServer,
                            onValueChange = { ntripServer = it },
                            label = { Text("NTRIP 서버") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // The port stays a string both in state and in preferences, and it is not
                    // parsed or checked here.
                    OutlinedTextField(
                        value = ntripPort,
                        onValueChange = { ntripPort = it },
                        label = { Text("포트") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    OutlinedTextField(
                        value = ntripUser,
                        onValueChange = { ntripUser = it },
                        label = { Text("사용자 이름") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The password is only masked on screen; the value is stored as plain text in
                    // preferences on save.
                    OutlinedTextField(
                        value = ntripPassword,
                        onValueChange = { ntripPassword = it },
                        label = { Text("비밀번호") },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The menu offers only entries from ntripMountpoints, so the read-only field keeps
                // showing the saved mountpoint until a fetched entry is chosen.
                item {
                    ExposedDropdownMenuBox(
                        expanded = mountPointMenuExpanded,
                        onExpandedChange = { mountPointMenuExpanded = it }
                    ) {
                        OutlinedTextField(
                            readOnly = true,
                            value = ntripMountpoint,
                            onValueChange = { },
                            label = { Text("마운트포인트") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = mountPointMenuExpanded) },
                            modifier = Modifier
                                .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                                .fillMaxWidth()
                        )
                        ExposedDropdownMenu(
                            expanded = mountPointMenuExpanded,
                            onDismissRequest = { mountPointMenuExpanded = false }
                        ) {
                            ntripMountpoints.forEach {
                                DropdownMenuItem(
                                    text = { Text(it) },
                                    onClick = {
                                        ntripMountpoint = it
                                        mountPointMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
                item {
                    // Passes the shared holders for port, fetching flag, server, user, password,
                    // mountpoint list and menu expansion. Any value written through them shows up
                    // directly in the fields and the dropdown above.
                    with(SettingsDialogMountPointItem(context, ntripPortState, isFetchingMountPointsState, ntripServerState, ntripUserState, ntripPasswordState, ntripMountpointsState, mountPointMenuExpandedState)) { invoke() }
                }
                item {
                    // Receives the preferences, the client and the callbacks, plus the live NTRIP
                    // and device holders, so it acts on the current unsaved field values.
                    with(SettingsDialogConnectItem(context, sharedPrefs, ntripClient, ntripConnectionCallbacks, ntripPortState, selectedDeviceState, ntripServerState, ntripUserState, ntripPasswordState, ntripMountpointState)) { invoke() }
                }

                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(text = "앱 권한", style = MaterialTheme.typography.titleSmall)
                }

            item { Spacer(modifier = Modifier.height(8.dp)) }

            // When already exempt, the button opens the general exemption settings list.
            // Otherwise, it asks the system to exempt this package, identified by a package: URI.
            // In both cases, the ON_RESUME observer updates the label on return.
            item {
                // --- 배터리 최적화 항목 ---
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Button(onClick = {
                        if (isIgnoringBatteryOptimizations) {
                            // 이미 예외 처리된 경우, 제어판으로 바로 이동
                            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            context.startActivity(intent)
                        } else {
                            // 예외 처리되지 않은 경우, 해제를 위해 팝업 실행
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                data = Uri.parse("package:${context.packageName}")
                            }
                            context.startActivity(intent)
                        }
                    }, modifier = Modifier.fillMaxWidth()) {
                        // The label is shown in the error color while the exemption is missing.
                        Text(if (isIgnoringBatteryOptimizations)
                            "배터리 최적화 해제됨 (설정 열기)"
                        else
                            "배터리 최적화 해제 필요",
                            color = if (!isIgnoringBatteryOptimizations) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                    }
                }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val newInterval = intervalInput.toFloatOrNull()?.coerceIn(1f, 600f) ?: 5f
                sharedPrefs.edit()
                    .putString("epsg_code", selectedEpsg)
                    .putFloat("recording_interval", newInterval)
                    .putFloat("map_offset_x", offsetX.toFloatOrNull() ?: 0f)
                    .putFloat("map_offset_y", offsetY.toFloatOrNull() ?: 0f)
                    .putString("ntrip_server", ntripServer)
                    .putString("ntrip_port", ntripPort)
                    .putString("ntrip_user", ntripUser)
                    .putString("ntrip_password", ntripPassword)
                    .putString("ntrip_mountpoint", ntripMountpoint)
                    .apply()

                onIntervalSaved(newInterval)

                Toast.makeText(context, "저장되었습니다.", Toast.LENGTH_SHORT).show()
                onDismissRequest()
            }) { Text("확인") }
        },
        dismissButton = {
            Button(onClick = onDismissRequest) { Text("취소") }
        }
    )
}

/**
 * Shows a fixed list of presets. Tapping a row passes that row's host, port, user, password and
 * mountpoint to onServerSelected. The caller closes the dialog in that callback, and the empty
 * confirm slot leaves dismissal or selection as the only ways out.
 */
@Composable
fun NtripServerSelectionDialog(
    onDismissRequest: () -> Unit,
    onServerSelected: (host: String, port: String, user: String, pass: String, mount: String) -> Unit
) {
    val servers = listOf(
        NtripServerInfo("RTS1", "rts1.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM23"),
        NtripServerInfo("RTS2", "rts2.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM32"),
        NtripServerInfo("RTS3", "rts3.ngii.go.kr", "2101", "", "ngii", "GVRS"),
        NtripServerInfo("MYGPS", "kr.icecors.com", "8686", "user1", "YOUR_PASSWORD", "Mountpoint")
    )

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("NTRIP 서버 목록") },
        text = {
            LazyColumn {
                // The whole row is clickable, so there is no separate select button.
                items(servers) { server ->
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            onServerSelected(server.host, server.port, server.user, server.pass, server.mountpoint)
                        }
                        .padding(vertical = 8.dp)) {
                        Text(
                            text = server.name,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                        Text(
                            text = "${server.host}:${server.port}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "사용자: ${server.user}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "마운트포인트: ${server.mountpoint}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The comparison with servers.last() uses equality, so no divider is drawn
                        // after the final entry.
                        if (server != servers.last()) {
                            HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
                        }
                    }
                }
            }
        },
        confirmButton = { }
    )
}

/**
 * These one-line helpers read or write a holder's value. They let code that receives only the
 * MutableState holders use the same state the dialog renders.
 */
internal fun readNtripServer(ntripServer: MutableState<String>): String = ntripServer.value

internal fun readNtripPort(ntripPort: MutableState<String>): String = ntripPort.value

internal fun readNtripUser(ntripUser: MutableState<String>): String = ntripUser.value

internal fun readNtripPassword(ntripPassword: MutableState<String>): String = ntripPassword.value

internal fun readNtripMountpoint(ntripMountpoint: MutableState<String>): String = ntripMountpoint.value

internal fun readSelectedDevice(selectedDevice: MutableState<BluetoothDevice?>): BluetoothDevice? = selectedDevice.value

internal fun readIsFetching(isFetchingMountPoints: MutableState<Boolean>): Boolean = isFetchingMountPoints.value

/**
 * Writing the value recomposes every reader of this holder, including the fetch button label
 * below.
 */
internal fun writeIsFetching(isFetchingMountPoints: MutableState<Boolean>, value: Boolean) {
    isFetchingMountPoints.value = value
}

internal fun writeMountPoints(mountPoints: MutableState<List<String>>, value: List<String>) {
    mountPoints.value = value
}

internal fun writeMountPointMenuExpanded(mountPointMenuExpanded: MutableState<Boolean>, value: Boolean) {
    mountPointMenuExpanded.value = value
}

/**
 * Reading the holder's value here subscribes this composable, so the label switches between the
 * spinner and the text when the fetching flag changes.
 */
@Composable
internal fun SettingsDialogFetchButtonLabel(isFetchingMountPointsState: MutableState<Boolean>) {
    val isFetchingMountPoints = readIsFetching(isFetchingMountPointsState)
    if (isFetchingMountPoints) {
        // onPrimary is used so the spinner stays visible against the button's primary background.
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaterialTheme.colorScheme.onPrimary)
    } else {
        Text("마운트포인트 목록 가져오기")
    }
}

// The labels of the NTRIP connect and disconnect buttons.
internal object NtripButtonLabels {
    /**
     * Both labels are RowScope lambdas, so they can be passed directly as a Button's content slot.
     */
    val connectLabel: @Composable RowScope.() -> Unit = { Text("NTRIP 연결") }
    val disconnectLabel: @Composable RowScope.() -> Unit = { Text("연결 끊기") }
}
