// Stand-in for the phone (stubs/device): the app's start. It starts the backend stand-in and the app on
// the Phone, then reads commands one a line from standard input and prints the screen after each:
// tap X Y, hold X Y (a long press), drag X1 Y1 X2 Y2, type TEXT, key back, away (to another app and back), wait SECONDS, screen, click VIEW_ID_NAME,
// link URL (the page in front goes there), js METHOD ARGS (calls the page's nativeAndroid bridge as its script would), quit.
// Coordinates are the stage's (y up), as the screen lists them.
package device;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class, shadows = {PhoneMediaPlayer.class, PhoneVideoView.class})
public class PhoneSession {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PhoneSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BackendServer.start();
        Phone phone = new Phone();
        phone.waitSeconds(1);
        System.out.println(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            String[] values = words.length > 1 ? words[1].split("\\s+") : new String[0];
            try {
                switch (words[0]) {
                    case "tap":
                        phone.tap(Float.parseFloat(values[0]), Float.parseFloat(values[1]));
                        break;
                    case "hold":
                        phone.hold(Float.parseFloat(values[0]), Float.parseFloat(values[1]));
                        break;
                    case "drag":
                        phone.drag(Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]), Float.parseFloat(values[3]));
                        break;
                    case "type":
                        phone.type(words[1]);
                        break;
                    case "away":
                        phone.awayAndBack();
                        break;
                    case "key":
                        // Every key command presses back, whatever key it names, where a phone has
                        // other keys too.
                        phone.back();
                        break;
                    case "wait":
                        phone.waitSeconds(Float.parseFloat(values[0]));
                        break;
                    case "link":
                        phone.followLink(values[0]);
                        break;
                    case "js":
                        System.out.println("js " + values[0] + ": " + phone.js(values[0], java.util.Arrays.copyOfRange(values, 1, values.length)));
                        break;
                    case "click":
                        phone.click(values[0]);
                        break;
                    case "screen":
                    case "":
                        break;
                    default:
                        System.out.println("commands: tap X Y, hold X Y, drag X1 Y1 X2 Y2, type TEXT, key back, away (to another app and back), wait SECONDS, screen, click VIEW_ID_NAME, link URL (the page in front goes there), js METHOD ARGS (the page's bridge), quit");
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            if (phone.ended()) {
                System.out.println("the app has ended");
                break;
            }
            System.out.println(phone.screen());
        }
        BackendServer.stop();
    }
}
