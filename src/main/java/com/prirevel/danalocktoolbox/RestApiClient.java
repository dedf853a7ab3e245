/*
 * Runs one HTTPS request per instance as an AsyncTask and hands the result back on the main
 * thread. A verb method (post, put, get or delete) stores the callback, builds the shared header
 * set and calls execute with a RequestArgs. doInBackground then passes that to the static
 * ServerCall on a worker thread, which fills a ResultWrapper. onPostExecute delivers that wrapper
 * to the callback as either a File or a String. An AsyncTask can be executed only once, so each
 * request needs a new RestApiClient, and the static BASE_URL is shared by all of them.
 */
package com.prirevel.danalocktoolbox;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RestApiClient extends AsyncTask< RequestArgs, Void ,ResultWrapper>
{
    /**
     * Relative URIs are appended to this value at request time, and ServerV4Async reassigns it, so
     * a change affects every later request in the process.
     */
    static String BASE_URL = "https://api.vendor.example/";
    private static final String POST = "POST";
    private static final String GET = "GET";
    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";
    /**
     * Written by the verb method just before execute and read in onPostExecute on the main thread.
     */
    private RestCompletion completion;


    /**
     * The non-null entries of params become the JSON body, which is sent with chunked streaming.
     */
    void post(Context ctx, String uri, @Nullable String authenticationToken, @Nullable HashMap<String,String> params, RestCompletion completion)
    {
        this.completion = completion;
        HashMap<String,String> headers = prepareHeaders(authenticationToken);
        execute(new RequestArgs(ctx,uri ,POST ,headers, params));
    }

    void put(Context ctx, String uri, @Nullable String authenticationToken, @Nullable HashMap<String,String> params, RestCompletion completion)
    {
        this.completion = completion;
        HashMap<String,String> headers = prepareHeaders(authenticationToken);
        execute(new RequestArgs(ctx,uri ,PUT ,headers, params));
    }

    /**
     * The empty map makes the JSON loop in ServerCall do nothing, and GET never writes a body
     * anyway.
     */
    void get(Context ctx, String uri, @Nullable String authenticationToken, RestCompletion completion)
    {
        this.completion = completion;
        HashMap<String,String> headers = prepareHeaders(authenticationToken);
        execute(new RequestArgs(ctx, uri , GET ,headers, new HashMap< String, String >()));
    }

    /**
     * ServerCall turns params into JSON, but it writes a body only for methods other than GET and
     * DELETE, so these params are not sent.
     */
    void delete(Context ctx, String uri, @Nullable String authenticationToken, @Nullable HashMap<String,String> params, RestCompletion completion)
    {
        this.completion = completion;
        HashMap<String,String> headers = prepareHeaders(authenticationToken);
        execute(new RequestArgs(ctx, uri, DELETE ,headers, params));
    }

    /**
     * The token is used as the whole Authorization value, with no scheme added; a null token
     * leaves that header out.
     */
    private HashMap<String,String> prepareHeaders(@Nullable String authenticationToken)
    {
        HashMap<String,String> header = new HashMap<String,String>();
        header.put("Content-Type", "application/json");
        header.put("Cache-Control", "no-cache");
        header.put("Accept-Charset", "utf-8");
        header.put("Accept-Encoding", "gzip, deflate");
        header.put("Accept", "application/json");

        if (authenticationToken != null)
        {
            header.put("Authorization", authenticationToken);
        }
        return header;
    }

    /**
     * A downloaded File takes precedence; otherwise the String overload is called. That String is
     * null when the status was above 299 or an exception occurred, e.g. a 404 gives
     * completion(404, null).
     */
    @Override
    protected void onPostExecute( final ResultWrapper result)
    {
        if (result != null)
        {
            if (result.fileResult != null)
            {
                completion.completion(result.code, result.fileResult);
            }
            else
            {
                completion.completion(result.code, result.stringResult);
            }
        }
        else
        {
            completion.completion(-1,"");
        }
    }

    @Override
    protected ResultWrapper doInBackground( RequestArgs... params)
    {
        // Only the first argument is used; every verb method passes exactly one.
        RequestArgs requestArgs = params[0];
        return ServerCall(requestArgs);
    }

    /**
     * Returns the HTTP status on a response, 1001 on a socket timeout, and -1 when URL or
     * connection setup fails or when an IOException is caught. Because it is static and blocking,
     * it can also be called directly from any non-main thread.
     */
    static ResultWrapper ServerCall( RequestArgs requestArgs)
    {
        ResultWrapper resultWrapper = new ResultWrapper();
        try
        {
            URL url;

            // Any URI not containing "https" is treated as relative, e.g.
            // "/Firmware/v1/by-serial-number/X/latest" is appended to BASE_URL.
            if ( !requestArgs.uri.contains( "https" ) )
            {
                url = new URL( BASE_URL + requestArgs.uri );
            }
            else
            {
                url = new URL( requestArgs.uri );
            }

            // The cast requires an https URL; any other scheme throws here and the outer catch
            // returns -1.
            HttpsURLConnection urlConnection = ( HttpsURLConnection ) url.openConnection();
            urlConnection.setRequestMethod( requestArgs.method );
            urlConnection.setDoInput( true );
            for ( String key : requestArgs.headers.keySet() )
            {
                urlConnection.setRequestProperty( key, requestArgs.headers.get( key ) );
            }

            String body = "";
            JSONObject jsobject = new JSONObject();
            // Null values are skipped and JSON errors are only logged, so a bad entry is dropped
            // rather than failing the request.
            for ( String key : requestArgs.params.keySet() )
            {
                try
                {
                    if (requestArgs.params.get( key ) != null)
                    {
                        jsobject.put( key, requestArgs.params.get( key ) );
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
            }
            // With no usable params the body stays empty, so POST or PUT still send a request with
            // zero bytes.
            if(jsobject.length() > 0)
            {
                body = jsobject.toString();
            }

            // This limits only the connect phase; a SocketTimeoutException is mapped to 1001
            // below.
            urlConnection.setConnectTimeout( 5000 );//Timeout in 5sec

            try
            {
                // Writing the output stream sends the request, so this must happen before
                // getResponseCode.
                if ( !GET.equals( requestArgs.method ) && !DELETE.equals( requestArgs.method ) )
                {
                    // The streaming mode must be set before getOutputStream, or the connection
                    // rejects it.
                    urlConnection.setChunkedStreamingMode( 1 ); //1 = 1 byte chunks / minimal
                    BufferedOutputStream out = new BufferedOutputStream( urlConnection.getOutputStream() );
                    out.write( body.getBytes() );
                    out.flush();
                    out.close();
                }
                urlConnection.connect();
                int code = urlConnection.getResponseCode();

                // Any status up to 299 counts as success; other codes are recorded with both
                // results left null.
                if ( code <= 299 )
                {
                    BufferedReader br;
                    Log.i( "HTTPS","file: "+url.getFile()+", .endsWith( '.zip' ) -> "+ url.getFile().endsWith(".zip"));
                    // The download type is chosen from the URL path, and any query string is
                    // included, not from the response content type.
                    if ( url.getFile().endsWith(".zip"))// File download
                    {
                        // The last path segment names the local file, e.g. ".../fw/abc.zip"
                        // becomes "abc.zip" in the app files directory.
                        String fileName = url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
                        Log.i( "HTTPS","file: "+fileName+", .endsWith( '.zip' ) -> "+ fileName.endsWith(".zip"));
                        File file = new File(requestArgs.context.getFilesDir().getPath(), fileName);
                        file.deleteOnExit();
                        // Deleting first makes the copy start from an empty file instead of
                        // content from an earlier download.
                        boolean r = file.delete();
                        Log.i( "HTTPS","delete file: "+r);
                        if (!file.exists())
                        {
                            r = file.createNewFile();
                            Log.i( "HTTPS","created file: "+r+", exists: "+file.exists()+", fileDir: "+requestArgs.context.getFilesDir().getPath());
                        }
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                        OutputStream outputStream = new FileOutputStream(file);
                        byte[] data = new byte[1024];
                        int count;
                        // Copies 1024-byte chunks until read returns -1 at end of stream.
                        while ((count = bufferedInputStream.read(data)) != -1) {
                            outputStream.write(data, 0, count);
                        }

                        outputStream.flush();
                        outputStream.close();
                        bufferedInputStream.close();
                        resultWrapper.fileResult = file;
                        resultWrapper.code = code;
                        return resultWrapper;// File download
                    }
                    else // Text download
                    {
                        String inputResult;
                        br = new BufferedReader( new InputStreamReader( urlConnection.getInputStream() ) );
                        String result = "";
                        // Lines are joined without separators, so "{\n}" arrives as "{}".
                        while ( ( inputResult = br.readLine() ) != null )
                        {
                            result += inputResult;
                        }

                        resultWrapper.stringResult = result;
                        resultWrapper.code = code;

                        br.close();
                        return resultWrapper;
                    }
                } else
                {
                    resultWrapper.code = code;
                }

            }
            catch ( FileNotFoundException e )
            {
                e.printStackTrace();
                resultWrapper.code = urlConnection.getResponseCode();
            }
            catch ( UnknownHostException e )
            {
                e.printStackTrace();
                resultWrapper.code = urlConnection.getResponseCode();
            }
            catch ( SocketTimeoutException e )
            {
                e.printStackTrace();
                resultWrapper.code = 1001;//timeout
            }
            catch ( IOException e )
            {
                // The code stays at its default of -1 here.
                e.printStackTrace();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                resultWrapper.code = urlConnection.getResponseCode();
            }
            finally
            {
                // Runs on every path, including the early returns inside the try.
                urlConnection.disconnect();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            resultWrapper.code = -1;

        }

        return resultWrapper;
    }

}
