/*
 * Runs the results screen in three parts. The constructor lays out sliding items in a Menu and
 * sizes two progress bars from a GameState. In non-score mode it also updates saved clears,
 * powerup bits and unlocked levels and writes them to record 0; in score mode it builds a
 * leaderboard message and counts plays. Once the menu is ready, draw counts values up from zero
 * over 200 or 800 ms, while two blink timers flip between own and rival score and between the
 * message panel and the grade box. After the menu closes, update picks the next screen from the
 * demo flag, state.active, grade, songsPlayed and clearedCount.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Results screen.
 */
public final class ResultScreen implements Screen, Drawable {

    /**
     * While set, closing the screen always leads to gs_MoreGames, whatever the game state.
     */
    public static boolean isDemo = true;

    public static boolean moreGamesRequested = false;

    public static String label = "";

    public static boolean soundOn = false;

    /**
     * Set by the constructor to the y of the second bar row and read by draw to place the label
     * for that row; being static, it holds the value from the most recently built instance.
     */
    public static int lineY;

    /**
     * Y of the lowest bar row, set by the constructor (statically, like lineY) and used by draw
     * for the label below that row.
     */
    public static int bottomY;

    public final void update()
    {
        // The menu is advanced every frame; the readiness and closed checks below depend on this
        // call.
        controls.update();

        // noticeShown makes the soft-key label get set only once, on the first frame the menu is
        // ready.
        if(!noticeShown && controls.isReady()) {
            noticeShown = true;

            Strings.getInstance();
            MainCanvas.setLeftLabel(Strings.get(56));

        }

        // A timer value of 0 means not started; blinking begins on the first ready frame.
        if(controls.isReady() && blinkTimer == 0L)
            blinkTimer = Device.currentTime();

        // The second blink cycle runs only in score mode, where own and rival scores alternate.
        if(showScore && controls.isReady() && blinkAltTimer == 0L)
            blinkAltTimer = Device.currentTime();

        // blinkOn flips on the first update more than 3000 ms after the last flip; if the menu
        // became ready at 10000 ms, it flips on the first update after 13000. It switches draw
        // between the message panel and the grade box.
        if(blinkTimer != 0L && Device.currentTime() - blinkTimer > 3000L) {
            blinkOn = !blinkOn;
            blinkTimer = Device.currentTime();
        }
        // blinkAltOn flips every 2000 ms or so, alternating the big number between own score and
        // scoreValue.
        if(blinkAltTimer != 0L && Device.currentTime() - blinkAltTimer > 2000L) {
            blinkAltOn = !blinkAltOn;
            blinkAltTimer = Device.currentTime();
        }

        // The menu closes after keyDown calls close(); only then is the next screen chosen.
        if(controls.isClosed()) {
            // With an active state, a non-demo close returns to Switcher without counting a song.
            if(((MainCanvas) frame).state.active) {

                if(isDemo) {
                    moreGamesRequested = true;
                    frame.switchScreen("gs_MoreGames");

                } else {
                    frame.switchScreen("Switcher");

                }

            } else {

                GameState gameState = ((MainCanvas) frame).state;

                if(isDemo) {
                    moreGamesRequested = true;
                    frame.switchScreen("gs_MoreGames");

                } else {

                    // songsPlayed is incremented once per closed result, before the grade and
                    // count checks below.
                    gameState.songsPlayed++;

                    // Grade 6 ends in game over whatever the song count.
                    if(gameState.grade == 6)
                        frame.switchScreen("gs_GameOver");
                    else

                    if(gameState.songsPlayed >= 3) {
                        // From the third song on, a count of 18 (all 6 songs × 3 difficulties)
                        // leads to the credits; any lower count leads to gs_KTXBAI.
                        if(gameState.clearedCount == 18)
                            frame.switchScreen("gs_CreditsScroll");
                        else
                            frame.switchScreen("gs_KTXBAI");

                    } else {
                        ((MainCanvas) frame).screenMode = 0;
                        // screenMode is reset to 0 first, so the next results screen starts in
                        // non-score mode.
                        frame.switchScreen("Switcher");

                    }
                }
            }
        }
    }

    public final void pause()
    {
    }

    public final void draw(Graphics g)
    {
        // The menu is painted every frame; everything after this waits until its entrance effects
        // report ready.
        controls.paint(g);

        if(!controls.isReady())
            return;

        // animStart is latched on the first ready frame, so every count-up starts when the menu
        // has settled, not at construction.
        if(animStart == 0L)
            animStart = Device.currentTime();

        long now = Device.currentTime();

        g.setColor(MainCanvas.rgb(210, 0, 255));
        // The bar grows over 800 ms; with a width of 120, it is 60 px wide 400 ms after animStart.
        g.fillRect(scoreBarRect.x, scoreBarRect.y, interpolate(animStart, animStart + 800L, now, scoreBarRect.width), scoreBarRect.height);

        smallFont.drawString(g, "" + interpolate(animStart, animStart + 200L, now, song.clearedCount), 5, scoreBarRect.y + scoreBarRect.height / 2, 6);

        // This bar is drawn at full width at once, in the colour set for the score bar.
        g.fillRect(nameBarRect.x, nameBarRect.y, nameBarRect.width, nameBarRect.height);

        smallFont.drawString(g, "" + interpolate(animStart, animStart + 200L, now, song.maxStreak), 5, nameBarRect.y + nameBarRect.height / 2, 6);

        // rows

        int max_rows = MAX_ROWS;

        // Wide or large screens show two fewer rows (5 instead of 7), the same count the
        // constructor uses to add row items.
        if(Device.getWidth() >= 300 || Device.isLargeScreen())
            max_rows -= 2;

        // This is the same value as allFonts in the constructor: the top of the bottom band that
        // holds the big score.
        int top = Device.getHeight() - (Device.getStrip(93).getFrameHeight() + largeFont.getHeight() * 3 / 2);
        final int rightLabelX = 1;
        Font2 font;
        g.setColor(0);
        font = Device.getFont(25);
        Strings.getInstance();
        // A backing rectangle in colour 0 is sized to the width and font height of label 66 before
        // the label is drawn over it.
        g.fillRect(rightLabelX, top - 1, font.stringWidth(Strings.get(66)), Device.getFont(25).getHeight());
        font = Device.getFont(25);
        Strings.getInstance();
        font.drawString(g, Strings.get(66), rightLabelX, top - 1, 20);

        g.setColor(0xE9000C);
        font = Device.getFont(20);
        Strings.getInstance();
        int w = font.stringWidth(Strings.get(64));
        // The filled box is 2 px wider than label 64 and starts 3 px above lineY, and the text is
        // inset by the same 2 px.
        g.fillRect(rightLabelX, lineY - 3, 2 + w, Device.getFont(20).getHeight());
        font = Device.getFont(20);
        Strings.getInstance();
        font.drawString(g, Strings.get(64), rightLabelX + 2, lineY - 3, 20);

        font = Device.getFont(18);
        Strings.getInstance();
        font.drawString(g, Strings.get(65), 0, bottomY - 2, 20);

        for(int i = 0; i < max_rows; i++) {
            // Each judgement count reaches its final value within 200 ms and is padded to 3
            // digits, so 7 becomes "007".
            String num = zeroPad(interpolate(animStart, animStart + 200L, now, song.judgements[i]), 3);

            smallFont.drawString(g, num, labelX + 4, rowTop + i * rowHeight + rowHeight / 2, 6);
        }


        // Own score is shown outside score mode, during the blinkAltOn phase, after a cancelled
        // download, or in screenMode 6; otherwise the rival scoreValue is shown with frame 1 of
        // strip 60.
        if(!showScore || blinkAltOn || playerState.downloadCancelled || ((MainCanvas) frame).screenMode == 6) {

            // Padded to 7 digits; a score of 12345 shows as "0012345".
            String temp = zeroPad(interpolate(animStart, animStart + 800L, now, song.score), 7);

            largeFont.drawString(g, temp, timeX, timeY, 6);

            if(showScore) {
                // In score mode, frame 0 of strip 60 marks the own-score phase.
                Device.getStrip(60).drawFrame(g, Device.getStrip(93).getFrameWidth() + 2, timeY - (2 + largeFont.getHeight() / 2), 0, 36);
            }

        } else {
            String temp = zeroPad(interpolate(animStart, animStart + 800L, now, scoreValue), 7);

            largeFont.drawString(g, temp, timeX, timeY, 6);

            Device.getStrip(60).drawFrame(g, Device.getStrip(93).getFrameWidth() + 2, timeY - (2 + largeFont.getHeight() / 2), 1, 36);
        }




        // During the blinkOn phase the scrollable panel replaces the grade box. With no panel, the
        // grade box is always drawn.
        if(blinkOn && panel != null) {

            panel.paint(g);
            return;
        }

        MainCanvas.fillRectColor(g, infoRect.x, infoRect.y, infoRect.width, infoRect.height, MainCanvas.rgb(0, 255, 0));

        // Grade 0 uses strip 103's current frame; any other grade picks frame grade - 1, so grade
        // 1 maps to frame 0.
        if(playerState.grade == 0) {
            Device.getStrip(103).drawCurrent(g, infoRect.x + infoRect.width / 2, infoRect.y + infoRect.height / 2, 10);
            Device.getStrip(103).drawCurrent(g, infoRect.x + infoRect.width / 2, infoRect.y + infoRect.height / 2, 6);
        } else {
            Device.getStrip(103).drawFrame(g, infoRect.x + infoRect.width / 2, infoRect.y + infoRect.height / 2, playerState.grade - 1, 3);

        }
    }


    public final boolean keyDown(int keyCode)
    {
        // Before the menu is ready, these keys go to the menu itself; once it is ready, they close
        // it, and update then navigates.
        if(keyCode == 4 || keyCode == 12 || keyCode == 6) {
            if(controls.isReady())
                controls.close();
            else
                controls.handleKey(keyCode);
        }

        // Keys 0 and 1 scroll the panel only while it is showing; resetting blinkTimer keeps it on
        // screen for another 3 seconds.
        if(controls.isReady() && (keyCode == 0 || keyCode == 1) && blinkOn && panel != null) {
            panel.scroll(keyCode);
            blinkTimer = Device.currentTime();
        }

        // Every key press is reported as handled.
        return true;
    }

    public final boolean keyUp(int keyCode)
    {
        return true;
    }




    /**
     * draw indexes song.judgements and the constructor indexes Drawable.mListKinds up to MAX_ROWS
     * - 1, so both need at least 7 entries on small screens.
     */
    private static final int MAX_ROWS = 7;
    Navigator frame;
    Menu controls;

    public boolean noticeShown = false;

    Font2 smallFont;
    Font2 largeFont;

    TextPanel panel;
    Rect infoRect;

    boolean showScore;
    boolean loggedIn;
    GameState playerState;

    boolean blinkOn;
    boolean blinkAltOn;
    long blinkTimer;
    long blinkAltTimer;
    Rect scoreBarRect = new Rect();
    Rect nameBarRect = new Rect();

    int rowTop;
    int rowHeight;
    int labelX;
    int timeX;
    int timeY;

    int buttonRowY;

    long scoreValue;
    long animStart;

    public static boolean paused = false;
    public static boolean uploadPending = false;


    GameState song;

    /**
     * Computed once when the class is initialized; only the large-screen buttonRowY formula uses
     * it.
     */
    public static int lineSpacing = Device.getStrip(91).getFrameHeight() * 3 - 24;


    /**
     * Builds the layout top-down from the screen bottom, then updates progress data; bar widths
     * divide by song.noteCount and song.clearedMax, which must not be zero.
     */
    public ResultScreen(Navigator navigator, GameState gameState)
    {
        // Set here and cleared in destroy.
        MainCanvas.playMenuMusic = true;

        frame = navigator;

        // Any screenMode other than 0 selects the leaderboard branch below instead of the progress
        // branch.
        showScore = ((MainCanvas) frame).screenMode != 0;

        loggedIn = ((MainCanvas) frame).loggedIn;

        song = gameState;

        if(showScore) {
            // Outside score mode, scoreValue stays 0 and draw never shows it.
            scoreValue = ((MainCanvas) frame).rivalScore;
        }

        blinkOn = false;
        blinkAltOn = true;
        blinkTimer = 0L;
        blinkAltTimer = 0L;
        controls = null;

        smallFont = Device.getFont(98);
        largeFont = Device.getFont(23);

        // The menu must exist before any addItem call and is started only at the end of the
        // constructor.
        controls = new Menu(this);
        controls.init(Device.screenRect(),
                16711935,
                16711935,
                smallFont, largeFont,
                71);

        int screenVal = ((MainCanvas) frame).previousValue();
        int difficultyIndex = ((MainCanvas) frame).currentValue();

        controls.addEffect(3, 0, 1000, difficultyIndex, screenVal, 0);

        Device.getStrip(93);

        // Top of the bottom band: strip 93's frame height plus one and a half large-font lines
        // above the screen bottom.
        int allFonts = Device.getHeight() - (Device.getStrip(93).getFrameHeight() + largeFont.getHeight() * 3 / 2);

        timeX = 4;
        timeY = Device.getHeight() - largeFont.getHeight();

        // The layout stacks upward from here. bottomY is 1.2 strip-97 frames above allFonts, lineY
        // is another 1.2 frames up, then come the strip 94 item and the button row. A frame height
        // of 20 gives steps of 24 px.
        bottomY = allFonts - (Device.getStrip(97).getFrameHeight() * 12 / 10);

        controls.addItem(0, 0, 10,
                -Device.getStrip(97).getFrameWidth(),
                bottomY,
                0,
                bottomY,
                97, 2);

        // Both bars are 4 px narrower than the strip 97 frame they sit in.
        int width = Device.getStrip(97).getFrameWidth() - 4;

        nameBarRect.height = Device.getStrip(97).getFrameHeight() / 2;

        // Bar width is proportional to maxStreak out of song.noteCount; e.g. 3 of 6 with width 100
        // gives 50.
        nameBarRect.width = song.maxStreak * width / song.noteCount;

        nameBarRect.x = 1;

        // The bar is aligned to the bottom of its row frame with a 2 px margin.
        nameBarRect.y = bottomY + Device.getStrip(97).getFrameHeight() - (2 + nameBarRect.height);

        lineY = bottomY - (Device.getStrip(97).getFrameHeight() * 12 / 10);

        controls.addItem(0, 0, 10,
                -Device.getStrip(97).getFrameWidth(),
                lineY,
                0,
                lineY,
                97, 2);

        scoreBarRect.height = nameBarRect.height;

        // Cleared fraction: 9 of 18 with a width of 100 gives 50. It is recomputed below once
        // progress is updated.
        scoreBarRect.width = song.clearedCount * width / song.clearedMax;

        scoreBarRect.x = nameBarRect.x;

        scoreBarRect.y = lineY + Device.getStrip(97).getFrameHeight() - (2 + nameBarRect.height);

        int scoreAchievementSpecial_x = Device.getStrip(94).getFrameWidth();

        int scoreAchievementSpecial_y = lineY - (Device.getStrip(94).getFrameHeight() + 3);

        controls.addItem(0, 0, 10, -scoreAchievementSpecial_x, scoreAchievementSpecial_y, 1, scoreAchievementSpecial_y, 94, 2);

        // The default gap is 1 px plus 3% of the screen height; on a 320 px screen, 320*3/100 = 9,
        // so the gap is 10 px.
        buttonRowY = scoreAchievementSpecial_y - (1 + Device.getHeight() * 3 / 100);

        if(Device.getWidth() >= 300 || Device.isLargeScreen()) {
            // Large screens put the button row at the midpoint between the strip 94 item and the
            // point 2 px plus a font-25 line plus lineSpacing from the top, then raise it by 1 px.
            buttonRowY = scoreAchievementSpecial_y - (scoreAchievementSpecial_y - (2 + Device.getFont(25).getHeight()) - lineSpacing) / 2;
            buttonRowY--;
        }

        int total_width = Device.getWidth();

        // define rows dimensions

        int rowX = total_width - Device.getStrip(91).getFrameWidth();

        // Rows start one row height below the top of the screen and are spaced by the same height.
        rowTop = Device.getStrip(91).getFrameHeight();

        rowHeight = Device.getStrip(91).getFrameHeight();

        int max_line_count = MAX_ROWS;

        if(Device.getWidth() >= 300 || Device.isLargeScreen())
            max_line_count -= 2;

        // create row frame

        for(int i = 0; i < max_line_count; i++) {

            int lineTop = rowTop + i * rowHeight;

            int icon_y = lineTop + Device.getStrip(91).getFrameHeight() / 2 - Device.getStrip(58).getFrameHeight() / 2;

            controls.addItem(0, 0, 10, total_width, lineTop, rowX, lineTop, 91, 2);

            // The row icon is inset a quarter of the row height from rowX and centred vertically
            // in the row; its strip comes from Drawable.mListKinds[i].
            controls.addItem(5, 0, 10, total_width, icon_y, rowX + Device.getStrip(91).getFrameHeight() / 4, icon_y, Drawable.mListKinds[i], 3);
        }

        labelX = rowX - Device.getStrip(92).getFrameWidth() + 15;

        // create right value label

        int labelY;

        for(int i = 0; i < max_line_count; i++) {

            labelY = rowTop + i * rowHeight;

            // Value labels are bottom-aligned within each row frame.
            labelY += Device.getStrip(91).getFrameHeight() - Device.getStrip(92).getFrameHeight();

            controls.addItem(0, 0, 10, total_width, labelY, labelX, labelY, 92, 1);

        }

        ResourceCache.addPaletteSwap(67, 0, MainCanvas.rgb(255, 231, 8));

        int firstButtonX = -Device.getStrip(67).getFrameWidth() * 3;
        int buttonSpacingY = Device.getStrip(67).getFrameWidth() * 5 / 4;

        int firstButtonY = buttonRowY - (Device.getStrip(91).getFrameHeight() * 3);

        // Four items are spaced buttonSpacingY apart, starting three row heights above buttonRowY;
        // even indices use strip 8 and odd indices use strip 10.
        for(int i = 0; i < 4; i++) {

            controls.addItem(5, i % 2 == 0 ? 5 : 3, 100, firstButtonX, firstButtonY + i * buttonSpacingY, 0, firstButtonY + i * buttonSpacingY, i % 2 == 0 ? (byte) 8 : (byte) 10, 0);
        }

        controls.addItem(5, 0, 300, 0, -Device.getStrip(81).getFrameHeight() * 2, 0, 0, (byte) 18, 3);

        controls.addItem(5, 0, 100, 0, Device.getHeight() + Device.getStrip(83).getFrameHeight(), 0, 0, (byte) 1, 3);

        playerState = ((MainCanvas) frame).state;

        DataStore data = ((MainCanvas) frame).gameData;

        int lineHeight = Device.getStrip(91).getFrameHeight() * 3;

        // Default message box; large screens shift it down 24 px, widen it by 24 and shorten it by
        // 24, and screens narrower than 200 px trim 1 px from its top and bottom.
        infoRect = new Rect(3, buttonRowY - lineHeight, Device.getStrip(97).getFrameWidth() - 2, lineHeight);

        if(Device.getWidth() >= 300 || Device.isLargeScreen()) {

            infoRect = new Rect(3, buttonRowY - lineHeight + 24, Device.getStrip(97).getFrameWidth() - 2 + 24, lineHeight - 24);
        }

        if(Device.getWidth() < 200) {
            infoRect.y += 1;
            infoRect.height -= 2;
        }

        StringBuffer stringbuffer;
        String infoVal = "";
        panel = null;

        if(showScore) {

            String val = "";

            panel = new TextPanel(infoRect, MainCanvas.rgb(255, 255, 255), MainCanvas.rgb(255, 0, 255), Device.getFont(18));

            // This is a static field, so it applies to every TextPanel, not just this one.
            TextPanel.scrollBarWidth = 3;

            // Basic (difficulty 0) is not uploaded, so only the hint is shown.
            if(playerState.difficulty == 0) {
                infoVal = "Play a Difficult or Expert song to have your score uploaded to the leader boards.";
            } else {
                // A place is shown only for ranks 1 to 100 with no cancel or upload failure;
                // otherwise a failure message wins over a cancel, and the no-high-score text
                // covers the rest.
                if(playerState.rankPlace <= 100 && playerState.rankPlace != 0 && !playerState.downloadCancelled && !playerState.uploadFailed) {
                    val = "Your highest score for this song is " + playerState.bestScore + " at place " + playerState.rankPlace + ".";
                } else {
                    if(playerState.uploadFailed) {
                        val = "Error uploading your score.";
                    } else if(playerState.downloadCancelled) {
                        val = "Score download was cancelled.";
                    } else {
                        val = "You do not have a high score for this song.";
                    }
                }

                infoVal = val;
            }

            panel.setText(infoVal + "\n");

            // Play counters rise only when the download was not cancelled and screenMode is not 6;
            // the save goes to record 0, and any exception is swallowed.
            if(!playerState.downloadCancelled && ((MainCanvas) frame).screenMode != 6) {

                if(loggedIn) {
                    data.loggedInPlays++;
                } else {
                    data.guestPlays++;
                }

                try {
                    ResourceCache.writeRecord(0, data.save());
                } catch(Throwable throwable) {}
            }
		} else {
            // The progress branch runs only when progress has reached its goal; otherwise the else
            // below forces a full cleared bar.
            if(data.progress >= data.progressGoal) {

                // Skipped for active runs, grades above 3, and when the tempo mode is 2 (slow).
                if(!playerState.active && playerState.grade <= 3 && ((MainCanvas) frame).tempoMode != 2) {

                    int songNumber = playerState.song;
                    int difficulty = playerState.difficulty;
                    // wasSet keeps the earlier clear flag, so the unlock hint below appears only
                    // on a first clear.
                    boolean wasSet = data.cleared[songNumber][difficulty];
                    data.cleared[songNumber][difficulty] = true;

                    // From here on songNumber is 1-based, while data.cleared above was indexed
                    // 0-based.
                    songNumber++;

                    // Each (song, difficulty) pair sets one powerup bit once and builds string 97
                    // plus a reward string. The seven pairs are distinct, so at most one message
                    // is built per result.
                    if(songNumber == 1 && difficulty == 0 && (data.powerups & 0x40) == 0) {
                        data.powerups |= 0x40;
                        stringbuffer = new StringBuffer();
                        Strings.getInstance();
                        stringbuffer.append(Strings.get(97)).append(" ");
                        Strings.getInstance();
						infoVal = stringbuffer.append(Strings.get(84)).toString();

                    }

                    if(songNumber == 2 && difficulty == 0 && (data.powerups & 4) == 0) {
                        data.powerups |= 4;
                        stringbuffer = new StringBuffer();
                        Strings.getInstance();
                        stringbuffer.append(Strings.get(97)).append(" ");
                        Strings.getInstance();
                        infoVal = stringbuffer.append(Strings.get(80)).toString();
                    }

                    if(songNumber == 3 && difficulty == 0 && (data.powerups & 0x10) == 0) {
                        data.powerups |= 0x10;
                        stringbuffer = new StringBuffer();
						Strings.getInstance();
                        stringbuffer.append(Strings.get(97)).append(" ");
                        Strings.getInstance();
                        infoVal = stringbuffer.append(Strings.get(82)).toString();

                    }

                    if(songNumber == 4 && difficulty == 0 && (data.powerups & 1) == 0) {
                        data.powerups |= 1;
                        stringbuffer = new StringBuffer();
                        Strings.getInstance();
                        stringbuffer.append(Strings.get(97)).append(" ");
                        Strings.getInstance();
                        infoVal = stringbuffer.append(Strings.get(78)).toString();

                    }

                    if(songNumber == 5 && difficulty == 0 && (data.powerups & 8) == 0) {
                        data.powerups |= 8;
                        stringbuffer = new StringBuffer();
						Strings.getInstance();
                        stringbuffer.append(Strings.get(97)).append(" ");
                        Strings.getInstance();
                        infoVal = stringbuffer.append(Strings.get(81)).toString();

                    }

                    if(songNumber == 1 && difficulty == 1 && (data.powerups & 2) == 0) {
                        data.powerups |= 2;
                        stringbuffer = new StringBuffer();
						Strings.getInstance();
                        stringbuffer.append(Strings.get(97)).append(" ");
                        Strings.getInstance();
                        infoVal = stringbuffer.append(Strings.get(79)).toString();

                    }

                    if(songNumber == 4 && difficulty == 1 && (data.powerups & 0x20) == 0) {
                        data.powerups |= 0x20;
                        stringbuffer = new StringBuffer();
						Strings.getInstance();
                        stringbuffer.append(Strings.get(97)).append(" ");
                        Strings.getInstance();
                        infoVal = stringbuffer.append(Strings.get(83)).toString();

                    }

                    // Clearing song 6 on difficulty 2 marks all 18 clears and sets powerups to
                    // 127, the sum of all seven bits granted above (1+2+4+8+16+32+64).
                    if(songNumber == 6 && difficulty == 2) {
                        for(int i = 0; i < 6; i++)
                            for(int j = 0; j < 3; j++)
                                data.cleared[i][j] = true;

                        data.powerups = 127;
                        song.clearedCount = 18;
                    }

                    // Next-unlock hint: clearing a song names the song and level it opens;
                    // targetSong is 1-based into songs.
                    if(infoVal.equals("") && !wasSet) {
                        // For example, clearing song 2 on difficulty 2 names song 1 at Expert;
                        // only the seven pairs below produce a hint.
                        boolean onlyOneAdded = false;
                        int targetSong = 0;
                        int levelIndex = 0;
                        if(songNumber == 6 && difficulty == 0) {
                            targetSong = 5;
                            levelIndex = 2;
                            onlyOneAdded = true;
                        }
                        if(songNumber == 5 && difficulty == 2) {
                            targetSong = 4;
                            levelIndex = 2;
                            onlyOneAdded = true;
                        }
                        if(songNumber == 4 && difficulty == 2) {
                            targetSong = 3;
                            levelIndex = 2;
                            onlyOneAdded = true;
                        }
                        if(songNumber == 3 && difficulty == 2) {
                            targetSong = 2;
                            levelIndex = 2;
                            onlyOneAdded = true;
                        }
                        if(songNumber == 2 && difficulty == 2) {
                            targetSong = 1;
                            levelIndex = 2;
                            onlyOneAdded = true;
                        }
                        if(songNumber == 1 && difficulty == 2) {
                            targetSong = 6;
                            levelIndex = 1;
                            onlyOneAdded = true;
                        }
                        if(songNumber == 6 && difficulty == 1) {
                            targetSong = 6;
                            levelIndex = 2;
                            onlyOneAdded = true;
                        }
                        if(onlyOneAdded) {
                            // targetSong - 1 turns the 1-based target back into an index into
                            // songs.
                            String songName = ((MainCanvas) frame).songs[targetSong - 1].name;
							songName += " ";

                            switch(levelIndex) {
                            default:
                                break;

                            case 0:
                                songName += "Basic";
                                break;
							
                            case 1:
                                songName += "Difficult";
                                break;

                            case 2:
                                songName += "Expert";
                                break;
							}
                            stringbuffer = new StringBuffer();
                            stringbuffer.append(songName).append(" ");
                            Strings.getInstance();
							infoVal = stringbuffer.append(Strings.get(102)).toString();
                    	}
					}

                    // The panel is replaced only when a message was built; otherwise it stays null
                    // and draw shows only the grade box.
                    if(infoVal != "") {
                        panel = new TextPanel(infoRect, MainCanvas.rgb(255, 0, 255), MainCanvas.rgb(255, 0, 255), Device.getFont(18));
                        panel.setText(infoVal);
                    }
					
                    // Unlocks apply only when progress exactly equals the goal. Each one raises
                    // unlockedLevel upward only and records the new level in pendingUnlock.
                    if(data.progress == data.progressGoal) {
                        if(songNumber == 5 && difficulty == 2 && data.unlockedLevel < 2) {
                            data.pendingUnlock = 2;
                            data.unlockedLevel = 2;
                        }
						
                        if(songNumber == 4 && difficulty == 2 && data.unlockedLevel < 3) {
                            data.pendingUnlock = 3;
                            data.unlockedLevel = 3;
                        }
						
						if(songNumber == 2 && difficulty == 2 && data.unlockedLevel < 4) {
                            data.pendingUnlock = 4;
                            data.unlockedLevel = 4;
                        }
						
						if(songNumber == 1 && difficulty == 2 && data.unlockedLevel < 5) {
                            data.pendingUnlock = 5;
                            data.unlockedLevel = 5;
                        }
						
                        if(songNumber == 6 && difficulty == 1 && data.unlockedLevel < 6) {
                            data.pendingUnlock = 6;
                            data.unlockedLevel = 6;
                        }
						
						if(songNumber == 7 && difficulty == 2 && data.unlockedLevel < 7) {
                            data.pendingUnlock = 7;
                            data.unlockedLevel = 7;
                        }
						
                        if(songNumber == 6 && difficulty == 2 && data.unlockedLevel < 8) {
                            data.pendingUnlock = 8;
                            data.unlockedLevel = 8;
                        }
						
                        // The cleared count is rebuilt from the flags unless the all-clear already
                        // set it to 18; three true flags give 3.
                        if(song.clearedCount != 18) {
                            song.clearedCount = 0;
                            for(int i = 0; i < 6; i++) {
                            	for(int j = 0; j < 3; j++)
                                	if(data.cleared[i][j])
                                    	song.clearedCount++;
							}
                        }
					}
					
					try {
						ResourceCache.writeRecord(0, data.save());
					} catch(Throwable throwable1) {}
        		}

	            // Recomputed because song.clearedCount may have changed above.
	            scoreBarRect.width = song.clearedCount * width / song.clearedMax;
			} else {
	            // Below the progress goal, the cleared count and bar are shown as full (18).
	            song.clearedCount = 18;
				scoreBarRect.width = song.clearedCount * width / song.clearedMax;
	        }
	    }
		
        // The menu starts only after every item is added; animStart is cleared so draw latches a
        // fresh start time once the menu is ready.
        controls.start();
		animStart = 0L;
	}

	/**
	 * Left-pads with zeros to j characters: (42, 3) gives "042", and strings already j or longer
	 * come back unchanged.
	 */
	private static String zeroPad(int i, int j)
    {
        String s = "" + i;
        if((j -= s.length()) > 0) {
            for(int k = 0; k < j; k++) {
                s = "0" + s;
            }

        }
        return s;
    }

    public ResultScreen() {}

    public final void destroy()
    {
        // Undoes the flag set in the constructor.
        MainCanvas.playMenuMusic = false;
    }

	/**
	 * Linear ramp from 0 to `source` between `begin` and `end`.
	 * @param begin		[ms] start of the ramp.
	 * @param end		[ms] end of the ramp.
	 * @param now		[ms]
	 * @param source	The value reached at `end`.
	 * @return	0 before `begin`, `source` from `end` on, linearly in between.
	 */
	private static int interpolate(long begin, long end, long now, long source) {
		int result = 0;

		if(now < begin) {
			result = 0;
		} else if(now >= end) {
			result = (int)source;
		} else {
			// The multiplication is done in long before the cast to int; with begin 1000, end
			// 1800, now 1400 and source 500, the result is 250.
			result = (int)(source * (now - begin) / (end - begin));
		}
		return result;
	}
}
