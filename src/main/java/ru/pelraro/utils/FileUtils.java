package ru.pelraro.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams into files.
 */
public final class FileUtils {

	private FileUtils() {
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}

	/** Writes the stream, then closed, into the file (its directory made): whole or, on failure, not at all. */
	public static File copy(InputStream in, File to) throws IOException {
		File part = new File(to.getPath() + ".part");
		try (InputStream input = in) {
			File dir = to.getAbsoluteFile().getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			try (OutputStream out = new FileOutputStream(part)) {
				copy(input, out);
			}
			if (!part.renameTo(to)) {
				throw new IOException("Cannot write " + to);
			}
			return to;
		} finally {
			part.delete();
		}
	}
}
