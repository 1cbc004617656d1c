package live.today.app.data

/**
 * How a day without a timeline is counted.
 *  - REST:       counts as Rest.
 *  - UNRECORDED: counts as neither work nor rest; shown as its own slice.
 */
enum class UntimedAs { REST, UNRECORDED }
