/*
 * Validates a login identity as either an 11-digit mobile number or an email address, and builds
 * the matching password LoginRequest. The email check runs first. No 11-digit string can contain
 * "@", so the two branches never overlap.
 */
package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.model.LoginRequest

/**
 * matches() must cover the whole string, so "138000000001" with 12 digits fails.
 */
private val mobilePattern = Regex("[0-9]{11}")
private val emailPattern = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")

fun isMobileIdentity(value: String): Boolean = value.matches(mobilePattern)

fun isEmailIdentity(value: String): Boolean = value.length <= 254 && value.matches(emailPattern)

fun isPasswordIdentity(value: String): Boolean {
    return isMobileIdentity(value.trim()) || isEmailIdentity(value.trim())
}

/**
 * Only the identity is trimmed, so a password such as " 13800000000 " reaches the mobile_password
 * branch without its spaces. A blank password or an unmatched identity throws
 * IllegalArgumentException carrying the user-facing message.
 */
fun passwordLoginRequest(identity: String, password: String): LoginRequest {
    val normalized = identity.trim()
    require(isPasswordIdentity(normalized) && password.isNotBlank()) { "请输入正确的手机号或邮箱及密码" }
    return if (isEmailIdentity(normalized)) {
        LoginRequest(mobile = "", loginType = "email", email = normalized, password = password)
    } else {
        LoginRequest(mobile = normalized, password = password, loginType = "mobile_password")
    }
}
