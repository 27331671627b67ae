package app.ui;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Field codec of the backup text format. An encoded value holds no '<', '>' or line break, so
 * the importers can take it as the text after the field's opening tag.
 */
public abstract class FileTransferConstants {
    /** The backup file format that BackupFileCreator writes and reads. */
    public static final int FILE_TYPE = 1;

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String escape(String value) { return encode(value); }

    public static String unescape(String value) { return decode(value); }
}
