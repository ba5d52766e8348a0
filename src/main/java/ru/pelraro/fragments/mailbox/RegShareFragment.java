/*
 * Share screen showing speech text, a rocket image and three share buttons. Its texts, labels,
 * templates and flags come from extras on the host activity's intent, and most of them fall back
 * to a resource string or a fixed template name when the extra is absent. The apps button sends a
 * plain-text ACTION_SEND and logs an analytics event. The mail and SMS buttons open
 * RegShareEmailActivity with a layout, a template and forwarded extras. The up arrow and the done
 * action both report to the host through ShareCallback.
 */
package ru.pelraro.fragments.mailbox;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DummyContext;
import ru.pelraro.fragments.settings.SharingPreference;
import ru.pelraro.mailapp.RegShareEmailActivity;
import ru.pelraro.ui.RequestCode;

public class RegShareFragment extends BaseFragment {

    private TextView speechTextView;

    /**
     * Must be implemented by the host activity, because notifyShareRequested casts the activity to
     * this type.
     */
    public interface ShareCallback {
        void onShare();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and can add the done action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reg_share_fragment, container, false);
        initSpeechText(view);
        initRocketImage(view);
        initPlaceholder(view);
        initShareButtons(view);
        return view;
    }

    private void initShareButtons(View view) {
        ImageView shareApps = (ImageView) view.findViewById(R.id.share_apps_btn);
        ImageView shareSms = (ImageView) view.findViewById(R.id.share_sms_btn);
        ImageView shareMail = (ImageView) view.findViewById(R.id.share_mail_btn);

        // Each button gets its drawable from SharingPreference for its own button type.
        shareApps.setImageDrawable(SharingPreference.getButtonDrawable(getContext(), SharingPreference.ShareButtons.APPS));
        shareSms.setImageDrawable(SharingPreference.getButtonDrawable(getContext(), SharingPreference.ShareButtons.SMS));
        shareMail.setImageDrawable(SharingPreference.getButtonDrawable(getContext(), SharingPreference.ShareButtons.EMAIL));

        shareApps.setOnClickListener(new View.OnClickListener() {
            @Analytics
            @Override
            public void onClick(View view) {
                // The share intent starts before the analytics step, so sharing happens whether or
                // not the event is sent.
                shareApp();
                // a placeholder context marks a detached fragment, for which no event is sent
                ContextWrapper context;
                if (isAdded()) {
                    context = getActivity();
                } else {
                    context = new DummyContext();
                }
                Map<String,String> parameters = new LinkedHashMap<>();
                parameters.put("Type", "Share");
                if (!(context instanceof DummyContext)) {
                    AnalyticsTracker.from(context)
                            .sendEvent("Social_Links_View", parameters);
                }
            }
        });
        shareMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShareChooser(R.layout.reg_share_email_chooser_activity, getEmailTemplate());
            }
        });
        shareSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShareChooser(R.layout.reg_share_sms_chooser_activity, getSmsTemplate());
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The extra defaults to true, so unless the caller passes false, existing items are
        // cleared and replaced by this screen's menu.
        if (hasRightAction()) {
            menu.clear();
            inflater.inflate(R.menu.reg_share, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow and done are handled the same way: both report to the host.
            case android.R.id.home:
                notifyShareRequested();
                break;
            case R.id.toolbar_action_done:
                notifyShareRequested();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Throws ClassCastException if the host activity does not implement ShareCallback.
     */
    private void notifyShareRequested() {
        ((ShareCallback) getActivity()).onShare();
    }

    private void initSpeechText(View view) {
        speechTextView = ((TextView) view.findViewById(R.id.speech_text));
        speechTextView.setText(getSpeechText());
    }

    private void initRocketImage(View view) {
        ImageView imageView = ((ImageView) view.findViewById(R.id.rocket_image));
        imageView.setImageResource(R.drawable.img_signup_share_rocket);
    }

    private void initPlaceholder(View view) {
    }

    private void startShareChooser(int layout, String template) {
        Intent sendEmailIntent = new Intent(getActivity(), RegShareEmailActivity.class);
        // The chooser receives the layout to show and the template name under fixed keys;
        // putShareExtras adds the labels, title and event names.
        sendEmailIntent.putExtra("extra_content_view", layout);
        sendEmailIntent.putExtra("msg_type", template);
        putShareExtras(sendEmailIntent);
        startActivity(sendEmailIntent);
    }

    private Spannable buildSpeechText() {
        String userLogin = getUserLogin();
        SpannableString result = new SpannableString(getString(R.string.ref_share_speech_shown, userLogin));
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.red_light));
        // The span covers characters from 0 to the login's length, so it colours the login only
        // when the formatted string begins with it; for a three-letter login it covers 0 to 3.
        result.setSpan(span, 0, userLogin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    private String getUserLogin() {
        // Expects the application context to be MailApplication and reads the login from its
        // mailbox context's profile.
        return ((MailApplication) getActivity().getApplicationContext()).getMailboxContext().getProfile().getLogin();
    }

    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
        sendIntent.setType("text/plain");
        startActivityForResult(sendIntent, RequestCode.SEND_TO_SHARE);
    }

    private String getShareText() {
        String sharingInfo = getActivity().getIntent().getStringExtra(getString(R.string.extra_sharing_via_apps_info_key));
        // If the extra holds X, the text is X, a space and the share link string; without it the
        // default text built from login, short app name and domain is used.
        return sharingInfo == null ? getDefaultShareText() : String.format("%s %s", sharingInfo, getString(R.string.play_reg_share_link));
    }

    private String getShareTitle() {
        String titleText = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
        // Falls back to the reg_share_title resource when the caller gives no title.
        return titleText == null ? getString(R.string.reg_share_title) : titleText;
    }

    private boolean hasRightAction() {
        return getActivity().getIntent().getBooleanExtra(getString(R.string.extra_has_right_action_key), true);
    }

    private Spannable getSpeechText() {
        String speech = getActivity().getIntent().getStringExtra(getString(R.string.extra_speech_text_key));
        return speech == null ? buildSpeechText() : new SpannableString(speech);
    }

    private String getSmsTemplate() {
        String smsTemplate = getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_sharing_template_key));
        // Defaults to the share_my_address template when the intent names none.
        return  smsTemplate == null ? "share_my_address" : smsTemplate;
    }

    private String getEmailTemplate() {
        String emailTemplate = getActivity().getIntent().getStringExtra(getString(R.string.extra_email_sharing_template_key));
        // Defaults to the invite template when the intent names none.
        return  emailTemplate == null ? "invite" : emailTemplate;
    }

    private String getEmailLabel() {
        // Can return null; putShareExtras forwards the value as it is.
        return getActivity().getIntent().getStringExtra(getString(R.string.extra_email_fragment_label_key));
    }

    private String getSmsLabel() {
        return getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_fragment_label_key));
    }

    private String getEmailSendEvent() {
        return getActivity().getIntent().getStringExtra(getString(R.string.flurry_tell_email_send_key));
    }

    private String getSmsSendEvent() {
        return getActivity().getIntent().getStringExtra(getString(R.string.flurry_tell_sms_send_key));
    }

    /**
     * Forwards the caller's labels and event names unchanged, even when they are null, plus the
     * title with its resource fallback.
     */
    private void putShareExtras(Intent intent) {
        intent.putExtra(getString(R.string.extra_email_fragment_label_key), getEmailLabel());
        intent.putExtra(getString(R.string.extra_sms_fragment_label_key), getSmsLabel());
        intent.putExtra(getString(R.string.extra_title_key), getShareTitle());
        intent.putExtra(getString(R.string.flurry_tell_email_send_key), getEmailSendEvent());
        intent.putExtra(getString(R.string.flurry_tell_sms_send_key), getSmsSendEvent());
    }

    private String getDefaultShareText() {
        // The login, short app name and domain fill the share text resource, and a newline and the
        // share link follow it.
        return getString(R.string.ref_share_text,
            getUserLogin(),
            getString(R.string.app_name_short),
            getString(R.string.main_domain)) + "\n" + getString(R.string.play_reg_share_link);
    }
}
