package live.today.app.ui.farm

import java.time.LocalDate

/** A request to fill the gaps of [date]; [slot] is the tapped half-hour cell, null for the whole day. */
data class FillAsk(val date: LocalDate, val slot: Int?)
