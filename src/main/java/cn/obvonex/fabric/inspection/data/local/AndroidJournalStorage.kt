/*
 * Stores journal values as strings in a private SharedPreferences file, one preference per key,
 * and throws when a write cannot be saved.
 */
package cn.obvonex.fabric.inspection.data.local

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AndroidJournalStorage @Inject constructor(
    @ApplicationContext context: Context,
) : JournalStorage {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("inspection_candidate_journal_v1", Context.MODE_PRIVATE)

    override fun read(key: String): String? {
        return prefs.getString(key, null)
    }

    override fun write(key: String, value: String?) {
        val editor = prefs.edit()
        // A null value deletes the key instead of storing anything.
        if (value == null) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(editor.commit()) {
            "本机草稿写入失败，未发送请求，请检查存储空间"
        }
    }
}
