package live.today.app.sync

/**
 * key holds the natural-key column names in order, and each index is a list of column names.
 */
class TableSpec(
    val name: String,
    val key: List<String>,
    val columns: Map<String, ColType>,
    val indexes: List<List<String>>,
)
