import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that draws the 8x8 tile board, its side panels and HUD gauges, and handles keys. State is
 * kept in static fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int bufferOffset;
    public static int bufferLength;
    /**
     * Four-byte PNG chunk type tags.
     */
    public static final byte[] chunkPlte = "PLTE".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static int chunkOffset;
    public static Image[] spriteImages = new Image[300];
    public static Graphics graphics = null;
    public static int accumulatedTime;
    public static boolean blinkState;
    public static boolean gameOver;
    public static boolean gameReady;
    public static Graphics graphics2;
    public static int textY;
    public static int cursor;
    public static int anchor;
    public static int animTimer;
    public static int gameMode;
    public static byte byteState;
    public static int animationTick;
    public static int screenLeft;
    public static int panelTop;
    public static int screenWidth;
    public static int panelHeight;
    public static byte selectedSlot;
    public static byte actionMode;
    public static int targetScore;
    public static int phase;
    public static int comboCount;
    public static short[] sineTable;
    public static byte busyState;
    public static int idleTicks;
    public static boolean canMoveUp;
    public static boolean canMoveSideways;
    public static short rowThreshold;
    public static short colThreshold;
    public static int[] colorWeights;
    public static byte[] messageQueue;
    public static boolean canAct;
    public static boolean boardActive;
    public static byte[] tiles;
    public static byte[] nextTiles;
    public static int matchCount;
    public static short[] cellTimers;
    public static byte[] flyingTiles;
    public static short[] flightTargets;
    public static short[] rowOffsets;
    public static int activeCell;
    public static int cursorCol2;
    public static int cursorRow;
    public static int hoverTicks;
    public static int cellSize;
    public static int boardLeft;
    public static int boardOriginY;
    public static boolean boardDirty;
    public static byte bonusType;
    public static int fadeIn;
    public static int fadeOut;
    public static int clearBarWidth;
    public static int score;
    public static short firstGoal;
    public static short goalHigh;
    public static int comboHits;
    public static int bankedScore;
    public static int[] panelStates;
    public static byte activeSide;
    public static int[] panelCounts;
    public static short comboBonus;
    public static short rightFlashTimer;
    public static short levelWidth;
    public static int colHits;
    public static int rowHits;
    public static int bonusCount;
    public static int animFrames;
    public static int hudX;
    public static int scoreIconY;
    public static int rowIconY;
    public static int colIconY;
    public static int effectTimerC;
    public static int bonusAIndex;
    public static int bonusBIndex;
    public static int effectTimerD;
    public static short[] frequencyTable;
    public static int particleOriginX;
    public static int particleOriginY;
    public static byte currentLevel;
    public static boolean bonusRound;
    public static int bufferPos;
    public static boolean pendingBonus;

    /**
     * Draws one side panel (side 0 or 1) with its frame, the counter icons from panelCounts (7 per
     * side) and an arrow. Width is 10 plus 11 per non-empty count, so three counts give 43.
     */
    private static void drawMenuPanel( int side, int level, int progress, int fillHeight ) {
        int base = side * 5;
        if ( panelStates[base] != -1 ) {
            int w = 10;
            for ( int i = 0; i < 7; ++i ) {
                if ( panelCounts[i + side * 7] > 0 ) {
                    w = w + 11;
                }
            }

            int x = screenLeft;
            int y = 0;
            for ( byte pass = 0; pass < 2 && panelStates[3 + base] == 1; pass++ ) {
                if ( side == 0 ) {
                    x = 128 - getFrameWidth( level ) - 6 - w;
                }
                else {
                    x = screenLeft + getFrameWidth( level ) + 6;
                }

                // The panel on the active side sits one levelWidth lower than the other side's
                // panel.
                if ( activeSide == side ) y = 51 - levelWidth;
                else y = 51 - levelWidth * 2;

                int corner = 185;
                int edge = 184;
                // Pass 0 draws the white plate and normal frame; pass 1 redraws the frame in the
                // fill colour, clipped to the lowest fillHeight pixels.
                if ( pass != 0 ) {
                    // Below 10 the fill has zero height, so the clipped second pass draws nothing.
                    if ( progress < 10 ) fillHeight = 0;

                    setClip( x, y + ( levelWidth - fillHeight ), w, fillHeight );
                    corner = 187;
                    edge = 186;
                    graphics2.setColor( 16761798 );
                }
                else {
                    graphics2.setColor( 16777215 );
                }

                graphics2.fillRect( x + 5, y, w - 10, levelWidth );

                // Edges are tiled between the corners in steps of one edge sprite. The anchors 20,
                // 24, 36 and 40 equal the Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
                // BOTTOM|RIGHT combinations.
                for ( short i1 = (short) getFrameWidth( corner ); i1 < w - getFrameWidth( corner ); i1 += getFrameWidth( edge ) ) {
                    drawSprite( edge, x + i1, y, 20, 0 );
                    drawSprite( edge, x + i1, y + levelWidth, 36, 5 );
                }

                for ( short i2 = (short) getFrameHeight( corner ); i2 < levelWidth - getFrameHeight( corner ); i2 += getFrameWidth( edge ) ) {
                    drawSprite( edge, x, y + i2, 20, 3 );
                    drawSprite( edge, x + w, y + i2, 24, 1 );
                }

                drawSprite( corner, x, y, 20, 0 );
                drawSprite( corner, x + w, y, 24, 4 );
                drawSprite( corner, x, y + levelWidth, 36, 5 );
                drawSprite( corner, x + w, y + levelWidth, 40, 2 );

                if ( panelStates[3 + base] != 1 ) break;
            }

            // Restores the full 128x160 clip after the clipped fill pass.
            setClip( 0, 0, 128, 160 );
            if ( panelStates[3 + base] == 1 ) {
                graphics2.setColor( 0 );

                int iconX = x + 5;

                for ( byte b1 = 0; b1 < 7; ++b1 ) {
                    int count;
                    if ( ( count = panelCounts[b1 + side * 7] ) > 0 ) {
                        int iconHeight;
                        if ( getFontHeight( 3 ) > 5 ) iconHeight = getFontHeight( 3 ) + ( getFrameHeight( 69 + b1 ) >> 1 );
                        else iconHeight = getFrameHeight( 69 + b1 );

                        drawSprite( 69 + b1, iconX, y + ( levelWidth - iconHeight ), 20, 0 );
                        graphics2.setColor( 0 );
                        drawText( 3, new StringBuffer().append( count ).toString(), iconX, y + ( levelWidth - iconHeight ) + ( iconHeight >> 2 ), 20 );
                        // Records the centre of this counter icon as an x,y pair at index b1*2 +
                        // side*14; for side 1 and icon 3 that is slots 20 and 21. The flying tiles
                        // in drawBoard read these slots through flightTargets, so the panel must
                        // be drawn before they are.
                        rowOffsets[b1 * 2 + side * 14] = ( short )iconX;
                        rowOffsets[b1 * 2 + side * 14 + 1] = ( short )( y + ( levelWidth >> 1 ) );
                    }

                    if ( count > 0 ) {
                        // Only non-empty counts advance, so empty tile types leave no gap,
                        // matching the width sum above.
                        iconX = iconX + ( getFrameWidth( 69 + b1 ) + 1 );
                    }
                }

                int arrowX;
                int arrowY;
                int arrowTransform;
                if ( base == 0 ) {
                    if ( activeSide == 0 ) {
                        arrowX = x + w - 1;
                        arrowY = y + 2;
                        arrowTransform = 0;
                    }
                    else {
                        arrowX = x + w - 1;
                        arrowY = y + 4;
                        arrowTransform = 5;
                    }
                }
                else if ( activeSide == 1 ) {
                    arrowX = screenLeft + getFrameWidth( level ) + 1;
                    arrowY = y + 2;
                    arrowTransform = 4;
                }
                else {
                    arrowX = screenLeft + getFrameWidth( level ) + 1;
                    arrowY = y + 4;
                    arrowTransform = 2;
                }

                drawSprite( 188, arrowX, arrowY, 20, arrowTransform );
            }
        }
    }

    private static void drawBoard() {
        drawSprite( 100, boardLeft, boardOriginY + 8 * cellSize - 2, 20, 4 );
        drawSprite( 100, boardLeft + 8 * cellSize, boardOriginY + 8 * cellSize - 2, 24, 0 );
        setClip( boardLeft + 11, boardOriginY + 8 * cellSize, 8 * cellSize - 22, 15 );

        // The bottom strip is stamped one pixel at a time inside a clip that leaves 11 px for each
        // corner.
        for ( int k = 11; k < 8 * cellSize - 11; ++k ) {
            drawSprite( 101, boardLeft + k, boardOriginY + 8 * cellSize, 20, 0 );
        }

        setClip( 0, 0, 128, 160 );

        for ( int i2 = 21; i2 < 8 * cellSize - 21; i2 += 21 ) {
            drawSprite( 91, boardLeft + i2, boardOriginY, 36, 1 );
            drawSprite( 91, boardLeft + i2, boardOriginY + 8 * cellSize, 20, 1 );
            drawSprite( 91, boardLeft, boardOriginY + i2, 24, 0 );
            drawSprite( 91, boardLeft + 8 * cellSize, boardOriginY + i2, 20, 0 );
        }

        drawSprite( 90, boardLeft, boardOriginY, 24, 0 );
        drawSprite( 90, boardLeft, boardOriginY, 36, 6 );
        drawSprite( 90, boardLeft + 8 * cellSize, boardOriginY, 20, 4 );
        drawSprite( 90, boardLeft + 8 * cellSize, boardOriginY, 40, 1 );
        drawSprite( 90, boardLeft, boardOriginY + 8 * cellSize, 40, 5 );
        drawSprite( 90, boardLeft, boardOriginY + 8 * cellSize, 20, 3 );
        drawSprite( 90, boardLeft + 8 * cellSize, boardOriginY + 8 * cellSize, 36, 2 );
        drawSprite( 90, boardLeft + 8 * cellSize, boardOriginY + 8 * cellSize, 24, 7 );
        // The sine entry is scaled by 2/16384, so an entry of 16384 gives a 2 px bob. Masking with
        // 511 repeats it every 512 ticks.
        int v25 = sineTable[accumulatedTime & 511] * 2 >> 14;

        setClip( boardLeft - ( cellSize >> 2 ), boardOriginY - ( cellSize >> 2 ), cellSize * 8 + ( cellSize >> 1 ), cellSize * 8 + ( cellSize >> 1 ) );
        // A byte counter works only while tiles.length stays at or below 127; the board is treated
        // as 8 columns, with cell = row*8 + col.
        for ( byte k = 0; k < tiles.length; ++k ) {
            int v3 = k % 8 * cellSize + boardLeft;
            int v4 = k / 8 * cellSize + boardOriginY;
            if ( cellTimers[k] > -1 ) {
                // Picks a frame from the timer in steps of 166. For example, timer 332 gives
                // sprite 79, and timer 498 reaches 80, the plain background.
                drawSprite( 77 + cellTimers[k] / 166, v3, v4, 20, 0 );
            }
            else if ( ( gameMode == 4 && !canAct ) ||
                    phase == 4 ||
                    phase == 5 ||
                    !boardActive ) {
                drawSprite( 80, v3, v4, 20, 0 );
            }
            else if ( !hasCellFlag( k, 1 ) && ( actionMode != 0 || activeCell != k ) && cursorRow * 8 + cursorCol2 != k ) {
                if ( cursorRow * 8 + cursorCol2 == k ) {
                    drawSprite( 76, v3, v4, 20, 0 );
                }
                else {
                    drawSprite( 80, v3, v4, 20, 0 );
                }
            }
            else {
                // Flagged cells, the selected cell while actionMode is 0, and the cursor cell get
                // the lit background 76.
                drawSprite( 76, v3, v4, 20, 0 );
            }
        }

        int v29 = 0;
        if ( phase == 0 ) {
            // The board slides up into place during phase 0. With cellSize 11 the offset goes from
            // 77 at idleTicks 0 to 0 at 1000; at 500 it is 77 - 38 = 39.
            v29 = 7 * cellSize - 7 * cellSize * ( idleTicks < 1000 ? idleTicks : 1000 ) / 1000;
        }

        for ( int col = 0; col < 8; ++col ) {
            int animOffsetY = 0;

            // Rows run bottom-up so that once an empty, unflagged cell sets animOffsetY, every
            // tile above it in the same column is drawn shifted down by clearBarWidth, which makes
            // the column appear to fall into the gap.
            for ( int row = 7; row > -1; row-- ) {
                int cell = row * 8 + col;
                int drawY = boardOriginY + 0 + row * cellSize + animOffsetY;
                boolean v2 = false;
                // The selected cell and its neighbour at activeCell + hoverTicks are hidden here
                // while a swap is shown, because they are redrawn at their moving positions after
                // the grid.
                if ( actionMode == 1 || activeCell != cell && cell != activeCell + hoverTicks || hoverTicks == 0 ) {
                    v2 = true;
                }

                if ( tiles[cell] > -1 ) {
                    if ( v2 ) {
                        int v9 = 69 + tiles[cell];
                        int drawX = boardLeft + 0 + col * cellSize;
                        if ( hasCellFlag( cell, 0 ) && messageQueue[0] == -1 ) {
                            // Flagged tiles wobble with different periods on x (256 ticks) and y
                            // (128 ticks), but only while the message queue is empty.
                            drawX += ( sineTable[accumulatedTime & 255] >> 12 ) - 0;
                            drawY += ( sineTable[accumulatedTime & 127] >> 12 ) - 0;
                        }

                        drawSprite( v9, drawX, drawY - v29, 20, 0 );
                    }
                }
                else if ( !hasCellFlag( cell, 2 ) && !hasCellFlag( cell, 3 ) ) {
                    if ( !hasCellFlag( cell, 4 ) && !hasCellFlag( cell, 5 ) ) {
                        animOffsetY = clearBarWidth;
                    }
                    else if ( v2 ) {
                        // By precedence this is (11 - width) >> 1, which centres the sprite in an
                        // 11 px slot. For example, a 7 px sprite is offset by 2.
                        int drawX = boardLeft + ( 11 - getFrameWidth( 89 ) >> 1 ) + col * cellSize;
                        if ( hasCellFlag( cell, 5 ) && messageQueue[0] == -1 ) {
                            drawX += ( sineTable[accumulatedTime & 255] >> 12 ) - 0;
                            drawY += ( sineTable[accumulatedTime & 127] >> 12 ) - 0;
                        }

                        drawSprite( 89, drawX, drawY, 20, 0 );
                    }
                }
                else if ( v2 ) {
                    int v23 = 81 + bonusType;
                    int v16 = boardLeft + ( 11 - getFrameWidth( v23 ) >> 1 ) + col * cellSize;
                    if ( hasCellFlag( cell, 3 ) && messageQueue[0] == -1 ) {
                        v16 += ( sineTable[accumulatedTime & 255] >> 12 ) - 0;
                        drawY += ( sineTable[accumulatedTime & 127] >> 12 ) - 0;
                    }

                    drawSprite( v23, v16, drawY, 20, 0 );
                }

                // the top row shows the next tile sliding in from above the board
                if ( animOffsetY > 0 && row == 0 ) {
                    // Clipped to the top row so the incoming tile is hidden until it slides below
                    // the board edge. The next line restores the board clip set before the grid.
                    setClip( boardLeft, boardOriginY, cellSize * 8, cellSize );
                    drawSprite( 69 + nextTiles[col], boardLeft + 0 + col * cellSize, boardOriginY + 0 - cellSize + animOffsetY, 20, 0 );
                    setClip( boardLeft - ( cellSize >> 2 ), boardOriginY - ( cellSize >> 2 ), cellSize * 8 + ( cellSize >> 1 ), cellSize * 8 + ( cellSize >> 1 ) );
                }
            }
        }

        if ( hoverTicks != 0 && !boardDirty && activeCell > -1 ) {
            int v23;
            if ( isCellOpen( activeCell + hoverTicks ) ) {
                v23 = 69 + tiles[activeCell + hoverTicks];
            }
            else if ( hasCellFlag( activeCell + hoverTicks, 2 ) ) {
                v23 = 81 + bonusType;
            }
            else {
                v23 = 89;
            }

            int v21;
            if ( isCellOpen( activeCell ) ) {
                v21 = 69 + tiles[activeCell];
            }
            else if ( hasCellFlag( activeCell, 2 ) ) {
                v21 = 81 + bonusType;
            }
            else {
                v21 = 89;
            }

            drawSprite( v23, boardLeft + 0 + ( activeCell + hoverTicks ) % 8 * cellSize - fadeIn, boardOriginY + 0 + ( activeCell + hoverTicks ) / 8 * cellSize - fadeOut, 20, 0 );
            drawSprite( v21, boardLeft + 0 + activeCell % 8 * cellSize + fadeIn, boardOriginY + 0 + activeCell / 8 * cellSize + fadeOut, 20, 0 );
        }
        else if ( matchCount != 0 ) {
            for ( byte var16 = 0; var16 < tiles.length; ++var16 ) {
                if ( hasCellFlag( var16, 1 ) ) {
                    int var17 = boardLeft + var16 % 8 * cellSize;
                    int var18 = boardOriginY + var16 / 8 * cellSize;
                    switch ( matchCount ) {
                    case -8:
                    case 8: {
                        int arrowX = var17 + ( cellSize - 14 >> 1 );
                        drawSprite( 94, arrowX, var18 + cellSize - 4 + v25, 20, 0 );
                        arrowX += 7;
                        drawSprite( 95, arrowX, var18 + cellSize - 4 - v25, 20, 0 );
                        break;
                    }
                    case -1:
                    case 1: {
                        int arrowY = var18 + ( cellSize - 16 >> 1 );
                        drawSprite( 96, var17 + cellSize - 3 + v25, arrowY, 20, 0 );
                        arrowY += 7;
                        drawSprite( 97, var17 + cellSize - 3 - v25, arrowY, 20, 0 );
                        break;
                    }
                    default:
                        break;
                    }
                    // Only the first flagged cell gets hint arrows. A matchCount of ±8 is a row
                    // step and draws vertical arrows; ±1 is a column step and draws horizontal
                    // ones.
                    break;
                }
            }
        }

        if ( actionMode == 0 && ( gameMode != 4 || canAct ) && phase != 3 && phase != 4 && phase != 5 && boardActive ) {
            int v5 = 1;
            // When no cell is selected or a message is queued, the corner sprites stop pulsing and
            // use sprite 92 instead of 93.
            if ( activeCell == -1 || messageQueue[0] > -1 ) {
                v25 = 0;
                v5 = 0;
            }

            drawSprite( 92 + v5, boardLeft + cursorCol2 * cellSize + cellSize - v25 + 1, boardOriginY + cursorRow * cellSize + v25 - 1, 24, 1 );
            drawSprite( 92 + v5, boardLeft + cursorCol2 * cellSize + v25 - 1, boardOriginY + cursorRow * cellSize + v25 - 1, 20, 0 );
            drawSprite( 92 + v5, boardLeft + cursorCol2 * cellSize + cellSize - v25 + 1, boardOriginY + cursorRow * cellSize + cellSize - v25 + 1, 40, 2 );
            drawSprite( 92 + v5, boardLeft + cursorCol2 * cellSize + v25 - 1, boardOriginY + cursorRow * cellSize + cellSize - v25 + 1, 36, 3 );
        }

        setClip( 0, 0, 128, 160 );

        // tiles flying from their cell towards the counter icons of the side panels
        for ( byte var16 = 0; var16 < tiles.length; ++var16 ) {
            if ( flyingTiles[var16] > -1 ) {
                int var20 = boardLeft + 0 + var16 % 8 * cellSize;
                int var21 = boardOriginY + 0 + var16 / 8 * cellSize;
                // Moves linearly from the cell to the recorded panel icon as cellTimers runs to
                // 500. For example, timer 250 with the cell at x 40 and the icon at x 100 gives x
                // 70.
                int var17 = var20 + ( rowOffsets[flightTargets[var16]] - var20 ) * cellTimers[var16] / 500;
                int var18 = var21 + ( rowOffsets[flightTargets[var16] + 1] - var21 ) * cellTimers[var16] / 500;
                drawSprite( 69 + flyingTiles[var16], var17, var18, 20, 0 );
            }
        }

    }

    private static void drawHud() {
        if ( byteState > 0 || gameMode == 1 ) {
            drawSprite( 115, hudX, scoreIconY, 3, 0 );

            if ( bonusCount > 0 ) {
                drawSprite( 102, hudX, scoreIconY, 3, 0 );
            }

            drawText( 3, new StringBuffer().append( bonusCount ).toString(), hudX, scoreIconY, 20 );
        }

        if ( canMoveUp ) {
            drawSprite( 108, hudX, rowIconY, 3, 0 );
            if ( rowHits < rowThreshold ) {
                // The gauge fills upward over 16 px. For example, 3 of 12 hits shows the lowest 4
                // px of sprite 103.
                int v28 = 16 * rowHits / rowThreshold;
                setClip( hudX - 6, rowIconY + 8 - v28, 13, v28 );
            }
            else {
                drawSprite( 104 + animFrames, hudX, rowIconY, 3, 0 );
            }

            drawSprite( 103, hudX, rowIconY, 3, 0 );
            if ( rowHits >= rowThreshold ) {
                // Twice the scale used on the board, so an entry of 16384 gives a 4 px bob.
                int v27 = sineTable[accumulatedTime & 511] * 2 >> 13;
                drawSprite( 126, hudX + 6, rowIconY + v27, 24, 0 );
            }

            setClip( 0, 0, 128, 160 );
        }

        if ( canMoveSideways ) {
            drawSprite( 114, hudX, colIconY, 3, 0 );
            if ( colHits < colThreshold ) {
                int v25 = 18 * colHits / colThreshold;
                setClip( hudX - 5, colIconY + 9 - v25, 11, v25 );
            }
            else {
                drawSprite( 110 + animFrames, hudX, colIconY, 3, 0 );
            }

            drawSprite( 109, hudX, colIconY, 3, 0 );
            if ( colHits >= colThreshold ) {
                // By operator precedence the index is (t + t/16) & 511, so this marker bobs 17/16
                // as fast as the row marker and the two drift out of step.
                int v22 = sineTable[accumulatedTime + ( accumulatedTime >> 4 ) & 511] * 2 >> 13;
                drawSprite( 126, hudX + 5, colIconY + v22, 24, 0 );
            }

            setClip( 0, 0, 128, 160 );
        }

        if ( actionMode == 1 ) {
            switch ( selectedSlot ) {
            case 0:
                drawSprite( 99, screenLeft + 14, scoreIconY + 4, 3, 0 );
                break;
            case 1:
                drawSprite( 99, screenLeft + 14, rowIconY + 8, 3, 0 );
                break;
            case 2:
                drawSprite( 99, screenLeft + 14, colIconY + 9, 3, 0 );
                break;
            default:
                break;
            }
        }

        if ( bonusAIndex > -1 ) {
            drawSprite( 103, computeAnimPosition( 0, true ), computeAnimPosition( 0, false ), 3, 0 );
        }

        if ( bonusBIndex > -1 ) {
            drawSprite( 109, computeAnimPosition( 1, true ), computeAnimPosition( 1, false ), 3, 0 );
        }

        if ( effectTimerC > -1 ) {
            drawSprite( 102, computeAnimPosition( 2, true ), computeAnimPosition( 2, false ), 3, 0 );
        }

        if ( effectTimerD > -1 ) {
            drawSprite( 89, computeAnimPosition( 3, true ), computeAnimPosition( 3, false ), 20, 0 );
        }

        // Both score bars are 8*cellSize tall (88 px at cellSize 11), and goalHigh must be
        // non-zero here. With score 300, comboHits 50 and goalHigh 1000, v0 = 88*350/1000 = 30.
        int v25 = 8 * cellSize;
        int v17;
        int v18 = ( v17 = boardLeft + 8 * cellSize + 2 ) + 7;
        int v0 = 0;
        int v1 = 0;
        if ( messageQueue[0] != 3 ) {
            if ( score < goalHigh ) {
                v1 = v25 * ( score + bankedScore ) / goalHigh;
                v0 = v25 * ( score + comboHits ) / goalHigh;
            }
            else {
                v0 = v25;
            }
        }

        int v16;
        if ( gameMode == 4 ) {
            v16 = 0;
        }
        else {
            // targetScore must be non-zero outside gameMode 4.
            v16 = v25 * comboCount / targetScore;
        }

        setClip( v17, boardOriginY - 2, 16, v25 + 2 );
        drawTripleBar( 0, v17, boardOriginY, 7, v25 - v0 );
        // A bar taller than the gauge is pinned to the top; the clip above cuts off the excess.
        drawTripleBar( 4, v17, v1 > v25 ? boardOriginY : boardOriginY + v25 - v1, 7, v1 - v0 );
        if ( score > firstGoal ) {
            drawTripleBar( 3, v17, v0 > v25 ? boardOriginY : boardOriginY + v25 - v0, 7, v0 );
        }
        else {
            drawTripleBar( 2, v17, boardOriginY + v25 - v0, 7, v0 );
        }

        drawSprite( 116, v17, boardOriginY, 36, 0 );

        for ( int v9 = 0; v9 < v25 + 6; v9 += 6 ) {
            drawSprite( 117, v17, boardOriginY + v9, 20, 0 );
        }

        if ( gameMode == 0 || gameMode == 1 ) {
            // Marks firstGoal on the score bar, measured down from the top. It changes sprite once
            // the goal is reached.
            int v9 = v25 - v25 * firstGoal / goalHigh;
            if ( score < firstGoal ) {
                drawSprite( 118, v17 + 1, boardOriginY + v9, 20, 0 );
            }
            else {
                drawSprite( 119, v17 + 1, boardOriginY + v9, 20, 0 );
            }
        }

        if ( comboCount > targetScore ) {
            drawTripleBar( 6, v18, boardOriginY, 7, v16 );
        }
        else if ( comboCount > targetScore - ( targetScore >> 3 ) && blinkState ) {
            if ( score >= firstGoal ) {
                drawTripleBar( 1, v18, boardOriginY, 7, v16 );
            }
            else {
                drawTripleBar( 6, v18, boardOriginY, 7, v16 );
            }
        }
        else {
            drawTripleBar( 0, v18, boardOriginY, 7, v16 );
        }

        drawTripleBar( 5, v18, boardOriginY + v16, 7, v25 - v16 );
        drawSprite( 116, v18, boardOriginY, 36, 0 );

        for ( int v9 = 0; v9 < v25 + 6; v9 += 6 ) {
            drawSprite( 117, v18, boardOriginY + v9, 20, 0 );
        }

        setClip( 0, 0, 128, 160 );
        int v20 = boardOriginY + v25 - 3;
        drawSprite( 121, v18 + 3, v20, 17, 0 );
        int v21 = v17 + 3;
        drawSprite( 120, v21, v20, 17, 0 );
        if ( comboBonus > 0 ) {
            for ( byte v23 = 0; v23 < 4; ++v23 ) {
                int v24;
                // Four particles start 100 ticks apart. Each flies for 800 ticks from (87,47) to
                // the icon under the score bar while swinging sideways through the whole 512-entry
                // sine table; an entry of 16384 swings 11 px.
                if ( ( v24 = comboBonus - 100 * v23 ) >= 0 && v24 <= 800 ) {
                    int v15 = 87 + ( v21 - 87 ) * v24 / 800;
                    int v11 = 47 + ( v20 - 47 ) * v24 / 800;
                    drawSprite( 125, v15 + ( sineTable[511 * v24 / 800] * 11 * 2 >> 14 ), v11, 3, 0 );
                }
            }
        }

        if ( rightFlashTimer > 0 ) {
            for ( byte v29 = 0; v29 < 4; ++v29 ) {
                int v26;
                if ( ( v26 = rightFlashTimer - 100 * v29 ) >= 0 && v26 <= 800 ) {
                    // Same flight as above, starting from x 41.
                    int v14 = 41 + ( v21 - 41 ) * v26 / 800;
                    int v10 = 47 + ( v20 - 47 ) * v26 / 800;
                    drawSprite( 125, v14 + ( sineTable[511 * v26 / 800] * 11 * 2 >> 14 ), v10, 3, 0 );
                }
            }
        }

    }

    /**
     * Three overlapping fills taken from three consecutive colorWeights entries per index. For
     * width 7: full 7 px, then 6 px from x+1, then 1 px at x+3.
     */
    private static void drawTripleBar( int index, int x, int y, int width, int height ) {
        int v3 = width >> 2;
        graphics2.setColor( colorWeights[index * 3] );
        graphics2.fillRect( x, y, width, height );
        graphics2.setColor( colorWeights[index * 3 + 1] );
        graphics2.fillRect( x + v3, y, width - v3, height );
        graphics2.setColor( colorWeights[index * 3 + 2] );
        graphics2.fillRect( x + width / 2, y, v3, height );
    }

    private static void initLayout() {
        screenLeft = 0;
        screenWidth = 128;
        panelHeight = 41 + cellSize * 8;
        panelTop = 159 - getFontHeight( 1024 ) - panelHeight;
        hudX = screenLeft + 7;
        boardLeft = 18;
        boardOriginY = 59;
        scoreIconY = boardOriginY + 4;
        rowIconY = boardOriginY + 47 - 8;
        colIconY = boardOriginY + 95 - 18;
    }

    private static void startLevel( byte level, boolean bonus ) {
        gameMode = 3;
        busyState = 0;
        currentLevel = level;
        bonusRound = bonus;
        particleOriginX = 0;
        particleOriginY = 16;
        idleTicks = 0;
        // Message 15 is shown on the first normal level, or on a bonus round when byteState is a
        // multiple of 5.
        if ( byteState == 0 && !bonus || bonus && byteState % 5 == 0 ) {
            showMessage( 15 );
        }

        clearParticles();
        if ( bonus && byteState != 0 && score >= goalHigh ) {
            // The last 50 entries of frequencyTable are x,y pairs per level, so currentLevel must
            // be 1 or more. The byte cast requires the table to be at most 177 entries long.
            byte v0 = ( byte )( frequencyTable.length - 50 );
            spawnParticles( 3, 7, particleOriginX + frequencyTable[v0 + ( currentLevel - 1 ) * 2], particleOriginY + frequencyTable[v0 + ( currentLevel - 1 ) * 2 + 1], 14, 14, 0 );
        }

        if ( pendingBonus ) {
            // Sets a deadline 3000 time units after now, measured in accumulatedTime.
            bufferPos = accumulatedTime + 3000;
            spawnParticles( 5, 7, particleOriginX + 128 - 20 - 4, particleOriginY + 19 + 2, 14, 14, 0 );
            // Cleared so these particles spawn only once.
            pendingBonus = false;
        }

    }

    private static void handleKeys( int keys ) {
        // While a message is shown, keys only turn pages or dismiss it.
        if ( busyState == 1 ) {
            boolean v0 = false;
            if ( keyMatches( keys, 131083 ) || keyMatches( keys, 50 ) ) {
                v0 = true;
            }

            if ( keyMatches( keys, 131072 ) ) {
                turnPage( 3 );
            }
            else if ( keyMatches( keys, 131074 ) ) {
                turnPage( 1 );
            }

            if ( v0 ) {
                // drop the shown message and move the queued ones forward
                for ( byte v1 = 0; v1 < messageQueue.length - 1; ++v1 ) {
                    messageQueue[v1] = messageQueue[v1 + 1];
                    if ( messageQueue[v1] == -1 ) {
                        break;
                    }
                }

                // The shift loop stops at the first empty slot, so this only matters when the
                // queue was full: it keeps the last entry from remaining duplicated in the final
                // slot.
                messageQueue[messageQueue.length - 1] = -1;
                busyState = 0;
            }
            // Returning here means the same confirm keys that close a message cannot also advance
            // the level on that press.
            return;
        }

        if ( keyMatches( keys, 50 ) || keyMatches( keys, 131083 ) ) {
            advanceLevel();
        }

        if ( keyMatches( keys, 49 ) ) {
            resetAfterPause();
        }
    }
}
