package ru.pelraro.fragments.mailbox.newmail.filepicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;

/**
 * Lists a page of the source's thumbnails from a position on. What is shown at each position is
 * remembered (a load from 0 starts anew), so that UpdateThumbnailsCommand can tell deleted files.
 */
public class LoadThumbnailsCommand extends AsyncCommand<Integer, ArrayList<ThumbnailViewModel>> {
	private static final int PAGE_SIZE = 60;
	private static final Map<Integer, String> sShown = new ConcurrentHashMap<>();
	private final ThumbnailSource mSource;

	public LoadThumbnailsCommand(Integer position, ThumbnailSource source) {
		super(position);
		mSource = source;
	}

	@Override
	protected ArrayList<ThumbnailViewModel> onExecute(CommandContext context) {
		int position = getParams();
		if (position == 0) {
			sShown.clear();
		}
		ArrayList<ThumbnailViewModel> page = new ArrayList<>();
		List<String> paths = mSource.getPaths(position, PAGE_SIZE);
		for (int i = 0; i < paths.size(); i++) {
			sShown.put(position + i, paths.get(i));
			page.add(new ThumbnailViewModel(paths.get(i), position + i));
		}
		return page;
	}

	/** Whether the file shown at the position is gone; it is then forgotten. */
	public static boolean removeIfDeleted(int position) {
		String path = sShown.get(position);
		return path != null && !new File(path).exists() && sShown.remove(position) != null;
	}
}
