/*
 * Callback base class: callers subclass it and override the overload for the result they expect.
 * Any overload that is not overridden throws a RuntimeException when it is invoked, and
 * onPostExecute calls the File or String overload.
 */
package com.prirevel.danalocktoolbox;

import android.support.annotation.Nullable;

import java.io.File;

public class RestCompletion
{
    void completion(int responseCode, @Nullable String responseContent)
    {
        throw new RuntimeException("String continuation Not implemented in continuation");
    }

    void completion(int responseCode, @Nullable byte[] responseContent)
    {
        throw new RuntimeException("Bytes continuation Not implemented in continuation");
    }

    void completion(int responseCode, @Nullable File responseFile)
    {
        throw new RuntimeException("Bytes continuation Not implemented in continuation");
    }
}
