/**
 * Sets up and runs seven card games on shared static board state inherited from GameCanvas. Four
 * of them build suit piles in foundationPiles from columns in boardCells, one plays cards onto a
 * single pile card held in baseCard, and two remove matching pairs from a grid. Each init method
 * resets the game, fills and shuffles stockCards, deals into boardCells and side arrays such as
 * cellData or wastePile, and places the cursor; the matching update method must then run once per
 * frame. In the piling games the updates are state machines on activeScreen: 200 reads keys, 204
 * turns gameState and the cursor fields into a target startX and startY, 205 animates toward it,
 * 206 commits the finished animation chosen by animState, and 214 steps through a moveInfo script.
 */
public final class LevelSetup extends GameCanvas {
    /**
     * Deals seven columns from a 52-card deck, leaves the rest as a stock for drawing, and aims
     * the cursor at column 0. currentGame is set before resetGame, the first call of every init in
     * this class, and the arrays are allocated after it.
     */
    public static void initKlondikeGame() {
        currentGame = 20;
        resetGame();
        freshStart = false;
        // foundationPiles[suit] holds up to 13 cards per suit, indexed by the suit bits of a card
        // byte exactly as the pile move in screen 206 computes it; dragStack can carry up to 14
        // cards at once.
        foundationPiles = new byte[4][13];
        dragStack = new byte[14];
        activeRow = 0;
        activeCol = 0;
        // boardCells is indexed [column][row] with 7 columns of 18 slots; an empty slot is 0,
        // which is what the removal code in screen 206 writes back.
        boardCells = new byte[7][18];
        deckSize = 52;
        // fillDeck(13, 4) builds 13 ranks in 4 suits into stockCards before shuffleDeck; the deal
        // then reads stockCards from index 0 through the running counter dealt.
        GameScreens.fillDeck(13, 4);
        GameScreens.shuffleDeck();
        int dealt = 0;
        // column n receives n + 1 cards, only the last one face up
        for (int column = 6; column >= 0; column--) {
            for (int row = 0; row <= column; row++) {
                // Columns are dealt from 6 down to 0, so column 6 takes the first 7 cards and
                // column 0 only the 28th; dealt ends at 1 + 2 + ... + 7 = 28, the first stock
                // card's index.
                boardCells[column][row] = stockCards[dealt++];
                if (row == column) {
                    boardCells[column][row] = GameScreens.withFaceBit(boardCells[column][row], true);
                }
            }
        }
        // stockCount starts at 52 - 28 = 24; wastePile is sized to hold every stock card once
        // turned.
        wastePile = new byte[stockCount = deckSize - dealt];
        // computeCardPosition sets the cursor target for the current activeRow and activeCol from
        // the column origin 16, 110 and 30 by 12 spacing; its last argument is the visible-row
        // count that screen 204 also picks, here 7.
        SolitaireScreen2.computeCardPosition(16, 110, 30, 12, 7);
        // refreshHud runs before the cursor is moved to the startX and startY just computed.
        refreshHud();
        cursor.setPosition(startX, startY);
    }

    /**
     * Per-frame update for the layout dealt by initKlondikeGame; key 19 leaves the mode unless
     * playerType is 3 or tutorialActive is set.
     */
    public static void updateKlondikeGame() {
        // Key 19 hands control to mode 105; the guard keeps a tutorial or a playerType 3 session
        // inside the game.
        if (isKeyPressed(19) && playerType != 3 && !tutorialActive) {
            setNextMode(105, false, true);
            return;
        }
        // Screen 200 reads keys and picks a target, 204 converts the chosen area into startX and
        // startY, 205 animates the cursor, 206 commits the move named by animState once animDone
        // is set, and 214 replays a move script one step per frame.
        switch (activeScreen) {
            case 200:
                // A running move script takes priority over input; screen 214 steps it from the
                // next frame.
                if (moveScriptActive) {
                    activeScreen = 214;
                    return;
                }
                if (isKeyPressed(5)) {
                    // hasPendingInput can swallow the key-5 press, in which case nothing else
                    // changes this frame.
                    if (hasPendingInput()) {
                        return;
                    }
                    // gameState 0 is the columns, 1 the suit piles in foundationPiles, 2 the stock, 3
                    // the turned cards in wastePile.
                    if (gameState == 0) {
                        // With empty hands, a face-down card goes straight
                        // into the 206 flow as pendingCard and its cell is cleared before the
                        // animation starts.
                        if (cardsInHand == 0 && !GameScreens.isFaceUp(boardCells[activeRow][activeCol])) {
                            activeScreen = 206;
                            pendingCard = boardCells[activeRow][activeCol];
                            boardCells[activeRow][activeCol] = 0;
                            // Using the same cell for both corners repaints only the cleared card;
                            // screen 206 puts pendingCard back face up in that cell when animState
                            // 2 ends.
                            redrawCellBox(5, activeRow, activeCol, activeRow, activeCol);
                            SolitaireScreen2.setAnimState(2);
                            GameScreens.playSoundEffect(1);
                        } else if (cardsInHand == 0) {
                            // A pick-up with empty hands on a face-up card stores the source
                            // column in dragSource, so a refused drop later can send the cursor
                            // back there.
                            dragSource = activeRow;
                            activeScreen = 204;
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                        } else if (dragSource != activeRow && !isValidMove(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol])) {
                            GameScreens.playSoundEffect(2);
                            // A refused drop sends the cursor back toward the source: dragSource
                            // -3 is a suit pile, -2 the turned cards, and 0 or above a column,
                            // after which moveCursorColumn(1, false) fits the cursor to that
                            // column. The cards stay held through all three.
                            if (dragSource == -3) {
                                gameState = 1;
                            } else if (dragSource == -2) {
                                gameState = 3;
                            } else if (dragSource >= 0) {
                                activeRow = dragSource;
                                gameState = 0;
                                moveCursorColumn(1, false);
                            }
                            activeScreen = 204;
                        } else {
                            // animState 4 is the drop; screen 206 commits it through
                            // returnHeldCards once the animation ends.
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        }
                    } else if (gameState == 1) {
                        // card bytes: rank in bits 3..6, suit in bits 1..2
                        if (cardsInHand == 1 && (foundationPiles[activeFoundation][0] == 0 && ((dragStack[0] & Byte.MAX_VALUE) >> 3) == 12
                                || GameScreens.isCard(foundationPiles[activeFoundation][0])
                                && ((foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] & Byte.MAX_VALUE) >> 3) == 12
                                && ((dragStack[0] & Byte.MAX_VALUE) >> 3) == 0
                                || GameScreens.isCard(foundationPiles[activeFoundation][0])
                                && foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] != 0
                                && ((dragStack[0] & Byte.MAX_VALUE) >> 3) - ((foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] & Byte.MAX_VALUE) >> 3) == 1)) {
                            // Reached only with exactly one held card, accepted in three cases:
                            // the pile is empty and the card has rank 12, the pile top has rank 12
                            // and the card rank 0, or the card's rank is one above the top's. Over
                            // a top of rank 4 only rank 5 passes. The suit is not compared,
                            // because screen 204 already forced activeFoundation to the held
                            // card's suit.
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        } else if (cardsInHand == 0 && GameScreens.isCard(foundationPiles[activeFoundation][0])) {
                            dragSource = -3;
                            activeScreen = 204;
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                        } else {
                            // Any other press here is refused with a sound; for a card taken from
                            // a pile (dragSource -3) no branch changes gameState, so the cursor
                            // stays on the piles.
                            GameScreens.playSoundEffect(2);
                            if (dragSource == -2) {
                                gameState = 3;
                            } else if (dragSource >= 0) {
                                activeRow = dragSource;
                                gameState = 0;
                                moveCursorColumn(1, false);
                            }
                            activeScreen = 204;
                        }
                    } else if (gameState == 2) {
                        // Each press takes the next stock card; stockCards[deckSize - stockCount]
                        // indexes from the end, so with 24 left it reads stockCards[28].
                        if (stockCount > 0) {
                            pendingCard = stockCards[deckSize - stockCount];
                            SolitaireScreen2.setAnimState(1);
                            activeScreen = 206;
                            // stockCount drops at once; the card itself is stored at
                            // wastePile[wasteCount] and turned face up only when screen 206
                            // finishes animState 1.
                            stockCount--;
                        } else {
                            // An empty stock uses animState 7, which screen 206 completes with
                            // recycleWaste and by putting the cursor back on the stock.
                            SolitaireScreen2.setAnimState(7);
                            activeScreen = 206;
                        }
                    } else if (gameState == 3) {
                        // Only the top turned card, wastePile[wasteCount - 1], can be taken, and
                        // only with empty hands; while a card from here is held, key 5 on the
                        // turned cards drops it back, and any other held card makes the press do
                        // nothing.
                        if (wasteCount > 0 && cardsInHand == 0) {
                            dragSource = -2;
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                            activeScreen = 204;
                        } else if (cardsInHand > 0 && dragSource == -2) {
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        }
                    }
                } else if (isKeyRepeated(4)) {
                    if (gameState == 0) {
                        // The second argument tells moveCursorColumn whether cards are currently
                        // held.
                        moveCursorColumn(3, cardsInHand != 0);
                    } else if (gameState == 2) {
                        // The turned cards are entered when they hold cards or when the held card
                        // came from them; otherwise the first non-empty pile, and with all piles
                        // empty the cursor stays on the stock.
                        if (wasteCount > 0 || (cardsInHand > 0 && dragSource == -2)) {
                            gameState = 3;
                            activeScreen = 204;
                        } else {
                            for (int suit = 0; suit < 4; suit++) {
                                if (SolitaireScreen2.countCards(foundationPiles[suit]) > 0) {
                                    activeFoundation = suit;
                                    gameState = 1;
                                    activeScreen = 204;
                                    break;
                                }
                            }
                        }
                    } else if (gameState == 3) {
                        if (cardsInHand > 0) {
                            // Holding cards from the turned pile, the cursor jumps to the pile of
                            // the held card's suit: (card & 6) >> 1 reads suit bits 1..2, so a
                            // byte with both bits set gives pile 3.
                            activeFoundation = (dragStack[0] & 6) >> 1;
                            gameState = 1;
                            activeScreen = 204;
                        } else {
                            for (int suit = 0; suit < 4; suit++) {
                                if (SolitaireScreen2.countCards(foundationPiles[suit]) > 0) {
                                    activeFoundation = suit;
                                    gameState = 1;
                                    activeScreen = 204;
                                    break;
                                }
                            }
                        }
                    } else if (gameState == 1) {
                        // With empty hands activeFoundation advances to the next non-empty pile;
                        // past pile 3 it resets to 0 and moves on to the stock, or to the turned
                        // cards if wastePile[0] holds a card, or otherwise stays on the piles.
                        // With cards held nothing changes here.
                        if (cardsInHand == 0) {
                            activeFoundation++;
                            while (activeFoundation < 4 && SolitaireScreen2.countCards(foundationPiles[activeFoundation]) == 0) {
                                activeFoundation++;
                            }
                            if (activeFoundation > 3) {
                                activeFoundation = 0;
                                if (stockCount > 0) {
                                    gameState = 2;
                                } else if (GameScreens.isCard(wastePile[0])) {
                                    gameState = 3;
                                }
                            }
                        }
                        // Screen 204 runs even when the area did not change, which re-applies the
                        // held-suit choice of activeFoundation.
                        activeScreen = 204;
                    }
                } else if (isKeyRepeated(3)) {
                    if (gameState == 0) {
                        moveCursorColumn(2, cardsInHand != 0);
                    } else if (gameState == 3 && cardsInHand == 0) {
                        gameState = 2;
                        activeScreen = 204;
                    } else if (gameState == 1) {
                        if (cardsInHand == 0) {
                            activeFoundation--;
                            while (activeFoundation >= 0 && SolitaireScreen2.countCards(foundationPiles[activeFoundation]) == 0) {
                                activeFoundation--;
                            }
                            if (activeFoundation < 0) {
                                activeFoundation = 0;
                                // Here wasteCount is tested before stockCount, the reverse of the
                                // key-4 wrap, so leaving pile 0 lands on the turned cards whenever
                                // they hold cards.
                                if (wasteCount > 0) {
                                    gameState = 3;
                                } else if (stockCount > 0) {
                                    gameState = 2;
                                }
                            }
                        } else if (dragSource == -2) {
                            gameState = 3;
                        }
                        activeScreen = 204;
                    }
                } else if (isKeyPressed(1)) {
                    if (gameState == 0) {
                        if (cardsInHand == 1) {
                            activeFoundation = (dragStack[0] & 6) >> 1;
                            gameState = 1;
                            activeScreen = 204;
                        } else if (cardsInHand > 1) {
                            if (dragSource == activeRow) {
                                SolitaireScreen2.dropHeldCard(false, true);
                            } else if (isValidMove(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol])) {
                                activeScreen = 206;
                                SolitaireScreen2.setAnimState(4);
                            }
                        } else if (stockCount > 0) {
                            gameState = 2;
                            activeScreen = 204;
                        } else if (SolitaireScreen2.countCards(wastePile) > 0) {
                            gameState = 3;
                            activeScreen = 204;
                        } else if (cardsInHand == 0) {
                            gameState = 1;
                            activeScreen = 204;
                        }
                    } else if (gameState == 1 && cardsInHand == 0) {
                        if (stockCount > 0) {
                            gameState = 2;
                            activeScreen = 204;
                        } else if (SolitaireScreen2.countCards(wastePile) > 0) {
                            gameState = 3;
                            activeScreen = 204;
                        }
                    }
                } else if (!isKeyRepeated(2) && (!isKeyAutoRepeated(5) || gameState != 0)) {
                    if (isKeyPressed(7)) {
                        // Key 7 with empty hands goes to the stock, the turned cards or the piles;
                        // with cards held it goes to where a drop can land, the turned cards for
                        // their own card and otherwise the held suit's pile.
                        if (gameState == 0) {
                            if (cardsInHand == 0) {
                                if (stockCount > 0) {
                                    gameState = 2;
                                    activeScreen = 204;
                                } else if (SolitaireScreen2.countCards(wastePile) > 0) {
                                    gameState = 3;
                                    activeScreen = 204;
                                } else {
                                    gameState = 1;
                                    activeScreen = 204;
                                }
                            } else if (dragSource == -2) {
                                gameState = 3;
                            } else {
                                activeFoundation = (dragStack[0] & 6) >> 1;
                                gameState = 1;
                            }
                            activeScreen = 204;
                        } else if (gameState == 3 && stockCount > 0) {
                            gameState = 2;
                            activeScreen = 204;
                        } else if (gameState == 1 && cardsInHand == 0 && stockCount > 0) {
                            gameState = 2;
                            activeScreen = 204;
                        }
                    } else if (isKeyPressed(9)) {
                        // Key 9 aims at the piles from the far end: with one held card it only
                        // switches to gameState 1 so screen 204 picks the held suit's pile, and
                        // with empty hands it picks the highest-numbered non-empty pile.
                        if (gameState == 0) {
                            if (cardsInHand == 1) {
                                gameState = 1;
                                activeScreen = 204;
                            } else if (cardsInHand == 0) {
                                for (int suit = 3; suit >= 0; suit--) {
                                    if (SolitaireScreen2.countCards(foundationPiles[suit]) > 0) {
                                        activeFoundation = suit;
                                        gameState = 1;
                                        activeScreen = 204;
                                        break;
                                    }
                                }
                            }
                        } else if (gameState == 2 || gameState == 3) {
                            for (int suit = 3; suit >= 0; suit--) {
                                if (SolitaireScreen2.countCards(foundationPiles[suit]) > 0) {
                                    activeFoundation = suit;
                                    gameState = 1;
                                    activeScreen = 204;
                                    break;
                                }
                            }
                        } else if (gameState == 1 && cardsInHand == 0) {
                            // On the piles, key 9 starts at pile 3 and walks down to the highest
                            // non-empty one, stopping at pile 0 even when every pile is empty.
                            activeFoundation = 3;
                            while (SolitaireScreen2.countCards(foundationPiles[activeFoundation]) == 0 && activeFoundation > 0) {
                                activeFoundation--;
                            }
                            activeScreen = 204;
                        }
                    } else if (isKeyPressed(13)) {
                        // activeRow -1 and 7 sit one past either end; moveCursorColumn then steps to the
                        // nearest valid column in that direction.
                        activeRow = -1;
                        // Passing whether cards are held lets the same edge jump serve both
                        // picking and carrying.
                        if (cardsInHand == 0) {
                            moveCursorColumn(3, false);
                        } else {
                            moveCursorColumn(3, true);
                        }
                        gameState = 0;
                        activeScreen = 204;
                    } else if (isKeyPressed(15)) {
                        // Key 15 is the opposite edge jump: activeRow 7 is one past the last of
                        // the 7 columns and direction 2 steps back inward.
                        activeRow = 7;
                        if (cardsInHand == 0) {
                            moveCursorColumn(2, false);
                        } else {
                            moveCursorColumn(2, true);
                        }
                        gameState = 0;
                        activeScreen = 204;
                    } else if (!isKeyPressed(18)) {
                        if (isKeyPressed(17)) {
                            undo();
                        } else {
                            // Key 6 starts playing cards to the suit piles automatically and is
                            // refused with a sound while cards are held; freshStart suppresses it,
                            // and autoPlayMoves 0 makes the first failed search in screen 214 play
                            // the refusal sound.
                            if (isKeyPressed(6) && !moveScriptActive) {
                                if (cardsInHand != 0) {
                                    GameScreens.playSoundEffect(2);
                                    return;
                                }
                                if (!freshStart) {
                                    autoPlayMoves = 0;
                                    scriptRewound = false;
                                    SolitaireScreen2.startFoundationAutoPlay();
                                }
                                return;
                            }
                            if (isKeyPressed(16)) {
                                // The hint needs empty hands and a move from findKlondikeMove; it
                                // is shown with setTimer(1000), and clearKeys runs before the
                                // dismissal check at the end of this screen.
                                if (cardsInHand == 0 && GameScreens.findKlondikeMove()) {
                                    hintShown = true;
                                    hudDirty = 1;
                                    setTimer(1000L);
                                    clearKeys();
                                } else {
                                    GameScreens.playSoundEffect(2);
                                }
                            }
                        }
                    }
                } else {
                    // This branch handles a repeating key 2, or key 5 auto-repeating on the
                    // columns; it first sets an 80 by 70 box offset 15 left and 20 up from the
                    // cursor, with hudDirty 2.
                    boxX = cursor.x - 15;
                    boxY = cursor.y - 20;
                    boxWidth = 80;
                    boxHeight = 70;
                    hudDirty = 2;
                    // From a pile the cursor goes down to column activeFoundation + 3, so pile 0
                    // is above column 3 and pile 3 above column 6; if that column is empty with
                    // nothing held, it steps in direction 3 below column 3 (boardCells.length / 2)
                    // and in direction 2 otherwise.
                    if (gameState == 1) {
                        activeRow = activeFoundation + 3;
                        gameState = 0;
                        activeScreen = 204;
                        moveCursorColumn(1, true);
                        if (cardsInHand == 0 && !GameScreens.isCard(boardCells[activeRow][0])) {
                            if (activeRow < boardCells.length / 2) {
                                moveCursorColumn(3, false);
                            } else {
                                moveCursorColumn(2, false);
                            }
                        }
                    } else if (gameState == 0) {
                        // On the source column each repeat adds the card at the cursor to the held
                        // run, but only while activeCol is not negative and that card is face up.
                        if (dragSource == activeRow && activeCol >= 0 && GameScreens.isFaceUp(boardCells[activeRow][activeCol])) {
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                            activeScreen = 204;
                        }
                    } else if (gameState == 2) {
                        // From the stock the cursor enters the columns from the first edge,
                        // activeRow -1 with direction 3.
                        activeRow = -1;
                        moveCursorColumn(3, false);
                        gameState = 0;
                        activeScreen = 204;
                    } else if (gameState == 3) {
                        // From the turned cards the cursor starts at column 0 rather than -1
                        // before stepping in direction 3.
                        activeRow = 0;
                        if (cardsInHand == 0) {
                            moveCursorColumn(3, false);
                        } else {
                            moveCursorColumn(3, true);
                        }
                        gameState = 0;
                        activeScreen = 204;
                    }
                }
                // A shown hint clears once its timer ends or on any later key press, with hudDirty
                // 1 to repaint.
                if (hintShown && (isTimerDone() || firstPressedKey() > -1)) {
                    hintShown = false;
                    hudDirty = 1;
                }
                break;
            case 204:
                // Screen 204 converts the cursor's area into a target: the stock at x 20, the
                // turned cards at 50 and pile n at 101 + 30n, all on y 50, and columns through
                // computeCardPosition.
                switch (gameState) {
                    case 0: {
                        int visibleRows = 7;
                        // Only 7 rows are shown for the two leftmost columns, and only when
                        // optionBytes[6] is set; optionBytes[7] caps column 6 at 10.
                        if (activeRow >= 2 || optionBytes[6] == 0) {
                            visibleRows = 18;
                        }
                        if (activeRow == 6 && optionBytes[7] != 0) {
                            visibleRows = 10;
                        }
                        SolitaireScreen2.computeCardPosition(16, 110, 30, 12, visibleRows);
                        break;
                    }
                    case 1:
                        startY = 50;
                        // With cards held the target is always the pile of dragStack[0]'s suit,
                        // whichever pile the cursor was on.
                        if (cardsInHand > 0) {
                            activeFoundation = (dragStack[0] & 6) >> 1;
                        }
                        startX = (activeFoundation * 30) + 101;
                        break;
                    case 2:
                        startY = 50;
                        startX = 20;
                        break;
                    case 3:
                        startY = 50;
                        startX = 50;
                        break;
                    default:
                        break;
                }
                activeScreen = 205;
                break;
            case 205:
                animateCards();
                break;
            case 206:
                // Screen 206 waits for animDone, then commits the move the animation showed and
                // always returns to 204 to re-aim the cursor.
                if (animDone) {
                    switch (animState) {
                        case 1:
                            // animState 1: the drawn stock card lands face up on top of the turned
                            // cards and wasteCount grows by one.
                            wastePile[wasteCount] = pendingCard;
                            wastePile[wasteCount] = GameScreens.withFaceBit(wastePile[wasteCount], true);
                            wasteCount++;
                            SolitaireScreen2.setAnimState(-1);
                            break;
                        case 2:
                            // animState 2: the card cleared when it was chosen goes back into its
                            // cell face up and the cell is repainted.
                            boardCells[activeRow][activeCol] = pendingCard;
                            boardCells[activeRow][activeCol] = GameScreens.withFaceBit(boardCells[activeRow][activeCol], true);
                            redrawCellBox(5, activeRow, activeCol, activeRow, activeCol);
                            SolitaireScreen2.setAnimState(-1);
                            break;
                        case 4: {
                            // animState 4: cardsInHand is saved before returnHeldCards so the
                            // repaint can cover rows 0 to activeCol + heldCards of the target
                            // column when a run was dropped.
                            int heldCards = cardsInHand;
                            SolitaireScreen2.returnHeldCards(false);
                            SolitaireScreen2.setAnimState(-1);
                            if (heldCards > 1) {
                                redrawCellBox(5, activeRow, 0, activeRow, activeCol + heldCards);
                            }
                            // A drop on a pile may finish the game; after any drop turnUpTopCard
                            // runs once.
                            if (gameState == 1) {
                                SolitaireScreen2.checkFoundationsComplete();
                            }
                            SolitaireScreen2.turnUpTopCard();
                            break;
                        }
                        case 5: {
                            // animState 5 sends the card under the cursor, or outside the columns
                            // the top turned card, to the pile of its own suit.
                            GameScreens.playSoundEffect(1);
                            if (gameState == 0) {
                                drawCount = (boardCells[activeRow][activeCol] & 6) >> 1;
                            } else {
                                drawCount = (wastePile[wasteCount - 1] & 6) >> 1;
                            }
                            // saveUndo runs before the board changes, so undo can bring back the
                            // state before this move.
                            saveUndo(5, false);
                            int targetSuit;
                            if (gameState == 0) {
                                targetSuit = (boardCells[activeRow][activeCol] & 6) >> 1;
                                // countCards is used as the count of filled slots, so the card
                                // goes into the first empty pile slot.
                                foundationPiles[targetSuit][SolitaireScreen2.countCards(foundationPiles[targetSuit])] = boardCells[activeRow][activeCol];
                                // recordAction logs the card byte before its slot is zeroed; the
                                // turned-card branch logs code 1 instead of 5.
                                GameScreens.recordAction(5, boardCells[activeRow][activeCol], -1);
                                boardCells[activeRow][activeCol] = 0;
                                // turnUpTopCard is called repeatedly until it returns false, flipping
                                // or settling the column after the removed card.
                                while (SolitaireScreen2.turnUpTopCard()) {
                                    SolitaireScreen2.turnUpTopCard();
                                }
                                moveCursorColumn(1, false);
                            } else {
                                targetSuit = (wastePile[wasteCount - 1] & 6) >> 1;
                                foundationPiles[targetSuit][SolitaireScreen2.countCards(foundationPiles[targetSuit])] = wastePile[wasteCount - 1];
                                GameScreens.recordAction(1, wastePile[wasteCount - 1], -1);
                                // Zeroing the top and lowering wasteCount makes
                                // wastePile[wasteCount - 1] the new top: with 3 turned cards the
                                // card at index 2 moves and index 1 becomes the top.
                                wastePile[wasteCount - 1] = 0;
                                wasteCount--;
                            }
                            // progress counts cards moved to the piles; activeFoundation follows
                            // the moved card so the cursor aims at that pile next.
                            progress++;
                            activeFoundation = targetSuit;
                            SolitaireScreen2.checkFoundationsComplete();
                            updateHud();
                            SolitaireScreen2.setAnimState(-1);
                            break;
                        }
                        case 7:
                            // animState 7 turns the used cards back into stock through
                            // recycleWaste and leaves the cursor on the stock.
                            SolitaireScreen2.recycleWaste();
                            SolitaireScreen2.setAnimState(-1);
                            gameState = 2;
                            break;
                        default:
                            break;
                    }
                    activeScreen = 204;
                }
                break;
            // Replays the move script in moveInfo one step per frame, with moveScriptStep as the read
            // position.
            case 214: {
                // Reaching the end of moveInfo stops the script, turns up a column top if needed
                // and refreshes the HUD.
                if (moveScriptStep >= moveInfo.length) {
                    moveScriptStep = 0;
                    moveScriptActive = false;
                    scriptRewound = false;
                    activeScreen = 204;
                    SolitaireScreen2.turnUpTopCard();
                    updateHud();
                    return;
                }
                int found = 0;
                // Step codes: 0 picks up, 1 drops, 2 searches for a pile move, 3 aims at the held
                // suit's pile, 6 sets the area and cell from three operands, 7 plays the pile
                // animation, 9 turns over the card at the cursor, 10 draws and 11 turns the stock
                // back.
                switch (moveInfo[moveScriptStep]) {
                    case 0:
                        SolitaireScreen2.pickUpCard();
                        SolitaireScreen2.setAnimState(3);
                        activeScreen = 204;
                        break;
                    case 1:
                        SolitaireScreen2.setAnimState(4);
                        activeScreen = 206;
                        break;
                    case 2: {
                        // Step 2 saves the cursor so it can be restored when the search finds
                        // nothing to do.
                        int savedRow = activeRow;
                        int savedCol = activeCol;
                        int savedState = gameState;
                        // Piles are tried in order 0 to 3; for each, the top turned card is tried
                        // before columns 0 to 6, and the first card that fits ends the search. A
                        // card fits when the pile is empty and it has rank 12, when its rank is
                        // one above the top's, or when the top has rank 12 and it has rank 0.
                        for (int suit = 0; suit < 4 && found == 0; suit++) {
                            byte topCard = -1;
                            int topRank = -1;
                            if (GameScreens.isCard(foundationPiles[suit][0])) {
                                topCard = foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit]) - 1];
                                topRank = (topCard & Byte.MAX_VALUE) >> 3;
                            }
                            if (wasteCount > 0) {
                                int wasteSuit = (wastePile[wasteCount - 1] & 6) >> 1;
                                int wasteRank = (wastePile[wasteCount - 1] & Byte.MAX_VALUE) >> 3;
                                if (wasteSuit == suit && (topCard == -1 && wasteRank == 12 || topCard != -1 && wasteRank - topRank == 1
                                        || topRank == 12 && wasteRank == 0)) {
                                    gameState = 3;
                                    activeScreen = 204;
                                    found = 1;
                                }
                            }
                            for (int column = 0; column < 7 && found == 0; column++) {
                                if (GameScreens.isCard(boardCells[column][0])) {
                                    // countCards gives the number of filled slots, so lastRow
                                    // indexes the column's top card: a column of 5 cards gives row
                                    // 4.
                                    int lastRow = SolitaireScreen2.countCards(boardCells[column]) - 1;
                                    byte card = boardCells[column][lastRow];
                                    if ((card & 6) >> 1 == suit) {
                                        int rank = (card & Byte.MAX_VALUE) >> 3;
                                        if (topCard == -1 && rank == 12 || topRank != -1 && rank - topRank == 1
                                                || topRank == 12 && rank == 0) {
                                            // A column card sets activeRow and activeCol directly
                                            // to that top card, so the later steps act on it.
                                            gameState = 0;
                                            activeRow = column;
                                            activeCol = lastRow;
                                            activeScreen = 204;
                                            found = 1;
                                        }
                                    }
                                }
                            }
                        }
                        // With nothing to move, the script next draws (10) or turns the stock back
                        // (11); writing moveScriptStep + 1 assumes that slot exists.
                        if (found == 0) {
                            if (stockCount > 0) {
                                gameState = 2;
                                found = 1;
                                moveInfo[moveScriptStep + 1] = 10;
                                activeScreen = 204;
                            } else if (wasteCount > 0) {
                                gameState = 2;
                                found = 1;
                                moveInfo[moveScriptStep + 1] = 11;
                                activeScreen = 204;
                            }
                        }
                        // With no pile move, draw or recycle left, the script stops and the cursor
                        // returns; the refusal sound plays only if this was the first search of
                        // the run.
                        if (found == 0) {
                            activeRow = savedRow;
                            activeCol = savedCol;
                            gameState = savedState;
                            moveScriptActive = false;
                            activeScreen = 200;
                            if (autoPlayMoves == 0) {
                                GameScreens.playSoundEffect(2);
                            }
                            return;
                        }
                        // Each successful search removes a shown hint and counts in autoPlayMoves.
                        hintShown = false;
                        autoPlayMoves++;
                        break;
                    }
                    case 3:
                        // Step 3 sends the cursor to the pile of the held card's suit, as screen
                        // 204 would.
                        activeFoundation = (dragStack[0] & 6) >> 1;
                        gameState = 1;
                        activeScreen = 204;
                        break;
                    case 6:
                        // Step 6 carries three operands, so moveScriptStep moves past each one as it is
                        // read.
                        gameState = moveInfo[++moveScriptStep];
                        activeRow = moveInfo[++moveScriptStep];
                        activeCol = moveInfo[++moveScriptStep];
                        activeScreen = 204;
                        SolitaireScreen2.setAnimState(-1);
                        break;
                    // Step 7 runs animState 5, which screen 206 turns into the pile move for the
                    // current gameState.
                    case 7:
                        SolitaireScreen2.setAnimState(5);
                        activeScreen = 206;
                        break;
                    case 9:
                        // Step 9 repeats the key-5 lift of a face-down card, without the repaint.
                        pendingCard = boardCells[activeRow][activeCol];
                        boardCells[activeRow][activeCol] = 0;
                        SolitaireScreen2.setAnimState(2);
                        GameScreens.playSoundEffect(1);
                        activeScreen = 206;
                        break;
                    // Step 10 draws exactly as key 5 on the stock does.
                    case 10:
                        pendingCard = stockCards[deckSize - stockCount];
                        SolitaireScreen2.setAnimState(1);
                        activeScreen = 206;
                        stockCount--;
                        break;
                    case 11:
                        SolitaireScreen2.setAnimState(7);
                        activeScreen = 206;
                        break;
                    default:
                        break;
                }
                // After a drop (7), a script that opens with step 2 (isRepeatingScript) is rewound
                // and marked scriptRewound instead of moving on.
                if (moveInfo[moveScriptStep] == 7 && isRepeatingScript()) {
                    scriptRewound = true;
                    moveScriptStep = 0;
                    break;
                }
                // Every other step advances one slot; step 6 has already moved past its operands,
                // so this moves past the last of them.
                moveScriptStep++;
                break;
            }
            default:
                break;
        }
        // Each frame that gets here marks the HUD and screen for redraw; the early returns above
        // skip this.
        hudDirty = 1;
        needsRedraw = true;
    }

    /**
     * Deals all 52 cards into seven columns with no stock, and aims the cursor at column 0.
     */
    public static void initYukonGame() {
        currentGame = 27;
        resetGame();
        freshStart = false;
        foundationPiles = new byte[4][13];
        // dragStack and every column get 52 slots, so a run of any length can be carried or
        // stacked.
        dragStack = new byte[52];
        activeRow = 0;
        activeCol = 0;
        boardCells = new byte[7][52];
        deckSize = 52;
        GameScreens.fillDeck(13, 4);
        GameScreens.shuffleDeck();
        int dealt = 0;
        // Column 0 gets one face-up card and column c (1 to 6) gets c + 5 cards with rows c and up
        // face up, so column 1 has 1 hidden and 5 shown and column 6 has 6 hidden and 5 shown;
        // dealt reaches 1 + (6 + 7 + ... + 11) = 52.
        boardCells[0][0] = stockCards[dealt++];
        boardCells[0][0] = GameScreens.withFaceBit(boardCells[0][0], true);
        for (int column = 1; column < 7; column++) {
            for (int row = 0; row < column + 5; row++) {
                boardCells[column][row] = stockCards[dealt++];
                if (row >= column) {
                    boardCells[column][row] = GameScreens.withFaceBit(boardCells[column][row], true);
                }
            }
        }
        // With every card dealt, stockCount is 0 and no wastePile is allocated.
        stockCount = 0;
        // Column origin 15, 110 with 6 visible rows, the value screen 204 uses for columns 0 and 1
        // when optionBytes[6] is set.
        SolitaireScreen2.computeCardPosition(15, 110, 30, 12, 6);
        refreshHud();
        cursor.setPosition(startX, startY);
    }

    /**
     * Per-frame update for the layout dealt by initYukonGame; it has no stock or turned cards, so
     * only states 0 and 1 take input.
     */
    public static void updateYukonGame() {
        // Key 19 always leaves here, with no tutorial or playerType exception.
        if (isKeyPressed(19)) {
            setNextMode(105, false, true);
            return;
        }
        switch (activeScreen) {
            case 200:
                if (moveScriptActive) {
                    activeScreen = 214;
                    return;
                }
                // On any key press progressTop becomes 6 for columns 0 and 1 and 12 for the
                // others, and faceUpCount is read for the current column; the scroll code for key
                // 1 and the final branch uses both.
                if (firstPressedKey() > 0) {
                    progressTop = activeRow < 2 ? 6 : 12;
                    faceUpCount = SolitaireScreen2.countCardsInPile(boardCells[activeRow]);
                }
                if (isKeyPressed(5)) {
                    if (hasPendingInput()) {
                        return;
                    }
                    if (gameState == 0) {
                        // Any card can be picked up with empty hands, with no face-down check, and
                        // columnScroll returns to 0 when a pick starts.
                        if (cardsInHand == 0) {
                            columnScroll = 0;
                            dragSource = activeRow;
                            activeScreen = 204;
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                        } else if (dragSource != activeRow && !isValidMove(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol])) {
                            GameScreens.playSoundEffect(2);
                            if (dragSource == -2) {
                                gameState = 3;
                            } else if (dragSource >= 0) {
                                activeRow = dragSource;
                                gameState = 0;
                                moveCursorColumn(1, false);
                            }
                            activeScreen = 204;
                        } else {
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        }
                    } else if (gameState == 1) {
                        // The same three acceptance cases as the other pile checks: rank 12 on an
                        // empty pile, rank 0 on a rank-12 top, or one rank above the top.
                        if (cardsInHand == 1 && (foundationPiles[activeFoundation][0] == 0 && ((dragStack[0] & Byte.MAX_VALUE) >> 3) == 12
                                || GameScreens.isCard(foundationPiles[activeFoundation][0])
                                && ((foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] & Byte.MAX_VALUE) >> 3) == 12
                                && ((dragStack[0] & Byte.MAX_VALUE) >> 3) == 0
                                || GameScreens.isCard(foundationPiles[activeFoundation][0])
                                && foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] != 0
                                && ((dragStack[0] & Byte.MAX_VALUE) >> 3) - ((foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] & Byte.MAX_VALUE) >> 3) == 1)) {
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        } else if (cardsInHand == 0 && GameScreens.isCard(foundationPiles[activeFoundation][0])) {
                            dragSource = -3;
                            activeScreen = 204;
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                        } else {
                            GameScreens.playSoundEffect(2);
                            if (dragSource == -2) {
                                gameState = 3;
                            } else if (dragSource >= 0) {
                                activeRow = dragSource;
                                gameState = 0;
                                moveCursorColumn(1, false);
                            }
                            activeScreen = 204;
                        }
                    }
                } else if (isKeyRepeated(4)) {
                    if (gameState == 0) {
                        columnScroll = 0;
                        moveCursorColumn(3, cardsInHand != 0);
                    } else if (gameState == 1 && cardsInHand == 0) {
                        // Starting one past the current pile, the loop tries at most four piles
                        // and wraps from 3 to 0; with only the current pile filled, the fourth try
                        // lands back on it.
                        int suit = activeFoundation + 1;
                        for (int tries = 0; tries < 4; tries++) {
                            if (suit > 3) {
                                suit = 0;
                            }
                            if (foundationPiles[suit][0] != 0) {
                                activeFoundation = suit;
                                activeScreen = 204;
                                break;
                            }
                            suit++;
                        }
                    }
                } else if (isKeyRepeated(3)) {
                    if (gameState == 0) {
                        columnScroll = 0;
                        moveCursorColumn(2, cardsInHand != 0);
                    } else if (gameState == 1 && cardsInHand == 0) {
                        int suit = activeFoundation - 1;
                        for (int tries = 0; tries < 4; tries++) {
                            if (suit < 0) {
                                suit = 3;
                            }
                            if (foundationPiles[suit][0] != 0) {
                                activeFoundation = suit;
                                activeScreen = 204;
                                break;
                            }
                            suit--;
                        }
                    }
                } else if (isKeyPressed(1)) {
                    if (gameState == 0) {
                        if (cardsInHand == 1) {
                            activeFoundation = (dragStack[0] & 6) >> 1;
                            gameState = 1;
                            activeScreen = 204;
                        } else if (cardsInHand > 1) {
                            if (dragSource == activeRow) {
                                SolitaireScreen2.dropHeldCard(false, true);
                            } else if (isValidMove(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol])) {
                                activeScreen = 206;
                                SolitaireScreen2.setAnimState(4);
                            }
                        } else if (cardsInHand == 0) {
                            // In a long face-up column, up scrolls within it while faceUpCount -
                            // progressTop exceeds columnScroll; for 20 face-up cards and progressTop
                            // 12 it scrolls up to 8 times.
                            if (faceUpCount >= (progressTop << 1) - 2) {
                                if (faceUpCount - progressTop > columnScroll) {
                                    columnScroll++;
                                }
                            } else if (activeRow <= 2 || foundationPiles[activeRow - 3][0] == 0) {
                                for (int suit = 0; suit < 4; suit++) {
                                    if (foundationPiles[suit][0] != 0) {
                                        activeFoundation = suit;
                                        gameState = 1;
                                        activeScreen = 204;
                                        break;
                                    }
                                }
                            } else {
                                activeFoundation = activeRow - 3;
                                gameState = 1;
                                activeScreen = 204;
                            }
                        }
                    }
                } else if (!isKeyRepeated(2) && (!isKeyAutoRepeated(5) || gameState != 0)) {
                    // Key 7 goes to the first non-empty pile with empty hands, or to the held
                    // card's suit pile.
                    if (isKeyPressed(7)) {
                        if (gameState == 0) {
                            if (cardsInHand == 0) {
                                for (int suit = 0; suit < 4; suit++) {
                                    if (foundationPiles[suit][0] != 0) {
                                        activeFoundation = suit;
                                        gameState = 1;
                                        activeScreen = 204;
                                        break;
                                    }
                                }
                            } else {
                                activeFoundation = (dragStack[0] & 6) >> 1;
                                gameState = 1;
                                activeScreen = 204;
                            }
                        }
                    } else if (isKeyPressed(9)) {
                        // Key 9 with one held card goes to the piles; with empty hands it picks
                        // the highest-numbered non-empty pile.
                        if (gameState == 0) {
                            if (cardsInHand == 1) {
                                gameState = 1;
                                activeScreen = 204;
                            } else if (cardsInHand == 0) {
                                for (int suit = 3; suit >= 0; suit--) {
                                    if (foundationPiles[suit][0] != 0) {
                                        activeFoundation = suit;
                                        gameState = 1;
                                        activeScreen = 204;
                                        break;
                                    }
                                }
                            }
                        } else if (gameState == 1 && cardsInHand == 0) {
                            activeFoundation = 3;
                            while (SolitaireScreen2.countCards(foundationPiles[activeFoundation]) == 0 && activeFoundation > 0) {
                                activeFoundation--;
                            }
                            activeScreen = 204;
                        }
                    } else if (isKeyPressed(13)) {
                        activeRow = -1;
                        if (cardsInHand == 0) {
                            moveCursorColumn(3, false);
                        } else {
                            moveCursorColumn(3, true);
                        }
                        gameState = 0;
                        activeScreen = 204;
                    } else if (isKeyPressed(15)) {
                        activeRow = 7;
                        if (cardsInHand == 0) {
                            moveCursorColumn(2, false);
                        } else {
                            moveCursorColumn(2, true);
                        }
                        gameState = 0;
                        activeScreen = 204;
                    } else if (isKeyPressed(17)) {
                        undo();
                    } else if (isKeyPressed(6) && !moveScriptActive) {
                        if (cardsInHand != 0) {
                            GameScreens.playSoundEffect(2);
                            return;
                        }
                        if (!freshStart) {
                            autoPlayMoves = 0;
                            SolitaireScreen2.startFoundationAutoPlay();
                        }
                        return;
                    }
                } else {
                    // A repeating key 2, or key 5 auto-repeating on the columns, marks the same 80
                    // by 70 box around the cursor.
                    boxX = cursor.x - 15;
                    boxY = cursor.y - 20;
                    boxWidth = 80;
                    boxHeight = 70;
                    hudDirty = 2;
                    if (gameState == 1) {
                        activeRow = activeFoundation + 3;
                        gameState = 0;
                        activeScreen = 204;
                        moveCursorColumn(1, true);
                        if (cardsInHand == 0 && !GameScreens.isCard(boardCells[activeRow][0])) {
                            if (activeRow < boardCells.length / 2) {
                                moveCursorColumn(3, false);
                            } else {
                                moveCursorColumn(2, false);
                            }
                        }
                    } else if (gameState == 0) {
                        // In a long column with empty hands this key scrolls back by lowering
                        // columnScroll toward 0; otherwise it adds the face-up card at the cursor
                        // to the held run from the source column.
                        if (cardsInHand == 0 && faceUpCount >= (progressTop << 1) - 2) {
                            if (columnScroll > 0) {
                                columnScroll--;
                            }
                        } else if (dragSource == activeRow && activeCol >= 0 && GameScreens.isFaceUp(boardCells[activeRow][activeCol])) {
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                            activeScreen = 204;
                        }
                    }
                }
                // Unlike Klondike, the hint key here is checked after every other key.
                if (isKeyPressed(16)) {
                    // findKlondikeMove also serves as the hint search for this layout.
                    if (cardsInHand == 0 && GameScreens.findKlondikeMove()) {
                        hintShown = true;
                        hudDirty = 1;
                        setTimer(1000L);
                        clearKeys();
                    } else {
                        GameScreens.playSoundEffect(2);
                    }
                }
                if (hintShown && (isTimerDone() || firstPressedKey() > -1)) {
                    hintShown = false;
                    hudDirty = 1;
                }
                break;
            // Targets follow the same scheme shifted: piles at 105 + 30n on y 50 and columns from
            // x 15 with 6, 12 or 10 visible rows.
            case 204:
                switch (gameState) {
                    case 0: {
                        int visibleRows = 6;
                        if (activeRow >= 2 || optionBytes[6] == 0) {
                            visibleRows = 12;
                        }
                        if (activeRow == 6 && optionBytes[7] != 0) {
                            visibleRows = 10;
                        }
                        SolitaireScreen2.computeCardPosition(15, 110, 30, 12, visibleRows);
                        break;
                    }
                    case 1:
                        startY = 50;
                        if (cardsInHand > 0) {
                            activeFoundation = (dragStack[0] & 6) >> 1;
                        }
                        startX = (activeFoundation * 30) + 105;
                        break;
                    case 2:
                        startY = 50;
                        startX = 25;
                        break;
                    case 3:
                        startY = 50;
                        startX = 55;
                        break;
                    default:
                        break;
                }
                activeScreen = 205;
                break;
            case 205:
                animateCards();
                break;
            case 206:
                if (animDone) {
                    switch (animState) {
                        // A drop repaints the run's rows, turns up column tops until turnUpTopCard
                        // reports nothing more, then checks for a win and, when the game is not
                        // won, whether play is stuck.
                        case 4: {
                            int heldCards = cardsInHand;
                            SolitaireScreen2.returnHeldCards(false);
                            SolitaireScreen2.setAnimState(-1);
                            if (heldCards > 1) {
                                redrawCellBox(5, activeRow, 0, activeRow, activeCol + heldCards);
                            }
                            // Runs turnUpTopCard until it reports nothing left to do, then recomputes
                            // the cursor cell.
                            while (SolitaireScreen2.turnUpTopCard()) {
                                SolitaireScreen2.turnUpTopCard();
                            }
                            SolitaireScreen2.checkFoundationsComplete();
                            if (!gameWon) {
                                SolitaireScreen2.checkYukonStuck();
                            }
                            break;
                        }
                        // Only a column card goes to a pile here; the column top is settled, a win
                        // or stuck state is checked, and the cursor is fitted to the column again.
                        case 5:
                            if (gameState == 0) {
                                int suit;
                                drawCount = suit = (boardCells[activeRow][activeCol] & 6) >> 1;
                                saveUndo(5, false);
                                foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit])] = boardCells[activeRow][activeCol];
                                GameScreens.recordAction(5, boardCells[activeRow][activeCol], -1);
                                boardCells[activeRow][activeCol] = 0;
                                progress++;
                                while (SolitaireScreen2.turnUpTopCard()) {
                                    SolitaireScreen2.turnUpTopCard();
                                }
                                SolitaireScreen2.checkFoundationsComplete();
                                if (!gameWon) {
                                    SolitaireScreen2.checkYukonStuck();
                                }
                                moveCursorColumn(1, false);
                                GameScreens.playSoundEffect(1);
                            }
                            updateHud();
                            SolitaireScreen2.setAnimState(-1);
                            break;
                        default:
                            break;
                    }
                    activeScreen = 204;
                }
                break;
            // Script end clears the script and refreshes the HUD without a final turnUpTopCard,
            // since drops here already turn tops up.
            case 214: {
                if (moveScriptStep >= moveInfo.length) {
                    moveScriptStep = 0;
                    moveScriptActive = false;
                    activeScreen = 204;
                    updateHud();
                    return;
                }
                int found = 0;
                switch (moveInfo[moveScriptStep]) {
                    case 0:
                        SolitaireScreen2.pickUpCard();
                        SolitaireScreen2.setAnimState(3);
                        activeScreen = 204;
                        break;
                    case 1:
                        SolitaireScreen2.setAnimState(4);
                        activeScreen = 206;
                        break;
                    // Step 2 searches only column tops, suit by suit, for a card that fits its
                    // pile; failing that, the script ends with the cursor restored.
                    case 2: {
                        int savedRow = activeRow;
                        int savedCol = activeCol;
                        int savedState = gameState;
                        for (int suit = 0; suit < 4 && found == 0; suit++) {
                            byte topCard = -1;
                            int topRank = -1;
                            if (GameScreens.isCard(foundationPiles[suit][0])) {
                                topCard = foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit]) - 1];
                                topRank = (topCard & Byte.MAX_VALUE) >> 3;
                            }
                            for (int column = 0; column < 7 && found == 0; column++) {
                                if (GameScreens.isCard(boardCells[column][0])) {
                                    byte card = boardCells[column][SolitaireScreen2.countCards(boardCells[column]) - 1];
                                    if ((card & 6) >> 1 == suit) {
                                        int rank = (card & Byte.MAX_VALUE) >> 3;
                                        if (topCard == -1 && rank == 12 || topRank != -1 && rank - topRank == 1
                                                || topRank == 12 && rank == 0) {
                                            gameState = 0;
                                            activeRow = column;
                                            // moveCursorColumn(1, false) fits activeCol to the
                                            // column instead of setting it from the card count.
                                            moveCursorColumn(1, false);
                                            activeScreen = 204;
                                            found = 1;
                                        }
                                    }
                                }
                            }
                        }
                        if (found == 0) {
                            activeRow = savedRow;
                            activeCol = savedCol;
                            gameState = savedState;
                            moveScriptActive = false;
                            activeScreen = 200;
                            if (autoPlayMoves == 0) {
                                GameScreens.playSoundEffect(2);
                            }
                            return;
                        }
                        autoPlayMoves++;
                        break;
                    }
                    case 3:
                        activeFoundation = (dragStack[0] & 6) >> 1;
                        gameState = 1;
                        activeScreen = 204;
                        break;
                    case 7:
                        SolitaireScreen2.setAnimState(5);
                        activeScreen = 206;
                        break;
                    default:
                        break;
                }
                // A drop in a script that isRepeatingScript accepts rewinds it to search again.
                if (moveInfo[moveScriptStep] == 7 && isRepeatingScript()) {
                    scriptRewound = true;
                    moveScriptStep = 0;
                    break;
                }
                moveScriptStep++;
                break;
            }
            default:
                break;
        }
        hudDirty = 1;
        needsRedraw = true;
    }

    /**
     * Deals 13 reserve cards, one card to each of four columns and one card to start a pile; that
     * card's rank becomes baseCard, the base rank for all empty piles.
     */
    public static void checkAutoMove() {
        // currentGame 28 uses four columns of 52 slots, a 13-slot reserve in cellData and a
        // 52-slot dragStack.
        currentGame = 28;
        resetGame();
        foundationPiles = new byte[4][13];
        activeRow = 0;
        activeCol = 0;
        boardCells = new byte[4][52];
        deckSize = 52;
        dragStack = new byte[52];
        cellData = new byte[13];
        GameScreens.fillDeck(13, 4);
        GameScreens.shuffleDeck();
        // setAllFaceUp(true) runs before the deal, so no card here needs its face bit set.
        GameScreens.setAllFaceUp(true);
        int dealt = 0;
        // Cards 0 to 12 fill the reserve from slot 0 upward, so cellData[12] is its top and the
        // one taken first; cards 13 to 16 start the columns.
        for (int slot = 0; slot < cellData.length; slot++) {
            cellData[slot] = stockCards[dealt++];
        }
        for (int column = 0; column < boardCells.length; column++) {
            boardCells[column][0] = stockCards[dealt++];
        }
        // Card 17 goes onto the pile of its own suit, and its rank, bits 3..6, is kept in
        // baseCard; empty piles then accept only that rank.
        foundationPiles[(stockCards[dealt] & 6) >> 1][0] = stockCards[dealt];
        baseCard = (stockCards[dealt] & Byte.MAX_VALUE) >> 3;
        // progress starts at 0 even though one card already sits on a pile.
        progress = 0;
        dealt++;
        // stockCount is 52 - 18 = 34 stock cards.
        wastePile = new byte[stockCount = deckSize - dealt];
        // Column origin 100, 105 with 12 visible rows, the default screen 204 uses here.
        SolitaireScreen2.computeCardPosition(100, 105, 30, 12, 12);
        refreshHud();
        cursor.setPosition(startX, startY);
        // The game starts paused with useDefault set; setPaused(false) runs after a draw or drop,
        // and script end restores setPaused(useDefault).
        useDefault = true;
        setPaused(true);
    }

    /**
     * Per-frame update for the layout dealt by checkAutoMove: four columns, a reserve in cellData
     * at gameState 4, a stock that is never recycled and turned cards at 2 and 3, and piles at 1
     * that start from baseCard.
     */
    public static void updateCanfieldGame() {
        if (isKeyPressed(19)) {
            setNextMode(105, false, true);
            return;
        }
        switch (activeScreen) {
            case 200:
                if (moveScriptActive) {
                    activeScreen = 214;
                    return;
                }
                if (isKeyPressed(5)) {
                    // lastPlaced is cleared for each key-5 press and set again only when
                    // hasPendingInput takes the press.
                    lastPlaced = false;
                    if (hasPendingInput()) {
                        lastPlaced = true;
                        return;
                    }
                    if (gameState == 0) {
                        // A reserve card (dragSource -3) may go only onto an empty column.
                        if (cardsInHand == 1 && dragSource == -3 && boardCells[activeRow][0] == 0) {
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        } else if (cardsInHand == 0) {
                            dragSource = activeRow;
                            activeScreen = 204;
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                        } else if (dragSource != activeRow && !SolitaireScreen2.isCardCompatible(dragStack[0])) {
                            GameScreens.playSoundEffect(2);
                            // A refused drop returns the cursor toward the source: -2 to the
                            // turned cards, -3 to the reserve at gameState 4, and 0 or more to the
                            // source column.
                            if (dragSource == -2) {
                                gameState = 3;
                            } else if (dragSource == -3) {
                                gameState = 4;
                            } else if (dragSource >= 0) {
                                activeRow = dragSource;
                                gameState = 0;
                            }
                            activeScreen = 204;
                        } else {
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        }
                    } else if (gameState == 1) {
                        // As elsewhere, but an empty pile accepts only baseCard, not 12.
                        if (cardsInHand == 1 && (foundationPiles[activeFoundation][0] == 0 && ((dragStack[0] & Byte.MAX_VALUE) >> 3) == baseCard
                                || GameScreens.isCard(foundationPiles[activeFoundation][0])
                                && ((foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] & Byte.MAX_VALUE) >> 3) == 12
                                && ((dragStack[0] & Byte.MAX_VALUE) >> 3) == 0
                                || GameScreens.isCard(foundationPiles[activeFoundation][0])
                                && foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] != 0
                                && ((dragStack[0] & Byte.MAX_VALUE) >> 3) - ((foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] & Byte.MAX_VALUE) >> 3) == 1)) {
                            // Same three acceptance cases as the other games except that an empty
                            // pile wants baseCard's rank.
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        } else {
                            GameScreens.playSoundEffect(2);
                            if (dragSource == -2) {
                                gameState = 3;
                            } else if (dragSource == -3) {
                                gameState = 4;
                            } else if (dragSource >= 0) {
                                activeRow = dragSource;
                                gameState = 0;
                            }
                            activeScreen = 204;
                        }
                    } else if (gameState == 4) {
                        // On the reserve, empty hands take its top card with dragSource -3;
                        // pressing again while holding that card drops it back and raises
                        // reserveIndex.
                        if (cardsInHand == 0) {
                            dragSource = -3;
                            activeScreen = 204;
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                        } else if (cardsInHand == 1 && dragSource == -3) {
                            reserveIndex++;
                            activeScreen = 206;
                            SolitaireScreen2.setAnimState(4);
                        }
                    } else if (gameState == 2) {
                        // Drawing works as in the seven-column game, but an empty stock does
                        // nothing, as there is no recycle branch.
                        if (stockCount > 0) {
                            pendingCard = stockCards[deckSize - stockCount];
                            SolitaireScreen2.setAnimState(1);
                            activeScreen = 206;
                            stockCount--;
                        }
                    } else if (gameState == 3) {
                        if (wasteCount > 0 && cardsInHand == 0) {
                            dragSource = -2;
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                            activeScreen = 204;
                        } else if (cardsInHand > 0 && dragSource == -2) {
                            SolitaireScreen2.setAnimState(4);
                            activeScreen = 206;
                        }
                    }
                } else if (isKeyRepeated(4)) {
                    // Key 4 on the columns steps to the next column; past the last it goes to the
                    // reserve when cellData[0] holds a card and wraps to column 0 otherwise, and
                    // with empty hands it skips empty columns for at most boardCells.length steps.
                    if (gameState == 0) {
                        boolean carrying = cardsInHand != 0;
                        if (++activeRow > boardCells.length - 1) {
                            if (cellData[0] != 0) {
                                gameState = 4;
                                activeScreen = 204;
                                return;
                            }
                            activeRow = 0;
                        }
                        if (!carrying) {
                            int steps = 0;
                            while (!GameScreens.isCard(boardCells[activeRow][0]) && steps < boardCells.length) {
                                steps++;
                                if (++activeRow == boardCells.length) {
                                    if (cellData[0] != 0) {
                                        gameState = 4;
                                        activeScreen = 204;
                                        return;
                                    }
                                    activeRow = 0;
                                }
                            }
                        }
                        moveCursorColumn(1, carrying);
                    } else if (gameState == 1) {
                        if (cardsInHand == 0) {
                            if (stockCount > 0) {
                                gameState = 2;
                                activeScreen = 204;
                            } else if (wasteCount > 0) {
                                gameState = 3;
                                activeScreen = 204;
                            }
                        }
                    } else if (gameState == 4) {
                        // From the reserve the cursor enters at column 0, moving past empty
                        // columns when nothing is held.
                        activeRow = 0;
                        if (cardsInHand == 0) {
                            for (int steps = 0; steps < boardCells.length && boardCells[activeRow][0] == 0; steps++) {
                                activeRow++;
                            }
                        }
                        gameState = 0;
                        activeScreen = 204;
                    } else if (gameState == 2) {
                        if (wasteCount > 0) {
                            gameState = 3;
                            activeScreen = 204;
                        }
                    } else if (gameState == 3 && cardsInHand == 1) {
                        gameState = 1;
                        activeScreen = 204;
                    }
                } else if (isKeyRepeated(3)) {
                    // Key 3 mirrors key 4: columns step back with the same reserve wrap, the piles
                    // lead to the turned cards or stock, the turned cards to the stock, and the
                    // reserve to the last non-empty column.
                    if (gameState == 0) {
                        boolean carrying = cardsInHand != 0;
                        if (--activeRow < 0) {
                            if (cellData[0] != 0) {
                                gameState = 4;
                                activeScreen = 204;
                                return;
                            }
                            activeRow = boardCells.length - 1;
                        }
                        if (!carrying) {
                            int steps = 0;
                            while (!GameScreens.isCard(boardCells[activeRow][0]) && steps < boardCells.length) {
                                steps++;
                                if (--activeRow < 0) {
                                    if (cellData[0] != 0) {
                                        gameState = 4;
                                        activeScreen = 204;
                                        return;
                                    }
                                    activeRow = boardCells.length - 1;
                                }
                            }
                        }
                        moveCursorColumn(1, carrying);
                    } else if (gameState == 1) {
                        if (cardsInHand == 0) {
                            if (wasteCount > 0) {
                                gameState = 3;
                                activeScreen = 204;
                            } else if (stockCount > 0) {
                                gameState = 2;
                                activeScreen = 204;
                            }
                        } else if (dragSource == -2) {
                            gameState = 3;
                            activeScreen = 204;
                        }
                    } else if (gameState == 3) {
                        if (cardsInHand == 0 && stockCount > 0) {
                            gameState = 2;
                            activeScreen = 204;
                        }
                    } else if (gameState == 4) {
                        activeRow = boardCells.length - 1;
                        if (cardsInHand == 0) {
                            // The loop starts at column 3 and stops at column 0 or at the first
                            // column whose row 0 holds a card.
                            for (int steps = activeRow; steps > 0 && boardCells[activeRow][0] == 0; steps--) {
                                activeRow--;
                            }
                        }
                        gameState = 0;
                        activeScreen = 204;
                    }
                } else if (isKeyPressed(1)) {
                    // Key 1 from the columns or reserve: one held card goes to the piles, empty
                    // hands go to the stock or turned cards, and a longer run on its own column is
                    // put back.
                    if (gameState == 0 || gameState == 4) {
                        if (cardsInHand == 1) {
                            gameState = 1;
                            activeScreen = 204;
                        } else if (cardsInHand == 0) {
                            if (stockCount > 0) {
                                gameState = 2;
                                activeScreen = 204;
                            } else if (wasteCount > 0) {
                                gameState = 3;
                                activeScreen = 204;
                            }
                        } else if (dragSource == activeRow) {
                            SolitaireScreen2.dropHeldCard(false, true);
                        }
                    }
                } else if (!isKeyRepeated(2) && (!isKeyAutoRepeated(5) || gameState != 0)) {
                    // Key 7 from columns or piles goes to the stock or turned cards, or with a
                    // turned card held back to the turned cards.
                    if (isKeyPressed(7)) {
                        if (gameState == 0 || gameState == 1) {
                            if (cardsInHand == 0) {
                                if (stockCount > 0) {
                                    gameState = 2;
                                    activeScreen = 204;
                                } else if (wasteCount > 0) {
                                    gameState = 3;
                                    activeScreen = 204;
                                }
                            } else if (dragSource == -2) {
                                gameState = 3;
                                activeScreen = 204;
                            }
                        }
                    } else if (isKeyPressed(9)) {
                        // Key 9 goes to the piles with one card held, and otherwise to the turned
                        // cards or the stock.
                        if (gameState == 0 || gameState == 4 || gameState == 3) {
                            if (cardsInHand == 1) {
                                gameState = 1;
                                activeScreen = 204;
                            } else if (wasteCount > 0) {
                                gameState = 3;
                                activeScreen = 204;
                            } else if (stockCount > 0) {
                                gameState = 2;
                                activeScreen = 204;
                            }
                        }
                    } else if (isKeyPressed(13)) {
                        // Key 13 jumps to the reserve only while its first slot holds a card.
                        if (cellData[0] != 0) {
                            gameState = 4;
                            activeScreen = 204;
                        }
                    } else if (isKeyPressed(15)) {
                        // Key 15 starts at activeRow 4, one past the four columns, and steps back
                        // inward.
                        activeRow = 4;
                        if (cardsInHand == 0) {
                            moveCursorColumn(2, false);
                        } else {
                            moveCursorColumn(2, true);
                        }
                        gameState = 0;
                        activeScreen = 204;
                    } else if (!isKeyPressed(18)) {
                        if (isKeyPressed(17)) {
                            undo();
                        } else if (isKeyPressed(6) && !moveScriptActive) {
                            if (cardsInHand == 0 && GameScreens.findCanfieldMove(true)) {
                                lastPlaced = true;
                                startAutoMoves();
                            } else {
                                GameScreens.playSoundEffect(2);
                            }
                        }
                    }
                } else {
                    // A repeating key 2, or key 5 auto-repeating on the columns, marks the cursor
                    // box, then works per area: the source column extends the held run, a pile
                    // leads down to the column of the same number, and the stock or turned cards
                    // lead to the first non-empty column, or from the stock to the reserve when it
                    // holds cards.
                    boxX = cursor.x - 15;
                    boxY = cursor.y - 20;
                    boxWidth = 80;
                    boxHeight = 70;
                    hudDirty = 2;
                    if (gameState == 0) {
                        if (dragSource == activeRow && GameScreens.isCard(boardCells[activeRow][activeCol])) {
                            SolitaireScreen2.pickUpCard();
                            SolitaireScreen2.setAnimState(3);
                            activeScreen = 204;
                        }
                    } else if (gameState == 1) {
                        // Piles sit directly above columns 0 to 3, so pile n leads to column n.
                        activeRow = activeFoundation;
                        gameState = 0;
                        activeScreen = 204;
                        moveCursorColumn(1, true);
                        if (cardsInHand == 0 && !GameScreens.isCard(boardCells[activeRow][0])) {
                            if (activeRow < boardCells.length / 2) {
                                moveCursorColumn(3, false);
                            } else {
                                moveCursorColumn(2, false);
                            }
                        }
                    } else if (gameState == 2) {
                        if (SolitaireScreen2.countCards(cellData) <= 0) {
                            for (int column = 0; column < boardCells.length; column++) {
                                if (boardCells[column][0] != 0) {
                                    activeRow = column;
                                    gameState = 0;
                                    moveCursorColumn(1, false);
                                    break;
                                }
                            }
                        } else {
                            gameState = 4;
                            activeScreen = 204;
                        }
                    } else if (gameState == 3) {
                        for (int column = 0; column < boardCells.length; column++) {
                            if (boardCells[column][0] != 0) {
                                activeRow = column;
                                gameState = 0;
                                moveCursorColumn(1, false);
                                break;
                            }
                        }
                    }
                }
                // The hint key is read every frame on this screen, after the other keys;
                // findCanfieldMove(false) searches for a move to show.
                if (isKeyPressed(16)) {
                    if (cardsInHand == 0 && GameScreens.findCanfieldMove(false)) {
                        hintShown = true;
                        hudDirty = 1;
                        setTimer(1000L);
                        clearKeys();
                    } else {
                        GameScreens.playSoundEffect(2);
                    }
                }
                if (hintShown && (isTimerDone() || firstPressedKey() > -1)) {
                    hintShown = false;
                    hudDirty = 1;
                }
                break;
            case 204:
                switch (gameState) {
                    case 0: {
                        // Column targets first fit activeCol with moveCursorColumn(1, false);
                        // column 3 shows 10 rows when optionBytes[7] is set and 12 otherwise.
                        moveCursorColumn(1, false);
                        int visibleRows = 12;
                        if (activeRow == 3 && optionBytes[7] != 0) {
                            visibleRows = 10;
                        }
                        SolitaireScreen2.computeCardPosition(100, 105, 30, 12, visibleRows);
                        break;
                    }
                    case 1:
                        startY = 50;
                        if (cardsInHand > 0) {
                            activeFoundation = (dragStack[0] & 6) >> 1;
                        }
                        startX = 100 + activeFoundation * 30;
                        break;
                    case 2:
                        startY = 50;
                        startX = 25;
                        break;
                    case 3:
                        startY = 50;
                        startX = 55;
                        break;
                    case 4: {
                        int slot = 6;
                        if (optionBytes[6] == 0) {
                            slot = 13;
                        }
                        // The reserve cursor sits on the top card but not below row 6 (13 with
                        // optionBytes[6] clear); 5 cards put it at y 148.
                        if ((reserveIndex = SolitaireScreen2.countCards(cellData) - 1) < slot) {
                            slot = reserveIndex;
                        }
                        startY = 100 + slot * 12;
                        startX = 25;
                        break;
                    }
                    default:
                        break;
                }
                activeScreen = 205;
                break;
            case 205:
                animateCards();
                break;
            case 206:
                if (animDone) {
                    switch (animState) {
                        case 1:
                            // A drawn card lands face up, unpauses the game and, outside a script,
                            // schedules automatic moves.
                            wastePile[wasteCount] = pendingCard;
                            wastePile[wasteCount] = GameScreens.withFaceBit(wastePile[wasteCount], true);
                            wasteCount++;
                            setPaused(false);
                            if (!moveScriptActive) {
                                scheduleAutoMoves();
                            }
                            break;
                        case 4: {
                            int heldCards = cardsInHand;
                            // returnHeldCards is told whether the target column differs from the
                            // source, while the other games here always pass false.
                            SolitaireScreen2.returnHeldCards(dragSource != activeRow);
                            if (heldCards > 1) {
                                redrawCellBox(5, activeRow, 0, activeRow, activeCol + heldCards);
                            }
                            // A pile drop may win the game; only a game still in play is unpaused
                            // and gets automatic moves scheduled.
                            if (gameState == 1) {
                                SolitaireScreen2.checkCanfieldWon();
                            }
                            if (!gameWon) {
                                setPaused(false);
                                if (!moveScriptActive) {
                                    scheduleAutoMoves();
                                }
                            }
                            break;
                        }
                        case 5: {
                            // saveUndo(6) precedes every pile move, whether from the turned cards,
                            // the reserve top or the column card at the cursor.
                            saveUndo(6, false);
                            if (gameState == 3) {
                                int suit = (wastePile[wasteCount - 1] & 6) >> 1;
                                foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit])] = wastePile[wasteCount - 1];
                                // gameState is briefly 1 so recordAction records a pile move, then
                                // restored to the source.
                                gameState = 1;
                                GameScreens.recordAction(5, wastePile[wasteCount - 1], suit);
                                gameState = 3;
                                wastePile[wasteCount - 1] = 0;
                                wasteCount--;
                                progress++;
                            } else if (gameState == 4) {
                                // The reserve top is cellData[reserveSize - 1]: with 13 reserve
                                // cards, index 12.
                                int reserveSize = SolitaireScreen2.countCards(cellData);
                                int suit = (cellData[reserveSize - 1] & 6) >> 1;
                                foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit])] = cellData[reserveSize - 1];
                                progress++;
                                gameState = 1;
                                GameScreens.recordAction(5, cellData[reserveSize - 1], suit);
                                gameState = 4;
                                cellData[reserveSize - 1] = 0;
                            } else if (gameState == 0) {
                                int suit = (boardCells[activeRow][activeCol] & 6) >> 1;
                                foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit])] = boardCells[activeRow][activeCol];
                                progress++;
                                gameState = 1;
                                GameScreens.recordAction(5, boardCells[activeRow][activeCol], suit);
                                gameState = 0;
                                boardCells[activeRow][activeCol] = 0;
                            }
                            GameScreens.playSoundEffect(1);
                            updateHud();
                            break;
                        }
                        // animState 6 moves the reserve top into the first empty column, recording
                        // targetColumn and saving undo first; with no empty column nothing
                        // changes.
                        case 6:
                            if (gameState == 4) {
                                int reserveSize = SolitaireScreen2.countCards(cellData);
                                for (int column = 0; column < boardCells.length; column++) {
                                    if (boardCells[column][0] == 0) {
                                        targetColumn = column;
                                        saveUndo(7, false);
                                        boardCells[column][0] = cellData[reserveSize - 1];
                                        cellData[reserveSize - 1] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Here setAnimState(-1) runs once after every finished animation instead of in
                    // each case.
                    SolitaireScreen2.setAnimState(-1);
                    activeScreen = 204;
                }
                break;
            case 214:
                // Script end returns the game to its useDefault pause state, checks for a win and,
                // while play continues, schedules automatic moves.
                if (moveScriptStep >= moveInfo.length) {
                    moveScriptActive = false;
                    // moveScriptActive was just cleared, so the inner block always runs.
                    setPaused(useDefault);
                    if (!moveScriptActive) {
                        activeScreen = 204;
                        SolitaireScreen2.checkCanfieldWon();
                        if (!gameWon) {
                            scheduleAutoMoves();
                        }
                        updateHud();
                    }
                    return;
                }
                // These scripts add codes 4 for the turned cards, 5 for the reserve and 8 for
                // animState 6, the reserve-to-column move; code 2 only re-aims, and code 6 reads a
                // single gameState operand.
                switch (moveInfo[moveScriptStep]) {
                    case 0:
                        SolitaireScreen2.pickUpCard();
                        SolitaireScreen2.setAnimState(3);
                        activeScreen = 204;
                        break;
                    case 1:
                        SolitaireScreen2.setAnimState(4);
                        activeScreen = 206;
                        break;
                    case 2:
                        activeScreen = 204;
                        break;
                    case 3:
                        activeFoundation = (dragStack[0] & 6) >> 1;
                        gameState = 1;
                        activeScreen = 204;
                        break;
                    case 4:
                        gameState = 3;
                        activeScreen = 204;
                        break;
                    case 5:
                        gameState = 4;
                        activeScreen = 204;
                        break;
                    case 6:
                        gameState = moveInfo[moveScriptStep + 1];
                        moveScriptStep++;
                        activeScreen = 204;
                        SolitaireScreen2.setAnimState(-1);
                        break;
                    case 7:
                        SolitaireScreen2.setAnimState(5);
                        activeScreen = 206;
                        break;
                    case 8:
                        SolitaireScreen2.setAnimState(6);
                        activeScreen = 206;
                        break;
                    case 9:
                        pendingCard = boardCells[activeRow][activeCol];
                        boardCells[activeRow][activeCol] = 0;
                        SolitaireScreen2.setAnimState(2);
                        GameScreens.playSoundEffect(1);
                        activeScreen = 206;
                        break;
                    case 10:
                        pendingCard = stockCards[deckSize - stockCount];
                        SolitaireScreen2.setAnimState(1);
                        activeScreen = 206;
                        stockCount--;
                        break;
                    case 11:
                        SolitaireScreen2.setAnimState(7);
                        activeScreen = 206;
                        break;
                    default:
                        break;
                }
                // There is no rewind here; every step advances by one, after code 6 has already
                // skipped its operand.
                moveScriptStep++;
                break;
            default:
                break;
        }
        hudDirty = 1;
        needsRedraw = true;
    }

    /**
     * Deals seven columns of five cards; the next card starts the pile and baseCard holds that
     * whole card byte, not its rank.
     */
    public static void initGolfGame() {
        currentGame = 21;
        resetGame();
        // The cursor starts on column 3, row 4, the bottom card of the middle column; dragStack is
        // null because cards are never carried.
        activeCol = 4;
        activeRow = 3;
        dragStack = null;
        boardCells = new byte[7][5];
        deckSize = 52;
        GameScreens.fillDeck(13, 4);
        // Cards are face up before shuffling, so every dealt card shows.
        GameScreens.setAllFaceUp(true);
        GameScreens.shuffleDeck();
        int dealt = 0;
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 5; row++) {
                boardCells[column][row] = stockCards[dealt++];
            }
        }
        // The 36th card, index 35, becomes the pile card itself, stored whole in baseCard.
        baseCard = stockCards[dealt++];
        // stockCount is 52 - 36 = 16.
        stockCount = deckSize - dealt;
        // Column origin 15, 97 with 10 visible rows, the same call screen 204 makes.
        SolitaireScreen2.computeCardPosition(15, 97, 30, 12, 10);
        refreshHud();
        cursor.setPosition(startX, startY);
        hudDirty = 1;
    }

    /**
     * Per-frame update for the layout dealt by initGolfGame: a card goes from the columns to the
     * single pile card, and the stock replaces that pile card one draw at a time.
     */
    public static void updateGolfGame() {
        if (isKeyPressed(19)) {
            setNextMode(105, false, true);
            return;
        }
        switch (activeScreen) {
            case 200:
                // boardActive is set on every frame spent on screen 200.
                boardActive = true;
                if (moveScriptActive) {
                    activeScreen = 214;
                    return;
                }
                if (isKeyPressed(5)) {
                    if (gameState == 0) {
                        if (!GameScreens.isCard(boardCells[activeRow][activeCol])) {
                            return;
                        }
                        // a card may go up only when its rank is one off the pile card, wrapping around
                        int gap = absValue(((baseCard & Byte.MAX_VALUE) >> 3) - ((boardCells[activeRow][activeCol] & Byte.MAX_VALUE) >> 3));
                        // gap is the absolute rank difference, so 1 and 12 are the only accepted
                        // values: over a pile rank of 5 ranks 4 and 6 pass, and ranks 0 and 12
                        // pass over each other.
                        if (gap != 1 && gap != 12) {
                            GameScreens.playSoundEffect(2);
                        } else {
                            SolitaireScreen2.setAnimState(5);
                            activeScreen = 206;
                            GameScreens.playSoundEffect(1);
                        }
                    } else if (gameState == 2 && stockCount > 0) {
                        pendingCard = stockCards[deckSize - stockCount];
                        SolitaireScreen2.setAnimState(1);
                        activeScreen = 206;
                        stockCount--;
                    }
                } else if (isKeyRepeated(4)) {
                    if (gameState == 0) {
                        moveCursorColumn(3, false);
                    }
                } else if (isKeyRepeated(3)) {
                    if (gameState == 0) {
                        moveCursorColumn(2, false);
                    }
                } else if (!isKeyPressed(1) && !isKeyPressed(7) && !isKeyPressed(9)) {
                    if (isKeyPressed(2)) {
                        // Key 2 from the stock returns to the middle column, activeRow 3 of 7.
                        if (gameState == 2) {
                            gameState = 0;
                            activeRow = 3;
                            moveCursorColumn(1, false);
                            // moveCursorColumn is expected to advance activeRow; the loop keeps calling it
                            // until the column top is face up.
                            while (!GameScreens.isCard(boardCells[activeRow][0])) {
                                moveCursorColumn(3, false);
                            }
                        }
                    } else if (isKeyPressed(15)) {
                        gameState = 0;
                        activeRow = 7;
                        moveCursorColumn(2, false);
                    } else if (isKeyPressed(13)) {
                        gameState = 0;
                        activeRow = -1;
                        moveCursorColumn(3, false);
                    } else if (isKeyPressed(17)) {
                        undo();
                    } else if (isKeyPressed(18) && !moveScriptActive) {
                        if (stockCount > 0) {
                            moveScriptStep = 0;
                            moveScriptActive = true;
                            moveInfo = new int[1];
                            moveInfo[0] = 10;
                        }
                    } else if (isKeyPressed(16)) {
                        // The hint here uses setTimer(1500), longer than the 1000 of the other
                        // games.
                        if (GameScreens.findBaseCardMove()) {
                            hintShown = true;
                            hudDirty = 1;
                            setTimer(1500L);
                            clearKeys();
                        } else {
                            GameScreens.playSoundEffect(2);
                        }
                    } else if (isKeyPressed(6) && !moveScriptActive) {
                        if (cardsInHand != 0) {
                            GameScreens.playSoundEffect(2);
                            return;
                        }
                        autoPlayMoves = 0;
                        if (!hintShown && !GameScreens.findBaseCardMove()) {
                            if (stockCount > 0) {
                                moveScriptStep = 0;
                                moveScriptActive = true;
                                moveInfo = new int[1];
                                moveInfo[0] = 10;
                            }
                            return;
                        }
                        hintShown = false;
                        moveScriptStep = 0;
                        moveScriptActive = true;
                        moveInfo = new int[4];
                        moveInfo[0] = 2;
                        moveInfo[1] = hintRow;
                        moveInfo[2] = hintCol;
                        moveInfo[3] = 7;
                        return;
                    }
                } else if (gameState == 0 && stockCount > 0) {
                    gameState = 2;
                    activeScreen = 204;
                }
                if (hintShown && (isTimerDone() || firstPressedKey() > -1)) {
                    hintShown = false;
                    hudDirty = 1;
                }
                break;
            case 204:
                // After a card goes up, the pile area at 120, 49, 31 by 45 pixels, is marked once
                // for repaint.
                if (redrawFoundation) {
                    boxX = 120;
                    boxY = 49;
                    boxWidth = 31;
                    boxHeight = 45;
                    hudDirty = 2;
                    redrawFoundation = false;
                }
                // The stock target is 90, 49 and the pile 120, 49; gameState 3 is set when the
                // game is won.
                switch (gameState) {
                    case 0:
                        SolitaireScreen2.computeCardPosition(15, 97, 30, 12, 10);
                        break;
                    case 2:
                        startX = 90;
                        startY = 49;
                        break;
                    case 3:
                        startX = 120;
                        startY = 49;
                        break;
                    default:
                        break;
                }
                activeScreen = 205;
                break;
            case 205:
                animateCards();
                break;
            case 206:
                if (animDone) {
                    switch (animState) {
                        case 1:
                            // A drawn card simply replaces baseCard; after the last one an effect
                            // shows and the cursor moves into the columns from the first edge.
                            baseCard = pendingCard;
                            if (stockCount == 0) {
                                showEffect(-1, 7);
                                gameState = 0;
                                activeRow = -1;
                                moveCursorColumn(3, false);
                            }
                            break;
                        case 5:
                            // A played card becomes baseCard and its cell is zeroed and repainted
                            // before checkBoardState may set gameWon; the cursor then goes to the
                            // pile on a win, to a neighbouring column if this one emptied, or is
                            // fitted to the column's new last card.
                            saveUndo(8, false);
                            GameScreens.recordAction(5, boardCells[activeRow][activeCol], -1);
                            redrawFoundation = true;
                            baseCard = boardCells[activeRow][activeCol];
                            boardCells[activeRow][activeCol] = 0;
                            progress++;
                            redrawCellBox(1, activeRow, activeCol, activeRow, activeCol);
                            checkBoardState();
                            if (gameWon) {
                                gameState = 3;
                            } else if (!GameScreens.isCard(boardCells[activeRow][0])) {
                                if (activeRow < 3) {
                                    moveCursorColumn(3, false);
                                } else {
                                    moveCursorColumn(2, false);
                                }
                            } else {
                                moveCursorColumn(1, false);
                            }
                            break;
                        default:
                            break;
                    }
                    SolitaireScreen2.setAnimState(-1);
                    activeScreen = 204;
                    // The game is stuck once the stock is gone and findBaseCardMove finds nothing.
                    if (!gameWon && stockCount == 0 && !GameScreens.findBaseCardMove()) {
                        gameLost = true;
                    }
                }
                break;
            case 214:
                // At script end the cursor steps away from a cell that no longer holds a card.
                if (moveScriptStep >= moveInfo.length) {
                    moveScriptStep = 0;
                    moveScriptActive = false;
                    if (!GameScreens.isCard(boardCells[activeRow][activeCol])) {
                        moveCursorColumn(3, false);
                    }
                    activeScreen = 204;
                    return;
                }
                switch (moveInfo[moveScriptStep]) {
                    case 2:
                        // Code 2 reads two operands, the column and then the row, as key 6 laid
                        // them down.
                        activeRow = moveInfo[++moveScriptStep];
                        activeCol = moveInfo[++moveScriptStep];
                        gameState = 0;
                        activeScreen = 204;
                        break;
                    case 7:
                        SolitaireScreen2.setAnimState(5);
                        activeScreen = 206;
                        break;
                    case 10:
                        // The first step only moves the cursor to the stock; returning before
                        // moveScriptStep++ repeats the step next frame to draw.
                        if (gameState != 2) {
                            gameState = 2;
                            activeScreen = 204;
                            return;
                        }
                        pendingCard = stockCards[deckSize - stockCount];
                        SolitaireScreen2.setAnimState(1);
                        activeScreen = 206;
                        stockCount--;
                        break;
                    default:
                        break;
                }
                moveScriptStep++;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Deals a 4 by 4 grid of eight duplicated cards for a face-down matching game and sets its
     * time limit from skillLevel.
     */
    public static void initMemoryGame() {
        currentGame = 32;
        resetGame();
        // The chosen setting is copied into activeSetting; timeLimit is (95 - 10 * skillLevel) *
        // 1000, so skill level 2 gives 75000.
        activeSetting = chosenSetting;
        timeLimit = (95 - skillLevel * 10) * 1000;
        activeRow = 0;
        activeCol = 0;
        // There are no piles or carried cards; the grid is indexed [row][column] as the deal below
        // fills it.
        foundationPiles = null;
        dragStack = null;
        boardCells = new byte[4][4];
        deckSize = 52;
        GameScreens.fillDeck(13, 4);
        GameScreens.shuffleDeck();
        // deckSize becomes 16 after the deal so pair checks and the win count use the grid size.
        deckSize = 16;
        // duplicate the first half so every card has a partner
        for (int pair = 0; pair < deckSize / 2; pair++) {
            // stockCards[8..15] become copies of stockCards[0..7], so the first 16 cards form
            // eight pairs; the second shuffleDeck runs after deckSize is already 16.
            stockCards[pair + deckSize / 2] = stockCards[pair];
        }
        GameScreens.shuffleDeck();
        int dealt = 0;
        // The deal fills the grid row by row from stockCards[0..15].
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                boardCells[row][column] = stockCards[dealt++];
            }
        }
        refreshHud();
        cursor.setPosition(startX, startY);
        hudDirty = 1;
    }

    /**
     * Per-frame update for the matching grid: cursor moves on screen 200, a flip through 206 and
     * 201, and the pair check after a timer on 203.
     */
    public static void updateMemoryGame() {
        if (isKeyPressed(19)) {
            setNextMode(105, false, true);
            return;
        }
        switch (activeScreen) {
            case 200:
                // Eight keys map to moveGridCursor directions 0 to 7; key 5 flips the card at the
                // cursor, and a press on an empty cell, value 0, is refused with a sound.
                if (isKeyRepeated(4)) {
                    SolitaireScreen2.moveGridCursor(3);
                } else if (isKeyRepeated(3)) {
                    SolitaireScreen2.moveGridCursor(2);
                } else if (isKeyRepeated(1)) {
                    SolitaireScreen2.moveGridCursor(0);
                } else if (isKeyRepeated(2)) {
                    SolitaireScreen2.moveGridCursor(1);
                } else if (isKeyRepeated(13)) {
                    SolitaireScreen2.moveGridCursor(6);
                } else if (isKeyRepeated(15)) {
                    SolitaireScreen2.moveGridCursor(7);
                } else if (isKeyRepeated(7)) {
                    SolitaireScreen2.moveGridCursor(4);
                } else if (isKeyRepeated(9)) {
                    SolitaireScreen2.moveGridCursor(5);
                } else if (isKeyPressed(5)) {
                    if (boardCells[activeRow][activeCol] != 0) {
                        SolitaireScreen2.setAnimState(5);
                        activeScreen = 206;
                    } else {
                        GameScreens.playSoundEffect(2);
                    }
                }
                break;
            case 201:
                // Screen 201 handles a flip: with another card already showing, the new one is
                // turned face up and the pair waits on screen 203 for setTimer(1000); otherwise
                // this card becomes the selection and is shown, which also covers flipping the
                // selected card again.
                placeSlotCursor();
                hudDirty = 2;
                if (selectedRow != -1 && selectedCol != -1 && (selectedRow != activeRow || selectedCol != activeCol)) {
                    boardCells[activeRow][activeCol] = GameScreens.withFaceBit(boardCells[activeRow][activeCol], true);
                    activeScreen = 203;
                    setTimer(1000L);
                    needsRedraw = true;
                    return;
                }
                selectedRow = activeRow;
                selectedCol = activeCol;
                boardCells[selectedRow][selectedCol] = GameScreens.withFaceBit(boardCells[selectedRow][selectedCol], true);
                activeScreen = 200;
                break;
            case 203:
                if (isTimerDone()) {
                    // After the wait the two cards match only when both rank and suit bits are
                    // equal, as for the duplicated pairs; a match clears both cells, adds 2 to
                    // progress and scores, and progress reaching 16 wins.
                    if ((boardCells[activeRow][activeCol] & Byte.MAX_VALUE) >> 3 == (boardCells[selectedRow][selectedCol] & Byte.MAX_VALUE) >> 3
                            && (boardCells[activeRow][activeCol] & 6) >> 1 == (boardCells[selectedRow][selectedCol] & 6) >> 1) {
                        boardCells[activeRow][activeCol] = 0;
                        boardCells[selectedRow][selectedCol] = 0;
                        progress += 2;
                        GameScreens.playSoundEffect(1);
                        if (progress == deckSize) {
                            gameWon = true;
                        }
                        addScore(6);
                    }
                    // Both cells are turned face down again and the selection reset to -1, -1; the
                    // grid box 87, 42, 125 by 182 is marked for repaint.
                    boardCells[activeRow][activeCol] = GameScreens.withFaceBit(boardCells[activeRow][activeCol], false);
                    boardCells[selectedRow][selectedCol] = GameScreens.withFaceBit(boardCells[selectedRow][selectedCol], false);
                    selectedRow = -1;
                    selectedCol = -1;
                    boxX = 87;
                    boxY = 42;
                    boxWidth = 125;
                    boxHeight = 182;
                    hudDirty = 2;
                    activeScreen = 200;
                }
                break;
            case 204:
                activeScreen = 200;
                break;
            case 206:
                // Screen 206 forwards only animState 5 to screen 201, returning early after
                // requesting a redraw.
                if (animState == 5) {
                    activeScreen = 201;
                }
                needsRedraw = true;
                return;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Deals 25 face-up cards into a 5 by 5 grid, redealing until a pair can be removed, and keeps
     * the rest as stock for refilling gaps.
     */
    public static void initMonteCarloGame() {
        currentGame = 23;
        resetGame();
        activeRow = 0;
        activeCol = 0;
        // The deal loop indexes the grid [column][row], and activeRow acts as the x index for the
        // cursor below.
        boardCells = new byte[5][5];
        deckSize = 52;
        GameScreens.fillDeck(13, 4);
        GameScreens.setAllFaceUp(true);
        int dealt;
        // redeal until at least one pair can be removed
        do {
            GameScreens.shuffleDeck();
            dealt = 0;
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 5; column++) {
                    boardCells[column][row] = stockCards[dealt++];
                }
            }
        } while (!hasMatchingPair());
        // The stock holds 52 - 25 = 27 cards, read from index deckSize - stockCount upward as gaps
        // are filled.
        stockCount = deckSize - dealt;
        // Cells are 30 pixels wide from x 77 and 45 pixels tall from y 50, so cell 2, 1 gives 137,
        // 95.
        startX = 77 + activeRow * 30;
        startY = 50 + activeCol * 45;
        refreshHud();
        cursor.setPosition(startX, startY);
    }

    /**
     * Per-frame update for the pair-removal grid: pick two touching cards of equal rank, remove
     * them, and compact the grid with refills from the stock.
     */
    public static void updateMonteCarloGame() {
        if (isKeyPressed(19)) {
            setNextMode(105, false, true);
            return;
        }
        switch (activeScreen) {
            case 200:
                boardActive = true;
                // Key 5 on the grid selects a card through screen 206; from the stock area it runs
                // collapseGrid instead.
                if (isKeyPressed(5)) {
                    if (gameState == 0) {
                        if (GameScreens.isCard(boardCells[activeRow][activeCol])) {
                            SolitaireScreen2.setAnimState(5);
                            activeScreen = 206;
                        }
                    } else {
                        SolitaireScreen2.setAnimState(5);
                        collapseGrid();
                    }
                } else if (isKeyRepeated(4)) {
                    if (gameState == 2) {
                        activeRow = 0;
                        gameState = 0;
                    } else if (stockCount > 0 && activeRow == 4 && inputMode == 5) {
                        gameState = 2;
                    } else {
                        SolitaireScreen2.moveGridCursor(3);
                    }
                    activeScreen = 204;
                } else if (isKeyRepeated(3)) {
                    // Key 3 mirrors it from x index 0, and from the stock returns to x 4.
                    if (gameState == 0) {
                        if (stockCount > 0 && activeRow == 0 && inputMode == 5) {
                            gameState = 2;
                        } else {
                            SolitaireScreen2.moveGridCursor(2);
                        }
                    } else {
                        activeRow = 4;
                        gameState = 0;
                    }
                    activeScreen = 204;
                } else if (isKeyRepeated(1)) {
                    // From the stock, keys 1 and 9 go to cell 0, 0 and keys 2 and 15 to cell 0, 4.
                    if (gameState == 0) {
                        SolitaireScreen2.moveGridCursor(0);
                    } else {
                        activeRow = 0;
                        activeCol = 0;
                        gameState = 0;
                    }
                    activeScreen = 204;
                } else if (isKeyRepeated(2)) {
                    if (gameState == 0) {
                        SolitaireScreen2.moveGridCursor(1);
                    } else {
                        activeRow = 0;
                        activeCol = 4;
                        gameState = 0;
                    }
                    activeScreen = 204;
                } else if (isKeyRepeated(13)) {
                    if (gameState == 0) {
                        SolitaireScreen2.moveGridCursor(6);
                        activeScreen = 204;
                    }
                } else if (isKeyRepeated(15)) {
                    if (gameState == 0) {
                        SolitaireScreen2.moveGridCursor(7);
                    } else {
                        activeRow = 0;
                        activeCol = 4;
                        gameState = 0;
                    }
                    activeScreen = 204;
                } else if (isKeyRepeated(7)) {
                    if (gameState == 0) {
                        SolitaireScreen2.moveGridCursor(4);
                        activeScreen = 204;
                    }
                } else if (isKeyRepeated(9)) {
                    if (gameState == 0) {
                        SolitaireScreen2.moveGridCursor(5);
                    } else {
                        activeRow = 0;
                        activeCol = 0;
                        gameState = 0;
                    }
                    activeScreen = 204;
                } else if (isKeyPressed(18)) {
                    // Key 18 collapses the grid; key 17 undoes and then restores the level through
                    // restoreLevel(currentGame).
                    collapseGrid();
                } else if (isKeyPressed(17)) {
                    undo();
                    restoreLevel(currentGame);
                } else if (isKeyPressed(16)) {
                    // hasMatchingPair serves as the hint search; the hint shows for
                    // setTimer(1500), and its cells, hintRow through hintDstCol, are repainted
                    // when it clears.
                    if (hasMatchingPair()) {
                        hudDirty = 1;
                        hintShown = true;
                        clearKeys();
                        setTimer(1500L);
                    } else {
                        GameScreens.playSoundEffect(2);
                    }
                }
                if (hintShown && (isTimerDone() || firstPressedKey() > -1)) {
                    hintShown = false;
                    redrawCellBox(0, hintRow, hintCol, hintDstRow, hintDstCol);
                    hudDirty = 1;
                }
                break;
            case 202:
                // Screen 202 compacts the grid one card per timer tick of 100: the first gap takes
                // the next card in reading order, or, when none follows, the next stock card.
                hudDirty = 1;
                if (isTimerDone()) {
                    showEffect(-1, -2);
                    // fill the first gap with the next card on the grid or, past the end, from the stock
                    for (int row = 0; row < 5; row++) {
                        for (int column = 0; column < 5; column++) {
                            if (!GameScreens.isCard(boardCells[column][row])) {
                                int scanColumn = column;
                                int scanRow = row;
                                // The scan walks x 0 to 4 and then the next y; reaching cell 4, 4
                                // still empty means no card follows the gap.
                                while (!GameScreens.isCard(boardCells[scanColumn][scanRow])) {
                                    if (scanColumn == 4) {
                                        if (scanRow == 4) {
                                            if (stockCount > 0) {
                                                boardCells[column][row] = stockCards[deckSize - stockCount];
                                                stockCount--;
                                                setTimer(100L);
                                                return;
                                            }
                                            // With the stock empty as well, compaction stops and
                                            // the game is lost if no pair remains.
                                            boardActive = true;
                                            activeScreen = 200;
                                            if (!hasMatchingPair()) {
                                                gameLost = true;
                                            }
                                            return;
                                        }
                                        scanColumn = 0;
                                        scanRow++;
                                        continue;
                                    }
                                    scanColumn++;
                                }
                                if (GameScreens.isCard(boardCells[scanColumn][scanRow])) {
                                    boardCells[column][row] = boardCells[scanColumn][scanRow];
                                    boardCells[scanColumn][scanRow] = 0;
                                    setTimer(100L);
                                    return;
                                }
                            }
                            // Cell 4, 4 is reached here only when the grid has no gaps left; play
                            // resumes on 204 when coming from the stock and on 200 otherwise, and
                            // a grid with no pair loses.
                            if (row == 4 && column == 4) {
                                hudDirty = 1;
                                if (gameState == 2) {
                                    gameState = 0;
                                    activeScreen = 204;
                                } else {
                                    activeScreen = 200;
                                }
                                if (!hasMatchingPair()) {
                                    gameLost = true;
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case 203:
                // A pair goes only if both cells hold cards with equal rank bits that touch,
                // diagonals included: both coordinate gaps at most 1. Cells 1, 1 and 2, 2 qualify;
                // 1, 1 and 1, 3 do not.
                if (selectedRow != -1 && selectedCol != -1
                        && (boardCells[activeRow][activeCol] & Byte.MAX_VALUE) >> 3 == (boardCells[selectedRow][selectedCol] & Byte.MAX_VALUE) >> 3
                        && absValue(activeRow - selectedRow) <= 1 && absValue(activeCol - selectedCol) <= 1
                        && GameScreens.isCard(boardCells[activeRow][activeCol])
                        && GameScreens.isCard(boardCells[selectedRow][selectedCol])) {
                    // saveUndo(9) and two recordAction calls come before the clear; each pair adds
                    // 2 to progress, and reaching 52 wins.
                    saveUndo(9, false);
                    GameScreens.recordAction(3, boardCells[activeRow][activeCol], -1);
                    GameScreens.recordAction(3, boardCells[selectedRow][selectedCol], -1);
                    boardCells[activeRow][activeCol] = 0;
                    boardCells[selectedRow][selectedCol] = 0;
                    redrawCellBox(0, activeRow, activeCol, selectedRow, selectedCol);
                    progress += 2;
                    selectedRow = -1;
                    selectedCol = -1;
                    showEffect(5, -2);
                    GameScreens.playSoundEffect(1);
                    addScore(6);
                    if (progress == deckSize) {
                        gameWon = true;
                    }
                }
                // Whether or not a pair went, the current cell becomes the new selection, so a
                // failed second pick starts a new pair from it.
                redrawCellBox(0, activeRow, activeCol, selectedRow, selectedCol);
                hudDirty = 2;
                selectedRow = activeRow;
                selectedCol = activeCol;
                activeScreen = 204;
                break;
            case 204:
                // The stock target is 30, 130; grid cells use the same formula as the init.
                if (gameState == 2) {
                    startX = 30;
                    startY = 130;
                } else {
                    startX = 77 + activeRow * 30;
                    startY = 50 + activeCol * 45;
                }
                activeScreen = 205;
                break;
            case 205:
                animateCards();
                break;
            case 206:
                // Picking the selected card again clears the selection; any other card goes to 203
                // to try the pair.
                if (selectedRow == activeRow && selectedCol == activeCol) {
                    selectedRow = -1;
                    selectedCol = -1;
                    activeScreen = 200;
                    break;
                }
                activeScreen = 203;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Deals the whole deck face up into eight columns, with four free cells and four suit piles,
     * and may start automatic pile moves at once.
     */
    public static void initFreeCellGame() {
        currentGame = 24;
        resetGame();
        // dealMode becomes 1; cellData holds the four free cells and dragStack up to 17 carried
        // cards.
        dealMode = 1;
        foundationPiles = new byte[4][13];
        cellData = new byte[4];
        dragStack = new byte[17];
        activeRow = 0;
        // The cursor target is set before the deal for column 0, row 6: x 20 + 25 * column and y
        // 90 + 11 * row, giving 20, 156.
        activeCol = 6;
        startY = 90 + activeCol * 11;
        startX = 20 + activeRow * 25;
        cursor.setPosition(startX, startY);
        boardCells = new byte[8][18];
        deckSize = 52;
        GameScreens.fillDeck(13, 4);
        GameScreens.shuffleDeck();
        int column = 0;
        int row = 0;
        // All 52 cards go face up across the 8 columns in turn, so columns 0 to 3 get 7 cards and
        // columns 4 to 7 get 6.
        for (int dealt = 0; dealt < deckSize; dealt++) {
            if (column >= 8) {
                column = 0;
                row++;
            }
            boardCells[column][row] = stockCards[dealt];
            boardCells[column][row] = GameScreens.withFaceBit(boardCells[column][row], true);
            column++;
        }
        SolitaireScreen2.computeCardPosition(20, 90, 25, 11, 8);
        refreshHud();
        cursor.setPosition(startX, startY);
        // A new game (tutorialActive clear) saves once at the start unless lastScreen is 8.
        if (tutorialActive) {
            freshStart = false;
        } else {
            freshStart = true;
        }
        if (freshStart && lastScreen != 8) {
            // autoPlayMoves starts at 1, so a start with no playable card stays silent instead of
            // sounding the refusal.
            autoPlayMoves = 1;
            SolitaireScreen2.startFoundationAutoPlay();
        }
    }

    /**
     * Per-frame update for the layout dealt by initFreeCellGame.
     */
    public static void updateFreeCellGame() {
        if (isKeyPressed(19)) {
            setNextMode(105, false, true);
            return;
        }
        switch (activeScreen) {
            case 200:
                if (moveScriptActive) {
                    activeScreen = 214;
                    return;
                }
                // The labelled block lets a successful drop break out of all key handling straight
                // to the hint check below.
                keyHandling: {
                    if (isKeyPressed(5)) {
                        if (hasPendingInput()) {
                            // Even when hasPendingInput takes the press, an undo point is saved
                            // first.
                            saveUndo(16, false);
                            return;
                        }
                        // With tutorialActive or playerType 3, empty hands can only pick from the last
                        // column.
                        if ((tutorialActive || playerType == 3) && cardsInHand == 0 && activeRow != 7) {
                            return;
                        }
                        if (gameState == 0) {
                            if (cardsInHand == 0) {
                                dragSource = activeRow;
                                activeScreen = 204;
                                saveUndo(16, false);
                                SolitaireScreen2.pickUpCard();
                                SolitaireScreen2.setAnimState(3);
                            } else {
                                rejectDrop: {
                                    if (cardsInHand > 0) {
                                        if (dragSource != activeRow) {
                                            int accepted;
                                            // Any card may go onto an empty column; otherwise the
                                            // held card must differ in suit from the target, be
                                            // one rank below it, and not make a suit sum of 1 or
                                            // 5. Over a rank-7 target, a rank-6 card with suits 0
                                            // and 2, sum 2, passes, while suits 0 and 1, sum 1,
                                            // fail.
                                            if (!GameScreens.isCard(boardCells[activeRow][0])) {
                                                accepted = 1;
                                            } else {
                                                byte targetCard = boardCells[activeRow][activeCol];
                                                byte movingCard = dragStack[cardsInHand - 1];
                                                if ((targetCard & 6) >> 1 != (movingCard & 6) >> 1) {
                                                    // suit pairs summing to 1 or 5 share a colour
                                                    int suitSum = ((targetCard & 6) >> 1) + ((movingCard & 6) >> 1);
                                                    if (((targetCard & Byte.MAX_VALUE) >> 3) - ((movingCard & Byte.MAX_VALUE) >> 3) == 1 && suitSum != 1
                                                            && suitSum != 5) {
                                                        accepted = 1;
                                                    } else {
                                                        accepted = 0;
                                                    }
                                                } else {
                                                    accepted = 0;
                                                }
                                            }
                                            if (accepted == 0) {
                                                break rejectDrop;
                                            }
                                        }
                                        // Dropping back onto the source column skips the checks.
                                        SolitaireScreen2.setAnimState(4);
                                        activeScreen = 206;
                                        break keyHandling;
                                    }
                                }
                                GameScreens.playSoundEffect(2);
                                // dragSource -2 - slot encodes a free cell as the source; slot 2
                                // gives -4, decoded as -(-4) - 2 = 2.
                                if (dragSource <= -2) {
                                    // Any other dragSource, that is -1, sends the cursor back to
                                    // the piles.
                                    reserveIndex = -dragSource - 2;
                                    gameState = 4;
                                } else if (dragSource >= 0) {
                                    activeRow = dragSource;
                                    gameState = 0;
                                } else {
                                    gameState = 1;
                                }
                                activeScreen = 204;
                            }
                        } else if (gameState == 1) {
                            // Any number of held cards passes the first test here, and the rank
                            // checks read dragStack[0], the first held card, with the same three
                            // acceptance cases.
                            if (cardsInHand > 0 && (foundationPiles[activeFoundation][0] == 0 && ((dragStack[0] & Byte.MAX_VALUE) >> 3) == 12
                                    || GameScreens.isCard(foundationPiles[activeFoundation][0])
                                    && (((foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] & Byte.MAX_VALUE) >> 3) == 12
                                    && ((dragStack[0] & Byte.MAX_VALUE) >> 3) == 0
                                    || GameScreens.isCard(foundationPiles[activeFoundation][0])
                                    && foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] != 0
                                    && ((dragStack[0] & Byte.MAX_VALUE) >> 3) - ((foundationPiles[activeFoundation][SolitaireScreen2.countCards(foundationPiles[activeFoundation]) - 1] & Byte.MAX_VALUE) >> 3) == 1))) {
                                SolitaireScreen2.setAnimState(4);
                                activeScreen = 206;
                            } else {
                                GameScreens.playSoundEffect(2);
                                if (dragSource <= -2) {
                                    reserveIndex = -dragSource - 2;
                                    gameState = 4;
                                } else if (dragSource >= 0) {
                                    activeRow = dragSource;
                                    gameState = 0;
                                } else {
                                    gameState = 1;
                                }
                                activeScreen = 204;
                            }
                        } else if (gameState == 4) {
                            // On a free cell, empty hands take its card with dragSource -2 -
                            // reserveIndex, so cell 0 gives -2 and cell 3 gives -5; a held card
                            // goes only into an empty cell.
                            if (cardsInHand == 0) {
                                dragSource = -2 - reserveIndex;
                                activeScreen = 204;
                                saveUndo(16, false);
                                SolitaireScreen2.pickUpCard();
                                SolitaireScreen2.setAnimState(3);
                            } else if (cellData[reserveIndex] == 0) {
                                SolitaireScreen2.setAnimState(4);
                                activeScreen = 206;
                            } else {
                                GameScreens.playSoundEffect(2);
                            }
                        }
                    } else if (isKeyRepeated(4)) {
                        if (gameState == 0) {
                            if (cardsInHand == 0) {
                                moveCursorColumn(3, false);
                            } else {
                                moveCursorColumn(3, true);
                            }
                        } else if (gameState == 1) {
                            // With empty hands key 4 moves to the next non-empty pile and, past
                            // the last, to the first occupied free cell; with one card held it
                            // moves to the first empty free cell.
                            if (cardsInHand == 0) {
                                int suit;
                                for (suit = activeFoundation + 1; suit < foundationPiles.length && SolitaireScreen2.countCards(foundationPiles[suit]) == 0; suit++) {}
                                if (suit >= foundationPiles.length) {
                                    for (int slot = 0; slot < cellData.length; slot++) {
                                        if (GameScreens.isCard(cellData[slot])) {
                                            reserveIndex = slot;
                                            gameState = 4;
                                            break;
                                        }
                                    }
                                } else {
                                    activeFoundation = suit;
                                }
                                activeScreen = 204;
                            } else if (cardsInHand == 1) {
                                for (int slot = 0; slot < cellData.length; slot++) {
                                    if (!GameScreens.isCard(cellData[slot])) {
                                        gameState = 4;
                                        reserveIndex = slot;
                                        activeScreen = 204;
                                        break;
                                    }
                                }
                            }
                        } else if (gameState == 4) {
                            // Among free cells, empty hands cycle forward to the next occupied
                            // cell, wrapping after cell 3 and stopping after four tries; with one
                            // card held the cursor seeks the next empty cell, or passes to the
                            // held suit's pile.
                            if (cardsInHand == 0) {
                                int tries = 0;
                                do {
                                    if (++reserveIndex > 3) {
                                        reserveIndex = 0;
                                    }
                                } while (++tries < 4 && !GameScreens.isCard(cellData[reserveIndex]));
                                activeScreen = 204;
                            } else if (cardsInHand == 1) {
                                int slot;
                                for (slot = reserveIndex + 1; slot < cellData.length && GameScreens.isCard(cellData[slot]); slot++) {}
                                if (slot >= cellData.length) {
                                    activeFoundation = (dragStack[0] & 6) >> 1;
                                    gameState = 1;
                                } else {
                                    reserveIndex = slot;
                                }
                                activeScreen = 204;
                            }
                        }
                    } else if (isKeyRepeated(3)) {
                        // Key 3 mirrors key 4: the piles step down and then go to the last
                        // occupied free cell, and the free cells step back, falling through to the
                        // piles.
                        if (gameState == 0) {
                            if (cardsInHand == 0) {
                                moveCursorColumn(2, false);
                            } else {
                                moveCursorColumn(2, true);
                            }
                        } else if (gameState == 1) {
                            if (cardsInHand == 0) {
                                int suit;
                                for (suit = activeFoundation - 1; suit >= 0 && SolitaireScreen2.countCards(foundationPiles[suit]) == 0; suit--) {}
                                if (suit < 0) {
                                    for (int slot = cellData.length - 1; slot >= 0; slot--) {
                                        if (GameScreens.isCard(cellData[slot])) {
                                            reserveIndex = slot;
                                            gameState = 4;
                                            break;
                                        }
                                    }
                                } else {
                                    activeFoundation = suit;
                                }
                                activeScreen = 204;
                            } else if (cardsInHand == 1) {
                                for (int slot = cellData.length - 1; slot >= 0; slot--) {
                                    if (!GameScreens.isCard(cellData[slot])) {
                                        gameState = 4;
                                        reserveIndex = slot;
                                        activeScreen = 204;
                                        break;
                                    }
                                }
                            }
                        } else if (gameState == 4) {
                            if (cardsInHand == 0) {
                                int tries = 0;
                                do {
                                    if (--reserveIndex < 0) {
                                        reserveIndex = 3;
                                    }
                                } while (++tries < 4 && !GameScreens.isCard(cellData[reserveIndex]));
                                activeScreen = 204;
                            } else if (cardsInHand == 1) {
                                int slot;
                                for (slot = reserveIndex - 1; slot >= 0 && GameScreens.isCard(cellData[slot]); slot--) {}
                                if (slot < 0) {
                                    activeFoundation = (dragStack[0] & 6) >> 1;
                                    gameState = 1;
                                } else {
                                    reserveIndex = slot;
                                }
                                activeScreen = 204;
                            }
                        }
                    } else if (isKeyPressed(1)) {
                        // Key 1 from the columns: one held card goes to the first empty free cell,
                        // or to the piles when all four are full; empty hands go to the first
                        // occupied free cell; a longer run is put back or dropped where
                        // isValidMove allows.
                        if (gameState == 0) {
                            if (cardsInHand == 1) {
                                gameState = 1;
                                for (int slot = 0; slot < 4; slot++) {
                                    if (cellData[slot] == 0) {
                                        gameState = 4;
                                        reserveIndex = slot;
                                        break;
                                    }
                                }
                                activeScreen = 204;
                            } else if (cardsInHand == 0) {
                                for (int slot = 0; slot < cellData.length; slot++) {
                                    if (GameScreens.isCard(cellData[slot])) {
                                        reserveIndex = slot;
                                        gameState = 4;
                                        activeScreen = 204;
                                        break;
                                    }
                                }
                            } else if (dragSource == activeRow) {
                                SolitaireScreen2.dropHeldCard(false, true);
                            } else if (isValidMove(dragStack[cardsInHand - 1], boardCells[activeRow][activeCol])) {
                                activeScreen = 206;
                                SolitaireScreen2.setAnimState(4);
                            }
                        }
                    } else if (!isKeyRepeated(2) && (!isKeyAutoRepeated(5) || gameState != 0)) {
                        // Key 7 from the columns, free cells or piles: with one card held it goes
                        // to the first empty free cell, with none to the first occupied one.
                        if (isKeyPressed(7)) {
                            if (gameState == 0 || gameState == 4 || gameState == 1) {
                                if (cardsInHand == 1) {
                                    for (int slot = 0; slot < 4; slot++) {
                                        if (cellData[slot] == 0) {
                                            reserveIndex = slot;
                                            gameState = 4;
                                            activeScreen = 204;
                                            break;
                                        }
                                    }
                                } else if (cardsInHand == 0) {
                                    for (int slot = 0; slot < 4; slot++) {
                                        if (cellData[slot] != 0) {
                                            reserveIndex = slot;
                                            gameState = 4;
                                            activeScreen = 204;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (isKeyPressed(9)) {
                            // Key 9 goes to the piles only with one card held.
                            if ((gameState == 0 || gameState == 4 || gameState == 1) && cardsInHand == 1) {
                                gameState = 1;
                                activeScreen = 204;
                            }
                        } else if (isKeyPressed(13)) {
                            activeRow = -1;
                            if (cardsInHand == 0) {
                                moveCursorColumn(3, false);
                            } else {
                                moveCursorColumn(3, true);
                            }
                            gameState = 0;
                            activeScreen = 204;
                        } else if (isKeyPressed(15)) {
                            // activeRow 8 sits one past the 8 columns for the step back inward.
                            activeRow = 8;
                            if (cardsInHand == 0) {
                                moveCursorColumn(2, false);
                            } else {
                                moveCursorColumn(2, true);
                            }
                            gameState = 0;
                            activeScreen = 204;
                        } else if (!isKeyPressed(18)) {
                            if (isKeyPressed(17)) {
                                undo();
                            } else {
                                // Key 6 sets autoAllMoves so the next step-2 search plays every
                                // fitting card and skips the check on the other two piles.
                                if (isKeyPressed(6) && !moveScriptActive) {
                                    if (cardsInHand != 0) {
                                        GameScreens.playSoundEffect(2);
                                        return;
                                    }
                                    autoAllMoves = true;
                                    autoPlayMoves = 0;
                                    SolitaireScreen2.startFoundationAutoPlay();
                                    return;
                                }
                                if (isKeyPressed(16)) {
                                    if (cardsInHand == 0 && GameScreens.findFreeCellMove()) {
                                        hintShown = true;
                                        // A hint whose ends activeMoveSrc and activeMoveDst are both set is
                                        // drawn by applyHint; otherwise a box covers the
                                        // hinted cells.
                                        if (activeMoveSrc != 0 && activeMoveDst != 0) {
                                            applyHint();
                                        } else {
                                            redrawCellBox(4, hintRow, hintCol, hintDstRow, hintDstCol);
                                        }
                                        setTimer(1000L);
                                        clearKeys();
                                    } else {
                                        GameScreens.playSoundEffect(2);
                                    }
                                }
                            }
                        }
                    } else if (gameState == 0) {
                        if (dragSource == activeRow && activeCol >= 0) {
                            // Down extends the held run one card, up to maxMovableCards, and only while
                            // each added card continues an alternating-colour run.
                            int movableCards = maxMovableCards();
                            // maxMovableCards caps the run; before each added card, the card at
                            // the cursor must be one rank above the current top held card, of a
                            // different suit, and with a suit sum other than 1 or 5, or the press
                            // does nothing.
                            if (cardsInHand < movableCards) {
                                if (cardsInHand > 0) {
                                    byte targetCard = boardCells[activeRow][activeCol];
                                    byte movingCard = dragStack[cardsInHand - 1];
                                    int suitSum = ((targetCard & 6) >> 1) + ((movingCard & 6) >> 1);
                                    if (((targetCard & Byte.MAX_VALUE) >> 3) - ((movingCard & Byte.MAX_VALUE) >> 3) != 1) {
                                        return;
                                    }
                                    if ((targetCard & 6) >> 1 == (movingCard & 6) >> 1) {
                                        return;
                                    }
                                    if (((targetCard & Byte.MAX_VALUE) >> 3) - ((movingCard & Byte.MAX_VALUE) >> 3) == 1 && (suitSum == 1 || suitSum == 5)) {
                                        return;
                                    }
                                }
                                saveUndo(16, false);
                                SolitaireScreen2.pickUpCard();
                                SolitaireScreen2.setAnimState(3);
                                activeScreen = 204;
                            }
                        }
                    } else if (gameState == 1 || gameState == 4) {
                        // From the piles or free cells this key sends the cursor into the columns
                        // from the first edge, activeRow -1 with direction 3.
                        if (gameState == 4) {
                            activeRow = reserveIndex;
                        } else {
                            activeRow = activeFoundation + 4;
                        }
                        activeRow = -1;
                        moveCursorColumn(3, false);
                        gameState = 0;
                        activeScreen = 204;
                    }
                }
                // A hint drawn by applyHint is dismissed by calling applyHint again and leaving
                // the switch; a box hint is dismissed by repainting the same box.
                if (hintShown && (isTimerDone() || firstPressedKey() > -1)) {
                    hintShown = false;
                    if (activeMoveSrc != 0 && activeMoveDst != 0) {
                        applyHint();
                        break;
                    }
                    redrawCellBox(4, hintRow, hintCol, hintDstRow, hintDstCol);
                }
                break;
            case 204:
                switch (gameState) {
                    case 0: {
                        int visibleRows = 8;
                        // The three leftmost columns show 8 rows unless optionBytes[6] is clear;
                        // column 7 shows 12 when optionBytes[7] is set.
                        if (activeRow >= 3 || optionBytes[6] == 0) {
                            visibleRows = 18;
                        }
                        if (activeRow == 7 && optionBytes[7] != 0) {
                            visibleRows = 12;
                        }
                        moveCursorColumn(1, false);
                        SolitaireScreen2.computeCardPosition(20, 90, 25, 11, visibleRows);
                        break;
                    }
                    case 1:
                        startY = 50;
                        if (cardsInHand > 0) {
                            activeFoundation = (dragStack[0] & 6) >> 1;
                        }
                        startX = 127 + activeFoundation * 25;
                        break;
                    case 4:
                        startY = 50;
                        startX = 15 + reserveIndex * 25;
                        break;
                    default:
                        break;
                }
                // While cards are held, every target shifts 4 pixels to the left.
                if (cardsInHand > 0) {
                    startX -= 4;
                }
                activeScreen = 205;
                break;
            case 205:
                animateCards();
                break;
            case 206:
                if (animDone) {
                    switch (animState) {
                        case 4:
                            // A drop may finish the game; with freshStart set each drop restarts
                            // automatic pile moves, and a game not yet won is checked for being
                            // stuck.
                            SolitaireScreen2.returnHeldCards(false);
                            if (gameState == 1) {
                                SolitaireScreen2.checkFoundationsComplete();
                            }
                            if (freshStart) {
                                autoPlayMoves = 1;
                                SolitaireScreen2.startFoundationAutoPlay();
                            }
                            if (!gameWon) {
                                SolitaireScreen2.checkFreeCellStuck();
                            }
                            SolitaireScreen2.setAnimState(-1);
                            break;
                        case 5:
                            // Moves the column card at the cursor, or the free-cell card at
                            // reserveIndex, to its suit pile with progress and recordAction
                            // updated; a column cursor is fitted again afterwards.
                            if (gameState == 0) {
                                int suit = (boardCells[activeRow][activeCol] & 6) >> 1;
                                foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit])] = boardCells[activeRow][activeCol];
                                progress++;
                                GameScreens.recordAction(5, boardCells[activeRow][activeCol], suit);
                                boardCells[activeRow][activeCol] = 0;
                                moveCursorColumn(1, false);
                            } else if (gameState == 4) {
                                int suit = (cellData[reserveIndex] & 6) >> 1;
                                foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit])] = cellData[reserveIndex];
                                progress++;
                                GameScreens.recordAction(5, cellData[reserveIndex], suit);
                                cellData[reserveIndex] = 0;
                            }
                            GameScreens.playSoundEffect(1);
                            SolitaireScreen2.setAnimState(-1);
                            updateHud();
                            break;
                        default:
                            break;
                    }
                    activeScreen = 204;
                }
                break;
            case 214: {
                if (moveScriptStep >= moveInfo.length) {
                    moveScriptStep = 0;
                    moveScriptActive = false;
                    activeScreen = 204;
                    updateHud();
                    return;
                }
                int found = 0;
                switch (moveInfo[moveScriptStep]) {
                    case 0:
                        SolitaireScreen2.pickUpCard();
                        SolitaireScreen2.setAnimState(3);
                        activeScreen = 204;
                        break;
                    case 1:
                        SolitaireScreen2.setAnimState(4);
                        activeScreen = 206;
                        break;
                    // Step 2 tries each pile 0 to 3, first against the four free cells and then
                    // against the tops of the 8 columns, using the usual three fits.
                    case 2: {
                        int savedRow = activeRow;
                        int savedCol = activeCol;
                        int savedState = gameState;
                        for (int suit = 0; suit < 4 && found == 0; suit++) {
                            byte topCard = -1;
                            int topRank = -1;
                            int cardSuit = -1;
                            int rank = -1;
                            if (GameScreens.isCard(foundationPiles[suit][0])) {
                                topCard = foundationPiles[suit][SolitaireScreen2.countCards(foundationPiles[suit]) - 1];
                                topRank = (topCard & Byte.MAX_VALUE) >> 3;
                            }
                            for (int slot = 0; slot < 4 && found == 0; slot++) {
                                if (GameScreens.isCard(cellData[slot]) && (cardSuit = (cellData[slot] & 6) >> 1) == suit) {
                                    rank = (cellData[slot] & Byte.MAX_VALUE) >> 3;
                                    if (topCard == -1 && rank == 12 || topCard != -1 && rank - topRank == 1 || topRank == 12 && rank == 0) {
                                        gameState = 4;
                                        reserveIndex = slot;
                                        activeScreen = 204;
                                        found = 1;
                                    }
                                }
                            }
                            for (int column = 0; column < 8 && found == 0; column++) {
                                if (GameScreens.isCard(boardCells[column][0])) {
                                    byte card = boardCells[column][SolitaireScreen2.countCards(boardCells[column]) - 1];
                                    if ((cardSuit = (card & 6) >> 1) == suit) {
                                        rank = (card & Byte.MAX_VALUE) >> 3;
                                        if (topCard == -1 && rank == 12 || topCard != -1 && rank - topRank == 1
                                                || topRank == 12 && rank == 0) {
                                            gameState = 0;
                                            activeRow = column;
                                            moveCursorColumn(1, false);
                                            activeScreen = 204;
                                            found = 1;
                                        }
                                    }
                                }
                            }
                            // unless every move was asked for, only move a card up when the opposite colour has caught up
                            if (!autoAllMoves && found != 0 && rank > 0 && rank != 12) {
                                // For a card of suit 2 or 3, piles 0 and 1 must both be started,
                                // neither topped by rank 12, and both at least rank - 1; suits 0
                                // and 1 are checked against piles 2 and 3. A rank-5 card of suit 2
                                // waits until piles 0 and 1 reach rank 4, and a refusal sets found
                                // back to 0 so the next suit is searched.
                                if (cardSuit != 0 && cardSuit != 1) {
                                    if (!GameScreens.isCard(foundationPiles[1][0]) || !GameScreens.isCard(foundationPiles[0][0])
                                            || ((foundationPiles[1][SolitaireScreen2.countCards(foundationPiles[1]) - 1] & Byte.MAX_VALUE) >> 3) == 12
                                            || ((foundationPiles[0][SolitaireScreen2.countCards(foundationPiles[0]) - 1] & Byte.MAX_VALUE) >> 3) == 12
                                            || ((foundationPiles[1][SolitaireScreen2.countCards(foundationPiles[1]) - 1] & Byte.MAX_VALUE) >> 3) < rank - 1
                                            || ((foundationPiles[0][SolitaireScreen2.countCards(foundationPiles[0]) - 1] & Byte.MAX_VALUE) >> 3) < rank - 1) {
                                        found = 0;
                                    }
                                } else {
                                    if (!GameScreens.isCard(foundationPiles[2][0]) || !GameScreens.isCard(foundationPiles[3][0])
                                            || ((foundationPiles[2][SolitaireScreen2.countCards(foundationPiles[2]) - 1] & Byte.MAX_VALUE) >> 3) == 12
                                            || ((foundationPiles[3][SolitaireScreen2.countCards(foundationPiles[3]) - 1] & Byte.MAX_VALUE) >> 3) == 12
                                            || ((foundationPiles[2][SolitaireScreen2.countCards(foundationPiles[2]) - 1] & Byte.MAX_VALUE) >> 3) < rank - 1
                                            || ((foundationPiles[3][SolitaireScreen2.countCards(foundationPiles[3]) - 1] & Byte.MAX_VALUE) >> 3) < rank - 1) {
                                        found = 0;
                                    }
                                }
                            }
                        }
                        // autoAllMoves covers a single search and is cleared after it.
                        autoAllMoves = false;
                        // When nothing is found the script ends: the cursor is restored, the game
                        // is checked for a win or a stuck position, and the cursor leaves an
                        // emptied column or free cell.
                        if (found == 0) {
                            activeRow = savedRow;
                            activeCol = savedCol;
                            gameState = savedState;
                            moveScriptActive = false;
                            activeScreen = 204;
                            SolitaireScreen2.checkFoundationsComplete();
                            if (!gameWon) {
                                SolitaireScreen2.checkFreeCellStuck();
                            } else {
                                boardActive = false;
                            }
                            if (activeRow != -1 && !gameWon && !gameLost && gameState == 0 && SolitaireScreen2.countCards(boardCells[activeRow]) == 0) {
                                moveCursorColumn(2, false);
                            }
                            // If the restored free cell is now empty, the cursor walks back to an
                            // occupied one, wrapping from 0 to 3; finding one returns at once, and
                            // after four misses resetCursor puts it back on the columns.
                            if (!gameWon && !gameLost && gameState == 4 && reserveIndex != -1 && cellData[reserveIndex] == 0) {
                                int tries = 0;
                                do {
                                    if (--reserveIndex < 0) {
                                        reserveIndex = 3;
                                    }
                                    tries++;
                                    if (GameScreens.isCard(cellData[reserveIndex])) {
                                        return;
                                    }
                                } while (tries < 4);
                                gameState = 0;
                                resetCursor();
                            }
                            if (autoPlayMoves == 0) {
                                GameScreens.playSoundEffect(2);
                            }
                            return;
                        }
                        autoPlayMoves++;
                        break;
                    }
                    case 3:
                        activeFoundation = (dragStack[0] & 6) >> 1;
                        gameState = 1;
                        activeScreen = 204;
                        break;
                    case 7:
                        SolitaireScreen2.setAnimState(5);
                        activeScreen = 206;
                        break;
                    default:
                        break;
                }
                // A drop that ends a script opening with step 2 rewinds it with scriptRewound so
                // the next move is searched for.
                if (moveInfo[moveScriptStep] == 7 && moveInfo[0] == 2) {
                    scriptRewound = true;
                    moveScriptStep = 0;
                    break;
                }
                // All other steps advance by one slot.
                moveScriptStep++;
                break;
            }
            default:
                break;
        }
        // The screen is redrawn every frame except after the early returns above.
        needsRedraw = true;
    }
}
