package lnw;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no dex file, so Sugar ORM's table creation (which lists the app's classes from
 * its dex file) gets the class names from the compiled app's class folder instead.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

	@Implementation
	protected Enumeration<String> entries() {
		try {
			Path root = Paths.get(ShadowDexFile.class.getClassLoader().getResource("lnw/lnwshoplib/LnwApplication.class").toURI())
					.getParent().getParent().getParent();
			try (Stream<Path> files = Files.walk(root)) {
				return Collections.enumeration(files.map(p -> root.relativize(p).toString())
						.filter(n -> n.endsWith(".class") && !n.contains("$"))
						.map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
						.collect(Collectors.toList()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
