/*
 * Identifies the signed-in user and company; storageKey joins both ids, e.g. 7_3.
 */
package cn.obvonex.fabric.inspection.domain

data class InspectionScope(
    val userId: Long,
    val companyId: Long,
    val generation: Long = 0
) {
    fun requireValid() {
        require(userId > 0 && companyId > 0) { "请重新登录并选择企业" }
    }

    val storageKey: String get() = "${userId}_$companyId"
}
