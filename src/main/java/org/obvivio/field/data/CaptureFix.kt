package org.obvivio.field.data

// capturedAt is the fix's ISO-8601 time. Only one of the LocationScreens in TrainingScreens.kt sets the last four, from its saved rows.
data class CaptureFix(
    val latitude: Double, val longitude: Double, val accuracy: Float, val capturedAt: String,
    val altitude: Double = Double.NaN, val speed: Double = Double.NaN, val bearing: Double = Double.NaN, val provider: String = ""
)

// A class as the SM gateway lists it; the three action flags follow the status.
data class ClassSummary(
    val batchId: Int, val day: Int, val title: String, val venue: String, val date: String, val status: String,
    val canStart: Boolean, val canEnd: Boolean, val canComplete: Boolean, val hint: String,
    val selfieRequired: Boolean, val faceCount: Int, val paidLocked: Boolean, val completionBlocker: String,
    val recoverableEnd: Boolean = false, val twoStageClosure: Boolean = false,
    // Read only by the other versions of ClassOperations (the batch progress and the day's opening rules).
    val completedDays: Int = 0, val totalDays: Int = 0, val lastFieldLocation: String = "", val startTime: String = "",
    val endTime: String = "", val venueLat: Double? = null, val venueLng: Double? = null,
    val mayOpen: Boolean = false, val mayAttend: Boolean = false, val mayClose: Boolean = false,
    // Read only by the standalone SM screen in SmTrainingWorkspace.kt (its class settings and day contents).
    val supportPlan: String = "", val programText: String = "", val pinnedMessage: String = "", val trainerParticipantId: Int = 0,
    val supportPhone: String = "", val supportEmail: String = "", val googleDriveFolderName: String = "", val googleDriveFolderId: String = "",
    val participantLimit: Int = 0, val days: List<SmDayContent> = emptyList()
)

// One day's content of an SM class.
data class SmDayContent(
    val focus: String = "", val preClassHomework: String = "", val objectives: String = "", val points: String = "", val qa: String = "",
    val mcqText: String = "", val mcqAnswerKey: String = "", val practicalText: String = "", val reflectionHomeworkText: String = "", val onlineSessions: String = ""
)

class BatchSummary

class Selfie
