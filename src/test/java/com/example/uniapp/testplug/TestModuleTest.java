/*
 * Robolectric tests of TestModule's package methods. Each test installs fake packages through
 * UniAppHostExample, builds a module over a host Activity, and then checks one of three things:
 * the returned value, the messages logged under the "console" tag, or the lines recorded in
 * PM_LOG. Each recorded line holds the arguments of one pm call, so a list comparison checks both
 * which commands ran and their order.
 */
package com.example.uniapp.testplug;

import static com.example.uniapp.testplug.UniAppHostExample.installApp;
import static com.example.uniapp.testplug.UniAppHostExample.installLauncher;
import static com.example.uniapp.testplug.UniAppHostExample.pmLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    private Activity host;
    private TestModule module;

    @Before
    public void setUp() throws Exception {
        // Deleting the log first stops lines from earlier tests leaking into pmLines(); while the
        // file is absent, pmLines() returns an empty list.
        Files.deleteIfExists(UniAppHostExample.PM_LOG);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = UniAppHostExample.module(host);
    }

    @Test
    public void appListLeavesSystemAppsOut() {
        installApp("com.a.one", 0);
        installApp("com.sys.one", ApplicationInfo.FLAG_SYSTEM);
        // The host's own package counts as a user app here and is expected first; the FLAG_SYSTEM
        // package is left out.
        assertEquals(Arrays.asList(host.getPackageName(), "com.a.one"),
                JSON.parseArray(module.onClickGetAppList(), String.class));
    }

    @Test
    public void delNotWhitelistLogsUserAppsLessWhitelistAndOwnPackage() {
        installApp("com.a.one", 0);
        installApp("com.baidu.appsearch", 0);
        installApp("com.sys.one", ApplicationInfo.FLAG_SYSTEM);
        // An empty whitelist is passed, yet the expected deletion list holds only com.a.one: the
        // second user app, the system app and the host package are all expected to be kept.
        assertEquals(0, module.delNotWhitelist(new ArrayList<>()));
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("console")) {
            logs.add(item.msg);
        }
        // contains() compares whole messages, so the prefix and the JSON array text must match
        // character for character.
        assertTrue(logs.contains("删除列表>>>>>>[\"com.a.one\"]"));
    }

    @Test
    public void delAppUninstallsThroughSu() throws Exception {
        module.delAPP("com.a.b");
        assertEquals(Arrays.asList("uninstall com.a.b"), pmLines());
    }

    @Test
    public void disablePackageNameDisablesForUser0() throws Exception {
        module.disablePackageName("com.a.b");
        assertEquals(Arrays.asList("disable-user --user 0 com.a.b"), pmLines());
    }

    @Test
    public void enablePackageNameEnablesForUser0() throws Exception {
        module.enablePackageName("com.a.b");
        assertEquals(Arrays.asList("enable --user 0 com.a.b"), pmLines());
    }

    @Test
    public void unsafeNamesRunNothing() throws Exception {
        module.delAPP("com.a;ls");
        module.disablePackageName("");
        module.enablePackageName("com.a b");
        // A name with a shell separator, an empty name and a name with a space must each lead to
        // no pm call at all.
        assertEquals(new ArrayList<>(), pmLines());
    }

    @Test
    public void showMessageListsHomePackages() {
        installLauncher("com.l.one");
        installLauncher("com.l.two");
        // Every HOME package is expected in install order, each followed by a newline, the last
        // one included.
        assertEquals("com.l.one\ncom.l.two\n", module.showMessage());
    }

    @Test
    public void disableLauncherSkipsSettingsAndOwnPackage() throws Exception {
        installLauncher("com.l.one");
        installLauncher("com.android.settings");
        installLauncher(host.getPackageName());
        module.disableLauncher();
        // com.android.settings and the host's own package are skipped, so com.l.one is the only
        // package disabled.
        assertEquals(Arrays.asList("disable-user --user 0 com.l.one"), pmLines());
    }

    @Test
    public void enableLauncherEnablesTheFixedList() throws Exception {
        module.enableLauncher();
        // The list comparison checks that exactly these three enable calls run, in this order.
        assertEquals(Arrays.asList("enable --user 0 com.android.launcher3", "enable --user 0 com.xinren.teacher",
                "enable --user 0 com.xinren.uniappplugas"), pmLines());
    }

    @Test
    public void launcherPackageNameIsTheDefaultHome() {
        installLauncher("com.l.one");
        assertEquals("com.l.one", module.getLauncherPackageName(host));
    }

    @Test
    public void launcherPackageNameIsEmptyWhenTheSystemChooserAnswers() {
        installLauncher("android");
        // A default HOME that resolves to the package "android", which is what the system's
        // chooser answers with when no default is set, is expected to give an empty string instead
        // of a package name.
        assertEquals("", module.getLauncherPackageName(host));
    }
}
