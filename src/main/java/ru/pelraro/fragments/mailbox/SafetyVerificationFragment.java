/*
 * Registration fragment that, after the parent has set up its view, starts safety verification
 * through SafetyComponent when the app configuration enables it. Otherwise it behaves like the
 * registration fragment it extends.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import ru.pelraro.AppComponent;
import ru.pelraro.SafetyComponent;
import ru.pelraro.registration.ui.RegistrationMailRuFragment;

public class SafetyVerificationFragment extends RegistrationMailRuFragment {
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The configuration flag is checked each time a view is created, so a re-created view can
        // start verification again.
        if (AppComponent.from(getContext()).getConfiguration().isSafetyVerificationEnabled()) {
            showSafetyVerification();
        }
    }

    private void showSafetyVerification() {
        SafetyComponent.from(getContext())
                .startVerification(getContext());
    }
}
