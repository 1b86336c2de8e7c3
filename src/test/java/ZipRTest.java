/*
 * Writes small APK zips with java.util.zip into the per-test folder `dir`, runs ZipR on them and
 * checks the exit status, the printed text and which `_unarch.apk` copies appear in that folder.
 * `writeApk` builds the input, `run` launches ZipR with `dir` as its working directory, and
 * `copies` then lists what it wrote there. Every test asserts on `copies`, so each one also proves
 * that no stray outputs were left behind.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ZipR as its users do, in a child java process, on small APKs written into a temporary
 * folder, and reads the copies it writes back as zips. The test of open files runs it in this
 * process, whose open files /proc lists.
 */
class ZipRTest {

    /**
     * Repeated text, so the manifest compresses well under the stream's default method, DEFLATED,
     * and its data is long enough to corrupt in place.
     */
    private static final byte[] MANIFEST = "<manifest package='app'/>".repeat(40).getBytes(StandardCharsets.UTF_8);
    /**
     * Written STORED, so a copy can be checked for keeping the entry's method as well as its
     * bytes.
     */
    private static final byte[] RESOURCE = {0, 1, 2, 3, 'r', 'a', 'w'};

    @TempDir
    Path dir;

    @Test
    void splitsApkIntoOneCopyPerAbi() throws Exception {
        Path apk = writeApk("my.app.apk", "lib/armeabi/libfoo.so", "lib/armeabi-v7a/libfoo.so",
                "lib/arm64-v8a/libfoo.so");

        // Record equality: exit status 0 and no output at all once trimmed.
        assertEquals(new Output(0, ""), run(apk.toString()));

        // Only the final ".apk" is replaced, so the dot in "my.app" survives: `my.app.apk` with
        // ABI `armeabi` gives `my.app_armeabi_unarch.apk`.
        assertEquals(Set.of("my.app_armeabi_unarch.apk", "my.app_armeabi-v7a_unarch.apk",
                "my.app_arm64-v8a_unarch.apk"), copies());
        for (String abi : new String[] {"armeabi", "armeabi-v7a", "arm64-v8a"}) {
            try (ZipFile copy = new ZipFile(dir.resolve("my.app_" + abi + "_unarch.apk").toFile())) {
                // Only this ABI's library: lib/armeabi-v7a/ must not pass as armeabi.
                assertEquals(Set.of("AndroidManifest.xml", "res/raw.bin", "lib/" + abi + "/libfoo.so"),
                        copy.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
                ZipEntry manifest = copy.getEntry("AndroidManifest.xml");
                // The manifest stays deflated and the resource stays stored, so copies keep each
                // entry's method.
                assertEquals(ZipEntry.DEFLATED, manifest.getMethod());
                assertArrayEquals(MANIFEST, copy.getInputStream(manifest).readAllBytes());
                ZipEntry resource = copy.getEntry("res/raw.bin");
                assertEquals(ZipEntry.STORED, resource.getMethod());
                assertArrayEquals(RESOURCE, copy.getInputStream(resource).readAllBytes());
                // Library bytes embed the entry name, so a library from the wrong ABI folder would
                // fail this comparison even with the right name.
                assertArrayEquals(library("lib/" + abi + "/libfoo.so"),
                        copy.getInputStream(copy.getEntry("lib/" + abi + "/libfoo.so")).readAllBytes());
            }
        }
    }

    @Test
    void onlyAbisPresentGetACopy() throws Exception {
        // lib/x86_64/ and lib/mips64/ alone must not count as x86 or mips.
        Path apk = writeApk("app.apk", "lib/x86_64/libfoo.so", "lib/mips64/libfoo.so");

        assertEquals(0, run(apk.toString()).status);

        assertEquals(Set.of("app_x86_64_unarch.apk", "app_mips64_unarch.apk"), copies());
    }

    @Test
    void refusesApkWithoutNativeLibraries() throws Exception {
        // A folder merely named like lib/ is not lib/.
        Path apk = writeApk("app.apk", "library/readme.txt");

        // A failure exits 1 with one message naming the APK path and leaves no partial copies.
        assertEquals(new Output(1, "Error: No 'lib' in '" + apk + "'"), run(apk.toString()));
        assertEquals(Set.of(), copies());
    }

    @Test
    void reportsMissingArgumentAndUnreadableFiles() throws Exception {
        Path notZip = Files.writeString(dir.resolve("text.apk"), "not a zip");
        // The three cases are no argument, a path that does not exist, and a file that is not a
        // zip.
        String[][] cases = {{}, {dir.resolve("missing.apk").toString()}, {notZip.toString()}};
        for (String[] args : cases) {
            Output output = run(args);
            assertEquals(1, output.status);
            // Length above 7 requires some text after the "Error: " prefix.
            assertTrue(output.text.startsWith("Error: ") && output.text.length() > 7, output.text);
        }
        assertEquals(Set.of(), copies());
    }

    @Test
    void closesApkAndCopiesWhenAnEntryCannotBeRead() throws Exception {
        Path apk = writeApk("app.apk", "lib/armeabi/libfoo.so", "lib/armeabi-v7a/libfoo.so",
                "lib/arm64-v8a/libfoo.so", "lib/x86/libfoo.so", "lib/x86_64/libfoo.so", "lib/mips/libfoo.so",
                "lib/mips64/libfoo.so");
        // The manifest's data, after its 30-byte local header and name, now starts with a deflate
        // block of the reserved type, so every thread fails while copying it.
        try (RandomAccessFile file = new RandomAccessFile(apk.toFile(), "rw")) {
            // The manifest is the first entry, so its local header starts at offset 0. The low
            // three bits of 0xFF set BFINAL and block type 11.
            file.seek(30 + "AndroidManifest.xml".length());
            file.write(0xFF);
        }
        // Snapshot of existing threads, so only threads started by ZipR.main are joined below.
        // Calling main in this process, not through `run`, lets /proc/self/fd show its
        // descriptors.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        ZipR.main(new String[] {apk.toString()});
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // The timeout bounds the wait if a thread never ends.
                thread.join(60_000);
            }
        }

        // One copy per ABI is still created, even though copying failed for every one.
        assertEquals(7, copies().size());
        List<Path> open = new ArrayList<>();
        // Each entry under /proc/self/fd is a symbolic link to a file this process holds open.
        // This is Linux-specific.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open.add(Files.readSymbolicLink(fd));
                } catch (IOException closedMeanwhile) {
                    // The stream's own descriptor may be gone by now.
                }
            }
        }
        // Link targets are resolved paths, so the temp folder is resolved too before the prefix
        // match.
        Path real = dir.toRealPath();
        assertEquals(List.of(), open.stream().filter(file -> file.startsWith(real)).collect(Collectors.toList()));
    }

    private record Output(int status, String text) {
    }

    private static byte[] library(String name) {
        // Distinct content per name, repeated so each library has some length.
        return ("ELF " + name).repeat(30).getBytes(StandardCharsets.UTF_8);
    }

    /** Writes an APK holding a deflated manifest, a stored resource and the given libraries. */
    private Path writeApk(String fileName, String... libraries) throws IOException {
        Path apk = dir.resolve(fileName);
        // Entries default to DEFLATED here; only `res/raw.bin` is set otherwise.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(MANIFEST);
            for (String name : libraries) {
                out.putNextEntry(new ZipEntry(name));
                out.write(library(name));
            }
            // A STORED entry needs its size and CRC set before `putNextEntry`, or ZipOutputStream
            // throws ZipException.
            ZipEntry stored = new ZipEntry("res/raw.bin");
            CRC32 crc = new CRC32();
            crc.update(RESOURCE);
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(RESOURCE.length);
            stored.setCrc(crc.getValue());
            out.putNextEntry(stored);
            out.write(RESOURCE);
            out.closeEntry();
        }
        return apk;
    }

    private Set<String> copies() throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Set equality ignores the set's class, so this TreeSet compares equal to a
            // `Set.of(...)` of the same names.
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith("_unarch.apk"))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** Starts ZipR from the built classes and waits for it, and so for its threads, to end. */
    private Output run(String... args) throws Exception {
        // The folder or jar that ZipR was loaded from becomes the child's classpath.
        String classes = Paths.get(ZipR.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", classes, "ZipR");
        builder.command().addAll(List.of(args));
        // Stderr is merged into stdout, so error messages land in `text`.
        Process process = builder.directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to end of stream before `waitFor` stops the child from blocking on a full pipe.
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // False here would mean the child was still running after 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Output(process.exitValue(), text);
    }
}
