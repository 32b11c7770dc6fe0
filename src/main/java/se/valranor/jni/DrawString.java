/*
 * Draws text with one shared Paint into a bitmap of exactly its measured size and uploads it into
 * the bound 2D texture at x, y. The width and height come back packed in a long.
 */
package se.valranor.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class DrawString {
   /**
    * Shared by all calls; color and text size are overwritten on each call.
    */
   static Paint paint = new Paint();
   
   static {
       paint.setTextAlign(Paint.Align.LEFT);
       paint.setColor(0xffffffff);
       paint.setAntiAlias(true);
       paint.setTypeface(Typeface.MONOSPACE);
   }
   
   public static long drawStringToTexture(Context context, int format, int type, String text, int fontSize, int color, 
		   int x, int y, int limitWidth, int limitHeight) { // todo. limit implementation
       paint.setColor(color);
       paint.setTextSize(fontSize);
       int w = (int)Math.ceil(paint.measureText(text));
       // The height spans the font's ascent to descent, so it does not depend on which glyphs
       // appear.
       int h = (int)Math.ceil(paint.descent() - paint.ascent());
       // An empty string has nothing to draw, and a bitmap cannot be 0 pixels wide.
       if (w == 0)
    	   return h;
       Bitmap.Config cfg;
       // The 16-bit bitmap is used only for the RGB/565 pair, and ARGB_8888 is used for all
       // others.
       if (format == GLES20.GL_RGB && type == GLES20.GL_UNSIGNED_SHORT_5_6_5)
    	   cfg =  Bitmap.Config.RGB_565;
       else cfg =  Bitmap.Config.ARGB_8888;

       Bitmap bitmap = Bitmap.createBitmap(w, h, cfg);
       Canvas canvas = new Canvas(bitmap);
       // The baseline is placed at -ascent, so the tallest glyphs start at row 0.
       canvas.drawText(text, 0, -paint.ascent(), paint);
       GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, format, type);
       
       // The width sits in the high 32 bits and the height in the low ones: w = 100 and h = 20
       // give (100 << 32) | 20.
       return (((long)w) << 32) | h;
   }
}
