/*
 * Holds the programmes, the record kinds and the delivery states, each entry with a title string,
 * and FieldRecord, which ties one revision of a record to its owner, programme, kind and state.
 */
package org.obvivio.field.data

/**
 * Each title equals its entry name; for example, SM.title is "SM".
 */
enum class Programme(val title: String) { SM("SM"), EPEP("EPEP"), UPBOCW("UPBOCW") }

/**
 * Entries are ordered by name, not by title. Some titles differ from their names: LOCATION reads
 * "Training location".
 */
enum class RecordKind(val title: String) {
    ACTIVITY("Activity"), ATTENDANCE("Attendance"), ATTENDANCE_IMPORT("Attendance import"),
    CLASS_END("Class end"), CLASS_EVENT("Class event"), CLASS_START("Class start"),
    COMPLETE_BATCH("Complete batch"), COMPLETE_CLASS("Complete class"), EVIDENCE("Evidence"),
    FEEDBACK("Feedback"), LOCATION("Training location"), MEDIA_DELETE("Media delete"),
    PARTICIPANT("Participant"), PARTICIPANT_DELETE("Participant delete"), PARTICIPANT_IMPORT("Participant import"),
    PROGRAM_PROPOSAL("Programme proposal"), RESCHEDULE_CLASS("Reschedule class"), SCHEME_DELETE("Scheme delete"),
    SCHEME_REGISTRATION("Scheme registration"), SET_CLASS_DATE("Class date"), SET_EXTERNAL_BATCH_CODE("External batch code"),
    SUPPORT_REPLY("Support reply"), SUPPORT_TICKET("Support ticket"), TOPICS("Topics")
}

// SENDING is the records column while a claim is in flight; SYNCED reads "Synced" like the server rows beside it.
enum class DeliveryState(val title: String) {
    /**
     * NativeQueue counts PENDING, SENDING, AUTH_REQUIRED and WAITING_SERVICE as queued. LOCAL_ONLY
     * and NEEDS_REVIEW never count as current events.
     */
    LOCAL_ONLY("Saved on this device"), NEEDS_REVIEW("Needs review"), PENDING("Waiting to send"), SENDING("Sending"),
    SYNCED("Synced"), AUTH_REQUIRED("Sign in to send"), WAITING_SERVICE("Waiting for the service")
}

// payload is the decrypted JSON text.
data class FieldRecord(
    val id: String, val owner: String, val programme: Programme, val kind: RecordKind, val revision: Int,
    val payload: String, val state: DeliveryState, val updatedAt: Long, val message: String,
    val serverId: String, val serverRevision: String, val syncProtocol: Int, val acknowledgedAt: Long
)
