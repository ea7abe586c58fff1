/*
 * Exposes the signed-in user's name, mobile and company from UserPreferences as StateFlows for the
 * settings screen, and forwards logout to AuthRepository on the view model's scope.
 */
package cn.obvonex.fabric.inspection.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.inspection.data.local.UserPreferences
import cn.obvonex.fabric.inspection.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    userPreferences: UserPreferences
) : ViewModel() {

    /**
     * Each flow starts as an empty string and stops collecting five seconds after its last
     * subscriber leaves; collectors returning within that window reuse the running collection.
     */
    val userName: StateFlow<String> = userPreferences.userName
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    val userMobile: StateFlow<String> = userPreferences.userMobile
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    val companyName: StateFlow<String> = userPreferences.companyName
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /**
     * The launched call is cancelled if the view model is cleared before it finishes.
     */
    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
        }
    }
}
