/*
 * Converts defect lengths into penalty points under a named standard, then normalises the total
 * per 100 metres or per 100 yards. Finally it grades the per-100 m figure.
 */
package cn.obvonex.fabric.inspection.domain

object Scoring {
    /**
     * Every upper bound is inclusive, so 7.5 cm under four_point_eu scores 1 and 7.51 scores 2.
     * "customer" always scores 0.
     */
    fun defectPoints(lengthCm: Double, standard: String): Int = when (standard) {
        "four_point_eu" -> when {
            lengthCm <= 7.5 -> 1
            lengthCm <= 15.0 -> 2
            lengthCm <= 22.5 -> 3
            else -> 4
        }
        "four_point_china" -> when {
            lengthCm <= 8.0 -> 1
            lengthCm <= 16.0 -> 2
            lengthCm <= 24.0 -> 3
            else -> 4
        }
        "four_point_jis" -> when {
            lengthCm <= 7.0 -> 1
            lengthCm <= 15.0 -> 2
            lengthCm <= 23.0 -> 3
            else -> 4
        }
        "ten_point" -> when {
            // Defects shorter than 2.54 cm add no points under ten_point.
            lengthCm < 2.54 -> 0
            lengthCm <= 7.62 -> 1
            lengthCm <= 15.24 -> 3
            lengthCm <= 22.86 -> 5
            else -> 10
        }
        "customer" -> 0
        else -> when {
            lengthCm <= 7.62 -> 1
            lengthCm <= 15.24 -> 2
            lengthCm <= 22.86 -> 3
            else -> 4
        }
    }

    /**
     * A length of zero or less yields 0 instead of dividing by zero. For example, 12 points over
     * 50 m gives 24.
     */
    fun pointsPer100m(totalPoints: Double, lengthM: Double): Double =
        if (lengthM > 0.0) totalPoints / lengthM * 100.0 else 0.0

    fun pointsPer100y(totalPoints: Double, lengthM: Double): Double {
        val yards = lengthM * 1.0936
        return if (yards > 0.0) totalPoints / yards * 100.0 else 0.0
    }

    /**
     * A level that is zero or negative falls back to 20 or 25. With both at 0, a score of 24
     * grades B.
     */
    fun grade(pointsPer100m: Double, levelA: Int, levelB: Int): String = when {
        pointsPer100m <= levelA.takeIf { it > 0 } ?: 20 -> "A"
        pointsPer100m <= levelB.takeIf { it > 0 } ?: 25 -> "B"
        else -> "C"
    }
}
