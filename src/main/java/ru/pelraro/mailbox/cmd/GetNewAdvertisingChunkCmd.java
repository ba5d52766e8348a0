/*
 * Produces an AdvertisingChunk for one ad type and location: stored ads are used while the stored
 * ad parameters are fresh, and otherwise the parameters and ads are refreshed from the ad server.
 * The chain runs from the AppsFlyer params to the stored ad parameters, then to either a local
 * select built by AdsCommandVisitor or an RbAdsRequest. A server answer clears stored banners,
 * then queues one merge command per content item and finally an UpdateAdsParametersCommand. Merges
 * that succeed and match the requested type and location collect in pendingContent, which the
 * parameter update turns into the OK result. The setResult override ignores null, so a null status
 * never erases an earlier one.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.AdsLocationParams;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.ClassFilter;
import ru.pelraro.mailbox.cmd.database.ClearAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.ClearBannersContentCommand;
import ru.pelraro.mailbox.cmd.database.CompositeFilter;
import ru.pelraro.mailbox.cmd.database.ContentFilter;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.cmd.database.UpdateAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.cmd.server.AdvertisingChunk;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RbAdsRequest;
import ru.pelraro.mailbox.cmd.server.RbParams;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.impl.ParallaxImagesFilter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GetNewAdvertisingChunkCmd", logLevel = Level.D)
public class GetNewAdvertisingChunkCmd extends CommandGroup {

    private static final Log log = Log.getLog(GetNewAdvertisingChunkCmd.class);
    private static final long ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1);

    private final Context context;
    private final AdvertisingContentInfo contentInfo;
    /**
     * Applied to banner results before they are returned; the constructor adds the single filter
     * that BannersRepositoryVisitor builds for contentInfo.
     */
    private final CompositeFilter<BannersContent> contentFilter = CompositeFilter.create();

    /**
     * Filled by handleMergeComplete and read by handleUpdateParams when the parameter update
     * finishes.
     */
    private List<AdvertisingContent> pendingContent = new ArrayList<>();

    public GetNewAdvertisingChunkCmd(Context context) {
        // Defaults to banners for the folder location.
        this(context, new BannersAdvertisingContentInfo(Advertising.Location.FOLDER));
    }

    public GetNewAdvertisingChunkCmd(Context context, AdvertisingContentInfo contentInfo) {
        this.context = context;
        this.contentInfo = contentInfo;
        this.contentFilter.addFilter(contentInfo.acceptVisitor(new BannersRepositoryVisitor()));
        // Starts the chain; if this command returns null, no branch in onExecuteCommand matches
        // and nothing further is queued.
        addCommand(new GetAppsFlyerParamsCommand(context));
    }

    /**
     * ttl is in seconds and lastRefresh in milliseconds; parameters expire once lastRefresh plus
     * ttl*1000 is strictly before now. Example: ttl 60 and lastRefresh 1_000_000 stay valid up to
     * 1_060_000 ms and count as expired from 1_060_001.
     */
    private boolean isExpired(long ttl, long lastRefresh) {
        return ONE_SECOND_MS * ttl + lastRefresh < System.currentTimeMillis();
    }

    private boolean isParametersExpired(AdvertisingParameters parameters) {
        return isExpired(parameters.getTtl(), parameters.getLastRefresh());
    }

    /**
     * A cancelled child sets CANCELLED but does not stop the dispatch below, so a handler may
     * still set another status afterwards. Branches that need a non-null or OK result do nothing
     * otherwise, which ends the chain at that step.
     */
    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        log.i("Params location: " + contentInfo.getLocation());
        log.i("Params type: " + contentInfo.getType());

        if (command.isCancelled()) {
            log.i("Command is cancelled!");
            setResult(new CommandStatus.CANCELLED<>());
        }

        if (command instanceof GetAppsFlyerParamsCommand && result != null) {
            log.i("cmd is GetAppsFlyerParamsCommand");
            addCommand(new GetAdsParametersCommand(this.context));

        } else if (command instanceof GetAdsParametersCommand) {
            log.i("cmd is GetAdsParametersCommand");
            handleParamsSelected(result);

        } else if (command instanceof SelectAdsContentCommand) {
            log.i("cmd is SelectAdsContentCommand");
            handleSelectComplete(result);
        } else if (command instanceof RbAdsRequest && result != null) {
            log.i("cmd is RbAdsRequest and result != null");
            handleServerResponse(result);

        } else if (command instanceof UpdatePubNativeResultCommand
                && DatabaseCommandUtils.statusOK(result)) {
            log.i("cmd is UpdatePubNativeResultCommand and DatabaseCommandBase.statusOK");
            handleMergeComplete((AsyncDbHandler.CommonResponse) result);
        } else if (command instanceof UpdateAdsParametersCommand) {
            log.i("cmd is UpdateAdsParametersCommand");
            handleUpdateParams((UpdateAdsParametersCommand) command);
        } else if (command instanceof ClearAdsContentCommand) {
            logClearComplete((ClearAdsContentCommand) command);
        }
        return result;
    }

    private void logClearComplete(ClearAdsContentCommand command) {
        log.d("ClearAdsContentCommand database cmd completed Cmd = " + command);
    }

    /**
     * Content whose type or location differs from contentInfo is not collected, so a server chunk
     * can update stored rows without adding them to this command's result.
     */
    private void handleMergeComplete(AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer> response) {
        if (DatabaseCommandUtils.statusOK(response)) {
            log.d("onMergeComplete database status ok");
            AdvertisingContent content = response.getItem();
            if (content != null) {
                if (matchesContentInfo(content)) {
                    log.d("onMergeComplete set result ok");
                    pendingContent.add(content);
                }
            }
        }
    }


    private void handleUpdateParams(UpdateAdsParametersCommand command) {
        // Succeeds only when the update is OK and at least one matching item was merged; otherwise
        // the result is ERROR carrying the update response, even if the update itself succeeded.
        if (DatabaseCommandUtils.statusOK(command.getResult()) && !pendingContent.isEmpty()) {
            log.i("onUpdateAdsParametersCompleted success");
            setResult(new CommandStatus.OK<>(new AdvertisingChunk(
                    filterContent(pendingContent),
                    command.getResult().getItem())));
        } else {
            log.i("onUpdateAdsParametersCompleted failed");
            setResult(new CommandStatus.ERROR<>(command.getResult()));
        }
    }

    /**
     * Only BANNERS results pass through contentFilter, and the raw casts assume every pending item
     * is BannersContent in that case; other types are returned unfiltered.
     */
    private List<AdvertisingContent> filterContent(List<AdvertisingContent> content) {
        return contentInfo.getType() == Advertising.Type.BANNERS ?
                (List) contentFilter.filterCollection((Collection<BannersContent>) (Collection) content) : content;
    }

    private boolean matchesContentInfo(AdvertisingContent<?> content) {
        return content.getType() == contentInfo.getType()
                && content.getLocation() == contentInfo.getLocation();
    }


    /**
     * OK and BANNERS_NOT_FOUND both carry an AdvertisingChunk and take the same storage path, so
     * the parameters are refreshed even when no banners came back. ADS_POST_EXECUTE_ERROR also
     * clears stored ads, and every non-OK status becomes the group result unchanged.
     */
    private <T> void handleServerResponse(T response) {
        if (ServerCommand.statusOK(response)) {
            log.i("RbAdsRequest success executed. Add SelectAdsContentCommand");
            CommandStatus.OK<AdvertisingChunk> ok =
                    (CommandStatus.OK<AdvertisingChunk>) response;
            handleBannersResponse(ok.getData());
        } else if (response instanceof MailCommandStatus.BANNERS_NOT_FOUND) {
            handleBannersResponse((AdvertisingChunk) ((MailCommandStatus.BANNERS_NOT_FOUND) response).getData());
        } else if (response instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR) {
            addCommand(new ClearAdsContentCommand(context));
            setResult(response);
        } else {
            log.i("Server command is not ok");
            setResult(response);
        }
    }

    /**
     * Stored parameters that are missing or expired lead to a server request, and valid ones lead
     * to a local select built by AdsCommandVisitor; a failed parameter read queues nothing.
     */
    private <T> void handleParamsSelected(T result) {
        if (DatabaseCommandUtils.statusOK(result)) {
            AsyncDbHandler.CommonResponse<AdvertisingParameters, Integer> paramsResponse = (AsyncDbHandler.CommonResponse<AdvertisingParameters, Integer>) result;
            final AdvertisingParameters selectedParams = paramsResponse.getItem();
            if (selectedParams != null && !isParametersExpired(selectedParams)) {
                addCommand(contentInfo.acceptVisitor(new AdsCommandVisitor(context)));
            } else {
                requestServerParams();
            }
        }
    }

    /**
     * Content found locally ends with NOT_EXECUTED. An OK read with no item queues nothing
     * further, and a failed read clears stored ads and asks the server instead.
     */
    private <T> void handleSelectComplete(T result) {
        if (DatabaseCommandUtils.statusOK(result)) {
            log.i("onSelectComplete database ok");
            AdvertisingContent content =
                    ((AsyncDbHandler.CommonResponse<AdvertisingContent, Integer>) result).getItem();
            if (content != null) {
                log.i("onSelectComplete setResult not executed");
                setResult(new CommandStatus.NOT_EXECUTED<Void>());
            }
        } else {
            log.i("onSelectComplete database is not ok");
            addCommand(new ClearAdsContentCommand(context));
            requestServerParams();
        }
    }

    private void requestServerParams() {
        // The Facebook Audience Network bidder token is used as the buyer id when building the ad
        // request parameters.
        String buyerUid = com.facebook.ads.BidderTokenProvider.getBidderToken(context);
        final RbParams.Default params = RbParams.Default.fromBuyerUid(context, buyerUid);
        addCommand(new RbAdsRequest(context, params));
    }

    private void handleBannersResponse(AdvertisingChunk response) {
        Collection<AdvertisingContent> advertisingContents = response.getContents();
        // Queued in this order: stored banners are cleared for all four locations first, then the
        // merges run, and the parameter update comes last because it builds the result from what
        // the merges collected.
        addCommand(new ClearBannersContentCommand(context, new ClearBannersContentCommand.Params(
                Advertising.Location.MSG_BODY, Advertising.Location.MESSAGEBELOW,
                Advertising.Location.MESSAGE, Advertising.Location.FOLDER)));

        for (AdvertisingContent content : advertisingContents) {
            addCommand(createUpdateCommand(content));
        }
        addCommand(new UpdateAdsParametersCommand(context, response.getParameters()));
    }

    /**
     * Interstitial is checked before BannersContent; any other content type throws
     * IllegalArgumentException out of the dispatch in onExecuteCommand.
     */
    private UpdatePubNativeResultCommand<?> createUpdateCommand(AdvertisingContent<?> content) {
        UpdatePubNativeResultCommand command;
        if (content instanceof Interstitial) {
            command = new UpdateInterstitials(context, (Interstitial) content);
        } else if (content instanceof BannersContent) {
            command = new UpdateBanners(context, (BannersContent) content);
        } else {
            throw new IllegalArgumentException("unknown type of advertising content " + content);
        }
        return command;
    }

    @Override
    protected void setResult(Object result) {
        if (result != null) {
            super.setResult(result);
        }
    }

    /**
     * Builds the banner filter from the content info: banners get a ParallaxImagesFilter for the
     * list size, and interstitials get a ClassFilter for BannersContent. The remaining visitor
     * arguments are ignored.
     */
    public static class BannersRepositoryVisitor implements AdvertisingContentInfo.Visitor {

        @Override
        public Object visitBanners(Advertising.Location location, Collection tileSizes, Collection excludeTransactionCategories, String transactionIds, Advertising.MailListSize adsSize) {
            return createParallaxImagesFilter(location, tileSizes, excludeTransactionCategories, transactionIds, adsSize);
        }

        @Override
        public Object visitInterstitial(Advertising.Location location) {
            return createClassFilter(location);
        }

        public ContentFilter<BannersContent> createClassFilter(Advertising.Location location) {
            return new ClassFilter<>(BannersContent.class);
        }

        public ContentFilter<BannersContent> createParallaxImagesFilter(Advertising.Location location, Collection<String> tileSizes, Collection<MailItemTransactionCategory> excludeTransactionCategories, String transactionIds, Advertising.MailListSize adsSize) {
            return new ParallaxImagesFilter(adsSize);
        }
    }

    /**
     * Builds the local select from the content info: SelectBannersContent with a
     * ParallaxImagesFilter for banners, or SelectInterstitial for interstitials. Only the location
     * and the list size are used.
     */
    public static class AdsCommandVisitor implements AdvertisingContentInfo.Visitor {

        private final Context context;

        public AdsCommandVisitor(Context context) {
            this.context = context;
        }

        @Override
        public Object visitBanners(Advertising.Location location, Collection tileSizes, Collection excludeTransactionCategories, String transactionIds, Advertising.MailListSize adsSize) {
            return createBannersSelect(location, tileSizes, excludeTransactionCategories, transactionIds, adsSize);
        }

        @Override
        public Object visitInterstitial(Advertising.Location location) {
            return createInterstitialSelect(location);
        }

        public AsyncCommand<?, ?> createInterstitialSelect(
                Advertising.Location location) {
            return new SelectInterstitial(context, new AdsLocationParams(location));
        }

        public AsyncCommand<?, ?> createBannersSelect(
                Advertising.Location location,
                Collection<String> tileSizes,
                Collection<MailItemTransactionCategory> excludeTransactionCategories,
                String transactionIds,
                Advertising.MailListSize adsSize) {
            return new SelectBannersContent(context, new AdsLocationParams(location), new ParallaxImagesFilter(adsSize));
        }
    }
}
