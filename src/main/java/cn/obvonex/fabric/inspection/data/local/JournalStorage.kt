/*
 * Abstract string store by key that InspectionJournal reads and writes through.
 */
package cn.obvonex.fabric.inspection.data.local

interface JournalStorage {
    fun read(key: String): String?
    fun write(key: String, value: String?)
}
