/*
 * Serves inspection reads and writes by forwarding each call to the repository's api with the
 * caller's scope, then checking the response against that same scope before returning it. Reads,
 * updates and completions go through verified, and creations go through verifiedCreation with the
 * expected model class.
 */
package cn.obvonex.fabric.inspection.data.repository

import cn.obvonex.fabric.inspection.data.model.AddInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.AddQualityTaskRequest
import cn.obvonex.fabric.inspection.data.model.CompleteInspectionRollRequest
import cn.obvonex.fabric.inspection.data.model.InspectionRoll
import cn.obvonex.fabric.inspection.data.model.QualityTask
import cn.obvonex.fabric.inspection.data.model.UpdateInspectionRollRequest
import cn.obvonex.fabric.inspection.domain.InspectionScope
import cn.obvonex.fabric.inspection.domain.InspectionWriteApi

/**
 * Each method runs inside with(repository), so api, verified and verifiedCreation all resolve
 * against the repository.
 */
internal class InspectionWriteApiImpl(private val repository: InspectionRepository) : InspectionWriteApi {
    override suspend fun roll(scope: InspectionScope, id: Long) = with(repository) { api.getRollInfo(id, scope).verified(scope) }
    /**
     * Unlike roll, this unwraps the checked response to its task property.
     */
    override suspend fun task(scope: InspectionScope, id: Long) = with(repository) { api.getTaskInfo(id, scope).verified(scope).task }
    /**
     * The api takes body, key and scope, the reverse of this method's order.
     * InspectionRoll::class.java tells verifiedCreation which model to expect.
     */
    override suspend fun addRoll(scope: InspectionScope, key: String, body: AddInspectionRollRequest) = with(repository) { api.addRoll(body, key, scope).verifiedCreation(scope, InspectionRoll::class.java) }
    override suspend fun addTask(scope: InspectionScope, key: String, body: AddQualityTaskRequest) = with(repository) { api.addTask(body, key, scope).verifiedCreation(scope, QualityTask::class.java) }
    override suspend fun update(scope: InspectionScope, body: UpdateInspectionRollRequest) = with(repository) { api.updateRoll(body, scope).verified(scope) }
    override suspend fun complete(scope: InspectionScope, body: CompleteInspectionRollRequest) = with(repository) { api.completeRoll(body, scope).verified(scope) }
}
