package ru.pelraro.appwall;

import android.content.Context;

import com.my.target.nativeads.NativeAppwallAd;

import java.util.List;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;

/**
 * Reads the app wall's sections, the banners the ad has loaded; null when it has none.
 */
public class LoadAppwallSectionsCommand extends AsyncCommand<NativeAppwallAd, List<?>> {

    public LoadAppwallSectionsCommand(Context context, NativeAppwallAd ad) {
        super(ad);
    }

    @Override
    protected List<?> onExecute(CommandContext context) {
        List<?> banners = getParams().getBanners();
        return banners == null || banners.isEmpty() ? null : banners;
    }
}
