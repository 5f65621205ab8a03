// Stand-in for the phone (stubs/device): the app's own Application on an installed package. An installed
// app has a folder for its native libraries, which Robolectric's package leaves unset and Fresco's loader
// reads; the rest is MGardenApplication as it is.
package device;

import com.elrotro.mgarden.MGardenApplication;

import java.io.File;

public class PhoneApplication extends MGardenApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getFilesDir().getParentFile(), "lib").getPath();
        super.onCreate();
    }
}
