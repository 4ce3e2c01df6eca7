/*
 * Static helpers that crop, scale, rotate, fade and release Android bitmaps. Most of them go
 * through the native holder: storeBitmap takes the bitmap, one operation runs, and
 * getBitmapAndFree hands back the result. copyBitmapWithCheck crops and passes an immutable result
 * to convertToMutable. That method moves the pixels through a memory-mapped cache file so the
 * source can be recycled before the copy is allocated. dumpBitmap is the shared release step, and
 * sBitmapOpts stays null until initBitmapFactoryOptions runs.
 */
package com.evberel.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Debug;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public final class Bitmaps {
    /**
     * Shared decoder options, filled in by initBitmapFactoryOptions; reading them earlier yields
     * null.
     */
    public static BitmapFactory.Options sBitmapOpts;

    public static void initBitmapFactoryOptions() {
        sBitmapOpts = new BitmapFactory.Options();
        sBitmapOpts.inPreferredConfig = Bitmaps.getBestBitmapConfig();
        // Asks the decoder for bitmaps that can be drawn on without a later convertToMutable pass.
        sBitmapOpts.inMutable = true;
    }


    // wenn die Bitmap bearbeitet werden soll, dann muss sie mutable sein
    /**
     * @param source Quelle
     * @param x_offs Horizontal-Offset
     * @param y_offs Vertikal-Offset
     * @param width Breite des Ausschnitts
     * @param height Hoehe des Ausschnitts
     * @param configuration Bitmap.Config-Konfigurationsparameter
     * @return null im Fehlerfall, sonst die (bei Bedarf in ein bearbeitbares Bitmap
     * umgewandelte) Zuschneide-Bitmap gemaess angegebener Range
     */
    public static Bitmap copyBitmapWithCheck(Bitmap source, int x_offs, int y_offs,
                                             int width, int height, Bitmap.Config configuration)
            throws OutOfMemoryError {
        // Only the size is clamped, not the offsets: for a width-100 source, x_offs 80 and width
        // 50 become width 20.
        if ((x_offs + width) > source.getWidth()) {
            width = source.getWidth() - x_offs;
        }
        if ((y_offs + height) > source.getHeight()) {
            height = source.getHeight() - y_offs;
        }

        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder();
        Bitmap resBitmap = null;
        try {
            jniBitmapHolder.storeBitmap(source);
            // The holder takes end coordinates, not sizes, so x_offs 10 with width 20 crops
            // columns 10 up to 30.
            jniBitmapHolder.cropBitmap(x_offs, y_offs, x_offs + width, y_offs + height);
            resBitmap = jniBitmapHolder.getBitmapAndFree();
            if (resBitmap == null) { // JNI-Zuschnitt fehlgeschlagen, Fallback ueber Bitmap.createBitmap
                resBitmap = Bitmap.createBitmap(source, x_offs, y_offs, width, height);
            }
            // Either crop path can return an immutable bitmap; configuration is used by
            // convertToMutable only in its IOException fallback.
            if (!resBitmap.isMutable()) {
                resBitmap = Bitmaps.convertToMutable(resBitmap, configuration);
                SIGNificantLog.d("Bitmaps, createBitmapWithCheck, mu\u00dfte durch convertBitmaptoMuteable Bitmap mutable machen, da sie immutable war!");
            }
        } catch (IllegalArgumentException e) {
            // A runtime failure, such as createBitmap rejecting offsets outside the source,
            // releases any partial result and returns null. OutOfMemoryError is an Error, so it
            // passes through to the caller.
            resBitmap = Bitmaps.dumpBitmap(resBitmap);
        } catch (RuntimeException rte) {
            resBitmap = Bitmaps.dumpBitmap(resBitmap);
        }
        return resBitmap;
    }

    /**
     * Frees the holder's native data for the bitmap and recycles it; the result is null for every
     * input, so callers assign it back to drop their reference.
     */
    public static Bitmap dumpBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(bitmap);
                jniBitmapHolder.freeBitmap();
                bitmap.recycle();
            }
            return null;
        }

        return bitmap;
    }

    /**
     * Machen wir eine immutable Bitmap mutable.
     *
     * @param immutableBitmap Die zu bearbeitende Bitmap
     * @param ipackConfig Bitmap.Config-Konvertierungsparameter
     * @return Die mutable Bitmap oder die Original-Bitmap, falls diese bereits mutable war,
     * oder null, falls keine Bitmap uebergeben wurde.
     */
    public static Bitmap convertToMutable(Bitmap immutableBitmap, Bitmap.Config ipackConfig) {
        if (immutableBitmap == null) {
            return null;
        }

        if (ipackConfig == null) {
            ipackConfig = Bitmap.Config.ARGB_8888;
        }

        Bitmap resultBitmap = immutableBitmap;
        RandomAccessFile rafExch = null;

        try {
            // A bitmap that is already mutable comes back as the same object.
            if (!immutableBitmap.isMutable()) {
                String tmpimg_path = AppContext.mContext.getCacheDir()
                        + File.separator + "bitmapdump.img";
                File file = new File(tmpimg_path);

                rafExch = new RandomAccessFile(file, "rw");

                final int width = immutableBitmap.getWidth();
                final int height = immutableBitmap.getHeight();
                final Bitmap.Config config = immutableBitmap.getConfig();
                MappedByteBuffer map;

                FileChannel fc = rafExch.getChannel();
                // The mapping is rowBytes times height bytes; an ARGB_8888 bitmap 100 wide with
                // 400 row bytes and 50 rows maps 20000 bytes.
                map = fc.map(FileChannel.MapMode.READ_WRITE, 0,
                        immutableBitmap.getRowBytes() * height);
                // Once the pixels sit in the file-backed buffer, the source can be recycled before
                // the new bitmap is allocated, so two full pixel copies are not held in memory at
                // once.
                immutableBitmap.copyPixelsToBuffer(map);
                //recycle the source bitmap, this will be no longer used.
                immutableBitmap = dumpBitmap(immutableBitmap);

                // create a new bitmap to load the bitmap again. Probably the memory will be available.
                resultBitmap = Bitmap.createBitmap(width, height, config);
                ((Buffer) map).position(0);
                // load it back from temporary
                resultBitmap.copyPixelsFromBuffer(map);
                // close the temporary file and channel , then delete that also
                fc.close();
                file.delete();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // If the failure came before the round-trip, resultBitmap is still the original; it is
            // copied as mutable in ipackConfig and then released.
            Bitmap sourceBitmap = resultBitmap;
            resultBitmap = sourceBitmap.copy(ipackConfig, true);
            dumpBitmap(sourceBitmap);
        } finally {
            // Runs on success and failure alike, so the file handle is closed whichever path was
            // taken.
            GeneralUtils.closeQuietly(rafExch);
        }

        return resultBitmap;
    }

    /**
     * Gibt im Ziel-Android eine "optimale Bitmap-Packkonfiguration" zurueck.
     *
     * @return Bitmap.Config-Wert
     */
    public static Bitmap.Config getBestBitmapConfig() {
        int maxDeviceResolution = Math.max(
                AppContext.mResources.getDisplayMetrics().widthPixels,
                AppContext.mResources.getDisplayMetrics().heightPixels);
        String deviceBoard = android.os.Build.BOARD;

        if (deviceBoard.contains("MSM8974")) {
        }

        SIGNificantLog.i("Significant", "Bitmaps, getBestBitmapConfig, Setting Bitmap.Config to Bitmap.Config.ARGB_8888.");
        // Every device gets ARGB_8888 here, whatever the resolution or board read above.
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * Draws src onto a new bitmap of the same size and config, with the paint's alpha (0 to 255)
     * setting how opaque the drawn pixels are.
     */
    public static Bitmap toWatermark(Bitmap src, int alpha, int watermarkColor) {
        Bitmap result = Bitmap.createBitmap(
                src.getWidth(),
                src.getHeight(),
                src.getConfig());
        Paint p = new Paint();
        p.setColor(watermarkColor);
        // setAlpha comes after setColor, so this alpha replaces the alpha byte of watermarkColor.
        p.setAlpha(alpha);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, p);
        // The caller's src is recycled, and assigning to the parameter does not clear the caller's
        // reference, so it must not be used afterwards.
        src = Bitmaps.dumpBitmap(src);
        return result;
    }

    public static void logHeap() {
        // Divides by 1 << 20 (1048576) to turn bytes into megabytes.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / ((double) (1 << 20));
        Double available = new Double(Debug.getNativeHeapSize()) / ((double) (1 << 20));
        Double free = new Double(Debug.getNativeHeapFreeSize()) / ((double) (1 << 20));
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        SIGNificantLog.d("debug. =================================");
        SIGNificantLog.d("debug.heap native: allocated " + df.format(allocated) + "MB of " +
                df.format(available) + "MB (" + df.format(free) + "MB free)");
        // These use long division before formatting, so the values are whole megabytes; 1.5 MB
        // prints as 1.00.
        SIGNificantLog.d("debug.memory: allocated: " + df.format(
                Runtime.getRuntime().totalMemory() / 1048576) + "MB of " +
                df.format(Runtime.getRuntime().maxMemory() / 1048576) + "MB (" +
                df.format(Runtime.getRuntime().freeMemory() / 1048576) + "MB free)");
    }

    /**
     * Uses nearest-neighbour scaling to newWidth by newHeight; inputData itself is not recycled by
     * this method.
     */
    public static Bitmap scaleWithJNIBitmapholder(Bitmap inputData, int newWidth, int newHeight) {
        JniBitmapHolder holder = new JniBitmapHolder();
        holder.storeBitmap(inputData);
        holder.scaleBitmap(newWidth, newHeight, JniBitmapHolder.ScaleMethod.NearestNeighbour);
        return holder.getBitmapAndFree();
    }

    /**
     * A 90-degree turn swaps the sides, so a 100x50 input comes back 50x100.
     */
    public static Bitmap rotate90CwWithJNIBitmapholder(Bitmap inputData) {
        JniBitmapHolder holder = new JniBitmapHolder();
        holder.storeBitmap(inputData);
        holder.rotateBitmapCw90();
        return holder.getBitmapAndFree();
    }

    public static Bitmap rotate90CcwWithJNIBitmapholder(Bitmap inputData) {
        JniBitmapHolder holder = new JniBitmapHolder();
        holder.storeBitmap(inputData);
        holder.rotateBitmapCcw90();
        return holder.getBitmapAndFree();
    }

    public static Bitmap rotate180WithJNIBitmapholder(Bitmap inputData) {
        JniBitmapHolder holder = new JniBitmapHolder();
        holder.storeBitmap(inputData);
        holder.rotateBitmap180();
        return holder.getBitmapAndFree();
    }

    public static NinePatchDrawable dumpNinePatch(NinePatchDrawable drawable) {
        return null;
    }

}
