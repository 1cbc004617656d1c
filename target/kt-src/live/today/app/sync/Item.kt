package live.today.app.sync

import kotlinx.serialization.json.JsonObject
import live.today.app.data.Live

/**
 * A live row: the in-memory domain form [live] plus its raw [src] JSON, if any.
 */
internal class Item(val live: Live, val src: JsonObject?)
