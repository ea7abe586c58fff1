package cn.obvonex.fabric.inspection.data.repository

import cn.obvonex.fabric.inspection.domain.InspectionScope

// Suspend function bound to the repository's scope()
internal class ScopeFunction(private val receiver: InspectionRepository) : suspend () -> InspectionScope {
    /**
     * Calls scope() on every invocation, so no result is kept.
     */
    override suspend fun invoke() = receiver.scope()
}
