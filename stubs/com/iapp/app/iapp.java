package com.iapp.app;

/**
 * Stand-in for the iApp engine's class that androidx.Yu3Java.yu and Yu3Java.syso reach by
 * reflection. It is not the engine and runs no iApp script: callYu prints the call it was given
 * and returns 0, callYu_syso prints what it was given. Tests and the start only, never the app.
 */
public class iapp {

    public static Object callYu(Object y_this, String code) {
        System.out.println("iapp.callYu: " + code);
        return 0;
    }

    public static void callYu_syso(Object y_this, Object s) {
        System.out.println("iapp.callYu_syso: " + s);
    }
}
