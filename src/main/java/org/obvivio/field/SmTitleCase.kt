/*
 * Capitalises each run of letters and marks, lowercasing the rest.
 */
package org.obvivio.field

import java.util.Locale

fun smTitleCase(value: String) = Regex("[\\p{L}\\p{M}]+").replace(value) { match ->
    match.value.lowercase().replaceFirstChar { it.titlecase(Locale.ROOT) }
}
