/*
 * Reports whether the running JVM's os.name property starts with "windows", ignoring case.
 */
package com.miraro.warz.tools.support;

public class SystemUtils {

    /**
     * True when the JVM runs on Windows, where protoc is named protoc.exe.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
