/*
 * Helpers for the Nearby Connections API: a status becomes "[code]message", using the library's
 * name for the code when no message is set. A byte payload is split into newline-separated header
 * fields.
 */
package com.drasarix.connect

import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.Payload
import java.util.Locale

fun toDebugString(status: Status): String {
    return String.format(Locale.US,"[%d]%s",
        status.statusCode,
        status.statusMessage ?: ConnectionsStatusCodes.getStatusCodeString(status.statusCode)
    )
}

fun Payload.getHeader(): List<String>? {
    return this.asBytes()?.let { String(it).split("\n") }
}
