/*
 * Reads a local file as UTF-8 text and pushes it to a RecordParser piece by piece, followed by one
 * null call after the last piece. The constructor only checks and stores the location property and
 * the parser. The file is opened again on every update and read in blocks of up to BLOCK_SIZE
 * characters.
 */
package obvavex.datacollecting.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Properties;

import obvavex.datacollecting.DataSource;
import obvavex.datacollecting.DataSourceException;
import obvavex.datacollecting.RecordParser;

public class FileDataSource implements DataSource {

    private BufferedReader fread;
    private RecordParser recordParser;
    private String baseURL;
    private char[] cbuf;
    private String thisLine;
    private final int BLOCK_SIZE = 1024;

    public FileDataSource(
        Properties parameters,
        RecordParser recordParser)
        throws DataSourceException {

        if (parameters == null) {
            throw new DataSourceException(
                "obvavex.datacollecting.file.FileDataSource: null parameter set");
        }

        baseURL = parameters.getProperty("location");
        if (baseURL == null) {
            throw new DataSourceException(
                "obvavex.datacollecting.file.FileDataSource: parameter location missing");
        }

        if (recordParser != null) {
            this.recordParser = recordParser;
        } else {
            throw new DataSourceException(
                "obvavex.datacollecting.file.FileDataSource: recordParser not defined");
        }

    }

    /**
     * Always reads in blocks; the line-based reader below is not called from here.
     */
    public void update() throws DataSourceException {
    	updateInBlocks();
    }

    @SuppressWarnings("unused")
	private void updateInLines() throws DataSourceException {
        File f;
        try {
            
            URI uri = new URI(baseURL);
            f = new File(uri);
            fread =
                new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), "UTF-8"));
        } catch (Exception e) {
            throw new DataSourceException(
                "obvavex.datacollecting.file.FileDataSource: error opening file: "
                    + baseURL);
        }
        try {
            while ((thisLine = fread.readLine()) != null) {
                recordParser.putData(thisLine);
            }
            recordParser.putData(null);
        } catch (IOException e) {
            throw new DataSourceException(
                "obvavex.datacollecting.file.FileDataSource: error reading file "
                    + baseURL);
        }
    }
    
    private void updateInBlocks() throws DataSourceException {
    	cbuf = new char[BLOCK_SIZE];
        File f;
        try {
            if (baseURL.startsWith("file://"))
            	baseURL = baseURL.substring(7, baseURL.length());
            f = new File(baseURL);
            fread =
                new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), "UTF-8"));
        } catch (Exception e) {
            throw new DataSourceException(
                "obvavex.datacollecting.file.FileDataSource: error opening file: "
                    + baseURL + ", " + e.getMessage());
        }
        try {
            int count;
            // Passes only the count characters read this time, because cbuf keeps stale data past
            // them. A 2500-character file arrives as 1024, 1024 and 452 characters, so a record
            // may be split across pieces.
            while ((count = fread.read(cbuf, 0, BLOCK_SIZE)) != -1) {
                recordParser.putData(new String(cbuf, 0, count));
            }
            recordParser.putData(null);
        } catch (IOException e) {
            throw new DataSourceException(
                "obvavex.datacollecting.file.FileDataSource: error reading file "
                    + baseURL);
        }
    }
}
