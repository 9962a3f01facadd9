import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] intValues;
	public static int appState;
	public static int nextAppState;
	public static int stateTimer;
	public static byte[] resourceData = new byte[21914];
	public static int resourceSize;
	public static int keyState = 0;
	public static int lastKeyState = 0;
	private static Sound[] sounds;
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static Font textFont = Font.getFont(0, 0, 8);
	public static Graphics screenGraphics = null;
	public static int lastFrameTime;
	public static int frameTime;
	public static int accumulatedTime;
	public static boolean paused;
	public static byte[] eventFlags;
	public static boolean soundEnabled;
	public static String[] labels = new String[93];
	public static int[] scratchValues = new int[20];
	public static Graphics offscreenGraphics;
	public static DataInputStream dataStream;
	public static boolean firePressed;
	public static int menuIndex;
	public static int menuOffset;
	public static int selection;
	public static int scrollPosition;
	public static int itemCount;
	public static int pageIndex;
	public static int pageCount;
	public static int cursorTimer;
	public static int blinkTimer;
	public static int gameMode;
	public static byte level;
	public static int gold;
	public static byte goalValue;
	public static byte scoreCategory;
	public static int messageTime;
	public static int panelX;
	public static int panelOffset;
	public static int deltaTime;
	public static short[] sineTable;
	public static byte busyState;
	public static int idleTicks;
	public static short rowThreshold;
	public static short colThreshold;
	public static byte[] messageQueue;
	public static int fadeTimer;
	public static short[] envelope;
	public static short pendingCount;
	public static boolean bonusReady;
	public static boolean canAct;
	public static byte[] cells;
	public static byte[] cellFlags;
	public static byte[] bonusTiles;
	public static int matchCount;
	public static short[] cellTimers;
	public static byte[] cellItems;
	public static int selectedCell;
	public static int cursorCol;
	public static int cursorRow;
	public static int hoverTicks;
	public static boolean swapReverted;
	public static byte itemSlots;
	public static byte[] inventory;
	public static int cellSize;
	public static int boardLeft;
	public static int boardOriginY;
	public static boolean boardResetPending;
	public static boolean boardDirty;
	public static boolean clearPending;
	public static int bonusTime;
	public static byte bonusType;
	public static short bonusMultiplier;
	public static boolean boardBusy;
	public static boolean boardCleared;
	public static int swapOffsetX;
	public static int swapOffsetY;
	public static int swapTimer;
	public static int clearProgress;
	public static int dropOffset;
	public static int score;
	public static short firstGoal;
	public static short goalHigh;
	public static int displayedGain;
	public static int bankedScore;
	public static short gainTimer;
	public static int[] effectTable;
	public static byte currentPlayer;
	public static int rightTotal;
	public static int leftTotal;
	public static int[] itemStock;
	public static int colCount;
	public static int rowCount;
	public static int animFrames;
	public static int flashTimer;
	public static int iconX;
	public static int firstIconY;
	public static int thirdIconY;
	public static int secondIconY;
	public static boolean firstIconRight;
	public static boolean cellEffectRight;
	public static boolean secondIconRight;
	public static boolean thirdIconRight;
	public static int firstIconTimer;
	public static int thirdIconTimer;
	public static int secondIconTimer;
	public static int cellEffectTimer;

	/**
	 * Takes one of the given item from the stock of the current player, or else
	 * from the other player's stock, and puts it in that player's first free
	 * inventory slot.
	 */
	private static void placeItem(byte item) {
		if(item < 0)
			return;
		// Stock holds 7 item kinds per player, and each player owns itemSlots inventory slots; -1
		// marks a free slot. A negative item means the cell carried nothing.
		if(itemStock[item + currentPlayer*7] > 0) {
			itemStock[item + currentPlayer*7]--;
			for(byte slot=0; slot<itemSlots; slot++) {
				if(inventory[currentPlayer*itemSlots + slot] == -1) {
					inventory[currentPlayer*itemSlots + slot] = item;
					break;
				}
			}
			return;
		}
		// Falls back to the other player's stock and inventory when the current player has none of
		// this item left.
		int otherPlayer = currentPlayer == 0 ? 1 : 0;
		if(itemStock[item + otherPlayer*7] > 0) {
			itemStock[item + otherPlayer*7]--;
			for(byte slot=0; slot<itemSlots; slot++) {
				if(inventory[otherPlayer*itemSlots + slot] == -1) {
					inventory[otherPlayer*itemSlots + slot] = item;
					return;
				}
			}
		}
	}

	/**
	 * Runs the swap animation, the timed removal of cells, the falling and refilling of gems, and
	 * the bonus cycle, all driven by deltaTime.
	 */
	private static void updateBoard() {
		if(clearPending)
			clearUnlockedCells();

		if(hoverTicks != 0 && !boardDirty) {
			if(selectedCell > -1) {
				swapTimer += deltaTime;
				if(swapTimer >= 200) {
					swapTimer = 0;
					hoverTicks = 0;
					swapOffsetX = 0;
					swapOffsetY = 0;
					int curCell = selectedCell;
					int destCell = cursorRow*8 + cursorCol;
					swapGems(curCell, destCell);
					boardDirty = resolveMatches();
					// A swap that makes no match is swapped back once
					if(!boardDirty && !swapReverted) {
						// The direction is kept as a cell-index difference: 1 and -1 are a column
						// step, 8 and -8 a row step on the 8-wide board. Swapping the same two
						// cells again puts the gems back, and swapReverted stops it from undoing
						// the undo.
						hoverTicks = destCell - curCell;
						selectedCell = curCell;
						swapReverted = true;
						return;
					}
					clearProgress = 0;
					swapReverted = false;
					boardBusy = true;
				} else {
					// Gems slide by one cell over 200 ms, e.g. cellSize 16 and swapTimer 100 give
					// an offset of 8 pixels.
					if(hoverTicks == 8)
						swapOffsetY = (swapTimer*cellSize)/200;
					if(hoverTicks == -1)
						swapOffsetX = -((swapTimer*cellSize)/200);
					if(hoverTicks == -8)
						swapOffsetY = -((swapTimer*cellSize)/200);
					if(hoverTicks == 1)
						swapOffsetX = (swapTimer*cellSize)/200;
				}
			} else hoverTicks = 0;
		}

		for(byte index=0; index<cellTimers.length; index++) {
			// A timer of -1 means idle. A flag-3 cell runs even from -1, so after 500 ms its cell
			// is emptied, unlocked and refilled.
			if(cellTimers[index] > -1 || hasCellFlag(index, 3)) {
				cellTimers[index] += deltaTime;
				if(cellTimers[index] >= 500) {
					cellTimers[index] = -1;
					setCellFlag(index, 0, 0);
					cells[index] = -1;
					placeItem(cellItems[index]);
					cellItems[index] = -1;
					if(hasCellFlag(index, 3)) {
						setCellFlag(index, 2, 0);
						setCellFlag(index, 3, 0);
						boardDirty = true;
					}
				}
			}
		}

		if(boardDirty) {
			boolean ok = false;
			// Gems only start to fall once no flag-0 cell still holds a gem, or once a fall step
			// has already begun.
			for(byte index=0; index<cellTimers.length; index++) {
				if(cells[index] > -1 && hasCellFlag(index, 0)) {
					ok = true;
					break;
				}
			}
			if(!ok || clearProgress > 0) {
				clearProgress += deltaTime;
				if(clearProgress >= 200) {
					clearProgress = 0;
					boolean refill = false;
					// Let gems fall one row; the top row gets new ones
					for(byte index=(byte)(cells.length-1); index>-1; index--) {
						if(cells[index] == -1 && isCellOpen(index)) {
							int srcCell;
							if((srcCell = index-8) > -1)
								swapGems(index, srcCell);
							else
								cells[index] = bonusTiles[index%8];
						}
					}
					for(byte index=0; index<cells.length; index++)
						if(cells[index] == -1 && isCellOpen(index))
							refill = true;
					// Matches are only resolved once every open cell is filled. Otherwise another
					// fall step follows.
					if(!refill) {
						boardDirty = resolveMatches();
						if(!boardDirty) {
							if(findMatchGap(false) == 0) {
								enqueueMessage(0);
								idleTicks = 0;
							}
							boardBusy = false;
						}
					} else {
						shuffleOrder();
						boardBusy = true;
					}
				}
				dropOffset = (clearProgress*cellSize)/200;
				if(dropOffset > cellSize)
					dropOffset = cellSize;
			}
		} else {
			// When the board is settled, flag-0 cells are emptied at once instead of waiting for a
			// fall.
			for(byte index=0; index<cells.length; index++) {
				if(hasCellFlag(index, 0)) {
					setCellFlag(index, 0, 0);
					cells[index] = -1;
				}
			}
		}

		if(bonusType > -1) {
			bonusTime += deltaTime;
			// Type 0 holds for 2500 ms, then types 1 to 7 show for 100 ms each before returning to
			// 0. A type of -1 means no bonus is running.
			if(bonusType == 0) {
				if(bonusTime >= 2500) {
					bonusType = 1;
					bonusTime = 0;
				}
				return;
			}
			if(bonusTime >= 100) {
				bonusType++;
				if(bonusType >= 8)
					bonusType = 0;
				bonusTime = 0;
			}
		}
	}

	/**
	 * Empties every cell that is not open, unless the board is still
	 * resolving matches.
	 */
	private static void clearUnlockedCells() {
		if(!boardDirty) {
			for(byte index=0; index<cells.length; index++)
				if(cells[index] > -1 && !isCellOpen(index))
					cells[index] = -1;
			clearPending = false;
		}
	}

	/**
	 * Sets or clears one flag bit of a cell.
	 *
	 * @param index The cell to be processed; a negative index changes every cell
	 * @param flag The bit to alter
	 * @param state The new state of the flag (0 or 1)
	 */
	private static void setCellFlag(int index, int flag, int state) {
		boolean all = false;
		if(index < 0) {
			all = true;
			index = 0;
		}
		// A negative index rewrites the flag on every cell; otherwise only one cell is changed and
		// the loop returns after it. The flag must be 0 to 7.
		for(; index<cellFlags.length; index++) {
			final byte gemOpts = cellFlags[index];
			byte buffer = 0;
			for(int f=0; f<8; f++) {
				if((gemOpts&(1<<f)) != 0 && f != flag) buffer |= (1<<f);
				else if(f == flag && state != 0) buffer |= (1<<f);
			}
			cellFlags[index] = buffer;
			if(!all) return;
		}
	}

	/**
	 * Checks whether a flag bit is set in a cell.
	 * @param index The cell to be checked
	 * @param flag The bit to check for
	 * @return Whether or not the specified cell has the flag set; false for an
	 * index outside the board
	 */
	private static boolean hasCellFlag(int index, int flag) {
		// Out-of-range indexes read as unflagged, so isCellOpen treats them as open.
		if(index >= 0 && index < cellFlags.length) {
			if((cellFlags[index]&(1<<flag)) != 0) return true;
			return false;
		}
		return false;
	}

	/**
	 * Determines whether a cell takes gems.
	 * @param index The cell index to check
	 * @return true if neither flag 2 nor flag 4 is set on the cell
	 */
	private static boolean isCellOpen(int index) {
		boolean state;
		if(state = !hasCellFlag(index, 2))
			state = !hasCellFlag(index, 4);
		return state;
	}

	private static void updateTurnTimer() {
		if(matchCount == 0) {
			// The board is wiped only when no message is on screen. boardDirty then refills it.
			if(busyState == 0 && boardResetPending) {
				for(int index=0; index<cells.length; index++)
					cells[index] = -1;
				boardCleared = true;
				boardDirty = true;
				matchCount = 0;
				setCellFlag(-1, 1, 0);
				selectedCell = -1;
				hoverTicks = 0;
				boardResetPending = false;
				return;
			}
			if(hoverTicks == 0 && !boardDirty) {
				idleTicks += deltaTime;
				// Game mode 4 counts idle time twice as fast, so the 6000 ms wait lasts 3000 ms
				// there.
				if(gameMode == 4)
					idleTicks += deltaTime;
				if(idleTicks > 6000) {
					idleTicks = 0;
					matchCount = findMatchGap(true);
					if(matchCount == 0)
						enqueueMessage(0);
				}
			} else {
				idleTicks = 0;
			}
			return;
		}
		if(boardDirty) {
			matchCount = 0;
			setCellFlag(-1, 1, 0);
		}
	}

	private static void updateEffects() {
		// Animates only after the row or column count reaches its threshold, alternating a 200 ms
		// rising phase and a 200 ms falling phase.
		if(rowCount >= rowThreshold || colCount >= colThreshold) {
			if(flashTimer >= 0) {
				flashTimer += deltaTime;
				if(flashTimer >= 200) {
					animFrames++;
					if(animFrames > 3) {
						flashTimer = -200;
						animFrames = 1;
					} else flashTimer = 0;
				}
			} else {
				flashTimer += deltaTime;
				if(flashTimer >= 0) {
					animFrames--;
					if(animFrames < 0) {
						flashTimer = 0;
						animFrames = 1;
					} else flashTimer = -200;
				}
			}
		}
		if(thirdIconTimer > -1) {
			thirdIconTimer += deltaTime;
			if(thirdIconTimer >= 500) thirdIconTimer = -1;
		}
		if(secondIconTimer > -1) {
			secondIconTimer += deltaTime;
			if(secondIconTimer >= 500) secondIconTimer = -1;
		}
		if(firstIconTimer > -1) {
			firstIconTimer += deltaTime;
			if(firstIconTimer >= 500) firstIconTimer = -1;
		}
		if(cellEffectTimer > -1) {
			cellEffectTimer += deltaTime;
			// Particles are spawned only on frames where the running time lands on a multiple of
			// 5, so how often they appear depends on deltaTime.
			if(cellEffectTimer%5 == 0)
				spawnParticles(6, 1, computeAnimPosition(3, true),
						computeAnimPosition(3, false), cellSize, cellSize, 8);
			// After 500 ms the first flag-5 cell loses flag 4, which opens it. Flag 5 is then
			// cleared on every cell and the board refills.
			if(cellEffectTimer >= 500) {
				for(byte index=0; index<cells.length; index++) {
					if(hasCellFlag(index, 5)) {
						setCellFlag(index, 4, 0);
						setCellFlag(-1, 5, 0);
						boardDirty = true;
						break;
					}
				}
				cellEffectTimer = -1;
			}
		}
		if(bankedScore > 0) {
			gainTimer += deltaTime;
			// The gain counts up linearly over one second, e.g. bankedScore 300 at gainTimer 500
			// shows 150.
			displayedGain = (short)((bankedScore*gainTimer)/1000);
			if(gainTimer >= 1000) {
				score += bankedScore;
				if(score-bankedScore < firstGoal && score >= firstGoal) {
					triggerEvent(4);
					switchView(16, 1);
				} else if(score-bankedScore < firstGoal && score >= goalHigh) {
					switchView(8, 1);
				}
				displayedGain = 0;
				bankedScore = 0;
				gainTimer = 0;
			}
		}
	}

	/**
	 * Advances the fade timer in or out.
	 * @return true once the fade has finished or no fade is running
	 */
	private static boolean stepFadeTransition(boolean pos) {
		if(fadeTimer > -1) {
			if(pos) {
				fadeTimer += deltaTime;
				if(fadeTimer > 400) return true;
				return false;
			}
			// Fading out starts from at most 400, so an overshoot past 400 while fading in does
			// not lengthen it.
			if(fadeTimer > 400) fadeTimer = 400;
			fadeTimer -= deltaTime;
			if(fadeTimer < 0) {
				fadeTimer = -1;
				return true;
			}
			return false;
		}
		return true;
	}

	private static void drawFadeOverlay() {
		if(fadeTimer > -1) {
			// At fadeTimer 400 the bands are 64 pixels, half of the 128-pixel width, so the left
			// and right bands meet.
			final int fade = (64*fadeTimer)/400;
			setClip(0, 0, 128, fade);
			drawGradient();
			setClip(0, 0, fade, 160);
			drawGradient();
			setClip(128-fade, 0, fade, 160);
			drawGradient();
			// Restores the full 128x160 clip for later drawing.
			setClip(0, 0, 128, 160);
		}
	}

	/**
	 * Interpolates the position of a flying icon between its start and its
	 * target over 500 ms.
	 */
	private static int computeAnimPosition(int type, boolean x) {
		int position = 0;
		int target = 0;
		int time = 0;
		switch(type) {
			case 0:
				position = x ? iconX : thirdIconY;
				if(x)
					target = thirdIconRight ? 87 : 41;
				else
					target = 47;
				time = thirdIconTimer;
				break;
			case 1:
				position = x ? iconX : secondIconY;
				if(x)
					target = secondIconRight ? 87 : 41;
				else
					target = 47;
				time = secondIconTimer;
				break;
			case 2:
				position = x ? iconX : firstIconY;
				if(x)
					target = firstIconRight ? 87 : 41;
				else
					target = 47;
				time = firstIconTimer;
				break;
			case 3:
				// Uses the first cell with flag 5. If there is none, the position stays 0.
				for(byte index = 0; index < cells.length; index++) {
					if(!hasCellFlag(index, 5))
						continue;
					if(x) {
						position = boardLeft + index%8*cellSize;
						target = cellEffectRight ? 87 : 41;
					} else {
						position = boardOriginY + index/8*cellSize;
						target = 47;
					}
					break;
				}
				time = cellEffectTimer;
				break;
			default:
				break;
		}
		// Linear over 500 ms, e.g. position 10, target 87 and time 250 give 10 + 77*250/500 = 48.
		return position + ((target-position)*time)/500;
	}

	private static void triggerEvent(int event) {
		if(gameMode == 1)
			return;
		// Each event fires only once. Its flag is set only when a queue slot was free, so an event
		// dropped from a full queue can fire later.
		if(eventFlags[event] == 1)
			return;
		for(byte e=0; e<envelope.length; e++) {
			if(envelope[e] != -1) continue;
			envelope[e] = (short)event;
			if(event == 15) {
				if(rightTotal > leftTotal)
					bonusReady = true;
				else bonusReady = false;
			} else if(event == 9 && (e+1) < envelope.length) {
				envelope[e+1] = 10;
				eventFlags[10] = 1;
			}
			eventFlags[event] = 1;
			saveOptions();
			return;
		}
	}

	private static void updateQueueHead() {
		if(envelope[0] == -1) return;
		// A non-negative count is the delay before the head's message, skipped for 8 and 10. A
		// negative count is the 1000 ms that follow before the head is dropped, skipped for 9 and
		// 10.
		if(pendingCount >= 0) {
			pendingCount += deltaTime;
			if(envelope[0] == 8 || envelope[0] == 10)
				pendingCount = 1001;
			if(pendingCount > 1000) {
				enqueueMessage(12);
				pendingCount = -1000;
				if(gameMode == 4 && !canAct && envelope[0] == 7)
					canAct = true;
			}
			return;
		}
		if(envelope[0] != 9 && envelope[0] != 10) pendingCount += deltaTime;
		else pendingCount = 0;
		if(pendingCount >= 0) {
			for(byte e=0; e<envelope.length-1; e++)
				envelope[e] = envelope[e+1];
			envelope[envelope.length-1] = -1;
			pendingCount = 0;
		}
	}

	private static void drawQueueItem() {
		if(envelope[0] == -1) return;
		int x;
		int y;
		int frame;
		int type;
		switch(envelope[0]) {
			case 4:
				x = boardLeft + 8*cellSize;
				y = boardOriginY + (8*cellSize >> 1);
				frame = 10;
				type = 0;
				break;
			case 5:
				x = boardLeft + 8*cellSize + 7;
				y = boardOriginY + 8*cellSize;
				frame = 24;
				type = 0;
				break;
			case 6:
				if(effectTable[3] == 0)
					x = panelX + panelOffset - (22*effectTable[2])/2000;
				else if(effectTable[3] == 1)
					x = panelX + panelOffset - 11;
				else x = -1;
				y = 45;
				frame = 17;
				type = 3;
				break;
			case 7:
				x = 87;
				y = 47;
				frame = 17;
				type = 3;
				break;
			case 9:
				x = -1;
				y = -1;
				frame = 24;
				type = 0;
				for(byte index = 0; index < cells.length; index++) {
					if(hasCellFlag(index, 2)) {
						x = boardLeft + index%8*cellSize;
						y = boardOriginY + index/8*cellSize;
						break;
					}
				}
				break;
			case 11:
				x = iconX;
				y = firstIconY;
				frame = 6;
				type = 2;
				break;
			case 12:
				x = iconX;
				y = secondIconY;
				frame = 6;
				type = 2;
				break;
			case 13:
				x = iconX;
				y = thirdIconY;
				frame = 6;
				type = 2;
				break;
			case 14:
				x = -1;
				y = -1;
				frame = 24;
				type = 0;
				for(byte index = 0; index < cells.length; index++) {
					if(hasCellFlag(index, 4)) {
						x = boardLeft + index%8*cellSize;
						y = boardOriginY + index/8*cellSize;
						break;
					}
				}
				break;
			case 15:
				if(bonusReady) {
					if(effectTable[3] == 1)
						x = 87;
					else x = -1;
				} else if(effectTable[8] == 1) {
					x = 41;
				} else x = -1;
				y = 45;
				frame = 3;
				type = 3;
				break;
			default:
				x = -1;
				y = -1;
				frame = 0;
				type = 0;
				break;
		}
		// An x of -1 means there is nothing to point at.
		if(x != -1) {
			// Bob the pointer along the sine table
			if(type == 0 || type == 2)
				x += sineTable[accumulatedTime&0x1ff]*2 >> 14;
			if(type == 1 || type == 3)
				y += sineTable[accumulatedTime&0x1ff]*2 >> 14;
			drawSprite(98, x, y, frame, type);
		}
	}

	private static boolean updateMessageQueue() {
		if(busyState == 0 && messageQueue[0] > -1) showMessage(messageQueue[0]);
		// State 1 holds the game until the message is dismissed. State 2 dismisses it by itself
		// after 2000 ms.
		if(busyState == 1) {
			if((messageQueue[0] == 1 || messageQueue[0] == 2 || messageQueue[0] == 4) && idleTicks < 2000)
				idleTicks += deltaTime;
			firePressed = true;
			return true;
		}
		if(busyState == 2) {
			idleTicks += deltaTime;
			if(idleTicks > 2000) {
				idleTicks = 0;
				// Everything after the first -1 is empty already, so the shift stops there.
				for(byte index=0; index<messageQueue.length-1; index++) {
					messageQueue[index] = messageQueue[index+1];
					if(messageQueue[index] == -1) break;
				}
				messageQueue[messageQueue.length-1] = -1;
				busyState = 0;
				return false;
			}
		}
		return false;
	}

	/**
	 * A full queue drops the message and returns false.
	 */
	private static boolean enqueueMessage(int id) {
		for(byte index=0; index<messageQueue.length; index++) {
			if(messageQueue[index] == -1) {
				messageQueue[index] = (byte)id;
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the message associated with the specified index.
	 *
	 * @param id The code associated with the message to be shown.
	 */
	private static void showMessage(byte id) {
		String text;
		switch(id) {
			case 0:
				text = labels[57];
				boardResetPending = true;
				busyState = 2;
				break;
			case 1: {
				String multiplier = new StringBuffer().append(bonusMultiplier).toString();
				if(score >= goalHigh)
					multiplier = new StringBuffer().append(multiplier).append(" x 2").toString();
				String[] fields = {new StringBuffer().append(level+1).toString(), multiplier};
				text = replacePlaceholders(labels[62], fields);
				busyState = 1;
				break;
			}
			case 2:
				text = replacePlaceholder(labels[63], new StringBuffer().append(formatNumber(score, ",")).toString(), 1);
				scoreCategory = 0;
				if(findSlot(scoreCategory, score) > -1)
					text = new StringBuffer().append(text).append('\n').append(labels[55]).toString();
				busyState = 1;
				break;
			case 3:
				text = replacePlaceholder(labels[65], new StringBuffer().append(level+1).toString(), 1);
				busyState = 1;
				break;
			case 4: {
				String[] fields = {new StringBuffer().append(formatNumber(score, ",")).toString(),
						new StringBuffer().append(firstGoal).toString(), new StringBuffer().append(goalValue).toString()};
				text = replacePlaceholders(labels[66], fields);
				busyState = 1;
				break;
			}
			case 5:
				text = labels[70];
				busyState = 1;
				break;
			case 7:
				text = labels[50];
				busyState = 1;
				break;
			case 8:
				text = labels[51];
				busyState = 1;
				break;
			case 10:
				text = labels[71];
				busyState = 1;
				break;
			case 11:
				text = labels[72];
				busyState = 1;
				break;
			case 12:
				// Events 4 to 15 map to labels 73 to 84. The text depends on whichever event is at
				// the head of the envelope queue when the message is shown, not when it was
				// queued.
				text = labels[73+(envelope[0]-4)];
				busyState = 1;
				break;
			case 13:
				text = labels[85];
				busyState = 1;
				break;
			case 14:
				text = labels[86];
				busyState = 1;
				break;
			case 15:
				if(level > 20)
					return;
				// Levels 0 to 20 map to labels 88 to 92, e.g. level 20 gives 88 + 21/5 = 92, the
				// last of the 93 labels; higher levels would run past the array, hence the guard
				// above.
				text = labels[88+(level+1)/5];
				busyState = 1;
				break;
			default:
				busyState = 0;
				return;
		}
		// The box ends above one line of font 1024 text plus 38 more pixels.
		layoutInBox(0, text, 10, 10, 108, 159 - getFontHeight(1024) - 5 - 33, 10, 10, 8, true);
		messageTime = accumulatedTime+200;
		resetKeys();
	}

	private static int getDefaultState() {
		return 0;
	}

	private static int getColorForState(int sel) {
		if(sel == 1)
			return 0xffffff;
		return 0xffe200;
	}

	/**
	 * Returns the size of a label, width in the high and height in the low
	 * 16 bits.
	 */
	private static int getLabelCode(int type) {
		switch(type) {
			case 1:
				return textWidth(0, new StringBuffer("$").append(formatNumber(firstGoal, ",")).toString()) << 16 | getFontHeight(0);
			case 2:
				return textWidth(0, new StringBuffer("$").append(formatNumber(goalHigh, ",")).toString()) << 16 | getFontHeight(0);
			case 3:
				return textWidth(0, new StringBuffer("$").append(formatNumber(score, ",")).toString()) << 16 | getFontHeight(0);
			case 4:
				return textWidth(0, new StringBuffer("$").append(formatNumber(gold, ",")).toString()) << 16 | getFontHeight(0);
			case 5:
				return 0xB0008;
			case 6:
				return 0xB0012;
			case 7:
				return 0xD0010;
			case 8:
				return 0x90010;
			case 9:
				return 0xB0010;
			default:
				return 0;
		}
	}
}
