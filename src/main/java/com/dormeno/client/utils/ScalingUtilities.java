/*
 * Builds a rounded-corner copy of a bitmap by drawing a rounded-rectangle mask on a fresh canvas
 * and then compositing the source through that mask.
 */
package com.dormeno.client.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ScalingUtilities {

    /**
     * 返回一张新的圆角图片，原图不变。radius是圆角半径（像素），比图片一半还大时就是圆形或椭圆。
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        // ARGB_8888 keeps an alpha channel, so the pixels cut away at the corners can stay
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        // 先画圆角矩形作遮罩，再用SRC_IN只保留原图落在遮罩内的部分
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // The transfer mode is set only after the mask is drawn, because SRC_IN keeps source
        // pixels only where the mask already put alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
