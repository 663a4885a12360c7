/*
 * Robolectric tests of how the catalog file round-trips, how an unreadable file is handled, and
 * how loading waits for the storage permission. Each test starts from Device.prepare, which gives
 * a fresh process and mounted storage. Where a test needs a given file, catalog.xml under
 * Device.appDir is written directly. The tests wait through Device.waitFor because loading and
 * saving run on other threads.
 */
package lannevio.bouyomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import lannevio.bouyomi.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalog's rules under the library jobs: what it keeps, what it cannot read, and storage it may not use. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * One series with one chapter in the attribute form the loader reads; one test changes it by
     * string replacement.
     */
    private static final String SERIES = "<catalog><series title=\"Iron Lantern\" summary=\"s\" source=\"https://www.mangatown.com/manga/iron-lantern/\" host=\"MangaTown\" read=\"no\" local=\"no\">"
            + "<chapter title=\"Ch. 1: Part 1\" number=\"1.0\" source=\"https://www.mangatown.com/manga/iron-lantern/c001/\" date=\"0\" numlocal=\"0\" local=\"no\" read=\"no\" index=\"0\" queued=\"no\">"
            + "</chapter></series></catalog>";
    private final File catalog = new File(Device.appDir(), "catalog.xml");

    @Before
    public void setUp() throws Exception {
        Device.prepare();
    }

    private void writeCatalog(String xml) throws Exception {
        // After Device.prepare the folder does not exist yet; if it already did, mkdirs would
        // return false and the test would fail here.
        assertTrue(Device.appDir().mkdirs());
        Files.write(catalog.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void textWithMarkupAndAccentsComesBackAsWritten() throws Exception {
        MainActivity main = Device.start().get();
        Series series = SearchTest.add(main, "MangaBat", "moon");
        // The summary holds XML special characters, quotes, an accented letter, a surrogate pair,
        // a tag and a newline, and all of them must survive a save and a reload.
        String summary = "Tom & Jerry's \"café\" \uD83C\uDF19 <b>\nnext line";
        series.summary = summary;
        series.getChapters().get(0).title = "Ch. 3: <Part> & \"3\"";
        CatalogManager.getInstance().save();
        // save() writes in the background; the wait ends once the file holds the accented letter
        // as a hexadecimal character reference.
        Device.waitFor(() -> {
            try {
                return new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8).contains("caf&#x00e9;");
            } catch (java.io.IOException e) {
                return false;
            }
        });

        // newProcess replaces CatalogManager's instance, so the values checked below can only come
        // from reading the file.
        Device.newProcess();
        Device.start();
        Device.waitFor(() -> !CatalogManager.getInstance().mLoadingCatalog);
        Series loaded = CatalogManager.getInstance().mSeries.get(0);
        assertEquals(summary, loaded.summary);
        assertEquals("Ch. 3: <Part> & \"3\"", loaded.getChapters().get(0).title);
    }

    @Test
    public void unreadableCatalogLeavesAnEmptyLibrary() throws Exception {
        // Removing the series element's read and local attributes makes the file unreadable; the
        // test expects an empty library and its empty message, not a crash.
        writeCatalog(SERIES.replace(" read=\"no\" local=\"no\">", ">"));
        MainActivity main = Device.start().get();
        Device.waitFor(() -> !CatalogManager.getInstance().mLoadingCatalog);
        assertTrue(CatalogManager.getInstance().mSeries.isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.library_empty_message).getVisibility());
    }

    @Test
    public void storagePermissionIsAskedAndGrantingLoadsTheCatalog() throws Exception {
        writeCatalog(SERIES);
        String[] storage = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Denied after prepare, which grants both permissions, so the first start finds no storage
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        MainActivity main = Device.start().get();
        // Without the permission no loading starts: the flag is already false, the library is
        // empty, and the activity asks for write access.
        assertFalse(CatalogManager.getInstance().mLoadingCatalog);
        assertTrue(CatalogManager.getInstance().mSeries.isEmpty());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The permission is granted in the shadow first, so the check inside the callback passes;
        // the callback then loads the file written above.
        main.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        Device.waitFor(() -> !CatalogManager.getInstance().mSeries.isEmpty());
        assertEquals(Arrays.asList("Iron Lantern"), SearchTest.items(main.findViewById(R.id.library_list)));
    }
}
