/*
 * Runs the solitaire screens of the program: tutorial scripting, bonus tracking, scoring, drawing,
 * resource loading, hint search and the menu and dialog flows. Every method works on the static
 * fields inherited from GameCanvas, so the methods share state rather than pass values. Layout
 * changes follow one pattern: loadElement(frame, item) fills shared fields such as offsetY,
 * frameHeight and textStringId, the code edits them, and storeElement(frame, item) writes them
 * back. A move reported through recordAction updates the streak and recent-card history, and
 * checkScriptRules later reads that history to award medals. Hint searchers number candidate moves
 * and resume after hintSearchStep, so repeated calls cycle through different moves. Drawing is
 * deferred: methods set needsRedraw, and renderIfDirty paints the back buffer, then copies it and
 * draws overlays on the screen.
 */
import javax.microedition.lcdui.Graphics;

// Screens, input handling, tutorial scripting, hints and bonus tracking for the solitaire games.
public final class GameScreens extends GameCanvas {

    // Maps the pressed key to a tutorial action for the current game, or -1
    private static int checkKeyAction() {
        // a starts at -1, so a key that matches nothing, or a key blocked by a game-specific
        // limit, reports no action. The branches form one else-if chain tested in order, so only
        // the first matching key counts; with two keys held, the earlier branch wins.
        int a = -1;
        // Key 4 yields action 3. Game 20 allows it only in gameState 0, and game 23 only while
        // activeRow is below 4. Every other game accepts it without a condition.
        if (isKeyRepeated(4)) {
            if (currentGame == 20) {
                if (gameState == 0) {
                    a = 3;
                }
            } else if (currentGame == 23) {
                if (activeRow < 4) {
                    a = 3;
                }
            } else {
                a = 3;
            }
        } else if (isKeyRepeated(3)) {
            if (currentGame == 20) {
                if (gameState == 0) {
                    a = 2;
                }
            } else if (currentGame == 23) {
                if (activeRow > 0) {
                    a = 2;
                }
            } else {
                a = 2;
            }
        } else if (isKeyRepeated(1) && currentGame != 25 && currentGame != 30 && currentGame != 26
                && currentGame != 21) {
            // Key 1 yields action 0, but games 25, 30, 26 and 21 skip this branch, so for them the
            // chain moves on to the later keys. Games 20 and 28 need cards in hand. Game 22 needs
            // activeRow at 5 or more, game 31 above 6, and game 23 a non-zero activeCol.
            if (currentGame == 20) {
                if (cardsInHand != 0) {
                    a = 0;
                }
            } else if (currentGame == 28) {
                if (cardsInHand != 0) {
                    a = 0;
                }
            } else if (currentGame == 22) {
                if (activeRow >= 5) {
                    a = 0;
                }
            } else if (currentGame == 31) {
                if (activeRow > 6) {
                    a = 0;
                }
            } else if (currentGame == 23) {
                if (activeCol != 0) {
                    a = 0;
                }
            } else {
                a = 0;
            }
        } else if (isKeyRepeated(2)) {
            // Key 2 yields action 1. Games 22, 23 and 31 bound it with activeRow below 10,
            // activeCol below 3 and activeRow at most 6.
            if (currentGame == 22) {
                if (activeRow < 10) {
                    a = 1;
                }
            } else if (currentGame == 23) {
                if (activeCol < 3) {
                    a = 1;
                }
            } else if (currentGame == 31) {
                if (activeRow <= 6) {
                    a = 1;
                }
            } else {
                a = 1;
            }
        } else if (isKeyPressed(13) && currentGame != 31) {
            a = 6;
        } else if (isKeyPressed(15) && currentGame != 31) {
            a = 7;
        } else if (isKeyPressed(7) && currentGame != 25 && currentGame != 30 && currentGame != 26
                && currentGame != 21 && currentGame != 31) {
            if (currentGame == 20) {
                if (cardsInHand != 0) {
                    a = 4;
                }
            } else if (currentGame == 28) {
                if (cardsInHand != 0) {
                    a = 4;
                }
            } else {
                a = 4;
            }
        } else if (isKeyPressed(9) && currentGame != 25 && currentGame != 30 && currentGame != 26
                && currentGame != 21 && currentGame != 31) {
            if (currentGame == 20) {
                if (cardsInHand != 0) {
                    a = 5;
                }
            } else if (currentGame == 28) {
                if (cardsInHand != 0) {
                    a = 5;
                }
            } else {
                a = 5;
            }
        } else if (isKeyPressed(5)) {
            if (currentGame == 24) {
                if (cardsInHand == 0) {
                    if (activeRow == 7) {
                        a = 5;
                        busy = true;
                        lastKey = 5;
                    }
                } else {
                    a = 5;
                    busy = true;
                    lastKey = 5;
                }
            } else {
                busy = true;
                lastKey = 5;
                a = 5;
            }
        } else if (isKeyDown(5) && currentGame == 30) {
            a = 5;
            skipNextPress = true;
            lastKey = 5;
        }
        return a;
    }

    // Drives the interactive tutorial messages and highlights; returns true when the script has ended
    static boolean runTutorialStep() {
        // advance marks that the current opcode is finished, and the code at the end then moves
        // tutIndex to the next opcode. Waiting opcodes leave it false, so the same opcode is
        // handled again on the next call.
        boolean advance = false;
        // Key 19 switches to mode 105 at once and returns false without touching tutIndex or
        // tutValue.
        if (isKeyPressed(19)) {
            setNextMode(105, false, true);
            return false;
        }

        // Once the hint timer runs out, hintShown is cleared and hudDirty is set so the board is
        // drawn without the hint highlight.
        if (hintShown && isTimerDone()) {
            hintShown = false;
            hudDirty = 1;
        }

        switch (tutValue) {
        // Opcode 39 reads six operands in order: text id, second text id, cinematic index, minimum
        // ticks, cursorLimit and a y offset. Each read pre-increments tutIndex, so tutIndex ends
        // on the last operand and the final advance steps past it.
        case 39: {
            short textRes = tutData[++tutIndex];
            tutSecond = tutData[++tutIndex];
            cursorPos = tutData[++tutIndex];
            minTicks = tutData[++tutIndex];
            cursorLimit = tutData[++tutIndex];
            short yOffset = tutData[++tutIndex];

            // Item 2 of the scene gets the first text. Its measured bottom, plus 4, becomes
            // fontsPosY, the y that renderIfDirty passes to drawCinematicPages.
            loadElement(currentScene, 2);
            textStringId = textRes;
            // A pending style is applied to the font before getTextY measures the text, so the
            // height is measured with the style the text is drawn in.
            if (pendingFrame > -1) {
                fonts[curFrame].setStyle(pendingFrame);
            }
            fontsPosY = getTextY() + offsetY + 4;
            storeElement(currentScene, 2);

            // Item 1 of frame 16 carries the second text; items 3, 5 and 6 of the same frame are
            // then placed from the computed panel height.
            loadElement(16, 1);
            textStringId = tutSecond;
            storeElement(16, 1);

            // calcHeight is the panel height: the text position plus the scripted offset. Item 3
            // is placed at it, item 5 gets it as height, and item 6 sits 10 pixels above it.
            int calcHeight = fontsPosY + yOffset;

            loadElement(16, 3);
            offsetY = calcHeight;
            storeElement(16, 3);

            loadElement(16, 5);
            frameHeight = calcHeight;
            storeElement(16, 5);

            loadElement(16, 6);
            offsetY = calcHeight - 10;
            storeElement(16, 6);

            // Center the panel vertically
            sceneOffsetY = 320 - calcHeight >> 1;
            // The text start moves down with the panel. Example: calcHeight 200 gives sceneOffsetY
            // (320 - 200) >> 1 = 60, because the subtraction binds tighter than the shift, so
            // fontsPosY also grows by 60.
            fontsPosY += sceneOffsetY;

            // Save the cursor state
            if (saveBuffer == null) {
                // The buffer is created on first use and kept for later opcodes; opcode 40 reads
                // it back.
                saveBuffer = new byte[100];
            }
            // The animation, x and y are written in this order, and opcode 40 must read them in
            // the same order.
            setWriteTarget(saveBuffer, 0);
            writeInt(cursor.getAnim());
            writeInt(cursor.x);
            writeInt(cursor.y);
            // The cinematic plays on top of the board; while tutorialTextShown is set,
            // renderIfDirty updates it and draws its pages up to cursorLimit.
            SolitaireScreen2.loadCinematic(cursorPos);
            SolitaireScreen2.startCinematic(minTicks, true);

            // tutorialTextShown makes renderIfDirty paint frame currentScene and the cinematic
            // above the board.
            tutorialTextShown = true;
            advance = true;
            break;
        }

        // Opcode 40 undoes opcode 39's cursor change and hides the text. It needs an earlier 39,
        // since saveBuffer is only created there. It reads no operands.
        case 40:
            // Restore the cursor state
            readSaveBlock(saveBuffer, 0);
            cursor.setAnim(readInt(), -1);
            cursor.x = readInt();
            cursor.y = readInt();
            tutorialTextShown = false;
            advance = true;
            break;

        // Opcode 43 waits for key 18, 11 or 5. Until one is pressed, the break leaves advance
        // false and the opcode repeats on each call.
        case 43:
            if (!isKeyPressed(18) && !isKeyPressed(11) && !isKeyPressed(5)) {
                break;
            }
            advance = true;
            break;

        // Opcode 47 takes one operand: the frame that later 39 opcodes lay out and that
        // renderIfDirty paints as the text panel.
        case 47:
            currentScene = tutData[++tutIndex];
            advance = true;
            break;

        // Waits until the board holds no more than the scripted count. Key 18 skips the step. Any
        // other tutorial key sets activeScreen 200, and the step is not advanced.
        case 49: {
            // Game 32 counts each cell of its grid with isCard; the other games count pile by pile
            // with countCards.
            int onBoard = 0;
            if (currentGame == 32) {
                for (int r = 0; r < boardCells.length; r++) {
                    for (int c = 0; c < boardCells[r].length; c++) {
                        onBoard += isCard(boardCells[r][c]) ? 1 : 0;
                    }
                }
            } else {
                for (int r = 0; r < boardCells.length; r++) {
                    onBoard += SolitaireScreen2.countCards(boardCells[r]);
                }
            }
            // The operand is peeked at tutIndex + 1 and consumed only when the step ends, so
            // tutIndex stays on the opcode while waiting. Example: with operand 10 and 12 cards on
            // the board the step waits; at 10 or fewer, tutIndex moves onto the operand and the
            // final advance steps past it.
            if (onBoard <= tutData[tutIndex + 1]) {
                tutIndex++;
                advance = true;
            } else if (isKeyPressed(18)) {
                tutIndex++;
                advance = true;
            } else if (checkKeyAction() != -1) {
                activeScreen = 200;
            }
            break;
        }

        // Opcode 50 shows the cursor when its operand is 1 and hides it for any other value;
        // renderIfDirty draws the cursor only while cursorShown is true.
        case 50:
            cursorShown = tutData[++tutIndex] == 1;
            advance = true;
            break;

        // Opcode 52 puts text tutFirst into item 4 of frame 20 and tutSecond into item 1. A value
        // of -1 leaves that item alone. renderIfDirty paints frame 20 only while tutFirst is not
        // -1.
        case 52: {
            tutFirst = tutData[++tutIndex];
            tutSecond = tutData[++tutIndex];

            int height = 0;

            if (tutFirst != -1) {
                hudDirty = 1;
                loadElement(20, 4);
                fonts[curFrame].setStyle(pendingFrame);
                textStringId = tutFirst;
                // height takes the bottom of the first text when one is given; otherwise the
                // second text sets it below.
                frameHeight = height = getTextY() + offsetY;
                storeElement(20, 4);
            }
            if (tutSecond != -1) {
                loadElement(20, 1);
                textStringId = tutSecond;
                if (height == 0) {
                    height = getTextY() + offsetY;
                }
                storeElement(20, 1);
            }
            // With both ids -1 the panel is not resized and the step just advances. Because
            // tutFirst is now -1, the frame 20 overlay stops being drawn.
            if (tutFirst == -1 && tutSecond == -1) {
                advance = true;
                break;
            }
            // Items 28 and 5 sit 10 pixels below the text; the panel is then placed at the bottom
            // of the 320-pixel screen.
            loadElement(20, 28);
            frameHeight = height + 10;
            storeElement(20, 28);
            loadElement(20, 5);
            offsetY = height + 10;
            storeElement(20, 5);
            // Example: height 100 gives sceneOffsetY 320 - (100 + 20 + 10) = 190.
            sceneOffsetY = 320 - (height + 20 + 10);
            advance = true;
            break;
        }

        case 53:
            // Opcode 53 sets the overlay frame that renderIfDirty draws with its menuCursors. A
            // value of -1 hides it; any other frame is drawn from the top because sceneOffsetY is
            // reset to 0.
            if ((tutorialFrame = tutData[++tutIndex]) != -1) {
                sceneOffsetY = 0;
            }
            advance = true;
            break;

        case 55: {
            // Opcode 55 uses frame 22 as the overlay. Its first operand is the text for item 2,
            // and its second operand is stepped over by the tutIndex++ below without being read.
            tutorialFrame = 22;
            sceneOffsetY = 0;
            int height = 0;
            loadElement(22, 2);
            // A text of -1 leaves item 2's text unchanged and height at 0.
            if ((textStringId = tutData[++tutIndex]) != -1) {
                height = getTextY() + offsetY;
            }
            // item2Y keeps item 2's offsetY, because loadElement(22, 4) below replaces the shared
            // fields.
            int item2Y = offsetY;
            storeElement(22, 2);

            tutIndex++;

            loadElement(22, 4);
            // extra is how much scanning item 4 moved offsetY. It is added to the panel height so the
            // frame still covers that item.
            int extra = item2Y - offsetY + 1;
            // The panel is centred vertically on the text height alone. Example: height 200 gives
            // (320 - 200) >> 1 = 60.
            sceneOffsetY = 320 - height >> 1;
            loadElement(22, 5);
            frameHeight = height + extra;
            storeElement(22, 5);
            loadElement(22, 3);
            offsetY = height + extra;
            storeElement(22, 3);

            // Item 28 marks the bottom of the text, while items 5 and 3 reach extra pixels
            // further.
            loadElement(22, 28);
            offsetY = height;
            storeElement(22, 28);
            advance = true;
            break;
        }

        case 59: {
            // Operands are peeked without moving tutIndex; the five are consumed only when the
            // step ends.
            short rank = tutData[tutIndex + 1];
            short suit = tutData[tutIndex + 2];
            short row = tutData[tutIndex + 3];
            short col = tutData[tutIndex + 4];
            boolean expected = tutData[tutIndex + 5] == 1;
            // Board cards that are face up carry bit 7, so the scripted card gets that bit before
            // the byte comparison; without it a face-up card on the board would never match.
            byte card = withFaceBit(encodeCard(rank, suit), true);
            boolean matches = card == boardCells[row][col];

            // With expected 1 the step waits for the card to appear at row, col; with 0 it waits
            // until that cell holds something else.
            if (matches == expected) {
                tutIndex += 5;
                advance = true;
            } else if (isKeyPressed(18)) {
                tutIndex += 5;
                advance = true;
            } else if (checkKeyAction() != -1) {
                activeScreen = 200;
            }
            break;
        }

        // Waits until the foundations (foundationPiles) hold exactly the scripted number of cards.
        case 61: {
            int totalDiscards = 0;
            for (int r = 0; r < foundationPiles.length; r++) {
                totalDiscards += SolitaireScreen2.countCards(foundationPiles[r]);
            }
            // This tests equality, unlike opcode 49's "no more than". A count that passes the
            // scripted number without landing on it keeps the step waiting until key 18 skips it.
            if (totalDiscards == tutData[tutIndex + 1]) {
                tutIndex++;
                advance = true;
            } else if (isKeyPressed(18)) {
                tutIndex++;
                advance = true;
            } else if (checkKeyAction() != -1) {
                activeScreen = 200;
            }
            break;
        }

        case 62: {
            // Opcode 62 waits for two scripted face-up cards, each at its own cell, at the same
            // time. All eight operands are consumed on success or on skip.
            short rank1 = tutData[tutIndex + 1];
            short suit1 = tutData[tutIndex + 2];
            short row1 = tutData[tutIndex + 3];
            short col1 = tutData[tutIndex + 4];
            byte card1 = withFaceBit(encodeCard(rank1, suit1), true);
            short rank2 = tutData[tutIndex + 5];
            short suit2 = tutData[tutIndex + 6];
            short row2 = tutData[tutIndex + 7];
            short col2 = tutData[tutIndex + 8];
            byte card2 = withFaceBit(encodeCard(rank2, suit2), true);

            if (card1 == boardCells[row1][col1] && card2 == boardCells[row2][col2]) {
                tutIndex += 8;
                advance = true;
            } else if (isKeyPressed(18)) {
                tutIndex += 8;
                advance = true;
            } else if (checkKeyAction() != -1) {
                activeScreen = 200;
            }
            break;
        }

        // Any other opcode leaves advance false, so the same value is handled again on every call.
        default:
            break;
        }
        // After a finished step, tutIndex moves to the next opcode and tutValue is reloaded from
        // it. Running off the end of tutData returns true, which reports the script as over.
        if (advance) {
            if (++tutIndex >= tutData.length) {
                return true;
            }
            tutValue = tutData[tutIndex];
        }
        if (tutIndex >= tutData.length) {
            return true;
        }
        // Every call that does not end the script asks for a repaint, so the highlight and panels
        // are redrawn each frame.
        needsRedraw = true;

        return false;
    }

    private static int countBits(int mask) {
        // Counts the set bits in the low 16 bits only. Example: mask 0b1011 gives 3. It is used
        // for usedSourceMask and for the three-bit medal groups of moveData.
        int count = 0;
        for (int b = 0; b < 16; b++) {
            if ((1 << b & mask) != 0) {
                count++;
            }
        }
        return count;
    }

    // Updates bonus-condition sequences (streaks of moves, recently moved cards)
    public static void recordAction(int type, int movedCard, int pileIndex) {
        // -1 has all bits set, so it stays -1 after bit 7 is set; the next check relies on this to
        // leave the history alone when no card moved.
        byte card = withFaceBit(movedCard, true);
        // Tracking runs only for playerType 1 with a loaded bonus script, and not while isSolving
        // or isAnimating are set.
        if (playerType == 1 && bonusScript != null && !isSolving && !isAnimating) {
            // Only action types 1, 3 and 5 with a real card push it into the history, and
            // skipStats blocks the push.
            if (card != -1 && (type == 3 || type == 5 || type == 1) && !skipStats) {
                // Shift the history of moved cards
                for (int k = 3; k != 0; k--) {
                    // Copying from the oldest slot down keeps each entry from being overwritten
                    // before it moves. recentCards keeps the last four moved cards, newest at
                    // index 0.
                    recentCards[k] = recentCards[k - 1];
                }
                recentCards[0] = card;
            }
            // Whether the last two cards are neighbours by rank
            boolean consecutive = false;
            // Ranks sit in bits 3-6. A difference of 12 counts the wrap between the highest and
            // lowest rank as neighbours. With no earlier move, the card is compared against
            // baseCard.
            if (isFaceUp(recentCards[0])) {
                // Example: newest rank 5 after rank 4 gives diff 1 and counts. Rank 4 after rank 5
                // gives -1 and does not, so only an upward step, or the 12 wrap in either
                // direction, extends rankStreak.
                int diff;
                if (isFaceUp(recentCards[1])) {
                    diff = ((recentCards[0] & 0x7f) >> 3) - ((recentCards[1] & 0x7f) >> 3);
                } else {
                    diff = ((recentCards[0] & 0x7f) >> 3) - ((baseCard & 0x7f) >> 3);
                }
                consecutive = diff == 1 || absValue(diff) == 12;
            }

            // Types 3 and 5 extend streak, types 4, 6 and 7 reset both streaks, and type 1 depends
            // on the game state before and after the move.
            switch (type) {
                case 1:
                    // Type 1 recounts the foundations before the streak rules run.
                    countFoundations();
                    if (gameState == 4) {
                        // Records which sources were used in state 4, one bit per pileIndex. countBits
                        // later compares the number of distinct sources against a script value.
                        usedSourceMask |= 1 << pileIndex;
                    }
                    // prevAction holds the gameState of the previous call, set at the end of this
                    // method. So these branches compare the state before and after the move: in
                    // gameState 0 the streaks reset when the previous move was in state 4 (game 28
                    // only), in state 0 (unless skipStats) or in state 3.
                    if (currentGame == 28 && gameState == 0 && prevAction == 4) {
                        streak = 0;
                        rankStreak = 0;
                    } else if (gameState == 0 && prevAction == 0 && !skipStats) {
                        streak = 0;
                        rankStreak = 0;
                    } else if (gameState == 0 && prevAction == 3) {
                        streak = 0;
                        rankStreak = 0;
                    } else if (gameState == 1 && !skipStats) {
                        streak++;
                        if (consecutive) {
                            rankStreak++;
                        } else {
                            rankStreak = 0;
                        }
                        // prevLastFlag keeps the value lastFlag had before this move. Rule -3 of
                        // opcode 261 reads it for streaks longer than 1.
                        prevLastFlag = lastFlag;
                    }
                    // lastFlag is true while actionBeforeLast is still -1, which the rules read
                    // through lastFlag and prevLastFlag.
                    lastFlag = actionBeforeLast == -1;
                    break;
                case 3:
                    streak++;
                    if (consecutive) {
                        rankStreak++;
                    } else {
                        rankStreak = 0;
                    }
                    break;
                case 4:
                    // Type 4 resets both streaks and sets stockUsed, which rules 271, 276, 278 and
                    // 279 test.
                    streak = 0;
                    rankStreak = 0;
                    stockUsed = true;
                    lastFlag = false;
                    break;
                case 5:
                    streak++;
                    if (consecutive) {
                        rankStreak++;
                    } else {
                        rankStreak = 0;
                    }
                    // prevLastFlag is saved before lastFlag is recomputed below, the same order as
                    // in type 1.
                    prevLastFlag = lastFlag;
                    // A type 5 move in gameState 2 also counts as using the stock.
                    if (gameState == 2) {
                        stockUsed = true;
                    }
                    countFoundations();
                    lastFlag = actionBeforeLast == -1;
                    break;
                case 6:
                    if (playerType != 1 && currentGame != 22 && currentGame != 26) {
                        redealCount++;
                    }
                    // In game 22, type 6 sets stockUsed and sets the bit for pendingCard's suit in
                    // hintIndex; bits 1-2 of the card hold the suit, so (pendingCard & 6) >> 1
                    // gives 0 to 3.
                    if (currentGame == 22) {
                        stockUsed = true;
                        hintIndex |= 1 << ((pendingCard & 6) >> 1);
                    }
                    // Type 6 then resets both streaks, as types 4 and 7 do.
                    streak = 0;
                    rankStreak = 0;
                    break;
                case 7:
                    streak = 0;
                    rankStreak = 0;
                    lastFlag = false;
                    break;
                default:
                    break;
            }
            // The history shifts by one call: the values from the previous call become the "before
            // last" ones, so rules can look two moves back. lastActionArg is stored as -1 in
            // gameState 4.
            actionBeforeLast = lastAction;
            stateBeforeLast = prevAction;
            argBeforeLast = lastActionArg;
            lastAction = type;
            prevAction = gameState;
            lastActionArg = gameState == 4 ? -1 : pileIndex;
        }
    }

    public static void loadBonusState() {
        // moveData is always replaced by a new 14-entry array. When readRecord returns null it
        // stays all zero; otherwise fourteen shorts are read in game order.
        byte[] data = readRecord("bnsname");
        moveData = new short[14];
        if (data != null) {
            readSaveBlock(data, 0);
            for (int i = 0; i < moveData.length; i++) {
                moveData[i] = readNextShort();
            }
        }
    }

    /**
     * moveData holds one short of bonus flags per game, indexed by currentGame - 20. Only the
     * first moveData.length * 2 bytes go to "bnsname". The whole level script goes to its own
     * record "bnr" + index, so disabled conditions stay disabled after a reload.
     */
    private static void saveBonusFlags(int flag) {
        // gameIndex maps games 20 to 33 onto 0 to 13, the 14 slots of moveData.
        int gameIndex = currentGame - 20;
        // The cmd bit of the award is ORed in, so earlier awards for this game are kept.
        moveData[gameIndex] |= flag;
        // flagBytes is 28, two bytes per short, so only the flag shorts go to "bnsname" even
        // though the buffer is larger.
        int flagBytes = moveData.length << 1;
        // The buffer is sized for bonusScript.length + 1 shorts. It must also be large enough for
        // the 14 shorts of moveData, so a shorter script would overflow it.
        byte[] saveData = new byte[bonusScript.length + 1 << 1];
        setWriteTarget(saveData, 0);
        for (int i = 0; i < moveData.length; i++) {
            writeNextShort(moveData[i]);
        }
        writeRecord("bnsname", saveData, 0, flagBytes);
        // The same buffer is rewound and refilled with the script, which now holds its disabled
        // conditions.
        setWriteTarget(saveData, 0);
        writeShortArray(bonusScript);
        // The record name carries the game index; for example game 22 writes "bnr2".
        writeRecord("bnr" + gameIndex, saveData, 0, saveData.length);
    }

    // Evaluates the level's bonus script; a met condition is disabled in the script, saved and announced
    public static void checkScriptRules() {
        // Rules are checked only for playerType 1 with a loaded script, and not in modes 17 or
        // 109.
        if (playerType == 1 && bonusScript != null && 17 != currentMode && currentMode != 109) {
            // cmd keeps the last value below 257 seen while scanning; it tells which medal the
            // conditions after it award, and it is passed to saveBonusFlags. msg receives the text
            // of the condition that fires.
            short cmd = 0;
            String msg = "";
            for (int pos = 0; pos < bonusScript.length; pos++) {
                short op = bonusScript[pos];
                // 258 and 357 are skipped one short at a time; they are the values a disabled
                // condition is overwritten with.
                if (op != 258 && op != 357) {
                    // 259 is followed by a count, and pos jumps forward by that count before the
                    // loop's own pos++ adds one more. Example: 259 at 10 with count 1 at 11 sets
                    // pos to 11, and scanning resumes at 12.
                    if (op == 259) {
                        // Skip a disabled condition
                        pos += bonusScript[pos + 1];
                    } else if (op < 257) {
                        // Command values form bit masks: 1, 2 and 4 are first class, 8, 16 and 32
                        // second, and 64, 128 and 256 third. These are the bit groups
                        // buildStatsText counts.
                        cmd = op;
                    } else {
                        // condIdx stays -1 when nothing fires. Otherwise it is 0, 1 or 2, the
                        // number of operands the condition read, which the disabling code uses to
                        // find the opcode.
                        int condIdx = -1;
                        switch (op) {
                            case 260: {
                                // The operand is read by pre-incrementing pos, so after a
                                // condition pos rests on its last operand.
                                short time = bonusScript[++pos];
                                // The script limit is in minutes and playMillis is in
                                // milliseconds. Example: time 3 allows up to 180000 ms. A limit of
                                // -1 means no time limit.
                                if (bonusCheckActive && (time == -1 || playMillis <= time * 1000 * 60)) {
                                    if (time != -1) {
                                        msg = replaceToken(buildString(242), "%s", time + "");
                                    } else {
                                        msg = buildString(193);
                                    }
                                    condIdx = 1;
                                }
                                break;
                            }
                            case 261: {
                                short num = bonusScript[++pos];
                                // Operand -3 is a special case. In games other than 29 and 24 it
                                // fires for a one-move streak with lastFlag set; in those two
                                // games it needs a streak above 1 and reads prevLastFlag instead.
                                if (num == -3) {
                                    if (currentGame != 29 && currentGame != 24) {
                                        if (streak == 1 && lastFlag) {
                                            msg = buildString(200);
                                            condIdx = 1;
                                        }
                                        break;
                                    }
                                    if (streak > 1 && prevLastFlag) {
                                        msg = buildString(254);
                                        condIdx = 1;
                                    }
                                    break;
                                }
                                // Any other operand is an exact streak length. Example: operand 5
                                // fires when streak is exactly 5, not at 6.
                                if (streak == num) {
                                    msg = replaceToken(buildString(196), "%s", num + "");
                                    condIdx = 1;
                                }
                                break;
                            }
                            case 262:
                                // Rule 262 has no operand, so condIdx is 0. It fires once
                                // foundationsStarted reaches 4.
                                if (foundationsStarted == 4) {
                                    msg = buildString(194);
                                    condIdx = 0;
                                }
                                break;
                            case 263: {
                                short val = bonusScript[++pos];
                                // Operand -1 asks, with an empty hand, whether any tableau pile is
                                // a full sequence by isFullSequence; the search stops at the first
                                // one found.
                                if (val == -1 && cardsInHand == 0) {
                                    for (int a = 0; a < boardCells.length; a++) {
                                        if (isFullSequence(boardCells[a])) {
                                            msg = replaceToken(buildString(253), "%s", val + "");
                                            condIdx = 1;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Any other operand must equal rankStreak exactly.
                                if (rankStreak == val) {
                                    msg = replaceToken(buildString(243), "%s", val + "");
                                    condIdx = 1;
                                }
                                break;
                            }
                            case 264:
                                // Rule 264 fires when the first free-cell slot is empty and the
                                // hand is empty. The null check lets games whose cellData is null
                                // pass over it.
                                if (cellData != null && cellData[0] == 0 && cardsInHand == 0) {
                                    msg = buildString(197);
                                    condIdx = 0;
                                }
                                break;
                            case 265:
                            case 266:
                            case 267: {
                                // 265 compares the number of foundation cards with the operand,
                                // 267 does the same in whole suits (operand times 13), and 266
                                // counts foundations holding all 13 cards. Example: 267 with
                                // operand 2 fires at 26 foundation cards. Game 28 takes its card
                                // count from progress instead.
                                int val = bonusScript[++pos];
                                if (op == 267) {
                                    val *= 13;
                                }
                                int discarded = 0;
                                int fullPiles = 0;
                                if (currentGame == 28) {
                                    discarded = progress;
                                } else if (foundationPiles != null) {
                                    for (int a = 0; a < 4; a++) {
                                        int count = SolitaireScreen2.countCards(foundationPiles[a]);
                                        discarded += count;
                                        if (count == 13) {
                                            fullPiles++;
                                        }
                                    }
                                }
                                if (discarded == val) {
                                    if (op == 265) {
                                        msg = replaceToken(buildString(208), "%s", discarded + "");
                                        condIdx = 1;
                                        break;
                                    }
                                    if (op == 267) {
                                        // Exactly 13 cards (one suit) has its own text 212; more
                                        // suits use text 213 with the number of suits filled in.
                                        if (discarded / 13 == 1) {
                                            msg = buildString(212);
                                        } else {
                                            msg = replaceToken(buildString(213), "%s", discarded / 13 + "");
                                        }
                                        condIdx = 1;
                                    }
                                    break;
                                }
                                // 266 fires on the number of full piles; game 29 uses text 211
                                // instead of 210.
                                if (op == 266 && fullPiles == val) {
                                    msg = buildString(currentGame == 29 ? 211 : 210);
                                    condIdx = 1;
                                    break;
                                }
                                // An operand of -1 fires instead when progress is 1 and lastFlag
                                // is set.
                                if (val == -1 && progress == 1 && lastFlag) {
                                    msg = buildString(200);
                                    condIdx = 1;
                                }
                                break;
                            }
                            case 268: {
                                // Rule 268 reads a count and a message id. It counts face-down
                                // cards on the board, a set bit 0 with bit 7 clear, and fires at
                                // an exact match.
                                short val = bonusScript[++pos];
                                short message = bonusScript[++pos];
                                int count = 0;
                                for (int a = 0; a < boardCells.length; a++) {
                                    for (int b = 0; b < boardCells[a].length; b++) {
                                        if (isCard(boardCells[a][b]) && !isFaceUp(boardCells[a][b])) {
                                            count++;
                                        }
                                    }
                                }
                                if (val == count) {
                                    msg = buildString(message);
                                    condIdx = 2;
                                }
                                break;
                            }
                            case 269: {
                                short val = bonusScript[++pos];
                                short message = bonusScript[++pos];
                                // Rule 269 chooses a pattern by its negative operand, all tested
                                // on the rank bits 3-6 of recentCards. -5 needs a four-move streak
                                // where the newest rank equals the third or fourth newest. -4
                                // needs any streak with lastFlag set. -3 needs a three-move streak
                                // ending in rank 11. -2 and -1 need two or three moves that are
                                // all rank 11.
                                switch (val) {
                                    case -5:
                                        if (streak == 4 && (((recentCards[0] & 0x7f) >> 3) == ((recentCards[2] & 0x7f) >> 3)
                                                || ((recentCards[0] & 0x7f) >> 3) == ((recentCards[3] & 0x7f) >> 3))) {
                                            msg = buildString(message);
                                            condIdx = 2;
                                        }
                                        break;
                                    case -4:
                                        if (streak > 0 && lastFlag) {
                                            msg = buildString(message);
                                            condIdx = 2;
                                        }
                                        break;
                                    case -3:
                                        if (streak == 3 && ((recentCards[0] & 0x7f) >> 3) == 11) {
                                            msg = buildString(message);
                                            condIdx = 2;
                                        }
                                        break;
                                    case -2:
                                        if (streak == 2 && isFaceUp(recentCards[1]) && ((recentCards[0] & 0x7f) >> 3) == 11
                                                && ((recentCards[1] & 0x7f) >> 3) == 11) {
                                            msg = buildString(message);
                                            condIdx = 2;
                                        }
                                        break;
                                    case -1:
                                        if (streak == 3 && isFaceUp(recentCards[2]) && ((recentCards[0] & 0x7f) >> 3) == 11
                                                && ((recentCards[1] & 0x7f) >> 3) == 11
                                                && ((recentCards[2] & 0x7f) >> 3) == 11) {
                                            msg = buildString(message);
                                            condIdx = 2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 270:
                                // Rule 270 has no operand: it fires when lastFlag is set and
                                // foundationsStarted is 1.
                                if (lastFlag && foundationsStarted == 1) {
                                    msg = buildString(223);
                                    condIdx = 0;
                                }
                                break;
                            case 271: {
                                short val = bonusScript[++pos];
                                short message = bonusScript[++pos];
                                int count = 0;
                                // Rule 271 counts piles whose first slot is 0, which means empty;
                                // game 31 leaves out piles 3, 9, 10 and 11.
                                for (int a = 0; a < boardCells.length; a++) {
                                    if ((currentGame != 31 || a != 3 && a != 9 && a != 10 && a != 11)
                                            && boardCells[a][0] == 0) {
                                        count++;
                                    }
                                }
                                // With an empty hand, it fires in most games once the count
                                // reaches the operand. In game 25 it fires instead when any pile
                                // is empty after the stock was used, and only while activeScreen
                                // is not 202.
                                if (cardsInHand == 0 && (val <= count && currentGame != 25
                                        || currentGame == 25 && count > 0 && stockUsed && activeScreen != 202)) {
                                    msg = buildString(message);
                                    condIdx = 2;
                                }
                                break;
                            }
                            case 272: {
                                short val = bonusScript[++pos];
                                short message = bonusScript[++pos];
                                // Rule 272 compares the number of distinct source piles recorded
                                // in usedSourceMask with the operand, and only while
                                // bonusCheckActive.
                                if (bonusCheckActive && val == countBits(usedSourceMask)) {
                                    msg = buildString(message);
                                    condIdx = 2;
                                }
                                break;
                            }
                            case 273:
                                // Rule 273 fires when pile 6 exists, holds exactly eight cards and
                                // the hand is empty.
                                if (boardCells[6] != null && SolitaireScreen2.countCards(boardCells[6]) == 8 && cardsInHand == 0) {
                                    msg = buildString(207);
                                    condIdx = 0;
                                }
                                break;
                            case 274:
                                // Rule 274 fires while bonusCheckActive when redealCount is
                                // exactly 1.
                                if (bonusCheckActive && redealCount == 1) {
                                    msg = buildString(224);
                                    condIdx = 0;
                                }
                                break;
                            case 275:
                                // Rule 275 needs the move two calls back to have been type 2 in
                                // state 3, an empty hand, exactly 33 stock cards, and a last move
                                // not made in state 3.
                                if (actionBeforeLast == 2 && stateBeforeLast == 3 && cardsInHand == 0 && stockCount == 33
                                        && prevAction != 3) {
                                    msg = buildString(225);
                                    condIdx = 0;
                                }
                                break;
                            case 276: {
                                short num = bonusScript[++pos];
                                short message = bonusScript[++pos];
                                // Rule 276 fires when streak equals the operand and the stock was
                                // never used.
                                if (!stockUsed && num == streak) {
                                    msg = buildString(message);
                                    condIdx = 2;
                                }
                                break;
                            }
                            case 277: {
                                short num = bonusScript[++pos];
                                short message = bonusScript[++pos];
                                // Rule 277 is passed over in game 23 while activeScreen is 202.
                                // Otherwise it fires when the board holds exactly num cards, face
                                // up or face down.
                                if (currentGame == 23 && activeScreen == 202) {
                                    break;
                                }
                                int count = 0;
                                for (int a = 0; a < boardCells.length; a++) {
                                    for (int b = 0; b < boardCells[a].length; b++) {
                                        if (isCard(boardCells[a][b])) {
                                            count++;
                                        }
                                    }
                                }
                                if (num == count && op == 277) {
                                    msg = buildString(message);
                                    condIdx = 2;
                                }
                                break;
                            }
                            case 278: {
                                short num = bonusScript[++pos];
                                short message = bonusScript[++pos];
                                // Rule 278 counts every card on the board, face up or face down,
                                // and fires at exactly num cards, but only after the stock was
                                // used.
                                int revealed = 0;
                                for (int a = 0; a < boardCells.length; a++) {
                                    for (int b = 0; b < boardCells[a].length; b++) {
                                        if (isCard(boardCells[a][b])) {
                                            revealed++;
                                        }
                                    }
                                }
                                if (stockUsed && revealed == num) {
                                    msg = buildString(message);
                                    condIdx = 2;
                                }
                                break;
                            }
                            case 279: {
                                short message = bonusScript[++pos];
                                // Rule 279 reads only a message id, so condIdx 1. It fires with no
                                // stock use, a last move of type 3, and countMovable of pile 6
                                // equal to 0.
                                if (!stockUsed && lastAction == 3 && countMovable(boardCells[6]) == 0) {
                                    msg = buildString(message);
                                    condIdx = 1;
                                }
                                break;
                            }
                            case 281: {
                                short num = bonusScript[++pos];
                                // sameSuit starts at 1 for the newest card and adds each earlier
                                // face-up card of the same suit. The loop stops at the first
                                // face-down entry, while cards of other suits are just not
                                // counted. Example: streak 3, num 3 and three moved cards of one
                                // suit give 3 and fire. Text 251 is used for num 4, text 250
                                // otherwise.
                                int sameSuit = 1;
                                if (streak == num && isFaceUp(recentCards[0])) {
                                    int suit = (recentCards[0] & 6) >> 1;
                                    for (int k = 1; k < 4 && isFaceUp(recentCards[k]); k++) {
                                        if ((recentCards[k] & 6) >> 1 == suit) {
                                            sameSuit++;
                                        }
                                    }
                                    if (sameSuit >= num) {
                                        msg = replaceToken(buildString(num == 4 ? 251 : 250), "%s", num + "");
                                        condIdx = 1;
                                    }
                                }
                                break;
                            }
                            case 282:
                                // Rule 282 has no operand: the two newest cards must share a suit
                                // and differ by one rank in either direction.
                                if (isFaceUp(recentCards[1]) && (recentCards[0] & 6) >> 1 == (recentCards[1] & 6) >> 1
                                        && absValue(((recentCards[0] & 0x7f) >> 3) - ((recentCards[1] & 0x7f) >> 3)) == 1) {
                                    msg = buildString(247);
                                    condIdx = 0;
                                }
                                break;
                            case 283: {
                                short num = bonusScript[++pos];
                                // sameRank counts how many of the newest num cards share the
                                // newest card's rank, stopping at the first face-down entry or
                                // mismatch. Example: num 3 and ranks 7, 7, 7 give 3 and fire. Text
                                // 257 is used for pairs, text 244 otherwise.
                                int sameRank = 1;
                                if (isFaceUp(recentCards[0])) {
                                    for (int k = 1; k < num && isFaceUp(recentCards[k])
                                            && ((recentCards[0] & 0x7f) >> 3) == ((recentCards[k] & 0x7f) >> 3); k++) {
                                        sameRank++;
                                    }
                                    if (sameRank == num) {
                                        msg = buildString(num == 2 ? 257 : 244);
                                        condIdx = 1;
                                    }
                                }
                                break;
                            }
                            case 284:
                                // Rules 284 and 285 read no operand and fire while
                                // turnedSuitCleared or rowCleared is true.
                                if (turnedSuitCleared) {
                                    msg = buildString(258);
                                    condIdx = 0;
                                }
                                break;
                            case 285:
                                if (rowCleared) {
                                    msg = buildString(241);
                                    condIdx = 0;
                                }
                                break;
                            case 286: {
                                short num = bonusScript[++pos];
                                // Rule 286 matches an exact streak like 261, with its own text
                                // 252.
                                if (streak == num) {
                                    msg = replaceToken(buildString(252), "%s", num + "");
                                    condIdx = 1;
                                }
                                break;
                            }
                            case 288:
                                // Rule 288 needs rankStreak at exactly 4 and the four history
                                // cards all of one suit.
                                if (rankStreak == 4 && (recentCards[0] & 6) >> 1 == (recentCards[1] & 6) >> 1
                                        && (recentCards[0] & 6) >> 1 == (recentCards[2] & 6) >> 1
                                        && (recentCards[0] & 6) >> 1 == (recentCards[3] & 6) >> 1) {
                                    msg = buildString(259);
                                    condIdx = 0;
                                }
                                break;
                            case 289:
                                // Rule 289 fires once foundationsFull reaches 4.
                                if (foundationsFull == 4) {
                                    msg = buildString(260);
                                    condIdx = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // A fired condition adds one medal to the class of cmd and picks the
                        // message palette: 2 for first class, 0 for second, 1 for third. A cmd
                        // outside the nine masks counts no medal but is still saved and announced.
                        if (condIdx >= 0) {
                            int paletteIndex = 0;
                            if (cmd == 1 || cmd == 2 || cmd == 4) {
                                firstClassMedals++;
                                paletteIndex = 2;
                            } else if (cmd == 8 || cmd == 16 || cmd == 32) {
                                secondClassMedals++;
                                paletteIndex = 0;
                            } else if (cmd == 64 || cmd == 128 || cmd == 256) {
                                thirdClassMedals++;
                                paletteIndex = 1;
                            }
                            // Disable the condition so it is not awarded again
                            if (condIdx == 0) {
                                // With no operand, the short before the opcode becomes 357 and the
                                // opcode becomes 258, and both are skipped singly on later scans.
                                bonusScript[pos - 1] = 357;
                                bonusScript[pos] = 258;
                            } else {
                                // With operands, the opcode becomes 259 followed by the operand
                                // count, so later scans jump over the remaining operand slots.
                                // Example: opcode 261 at 10 with its operand at 11 (pos 11,
                                // condIdx 1) sets slot 9 to 357, slot 10 to 259 and slot 11 to 1.
                                // The next scan skips 9, jumps at 10, and resumes at 12.
                                bonusScript[pos - condIdx - 1] = 357;
                                bonusScript[pos - condIdx] = 259;
                                bonusScript[pos - condIdx + 1] = (byte) condIdx;
                            }
                            // The disabled script and this game's new medal bit are written at
                            // once, so a reload does not award the same condition again.
                            saveBonusFlags(cmd);
                            // The scan goes on after a fire, so several conditions can be awarded
                            // in one call, and each one queues its own message and mode 107
                            // request.
                            addMessage(msg, -1, paletteIndex);
                            setNextMode(107, false, true);
                        }
                    }
                }
            }
        }
    }

    public static int computeReward(int level) {
        // The reward is the location's base value plus half of it per level. Example: base 100 at
        // level 3 gives 100 + (300 >> 1) = 250; level 0 gives just the base.
        return rewardTable[levelIndex] + (level * rewardTable[levelIndex] >> 1);
    }

    public static void buildMenuRows() {
        // Item 1 shows the reward at the current stake tier, formatted by formatNumber.
        loadElement(13, 1);
        labelSlot = 0;
        labelTexts[0] = formatNumber(computeReward(stakeTier));
        storeElement(13, 1);

        loadElement(13, 2);
        labelSlot = 1;
        // targetProgress is stored for calculateScore as well as shown; rows of stakeTargets are
        // indexed by game (currentGame - 20) and then by tier.
        targetProgress = stakeTargets[currentGame - 20][stakeTier];
        labelTexts[1] = targetProgress + "";
        storeElement(13, 2);

        loadElement(13, 3);
        labelSlot = 2;
        // Item 3 shows the player's coins.
        labelTexts[2] = formatNumber(coins);
        storeElement(13, 3);

        loadElement(13, 10);
        // Item 10's frame follows the tier, so the artwork changes with stakeTier.
        elementFrame = stakeTier;
        storeElement(13, 10);

        loadElement(13, 4);
        // The lower-tier button shows only when a lower tier exists and its target is not
        // negative, so a negative entry hides it.
        elementVisible = stakeTier > 0 && stakeTargets[currentGame - 20][stakeTier - 1] >= 0;
        storeElement(13, 4);

        loadElement(13, 16);
        // The next tier is offered only once coins reaches its reward.
        elementVisible = stakeTier < stakeTargets[currentGame - 20].length - 1
                && coins >= computeReward(stakeTier + 1);
        // Example: with coins 500 and a next-tier reward of 600, item 16 stays hidden.
        storeElement(13, 16);

        // stakeAmount is what this round puts at risk; calculateScore negates it when the target
        // is missed.
        stakeAmount = computeReward(stakeTier);
        needsRedraw = true;
    }

    public static void calculateScore() {
        if (currentGame != 32) {
            // In every game but 32, falling short of targetProgress turns the stake into a loss.
            // Reaching it earns cardBonus = multiplier * (tier + 1) * progress. Example:
            // multiplier 10, tier 1 and progress 30 give 600.
            if (progress < targetProgress) {
                stakeAmount = -stakeAmount;
            } else {
                cardBonus = locationMultiplier[levelIndex] * (stakeTier + 1) * progress;
                // specialBonus takes levelTime only when time is left and the stage's status entry
                // is 2.
                if (levelTime > 0 && statusTable[levelIndex][menuSelection] == 2) {
                    specialBonus = levelTime;
                }
            }
            // Medals from checkScriptRules are worth 9000, 6000 and 3000 by class. Example: one
            // first-class and two third-class medals give 15000.
            medalBonus = firstClassMedals * 9000 + secondClassMedals * 6000 + thirdClassMedals * 3000;
        } else if (levelTime > 0) {
            calculateMemoryScore(menuSelection);
        } else if (!gameWon) {
            stakeAmount = -stakeAmount;
        }

        // gameTotal adds the stake (possibly negative) to every bonus field and levelTime.
        gameTotal = stakeAmount + medalBonus + specialBonus + pairBonus + levelTime + cardBonus;

        // coins is capped at 9999999. A negative total lowers coins, with no lower bound applied
        // here.
        if ((coins += gameTotal) > 9999999) {
            coins = 9999999;
        }

        // Slot 0 of each game's actionStats keeps the best positive total seen so far;
        // buildDiaryStats shows it.
        if (gameTotal > 0 && actionStats[currentGame - 20][0] < gameTotal) {
            actionStats[currentGame - 20][0] = gameTotal;
        }

        // Stats are saved after every scoring.
        saveStats();
    }

    static void setAnimShorts(int index, int a, int b) {
        // Each animIndex entry points at a record in animData: a length byte, a type short, six
        // more bytes, then value shorts. a and b go into byte offsets 5 and 7 of the record, the
        // last four of those six bytes.
        int pos = animIndex[index];
        pos += 5;
        writeShort(animData, pos, (short) a);
        pos += 2;
        writeShort(animData, pos, (short) b);
    }

    static void readAnimState(int index) {
        int pos = animIndex[index];
        // The length byte is masked to 0-255. It counts four more than the number of value shorts;
        // a length below 4 makes the array size negative, which throws NegativeArraySizeException.
        int length = animData[pos++] & 0xff;
        short type = readShort(animData, pos);
        pos += 2;
        // The six bytes after the type, which setAnimShorts writes into, are skipped; the values
        // start at byte 9 of the record.
        pos += 6;
        short[] values = new short[length - 4];
        for (int i = 0; i < length - 4; i++) {
            values[i] = readShort(animData, pos);
            pos += 2;
        }
        // Types 1 and 3 keep the flag, frame and step in values 2, 0 and 1. Type 2 keeps the flag
        // in value 1 and animFrame2 in value 0. Other types change nothing.
        switch (type) {
            case 1:
                animFlag = values[2] == 1;
                animFrame = values[0];
                animStep = values[1];
                return;
            case 2:
                animFlag = values[1] == 1;
                animFrame2 = values[0];
                return;
            case 3:
                animFlag = values[2] == 1;
                animFrame = values[0];
                animStep = values[1];
                break;
            default:
                break;
        }
    }

    static void writeAnimState(int index) {
        // Mirrors readAnimState with the same record layout and value positions. Values a type
        // does not use are written as zero, so they are cleared in the record.
        int pos = animIndex[index];
        int length = animData[pos++] & 0xff;
        short type = readShort(animData, pos);
        pos += 2;
        pos += 6;
        short[] values = new short[length - 4];
        switch (type) {
            case 1:
                values[2] = (short) (animFlag ? 1 : 0);
                values[0] = (short) animFrame;
                values[1] = (short) animStep;
                break;
            case 2:
                values[1] = (short) (animFlag ? 1 : 0);
                values[0] = (short) animFrame2;
                break;
            case 3:
                values[2] = (short) (animFlag ? 1 : 0);
                values[0] = (short) animFrame;
                values[1] = (short) animStep;
                break;
            default:
                break;
        }
        for (int i = 0; i < length - 4; i++) {
            writeShort(animData, pos, values[i]);
            pos += 2;
        }
    }

    static int findPileIndex(int id) {
        // Returns the first position in the first pageTotal entries of pageLengths that equals id,
        // or -1. With duplicates, the lowest index wins.
        for (int i = 0; i < pageTotal; i++) {
            if (pageLengths[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // Fills the deck in order; suits == 2 uses every second suit
    public static final void fillDeck(int i, int suits) {
        // Cards are made rank 0 to 12 for one suit, then the next suit. After the last suit the
        // suits start again at 0, so decks over 52 cards repeat suits.
        stockCards = new byte[deckSize];
        int index = 0;
        int curValue = 0;
        int curSuit = 0;
        int step = 1;
        // With suits 2 the suit steps by 2 over 0 to 3, giving suits 0 and 2 in turn. Example:
        // deckSize 104 gives eight runs of 13 cards, alternating suit 0 and suit 2.
        if (suits == 2) {
            step = 2;
            suits = 4;
        }
        while (index < deckSize) {
            stockCards[index] = (byte) encodeCard(curValue, curSuit);
            index++;
            if (++curValue >= 13) {
                curValue = 0;
                if ((curSuit += step) >= suits) {
                    curSuit = 0;
                }
            }
        }
    }

    // Card byte: bit 0 = a card, bits 1-2 = suit, bits 3-6 = rank, bit 7 = face up
    public static int encodeCard(int rank, int suit) {
        // Example: rank 12, suit 3 gives 1 | 6 | 96 = 103. Bit 7 stays clear, so a new card is
        // face down until withFaceBit sets it. A rank above 15 would spill into bit 7.
        return 1 | suit << 1 | rank << 3;
    }

    public static final boolean isCard(int card) {
        // A zero byte is an empty slot; any value with bit 0 set counts as a card.
        if ((card & 0xff & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isFaceUp(int card) {
        // Masking with 0xff first means a byte that is negative because bit 7 is set still reports
        // face up after sign extension to int.
        if ((card & 0xff) >> 7 == 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets bit 7 when faceUp is true and clears it otherwise. The other bits stay as they are, so the
     * result is negative as a byte whenever bit 7 is set.
     */
    public static byte withFaceBit(int card, boolean faceUp) {
        // Example: encodeCard(12, 3) = 103 becomes 103 | 128 = 231, which is -25 as a byte.
        int value;
        if (faceUp) {
            value = card | 0x80;
        } else {
            value = card & 0x7f;
        }
        return (byte) value;
    }

    // Shuffles the deck; in tutorial mode the first cards are replaced by the preset ones
    public static final void shuffleDeck() {
        // Each position swaps with a position chosen by randomInt between 0 and deckSize.
        for (int i = 0; i < deckSize; i++) {
            int j = randomInt(0, deckSize);
            byte temp = stockCards[i];
            stockCards[i] = stockCards[j];
            stockCards[j] = temp;
        }
        // presetCards holds rank, suit pairs. Each pair overwrites the next card from the top of
        // the shuffled deck and keeps that card's bit 7. presetCards.length must be even and no
        // more than 2 * deckSize.
        if (tutorialActive) {
            // src advances by two per card and dst by one, so the preset cards fill the top of the
            // deck in order.
            int src = 0;
            int dst = 0;
            while (src < presetCards.length) {
                boolean face = isFaceUp(stockCards[dst]);
                // Java evaluates the arguments left to right, so the first short of each pair is
                // the rank and the second the suit.
                stockCards[dst] = (byte) encodeCard(presetCards[src++], presetCards[src++]);
                // The face bit of the card being replaced is kept, so presets do not change which
                // cards are dealt face up.
                stockCards[dst] = withFaceBit(stockCards[dst], face);
                dst++;
            }
        }
    }

    public static void setAllFaceUp(boolean val) {
        // Covers the whole stockCards array rather than the first deckSize entries; the argument
        // does not affect the result, and every card ends face up.
        for (int i = 0; i < stockCards.length; i++) {
            stockCards[i] = withFaceBit(stockCards[i], true);
        }
    }

    public static void markDirty() {
        // renderIfDirty does the actual drawing on its next call.
        needsRedraw = true;
    }

    public static void renderIfDirty() {
        // Nothing is drawn unless a method has set needsRedraw; the flag is cleared at the end,
        // after a full repaint.
        if (!needsRedraw) {
            return;
        }
        // With the constant selector the first case runs: the back-buffer clip covers the whole
        // 240 by 320 screen and hudDirty ends at 0.
        hudDirty = 1;
        switch (1) {
            case 1:
                backGraphics.setClip(0, 0, 240, 320);
                hudDirty = 0;
                break;
            case 2:
                backGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
                hudDirty = 0;
                break;
            case 3:
                hudDirty = 0;
                break;
            case 4:
                backGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
                if (cursor.getAnim() != 0) {
                    hudDirty = 0;
                }
                break;
            default:
                if (animCursor != null && animCursor.getAnim() == 3) {
                    backGraphics.setClip(0, 205, 105, 115);
                }
                break;
        }

        // Game boards
        switch (currentMode) {
            // Mode 20's board: the stock at (20, 50) shows a counter while cards remain and a
            // highlight once only the waste holds cards. The top waste card is at (50, 50), unless
            // animState 7 hides it. Foundations start at x 101, and seven columns sit 30 pixels
            // apart at y 110.
            case 20: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                drawIndex = -1;
                if (stockCount > 0) {
                    SolitaireScreen2.drawSlotCounter(g, 20, 50, -1);
                } else if (SolitaireScreen2.countCardsInPile(wastePile) > 0) {
                    SolitaireScreen2.drawSlotHighlight(g, 20, 50);
                }
                if (wasteCount > 0 && animState != 7) {
                    boolean selected = false;
                    if (hintShown && (activeMoveSrc == 3 || activeMoveDst == 3)) {
                        selected = true;
                    }
                    SolitaireScreen2.drawCard(g, wastePile[wasteCount - 1], 50, 50, selected, true);
                }
                SolitaireScreen2.drawColumns(g, 101, 50, 30, false);
                // wstart is passed on to drawCardStack: 7 for the first two columns when
                // optionBytes[6] is set, otherwise 18. Column 6 gets 10 when optionBytes[7] is
                // set.
                int wstart = optionBytes[6] != 0 ? 7 : 18;
                for (int i = 0; i < 7; i++) {
                    drawIndex = i;
                    int dot = 1;
                    // dot 0 marks the active column in gameState 0; every other column passes 1.
                    if (gameState == 0 && i == activeRow) {
                        dot = 0;
                    }
                    if (i == 2) {
                        wstart = 18;
                    }
                    if (i == 6 && optionBytes[7] != 0) {
                        wstart = 10;
                    }
                    // pickSlot is the card index to highlight in this column: the hint's source
                    // card when the hint starts here (activeMoveSrc 0), or the destination card
                    // when it ends here.
                    int pickSlot = -1;
                    if (hintShown) {
                        if (activeMoveSrc == 0 && hintRow == i) {
                            pickSlot = hintCol;
                        } else if (activeMoveDst == 0 && hintDstRow == i) {
                            pickSlot = hintDstCol;
                        }
                        // When the hint ends on an empty cell, a frame of sprite 18 (frame 5 - 7 *
                        // cardStyle) is drawn to mark it.
                        if (activeMoveDst == 0 && hintDstRow == i && boardCells[hintDstRow][hintDstCol] == 0) {
                            sprites[18].draw(g, 5 + -7 * cardStyle, 16 + i * 30, 110, 0);
                        }
                    }
                    SolitaireScreen2.drawCardStack(g, boardCells[i], 16 + i * 30, 110, 12, wstart, dot, pickSlot);
                }
                break;
            }
            // Mode 21 draws baseCard at (120, 49) beside the stock, and seven columns 30 pixels
            // apart at y 97, each passing 5 for the wstart argument.
            case 21: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                drawIndex = -1;
                SolitaireScreen2.drawCard(g, (byte) baseCard, 120, 49, false, true);
                if (stockCount > 0) {
                    SolitaireScreen2.drawSlotCounter(g, 90, 49, 1);
                }
                for (int i = 0; i < 7; i++) {
                    drawIndex = i;
                    int pickSlot = -1;
                    if (hintShown && hintRow == i) {
                        pickSlot = hintCol;
                    }
                    SolitaireScreen2.drawCardStack(g, boardCells[i], 15 + i * 30, 97, 12, 5, 1, pickSlot);
                }
                break;
            }
            // Mode 22 draws only the first card of each pile, five per row: x goes back to 50 and
            // y steps by 47 at piles 5 and 10. Example: pile 7 is drawn at x 110, y 107.
            case 22: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                drawIndex = -1;
                drawSubIndex = 0;
                if (stockCount > 0) {
                    SolitaireScreen2.drawSlotCounter(g, 120, 215, 0);
                }
                if (wastePile[0] != 0) {
                    SolitaireScreen2.drawCard(g, wastePile[0], 160, 200, false, true);
                }
                int x = 50;
                int y = 60;
                for (int i = 0; i < boardCells.length; i++) {
                    drawIndex = i;
                    if (i == 5 || i == 10) {
                        x = 50;
                        y += 47;
                    }
                    boolean selected = false;
                    // A pile is highlighted when it is the hint's source or target, or when it is
                    // selectedRow.
                    if (hintShown && (hintRow == i || hintDstRow == i) || selectedRow == i) {
                        selected = true;
                    }
                    // An empty pile shows frame 5 of sprite 18 in its place.
                    if (boardCells[i][0] != 0) {
                        SolitaireScreen2.drawCard(g, boardCells[i][0], x, y, selected, true);
                    } else {
                        sprites[18].draw(g, 5, x, y, 0);
                    }
                    x += 30;
                }
                break;
            }
            // Mode 23 draws a 5 by 5 grid with columns 30 pixels apart from x 77 and rows 45 apart
            // from y 50. Empty cells still advance y, so each cell keeps a fixed position.
            case 23: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                int x = 77;
                int y = 50;
                if (stockCount > 0) {
                    SolitaireScreen2.drawSlotCounter(g, 30, 130, 1);
                }
                for (int i = 0; i < 5; i++) {
                    drawIndex = i;
                    for (int j = 0; j < 5; j++) {
                        drawSubIndex = j;
                        if (!isCard(boardCells[i][j])) {
                            y += 45;
                        } else {
                            boolean selected = false;
                            // While a hint is shown, the selection highlight is hidden and only
                            // the hint's two cells are marked.
                            if (hintShown) {
                                if (i == hintRow && j == hintCol || i == hintDstRow && j == hintDstCol) {
                                    selected = true;
                                }
                            } else if (i == selectedRow && j == selectedCol) {
                                selected = true;
                            }
                            SolitaireScreen2.drawCard(g, boardCells[i][j], x, y, selected, true);
                            y += 45;
                        }
                    }
                    x += 30;
                    y = 50;
                }
                break;
            }
            case 24: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                // Mode 24's free cells sit 25 pixels apart on the top row. An empty cell shows a
                // sprite-18 frame, drawn again when the hint points at it.
                for (int j = 0; j < cellData.length; j++) {
                    boolean selected = false;
                    if (hintShown && (activeMoveSrc == 4 && hintRow == j || activeMoveDst == 4 && hintDstRow == j)) {
                        selected = true;
                    }
                    if (isCard(cellData[j])) {
                        SolitaireScreen2.drawCard(g, cellData[j], 15 + j * 25, 50, selected, true);
                    } else {
                        sprites[18].draw(g, 5 + 7 * cardStyle, 15 + j * 25, 50, 0);
                        if (selected) {
                            sprites[18].draw(g, 5 + 7 * cardStyle, 15 + j * 25, 50, 0);
                        }
                    }
                }
                SolitaireScreen2.drawColumns(g, 127, 50, 25, false);
                // The first three of eight columns use 8 when optionBytes[6] is set, the rest 18,
                // and column 7 uses 12 when optionBytes[7] is set.
                int wstart = optionBytes[6] != 0 ? 8 : 18;
                for (int i = 0; i < 8; i++) {
                    int dot = 1;
                    // Here the active column is marked whatever gameState holds.
                    if (i == activeRow) {
                        dot = 0;
                    }
                    if (i == 3) {
                        wstart = 18;
                    }
                    if (i == 7 && optionBytes[7] != 0) {
                        wstart = 12;
                    }
                    int pickSlot = -1;
                    if (hintShown) {
                        if (activeMoveSrc == 0 && hintRow == i) {
                            pickSlot = hintCol;
                        } else if (activeMoveDst == 0 && hintDstRow == i) {
                            pickSlot = hintDstCol;
                        }
                        if (activeMoveDst == 0 && hintDstRow == i && boardCells[hintDstRow][0] == 0) {
                            sprites[18].draw(g, 5 + 7 * cardStyle, 20 + i * 25, 90, 0);
                        }
                    }
                    drawIndex = i;
                    SolitaireScreen2.drawCardStack(g, boardCells[i], 20 + i * 25, 90, 11, wstart, dot, pickSlot);
                }
                break;
            }
            // Mode 25 draws four piles 35 pixels apart from x 65. A card is highlighted only when
            // the hint or the selection points at exactly the pile's top index.
            case 25: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                drawIndex = -1;
                if (stockCount > 0) {
                    SolitaireScreen2.drawSlotCounter(g, 117, 50, 1);
                }
                if (baseCard != 0) {
                    SolitaireScreen2.drawCard(g, (byte) baseCard, 152, 50, false, true);
                }
                for (int i = 0; i < 4; i++) {
                    int dot = 1;
                    if (i == activeRow) {
                        dot = 0;
                    }
                    int pickSlot = -1;
                    int top = SolitaireScreen2.countCardsInPile(boardCells[i]) - 1;
                    if (hintShown && (i == hintRow && top == hintCol || i == hintDstRow && top == hintDstCol)) {
                        pickSlot = top;
                    }
                    if (i == selectedRow && top == selectedCol) {
                        pickSlot = top;
                    }
                    drawIndex = i;
                    SolitaireScreen2.drawCardStack(g, boardCells[i], 65 + i * 35, 105, 12, 13, dot, pickSlot);
                }
                break;
            }
            // Mode 26 shows the stock as its next card, stockCards[deckSize - stockCount], so the
            // stock is drawn from the front of the array. Example: deckSize 52 and stockCount 20
            // show index 32.
            case 26: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                if (stockCount > 0) {
                    boolean selected = false;
                    if (hintShown && (activeMoveSrc == 2 || activeMoveDst == 2)) {
                        selected = true;
                    }
                    SolitaireScreen2.drawCard(g, stockCards[deckSize - stockCount], 20, 50, selected, true);
                } else if (SolitaireScreen2.countCardsInPile(wastePile) > 0) {
                    // With the stock empty, the redeal highlight shows while redealCount is below
                    // 2, and frame 6 of sprite 18 appears after that.
                    if (redealCount < 2) {
                        SolitaireScreen2.drawSlotHighlight(g, 20, 50);
                    } else {
                        sprites[18].draw(g, 6, 20, 50, 0);
                    }
                }
                if (wasteCount > 0 && animState != 9) {
                    boolean selected = false;
                    if (hintShown && (activeMoveSrc == 3 || activeMoveDst == 3) || selectedRow == -2) {
                        selected = true;
                    }
                    SolitaireScreen2.drawCard(g, wastePile[wasteCount - 1], 50, 50, selected, true);
                }
                // Seven rows are drawn 12 pixels apart. After a row's last card, x becomes 106
                // minus 15 per card of that row; for example a 3-card row sets the next start to
                // 61.
                int x = 106;
                int y = 90;
                for (int row = 0; row < 7; row++) {
                    drawSubIndex = row;
                    for (int col = 0; col < boardCells[row].length; col++) {
                        drawIndex = col;
                        if (boardCells[row][col] != 0) {
                            // In this layout the column index is compared with the row fields and
                            // the other way round: selectedRow and hintRow hold columns,
                            // selectedCol and hintCol hold rows.
                            boolean selected = row == highlightRow || row == selectedCol && col == selectedRow
                                    || hintShown && (hintRow == col && hintCol == row || hintDstRow == col && hintDstCol == row);
                            SolitaireScreen2.drawCard(g, boardCells[row][col], x, y, selected, true);
                        }
                        if (col != boardCells[row].length - 1) {
                            x += 30;
                        } else {
                            x = 106 - boardCells[row].length * 30 / 2;
                        }
                    }
                    y += 12;
                }
                break;
            }
            // Mode 27 draws seven columns with no stock or waste, using wstart 6 or 12 for the
            // first two columns and 10 for column 6 when optionBytes[7] is set.
            case 27: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                SolitaireScreen2.drawColumns(g, 105, 50, 30, false);
                int wstart = optionBytes[6] != 0 ? 6 : 12;
                for (int i = 0; i < 7; i++) {
                    drawIndex = i;
                    if (i == 2) {
                        wstart = 12;
                    }
                    if (i == 6 && optionBytes[7] != 0) {
                        wstart = 10;
                    }
                    int dot = 1;
                    if (gameState == 0 && i == activeRow) {
                        // The active column gets dot 2 instead of 0 once blinkTimer reaches
                        // (wstart << 1) - 2 while blinkLevel is positive. Example: wstart 12 gives
                        // a threshold of 22.
                        if (blinkTimer >= (wstart << 1) - 2 && blinkLevel > 0) {
                            dot = 2;
                        } else {
                            dot = 0;
                        }
                    }
                    int pickSlot = -1;
                    if (hintShown) {
                        if (activeMoveSrc == 0 && hintRow == i) {
                            pickSlot = hintCol;
                        } else if (activeMoveDst == 0 && hintDstRow == i) {
                            pickSlot = hintDstCol;
                        }
                        if (activeMoveDst == 0 && hintDstRow == i && boardCells[hintDstRow][hintDstCol] == 0) {
                            sprites[18].draw(g, 5 + -7 * cardStyle, 15 + i * 30, 110, 0);
                        }
                    }
                    SolitaireScreen2.drawCardStack(g, boardCells[i], 15 + i * 30, 110, 12, wstart, dot, pickSlot);
                }
                break;
            }
            // Mode 28 draws the cellData pile as a stack at (25, 100) with drawIndex -2, and four
            // columns from x 100 at y 105. An empty stock shows frame 6 of sprite 18.
            case 28: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                if (stockCount > 0) {
                    SolitaireScreen2.drawSlotCounter(g, 25, 50, -1);
                } else {
                    sprites[18].draw(g, 6, 25, 50, 0);
                }
                if (wasteCount > 0) {
                    boolean selected = false;
                    if (hintShown && (activeMoveSrc == 3 || activeMoveDst == 3)) {
                        selected = true;
                    }
                    SolitaireScreen2.drawCard(g, wastePile[wasteCount - 1], 55, 50, selected, true);
                }
                SolitaireScreen2.drawColumns(g, 100, 50, 30, false);
                int dot = 1;
                if (gameState == 4) {
                    dot = 0;
                }
                int pickSlot = -1;
                if (hintShown && (activeMoveSrc == 4 || activeMoveDst == 4)) {
                    // A hint on the cell pile highlights its top card.
                    pickSlot = SolitaireScreen2.countCardsInPile(cellData) - 1;
                }
                drawIndex = -2;
                SolitaireScreen2.drawCardStack(g, cellData, 25, 100, 12, optionBytes[6] != 0 ? 6 : 13, dot, pickSlot);
                for (int i = 0; i < 4; i++) {
                    drawIndex = i;
                    int pickSlot2 = -1;
                    if (hintShown) {
                        if (activeMoveSrc == 0 && hintRow == i) {
                            pickSlot2 = hintCol;
                        } else if (activeMoveDst == 0 && hintDstRow == i) {
                            pickSlot2 = hintDstCol;
                        }
                        if (activeMoveDst == 0 && hintDstRow == i && boardCells[hintDstRow][hintDstCol] == 0) {
                            sprites[18].draw(g, 5 + -7 * cardStyle, 100 + i * 30, 105, 0);
                        }
                    }
                    int dot2 = 1;
                    if (gameState == 0 && i == activeRow) {
                        dot2 = 0;
                    }
                    int spacing = 12;
                    // Only column 3 uses 10 when optionBytes[7] is set; the others use 12.
                    if (i == 3 && optionBytes[7] != 0) {
                        spacing = 10;
                    }
                    SolitaireScreen2.drawCardStack(g, boardCells[i], 100 + i * 30, 105, 12, spacing, dot2, pickSlot2);
                }
                break;
            }
            // Mode 29 draws six columns from x 16, and pile 6 is drawn separately with drawPile at
            // (198, 50) using bouquetSelection.
            case 29: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                if (wasteCount > 0 && animState != 7) {
                    boolean selected = false;
                    if (hintShown && (activeMoveSrc == 3 || activeMoveDst == 3)) {
                        selected = true;
                    }
                    SolitaireScreen2.drawCard(g, wastePile[wasteCount - 1], 50, 50, selected, true);
                }
                SolitaireScreen2.drawColumns(g, 50, 50, 30, false);
                int wstart = optionBytes[6] != 0 ? 8 : 14;
                for (int i = 0; i < 6; i++) {
                    drawIndex = i;
                    int dot = 1;
                    if (gameState == 0 && i == activeRow) {
                        dot = 0;
                    }
                    if (i == 2) {
                        wstart = 14;
                    }
                    int pickSlot = -1;
                    if (hintShown) {
                        if (activeMoveSrc == 0 && hintRow == i) {
                            pickSlot = hintCol;
                        } else if (activeMoveDst == 0 && hintDstRow == i) {
                            pickSlot = hintDstCol;
                        }
                        if (activeMoveDst == 0 && hintDstRow == i && boardCells[hintDstRow][hintDstCol] == 0) {
                            sprites[18].draw(g, 5 + -7 * cardStyle, 16 + i * 30, 110, 0);
                        }
                    }
                    SolitaireScreen2.drawCardStack(g, boardCells[i], 16 + i * 30, 110, 12, wstart, dot, pickSlot);
                }
                drawIndex = 6;
                drawPile(g, 6, boardCells[6], 198, 50, bouquetSelection, -1, false);
                break;
            }
            // Mode 30 draws ten columns 22 pixels apart from x 10 at y 100. The first three use 8
            // when optionBytes[6] is set, and columns 8 and 9 use 12 when optionBytes[7] is set.
            case 30: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                drawIndex = -1;
                if (stockCount > 0) {
                    SolitaireScreen2.drawSlotCounter(g, 20, 50, -1);
                }
                SolitaireScreen2.drawColumns(g, 55, 50, 22, true);
                int wstart = optionBytes[6] != 0 ? 8 : 16;
                for (int i = 0; i < 10; i++) {
                    drawIndex = i;
                    int dot = 1;
                    if (gameState == 0 && i == activeRow) {
                        dot = 0;
                    }
                    if (i == 3) {
                        wstart = 16;
                    }
                    if (i >= 8 && optionBytes[7] != 0) {
                        wstart = 12;
                    }
                    int pickSlot = -1;
                    if (hintShown) {
                        if (activeMoveSrc == 0 && hintRow == i) {
                            pickSlot = hintCol;
                        } else if (activeMoveDst == 0 && hintDstRow == i) {
                            pickSlot = hintDstCol;
                        }
                        if (activeMoveDst == 0 && hintDstRow == i && boardCells[hintDstRow][hintDstCol] == 0) {
                            sprites[18].draw(g, 5 + 7 * cardStyle, 10 + i * 22, 100, 0);
                        }
                    }
                    SolitaireScreen2.drawCardStack(g, boardCells[i], 10 + i * 22, 100, 11, wstart, dot, pickSlot);
                }
                break;
            }
            // Mode 31 draws piles seven per row, 31 pixels apart from x 14, each new row 90 pixels
            // lower, with baseCard at (106, 150) in between.
            case 31: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                SolitaireScreen2.drawCard(g, (byte) baseCard, 106, 150, false, true);
                int x = 14;
                int y = 50;
                for (int i = 0; i < boardCells.length; i++) {
                    drawIndex = i;
                    if (i == 7 || i == 14) {
                        x = 14;
                        y += 90;
                    }
                    int pickSlot = -1;
                    if (hintShown && hintRow == i) {
                        pickSlot = hintCol;
                    }
                    SolitaireScreen2.drawCardStack(g, boardCells[i], x, y, 12, 3, 0, pickSlot);
                    x += 31;
                }
                break;
            }
            // Mode 32 draws a 4 by 4 grid, 30 pixels across from x 90 and 45 down from y 52.
            // Face-down cards are drawn as empty slots.
            case 32: {
                Graphics g = backGraphics;
                setGraphics(g);
                paintPlayfield(g, true, true);
                int x = 90;
                int y = 52;
                for (int i = 0; i < 4; i++) {
                    drawIndex = i;
                    for (int j = 0; j < 4; j++) {
                        drawSubIndex = j;
                        // Drawing also moves the cursor onto the active cell, so cursorX and
                        // cursorY are only current after a repaint.
                        if (activeRow == i && activeCol == j) {
                            cursorX = x;
                            cursorY = y;
                            cursor.setPosition(cursorX, cursorY);
                        }
                        if (isCard(boardCells[i][j])) {
                            if (isFaceUp(boardCells[i][j])) {
                                SolitaireScreen2.drawCard(g, boardCells[i][j], x, y, false, true);
                                // selectFirstFaceUp, set when dialog 16 restores a mode 32 game,
                                // picks the first face-up card in row-major order as the selection
                                // and is then cleared, so this happens during one repaint only.
                                if (selectFirstFaceUp) {
                                    selectedRow = i;
                                    selectedCol = j;
                                    selectFirstFaceUp = false;
                                }
                            } else {
                                SolitaireScreen2.drawEmptySlot(g, x, y, true);
                            }
                        }
                        y += 45;
                    }
                    x += 30;
                    y = 52;
                }
                break;
            }
            case 33:
                SolitaireScreen.paintShuffleGame(backGraphics);
                break;
            default:
                break;
        }

        // Menu screens drawn to the back buffer
        switch (currentMode) {
            // Menu screens after the boards are drawn into the back buffer too, and are copied to
            // the screen below.
            case 1:
                backGraphics.setClip(0, 0, 240, 320);
                paintLevelSelect(backGraphics);
                paintHudLabels(backGraphics);
                break;
            case 3:
                backGraphics.setClip(0, 0, 240, 320);
                sprites[1].draw(backGraphics, 0, 0, 0, 0);
                paintFrame(backGraphics, menuFrame, 0, 0);
                paintHudLabels(backGraphics);
                break;
            case 7: {
                backGraphics.setClip(0, 0, 240, 320);
                Graphics g = backGraphics;
                // Mode 7 repaints frame 4 only when stateChanged is set: the whole screen in
                // subState 0, otherwise from y 160 down.
                if (stateChanged) {
                    if (subState == 0) {
                        g.setClip(0, 0, 240, 320);
                    } else {
                        g.setClip(0, 160, 240, 320);
                    }
                    paintFrame(g, 4, 0, 0);
                    stateChanged = false;
                }
                break;
            }
            case 12:
                if (sprites[1] != null) {
                    sprites[1].draw(backGraphics, 0, 0, 0, 0);
                }
                break;
            case 14:
                PlatformSupport.paint(backGraphics);
                break;
            case 15: {
                Graphics g = backGraphics;
                paintBackground(g);
                drawMessageBox(messageText, g, 120, 160, true);
                break;
            }
            case 16: {
                Graphics g = backGraphics;
                g.setClip(0, 0, 240, 320);
                sprites[19].draw(g, 0, 0, 320, 0);
                drawMessageBox(messageText, g, 120, 160, false);
                break;
            }
            case 18: {
                Graphics g = backGraphics;
                g.setClip(0, 0, 240, 320);
                paintBackground(g);
                paintFrame(g, 44, 0, 0);
                paintHudLabels(backGraphics);
                break;
            }
            case 19:
                if (subState == 0) {
                    backGraphics.setClip(0, 0, 240, 320);
                    paintBackground(backGraphics);
                    paintFrame(backGraphics, 18, 0, 0);
                }
                break;
            case 100: {
                backGraphics.setClip(0, 0, 240, 320);
                Graphics g = backGraphics;
                paintFrame(g, 35, 0, 0);
                break;
            }
            case 102: {
                backGraphics.setClip(0, 0, 240, 320);
                Graphics g = backGraphics;
                paintFrame(g, 38, 0, 0);
                break;
            }
            case 103: {
                // Diary screen with a scrolling text area
                backGraphics.setClip(0, 0, 240, 320);
                Graphics g = backGraphics;
                if (dirtyFlag) {
                    g.setClip(0, 0, 240, 320);
                    paintFrame(g, 39, 0, 0);
                    dirtyFlag = false;
                }
                // The panel's position and size come from item 1 of frame 39, the text area from
                // item 4 of frame 41, and item 3 of frame 41 is the scroll thumb moved to match
                // scrollPos.
                loadElement(39, 1);
                int panelX = offsetX;
                int panelY = offsetY;
                int panelH = frameHeight;
                g.setClip(offsetX, offsetY, frameWidth, frameHeight);
                loadElement(41, 4);
                int clipH = frameHeight;
                int clipY = offsetY;
                int clipW = frameWidth;
                int clipX = offsetX;
                loadElement(41, 3);
                // The scroll thumb moves over the height of the bar left after the thumb, in
                // proportion to scrollPos. This divides by zero if contentHeight equals clipH
                // while panelH is still smaller than contentHeight.
                offsetY = panelH >= contentHeight ? clipY
                        : clipY + scrollPos * (clipH - scrollThumbHeight) / (contentHeight - clipH);
                storeElement(41, 3);
                paintFrame(g, 41, panelX, panelY);

                int drawX = panelX + clipX;
                int drawY = panelY + clipY;
                // The ruled lines scroll with the text through scrollPos % 16. Example: scrollPos
                // 20 raises them by 4 on top of the fixed 4, and they repeat every 16 pixels until
                // the area height plus one line is covered.
                int lineY = drawY - scrollPos % 16 - 4;
                for (int r = 1; r <= clipH + 16; r += 16) {
                    g.setColor(10721210);
                    g.drawLine(drawX, lineY + r, drawX + clipW, lineY + r);
                }

                // Tab 2 draws frame 54 shifted by the scroll and tab 3 draws frame 51 without
                // scrolling; the other tabs draw diaryText wrapped to the panel width.
                if (diaryTab == 2) {
                    paintFrame(g, 54, 0, -4 - scrollPos);
                    break;
                }
                if (diaryTab != 3) {
                    short[] lines = sprites[3].wrapText(diaryText, frameWidth);
                    sprites[3].setPalette(1);
                    sprites[3].drawText(g, diaryText, lines, drawX, drawY - scrollPos, 0, -1, 20);
                    break;
                }
                paintFrame(g, 51, 0, 0);
                break;
            }
            case 122:
                SolitaireScreen.paintShuffleGame(backGraphics);
                break;
            case 219: {
                // Calendar
                backGraphics.setClip(0, 0, 240, 320);
                Graphics g = backGraphics;
                paintFrame(g, 40, 0, 0);
                // Days fill a seven-column grid of 30-pixel cells starting at dayColumn, which
                // setCalendarMonth sets to the first weekday. Example: a month starting in column
                // 5 puts day 1 in column 5 and day 3 at column 0 of week 1.
                int week = 0;
                for (int day = 1; day <= monthDays; day++) {
                    int tX = dayColumn * 30 + 31;
                    int tY = week * 30 + 136;
                    // The selected day gets a white 26 by 26 frame around its number.
                    if (day == selectedDay) {
                        g.setColor(16777215);
                        g.drawRect(dayColumn * 30 + 19, week * 30 + 123, 26, 26);
                    }
                    dayColumn++;
                    // Uses palette 1 for the first weekday column, which is 1 after the increment.
                    sprites[22].setPalette(dayColumn == 1 ? 1 : 0);
                    sprites[22].drawText(g, "" + day, tX, tY, 3);
                    if (dayColumn == 7) {
                        week++;
                        dayColumn = 0;
                    }
                }
                // dayColumn serves as the loop's column counter, so it is restored from
                // todayIndex, which setCalendarMonth set to the same first weekday.
                dayColumn = todayIndex;
                break;
            }
            case 222:
                backGraphics.setClip(0, 0, 240, 320);
                paintFrame(backGraphics, 52, 0, 0);
                break;
            default:
                break;
        }

        // The back buffer is copied to the screen except in mode 2; everything below draws
        // straight onto screenGraphics over it.
        if (currentMode != 2) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        }

        // The cursor is drawn over boards and menus, except in modes 17 and 107.
        if (cursorShown && cursor != null && currentMode != 17 && currentMode != 107) {
            SolitaireScreen2.drawCursor(screenGraphics);
        }

        if (currentMode == 109) {
            drawMessageBox(messageText, screenGraphics, 120, 160, false);
        } else if (currentMode == 9) {
            Graphics g = screenGraphics;
            paintFrame(g, 13, 0, 0);
        } else if (currentMode == 10) {
            Graphics g = screenGraphics;
            // Mode 10 is drawn only when lastFrame is not 109. Any exception while drawing it is
            // printed and ignored, so the rest of the frame still draws.
            if (lastFrame != 109) {
                try {
                    sprites[14].draw(g, 0, 0, 26, 0);
                    if (sound == 0) {
                        paintFrame(g, 14, 0, 0);
                    } else {
                        drawMessageBox(messageText, g, 120, 160, false);
                    }
                    sprites[19].draw(g, 0, 0, 320, 0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else if (currentMode == 105) {
            Graphics g = screenGraphics;
            g.setClip(0, 0, 240, 320);
            paintFrame(g, pauseFrame, 0, 0);
        } else if (currentMode == 110) {
            Graphics g = screenGraphics;
            g.setClip(0, 0, 240, 320);
            paintFrame(g, menuId, 0, 0);
        } else if (currentMode == 11) {
            Graphics g = screenGraphics;
            paintBackground(g);
            paintFrame(g, 18, 0, 0);
        } else if (currentMode == 220) {
            backGraphics.setClip(0, 0, 240, 320);
            paintMap(backGraphics);
        } else if (currentMode == 17) {
            Graphics g = screenGraphics;
            // Mode 17 shows choiceText, set by showComment, in a box centred at (168, 256);
            // drawMessageBox narrows the wrap width to 120 in this mode.
            drawMessageBox(buildString(choiceText), g, 168, 256, false);
            g.setClip(0, 160, 120, 160);
            sprites[19].draw(g, 0, 0, 320, 0);
        } else if (currentMode == 19) {
            paintList(screenGraphics);
        } else if (currentMode == 12) {
            Graphics g = screenGraphics;
            g.setClip(0, 0, 240, 320);
            paintFrame(g, menuId, 0, 0);
        } else if (currentMode == 6) {
            paintLevelSelect(screenGraphics);
        }

        if (currentMode == 140 || currentMode == 141) {
            drawMessageBox(messageText, screenGraphics, 120, 160, false);
        }

        // The character is drawn over game modes 20 to 33 and mode 109, only with optionBytes[6]
        // set, outside the tutorial, not in mode 31, not for playerType 3, and not after frames 8
        // or 9.
        if (!tutorialActive && (currentMode >= 20 && currentMode < 34 || currentMode == 109) && optionBytes[6] != 0
                && currentMode != 31 && playerType != 3 && lastFrame != 8 && lastFrame != 9) {
            drawCharacter(screenGraphics, 0, 320);
        }

        // Tutorial overlay
        if (tutorialActive && currentMode >= 20 && currentMode < 34) {
            // The overlay is drawn on the screen with the full clip, after the board copy, so it
            // sits above the cards.
            screenGraphics.setClip(0, 0, 240, 320);
            if (tutorialFrame != -1) {
                paintFrame(screenGraphics, tutorialFrame, 0, sceneOffsetY);
                // menuCursors tick through the shared graphics field, so it is pointed at the
                // screen for the loop and restored afterwards. Cursor i follows item i + 1 of the
                // overlay frame; an item whose frameAnim is -1 leaves its cursor alone.
                Graphics savedGraphics = graphics;
                graphics = screenGraphics;
                for (int i = 0; i < menuCursors.length; i++) {
                    loadElement(tutorialFrame, i + 1);
                    if (frameAnim != -1) {
                        if (menuCursors[i].getAnim() != frameAnim) {
                            menuCursors[i].setAnim(frameAnim, -1);
                        }
                        menuCursors[i].setPosition(offsetX, offsetY);
                        menuCursors[i].setSpeed(5);
                        menuCursors[i].tick();
                    }
                }
                graphics = savedGraphics;
                elementFrame = stakeTier;
            }
            // Opcode 52's panel (frame 20) and opcode 39's panel with its cinematic are drawn at
            // sceneOffsetY, the vertical offset those opcodes computed.
            if (tutFirst != -1) {
                paintFrame(screenGraphics, 20, 0, sceneOffsetY);
            }
            if (tutorialTextShown) {
                paintFrame(screenGraphics, currentScene, 0, sceneOffsetY);
                SolitaireScreen2.updateCinematic();
                SolitaireScreen2.drawCinematicPages(cursorLimit, fontsPosY);
            }
        }

        // Mode 107, which checkScriptRules requests after an award, draws frame 9 and the
        // character above the board.
        if (currentMode == 107 && lastFrame == 107) {
            if (cursorShown) {
                SolitaireScreen2.drawCursor(screenGraphics);
            }
            screenGraphics.setClip(0, 0, 240, 320);
            paintFrame(screenGraphics, 9, 0, 0);
            drawCharacter(screenGraphics, 0, 320);
        }
        // HUD labels are drawn last, above every other layer.
        paintHudLabels(screenGraphics);
        needsRedraw = false;
    }

    public static void playSoundEffect(int sfxID) {
        // The tone and the character's animation use the same id; the second setAnim argument 1,
        // unlike the -1 used elsewhere, is passed for these one-shot effects. Id 2 also starts
        // music 8.
        playTone(sfxID);
        animCursor.setAnim(sfxID, 1);
        if (sfxID == 2) {
            playMusic(8);
        }
    }

    private static void drawCharacter(Graphics g, int x, int y) {
        // Nothing is drawn before sprite slot 19 has created animCursor.
        if (animCursor == null) {
            return;
        }
        // The character always sits at (0, 320), clipped to the 115 by 120 area at the bottom
        // left, whatever position is passed in.
        animCursor.setPosition(0, 320);
        g.setClip(0, 200, 115, 120);
        if (!animCursor.isRunning()) {
            animCursor.setSpeed(10);
        } else {
            animCursor.setAnim(0, -1);
        }
        // A startTime above 180 switches to animation 3, and a startTime back at 1 or below
        // returns animation 3 to 0.
        if (startTime > 180L && animCursor.getAnim() != 3) {
            animCursor.setAnim(3, -1);
        } else if (startTime <= 1L && animCursor.getAnim() == 3) {
            animCursor.setAnim(0, -1);
        }
        animCursor.tick();
    }

    // Draws a centered text box, optionally with the title line
    public static void drawMessageBox(String text, Graphics g, int x, int y, boolean withTitle) {
        // The box is centred on y. lines[0] holds the line count from wrapText, and each line
        // takes the line height plus 3 pixels.
        int wrapWidth = 230;
        if (currentMode == 17) {
            wrapWidth = 120;
        }
        sprites[22].setStyle(3);
        short[] lines = sprites[22].wrapText(text, wrapWidth);
        int titleH = withTitle ? sprites[22].getLineHeight() : 0;
        // Example: four lines of height 20 with a title give textH 92, titleH 20 and margin 40, so
        // commonY = 160 - 56 - 40 = 64.
        int textH = lines[0] * sprites[22].getLineHeight() + lines[0] * 3;
        int margin = 10 * (withTitle ? 4 : 2);
        int commonY = y - (titleH + textH >> 1) - margin;
        // The clip is 3 pixels taller than the fill so the bottom separator line is not cut off.
        g.setClip(0, commonY, 240, textH + titleH + margin + 3);
        fillColorRect(g, -1073741824, 0, commonY, 240, textH + titleH + margin);
        sprites[22].setPalette(0);
        if (withTitle) {
            // Sprite 33's separator is drawn above the title, below the title, and below the text.
            sprites[33].draw(g, 0, 0, commonY, 0);
            commonY += 10;
            sprites[22].drawText(g, msgTitle, x, commonY, 17);
            commonY += sprites[22].getLineHeight() + 10;
        }
        sprites[33].draw(g, 0, 0, commonY, 0);
        commonY += 10;
        sprites[22].drawText(g, text, lines, x, commonY, 0, -1, 17);
        sprites[33].draw(g, 0, 0, commonY + (textH + 10), 0);
        g.setClip(0, 0, 240, 320);
    }

    public static void layoutLabels() {
        // One palette from labelPalettes colours both fonts 18 and 19 for the label.
        byte palette = labelPalettes[labelIndex];
        fonts[18].setPalette(palette);
        fonts[19].setPalette(palette);
        loadElement(9, 1);
        int top = offsetY;
        loadElement(9, 2);
        int textTop = offsetY;
        labelTexts[0] = labelStrings[labelIndex];
        labelSlot = 0;
        storeElement(9, 2);
        // Item 3 is placed below the text and item 5 stretches from item 1's top down to it.
        // Example: three lines of height 20 with spacing 2 give 60 + 5 * 2 = 70 pixels of text.
        int lines = countLines(labelTexts[0], 9, 2);
        int textHeight = lines * sprites[22].getLineHeight() + (lines + 2) * sprites[22].getSpacing();
        loadElement(9, 3);
        int bottom = offsetY = textTop + textHeight;
        storeElement(9, 3);
        loadElement(9, 5);
        frameHeight = bottom - top;
        storeElement(9, 5);
        loadElement(9, 9);
        // Item 9 shows the game index (currentGame - 20) as its frame.
        elementFrame = currentGame - 20;
        storeElement(9, 9);
        playMusic(4);
    }

    public static void startupFrame() {
        // On the first frame, setSpeed starts the loader and the one-time startup runs. Later
        // frames just wait for the 3000 ms timer and then move to scene 218.
        if (!loader.isRunning()) {
            loader.setSpeed(15);
            if (loader.isRunning()) {
                setTimer(3000L);
                formatBuffer = new StringBuffer();
                numberBuffer = new StringBuffer();
                loadConfig();
                loadProgress();
                resetAccumulator();
                // Slot 24 opens and closes resource "/2" itself, so it has to finish before "/1"
                // is opened for the sprites that follow.
                loadSpriteSlot(24);
                loadResource("/1");
                // Sprite 33 and slots 22 and 51 are read from "/1" while it is open; closeStream
                // ends it before the table "/EN" is loaded.
                extraSprite = loadSprite(33, false);
                loadSpriteSlot(22);
                loadSpriteSlot(51);
                closeStream();
                loadTable("/EN", 0);
                loadStats();
                updateToday();
                startLevel();
                loadMidiTracks();
                PlatformSupport.initPlatform(midlet, SolitaireMIDlet.display, getScreenWidth(), getScreenHeight());
                canDraw = false;
            }
        } else if (isTimerDone()) {
            advanceScene(218);
        }
        // Each frame clears the screen to white before the loader animation ticks.
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 240, 320);
        graphics = screenGraphics;
        loader.tick();
    }

    public static void updateLoader() {
        drawLoader();
        switch (loadPhase) {
            case 1:
                // Release the sprites that are not kept between screens
                if (loadIndex < sprites.length) {
                    // Slots 22, 33 and 51 are kept because drawLoader and drawMessageBox draw with
                    // them during loading. An unloaded slot returns without advancing loadIndex;
                    // unloadSpriteSlot nulls it, so the next call passes it by.
                    if (sprites[loadIndex] != null && 22 != loadIndex && 33 != loadIndex && 51 != loadIndex) {
                        unloadSpriteSlot(loadIndex);
                        return;
                    }
                    loadIndex++;
                    return;
                }
                // Once every slot has been checked, loading switches to phase 2 and the cached
                // byte buffers are dropped.
                loadIndex = 0;
                loadPhase = 2;
                if (animBuffer != null) {
                    animBuffer = null;
                }
                if (saveBytes2 != null) {
                    saveBytes2 = null;
                    return;
                }
                break;
            case 2:
                // Load one resource per frame
                while (loadIndex < menuOptions.length) {
                    // menuOptions is a load list: -2 followed by a number opens resource
                    // "/number", -1 closes the stream, and other values are sprite slots loaded
                    // when empty. Each call loads at most one entry, so drawLoader can show
                    // progress in between; slots that are already loaded are passed over within
                    // the same call.
                    if (menuOptions[loadIndex] == -2) {
                        loadResource("/" + menuOptions[loadIndex + 1]);
                        loadIndex += 2;
                        // The -2 entry covers two list slots but counts one step of loadCount.
                        loadCount++;
                        return;
                    }
                    if (menuOptions[loadIndex] == -1) {
                        closeStream();
                        loadIndex++;
                        loadCount++;
                        return;
                    }
                    if (sprites[menuOptions[loadIndex]] == null) {
                        loadSpriteSlot(menuOptions[loadIndex]);
                        loadIndex++;
                        loadCount++;
                        return;
                    }
                    loadIndex++;
                    loadCount++;
                }
                // Once the list is done, level 3 also loads the music tracks.
                if (requestedLevel == 3) {
                    loadMidiTracks();
                }
                // Demo screens stop in phase 3 until a key from 1 to 19 is pressed; others switch
                // to requestedLevel at once.
                if (isDemoScreen) {
                    loadPhase = 3;
                    return;
                }
                setNextMode(requestedLevel, true, true);
                return;
            case 3:
                if (firstPressedKey() >= 1 && firstPressedKey() <= 19) {
                    setNextMode(requestedLevel, true, true);
                }
                break;
            default:
                break;
        }
    }

    public static void drawLoader() {
        // Once subState is non-zero, only the bottom 107 rows are redrawn, unless repaintPending
        // asks for the whole screen.
        if (subState != 0 && !repaintPending) {
            screenGraphics.setClip(0, 213, 240, 107);
        } else {
            screenGraphics.setClip(0, 0, 240, 320);
        }
        int color = -12906150;
        // The background colour depends on levelIndex only on demo screens or when coming from
        // screens 8, 10 or 6.
        if (isDemoScreen || lastScreen == 8 || lastScreen == 10 || lastScreen == 6) {
            switch (levelIndex) {
                case 0:
                    color = -11132649;
                    break;
                case 1:
                    color = -15763;
                    break;
                case 2:
                    color = -11194012;
                    break;
                case 3:
                    color = -14538895;
                    break;
                case 4:
                    color = -15309201;
                    break;
                case 5:
                    color = -8648955;
                    break;
                default:
                    break;
            }
        }
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 240, 213);
        fillColorRect(screenGraphics, color, 0, 213, 240, 107);

        if ((subState == 0 || repaintPending) && isDemoScreen) {
            // The tip is chosen in subState 0 only, from string 730 plus randomInt(0, 19) for
            // playerType 1 or randomInt(0, 6) otherwise. Later frames redraw the same text.
            if (subState == 0) {
                msgTitle = buildString(729);
                messageText = buildString(730 + randomInt(0, playerType == 1 ? 19 : 6));
            }
            drawMessageBox(messageText, screenGraphics, 120, 160, true);
        }
        if (loadPhase != 3) {
            // Example: loadCount 5 of loadTotal 20 gives 25%, which shows frame 2 of sprite 51.
            // The text is capped at 100%.
            int percent = loadCount * 100 / loadTotal;
            int frameIndex = percent / 10 % 13;
            sprites[51].draw(screenGraphics, frameIndex, 120, 267, 0);
            sprites[22].setPalette(1);
            sprites[22].drawText(screenGraphics, (percent > 100 ? 100 : percent) + "%", 120, 285, 17);
            return;
        }
        // Blinking prompt once loading is done
        if (elapsedTime % 30L > 10L) {
            // The prompt appears while elapsedTime % 30 is 11 to 29, so it blinks with a 30-tick
            // cycle.
            paintFrame(screenGraphics, 55, 0, 0);
        }
    }

    public static void loadSpriteSlot(int index) {
        // Maps a slot number to its sprite resource and links fonts entries or cursors to the same
        // object; unloadSpriteSlot clears several of these links again.
        switch (index) {
            case 0:
                sprites[0] = loadSprite(8, true);
                return;
            case 1:
                fonts[20] = sprites[1] = loadSprite(0, false);
                return;
            case 3:
                fonts[0] = sprites[3] = loadSpriteWithTable(28, 9, true);
                return;
            case 10:
                sprites[10] = loadSprite(10, true);
                return;
            case 11:
                sprites[11] = loadSprite(11, true);
                return;
            case 12:
                sprites[12] = loadSprite(12, false);
                // Sprite 12 uses levelIndex for both its region and its palette, and the main
                // cursor is built on it.
                sprites[12].setRegion(levelIndex, 0, -1, -1);
                sprites[12].reset();
                sprites[12].setPalette(levelIndex);
                cursor = new Cursor(sprites[12], 0, 0);
                cursor.setSprite(sprites[12]);
                cursor.setAnim(0, -1);
                return;
            case 14:
                fonts[3] = sprites[14] = loadSprite(7, true);
                // For level 6, sprite 14 is drawn once into the back buffer together with sprite
                // 34, then dropped at once; sprite 34 is loaded if missing and kept.
                if (requestedLevel == 6) {
                    if (sprites[34] == null) {
                        sprites[34] = loadSprite(16, true);
                    }
                    sprites[34].draw(backGraphics, 2, 0, 0, 0);
                    sprites[34].draw(backGraphics, 3, 0, 0, 0);
                    sprites[14].draw(backGraphics, 0, 0, 26, 0);
                    sprites[14] = null;
                    fonts[3] = null;
                    return;
                }
                break;
            case 18:
                sprites[18] = loadSprite(13, true);
                return;
            case 19:
                // During the tutorial an existing slot 19 is kept, so animCursor is not recreated.
                if (tutorialActive && sprites[19] != null) {
                    return;
                }
                sprites[19] = loadSprite(1 + levelIndex, true);
                animCursor = new Cursor(sprites[19], 0, 0);
                animCursor.setSprite(sprites[19]);
                animCursor.setAnim(0, -1);
                return;
            case 22:
                fonts[14] = sprites[22] = loadSpriteWithTable(14, 9, true);
                return;
            case 24:
                loadResource("/2");
                // All 98 tile sets are read from "/2" and the stream is closed in the same call.
                tileSets = new byte[98][];
                for (int i = 0; i < 98; i++) {
                    tileSets[i] = loadTileSet(i);
                }
                closeStream();
                return;
            case 28:
                sprites[28] = loadSprite(17, true);
                fonts[8] = sprites[28];
                // The timer cursor on sprite 28 is the animated button paintLevelSelect draws for
                // the last played stage.
                timer = new Cursor(fonts[8], 0, 0);
                timer.setSprite(fonts[8]);
                timer.setAnim(0, 1);
                return;
            case 29:
                fonts[9] = sprites[29] = loadSprite(18, true);
                return;
            case 30:
                fonts[10] = sprites[30] = loadSprite(35, true);
                return;
            case 31:
                sprites[31] = loadSprite(19, true);
                fonts[11] = sprites[31];
                return;
            case 33:
                fonts[16] = sprites[33] = loadSprite(15, true);
                return;
            case 34:
                sprites[34] = loadSprite(16, true);
                return;
            case 38:
                sprites[38] = loadSprite(20, true);
                return;
            case 39:
                sprites[39] = loadSprite(21, true);
                return;
            case 40:
                sprites[40] = loadSprite(22, true);
                fonts[17] = sprites[40];
                return;
            case 42:
                fonts[19] = sprites[42] = loadSprite(23, true);
                return;
            case 43:
                fonts[18] = sprites[43] = loadSprite(24, true);
                return;
            case 44:
                fonts[21] = sprites[44] = loadSprite(25, false);
                return;
            case 45:
                sprites[45] = loadSprite(26, true);
                fonts[22] = sprites[45];
                // Sprite 45 backs dialogs[0] and four menuCursors, the cursors renderIfDirty ticks
                // in the tutorial overlay.
                dialogs[0] = new Cursor(sprites[45], 0, 0);
                dialogs[0].setAnim(0, -1);
                menuCursors = new Cursor[4];
                for (int i = 0; i < menuCursors.length; i++) {
                    menuCursors[i] = new Cursor(sprites[45], 0, 0);
                    menuCursors[i].setAnim(0, -1);
                }
                break;
            case 47:
                fonts[23] = sprites[47] = loadSprite(27, true);
                return;
            case 48:
                sprites[48] = loadSprite(29, false);
                return;
            case 51:
                sprites[51] = loadSprite(30, false);
                return;
            case 56:
                fonts[27] = sprites[56] = loadSprite(31, true);
                return;
            case 58:
                sprites[58] = loadSprite(32, false);
                return;
            case 61:
                sprites[61] = loadSprite(34, true);
                break;
            default:
                break;
        }
    }

    public static void unloadSpriteSlot(int index) {
        // The slot must hold a sprite, since release is called before any null check; updateLoader
        // checks for null before calling.
        sprites[index].release();
        sprites[index].clearFrames();
        sprites[index] = null;
        // Cursors and fonts links created by loadSpriteSlot for slots 12, 14, 19, 28, 40, 42, 43
        // and 44 are cleared with the slot.
        switch (index) {
            case 12:
                cursor = null;
                return;
            case 14:
                fonts[3] = null;
                return;
            case 19:
                animCursor = null;
                return;
            case 28:
                timer = null;
                break;
            case 40:
                fonts[17] = null;
                return;
            case 42:
                fonts[19] = null;
                return;
            case 43:
                fonts[18] = null;
                return;
            case 44:
                fonts[21] = null;
                return;
            default:
                break;
        }
    }

    // Finds the hint move after the one shown last; starts over from the first move once none is left
    public static boolean findKlondikeMove() {
        // Every candidate move gets a number from count, in a fixed scan order. A candidate is
        // taken only when its number is above hintSearchStep, and the taken number is stored back,
        // so each call moves on to the next move. count starts at 1, the number of the
        // waste-to-foundation check.
        activeMoveSrc = -1;
        activeMoveDst = -1;
        int count = 1;
        // Waste card
        if (wasteCount > 0 && 1 > hintSearchStep) {
            // The waste card is looked at only while hintSearchStep is 0.
            byte wasteCard = wastePile[wasteCount - 1];
            int rank = (wasteCard & 0x7f) >> 3;
            int suit = (wasteCard & 6) >> 1;
            // Rank 12 starts an empty foundation, and a foundation topped by 12 takes rank 0, so
            // ranks wrap. Example: a foundation topped by rank 4 takes rank 5.
            if (rank == 12 && foundationPiles[suit][0] == 0) {
                activeMoveSrc = 3;
                activeMoveDst = 1;
                hintDstRow = suit;
                hintSearchStep = 1;
                return true;
            }
            if (foundationPiles[suit][0] != 0) {
                int topRank = (foundationPiles[suit][SolitaireScreen2.countCardsInPile(foundationPiles[suit]) - 1] & 0x7f) >> 3;
                if (rank == 0 && topRank == 12 || rank - topRank == 1) {
                    activeMoveSrc = 3;
                    activeMoveDst = 1;
                    hintDstRow = suit;
                    hintSearchStep = 1;
                    return true;
                }
            }
            for (int j = 0; j < boardCells.length; j++) {
                count++;
                if (count > hintSearchStep) {
                    // An empty column takes only rank 11.
                    if (boardCells[j][0] == 0) {
                        if (rank == 11) {
                            activeMoveSrc = 3;
                            activeMoveDst = 0;
                            hintDstRow = j;
                            hintDstCol = 0;
                            hintSearchStep = count;
                            return true;
                        }
                    } else {
                        byte top = boardCells[j][SolitaireScreen2.countCardsInPile(boardCells[j]) - 1];
                        // A non-empty column takes the waste card only when its top is face up and
                        // isValidMove accepts the pair.
                        if (isFaceUp(top) && isValidMove(wasteCard, top)) {
                            activeMoveSrc = 3;
                            activeMoveDst = 0;
                            hintDstRow = j;
                            hintDstCol = SolitaireScreen2.countCardsInPile(boardCells[j]) - 1;
                            hintSearchStep = count;
                            return true;
                        }
                    }
                }
            }
        }

        // Tableau to foundation
        for (int i = 0; i < boardCells.length; i++) {
            byte top;
            // Each face-up column top gets a number whether or not it fits, so the numbering stays
            // the same from call to call while the board is unchanged.
            if (boardCells[i][0] != 0
                    && isFaceUp(top = boardCells[i][SolitaireScreen2.countCardsInPile(boardCells[i]) - 1])) {
                count++;
                if (count > hintSearchStep) {
                    int suit = (top & 6) >> 1;
                    int rank = (top & 0x7f) >> 3;
                    if (SolitaireScreen2.countCardsInPile(foundationPiles[suit]) > 0) {
                        int topRank = (foundationPiles[suit][SolitaireScreen2.countCardsInPile(foundationPiles[suit]) - 1] & 0x7f) >> 3;
                        if (rank == 0 && topRank == 12 || rank - topRank == 1) {
                            activeMoveSrc = 0;
                            hintRow = i;
                            hintCol = SolitaireScreen2.countCardsInPile(boardCells[i]) - 1;
                            activeMoveDst = 1;
                            hintDstRow = suit;
                            hintSearchStep = count;
                            return true;
                        }
                    } else if (rank == 12) {
                        activeMoveSrc = 0;
                        hintRow = i;
                        hintCol = SolitaireScreen2.countCardsInPile(boardCells[i]) - 1;
                        activeMoveDst = 1;
                        hintDstRow = suit;
                        hintSearchStep = count;
                        return true;
                    }
                }
            }
        }

        // Tableau to tableau
        for (int dst = 0; dst < boardCells.length; dst++) {
            byte target = 0;
            if (SolitaireScreen2.countCardsInPile(boardCells[dst]) > 0) {
                target = boardCells[dst][SolitaireScreen2.countCardsInPile(boardCells[dst]) - 1];
            }
            for (int src = 0; src < boardCells.length; src++) {
                if (boardCells[src][0] != 0 && src != dst) {
                    int cards = SolitaireScreen2.countCardsInPile(boardCells[src]);
                    byte moved;
                    // k walks down a face-up run from the top, and moved is the lowest card of the
                    // run being tried. In mode 20 the run must also form a valid sequence; the k
                    // == cards test short-circuits before boardCells[src][k] is read past the top
                    // card.
                    for (int k = cards; k > 0 && isFaceUp(moved = boardCells[src][k - 1])
                            && (currentMode != 20 || k == cards || isValidMove(boardCells[src][k], boardCells[src][k - 1])); k--) {
                        count++;
                        if (count > hintSearchStep) {
                            // A run moves to an empty column only when it starts with rank 11 and
                            // does not begin at the column's bottom (k - 1 > 0).
                            if (target == 0 && (moved & 0x7f) >> 3 == 11 && k - 1 > 0) {
                                activeMoveSrc = 0;
                                activeMoveDst = 0;
                                hintRow = src;
                                hintCol = k - 1;
                                hintDstRow = dst;
                                hintDstCol = 0;
                                hintSearchStep = count;
                                return true;
                            }
                            // For a fitting target, hintRow and hintCol hold the destination top
                            // and hintDstRow and hintDstCol the moved card, the reverse of the
                            // empty-column case above.
                            if (isFaceUp(target) && isValidMove(moved, target)) {
                                activeMoveSrc = 0;
                                activeMoveDst = 0;
                                hintRow = dst;
                                hintCol = SolitaireScreen2.countCardsInPile(boardCells[dst]) - 1;
                                hintDstRow = src;
                                hintDstCol = k - 1;
                                hintSearchStep = count;
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // When nothing is found after an earlier hint, the step is reset and the search runs once
        // more from the start; a second miss with step 0 returns false without recursing again.
        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return findKlondikeMove();
        }
        return false;
    }

    public static boolean findFreeCellMove() {
        // Free-cell moves to a foundation are not gated by hintSearchStep. They are checked first
        // on every call and store the current count.
        int count = 0;
        activeMoveSrc = -1;
        activeMoveDst = -1;

        // Free cells
        for (int m = 0; m < 4; m++) {
            if (cellData[m] != 0) {
                byte card = cellData[m];
                int rank = (card & 0x7f) >> 3;
                int suit = (card & 6) >> 1;
                if (rank == 12 && foundationPiles[suit][0] == 0) {
                    activeMoveSrc = 4;
                    hintRow = m;
                    activeMoveDst = 1;
                    hintDstRow = suit;
                    hintSearchStep = count;
                    return true;
                }
                if (foundationPiles[suit][0] != 0) {
                    int topRank = (foundationPiles[suit][SolitaireScreen2.countCardsInPile(foundationPiles[suit]) - 1] & 0x7f) >> 3;
                    if (rank == 0 && topRank == 12 || rank - topRank == 1) {
                        activeMoveSrc = 4;
                        hintRow = m;
                        activeMoveDst = 1;
                        hintDstRow = suit;
                        hintSearchStep = count;
                        return true;
                    }
                }
                // Each column is numbered for each occupied free cell. An empty column takes only
                // rank 11, and any other column takes the cell card when isValidMove fits it on a
                // face-up top.
                for (int j = 0; j < boardCells.length; j++) {
                    count++;
                    if (count > hintSearchStep) {
                        if (boardCells[j][0] == 0) {
                            if (rank == 11) {
                                activeMoveSrc = 4;
                                hintRow = m;
                                activeMoveDst = 0;
                                hintDstRow = j;
                                hintDstCol = 0;
                                hintSearchStep = count;
                                return true;
                            }
                        } else {
                            byte top = boardCells[j][SolitaireScreen2.countCardsInPile(boardCells[j]) - 1];
                            if (isFaceUp(top) && isValidMove(card, top)) {
                                activeMoveSrc = 4;
                                hintRow = m;
                                activeMoveDst = 0;
                                hintDstRow = j;
                                hintDstCol = SolitaireScreen2.countCardsInPile(boardCells[j]) - 1;
                                hintSearchStep = count;
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Tableau to foundation
        for (int i = 0; i < boardCells.length; i++) {
            byte top;
            if (boardCells[i][0] != 0
                    && isFaceUp(top = boardCells[i][SolitaireScreen2.countCardsInPile(boardCells[i]) - 1])) {
                count++;
                if (count > hintSearchStep) {
                    int suit = (top & 6) >> 1;
                    int rank = (top & 0x7f) >> 3;
                    if (SolitaireScreen2.countCardsInPile(foundationPiles[suit]) > 0) {
                        int topRank = (foundationPiles[suit][SolitaireScreen2.countCardsInPile(foundationPiles[suit]) - 1] & 0x7f) >> 3;
                        if (rank == 0 && topRank == 12 || rank - topRank == 1) {
                            activeMoveSrc = 0;
                            hintRow = i;
                            hintCol = SolitaireScreen2.countCardsInPile(boardCells[i]) - 1;
                            activeMoveDst = 1;
                            hintDstRow = suit;
                            hintSearchStep = count;
                            return true;
                        }
                    } else if (rank == 12) {
                        activeMoveSrc = 0;
                        hintRow = i;
                        hintCol = SolitaireScreen2.countCardsInPile(boardCells[i]) - 1;
                        activeMoveDst = 1;
                        hintDstRow = suit;
                        hintSearchStep = count;
                        return true;
                    }
                }
            }
        }

        // Tableau to tableau, limited by the number of cards that can be moved at once
        for (int dst = 0; dst < boardCells.length; dst++) {
            byte target = 0;
            if (SolitaireScreen2.countCardsInPile(boardCells[dst]) > 0) {
                target = boardCells[dst][SolitaireScreen2.countCardsInPile(boardCells[dst]) - 1];
            }
            for (int src = 0; src < boardCells.length; src++) {
                if (boardCells[src][0] != 0 && src != dst) {
                    int cards = SolitaireScreen2.countCardsInPile(boardCells[src]);
                    // maxMovableCards limits the run length: k goes down while cards - k is below
                    // it. Example: limit 3 on a 10-card column tries k = 10, 9 and 8. The first
                    // pair that breaks isValidMove ends that column's runs.
                    int maxMove = maxMovableCards();
                    for (int k = cards; k > 0 && cards - k < maxMove; k--) {
                        byte moved = boardCells[src][k - 1];
                        if (k != cards && !isValidMove(boardCells[src][k], boardCells[src][k - 1])) {
                            break;
                        }
                        count++;
                        if (count > hintSearchStep) {
                            // An empty column takes any run that does not start at the column's
                            // bottom, whatever its rank.
                            if (target == 0 && k - 1 > 0) {
                                activeMoveSrc = 0;
                                activeMoveDst = 0;
                                hintRow = src;
                                hintCol = k - 1;
                                hintDstRow = dst;
                                hintDstCol = 0;
                                hintSearchStep = count;
                                return true;
                            }
                            if (isFaceUp(target) && isValidMove(moved, target)) {
                                activeMoveSrc = 0;
                                activeMoveDst = 0;
                                hintRow = dst;
                                hintCol = SolitaireScreen2.countCardsInPile(boardCells[dst]) - 1;
                                hintDstRow = src;
                                hintDstCol = k - 1;
                                hintSearchStep = count;
                                return true;
                            }
                        }
                    }
                }
            }
        }

        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return findFreeCellMove();
        }
        return false;
    }

    public static boolean findSpiderMove() {
        int count = 0;
        activeMoveSrc = -1;
        activeMoveDst = -1;

        // Only the first empty column is tried as a target
        int firstEmpty = -1;
        for (int i = 0; i < boardCells.length; i++) {
            byte target = 0;
            if (SolitaireScreen2.countCardsInPile(boardCells[i]) > 0) {
                target = boardCells[i][SolitaireScreen2.countCardsInPile(boardCells[i]) - 1];
            } else {
                if (firstEmpty <= i && firstEmpty != -1) {
                    continue;
                }
                firstEmpty = i;
            }

            for (int j = 0; j < boardCells.length; j++) {
                if (boardCells[j][0] != 0 && j != i) {
                    int cards = SolitaireScreen2.countCardsInPile(boardCells[j]);
                    for (int k = cards; k > 0; k--) {
                        byte moved = boardCells[j][k - 1];
                        // Runs are checked with canPlaceOn(..., true) and the move onto the target
                        // with canPlaceOn(..., false), and the scan stops at the first card that
                        // breaks the run.
                        if (k != cards && !SolitaireScreen2.canPlaceOn(boardCells[j][k], boardCells[j][k - 1], true)) {
                            break;
                        }
                        count++;
                        if (count > hintSearchStep) {
                            // An empty target is tried only for runs that leave at least one card
                            // behind.
                            if (target == 0 && k - 1 > 0) {
                                activeMoveSrc = 0;
                                activeMoveDst = 0;
                                hintRow = j;
                                hintCol = k - 1;
                                hintDstRow = i;
                                hintDstCol = 0;
                                hintSearchStep = count;
                                return true;
                            }
                            if (target != 0 && isFaceUp(target) && SolitaireScreen2.canPlaceOn(moved, target, false)) {
                                activeMoveSrc = 0;
                                activeMoveDst = 0;
                                hintRow = i;
                                hintCol = SolitaireScreen2.countCardsInPile(boardCells[i]) - 1;
                                hintDstRow = j;
                                hintDstCol = k - 1;
                                hintSearchStep = count;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return findSpiderMove();
        }
        return false;
    }

    public static boolean findCanfieldMove(boolean disband) {
        // disband drops the moves that build on the tableau or the cell: waste to tableau, tableau
        // to cell, and tableau pairs. Numbering starts with 1 for the cell card and 2 for the
        // waste card.
        activeMoveSrc = -1;
        activeMoveDst = -1;
        int cellCards = SolitaireScreen2.countCardsInPile(cellData);
        int cellRank = 0;
        int count = 1;
        // Top free cell card to foundation
        if (cellCards > 0) {
            // The cell's top card goes to a started foundation only one rank above its top; no
            // wrap from 12 to 0 is accepted here.
            cellRank = (cellData[cellCards - 1] & 0x7f) >> 3;
            if (1 > hintSearchStep) {
                int suit = (cellData[cellCards - 1] & 6) >> 1;
                int pileCards;
                if ((pileCards = SolitaireScreen2.countCardsInPile(foundationPiles[suit])) > 0
                        && cellRank - ((foundationPiles[suit][pileCards - 1] & 0x7f) >> 3) == 1) {
                    activeMoveSrc = 4;
                    activeMoveDst = 1;
                    hintDstRow = suit;
                    hintSearchStep = 1;
                    return true;
                }
            }
        }
        count++;
        // Waste card
        if (wasteCount > 0 && 2 > hintSearchStep) {
            byte wasteCard = wastePile[wasteCount - 1];
            int rank = (wasteCard & 0x7f) >> 3;
            int suit = (wasteCard & 6) >> 1;
            // Here baseCard is compared as a bare rank, not as a card byte.
            if (rank == baseCard && foundationPiles[suit][0] == 0) {
                activeMoveSrc = 3;
                activeMoveDst = 1;
                hintDstRow = suit;
                hintSearchStep = 2;
                return true;
            }
            if (foundationPiles[suit][0] != 0) {
                int topRank = (foundationPiles[suit][SolitaireScreen2.countCardsInPile(foundationPiles[suit]) - 1] & 0x7f) >> 3;
                if (rank == 0 && topRank == 12 || rank - topRank == 1) {
                    activeMoveSrc = 3;
                    activeMoveDst = 1;
                    hintDstRow = suit;
                    hintSearchStep = 2;
                    return true;
                }
            }
            if (!disband) {
                for (int j = 0; j < boardCells.length; j++) {
                    count++;
                    if (count > hintSearchStep && boardCells[j][0] != 0) {
                        int topRank = (boardCells[j][SolitaireScreen2.countCardsInPile(boardCells[j]) - 1] & 0x7f) >> 3;
                        // The waste card goes onto any column top one rank up or down, regardless
                        // of suit, with 12 and 0 counted as neighbours.
                        if (absValue(topRank - rank) == 1 || topRank == 12 && rank == 0 || topRank == 0 && rank == 12) {
                            activeMoveSrc = 3;
                            activeMoveDst = 0;
                            hintDstRow = j;
                            hintDstCol = SolitaireScreen2.countCardsInPile(boardCells[j]) - 1;
                            hintSearchStep = count;
                            return true;
                        }
                    }
                }
            }
        }

        // Tableau to free cell or foundation
        for (int p = 0; p < boardCells.length; p++) {
            if (boardCells[p][0] != 0) {
                int cards = SolitaireScreen2.countCardsInPile(boardCells[p]);
                byte top = boardCells[p][cards - 1];
                int rank = (top & 0x7f) >> 3;
                count++;
                if (count > hintSearchStep) {
                    // A column top goes to the cell when it is one rank from the cell's top card,
                    // with the same wrap.
                    if (!disband && cellCards > 0
                            && (absValue(cellRank - rank) == 1 || cellRank == 12 && rank == 0 || cellRank == 0 && rank == 12)) {
                        activeMoveSrc = 0;
                        hintRow = p;
                        hintCol = cards - 1;
                        activeMoveDst = 4;
                        hintSearchStep = count;
                        return true;
                    }
                    int suit = (top & 6) >> 1;
                    if (SolitaireScreen2.countCardsInPile(foundationPiles[suit]) > 0) {
                        int topRank = (foundationPiles[suit][SolitaireScreen2.countCardsInPile(foundationPiles[suit]) - 1] & 0x7f) >> 3;
                        if (rank == 0 && topRank == 12 || rank - topRank == 1) {
                            activeMoveSrc = 0;
                            hintRow = p;
                            hintCol = SolitaireScreen2.countCardsInPile(boardCells[p]) - 1;
                            activeMoveDst = 1;
                            hintDstRow = suit;
                            hintSearchStep = count;
                            return true;
                        }
                    } else if (rank == baseCard) {
                        activeMoveSrc = 0;
                        hintRow = p;
                        hintCol = SolitaireScreen2.countCardsInPile(boardCells[p]) - 1;
                        activeMoveDst = 1;
                        hintDstRow = suit;
                        hintSearchStep = count;
                        return true;
                    }
                }
            }
        }

        // Pairs of tableau cards one rank apart
        if (!disband) {
            // Each pair of non-empty columns l < c is numbered once, and the pair is offered when
            // their tops are one rank apart with wrap.
            for (int l = 0; l < boardCells.length; l++) {
                if (boardCells[l][0] != 0) {
                    int cards = SolitaireScreen2.countCardsInPile(boardCells[l]);
                    int rank = (boardCells[l][cards - 1] & 0x7f) >> 3;
                    for (int c = l + 1; c < boardCells.length; c++) {
                        if (boardCells[c][0] != 0) {
                            int cards2 = SolitaireScreen2.countCardsInPile(boardCells[c]);
                            int rank2 = (boardCells[c][cards2 - 1] & 0x7f) >> 3;
                            count++;
                            if (count > hintSearchStep
                                    && (absValue(rank - rank2) == 1 || rank == 12 && rank2 == 0 || rank == 0 && rank2 == 12)) {
                                activeMoveSrc = 0;
                                activeMoveDst = 0;
                                hintRow = l;
                                hintCol = cards - 1;
                                hintDstRow = c;
                                hintDstCol = cards2 - 1;
                                hintSearchStep = count;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return findCanfieldMove(disband);
        }
        return false;
    }

    public static boolean findBaseCardMove() {
        activeMoveSrc = -1;
        activeMoveDst = -1;
        int count = 0;
        // baseCard is the base card. A column top one rank away from it, with wrap, can be
        // played.
        int baseRank = (baseCard & 0x7f) >> 3;
        // Every pile is numbered, empty or not, so numbers stay stable. Example: base rank 12 and
        // a pile top of rank 0 count as neighbours. Only the source is set; the target is the base
        // card.
        for (int p = 0; p < boardCells.length; p++) {
            count++;
            if (boardCells[p][0] != 0 && count > hintSearchStep) {
                int cards = SolitaireScreen2.countCardsInPile(boardCells[p]);
                int rank = (boardCells[p][cards - 1] & 0x7f) >> 3;
                if (absValue(baseRank - rank) == 1 || baseRank == 12 && rank == 0 || baseRank == 0 && rank == 12) {
                    activeMoveSrc = 0;
                    hintRow = p;
                    hintCol = cards - 1;
                    hintSearchStep = count;
                    return true;
                }
            }
        }

        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return findBaseCardMove();
        }
        return false;
    }

    public static boolean findPairMove() {
        // Each pair a < b is numbered from 2 upward. Example: four piles give six pairs numbered 2
        // to 7. canPair decides whether a pair counts, and only the two pile indexes are stored.
        int count = 1;
        activeMoveSrc = -1;
        activeMoveDst = -1;
        for (int a = 0; a < boardCells.length - 1; a++) {
            for (int b = a + 1; b < boardCells.length; b++) {
                count++;
                if (count > hintSearchStep && canPair(a, b)) {
                    hintRow = a;
                    hintDstRow = b;
                    hintSearchStep = count;
                    return true;
                }
            }
        }

        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return findPairMove();
        }
        return false;
    }

    public static boolean findSwapMove() {
        // Looks at piles 0 to 3 whose first slot holds a card, and offers two whose top cards
        // share a suit.
        int count = 0;
        for (int a = 0; a < 3; a++) {
            if (isCard(boardCells[a][0])) {
                for (int b = a + 1; b < 4; b++) {
                    if (isCard(boardCells[b][0])) {
                        count++;
                        if (count > hintSearchStep
                                && (boardCells[a][SolitaireScreen2.countCardsInPile(boardCells[a]) - 1] & 6) >> 1
                                == (boardCells[b][SolitaireScreen2.countCardsInPile(boardCells[b]) - 1] & 6) >> 1) {
                            hintRow = a;
                            hintCol = SolitaireScreen2.countCardsInPile(boardCells[a]) - 1;
                            hintDstRow = b;
                            hintDstCol = SolitaireScreen2.countCardsInPile(boardCells[b]) - 1;
                            hintSearchStep = count;
                            return true;
                        }
                    }
                }
            }
        }
        if (hintSearchStep > 0) {
            hintSearchStep = 0;
            return findSwapMove();
        }
        return false;
    }

    // Options menu: sound and second option toggles plus item highlight
    private static void refreshMenu() {
        // Item 1 shows the sound setting and item 2 the optionBytes[6] setting, each as label,
        // colon and string 607 or 608.
        loadElement(menuId, 1);
        labelTexts[0] = buildString(606) + ": " + (soundOn ? buildString(607) : buildString(608));
        labelSlot = 0;
        storeElement(menuId, 1);

        loadElement(menuId, 2);
        labelTexts[1] = buildString(609) + ": " + (optionBytes[6] != 0 ? buildString(607) : buildString(608));
        labelSlot = 1;
        storeElement(menuId, 2);

        // The chosen item gets palette 0 and its marker item (i + 10) is shown; the rest get
        // palette 1 and hidden markers.
        for (int i = 0; i < dialogCount; i++) {
            loadElement(menuId, i + 1);
            paletteIndex = i == dialogMode ? 0 : 1;
            storeElement(menuId, i + 1);

            loadElement(menuId, i + 10);
            elementVisible = i == dialogMode;
            storeElement(menuId, i + 10);
        }
        needsRedraw = true;
    }

    public static void enterMenu() {
        // menuCursor 4 opens the options menu that returns to scene 3. Menu 56 has one item fewer
        // and is used while none of the unlock notices in optionBytes[2] to [4] has been shown
        // (see tryUnlockDone).
        if (menuCursor == 4) {
            nextScene = 3;
            dialogCount = 3;
            if (optionBytes[2] <= 0 && optionBytes[3] <= 0 && optionBytes[4] <= 0) {
                menuId = 56;
                dialogCount--;
            } else {
                menuId = 50;
            }
        } else if (!tutorialActive && playerType != 3) {
            // From the pause screen (105) the menu has two items, and only one item in the
            // tutorial or for playerType 3.
            nextScene = 105;
            menuId = 17;
            dialogCount = 2;
        } else {
            nextScene = 105;
            menuId = 47;
            dialogCount = 1;
        }

        dialogMode = 0;
        refreshMenu();
        setSoftKeys(1, 0);
    }

    public static void updateMenu() {
        if (isKeyRepeated(1)) {
            // Up and down wrap around. Example: with three items, up from item 0 goes to item 2.
            if (--dialogMode < 0) {
                dialogMode = dialogCount - 1;
            }
            refreshMenu();
            return;
        }
        if (isKeyRepeated(2)) {
            if (++dialogMode > dialogCount - 1) {
                dialogMode = 0;
            }
            refreshMenu();
            return;
        }
        if (!isKeyPressed(5) && !isKeyPressed(18)) {
            // Key 19 saves the settings and returns to nextScene, preparing it and flagging
            // reloadNeeded.
            if (isKeyPressed(19)) {
                saveConfig();
                setNextMode(nextScene, false, false);
                prepareScene(nextScene);
                reloadNeeded = true;
            }
            return;
        }
        switch (dialogMode) {
            case 0:
                // Item 0 turns sound off and stops the music, or turns it on and plays track 9.
                if (!(soundOn = !soundOn)) {
                    stopMusic();
                    break;
                }
                playMusic(9);
                break;
            case 1:
                // 1 - value flips optionBytes[6] between 0 and 1.
                optionBytes[6] = (byte) (1 - optionBytes[6]);
                break;
            case 2:
                openDialog(14);
                break;
            default:
                break;
        }
        // The labels are rebuilt and the settings saved after every change.
        refreshMenu();
        saveConfig();
    }

    private static void refreshMenuItems() {
        for (int i = 0; i < dialogCount; i++) {
            loadElement(menuId, i + 1);
            paletteIndex = i == dialogMode ? 0 : 1;
            storeElement(menuId, i + 1);

            loadElement(menuId, i + 10);
            elementVisible = i == dialogMode;
            storeElement(menuId, i + 10);
        }
        needsRedraw = true;
    }

    public static void enterSettings() {
        // playerType 2 gets the eight-item menu 19 returning to scene 3. Other players get menu 48
        // with seven items, or menu 49 with two. dialogMode keeps its old value here, unlike in
        // enterMenu.
        if (playerType == 2) {
            nextScene = 3;
            menuId = 19;
            dialogCount = 8;
        } else if (!tutorialActive && playerType != 3 && playerType != 0) {
            nextScene = 105;
            menuId = 48;
            dialogCount = 7;
        } else {
            nextScene = 105;
            menuId = 49;
            dialogCount = 2;
        }
        refreshMenuItems();
        setSoftKeys(1, 0);
    }

    public static void updateSettings() {
        if (isKeyRepeated(1)) {
            if (--dialogMode < 0) {
                dialogMode = dialogCount - 1;
            }
            refreshMenuItems();
            return;
        }
        if (isKeyRepeated(2)) {
            if (++dialogMode > dialogCount - 1) {
                dialogMode = 0;
            }
            refreshMenuItems();
            return;
        }
        if (isKeyPressed(5) || isKeyPressed(18)) {
            // Menus other than 19 have no item 1
            int modeOffset = menuId != 19 && dialogMode > 0 ? dialogMode + 1 : dialogMode;
            // Example: in menu 48, item 2 maps to case 3; in menu 49, item 1 maps to case 2.
            switch (modeOffset) {
                case 0: {
                    if (playerType == 2) {
                        menuSelection = 0;
                        setNextMode(1, false, true);
                        return;
                    }
                    // For playerType 1 the help text is chosen by the stage's game (stageTable
                    // value minus 20); otherwise by menuSelection. Title strings start at 622 and
                    // bodies at 636.
                    int levelOffset = playerType == 1 ? stageTable[levelIndex][menuSelection] - 20 : menuSelection;
                    showMessage(buildString(levelOffset + 622), buildString(levelOffset + 636));
                    return;
                }
                case 1:
                    // Case 1 exists only in menu 19; it switches playerType to 3 and goes to mode
                    // 1.
                    menuSelection = 0;
                    playerType = 3;
                    setNextMode(1, true, true);
                    return;
                case 2:
                    showMessage(buildString(614), buildString(650));
                    return;
                case 3:
                    showMessage(buildString(616), buildString(652));
                    return;
                case 4:
                    showMessage(buildString(617), buildString(653));
                    return;
                case 5:
                    showMessage(buildString(620), buildString(654));
                    return;
                case 6:
                    showMessage(buildString(618), buildString(655));
                    return;
                case 7:
                    showMessage(buildString(619), buildString(656));
                    break;
                default:
                    break;
            }
            return;
        }
        if (isKeyPressed(19)) {
            setNextMode(nextScene, false, false);
            prepareScene(nextScene);
            reloadNeeded = true;
        }
    }

    public static void setCalendarMonth(int month) {
        // selectedDay is kept inside the new month, by wrapping it with the old and then the new month
        // length.
        if (selectedDay > monthDays) {
            // Example: after stepping past the end of a 30-day month, selectedDay 31 becomes 1;
            // stepping before day 1 gives 0, which becomes the new month's last day below.
            selectedDay -= monthDays;
        }
        // The fields are java.util.Calendar's: 2 is MONTH, 5 is DAY_OF_MONTH and 7 is DAY_OF_WEEK,
        // where 1 is Sunday. So dow is 0 for a month that starts on Sunday.
        calendar.set(2, month);
        monthDays = monthLengths[month];
        // February (month 1) gets one more day when the saved year is a leap year.
        if (isLeapYear(savedA) && month == 1) {
            // Example: February in a leap year gets 29 days.
            monthDays++;
        }
        if (selectedDay < 1) {
            selectedDay += monthDays;
        }
        calendar.set(5, 1);
        int dow = calendar.get(7) - 1;
        firstWeekday = dow;
        dayColumn = dow;
        todayIndex = dow;
    }

    public static void updateDiaryTabs() {
        for (int i = 0; i < 4; i++) {
            // For each of the four tabs, three items change palette: 1 to 4, 10 to 13, and 24 to
            // 27, each with its own selected and unselected palettes.
            loadElement(35, i + 1);
            paletteIndex = diaryTab == i ? 2 : 0;
            storeElement(35, i + 1);

            loadElement(35, i + 10);
            paletteIndex = diaryTab == i ? 0 : 1;
            storeElement(35, i + 10);

            loadElement(35, i + 24);
            paletteIndex = diaryTab == i ? 1 : 0;
            storeElement(35, i + 24);
        }
    }

    public static void buildStatsText() {
        // Twelve rows, items 1 to 12 and 20 to 31, get palette 2 for the selected game and 0
        // otherwise.
        for (int i = 0; i < 12; i++) {
            loadElement(38, i + 1);
            paletteIndex = menuSelection == i ? 2 : 0;
            storeElement(38, i + 1);
            loadElement(38, i + 20);
            paletteIndex = menuSelection == i ? 2 : 0;
            storeElement(38, i + 20);
        }

        loadElement(38, 40);
        labelSlot = 0;
        labelTexts[0] = buildString(textStringId) + " " + buildString(16 + menuSelection);
        storeElement(38, 40);

        // moveData holds the medal bits checkScriptRules saved for this game.
        short bonusFlags = moveData[menuSelection];

        // Three bonus bits per medal type
        loadElement(38, 41);
        // The three groups are bits 0-2, 3-5 and 6-8, matching the command masks. Example: flags
        // 0b1011 show 2/3, 1/3 and 0/3.
        labelSlot = 1;
        labelTexts[1] = buildString(textStringId) + " " + countBits(7 & bonusFlags) + "/3";
        storeElement(38, 41);

        loadElement(38, 42);
        labelSlot = 2;
        labelTexts[2] = buildString(textStringId) + " " + countBits(7 & bonusFlags >> 3) + "/3";
        storeElement(38, 42);

        loadElement(38, 43);
        labelSlot = 3;
        labelTexts[3] = buildString(textStringId) + " " + countBits(7 & bonusFlags >> 6) + "/3";
        storeElement(38, 43);
    }

    public static void enterStats() {
        setSoftKeys(1, 0);

        loadElement(40, 19);
        textStringId = 523;
        storeElement(40, 19);
        // Items 20 to 25 get strings 524 to 529.
        for (int i = 20; i < 26; i++) {
            loadElement(40, i);
            textStringId = i + 524 - 20;
            storeElement(40, i);
        }

        showSelectedDay();
        needsRedraw = true;
    }

    public static void setupTextPanel() {
        scrollPos = 0;
        sprites[3].setStyle(1);
        loadElement(41, 4);
        // visibleHeight is the height of the text area, item 4 of frame 41.
        int visibleHeight = frameHeight;

        if (diaryTab == 2) {
            loadElement(54, 20);
            contentHeight = frameHeight;
        } else {
            sprites[3].wrapText(diaryText, frameWidth);
            short[] lines = sprites[3].wrapText(diaryText, frameWidth);
            // Example: 20 wrapped lines of height 14 with spacing 2 give a content height of 320.
            contentHeight = lines[0] * (sprites[3].getLineHeight() + sprites[3].getSpacing());
        }
        // scrollMax is negative when the content fits in the area.
        scrollMax = contentHeight - visibleHeight;
        loadElement(39, 1);
        int panelH = frameHeight;
        loadElement(41, 4);
        int barHeight = frameHeight;
        int barTop = offsetY;
        loadElement(41, 3);
        // Scroll thumb size
        scrollThumbHeight = frameHeight = panelH >= contentHeight ? barHeight : panelH * barHeight / contentHeight;
        // Example: panel 100, bar 80 and content 400 give a thumb of 100 * 80 / 400 = 20 pixels;
        // content that fits gets a thumb as tall as the bar.
        offsetY = barTop;
        storeElement(41, 3);
    }

    public static void updateStatsView() {
        dirtyFlag = true;
        // scrollMax 100 stays in place only for tabs that do not call setupTextPanel.
        scrollMax = 100;
        setSoftKeys(-1, 0);
        switch (diaryTab) {
            case 0:
                setSoftKeys(9, 0);
                loadElement(39, 2);
                textStringId = 513;
                storeElement(39, 2);
                loadElement(39, 10);
                elementFrame = 0;
                storeElement(39, 10);
                setCalendarMonth(currentMonth);
                showSelectedDay();
                break;
            case 1: {
                loadElement(39, 2);
                textStringId = 514;
                storeElement(39, 2);
                loadElement(39, 3);
                // The map is stored in columns of nine: cell = activeCol * 9 + activeRow. pieceMap
                // entries may be negative, and absValue gives the piece id.
                int cell = activeCol * 9 + activeRow;
                labelTexts[0] = buildString(665) + " " + (cell + 1);
                labelSlot = 0;
                textOffsetX = 0;
                storeElement(39, 3);
                loadElement(39, 10);
                elementFrame = 1;
                storeElement(39, 10);
                int piece = absValue(pieceMap[cell]);
                diaryText = "\\1" + buildString(665) + "\n\\0" + buildString(piece + 291);
                int level = pieceLevel(piece);
                int stage = pieceStage(piece);
                // Example: stage 3 maps to 4 and stage 4 maps to 6, so stageTable entries 3 and 5
                // are never used here.
                if (stage >= 4) {
                    stage += 2;
                } else if (stage >= 3) {
                    stage++;
                }
                int game = stageTable[level][stage] - 20;
                // Only pieces marked 2 show where they were won (location and game).
                if (cellMarks[piece] == 2) {
                    diaryText = diaryText + "\n\n\\1" + buildString(666) + "\n\\0" + buildString(675) + " "
                            + buildString(level + 535) + "\n" + buildString(564) + " " + buildString(game + 16);
                }
                setupTextPanel();
                break;
            }
            case 2:
                diaryText = "";
                loadElement(39, 2);
                textStringId = 515;
                storeElement(39, 2);
                loadElement(39, 3);
                labelTexts[9] = buildString(16 + menuSelection);
                labelSlot = 9;
                textOffsetX = 0;
                storeElement(39, 3);
                loadElement(39, 10);
                elementFrame = 2;
                storeElement(39, 10);
                loadElement(41, 4);
                setupTextPanel();
                for (int i = 1; i < 10; i++) {
                    // Row i is locked while bit i - 1 of the game's moveData is clear.
                    boolean locked = (moveData[menuSelection] & 1 << i - 1) == 0;
                    loadElement(54, i);
                    labelTexts[i - 1] = formatLabel(menuSelection, i - 1);
                    // A single-line label gets a leading newline, so every label takes two lines.
                    if (countLines(labelTexts[i - 1], 54, i) == 1) {
                        labelTexts[i - 1] = "\n" + labelTexts[i - 1];
                    }
                    labelSlot = i - 1;
                    storeElement(54, i);
                    loadElement(54, i + 10);
                    elementVisible = !locked;
                    storeElement(54, i + 10);
                    loadElement(54, i + 20);
                    elementVisible = !locked;
                    elementFrame = menuSelection;
                    storeElement(54, i + 20);
                    loadElement(54, i + 30);
                    elementVisible = locked;
                    storeElement(54, i + 30);
                }
                break;
            case 3:
                buildDiaryStats();
                break;
            default:
                break;
        }
        loadElement(39, 20);
        // Items 20 and 21 show only on the calendar and stats tabs.
        elementVisible = diaryTab == 0 || diaryTab == 3;
        storeElement(39, 20);
        loadElement(39, 21);
        elementVisible = diaryTab == 0 || diaryTab == 3;
        storeElement(39, 21);
        needsRedraw = true;
    }

    public static void buildDiaryStats() {
        loadElement(39, 2);
        textStringId = 516;
        storeElement(39, 2);
        loadElement(39, 3);
        textStringId = 16 + menuSelection;
        labelSlot = -1;
        storeElement(39, 3);
        loadElement(39, 10);
        elementFrame = 3;
        storeElement(39, 10);
        loadElement(51, 1);
        // Slot 0 is the best total written by calculateScore; slots 1 and 2 are shown as plain
        // numbers.
        labelTexts[0] = formatNumber(actionStats[menuSelection][0]);
        labelSlot = 0;
        storeElement(51, 1);
        loadElement(51, 2);
        labelTexts[1] = "" + actionStats[menuSelection][1];
        labelSlot = 1;
        storeElement(51, 2);
        loadElement(51, 3);
        labelTexts[2] = "" + actionStats[menuSelection][2];
        labelSlot = 2;
        storeElement(51, 3);
        // Example: 3 in slot 2 and 12 in slot 1 give 25%. A zero slot 1 gives 0% instead of
        // dividing by zero.
        int percent = actionStats[menuSelection][1] != 0
                ? actionStats[menuSelection][2] * 100 / actionStats[menuSelection][1] : 0;
        loadElement(51, 4);
        labelTexts[3] = percent + "%";
        labelSlot = 3;
        storeElement(51, 4);
        loadElement(51, 5);
        labelTexts[4] = formatTime(bestTime);
        labelSlot = 4;
        storeElement(51, 5);
        loadElement(51, 6);
        labelTexts[5] = formatNumber(coins);
        labelSlot = 5;
        storeElement(51, 6);
        diaryText = "";
        setupTextPanel();
    }

    public static void updatePieceSoftKeys() {
        // The first soft key works only when the piece under the cursor is marked 2 or is the
        // pending piece; the cell index uses the same activeCol * 9 + activeRow order as the
        // diary.
        if (cellMarks[absValue(pieceMap[activeCol * 9 + activeRow])] != 2
                && absValue(pieceMap[activeCol * 9 + activeRow]) != pendingPieces[0]) {
            setSoftKeys(-1, 0);
        } else {
            setSoftKeys(1, 0);
        }
        needsRedraw = true;
    }

    // Map of the collected pieces with the selection frame
    private static void paintMap(Graphics g) {
        // The map is built only in subState 0; later calls just copy it and draw the selection
        // frame.
        if (subState == 0) {
            paintFrame(g, 42, 0, 0);
            loadElement(42, 1);
            // When all 72 pieces (8 rows of 9) are marked 2, the whole picture is drawn at once.
            if (countMarks(2) == 72) {
                sprites[48].draw(g, 0, offsetX, offsetY, 0);
            } else {
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 9; col++) {
                        byte mark = cellMarks[absValue(pieceMap[row * 9 + col])];
                        // Cells sit one pixel apart: column col starts at offsetX + col *
                        // (frameWidth + 1).
                        int cellX = offsetX + col * frameWidth + col;
                        int cellY = offsetY + row * frameHeight + row;
                        g.setClip(cellX, cellY, frameWidth, frameHeight);
                        // For a collected piece, the whole picture is drawn through the cell's
                        // clip, so only that piece's part shows.
                        if (mark == 2) {
                            sprites[48].draw(g, 0, offsetX, offsetY, 0);
                        } else {
                            if (absValue(pieceMap[row * 9 + col]) == pendingPieces[0]) {
                                g.setColor(10428448);
                            } else if (mark == 0 || mark == 1) {
                                if (pieceMap[row * 9 + col] >= 0) {
                                    g.setColor(11170494);
                                } else {
                                    g.setColor(11706762);
                                }
                            }
                            g.fillRect(cellX, cellY, frameWidth, frameHeight);
                        }
                    }
                }
            }
        }
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        screenGraphics.setColor(16777215);
        // The white selection frame is drawn every call, one pixel outside the active cell;
        // activeRow gives the column and activeCol the row here.
        screenGraphics.drawRect(offsetX + activeRow * frameWidth + activeRow - 1,
                offsetY + activeCol * frameHeight + activeCol - 1, frameWidth + 1, frameHeight + 1);
    }

    public static void updateSelectCursor() {
        if (subState == 0) {
            // The unlock notice comes first. While it shows, setup waits for a later call in
            // subState 0.
            if (tryUnlockDone()) {
                return;
            }
            playMusic(3);
            iconElements = new byte[6];
            byte[] flagIds = new byte[6];
            iconElements[0] = 11;
            iconElements[1] = 12;
            iconElements[2] = 13;
            iconElements[3] = 14;
            iconElements[4] = 15;
            iconElements[5] = 16;
            flagIds[0] = 3;
            flagIds[1] = 4;
            flagIds[2] = 18;
            flagIds[3] = 19;
            flagIds[4] = 20;
            flagIds[5] = 21;
            // For playerType 1 the first location is always unlocked.
            if (playerType == 1 && isLocationLocked(0)) {
                unlockLocation(0);
            }
            // Flag items 3, 4 and 18 to 21 mark the six locations that are unlocked.
            for (int i = 0; i < 6; i++) {
                loadElement(4, flagIds[i]);
                elementVisible = !isLocationLocked(iconLocation(i));
                storeElement(4, flagIds[i]);
            }
            setupCharacterLabels();
            loadElement(4, iconElements[iconIndex]);
            cursorPosX = offsetX;
            cursorPosY = offsetY;
            needsRedraw = true;
            // A saved game offers dialog 16, whose first option restores it.
            if (hasSavedGame()) {
                openDialog(16);
            }
            return;
        }
        if (subState == 2) {
            return;
        }

        switch (selectMode) {
            case 0: {
                int step = 0;
                // Key 19 goes back to mode 3.
                if (isKeyPressed(19)) {
                    setNextMode(3, true, true);
                    return;
                }
                // Keys 3 and 2 pressed, or 10 and 14 held, step left; keys 4 and 1 pressed, or 12
                // and 8 held, step right. Keys 18 and 5 open a location only when it is unlocked.
                if (!isKeyPressed(3) && !isKeyDown(10) && !isKeyDown(14) && !isKeyPressed(2)) {
                    if (!isKeyPressed(4) && !isKeyDown(12) && !isKeyDown(8) && !isKeyPressed(1)) {
                        if ((isKeyPressed(18) || isKeyPressed(5)) && !isLocationLocked(iconLocation(iconIndex))) {
                            levelIndex = iconLocation(iconIndex);
                            menuSelection = 0;
                            advanceScene(6);
                            return;
                        }
                    } else {
                        step = 1;
                    }
                } else {
                    step = -1;
                }
                if (step != 0) {
                    // The six icons wrap around in both directions.
                    if ((iconIndex += step) < 0) {
                        iconIndex = iconElements.length - 1;
                    }
                    if (iconIndex >= iconElements.length) {
                        iconIndex = 0;
                    }
                    setupCharacterLabels();
                    loadElement(4, iconElements[iconIndex]);
                    targetX = offsetX;
                    targetY = offsetY;
                    stepX = 0;
                    stepY = 0;
                    // The cursor slides at 15 pixels per frame on each axis. Example: from x 30 to
                    // x 100 it passes 45, 60, 75 and 90, then snaps to 100 because 10 is below 15.
                    if (cursorPosX != targetX) {
                        stepX = targetX > cursorPosX ? 15 : -15;
                    }
                    if (cursorPosY != targetY) {
                        stepY = targetY > cursorPosY ? 15 : -15;
                    }
                    selectMode = 1;
                }
                break;
            }
            case 1:
                // Slide the cursor to the new item
                if (cursorPosX != targetX) {
                    // Within 15 pixels the cursor snaps to the target, so it never overshoots.
                    if (absValue(cursorPosX - targetX) < 15) {
                        cursorPosX = targetX;
                    } else {
                        cursorPosX += stepX;
                    }
                }
                if (cursorPosY != targetY) {
                    if (absValue(cursorPosY - targetY) < 15) {
                        cursorPosY = targetY;
                    } else {
                        cursorPosY += stepY;
                    }
                }
                if (cursorPosX == targetX && cursorPosY == targetY) {
                    selectMode = 0;
                }
                needsRedraw = true;
                break;
            default:
                break;
        }
        drawLocationCursor();
    }

    private static void setupCharacterLabels() {
        // A locked location shows string 562 as its name and string 561 in the other three labels,
        // and its first soft key is disabled.
        String placeholder = buildString(561);
        String nameLabel = buildString(562);
        String titleLabel = placeholder;
        String rewardLabel = placeholder;
        String infoLabel = placeholder;
        levelIndex = iconLocation(iconIndex);
        stateChanged = true;
        if (!isLocationLocked(levelIndex)) {
            nameLabel = buildString(535 + levelIndex);
            titleLabel = buildString(541 + iconIndex);
            // playerType 0 shows string 553 instead of the location's reward.
            rewardLabel = playerType == 0 ? buildString(553) : rewardTable[levelIndex] + buildString(10);
            infoLabel = buildString(554 + iconIndex);
            setSoftKeys(1, 7);
        } else {
            setSoftKeys(-1, 7);
        }
        loadElement(4, 24);
        labelSlot = 3;
        labelTexts[3] = nameLabel;
        storeElement(4, 24);
        loadElement(4, 26);
        labelSlot = 4;
        labelTexts[4] = infoLabel;
        storeElement(4, 26);
        loadElement(4, 8);
        labelSlot = 0;
        labelTexts[0] = titleLabel;
        storeElement(4, 8);
        loadElement(4, 9);
        labelSlot = 1;
        labelTexts[1] = rewardLabel;
        storeElement(4, 9);
        loadElement(4, 1);
        // borderLeft and borderTop take the position of item 1.
        borderLeft = offsetX;
        borderTop = offsetY;
    }

    public static void updateCharacterMenu() {
        loadElement(44, 1);
        textStringId = 16 + menuSelection;
        storeElement(44, 1);
        loadElement(44, 2);
        textStringId = 535 + levelIndex;
        storeElement(44, 2);
        loadElement(44, 3);
        // A locked location shows frame 6 and disables the first soft key.
        if (isLocationLocked(levelIndex)) {
            elementFrame = 6;
            setSoftKeys(-1, -2);
        } else {
            setSoftKeys(1, -2);
            elementFrame = levelIndex;
        }
        storeElement(44, 3);
        loadElement(44, 10);
        elementFrame = menuSelection;
        storeElement(44, 10);
        loadElement(44, 20);
        textStringId = hasBackdrop ? 751 : 752;
        storeElement(44, 20);
        loadElement(44, 15);
        textStringId = 756 + rowIndex;
        storeElement(44, 15);
        // The border follows item 30 for row 0 and item 40 for any other row.
        if (rowIndex == 0) {
            loadElement(44, 30);
            borderLeft = offsetX;
            borderTop = offsetY;
        } else {
            loadElement(44, 40);
            borderLeft = offsetX;
            borderTop = offsetY;
        }
        needsRedraw = true;
    }

    static void setupSelect() {
        if (playerType == 1) {
            // For playerType 1, item 6 shows the stage's game until the stage is done, and item 7
            // shows afterwards.
            loadElement(5, 6);
            elementFrame = stageRewards[menuSelection] - 20;
            elementVisible = !isStageDone(levelIndex, menuSelection);
            storeElement(5, 6);
            loadElement(5, 7);
            elementVisible = isStageDone(levelIndex, menuSelection);
            storeElement(5, 7);
        }

        // An unfinished stage 3 of a location is handled apart: a pending piece shows its name and
        // disables the first soft key. Otherwise the screen shows how many are completed and how
        // many remain.
        if (playerType == 1 && menuSelection == 3 && !isStageDone(levelIndex, menuSelection)) {
            if (pendingPieces[0] != -1) {
                loadElement(8, 1);
                labelSlot = 0;
                labelTexts[0] = buildString(291 + pendingPieces[0]);
                storeElement(8, 1);
                setSoftKeys(-1, 0);
                return;
            }
            loadElement(7, 11);
            labelSlot = 0;
            labelTexts[0] = completedCount + " " + buildString(280);
            storeElement(7, 11);
            loadElement(7, 1);
            labelSlot = 1;
            labelTexts[1] = (requiredCount - completedCount) + " " + buildString(280);
            storeElement(7, 1);
            loadElement(7, 6);
            labelSlot = 2;
            labelTexts[2] = "";
            storeElement(7, 6);
        } else {
            // A finished stage shows string 562 in its three labels and disables the first soft
            // key.
            if (playerType == 1 && isStageDone(levelIndex, menuSelection)) {
                for (int i = 1; i < 4; i++) {
                    loadElement(6, i);
                    labelSlot = i;
                    labelTexts[i] = buildString(562);
                    storeElement(6, i);
                }
                setSoftKeys(-1, 0);
                return;
            }
            int stackIndex = menuSelection;
            int updScene = 12;
            if (playerType == 1) {
                stackIndex = stageRewards[menuSelection] - 20;
                updScene = 6;
            }
            loadElement(updScene, 1);
            // A stage whose status is 2 gets the string 567 prefix; other players see the game
            // name in upper case.
            if (playerType == 1 && statusTable[levelIndex][menuSelection] == 2) {
                labelTexts[5] = buildString(567) + " ";
            } else {
                labelTexts[5] = "";
            }
            if (playerType == 1) {
                labelTexts[5] = labelTexts[5] + buildString(stackIndex + 16);
            } else {
                labelTexts[5] = labelTexts[5] + buildString(stackIndex + 16).toUpperCase();
            }
            labelSlot = 5;
            storeElement(updScene, 1);
            for (int i = 1; i < 3; i++) {
                loadElement(updScene, i + 1);
                labelTexts[i + 5] = buildString(stageText[stackIndex][i - 1]);
                labelSlot = i + 5;
                storeElement(updScene, i + 1);
            }
        }
        setSoftKeys(1, 0);
    }

    private static void paintLevelSelect(Graphics g) {
        paintBackground(g);
        if (playerType == 1) {
            paintFrame(g, 5, 0, 0);
        } else {
            paintFrame(g, 12, 0, 0);
        }

        if (playerType == 1 && menuSelection == 3 && !isStageDone(levelIndex, menuSelection)) {
            if (pendingPieces[0] == -1) {
                paintFrame(g, 7, 0, 0);
            } else {
                paintFrame(g, 8, 0, 0);
            }
        } else if (playerType == 1) {
            paintFrame(g, 6, 0, 0);
        }

        // playerType 1 shows eight stage buttons, other players twelve game buttons.
        int buttons = playerType == 1 ? 8 : 12;
        for (int i = 0; i < buttons; i++) {
            if (playerType == 1) {
                loadElement(5, buttonElements[i]);
            } else {
                loadElement(12, buttonElements[i]);
            }
            int palette = menuSelection == i ? 2 : 0;
            // Finished stages use palette 1, even when selected.
            if (playerType == 1 && isStageDone(levelIndex, i)) {
                palette = 1;
            }

            // The last played stage, saved in optionBytes[0] and [1], is drawn with the animated
            // timer cursor. Its palette is 1 on the first two frames and 0 after.
            if (playerType == 1 && optionBytes[0] == levelIndex && optionBytes[1] == i) {
                // Animated button for the last played stage
                if (timer.getFrame() < 2) {
                    fonts[8].setPalette(1);
                } else {
                    fonts[8].setPalette(0);
                }
                timer.setPosition(offsetX, offsetY);
                graphics = g;
                timer.tick();
            } else {
                fonts[8].setPalette(palette);
                fonts[9].setPalette(palette);
                fonts[8].draw(g, 0, offsetX, offsetY, 0);
                if (playerType == 1) {
                    fonts[9].draw(g, stageRewards[i] - 20, offsetX + 22, offsetY + 22, 0);
                } else {
                    fonts[9].draw(g, i + 0, offsetX + 22, offsetY + 22, 0);
                }
            }

            int lockPalette = 1;
            if (menuSelection == i) {
                lockPalette = 0;
                sprites[38].draw(g, 0, offsetX, offsetY, 0);
            }
            // A blocked stage gets a lock overlay, drawn with palette 0 when selected and 1
            // otherwise.
            if (playerType == 1 && isBlocked(i, levelIndex)) {
                sprites[39].setPalette(lockPalette);
                sprites[39].draw(g, 0, offsetX, offsetY, 0);
            }
        }
        if (playerType == 1) {
            sprites[19].draw(g, 0, 0, 320, 0);
        }
    }

    private static void updateOptionButtons() {
        // Option 0's marker is item 2 and its label item 4; option 1's marker is item 6 and its
        // label item 5. The selected option shows its marker and uses palette 0.
        loadElement(10, 2);
        elementVisible = selectedOption == 0;
        storeElement(10, 2);
        loadElement(10, 4);
        paletteIndex = selectedOption == 0 ? 0 : 1;
        storeElement(10, 4);
        loadElement(10, 6);
        elementVisible = selectedOption == 1;
        storeElement(10, 6);
        loadElement(10, 5);
        paletteIndex = selectedOption == 1 ? 0 : 1;
        storeElement(10, 5);
    }

    public static void openDialog(int dialog) {
        // Every dialog has two options, with labels 15 and 14 by default. The soft keys are saved
        // so a cancel can put them back.
        showBorders = true;
        cursorShown = false;
        dialogId = dialog;
        optionCount = 2;
        selectedOption = 0;
        optionIds = new short[optionCount];
        optionIds[0] = 15;
        optionIds[1] = 14;

        savedSoftKeyLeft = softKeyLeft;
        savedSoftKeyRight = softKeyRight;

        switch (dialog) {
            case 0:
                // These dialogs start on option 1, the same set that updateDialog picks again on a
                // repaint.
                selectedOption = 1;
                textId = 569;
                break;
            case 1:
                textId = 54;
                break;
            case 2:
                textId = 288;
                break;
            case 3:
                textId = 286;
                break;
            case 4:
                textId = 363;
                break;
            case 5:
                textId = 364;
                break;
            case 6:
                selectedOption = 1;
                textId = 573;
                break;
            case 7:
                selectedOption = 1;
                textId = 574;
                break;
            case 8:
            case 17:
                selectedOption = 1;
                textId = 576;
                break;
            case 9:
                selectedOption = 1;
                textId = 578;
                break;
            case 10:
                selectedOption = 1;
                textId = 577;
                break;
            case 11:
                selectedOption = 1;
                textId = 579;
                break;
            case 12:
                selectedOption = 1;
                textId = 580;
                break;
            case 13:
                textId = 570;
                break;
            case 14:
                selectedOption = 1;
                textId = 581;
                break;
            case 15:
                textId = 582;
                break;
            case 16:
                // Dialog 16 replaces both option labels.
                optionIds[0] = 583;
                optionIds[1] = 584;
                textId = 585;
                break;
            case 18:
                selectedOption = 1;
                textId = 587;
                break;
            default:
                break;
        }

        sprites[22].setStyle(3);
        sprites[22].setPalette(0);

        // The text height is measured once here at width 230; updateDialog uses it to centre the
        // box.
        short[] lines = sprites[22].wrapText(buildString(textId), 230);
        dialogTextHeight = lines[0] * sprites[22].getLineHeight() + lines[0] * sprites[22].getSpacing();

        loadElement(10, 7);
        panelHeight = frameHeight;
        loadElement(10, 4);
        textStringId = optionIds[0];
        storeElement(10, 4);
        loadElement(10, 5);
        textStringId = optionIds[1];
        storeElement(10, 5);
        setSoftKeys(1, -1);
        playMusic(5);
        // Mode 8 then runs updateDialog each frame until an option is confirmed.
        setNextMode(8, false, true);
        updateOptionButtons();
    }

    public static void updateDialog() {
        if (repaintPending) {
            // A full repaint sets the starting option again, with the same per-dialog choice as
            // openDialog.
            switch (dialogId) {
                case 0:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 17:
                case 18:
                    selectedOption = 1;
                    break;
                default:
                    selectedOption = 0;
                    break;
            }
            updateOptionButtons();
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 0);

        // Key 1 moves forward and key 2 back, both wrapping; with two options either key toggles.
        if (isKeyPressed(1)) {
            if (++selectedOption >= optionCount) {
                selectedOption = 0;
            }
            updateOptionButtons();
        } else if (isKeyPressed(2)) {
            if (--selectedOption < 0) {
                selectedOption = optionCount - 1;
            }
            updateOptionButtons();
        } else if (isKeyPressed(18) || isKeyPressed(5)) {
            if (selectedOption == 0) {
                switch (dialogId) {
                    // Dialogs 0 and 13 clear the game and restart the current one.
                    case 0:
                    case 13:
                        clearGame(true);
                        setNextMode(currentGame, false, true);
                        break;
                    case 1:
                        tutorialActive = true;
                        setNextMode(currentGame, false, true);
                        break;
                    case 2:
                        showMessage(buildString(287), 33, false, false);
                        break;
                    case 3:
                        setNextMode(currentGame, false, false);
                        break;
                    case 4:
                    case 5:
                        setNextMode(currentGame, false, true);
                        break;
                    case 6:
                        soundOn = true;
                        setNextMode(5, false, true);
                        break;
                    case 7:
                        // Dialog 7 ends the round: game 33 goes straight to scene 6 without
                        // scoring, and other games are scored and shown a random comment from
                        // string 716 on (level bonus) or 722 on.
                        clearGame(true);
                        showRewards = false;
                        if (currentGame == 33) {
                            dialogFlag = false;
                            advanceScene(6);
                        } else {
                            calculateScore();
                            int pick = randomInt(0, 6);
                            showComment(pick + (hasLevelBonus ? 716 : 722), 10, false, true);
                            if (hasLevelBonus) {
                                playMusic(2);
                            } else {
                                playMusic(1);
                            }
                        }
                        resetStatsMenu();
                        break;
                    case 8:
                        // Dialog 8 saves when allowed, then falls through to dialog 17's switch to
                        // mode 104.
                        if (!tutorialActive && playerType != 3 && currentGame != 33) {
                            writeSaveData();
                        }
                        // fall through
                    case 17:
                        setNextMode(104, false, true);
                        break;
                    case 9:
                        // Dialog 9 offers dialog 15 (save or quit) for playerType 0 and 1 outside
                        // the tutorial and game 33; otherwise it quits to scene 3.
                        if (!tutorialActive && (playerType == 1 || playerType == 0) && currentGame != 33) {
                            openDialog(15);
                            break;
                        }
                        resetStatsMenu();
                        advanceScene(3);
                        break;
                    case 10:
                        dialogFlag = false;
                        activeScreen = 200;
                        resetStatsMenu();
                        advanceScene(6);
                        break;
                    case 11: {
                        if (playerType == 3) {
                            resetStatsMenu();
                            advanceScene(1);
                            tutorialActive = false;
                            break;
                        }
                        // Dialog 11 marks the tutorial for this game as done, saves the unlocks
                        // and restarts the game without the tutorial; playerType 3 returns to
                        // scene 1 instead.
                        tutorialActive = false;
                        int gameIndex = currentGame - 20;
                        tutorialDone[gameIndex] = 1;
                        saveUnlocks();
                        setNextMode(currentGame, false, true);
                        break;
                    }
                    case 12:
                        clearGame(true);
                        resetStatsMenu();
                        advanceScene(1);
                        break;
                    case 14:
                        prepareExit();
                        showMessage(buildString(586), 110, false, true);
                        break;
                    case 15:
                        writeSaveData();
                        resetStatsMenu();
                        advanceScene(3);
                        break;
                    case 16:
                        // Dialog 16 restores the saved game; a mode 32 save also sets
                        // selectFirstFaceUp for renderIfDirty.
                        restoreRequested = true;
                        levelIndex = savedLevelIndex;
                        if (savedMode == 32) {
                            selectFirstFaceUp = true;
                        }
                        advanceScene(savedMode);
                        break;
                    case 18:
                        calculateScore();
                        resetStatsMenu();
                        setNextMode(10, false, true);
                        break;
                    default:
                        break;
                }
            } else if (selectedOption == 1) {
                switch (dialogId) {
                    case 0:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 17:
                    case 18:
                        // Cancelling most dialogs goes back to lastScreen and puts back the soft
                        // keys saved by openDialog.
                        setNextMode(lastScreen, false, false);
                        reloadNeeded = true;
                        setSoftKeys(savedSoftKeyLeft, savedSoftKeyRight);
                        break;
                    case 1: {
                        int gameIndex = currentGame - 20;
                        tutorialDone[gameIndex] = 1;
                        saveUnlocks();
                        tutorialActive = false;
                        setNextMode(currentGame, false, true);
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 13:
                        clearGame(true);
                        resetStatsMenu();
                        if (playerType == 1) {
                            advanceScene(6);
                            break;
                        }
                        advanceScene(1);
                        break;
                    case 6:
                        soundOn = false;
                        setNextMode(5, false, true);
                        break;
                    case 15:
                        clearGame(true);
                        if (playerType == 1 && currentGame != 33) {
                            calculateScore();
                            setNextMode(10, false, true);
                        } else {
                            advanceScene(3);
                        }
                        resetStatsMenu();
                        break;
                    case 16:
                        // Declining dialog 16 for playerType 1 drops the save, reloads sprite
                        // slots 19 and 14 from "/1", scores the round and shows mode 10.
                        if (playerType == 1 && savedMode != 33) {
                            declineSavedGame();
                            restartFlag = true;
                            loadResource("/1");
                            loadSpriteSlot(19);
                            closeStream();
                            loadSpriteSlot(14);
                            calculateScore();
                            resetStatsMenu();
                            setNextMode(10, false, true);
                            return;
                        }
                        clearGame(true);
                        setNextMode(lastScreen, false, false);
                        reloadNeeded = true;
                        setSoftKeys(savedSoftKeyLeft, savedSoftKeyRight);
                        break;
                    default:
                        break;
                }
            }
            // The option ids are dropped after any confirm, and openDialog creates new ones.
            optionIds = null;
        }
        // Centres the dialog on y = 160. dialogTextHeight holds the height of the text.
        int top = 160 - (dialogTextHeight + panelHeight >> 1);
        // Example: text height 60 and panel height 80 give top 160 - 70 = 90, with a background
        // 150 pixels tall.
        fillColorRect(screenGraphics, -1073741824, 0, top, 240, dialogTextHeight + panelHeight + 10);
        paintFrame(screenGraphics, 10, 120, top + dialogTextHeight + 10);
        sprites[22].setPalette(1);
        // The text is wrapped again at width 230 on every frame, the same width openDialog
        // measured with.
        short[] lines = sprites[22].wrapText(buildString(textId), 230);
        sprites[22].drawText(screenGraphics, buildString(textId), lines, 120, top + 10, 0, -1, 17);

        if (showBorders) {
            // Separator lines are drawn at the top and bottom edges of the background.
            sprites[33].draw(screenGraphics, 0, 0, top, 0);
            sprites[33].draw(screenGraphics, 0, 0, top + dialogTextHeight + panelHeight + 10, 0);
        }
        paintHudLabels(screenGraphics);
    }

    public static void showMessage(String text, String moreText) {
        sprites[22].setStyle(3);
        // Item 1 holds the title and item 2 the body.
        loadElement(18, 1);
        labelSlot = 0;
        labelTexts[0] = text;
        storeElement(18, 1);
        loadElement(18, 2);
        labelSlot = 1;
        labelTexts[1] = moreText;
        // messageLines is the wrapped line count and visibleMessageLines how many fit in the
        // frame. Example: frame height 100 with lines of 18 plus spacing 2 shows 5, so an 8-line
        // body can scroll by 3.
        messageLines = fonts[curFrame].wrapText(moreText, frameWidth)[0];
        frameClipY = visibleMessageLines = frameHeight / (fonts[curFrame].getSpacing() + fonts[curFrame].getLineHeight());
        // A body that fits uses anchor 2 and a longer one uses 16.
        textAnchor = messageLines <= visibleMessageLines ? 2 : 16;
        storeElement(18, 2);
        savedSoftKeyLeft = softKeyLeft;
        savedSoftKeyRight = softKeyRight;
        messageScroll = 0;
        setSoftKeys(-1, 0);
        updateMessageScroll();
        setNextMode(11, false, true);
    }

    private static void updateMessageScroll() {
        loadElement(18, 2);
        // clipY of item 2 is set to the scroll offset in lines.
        clipY = messageScroll;
        storeElement(18, 2);
        loadElement(18, 3);
        // The up arrow (item 3) shows once scrolled, and the down arrow (item 11) while lines
        // remain below.
        elementVisible = messageScroll != 0;
        storeElement(18, 3);
        loadElement(18, 11);
        elementVisible = messageScroll < messageLines - visibleMessageLines;
        storeElement(18, 11);
        needsRedraw = true;
    }

    public static void updateMessage() {
        // Key 19 closes the message through onMessageClosed and goes back to lastScreen with the
        // saved soft keys.
        if (isKeyPressed(19)) {
            onMessageClosed();
            setNextMode(lastScreen, false, false);
            setSoftKeys(savedSoftKeyLeft, savedSoftKeyRight);
            reloadNeeded = true;
            return;
        }
        // Each repeat scrolls one line, kept between 0 and messageLines - visibleMessageLines.
        if (isKeyRepeated(1)) {
            if (messageScroll > 0) {
                messageScroll--;
                updateMessageScroll();
                return;
            }
        } else if (isKeyRepeated(2) && messageScroll < messageLines - visibleMessageLines) {
            messageScroll++;
            updateMessageScroll();
        }
    }

    // Shows a one-time unlock notice for the current screen; returns false when already shown
    public static boolean tryUnlockDone() {
        // Modes 1, 7 (playerType 1 only) and 100 each have one flag, optionBytes[3], [2] and [4],
        // set before the notice is shown, so it appears once; saveConfig keeps it. Other modes
        // fall through and show mode 15 with the current texts.
        switch (currentMode) {
            case 1:
                if (optionBytes[3] > 0) {
                    return false;
                }
                optionBytes[3] = 1;
                msgTitle = buildString(679);
                messageText = buildString(684);
                break;
            case 7:
                if (playerType == 1) {
                    if (optionBytes[2] > 0) {
                        return false;
                    }
                    optionBytes[2] = 1;
                    msgTitle = buildString(680);
                    messageText = buildString(683);
                } else {
                    return false;
                }
                break;
            case 100:
                if (optionBytes[4] > 0) {
                    return false;
                }
                optionBytes[4] = 1;
                msgTitle = buildString(681);
                messageText = buildString(685);
                break;
            default:
                break;
        }
        saveConfig();
        setSoftKeys(5, -1);
        setNextMode(15, false, true);
        return true;
    }

    public static void updateHint() {
        // The hint has two pages: the first confirm shows string 686 + 2 * levelIndex + 1 (691 for
        // levelIndex 2), and the next one returns to lastScreen.
        if (isKeyPressed(18) || isKeyPressed(5)) {
            if (introPage < 1) {
                introPage++;
                messageText = buildString(686 + 2 * levelIndex + 1);
                needsRedraw = true;
                return;
            }
            setNextMode(lastScreen, false, true);
        }
    }

    public static void showComment(int text, int scene, boolean flag, boolean reload) {
        // Stores the text and target scene for closeScene and switches to mode 17, which
        // renderIfDirty draws with choiceText.
        setSoftKeys(4, -1);
        choiceText = text;
        choiceDone = false;
        choiceScene = scene;
        choiceClose = reload;
        setNextMode(17, false, true);
    }

    public static void closeScene() {
        if (isKeyPressed(18) || isKeyPressed(5)) {
            // While choiceDone is false, a confirm that goes back to the current game resets the
            // level and sets showRewards before switching. reload (stored as choiceClose) becomes
            // the third argument of setNextMode.
            if (!choiceDone) {
                if (choiceScene == currentGame) {
                    resetLevel();
                    showRewards = true;
                }
                prepareScene(choiceScene);
                setNextMode(choiceScene, false, choiceClose);
                reloadNeeded = true;
                return;
            }
            advanceScene(choiceScene);
        }
    }

    // Scrolling list of text lines
    private static void paintList(Graphics g) {
        try {
            // Draws lines from firstLine up to firstLine + visibleLines, each at its precomputed
            // creditLineY offset plus scrollY.
            if (subState == 1) {
                g.setClip(listClipX, listClipY, clipW, clipH);
                for (int line = firstLine; line <= firstLine + visibleLines && line < lineCount; line++) {
                    String text;
                    if ((text = buildString(line + 765)) != null) {
                        if (line == 2) {
                            text = buildString(line + 765) + " "
                                    + SolitaireMIDlet.instance.getAppProperty("MIDlet-Version");
                        }
                        sprites[22].setPalette(0);
                        sprites[22].drawText(g, text, 120, scrollY + creditLineY[line], 17);
                    }
                }
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    public static void updateList() {
        if (subState == 1) {
            if ((firstLine = (listClipY - scrollY) / (sprites[22].getSpacing() + sprites[22].getLineHeight())) < 0) {
                firstLine = 0;
            }
            // Scrolling down past the clip bottom jumps back by the height of all lines, so the
            // list wraps in both directions.
            if (scrollY > listClipY + clipH) {
                scrollY = scrollY - clipH - lineCount * (sprites[22].getSpacing() + sprites[22].getLineHeight());
            }
            // Wrap around after the last line
            if (firstLine >= lineCount) {
                // After the last line, the list restarts below the clip bottom.
                scrollY = listClipY + clipH;
                if ((firstLine = (listClipY - scrollY) / (sprites[22].getSpacing() + sprites[22].getLineHeight())) < 0) {
                    firstLine = 0;
                }
            }
            // The list normally closes with key 19. When allSolved is set it closes with key 18 or
            // 5 instead, and if PlatformSupport.canExit allows it an exit message is shown.
            if (!allSolved && isKeyPressed(19) || allSolved && (isKeyPressed(18) || isKeyPressed(5))) {
                if (allSolved && PlatformSupport.canExit()) {
                    backGraphics.setClip(0, 0, 240, 320);
                    sprites[1].draw(backGraphics, 0, 0, 0, 0);
                    showMessage(buildString(763), 14, false, true);
                } else {
                    setNextMode(3, false, true);
                }
                allSolved = false;
                creditLineY = null;
                return;
            }

            // Key 2 first stops a downward scroll, then speeds the upward scroll to at most -2;
            // key 1 does the same the other way, up to 2. Example: from speed 1, pressing key 2
            // twice gives 0, then -1.
            if (isKeyPressed(2)) {
                if (scrollSpeed > 0) {
                    scrollSpeed = 0;
                } else if (scrollSpeed > -2) {
                    scrollSpeed--;
                }
            } else if (isKeyPressed(1)) {
                if (scrollSpeed < 0) {
                    scrollSpeed = 0;
                } else if (scrollSpeed < 2) {
                    scrollSpeed++;
                }
            }
            scrollY += scrollSpeed;
        } else if (subState == 0) {
            // Setup: scrolling starts upward at speed -1 and the clip comes from item 2 of frame
            // 18.
            scrollSpeed = -1;
            loadElement(18, 2);
            listClipX = offsetX;
            listClipY = offsetY;
            clipW = frameWidth;
            clipH = frameHeight;
            loadElement(18, 1);
            labelSlot = 0;
            labelTexts[0] = buildString(43);
            storeElement(18, 1);
            loadElement(18, 2);
            labelSlot = 1;
            labelTexts[1] = "";
            storeElement(18, 2);
            lineCount = 163;
            creditLineY = new short[163];
            int lineH = sprites[22].getSpacing() + sprites[22].getLineHeight();
            visibleLines = (clipH + listClipY) / lineH;
            int scrollOffset = 0;
            for (int line = 0; line < lineCount; line++) {
                creditLineY[line] = -1;
                if (buildString(line + 765) == null) {
                    scrollOffset += lineH;
                } else {
                    creditLineY[line] = (short) scrollOffset;
                    scrollOffset += lineH;
                }
            }
            // The list starts just below the clip, so it scrolls in from the bottom.
            scrollY = listClipY + clipH;
            if (!allSolved) {
                setSoftKeys(-1, 0);
            } else {
                setSoftKeys(4, -1);
            }
        }
        // The list redraws on every call because it is always moving.
        needsRedraw = true;
    }
}
