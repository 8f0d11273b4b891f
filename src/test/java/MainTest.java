/*
 * Tests Main end to end. Each test lays out files under the temporary site folder and may fill
 * config, then calls run, which stores config as conf/config.properties and starts Main in a fresh
 * class loader. The tests then check the index.xhtml pages and the Icons folder that Main wrote.
 * The page, row, write and icons helpers all resolve names against site, which makeSite creates
 * before each test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {
	@TempDir
	Path tmp;
	/**
	 * The site root is tmp/site, and it always holds an empty docs subfolder before a test adds
	 * files.
	 */
	Path site;
	/**
	 * Tests set keys here before calling run; if no key is set, run still writes an empty file.
	 */
	Properties config = new Properties();

	@BeforeEach
	void makeSite() throws Exception {
		// createDirectories returns tmp/site/docs, so getParent is the site root itself.
		site = Files.createDirectories(tmp.resolve("site/docs")).getParent();
	}

	// Runs Main as a user with a configuration folder before the classes does (java -cp MYCONF:jar
	// Main), in a class loader of its own, so no static state carries over between runs.
	void run(String... args) throws Exception {
		Path conf = Files.createDirectories(tmp.resolve("conf"));
		try (OutputStream out = Files.newOutputStream(conf.resolve("config.properties"))) {
			// The file is written on every run, so Main always finds a config.properties resource
			// in conf.
			config.store(out, null);
		}
		URL classes = Main.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, the test class path is not searched, so only conf
		// and Main's code location supply classes and resources, and conf is searched first.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { conf.toUri().toURL(), classes }, ClassLoader.getPlatformClassLoader())) {
			// The cast to Object passes args as main's single String[] argument instead of
			// spreading it as varargs.
			loader.loadClass("Main").getMethod("main", String[].class).invoke(null, (Object) args);
		}
	}

	String page(String dir) throws Exception {
		return Files.readString(site.resolve(dir).resolve("index.xhtml"));
	}

	static String row(String page, String name) {
		// The first line that holds the link text ">name</a>" is taken, and orElseThrow fails the
		// test if no line links that name.
		return page.lines().filter(line -> line.contains(">" + name + "</a>")).findFirst().orElseThrow();
	}

	void write(String file, String text) throws Exception {
		Files.writeString(site.resolve(file), text);
	}

	@Test
	void writesAPageForEveryFolder() throws Exception {
		write("b.html", "<p/>");
		write("a.txt", "hello");
		write("_hidden.txt", "x");
		write("docs/c.txt", "c");
		// A folder named like the page file, plus a nested folder, still has to be listed and
		// indexed.
		Files.createDirectories(site.resolve("odd/index.xhtml"));
		Files.createDirectories(site.resolve("odd/deeper"));
		// The expected date string is formatted from this same value, in the default locale's
		// medium style.
		FileTime modified = FileTime.fromMillis(1577934245000L);
		Files.setLastModifiedTime(site.resolve("a.txt"), modified);
		run(site.toString());

		String page = page(".");
		assertTrue(page.contains("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"));
		// Folders come before files, and the files are in name order.
		assertTrue(page.indexOf("href=\"docs/index.xhtml\">docs</a>") < page.indexOf("href=\"a.txt\">a.txt</a>"));
		assertTrue(page.indexOf("href=\"a.txt\">a.txt</a>") < page.indexOf("href=\"b.html\">b.html</a>"));
		// Names starting with an underscore and the Icons folder are left out, and the top page
		// has no parent link.
		assertFalse(page.contains("_hidden") || page.contains(">Icons<") || page.contains("<b>..</b>"));
		assertTrue(row(page, "a.txt").contains("<td class=\"size\">5</td>"));
		String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(modified.toMillis()));
		assertTrue(row(page, "a.txt").contains("<td class=\"date\">" + date + "</td>"));
		// The docs folder holds only the one-byte c.txt, and its row's size cell reads 1.
		assertTrue(row(page, "docs").contains("<td class=\"size\">1</td>"));
		assertTrue(page("docs").contains("<a href=\"../index.xhtml\"><b>..</b></a>"));
		assertTrue(page.contains("href=\"odd/index.xhtml\">odd</a>") && page.endsWith("</html>" + System.lineSeparator()));
		assertTrue(page("odd/deeper").contains("<a href=\"../index.xhtml\"><b>..</b></a>"));
	}

	@Test
	void indexesTheConfiguredFolderWithoutAnArgument() throws Exception {
		config.setProperty("path", site.toString());
		run();
		assertTrue(page(".").contains("href=\"docs/index.xhtml\""));
	}

	@Test
	void showsEachFoldersDescriptions() throws Exception {
		write("Descriptions.properties", "a.txt=Alpha \\u00e9\nb.txt=\n");
		write("a.txt", "a");
		write("b.txt", "b");
		write("c.txt", "c");
		write("docs/Descriptions.properties", "d.txt=Delta\n");
		write("docs/d.txt", "d");
		run(site.toString());

		String page = page(".");
		assertTrue(row(page, "a.txt").contains("<td class=\"desc\">Alpha \u00e9</td>"));
		// An empty description shows "-", just like a missing one.
		assertTrue(row(page, "b.txt").contains("<td class=\"desc\">-</td>"));
		assertTrue(row(page, "c.txt").contains("<td class=\"desc\">-</td>"));
		assertFalse(page.contains("Descriptions.properties"));
		assertTrue(row(page("docs"), "d.txt").contains("<td class=\"desc\">Delta</td>"));
	}

	@Test
	void writesEachDistinctIconOnce() throws Exception {
		Files.createDirectories(site.resolve("Icons"));
		// The stale file must be gone after the run, since the icon set is compared exactly.
		write("Icons/old.png", "stale");
		write("a.txt", "a");
		write("b.txt", "b");
		write("docs/c.txt", "c");
		run(site.toString());

		// Folders share icon_.png because their extension name is empty, and all three txt files
		// share icon_txt.png.
		assertEquals(Set.of("icon_.png", "icon_txt.png"), icons());
		assertNotNull(ImageIO.read(site.resolve("Icons/icon_.png").toFile()));
		String page = page(".");
		assertTrue(row(page, "docs").contains("<img src=\"Icons/icon_.png\" alt=\"[]\">"));
		assertTrue(row(page, "b.txt").contains("<img src=\"Icons/icon_txt.png\" alt=\"[txt]\">"));
		// Pages in subfolders reach the shared Icons folder through "../".
		assertTrue(row(page("docs"), "c.txt").contains("<img src=\"../Icons/icon_txt.png\""));
	}

	@Test
	void namesAnIconByItsHashWhenItsExtensionNameIsTaken() throws Exception {
		// NOTES has no extension, so its icon would also be named icon_.png, the name the folder
		// icon already uses.
		write("NOTES", "n");
		run(site.toString());

		Set<String> icons = icons();
		icons.remove("icon_.png");
		assertEquals(1, icons.size());
		String hashed = icons.iterator().next();
		assertTrue(hashed.matches("icon_[0-9a-f]+\\.png"), hashed);
		assertTrue(row(page("."), "NOTES").contains("<img src=\"Icons/" + hashed + "\""));
	}

	Set<String> icons() throws Exception {
		try (var files = Files.list(site.resolve("Icons"))) {
			return files.map(file -> file.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void decoratesPagesFromTheConfiguration() throws Exception {
		Path background = tmp.resolve("bg.png");
		Files.write(background, new byte[] { 1, 2, 3 });
		config.setProperty("background", background.toString());
		config.setProperty("description", "Listing");
		// An empty value must leave out the keywords meta tag.
		config.setProperty("keywords", "");
		config.setProperty("author", "Me");
		// style.css sits in conf, on the class path, and its lines are expected inline in the
		// page, each indented by two spaces.
		Files.writeString(Files.createDirectories(tmp.resolve("conf")).resolve("style.css"), "h1 { color: navy; }\nh1::before { content: \"\u00bb \"; }\n");
		run(site.toString());

		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(site.resolve("Icons/bg.png")));
		String page = page(".");
		assertTrue(page.contains("<body background=\"Icons/bg.png\">"));
		assertTrue(page("docs").contains("<body background=\"../Icons/bg.png\">"));
		assertTrue(page.contains("<meta name=\"description\" content=\"Listing\" />"));
		assertTrue(page.contains("<meta name=\"author\" content=\"Me\" />"));
		assertFalse(page.contains("name=\"keywords\""));
		assertTrue(page.contains("  <style>\n  h1 { color: navy; }\n  h1::before { content: \"\u00bb \"; }\n  </style>"));
	}

	@Test
	void linksTheBaseFolderToTheConfiguredReturnUrl() throws Exception {
		config.setProperty("returnAtBaseDirectory", "true");
		// home.xhtml lies one level above site, so the top page links to it as ../home.xhtml.
		config.setProperty("returnAtBaseDirectoryURL", tmp.resolve("home.xhtml").toString());
		run(site.toString());

		assertTrue(page(".").contains("<a href=\"../home.xhtml\"><b>..</b></a>"));
		assertTrue(page("docs").contains("<a href=\"../index.xhtml\"><b>..</b></a>"));
	}

	@Test
	void onlyReportsAFolderThatDoesNotExist() throws Exception {
		String missing = tmp.resolve("missing").toString();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured so the test can check that nothing but the error line is printed.
		System.setOut(new PrintStream(printed, true));
		try {
			run(missing);
		} finally {
			// Restoring System.out in finally keeps a failing run from leaving output redirected
			// for later tests.
			System.setOut(stdout);
		}
		assertEquals("Either directory " + missing + " does not exist or is not a directory." + System.lineSeparator(), printed.toString());
	}
}
