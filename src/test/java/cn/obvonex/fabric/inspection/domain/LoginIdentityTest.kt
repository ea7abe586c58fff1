/*
 * Checks that passwordLoginRequest trims the identity and picks mobile or email login, and that
 * isPasswordIdentity rejects malformed input.
 */
package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.model.LoginRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LoginIdentityTest {
    @Test
    fun mobileEmailAndMalformedIdentities() {
        assertEquals(LoginRequest(mobile = "13800000001", password = "pw", loginType = "mobile_password"),
            passwordLoginRequest(" 13800000001 ", "pw"))
        // An email login still sends mobile as an empty string.
        assertEquals(LoginRequest(mobile = "", password = "pw", loginType = "email", email = "qc@mill.example"),
            passwordLoginRequest(" qc@mill.example ", "pw"))
        // Rejects 10 and 12 digits, a letter among digits, a domain without a dot, a space, and a
        // 255-character address.
        listOf("1380000000", "138000000012", "1380000000a", "qc@mill", "q c@mill.example", "a".repeat(247) + "@mill.cn")
            .forEach { assertFalse(it, isPasswordIdentity(it)) }
    }
}
