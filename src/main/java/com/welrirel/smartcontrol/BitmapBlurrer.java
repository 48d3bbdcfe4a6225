/*
 * Produces a blurred, shrunk copy of a bitmap. The source is scaled to 40% of its size and passed
 * through the RenderScript intrinsic blur, and each RenderScript object created here is destroyed
 * before the new bitmap is returned.
 */
package com.welrirel.smartcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

class BitmapBlurrer {

    static Bitmap blur(Context context, Bitmap bitmap) {
        float BITMAP_SCALE_BLUR = 0.4f;
        float BITMAP_RADIUS_BLUR = 8;
        // Scaling first cuts the pixel work, and it makes the fixed radius cover more of the
        // picture. For example, 1080x1920 becomes 432x768. A side of 1 pixel rounds to 0, which
        // bitmap creation rejects.
        int width = Math.round(bitmap.getWidth() * BITMAP_SCALE_BLUR);
        int height = Math.round(bitmap.getHeight() * BITMAP_SCALE_BLUR);
        Bitmap copy = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // result is a copy of the scaled bitmap, so the output allocation has the same size and
        // pixel layout as the input allocation.
        Bitmap result = Bitmap.createBitmap(copy);
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur blurRenderScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation inAllocation = Allocation.createFromBitmap(renderScript, copy);
        Allocation outAllocation = Allocation.createFromBitmap(renderScript, result);
        // The intrinsic accepts radii above 0 up to 25, and 8 lies in that range.
        blurRenderScript.setRadius(BITMAP_RADIUS_BLUR);
        blurRenderScript.setInput(inAllocation);
        blurRenderScript.forEach(outAllocation);
        // forEach writes only into the allocation. copyTo is what moves the blurred pixels back
        // into result.
        outAllocation.copyTo(result);
        inAllocation.destroy();
        outAllocation.destroy();
        blurRenderScript.destroy();
        renderScript.destroy();
        return result;
    }
    
}
