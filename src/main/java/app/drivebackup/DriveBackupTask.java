/*
 * Performs the individual Google Drive backup steps, each reporting a TaskCode with a message or
 * id through a ResultCallback so the caller can pick the next step. Drive calls run on one
 * single-thread executor, so steps queued by successive callbacks run one after another. They pass
 * data through shared fields: signIn builds driveService, queryRemoteFolder or createRemoteFolder
 * set folderId, queryRemoteFile or createRemoteFile set fileId, and createLocalBackupFile sets
 * localFilePath. uploadBackupFile needs all three set and replaces the remote file's name and
 * content with the local file. A remote step called before signIn finds driveService null, and its
 * catch turns that into the step's error code.
 */
package app.drivebackup;

import com.google.api.client.http.FileContent;

import com.google.api.client.http.javanet.NetHttpTransport;

import app.ui.BackupFileCreator;
import app.ui.DatabaseHelper;
import app.ui.SettingsDatabase;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import gmin.app.reservations.pht.free.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupTask {
    public DriveBackupTask(Context context) {
        appContext = context;
        driveService = null;
        fileName = null;
        localFilePath = null;
        // AppName has spaces turned into underscores and dots and commas dropped, then a dash and
        // the folder-name string are appended; for example "My App, v1.0" gives "My_App_v10-"
        // followed by that string. queryRemoteFolder matches folders by this exact name.
        folderName = appContext.getString(R.string.AppName).replaceAll("[ ]", "_")
                                                          .replaceAll("[\\.]", "")
                                                          .replaceAll("[\\,]", "")
                     + "-" + appContext.getString(R.string.google_drive_folder_name);
        folderId = null;
        fileId = null;
        matchedFileId = null;
    }

    /**
     * Builds the backup file on the device in the folder stored in settings, and reports
     * synchronously on the calling thread instead of through the executor. Any exception from the
     * creator is swallowed and treated like a null path.
     */
    public void createLocalBackupFile(ResultCallback callback) {
        if (appContext == null)
            return;
        String bcpFolder = SettingsDatabase.findSetting(appContext, appContext.getString(R.string.database_bcp_folder));
        DatabaseHelper dbHelper = new DatabaseHelper(appContext);
        boolean didError = false;
        localFilePath = null;
        try {
            localFilePath = BackupFileCreator.createBackupFile(bcpFolder, appContext, dbHelper, false);
        } catch (Exception ignored) {
        }
        if (localFilePath == null)
            didError = true;
        // didError is true exactly when the path is null, so the short-circuit keeps isEmpty from
        // running on null; an empty path is reported as an error too.
        if (didError || localFilePath.isEmpty()) {
            callback.onResult(Pair.create(TaskCode.TASK_CREATE_LOCAL_BCP_FILE_ERR, "Could not create backup file on the device."));
        }
        else {
            callback.onResult(Pair.create(TaskCode.TASK_CREATE_LOCAL_BCP_FILE_OK, "Could not sign in your Google account."));
        }
        return;
    }

    //Create remote folder in Drive
    public void createRemoteFolder(ResultCallback callback) {
        // The name check runs on the caller's thread; only the Drive call is queued on the
        // executor.
        if (folderName == null || folderName.isEmpty())
            callback.onResult(Pair.create(
                TaskCode.TASK_CREATE_REMOTE_FOLDER_ERROR, "Empty Drive Bcp Folder Name."));
        else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The folder is created at the Drive root with the Drive folder MIME type
                        // and the computed name. Drive allows duplicate names, so only the earlier
                        // queryRemoteFolder search keeps a second folder from appearing.
                        File fileMetadata = new File()
                               .setParents(Collections.singletonList("root"))
                               .setMimeType(folderMimeType)
                               .setName(folderName);
                        File file = driveService.files().create(fileMetadata).execute();
                        if (file == null) {
                            callback.onResult(Pair.create(
                                      TaskCode.TASK_CREATE_REMOTE_FOLDER_ERROR, "Could not create Drive folder."));
                        }
                        // The new id is stored so that createRemoteFile, which the controller
                        // calls next, places the file inside this folder.
                        folderId = file.getId();
                        //folderId: Use this reference to query the remote file.
                        callback.onResult(Pair.create(
                                            TaskCode.TASK_CREATE_REMOTE_FOLDER_OK, folderId));
                    }
                    catch (Exception ex) {
                        callback.onResult(Pair.create(
                            TaskCode.TASK_CREATE_REMOTE_FOLDER_ERROR, "Create Drive folder EX"));
                    }
                }
            });
        }
    }

    //Query remote bcp file - the result: the fileId of today's backup file.
    //Set the fileId if it exists; otherwise set the fileId to null.
    public void queryRemoteFile(ResultCallback callback) {
        if (appContext == null)
            return;
        //Format the filename: bcp-{yyyyMMdd-}[0-9]{4}{extension}
        String bcpFileMonthPattern;
        // The pattern accepts only today's date in local time: four-digit year, two-digit month
        // and day, a dash, any four digits, then the extension string. A file from an earlier day
        // therefore does not match, and a new placeholder gets created. The seconds on cal are
        // zeroed, but only year, month and day go into the pattern.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        bcpFileMonthPattern = "bcp-" +
                String.format(Locale.getDefault(), "%tY%tm%td-", cal, cal, cal)
                + "[0-9]{4}" + appContext.getString(R.string.bcp_extension);

        // With no folder id there is nothing to search, so the error is reported on the caller's
        // thread without touching Drive.
        if (folderId == null || folderId.isEmpty())
            callback.onResult(Pair.create(TaskCode.TASK_QUERY_REMOTE_FILE_ERROR, "Empty Drive Bcp Folder ID."));
        else {
            //Custom query with folderId.
            final String query;
            if (folderId != null && !folderId.isEmpty()) {
                // Drive query for files with the binary MIME type that are not trashed and whose
                // parents include folderId.
                query = "mimeType='" + drivefMimeType + "' and " + notTrashedQuery + " and '" + folderId + "' in parents";
            }
            else //Unknown folderId.
                query = "mimeType='" + drivefMimeType + "' and " + notTrashedQuery;

            //Get the remote file id
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Both ids are cleared first so that an id left from an earlier run cannot be
                    // reported as today's file.
                    fileId = null; matchedFileId = null;
                    try {
                        // Only files that have the binary MIME type, sit in folderId and are not
                        // trashed are listed. Pages are scanned until a match is found or none remain.
                        String pageToken = null;
                        do {
                        FileList result =  driveService.files().list()
                                .setQ(query).setSpaces("drive").setPageToken(pageToken).execute();
                        if (result!=null) {
                            for (File file : result.getFiles()) {
                                // Slashes are stripped from the name, and matches() must cover the
                                // whole remaining name, so any extra characters before or after
                                // the pattern make the file miss.
                                final String bcpName = file.getName().replaceAll("/", "");
                                if (bcpName.matches(bcpFileMonthPattern))  {
                                    fileId = file.getId(); //backup file's id
                                    // break leaves only the for loop; the do-while condition then
                                    // sees fileId set and stops paging, so the first match across
                                    // all pages wins.
                                    break;
                                }
                            }//End for
                        }
                        // A null page ends paging; otherwise the next token is followed until
                        // Drive returns none.
                        pageToken = (result != null) ? result.getNextPageToken() : null;
                        } while (fileId == null && pageToken != null);
                        // Not finding today's file is a normal outcome, reported with a null
                        // message so that the controller creates a placeholder.
                        if (fileId == null || fileId.isEmpty()) {
                            //fileId should not be empty.

                            callback.onResult(Pair.create(TaskCode.TASK_QUERY_REMOTE_FILE_NOT_EXIST, null));
                        }
                        else {
                            callback.onResult(Pair.create(TaskCode.TASK_QUERY_REMOTE_FILE_OK, fileId));
                        }
                    }
                    catch (Exception ex) {
                        // Any Drive or network failure, including a null driveService, ends up
                        // here as a query error.
                        callback.onResult(Pair.create(TaskCode.TASK_QUERY_REMOTE_FILE_ERROR, "Could not list drive files."));
                    }
                }
            });
        }

    }

    //Query remote folder - the result: the folderId of the backups folder.
    //Set the folderId if it exists; otherwise set the folderId to null.
    public void queryRemoteFolder(ResultCallback callback) {
        // Searches by MIME type only, with no parent filter and no page token, so only the first
        // page of non-trashed folders that Drive returns is checked.
        executor.execute(new Runnable() {
             @Override
             public void run() {
                 // Cleared first so that a stale id never survives a failed or empty search.
                 folderId = null;
                 try {
                     FileList result =  driveService.files().list()
                             .setQ("mimeType='" + folderMimeType + "' and " + notTrashedQuery).setSpaces("drive").execute();
                     //Loop through the files and find the backup folder.
                     for (File folder : result.getFiles()) {
                         // There is no break, so if several folders share the name, the last one
                         // in the listing is kept.
                         if (folder.getName().equals(folderName)) {
                             folderId = folder.getId(); //backup folder's id
                         }
                     }//End for
                     if (folderId == null || folderId.isEmpty()) {
                         //folderId should not be empty.
                         callback.onResult(Pair.create(TaskCode.TASK_QUERY_REMOTE_FOLDER_NOT_EXIST, null));
                     }
                     else {
                         callback.onResult(Pair.create(TaskCode.TASK_QUERY_REMOTE_FOLDER_OK, folderId));
                     }
                 }
                 catch (Exception ex) {
                     // A null listing or a failed call lands here and stops the chain with a
                     // notification.
                     callback.onResult(Pair.create(
                         TaskCode.TASK_QUERY_REMOTE_FOLDER_ERROR, "Drive bcp folder EX"));
                 }
             }
        });

    }

    /**
     * Uses the account already signed in on the device; no sign-in screen is shown, so with no
     * stored account the step reports TASK_SIGN_IN_ERROR.
     */
    public void signIn(ResultCallback callback) {
        if (appContext == null)
            return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(appContext);
                if (googleAccount == null)
                    callback.onResult(Pair.create(TaskCode.TASK_SIGN_IN_ERROR, "Could not sign in your Google account."));
                else {
                    googleAccount.getDisplayName();
                    googleAccount.getEmail();
                    //Use the credentials to authorize access to a Drive service client.
                    GoogleAccountCredential credential = GoogleAccountCredential
                            .usingOAuth2(appContext, Collections.singleton(DriveScopes.DRIVE_FILE));
                    // The credential requests only the DRIVE_FILE scope, which limits the client
                    // to files this app created or opened, so both queries see only those files.
                    credential.setSelectedAccount(googleAccount.getAccount());
                    //Create a Drive client (java api)
                    driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                            .setApplicationName(appContext.getString(R.string.app_name))
                            .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                            .build();
                    if (driveService == null)
                        callback.onResult(Pair.create(TaskCode.TASK_SIGN_IN_ERROR, "Could not sign in your Google account."));
                    else
                        callback.onResult(Pair.create(TaskCode.TASK_SIGN_IN_OK,"Ok - signed into Google account."));
                }
            }
        });
    }

    //Create remote file in Drive
    public void createRemoteFile(ResultCallback callback) {
        // The placeholder name has zeros for the date and counter, so it never matches
        // queryRemoteFile's date pattern until the upload gives it the local file's name.
        final String bcpFileName =
                "bcp" + "-" + "00000000" + "-0000" + appContext.getString(R.string.bcp_extension);
        // Needs folderId from queryRemoteFolder or createRemoteFolder; the check runs before
        // anything is queued.
        if (folderId == null || folderId.isEmpty())
            callback.onResult(Pair.create(TaskCode.TASK_CREATE_REMOTE_FILE_ERROR, "Empty Drive Bcp Folder ID."));
        else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Reset so that a failed create cannot leave an older id behind for
                    // uploadBackupFile.
                    fileId = null;
                    try {
                        //Empty file
                        File fileMetadata = new File()
                               .setMimeType(fileMimeType)
                               .setName(bcpFileName);
                        fileMetadata.setParents(Collections.singletonList(folderId));
                        File file = driveService.files().create(fileMetadata)
                                    .execute();
                        if (file != null) {
                            fileId = file.getId(); //Drive file id
                        }
                        // A null response or empty id is treated like an exception. The success
                        // message carries text rather than the id, because the id stays in fileId
                        // for the upload.
                        if (fileId == null || fileId.isEmpty())
                             callback.onResult(Pair.create(TaskCode.TASK_CREATE_REMOTE_FILE_ERROR, "Could not create Drive Bcp File."));
                        else
                            callback.onResult(Pair.create(TaskCode.TASK_CREATE_REMOTE_FILE_OK, "Created Bcp File."));
                    } catch (Exception ex) {
                        callback.onResult(Pair.create(TaskCode.TASK_CREATE_REMOTE_FILE_ERROR, "Could not create Drive Bcp File."));
                    }
                }
            });
        }
    }

    //Upload backup file to Google Drive
    public void uploadBackupFile(ResultCallback callback) {
        // All three shared values must already be set by earlier steps; the first one found
        // missing decides the error message, and nothing is queued.
        if (folderId == null || folderId.isEmpty() )
            callback.onResult(Pair.create(TaskCode.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Drive Bcp FOLDER_ID."));
        else if (fileId == null || fileId.isEmpty() )
            callback.onResult(Pair.create(TaskCode.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Drive Bcp FILE_ID."));
        else if (localFilePath == null || localFilePath.isEmpty())
            callback.onResult(Pair.create(TaskCode.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Local Bcp FILE_PATH."));
        else {
            // The name is the part after the last slash: "/data/bcp/backup.bin" gives
            // "backup.bin". A path with no slash is used whole, since lastIndexOf returns -1 and
            // the substring starts at 0.
            fileName = localFilePath.substring(localFilePath.lastIndexOf("/") + 1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        //File's metadata
                        File metadata =  new File()
                                    .setName(fileName);
                        java.io.File filePath = new java.io.File(localFilePath);
                        // The update call replaces both the content and the name of the file found
                        // or created earlier, so the remote file is overwritten in place under the
                        // local file's name.
                        FileContent content = new FileContent(uploadMimeType, filePath);
                        //Update an existing file's metadata and content.
                        File fileCreated = (File) driveService.files().update(fileId, metadata, content)
                                .execute();

                        // Success is reported whenever the update call returns without throwing.
                        callback.onResult(Pair.create(TaskCode.TASK_UPLOAD_BCP_FILE_OK, "App Backup File updated on Cloud Drive"));
                    }
                    catch (Exception ex) {
                        callback.onResult(Pair.create(TaskCode.TASK_UPLOAD_BCP_FILE_ERROR, "App Backup File Update Failed"));
                    }
                }
            });
        }

    }

    /**
     * Added to every listing query so that files in the trash are ignored.
     */
    private final String notTrashedQuery = "trashed=false";
    private final String folderMimeType = "application/vnd.google-apps.folder";
    /**
     * The listing MIME type equals the MIME type given to placeholders, which is how
     * queryRemoteFile finds them.
     */
    private final String drivefMimeType = "application/x-binary";
    private final String fileMimeType = "application/x-binary";
    /**
     * Uploads reuse the placeholder MIME type.
     */
    private String uploadMimeType = fileMimeType;

    Context appContext;
    /**
     * One worker thread handles all Drive calls, so steps run in submission order and never
     * overlap; that is what lets the id fields below pass from one step to the next without
     * locking.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set by signIn and null until then.
     */
    private Drive driveService;
    private String folderName;
    /**
     * Set by queryRemoteFolder or createRemoteFolder, and read by queryRemoteFile,
     * createRemoteFile and uploadBackupFile.
     */
    private String folderId;
    /**
     * Set by queryRemoteFile or createRemoteFile, and read by uploadBackupFile.
     */
    private String fileId;
    private String matchedFileId;
    private String fileName;
    /**
     * Set by createLocalBackupFile; the upload reads both the path and its last segment.
     */
    private String localFilePath;

    /**
     * Receives a Pair<TaskCode, String> typed as Object; depending on the code, the String is a
     * message, an id or null.
     */
    interface ResultCallback {
        void onResult(Object result);
    }
    /**
     * Each step reports one OK code and one error code, and the two query steps also report a
     * NOT_EXIST code when nothing matches.
     */
    public enum TaskCode {
                  TASK_SIGN_IN_OK,
                  TASK_SIGN_IN_ERROR,
                  TASK_CREATE_LOCAL_BCP_FILE_OK,
                  TASK_CREATE_LOCAL_BCP_FILE_ERR,
                  TASK_QUERY_REMOTE_FOLDER_OK,
                  TASK_QUERY_REMOTE_FOLDER_NOT_EXIST,
                  TASK_QUERY_REMOTE_FOLDER_ERROR,
                  TASK_CREATE_REMOTE_FOLDER_OK,
                  TASK_CREATE_REMOTE_FOLDER_ERROR,
                  TASK_QUERY_REMOTE_FILE_OK,
                  TASK_QUERY_REMOTE_FILE_NOT_EXIST,
                  TASK_QUERY_REMOTE_FILE_ERROR,
                  TASK_CREATE_REMOTE_FILE_OK,
                  TASK_CREATE_REMOTE_FILE_ERROR,
                  TASK_UPLOAD_BCP_FILE_OK,
                  TASK_UPLOAD_BCP_FILE_ERROR }
}
