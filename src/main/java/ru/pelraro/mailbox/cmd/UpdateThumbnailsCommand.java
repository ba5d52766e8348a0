package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.filepicker.LoadThumbnailsCommand;
import ru.pelraro.mailbox.content.ThumbnailsRange;

/**
 * Checks the thumbnails in view; the result is the positions whose files have been deleted.
 */
public class UpdateThumbnailsCommand extends AsyncCommand<ThumbnailsRange, List<Integer>> {

	public UpdateThumbnailsCommand(ThumbnailsRange range) {
		super(range);
	}

	@Override
	protected List<Integer> onExecute(CommandContext context) {
		List<Integer> deleted = new ArrayList<>();
		for (int position = getParams().getFirst(); position <= getParams().getLast(); position++) {
			if (LoadThumbnailsCommand.removeIfDeleted(position)) {
				deleted.add(position);
			}
		}
		return deleted;
	}
}
