import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/*
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {

  public static int[] sharedInts;
  public static int sharedValue;
  public static int sharedIndex;
  public static boolean sharedFlag;

  /*
   * PNG chunk names
   */
  public static final byte[] PNG_IHDR = "IHDR".getBytes();
  public static final byte[] PNG_PLTE = "PLTE".getBytes();
  public static final byte[] PNG_IEND = "IEND".getBytes();
  public static final byte[] PNG_IDAT = "IDAT".getBytes();

  public static boolean auxFlag = false;
  public static byte[] byteBuffer = new byte[4096];
  public static byte[] imageBuffer = new byte[21914];
  public static boolean auxState;
  public static int auxValue;
  public static byte[] auxImageBuffer = new byte[21914];
  public static Image[] spriteImages = new Image[300];

  // Current sound
  public static int soundStartTime = 0;
  public static int currentSoundPriority = 0;
  public static int soundDuration = 0;
  // Num times the current sound will be played
  public static int currentSoundPlayCount = 1;

  // Loaded state of each sound group
  private static boolean[] soundGroupLoaded;
  private static int currentMusicId; // Object in mediaData
  // Byte array containing media data
  private static byte[][] mediaData;

  /*
   * Listener for media player
   */
  private static PlayerListener noopListener = new PlayerListener() {
    public final void playerUpdate(Player player, String event, Object eventData) { }
  };

  private static Player musicPlayer;
  // Sound objects
  private static Sound[] sounds;
  private static int currentSfxId; // SFX object in sounds
  private static boolean isLoaded = false;

  /*
   * Fonts
   */
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static Font fontBoldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static int outlineColor;
  public static int cachedFontId = -1;
  public static int cachedFontFrame = -1;
  public static Graphics cachedGraphics = null;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;

  /*
   * Game loop timing
   */
  public static int frameCount;
  public static int gameTime;
  public static int accumulatedTime;
  public static int deltaTime;
  public static boolean blinkState;
  public static int lastBlinkTime;
  public static boolean gameOver;
  public static int currentTime;
  public static int lastFrameTime;
  public static int sampleCount;
  public static int averageFrameTime;
  public static int startTime;
  public static int[] timeSamples = new int[4];

  /*
   * Data tables
   */
  public static byte[] options;
  public static byte[] dataTable;
  public static short[] shortTable;
  public static int[] intTable;

  public static boolean progressEnabled;
  public static boolean loadingPending;
  public static int loadingDotCount;
  public static DataInputStream resourceStream;
  public static String[] texts = new String[93];
  public static boolean[] keyHeld = new boolean[116]; // Key map
  public static int activeCount = 0; // Number of active keys
  public static Graphics screenGraphics;
  public static boolean inGame;
  public static boolean loading;
  public static boolean hidden;
  public static boolean needsRepaint;
  public static GameScreen instance;
  public static int auxCounter;
  public static boolean autoFireEnabled;
  public static boolean autoFireDone;
  public static int auxValue2;
  public static int auxValue3;
  public static int auxValue4;
  public static boolean overlayVisible;

  // Media types
  private static final byte SOUND_TYPE_DISABLED = 0;
  private static final byte SOUND_TYPE_MIDI = 1;
  private static final byte SOUND_TYPE_TONE = 2; // Nokia Sound object
  private static final byte SOUND_TYPE_WAV = 3;
  private static final byte SOUND_TYPE_AMR = 4;
  private static final byte SOUND_TYPE_MP3 = 9;
  private static final byte SOUND_TYPE_AAC = 15;

  private static void drawSprite(int id, int x, int y, int anchor, int transform) {
    int width = getFrameWidth(id);
    int height = getFrameHeight(id);
    // These transforms swap the frame's width and height
    if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
      int temp = width;
      width = height;
      height = temp;
    }
    int left = x - alignX(anchor, width);
    int top = y - alignY(anchor, height);
    int frame = findFrameIndex(id, transform);
    // Anchor 0 means top-left, which matches the offsets worked out above.
    screenGraphics.drawImage(spriteImages[frame], left, top, 0);
  }

  private static void initSounds() {
    musicPlayer = null;
    currentMusicId = -1;
    soundGroupLoaded = new boolean[1]; // Number of sound groups
    mediaData = new byte[1][];
    sounds = new Sound[0];
    currentSfxId = -1;
    for (int i = 0; i < 1; i++) {
      soundGroupLoaded[i] = false;
    }
    isLoaded = true;
  }

  private static void loadSoundGroup(int group) {
    if (!isLoaded) initSounds();
    if (soundGroupLoaded[group]) return;

    short groupStartIndex = shortTable[496 + group];
    short numInGroup = shortTable[495 + group];
    int groupOffset = intTable[4 + groupStartIndex];
    try {
      openResource("s", groupOffset);
      for (int itemIndex = groupStartIndex; itemIndex < groupStartIndex + numInGroup; itemIndex++) {
        markTiming(3, itemIndex);

        // Items are read in index order because they lie back to back in the "s" resource.
        byte type = dataTable[673 + itemIndex];
        int  size = intTable[46 + itemIndex]; // Size of media data
        switch (type) {
          case SOUND_TYPE_MIDI:
          case SOUND_TYPE_WAV:
          case SOUND_TYPE_AMR:
          case SOUND_TYPE_MP3:
          case SOUND_TYPE_AAC: {
            short binDataIndex = shortTable[497 + itemIndex];
            mediaData[binDataIndex] = new byte[size];
            readFully(0, size, mediaData[binDataIndex]);
            break;
          }
          case SOUND_TYPE_TONE: {
            short sampledIndex = shortTable[497 + itemIndex];
            byte[] rawData = new byte[size];
            readFully(0, size, rawData);
            sounds[sampledIndex] = new Sound(rawData, Sound.FORMAT_TONE);
            break;
          }
          default:
            // Unknown types are still skipped by their size so the next item starts at the right
            // byte.
            skipBytes(size);
            break;
        }
      }
      // Only reached if every read succeeded. After a failure the group stays unmarked and a later
      // call reads it again.
      soundGroupLoaded[group] = true; // Sound group loaded
    }
    catch (Exception e) { }
  }

  private static void playMedia(int binDataIndex, String mimeType, int numberLoops) {
    stopMusic();
    try {
      musicPlayer = Manager.createPlayer(new ByteArrayInputStream(mediaData[binDataIndex]), mimeType);
      musicPlayer.prefetch();
      musicPlayer.addPlayerListener(noopListener);
      // One play is the player default. setLoopCount is only allowed before start, so it stays
      // between prefetch and start.
      if (numberLoops != 1) {
        // 0 means loop forever
        if (numberLoops == 0) numberLoops = -1;
        musicPlayer.setLoopCount(numberLoops);
      }
      musicPlayer.start();
    }
    catch (Exception e) { }
  }

  /**
   * Plays a sound, taking into account priorities
   */
  private static void playSound(int soundId, int priority, int numberLoops) {
    byte type = dataTable[673 + soundId];
    if (options[0] == 0 || type == SOUND_TYPE_DISABLED) return;

    // A lower priority sound does not interrupt one that is still playing
    if (priority < currentSoundPriority && (currentSoundPlayCount <= 0 || gameTime < soundStartTime + currentSoundPlayCount * soundDuration)) {
      return;
    }
    // Must come before the fields below are set, because stopMusic zeroes the start time, priority
    // and duration.
    stopMusic();

    soundStartTime = gameTime;
    currentSoundPriority = priority;
    soundDuration = intTable[25 + soundId];
    currentSoundPlayCount = numberLoops;

    short binDataIndex = shortTable[497 + soundId];
    switch (type) {
      case SOUND_TYPE_MIDI:
        playMedia(binDataIndex, "audio/midi", numberLoops);
        currentMusicId = soundId;
        return;
      case SOUND_TYPE_TONE:
        if (currentSfxId != -1) {
          stopSfx(currentSfxId);
        }
        try {
          sounds[binDataIndex].play(numberLoops);
        } catch (Exception e) { }
        currentSfxId = soundId;
        break;
      case SOUND_TYPE_WAV:
        playMedia(binDataIndex, "audio/x-wav", numberLoops);
        currentMusicId = soundId;
        return;
      case SOUND_TYPE_AMR:
        playMedia(binDataIndex, "audio/amr", numberLoops);
        currentMusicId = soundId;
        return;
      case SOUND_TYPE_MP3:
        playMedia(binDataIndex, "audio/mpeg", numberLoops);
        currentMusicId = soundId;
        return;
      case SOUND_TYPE_AAC:
        playMedia(binDataIndex, "audio/aac", numberLoops);
        currentMusicId = soundId;
        return;
      default:
        break;
    }
  }

  private static void stopSfx(int soundId) {
    short binDataIndex = shortTable[497 + soundId];
    byte type;
    // A tone is stopped only if it is the one currently playing.
    if ((type = dataTable[673 + soundId]) == SOUND_TYPE_TONE && soundId == currentSfxId) {
      soundStartTime = 0;
      currentSoundPriority = 0;
      soundDuration = 0;
      currentSfxId = -1;
      try {
        sounds[binDataIndex].stop();
      }
      catch (Exception e) { }
      return;
    }
    // Any non-tone sound stops whatever music is playing, whichever id it was given.
    if (type != SOUND_TYPE_TONE) stopMusic();
  }

  private static void stopMusic() {
    // Nothing to do when no music id is set, which includes tone sounds. Those never set
    // currentMusicId.
    if (currentMusicId == -1 || !isLoaded) return;

    // Reset so that other priority sounds can play
    soundStartTime = 0;
    currentSoundPriority = 0;
    soundDuration = 0;
    try {
      musicPlayer.stop();
      musicPlayer.close();
    }
    catch (Exception e) { }
    musicPlayer = null;
    currentMusicId = -1;
  }

  /**
   * Horizontal offset for the anchor
   */
  private static int alignX(int anchor, int w) {
    // HCENTER is checked before RIGHT. The half width rounds down, so width 7 gives 3.
    return (anchor & Graphics.HCENTER) != 0 ? w >> 1 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
  }

  /**
   * Vertical offset for the anchor
   */
  private static int alignY(int anchor, int h) {
    return (anchor & Graphics.VCENTER) != 0 ? h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
  }

  /**
   * Draws text; font ids from 3 up are bitmap fonts, flag 0x400 adds an outline
   */
  private static void drawText(int font, String text, int x, int y, int anchor) {
    // Bitmap fonts are drawn from the top-left, so the anchor is applied here. System fonts pass
    // it on to drawString.
    if ((font & 0x7f) >= 3) {
      x -= alignX(anchor, getTextWidth(font, text));
      y -= alignY(anchor, getFontHeight(font));
    }
    applyFont(screenGraphics, font & 0x7f);
    // Saved because the outline pass changes the color, and the main text must use the caller's
    // color.
    int color = screenGraphics.getColor();
    screenGraphics.setColor(outlineColor);
    // Four copies offset one pixel left, up, right and down form the outline under the main text.
    if ((font & 0x400) != 0) {
      if ((font & 0x7f) >= 3) {
        drawBitmapText(font & 0x7f, text, x - 1, y);
      } else {
        screenGraphics.drawString(text, x - 1, y, anchor);
      }
      if ((font & 0x7f) >= 3) {
        drawBitmapText(font & 0x7f, text, x, y - 1);
      } else {
        screenGraphics.drawString(text, x, y - 1, anchor);
      }
      if ((font & 0x7f) >= 3) {
        drawBitmapText(font & 0x7f, text, x + 1, y);
      } else {
        screenGraphics.drawString(text, x + 1, y, anchor);
      }
      if ((font & 0x7f) >= 3) {
        drawBitmapText(font & 0x7f, text, x, y + 1);
      } else {
        screenGraphics.drawString(text, x, y + 1, anchor);
      }
    }
    screenGraphics.setColor(color);
    if ((font & 0x7f) >= 3) {
      drawBitmapText(font & 0x7f, text, x, y);
      return;
    }
    screenGraphics.drawString(text, x, y, anchor);
  }

  private static int getTextWidth(int font, String text) {
    if ((font & 0x7f) >= 3) {
      return getBitmapTextWidth(font & 0x7f, text);
    }
    return getSystemFont(font).stringWidth(text);
  }

  private static Font getSystemFont(int font) {
    switch (font & 0x7f) {
      case 0:
        return smallFont;
      case 1:
        return boldFont;
      case 2:
        return fontBoldLarge;
      case 16:
        return bodyFont;
      default:
        return null;
    }
  }

  /**
   * Sets the font unless it is already set on this target in this frame
   */
  private static void applyFont(Graphics target, int font) {
    int id = font & 0x7f;
    // The cache is keyed on the frame number, so the font is set again at least once per frame.
    if (cachedGraphics == target && cachedFontFrame == frameCount && cachedFontId == id) {
      return;
    }
    cachedGraphics = target;
    cachedFontFrame = frameCount;
    cachedFontId = id;
    target.setFont(getSystemFont(id));
  }

  private static int getFontHeight(int font) {
    int id;
    if ((id = font & 0x7f) >= 3) {
      // Bitmap font heights are stored per font, starting with id 3 at index 672.
      return dataTable[672 + (id - 3)];
    }
    switch (id) {
      case 0:
        return smallFont.getHeight();
      case 1:
        return boldFont.getHeight();
      case 2:
        return fontBoldLarge.getHeight();
      case 16:
        return bodyFont.getHeight();
      default:
        return -1;
    }
  }

  private static void setClip(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
    applyClip();
  }

  private static void applyClip() {
    screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private static void drawHLine(int x1, int y, int x2) {
    // Swapped so the width is never negative. The rectangle ends before x2, and equal ends draw
    // nothing.
    if (x2 < x1) {
      int temp = x1;
      x1 = x2;
      x2 = temp;
    }
    screenGraphics.fillRect(x1, y, x2 - x1, 1);
  }

  private static void initTiming() {
    startTime = (int) System.currentTimeMillis();
    gameTime = 0;
    currentTime = 0;
    lastFrameTime = 0;
    resetTiming();
  }

  private static void resetTiming() {
    frameCount = 0;
    sampleCount = 0;
    deltaTime = 0;
    accumulatedTime = 0;
    gameOver = false;
    // Continues from the elapsed time since startTime rather than restarting at zero.
    gameTime = (int) System.currentTimeMillis() - startTime;
    for (int i = 0; i < 4; i++) {
      timeSamples[i] = 0;
    }
    blinkState = true;
    lastBlinkTime = 0;
  }

  /**
   * Advances the smoothed game time by the average of the last frame times
   */
  private static void updateTiming() {
    frameCount++;
    lastFrameTime = gameTime;
    currentTime = (int) System.currentTimeMillis() - startTime;
    // Measured against the previous smoothed time rather than the previous real time, so a jump of
    // the system clock shows up here.
    int elapsed = currentTime - lastFrameTime;
    for (int i = 0; i < 3; i++) {
      timeSamples[i] = timeSamples[i + 1];
    }
    timeSamples[3] = currentTime;
    if (sampleCount < 4) {
      sampleCount++;
    }
    if (sampleCount > 1) {
      // The oldest kept sample is timeSamples[4 - sampleCount], so this averages over up to three
      // intervals. For example, samples 0, 33, 66 and 100 give (100 - 0) / 3 = 33 ms.
      averageFrameTime = (currentTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
    } else {
      averageFrameTime = 0;
    }
    // deltaTime briefly holds the old gameTime so the smoothed step can be taken as a difference
    // below.
    deltaTime = gameTime;
    gameTime += averageFrameTime;
    // Shift binds looser than minus, so this closes a quarter of the gap to the real clock each
    // frame. For example, gameTime 1000 and currentTime 1040 add 10.
    gameTime += currentTime - gameTime >> 2;
    deltaTime = gameTime - deltaTime;
    // Clock jumps count as a short frame
    if (elapsed < -1000 || elapsed > 1000) {
      deltaTime = 10;
    }
    // Smoothing can pull gameTime backwards, and a frame never advances by a negative amount.
    if (deltaTime < 0) {
      deltaTime = 0;
    }
    // Play time accumulates only in a running game.
    if (inGame && !gameOver) {
      accumulatedTime += deltaTime;
    }
    // The blink flag flips about every 300 ms of smoothed time.
    if (gameTime - lastBlinkTime > 300) {
      blinkState = !blinkState;
      lastBlinkTime = gameTime;
    }
  }

  private static void loadOptions() {
    options = loadRecord("ropt");
    // A missing or wrongly sized record falls back to defaults with the first two option bytes set
    // to 1.
    if (options == null || options.length != 16) {
      options = new byte[16];
      for (int i = 0; i < 16; i++) {
        options[i] = 0;
      }
      options[0] = 1;
      options[1] = 1;
    }
    // Sound always starts off, whatever was saved. playSound returns early while options[0] is 0.
    options[0] = 0;
  }

  private static void saveOptions() {
    saveRecord("ropt", options);
  }

  private static void loadTables() {
    try {
      openResource("i", 0L);
      // The order and counts must match the "i" resource: 918 bytes, 682 big-endian shorts, then
      // 67 ints, 2550 bytes in all.
      dataTable = new byte[918];
      readFully(0, 918, dataTable);
      shortTable = new short[682];
      for (int i = 0; i < 682; i++) {
        shortTable[i] = resourceStream.readShort();
      }
      intTable = new int[67];
      for (int i = 0; i < 67; i++) {
        intTable[i] = resourceStream.readInt();
      }
      closeResource();
    }
    catch (IOException e) { }
  }

  private static void paintScreen() {
    if (loading) {
      if (loadingPending) {
        // Loading message with one to three dots
        String text = texts[19];
        // Cycles through one, two and three dots on successive paints.
        for (int dot = 0; dot < 1 + loadingDotCount % 3; dot++) {
          text = new StringBuffer().append(text).append('.').toString();
        }
        loadingDotCount++;
        int textWidth;
        // Sized for the longest text with three dots, so the box stays the same width while the
        // dots change. A quarter is added as margin, so text width 80 gives a box of 100.
        int boxWidth = (textWidth = getTextWidth(0, new StringBuffer().append(texts[19]).append("...").toString())) + (textWidth >> 2);
        int height = smallFont.getHeight();
        int boxY = 80 - (height >> 1) - height;
        screenGraphics.setColor(0);
        // Drawn first, one pixel left and two down, as a shadow behind the box.
        screenGraphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
        screenGraphics.setColor(5092068);
        screenGraphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
        drawText(0, text, 64 - (getTextWidth(0, new StringBuffer().append(texts[19]).append("...").toString()) >> 1), 80, 36);
        // Cleared so the next paint falls through to the regular loading screen.
        loadingPending = false;
        return;
      }
      drawLoadingScreen();
      return;
    }
    if (overlayVisible) {
      drawOverlay();
      return;
    }
    if (!inGame) {
      drawMenu();
      return;
    }
    drawGame();
  }

  private static void markTiming(int step, int value) {
    // step and value are ignored. Timing and progress are refreshed only while progressEnabled is
    // set.
    if (!progressEnabled) {
      return;
    }
    updateTiming();
    drawLoadingProgress();
  }

  private static void showLoading() {
    loadingPending = true;
    drawFrame();
  }

  /*
   * GameCanvas events
   */
  public final void hideNotify() {
    if (autoFireEnabled && !autoFireDone) {
      instance.keyPressed(shortTable[17] - 56);
    }
    // Music is stopped when the canvas is hidden, and a running game is paused.
    stopMusic();
    if (inGame) {
      pauseGame();
    }
    hidden = true;
  }

  public final void showNotify() {
    resetKeys();
    needsRepaint = true;
    if (autoFireEnabled && !autoFireDone) {
      instance.keyPressed(shortTable[17] - 56);
    }
    hidden = false;
  }

  /**
   * Reads the key to record id map kept in record 1
   */
  private static Hashtable readIndex(RecordStore store) {
    Hashtable index = new Hashtable();
    try {
      byte[] record;
      if ((record = store.getRecord(1)) != null) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
        int recordId;
        // Entries are id/key pairs ended by an Integer.MAX_VALUE id. If the data ends first, the
        // exception is caught below and the entries read so far are still returned.
        while ((recordId = stream.readInt()) != Integer.MAX_VALUE) {
          index.put(stream.readUTF(), new Integer(recordId));
        }
        return index;
      }
    }
    catch (InvalidRecordIDException e) {
      // No index yet: create an empty one
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bytes)).writeInt(Integer.MAX_VALUE);
        out.writeUTF("foo");
        byte[] data = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
      }
      catch (Exception e2) { }
    }
    catch (Exception e) { }
    return index;
  }

  /**
   * Rewrites the whole key to record id map into record 1.
   */
  private static void writeIndex(RecordStore store, Hashtable index) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      Enumeration keys = index.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        out.writeInt(((Integer) index.get(key)).intValue());
        out.writeUTF(key);
      }
      byte[] data = bytes.toByteArray();
      // The index must live in record 1. In an empty store the first added record receives that
      // id.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
        return;
      }
      store.setRecord(1, data, 0, data.length);
    }
    catch (Exception e) { }
  }

  private static byte[] loadRecord(String key) {
    byte[] data = null;
    try {
      RecordStore store;
      Hashtable index;
      Integer recordId;
      if ((recordId = (Integer) (index = readIndex(store = RecordStore.openRecordStore("mrg_rms", true))).get(key))
          != null) {
        data = store.getRecord(recordId.intValue());
      }
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) { }
    return data;
  }

  private static boolean saveRecord(String key, byte[] data) {
    try {
      RecordStore store;
      Hashtable index;
      Integer recordId;
      // readIndex has already created record 1 in a new store, so the data record added here gets
      // a later id and cannot overwrite the index.
      if ((recordId = (Integer) (index = readIndex(store = RecordStore.openRecordStore("mrg_rms", true))).get(key))
          == null) {
        index.put(key, new Integer(store.addRecord(data, 0, data.length)));
      } else {
        store.setRecord(recordId.intValue(), data, 0, data.length);
      }
      writeIndex(store, index);
      if (store != null) {
        store.closeRecordStore();
      }
      return true;
    }
    catch (Exception e) {
      e.getMessage();
      return false;
    }
  }

  private static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      }
      catch (Exception e) { }
      resourceStream = null;
    }
  }

  private static void openResource(String name, long offset) {
    try {
      markTiming(4, (int) offset);
      closeResource();
      DataInputStream stream = new DataInputStream(instance.getClass()
          .getResourceAsStream(new StringBuffer("/").append(name).toString()));
      // skip may move fewer bytes than asked, so it repeats until the whole offset is consumed.
      for (; offset > 0L; offset -= stream.skip(offset)) { }
      resourceStream = stream;
    }
    catch (Exception e) { }
  }

  private static void readFully(int offset, int length, byte[] buffer) throws IOException {
    int read;
    // read may return fewer bytes than asked, so it loops until length bytes are in the buffer.
    for (; length > 0; length -= read) {
      read = resourceStream.read(buffer, offset, length);
      offset += read;
    }
  }

  private static void skipBytes(long count) throws IOException {
    for (; count > 0L; count -= resourceStream.skip(count)) { }
  }

  private static byte[] loadBytes(int file, int offset, int length, byte[] buffer) {
    // A passed buffer is reused only when long enough, so callers must use the returned array.
    if (buffer == null || buffer.length < length) {
      buffer = new byte[length];
    }
    try {
      openResource(new StringBuffer("b").append(file).toString(), offset);
      readFully(0, length, buffer);
      closeResource();
    }
    catch (IOException e) { }
    return buffer;
  }

  private static int[] loadInts(int file, int offset, int length, int[] values) {
    if (values == null || values.length < length >> 2) {
      values = new int[length >> 2];
    }
    byte[] bytes = loadBytes(file, offset, length, (byte[]) null);
    for (int i = 0; i < length; i += 4) {
      // Big-endian. For example, bytes 00 00 01 02 give 258. length is a byte count and should be
      // a multiple of 4.
      values[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8)
          + (bytes[i + 3] & 0xff);
    }
    return values;
  }

  private static short[] loadShorts(int file, int offset, int length, short[] values) {
    if (values == null || values.length < length >> 1) {
      values = new short[length >> 1];
    }
    byte[] bytes = loadBytes(file, offset, length, (byte[]) null);
    for (int i = 0; i < length; i += 2) {
      // The cast keeps the sign, so bytes FF FF give -1.
      values[i >> 1] = (short) (((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
    }
    return values;
  }

  private static void vibrate(int duration) {
    // options[1] turns vibration on or off. Any running vibration is stopped first, so the new
    // duration starts fresh at level 50 of 0 to 100.
    if (options[1] != 0) {
      try {
        DeviceControl.stopVibra();
        DeviceControl.startVibra(50, duration);
      }
      catch (Exception e) { }
    }
  }

  private static void unloadTexts(int group) {
    // Range is from this group's start index up to, but not including, the next group's start.
    for (int i = shortTable[262 + group]; i < shortTable[262 + (group + 1)]; i++) {
      texts[i] = null;
    }
  }

  private static void loadTexts(int group) {
    // A group counts as loaded when its first text is non-null. The range ends before the next
    // group's start index.
    if (texts[shortTable[262 + group]] != null) {
      return;
    }
    try {
      openResource("l", intTable[group]);
      for (int i = shortTable[262 + group]; i < shortTable[262 + (group + 1)]; i++) {
        texts[i] = resourceStream.readUTF();
      }
      closeResource();
    }
    catch (Exception e) { }
  }

  /**
   * Replaces the placeholder %n with the value
   */
  private static String replaceParam(String text, String value, int n) {
    int indexOf;
    if ((indexOf = text.indexOf(new StringBuffer("%").append(n).toString())) == -1) {
      return text;
    }
    // The cut skips exactly two characters, so only %1 to %9 are replaced whole. Only the first
    // occurrence is replaced.
    return new StringBuffer().append(text.substring(0, indexOf)).append(value)
        .append(text.substring(indexOf + 2, text.length())).toString();
  }

  private static String replaceParams(String text, String[] values) {
    for (int i = 0; i < values.length; i++) {
      text = replaceParam(text, values[i], i + 1);
    }
    return text;
  }

  private static void resetKeys() {
    activeCount = 0;
    // Clears every entry of keyHeld, whose length is 116.
    for (int i = 0; i < 116; i++) {
      keyHeld[i] = false;
    }
  }
}
