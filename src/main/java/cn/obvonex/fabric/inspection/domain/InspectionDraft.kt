/*
 * Holds a locally kept edit of one inspection roll and checks it. from builds a draft whose
 * request mirrors a server roll, validate rejects drafts tied to another user, company, task or
 * version, and draftMatchesRoll compares a draft with a later server roll to tell whether that
 * roll already reflects it.
 */
package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.model.DefectRecord
import cn.obvonex.fabric.inspection.data.model.DefectRecordReq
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
     * Each require throws IllegalArgumentException, so the first failed check in this order stops
     * validation: scope, ownership, version, pending kind, measurements, defects, photos.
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
        // The request's expected version must equal the base roll's ut, and the base must have
        // arrived with its defects field.
        require(body.expectedUt == base.ut && base.hasDefectsField) {
            "草稿版本或服务端快照不完整，请核对服务端记录"
        }
        require(pending == null || pending in setOf("save", "complete")) {
            "未决操作类型无效"
        }
        // A null length, weight or width fails here, as do NaN, infinity and negatives.
        require(
            listOf(body.lengthM, body.weightKg, body.width).all {
                it != null && it.isFinite() && it >= 0
            }
        ) { "长度、重量、门幅必须为有效的非负数" }
        // A null defect list makes the expression null, so the check fails; an empty list passes.
        require(body.defects?.all {
            it.position.isFinite() && it.position >= 0 &&
                it.lengthCm.isFinite() && it.lengthCm >= 0 &&
                it.points >= 0 && it.side in setOf("left", "center", "right")
        } == true) { "疵点数据无效，请检查位置、长度与扣分" }
        // Every key in localPhotos must equal the timestamp of some defect; with no photos this
        // passes.
        body.defects?.let { defects ->
            require(localPhotos.keys.all { key -> defects.any { it.timestamp == key } }) {
                "照片与疵点记录不匹配"
            }
        }
    }
    companion object {
        /**
         * The new draft has no photos and no pending action, and the roll's ut becomes the
         * expected version.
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

fun DefectRecord.toRequest(): DefectRecordReq = DefectRecordReq(
    defectCode, defectName, position, lengthCm, points, side, imageUrl, remark, timestamp
)

fun DefectRecordReq.toRecord(localUri: String = ""): DefectRecord = DefectRecord(
    defectCode = defectCode,
    defectName = defectName,
    position = position,
    lengthCm = lengthCm,
    points = points,
    side = side,
    imageUrl = imageUrl,
    remark = remark,
    timestamp = timestamp,
    localImageUri = localUri
)

/**
 * Accepts a roll only with the expected id and task, a positive ut (null counts as 0), one of four
 * statuses, a present defects field, and finite non-negative figures.
 */
fun InspectionRoll.validServerRoll(taskId: Long, rollId: Long = id): Boolean {
    return id == rollId && id > 0 && qualityTaskId == taskId &&
        (ut ?: 0L) > 0 && status in setOf("pending", "in_progress", "completed", "scrapped") &&
        hasDefectsField && defects != null &&
        listOf(
            lengthM, weightKg, width,
            totalPoints, pointsPer100m, pointsPer100y
        ).all { it.isFinite() && it >= 0 }
}

/**
 * False for an invalid server roll or a null draft defect list; defects are compared pairwise in
 * order, so a reordered list does not match.
 */
fun InspectionDraft.draftMatchesRoll(roll: InspectionRoll): Boolean {
    if (!roll.validServerRoll(taskId, base.id)) return false
    return body.lengthM.sameValue(roll.lengthM) &&
        body.weightKg.sameValue(roll.weightKg) &&
        body.width.sameValue(roll.width) &&
        body.remark == roll.remark &&
        (body.defects ?: return false).let { defects ->
            defects.size == roll.defectList.size &&
                defects.zip(roll.defectList).all { (planned, actual) ->
                    planned.defectCode == actual.defectCode &&
                        planned.defectName == actual.defectName &&
                        planned.position.sameValue(actual.position) &&
                        planned.lengthCm.sameValue(actual.lengthCm) &&
                        (planned.points == 0 || planned.points == actual.points) &&
                        planned.side == actual.side &&
                        planned.remark == actual.remark &&
                        planned.imageUrl == actual.imageUrl
                }
        }
}

/**
 * Null never matches; doubles within 1e-6 count as equal, e.g. 2.0000005 and 2.0.
 */
private fun Double?.sameValue(other: Double): Boolean = this != null && kotlin.math.abs(this - other) <= 0.000001
