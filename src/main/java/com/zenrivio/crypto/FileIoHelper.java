/*
 * Reads text lines and raw bytes from Android assets and from files on disk, and turns
 * AES-encrypted files into text. The two decrypt methods load the whole file through
 * readFileBytes, pass the bytes and key to AesCrypto.decrypt, and then split the plaintext into
 * lines. Failures are logged through ConsoleLogger and TagLogger instead of being thrown, so each
 * method signals them through its return value: an empty list, an empty string or null, depending
 * on the method and the stage that failed. No state is shared between calls apart from the logging
 * tag.
 */
package com.zenrivio.crypto;

import android.content.Context;

import com.zenrivio.e.log.ConsoleLogger;
import com.zenrivio.e.log.TagLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileIoHelper {

    /**
     * Tag passed to both loggers by every method in this class.
     */
    public static final String TAG = FileIoHelper.class.getSimpleName();

    /**
     * Returns each line of a UTF-8 asset without its line terminator. On an open or read failure
     * the error is logged and the lines gathered so far are returned, so the result is never null
     * but may be empty or partial.
     */
    public static ArrayList<String> readLinesFromAssets(Context context, String filePath) {
        ArrayList<String> arrayList = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath), "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                arrayList.add(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            ConsoleLogger.info(TAG, "Exception in readFileFromAssets: " + e.toString());
            TagLogger.log(TAG, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    ConsoleLogger.info(TAG, "Exception while closing reader in readFileFromAssets finally block: " + e2.toString());
                    TagLogger.log(TAG, e2.getMessage());
                }
            }
        }
        return arrayList;
    }

    /**
     * Decrypts the whole file and appends a space after every line, so plaintext "a\nb" becomes "a
     * b ". The result is "" when AesCrypto returns null, and null when an IOException is caught,
     * so callers must handle both.
     */
    public static String decryptFileToString(String filePath, String key) {
        FileInputStream fis = null;
        ByteArrayInputStream bis = null;
        InputStreamReader inr = null;
        BufferedReader bur = null;
        try {
            byte[] fileData = readFileBytes(filePath);   // read encrypted bytes
            byte[] decryptedBytes = AesCrypto.decrypt(fileData, key); // Decrypt bytes
            if (decryptedBytes == null) {
                // Nothing decrypted gives an empty text, as readDecryptedLines gives no lines.
                return "";
            }

            bis = new ByteArrayInputStream(decryptedBytes);
            // This reader uses the platform default charset, unlike readLinesFromAssets, which
            // decodes as UTF-8.
            inr = new InputStreamReader(bis);
            bur = new BufferedReader(inr);
            StringBuilder sb = new StringBuilder();
            String decryptedLines;

            while ((decryptedLines = bur.readLine()) != null) {
                sb.append(decryptedLines + " ");
            }
            return sb.toString();
        } catch (IOException e) {
            ConsoleLogger.error(TAG, e.getMessage());
            TagLogger.log(TAG, e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    ConsoleLogger.error(TAG, e.getMessage());
                    TagLogger.log(TAG, e.getMessage());
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    TagLogger.log(TAG, e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * The asset is read in chunks until the end of the stream. Returns null if the
     * asset cannot be opened or read.
     */
    public static byte[] readAssetBytes(Context mContext, String assetFileName) {
        InputStream is = null;
        byte[] data = null;
        try {
            is = mContext.getAssets().open(assetFileName);
            // available() only sets the starting capacity of the output buffer. The loop below
            // still reads to the end of the stream, so a low estimate just lets the buffer grow.
            int size = is.available();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
            // data is reused as an 8 KiB chunk, and only the first n bytes of each read are
            // copied. For example, a 20000-byte asset might arrive as 8192, 8192 and 3616 bytes.
            data = new byte[8192];
            int n;
            while ((n = is.read(data)) != -1) {
                bos.write(data, 0, n);
            }
            return bos.toByteArray();
        } catch (FileNotFoundException ex) {
            ConsoleLogger.error(TAG, "File not found" + ex);
            TagLogger.log(TAG, ex.getMessage());
        } catch (IOException ex) {
            ConsoleLogger.error(TAG, "File not found" + ex);
            TagLogger.log(TAG, ex.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ConsoleLogger.error(TAG, ex.getMessage());
                    TagLogger.log(TAG, ex.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Returns the file's bytes in an array sized from File.length() cast to int, or null if the
     * file cannot be opened or read. Errors here go only to ConsoleLogger.
     */
    public static byte[] readFileBytes(String mFilePath) {
        FileInputStream is = null;
        byte[] data = null;
        File file;
        try {
            file = new File(mFilePath);
            is = new FileInputStream(file);
            // The length is the file size at this moment, so an empty file yields a zero-length
            // array rather than null.
            data = new byte[(int) file.length()];
            is.read(data);
            return data;
        } catch (FileNotFoundException ex) {
            ConsoleLogger.error(TAG, "File not found" + ex);
        } catch (IOException ex) {
            ConsoleLogger.error(TAG, "File not found" + ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ConsoleLogger.error(TAG, ex.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Returns the decrypted file's lines without terminators. A missing or unreadable file and a
     * null result from AesCrypto both give an empty list, while an IOException during line reading
     * gives null.
     */
    public static ArrayList<String> readDecryptedLines(String filePath, String key) {
        ByteArrayInputStream bis = null;
        InputStreamReader inr = null;
        BufferedReader bur = null;
        ArrayList<String> decryptedList = new ArrayList<String>();
        try {
            byte[] fileData = readFileBytes(filePath);
            if(fileData == null){
                ConsoleLogger.info(TAG, "Encrypted FileData is Empty during decryption");
                // Returning here means AesCrypto.decrypt is never called with null file data.
                return decryptedList;
            }
            byte[] decryptedBytes = AesCrypto.decrypt(fileData, key);
            if(decryptedBytes == null){
                ConsoleLogger.info(TAG, "Decrypted FileData is Empty");
                return decryptedList;
            }

            bis = new ByteArrayInputStream(decryptedBytes);
            inr = new InputStreamReader(bis);
            bur = new BufferedReader(inr);
            String decryptedLine;
            while ((decryptedLine = bur.readLine()) != null) {
                decryptedList.add(decryptedLine);
            }
            if(inr != null) {
                // Closing the reader also closes bis. The finally block closes bis again, which
                // has no effect on a ByteArrayInputStream.
                inr.close();
            }
            return decryptedList;
        } catch (IOException e) {
            TagLogger.log(TAG, e.getMessage());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    TagLogger.log(TAG, e.getMessage());
                }
            }
        }
        return null;
    }
}
