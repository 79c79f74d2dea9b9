/*
 * Plays keyframed tracks over a set of scene nodes. Each track samples a curve into one node
 * property: scale, rotation, position, tint alpha or visibility. render reads the loop length, the
 * nodes, and then tracks that refer to nodes by index. stop loads every node, rescales their
 * positions and shows frame 0. Each resume advances one frame and applies every track.
 */
package game;

import app.geometry.CurveSampler;
import app.logging.ParcelCodec;
import mojo.DataReader;
import mojo.Game;

public final class TimelinePlayer extends UnitBase {
   public int frame;
   public int maxFrame;
   public int frameLength;
   public int designWidth = 1024;
   public int designHeight = 600;
   public SceneNode[] nodes;
   public SpriteSlot[] tracks;

   @Override
   public final void render(DataReader z) {
      int loopCount = z.readIndex();
      frameLength = z.readInt();
      maxFrame = Integer.MAX_VALUE;
      // A loopCount of 0 leaves the timeline unbounded. With 3 loops of 100 frames, maxFrame is
      // 299, so playback holds at frame 99 of the last loop.
      if (loopCount > 0) maxFrame = loopCount * frameLength - 1;

      int nodeCount = z.readIndex();
      nodes = new SceneNode[nodeCount];
      for (int i = 0; i < nodeCount; i++) nodes[i] = (SceneNode)z.readEntry();

      int trackCount = z.readIndex();
      tracks = new SpriteSlot[trackCount];
      for (int i = 0; i < trackCount; i++) {
         SpriteSlot t = new SpriteSlot();
         // Nodes must be read before tracks, because a track takes its node by unsigned byte
         // index.
         t.widget = nodes[z.readUnsignedByte()];
         t.animation = (CurveSampler)z.readEntryDirect();
         t.frame = z.readByte();
         // The speed is converted from 16.16 to 8.8. For example 1.5 (98304) becomes 384.
         t.elapsed = z.readInt() * 256 >> 16;
         t.repeat = z.readByte();
         tracks[i] = t;
      }
   }

   public final void resume() {
      // Clamping to maxFrame before the modulo holds the last frame once the loops are used up.
      int currentFrame = Math.min(++frame, maxFrame) % frameLength;
      for (int i = 0; i < tracks.length; i++) {
         SpriteSlot t = tracks[i];
         int animLen = t.animation.max;
         // A positive t.frame limits the track to that many passes of its curve. A value of 0 or
         // below lets it repeat forever.
         int maxKf = (t.frame > 0) ? t.frame * animLen - 1 : Integer.MAX_VALUE;
         // At speed 384 and frame 10, the curve frame is 384*10>>8 = 15.
         int animFrame = Math.min(t.elapsed * currentFrame >> 8, maxKf) % animLen;
         int[] vals = SpriteSlot.scratchBuffer;
         switch (t.repeat) {
         case 0: {
            t.animation.sample(animFrame, vals);
            t.widget.setScale(vals[0], vals[1]);
            break;
         }
         case 1: {
            t.animation.sample(animFrame, vals);
            t.widget.setRotation(ParcelCodec.degreesToRadians(vals[0]));
            break;
         }
         case 2: {
            t.animation.sample(animFrame, vals);
            // positions are authored for a 1024x600 screen
            int posX = (int)((long)vals[0] * Game.width / 1024L);
            int posY = (int)((long)vals[1] * Game.height / 600L);
            t.widget.setPosition(posX, posY);
            break;
         }
         case 3: {
            t.animation.sample(animFrame, vals);
            // Only the alpha byte changes; the node's RGB is kept.
            t.widget.tint = (vals[0] << 24) | (t.widget.tint & 0xFFFFFF);
            break;
         }
         case 4: {
            t.animation.sample(animFrame, vals);
            t.widget.visible = vals[0] != 0;
            break;
         }
         }
      }
   }

   public final void stop() {
      for (int i = 0; i < nodes.length; i++) nodes[i].load();
      rescaleNodes();
      // With frame at -1, the increment in resume lands on frame 0.
      frame = -1;
      resume();
   }

   public final void pause() {}

   public final void rescaleNodes() {
      int inW = designWidth, inH = designHeight;
      // Positions are scaled from the last known size. The stored size is then updated, so a
      // second call without a resize leaves positions unchanged. The first call after 1024x600 on
      // a 2048x1200 screen doubles x and y.
      for (int i = 0; i < nodes.length; i++) nodes[i].resize(inW, inH);
      designWidth = Game.width;
      designHeight = Game.height;
   }

}
