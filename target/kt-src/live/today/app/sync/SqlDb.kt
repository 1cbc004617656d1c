package live.today.app.sync

/** Parameterized SQL access. */
interface SqlDb : AutoCloseable {
    /**
     * Values in args bind to the statement's placeholders in order.
     */
    fun exec(sql: String, args: List<Any?> = emptyList())
    fun query(sql: String, args: List<Any?> = emptyList()): List<Map<String, Any?>>
    /**
     * Returns whatever block returns.
     */
    fun <T> transaction(block: () -> T): T
}
