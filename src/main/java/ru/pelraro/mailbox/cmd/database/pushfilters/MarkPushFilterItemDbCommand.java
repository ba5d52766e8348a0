/*
 * Single-rule variant of MarkPushFilterDbCommand: the DAO works on the single-rule entity table,
 * and rows missing there are created as PushFilterEntity with the requested state.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

/**
 * Turns a single push notification rule on or off.
 */
public class MarkPushFilterItemDbCommand extends MarkPushFilterDbCommand<PushFilterEntity> {

    public MarkPushFilterItemDbCommand(Context context, Params params) {
        super(context, PushFilterEntity.class, params);
    }

    @Override
    protected PushFilterEntity createEntity(PushFilter filter, boolean enabled) {
        return new PushFilterEntity(filter, enabled);
    }
}
