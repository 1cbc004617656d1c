package live.today.app.sync

import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * SqlDb backed by the bundled SQLite driver. A single reentrant lock serialises
 * use of the connection; the nested depth counter lets inner transactions join
 * the outer one, so transaction { transaction { } } commits once.
 */
class BundledSqlDb(path: String) : SqlDb {
    private val conn = BundledSQLiteDriver().open(path)
    private val lock = ReentrantLock()
    private var depth = 0

    init {
        // WAL lets readers run while a writer commits. With WAL, synchronous normal skips an fsync
        // per commit, so a power loss can drop the latest commits.
        exec("pragma journal_mode = wal")
        exec("pragma synchronous = normal")
    }

    override fun exec(sql: String, args: List<Any?>) {
        lock.withLock {
            conn.prepare(sql).use { st ->
                bind(st, args)
                while (st.step()) { /* drain */ }
            }
        }
    }

    override fun query(sql: String, args: List<Any?>): List<Map<String, Any?>> = lock.withLock {
        conn.prepare(sql).use { st ->
            bind(st, args)
            val cols = st.getColumnCount()
            // Names are read once before stepping. If two columns share a name, the later one
            // overwrites the earlier in the row map.
            val names = (0 until cols).map { st.getColumnName(it) }
            buildList {
                while (st.step()) {
                    val row = LinkedHashMap<String, Any?>(cols)
                    for (i in 0 until cols) {
                        // SQLite column type codes: 1 integer, 2 float, 4 blob, 5 null
                        row[names[i]] = when (st.getColumnType(i)) {
                            5 -> null
                            1 -> st.getLong(i)
                            2 -> st.getDouble(i)
                            4 -> st.getBlob(i)
                            else -> st.getText(i)
                        }
                    }
                    add(row)
                }
            }
        }
    }

    override fun <T> transaction(block: () -> T): T = lock.withLock {
        // A nested call re-enters the lock and joins the outer transaction. An exception from it
        // reaches the outer call, which rolls back everything.
        if (depth > 0) {
            depth += 1
            return try {
                block()
            } finally {
                depth -= 1
            }
        }
        // Immediate takes the write lock at begin, so a write later in the block can't fail while
        // upgrading from a read lock.
        exec("begin immediate")
        depth = 1
        return try {
            val r = block()
            exec("commit")
            r
        } catch (e: Throwable) {
            // A rollback failure is swallowed so the caller sees the original error.
            try {
                exec("rollback")
            } catch (_: Throwable) {
            }
            throw e
        } finally {
            // Reset even when commit throws, so the next call begins a new transaction.
            depth = 0
        }
    }

    override fun close() = lock.withLock { conn.close() }

    private fun bind(st: SQLiteStatement, args: List<Any?>) {
        args.forEachIndexed { i, v ->
            val pos = i + 1 // 1-based
            // Int and Boolean become integers (true is 1). Any type not listed is bound as its
            // toString text.
            when (v) {
                null -> st.bindNull(pos)
                is Long -> st.bindLong(pos, v)
                is Int -> st.bindLong(pos, v.toLong())
                is Boolean -> st.bindLong(pos, if (v) 1L else 0L)
                is Double -> st.bindDouble(pos, v)
                is Float -> st.bindDouble(pos, v.toDouble())
                is ByteArray -> st.bindBlob(pos, v)
                else -> st.bindText(pos, v.toString())
            }
        }
    }
}
