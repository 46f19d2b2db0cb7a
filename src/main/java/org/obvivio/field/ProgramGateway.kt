/*
 * Declares a gateway covering login, batches, classes, locations, class actions and class editing,
 * where nearly every member ends in one shared helper that throws IllegalStateException. Only
 * authenticated, owner, name and lock return normally. They give false, empty strings and Unit.
 * Any data or action call, including reading the role property, fails at runtime with the same
 * message. The trailing CaptureSelfie composable likewise only shows a status text.
 */
package org.obvivio.field

import android.app.Activity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.obvivio.field.data.BatchSummary
import org.obvivio.field.data.CaptureFix
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.Selfie
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity argument is neither stored nor used, so construction has no side effects and keeps
 * no reference to it.
 */
class ProgramGateway(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    /**
     * Constant false with no backing state, so calling login can never change it, because login
     * throws first.
     */
    fun authenticated() = false
    fun owner() = ""
    fun name() = ""
    /**
     * Declared as String but routed through unavailable(), whose Nothing type lets each throwing
     * member satisfy any declared return type.
     */
    fun legacyToken(): String = unavailable()

    /**
     * Shared exit for every throwing member, and its message is what callers receive from each
     * failed call.
     */
    private fun unavailable(): Nothing = throw IllegalStateException("UPBOCW mobile authentication and synchronization APIs must be implemented before live use.")

    fun login(username: String, password: String): Unit = unavailable()
    fun batches(): List<BatchSummary> = unavailable()
    fun classes(): List<ClassSummary> = unavailable()
    fun details(batchId: Int, day: Int): ClassSummary = unavailable()
    fun overview(financialYearId: Int = 0): JSONObject = unavailable()
    fun handoff(destination: String, batchId: Int = 0): String = unavailable()
    fun bootstrap(): JSONObject = unavailable()
    fun createLocation(payload: JSONObject): JSONObject = unavailable()
    fun locations(): List<String> = unavailable()
    fun locationCatalog(): JSONArray = unavailable()
    fun deleteLocation(id: Int): JSONObject = unavailable()
    fun start(c: ClassSummary, fix: CaptureFix, selfie: Selfie?): JSONObject = unavailable()
    fun end(c: ClassSummary, fix: CaptureFix, signature: String, remarks: String): JSONObject = unavailable()
    fun complete(batchId: Int): JSONObject = unavailable()
    fun logout(): Unit = unavailable()
    /**
     * One of the few members that does not throw: it does nothing and returns Unit, so it can be
     * called at any time.
     */
    fun lock() = Unit
    fun refreshClass(c: ClassSummary): ClassSummary = unavailable()
    fun refreshBatchProgress(initial: ClassSummary, current: ClassSummary): ClassSummary = unavailable()
    /**
     * Takes its own Activity per call, separate from the constructor's, yet throws before reading
     * any argument.
     */
    fun submitClassAction(activity: Activity, action: String, c: ClassSummary, fix: CaptureFix?, selfie: Selfie?, signature: SignaturePad, remarks: String): JSONObject = unavailable()
    fun action(c: ClassSummary, fix: CaptureFix?, action: String, key: String, selfie: Selfie? = null, remarks: String = ""): JSONObject = unavailable()
    fun downloadLocationMaster(owner: String): LocationMaster = unavailable()
    fun districts(): List<Pair<Int, String>> = unavailable()
    fun currentBatch(): JSONObject? = unavailable()
    fun classSummary(batchId: Int): ClassSummary = unavailable()
    /**
     * The last three parameters default to null, so callers may omit them; the call still throws.
     */
    fun updateClass(batchId: Int, code: String?, displayName: String?, supportPlan: String?, programText: String?, pinnedMessage: String?, trainerParticipantId: Int?, supportPhone: String?, supportEmail: String?, googleDriveFolderName: String?, googleDriveFolderId: String?, participantLimit: Int?, totalDays: Int?, startDate: String? = null, endDate: String? = null, timing: String? = null): Unit = unavailable()
    fun saveContent(batchId: Int, day: Int, focus: String?, preClassHomework: String?, objectives: String?, points: String?, qa: String?, mcqText: String?, mcqAnswerKey: String?, practicalText: String?, reflectionHomeworkText: String?, onlineSessions: String?): Unit = unavailable()
    fun deleteClass(batchId: Int, reason: String): Unit = unavailable()
    fun restoreClass(batchId: Int): Unit = unavailable()
    fun confirmNextStart(batchId: Int, startDate: String, cohortMembers: List<Int>): Unit = unavailable()
    /**
     * The vararg accepts any number of untyped fields, and no count or type is checked before the
     * throw.
     */
    fun createClass(vararg fields: Any?): Unit = unavailable()
    fun reserveSeat(batchId: Int?, startDate: String): String = unavailable()
    /**
     * A getter with no stored value, so merely reading role throws, on every access.
     */
    val role: PlatformRole get() = unavailable()
}

/**
 * Shows fixed text, never invokes onCaptured so no Selfie is produced, and does not read required.
 */
@Composable
fun CaptureSelfie(required: Int, onCaptured: (Selfie) -> Unit) = Text("UPBOCW evidence workflow is being integrated.")
