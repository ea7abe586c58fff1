/*
 * Keeps the logged-in session (token, user and company ids, names) in a DataStore preferences file
 * and exposes each value as a Flow that emits again on every change. Missing keys read as 0L or an
 * empty string. Every login save and every clear raises a generation counter, so an
 * InspectionScope read earlier stops matching once the session changes. clearIfCurrent relies on
 * that counter to wipe only the session the caller saw, and the last-used mobile survives all
 * clears.
 */
package cn.obvonex.fabric.inspection.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cn.obvonex.fabric.inspection.domain.InspectionScope
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so the delegate gives one DataStore instance for the "user_prefs" file
 * across the process.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_prefs")

@Singleton
class UserPreferences @Inject constructor(@ApplicationContext private val context: Context) {

    class Session(val scope: InspectionScope, val token: String)

    // Scope and token are built from the same preferences snapshot, so they always belong to the
    // same login.
    val session: Flow<Session> = context.dataStore.data.map { prefs ->
        Session(
            scope = InspectionScope(
                userId = prefs[KEY_USER_ID] ?: 0L,
                companyId = prefs[KEY_COMPANY_ID] ?: 0L,
                generation = prefs[KEY_GENERATION] ?: 0L,
            ),
            token = prefs[KEY_TOKEN].orEmpty(),
        )
    }

    val lastMobile: Flow<String> = context.dataStore.data.map { it[KEY_LAST_MOBILE].orEmpty() }

    val token: Flow<String> = context.dataStore.data.map { it[KEY_TOKEN].orEmpty() }
    val userId: Flow<Long> = context.dataStore.data.map { it[KEY_USER_ID] ?: 0L }
    val companyId: Flow<Long> = context.dataStore.data.map { it[KEY_COMPANY_ID] ?: 0L }
    val userName: Flow<String> = context.dataStore.data.map { it[KEY_USER_NAME].orEmpty() }
    val userMobile: Flow<String> = context.dataStore.data.map { it[KEY_USER_MOBILE].orEmpty() }
    val companyName: Flow<String> = context.dataStore.data.map { it[KEY_COMPANY_NAME].orEmpty() }
    // Needs both a non-empty token and a company id above zero; a token stored with company id 0
    // counts as logged out.
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map {
        it[KEY_TOKEN].orEmpty().isNotEmpty() && (it[KEY_COMPANY_ID] ?: 0L) > 0
    }

    suspend fun saveLoginInfo(
        token: String, userId: Long, companyId: Long,
        userName: String, userMobile: String, companyName: String,
    ) {
        context.dataStore.edit {
            // Raised inside the same edit as the new values, e.g. 4 becomes 5, so a scope captured
            // at 4 no longer matches in clearIfCurrent.
            it[KEY_GENERATION] = (it[KEY_GENERATION] ?: 0L) + 1L
            it[KEY_TOKEN] = token
            it[KEY_USER_ID] = userId
            it[KEY_COMPANY_ID] = companyId
            it[KEY_USER_NAME] = userName
            it[KEY_USER_MOBILE] = userMobile
            it[KEY_COMPANY_NAME] = companyName
            // 手机号同步记住
            if (userMobile.isNotBlank()) it[KEY_LAST_MOBILE] = userMobile
        }
    }

    suspend fun clearLoginInfo() {
        // Clears without checking who is logged in; KEY_LAST_MOBILE is left so the last mobile
        // stays available.
        context.dataStore.edit {
            it[KEY_GENERATION] = (it[KEY_GENERATION] ?: 0L) + 1L
            it.remove(KEY_TOKEN)
            it.remove(KEY_USER_ID)
            it.remove(KEY_COMPANY_ID)
            it.remove(KEY_USER_NAME)
            it.remove(KEY_USER_MOBILE)
            it.remove(KEY_COMPANY_NAME)
        }
    }

    suspend fun clearIfCurrent(scope: InspectionScope) {
        context.dataStore.edit {
            val current = InspectionScope(
                userId = it[KEY_USER_ID] ?: 0L,
                companyId = it[KEY_COMPANY_ID] ?: 0L,
                generation = it[KEY_GENERATION] ?: 0L,
            )
            // Compared through InspectionScope's equals: if a newer login moved the generation
            // from 5 to 6 while scope still holds 5, the edit changes nothing.
            if (current != scope) return@edit
            // Equals the stored generation plus one, because the check above passed.
            it[KEY_GENERATION] = scope.generation + 1L
            it.remove(KEY_TOKEN)
            it.remove(KEY_USER_ID)
            it.remove(KEY_COMPANY_ID)
            it.remove(KEY_USER_NAME)
            it.remove(KEY_USER_MOBILE)
            it.remove(KEY_COMPANY_NAME)
        }
    }

    companion object {
        internal val KEY_TOKEN = stringPreferencesKey("token")
        internal val KEY_USER_ID = longPreferencesKey("user_id")
        internal val KEY_COMPANY_ID = longPreferencesKey("company_id")
        internal val KEY_USER_NAME = stringPreferencesKey("user_name")
        internal val KEY_USER_MOBILE = stringPreferencesKey("user_mobile")
        internal val KEY_COMPANY_NAME = stringPreferencesKey("company_name")
        internal val KEY_LAST_MOBILE = stringPreferencesKey("last_mobile")
        /**
         * No clear removes this key, so the counter keeps growing across logins.
         */
        internal val KEY_GENERATION = longPreferencesKey("session_generation")
    }
}
