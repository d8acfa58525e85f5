/*
 * Holds one card-matching board as static state and draws it frame by frame. initScreen loads the
 * shared header, backdrop, cursor and counter images once, creates the board view and lays out a
 * preview header. It must run before startClassicGame or startSimpleGame, because their
 * layoutScreen(true) call reads the board view insets and header images. drawCards is called once
 * per frame and advances every counter: flips, flashes, cursor glide, press overlay, match
 * highlight and banners. So the input methods (selectCell, flipCard, markCell, startEffect and
 * others) only set state that later drawCards calls act on. releaseResources drops images and
 * records the pause start, and restoreGame reloads them from the kept board state and credits the
 * paused time.
 */
package com.BrineRen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MemoGameBoard {

    /**
     * Initial value of animFrames, which startSimpleGame uses as the flip length in simple mode.
     */
    private static final int DEFAULT_FRAME_COUNT = 5;
    /**
     * Length of a mark flash in frames. Its half (7 with integer division) is the frame at which a
     * flashing cell switches between face and back.
     */
    private static final int CARD_REVEAL_FLASH_FRAMES = 15;
    /**
     * Frame count after which cells in state 6 (blinking match highlight) return to face-up state
     * 1.
     */
    private static final int HIGHLIGHT_FLASH_FRAMES = 20;
    /**
     * Size of both face image arrays, indexed directly by the values in cellFaces. Only the values
     * 0 to 19 are loaded by the switch in startClassicGame and restoreGame.
     */
    private static final int MAX_CARD_FACES = 20;

    /**
     * One row per square board size: each row opens with equal column and row counts of 4, 6 and
     * 8.
     */
    public static final int[][] difficultyRules = {
        {4, 4, 150, 15, 50, 100, 300, 200},
        {6, 6, 240, 30, 100, 100, 350, 250},
        {8, 8, 600, 75, 250, 100, 400, 300}
    };
    public static final int[][] cardLayouts = {
        {4, 4, 150, 15, 30, 100, 200, 0, 1},
        {6, 6, 210, 15, 80, 100, 200, 0, 2},
        {8, 8, 300, 15, 130, 100, 200, 0, 3}
    };
    public static final int[][] panelLayouts = {
        {4, 4, 180, 15, 40, 100, 150, 250},
        {6, 6, 300, 15, 110, 100, 250, 500}
    };

    /**
     * Set at the end of initScreen so repeated calls keep the images already loaded.
     */
    public static boolean initialized = false;
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    /**
     * Set by layoutScreen(true) when the bottom-left cell sits under the softkey corner;
     * startClassicGame then pre-pairs and reveals the bottom corner cells.
     */
    public static boolean leftOverflow;
    /**
     * Set when the 2x2 block in each bottom corner is covered, so startClassicGame pre-pairs four
     * pairs instead of one.
     */
    public static boolean rightOverflow;
    /**
     * Height of the header area; backdrop tiles, the counter text and the hint icon are placed
     * relative to it.
     */
    public static int topMargin;
    /**
     * Height of the bottom strip; bottomPadding is the part of it below the bottom tile image.
     */
    public static int footerHeight;
    private static int bottomPadding;
    /**
     * Horizontal shift of the top backdrop tiles. It grows by one per drawBackdrop call while
     * scrolling and wraps at the tile width.
     */
    private static int scrollOffset;
    private static boolean scrolling;

    // Header background
    private static Image bgTileTop;
    private static Image bgTileBottom;
    private static int bgTileTopWidth;
    private static int bgTileTopHeight;
    private static int bgTileBottomWidth;
    private static int bgTileBottomHeight;
    /**
     * True when layoutScreen found no room for a header; drawHeader then draws nothing.
     */
    private static boolean noRoom = false;
    private static Image headerTile;
    private static int headerTileWidth;
    private static int headerTileHeight;
    /**
     * Stays -1 when the hint icon does not fit, which makes drawHint skip unless forced.
     */
    private static int hintOffsetY;
    private static Image hintIcon;
    private static Image counterFrame;
    private static int counterFrameWidth;
    private static int counterFrameHeight;
    /**
     * Y of the counter strip, or -1 when the layout leaves no room for it, in which case
     * drawCounter draws nothing.
     */
    private static int counterY;
    /**
     * Last value drawn by drawCounter. A different value restarts the blink countdown in
     * counterBlinkFrames.
     */
    private static int lastCounterValue;
    private static int counterBlinkFrames;

    /**
     * The single board view instance, created in initScreen and reset and returned by
     * takeBoardView.
     */
    private static BoardView boardView;
    private static Sprite boardFrame;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;

    // Cursor
    public static int moveStepCount;
    private static Image cursorImage;
    private static Sprite moveMarker;
    private static int cursorWidth;
    private static int cursorHeight;
    /**
     * Cell that becomes cursorCell when the glide reaches its third step.
     */
    private static int cursorTargetCell;
    /**
     * Length in pixels of the glide along its major axis, split over three frames.
     */
    private static int moveDistance;

    /**
     * Top-left of the poster centred on the board. In classic mode, matched cells draw their
     * poster slice from this point.
     */
    public static int cardOriginX;
    public static int cardOriginY;
    public static Image posterImage;
    /**
     * Poster image cut into columns by rows frames, so frame i is the slice for cell i. Simple
     * mode draws faces from it.
     */
    public static Sprite cardGrid;
    private static int levelNumber;
    private static int posterWidth;
    private static int posterHeight;
    /**
     * Width of one poster slice, used to place matched slices in classic mode.
     */
    private static int cardStepX;
    private static int cardStepY;
    /**
     * Sprite sheet with cellBorder by cellBorder frames, drawn instead of card backs on the
     * central block of cells.
     */
    private static Sprite cardHighlight;
    private static Sprite flashSprite;
    private static Image cardBackImage;
    private static Image[] cardFaceImages;
    private static Image[] cardFaceImagesAlt;
    /**
     * True for boards started by startSimpleGame: no gaps, faces taken from the poster, and drawn
     * frames in place of the flip sprites.
     */
    private static boolean simpleMode;
    public static int cardImageWidth;
    public static int cardImageHeight;
    public static int gridGapX;
    public static int gridGapY;
    public static int gridX;
    public static int gridY;
    /**
     * Side of the central block of cells that uses cardHighlight frames. It is set to 6 only when
     * the shorter board side is even.
     */
    private static int cellBorder;
    /**
     * Face index per cell, stored as the caller's own array. The corner pairing in
     * startClassicGame swaps entries in it, so the caller sees those swaps.
     */
    public static short[] cellFaces;
    /**
     * Per-cell state: -1 face down, 0 matched, 1 face up, 2 turning down, 3 turning up, 4 flashing
     * toward matched, 5 flashing back to face down, 6 blinking highlight, 7 face shown. drawCards
     * moves 2, 3, 4, 5 and 6 to their end states when their timers run out.
     */
    public static short[] cellStates;
    /**
     * Cell under the cursor, or -1 when no cursor is drawn.
     */
    private static int cursorCell;
    private static int columns;
    private static int rows;
    private static int cellCount;
    /**
     * Frames since highlightMatches was called, or -1 when idle.
     */
    private static int highlightTimer;
    /**
     * Frames into the current mark flash, or -1 when no flash is running.
     */
    private static int flashTimer;

    /**
     * Total frames of the current effect: 31 for banner types 0 and 1, and 28 otherwise.
     */
    public static int effectLength;
    /**
     * Countdown of the current effect; drawCards decrements it before drawing, and -1 means no
     * effect.
     */
    public static int effectFrame;
    /**
     * Banner type 0, 1 or 8 started by startEffect, or -1. effectType holds the other,
     * floating-sprite types.
     */
    private static int pendingEffectType;
    private static int effectSpriteWidth;
    private static int effectType;
    private static int effectX;
    private static int effectY;
    private static int titleHeight;
    private static int titleWidth;
    private static int titleSlotWidth;
    private static int titleSlotHeight;
    private static int titleOffsetX;
    private static Sprite effectSprite;
    private static Sprite titleLeftSprite;
    private static Sprite titleRightSprite;
    private static Image titleImage;
    private static int animFrames = DEFAULT_FRAME_COUNT;
    /**
     * Length of a flip in frames. In classic mode it is the flip sprite's frame count plus 2,
     * which leaves two frames showing the back at the start and one showing the end state at the
     * end.
     */
    private static int revealAnimFrames;
    private static int animDuration;
    private static Sprite cardFlipSprite;
    /**
     * Frames into the current flip, or -1 when no flip is running. It is shared by every cell in
     * state 2 or 3.
     */
    private static int animStep;
    /**
     * Frames of the press overlay shown so far, or -1 when idle. It ends at 20.
     */
    private static int pressTimer;
    /**
     * Layout of the press overlay: 1 draws one centred copy, 2 draws two copies side by side, and
     * any other value draws four copies in a 2x2 grid.
     */
    private static byte pressMode;
    private static int pressCard;
    private static int faceWidth;
    private static int faceHeight;
    private static int markerColor;
    private static Image markerImage;
    /**
     * Cells outlined or overlaid by drawCards. Entries equal to -1 are skipped.
     */
    private static int[] markedCells;

    // Timer
    private static Sprite timerPanel;
    private static Sprite timerAltPanel;
    /**
     * Height of timer frame 1, the piece stacked upward over the empty part of the track.
     */
    private static int timerStepY;
    private static int timerBarWidth;
    private static int timerSegmentStep;
    private static int timerBottomInset;
    private static int timerTopInset;
    public static int panelX;
    public static int panelY;
    /**
     * Drawable height of the timer track: the fixed 165-pixel panel minus the top and bottom cap
     * frames.
     */
    private static int timerTrackHeight;
    /**
     * Remaining time as 0 to 100, set by updateTimer and read by drawTimer and startEffect.
     */
    private static int timerPercent;
    /**
     * Flipped on every drawTimer call while below 20 percent, so the panel alternates between its
     * two sprites.
     */
    private static boolean blinkFlag;
    /**
     * Start time in whole seconds since the epoch. When it equals 9999, the timer is pinned full
     * and restoreGame adds no paused time.
     */
    public static int gameStartSeconds;
    /**
     * Seconds spent released, added up by restoreGame and subtracted from elapsed time.
     */
    private static int pausedSeconds;
    private static int pauseStartSeconds;
    private static int timeLimitSeconds;
    /**
     * Number of throttledGc calls left before memory is checked again.
     */
    private static int gcCountdown = 0;

    // Cursor movement (Bresenham stepping)
    private static int moveError;
    private static int moveX;
    private static int moveY;
    private static int moveDx;
    private static int moveDy;
    private static int moveStepX;
    private static int moveStepY;

    /**
     * Loads the shared screen images once and prepares the font and the preview layout. Later
     * calls return at once because of initialized.
     */
    public static void initScreen() {
        if (initialized) {
            return;
        }
        scrollOffset = 0;
        bgTileTop = GraphicsUtil.loadImage(51, 45);
        bgTileBottom = GraphicsUtil.loadImage(52, 45);
        bgTileTopWidth = GraphicsUtil.getImageWidth(bgTileTop);
        bgTileTopHeight = GraphicsUtil.getImageHeight(bgTileTop);
        bgTileBottomWidth = GraphicsUtil.getImageWidth(bgTileBottom);
        bgTileBottomHeight = GraphicsUtil.getImageHeight(bgTileBottom);
        headerTile = GraphicsUtil.loadImage(53, 45);
        headerTileWidth = GraphicsUtil.getImageWidth(headerTile);
        headerTileHeight = GraphicsUtil.getImageHeight(headerTile);
        cursorImage = GraphicsUtil.loadImage(48, 45);
        // The cursor size is read from the image here and used to centre the cursor inside a card
        // in drawCards and selectCell.
        cursorWidth = GraphicsUtil.getImageHeight(cursorImage);
        cursorHeight = GraphicsUtil.getImageWidth(cursorImage);
        // The board view is created here before layoutScreen(true) reads its insets, so start*Game
        // must not run before initScreen.
        boardView = new BoardView();
        boardView.setMode(0);
        boardFrame = new Sprite(46, 50, 45);
        boardView.setFrame(boardFrame);
        hintIcon = GraphicsUtil.loadImage(47, 45);
        counterFrame = GraphicsUtil.loadImage(49, 45);
        counterFrameWidth = GraphicsUtil.getImageWidth(counterFrame);
        counterFrameHeight = GraphicsUtil.getImageHeight(counterFrame);
        // With -1 stored, the first value drawn with blink on differs from it and starts an
        // 8-frame blink.
        lastCounterValue = -1;
        font = GraphicsUtil.getFont();
        font.load(4, GraphicsUtil.loadImage(15, 11));
        font.setColor(-1);
        layoutScreen(false);
        initialized = true;
    }

    /**
     * Recomputes header, board, grid and timer panel positions from the current screen size. With
     * forBoard false, only the preview header tiers are set; with true, the whole game screen is
     * placed.
     */
    public static void layoutScreen(boolean forBoard) {
        screenWidth = GraphicsUtil.getScreenWidth(0);
        screenHeight = GraphicsUtil.getScreenHeight(0);
        // Every flag is cleared first, so each call derives the layout fresh and no earlier screen
        // size carries over.
        noRoom = false;
        leftOverflow = false;
        rightOverflow = false;
        counterY = -1;
        hintOffsetY = -1;
        // Part of the footer below the bottom tile image, clamped at 0. A 40-pixel footer with a
        // 30-pixel tile gives 10.
        bottomPadding = Math.max(footerHeight - bgTileBottomHeight, 0);
        if (forBoard) {
            int softkeyHeight = GraphicsUtil.getSoftkeyHeight();
            int softkeyWidth = GraphicsUtil.getSoftkeyWidth();
            // Header takes a quarter of the screen: 320 pixels high gives 80.
            int headerHeight = (screenHeight * 25) / 100;
            if (simpleMode) {
                // Simple mode packs cards with no gaps, so the board is just the card grid plus
                // the view insets.
                boardWidth = cardImageWidth * columns + boardView.getLeftInset() + boardView.getRightInset();
                boardHeight = cardImageHeight * rows + boardView.getTopInset() + boardView.getBottomInset();
            } else {
                // Classic mode sizes the board for eight cards of width plus 2 each, plus 2. With
                // 24-pixel cards that is (26 << 3) + 2 = 210, plus the insets.
                boardWidth = ((cardImageWidth + 2) << 3) + 2 + boardView.getLeftInset() + boardView.getRightInset();
                boardHeight = ((cardImageHeight + 2) << 3) + 2 + boardView.getTopInset() + boardView.getBottomInset();
            }
            int tileHeight = GraphicsUtil.getImageHeight(headerTile);
            // Three tiers: full header with counter and maybe a hint, header tile only, or no
            // header when even the board alone does not fit above the softkeys.
            if (softkeyHeight + boardHeight + headerHeight < screenHeight) {
                // Can fit board with room for counter and optional hint.
                counterY = headerHeight - GraphicsUtil.getImageHeight(counterFrame);
                int spaceForHint = counterY - tileHeight;
                int hintHeight = GraphicsUtil.getImageHeight(hintIcon);
                // The hint shows only if the space between the header tile and the counter exceeds
                // 80 percent of the hint height. A 20-pixel hint needs more than 16 pixels.
                if (spaceForHint > (hintHeight * 80) / 100) {
                    hintOffsetY = (headerHeight - GraphicsUtil.getImageHeight(hintIcon)) / 2;
                }
            } else if (softkeyHeight + boardHeight < screenHeight) {
                // Board fits but header/counter do not.
                headerHeight = tileHeight;
            } else {
                // Board does not fit at all.
                noRoom = true;
                headerHeight = 0;
            }
            // Layout preview/hint sections and board sizing.
            int panelWidth = timerBarWidth;
            int contentWidth = screenWidth;
            int contentHeight = screenHeight - headerHeight;
            // Softkey height is taken off the content only when the board still fits below what
            // remains.
            if (contentHeight > softkeyHeight + boardHeight) {
                contentHeight -= softkeyHeight;
            }
            // 85% of the screen's width plus room for a panel on each side. Width 240 with
            // panelWidth 20 gives 204 + 40 = 244.
            int posterAreaWidth = (contentWidth * 85) / 100 + (panelWidth << 1);
            // Board area is 90 percent of the content height, but never less than the board
            // itself.
            int spaceHeight = (contentHeight * 90) / 100;
            if (spaceHeight < boardHeight) {
                spaceHeight = boardHeight;
            }
            int posterX = (screenWidth - posterAreaWidth) / 2;
            int posterY = headerHeight + (contentHeight - spaceHeight) / 2;
            // The board becomes square. It takes the height when height is the tighter limit;
            // otherwise it takes the poster area width when that is narrower than the screen, and
            // the vertical area is then recentred on the board's height.
            if (spaceHeight < posterAreaWidth - panelWidth) {
                boardHeight = spaceHeight;
                boardWidth = spaceHeight;
            } else {
                if (posterAreaWidth < screenWidth) {
                    boardHeight = posterAreaWidth;
                    boardWidth = posterAreaWidth;
                }
                spaceHeight = boardHeight;
                posterY = headerHeight + (contentHeight - spaceHeight) / 2;
            }
            // The poster area is narrowed to the board plus one panel width per side and
            // recentred, so the timer panel sits next to the board.
            if (posterAreaWidth > boardWidth + (panelWidth << 1)) {
                posterAreaWidth = boardWidth + (panelWidth << 1);
                posterX = (screenWidth - posterAreaWidth) / 2;
            }
            boardX = posterX;
            boardY = posterY;
            topMargin = headerHeight;
            boardView.setBounds(boardX, boardY, boardWidth, boardHeight);
            if (simpleMode) {
                // Simple grid has no gaps, so it is just centred in the board and the poster
                // origin coincides with it.
                int availableWidth = cardImageWidth * columns;
                int availableHeight = cardImageHeight * rows;
                gridX = boardX + (boardWidth - availableWidth) / 2;
                gridY = boardY + (boardHeight - availableHeight) / 2;
                cardOriginX = gridX;
                cardOriginY = gridY;
            } else {
                int innerWidth = boardWidth - (boardView.getLeftInset() + boardView.getRightInset());
                int innerHeight = boardHeight - (boardView.getTopInset() + boardView.getBottomInset());
                cardOriginX = boardX + (boardWidth - posterWidth) / 2;
                cardOriginY = boardY + (boardHeight - posterHeight) / 2;
                // Leftover inner space is split into columns + 1 equal gaps. An inner width of 200
                // with four 40-pixel cards gives (200 - 160) / 5 = 8.
                gridGapX = (innerWidth - cardImageWidth * columns) / (columns + 1);
                gridGapY = (innerHeight - cardImageHeight * rows) / (rows + 1);
                int cellWidth = gridGapX + cardImageWidth;
                int cellHeight = gridGapY + cardImageHeight;
                // Grid width without the trailing gap. With 48-pixel cells and 4 columns, that is
                // 48 * 4 - 8 = 184, centred in the board.
                int availableWidth = cellWidth * columns - gridGapX;
                int availableHeight = cellHeight * rows - gridGapY;
                gridX = boardX + (boardWidth - availableWidth) / 2;
                gridY = boardY + (boardHeight - availableHeight) / 2;
                // When the grid reaches into the softkey corner or is wider than the screen, the
                // gap is recomputed from the whole screen. For width 240, softkey width 40, four
                // 30-pixel cards: (240 - 80 - 10 - 120) / 3 = 10. The gap is at least 2.
                if ((gridX < softkeyWidth && screenHeight - softkeyHeight < gridY + availableHeight) || availableWidth > screenWidth) {
                    int gapByWidth = (screenWidth - (softkeyWidth << 1) - 10 - cardImageWidth * columns) / (columns - 1);
                    int gapByHeight = (screenHeight - softkeyHeight - 10 - cardImageHeight * rows) / (rows - 1);
                    int gap = Math.min(gapByHeight, gapByWidth);
                    if (gap < 2) {
                        gap = 2;
                    }
                    gridGapX = gap;
                    gridGapY = gap;
                    cellWidth = gridGapX + cardImageWidth;
                    cellHeight = gridGapY + cardImageHeight;
                    availableWidth = cellWidth * columns - gridGapX;
                    availableHeight = cellHeight * rows - gridGapY;
                    gridX = boardX + (boardWidth - availableWidth) / 2;
                    gridY = boardY + (boardHeight - availableHeight) / 2;
                }
                // The grid starts inside the softkey width and its bottom row lies below the
                // softkey top, so the bottom corner cells are hidden.
                if (gridX < softkeyWidth && screenHeight - softkeyHeight < gridY + availableHeight) {
                    leftOverflow = true;
                }
                // The second column also starts inside the softkey width and the row above the
                // bottom also reaches below the softkey top, so a 2x2 block per corner is hidden.
                if (gridX + cellWidth < softkeyWidth && screenHeight - softkeyHeight < gridY + availableHeight - cellHeight) {
                    rightOverflow = true;
                }
            }
            // Panel goes one panel width right of the board if it fits, else flush with the right
            // screen edge.
            if (posterX + boardWidth + (panelWidth << 1) < screenWidth) {
                panelX = posterX + boardWidth + panelWidth;
            } else {
                panelX = screenWidth - panelWidth;
            }
            // The panel is 165 pixels tall. If the centred panel would reach the softkey row while
            // also overlapping the right softkey column, it is lifted to sit just above the
            // softkeys; otherwise it is centred on the board area.
            if (posterY + (spaceHeight + 165) / 2 >= screenHeight - softkeyHeight && panelX + panelWidth >= screenWidth - softkeyWidth) {
                panelY = screenHeight - 165 - softkeyHeight;
            } else {
                panelY = posterY + (spaceHeight - 165) / 2;
            }
            return;
        }
        // Layout preview header.
        topMargin = (screenHeight * 25) / 100;
        int headerHeight = GraphicsUtil.getImageHeight(headerTile);
        int hintHeight = GraphicsUtil.getImageHeight(hintIcon);
        if (topMargin > headerHeight + (hintHeight * 80) / 100 + counterFrameHeight) {
            counterY = topMargin - counterFrameHeight;
            hintOffsetY = (topMargin - GraphicsUtil.getImageHeight(hintIcon)) / 2;
            return;
        }
        if (topMargin > headerHeight + counterFrameHeight) {
            counterY = topMargin - counterFrameHeight;
            return;
        }
        if (topMargin > headerHeight) {
            topMargin = headerHeight;
            return;
        }
        noRoom = true;
        topMargin = 0;
    }

    /**
     * Clears the screen, tiles the top backdrop with its scroll offset and fills the rest; the
     * bottom bar is drawn only on request.
     */
    public static void drawBackdrop(Graphics graphics, boolean withBottomBar) {
        if (scrolling) {
            // Wrapping at the tile width keeps the offset in range. With 40-pixel tiles it goes 0,
            // 1, ..., 39, 0.
            scrollOffset = (scrollOffset + 1) % bgTileTopWidth;
        } else {
            scrollOffset = 0;
        }
        GraphicsUtil.clearScreen(graphics, 0);
        int count = screenWidth / bgTileTopWidth + 1;
        // Starting at i = -1 fills the gap the offset opens on the left. With offset 10 and tile
        // width 40, the first tile covers x -30 to 9.
        for (int i = -1; i < count; i++) {
            GraphicsUtil.drawImage(graphics, bgTileTop, i * bgTileTopWidth + scrollOffset, topMargin);
        }
        int topHeight = topMargin + bgTileTopHeight;
        GraphicsUtil.fillRect(graphics, 0, topHeight, screenWidth, screenHeight - topHeight, 0x44576C);
        GraphicsUtil.fillRect(graphics, 0, topHeight, screenWidth, screenHeight - topHeight - bottomPadding, 0x44576C);
        if (withBottomBar) {
            drawBottomBar(graphics);
        }
    }

    /**
     * Tiles the bottom strip across the screen and blacks out the padding beneath it.
     */
    public static void drawBottomBar(Graphics graphics) {
        int count = screenWidth / bgTileBottomWidth + 1;
        for (int i = 0; i < count; i++) {
            GraphicsUtil.drawImage(graphics, bgTileBottom, i * bgTileBottomWidth, screenHeight - footerHeight);
        }
        GraphicsUtil.fillRect(graphics, 0, screenHeight - bottomPadding, screenWidth, bottomPadding, 0);
    }

    public static void setScrolling(boolean newScrolling) {
        scrolling = newScrolling;
    }

    /**
     * Tiles the header strip; when requested and a level is current, it writes the level title on
     * the left and its number out of 25 on the right, such as "3/25".
     */
    public static void drawHeader(Graphics graphics, boolean showLevel) {
        if (noRoom) {
            return;
        }
        int count = screenWidth / headerTileWidth + 1;
        for (int i = 0; i < count; i++) {
            GraphicsUtil.drawImage(graphics, headerTile, i * headerTileWidth, 0);
        }
        if (showLevel && LevelInfo.current != -1) {
            font.drawText(graphics, font.prepareText(LevelInfo.titles[LevelInfo.current]), 2, 0, screenWidth, headerTileHeight,
                    8, false);
            font.drawText(graphics, font.prepareText(new StringBuffer().append(LevelInfo.numbers[LevelInfo.current]).append("/").append(25).toString()),
                    0, 0, screenWidth - 2, headerTileHeight, 10, false);
        }
    }

    /**
     * Tiles the counter strip and, when blink is on, writes the value with an 8-frame blink after
     * each change. Text shows at counts 8, 6, 4, 2 and 0, so it flickers four times, then stays.
     */
    public static void drawCounter(Graphics graphics, int value, boolean blink) {
        if (counterY == -1) {
            return;
        }
        int count = screenWidth / counterFrameWidth + 1;
        for (int i = 0; i < count; i++) {
            GraphicsUtil.drawImage(graphics, counterFrame, i * counterFrameWidth, counterY);
        }
        if (blink) {
            if (value != lastCounterValue) {
                lastCounterValue = value;
                counterBlinkFrames = 8;
            }
            // This equals counterY whenever layoutScreen set the counter, since both derive from
            // topMargin.
            int y = topMargin - counterFrameHeight;
            if ((counterBlinkFrames & 1) == 0) {
                font.drawText(graphics, value, 0, y, screenWidth, counterFrameHeight, 12, false);
            }
            if (counterBlinkFrames > 0) {
                counterBlinkFrames--;
            }
        }
    }

    /**
     * Centres the hint icon vertically in the header. alwaysShow draws it even when the layout
     * found no room.
     */
    public static void drawHint(Graphics graphics, boolean alwaysShow) {
        if (!alwaysShow && hintOffsetY == -1) {
            return;
        }
        GraphicsUtil.drawImageCentered(graphics, hintIcon, (topMargin - GraphicsUtil.getImageHeight(hintIcon)) / 2);
    }

    /**
     * Hands out the one shared BoardView each time. Content and image are cleared, and mode 0 and
     * the board frame are restored, so earlier holders see the reset too.
     */
    public static BoardView takeBoardView() {
        boardView.painter = null;
        if (boardView.painter != null) {
            ((Painter) null).invalidate(boardView.x, boardView.y, boardView.width, boardView.height);
        }
        boardView.setContent(null);
        boardView.image = null;
        boardView.imageWidth = GraphicsUtil.getImageWidth(boardView.image);
        boardView.imageHeight = GraphicsUtil.getImageHeight(boardView.image);
        boardView.hasImage = false;
        boardView.setMode(0);
        boardView.setFrame(boardFrame);
        return boardView;
    }

    /**
     * Loads the poster for a 1-based level. The image ids follow the level directly: level 1 uses
     * loadImage(21, 20), and level 5 uses loadImage(25, 24).
     */
    public static void loadPoster(int level) {
        String path = "";
        if (level > 0 && level <= 10) {
            path = "/posters/Classique_";
        } else if (10 < level && level <= 20) {
            path = "/posters/Reverse_";
        } else if (20 < level) {
            path = "/posters/Puzzle_";
        }
        // The path is built but the poster is loaded by resource id.
        if (level >= 0 && level < 10) {
            new StringBuffer().append(path).append("0").toString();
        }
        // Dropping the old poster before loading lets its memory be reclaimed during the new load.
        posterImage = null;
        int index = level - 1;
        posterImage = GraphicsUtil.loadImage(index + 21, index + 20);
        throttledGc(50);
    }

    /**
     * Resets all per-board state and loads the sprites shared by both modes; the caller supplies
     * the card images and calls layoutScreen(true).
     */
    private static void initBoard(int columnCount, int rowCount, short[] faces, int level) {
        leftOverflow = false;
        // The level arrives 0-based and is stored 1-based in levelNumber, so restoreGame passes it
        // to loadPoster unchanged.
        level++;
        loadPoster(level);
        posterWidth = GraphicsUtil.getImageWidth(posterImage);
        posterHeight = GraphicsUtil.getImageHeight(posterImage);
        cardGrid = new Sprite(posterImage, columnCount, rowCount);
        cardStepX = cardGrid.frameWidth;
        cardStepY = cardGrid.frameHeight;
        levelNumber = level;
        timerPanel = new Sprite(57, 71, 46);
        timerAltPanel = new Sprite(57, 72, 46);
        timerStepY = timerPanel.getFrameHeight(1);
        timerBarWidth = timerPanel.getFrameWidth(1);
        timerSegmentStep = timerPanel.getFrameHeight(3);
        timerTopInset = timerPanel.getFrameHeight(0);
        timerBottomInset = timerPanel.getFrameHeight(4);
        // Track height between the caps, such as 165 - 10 - 10 = 145 for 10-pixel caps.
        timerTrackHeight = 165 - timerTopInset - timerBottomInset;
        moveMarker = new Sprite(55, 68, 46);
        moveStepCount = -1;
        cursorCell = -1;
        titleRightSprite = new Sprite(59, 46, 3, 1);
        titleLeftSprite = new Sprite(58, 46, 1, 2);
        effectSprite = new Sprite(61, 46, 1, 8);
        titleImage = GraphicsUtil.loadImage(62, 46);
        titleWidth = GraphicsUtil.getImageWidth(titleImage);
        titleHeight = GraphicsUtil.getImageHeight(titleImage);
        titleSlotWidth = titleLeftSprite.getFrameWidth(0) + titleRightSprite.getFrameWidth(0);
        titleSlotHeight = titleLeftSprite.getFrameHeight(0);
        titleOffsetX = titleRightSprite.getFrameWidth(0);
        effectFrame = -1;
        effectType = -1;
        pendingEffectType = -1;
        flashTimer = -1;
        flashSprite = new Sprite(56, 70, 46);
        columns = columnCount;
        rows = rowCount;
        cellCount = columns * rows;
        cellFaces = faces;
        animStep = -1;
        cellStates = new short[cellCount];
        // Every cell starts face down.
        for (int i = 0; i < cellCount; i++) {
            cellStates[i] = -1;
        }
        // Provisional board size from the poster and frame edges; layoutScreen(true) recomputes it
        // before drawing.
        boardWidth = posterWidth + boardFrame.getFrameWidth(7) + boardFrame.getFrameWidth(6);
        boardHeight = posterHeight + boardFrame.getFrameHeight(4) + boardFrame.getFrameHeight(5);
        pressTimer = -1;
        pausedSeconds = 0;
    }

    /**
     * Starts a classic board: loads face images for the faces present, sets the highlight sheet
     * and flip sprite, lays out, pre-pairs hidden corner cells and starts the clock.
     */
    public static void startClassicGame(int columnCount, int rowCount, short[] faces, int level) {
        initBoard(columnCount, rowCount, faces, level);
        simpleMode = false;
        cardFaceImages = new Image[MAX_CARD_FACES];
        cardFaceImagesAlt = new Image[MAX_CARD_FACES];
        throttledGc(50);
        for (int i = 0; i < cellCount; i++) {
            // Each face is loaded once, however many cells show it; later cells with the same face
            // find both images present.
            if (cardFaceImages[cellFaces[i]] == null || cardFaceImagesAlt[cellFaces[i]] == null) {
                switch (cellFaces[i]) {
                    case 0:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(73, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(93, 48);
                        break;
                    case 1:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(74, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(94, 48);
                        break;
                    case 2:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(75, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(95, 48);
                        break;
                    case 3:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(76, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(96, 48);
                        break;
                    case 4:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(77, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(97, 48);
                        break;
                    case 5:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(78, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(98, 48);
                        break;
                    case 6:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(79, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(99, 48);
                        break;
                    case 7:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(80, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(100, 48);
                        break;
                    case 8:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(81, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(101, 48);
                        break;
                    case 9:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(82, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(102, 48);
                        break;
                    case 10:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(83, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(103, 48);
                        break;
                    case 11:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(84, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(104, 48);
                        break;
                    case 12:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(85, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(105, 48);
                        break;
                    case 13:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(86, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(106, 48);
                        break;
                    case 14:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(87, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(107, 48);
                        break;
                    case 15:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(88, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(108, 48);
                        break;
                    case 16:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(89, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(109, 48);
                        break;
                    case 17:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(90, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(110, 48);
                        break;
                    case 18:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(91, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(111, 48);
                        break;
                    case 19:
                        cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(92, 47);
                        cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(112, 48);
                        break;
                    default:
                        break;
                }
            }
        }
        int shorterSide;
        if (columnCount > rowCount) {
            shorterSide = rowCount;
        } else {
            shorterSide = columnCount;
        }
        // An even shorter side lets the 6x6 highlight block be centred on whole cells, as on 4x4,
        // 6x6 and 8x8 boards.
        if (shorterSide % 2 == 0) {
            cellBorder = 6;
            cardHighlight = new Sprite(65, 46, cellBorder, cellBorder);
        }
        cardBackImage = GraphicsUtil.loadImage(66, 46);
        cardFlipSprite = new Sprite(54, 69, 46);
        // Flip steps 0 and 1 show the back, steps 2 to frameCount + 1 draw flip sprite frames, and
        // the last step shows the end state. A 4-frame sprite gives 6 steps.
        revealAnimFrames = cardFlipSprite.frameCount + 2;
        animDuration = revealAnimFrames;
        // Card size comes from the first cell's face image, so layoutScreen must run after these
        // values are set.
        cardImageWidth = GraphicsUtil.getImageHeight(cardFaceImages[cellFaces[0]]);
        cardImageHeight = GraphicsUtil.getImageWidth(cardFaceImages[cellFaces[0]]);
        faceWidth = GraphicsUtil.getImageHeight(cardFaceImagesAlt[cellFaces[0]]);
        faceHeight = GraphicsUtil.getImageWidth(cardFaceImagesAlt[cellFaces[0]]);
        layoutScreen(true);
        // Cards hidden under the softkey labels get paired up and revealed in advance.
        if (leftOverflow) {
            // If the two corner cells differ, the first cell with the bottom-right face trades
            // faces with the bottom-left cell. On a 4x4 board with cell 15 = F, cell 12 = G and
            // the first F at cell 3, cell 3 becomes G and cell 12 becomes F, keeping each face
            // count.
            if (cellFaces[columns * rows - 1] != cellFaces[columns * (rows - 1)]) {
                int index;
                for (index = 0; cellFaces[index] != cellFaces[columns * rows - 1]; index++) {
                }
                short face = cellFaces[index];
                cellFaces[index] = cellFaces[columns * (rows - 1)];
                cellFaces[columns * (rows - 1)] = face;
            }
            // markCell only refuses while flashTimer is above 0, and it sets it to 0, so all marks
            // made here start in the same flash.
            markCell(columns * rows - 1);
            markCell(columns * (rows - 1));
            // On a 4x4 board the extra pairs are cells 14 and 13, 11 and 8, and 10 and 9, each
            // made equal by the same swap.
            if (rightOverflow) {
                if (cellFaces[columns * rows - 2] != cellFaces[columns * (rows - 1) + 1]) {
                    int index;
                    for (index = 0; cellFaces[index] != cellFaces[columns * rows - 2]; index++) {
                    }
                    short face = cellFaces[index];
                    cellFaces[index] = cellFaces[columns * (rows - 1) + 1];
                    cellFaces[columns * (rows - 1) + 1] = face;
                }
                markCell(columns * rows - 2);
                markCell(columns * (rows - 1) + 1);
                if (cellFaces[columns * (rows - 1) - 1] != cellFaces[columns * (rows - 2)]) {
                    int index;
                    for (index = 0; cellFaces[index] != cellFaces[columns * (rows - 1) - 1]; index++) {
                    }
                    short face = cellFaces[index];
                    cellFaces[index] = cellFaces[columns * (rows - 2)];
                    cellFaces[columns * (rows - 2)] = face;
                }
                markCell(columns * (rows - 1) - 1);
                markCell(columns * (rows - 2));
                if (cellFaces[columns * (rows - 1) - 2] != cellFaces[columns * (rows - 2) + 1]) {
                    int index;
                    for (index = 0; cellFaces[index] != cellFaces[columns * (rows - 1) - 2]; index++) {
                    }
                    short face = cellFaces[index];
                    cellFaces[index] = cellFaces[columns * (rows - 2) + 1];
                    cellFaces[columns * (rows - 2) + 1] = face;
                }
                markCell(columns * (rows - 1) - 2);
                markCell(columns * (rows - 2) + 1);
            }
        }
        // The clock starts after all loading and layout, so load time is not counted against the
        // limit.
        gameStartSeconds = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Starts a simple board: faces are poster slices, cards have no gaps and flips use animFrames
     * steps; no face images are loaded.
     */
    public static void startSimpleGame(int columnCount, int rowCount, short[] faces, int level) {
        initBoard(columnCount, rowCount, faces, level);
        simpleMode = true;
        cardBackImage = GraphicsUtil.loadImage(67, 46);
        revealAnimFrames = animFrames;
        animDuration = revealAnimFrames;
        cardImageWidth = cardGrid.getFrameWidth(0);
        cardImageHeight = cardGrid.getFrameHeight(0);
        gridGapX = 0;
        gridGapY = 0;
        layoutScreen(true);
    }

    /**
     * Frees images and the board arrays. Setting columns to 0 makes flipCard and markCell refuse
     * until a new board starts.
     */
    public static void releaseGame() {
        releaseResources();
        markerImage = null;
        cellFaces = null;
        cellStates = null;
        markedCells = null;
        columns = 0;
        rows = 0;
        ScreenController.setReady(false);
    }

    /**
     * Reloads every image for the kept board and relays the screen. It needs cellFaces, columns
     * and rows intact, so it follows releaseResources, not releaseGame.
     */
    public static void restoreGame() {
        loadPoster(levelNumber);
        cardGrid = new Sprite(posterImage, columns, rows);
        titleRightSprite = new Sprite(59, 46, 3, 1);
        titleLeftSprite = new Sprite(58, 46, 1, 2);
        effectSprite = new Sprite(61, 46, 1, 8);
        titleImage = GraphicsUtil.loadImage(62, 46);
        timerPanel = new Sprite(57, 71, 46);
        timerAltPanel = new Sprite(57, 72, 46);
        moveMarker = new Sprite(55, 68, 46);
        flashSprite = new Sprite(56, 70, 46);
        if (simpleMode) {
            cardBackImage = GraphicsUtil.loadImage(67, 46);
        } else {
            cardFaceImages = new Image[MAX_CARD_FACES];
            cardFaceImagesAlt = new Image[MAX_CARD_FACES];
            for (int i = 0; i < cellCount; i++) {
                // Same loading as in startClassicGame, since releaseResources dropped both face
                // arrays.
                if (cardFaceImages[cellFaces[i]] == null || cardFaceImagesAlt[cellFaces[i]] == null) {
                    switch (cellFaces[i]) {
                        case 0:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(73, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(93, 48);
                            break;
                        case 1:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(74, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(94, 48);
                            break;
                        case 2:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(75, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(95, 48);
                            break;
                        case 3:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(76, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(96, 48);
                            break;
                        case 4:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(77, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(97, 48);
                            break;
                        case 5:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(78, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(98, 48);
                            break;
                        case 6:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(79, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(99, 48);
                            break;
                        case 7:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(80, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(100, 48);
                            break;
                        case 8:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(81, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(101, 48);
                            break;
                        case 9:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(82, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(102, 48);
                            break;
                        case 10:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(83, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(103, 48);
                            break;
                        case 11:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(84, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(104, 48);
                            break;
                        case 12:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(85, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(105, 48);
                            break;
                        case 13:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(86, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(106, 48);
                            break;
                        case 14:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(87, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(107, 48);
                            break;
                        case 15:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(88, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(108, 48);
                            break;
                        case 16:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(89, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(109, 48);
                            break;
                        case 17:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(90, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(110, 48);
                            break;
                        case 18:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(91, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(111, 48);
                            break;
                        case 19:
                            cardFaceImages[cellFaces[i]] = GraphicsUtil.loadImage(92, 47);
                            cardFaceImagesAlt[cellFaces[i]] = GraphicsUtil.loadImage(112, 48);
                            break;
                        default:
                            break;
                    }
                }
            }
            int shorterSide;
            if (columns > rows) {
                shorterSide = rows;
            } else {
                shorterSide = columns;
            }
            if (shorterSide % 2 == 0) {
                cellBorder = 6;
                cardHighlight = new Sprite(65, 46, cellBorder, cellBorder);
            }
            cardBackImage = GraphicsUtil.loadImage(66, 46);
            cardFlipSprite = new Sprite(54, 69, 46);
        }
        if (gameStartSeconds != 9999) {
            // Adds the time since releaseResources. Released at 1000 and restored at 1030,
            // pausedSeconds grows by 30.
            pausedSeconds += (int) (System.currentTimeMillis() / 1000) - pauseStartSeconds;
        }
        layoutScreen(true);
        ScreenController.setReady(false);
        ScreenController.show(1, -1, false);
    }

    /**
     * Records the pause start, then releases sprites and drops image references; board state is
     * kept so restoreGame can rebuild.
     */
    public static void releaseResources() {
        pauseStartSeconds = (int) (System.currentTimeMillis() / 1000);
        ScreenController.setReady(false);
        if (timerPanel != null) {
            timerPanel.release();
            timerPanel = null;
        }
        if (timerAltPanel != null) {
            timerAltPanel.release();
            timerAltPanel = null;
        }
        if (cardHighlight != null) {
            cardHighlight.release();
            cardHighlight = null;
        }
        cardBackImage = null;
        if (cardFlipSprite != null) {
            cardFlipSprite.release();
            cardFlipSprite = null;
        }
        if (flashSprite != null) {
            flashSprite.release();
            flashSprite = null;
        }
        if (moveMarker != null) {
            moveMarker.release();
            moveMarker = null;
        }
        if (cardGrid != null) {
            cardGrid.release();
            cardGrid = null;
        }
        titleRightSprite = null;
        titleLeftSprite = null;
        effectSprite = null;
        titleImage = null;
        posterImage = null;
        if (cardFaceImages != null) {
            for (int i = 0; i < MAX_CARD_FACES; i++) {
                cardFaceImages[i] = null;
            }
            cardFaceImages = null;
        }
        if (cardFaceImagesAlt != null) {
            for (int i = 0; i < MAX_CARD_FACES; i++) {
                cardFaceImagesAlt[i] = null;
            }
            cardFaceImagesAlt = null;
        }
    }

    /**
     * Recomputes timerPercent and sets the softkey for the current overlay. Key -7 ends a running
     * banner or press overlay early.
     */
    public static void updateTimer(int key) {
        if (gameStartSeconds == 9999) {
            timerPercent = 100;
        } else {
            int elapsed = (int) (System.currentTimeMillis() / 1000) - gameStartSeconds - pausedSeconds;
            // Remaining share of the limit: a limit of 150 with 30 seconds elapsed gives 120 * 100
            // / 150 = 80. Result is clamped to 0..100.
            timerPercent = (timeLimitSeconds - elapsed) * 100 / timeLimitSeconds;
            if (timerPercent > 100) {
                timerPercent = 100;
            }
            if (timerPercent < 0) {
                timerPercent = 0;
            }
        }
        if (effectFrame >= 0 && (pendingEffectType == 0 || pendingEffectType == 1 || pendingEffectType == 8)) {
            GraphicsUtil.showSoftkey(2, 1);
            // Setting effectFrame to 0 makes the next drawCards call the banner's last drawn step.
            if (key == -7) {
                effectFrame = 0;
                return;
            }
        } else if (pressTimer > 0) {
            GraphicsUtil.showSoftkey(2, 1);
            if (key == -7) {
                pressTimer = -1;
                return;
            }
        } else {
            GraphicsUtil.showSoftkey(2, 0);
        }
    }

    /**
     * Draws the board and advances every animation by one frame. The steps run in order: matched
     * poster slices, backs, faces, flash overlay, flip overlay, markers, cursor, glide, press
     * overlay, then effects. Later steps paint over earlier ones.
     */
    public static void drawCards(Graphics graphics) {
        // Offsets of the central cellBorder x cellBorder block that draws cardHighlight frames
        // instead of cardBackImage. Cells outside the block, every cell in simple mode, and every
        // cell when cellBorder is 0 use cardBackImage. For a 4x4 board with cellBorder 6, both
        // offsets are -1 and highlightFrame starts at 6. Each row then adds 2 after its last
        // cell, so the rows use frames 7-10, 13-16, 19-22 and 25-28: the middle of a 6x6 sheet.
        int columnOffset = (columns - cellBorder) / 2;
        int rowOffset = (rows - cellBorder) / 2;
        int cellWidth = gridGapX + cardImageWidth;
        int cellHeight = gridGapY + cardImageHeight;
        int highlightFrame = -1;
        if (columnOffset < 0 || rowOffset < 0) {
            // For a 4x4 board this gives 6, the frame before the block's first row.
            highlightFrame = cellBorder * -rowOffset;
        }
        // Matched cells in classic mode show their slice of the poster, since frame i of cardGrid
        // is the slice at cell i.
        if (!simpleMode) {
            for (int i = 0; i < cellCount; i++) {
                if (cellStates[i] == 0) {
                    int c = i % columns;
                    int r = i / columns;
                    cardGrid.drawFrame(graphics, i, cardOriginX + c * cardStepX, cardOriginY + r * cardStepY);
                }
            }
        }
        for (int i = 0; i < cellCount; i++) {
            int c = i % columns;
            int r = i / columns;
            if ((columnOffset < 0 || rowOffset < 0) && c == 0) {
                highlightFrame -= columnOffset + 1;
            }
            boolean cellOutside = false;
            // On an 8x8 board both offsets are 1, so rows and columns 0 and 7 draw card backs, and
            // the inner 36 cells use frames 0 to 35 in reading order.
            if (columnOffset > 0 && (c < columnOffset || c >= cellBorder + columnOffset)) {
                cellOutside = true;
            }
            if (rowOffset > 0 && (r < rowOffset || r >= cellBorder + rowOffset)) {
                cellOutside = true;
            }
            if (simpleMode) {
                cellOutside = true;
            }
            if (!cellOutside) {
                highlightFrame++;
            }
            // Back is drawn for face-down cells, for turning-down cells at the final step, for
            // turning-up cells at steps 0 and 1, and for state 5 from flash frame 7 onward.
            if (cellStates[i] == -1 || (cellStates[i] == 2 && animStep >= revealAnimFrames - 1)
                    || (cellStates[i] == 3 && animStep <= 1) || (cellStates[i] == 5 && flashTimer >= CARD_REVEAL_FLASH_FRAMES / 2)) {
                if (cellOutside) {
                    if (simpleMode) {
                        // Simple mode gives each back a black box with a grey outline before the
                        // back image.
                        GraphicsUtil.fillRect(graphics, gridX + c * cellWidth, gridY + r * cellHeight, cardImageWidth,
                                cardImageHeight, 0);
                        GraphicsUtil.drawRect(graphics, gridX + c * cellWidth, gridY + r * cellHeight, cardImageWidth,
                                cardImageHeight, 0x969696);
                    }
                    GraphicsUtil.drawImageAnchored(graphics, cardBackImage, gridX + cardImageWidth / 2 - 1
                            + c * cellWidth, gridY + cardImageHeight / 2 - 1 + r * cellHeight,
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                } else {
                    cardHighlight.drawFrameAnchored(graphics, highlightFrame, gridX + cardImageWidth / 2 - 1 + c * cellWidth, gridY + cardImageHeight / 2 - 1
                            + r * cellHeight, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
            if ((columnOffset < 0 || rowOffset < 0) && c == columns - 1) {
                highlightFrame -= columnOffset - 1;
            }
        }
        for (int i = 0; i < cellCount; i++) {
            // Face is drawn for face-up cells and their flip steps, for state 4 through flash
            // frame 7, and for matched cells in simple mode. State 6 shows 4 of every 8 frames,
            // and state 7 shows every frame.
            if (cellStates[i] == 1 || (cellStates[i] == 3 && animStep > 1) || (cellStates[i] == 2 && animStep < revealAnimFrames - 1)
                    || (cellStates[i] == 4 && flashTimer <= CARD_REVEAL_FLASH_FRAMES / 2) || (cellStates[i] == 0 && simpleMode)
                    || (cellStates[i] == 6 && (GameEngine.frameCounter & 0x7) > 3) || cellStates[i] == 7) {
                int c = i % columns;
                int r = i / columns;
                if (simpleMode) {
                    cardGrid.drawFrame(graphics, cellFaces[i], gridX + c * cellWidth, gridY + r * cellHeight);
                    GraphicsUtil.drawRect(graphics, gridX + c * cellWidth, gridY + r * cellHeight, cardImageWidth, cardImageHeight, 0x969696);
                } else {
                    GraphicsUtil.drawImage(graphics, cardFaceImages[cellFaces[i]], gridX + c * cellWidth, gridY + r * cellHeight);
                }
            }
        }
        if (flashTimer >= 0) {
            if (simpleMode) {
                // Simple mode has no flash sprite, so the flash ends in the same call.
                flashTimer = CARD_REVEAL_FLASH_FRAMES;
            } else {
                for (int i = 0; i < cellCount; i++) {
                    if (cellStates[i] == 4 || cellStates[i] == 5) {
                        int c = i % columns;
                        int r = i / columns;
                        // Flash frame scales the timer to the sprite. A 5-frame sprite at
                        // flashTimer 9 gives 9 * 5 / 15 = 3; state 5 plays backward, giving 5 - 3
                        // - 1 = 1.
                        int frame = flashTimer * flashSprite.frameCount / CARD_REVEAL_FLASH_FRAMES;
                        if (cellStates[i] == 5) {
                            frame = flashSprite.frameCount - frame - 1;
                        }
                        flashSprite.drawFrame(graphics, flashSprite.getSequenceFrame(frame), gridX + c * cellWidth, gridY + r * cellHeight);
                    }
                }
                flashTimer++;
            }
        }
        // At the end of a flash, state 4 settles to matched and state 5 to face down.
        if (flashTimer == CARD_REVEAL_FLASH_FRAMES) {
            flashTimer = -1;
            for (int i = 0; i < cellCount; i++) {
                if (cellStates[i] == 4) {
                    cellStates[i] = 0;
                } else if (cellStates[i] == 5) {
                    cellStates[i] = -1;
                }
            }
        }
        if (animStep >= 0) {
            if ((animStep > 1 && animStep < revealAnimFrames - 1) || simpleMode) {
                for (int i = 0; i < cellCount; i++) {
                    if (cellStates[i] == 3 || cellStates[i] == 2) {
                        int c = i % columns;
                        int r = i / columns;
                        if (simpleMode) {
                            // Simple flips wipe the back across the face. A 40-pixel card with 5
                            // steps at step 2 gives clipX 16, so a card turning up keeps its back
                            // over x 16 to 39. A card turning down uses 24, keeping it over x 24
                            // to 39.
                            int clipX = cardImageWidth * animStep / revealAnimFrames;
                            if (cellStates[i] == 2) {
                                clipX = cardImageWidth - clipX;
                            }
                            cardGrid.drawFrame(graphics, cellFaces[i], gridX + c * cellWidth, gridY + r * cellHeight);
                            GraphicsUtil.saveClip(graphics);
                            GraphicsUtil.clipRect(graphics, gridX + clipX + c * cellWidth, gridY + r * cellHeight, cardImageWidth - clipX,
                                    cardImageHeight);
                            GraphicsUtil.fillRect(graphics, gridX + c * cellWidth, gridY + r * cellHeight, cardImageWidth, cardImageHeight, 0);
                            GraphicsUtil.drawImageAnchored(graphics, cardBackImage, gridX + cardImageWidth / 2
                                    + c * cellWidth,
                                    gridY + cardImageHeight / 2 + r * cellHeight, Graphics.HCENTER | Graphics.VCENTER, 0);
                            GraphicsUtil.restoreClip(graphics);
                            GraphicsUtil.drawRect(graphics, gridX + c * cellWidth, gridY + r * cellHeight, cardImageWidth, cardImageHeight, 0x969696);
                        } else {
                            // Classic flips map steps to sprite frames. With 6 steps, turning up
                            // shows frames 1, 2, 3 at steps 2, 3, 4, and turning down shows 2, 1,
                            // 0.
                            int frame = animStep - 1;
                            if (cellStates[i] == 2) {
                                frame = revealAnimFrames - 3 - frame;
                            }
                            cardFlipSprite.drawFrame(graphics, cardFlipSprite.getSequenceFrame(frame), gridX + c * cellWidth, gridY + r * cellHeight);
                        }
                    }
                }
            }
            animStep++;
        }
        // At the end of a flip, turning-up cells become face up and turning-down cells become face
        // down.
        if (animStep == animDuration) {
            animStep = -1;
            for (int i = 0; i < cellCount; i++) {
                if (cellStates[i] == 3) {
                    cellStates[i] = 1;
                } else if (cellStates[i] == 2) {
                    cellStates[i] = -1;
                }
            }
        }
        if (markedCells != null) {
            int markWidth = gridGapX + cardImageWidth;
            int markHeight = gridGapY + cardImageHeight;
            for (int i = 0; i < markedCells.length; i++) {
                if (markedCells[i] != -1) {
                    int c = markedCells[i] % columns;
                    int r = markedCells[i] / columns;
                    // Without a marker image, a two-pixel outline in markerColor is drawn around
                    // each marked card.
                    if (markerImage == null) {
                        GraphicsUtil.drawRect(graphics, gridX + c * markWidth, gridY + r * markHeight, cardImageWidth, cardImageHeight, markerColor);
                        GraphicsUtil.drawRect(graphics, gridX + c * markWidth - 1, gridY + r * markHeight - 1, cardImageWidth + 2, cardImageHeight + 2,
                                markerColor);
                    } else {
                        GraphicsUtil.drawImageAnchored(graphics, markerImage, gridX + cardImageWidth / 2 + c * markWidth, gridY + cardImageHeight / 2
                                + r * markHeight, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
            }
        }
        // The cursor is hidden during a flip, a glide, and a flash after its first frame.
        if (cursorCell != -1 && animStep < 0 && moveStepCount == -1 && flashTimer <= 0) {
            int c = cursorCell % columns;
            int r = cursorCell / columns;
            GraphicsUtil.drawImage(graphics, cursorImage, gridX + (cardImageWidth - cursorWidth) / 2 + c
                    * cellWidth, gridY + (cardImageHeight - cursorHeight) / 2 + r * cellHeight);
        }
        if (moveStepCount >= 0) {
            moveStepCount++;
            // The glide covers its distance in three calls, with the remainder on the last. For 50
            // pixels the steps are 16, 16 and 16 + (50 - 48) = 18.
            int steps = moveDistance / 3;
            if (steps * (moveStepCount + 1) > moveDistance) {
                steps += moveDistance - steps * moveStepCount;
            }
            for (int i = 0; i < steps; i++) {
                // Bresenham stepping: each pixel moves along the major axis, and the minor axis
                // moves when the error reaches the major length.
                if (moveDx > moveDy) {
                    moveX += moveStepX;
                    moveError += moveDy;
                    if (moveError >= moveDx) {
                        moveError -= moveDx;
                        moveY += moveStepY;
                    }
                } else {
                    moveY += moveStepY;
                    moveError += moveDx;
                    if (moveError >= moveDy) {
                        moveError -= moveDy;
                        moveX += moveStepX;
                    }
                }
            }
            int frame = moveStepCount * moveMarker.frameCount / 3;
            moveMarker.drawFrame(graphics, moveMarker.getSequenceFrame(frame), moveX, moveY);
        }
        // After the third step the cursor lands on its target cell.
        if (moveStepCount == 3) {
            moveStepCount = -1;
            cursorCell = cursorTargetCell;
        }
        if (pressTimer >= 0) {
            if (pressMode == 1) {
                int offsetX = (boardWidth - faceWidth) / 2;
                int offsetY = (boardHeight - faceHeight) / 2;
                GraphicsUtil.drawImage(graphics, cardFaceImagesAlt[pressCard], boardX + offsetX, boardY + offsetY);
            } else {
                // Two columns of face copies with three equal gaps. A 200-pixel board with
                // 60-pixel faces gives (200 - 120) / 3 = 26.
                int gapX = (boardWidth - (faceWidth << 1)) / 3;
                int gapY;
                if (pressMode == 2) {
                    gapY = (boardHeight - faceHeight) / 2;
                } else {
                    gapY = (boardHeight - (faceHeight << 1)) / 3;
                    GraphicsUtil.drawImage(graphics, cardFaceImagesAlt[pressCard], boardX + (gapX << 1) + faceHeight, boardY + (gapY << 1) + faceWidth);
                    GraphicsUtil.drawImage(graphics, cardFaceImagesAlt[pressCard], boardX + gapX, boardY + (gapY << 1) + faceWidth);
                }
                GraphicsUtil.drawImage(graphics, cardFaceImagesAlt[pressCard], boardX + (gapX << 1) + faceHeight, boardY + gapY);
                GraphicsUtil.drawImage(graphics, cardFaceImagesAlt[pressCard], boardX + gapX, boardY + gapY);
            }
            pressTimer++;
        }
        // The overlay lasts 20 frames, 0 through 19.
        if (pressTimer == 20) {
            pressTimer = -1;
        }
        if (highlightTimer >= 0) {
            highlightTimer++;
        }
        // After 20 frames, highlighted cells stop blinking and return to face up.
        if (highlightTimer == HIGHLIGHT_FLASH_FRAMES) {
            for (int i = 0; i < cellCount; i++) {
                if (cellStates[i] == 6) {
                    cellStates[i] = 1;
                }
            }
            highlightTimer = -1;
        }
        if (effectFrame >= 0) {
            effectFrame--;
            if (pendingEffectType == 1 || pendingEffectType == 0) {
                // Banner timeline for types 0 and 1. With effectLength 31, phaseLength is 5. The
                // upper strip slides in over step 0..4, shakes +1, -1, +1 at 5..7, holds,
                // and slides out right from 24. The lower strip waits off the right edge, slides
                // in over 5..9, shakes at 10..12, and leaves left from 24.
                int step = effectLength - effectFrame;
                // With effectLength 31, swingPhase is 5, shakePhase is 11 and exitPhase is 25.
                int swingPhase = (effectLength - 14) / 3;
                int shakePhase = 2 * (effectLength - 14) / 3;
                int exitPhase = 2 * (effectLength - 14) / 3 + 14;
                int phaseLength = (effectLength - 14) / 3;
                int upperX;
                if (step >= 0 && step < swingPhase) {
                    upperX = step * (screenWidth / 2 + titleSlotWidth) / phaseLength - 3 * titleSlotWidth / 2;
                } else if (exitPhase <= step && step < effectLength + 3) {
                    upperX = (step - exitPhase) * (screenWidth / 2 + titleSlotWidth) / phaseLength + (screenWidth - titleSlotWidth) / 2;
                } else {
                    int shake = 0;
                    if (step == swingPhase) {
                        shake = 1;
                    } else if (step == swingPhase + 1) {
                        shake = -1;
                    } else if (step == swingPhase + 2) {
                        shake = 1;
                    }
                    upperX = (screenWidth - titleSlotWidth) / 2 + shake;
                }
                int lowerX;
                if (step >= 0 && step < swingPhase) {
                    lowerX = screenWidth;
                } else if (swingPhase <= step && step < shakePhase) {
                    lowerX = screenWidth - (step - swingPhase) * (screenWidth + titleSlotWidth) / 2 / phaseLength;
                } else if (exitPhase <= step && step < effectLength + 3) {
                    lowerX = (screenWidth - titleSlotWidth) / 2 - (step - exitPhase) * (screenWidth + titleSlotWidth) / 2 / phaseLength;
                } else {
                    int shake = 0;
                    if (step == shakePhase) {
                        shake = 1;
                    } else if (step == shakePhase + 1) {
                        shake = -1;
                    } else if (step == shakePhase + 2) {
                        shake = 1;
                    }
                    lowerX = (screenWidth - titleSlotWidth) / 2 - shake;
                }
                int barStartX;
                // The lower black bar starts growing in from the right after the swing phase,
                // three times faster than the length; with width 240 and length 31, at step 10 it
                // starts at 240 - 5 * 720 / 31 = 125.
                if (step > swingPhase) {
                    if ((step - swingPhase) * screenWidth * 3 / effectLength < screenWidth) {
                        barStartX = screenWidth - (step - swingPhase) * screenWidth * 3 / effectLength;
                    } else {
                        barStartX = 0;
                    }
                } else {
                    barStartX = screenWidth;
                }
                // The upper bar grows from the left by step * 3 * width / length. At step 10 with
                // width 240 that is 232.
                GraphicsUtil.fillRect(graphics, 0, screenHeight / 2 - titleSlotHeight,
                        step * screenWidth * 3 / effectLength, titleSlotHeight, 0);
                GraphicsUtil.fillRect(graphics, barStartX, screenHeight / 2 + titleSlotHeight, screenWidth, titleSlotHeight, 0);
                // Types 1 and 0 share the left pieces and differ only in the right piece frames on
                // both strips.
                if (pendingEffectType == 1) {
                    titleLeftSprite.drawFrame(graphics, 1, upperX, screenHeight / 2 - titleSlotHeight);
                    titleRightSprite.drawFrame(graphics, 2, upperX + titleSlotWidth - titleOffsetX, screenHeight / 2
                            - titleSlotHeight);
                    titleLeftSprite.drawFrame(graphics, 0, lowerX, screenHeight / 2 + titleSlotHeight);
                    titleRightSprite.drawFrame(graphics, 1, lowerX + titleSlotWidth - titleOffsetX, screenHeight / 2
                            + titleSlotHeight);
                } else if (pendingEffectType == 0) {
                    titleLeftSprite.drawFrame(graphics, 1, upperX, screenHeight / 2 - titleSlotHeight);
                    titleRightSprite.drawFrame(graphics, 1, upperX + titleSlotWidth - titleOffsetX, screenHeight / 2
                            - titleSlotHeight);
                    titleLeftSprite.drawFrame(graphics, 0, lowerX, screenHeight / 2 + titleSlotHeight);
                    titleRightSprite.drawFrame(graphics, 0, lowerX + titleSlotWidth - titleOffsetX, screenHeight / 2
                            + titleSlotHeight);
                }
            } else if (pendingEffectType == 8) {
                // Type 8 slides one title image. With length 28, it enters over steps 0 to 6,
                // shakes at 7 to 9, holds, and exits from step 21.
                int step = effectLength - effectFrame;
                int imageX;
                if (step >= 0 && step < (effectLength - 14) / 2) {
                    imageX = step * (screenWidth / 2 + titleWidth) / ((effectLength - 14) / 2) - 3 * titleWidth / 2;
                } else if ((effectLength + 14) / 2 <= step && step < effectLength + 3) {
                    imageX = (step - (effectLength + 14) / 2) * (screenWidth / 2 + titleWidth) / ((effectLength - 14) / 2)
                            + (screenWidth - titleWidth) / 2;
                } else {
                    int shake = 0;
                    if (step == (effectLength - 14) / 2) {
                        shake = 1;
                    } else if (step == (effectLength - 14) / 2 + 1) {
                        shake = -1;
                    } else if (step == (effectLength - 14) / 2 + 2) {
                        shake = 1;
                    }
                    imageX = (screenWidth - titleWidth) / 2 + shake;
                }
                GraphicsUtil.fillRect(graphics, 0, (screenHeight - titleHeight) / 2, (step * screenWidth << 1) / effectLength,
                        titleHeight, 0);
                GraphicsUtil.drawImage(graphics, titleImage, imageX, (screenHeight - titleHeight) / 2);
            }
            // The floating sprite is drawn steadily while effectFrame is above 21 (for length 28),
            // then blinks 4 of every 8 frames. It rises one pixel per drawn frame.
            if (effectType != -1
                    && (effectFrame > effectLength / 4 + effectLength / 2 || (GameEngine.frameCounter & 0x7) > 3)) {
                effectSprite.drawFrame(graphics, 0, effectX, effectY);
                effectSprite.drawFrame(graphics, 1, effectX + 2 * effectSpriteWidth, effectY);
                if (effectType == 2) {
                    effectSprite.drawFrame(graphics, 2, effectX + effectSpriteWidth, effectY);
                } else if (effectType == 3) {
                    effectSprite.drawFrame(graphics, 3, effectX + effectSpriteWidth, effectY);
                } else if (effectType == 4) {
                    effectSprite.drawFrame(graphics, 4, effectX + effectSpriteWidth, effectY);
                } else if (effectType == 5) {
                    effectSprite.drawFrame(graphics, 5, effectX + effectSpriteWidth, effectY);
                } else if (effectType == 6) {
                    effectSprite.drawFrame(graphics, 6, effectX + effectSpriteWidth, effectY);
                } else if (effectType == 7) {
                    effectSprite.drawFrame(graphics, 7, effectX + effectSpriteWidth, effectY);
                }
                effectY--;
            }
        }
        // When the countdown reaches 0, both effect kinds are cleared.
        if (effectFrame == 0) {
            effectFrame = -1;
            effectType = -1;
            pendingEffectType = -1;
        }
    }

    /**
     * Starts a cursor glide from the current cell to cell. It is ignored mid-flip past step 0,
     * mid-glide, or when already there. A missing cursor starts from cell 0.
     */
    public static void selectCell(int cell) {
        if (-1 > cell || cell >= cellCount) {
            return;
        }
        if (animStep > 0) {
            return;
        }
        // A target of -1 is accepted when a cursor exists. -1 % columns is -1 and row 0, so the
        // glide heads one cell left of cell 0, then the cursor disappears.
        if (cursorCell == -1 && cell == -1) {
            return;
        }
        if (cursorCell == -1) {
            cursorCell = 0;
        }
        if (cursorCell == cell) {
            return;
        }
        if (moveStepCount != -1) {
            return;
        }
        cursorTargetCell = cell;
        moveStepCount = 0;
        int cellWidth = gridGapX + cardImageWidth;
        int cellHeight = gridGapY + cardImageHeight;
        int col = cursorCell % columns;
        int row = cursorCell / columns;
        int fromX = gridX + (cardImageWidth - cursorWidth) / 2 + col * cellWidth;
        int fromY = gridY + (cardImageHeight - cursorHeight) / 2 + row * cellHeight;
        col = cursorTargetCell % columns;
        row = cursorTargetCell / columns;
        int toX = gridX + (cardImageWidth - cursorWidth) / 2 + col * cellWidth;
        int toY = gridY + (cardImageHeight - cursorHeight) / 2 + row * cellHeight;
        moveX = fromX;
        moveY = fromY;
        moveDx = toX - moveX;
        moveDy = toY - moveY;
        // Deltas become a sign and a magnitude. From (10, 10) to (70, 30): dx 60, dy 20, error 30,
        // and y steps on about every third x step.
        moveStepX = moveDx > 0 ? 1 : -1;
        moveStepY = moveDy > 0 ? 1 : -1;
        moveDx = Math.abs(moveDx);
        moveDy = Math.abs(moveDy);
        if (moveDx > moveDy) {
            moveError = moveDx / 2;
            moveDistance = moveDx;
        } else {
            moveError = moveDy / 2;
            moveDistance = moveDy;
        }
    }

    /**
     * Starts a flip and returns true only for a face-down or face-up cell in range, with columns
     * set and no flip past step 0.
     */
    public static boolean flipCard(int cell) {
        if (animStep > 0) {
            return false;
        }
        if (columns == 0) {
            return false;
        }
        if (cell < 0 || cell >= cellCount) {
            return false;
        }
        if (cellStates[cell] == -1) {
            cellStates[cell] = 3;
        } else if (cellStates[cell] == 1) {
            cellStates[cell] = 2;
        } else {
            return false;
        }
        // Flips share one counter, so cards flipped before the next drawCards call animate
        // together.
        animStep = 0;
        return true;
    }

    /**
     * Returns the cell at a screen point, or -1 when the point is in a gap or outside the grid.
     */
    public static int findCellAt(int x, int y) {
        int cellX = -1;
        int cellY = -1;
        int cellWidth = gridGapX + cardImageWidth;
        int cellHeight = gridGapY + cardImageHeight;
        for (int i = 0; i < columns && cellX == -1; i++) {
            // Each cell spans its card width inclusive of both edges. With gridX 20, cellWidth 48
            // and gap 8, x 60 is cell 0 and x 62 falls in the gap.
            if (gridX + i * cellWidth <= x && x <= gridX - gridGapX + (i + 1) * cellWidth) {
                cellX = i;
            }
        }
        for (int i = 0; i < rows && cellY == -1; i++) {
            if (gridY + i * cellHeight <= y && y <= gridY - gridGapY + (i + 1) * cellHeight) {
                cellY = i;
            }
        }
        if (cellX != -1 && cellY != -1) {
            return cellY * columns + cellX;
        }
        return -1;
    }

    /**
     * Starts a flash on a cell. A matched cell flashes back to face down, and any other flashes
     * toward matched. It is refused once a running flash has passed frame 0.
     */
    public static void markCell(int cell) {
        if (flashTimer > 0) {
            return;
        }
        if (cell < 0 || cell >= cellCount) {
            return;
        }
        if (columns == 0) {
            return;
        }
        if (cellStates[cell] == 0) {
            cellStates[cell] = 5;
        } else {
            cellStates[cell] = 4;
        }
        flashTimer = 0;
    }

    /**
     * True while any flip, flash, press overlay or highlight counter is running.
     */
    public static boolean isAnimating() {
        if (animStep < 0 && flashTimer < 0 && pressTimer < 0 && highlightTimer < 0) {
            return false;
        }
        return true;
    }

    /**
     * Starts the face overlay for a face index. It is ignored once a running overlay has passed
     * frame 0, and in simple mode, which has no overlay images.
     */
    public static void startPressEffect(int card, byte mode) {
        if (pressTimer > 0) {
            return;
        }
        if (simpleMode) {
            return;
        }
        pressTimer = 0;
        pressCard = card;
        pressMode = mode;
    }

    /**
     * Only face-up cells with the face start blinking. The 20-frame timer restarts even if none
     * match.
     */
    public static void highlightMatches(int face) {
        for (int i = 0; i < cellCount; i++) {
            if (cellStates[i] == 1 && cellFaces[i] == face) {
                cellStates[i] = 6;
            }
        }
        highlightTimer = 0;
    }

    /**
     * An image given here replaces the outline; pass null to get outlines in markerColor.
     */
    public static void setMarkers(Image image, int[] cells) {
        markerImage = image;
        markedCells = cells;
    }

    /**
     * The color takes effect only while markerImage is null, since drawCards prefers an image.
     */
    public static void setMarkerColor(int color, int[] cells) {
        markerColor = color;
        markedCells = cells;
    }

    /**
     * Banner types 0, 1 and 8 set only the length. Other types place the floating sprite three
     * sprite widths left of the panel, at the level of the timer fill.
     */
    public static void startEffect(int type) {
        if (type == 0 || type == 1 || type == 8) {
            pendingEffectType = type;
            if (type == 0) {
                effectLength = 31;
            }
            if (type == 1) {
                effectLength = 31;
            }
            if (type == 8) {
                effectLength = 28;
            }
        } else {
            // Track 140 at 50 percent gives filled 70 and empty 70, so the sprite starts 70 pixels
            // below the panel top.
            int filled = timerPercent * timerTrackHeight / 100;
            int empty = timerTrackHeight - filled;
            effectSpriteWidth = effectSprite.getFrameWidth(0);
            effectType = type;
            effectX = panelX - 3 * effectSpriteWidth;
            effectY = panelY + empty;
            effectLength = 28;
        }
        effectFrame = effectLength;
    }

    /**
     * Draws the timer column: fill pieces from the current level down, empty pieces above it, a
     * level marker, and the end caps outside the clip.
     */
    public static void drawTimer(Graphics graphics) {
        // Track 140 at 25 percent gives filled 35 and empty 105.
        int filled = timerPercent * timerTrackHeight / 100;
        int empty = timerTrackHeight - filled;
        if (timerPercent < 20) {
            blinkFlag = !blinkFlag;
        } else {
            blinkFlag = false;
        }
        Sprite sprite;
        if (blinkFlag) {
            sprite = timerAltPanel;
        } else {
            sprite = timerPanel;
        }
        GraphicsUtil.saveClip(graphics);
        GraphicsUtil.clipRect(graphics, panelX, panelY + timerTopInset, timerBarWidth, timerTrackHeight);
        // One extra piece covers a partial last segment; the clip trims the overflow.
        int count = filled / timerSegmentStep + 1;
        for (int i = 0; i < count; i++) {
            sprite.drawFrame(graphics, 3, panelX, panelY + empty + timerTopInset + timerSegmentStep * i);
        }
        count = empty / timerStepY + 2;
        for (int i = 1; i < count; i++) {
            sprite.drawFrame(graphics, 1, panelX, panelY + empty + timerTopInset - timerStepY * i);
        }
        // A full or pinned timer shows a plain fill piece at the level instead of the marker
        // frame.
        if (gameStartSeconds == 9999 || timerPercent > 99) {
            sprite.drawFrame(graphics, 3, panelX, panelY + empty + timerTopInset);
        } else {
            sprite.drawFrame(graphics, 2, panelX, panelY + empty + timerTopInset);
        }
        GraphicsUtil.restoreClip(graphics);
        sprite.drawFrame(graphics, 0, panelX, panelY);
        sprite.drawFrame(graphics, 4, panelX, panelY + 165 - timerBottomInset);
    }

    /**
     * Seconds left against the limit, not clamped: it goes negative after the limit passes.
     */
    public static int remainingSeconds() {
        int elapsed = (int) (System.currentTimeMillis() / 1000) - gameStartSeconds - pausedSeconds;
        return timeLimitSeconds - elapsed;
    }

    /**
     * updateTimer divides by this value, so it must be nonzero before updateTimer runs unless
     * gameStartSeconds is 9999.
     */
    public static void setTimeLimit(int seconds) {
        timeLimitSeconds = seconds;
    }

    /**
     * Moving the start forward gives back time: adding 10 raises remainingSeconds by 10.
     */
    public static void addElapsedTime(int seconds) {
        gameStartSeconds += seconds;
    }

    /**
     * Checks memory on one call in 15 and runs the collector only when free memory is at most half
     * the total. With 2,000,000 bytes total and 900,000 free, it collects.
     */
    private static void throttledGc(int unused) {
        if (gcCountdown > 0) {
            gcCountdown--;
            return;
        }
        gcCountdown = 14;
        long totalMemory = Runtime.getRuntime().totalMemory();
        if (Runtime.getRuntime().freeMemory() > totalMemory * 50L / 100L) {
            return;
        }
        System.gc();
    }
}
