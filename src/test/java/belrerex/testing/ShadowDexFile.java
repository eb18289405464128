package belrerex.testing;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stands in for the device's dex file under Robolectric: Sugar ORM 1.3 lists the app's classes
 * through {@code new DexFile(sourceDir).entries()} to find its tables. Here they are listed from
 * the class path folder that holds the app's compiled classes. Registered in robolectric.properties.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (URL root : Collections.list(ShadowDexFile.class.getClassLoader().getResources("belrerex"))) {
            if ("file".equals(root.getProtocol())) list(new File(root.getPath()), "belrerex", names);
        }
        return Collections.enumeration(names);
    }

    private static void list(File dir, String pkg, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) list(f, pkg + "." + name, names);
            else if (name.endsWith(".class")) names.add(pkg + "." + name.substring(0, name.length() - 6));
        }
    }
}
