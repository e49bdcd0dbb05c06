package com.galronor.android.library.common.gcm;

import android.os.Bundle;

/**
 * Lets the app veto push messages that passed the format checks.
 */
public interface ICloudMessageFilter
{
    /**
     * True drops the message with these extras.
     */
    boolean isInvalid(Bundle extras);
}
