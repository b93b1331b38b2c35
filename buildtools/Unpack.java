import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step: unpacks each AAR and apklib that Maven copied (res, sources, classes.jar) and merges
 * the AARs' classes into the class folders, since Maven puts no AAR on a class path.
 * Args: aarDir unpackDir classesDir testClassesDir. androidx test AARs go to the test classes.
 */
public class Unpack {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out.resolve("r")); // aapt writes R there
        try (var files = Files.list(aars)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                String base = name.substring(0, name.lastIndexOf('.'));
                Path dir = out.resolve(base);
                unzip(Files.newInputStream(file), dir);
                Path classes = dir.resolve("classes.jar");
                if (Files.exists(classes)) {
                    Path target = Paths.get(name.startsWith("androidx.") ? args[3] : args[2]);
                    unzip(Files.newInputStream(classes), target);
                }
            }
        }
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path p = dir.resolve(e.getName()).normalize();
                if (!p.startsWith(dir) || e.getName().startsWith("META-INF/")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
