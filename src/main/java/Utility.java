import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class Utility {
	/**
	 * Returns the path of targetPath as seen from the directory basePath, its parts joined with
	 * pathSeparator; either path may be absolute or relative to the working directory.
	 */
	public static String getRelativePath(String targetPath, String basePath, String pathSeparator) {
		// Both paths are made absolute before relativize, which throws IllegalArgumentException
		// when only one of them is absolute. Normalizing drops "." and ".." so the result takes no
		// detours.
		Path target = Paths.get(targetPath).toAbsolutePath().normalize();
		Path base = Paths.get(basePath).toAbsolutePath().normalize();
		List<String> parts = new ArrayList<>();
		// Example: target /a/b/c.txt and base /a/d with "/" give "../b/c.txt". A target equal to
		// the base gives "".
		for (Path part : base.relativize(target)) {
			parts.add(part.toString());
		}
		return String.join(pathSeparator, parts);
	}

	// The part of the file name after its last dot, or an empty string if it has none
	public static String getFileExtensionName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// "x.tar.gz" gives "gz", ".rc" gives "rc", and "name." gives "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	// Paints the icon on an int-backed image, the raster type HashableBufferedImage expects
	public static HashableBufferedImage iconToBufferedImage(Icon icon) {
		// BufferedImage throws IllegalArgumentException if the icon's width or height is zero or
		// less.
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new HashableBufferedImage(image);
	}

	// Returns path.extension if no such file exists yet, else null
	public static File getFreeFileName(String path, String extension) {
		File file = new File(path + "." + extension);
		return file.exists() ? null : file;
	}
}
