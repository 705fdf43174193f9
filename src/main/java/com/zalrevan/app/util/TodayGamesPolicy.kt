/*
 * Filters, deduplicates and orders today's game entries for a highlight row, and derives display
 * pieces for each entry: sport label, card metadata, channel name, team initials and whether team
 * crests fit. sanitize drops entries with no video URL or no title, keeps one entry per
 * URL-plus-title pair, and sorts by EPG state, then by channel priority from highest to lowest,
 * then by earliest start. Several helpers pass text through normalize before keyword matching, so
 * they share its accent and case folding.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Centraliza a heurística de "jogos de hoje" para a linha de destaque.
 *
 * Ordenação por confiabilidade EPG, não por "próximo kickoff":
 *   1. AO_VIVO  — programa ativo no EPG agora (start <= now < end)
 *   2. EM_BREVE — EPG ainda não começou (now < start)
 *   3. SEM_EPG  — sem programa atual mapeado (últimos)
 *
 * Dentro de cada bucket:
 *   - JOGOS DO DIA > Premiere > SporTV > demais canais.
 *   - empate por horário mais cedo (começar antes exibe antes).
 */
object TodayGamesPolicy {

    fun sanitize(raw: List<Content>): List<Content> {
        // The clock is read once, so every comparison in the sort uses the same instant and no
        // item changes rank partway through the sort.
        val now = System.currentTimeMillis()

        // Deduplication runs before sorting, so among duplicates the earlier raw entry survives,
        // whatever its channel priority.
        return raw
            .asSequence()
            .filterNot { it.videoUrl.isNullOrBlank() || it.title.isBlank() }
            .map { c -> c.copy(title = c.title.trim()) }
            .distinctBy { c ->
                buildString {
                    append(c.videoUrl.orEmpty())
                    append('|')
                    // The title is lowercased in the pt-BR locale, so "FLAMENGO X VASCO" and
                    // "Flamengo x Vasco" on the same URL collapse into one entry.
                    append(c.title.lowercase(Locale("pt", "BR")))
                }
            }
            .sortedWith(
                compareBy<Content> { eventRank(it, now) }
                    .thenBy { -transmissionPriority(it) }
                    .thenBy { c -> c.epgNowStartMs ?: Long.MAX_VALUE },
            )
            .toList()
    }

    /**
     * Returns 0 when the program is airing now, 1 when it has not started, and 2 when there is no
     * start or it has ended. A missing end becomes Long.MIN_VALUE, so it cannot be live. Example:
     * start=1000, end=2000: now=1500 gives 0, now=500 gives 1, now=2500 gives 2.
     */
    internal fun eventRank(content: Content, now: Long): Int {
        val start = content.epgNowStartMs ?: return 2
        val end = content.epgNowEndMs ?: Long.MIN_VALUE
        return when {
            start <= now && now < end -> 0
            now < start -> 1
            else -> 2
        }
    }

    /**
     * Maior = mais prioridade ao escolher o representante do jogo.
     */
    private fun transmissionPriority(c: Content): Int {
        // The channel is the text after '•' in the EPG title. When there is no bullet,
        // substringAfter returns the empty default. Example: "20:00 • Premiere FC" gives "premiere
        // fc", for a base of 500.
        val ch = normalize(c.epgNowTitle?.substringAfter('•', "") ?: "")
        // The first matching branch wins, so "jogos do dia" outranks any channel name in the same
        // text.
        val base = when {
            ch.contains("jogos do dia") -> 1000
            ch.contains("premiere") -> 500
            ch.contains("sportv") -> 450
            ch.contains("espn") -> 400
            ch.contains("tnt sports") -> 380
            ch.contains("band sports") || ch.contains("bandsports") -> 350
            ch.contains("combate") -> 340
            ch.contains("") -> 330
            ch.contains("xsports") -> 300
            else -> 200
        }
        val quality = when {
            ch.contains("") || ch.contains("") -> 60
            ch.contains("") || ch.contains("full hd") -> 50
            Regex("").containsMatchIn(ch) -> 40
            Regex("").containsMatchIn(ch) -> 10
            else -> 0
        }
        // sanitize negates this sum, so a larger base plus quality sorts the entry earlier within
        // its EPG bucket.
        return base + quality
    }

    fun matchup(title: String?): Matchup? {
        val text = title?.trim() ?: ""
        if (text.isBlank()) return null
        // Returns null for a null or blank title, when the pattern does not match, or when either
        // side is shorter than 2 characters after trimming.
        val match = MATCHUP.find(text) ?: return null
        val left = match.groupValues[1].trim(*TRIM_CHARS)
        val right = match.groupValues[2].trim(*TRIM_CHARS)
        if (left.length < 2 || right.length < 2) return null
        return Matchup(left, right)
    }

    fun sportLabel(content: Content): String {
        // An explicit sportLabel wins and is uppercased. A known sportKind comes next. An unknown
        // sportKind falls through to the keyword search below.
        content.sportLabel?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let {
            return it.uppercase(Locale.ROOT)
        }

        when (content.sportKind?.trim()?.lowercase(Locale.ROOT)) {
            "football" -> return "FUTEBOL"
            "basketball" -> return "BASQUETE"
            "volleyball" -> return ""
            "tennis" -> return ""
            "table_tennis" -> return ""
            "motorsport" -> return "MOTORSPORT"
            "boxing" -> return "BOXE"
            "mma" -> return ""
            "athletics" -> return "ATLETISMO"
            "rugby" -> return "RUGBY"
            "handball" -> return "HANDEBOL"
            "equestrian" -> return "HIPISMO"
            "hockey" -> return "HÓQUEI"
            "baseball" -> return "BEISEBOL"
            "american_football" -> return "FUTEBOL AMERICANO"
            "skate" -> return "SKATE"
            "surfing" -> return "SURFE"
        }

        // Title, description and sportKind are joined, so a keyword in any of them can decide the
        // label.
        val hay = normalize(
            listOfNotNull(content.title, content.description, content.sportKind).joinToString(" "),
        )

        // Order matters: "tenis de mesa" is tested before plain "tenis", and anything unmatched
        // becomes "ESPORTE".
        return when {
            hay.containsAny("tenis de mesa", "table tennis") -> ""
            hay.containsAny("volei", "volleyball", "superliga") -> ""
            hay.containsAny("basquete", "basketball", "", "wnba") -> "BASQUETE"
            hay.containsAny("bundesliga", "futebol", "soccer", "libertadores", "champions") -> "FUTEBOL"
            hay.containsAny("", "") -> ""
            hay.containsAny("formula 1", "motogp", "motovelocidade", "nascar", "indy") -> "MOTORSPORT"
            hay.containsAny("tenis", "tennis", "", "") -> ""
            else -> "ESPORTE"
        }
    }

    fun cardMeta(content: Content): String {
        // The time prefers the text before '•' when it matches TIME. Otherwise it formats
        // epgNowStartMs. A blank sport label or a null time is left out of the result.
        val timeFromEpg = content.epgNowTitle
            ?.substringBefore('•')
            ?.trim()
            ?.takeIf { TIME.matches(it) }
        val time = timeFromEpg ?: formatTimeFromMillis(content.epgNowStartMs)
        val sport = sportLabel(content).takeIf { it.isNotBlank() }
        return listOfNotNull(sport, time).joinToString("")
    }

    fun channelName(content: Content): String? {
        // The explicit channelName wins. Otherwise the text after '•' in the EPG title is used,
        // and the result is null when neither is present.
        content.channelName?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { return it }
        return content.epgNowTitle?.substringAfter('•', "")?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun teamInitials(team: String): String {
        val words = normalize(team)
            .split(*charArrayOf())
            .filter { it.isNotBlank() && it !in TEAM_STOPWORDS }
        // Returns "?" when every token is a stopword or blank. One word gives its first three
        // letters. Several words give the first letter of up to three words, e.g. ["sao", "paulo"]
        // gives "SP".
        if (words.isEmpty()) return "?"
        if (words.size == 1) return words[0].take(3).uppercase(Locale.ROOT)
        return words.take(3).joinToString("") { it.first().uppercase(Locale.ROOT) }
    }

    fun usesTeamCrests(content: Content): Boolean {
        // Returns false when either team field is missing and the title does not parse as a
        // matchup. Any badge then forces true. Otherwise the result depends on sportKind "match"
        // or on a team-sport label.
        if ((content.homeTeam.isNullOrBlank() || content.awayTeam.isNullOrBlank()) && matchup(content.title) == null) {
            return false
        }
        if (!content.homeBadge.isNullOrBlank() || !content.awayBadge.isNullOrBlank()) return true
        val sport = sportLabel(content)
        val isSportKind = content.sportKind?.trim()?.lowercase(Locale.ROOT) == "match"
        return isSportKind || isTeamSport(sport)
    }

    /**
     * Mapeia a classificação local para os nomes canônicos do TheSportsDB.
     */
    fun sportsDbSport(content: Content): String? {
        // The mapping keys on sportLabel's output, so any label not listed here, including
        // "ESPORTE", yields null.
        return when (sportLabel(content)) {
            "FUTEBOL" -> "Soccer"
            "FUTSAL" -> "Soccer"
            "BASQUETE" -> "Basketball"
            "VÔLEI" -> "Volleyball"
            "VÔLEI DE PRAIA" -> "Volleyball"
            "TÊNIS" -> "Tennis"
            "RUGBY" -> "Rugby"
            "HANDEBOL" -> "Handball"
            "HÓQUEI" -> "Ice Hockey"
            "BEISEBOL" -> "Baseball"
            else -> null
        }
    }

    /**
     * Applies the same stopword filtering as teamInitials, so two spellings of a club reduce to
     * comparable token strings.
     */
    fun normalizedTeamName(value: String): String =
        normalize(value)
            .split(*charArrayOf())
            .filter { it.isNotBlank() && it !in TEAM_STOPWORDS }
            .joinToString(" ")

    /** Verdadeiro quando os dois programas EPG atuais se sobrepõem por pelo menos 15 minutos. */
    private fun meaningfulOverlap(a: Content, b: Content): Boolean {
        val aStart = a.epgNowStartMs ?: return false
        val aEnd = a.epgNowEndMs ?: return false
        val bStart = b.epgNowStartMs ?: return false
        val bEnd = b.epgNowEndMs ?: return false
        return kotlin.math.min(aEnd, bEnd) - kotlin.math.max(aStart, bStart) >=
            MIN_PARTICIPANT_CONFLICT_OVERLAP_MS
    }

    /** Verdadeiro se algum time de um confronto corresponder a algum time do outro. */
    private fun sharesParticipant(a: Matchup, b: Matchup): Boolean {
        val left = listOf(a.left, a.right)
        val right = listOf(b.left, b.right)
        return left.any { teamA ->
            right.any { teamB -> sameTeam(teamA, teamB) }
        }
    }

    private fun sameTeam(a: String, b: String): Boolean {
        val na = normalizedTeamName(a)
        val nb = normalizedTeamName(b)
        if (na.isBlank() || nb.isBlank()) return false
        if (na == nb) return true
        val aTokens = na.split(*charArrayOf()).toSet()
        val bTokens = nb.split(*charArrayOf()).toSet()
        if (aTokens.isEmpty() || bTokens.isEmpty()) return false
        val common = aTokens.intersect(bTokens)
        val hasStrongToken = common.any { it.length >= 6 }
        if (hasStrongToken && (aTokens.size == 1 || bTokens.size == 1)) return true
        val overlap = common.size.toDouble() / minOf(aTokens.size, bTokens.size)
        return common.isNotEmpty() && overlap >= 0.75
    }

    private const val MIN_PARTICIPANT_CONFLICT_OVERLAP_MS = 15 * 60 * 1000L

    private fun isTeamSport(label: String): Boolean =
        label in TEAM_SPORTS

    private fun formatTimeFromMillis(value: Long?): String? {
        if (value == null) return null
        // Times are always rendered in the America/Sao_Paulo zone, whatever the device zone. A
        // null start gives null, and cardMeta then omits the time.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"))
        cal.timeInMillis = value
        return String.format(
            Locale.ROOT,
            "",
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
        )
    }

    private fun normalize(input: String): String {
        // NFD decomposition splits accented letters into a base letter plus combining marks before
        // lowercasing. Locale.ROOT keeps the result the same on any device locale.
        val normalized = Normalizer.normalize(input, Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase(Locale.ROOT)
        return normalized
            .replace(Regex(""), " ")
            .trim()
            .replace(Regex(""), " ")
    }

    private fun String.containsAny(vararg needles: String): Boolean =
        needles.any { needle ->
            val n = needle.trim()
            // Because && binds tighter than ||, a needle matches either as a whole space-bounded
            // word in the padded text, or as a plain substring once it has at least 6 characters.
            // A blank needle matches neither way. Example: "tenis" does not match inside
            // "tenista", but "basketball" matches inside "nbabasketball".
            n.isNotEmpty() && " $this ".contains(" $n ") || n.length >= 6 && contains(n)
        }

    /**
     * Holds both sides exactly as trimmed from the title, not normalized.
     */
    data class Matchup(val left: String, val right: String)

    private val MATCHUP =
        Regex("", RegexOption.IGNORE_CASE)

    private val TIME = Regex("")

    private val TRIM_CHARS = charArrayOf()

    /**
     * Checked against sportLabel's output, so entries must use its uppercase, accented spelling.
     */
    private val TEAM_SPORTS = setOf(
        "FUTEBOL",
        "FUTSAL",
        "",
        "",
        "BASQUETE",
        "HANDEBOL",
        "RUGBY",
        "BEISEBOL",
        "HÓQUEI",
    )

    /**
     * Tokens are compared after normalize, so entries here only match in lowercase, unaccented
     * form.
     */
    private val TEAM_STOPWORDS = setOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
}
