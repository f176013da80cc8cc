/*
 * A LinearLayout clipped to a rounded outline, with a radius of 12dp in portrait and 4dp in
 * landscape. The outline reaches one radius below the bottom edge, and in landscape one radius
 * left of the left edge. So only the top corners look rounded in portrait, and only the top-right
 * corner in landscape. onMeasure records the measured size in viewWidth and viewHeight.
 */
package com.mivaria.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import com.mivaria.operate.ResUtil;
import com.mivaria.operate.api.TheeOperate;

public class CornerLinearLayout extends LinearLayout {
   public final float[] cornerRadii = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
   public final int cornerRadius;
   public final boolean portrait;
   public int viewWidth;
   public int viewHeight;
   public boolean outlineDisabled;

   public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
      super(context, attrs);
      this.portrait = TheeOperate.getOptions().isPortrait();
      float corner = 12.0F;
      if (!this.portrait) {
         corner = 4.0F;
      }

      // Converts dp to pixels and truncates. At density 3 this gives 36px in portrait and 12px in
      // landscape.
      this.cornerRadius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, corner, ResUtil.getResources().getDisplayMetrics());
      float topLeftCorner = 0.0F;
      if (this.portrait) {
         topLeftCorner = (float)this.cornerRadius;
      }

      // In portrait the top-left corner gets the radius; in landscape it stays 0.
      this.setCornerRadii(topLeftCorner, (float)this.cornerRadius, 0.0F, 0.0F);
   }

   /**
    * This only stops later onDraw calls from installing the outline; an outline already installed
    * stays in place.
    */
   public void setOutlineDisabled(boolean flag) {
      this.outlineDisabled = flag;
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      this.viewWidth = this.getMeasuredWidth();
      this.viewHeight = this.getMeasuredHeight();
   }

   @Override
   public void onDraw(Canvas canvas) {
      if (!this.outlineDisabled) {
         this.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
               int left = 0;
               if (!CornerLinearLayout.this.portrait) {
                  left = -CornerLinearLayout.this.cornerRadius;
               }

               // Example in portrait at radius 36 with a 300x200 view: the rect is (0,0,300,236),
               // so the rounded bottom corners fall outside the view. In landscape at radius 12 it
               // is (-12,0,300,212), which leaves only the top-right corner rounded.
               outline.setRoundRect(left, 0, view.getWidth(), view.getHeight() + CornerLinearLayout.this.cornerRadius, (float)CornerLinearLayout.this.cornerRadius);
            }
         });
         this.setClipToOutline(true);
      }

      super.onDraw(canvas);
   }

   /**
    * Each corner is stored as an equal x/y pair; indexes 4 and 5 are always set to zero.
    */
   public final void setCornerRadii(float topLeftCorner, float topRightCorner, float bottomLeftCorner, float bottomRightCorner) {
      this.cornerRadii[0] = topLeftCorner;
      this.cornerRadii[1] = topLeftCorner;
      this.cornerRadii[2] = topRightCorner;
      this.cornerRadii[3] = topRightCorner;
      this.cornerRadii[4] = 0.0F;
      this.cornerRadii[5] = 0.0F;
      this.cornerRadii[6] = bottomRightCorner;
      this.cornerRadii[7] = bottomRightCorner;
   }
}
