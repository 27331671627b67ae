/*
 * Shows one image file full-screen in a zoomable view, with the file name as a title and a button
 * that closes the screen. onCreate reads the path from the "ifp" extra, and onStart loads the
 * image with a short delay through the static loadPhoto. PhotoViewAct calls loadPhoto as well.
 */
package gmin.app.reservations.pht.free;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class PhotoView2Act extends Activity {
    Activity activity = this;
    private String imagePath = null;

    public static void loadPhoto(Context context, String filePath, ImageView imageView, View progressBar) {
        String fpStr = "file:///" + filePath;
        Picasso
                .with(context)
                .load(fpStr)
                .noFade()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(imageView, new Callback() {
                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_zoom);
        activity.findViewById(R.id.ll_panel).setVisibility(View.GONE);
        // The path is used only when the extra is present and non-empty. An unreadable file or a
        // directory ends onCreate early, before the close button gets its listener, but imagePath
        // has already been set by then.
        if (getIntent().hasExtra("ifp")
                && getIntent().getStringExtra("ifp") != null
                && !getIntent().getStringExtra("ifp").isEmpty()) {
            imagePath = getIntent().getStringExtra("ifp");

            File photoFile = new File(imagePath);
            if (!photoFile.canRead())
                return;
            if (photoFile.isDirectory())
                return;
            ((TextView) findViewById(R.id.tv_text_top)).setText(photoFile.getName());
        }

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The overlay stays visible until loadPhoto's callback hides it. The 100 ms delay defers
        // the load until after the start callbacks have run. setMaxZoom requires photo_image_view
        // to be a ZoomImageView, or the cast throws.
        findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPhoto(activity, imagePath, (ImageView) findViewById(R.id.photo_image_view), findViewById(R.id.progressbar_layout));
                ((ZoomImageView) activity.findViewById(R.id.photo_image_view)).setMaxZoom(10.0f);
            }
        }, 100L);
    }

}
