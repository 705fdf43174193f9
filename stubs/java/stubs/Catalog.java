/*
 * Stands in for the catalogue side, all over the one catalogue of stubs/standins.json:
 * - the Screen API (data/ScreenApiService.kt, backend.example/zalrevan-api/v1/...): auth handing out
 *   a bearer token for a provider line, home (bootstrap and home-v8), categories, sections (the
 *   data's own, and each hub key a section rule's keys match: that rule's type and labels pick the
 *   items), provider hubs (each with its series category), search, catalog and catalog-filter
 *   with cursor paging, title, seasons, episodes, episode markers, editions, recommendations, play,
 *   today's games, sports agenda, game details and channel choice, playback presence, content
 *   requests and favourites sync;
 * - the provider's Xtream-style API (data.ApiService, iptv.example/player_api.php) with the
 *   model/Xtream*.kt field names, and the stream URLs it implies
 *   (iptv.example and media-server.example /{movie|series|live}/{user}/{pass}/{id}.{ext},
 *   media.example edition links and protected episodes), answering small generated silent media
 *   that Media3 plays, with Range support: 10-minute clips of 8 kHz 16-bit PCM, in MP4 (sowt) for
 *   mp4 and any other extension and in Matroska (A_PCM/INT/LIT) for mkv; MPEG-TS with PAT, PMT and
 *   MPEG-2.5 Layer III audio for ts; a live HLS playlist of 6-second ts segments for m3u8; and a
 *   silent WAV as long as the series' episodes for a protected episode;
 * - TMDB v3 (api.themoviedb.org/3/movie|tv|search|season) and the cast metadata URL
 *   (app.media-catalog.example/api/catalog-metadata).
 * Programme guides and games are times of day in America/Sao_Paulo, placed on today's date, so a
 * channel always has a programme "now" and games move from scheduled to live to finished (the last
 * starts at 23:50, so at any hour some game is still to come or on).
 * Favourites, content requests and presence leases are kept in memory per account.
 */
package stubs;

import static stubs.Web.array;
import static stubs.Web.fold;
import static stubs.Web.obj;
import static stubs.Web.put;
import static stubs.Web.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Catalog implements Web.Site {
    static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /** A presence lease without an event for 80 s is dropped, as the app's reporter assumes. */
    private static final long LEASE_MS = 80_000L;
    /** Live HLS segments last 6 s; the playlist lists the 3 newest. */
    private static final int SEGMENT_S = 6;
    /** Movies, episodes and direct live streams are 10-minute clips. */
    private static final int CLIP_S = 600;

    private record Lease(Customer.Account account, String instance, long seenAt) { }

    private final JsonObject data;
    private final Customer customer;
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    /** Episode id (series id * 1000 + season * 100 + number) to {series, season, episode, name}. */
    private final Map<Integer, JsonObject> episodes = new LinkedHashMap<>();
    private final Map<String, Customer.Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Lease> leases = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, JsonObject>> favorites = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> requests = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    Catalog(JsonObject data, Customer customer) {
        this.data = data;
        this.customer = customer;
        for (JsonElement category : data.getAsJsonArray("categories")) {
            categories.put(category.getAsJsonObject().get("id").getAsInt(), category.getAsJsonObject());
        }
        for (String kind : List.of("movies", "series", "live")) {
            for (JsonElement element : data.getAsJsonArray(kind)) {
                JsonObject item = element.getAsJsonObject();
                item.addProperty("kind", kind.equals("movies") ? "vod" : kind);
                items.put(item.get("kind").getAsString() + ":" + item.get("id").getAsInt(), item);
            }
        }
        for (JsonObject series : list("series")) {
            JsonArray seasons = series.getAsJsonArray("seasons");
            for (int s = 0; s < seasons.size(); s++) {
                JsonArray names = seasons.get(s).getAsJsonArray();
                for (int e = 0; e < names.size(); e++) {
                    int id = series.get("id").getAsInt() * 1000 + (s + 1) * 100 + e + 1;
                    episodes.put(id, obj("id", id, "series", series.get("id"), "season", s + 1, "episode", e + 1, "name", names.get(e).getAsString()));
                }
            }
        }
    }

    @Override
    public Web.Reply handle(Web.Call call) throws Exception {
        switch (call.host) {
            case "api.themoviedb.org": return tmdb(call);
            case "app.media-catalog.example": return call.path.equals("/api/catalog-metadata") ? castMetadata(call) : null;
            case "iptv.example":
                if (call.path.equals("/player_api.php")) return xtream(call);
                return stream(call);
            case "media-server.example": return stream(call);
            case "media.example": return call.path.startsWith("/zalrevan-api/media-protected/") ? protectedEpisode(call) : edition(call);
            default: break;
        }
        if (!call.path.startsWith("/zalrevan-api/v1/")) return null;
        String path = call.path.substring("/zalrevan-api/v1/".length());
        if (call.is("POST", "/zalrevan-api/v1/auth")) return auth(call.json());
        if (call.is("POST", "/zalrevan-api/v1/playback-presence/revoke")) return revoke(call.bearer());
        Customer.Account account = call.bearer() == null ? null : tokens.get(call.bearer());
        if (account == null) return Web.Reply.error(401, "invalid_token");
        String[] m;
        if (call.method.equals("GET")) {
            switch (path) {
                case "bootstrap": return Web.Reply.ok(bootstrap(call.intParam("limit", 10)));
                case "home-v8": return Web.Reply.ok(homeV8(account));
                case "categories": return Web.Reply.ok(categoryList(call.param("type")));
                case "search": return search(call);
                case "catalog": return Web.page(filter(call.param("type"), call.intParam("category_id", 0), null, null, "added", "all"), call.param("cursor"), call.intParam("limit", 24), null);
                case "catalog-filter": return Web.page(filter(call.param("type"), call.intParam("category_id", 0), call.param("section"), call.param("provider"),
                    String.valueOf(call.param("sort")), String.valueOf(call.param("kind"))), call.param("cursor"), call.intParam("limit", 36), null);
                case "title": return title(call.param("type"), call.intParam("id", 0));
                case "seasons": return seasons(call.intParam("series_id", 0));
                case "episodes": return episodeList(account, call.intParam("series_id", 0), call.intParam("season", 0));
                case "episode-markers": return markers(call.intParam("id", 0), call.intParam("series_id", 0));
                case "today-games": return Web.Reply.ok(obj("items", array(todayGames(account).stream().limit(call.intParam("limit", 40)).toList()),
                    "timezone", ZONE.getId(), "generated_at", ISO.format(ZonedDateTime.now(ZONE)), "version", 1));
                case "sports-agenda": return Web.Reply.ok(obj("enabled", true, "items", array(games()), "stale", false));
                case "sports-agenda/select": return select(call.param("channels"), call.param("game_id"));
                case "play": return play(account, call.param("type"), call.intParam("id", 0), call.param("expected_tmdb"));
                case "content-requests/status": return Web.Reply.ok(obj("enabled", true));
                default: break;
            }
            if ((m = call.match(".*/v1/sections/([^/]+)")) != null) return section(m[1], call, account);
            if ((m = call.match(".*/v1/providers/([^/]+)")) != null) return provider(m[1], call);
            if ((m = call.match(".*/v1/recommendations/([^/]*)/(\\d+)")) != null) return recommendations(m[1], Integer.parseInt(m[2]), call.intParam("limit", 18));
            if ((m = call.match(".*/v1/football-agenda/([^/]+)/details")) != null) return details(m[1]);
            return null;
        }
        if (!call.method.equals("POST")) return null;
        if ((m = call.match(".*/v1/playback-presence/(open|event)")) != null) return presence(account, m[1], call.json());
        switch (path) {
            case "editions": return editions(account, call.json());
            case "content-requests": return contentRequest(account, call.json());
            case "favorites/sync": return syncFavorites(account, call.json());
            default: return null;
        }
    }

    // ---- catalogue views -------------------------------------------------------------------

    private List<JsonObject> list(String kind) {
        List<JsonObject> out = new ArrayList<>();
        data.getAsJsonArray(kind).forEach(element -> out.add(element.getAsJsonObject()));
        return out;
    }

    private JsonObject item(String kind, int id) {
        return items.get((kind == null || kind.isEmpty() || kind.equals("movie") ? "vod" : kind) + ":" + id);
    }

    private static String poster(JsonObject item) {
        return "https://image.tmdb.org/t/p/w342/zr-" + item.get("id").getAsInt() + ".jpg";
    }

    private static String banner(JsonObject item) {
        return "https://image.tmdb.org/t/p/w1280/zr-" + item.get("id").getAsInt() + "-b.jpg";
    }

    /** A catalogue item in the Screen API's Content shape (model/Content.kt field names). */
    private JsonObject content(JsonObject item) {
        String kind = item.get("kind").getAsString();
        JsonObject category = categories.get(item.get("category_id").getAsInt());
        JsonObject out = obj("id", item.get("id"), "name", item.get("name"), "stream_icon", poster(item), "category_id", item.get("category_id"),
            "category_ids", array(List.of(item.get("category_id"))), "category_name", category.get("name"),
            "streamKind", kind.equals("vod") ? "movie" : kind, "is_active", true, "is_adult", false);
        if (kind.equals("live")) {
            put(out, "container_extension", str(item, "ext"));
            JsonObject[] guide = nowNext(item, Instant.now());
            put(out, "epg_now_title", guide[0].get("title"));
            put(out, "epg_now_start_ms", guide[0].get("start_ms"));
            put(out, "epg_now_end_ms", guide[0].get("end_ms"));
            put(out, "epg_next_title", guide[1].get("title"));
            put(out, "epg_next_start_ms", guide[1].get("start_ms"));
            put(out, "epg_next_end_ms", guide[1].get("end_ms"));
            out.addProperty("epg_mapped", true);
            out.addProperty("epg_match_type", "exact");
            return out;
        }
        put(out, "description", str(item, "plot"));
        put(out, "backdrop_path", banner(item));
        put(out, "year", item.get("year"));
        put(out, "rating", str(item, "rating"));
        put(out, "genres", item.get("genres"));
        put(out, "tmdb_id", item.get("tmdb_id"));
        put(out, "added_at", str(item, "added"));
        put(out, "vote_average", item.get("rating").getAsDouble());
        put(out, "vote_count", item.get("votes"));
        if (kind.equals("vod")) {
            out.addProperty("container_extension", "mp4");
            out.addProperty("duration", minutes(item.get("minutes").getAsInt()));
        } else {
            put(out, "year_start", item.get("year"));
            out.addProperty("episodes_count", episodes.values().stream().filter(e -> e.get("series").equals(item.get("id"))).count());
            out.addProperty("duration", minutes(item.get("episode_minutes").getAsInt()));
        }
        return out;
    }

    private static String minutes(int total) {
        return total >= 60 ? (total / 60) + "h " + (total % 60) + "min" : total + "min";
    }

    private List<JsonObject> contents(List<JsonObject> source) {
        return source.stream().map(this::content).collect(Collectors.toList());
    }

    private JsonArray categoryList(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject category : categories.values()) {
            String kind = str(category, "type");
            if (type != null && !type.equalsIgnoreCase(kind) && !(type.equals("movie") && kind.equals("vod"))) continue;
            long count = items.values().stream().filter(i -> i.get("category_id").equals(category.get("id"))).count();
            out.add(obj("id", category.get("id"), "name", category.get("name"), "type", kind, "parent_id", 0, "is_active", true,
                "is_adult", false, "streams_count", count));
        }
        return array(out);
    }

    /**
     * A section of the data by key, else the items of the first section rule whose keys (a regex)
     * match it: of the rule's type, with one of its labels, newest first; null for any other key.
     */
    private List<JsonObject> sectionItems(String key) {
        for (JsonElement element : data.getAsJsonArray("sections")) {
            JsonObject section = element.getAsJsonObject();
            if (!str(section, "key").equals(key)) continue;
            List<JsonObject> out = new ArrayList<>();
            section.getAsJsonArray("items").forEach(ref -> out.add(items.get(ref.getAsString())));
            return out;
        }
        for (JsonElement element : data.getAsJsonArray("section_rules")) {
            JsonObject rule = element.getAsJsonObject();
            if (!key.matches(str(rule, "keys"))) continue;
            return items.values().stream().filter(i -> !rule.has("type") || kindMatches(i, str(rule, "type")))
                .filter(i -> !rule.has("labels") || labels(i).stream().anyMatch(l -> rule.getAsJsonArray("labels").contains(new com.google.gson.JsonPrimitive(l))))
                .sorted(Comparator.comparing((JsonObject i) -> String.valueOf(str(i, "added"))).reversed()).toList();
        }
        return null;
    }

    /** An item's genres, tags and category name, which a section rule's labels are matched against. */
    private List<String> labels(JsonObject item) {
        List<String> out = item.has("genres") ? genres(item) : new ArrayList<>();
        if (item.has("tags")) item.getAsJsonArray("tags").forEach(t -> out.add(t.getAsString()));
        out.add(str(categories.get(item.get("category_id").getAsInt()), "name"));
        return out;
    }

    private List<JsonObject> topRated(Predicate<JsonObject> which, int count) {
        return items.values().stream().filter(i -> !i.get("kind").getAsString().equals("live")).filter(which)
            .sorted(Comparator.comparingDouble((JsonObject i) -> -i.get("rating").getAsDouble())).limit(count).toList();
    }

    /** In its own category, or a series of the provider whose series_category_id is category. */
    private boolean inCategory(JsonObject item, int category) {
        return item.get("category_id").getAsInt() == category || item.get("kind").getAsString().equals("series") && data.getAsJsonArray("providers").asList().stream()
            .anyMatch(p -> p.getAsJsonObject().get("series_category_id").getAsInt() == category && item.getAsJsonArray("providers").contains(p.getAsJsonObject().get("key")));
    }

    /** The bootstrap home: fixed lists of at most `limit` items, the rails of every section, all categories. */
    private JsonObject bootstrap(int limit) {
        int size = Math.max(1, Math.min(limit, 60));
        JsonObject home = new JsonObject();
        home.add("featured", array(contents(items.values().stream().filter(i -> i.has("featured")).limit(size).toList())));
        home.add("launches", array(contents(sectionItems("launches").stream().limit(size).toList())));
        List<JsonObject> top = contents(topRated(i -> true, Math.min(size, 10)));
        for (int i = 0; i < top.size(); i++) top.get(i).addProperty("rank_position", i + 1);
        home.add("top10", array(top));
        home.add("movies", array(contents(list("movies").stream().limit(size).toList())));
        home.add("series", array(contents(list("series").stream().limit(size).toList())));
        home.add("animes", array(contents(list("series").stream().filter(i -> inCategory(i, 12)).limit(size).toList())));
        home.add("doramas", array(contents(list("series").stream().filter(i -> inCategory(i, 13)).limit(size).toList())));
        home.add("live", array(contents(list("live").stream().limit(size).toList())));
        home.add("categories", categoryList(null));
        JsonObject rails = new JsonObject();
        JsonArray order = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("sections")) {
            String key = str(element.getAsJsonObject(), "key");
            rails.add(key, array(contents(sectionItems(key).stream().limit(size).toList())));
            order.add(key);
        }
        home.add("rails", rails);
        home.add("rail_order", order);
        home.addProperty("lazy_rails", false);
        home.addProperty("panel_canonical", true);
        home.addProperty("version", "standin-1");
        return home;
    }

    /** Home v8: today's games, the provider hubs, then each section with its first 10 items. */
    private JsonObject homeV8(Customer.Account account) {
        JsonArray sections = new JsonArray();
        sections.add(obj("key", "today_games", "title", "Jogos de Hoje", "kind", "games", "items", array(todayGames(account))));
        List<JsonObject> providers = new ArrayList<>();
        data.getAsJsonArray("providers").forEach(p -> providers.add(obj("provider_key", str(p.getAsJsonObject(), "key"), "title", str(p.getAsJsonObject(), "title"))));
        sections.add(obj("key", "streamings", "title", "Streamings", "kind", "providers", "providers", array(providers)));
        for (JsonElement element : data.getAsJsonArray("sections")) {
            JsonObject section = element.getAsJsonObject();
            List<JsonObject> all = sectionItems(str(section, "key"));
            boolean more = all.size() > 10;
            sections.add(obj("key", section.get("key"), "title", section.get("title"), "kind", "content",
                "items", array(contents(all.stream().limit(10).toList())), "has_more", more, "next_cursor", more ? Web.cursor(10) : null));
        }
        return obj("version", 8, "architecture", "sections", "featured", array(contents(items.values().stream().filter(i -> i.has("featured")).toList())),
            "sections", sections);
    }

    private Web.Reply section(String key, Web.Call call, Customer.Account account) {
        List<JsonObject> all = sectionItems(key);
        if (key.equals("today_games")) return Web.page(todayGames(account), call.param("cursor"), call.intParam("limit", 60), obj("section_key", key));
        if (all == null) return Web.Reply.error(404, "section_not_found");
        return Web.page(contents(all), call.param("cursor"), call.intParam("limit", 60), obj("section_key", key));
    }

    private Web.Reply provider(String key, Web.Call call) {
        JsonObject provider = null;
        for (JsonElement element : data.getAsJsonArray("providers")) {
            if (str(element.getAsJsonObject(), "key").equals(key)) provider = element.getAsJsonObject();
        }
        if (provider == null) return Web.Reply.error(404, "provider_not_found");
        Predicate<JsonObject> of = i -> i.has("providers") && i.getAsJsonArray("providers").contains(new com.google.gson.JsonPrimitive(key));
        List<JsonObject> all = items.values().stream().filter(of).sorted(Comparator.comparing((JsonObject i) -> str(i, "added")).reversed()).toList();
        List<JsonObject> top = contents(topRated(of, 10));
        for (int i = 0; i < top.size(); i++) top.get(i).addProperty("rank_position", i + 1);
        JsonObject extra = obj("provider_key", key, "title", provider.get("title"), "series_category_id", provider.get("series_category_id"), "movies_indexed", true,
            "provider_catalog_phase", "complete", "top_rated", obj("section_key", "top_rated", "title", "Os 10 mais bem avaliados",
                "items", array(top), "has_more", false), "version", 8);
        return Web.page(contents(all), call.param("cursor"), call.intParam("limit", 36), extra);
    }

    /** Items whose folded name contains the folded query; names that start with it come first. */
    private Web.Reply search(Web.Call call) {
        String query = fold(call.param("q")).trim();
        if (query.length() < 2) return Web.Reply.error(422, "query_too_short");
        String type = call.param("type");
        List<JsonObject> found = items.values().stream()
            .filter(i -> type == null || type.equals("all") || kindMatches(i, type))
            .filter(i -> fold(str(i, "name")).contains(query))
            .sorted(Comparator.comparing((JsonObject i) -> !fold(str(i, "name")).startsWith(query)).thenComparing(i -> fold(str(i, "name"))))
            .toList();
        return Web.page(contents(found), call.param("cursor"), call.intParam("limit", 60), null);
    }

    private static boolean kindMatches(JsonObject item, String type) {
        String kind = item.get("kind").getAsString();
        return type.equals(kind) || (type.equals("movie") || type.equals("movies")) && kind.equals("vod");
    }

    /**
     * catalog and catalog-filter: type (vod, series, live, all), category, section, provider, then
     * the kind chip (movies, series, animation, documentaries) and the sort: added (newest first),
     * release (year, newest first) or popular (TMDB vote count; items without votes left out).
     */
    private List<JsonObject> filter(String type, int category, String section, String provider, String sort, String kind) {
        List<JsonObject> source = section != null && sectionItems(section) != null ? sectionItems(section) : new ArrayList<>(items.values());
        List<JsonObject> out = source.stream()
            .filter(i -> type == null || type.equals("all") ? !i.get("kind").getAsString().equals("live") : kindMatches(i, type))
            .filter(i -> category <= 0 || inCategory(i, category))
            .filter(i -> provider == null || i.has("providers") && i.getAsJsonArray("providers").toString().contains("\"" + provider + "\""))
            .filter(i -> switch (kind) {
                case "movies" -> i.get("kind").getAsString().equals("vod");
                case "series" -> i.get("kind").getAsString().equals("series");
                case "animation" -> i.has("genres") && fold(i.get("genres").toString()).contains("animacao");
                case "documentaries" -> i.has("genres") && fold(i.get("genres").toString()).contains("documentario");
                default -> true;
            })
            .filter(i -> !sort.equals("popular") || i.has("votes"))
            .collect(Collectors.toList());
        if (sort.equals("release")) out.sort(Comparator.comparingInt((JsonObject i) -> i.has("year") ? -i.get("year").getAsInt() : 0));
        else if (sort.equals("popular")) out.sort(Comparator.comparingInt((JsonObject i) -> -i.get("votes").getAsInt()));
        else if (!"live".equals(type)) out.sort(Comparator.comparing((JsonObject i) -> String.valueOf(str(i, "added"))).reversed());
        return contents(out);
    }

    private Web.Reply title(String type, int id) {
        JsonObject item = item(type, id);
        if (item == null) return Web.Reply.error(404, "title_not_found");
        JsonObject content = content(item);
        if (item.has("seasons")) content.addProperty("seasons_count", item.getAsJsonArray("seasons").size());
        return Web.Reply.ok(obj("item", content));
    }

    private Web.Reply seasons(int seriesId) {
        JsonObject series = item("series", seriesId);
        if (series == null) return Web.Reply.error(404, "title_not_found");
        List<JsonObject> out = new ArrayList<>();
        JsonArray seasons = series.getAsJsonArray("seasons");
        for (int s = 0; s < seasons.size(); s++) out.add(obj("number", s + 1, "episodes_count", seasons.get(s).getAsJsonArray().size()));
        return Web.Reply.ok(obj("items", array(out)));
    }

    /** Episodes in canonical order (season, then number), each with its stream URL for the account's line. */
    private Web.Reply episodeList(Customer.Account account, int seriesId, int season) {
        JsonObject series = item("series", seriesId);
        if (series == null) return Web.Reply.error(404, "title_not_found");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject episode : episodes.values()) {
            if (episode.get("series").getAsInt() != seriesId || season > 0 && episode.get("season").getAsInt() != season) continue;
            int id = episode.get("id").getAsInt();
            out.add(obj("id", id, "episode", episode.get("episode"), "name", episode.get("name"), "season", episode.get("season"),
                "description", "Episódio " + episode.get("episode").getAsInt() + " da temporada " + episode.get("season").getAsInt() + " de " + str(series, "name") + ".",
                "duration", minutes(series.get("episode_minutes").getAsInt()), "imageUrl", "https://image.tmdb.org/t/p/w300/zr-ep-" + id + "-b.jpg",
                "source_url", streamUrl(account, "series", id, "mp4"), "container_extension", "mp4", "is_active", true));
        }
        return Web.Reply.ok(obj("items", array(out)));
    }

    private Web.Reply markers(int episodeId, int seriesId) {
        JsonObject episode = episodes.get(episodeId);
        JsonObject series = item("series", episode != null ? episode.get("series").getAsInt() : seriesId);
        if (series == null) return Web.Reply.error(404, "title_not_found");
        if (!series.has("intro")) return Web.Reply.ok(obj("intro", null, "source", "standin"));
        long start = series.getAsJsonArray("intro").get(0).getAsLong() * 1000;
        long end = series.getAsJsonArray("intro").get(1).getAsLong() * 1000;
        return Web.Reply.ok(obj("intro", obj("start_ms", start, "end_ms", end, "duration_ms", series.get("episode_minutes").getAsLong() * 60_000)));
    }

    /** Same kind, ranked by shared genres, then same category, then rating; never the title itself. */
    private Web.Reply recommendations(String type, int id, int limit) {
        JsonObject source = item(type, id);
        if (source == null) return Web.Reply.error(404, "title_not_found");
        List<String> genres = new ArrayList<>();
        source.getAsJsonArray("genres").forEach(g -> genres.add(g.getAsString()));
        Comparator<JsonObject> rank = Comparator.comparingLong((JsonObject i) -> -genres.stream().filter(g -> i.getAsJsonArray("genres").toString().contains("\"" + g + "\"")).count())
            .thenComparing(i -> !i.get("category_id").equals(source.get("category_id")))
            .thenComparingDouble(i -> -i.get("rating").getAsDouble());
        List<JsonObject> out = items.values().stream().filter(i -> i.get("kind").equals(source.get("kind")) && i != source)
            .sorted(rank).limit(Math.max(1, Math.min(limit, 30))).toList();
        return Web.Reply.ok(obj("items", array(contents(out))));
    }

    // ---- playback ----------------------------------------------------------------------------

    private static String streamUrl(Customer.Account account, String type, int id, String ext) {
        return "https://iptv.example/" + type + "/" + account.lineUser + "/" + account.linePass + "/" + id + "." + ext;
    }

    /**
     * The stream URL of a title on the account's line. Refused with 403 {"error":
     * "subscription_expired", "can_play": false} once the trial is over; 409 tmdb_mismatch when
     * expected_tmdb names another film.
     */
    private Web.Reply play(Customer.Account account, String type, int id, String expectedTmdb) {
        if (!account.canPlay()) return Web.Reply.json(403, obj("error", "subscription_expired", "can_play", false));
        String kind = type == null ? "vod" : type;
        if (kind.equals("episode") || kind.equals("series")) {
            JsonObject episode = episodes.get(id);
            if (episode == null && kind.equals("series") && item("series", id) != null) {
                episode = episodes.values().stream().filter(e -> e.get("series").getAsInt() == id).findFirst().orElse(null);
            }
            if (episode == null) return Web.Reply.error(404, "title_not_found");
            return Web.Reply.ok(obj("url", streamUrl(account, "series", episode.get("id").getAsInt(), "mp4"), "container_extension", "mp4"));
        }
        JsonObject item = item(kind.equals("live") ? "live" : "vod", id);
        if (item == null) return Web.Reply.error(404, "title_not_found");
        if (kind.equals("live")) {
            return Web.Reply.ok(obj("url", streamUrl(account, "live", id, str(item, "ext")), "container_extension", str(item, "ext")));
        }
        if (expectedTmdb != null && !expectedTmdb.equals(item.get("tmdb_id").getAsString())) return Web.Reply.error(409, "tmdb_mismatch");
        return Web.Reply.ok(obj("url", streamUrl(account, "movie", id, "mp4"), "container_extension", "mp4"));
    }

    /** The film's editions from the data file, each with a ticketed link on media.example. */
    private Web.Reply editions(Customer.Account account, JsonObject body) {
        JsonElement id = body.has("id") ? body.get("id") : body.get("");
        JsonObject movie = id == null || id.isJsonNull() ? null : item("vod", id.getAsInt());
        if (movie == null || !account.canPlay()) return Web.Reply.ok(obj("versions", new JsonArray()));
        List<JsonObject> versions = new ArrayList<>();
        if (movie.has("editions")) {
            for (JsonElement element : movie.getAsJsonArray("editions")) {
                JsonArray edition = element.getAsJsonArray();
                String key = edition.get(0).getAsString();
                int quality = edition.get(2).getAsInt();
                String file = movie.get("id").getAsInt() + "/" + key.replace(':', '-') + ".mp4";
                versions.add(obj("key", key, "language", edition.get(1).getAsString(), "quality", quality,
                    "label", edition.get(1).getAsString() + " · " + (quality == 2160 ? "4K" : quality + "p"),
                    "url", "https://media.example/zalrevan-api/edition-playback/media-protected/" + file + "?ticket=" + ticket(account, file),
                    "format", "mp4"));
            }
        }
        return Web.Reply.ok(obj("versions", array(versions), "current", versions.isEmpty() ? null : versions.get(0)));
    }

    private static String ticket(Customer.Account account, String file) {
        return Customer.sha256("ticket:" + account.lineUser + ":" + file).substring(0, 32);
    }

    private Web.Reply edition(Web.Call call) {
        String[] m = call.match("/zalrevan-api/edition-playback/media-protected/((\\d+)/[a-z]+-\\d+\\.mp4)");
        if (m == null) return null;
        String ticket = call.param("ticket");
        Customer.Account owner = null;
        for (Customer.Account account : tokens.values()) {
            if (ticket(account, m[1]).equals(ticket)) owner = account;
        }
        if (owner == null) return Web.Reply.error(403, "invalid_ticket");
        return Web.Reply.bytes(call, bytes("mp4", 0), "video/mp4");
    }

    /**
     * Protected episode media, /zalrevan-api/media-protected/...?kind=episode&id={episode}: a silent
     * 8 kHz 8-bit mono WAV as long as the series' episodes (48 min = 23 040 044 bytes for 2001), so
     * the intro markers of v1/episode-markers fall inside it.
     */
    private Web.Reply protectedEpisode(Web.Call call) {
        JsonObject episode = "episode".equals(call.param("kind")) ? episodes.get(call.intParam("id", 0)) : null;
        if (episode == null) return Web.Reply.error(404, "title_not_found");
        int size = item("series", episode.get("series").getAsInt()).get("episode_minutes").getAsInt() * 60 * 8_000;
        byte[] wav = media.computeIfAbsent("wav:" + size, k -> {
            java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            out.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8_000).putInt(8_000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
            java.util.Arrays.fill(out.array(), 44, 44 + size, (byte) 0x80);
            return out.array();
        });
        return Web.Reply.bytes(call, wav, "audio/wav");
    }

    /**
     * /{movie|series|live}/{user}/{pass}/{id}.{ext}: 403 when the line is unknown, 404 when the id is
     * not of that type. Live m3u8 answers a sliding playlist whose segments are
     * /live/{user}/{pass}/{id}/{n}.ts.
     */
    private Web.Reply stream(Web.Call call) {
        String[] m = call.match("/(movie|series|live)/([^/]+)/([^/]+)/(\\d+)(?:/(\\d+))?\\.([a-z0-9]{2,8})");
        if (m == null) return null;
        if (customer.byLine(m[2], m[3]) == null) return Web.Reply.text(403, "Forbidden", "text/plain");
        int id = Integer.parseInt(m[4]);
        boolean known = switch (m[1]) {
            case "movie" -> item("vod", id) != null;
            case "series" -> episodes.containsKey(id);
            default -> item("live", id) != null;
        };
        if (!known) return Web.Reply.text(404, "Not Found", "text/plain");
        String ext = m[6];
        if (m[1].equals("live") && ext.equals("m3u8") && m[5] == null) {
            long newest = Instant.now().getEpochSecond() / SEGMENT_S;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_S + "\n#EXT-X-MEDIA-SEQUENCE:" + (newest - 2) + "\n");
            for (long n = newest - 2; n <= newest; n++) playlist.append("#EXTINF:").append(SEGMENT_S).append(".0,\n").append(id).append('/').append(n).append(".ts\n");
            Web.Reply reply = Web.Reply.text(200, playlist.toString(), "application/vnd.apple.mpegurl");
            reply.headers.put("Cache-Control", "no-cache");
            return reply;
        }
        String type = switch (ext) {
            case "ts" -> "video/mp2t";
            case "mkv" -> "video/x-matroska";
            default -> "video/mp4";
        };
        return Web.Reply.bytes(call, bytes(ext, m[5] == null ? -1 : Long.parseLong(m[5])), type);
    }

    /**
     * Small silent media that Media3 extracts, the same bytes for the same extension. Files last
     * CLIP_S (10 min) of 8 kHz 16-bit mono PCM: mkv a Matroska file (A_PCM/INT/LIT, a cluster and
     * a cue point a second, 9.6 MB), anything else an ISO-BMFF file (ftyp, moov with one sowt
     * track, then mdat). ts is MPEG-TS (PAT, PMT, MPEG-2.5 Layer III audio at 12 kHz mono, 8 kbit/s,
     * one PES of 125 silent 48 ms frames per 6 s): live segment n (not kept) or, for a direct .ts
     * (segment -1), 100 such segments in a row.
     */
    private byte[] bytes(String ext, long segment) {
        if (ext.equals("ts") && segment >= 0) return ts(segment, 1);
        return media.computeIfAbsent(ext, key -> {
            if (ext.equals("ts")) return ts(0, CLIP_S / SEGMENT_S);
            int frames = CLIP_S * 8_000;
            if (ext.equals("mkv")) {
                byte[] info = ebml(0x1549A966, ebml(0x2AD7B1, u(1_000_000)), ebml(0x4489, java.nio.ByteBuffer.allocate(8).putDouble(CLIP_S * 1000.0).array()));
                byte[] tracks = ebml(0x1654AE6B, ebml(0xAE, ebml(0xD7, u(1)), ebml(0x73C5, u(1)), ebml(0x83, u(2)), ebml(0x86, "A_PCM/INT/LIT".getBytes()),
                    ebml(0xE1, ebml(0xB5, java.nio.ByteBuffer.allocate(8).putDouble(8_000).array()), ebml(0x9F, u(1)), ebml(0x6264, u(16)))));
                byte[][] clusters = new byte[CLIP_S][];
                for (int s = 0; s < CLIP_S; s++) {
                    clusters[s] = ebml(0x1F43B675, ebml(0xE7, u(s * 1000L)), ebml(0xA3, join(new byte[] {(byte) 0x81, 0, 0, (byte) 0x80}, new byte[16_000])));
                }
                // Cue positions count from the segment's data; every element has a fixed size, so the cues' own length is known first.
                byte[][] cues = new byte[2][];
                for (int pass = 0; pass < 2; pass++) {
                    byte[][] points = new byte[CLIP_S][];
                    long first = pass == 0 ? 0 : info.length + tracks.length + cues[0].length;
                    for (int s = 0; s < CLIP_S; s++) {
                        points[s] = ebml(0xBB, ebml(0xB3, u(s * 1000L)), ebml(0xB7, ebml(0xF7, u(1)), ebml(0xF1, u(first + (long) s * clusters[0].length))));
                    }
                    cues[pass] = ebml(0x1C53BB6B, points);
                }
                return join(ebml(0x1A45DFA3, ebml(0x4282, "matroska".getBytes())), ebml(0x18538067, info, tracks, cues[1], join(clusters)));
            }
            byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0x200), "isommp41".getBytes());
            byte[] sowt = java.nio.ByteBuffer.allocate(36).putInt(36).put("sowt".getBytes()).putInt(0).putShort((short) 0).putShort((short) 1).putLong(0)
                .putShort((short) 1).putShort((short) 16).putInt(0).putInt(8_000 << 16).array();
            java.util.function.IntFunction<byte[]> moov = data -> box("moov",
                box("mvhd", ints(0, 0, 0, 8_000, frames, 0x10000, 0x1000000, 0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 2)),
                box("trak", box("tkhd", ints(7, 0, 0, 1, 0, frames, 0, 0, 0, 0x1000000, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0)),
                    box("mdia", box("mdhd", ints(0, 0, 0, 8_000, frames, 0x55C40000)), box("hdlr", ints(0, 0), "soun".getBytes(), new byte[13]),
                        box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                            box("stbl", box("stsd", ints(0, 1), sowt), box("stts", ints(0, 1, frames, 1)), box("stsc", ints(0, 1, 1, frames, 1)),
                                box("stsz", ints(0, 2, frames)), box("stco", ints(0, 1, data)))))));
            return join(ftyp, moov.apply(ftyp.length + moov.apply(0).length + 8), box("mdat", new byte[frames * 2]));
        });
    }

    private static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(values.length * 4);
        for (int value : values) out.putInt(value);
        return out.array();
    }

    /** An ISO-BMFF box: 32-bit size, type, content. */
    private static byte[] box(String type, byte[]... parts) {
        byte[] content = join(parts);
        return join(ints(8 + content.length), type.getBytes(), content);
    }

    /** A Matroska element: its id, an 8-byte size (0x01 and 7 bytes), content. */
    private static byte[] ebml(int id, byte[]... parts) {
        byte[] content = join(parts);
        byte[] ids = ints(id);
        byte[] size = java.nio.ByteBuffer.allocate(8).putLong(0x0100000000000000L | content.length).array();
        return join(java.util.Arrays.copyOfRange(ids, Integer.numberOfLeadingZeros(id) / 8, 4), size, content);
    }

    /** A Matroska unsigned integer, 8 bytes. */
    private static byte[] u(long value) {
        return java.nio.ByteBuffer.allocate(8).putLong(value).array();
    }

    /** count MPEG-TS segments from first, each PAT, PMT and one PES of 6 s of silent MP3 frames timed from the segment's start. */
    private static byte[] ts(long first, int count) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int[] counters = new int[0x2000];
        byte[] frames = new byte[SEGMENT_S * 12_000 / 576 * 48];
        for (int f = 0; f < frames.length; f += 48) System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xE3, 0x14, (byte) 0xC0}, 0, frames, f, 4);
        for (long n = first; n < first + count; n++) {
            packets(out, counters, 0, section(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xE1, 0x00));
            packets(out, counters, 0x100, section(0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x01, 0xF0, 0x00, 0x03, 0xE1, 0x01, 0xF0, 0x00));
            long pts = n * SEGMENT_S * 90_000 & 0x1FFFFFFFFL;
            byte[] header = {0, 0, 1, (byte) 0xC0, (byte) ((frames.length + 8) >> 8), (byte) (frames.length + 8), (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | pts >> 29 & 0x0E), (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)};
            packets(out, counters, 0x101, join(header, frames));
        }
        return out.toByteArray();
    }

    /** A PSI table: pointer field, the given bytes, then their CRC-32/MPEG-2. */
    private static byte[] section(int... bytes) {
        byte[] out = new byte[bytes.length + 5];
        int crc = -1;
        for (int i = 0; i < bytes.length; i++) {
            out[i + 1] = (byte) bytes[i];
            crc ^= bytes[i] << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        System.arraycopy(ints(crc), 0, out, bytes.length + 1, 4);
        return out;
    }

    /** payload as 188-byte packets of pid, the first marked as a unit start, the last filled up by adaptation-field stuffing. */
    private static void packets(java.io.ByteArrayOutputStream out, int[] counters, int pid, byte[] payload) {
        for (int at = 0; at < payload.length; at += 184) {
            int length = Math.min(184, payload.length - at);
            int stuffing = 184 - length;
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((at == 0 ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            packet[3] = (byte) ((stuffing > 0 ? 0x30 : 0x10) | counters[pid]++ & 0x0F);
            if (stuffing > 0) packet[4] = (byte) (stuffing - 1);
            if (stuffing > 1) java.util.Arrays.fill(packet, 6, 4 + stuffing, (byte) 0xFF);
            System.arraycopy(payload, at, packet, 4 + stuffing, length);
            out.writeBytes(packet);
        }
    }

    // ---- programme guide and sports ----------------------------------------------------------

    /** The channel's programmes around an instant: [now, next], each {title, start_ms, end_ms}. */
    private JsonObject[] nowNext(JsonObject channel, Instant at) {
        List<JsonObject> guide = guide(channel, at);
        for (int i = 0; i < guide.size() - 1; i++) {
            JsonObject entry = guide.get(i);
            if (entry.get("start_ms").getAsLong() <= at.toEpochMilli() && at.toEpochMilli() < entry.get("end_ms").getAsLong()) {
                return new JsonObject[] {entry, guide.get(i + 1)};
            }
        }
        return new JsonObject[] {guide.get(0), guide.get(1)};
    }

    /** Yesterday's, today's and tomorrow's programmes; each lasts until the next one starts. */
    private List<JsonObject> guide(JsonObject channel, Instant at) {
        LocalDate today = LocalDate.ofInstant(at, ZONE);
        List<JsonObject> out = new ArrayList<>();
        JsonArray programmes = channel.getAsJsonArray("programmes");
        for (int day = -1; day <= 1; day++) {
            for (JsonElement element : programmes) {
                JsonArray programme = element.getAsJsonArray();
                long start = ZonedDateTime.of(today.plusDays(day), LocalTime.parse(programme.get(0).getAsString()), ZONE).toInstant().toEpochMilli();
                out.add(obj("title", programme.get(1).getAsString(), "start_ms", start));
            }
        }
        for (int i = 0; i < out.size(); i++) {
            long end = i + 1 < out.size() ? out.get(i + 1).get("start_ms").getAsLong() : out.get(i).get("start_ms").getAsLong() + 3_600_000L;
            out.get(i).addProperty("end_ms", end);
        }
        return out;
    }

    private static String badge(String team) {
        return "https://media.api-sports.io/football/teams/" + Math.floorMod(team.hashCode(), 1000) + ".png";
    }

    /** Goals of one side up to a match minute: at most two, at minutes drawn from the team's name. */
    private static int goals(String team, int minute) {
        int seed = Math.floorMod(team.hashCode(), 10_000);
        int count = 0;
        if (seed % 3 != 0 && minute >= 5 + seed % 80) count++;
        if (seed % 5 == 0 && minute >= 50 + seed % 40) count++;
        return count;
    }

    /** Today's games as FootballGame objects (data/FootballGame.kt field names). */
    private List<JsonObject> games() {
        List<JsonObject> out = new ArrayList<>();
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        for (JsonElement element : data.getAsJsonArray("games")) {
            JsonObject game = element.getAsJsonObject();
            ZonedDateTime start = ZonedDateTime.of(now.toLocalDate(), LocalTime.parse(str(game, "time")), ZONE);
            ZonedDateTime end = start.plusMinutes(game.get("minutes").getAsInt());
            String status = now.isBefore(start) ? "scheduled" : now.isBefore(end) ? "live" : "finished";
            int minute = status.equals("scheduled") ? 0 : (int) Math.min(90, java.time.Duration.between(start, now).toMinutes());
            List<JsonObject> channels = new ArrayList<>();
            for (JsonElement id : game.getAsJsonArray("channels")) {
                JsonObject channel = item("live", id.getAsInt());
                channels.add(obj("id", channel.get("id"), "name", channel.get("name"), "label", channel.get("name")));
            }
            String home = str(game, "home");
            String away = str(game, "away");
            out.add(obj("id", game.get("id"), "date", now.toLocalDate().toString(), "time", str(game, "time"), "home", home, "away", away,
                "league", game.get("league"), "home_badge", badge(home), "away_badge", badge(away), "broadcasters", game.get("broadcasters"),
                "channels", array(channels), "starts_at", ISO.format(start), "ends_at", ISO.format(end), "status", status,
                "home_score", status.equals("scheduled") ? null : goals(home, minute), "away_score", status.equals("scheduled") ? null : goals(away, minute),
                "match_minute", status.equals("live") ? minute : null, "sport", "football", "programme", false,
                "event_title", home + " x " + away, "broadcast_type", "live"));
        }
        return out;
    }

    /** Games not yet finished as virtual live cards: id 800000 + position, playing their first channel (source_url on the line). */
    private List<JsonObject> todayGames(Customer.Account account) {
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> games = games();
        for (int i = 0; i < games.size(); i++) {
            JsonObject game = games.get(i);
            if (str(game, "status").equals("finished")) continue;
            JsonObject channel = game.getAsJsonArray("channels").get(0).getAsJsonObject();
            out.add(obj("id", 800_000 + i + 1, "name", str(game, "event_title"), "stream_icon", game.get("home_badge"), "streamKind", "live",
                "category_name", "Jogos de Hoje", "source_stream_id", channel.get("id"), "is_active", true, "is_adult", false,
                "source_url", streamUrl(account, "live", channel.get("id").getAsInt(), str(item("live", channel.get("id").getAsInt()), "ext")), "sport_kind", "football", "sport_label", "Futebol",
                "home_team", game.get("home"), "away_team", game.get("away"), "home_badge", game.get("home_badge"), "away_badge", game.get("away_badge"),
                "channel_name", channel.get("name"), "league_name", game.get("league"), "metadata_source", "standin", "external_validated", true,
                "event_status", game.get("status"), "epg_now_title", str(game, "event_title"),
                "epg_now_start_ms", ZonedDateTime.parse(str(game, "starts_at"), ISO).toInstant().toEpochMilli(),
                "epg_now_end_ms", ZonedDateTime.parse(str(game, "ends_at"), ISO).toInstant().toEpochMilli()));
        }
        return out;
    }

    /**
     * Picks the game's channels among the "id|label" tokens sent: known live channels only, the
     * game's own broadcasters first, at most 24.
     */
    private Web.Reply select(String channels, String gameId) {
        if (channels == null) return Web.Reply.error(422, "channels_required");
        JsonObject game = games().stream().filter(g -> str(g, "id").equals(gameId)).findFirst().orElse(null);
        List<JsonObject> out = new ArrayList<>();
        for (String token : channels.split(",")) {
            int id;
            try {
                id = Integer.parseInt(token.split("\\|", 2)[0].trim());
            } catch (NumberFormatException error) {
                continue;
            }
            JsonObject channel = item("live", id);
            if (channel != null) out.add(obj("id", id, "name", channel.get("name"), "label", channel.get("name")));
        }
        if (game != null) {
            String own = game.getAsJsonArray("channels").toString();
            out.sort(Comparator.comparing((JsonObject c) -> !own.contains("\"id\":" + c.get("id").getAsInt() + ",")));
        }
        return Web.Reply.ok(obj("channels", array(out.stream().limit(24).toList())));
    }

    private Web.Reply details(String id) {
        JsonObject game = games().stream().filter(g -> str(g, "id").equals(id)).findFirst().orElse(null);
        if (game == null) return Web.Reply.error(404, "game_not_found");
        return Web.Reply.ok(obj("status", game.get("status"), "game", game, "score", obj("home", game.get("home_score"), "away", game.get("away_score")),
            "minute", game.get("match_minute"), "updated_at", ISO.format(ZonedDateTime.now(ZONE))));
    }

    // ---- account-bound state -----------------------------------------------------------------

    /** Provider-line sign-in: a bearer token for the Screen API and the line's trial state. */
    private Web.Reply auth(JsonObject body) {
        Customer.Account account = customer.byLine(String.valueOf(str(body, "username")), String.valueOf(str(body, "password")));
        if (account == null) return Web.Reply.json(401, obj("error", "invalid_credentials", "active", false));
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        long active = leases.values().stream().filter(l -> l.account == account && System.currentTimeMillis() - l.seenAt < LEASE_MS).count();
        return Web.Reply.ok(obj("active", true, "status", "Active", "can_play", account.canPlay(), "exp_date", String.valueOf(account.trialEnd() / 1000),
            "is_trial", "1", "active_cons", String.valueOf(active), "max_connections", "1", "token", token, "expires_in", 3600,
            "server_now", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    /**
     * open gives a lease unless the account already holds one seen in the last 80 s (1 connection);
     * event needs a live lease (404 lease_not_found) and "ended" releases it.
     */
    private synchronized Web.Reply presence(Customer.Account account, String action, JsonObject body) {
        long now = System.currentTimeMillis();
        leases.values().removeIf(l -> now - l.seenAt >= LEASE_MS);
        if (action.equals("open")) {
            if (leases.values().stream().anyMatch(l -> l.account == account)) return Web.Reply.error(409, "too_many_streams");
            String lease = UUID.randomUUID().toString();
            leases.put(lease, new Lease(account, str(body, "instance"), now));
            return Web.Reply.ok(obj("lease", lease, "ttl_ms", LEASE_MS));
        }
        String id = String.valueOf(str(body, "lease"));
        Lease lease = leases.get(id);
        if (lease == null || lease.account != account || !java.util.Objects.equals(lease.instance, str(body, "instance"))) return Web.Reply.error(404, "lease_not_found");
        if ("ended".equals(str(body, "state"))) leases.remove(id);
        else leases.put(id, new Lease(account, lease.instance, now));
        return Web.Reply.ok(obj("ok", true, "seq", body.get("seq")));
    }

    /** Revokes a lease named by the bearer, or every lease of the Screen session it names. */
    private synchronized Web.Reply revoke(String bearer) {
        if (bearer == null) return Web.Reply.error(401, "invalid_token");
        Customer.Account owner = tokens.get(bearer);
        boolean removed = leases.remove(bearer) != null | leases.values().removeIf(l -> owner != null && l.account == owner);
        return Web.Reply.ok(obj("ok", true, "revoked", removed));
    }

    /**
     * A request is kept once per request_key (a retry answers the same id); a title or details
     * naming adult content is refused with 422 content_not_allowed.
     */
    private Web.Reply contentRequest(Customer.Account account, JsonObject body) {
        String title = String.valueOf(str(body, "title")).trim();
        if (title.length() < 2) return Web.Reply.error(422, "title_required");
        String text = fold(title + " " + str(body, "details") + " " + str(body, "note"));
        if (text.matches(".*\\b(porn\\w*|xxx|adult[oa]s?|sexo|erotic[oa]s?)\\b.*")) return Web.Reply.error(422, "content_not_allowed");
        String key = account.id + ":" + String.valueOf(str(body, "request_key"));
        JsonObject saved = requests.computeIfAbsent(key, k -> {
            System.out.println("[catalog] pedido de conteúdo da conta " + account.id + ": " + title);
            return obj("id", requests.size() + 1, "status", "received", "type", str(body, "type"), "title", title);
        });
        return Web.Reply.ok(saved);
    }

    /**
     * Applies each operation to the account's list (add moves the title to the top, seed adds it at
     * the end when missing, remove drops it) and answers every op id with the whole list.
     */
    private synchronized Web.Reply syncFavorites(Customer.Account account, JsonObject body) {
        Map<String, JsonObject> list = favorites.computeIfAbsent(account.id, id -> new LinkedHashMap<>());
        JsonArray acknowledged = new JsonArray();
        JsonArray operations = body.has("operations") ? body.getAsJsonArray("operations") : new JsonArray();
        for (JsonElement element : operations) {
            JsonObject op = element.getAsJsonObject();
            String key = str(op, "key");
            String action = String.valueOf(str(op, "action"));
            if (key == null) continue;
            if (action.equals("remove")) {
                list.remove(key);
            } else if (op.has("content") && op.get("content").isJsonObject()) {
                if (action.equals("seed")) {
                    list.putIfAbsent(key, op.getAsJsonObject("content"));
                } else {
                    Map<String, JsonObject> reordered = new LinkedHashMap<>();
                    reordered.put(key, op.getAsJsonObject("content"));
                    list.forEach((k, v) -> reordered.putIfAbsent(k, v));
                    list.clear();
                    list.putAll(reordered);
                }
            }
            acknowledged.add(op.get("opId"));
        }
        List<JsonObject> entries = new ArrayList<>();
        list.forEach((key, item) -> entries.add(obj("key", key, "item", item)));
        return Web.Reply.ok(obj("ok", true, "acknowledged", acknowledged, "entries", array(entries)));
    }

    /** Indexes the items again after a test changed the data (Standins.editData): added ones appear, removed ones go. */
    synchronized void reindex() {
        items.clear();
        for (String kind : List.of("movies", "series", "live")) {
            for (JsonElement element : data.getAsJsonArray(kind)) {
                JsonObject item = element.getAsJsonObject();
                item.addProperty("kind", kind.equals("movies") ? "vod" : kind);
                items.put(item.get("kind").getAsString() + ":" + item.get("id").getAsInt(), item);
            }
        }
    }

    /** The keys of the line's saved list, in the order the last sync left them (none when unknown). */
    synchronized List<String> favoriteKeys(String lineUser, String linePassword) {
        Customer.Account account = customer.byLine(lineUser, linePassword);
        Map<String, JsonObject> list = account == null ? null : favorites.get(account.id);
        return list == null ? List.of() : new ArrayList<>(list.keySet());
    }

    private Web.Reply castMetadata(Web.Call call) {
        JsonObject item = item(call.param("type"), call.intParam("id", 0));
        if (item == null || !item.has("cast")) return Web.Reply.error(404, "title_not_found");
        List<JsonObject> cast = new ArrayList<>();
        for (JsonElement element : item.getAsJsonArray("cast")) {
            String name = element.getAsJsonArray().get(0).getAsString();
            cast.add(obj("name", name, "character", element.getAsJsonArray().get(1).getAsString(),
                "photo", "https://image.tmdb.org/t/p/w185/cast-" + Math.floorMod(name.hashCode(), 100_000) + ".jpg"));
        }
        return Web.Reply.ok(obj("id", item.get("id"), "cast", array(cast)));
    }

    // ---- provider's Xtream-style API ------------------------------------------------------------

    private Web.Reply xtream(Web.Call call) {
        Customer.Account account = customer.byLine(String.valueOf(call.param("username")), String.valueOf(call.param("password")));
        if (account == null) return Web.Reply.ok(obj("user_info", obj("auth", 0)));
        String action = call.param("action");
        int category = call.intParam("category_id", 0);
        if (action == null) {
            return Web.Reply.ok(obj("user_info", obj("username", account.lineUser, "password", account.linePass, "auth", 1, "status", "Active",
                    "exp_date", String.valueOf(account.trialEnd() / 1000), "is_trial", "1", "active_cons", "0", "max_connections", "1",
                    "allowed_output_formats", array(List.of(new com.google.gson.JsonPrimitive("m3u8"), new com.google.gson.JsonPrimitive("ts")))),
                "server_info", obj("url", "iptv.example", "port", "80", "https_port", "443", "server_protocol", "https",
                    "timezone", ZONE.getId(), "timestamp_now", Instant.now().getEpochSecond())));
        }
        switch (action) {
            case "get_live_categories": return Web.Reply.ok(xtreamCategories("live"));
            case "get_vod_categories": return Web.Reply.ok(xtreamCategories("vod"));
            case "get_series_categories": return Web.Reply.ok(xtreamCategories("series"));
            case "get_live_streams": return Web.Reply.ok(xtreamStreams("live", category));
            case "get_vod_streams": return Web.Reply.ok(xtreamStreams("movies", category));
            case "get_series": return Web.Reply.ok(xtreamStreams("series", category));
            case "get_vod_info": return vodInfo(call.intParam("vod_id", 0));
            case "get_series_info": return seriesInfo(call.intParam("series_id", 0));
            case "get_short_epg": return shortEpg(call.intParam("stream_id", 0), call.intParam("limit", 4));
            default: return Web.Reply.error(400, "unknown_action");
        }
    }

    private JsonArray xtreamCategories(String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject category : categories.values()) {
            if (str(category, "type").equals(type)) {
                out.add(obj("category_id", category.get("id").getAsString(), "category_name", category.get("name"), "parent_id", 0));
            }
        }
        return array(out);
    }

    private JsonArray xtreamStreams(String kind, int category) {
        List<JsonObject> out = new ArrayList<>();
        int num = 0;
        for (JsonObject item : list(kind)) {
            if (category > 0 && !inCategory(item, category)) continue;
            String categoryId = item.get("category_id").getAsString();
            String categoryName = str(categories.get(item.get("category_id").getAsInt()), "name");
            if (kind.equals("series")) {
                out.add(obj("num", ++num, "name", item.get("name"), "series_id", item.get("id"), "cover", poster(item), "plot", item.get("plot"),
                    "genre", String.join(", ", genres(item)), "releaseDate", item.get("year").getAsString() + "-01-01", "rating", item.get("rating"),
                    "year", item.get("year").getAsString(), "tmdb_id", item.get("tmdb_id").getAsString(), "category_id", categoryId,
                    "category_ids", array(List.of(item.get("category_id"))), "category_name", categoryName,
                    "backdrop_path", array(List.of(new com.google.gson.JsonPrimitive(banner(item)))), "last_modified", epochOf(str(item, "added"))));
                continue;
            }
            JsonObject stream = obj("num", ++num, "name", item.get("name"), "stream_type", kind.equals("live") ? "live" : "movie", "stream_id", item.get("id"),
                "stream_icon", poster(item), "category_id", categoryId, "category_ids", array(List.of(item.get("category_id"))),
                "category_name", categoryName, "direct_source", "", "is_adult", "0");
            if (kind.equals("live")) {
                put(stream, "epg_channel_id", "zr" + item.get("id").getAsInt());
                put(stream, "tv_archive", 0);
                put(stream, "added", String.valueOf(Instant.now().getEpochSecond() - 86_400 * 30));
            } else {
                put(stream, "rating", item.get("rating").getAsString());
                put(stream, "year", item.get("year").getAsString());
                put(stream, "tmdb_id", item.get("tmdb_id").getAsString());
                put(stream, "container_extension", "mp4");
                put(stream, "added", epochOf(str(item, "added")));
            }
            out.add(stream);
        }
        return array(out);
    }

    private static List<String> genres(JsonObject item) {
        List<String> out = new ArrayList<>();
        item.getAsJsonArray("genres").forEach(g -> out.add(g.getAsString()));
        return out;
    }

    private static String epochOf(String date) {
        return String.valueOf(LocalDate.parse(date).atStartOfDay(ZONE).toEpochSecond());
    }

    private Web.Reply vodInfo(int id) {
        JsonObject movie = item("vod", id);
        if (movie == null) return Web.Reply.ok(obj("info", new JsonArray(), "movie_data", new JsonArray()));
        int minutes = movie.get("minutes").getAsInt();
        JsonObject info = obj("name", movie.get("name"), "tmdb_id", movie.get("tmdb_id").getAsString(), "plot", movie.get("plot"),
            "description", movie.get("plot"), "rating", movie.get("rating"), "year", movie.get("year").getAsString(),
            "releasedate", movie.get("year").getAsString() + "-01-01", "genre", String.join(", ", genres(movie)),
            "cover_big", poster(movie), "movie_image", poster(movie), "backdrop_path", array(List.of(new com.google.gson.JsonPrimitive(banner(movie)))),
            "duration", String.format("%02d:%02d:00", minutes / 60, minutes % 60), "duration_secs", minutes * 60);
        JsonObject movieData = obj("stream_id", id, "name", movie.get("name"), "added", epochOf(str(movie, "added")),
            "category_id", movie.get("category_id").getAsString(), "container_extension", "mp4", "direct_source", "");
        return Web.Reply.ok(obj("info", info, "movie_data", movieData));
    }

    private Web.Reply seriesInfo(int id) {
        JsonObject series = item("series", id);
        if (series == null) return Web.Reply.ok(obj("info", new JsonArray(), "episodes", new JsonArray()));
        int minutes = series.get("episode_minutes").getAsInt();
        JsonObject info = obj("name", series.get("name"), "plot", series.get("plot"), "rating", series.get("rating"), "year", series.get("year").getAsString(),
            "tmdb_id", series.get("tmdb_id").getAsString(), "episode_run_time", String.valueOf(minutes), "releaseDate", series.get("year").getAsString() + "-01-01",
            "genre", String.join(", ", genres(series)), "cover", poster(series),
            "backdrop_path", array(List.of(new com.google.gson.JsonPrimitive(banner(series)))));
        JsonObject bySeason = new JsonObject();
        List<JsonObject> seasons = new ArrayList<>();
        for (JsonObject episode : episodes.values()) {
            if (episode.get("series").getAsInt() != id) continue;
            String season = episode.get("season").getAsString();
            if (!bySeason.has(season)) {
                bySeason.add(season, new JsonArray());
                seasons.add(obj("season_number", episode.get("season"), "name", "Temporada " + season));
            }
            int episodeId = episode.get("id").getAsInt();
            bySeason.getAsJsonArray(season).add(obj("id", String.valueOf(episodeId), "episode_num", episode.get("episode"), "title", episode.get("name"),
                "season", episode.get("season"), "container_extension", "mp4",
                "info", obj("name", episode.get("name"), "plot", "Episódio " + episode.get("episode").getAsInt() + " de " + str(series, "name") + ".",
                    "duration", String.format("%02d:%02d:00", minutes / 60, minutes % 60), "duration_secs", minutes * 60,
                    "movie_image", "https://image.tmdb.org/t/p/w300/zr-ep-" + episodeId + "-b.jpg")));
        }
        return Web.Reply.ok(obj("info", info, "seasons", array(seasons), "episodes", bySeason));
    }

    private Web.Reply shortEpg(int streamId, int limit) {
        JsonObject channel = item("live", streamId);
        if (channel == null) return Web.Reply.ok(obj("listings", new JsonArray()));
        long now = System.currentTimeMillis();
        DateTimeFormatter local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject entry : guide(channel, Instant.now())) {
            long start = entry.get("start_ms").getAsLong();
            long end = entry.get("end_ms").getAsLong();
            if (end <= now || out.size() >= Math.max(1, limit)) continue;
            out.add(obj("id", String.valueOf(streamId * 100_000L + start / 60_000 % 100_000), "epg_id", "zr" + streamId, "title", entry.get("title"),
                "description", "Programação de " + str(channel, "name") + ".", "start", local.format(Instant.ofEpochMilli(start)),
                "end", local.format(Instant.ofEpochMilli(end)), "start_timestamp", String.valueOf(start / 1000),
                "stop_timestamp", String.valueOf(end / 1000), "now_playing", start <= now ? "1" : "0"));
        }
        return Web.Reply.ok(obj("listings", array(out)));
    }

    // ---- TMDB v3 -------------------------------------------------------------------------------

    private Web.Reply tmdb(Web.Call call) {
        String[] m;
        // Every TMDB route answers without looking for an API key, whereas TMDB v3 refuses a
        // request that carries no valid key with 401.
        if ((m = call.match("/3/movie/(\\d+)")) != null) return tmdbDetails("vod", Integer.parseInt(m[1]));
        if ((m = call.match("/3/tv/(\\d+)")) != null) return tmdbDetails("series", Integer.parseInt(m[1]));
        if ((m = call.match("/3/tv/(\\d+)/season/(\\d+)")) != null) return tmdbSeason(Integer.parseInt(m[1]), Integer.parseInt(m[2]));
        if ((m = call.match("/3/search/(movie|tv)")) != null) {
            String kind = m[1].equals("movie") ? "vod" : "series";
            String query = fold(call.param("query")).trim();
            String year = call.param(kind.equals("vod") ? "year" : "first_air_date_year");
            if (year == null) year = call.param("year");
            String wantedYear = year;
            List<JsonObject> found = items.values().stream().filter(i -> i.get("kind").getAsString().equals(kind))
                .filter(i -> !query.isEmpty() && fold(str(i, "name")).contains(query))
                .filter(i -> wantedYear == null || i.get("year").getAsString().equals(wantedYear))
                .map(i -> tmdbItem(i, false)).toList();
            // All matches come back at once as page 1 of 1, whatever page is asked for; TMDB's
            // search gives at most 20 results a page.
            return Web.Reply.ok(obj("page", 1, "results", array(found), "total_pages", 1, "total_results", found.size()));
        }
        return tmdbMissing();
    }

    private static Web.Reply tmdbMissing() {
        return Web.Reply.json(404, obj("success", false, "status_code", 34, "status_message", "The resource you requested could not be found."));
    }

    private JsonObject byTmdb(String kind, int tmdbId) {
        return items.values().stream().filter(i -> i.get("kind").getAsString().equals(kind) && i.get("tmdb_id").getAsInt() == tmdbId).findFirst().orElse(null);
    }

    /** TMDB's own field names: title/name, original_*, release_date/first_air_date, poster_path ... */
    private JsonObject tmdbItem(JsonObject item, boolean details) {
        boolean movie = item.get("kind").getAsString().equals("vod");
        // Every date is 15 March of the item's year and every original_language is pt, where TMDB
        // gives each title its own release or first-air date and language.
        String date = item.get("year").getAsString() + "-03-15";
        JsonObject out = obj("id", item.get("tmdb_id"), movie ? "title" : "name", item.get("name"), movie ? "original_title" : "original_name", item.get("name"),
            "overview", item.get("plot"), movie ? "release_date" : "first_air_date", date, "poster_path", "/zr-" + item.get("id").getAsInt() + ".jpg",
            "backdrop_path", "/zr-" + item.get("id").getAsInt() + "-b.jpg", "vote_average", item.get("rating").getAsDouble(), "vote_count", item.get("votes"),
            "original_language", "pt");
        if (!details) return out;
        List<JsonObject> genres = new ArrayList<>();
        // Genre ids here are a hash of the genre name modulo 10 000, so they do not match TMDB's
        // own fixed genre ids.
        for (String genre : genres(item)) genres.add(obj("id", Math.floorMod(genre.hashCode(), 10_000), "name", genre));
        out.add("genres", array(genres));
        if (movie) {
            out.addProperty("runtime", item.get("minutes").getAsInt());
        } else {
            out.add("episode_run_time", array(List.of(new com.google.gson.JsonPrimitive(item.get("episode_minutes").getAsInt()))));
            out.addProperty("number_of_seasons", item.getAsJsonArray("seasons").size());
        }
        return out;
    }

    private Web.Reply tmdbDetails(String kind, int tmdbId) {
        JsonObject item = byTmdb(kind, tmdbId);
        return item == null ? tmdbMissing() : Web.Reply.ok(tmdbItem(item, true));
    }

    private Web.Reply tmdbSeason(int tmdbId, int season) {
        JsonObject series = byTmdb("series", tmdbId);
        if (series == null || season < 1 || season > series.getAsJsonArray("seasons").size()) return tmdbMissing();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject episode : episodes.values()) {
            if (episode.get("series").equals(series.get("id")) && episode.get("season").getAsInt() == season) {
                out.add(obj("id", episode.get("id"), "episode_number", episode.get("episode"), "season_number", season, "name", episode.get("name"),
                    "overview", "Episódio " + episode.get("episode").getAsInt() + " de " + str(series, "name") + ".",
                    "runtime", series.get("episode_minutes"), "still_path", "/zr-ep-" + episode.get("id").getAsInt() + "-b.jpg"));
            }
        }
        // The season id is built as tmdbId * 100 + season, so TMDB id 4321 season 2 gives 432102,
        // where TMDB gives each season an id of its own.
        return Web.Reply.ok(obj("id", tmdbId * 100 + season, "season_number", season, "name", "Temporada " + season, "episodes", array(out)));
    }
}
