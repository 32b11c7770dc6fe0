/*
 * Captures the benchmark's GL surface into a bitmap, draws the results view over it, saves it as a
 * PNG under external storage and offers to share it. shareScreenshot shows a progress dialog,
 * reads the pixels in a job queued on the GL view, then posts back to the UI thread to draw the
 * overlay. saveOrShareImage writes the file in the background and, on success, replaces the
 * progress dialog with one that has share and close buttons. onDismiss is called both when that
 * dialog closes and when saving fails.
 */
package se.valranor.nenamark;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import se.valranor.jni.NativeGlView;
import se.valranor.jni.NativeLib;

public class Screenshot {

    public static void shareScreenshot(final Context context,
                                       final NativeLib lib,
                                       final NativeGlView view,
                                       final View resultsView,
                                       final String msg,
                                       final DialogInterface.OnDismissListener onDismiss) {
        final int width = view.getWidth();
        final int height = view.getHeight(); 
        // Four bytes per ARGB_8888 pixel, e.g. an 800x480 view needs 1,536,000 bytes.
        final int size = width * 4 * height;    

        final Dialog progress = new Dialog(context, R.style.OverlayDialog);
        progress.setContentView(R.layout.progress);
        ((TextView)progress.findViewById(R.id.message)).setText("Capturing screen..");
        progress.show();

        // Pixels are read in the queued job; creating the overlay and drawing the view are then
        // moved to the UI thread with post.
        view.queueEvent(2, new Runnable() {
            public void run() {
                ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(size);
                // Native order makes asIntBuffer combine each pixel's four bytes into an int the
                // same way the platform lays out ints.
                pixelBuffer.order(ByteOrder.nativeOrder());
                NativeLib.glReadPixelsARGB8888(0, 0, width, height, pixelBuffer);
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                int[] pixels = new int[width * height]; 
                pixelBuffer.asIntBuffer().get(pixels);
                // The stride equals width because the int array holds the rows back to back.
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                view.post(new Runnable() {
                    public void run() {
                        // Overlay results view on screenshot..
                        Canvas canvas = new Canvas(bitmap);
                        // Drawing the results view onto the bitmap's canvas puts the overlay into
                        // the saved image.
                        resultsView.draw(canvas);
                        saveOrShareImage(context, msg, bitmap, onDismiss, progress);
                    }
                });
            }
        });
    }

    static void saveOrShareImage(final Context context,
                                 final String msg, 
                                 final Bitmap bitmap,
                                 final DialogInterface.OnDismissListener onDismiss,
                                 final Dialog progress) {
        final Dialog dialog = new Dialog(context, R.style.OverlayDialog);

        dialog.setContentView(R.layout.screenshot);
        dialog.setCancelable(true);
        // Closing this dialog reports through onDismiss; the failure path below calls the listener
        // directly.
        dialog.setOnDismissListener(onDismiss);
        ((TextView)progress.findViewById(R.id.message)).setText("Saving screenshot..");

        ImageView img = (ImageView)dialog.findViewById(R.id.screenshot_image);
        img.setImageBitmap(bitmap);

        @SuppressWarnings("deprecation")
        AsyncTask<Bitmap, Void, File> saveTask = new AsyncTask<Bitmap, Void, File>() {
            @Override
            protected File doInBackground(Bitmap... bitmaps) {
                Bitmap bitmap = bitmaps[0];
                // If the folder cannot be made, opening the stream fails below and the task
                // returns null.
                File path = new File(Environment.getExternalStorageDirectory(), "NenaMark2");
                path.mkdirs();
                Time now = new Time();
                now.setToNow();
                
                String filename = "NenaMark2";
                String extra = "";
                // Names carry the time only to the minute, so later shots in the same minute get a
                // suffix: the base name first, then _0 up to _8; if all ten exist, the loop ends
                // on the _8 name and that name is used.
                for(int n=0;n<10;++n) {
                    String time =  now.format("%Y-%m-%d_%H%M");
                    filename = String.format("NenaMark2_%s%s.png", time, extra);
                    if(!(new File(path, filename)).exists()) break;
                    extra = "_" + String.valueOf(n);
                }
                
                File file = new File(path, filename);
                try {
                    FileOutputStream ostream = new FileOutputStream(file);
                    // The quality value 100 has no effect for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                    ostream.close();
                } catch (Exception e) {
                    // Any write failure yields null, which onPostExecute reports with a toast.
                    file = null;
                }
                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                // Runs on the UI thread, and the progress dialog is closed on both outcomes.
                progress.dismiss();
                if(file != null) {                    
                    // File URI of the saved PNG, shown as the dialog's detail text and sent as the
                    // stream extra when sharing.
                    final String share_url = "file://" + file.getAbsolutePath();
                    ((TextView)dialog.findViewById(R.id.title_detail)).setText(share_url);
                    Button share = (Button)dialog.findViewById(R.id.screenshot_share);
                    share.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                sharingIntent.setType("image/png");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(share_url));
                                context.startActivity(Intent.createChooser(sharingIntent, "Share with.."));
                                dialog.dismiss();
                            }
                    });

                    dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                    });

                    dialog.show();
                } else {
                    Toast.makeText(context, "Failed to save file..", Toast.LENGTH_SHORT).show();
                    // Passes null because no dialog was shown, so the listener must accept a null
                    // dialog.
                    onDismiss.onDismiss(null);
                }
            }
        };
        saveTask.execute(bitmap);
    }




}
