import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes a copy of the APK without the native libraries that lie outside lib/x86_64/.
 */
class X8664Repacker implements Runnable {

    private final String apkPath;

    X8664Repacker(String apkPath) {
        this.apkPath = apkPath;
    }

    private static void repackApk(String path, String outName) throws IOException {
        // On an error only the files are closed: finishing zipOut would give the partial copy a
        // central directory, so that it would pass for a whole APK. Closing zip also closes
        // its entry streams.
        try (ZipFile zip = new ZipFile(path); FileOutputStream out = new FileOutputStream(outName)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            ZipOutputStream zipOut = new ZipOutputStream(out);
            byte[] data = new byte[4096];

            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String name = zipEntry.getName();

                // Skip native libraries of every other ABI
                if (name.startsWith("lib/") && !name.startsWith("lib/x86_64/")) {
                    // Entries outside lib/ are always copied, in input order. Only other ABIs'
                    // libraries, x86 included, are dropped.
                    continue;
                }
                BufferedInputStream buffI = new BufferedInputStream(zip.getInputStream(zipEntry), data.length);
                ZipEntry outEntry = new ZipEntry(zipEntry.getName());
                outEntry.setMethod(zipEntry.getMethod());
                outEntry.setSize(zipEntry.getSize());
                // -1 marks the compressed size unknown, so a DEFLATED entry recompressed to another
                // size is not rejected. STORED entries need size and CRC set before putNextEntry.
                outEntry.setCompressedSize(-1);
                outEntry.setCrc(zipEntry.getCrc());
                zipOut.putNextEntry(outEntry);
                int i;
                while ((i = buffI.read(data)) != -1) {
                    zipOut.write(data, 0, i);
                }
                buffI.close();
                zipOut.flush();
                zipOut.closeEntry();
            }
            zipOut.flush();
            zipOut.close();
        }
    }

    @Override
    public void run() {
        try {
            // The greedy group ends at the last dot followed by three characters, so "app.apk"
            // gives "app_x86_64_unarch.apk" beside the input.
            Matcher matcher = Pattern.compile("(.*)\\....").matcher(apkPath);
            String outPath = matcher.replaceAll("$1") + "_x86_64_unarch.apk";
            repackApk(apkPath, outPath);
        } catch (IOException ex) {
            throw rethrow(ex);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
