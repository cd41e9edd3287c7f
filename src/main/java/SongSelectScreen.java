/*
 * Runs a two-step picker over the navigator's song slots: first a song, then a difficulty capped
 * by that song's unlock level, after which the menu closes and update hands over to the next
 * screen. The constructor lays out the animated Menu items, builds one bar Animation per slot and
 * records each slot's unlock level in levelStates. keyDown moves through phase 1 (song), phase 0
 * (difficulty) and phase 2 (closing), while update advances the menu, bars and colour blends each
 * frame. While subScreen is set, draw, key and update calls go to it instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SongSelectScreen implements Drawable, Screen, Navigator {
  int colorRed;
  int colorGreen;
  int colorBlue;
  int colorOrange;
  int colorPink;
  int selectedIndex;
  int selectedValue;
  /**
   * Both hold -1 while idle and a start time while a white-to-hue blend of flashDuration is
   * running; cycleStart restarts each time the menu becomes ready, and pulseStart restarts right
   * after each blend ends.
   */
  long cycleStart;
  long pulseStart;
  SongInfo[] slots;
  boolean firstRun;
  Navigator navigator;
  Screen subScreen;

  /**
   * 0 picks a difficulty, 1 picks a song, and 2 means the difficulty was confirmed and the menu is
   * closing.
   */
  byte phase;
  Menu menu;
  public boolean messageShown = false;
  Animation[] bars;
  /**
   * One Integer per slot, in slot order: the highest difficulty selectable for that song, from 0
   * to 2.
   */
  Vector levelStates = new Vector();
  /**
   * flashState cycles 0 to 3; flashTimer is -2 when no flash runs, -1 while waiting for the menu
   * to be ready, and otherwise the time of the last state change.
   */
  byte flashState;
  long flashTimer;
  // shows RANDOM in place of the selected slot; nothing sets it
  boolean random;

  public SongSelectScreen(Navigator parent) {
    MainCanvas.playMenuMusic = true;

    // firstRun must be set before resetState, which reads it to start in phase 0 instead of phase
    // 1.
    if(((MainCanvas) parent).screenMode == 1 && ((MainCanvas) parent).screenValue == 0) {
      firstRun = true;
    }
    else {
      firstRun = false;
    }

    resetState();
    navigator = parent;

    // Comes after resetState, which zeroes selectedValue, so mode 5 starts at difficulty 1.
    if(((MainCanvas) parent).screenMode == 5) {
      selectedValue = 1;
    }

    menu = new Menu(this);
    slots = ((MainCanvas) navigator).songs;

    ResourceCache.addPaletteSwap(67, MainCanvas.rgb(0, 0, 0), MainCanvas.rgb(139, 171, 195));

    int width = ((MainCanvas) parent).currentValue();
    int height = ((MainCanvas) parent).previousValue();

    int rowY = Device.getStrip(81).getFrameHeight();

    menu.addEffect(3, 0, 1000, height, width, 0);

    // Screens narrower than 300 pixels that are not large use items 6, 4 and 5 where other screens
    // use 23, 21 and 22.
    if(Device.getWidth() < 300 && !Device.isLargeScreen()) {
      menu.addItem(5, 0, 300, -137, 0, 0, 0, (byte) 6, 3);
      menu.addItem(5, 0, 300, Device.getWidth(), 0, 0, 0, (byte) 4, 2);
    }
    else {
      menu.addItem(5, 0, 300, Device.getWidth(), 0, 0, 0, (byte) 23, 3);
      menu.addItem(5, 0, 300, Device.getWidth(), 0, 0, 0, (byte) 21, 2);
    }

    menu.addItem(5, 0, 300, -150, 0, 0, 0, (byte) 2, 2);

    menu.addItem(5, 0, 300, 0, -70, 0, rowY, (byte) 3, 3);

    if(!Device.isLargeScreen()) {
      menu.addItem(5, 0, 300, 0, 1 - Device.getStrip(81).getFrameHeight() - 11, 0, 0, (byte) 0, 3);
    }

    if(Device.getWidth() < 300 && !Device.isLargeScreen()) {
      menu.addItem(5, 2, 100, Device.getWidth(), 0, 0, 0, (byte) 5, 2);
    }
    else {
      menu.addItem(5, 2, 100, Device.getWidth(), 0, 0, 0, (byte) 22, 2);
    }

    if(!Device.isLargeScreen()) {
      menu.addItem(5, 0, 100, 0, 0, 0, 0, (byte) 1, 3);
    }

    int xRight = Device.getWidth() + Device.getStrip(67).getFrameWidth() * 3;
    int xLeft = Device.getWidth() - Device.getStrip(67).getFrameWidth() * 3;
    int stepX = Device.getStrip(67).getFrameWidth() * 5 / 4;
    int startY = Device.getStrip(67).getFrameHeight() * 3 / 2;

    // Four items slide from xRight to xLeft, alternating items 8 and 10; rows start at 1.5 frame
    // heights and step by 5/4 of a frame width, so a 20x20 frame gives rows at 30, 55, 80 and 105.
    for(int i = 0; i < 4; i++) {
      int rowPos = startY + i * stepX;

      menu.addItem(5, (i % 2 == 0) ? 5 : 3, 100, xRight, rowPos, xLeft, rowPos, (i % 2 == 0) ? (byte) 8 : (byte) 10, 0);
    }

    menu.start();

    bars = new Animation[slots.length];

    for(int i = 0; i < slots.length; i++) {
      // The thresholds are strict: a high of 180 falls into the above-150 step and gets 550, while
      // exactly 300 gets 250.
      long duration;
      short barValue;

      // Higher values give a shorter animation.
      if((barValue = slots[i].high) > 300) {
        duration = 100L;
      }
      else if(barValue > 250) {
        duration = 250L;
      }
      else if(barValue > 200) {
        duration = 400L;
      }
      else if(barValue > 150) {
        duration = 550L;
      }
      else if(barValue > 125) {
        duration = 650L;
      }
      else if(barValue > 100) {
        duration = 850L;
      }
      else if(barValue > 75) {
        duration = 975L;
      }
      else if(barValue > 50) {
        duration = 1150L;
      }
      else {
        duration = 1200L;
      }

      // The bar rectangle starts past strip 90's frame width and 8 pixels below rowY, and each bar
      // gets two random colours.
      Rect barRect = new Rect(9 + Device.getStrip(90).getFrameWidth(), rowY + 8, 90 - Device.getStrip(90).getFrameWidth(), 28);

      bars[i] = new Animation((byte) 2, barRect, 4, 8, duration, Device.randomInRange(0, 0xFFFFFF), Device.randomInRange(0, 0xFFFFFF), null, 0, (byte) 0);
    }

    DataStore gameData = ((MainCanvas) navigator).gameData;
    for(int i = 0; i < slots.length; i++) {
      int unlockState;
      // In mode 1 every song is fully open unless screenValue is 2; otherwise the level is 2 or 1
      // as gameData reports, or else 0.
      if((((MainCanvas) parent).screenMode == 1 && ((MainCanvas) parent).screenValue != 2) || gameData.isUnlocked(i, (byte) 2)) {
        unlockState = 2;
      }
      else if(gameData.isUnlocked(i, (byte) 1)) {
        unlockState = 1;
      }
      else {
        unlockState = 0;
      }

      levelStates.addElement(new Integer(unlockState));
    }

    // Sets up the flash for slot 0, since resetState put selectedIndex there.
    updateLevelState();
  }

  private void resetState() {
    subScreen = null;

    if(firstRun) {
      phase = 0;
    }
    else {
      phase = 1;
    }

    selectedIndex = 0;
    selectedValue = 0;

    int modalWidth = Device.getWidth() / 2;
    int modalHeight = Device.getHeight() / 2;
    int modalX = (Device.getWidth() - modalWidth) / 2;
    int modalY = (Device.getHeight() - modalHeight) / 2;
    Rect modalRect = new Rect(modalX, modalY, modalWidth, modalHeight);
  }

  public final void draw(Graphics graphics) {
    if(subScreen != null) {
      subScreen.draw(graphics);
    }
    else {
      menu.paint(graphics);

      // The selected slot's bar is drawn over the menu only once the menu is ready.
      if(menu.isReady()) {
        bars[selectedIndex].paint(graphics);
      }
    }

  }

  /**
   * Every key returns true. While the menu is not ready, keys 4, 12 and 6 go to the menu instead
   * of changing the selection.
   */
  public final boolean keyDown(int key) {
    if(subScreen != null) {
      subScreen.keyDown(key);
    }
    else {
      // In phase 2, key 4 or 12 with a ready menu switches straight to the power-up screen; the
      // key 4/12 block further down has no branch for phase 2.
      if(phase == 2 && menu.isReady() && (key == 4 || key == 12)) {
        navigator.switchScreen("gs_powerupSelect");
      }

      // Key 0 steps backwards: in phase 1 the song index wraps from 0 to the last slot.
      if(key == 0 && menu.isReady()) {
        if(phase == 1) {
          if(selectedIndex > 0) {
            selectedIndex--;
          }
          else {
            selectedIndex = slots.length - 1;
          }

          // Caps the difficulty at the new song's level, so 2 becomes 1 on a level-1 song; in mode
          // 5 a level-0 song leaves it unchanged.
          if((((MainCanvas) navigator).screenMode != 5 || ((Integer) levelStates.elementAt(selectedIndex)).intValue() >= 1) && selectedValue > ((Integer) levelStates.elementAt(selectedIndex)).intValue()) {
            selectedValue = ((Integer) levelStates.elementAt(selectedIndex)).intValue();
          }

          updateLevelState();
        }

        if(phase == 0) {
          if(selectedValue > 0) {
            selectedValue--;

            // In mode 5 difficulty 0 is skipped, so on a level-2 song the values run 2, 1, 2;
            // otherwise they run 2, 1, 0, 2.
            if(selectedValue == 0 && ((MainCanvas) navigator).screenMode == 5) {
              selectedValue = ((Integer) levelStates.elementAt(selectedIndex)).intValue();
            }
          }
          else {
            selectedValue = ((Integer) levelStates.elementAt(selectedIndex)).intValue();
          }
        }
      }

      if(key == 1 && menu.isReady()) {
        if(phase == 1) {
          if(selectedIndex < slots.length - 1) {
            selectedIndex++;
          }
          else {
            selectedIndex = 0;
          }

          if((((MainCanvas) navigator).screenMode != 5 || ((Integer) levelStates.elementAt(selectedIndex)).intValue() >= 1) && selectedValue > ((Integer) levelStates.elementAt(selectedIndex)).intValue()) {
            selectedValue = ((Integer) levelStates.elementAt(selectedIndex)).intValue();
          }

          updateLevelState();
        }

        // Counts up to the song's level, then wraps to 0, or to 1 in mode 5.
        if(phase == 0) {
          if(selectedValue < ((Integer) levelStates.elementAt(selectedIndex)).intValue()) {
            selectedValue++;
          }
          else {
            selectedValue = 0;

            if(((MainCanvas) navigator).screenMode == 5) {
              selectedValue = 1;
            }
          }
        }
      }

      if(key == 4 || key == 12) {
        if(menu.isReady()) {
          if(phase == 1) {
            // In mode 5 a song with level 0 cannot be chosen.
            if(((MainCanvas) navigator).screenMode == 5 && ((Integer) levelStates.elementAt(selectedIndex)).intValue() < 1) {
              return true;
            }

            // While ResultScreen.isDemo is set, only slot 0 can be chosen.
            if(ResultScreen.isDemo) {
              if(selectedIndex == 0) {
                ((MainCanvas) navigator).state.song = selectedIndex;
                phase = 0;
              }
            }
            else {
              ((MainCanvas) navigator).state.song = selectedIndex;
              phase = 0;
            }
          }
          else if(phase == 0) {
            ((MainCanvas) navigator).state.difficulty = selectedValue;

            // Closing the menu makes update switch screens once isClosed reports true.
            menu.close();
            phase = 2;
          }
        }
        else {
          menu.handleKey(key);
        }
      }

      // Key 6 goes back from the difficulty step to the song list; from the song list, or at any
      // point on first run, it leaves for the main menu.
      if(key == 6) {
        if(menu.isReady()) {
          if(!firstRun && phase != 1) {
            phase = 1;
          }
          else {
            navigator.switchScreen("gs_mainMenu");
          }
        }
        else {
          menu.handleKey(key);
        }
      }
    }

    return true;
  }

  public final boolean keyUp(int key) {
    if(subScreen != null) {
      subScreen.keyUp(key);
    }

    return true;
  }

  public final void update() {
    final long flashDuration = 1000L;

    if(subScreen != null) {
      subScreen.update();
    }
    else {
      menu.update();

      /* Change the software button labels based on the Screen. */
      if(!messageShown && menu.isReady()) {
        messageShown = true;

        // Only a More games screen has a platform link; with no subScreen the back label is set.
        if(subScreen instanceof TextScreen && ((TextScreen) subScreen).hasPlatformLink) {
          if(ResultScreen.isDemo) {
            if(ResultScreen.paused && ResultScreen.label != null) {
              if(ResultScreen.moreGamesRequested) {
                Strings.getInstance();
                MainCanvas.setLeftLabel(Strings.get(33));
              }
              else {
                Strings.getInstance();
                MainCanvas.setLeftLabel(Strings.get(31));
              }
            }
            else {
              Strings.getInstance();
              MainCanvas.setLeftLabel(Strings.get(33));
            }
          }
          else {
            Strings.getInstance();
            MainCanvas.setLeftLabel(Strings.get(39));
          }
        }
        else {
          Strings.getInstance();
          MainCanvas.setLeftLabel(Strings.get(31));
        }
      }

      for(int i = 0; i < slots.length; i++) {
        bars[i].update();
      }

      // cycleStart is set on the first ready frame and reset to -1 whenever the menu is not ready,
      // so the blend below replays each time the menu becomes ready.
      if(menu.isReady()) {
        if(cycleStart == -1) {
          cycleStart = Device.currentTime();
        }

        if(flashTimer == -1) {
          flashTimer = Device.currentTime();
        }

      }
      else {
        cycleStart = -1;
      }

      // Only a positive timer advances: states 0 and 2 last 3/4 of flashDuration (750) and states
      // 1 and 3 last 2/5 (400), giving the order 0, 1, 2, 3, 0.
      if(flashTimer > 0) {
        if((flashState == 0 || flashState == 2) && Device.currentTime() - flashTimer > flashDuration * 3 / 4) {
          flashState = (flashState == 0) ? (byte) 1 : (byte) 3;
          flashTimer = Device.currentTime();
        }
        else if((flashState == 1 || flashState == 3) && Device.currentTime() - flashTimer > flashDuration * 2 / 5) {
          flashState = (flashState == 1) ? (byte) 2 : (byte) 0;
          flashTimer = Device.currentTime();
        }
      }

      // For flashDuration after cycleStart, each colour fades from white toward its hue.
      if(cycleStart != -1 && Device.currentTime() - cycleStart < flashDuration) {
        colorRed = Device.blendColor(0xFFFFFF, 0xFF0000, cycleStart, Device.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][1]);
        Device.currentTime();
        colorGreen = Device.blendColor(0xFFFFFF, 0x00FF00, cycleStart, Device.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][0]);
        Device.currentTime();
        colorBlue = Device.blendColor(0xFFFFFF, 0x0000FF, cycleStart, Device.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][4]);
        Device.currentTime();
        colorOrange = Device.blendColor(0xFFFFFF, 0xFAFF00, cycleStart, Device.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][3]);
        Device.currentTime();
        colorPink = Device.blendColor(0xFFFFFF, 0xF0A3FF, cycleStart, Device.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][2]);
        Device.currentTime();
      }

      // Runs after the block above, so when both are active these values are the ones kept;
      // pulseStart goes back to -1 after each blend and is set again on the next frame.
      if(pulseStart == -1) {
        pulseStart = Device.currentTime();
      }
      else if(Device.currentTime() > pulseStart + flashDuration) {
        pulseStart = -1;
      }
      else {
        colorRed = Device.blendColor(0xFFFFFF, 0xFF0000, pulseStart, Device.currentTime(), pulseStart + flashDuration);
        colorGreen = Device.blendColor(0xFFFFFF, 0x00FF00, pulseStart, Device.currentTime(), pulseStart + flashDuration);
        colorBlue = Device.blendColor(0xFFFFFF, 0x0000FF, pulseStart, Device.currentTime(), pulseStart + flashDuration);
        colorOrange = Device.blendColor(0xFFFFFF, 0xFAFF00, pulseStart, Device.currentTime(), pulseStart + flashDuration);
        colorPink = Device.blendColor(0xFFFFFF, 0xF0A3FF, pulseStart, Device.currentTime(), pulseStart + flashDuration);
      }

      // Mode 5 goes to leaderboards. Every other mode goes on to the power-up screen.
      if(menu.isClosed()) { /* Leaving this screen. */
        if(((MainCanvas) navigator).screenMode == 5) {
          switchScreen("gs_getLeaderboards");
        }
        else {
          navigator.switchScreen("gs_powerupSelect");
        }
        return;
      }

    }
  }

  public final void pause() {
  }

  public final void switchScreen(String screenName) {
    navigator.switchScreen(screenName);
  }

  /**
   * Dropping the sub-screen makes draw, key and update calls reach the menu again.
   */
  public final void onHide() {
    subScreen = null;
  }

  /**
   * Clamps the value to 0..100 and scales it to strip 82's frame width: with a width of 80, 50
   * gives 40, 150 gives 80 and -5 gives 0.
   */
  static int scaleValue(int value) {
    if(value < 0) {
      return 0;
    }
    else {
      if(value > 100) {
        value = 100;
      }

      return value * Device.getStrip(82).getFrameWidth() / 100;
    }
  }

  /**
   * A slot whose low equals its high gets -2, so no flash runs; otherwise -1 lets update start the
   * flash when the menu is ready.
   */
  private void updateLevelState() {
    flashState = 0;

    if(slots[selectedIndex].low == slots[selectedIndex].high) {
      flashTimer = -2;
    }
    else {
      flashTimer = -1;
    }
  }

  /**
   * Releases the cached entries and clears the menu music flag that the constructor set.
   */
  public final void destroy() {
    ResourceCache.clearEntry(67);
    ResourceCache.clearEntry(84);
    ResourceCache.clearEntry(81);
    ResourceCache.clearEntry(83);
    ResourceCache.clearEntry(80);
    ResourceCache.clearEntry(75);
    ResourceCache.clearEntry(87);
    ResourceCache.clearEntry(89);
    ResourceCache.clearEntry(88);
    ResourceCache.clearEntry(77);
    ResourceCache.clearEntry(74);
    ResourceCache.clearEntry(82);
    ResourceCache.clearEntry(85);
    ResourceCache.clearEntry(86);
    ResourceCache.clearEntry(72);
    ResourceCache.clearEntry(78);
    ResourceCache.clearEntry(79);

    MainCanvas.playMenuMusic = false;
  }
}
