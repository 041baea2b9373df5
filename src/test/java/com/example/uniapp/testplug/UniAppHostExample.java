/*
 * Besides the run() entry point, supplies the helpers that the other test classes import: building
 * a module as the runtime would, installing user apps and launchers into Robolectric's package
 * manager, reading the PM_LOG lines and finding a screen's WebView. PM_LOG comes from the PM_LOG
 * environment variable; Paths.get(null) throws, so that variable must be set before this class
 * loads. run() keeps a fixed order: clear the log, install the packages, build the host and the
 * module, invoke the named method, then print the result, the TestModule.TAG logs, the pm lines
 * and any loaded URL.
 */
package com.example.uniapp.testplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does the app runtime's part on Robolectric's device. Installs -Dapps as user apps and
 * -Dlaunchers as apps with a HOME activity, hands a new TestModule an SDK instance over a host
 * Activity, calls the @UniJSMethod that -Dcall names with -Darg and prints what comes back:
 * mvn test -Dtest=UniAppHostExample -Dcall=METHOD [-Darg=VALUE] [-Dapps=a,b] [-Dlaunchers=x,y]
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    /** The file that the pm stand-in (stubs/bin/pm) writes each call's arguments to. */
    static final Path PM_LOG = Paths.get(System.getenv("PM_LOG"));

    @Test
    public void run() throws Exception {
        // Clearing the log means the pm lines printed at the end come only from this run.
        Files.deleteIfExists(PM_LOG);
        for (String app : split(System.getProperty("apps"))) {
            installApp(app, 0);
        }
        for (String launcher : split(System.getProperty("launchers"))) {
            installLauncher(launcher);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestModule module = module(host);
        String call = System.getProperty("call");
        String arg = System.getProperty("arg", "");
        Object result = null;
        // The loop does not stop at the first match: every public method with this name and
        // @UniJSMethod is invoked, and result keeps the last return value. When nothing matches,
        // "returned: null" is printed.
        for (Method method : TestModule.class.getMethods()) {
            if (method.getName().equals(call) && method.isAnnotationPresent(UniJSMethod.class)) {
                // The argument follows the first parameter's type: with -Darg=a,b a List method
                // receives ["a", "b"] while a String method receives "a,b". A method taking two or
                // more parameters makes invoke throw IllegalArgumentException.
                if (method.getParameterCount() == 0) {
                    result = method.invoke(module);
                } else if (method.getParameterTypes()[0] == List.class) {
                    result = method.invoke(module, split(arg));
                } else {
                    result = method.invoke(module, arg);
                }
            }
        }
        System.out.println("returned: " + result);
        // Only messages under TestModule.TAG are printed, not other tags.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TestModule.TAG)) {
            System.out.println("log: " + item.msg);
        }
        for (String line : pmLines()) {
            System.out.println("pm " + line);
        }
        // Only the first activity started by the call is followed.
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started != null) {
            // Building the screen with the very intent that was started runs its onCreate with the
            // same extras, so a WebViewActivity has already loaded its URL when it is read back.
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            WebView webView = webView(Robolectric.buildActivity(screen, started).setup().get());
            System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
    }

    private static List<String> split(String value) {
        // A null or empty value gives an empty list. String.split drops trailing empty strings, so
        // "a,b," gives ["a", "b"], while "a,,b" keeps an empty middle entry. The Arrays.asList
        // result is fixed-size.
        return value == null || value.isEmpty() ? new ArrayList<>() : Arrays.asList(value.split(","));
    }

    /** A new TestModule with the SDK instance over host in both fields, as the runtime hands it. */
    static TestModule module(Activity host) {
        TestModule module = new TestModule();
        module.mWXSDKInstance = new UniSDKInstance(host);
        // Both fields hold the same instance, so code reading either one sees the same host.
        module.mUniSDKInstance = module.mWXSDKInstance;
        return module;
    }

    static void installApp(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // Pass 0 for a user app or ApplicationInfo.FLAG_SYSTEM for one that listings of user apps
        // should skip.
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Gives the package (installed as a user app when it is not there yet) a HOME activity. */
    static void installLauncher(String name) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The component is "<name>/<name>.Home", for example com.l.one/com.l.one.Home.
        ComponentName home = new ComponentName(name, name + ".Home");
        pm.addActivityIfNotPresent(home);
        // MAIN plus HOME is what a home-screen query matches, and DEFAULT lets the activity come
        // back from queries limited to default activities, such as resolving the default home.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, filter);
    }

    static List<String> pmLines() throws Exception {
        // No file means no pm call was made, so an empty list is returned.
        return Files.exists(PM_LOG) ? Files.readAllLines(PM_LOG) : new ArrayList<>();
    }

    static WebView webView(Activity screen) {
        // Relies on the WebView being the first child of the content view, as
        // setContentView(webView) in WebViewActivity arranges; any other view there would throw
        // ClassCastException.
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }
}
