/*
 * Checks UpdateRepository.check against a UpdateService whose fetchVersion ignores the url and
 * returns or throws whatever the lambda gives. Version code 2 comes back unchanged, code 1, equal
 * to the installed one, yields null, and an IOException is swallowed into null rather than thrown.
 */
package cn.obvonex.fabric.inspection

import cn.obvonex.fabric.inspection.data.model.AppVersion
import cn.obvonex.fabric.inspection.data.remote.UpdateService
import cn.obvonex.fabric.inspection.data.update.UpdateRepository
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The update rule: the server's version only when newer than the installed 1, else null, also on failure. */
class UpdateRepositoryTest {
    /**
     * Builds a fresh repository per call, so each case sees only its own answer.
     */
    private fun check(answer: () -> AppVersion) = runBlocking {
        UpdateRepository(object : UpdateService {
            override suspend fun fetchVersion(url: String) = answer()
        }).check()
    }

    @Test
    fun onlyANewerVersionIsOffered() {
        val newer = AppVersion(versionCode = 2, versionName = "1.1")
        assertEquals(newer, check { newer })
        assertEquals(null, check { AppVersion(versionCode = 1, versionName = "1.0") })
        assertEquals(null, check { throw IOException("offline") })
    }
}
