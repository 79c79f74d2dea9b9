/*
 * Describes a named sprite symbol whose shapes are rectangles (offsets) placed on base images
 * chosen through shapeIds, with base texture sizes in scales. loadParts loads the base images on
 * demand, transformFor builds and caches one SpriteItem per shape from a loaded base, and
 * findByName searches the static registry.
 */
package graphics;

import mojo.Game;
import mojo.Platform;
import mojo.SpriteItem;

public final class SpriteSymbol
{

    /**
     * Symbols searched by findByName; it must be set before that call.
     */
    public static SpriteSymbol[] registry;
    public short[] shapeIds;
    public short[] offsets;
    public short[] scales;
    public SpriteItem[] bases;
    public SpriteItem[] cache;
    public String name;
    public int baseIndex;
    /**
     * Bit i marks base i as already loaded by loadParts.
     */
    public int loadedMask;

    /**
     * Returns the cached SpriteItem for shape index, creating it on first use at the base position
     * plus the shape offset, with the shape's size and the base's texture; the base must already
     * be loaded.
     */
    public final SpriteItem transformFor( int index )
    {
        if( this.cache == null )
        {
            this.cache = new SpriteItem[this.shapeIds.length];
        }

        SpriteItem item = this.cache[index];
        if( item == null )
        {
            short baseId = this.shapeIds[index];
            SpriteItem base = this.bases[baseId];
            int rect = index * 4;
            short offsetX = this.offsets[rect + 0];
            short offsetY = this.offsets[rect + 1];
            short width = this.offsets[rect + 2];
            short height = this.offsets[rect + 3];
            item = new SpriteItem();
            item.posX = base.posX + offsetX;
            item.posY = base.posY + offsetY;
            item.width = width;
            item.height = height;
            item.texture = base.texture;
            item.bufferIndex = SpriteItem.allocate( item );
            this.cache[index] = item;
        }

        return item;
    }

    /**
     * Loads each base not yet marked in loadedMask from entry baseIndex + index, so repeated calls
     * never load a base twice.
     */
    public final void loadParts()
    {
        for( int index = 0; index < this.bases.length; ++index )
        {
            int bit = 1 << index;
            if( ( this.loadedMask & bit ) == 0 )
            {
                this.bases[index] = Platform.loadImage( Game.getEntry( this.baseIndex + index ) );
                this.loadedMask |= bit;
            }
        }
    }

    /**
     * Linear search by exact name; returns null when no symbol matches.
     */
    public static SpriteSymbol findByName( String symbolName )
    {
        for( int index = 0; index < registry.length; ++index )
        {
            SpriteSymbol symbol = registry[index];
            if( symbolName.equals( symbol.name ) )
            {
                return symbol;
            }
        }

        return null;
    }
}
