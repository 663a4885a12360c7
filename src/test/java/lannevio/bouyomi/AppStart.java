/*
 * Runs under Robolectric as a JUnit test that takes the device's part in starting the app. After
 * Device.prepare it resolves the launcher activity through the package manager, builds it and
 * drives it through setup. It then waits until CatalogManager has finished loading the catalog
 * before it reads anything from the screen. The text it prints lists the toolbar title, the
 * visible drawer entries, every visible text under content_frame, and the message of an alert
 * dialog if one is showing.
 */
package lannevio.bouyomi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric hosts the app. This does the device's part, launches the activity the
 * manifest names for MAIN/LAUNCHER and prints what the screen shows. Run it with the README's
 * start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device.prepare();
        // setPackage limits resolution to this app's own entry; the same intent becomes the
        // activity's starting intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs the activity through create, start and resume; the catalog loads on other
        // threads, hence the wait.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        Device.waitFor(() -> !CatalogManager.getInstance().mLoadingCatalog);

        StringBuilder screen = new StringBuilder("\n=== " + info.activityInfo.name + " ===\n");
        // The launcher activity must be an AppCompatActivity with an action bar and a
        // NavigationView with id nav_view, or the cast or lookup throws and the run fails.
        screen.append("Toolbar: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        screen.append("Drawer:");
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++)
            if (drawer.getItem(i).isVisible()) screen.append(" [").append(drawer.getItem(i).getTitle()).append(']');
        screen.append("\nPage:\n");
        for (String text : Device.visibleTexts(activity.findViewById(R.id.content_frame)))
            screen.append("  ").append(text).append('\n');
        // Only the latest alert dialog is checked, and only while it is showing; its message is
        // printed with the button shown as [OK].
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            screen.append("Dialog: ").append(((TextView) dialog.findViewById(android.R.id.message)).getText()).append(" [OK]\n");
        System.out.println(screen);
    }
}
