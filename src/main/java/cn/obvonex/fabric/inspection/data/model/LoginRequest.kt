/*
 * Carries login credentials for Gson, which writes the phone number under the capitalized key
 * "Mobile".
 */
package cn.obvonex.fabric.inspection.data.model

import com.google.gson.annotations.SerializedName

/**
 * Credential fields that are not given default to empty strings, and email stays null.
 */
data class LoginRequest(
    @SerializedName("Mobile")           val mobile: String,
    @SerializedName("verificationCode") val code: String = "",
    @SerializedName("password")         val password: String = "",
    @SerializedName("loginType")        val loginType: String = "mobile",
    @SerializedName("platform")         val platform: String = "app",
    @SerializedName("email")            val email: String? = null,
)
