package com.Quasalix.Indooroopilly;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Reader for binary measurement log files
 */
public class IntReader {

    /**
     * The input stream
     */
    private DataInputStream input = null;

    /**
     * The output stream (only in recording mode)
     */
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private DataOutputStream output = null;

    /**
     * The status reply packets that have been loaded from disk
     */
    private Vector statusReplies = null;

    /**
     * The header of the binary file
     */
    private HeaderRecord header = null;

    /**
     * A count of how many location records the input stream holds
     */
    private int locationCount;

    /**
     * Holds the most recent result of readLocation, or null once no further location is found.
     */
    private LocationReply lastLocation = null;

    private String path;

    private int status = STATUS_NONE;

    /**
     * The stream is ready for reading */
    static final private int STATUS_READ_ACTIVE = 1;

    /**
     * The stream is ready to write to */
    static final private int STATUS_WRITE_ACTIVE = 3;

    /**
     * The default constructor
     */
    public IntReader() {
    }    

    /**
     * Read an int32 (a regular signed int) from a byte array in big endian fashion (MSB/LSB).
     *
     * @param data   the array being read
     * @param offset the offset at which to read the first byte
     * @return the integer value
     */
    final public static int readInt32(byte[] data, int offset) {
        // Big-endian. The first byte is left unmasked so its sign carries into the result; for
        // example, FF FF FF FE gives -2. offset+3 must lie inside data.
        return ((int) data[offset] << 24) |
                (((int) data[offset + 1] & 0xff) << 16) |
                (((int) data[offset + 2] & 0xff) << 8) |
                ((int) data[offset + 3] & 0xff);
    }

    /**
     * Constructor. The file should be opened manually
     *
     * @param file The binary data file
     */
    public IntReader(final String file) {
        // Use this constructor before open(); it creates statusReplies, which open() and loadAll()
        // clear.
        path = file;
        status = STATUS_NONE;
        header = null;
        statusReplies = new Vector();
        locationCount = 0;           
    }    

    /**
     * Read a binary message at the current position
     *
     * @return the binary message if any, else null
     */
    final private BinaryMessage readMessage() {
        if (status == STATUS_READ_ACTIVE) {
            boolean retrying;
            do {
                boolean header_found = false;
                byte[] next = {0, 0};

                int type = -1;

                // Slides a two-byte window until it equals the sync header. End of file sets
                // FINISHED and a read error sets FAILED; both then return null.
                while (!header_found) {
                    next[0] = next[1];                    
                    try {
                        next[1] = input.readByte();
                    } catch (EOFException eof) {                        
                        status = STATUS_FINISHED;                        
                        break;
                    } catch (IOException io) {
                        Log.e(this.getClass().getName(), "ERROR : cannot read next byte");
                        status = STATUS_FAILED;
                        break;
                    }

                    header_found = (next[0] == BinaryMessage.syncHeader[0]) && (next[1] == BinaryMessage.syncHeader[1]);
                }

                if (!header_found) {
                    Log.e(this.getClass().getName(), "Header not found");
                    return null;
                }

                //then read [length] [command]
                BinaryMessage res = null;
                byte[] buf = {0, 0};

                retrying = false;

                // mark the stream in case the message is not parsed correctly.
                // the mark should be valid for the full length of the message in the worst case
                input.mark(Integer.MAX_VALUE);

                try {
                    input.read(buf, 0, 2);
                } catch (IOException ex) {
                    Log.e(this.getClass().getName(), "ERROR : cannot read message length");
                    status = STATUS_FAILED;
                    return null;
                }

                // Unsigned 16-bit payload length. A frame is length+8 bytes: 2 sync, 2 length,
                // then length+4 bytes whose first byte is the type.
                int length = ByteUtils.readUnsignedShort(buf, 0);

                boolean messageRead = false;
                boolean valid;
                byte[] messageData = null;

                // A length below 8 leaves type at -1, which counts as invalid and triggers a
                // retry. For example, length 20 gives a 28-byte buffer, with 24 bytes read at
                // offset 4.
                if (length >= 8) {
                    messageData = new byte[length + 8];

                    try {
                        input.read(messageData, 4, length + 4);
                        type = messageData[4] & 0xff;
                        messageData[0] = next[0];
                        messageData[1] = next[1];
                        messageData[2] = buf[0];
                        messageData[3] = buf[1];
                        messageRead = true;
                    } catch (IOException ioe) {
                    }
                }

                // 200 status, 204 header and 205 location are parsed and validated, while 206 and
                // 207 yield an empty HeaderRecord that is always accepted.
                switch (type) {
                    case 200:
                        res = new StatusReply(messageData, 0, length + 8);
                        valid = res.isValid();
                        break;

                    case 204:
                        res = new HeaderRecord(messageData, 0, length + 8);
                        valid = res.isValid();
                        break;

                    case 205:
                        res = new LocationReply(messageData, 0, length + 8);
                        valid = res.isValid();
                        break;

                    case 206:
                        res = new HeaderRecord();
                        valid = true;
                        break;

                    case 207:
                        res = new HeaderRecord();
                        valid = true;
                        break;

                    default:
                        valid = false;
                }

                if (!messageRead || !valid) {
                    retrying = true;
                    LogFile.getInstance();
                }

                // The reset returns to the mark just after the sync bytes. With the
                // FileInputStream used here markSupported() is false, so scanning resumes after
                // the bytes already consumed.
                if (retrying) {                    
                    res = null;
                    try {
                        if (input.markSupported())
                            input.reset();
                    } catch (IOException ex) {
                        LogFile.getInstance();
                    }
                }

                if (retrying)
                    continue;

                return res;
            } while (true);
        }
        Log.e(this.getClass().getName(), "Cannot read message (status %d)" + status);
        return null;
    }

    /**
     * Reopen the stream for position 0 (absolute)
     */
    private void reopenStream() {
        // Acts only from READ_ACTIVE or FINISHED. A failed close sets FAILED, but a successful
        // reopen still restores READ_ACTIVE.
        if ((status == IntReader.STATUS_READ_ACTIVE) ||
            (status == IntReader.STATUS_FINISHED)) {

            try {
                input.close();
            } catch (IOException ioex) {
                Log.e(this.getClass().getName(), "Impossible to close binary log file (IOException) : " + ioex.toString());                
                status = IntReader.STATUS_FAILED;
            } finally {
                input = null;
            }

            try {
                input = new DataInputStream(new FileInputStream(path));
                status = IntReader.STATUS_READ_ACTIVE;
            } catch (FileNotFoundException fnfex) {
                Log.e(this.getClass().getName(), "Impossible to open binary log file (FileNotFoundException) : " + fnfex.toString());
                status = IntReader.STATUS_FAILED;
            } catch (SecurityException sex) {
                Log.e(this.getClass().getName(), "Impossible to open binary log file (SecurityException) : " + sex.toString());
                status = IntReader.STATUS_FAILED;
            }
        }
    }

    /**
     * Load all the data from file into memory
     */
    private boolean loadAll() {
        // A full pass from position 0: it keeps the first header, collects status replies and
        // counts locations, then reopens so that reading starts again at the beginning.
        if ((status == STATUS_READ_ACTIVE) || (status == STATUS_FINISHED)) {
            header = null;
            statusReplies.clear();
            locationCount = 0;
            reopenStream();

            for (BinaryMessage msg = readMessage();
                 msg != null && status == STATUS_READ_ACTIVE; msg = readMessage())
                switch (msg.getType()) {
                    case 204:
                        // Later header records are ignored, so the first one in the file always
                        // wins.
                        if (header == null)
                            header = (HeaderRecord) msg;
                        else {
                            LogFile.getInstance();
                        }
                        break;

                    case 200:
                        statusReplies.add((StatusReply) msg);
                        break;

                    case 205:
                        locationCount++;
                        break;

                    default:
                }

            // Returns false if either reopen left the reader FAILED.
            reopenStream();

            return status != STATUS_FAILED;
        } else
            return false;
    }

    /**
     * Opens the connection to the binary log (file)
     * @return the status of the open operation
     */
    final public int open() {

        // Works only from STATUS_NONE; any other state is returned unchanged, so close() must come
        // before a second open().
        if (status != IntReader.STATUS_NONE)
            return status;

        header = null;
        statusReplies.clear();
        locationCount = 0;

        if (path == null) {
            Log.e(this.getClass().getName(), "Impossible to open binary log file : (null)");
            status = STATUS_FAILED;
        } else {
            try {
                input = new DataInputStream(new FileInputStream(path));
                status = STATUS_READ_ACTIVE;
            } catch (FileNotFoundException fnfex) {
                Log.e(this.getClass().getName(), "Impossible to open binary log file (IOException) : " + fnfex.toString());
                status = STATUS_FAILED;
            } catch (SecurityException sex) {
                Log.e(this.getClass().getName(), "Impossible to open binary log file (SecurityException) : " + sex.toString());
                status = STATUS_FAILED;
            }
        }

        // preinitialize
        if (!loadAll())
            status = STATUS_FAILED;

        // Leaves the stream at position 0 for readLocation after the preload pass.
        reopenStream();

        return status;
    }

    /**
     * Reads the next location reply record in the stream.
     *
     * @return the location reply
     */
    final public LocationReply readLocation() {
        if (status == STATUS_READ_ACTIVE) {

            BinaryMessage msg = null;
            do {
                // Skips every non-location message; end of stream or failure yields null.
                msg = readMessage();
            } while (msg != null && msg.getType() != 205
                    && status == STATUS_READ_ACTIVE);

            if ((msg == null)
                    || (status != STATUS_READ_ACTIVE)
                    || (msg.getType() != 205))
                lastLocation = null;
            else
                lastLocation = (LocationReply) msg;

            return lastLocation;
        } else {
            return null;
        }
    }

    /**
     * Closes the connection to the binary log (file)
     * @return the status of the close operation; currently STATUS_NONE or STATUS_FAILED
     */
    final public int close() {
        try {
            if ((status == STATUS_READ_ACTIVE) || (status == STATUS_FINISHED) || (status == STATUS_FAILED && input != null)) {
                input.close();
                input = null;
            } else if (status == STATUS_WRITE_ACTIVE) {
                output.close();
                output = null;
            }

            // Returns to STATUS_NONE so that open() can be called again; a close failure leaves
            // FAILED instead.
            status = STATUS_NONE;
        } catch (IOException ioex) {
            Log.e(this.getClass().getName(), "Impossible to close binary log file (IOException) : " + ioex.toString());
            status = STATUS_FAILED;
        }

        return status;
    }    

    /**
     * The status signalling that the log has not been opened yet
     */
    final public static int STATUS_NONE = 0;
    /**
     * The status signalling that the log has stopped because the end of stream was reached
     */
    private final static int STATUS_FINISHED = 2;
    /**
     * The status signalling that a failure stopped the stream
     */
    private final static int STATUS_FAILED = 4;
}
