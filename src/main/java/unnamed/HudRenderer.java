/*
 * Draws the HUD for a MIDP game on the shared GameContext graphics. This covers menu backdrops and
 * borders, bevelled panels and buttons, scroll arrows, the top status strip, the bottom skill
 * slots, the battle action queue, stat bars and floating combat effects. The loader methods fill
 * static Image and Sprite fields and the layout metrics through initLayout. The draw methods read
 * those fields together with GameContext's screen size, so a matching loader has to run before
 * drawing, and releaseImages nulls the fields again. drawBattleEffects clears per-stat flags that
 * drawBattleStats reads before copying pending modifiers into its stored values, so the indicator
 * state depends on which of the two ran last in a frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static, so all callers share one set of layout numbers and loaded assets.
 */
public final class HudRenderer {
    public static int textPaddingY = 6;
    public static int textPaddingX = 6;

    public static int borderSize = 3;

    /**
     * Margin from the screen edge for portraits, bars and sliding effect badges. It is also scaled
     * by six in the queue slot x and by two in the potion count x.
     */
    private static int edgeMargin = 3;
    /**
     * Margin used to place the action queue frame, the in-game menu button and the enemy portrait
     * from the right edge.
     */
    private static int iconMargin = 3;
    
    /**
     * Added to the y of every sprite in the action queue row.
     */
    private static int queueOffsetY;
    /**
     * Added to the x of every sprite in the action queue row. It shifts the whole row right,
     * against the six edge margins subtracted there.
     */
    private static int queueOffsetX;
    /**
     * Vertical offset of the selected item name inside the lower action queue frame.
     */
    private static int textOffsetY;
    private static int slotGap; // Horizontal gap between consecutive skill/item slots at the bottom HUD.
    /**
     * X of the first bottom slot. Later slots step right by slot width plus slotGap.
     */
    private static int slotStartX;
    private static int panelInset;   // Horizontal gap between a combatant portrait and its stat bars.
    private static int barInset;     // Extra inset applied to bar colour fills relative to their containing panel.
    /**
     * Y offset of the stat bar fills below the 3-pixel top margin.
     */
    private static int barTop;
    /**
     * Full bar width in pixels at a maximum value. The inner highlight uses two pixels less.
     */
    private static int barLength;
    /**
     * Bar height. The outer fill draws barHeight - 4 pixels and the inner line barHeight - 6.
     */
    private static int barHeight;
    /**
     * Distance from the screen bottom to the bottom of the lower action queue frame.
     */
    private static int queueBottom;
    /**
     * Distance from the screen bottom to the bottom edge of the skill slots.
     */
    private static int statusBottom;
    
    /** Vertical offset (pixels) of the top status panels. */
    public static int topOffset;
    
    /** Vertical text offset inside the bottom HUD buttons. */
    public static int buttonTextOffsetY;
    
    public static int gap;
    public static int lineOffset;
    public static int rowSpacing;
    public static int rowHeight;
    /**
     * Left edge of the leftmost status panel and first button, derived in initLayout. Right-hand
     * panels end at screenWidth - panelLeftX, so the strip is symmetric.
     */
    public static int panelLeftX;  
    public static int columnWidth;
    public static int panelWidth;
    public static int panelHeight;
    
    /**
     * Frame behind each stat bar. It is drawn three times on each side, stacked with a 2-pixel
     * gap.
     */
    private static Image statsImage;
    public static Sprite arrowRedSprite;
    public static Sprite arrowGreySprite;
    public static Sprite arrowYellowSprite;
    public static Sprite scrollRedSprite;
    public static Sprite scrollGreySprite;
    public static Sprite scrollYellowSprite;
    public static Sprite menuCornerSprite;
    public static Image actionQueueImage;
    /**
     * Only set by loadMapMarkers.
     */
    public static Image locationMarkImage, waypointMarkImage;
    public static Sprite locationAnimSprite;
    public static Image greyImage;
    public static Image ingameMenuImage;
    public static Image highlightRedImage;
    
    /**
     * Loaded only for a 176x208 screen. Other sizes never touch it and draw the frame from
     * menuBorderSprite instead.
     */
    private static Image borderImage;
    private static Image menuBackImage;

    public static Sprite menuBorderSprite;
    /**
     * One quarter of the menu backdrop. drawBackground mirrors it into the other quarters.
     */
    private static Sprite menuBackSprite;
    
    private static Image protMagicImage;
    private static Image protMeleeImage;
    private static Image protFireImage;
    private static Image attribPositiveImage;
    private static Image attribNegativeImage;
    private static Image attribNeutralImage;
    private static Image goldImage;
    private static Image healthImage;
    
    /**
     * The show flags are set true at the start of each drawBattleEffects call and cleared while a
     * modifier for that stat is animating. drawBattleStats copies a new pending value only while
     * its flag is true.
     */
    private static boolean showP1Stat0 = false;
    private static boolean showP1Stat1 = false;
    private static boolean showP1Stat2 = false;
    
    private static boolean showP2Stat0 = false;
    private static boolean showP2Stat1 = false;
    private static boolean showP2Stat2 = false;
    
    /**
     * Last pending modifier values shown as attribute markers. They are held back while the
     * matching fly-in animation runs.
     */
    private static int prevP1Stat0 = 0;
    private static int prevP1Stat1 = 0;
    private static int prevP1Stat2 = 0;
    
    private static int prevP2Stat0 = 0;
    private static int prevP2Stat1 = 0;
    private static int prevP2Stat2 = 0;
    
    /**
     * Only tested for null in releaseImages, to decide whether the digit images need unloading.
     */
    private static DigitRenderer digitFont;
    /**
     * A 32x32 ARGB block tiled by fillBackdrop. It is null until initBackBuffer runs and after
     * releaseImages.
     */
    private static int[] backBuffer;

    /* ----------------------------------------------------------------------
     * Asset Loading
     * ---------------------------------------------------------------------- */

    private static void loadHudIcons() {
        // greyImage is loaded here and again in loadGameAssets, so either load path leaves it set.
        healthImage = ImageLoader.load("/data/interface/R176x220/map_health.png");
        goldImage = ImageLoader.load("/data/interface/R176x220/map_gold.png");
        greyImage = ImageLoader.load("/data/interface/R176x220/grey.png");
    }

    /** Loads the shared menu chrome sprites and sets the HUD layout metrics. */
    private static void initLayout() {
        // Only an exact 176x208 screen gets the single full-screen border and backdrop images.
        // Other sizes keep whatever those fields held and rely on the sprite path in
        // drawBackground and drawBorder.
        if (GameContext.screenWidth == 176 && GameContext.screenHeight == 208) {
            borderImage = ImageLoader.load("/data/interface/R176x220/border_176x208.png");
            menuBackImage = ImageLoader.load("/data/interface/R176x220/menu_back.png");
        }

        // img is reused for each load. Its last value, the menu back tile, must survive until
        // menuBackSprite is built at the end, so later images use their own variables.
        Image img;
        img = ImageLoader.load("/data/interface/R176x220/arrow_red.png");
        arrowRedSprite = new Sprite(img);
        img = ImageLoader.load("/data/interface/R176x220/arrow_grey.png");
        arrowGreySprite = new Sprite(img);
        img = ImageLoader.load("/data/interface/R176x220/arrow_yellow.png");
        arrowYellowSprite = new Sprite(img);
        
        img = ImageLoader.load("/data/interface/R176x220/scroll_red.png");
        scrollRedSprite = new Sprite(img);
        img = ImageLoader.load("/data/interface/R176x220/scroll_grey.png");
        scrollGreySprite = new Sprite(img);
        img = ImageLoader.load("/data/interface/R176x220/scroll_yellow.png");
        scrollYellowSprite = new Sprite(img);
        
        img = ImageLoader.load("/data/interface/R176x220/menu_border_tile.png");
        menuBorderSprite = new Sprite(img);
        img = ImageLoader.load("/data/interface/R176x220/menu_corner.png");
        menuCornerSprite = new Sprite(img);
        img = ImageLoader.load("/data/interface/R176x220/menu_back_tile.png");
        // This image is read only for its width, which feeds panelLeftX.
        Image panelImage =  ImageLoader.load("/data/interface/R176x220/m_map_places.png");
        highlightRedImage =  ImageLoader.load("/data/interface/R176x220/highlight_red.png");

        // The metrics are reassigned on every call, so any change made from outside to a public
        // one is lost the next time a loader runs.
        topOffset = 2;
        buttonTextOffsetY = 0;
        rowHeight = 3;
        lineOffset = 0;
        gap = 2;
        rowSpacing = 3;
        columnWidth = 26;

        queueOffsetY = 0;
        queueOffsetX = 10;
        textOffsetY = 2;
        slotGap = 3;
        slotStartX = 3;
        panelInset = 8;
        barInset = 4;
        barTop = 3;
        barLength = 34;
        barHeight = 7;
        queueBottom = 14;
        statusBottom = 20;
        panelWidth = 37;
        panelHeight = 14;
        int panelImageWidth = panelImage.getWidth();
        // The strip is centred on the screen, so panelLeftX is measured from the centre. With
        // screenWidth 176 and a 20-pixel image it is 88 - 10 - 8 - 40 = 30.
        panelLeftX = GameContext.screenWidth / 2 - panelImageWidth / 2 - 2 * gap - 2 * panelImageWidth;
        
        // Built here rather than at the load because img still holds the back tile; panelImage and
        // highlightRedImage went into separate variables.
        menuBackSprite = new Sprite(img);
    }

    /** Reloads the menu chrome and layout metrics. */
    public static void resetLayout() {
        initLayout();
    }

    /**
     * The full battle load: layout, backdrop buffer, digit images and factory sprites, then
     * protection, attribute, stats, queue, grey and menu images. It does not load the map health
     * and gold icons that drawStatusBar needs.
     */
    public static void loadGameAssets() {
        initLayout();
        initBackBuffer();
        // Creating this instance marks the digit images as loaded for releaseImages.
        digitFont = new DigitRenderer();
        DigitRenderer.loadImages();
        Factory.loadSprites();

        protMagicImage = ImageLoader.load("/data/interface/R176x220/prot_mag.png");
        protMeleeImage = ImageLoader.load("/data/interface/R176x220/prot_mel.png");
        protFireImage = ImageLoader.load("/data/interface/R176x220/prot_fire.png");

        attribPositiveImage = ImageLoader.load("/data/interface/R176x220/attrib_pos.png");
        attribNeutralImage = ImageLoader.load("/data/interface/R176x220/attrib_neu.png");
        attribNegativeImage = ImageLoader.load("/data/interface/R176x220/attrib_neg.png");

        statsImage = ImageLoader.load("/data/interface/R176x220/stats.png");
        
        actionQueueImage = ImageLoader.load("/data/interface/R176x220/action_queue.png");
        
        greyImage = ImageLoader.load("/data/interface/R176x220/grey.png");

        ingameMenuImage = ImageLoader.load("/data/interface/R176x220/ingame_menu.png");
    }

    /**
     * Builds the block only when it is missing. Repeated loads therefore keep the existing array
     * until releaseImages sets it to null.
     */
    private static void initBackBuffer() {
        if (backBuffer == null) {
            backBuffer = new int[32 * 32];
            for (int i = 0; i < backBuffer.length; i++) {
                // Alpha 0x44 over black RGB. Because fillBackdrop passes processAlpha true, this
                // dims what lies beneath rather than covering it.
                backBuffer[i] = 0x44000000;
            }
        }
    }

    /** Reloads the menu chrome and layout metrics. */
    public static void refreshLayout() {
        initLayout();
    }

    /**
     * Reruns the layout and creates the backdrop buffer only if it is absent.
     */
    public static void reloadBackBuffer() {
        initLayout();
        initBackBuffer();
    }

    /**
     * The map HUD load: layout, health, gold and grey icons, backdrop buffer and factory sprites.
     * reloadHudAssets runs the same four steps.
     */
    public static void loadHudAssets() {
        initLayout();
        loadHudIcons();
        initBackBuffer();
        Factory.loadSprites();
    }

    /**
     * Same steps and order as loadHudAssets.
     */
    public static void reloadHudAssets() {
        initLayout();
        loadHudIcons();
        initBackBuffer();
        Factory.loadSprites();
    }

    /**
     * Any exception is printed and swallowed. Fields assigned after the failing load keep their
     * previous values, and the caller is not told.
     */
    public static void loadMapMarkers() {
        try {
            initLayout();
            loadHudIcons();
            initBackBuffer();
            
            locationMarkImage = ImageLoader.load("/data/interface/R176x220/location_mark.png");
            waypointMarkImage = ImageLoader.load("/data/interface/R176x220/waypoint_mark.png");
            Image animImage = ImageLoader.load("/data/interface/R176x220/location_anim.png");
            // Slices the image into 14x20 frames. MIDP throws IllegalArgumentException when the
            // image size is not a multiple of the frame size, and that lands in the catch below.
            locationAnimSprite = new Sprite(animImage, 14, 20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Draws the tiled backdrop and decorative border
    public static void drawBackground(Graphics g, int maxWidth, int maxHeight) {
        // Otherwise the backdrop is the same quarter tile painted four times as a 2x2 grid: plain
        // top-left, mirrored top-right, flipped bottom-left and rotated 180 bottom-right, which
        // gives a symmetric picture.
        if (GameContext.screenHeight == 208 && GameContext.screenWidth == 176) {
            GameContext.graphics.drawImage(menuBackImage, 0, 0, 0);
        } else {
            menuBackSprite.setTransform(Sprite.TRANS_NONE);
            menuBackSprite.setPosition(0, 0);
            menuBackSprite.paint(g);
            
            menuBackSprite.setTransform(Sprite.TRANS_MIRROR);
            menuBackSprite.setPosition(menuBackSprite.getWidth(), 0);
            menuBackSprite.paint(g);
            
            menuBackSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
            menuBackSprite.setPosition(0, menuBackSprite.getHeight());
            menuBackSprite.paint(GameContext.graphics);
            
            menuBackSprite.setTransform(Sprite.TRANS_ROT180);
            menuBackSprite.setPosition(menuBackSprite.getWidth(), menuBackSprite.getHeight());
            menuBackSprite.paint(g);
            
            // Only one extra column is added and no extra rows. For an 88-pixel tile and maxWidth
            // 240, the area is wider than 176, so a third column at x 176 is painted for the top
            // and bottom halves.
            if (maxWidth > (menuBackSprite.getWidth() << 1)) {
                menuBackSprite.setTransform(Sprite.TRANS_NONE);
                menuBackSprite.setPosition(menuBackSprite.getWidth() << 1, 0);
                menuBackSprite.paint(g);

                menuBackSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                menuBackSprite.setPosition(menuBackSprite.getWidth() << 1, menuBackSprite.getHeight());
                menuBackSprite.paint(GameContext.graphics);
            }
        }
        // Drawn last so the frame sits above the backdrop.
        drawBorder(g, maxWidth, maxHeight);
    } 

    /**
     * On other sizes the corner tile is mirrored into each corner, using maxWidth and maxHeight to
     * reach the right and bottom edges.
     */
    public static void drawBorder(Graphics g, int maxWidth, int maxHeight) {
        if (GameContext.screenHeight == 208 && GameContext.screenWidth == 176) {
            GameContext.graphics.drawImage(borderImage, 0, 0, 0);
        } else {
            menuBorderSprite.setTransform(Sprite.TRANS_NONE);
            menuBorderSprite.setPosition(0, 0);
            menuBorderSprite.paint(g);
            
            menuBorderSprite.setTransform(Sprite.TRANS_MIRROR);
            menuBorderSprite.setPosition(maxWidth - menuBorderSprite.getWidth(), 0);
            menuBorderSprite.paint(g);
            
            menuBorderSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
            menuBorderSprite.setPosition(0, maxHeight - menuBorderSprite.getHeight());
            menuBorderSprite.paint(g);
            
            menuBorderSprite.setTransform(Sprite.TRANS_ROT180);
            menuBorderSprite.setPosition(maxWidth - menuBorderSprite.getWidth(), maxHeight - menuBorderSprite.getHeight());
            menuBorderSprite.paint(g);
            
            if (maxWidth > (menuBorderSprite.getWidth() << 1)) {
                // setClip replaces the clip outright. The caller's clip is saved here and restored
                // after the strip so later drawing is not confined to it.
                int prevClipX = g.getClipX();
                int prevClipY = g.getClipY();
                int prevClipW = g.getClipWidth();
                int prevClipH = g.getClipHeight();

                // Confines painting to the column between the left and right corner pieces. With a
                // 60-pixel tile the clip spans x 60 to 120 and the tile painted at x 40 shows its
                // columns 20 to 59 at x 60 to 99.
                g.setClip(menuBorderSprite.getWidth(), 0, menuBorderSprite.getWidth(), maxHeight);

                menuBorderSprite.setTransform(Sprite.TRANS_NONE);
                menuBorderSprite.setPosition(menuBorderSprite.getWidth() - 20, 0);
                menuBorderSprite.paint(g);

                menuBorderSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                menuBorderSprite.setPosition(menuBorderSprite.getWidth() - 20, maxHeight - menuBorderSprite.getHeight());
                menuBorderSprite.paint(g);
                
                g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
            }
        }
    }
    
    /**
     * A plain frame: no corner sprites and the normal outer colours.
     */
    public static void drawPanel(int top, int left, int bottom, int right, Graphics g) {
        drawPanelFrame(top, left, bottom, right, g, false, false);
    }

    /**
     * Paints a bevelled rectangle line by line. First a solid fill, then on each side an outline,
     * a mid line, a black line and three lighter inner lines. activated only darkens the outline
     * and mid colours; highlighted also paints four corner sprites. right and bottom are
     * inclusive, so the panel covers right - left + 1 columns.
     */
    private static void drawPanelFrame(int top, int left, int bottom, int right, Graphics g, boolean highlighted, boolean activated) {
        int mid = 0xC5B5AC;
        int outline = 0xA38A7B;
        if (activated) {
        	outline = 0x867266;
        	mid = 0xAB9A91;
        }
        
        g.setColor(0xD0C9AF);
        // The fill must come first so every line is drawn on top of it.
        g.fillRect(left, top, right - left, bottom - top);
        
		g.setColor(outline);
        g.drawLine(left, top, left, bottom);
        
        g.setColor(mid);
        g.drawLine(left + 1, top, left + 1, bottom);
        
		g.setColor(0x000000);
        g.drawLine(left + 2, top, left + 2, bottom);
        
		g.setColor(0xB5AF9A);
        // The left inner lines start one row lower each time and stop short at the bottom, giving
        // a mitred corner. The right inner lines run the full height.
        g.drawLine(left + 3, top + 3, left + 3, bottom);
        
		g.setColor(0xBAB4A1);
        g.drawLine(left + 4, top + 4, left + 4, bottom - 2);
        
		g.setColor(0xC6BFA7);
        g.drawLine(left + 5, top + 5, left + 5, bottom - 3);
        
		g.setColor(outline);
        g.drawLine(right - 2, top, right - 2, bottom);
        
        g.setColor(mid);
        g.drawLine(right - 1, top, right - 1, bottom);
        
		g.setColor(0x000000);
        g.drawLine(right, top, right, bottom);
        
		g.setColor(0xB5AF9A);
        g.drawLine(right - 3, top, right - 3, bottom);
        
		g.setColor(0xBAB4A1);
        g.drawLine(right - 4, top, right - 4, bottom);
        
		g.setColor(0xC6BFA7);
        g.drawLine(right - 5, top, right - 5, bottom);
        
		g.setColor(outline);
        g.drawLine(left + 1, top, right - 1, top);
        
        g.setColor(mid);
        g.drawLine(left + 2, top + 1, right - 2, top + 1);
        
		g.setColor(0x000000);
        g.drawLine(left + 3, top + 2, right - 3, top + 2);
        
		g.setColor(0xB5AF9A);
        g.drawLine(left + 3, top + 3, right - 3, top + 3);
        
		g.setColor(0xBAB4A1);
        g.drawLine(left + 4, top + 4, right - 4, top + 4);
        
		g.setColor(0xC6BFA7);
        g.drawLine(left + 5, top + 5, right - 5, top + 5);

		g.setColor(outline);
        // The bottom bevel mirrors the top: the black line sits on the outermost row (bottom) and
        // the lighter lines step inward.
        g.drawLine(left + 3, bottom - 2, right - 2, bottom - 2);
        
        g.setColor(mid);
        g.drawLine(left + 2, bottom - 1, right - 2, bottom - 1);
        
		g.setColor(0x000000);
        g.drawLine(left + 1, bottom, right - 1, bottom);
        
		g.setColor(0xB5AF9A);
        g.drawLine(left + 4, bottom - 3, right - 4, bottom - 3);
        
		g.setColor(0xBAB4A1);
        g.drawLine(left + 5, bottom - 4, right - 5, bottom - 4);
        
		g.setColor(0xC6BFA7);
        g.drawLine(left + 6, bottom - 5, right - 6, bottom - 5);
        
        // One corner sprite is rotated into each corner. The bottom two are lowered by one pixel
        // because the frame's bottom line is drawn at bottom itself.
        if (highlighted) {
            menuCornerSprite.setTransform(Sprite.TRANS_ROT270);
            menuCornerSprite.setPosition(left, top);
            menuCornerSprite.paint(GameContext.graphics);
            
            menuCornerSprite.setTransform(Sprite.TRANS_NONE);
            menuCornerSprite.setPosition(right - menuCornerSprite.getWidth(), top);
            menuCornerSprite.paint(GameContext.graphics);
            
            menuCornerSprite.setTransform(Sprite.TRANS_ROT90);
            menuCornerSprite.setPosition(right - menuCornerSprite.getWidth(), bottom - menuCornerSprite.getHeight() + 1);
            menuCornerSprite.paint(GameContext.graphics);
            
            menuCornerSprite.setTransform(Sprite.TRANS_ROT180);
            menuCornerSprite.setPosition(left, bottom - menuCornerSprite.getHeight() + 1);
            menuCornerSprite.paint(GameContext.graphics);
        }
    }
    
    // Tiles the translucent backdrop block over the whole screen
    public static void fillBackdrop() {
        // Covers the screen with screenWidth/32 + 1 columns and screenHeight/32 + 1 rows. On a
        // 176x208 screen that is 6 by 7 blocks, the last column at x 160 being 16 wide and the
        // last row at y 192 being 16 tall. Every block reads the same array with scanlength 32, so
        // a partial block uses its top-left part.
        for (int i = 0; i < GameContext.screenWidth/32 + 1; ++i) {
            for (int j = 0; j < GameContext.screenHeight/32 + 1; ++j) {
                GameContext.graphics.drawRGB(backBuffer, 0, 32, i * 32, j * 32, Math.min(32, GameContext.screenWidth - i * 32), Math.min(32, GameContext.screenHeight - j * 32), true);
            }
        }
    }

    /**
     * Left panel holds HP text and the health icon, the centre panel the level, and the right
     * panel gold text and the gold icon. The side panels mirror each other around the screen
     * centre. showPreviousLevel shows level minus one.
     */
    public static void drawStatusBar(boolean showPreviousLevel) {
        drawPanel(topOffset - 1, panelLeftX, panelHeight + topOffset - 1, GameContext.screenWidth / 2 - panelWidth / 2 - gap, GameContext.graphics);
        // For a 176-pixel screen and panelWidth 37, the centre panel spans x 70 to 106 and the
        // left panel ends at 68. This text is placed at 66, one gap inside that edge.
        TextUtil.drawString(GameContext.player.getCurHp() + "/" + GameContext.player.getMaxHp(), GameContext.screenWidth / 2 - panelWidth / 2 - gap * 2, topOffset + lineOffset, 2);
        GameContext.graphics.drawImage(healthImage, panelLeftX + 3, topOffset + 2, 0);
        
        drawPanel(topOffset - 1, GameContext.screenWidth / 2 - panelWidth / 2, panelHeight + topOffset - 1, GameContext.screenWidth / 2 + panelWidth / 2, GameContext.graphics);
        // x is the screen centre minus half the text width, so the label sits centred over the
        // middle panel.
        if (showPreviousLevel) {
            TextUtil.drawString("Lvl " + (GameContext.player.getCharacterLevel() - 1), GameContext.screenWidth / 2 - TextUtil.stringWidth("Lvl " + (GameContext.player.getCharacterLevel() - 1)) / 2, topOffset + lineOffset, 0);
        } else {
            TextUtil.drawString("Lvl " + GameContext.player.getCharacterLevel(), GameContext.screenWidth / 2 - TextUtil.stringWidth("Lvl " + GameContext.player.getCharacterLevel()) / 2, topOffset + lineOffset, 0);
        }
        
        drawPanel(topOffset - 1, GameContext.screenWidth / 2 + panelWidth / 2 + gap, panelHeight + topOffset - 1, GameContext.screenWidth - panelLeftX, GameContext.graphics);
        // Placed one gap inside the right panel's right edge, matching the HP text on the left.
        TextUtil.drawString(GameContext.player.stats.gold + "", GameContext.screenWidth - panelLeftX - gap, topOffset + lineOffset, 2);
        GameContext.graphics.drawImage(goldImage, GameContext.screenWidth / 2 + panelWidth / 2 + gap + 3, topOffset + 2, 0);
    }

    // Draws the three bottom HUD buttons with highlight states
    public static void drawButtons(String[] labels, boolean firstActive, boolean secondActive, boolean thirdActive) {
        TextUtil.setFont(1);
        
        // Three buttons with a gap between each share the width from panelLeftX to screenWidth -
        // panelLeftX. With a 176-pixel screen and panelLeftX 30, each is (176 - 60 - 4) / 3 = 37
        // wide, starting at 30, 69 and 108.
        int buttonWidth = (GameContext.screenWidth - panelLeftX * 2 - gap * 2) / 3;
        for (int i=0;i<3;++i) {
        	// labels needs at least three entries. A button whose label is the empty literal gets
        	// neither a frame nor text.
        	if (labels[i] != "") {
        		// An active button gets the darker activated frame; the others get the plain one.
        		if ((firstActive && i == 0) || (secondActive && i == 1) || (thirdActive && i == 2)) {
	                drawPanelFrame(GameContext.screenHeight - panelHeight - topOffset - 1, panelLeftX + i * (buttonWidth + gap), GameContext.screenHeight - topOffset - 1, panelLeftX + i * (buttonWidth + gap) + buttonWidth, GameContext.graphics, false, true);
                } else {
	                drawPanel(GameContext.screenHeight - panelHeight - topOffset - 1, panelLeftX + i * (buttonWidth + gap), GameContext.screenHeight - topOffset - 1, panelLeftX + i * (buttonWidth + gap) + buttonWidth, GameContext.graphics);
	            }
                // Centred horizontally on the button using half the label width.
                TextUtil.drawString(labels[i], panelLeftX + i * (buttonWidth + gap) + buttonWidth / 2 - TextUtil.stringWidth(labels[i]) / 2, GameContext.screenHeight - panelHeight - topOffset + buttonTextOffsetY);
        	}
        }
    }

    // Draws the left and right scroll arrows, highlighting the active one
    public static void drawScrollArrows(int x, int y, boolean leftActive, boolean rightActive) {
        // Both grey arrows are always drawn, at x and at its mirror from the right edge. A red
        // arrow is then drawn over one side. Left wins when both flags are set.
        scrollGreySprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
        scrollGreySprite.setPosition(x, y);
        scrollGreySprite.paint(GameContext.graphics);
        
        scrollGreySprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
        scrollGreySprite.setPosition(GameContext.screenWidth - x - scrollGreySprite.getWidth(), y);
        scrollGreySprite.paint(GameContext.graphics);
        
        if (leftActive) {
        	scrollRedSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
        	scrollRedSprite.setPosition(x, y);
        	scrollRedSprite.paint(GameContext.graphics);
        } else if (rightActive) {
        	scrollRedSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
        	scrollRedSprite.setPosition(GameContext.screenWidth - x - scrollGreySprite.getWidth(), y);
        	scrollRedSprite.paint(GameContext.graphics);
        }
    }
    
    /**
     * The up arrow is centred one pixel above y and the down arrow, rotated 180, two pixels below
     * bottomY. Each shows red when its flag is set, otherwise grey.
     */
    public static void drawVerticalScroll(int y, int bottomY, boolean topActive, boolean bottomActive) {
        scrollGreySprite.setTransform(Sprite.TRANS_NONE);
        scrollRedSprite.setTransform(Sprite.TRANS_NONE);
        
        if (topActive) {
            scrollRedSprite.setPosition(GameContext.screenWidth / 2 - scrollRedSprite.getWidth() / 2, y - 1 - scrollRedSprite.getHeight());
            scrollRedSprite.paint(GameContext.graphics);
        } else {
            scrollGreySprite.setPosition(GameContext.screenWidth / 2 - scrollGreySprite.getWidth() / 2, y - 1 - scrollGreySprite.getHeight());
            scrollGreySprite.paint(GameContext.graphics);
        }
        
        scrollGreySprite.setTransform(Sprite.TRANS_ROT180);
        scrollRedSprite.setTransform(Sprite.TRANS_ROT180);
        
        if (bottomActive) {
            scrollRedSprite.setPosition(GameContext.screenWidth / 2 - scrollRedSprite.getWidth() / 2, bottomY + 2);
            scrollRedSprite.paint(GameContext.graphics);
        } else {
            scrollGreySprite.setPosition(GameContext.screenWidth / 2 - scrollGreySprite.getWidth() / 2, bottomY + 2);
            scrollGreySprite.paint(GameContext.graphics);
        }
    }
    
    // Draws a panel with decorated corners
    public static void drawPanelSelected(int top, int left, int bottom, int right, Graphics g) {
    	// Same frame as drawPanel plus the four corner sprites.
    	drawPanelFrame(top, left, bottom, right, g, true, false);
    }
    
    // Releases static assets and buffers to free memory
    public static void releaseImages() {
        // After this, any draw method that reads these fields fails until a loader runs again.
        borderImage = null;
        menuBackImage = null;
        // Digit images are unloaded only if loadGameAssets created digitFont. Nulling it below
        // makes a second release skip this step.
        if (digitFont != null) {
            DigitRenderer.unloadImages();
        } 
        Factory.releaseSprites();
        ingameMenuImage = null;
        highlightRedImage = null;
        digitFont = null;
        
        statsImage = null;
        arrowRedSprite = arrowGreySprite = arrowYellowSprite = null;
        scrollRedSprite = scrollGreySprite = scrollYellowSprite = null;
        menuCornerSprite = null;
        actionQueueImage = null;
        protMeleeImage = protMagicImage = protFireImage = null;
        attribNegativeImage = attribNeutralImage = attribPositiveImage = null;
        goldImage = healthImage = null;
        locationMarkImage = waypointMarkImage = null;
        locationAnimSprite = null;
        greyImage = null;
        // A later initBackBuffer will allocate a fresh block.
        backBuffer = null;
    }
    
    // Draws the battle action queue and the in-game menu button
    public static void drawActionQueue(Combatant player) {
    	int slot,w,x,y,i,size;
    	// Returns before drawing anything, including the menu button, when the factory has no
    	// queue sprite.
    	Sprite queueSprite = Factory.getQueueSprite();
        if (queueSprite == null) {
            return;
        }
        Vector queue = player.actionQueue;
        w = queueSprite.getWidth();
        size = queue.size();
        // The frame is right-aligned, two icon margins from the edge, with its bottom queueBottom
        // pixels above the screen bottom.
        x = GameContext.screenWidth - actionQueueImage.getWidth() - iconMargin * 2;
        y = GameContext.screenHeight - queueBottom - actionQueueImage.getHeight();
        GameContext.graphics.drawImage(actionQueueImage, x, y, 0);
        // A second copy sits directly above, 2 pixels higher. The queued items are painted into
        // it.
        GameContext.graphics.drawImage(actionQueueImage, x, y - 2 - actionQueueImage.getHeight(), 0);
        // slot counts down from 4 for the first entry, and a larger slot lies further left, so the
        // first queued entry is leftmost. Each entry must be an Item.
        slot = 5;
        for (i=0;i<size;++i) {
        	--slot;
        	queueSprite.setFrame(((Item)queue.elementAt(i)).frameIndex);
        	// With screenWidth 176, edgeMargin 3, queueOffsetX 10 and 16-pixel frames, slot 4 is
        	// at x 84 and slot 3 at 101, a step of w + 1. Past five entries slot turns negative
        	// and x keeps growing to the right.
        	queueSprite.setPosition(GameContext.screenWidth - edgeMargin * 6 - w * (slot+1) - slot + queueOffsetX, GameContext.screenHeight - queueBottom - 2 * actionQueueImage.getHeight() + queueOffsetY);
            queueSprite.paint(GameContext.graphics);
        }
        
        // The menu button is right-aligned four icon margins from the edge and 3 pixels above the
        // bottom.
        GameContext.graphics.drawImage(ingameMenuImage, GameContext.screenWidth - ingameMenuImage.getWidth() - iconMargin * 4, GameContext.screenHeight - ingameMenuImage.getHeight() - 3, 0);
    }
    	    
    /**
     * effectId 3 reads pendingStamina, 4 reads pendingMana and any other id reads pendingEnergy.
     * Positive values get "+", negatives keep their own "-", and zero becomes "+-0", so 5 gives
     * "+5" and -2 gives "-2". Every branch assigns, so the result is never null.
     */
    private static String formatModifier(Combatant combatant, int effectId) {
        String diff = null;
        if (effectId == 3) {
            if (combatant.pendingStamina > 0) {
                diff = "+" + (combatant.pendingStamina);
            } else if (combatant.pendingStamina < 0) {
                diff = "" + (combatant.pendingStamina);
            } else {
                diff = "+-" + (combatant.pendingStamina);
            }
        } else if (effectId == 4) {
            if (combatant.pendingMana > 0) {
                diff = "+" + (combatant.pendingMana);
            } else if (combatant.pendingMana < 0) {
                diff = "" + (combatant.pendingMana);
            } else {
                diff = "+-" + (combatant.pendingMana);
            }
        } else {
            if (combatant.pendingEnergy > 0) {
                diff = "+" + (combatant.pendingEnergy);
            } else if (combatant.pendingEnergy < 0) {
                diff = "" + (combatant.pendingEnergy);
            } else {
                diff = "+-" + (combatant.pendingEnergy);
            }
        }
        return diff;
    }
    
    /**
     * Each effect's third value acts as its animation clock. Numbers rise as it grows, and
     * modifier badges slide in until 505 and then shrink toward their attribute marker. Both sides
     * use the player portrait's height, and the enemy badge also uses its width.
     */
    public static void drawBattleEffects(Combatant player, Combatant enemy) {
        int h = player.sprite.getHeight();
        int w = player.sprite.getWidth();
        int p1RowOffset = 0;
        int digitOffset = 0;
        int lastP1Offset = 0;
        int lastEffect = -1;
        Sprite slotSprite;
        String diffText;
        Point point;
        
        // The flags are reset every call, and only modifiers still in a queue clear them again.
        showP1Stat0 = showP1Stat1 = showP1Stat2 = true;
        showP2Stat0 = showP2Stat1 = showP2Stat2 = true;
        // The effect queue holds triples of (effect id, value, animation offset)
        for (int advance = 0; advance < player.effectQueue.size(); advance += 3) {
        	// Each queue must hold Integers in complete triples; a trailing partial triple makes
        	// elementAt throw.
        	int offset = (Integer)player.effectQueue.elementAt(advance + 2);
        	int amount = (Integer)player.effectQueue.elementAt(advance + 1);
        	int effectId;
        	switch ((effectId = (Integer) player.effectQueue.elementAt(advance))) {
            case 0:
            case 1:
            case 2:
                // Numbers spawned together are laid out next to each other
                if (lastP1Offset == offset && (lastEffect == 0 || lastEffect == 1 || lastEffect == 2))   {
                    digitOffset += DigitRenderer.measureWidth(amount + "+");
                }
                else   {
                    digitOffset = 0;
                }
                lastP1Offset = offset;
                lastEffect = effectId;
                // y = screenHeight/2 + 400 - offset, so at offset 400 the number sits at
                // mid-screen and rises one pixel per step. On a 208-pixel screen, offset 450 puts
                // it at y 54. Player numbers start 40 pixels left of centre.
                point = new Point(GameContext.screenWidth / 2 - 40, GameContext.screenHeight / 2 + 400 - ((Integer)player.effectQueue.elementAt(advance + 2)).intValue(), 0);
                // The effect id 0, 1 or 2 is passed on as the drawNumber style.
                if (effectId == 0)   {
                    DigitRenderer.drawNumber(amount, point.x - 3 + digitOffset, point.y, 0);
                }
                else if (effectId == 1)   {
                    DigitRenderer.drawNumber(amount, point.x - 3 + digitOffset, point.y, 1);
                }
                else   {
                    DigitRenderer.drawNumber(amount, point.x - 3 + digitOffset, point.y, 2);
                }
                break;
            
            case 3:
            case 4:
            case 5:
            	slotSprite = Factory.getSlotSprite();
            	diffText = formatModifier(player, effectId);
            	// Clearing the flag keeps drawBattleStats showing the old marker while this
            	// modifier is still on its way.
            	if (effectId == 3) showP1Stat0 = false;
            	else if (effectId == 4) showP1Stat1 = false;
            	else if (effectId == 5) showP1Stat2 = false;
            	int slotHeight = slotSprite.getHeight();
                // Consecutive modifiers spawned with the same offset stack downward, one slot
                // height apart on this side.
                if (lastP1Offset == offset && lastEffect >= 3 && lastEffect <= 5)   {
                	p1RowOffset += slotHeight;
                }
                else   {
                	p1RowOffset = 0;
                }
                // Slide-in phase. value = min(edgeMargin, -slotWidth + (offset - 400) * 3). With a
                // 24-pixel slot, offset 400 gives x -21, off screen. At offset 409 the cap is
                // reached and x stays at 6.
                if (offset < 505)
                {
                    int value = Math.min(edgeMargin, -slotSprite.getWidth() + (offset - 400) * 3);
                    // A fixed frame of the slot sheet is picked for each of the three stats.
                    if (effectId == 3) slotSprite.setFrame(21);
                    else if (effectId == 4) slotSprite.setFrame(18);
                    else slotSprite.setFrame(17);
                    // Placed below the portrait and one text line, plus this entry's row offset.
                    slotSprite.setPosition(edgeMargin + value, 3 + h + 2 + TextUtil.lineHeight() + p1RowOffset);
                    slotSprite.paint(GameContext.graphics);
                    TextUtil.setFont(2);
                    // The modifier text is right-aligned 4 pixels inside the badge.
                    TextUtil.drawString(diffText, slotSprite.getX() + slotSprite.getWidth() - 4 - TextUtil.stringWidth(diffText), slotSprite.getY() + 2, 0);
                }
                else
                {
                	// The modifier shrinks while moving onto its attribute indicator
                	int endY = h;
                	int startY = 3 + h + 2 + TextUtil.lineHeight() + p1RowOffset;
                    // The shrink phase runs from offset 505 to 520. For example, 505 gives
                    // progress 0, 512 gives about 0.47 and 520 gives 1. Offsets past 520 push
                    // progress above 1.
                    float progress = (float) (offset - 505) / 15;
                    // y moves linearly from the badge row up to the bottom of the portrait.
                    int y = startY - (int)(progress * (startY - endY));
                    // At progress 1, x equals the attribX that drawBattleStats computes for marker
                    // effectId - 3, plus one. So the square lands exactly where the positive or
                    // negative marker is drawn.
                    int x = edgeMargin + (int)(progress * (w / 2 - attribNeutralImage.getWidth() * 5 / 2 + (effectId - 3) * (attribNeutralImage.getWidth() * 2))) + 1;
                    // The square shrinks from the slot height to zero. Once it is under 8 pixels
                    // the inner squares get zero or negative sizes, and MIDP fillRect draws
                    // nothing for those.
                    int size = slotSprite.getHeight() - (int)(progress * slotSprite.getHeight());
                    // Three nested squares, each inset by 2 pixels, are drawn dark to light: green
                    // when the amount is above zero, red when it is zero or below.
                    if (amount > 0)
                    {
                    	GameContext.graphics.setColor(0x005C2D);
                    }
                    else
                    {
                    	GameContext.graphics.setColor(0x630000);
                    }
                    GameContext.graphics.fillRect(x, y, size, size);
                    if (amount > 0)
                    {
                    	GameContext.graphics.setColor(0x00F278);
                    }
                    else
                    {
                    	GameContext.graphics.setColor(0xFF0303);
                    }
                    GameContext.graphics.fillRect(x + 2, y + 2, size - 4, size - 4);
                    if (amount > 0)
                    {
                    	GameContext.graphics.setColor(0x77FFBA);
                    }
                    else
                    {
                    	GameContext.graphics.setColor(0xFE9090);
                    }
                    GameContext.graphics.fillRect(x + 4, y + 4, size - 8, size - 8);
                }
                lastP1Offset = offset;
                lastEffect = effectId;
                break;
            
            case 6:
                TextUtil.setFont(2);
                // Draws entry 14 of the active text table at half the screen width, just below the
                // portrait. The later message cases do the same with other entries.
                TextUtil.drawString(GameContext.activeTextTable.get(14), (GameContext.screenWidth >> 1), 3 + h + 2, 8);
                break;
            
            case 8:
                TextUtil.setFont(2);
                TextUtil.drawString(GameContext.activeTextTable.get(20), (GameContext.screenWidth >> 1), 3 + h + 2, 8);
                break;
            
            case 9:
                TextUtil.setFont(2);
                TextUtil.drawString(GameContext.activeTextTable.get(19), (GameContext.screenWidth >> 1), 3 + h + 2, 8);
                break;
            
            case 10:
                TextUtil.setFont(2);
                TextUtil.drawString(GameContext.activeTextTable.get(18), (GameContext.screenWidth >> 1), 3 + h + 2, 8);
                break;
            
            case 11:
                TextUtil.setFont(2);
                TextUtil.drawString(GameContext.activeTextTable.get(17), (GameContext.screenWidth >> 1), 3 + h + 2, 8);
                break;
            
            case 12:
                TextUtil.setFont(2);
                TextUtil.drawString(GameContext.activeTextTable.get(16), (GameContext.screenWidth >> 1), 3 + h + 2, 8);
                break;
            
            case 15:
                TextUtil.setFont(2);
                TextUtil.drawString(GameContext.activeTextTable.get(27), (GameContext.screenWidth >> 1), 3 + h + 2, 8);
                break;
            
            default:
                break;
            }
        }
        // lastEffect and digitOffset carry over from the player pass. So the enemy's first entry
        // is compared with the player's last effect id, against lastP2Offset starting at 0.
        int p2RowOffset = 0;
        int lastP2Offset = 0;
        for (int advance = 0; advance < enemy.effectQueue.size(); advance += 3) {
        	int offset = (Integer)enemy.effectQueue.elementAt(advance + 2);
        	int effectId = (Integer)enemy.effectQueue.elementAt(advance);
        	int amount = (Integer)enemy.effectQueue.elementAt(advance + 1);
        	// The enemy pass handles numbers, modifiers and message 15. Other ids, including the
        	// player-only messages, are ignored.
        	switch (effectId) {
            case 0:
            case 1:
            case 2:
                if (lastP2Offset == offset && (lastEffect == 0 || lastEffect == 1 || lastEffect == 2)) {
                    digitOffset += DigitRenderer.measureWidth(amount + "+");
                } else {
                    digitOffset = 0;
                }
                lastP2Offset = offset;
                lastEffect = effectId;
                // Enemy numbers start 30 pixels right of centre and rise the same way as the
                // player's.
                point = new Point(GameContext.screenWidth / 2 + 30, GameContext.screenHeight / 2 + 400 - ((Integer)enemy.effectQueue.elementAt(advance + 2)).intValue(), 0);
                if (effectId == 0) {
                    DigitRenderer.drawNumber(amount, point.x - 3 + digitOffset, point.y, 0);
                } else if (effectId == 1) {
                    DigitRenderer.drawNumber(amount, point.x - 3 + digitOffset, point.y, 1);
                } else {
                    DigitRenderer.drawNumber(amount, point.x - 3 + digitOffset, point.y, 2);
                }
                break;
            
            case 3:
            case 4:
            case 5:
                slotSprite = Factory.getSlotSprite();
                if (effectId == 3) showP2Stat0 = false;
    			else if (effectId == 4) showP2Stat1 = false;
                else if (effectId == 5) showP2Stat2 = false;
                diffText = formatModifier(enemy, effectId);
                if ((lastP2Offset == offset) && (lastEffect >= 3 && lastEffect <= 5))  {
                    // Enemy rows add 2 pixels between stacked badges, unlike the player side.
                    p2RowOffset += slotSprite.getHeight() + 2;
                }
                else  {
                    p2RowOffset = 0;
                }
                if (offset < 505) {
                    int value = Math.min(edgeMargin, -slotSprite.getWidth() + (offset - 400) * 3);
                    if (effectId == 3) slotSprite.setFrame(21);
                    else if (effectId == 4) slotSprite.setFrame(18);
                    else slotSprite.setFrame(17);
                    // Mirrors the player slide: the badge enters from the right edge and stops
                    // edgeMargin + value pixels from it.
                    slotSprite.setPosition(GameContext.screenWidth - edgeMargin - value - slotSprite.getWidth(), 3 + h + 2 + TextUtil.lineHeight() + p2RowOffset);
                    slotSprite.paint(GameContext.graphics);
                    TextUtil.setFont(2);
                    TextUtil.drawString(diffText,  slotSprite.getX() + slotSprite.getWidth() - 4 - TextUtil.stringWidth(diffText), slotSprite.getY() + 2, 0);
                } else {
                	int endY = h;
                	int startY = 3 + h + 2 + TextUtil.lineHeight() + p2RowOffset;
                	float progress = (float) (offset - 505) / 15;
                	if (progress < 0.0F)   {
                		progress = 0.0F;
                	}
                	int y = startY - (int)(progress * (startY - endY));
                	// Starts at the enemy portrait's left edge and moves right by the same
                	// per-stat distance as the player's badge.
                	int x = GameContext.screenWidth - edgeMargin - w + (int)(progress * (w / 2 - attribNeutralImage.getWidth() * 5 / 2 + (effectId - 3) * (attribNeutralImage.getWidth() * 2))) + 1;
                	int size = slotSprite.getHeight() - (int)(progress * slotSprite.getHeight());
                	if (amount > 0) {
                		GameContext.graphics.setColor(0x005C2D);
                	} else {
                		GameContext.graphics.setColor(0x630000);
                	}
                	GameContext.graphics.fillRect(x, y, size, size);
                	if (amount > 0) {
                		GameContext.graphics.setColor(0x00F278);
                	} else {
                		GameContext.graphics.setColor(0xFF0303);
                	}
                	GameContext.graphics.fillRect(x + 2, y + 2, size - 4, size - 4);
                	if (amount > 0) {
                		GameContext.graphics.setColor(0x77FFBA);
                	} else {
                		GameContext.graphics.setColor(0xFE9090);
                	}
                	GameContext.graphics.fillRect(x + 4, y + 4, size - 8, size - 8);
                }
                lastP2Offset = offset;
                lastEffect = effectId;
                break;
            
            case 15:
                TextUtil.setFont(2);
                TextUtil.drawString(GameContext.activeTextTable.get(27), (GameContext.screenWidth >> 1), 3 + h + 2, 8);
                break;
            
            default:
                break;
            }
        }
    }

    /**
     * Slot 0 shows the target skill, 1 the charm and 2 the potion; any other value falls back to
     * the skill. With no item, an empty name is drawn.
     */
    public static void drawSelectedItemName(Combatant combatant, int slot, int scrollOffset) {
        Item item;
        String name = "";
        if (slot == 0) {
            item = combatant.getTargetSkill();
        } else if (slot == 1) {
            item = combatant.getTargetCharm();
        } else if (slot == 2) {
            item = combatant.getTargetPotion();
        } else {
            item = combatant.getTargetSkill();
        }
        if (item != null) {
            name = item.name;
        }
        int clipWidth = actionQueueImage.getWidth() - 12;
        
        // Keep the name inside the queue frame
        GameContext.graphics.setClip(GameContext.screenWidth - actionQueueImage.getWidth() - iconMargin * 2 + 6, GameContext.screenHeight - queueBottom - actionQueueImage.getHeight() + 2, clipWidth, 20);
        TextUtil.setFont(2);
        TextUtil.drawString(name, GameContext.screenWidth - actionQueueImage.getWidth() - iconMargin * 2 + 6 - scrollOffset, GameContext.screenHeight - queueBottom - actionQueueImage.getHeight() + textOffsetY);
        
        // Resets the clip to the full screen rather than restoring the caller's clip.
        GameContext.graphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
    }

    /**
     * Skill, charm and potion slots sit left to right at slotStartX plus n times (slot width +
     * slotGap), their bottoms statusBottom above the screen bottom. Missing items leave a gap.
     * Nothing is drawn without a slot sprite.
     */
    public static void drawSkillSlots(Combatant player, int selectedSlot, int arrowDirection) {
    	Sprite slotSprite;
    	if ((slotSprite = Factory.getSlotSprite()) == null) {
            return;
        }
    	int w = slotSprite.getWidth();
    	int h = slotSprite.getHeight();
        if (player.getTargetSkill() != null) {
            slotSprite.setFrame(player.getTargetSkill().frameIndex);
            slotSprite.setPosition(slotStartX, GameContext.screenHeight - h - statusBottom);
            slotSprite.paint(GameContext.graphics);
            // Grey out slots that cannot be used right now
            if (player.guardBonus > 0 || player.stunned > 0 || !player.getTargetSkill().isAvailable() || player.getTargetSkill().cost > player.getStamina()) {
                GameContext.graphics.drawImage(greyImage, slotSprite.getX(), slotSprite.getY(), 0);
            }
        }
        if (player.getTargetCharm() != null) {
            slotSprite.setFrame(player.getTargetCharm().frameIndex);
            slotSprite.setPosition(slotStartX + slotGap + w, GameContext.screenHeight - h - statusBottom);
            slotSprite.paint(GameContext.graphics);
            // A charm is greyed for guardValue, stun, unavailability or an MP cost above current
            // MP. The skill checks guardBonus and stamina instead.
            if (player.guardValue > 0 || player.stunned > 0 || !player.getTargetCharm().isAvailable() || player.getTargetCharm().cost > player.getCurMp()) {
                GameContext.graphics.drawImage(greyImage, slotSprite.getX(), slotSprite.getY(), 0);
            }
        }
        if (player.getTargetPotion() != null) {
            slotSprite.setFrame(player.getTargetPotion().frameIndex);
            slotSprite.setPosition(slotStartX + slotGap * 2 + w * 2, GameContext.screenHeight - h - statusBottom);
            slotSprite.paint(GameContext.graphics);
            if (player.getTargetPotion().quantity > 1) {
                // Only counts above 1 are shown. With slotStartX, edgeMargin and slotGap all 3,
                // the potion slot ends at 3w + 9 and the count ends at 3w + 7, 2 pixels inside.
                TextUtil.drawString(player.getTargetPotion().quantity + "", 2 * edgeMargin + 2 * slotGap + 3 * w - TextUtil.stringWidth(player.getTargetPotion().quantity + "") - 5, GameContext.screenHeight - h - statusBottom + 2, 2);
            }
            // A potion is greyed only by stun.
            if (player.stunned > 0) {
            	GameContext.graphics.drawImage(greyImage, slotSprite.getX(), slotSprite.getY(), 0);
            }
        }
        // The highlight assumes selectedSlot is 0, 1 or 2 and is drawn even when that slot is
        // empty.
        GameContext.graphics.drawImage(highlightRedImage, slotStartX + slotGap * selectedSlot + w * selectedSlot, GameContext.screenHeight - h - statusBottom, 0);
        // slotCount drops to 2 when the player argument has no active potions. The loop then also
        // skips charm and potion arrows based on GameContext.player.
        int slotCount = 3;
        if (player.getActivePotions() == null) {
            slotCount--;
        }
        // k advances in the loop header, so a skipped slot still moves later arrows one slot over
        // and they stay aligned.
        for (int j = 0, k = 0; j < slotCount; k += slotGap + w,j++) {
            if ((j == 1 && GameContext.player.getCharmsInUse() == null) || (j == 2 && GameContext.player.getActivePotions() == null)) {
                continue;
            }
            arrowGreySprite.setTransform(Sprite.TRANS_NONE);
            // A grey up arrow sits 8 pixels above each slot, and a flipped one 2 pixels below its
            // bottom.
            arrowGreySprite.setPosition(slotStartX + k + w / 2 - arrowGreySprite.getWidth() / 2, GameContext.screenHeight - h - statusBottom - 8);
            arrowGreySprite.paint(GameContext.graphics);

            arrowGreySprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
            arrowGreySprite.setPosition(slotStartX + k + w / 2 - arrowGreySprite.getWidth() / 2, GameContext.screenHeight - statusBottom + 2);
            arrowGreySprite.paint(GameContext.graphics);
        }
        // arrowDirection 1 paints the red up arrow over the selected slot and 2 the red down
        // arrow. Other values add nothing. Centring uses the grey sprite's width.
        if (arrowDirection == 1) {
            arrowRedSprite.setTransform(Sprite.TRANS_NONE);
            arrowRedSprite.setPosition(slotStartX + slotGap * selectedSlot + w * selectedSlot + w / 2 - arrowGreySprite.getWidth() / 2, GameContext.screenHeight - h - statusBottom - 8);
            arrowRedSprite.paint(GameContext.graphics);
        } else if (arrowDirection == 2) {
            arrowRedSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
            arrowRedSprite.setPosition(slotStartX + slotGap * selectedSlot + w * selectedSlot + w / 2 - arrowGreySprite.getWidth() / 2, GameContext.screenHeight - statusBottom + 2);
            arrowRedSprite.paint(GameContext.graphics);
        }
    }
    
    public static void drawBattleStats(Combatant player, Combatant enemy, Item selectedItem) {
        Sprite portrait;
        int p1Hp;
        int p2Hp;
        int p1Mp;
        int p2Mp;
        int p1Stamina;
        int p2Stamina;
        p1Hp = player.getCurHp();
        p2Hp = enemy.getCurHp();
        p1Mp = player.getCurMp();
        p2Mp = enemy.getCurMp();
        p1Stamina = player.getStamina();
        p2Stamina = enemy.getStamina();
        
        int costMp = 0;
        int costHp = 0;
        int costStamina = 0;
        // Only type 3 (ability: MP, HP and stamina) and type 4 (charm: cost as MP, plus HP) give
        // costs; other types leave all three zero. Each cost is capped at the current value so the
        // preview never starts left of the bar.
        if (selectedItem != null) {
            switch (selectedItem.type) {
            case 3:
                costMp = ((Ability)selectedItem).mpCost;
                costHp = ((Ability)selectedItem).hpCost;
                costStamina = ((Ability)selectedItem).cost;
                break;
                
            case 4:
                costMp = ((Charm)selectedItem).cost;
                costHp = ((Charm)selectedItem).hpCost;
                break;

            default:
                break;
            }
            if (costMp > player.getCurMp()) {
                costMp = player.getCurMp();
            }
            
            if (costHp > player.getCurHp()) {
                costHp = player.getCurHp();
            }
            if (costStamina > player.getStamina()) {
                costStamina = player.getStamina();
            }
            
            // Mirrors drawSkillSlots: stun blocks all costs, guardValue blocks MP and guardBonus
            // blocks stamina, so a blocked action shows no preview.
            if (player.stunned > 0 || player.guardValue > 0) {
                costMp = 0;
            }
            if (player.stunned > 0 || player.guardBonus > 0) {
                costStamina = 0;
            }
            if (player.stunned > 0) {
                costHp = 0;
            }
        }
        int portraitWidth = player.sprite.getWidth();
        int portraitHeight = player.sprite.getHeight();
        int m = 0;
        // Three frames per side, stacked from y 4 with 2 pixels between them: HP, MP and stamina.
        for (int i = 0; i<3; i++,m+=statsImage.getHeight() + 2) {
        	GameContext.graphics.drawImage(statsImage, edgeMargin + portraitWidth + panelInset, 3 + m + 1, 0);
            GameContext.graphics.drawImage(statsImage, GameContext.screenWidth - edgeMargin - panelInset - portraitWidth - statsImage.getWidth(), 3 + m + 1, 0);
        }
        int statsHeight = statsImage.getHeight();
        // Outer bar layer; a bar blinks while the opponent has a pending effect on it
        if (enemy.poison <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
	        if (player.stunned > 0) {
	        	GameContext.graphics.setColor(0x888888);
	        } else {
	        	GameContext.graphics.setColor(0xC72A2A);
	        }
	        
	        // Width = hp * barLength / maxHp with integer division, so 37 of 50 HP over 34 pixels
	        // gives 25. Every maximum must be above zero or this divides by zero.
	        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset, 3 + barTop, p1Hp * barLength / player.getMaxHp(), barHeight - 4);
        }
        if (player.poison <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
	        if (enemy.stunned > 0) {
	        	GameContext.graphics.setColor(0x888888);
	        } else {
	        	GameContext.graphics.setColor(0xC72A2A);
	        }
	        
	        // The enemy bars start at a mirrored x but still fill left to right.
	        GameContext.graphics.fillRect(GameContext.screenWidth - edgeMargin - panelInset + barInset - portraitWidth - statsImage.getWidth(), 3 + barTop, p2Hp * barLength / enemy.getMaxHp(), barHeight - 4);
        }
        // The MP bars do not blink. They turn grey for guardValue or stun.
        if (player.guardValue > 0 || player.stunned > 0) {
	        GameContext.graphics.setColor(0x888888);
        } else {
	        GameContext.graphics.setColor(0x2471C5);
        }
        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset, 3 + barTop + statsHeight + 2, p1Mp * barLength / player.getMaxMp(), barHeight - 4);
        if (enemy.guardValue > 0 || enemy.stunned > 0) {
	        GameContext.graphics.setColor(0x888888);
        } else {
	        GameContext.graphics.setColor(0x2471C5);
        }
        GameContext.graphics.fillRect(GameContext.screenWidth - edgeMargin - panelInset + barInset - portraitWidth - statsImage.getWidth(), 3 + barTop + statsHeight + 2, p2Mp * barLength / enemy.getMaxMp(), barHeight - 4);
        // The stamina bar blinks while the opponent's pendingAttack is above zero, and greys for
        // guardBonus or stun.
        if (enemy.pendingAttack <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
	        if (player.guardBonus > 0 || player.stunned > 0) {
	        	GameContext.graphics.setColor(0x888888);
	        } else {
	        	GameContext.graphics.setColor(0xD1A521);
	        }
	        
	        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset, 3 + barTop + statsHeight * 2 + 4, p1Stamina * barLength / player.getMaxStamina(), barHeight - 4);
        }
        if (player.pendingAttack <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
	        if (enemy.guardBonus > 0 || enemy.stunned > 0) {
	        	GameContext.graphics.setColor(0x888888);
	        } else {
	        	GameContext.graphics.setColor(0xD1A521);
	        }
	        
	        GameContext.graphics.fillRect(GameContext.screenWidth - edgeMargin - panelInset + barInset - portraitWidth - statsImage.getWidth(), 3 + barTop + statsHeight * 2 + 4, p2Stamina * barLength / enemy.getMaxStamina(), barHeight - 4);
        }
        // The inner line is 32 pixels long at full value and barHeight - 6 = 1 pixel tall. It is
        // drawn one pixel right and down of the outer fill.
        int innerBarWidth = barLength - 2;
        int innerBarHeight = barHeight - 2;
        
        // Inner highlight layer
        if (enemy.poison <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
	        if (player.stunned > 0) {
	        	GameContext.graphics.setColor(0xAAAAAA);
	        } else {
	        	GameContext.graphics.setColor(0xDE6464);
	        }
	        
	        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset + 1, 3 + barTop + 1, p1Hp * innerBarWidth / player.getMaxHp(), innerBarHeight - 4);
        }
        if (player.poison <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
	        if (enemy.stunned > 0) {
	        	GameContext.graphics.setColor(0xAAAAAA);
	        } else {
	        	GameContext.graphics.setColor(0xDE6464);
	        }
	        
	        GameContext.graphics.fillRect(GameContext.screenWidth - edgeMargin - panelInset + barInset - portraitWidth - statsImage.getWidth() + 1, 3 + barTop + 1, p2Hp * innerBarWidth / enemy.getMaxHp(), innerBarHeight - 4);
        }
        if (player.guardValue > 0 || player.stunned > 0) {
	        GameContext.graphics.setColor(0xAAAAAA);
        } else {
	        GameContext.graphics.setColor(0x4E9DF4);
        }
        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset + 1, 3 + barTop + 1 + statsHeight + 2, p1Mp * innerBarWidth / player.getMaxMp(), innerBarHeight - 4);
        if (enemy.guardValue > 0 || enemy.stunned > 0) {
	        GameContext.graphics.setColor(0xAAAAAA);
        } else {
	        GameContext.graphics.setColor(0x4E9DF4);
        }
        GameContext.graphics.fillRect(GameContext.screenWidth - edgeMargin - panelInset + barInset - portraitWidth - statsImage.getWidth() + 1, 3 + barTop + 1 + statsHeight + 2, p2Mp * innerBarWidth / enemy.getMaxMp(), innerBarHeight - 4);
        if (enemy.pendingAttack <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
	        if (player.guardBonus > 0 || player.stunned > 0) {
	        	GameContext.graphics.setColor(0xAAAAAA);
	        } else {
	        	GameContext.graphics.setColor(0xE6C55C);
	        }
	        
	        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset + 1, 3 + barTop + 1 + statsHeight * 2 + 4, p1Stamina * innerBarWidth / player.getMaxStamina(), innerBarHeight - 4);
        }
        if (player.pendingAttack <= 0 || System.currentTimeMillis() / 500L % 2L == 0L) {
	        if (enemy.guardBonus > 0 || enemy.stunned > 0) {
	        	GameContext.graphics.setColor(0xAAAAAA);
	        } else {
	        	GameContext.graphics.setColor(0xE6C55C);
	        }
	        
	        GameContext.graphics.fillRect(GameContext.screenWidth - edgeMargin - panelInset + barInset - portraitWidth - statsImage.getWidth() + 1, 3 + barTop + 1 + statsHeight * 2 + 4, p2Stamina * innerBarWidth / enemy.getMaxStamina(), innerBarHeight - 4);
        }
        // Preview of what the selected item will cost
        GameContext.graphics.setColor(0x7C2C2C);
        // Dark overlay on the part that would be spent. For 40 of 50 HP, a cost of 10 and a
        // 32-pixel line, it starts at 30 * 32 / 50 = 19 and is 10 * 32 / 50 = 6 wide. It covers
        // the player only and ignores blinking.
        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset + 1 + (p1Hp - costHp) * innerBarWidth / player.getMaxHp(), 3 + barTop + 1, costHp * innerBarWidth / player.getMaxHp(), innerBarHeight - 4);

        GameContext.graphics.setColor(0x365C85);
        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset + 1 + (p1Mp - costMp) * innerBarWidth / player.getMaxMp(), 3 + barTop + 1 + statsHeight + 2, costMp * innerBarWidth / player.getMaxMp(), innerBarHeight - 4);

        GameContext.graphics.setColor(0x987D27);
        GameContext.graphics.fillRect(edgeMargin + portraitWidth + panelInset + barInset + 1 + (p1Stamina - costStamina) * innerBarWidth / player.getMaxStamina(), 3 + barTop + 1 + statsHeight * 2 + 4, costStamina * innerBarWidth / player.getMaxStamina(), innerBarHeight - 4);

        portrait = enemy.sprite;
        // The enemy is mirrored to face the player, and its x uses the player portrait's width.
        portrait.setTransform(Sprite.TRANS_MIRROR);
        portrait.setPosition(GameContext.screenWidth - iconMargin - portraitWidth, 3);
        if (portrait.getX() == GameContext.screenWidth - iconMargin - portraitWidth) {
            portrait.paint(GameContext.graphics);
        }
        portrait = player.sprite;
        portrait.setPosition(edgeMargin, 3);
        if (portrait.getX() == edgeMargin) {
            portrait.paint(GameContext.graphics);
        }
        // At most one protection badge per side, chosen in the order magic, melee, fire. All three
        // are positioned by the magic image's size.
        if (player.magicBoost > 0) {
        	GameContext.graphics.drawImage(protMagicImage, edgeMargin + portraitWidth - protMagicImage.getWidth() * 2 / 3, 3 - protMagicImage.getHeight() / 8, 0);
        } else if (player.attackBoost > 0) {
        	GameContext.graphics.drawImage(protMeleeImage, edgeMargin + portraitWidth - protMagicImage.getWidth() * 2 / 3, 3 - protMagicImage.getHeight() / 8, 0);
        } else if (player.defenseBoost > 0) {
        	GameContext.graphics.drawImage(protFireImage, edgeMargin + portraitWidth - protMagicImage.getWidth() * 2 / 3, 3 - protMagicImage.getHeight() / 8, 0);
        }
        if (enemy.magicBoost > 0) {
        	GameContext.graphics.drawImage(protMagicImage, GameContext.screenWidth - edgeMargin - portraitWidth - protMagicImage.getWidth() / 3, 3 - protMagicImage.getHeight() / 8, 0);
        } else if (enemy.attackBoost > 0) {
        	GameContext.graphics.drawImage(protMeleeImage, GameContext.screenWidth - edgeMargin - portraitWidth - protMagicImage.getWidth() / 3, 3 - protMagicImage.getHeight() / 8, 0);
        } else if (enemy.defenseBoost > 0) {
        	GameContext.graphics.drawImage(protFireImage, GameContext.screenWidth - edgeMargin - portraitWidth - protMagicImage.getWidth() / 3, 3 - protMagicImage.getHeight() / 8, 0);
        }
        // Only take over new modifier values once their fly-in animation is gone
        if (showP1Stat0) {
            // Stored values change only while their flag is true. A badge still animating keeps
            // the marker showing the previous modifier.
            prevP1Stat0 = player.pendingStamina;
        }
        if (showP2Stat0) {
            prevP2Stat0 = enemy.pendingStamina;
        }
        if (showP1Stat1) {
            prevP1Stat1 = player.pendingMana;
        }
        if (showP2Stat1) {
            prevP2Stat1 = enemy.pendingMana;
        }
        if (showP1Stat2) {
            prevP1Stat2 = player.pendingEnergy;
        }
        if (showP2Stat2) {
            prevP2Stat2 = enemy.pendingEnergy;
        }
        
        for (m = 0; m < 3; ++m) {
            // Spans five marker widths centred under the portrait, at a step of two widths. With a
            // 6-pixel marker, a 32-pixel portrait and edgeMargin 3, the markers sit at x 4, 16 and
            // 28.
            int attribX = edgeMargin + portraitWidth / 2 - attribNeutralImage.getWidth() * 5 / 2 + m * (attribNeutralImage.getWidth() * 2);
            GameContext.graphics.drawImage(attribNeutralImage, attribX, portraitHeight, 0);
            // The enemy markers use the mirrored x with a TOP | RIGHT anchor, so each right edge
            // lands at screenWidth - attribX.
            GameContext.graphics.drawImage(attribNeutralImage, GameContext.screenWidth - attribX, portraitHeight, Graphics.TOP | Graphics.RIGHT);
            // A positive stored modifier shows the positive image, a negative one the negative
            // image, and zero only the neutral frame.
            if ((m == 0 && prevP1Stat0 > 0) || (m == 1 && prevP1Stat1 > 0) || (m == 2 && prevP1Stat2 > 0)) {
                GameContext.graphics.drawImage(attribPositiveImage, attribX + 1, portraitHeight + 1, 0);
            } else if ((m == 0 && prevP1Stat0 < 0) || (m == 1 && prevP1Stat1 < 0) || (m == 2 && prevP1Stat2 < 0)) {
                GameContext.graphics.drawImage(attribNegativeImage, attribX + 1, portraitHeight + 1, 0);
            }
            // The enemy indices are reversed, energy at m 0 on the outer right and stamina at m 2,
            // so both sides read stamina, mana, energy from left to right.
            if ((m == 2 && prevP2Stat0 > 0) || (m == 1 && prevP2Stat1 > 0) || (m == 0 && prevP2Stat2 > 0)) {
                GameContext.graphics.drawImage(attribPositiveImage, GameContext.screenWidth - attribX - 1, portraitHeight + 1, Graphics.TOP | Graphics.RIGHT);
            } else if ((m == 2 && prevP2Stat0 < 0) || (m == 1 && prevP2Stat1 < 0) || (m == 0 && prevP2Stat2 < 0)) {
                GameContext.graphics.drawImage(attribNegativeImage, GameContext.screenWidth - attribX - 1, portraitHeight + 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
