package org.obvivio.field

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.ClassSummary
import org.obvivio.field.data.FieldDatabase
import org.obvivio.field.data.Programme
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Composable fun BatchScreen(activity: Activity, db: FieldDatabase, gateway: ProgramGateway, owner: String, programme: Programme, live: Boolean, refresh: Int, reload: () -> Unit, select: (ClassSummary) -> Unit) {
    // The class list is keyed by owner, so switching owner clears it. loading and note carry over
    // until the next load sets them.
    var classes by remember(owner) { mutableStateOf<List<ClassSummary>>(emptyList()) }; var loading by remember { mutableStateOf(false) }; var note by remember { mutableStateOf("") }
    // This runs again whenever owner or refresh changes. The Refresh button only calls reload and
    // never loads anything itself.
    LaunchedEffect(owner,refresh){
        // Sample mode shows one placeholder class with every action flag false and never touches
        // the gateway or the database.
        if(!live){ classes=listOf(ClassSummary(1001,1,"Review training batch","Sample community centre","Review data","Scheduled",false,false,false,"Sample batch for navigation review only.",false,1,false,"")); note="Sample batch \u00b7 no live class actions"; return@LaunchedEffect }
        // On failure fall back to the last downloaded snapshot for this owner
        loading=true; try { val rows=withContext(Dispatchers.IO){loadRows(gateway)}; classes=rows; withContext(Dispatchers.IO){saveRows(db,owner,rows)}; note="Updated ${dateLabel(System.currentTimeMillis())}" } catch (e: Exception) { val cached=withContext(Dispatchers.IO){loadCached(db,owner)}; if(cached==null){note=e.message ?: "No downloaded classes yet. Connect and refresh."} else { val a=JSONArray(cached.first); classes=(0 until a.length()).map{i->cachedClass(a.getJSONObject(i))}; note="Offline snapshot \u00b7 ${dateLabel(cached.second)}. Refresh before class operations." } } finally { loading=false }
    }
    PageColumn {
        Eyebrow("Step 1 \u00b7 Choose class")
        Text("Who are you doing BCV & ACM with?", color=NavCream, style=MaterialTheme.typography.headlineSmall)
        Text("Training records are disposable. Person records are permanent and easy to find later.", color=NavMist, style=MaterialTheme.typography.bodySmall)
        Card { Column(Modifier.padding(15.dp),verticalArrangement=Arrangement.spacedBy(11.dp)){ DashboardCounter(1,"Choose the BCV training class you opened in DTN."); DashboardCounter(2,"Open or add a community member by name, facility, fingerprint or phone."); DashboardCounter(3,"Press Start test only when the member is present.") } }
        // Refresh is disabled in sample mode and while a load is running, so loads never overlap.
        Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp),modifier=Modifier.fillMaxWidth()){ Text("Confirmed BCV training classes",color=NavCream,fontWeight=FontWeight.Bold,modifier=Modifier.weight(1f)); Button({reload()},enabled=live&&!loading){Text("Refresh")} }
        // The empty-list hint shows only for a finished live load, not during loading or in sample
        // mode.
        if(note.isNotBlank()) Text(note,color=NavMist,style=MaterialTheme.typography.bodySmall); if(live&&!loading&&classes.isEmpty()) Text("No BCV Training classes are linked to your programme access yet.",color=NavMist,style=MaterialTheme.typography.bodySmall)
        // The spinner shows above the current list, so earlier classes stay visible during a
        // refresh.
        if(loading)CircularProgressIndicator(color=NavGold); classes.forEach{ c-> ClassSummaryCard(c,programme,live){select(c)} }
    }
}

/**
 * Only these six fields go into a snapshot. cachedClass reads them back, and getInt throws if
 * batchId or day is missing. Permission flags are never stored.
 */
private fun ClassSummary.json() = JSONObject().put("batchId",batchId).put("day",day).put("title",title).put("venue",venue).put("date",date).put("status",status)

// Cached rows carry no permissions; class actions stay disabled until an online refresh.
@Throws(JSONException::class)
private fun cachedClass(o: JSONObject) = ClassSummary(o.getInt("batchId"),o.getInt("day"),o.getString("title"),o.optString("venue"),o.optString("date"),o.optString("status"),false,false,false,"Refresh online to check current permissions and class status.",false,1,false,"")
