/*
 * Scans an APK for native library folders of seven ABIs, records each one found in static flags,
 * then starts one thread per found ABI, each running the matching repacker on the same input path.
 * haveLibs must run before repackApk, because repackApk only reads the flags that haveLibs sets.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipR {
    /**
     * Shared between haveLibs and repackApk; haveLibs clears all seven before each scan.
     */
    private static boolean hasArm;
    private static boolean hasArm64;
    private static boolean hasArmV7;
    private static boolean hasMips64;
    private static boolean hasMips;
    private static boolean hasX8664;
    private static boolean hasX86;

    private static void haveLibs(String path) throws IOException {
        boolean found = false;
        hasArm = false;
        hasArmV7 = false;
        hasArm64 = false;
        hasX86 = false;
        hasX8664 = false;
        hasMips = false;
        hasMips64 = false;
        ZipFile zip = new ZipFile(path);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // Each prefix ends in "/", so "lib/x86_64/a.so" matches only the x86_64 branch, not
            // "lib/x86/".
            if (name.startsWith("lib/armeabi/")) {
                found = true;
                hasArm = true;
            } else if (name.startsWith("lib/armeabi-v7a/")) {
                found = true;
                hasArmV7 = true;
            } else if (name.startsWith("lib/arm64-v8a/")) {
                found = true;
                hasArm64 = true;
            } else if (name.startsWith("lib/x86/")) {
                found = true;
                hasX86 = true;
            } else if (name.startsWith("lib/x86_64/")) {
                found = true;
                hasX8664 = true;
            } else if (name.startsWith("lib/mips/")) {
                found = true;
                hasMips = true;
            } else if (name.startsWith("lib/mips64/")) {
                found = true;
                hasMips64 = true;
            }
        }
        zip.close();
        // This also holds when lib/ contains only folders other than these seven.
        if (!found) {
            System.out.println("Error: No 'lib' in '" + path + "'");
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        try {
            // A missing argument throws ArrayIndexOutOfBoundsException, which the catch below
            // reports.
            String path = args[0];
            haveLibs(path);
            repackApk(path);
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * The threads run concurrently; each reads the same input and writes its own differently
     * suffixed output file.
     */
    private static void repackApk(String path) {
        if (hasArm) {
            new Thread(new ArmRepacker(path)).start();
        }
        if (hasArmV7) {
            new Thread(new ArmV7Repacker(path)).start();
        }
        if (hasArm64) {
            new Thread(new Arm64Repacker(path)).start();
        }
        if (hasX86) {
            new Thread(new X86Repacker(path)).start();
        }
        if (hasX8664) {
            new Thread(new X8664Repacker(path)).start();
        }
        if (hasMips) {
            new Thread(new MipsRepacker(path)).start();
        }
        if (hasMips64) {
            new Thread(new Mips64Repacker(path)).start();
        }
    }
}
