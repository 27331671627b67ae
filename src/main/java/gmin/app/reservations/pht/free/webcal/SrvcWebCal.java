package gmin.app.reservations.pht.free.webcal;

import app.ui.ApptLookup;
import app.ui.DateFormatUtil;
import app.ui.EntryQuery;
import app.ui.DatabaseHelper;
import app.ui.EntryRow;
import app.ui.ProductExpiry;
import app.ui.NotificationHelper;
import app.ui.ReminderScheduler;
import app.ui.SettingsDatabase;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.ReservationDb;

import crypto.TokenCipher;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SrvcWebCal extends IntentService {

    private String             serverUrl            = System.getProperty( "webcal.server.url", "http://webcal-server.example/bin/cengine.php" ); // Server address
    private IntentFilter       filter               = new IntentFilter();
    SyncThread syncThread;
    Context                    context;

    public SrvcWebCal() {
        super("XHWCD");                        // used to name the worker thread, important only for debugging.

        filter.addAction("GDC");
        filter.addAction("GDG");
        filter.addAction("GDA");
        filter.addAction("CCD");
    }

    /**
     * Allocate a FileWriter; an existing file is overwritten.
     * @param ctx                    context owning the files directory
     * @param fName                  file name inside the files directory
     * @return FileWriter allocated or null.
     */
    private FileWriter openFileWriter( Context ctx, String fName ) {
        FileWriter fWriter = null;

        try {
            File file = new File( ctx.getFilesDir(), fName );
            fWriter = new FileWriter( file );
        } catch ( Exception e1 ) {
            fWriter = null;
        } // end catch

        if ( fWriter == null ) {
            return null;
        } else {
            return fWriter;
        } // end else
        
    } // end openFileWriter

    /**
     * Check connectivity to Internet.
     *              
     * @return true if network is connected, otherwise false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm      = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo         ani     = cm.getActiveNetworkInfo();
        
        return (ani != null && ani.isConnected());
    } // end isNetworkConnected

    /**
     * Is webcal configured: true or false.
     * The webcal is configured only when both settings are non empty.
     **/
    public static boolean isConfigured( Context ctx ) {

        // retrieve web settings ( account and pass )
        String      webAccount   = SettingsDatabase.findSetting( ctx, ctx.getString( R.string.TG_SEID_Web_Account ));  // Web account
        if ( webAccount == null || webAccount.isEmpty() ) {
            return false;
        } // end if

        String      webPassword  = SettingsDatabase.findSetting( ctx, ctx.getString( R.string.TG_SEID_Web_Password )); // Web password
                
        if ( webPassword == null || webPassword.isEmpty() ) {
            return false;
        } else {
            return true;
        }

    } // end isConfigured

    /**
     * Generate base settings script file.
     *
     * @param ctx          Active context
     *
     * @return             0 if no error, else 101
     */
    @SuppressWarnings( "ResultOfMethodCallIgnored" )
    private int writeBaseSettings( Context ctx ) {
        long            ms1         = SystemClock.elapsedRealtime();                // performance measuring
        SQLiteOpenHelper dbHelper    = new DatabaseHelper( ctx );                   // database access
        Writer           streamWriter;                                                      // streams
        
        // define the stream
        streamWriter = openFileWriter( ctx, ctx.getString( R.string.CG_WEB_SETTS_SCRIPT_NAME ));
        if ( streamWriter == null ) {
            return 101;
        } // end if

        // language code
        Locale   locale  = Locale.getDefault();
        String   cLang   = locale.getLanguage().toLowerCase().split( "_" )[0].split( "-" )[0];
        if ( !cLang.matches( "(en|es|de|fr|it|pl|pt|ru|ja|ko)")) {
            cLang = "en";
        } // end if

        final String tmp = ctx.getString( R.string.T_SET_VC );                        // settings template

        // replace script data
        String settingsScript = tmp;
        settingsScript = settingsScript.replaceAll( "(/\\*.*?\\*/)", "" );       // remove comments
        settingsScript = settingsScript.replace( "VAL_Gl_lang", cLang );

        settingsScript = settingsScript.replace( "VAL_Gl_coName", "...." );
        settingsScript = settingsScript.replace( "VAL_Gl_coIntro", "...." );
        settingsScript = settingsScript.replace( "VAL_Gl_coTel", "" );
        settingsScript = settingsScript.replace( "VAL_Gl_coEma", "" );
        settingsScript = settingsScript.replace( "VAL_Gl_locLat", "0" );
        settingsScript = settingsScript.replace( "VAL_Gl_locLng", "0" );

        settingsScript = settingsScript.replace( "VAL_Gl_viewFrom_hour", "32" );
        settingsScript = settingsScript.replace( "VAL_Gl_viewTo_hour", "43" );
        settingsScript = settingsScript.replace( "VAL_Gl_timeSlot_mins", "123" );

        settingsScript = settingsScript.replaceAll( "\t", " " );                             // remove all TAB characters
        settingsScript = settingsScript.replaceAll( "[ ]+", " " );                           // replace all duplicated spaces
        settingsScript = settingsScript.replaceAll( "\n$", "" );                             // remove the trailing <LF>
        
        // Write data to files
        try {
            streamWriter.append( settingsScript );
            streamWriter.flush();
            streamWriter.close();
            streamWriter = null;
        } catch ( Exception e1 ) {
            dbHelper.close();
            dbHelper = null;
            return 101;
        } // end catch
        
        return 0;
        
    } // end writeBaseSettings

    /**
     * Generate the 'full' settings script file.
     *
     * @param ctx          Active context
     *
     * @return             0 if no error, else 101
     */
    @SuppressWarnings( "ResultOfMethodCallIgnored" )
    private int writeFullSettings( Context ctx ) {
        long             ms1         = SystemClock.elapsedRealtime();                // performance measuring
        SQLiteOpenHelper dbHelper    = new DatabaseHelper( ctx );                   // database access
        Writer           streamWriter;                                                      // streams
        
        // define the stream
        streamWriter = openFileWriter( ctx, ctx.getString( R.string.CG_WEB_SETTS_SCRIPT_NAME ));
        if ( streamWriter == null ) {
            return 101;
        } // end if

        // language code
        Locale   locale  = Locale.getDefault();
        String   cLang   = locale.getLanguage().toLowerCase().split( "_" )[0].split( "-" )[0];
        if ( !cLang.matches( "(en|es|de|fr|it|pl|pt|ru|ja|ko)")) {
            cLang = "en";
        } // end if

        final String tmp = ctx.getString( R.string.T_SET_VC );                        // settings template
        
        // replace script data
        String settingsScript = tmp;
        settingsScript = settingsScript.replaceAll( "(/\\*.*?\\*/)", "" );       // remove comments

        settingsScript = settingsScript.replace( "VAL_Gl_lang", cLang );
        settingsScript = settingsScript.replace( "VAL_Gl_coName",
                                        SettingsDatabase.findSetting( ctx, getString( R.string.TDBS_CPRO_NAME )).replace( "'", "\\\'" ).replace( "\n", "<br>" ));
        settingsScript = settingsScript.replace( "VAL_Gl_coIntro",
                                        SettingsDatabase.findSetting( ctx, getString( R.string.TDBS_CPRO_INTR )).replace( "'", "\\\'" ).replace( "\n", "<br>" ));
        settingsScript = settingsScript.replace( "VAL_Gl_coTel", SettingsDatabase.findSetting( ctx, getString( R.string.TDBS_CPRO_CTEL )));
        settingsScript = settingsScript.replace( "VAL_Gl_coEma", SettingsDatabase.findSetting( ctx, getString( R.string.TDBS_CPRO_CEMA )));
        settingsScript = settingsScript.replace( "VAL_Gl_locLat", SettingsDatabase.findSetting( ctx, getString( R.string.TDBS_CPRO_LOLA )));
        settingsScript = settingsScript.replace( "VAL_Gl_locLng", SettingsDatabase.findSetting( ctx, getString( R.string.TDBS_CPRO_LOLG )));

        settingsScript = settingsScript.replace( "VAL_Gl_viewFrom_hour", "32" );
        settingsScript = settingsScript.replace( "VAL_Gl_viewTo_hour", "43" );
        settingsScript = settingsScript.replace( "VAL_Gl_timeSlot_mins", "123" );

        int mode = Integer.parseInt( SettingsDatabase.findSetting( ctx, getString( R.string.RS_ASMD )));
        if ( mode == ctx.getResources().getInteger( R.integer.SEC_BookMode_hdy )) {
            settingsScript = settingsScript.replace( "VAL_Gl_halfDay", "1" );
        } else {
            settingsScript = settingsScript.replace( "VAL_Gl_halfDay", "0" );
        } // end if

        settingsScript = settingsScript.replaceAll( "\t", " " );                             // remove all TAB characters
        settingsScript = settingsScript.replaceAll( "[ ]+", " " );                           // replace all duplicated spaces
        settingsScript = settingsScript.replaceAll( "\n$", "" );                             // remove the trailing <LF>
        
        // Write data to files
        try {
            streamWriter.append( settingsScript );
            streamWriter.flush();
            streamWriter.close();
            streamWriter = null;
        } catch ( Exception e1 ) {
            dbHelper.close();
            dbHelper = null;
            return 101;
        } // end catch

        return 0;
        
    } // end writeFullSettings

    
    /**
     * Generate the 'reservations' script file.
     *
     * @param ctx          Active context
     *
     * @return             0 if no error, else 101
     */
    @SuppressWarnings( "ResultOfMethodCallIgnored" )
    private int writeReservationsScript( Context ctx ) {
        long                 ms1     = SystemClock.elapsedRealtime();        // performance measuring
        DatabaseHelper       dbHelper= new DatabaseHelper( ctx );           // database access
        Writer               streamWriter;                                             // streams
        ArrayList<EntryRow>  ResourceList= ApptLookup.getAll( ctx, dbHelper );

        if ( ResourceList == null || ResourceList.size() == 0 ) {
            return 101;
        } // end if

        // -----------------------------------------------------------------------------------------
        // Create array content from the visible entries.
        // -----------------------------------------------------------------------------------------
        int                  eCount = 0;
        ArrayList<EntryRow>  eList  = EntryQuery.getAll( ctx, dbHelper );

        String   Get_sett_scr = "";

        for ( EntryRow eRow : eList ) {

            // skip entries that are not shown
            int bookable = eRow.getValues().getAsInteger( ctx.getString( R.string.entry_shown_schedule ));
            if ( bookable == 0 ) {
                continue;
            } // end if

            if ( !Get_sett_scr.isEmpty()) {
                Get_sett_scr += ",";
            } // end if

            // Dynamic colors
            Integer    rgba_bc  = eRow.getValues().getAsInteger( ctx.getString( R.string.entry_bg_color )); // background color
            String     main_bkg;                // background color
            String     main_txc;                // text color
            if ( rgba_bc != -1 ) {
                main_bkg = "#" + String.format("%x", rgba_bc ).substring( 2 );
                main_txc = "#" + String.format("%x", eRow.getValues().getAsInteger( ctx.getString( R.string.entry_tx_color ))).substring( 2 );
            } else {
                main_bkg  = "#ffffff";
                main_txc  = "#000000";
            } // end else

            int    irs = eRow.getValues().getAsInteger( ctx.getString( R.string.entry_irs ));

            // add data to body script
            Get_sett_scr += "\n{\nid:'" + eRow.getId() + "'," +
                               "\nname:'"+ eRow.getValues().getAsString( ctx.getString( R.string.entry_title )).replace( "'","\\\'" ) + "'," +
                               "irs:'" + irs +"'," +
                               "bgc:'" + main_bkg + "'," +
                               "txtc:'" + main_txc +"'}";

            eCount ++;

        } // end for

        if ( eCount == 0 ) {
            return 101;
        } // end if
        
        String resourceScript = "\n" + "var oa1220=[" + "\n" +
                                Get_sett_scr +
                               "\n" + "];";

        // define the stream
        streamWriter = openFileWriter( ctx, ctx.getString( R.string.CG_WEB_RESERV_SCRIPT_NAME ));
        if ( streamWriter == null ) {
            return 101;
        } // end if

        // write the template without comments
        try {
            streamWriter.append( ctx.getString( R.string.T_OACNFG ).replaceAll( "(/\\*.*?\\*/)", "" ));
        } catch ( Exception e1 ) {
            dbHelper.close();
            return 101;
        } // end catch

        // define time format inside javascript file
        try {
            if ( DateFormatUtil.is24HourFormat( ctx ) ) {
                streamWriter.append( "var oa1219='H:mm';" );
            } else {
                streamWriter.append( "var oa1219='h:mm a';" );
            } // end if
        } catch ( Exception e1 ) {
            dbHelper.close();
            return 101;
        } // end catch

        resourceScript = resourceScript.replaceAll( "\t", " " );     // remove all TAB characters
        resourceScript = resourceScript.replaceAll( "[ ]+", " " );   // replace all duplicated spaces
        resourceScript = resourceScript.replaceAll( "\n", "" );      // remove <LF> ends
        
        // Write data to file
        try {
            streamWriter.append( resourceScript );
        } catch ( Exception e1 ) {
            dbHelper.close();
            return 101;
        } // end catch

        // label shown on each reservation, chosen in the settings
        String labelMode = SettingsDatabase.findSetting( ctx, getString( R.string.TDBS_WCAL_LBL ));
        int    imageAlg;
        if ( !labelMode.equals( getString( R.string.WCAL_LBL_NONE ))) {
            if ( labelMode.equals( getString( R.string.WCAL_LBL_NUMBER ))) {
                imageAlg = R.id.wcal_lbl_number;
            } else if ( labelMode.equals( getString( R.string.WCAL_LBL_RESOURCE ))) {
                imageAlg = R.id.wcal_lbl_resource;
            } else if ( labelMode.equals( getString( R.string.WCAL_LBL_PROPERTY ))) {
                imageAlg = R.id.wcal_lbl_property;
            } else if ( labelMode.equals( getString( R.string.WCAL_LBL_OFF ))) {
                imageAlg = R.id.wcal_lbl_off;
            } else {
                imageAlg = R.id.wcal_lbl_none;
            } // end else
        } else {
            imageAlg = R.id.wcal_lbl_none;
        } // end else

        final List<Long>  cAnniList  = new ArrayList<Long>();
        Calendar          cal;              // used to access calendar data
        cal = Calendar.getInstance();
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 1 );      // 1 minute after midnight

        String reservScript = "\n" + "var oa1236=[" + "\n";

        // scan reservations
        final ArrayList<EntryRow>    c_rList = ReservationDb.loadUpcoming( ctx, dbHelper );

        for ( EntryRow rvRec : c_rList ) {
            final long   rvHd_id       = rvRec.getValues().getAsLong( ctx.getString( R.string.entry_irs_rv_hd_id ));
            final long   rv_pId        = rvRec.getValues().getAsLong( ctx.getString( R.string.rs_pola_hd_id ));
            int          rsDay         = rvRec.getValues().getAsInteger( ctx.getString( R.string.entry_rs_d ));
            int          rsMonth       = rvRec.getValues().getAsInteger( ctx.getString( R.string.entry_rs_m )) + 1;
            int          rsYear        = rvRec.getValues().getAsInteger( ctx.getString( R.string.entry_rs_y ));
            int          rsDuration    = rvRec.getValues().getAsInteger( ctx.getString( R.string.entry_r_dur_days ));
            String       strTitle      = null;
            
            if ( imageAlg == R.id.wcal_lbl_number ) {
                // use reservation number
                strTitle = "" + rvRec.getValues().getAsLong( ctx.getResources().getString( R.string.entry_brn ));

            } else if ( imageAlg == R.id.wcal_lbl_resource ) {
                // use description of the matching resource
                for ( EntryRow rsRow : ResourceList ) {
                    if ( rsRow.getId() == rvHd_id ) {
                        strTitle = rsRow.getValues().getAsString( ctx.getString( R.string.entry_descr ));
                        break;
                    } // end if
                } // end for

            } else if ( imageAlg == R.id.wcal_lbl_property ) {
                // use reservation property name
                strTitle = "" + rvRec.getValues().getAsString( ctx.getResources().getString( R.string.rs_pola_name ));
            } // end if
            
            if ( reservScript.endsWith( "}" )) {
                reservScript += ",\n";
            } // end if

            reservScript += "\n{ id:'" + rvRec.getId() + "',\n" +
                              "rid:'" + rv_pId + "',\n" +
                              "start:'" + rsYear + "-";

            if ( rsMonth < 10 ) {
                reservScript += "0";
            } // end if

            reservScript += rsMonth + "-";

            if ( rsDay < 10 ) {
                reservScript += "0";
            } // end if
            
            reservScript += rsDay + "'," + "\n" +
                              "dur_days:'" + rsDuration + "',color:";

            // Add reservation color
            for ( EntryRow step5_eRow : ResourceList ) {
                if ( step5_eRow.getId() == rvHd_id ) {
                    final Integer color = step5_eRow.getValues().getAsInteger( ctx.getString( R.string.entry_resource_irs ));
                    reservScript += "g" + color + "c";
                    break;
                } // end if
            } // end for

            if ( strTitle != null && !strTitle.isEmpty()) {
                strTitle = strTitle.replace( "'", "\\\'" ).replaceAll( "\n", "<br>" );
                reservScript += ",lbl:'" + strTitle + "'" ;
            } // end if

            reservScript += "}";

        } // end scanning reservations


        // Close array and stream
        reservScript = reservScript + "\n];\n";
        reservScript = reservScript.replaceAll( "\t", " " );   // remove all TAB characters
        reservScript = reservScript.replaceAll( "[ ]+", " " );           // replace all duplicated spaces
        reservScript = reservScript.replaceAll( "\n", "" );    // remove <LF> ends

        try {
            streamWriter.append( reservScript );
            streamWriter.flush();
            streamWriter.close();
            streamWriter = null;
            
        } catch ( Exception e1 ) {
            dbHelper.close();
            dbHelper = null;
            return 101;
        } // end catch
        
        return 0;
        
    } // end writeReservationsScript
    
    /**
     * Calculate MD5 hash for a given string.
     *
     * @param s       string to hash
     *
     * @return        MD5 digest
     */
    private String md5( String s ) {

        String digest = "";

        try {
            MessageDigest  md     = MessageDigest.getInstance( "MD5" );
            final byte[]   bytes  = s.getBytes();
            md.update( bytes );
            final byte[] md5bytes = md.digest();
            for ( byte b : md5bytes ) {
                digest += String.format("%02x", b & 0xff );
            } // end for
        } catch ( NoSuchAlgorithmException e ) {
            digest = "";
        } // end catch
        
        return digest;
        
    } // end md5
    
    /**
     * Send a local broadcast message with an operation result.
     * @param  op_result    result code (0 - OK, else error)
     */
    private void broadcastResult( int op_result ) {
        
        // Send data to broadcast receiver
        Intent intentB = new Intent( getApplicationContext().getPackageName() + ".upst");
        intentB.putExtra( "rc", op_result );
        LocalBroadcastManager.getInstance( context ).sendBroadcast( intentB );
        
    } // end broadcastResult

    /**
     * Start this service with the given action, if the webcal is valid and configured.
     */
    public static void startSync( Context activeCtx, String action ) {
        if ( !ProductExpiry.isWebcalValid( activeCtx )) {
            return;
        } // end if

        // Accepted only if webcal is configured.
        if ( !SrvcWebCal.isConfigured( activeCtx )) {
            return;
        } // end if

        Intent an_intent  = new Intent( activeCtx.getApplicationContext(), SrvcWebCal.class );
        an_intent.setAction( action );
        an_intent.putExtra( "lbr", 1 );
        
        // start background job for Upload
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            activeCtx.getApplicationContext().startService( an_intent );
        } else {
            ContextCompat.startForegroundService( activeCtx.getApplicationContext(), an_intent );
        }
        
    } // end startSync

    /**
     * Upload a script file to the server as multipart form data.
     *
     * @param sourceFileUri              full path of the file to upload
     * @param CLI_ACTION_Db_Operation    current service action
     *
     * @return  0           file uploaded ok
     *          102         upload error
     */
    public int uploadFile( String sourceFileUri, String CLI_ACTION_Db_Operation ) {
        long      ms1         = SystemClock.elapsedRealtime();    // performance measuring

        File       sourceFile = new File( sourceFileUri ); 

        String cOp [] = sourceFileUri.split( "/" );
        
        String fileName = cOp[cOp.length - 1];
        
        if ( !sourceFile.isFile() ) {
            return 102;
        } // end if

        int serverResponseCode = 0;

        try {
            // security/secure utility
            final TokenCipher                secUtil = new TokenCipher();

            Calendar   calendar2     = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ));
            calendar2.setTimeZone( TimeZone.getTimeZone( "UTC" ));

            // Basic Web scripts settings
            String          webAccount  = SettingsDatabase.findSetting( context, context.getString( R.string.TG_SEID_Web_Account ));  // company account
            String          webPassword;                                                                                             // company pass, digest
            String          agent_code  = "";                                                                                        // agent code from the package name

            if ( webAccount == null || webAccount.length() < 3 ) {
                return 102;
            } // end if

            // build agent code
            if ( context.getPackageName().endsWith( ".ds" ) || context.getPackageName().endsWith( ".ds.free" ) ) {
                agent_code = "ds";

            } else if ( context.getPackageName().endsWith( ".hr" ) || context.getPackageName().endsWith( ".hr.free" ) ) {
                agent_code = "hr";

            } else if ( context.getPackageName().endsWith( ".hr2" ) || context.getPackageName().endsWith( ".hr2.free" ) ) {
                agent_code = "hr2";

            } else if ( context.getPackageName().endsWith( ".hr2g" ) || context.getPackageName().endsWith( ".hr2g.free" ) ) {
                agent_code = "hr2g";

            } else if ( context.getPackageName().endsWith( ".ts" ) || context.getPackageName().endsWith( ".ts.free" ) ) {
                agent_code = "ts";

            } else if ( context.getPackageName().endsWith( ".dds" ) || context.getPackageName().endsWith( ".dds.free" ) ) {
                agent_code = "dds";

            } else if ( context.getPackageName().endsWith( ".dds2" ) || context.getPackageName().endsWith( ".dds2.free" ) ) {
                agent_code = "dds2";

            } else if ( context.getPackageName().endsWith( ".pht" ) || context.getPackageName().endsWith( ".pht.free" ) ) {
                agent_code = "pht";

            } // end else

            // digest support
            webPassword   = SettingsDatabase.findSetting( context, context.getString( R.string.TG_SEID_Web_Password ));

            if ( webPassword == null || webPassword.length() < 3 ) {
                return 102;
            } // end if

            webPassword = md5( webPassword );

            String lineEnd       = "\r\n";                                         // separate lines of data
            String twoHyphens    = "--";                                           // this combination is used for inserting multiple blocks
            String boundary      = "*****";                                        // string to define the end of header block
            int maxBufferSize    = 1024 * 1024;                                    // maximum buffer size in bytes

            FileInputStream fileInputStream = new FileInputStream( sourceFile );

            // authentication tokens in the query string
            String creds4 = "?aatk=" + TokenCipher.encode( secUtil.encrypt( calendar2.get( Calendar.MILLISECOND ) + " " + "YOUR_AGENT_KEY" ))
                          + "&at=" + TokenCipher.encode( secUtil.encrypt( calendar2.get( Calendar.MILLISECOND ) + " " + agent_code ))
                          + "&cosd=" + TokenCipher.encode( secUtil.encrypt( calendar2.get( Calendar.MILLISECOND ) + " " + webAccount ))
                          + "&cop=" + TokenCipher.encode( secUtil.encrypt( calendar2.get( Calendar.MILLISECOND ) + " " + webPassword ));

            // Open a HTTP  connection to  the URL
            URL url = new URL( serverUrl + creds4 );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput( true ); // Allow Inputs
            conn.setDoOutput( true ); // Allow Outputs
            conn.setUseCaches( false ); // Don't use a Cached Copy
            conn.setRequestMethod( "POST" );
            conn.setRequestProperty( "Connection", "Keep-Alive" );
            conn.setRequestProperty( "ENCTYPE", "multipart/form-data" );
            conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + boundary );
            conn.setRequestProperty( "uploaded_file", sourceFileUri );
            conn.getPermission();
            DataOutputStream dos = new DataOutputStream( conn.getOutputStream());

            // Write parameters: file
            dos.writeBytes( twoHyphens + boundary + lineEnd );
            dos.writeBytes( "Content-Disposition: form-data; name=\"uploaded_file\";filename=\""+ sourceFileUri + "\"" + lineEnd );
            dos.writeBytes( lineEnd );


            int bytesAvailable = fileInputStream.available(); // create a buffer of  maximum size
            int bufferSize = Math.min( bytesAvailable, maxBufferSize );
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form fields
            int bytesRead = fileInputStream.read( buffer, 0, bufferSize );

            while ( bytesRead > 0 ) {
                dos.write( buffer, 0, bufferSize );
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min( bytesAvailable, maxBufferSize );
                bytesRead = fileInputStream.read( buffer, 0, bufferSize);
            } // end while

            // send multipart form data necessary after file data
            dos.writeBytes( lineEnd );
            dos.writeBytes( twoHyphens + boundary + twoHyphens + lineEnd );

            // Responses from the server (code and message)
            serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();

            // Perform cleaning
            fileInputStream.close();
            fileInputStream = null;
            
            dos.flush();
            dos.close();
            dos = null;
            

        } catch ( Exception ex ) {
            ex.printStackTrace();
        } // end try/catch (Exception ex)

        Intent retIntent = new Intent();
        retIntent.putExtra( "swcrc", serverResponseCode );

        if ( serverResponseCode != 200 ) {

            NotificationHelper.showNotification( context, getString( R.string.C_nDPub_Chl_google ), getString( R.string.C_nTx_push_Reinitialize ), context.getString( R.string.NOT_ICNM_ERR ), R.drawable.db_ntf_updown_err,
                                                 1, false, false );

            return 102; // operation failed
        } else {
            return 0; // operation completed, no error
        } // end if

    } // end uploadFile


    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

    } // end onCreate


    // must implement at least
    @Override
    protected void onHandleIntent( Intent intent ) {
        String CLI_ACTION_Db_Operation         = intent.getAction();

        String channelId    = getString( R.string.C_nDPub_Chl_google ); // The id of the channel.

        // promote to foreground process for API >= 26
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            final NotificationChannel       xhwc         = new NotificationChannel( channelId, getString( R.string.C_nTx_push_Reinitialize ), NotificationManager.IMPORTANCE_LOW );
            xhwc.setShowBadge( false );
            final AudioAttributes aa =  new AudioAttributes.Builder()
           .setUsage( AudioAttributes.USAGE_NOTIFICATION)
           .setContentType( AudioAttributes.CONTENT_TYPE_MUSIC )
           .build();
            xhwc.setSound( null, aa );

            NotificationManagerCompat  manager = NotificationManagerCompat.from( context );
            manager.createNotificationChannel( xhwc );

            startForeground( 1001,
                  new NotificationCompat.Builder( context, channelId)
                 .setContentTitle( context.getString( R.string.TG_Sett_App_Name )).setSmallIcon( R.drawable.ps_reserve_uploading )
                 .setLargeIcon(BitmapFactory.decodeResource( getResources(), R.drawable.ic_note_notes)).setSound( null, AudioManager.STREAM_NOTIFICATION )
                 .setPriority( NotificationCompat.PRIORITY_MIN ).setAutoCancel( true )
                 .setContentText(getString( R.string.DBSync_Please_Wait ).replace( ":", "" )).build());

        } // end if(API >= 26 )

        
        if ( !isNetworkConnected()) {
            broadcastResult( 3 ); // service not available operation failed
            if ( CLI_ACTION_Db_Operation != null && ( CLI_ACTION_Db_Operation.equals( "GDC") || CLI_ACTION_Db_Operation.equals( "GDG") || CLI_ACTION_Db_Operation.equals( "GDA") )) {
                new ReminderScheduler();
                ReminderScheduler.reschedule( context );
            } // end if

        } else {
            syncThread = new SyncThread( context, CLI_ACTION_Db_Operation, ( int ) intent.getIntExtra( "lbr", 0 ));
            syncThread.run();               // on the service's worker thread, so requests run one after another
        } // end else

    } // end onHandleIntent


    class SyncThread extends Thread {

        DatabaseHelper        dbHelper           = null;
        Handler               handler            = null;

        Context               appContext;
        String                action;
        int                   mode;

        public SyncThread( Context ctx, String action, int mode ) {
            super();
            appContext       = ctx;
            this.action      = action;
            this.mode        = mode;
        } // end constructor

        @Override
        public void run() {
            int       err_code    = 0;                                                         // most methods return integers

            super.run();

            if ( !ProductExpiry.isWebcalValid( getApplicationContext())) {
                return;
            } // end if

            // retrieve web settings ( account and pass )
            String      webAccount   = SettingsDatabase.findSetting( appContext, getString( R.string.TG_SEID_Web_Account ));  // Web account
            if ( webAccount == null || webAccount.isEmpty()) {
                broadcastResult( 101 );
                return;
            } // end if

            String      webPassword  = SettingsDatabase.findSetting( appContext, getString( R.string.TG_SEID_Web_Password )); // Web password
            if ( webPassword == null || webPassword.isEmpty()) {
                broadcastResult( 101 );
                return;
            } // end if

            if ( action.equals( "GDA" )) {
            } // end if
            
            if ( action.equals( "CCD" )) {
                err_code = writeBaseSettings( appContext );
                if ( err_code == 0 ) {
                    err_code = uploadFile( appContext.getFilesDir() + File.separator + appContext.getString( R.string.CG_WEB_SETTS_SCRIPT_NAME ), action );
                    if ( err_code == 0 ) {
                        new ReminderScheduler().setSettingsSyncTime( appContext, System.currentTimeMillis());
                    } // end if
                } // end if
                
            } // end if

            if ( action.equals( "GDA" ) || action.equals( "GDC" )) {
                err_code = writeFullSettings( appContext );
                if ( err_code == 0 ) {
                    err_code = uploadFile( appContext.getFilesDir() + File.separator + appContext.getString( R.string.CG_WEB_SETTS_SCRIPT_NAME ), action );
                    if ( err_code == 0 ) {
                        new ReminderScheduler().setSettingsSyncTime( appContext, System.currentTimeMillis());
                    } // end if
                } // end if
                
            } // end if

            if ( action.equals( "GDA" ) || action.equals( "GDG" )) {
                err_code = writeReservationsScript( appContext );
                if ( err_code == 0 ) {
                    err_code = uploadFile( appContext.getFilesDir() + File.separator + appContext.getString( R.string.CG_WEB_RESERV_SCRIPT_NAME ), action );
                    if ( err_code == 0 ) {
                        new ReminderScheduler().setReservationsSyncTime( appContext, System.currentTimeMillis());
                    } // end if
                } // end if
            } // end if

            // Send result to broadcast receiver only on demand
            if ( this.mode == 1 ) {
                broadcastResult( err_code );
            } // end if

            // show the result as a notification
            String notification_Text;
            int    notification_Icon;

            if ( err_code == 0 ) {
                notification_Text  = getString( R.string.C_nTx_push_Operation_Ok );
                notification_Icon  = R.drawable.db_ntf_updown_ok;
            } else {
                notification_Text  = getString( R.string.C_nTx_push_Operation_Failed );
                notification_Icon  = R.drawable.db_ntf_updown_err;
            } // end else

            NotificationHelper.showNotification( appContext, getString( R.string.C_nDPub_Chl_google ), getString( R.string.C_nTx_push_Reinitialize ), notification_Text, notification_Icon,
                                                 1, false, false );

        } // end run
    } // end class SyncThread


} // end SrvcWebCal
