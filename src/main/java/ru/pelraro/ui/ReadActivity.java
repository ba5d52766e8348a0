/*
 * onCreate builds the messages adapter, whose kind the intent action chooses, then a pager whose
 * pages are the adapter's message and thread rows, then finds or adds the accessor fragment and
 * subscribes it. Each change of the adapter refreshes the pager and, until the opened message is
 * found, moves the pager onto it. The mails adapter provider, built on first request, ties the
 * adapter to the accessor's data source, so it must not be asked for before onCreate has set both.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AdapterProvider;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailMessagesListAdapter;
import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.fragments.mailbox.AbstractMailHeadersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ReadCommonMailsAccessorFragment;
import ru.pelraro.fragments.mailbox.ReadRegularMailsAccessorFragment;
import ru.pelraro.fragments.mailbox.ReadThreadMailsAccessorFragment;
import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.fragments.mailbox.ThreadMailHeaderInfo;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.MailDataSource;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The reader: the opened message, and the messages of its folder, thread or search to page to. A
 * headless accessor fragment keeps the list of the messages current in this activity's adapter;
 * paging to the last one asks for more.
 */
public class ReadActivity extends BaseMailActivity implements MailDataSource {
	private static final String TAG_ACCESSOR = "accessor";

	private final AdaptersManager mAdaptersManager = new AdaptersManager();
	private AbstractMailHeadersFragment<?, ?> mAccessor;
	private BaseMailMessagesAdapter<?, ?> mMessagesAdapter;
	private AdapterProvider<BaseMailMessagesAdapter<?, ?>> mProvider;
	private MailViewFragment.HeaderInfo<?> mOpened;
	private ViewPager mPager;
	/**
	 * Set once the pager has been moved onto the opened message; later changes leave the page
	 * alone.
	 */
	private boolean mPositioned;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// The opened message's header info is required: createAccessor and onMessagesChanged both
		// read it.
		mOpened = getIntent().getParcelableExtra(MailViewFragment.EXTRA_HEADER_INFO);
		mMessagesAdapter = createMessagesAdapter();
		// Only a full change and insertions refresh the pager; other range events reach the
		// default no-op methods.
		mMessagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				onMessagesChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				onMessagesChanged();
			}
		});
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new MessagesPagerAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Reaching the last page asks the accessor for more: with 20 pages, selecting
				// index 19 calls loadMore.
				if (position == mPager.getAdapter().getCount() - 1) {
					mAccessor.getDataSource().loadMore();
				}
			}
		});
		// After recreation the fragment manager has restored the accessor, so it is found by tag
		// instead of being added twice.
		mAccessor = (AbstractMailHeadersFragment<?, ?>) getSupportFragmentManager().findFragmentByTag(TAG_ACCESSOR);
		if (mAccessor == null) {
			mAccessor = createAccessor(mOpened);
			// commitNow adds the fragment synchronously, before subscribe runs.
			getSupportFragmentManager().beginTransaction().add(mAccessor, TAG_ACCESSOR).commitNow();
		}
		mAccessor.subscribe();
	}

	protected AbstractMailHeadersFragment<?, ?> createAccessor(MailViewFragment.HeaderInfo<?> opened) {
		// A message opened from a thread pages through that thread; otherwise the folder's list is
		// used, common or regular as the intent action says.
		if (opened instanceof ThreadMailHeaderInfo) {
			return ReadThreadMailsAccessorFragment.newInstance(((ThreadMailHeaderInfo<?>) opened).getThreadId());
		}
		return isCommonList() ? ReadCommonMailsAccessorFragment.newInstance(opened.getFolderId())
				: ReadRegularMailsAccessorFragment.newInstance(opened.getFolderId());
	}

	protected BaseMailMessagesAdapter<?, ?> createMessagesAdapter() {
		return isCommonList() ? new MailMessagesListAdapter(this, new MailDataNotifier(this), null)
				: new MessagesAdapter(this, new MailDataNotifier(this));
	}

	private boolean isCommonList() {
		// The common list is chosen when the intent action equals the action_read_common_message
		// string.
		return getString(R.string.action_read_common_message).equals(getIntent().getAction());
	}

	public AdaptersManager getAdaptersManager() {
		return mAdaptersManager;
	}

	/** The rows that open as a message: messages, and threads by their last message. */
	private List<MailListItem<?>> getPages() {
		List<MailListItem<?>> pages = new ArrayList<>();
		for (MailListItem<?> item : mMessagesAdapter.getItems()) {
			// Other row kinds are skipped, so page indexes count only messages and threads.
			if (item instanceof MailMessage || item instanceof MailThreadRepresentation) {
				pages.add(item);
			}
		}
		return pages;
	}

	/** The list came: the reader stays on the opened message. */
	private void onMessagesChanged() {
		// Notified first so the pager's count matches the new list before setCurrentItem.
		mPager.getAdapter().notifyDataSetChanged();
		if (!mPositioned) {
			List<MailListItem<?>> pages = getPages();
			// The loop does not stop at a match, so if the id appears twice the later page wins.
			for (int i = 0; i < pages.size(); i++) {
				if (toHeaderInfo(pages.get(i)).getMailMessageId().equals(mOpened.getMailMessageId())) {
					mPager.setCurrentItem(i, false);
					mPositioned = true;
				}
			}
		}
	}

	private static MailViewFragment.HeaderInfo<?> toHeaderInfo(MailListItem<?> item) {
		// Anything not a MailMessage is cast to a thread; getPages yields only these two kinds.
		return item instanceof MailMessage ? new MailViewFragment.MailMessageHeaderInfo((MailMessage) item)
				: new ThreadHeaderInfo((MailThreadRepresentation) item);
	}

	public class AdaptersManager {
		public AdapterProvider<BaseMailMessagesAdapter<?, ?>> getMailsAdapterProvider() {
			// Built on the first call and kept; it needs mAccessor and mMessagesAdapter, both set
			// in onCreate.
			if (mProvider == null) {
				mProvider = new AdapterProvider<BaseMailMessagesAdapter<?, ?>>(ReadActivity.this, new BannersAdapterWrapper(mMessagesAdapter),
						mAccessor.getDataSource(), mMessagesAdapter);
			}
			return mProvider;
		}
	}

	/** One page a message; until the list comes, the opened message alone. */
	private class MessagesPagerAdapter extends FragmentStatePagerAdapter {
		MessagesPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			List<MailListItem<?>> pages = getPages();
			// position is ignored while pages is empty, so the single page is the opened message.
			return MailViewFragment.newInstance(pages.isEmpty() ? mOpened : toHeaderInfo(pages.get(position)));
		}

		@Override
		public int getCount() {
			return Math.max(1, getPages().size());
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page fragment on each
			// notifyDataSetChanged, so pages follow the new list order.
			return PagerAdapter.POSITION_NONE;
		}
	}
}
