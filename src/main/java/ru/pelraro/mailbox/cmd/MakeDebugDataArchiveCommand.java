/*
 * Writes a zip to the app's cache file. First comes info.txt, with one key=value line per context
 * detail. Then come the regular files directly inside the databases and shared_prefs directories
 * of the app's data directory. On an IO failure the partly written archive is deleted before the
 * error is returned.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.pelraro.AppDirectories;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.ErrorReportUtils;
import ru.pelraro.utils.FileUtils;

/**
 * Packs the debug data into the app's cache file, a zip: info.txt (the app, system and network),
 * the databases and the settings. The result is OK with the archive, or ERROR with the failure.
 */
public class MakeDebugDataArchiveCommand extends AsyncCommand<Context, CommandStatus<?>> {
	private static final String[] DIRECTORIES = {"databases", "shared_prefs"};

	public MakeDebugDataArchiveCommand(Context context) {
		super(context);
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		File archive = AppDirectories.from(getParams()).getCacheFile();
		File dataDir = getParams().getFilesDir().getParentFile();
		// Creates the cache file's directory, since FileOutputStream fails when it is missing.
		archive.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			StringBuilder info = new StringBuilder();
			for (Map.Entry<String, String> detail : ErrorReportUtils.contextDetails(getParams()).entrySet()) {
				info.append(detail.getKey()).append('=').append(detail.getValue()).append('\n');
			}
			zip.putNextEntry(new ZipEntry("info.txt"));
			zip.write(info.toString().getBytes("UTF-8"));
			for (String name : DIRECTORIES) {
				File[] files = new File(dataDir, name).listFiles();
				// listFiles gives null for a missing or unreadable directory, which then adds no
				// entries; subdirectories are skipped, not entered.
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].isFile()) {
						zip.putNextEntry(new ZipEntry(name + "/" + files[i].getName()));
						try (InputStream in = new FileInputStream(files[i])) {
							FileUtils.copy(in, zip);
						}
					}
				}
			}
			return new CommandStatus.OK<>(archive);
		} catch (IOException e) {
			archive.delete();
			return new CommandStatus.ERROR<>(e);
		}
	}
}
