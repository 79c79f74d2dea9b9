/*
 * Performs an HTTP request and reports its outcome as an event. execute first tries, for GET
 * requests, a cache file that is still valid; on a hit it fills the response and dispatches at
 * once. Otherwise it marks the task running and starts a thread whose run calls the static,
 * synchronized fetch, so network requests from all tasks run one at a time. fetch fills the
 * response from HttpURLConnection and hands it to the shared HttpCache, and run maps the outcome
 * to an event queued through PendingEvent. The first constructed task creates the cache.
 */
package mojo;

import app.core.PendingEvent;
import app.core.ObjectList;
import app.net.HttpCache;
import app.net.HttpRequest;
import app.net.HttpResponse;
import app.net.HttpTransaction;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

/**
 * Runs one HttpRequest on a thread of its own. state holds its progress (0 idle, 1 running, 2
 * done, 3 cancelled). Events: 3 for a cache hit or a 200 reply, 1 for any other reply, 2 for
 * cancellation.
 */
public final class UrlFetchTask extends HttpTransaction implements Runnable
{
    // Reads the whole stream; a negative length means "unknown", read in 4096 byte chunks until EOF.
    public static byte[] readStream(InputStream stream, int length) throws IOException
    {
        byte[] result;

        // Known length: the array has exactly that size; if the stream ends early the rest stays
        // zero.
        if (length >= 0)
        {
            result = new byte[length];
            int offset = 0;

            while (length > 0)
            {
                int read = stream.read(result, offset, length);

                if (read == -1)
                {
                    break;
                }

                length -= read;
                offset += read;
            }
        }
        else
        {
            // Unknown length: reads into 4096 byte chunks and stops after the first chunk that is
            // not full.
            int total = 0;
            final ObjectList chunks = new ObjectList();
            int filled;
            int remaining;

            // E.g. 5000 bytes fill one chunk of 4096 and a second of 904; 8192 bytes need a third,
            // empty chunk before the loop stops.
            do
            {
                remaining = 4096;
                byte[] chunk = new byte[remaining];
                chunks.add(chunk);
                filled = 0;

                while (remaining > 0)
                {
                    int read = stream.read(chunk, filled, remaining);

                    if (read == -1)
                    {
                        break;
                    }

                    remaining -= read;
                    filled += read;
                }

                total += filled;
            }
            while (filled >= 4096);

            result = new byte[total];
            int count = chunks.size;

            for (int chunkIndex = 0; chunkIndex < count; ++chunkIndex)
            {
                byte[] chunk = (byte[]) chunks.elements[chunkIndex];
                int copied = Math.min(total, chunk.length);
                // Chunk i lands at i * 4096; min with the remaining total trims the last chunk,
                // e.g. 904 bytes of the second chunk.
                System.arraycopy(chunk, 0, result, chunkIndex * 4096, copied);
                total -= copied;
            }
        }

        return result;
    }

    /**
     * Shared by all tasks and created by the first constructor.
     */
    public static HttpCache httpCache;

    // 0 = idle, 1 = running, 2 = done, 3 = cancelled
    public int state;

    public final void execute()
    {
        // Only an idle task may start; a running, finished or cancelled task throws.
        if (state != 0)
        {
            throw new IllegalStateException();
        }

        final HttpCache cache = httpCache;
        final HttpRequest request = this.request;
        final HttpResponse response = this.response;
        // Without a cache directory the cache step is skipped.
        final File cacheDir = cache.directory;
        FileInputStream stream = null;
        boolean fromCache = false;

        // GET requests may be answered from a cache file that has not expired yet
        if (cacheDir != null && request.getMethod() == 0)
        {
            // The URI alone selects the cache file.
            final File file = cache.fileFor(request.getURI());

            if (file.isFile() && file.canRead())
            {
                // The file's modification time serves as its expiry: it is used while the current
                // time has not passed it, and deleted once it has.
                if (System.currentTimeMillis() <= file.lastModified())
                {
                    try
                    {
                        stream = new FileInputStream(file);
                        final DataInputStream input = new DataInputStream(stream);
                        // Cache file layout: UTF content type, UTF content encoding, an int
                        // length, then that many body bytes. A length of zero or less gives null
                        // data.
                        final String contentType = input.readUTF();
                        final String contentEncoding = input.readUTF();
                        int length = input.readInt();
                        byte[] data;

                        if (length > 0)
                        {
                            data = new byte[length];
                            int offset = 0;

                            while (length > 0)
                            {
                                int read = stream.read(data, offset, length);

                                if (read == -1)
                                {
                                    // A short file throws before the response is touched, so
                                    // fromCache stays false and the request goes to the network
                                    // instead.
                                    throw new EOFException();
                                }

                                length -= read;
                                offset += read;
                            }
                        }
                        else
                        {
                            data = null;
                        }

                        response.setResponseCode(200);
                        response.setContentType(contentType);
                        response.setContentEncoding(contentEncoding);
                        response.setContentData(data);
                        fromCache = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (stream != null)
                        {
                            try
                            {
                                stream.close();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }
                else
                {
                    file.delete();
                }
            }
        }

        if (fromCache)
        {
            // A cache hit is reported on the calling thread and state stays 0, so execute
            // may be called again.
            dispatchEvent(3, null);
            return;
        }

        // Set before the thread starts, so a second execute fails even while the fetch is in
        // progress.
        state = 1;
        (new Thread(this)).start();
    }

    @Override
    public final void run()
    {
        try
        {
            // Cancellation ends as event 2 with state 3; any other throwable is ignored and the
            // event comes from whatever code fetch left in the response.
            fetch(request, response);
        }
        catch (CancellationException e)
        {
            state = 3;
            PendingEvent.dispatchEventLater(this, 2, null);
            return;
        }
        catch (Throwable e)
        {
        }

        state = 2;
        // Only 200 counts as success: 404 becomes event 1, and so does a fetch that failed early
        // and left the default 400.
        int result = response.getResponseCode();

        if (result == 200)
        {
            result = 3;
        }
        else
        {
            result = 1;
        }

        state = 2;
        PendingEvent.dispatchEventLater(this, result, null);
    }

    /**
     * The first constructor also turns on redirect following, a static setting for all
     * HttpURLConnection instances.
     */
    public UrlFetchTask(HttpRequest request, HttpResponse response)
    {
        super(request, response);

        if (httpCache == null)
        {
            httpCache = new HttpCache();
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    /**
     * Static and synchronized on the class, so at most one fetch runs at a time across all tasks.
     */
    public static synchronized void fetch(final HttpRequest request, final HttpResponse response)
    {
        // Clears the response and preloads 400, so a failure at any later step reports 400 with no
        // data.
        response.setContentType(null);
        response.setContentData(null);
        response.setResponseCode(400);
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) (new URL(request.getURI())).openConnection();
            final byte[] contentData = request.getContentData();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.getMethodString());
            final String userAgent = request.getUserAgent();

            if (userAgent != null)
            {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            // Connecting and each read wait at most 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // Output mode and the body headers must be set before connect; the body itself is
            // written after it.
            if (contentData != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getContentType());
                connection.setRequestProperty("Content-Length", Integer.toString(contentData.length));
            }

            connection.connect();

            if (contentData != null)
            {
                final OutputStream outputStream = connection.getOutputStream();
                outputStream.write(contentData);
                outputStream.close();
            }

            final int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            String contentEncoding = connection.getContentEncoding();

            // without an explicit encoding, take it from the "charset=" part of the content type
            if (contentEncoding == null && contentType != null)
            {
                // E.g. "text/html; charset=utf-8" yields the encoding "utf-8" and the type
                // "text/html", cut at the ';'.
                final int charsetIndex = contentType.indexOf("charset=");

                if (charsetIndex != -1)
                {
                    contentEncoding = contentType.substring(charsetIndex + 8);
                    final int separatorIndex = contentType.indexOf(";");
                    contentType = contentType.substring(0, separatorIndex != -1 ? separatorIndex : charsetIndex);
                }
            }

            response.setContentType(contentType);
            response.setContentEncoding(contentEncoding);
            InputStream inputStream;

            // Non-200 bodies come from the error stream, which can be null; the content data then
            // stays null.
            if (responseCode == 200)
            {
                inputStream = connection.getInputStream();
            }
            else
            {
                inputStream = connection.getErrorStream();
            }

            if (inputStream != null)
            {
                // getContentLength returns -1 when the length is unknown, which selects the
                // chunked read.
                response.setContentData(readStream(inputStream, connection.getContentLength()));
                inputStream.close();
            }

            // Set once the body is read, so a read that fails leaves the reply a failure.
            response.setResponseCode(responseCode);

            // The cache gets the connection, request and response after the response code is set.
            httpCache.store(connection, request, response);
        }
        catch (Exception e)
        {
            // errors are swallowed; the response keeps what was set so far
        }
        finally
        {
            // The connection is released on success and failure alike.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
