/*
 * Checks when ReloadFoldersStrategy asks for a reload: an empty list and a list missing the first
 * system folder each get true. Then, with the complete system list, calls 1 to 19 get false, the
 * 20th gets true and the 21st false again.
 */
package ru.pelraro.mailbox.content.impl;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReloadFoldersStrategyTest {

	/**
	 * One folder per id in MailBoxFolder.SYSTEM_FOLDERS, named "folder" plus the id; removing
	 * entry 0 makes the list invalid.
	 */
	private static List<MailBoxFolder> systemFolders() {
		List<MailBoxFolder> folders = new ArrayList<>();
		for (long id : MailBoxFolder.SYSTEM_FOLDERS) {
			folders.add(new MailBoxFolder("folder" + id, id));
		}
		return folders;
	}

	@Test
	public void reloadsOnEmptyOrInvalidListAndEveryTwentiethCallAfter() {
		ReloadFoldersStrategy strategy = new ReloadFoldersStrategy();
		assertTrue(strategy.needReloadFolders(Collections.<MailBoxFolder>emptyList()));
		List<MailBoxFolder> invalid = systemFolders();
		invalid.remove(0);
		assertTrue(strategy.needReloadFolders(invalid));
		List<MailBoxFolder> valid = systemFolders();
		for (int call = 1; call < 20; call++) {
			assertFalse("call " + call, strategy.needReloadFolders(valid));
		}
		assertTrue(strategy.needReloadFolders(valid));
		assertFalse(strategy.needReloadFolders(valid));
	}
}
