/*
 * Opens MainActivity with an ACTION_MAIN intent, adds the boolean extra named by the launch.extra
 * property when it is set, and prints the URL the WebView last loaded and the Android bridge's
 * state, without asserting anything.
 */
package pl.dalnozo.app;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The README's start: the launcher's part only. mvn -B test -Dtest=Launch [-Dlaunch.extra=jobs|messages] */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String extra = System.getProperty("launch.extra", "");
        // An unset or empty property adds no extra.
        if (!extra.isEmpty()) intent.putExtra(extra, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The WebView is the content view's first child.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("loaded: " + Shadows.shadowOf(web).getLastLoadedUrl());
        MainActivity.Bridge bridge = (MainActivity.Bridge) Shadows.shadowOf(web).getJavascriptInterface("Android");
        System.out.println("state: " + bridge.state());
    }
}
