package game;

import app.core.BorderMesh;
import app.geometry.FixedAffine2;
import app.geometry.Matrix4F;
import graphics.DisplayItem;
import mojo.Bounds;
import mojo.GlPrimitives;
import mojo.GlRenderer;
import mojo.RenderState;
import app.text.layout.TextBuilder;
import widgets.RootContainer;

/**
 * A row with a translucent background box (outlined by a border mesh when flagged),
 * a text label, an animated display item and a second text label.
 */
public final class StatusBar extends RootContainer {
   public static int barWidth;
   public static int barHeight;
   public static int labelOffsetX;
   public static int valueOffsetX;
   public static int iconOffsetX;
   public static BorderMesh skin;
   public TextBuilder iconLabel;
   public ResourceEntry entry;
   public int frameIndex;
   public DisplayItem barRenderer;
   public TextBuilder label;

   /**
    * Nothing to lay out: paint places the labels and the item itself.
    */
   @Override
   public final void onResize() {
   }

   @Override
   public final void paint() {
      boolean isSelected = this.selected;
      short left = this.left;
      short top = this.top;
      short width = this.width;
      short height = this.height;
      // A selected bar gets another fill plus a border mesh drawn 4 pixels up and left of the box.
      if (isSelected) {
         GlPrimitives.drawQuad(Integer.MIN_VALUE, left, top, width, height);
         BorderMesh border = skin;
         GlRenderer.setColor(-1);
         GlRenderer.setTexture(null);
         RenderState.flags |= 1;
         Matrix4F offset = RenderState.matrixStack;
         offset.m03 = left - 4;
         offset.m13 = top - 4;
         RenderState.matrix = offset;
         GlRenderer.setVertexBuffer(border.mesh, 0);
         GlRenderer.drawArrays(5, 0, 16);
      } else {
         GlPrimitives.drawQuad(-872415232, left, top, width, height);
      }

      // Both labels and the item are vertically centered on the row.
      int centerY = height / 2 + top;
      TextBuilder text = this.label;
      float labelX = (float)(left + labelOffsetX);
      float rowY = (float)centerY;
      text.setPosition(labelX, rowY, 33);
      FixedAffine2 matrix = VoiceManager.drawMatrix;
      // + binds before <<, so this is (left + valueOffsetX) in 16.16.
      matrix.translateX = left + valueOffsetX << 16;
      matrix.translateY = centerY << 16;
      this.barRenderer.drawFirstPart(this.frameIndex, matrix);
      this.iconLabel.setPosition((float)(left + iconOffsetX), rowY, 34);
   }

   @Override
   public final void measure(Bounds bounds, int w, int h) {
      // w and h are ignored; every bar takes the static size ShopScreen sets.
      bounds.left = barWidth;
      bounds.top = barHeight;
   }
}
