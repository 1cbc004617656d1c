package live.today.app.data

/**
 * The two contact methods, matching ContactStatus's phone and email fields.
 */
enum class ContactKind { PHONE, EMAIL }
