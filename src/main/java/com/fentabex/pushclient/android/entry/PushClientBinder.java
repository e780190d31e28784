/*
 * Plain Binder with no added behavior; the push client service returns one from onBind.
 */
package com.fentabex.pushclient.android.entry;

import android.os.Binder;

public class PushClientBinder extends Binder {

    public PushClientBinder() {
        super();
    }

}
