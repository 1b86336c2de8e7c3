import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Each flag is set only when an entry lies under the lib/ directory its assignment below tests
 * for.
 */
public class ZipR {
    private static boolean in_arm;
    private static boolean in_arms;
    private static boolean in_armt;
    private static boolean in_ms;
    private static boolean in_mt;
    private static boolean in_xs;
    private static boolean in_xt;

    /**
     * Resets all flags, then sets one flag per ABI directory present. Exits with status 1 if no
     * entry lies under any of the seven prefixes.
     */
    private static void haveLibs(String s) throws IOException {
        boolean found = false;
        in_arm = false;
        in_armt = false;
        in_arms = false;
        in_xt = false;
        in_xs = false;
        in_mt = false;
        in_ms = false;
        ZipFile zip = new ZipFile(s);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // Because of the trailing slash, lib/armeabi-v7a/ entries never match lib/armeabi/,
            // and x86_64 or mips64 entries never match the shorter prefixes.
            if (name.startsWith("lib/armeabi/")) {
                found = true;
                in_arm = true;
            } else if (name.startsWith("lib/armeabi-v7a/")) {
                found = true;
                in_armt = true;
            } else if (name.startsWith("lib/arm64-v8a/")) {
                found = true;
                in_arms = true;
            } else if (name.startsWith("lib/x86/")) {
                found = true;
                in_xt = true;
            } else if (name.startsWith("lib/x86_64/")) {
                found = true;
                in_xs = true;
            } else if (name.startsWith("lib/mips/")) {
                found = true;
                in_mt = true;
            } else if (name.startsWith("lib/mips64/")) {
                found = true;
                in_ms = true;
            }
        }
        zip.close();
        if (!found) {
            System.out.println(new StringBuffer().append("Error: No 'lib' in '").append(s).append("'").toString());
            System.exit(1);
        }
    }

    public static void main(String[] strings) {
        try {
            // A missing argument throws here and is reported below. haveLibs must precede
            // repackApk, which reads the flags it sets.
            String path = strings[0];
            haveLibs(path);
            repackApk(path);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error: ").append(e.getMessage()).toString());
            System.exit(1);
        }
    }

    /**
     * Starts one thread per ABI found. An exception in one thread never reaches main's catch and
     * does not stop the others.
     */
    private static void repackApk(String path) {
        if (in_arm) {
            new Thread(new ArmRepacker(path)).start();
        }
        if (in_armt) {
            new Thread(new ArmV7Repacker(path)).start();
        }
        if (in_arms) {
            new Thread(new Arm64Repacker(path)).start();
        }
        if (in_xt) {
            new Thread(new X86Repacker(path)).start();
        }
        if (in_xs) {
            new Thread(new X8664Repacker(path)).start();
        }
        if (in_mt) {
            new Thread(new MipsRepacker(path)).start();
        }
        if (in_ms) {
            new Thread(new Mips64Repacker(path)).start();
        }
    }
}
