/*
 * Tests InspectionDraft and Scoring on one roll that has two recorded defects. validate must throw
 * IllegalArgumentException for each broken field, wrong user, wrong expected ut, pending action or
 * bad photo key, and for a zero scope value. draftMatchesRoll allows a tiny length difference and
 * a different ut but rejects changed defects, another task or a missing ut. Scoring maps defect
 * lengths to points per standard, totals to points per 100 m, and those to grades.
 */
package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.model.DefectRecord
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The draft checks and the scoring the workbench and the stub's grading rest on. */
class InspectionRulesTest {
    private val scope = InspectionScope(7, 3)
    private val roll = InspectionRoll(
        id = 5, qualityTaskId = 2, status = "pending", ut = 100, lengthM = 50.0,
        defects = listOf(DefectRecord("W01", "断经", 1.0, 10.0, 2, timestamp = 1), DefectRecord("W06", "破洞", 3.0, 4.0, 4, timestamp = 2)),
    )
    private val draft = InspectionDraft.from(scope, roll)
    private val body = draft.body

    @Test
    fun validateRefusesEachBrokenPart() {
        // Zero length with an empty defect list still passes, so only missing or invalid values
        // are refused.
        draft.copy(body = body.copy(lengthM = 0.0, defects = emptyList())).validate(scope)
        // Photo keys must name a defect timestamp: the defects carry 1 and 2, so key 2 passes and
        // key 3 below fails.
        draft.copy(localPhotos = mapOf(2L to "file:///p.jpg")).validate(scope)
        listOf(
            draft.copy(userId = 8),
            draft.copy(body = body.copy(expectedUt = 99)),
            draft.copy(pending = "print"),
            draft.copy(body = body.copy(width = Double.NaN)),
            draft.copy(body = body.copy(weightKg = null)),
            draft.copy(body = body.copy(defects = null)),
            draft.copy(body = body.copy(defects = body.defects!!.map { it.copy(side = "top") })),
            draft.copy(localPhotos = mapOf(3L to "file:///p.jpg")),
        ).forEach { bad -> assertThrows(IllegalArgumentException::class.java) { bad.validate(scope) } }
        // Even an unchanged draft fails under a scope with a zero value.
        assertThrows(IllegalArgumentException::class.java) { draft.validate(InspectionScope(0, 3)) }
    }

    @Test
    fun draftMatchesOnlyTheRollItDescribes() {
        // A length off by 0.0000004 still matches, and so does a roll whose ut moved from 100 to
        // 101.
        assertTrue(draft.draftMatchesRoll(roll.copy(lengthM = 50.0000004, ut = 101)))
        // Zero planned points take the server's score.
        assertTrue(draft.copy(body = body.copy(defects = body.defects!!.map { it.copy(points = 0) })).draftMatchesRoll(roll))
        // Defect order, count and image URLs must all agree, as must the task, and a roll with no
        // ut never matches.
        listOf(
            roll.copy(lengthM = 50.1),
            roll.copy(defects = roll.defectList.reversed()),
            roll.copy(defects = roll.defectList.take(1)),
            roll.copy(defects = roll.defectList.map { it.copy(imageUrl = "https://f/1.jpg") }),
            roll.copy(qualityTaskId = 9),
            roll.copy(ut = null),
        ).forEach { assertFalse(draft.draftMatchesRoll(it)) }
        // A draft without a defect list never matches a roll.
        assertFalse(draft.copy(body = body.copy(defects = null)).draftMatchesRoll(roll))
    }

    @Test
    fun scoring() {
        // Under four_point_aatcc, 7.62 still scores 1 and 7.7 scores 2, while four_point_eu
        // already gives 2 at 7.62.
        val lengths = listOf(2.0, 7.62, 7.7, 15.3, 23.0)
        // An empty standard scores like four_point_aatcc, and customer gives 0 at every length.
        mapOf(
            "four_point_aatcc" to listOf(1, 1, 2, 3, 4), "" to listOf(1, 1, 2, 3, 4),
            "four_point_eu" to listOf(1, 2, 2, 3, 4), "four_point_china" to listOf(1, 1, 1, 2, 3),
            "four_point_jis" to listOf(1, 2, 2, 3, 3), "ten_point" to listOf(0, 1, 3, 5, 10), "customer" to listOf(0, 0, 0, 0, 0),
        ).forEach { (standard, points) -> assertEquals(standard, points, lengths.map { Scoring.defectPoints(it, standard) }) }
        // 12 points over 60 m give 12 × 100 / 60 = 20.
        assertEquals(20.0, Scoring.pointsPer100m(12.0, 60.0), 1e-9)
        // Zero length yields 0 rather than a division by zero.
        assertEquals(0.0, Scoring.pointsPer100m(5.0, 0.0), 0.0)
        // With limits 20 and 25, 20 is A, 20.5 to 25 is B and 25.1 is C; with both limits 0, the
        // fallback still grades 20 A, 22 B and 25.1 C.
        assertEquals(
            listOf("A", "B", "B", "C", "A", "B", "C"),
            listOf(20.0 to 20, 20.5 to 20, 25.0 to 20, 25.1 to 20, 20.0 to 0, 22.0 to 0, 25.1 to 0)
                .map { (per100m, a) -> Scoring.grade(per100m, a, if (a > 0) 25 else 0) },
        )
    }
}
