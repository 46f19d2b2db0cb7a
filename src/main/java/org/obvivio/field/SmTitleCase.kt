/*
 * Capitalises each run of letters and marks, lowercasing the rest.
 */
package org.obvivio.field

import java.util.Locale

fun String.smTitleCase() = Regex("[\\p{L}\\p{M}]+").replace(this) { match ->
    match.value.lowercase().replaceFirstChar { it.titlecase(Locale.ROOT) }
}
