/*
 * Drives ServerV4Async against a local firmware server that reads the FIRMWARE_DIR folder at each
 * request. Each test uses serve to write a zip into that folder and then starts a request.
 * Result.await then idles the main looper until the completion runs. Lookups answer with JSON
 * naming the newest version and its path, while downloads answer with a saved file.
 */
package com.prirevel.danalocktoolbox;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs against the stand-in firmware server: bash stubs/firmware-server.sh mvn -B test
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest
{
    /**
     * This must name the same folder the server reads, so both sides use the FIRMWARE_DIR variable
     * with the same default.
     */
    static final File FIRMWARE_DIR = new File( System.getenv().getOrDefault( "FIRMWARE_DIR", "target/firmware" ) );

    /** Keeps what the library hands to its completion. */
    static class Result extends RestCompletion
    {
        /**
         * called tells await that the completion ran; content holds a String or a File, depending
         * on which overload ran.
         */
        boolean called = false;
        int code;
        Object content;

        @Override
        void completion( int responseCode, String responseContent )
        {
            called = true;
            code = responseCode;
            content = responseContent;
        }

        @Override
        void completion( int responseCode, File responseFile )
        {
            called = true;
            code = responseCode;
            content = responseFile;
        }

        /** Idles the main looper, where onPostExecute runs, until the completion has been called. */
        Result await() throws InterruptedException
        {
            // Waits at most 20 seconds, idling every 20 ms, because the request runs off the main
            // thread and only its completion is posted back to the looper.
            for ( long end = System.currentTimeMillis() + 20000; !called && System.currentTimeMillis() < end; Thread.sleep( 20 ) )
            {
                shadowOf( getMainLooper() ).idle();
            }
            assertTrue( "no completion", called );
            return this;
        }
    }

    static void serve( String serial, String version, byte[] bytes ) throws Exception
    {
        File folder = new File( FIRMWARE_DIR, serial );
        // mkdirs leaves an existing folder alone, so several versions can be served for one
        // serial.
        folder.mkdirs();
        Files.write( new File( folder, version + ".zip" ).toPath(), bytes );
    }

    @Test
    public void lookupNamesTheNewestFirmware() throws Exception
    {
        Context ctx = RuntimeEnvironment.getApplication();
        serve( "0a:0b:0c:0d:0e:01", "1.9.0", new byte[] { 1 } );
        // 1.10.0 must win over 1.9.0, which a plain string comparison would get wrong.
        serve( "0a:0b:0c:0d:0e:01", "1.10.0", new byte[] { 2 } );

        Result found = new Result();
        ServerV4Async.lookupFwBySerialNumber( ctx, "0a:0b:0c:0d:0e:01", found );
        JSONObject body = new JSONObject( ( String ) found.await().content );
        assertEquals( 200, found.code );
        assertEquals( "1.10.0", body.getString( "version" ) );
        assertEquals( "/Firmware/v1/files/0a:0b:0c:0d:0e:01/1.10.0.zip", body.getString( "url" ) );

        Result unknown = new Result();
        ServerV4Async.lookupFwBySerialNumber( ctx, "0a:0b:0c:0d:0e:ff", unknown );
        // A serial with no folder gives 404 with null content.
        assertEquals( 404, unknown.await().code );
        assertNull( unknown.content );
    }

    @Test
    public void downloadSavesTheServedFile() throws Exception
    {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] firmware = { 'P', 'K', 3, 4, 0, -1, 42 };
        serve( "0a:0b:0c:0d:0e:02", "2.0.0", firmware );

        Result zip = new Result();
        ServerV4Async.downloadFirmware( ctx, "/Firmware/v1/files/0a:0b:0c:0d:0e:02/2.0.0.zip", zip );
        File file = ( File ) zip.await().content;
        assertEquals( 200, zip.code );
        // The file is saved in the app's files directory under the last segment of the path.
        assertEquals( new File( ctx.getFilesDir(), "2.0.0.zip" ), file );
        assertArrayEquals( firmware, Files.readAllBytes( file.toPath() ) );

        Result text = new Result();
        // The JSON from the latest path comes back through the String completion, not as a file.
        ServerV4Async.downloadFirmware( ctx, "/Firmware/v1/by-serial-number/0a:0b:0c:0d:0e:02/latest", text );
        assertEquals( 200, text.await().code );
        assertTrue( ( ( String ) text.content ).contains( "2.0.0.zip" ) );
    }
}
