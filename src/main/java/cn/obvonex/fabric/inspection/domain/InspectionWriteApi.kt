/*
 * Declares the suspend operations for fetching, creating, updating and completing quality tasks
 * and inspection rolls, where each call carries an InspectionScope. Creation calls take a separate
 * key string alongside the request body. Update and complete identify their target only through
 * the request body, and complete returns a CompleteRollResult rather than the roll itself.
 */
package cn.obvonex.fabric.inspection.domain

import cn.obvonex.fabric.inspection.data.model.AddInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.CompleteInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.CompleteRollResult
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.model.UpdateInspectionRollRequest

interface InspectionWriteApi {
    suspend fun task(scope: InspectionScope, id: Long): QualityTask
    suspend fun roll(scope: InspectionScope, id: Long): InspectionRoll
    suspend fun addTask(scope: InspectionScope, key: String, body: AddQualityTaskRequest): QualityTask
    suspend fun addRoll(scope: InspectionScope, key: String, body: AddInspectionRollRequest): InspectionRoll
    suspend fun update(scope: InspectionScope, body: UpdateInspectionRollRequest): InspectionRoll
    suspend fun complete(scope: InspectionScope, body: CompleteInspectionRollRequest): CompleteRollResult
}
