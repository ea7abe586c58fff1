package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.model.DefectRecord
import cn.obvonex.fabric.inspection.data.model.DefectRecordReq
import cn.obvonex.fabric.inspection.data.model.InspectionRoll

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
 * rollId defaults to roll.id, so that check only bites when a caller passes the expected id. A
 * null or zero ut fails, and all six numbers must be finite and non-negative.
 */
fun InspectionRoll.validServerRoll(taskId: Long, rollId: Long = id): Boolean {
    val roll = this
    return roll.id == rollId && roll.id > 0 && roll.qualityTaskId == taskId &&
        (roll.ut ?: 0L) > 0 && roll.status in setOf("pending", "in_progress", "completed", "scrapped") &&
        roll.hasDefectsField && roll.defects != null &&
        listOf(
            roll.lengthM, roll.weightKg, roll.width,
            roll.totalPoints, roll.pointsPer100m, roll.pointsPer100y
        ).all { it.isFinite() && it >= 0 }
}

/**
 * Defects are compared pairwise in order, so a different count or order fails, as does a null
 * draft list.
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
 * A null receiver never matches. The 1e-6 tolerance means, for example, 12.5000004 matches 12.5.
 */
private fun Double?.sameValue(other: Double): Boolean = this != null && kotlin.math.abs(this - other) <= 0.000001
