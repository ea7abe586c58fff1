/*
 * Marks the application class so Hilt generates its dependency container.
 */
package cn.obvonex.fabric.inspection

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class JennyFabricInspectionApp : Hilt_JennyFabricInspectionApp() {
}
