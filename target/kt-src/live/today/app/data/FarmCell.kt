package live.today.app.data

/** 1セルの種別。NONE は白紙、FUTURE は今日のまだ来ていない時間。 */
enum class FarmCell { NONE, FOCUS, REST, FUTURE }
