/*
 * Keeps field records and their sync queue in one SQLite database, with every payload, frozen
 * request and snapshot passed through LocalVault. A save writes the latest revision to records
 * and, when the record is live, adds an outbox row in the same transaction. A sync run calls
 * claimNext, which leases the oldest eligible outbox row. prepareRow then turns local references
 * into server ids and stores the request it built. The sender keeps the lease alive with
 * touchLease and must close it with acknowledge or fail, passing the same PendingChange, because
 * every closing update matches on the lease token. The records.state column follows the outbox row
 * of the record's current revision.
 */
package org.obvivio.field.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schema version 3. When autoSchedule is false, neither persist nor retry schedules
 * FieldSyncWorker, so the caller must start synchronization itself.
 */
class FieldDatabase(
    private val context: Context,
    databaseName: String = "field-records.db",
    private val autoSchedule: Boolean = true
) : SQLiteOpenHelper(context, databaseName, null, 3) {
    /**
     * Each encrypt call passes a context string, and decrypt must be given the same one. Record
     * payloads use "owner/id/revision", outbox payloads add the prefix "outbox/", frozen requests
     * add "request/", and snapshots use "owner/name".
     */
    private val vault = LocalVault(context)

    override fun onConfigure(db: SQLiteDatabase) {
        // With foreign keys enabled, an outbox row needs its records row to exist first. This is
        // why persist writes the record before inserting into the outbox, inside one transaction.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Holds one row per local id, and only its latest revision. acknowledge fills server_id
        // and server_revision. A sync_protocol of 1 marks a row saved live through the outbox, and
        // 0 marks a draft.
        db.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY,owner TEXT NOT NULL,programme TEXT NOT NULL,kind TEXT NOT NULL,revision INTEGER NOT NULL,payload TEXT NOT NULL,state TEXT NOT NULL,updated_at INTEGER NOT NULL,message TEXT NOT NULL,server_id TEXT NOT NULL DEFAULT '',server_revision TEXT NOT NULL DEFAULT '',sync_protocol INTEGER NOT NULL DEFAULT 0,acknowledged_at INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE INDEX records_owner ON records(owner,programme,updated_at)")
        // The composite key makes a later snapshot with the same owner and name replace the
        // earlier one.
        db.execSQL("CREATE TABLE snapshots(owner TEXT NOT NULL,name TEXT NOT NULL,payload TEXT NOT NULL,updated_at INTEGER NOT NULL,PRIMARY KEY(owner,name))")
        createOutbox(db)
    }

    private fun createOutbox(db: SQLiteDatabase) {
        // Keeps one row per record revision. request_json stays null until prepareRow freezes the
        // request, so later attempts resend the same body. lease_until and lease_token guard a row
        // while it is SENDING.
        db.execSQL("CREATE TABLE outbox(record_id TEXT NOT NULL,revision INTEGER NOT NULL,owner TEXT NOT NULL,programme TEXT NOT NULL,kind TEXT NOT NULL,payload TEXT NOT NULL,captured_at TEXT NOT NULL,base_server_revision TEXT NOT NULL,state TEXT NOT NULL,request_json TEXT,attempts INTEGER NOT NULL DEFAULT 0,retry_at INTEGER NOT NULL DEFAULT 0,lease_until INTEGER NOT NULL DEFAULT 0,lease_token TEXT NOT NULL DEFAULT '',created_at INTEGER NOT NULL,message TEXT NOT NULL DEFAULT '',PRIMARY KEY(record_id,revision),FOREIGN KEY(record_id) REFERENCES records(id))")
        // The column order matches claimNext's filter on owner, programme, state and retry_at, and
        // its ordering by created_at.
        db.execSQL("CREATE INDEX outbox_dispatch ON outbox(owner,programme,state,retry_at,created_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase,oldVersion: Int,newVersion: Int){
        // Rows carried up from version 1 receive sync_protocol 0 and have no outbox entry. Every
        // non-review record that is not yet synced is therefore held as NEEDS_REVIEW until it is
        // saved again.
        if(oldVersion<2){
            db.execSQL("ALTER TABLE records ADD COLUMN server_id TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE records ADD COLUMN server_revision TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE records ADD COLUMN sync_protocol INTEGER NOT NULL DEFAULT 0")
            createOutbox(db)
            db.execSQL("UPDATE records SET state='NEEDS_REVIEW',message=? WHERE owner NOT LIKE 'review:%' AND state<>'SYNCED'",arrayOf("Saved by an earlier beta. Open this draft and select its assigned batch/class before syncing."))
        }
        // This is not an else branch. A version 1 database runs both blocks in order and ends up
        // with every column.
        if(oldVersion<3) db.execSQL("ALTER TABLE records ADD COLUMN acknowledged_at INTEGER NOT NULL DEFAULT 0")
    }

    /**
     * Saves with mapped=false, so the record never reaches the outbox. It is stored as
     * NEEDS_REVIEW, or as LOCAL_ONLY for "review:" owners, and carries no dependsOn list or base
     * server revision.
     */
    fun save(owner: String,programme: Programme,kind: RecordKind,payload: JSONObject,id: String?=null):String=
        persist(owner,programme,kind,payload,id,baseServerRevision="",dependsOn=emptyList(),mapped=false)

    /**
     * Saves with mapped=true. The record is queued for synchronization unless the owner starts
     * with "review:".
     */
    fun saveForSync(
        owner: String,programme: Programme,kind: RecordKind,payload: JSONObject,id: String?=null,
        baseServerRevision:String="",dependsOn:List<String> = emptyList()
    ):String=persist(owner,programme,kind,payload,id,baseServerRevision,dependsOn,mapped=true)

    // Legacy location confirmation is always rejected.
    fun confirmLegacyLocation(owner:String,id:String,revision:Int,trainingCentreId:Int):Boolean=
        throw IllegalArgumentException("Failed requirement.")

    /**
     * Validates and normalizes the payload first. It then reads any existing row, writes the next
     * revision, queues it if live, and schedules the worker only after a successful commit. It
     * returns the local id.
     */
    private fun persist(
        owner: String,programme: Programme,kind: RecordKind,payload: JSONObject,id: String?,
        baseServerRevision:String,dependsOn:List<String>,mapped:Boolean
    ):String{
        // Fails with IllegalArgumentException before any database work when the owner is blank or
        // the programme is not allowed.
        require(owner.isNotBlank()&&SyncPolicy.allowed(programme,true))
        val recordId=id ?: UUID.randomUUID().toString()
        // Caller-supplied ids must also parse as UUIDs. Any parse failure is rethrown with a fixed
        // message.
        try{ UUID.fromString(recordId)}catch(e:Throwable){throw IllegalArgumentException("Invalid local record identity.")}
        // The JSON round trip copies the payload, so adding dependsOn or capturedAt does not
        // change the caller's object.
        val recordPayload=JSONObject(payload.toString())
        if(dependsOn.isNotEmpty()){
            // Duplicates are dropped, so ["a","a","b"] becomes ["a","b"]. When the list is empty,
            // any dependsOn already in the payload is left as it is.
            val references=dependsOn.distinct()
            require(!references.contains(recordId))
            recordPayload.put("dependsOn",JSONArray(references))
        }
        // A live record is both mapped for sync and owned by a non-review account. Only live saves
        // write an outbox row.
        val live=mapped&&!owner.startsWith("review:")
        // Synchronized records other than support, proposal and location kinds
        // must name an assigned batch or class.
        require(!live||kind in listOf(
            RecordKind.SUPPORT_TICKET,RecordKind.SUPPORT_REPLY,RecordKind.PROGRAM_PROPOSAL,RecordKind.LOCATION
        )||recordPayload.optInt("batchId")>0||recordPayload.optInt("classId")>0){
            "Select an assigned batch or class before syncing."
        }
        // Unmapped drafts may carry the capture time as epoch milliseconds.
        val capturedAt=if(!mapped&&recordPayload.opt("capturedAt") is Number)
            // A numeric value such as 0 becomes "1970-01-01T00:00:00Z". For mapped saves, a number
            // is read through optString as digits, which then fail Instant.parse and are rejected.
            Instant.ofEpochMilli(recordPayload.getLong("capturedAt")).toString()
        else recordPayload.optString("capturedAt").ifBlank{Instant.now().toString()}
        // A blank or missing value defaults to the current instant. A non-blank value that is not
        // ISO-8601 is rejected.
        require(runCatching{Instant.parse(capturedAt)}.isSuccess){"The capture time is invalid."}
        recordPayload.put("capturedAt",capturedAt)
        // The record update and the outbox insert commit together. Any require or check failure
        // inside rolls both back.
        writableDatabase.beginTransaction()
        try{
            var revision=1
            var exists=false
            var serverId=""
            var serverRevision=""
            var acknowledgedAt=0L
            // The existing row supplies the values that must stay the same and the numbers to
            // carry forward.
            writableDatabase.rawQuery("SELECT owner,programme,revision,kind,server_id,server_revision,acknowledged_at,sync_protocol FROM records WHERE id=?",arrayOf(recordId)).use{
                if(it.moveToFirst()){
                    exists=true
                    // One kind change is allowed: a protocol-0 CLASS_EVENT with no outbox rows may
                    // be saved again as EVIDENCE.
                    val legacyReconcileRollback=it.getInt(7)==0&&it.getString(3)=="CLASS_EVENT"
                        &&kind==RecordKind.EVIDENCE&&!writableDatabase.rawQuery("SELECT 1 FROM outbox WHERE record_id=? LIMIT 1",arrayOf(recordId)).use{outbox->outbox.moveToFirst()}
                    require(it.getString(0)==owner&&it.getString(1)==programme.name&&(it.getString(3)==kind.name||legacyReconcileRollback)){"Record belongs to a different workspace or activity."}
                    // Once a venue has a server id, this record can no longer be changed.
                    require(kind!=RecordKind.LOCATION||it.getString(4).isBlank()){"This venue was already submitted. Create a new location draft for another venue."}
                    // A held request whose outcome is uncertain blocks new revisions until
                    // prepareReconciliation resolves it.
                    require(!canReconcile(owner,recordId)){"Check the existing server receipt before changing this uncertain operation."}
                    if(kind in listOf(RecordKind.SUPPORT_TICKET,RecordKind.SUPPORT_REPLY,RecordKind.LOCATION)){
                        // For support and location kinds, only one submission is allowed. Any
                        // revision that was prepared or synced blocks further saves.
                        val sentAttempt=writableDatabase.rawQuery("SELECT 1 FROM outbox WHERE record_id=? AND owner=? AND (request_json IS NOT NULL OR state='SYNCED') LIMIT 1",arrayOf(recordId,owner)).use{cursor->cursor.moveToFirst()}
                        require(!sentAttempt){"This record has already been submitted. Wait for its receipt before making another change."}
                        // For these kinds, a record already saved live with protocol 1 cannot be
                        // saved again as a draft.
                        require(live||it.getInt(7)==0){"A queued record cannot be converted to an incomplete draft."}
                    }
                    // New ids start at revision 1, and existing ones continue from the stored
                    // revision plus one. The server fields are carried over because the row is
                    // rewritten in full.
                    revision=it.getInt(2)+1
                    serverId=it.getString(4)
                    serverRevision=it.getString(5)
                    acknowledgedAt=it.getLong(6)
                }
            }
            val trainingAccount=owner.startsWith("review:")
            // Review owners stay local, unmapped saves wait for review, and live saves are pending
            // delivery.
            val state=when{
                trainingAccount->DeliveryState.LOCAL_ONLY
                !live->DeliveryState.NEEDS_REVIEW
                else->DeliveryState.PENDING
            }
            val reviewMessage=when{
                trainingAccount->""
                !live&&kind==RecordKind.LOCATION->"Open Training Location to review and submit this saved venue through the existing SM service."
                !live->"Select the assigned batch and class before synchronizing this draft."
                else->""
            }
            val now=System.currentTimeMillis()
            val values=ContentValues().apply{
                // The revision is part of the encryption context, so records() must rebuild that
                // context from the revision stored in the same row.
                put("id",recordId);put("owner",owner);put("programme",programme.name);put("kind",kind.name);put("revision",revision);put("payload",vault.encrypt(recordPayload.toString(),"$owner/$recordId/$revision"));put("state",state.name);put("updated_at",now);put("message",reviewMessage);put("server_id",serverId);put("server_revision",serverRevision);put("sync_protocol",if(live)1 else 0);put("acknowledged_at",acknowledgedAt)
            }
            // Exactly one row must change. check throws IllegalStateException otherwise, which
            // rolls the transaction back.
            if(exists) check(writableDatabase.update("records",values,"id=? AND owner=? AND programme=?",arrayOf(recordId,owner,programme.name))==1)
            else check(writableDatabase.insertOrThrow("records",null,values)!=-1L)
            // Draft saves leave earlier outbox rows as they were.
            if(live){
                // A newer local revision supersedes queued revisions that never
                // produced a request.
                writableDatabase.execSQL("UPDATE outbox SET state='SUPERSEDED' WHERE record_id=? AND owner=? AND state='NEEDS_REVIEW' AND request_json IS NULL",arrayOf(recordId,owner))
                // Support and location kinds also supersede pending revisions that have no frozen
                // request, so only the newest is sent. Other kinds keep earlier PENDING revisions,
                // and claimNext sends them in order.
                if(kind in listOf(RecordKind.SUPPORT_TICKET,RecordKind.SUPPORT_REPLY,RecordKind.LOCATION))
                    writableDatabase.execSQL("UPDATE outbox SET state='SUPERSEDED' WHERE record_id=? AND owner=? AND state='PENDING' AND request_json IS NULL",arrayOf(recordId,owner))
                // Uses the explicit base revision when one is given, otherwise the record's last
                // acknowledged server revision. The outbox payload is encrypted separately under
                // its own "outbox/" context.
                writableDatabase.insertOrThrow("outbox",null,ContentValues().apply{
                    put("record_id",recordId);put("revision",revision);put("owner",owner);put("programme",programme.name);put("kind",kind.name);put("payload",vault.encrypt(recordPayload.toString(),"outbox/$owner/$recordId/$revision"));put("captured_at",capturedAt);put("base_server_revision",if(baseServerRevision.isNotBlank())baseServerRevision else serverRevision);put("state",DeliveryState.PENDING.name);put("created_at",now)
                })
            }
            writableDatabase.setTransactionSuccessful()
        }finally{writableDatabase.endTransaction()}
        // Reached only after a commit, because any exception thrown above propagates before this
        // line.
        if(live&&autoSchedule)FieldSyncWorker.schedule(context)
        return recordId
    }

    /**
     * Decrypts every row for the owner and programme, newest update first. A kind or state name
     * unknown to the enums makes valueOf throw.
     */
    fun records(owner:String,programme:Programme):List<FieldRecord> {
        require(SyncPolicy.allowed(programme,true))
        val loaded=mutableListOf<FieldRecord>()
        readableDatabase.rawQuery("SELECT id,owner,programme,kind,revision,payload,state,updated_at,message,server_id,server_revision,sync_protocol,acknowledged_at FROM records WHERE owner=? AND programme=? ORDER BY updated_at DESC",arrayOf(owner,programme.name)).use{
            while(it.moveToNext()){loaded+=FieldRecord(it.getString(0),owner,programme,RecordKind.valueOf(it.getString(3)),it.getInt(4),vault.decrypt(it.getString(5),"${owner}/${it.getString(0)}/${it.getInt(4)}"),DeliveryState.valueOf(it.getString(6)),it.getLong(7),it.getString(8),it.getString(9),it.getString(10),it.getInt(11),it.getLong(12))}
        }
        return loaded
    }

    fun snapshot(owner:String,name:String,json:String) {
        // Stores the payload encrypted under "owner/name". A failed insert makes check throw.
        check(writableDatabase.insertWithOnConflict("snapshots",null,ContentValues().apply{put("owner",owner);put("name",name);put("payload",vault.encrypt(json,"$owner/$name"));put("updated_at",System.currentTimeMillis())},SQLiteDatabase.CONFLICT_REPLACE)!=-1L)
    }

    /**
     * Returns the decrypted JSON with its update time in milliseconds, or null when no row exists.
     */
    fun snapshot(owner:String,name:String):Pair<String,Long>? =
        readableDatabase.rawQuery("SELECT payload,updated_at FROM snapshots WHERE owner=? AND name=?",arrayOf(owner,name)).use{if(it.moveToFirst())Pair(vault.decrypt(it.getString(0),"$owner/$name"),it.getLong(1)) else null}

    fun holdUnsupportedRecords() {
        // Changes only the records table. Outbox rows keep their states.
        writableDatabase.execSQL("UPDATE records SET state='WAITING_SERVICE',message=? WHERE sync_protocol=0 AND owner NOT LIKE 'review:%' AND state<>'SYNCED'",arrayOf("Open the saved draft and select an assigned batch/class to enable synchronization."))
    }

    fun resumeAuthentication(owner:String,programme:Programme) {
        // Auth-held outbox rows become claimable at once because retry_at is reset to 0. The
        // records rows are then updated to match.
        writableDatabase.execSQL("UPDATE outbox SET state='PENDING',retry_at=0,message='' WHERE owner=? AND programme=? AND state='AUTH_REQUIRED'",arrayOf(owner,programme.name))
        writableDatabase.execSQL("UPDATE records SET state='PENDING',message='' WHERE owner=? AND programme=? AND state='AUTH_REQUIRED'",arrayOf(owner,programme.name))
    }

    // Ids of unsynchronized synchronizable records that belong to the given class.
    fun pendingIds(owner:String,programme:Programme,classId:Int):List<String> =
        records(owner,programme).filter{
            // Parses each decrypted payload. A missing classId reads as 0, so asking for classId 0
            // matches records that have no class.
            it.syncProtocol==1&&it.state!=DeliveryState.SYNCED&&
                JSONObject(it.payload).optInt("classId")==classId
        }.map{it.id}

    /**
     * Leases at most one change for the owner and programme, optionally limited to one record.
     * Returns null when nothing can be prepared yet.
     */
    fun claimNext(
        owner:String,programme:Programme,now:Long=System.currentTimeMillis(),onlyRecordId:String?=null
    ):PendingChange?{
        require(!owner.startsWith("review:")&&SyncPolicy.allowed(programme,true))
        val db=writableDatabase
        db.beginTransaction()
        try{
            // A SENDING row whose lease has run out goes back to PENDING. A row claimed at time t
            // becomes claimable again at t plus 300000 ms.
            db.execSQL("UPDATE outbox SET state='PENDING',lease_token='' WHERE owner=? AND programme=? AND state='SENDING' AND lease_until<=?",arrayOf(owner,programme.name,now))
            val filter=if(onlyRecordId!=null)" AND o.record_id=?" else ""
            // Revisions of one record go out in order. Revision 3 waits while revision 2 is in any
            // state other than SYNCED or SUPERSEDED, including NEEDS_REVIEW.
            val sql="SELECT o.record_id,o.revision,o.kind,o.payload,o.captured_at,o.base_server_revision,o.request_json,o.attempts FROM outbox o WHERE o.owner=? AND o.programme=? AND o.state='PENDING' AND o.retry_at<=?$filter AND NOT EXISTS(SELECT 1 FROM outbox previous WHERE previous.record_id=o.record_id AND previous.revision<o.revision AND previous.state NOT IN ('SYNCED','SUPERSEDED')) ORDER BY o.created_at,o.revision"
            // listOfNotNull drops a null onlyRecordId, so the number of arguments matches the
            // placeholders in the SQL.
            val queryArgs=listOfNotNull(owner,programme.name,now.toString(),onlyRecordId)
            val change=db.rawQuery(sql,queryArgs.toTypedArray()).use{cursor->
                var selected:PendingChange?=null
                // Rows that prepareRow cannot use, because they are blocked or failed, are skipped
                // so a later row can still be claimed.
                while(selected==null&&cursor.moveToNext()){
                    selected=prepareRow(db,cursor,owner,programme,now)
                }
                selected
            }
            // Commits even when nothing was claimed, so lease expiries and NEEDS_REVIEW markings
            // from prepareRow are kept.
            db.setTransactionSuccessful()
            return change
        }finally{db.endTransaction()}
    }

    /**
     * Returns null without writing when a dependency blocks the row, and it stays PENDING. Returns
     * null after marking the row NEEDS_REVIEW when preparation throws. Otherwise it builds or
     * reuses the request and takes the lease.
     */
    private fun prepareRow(
        db:SQLiteDatabase,cursor:Cursor,owner:String,programme:Programme,now:Long
    ):PendingChange?{
        val recordId=cursor.getString(0)
        val revision=cursor.getInt(1)
        val kind=cursor.getString(2)
        val request:JSONObject
        try{
            val encryptedPayload=cursor.getString(3)
            val localPayload=JSONObject(vault.decrypt(encryptedPayload,"outbox/$owner/$recordId/$revision"))
            val attachments=localPayload.optJSONArray("attachments")?:JSONArray()
            // A null request_json means this is the first attempt, so the request is built from
            // the payload. Later attempts reuse the stored request as it was.
            if(cursor.isNull(6)){
                val semantic=JSONObject(localPayload.toString())
                val dependencies=semantic.optJSONArray("dependsOn")?:JSONArray()
                var dependencyBlocked=false
                for(dependencyIndex in 0 until dependencies.length()){
                    // Each dependsOn id must exist for this owner and programme and must already
                    // be SYNCED. Its kind is not checked.
                    val dependency=recordReference(db,owner,programme,dependencies.getString(dependencyIndex))
                    if(dependency==null||dependency.third!=DeliveryState.SYNCED.name){
                        dependencyBlocked=true
                        break
                    }
                }
                val participantLocalId=semantic.optString("participantLocalId")
                // The linked participant's server id must parse as an integer. A non-numeric id
                // throws and is handled in the catch below.
                if(participantLocalId.isNotBlank()){
                    // Wait until the linked participant has a server id.
                    val participant=recordReference(
                        db,owner,programme,participantLocalId,"PARTICIPANT"
                    )
                    if(participant==null||participant.first.isBlank()) dependencyBlocked=true
                    else semantic.put("participantId",participant.first.toIntOrNull()?:error(
                        "Invalid participant mapping."
                    ))
                }
                val locationLocalId=semantic.optString("locationLocalId")
                if(locationLocalId.isNotBlank()){
                    // Wait until the linked venue is synchronized and has a server id.
                    val location=recordReference(
                        db,owner,programme,locationLocalId,RecordKind.LOCATION.name
                    )
                    // The venue needs both a server id and the SYNCED state before
                    // trainingCentreId can be filled.
                    if(location==null||location.first.isBlank()||
                        location.third!=DeliveryState.SYNCED.name) dependencyBlocked=true
                    else semantic.put(
                        "trainingCentreId",location.first.toIntOrNull()?:error("Invalid location mapping.")
                    )
                }
                val mediaLocalId=semantic.optString("mediaLocalId")
                if(mediaLocalId.isNotBlank()){
                    // Media references are only resolved for UPBOCW evidence and
                    // media deletion, once the evidence record is synchronized.
                    require(programme==Programme.UPBOCW&&kind in listOf(
                        "EVIDENCE","MEDIA_DELETE")){"Unsupported media reference."}
                    // The evidence server id must have the form "media:<n>", so "media:42" gives
                    // mediaId 42. A missing prefix or a non-numeric suffix throws and leads to
                    // NEEDS_REVIEW.
                    val evidence=recordReference(
                        db,owner,programme,mediaLocalId,RecordKind.EVIDENCE.name
                    )
                    if(evidence==null||evidence.third!=DeliveryState.SYNCED.name)
                        dependencyBlocked=true
                    else{
                        require(evidence.first.startsWith("media:")){"Invalid media mapping."}
                        semantic.put(
                            "mediaId",evidence.first.substringAfter(':').toInt()
                        )
                    }
                }
                // Returns before any write, so the row stays PENDING with its retry_at unchanged
                // and is tried again on a later claim.
                if(dependencyBlocked) return null
                // The record's own server id exists once an earlier revision has been
                // acknowledged.
                val currentReference=recordReference(db,owner,programme,recordId)
                if(currentReference!=null&&currentReference.first.isNotBlank()){
                    // Later revisions address the server object created for this record.
                    semantic.put("serverId",currentReference.first)
                    if(kind=="PARTICIPANT")
                        semantic.put("participantId",currentReference.first.toIntOrNull()?:error("Invalid participant mapping."))
                    if(kind=="SCHEME_REGISTRATION")
                        semantic.put("registrationId",currentReference.first.toIntOrNull()?:error("Invalid registration mapping."))
                    if(kind==RecordKind.PROGRAM_PROPOSAL.name)
                        semantic.put("proposalId",currentReference.first.toIntOrNull()?:error("Invalid proposal mapping."))
                }
                // Local-only fields are not part of the synchronization request.
                semantic.remove("locationLocalId")
                semantic.remove("dependsOn")
                semantic.remove("participantLocalId")
                semantic.remove("mediaLocalId")
                semantic.remove("previousClassIds")
                semantic.remove("reschedulePlan")
                // Each attachment is reduced to uploadId and kind, and a missing key throws. For
                // participants, photoUploadId takes the last attachment's uploadId. Other kinds
                // send the first attachment's uploadId as uploadId.
                val addressedAttachments=JSONArray()
                for(index in 0 until attachments.length()){
                    val attachment=attachments.getJSONObject(index)
                    addressedAttachments.put(JSONObject()
                        .put("uploadId",attachment.getString("uploadId"))
                        .put("kind",attachment.getString("kind")))
                    if(kind=="PARTICIPANT")
                        semantic.put("photoUploadId",attachment.getString("uploadId"))
                }
                if(attachments.length()>0){
                    semantic.put("attachments",addressedAttachments)
                    if(kind!="PARTICIPANT")
                        semantic.put("uploadId",attachments.getJSONObject(0).getString("uploadId"))
                }
                // capturedAt and baseServerRevision come from the outbox row, not from the
                // payload.
                request=JSONObject()
                    .put("recordId",recordId)
                    .put("revision",revision)
                    .put("requestId",SyncPolicy.requestId(recordId,revision))
                    .put("kind",kind)
                    .put("payload",semantic)
                    .put("capturedAt",cursor.getString(4))
                    .put("baseServerRevision",cursor.getString(5))
            } else {
                // The frozen request is decrypted under the same "request/" context that was used
                // when it was stored.
                request=JSONObject(vault.decrypt(cursor.getString(6),"request/$owner/$recordId/$revision"))
            }
            // A fresh token is made on each claim. touchLease, acknowledge and fail only take
            // effect when they present it.
            val lease=UUID.randomUUID().toString()
            // attempts counts claims, so it rises here and not when an attempt fails.
            val attempts=cursor.getInt(7)+1
            db.update("outbox",ContentValues().apply{
                put("state","SENDING")
                put("lease_until",now+LEASE_MILLIS)
                put("lease_token",lease)
                put("attempts",attempts)
                // The request is stored on every claim, so a later retry after a PENDING failure
                // resends identical JSON.
                put("request_json",vault.encrypt(request.toString(),"request/$owner/$recordId/$revision"))
                put("message","")
            },"record_id=? AND revision=? AND owner=? AND programme=?",arrayOf(recordId,revision.toString(),owner,programme.name))
            // Matches on revision, so a record that already holds a newer local revision keeps its
            // own state.
            db.execSQL("UPDATE records SET state='SENDING',message='' WHERE id=? AND revision=? AND owner=? AND programme=?",arrayOf(recordId,revision,owner,programme.name))
            return PendingChange(owner,programme,recordId,revision,request,attachments,attempts,lease)
        }catch(e:Exception){
            val message="This stored revision could not be prepared. Review its linked participant and attachments before saving a correction."
            db.execSQL("UPDATE outbox SET state='NEEDS_REVIEW',message=? WHERE record_id=? AND revision=? AND owner=? AND programme=?",arrayOf(message,recordId,revision,owner,programme.name))
            db.execSQL("UPDATE records SET state='NEEDS_REVIEW',message=? WHERE id=? AND owner=? AND programme=?",arrayOf(message,recordId,owner,programme.name))
            return null
        }
    }

    /**
     * Returns (server_id, server_revision, state) for a local id within the owner and programme.
     * Returns null when the row is missing or its kind differs from expectedKind.
     */
    private fun recordReference(
        db:SQLiteDatabase,owner:String,programme:Programme,id:String,expectedKind:String?=null
    ):Triple<String,String,String>?{
        val kindFilter=if(expectedKind==null)"" else " AND kind=?"
        val arguments=if(expectedKind==null)arrayOf(id,owner,programme.name)
            else arrayOf(id,owner,programme.name,expectedKind)
        return db.rawQuery("SELECT server_id,server_revision,state FROM records WHERE id=? AND owner=? AND programme=?$kindFilter",arguments).use{
            if(it.moveToFirst())Triple(it.getString(0),it.getString(1),it.getString(2)) else null
        }
    }

    fun touchLease(change:PendingChange){
        // Has no effect once the lease expired and was claimed again, because the token no longer
        // matches.
        writableDatabase.update("outbox",ContentValues().apply{put("lease_until",System.currentTimeMillis()+LEASE_MILLIS)},"record_id=? AND revision=? AND owner=? AND programme=? AND lease_token=? AND state='SENDING'",change.claimArgs())
    }

    fun acknowledge(change:PendingChange,ack:JSONObject):Boolean{
        // SyncPolicy decides whether the acknowledged record id and revision answer this claim.
        require(SyncPolicy.acceptsAck(change.recordId,change.revision,ack.getString("recordId"),ack.getInt("revision"))){"The server returned a different record acknowledgement."}
        val serverId=ack.getString("serverId")
        val serverRevision=ack.getString("serverRevision")
        val appliedAt=ack.optString("appliedAt")
        // appliedAt is only checked for being non-blank and is not stored.
        require(serverId.isNotBlank()&&serverRevision.isNotBlank()&&appliedAt.isNotBlank()){"The server acknowledgement is incomplete."}
        writableDatabase.beginTransaction()
        try{
            // When the lease was lost or already closed, the method returns false and writes
            // nothing else.
            val updated=writableDatabase.update("outbox",ContentValues().apply{put("state",DeliveryState.SYNCED.name);put("message","");put("lease_token","");put("lease_until",0)},"record_id=? AND revision=? AND owner=? AND programme=? AND lease_token=? AND state='SENDING'",change.claimArgs())
            if(updated==0)return false
            // The server id is stored whatever the record's current revision is. The state below
            // becomes SYNCED only when the revision still matches, so a newer local revision stays
            // pending.
            writableDatabase.execSQL("UPDATE records SET server_id=?,server_revision=?,acknowledged_at=? WHERE id=? AND owner=? AND programme=?",arrayOf(serverId,serverRevision,System.currentTimeMillis(),change.recordId,change.owner,change.programme.name))
            writableDatabase.execSQL("UPDATE records SET state='SYNCED',message='' WHERE id=? AND revision=? AND owner=? AND programme=?",arrayOf(change.recordId,change.revision,change.owner,change.programme.name))
            // Later unprepared revisions that were based on the old base, or on none, move to the
            // new server revision. For example, revision 1 acknowledged as "s5" moves revision 2
            // from "" to "s5".
            writableDatabase.execSQL("UPDATE outbox SET base_server_revision=? WHERE record_id=? AND revision>? AND owner=? AND programme=? AND request_json IS NULL AND (base_server_revision=? OR base_server_revision='')",arrayOf(serverRevision,change.recordId,change.revision,change.owner,change.programme.name,change.request.optString("baseServerRevision")))
            writableDatabase.setTransactionSuccessful()
        }finally{writableDatabase.endTransaction()}
        return true
    }

    /**
     * Closes the lease with an outcome. It has no effect unless the caller still holds the lease.
     */
    fun fail(change:PendingChange,state:DeliveryState,message:String,retryAt:Long=0,definiteRejection:Boolean=false){
        require(state in listOf(DeliveryState.PENDING,DeliveryState.AUTH_REQUIRED,DeliveryState.NEEDS_REVIEW,DeliveryState.WAITING_SERVICE))
        writableDatabase.beginTransaction()
        try{
            // True when the records row has moved past the revision being failed.
            val newerRevision=writableDatabase.rawQuery("SELECT revision FROM records WHERE id=? AND owner=? AND programme=?",arrayOf(change.recordId,change.owner,change.programme.name)).use{it.moveToFirst()&&it.getInt(0)>change.revision}
            val changed=writableDatabase.update("outbox",ContentValues().apply{
                val queueState=when{
                    // A change waiting for the service stays queued.
                    state==DeliveryState.WAITING_SERVICE->DeliveryState.PENDING.name
                    // A rejected revision that already has a newer local
                    // revision is superseded instead of held for review.
                    state==DeliveryState.NEEDS_REVIEW&&definiteRejection&&newerRevision->
                        "SUPERSEDED"
                    else->state.name
                }
                // The message is cut to 2000 characters. retry_at delays the next claim, and
                // clearing the lease frees the row.
                put("state",queueState);put("message",message.take(2000));put("retry_at",retryAt);put("lease_until",0);put("lease_token","")
                // Dropping the frozen request means canReconcile no longer reports this revision,
                // and persist can accept a correction.
                if(state==DeliveryState.NEEDS_REVIEW&&definiteRejection) putNull("request_json")
            },"record_id=? AND revision=? AND owner=? AND programme=? AND lease_token=? AND state='SENDING'",change.claimArgs())
            if(changed==1){
                // Auth holds and uncertain reviews apply to the record at any revision. Other
                // outcomes apply only while the record is still at this revision.
                if(state==DeliveryState.AUTH_REQUIRED||(state==DeliveryState.NEEDS_REVIEW&&!definiteRejection))
                    writableDatabase.execSQL("UPDATE records SET state=?,message=? WHERE id=? AND owner=? AND programme=?",arrayOf(state.name,message.take(2000),change.recordId,change.owner,change.programme.name))
                else writableDatabase.execSQL("UPDATE records SET state=?,message=? WHERE id=? AND revision=? AND owner=? AND programme=?",arrayOf(state.name,message.take(2000),change.recordId,change.revision,change.owner,change.programme.name))
            }
            writableDatabase.setTransactionSuccessful()
        }finally{writableDatabase.endTransaction()}
    }

    /**
     * True while any row is PENDING, including ones backed off until later, or SENDING.
     */
    fun hasRetryable(owner:String,programme:Programme):Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM outbox WHERE owner=? AND programme=? AND state IN ('PENDING','SENDING') LIMIT 1",arrayOf(owner,programme.name)).use{it.moveToFirst()}

    fun canReconcile(owner:String,id:String):Boolean =
        // True when an already prepared request for this record is held for review.
        readableDatabase.rawQuery("SELECT 1 FROM outbox WHERE owner=? AND record_id=? AND state='NEEDS_REVIEW' AND request_json IS NOT NULL LIMIT 1",arrayOf(owner,id)).use{it.moveToFirst()}

    /**
     * Releases one record's held requests and claims one at once, in a single transaction that
     * claimNext's own transaction joins. The programme comes from the lowest held revision. A
     * "review:" owner makes claimNext throw.
     */
    fun prepareReconciliation(owner:String,id:String):PendingChange?{
        writableDatabase.beginTransaction()
        try{
            val programme=writableDatabase.rawQuery("SELECT programme FROM outbox WHERE owner=? AND record_id=? AND state='NEEDS_REVIEW' AND request_json IS NOT NULL ORDER BY revision LIMIT 1",arrayOf(owner,id)).use{if(it.moveToFirst())it.getString(0) else null}?:return null
            writableDatabase.execSQL("UPDATE outbox SET state='PENDING',retry_at=0 WHERE owner=? AND record_id=? AND state='NEEDS_REVIEW' AND request_json IS NOT NULL",arrayOf(owner,id))
            // Returns null when an earlier revision still blocks. The released rows then stay
            // PENDING once committed.
            val change=claimNext(owner,Programme.valueOf(programme),onlyRecordId=id)
            writableDatabase.setTransactionSuccessful()
            return change
        }finally{writableDatabase.endTransaction()}
    }

    /**
     * True when a row is backed off into the future or is currently leased.
     */
    fun hasDeferredWork(owner:String,programme:Programme):Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM outbox WHERE owner=? AND programme=? AND ((state='PENDING' AND retry_at>?) OR state='SENDING') LIMIT 1",arrayOf(owner,programme.name,System.currentTimeMillis().toString())).use{it.moveToFirst()}

    /**
     * Clears the back-off of PENDING outbox rows for one record. The record row moves to PENDING
     * only from PENDING or WAITING_SERVICE.
     */
    fun retry(owner:String,id:String):Boolean{
        var changed=false
        writableDatabase.beginTransaction()
        try{
            changed=writableDatabase.update("outbox",ContentValues().apply{put("retry_at",0);put("message","")},"owner=? AND record_id=? AND state='PENDING'",arrayOf(owner,id))>0
            if(changed)writableDatabase.execSQL("UPDATE records SET state='PENDING',message='' WHERE owner=? AND id=? AND state IN ('PENDING','WAITING_SERVICE')",arrayOf(owner,id))
            writableDatabase.setTransactionSuccessful()
        }finally{writableDatabase.endTransaction()}
        // Scheduled after the commit, and only when some row changed.
        if(changed&&autoSchedule)FieldSyncWorker.schedule(context)
        return changed
    }

    /**
     * The order matches the placeholders record_id, revision, owner, programme and lease_token
     * used by the lease-checked updates.
     */
    private fun PendingChange.claimArgs() =
        arrayOf(recordId,revision.toString(),owner,programme.name,leaseToken)

    /**
     * Five minutes, 300000 ms, per claim or touchLease.
     */
    companion object{const val LEASE_MILLIS=5*60_000L}
}
