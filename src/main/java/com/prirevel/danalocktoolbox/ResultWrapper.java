/*
 * Holds one request's outcome; code stays -1 unless ServerCall sets it.
 */
package com.prirevel.danalocktoolbox;

import java.io.File;

class ResultWrapper
{
    int code = -1;
    String stringResult = null;
    byte[] byteResult = null;
    File fileResult = null;
}
