/*
 * Covers the file operations of CommonDataManager: loading attachments with progress, refreshing
 * attachment links, saving to the cloud until its quota, moving and deleting files with thumbnail
 * updates, image size estimates, money transfer attachments with cancellation through a scheduled
 * job, saving web images, adding a script to a message and packing the debug archive. Each call's
 * outcome comes back through Answer, which records the invoked listener method and its arguments.
 * Side effects are checked on the server's demo data, the file system or the job scheduler.
 */
package ru.pelraro.mailbox.content.impl;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import mailserver.AttachMethods;
import ru.pelraro.Answer;
import ru.pelraro.ServerRule;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.ThumbnailsRange;
import ru.pelraro.sync.SyncCancelledTransactionsJob;

import static mailserver.MailServer.DEMO_LOGIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attachments, money transfers and the other file jobs through the application's data manager.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	@Rule
	public final ServerRule rule = new ServerRule();
	private final AccessCallBackHolder mHolder = new AccessCallBackHolder(null, null);
	private CommonDataManager mDm;

	@Before
	public void setUp() throws Exception {
		// Granted up front so that calls writing files are not refused for lack of the permission.
		shadowOf(rule.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mDm = CommonDataManager.from(rule.app);
		// Waits for the start to select an account, because the calls pass the demo login.
		Answer.until(() -> mDm.getActiveLogin() != null);
	}

	@Test
	public void attachmentIsLoadedWithProgressAndAGoneOneReported() throws Exception {
		AttachMethods.Attachment at = rule.server.attaches.addAttach(rule.demo.messages.get("1"), "plan.txt", "text/plain", "nine".getBytes(), false);
		Answer<ProgressListener> progress = new Answer<>(ProgressListener.class);
		// loadAttaches returns a map from attachment URL to the downloaded file, which is read
		// back and compared byte for byte.
		Map<?, ?> files = Answer.of(DataManager.LoadAttachListener.class, a -> mDm.loadAttaches(mHolder, attach(at.url), DEMO_LOGIN, "0", "1", progress.listener, a)).arg(0);
		assertArrayEquals(at.data, Files.readAllBytes(((File) files.get(at.url)).toPath()));
		// Progress is polled rather than asserted at once, because its two calls may arrive after
		// the success callback.
		Answer.until(() -> progress.calls == 2);
		// A URL the server does not know is reported through onErrorNotFound.
		assertEquals("onErrorNotFound", Answer.of(DataManager.LoadAttachListener.class,
				a -> mDm.loadAttaches(mHolder, attach("attach/404"), DEMO_LOGIN, "0", "1", progress.listener, a)).method);
	}

	@Test
	public void linksAreRefreshedAndAttachmentsSavedToTheCloudTillItIsFull() throws Exception {
		AttachMethods.Attachment link = rule.server.attaches.addAttach(rule.demo.messages.get("1"), "video.mp4", "video/mp4", new byte[]{1}, true);
		MailMessageContent content = new MailMessageContent("1", DEMO_LOGIN);
		content.setAttachLinkGroupId("g1");
		List<AttachLink> links = Answer.of(DataManager.RefreshAttachLinksListener.class, a -> mDm.refreshAttachLinks(mHolder, content, a)).arg(0);
		assertEquals(link.url, links.get(0).getUrl());

		// An attachment exactly CLOUD_QUOTA bytes long is saved first, so the following save of
		// the one-byte link is refused with onCloudIsFull.
		AttachMethods.Attachment big = rule.server.attaches.addAttach(rule.demo.messages.get("4"), "big.bin", null, new byte[(int) AttachMethods.CLOUD_QUOTA], false);
		Answer<DataManager.SaveAttachToCloudListener> saved = Answer.of(DataManager.SaveAttachToCloudListener.class, a -> mDm.saveAttachmentToCloud(mHolder, a, attach(big.url)));
		assertEquals(Arrays.asList("onSuccess", Collections.singletonList("big.bin")), Arrays.asList(saved.method, saved.args[0]));
		assertEquals("onCloudIsFull", Answer.of(DataManager.SaveAttachToCloudListener.class, a -> mDm.saveAttachmentToCloud(mHolder, a, attach(link.url))).method);
	}

	@Test
	public void filesAreMovedDeletedAndTheirThumbnailsFollowed() throws Exception {
		File dir = Files.createTempDirectory("attach").toFile(), a = new File(dir, "a.jpg"), b = new File(dir, "b.jpg"), c = new File(dir, "c.jpg");
		Files.write(a.toPath(), new byte[]{1});
		Files.write(b.toPath(), new byte[]{2});
		List<ThumbnailViewModel> shown = Answer.of(DataManager.LoadThumbnailsListener.class,
				x -> mDm.loadThumbnails(0, (offset, count) -> Arrays.asList(a.getPath(), b.getPath()).subList(offset, 2), x)).arg(0);
		assertEquals(b.getPath(), shown.get(1).getPath());
		// moveAttach reports the target file as its first argument.
		assertEquals(c, Answer.of(DataManager.MoveAttachListener.class, x -> mDm.moveAttach(b, c, x)).args[0]);
		mDm.deleteFile(a);
		// deleteFile works asynchronously, so the removal is polled.
		Answer.until(() -> !a.exists());
		// After the move and the deletion, the update reports both positions 0 and 1.
		assertEquals(Arrays.asList(0, 1), Answer.of(DataManager.UpdateThumbnailsListener.class, x -> mDm.updateThumbnails(new ThumbnailsRange(0, 1), x)).args[0]);
	}

	@Test
	public void imageSizesAreWorkedOutPerScale() throws Exception {
		File image = File.createTempFile("photo", ".png");
		// A 3200 by 1600 image is written as PNG; the entry sizes below are given to the entries,
		// not measured from the file.
		ImageIO.write(new BufferedImage(3200, 1600, BufferedImage.TYPE_INT_RGB), "png", image);
		ArrayList<MailAttacheEntry> entries = new ArrayList<>(Arrays.asList(new MailAttacheEntry(image.getPath(), "photo.png", 1000, "image/png"),
				new MailAttacheEntry(image.getPath(), "notes.txt", 50, "text/plain")));
		CalcImageAttachSizes.AttachScalesData data = Answer.of(DataManager.ImageAttachSizesListener.class, a -> mDm.calculateImageAttachSizes(entries, a)).arg(0);
		// ORIGINAL is 1000, not 1050, so the 50-byte text entry is not counted; SMALL must come
		// out as 62 for this image.
		assertEquals(Arrays.asList(62L, 1000L), Arrays.asList(data.getSize(CalcImageAttachSizes.Scale.SMALL), data.getSize(CalcImageAttachSizes.Scale.ORIGINAL)));
	}

	@Test
	public void moneyTransferIsStoredRefreshedAndCancelled() throws Exception {
		// Both transfers carry 7, the value that states() passes to selectAttachMoney.
		mDm.persistAttachMoney(new AttachMoney("t1", 7, 500, "RUB"), DEMO_LOGIN);
		mDm.persistAttachMoney(new AttachMoney("t2", 7, 100, "RUB"), DEMO_LOGIN);
		// Only t2 is marked completed on the server, so t1 stays active after the refresh.
		rule.server.attaches.setMoney(rule.demo.messages.get("1"), "t2", "COMPLETED");
		// Persisting takes no listener, so the stored rows are polled.
		Answer.until(() -> states().size() == 2);
		mDm.refreshMoneyAttaches(DEMO_LOGIN, "1");
		Answer.until(() -> states().equals(Arrays.asList(AttachMoney.State.ACTIVE, AttachMoney.State.COMPLETED)));

		// Cancelling marks the row TO_CANCEL locally and schedules exactly one pending job.
		Answer.of(CommandCompleteListener.class, a -> mDm.cancelMoneyTransaction("t1", a.listener));
		assertEquals(AttachMoney.State.TO_CANCEL, states().get(0));
		assertEquals(1, ((JobScheduler) rule.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
		// Running the job directly sends t1's cancellation: the server lists it under
		// cancelledMoney and the local row becomes CANCELLED.
		assertTrue(new SyncCancelledTransactionsJob().run(rule.app));
		assertEquals(Arrays.asList("[\"t1\"]", AttachMoney.State.CANCELLED), Arrays.asList(rule.demo.profile.get("cancelledMoney").toString(), states().get(0)));
	}

	@Test
	public void webImageIsSavedScriptAppendedAndDebugDataPacked() throws Exception {
		File image = File.createTempFile("web", ".png"), saved = new File(image.getParent(), "saved.png");
		Files.write(image.toPath(), new byte[]{7, 7});
		// Copies from a file URI to the chosen path and reports the target file.
		assertEquals(saved, Answer.of(DataManager.SaveWebViewImageListener.class, a -> mDm.saveWebViewImage(image.toURI().toString(), DEMO_LOGIN, saved.getPath(), a)).args[0]);
		assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(saved.toPath()));
		// A URI with a suffix that names no file ends in onError.
		assertEquals("onError", Answer.of(DataManager.SaveWebViewImageListener.class,
				a -> mDm.saveWebViewImage(image.toURI() + "404", DEMO_LOGIN, saved.getPath(), a)).method);
		// The script is inserted just before the closing body tag.
		assertTrue(Answer.of(DataManager.AppendScriptToMessageListener.class, a -> mDm.appendScriptToMessage("<html><body>Hi</body></html>", a)).<String>arg(0)
				.matches("<html><body>Hi<script>.*</script></body></html>"));
		// The archive must hold info.txt and at least one entry under databases/.
		try (ZipFile zip = new ZipFile(Answer.of(DataManager.MakeDebugDataListener.class, a -> mDm.makeDebugDataZipArchive(a)).<File>arg(0))) {
			assertNotNull(zip.getEntry("info.txt"));
			assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("databases/")));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> attach(String url) {
		// The unchecked cast lets one single-element list serve call sites that expect different
		// element types.
		return Collections.singletonList((T) new Attach("0", "file", url, 1, null));
	}

	private List<AttachMoney.State> states() throws Exception {
		List<AttachMoney.State> states = new ArrayList<>();
		// States come back in the order selectAttachMoney lists them, and the test takes the first
		// one to be t1.
		for (AttachMoney money : Answer.of(DataManager.SelectAttachMoneyListener.class, a -> mDm.selectAttachMoney(7, a)).<List<AttachMoney>>arg(0)) {
			states.add(money.getState());
		}
		return states;
	}
}
