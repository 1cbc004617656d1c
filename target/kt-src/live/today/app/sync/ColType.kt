package live.today.app.sync

/** The sync column types: wire name and SQLite affinity. */
enum class ColType(
    val wire: String,
    val affinity: String,
) {
    TEXT("text", "TEXT"),
    INT("int", "INTEGER"),
    BIGINT("bigint", "INTEGER"),
    REAL("real", "REAL"),
    /**
     * Stored as 0/1, matching how bind writes Booleans.
     */
    BOOL("bool", "INTEGER"),
    DATE("date", "TEXT"),
    TIME("time", "TEXT"),
    TIMESTAMP("timestamp", "TEXT"),
    JSON("json", "TEXT"),
    TEXT_ARRAY("text[]", "TEXT"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on the wire name. An unknown name throws.
         */
        fun of(s: String): ColType = entries.find { it.wire == s } ?: error("unknown column type $s")
    }
}
