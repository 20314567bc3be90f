/*
 * Runs several card solitaire games and a card-shuffle mini game on static state it shares with
 * the rest of the program. Each init method resets that state, fills and shuffles stockCards,
 * deals into boardCells and places the cursor. It must run before its update method, which indexes
 * the arrays the init allocates. Each update method is a per-frame state machine on activeScreen:
 * 200 reads keys, 204 sets the cursor target startX/startY from gameState, 205 animates there, and
 * 206 resolves picks and finished animations. In most games 203 applies a pairing or pick, 202
 * deals (or swaps cards in the shuffle game), and 214 plays op scripts from moveInfo. Reaching the
 * end of a frame sets needsRedraw; early returns skip it.
 */
import javax.microedition.lcdui.Graphics;

public final class SolitaireScreen extends GameCanvas {

    /**
     * Starts the four-row pairing game. It resets shared state, builds and shuffles a face-up
     * deck, puts one card in column 0 of each of the four rows of boardCells and leaves 48 cards
     * in stockCards. The cursor starts on row 0, column 0.
     */
    public static void initFourPilesGame()
    {
        currentGame = 25;

        resetGame();

        // This game uses neither foundationPiles nor dragStack, so both are set to null rather
        // than kept from the previous game.
        foundationPiles = null;

        dragStack = null;

        activeRow = 0;

        activeCol = 0;

        // Four rows of 13 cells. One starting card per row plus 48 / 4 = 12 dealt per row gives 1
        // + 12 = 13 if nothing is removed, so a row can hold its whole share of the stock.
        boardCells = new byte[4][13];

        // Deck size. The next stock card is always stockCards[deckSize - stockCount].
        deckSize = 52;

        // fillDeck(13, 4) uses the 13 × 4 = 52 layout that matches deckSize. setAllFaceUp(true)
        // follows the shuffle, so every card this game shows is face up and no flip step is
        // needed.
        GameScreens.fillDeck(13, 4);

        GameScreens.shuffleDeck();

        GameScreens.setAllFaceUp(true);

        int i = 0;

        // One card goes into column 0 of each of the four rows, so stockCards[0..3] are on the
        // table.
        for (int j = 0; j < 4; j++)
        {
            boardCells[j][0] = stockCards[i++];
        }

        // 52 - 4 = 48 cards stay in the stock, starting at stockCards[4].
        stockCount = deckSize - 4;

        // computeCardPosition turns activeRow/activeCol into startX/startY using this game's fixed
        // layout arguments. Screen 204 repeats the identical call, so the start position and later
        // cursor targets agree.
        SolitaireScreen2.computeCardPosition(65, 105, 35, 12, 13);

        refreshHud();

        // Placing the cursor directly on its target means the first frame begins with no slide.
        cursor.setPosition(startX, startY);
    }

    /**
     * Per-frame update for the four-row game. gameState 0 puts focus on the board rows and 2 on
     * the stock. Two picked cards with equal (card & 6) >> 1 are removed together, and key 18 or a
     * stock pick deals one card onto each row.
     */
    public static void updateFourPilesGame()
    {
        // Key 19 is tested before the screen switch and leaves through setNextMode(105, false,
        // true) whatever screen is active. The early return also skips the needsRedraw set at the
        // end.
        if(isKeyPressed(19))
        {
            setNextMode(105, false, true);
            return;
        }

        switch(activeScreen)
        {
        case 200:
            if(isKeyPressed(5))
            {
                // On the board a pick needs a card at the cursor, and an empty cell does nothing.
                // On the stock (gameState 2) the pick is always accepted, and screen 206 turns it
                // into a deal round.
                if(gameState == 0)
                {
                    byte card = boardCells[activeRow][activeCol];
                    if(GameScreens.isCard(card))
                    {
                        SolitaireScreen2.setAnimState(5);
                        activeScreen = 206;
                    }
                } else
                if(gameState == 2)
                {
                    SolitaireScreen2.setAnimState(5);
                    activeScreen = 206;
                }
            } else
            if(isKeyRepeated(4))
            {
                // Keys 4 and 3 step along the current row through moveCursorColumn with codes 3
                // and 2. The same codes follow the jumps of activeRow to -1 and 4 further down.
                moveCursorColumn(3, false);
            } else
            if(isKeyRepeated(3))
            {
                moveCursorColumn(2, false);
            } else
            if(isKeyPressed(1) || isKeyPressed(7) || isKeyPressed(9))
            {
                // Keys 1, 7 and 9 move focus up to the stock only from the board and only while
                // stockCount is above 0. With an empty stock they do nothing.
                if(gameState == 0 && stockCount > 0)
                {
                    gameState = 2;
                    activeScreen = 204;
                }
            } else
            if(isKeyPressed(2))
            {
                if(gameState == 2)
                {
                    // Key 2 brings focus back from the stock to row 0. Screen 204 then recomputes
                    // the target from the column that moveCursorColumn(3, false) settles on.
                    gameState = 0;
                    activeScreen = 204;
                    activeRow = 0;
                    moveCursorColumn(3, false);
                }
            } else
            if(isKeyPressed(13))
            {
                // activeRow is set to -1 here and to 4 for key 15, values outside rows 0..3,
                // immediately before moveCursorColumn runs. Nothing reads boardCells between the
                // two steps.
                activeRow = -1;
                moveCursorColumn(3, false);
                gameState = 0;
                activeScreen = 204;
            }
            // This if starts a new chain, so keys 15, 17, 18 and 16 are tested in the same frame
            // even when a key above was already handled.
            if(isKeyPressed(15))
            {
                activeRow = 4;
                moveCursorColumn(2, false);
                gameState = 0;
                activeScreen = 204;
            } else
            if(isKeyPressed(17))
            {
                undo();
            } else
            if(isKeyPressed(18))
            {
                // Key 18 starts a deal round only while the stock has cards. saveUndo(15) records
                // the board first, the pick is dropped, and dealIndex 0 makes screen 202 begin at
                // row 0.
                if(stockCount > 0)
                {
                    saveUndo(15, false);
                    selectedRow = -1;
                    selectedCol = -1;
                    activeScreen = 202;
                    dealIndex = 0;
                }
            } else
            if(isKeyPressed(16))
            {
                // When findSwapMove reports a pair, redrawCellBox is given hintRow, hintCol,
                // hintDstRow and hintDstCol, read right after the search, and any half-made pick
                // is cleared.
                if(GameScreens.findSwapMove())
                {
                    selectedRow = -1;
                    selectedCol = -1;
                    hintShown = true;
                    redrawCellBox(2, hintRow, hintCol, hintDstRow, hintDstCol);
                    // The hint lasts 1000 ms. clearKeys drops pending presses, so key 16 itself is
                    // not seen by firstPressedKey in the check below and the hint survives its
                    // first frame.
                    setTimer(1000L);
                    clearKeys();
                } else
                {
                    GameScreens.playSoundEffect(2);
                }
            }
            // the hint highlight ends on timeout or on the next key
            if(hintShown && (isTimerDone() || firstPressedKey() > -1))
            {
                hintShown = false;
                hudDirty = 1;
            }
            break;

        case 202:
            // Screen 202 deals one card per timer expiry. countCards on row dealIndex gives the
            // target cell, so a row holding 3 cards gets the new card at index 3.
            if(isTimerDone())
            {
                GameScreens.recordAction(4, -1, -1);
                int cell = SolitaireScreen2.countCards(boardCells[dealIndex]);
                // This takes the next stock card. With 48 left, that is stockCards[52 - 48] =
                // stockCards[4].
                boardCells[dealIndex][cell] = stockCards[deckSize - stockCount];
                redrawCellBox(2, dealIndex, cell, dealIndex, cell);
                // stockCount drops after the read, which moves the next read on by one: at 48 the
                // card comes from index 4, at 47 from index 5.
                stockCount--;
                dealIndex++;
                // After row 3 the round ends with dealIndex at 4. Before that, a 100 ms timer
                // spaces the cards, so a round of four cards takes three waits.
                if(dealIndex >= 4)
                {
                    flipped = true;
                    moveCursorColumn(1, true);
                    // When this round emptied the stock, focus returns to the board and finishDeal
                    // runs. The game is lost only if it is not won and findSwapMove finds no pair.
                    // While cards remain, the round just ends.
                    if(stockCount == 0)
                    {
                        pushUndoMarker(-1, -2);
                        gameState = 0;
                        activeScreen = 204;
                        activeRow = -1;
                        moveCursorColumn(3, false);
                        finishDeal();
                        if(!gameWon && !GameScreens.findSwapMove())
                        {
                            gameLost = true;
                        }
                    }
                    return;
                }
                setTimer(100L);
            }
            break;

        // Screen 203 is reached after the second pick. selectedRow/selectedCol hold the first picked cell,
        // or -1 when nothing is picked.
        case 203:
        {
            hudDirty = 1;
            // Both fields are -1 when nothing is picked yet. That case skips the match test and
            // falls to the end, where this cell becomes the first pick.
            if(selectedRow != -1 && selectedCol != -1)
            {
                byte card = boardCells[activeRow][activeCol];
                byte selectedCard = boardCells[selectedRow][selectedCol];
                // two selected cards match when bits 1-2 are equal
                if((card & 6) >> 1 == (selectedCard & 6) >> 1)
                {
                    // For example, cards 12 and 4 both give (x & 6) >> 1 = 2 and match, whatever
                    // their other bits. saveUndo(9) runs before either cell changes, and both
                    // cards are recorded through recordAction before being cleared.
                    saveUndo(9, false);
                    GameScreens.recordAction(5, boardCells[activeRow][activeCol], -1);
                    GameScreens.recordAction(5, boardCells[selectedRow][selectedCol], -1);
                    // The removed card is kept in baseCard before its cell is cleared.
                    baseCard = boardCells[activeRow][activeCol];
                    boardCells[activeRow][activeCol] = 0;
                    boardCells[selectedRow][selectedCol] = 0;
                    // progress counts removed cards, two per pair.
                    progress += 2;
                    selectedRow = -1;
                    selectedCol = -1;
                    activeScreen = 204;
                    moveCursorColumn(1, true);
                    GameScreens.playSoundEffect(1);
                    // A game end is only checked once the stock is empty. finishDeal runs and
                    // gameWon is read right after it; a game that is not won and has no
                    // findSwapMove pair is lost. With cards left in the stock, play simply goes
                    // on.
                    if(stockCount == 0)
                    {
                        finishDeal();
                        if(gameWon)
                        {
                            return;
                        }
                        if(!gameWon && !GameScreens.findSwapMove())
                        {
                            gameLost = true;
                            return;
                        }
                    }
                    // If the cursor's row lost its column 0 card, the cursor moves sideways while
                    // any row still has a column 0 card: code 3 for rows 0 and 1, code 2 for rows
                    // 2 and 3. When all four rows are empty there, focus moves to the stock
                    // instead.
                    if(!GameScreens.isCard(boardCells[activeRow][0]))
                    {
                        if(GameScreens.isCard(boardCells[0][0]) || GameScreens.isCard(boardCells[1][0]) || GameScreens.isCard(boardCells[2][0]) || GameScreens.isCard(boardCells[3][0]))
                        {
                            if(activeRow < 2)
                            {
                                moveCursorColumn(3, false);
                            } else
                            {
                                moveCursorColumn(2, false);
                            }
                        } else
                        {
                            gameState = 2;
                        }
                    }
                    playMusic(6);
                    return;
                }
            }
            // This is reached with no first pick or after a mismatch. In both cases the current
            // cell replaces any earlier pick, and input resumes on screen 200.
            selectedRow = activeRow;
            selectedCol = activeCol;
            activeScreen = 200;
            break;
        }

        case 204:
            // Screen 204 only sets the target: the board target comes from computeCardPosition and
            // the stock sits at a fixed 117, 50. Screen 205 then animates the cursor there.
            switch(gameState)
            {
            case 0:
                SolitaireScreen2.computeCardPosition(65, 105, 35, 12, 13);
                break;

            case 2:
                startX = 117;
                startY = 50;
                break;
            }
            activeScreen = 205;
            break;

        case 205:
            animateCards();
            break;

        case 206:
            // Screen 206 ends a pick. Picking the cell that is already the first pick cancels it,
            // and any other board pick goes to 203 for matching. A stock pick (gameState 2) starts
            // a deal round like key 18, but with saveUndo(12).
            if(gameState == 0)
            {
                if(gameState == 0 && selectedRow == activeRow && selectedCol == activeCol)
                {
                    selectedRow = -1;
                    selectedCol = -1;
                    activeScreen = 200;
                    break;
                }
                activeScreen = 203;
            } else
            {
                saveUndo(12, false);
                selectedRow = -1;
                selectedCol = -1;
                activeScreen = 202;
                dealIndex = 0;
            }
            break;
        }
        needsRedraw = true;
    }

    /**
     * Deals a pyramid: boardCells gets 7 rows, and row j holds j + 1 cards, 1 + 2 + ... + 7 = 28
     * in all, from stockCards[0..27]. The other 24 form the stock. This game indexes boardCells as
     * [activeCol][activeRow]: activeCol is the pyramid row and activeRow the position within it.
     */
    public static void initPyramidGame()
    {
        currentGame = 26;

        resetGame();

        // dragStack holds the single card in flight from stock to waste.
        dragStack = new byte[1];

        activeRow = 0;

        activeCol = 6;

        // deckSize stays 52, so the first stock card is stockCards[52 - 24] = stockCards[28], the
        // one right after the pyramid.
        deckSize = 52;

        boardCells = new byte[7][];

        GameScreens.fillDeck(13, 4);

        GameScreens.setAllFaceUp(true);

        GameScreens.shuffleDeck();

        int i = 0;

        for(int j = 0; j < 7; j++)
        {
            boardCells[j] = new byte[j + 1];
            for(int k = 0; k < boardCells[j].length; k++)
            {
                boardCells[j][k] = stockCards[i++];
            }
        }

        // A pyramid row of n cards is centred. Its first card sits at x = 106 - (n - 1) * 15, with
        // cards 30 apart and rows 12 apart. The start cell, row 6 position 0, gives x = 106 - 6 *
        // 15 = 16 and y = 90 + 72 = 162.
        startY = 90 + activeCol * 12;
        startX = 106 - ((boardCells[activeCol].length - 1) * 15) + activeRow * 30;

        // stockCount is set to 52 - 28 = 24 inside the allocation, so the waste can hold every
        // stock card.
        wastePile = new byte[stockCount = deckSize - 28];

        refreshHud();

        cursor.setPosition(startX, startY);
    }

    /**
     * Per-frame update for the pyramid game. Pairs whose faceValue sum is 13 are removed, and a
     * card whose rank field (card & 127) >> 3 is 11 is removed alone. gameState 0 is the board, 2
     * the stock top and 3 the waste top. Drawn cards pass through dragStack to wastePile, and the
     * waste can be turned back into the stock while redealCount is below 2.
     */
    public static void updatePyramidGame()
    {
        if(isKeyPressed(19))
        {
            setNextMode(105, false, true);
            return;
        }

        // In this game, selectedRow == -2 means the top waste card (wastePile[wasteCount - 1]) is the
        // first pick.
        switch(activeScreen)
        {
        case 200:
            // moveScriptActive means a scripted move sequence in moveInfo is running. It takes over
            // input until screen 214 finishes it.
            if(moveScriptActive)
            {
                activeScreen = 214;
                return;
            }

            // Key 5 is a pick. On the board it always goes to screen 206, which decides between
            // cancelling and pairing.
            if(isKeyPressed(5))
            {
                if(gameState == 0)
                {
                    SolitaireScreen2.setAnimState(5);
                    activeScreen = 206;
                }
                else if(gameState == 2)
                {
                    if(stockCount > 0)
                    {
                        // With no complete board pick and no waste pick, the stock top is handled
                        // alone. A rank-11 card is just picked, and screen 203 removes it. Any
                        // other card is lifted into dragStack at once, with stockCount dropping
                        // now, and animation 8 carries it to the waste. With a board or waste card
                        // already picked, the stock top is picked for pairing instead.
                        if(selectedRow != -2 && (selectedRow == -1 || selectedCol == -1))
                        {
                            byte card = stockCards[deckSize - stockCount];

                            // rank 11 is removed on its own
                            if((card & 127) >> 3 == 11)
                            {
                                SolitaireScreen2.setAnimState(5);
                            }
                            else
                            {
                                // saveUndo(4) comes before stockCount changes, so undo sees the
                                // card still on the stock.
                                saveUndo(4, false);
                                SolitaireScreen2.setAnimState(8);
                                dragStack[0] = stockCards[deckSize - stockCount];
                                cardsInHand = 1;
                                stockCount--;
                            }

                            selectedRow = -1;
                            selectedCol = -1;
                            hudDirty = 2;
                        }
                        else
                        {
                            SolitaireScreen2.setAnimState(5);
                        }

                        activeScreen = 206;
                    }
                    else if(wasteCount > 0 && redealCount < 2)
                    {
                        // With the stock empty, a pick on it redeals the waste through animation
                        // 9. This is allowed while redealCount is 0 or 1.
                        SolitaireScreen2.setAnimState(9);
                        activeScreen = 206;
                        selectedRow = -1;
                        selectedCol = -1;
                        hudDirty = 2;
                    }
                }
                else if(gameState == 3 && wasteCount > 0)
                {
                    // The waste top can only be picked while wasteCount is above 0.
                    SolitaireScreen2.setAnimState(5);
                    activeScreen = 206;
                }
            }
            else if(isKeyPressed(13))
            {
                // Keys 13 and 15 call moveToFreeCard with codes 9 and 10 and always return focus
                // to the board.
                SolitaireScreen2.moveToFreeCard(9);
                gameState = 0;
                activeScreen = 204;
            }
            else if(isKeyPressed(15))
            {
                SolitaireScreen2.moveToFreeCard(10);
                gameState = 0;
                activeScreen = 204;
            }
            else if(isKeyRepeated(4))
            {
                // Keys 4 and 3 act alike. On the board they move the cursor with moveToFreeCard
                // codes 3 and 2. Off the board they toggle between stock and waste, entering the
                // waste only when it has cards.
                if(gameState == 0)
                {
                    SolitaireScreen2.moveToFreeCard(3);
                }
                else if(gameState == 2 && wasteCount > 0)
                {
                    gameState = 3;
                }
                else if(gameState == 3)
                {
                    gameState = 2;
                }

                activeScreen = 204;
            }
            else if(isKeyRepeated(3))
            {
                if(gameState == 0)
                {
                    SolitaireScreen2.moveToFreeCard(2);
                }
                else if(gameState == 2 && wasteCount > 0)
                {
                    gameState = 3;
                }
                else if(gameState == 3)
                {
                    gameState = 2;
                }

                activeScreen = 204;
            }
            else if(isKeyPressed(1) || isKeyPressed(7))
            {
                // From the board, keys 1 and 7 prefer the stock while it has cards and fall back
                // to the waste. Here the waste fill is counted with countCards over wastePile
                // rather than read from wasteCount.
                if(gameState == 0)
                {
                    if(stockCount > 0)
                    {
                        gameState = 2;
                        activeScreen = 204;
                    }
                    else if(SolitaireScreen2.countCards(wastePile) > 0)
                    {
                        gameState = 3;
                        activeScreen = 204;
                    }
                }
            }
            else if(isKeyPressed(9))
            {
                // Key 9 uses the opposite order: waste first, then stock.
                if(wasteCount > 0)
                {
                    gameState = 3;
                    activeScreen = 204;
                }
                else if(stockCount > 0)
                {
                    gameState = 2;
                    activeScreen = 204;
                }
            }
            else if(isKeyPressed(2))
            {
                if(gameState == 2 || gameState == 3)
                {
                    gameState = 0;
                    activeScreen = 204;

                    // If the cell under the cursor was already removed (0), moveToFreeCard(8) is
                    // called. The same call follows removals in screen 203.
                    if(boardCells[activeCol][activeRow] == 0)
                    {
                        SolitaireScreen2.moveToFreeCard(8);
                    }
                }
            }
            else if(isKeyPressed(18) && !moveScriptActive)
            {
                // Key 18 does not act at once. It queues a one-op script (op 10 draws, op 11
                // redeals) that screen 214 plays from the next frame. saveUndo(4) is taken here
                // only for the draw; the redeal is saved when animation 9 ends.
                if(stockCount > 0)
                {
                    saveUndo(4, false);
                    moveScriptStep = 0;
                    moveScriptActive = true;
                    moveInfo = new int[]{10};
                }
                else if(wasteCount > 0 && redealCount < 2)
                {
                    moveScriptStep = 0;
                    moveScriptActive = true;
                    moveInfo = new int[]{11};
                }
            }
            else if(isKeyPressed(6) && !moveScriptActive)
            {
                // Key 6 only plays sound 2. The return skips the hint timeout check and
                // needsRedraw.
                GameScreens.playSoundEffect(2);
                return;
            }
            else if(isKeyPressed(17))
            {
                undo();
            }
            else if(isKeyPressed(16))
            {
                // A hint lasts 1500 ms. Both picks are cleared, and redrawPyramidArea repaints the
                // pyramid; it runs again when the hint ends below.
                if(SolitaireScreen2.hasAnyMove())
                {
                    selectedCol = -1;
                    selectedRow = -1;
                    hudDirty = 2;
                    hintShown = true;
                    SolitaireScreen2.redrawPyramidArea();
                    setTimer(1500L);
                    clearKeys();
                }
                else
                {
                    GameScreens.playSoundEffect(2);
                }
            }

            if(hintShown && (isTimerDone() || firstPressedKey() > -1))
            {
                hintShown = false;
                SolitaireScreen2.redrawPyramidArea();
            }

            break;

        case 203:
        {
            // Screen 203 tries these cases in order: a lone rank-11 board card; the cases with
            // focus on the stock; a board card with the waste top; two board cards; otherwise it
            // records the current spot as the first pick. Each removal saves undo before changing
            // cells.
            if(gameState == 0 && (boardCells[activeCol][activeRow] & 127) >> 3 == 11)
            {
                saveUndo(12, false);

                GameScreens.recordAction(3, boardCells[activeCol][activeRow], -1);
                boardCells[activeCol][activeRow] = 0;

                GameScreens.playSoundEffect(1);
                SolitaireScreen2.redrawPyramidArea();

                // A lone card adds 1 to progress and a pair adds 2. When progress reaches deckSize
                // (52) below, the game is won.
                progress++;

                selectedRow = -1;
                selectedCol = -1;

                SolitaireScreen2.moveToFreeCard(8);
                playMusic(6);
            }
            else if(gameState == 2)
            {
                // Removing a stock card only lowers stockCount. The entry in stockCards stays, but
                // the deckSize - stockCount index no longer reaches it.
                if(stockCount > 0 && (stockCards[deckSize - stockCount] & 127) >> 3 == 11)
                {
                    GameScreens.recordAction(3, stockCards[deckSize - stockCount], -1);
                    saveUndo(12, false);

                    stockCount--;
                    progress++;
                    selectedRow = -1;
                    selectedCol = -1;

                    SolitaireScreen2.redrawPyramidArea();

                    // When the stock runs out, focus moves to the waste if it still has cards,
                    // otherwise back to the board. The same block follows each stock removal.
                    if(stockCount == 0)
                    {
                        if(wasteCount > 0)
                        {
                            gameState = 3;
                        }
                        else
                        {
                            gameState = 0;
                            if(boardCells[activeCol][activeRow] == 0)
                            {
                                SolitaireScreen2.moveToFreeCard(8);
                            }
                        }
                    }

                    playMusic(6);
                    GameScreens.playSoundEffect(1);
                }
                else if(selectedRow == -2 && SolitaireScreen2.faceValue(stockCards[deckSize - stockCount]) + SolitaireScreen2.faceValue(wastePile[wasteCount - 1]) == 13)
                {
                    // This case pairs the waste top, picked first (selectedRow -2), with the stock
                    // top. For example, face values 6 and 7 sum to 13, and both cards leave by
                    // lowering wasteCount and stockCount.
                    saveUndo(12, false);
                    wasteCount--;
                    stockCount--;
                    progress += 2;

                    selectedRow = -1;
                    selectedCol = -1;

                    SolitaireScreen2.redrawPyramidArea();

                    if(stockCount == 0)
                    {
                        if(wasteCount > 0)
                        {
                            gameState = 3;
                        }
                        else
                        {
                            gameState = 0;
                            if(boardCells[activeCol][activeRow] == 0)
                            {
                                SolitaireScreen2.moveToFreeCard(8);
                            }
                        }
                    }

                    playMusic(6);
                    GameScreens.playSoundEffect(1);
                }
                else if(selectedRow != -2 && selectedRow != -1 &&
                        SolitaireScreen2.faceValue(stockCards[deckSize - stockCount]) +
                        SolitaireScreen2.faceValue(boardCells[selectedCol][selectedRow]) == 13)
                {
                    // This case pairs a board card picked first with the stock top. The board cell
                    // is cleared, and the stock card leaves by lowering stockCount.
                    saveUndo(12, false);

                    GameScreens.recordAction(3, boardCells[selectedCol][selectedRow], -1);
                    GameScreens.recordAction(3, stockCards[deckSize - stockCount], -1);

                    boardCells[selectedCol][selectedRow] = 0;
                    SolitaireScreen2.redrawPyramidArea();

                    stockCount--;
                    progress += 2;

                    selectedRow = -1;
                    selectedCol = -1;

                    SolitaireScreen2.redrawPyramidArea();

                    if(stockCount == 0)
                    {
                        if(wasteCount > 0)
                        {
                            gameState = 3;
                        }
                        else
                        {
                            gameState = 0;
                            if(boardCells[activeCol][activeRow] == 0)
                            {
                                SolitaireScreen2.moveToFreeCard(8);
                            }
                        }
                    }

                    playMusic(6);
                    GameScreens.playSoundEffect(1);
                }
                else
                {
                    selectedRow = -1;
                    selectedCol = -1;

                    SolitaireScreen2.redrawPyramidArea();
                }
            }
            else if((selectedRow == -2 && gameState == 0 &&
                     SolitaireScreen2.faceValue(boardCells[activeCol][activeRow]) +
                     SolitaireScreen2.faceValue(wastePile[wasteCount - 1]) == 13) ||
                    (selectedRow >= 0 && selectedCol >= 0 && gameState == 3 &&
                     SolitaireScreen2.faceValue(boardCells[selectedCol][selectedRow]) +
                     SolitaireScreen2.faceValue(wastePile[wasteCount - 1]) == 13))
            {
                // Board and waste pair in either order: the waste first with the cursor on the
                // board, or a board card first with focus on the waste (gameState 3). In the
                // second case the active cell is set to the picked board cell, so the removal and
                // the cursor both use it.
                saveUndo(12, false);

                // A board card picked first is the one that pairs with the waste top.
                if(gameState == 3)
                {
                    activeCol = selectedCol;
                    activeRow = selectedRow;
                }

                GameScreens.recordAction(3, boardCells[activeCol][activeRow], -1);
                GameScreens.recordAction(3, wastePile[wasteCount - 1], -1);

                boardCells[activeCol][activeRow] = 0;
                wasteCount--;
                progress += 2;

                selectedRow = -1;
                selectedCol = -1;

                SolitaireScreen2.redrawPyramidArea();
                GameScreens.playSoundEffect(1);

                // If this emptied the waste while focus was on it and the stock still has cards,
                // focus goes to the stock. In every other case it goes to the board.
                if(gameState == 3 && wasteCount == 0 && stockCount > 0)
                {
                    gameState = 2;
                }
                else
                {
                    gameState = 0;
                    if(boardCells[activeCol][activeRow] == 0)
                    {
                        SolitaireScreen2.moveToFreeCard(8);
                    }
                }

                playMusic(6);
            }
            else if(selectedRow != -2 && selectedRow != -1 && selectedCol != -1 &&
                    (selectedRow != activeRow || selectedCol != activeCol) &&
                    SolitaireScreen2.faceValue(boardCells[activeCol][activeRow]) +
                    SolitaireScreen2.faceValue(boardCells[selectedCol][selectedRow]) == 13)
            {
                // Two board cards in different cells that sum to 13, e.g. face values 4 and 9. The
                // cell comparison keeps a card from pairing with itself.
                saveUndo(12, false);

                GameScreens.recordAction(3, boardCells[activeCol][activeRow], -1);
                boardCells[activeCol][activeRow] = 0;

                GameScreens.recordAction(3, boardCells[selectedCol][selectedRow], -1);
                boardCells[selectedCol][selectedRow] = 0;

                progress += 2;

                selectedRow = -1;
                selectedCol = -1;

                SolitaireScreen2.redrawPyramidArea();
                GameScreens.playSoundEffect(1);
                SolitaireScreen2.moveToFreeCard(8);
                playMusic(6);
            }
            else if(gameState == 3)
            {
                // No pair was found. With focus on the waste, the waste top becomes the first pick
                // (-2); on the board, the cursor cell does. With focus on the stock, the earlier
                // branch has already handled the pick.
                selectedRow = -2;
            }
            else if(gameState == 0)
            {
                selectedRow = activeRow;
                selectedCol = activeCol;
                SolitaireScreen2.redrawPyramidArea();
            }

            // The win test and checkPyramidStuck run after every pass through 203, including one
            // that only records a first pick.
            if(progress >= deckSize)
            {
                gameWon = true;
            }
            else
            {
                SolitaireScreen2.checkPyramidStuck();
            }

            activeScreen = 204;
            break;
        }

        case 204:
            // Targets: board cells use the centred-row formula from initPyramidGame, the stock
            // sits at 20, 50 and the waste at 50, 50.
            switch(gameState)
            {
            case 0:
                startY = 90 + activeCol * 12;
                startX = 106 - ((boardCells[activeCol].length - 1) * 15) + activeRow * 30;
                break;

            case 2:
                startY = 50;
                startX = 20;
                break;

            case 3:
                startY = 50;
                startX = 50;
                break;
            }
            activeScreen = 205;
            break;

        case 205:
            animateCards();
            break;

        case 206:
            // A pick (animation 5) is resolved without waiting for animDone. Picking the
            // first-picked board cell again, or the waste when it is already the first pick,
            // cancels; anything else goes to 203.
            if(animState == 5)
            {
                if(gameState == 0 && selectedRow == activeRow && selectedCol == activeCol ||
                        selectedRow == -2 && gameState == 3)
                {
                    selectedRow = -1;
                    selectedCol = -1;
                    activeScreen = 200;
                    break;
                }

                activeScreen = 203;
                break;
            }

            if(animDone)
            {
                switch(animState)
                {
                // Animation 8 ends a draw. The card held in dragStack[0] is stored at
                // wastePile[wasteCount], then wasteCount grows. The marker is pushed once the
                // stock is empty and no redeal is left, because two were used or the waste is
                // empty.
                case 8:
                    GameScreens.recordAction(4, -1, -1);
                    wastePile[wasteCount] = dragStack[0];
                    cardsInHand = 0;
                    wasteCount++;
                    SolitaireScreen2.checkPyramidStuck();
                    SolitaireScreen2.setAnimState(-1);

                    if(stockCount == 0 && (redealCount >= 2 || wasteCount == 0))
                    {
                        pushUndoMarker(-1, -2);
                    }
                    break;

                case 9:
                    saveUndo(11, false);
                    GameScreens.recordAction(6, -1, -1);

                    // return the waste cards to the stock
                    for(int k = 0; k < wasteCount; k++)
                    {
                        // Waste card k goes to index deckSize - wasteCount + stockCount, which
                        // is 52 - wasteCount + k when the stock is empty. For example, with 3
                        // waste cards they fill indices 49, 50 and 51 in the same order.
                        stockCards[deckSize - wasteCount + stockCount++] = wastePile[k];
                        wastePile[k] = 0;
                    }

                    wasteCount = 0;
                    // redealCount grows with each redeal, and the checks above allow a redeal only
                    // while it is below 2.
                    redealCount++;
                    SolitaireScreen2.setAnimState(-1);
                    break;
                }

                activeScreen = 204;
            }
            break;

        // Screen 214 plays the moveInfo ops in turn, with moveScriptStep as the cursor. It clears
        // moveScriptActive when done.
        case 214:
            // When the script is done, focus stays where the last op left it, and screen 204
            // recomputes the target.
            if(moveScriptStep >= moveInfo.length)
            {
                moveScriptStep = 0;
                moveScriptActive = false;
                activeScreen = 204;
                return;
            }

            switch(moveInfo[moveScriptStep])
            {
            case 10:
                // If focus is not on the stock, the op moves it there first. It returns without
                // advancing moveScriptStep, so the same op runs again next frame.
                if(gameState != 2)
                {
                    gameState = 2;
                    activeScreen = 204;
                    return;
                }

                // A rank-11 stock card is not drawn. It is picked through animation 5, and with
                // gameState 2 screen 206 sends it to 203, which removes it alone.
                if((stockCards[deckSize - stockCount] & 127) >> 3 == 11)
                {
                    activeScreen = 206;
                    SolitaireScreen2.setAnimState(5);
                    break;
                }

                SolitaireScreen2.setAnimState(8);
                activeScreen = 206;
                dragStack[0] = stockCards[deckSize - stockCount];
                cardsInHand = 1;
                stockCount--;
                break;

            case 11:
                // Op 11 first moves focus to the stock in the same way, then starts the redeal
                // animation 9.
                if(gameState != 2)
                {
                    gameState = 2;
                    activeScreen = 204;
                    return;
                }

                SolitaireScreen2.setAnimState(9);
                activeScreen = 206;
                selectedRow = -1;
                selectedCol = -1;
                break;
            }

            // moveScriptStep advances only in frames where an op started, because the focus-moving
            // branches return before this line.
            moveScriptStep++;
            break;
        }

        hudDirty = 1;
        needsRedraw = true;
    }

    /**
     * Sets up the shuffle mini game on a 3 by 2 board. Cards are dealt one by one from the top of
     * stockCards, then two rank-14 cards are shown and turned down. Screen 202 then runs four swap
     * rounds before the player picks two cards. The first deal already aims at cell [0][0] through
     * slotRow and slotCol.
     */
    public static void initShuffleGame()
    {
        currentGame = 33;

        resetGame();

        // firstPick and secondPick hold the picked card bytes, and 0 means not yet picked.
        firstPick = 0;
        secondPick = 0;
        cardStyle = 0;

        activeRow = 0;
        activeCol = 0;

        boardCells = new byte[3][2];
        deckSize = 52;
        // Cards are dealt from the top end, stockCards[stockCount - 1].
        stockCount = 52;

        GameScreens.fillDeck(13, 4);
        GameScreens.shuffleDeck();

        // gameState 2 covers dealing and swapping; screen 202 switches it to 0 when picking may
        // begin.
        gameState = 2;
        startX = 106;
        startY = 50;

        cursor.setPosition(startX, startY);

        // anim is a second Cursor on sprite 12 that only plays the swap animations. It is ticked
        // from paintShuffleGame.
        anim = new Cursor(sprites[12], 0, 0);
        anim.setSprite(sprites[12]);

        subStep = 0;
        dealCount = 0;
        cursorShown = false;

        slotRow = 0;
        slotCol = 0;

        // Screen 211 starts the first deal on the next update.
        activeScreen = 211;

        // On the first entry after introShown is cleared, either message 287 is shown (while
        // playCount is below playLimit) or dialog 2 opens. Later entries call handleKey(33)
        // instead. showIntro records which way was taken and is read again in finishShuffleGame.
        if (!introShown)
        {
            if (playCount < playLimit)
            {
                showIntro = true;

                showMessage(buildString(287), 33, false, false);
            }
            else
            {
                showIntro = false;

                GameScreens.openDialog(2);
            }

            introShown = true;
        }
        else
        {
            handleKey(33);
        }

        refreshHud();
    }

    /**
     * Steps the shuffle game through its screens. 211 starts a deal, 216 slides a card from the
     * pack, 217 shows and hides the two rank-14 cards and 202 plays the swap rounds. After that,
     * 200, 204, 205 and 206 handle the two picks.
     */
    public static void updateShuffleGame()
    {
        if (isKeyPressed(19))
        {
            setNextMode(105, false, true);
            return;
        }

        switch (activeScreen)
        {
        case 200:

            if (isKeyPressed(5))
            {
                // The check compares card bytes. The first picked cell keeps its face-up byte,
                // which equals firstPick, so picking it again is ignored while any other cell is
                // accepted.
                if (firstPick == 0 || (secondPick == 0 && boardCells[activeRow][activeCol] != firstPick))
                {
                    activeScreen = 206;

                    SolitaireScreen2.setAnimState(5);
                }
            }
            else if (isKeyRepeated(4))
            {
                if (gameState == 0)
                {
                    // Every move waits for gameState 0, so the cursor is frozen while cards are
                    // dealt and swapped. Keys 4, 3, 1, 2, 13, 15, 7 and 9 pass moveGridCursor
                    // codes 3, 2, 0, 1, 6, 7, 4 and 5.
                    SolitaireScreen2.moveGridCursor(3);

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(3))
            {
                if (gameState == 0)
                {
                    SolitaireScreen2.moveGridCursor(2);

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(1))
            {
                if (gameState == 0)
                {
                    SolitaireScreen2.moveGridCursor(0);

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(2))
            {
                if (gameState == 0)
                {
                    SolitaireScreen2.moveGridCursor(1);

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(13))
            {
                if (gameState == 0)
                {
                    SolitaireScreen2.moveGridCursor(6);

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(15))
            {
                if (gameState == 0)
                {
                    SolitaireScreen2.moveGridCursor(7);

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(7))
            {
                if (gameState == 0)
                {
                    SolitaireScreen2.moveGridCursor(4);

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(9))
            {
                if (gameState == 0)
                {
                    SolitaireScreen2.moveGridCursor(5);

                    activeScreen = 204;
                }
            }

            break;

        // swap two cards, twice per round, four rounds
        case 202:

            // subStep 0 starts a swap in the left two columns, and 1 waits and writes the swapped
            // cards back. Steps 2 and 3 do the same for the right two columns, and any higher
            // value ends the round.
            switch (subStep)
            {
            case 0:
            {
                // dealCount, reset in initShuffleGame, counts the swap rounds here, from 1 to 4.
                dealCount++;

                anim.setPosition(46, 110);

                // This picks one of four swap patterns, 0-3. Sequence pattern + 10 plays the
                // matching animation.
                int pattern = randomInt(0, 4);

                // Round 2 allows only patterns 1 and 3: an even draw (0 or 2) gives 1, an odd one
                // (1 or 3) gives 3.
                if (dealCount == 2)
                {
                    pattern = pattern % 2 == 0 ? 1 : 3;
                }

                switch (pattern)
                {
                case 0:

                    // Each pattern empties its two cells and keeps their cards in savedA and
                    // savedB, so the board draws neither card while the animation moves them.
                    savedA = boardCells[0][0];
                    boardCells[0][0] = 0;

                    savedB = boardCells[1][0];
                    boardCells[1][0] = 0;

                    break;

                case 1:

                    savedA = boardCells[0][0];
                    boardCells[0][0] = 0;

                    savedB = boardCells[0][1];
                    boardCells[0][1] = 0;

                    break;

                case 2:

                    savedA = boardCells[0][0];
                    boardCells[0][0] = 0;

                    savedB = boardCells[1][1];
                    boardCells[1][1] = 0;

                    break;

                case 3:

                    savedA = boardCells[0][1];
                    boardCells[0][1] = 0;

                    savedB = boardCells[1][0];
                    boardCells[1][0] = 0;

                    break;
                }

                // The animation index is pattern + 10, which subStep 1 turns back into the pattern
                // with getAnim() - 10.
                anim.setAnim(pattern + 10, 1);

                subStep++;

                break;
            }

            case 1:

                // subStep moves on in any frame where anim.isRunning() reports true. Otherwise
                // setSpeed(60) is applied and isRunning() is asked again. If it now reports true,
                // the cards go back swapped, and the next frame advances subStep.
                if (anim.isRunning())
                {
                    subStep++;

                    break;
                }

                anim.setSpeed(60);

                if (anim.isRunning())
                {
                    // Each case puts savedB into the pattern's first cell and savedA into its
                    // second, which swaps the pair. For example, pattern 2 trades [0][0] and
                    // [1][1].
                    switch (anim.getAnim() - 10)
                    {
                    case 0:

                        boardCells[0][0] = (byte) savedB;
                        boardCells[1][0] = (byte) savedA;

                        break;

                    case 1:

                        boardCells[0][0] = (byte) savedB;
                        boardCells[0][1] = (byte) savedA;

                        break;

                    case 2:

                        boardCells[0][0] = (byte) savedB;
                        boardCells[1][1] = (byte) savedA;

                        break;

                    case 3:

                        boardCells[0][1] = (byte) savedB;
                        boardCells[1][0] = (byte) savedA;

                        break;
                    }
                }

                break;

            case 2:
            {
                // The second swap of a round moves the animation to x 106 and uses rows 1 and 2.
                // Round 3 always uses pattern 2, trading [1][0] and [2][1].
                anim.setPosition(106, 110);

                int pattern = randomInt(0, 4);

                if (dealCount == 3)
                {
                    pattern = 2;
                }

                switch (pattern)
                {
                case 0:

                    savedA = boardCells[1][0];
                    boardCells[1][0] = 0;

                    savedB = boardCells[2][0];
                    boardCells[2][0] = 0;

                    break;

                case 1:

                    savedA = boardCells[1][0];
                    boardCells[1][0] = 0;

                    savedB = boardCells[1][1];
                    boardCells[1][1] = 0;

                    break;

                case 2:

                    savedA = boardCells[1][0];
                    boardCells[1][0] = 0;

                    savedB = boardCells[2][1];
                    boardCells[2][1] = 0;

                    break;

                case 3:

                    savedA = boardCells[1][1];
                    boardCells[1][1] = 0;

                    savedB = boardCells[2][0];
                    boardCells[2][0] = 0;

                    break;
                }

                anim.setAnim(pattern + 10, 1);

                subStep++;

                break;
            }

            case 3:

                if (anim.isRunning())
                {
                    subStep++;

                    break;
                }

                anim.setSpeed(60);

                if (anim.isRunning())
                {
                    switch (anim.getAnim() - 10)
                    {
                    case 0:

                        boardCells[1][0] = (byte) savedB;
                        boardCells[2][0] = (byte) savedA;

                        break;

                    case 1:

                        boardCells[1][0] = (byte) savedB;
                        boardCells[1][1] = (byte) savedA;

                        break;

                    case 2:

                        boardCells[1][0] = (byte) savedB;
                        boardCells[2][1] = (byte) savedA;

                        break;

                    case 3:

                        boardCells[1][1] = (byte) savedB;
                        boardCells[2][0] = (byte) savedA;

                        break;
                    }
                }

                break;

            default:

                // subStep reaches 4 after step 3 and lands here. Fewer than four rounds starts
                // another; after round 4, picking begins with gameState 0 and pushUndoMarker(-1,
                // 7) is pushed.
                if (dealCount < 4)
                {
                    subStep = 0;

                    break;
                }

                activeScreen = 204;

                gameState = 0;

                SolitaireScreen2.setAnimState(-1);

                pushUndoMarker(-1, 7);

                break;
            }

            break;

        case 204:

            // Here activeRow is the horizontal index and activeCol the vertical one, as in
            // paintShuffleGame. activeRow 2 and activeCol 1 give x = 46 + 120 = 166 and y = 110 +
            // 50 = 160.
            startY = 110 + activeCol * 50;

            startX = 46 + activeRow * 60;

            activeScreen = 205;

            break;

        case 205:

            animateCards();

            // cursorShown turns on once the cursor moves or a pick resolves. initShuffleGame and
            // the gameState 2 branch of screen 206 turn it off.
            cursorShown = true;

            break;

        case 206:

            hudDirty = 1;

            cursorShown = true;

            if (!animDone)
            {
                break;
            }

            SolitaireScreen2.setAnimState(-1);

            // If a pick resolves while gameState is still 2, no card is revealed. The cursor is
            // hidden, and a slide from the pack to 46, 110 starts instead.
            if (gameState == 2)
            {
                cursorShown = false;

                activeScreen = 216;

                startAnimation(106, 50, 46, 110);

                break;
            }

            // The picked card is turned face up in place and copied into firstPick. The second
            // pick is copied into secondPick and hands over through setNextMode(122, true, true),
            // returning before needsRedraw.
            boardCells[activeRow][activeCol] =
                GameScreens.withFaceBit(boardCells[activeRow][activeCol], true);

            if (firstPick == 0)
            {
                firstPick = boardCells[activeRow][activeCol];

                activeScreen = 204;

                break;
            }

            secondPick = boardCells[activeRow][activeCol];

            setNextMode(122, true, true);

            return;

        case 211:

            // 106, 50 is where paintShuffleGame draws the pack, and 46, 110 is cell [0][0], where
            // slotRow and slotCol already point.
            startAnimation(106, 50, 46, 110);

            activeScreen = 216;

            break;

        // move the dealt card toward its slot
        case 216:

            // Each axis moves by its step and snaps to the target once the next step would reach
            // or pass it. With animX 46, target 106 and stepX 20, animX goes to 66, then 86; since
            // 86 + 20 = 106, it snaps to 106 in that same frame.
            if (animX != targetX)
            {
                animX += stepX;

                if (stepX > 0)
                {
                    if (animX + stepX >= targetX)
                    {
                        animX = targetX;
                    }
                }
                else if (stepX < 0)
                {
                    if (animX + stepX <= targetX)
                    {
                        animX = targetX;
                    }
                }
            }

            if (animY != targetY)
            {
                animY += stepY;

                if (stepY > 0)
                {
                    if (animY + stepY >= targetY)
                    {
                        animY = targetY;
                    }
                }
                else if (stepY < 0)
                {
                    if (animY + stepY <= targetY)
                    {
                        animY = targetY;
                    }
                }
            }

            if (animX != targetX || animY != targetY)
            {
                break;
            }

            activeScreen = 200;

            // The arriving card is taken from the top of the stock, first stockCards[51].
            boardCells[slotRow][slotCol] = stockCards[stockCount - 1];

            stockCount--;

            // The loop looks for the next empty slot. [1][1] is tested whenever [j][0] is filled,
            // so the deal order is [0][0], [1][1], [1][0], [2][0], and [0][1] and [2][1] are left
            // for screen 217. After four deals nothing is empty and screen 217 follows.
            for (int j = 0; j < boardCells.length; j++)
            {
                if (boardCells[j][0] == 0)
                {
                    slotRow = j;

                    slotCol = 0;

                    startAnimation(106, 50, 46 + j * 60, 110);

                    activeScreen = 216;

                    SolitaireScreen2.setAnimState(-1);

                    return;
                }
                else if (boardCells[1][1] == 0)
                {
                    slotRow = 1;

                    slotCol = 1;

                    startAnimation(106, 50, 106, 160);

                    activeScreen = 216;

                    SolitaireScreen2.setAnimState(-1);

                    return;
                }
            }

            activeScreen = 217;

            break;

        // show the two side cards, then turn them face down
        case 217:

            if (!isTimerDone())
            {
                break;
            }

            // Each timer expiry does one step. First a face-up rank 14, suit 0 card goes into
            // [0][1] with a 1 s wait, then the same with suit 3 into [2][1] with a 2 s wait. Next
            // [0][1] is turned down (1 s), then [2][1] (1 s), and then the swap rounds start.
            // finishShuffleGame tests the picks for these rank-14 cards.
            if (boardCells[0][1] == 0)
            {
                setTimer(1000L);

                boardCells[0][1] = (byte) GameScreens.encodeCard(14, 0);

                boardCells[0][1] = GameScreens.withFaceBit(boardCells[0][1], true);
            }
            else if (boardCells[2][1] == 0)
            {
                setTimer(2000L);

                boardCells[2][1] = (byte) GameScreens.encodeCard(14, 3);

                boardCells[2][1] = GameScreens.withFaceBit(boardCells[2][1], true);
            }
            else if (GameScreens.isFaceUp(boardCells[0][1]))
            {
                setTimer(1000L);

                boardCells[0][1] =
                    GameScreens.withFaceBit(boardCells[0][1], false);
            }
            else if (GameScreens.isFaceUp(boardCells[2][1]))
            {
                setTimer(1000L);

                boardCells[2][1] =
                    GameScreens.withFaceBit(boardCells[2][1], false);
            }
            else
            {
                activeScreen = 202;
            }

            break;
        }

        needsRedraw = true;
    }

    /**
     * Paints the shuffle board: the pack at 106, 50, each board card face up through drawCard or
     * face down through drawEmptySlot, and the sliding card while screen 216 runs. It also draws
     * the two pick slots at 125, 250 and 160, 250, using sprites[18] with argument 5 for an empty
     * slot. It ends by ticking the swap animation.
     */
    public static void paintShuffleGame(Graphics graphics)
    {
        paintCommon(graphics);

        int colX = 46;

        int rowY = 110;

        SolitaireScreen2.drawSlotCounter(graphics, 106, 50, 0);

        // i picks the column (x from 46 in steps of 60) and j the row (y from 110 in steps of 50),
        // the same mapping screen 204 uses.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 2; j++)
            {
                // A cell that is not a card draws nothing. This is how the two cards being swapped
                // vanish until subStep 1 or 3 writes them back.
                if (GameScreens.isCard(boardCells[i][j]))
                {
                    if (GameScreens.isFaceUp(boardCells[i][j]))
                    {
                        SolitaireScreen2.drawCard(
                            graphics,
                            boardCells[i][j],
                            colX,
                            rowY,
                            false,
                            true
                        );
                    }
                    else
                    {
                        SolitaireScreen2.drawEmptySlot(graphics, colX, rowY, true);
                    }
                }

                rowY += 50;
            }

            colX += 60;

            rowY = 110;
        }

        // cardStyle is reset both before and after the pick previews are drawn.
        cardStyle = 0;

        if (activeScreen == 216)
        {
            SolitaireScreen2.drawSlotCounter(graphics, animX, animY, 0);
        }
        if (firstPick != 0)
        {
            SolitaireScreen2.drawCard(graphics, (byte) firstPick, 125, 250, false, true);
        }
        else
        {
            sprites[18].draw(graphics, 5, 125, 250, 0);
        }

        if (secondPick != 0)
        {
            SolitaireScreen2.drawCard(graphics, (byte) secondPick, 160, 250, false, true);
        }
        else
        {
            sprites[18].draw(graphics, 5, 160, 250, 0);
        }

        cardStyle = 0;

        GameCanvas.graphics = graphics;

        // The swap animation advances here in paint, and only in frames where isRunning() reports
        // false.
        if (!anim.isRunning())
        {
            anim.tick();
        }
    }

    /**
     * Scores the two picks by their rank field (card & 127) >> 3. If both are rank 14, dialog 5
     * opens. If neither is, pieces are marked winnable for stakeTier and the result screens start.
     * If exactly one is, dialog 4 opens.
     */
    public static void finishShuffleGame()
    {
        cursorShown = false;

        int firstRank = (firstPick & 127) >> 3;

        int secondRank = (secondPick & 127) >> 3;

        if (firstRank == 14 && secondRank == 14)
        {
            GameScreens.openDialog(5);
        }
        else if (firstRank != 14 && secondRank != 14)
        {
            // If the intro was shown, screen 1 shows message 284 and updateShuffleResult continues
            // from there. Otherwise screen 3 goes straight to the final card text.
            if (showIntro)
            {
                activeScreen = 1;

                showMessage(buildString(284), -1, false, false);
            }
            else
            {
                activeScreen = 3;
            }

            markPiecesWinnable(stakeTier);
        }
        else
        {
            GameScreens.openDialog(4);
        }

        hudDirty = 1;
        needsRedraw = true;
    }

    /**
     * Walks the result screens once each. Screen 1 picks, saves and announces a piece, screen 2
     * opens dialog 3 as game 122, and screen 3 shows a text for one of the picked cards. The first
     * two raise activeScreen by one.
     */
    public static void updateShuffleResult()
    {
        if (activeScreen == 1)
        {
            // countMarks(1) bounds the random mark number, and findMarkIndex turns it into an
            // index kept in pendingPieces[0]. saveProgress stores it before the message appears.
            // The message string is 291 plus that index, e.g. 293 for index 2.
            int markNumber = randomInt(0, countMarks(1));
            pendingPieces[0] = (byte) findMarkIndex(markNumber);

            saveProgress();

            showMessage(
                buildString(285) + "\n" + buildString(291 + pendingPieces[0]),
                -1,
                false,
                false
            );

            activeScreen++;
        }
        else if (activeScreen == 2)
        {
            currentGame = 122;

            GameScreens.openDialog(3);

            activeScreen++;
        }
        else if (activeScreen == 3)
        {
            // One of the two picked cards is chosen at random: secondPick when randomInt(0, 2)
            // returns 1.
            int card = firstPick;

            if (randomInt(0, 2) == 1)
            {
                card = secondPick;
            }

            // Clearing introShown makes the next initShuffleGame run its intro branch again.
            introShown = false;

            // String id = 365 + rank + 13 * suit. For example, rank 3 and suit 2 give 365 + 3 + 26
            // = 394.
            int textId = 365;
            textId += (card & 127) >> 3;
            textId += ((card & 6) >> 1) * 13;

            showMessage(buildString(textId), 6, true, true);

            currentGame = -1;
        }

        needsRedraw = true;
    }

    /**
     * Deals 17 piles of three face-up cards into a 21-pile board, leaving piles 3, 9, 10 and 11
     * empty: 17 × 3 = 51 cards. The rank 12, suit 3 card is held out as baseCard, and the deal is
     * repeated until findBaseCardMove reports a playable card. deckSize then becomes 51, the win
     * target.
     */
    public static void initPileGame()
    {
        currentGame = 31;

        resetGame();

        cardStyle = 0;

        // autoCollectRuns false is what lets key 6 run its auto play in updatePileGame.
        autoCollectRuns = false;

        dragStack = new byte[1];

        activeRow = 0;

        activeCol = 0;

        boardCells = new byte[21][3];

        deckSize = 52;

        GameScreens.fillDeck(13, 4);

        GameScreens.setAllFaceUp(true);

        // The starting card comes from encodeCard(12, 3). The matching card in the deck is skipped
        // when dealing.
        baseCard = GameScreens.encodeCard(12, 3);

        // reshuffle until the deal has a playable move
        while (true)
        {
            GameScreens.shuffleDeck();

            int i = 0;

            for (int j = 0; j < boardCells.length; j++)
            {
                if (j == 3 || j == 9 || j == 10 || j == 11)
                {
                    continue;
                }
                for (int k = 0; k < 3; k++)
                {
                    // The held-out card is met at most once, so at most one index is skipped and
                    // 51 cards are dealt from 52 positions. If it is the last card, the loop ends
                    // before reaching it.
                    if ((stockCards[i] & 127) >> 3 == 12 && (stockCards[i] & 6) >> 1 == 3)
                    {
                        i++;
                    }

                    boardCells[j][k] = stockCards[i++];
                }
            }

            // The deal is kept only once findBaseCardMove returns true; otherwise the whole deck
            // is shuffled and dealt again.
            if (GameScreens.findBaseCardMove())
            {
                break;
            }
        }

        activeRow = 0;

        activeCol = 2;

        // baseCard is not dealt, so 52 - 1 = 51 cards can be removed. Screen 206 compares progress
        // with 51.
        deckSize--;

        progress = 0;

        SolitaireScreen2.computeCardPosition(14, 50, 31, 12, 3);

        refreshHud();

        cursor.setPosition(startX, startY);
    }

    /**
     * Removes cards one at a time. A pick is accepted when isCardCompatible(baseCard) holds, and
     * the removed card becomes the new baseCard. Piles are numbered 0..20 in three rows of seven,
     * with row r covering 7r to 7r + 6. The moves below jump over the empty piles 3, 9, 10 and 11
     * in the cases they code.
     */
    public static void updatePileGame()
    {
        if (isKeyPressed(19))
        {
            setNextMode(105, false, true);
            return;
        }

        switch (activeScreen)
        {
        case 200:
            if (moveScriptActive)
            {
                activeScreen = 214;
                return;
            }

            if (isKeyRepeated(5))
            {
                if (gameState == 0)
                {
                    byte card = boardCells[activeRow][activeCol];

                    if (card != 0)
                    {
                        // A pick goes ahead only when SolitaireScreen2.isCardCompatible(baseCard) returns
                        // true.
                        if (SolitaireScreen2.isCardCompatible(baseCard))
                        {
                            activeScreen = 206;

                            SolitaireScreen2.setAnimState(5);
                        }
                    }
                }
            }
            else if (isKeyRepeated(4))
            {
                if (gameState == 0)
                {
                    // Right moves along the row. Pile 2 jumps to 4 past empty pile 3, 8 jumps to
                    // 12 past 9..11, and 6, 13 and 20 wrap to 0, 7 and 14.
                    switch (activeRow)
                    {
                    case 2:
                        activeRow = 4;
                        break;

                    case 6:
                    case 13:
                    case 20:
                        activeRow -= 6;
                        break;

                    case 8:
                        activeRow = 12;
                        break;

                    default:
                        activeRow++;
                        break;
                    }

                    if (boardCells[activeRow][0] != 0)
                    {
                        moveCursorColumn(1, false);
                    }

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(3))
            {
                if (gameState == 0)
                {
                    // Left mirrors it: 0, 7 and 14 wrap to 6, 13 and 20, 4 returns to 2 and 12
                    // returns to 8.
                    switch (activeRow)
                    {
                    case 0:
                    case 7:
                    case 14:
                        activeRow += 6;
                        break;

                    case 4:
                        activeRow = 2;
                        break;

                    case 12:
                        activeRow = 8;
                        break;

                    default:
                        activeRow--;
                        break;
                    }

                    if (boardCells[activeRow][0] != 0)
                    {
                        moveCursorColumn(1, false);
                    }

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(1))
            {
                if (gameState == 0)
                {
                    // Up subtracts 7, and row 0 wraps to row 2 by adding 14 (2 goes to 16). Piles
                    // 16, 17 and 18 would land on empty piles 9, 10 and 11, so they go to 8 or 12
                    // instead.
                    switch (activeRow)
                    {
                    case 16:
                    case 17:
                        activeRow = 8;
                        break;

                    case 18:
                        activeRow = 12;
                        break;

                    default:
                        if (activeRow > 6)
                        {
                            activeRow -= 7;
                        }
                        else
                        {
                            activeRow += 14;
                        }

                        break;
                    }

                    if (boardCells[activeRow][0] != 0)
                    {
                        moveCursorColumn(1, false);
                    }

                    activeScreen = 204;
                }
            }
            else if (isKeyRepeated(2))
            {
                if (gameState == 0)
                {
                    // Down adds 7, and row 2 wraps to row 0 by subtracting 14. From 2 and 4 the
                    // plain step would hit empty piles 9 and 11, so they go to 8 and 12.
                    switch (activeRow)
                    {
                    case 2:
                        activeRow = 8;
                        break;

                    case 4:
                        activeRow = 12;
                        break;

                    default:
                        if (activeRow < 14)
                        {
                            activeRow += 7;
                        }
                        else
                        {
                            activeRow -= 14;
                        }
                        break;
                    }

                    if (boardCells[activeRow][0] != 0)
                    {
                        moveCursorColumn(1, false);
                    }

                    activeScreen = 204;
                }
            }
            else if (isKeyPressed(7))
            {
                // Keys 7, 9, 13 and 15 set activeRow to -1, 7, 13 and 21, each one step outside
                // the first or last pile of row 0 or row 2, right before moveCursorColumn with
                // code 3 or 2.
                activeRow = -1;
                moveCursorColumn(3, false);

                activeScreen = 204;
            }
            else if (isKeyPressed(9))
            {
                activeRow = 7;
                moveCursorColumn(2, false);

                activeScreen = 204;
            }
            else if (isKeyPressed(13))
            {
                activeRow = 13;
                moveCursorColumn(3, false);

                activeScreen = 204;
            }
            else if (isKeyPressed(15))
            {
                activeRow = 21;
                moveCursorColumn(2, false);

                activeScreen = 204;
            }
            else if (isKeyPressed(18))
            {
                ;
            }
            else if (isKeyPressed(17))
            {
                undo();
            }
            else if (isKeyPressed(6) && !moveScriptActive)
            {
                // Auto play needs an empty hand and autoCollectRuns false, which initPileGame
                // sets. A hint already on screen is reused without a new search; otherwise
                // findBaseCardMove supplies hintRow and hintCol. The script [2, row, col, 7] moves
                // the cursor to that pile and removes its card.
                if (cardsInHand != 0)
                {
                    GameScreens.playSoundEffect(2);

                    return;
                }

                if (!autoCollectRuns)
                {
                    hintTimer = 0;

                    if (hintShown || GameScreens.findBaseCardMove())
                    {
                        hintShown = false;
                        moveScriptStep = 0;
                        moveScriptActive = true;
                        moveInfo = new int[]{
                            2, hintRow, hintCol, 7
                        };
                    }

                    if (!moveScriptActive)
                    {
                        GameScreens.playSoundEffect(2);
                    }
                }

                return;
            }

            // This if is outside the else-if chain above, so key 16 is tested even when another
            // key was handled this frame.
            if (isKeyPressed(16))
            {
                if (GameScreens.findBaseCardMove())
                {
                    hintShown = true;

                    hudDirty = 1;

                    setTimer(1000L);
                    clearKeys();
                }
                else
                {
                    GameScreens.playSoundEffect(2);
                }
            }

            if (hintShown && (isTimerDone() || firstPressedKey() > -1))
            {
                hintShown = false;

                hudDirty = 1;
            }

            break;

        case 206:
            if (animDone)
            {
                // Once its animation ends, screen 206 removes the picked card. The card is
                // recorded, becomes baseCard, and progress rises by one. A progress of 51 wins;
                // otherwise the game is lost when findBaseCardMove finds nothing for the new
                // baseCard.
                saveUndo(8, false);

                GameScreens.recordAction(5, boardCells[activeRow][activeCol], -1);

                baseCard = boardCells[activeRow][activeCol];

                boardCells[activeRow][activeCol] = 0;

                progress++;

                // If the pile still has a card in cell 0, the cursor is moved with code 1; an
                // empty pile uses code 3.
                if (boardCells[activeRow][0] != 0)
                {
                    moveCursorColumn(1, false);
                }
                else
                {
                    moveCursorColumn(3, false);
                }

                if (progress >= 51)
                {
                    gameWon = true;
                }
                else if (!GameScreens.findBaseCardMove())
                {
                    gameLost = true;
                }

                SolitaireScreen2.setAnimState(-1);

                activeScreen = 204;
            }
            break;

        case 204:
            switch (gameState)
            {
            case 0:
                placeSlotCursor();

                break;
            }

            activeScreen = 205;

            break;

        case 205:
            animateCards();

            break;

        // This game does not use screen 203, because a pick goes from 206 straight to removal.
        case 203:
        default:
            break;

        case 214:
            if (moveScriptStep >= moveInfo.length)
            {
                // When the script ends and the cell under the cursor holds no card, the cursor
                // moves with code 3.
                moveScriptStep = 0;
                moveScriptActive = false;

                if (!GameScreens.isCard(boardCells[activeRow][activeCol]))
                {
                    moveCursorColumn(3, false);
                }

                activeScreen = 204;

                return;
            }

            switch (moveInfo[moveScriptStep])
            {
            case 2:
                // Op 2 uses the next two entries, which is why moveScriptStep is advanced before each
                // read.
                activeRow = moveInfo[++moveScriptStep];
                activeCol = moveInfo[++moveScriptStep];
                gameState = 0;

                activeScreen = 204;

                break;

            case 7:
                // Op 7 saves undo and starts the pick animation. Screen 206 then saves again and
                // removes the card.
                saveUndo(8, false);

                SolitaireScreen2.setAnimState(5);

                activeScreen = 206;

                break;
            }

            moveScriptStep++;
            break;
        }

        needsRedraw = true;
    }

    /**
     * Deals 15 face-up cards, one per cell of boardCells[15][1]. They are read as three rows of
     * five, with cell index row * 5 + column. The stock is the next three cards,
     * stockCards[15..17], and deckSize is reset to 17, the number of cards to clear.
     */
    public static void initGridGame()
    {
        currentGame = 22;

        resetGame();

        cardStyle = 0;

        dragStack = new byte[1];

        // wastePile has one slot, and each stock draw overwrites wastePile[0].
        wastePile = new byte[1];

        activeRow = 0;

        activeCol = 0;

        boardCells = new byte[15][1];

        deckSize = 52;

        GameScreens.fillDeck(13, 4);

        GameScreens.setAllFaceUp(true);

        GameScreens.shuffleDeck();

        int i = 0;

        // This uses stockCards[0..14]. The stock then uses indices 15 to 17.
        for (int j = 0; j < boardCells.length; j++)
        {
            boardCells[j][0] = stockCards[i++];
        }

        // 15 board cards plus 3 in stock gives 17 to clear. The stock index deckSize + 1 -
        // stockCount gives 15, 16 and 17 for stockCount 3, 2 and 1.
        deckSize = 17;

        stockCount = 3;

        activeRow = 0;

        activeCol = 0;

        startX = 50;

        startY = 60;

        refreshHud();

        cursor.setPosition(startX, startY);
    }

    /**
     * Clears cards in pairs. The first pick is stored, and a second pick that passes isValidMove
     * moves the first card onto the second cell and empties the first. Focus is the board
     * (gameState 0), the stock (2) or the waste (3). A card held in dragStack[0] can be dropped
     * into an empty cell.
     */
    public static void updateGridGame()
    {
        if (isKeyPressed(19))
        {
            setNextMode(105, false, true);
            return;
        }

        switch (activeScreen)
        {
        case 200:
            if (moveScriptActive)
            {
                activeScreen = 214;
                return;
            }

            if (isKeyPressed(5))
            {
                // While dragStack[0] holds a card, key 5 can only drop it into an empty board cell
                // (animation 4). Every other target plays sound 2.
                if (dragStack[0] != 0)
                {
                    if (gameState == 0)
                    {
                        if (boardCells[activeRow][0] == 0)
                        {
                            activeScreen = 206;

                            SolitaireScreen2.setAnimState(4);
                        }
                        else
                        {
                            GameScreens.playSoundEffect(2);
                        }
                    }
                    else
                    {
                        GameScreens.playSoundEffect(2);
                    }
                }
                else if (gameState == 0)
                {
                    if (boardCells[activeRow][0] != 0)
                    {
                        activeScreen = 206;

                        SolitaireScreen2.setAnimState(5);
                    }
                }
                else if (gameState == 2)
                {
                    // The stock card is read before stockCount drops. With 3 left it is
                    // stockCards[17 + 1 - 3] = stockCards[15], and 2 remain afterwards. Screen 206
                    // puts pendingCard on the waste when animation 1 ends.
                    pendingCard = stockCards[deckSize + 1 - stockCount];

                    SolitaireScreen2.setAnimState(1);

                    activeScreen = 206;

                    stockCount--;
                }
            }
            else if (isKeyRepeated(4))
            {
                if (gameState == 0)
                {
                    // At the last cell of a row (4, 9, 14), activeRow is set to the index just
                    // before that row's first cell (-1, 4, 9). This happens ahead of
                    // moveCursorColumn(3, true), the same call an ordinary key 4 step makes.
                    if (activeRow == 4)
                    {
                        activeRow = -1;
                    }
                    else if (activeRow == 9)
                    {
                        activeRow = 4;
                    }
                    else if (activeRow == 14)
                    {
                        activeRow = 9;
                    }

                    moveCursorColumn(3, true);
                }
            }
            else if (isKeyRepeated(3))
            {
                if (gameState == 0)
                {
                    // Key 3 does the same at the first cells 0, 5 and 10, setting 5, 10 and 15
                    // ahead of moveCursorColumn(2, true).
                    if (activeRow == 0)
                    {
                        activeRow = 5;
                    }
                    else if (activeRow == 5)
                    {
                        activeRow = 10;
                    }
                    else if (activeRow == 10)
                    {
                        activeRow = 15;
                    }

                    moveCursorColumn(2, true);
                }
            }
            else if (isKeyRepeated(1))
            {
                if (gameState == 0)
                {
                    // Up from rows 1 and 2 subtracts 5. From row 0 it goes to the waste or stock
                    // when the hand is empty, the stock is not empty and progress + stockCount >
                    // 3; otherwise it wraps to row 2. At the start 0 + 3 is not above 3, so cell 2
                    // goes to 12; after one removal 1 + 3 = 4, and focus reaches the stock.
                    if (activeRow >= 5)
                    {
                        activeRow -= 5;
                    }
                    else if (cardsInHand <= 0 && progress + stockCount > 3 && stockCount != 0)
                    {
                        if (progress > 0 && wastePile[0] != 0)
                        {
                            gameState = 3;
                        }
                        else if (progress > 0 && stockCount > 0)
                        {
                            gameState = 2;
                        }
                    }
                    else
                    {
                        activeRow += 10;
                    }
                }
                else if (gameState == 2 || gameState == 3)
                {
                    // Leaving the stock or waste lands on cell 12 (key 1) or cell 2 (key 2), the
                    // middle of the bottom or top row.
                    gameState = 0;

                    activeRow = 12;
                }

                activeScreen = 204;
            }
            else if (isKeyRepeated(2))
            {
                if (gameState == 0)
                {
                    if (activeRow < 10)
                    {
                        activeRow += 5;
                    }
                    else if (cardsInHand <= 0 && progress + stockCount > 3 && stockCount != 0)
                    {
                        if (progress > 0 && wastePile[0] != 0)
                        {
                            gameState = 3;
                        }
                        else if (progress > 0 && stockCount > 0)
                        {
                            gameState = 2;
                        }
                    }
                    else
                    {
                        activeRow -= 10;
                    }
                }
                else if (gameState == 2 || gameState == 3)
                {
                    gameState = 0;

                    activeRow = 2;
                }

                activeScreen = 204;
            }
            else if (isKeyPressed(7))
            {
                if (gameState == 0)
                {
                    // With index = row * 5 + column, key 7 subtracts 6: one row up and one column
                    // left. Cells 0..2 wrap to 12..14, 3 goes to 9, 5 goes to 11, and cells 4 and
                    // 10 stay put.
                    switch (activeRow)
                    {
                    case 0:
                    case 1:
                    case 2:
                        activeRow += 12;
                        break;

                    case 3:
                        activeRow = 9;
                        break;

                    case 4:
                        break;

                    case 5:
                        activeRow = 11;
                        break;

                    case 10:
                        break;

                    default:
                        activeRow -= 6;
                        break;
                    }

                    activeScreen = 204;
                }
            }
            else if (isKeyPressed(9))
            {
                if (gameState == 0)
                {
                    // Key 9 subtracts 4, one row up and one column right. Cell 1 goes to 5, 2..4
                    // wrap to 10..12, 9 goes to 13, and cells 0 and 14 stay.
                    switch (activeRow)
                    {
                    case 0:
                        break;

                    case 1:
                        activeRow = 5;
                        break;

                    case 14:
                        break;

                    case 2:
                    case 3:
                    case 4:
                        activeRow += 8;
                        break;

                    case 9:
                        activeRow = 13;
                        break;

                    default:
                        activeRow -= 4;
                        break;
                    }

                    activeScreen = 204;
                }
            }
            else if (isKeyPressed(13))
            {
                if (gameState == 0)
                {
                    // Key 13 adds 4, one row down and one column left. Cell 5 goes to 1, 10..12
                    // wrap to 2..4, 13 goes to 9, and cells 0 and 14 stay.
                    switch (activeRow)
                    {
                    case 0:
                        break;

                    case 5:
                        activeRow = 1;
                        break;

                    case 14:
                        break;

                    case 10:
                    case 11:
                    case 12:
                        activeRow -= 8;
                        break;

                    case 13:
                        activeRow = 9;
                        break;

                    default:
                        activeRow += 4;
                        break;
                    }

                    activeScreen = 204;
                }
            }
            else if (isKeyPressed(15))
            {
                if (gameState == 0)
                {
                    // Key 15 adds 6, one row down and one column right. Cell 9 goes to 3, 11 goes
                    // to 5, 12..14 wrap to 0..2, and cells 4 and 10 stay.
                    switch (activeRow)
                    {
                    case 4:
                        break;

                    case 10:
                        break;

                    case 9:
                        activeRow = 3;
                        break;

                    case 11:
                        activeRow = 5;
                        break;

                    case 12:
                    case 13:
                    case 14:
                        activeRow -= 12;
                        break;

                    default:
                        activeRow += 6;
                        break;
                    }

                    activeScreen = 204;
                }
            }
            else if (isKeyPressed(18))
            {
                ;
            }
            else if (isKeyPressed(17))
            {
                undo();
            }
            else if (isKeyPressed(6) && !moveScriptActive)
            {
                GameScreens.playSoundEffect(2);

                return;
            }
            else if (isKeyPressed(16))
            {
                // A hint needs an empty hand and a pair from findPairMove. Setting selectedRow to
                // -1 drops any half-made pick.
                if (cardsInHand == 0 && GameScreens.findPairMove())
                {
                    selectedRow = -1;
                    hintShown = true;

                    hudDirty = 1;

                    setTimer(1000L);
                    clearKeys();
                }
                else
                {
                    GameScreens.playSoundEffect(2);
                }
            }

            if (hintShown && (isTimerDone() || firstPressedKey() > -1))
            {
                hintShown = false;

                hudDirty = 1;
            }

            break;

        case 206:
            // A pick resolves without waiting for animDone. The first pick stores the cell
            // (selectedCol is always 0 here), the same cell again cancels it, and a different cell
            // goes to 203.
            if (animState == 5)
            {
                if (selectedRow == -1)
                {
                    activeScreen = 200;

                    selectedRow = activeRow;
                    selectedCol = 0;

                    break;
                }

                if (selectedRow == activeRow)
                {
                    selectedRow = -1;

                    activeScreen = 200;

                    break;
                }

                activeScreen = 203;
                break;
            }

            if (animDone)
            {
                switch (animState)
                {
                case 1:
                    // Animation 1 ends a draw: the card goes to the single waste slot and focus
                    // moves to the waste. The early return keeps animation state 1. Screen 205
                    // then lifts the waste card into the hand while stockEmpty is false.
                    GameScreens.recordAction(6, -1, -1);

                    saveUndo(1, false);

                    wastePile[0] = pendingCard;
                    wasteCount = 1;

                    gameState = 3;

                    activeScreen = 204;

                    return;

                case 4:
                    // Animation 4 drops the held card into the empty cell at the cursor and
                    // empties the hand. If stock and waste are both used up and no pair is left,
                    // the game is lost.
                    saveUndo(10, false);

                    if (gameState == 0)
                    {
                        boardCells[activeRow][0] = dragStack[0];

                        dragStack[0] = 0;
                        cardsInHand = 0;

                        if (stockCount == 0 && wasteCount == 0 && !GameScreens.findPairMove())
                        {
                            gameLost = true;
                        }
                    }

                    break;
                }

                activeScreen = 200;

                SolitaireScreen2.setAnimState(-1);
            }

            break;

        case 203:
            // isValidMove checks the cursor cell against the first pick. On success the card
            // already in the cursor cell is recorded as removed and replaced by the first card,
            // and the first cell is emptied.
            if (isValidMove(activeRow, selectedRow))
            {
                saveUndo(9, false);

                GameScreens.recordAction(5, boardCells[activeRow][0], -1);

                boardCells[activeRow][0] = boardCells[selectedRow][selectedCol];

                boardCells[selectedRow][selectedCol] = 0;

                if (!turnedSuitCleared)
                {
                    // turnedSuitCleared is set when any of the low four bits in hintIndex has no matching bit
                    // in boardSuitMask().
                    int missing = ~boardSuitMask();

                    // For example, hintIndex 5 (bits 0 and 2) with boardSuitMask() 4 leaves bit 0
                    // missing, so the flag is set. Once set it stays set, because the test only
                    // runs while it is false.
                    turnedSuitCleared = (missing & hintIndex & 1) != 0 ||
                        (missing & hintIndex & 2) != 0 ||
                        (missing & hintIndex & 4) != 0 ||
                        (missing & hintIndex & 8) != 0;
                }

                // set once a full row of five is occupied
                for (int i = 0; i < 3 && !rowCleared; i++)
                {
                    // The inner loop only continues over cells that are not cards, so j reaches 4
                    // in the body only when all five cells of row i are empty. Row 1, for example,
                    // covers cells 5 to 9.
                    for (int j = 0; j < 5 && !GameScreens.isCard(boardCells[i * 5 + j][0]); j++)
                    {
                        if (j == 4)
                        {
                            rowCleared = true;
                        }
                    }
                }

                GameScreens.playSoundEffect(1);

                progress++;

                // The end test waits until stock and waste are both used. Seventeen removals win;
                // otherwise a board with no pair loses.
                if (stockCount == 0 && wasteCount == 0)
                {
                    if (progress >= 17)
                    {
                        gameWon = true;
                    }
                    else if (!GameScreens.findPairMove())
                    {
                        gameLost = true;
                    }
                }

                playMusic(6);
            }
            else
            {
                GameScreens.playSoundEffect(2);
            }

            selectedRow = -1;
            selectedCol = -1;

            activeScreen = 204;

            break;

        case 204:
            // Targets: board cells through placeGridCursor, the stock at 120, 215 and the waste at
            // 160, 200.
            switch (gameState)
            {
            case 0:
                placeGridCursor();
                break;

            case 2:
                startX = 120;
                startY = 215;
                break;

            case 3:
                startX = 160;
                startY = 200;
                break;
            }

            activeScreen = 205;

            break;

        case 205:
            animateCards();

            // On the waste, and while stockEmpty is false, the waste card is lifted into the hand
            // as soon as the cursor arrives.
            if (gameState == 3 && !stockEmpty)
            {
                SolitaireScreen2.pickUpCard();

                SolitaireScreen2.setAnimState(3);
            }
            break;
        }

        needsRedraw = true;
    }

    /**
     * Builds a 104-card deck and deals 10 piles: 4 of six cards and 6 of five, 24 + 30 = 54 cards,
     * with only the last card of each pile face up. That leaves 104 - 54 = 50 cards in the stock,
     * enough for five deals of ten. Eight foundation piles of 13 take finished runs, and dragStack
     * holds up to 13 carried cards.
     */
    public static void initSpiderGame()
    {
        currentGame = 30;

        resetGame();

        cardStyle = 1;

        autoCollectRuns = true;

        foundationPiles = new byte[8][13];
        dragStack = new byte[13];

        activeRow = 0;

        activeCol = 5;

        boardCells = new byte[10][104];

        deckSize = 104;

        GameScreens.fillDeck(13, 2);

        // the second half of the deck repeats the first half
        for (int j = 0; j < deckSize >> 1; j++)
        {
            // The loop copies the first half into the second in reverse: stockCards[103] =
            // stockCards[0], down to stockCards[52] = stockCards[51]. The shuffle that follows
            // reorders them all.
            stockCards[deckSize - 1 - j] = stockCards[j];
        }

        GameScreens.shuffleDeck();

        int i = 0;

        for (int k = 0; k < 10; k++)
        {
            int rowCount = k < 4 ? 6 : 5;
            for (int l = 0; l < rowCount; l++)
            {
                boardCells[k][l] = stockCards[i++];

                if (l == rowCount - 1)
                {
                    boardCells[k][l] = GameScreens.withFaceBit(boardCells[k][l], true);
                }
            }
        }

        stockCount = deckSize - i;

        SolitaireScreen2.computeCardPosition(10, 100, 22, 11, 8);
        refreshHud();

        cursor.setPosition(startX, startY);
    }

    /**
     * Runs spider play. A press lifts cards from the cursor pile into dragStack (cardsInHand), and
     * a second press drops them where canPlaceOn allows, or back on the source pile. A full hand
     * of 13 can go to a foundation (gameState 1), and the stock (gameState 2) deals one face-up
     * card onto each of the ten piles.
     */
    public static void updateSpiderGame()
    {
        if (isKeyPressed(19))
        {
            setNextMode(105, false, true);
            return;
        }

        switch (activeScreen)
        {
        case 200:
            if (moveScriptActive)
            {
                activeScreen = 214;
                return;
            }

            if (isKeyPressed(5))
            {
                if (gameState == 0)
                {
                    if (cardsInHand == 0)
                    {
                        // The first pick lifts a run from this pile. dragSource remembers the
                        // source pile.
                        dragSource = activeRow;
                        activeScreen = 204;

                        SolitaireScreen2.pickUpCard();
                        SolitaireScreen2.setAnimState(3);
                    }
                    else if (dragSource == activeRow ||
                            SolitaireScreen2.canPlaceOn(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol], false))
                    {
                        // Dropping back on the source pile needs no canPlaceOn check and plays no
                        // success sound.
                        if (dragSource != activeRow)
                        {
                            GameScreens.playSoundEffect(1);
                        }

                        SolitaireScreen2.setAnimState(4);
                        activeScreen = 206;
                    }
                    else
                    {
                        // A refused drop plays sound 2 and sends the cursor back to the source
                        // pile, and the cards stay in hand.
                        GameScreens.playSoundEffect(2);

                        if (dragSource >= 0)
                        {
                            activeRow = dragSource;
                            gameState = 0;

                            moveCursorColumn(1, false);
                        }

                        activeScreen = 204;
                    }
                }
                else if (gameState == 1)
                {
                    // On a foundation the held cards are dropped without a check. Keys 1 and 7
                    // enter gameState 1 only with 13 cards in hand.
                    GameScreens.playSoundEffect(1);
                    SolitaireScreen2.setAnimState(4);
                    activeScreen = 206;
                }
                else if (gameState == 2)
                {
                    startMove();
                }
            }
            else if (isKeyRepeated(4))
            {
                if (gameState == 0)
                {
                    // carrying is true exactly when cards are held and is passed on to
                    // moveCursorColumn.
                    boolean carrying = true;

                    if (cardsInHand == 0)
                    {
                        carrying = false;
                    }

                    moveCursorColumn(3, carrying);
                }
            }
            else if (isKeyRepeated(3))
            {
                if (gameState == 0)
                {
                    boolean carrying = true;

                    if (cardsInHand == 0)
                    {
                        carrying = false;
                    }

                    moveCursorColumn(2, carrying);
                }
            }
            else if (isKeyPressed(1) || isKeyPressed(7))
            {
                if (gameState == 0)
                {
                    // Up with an empty hand moves focus to the stock while it has cards, and with
                    // exactly 13 held it moves to the foundations. With a partial hand, key 1 (not
                    // key 7) drops the cards: back on the source pile through dropHeldCard, or on
                    // a target that canPlaceOn accepts.
                    if (cardsInHand == 0)
                    {
                        if (stockCount > 0)
                        {
                            gameState = 2;

                            activeScreen = 204;
                        }
                    }
                    else if (cardsInHand == 13)
                    {
                        gameState = 1;

                        activeScreen = 204;
                    }
                    else if (isKeyPressed(1))
                    {
                        if (dragSource == activeRow)
                        {
                            SolitaireScreen2.dropHeldCard(false, true);
                        }
                        else if (SolitaireScreen2.canPlaceOn(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol], false))
                        {
                            activeScreen = 206;

                            SolitaireScreen2.setAnimState(4);
                        }
                    }
                }
            }
            else if (isKeyRepeated(2) || (isKeyAutoRepeated(5) && gameState == 0))
            {
                // Both keys first set an 80 by 70 box around the cursor. Key 2 from the
                // foundations or the stock returns focus to the board.
                boxX = cursor.x - 15;
                boxY = cursor.y - 20;

                boxWidth = 80;
                boxHeight = 70;

                hudDirty = 2;

                if (gameState == 1)
                {
                    gameState = 0;
                    activeScreen = 204;
                }
                else if (gameState == 0)
                {
                    if (activeCol >= 0 && GameScreens.isFaceUp(boardCells[activeRow][activeCol]))
                    {
                        // On the source pile, pickUpCard runs again when canPlaceOn (with true)
                        // accepts the held bottom card on this face-up card.
                        if (dragSource == activeRow)
                        {
                            if (SolitaireScreen2.canPlaceOn(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol], true))
                            {
                                SolitaireScreen2.pickUpCard();

                                SolitaireScreen2.setAnimState(3);

                                activeScreen = 204;
                            }
                        }
                        else if (isKeyRepeated(2) && boardCells[activeRow][activeCol] != 0)
                        {
                            // On another pile only key 2 counts here, and only with cards held
                            // that canPlaceOn accepts. That pile then becomes dragSource.
                            if (cardsInHand != 0 && SolitaireScreen2.canPlaceOn(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol], true))
                            {
                                SolitaireScreen2.pickUpCard();
                                dragSource = activeRow;

                                SolitaireScreen2.setAnimState(3);
                            }

                            activeScreen = 204;
                        }
                    }
                }
                else if (gameState == 2)
                {
                    activeRow = -1;

                    moveCursorColumn(3, false);

                    gameState = 0;

                    activeScreen = 204;
                }
            }
            else if (isKeyPressed(13))
            {
                activeRow = -1;

                if (cardsInHand == 0)
                {
                    moveCursorColumn(3, false);
                }
                else
                {
                    moveCursorColumn(3, true);
                }

                gameState = 0;

                activeScreen = 204;
            }
            else if (isKeyPressed(15))
            {
                activeRow = 10;

                if (cardsInHand == 0)
                {
                    moveCursorColumn(2, false);
                }
                else
                {
                    moveCursorColumn(2, true);
                }

                gameState = 0;

                activeScreen = 204;
            }
            else if (isKeyPressed(18))
            {
                startMove();
            }
            else if (isKeyPressed(17))
            {
                undo();
            }
            else if (isKeyPressed(6) && !moveScriptActive)
            {
                if (cardsInHand != 0)
                {
                    GameScreens.playSoundEffect(2);

                    return;
                }

                if (!autoCollectRuns)
                {
                    SolitaireScreen2.collectCompleteRun();

                    if (!moveScriptActive)
                    {
                        GameScreens.playSoundEffect(2);
                    }
                }
            }
            else if (isKeyPressed(16))
            {
                // A hint needs an empty hand. When findSpiderMove leaves both activeMoveSrc and
                // activeMoveDst nonzero, applyHint shows it; otherwise a box is drawn from
                // hintRow, hintCol to hintDstRow, hintDstCol.
                if (cardsInHand == 0 && GameScreens.findSpiderMove())
                {
                    hintShown = true;

                    if (activeMoveSrc != 0 && activeMoveDst != 0)
                    {
                        applyHint();
                    }
                    else
                    {
                        redrawCellBox(4, hintRow, hintCol, hintDstRow, hintDstCol);
                    }

                    setTimer(1000L);
                    clearKeys();
                }
                else
                {
                    GameScreens.playSoundEffect(2);
                }
            }

            if (hintShown && (isTimerDone() || firstPressedKey() > -1))
            {
                hintShown = false;

                hudDirty = 1;
            }

            break;

        case 202:
            // Each timer expiry deals one face-up card to pile dealCount, 100 ms apart. With 50 in
            // the stock, the first card is stockCards[104 - 50] = stockCards[54]. The round ends
            // after pile 9.
            if (isTimerDone())
            {
                hudDirty = 1;

                GameScreens.recordAction(4, -1, -1);

                int j;

                // The empty loop finds the first free cell of the pile. Rows are 104 long, so
                // there is room.
                for (j = 0; boardCells[dealCount][j] != 0; j++)
                {
                    ;
                }
                boardCells[dealCount][j] = stockCards[deckSize - stockCount];

                boardCells[dealCount][j] =
                    GameScreens.withFaceBit(boardCells[dealCount][j], true);

                stockCount--;

                if (dealCount < 9)
                {
                    dealCount++;

                    setTimer(100L);

                    break;
                }

                // After a round, the cursor is settled with code 1 on the board, or moved back to
                // the board when the stock is now empty. The undo marker is pushed once the stock
                // is gone, and complete runs are collected when autoCollectRuns is on.
                if (gameState == 0)
                {
                    moveCursorColumn(1, false);
                }
                else if (stockCount == 0)
                {
                    activeRow = -1;

                    moveCursorColumn(3, false);

                    gameState = 0;
                }

                activeScreen = 204;

                if (stockCount == 0)
                {
                    pushUndoMarker(-1, -2);
                }

                if (autoCollectRuns && !moveScriptActive)
                {
                    SolitaireScreen2.collectCompleteRun();
                }

                checkNewCard();

                return;
            }

            break;

        case 204:
            switch (gameState)
            {
            case 0:
            {
                // Card spacing for the cursor is 8 on piles 0..2 when optionBytes[6] is nonzero
                // and 16 otherwise. Piles 8 and 9 use 12 when optionBytes[7] is nonzero, so pile 9
                // with optionBytes[7] = 1 gives 12.
                int spacing = 8;

                if (activeRow >= 3 || optionBytes[6] == 0)
                {
                    spacing = 16;
                }

                if (activeRow >= 8 && optionBytes[7] != 0)
                {
                    spacing = 12;
                }

                SolitaireScreen2.computeCardPosition(10, 100, 22, 11, spacing);
                break;
            }

            case 1:
                startY = 50;

                // The target is the first foundation whose cell 0 is empty. With two filled,
                // activeFoundation is 2 and x is 55 + 44 = 99.
                activeFoundation = 0;

                while (foundationPiles[activeFoundation][0] != 0)
                {
                    activeFoundation++;
                }

                startX = 55 + activeFoundation * 22;
                break;

            case 2:
                startY = 50;
                startX = 20;
                break;
            }

            // Holding cards shifts the target 4 pixels left.
            if (cardsInHand > 0)
            {
                startX -= 4;
            }

            activeScreen = 205;

            break;

        case 205:
            animateCards();

            break;

        case 206:
            if (animDone)
            {
                switch (animState)
                {
                case 4:
                {
                    // carriedCount is taken before returnHeldCards, so the redraw box below can
                    // still span to activeCol + carriedCount.
                    int carriedCount = cardsInHand;

                    SolitaireScreen2.returnHeldCards(false);

                    // Each pass calls turnUpTopCard twice, once as the loop test and once in the
                    // body. The loop stops once a test call returns false.
                    while (SolitaireScreen2.turnUpTopCard())
                    {
                        SolitaireScreen2.turnUpTopCard();
                    }

                    // After a drop on a foundation, the cursor returns to the board from activeRow
                    // -1 with code 3, and finishSelection runs.
                    if (gameState == 1)
                    {
                        activeRow = -1;
                        moveCursorColumn(3, false);
                        gameState = 0;

                        finishSelection();
                    }

                    if (!gameWon)
                    {
                        if (autoCollectRuns)
                        {
                            SolitaireScreen2.collectCompleteRun();
                        }
                        checkNewCard();
                    }

                    SolitaireScreen2.setAnimState(-1);

                    if (carriedCount > 1)
                    {
                        redrawCellBox(5, activeRow, 0, activeRow, activeCol + carriedCount);
                    }

                    break;
                }

                case 5:
                    // Animation 5 starts a stock deal at pile 0 on screen 202.
                    SolitaireScreen2.setAnimState(-1);

                    dealCount = 0;

                    activeScreen = 202;

                    return;
                }

                activeScreen = 204;
            }

            break;

        case 214:
            // At script end the cursor is settled, the pile top is turned up, and finishSelection
            // and checkNewCard run, as after a manual drop.
            if (moveScriptStep >= moveInfo.length)
            {
                moveScriptStep = 0;
                moveScriptActive = false;

                if (!GameScreens.isCard(boardCells[activeRow][activeCol]))
                {
                    moveCursorColumn(3, false);
                }

                activeScreen = 204;
                SolitaireScreen2.turnUpTopCard();

                finishSelection();
                checkNewCard();

                return;
            }

            switch (moveInfo[moveScriptStep])
            {
            // Op 0 lifts one more card each frame and returns without advancing moveScriptStep. It
            // repeats until cardsInHand reaches 13, and liftingCards stays true meanwhile.
            case 0:
            {
                SolitaireScreen2.pickUpCard();

                SolitaireScreen2.setAnimState(3);

                int spacing = 8;

                if (activeRow >= 3)
                {
                    spacing = 16;
                }

                SolitaireScreen2.computeCardPosition(10, 100, 22, 11, spacing);

                animateCards();

                if (cardsInHand < 13)
                {
                    liftingCards = true;

                    needsRedraw = true;

                    return;
                }
                activeScreen = 204;

                liftingCards = false;
            }
            break;

            case 1:
                SolitaireScreen2.setAnimState(4);

                activeScreen = 206;

                break;

            case 2:
                // Op 2 takes one argument, the pile, and settles the cursor on it with code 1.
                activeRow = moveInfo[++moveScriptStep];

                moveCursorColumn(1, false);

                break;

            case 3:
                // Op 3 targets the first empty foundation and switches focus to the foundations.
                for (activeFoundation = 0; foundationPiles[activeFoundation][0] != 0; activeFoundation++)
                {
                    ;
                }
                gameState = 1;

                activeScreen = 204;

                break;
            }

            moveScriptStep++;

            break;
        }

        needsRedraw = true;
    }

    /**
     * Lays out six piles of six face-up cards and a seventh pile of 16, 36 + 16 = 52 cards. The
     * stock therefore starts empty (stockCount 0), and wastePile has length 0. The cursor starts
     * on pile 0 at card 5, its last card, and the board is saved with saveBoardState.
     */
    public static void initColumnGame()
    {
        currentGame = 29;

        resetGame();

        foundationPiles = new byte[4][13];

        dragStack = new byte[12];

        activeRow = 0;

        activeCol = 0;

        boardCells = new byte[7][16];

        deckSize = 52;

        GameScreens.fillDeck(13, 4);

        GameScreens.shuffleDeck();

        int i = 0;

        for (int j = 0; j < 6; j++)
        {
            for (int l = 0; l < 6; l++)
            {
                boardCells[j][l] = stockCards[i++];

                boardCells[j][l] = GameScreens.withFaceBit(boardCells[j][l], true);
            }
        }

        // columnLength is both the number of cards dealt to pile 6 and the width of each
        // boardCells row.
        columnLength = 16;

        for (int k = 0; k < columnLength; k++)
        {
            boardCells[6][k] = stockCards[i++];

            boardCells[6][k] = GameScreens.withFaceBit(boardCells[6][k], true);
        }

        wastePile = new byte[stockCount = deckSize - i];

        activeRow = 0;

        activeCol = 5;

        placeColumnCursor(activeRow, activeCol);

        cursor.setDirection(0, 1);

        cursor.setPosition(startX, startY);

        gameState = 0;

        cursorShown = true;

        saveBoardState();
        refreshHud();

        cursor.setPosition(startX, startY);
    }

    /**
     * Handles the column game. Key presses become move codes for moveCursor, key 5 tries tryMove
     * first, and key 6 asks computeMoves to build a move script. After each finished animation and
     * at the end of each script, the game is checked for a win and then for a dead end.
     */
    public static final void updateColumnGame()
    {
        if (isKeyPressed(19))
        {
            setNextMode(105, false, true);
            return;
        }

        // cursorRow is cleared to -1 every frame unless gameState is 5.
        if (gameState != 5)
        {
            cursorRow = -1;
        }

        switch (activeScreen)
        {
        case 200:
        {
            if (moveScriptActive)
            {
                activeScreen = 214;
                return;
            }

            // moveCode is the cursor move that moveCursor applies. It stays -1 when no move was
            // requested.
            int moveCode = -1;

            if (isKeyPressed(17))
            {
                undo();
            }
            else if (isKeyRepeated(7))
            {
                // Keys 7 and 1 both give code 3.
                moveCode = 3;
            }
            else if (isKeyRepeated(9))
            {
                moveCode = 7;
            }
            else if (isKeyRepeated(13))
            {
                moveCode = 8;
            }
            else if (isKeyRepeated(15))
            {
                moveCode = 9;
            }
            else if (isKeyPressed(6) && !moveScriptActive)
            {
                // Key 6 needs an empty hand. It runs computeMoves with autoMoveFlag false and
                // plays sound 2 if no script resulted.
                if (cardsInHand != 0)
                {
                    GameScreens.playSoundEffect(2);

                    return;
                }

                hintTimer = 0;
                autoMoveFlag = false;
                computeMoves();

                if (!moveScriptActive)
                {
                    GameScreens.playSoundEffect(2);
                }

                return;
            }
            else if (isKeyRepeated(3))
            {
                moveCode = 1;
            }
            else if (isKeyRepeated(4))
            {
                moveCode = 2;
            }
            else if (isKeyRepeated(1))
            {
                moveCode = 3;
            }
            else if (isKeyRepeated(2))
            {
                moveCode = 4;
            }
            else if (isKeyPressed(5))
            {
                // tryMove handles the press when it returns true; otherwise code 5 goes to
                // moveCursor.
                if (tryMove())
                {
                    return;
                }

                moveCode = 5;

                hudDirty = 1;
            }
            else if (isKeyAutoRepeated(5))
            {
                moveCode = 10;

                hudDirty = 1;
            }
            else if (isKeyPressed(16))
            {
                if (cardsInHand == 0 && findHint())
                {
                    hintShown = true;

                    hudDirty = 1;

                    setTimer(1000L);
                    clearKeys();
                }
                else if (!hintShown)
                {
                    // A failed hint request plays sound 2 only when no hint is on screen.
                    GameScreens.playSoundEffect(2);
                }
            }

            if (hintShown && (isTimerDone() || firstPressedKey() > -1))
            {
                hintShown = false;

                hudDirty = 1;
            }

            // All cursor moves are applied here, after the hint timeout check.
            if (moveCode != -1)
            {
                moveCursor(moveCode);
            }

            break;
        }

        case 204:
            placeColumnCursor(activeRow, activeCol);

            activeScreen = 205;

            break;

        case 205:
            animateCards();

            // saveBoardState runs in every frame of screen 205 and on 203, as well as after drops.
            saveBoardState();

            break;

        case 203:
            saveBoardState();

            activeScreen = 200;

            break;

        case 206:
            if (animDone)
            {
                switch (animState)
                {
                case 4:
                {
                    // carriedCount is kept before returnHeldCards. activeCol is raised to 0 first,
                    // so the redraw box starts inside the pile.
                    int carriedCount = cardsInHand;

                    if (activeCol < 0)
                    {
                        activeCol = 0;
                    }

                    SolitaireScreen2.returnHeldCards(false);
                    SolitaireScreen2.setAnimState(-1);

                    if (carriedCount > 1)
                    {
                        redrawCellBox(5, activeRow, 0, activeRow, activeCol + carriedCount);
                    }

                    saveBoardState();

                    // findColumnTop sets currentCol, and the cursor moves to that card.
                    findColumnTop(activeRow);
                    activeCol = currentCol;

                    hudDirty = 1;

                    break;
                }

                case 5:
                {
                    byte card = boardCells[activeRow][activeCol];

                    // bits 1-2 select the foundation pile
                    int pile = drawCount = (card & 6) >> 1;

                    // drawCount also receives the pile index. A card with (card & 6) >> 1 = 3 goes
                    // to foundation 3, in the first free slot that countCards finds.
                    saveUndo(5, false);

                    foundationPiles[pile][SolitaireScreen2.countCards(foundationPiles[pile])] =
                        boardCells[activeRow][activeCol];

                    GameScreens.recordAction(5, boardCells[activeRow][activeCol], -1);

                    boardCells[activeRow][activeCol] = 0;

                    // Off the board, resetDrag runs before the cursor is settled.
                    if (gameState == 0)
                    {
                        moveCursorColumn(1, false);
                    }
                    else
                    {
                        resetDrag();
                        moveCursorColumn(1, false);
                    }

                    GameScreens.playSoundEffect(1);
                    progress++;
                    SolitaireScreen2.setAnimState(-1);

                    break;
                }

                case 7:
                    // Animation 7 recycles the waste and puts focus on the stock.
                    SolitaireScreen2.recycleWaste();
                    SolitaireScreen2.setAnimState(-1);

                    gameState = 2;

                    break;
                }

                // After every animation, the game is checked for a win, then for a dead end, and
                // the cursor is settled.
                activeScreen = 204;

                markWonIfComplete();

                if (!gameWon)
                {
                    markLostIfNoMoves();
                }
                else
                {
                    activeScreen = 204;
                }

                settleCursor();
            }
            break;

        case 214:
            if (moveScriptStep >= moveInfo.length)
            {
                moveScriptActive = false;

                markWonIfComplete();

                if (!gameWon)
                {
                    markLostIfNoMoves();
                    // When a script ends without a win or loss and isRunConsecutive holds,
                    // computeMoves runs again with autoMoveFlag true, so scripts can chain.
                    // settleCursor runs only if a new script was queued.
                    if (!gameLost && isRunConsecutive())
                    {
                        autoMoveFlag = true;
                        computeMoves();

                        if (moveScriptActive)
                        {
                            settleCursor();
                        }
                    }

                    // If the cursor pile on the board is now empty, the cursor moves with code 3.
                    if (activeRow != -1 && !gameLost && gameState == 0 &&
                            SolitaireScreen2.countCards(boardCells[activeRow]) == 0)
                    {
                        moveCursorColumn(3, false);
                    }
                }

                moveScriptStep = 0;

                activeScreen = 204;

                return;
            }

            switch (moveInfo[moveScriptStep])
            {
            case 7:
                // Op 7 saves undo and sends the card at the cursor to its foundation through
                // animation 5.
                saveUndo(8, false);

                SolitaireScreen2.setAnimState(5);

                activeScreen = 206;

                break;

            case 2:
                // Here op 2 takes three arguments, gameState, row and column, unlike the
                // two-argument op 2 of updatePileGame.
                gameState = moveInfo[++moveScriptStep];
                activeRow = moveInfo[++moveScriptStep];
                activeCol = moveInfo[++moveScriptStep];

                activeScreen = 204;

                break;
            }

            moveScriptStep++;

            break;
        }

        needsRedraw = true;
    }

}
