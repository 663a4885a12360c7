package lannevio.bouyomi.manga;

/**
 * Reads Mangareader, which serves the same pages as Mangapanda under its own address.
 */
public class MangareaderScraper extends MangapandaScraper {
    public MangareaderScraper() {
        super("Mangareader", "https://www.mangareader.net");
    }
}
