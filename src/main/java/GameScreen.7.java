import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] intTable;
    public static int primaryValue;
    public static int secondaryValue;

    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

    public static byte[] dataBufferA = new byte[21914];

    public static int gameState = 0;
    public static int currentScreen3 = 0;

    private static Player musicPlayer;
    public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);

    public static int clipY;
    public static int endY;
    public static int deltaTime2;
    public static int frameDelay;
    public static int[] bestTimes;
    public static boolean gameReady;
    public static String[] labels = new String[76 + 17];
    public static int[] highScores = new int[10 * 2];
    public static boolean firePressed;
    public static int levelIndex;
    public static int cursorCol;
    public static int colCount;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int animTimer;
    public static int comboTimer;
    public static int pauseTimer;
    public static int hintCount;
    public static int shakeTimer;
    public static int gameMode;
    public static byte byteState;
    public static short coins;
    public static int gold;
    public static byte goalValue;
    public static boolean isBossFight;
    public static int cloudX;
    public static byte byteState2;
    public static boolean flagA;
    public static boolean exitRequested;
    public static int indexB;
    public static int indexC;
    public static int indexD;
    public static byte byteA;
    public static byte actionMode;
    public static int targetScore;
    public static int phase;
    public static int deltaTime;
    public static int comboCount;
    public static byte byteC;
    public static byte byteD;
    public static short introTimer2;
    public static short matchedCount;
    public static short dragX;
    public static short dragY;
    public static byte busyState;
    public static int idleTicks;
    public static boolean canMoveUp;
    public static boolean alertActive;
    public static boolean canAct;
    public static boolean flagG;
    public static byte[] byteTableB;
    public static byte[] bonusTiles;
    public static int selectedCell;
    public static int cursorCol2;
    public static int cursorRow;
    public static int hoverTicks;
    public static byte slotCount;
    public static byte[] byteTableH;
    public static int cellSize;
    public static int boardLeft;
    public static int boardOriginY;
    public static boolean boardDirty;
    public static short bonusMultiplier;
    public static boolean flagM;
    public static int indexT;
    public static short firstGoal;
    public static short goalHigh;
    public static int indexU;
    public static int indexV;
    public static int bankedScore;
    public static int[] effectTable;
    public static byte activeSide;
    public static int indexY;
    public static int indexZ;
    public static int indexAa;
    public static int indexAb;
    public static int[] intTableE;
    public static int indexAc;
    public static int indexAd;
    public static short leftPoints;
    public static short payoutB;
    public static short comboBonus;
    public static short rightFlashTimer;
    public static byte[] byteTableI;
    public static short[] colorOffsets;
    public static boolean flagS;

    /**
     * Rerolls the eight bonusTiles so each slot differs from its old value and from its left
     * neighbour, favouring the active side's kinds that still have tiles. bonusTiles needs at
     * least 8 entries, and byteC at least 1 or the modulo divides by zero.
     */
    private static void shuffleOrder() {
        byte[] previous = new byte[bonusTiles.length];
        System.arraycopy(bonusTiles, 0, previous, 0, bonusTiles.length);

        for (byte slot = 0; slot < 8; slot++) {
            int upper = byteC;
            int lower = 0;
            // Only kinds above the middle (kind > byteC >> 1) are probed, top down. With byteC 6:
            // if kind 5 still has tiles the range is 3..5, if only kind 4 does it is 2..4, and if
            // neither it is 0..3.
            for (byte kind = (byte) (byteC - 1); kind > byteC >> 1; kind--) {
                if (intTableE[kind + activeSide * 7] > 0) {
                    lower = upper >> 1;
                    break;
                }
                upper--;
            }

            int value = nextRandom() % (upper - lower) + lower;
            boolean accepted = false;

            // pick a value differing from the old one in this slot and from its left neighbour
            while (!accepted) {
                // For slot 0 the neighbour test reads bonusTiles[0], which still holds the old
                // value, so it repeats the first test.
                if (value != previous[slot] && value != bonusTiles[slot > 0 ? slot - 1 : (int) slot]) {
                    accepted = true;
                    continue;
                }

                boolean found = false;
                // Try the next higher kind that still has tiles. The loop retests it, since it may
                // still equal the old or neighbouring value.
                for (int next = value + 1; next < byteC; next++) {
                    if (intTableE[next + activeSide * 7] > 0) {
                        value = next;
                        found = true;
                        break;
                    }
                }

                // Without such a kind, fall back to any kind below byteC.
                if (!found) {
                    value = nextRandom() % byteC;
                }
            }

            bonusTiles[slot] = (byte) value;
        }

        // flagM forces a fixed opening of 0, 0, 1, 0 for one shuffle, overriding the no-repeat
        // rule for those slots.
        if (flagM) {
            bonusTiles[0] = 0;
            bonusTiles[1] = 0;
            bonusTiles[2] = 1;
            bonusTiles[3] = 0;
            flagM = false;
        }
    }

    // Searches the 8x8 board for a swap that completes a line of three.
    // Returns the index offset between the two cells to swap, or 0 when none is found.
    private static int findMatchGap(final boolean highlight) {
        int first = -1;
        int second = -1;

        for (int row = 0; row < 8; row++) {
            // color is the colour of the run ending left of this cell. It restarts each row and
            // after any negative (empty) cell, so runs never span a gap or a row end, and empty
            // cells never match.
            byte color = -1;

            for (int col = 0; col < 8; col++) {
                int cell = row * 8 + col;
                if (byteTableB[cell] > -1) {
                    // Pair (cell - 1, cell): look for a third cell that one swap brings next to
                    // either end, from the same row or the row above or below.
                    if (byteTableB[cell] == color) {
                        if (col + 2 < 8 && byteTableB[cell + 2] == color) {
                            first = cell + 1;
                            second = cell + 2;
                            break;
                        }

                        if (col - 3 > -1 && byteTableB[cell - 3] == color) {
                            first = cell - 2;
                            second = cell - 3;
                            break;
                        }

                        if (col + 1 < 8 && row > 0 && byteTableB[cell + 1 - 8] == color) {
                            first = cell + 1;
                            second = cell + 1 - 8;
                            break;
                        }

                        if (col + 1 < 8 && row + 1 < 8 && byteTableB[cell + 1 + 8] == color) {
                            first = cell + 1;
                            second = cell + 1 + 8;
                            break;
                        }

                        if (col - 2 > -1 && row > 0 && byteTableB[cell - 2 - 8] == color) {
                            first = cell - 2;
                            second = cell - 2 - 8;
                            break;
                        }

                        if (col - 2 > -1 && row + 1 < 8 && byteTableB[cell - 2 + 8] == color) {
                            first = cell - 2;
                            second = cell - 2 + 8;
                            break;
                        }
                    } else {
                        // New colour: try the split pattern X ? X, where the middle cell's upper
                        // or lower neighbour is X.
                        color = byteTableB[cell];
                        if (col + 2 < 8 && row > 0 && byteTableB[cell + 1 - 8] == color
                                && byteTableB[cell + 2] == color) {
                            first = cell + 1 - 8;
                            second = cell + 1;
                            break;
                        }

                        if (col + 2 < 8 && row + 1 < 8 && byteTableB[cell + 1 + 8] == color
                                && byteTableB[cell + 2] == color) {
                            first = cell + 1 + 8;
                            second = cell + 1;
                            break;
                        }
                    }

                    // The same searches vertically, for the pair (cell - 8, cell) or the split
                    // pattern with cell - 16.
                    if (row > 0) {
                        if (color == byteTableB[cell - 8]) {
                            if (row + 2 < 8 && byteTableB[cell + 16] == color) {
                                first = cell + 8;
                                second = cell + 16;
                                break;
                            }

                            if (col > 0 && row + 1 < 8 && byteTableB[cell + 8 - 1] == color) {
                                first = cell + 8;
                                second = cell + 8 - 1;
                                break;
                            }

                            if (col < 7 && row + 1 < 8 && byteTableB[cell + 8 + 1] == color) {
                                first = cell + 8;
                                second = cell + 8 + 1;
                                break;
                            }

                            if (row - 3 > -1 && byteTableB[cell - 24] == color) {
                                first = cell - 16;
                                second = cell - 24;
                                break;
                            }

                            if (col > 0 && row - 2 > -1 && byteTableB[cell - 16 - 1] == color) {
                                first = cell - 16;
                                second = cell - 16 - 1;
                                break;
                            }

                            if (col < 7 && row - 2 > -1 && byteTableB[cell - 16 + 1] == color) {
                                first = cell - 16;
                                second = cell - 16 + 1;
                                break;
                            }
                        } else {
                            if (col + 1 < 8 && row - 2 > -1 && byteTableB[cell - 16] == color
                                    && byteTableB[cell - 8 + 1] == color) {
                                first = cell - 8;
                                second = cell - 8 + 1;
                                break;
                            }

                            if (col > 0 && row - 2 > -1 && byteTableB[cell - 16] == color
                                    && byteTableB[cell - 8 - 1] == color) {
                                first = cell - 8;
                                second = cell - 8 - 1;
                                break;
                            }
                        }
                    }
                } else {
                    color = -1;
                }
            }

            // break leaves only the column loop. The first row holding a match wins.
            if (first > -1 && second > -1) {
                if (highlight) {
                    setCellFlag(first, 1, 1);
                    setCellFlag(second, 1, 1);
                }
                // Always plus or minus 1 (row neighbours) or plus or minus 8 (column neighbours),
                // so a found swap never returns 0.
                return second - first;
            }
        }

        return 0;
    }

    /**
     * Ignored while a swap step is pending (hoverTicks non-zero), in phase 3, while flagG is
     * false, and in mode 4 unless canAct.
     */
    private static void moveCursor(final int dx, final int dy) {
        if (hoverTicks == 0 && (gameMode != 4 || canAct) && phase != 3 && flagG) {
            if (actionMode == 0) {
                cursorCol2 += dx;
                cursorRow += dy;
                int moving = 0;
                // With a cell selected, a move inside the board becomes a swap request.
                if (selectedCell > -1) {
                    moving = 1;
                }
                int swap = moving;

                // Leaving sideways hands focus to the panel through resetSelection and cancels the
                // swap. Leaving vertically only clamps.
                if (cursorCol2 < 0) {
                    resetSelection();
                    cursorCol2 = 0;
                    swap = 0;
                } else if (cursorCol2 >= 8) {
                    resetSelection();
                    cursorCol2 = 7;
                    swap = 0;
                }

                if (cursorRow < 0) {
                    cursorRow = 0;
                    swap = 0;
                } else if (cursorRow >= 8) {
                    cursorRow = 7;
                    swap = 0;
                }

                // hoverTicks holds the swap direction as a cell-index offset: 1 per column and 8
                // per row on the 8-wide board.
                if (swap != 0) {
                    if (dx > 0) {
                        hoverTicks = 1;
                    } else if (dx < 0) {
                        hoverTicks = -1;
                    } else if (dy > 0) {
                        hoverTicks = 8;
                    } else if (dy < 0) {
                        hoverTicks = -8;
                    }
                }
                return;
            }

            // Down cycles byteA 0 → 1 → 2 → 0 and up cycles the reverse, skipping 1 unless
            // canMoveUp and 2 unless alertActive.
            if (dy == 1) {
                if (byteA == 0) {
                    if (canMoveUp) {
                        byteA = 1;
                    } else if (alertActive) {
                        byteA = 2;
                    }
                } else if (byteA == 1) {
                    if (alertActive) {
                        byteA = 2;
                    } else {
                        byteA = 0;
                    }
                } else if (byteA == 2) {
                    byteA = 0;
                }
            }

            if (dy == -1) {
                if (byteA == 0) {
                    if (alertActive) {
                        byteA = 2;
                    } else if (canMoveUp) {
                        byteA = 1;
                    }
                } else if (byteA == 1) {
                    byteA = 0;
                } else if (byteA == 2) {
                    if (canMoveUp) {
                        byteA = 1;
                    } else {
                        byteA = 0;
                    }
                }
            }

            if (dx == 1) {
                cursorCol2 = 0;
                // Right returns to column 0 at rows 1, 4 or 7 for byteA 0, 1 or 2.
                cursorRow = 1 + byteA * 3;
                actionMode = 0;
                return;
            }

            // Left goes to the last column and keeps the row.
            if (dx == -1) {
                cursorCol2 = 7;
                actionMode = 0;
            }
        }
    }

    /**
     * With byteState 0 or below and gameMode not 1, byteA becomes -1 and the cursor stays on the
     * board with its selection. Otherwise focus moves to the first panel entry and the selection
     * is dropped.
     */
    private static void resetSelection() {
        if (byteState <= 0 && gameMode != 1) {
            byteA = -1;
        } else {
            byteA = 0;
        }

        if (byteA > -1) {
            actionMode = 1;
            selectedCell = -1;
        }
    }

    /**
     * Returns false once flagA is set, when a mode 1 round ends, and on game over. Otherwise it
     * returns true. firePressed is set on each true return except when the message queue took the
     * frame.
     */
    private static boolean updateGameFrame() {
        if (flagA) {
            return false;
        }

        deltaTime = deltaTime2;
        if (gameMode == 3) {
            if (updateMessageQueue()) {
                return true;
            }
            updateTimer();
            firePressed = true;
            return true;
        }

        if (gameMode == 2) {
            if (!isBossFight) {
                enqueueMessage(7);
                enqueueMessage(8);
                isBossFight = true;
            } else {
                if (updateMessageQueue()) {
                    return true;
                }
                updateStep();
            }
            firePressed = true;
            return true;
        }

        // comboCount counts play time and stops just past targetScore, which moves phase 1 to
        // phase 2.
        if ((gameMode == 1 || gameMode == 0) && busyState == 0 && phase != 0 && flagG && comboCount <= targetScore) {
            comboCount += deltaTime;
        }

        stepFadeTransition(false);
        if (updateMessageQueue()) {
            return true;
        }

        if (gameMode != 4 && effectTable[3] == 1) {
            if (byteState == 0) {
                triggerEvent(5);
            } else if (byteState == 1) {
                triggerEvent(11);
            } else if (byteState == 2) {
                triggerEvent(12);
            } else if (byteState == 3) {
                triggerEvent(13);
            }
        }

        updateQueueHead();
        // Phase 0 waits 1000 ms, then shows the mode's opening messages.
        if (phase == 0) {
            idleTicks += deltaTime;
            if (idleTicks >= 1000) {
                if (gameMode == 0) {
                    enqueueMessage(3);
                    if (byteState == 0) {
                        enqueueMessage(5);
                    }
                } else if (gameMode == 1) {
                    enqueueMessage(10);
                } else if (gameMode == 4) {
                    enqueueMessage(13);
                }
                phase = 1;
                idleTicks = 0;
            }
        } else if (phase == 1) {
            updateTurnTimer();
            if (comboCount > targetScore) {
                phase = 2;
            }
        } else if (phase == 2) {
            // Phase 2 lasts until both sides are empty.
            if (effectTable[0] == -1 && effectTable[5] == -1) {
                phase = 3;
                if (actionMode == 0) {
                    spawnParticles(5, 20, boardLeft + cursorCol2 * cellSize, boardOriginY + cursorRow * cellSize, cellSize, cellSize, 0);
                }
            }
            updateTurnTimer();
        } else if (phase == 3) {
            if (gameMode == 4) {
                idleTicks += deltaTime;
                if (idleTicks > 2000) {
                    idleTicks = 0;
                    enqueueMessage(14);
                    phase = 4;
                }
            } else if (!boardDirty) {
                idleTicks += deltaTime;
                // Waits for the board to settle and for bankedScore to drain. idleTicks keeps
                // counting meanwhile, so the result follows at once if 2000 ms have already
                // passed.
                if (idleTicks > 2000 && bankedScore == 0) {
                    idleTicks = 0;
                    if (gameMode == 0) {
                        // Reaching firstGoal clears the stage and saves the next one. coins is a
                        // short, so the compound add narrows and wraps past 32767.
                        if (indexT >= firstGoal) {
                            if (indexT >= goalHigh) {
                                coins += bonusMultiplier * 2;
                            } else {
                                coins += bonusMultiplier;
                            }

                            gold += indexT;
                            enqueueMessage(1);
                            phase = 4;
                            saveGame(byteState + 1);
                        } else {
                            // A miss costs one goalValue. At 0 the game-over message replaces the
                            // retry message, and the current stage is saved.
                            switchView(17, 1);
                            --goalValue;
                            flagS = true;
                            if (goalValue < 1) {
                                enqueueMessage(11);
                            } else {
                                enqueueMessage(4);
                            }

                            phase = 5;
                            saveGame(byteState);
                        }
                    } else if (gameMode == 1) {
                        enqueueMessage(2);
                        phase = 4;
                    }
                }
            }
        } else if (phase == 4 && busyState == 0) {
            switchView(0, 200);
            if (gameMode == 0) {
                ++byteState;
                // Stage 25 is past the last stage: show the final text with gold in labels[64] and
                // hold byteState at 24.
                if (byteState >= 25) {
                    layoutInBox(1024, (new StringBuffer()).append(replacePlaceholder(labels[64], (new StringBuffer()).append(gold).toString(), 1)).toString(), 10, 160, 108, 320, 0, 0, 8, true);
                    phase = 6;
                    byteState = 24;
                } else {
                    buildWaveTable(byteState, true);
                }
            } else {
                if (gameMode == 1) {
                    byteState2 = 0;
                    drawButtonHint(indexT);
                    return false;
                }
                if (gameMode == 4) {
                    buildWaveTable((byte) 0, false);
                }
            }
        } else if (phase == 5 && busyState == 0) {
            stopMusic();
            // Game over: flagA makes every later call return false at once.
            if (goalValue < 1) {
                goalValue = 0;
                byteState2 = 1;
                drawButtonHint(gold);
                resetState();
                flagA = true;
                return false;
            }
            // Otherwise the same stage is rebuilt for a retry.
            buildWaveTable(byteState, false);
        } else if (phase == 6) {
            advanceScroll();
            firePressed = true;
            return true;
        }

        updateBoard();
        updateProgressTimers();
        updateEffects();
        updateParticles();
        // introTimer2 climbs to about 2000 ms between the goals and falls once goalHigh is
        // reached. It may end slightly below -1.
        if (gameMode == 0 || gameMode == 1) {
            if (indexT >= firstGoal && indexT < goalHigh) {
                if (introTimer2 < 2000) {
                    introTimer2 += deltaTime;
                }
            } else if (indexT >= goalHigh && introTimer2 > -1) {
                introTimer2 -= deltaTime;
            }
        }

        if (exitRequested) {
            // Stages below 15 exit to view 2 and later stages to view 3. The request is consumed
            // here.
            if (byteState < 15) {
                switchView(2, 200);
            } else {
                switchView(3, 200);
            }
            exitRequested = false;
        }

        firePressed = true;
        return true;
    }

    /**
     * Runs both sides through their timer states. A side owns effectTable[base..base + 4], with
     * base 0 or 5. [base] is -1 when the side is empty, [1 + base] is a level index into
     * colorOffsets and byteTableI, [2 + base] is a ms timer, [3 + base] is the state and [4 +
     * base] holds bonus flags. Its seven tile counts sit in intTableE at side * 7.
     */
    private static void updateProgressTimers() {
        for (byte side = 0; side < 2; side++) {
            int base;
            if (side == 0) {
                base = 0;
            } else {
                base = 5;
            }

            if (effectTable[base] > -1) {
                // This is last frame's progress, so this frame's points use it, not the value
                // computed below.
                int progress = side == 0 ? indexZ : indexAa;
                short points = colorOffsets[effectTable[1 + base]];
                if (progress > 5) {
                    // Past 5 percent the payout loses half its base value scaled by progress.
                    // points / 2 is taken first, so base 200 at 40 percent gives 200 - 100 * 40 /
                    // 100 = 160.
                    points -= points / 2 * progress / 100;
                }

                // Flag 1 adds 30, flag 2 adds 20 and flag 3 adds both, for 50.
                short bonus = 0;
                if (effectTable[4 + base] == 3 || effectTable[4 + base] == 1) {
                    bonus = 30;
                }

                if (effectTable[4 + base] == 3 || effectTable[4 + base] == 2) {
                    bonus += 20;
                }

                // A side that ran to 100 percent pays nothing.
                if (progress == 100) {
                    points = 0;
                    bonus = 0;
                }

                if (side == 0) {
                    leftPoints = (short) (points + bonus);
                } else {
                    payoutB = (short) (points + bonus);
                }

                // State 0 waits 1000 ms and sets flagG. State 2 waits 1000 ms and scores the
                // clear. State 3 waits 2000 ms after progress hits 100. State 4 waits 500 ms and
                // starts a flash. State 5 banks and empties. Any other state, such as 1, advances
                // progress. Each transition resets the timer to 0.
                if (effectTable[3 + base] == 0) {
                    effectTable[2 + base] += deltaTime;
                    if (effectTable[2 + base] >= 1000) {
                        effectTable[3 + base] = 1;
                        effectTable[2 + base] = 0;
                        if (!flagG) {
                            flagG = true;
                        }
                    }
                } else if (effectTable[3 + base] == 2) {
                    effectTable[2 + base] += deltaTime;
                    if (effectTable[2 + base] >= 1000) {
                        effectTable[3 + base] = 4;
                        matchedCount++;
                        if (effectTable[4 + base] == 1 || effectTable[4 + base] == 3) {
                            dragY++;
                        }

                        if (effectTable[4 + base] == 2 || effectTable[4 + base] == 3) {
                            dragX++;
                        }

                        triggerEvent(8);
                        // A clear before 10 percent progress raises bonusMultiplier by 2 instead
                        // of 1.
                        if (progress < 10) {
                            bonusMultiplier += 2;
                        } else {
                            bonusMultiplier++;
                        }

                        effectTable[2 + base] = 0;
                    }
                } else if (effectTable[3 + base] == 3) {
                    effectTable[2 + base] += deltaTime;
                    if (effectTable[2 + base] >= 2000) {
                        effectTable[3 + base] = 5;
                        effectTable[2 + base] = 0;
                    }
                } else if (effectTable[3 + base] == 4) {
                    effectTable[2 + base] += deltaTime;
                    if (effectTable[2 + base] >= 500) {
                        effectTable[3 + base] = 5;
                        if (base == 0) {
                            comboBonus = 1;
                        } else {
                            rightFlashTimer = 1;
                        }

                        effectTable[2 + base] = 0;
                    }
                } else {
                    if (effectTable[3 + base] != 5) {
                        boolean hasTiles = false;
                        for (byte kind = 0; kind < 7; kind++) {
                            if (intTableE[kind + side * 7] > 0) {
                                hasTiles = true;
                                break;
                            }
                        }

                        // No kind above zero means the side is cleared. Particles show only for
                        // clears under 10 percent progress.
                        if (!hasTiles) {
                            effectTable[3 + base] = 2;
                            effectTable[2 + base] = 0;
                            if (side == 0) {
                                if (indexZ < 10) {
                                    spawnParticles(1, 10, indexB + indexD - 22, indexC + 7, 11, 7, 0);
                                }
                            } else if (indexAa < 10) {
                                spawnParticles(1, 10, indexB + 11, indexC + 7, 11, 7, 0);
                            }

                            // Mode 4 ends play here, since updateGameFrame grows comboCount only
                            // in modes 0 and 1.
                            if (gameMode == 4) {
                                phase = 3;
                            }
                            continue;
                        }

                        int target = side == 0 ? indexAc : indexAd;
                        int current;
                        int before = current = side == 0 ? indexZ : indexAa;
                        // A target of -1 means no rewind is pending. Otherwise progress drains
                        // toward the target, and the timer is then set to match it, so filling
                        // resumes from that percentage.
                        if (target > -1) {
                            if (current > target) {
                                // This drains 100 percent per second: deltaTime 40 removes 4.
                                // Under 10 ms the integer division removes nothing that frame.
                                current -= 100 * deltaTime / 1000;
                                if (current < 0) {
                                    current = 0;
                                }
                            } else {
                                // For example, target 30 with indexY 20000 sets the timer to 6000.
                                effectTable[2 + base] = indexY * target / 100;
                                target = -1;
                            }
                        } else if (!boardDirty && busyState == 0 && gameMode != 4) {
                            // the active side fills a quarter faster
                            if (side == activeSide) {
                                // For example, deltaTime 40 adds 40 + 10 = 50 here.
                                effectTable[2 + base] += deltaTime + (deltaTime >> 2);
                            } else {
                                effectTable[2 + base] += deltaTime;
                            }

                            // indexY is the full duration in ms and must be non-zero. With indexY
                            // 20000, a timer of 5000 gives 25 percent.
                            current = 100 * effectTable[2 + base] / indexY;
                            if (current >= 100) {
                                effectTable[3 + base] = 3;
                                effectTable[2 + base] = 0;
                            }
                        }

                        // Fires once, on the frame progress crosses 90, by comparing against the
                        // value before this frame.
                        if (before < 90 && current >= 90) {
                            vibrate(50);
                            triggerEvent(15);
                            switchView(6, 1);
                            if (side == 0) {
                                spawnParticles(5, 10, indexB + indexD - 22, indexC + 7, 22, 7, 0);
                            } else {
                                spawnParticles(5, 10, indexB, indexC + 7, 22, 7, 0);
                            }
                        }

                        if (side == 0) {
                            indexZ = current;
                            indexAc = target;
                            continue;
                        }

                        indexAa = current;
                        indexAd = target;
                        continue;
                    }

                    boolean finished = false;
                    // Banks after 500 ms, or at once at 100 percent, which adds nothing.
                    if (progress < 100) {
                        effectTable[2 + base] += deltaTime;
                        if (effectTable[2 + base] >= 500) {
                            finished = true;
                        }
                    } else {
                        finished = true;
                    }

                    if (finished) {
                        if (progress < 100) {
                            if (side == 0) {
                                bankedScore += leftPoints;
                            } else {
                                bankedScore += payoutB;
                            }

                            switchView(5, 1);
                        }

                        // All five slots and seven counts go to -1, which the refill below tests
                        // for.
                        for (byte offset = 0; offset < 5; offset++) {
                            effectTable[base + offset] = -1;
                        }

                        for (byte kind = 0; kind < 7; kind++) {
                            intTableE[kind + side * 7] = -1;
                        }

                        if (side == 0) {
                            activeSide = 1;
                        } else {
                            activeSide = 0;
                        }
                    }
                }
            }
        }

        // During phase 1, empty sides are refilled. Mode 4 refills only the left side, with counts
        // of 3 for kinds 0 and 1.
        if (phase == 1 && (effectTable[0] == -1 || effectTable[5] == -1)) {
            if (gameMode == 4) {
                if (effectTable[0] == -1) {
                    effectTable[2] += deltaTime;
                    if (effectTable[2] > 1000) {
                        indexZ = 0;
                        leftPoints = 0;
                        indexU = 0;
                        effectTable[0] = 0;
                        effectTable[1] = 0;
                        intTableE[0] = 3;
                        intTableE[1] = 3;
                        byteTableH[0] = -1;
                        byteTableH[1] = -1;
                        effectTable[3] = 0;
                        effectTable[2] = 0;
                        switchView(18, 1);
                        triggerEvent(6);
                        triggerEvent(7);
                    }
                }
            } else {
                // One countdown serves both sides. When both are empty, the left refills first and
                // the right waits another 1500 ms.
                indexAb -= deltaTime;
                if (indexAb <= 0) {
                    int base;
                    int tileBase;
                    if (effectTable[0] == -1) {
                        base = 0;
                        tileBase = 0;
                        indexZ = 0;
                        leftPoints = 0;
                        indexU = 0;
                    } else {
                        base = 5;
                        tileBase = 7;
                        indexAa = 0;
                        payoutB = 0;
                        indexV = 0;
                    }

                    effectTable[base] = (byte) (nextRandom() % 5);
                    // With a non-negative random result and byteD 5, level is 2, 3 or 4.
                    byte level = (byte) (byteD - 3 + nextRandom() % 3);
                    effectTable[1 + base] = level;
                    // The byte product wraps from level 19 on (19 * 7 = 133), so levels must stay
                    // at 18 or below.
                    byte levelOffset = (byte) (effectTable[1 + base] * 7);

                    for (byte kind = 0; kind < 7; kind++) {
                        intTableE[tileBase + kind] = -1;
                        // Kinds with no tiles at this level stay -1. Like 0, that fails every > 0
                        // test.
                        if (byteTableI[levelOffset + kind] > 0) {
                            intTableE[tileBase + kind] = byteTableI[levelOffset + kind];
                        }
                    }

                    for (byte slot = 0; slot < slotCount; slot++) {
                        if (base == 0) {
                            byteTableH[slot] = -1;
                        } else {
                            byteTableH[slot + slotCount] = -1;
                        }
                    }

                    effectTable[3 + base] = 0;
                    indexAb = 1500;
                    switchView(18, 1);
                }
            }
        }

        // Flash timers start at 1 in state 4 and run 1200 ms before returning to 0.
        if (comboBonus > 0) {
            comboBonus += deltaTime;
            if (comboBonus > 1200) {
                comboBonus = 0;
            }
        }

        if (rightFlashTimer > 0) {
            rightFlashTimer += deltaTime;
            if (rightFlashTimer > 1200) {
                rightFlashTimer = 0;
            }
        }
    }
}
