/*
 * Lists every top-level class compiled into the app's two package trees, keeps the concrete
 * activities, services and receivers that are not on the exclusion list, and asks the package
 * manager for each one's manifest entry. Each lookup that throws NameNotFoundException is
 * collected, and the collected list must end up empty.
 */
package com.fenromex.story.mobile.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every screen, service and receiver class of the app is declared in the manifest, so that each one the code
 * starts or the system sends to can be reached. Left out: the base classes of other screens, and the two
 * receivers the code registers at run time.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestDeclarationsTest {
    private static final List<String> NOT_DECLARED = Arrays.asList(
            "com.fenromex.story.mobile.android.activity.BaseActivity",
            "com.fenromex.story.mobile.android.activity.CompatStatusBarActivity",
            "com.fenromex.story.mobile.android.fragment.BaseFragment",
            "com.fenromex.story.mobile.android.service.LockBroadcastReceiver",
            "com.fenromex.story.mobile.android.service.NetWorkChangedReceiver");

    private static void scan(File dir, String pkg, List<String> out) {
        // listFiles gives null for a directory that is absent or unreadable, so a missing tree
        // adds no names instead of throwing.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Each subdirectory extends the package prefix, e.g. "activity" gives
                // "com.fenromex.story.mobile.android.activity.".
                scan(f, pkg + f.getName() + ".", out);
            } else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                // Names containing '$' (nested and anonymous classes) were skipped just above;
                // this drops the ".class" suffix, so "LoginActivity.class" becomes
                // "...activity.LoginActivity".
                out.add(pkg + f.getName().substring(0, f.getName().length() - ".class".length()));
            }
        }
    }

    @Test
    public void everyComponentClassIsDeclared() throws Exception {
        List<String> names = new ArrayList<>();
        scan(new File("target/classes/com/fenromex/story/mobile/android"), "com.fenromex.story.mobile.android.", names);
        scan(new File("target/classes/com/example/zhang/blue"), "com.example.zhang.blue.", names);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> missing = new ArrayList<>();
        int components = 0;
        for (String name : names) {
            // Passing false loads the class without running its static initializers, so no app
            // setup code runs during the scan.
            Class<?> type = Class.forName(name, false, getClass().getClassLoader());
            boolean activity = Activity.class.isAssignableFrom(type);
            boolean service = Service.class.isAssignableFrom(type);
            boolean receiver = BroadcastReceiver.class.isAssignableFrom(type);
            // The system never instantiates abstract classes, so they need no manifest entry.
            if (!(activity || service || receiver) || Modifier.isAbstract(type.getModifiers()) || NOT_DECLARED.contains(name)) {
                continue;
            }
            components++;
            ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), name);
            try {
                if (activity) {
                    pm.getActivityInfo(component, 0);
                } else if (service) {
                    pm.getServiceInfo(component, 0);
                } else {
                    pm.getReceiverInfo(component, 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
                missing.add(name);
            }
        }
        // Comparing with an empty list makes a failure print every undeclared class at once.
        assertEquals(new ArrayList<String>(), missing);
        // Without this check, the test would pass while checking nothing if the class directories
        // were absent, for instance when run from another working directory.
        assertEquals(true, components > 60);
    }
}
