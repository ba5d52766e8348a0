package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Sets the state of a money transfer on the device, by its transaction id, until the server has
 * been told.
 */
public class UpdateAttachMoneyInternalState extends UpdateAttachMoney<String> {

    public UpdateAttachMoneyInternalState(Context context, Params<String> params) {
        super(context, params, AttachMoney.COL_NAME_ID);
    }
}
