/*
 * Holds one tile-matching board as static state and paints it around a header, hint strip, footer
 * and a vertical time meter. initialize loads the shared images once. startClassic or startReverse
 * then builds a board from an id array, and layoutBoard places everything from the screen size.
 * paintBoard draws the tiles and also advances the flip, mismatch, match, highlight and effect
 * timers, so animations move only through its calls. selectTile, flipTile, markTile,
 * highlightMatches and showScore change tile states or start those timers. freeImages and
 * restoreBoard drop and reload images while tile ids, states, level and paused time are kept.
 */
package com.BrineRen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// PuzzleBoard — board state, layout and painting for the memory puzzle
// (classic and reverse modes), plus the header, hint strip, footer and time meter.
public final class PuzzleBoard {

    public static final int[][] difficultyRules = {
        {4, 4, 150, 15,  50, 100, 300, 200},
        {6, 6, 240, 30, 100, 100, 350, 250},
        {8, 8, 600, 75, 250, 100, 400, 300}};

    public static final int[][] tileLayouts = {
        {4, 4, 150, 15, 30, 100, 200, 0, 1},
        {6, 6, 210, 15, 80, 100, 200, 0, 2},
        {8, 8, 300, 15, 130, 100, 200, 0, 3}};

    public static final int[][] thumbLayouts = {
        {4, 4, 180, 15, 40, 100, 150, 250},
        {6, 6, 300, 15, 110, 100, 250, 500}};

    /**
     * Set at the end of initialize, so later calls return at once and the shared images load only
     * once.
     */
    public static boolean initialized = false;
    public static int areaWidth;
    public static int areaHeight;
    public static MenuScreen menu;
    public static boolean bottomRowPinned;
    public static boolean rightColumnPinned;
    public static int panelTop;
    public static int boardMargin;
    /**
     * Height of the solid band under the footer tiles: boardMargin minus the footer image height,
     * never below 0, so footer tiles plus band fill the bottom boardMargin pixels.
     */
    private static int footerBandHeight;
    public static int bottomPadding;
    /**
     * Horizontal shift of the top tile row, from 0 to tileImageWidth - 1; paintBackground advances
     * it only while scrolling is set and zeroes it otherwise.
     */
    private static int scrollOffset;
    private static boolean scrolling;
    private static Image tileImage;
    private static Image footerImage;
    private static int tileImageWidth;
    private static int tileImageHeight;
    private static int footerImageWidth;
    private static int footerImageHeight;
    /**
     * Set by layoutBoard when the screen is too short even for the header; paintHeader then draws
     * nothing.
     */
    private static boolean boardHidden = false;
    private static Image headerImage;
    private static int headerImageWidth;
    private static int headerImageHeight;
    /**
     * Y of the centred banner, or -1 when layoutBoard found no room for it; paintHeader skips the
     * banner on -1.
     */
    private static int bannerOffsetY;
    public static Image bannerImage;
    private static Image hintImage;
    private static int hintImageWidth;
    private static int hintImageHeight;
    /**
     * Top of the hint strip, or -1 when there is no room; paintHint returns at once on -1.
     */
    private static int hintY;
    /**
     * Text id last shown in the hint strip; a different id restarts the eight-step blink kept in
     * hintTimer.
     */
    private static int lastHint;
    private static int hintTimer;
    private static SpriteLayer layer;
    private static SpriteSheet backSheet;
    private static int boardLeft;
    private static int boardTop;
    private static int boardWidth;
    private static int boardHeight;
    public static int touchState;
    private static Image cursorImage;
    private static SpriteSheet popupSheet;
    private static int cursorWidth;
    private static int cursorHeight;
    public static int tileGridX;
    public static int tileGridY;
    public static Image posterImage;
    public static SpriteSheet boardSheet;
    private static int level;
    private static int posterWidth;
    private static int posterHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static SpriteSheet selectionSheet;
    private static Image blankTileImage;
    private static Image[] tileImagesFront;
    private static Image[] tileImagesBack;
    private static boolean reverseMode;
    public static int tileWidth;
    public static int tileHeight;
    public static int gapX;
    public static int gapY;
    public static int gridLeft;
    public static int gridTop;
    private static int selectionSize;
    /**
     * Per-cell tile id in row-major order (index = row * columns + col). In classic mode it
     * indexes the 20-slot image arrays, so it must lie in 0..19; in reverse mode it picks the
     * poster frame to draw.
     */
    public static short[] tileIds;
    /**
     * Per-cell state. flipTile turns -1 into 3 and 1 into 2, and the flip settles 3 to 1 and 2 to
     * -1. markTile gives 5 (from 0) or 4 (otherwise), and these settle to -1 and 0.
     * highlightMatches turns 1 into 6 and back to 1 after 20 frames. State 0 shows the poster cell
     * in classic mode and the face in reverse mode; 7 always shows the face.
     */
    public static short[] tileStates;
    /**
     * Cell under the cursor, or -1 for no cursor.
     */
    private static int selectedIndex;
    private static int columns;
    private static int rows;
    private static int tileCount;
    /**
     * Frames since highlightMatches; at 20 the highlighted cells return to state 1 and the timer
     * goes back to -1.
     */
    private static int resetTimer;
    /**
     * -1 when idle; markTile sets it to 0, and paintBoard counts it up to 15, where the marked
     * cells settle.
     */
    private static int mismatchTimer;
    public static int effectDuration;
    /**
     * Counts down from effectDuration once per paintBoard call; -1 means no effect is running.
     */
    public static int effectTimer;
    /**
     * effectType holds a full-screen banner (0, 1 or 8); effectKind holds the badge shown beside
     * the meter (2..7), or -1.
     */
    private static int effectType;
    private static int effectUnit;
    private static int effectKind;
    private static int effectX;
    private static int effectY;
    private static int timerImageHeight;
    private static int timerImageWidth;
    private static int sliderWidth;
    private static int sliderHeight;
    private static int sliderTailWidth;
    private static SpriteSheet effectSheet;
    private static SpriteSheet sliderSheet;
    private static SpriteSheet sliderTailSheet;
    private static Image timerImage;
    /**
     * animStep sets the flip frame at which a state-2 cell switches to its back (animStep - 1).
     * animFrames is the flip length: 1 and 7 in classic mode, 5 and 5 in reverse mode.
     */
    private static int defaultAnimStep = 5;
    private static int animStep;
    private static int animFrames;
    /**
     * -1 when idle; flipTile sets it to 0, then each paintBoard call adds 1 until it reaches
     * animFrames.
     */
    private static int flipTimer;
    /**
     * -1 when idle; startMatchAnim sets it to 0, and paintBoard runs it for 20 calls.
     */
    private static int matchAnimTimer;
    private static byte matchAnimMode;
    private static int matchAnimTile;
    private static int matchAnimWidth;
    private static int matchAnimHeight;
    private static int overlayColor;
    /**
     * Optional overlay drawn over the cells listed in overlayIds; without an image, an outline in
     * overlayColor is drawn instead.
     */
    private static Image overlayImage;
    private static int[] overlayIds;
    private static SpriteSheet rowSheetA;
    private static SpriteSheet rowSheetB;
    private static int rowSheetWidth;
    private static int rowSheetHeight;
    private static int reelStepY;
    private static int footerBarHeight;
    private static int footerBarOffset;
    public static int panelX;
    public static int panelY;
    private static int panelHeight;
    /**
     * Remaining time as a 0..100 percentage, set by updateTimer and read by paintPanel and
     * showScore.
     */
    private static int progress;
    private static boolean blinkPhase;
    /**
     * Start time in whole seconds since the epoch, pushed forward by addTime. The value 9999 marks
     * an untimed game: the meter stays full and pauses are not added up.
     */
    public static int startTime;
    /**
     * Seconds spent between freeImages and restoreBoard, subtracted from the elapsed time;
     * pauseStart holds the second at which the last freeImages ran.
     */
    private static int pausedTime;
    private static int pauseStart;
    private static int timeLimit;
    /**
     * Calls of runGc left before it checks the heap again.
     */
    private static int gcCountdown = 0;

    /**
     * Every paint method divides by the image widths set here, so this must run before any of
     * them.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        scrollOffset = 0;
        tileImage = ImageUtil.loadImage(48, 45);
        footerImage = ImageUtil.loadImage(49, 45);
        tileImageWidth = ImageUtil.imageWidth(tileImage);
        tileImageHeight = ImageUtil.imageHeight(tileImage);
        footerImageWidth = ImageUtil.imageWidth(footerImage);
        footerImageHeight = ImageUtil.imageHeight(footerImage);

        headerImage = ImageUtil.loadImage(50, 45);
        headerImageWidth = ImageUtil.imageWidth(headerImage);
        headerImageHeight = ImageUtil.imageHeight(headerImage);

        cursorImage = ImageUtil.loadImage(45, 45);
        cursorWidth = ImageUtil.imageHeight(cursorImage);
        cursorHeight = ImageUtil.imageWidth(cursorImage);
        layer = new SpriteLayer();
        layer.setMode(0);
        backSheet = new SpriteSheet(43, 47, 45);
        layer.setSheet(backSheet);

        bannerImage = ImageUtil.loadImage(44, 45);

        hintImage = ImageUtil.loadImage(46, 45);
        hintImageWidth = ImageUtil.imageWidth(hintImage);
        hintImageHeight = ImageUtil.imageHeight(hintImage);

        // A -1 last id makes the first real hint id passed to paintHint start the blink.
        lastHint = -1;
        menu = ImageUtil.getMenuScreen();
        menu.setImage(3, ImageUtil.loadImage(13, 11));
        menu.setOffset(-3);

        // Lays out the screen without a board, so the header, hint strip and banner have positions
        // before any board exists.
        layoutBoard(false);
        initialized = true;
    }

    // layoutBoard — place the header band, hint strip and banner; with a board loaded,
    // also size and centre the board, lay out the tile grid and place the time meter.
    public static void layoutBoard(boolean withBoard) {
        // The screen size is read again on each call so a size change takes effect, and every
        // placement flag below goes back to its default before the new layout.
        areaWidth = ImageUtil.screenWidth(0);
        areaHeight = ImageUtil.screenHeight(0);

        boardHidden = false;
        bottomRowPinned = false;
        rightColumnPinned = false;
        hintY = -1;
        bannerOffsetY = -1;

        // For example, boardMargin 30 and a 20-px footer image give a 10-px band; a margin smaller
        // than the image gives 0.
        footerBandHeight = Math.max(boardMargin - footerImageHeight, 0);
        if (withBoard) {
            int softKeyH = ImageUtil.softKeyHeight();
            int softKeyW = ImageUtil.softKeyWidth();
            // The top band takes 25 percent of the height, e.g. 80 px on a 320-px screen.
            int bannerH = areaHeight * 25 / 100;

            // Base board size before scaling. Reverse mode uses the poster grid with no gaps.
            // Classic mode uses a fixed six-by-six block of tile + 2 px steps plus a 2-px edge,
            // whatever the column count. Both add the frame insets on each side.
            if (reverseMode) {
                boardWidth = (tileWidth * columns) + layer.leftInset() + layer.rightInset();
                boardHeight = (tileHeight * rows) + layer.topInset() + layer.bottomInset();
            } else {
                boardWidth = ((tileWidth + 2) * 6) + 2 + layer.leftInset() + layer.rightInset();
                boardHeight = ((tileHeight + 2) * 6) + 2 + layer.topInset() + layer.bottomInset();
            }
            int headerH = ImageUtil.imageHeight(headerImage);
            // Three cases. If everything fits, the hint strip sits at the bottom of the 25 % band,
            // and the banner is added when the space between header and hint exceeds 80 % of its
            // height. If only board and soft keys fit, the band shrinks to the header. Otherwise
            // the header is hidden and the board starts at the top.
            if (softKeyH + boardHeight + bannerH < areaHeight) {
                hintY = bannerH - ImageUtil.imageHeight(hintImage);
                if (hintY - headerH > (ImageUtil.imageHeight(bannerImage) * 80) / 100) {
                    bannerOffsetY = (bannerH - ImageUtil.imageHeight(bannerImage)) / 2;
                }
            } else if (softKeyH + boardHeight < areaHeight) {
                // no room for the hint strip: the top band shrinks to the header
                bannerH = headerH;
            } else {
                boardHidden = true;
                bannerH = 0;
            }

            int borderExtra = rowSheetHeight;
            int availV = areaHeight - bannerH;
            // The soft-key height is subtracted only when the board still fits alongside it, so on
            // a tight screen the board may run under the soft keys.
            if (availV > boardHeight + softKeyH) {
                availV -= softKeyH;
            }
            // maxSide is the widest square allowed, 85 % of the width plus one border on each
            // side; boardSide is 90 % of the free height, raised to the base size when smaller.
            int maxSide = (areaWidth * 85) / 100 + (borderExtra << 1);
            int boardSide = (availV * 90) / 100;
            if (boardSide < boardHeight) {
                boardSide = boardHeight;
            }
            int left = (areaWidth - maxSide) / 2;
            int top = bannerH + (availV - boardSide) / 2;
            // The board becomes square. It takes the height-based side when that is below maxSide
            // minus one border. Otherwise it takes the width-based side when that is below the
            // screen width, and the top is recomputed from the resulting height.
            if (boardSide < maxSide - borderExtra) {
                boardHeight = boardSide;
                boardWidth = boardSide;
            } else {
                if (maxSide < areaWidth) {
                    boardHeight = maxSide;
                    boardWidth = maxSide;
                }
                boardSide = boardHeight;
                top = bannerH + (availV - boardSide) / 2;
            }
            // Trace for a 240x320 screen, softKeyH 20, base board 200 and borderExtra 8: the band
            // is 80, availV 240 drops to 220, maxSide is 204 + 16 = 220, and boardSide 198 is
            // raised to 200. Since 200 < 212 the board stays 200x200 at top 80 + 10 = 90, and left
            // becomes (240 - 216)/2 = 12.
            if (maxSide > boardWidth + (borderExtra << 1)) {
                left = (areaWidth - (boardWidth + (borderExtra << 1))) / 2;
            }

            boardLeft = left;
            boardTop = top;
            // Background, hint text and the tile row all start at panelTop, so it follows the band
            // height chosen above.
            panelTop = bannerH;
            layer.setBounds(boardLeft, boardTop, boardWidth, boardHeight);

            // Reverse cells touch each other, so the grid is the bare tile block centred in the
            // board, and the poster origin equals the grid origin.
            if (reverseMode) {
                int contentWidth = tileWidth * columns;
                int contentHeight = tileHeight * rows;
                gridLeft = boardLeft + (boardWidth - contentWidth) / 2;
                gridTop = boardTop + (boardHeight - contentHeight) / 2;
                tileGridX = gridLeft;
                tileGridY = gridTop;
            } else {
                int gapAreaW = boardWidth - (layer.leftInset() + layer.rightInset());
                int gapAreaH = boardHeight - (layer.topInset() + layer.bottomInset());
                // Poster origin for the state-0 cells of classic mode: the poster is centred in
                // the board, independent of the tile gaps.
                tileGridX = boardLeft + ((boardWidth - posterWidth) / 2);
                tileGridY = boardTop + ((boardHeight - posterHeight) / 2);
                // Gaps split the space inside the insets into columns + 1 equal slots, at least 2
                // px each. For example, 180 px of inner width and four 36-px tiles give (180 -
                // 144)/5 = 7, so the grid is 4 * 43 - 7 = 165 px wide.
                gapX = (gapAreaW - (tileWidth * columns)) / (columns + 1);
                gapY = (gapAreaH - (tileHeight * rows)) / (rows + 1);
                if (gapY < 2) {
                    gapY = 2;
                }
                if (gapX < 2) {
                    gapX = 2;
                }

                int stepX = gapX + tileWidth;
                int stepY = gapY + tileHeight;
                int gridW = stepX * columns - gapX;
                int gridH = stepY * rows - gapY;
                gridLeft = boardLeft + ((boardWidth - gridW) / 2);
                gridTop = boardTop + ((boardHeight - gridH) / 2);

                // The grid runs under the soft-key corner or off screen: retry with a uniform gap.
                if ((gridLeft < softKeyW && areaHeight - softKeyH < gridTop + gridH) || gridW > areaWidth) {
                    // The retry gap fits the grid between both soft-key widths and above the
                    // soft-key line, with 10 px to spare. It takes the smaller of the two fits, at
                    // least 2 px. It divides by columns - 1 and rows - 1, so this path needs at
                    // least two columns and two rows.
                    int gapByWidth = (areaWidth - (softKeyW << 1) - 10 - tileWidth * columns) / (columns - 1);
                    int gapByHeight = (areaHeight - softKeyH - 10 - tileHeight * rows) / (rows - 1);
                    int uniformGap = Math.min(gapByHeight, gapByWidth);
                    if (uniformGap < 2) {
                        uniformGap = 2;
                    }
                    gapX = uniformGap;
                    gapY = uniformGap;

                    stepX = gapX + tileWidth;
                    stepY = gapY + tileHeight;
                    gridW = stepX * columns - gapX;
                    gridH = stepY * rows - gapY;
                    gridLeft = boardLeft + ((boardWidth - gridW) / 2);
                    gridTop = boardTop + ((boardHeight - gridH) / 2);
                }

                // bottomRowPinned means the first column starts left of the soft-key width while
                // the grid's bottom edge falls below the soft-key line. rightColumnPinned means
                // the same still holds one column further right and one row higher. startClassic
                // reads both flags to pre-pair the covered cells.
                if (gridLeft < softKeyW && areaHeight - softKeyH < gridTop + gridH) {
                    bottomRowPinned = true;
                }
                if (gridLeft + stepX < softKeyW && areaHeight - softKeyH < gridTop + gridH - stepY) {
                    rightColumnPinned = true;
                }
            }

            // Time meter: right of the board, or against the right edge when it does not fit.
            int meterX;
            // The meter sits one border right of the board when board plus two borders fit the
            // width; otherwise it sits one border in from the right edge.
            if (left + boardWidth + (borderExtra << 1) < areaWidth) {
                meterX = left + boardWidth + borderExtra;
            } else {
                meterX = areaWidth - borderExtra;
            }
            int meterY;
            // The meter is 88 px tall and is normally centred on the board. When its lower half
            // would reach the soft-key line while it sits in the right soft-key column, it is
            // lifted to sit just above the soft keys.
            if (top + (boardSide + 88) / 2 >= areaHeight - softKeyH && meterX + borderExtra >= areaWidth - softKeyW) {
                meterY = areaHeight - 88 - softKeyH;
            } else {
                meterY = top + ((boardSide - 88) / 2);
            }
            panelX = meterX;
            panelY = meterY;
            return;
        }
        // Without a board the band is 25 % of the height, capped so that bottomPadding stays free
        // below it; e.g. a 320-px height with bottomPadding 40 gives 80.
        if ((panelTop = (areaHeight * 25) / 100) > areaHeight - bottomPadding) {
            panelTop = areaHeight - bottomPadding;
        }
        int headerH = ImageUtil.imageHeight(headerImage);
        int bannerH = ImageUtil.imageHeight(bannerImage);
        // The same three cases as with a board, tried in order: room for header, 80 % of the
        // banner and the hint gives banner plus hint; room for header and hint gives the hint
        // only; room for the header alone shrinks the band to it; otherwise the header is hidden.
        if (panelTop > headerH + ((bannerH * 80) / 100) + hintImageHeight) {
            hintY = panelTop - hintImageHeight;
            bannerOffsetY = (panelTop - ImageUtil.imageHeight(bannerImage)) / 2;
            return;
        }
        if (panelTop > headerH + hintImageHeight) {
            hintY = panelTop - hintImageHeight;
            return;
        }
        if (panelTop > headerH) {
            panelTop = headerH;
            return;
        }
        boardHidden = true;
        panelTop = 0;
    }

    /**
     * Draws the backdrop: black over the whole screen, a row of tile images at panelTop, a colour
     * fill below that row, then the footer row and its black band.
     */
    public static void paintBackground(Graphics g) {
        int tileX;
        if (scrolling) {
            // Moves one pixel per call while scrolling and wraps at the image width. Starting the
            // loop at column -1 covers the gap that the shift opens on the left.
            scrollOffset = (scrollOffset + 1) % tileImageWidth;
        } else {
            scrollOffset = 0;
        }

        ImageUtil.fillScreen(g, 0);
        int tilesPerRow = (areaWidth / tileImageWidth) + 1;
        for (int col = -1; col < tilesPerRow; col++) {
            tileX = (col * tileImageWidth) + scrollOffset;
            ImageUtil.drawImage(g, tileImage, tileX, panelTop);
        }

        // tileX is reused here as the y just below the tile row.
        tileX = panelTop + tileImageHeight;
        ImageUtil.fillRect(g, 0, tileX, areaWidth, areaHeight - tileX, 0x44576C);
        ImageUtil.fillRect(g, 0, tileX, areaWidth, areaHeight - tileX - footerBandHeight, 0x44576C);
        // One more tile than fits whole, so the last partial tile reaches the right edge.
        int footerTiles = (areaWidth / footerImageWidth) + 1;
        for (int col = 0; col < footerTiles; col++) {
            ImageUtil.drawImage(g, footerImage, col * footerImageWidth, areaHeight - boardMargin);
        }
        // The black band fills the last footerBandHeight pixels beneath the footer tiles.
        ImageUtil.fillRect(g, 0, areaHeight - footerBandHeight, areaWidth, footerBandHeight, 0);
    }

    /**
     * Redraws only the footer row and band, using the same geometry as the end of paintBackground
     * so the two stay aligned.
     */
    public static void paintFooter(Graphics g) {
        int footerTiles = (areaWidth / footerImageWidth) + 1;
        for (int col = 0; col < footerTiles; col++) {
            ImageUtil.drawImage(g, footerImage, col * footerImageWidth, areaHeight - boardMargin);
        }
        ImageUtil.fillRect(g, 0, areaHeight - footerBandHeight, areaWidth, footerBandHeight, 0);
    }

    public static void setScrolling(boolean scroll) {
        scrolling = scroll;
    }

    public static void paintHeader(Graphics g, boolean showPageText) {
        if (boardHidden) {
            return;
        }
        int headerTiles = (areaWidth / headerImageWidth) + 1;
        for (int col = 0; col < headerTiles; col++) {
            ImageUtil.drawImage(g, headerImage, col * headerImageWidth, 0);
        }
        // The level name and its number out of 25 are drawn only when showPageText is set and the
        // current level index is not -1.
        if (showPageText && GameState.currentLevel != -1) {
            menu.drawText(g, menu.prepareText(GameState.levelNames[GameState.currentLevel]), 1, 0, areaWidth, headerImageHeight, 8, false);
            menu.drawText(g, menu.prepareText(GameState.levelNumbers[GameState.currentLevel] + "/" + 25), 0, 0, areaWidth - 1, headerImageHeight, 10, false);
        }
        // The banner appears only if layoutBoard gave it a position.
        if (bannerOffsetY != -1 && showPageText) {
            ImageUtil.drawCenteredImage(g, bannerImage, bannerOffsetY);
        }
    }

    // paintHint — draws the hint strip; a new text blinks a few frames before it stays.
    public static void paintHint(Graphics g, int textId) {
        // On -1 both the strip and the text are skipped.
        if (hintY == -1) {
            return;
        }
        int hintTiles = (areaWidth / hintImageWidth) + 1;
        for (int col = 0; col < hintTiles; col++) {
            ImageUtil.drawImage(g, hintImage, col * hintImageWidth, hintY);
        }
        // A text id of -1 draws an empty strip and leaves the blink state untouched.
        if (textId != -1) {
            if (textId != lastHint) {
                lastHint = textId;
                hintTimer = 8; // 4 blink cycles
            }
            // panelTop - hintImageHeight equals hintY in both layouts, with and without a board,
            // so the text lands inside the strip.
            int textY = panelTop - hintImageHeight;

            // The text shows when the counter is even. After a new id the counter reads 8, 7, ...,
            // 1 on the next eight calls, so the text appears on calls 1, 3, 5 and 7, then stays
            // from call 9 on, where the counter holds at 0.
            if ((hintTimer & 1) == 0) {
                menu.drawText(g, textId, 0, textY, areaWidth, hintImageHeight, 12, false);
            }

            if (hintTimer > 0) {
                hintTimer--;
            }
        }
    }

    // rebuildCursor — clears the layer's listener, renderer and image, then re-seeds it
    // with the back sheet.
    public static SpriteLayer rebuildCursor() {
        layer.listener = null;
        if (layer.listener != null) {
            ((BoundsListener) null).onBoundsChanged(layer.x, layer.y, layer.width, layer.height);
        }
        // Clears the renderer and image and refreshes the stored image size. Mode 0 and the back
        // sheet are then restored as initialize set them, and the same shared layer object is
        // returned rather than a new one.
        layer.setRenderer((TileRenderer) null);
        layer.image = null;
        layer.imageWidth = ImageUtil.imageWidth(layer.image);
        layer.imageHeight = ImageUtil.imageHeight(layer.image);
        layer.imageReady = false;
        layer.setMode(0);
        layer.setSheet(backSheet);
        return layer;
    }

    // loadPoster — loads the poster image of the given level (1-based).
    public static void loadPoster(int imagesetId) {
        String prefix = "";
        if (imagesetId > 0 && imagesetId <= 0xa) {
            prefix = "/posters/Classique_";
        } else if (0xa < imagesetId && imagesetId <= 0x14) {
            prefix = "/posters/Reverse_";
        } else if (0x14 < imagesetId) {
            prefix = "/posters/Puzzle_";
        }
        if (imagesetId >= 0 && imagesetId < 10) {
            new StringBuffer().append(prefix).append("0").toString();
        }
        // Levels 1 to 25 map to consecutive image ids 0x12 to 0x2a (level + 0x11), e.g. level 11
        // gives 0x1c. Any other level leaves imgId at -1.
        posterImage = null;
        int idx = imagesetId - 1;
        int imgId = -1;
        switch (idx) {
            case 0 -> imgId = 0x12;
            case 1 -> imgId = 0x13;
            case 2 -> imgId = 0x14;
            case 3 -> imgId = 0x15;
            case 4 -> imgId = 0x16;
            case 5 -> imgId = 0x17;
            case 6 -> imgId = 0x18;
            case 7 -> imgId = 0x19;
            case 8 -> imgId = 0x1a;
            case 9 -> imgId = 0x1b;
            case 10 -> imgId = 0x1c;
            case 11 -> imgId = 0x1d;
            case 12 -> imgId = 0x1e;
            case 13 -> imgId = 0x1f;
            case 14 -> imgId = 0x20;
            case 15 -> imgId = 0x21;
            case 16 -> imgId = 0x22;
            case 17 -> imgId = 0x23;
            case 18 -> imgId = 0x24;
            case 19 -> imgId = 0x25;
            case 20 -> imgId = 0x26;
            case 21 -> imgId = 0x27;
            case 22 -> imgId = 0x28;
            case 23 -> imgId = 0x29;
            case 24 -> imgId = 0x2a;
            default -> {
            }
        }
        posterImage = ImageUtil.loadImage(imgId, idx + 20);

        // runGc checks the heap only on one call in fifteen, so loading a poster does not always
        // trigger a collection.
        runGc(50);
    }

    /**
     * Shared setup for both modes. dbLevel is 0-based on entry and 1-based after the increment. It
     * loads the poster, splits it into a cols x rows sheet, loads the meter and effect sheets, and
     * resets the flip, mismatch, match and effect timers and all cell states. The start methods
     * then load mode-specific images and call layoutBoard.
     */
    private static void setupBoard(int cols, int rowCount, short[] ids, int dbLevel) {
        bottomRowPinned = false;
        dbLevel++;
        loadPoster(dbLevel);
        posterWidth = ImageUtil.imageWidth(posterImage);
        posterHeight = ImageUtil.imageHeight(posterImage);

        boardSheet = new SpriteSheet(posterImage, cols, rowCount);
        cellWidth = boardSheet.cellWidth;
        cellHeight = boardSheet.cellHeight;
        level = dbLevel;

        rowSheetA = new SpriteSheet(52, 64, 46);
        rowSheetB = new SpriteSheet(52, 65, 46);

        // panelHeight is the 88-px meter minus its top cap (frame 0 height) and bottom cap (frame
        // 4 height); e.g. caps of 10 and 8 leave 70 px for the fill.
        rowSheetWidth = rowSheetA.frameHeight(1);
        rowSheetHeight = rowSheetA.frameWidth(1);
        reelStepY = rowSheetA.frameHeight(3);
        footerBarOffset = rowSheetA.frameHeight(0);
        footerBarHeight = rowSheetA.frameHeight(4);
        panelHeight = 88 - footerBarOffset - footerBarHeight;

        popupSheet = new SpriteSheet(51, 63, 46);
        // touchState -1 and selectedIndex -1 start the board with no cursor shown.
        touchState = -1;
        selectedIndex = -1;

        sliderTailSheet = new SpriteSheet(54, 46, 3, 1);
        sliderSheet = new SpriteSheet(53, 46, 1, 2);
        effectSheet = new SpriteSheet(56, 46, 1, 8);
        timerImage = ImageUtil.loadImage(57, 46);
        timerImageWidth = ImageUtil.imageWidth(timerImage);
        timerImageHeight = ImageUtil.imageHeight(timerImage);
        sliderWidth = sliderSheet.frameWidth(0) + sliderTailSheet.frameWidth(0);
        sliderHeight = sliderSheet.frameHeight(0);
        sliderTailWidth = sliderTailSheet.frameWidth(0);
        // Width of one badge cell; the badge drawn by paintBoard is three cells wide.
        effectUnit = effectSheet.frameWidth(0);

        effectTimer = -1;
        effectKind = -1;
        effectType = -1;
        mismatchTimer = -1;

        columns = cols;
        rows = rowCount;
        tileCount = columns * rows;
        tileIds = ids;
        flipTimer = -1;
        tileStates = new short[tileCount];

        // Every cell starts at -1, so flipTile can turn any of them up.
        for (int i = 0; i < tileCount; i++) {
            tileStates[i] = -1;
        }
        boardWidth = posterWidth + backSheet.frameWidth(7) + backSheet.frameWidth(6);
        boardHeight = posterHeight + backSheet.frameHeight(4) + backSheet.frameHeight(5);

        matchAnimTimer = -1;
        // A new board starts with no paused seconds; restoreBoard adds to this value later.
        pausedTime = 0;
    }

    /**
     * Builds a classic board: faces come from per-id images, the grid has gaps, and cells under
     * the soft-key corner are pre-paired. The clock starts only after all loading and layout, so
     * that time is not counted.
     */
    public static void startClassic(int cols, int rowCount, short[] ids, int dbLevel) {
        setupBoard(cols, rowCount, ids, dbLevel);
        reverseMode = false;

        // One slot per tile id. Each id 0..19 loads a front image (66 + id) and a back image (86 +
        // id) the first time it appears, e.g. id 3 loads 69 and 89.
        tileImagesFront = new Image[20];
        tileImagesBack = new Image[20];
        runGc(50);

        for (int i = 0; i < tileCount; i++) {
            if (tileImagesFront[tileIds[i]] == null || tileImagesBack[tileIds[i]] == null) {
                switch (tileIds[i]) {
                    case 0 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(66, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(86, 48);
                    }
                    case 1 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(67, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(87, 48);
                    }
                    case 2 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(68, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(88, 48);
                    }
                    case 3 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(69, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(89, 48);
                    }
                    case 4 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(70, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(90, 48);
                    }
                    case 5 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(71, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(91, 48);
                    }
                    case 6 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(72, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(92, 48);
                    }
                    case 7 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(73, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(93, 48);
                    }
                    case 8 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(74, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(94, 48);
                    }
                    case 9 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(75, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(95, 48);
                    }
                    case 10 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(76, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(96, 48);
                    }
                    case 11 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(77, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(97, 48);
                    }
                    case 12 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(78, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(98, 48);
                    }
                    case 13 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(79, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(99, 48);
                    }
                    case 14 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(80, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(100, 48);
                    }
                    case 15 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(81, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(101, 48);
                    }
                    case 16 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(82, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(102, 48);
                    }
                    case 17 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(83, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(103, 48);
                    }
                    case 18 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(84, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(104, 48);
                    }
                    case 19 -> {
                        tileImagesFront[tileIds[i]] = ImageUtil.loadImage(85, 47);
                        tileImagesBack[tileIds[i]] = ImageUtil.loadImage(105, 48);
                    }
                    default -> {
                    }
                }
            }
        }
        // The selection sheet is built only when the smaller board side is even. It has 4 x 4
        // frames that paintBoard spreads over the centred 4 x 4 block of state -1 cells.
        int selMin = cols > rowCount ? rowCount : cols;
        if (selMin % 2 == 0) {
            selectionSize = 4;
            selectionSheet = new SpriteSheet(60, 46, selectionSize, selectionSize);
        }
        blankTileImage = ImageUtil.loadImage(61, 46);

        // Classic flips last 7 frames. With animStep 1, a cell turning down (state 2) shows its
        // back from the first frame. A cell turning up (state 3) shows its back on frames 0 and 1
        // and its face from frame 2.
        animStep = 1;
        animFrames = 7;

        // The first cell's front image gives the one tile size that the layout uses for every
        // cell.
        tileWidth = ImageUtil.imageHeight(tileImagesFront[tileIds[0]]);
        tileHeight = ImageUtil.imageWidth(tileImagesFront[tileIds[0]]);

        matchAnimWidth = ImageUtil.imageHeight(tileImagesBack[tileIds[0]]);
        matchAnimHeight = ImageUtil.imageWidth(tileImagesBack[tileIds[0]]);

        // Needs the tile size fields above; it also sets the pinned flags tested next.
        layoutBoard(true);

        // Tiles hidden under the soft-key corner are paired with each other and marked up front.
        if (bottomRowPinned) {
            // Pairs the bottom row's two end cells. The search stops at the first cell holding the
            // bottom-right id. When that is an earlier cell, the swap puts the id at bottom-left
            // and moves bottom-left's old id there, so each id's count is unchanged.
            if (tileIds[(columns * rows) - 1] != tileIds[columns * (rows - 1)]) {
                int swapIndex;
                for (swapIndex = 0; tileIds[swapIndex] != tileIds[(columns * rows) - 1]; swapIndex++) {
                }
                short tmpSwap = tileIds[swapIndex];
                tileIds[swapIndex] = tileIds[columns * (rows - 1)];
                tileIds[columns * (rows - 1)] = tmpSwap;
            }
            // Both markTile calls take effect because markTile refuses only while the mismatch
            // timer is above 0. The cells go to state 4 and settle at 0, showing their poster
            // cells, when that timer ends.
            markTile(columns * rows - 1);
            markTile(columns * (rows - 1));

            // When the corner covers more, three more pairs are made the same way: the second
            // cells from each end of the bottom row, then the end cells and the second cells of
            // the row above.
            if (rightColumnPinned) {
                if (tileIds[(columns * rows) - 2] != tileIds[(columns * (rows - 1)) + 1]) {
                    int swapIndex;
                    for (swapIndex = 0; tileIds[swapIndex] != tileIds[(columns * rows) - 2]; swapIndex++) {
                    }
                    short tmpSwap = tileIds[swapIndex];
                    tileIds[swapIndex] = tileIds[(columns * (rows - 1)) + 1];
                    tileIds[(columns * (rows - 1)) + 1] = tmpSwap;
                }
                markTile((columns * rows) - 2);
                markTile((columns * (rows - 1)) + 1);

                if (tileIds[(columns * (rows - 1)) - 1] != tileIds[columns * (rows - 2)]) {
                    int swapIndex;
                    for (swapIndex = 0; tileIds[swapIndex] != tileIds[(columns * (rows - 1)) - 1]; swapIndex++) {
                    }
                    short tmpSwap = tileIds[swapIndex];
                    tileIds[swapIndex] = tileIds[columns * (rows - 2)];
                    tileIds[columns * (rows - 2)] = tmpSwap;
                }
                markTile((columns * (rows - 1)) - 1);
                markTile(columns * (rows - 2));

                if (tileIds[(columns * (rows - 1)) - 2] != tileIds[(columns * (rows - 2)) + 1]) {
                    int swapIndex;
                    for (swapIndex = 0; tileIds[swapIndex] != tileIds[(columns * (rows - 1)) - 2]; swapIndex++) {
                    }
                    short tmpSwap = tileIds[swapIndex];
                    tileIds[swapIndex] = tileIds[(columns * (rows - 2)) + 1];
                    tileIds[(columns * (rows - 2)) + 1] = tmpSwap;
                }
                markTile((columns * (rows - 1)) - 2);
                markTile((columns * (rows - 2)) + 1);
            }
        }

        startTime = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Builds a reverse board: cells are poster frames laid edge to edge with no gaps. Flips last 5
     * frames; a cell turning down keeps its face through frame 3, since animStep - 1 is 4.
     */
    public static void startReverse(int cols, int rowCount, short[] ids, int dbLevel) {
        setupBoard(cols, rowCount, ids, dbLevel);
        reverseMode = true;

        blankTileImage = ImageUtil.loadImage(62, 46);
        animStep = defaultAnimStep;
        animFrames = animStep;

        tileWidth = boardSheet.frameWidth(0);
        tileHeight = boardSheet.frameHeight(0);
        gapX = 0;
        gapY = 0;

        layoutBoard(true);
    }

    /**
     * Ends the board. freeImages drops the images, the arrays are cleared, and columns becomes 0,
     * which makes flipTile and markTile return without touching any cell.
     */
    public static void releaseBoard() {
        freeImages();

        overlayImage = null;
        tileIds = null;
        tileStates = null;
        overlayIds = null;
        columns = 0;
        rows = 0;

        InputState.setEnabled(false);
    }

    /**
     * Reloads what freeImages dropped, using the kept level, columns, rows, ids and mode, so cell
     * states and timers carry over. It reads the pauseStart that freeImages recorded, so it must
     * follow that call.
     */
    public static void restoreBoard() {
        loadPoster(level);
        boardSheet = new SpriteSheet(posterImage, columns, rows);
        sliderTailSheet = new SpriteSheet(54, 46, 3, 1);
        sliderSheet = new SpriteSheet(53, 46, 1, 2);
        effectSheet = new SpriteSheet(56, 46, 1, 8);
        timerImage = ImageUtil.loadImage(57, 46);
        rowSheetA = new SpriteSheet(52, 64, 46);
        rowSheetB = new SpriteSheet(52, 65, 46);
        popupSheet = new SpriteSheet(51, 63, 46);

        if (reverseMode) {
            blankTileImage = ImageUtil.loadImage(62, 46);
        } else {
            tileImagesFront = new Image[20];
            tileImagesBack = new Image[20];

            for (int i = 0; i < tileCount; i++) {
                if (tileImagesFront[tileIds[i]] == null || tileImagesBack[tileIds[i]] == null) {
                    switch (tileIds[i]) {
                        case 0 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(66, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(86, 48);
                        }
                        case 1 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(67, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(87, 48);
                        }
                        case 2 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(68, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(88, 48);
                        }
                        case 3 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(69, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(89, 48);
                        }
                        case 4 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(70, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(90, 48);
                        }
                        case 5 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(71, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(91, 48);
                        }
                        case 6 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(72, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(92, 48);
                        }
                        case 7 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(73, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(93, 48);
                        }
                        case 8 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(74, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(94, 48);
                        }
                        case 9 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(75, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(95, 48);
                        }
                        case 10 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(76, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(96, 48);
                        }
                        case 11 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(77, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(97, 48);
                        }
                        case 12 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(78, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(98, 48);
                        }
                        case 13 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(79, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(99, 48);
                        }
                        case 14 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(80, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(100, 48);
                        }
                        case 15 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(81, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(101, 48);
                        }
                        case 16 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(82, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(102, 48);
                        }
                        case 17 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(83, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(103, 48);
                        }
                        case 18 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(84, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(104, 48);
                        }
                        case 19 -> {
                            tileImagesFront[tileIds[i]] = ImageUtil.loadImage(85, 47);
                            tileImagesBack[tileIds[i]] = ImageUtil.loadImage(105, 48);
                        }
                        default -> {
                        }
                    }
                }
            }
            int rwAnimFrames = columns > rows ? rows : columns;
            if (rwAnimFrames % 2 == 0) {
                selectionSize = 4;
                selectionSheet = new SpriteSheet(60, 46, selectionSize, selectionSize);
            }
            blankTileImage = ImageUtil.loadImage(61, 46);
        }
        // The pause is added so elapsed time ignores it: freed at second 100 and restored at
        // second 130 adds 30 to pausedTime. Untimed games (9999) skip this.
        if (startTime != 9999) {
            pausedTime += (int) (System.currentTimeMillis() / 1000) - pauseStart;
        }
        // Screen size may have changed while paused, so the whole layout is recomputed.
        layoutBoard(true);

        InputState.setEnabled(false);
        InputState.setState(1, -1, false);
    }

    /**
     * Records pauseStart, disables input, calls release on five sheets and nulls every other image
     * reference. Ids, states, level and layout are kept for restoreBoard.
     */
    public static void freeImages() {
        pauseStart = (int) (System.currentTimeMillis() / 1000);

        InputState.setEnabled(false);

        if (rowSheetA != null) {
            rowSheetA.release();
            rowSheetA = null;
        }
        if (rowSheetB != null) {
            rowSheetB.release();
            rowSheetB = null;
        }
        if (selectionSheet != null) {
            selectionSheet.release();
            selectionSheet = null;
        }
        blankTileImage = null;
        if (popupSheet != null) {
            popupSheet.release();
            popupSheet = null;
        }
        if (boardSheet != null) {
            boardSheet.release();
            boardSheet = null;
        }
        sliderTailSheet = null;
        sliderSheet = null;
        effectSheet = null;
        timerImage = null;
        posterImage = null;

        if (tileImagesFront != null) {
            for (int i = 0; i < 20; i++) {
                tileImagesFront[i] = null;
            }
            tileImagesFront = null;
        }
        if (tileImagesBack != null) {
            for (int i = 0; i < 20; i++) {
                tileImagesBack[i] = null;
            }
            tileImagesBack = null;
        }
    }

    // updateTimer — recomputes the remaining-time percentage; key -7 skips a running animation.
    public static void updateTimer(int keyCode) {
        // 9999 marks an untimed game, so the meter stays full.
        if (startTime == 9999) {
            progress = 100;
        } else {
            // For example, with timeLimit 150, 70 s since start and 10 s paused, elapsed is 60 and
            // progress is (90 * 100)/150 = 60. A timed game needs a nonzero timeLimit here.
            int elapsed = (int) (System.currentTimeMillis() / 1000) - startTime;
            elapsed -= pausedTime;
            progress = ((timeLimit - elapsed) * 100) / timeLimit;
            if (progress > 100) {
                progress = 100;
            }
            if (progress < 0) {
                progress = 0;
            }
        }

        // While a banner (type 0, 1 or 8) or a match animation past its first frame is running,
        // soft key 2 is set to state 1. Key code -7 then stops the banner by zeroing effectTimer,
        // or the match animation by setting its timer to -1. Otherwise soft key 2 returns to state
        // 0.
        if (effectTimer >= 0 && (effectType == 0 || effectType == 1 || effectType == 8)) {
            ImageUtil.setSoftKey(2, 1);

            if (keyCode == -7) {
                effectTimer = 0;
                return;
            }
        } else if (matchAnimTimer > 0) {
            ImageUtil.setSoftKey(2, 1);
            if (keyCode == -7) {
                matchAnimTimer = -1;
                return;
            }
        } else {
            ImageUtil.setSoftKey(2, 0);
        }
    }

    /**
     * Draws in layers: poster cells (classic only), backs, faces, overlays, cursor, match
     * animation and effect. After drawing, each running timer advances by one frame, so all
     * animations move only through these calls.
     */
    public static void paintBoard(Graphics g) {
        // The margins centre the 4 x 4 selection block. Eight columns give (8 - 4)/2 = 2, so
        // columns 2..5 use selection frames and the other cells get the blank tile.
        int marginCols = (columns - selectionSize) / 2;
        int marginRows = (rows - selectionSize) / 2;

        int stepX = gapX + tileWidth;
        int stepY = gapY + tileHeight;
        // frame index into the selection sheet for tiles inside the centred block
        int pickIdx = -1;
        // Boards smaller than the block get negative margins. pickIdx then starts past the block
        // rows above the board, and the row-start and row-end steps below skip the block frames
        // lying outside it.
        if (marginCols < 0 || marginRows < 0) {
            pickIdx = -(marginRows * selectionSize);
        }

        if (!reverseMode) {
            // In classic mode poster cells appear only under state-0 cells and are drawn first, so
            // later layers paint over them.
            for (int idx = 0; idx < tileCount; idx++) {
                int col;
                if (tileStates[idx] != 0) {
                    continue;
                }
                col = idx % columns;
                int row = idx / columns;
                boardSheet.drawFrame(g, idx, tileGridX + col * cellWidth, tileGridY + row * cellHeight);
            }
        }

        for (int idx = 0; idx < tileCount; idx++) {
            int col = idx % columns;
            int row = idx / columns;
            boolean isFill;

            if ((marginCols < 0 || marginRows < 0) && col == 0) {
                pickIdx -= marginCols + 1;
            }
            isFill = false;
            if (marginCols > 0 && (col < marginCols || col >= selectionSize + marginCols)) {
                isFill = true;
            }
            if (marginRows > 0 && (row < marginRows || row >= selectionSize + marginRows)) {
                isFill = true;
            }
            if (reverseMode) {
                isFill = true;
            }

            // pickIdx counts block cells in row-major order: the first block cell gets frame 0,
            // and on a 4 x 4 board the last gets frame 15.
            if (!isFill) {
                pickIdx++;
            }

            // The back shows for state -1. It also shows for a state-2 cell from flip frame
            // animStep - 1 on, for a state-3 cell up to flip frame 1, and for a state-5 cell once
            // the mismatch timer reaches 7.
            if (tileStates[idx] == -1
                || (tileStates[idx] == 2 && flipTimer >= animStep - 1)
                || (tileStates[idx] == 3 && flipTimer <= 1)
                || (tileStates[idx] == 5 && mismatchTimer >= 7)) {
                if (isFill) {
                    // Reverse cells get a black cell with a grey outline under the blank image;
                    // the image is drawn at the cell's centre point in both modes.
                    if (reverseMode) {
                        ImageUtil.fillRect(g, gridLeft + col * stepX, gridTop + row * stepY, tileWidth, tileHeight, 0);
                        ImageUtil.drawRect(g, gridLeft + col * stepX, gridTop + row * stepY, tileWidth, tileHeight, 0x969696);
                    }
                    ImageUtil.drawImageAnchored(g, blankTileImage, gridLeft + tileWidth / 2 - 1 + col * stepX, gridTop + tileHeight / 2 - 1 + row * stepY, 3, 0);

                } else {
                    selectionSheet.drawFrameAnchored(g, pickIdx, gridLeft + (tileWidth / 2) + col * stepX, gridTop + (tileHeight / 2) + row * stepY, 3, 0);
                }
            }
            if ((marginCols < 0 || marginRows < 0) && col == columns - 1) {
                pickIdx -= marginCols - 1;
            }
        }

        // The face shows for states 1 and 7, and for state 0 in reverse mode. It shows for state 3
        // after flip frame 1, for state 2 before frame animStep - 1, and for state 4 while the
        // mismatch timer is at most 7. State 6 shows it on 4 of every 8 frame-counter values.
        for (int i = 0; i < tileCount; i++) {
            if (tileStates[i] != 1
                && (tileStates[i] != 3 || flipTimer <= 1)
                && (tileStates[i] != 2 || flipTimer >= animStep - 1)
                && (tileStates[i] != 4 || mismatchTimer > 7)
                && (tileStates[i] != 0 || !reverseMode)
                && (tileStates[i] != 6 || (KeyInput.frameCounter & 7) <= 3)
                && tileStates[i] != 7) {
                continue;
            }
            int tileX = i % columns;
            int tileY = i / columns;
            if (reverseMode) {
                boardSheet.drawFrame(g, tileIds[i], gridLeft + tileX * stepX, gridTop + tileY * stepY);

                ImageUtil.drawRect(g, gridLeft + tileX * stepX, gridTop + tileY * stepY, tileWidth, tileHeight, 0x969696);

            } else {
                ImageUtil.drawImage(g, tileImagesFront[tileIds[i]], gridLeft + tileX * stepX, gridTop + tileY * stepY);
            }
        }

        // The mismatch timer runs 0..14 over 15 calls. State 4 shows its face for 0..7 and state 5
        // its back for 7..14; at 15, states 4 become 0 and states 5 become -1.
        if (mismatchTimer >= 0) {
            mismatchTimer++;
        }
        if (mismatchTimer == 15) {
            mismatchTimer = -1;

            for (int i = 0; i < tileCount; i++) {
                if (tileStates[i] == 4) {
                    tileStates[i] = 0;
                } else if (tileStates[i] == 5) {
                    tileStates[i] = -1;
                }
            }
        }

        if (flipTimer >= 0) {
            flipTimer++;
        }

        // At animFrames the flip ends: 3 settles to 1 and 2 to -1, and flipTimer returns to -1 so
        // that flipTile and selectTile accept input again.
        if (flipTimer == animFrames) {
            flipTimer = -1;

            for (int i = 0; i < tileCount; i++) {
                if (tileStates[i] == 3) {
                    tileStates[i] = 1;
                } else if (tileStates[i] == 2) {
                    tileStates[i] = -1;
                }
            }
        }

        // overlayIds lists cell indices, with -1 entries skipped. A null list draws no overlay.
        if (overlayIds != null) {
            int stepW = gapX + tileWidth;
            int stepH = gapY + tileHeight;

            for (int z = 0; z < overlayIds.length; z++) {
                if (overlayIds[z] != -1) {
                    int col = overlayIds[z] % columns;
                    int row = overlayIds[z] / columns;
                    int px;
                    int py;

                    // Without an overlay image, each listed cell gets two outlines in
                    // overlayColor: one on the tile edge and one a pixel outside it.
                    if (overlayImage == null) {
                        px = gridLeft + col * stepW;
                        py = gridTop + row * stepH;
                        ImageUtil.drawRect(g, px, py, tileWidth, tileHeight, overlayColor);

                        ImageUtil.drawRect(g, gridLeft + col * stepW - 1, gridTop + row * stepH - 1, tileWidth + 2, tileHeight + 2, overlayColor);

                    } else {
                        ImageUtil.drawImageAnchored(g, overlayImage, gridLeft + tileWidth / 2 + col * stepW, gridTop + tileHeight / 2 + row * stepH, 3, 0);
                    }
                }
            }
        }

        // The cursor is hidden during a flip, while touchState is set, and after the mismatch
        // timer's first frame.
        if (selectedIndex != -1 && flipTimer < 0 && touchState == -1 && mismatchTimer <= 0) {
            int col = selectedIndex % columns;
            int row = selectedIndex / columns;
            ImageUtil.drawImage(g, cursorImage,
                gridLeft + (tileWidth - cursorWidth) / 2 + col * stepX,
                gridTop + (tileHeight - cursorHeight) / 2 + row * stepY);
        }

        // Mode 1 centres one back image on the board. Mode 2 draws two in a row, and any other
        // mode a 2 x 2 block. sideX and sideY split the spare space into three equal gaps, e.g. a
        // 200-px board and 60-px images leave (200 - 120)/3 = 26.
        if (matchAnimTimer >= 0) {
            if (matchAnimMode == 1) {
                int leftX = (boardWidth - matchAnimWidth) / 2;
                int topY = (boardHeight - matchAnimHeight) / 2;
                ImageUtil.drawImage(g, tileImagesBack[matchAnimTile], boardLeft + leftX, boardTop + topY);
            } else {
                int sideX = (boardWidth - (matchAnimWidth << 1)) / 3;
                int sideY;
                if (matchAnimMode == 2) {
                    sideY = (boardHeight - matchAnimHeight) / 2;
                } else {
                    sideY = (boardHeight - (matchAnimHeight << 1)) / 3;
                    ImageUtil.drawImage(g, tileImagesBack[matchAnimTile], boardLeft + (sideX << 1) + matchAnimHeight, boardTop + (sideY << 1) + matchAnimWidth);

                    ImageUtil.drawImage(g, tileImagesBack[matchAnimTile], boardLeft + sideX, boardTop + (sideY << 1) + matchAnimWidth);

                }
                ImageUtil.drawImage(g, tileImagesBack[matchAnimTile], boardLeft + (sideX << 1) + matchAnimHeight, boardTop + sideY);

                ImageUtil.drawImage(g, tileImagesBack[matchAnimTile], boardLeft + sideX, boardTop + sideY);

            }
            matchAnimTimer++;
        }

        // The timer draws on values 0..19, so the animation lasts 20 calls.
        if (matchAnimTimer == 20) {
            matchAnimTimer = -1;
        }

        if (resetTimer >= 0) {
            resetTimer++;
        }
        // After 20 calls the blinking state-6 cells settle back to state 1.
        if (resetTimer == 20) {
            for (int i = 0; i < tileCount; i++) {
                if (tileStates[i] == 6) {
                    tileStates[i] = 1;
                }
            }
            resetTimer = -1;
        }

        if (effectTimer >= 0) {
            // Decrementing first makes frame run 1..duration over a full effect, starting with
            // frame 1 on the first call.
            effectTimer--;

            if (effectType == 1 || effectType == 0) {
                // two sliders fly in, shake briefly in the centre, then fly out
                int frame = effectDuration - effectTimer;
                // For duration 31: phase1 = 17/3 = 5, phase2 = 34/3 = 11, phase3 = 25, phaseLen =
                // 5. The top slider flies in over frames 0..4, holds the centre until 24 with a
                // shake on 5..7, and leaves right from 25. The bottom one waits off-screen, slides
                // in from 5, shakes on 11..13 and leaves left from 25.
                int phase1 = (effectDuration - 14) / 3;
                int phase2 = (2 * (effectDuration - 14)) / 3;
                int phase3 = (2 * (effectDuration - 14)) / 3 + 14;
                int phaseLen = (effectDuration - 14) / 3;
                int topX;
                int bottomX;
                int shake;

                if (frame >= 0 && frame < phase1) {
                    // At frame 0 the top slider sits at -1.5 slider widths; after phaseLen frames
                    // it reaches the centre, (areaWidth - sliderWidth)/2.
                    topX = ((frame * (areaWidth / 2 + sliderWidth)) / phaseLen) - (3 * sliderWidth / 2);

                } else if (phase3 <= frame && frame < effectDuration + 3) {
                    topX = ((frame - phase3) * (areaWidth / 2 + sliderWidth) / phaseLen) + (areaWidth - sliderWidth) / 2;
                } else {
                    shake = 0;
                    if (frame == phase1) {
                        shake = 1;
                    } else if (frame == phase1 + 1) {
                        shake = -1;
                    } else if (frame == phase1 + 2) {
                        shake = 1;
                    }
                    topX = ((areaWidth - sliderWidth) / 2) + shake;
                }

                if (frame >= 0 && frame < phase1) {
                    bottomX = areaWidth;
                } else if (phase1 <= frame && frame < phase2) {
                    bottomX = areaWidth - ((frame - phase1) * (areaWidth + sliderWidth) / 2 / phaseLen);
                } else if (phase3 <= frame && frame < effectDuration + 3) {
                    bottomX = ((areaWidth - sliderWidth) / 2) - ((frame - phase3) * (areaWidth + sliderWidth) / 2 / phaseLen);
                } else {
                    shake = 0;
                    if (frame == phase2) {
                        shake = 1;
                    } else if (frame == phase2 + 1) {
                        shake = -1;
                    } else if (frame == phase2 + 2) {
                        shake = 1;
                    }
                    bottomX = ((areaWidth - sliderWidth) / 2) - shake;
                }
                int wipeX;

                // The top black band grows rightward from frame 0, and the bottom one grows
                // leftward from phase1. Both advance 3 * areaWidth / effectDuration px per frame,
                // about 23 px for width 240 and duration 31.
                if (frame > phase1) {
                    if (((frame - phase1) * areaWidth * 3) / effectDuration < areaWidth) {
                        wipeX = (areaWidth - (((frame - phase1) * areaWidth) * 3) / effectDuration);

                    } else {
                        wipeX = 0;
                    }
                } else {
                    wipeX = areaWidth;
                }

                ImageUtil.fillRect(g, 0, areaHeight / 2 - sliderHeight, ((frame * areaWidth) * 3) / effectDuration, sliderHeight, 0);

                ImageUtil.fillRect(g, wipeX, areaHeight / 2 + sliderHeight, areaWidth, sliderHeight, 0);

                // Both banners draw the same slider bodies. Type 1 uses tail frames 2 and 1, type
                // 0 uses tail frames 1 and 0.
                if (effectType == 1) {
                    sliderSheet.drawFrame(g, 1, topX, areaHeight / 2 - sliderHeight);
                    sliderTailSheet.drawFrame(g, 2, (topX + sliderWidth) - sliderTailWidth, areaHeight / 2 - sliderHeight);

                    sliderSheet.drawFrame(g, 0, bottomX, areaHeight / 2 + sliderHeight);
                    sliderTailSheet.drawFrame(g, 1, (bottomX + sliderWidth) - sliderTailWidth, areaHeight / 2 + sliderHeight);
                } else if (effectType == 0) {
                    sliderSheet.drawFrame(g, 1, topX, areaHeight / 2 - sliderHeight);
                    sliderTailSheet.drawFrame(g, 1, (topX + sliderWidth) - sliderTailWidth, areaHeight / 2 - sliderHeight);

                    sliderSheet.drawFrame(g, 0, bottomX, areaHeight / 2 + sliderHeight);
                    sliderTailSheet.drawFrame(g, 0, (bottomX + sliderWidth) - sliderTailWidth, areaHeight / 2 + sliderHeight);
                }

            } else if (effectType == 8) {
                // For duration 28, the timer image flies in over frames 0..6 ((28 - 14)/2 = 7) and
                // holds the centre with a shake on 7..9. It leaves right from (28 + 14)/2 = 21,
                // while its black band grows 2 * areaWidth / effectDuration px per frame.
                int frame = effectDuration - effectTimer;
                int timerX;
                int shake;

                if (frame >= 0 && frame < (effectDuration - 14) / 2) {
                    timerX = ((frame * (areaWidth / 2 + timerImageWidth)) / (((effectDuration - 14) / 2))) - ((3 * timerImageWidth) / 2);

                } else if ((effectDuration + 14) / 2 <= frame && frame < effectDuration + 3) {
                    timerX = (((frame - (effectDuration + 14) / 2) * (areaWidth / 2 + timerImageWidth)) / (((effectDuration - 14) / 2))) + ((areaWidth - timerImageWidth) / 2);
                } else {
                    shake = 0;
                    if (frame == (effectDuration - 14) / 2) {
                        shake = 1;
                    } else if (frame == (effectDuration - 14) / 2 + 1) {
                        shake = -1;
                    } else if (frame == (effectDuration - 14) / 2 + 2) {
                        shake = 1;
                    }
                    timerX = ((areaWidth - timerImageWidth) / 2) + shake;
                }

                ImageUtil.fillRect(g, 0, (areaHeight - timerImageHeight) / 2, ((frame * areaWidth) << 1) / effectDuration, timerImageHeight, 0);
                ImageUtil.drawImage(g, timerImage, timerX, (areaHeight - timerImageHeight) / 2);

            }

            // The badge shows steadily while effectTimer stays above duration/4 + duration/2 (21
            // of 28, the first six calls). After that it shows only when frameCounter & 7 exceeds
            // 3.
            if (effectKind != -1 && (effectTimer > effectDuration / 4 + effectDuration / 2 || (KeyInput.frameCounter & 7) > 3)) {
                effectSheet.drawFrame(g, 0, effectX, effectY);
                // Frame 0 is the left cell and frame 1 the right cell. The middle cell is the
                // frame equal to effectKind (2..7); other kinds show only the two end cells.
                effectSheet.drawFrame(g, 1, effectX + 2 * effectUnit, effectY);

                if (effectKind == 2) {
                    effectSheet.drawFrame(g, 2, effectX + effectUnit, effectY);
                } else if (effectKind == 3) {
                    effectSheet.drawFrame(g, 3, effectX + effectUnit, effectY);
                } else if (effectKind == 4) {
                    effectSheet.drawFrame(g, 4, effectX + effectUnit, effectY);
                } else if (effectKind == 5) {
                    effectSheet.drawFrame(g, 5, effectX + effectUnit, effectY);
                } else if (effectKind == 6) {
                    effectSheet.drawFrame(g, 6, effectX + effectUnit, effectY);
                } else if (effectKind == 7) {
                    effectSheet.drawFrame(g, 7, effectX + effectUnit, effectY);
                }
            }
        }
        // The effect is cleared only when the decrement above lands exactly on 0.
        if (effectTimer == 0) {
            effectTimer = -1;
            effectKind = -1;
            effectType = -1;
        }
    }

    /**
     * Accepts -1 (no cursor) up to tileCount - 1 and ignores other values, as well as any call
     * during a flip past its first frame. It resets touchState so the cursor can show.
     */
    public static void selectTile(int tileIdx) {
        if (tileIdx >= -1 && tileIdx < tileCount) {
            if (flipTimer > 0) {
                return;
            }
            selectedIndex = tileIdx;
            touchState = -1;
        }
    }

    /**
     * Cell -1 (back shown) becomes 3 and cell 1 (face shown) becomes 2. Any other state, an index
     * out of range, no board, or a flip past frame 0 returns false. One flipTimer serves all
     * cells, so cells started in the same frame flip together.
     */
    public static boolean flipTile(int tileIdx) {
        if (flipTimer > 0) {
            return false;
        }
        if (columns == 0) {
            return false;
        }
        if (tileIdx >= 0 && tileIdx < tileCount) {
            if (tileStates[tileIdx] == -1) {
                tileStates[tileIdx] = 3;
            } else {
                if (tileStates[tileIdx] != 1) {
                    return false;
                }
                tileStates[tileIdx] = 2;
            }
            flipTimer = 0;
            return true;
        }
        return false;
    }

    /**
     * State 0 becomes 5 and any other state becomes 4. Several calls before the next paintBoard
     * share one timer, since only a count above 0 blocks them; out-of-range indices and an empty
     * board are ignored.
     */
    public static void markTile(int tileIdx) {
        if (mismatchTimer > 0) {
            return;
        }
        if (tileIdx < 0 || tileIdx >= tileCount || columns == 0) {
            return;
        }
        if (tileStates[tileIdx] == 0) {
            tileStates[tileIdx] = 5;
        } else {
            tileStates[tileIdx] = 4;
        }
        mismatchTimer = 0;
    }

    public static boolean isAnimating() {
        // Covers the flip, mismatch, match and highlight timers but not effectTimer.
        if (flipTimer >= 0 || mismatchTimer >= 0 || matchAnimTimer >= 0 || resetTimer >= 0) {
            return true;
        }
        return false;
    }

    // startMatchAnim — shows the matched tile's back image once, twice or four times (mode 1, 2, other).
    public static void startMatchAnim(int tileId, byte mode) {
        // Ignored while a match animation is past its first frame and in reverse mode. tileId
        // indexes tileImagesBack, so it must lie in 0..19.
        if (matchAnimTimer > 0) {
            return;
        }
        if (reverseMode) {
            return;
        }
        matchAnimTimer = 0;
        matchAnimTile = tileId;
        matchAnimMode = mode;
    }

    /**
     * Every face-up (state 1) cell with this id becomes state 6, which blinks, and the 20-frame
     * reset timer restarts; paintBoard then returns those cells to 1.
     */
    public static void highlightMatches(int tileId) {
        for (int i = 0; i < tileCount; i++) {
            if (tileStates[i] == 1 && tileIds[i] == tileId) {
                tileStates[i] = 6;
            }
        }
        resetTimer = 0;
    }

    /**
     * Both overlay setters replace the shared index list. Colour outlines appear only while
     * overlayImage is null, so going back to outlines takes setOverlay(null, ...) or releaseBoard.
     */
    public static void setOverlay(Image overlay, int[] indices) {
        overlayImage = overlay;
        overlayIds = indices;
    }

    public static void setOverlayColor(int color, int[] indices) {
        overlayColor = color;
        overlayIds = indices;
    }

    // showScore — kinds 0, 1 and 8 are full-screen banners; other kinds show a badge beside the meter.
    public static void showScore(int kind) {
        if (kind != 0 && kind != 1 && kind != 8) {
            // The badge follows the meter's fill top: at 50 % with panelHeight 70, offsetY is 35,
            // so it sits at panelY + 35, three cells left of the meter, for 28 frames.
            int progressH = (progress * panelHeight) / 100;
            int offsetY = panelHeight - progressH;

            effectKind = kind;
            effectX = panelX - 3 * effectUnit;

            effectY = panelY + offsetY;
            effectDuration = 28;
        } else {
            // Banner durations are 31 frames for types 0 and 1 and 28 frames for type 8.
            effectType = kind;

            if (kind == 0) {
                effectDuration = 31;
            }
            if (kind == 1) {
                effectDuration = 31;
            }
            if (kind == 8) {
                effectDuration = 28;
            }
        }
        effectTimer = effectDuration;
    }

    // paintPanel — draws the vertical time meter; it blinks once progress drops below 20.
    public static void paintPanel(Graphics g) {
        // For example, panelHeight 70 at 50 % gives a 35-px fill and a 35-px empty part above it.
        int progressH = (progress * panelHeight) / 100;
        int offsetY = panelHeight - progressH;

        // Below 20 % the meter switches between sheets A and B on each call; at 20 % or more it
        // stays on A.
        if (progress < 0x14) {
            blinkPhase = !blinkPhase;
        } else {
            blinkPhase = false;
        }

        SpriteSheet activeSheet;
        int i;
        int repeats;

        activeSheet = rowSheetA;
        if (blinkPhase) {
            activeSheet = rowSheetB;
        }

        ImageUtil.saveClip(g);
        // The clip keeps the stacked frames inside the space between the caps.
        ImageUtil.setClip(g, panelX, panelY + footerBarOffset, rowSheetHeight, panelHeight);

        // Frame 3 is stacked downward from the fill top, one copy more than whole steps fit, so
        // the remainder is covered and the clip trims the overflow; e.g. a 30-px fill with 8-px
        // steps draws 4 copies.
        i = progressH / reelStepY + 1;
        for (repeats = 0; repeats < i; repeats++) {
            activeSheet.drawFrame(g, 3, panelX, panelY + offsetY + footerBarOffset + repeats * reelStepY);

        }
        // Frame 1 is stacked upward from the fill top through the empty part, again with one extra
        // copy for the remainder.
        int segmentCount = offsetY / rowSheetWidth + 2;

        for (i = 1; i < segmentCount; i++) {
            activeSheet.drawFrame(g, 1, panelX, panelY + offsetY + footerBarOffset - i * rowSheetWidth);
        }

        // The fill top gets frame 2 while timed and at 99 % or less; otherwise it gets frame 3.
        if (startTime != 9999 && progress <= 0x63) {
            activeSheet.drawFrame(g, 2, panelX, panelY + offsetY + footerBarOffset);
        } else {
            activeSheet.drawFrame(g, 3, panelX, panelY + offsetY + footerBarOffset);
        }

        // The caps are drawn after the clip is restored, so they are not trimmed.
        ImageUtil.restoreClip(g);
        activeSheet.drawFrame(g, 0, panelX, panelY);
        activeSheet.drawFrame(g, 4, panelX, panelY + (88 - footerBarHeight));
    }

    /**
     * Same formula as updateTimer but without clamping, so the result goes negative once time runs
     * out.
     */
    public static int remainingTime() {
        int actualTime = (int) (System.currentTimeMillis() / 1000) - startTime;
        actualTime -= pausedTime;
        return timeLimit - actualTime;
    }

    /**
     * A timed game needs this set to a nonzero value before updateTimer runs, since progress
     * divides by it.
     */
    public static void setTimeLimit(int seconds) {
        timeLimit = seconds;
    }

    /**
     * Moving startTime forward shrinks the elapsed count, so the remaining time grows by the same
     * amount: 40 s left plus addTime(15) gives 55.
     */
    public static void addTime(int seconds) {
        startTime += seconds;
    }

    // runGc — every 15th call, collects garbage when at most half of the heap is free.
    private static void runGc(int gapAfter) {
        // gcCountdown counts 14 down to 0, so the heap is checked on one call in fifteen.
        if (gcCountdown > 0) {
            gcCountdown--;
            return;
        }
        gcCountdown = 14;
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Collects only when free memory is at most half the current heap total, e.g. 300 KB free
        // of 1000 KB.
        if (free > total * 50L / 100L) {
            return;
        }
        System.gc();
    }
}
