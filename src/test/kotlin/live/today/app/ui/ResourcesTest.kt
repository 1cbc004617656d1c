/*
 * Scans the app's Kotlin sources under src/main/java, minus the paths listed in left-out.txt, for
 * literal R.string, R.plurals and R.array references and checks them against the Resources
 * Robolectric loads. One test resolves each reference through the generated R class and wants the
 * same entry name and type and a non-empty value. Another finds formatting calls and compares the
 * distinct positional placeholders in the string with the arguments argsAfter counts in the
 * source. A third renders a few strings and date patterns with fixed inputs. The lazy source list
 * is read once per instance and shared by the first two tests.
 */
package live.today.app.ui

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import live.today.app.R
import live.today.app.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The strings, plurals and arrays the built code names, as the app's Resources give them. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val res = app().resources

    /** The built sources: src/main/java less the paths in left-out.txt. */
    private val sources: List<String> by lazy {
        val root = File("src/main/java")
        // Blank lines and lines starting with # are ignored, so the file can hold comments; the
        // rest are paths relative to src/main/java.
        val out = File("left-out.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.toSet()
        // Paths are compared in forward-slash form, so left-out.txt entries match on any OS; only
        // .kt files are read.
        root.walk().filter { it.extension == "kt" && it.relativeTo(root).invariantSeparatorsPath !in out }.map { it.readText() }.toList()
    }

    /**
     * Reads the constant by reflection on the nested R class for the type: ("string", "hm") reads
     * R$string.hm. A name with no such field throws instead of returning.
     */
    private fun id(type: String, name: String) = Class.forName("live.today.app.R\$$type").getField(name).getInt(null)

    @Test
    fun `every resource the code names resolves to a resource of that name`() {
        // The set drops duplicates, so a resource named in many places is checked once; only
        // literal R.type.name text is found.
        val named = sources.flatMap { src -> Regex("""R\.(string|plurals|array)\.(\w+)""").findAll(src).map { it.groupValues[1] to it.groupValues[2] } }.toSet()
        // Guards against a vacuous pass when the root or the exclusions leave almost nothing to
        // scan.
        assertTrue(named.size > 500)
        val wrong = named.filterNot { (type, name) ->
            val id = id(type, name)
            runCatching {
                // The id must map back to the same name and type, and its value must not be blank;
                // plurals are read at quantity 2, arrays must be non-empty. Any exception counts
                // as wrong.
                res.getResourceEntryName(id) == name && res.getResourceTypeName(id) == type && when (type) {
                    "string" -> res.getString(id).isNotBlank()
                    "plurals" -> res.getQuantityText(id, 2).isNotBlank()
                    else -> res.getStringArray(id).isNotEmpty()
                }
            }.getOrDefault(false)
        }
        assertEquals(emptyList<Any>(), wrong)
    }

    @Test
    fun `each call passes as many arguments as its string has placeholders`() {
        // Matches only calls whose first argument, after optional whitespace, is the R.string or
        // R.plurals reference itself.
        val call = Regex("""(stringResource|getString|getQuantityString|pluralStringResource|ToastMsg)\(\s*R\.(string|plurals)\.(\w+)""")
        var checked = 0
        val wrong = sources.flatMap { src ->
            call.findAll(src).mapNotNull { m ->
                val (fn, type, name) = m.destructured
                // Plurals are read at quantity 2, so placeholders are counted in that form only.
                val text = if (type == "string") res.getString(id(type, name)) else res.getQuantityText(id(type, name), 2).toString()
                // Counts distinct positional numbers only: "%1$s of %1$s" counts 1; unnumbered %s
                // or %d are not counted.
                val holes = Regex("""%(\d+)\$""").findAll(text).map { it.groupValues[1] }.toSet().size
                // Starts just after the resource name, so the text begins at the comma before the
                // first format argument or at the closing parenthesis.
                val args = argsAfter(src, m.range.last + 1)
                // getQuantityString(R.plurals.rule_rem_days, n, n, t) gives args [n, n, t];
                // dropping the count leaves 2. For ToastMsg only the elements inside its
                // listOf(...) count; 7 skips past "listOf(".
                val given = when (fn) {
                    "ToastMsg" -> args.firstOrNull { it.removePrefix("args = ").startsWith("listOf(") }
                        ?.let { argsAfter(it, it.indexOf("listOf(") + 7).size } ?: 0
                    "getQuantityString", "pluralStringResource" -> args.size - 1
                    else -> args.size
                }
                checked++
                "$name: $given for $holes".takeIf { given != holes }
            }
        }
        // Ensures the call regex really matched across the sources, so an empty result is not
        // vacuous.
        assertTrue(checked > 500)
        assertEquals(emptyList<String>(), wrong)
    }

    /** The arguments from [at] to the call's closing parenthesis, split at its own commas. */
    private fun argsAfter(src: String, at: Int): List<String> {
        val out = mutableListOf<String>()
        // Bracket depth relative to the call; commas inside nested calls, lists or lambdas do not
        // split.
        var depth = 0
        var quoted = false
        var start = at
        for (i in at until src.length) {
            val c = src[i]
            when {
                // Inside a string literal everything is skipped until a quote not preceded by a
                // backslash.
                quoted -> quoted = !(c == '"' && src[i - 1] != '\\')
                c == '"' -> quoted = true
                c in "([{" -> depth++
                c in ")]}" -> if (depth-- == 0) { out += src.substring(start, i); break }
                c == ',' && depth == 0 -> { out += src.substring(start, i); start = i + 1 }
            }
        }
        // For src ", 1, f(a, b))" the pieces are "", " 1", " f(a, b)"; trimming and dropping
        // empties gives ["1", "f(a, b)"].
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    @Test
    fun `strings render their arguments and the date patterns format dates`() {
        assertEquals("40% logged", res.getString(R.string.cov_logged_pct, 40))
        assertEquals(" · 12 min imported", res.getString(R.string.cov_of_which_imported, "12 min"))
        assertEquals("Last week's plan: Rest", res.getString(R.string.rv_last_plan, "Rest"))
        assertEquals("1 h 5 min", res.getString(R.string.hm, 1, 5))
        assertEquals("1 pomodoro · 25 min", res.getQuantityString(R.plurals.det_pomo_chip, 1, 1, "25 min"))
        assertEquals("3 days before at 09:00", res.getQuantityString(R.plurals.rule_rem_days, 3, 3, "09:00"))
        val d = LocalDate.of(2025, 3, 12)
        // Formats 12 March 2025 with each pattern from resources in the resources' locale.
        val shown = listOf(R.string.date_pattern, R.string.det_md_pattern, R.string.det_year_pattern, R.string.month_pattern)
            .map { d.format(DateTimeFormatter.ofPattern(res.getString(it), locale(res))) }
        assertEquals(listOf("Mar 12", "Mar 12", "Mar 12, 2025", "March 2025"), shown)
        // Each of these arrays must hold exactly seven entries.
        listOf(R.array.rep_days, R.array.wd_letter, R.array.wd_name).forEach { assertEquals(7, res.getStringArray(it).size) }
    }
}
