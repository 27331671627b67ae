package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The photo list of a pet: one row per photo (EntryDao's table), each opening PhotoViewAct with
 * request code 21091; a row's thumbnail opens the photo full screen in PhotoView2Act. Photo files
 * live in the storage folder of the settings.
 */
public class RelatedRecordsLoader {
    private final Activity activity;
    private final DatabaseHelper db;

    public RelatedRecordsLoader(Activity activity, DatabaseHelper db) {
        this.activity = activity;
        this.db = db;
    }

    static String photoFolder(Context context) {
        return SettingsDatabase.findSetting(context, context.getString(R.string.field_settings_add_storage_path));
    }

    /** Reads the pet's photos and, on the ui handler, replaces the container's rows with them. */
    public void loadRecords(Handler ui, ProgressDialog progressDialog, final LinearLayout container, long petId, final String petName) {
        final String folder = photoFolder(activity);
        final ArrayList<EntryRow> photos = EntryDao.listForPet(petId, activity, db);
        ui.post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                for (final EntryRow photo : photos) {
                    ContentValues values = photo.getValues();
                    String file = values.getAsString(activity.getString(R.string.fn_db));
                    String title = values.getAsString(activity.getString(R.string.dcfn_db));
                    LinearLayout row = new LinearLayout(activity);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    ImageView image = new ImageView(activity);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    image.setImageBitmap(BitmapFactory.decodeFile(folder + "/" + file, options));
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(new Intent().setClassName(activity, "gmin.app.reservations.pht.free.PhotoView2Act")
                                    .putExtra("ifp", folder + "/" + file));
                        }
                    });
                    row.addView(image, new LinearLayout.LayoutParams(160, 160));
                    TextView text = new TextView(activity);
                    text.setText(title == null || title.isEmpty() ? file : title);
                    text.setPadding(16, 0, 0, 0);
                    row.addView(text);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent().setClassName(activity, "gmin.app.reservations.pht.free.PhotoViewAct");
                            intent.putExtra("id", photo.getId());
                            intent.putExtra("pfd", folder);
                            intent.putExtra("cn", petName);
                            activity.startActivityForResult(intent, 21091);
                        }
                    });
                    container.addView(row);
                }
            }
        });
    }

    /** Moves the camera's file into the photo folder and adds it to the pet's photos. */
    public void savePhoto(Activity activity, long petId, String photoPath) throws Exception {
        File source = new File(photoPath);
        File target = new File(photoFolder(activity), source.getName());
        target.getParentFile().mkdirs();
        // The camera's folder and the photo folder both lie in the app's primary external storage.
        if (!source.renameTo(target)) throw new IOException("Photo not moved: " + photoPath);
        ContentValues values = new ContentValues();
        values.put(activity.getString(EntryDao.PET), petId);
        values.put(activity.getString(R.string.fn_db), target.getName());
        Tables.insert(activity, db, EntryDao.TABLE, values);
    }
}
