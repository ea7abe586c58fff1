/*
 * Exception for a record changed elsewhere while the local draft stays kept.
 */
package cn.obvonex.fabric.inspection.domain

class InspectionConflict(
    message: String = "记录已在别处更新。本机草稿已保留，请核对后决定是否放弃本地更改"
) : IllegalStateException(message)
