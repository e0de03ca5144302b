import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The tile map engine.
 *  Represents and handles a scrolling tile map.
 *  There are a number of global variables for easy access,
 *  which need to be set up correctly in order for the engine to
 *  operate correctly.
 */
public class TileMap {
    /* Shared properties (same for all tile maps).
    */
    
    /** The width of the tiles in pixels.
     */
    public static int tileWidth = 16;
    
    /** The height of the tiles in pixels.
     */
    public static int tileHeight = 16;
    
    /** The index of the tile set
     *  (as placed in the resource file).
     */
    public static int tilesetIndex = 0;
    
    /** Number of tiles per tile set row.
     */
    public static int tilesPerRow = 0;
    
    /** Width of the visible draw region in pixels.
     */
    public static int viewWidth = 240;
    
    /** Height of the visible draw region in pixels.
     */
    public static int viewHeight = 320;
    
    /* Per-map properties (valid only for the current tile map).
     */
    /** Width of the map in tiles.
     */
    public static int mapCols = 0;
    
    /** Height of the map in tiles.
     */
    public static int mapRows = 0;
    
    /** Width of the map in pixels.
     */
    public static int mapPixelWidth = 0;
    
    /** Height of the map in pixels.
     */
    public static int mapPixelHeight = 0;
    
    /** The tile data containing the map,
     *  - each tile is contained in a 2-byte value.
     *  <br> 0 - 7 bits contain the tile index
     *  (ranging from 0 - 255); -1 if a gap should be drawn.
     *  <br> 13th bit is the tile flag returned by getTileFlag().
     *  <br> 14th and 15th bits hold the flip flags of the tile.
     */
    public static short[] tileData = null;
    
    /** Total number of tiles in the current map.
     */
    public static int tileCount = 0;
    
    /** The current x position of the camera
     *  (upper left corner of view).
     */
    public static int cameraX = 0;
    
    /** The current y position of the camera
     *  (upper left corner of view).
     */
    public static int cameraY = 0;
    
    /** The map image that will be displayed.
     *  This will be generated dynamically
     *  and cached for easier display.
     */
    public static Image mapImage = null;
    
    /** The tile image that will be generated dynamically
     *  and cached for easier display.
     */
    public static Image tileImage = null;
    
    /**
     * Drawing surface of mapImage; drawTiles paints tiles into it.
     */
    public static Graphics mapGraphics = null;
    
    /**
     * Drawing surface of tileImage, used as a scratch tile when a tile has to be flipped.
     */
    public Graphics tileGraphics = null;
    
    /** The number of tiles horizontally to store in the map image.
     */
    private static int cacheTilesX = viewWidth / tileWidth + 2;

    /** The number of tiles vertically to store in the map image.
     */
    private static int cacheTilesY = viewHeight / tileHeight + 2;
    
    /** Number of tiles to draw to the view horizontally,
     *  with two extra columns.
     */
    public static final int viewTilesX = viewWidth / tileWidth + 2;
    
    /** Number of tiles to draw to the view vertically,
     *  with two extra rows.
     */
    public static final int viewTilesY = viewHeight / tileHeight + 2;
    
    /** The leftmost (west) tile of the current map view.
     */
    private static int cachedLeft = 0;
    
    /** The topmost (north) tile of the current map view.
     */
    private static int cachedTop = 0;
    
    /** The rightmost (east) tile of the current map view.
     */
    private static int cachedRight = 0;
    
    /** The bottommost (south) tile of the current map view.
     */
    private static int cachedBottom = 0;
    
    /** Offset of the view in the x direction.
     */
    public static int offsetX = 0;
    
    /**
     * Screen graphics passed to render; drawPiece does nothing while it is null.
     */
    private static Graphics targetGraphics = null;
    
    /** Focus actor. Camera will always try to 'center' this sprite
     *  in the view (if near the map bounds, the camera will stop and
     *  let the focus move towards the view boundaries).
     *  Only one actor (focus) can be use at a time!
     */
    public static Actor focus = null;
    
    /** Maximum values for the camera movement.
     */
    public static int maxX = 0;
    
    /**
     * Lower camera bound on the x axis; resetView sets it to 0.
     */
    public static int minX = 0;
    
    /** Maximum values for the camera movement.
     */
    public static int maxY = 0;
    
    /**
     * Lower camera bound on the y axis; resetView sets it to 0.
     */
    public static int minY = 0;
    
    /**
     * Not read by any of the code in this class.
     */
    public static byte tileGapX = 32;
    
    public static byte tileGapY = 32;
    
    /** x offset of the focus in the view, chosen by its direction.
     */
    public static final int[] focusOffsetsX = {
        (3 * viewWidth) / 7, (4 * viewWidth) / 7,
        viewWidth >> 1
    };
    
    /** y offset of the focus in the view, chosen by its direction.
     */
    public static final int[] focusOffsetsY = {
        (5 * viewHeight) / 9, (7 * viewHeight) / 9,
        (2 * viewHeight) / 3
    };
    
    /** Default constructor.
     */
    public TileMap() {
        // The cache holds two tiles more than the view on each axis: 240/16+2 = 17 columns and
        // 320/16+2 = 22 rows, giving a 272x352 image. loadMap makes it again for the map's tile
        // size.
        mapImage = Image.createImage(
                cacheTilesX * tileWidth, cacheTilesY * tileHeight);
        mapGraphics = mapImage.getGraphics();
        tileImage = Image.createImage(tileWidth, tileHeight);
        tileGraphics = tileImage.getGraphics();
        // -1 marks that no tile set has been loaded yet.
        tilesetIndex = -1;
    }
    
    /** Load a map from a data stream.
     *  @param in Input stream containing the map data.
     */
    public void loadMap(final InputStream in) {
        /** Skip the leading entry of the stream.
         */
        Util.skipBytes(in, 1);
        /** Read the head of 1 part of the map.
         */
        tilesetIndex = Util.readShort(in);
        // The tile set must be loaded before tilesPerRow can be derived from its image width.
        GameCanvas.loadTextureImage(tilesetIndex);

        mapCols = Util.readShort(in);
        mapRows = Util.readShort(in);
        // The map stream can change the tile size; the cache image, cacheTilesX/Y and the scratch
        // tile image follow it.
        tileWidth = Util.readShort(in);
        tileHeight = Util.readShort(in);
        cacheTilesX = 240 / tileWidth + 2;
        cacheTilesY = 320 / tileHeight + 2;
        mapImage = Image.createImage(
                cacheTilesX * tileWidth, cacheTilesY * tileHeight);
        mapGraphics = mapImage.getGraphics();
        tileImage = Image.createImage(tileWidth, tileHeight);
        tileGraphics = tileImage.getGraphics();

        /** Process the map data:
         *  set up the width and height in pixels
         *  and load the tile data.
         */
        tilesPerRow = GameCanvas.getImageWidth(tilesetIndex)
                        / tileWidth;
        // One short per tile in row-major order; the index is row * mapCols + col.
        tileCount = mapCols * mapRows;
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;

        tileData = new short[tileCount];

        for (int i = 0; i < tileCount; i++) {
            tileData[i] = (short) Util.readShort(in);
        }

        /** Adjust view width and height if the map is smaller.
         */
        viewWidth = Math.min(240, mapPixelWidth);
        // A map smaller than the 240x320 screen shrinks the view. For example, a 160-pixel-wide
        // map gives viewWidth 160.
        viewHeight = Math.min(320, mapPixelHeight);
        // Centres a narrow map: a 160-pixel map gives (240-160)/2 = 40 pixels of border on each
        // side.
        offsetX = Math.max(0, 240 - mapPixelWidth) / 2;

        // Must run after viewWidth/viewHeight are set, because the camera bounds depend on them.
        resetView();
    }
    
    /** Call this method after loading of a map,
     *  or when the view needs to be reset (e.g. start of a new level).
     */
    public void resetView() {
        /** Calculate the camera bounds.
         */
        maxX = (mapCols * tileWidth) - viewWidth;
        // maxX is negative when the map is narrower than viewWidth; updateCamera then clamps the
        // camera to maxX.
        minX = 0;
        maxY = (mapRows * tileHeight) - viewHeight;
        minY = 0;

        cameraX = 0;
        // The camera starts at the top-left corner; the cached tile bounds are set only later by
        // setFocus.
        cameraY = 0;
        /** No focus yet.
         */
        focus = null;
    }
    
    /** Render the visible part of the map.
     */
    public void render(final Graphics g) {
        targetGraphics = g;

        if (focus == null) {
            // Nothing is drawn until setFocus has run, because the cached tile bounds depend on
            // it.
            System.out.println("error render");
            return;
        }

        /** Calculate the tile bounds based on the camera position
         *  and draw all tiles inside these bounds
         *  if they've not been drawn before.
         */
        final int left = cameraX / tileWidth;
        final int top = cameraY / tileHeight;
        // This is an inclusive end column, so one more partial column than the view needs is
        // drawn.
        final int right = (cameraX + viewWidth) / tileWidth;
        final int bottom = (cameraY + viewHeight) / tileHeight;

        /** Draw all new horizontal and vertical cells not already
         *  in the view.
         */
        if (left != cachedLeft || right != cachedRight) {
            // Only the newly exposed strip is redrawn; the rest of the ring cache is still valid.
            // A jump larger than the cache width leaves stale tiles.
            if (right > cachedRight) {
                drawTiles(cachedRight + 1, top, right, bottom);
            } else if (left < cachedLeft) {
                drawTiles(left, top, cachedLeft - 1, bottom);
            }
            // The bounds are updated even when no strip was drawn, for example when the view
            // shrank.
            cachedLeft = left;
            cachedRight = right;
        }

        // Columns are handled first, so the row strip uses the updated left and right.
        if (top != cachedTop || bottom != cachedBottom) {
            if (bottom > cachedBottom) {
                drawTiles(left, cachedBottom + 1, right, bottom);
            } else if (top < cachedTop) {
                drawTiles(left, top, right, cachedTop - 1);
            }
            cachedTop = top;
            cachedBottom = bottom;
        }

        /** Draw the map mapImage on screen with camera offsets.
         */
        int destY = 0;

        // The cache is a ring buffer: world pixel x maps to x mod (cacheTilesX * tileWidth).
        final int startX = cameraX % (cacheTilesX * tileWidth);
        final int startY = cameraY % (cacheTilesY * tileHeight);

        final int endX = (cameraX + viewWidth) % (cacheTilesX * tileWidth);
        final int endY = (cameraY + viewHeight) % (cacheTilesY * tileHeight);

        // If the view wraps past the cache edge, the end position is before the start, and the
        // view must be drawn in pieces.
        final boolean nonLooped = startX < endX;
        final boolean drawn = startY < endY;

        if (nonLooped && drawn) {
            /** Just draw the piece.
             */
            drawPiece(startX, startY, viewWidth, viewHeight, offsetX, destY);
        } else if (drawn) {
            /** Draw the 2 pieces.
             */
            final int pieceWidth = (cacheTilesX * tileWidth) - startX;

            // The right part of the cache goes first, then the wrapped left part is placed after
            // pieceWidth.
            drawPiece(
                    startX, startY, pieceWidth, viewHeight, offsetX, destY);
            drawPiece(
                    0, startY, endX, viewHeight, pieceWidth + offsetX, destY);
        } else if (nonLooped) {
            /** Draw the 2 pieces.
             */
            final int pieceHeight = (cacheTilesY * tileHeight) - startY;

            drawPiece(
                    startX, startY, viewWidth, pieceHeight, offsetX, destY);
            // The wrapped top rows of the cache are drawn below the first piece.
            drawPiece(startX, 0, viewWidth, endY, offsetX, destY + pieceHeight);
        } else {
            /** Draw the 4 pieces.
             */
            final int pieceWidth = (cacheTilesX * tileWidth) - startX;
            final int pieceHeight = (cacheTilesY * tileHeight) - startY;

            drawPiece(
                    startX, startY, pieceWidth, pieceHeight, offsetX, destY);
            drawPiece(
                    0, startY,
                    endX, pieceHeight,
                    pieceWidth + offsetX, destY);
            drawPiece(
                    startX, 0,
                    pieceWidth, endY,
                    offsetX, destY + pieceHeight);
            drawPiece(
                    0, 0,
                    endX, endY,
                    pieceWidth + offsetX, destY + pieceHeight);
        }

        /** Fill in black bars if the view is larger than the actual map size.
         */
        if (240 > mapPixelWidth) {
            // Clears the clip left behind by drawPiece before the side bars are painted.
            targetGraphics.setClip(
                    0, 0, 240, 320);
            targetGraphics.setColor(0x000000);
            targetGraphics.fillRect(0, 0, offsetX, 320);
            // Right bar: because the map is centred, its width equals the left offset.
            targetGraphics.fillRect(
                    offsetX + mapPixelWidth,
                    0, offsetX, 320);
        }

        /** Restore the view width in case we changed it
         *  to fit a map smaller than the canvas.
         */
        viewWidth = Math.min(240, mapPixelWidth);
    }
    
    /** Draw the tiles.
     *  @param left Draw starting at column.
     *  @param top Draw starting at row.
     *  @param right Draw ending at column.
     *  @param bottom Draw ending at row.
     */
    public void drawTiles(final int left, final int top,
            final int right, final int bottom) {
        /** Draw the tiles with specified bounds.
         */
        for (int j = top; j <= bottom; j++) {
            for (int i = left; i <= right; i++) {
                // Tile rows and columns wrap modulo the map size, so positions past the map edge
                // repeat the map.
                short tile = tileData[(j % mapRows) * mapCols + i % mapCols];

                // Each tile goes into its ring-cache slot for that column and row, matching the
                // mod in render.
                int targetX = (i % cacheTilesX) * tileWidth;
                int targetY = (j % cacheTilesY) * tileHeight;

                // A value of -1 is a gap and is painted black instead of drawn.
                if (tile != -1) {
                    /** Extract the flipping info.
                     */
                    int index = tile & 255;
                    int transform = Painter.flipFlags(
                            (tile & (1 << 14)) != 0,
                            (tile & (1 << 15)) != 0, false);
                    /** Fetch the row/column coordinate in the tile set image.
                     */
                    int coordX = (index % tilesPerRow) * tileWidth;
                    // Example: with 8 tiles per row, index 19 is at column 3, row 2, which is
                    // pixel (48, 32) at size 16.
                    int coordY = (index / tilesPerRow) * tileHeight;

                    /** Draw the tile directly if it needs no flipping.
                     */
                    if (transform == 0) {
                        Painter.drawSpriteFlipped(
                                targetX, targetY, tileWidth, tileHeight,
                                coordX, coordY,
                                GameCanvas.textureImages[tilesetIndex],
                                mapGraphics, transform);
                    } else {
                        /** Flip the stuff!
                         *  1. Clip tile.
                         */
                        tileGraphics.setClip(0, 0, tileWidth, tileHeight);
                        /** 2. Put unflipped tile onto transform image.
                         */
                        tileGraphics.drawImage(
                                GameCanvas.textureImages[tilesetIndex],
                                0 - coordX, 0 - coordY,
                                Graphics.LEFT | Graphics.TOP);
                        /** 3. Draw flipped tile from transform image.
                         */
                        Painter.drawSpriteFlipped(
                                targetX, targetY, tileWidth, tileHeight,
                                0, 0,
                                tileImage, mapGraphics,
                                transform);
                    }
                } else {
                    /** Ensure the target area is black.
                     */
                    mapGraphics.setClip(targetX, targetY, tileWidth, tileHeight);
                    // The clip set here is left on mapGraphics afterwards.
                    mapGraphics.setColor(0x000000);
                    mapGraphics.fillRect(targetX, targetY, tileWidth, tileHeight);
                }
            }
        }
    }
    
    /** Draw a piece of the map image.
     *  @param x Starting x.
     *  @param y Starting y.
     *  @param width Total width.
     *  @param height Total height.
     *  @param atX Target x.
     *  @param atY Target y.
     */
    public void drawPiece(final int x, final int y,
            final int width, final int height,
            final int atX, final int atY) {
        // Before the first render there is no target, so the call does nothing.
        if (targetGraphics != null) {
            targetGraphics.setClip(
                    atX, atY, width, height);
            // Offsetting by -x, -y places cache pixel (x, y) at (atX, atY) inside the clip.
            targetGraphics.drawImage(
                    mapImage, atX - x, atY - y,
                    Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /** Update the camera position.
     *  @param smooth Smooth if true, else snap to the destination.
     */
    public void updateCamera(final boolean smooth) {
        /** Calculate bounds if we don't have a focal sprite.
         */
        int destX;
        int destY;

        if (focus == null) {
            destX = minX;
            destY = minY;
        } else {
            /** Focus on the sprite, offset a little using the direction.
             */
            int selX = 0;
            int selY = 0;

            // Direction 2 and direction 6 choose different horizontal offsets; every other
            // direction uses half the view width.
            if (focus.direction == 2) {
                selX = focusOffsetsX[0];
            } else if (focus.direction == 6) {
                selX = focusOffsetsX[1];
            } else {
                selX = focusOffsetsX[2];
            }

            // Directions 0 and 4 shift the vertical offset; all others use two thirds of the view
            // height.
            if (focus.direction == 0) {
                selY = focusOffsetsY[0];
            } else if (focus.direction == 4) {
                selY = focusOffsetsY[1];
            } else {
                selY = focusOffsetsY[2];
            }

            destX = focus.x - selX;
            destY = focus.y - selY;
        }

        /** Move a quarter of the way towards the destination.
         */
        if (smooth) {
            if (destX < cameraX) {
                // A quarter of the gap, rounded toward the current position. Example: a gap of 100
                // moves 25. Gaps under 4 do not move at all.
                destX = cameraX - ((cameraX - destX) >> 2);
            } else if (destX > cameraX) {
                destX = cameraX + ((destX - cameraX) >> 2);
            }

            if (destY < cameraY) {
                destY = cameraY - ((cameraY - destY) >> 2);
            } else if (destY > cameraY) {
                destY = cameraY + ((destY - cameraY) >> 2);
            }
        }

        /** Keep the camera within its bounds.
         */
        if (destX < minX) {
            destX = minX;
        } else if (destX > maxX) {
            destX = maxX;
        }

        if (destY < minY) {
            destY = minY;
        } else if (destY > maxY) {
            destY = maxY;
        }

        cameraX = destX;
        cameraY = destY;
        // maxY only ever shrinks, to at most 160 below the current camera y, so the camera cannot
        // scroll back down past that. Only resetView restores it.
        maxY = Math.min(maxY, cameraY + 160);
    }
    
    /** Set the focus sprite for the map. The camera will always try to
     *  center this sprite.
     *  @param s Actor that is the focus.
     *  @param smooth Smooth scrolling if true.
     */
    public void setFocus(final Actor s, final boolean smooth) {
    
        // Setting the same actor again does not redraw the cache.
        if (focus == s) {
            return;
        }
        /** Set up new focus sprite.
         */
        focus = s;

        /** Move the camera to the new focus.
         */
        updateCamera(smooth);
        /** Store the tile bounds of the view.
         */
        if (s != null) {
            // With a null focus, cachedLeft keeps its old value while the other bounds are
            // recomputed.
            cachedLeft = cameraX / tileWidth;
        }
        cachedTop = cameraY / tileHeight;
        cachedRight = (cameraX + viewWidth) / tileWidth;
        cachedBottom = (cameraY + viewHeight) / tileHeight;

        /** Draw correct tiles based on area calculated.
         */
        drawTiles(cachedLeft, cachedTop, cachedRight, cachedBottom);
    }
    
    /** Read the flag bit (13th bit) of the tile at this x,y coordinate.
     *  @param x The x-coordinate.
     *  @param y The y-coordinate.
     *  @return 1 if the flag bit is set, 0 if not,
     *          -1 if the index is outside the tile data.
     */
    public static int getTileFlag(final int x, final int y) {
        int tileIndex = 0;

        // Pixel coordinates are wrapped modulo the map size. Negative coordinates can give
        // negative indices, which return -1.
        tileIndex = (y / tileHeight) % mapRows * mapCols
                        + x / tileWidth % mapCols;

        /** OK, the coordinate was within the range.
         */
        if (tileIndex >= 0 && tileIndex < tileCount) {
            // Only tiles whose index falls inside tileData are tested.
            return (tileData[tileIndex] & (1 << 13)) != 0 ? 1 : 0;
        }
        return -1;
    }
}
