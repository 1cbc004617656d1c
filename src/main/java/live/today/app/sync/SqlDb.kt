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

/**
 * Rewrites named `:name` parameters to SQLite's positional `?` and returns the names in bind order.
 * `--` line comments are dropped and string literals are copied unchanged, so neither yields a
 * parameter. An unterminated literal runs to the end of the text.
 */
fun positional(sql: String): Pair<String, List<String>> {
    val out = StringBuilder()
    val names = mutableListOf<String>()
    var i = 0
    while (i < sql.length) {
        val c = sql[i]
        when {
            // Checked before the ':' branch, so a ":name" inside a comment is skipped with the
            // rest of the line and never becomes a parameter.
            c == '-' && i + 1 < sql.length && sql[i + 1] == '-' -> {
                // Line comment: skip to end of line.
                while (i < sql.length && sql[i] != '\n') i++
            }
            c == '\'' -> {
                // String literal ('...', with '' as escaped quote): copy verbatim.
                val end = sql.indexOf('\'', i + 1).let { if (it < 0) sql.length - 1 else it }
                out.append(sql, i, end + 1)
                i = end + 1
            }
            // A ':' not followed by a letter or '_' (as in "::" or ":1") is copied unchanged.
            c == ':' && i + 1 < sql.length && (sql[i + 1].isLetter() || sql[i + 1] == '_') -> {
                var j = i + 1
                while (j < sql.length && (sql[j].isLetterOrDigit() || sql[j] == '_')) j++
                names += sql.substring(i + 1, j)
                out.append('?')
                i = j
            }
            else -> out.append(c).also { i++ }
        }
    }
    return out.toString() to names
}

/**
 * Runs a named query from views.sql with named parameters; [spec] holds the rendered SQL.
 */
fun SqlDb.view(
    spec: SyncSpec,
    name: String,
    params: Map<String, Any?> = emptyMap(),
): List<Map<String, Any?>> {
    val (sql, names) = spec.positionalView(name)
    return query(
        sql,
        names.map {
            // An explicit null value is bound as null; only a missing key fails. A repeated name
            // is looked up once per occurrence.
            require(params.containsKey(it)) { "views.sql $name needs :$it" }
            params[it]
        },
    )
}
