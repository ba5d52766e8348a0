/*
 * Group-rule variant of MarkPushFilterDbCommand: it binds the group entity class as the DAO type
 * and supplies how a missing row is created, and the base does the update-or-insert.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Turns a group push notification rule on or off.
 */
public class MarkGroupPushFilterDbCommand extends MarkPushFilterDbCommand<PushGroupFilterEntity> {

    public MarkGroupPushFilterDbCommand(Context context, Params params) {
        super(context, PushGroupFilterEntity.class, params);
    }

    @Override
    protected PushGroupFilterEntity createEntity(PushFilter filter, boolean enabled) {
        return new PushGroupFilterEntity(filter, enabled);
    }
}
