/*
 * Checks that one PendingAccessChecker, run again after each change, refuses with the expected
 * AccessibilityException reason until every condition is met. The DataManager is a dynamic proxy
 * that answers only isInitialized, getPinStorage and getFolder, from this test's fields. Changing
 * mInitialized and mPinRequired between runs therefore changes what the same checker sees. The
 * expected refusals come in the order data manager, PIN, authorization, folder, which is the
 * reverse of the order the checks were added.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PendingAccessCheckerTest {

    /**
     * Read by the proxy on each call, so a change takes effect at the next executeChecks.
     */
    private boolean mInitialized;
    private boolean mPinRequired = true;
    /**
     * Id 100 matches the folder check added below; the test marks this folder access-restricted.
     */
    private final MailBoxFolder mFolder = new MailBoxFolder("Private", 100);

    @Test
    public void checksRefuseInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mFolder.setAccessRestricted(true);
        BaseMailboxContext context = new BaseMailboxContext(new MailboxProfile("me@example.com", null));
        DataManager dataManager = (DataManager) Proxy.newProxyInstance(DataManager.class.getClassLoader(),
                new Class<?>[]{DataManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Dispatches on the method name alone; any other DataManager method
                        // throws, so a check that calls one fails the test by name.
                        switch (method.getName()) {
                            case "isInitialized":
                                return mInitialized;
                            case "getPinStorage":
                                return new PinStorage() {
                                    @Override
                                    public boolean isPinRequired() {
                                        return mPinRequired;
                                    }
                                };
                            case "getFolder":
                                return mFolder;
                            default:
                                throw new UnsupportedOperationException(method.getName());
                        }
                    }
                });
        PendingAccessChecker checker = new PendingAccessChecker(app, context, dataManager, new AccessCallBackHolder(null, null))
                .addPendingFolderAccessCheck(100L)
                .addPendingAuthorizedAccessCheck()
                .addPendingPinAccessCheck()
                .addPendingDataManagerAccessCheck();

        assertRefused(checker, AccessibilityException.Reason.DATA_MANAGER);
        mInitialized = true;
        assertRefused(checker, AccessibilityException.Reason.PIN);
        mPinRequired = false;
        assertRefused(checker, AccessibilityException.Reason.AUTHORIZATION);
        // Adding an account with the profile's login to AccountManager is what clears the
        // authorization refusal.
        AccountManager.get(app).addAccountExplicitly(new Account("me@example.com", "com.my.mail"), "secret", null);
        assertRefused(checker, AccessibilityException.Reason.FOLDER);
        // A folder login with an empty password is still refused; with "secret" every check passes
        // and executeChecks returns normally.
        context.setFolderLogin(new FolderLogin(100, ""));
        assertRefused(checker, AccessibilityException.Reason.FOLDER);
        context.setFolderLogin(new FolderLogin(100, "secret"));
        checker.executeChecks();

        // Setting this user-data pair on the same account makes authorization fail again, even
        // though the folder login is still in place.
        AccountManager.get(app).setUserData(new Account("me@example.com", "com.my.mail"), "key_unauthorized", "value_unauthorized");
        assertRefused(checker, AccessibilityException.Reason.AUTHORIZATION);
    }

    /**
     * Fails if executeChecks returns normally, or if the exception's reason differs from the
     * expected one.
     */
    private static void assertRefused(PendingAccessChecker checker, AccessibilityException.Reason reason) {
        try {
            checker.executeChecks();
            fail("not refused, expected " + reason);
        } catch (AccessibilityException e) {
            assertEquals(reason, e.getReason());
        }
    }
}
