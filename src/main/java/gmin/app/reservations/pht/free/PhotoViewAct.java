/*
 * Shows one stored photo record and offers actions on it: a toggle panel, editing its description,
 * deleting it after a confirmation dialog, and sharing the file. onCreate reads the record id,
 * folder and contact name from the "id", "pfd" and "cn" extras. It looks the record up through
 * EntryDao and builds photoPath from the folder and the stored file name. onStart loads photoPath
 * through PhotoView2Act.loadPhoto, and onResume refreshes the title and description text from the
 * database each time the screen returns.
 */
package gmin.app.reservations.pht.free;

import app.ui.ClipboardHelper;
import app.ui.CheckBoxDialog;
import app.ui.DatabaseHelper;
import app.ui.EntryDao;
import app.ui.RelatedRecordsLoader;
import app.ui.SlideAnimator;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class PhotoViewAct extends Activity {
    Activity activity = this;
    boolean panelShown;
    long recordId = -1;
    private DatabaseHelper dbHelper;
    private String photoPath;
    private String photoFolder;
    private String contactName;
    private SlideAnimator slideAnimator;

    /**
     * Handles the delete confirmation. Only the ok_button message deletes the record by recordId,
     * sets RESULT_OK and closes the screen; any other message does nothing.
     */
    Handler.Callback dialogCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_button)
                return false;

            EntryDao.deletePhoto(recordId, activity, dbHelper);
            setResult(RESULT_OK);
            finish();
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view);

        dbHelper = new DatabaseHelper(getApplicationContext());
        recordId = getIntent().getLongExtra("id", -1);
        photoFolder = getIntent().getStringExtra("pfd");
        contactName = getIntent().getStringExtra("cn");

        activity.findViewById(R.id.ll_panel).setVisibility(View.GONE);


        // panelShown mirrors ll_panel's visibility. It starts false, matching the GONE set just
        // above, and each click flips both the flag and the panel.
        findViewById(R.id.btn_paste_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                if (!panelShown) {
                    activity.findViewById(R.id.ll_panel).setVisibility(View.VISIBLE);
                    panelShown = true;
                }
                else {
                    activity.findViewById(R.id.ll_panel).setVisibility(View.GONE);
                    panelShown = false;
                }
            }
        });

        // Add or edit description
        findViewById(R.id.btn_memo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the description editor for this record. The "tn", "dcn1" and "dcn2" extras
                // pass the table and column names from resources, so the editor writes into the
                // same fields that onResume reads back.
                Intent in = new Intent(activity, EditDescrTextAct.class);
                in.putExtra("rid", Long.valueOf(recordId));
                in.putExtra("tl", contactName + " / " + activity.getString(R.string.ad_photo));
                in.putExtra("tn", activity.getString(R.string.dc_db));
                in.putExtra("dcn1", activity.getString(R.string.dcfn_db));
                in.putExtra("dcn2", activity.getString(R.string.dcn_db));

                startActivity(in);
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                finish();
            }
        });


        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CheckBoxDialog.showCheckBoxDialog(view, "?", "", dialogCallback, false);
            }
        });

        panelShown = false;

        // Without a record id, a folder or a matching row, onCreate stops here. photoPath then
        // stays null, and the share button, slide toggle and night backgrounds below are never set
        // up.
        if (recordId == -1 || photoFolder == null || photoFolder.trim().length() == 0)
            return;
        ContentValues retPhoto = EntryDao.getPhoto(recordId, activity, dbHelper);
        if (retPhoto == null)
            return;
        photoPath = photoFolder + '/' + retPhoto.getAsString(activity.getString(R.string.fn_db));
        // Takes the first app-specific external files directory and cuts it just before
        // "/Android". For example, "/storage/emulated/0/Android/data/pkg/files" becomes
        // "/storage/emulated/0".
        String extStorDir = ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0].toString();
        extStorDir = extStorDir.substring(0, extStorDir.indexOf("Android") - 1);
        // When the photo folder lies under that root, the label notes external storage and the
        // shown path has the root stripped. For example, folder "/storage/emulated/0/Pictures/x"
        // with file "a.jpg" shows "/Pictures/x/a.jpg".
        if (photoFolder.startsWith(extStorDir))
            ((TextView) findViewById(R.id.tv_path)).setText(activity.getString(R.string.photo_path).replace(":", " ") + "( " + getString(R.string.external_storage).replace(":", "") + " ): ");
        else
            ((TextView) findViewById(R.id.tv_path)).setText(activity.getString(R.string.photo_path) + ": ");
        ((TextView) findViewById(R.id.tv_phdir)).setText(photoFolder.replace(extStorDir, "") + "/" + retPhoto.getAsString(activity.getString(R.string.fn_db)));

        if (!ClipboardHelper.isShareAvailable(activity))
            findViewById(R.id.btn_share).setVisibility(View.GONE);
        else {
            findViewById(R.id.btn_share).setVisibility(View.VISIBLE);

            findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View _v) {
                    // Shares the file through the app's FileProvider, whose authority is the
                    // package name plus ".provider", and grants the receiver read access to the
                    // content URI. setPackage limits the receiver to the package named by the
                    // pname_posit string.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    File fileIn = new File(photoPath);
                    intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fileIn), "image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fileIn));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setPackage(getString(R.string.pname_posit));
                    startActivity(Intent.createChooser(intent, getResources().getText(R.string.ls_com_with)));
                }
            });
        }
        slideAnimator = new SlideAnimator();
        slideAnimator.setupToggle(activity);

        // Theme indexes above 4 get the night variant of the round button background on all four
        // panel buttons.
        if (ThemeUtils.getThemeIndex(activity) > 4) {
            findViewById(R.id.btn_share).setBackgroundResource(R.drawable.oval_panel_button_bg_night);
            findViewById(R.id.btn_paste_panel).setBackgroundResource(R.drawable.oval_panel_button_bg_night);
            findViewById(R.id.btn_delete).setBackgroundResource(R.drawable.oval_panel_button_bg_night);
            findViewById(R.id.btn_save).setBackgroundResource(R.drawable.oval_panel_button_bg_night);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the record here, rather than only in onCreate, lets text saved in
        // EditDescrTextAct show as soon as the user returns.
        if (dbHelper == null)
            return;
        ContentValues retPhoto = EntryDao.getPhoto(recordId, activity, dbHelper);
        if (retPhoto == null)
            return;
        ((TextView) findViewById(R.id.tv_text_top)).setText(retPhoto.getAsString(activity.getString(R.string.dcfn_db)));
        ((TextView) findViewById(R.id.tv_text)).setText(retPhoto.getAsString(activity.getString(R.string.dcn_db)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The progress overlay stays up until loadPhoto's callback hides it, and photoPath is
        // whatever onCreate managed to build.
        findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PhotoView2Act.loadPhoto(activity, photoPath, (ImageView) findViewById(R.id.photo_image_view), findViewById(R.id.progressbar_layout));
                ((ZoomImageView) activity.findViewById(R.id.photo_image_view)).setMaxZoom(10.0f);
            }
        }, 100L);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed before super.onDestroy, and the null check covers a dbHelper that
        // was never created.
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
