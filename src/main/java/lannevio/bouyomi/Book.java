package lannevio.bouyomi;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

// Provides a data model for all pages in a book
public class Book implements Comparable<Book> {

  public Series source = null;      // Source series for book
  public String title = "";         // Book title
  public float rating = 0.0f;       // User rating
  public String coverUrl = "";      // Link to book cover image file
  public Date updated = new Date(0);      // Latest release date
  public int pageCount = 0;         // Number of unique pages
  public int currentPage = 0;       // Index of current page displayed by reader
  public boolean favorite = false;  // Book is marked as favorite
  public boolean finished = false;  // User read book completely

  private List<Page> chapters = new LinkedList<>();   // Chapters within book

  public Book() { }

  @Override
  public int compareTo(Book b) {
    // Orders ascending by rating, then by release date. Titles are compared only when the dates
    // match and both titles are set.
    if (rating == b.rating) {
      if (updated.equals(b.updated) && title != null && b.title != null) {
        return title.compareTo(b.title);
      } else {
        return updated.compareTo(b.updated);
      }
    }
    return Float.compare(rating, b.rating);
  }

  // Update page cache for the book
  public void refreshChapters() {
    // Releases every chapter's bitmap.
    for (Page page : chapters) { page.releaseBitmap(); }
  }

  // Add given page to book as a chapter
  public void addChapter(Page page) {
    // Skips a page already present according to Page.equals. Each add scans the list.
    if (!chapters.contains(page)) { chapters.add(page); }
  }

  // Return current list of chapters for book
  public List<Page> getChapters() { return chapters; }

  /* OVERRIDE METHODS */

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Book)) { return false; }
    // Equal books have the same series, title and rating, so they always share a hash code.
    return Objects.equals(source, ((Book)o).source) && Objects.equals(title, ((Book)o).title) && rating == ((Book)o).rating;
  }

  @Override
  public int hashCode() {
    // Changing title or source changes the hash, which affects hash-based collections that already
    // hold the book.
    return (source != null && source.source != null) ? source.source.url.hashCode() * title.hashCode() : 0;
  }

  @Override
  public String toString() { return title; }
}
