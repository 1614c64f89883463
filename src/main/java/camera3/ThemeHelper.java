/*
 * Switches one AppCompat activity between light and dark mode through its local night mode; any
 * value other than 1 means light, and a context that is not an AppCompatActivity fails the cast.
 */
package camera3;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class ThemeHelper {
    /**
     * 0 light, 1 dark, for the given activity.
     */
    public static void setThemeMode(Context context, int mode) {
        ((AppCompatActivity) context).getDelegate().setLocalNightMode(
                mode == 1 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
