/*
 * Resolves the app's launcher activity through the package manager and starts it with a launcher
 * intent. It then prints the application class, the activity class, the title, every visible text
 * and the option menu titles. The url preference is written before the activity is built, so the
 * app uses the local server from its first step. print walks the view tree depth first.
 */
package de.obdelix.sportii;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.ProgramFileServer;


/**
 * Starts the app as the launcher does (README: "Start the app") and prints what its main screen shows.
 * The "url" preference points the app at the program-file stand-in, started here on 127.0.0.1.
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 is passed and the server is left running; the URL is taken from the started
        // server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", ProgramFileServer.baseUrl(ProgramFileServer.start(0))).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching launcher entry and loads its class by reflection, so no
        // activity class is named here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen:      " + cls.getName());
        System.out.println("Title:       " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // The menu is made directly and filled by onCreateOptionsMenu, so its titles can be read
        // without opening it.
        Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Menu:        " + menu.getItem(i).getTitle());
    }

    private static void print(View v) {
        // A view that is not visible ends the walk for its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Object replacement characters, which sit where images are in spanned text, are removed
        // before trimming, so a view that shows only an image prints nothing.
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace("\uFFFC", "").trim() : "";
        if (!text.isEmpty())
            System.out.println("Shows:       " + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
