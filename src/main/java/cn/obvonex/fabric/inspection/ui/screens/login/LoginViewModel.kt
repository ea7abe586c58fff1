/*
 * Holds the login screen's state for password and SMS-code sign-in. Each field is a private
 * MutableStateFlow exposed read-only. Input handlers clean and cap what is typed. sendSmsCode and
 * login validate first, then call AuthRepository, and isLoading blocks mode changes, mobile edits
 * and new requests until the call returns. Once the repository reports a session, an access check
 * runs and its result is mapped to Entitlement; losing the session resets it to UNKNOWN. A
 * 60-second countdown spaces out SMS requests.
 */
package cn.obvonex.fabric.inspection.ui.screens.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.inspection.data.repository.AuthRepository
import cn.obvonex.fabric.inspection.domain.isMobileIdentity
import cn.obvonex.fabric.inspection.domain.isPasswordIdentity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Reads false until the repository emits. The init collector is a subscriber for the view
     * model's whole life, so sharing never stops while it exists.
     */
    val isLoggedIn: StateFlow<Boolean> = authRepository.isLoggedIn.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false
    )

    /**
     * CHECKING covers the pending request. UNKNOWN means no check has run for the current session.
     */
    enum class Entitlement { UNKNOWN, CHECKING, ENTITLED, NOT_ENTITLED, NO_PERMISSION, ERROR }
    private val _entitlement = MutableStateFlow(Entitlement.UNKNOWN)
    val entitlement = _entitlement.asStateFlow()

    // Declared before init: the prefill below runs at once when the stored mobile is already read.
    private val _mobile = MutableStateFlow("")
    val mobile = _mobile.asStateFlow()

    init {
        // Prefill the last used mobile number if nothing has been typed yet
        viewModelScope.launch {
            val saved = authRepository.lastMobile.first()
            if (saved.isNotBlank() && _mobile.value.isBlank()) {
                _mobile.value = saved
            }
        }
        viewModelScope.launch {
            // Only a login seen while the state is UNKNOWN starts a check. Later true values leave
            // the state alone, so the check does not repeat.
            isLoggedIn.collect { logged ->
                if (logged && _entitlement.value == Entitlement.UNKNOWN) {
                    checkEntitlement()
                } else if (!logged) {
                    _entitlement.value = Entitlement.UNKNOWN
                }
            }
        }
    }

    fun checkEntitlement() {
        viewModelScope.launch {
            _entitlement.value = Entitlement.CHECKING
            val access = authRepository.checkInspectionAccess()
            // An answer that comes after the session ended (a 401 clears it) is dropped, so the
            // next login checks again instead of showing this check's gate.
            if (!isLoggedIn.value) return@launch
            access
                .onSuccess { result ->
                    _entitlement.value = when {
                        // The module flag is tested first, so a closed module reports NOT_ENTITLED
                        // even when permission is also missing.
                        !result.moduleOpened -> Entitlement.NOT_ENTITLED
                        !result.hasPermission -> Entitlement.NO_PERMISSION
                        else -> Entitlement.ENTITLED
                    }
                }
                .onFailure {
                    _entitlement.value = Entitlement.ERROR
                }
        }
    }

    fun logout() {
        viewModelScope.launch { authRepository.logout() }
    }

    private val _mode = MutableStateFlow("password")
    val mode = _mode.asStateFlow()

    private val _code = MutableStateFlow("")
    val code = _code.asStateFlow()

    private val _password = MutableStateFlow("")
    val password = _password.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _countdown = MutableStateFlow(0)
    val countdown = _countdown.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()
    private var countdownJob: Job? = null

    fun setMode(m: String) {
        if (_isLoading.value) return
        _mode.value = m
        // Switching to SMS clears an identity that is not a mobile number, such as an email typed
        // in password mode.
        if (m == "sms" && !isMobileIdentity(_mobile.value)) {
            _mobile.value = ""
        }
        _errorMessage.value = null
    }

    fun onMobileChanged(value: String) {
        if (_isLoading.value) return
        _mobile.value = if (_mode.value == "sms") {
            // In SMS mode, "138 0013-8000" becomes "13800138000": digits only, at most 11.
            // Password mode only trims and caps at 254 characters.
            value.filter { ch -> ch in '0'..'9' }.take(11)
        } else {
            value.trim().take(254)
        }
        _errorMessage.value = null
    }

    fun onCodeChanged(value: String) {
        // Unlike mode and mobile changes, code and password edits are still accepted while a
        // request is loading.
        _code.value = value.filter { it.isDigit() }.take(6)
        _errorMessage.value = null
    }

    fun onPasswordChanged(value: String) {
        _password.value = value.take(32)
        _errorMessage.value = null
    }

    fun sendSmsCode() {
        if (_isLoading.value) return
        // Only the length is checked here; login applies the full isMobileIdentity test.
        if (_mobile.value.length != 11) {
            _errorMessage.value = "请输入正确的手机号"
            return
        }
        // A running countdown means a code was sent recently, so the request is dropped without an
        // error.
        if (_countdown.value > 0) return

        viewModelScope.launch {
            _isLoading.value = true
            authRepository.sendSmsCode(_mobile.value)
                .onSuccess { startCountdown() }
                .onFailure { _errorMessage.value = it.message ?: "发送验证码失败" }
            // Reached after success or failure alike, so the loading flag always clears.
            _isLoading.value = false
        }
    }

    fun login() {
        if (_isLoading.value) return
        // Password mode validates with isPasswordIdentity and SMS mode with isMobileIdentity. The
        // error text follows the same choice.
        if (if (_mode.value == "password") {
                !isPasswordIdentity(_mobile.value)
            } else {
                !isMobileIdentity(_mobile.value)
            }) {
            _errorMessage.value = if (_mode.value == "password") "请输入正确的手机号或邮箱" else "请输入正确的手机号"
            return
        }
        if (_mode.value == "password") {
            if (_password.value.isBlank()) { _errorMessage.value = "请输入密码"; return }
            viewModelScope.launch {
                _isLoading.value = true
                // Success sets nothing here. A completed login is seen only through isLoggedIn.
                authRepository.loginWithPassword(_mobile.value, _password.value)
                    .onFailure { _errorMessage.value = it.message ?: "登录失败" }
                _isLoading.value = false
            }
        } else {
            // Codes of 4 to 6 digits pass, because onCodeChanged caps input at 6.
            if (_code.value.length < 4) { _errorMessage.value = "请输入验证码"; return }
            viewModelScope.launch {
                _isLoading.value = true
                authRepository.login(_mobile.value, _code.value)
                    .onFailure { _errorMessage.value = it.message ?: "登录失败" }
                _isLoading.value = false
            }
        }
    }

    private fun startCountdown() {
        // Cancelling the previous loop keeps two loops from decrementing the same counter.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            _countdown.value = 60
            // Sixty one-second ticks take the counter from 60 to 0, and sendSmsCode works again
            // only at 0.
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value--
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }
}
