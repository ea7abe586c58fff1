/*
 * Journal record of a create request: UUID key, JSON body, optional server id and response flag.
 */
package cn.obvonex.fabric.inspection.data.local

data class PendingCreation(
    val key: String,
    val body: String,
    val serverId: Long? = null,
    val incompatibleResponse: Boolean = false,
)
