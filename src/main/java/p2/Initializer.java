package p2;

import android.app.Activity;

import com.fenvozo.livestore.models.AppInfoModel;

/** The app info the panel last sent, for the home screen. */
public class Initializer {

    final Activity activity;

    public Initializer(Activity activity) {
        this.activity = activity;
    }

    /** The stored app info; read on the UI thread, so it never goes to the network. */
    public AppInfoModel appInfo() {
        return new b(activity).b();
    }
}
