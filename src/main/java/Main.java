/*
 * Generates a browsable XHTML index page in every directory of a tree. main loads
 * config.properties and style.css from the classpath, picks the root from the first argument or
 * the path property, empties or creates the Icons folder, copies an optional background into it,
 * then starts the recursive walk. For each directory the walk opens index.xhtml with
 * indexFileCreate, writes one row per entry through indexFileAddEntry and finishes with
 * indexFileClose. System icons are cached in the images map, so identical pictures share one PNG
 * file.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class Main {
	public static final String DIRECTORY_FOR_ICONS = "Icons";
	public static final String FILE_FOR_DESCRIPTIONS = "Descriptions.properties";
	/**
	 * Hides names starting with an underscore, the generated index pages, the icon folder and the
	 * descriptions file, both from the listings and from recursion; the fixed names match
	 * case-insensitively.
	 */
	public static final FileFilter filter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			if (file.getName().startsWith("_"))
				return false;
			if (file.getName().equalsIgnoreCase("index.xhtml"))
				return false;
			if (file.getName().equalsIgnoreCase(DIRECTORY_FOR_ICONS))
				return false;
			if (file.getName().equalsIgnoreCase(FILE_FOR_DESCRIPTIONS))
				return false;
			return true;
		}
	};

	/**
	 * Root of the tree, set once in main; createOrGetIcon places icons under it, so it must be set
	 * before any page is written.
	 */
	public static File baseFile;
	private static Properties properties;
	/**
	 * Stylesheet lines read at startup and inlined into every page; an empty list means no style
	 * block is written.
	 */
	public static List<String> css = new ArrayList<>();
	/**
	 * Copy of the background inside Icons, or null when none is configured, the source is missing
	 * or the copy fails; pages then get a plain body tag.
	 */
	private static File bgFile;

	public static void main(final String[] args) {

		properties = new Properties();
		try {
			// A load failure is only printed, so every later getProperty call then returns null.
			properties.load(Main.class.getClassLoader().getResourceAsStream("config.properties"));
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}

		try (BufferedReader br = new BufferedReader(new InputStreamReader(Main.class.getClassLoader().getResourceAsStream("style.css"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				css.add(line);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}

		// A command-line argument takes precedence over the path property.
		if (args.length >= 1) {
			baseFile = new File(args[0]);
		} else {
			baseFile = new File(properties.getProperty("path"));
		}

		// Deletes the icons of an earlier run, because the images cache starts empty on each run.
		File imageDir = new File(baseFile.getPath() + "/" + DIRECTORY_FOR_ICONS);
		if (imageDir.exists()) {
			File[] files = imageDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			} else {
				System.out.println("ImageDirectory corrupted.");
			}
		} else {
			imageDir.mkdir();
		}

		String background = properties.getProperty("background");
		bgFile = null;
		if (background != null) {
			File file = new File(background);
			if (file.exists()) {
				try {
					// Copying the background into the tree lets each page reach it through a
					// relative path.
					bgFile = new File(imageDir.getPath() + "/" + file.getName());
					Files.copy(file.toPath(), bgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					if (!bgFile.exists()) {
						bgFile = null;
					}
				} catch (IOException e) {
					bgFile = null;
					System.out.println(e.getMessage());
				}
			}
		}

		// The root has no parent, and the null marks it as the base directory for the parent row.
		iterateThroughDirectoryRecursively(baseFile, null);
	}

	public static void iterateThroughDirectoryRecursively(final File dir, final File parentDirectory) {
		// listFiles returns null when dir does not exist or is not a directory.
		File[] files = dir.listFiles(filter);
		if (files != null) {

			Properties descriptions = new Properties();
			// Descriptions are per directory and keyed by file name; a missing file leaves the
			// table empty, so every row shows "-".
			try (FileInputStream in = new FileInputStream(new File(dir.getPath() + "/" + FILE_FOR_DESCRIPTIONS))) {
				descriptions.load(in);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}

			// Returns null if the index file cannot be opened; this page is then skipped, but its
			// subdirectories are still indexed.
			PrintStream out = indexFileCreate(dir, parentDirectory);

			List<File> sortedFiles = Arrays.asList(files);
			// Directories come before files, and each group is in File.compareTo order; for
			// example [b.txt, zdir, a.txt] becomes [zdir, a.txt, b.txt].
			Collections.sort(sortedFiles, new Comparator<File>() {
				public int compare(File o1, File o2) {
					if (o1.isDirectory() == o2.isDirectory()) {
						return o1.compareTo(o2);
					} else if (o1.isDirectory() && !o2.isDirectory()) {
						return -1;
					} else {
						return 1;
					}
				}
			});

			for (File file : sortedFiles) {
				if (out != null) {
					indexFileAddEntry(file, dir, (String) descriptions.get(file.getName()), out);
				}

				if (file.isDirectory()) {
					// Passing dir as the parent makes the child's ".." row link back to this page;
					// each level writes to its own stream, which stays open during the recursion.
					iterateThroughDirectoryRecursively(file, dir);
				}
			}

			if (out != null) {
				indexFileClose(out);
			}
		} else {
			System.out.println("Either directory " + dir.getPath() + " does not exist or is not a directory.");
		}
	}

	/**
	 * Writes the head, heading, table header and optional parent row, then returns the open
	 * stream; the caller adds rows and must finish with indexFileClose. Returns null when the file
	 * cannot be opened.
	 */
	public static PrintStream indexFileCreate(File directory, File parentDirectory) {
		PrintStream out = null;
		try {
			out = new PrintStream(new FileOutputStream(directory.getPath() + "/index.xhtml"), false, StandardCharsets.UTF_8);

			// Head
			out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
			out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
			out.println(" <head>");
			out.println("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
			// Each meta tag is written only when its property is present and non-empty.
			if (properties.containsKey("description") && properties.get("description") != null && !properties.get("description").toString().isEmpty()) {
				out.println("<meta name=\"description\" content=\"" + properties.get("description") + "\" />");
			}
			if (properties.containsKey("keywords") && properties.get("keywords") != null && !properties.get("keywords").toString().isEmpty()) {
				out.println("<meta name=\"keywords\" content=\"" + properties.get("keywords") + "\" />");
			}
			if (properties.containsKey("author") && properties.get("author") != null && !properties.get("author").toString().isEmpty()) {
				out.println("<meta name=\"author\" content=\"" + properties.get("author") + "\" />");
			}
			out.println("  <title>Index of " + escapeHtml(directory.getName()) + "</title>");
			if (!css.isEmpty()) {
				out.println("  <style>");
				for (String line : css) {
					out.println("  " + line);
				}
				out.println("  </style>");
			}
			out.println(" </head>");

			if (bgFile != null) {
				// The background path is made relative to this directory, so one copy serves pages
				// at every depth.
				String bg = Utility.getRelativePath(bgFile.getPath(), directory.getPath(), "/");
				out.println(" <body background=\"" + bg + "\">");
			} else {
				out.println(" <body>");
			}
			out.println("<h1>Index of " + escapeHtml(directory.getName()) + "</h1>");

			// Table
			out.println("<table>");

			// Table head
			out.print("<tr>");
			out.print("<th>Icon</th>");
			out.print("<th>Name</th>");
			out.print("<th>Last modified</th>");
			out.print("<th>Size</th>");
			out.print("<th>Description</th>");
			out.print("</tr>");

			out.print("<tr>");
			out.print("<th colspan=\"5\"><hr></hr></th>");
			out.print("</tr>");

			out.println();

			// Parent Directory
			boolean showItAtBase = Boolean.parseBoolean(properties.getProperty("returnAtBaseDirectory"));
			if (parentDirectory != null || showItAtBase) {
				out.print("<tr>");
				out.print("<td>-</td>");
				String url;
				// At the root this branch always runs, because there the row exists only when the
				// flag is set; every other directory has a non-null parent and links to that
				// parent's index.xhtml.
				if (showItAtBase && parentDirectory == null) {
					url = Utility.getRelativePath(properties.getProperty("returnAtBaseDirectoryURL"), directory.getPath(), "/");
				} else {
					File path = new File(parentDirectory.getPath() + "/index.xhtml");
					url = Utility.getRelativePath(path.getPath(), directory.getPath(), "/");
				}

				out.print("<td>");
				out.print("<a href=\"" + url + "\">");
				out.print("<b>..</b>");
				out.print("</a>");
				out.print("</td>");
				out.print("<td>-</td>");
				out.print("<td>-</td>");
				out.print("<td>-</td>");
				out.println("</tr>");
			}
		} catch (FileNotFoundException e) {
			System.out.println(e.getMessage());
		}
		return out;
	}

	/**
	 * Writes one five-cell table row: icon, linked name, modification date, size and description.
	 */
	public static void indexFileAddEntry(File file, File dir, String description, PrintStream out) {
		// Table line
		out.print("<tr>");

		// Icon - Image
		String url = Utility.getRelativePath(createOrGetIcon(file).getPath(), dir.getPath(), "/");
		out.print("<td class=\"icon\">");
		out.print("<img src=\"" + escapeHtml(url) + "\" alt=\"[" + escapeHtml(Utility.getFileExtensionName(file)) + "]\"></img>");

		out.print("</td>");

		// Name - Link for file
		File path = file;
		long size = file.length();
		if (file.isDirectory()) {
			// Directories link to the index.xhtml that the recursive walk writes inside them.
			path = new File(file.getPath() + "/index.xhtml");
			// For directories the size column counts listed children instead of bytes, e.g. a
			// folder with 3 visible files shows 3, and one that cannot be read shows 0.
			File[] children = file.listFiles(filter);
			size = children != null ? children.length : 0;
		}
		url = Utility.getRelativePath(path.getPath(), dir.getPath(), "/");
		out.print("<td class=\"name\">");
		out.print("<a href=\"" + escapeHtml(url) + "\">");
		out.print(escapeHtml(file.getName()));
		out.print("</a>");
		out.print("</td>");

		// Date
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		String date = dateFormat.format(new Date(file.lastModified()));
		out.print("<td class=\"date\">");
		out.print(date);
		out.print("</td>");

		// Size
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		out.print("<td class=\"size\">");
		out.print(nf.format(size));
		out.print("</td>");

		// Description
		out.print("<td class=\"desc\">");
		if (description != null && !description.isEmpty()) {
			out.print(escapeHtml(description));
		} else {
			out.print("-");
		}

		out.print("</td>");

		// End of line
		out.println("</tr>");
	}

	public static void indexFileClose(PrintStream out) {
		out.println("<tr><th colspan=\"5\"><hr></hr></th></tr>");
		out.println("</table>");
		out.println(" </body>");
		out.println("</html>");
		// Closing the stream flushes the page to disk.
		out.close();
	}

	// Escapes markup characters so file names are shown as text
	private static String escapeHtml(String text) {
		// The ampersand is replaced first so entities added by later replacements are not escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Cache from icon pixel content to the PNG already written; it lives for the whole run.
	 */
	public static Map<HashableBufferedImage, File> images = new HashMap<>();

	public static File createOrGetIcon(File file) {
		FileSystemView view = FileSystemView.getFileSystemView();
		Icon icon = view.getSystemIcon(file);
		HashableBufferedImage bi = Utility.iconToBufferedImage(icon);

		// Icons with the same pixels reuse the file written for the first of them.
		if (images.containsKey(bi)) {
			return images.get(bi);
		} else {
			File imageFile = Utility.getFreeFileName(baseFile.getPath() + "/" + DIRECTORY_FOR_ICONS + "/icon_" + Utility.getFileExtensionName(file), "png");
			if (imageFile == null) {
				// Fallback name from the hash; Long.toHexString sign-extends negative ints, so a
				// hash of -1 gives icon_ffffffffffffffff.png.
				imageFile = new File(baseFile.getPath() + "/" + DIRECTORY_FOR_ICONS + "/icon_" + Long.toHexString(bi.hashCode()) + ".png");
			}
			try {
				ImageIO.write(bi.image, "png", imageFile);
				// Cached only after a successful write; after a failure the file is still returned
				// but the next identical icon tries to write it again.
				images.put(bi, imageFile);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
			return imageFile;
		}
	}
}
