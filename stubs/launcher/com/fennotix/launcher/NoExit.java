/*
 * Stand-in for the Android host's process rule: the app calls System.exit(0) (onDestroy, after an APK
 * install, in the radar-fail dialog), which on a device ends only the app's process. Here the app shares
 * the JVM with Robolectric, so an exit called from the app's code is refused with a SecurityException.
 */
package com.fennotix.launcher;

import java.security.Permission;

public class NoExit extends SecurityManager {

    public static synchronized void install() {
        if (!(System.getSecurityManager() instanceof NoExit)) {
            System.setSecurityManager(new NoExit());
        }
    }

    /**
     * Grants every permission, unlike SecurityManager, which asks the access controller.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String name = e.getClassName();
            if (name.startsWith("com.fennotix.") && !name.startsWith("com.fennotix.launcher.")) {
                throw new SecurityException("System.exit(" + status + ") called by " + name);
            }
        }
    }
}
