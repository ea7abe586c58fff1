package cn.obvonex.fabric.inspection.data.remote

/** Thrown when the creation response explicitly reports that nothing was written. */
class CreationNotCreated(message: String) : IllegalStateException(message)
