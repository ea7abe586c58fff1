package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.UpdateInspectionRollRequest

data class InspectionDraft(
    val userId: Long,
    val companyId: Long,
    val taskId: Long,
    val base: InspectionRoll,
    val body: UpdateInspectionRollRequest,
    val localPhotos: Map<Long, String> = emptyMap(),
    /** save = 保存；complete = 完成验布 */
    val pending: String? = null
) {
    /**
     * Throws IllegalArgumentException at the first failed check.
     */
    fun validate(scope: InspectionScope) {
        scope.requireValid()
        require(
            userId == scope.userId &&
            companyId == scope.companyId &&
            taskId > 0 &&
            base.id > 0 &&
            body.id == base.id &&
            base.qualityTaskId == taskId
        ) { "草稿归属不匹配，已停止操作" }
        // expectedUt must equal the base snapshot's ut, and the snapshot must have carried a
        // defects field.
        require(body.expectedUt == base.ut && base.hasDefectsField) {
            "草稿版本或服务端快照不完整，请核对服务端记录"
        }
        require(pending == null || pending in setOf("save", "complete")) {
            "未决操作类型无效"
        }
        // Null, NaN and infinity fail; zero passes.
        require(
            listOf(body.lengthM, body.weightKg, body.width).all {
                it != null && it.isFinite() && it >= 0
            }
        ) { "长度、重量、门幅必须为有效的非负数" }
        // A null defect list fails; an empty list passes.
        require(body.defects?.all {
            it.position.isFinite() && it.position >= 0 &&
                it.lengthCm.isFinite() && it.lengthCm >= 0 &&
                it.points >= 0 && it.side in setOf("left", "center", "right")
        } == true) { "疵点数据无效，请检查位置、长度与扣分" }
        // Every photo key must match a defect timestamp; defects without photos are allowed.
        body.defects?.let { defects ->
            require(localPhotos.keys.all { key -> defects.any { it.timestamp == key } }) {
                "照片与疵点记录不匹配"
            }
        }
    }
    companion object {
        /**
         * A fresh draft expects the roll's current ut, has no photos and nothing pending.
         */
        fun from(scope: InspectionScope, roll: InspectionRoll): InspectionDraft {
            return InspectionDraft(
                scope.userId,
                scope.companyId,
                roll.qualityTaskId,
                roll,
                UpdateInspectionRollRequest(
                    roll.id,
                    roll.ut,
                    roll.lengthM,
                    roll.weightKg,
                    roll.width,
                    roll.defectList.map { it.toRequest() },
                    remark = roll.remark
                )
            )
        }
    }
}
