package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * Acts on the chosen items of a mail list.
 */
public interface EditModeController {
	void moveToBin(List<MailListItem<?>> items);

	void mark(MarkOperation operation, List<MailListItem<?>> items);
}
