/*
 * Turns a RunReport into one HTML page with inline CSS and script. render writes the header with
 * counts and warnings, then one section per status, then the excluded paths, then the confirmed
 * and pinned books. Each book becomes two adjacent table rows: a clickable summary row whose
 * data-s attribute holds a lowercase search string, and a hidden detail row right after it. The
 * inline script depends on that adjacency to open and filter both rows together. Report text is
 * escaped with esc before it enters the markup, and absolutePath and fileUrl build the shown path
 * and its link from the root.
 */
package galvinix.core.report

import galvinix.core.discover.Hit
import galvinix.core.model.BookResult
import galvinix.core.model.Status
import galvinix.core.parse.Evidence
import galvinix.core.parse.Fields
import java.net.URLEncoder

/**
 * Renders [RunReport] to a single self-contained HTML document.
 *
 * Self-contained = inline CSS + inline JS, no CDN, no external fonts, no fetches. The
 * filter box hides rows rather than deleting them; nothing here mutates the underlying
 * data, so reloading the file gives back the original table.
 */
object HtmlReport {

    /**
     * Builds the page strictly top to bottom into one builder. The initial capacity is only a
     * sizing hint, and a larger report grows the builder as needed.
     */
    fun render(r: RunReport): String {
        val sb = StringBuilder(256 * 1024)
        sb.append("<!doctype html>\n<html lang=\"en\"><head>")
        sb.append("<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
        sb.append("<title>galvinix report</title>")
        sb.append("<style>").append(CSS).append("</style>")
        sb.append("</head><body>")
        sb.append("<header>")
        sb.append("<h1>galvinix · detection report</h1>")
        sb.append("<p class=\"meta\">root ").append(esc(r.root)).append(" · generated ").append(esc(r.generatedAt)).append("</p>")
        sb.append("<div class=\"counts\">")
        // The keys are shown in this fixed order. A key missing from r.counts is skipped, and a
        // key in r.counts that is not listed here is never shown.
        for (k in listOf(
            "units", "resolved", "uncertain",
            "unresolved", "not-a-book",
            "pinned", "confirmed", "with-candidates",
            "high", "medium", "low",
            "audio-files", "audio-in-units", "audio-excluded",
            "abs-agree", "abs-differ", "abs-missing"
        )) {
            val n = r.counts[k] ?: continue
            // The key also becomes the CSS class c-<key>, which the stylesheet colours, for
            // example c-resolved or c-abs-differ. It is not escaped in the class because it comes
            // from the literal list above.
            sb.append("<div class=\"count c-").append(k).append("\"><div class=\"k\">")
                .append(esc(k)).append("</div><div class=\"v\">").append(n).append("</div></div>")
        }
        sb.append("</div>")
        // The script finds this box by the id q, so the id and the script must change together.
        sb.append("<input id=\"q\" type=\"search\" placeholder=\"filter rows (path, title, author, pattern, reason)…\" autofocus>")
        // This hint is appended as raw markup and is not passed through esc, so the angle brackets
        // in it are written as entities by hand.
        sb.append("<p class=\"hint\">Click a row to see where the book is on disk, every file that makes it up, every piece of evidence and which pattern produced it. \u25ae = a single audio file, \u25b0 = a folder. \u201cABS\u201d is Audiobookshelf's verdict for the same folder, shown for comparison only. Uncertain rows may list <b>candidates</b> found online: they are proposals, nothing is accepted until you confirm one (tell me \u201c&lt;folder&gt; \u2192 #2\u201d or \u201cnone, it is X\u201d and it goes into confirmed.json). A candidate's score is the model's opinion on that run, not a measurement; the runtime and the link are the facts.</p>")
        // The warnings block is written only when there is at least one warning, and each warning
        // is escaped.
        if (r.warnings.isNotEmpty()) {
            sb.append("<div class=\"warnings\">")
            for (w in r.warnings) sb.append("<div>\u26A0 ").append(esc(w)).append("</div>")
            sb.append("</div>")
        }
        sb.append("</header>")

        sb.append("<main>")
        // The list of changes is a collapsed details element, so it does not push the tables down
        // until it is opened.
        if (r.changedSinceLast.isNotEmpty()) {
            sb.append("<details class=\"changes\"><summary>Changed since last run (")
                .append(r.changedSinceLast.size).append(")</summary><ul>")
            for (c in r.changedSinceLast) sb.append("<li>").append(esc(c)).append("</li>")
            sb.append("</ul></details>")
        }

        // Each section gets only the results with one status. A status not named in one of these
        // five calls appears in no section.
        section(sb, "Resolved", "resolved", r.results.filter { it.status == Status.RESOLVED }, r)
        section(sb, "Uncertain", "uncertain", r.results.filter { it.status == Status.UNCERTAIN }, r)
        section(sb, "Unresolved", "unresolved", r.results.filter { it.status == Status.UNRESOLVED }, r)

        // The excluded paths come between the machine's verdicts and the two sections of hand
        // work.
        excludedSection(sb, r)

        // Human work, last, each in its own section.
        section(sb, "Confirmed by you", "confirmed",
            r.results.filter { it.status == Status.CONFIRMED }, r)
        section(sb, "Pinned by hand", "pinned",
            r.results.filter { it.status == Status.PINNED }, r)
        sb.append("</main>")

        // The script comes last in the body, so every row and the filter box it queries already
        // exist when it runs.
        sb.append("<script>").append(JS).append("</script>")
        sb.append("</body></html>")
        return sb.toString()
    }

    /**
     * Writes one titled section. An empty list writes "none", closes the section itself and
     * returns early. Otherwise each book adds a summary row and a detail row.
     */
    private fun section(sb: StringBuilder, heading: String, cls: String, rows: List<BookResult>, r: RunReport) {
        sb.append("<section class=\"s-").append(cls).append("\"><h2>").append(esc(heading))
            .append(" <span class=\"n\">").append(rows.size).append("</span></h2>")
        if (rows.isEmpty()) { sb.append("<p class=\"empty\">none</p></section>"); return }
        sb.append("<table><thead><tr>")
        sb.append("<th>location</th><th>title</th><th>author(s)</th><th>series</th><th>conf</th><th>why</th><th>ABS</th><th>files</th><th>h</th>")
        sb.append("</tr></thead><tbody>")
        for (b in rows) {
            // The Audiobookshelf verdict is looked up by book id, and a missing verdict becomes
            // the empty string. The exact text "agree" maps to ok and any text starting with
            // "differ" maps to bad. The empty string gets no class, and any other text maps to na.
            val abs = r.oracleAgreement[b.id] ?: ""
            val absCls = when {
                abs == "agree" -> "ok"
                abs.startsWith("differ") -> "bad"
                abs.isEmpty() -> ""
                else -> "na"
            }
            // The filter text joins id, location, title, authors, reason, every evidence pattern,
            // the verdict and each candidate's title and authors, then lowercases the result. For
            // example, title "Dune" by "Frank Herbert" contributes "dune frank herbert". The
            // script matches the lowercased query as a plain substring of this text.
            val search = (listOfNotNull(b.id, b.location, b.fields.title, b.fields.authors.joinToString(" "),
                b.reason, b.evidence.joinToString(" ") { it.pattern }, abs) +
                b.candidates.map { "${it.title} ${it.authors.joinToString(" ")}" })
                .joinToString(" ")
                .lowercase()

            // The class row is what the script binds its clicks and filtering to.
            sb.append("<tr class=\"row conf-").append(b.confidence.name.lowercase())
                .append("\" data-s=\"").append(esc(search)).append("\">")
            // A locationKind of "file" shows a block glyph. Every other value shows the folder
            // glyph.
            sb.append("<td class=\"path\"><span class=\"kind\" title=\"")
                // The kind is shown, not implied by the row shape.
                .append(if (b.locationKind == "file") "a single audio file" else "a folder")
                .append("\">").append(if (b.locationKind == "file") "\u25AE" else "\u25B0")
                .append("</span> ").append(esc(b.location))
            // The split tag appears whenever splitFrom is set. The detail row below names the
            // source folder.
            if (b.splitFrom != null) sb.append("<span class=\"tag\" title=\"one of several books found in the same folder\">split</span>")
            sb.append("</td>")
            // A missing title shows an em dash, so the cell is never blank.
            sb.append("<td>").append(esc(b.fields.title ?: "\u2014"))
            // The form shown is the form of the copy on disk, not the form of the book.
            b.form?.let {
                sb.append(" <span class=\"tag form\" title=\"form of the copy on disk: ").append(esc(it))
                    .append(" (the book is identified, this copy is not the full work)\">")
                    .append(esc(it)).append("</span>")
            }
            // The subtitle is placed inside the title cell as a muted line, not in a column of its
            // own.
            sb.append(b.fields.subtitle?.let { "<div class=\"sub\">" + esc(it) + "</div>" } ?: "")
            sb.append("</td>")
            val authors = b.fields.authors.joinToString(", ")
            // Authors are joined with commas, and an empty list shows an em dash. Narrators go in
            // a muted line under the authors.
            sb.append("<td>").append(esc(authors.ifEmpty { "\u2014" }))
            if (b.fields.narrators.isNotEmpty()) {
                sb.append("<div class=\"sub\">read by ").append(esc(b.fields.narrators.joinToString(", "))).append("</div>")
            }
            sb.append("</td>")
            // Series and sequence are joined by a space. Series "Dune" with sequence "2" gives
            // "Dune #2", a sequence alone gives "#2", and neither gives an empty cell.
            val series = listOfNotNull(b.fields.series, b.fields.sequence?.let { "#$it" }).joinToString(" ")
            sb.append("<td>").append(esc(series)).append("</td>")
            // The lowercased confidence name is both the label and the class, and the stylesheet
            // colours high, medium, low and none.
            sb.append("<td><span class=\"conf ").append(b.confidence.name.lowercase()).append("\">")
                .append(b.confidence.name.lowercase()).append("</span></td>")
            sb.append("<td class=\"why\">").append(esc(b.reason))
            // The tag is pluralised by count: one gives "1 candidate" and three give "3
            // candidates".
            if (b.candidates.isNotEmpty()) {
                sb.append(" <span class=\"tag cand\">").append(b.candidates.size)
                    .append(" candidate").append(if (b.candidates.size == 1) "" else "s").append("</span>")
            }
            sb.append("</td>")
            // The full verdict goes in the tooltip. The cell shows only the text before the first
            // " (" and at most 40 characters of it, so "differ (title)" shows as "differ".
            sb.append("<td class=\"abs ").append(absCls).append("\" title=\"").append(esc(abs))
                .append("\">").append(esc(abs.substringBefore(" (").take(40))).append("</td>")
            sb.append("<td class=\"num\">").append(b.fileCount).append("</td>")
            // Seconds become hours with one decimal, so 5400 s gives 1.5. String.format uses the
            // default locale, so the decimal separator follows it.
            sb.append("<td class=\"num\">").append("%.1f".format(b.durationSec / 3600.0)).append("</td>")
            sb.append("</tr>")
            // The colspan of 9 matches the nine header columns above and must change with them.
            // This row must come straight after its summary row, because the script reaches it
            // through nextElementSibling.
            sb.append("<tr class=\"detail\"><td colspan=\"9\">")

            // Absolute path on disk, linked as a file URL.
            val absPath = absolutePath(r, b.location, b.locationKind == "dir")
            sb.append("<div class=\"loc\"><b>").append(if (b.locationKind == "file") "file" else "folder").append("</b> ")
            // The link target comes from fileUrl and the visible text from absolutePath. Both are
            // escaped, because the link sits inside a quoted attribute.
            sb.append("<a href=\"").append(esc(fileUrl(r, b.location, b.locationKind == "dir")))
                .append("\">").append(esc(absPath)).append("</a>")
            // The split note repeats splitFrom here, because the tag in the summary row only says
            // "split".
            if (b.splitFrom != null) sb.append(" <span class=\"sub\">(split out of ").append(esc(b.splitFrom)).append(")</span>")
            sb.append("</div>")

            sb.append("<div class=\"grid\">")
            // Canonical path and language are always written. ASIN, ISBN, year and publisher
            // appear only when they are set.
            sb.append("<div><b>canonical path</b> ").append(esc(b.canonicalPath)).append("</div>")
            sb.append("<div><b>language</b> ").append(esc(b.language)).append("</div>")
            b.fields.asin?.let { sb.append("<div><b>ASIN</b> ").append(esc(it)).append("</div>") }
            b.fields.isbn?.let { sb.append("<div><b>ISBN</b> ").append(esc(it)).append("</div>") }
            b.fields.year?.let { sb.append("<div><b>year</b> ").append(esc(it)).append("</div>") }
            b.fields.publisher?.let { sb.append("<div><b>publisher</b> ").append(esc(it)).append("</div>") }
            // The full verdict is shown here without the 40-character cut applied in the summary
            // cell.
            if (abs.isNotEmpty()) sb.append("<div class=\"wide\"><b>Audiobookshelf</b> ").append(esc(abs)).append("</div>")
            // Each conflict is escaped before the items are joined with <br>. This order keeps the
            // line breaks as markup while the conflict text cannot add tags.
            if (b.conflicts.isNotEmpty()) {
                sb.append("<div class=\"wide conflict\"><b>conflicts</b> ")
                    .append(b.conflicts.joinToString("<br>") { esc(it) }).append("</div>")
            }
            // Notes use the same escape-then-join order as the conflicts above.
            if (b.notes.isNotEmpty()) {
                sb.append("<div class=\"wide\"><b>notes</b> ")
                    .append(b.notes.joinToString("<br>") { esc(it) }).append("</div>")
            }
            // Per-field origin: which source and which pattern settled each field, and how
            // many sources agreed.
            sb.append("<div class=\"wide\"><b>origins</b> ")
                .append(b.origins.joinToString(" \u00B7 ") { "${it.field} \u2190 ${it.source.name.lowercase()}/${it.pattern}${if (it.agreeing > 1) " \u00D7${it.agreeing}" else ""}" }.let { esc(it) })
                .append("</div>")
            // This closes the grid that started with the location fields, and the origins line
            // above is its last wide item.
            sb.append("</div>")

            // One evidence row is written per Evidence item, in the order of b.evidence.
            sb.append("<table class=\"ev\"><thead><tr><th>source</th><th>pattern</th><th>fields</th><th>leftover</th><th>notes</th></tr></thead><tbody>")
            for (e in b.evidence) {
                sb.append(evidenceRow(e))
            }
            sb.append("</tbody></table>")

            // The description is cut to 600 characters, and an ellipsis is added only when text
            // was actually cut.
            b.fields.description?.let {
                sb.append("<div class=\"desc\"><b>description</b> ").append(esc(it.take(600)))
                    .append(if (it.length > 600) "…" else "").append("</div>")
            }
            // The candidates block is written when there are candidates or discovery notes. With
            // notes but no candidates, it shows "no candidates found" followed by the notes.
            if (b.candidates.isNotEmpty() || b.discoveryNotes.isNotEmpty()) candidatesBlock(sb, b)

            // The summary counts audio files and other files, for example "content: 3 audio files
            // + 2 other". The "+ other" part is left out when there are no other files.
            sb.append("<details class=\"content\"><summary>content: ").append(b.files.size).append(" audio file")
                .append(if (b.files.size == 1) "" else "s")
            if (b.others.isNotEmpty()) sb.append(" + ").append(b.others.size).append(" other")
            sb.append("</summary><div class=\"files\">")
            // Each file name is escaped and then joined with <br>. The other files follow in a
            // muted span.
            sb.append(b.files.joinToString("<br>") { esc(it) })
            if (b.others.isNotEmpty()) {
                sb.append("<br><span class=\"sub\">").append(b.others.joinToString("<br>") { esc(it) }).append("</span>")
            }
            sb.append("</div></details>")
            sb.append("</td></tr>")
        }
        // This closes the table and section opened for a non-empty list. The empty case closed its
        // own section earlier.
        sb.append("</tbody></table></section>")
    }

    /**
     * Lists the candidates for one book as a numbered table, followed by any discovery notes. The
     * numbers start at 1, which matches the "#2" form the hint asks the user to reply with.
     */
    private fun candidatesBlock(sb: StringBuilder, b: BookResult) {
        sb.append("<div class=\"cands\"><b>candidates</b> <span class=\"sub\">proposals found online \u2014 pick one, name another, or ignore</span>")
        if (b.candidates.isNotEmpty()) {
            sb.append("<table class=\"ev\"><thead><tr>")
            sb.append("<th>#</th><th>title</th><th>author(s)</th><th>year</th><th>lang</th><th>runtime</th><th>source</th><th>score</th><th>why</th>")
            sb.append("</tr></thead><tbody>")
            for ((i, c) in b.candidates.withIndex()) {
                // A candidate that is not verified gets the unverified class, which greys its row
                // out.
                sb.append("<tr").append(if (!c.verified) " class=\"unverified\"" else "").append("><td class=\"num\">")
                    .append(i + 1).append("</td><td>")
                // Only an http(s) URL becomes a link: another scheme, such as javascript:, would run
                // inside the report page. noreferrer keeps the report's file URL from being sent to
                // the candidate's site.
                if (c.url != null && WEB_URL.containsMatchIn(c.url)) {
                    sb.append("<a href=\"").append(esc(c.url)).append("\" rel=\"noreferrer\">")
                        .append(esc(c.title)).append("</a>")
                } else sb.append(esc(c.title))
                // A candidate carries a form for the same reason the copy on disk does.
                c.form?.let {
                    sb.append(" <span class=\"tag form\" title=\"form of the copy on disk: ").append(esc(it))
                        .append(" (this candidate is the book it derives from)\">").append(esc(it)).append("</span>")
                }
                // The series line follows the same rule as the book row: "Series #n", "#n" alone,
                // or nothing.
                val series = listOfNotNull(c.series, c.sequence?.let { "#$it" })
                if (series.isNotEmpty()) sb.append("<div class=\"sub\">").append(esc(series.joinToString(" "))).append("</div>")
                sb.append("</td><td>").append(esc(c.authors.joinToString(", ").ifEmpty { "\u2014" }))
                if (c.narrators.isNotEmpty()) {
                    sb.append("<div class=\"sub\">read by ").append(esc(c.narrators.joinToString(", "))).append("</div>")
                }
                // A missing year or language leaves its cell empty rather than showing a dash.
                sb.append("</td><td>").append(esc(c.year ?: "")).append("</td><td>")
                    .append(esc(c.language ?: "")).append("</td>")
                // Runtime when known; otherwise an estimate derived from the page count,
                // marked as such.
                sb.append("<td class=\"num\">")
                // A known runtime is shown in hours, so 7200 s gives "2.0 h". Without a runtime,
                // the page count divided by Hit.PAGES_PER_HOUR gives an estimate, prefixed with ≈
                // and followed by the page count. With neither, the cell is empty.
                sb.append(when {
                    c.runtimeSec != null -> "%.1f h".format(c.runtimeSec / 3600.0)
                    c.pages != null -> "\u2248" + "%.1f h".format(c.pages / Hit.PAGES_PER_HOUR) +
                        " <span class=\"sub\">(" + c.pages + " p.)</span>"
                    else -> ""
                })
                sb.append("</td>")
                // The unverified tag repeats in the source cell the state that the row's grey
                // colour shows.
                sb.append("<td>").append(esc(c.source))
                    .append(if (!c.verified) " <span class=\"tag\" title=\"no search hit behind this; the model's own knowledge\">unverified</span>" else "")
                    .append("</td>")
                // The score is shown with two decimals in the default locale, for example 0.87.
                sb.append("<td class=\"num\">").append("%.2f".format(c.score)).append("</td>")
                sb.append("<td class=\"why\">").append(esc(c.reason)).append("</td></tr>")
            }
            sb.append("</tbody></table>")
        } else {
            // This branch is reached only when discoveryNotes is non-empty, because the caller
            // checks both lists.
            sb.append("<div class=\"sub\">no candidates found</div>")
        }
        if (b.discoveryNotes.isNotEmpty()) {
            sb.append("<div class=\"sub\">").append(b.discoveryNotes.joinToString("<br>") { esc(it) }).append("</div>")
        }
        sb.append("</div>")
    }
    /**
     * Lists paths judged not to be audiobooks, with four columns and no detail row. The rows carry
     * the row class, so the filter applies to them. A click finds no detail sibling, so it changes
     * nothing.
     */
    private fun excludedSection(sb: StringBuilder, r: RunReport) {
        sb.append("<section class=\"s-excluded\"><h2>Not an audiobook <span class=\"n\">")
            .append(r.excluded.size).append("</span></h2>")
        if (r.excluded.isEmpty()) { sb.append("<p class=\"empty\">none</p></section>"); return }
        sb.append("<table><thead><tr><th>path</th><th>kind</th><th>reason</th><th>files</th></tr></thead><tbody>")
        for (e in r.excluded) {
            // The filter text is path, kind and reason, lowercased to match the script's
            // lowercased query.
            val search = (e.path + " " + e.kind + " " + e.reason).lowercase()
            sb.append("<tr class=\"row\" data-s=\"").append(esc(search)).append("\">")
            sb.append("<td class=\"path\">").append(esc(e.path)).append("</td>")
            sb.append("<td>").append(esc(e.kind)).append("</td>")
            sb.append("<td>").append(esc(e.reason)).append("</td>")
            sb.append("<td class=\"num\">").append(e.fileCount).append("</td>")
            sb.append("</tr>")
        }
        sb.append("</tbody></table></section>")
    }

    /**
     * Builds one evidence row as its own string. The notes are escaped one by one and then joined
     * with <br>.
     */
    private fun evidenceRow(e: Evidence): String {
        val f = e.fields
        val src = e.source.name.lowercase()
        val sb = StringBuilder()
        sb.append("<tr><td>").append(esc(src)).append("</td><td>").append(esc(e.pattern)).append("</td><td>")
            .append(esc(fieldsSummary(f))).append("</td><td>")
            .append(esc(e.leftover)).append("</td><td>")
            .append(e.notes.joinToString("<br>") { esc(it) }).append("</td></tr>")
        return sb.toString()
    }

    /**
     * Summarises only the fields that are set, in a fixed order joined by " · ". Title "Dune" with
     * author "Frank Herbert" gives "title=Dune · authors=Frank Herbert". The description is cut to
     * 60 characters and always ends with an ellipsis. With no fields set, the result is an em
     * dash. The result is plain text that the caller escapes.
     */
    private fun fieldsSummary(f: Fields): String {
        val parts = mutableListOf<String>()
        f.title?.let { parts.add("title=$it") }
        f.subtitle?.let { parts.add("subtitle=$it") }
        if (f.authors.isNotEmpty()) parts.add("authors=" + f.authors.joinToString("; "))
        if (f.narrators.isNotEmpty()) parts.add("narrators=" + f.narrators.joinToString("; "))
        f.series?.let { parts.add("series=$it") }
        f.sequence?.let { parts.add("seq=$it") }
        f.year?.let { parts.add("year=$it") }
        f.asin?.let { parts.add("asin=$it") }
        f.isbn?.let { parts.add("isbn=$it") }
        f.language?.let { parts.add("lang=$it") }
        f.publisher?.let { parts.add("publisher=$it") }
        f.description?.let { parts.add("description=${it.take(60)}…") }
        return parts.joinToString(" \u00B7 ").ifEmpty { "\u2014" }
    }

    /**
     * The absolute path of a root-relative location, for display. A Windows root, when
     * known, gives a backslash path; otherwise the POSIX root is used.
     */
    private fun absolutePath(r: RunReport, rel: String, isDir: Boolean): String {
        // Root "D:\Books\" with rel "Herbert/Dune" gives "D:\Books\Herbert\Dune". Without a
        // Windows root, "/srv/books/" with "a/b.m4b" gives "/srv/books/a/b.m4b". The final trim
        // drops the trailing separator when rel is empty.
        val win = r.rootWindows
        return if (win != null) {
            val relWin = rel.replace('/', '\\')
            (win.trimEnd('\\', '/') + "\\" + relWin).trimEnd('\\')
        } else {
            (r.root.trimEnd('/') + "/" + rel).trimEnd('/')
        }
    }

    /**
     * A link the browser actually resolves.
     *
     * A Windows drive needs three slashes and forward slashes. Segments are
     * percent-encoded so a path containing a space does not render the link dead.
     */
    private fun fileUrl(r: RunReport, rel: String, isDir: Boolean): String {
        val win = r.rootWindows
        val base = if (win != null) win.replace('\\', '/').trimEnd('/') else r.root.trimEnd('/')
        val full = (base + "/" + rel).trimEnd('/')
        // URLEncoder does form encoding, which turns a space into "+" and a literal plus into %2B.
        // The replace step therefore changes only the spaces into %20. On a POSIX path, the
        // leading empty segment encodes to nothing, so the path keeps its leading slash.
        val encoded = full.split('/').joinToString("/") { seg ->
            // Leave the colon of "C:" alone, or it turns into %3A and stops resolving.
            if (seg.matches(Regex("^[A-Za-z]:$"))) seg else URLEncoder.encode(seg, "UTF-8").replace("+", "%20")
        }
        val prefix = if (encoded.startsWith("/")) "file://" else "file:///"
        return prefix + encoded + (if (isDir) "/" else "")
    }

    /**
     * Escapes the five characters that matter in text and in single- or double-quoted attributes,
     * and leaves every other character unchanged. "Tom & Jerry's" becomes "Tom &amp; Jerry&#39;s".
     */
    fun esc(s: String): String {
        val out = StringBuilder(s.length + 16)
        for (c in s) when (c) {
            '&' -> out.append("&amp;")
            '<' -> out.append("&lt;")
            '>' -> out.append("&gt;")
            '"' -> out.append("&quot;")
            '\'' -> out.append("&#39;")
            else -> out.append(c)
        }
        return out.toString()
    }

    private val WEB_URL = Regex("^https?://", RegexOption.IGNORE_CASE)

    /**
     * The colours are custom properties, and the dark palette applies unless the root element has
     * data-theme=light. tr.hidden uses !important so it wins over tr.detail.open, which keeps an
     * opened detail row hidden while its summary row is filtered out. Below 720 px, the why and
     * ABS columns are hidden.
     */
    private const val CSS = """:root{--bg:#fafafa;--fg:#1b1b1b;--muted:#666;--line:#e3e3e3;--hi:#1a7f37;--mid:#9a6700;--lo:#b35900;--none:#a40e26;--ok:#1a7f37;--bad:#a40e26;--na:#888;--card:#fff;--accent:#0b57d0}
@media (prefers-color-scheme:dark){:root:not([data-theme=light]){--bg:#121416;--fg:#e6e6e6;--muted:#9a9a9a;--line:#2b2f33;--card:#1a1d20;--hi:#3fb950;--mid:#d4a72c;--lo:#f0883e;--none:#ff7b72;--ok:#3fb950;--bad:#ff7b72;--accent:#79a8ff}}
*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--fg);font:14px/1.4 system-ui,Segoe UI,Roboto,sans-serif}
header{padding:16px;border-bottom:1px solid var(--line);background:var(--card);position:sticky;top:0;z-index:2}
h1{margin:0 0 4px;font-size:18px}.meta{margin:0;color:var(--muted);font-size:12px}
.counts{display:flex;flex-wrap:wrap;gap:8px;margin:12px 0}.count{border:1px solid var(--line);border-radius:8px;padding:6px 10px;min-width:84px;background:var(--bg)}
.count .k{font-size:11px;color:var(--muted);text-transform:uppercase;letter-spacing:.04em}.count .v{font-size:20px;font-weight:600}
.c-resolved .v,.c-high .v,.c-abs-agree .v{color:var(--hi)}.c-uncertain .v,.c-medium .v{color:var(--mid)}.c-low .v{color:var(--lo)}.c-unresolved .v,.c-abs-differ .v{color:var(--none)}
#q{width:100%;max-width:640px;padding:8px 10px;border:1px solid var(--line);border-radius:8px;background:var(--bg);color:var(--fg);font-size:14px}
.hint{color:var(--muted);font-size:12px;margin:8px 0 0}
main{padding:16px}section{margin-bottom:28px}h2{font-size:16px;margin:0 0 8px}h2 .n{color:var(--muted);font-weight:400}
table{width:100%;border-collapse:collapse;background:var(--card);border:1px solid var(--line);border-radius:8px;overflow:hidden}
th,td{padding:6px 8px;text-align:left;vertical-align:top;border-top:1px solid var(--line)}th{font-size:11px;text-transform:uppercase;letter-spacing:.04em;color:var(--muted);border-top:none;background:var(--bg)}
tr.row{cursor:pointer}tr.row:hover{background:color-mix(in srgb,var(--accent) 6%,transparent)}
tr.detail{display:none}tr.detail.open{display:table-row}tr.detail>td{background:var(--bg);padding:10px 14px 14px}
.path{font-family:ui-monospace,Menlo,Consolas,monospace;font-size:12px;word-break:break-all;max-width:360px}
.sub{color:var(--muted);font-size:12px}.why{color:var(--muted);font-size:12px;max-width:320px}.num{text-align:right;white-space:nowrap}
.conf{font-size:11px;padding:2px 6px;border-radius:999px;border:1px solid currentColor;text-transform:uppercase;letter-spacing:.04em}
.conf.high{color:var(--hi)}.conf.medium{color:var(--mid)}.conf.low{color:var(--lo)}.conf.none{color:var(--none)}
.abs{font-size:12px;max-width:200px;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.abs.ok{color:var(--ok)}.abs.bad{color:var(--bad)}.abs.na{color:var(--na)}
.tag{font-size:10px;margin-left:6px;padding:1px 5px;border-radius:4px;background:var(--accent);color:#fff}
.grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:4px 16px;margin-bottom:10px;font-size:13px}.grid .wide{grid-column:1/-1}.conflict{color:var(--bad)}
table.ev{font-size:12px;margin-top:6px}table.ev td,table.ev th{padding:4px 6px}
.desc{margin-top:8px;font-size:13px;color:var(--muted)}.files{margin-top:6px;font-family:ui-monospace,Menlo,Consolas,monospace;font-size:11px;color:var(--muted);word-break:break-all}
.tag.form{background:#6f42c1}
.cands{margin:10px 0;font-size:13px}.cands .ev{margin-top:4px}.cands tr.unverified td{color:var(--muted)}.tag.cand{background:var(--mid)}
.warnings{margin:8px 0;padding:6px 10px;border-left:3px solid var(--bad);font-size:13px}
.loc{margin:0 0 8px;font-size:13px;font-family:ui-monospace,Menlo,Consolas,monospace;word-break:break-all}.loc a{color:var(--accent);text-decoration:none}.loc a:hover{text-decoration:underline}
.kind{color:var(--muted);font-size:10px}details.content{margin-top:8px;font-size:12px}details.content summary{cursor:pointer;color:var(--muted)}
.empty{color:var(--muted)}.changes{margin-bottom:16px;padding:8px 12px;border:1px solid var(--line);border-radius:8px;background:var(--card)}.changes ul{margin:6px 0 0;font-size:12px}
tr.hidden{display:none!important}
@media (max-width:720px){.why,.abs{display:none}header{padding:12px}main{padding:12px}}"""

    /**
     * A click toggles open on the next sibling only if it has the detail class. Typing trims and
     * lowercases the query, and an empty query shows every row. Filtering sets only hidden and
     * leaves open as it was, so a detail row opened earlier reappears when the filter is cleared.
     */
    private const val JS = """document.querySelectorAll('tr.row').forEach(function(tr){tr.addEventListener('click',function(){var d=tr.nextElementSibling;if(d&&d.classList.contains('detail'))d.classList.toggle('open');});});
var q=document.getElementById('q');q.addEventListener('input',function(){var v=q.value.trim().toLowerCase();document.querySelectorAll('tr.row').forEach(function(tr){var hit=!v||(tr.getAttribute('data-s')||'').indexOf(v)>=0;tr.classList.toggle('hidden',!hit);var d=tr.nextElementSibling;if(d&&d.classList.contains('detail')){d.classList.toggle('hidden',!hit);}});});"""
}
