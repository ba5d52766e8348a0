/*
 * Screen for creating a mail filter: the user collects sender addresses in a recipient-style
 * field, picks a target folder through a dialog, toggles two options and saves from the toolbar.
 * Edits to the address field and a folder result call invalidateMenu, so onPrepareOptionsMenu
 * re-evaluates whether save is enabled; the stricter isValid check runs only when save is tapped.
 * Validation fills fromEmails, which buildParameters then reads, so createFilter has to follow a
 * successful isValid. The folder id, folder name and addresses are carried through saved state,
 * and a FILTER_ADDED_SUCCESS result from the progress dialog closes the activity.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.CreateFilterProgress;
import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.fragments.ContactsSource;
import ru.pelraro.fragments.ContactsSourceProvider;
import ru.pelraro.fragments.adapter.ContactsAdapterFactory;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.LetterViewCallback;
import ru.pelraro.fragments.mailbox.newmail.RecipientItem;
import ru.pelraro.mailbox.addressbook.ContactsAdapter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.view.letterview.EditableLetterView;

public class NewFilterFragment extends BaseMailFragment {
    private CompoundLetterView fromView;
    private CheckBox markAsReadBox;
    private CheckBox applyToInboxBox;
    private TextView folderView;
    private ContactsSource contactsSource;
    /**
     * Sender list handed to the filter; addFromEmails and each successful validateEmails replace
     * it with a new list, so it reflects the field only as of the last validation.
     */
    private List<String> fromEmails;
    /**
     * -1 means no folder chosen yet; isValid refuses to save while it stays -1, and a folder
     * result without the id extra sets it back to -1.
     */
    private long folderId = -1;

    /**
     * Opens the address book; the chosen contact comes back through onResult under ADD_ADDRESS.
     */
    private final CompoundLetterView.AddressBookListener addressAddListener = new CompoundLetterView.AddressBookListener() {
        @Override
        public void onAddressBookClicked() {
            Intent intent = new Intent(getActivity(), AddressBookActivity.class);
            startActivityForResult(intent, RequestCode.ADD_ADDRESS);
        }
    };
    private final View.OnClickListener moveToFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The account comes from the arguments set in newInstance; the picked folder comes
            // back through onResult under MOVE_TO_FOLDER.
            FolderSelectDialog dialog = FoldersDialog.newInstance(getArguments().getString("account_name"), R.string.action_move_to_folder, 0);
            dialog.setTarget(NewFilterFragment.this, RequestCode.MOVE_TO_FOLDER);
            // commitAllowingStateLoss lets the dialog be added even after state was saved, at the
            // cost that such a transaction may not survive recreation.
            getFragmentManager().beginTransaction()
                    .add(dialog, "FOLDER_SELECTION_DIALOG")
                    .commitAllowingStateLoss();
        }
    };
    /**
     * Attached to the surrounding row, so tapping anywhere in the row flips the checkbox.
     */
    private final View.OnClickListener markAsReadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            markAsReadBox.setChecked(!markAsReadBox.isChecked());
        }
    };
    /**
     * Same row-wide toggle for the apply-to-inbox option.
     */
    private final View.OnClickListener applyToInboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            applyToInboxBox.setChecked(!applyToInboxBox.isChecked());
        }
    };
    private final EditableLetterView.OnStateChangedListener fromChangeListener = new EditableLetterView.OnStateChangedListener() {
        @Override
        public void onStateChanged() {
            updateFromHint();
        }
    };
    /**
     * Only afterTextChanged does work: each edit of the typed text makes the menu recompute
     * whether save is enabled.
     */
    private TextWatcher fromTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            invalidateMenu();
        }
    };

    /**
     * Fires when recipients are added or removed, which changes both the save state and whether
     * the hint should show.
     */
    private EditableLetterView.OnLettersChangedListener letterListener = new EditableLetterView.OnLettersChangedListener() {
        @Override
        public void onLettersChanged() {
            invalidateMenu();
            updateFromHint();
        }
    };

    /**
     * isValid may show a toast for a bad address and return false, in which case nothing is
     * created.
     */
    protected void saveFilter(){
        if (isValid()) {
            createFilter();
        }
    }

    /**
     * Below JELLY_BEAN the hint is set or cleared by hand according to the recipient count; newer
     * versions only reset the text when the field has neither recipients nor typed input.
     */
    private void updateFromHint() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (fromView.getRecipientCount() == 0) {
                fromView.getEditText().setHint(getString(R.string.filter_from_hint));
            } else {
                fromView.getEditText().setHint(null);
            }
        } else {
            if (fromView.getRecipientCount() == 0 && TextUtils.isEmpty(fromView.getInputText())) {
                // resetting the text without the view's own watcher brings the hint back
                fromView.getEditText().removeTextChangedListener(fromView.getTextWatcher());
                fromView.getEditText().setText("");
                fromView.getEditText().addTextChangedListener(fromView.getTextWatcher());
            }
        }
    }

    /**
     * address may be null or empty; onCreateView then adds nothing from the arguments.
     */
    public static Fragment newInstance(String account, String[] address) {
        Fragment fragment = new NewFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("account_name", account);
        bundle.putStringArray("from_emails", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The checks short-circuit, so validateEmails, which can toast and which fills fromEmails,
     * runs only once the field has no invalid input and a folder is set.
     */
    private boolean isValid() {
        return !fromView.hasInvalidInput() && folderId != -1 && validateEmails();
    }

    /**
     * Stops at the first address the validator rejects, names it in a toast and leaves fromEmails
     * untouched; for a list whose second entry fails, the toast names that second entry and false
     * is returned.
     */
    private boolean validateEmails(){
        List<String> addresses = fromView.getEmails();
        for (String address : addresses) {
            if(!Authenticator.EMAIL_VALIDATOR.isValid(address)) {
                Toast.makeText(getActivity(), getString(R.string.invalid_email, address), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // Only a fully valid list becomes fromEmails, held in a separate list from the one
        // getEmails returned.
        fromEmails = new ArrayList<>();
        fromEmails.addAll(addresses);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.new_filter, container, false);
        // The host activity must be a BaseMailActivity, since the toolbar is installed as its
        // support action bar.
        BaseMailActivity activity = (BaseMailActivity) getActivity();
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle(getTitleRes());
        fromView = (CompoundLetterView) root.findViewById(R.id.from);
        // No contacts adapter yet; setupContacts attaches one in onResume.
        fromView.setAdapter(null);
        fromView.setAddressBookListener(addressAddListener);
        fromView.setOnLettersChangedListener(letterListener);
        fromView.setOnStateChangedListener(fromChangeListener);
        fromView.setLetterViewCallback(new LetterViewCallback(this));
        root.findViewById(R.id.moveTo).setOnClickListener(moveToFolderListener);
        folderView = (TextView) root.findViewById(R.id.folder);
        markAsReadBox = (CheckBox) root.findViewById(R.id.mark_as_read);
        applyToInboxBox = (CheckBox) root.findViewById(R.id.apply_to_inbox);
        root.findViewById(R.id.mark_as_read_container).setOnClickListener(markAsReadClickListener);
        root.findViewById(R.id.apply_to_messages_container).setOnClickListener(applyToInboxClickListener);

        // Arguments may hold no addresses at all, so null and empty are both skipped. A recreated
        // fragment takes its addresses from the saved state alone, which already holds them.
        String[] emails = getArguments().getStringArray("from_emails");
        if (savedInstanceState == null && emails != null && emails.length > 0) {
            addFromEmails(emails);
        }
        // Runs after the argument addresses, so a recreated fragment gets its folder and addresses
        // back; with no saved state it does nothing.
        restoreState(savedInstanceState);
        return root;
    }

    @StringRes
    protected int getTitleRes() {
        return R.string.add_filter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, then setupContacts rebuilds the suggestion adapter with it.
        contactsSource = ContactsSourceProvider.get(getActivity());
        setupContacts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Refreshes the save item once the views exist.
        invalidateMenu();
    }

    /**
     * Addresses the validator rejects are dropped silently, so both fromEmails and the field hold
     * only the accepted ones.
     */
    private void addFromEmails(String[] emails){
        fromEmails = new ArrayList<>();
        for (String email : emails) {
            if (Authenticator.EMAIL_VALIDATOR.isValid(email)) {
                fromEmails.add(email);
                fromView.addRecipient(new RecipientItem(email));
            }
        }
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreFolder(savedInstanceState);
            restoreFromEmails(savedInstanceState);
        }
    }

    private void restoreFolder(Bundle savedInstanceState) {
        // onSaveInstanceState always writes this key, so -1 survives recreation when no folder was
        // chosen.
        folderId = savedInstanceState.getLong("folder_id");
        // The name is looked up again from the id; if the lookup gives null, the display text
        // saved in onSaveInstanceState is used instead.
        String folder = MailBoxFolder.getName(getActivity(), folderId);
        folderView.setText(folder != null ? folder : savedInstanceState.getString("folder_name"));
    }

    private void restoreFromEmails(Bundle savedInstanceState) {
        // These are the addresses shown in the field at save time, added back without
        // revalidation.
        ArrayList<String> emails = savedInstanceState.getStringArrayList("from_emails");
        for (String email : emails) {
            fromView.addRecipient(new RecipientItem(email));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("folder_id", folderId);
        // The visible folder text is stored as the fallback name for restoreFolder.
        outState.putString("folder_name", folderView.getText().toString());
        outState.putStringArrayList("from_emails", fromView.getEmails());
    }

    @Override
    public void onResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled dialog leaves the current folder and
        // addresses as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == RequestCode.MOVE_TO_FOLDER) {
                    // A result without the id extra yields -1, which keeps save invalid.
                    folderId = data.getLongExtra("folder_id", -1);
                    folderView.setText(data.getStringExtra("folder_name"));
                    invalidateMenu();
                } else if (requestCode == RequestCode.ADD_ADDRESS) {
                    String address = data.getStringExtra("contact_email");
                    // An empty or missing contact email adds nothing.
                    if (!TextUtils.isEmpty(address)) {
                        fromView.addRecipient(new RecipientItem(address));
                    }
                }
            }
            // Checked outside the data null test, so a successful filter creation closes the
            // activity even when no intent is returned.
            if (requestCode == RequestCode.FILTER_ADDED_SUCCESS) {
                getActivity().finish();
            }
        }
    }

    /**
     * The adapter is seeded with whatever is typed so far, with empty text when the field has no
     * edit text.
     */
    private void setupContacts() {
        String text = "";
        if (fromView.getEditText() != null) {
            text = fromView.getEditText().getText().toString();
        }
        ContactsAdapter adapter = ContactsAdapterFactory.create(getActivity(), contactsSource, text);
        fromView.setAdapter(adapter);
        // Removed before being added because this runs on every resume and after permission
        // results; otherwise the watcher would be attached again each time.
        fromView.getEditText().removeTextChangedListener(fromTextWatcher);
        fromView.getEditText().addTextChangedListener(fromTextWatcher);
        // Asks for a prompt contacts sync so suggestions can fill in.
        CommonDataManager.from(getContext()).requestUrgentSync("com.my.mailbox.contacts");
    }

    protected void invalidateMenu() {
        // Leads to onPrepareOptionsMenu, which recomputes the save item state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_new, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Sets the enabled state only; the full check with toasts happens in saveFilter.
        menu.findItem(R.id.toolbar_action_save_filter).setEnabled(isSaveEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The base class gets the first chance at the item.
        if(super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (itemId) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.toolbar_action_save_filter:
                saveFilter();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Lighter than isValid: a non-empty folder label and at least one address enable the button,
     * even when an address would fail validation or folderId is still -1.
     */
    protected boolean isSaveEnabled() {
        return !TextUtils.isEmpty(folderView.getText()) && fromView.getEmails().size() != 0;
    }

    @Analytics
    protected void createFilter() {
        String account = getArguments().getString("account_name");
        // The dialog receives parameters built from the last validated fromEmails and reports back
        // under FILTER_ADDED_SUCCESS, which onResult turns into finishing the activity.
        ProgressDialogFragment progressDialog = CreateFilterProgress.newInstance(buildParameters(), account);
        progressDialog.setTarget(this, RequestCode.FILTER_ADDED_SUCCESS);
        progressDialog.show(getFragmentManager(), "progress_dialog");
        ContextWrapper context;
        // When the fragment is not added, an AnalyticsAware instance is used instead, and the
        // instanceof check below then skips tracking.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        // LinkedHashMap keeps the parameters in insertion order: Action, MarkAsRead, ApplyToAll.
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("Action", "Add");
        parameters.put("MarkAsRead", String.valueOf(isMarkAsRead()));
        parameters.put("ApplyToAll", String.valueOf(isApplyToInbox()));
        if(!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Filters_Action", parameters);
        }
    }

    protected FilterParameters buildParameters() {
        FilterParameters.Builder builder = new FilterParameters.Builder();
        builder.setFromEmails(fromEmails).setFolderId(folderId).setMarkAsRead(markAsReadBox.isChecked());
        if (applyToInboxBox.isChecked()) {
            // When the option is checked the filter gets the single folder id 0 to apply to;
            // otherwise no apply-to folders are set.
            builder.setApplyToFolderIds(new Long[]{0L});
        }
        return builder.build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rebuilds suggestions once the contacts permission no longer needs requesting, whichever
        // request this result belongs to.
        if (!Permission.READ_CONTACTS.shouldBeRequested(getActivity())) {
            setupContacts();
        }
    }

    /**
     * These accessors let subclasses reuse this screen's views and folder id.
     */
    protected CompoundLetterView getFromView() {
        return fromView;
    }

    protected CheckBox getMarkAsReadBox() {
        return markAsReadBox;
    }

    protected TextView getFolderView() {
        return folderView;
    }

    protected void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    @Keep
    protected boolean isApplyToInbox() {
        return applyToInboxBox.isChecked();
    }

    @Keep
    protected boolean isMarkAsRead() {
        return markAsReadBox.isChecked();
    }
}
