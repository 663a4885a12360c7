package lannevio.bouyomi;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

// Provides a data model for all pages in a book
public class Book implements Comparable<Book> {

  public Series series = null;      // Series the chapter belongs to
  public String title = "";         // Book title
  public float number = 0.0f;       // Chapter number
  public String url = "";           // Address of the chapter's page on its site
  public Date updated = new Date(0);      // Latest release date
  public int downloadedPages = 0;   // Number of pages saved to storage
  public int currentPage = 0;       // Index of current page displayed by reader
  public boolean downloaded = false; // Every page is saved to storage
  public boolean finished = false;  // User read book completely

  private List<Page> pages = new LinkedList<>();   // Pages of the chapter

  public Book() { }

  @Override
  public int compareTo(Book b) {
    // Orders ascending by number, then by release date. Titles are compared only when the dates
    // match and both titles are set.
    if (number == b.number) {
      if (updated.equals(b.updated) && title != null && b.title != null) {
        return title.compareTo(b.title);
      } else {
        return updated.compareTo(b.updated);
      }
    }
    return Float.compare(number, b.number);
  }

  // Release the cached bitmaps of the chapter's pages
  public void releasePageBitmaps() {
    for (Page page : pages) { page.releaseBitmap(); }
  }

  // Add given page to the chapter
  public void addPage(Page page) {
    // Skips a page already present according to Page.equals. Each add scans the list.
    if (!pages.contains(page)) { pages.add(page); }
  }

  // Return current list of pages for the chapter
  public List<Page> getPages() { return pages; }

  /* OVERRIDE METHODS */

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Book)) { return false; }
    // Equal books have the same series, title and number, so they always share a hash code.
    return Objects.equals(series, ((Book)o).series) && Objects.equals(title, ((Book)o).title) && number == ((Book)o).number;
  }

  @Override
  public int hashCode() {
    // Changing title or series changes the hash, which affects hash-based collections that already
    // hold the book.
    return (series != null && series.source != null) ? series.source.url.hashCode() * title.hashCode() : 0;
  }

  @Override
  public String toString() { return title; }
}
