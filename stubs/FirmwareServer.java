// Stand-in for the firmware server (https://firmware.vendor.example), which can't be had here: a small HTTPS
// server for the library's tests and example, run by the JDK alone:
//     java stubs/FirmwareServer.java KEYSTORE PASSWORD
// It listens on 127.0.0.1:443 and serves the folder named by FIRMWARE_DIR (default target/firmware), laid out as
// <serial number>/<version>.zip and read afresh at each request:
//     GET /Firmware/v1/by-serial-number/{serial}/latest   the newest version and where to get it, or 404
//     GET /Firmware/v1/files/{serial}/{version}.zip        the file's bytes, or 404

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FirmwareServer
{
    private static final Pattern LATEST = Pattern.compile( "/Firmware/v1/by-serial-number/([^/]+)/latest" );
    private static final Pattern FILE = Pattern.compile( "/Firmware/v1/files/([^/]+)/([^/]+\\.zip)" );
    private static final Pattern VERSION = Pattern.compile( "(\\d+(?:\\.\\d+)*)\\.zip" );

    public static void main( String[] args ) throws Exception
    {
        File root = new File( System.getenv().getOrDefault( "FIRMWARE_DIR", "target/firmware" ) );
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
        try ( FileInputStream in = new FileInputStream( args[0] ) )
        {
            keyStore.load( in, password );
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        keyManagers.init( keyStore, password );
        SSLContext ssl = SSLContext.getInstance( "TLS" );
        ssl.init( keyManagers.getKeyManagers(), null, null );

        HttpsServer server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 443 ), 0 );
        server.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
        server.createContext( "/", exchange -> handle( root, exchange ) );
        server.start();
        System.out.println( "firmware server: serving " + root.getAbsolutePath() + " on https://127.0.0.1:443" );
    }

    private static void handle( File root, HttpExchange exchange ) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Matcher latest = LATEST.matcher( path );
        Matcher file = FILE.matcher( path );
        if ( latest.matches() )
        {
            String serial = latest.group( 1 );
            String newest = null;
            String[] names = new File( root, serial ).list();
            for ( String name : names == null ? new String[0] : names )
            {
                Matcher version = VERSION.matcher( name );
                if ( version.matches() && ( newest == null || compareVersions( version.group( 1 ), newest ) > 0 ) )
                {
                    newest = version.group( 1 );
                }
            }
            if ( newest != null )
            {
                String json = "{\"version\":\"" + newest + "\",\"url\":\"/Firmware/v1/files/" + serial + "/" + newest + ".zip\"}";
                exchange.getResponseHeaders().set( "Content-Type", "application/json" );
                send( exchange, 200, json.getBytes( StandardCharsets.UTF_8 ) );
                return;
            }
        }
        else if ( file.matches() )
        {
            File zip = new File( new File( root, file.group( 1 ) ), file.group( 2 ) );
            if ( zip.isFile() )
            {
                exchange.getResponseHeaders().set( "Content-Type", "application/zip" );
                send( exchange, 200, Files.readAllBytes( zip.toPath() ) );
                return;
            }
        }
        send( exchange, 404, "Not found".getBytes( StandardCharsets.UTF_8 ) );
    }

    /** Compares dotted versions number by number, so 1.10.0 is newer than 1.9.0. */
    private static int compareVersions( String a, String b )
    {
        String[] x = a.split( "\\." );
        String[] y = b.split( "\\." );
        for ( int i = 0; i < Math.max( x.length, y.length ); i++ )
        {
            long left = i < x.length ? Long.parseLong( x[i] ) : 0;
            long right = i < y.length ? Long.parseLong( y[i] ) : 0;
            if ( left != right )
            {
                return Long.compare( left, right );
            }
        }
        return 0;
    }

    private static void send( HttpExchange exchange, int code, byte[] body ) throws IOException
    {
        exchange.sendResponseHeaders( code, body.length );
        try ( OutputStream out = exchange.getResponseBody() )
        {
            out.write( body );
        }
    }
}
