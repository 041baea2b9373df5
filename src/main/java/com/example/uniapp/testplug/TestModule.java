/*
 * Exposes methods to the uni-app JavaScript side that list non-system and home-screen packages,
 * and that uninstall, disable or re-enable packages through RootUtil's su shell. Methods that
 * change packages first check the name against a character pattern before it is appended to a pm
 * command. The launcher methods pair getLauncherList with disablePackageName, or a fixed list with
 * enablePackageName, and both skip the module's own package.
 */
package com.example.uniapp.testplug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class TestModule extends UniModule {
    public static final String TAG = "console";

    private PackageManager getPackageManager() {
        return mWXSDKInstance.getContext().getPackageManager();
    }
    private String getPackageName() {
        return mWXSDKInstance.getContext().getPackageName();
    }

    /**
     * 包名只允许字母、数字、下划线和点，避免拼接进 root shell 命令时被注入
     */
    private static boolean isSafePackageName(String pkg_name) {
        // Example: "com.android.launcher3" passes, while "a; reboot" fails on the space and the
        // semicolon, so the caller returns without running anything; an empty string also fails.
        return pkg_name != null && pkg_name.matches("[A-Za-z0-9_.]+");
    }

    /**
     * Computes the non-system packages minus the whitelist and the module's own package, but only
     * logs them; params is not read and the result is always 0.
     */
    @UniJSMethod(uiThread = false)
    public int delNotWhitelist(List<String> params) {
        List<String> whitelist = new ArrayList<>();
        whitelist.add("com.baidu.appsearch");
        whitelist.add("com.dobest.xingxinglianmeng");
        whitelist.add("com.wedobest.HD1010");
        if (whitelist.size() <= 0) {
            return 0;
        }
        Log.d(TAG, "白名单内容>>>>>>" + JSONObject.toJSONString(whitelist));

        List<String> del_list = new ArrayList<>();
        PackageManager pm = getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : installedPackages) {
            int flags = packageInfo.applicationInfo.flags;
            // 剔除系统应用
            if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                del_list.add(packageInfo.packageName);
            }
        }
        Log.d(TAG, "应用内容>>>>>>" + JSONObject.toJSONString(del_list));

        // Added after the log line, so the module's own package never appears in the logged delete
        // list.
        whitelist.add(this.getPackageName());

        // removeAll returns true only if at least one whitelisted name was installed; otherwise
        // the delete list is not logged.
        boolean removed = del_list.removeAll(whitelist);
        if (removed) {
            Log.d(TAG, "删除列表>>>>>>" + JSONObject.toJSONString(del_list));
            if (del_list.size() > 0) {
                for (String pkg_name: del_list) {
                    Log.d(TAG, "删除应用>>>>>>> " + pkg_name);
                }
            }
        }
        return 0;
    }


    /**
     * 删除APP
     *
     * @param app_pkg_name
     */
    @UniJSMethod(uiThread = true)
    public void delAPP(String app_pkg_name) {
        if (!isSafePackageName(app_pkg_name)) {
            return;
        }
        String cmd = "pm uninstall " + app_pkg_name;
        // The uiThread setting runs this on the UI thread, and setSuCmd blocks until the su shell
        // exits.
        RootUtil.setSuCmd(cmd);
    }

    /**
     * 获取非系统应用列表
     */
    @UniJSMethod(uiThread = false)
    public String onClickGetAppList() {
        List<String> app_list = new ArrayList<>();
        PackageManager pm = mWXSDKInstance.getContext().getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : installedPackages) {
            int flags = packageInfo.applicationInfo.flags;
            // 剔除系统应用
            if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                app_list.add(packageInfo.packageName);
            }
        }
        Log.d("非系统应用", "非系统应用" + JSON.toJSONString(app_list));

        return JSON.toJSONString(app_list);
    }

    @UniJSMethod(uiThread = true)
    public void disablePackageName(String pkg_name) {
        if (!isSafePackageName(pkg_name)) {
            return;
        }
        // 禁用指定app
        String cmd = "pm disable-user --user 0 " + pkg_name;
        RootUtil.setSuCmd(cmd);
    }

    @UniJSMethod(uiThread = true)
    public void enablePackageName(String pkg_name) {
        if (!isSafePackageName(pkg_name)) {
            return;
        }
        // 重新启用指定app
        String cmd = "pm enable --user 0 " + pkg_name;
        // With "--user 0" the state changes only for user 0, matching the disable command above.
        RootUtil.setSuCmd(cmd);
    }

    @UniJSMethod(uiThread = false)
    public String showMessage() {
        StringBuffer sb = new StringBuffer();
        List<String> launchers = getLauncherList(mWXSDKInstance.getContext());
        // getLauncherList returns null instead of an empty list, so an empty string is returned
        // here.
        if (launchers == null) {
            return sb.toString();
        }

        for (String item : launchers) {
            sb.append(item + "\n");
        }
        Log.e("Launcher", sb.toString());

        return sb.toString();
    }

    /**
     * 禁用桌面
     */
    @UniJSMethod(uiThread = true)
    public void disableLauncher() {
        List<String> launchers = getLauncherList(mWXSDKInstance.getContext());
        if (launchers == null) {
            return;
        }
        // Settings stays enabled even when it answers the HOME intent.
        launchers.remove("com.android.settings");
        for (String packageName : launchers) {
            // Skipping the module's own package keeps this app usable after the other launchers
            // are disabled.
            if (!packageName.equals(getPackageName())) {
                disablePackageName(packageName);
            }
        }
    }

    /**
     * 启用桌面
     */
    @UniJSMethod(uiThread = true)
    public void enableLauncher() {
        // Re-enables a fixed set of names; a launcher that disableLauncher turned off but that is
        // not in this set stays disabled.
        List<String> launchers = new ArrayList<>();
        launchers.add("com.android.launcher3");
        launchers.add("com.xinren.teacher");
        launchers.add("com.xinren.uniappplugas");

        for (String packageName : launchers) {
            if (!packageName.equals(getPackageName())) {
                enablePackageName(packageName);
            }
        }
    }

    /**
     * Request code passed to startActivityForResult when WebViewActivity is opened.
     */
    public static int REQUEST_CODE = 1000;

    /**
     * 打开网页浏览器
     * @param url
     */
    @UniJSMethod(uiThread = true)
    public void showWebView(String url) {
        Bundle bundle = new Bundle();
        // The URL is sent to WebViewActivity as the UNIAPP_URL extra.
        bundle.putString("UNIAPP_URL",url);
        Intent intent = new Intent(mWXSDKInstance.getContext(), WebViewActivity.class);
        intent.putExtras(bundle);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);
    }

    public static List<String> getLauncherList(Context context) {
        List<String> names = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);//would return a list of launcher apps on your device:
        for (int i = 0;i < resolveInfo.size();i++) {
            ResolveInfo info = resolveInfo.get(i);
            String packageName = info.activityInfo.packageName;
            names.add(packageName);
            Log.i("", "packageName =" + packageName);
        }
        // Callers test for null, not for an empty list.
        if(names.size() == 0) {
            return null;
        }
        return names;
    }


    /**
     * Returns the default home package, or "" when nothing resolves or when the system resolver
     * from the "android" package answers because no default launcher is set.
     */
    public String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context
                .getPackageManager()
                .resolveActivity(intent, 0);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return "";
        }

        if(resolveInfo.activityInfo.packageName.equals("android")) {
            return "";
        }
        return resolveInfo.activityInfo.packageName;
    }
}
