/*
 * Draws a settings-dialog row whose button asks the NTRIP server for its mount point list, using
 * the server, port, user and password states. A busy flag is set before the request and cleared in
 * the result callback. That flag both disables the button and drives its label. On success the
 * list is stored and the mount point menu opens; on failure only a toast with the error appears.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.example.ntripclient.NtripClient

internal class SettingsDialogMountPointItem(
    private val context: Context,
    private val ntripPort: MutableState<String>,
    private val isFetchingMountPoints: MutableState<Boolean>,
    private val ntripServer: MutableState<String>,
    private val ntripUser: MutableState<String>,
    private val ntripPassword: MutableState<String>,
    private val mountPoints: MutableState<List<String>>,
    private val mountPointMenuExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = remember(context) {
                    {
                        // Port text such as "" or "21a" yields null, shows a toast and sends no
                        // request, so the busy flag is never set.
                        val port: Int? = readNtripPort(ntripPort).toIntOrNull()
                        if (port == null) {
                            Toast.makeText(context, "유효한 포트 번호를 입력하세요.", Toast.LENGTH_SHORT).show()
                        } else {
                            // The flag is set before the request so the button disables at once,
                            // which blocks a second overlapping fetch.
                            writeIsFetching(isFetchingMountPoints, true)
                            NtripClient.fetchMountPoints(
                                readNtripServer(ntripServer),
                                port,
                                readNtripUser(ntripUser),
                                readNtripPassword(ntripPassword)
                            ) { foundMountPoints: List<String>, err: String? ->
                                writeIsFetching(isFetchingMountPoints, false)
                                // The busy flag is already cleared, so the button works again
                                // after both outcomes. On error the previous list is left
                                // unchanged.
                                if (err != null) {
                                    Toast.makeText(context, "마운트포인트 가져오기 실패: $err", Toast.LENGTH_LONG).show()
                                } else {
                                    // An empty result still stores an empty list, opens the menu
                                    // and reports 0 found.
                                    writeMountPoints(mountPoints, foundMountPoints)
                                    writeMountPointMenuExpanded(mountPointMenuExpanded, true)
                                    Toast.makeText(context, "${foundMountPoints.size}개의 마운트포인트를 찾았습니다.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                },
                enabled = !readIsFetching(isFetchingMountPoints),
                content = { SettingsDialogFetchButtonLabel(isFetchingMountPoints) }
            )
        }
    }
}
