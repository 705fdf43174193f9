/*
 * Searches catalog items held in memory by free text. Builder normalizes each item's title,
 * subtitle and extra into an Entry, and build copies the list so later adds do not change an
 * existing index. search normalizes the query and splits it into terms. It keeps entries where
 * every term is either a substring of the entry text or within a small edit distance of a title or
 * subtitle word, then scores and sorts them. The cancellation Runnable runs every 128 entries and
 * around the sort; it can only abort the search by throwing.
 */
package com.zalrevan.app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * <p>Índice local en memoria para buscar texto en catálogos. La consulta se normaliza a
 * minúsculas, sin acentos y sin puntuación; se puntúan coincidencias exactas, por prefijo y por
 * contención, con corrección simple de palabras cercanas.</p>
 */
public final class CatalogTextIndex<T> {
    /**
     * After NFD splits accented letters into base letter plus combining mark, this removes the
     * marks, so "ñ" becomes "n".
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * Applied after lowercasing, so any run of characters other than ASCII letters and digits,
     * including non-Latin letters, becomes one space.
     */
    private static final Pattern NON_WORD = Pattern.compile("[^a-z0-9]+");

    private final List<Entry<T>> entries;

    private CatalogTextIndex(List<Entry<T>> entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    @NonNull
    public static String normalize(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Example: "Canción: Año 2!" loses its marks to give "Cancion: Ano 2!", is lowercased to
        // "cancion: ano 2!", and becomes "cancion ano 2" after runs are replaced and trimmed;
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String stripped = MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD))
                .replaceAll("");
        return NON_WORD.matcher(stripped.toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
    }

    /**
     * @param cancellation Se invoca con regularidad durante la búsqueda.
     */
    @NonNull
    public List<Hit<T>> search(@Nullable String rawQuery, Runnable cancellation) {
        String query = normalize(rawQuery);
        if (query.isEmpty()) {
            return Collections.emptyList();
        }
        // The normalized query has single inner spaces and no edge spaces, so every term is
        // non-empty.
        String[] terms = query.split(" +");
        List<Hit<T>> hits = new ArrayList<>();
        int inspected = 0;
        for (Entry<T> entry : entries) {
            // The post-increment tests the count before it rises, so the callback runs at entries
            // 0, 128, 256 and so on.
            if ((inspected++ & 127) == 0) {
                cancellation.run();
            }
            int matchedTerms = 0;
            boolean allTerms = true;
            for (String term : terms) {
                // text includes extra, but the fuzzy fallback sees only title and subtitle words,
                // so extra matches only as an exact substring.
                if (entry.text.contains(term)) {
                    matchedTerms++;
                } else if (!fuzzyMatch(entry.words, term)) {
                    allTerms = false;
                    break;
                }
            }
            if (!allTerms) {
                continue;
            }
            // Example: query "star war" against title "star wars" gives 100, plus 1100 for the
            // prefix, plus 60 for two exact terms, plus 200 for both terms in the title, for 1460;
            // fuzzy-matched terms add nothing beyond the base.
            int score = 100;
            if (entry.title.equals(query)) {
                score += 1400;
            } else if (entry.title.startsWith(query)) {
                score += 1100;
            } else if (entry.title.contains(query)) {
                score += 800;
            }
            score += matchedTerms * 30;
            for (String term : terms) {
                if (entry.title.contains(term)) {
                    score += 100;
                }
            }
            hits.add(new Hit<>(entry.item, entry.title, score));
        }
        cancellation.run();
        // Higher scores come first, and equal scores fall back to the normalized title in natural
        // order, so ties always come out in the same order.
        Collections.sort(hits, new Comparator<Hit<T>>() {
            @Override
            public int compare(Hit<T> left, Hit<T> right) {
                int score = Integer.compare(right.score, left.score);
                return score == 0 ? left.title.compareTo(right.title) : score;
            }
        });
        cancellation.run();
        return hits;
    }

    public static boolean isSimilarWord(@NonNull String query, @NonNull String word) {
        // The length gate and the tolerance depend on word, not query: 4 to 7 characters allow one
        // edit and 8 or more allow two, so "matrx" against "matrix" passes.
        if (word.length() < 4) {
            return false;
        }
        int maximumDistance = word.length() >= 8 ? 2 : 1;
        if (Math.abs(query.length() - word.length()) > maximumDistance) {
            return false;
        }
        return distance(query, word, maximumDistance) <= maximumDistance;
    }

    private static boolean fuzzyMatch(@NonNull String[] words, @NonNull String term) {
        if (term.length() < 4) {
            return false;
        }
        int maximumDistance = term.length() >= 8 ? 2 : 1;
        for (String word : words) {
            // The difference in length is a lower bound on edit distance, so these words are
            // skipped without building the table.
            if (Math.abs(word.length() - term.length()) > maximumDistance) {
                continue;
            }
            if (distance(word, term, maximumDistance) <= maximumDistance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Levenshtein distance kept in two rows; the result is exact only when it is at most limit,
     * otherwise it may be reported as limit plus 1.
     */
    private static int distance(@NonNull String left, @NonNull String right, int limit) {
        int[] previous = new int[right.length() + 1];
        int[] current = new int[right.length() + 1];
        for (int index = 0; index <= right.length(); index++) {
            previous[index] = index;
        }
        for (int leftIndex = 0; leftIndex < left.length(); leftIndex++) {
            current[0] = leftIndex + 1;
            int minimum = current[0];
            for (int rightIndex = 0; rightIndex < right.length(); rightIndex++) {
                current[rightIndex + 1] = Math.min(Math.min(previous[rightIndex + 1] + 1,
                        current[rightIndex] + 1), previous[rightIndex]
                        + (left.charAt(leftIndex) == right.charAt(rightIndex) ? 0 : 1));
                minimum = Math.min(minimum, current[rightIndex + 1]);
            }
            // Row minimums never decrease, so once every cell exceeds limit the final distance
            // must too.
            if (minimum > limit) return limit + 1;
            int[] swap = current;
            current = previous;
            previous = swap;
        }
        return previous[right.length()];
    }

    public static final class Hit<T> {
        @NonNull public final T item;
        /**
         * The normalized title, not the caller's original string.
         */
        @NonNull public final String title;
        public final int score;

        private Hit(@NonNull T item, @NonNull String title, int score) {
            this.item = item;
            this.title = title;
            this.score = score;
        }
    }

    public static final class Builder<T> {
        private final List<Entry<T>> entries = new ArrayList<>();

        @NonNull
        public Builder<T> add(@NonNull T item, @Nullable String title,
                @Nullable String subtitle, @Nullable String extra) {
            entries.add(new Entry<>(item, title, subtitle, extra));
            return this;
        }

        @NonNull
        public CatalogTextIndex<T> build() {
            return new CatalogTextIndex<>(entries);
        }
    }

    private static final class Entry<T> {
        @NonNull final T item;
        @NonNull final String title;
        @NonNull final String[] words;
        @NonNull final String text;

        Entry(@NonNull T item, @Nullable String title, @Nullable String subtitle,
                @Nullable String extra) {
            this.item = item;
            // A null title normalizes to "", so such an entry can match only through subtitle or
            // extra.
            this.title = normalize(title);
            String metadata = normalize(subtitle);
            // With empty title and subtitle this yields one empty word, which the length gate in
            // fuzzyMatch always skips for terms of 4 or more characters.
            this.words = (this.title + " " + metadata).trim().split(" +");
            // Fields are joined by spaces and terms never contain spaces, so no single term can
            // match across a field boundary.
            this.text = this.title + " " + metadata + " " + normalize(extra);
        }
    }
}
