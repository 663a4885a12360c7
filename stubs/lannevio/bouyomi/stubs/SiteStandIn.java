/*
 * Stand-in for the five manga web sites the app's scrapers read (Manga Eden, Mangapanda,
 * Mangareader, MangaTown, MangaBat), which cannot be reached here. A local HTTP server renders
 * each site's search results, series pages with their chapter lists, chapter pages with their
 * page lists, and generated page images, in the form that site's scraper parses, from a small set
 * of series it holds. start() also sends the app's requests for those five addresses to it, so
 * the app keeps its own addresses. Tests and the start use it; it is not part of the app.
 */
package lannevio.bouyomi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class SiteStandIn {
    public static final List<String> HOSTS = Arrays.asList("www.mangaeden.com", "www.mangapanda.com",
            "www.mangareader.net", "www.mangatown.com", "mangabat.com");
    /** The series every site holds, as title and summary. */
    public static final String[][] SERIES = {
            { "Moon Garden", "A gardener tends flowers that open only under the full moon." },
            { "Iron Lantern", "A lamp maker's apprentice carries a lantern that never goes out." },
            { "Paper Tide", "Two rival origami artists fold boats for a river festival." } };
    public static final int PAGES = 4;
    private static final int CHAPTERS = 3;

    private SiteStandIn() { }

    // Robolectric loads this class again in each sandbox, so what the whole JVM shares lives in
    // System properties, held in JDK types.
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> chapterCounts() {
        return (Map<String, Integer>) System.getProperties().computeIfAbsent("bouyomi.stub.chapters",
                key -> new ConcurrentHashMap<String, Integer>());
    }

    @SuppressWarnings("unchecked")
    private static Set<String> licensed() {
        return (Set<String>) System.getProperties().computeIfAbsent("bouyomi.stub.licensed",
                key -> ConcurrentHashMap.newKeySet());
    }

    @SuppressWarnings("unchecked")
    private static Set<String> broken() {
        return (Set<String>) System.getProperties().computeIfAbsent("bouyomi.stub.broken",
                key -> ConcurrentHashMap.newKeySet());
    }

    private static AtomicInteger requestCount() {
        return (AtomicInteger) System.getProperties().computeIfAbsent("bouyomi.stub.requests", key -> new AtomicInteger());
    }

    /** The sites add chapters to a series (3 to begin with), the newest dated today. */
    public static void setChapters(String title, int count) {
        chapterCounts().put(title, count);
    }

    /** A licensed series shows its site's licence notice. */
    public static void setLicensed(String title, boolean isLicensed) {
        if (isLicensed) licensed().add(title); else licensed().remove(title);
    }

    /** The page images of a broken series are missing (404). */
    public static void setBroken(String title, boolean isBroken) {
        if (isBroken) broken().add(title); else broken().remove(title);
    }

    /** How many requests the sites have answered. */
    public static int requests() {
        return requestCount().get();
    }

    public static void reset() {
        chapterCounts().clear();
        licensed().clear();
        broken().clear();
    }

    /** Starts the server and the redirect once per JVM. */
    public static synchronized void start() throws IOException {
        if (System.getProperty("bouyomi.stub.port") != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", SiteStandIn::serve);
        server.start();
        System.setProperty("bouyomi.stub.port", Integer.toString(server.getAddress().getPort()));
        // Made before the factory is set, so their JDK handlers open every URL built on them.
        URL plain = new URL("http://127.0.0.1/"), secure = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOSTS.contains(url.getHost())) return new URL(url.getProtocol().equals("https") ? secure : plain, url.toString()).openConnection();
                return new URL(plain, "http://127.0.0.1:" + System.getProperty("bouyomi.stub.port") + "/" + url.getHost() + url.getFile()).openConnection();
            }
        });
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int slash = path.indexOf('/', 1);
        String host = path.substring(1, slash), rest = path.substring(slash);
        requestCount().incrementAndGet();
        byte[] body;
        if (rest.contains("/img/")) {
            body = broken().stream().anyMatch(title -> rest.contains("/" + slug(title) + "/") && !rest.contains("/cover.")) ? null : image(rest);
        } else {
            String html = page(host, rest, query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"));
            body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** A picture of one colour, made from its path, so every page and cover differs. */
    public static byte[] image(String path) throws IOException {
        BufferedImage picture = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = picture.getGraphics();
        graphics.setColor(new Color(colour(path)));
        graphics.fillRect(0, 0, 60, 90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    /** The colour of the picture at that path, without its extension. */
    public static int colour(String path) {
        return path.substring(path.indexOf("/img/"), path.lastIndexOf('.')).hashCode() & 0xFFFFFF;
    }

    private static String slug(int series) {
        return slug(SERIES[series][0]);
    }

    private static String slug(String title) {
        return title.toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    private static int find(String slug) {
        for (int i = 0; i < SERIES.length; i++) if (slug(i).equals(slug)) return i;
        return -1;
    }

    private static int chapters(int series) {
        return chapterCounts().getOrDefault(SERIES[series][0], CHAPTERS);
    }

    private static String date(int series, int chapter, String format) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -4 * (chapters(series) - chapter));
        return new SimpleDateFormat(format, Locale.US).format(day.getTime());
    }

    private static String page(String host, String path, String query) {
        String[] parts = path.split("/");
        StringBuilder html = new StringBuilder("<html><body>\n");
        switch (host) {
            case "www.mangaeden.com":
                if (path.startsWith("/en/en-directory/")) {
                    for (int i : matches(query))
                        html.append("<tr><td><a href=\"/en/en-manga/").append(slug(i)).append("/\" class=\"openManga\">").append(SERIES[i][0]).append("</a></td></tr>\n");
                } else if (path.startsWith("/en/random-manga/")) {
                    edenSeries(html, (query.hashCode() & 0xFFFF) % SERIES.length);
                } else if (parts.length == 4 && find(parts[3]) >= 0) {
                    edenSeries(html, find(parts[3]));
                } else if (parts.length == 6 && find(parts[3]) >= 0) {
                    int series = find(parts[3]);
                    if (licensed().contains(SERIES[series][0])) {
                        html.append("<p>We are sorry but this manga has been licensed in your country.</p>\n");
                        break;
                    }
                    html.append("<select id=\"pageSelect\">");
                    for (int p = 1; p <= PAGES; p++)
                        html.append("<option value=\"/en/en-manga/").append(slug(series)).append('/').append(parts[4]).append('/').append(p)
                                .append("/\" data-page=\"").append(p).append(p == Integer.parseInt(parts[5]) ? "\" class=\"selected\" selected=\"selected\">" : "\" class=\"ui-state-default\">").append(p).append("</option>");
                    String image = "//www.mangaeden.com/img/" + slug(series) + "/" + parts[4] + "/" + parts[5] + ".png";
                    html.append("</select>\n<img width=\"60\" height=\"90\" id=\"mainImg\" alt=\"page\" srcset=\"").append(image)
                            .append(" 1x\" src=\"").append(image).append("\" onerror=\"retry()\" />\n");
                } else {
                    return null;
                }
                break;
            case "www.mangatown.com":
                if (path.equals("/search.php")) {
                    for (int i : matches(query))
                        html.append("<a href=\"//www.mangatown.com/manga/").append(slug(i)).append("/\" title=\"").append(SERIES[i][0]).append("\">\n");
                } else if (parts.length == 3 && find(parts[2]) >= 0) {
                    int series = find(parts[2]);
                    html.append("<h1 class=\"title-top\">").append(SERIES[series][0]).append("</h1>\n<img src=\"https://www.mangatown.com/img/").append(slug(series))
                            .append("/cover.png\" onerror=\"this.src='//www.mangatown.com/media/images/manga_cover.jpg'\" />\n");
                    if (licensed().contains(SERIES[series][0])) {
                        html.append("<p>").append(SERIES[series][0]).append(" has been licensed, it is not available in MangaTown.</p>\n");
                        break;
                    }
                    html.append("<span id=\"show\" style=\"display: none;\">").append(SERIES[series][1])
                            .append("<a class=\"more\" href=\"javascript:;\" onclick=\"cut_hide()\">HIDE</a></span>\n<ul class=\"chapter_list\">\n");
                    for (int c = chapters(series); c > 0; c--)
                        html.append("  <li>\n  <a href=\"//www.mangatown.com/manga/").append(slug(series)).append("/c").append(String.format("%03d", c)).append("/\">\n  ")
                                .append(SERIES[series][0]).append(' ').append(c).append(" </a>\n  <span>Part ").append(c).append("</span> <span class=\"time\">")
                                .append(date(series, c, "MMM dd, yyyy")).append("</span>\n  </li>\n");
                    html.append("</ul>\n");
                } else if (parts.length >= 4 && find(parts[2]) >= 0) {
                    int series = find(parts[2]), chapter = Integer.parseInt(parts[3].substring(1));
                    int shown = parts.length == 5 ? Integer.parseInt(parts[4].replace(".html", "")) : 1;
                    html.append("<select onchange=\"javascript:location.href=this.value;\">\n");
                    // Even pages' options give the whole address, odd pages' leave out the scheme.
                    for (int p = 1; p <= PAGES; p++)
                        html.append("<option value=\"").append(p % 2 == 0 ? "https:" : "").append("//www.mangatown.com/manga/").append(slug(series)).append('/').append(parts[3]).append('/').append(p).append(".html\"")
                                .append(p == shown ? " selected=\"selected\">" : ">").append(p).append("</option>\n");
                    html.append("</select>\n<img src=\"https://www.mangatown.com/img/").append(slug(series)).append('/').append(chapter).append('/').append(shown)
                            .append(".png\" width=\"60\" id=\"image\" alt=\"page\" />\n");
                } else {
                    return null;
                }
                break;
            case "mangabat.com":
                if (path.startsWith("/search_manga/")) {
                    for (int i : matches(parts[2].replace('_', ' ')))
                        html.append("<div class=\"update_item list_category\">\n<h3><a rel=\"nofollow\" href=\"https://mangabat.com/manga/").append(slug(i))
                                .append("\" title=\"").append(SERIES[i][0]).append("\">").append(SERIES[i][0]).append("</a></h3>\n</div>\n");
                } else if (path.startsWith("/manga/") && find(parts[2]) >= 0) {
                    int series = find(parts[2]);
                    html.append("<img class=\"info_image_manga\" onerror=\"javascript:this.src='//mangabat.com/themes/home/images/404-avatar.png';\" src=\"https://mangabat.com/img/")
                            .append(slug(series)).append("/cover.jpg\" alt=\"cover\" title=\"cover\">\n<div id=\"noidungm\">\n<p style=\"color: red;\">\n")
                            .append(SERIES[series][1]).append("</div>\n<div class=\"chapter-list\">\n");
                    for (int c = chapters(series); c > 0; c--)
                        html.append("<div class=\"row\"><span><a href=\"https://mangabat.com/chapter/").append(slug(series)).append('/').append(c).append("\" title=\"")
                                .append(SERIES[series][0]).append(" chapter ").append(c).append("\">").append(SERIES[series][0]).append(" Chapter ").append(c)
                                .append(": Part ").append(c).append("</a></span><span>").append(date(series, c, "MMM-dd-yy")).append("</span></div>\n");
                    html.append("</div>\n<div class=\"truyen_info_cm\"></div>\n");
                } else if (path.startsWith("/chapter/") && find(parts[2]) >= 0) {
                    html.append("<div class=\"vung-doc\" id=\"vungdoc\">\n");
                    for (int p = 1; p <= PAGES; p++)
                        html.append("<img src=\"https://mangabat.com/img/").append(parts[2]).append('/').append(parts[3]).append('/').append(p).append(".jpg\" alt=\"page\">");
                    html.append("\n</div>\n");
                } else {
                    return null;
                }
                break;
            default: // Mangapanda and Mangareader share one page format
                if (path.startsWith("/search/")) {
                    for (int i : matches(query))
                        html.append("<div class=\"mangaresultitem\"><h3><a href=\"/").append(slug(i)).append("\">").append(SERIES[i][0]).append("</a></h3></div>\n");
                } else if (parts.length == 2 && find(parts[1]) >= 0) {
                    int series = find(parts[1]);
                    html.append("<div id=\"mangaimg\"><img src=\"/img/").append(slug(series)).append("/cover.png\" alt=\"cover\"></div>\n<div id=\"readmangasum\">\n<p>")
                            .append(SERIES[series][1]).append("</p>\n</div>\n<table id=\"listing\">\n");
                    for (int c = chapters(series); c > 0; c--)
                        html.append("<tr><td><a href=\"/").append(slug(series)).append('/').append(c).append("\">").append(SERIES[series][0]).append(' ').append(c)
                                .append("</a> : Part ").append(c).append("</td><td>").append(date(series, c, "MM/dd/yyyy")).append("</td></tr>\n");
                    html.append("</table>\n");
                } else if (parts.length >= 3 && find(parts[1]) >= 0) {
                    String shown = parts.length == 4 ? parts[3] : "1";
                    html.append("<select id=\"pageMenu\" name=\"pageMenu\">\n");
                    for (int p = 1; p <= PAGES; p++)
                        html.append("<option value=\"/").append(parts[1]).append('/').append(parts[2]).append('/').append(p).append('"')
                                .append(shown.equals("" + p) ? " selected=\"selected\">" : ">").append(p).append("</option>\n");
                    html.append("</select>\n<img id=\"img\" width=\"60\" height=\"90\" src=\"/img/").append(parts[1]).append('/').append(parts[2]).append('/')
                            .append(shown).append(".png\" alt=\"page\" name=\"img\" />\n");
                } else {
                    return null;
                }
        }
        return html.append("</body></html>\n").toString();
    }

    /** Paper Tide's description ends on its heading's line; the others' closing tag is on the next. */
    private static void edenSeries(StringBuilder html, int series) {
        html.append("<div class=\"mangaImage2\"><img src=\"//www.mangaeden.com/img/").append(slug(series)).append("/cover.png\" alt=\"")
                .append(SERIES[series][0]).append("\" /></div>\n<h2 id=\"mangaDescription\">").append(SERIES[series][1])
                .append(series == 2 ? "</h2>" : "\n</h2>").append("\n<table>\n");
        for (int c = chapters(series); c > 0; c--)
            html.append("<tr><td><a href=\"/en/en-manga/").append(slug(series)).append('/').append(c).append("/1/\" class=\"chapterLink\">\n<b>").append(c)
                    .append(": Part ").append(c).append("</b>\n</a></td>\n<td class=\"chapterDate\">").append(date(series, c, "MMM dd, yyyy")).append("</td></tr>\n");
        html.append("</table>\n");
    }

    /** The series whose title holds the query, ignoring case. */
    private static int[] matches(String query) {
        return java.util.stream.IntStream.range(0, SERIES.length)
                .filter(i -> SERIES[i][0].toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT).trim())).toArray();
    }
}
