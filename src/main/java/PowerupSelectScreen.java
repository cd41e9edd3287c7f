import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Selection screen with two stages: phase 1 picks a slot, phase 0 picks a level value for it, and
 * phase 2 means the choice is made and the menu is closing.
 */
public final class PowerupSelectScreen implements Drawable, Screen, Navigator {
  int colorRed;
  int colorGreen;
  int colorBlue;
  int colorOrange;
  int colorPink;
  int selectedIndex;
  int selectedValue;
  long cycleStart;
  long pulseStart;
  Option[] slots;
  boolean firstRun;
  Navigator navigator;
  Screen subScreen;

  byte phase;
  Menu menu;
  public boolean messageShown = false;
  Animation[] bars;
  Vector levelStates = new Vector();
  byte flashState;
  long flashTimer;

  public PowerupSelectScreen(Navigator parent) {
    Game.screenActive = true;

    // Mode 1 with value 0 starts in phase 0, and in that case Back leaves the screen instead of
    // returning to slot selection.
    if(((Game) parent).screenMode == 1 && ((Game) parent).screenValue == 0) {
      firstRun = true;
    }
    else {
      firstRun = false;
    }

    resetState();
    navigator = parent;

    // Mode 5 never allows level value 0, so the selection starts at 1.
    if(((Game) parent).screenMode == 5) {
      selectedValue = 1;
    }

    menu = new Menu(this);
    slots = ((Game) navigator).pointerSlots;

    ResourceCache.addPaletteSwap(67, Game.rgb(0, 0, 0), Game.rgb(139, 171, 195));

    int width = ((Game) parent).width();
    int height = ((Game) parent).height();

    int rowY = Util.image(81).height();

    menu.addEffect(3, 0, 1000, height, width, 0);

    // Narrow screens without the large layout use a different set of item ids.
    if(Util.screenWidth() < 300 && !Util.useLargeLayout()) {
      menu.addItem(5, 0, 300, -137, 0, 0, 0, (byte) 6, 3);
      menu.addItem(5, 0, 300, Util.screenWidth(), 0, 0, 0, (byte) 4, 2);
    }
    else {
      menu.addItem(5, 0, 300, Util.screenWidth(), 0, 0, 0, (byte) 23, 3);
      menu.addItem(5, 0, 300, Util.screenWidth(), 0, 0, 0, (byte) 21, 2);
    }

    menu.addItem(5, 0, 300, -150, 0, 0, 0, (byte) 2, 2);

    menu.addItem(5, 0, 300, 0, -70, 0, rowY, (byte) 3, 3);

    if(!Util.useLargeLayout()) {
      menu.addItem(5, 0, 300, 0, 1 - Util.image(81).height() - 11, 0, 0, (byte) 0, 3);
    }

    if(Util.screenWidth() < 300 && !Util.useLargeLayout()) {
      menu.addItem(5, 2, 100, Util.screenWidth(), 0, 0, 0, (byte) 5, 2);
    }
    else {
      menu.addItem(5, 2, 100, Util.screenWidth(), 0, 0, 0, (byte) 22, 2);
    }

    if(!Util.useLargeLayout()) {
      menu.addItem(5, 0, 100, 0, 0, 0, 0, (byte) 1, 3);
    }

    int xRight = Util.screenWidth() + Util.image(67).width() * 3;
    int xLeft = Util.screenWidth() - Util.image(67).width() * 3;
    int stepX = Util.image(67).width() * 5 / 4;
    int startY = Util.image(67).height() * 3 / 2;

    // Four rows slide in from xRight to xLeft, with rows spaced by stepX, which is 5/4 of the
    // image width.
    for(int i = 0; i < 4; i++) {
      int rowPos = startY + i * stepX;

      menu.addItem(5, (i % 2 == 0) ? 5 : 3, 100, xRight, rowPos, xLeft, rowPos, (i % 2 == 0) ? (byte) 8 : (byte) 10, 0);
    }

    menu.open();

    // One bar animation per slot, so bars is indexed in step with slots and selectedIndex.
    bars = new Animation[slots.length];

    for(int i = 0; i < slots.length; i++) {
      long duration;
      short barValue;

      // Higher values give a shorter animation.
      if((barValue = slots[i].value) > 300) {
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

      // The bar's width is 90 minus the image width, so the image must stay narrower than 90
      // pixels or the width goes to zero or below.
      Rect barRect = new Rect(9 + Util.image(90).width(), rowY + 8, 90 - Util.image(90).width(), 28);

      bars[i] = new Animation((byte) 2, barRect, 4, 8, duration, Util.randomInt(0, 0xFFFFFF), Util.randomInt(0, 0xFFFFFF), null, 0, (byte) 0);
    }

    DataStore gameData = ((Game) navigator).gameData;
    // levelStates holds one Integer per slot giving the highest level value that slot allows (0 to
    // 2). Mode 1 with a value other than 2 unlocks every slot fully.
    for(int i = 0; i < slots.length; i++) {
      int unlockState;
      if((((Game) parent).screenMode == 1 && ((Game) parent).screenValue != 2) || gameData.isUnlocked(i, (byte) 2)) {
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

    // modalRect is built from the screen size but never stored.
    int modalWidth = Util.screenWidth() / 2;
    int modalHeight = Util.screenHeight() / 2;
    int modalX = (Util.screenWidth() - modalWidth) / 2;
    int modalY = (Util.screenHeight() - modalHeight) / 2;
    Rect modalRect = new Rect(modalX, modalY, modalWidth, modalHeight);
  }

  public final void paint(Graphics graphics) {
    if(subScreen != null) {
      subScreen.paint(graphics);
    }
    else {
      menu.paint(graphics);

      if(menu.isOpen()) {
        bars[selectedIndex].paint(graphics);
      }
    }

  }

  public final boolean keyPressed(int key) {
    if(subScreen != null) {
      subScreen.keyPressed(key);
    }
    else {
      // Confirming in phase 2 switches straight to the same screen id and skips the phase logic
      // below.
      if(phase == 2 && menu.isOpen() && (key == 4 || key == 12)) {
        navigator.switchScreen("gs_powerupSelect");
      }

      if(key == 0 && menu.isOpen()) {
        if(phase == 1) {
          if(selectedIndex > 0) {
            selectedIndex--;
          }
          else {
            // Moving up from the first slot wraps to the last.
            selectedIndex = slots.length - 1;
          }

          // Clamps the level value to the new slot's maximum. In mode 5 the clamp is skipped when
          // that maximum is below 1, so the value stays at 1 or more.
          if((((Game) navigator).screenMode != 5 || ((Integer) levelStates.elementAt(selectedIndex)).intValue() >= 1) && selectedValue > ((Integer) levelStates.elementAt(selectedIndex)).intValue()) {
            selectedValue = ((Integer) levelStates.elementAt(selectedIndex)).intValue();
          }

          updateLevelState();
        }

        if(phase == 0) {
          if(selectedValue > 0) {
            selectedValue--;

            // In mode 5, stepping down to 0 wraps to the slot's maximum instead.
            if(selectedValue == 0 && ((Game) navigator).screenMode == 5) {
              selectedValue = ((Integer) levelStates.elementAt(selectedIndex)).intValue();
            }
          }
          else {
            selectedValue = ((Integer) levelStates.elementAt(selectedIndex)).intValue();
          }
        }
      }

      if(key == 1 && menu.isOpen()) {
        if(phase == 1) {
          if(selectedIndex < slots.length - 1) {
            selectedIndex++;
          }
          else {
            selectedIndex = 0;
          }

          if((((Game) navigator).screenMode != 5 || ((Integer) levelStates.elementAt(selectedIndex)).intValue() >= 1) && selectedValue > ((Integer) levelStates.elementAt(selectedIndex)).intValue()) {
            selectedValue = ((Integer) levelStates.elementAt(selectedIndex)).intValue();
          }

          updateLevelState();
        }

        if(phase == 0) {
          // Stepping up past the maximum wraps to 0, or to 1 in mode 5.
          if(selectedValue < ((Integer) levelStates.elementAt(selectedIndex)).intValue()) {
            selectedValue++;
          }
          else {
            selectedValue = 0;

            if(((Game) navigator).screenMode == 5) {
              selectedValue = 1;
            }
          }
        }
      }

      if(key == 4 || key == 12) {
        if(menu.isOpen()) {
          if(phase == 1) {
            // In mode 5 a slot whose maximum is below 1 cannot be confirmed.
            if(((Game) navigator).screenMode == 5 && ((Integer) levelStates.elementAt(selectedIndex)).intValue() < 1) {
              return true;
            }

            // In demo mode only the first slot can be chosen.
            if(ResultScreen.isDemo) {
              if(selectedIndex == 0) {
                ((Game) navigator).state.slotIndex = selectedIndex;
                phase = 0;
              }
            }
            else {
              ((Game) navigator).state.slotIndex = selectedIndex;
              phase = 0;
            }
          }
          else if(phase == 0) {
            ((Game) navigator).state.levelIndex = selectedValue;

            // Closing the menu lets update() detect isClosed() and move to the next screen.
            menu.close();
            phase = 2;
          }
        }
        else {
          menu.keyPressed(key);
        }
      }

      if(key == 6) {
        if(menu.isOpen()) {
          // Back from phase 0 returns to slot selection unless this is a first run, which exits to
          // the main menu.
          if(!firstRun && phase != 1) {
            phase = 1;
          }
          else {
            navigator.switchScreen("gs_mainMenu");
          }
        }
        else {
          menu.keyPressed(key);
        }
      }
    }

    return true;
  }

  public final boolean keyReleased(int key) {
    if(subScreen != null) {
      subScreen.keyReleased(key);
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
      if(!messageShown && menu.isOpen()) {
        // Labels are set once, on the first update after the menu opens.
        messageShown = true;

        // subScreen is cast here although it was null-checked above. A null subScreen reaches this
        // cast only when the branch is entered.
        if(((MainMenuScreen) subScreen).hasPlatformLink) {
          if(ResultScreen.isDemo) {
            if(ResultScreen.paused && ResultScreen.label != null) {
              if(ResultScreen.moreGamesRequested) {
                Strings.load();
                Game.setLeftLabel(Strings.get(33));
              }
              else {
                Strings.load();
                Game.setLeftLabel(Strings.get(31));
              }
            }
            else {
              Strings.load();
              Game.setLeftLabel(Strings.get(33));
            }
          }
          else {
            Strings.load();
            Game.setLeftLabel(Strings.get(39));
          }
        }
        else {
          Strings.load();
          Game.setLeftLabel(Strings.get(31));
        }
      }

      for(int i = 0; i < slots.length; i++) {
        bars[i].update();
      }

      if(menu.isOpen()) {
        // The value -1 marks "not started". The timestamp is captured on the first update with the
        // menu open.
        if(cycleStart == -1) {
          cycleStart = Util.currentTime();
        }

        if(flashTimer == -1) {
          flashTimer = Util.currentTime();
        }

      }
      else {
        cycleStart = -1;
      }

      // Flash cycles 0→1→2→3→0. States 0 and 2 last 750 ms and states 1 and 3 last 400 ms. A
      // flashTimer of -2 (slot unchanged) or -1 (not started) never advances.
      if(flashTimer > 0) {
        if((flashState == 0 || flashState == 2) && Util.currentTime() - flashTimer > flashDuration * 3 / 4) {
          flashState = (flashState == 0) ? (byte) 1 : (byte) 3;
          flashTimer = Util.currentTime();
        }
        else if((flashState == 1 || flashState == 3) && Util.currentTime() - flashTimer > flashDuration * 2 / 5) {
          flashState = (flashState == 1) ? (byte) 2 : (byte) 0;
          flashTimer = Util.currentTime();
        }
      }

      // The return values of scaleValue and these currentTime calls are discarded.
      if(cycleStart != -1 && Util.currentTime() - cycleStart < flashDuration) {
        colorRed = Util.blendColor(0xFFFFFF, 0xFF0000, cycleStart, Util.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][1]);
        Util.currentTime();
        colorGreen = Util.blendColor(0xFFFFFF, 0x00FF00, cycleStart, cycleStart - Util.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][0]);
        Util.currentTime();
        colorBlue = Util.blendColor(0xFFFFFF, 0x0000FF, cycleStart, cycleStart - Util.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][4]);
        Util.currentTime();
        colorOrange = Util.blendColor(0xFFFFFF, 0xFAFF00, cycleStart, cycleStart - Util.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][3]);
        Util.currentTime();
        colorPink = Util.blendColor(0xFFFFFF, 0xF0A3FF, cycleStart, cycleStart - Util.currentTime(), cycleStart + flashDuration);
        scaleValue(slots[selectedIndex].stats[selectedValue][2]);
        Util.currentTime();
      }

      // Pulse restarts every 1000 ms. Between restarts it overwrites all five colors with a
      // white-to-color blend.
      if(pulseStart == -1) {
        pulseStart = Util.currentTime();
      }
      else if(Util.currentTime() > pulseStart + flashDuration) {
        pulseStart = -1;
      }
      else {
        colorRed = Util.blendColor(0xFFFFFF, 0xFF0000, pulseStart, Util.currentTime(), pulseStart + flashDuration);
        colorGreen = Util.blendColor(0xFFFFFF, 0x00FF00, pulseStart, Util.currentTime(), pulseStart + flashDuration);
        colorBlue = Util.blendColor(0xFFFFFF, 0x0000FF, pulseStart, Util.currentTime(), pulseStart + flashDuration);
        colorOrange = Util.blendColor(0xFFFFFF, 0xFAFF00, pulseStart, Util.currentTime(), pulseStart + flashDuration);
        colorPink = Util.blendColor(0xFFFFFF, 0xF0A3FF, pulseStart, Util.currentTime(), pulseStart + flashDuration);
      }

      // Mode 5 goes to leaderboards. Every other mode reloads the powerup select screen id.
      if(menu.isClosed()) { /* Leaving this screen. */
        if(((Game) navigator).screenMode == 5) {
          switchScreen("gs_getLeaderboards");
        }
        else {
          navigator.switchScreen("gs_powerupSelect");
        }
        return;
      }

    }
  }

  public final void onShow() {
  }

  public final void switchScreen(String screenName) {
    navigator.switchScreen(screenName);
  }

  public final void onHide() {
    subScreen = null;
  }

  /**
   * Clamps value to 0..100 and scales it to the width of image 82. For example, 50 with a width of
   * 120 gives 60.
   */
  static int scaleValue(int value) {
    if(value < 0) {
      return 0;
    }
    else {
      if(value > 100) {
        value = 100;
      }

      return value * Util.image(82).width() / 100;
    }
  }

  private void updateLevelState() {
    flashState = 0;

    // Flashing applies only when the slot's value differs from its initial value.
    if(slots[selectedIndex].initialValue == slots[selectedIndex].value) {
      flashTimer = -2;
    }
    else {
      flashTimer = -1;
    }
  }

  /**
   * Clears every cached image entry this screen uses and marks no screen active.
   */
  public final void releaseResources() {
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

    Game.screenActive = false;
  }
}
