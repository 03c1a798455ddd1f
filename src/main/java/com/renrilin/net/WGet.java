package com.renrilin.net;

import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * A utility method for downloading files in java. Really just a wrapper for the java classes, akin to the
 * unix wget command.
 */
public class WGet
{
    private static final Logger log = LoggerFactory.getLogger(WGet.class);
    
    /**
     * Downloads the URL to the specified path
     * 
     * @param url
     *            - the URL to download
     * @param outputPath
     *            - filename to save the download. If the filename path is a directory, the filename will be the last part of the
     *            URL's filename path.
     * @return the downloaded file.
     * @throws IOException
     */
    public static File download(URL url, File outputPath) throws IOException
    {
        if (outputPath.exists() && outputPath.isDirectory())
        {
            //get the file name, the last portion of the URL file path
            String urlFilePath = url.getFile();
            // The substring keeps the leading slash, which File treats as a child name; a URL path
            // without a slash still yields the whole path since lastIndexOf returns -1.
            String filename = urlFilePath.substring(urlFilePath.lastIndexOf('/'));

            outputPath = new File(outputPath, filename);
        }

        FileUtility.ensurePath(outputPath);

        // lets d/l the file
        log.debug("Downloading {} to {} ...", url, outputPath);
        Stopwatch st = new Stopwatch();

        ReadableByteChannel inputRBC = null;
        FileOutputStream outputFOS = null;
        try
        {
            // open the stream
            inputRBC = Channels.newChannel(url.openStream());
            outputFOS = new FileOutputStream(outputPath);

            // Transfers from position 0 with no length cap, so the whole stream is copied until it
            // ends.
            outputFOS.getChannel().transferFrom(inputRBC, 0, Long.MAX_VALUE);
        }
        finally
        {
            // Both are closed in finally so a failed open or transfer does not leak either handle.
            IOUtil.close(inputRBC);
            IOUtil.close(outputFOS);
        }
        log.debug("Done downloading - time(ms)={}: {} to {} ({})", st.stop(), url, outputPath, outputPath.length());
        return outputPath;
    }
}
