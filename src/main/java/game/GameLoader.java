/*
 * Loads the game's assets in stages across repeated calls to isRunning, with loadStep as the
 * cursor that moves through six stages. The stages fill shared static tables in StringTable,
 * SpriteSymbol, TextMetrics, DisplayItem, PooledObject, Product and AppBase, in an order where
 * later stages read what earlier ones built. createSprite turns the type ids found in the asset
 * streams into objects, and each object then reads its own data from the stream. The last stage
 * restores two save records and hooks up billing. saveState writes those records back, and update
 * sets the logical screen size and projection.
 */
package game;

import app.cloud.AppBase;
import app.cloud.CloudClient;
import app.cloud.CloudRequest;
import app.cloud.CloudResponse;
import app.cloud.NewsFeedScreen;
import app.cloud.PageCarousel;
import app.cloud.StringTable;
import app.cloud.TrialUpgradeScreen;
import app.codec.CodecUtil;
import app.codec.StringFormat;
import app.core.DataBuffer;
import app.core.IntHashMap;
import app.geometry.CurveSampler;
import app.geometry.Matrix4F;
import app.iap.BillingPurchaseService;
import app.logging.ParcelCodec;
import app.signin.GamesConfig;
import app.text.layout.FontCatalog;
import app.text.layout.TextLayout;
import app.text.layout.TextMetrics;
import graphics.DisplayItem;
import graphics.SpriteSymbol;
import java.util.ArrayList;
import mojo.AudioResource;
import mojo.Base;
import mojo.Bounds;
import mojo.DataReader;
import mojo.Drawable;
import mojo.Game;
import mojo.GameSurfaceView;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.PooledItem;
import mojo.PooledObject;
import mojo.RenderState;
import mojo.SpriteItem;
import mojo.TextRenderer;
import mojo.VertexBuffer;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import panels.PanelSprite;
import util.ByteArrayUtil;
import widgets.LayoutParams;

public final class GameLoader extends Game {

    /**
     * Added as a billing listener in load stage 5, together with the game screen and the ranking
     * screen.
     */
    public static GameLoader instance2;
    /**
     * Created in stage 5. Record 0 holds the settings bytes followed by the game and ranking
     * state, and record 4 holds the cloud session.
     */
    public static RecordStore saveStream;
    /**
     * Set in stage 5. Once it is true, isRunning returns true at once without touching loadStep.
     */
    public static boolean initialized;
    public static boolean paused;
    /**
     * Index of the next stage to run, from 0 to 5. Stage 5 moves it to 6, which is when isRunning
     * starts reporting completion.
     */
    public int loadStep;
    /**
     * Started or stopped by readPlatformValues depending on whether orientation is positive.
     */
    public AudioResource observer;
    /**
     * First settings byte of record 0, also pushed to and read from platform setting 0. It
     * defaults to 100 when no save exists.
     */
    public static int orientation;
    /**
     * Second settings byte of record 0, paired with platform setting 1. It defaults to 100.
     */
    public static int hudX;
    /**
     * Bit set changed by onKeyEvent. It is stored XOR 32 in record 0 and starts as -1, with every
     * bit set, before any save is read.
     */
    public static int flags;
    public static int hudY;
    public static int hudScale;
    /**
     * True when the logical width is at least twice the height, as computed at the end of update.
     */
    public static boolean largeScreen;

    // Performs one loading step per call; returns true once all steps are done.
    @Override
    public final boolean isRunning() {
        // After stage 5 has run, this short-circuits every later call.
        if (initialized) {
            return true;
        }
        switch (loadStep) {
            case 0: {
                // The msg stream holds a group count, then one unsigned size byte per group, then
                // all the strings of every group in a row.
                DataReader msgStream = Platform.loadAsset("msg");
                int count = msgStream.readIndex();
                int[] arr2 = new int[count];

                int start;
                int end;
                int i;
                int v;
                for (start = 0, end = count, i = 0; i < end; ++i) {
                    // start is the running total of string counts. Each packed entry keeps the
                    // group size in its high 16 bits and the group's first string index in its low
                    // 16 bits. For example, sizes 3 and 2 give 3<<16|0 and 2<<16|3, and start ends
                    // at 5.
                    start += v = msgStream.readUnsignedByte();
                    arr2[i] = v << 16 | start - v;
                }

                // At this point start is the total number of strings across all groups.
                String[] stringTable = new String[start];

                for (i = 0; i < start; ++i) {
                    stringTable[i] = msgStream.readString();
                }

                StringTable.packedInfo = arr2;
                StringTable.strings = stringTable;
                // One bit per string, rounded up to whole ints, so 33 strings need 2 ints.
                int[] bitSet = new int[(start + 31) / 32];
                StringTable.loadedBits = bitSet;
                DataReader dataStream = Platform.loadAsset("atlas");
                count = dataStream.readIndex();
                SpriteSymbol.registry = new SpriteSymbol[count];
                // Skips count two-byte values plus two more bytes, so the stream lands on the
                // first symbol record.
                dataStream.bytePos += count * 2 + 2;

                for (int j = 0; j < count; ++j) {
                    SpriteSymbol spriteSymbol = new SpriteSymbol();
                    spriteSymbol.name = dataStream.readString();
                    spriteSymbol.baseIndex = dataStream.readIndex();
                    // The stored count is doubled, so scales are read as pairs of shorts.
                    int arrSize = dataStream.readIndex() * 2;
                    short[] scales = spriteSymbol.scales = new short[arrSize];
                    dataStream.readShortsInto(scales, 0, arrSize);
                    // The scales pass through ByteArrayUtil.unmask only when bit 2 of
                    // CodecUtil.flags is clear.
                    boolean unmask = (CodecUtil.flags & 2) != 0;
                    if (!unmask) {
                        for (int k = 0; k < scales.length; ++k) {
                            scales[k] = (short) ByteArrayUtil.unmask(scales[k]);
                        }
                    }

                    // Each frame carries one shape id and four offset shorts. These fill
                    // shapeIds[l] and offsets[l*4 .. l*4+3].
                    int frameCount = dataStream.readIndex();
                    spriteSymbol.shapeIds = new short[frameCount * 1];
                    spriteSymbol.offsets = new short[frameCount * 4];
                    int maxIndex = 0;

                    for (int l = 0; l < frameCount; ++l) {
                        int index = dataStream.readIndex();
                        dataStream.readShortsInto(spriteSymbol.offsets, (l * 4), 4);
                        spriteSymbol.shapeIds[l] = (short) index;
                        maxIndex = Math.max(maxIndex, index);
                    }

                    // bases gets one slot per shape id up to the highest id read. Frame ids 0, 4
                    // and 2 give 5 slots. A symbol with no frames still gets 1 slot.
                    ++maxIndex;
                    spriteSymbol.bases = new SpriteItem[maxIndex];
                    spriteSymbol.loadedMask = 0;
                    // The registry keeps stream order, which is the order findByName searches when
                    // it looks symbols up by name.
                    SpriteSymbol.registry[j] = spriteSymbol;
                }

                Bounds size1 = TextMetrics.sharedSize;
                // The font symbol is optional here, and loadParts runs only if it was found.
                SpriteSymbol symbol = SpriteSymbol.findByName("font");
                TextMetrics.defaultFont = symbol;
                if (symbol != null) {
                    symbol.loadParts();
                }

                // Fonts load in two passes. First every object is created from its type id, then
                // each one reads its data from the shared bit stream.
                DataReader fontStream = Platform.loadAsset("fonts");
                count = fontStream.readIndex();
                TextMetrics.registry = new TextMetrics[count];
                Game loader = Game.instance;

                for (i = 0; i < count; ++i) {
                    v = fontStream.readIndex();
                    // The cast requires every type id in the fonts asset to produce a TextMetrics,
                    // or a ClassCastException ends the stage.
                    TextMetrics.registry[i] = (TextMetrics) loader.createSprite(v);
                }

                // The bit cursor is reset before the bit words are loaded, so each object's render
                // starts reading at bit 0.
                fontStream.bitPosition = 0;
                fontStream.bitWords = fontStream.readIntArray();

                for (int m = 0; m < count; ++m) {
                    PooledObject font = TextMetrics.registry[m];
                    font.render(fontStream);
                }

                // Drops the stream's byte data once every font has read its share.
                fontStream.data = null;
                ++this.loadStep;
                break;
            }
            case 1: {
                int usedCount = SpriteItem.usedCount;
                // The image symbol must exist, because the next line calls loadParts on it without
                // a null check.
                SpriteItem.pool = SpriteSymbol.findByName("image");
                SpriteItem.pool.loadParts();
                SpriteSymbol loader = SpriteItem.pool;
                int size2 = loader.shapeIds.length;

                // Calls transformFor once for every frame index of the image symbol.
                for (int i = 0; i < size2; ++i) {
                    loader.transformFor(i);
                }

                ++this.loadStep;
                break;
            }
            case 2: {
                boolean visible = DisplayItem.visible;
                // The figure symbol's frame count later sets the size of colorTable.
                DisplayItem.currentSymbol = SpriteSymbol.findByName("figure");
                DataReader dataStream = Platform.loadAsset("figures");
                // Skips a table of two-byte entries whose length comes first in the stream.
                int skipBytes = dataStream.readUnsignedShort() * 2;
                dataStream.bytePos += skipBytes;
                dataStream.bitPosition = 0;
                dataStream.bitWords = dataStream.readIntArray();
                // Only the second and fourth ints, the matrix and run slot counts, are kept. The
                // other header values are read just to move the stream past them.
                dataStream.readInt();
                int matrixSlots = dataStream.readInt();
                dataStream.readInt();
                int runSlots = dataStream.readInt();
                dataStream.readInt();
                dataStream.readIndex();
                dataStream.readIndex();
                dataStream.readInt();
                dataStream.readInt();
                dataStream.readInt();
                // Two ints per figure frame: even slots get base colors and odd slots get a second
                // color, whose top byte is read as alpha further down.
                DisplayItem.colorTable = new int[DisplayItem.currentSymbol.shapeIds.length * 2];
                // runCache uses 3 ints per run slot, and matrixData uses 10 ints per matrix slot.
                DisplayItem.runCache = new int[runSlots * 3];
                DisplayItem.matrixData = new int[matrixSlots * 10];
                DisplayItem.edgeXs = dataStream.readShortArray();
                DisplayItem.ratioTable = dataStream.readIntArray();
                DisplayItem.pointData = dataStream.readShortArray();
                DisplayItem.pointIndices = dataStream.readShortArray();
                int runCount = dataStream.readVarCount();
                int[] selectedIndices = DisplayItem.matrixData;
                int maskIndex = 0;
                int colorIndex = 0;

                // negative entries skip (low 7 bits + 1) slots
                for (int i = 0; i < runCount; ++i) {
                    // readByte is signed. For example, bytes 3, 0x82 and 5 write 3<<24|0 into slot
                    // 0, skip 3 slots (low bits 2, plus 1) to reach slot 4, and write 5<<24|3
                    // there. colorIndex is the running sum of the non-negative counts.
                    int offset = dataStream.readByte();
                    if (offset < 0) {
                        maskIndex = (offset & 127) + 1 + maskIndex;
                    } else {
                        selectedIndices[maskIndex * 10 + 9] = offset << 24 | colorIndex;
                        ++maskIndex;
                        colorIndex += offset;
                    }
                }

                // These two arrays are read only to move the stream forward and are then
                // discarded.
                dataStream.readShortArray();
                dataStream.readIntArray();
                DisplayItem.transformedPoints = dataStream.readShortArray();
                int colorCount = dataStream.readIndex();
                int[] colors = DisplayItem.colorTable;

                for (int i = 0; i < colorCount; ++i) {
                    // Sparse entries: each one names a frame and sets its odd, second-color slot.
                    colors[dataStream.readUnsignedShort() * 2 + 1] = dataStream.readInt();
                }

                int groupCount = dataStream.readIndex();
                int[] groupRanges = new int[groupCount];
                int groupStart = 0;

                for (int i = 0; i < groupCount; ++i) {
                    int size = dataStream.readUnsignedShort();
                    // Uses the same packing as the msg groups, with the size in the high 16 bits
                    // and the start in the low 16. Sizes 4 and 2 give 4<<16|0 and 2<<16|4.
                    groupRanges[i] = size << 16 | groupStart;
                    groupStart += size;
                }

                int lookupCount = dataStream.readIndex();
                int[] lookupRanges = new int[lookupCount];
                int lookupStart = 0;

                for (int i = 0; i < lookupCount; ++i) {
                    int size = dataStream.readUnsignedShort();
                    lookupRanges[i] = size << 16 | lookupStart;
                    lookupStart += size;
                }

                DisplayItem.groupRanges = groupRanges;
                DisplayItem.lookupTable = lookupRanges;
                int baseColorCount = dataStream.readUnsignedShort();

                for (int i = 0; i < baseColorCount; ++i) {
                    int pointIndex = dataStream.readUnsignedShort();
                    int value = dataStream.readInt();
                    // Fills the even, base-color slots. Frames without an entry keep 0.
                    DisplayItem.colorTable[pointIndex * 2 + 0] = value;
                }

                int itemTotal = dataStream.readUnsignedShort();
                DisplayItem[] arr1 = new DisplayItem[itemTotal];

                for (int m = 0; m < itemTotal; ++m) {
                    DisplayItem displayItem = new DisplayItem();
                    // poolIndex holds the item's own index in displayPool.
                    displayItem.poolIndex = (short) m;
                    arr1[m] = displayItem;
                    displayItem.shapeOffset = (short) dataStream.readUnsignedShort();
                    displayItem.colorOffset = (short) dataStream.readUnsignedShort();
                    displayItem.frameCount = (short) dataStream.readUnsignedShort();
                    // Both offsets take the running totals before this item is added, so each
                    // item's records come right after the previous item's.
                    displayItem.tableStart = DisplayItem.frameSize;
                    displayItem.dataStart = DisplayItem.matrixCount;
                    int transformCount = dataStream.readUnsignedShort();
                    int itemCount = dataStream.readUnsignedShort();
                    int[] values = DisplayItem.colorTable;
                    int[] target = DisplayItem.matrixData;
                    // dataStart counts ints, so this item's records fill whole 10-int slots of
                    // matrixData. Word 9 of each slot is never written here and keeps the run
                    // value stored earlier.
                    int destOffset = displayItem.dataStart;
                    int fillCount = 0;
                    int weightSum = 0;

                    for (int i = 0; i < itemCount; ++i) {
                        // each bit tells whether the matching optional field is present
                        int flagMask = dataStream.readBits(9);
                        // Missing fields get defaults: layer -1, flags 0, tint -1, depth 0, both
                        // scales 65536, angle 0 and both offsets 0.
                        int layer = (flagMask & 1) != 0 ? dataStream.readByte() : -1;
                        int itemFlags;
                        if ((flagMask & 2) != 0) {
                            itemFlags = dataStream.readUnsignedByte();
                        } else {
                            itemFlags = 0;
                        }

                        int shapeIndex = dataStream.readUnsignedShort();
                        int posX = dataStream.readIndex();
                        int posY = dataStream.readIndex();
                        int tint = (flagMask & 4) != 0 ? dataStream.readInt() : -1;
                        // The signed depth byte is shifted up 16 bits, so depth 3 is stored as
                        // 3<<16.
                        int depth = (flagMask & 8) != 0 ? dataStream.readByte() << 16 : 0;
                        int scaleV = 65536;
                        int scaleU = (flagMask & 16) != 0 ? dataStream.readInt() : 65536;
                        if ((flagMask & 32) != 0) {
                            scaleV = dataStream.readInt();
                        }

                        int angle = (flagMask & 64) != 0 ? dataStream.readInt() : 0;
                        int offsetX = (flagMask & 128) != 0 ? dataStream.readInt() : 0;
                        int offsetY = (flagMask & 256) != 0 ? dataStream.readInt() : 0;
                        // Word 0 packs layer, flags and shape index. A default layer of -1 fills
                        // the top byte with ones.
                        target[destOffset + 0] = layer << 24 | itemFlags << 16 | shapeIndex;
                        // posY is masked to 16 bits so that a negative y cannot overwrite the posX
                        // half.
                        target[destOffset + 1] = posX << 16 | posY & 0xffff;
                        target[destOffset + 2] = tint;
                        target[destOffset + 3] = depth;
                        target[destOffset + 4] = scaleU;
                        target[destOffset + 5] = scaleV;
                        // The angle is stored after conversion by ParcelCodec.degreesToRadians.
                        target[destOffset + 6] = ParcelCodec.degreesToRadians(angle);
                        target[destOffset + 8] = offsetX;
                        // Word 7 holds offsetY and word 8 holds offsetX, which is the reverse of
                        // the order they were read in.
                        target[destOffset + 7] = offsetY;
                        // Only records with itemFlags bit 16 clear are counted. Their alpha is the
                        // top byte of the shape's second color.
                        if ((itemFlags & 16) == 0) {
                            int alpha = values[shapeIndex * 2 + 1] >> 24 & 255;
                            // For alpha 0 to 255 this adds 1 when alpha is nonzero. Alpha 128
                            // gives -128>>31 = -1, and -1&1 = 1, while alpha 0 gives 0.
                            fillCount += -alpha >> 31 & 1;
                            weightSum += alpha;
                        }

                        destOffset += 10;
                    }

                    short shapeCount = displayItem.frameTotal = (short) transformCount;
                    displayItem.itemCount = (short) itemCount;
                    // fillRange keeps a size in the top 8 bits and a start offset in the low 24;
                    // pointRange keeps only the start, as weightSum can pass 8 bits (render sums
                    // it again). An item with no counted alpha gets neither range.
                    if (fillCount > 0) {
                        displayItem.fillRange = fillCount << 24 | DisplayItem.fillSize;
                        displayItem.pointRange = DisplayItem.pointPoolSize;
                    }

                    // Each transform takes 3 slots of the frame table and each record takes 10
                    // ints.
                    DisplayItem.frameSize = transformCount * 3 + DisplayItem.frameSize;
                    DisplayItem.matrixCount = itemCount * 10 + DisplayItem.matrixCount;
                    DisplayItem.fillSize += fillCount;
                    // The point pool grows by shapeCount*(2*weightSum+5) even for an item that got
                    // no ranges. For example, 2 transforms with weightSum 3 add 22 shorts.
                    DisplayItem.pointPoolSize = shapeCount * (weightSum * 2 + 5) + DisplayItem.pointPoolSize;
                }

                // Both pools can only be allocated here, once every item has added its share to
                // the totals.
                DisplayItem.fillPool = new byte[DisplayItem.fillSize];
                DisplayItem.pointPool = new short[DisplayItem.pointPoolSize];
                DisplayItem.displayPool = arr1;
                dataStream.data = null;
                String rendererVersion = GlRenderer.version;
                // Renderer version strings starting with either listed prefix turn off the single
                // shared-buffer path.
                if (rendererVersion != null && (rendererVersion.startsWith("Adreno 2") || rendererVersion.startsWith("Adreno (TM) 2"))) {
                    DisplayItem.visible = false;
                }

                if (DisplayItem.visible) {
                    // one shared vertex buffer for all items
                    int length = DisplayItem.displayPool.length;
                    int totalIndices = 0;
                    int totalShapes = 0;

                    for (int i = 0; i < length; ++i) {
                        DisplayItem displayItem = DisplayItem.displayPool[i];
                        short shapes = displayItem.frameTotal;
                        // The scratch geometry is sized at 4 units per record per frame, summed
                        // over all items.
                        totalIndices += displayItem.itemCount * shapes;
                        totalShapes += shapes;
                    }

                    GeometryData vertexData = new GeometryData();
                    vertexData.init(totalIndices * 4, 8338);
                    // The shape cache is sized to the total frame count and exists only while
                    // render runs. It is set to null right after.
                    DisplayItem.shapeCache = new IntHashMap(totalShapes);
                    int vertexCount = 0;

                    for (int i = 0; i < length; ++i) {
                        // render takes the running vertex count and returns the new count, so
                        // items fill the scratch geometry one after another.
                        vertexCount = DisplayItem.displayPool[i].render(vertexData, vertexCount);
                    }

                    DisplayItem.shapeCache = null;
                    (DisplayItem.sharedVertexBuffer = GlRenderer.createBuffer(vertexCount, 8338)).upload(vertexData, 0, 0, vertexCount);
                    vertexData.release();

                    for (int i = 0; i < length; ++i) {
                        DisplayItem.displayPool[i].vertexBuffer = DisplayItem.sharedVertexBuffer;
                    }
                } else {
                    // one vertex buffer per group
                    int length = DisplayItem.groupRanges.length;
                    int maxIndices = 0;
                    int maxShapes = 0;
                    int itemIndex = 0;
                    int shapeSum = 0;
                    int indexSum = 0;

                    for (int group = 0; group < length; ++group) {
                        int groupSize = DisplayItem.rangeLength(group);
                        int k = 0;
                        while (k < groupSize) {
                            // Groups take consecutive items from displayPool, starting at item 0,
                            // so the group sizes must add up to no more than the pool length.
                            DisplayItem displayItem = DisplayItem.displayPool[itemIndex];
                            short shapes = displayItem.frameTotal;
                            indexSum += displayItem.itemCount * shapes;
                            shapeSum += shapes;
                            k++;
                            itemIndex++;
                        }

                        // One scratch area and one cache are sized from the largest running
                        // totals, so a single allocation serves every group.
                        maxIndices = Math.max(maxIndices, indexSum);
                        maxShapes = Math.max(maxShapes, shapeSum);
                    }

                    GeometryData vertexData = new GeometryData();
                    vertexData.init(maxIndices * 4, 8338);
                    DisplayItem.shapeCache = new IntHashMap(maxShapes);
                    int first = 0;

                    for (int group = 0; group < length; ++group) {
                        IntHashMap shapeCache = DisplayItem.shapeCache;
                        // The existing map is reset in place for each group, so every group starts
                        // with an empty cache without a new allocation.
                        for (int k = 0; k < shapeCache.tableLength; ++k) {
                            shapeCache.keys[k] = 0;
                        }

                        shapeCache.size = 0;
                        shapeCache.hasZeroKey = 0;
                        int groupSize = DisplayItem.rangeLength(group);
                        // Restarts at 0 because each group uploads to its own buffer.
                        int vertexCount = 0;

                        for (int k = 0; k < groupSize; ++k) {
                            vertexCount = DisplayItem.displayPool[first + k].render(vertexData, vertexCount);
                        }

                        VertexBuffer vertexBuffer = GlRenderer.createBuffer(vertexCount, 8338);
                        vertexBuffer.upload(vertexData, 0, 0, vertexCount);

                        for (int k = 0; k < groupSize; ++k) {
                            DisplayItem.displayPool[first + k].vertexBuffer = vertexBuffer;
                        }

                        // Moves to the first item of the next group.
                        first += groupSize;
                    }

                    vertexData.release();
                    DisplayItem.shapeCache = null;
                }

                int maxRunLen = DisplayItem.maxRunLength;
                // The index buffer size comes from DisplayItem.maxRunLength as it stands once the
                // vertex buffers are built.
                DisplayItem.indexBuffer = Drawable.obtainBuffer(maxRunLen);
                ++this.loadStep;
                break;
            }
            case 3: {
                if (DisplayItem.currentSymbol == null) {
                    // Looks the figure symbol up again if it is null, because stage 2 stored
                    // whatever findByName returned.
                    DisplayItem.currentSymbol = SpriteSymbol.findByName("figure");
                }

                // The figure symbol's parts load only after the display items and their buffers
                // exist.
                DisplayItem.currentSymbol.loadParts();
                ++this.loadStep;
                break;
            }
            case 4: {
                PooledItem loader = new PooledItem();
                DataReader dataStream = Platform.loadAsset("game");
                // The game asset uses the same two-pass read as the fonts, but its count is an
                // unsigned short rather than an index.
                int count = dataStream.readUnsignedShort();
                PooledObject[] items = new PooledObject[count];

                int i;
                int v;
                for (i = 0; i < count; ++i) {
                    v = dataStream.readIndex();
                    items[i] = Game.instance.createSprite(v);
                }

                dataStream.bitPosition = 0;
                dataStream.bitWords = dataStream.readIntArray();
                dataStream.entries = items;
                // entries and linker are set only while the objects read their data, and they are
                // cleared again with bitWords right after.
                dataStream.linker = loader;

                for (i = 0; i < count; ++i) {
                    items[i].render(dataStream);
                }

                dataStream.entries = null;
                dataStream.linker = null;
                dataStream.bitWords = null;
                // Item positions carry meaning, because items 190 to 192 are cast to
                // PurchaseScreen just below.
                PooledObject.freePool = items;
                // Product table: the products of the store screens [190..192] by key and title (the
                // upgrades of [192] are kept once bought, coin packs and card styles are consumed),
                // and "trial" (TrialUpgradeScreen).
                ArrayList<Product> table = new ArrayList<>();
                for (int screen = 190; screen <= 192; screen++) {
                    for (ProductButton button : ((PurchaseScreen) items[screen]).products) {
                        Product product = new Product();
                        product.id = product.storeId = button.productKey;
                        product.title = button.titleText;
                        // Screen 192 gives kind 0, and screens 190 and 191 give kind 1. Each
                        // product's id and storeId are both the button's key.
                        product.kind = (byte) (screen == 192 ? 0 : 1);
                        table.add(product);
                    }
                }
                // The trial entry has no title and keeps Product's default kind.
                Product trial = new Product();
                trial.id = trial.storeId = "trial";
                table.add(trial);
                Product.products = table.toArray(new Product[0]);
                dataStream.data = null;
                // FontCatalog slots 1 to 6 and 9 are assigned, and headerFont reuses slot 3, the
                // same as disabledFont.
                AppBase.defaultFont = FontCatalog.findMetrics(1);
                AppBase.highlightFont = FontCatalog.findMetrics(2);
                AppBase.disabledFont = FontCatalog.findMetrics(3);
                AppBase.iconFont = FontCatalog.findMetrics(4);
                AppBase.headerFont = FontCatalog.findMetrics(3);
                AppBase.footerFont = FontCatalog.findMetrics(5);
                AppBase.emphasisFont = FontCatalog.findMetrics(6);
                MenuScreen.canvas = FontCatalog.findMetrics(9);
                AppBase.textSize = -1;
                AppBase.pageTicks = 22;
                AppBase.cursorSize = 120;
                AppBase.cursorOffset = 10;
                AppBase.keyMask = -1;
                AppBase.menuWidth = 10;
                AppBase.hintText = 5;
                AppBase.tickStep = 28;
                AppBase.frameCount = -2345;
                AppBase.timeLimit = -2345;
                AppBase.frameRate = -6254;
                // The slot-3 font also backs the normal, bold, title, body and accent fonts.
                TextMetrics font = AppBase.disabledFont;
                AppBase.normalFont = font;
                AppBase.boldFont = font;
                AppBase.titleText = "Robotek 2.10.6-1 ";
                AppBase.fadeTimer = 44;
                AppBase.titleFont = font;
                AppBase.bodyFont = font;
                AppBase.textColor = 20;
                AppBase.selectedColor = 40;
                AppBase.dimColor = 120;
                AppBase.shadowColor = -2345;
                AppBase.borderWidth = -2345;
                AppBase.iconSize = -6254;
                // Caption and label text share the icon font.
                AppBase.captionFont = AppBase.labelFont = AppBase.iconFont;
                AppBase.listIndent = 8;
                AppBase.rowHeight = 5;
                AppBase.columnWidth = 80;
                AppBase.marginTop = -2345;
                AppBase.marginLeft = -6254;
                AppBase.scrollStep = -2345;
                AppBase.separatorColor = -4473925;
                AppBase.maxItems = 20;
                AppBase.pressDelay = 5;
                AppBase.repeatDelay = 120;
                AppBase.animSpeed = -1;
                AppBase.animFrames = -6254;
                AppBase.accentFont = font;
                AppBase.itemOrder = new int[]{0};
                // The only menu entry, whose label goes through Base.NLS.
                AppBase.itemLabels = new String[]{Base.NLS("HALL OF FAME")};
                AppBase.gapSmall = 3;
                AppBase.gapLarge = 2;
                AppBase.accentColor = -1;
                AppBase.hintWidth = 8;
                // Shared by MenuScreen, with its margins and gravity fixed here.
                LayoutParams layout = new LayoutParams();
                MenuScreen.layout = layout;
                layout.marginLeft = 20;
                layout.marginRight = 70;
                layout.gravityY = 5;
                layout.gravityX = 5;
                ++this.loadStep;
                break;
            }
            case 5: {
                ++this.loadStep;
                // loadStep is now 6, so this call returns true, and initialized makes later calls
                // return before the switch.
                initialized = true;
                saveStream = new RecordStore();
                new CloudClient();
                DataBuffer buf = saveStream.loadRecord(4);
                // The client is read back through CloudClient.instance rather than from the object
                // just built.
                CloudClient cloudClient = CloudClient.instance;
                if (buf != null) {
                    try {
                        cloudClient.restoreState(buf);
                    } catch (Exception e) {
                        // A record 4 that fails to parse drops the whole session: keys and user
                        // fields become null, the expiry becomes 1 and the news fetch time becomes
                        // 0.
                        cloudClient.deviceKey = null;
                        cloudClient.sessionToken = null;
                        cloudClient.sessionExpiry = 1L;
                        cloudClient.userId = null;
                        cloudClient.userName = null;
                        cloudClient.location = null;
                        NewsFeedScreen.lastFetchTime = 0L;
                    }
                }

                // These defaults remain when record 0 is missing. hudY and hudScale keep their
                // current values.
                flags = -1;
                orientation = 100;
                hudX = 100;
                DataBuffer datafile = saveStream.loadRecord(0);
                if (datafile == null) {
                    // With no save, both screens are set up with no data and version 7.
                    GameScreen2.instance.loadState(null, 7);
                    RankingScreen.INSTANCE.initialize(null, 7);
                } else {
                    try {
                        // The store's checksum field serves as the record's format version for
                        // every branch below.
                        int ver = saveStream.checksum;
                        orientation = datafile.readByte();
                        hudX = datafile.readByte();
                        Platform.setFlagValue(0, orientation);
                        Platform.setFlagValue(1, hudX);
                        // The XOR with 32 undoes the one applied in saveState.
                        int flags2 = flags = datafile.readByte() ^ 32;
                        if (ver <= 2) {
                            // Records of version 2 or lower clear the bit of value 4. For example,
                            // 0x2F becomes 0x2B.
                            flags = flags2 & -5;
                        }

                        if (ver >= 6) {
                            // Only version 6 and later store these two bytes. Older records leave
                            // them unchanged.
                            hudY = datafile.readByte();
                            hudScale = datafile.readByte();
                        }

                        GameScreen2.instance.loadState(datafile, ver);
                        if (ver >= 4) {
                            // Ranking data is read from the record only from version 4 on. Older
                            // records get a fresh ranking.
                            RankingScreen.INSTANCE.initialize(datafile, ver);
                        } else {
                            RankingScreen.INSTANCE.initialize(null, 7);
                        }

                    } catch (Exception e) {
                        // When the record is corrupt, the game screen restarts. The ranking is
                        // kept only if it already has a player record.
                        GameScreen2.instance.restart();
                        RankingScreen rankingScreen = RankingScreen.INSTANCE;
                        if (rankingScreen.playerRecord == null) {
                            rankingScreen.initialize(null, 7);
                        } else {
                            rankingScreen.ratingValue = -1732583658;
                            rankingScreen.wins = 0;
                            rankingScreen.losses = 0;
                            rankingScreen.gamesPlayed = 0;
                            rankingScreen.winStreak = 0;
                            rankingScreen.pendingDialog = true;
                            rankingScreen.state = 1;
                            rankingScreen.touchAreas.setFlag(4, false);
                            // Touch flag 6 is on only if a purchase time has been recorded.
                            rankingScreen.touchAreas.setFlag(6, rankingScreen.lastPurchaseTime > 0L);
                            // saveState reads playerRecord, so this immediate rewrite happens only
                            // in the branch where playerRecord is non-null.
                            saveState();
                        }
                    }
                }

                BillingPurchaseService purchaseService = Platform.getSignatureVerifier();
                // With no billing service, no listeners are added and the service is not opened.
                if (purchaseService != null) {
                    // Listeners are added before open is called.
                    purchaseService.addListener(instance2);
                    purchaseService.addListener(GameScreen2.instance);
                    purchaseService.addListener(RankingScreen.INSTANCE);
                    purchaseService.open();
                }

                // unsavedChanges is set by key events and cleared here and by
                // a saveState that writes its records.
                unsavedChanges = false;
                break;
            }
        }

        // Stages 0 to 4 return false, and only the pass through stage 5 returns true.
        return this.loadStep > 5;
    }

    @Override
    public final void update() {
        int viewPixelWidth = GameSurfaceView.renderWidth;
        int viewPixelHeight = GameSurfaceView.renderHeight;
        // targetWidth is the pixel width passed through clamp with bounds 960 and 1560.
        int targetWidth = ByteArrayUtil.clamp(viewPixelWidth, 960, 1560);
        int targetHeight = targetWidth * viewPixelHeight / viewPixelWidth;
        // A logical height under 600 is raised to 600, and the width is recomputed from the pixel
        // ratio. A 2560x1000 view with a target width of 1280 gives 500, then 600 high and 1536
        // wide.
        if (targetHeight < 600) {
            targetHeight = 600;
            targetWidth = viewPixelWidth * 600 / viewPixelHeight;
        }

        // round the width up to an even number
        int adjustedWidth  = targetWidth + 1;
        // Clearing the low bit after adding one turns 1535 into 1536 and leaves 1536 at 1536.
        adjustedWidth &= -2;
        Game.width = adjustedWidth;
        Game.height = targetHeight;
        // These scales are 16.16 ratios of the chosen size to the pixel size.
        touchScaleX = ((adjustedWidth << 16) / deviceWidth);
        touchScaleY = ((targetHeight << 16) / deviceHeight);
        // The physical scale times the logical-to-pixel width ratio, truncated to an int.
        dpi = ((int) (GameSurfaceView.physicalScale * (float) Game.width / deviceWidth));
        int height = Game.height;
        int width = Game.width;
        float left = 0.0F;
        float top = left;
        float right = width;
        float bottom = height;
        RenderState.flags |= 1;
        Matrix4F mat = RenderState.projectionStack;

        // orthographic projection with the origin at the top left
        float rangeX = right - left;
        // With top 0 and bottom equal to the height, rangeY is negative, so y is flipped. Below, x
        // 0 maps to -1 and x width maps to +1, while y 0 maps to +1 and y height maps to -1.
        float rangeY = top - bottom;
        if (rangeX != 0.0F && rangeY != 0.0F) {
            mat.m00 = (2.0F / rangeX);
            mat.m01 = 0.0F;
            mat.m02 = 0.0F;
            mat.m03 = -(right + left) / rangeX;
            mat.m10 = 0.0F;
            mat.m11 = (2.0F / rangeY);
            mat.m12 = 0.0F;
            mat.m13 = -(top + bottom) / rangeY;
            mat.m20 = 0.0F;
            mat.m21 = 0.0F;
            mat.m22 = -(1.0F);
            mat.m23 = -0.0F;
            mat.m30 = 0.0F;
            mat.m31 = 0.0F;
            mat.m32 = 0.0F;
            mat.m33 = 1.0F;
        } else {
            // A zero width or height leaves the projection unset and throws.
            throw new IllegalArgumentException();
        }

        // For 1536x600, 153600/600 = 256, so largeScreen is true. For 1280x720 the result is 177,
        // so it is false.
        largeScreen = !(((width) * 100 / (height)) < 200);
    }

    /**
     * Cleared first. The last line sets it again if either record fails to write.
     */
    public final void saveState() {
        unsavedChanges = false;
        // Buffers are prepared one record at a time. Each is filled and then saved before the next
        // one is prepared.
        DataBuffer buf = saveStream.prepareBuffer();
        // The five settings bytes come first, in the order stage 5 reads them. Flags are XORed
        // with 32 to match that read.
        buf.writeByte(orientation);
        buf.writeByte(hudX);
        buf.writeByte(flags ^ 32);
        buf.writeByte(hudY);
        buf.writeByte(hudScale);
        // The remaining fields of record 0 must stay in the order that GameScreen2.loadState and
        // RankingScreen.initialize read them.
        GameScreen2 gameScreen2 = GameScreen2.instance;
        buf.writeInt(gameScreen2.totalPoints);
        buf.writeByte(gameScreen2.streak);
        buf.writeInt(gameScreen2.scoreValue);
        buf.writeLong(gameScreen2.purchaseTime);
        buf.writeInt(gameScreen2.playerState.elapsed);
        buf.writeShort(gameScreen2.playerState.pendingDrain);
        buf.writeBytes(gameScreen2.playerState.channelLevels);
        buf.writeByte(gameScreen2.playerState.stepIndex);
        buf.writeBytes(gameScreen2.visited);
        buf.writeShort(gameScreen2.victories);
        buf.writeShort(gameScreen2.victoryLevels);
        buf.writeShort(gameScreen2.defeats);
        buf.writeShort(gameScreen2.defeatLevels);
        buf.writeShort(gameScreen2.surrenders);
        buf.writeShort(gameScreen2.surrenderLevels);
        buf.writeShort(gameScreen2.unlockedFlags);
        RankingScreen rankingScreen = RankingScreen.INSTANCE;
        // Requires a non-null playerRecord.
        buf.writeInt(rankingScreen.playerRecord.elapsed);
        buf.writeShort(rankingScreen.playerRecord.pendingDrain);
        buf.writeBytes(rankingScreen.playerRecord.channelLevels);
        buf.writeByte(rankingScreen.playerRecord.stepIndex);
        // the rating is stored XOR-masked
        int maskedRating = rankingScreen.ratingValue ^ 0x98badcfe;
        buf.writeInt(maskedRating);
        buf.writeInt(rankingScreen.minRating);
        buf.writeInt(rankingScreen.maxRating);
        buf.writeShort(rankingScreen.wins);
        buf.writeShort(rankingScreen.losses);
        buf.writeShort(rankingScreen.gamesPlayed);
        buf.writeShort(rankingScreen.winStreak);
        buf.writeLong(rankingScreen.lastPurchaseTime);
        buf.writeShort(rankingScreen.purchaseCount);
        buf.writeByte(rankingScreen.ownedMask);
        // The result of record 0 is kept, and record 4 is written whatever that result was.
        boolean saved = saveStream.saveRecord(0);
        DataBuffer cloudBuf = saveStream.prepareBuffer();
        CloudClient cloudClient = CloudClient.instance;
        int version = 1;
        // The cloud record starts with a byte 1 and a short 4, then four score seeds masked with
        // the same constant as the rating.
        cloudBuf.writeByte(version);
        version = 4;
        cloudBuf.writeShort(version);

        for (int i = 0; i < 4; ++i) {
            int[] values = CloudClient.scoreSeeds;
            int value = values[i] ^ 0x98badcfe;
            cloudBuf.writeInt(value);
        }

        cloudBuf.writeString(cloudClient.deviceKey);
        cloudBuf.writeString(cloudClient.sessionToken);
        cloudBuf.writeLong(cloudClient.sessionExpiry);
        cloudBuf.writeString(cloudClient.userId);
        cloudBuf.writeString(cloudClient.userName);
        cloudBuf.writeString(cloudClient.location);
        cloudBuf.writeLong(NewsFeedScreen.lastFetchTime);
        // A trailing zero byte ends the cloud record.
        cloudBuf.writeByte(0);
        // A record that could not be written leaves the unsaved-changes flag set for the next pause.
        unsavedChanges = !(saveStream.saveRecord(4) && saved);
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        // Events from any other source are ignored.
        if (source instanceof PurchaseService) {
            // The service is looked up again from Platform rather than taken from the event's
            // source.
            BillingPurchaseService purchaseService = Platform.getSignatureVerifier();
            // Event 2 asks the billing service to restore purchases. Any other event from a
            // PurchaseService removes this loader as a listener.
            if (event == 2) {
                purchaseService.requestRestore();
            } else {
                purchaseService.removeListener(this);
            }
        }
    }

    @Override
    public final void onKeyEvent(int keyCode, boolean pressed) {
        // Any key change marks the settings as needing a save.
        unsavedChanges = true;
        int mask = pressed ? keyCode : 0;
        // keyCode acts as a bit mask: its bits are cleared, then set again when pressed. With
        // flags 0b1111 and keyCode 0b0100, a release gives 0b1011 and a press gives 0b1111.
        flags = ~keyCode & flags | mask;
    }

    public final void readPlatformValues() {
        // Reads back the two platform settings that stage 5 pushed from the save, then applies the
        // first one to the audio object.
        orientation = Platform.getSetting(0);
        hudX = Platform.getSetting(1);
        AudioResource audio = this.observer;
        if (audio != null) {
            // Any positive value plays the audio. Zero or a negative value stops it.
            if (orientation > 0) {
                audio.play();
            } else {
                audio.stop();
            }
        }
    }

    @Override
    public final PooledObject createSprite(int type) {
        // The type ids come from the asset streams read in isRunning, so they must match that
        // data. Any id without a case, including the listed ones, throws. Some classes serve
        // several ids and keep the id in kind or opcode.
        switch (type) {
            case 3:
                return new CurveSampler();
            case 4:
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 38:
            case 45:
            case 58:
            case 59:
            case 62:
            case 69:
            case 70:
            case 71:
            default:
                throw new IllegalArgumentException(StringFormat.format("unknown type ", new Object[]{type}));
            case 5:
                return new TextLayout();
            case 6:
                return new TextRenderer();
            case 7:
                return new FontCatalog();
            case 8:
                return new PanelSprite();
            case 10:
                return new CloudRequest();
            case 11:
                return new CloudResponse();
            case 12:
                return new TrialUpgradeScreen();
            case 13:
                return new PageCarousel();
            case 14:
                return new GamesConfig();
            case 19:
                return new NetworkClient();
            case 20:
                return new Overlay();
            case 22:
            case 23:
            case 24:
            case 25:
                // The four text-entry ids share one class, and the full int id is stored in kind.
                TextEntry entry = new TextEntry();
                entry.kind = type;
                return entry;
            case 21:
                return new Message();
            case 26:
                return new Ranking();
            case 27:
                return new FrameList();
            case 28:
                return new BorderStyle();
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // Ids 29 to 36 each produce a CompositeCondition that keeps its id as opcode. The
                // node classes below follow the same pattern.
                Phase condition = new CompositeCondition();
                condition.opcode = type;
                return condition;
            case 37:
                Phase valueNode = new IntValueNode();
                valueNode.opcode = type;
                return valueNode;
            case 39:
            case 40:
            case 42:
            case 43:
            case 44:
                Phase selector = new TargetSelector();
                selector.opcode = type;
                return selector;
            case 41:
                Phase areaSelector = new AreaTargetSelector();
                areaSelector.opcode = type;
                return areaSelector;
            case 46:
            case 47:
            case 48:
                Phase aggregate = new AggregateNode();
                aggregate.opcode = type;
                return aggregate;
            case 49:
                return new PurchaseScreen();
            case 50:
                return new ConfirmDialog();
            case 51:
                return new ItemInfo();
            case 52:
                return new ModifierSet();
            case 53:
                return new ResourceEntry();
            case 54:
                return new Ticker();
            case 55:
                return new BattleScreen();
            case 56:
                return new LevelData();
            case 57:
                return new SpriteGroup();
            case 60:
                return new BattleUnit();
            case 61:
                return new Projectile();
            case 63:
                return new GameScreen2();
            case 64:
                return new GroupData();
            case 65:
                // The three UnitBase ids store their id as a byte in kind.
                UnitBase button = new Button();
                button.kind = (byte) type;
                return button;
            case 66:
                UnitBase plainElement = new PlainElement();
                plainElement.kind = (byte) type;
                return plainElement;
            case 67:
                UnitBase listItem = new ListItem();
                listItem.kind = (byte) type;
                return listItem;
            case 68:
                return new SplashScreen();
            case 72:
                return new Splash();
            case 73:
                return new PulseAnimation();
            case 74:
                return new MenuState();
            case 75:
                return new ImageSprite();
            case 76:
                return new TiledBackground();
            case 77:
                return new AnimatedSprite();
            case 78:
                return new ShapeData();
            case 79:
                return new TimelinePlayer();
            case 80:
                return new SequenceTable();
            case 81:
                return new MusicPlayer();
        }
    }
}
