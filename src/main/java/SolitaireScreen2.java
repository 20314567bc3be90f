/*
 * Static helpers that run the card screens, menus and short scripted sequences by reading and
 * writing shared fields on GameCanvas. The results and stake screens fill layout labels from game
 * totals and handle confirm keys. A cinematic script is parsed once into per-track arrays by
 * loadCinematic, then started per entry and advanced each frame, so loadCinematic must run before
 * startCinematic or updateCinematic. Cards are drawn from byte values that hold a rank index in
 * bits 3-6 and a suit field in bits 1-2, and are moved between board, waste, reserve cell,
 * foundations and the held stack, with saveUndo before each move and recordAction after it. Move
 * searches, win or loss checks, and paired open and close calls for the pause menu complete the
 * set.
 */
import javax.microedition.lcdui.Graphics;

public final class SolitaireScreen2 extends GameCanvas {

    /**
     * Fills results layout 14 with text labels from the totals of the last game. If
     * unlockNoticePending is set, it only shows the notice and clears the flag, so a later call
     * goes on to build the results. Each label is written between a loadElement and a storeElement
     * on the same element, and its labelTexts slot is always the element number minus one.
     */
    public static void initResultsScreen() {
        if (GameCanvas.unlockNoticePending) {
            // The second text id depends on completedLocation. For example, completedLocation 2
            // gives buildString(538).
            GameCanvas.showMessage(
                    GameCanvas.buildString(276)
                    + " \n\\2" + GameCanvas.buildString(535 + GameCanvas.completedLocation + 1), 10, false, true);
            GameCanvas.unlockNoticePending = false;
            return;
        }
        // coinGrantDone is set back to 0 each time the results are built, which re-arms the
        // one-time 500 grant in updateResultsScreen for this visit.
        GameCanvas.resetScreen(true);
        GameCanvas.coinGrantDone = 0;
        GameCanvas.loadElement(14, 5);
        GameCanvas.labelSlot = 4;
        GameCanvas.labelTexts[4] = formatNumber(GameCanvas.coinsBeforeGame);
        GameCanvas.storeElement(14, 5);
        GameCanvas.loadElement(14, 6);
        GameCanvas.labelSlot = 5;
        // Only a positive amount gets the "\\0+" prefix. For example, stakeAmount 50 gives the
        // prefix followed by formatNumber(50), while 0 or a negative amount is shown with
        // formatNumber alone. The same rule is used for the bonus labels below.
        GameCanvas.labelTexts[5] = (GameCanvas.stakeAmount > 0 ? "\\0+" : "") + formatNumber(GameCanvas.stakeAmount);
        GameCanvas.storeElement(14, 6);
        GameCanvas.loadElement(14, 1);
        GameCanvas.labelSlot = 0;
        GameCanvas.labelTexts[0] = (GameCanvas.medalBonus > 0 ? "\\0+" : "") + formatNumber(GameCanvas.medalBonus);
        GameCanvas.storeElement(14, 1);
        GameCanvas.loadElement(14, 2);
        GameCanvas.labelSlot = 1;
        GameCanvas.labelTexts[1] = (GameCanvas.specialBonus > 0 ? "\\0+" : "") + formatNumber(GameCanvas.specialBonus);
        GameCanvas.storeElement(14, 2);
        GameCanvas.loadElement(14, 3);
        GameCanvas.labelSlot = 2;
        GameCanvas.labelTexts[2] = (GameCanvas.pairBonus > 0 ? "\\0+" : "") + formatNumber(GameCanvas.pairBonus);
        GameCanvas.storeElement(14, 3);
        GameCanvas.loadElement(14, 4);
        GameCanvas.labelSlot = 3;
        GameCanvas.labelTexts[3] = (GameCanvas.levelTime > 0 ? "\\0+" : "") + formatNumber(GameCanvas.levelTime);
        GameCanvas.storeElement(14, 4);
        GameCanvas.loadElement(14, 7);
        GameCanvas.labelSlot = 6;
        GameCanvas.labelTexts[6] = (GameCanvas.cardBonus > 0 ? "\\0+" : "") + formatNumber(GameCanvas.cardBonus);
        GameCanvas.storeElement(14, 7);
        GameCanvas.loadElement(14, 8);
        GameCanvas.labelSlot = 7;
        // playMillis is shown as m:ss. For example, 125000 ms becomes 125 s, which is shown as
        // "2:05".
        int totalSeconds = GameCanvas.playMillis / 1000;
        // Minutes are not padded or capped. For example, 3725 s gives 62 minutes and 5 seconds,
        // shown as "62:05".
        String minText = new StringBuffer().append("").append(totalSeconds / 60).toString();
        int sec;
        // Seconds below 10 get a leading "0", so 5 becomes "05" and 42 stays "42".
        String secText = (sec = totalSeconds % 60) >= 10 ? (new StringBuffer().append("")).append(sec).toString() : (new StringBuffer().append("0")).append(sec).toString();
        GameCanvas.labelTexts[7] = (new StringBuffer()).append(minText).append(":").append(secText).toString();
        GameCanvas.storeElement(14, 8);
        GameCanvas.loadElement(14, 9);
        GameCanvas.labelSlot = 8;
        GameCanvas.labelTexts[8] = formatNumber(GameCanvas.gameTotal);
        GameCanvas.storeElement(14, 9);
        GameCanvas.loadElement(14, 10);
        GameCanvas.labelSlot = 9;
        GameCanvas.labelTexts[9] = formatNumber(GameCanvas.coins);
        GameCanvas.storeElement(14, 10);
        // lowOnCoins is set while coins is below the first threshold. It allows one 500-point
        // grant in updateResultsScreen.
        if (GameCanvas.coins < GameCanvas.scoreThresholds[0]) {
            GameCanvas.lowOnCoins = true;
        } else {
            GameCanvas.lowOnCoins = false;
        }
        GameCanvas.playSound(4, -1);
        GameCanvas.needsRedraw = true;
    }

    /**
     * Acts only on key 18 or 5, and takes the first matching case in order: the pending coin
     * grant, the two lastScreen/dialogId pairs, a pending end, allSolved, and otherwise scene 6.
     * The grant case stays on this screen, so the next press goes on to one of the later cases.
     */
    public static void updateResultsScreen() {
        if (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5)) {
            // coinGrantDone 1 marks the grant as done, so a second press moves on instead of adding
            // another 500.
            if (GameCanvas.lowOnCoins && GameCanvas.coinGrantDone != 1) {
                GameCanvas.coins += 500;
                GameCanvas.coinGrantDone = 1;
                // After the grant, the screen is redrawn with text 604 in currentTrackName. No
                // scene change happens on this press.
                GameCanvas.currentTrackName = GameCanvas.buildString(604);
                GameCanvas.needsRedraw = true;
            } else if (GameCanvas.lastScreen == 8 && GameCanvas.dialogId == 15) {
                GameCanvas.advanceScene(3);
            } else if (GameCanvas.lastScreen == 8 && GameCanvas.dialogId == 18) {
                GameCanvas.advanceScene(7);
            } else if (GameCanvas.pendingEnd) {
                GameCanvas.pendingEnd = false;
                if (GameCanvas.allSolved) {
                    GameCanvas.advanceScene(222);
                } else {
                    // Sprite slots 19 and 14 are reloaded before setNextMode(7, ...).
                    GameScreens.reloadSpriteSlot(19);
                    GameScreens.reloadSpriteSlot(14);
                    GameCanvas.setNextMode(7, false, true);
                }
            } else if (GameCanvas.allSolved) {
                GameCanvas.setNextMode(222, false, true);
            } else {
                GameCanvas.advanceScene(6);
            }
            // pairBonus is cleared on every confirm press, including the press that only grants
            // coins.
            GameCanvas.pairBonus = 0;
        }
    }

    /**
     * Opens the stake menu. coinsBeforeGame is taken before anything else, and initResultsScreen
     * later shows it in label 4. If coins cannot cover computeReward(0), a message is shown and
     * stakeTier keeps its old value.
     */
    public static void initStakeMenu() {
        GameCanvas.cursorShown = false;
        GameCanvas.coinsBeforeGame = GameCanvas.coins;
        if (GameScreens.computeReward(0) > GameCanvas.coins) {
            GameCanvas.showMessage(GameCanvas.buildString(592), 6, true, true);
            return;
        } else {
            GameCanvas.stakeTier = 0;
            // Starts at the first tier whose stakeTargets entry is not negative. A negative entry
            // marks a tier that cannot be picked. The row is currentGame - 20, so currentGame 22
            // reads row 2. The loop has no upper bound, so the row must contain at least one
            // non-negative entry.
            for (; GameCanvas.stakeTargets[GameCanvas.currentGame - 20][GameCanvas.stakeTier] < 0; GameCanvas.stakeTier++) {
            }
            GameCanvas.playSound(1, 0);
            GameScreens.buildMenuRows();
            return;
        }
    }

    /**
     * Key 3 moves one tier down, but only onto a tier whose target is not negative. Key 4 moves
     * one tier up while the row has more tiers and coins cover computeReward for the next tier.
     * The down move does not check coins. Both moves rebuild the menu rows.
     */
    public static void updateStakeMenu() {
        if (GameCanvas.isKeyRepeated(3)) {
            if (GameCanvas.stakeTier > 0 && GameCanvas.stakeTargets[GameCanvas.currentGame - 20][GameCanvas.stakeTier - 1] >= 0) {
                GameCanvas.stakeTier--;
                GameScreens.buildMenuRows();
            }
        } else if (GameCanvas.isKeyRepeated(4)) {
            if (GameCanvas.stakeTier < GameCanvas.stakeTargets[GameCanvas.currentGame - 20].length - 1 && GameCanvas.coins >= GameScreens.computeReward(GameCanvas.stakeTier + 1)) {
                GameCanvas.stakeTier++;
                GameScreens.buildMenuRows();
            }
        } else if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18)) {
            // On confirm, music stops, the cursor is shown, stats are saved and the game's layout
            // is loaded before the stake comment is shown.
            GameCanvas.stopMusic();
            GameCanvas.cursorShown = true;
            GameCanvas.saveStats();
            GameCanvas.loadLayout(GameCanvas.currentGame);
            // The id is 698 + 2 * stakeTier plus a randomInt(0, 2) offset, so each choice has a pair
            // of ids.
            GameScreens.showComment((698 + (GameCanvas.stakeTier << 1)) + GameCanvas.randomInt(0, 2), GameCanvas.currentGame, false, false);
        } else if (GameCanvas.isKeyPressed(19)) {
            GameScreens.openDialog(10);
        }
    }

    /**
     * Loads tile set i + 1 as the track script and tile set i as the page table from resource
     * "/2", then closes the stream. The script starts with an entry count in byte 0 and a 3-byte
     * header for each entry: a 2-byte value kept in cinShorts and a 1-byte track count. Track data
     * follows. Each track is walked only to find where it starts, because startCinematic and
     * updateTracks read the data later.
     */
    static void loadCinematic(int i) {
        GameCanvas.loadResource("/2");
        byte script[] = GameCanvas.loadTileSet(i + 1);
        byte pageTable[] = GameCanvas.loadTileSet(i);
        // Both loadTileSet calls must come before closeStream, because they read from the stream
        // opened by loadResource.
        GameCanvas.closeStream();
        GameCanvas.totalTracks = 0;
        // Offset 1 skips the entry-count byte. Entry k's header is at 1 + 3k, so with script[0] =
        // 3 the headers start at 1, 4 and 7 and the track data starts at 10.
        short pos = 1;
        GameCanvas.cinShorts = new short[GameCanvas.cinCount = script[0]];
        GameCanvas.trackCounts = new byte[GameCanvas.cinCount];
        GameCanvas.cinEntryFlags = new int[GameCanvas.cinCount];
        int k;
        for (k = 0; k < GameCanvas.cinCount; k++) {
            GameCanvas.cinShorts[k] = GameCanvas.readShort(script, pos);
            short countPos = (short) (pos + 2);
            pos = (short) (countPos + 1);
            GameCanvas.trackCounts[k] = script[countPos];
            // totalTracks is the sum of all entries' track counts and sizes every per-track array
            // below.
            GameCanvas.totalTracks += GameCanvas.trackCounts[k];
            GameCanvas.cinEntryFlags[k] = 0;
        }

        // trackStarts has one extra slot. The end offset of the last track goes at index
        // totalTracks, so startCinematic can read trackStarts[track + 1] for every track.
        GameCanvas.trackStarts = new short[GameCanvas.totalTracks + 1];
        GameCanvas.trackActive = new boolean[GameCanvas.totalTracks];
        GameCanvas.trackTime = new int[GameCanvas.totalTracks];
        GameCanvas.trackType = new byte[GameCanvas.totalTracks];
        GameCanvas.trackBytes = new byte[GameCanvas.totalTracks];
        GameCanvas.cellValues = new int[GameCanvas.totalTracks];
        GameCanvas.trackPos = new int[GameCanvas.totalTracks];
        GameCanvas.trackEnd = new int[GameCanvas.totalTracks];
        GameCanvas.cellCounts = new int[GameCanvas.totalTracks];
        GameCanvas.cellLimits = new int[GameCanvas.totalTracks];
        GameCanvas.trackValue = new int[GameCanvas.totalTracks];
        // -1 in trackValue means no type-2 value has been read for the track. resetTrack resets a
        // track to this same state.
        for (k = 0; k < GameCanvas.totalTracks; k++) {
            GameCanvas.trackValue[k] = -1;
        }

        // The whole script array stays in trackData, because startCinematic reads each type-2
        // value from it by offset.
        GameCanvas.trackData = script;
        int track = 0;
        // Tracks are stored back to back in entry order. The global track index therefore runs
        // through entry 0's tracks first, then entry 1's, and so on. startCinematic relies on this
        // order when it rebuilds the index as a prefix sum.
        for (int entry = 0; entry < GameCanvas.cinCount; entry++) {
            for (int t = 0; t < GameCanvas.trackCounts[entry]; t++) {
                // trackStarts[track] is the offset of the track's type byte. startCinematic adds 1
                // to step past it.
                GameCanvas.trackStarts[track] = pos;
                short next = (short) (pos + 1);
                byte type = script[pos];
                GameCanvas.trackType[track] = type;
                pos = next;
                // A type-2 track keeps its byte after the type in trackBytes and skips 3 bytes in
                // all: that byte plus a 2-byte value. Other track types have no such block.
                if (type == 2) {
                    GameCanvas.trackBytes[track] = script[next];
                    pos = (short) (next + 3);
                }
                next = (short) (pos + 2);
                // The keyframe count is a 2-byte value read with readShort, and pos then moves
                // past it.
                short keyframes = GameCanvas.readShort(script, pos);
                pos = next;
                // Each keyframe starts with 2 bytes that are skipped here, then a command-count
                // byte, then the commands. The loop only measures sizes so that pos lands on the
                // next track.
                for (int kf = 0; kf < keyframes; kf++) {
                    next = (short) (pos + 2);
                    pos = (short) (next + 1);
                    int commands = script[next];
                    for (int c = 0; c < commands; c++) {
                        next = pos;
                        pos = (short) (pos + 1);
                        byte cmdType = script[next];
                        // Operand sizes by command type: 21, 23 and 24 carry 4 bytes, 22 and 100
                        // carry 1 byte, and any other type carries none. For example, a keyframe
                        // with commands 21 and 22 takes 2 + 1 + (1 + 4) + (1 + 1) = 10 bytes.
                        switch (cmdType) {
                            case 21:
                                pos += 4;
                                break;

                            case 23:
                                pos += 4;
                                break;

                            case 24:
                                pos += 4;
                                break;

                            case 22:
                                pos++;
                                break;

                            case 100:
                                pos++;
                                break;
                        }
                    }

                }

                track++;
            }

        }

        // The final pos is the end of the last track and is stored in the extra slot.
        GameCanvas.trackStarts[GameCanvas.totalTracks] = pos;
        GameCanvas.animData = pageTable;
        // Both page arrays are fixed at 50 entries, so the page table may hold at most 50 records.
        GameCanvas.animIndex = new short[50];
        GameCanvas.pageLengths = new short[50];
        GameCanvas.pageTotal = 0;
        k = 0;
        int n;
        // Each page record is a count byte n, a 2-byte kind, a 2-byte length kept in pageLengths,
        // 4 bytes of x and y, (n - 4) two-byte params and 2 more bytes, which is 2n + 3 bytes in
        // all. For example, n = 6 gives 15 bytes. animIndex keeps each record's start for
        // drawCinematicPages.
        for (; k < GameCanvas.animData.length; GameCanvas.pageTotal++) {
            GameCanvas.animIndex[GameCanvas.pageTotal] = (short) k;
            n = GameCanvas.animData[k++] & 0xff;
            k += 2;
            GameCanvas.pageLengths[GameCanvas.pageTotal] = GameCanvas.readShort(GameCanvas.animData, k);
            k += 2;
            k += 4;
            k += (n - 4) * 2;
            k += 2;
        }

    }

    /**
     * Puts one track back in its idle state: inactive, with the -1 "no value" marker in
     * trackValue.
     */
    private static void resetTrack(int i) {
        GameCanvas.trackActive[i] = false;
        GameCanvas.trackValue[i] = -1;
    }

    /**
     * Makes entry i current and readies its tracks. Its first global track is the sum of the
     * earlier entries' track counts. For example, counts 2, 3, 1 and i = 2 give first track 5 and
     * a single track. Each track is reset, set active, given -1 for time and cell value and 0 for
     * counts and limits, and has its read position moved to its first keyframe.
     */
    static void startCinematic(int i, boolean loop) {
        GameCanvas.currentCinEntry = i;
        int j = 0;
        int e = 0;
        for (; e < i; e++) {
            j += GameCanvas.trackCounts[e];
        }

        GameCanvas.cinFirstTrack = j;
        GameCanvas.cinTrackCount = GameCanvas.trackCounts[i];
        for (int l = 0; l < GameCanvas.cinTrackCount; l++) {
            int track;
            resetTrack(track = GameCanvas.cinFirstTrack + l);
            GameCanvas.trackActive[track] = true;
            GameCanvas.trackTime[track] = -1;
            GameCanvas.cellValues[track] = -1;
            // trackEnd holds the offset where this track's data ends, taken from the next start
            // or from the sentinel.
            GameCanvas.trackEnd[track] = GameCanvas.trackStarts[track + 1];
            GameCanvas.cellCounts[track] = 0;
            GameCanvas.cellLimits[track] = 0;
            // Plus 1 steps past the track's type byte.
            int pos = GameCanvas.trackStarts[track] + 1;
            // Only type-2 tracks carry a byte and the extra 2-byte value at start + 2. That value
            // is stored in trackValue, and the read position moves past both.
            switch (GameCanvas.trackType[track]) {
                case 2:
                    // Reads at pos + 1 because the byte at pos is the one loadCinematic already
                    // kept in trackBytes.
                    int k = GameCanvas.readShort(GameCanvas.trackData, pos + 1);
                    pos += 3;
                    GameCanvas.trackValue[track] = k;
                    break;
            }
            // Skips the 2-byte keyframe count, so trackPos points at the first keyframe header.
            pos += 2;
            // trackPos holds the read position at which the track's data is consumed.
            GameCanvas.trackPos[track] = pos;
        }

        // Bit 0, set when loop is true, marks the entry to loop. updateCinematic restarts an entry
        // with this bit set when its tracks finish.
        if (loop) {
            // This only sets bit 0. Calling again with loop false leaves a bit that was set
            // earlier still set.
            GameCanvas.cinEntryFlags[i] |= 1;
        }
    }

    /**
     * Stops the current entry. It uses cinFirstTrack and cinTrackCount as set by the last
     * startCinematic, so it must run before another entry is started.
     */
    private static void stopCinematic() {
        // With currentCinEntry at -1, updateCinematic no longer calls updateTracks for an entry
        // until startCinematic sets one again.
        GameCanvas.currentCinEntry = -1;
        for (int i = 0; i < GameCanvas.cinTrackCount; i++) {
            resetTrack(GameCanvas.cinFirstTrack + i);
        }

    }

    static void updateCinematic() {
        // cinEntryFlags is null until loadCinematic has loaded a script. Until then there is nothing
        // to advance.
        if (GameCanvas.cinEntryFlags == null) {
            return;
        }
        // Key 6 skips ahead by calling updateTracks until it reports the tracks finished, then
        // stops the entry. A skipped entry is not restarted even when its loop bit is set.
        if (GameCanvas.isKeyPressed(6)) {
            while (!GameCanvas.updateTracks())                ;
            stopCinematic();
            return;
        }
        // When the current entry's tracks finish, an entry with the loop bit is restarted from its
        // first keyframes, and any other entry is stopped.
        if (GameCanvas.currentCinEntry >= 0 && GameCanvas.updateTracks()) {
            if ((GameCanvas.cinEntryFlags[GameCanvas.currentCinEntry] & 1) != 0) {
                startCinematic(GameCanvas.currentCinEntry, true);
            } else {
                stopCinematic();
            }
        }
    }

    /**
     * Draws every page record loaded by loadCinematic, offset by (i, j). Each record gives a kind,
     * a position and n - 4 params. The params array holds 14 values, so n may be at most 18. Any
     * kind other than 1, 2 or 3 draws nothing.
     */
    static void drawCinematicPages(int i, int j) {
        for (int l = 0; l < GameCanvas.pageTotal; l++) {
            int pos = GameCanvas.animIndex[l];
            int params[] = new int[14];
            int n = GameCanvas.animData[pos++] & 0xff;
            int kind = GameCanvas.readShort(GameCanvas.animData, pos);
            pos += 2;
            // Skips the 2-byte page length that loadCinematic kept in pageLengths.
            pos += 2;
            int x = GameCanvas.readShort(GameCanvas.animData, pos);
            pos += 2;
            int y = GameCanvas.readShort(GameCanvas.animData, pos);
            pos += 2;
            int drawX = x + i;
            int drawY = y + j;
            for (int k = 0; k < n - 4; k++) {
                params[k] = GameCanvas.readShort(GameCanvas.animData, pos);
                pos += 2;
            }

            switch (kind) {
                // Kind 1 draws a card when params[2] is nonzero, with params[0] as palette for
                // both sprites. Frame 52 + params[1] lies in the face frames that drawCard uses
                // for cardStyle 1, so params[1] is read as rank + 13 * suit. For example,
                // params[1] = 3 gives frame 55.
                case 1:
                    if (params[2] != 0) {
                        GameCanvas.sprites[11].setPalette(params[0]);
                        GameCanvas.sprites[11].draw(GameCanvas.screenGraphics, 1, drawX, drawY, 0);
                        GameCanvas.sprites[10].setPalette(params[0]);
                        GameCanvas.sprites[10].draw(GameCanvas.screenGraphics, 52 + params[1], drawX, drawY, 0);
                    }
                    break;

                case 2:
                    if (params[1] != 0) {
                        // Kind 2 plays cursor animation params[0] at the page position at speed 20
                        // and ticks it once for each draw, when params[1] is nonzero.
                        GameCanvas.cursor.setAnim(params[0], 1);
                        GameCanvas.cursor.setPosition(drawX, drawY);
                        GameCanvas.cursor.setSpeed(20);
                        GameCanvas.cursor.tick();
                    }
                    break;

                case 3:
                    if (params[2] != 0) {
                        GameCanvas.sprites[18].draw(GameCanvas.screenGraphics, params[1], drawX, drawY, 0);
                    }
                    break;
            }
        }

    }

    /**
     * Draws one card: sprite 11 frame cardStyle as the base, then a face frame from sprite 10 over
     * it, inside a clip that is restored at the end. Bit 7 of val is masked off everywhere, so the
     * rank index is bits 3-6 and the suit field is bits 1-2.
     */
    public static void drawCard(Graphics g, byte val, int x, int y, boolean isHover, boolean isLast) {
        int frame = 0;
        // Frame 1 is the highlighted look. It applies when the card is hovered or, while tutorialActive
        // is set and hintShown is clear, when the cell being drawn (hoverRow, currentIndex) matches
        // the to-cell or the mark-cell.
        if (isHover || (GameCanvas.tutorialActive && GameCanvas.hintShown == false
                && ((GameCanvas.hoverRow == GameCanvas.toRow && GameCanvas.currentIndex == GameCanvas.toCol)
                || (GameCanvas.hoverRow == GameCanvas.markRow && GameCanvas.currentIndex == GameCanvas.markCol)))) {
            frame = 1;
        }

        GameCanvas.sprites[11].setPalette(frame);
        GameCanvas.sprites[10].setPalette(frame);
        GameCanvas.setGraphics(g);

        int h = GameCanvas.sprites[11].getFrameHeight(GameCanvas.cardStyle);
        // A card that is not the last in its column is clipped to its top 13 px (or 12 px for
        // cardStyle 1). The next card overlaps it, so only that strip is ever shown.
        if (isLast == false) {
            if (GameCanvas.cardStyle == 0) {
                h = 13;
            } else {
                h = 12;
            }
        }

        // The clip width is the frame width for cardStyle, and the height is the full frame or the
        // shortened strip, so both sprite draws below are cut to the same area.
        g.setClip(x, y, GameCanvas.sprites[11].getFrameWidth(GameCanvas.cardStyle), h);
        GameCanvas.sprites[11].draw(g, GameCanvas.cardStyle, x, y, 0);
        if ((val & 0x7F) >> 3 != 0xE) {
            // Face frame = rank + 13 * suit + 52 * cardStyle. For example, rank 3, suit 2,
            // cardStyle 1 gives 3 + 26 + 52 = 81.
            frame = ((val & 0x7F) >> 3) + 13 * ((val & 6) >> 1) + GameCanvas.cardStyle * 52;

        } else {
            // Rank index 14 picks one of two fixed frames by suit field: 104 for suits 0-1 and 105
            // for suits 2-3.
            frame = ((val & 6) >> 1 < 2) ? 104 : 105;
        }
        GameCanvas.sprites[10].draw(g, frame, x, y, 0);

        // The clip set above would otherwise stay on g and cut later draws.
        GameCanvas.restoreClip(g);
    }

    /**
     * Draws one column. A 0 byte ends the column. Mode 2 and modes 0/1 use different rules for
     * collapsing a long face-up run into a half-step marker. If highlightIndex is not -1 it is the
     * highlighted index.
     */
    public static void drawCardStack(Graphics g, byte[] tiles, int x, int y, int step, int maxVisible, int mode,
            int highlightIndex) {
        // Nothing is drawn when the first byte is not a card. The count loop below stops at the
        // first 0 byte: total counts every card and visible counts only the face-up ones.
        if (!GameScreens.isCard(tiles[0])) {
            return;
        }

        int total = 0;
        int visible = 0;
        for (int j = 0; j < tiles.length; j++) {
            if (tiles[j] == 0) {
                break;
            }
            total++;
            if (GameScreens.isFaceUp(tiles[j])) {
                visible++;
            }
        }

        // A highlight in the first half of the face-up cards switches mode 0 to 1, and one in the
        // second half switches mode 1 to 0. For example, with visible 8, highlightIndex 3 is below
        // 4 and gives mode 1. Mode 2 is never changed here.
        if (highlightIndex != -1) {
            if (highlightIndex < (visible >> 1)) {
                if (mode == 0) {
                    mode = 1;
                }

            } else if (mode == 1) {
                mode = 0;
            }
        }

        // When the face-up cards fit, every card is drawn. Face-down cards take a third of the
        // step and face-up cards take a full step, so with step 15 a face-down card advances y by
        // 5.
        if (visible <= maxVisible) {
            for (int k = 0; k < total; k++) {
                // In this branch the card index goes into currentIndex. Mode 2 below puts it in
                // hoverRow instead, and drawCard's tutorial test compares both against the to-cell
                // and mark-cell.
                GameCanvas.currentIndex = k;
                boolean isLast = false;
                if (k == total - 1) {
                    isLast = true;
                }

                if (GameScreens.isFaceUp(tiles[k])) {
                    boolean hover = false;

                    if (k == highlightIndex) {
                        hover = true;
                    }

                    drawCard(g, tiles[k], x, y, hover, isLast);
                    y += step;

                } else {
                    // Face-down cards are drawn as slot frames by drawEmptySlot, not as card
                    // backs.
                    drawEmptySlot(g, x, y, isLast);

                    y += step / 3;
                }
            }
        } else {
            // The column is too long. Face-down cards are drawn first, and l ends at the first
            // face-up card.
            int l = 0;
            // width is the length of the grey line drawn across each collapsed marker: 26 px, or
            // 21 px for cardStyle 1.
            int width = 26;

            if (GameCanvas.cardStyle == 1) {
                width = 21;
            }
            while (GameScreens.isFaceUp(tiles[l]) == false) {
                drawEmptySlot(g, x, y, false);

                y += step / 3;
                l++;
            }
            // Mode 2 draws the first face-up card, then a half-step marker, then skips ahead. With
            // spareCount 0, total 20, l = 5 and maxVisible 6, it draws card 5, a marker at card 6,
            // sets n to 14, and then draws 15 to 19: six face-up cards in all.
            if (mode == 2) {
                int shown = 0;

                for (int n = l; n < total; n++) {
                    GameCanvas.hoverRow = n;

                    if (n == l + 1 && n < total - 1 && maxVisible + GameCanvas.spareCount < visible) {
                        GameCanvas.sprites[11].draw(g, GameCanvas.cardStyle, x, y, 0);

                        g.setColor(8882055); // 0x878787
                        g.drawLine(x + 1, y + 3, x + width, y + 3);

                        y += step >> 1;

                        // The loop's increment runs next, so drawing resumes at total - maxVisible
                        // - spareCount + 1.
                        n = total - maxVisible - GameCanvas.spareCount;

                        // The drop arrow is only drawn while no cards are held.
                        if (GameCanvas.cardsInHand == 0) {
                            drawDropArrow(GameCanvas.screenGraphics);
                        }

                    } else if (shown >= maxVisible - 1 && n != total - 1 && GameCanvas.spareCount > 0) {
                        GameCanvas.sprites[11].draw(g, GameCanvas.cardStyle, x, y, 0);

                        g.setColor(8882055); // 0x878787
                        g.drawLine(x + 1, y + 3, x + width, y + 3);

                        y += step >> 1;

                        n = total - 1 - 1;

                    } else {
                        boolean highlightCard = false;

                        if (n == highlightIndex) {
                            highlightCard = true;
                        }

                        boolean isLastCard = false;

                        if (n == total - 1) {
                            isLastCard = true;
                        }

                        drawCard(g, tiles[n], x, y, highlightCard, isLastCard);

                        y += step;

                        shown++;

                        if (n == total - 1 && GameCanvas.cardsInHand == 0) {
                            // y has already advanced by step, so dividerY lies 43 px below the top
                            // of the last card. The arrow x is 20 + 30 * activeRow, for example 80
                            // for activeRow 2.
                            GameCanvas.dividerY = y + 43 - step;
                            Graphics arrowGraphics = GameCanvas.screenGraphics;
                            int dstX = 15 + GameCanvas.activeRow * 30 + 5;
                            int dstY = GameCanvas.dividerY + 3;

                            GameCanvas.setColor(arrowGraphics, -1876949772);

                            // The offset cycles 0, 1, 2, 3 and changes every 4 units of
                            // elapsedTime. This triangle's tip points down and moves down by that
                            // offset.
                            int addY = (int) ((GameCanvas.elapsedTime >> 2) % 4L);

                            arrowGraphics.fillTriangle(dstX, dstY + addY, dstX + 9, dstY + 7 + addY, dstX + 18, dstY + addY);
                        }
                    }

                }

            } else {
                for (int n = l; n < total; n++) {
                    // Mode 0 uses the same marker rule as mode 2 without spareCount. In the
                    // example above it draws card 5, a marker, then cards 15 to 19.
                    if (mode == 0 && n == l + 1 && n < total - 1) {
                        GameCanvas.sprites[11].draw(g, GameCanvas.cardStyle, x, y, 0);
                        g.setColor(8882055); // 0x878787
                        g.drawLine(x + 1, y + 3, x + width, y + 3);
                        y += step >> 1;
                        n = total - maxVisible;

                        // In mode 0 the arrow needs currentMode 27, an empty hand and at least 2 *
                        // maxVisible - 2 face-up cards. For example, maxVisible 6 needs 10 face-up
                        // cards.
                        if (GameCanvas.currentMode == 27 && visible >= (maxVisible << 1) - 2 && GameCanvas.cardsInHand == 0) {
                            drawDropArrow(GameCanvas.screenGraphics);
                        }

                    } else if (mode == 1 && n == l + maxVisible - 1 && n != total - 1) {
                        GameCanvas.sprites[11].draw(g, GameCanvas.cardStyle, x, y, 0);

                        g.setColor(8882055);
                        g.drawLine(x + 1, y + 3, x + width, y + 3);

                        y += step >> 1;

                        n = total - 1 - 1;

                    } else {
                        boolean highlight = false;
                        if (n == highlightIndex) {
                            highlight = true;
                        }

                        // Cards here are drawn unclipped, with isLast true, and each later card is
                        // drawn over the one before it.
                        drawCard(g, tiles[n], x, y, highlight, true);
                        y += step;
                    }
                }

            }
        }
    }

    /**
     * Frame chosen by cardStyle and by isLast: 10/11 for cardStyle 0 and 12/13 otherwise. The
     * lower frame of each pair is used when isLast is set.
     */
    public static void drawEmptySlot(Graphics g, int x, int y, boolean isLast) {
        int k;
        if (GameCanvas.cardStyle == 0) {
            if (isLast) {
                k = 10;
            } else {
                k = 11;
            }
        } else if (isLast) {
            k = 12;
        } else {
            k = 13;
        }

        GameCanvas.sprites[12].draw(g, k, x, y, 0);

        if (GameCanvas.tutorialActive && GameCanvas.hintShown == false
                && ((GameCanvas.hoverRow == GameCanvas.toRow && GameCanvas.currentIndex == GameCanvas.toCol)
                || (GameCanvas.hoverRow == GameCanvas.markRow && GameCanvas.currentIndex == GameCanvas.markCol))) {
            // Highlight frame 5 for cardStyle 0 and -2 for cardStyle 1, since the step is -7 per
            // piece set.
            int j = 5 + GameCanvas.cardStyle * -7;
            GameCanvas.sprites[18].draw(g, j, x, y, 0);
        }
    }

    public static void drawSlotCounter(Graphics g, int x, int y, int textAlignment) {
        // Frame 10 for cardStyle 0 and 12 for cardStyle 1. Alignment -1 draws the frame without
        // the stockCount text.
        int index = GameCanvas.cardStyle * 2 + 10;
        if (textAlignment != -1) {
            int textVar = 0;
            int anchorVar = 0;
            int textOffsetY = 0;

            // Alignment 1 draws the text 2 px left of x, half the frame height lower, with anchor
            // 10. Any other value except -1 draws it at (x, y) with anchor 0.
            switch (textAlignment) {
                case 1:
                    textVar = -2;
                    textOffsetY = GameCanvas.sprites[12].getFrameHeight(index) >> 1;
                    anchorVar = 10;
                    break;

                default:
                    break;
            }

            // The count text is drawn before the frame, so the frame is painted over the text
            // wherever they overlap.
            final String valStr = "" + GameCanvas.stockCount;
            GameCanvas.sprites[22].drawText(g, valStr, x + textVar, y + textOffsetY, anchorVar);
        }

        GameCanvas.sprites[12].draw(g, index, x, y, 0);
    }

    public static void drawSlotHighlight(Graphics g, int x, int y) {
        GameCanvas.sprites[18].draw(g, 4, 20, 50, 0);
    }

    /**
     * Draws the bouncing arrow at a fixed y of 106 above the active column, at x = 20 + 30 *
     * activeRow. Its tip points up, and it rises by the 0-3 px offset, the opposite way from the
     * arrow in drawCardStack.
     */
    private static void drawDropArrow(Graphics g) {
        int x = 15 + GameCanvas.activeRow * 30 + 5;
        int y = 106;
        GameCanvas.setColor(g, -1876949772);

        int addY = (int) ((GameCanvas.elapsedTime >> 2) % 4L);

        g.fillTriangle(x, y - addY, x + 9, y - 7 - addY, x + 18, y - addY);
    }

    /**
     * Moves one card into dragStack[cardsInHand], taking it from the source that gameState names:
     * 0 for the board cell under the cursor, 3 for the top of the waste, 4 for reserve cell
     * reserveIndex, and 1 for the top of activeFoundation. An undo snapshot is saved first. For
     * any other state nothing moves, and the action is recorded with -1.
     */
    public static void pickUpCard() {
        try {
            byte removedTile = -1;
            GameCanvas.saveUndo(1, true);
            if (GameCanvas.gameState == 0) {
                removedTile = GameCanvas.dragStack[GameCanvas.cardsInHand] = GameCanvas.boardCells[GameCanvas.activeRow][GameCanvas.activeCol];
                GameCanvas.boardCells[GameCanvas.activeRow][GameCanvas.activeCol] = 0;
                // After a board pick-up the cursor moves down one cell in the column, so the next
                // pick takes the card beneath. At cell 0 it stays put.
                if (GameCanvas.activeCol > 0) {
                    GameCanvas.activeCol--;
                }
                GameCanvas.cardsInHand++;
            } else if (GameCanvas.gameState == 3) {
                removedTile = GameCanvas.dragStack[GameCanvas.cardsInHand] = GameCanvas.wastePile[GameCanvas.wasteCount - 1];
                GameCanvas.cardsInHand++;
                GameCanvas.wastePile[GameCanvas.wasteCount - 1] = 0;
                GameCanvas.wasteCount--;
            } else if (GameCanvas.gameState == 4) {
                removedTile = GameCanvas.dragStack[GameCanvas.cardsInHand] = GameCanvas.cellData[GameCanvas.reserveIndex];
                GameCanvas.cardsInHand++;
                GameCanvas.cellData[GameCanvas.reserveIndex] = 0;
            } else if (GameCanvas.gameState == 1) {

                // The top card sits at countCards - 1. On an empty foundation the index is -1, and
                // the exception is caught below after saveUndo, with cardsInHand unchanged.
                removedTile = GameCanvas.dragStack[GameCanvas.cardsInHand] = GameCanvas.foundationPiles[GameCanvas.activeFoundation][(countCards(GameCanvas.foundationPiles[GameCanvas.activeFoundation])) - 1];

                GameCanvas.cardsInHand++;

                GameCanvas.foundationPiles[GameCanvas.activeFoundation][(countCards(GameCanvas.foundationPiles[GameCanvas.activeFoundation])) - 1] = 0;

                // progress drops by one for each card taken off a foundation, except while
                // isSolving. returnHeldCards adds it back one card at a time.
                if (!GameCanvas.isSolving) {
                    GameCanvas.progress--;
                }
            }

            GameScreens.recordAction(2, removedTile, -1);
        } catch (final Throwable t) {
        }
    }

    /**
     * Places one held card on the board column activeRow. If the cursor cell already holds a card,
     * the card goes in the next cell. With animate false the last held card is placed. With
     * animate true the first one is placed and the rest shift down. For example, a hand of A, B, C
     * gives C, or gives A and leaves B, C. With an empty hand only recordAction runs, with 0.
     */
    public static void dropHeldCard(final boolean animate, final boolean save) {
        if (save) {
            GameCanvas.saveUndo(2, true);
        }

        byte dropTile = 0;
        if (GameCanvas.cardsInHand > 0) {
            if (GameScreens.isCard(GameCanvas.boardCells[GameCanvas.activeRow][GameCanvas.activeCol])) {
                GameCanvas.activeCol++;
            }
            GameCanvas.cardsInHand--;
            // When the last card leaves the hand, dragSource is cleared and the cursor animation
            // goes back to idle through setAnimState(-1).
            if (GameCanvas.cardsInHand == 0) {
                GameCanvas.dragSource = -1;
                setAnimState(-1);
            }

            if (!animate) {
                dropTile = GameCanvas.boardCells[GameCanvas.activeRow][GameCanvas.activeCol] = GameCanvas.dragStack[GameCanvas.cardsInHand];
            } else {
                dropTile = GameCanvas.boardCells[GameCanvas.activeRow][GameCanvas.activeCol] = GameCanvas.dragStack[0];
                for (int i = 0; i < GameCanvas.cardsInHand; i++) {
                    GameCanvas.dragStack[i] = GameCanvas.dragStack[i + 1];
                }
            }

            // This clears the slot freed at the new top of the hand. In the shift path that slot
            // holds a duplicate of the last card.
            GameCanvas.dragStack[GameCanvas.cardsInHand] = 0;
            GameCanvas.moveCursorColumn(1, false);
        }

        GameScreens.recordAction(1, dropTile, -1);
    }

    /**
     * Puts all held cards back where gameState says they came from. Exceptions are swallowed in
     * the same way as in pickUpCard.
     */
    public static void returnHeldCards(final boolean animate) {
        // By source: state 0 drops every held card back on the board without a new undo snapshot
        // for each card, and state 1 returns every card to activeFoundation. States 3 and 4 return
        // only one card. instantMove is set only around the events it applies to.
        try {
            GameCanvas.saveUndo(2, true);
            if (GameCanvas.gameState == 0) {
                if (GameCanvas.dragSource == GameCanvas.activeRow) {
                    GameCanvas.instantMove = true;
                }
                while (GameCanvas.cardsInHand > 0) {
                    dropHeldCard(animate, false);
                }
                GameCanvas.instantMove = false;
            } else if (GameCanvas.gameState == 3) {

                // The waste gets back the last held card and wasteCount rises by one.
                GameCanvas.wastePile[GameCanvas.wasteCount++] = GameCanvas.dragStack[--GameCanvas.cardsInHand];
                // A dragSource of -2 or less makes the return instant. instantMove is cleared again
                // right after each event so it never leaks into later moves.
                GameCanvas.instantMove = GameCanvas.dragSource <= -2;
                GameScreens.recordAction(1, -1, -1);
                GameCanvas.instantMove = false;
            } else if (GameCanvas.gameState == 1) {

                // clearSlot(1) runs before any card is put back on the foundation.
                GameScreens.clearSlot(1);

                while (GameCanvas.cardsInHand > 0) {
                    GameCanvas.progress++;
                    GameCanvas.cardsInHand--;
                    // Cards are popped from the end of the hand, which restores the pile's order.
                    // Picking Y and then X off a pile ending X, Y gives a hand of Y, X. X is
                    // popped first and Y goes back on top.
                    GameCanvas.foundationPiles[GameCanvas.activeFoundation][(countCards(GameCanvas.foundationPiles[GameCanvas.activeFoundation]))] = GameCanvas.dragStack[GameCanvas.cardsInHand];
                    GameCanvas.dragStack[GameCanvas.cardsInHand] = 0;
                    GameCanvas.instantMove = GameCanvas.dragSource <= -2;
                    GameScreens.recordAction(1, GameCanvas.foundationPiles[GameCanvas.activeFoundation][(countCards(GameCanvas.foundationPiles[GameCanvas.activeFoundation])) - 1], GameCanvas.activeFoundation);
                    GameCanvas.instantMove = false;
                }
            } else if (GameCanvas.gameState == 4) {

                GameCanvas.cardsInHand--;
                GameCanvas.cellData[GameCanvas.reserveIndex] = GameCanvas.dragStack[GameCanvas.cardsInHand];
                GameCanvas.dragStack[GameCanvas.cardsInHand] = 0;
                GameCanvas.instantMove = GameCanvas.dragSource <= -2;
                GameScreens.recordAction(1, -1, GameCanvas.reserveIndex);
                GameCanvas.instantMove = false;
            }
            GameCanvas.dragSource = -1;
        } catch (final Throwable t) {
        }
    }

    /**
     * Compares value with the board cell under the cursor by rank index only. Suit is ignored. It
     * matches when the two differ by exactly 1 in either direction, or when one is 12 and the
     * other 0. For example, 5 matches 4 or 6, and 12 matches 0.
     */
    public static boolean isCardCompatible(final int value) {
        final byte destValue = GameCanvas.boardCells[GameCanvas.activeRow][GameCanvas.activeCol];
        final int destRank = (destValue & 0x7F) >> 3;
        final int srcRank = (value & 0x7F) >> 3;
        if (GameCanvas.absValue(destRank - srcRank) != 1 && !(destRank == 12 && srcRank == 0) && !(srcRank == 12 && destRank == 0)) {
            return false;
        }
        return true;
    }

    /**
     * True when src is one rank index above dst, with the suit field also equal when checkSuit is
     * set. Index 0 placed on 12 counts as one above. 12 on 11 is refused, so a run going down ends
     * ..., 1, 0, 12.
     */
    public static boolean canPlaceOn(final int dst, final int src, final boolean checkSuit) {
        // When src is empty, anything goes
        if (src == 0) {
            return true;
        }

        // A face-down src is refused before any rank test.
        if (!GameScreens.isFaceUp(src)) {
            return false;
        }
        // Rank index 12 never goes on rank index 11
        if ((src & 0x7F) >> 3 == 12 && (dst & 0x7F) >> 3 == 11) {
            return false;
        }
        if (((src & 0x7F) >> 3) - ((dst & 0x7F) >> 3) == 1) {
            if (checkSuit && (src & 0x6) >> 1 != (dst & 0x6) >> 1) {
                return false;
            }
            return true;
        }
        if ((src & 0x7F) >> 3 == 0 && (dst & 0x7F) >> 3 == 12) {
            if (checkSuit && (src & 0x6) >> 1 != (dst & 0x6) >> 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Ticks the cursor sprite and draws any held cards next to it. While the cursor is not
     * running, its speed is set to 60 in fastMode and 20 otherwise, before the next animation
     * starts.
     */
    public static void drawCursor(final Graphics g) {
        GameCanvas.graphics = g;
        if (!GameCanvas.cursor.isRunning()) {
            GameCanvas.cursor.setSpeed(GameCanvas.fastMode ? 60 : 20);
        }
        // redrawDone makes this post-animation step run once for each animState change that
        // setAnimState makes.
        if (!GameCanvas.redrawDone && GameCanvas.animState != -1 && GameCanvas.cursor.isRunning()) {
            GameCanvas.redrawDone = true;
            // For animState 5, on levels 22, 23, 25, 26 and 32 and while moveScriptActive is clear,
            // the cursor returns to idle as soon as the animation finishes.
            if (!GameCanvas.moveScriptActive && GameCanvas.animState == 5 && (GameCanvas.currentGame == 25 || GameCanvas.currentGame == 22 || GameCanvas.currentGame == 32 || GameCanvas.currentGame == 23 || GameCanvas.currentGame == 26)) {
                setAnimState(-1);
            }
        }
        // Held cards are drawn at an offset from the cursor: (2, 12), or (7, 11) for cardStyle 1.
        // More than one held card adds back frame 2 + cardStyle under the shown card.
        if (GameCanvas.dragStack != null && GameCanvas.cardsInHand >= 1) {
            int xoffset = 2;
            int yoffset = 12;
            if (GameCanvas.cardStyle == 1) {
                xoffset = 7;
                yoffset = 11;
            }

            int x = GameCanvas.cursor.x + xoffset;
            int y = GameCanvas.cursor.y + yoffset;

            if (GameCanvas.currentMode == 26 && GameCanvas.animState == 8) {
                // In mode 26 with animState 8, x moves right by the width that cursor.offset()
                // adds to the current label's text, and y is set to cursor.y + 5.
                x += GameCanvas.cursor.font.textWidth(GameCanvas.cursor.font.labels[GameCanvas.cursor.index()] + GameCanvas.cursor.offset()) - GameCanvas.cursor.font.textWidth(GameCanvas.cursor.font.labels[GameCanvas.cursor.index()]);
                y = GameCanvas.cursor.y + 5;
            }

            if (GameCanvas.cardsInHand > 1) {
                GameCanvas.sprites[11].draw(g, 2 + GameCanvas.cardStyle, x, y, 0);
            }
            int index = GameCanvas.cardsInHand - 1;

            // The shown card is the last one held, except in game 28, where the first held card is
            // shown.
            if (GameCanvas.currentGame == 28) {
                index = 0;
            }

            drawCard(g, GameCanvas.dragStack[index], x, y, false, true);
        }
        GameCanvas.cursor.tick();
    }

    /**
     * Finds where the last card of column activeRow is drawn, using the same spacing as
     * drawCardStack. Face-down cards add dy / 3, and face-up cards add dy up to visibleCards. Then
     * one step is taken back. For example, dy 15 with 2 face-down and 3 face-up cards gives startY
     * + 55 - 15 = startY + 40. An empty column leaves startY unchanged.
     */
    public static void computeCardPosition(final int startX, final int startY, final int dx,
            final int dy, final int visibleCards) {
        GameCanvas.startX = startX + GameCanvas.activeRow * dx;
        GameCanvas.startY = startY;
        int total = 0;
        int visible = 0;
        for (int j = 0; j < GameCanvas.boardCells[GameCanvas.activeRow].length; j++) {
            if (!GameScreens.isCard(GameCanvas.boardCells[GameCanvas.activeRow][j])) {
                break;
            }
            if (!GameScreens.isFaceUp(GameCanvas.boardCells[GameCanvas.activeRow][j])) {
                GameCanvas.startY += dy / 3;
            } else {
                visible++;
                if (visible <= visibleCards) {
                    GameCanvas.startY += dy;
                }
            }
            total++;
        }
        if (total > 0) {
            if (visible <= visibleCards) {
                GameCanvas.startY -= dy;
            } else {
                // When the face-up cards overflow, only half a step is taken back instead of a
                // full one.
                GameCanvas.startY -= dy >> 1;
            }
        }
    }

    /**
     * Acts only when the state changes. Each state starts a cursor animation, and most also mark
     * an 80 by 70 box around the cursor as dirty through boxX, boxY and hudDirty. State -1 marks
     * the box only in modes 20, 24, 26 and 27, and in mode 21 when gameState is 2.
     */
    public static void setAnimState(int state) {
        if (GameCanvas.animState != state) {
            GameCanvas.animState = state;
            switch (GameCanvas.animState) {
                case -1: {
                    GameCanvas.cursor.setAnim(0, -1);
                    if (GameCanvas.currentMode == 24 || GameCanvas.currentMode == 26 || GameCanvas.currentMode == 27 || GameCanvas.currentMode == 20 || (GameCanvas.currentMode == 21 && GameCanvas.gameState == 2)) {
                        GameCanvas.boxX = GameCanvas.cursor.x - 15;
                        GameCanvas.boxY = GameCanvas.cursor.y - 30;
                        GameCanvas.boxWidth = 80;
                        GameCanvas.boxHeight = 70;
                        GameCanvas.hudDirty = 2;
                    }
                    GameCanvas.redrawDone = true;
                    return;
                }
                case 1: {
                    // State 1 saves undo snapshot 4 before anything changes and records action 7
                    // after the box is set.
                    GameCanvas.saveUndo(4, false);
                    int mid = 5;
                    // The animation is picked from the suit field of pendingCard: suit 2 or 3
                    // gives animation 17, and suit 0 or 1 gives 5. States 7 and 9 below make the
                    // same choice between 18 and 6 from the waste top card, and fall back to 6
                    // when the waste is empty.
                    if ((((GameCanvas.pendingCard & 0x6) >> 1 == 2) || ((GameCanvas.pendingCard & 0x6) >> 1 == 3))) {
                        mid = 17;
                    }
                    GameCanvas.cursor.setAnim(mid, 1);
                    GameCanvas.boxX = GameCanvas.cursor.x - 15;
                    GameCanvas.boxY = GameCanvas.cursor.y - 20;
                    GameCanvas.boxWidth = 80;
                    GameCanvas.boxHeight = 70;
                    GameCanvas.hudDirty = 4;
                    GameScreens.recordAction(7, -1, -1);
                    break;
                }
                case 2: {
                    GameCanvas.cursor.setAnim(4, 1);
                    GameCanvas.boxX = GameCanvas.cursor.x - 15;
                    GameCanvas.boxY = GameCanvas.cursor.y - 20;
                    GameCanvas.boxWidth = 80;
                    GameCanvas.boxHeight = 70;
                    GameCanvas.hudDirty = 4;
                    break;
                }
                case 3: {
                    GameCanvas.cursor.setAnim(1, 1);
                    // State 3 copies gameState into cardCount.
                    GameCanvas.cardCount = GameCanvas.gameState;
                    break;
                }
                case 4: {
                    // State 4 plays music 6 only when gameState is 1, then calls prepareScreen.
                    if (GameCanvas.gameState == 1) {
                        GameCanvas.playMusic(6);
                    }
                    GameCanvas.cursor.setAnim(2, 1);
                    GameCanvas.prepareScreen();
                    GameCanvas.hudDirty = 4;
                    break;
                }
                case 5:
                case 6: {
                    GameCanvas.cursor.setAnim(3, 1);
                    if (GameCanvas.currentMode == 24 || GameCanvas.currentMode == 26 || GameCanvas.currentMode == 20 || GameCanvas.currentMode == 27) {
                        GameCanvas.boxX = GameCanvas.cursor.x - 45;
                        GameCanvas.boxY = GameCanvas.cursor.y - 20;
                        GameCanvas.boxWidth = 80;
                        GameCanvas.boxHeight = 70;
                        GameCanvas.hudDirty = 2;
                    }
                    break;
                }
                case 7:
                case 9: {
                    int mid = 6;
                    if (GameCanvas.wasteCount > 0 && ((((GameCanvas.wastePile[GameCanvas.wasteCount - 1] & 0x6) >> 1 == 2) || ((GameCanvas.wastePile[GameCanvas.wasteCount - 1] & 0x6) >> 1 == 3)))) {
                        mid = 18;
                    }

                    GameCanvas.cursor.setAnim(mid, 1);
                    GameCanvas.boxX = GameCanvas.cursor.x - 15;
                    GameCanvas.boxY = GameCanvas.cursor.y - 20;
                    GameCanvas.boxWidth = 80;
                    GameCanvas.boxHeight = 70;
                    GameCanvas.hudDirty = 4;
                    break;
                }
                case 8: {
                    GameCanvas.cursor.setAnim(7, 1);
                    GameCanvas.boxX = GameCanvas.cursor.x - 15;
                    GameCanvas.boxY = GameCanvas.cursor.y - 20;
                    GameCanvas.boxWidth = 80;
                    GameCanvas.boxHeight = 70;
                    GameCanvas.hudDirty = 4;
                    break;
                }
            }
            // Clearing redrawDone lets drawCursor react once the new animation finishes. The -1
            // case returns early and keeps redrawDone set.
            GameCanvas.redrawDone = false;
        }

    }

    /**
     * Handles the eight rows of the main menu, which wrap at both ends. Row 3 is skipped in both
     * directions when hasFeature() is false. For example, moving up from row 4 lands on 2, and up
     * from 0 lands on 7. layoutMenu runs only after the cursor moves.
     */
    public static void updateMainMenu() {
        boolean changed = false;
        // Handle input
        if (GameCanvas.isKeyRepeated(1) == true) {
            --GameCanvas.menuCursor;
            if (GameCanvas.menuCursor == 3 && PlatformSupport.hasFeature() == false) {
                GameCanvas.menuCursor--;
            }
            if (GameCanvas.menuCursor < 0) {
                GameCanvas.menuCursor = 7;
            }
            changed = true;

        } else if (GameCanvas.isKeyRepeated(2) == true) {
            if (++GameCanvas.menuCursor == 3 && PlatformSupport.hasFeature() == false) {
                GameCanvas.menuCursor++;
            }
            if (GameCanvas.menuCursor > 7) {
                GameCanvas.menuCursor = 0;
            }
            changed = true;
        }

        if (changed) {
            layoutMenu();
        }

        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18)) {
            int next = 7;
            // tutorialActive is cleared on every confirm, including the rows that return early.
            GameCanvas.tutorialActive = false;

            switch (GameCanvas.menuCursor) {
                case 0: {
                    GameCanvas.pendingMode = 3;
                    GameCanvas.playerType = 1;
                    break;
                }
                case 1: {
                    GameCanvas.playerType = 0;
                    GameCanvas.stakeTier = 0;
                    next = 1;
                    break;
                }
                case 2: {
                    GameCanvas.playerType = 0;
                    GameCanvas.advanceScene(100);
                    return;
                }
                case 3: {
                    // Without the feature, row 3 keeps next at 7 and goes on to setNextMode(7,
                    // ...).
                    if (PlatformSupport.hasFeature() == true) {
                        GameCanvas.stopSounds();
                        next = 14;
                    }
                    break;
                }
                case 4: {
                    GameCanvas.setNextMode(110, false, true);
                    return;
                }
                case 5: {
                    GameCanvas.playerType = 2;
                    next = 12;
                    GameCanvas.dialogMode = 0;
                    break;
                }
                case 6: {
                    next = 19;
                    break;
                }
                case 7: {
                    GameScreens.openDialog(17);
                    return;
                }
            }
            // Rows 0, 1, 3, 5 and 6 reach this call. Rows 2, 4 and 7 have already left the screen
            // by another route.
            GameCanvas.setNextMode(next, true, true);
        }
    }

    /**
     * For each of the eight rows it updates palette element 6 + i and flag element 15 + i in
     * menuFrame. The selected row gets palette 0 and the others 1. Row 3 keeps its loaded palette
     * when hasFeature() is true. Only the selected row's flag element is visible.
     */
    public static void layoutMenu() 
    {
        // absValue(0) is 0, so score is 0 and menuRowShift stays 0 here.
        final int score = GameCanvas.absValue(0);
        GameCanvas.menuRowShift = 0;
        if (score > 200) {
            GameCanvas.menuRowShift = 6;
        } else if (score > 400) {
            GameCanvas.menuRowShift = 8;
        } else if (score > 600) {
            GameCanvas.menuRowShift = 20;
        }

        for (int i = 0; i < 8; i++) 
        {
            // Palette
            GameCanvas.loadElement(GameCanvas.menuFrame, 6 + i);
            if (i != 3 && PlatformSupport.hasFeature()) {
                GameCanvas.paletteIndex = (i == GameCanvas.menuCursor ? 0 : 1);
            }
            if (!PlatformSupport.hasFeature()) 
            {
                GameCanvas.paletteIndex = (i == GameCanvas.menuCursor ? 0 : 1);
            }

            final int width = GameCanvas.fontWidth() >> 1;
            if (i != GameCanvas.menuCursor) 
            {
                // Rows other than the selected one are pushed right by menuRowShift.
                GameCanvas.offsetX += GameCanvas.menuRowShift;
            } 
            else 
            {
                // The selected row moves toward x = 120 by at most 8 px per call, and snaps once
                // it is within 5 px. For example, 100 goes to 108, then 116, then 120.
                if (GameCanvas.absValue(GameCanvas.offsetX - 120) < 5) 
                {
                    GameCanvas.offsetX = 120;
                } 
                else if (GameCanvas.offsetX < 120) 
                {
                    GameCanvas.offsetX += 8;
                } 
                else if (GameCanvas.offsetX > 120) 
                {
                    GameCanvas.offsetX -= 8;
                }
            }
            // offsetX is kept between half the font width and 240 minus that, so the row stays on
            // the 240 px wide area.
            if (GameCanvas.offsetX < width) 
            {
                GameCanvas.offsetX = width;
            }
            if (GameCanvas.offsetX > 240 - width) 
            {
                GameCanvas.offsetX = 240 - width;
            }
            GameCanvas.storeElement(GameCanvas.menuFrame, 6 + i);

            // Flag
            GameCanvas.loadElement(GameCanvas.menuFrame, 15 + i);
            GameCanvas.elementVisible = (i == GameCanvas.menuCursor);
            GameCanvas.storeElement(GameCanvas.menuFrame, 15 + i);
        }
    }

    /**
     * With an empty hand it starts move script {2, 7}. With exactly one held card it starts script
     * {3, 1} only when that card can go on its foundation. With more than one held card nothing
     * happens.
     */
    public static void startFoundationAutoPlay() {
        int index = -1;
        if (GameCanvas.cardsInHand == 0) {
            GameCanvas.moveScriptStep = 0;
            GameCanvas.moveScriptActive = true;
            GameCanvas.moveInfo = new int[2];
            GameCanvas.moveInfo[0] = 2;
            GameCanvas.moveInfo[1] = 7;
            return;
        }
        if (GameCanvas.cardsInHand == 1) {
            byte heldCard = 0;
            // -1 stands for an empty foundation. Its rank field reads as 15, so only the first
            // test below can match it, and that test needs rank index 12.
            byte foundationTop = -1;
            if (GameCanvas.gameState == 0) {
                heldCard = GameCanvas.dragStack[GameCanvas.cardsInHand - 1];
            } else if (GameCanvas.gameState == 3) {
                heldCard = GameCanvas.dragStack[GameCanvas.cardsInHand - 1];
            } else if (GameCanvas.gameState == 4) {
                heldCard = GameCanvas.dragStack[GameCanvas.cardsInHand - 1];
            }
            // The foundation is chosen by the card's suit field, so the suit always matches and
            // only the rank is tested. For example, a top of rank index 4 accepts 5, and a top of
            // 12 accepts 0.
            index = (heldCard & 0x6) >> 1;
            if (countCards(GameCanvas.foundationPiles[index]) > 0) {
                foundationTop = GameCanvas.foundationPiles[index][countCards(GameCanvas.foundationPiles[index]) - 1];
            }
            if ((foundationTop == -1 && (heldCard & 0x7F) >> 3 == 12) || ((foundationTop & 0x7F) >> 3 == 12 && (heldCard & 0x7F) >> 3 == 0) || ((heldCard & 0x7F) >> 3) - ((foundationTop & 0x7F) >> 3) == 1) {
                GameCanvas.moveScriptStep = 0;
                GameCanvas.moveScriptActive = true;
                GameCanvas.moveInfo = new int[2];
                GameCanvas.moveInfo[0] = 3;
                GameCanvas.moveInfo[1] = 1;
            }
        }
    }

    /**
     * Codes 0-3 move the cursor one cell along a column or row and wrap to the far end. Codes 4-7
     * move diagonally and, at an edge, wrap along the anti-diagonal. For example, with 7 rows and
     * the cursor at row 0, col 3, code 4 gives col 2, row -1, then row 7 - 2 - 2 = 3 and col 6.
     */
    public static void moveGridCursor(int code) {
        switch (code) {
            case 0: {
                if (--GameCanvas.activeCol < 0) {
                    GameCanvas.activeCol = GameCanvas.boardCells[0].length - 1;
                    break;
                }
                break;
            }
            case 1: {
                if (++GameCanvas.activeCol > GameCanvas.boardCells[0].length - 1) {
                    GameCanvas.activeCol = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (--GameCanvas.activeRow < 0) {
                    GameCanvas.activeRow = GameCanvas.boardCells.length - 1;
                    break;
                }
                break;
            }
            case 3: {
                if (++GameCanvas.activeRow > GameCanvas.boardCells.length - 1) {
                    GameCanvas.activeRow = 0;
                    break;
                }
                break;
            }
            case 4: {
                --GameCanvas.activeCol;
                if (--GameCanvas.activeRow < 0) {
                    GameCanvas.activeRow = GameCanvas.boardCells.length - GameCanvas.activeCol - 2;
                    GameCanvas.activeCol = GameCanvas.boardCells.length - 1;
                }
                if (GameCanvas.activeCol < 0) {
                    GameCanvas.activeCol = GameCanvas.boardCells.length - GameCanvas.activeRow - 2;
                    GameCanvas.activeRow = GameCanvas.boardCells.length - 1;
                    break;
                }
                break;
            }
            case 5: {
                --GameCanvas.activeCol;
                ++GameCanvas.activeRow;
                if (GameCanvas.activeCol < 0) {
                    GameCanvas.activeCol = GameCanvas.activeRow - 1;
                    GameCanvas.activeRow = 0;
                }
                if (GameCanvas.activeRow > GameCanvas.boardCells.length - 1) {
                    GameCanvas.activeRow = GameCanvas.activeCol + 1;
                    GameCanvas.activeCol = GameCanvas.boardCells[0].length - 1;
                    break;
                }
                break;
            }
            case 6: {
                --GameCanvas.activeRow;
                if (++GameCanvas.activeCol > GameCanvas.boardCells[0].length - 1) {
                    GameCanvas.activeCol = GameCanvas.activeRow + 1;
                    GameCanvas.activeRow = GameCanvas.boardCells.length - 1;
                }
                if (GameCanvas.activeRow < 0) {
                    GameCanvas.activeRow = GameCanvas.activeCol - 1;
                    GameCanvas.activeCol = 0;
                    break;
                }
                break;
            }
            case 7: {
                ++GameCanvas.activeRow;
                if (++GameCanvas.activeCol > GameCanvas.boardCells[0].length - 1) {
                    GameCanvas.activeCol = GameCanvas.boardCells.length - GameCanvas.activeRow;
                    GameCanvas.activeRow = 0;
                }
                if (GameCanvas.activeRow > GameCanvas.boardCells.length - 1) {
                    GameCanvas.activeRow = GameCanvas.boardCells.length - GameCanvas.activeCol;
                    GameCanvas.activeCol = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Counts the cards from the start until the first byte that is not a card. It returns the
     * array length when every byte is a card.
     */
    public static int countCards(byte cards[]) {
        int count = 0;
        for (int i = 0; i < cards.length; i++) {
            if (!GameScreens.isCard(cards[i])) {
                return count;
            }
            count++;
        }
        return count;
    }

    /**
     * Gives the same count as countCards.
     */
    public static int countCardsInPile(byte cards[]) {
        int count = 0;
        for (int i = 0; i < cards.length; i++) {
            if (!GameScreens.isCard(cards[i])) {
                return count;
            }
            if (GameScreens.isCard(cards[i])) {
                count++;
            }
        }
        return count;
    }

    public static void drawColumns(Graphics g, int x, int y, int dx, boolean placeholderOnly) {
        // Both are set to -5 before drawing, so drawCard's tutorial test compares against -5 here
        // and not against an index left over from a column draw.
        GameCanvas.hoverRow = -5;
        GameCanvas.currentIndex = -5;
        for (int k = 0; k < GameCanvas.foundationPiles.length; k++) {
            boolean highlight = false;
            // A foundation is highlighted when a hint is shown and it is the hint's source (type 1
            // at hintRow) or its destination (type 1 at hintDstRow).
            if (GameCanvas.hintShown && ((GameCanvas.activeMoveSrc == 1 && GameCanvas.hintRow == k) || (GameCanvas.activeMoveDst == 1 && GameCanvas.hintDstRow == k))) {
                highlight = true;
            }
            // A non-empty foundation shows only its top card, at the fixed y of 50.
            if (GameScreens.isCard(GameCanvas.foundationPiles[k][0])) {
                drawCard(g, GameCanvas.foundationPiles[k][countCards(GameCanvas.foundationPiles[k]) - 1], x + k * dx, 50, highlight, true);
                continue;
            }
            int l = x + k * dx;
            // An empty foundation shows a placeholder frame 7 * cardStyle + suit, with suit taken
            // as k mod 4 for the first eight piles. For example, cardStyle 1 and k = 5 give frame
            // 8. With placeholderOnly, frame 5 + 7 * cardStyle is drawn instead, and that same
            // frame is laid over when highlighted.
            int suit = k < 4 ? k : k - 4;
            if (!placeholderOnly) {
                GameCanvas.sprites[18].draw(g, 0 + 7 * GameCanvas.cardStyle + suit, l, 50, 0);
            } else {
                GameCanvas.sprites[18].draw(g, 5 + 7 * GameCanvas.cardStyle, l, 50, 0);
            }
            if (highlight) {
                GameCanvas.sprites[18].draw(g, 5 + 7 * GameCanvas.cardStyle, l, 50, 0);
            }
        }

    }

    /**
     * Turns up at most one card per call: the last card of the first non-empty column, scanning
     * from column 0, whose last card is face down. Undo snapshot 3 is saved after turnedCardIndex
     * and deckIndex are set and before the face bit changes. It returns false when no column needs
     * turning.
     */
    public static boolean turnUpTopCard() {
        for (int j = 0; j < GameCanvas.boardCells.length; j++) {
            if (GameCanvas.boardCells[j][0] == 0) {
                continue;
            }
            int i = countCards(GameCanvas.boardCells[j]) - 1;
            if (!GameScreens.isFaceUp(GameCanvas.boardCells[j][i])) {
                GameCanvas.turnedCardIndex = i;
                GameCanvas.deckIndex = j;
                GameCanvas.saveUndo(3, false);
                GameCanvas.boardCells[j][i] = GameScreens.withFaceBit(GameCanvas.boardCells[j][i], true);
                return true;
            }
        }

        return false;
    }

    public static void recycleWaste() {
        GameCanvas.saveUndo(11, false);
        // Moves the whole waste pile back into the hand stack. The hand is filled from index
        // deckSize - wasteCount up to deckSize - 1, in the same order.
        int i = GameCanvas.deckSize - GameCanvas.wasteCount;
        // For example, deckSize 24 and wasteCount 10 put waste cards 0-9 into stock slots 14-23.
        // When stockCount was 0 before, the next card read at deckSize - stockCount is the former
        // waste card 0.
        for (int j = 0; j < GameCanvas.wasteCount; j++) {
            GameCanvas.stockCards[i + j] = GameCanvas.wastePile[j];
            GameCanvas.wastePile[j] = 0;
            GameCanvas.stockCount++;
        }

        // The action is recorded before wasteCount is cleared, so recordAction still sees the old
        // waste count.
        GameScreens.recordAction(6, -1, -1);
        GameCanvas.wasteCount = 0;
    }

    public static void checkFoundationsComplete() {
        for (int j = 0; j < 4; j++) {
            if (countCards(GameCanvas.foundationPiles[GameCanvas.activeFoundation]) == 0) {
                return;
            }
            // The rows indexed j are read, but the height is always taken from activeFoundation. All
            // four must have rank index 11 on top to set gameWon.
            byte top = GameCanvas.foundationPiles[j][countCards(GameCanvas.foundationPiles[GameCanvas.activeFoundation]) - 1];
            if ((top & 0x7F) >> 3 != 11) {
                return;
            }
        }

        GameCanvas.gameWon = true;
    }

    /**
     * Sets gameLost when findKlondikeMove reports no move. This method never clears gameLost.
     */
    public static void checkYukonStuck() {
        if (!GameScreens.findKlondikeMove()) {
            GameCanvas.gameLost = true;
            return;
        } else {
            return;
        }
    }

    public static void checkFreeCellStuck() {
        // A lack of moves counts as a loss only when every reserve cell is occupied. Any empty
        // cell in cellData ends the check.
        if (!GameScreens.findFreeCellMove()) {
            for (int i = 0; i < GameCanvas.cellData.length; i++) {
                if (GameCanvas.cellData[i] == 0) {
                    return;
                }
            }

            GameCanvas.gameLost = true;
            return;
        } else {
            return;
        }
    }

    public static void checkCanfieldWon() {
        // A win needs an empty stock, an empty waste, an empty first reserve cell and an empty
        // first cell in every board column.
        if (GameCanvas.stockCount != 0 || GameCanvas.wasteCount != 0 || GameCanvas.cellData[0] != 0) {
            return;
        }
        for (int j = 0; j < GameCanvas.boardCells.length; j++) {
            if (GameCanvas.boardCells[j][0] != 0) {
                return;
            }
        }

        GameCanvas.gameWon = true;
    }

    public static void collectCompleteRun() {
        for (int j = 0; j < GameCanvas.boardCells.length; j++) {
            int i;
            // A column qualifies when it has at least 13 cards and rank index 12 on top. The 12
            // pairs below must each pass canPlaceOn with suit, reading from top to bottom 12, 0,
            // 1, ..., 11. The first failing pair ends the whole scan, so later columns are not
            // examined.
            if ((i = countCards(GameCanvas.boardCells[j]) - 1) >= 12 && (GameCanvas.boardCells[j][i] & 0x7F) >> 3 == 12) {
                for (int k = 0; k < 12; k++) {
                    if (!canPlaceOn(GameCanvas.boardCells[j][i - k], GameCanvas.boardCells[j][i - 1 - k], true)) {
                        return;
                    }
                }

                // The move script gets moveInfo {2, j, 0, 3, 1} for the first column found, and
                // only one run is started per call.
                GameCanvas.moveScriptStep = 0;
                GameCanvas.moveScriptActive = true;
                GameCanvas.moveInfo = new int[5];
                GameCanvas.moveInfo[0] = 2;
                GameCanvas.moveInfo[1] = j;
                GameCanvas.moveInfo[2] = 0;
                GameCanvas.moveInfo[3] = 3;
                GameCanvas.moveInfo[4] = 1;
                return;
            }
        }

    }

    /**
     * Collects the cells that pass isPyramidCardFree as byte pairs. The first byte of each pair is the
     * inner index col and the second is row, which moveToFreeCard copies into activeRow and activeCol
     * in that order. It also records the nearest pair at or left of activeRow and at or right of
     * it, and the pairs with the extreme col values.
     */
    private static void buildMoveList(final boolean topOnly) {
        // Ties on the extremes go to the last cell found (<= and >=), while leftIndex and
        // rightIndex keep the first cell found at their col (strict < and >). With topOnly false
        // the cursor's own cell is left out. That test compares activeRow with col and activeCol
        // with row, matching the swapped order of the pairs. moveCells must hold two bytes for
        // every free cell.
        GameCanvas.moveCellsLength = 0;
        GameCanvas.leftIndex = -1;
        GameCanvas.rightIndex = -1;
        GameCanvas.minIndex = -1;
        GameCanvas.maxIndex = -1;
        int max = -10;
        int min = 100;
        int minx = 100;
        int maxx = -1;
        for (int row = 0; row < GameCanvas.boardCells.length; ++row) {
            for (int col = 0; col < GameCanvas.boardCells[row].length; ++col) {
                if ((topOnly || GameCanvas.activeRow != col || GameCanvas.activeCol != row) && isPyramidCardFree(col, row)) {
                    if (max < col && col <= GameCanvas.activeRow) {
                        GameCanvas.leftIndex = GameCanvas.moveCellsLength;
                        max = col;
                    }
                    if (min > col && col >= GameCanvas.activeRow) {
                        GameCanvas.rightIndex = GameCanvas.moveCellsLength;
                        min = col;
                    }
                    if (maxx <= col) {
                        maxx = col;
                        GameCanvas.maxIndex = GameCanvas.moveCellsLength;
                    }
                    if (minx >= col) {
                        minx = col;
                        GameCanvas.minIndex = GameCanvas.moveCellsLength;
                    }
                    GameCanvas.moveCells[GameCanvas.moveCellsLength++] = (byte) col;
                    GameCanvas.moveCells[GameCanvas.moveCellsLength++] = (byte) row;
                }
            }
        }
    }

    /**
     * Moves the cursor to another free cell. Mode 3 takes the nearest cell at or right of
     * activeRow and falls back to the leftmost (mode 9). Mode 2 takes the nearest cell at or left
     * of it and falls back to the rightmost (mode 10). Modes 9 and 10 go straight to the extremes.
     * When it returns false, the cursor does not move.
     */
    public static boolean moveToFreeCard(int mode) {
        boolean found = false;
        buildMoveList(false);
        if (mode == 3 || mode == 8) {
            if (GameCanvas.rightIndex != -1) {
                GameCanvas.activeRow = GameCanvas.moveCells[GameCanvas.rightIndex];
                GameCanvas.activeCol = GameCanvas.moveCells[GameCanvas.rightIndex + 1];
                found = true;
            } else {
                mode = 9;
            }
        } else if (mode == 2 || mode == 8) {
            if (GameCanvas.leftIndex != -1) {
                GameCanvas.activeRow = GameCanvas.moveCells[GameCanvas.leftIndex];
                GameCanvas.activeCol = GameCanvas.moveCells[GameCanvas.leftIndex + 1];
                found = true;
            } else {
                mode = 10;
            }
        }
        if (mode == 9 && GameCanvas.minIndex != -1) {
            GameCanvas.activeRow = GameCanvas.moveCells[GameCanvas.minIndex];
            GameCanvas.activeCol = GameCanvas.moveCells[GameCanvas.minIndex + 1];
            found = true;
        }
        if (mode == 10 && GameCanvas.maxIndex != -1) {
            GameCanvas.activeRow = GameCanvas.moveCells[GameCanvas.maxIndex];
            GameCanvas.activeCol = GameCanvas.moveCells[GameCanvas.maxIndex + 1];
            found = true;
        }
        return found;
    }

    /**
     * Turns the rank index into a count value: indices 0-11 give 2-13, index 12 gives 1, and any
     * other index gives 0. For example, index 9 gives 11, and indices 12 and 10 give 1 + 12 = 13,
     * which hasAnyMove accepts as a pair.
     */
    public static int faceValue(final int value) {
        int rank = 0;
        switch ((value & 0x7F) >> 3) {
            case 0: {
                rank = 2;
                break;
            }
            case 1: {
                rank = 3;
                break;
            }
            case 2: {
                rank = 4;
                break;
            }
            case 3: {
                rank = 5;
                break;
            }
            case 4: {
                rank = 6;
                break;
            }
            case 5: {
                rank = 7;
                break;
            }
            case 6: {
                rank = 8;
                break;
            }
            case 7: {
                rank = 9;
                break;
            }
            case 8: {
                rank = 10;
                break;
            }
            case 9: {
                rank = 11;
                break;
            }
            case 10: {
                rank = 12;
                break;
            }
            case 11: {
                rank = 13;
                break;
            }
            case 12: {
                rank = 1;
                break;
            }
        }
        return rank;
    }

    public static void checkPyramidStuck() {
        // Ends the game when the hand is empty, the waste is empty or redealCount is at least 2, and no
        // pair exists.
        if (GameCanvas.stockCount <= 0 && (GameCanvas.wasteCount <= 0 || GameCanvas.redealCount >= 2) && !hasAnyMove()) {
            // hasAnyMove is called only when the stock and waste tests pass, and as a side effect
            // it overwrites the hint fields and hintSearchStep.
            GameCanvas.gameLost = true;
        }
        return;
    }

    /**
     * Finds the next move as a hint and fills the hint fields. Candidates are numbered in a fixed
     * order by counter, and only a number above hintSearchStep is accepted. That number is then
     * stored, so repeated calls step through different hints. The source and destination codes are
     * 0 for the board, 2 for the stock and 3 for the waste.
     */
    public static boolean hasAnyMove() {
        GameCanvas.activeMoveSrc = -1;
        GameCanvas.activeMoveDst = -1;
        GameCanvas.hintRow = -1;
        GameCanvas.hintCol = -1;
        GameCanvas.hintDstRow = -1;
        GameCanvas.hintDstCol = -1;
        int counter = 0;
        buildMoveList(true);
        // With no free board cell it returns false at once, without trying the stock and waste
        // pair, and hintSearchStep is left as it was.
        if (GameCanvas.moveCellsLength == 0) {
            return false;
        }
        if (GameCanvas.stockCount > 0) {
            // The next stock card sits at deckSize - stockCount. For example, deckSize 24 and
            // stockCount 3 give index 21.
            byte handCard = GameCanvas.stockCards[GameCanvas.deckSize - GameCanvas.stockCount];
            final int val = (handCard & 0x7F) >> 3;
            // A card of rank index 11 (count value 13) is a move on its own, without a partner.
            if (++counter > GameCanvas.hintSearchStep && val == 11) {
                GameCanvas.activeMoveSrc = 2;
                GameCanvas.hintSearchStep = counter;
                return true;
            }
            if (counter > GameCanvas.hintSearchStep && GameCanvas.wasteCount > 0 && faceValue(handCard) + faceValue(GameCanvas.wastePile[GameCanvas.wasteCount - 1]) == 13) {
                GameCanvas.activeMoveSrc = 2;
                GameCanvas.activeMoveDst = 3;
                GameCanvas.hintSearchStep = counter;
                return true;
            }
            for (int i = 0; i <= GameCanvas.moveCellsLength - 1; i += 2) {
                ++counter;
                // moveCells holds col then row, so the board cell is read as boardCells[row][col],
                // and hintDstRow gets the col byte.
                if (counter > GameCanvas.hintSearchStep && faceValue(handCard) + faceValue(GameCanvas.boardCells[GameCanvas.moveCells[i + 1]][GameCanvas.moveCells[i]]) == 13) {
                    GameCanvas.activeMoveSrc = 2;
                    GameCanvas.activeMoveDst = 0;
                    GameCanvas.hintDstRow = GameCanvas.moveCells[i];
                    GameCanvas.hintDstCol = GameCanvas.moveCells[i + 1];
                    GameCanvas.hintSearchStep = counter;
                    return true;
                }
            }
        }
        if (GameCanvas.wasteCount > 0) {
            final byte wasteCard = GameCanvas.wastePile[GameCanvas.wasteCount - 1];
            final int val = (wasteCard & 0x7F) >> 3;
            if (++counter > GameCanvas.hintSearchStep && val == 11) {
                GameCanvas.activeMoveSrc = 3;
                GameCanvas.hintSearchStep = counter;
                return true;
            }
            for (int i = 0; i <= GameCanvas.moveCellsLength - 1; i += 2) {
                ++counter;
                if (counter > GameCanvas.hintSearchStep && faceValue(wasteCard) + faceValue(GameCanvas.boardCells[GameCanvas.moveCells[i + 1]][GameCanvas.moveCells[i]]) == 13) {
                    GameCanvas.activeMoveSrc = 3;
                    GameCanvas.activeMoveDst = 0;
                    GameCanvas.hintDstRow = GameCanvas.moveCells[i];
                    GameCanvas.hintDstCol = GameCanvas.moveCells[i + 1];
                    GameCanvas.hintSearchStep = counter;
                    return true;
                }
            }
        }
        for (int i = 0; i <= GameCanvas.moveCellsLength - 1; i += 2) {
            ++counter;
            if (counter > GameCanvas.hintSearchStep && (GameCanvas.boardCells[GameCanvas.moveCells[i + 1]][GameCanvas.moveCells[i]] & 0x7F) >> 3 == 11) {
                GameCanvas.activeMoveSrc = 0;
                GameCanvas.hintRow = GameCanvas.moveCells[i];
                GameCanvas.hintCol = GameCanvas.moveCells[i + 1];
                GameCanvas.hintSearchStep = counter;
                return true;
            }
        }
        // i stops two bytes before the end and j starts after i, so each pair of free cells is
        // tried once.
        for (int i = 0; i <= GameCanvas.moveCellsLength - 3; i += 2) {
            for (int j = i + 2; j <= GameCanvas.moveCellsLength - 1; j += 2) {
                ++counter;
                if (counter > GameCanvas.hintSearchStep && faceValue(GameCanvas.boardCells[GameCanvas.moveCells[i + 1]][GameCanvas.moveCells[i]]) + faceValue(GameCanvas.boardCells[GameCanvas.moveCells[j + 1]][GameCanvas.moveCells[j]]) == 13) {
                    GameCanvas.activeMoveSrc = 0;
                    GameCanvas.activeMoveDst = 0;
                    GameCanvas.hintRow = GameCanvas.moveCells[i];
                    GameCanvas.hintCol = GameCanvas.moveCells[i + 1];
                    GameCanvas.hintDstRow = GameCanvas.moveCells[j];
                    GameCanvas.hintDstCol = GameCanvas.moveCells[j + 1];
                    GameCanvas.hintSearchStep = counter;
                    return true;
                }
            }
        }
        // When no candidate lies past hintSearchStep, the count resets to 0 and the search runs
        // once more from the first candidate. That second pass cannot recurse, because it starts
        // at 0.
        if (GameCanvas.hintSearchStep > 0) {
            GameCanvas.hintSearchStep = 0;
            return hasAnyMove();
        }
        return false;
    }

    /**
     * Marks a fixed 210 by 167 box at (16, 40) as dirty, with hudDirty 2.
     */
    public static void redrawPyramidArea() {
        GameCanvas.boxX = 16;
        GameCanvas.boxY = 40;
        GameCanvas.boxWidth = 210;
        GameCanvas.boxHeight = 167;
        GameCanvas.hudDirty = 2;
    }

    public static void openPauseMenu() {
        // Picks the pause layout and item count: 7 items for playerType 0 or 1, and 6 items when
        // tutorialActive is set or playerType is 3.
        if (!GameCanvas.tutorialActive && GameCanvas.playerType != 3) {
            // With no tutorial and a playerType other than 0, 1 or 3, pauseFrame and
            // pauseItemCount keep the values they already had.
            switch (GameCanvas.playerType) {
                case 0: {
                    GameCanvas.pauseFrame = 45;
                    GameCanvas.pauseItemCount = 7;
                    break;
                }
                case 1: {
                    GameCanvas.pauseFrame = 15;
                    GameCanvas.pauseItemCount = 7;
                    break;
                }
            }
        } else {
            GameCanvas.pauseFrame = 46;
            GameCanvas.pauseItemCount = 6;
        }
        // Layout 105 is loaded before drawPauseItems, which writes into the elements of
        // pauseFrame.
        GameCanvas.loadLayout(105);
        // The cursorShown state is saved here and restored in closePauseMenu, so the two calls must
        // be paired.
        GameCanvas.pauseCursorShown = GameCanvas.cursorShown;
        GameCanvas.cursorShown = false;
        // The menu always opens on item 0, and sounds are stopped while it is shown.
        GameCanvas.pauseSelection = 0;
        GameCanvas.stopSounds();
        drawPauseItems();
    }

    /**
     * Redraws each item and highlights the one at pauseSelection.
     */
    private static void drawPauseItems() {
        // For each item, palette element 1 + i and flag element 10 + i are set. The selected item
        // gets palette 0 and its flag is visible.
        for (int i = 0; i < GameCanvas.pauseItemCount; i++) {
            // Palette
            GameCanvas.loadElement(GameCanvas.pauseFrame, 1 + i);
            GameCanvas.paletteIndex = (i == GameCanvas.pauseSelection ? 0 : 1);
            GameCanvas.storeElement(GameCanvas.pauseFrame, 1 + i);
            // Flag
            GameCanvas.loadElement(GameCanvas.pauseFrame, 10 + i);
            GameCanvas.elementVisible = (i == GameCanvas.pauseSelection);
            GameCanvas.storeElement(GameCanvas.pauseFrame, 10 + i);
        }

        GameCanvas.needsRedraw = true;
    }

    /**
     * Up and down wrap over pauseItemCount items. For example, with 7 items, moving up from 0
     * gives 6. Confirm acts on the selected item, and key 19 resumes the game in the same way as
     * item 0.
     */
    public static void updatePauseMenu() {
        // Handle input
        if (GameCanvas.isKeyRepeated(1)) {
            if (--GameCanvas.pauseSelection < 0) {
                GameCanvas.pauseSelection = GameCanvas.pauseItemCount - 1;
            }
            drawPauseItems();
            return;
        }
        if (GameCanvas.isKeyRepeated(2)) {
            if (++GameCanvas.pauseSelection > GameCanvas.pauseItemCount - 1) {
                GameCanvas.pauseSelection = 0;
            }
            drawPauseItems();
            return;
        }
        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(18)) {
            switch (GameCanvas.pauseSelection) {
                case 0: {
                    GameCanvas.setNextMode(GameCanvas.currentGame, true, false);
                    return;
                }
                case 1: {
                    if (GameCanvas.currentGame == 33) {
                        GameScreens.openDialog(10);
                        return;
                    }
                    // Item 1 leads to a different screen depending on playerType. When tutorialActive is
                    // set or playerType is 3, it goes to screen 11.
                    if (!GameCanvas.tutorialActive && GameCanvas.playerType != 3) {
                        if (GameCanvas.playerType == 1) {
                            GameScreens.openDialog(7);
                            return;
                        }
                        if (GameCanvas.playerType == 0) {
                            GameScreens.openDialog(0);
                            return;
                        }
                        break;
                    } else {
                        GameScreens.openDialog(11);
                        return;
                    }
                }
                case 2: {
                    GameCanvas.setNextMode(110, false, true);
                    return;
                }
                case 3: {
                    GameCanvas.dialogMode = 0;
                    GameCanvas.setNextMode(12, false, true);
                    return;
                }
                // Items 4 and 5 lead to different dialogs in the 6-item and 7-item layouts, so
                // that in the 7-item layout item 6 opens dialog 8.
                case 4: {
                    if (!GameCanvas.tutorialActive && GameCanvas.playerType == 1) {
                        GameScreens.openDialog(18);
                        return;
                    }
                    if (!GameCanvas.tutorialActive && GameCanvas.playerType != 3) {
                        GameScreens.openDialog(12);
                        return;
                    }
                    GameScreens.openDialog(9);
                    return;
                }
                case 5: {
                    if (!GameCanvas.tutorialActive && GameCanvas.playerType == 1) {
                        GameScreens.openDialog(9);
                        return;
                    }
                    if (!GameCanvas.tutorialActive && GameCanvas.playerType != 3) {
                        GameScreens.openDialog(9);
                        return;
                    }
                    GameScreens.openDialog(8);
                    return;
                }
                case 6: {
                    GameScreens.openDialog(8);
                    return;
                }
            }

        } else if (GameCanvas.isKeyPressed(19)) {
            GameCanvas.setNextMode(GameCanvas.currentGame, true, false);
            return;
        }
    }

    /**
     * Undoes openPauseMenu: the game's layout is reloaded and the saved cursorShown value is
     * restored. It must follow a matching openPauseMenu, or pauseCursorShown holds an older value.
     */
    public static void closePauseMenu() {
        GameCanvas.loadLayout(GameCanvas.currentGame);
        GameCanvas.cursorShown = GameCanvas.pauseCursorShown;
        GameCanvas.hudDirty = 1;
        // activeScreen 200 is moved on to 204 when the pause menu closes. Any other screen keeps
        // its value.
        if (GameCanvas.activeScreen == 200) {
            GameCanvas.activeScreen = 204;
        } 
        
        GameCanvas.needsRedraw = true;
    }
}
