package org.obvivio.field.data

// capturedAt is the fix's ISO-8601 time.
data class CaptureFix(val latitude: Double, val longitude: Double, val accuracy: Float, val capturedAt: String)

// A class as the SM gateway lists it; the three action flags follow the status.
data class ClassSummary(
    val batchId: Int, val day: Int, val title: String, val venue: String, val date: String, val status: String,
    val canStart: Boolean, val canEnd: Boolean, val canComplete: Boolean, val hint: String,
    val selfieRequired: Boolean, val faceCount: Int, val paidLocked: Boolean, val completionBlocker: String,
    val recoverableEnd: Boolean = false, val twoStageClosure: Boolean = false
)

class BatchSummary

class Selfie
