package logic;

import android.superpay.GameScreen;

import javax.microedition.lcdui.Graphics;

import ui.ProgressWidget;

/**
 * Screen showing the region map with its city nodes.
 * Displays the nodes of the current region and lets the player move the selection
 * between linked cities with the direction keys.
 *
 * Fields:
 * {@link #graphics} - Graphics context for drawing.
 * {@link #currentRegion} - Index of the region whose nodes are displayed (-1 = unknown). Access: written {@link #open}, read {@link #paintCanvas}.
 * {@link #viewHeight} - Height of the map view in pixels, used to center the selected node vertically.
 * {@link #viewX}, {@link #viewY} - View offsets; scrolled towards the selected node in {@link #paintCanvas}, read {@link #drawNode}.
 * {@link #selectedNode} - Index of the currently highlighted city node. Access: written {@link #onKey}, {@link #open}; read {@link #paintCanvas}.
 * {@link #regionNodes} - City indices of each region.
 * {@link #positions} - Per city: its position, followed by the linked city for each direction (-1 = none).
 * {@link #game} - Game state reference.
 * {@link #panelPixels} - Pixels of the minimap panel drawn by {@link #drawPanel} (null = no panel).
 * {@link #panelWidth}, {@link #panelDepth} - Size of the minimap panel; the panel is drawn flush against the right edge.
 * {@link #markers} - Minimap markers: type (0 = door, 1 = buy icon), x, y and the door's drawing mode.
 */
public final class MapPanel extends ProgressWidget {
    public byte[][] regionNodes;
    public byte[][] positions;
    public Graphics graphics;
    byte currentRegion = -1;
    short viewHeight = 244;
    short viewX;
    short viewY;
    byte selectedNode;
    int[] panelPixels;
    int panelWidth = 0;
    int panelDepth = 0;
    byte[][] markers = new byte[20][4];
    GameScreen game;
    // Image caches that MapScreen drops when it returns to the map.
    javax.microedition.lcdui.Image frameCache;
    javax.microedition.lcdui.Image backImage;

    public MapPanel(GameScreen gameScreen) {
        this.game = gameScreen;
    }


    @Override
    public final int computeState(int index) {
        // The index argument is ignored.
        return this.state;
    }

    /**
     * Draws one city node box on the map with selection highlight and label.
     * @param isSelected    True if this node is the currently selected one.
     * @param nodeIndex     Index of the city (used to look up its position and name).
     */
    private void drawNode(boolean isSelected, int nodeIndex) {
        // x is halved with integer division, then scaled by 12: x = 7 gives 36. y is scaled by 6.
        // The -1 leaves room for the border.
        int nodeScreenX = positions[nodeIndex][0] / 2 * 12 - 1 + this.viewX;
        int nodeScreenY = this.positions[nodeIndex][1] * 6 - 1 + this.viewY;

        if (isSelected) {
            this.graphics.setColor(90997);
        } else {
            this.graphics.setColor(5652787);
        }

        // The outer box is one pixel larger on each side than the 72x36 inner box.
        this.graphics.fillRect(nodeScreenX - 1, nodeScreenY - 1, 74, 38);

        if (isSelected) {
            this.graphics.setColor(65023);
        } else {
            this.graphics.setColor(16768922);
        }

        this.graphics.drawRect(nodeScreenX, nodeScreenY, 72, 36);

        byte cityTextLen = (byte) this.game.cityNames[nodeIndex].length();

        // City name is drawn three characters per line
        for (byte j = 0; j < cityTextLen; j = (byte) (j + 3)) {
            // Lines are 12 pixels apart: j = 0, 3, 6 gives offsets 0, 12, 24.
            String textChunk = this.game.cityNames[nodeIndex].substring(j, Math.min(cityTextLen, j + 3));
            UiDraw.drawString(this.graphics, textChunk, this.positions[nodeIndex][0] / 2 * 12 + 36 + this.viewX,
                    this.positions[nodeIndex][1] * 6 + this.viewY + (j * 12 / 3), 17);
        }

        // Shown on 5 of every 7 ticks, giving a blink. It marks the current mapId node, not the
        // selection.
        if (isSelected && UiDraw.tick % 7 < 5) {
            int cursorScreenX = this.positions[this.game.scene.mapId][0] / 2 * 12 - 1 + this.viewX;
            int cursorScreenY = this.positions[this.game.scene.mapId][1] * 6 - 1 + this.viewY;
            // The image is loaded once and cached in this field.
            if (this.game.scene.headIcon == null) {
                this.game.scene.headIcon = UiDraw.loadImage("/data/ui/head.png");
            }
            this.graphics.drawImage(this.game.scene.headIcon, cursorScreenX + 36, cursorScreenY + 18, 3);
        }
    }

    /**
     * Draws the minimap panel at the right edge of the screen.
     */
    public final void drawPanel() {
        if (panelPixels == null) {
            return;
        }
        // The panel is drawn flush against the right edge of a 640-pixel-wide area.
        int panelX = 640 - panelWidth;
        graphics.drawRGB(panelPixels, panelWidth, panelX, 0, panelWidth, panelDepth);

        if (game.scene.headIcon == null) {
            game.scene.headIcon = UiDraw.loadImage("/data/ui/head.png");
        }

        if (game.scene.buyIcon == null) {
            game.scene.buyIcon = UiDraw.loadImage("/data/ui/buy.png");
        }
        if (game.scene.doorIcon == null) {
            game.scene.doorIcon = UiDraw.loadImage("/data/ui/door.png");
        }

        // Player pixels are scaled by 1/5 for the minimap.
        graphics.drawImage(game.scene.headIcon,
                panelX + game.scene.playerX / 5,
                game.scene.playerY / 5, 3);

        for (int i = 0; i < markers.length; i++) {
            if (markers[i][0] == 0) {
                // Marker coordinates are in 20-pixel tiles scaled by 1/5, so each tile is 4 panel
                // pixels. Types other than 0 and 1 are skipped.
                UiDraw.drawRegion(game.scene.doorIcon, 0, 0,
                        game.scene.doorIcon.getWidth(), game.scene.doorIcon.getHeight(),
                        panelX + markers[i][1] * 20 / 5,
                        markers[i][2] * 20 / 5,
                        3, markers[i][3], graphics);
            } else if (markers[i][0] == 1) {
                graphics.drawImage(game.scene.buyIcon, panelX + markers[i][1] * 20 / 5, markers[i][2] * 20 / 5, 3);
            }
        }
    }

    @Override
    public final void paintCanvas(Graphics canvas) {
        // Runs in every state, so the region map paints over mapScreen.
        UiDraw.resetClip();
        this.game.scene.paintCanvas(canvas);
        switch (this.game.state) {
            case -12:
                GameScreen.clearScreen(this.graphics, 16768391);
                this.game.drawCommandBar(this.graphics);
                this.game.drawPopup(this.graphics);
                this.graphics.setColor(10370331);

                if (this.currentRegion == -1) {
                    UiDraw.drawString(this.graphics, "未知区域", 320, 150, 17);
                } else {
                    if (this.currentRegion != -1) {
                        UiDraw.drawString(this.graphics, this.game.cityNames[this.selectedNode], 320, 5, 17);
                    }

                    this.graphics.setClip(50, 50, 540, 260);
                    // Target that places the selected node near x = 320; clampStep moves viewX
                    // toward it with a step argument of 10.
                    short targetX = (short) (320 - this.positions[this.selectedNode][0] / 2 * 12 - 25);
                    this.viewX = (short) UiDraw.clampStep(this.viewX, targetX, 10);
                    short targetY = (short) (this.viewHeight / 2 - this.positions[this.selectedNode][1] * 6 + 25);
                    this.viewY = (short) UiDraw.clampStep(this.viewY, targetY, 10);

                    for (byte nodeIdx = 0; nodeIdx < this.regionNodes[this.currentRegion].length; nodeIdx = (byte) (nodeIdx + 1)) {
                        byte city = this.regionNodes[this.currentRegion][nodeIdx];
                        // Cities with an empty positions entry are not drawn.
                        if (this.positions[city].length > 0) {
                            this.drawNode(false, city);
                        }
                    }

                    // Drawn last so the selected node is painted over the others.
                    this.drawNode(true, this.selectedNode);
                    UiDraw.resetClip();
                    this.game.gogoWord("按上,下,左,右键移动地图");
                }
        }
    }

    /**
     * Opens the map screen for the current region.
     * @param saveCursor If true, the cursor is saved before switching screens.
     */
    final void open(boolean saveCursor) {
        byte[] data = GameScreen.createData(3);
        ByteDataReader.getInstance();
        // Offset 2 is set once. regionNodes and positions are then read in this order from the
        // same bytes.
        ByteDataReader.offset = 2;
        ByteDataReader.getInstance();
        this.regionNodes = ByteDataReader.readByteArrays(data, 0);
        ByteDataReader.getInstance();
        this.positions = ByteDataReader.readByteArrays(data, 0);

        if (saveCursor) {
            UiDraw.saveCursor();
        }

        // Saved so that key -7 knows whether to return to mapScreen or to menuPanel.
        this.game.returnState = this.game.state;
        this.game.state = -12;
        this.currentRegion = -1;
        this.selectedNode = 0;

        // Find the region containing the current map and center the view on it
        for (byte i = 0; i < this.regionNodes.length; i++) {
            for (byte j = 0; j < this.regionNodes[i].length; j++) {
                if (this.game.scene.mapId == this.regionNodes[i][j]) {
                    this.currentRegion = i;
                    // selectedNode holds a city index, not a position within the region.
                    this.selectedNode = this.game.scene.mapId;
                    // The initial offset uses a scale of 5, unlike drawNode's scales of 12 and 6.
                    // paintCanvas then eases the view from here.
                    this.viewX = (short) (320 - this.positions[this.selectedNode][0] * 5 - 15);
                    this.viewY = (short) (this.viewHeight - this.positions[this.selectedNode][1] * 5 - 15);
                    // Leaves only the inner loop, so if mapId is in several regions the last one
                    // wins.
                    break;
                }
            }
        }

        this.game.switchScreen(GameScreen.M_GMAP, true, true);
    }

    @Override
    public final void onKey(int key) {
        switch (this.game.state) {
            case -12:
                if (!this.game.isBusy()) {
                    if (key == GameScreen.KEY_SOFT2) {
                        if (this.game.returnState == -10) {
                            this.game.scene.resumeMap();
                        } else {
                            this.game.petMenu.closeMenu();
                        }
                    } else if (key == 48) {
                        this.game.scene.resumeMap();
                    } else {
                        byte[] directions = new byte[] {-1, -2, -3, -4};

                        // Move the selection to the city linked in the pressed direction
                        for (byte dirIdx = 0; dirIdx < directions.length; dirIdx++) {
                            if (key == directions[dirIdx]) {
                                // Direction i uses entry i + 2, so links need at least 6 entries.
                                // A value of -1 means no link in that direction.
                                if (this.positions[this.selectedNode].length >= 6 && this.positions[this.selectedNode][dirIdx + 2] != -1) {
                                    this.selectedNode = this.positions[this.selectedNode][dirIdx + 2];
                                }
                                break;
                            }
                        }
                    }
                }

                // Refreshes after every key in this state, even when busy.
                this.game.cancelAction();
                break;
        }
    }

    @Override
    public final void init() {
    }

    @Override
    public final boolean update() {
        switch (this.game.state) {
            case -12:
            default:
                // Returns true in every state.
                return true;
        }
    }

    @Override
    public final void onFinished() {
    }
}
