package launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualaro.robin.kotlin.data.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): opens the screen named by -Dscreen under Robolectric, with the
 * stub servers running, and prints the texts it shows. Each -Dextra.NAME=VALUE goes into the
 * screen's intent as the text extra NAME. -Dfragment=CLASS shows that fragment in the screen's
 * content (in a plain AppCompatActivity without -Dscreen). Each -Dpref.NAME=VALUE is saved in
 * AppPreferences first, as the merchant's sign-in (not part of this app) saves its values.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    @Test
    public void open() throws Exception {
        PlatformServer.start();
        stubserver.TelrivelServer.start();
        String fragment = System.getProperty("fragment");
        Class<? extends Activity> screen = Class.forName(System.getProperty("screen", AppCompatActivity.class.getName())).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) intent.putExtra(name.substring(6), System.getProperty(name));
            if (name.startsWith("pref.")) new AppPreferences(RuntimeEnvironment.getApplication()).put(name.substring(5), System.getProperty(name));
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        if (fragment != null) {
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, Class.forName(fragment).asSubclass(Fragment.class).newInstance()).commitNow();
        }
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== " + screen.getName() + (fragment == null ? "" : " + " + fragment));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
