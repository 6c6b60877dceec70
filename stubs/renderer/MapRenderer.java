/*
 * Stand-in for the native map renderer, which is not rebuilt here. It takes a style file and the
 * map databases to draw from, and keeps which ones it holds; it draws nothing.
 */
package renderer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class MapRenderer {

	private File styleFile;
	private final Set<File> maps = new LinkedHashSet<>();

	public synchronized void initialize(File styleFile) throws IOException {
		if (!styleFile.isFile() || !styleFile.canRead())
			throw new IOException("Cannot read style " + styleFile);
		this.styleFile = styleFile;
	}

	public synchronized boolean isInitialized() {
		return styleFile != null;
	}

	public synchronized void addMap(File mapDatabase) throws IOException {
		if (!isInitialized())
			throw new IllegalStateException("Renderer is not initialized");
		if (!mapDatabase.isFile())
			throw new IOException("No map database " + mapDatabase);
		maps.add(mapDatabase);
	}

	public synchronized void removeMap(File mapDatabase) {
		maps.remove(mapDatabase);
	}

	public synchronized Set<File> getMaps() {
		return new LinkedHashSet<>(maps);
	}
}
