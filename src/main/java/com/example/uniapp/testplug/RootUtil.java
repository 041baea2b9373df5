/*
 * Runs one command in an su shell and reports whether that shell exited with status 0.
 */
package com.example.uniapp.testplug;

import java.io.DataOutputStream;

public class RootUtil {
    public static boolean setSuCmd(String cmd) {
        Process process = null;
        DataOutputStream os = null;
        try {
            // 申请获取root权限，这一步很重要，不然会没有作用
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // The trailing exit line ends the shell, so waitFor can return.
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            // 等待命令执行完毕
            process.waitFor();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
            }
        }
        // 退出码为 0 代表成功
        try {
            // Once the process has ended, this waitFor returns the stored exit value.
            return process.waitFor() == 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 命令执行失败
        return false;
    }
}
