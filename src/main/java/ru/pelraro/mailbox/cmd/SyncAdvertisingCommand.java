package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Calls the kept ads urls (statistics and pong urls) and forgets each one the ad server took; the
 * others stay for the next sync. The count is the number of urls called. It runs off the database
 * executor, since it waits on the network.
 */
@LogConfig(logTag = "SyncAdvertisingCommand", logCategory = "NETWORK")
public class SyncAdvertisingCommand extends DatabaseCommandUtils<Void, AdvertisingUrl, Integer> {
    private static final Log LOG = Log.getLog(SyncAdvertisingCommand.class);
    private static final int TIMEOUT_MS = 30000;

    public SyncAdvertisingCommand(Context context) {
        super(context, AdvertisingUrl.class, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        int called = 0;
        for (AdvertisingUrl url : dao.queryForAll()) {
            if (call(url.getUrl())) {
                dao.delete(url);
                called++;
            }
        }
        return AsyncDbHandler.CommonResponse.count(called);
    }

    private static boolean call(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                return connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            LOG.w("ads url not called: " + url, e);
            return false;
        }
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandContext context) {
        return context.getDefaultExecutor();
    }
}
