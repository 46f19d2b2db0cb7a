/*
 * Renders the selected page of the loaded sheet bytes to a bitmap on the IO dispatcher, then
 * stores the bitmap and the page count in Compose state. It does nothing until bytesState holds
 * data.
 */
package org.obvivio.field

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AttendanceSheetRender(
    private val bytesState: MutableState<ByteArray?>,
    private val bitmapState: MutableState<Bitmap?>,
    private val activity: Activity,
    private val pageState: MutableIntState,
    private val pageCountState: MutableIntState,
    private val errorState: MutableState<String>
) {
    suspend operator fun invoke() {
        val bytes = bytesState.value
            ?: return
        // Clears the previous page so it is not shown while the new one renders, and it stays null
        // if rendering fails.
        bitmapState.value = null
        try {
            val (bitmap, count) = withContext(Dispatchers.IO) {
                renderAttendancePage(activity, bytes, pageState.intValue)
            }
            bitmapState.value = bitmap
            pageCountState.intValue = count
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorState.value = error.message ?: "Unable to display attendance sheet."
        }
    }
}
