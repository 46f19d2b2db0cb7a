/*
 * Computes the great-circle distance from a stored coordinate string to a GPS fix, or returns null
 * when the string is not a valid coordinate.
 */
package org.obvivio.field

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.obvivio.field.data.CaptureFix

// Haversine distance in meters between a "lat,lng" reference and a fix
fun bocwDistanceMeters(reference: String, fix: CaptureFix): Double? {
    // Only exactly two comma-separated numbers are accepted, so "12.9, 77.5" parses, while "12.9"
    // or "1,2,3" yields null.
    val values = reference.split(",").map { it.trim().toDoubleOrNull() }
    if (values.size != 2 || values.any { it == null }) return null
    val lat = values[0]!!
    val lng = values[1]!!
    if (!lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
        return null
    }
    val earthMeters = 6_371_000.0
    val latDistance = Math.toRadians(fix.latitude - lat)
    val lngDistance =
        Math.toRadians(fix.longitude - lng)
    val a =
        sin(latDistance / 2).pow(2) + cos(Math.toRadians(lat)) * cos(
            Math.toRadians(
                fix.latitude
            )
        ) * sin(
            lngDistance / 2
        ).pow(
            2
        )
    // Clamping keeps rounding from making a square-root argument negative. Points one degree of
    // latitude apart give c ≈ 0.01745 and about 111,195 m.
    val c =
        2 * atan2(
            sqrt(a.coerceIn(0.0, 1.0)),
            sqrt((1 - a).coerceIn(0.0, 1.0))
        )
    return earthMeters * c
}
