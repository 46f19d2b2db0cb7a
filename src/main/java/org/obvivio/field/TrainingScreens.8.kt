package org.obvivio.field

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obvivio.field.data.FieldDatabase
import org.json.JSONArray
import org.json.JSONObject

private const val LocationCatalogSnapshotV1 = "location-catalog"
private const val LocationListSnapshotV2 = "location-list-v2"
private const val LocationPageSize = 5

// Loads the district list and the location catalog from the gateway, falling back to the
// locally stored snapshots, then keeps the current location page within range.
private suspend fun locationScreenRefresh(
    gateway: ProgramGateway,
    database: FieldDatabase,
    account: String,
    districts: MutableState<List<Pair<Int, String>>>,
    locations: MutableState<List<JSONObject>>,
    locationPage: MutableIntState
) {
    val bootstrap = try {
        withContext(Dispatchers.IO) {
            val loadedBootstrap = gateway.bootstrap()
            database.snapshot(account, LocationCatalogSnapshotV1, loadedBootstrap.toString())
            loadedBootstrap
        }
    } catch (error: Exception) {
        // With no stored snapshot the gateway error is rethrown, and districts and locations keep
        // their old values.
        withContext(Dispatchers.IO) { database.snapshot(account, LocationCatalogSnapshotV1) }?.let { JSONObject(it.first) } ?: throw error
    }
    val districtValues = bootstrap.optJSONArray("districts") ?: JSONArray()
    districts.value = (0 until districtValues.length()).map { offset ->
        val district = districtValues.getJSONObject(offset)
        district.getInt("districtId") to district.getString("districtName")
    }
    val loadedLocations = try {
        withContext(Dispatchers.IO) {
            gateway.locationCatalog().also { database.snapshot(account, LocationListSnapshotV2, it.toString()) }
        }
    } catch (error: Exception) {
        // Unlike the bootstrap, a failed catalog load with no snapshot becomes an empty list
        // instead of an error.
        withContext(Dispatchers.IO) { database.snapshot(account, LocationListSnapshotV2)?.let { JSONArray(it.first) } } ?: JSONArray()
    }
    locations.value = (0 until loadedLocations.length()).map(loadedLocations::getJSONObject)
    // Clamps the page so a shrunken list never leaves it past the end. It only ever lowers the
    // page. With 12 locations the last page is (12 - 1) / 5 = 2, and an empty list gives page 0.
    locationPage.intValue = locationPage.intValue.coerceAtMost(((locations.value.size - 1) / LocationPageSize).coerceAtLeast(0))
}
