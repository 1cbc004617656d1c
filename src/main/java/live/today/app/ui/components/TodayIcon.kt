package live.today.app.ui.components

/**
 * Interface glyphs drawn on a 24-unit grid. Each is an SVG path string rather
 * than a Material icon. A glyph is either a [stroke] path or a [fill] path;
 * the one it doesn't use is left empty.
 */
enum class TodayIcon(val stroke: String = "", val fill: String = "") {
    Left("M15 5L8 12L15 19"),
    Right("M9 5L16 12L9 19"),
    Plus("M12 5V19M5 12H19"),
    Check("M5 12.5L10 17L19 7"),
    Close("M6 6L18 18M18 6L6 18"),
    /**
     * Passed by name, so stroke stays empty and this glyph is filled; both bars are closed
     * subpaths.
     */
    Pause(fill = "M7 5H10.5V19H7ZM13.5 5H17V19H13.5Z"),
    Play(fill = "M8 5L19 12L8 19Z"),
    Next(fill = "M6 5L15 12L6 19ZM16 5H19V19H16Z"),
    Rest("M5 9H16V14A5 5 0 0 1 11 19H10A5 5 0 0 1 5 14ZM16 11H19V15H16M9 3V6M12 3V6"),
    Undo("M9 5L4 10L9 15M4 10H15A5 5 0 0 1 15 20H11"),
    Expand("M14 4H20V10M10 20H4V14M20 4L13.5 10.5M4 20L10.5 13.5"),
    Front("M4 4H20M12 20V9M7 14L12 9L17 14"),
    Calendar("M4 5H20V20H4ZM4 10H20M8 3V7M16 3V7"),
    More(fill = "M4 10.5H7.5V14H4ZM10.25 10.5H13.75V14H10.25ZM16.5 10.5H20V14H16.5Z"), // three dots
    Scan("M4 9V4H9M15 4H20V9M20 15V20H15M9 20H4V15M7 12H17"),
    Phone("M7 3H17V21H7ZM10.5 18H13.5"),
    Copy("M8 8H20V20H8ZM16 8V4H4V16H8"),
    Farm("M4 4H11V11H4ZM13 4H20V11H13ZM4 13H11V20H4ZM13 13H20V20H13Z"),
    Review("M5 4H16L19 7V20H5ZM9 10H15M9 14H15"),
    Items("M9 6H20M9 12H20M9 18H20M4.5 5.5H5.5V6.5H4.5ZM4.5 11.5H5.5V12.5H4.5ZM4.5 17.5H5.5V18.5H4.5Z"),
    Repeats("M17 3L20 6L17 9M4 11V6H20M7 21L4 18L7 15M20 13V18H4"),
    Down("M6 9L12 15L18 9"),
    Up("M6 15L12 9L18 15"),
    Bell("M6 8A6 6 0 0 1 18 8C18 15 21 17 21 17H3S6 15 6 8M10.3 21A1.94 1.94 0 0 0 13.7 21"),
    /**
     * Circle of radius 6.5 around (10.5, 10.5) drawn as two half arcs, since an SVG arc ending
     * where it starts draws nothing.
     */
    Search("M10.5 4A6.5 6.5 0 1 1 10.5 17A6.5 6.5 0 1 1 10.5 4ZM15.5 15.5L20 20"),
    /**
     * Same two-arc circle, radius 9 around (12, 12); the hands meet at the centre.
     */
    Clock("M3 12A9 9 0 1 0 21 12A9 9 0 1 0 3 12ZM12 7V12L15 14"),
    Tag("M3 3H11L21 13L13 21L3 11ZM7 7H9V9H7Z"),
    Trash("M4 7H20M9 7V4H15V7M6 7L7 20H17L18 7M10 11V17M14 11V17"),
    Checklist("M4 8L6 10L9.5 6.5M12 8H20M4 16L6 18L9.5 14.5M12 16H20"),
    Grid("M4 4H20V20H4ZM9.5 4V20M4 9.5H20M4 15H20"),
}
