package logic;

import android.superpay.GameScreen;
import battle.BattleUnit;
import app.matrix.AnimationPlayer;
import app.matrix.GameData;

public final class ScriptRunner {
    int blockCount;
    byte[][] blocks;
    /**
     * Byte offset of each block's next instruction. It is the same array as savedPositions for the
     * current map.
     */
    short[] positions;
    short[][] savedPositions;
    byte targetId;
    byte slot;
    byte argValue;
    byte textOffset;
    byte stringCount;
    /**
     * 0 marks the first call of a two-step instruction. Later calls wait for the result.
     */
    byte phase;
    private byte index;
    private byte tmpValue;
    /**
     * 1 lets the current block run its next instruction in the same call.
     */
    byte repeat = 0;
    boolean itemRemoved = false;
    boolean paused = false;
    boolean forceStop = false;
    byte loopCount = 0;
    byte repeatCount = 0;
    byte waitCount = 0;
    byte moveState = 0;
    boolean arrived = false;
    AnimationPlayer renderer = new AnimationPlayer();
    byte animation = 0;
    /**
     * Nonzero makes walking units use their altDirs sequences (MapScreen.stepEntity). Opcode 1 sets it.
     */
    byte moveMode = 0;
    /**
     * Set by MapScreen: 10 when the intro closes, 0 on a map change. runScript does not read it.
     */
    int delay = 0;
    private GameScreen game;
    private MapScreen player;

    /**
     * player is read from game.scene once, here. A later replacement of game.scene is not
     * seen through player.
     */
    public ScriptRunner(GameScreen game) {
        this.game = game;
        this.player = game.scene;
    }

    /**
     * The sheet index is animId + 106. The sheet is made ready before init and loadTrack use it.
     */
    private void showAnimation(byte animId, byte track, byte cellX, byte cellY, byte speed) {
        animation = animId;
        if (renderer == null) {
            renderer = new AnimationPlayer();
        }
        UiDraw.ensureSheetMagic(animId + 106);
        renderer.init(animId + 106, track, speed,
                this.player.screenX(cellX), this.player.screenY(cellY));
        renderer.loadTrack(track);
    }

    /**
     * Runs the condition of opcode 2. enabled means block slot of map targetId is finished and
     * that map has saved offsets. For options 0 and 1, enabled steps past the 5-byte instruction.
     * When not enabled, option 0 waits, and option 1 restarts the block at 0 and clears state3.
     * Option 2 sets paused, copies enabled into forceStop and steps on. Any other option leaves
     * the offset, so the instruction is read again on the next call.
     */
    private void applyOption(int option, boolean enabled, int pos) {
        if (option != 0 && option != 1) {
            if (option != 2) {
                return;
            }
            paused = true;
            if (enabled) {
                this.forceStop = true;
            } else {
                this.forceStop = false;
            }
        } else if (!enabled) {
            if (option == 1) {
                this.player.state3 = 0;
                positions[pos] = 0;
            }
            return;
        }
        positions[pos] = (short) (positions[pos] + 5);
        clearFlags(4112);
    }

    /**
     * Pans the camera 10 pixels per axis per call toward a unit's cell, with -1 meaning the
     * player. An axis moves only while its distance is at least the step. That means no overshoot:
     * 23 goes to 13, then 3, and arrival is set once both axes are below 10.
     */
    private void moveTowardCell(int unitIndex) {
        byte[] speeds = new byte[]{5, 10, 20};
        byte step = speeds[1];
        byte targetX;
        byte targetY;
        if (unitIndex == -1) {
            targetX = (byte) (this.player.playerX / 20);
            targetY = (byte) (this.player.playerY / 20);
            this.player.selectedIndex = -1;
        } else {
            this.player.selectedIndex = (byte) unitIndex;
            byte[] cell = this.player.getUnitRow(unitIndex);
            targetX = cell[0];
            targetY = cell[1];
        }
        this.player.state3 = 10;
        int dx = MapScreen.centerCoord(targetX, this.player.mapCols, 32, 16, 640) - this.player.cameraX;
        int dy = MapScreen.centerCoord(targetY, this.player.mapRows, 18, 9, 360) - this.player.cameraY;
        if (Math.abs(dy) < step && Math.abs(dx) < step) {
            this.arrived = true;
        } else {
            if (Math.abs(dx) >= step) {
                MapScreen mapScreen = this.player;
                mapScreen.cameraX += dx / Math.abs(dx) * step;
            }
            if (Math.abs(dy) >= step) {
                MapScreen mapScreen = this.player;
                mapScreen.cameraY += dy / Math.abs(dy) * step;
            }
        }
    }

    /**
     * Ends a completed instruction. It clears phase so the next two-step instruction starts at its
     * first step, and it sets repeat so the block goes on in this same call. It also clears map
     * state3. argValue is left as it is, unlike clearFlags with 0x1000.
     */
    private void resetState() {
        this.targetId = 0;
        this.slot = 0;
        this.phase = 0;
        this.repeat = 1;
        this.game.scene.state3 = 0;
    }

    /**
     * The bits select which parts of the step state to reset. 0x1000 clears targetId, slot and
     * argValue, and 0x100 clears phase. 0x10 sets repeat to 1, and 1 clears player.state3. For
     * example, 4112 is 0x1010: it clears the target fields and allows the next instruction, but
     * keeps phase and state3. 272 is 0x110: it clears phase and allows the next instruction, but
     * keeps state3.
     */
    private void clearFlags(int flags) {
        if ((flags & 0x1000) != 0) {
            this.targetId = 0;
            this.slot = 0;
            this.argValue = 0;
        }
        if ((flags & 0x100) != 0) {
            this.phase = 0;
        }
        if ((flags & 0x10) != 0) {
            this.repeat = 1;
        }
        if ((flags & 1) != 0) {
            this.player.state3 = 0;
        }
    }

    /**
     * Loads the event blocks of the current map. A resource of exactly one byte means the map has
     * no events. Otherwise byte 0 is the block count, and each block follows as a big-endian
     * 16-bit length and then its bytes. For example, with count 2, block 0 of length 5 takes bytes
     * 3 to 7, and the next length starts at offset 8. Blocks that are already finished stay null,
     * but their bytes are still skipped.
     */
    final void loadEvents() {
        int offset = 1;
        byte[] data = UiDraw.readResource("event", this.player.mapId);
        if (data.length == 1) {
            this.blockCount = 0;
        } else {
            this.blockCount = data[0];
            // A positive eventFlags[mapId * 2] means this map was set up before, so the saved
            // offsets are reused. A first visit starts every block at 0 and clears the finished
            // bits. In both branches positions ends up as the very same array as
            // savedPositions[mapId]. A write through either name is therefore seen through the
            // other.
            if (this.player.mapLoadFlags[this.player.mapId * 2] > 0) {
                // finished blocks get an offset past their end so they are not loaded again
                for (int j = 0; j < this.savedPositions[this.player.mapId].length; ++j) {
                    if ((this.player.mapLoadFlags[this.player.mapId * 2 + 1] & 1 << j) == 0) continue;
                    // 24224 is the finished-block marker. A block is loaded only while its offset
                    // is below its length, so this marker keeps the block from loading.
                    this.savedPositions[this.player.mapId][j] = 24224;
                }
                this.positions = this.savedPositions[this.player.mapId];
            } else {
                this.positions = new short[this.blockCount];
                this.savedPositions[this.player.mapId] = this.positions;
                this.player.mapLoadFlags[this.player.mapId * 2 + 1] = 0;
            }
            this.blocks = new byte[this.blockCount][];
            // each block: big-endian 16-bit length followed by the block bytes
            for (int j = 0; j < this.blockCount; ++j) {
                int lenPos = offset + 1;
                int lenHigh = data[offset] << 8;
                int dataPos = lenPos + 1;
                short len = (short) (lenHigh | data[lenPos] & 0xFF);
                // The block bytes are copied only while the saved offset lies inside the block.
                // The offset still moves past the block either way, so the next length is read
                // from the right place.
                if (this.positions[j] < len) {
                    this.blocks[j] = new byte[len];
                    System.arraycopy(data, dataPos, this.blocks[j], 0, this.blocks[j].length);
                }
                offset = dataPos + len;
            }
        }
    }

    /**
     * Same pan as above, but with a step of 5 pixels. Arrival sets moveState to 2. When the player
     * is the target, a moveState of 2 left from before is cleared first.
     */
    public final void moveToTarget(int unitIndex) {
        this.player.selectedIndex = (byte) unitIndex;
        int targetX;
        int targetY;
        if (unitIndex == -1) {
            targetX = this.player.playerX / 20;
            targetY = this.player.playerY / 20;
            this.player.selectedIndex = -1;
            if (this.moveState == 2) {
                this.moveState = 0;
            }
        } else {
            this.player.selectedIndex = (byte) unitIndex;
            targetX = this.player.entities[this.player.selectedIndex][0];
            targetY = this.player.entities[this.player.selectedIndex][1];
        }
        int dx = MapScreen.centerCoord(targetX, this.player.mapCols, 32, 16, 640) - this.player.cameraX;
        int dy = MapScreen.centerCoord(targetY, this.player.mapRows, 18, 9, 360) - this.player.cameraY;
        if (Math.abs(dy) < 5 && Math.abs(dx) < 5) {
            this.moveState = 2;
        } else {
            if (Math.abs(dx) >= 5) {
                MapScreen mapScreen = this.player;
                mapScreen.cameraX += dx / Math.abs(dx) * 5;
            }
            if (Math.abs(dy) >= 5) {
                MapScreen mapScreen = this.player;
                mapScreen.cameraY += dy / Math.abs(dy) * 5;
            }
        }
    }

    /**
     * Runs every loaded block once per call. Each block has a byte offset in positions that points
     * at its next instruction. The byte at that offset is the opcode, and the following bytes are
     * its operands. In many opcodes the byte at +1 is the operand length, and the step is that
     * length plus 2. An instruction that is still waiting leaves its offset in place, so the same
     * instruction is read again on the next call. An instruction that completes moves the offset
     * forward.
     */
    public final void runScript() {
        for (int blockIndex = 0; blockIndex < this.blockCount; ++blockIndex) {
            if (this.blocks[blockIndex] != null) {
                if (this.positions[blockIndex] < this.blocks[blockIndex].length) {
                    do {
                        // repeat is cleared before every instruction. Only instructions that call
                        // resetState, set repeat directly, or clear bit 0x10 through clearFlags
                        // set it back to 1. Those let the next instruction of the same block run
                        // in this same call. Every other instruction ends this block's turn, and
                        // the loop moves on to the next block.
                        this.repeat = 0;
                        // Running off the end finishes the block for good. Its array is dropped,
                        // and bit blockIndex is set in eventFlags[mapId * 2 + 1]. loadEvents reads
                        // that bit on a later visit to the map and never loads the block again.
                        // The flag entry is a byte, so only blocks 0 to 7 can have their bit kept
                        // there.
                        if (this.positions[blockIndex] >= this.blocks[blockIndex].length) {
                            this.blocks[blockIndex] = null;
                            int n = this.player.mapId << 1;
                            MapScreen mapScreen = this.player;
                            int n2 = n + 1;
                            mapScreen.mapLoadFlags[n2] = (byte) (mapScreen.mapLoadFlags[n2] | 1 << blockIndex);
                            break;
                        }
                        // waitCount keeps its value only across consecutive opcode 8 instructions.
                        if (this.blocks[blockIndex][this.positions[blockIndex]] != 8) {
                            this.waitCount = 0;
                        }
                        switch (this.blocks[blockIndex][this.positions[blockIndex]]) {
                            // The instruction stays put until state3 is 2 and the resolved unit is
                            // the leader with a nonzero unitData byte 4. It then steps past 4
                            // bytes and sets repeat itself, so phase, targetId and state3 are left
                            // as they are.
                            case 1: {
                                if (this.player.state3 != 2) break;
                                while (this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1
                                        >= this.game.scene.entityFlags.length) {
                                    short[] offsets = this.positions;
                                    int n = blockIndex;
                                    offsets[n] = (short) (offsets[n] - 5);
                                }
                                byte unit = this.player.resolveUnit(this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1);
                                if (this.player.currentWarp != unit
                                        || this.player.entities[unit][4] == 0) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.repeat = 1;
                                this.moveMode = 1;
                                break;
                            }
                            case 2: {
                                this.targetId = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.slot = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                this.argValue = this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                this.applyOption(this.argValue,
                                        (this.player.mapLoadFlags[this.targetId * 2 + 1] & 1 << this.slot) != 0
                                                && this.savedPositions[this.targetId] != null,
                                        blockIndex);
                                break;
                            }
                            case 3: {
                                // The byte operand is multiplied by 100, so the amount ranges from
                                // -12800 to 12700. Without enough gold the block goes back to
                                // offset 0 and is tried from its start on the next call.
                                if (!this.game.hasGold(this.blocks[blockIndex][this.positions[blockIndex] + 2] * 100)) {
                                    this.game.showMessage("\u5f88\u9057\u61be\uff0c\u60a8\u5f53\u524d\u7684\u91d1\u94b1\u4e0d\u8db3", 0);
                                    this.positions[blockIndex] = 0;
                                    this.repeat = 0;
                                    break;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 4: {
                                // Failure here also sends the block back to offset 0.
                                if (!this.game.hasCaughtAtLeast(this.blocks[blockIndex][this.positions[blockIndex] + 2])) {
                                    this.positions[blockIndex] = 0;
                                    this.repeat = 0;
                                    break;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 6: {
                                // The rectangle from +2, +3 to +4, +5 includes its edges. It is
                                // tested only while the player stands still and movement is not
                                // locked. Taken together, the instruction is 7 bytes long.
                                if (this.player.animFrame < this.player.animLength) break;
                                if (this.player.moveLocked) break;
                                if (this.player.tileCol() < this.blocks[blockIndex][this.positions[blockIndex] + 2]) break;
                                if (this.player.tileCol() > this.blocks[blockIndex][this.positions[blockIndex] + 4]) break;
                                if (this.player.tileRow() < this.blocks[blockIndex][this.positions[blockIndex] + 3]) break;
                                if (this.player.tileRow() > this.blocks[blockIndex][this.positions[blockIndex] + 5]) break;
                                this.player.pendingBattle = 0;
                                this.player.clearInput();
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 7);
                                this.resetState();
                                break;
                            }
                            case 7: {
                                // Two-step instruction. The first call shows the text and sets
                                // phase to 1. Later calls wait for state3 to return to 0. The text
                                // count is at +3, and 2 bytes per character follow from +4. For
                                // example, 3 characters make a 10-byte instruction.
                                if (this.phase == 0) {
                                    this.player.loadTitleImage(this.blocks[blockIndex][this.positions[blockIndex] + 2]);
                                    MapScreen.showMessage(UiDraw.readChars(this.blocks[blockIndex], this.positions[blockIndex] + 4, this.blocks[blockIndex][this.positions[blockIndex] + 3]));
                                    this.phase = 1;
                                    this.player.state3 = 19;
                                    break;
                                }
                                if (this.player.state3 != 0) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + ((this.blocks[blockIndex][this.positions[blockIndex] + 3] << 1) + 4));
                                this.resetState();
                                break;
                            }
                            case 8: {
                                // The newest jar entries are checked first. The block steps on
                                // only when the monster at +2 is in the jar, and waits otherwise.
                                for (int jarIndex = this.player.unitCapacity - 1; jarIndex >= 0; --jarIndex) {
                                    if (this.player.pets[jarIndex] == null
                                            || this.player.pets[jarIndex].set != this.blocks[blockIndex][this.positions[blockIndex] + 2])
                                        continue;
                                    short[] offsets = this.positions;
                                    int n = blockIndex;
                                    offsets[n] = (short) (offsets[n] + 5);
                                    this.clearFlags(blockIndex);
                                    break;
                                }
                                break;
                            }
                            case 10: {
                                // A full jar sends the block back to offset 0 after the message.
                                if (this.player.petCount >= this.player.unitCapacity) {
                                    this.game.showMessage("\u70bc\u5996\u58f6\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u589e\u52a0\u5996\u517d", 0);
                                    this.positions[blockIndex] = 0;
                                    this.repeat = 0;
                                    break;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 12: {
                                if (this.phase == 0) {
                                    // Menu layout: the entry count is at +1, then each entry is
                                    // one character-count byte and 2 bytes per character.
                                    // textOffset is a byte, so the entries together must stay
                                    // below 128 bytes.
                                    this.stringCount = this.blocks[blockIndex][this.positions[blockIndex] + 1];
                                    this.textOffset = 0;
                                    GameScreen.popupOptions = new String[this.stringCount];
                                    for (int menuIdx = 0; menuIdx < this.stringCount; ++menuIdx) {
                                        GameScreen.popupOptions[menuIdx] = UiDraw.readChars(this.blocks[blockIndex],
                                                this.positions[blockIndex] + 2 + this.textOffset + 1,
                                                this.blocks[blockIndex][this.positions[blockIndex] + 2 + this.textOffset]);
                                        this.textOffset = (byte) (this.textOffset + (this.blocks[blockIndex][this.positions[blockIndex] + 2 + this.textOffset] << 1) + 1);
                                    }
                                    this.game.menuIndex = 0;
                                    this.game.menuCursor = 0;
                                    this.phase = 1;
                                    this.game.scene.state3 = 11;
                                    break;
                                }
                                if (this.game.menuCursor != 12) break;
                                // This adds the 2 bytes of opcode and count. The menu texts start
                                // only after them.
                                this.textOffset = (byte) (this.textOffset + 2);
                                // jump offset stored after the menu texts for the chosen entry
                                short value = (short) ((this.blocks[blockIndex][this.positions[blockIndex] + this.textOffset + (this.game.menuIndex << 1)] & 0xFF) << 8
                                        | this.blocks[blockIndex][this.positions[blockIndex] + this.textOffset + (this.game.menuIndex << 1) + 1] & 0xFF);
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + (value + (this.textOffset + (this.stringCount << 1))));
                                // menuIndex is set back to -1 once the choice has been used.
                                this.game.menuIndex = (byte) -1;
                                this.resetState();
                                break;
                            }
                            case 13: {
                                if (this.phase == 0) {
                                    // The byte at +4 gives both values: quality is value % 5 and
                                    // growth is value % 3. For example, 7 gives 2 and 1. A
                                    // negative byte gives negative results under Java's %.
                                    this.player.gainMonster(this.blocks[blockIndex][this.positions[blockIndex] + 2],
                                            this.blocks[blockIndex][this.positions[blockIndex] + 3],
                                            this.blocks[blockIndex][this.positions[blockIndex] + 4] % 5,
                                            this.blocks[blockIndex][this.positions[blockIndex] + 4] % 3);
                                    // Skills are shuffled on the last non-null jar entry only.
                                    for (int jarIndex = this.player.pets.length - 1; jarIndex >= 0; --jarIndex) {
                                        if (this.player.pets[jarIndex] == null) continue;
                                        this.player.pets[jarIndex].shuffleSkills();
                                        break;
                                    }
                                    System.out.println("\u83b7\u5f97\u5996\u517d \u7f16\u53f7\uff1a" + this.blocks[blockIndex][this.positions[blockIndex] + 2] + " \u54c1\u8d28\uff1a" + this.blocks[blockIndex][this.positions[blockIndex] + 4] % 5 + " \u6210\u957f\u7c7b\u578b\uff1a" + this.blocks[blockIndex][this.positions[blockIndex] + 4] % 3);
                                    this.phase = 1;
                                    this.player.state3 = 11;
                                    break;
                                }
                                if (this.game.say_c != 0) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2));
                                this.resetState();
                                break;
                            }
                            // Sends the block back to its start. In states 16, 17 and 20 it
                            // returns from runScript at once, so later blocks wait for the next
                            // call. Otherwise state3 is cleared and the block's turn ends.
                            case 15: {
                                this.positions[blockIndex] = 0;
                                if (this.player.state3 != 16 && this.player.state3 != 17 && this.player.state3 != 20) {
                                    this.player.state3 = 0;
                                    break;
                                }
                                return;
                            }
                            case 16: {
                                // The town operand is 1-based.
                                byte townIndex = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.game.petMenu.openShop(townIndex - 1);
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 17: {
                                this.index = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.tmpValue = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                MapScreen mapScreen = this.player;
                                int n = this.index * 2 + 1;
                                mapScreen.mapLoadFlags[n] = (byte) (mapScreen.mapLoadFlags[n] | 1 << this.tmpValue);
                                // A map that was never loaded gets only its finished bit.
                                // loadEvents turns that bit into the marker when the map is
                                // entered.
                                if (this.savedPositions[this.index] != null) {
                                    this.savedPositions[this.index][this.tmpValue] = 24224;
                                }
                                short[] offsets = this.positions;
                                int n2 = blockIndex;
                                offsets[n2] = (short) (offsets[n2] + 4);
                                this.resetState();
                                break;
                            }
                            case 18: {
                                if (this.phase == 0) {
                                    this.game.scene.gainItem(this.blocks[blockIndex][this.positions[blockIndex] + 2], this.blocks[blockIndex][this.positions[blockIndex] + 3]);
                                    this.phase = 1;
                                    this.player.state3 = 11;
                                    break;
                                }
                                if (this.game.say_c != 0) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2));
                                this.resetState();
                                break;
                            }
                            case 19: {
                                // Operand lengths above 9 select the 4-row form. Row 0 comes from
                                // +2 to +4, and the 6 rates come from +5 to +10. Rows 1 to 3 all
                                // get the same triple, read from +11 to +13.
                                this.game.panel.rowCount = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 1] > 9 ? 4 : 1);
                                this.game.panel.rowData = new byte[this.game.panel.rowCount][3];
                                this.game.panel.rowData[0][0] = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.game.panel.rowData[0][1] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                this.game.panel.rowData[0][2] = this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                this.index = 1;
                                while (this.index < this.game.panel.rowCount) {
                                    this.game.panel.rowData[this.index][0] = this.blocks[blockIndex][this.positions[blockIndex] + 11];
                                    this.game.panel.rowData[this.index][1] = this.blocks[blockIndex][this.positions[blockIndex] + 12];
                                    this.game.panel.rowData[this.index][2] = this.blocks[blockIndex][this.positions[blockIndex] + 13];
                                    this.index = (byte) (this.index + 1);
                                }
                                this.game.panel.rates = new short[6];
                                this.index = 0;
                                while (this.index < this.game.panel.rates.length) {
                                    short[] rates = this.game.panel.rates;
                                    byte rateIndex = this.index;
                                    byte rateBase = this.blocks[blockIndex][this.positions[blockIndex] + 5 + this.index];
                                    // Rate 0 is kept as read, and the others are scaled by 10. For
                                    // example, bytes 3 and 5 give rates 3 and 50.
                                    rates[rateIndex] = (short) (rateBase * (this.index != 0 ? 10 : 1));
                                    this.index = (byte) (this.index + 1);
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2));
                                this.game.panel.prepareRound();
                                // resetState is not called, so repeat stays 0. The block therefore
                                // stops for this call once the battle is shown.
                                this.game.scene.startBattle();
                                break;
                            }
                            case 20: {
                                // The rows are consecutive byte triples, so an operand length of 6
                                // gives 2 rows.
                                this.game.panel.rowCount = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 1] / 3);
                                this.game.panel.rowData = new byte[this.game.panel.rowCount][3];
                                this.index = 0;
                                while (this.index < this.game.panel.rowCount) {
                                    this.game.panel.rowData[this.index][0] = this.blocks[blockIndex][this.positions[blockIndex] + 2 + this.index * 3];
                                    this.game.panel.rowData[this.index][1] = this.blocks[blockIndex][this.positions[blockIndex] + 3 + this.index * 3];
                                    this.game.panel.rowData[this.index][2] = this.blocks[blockIndex][this.positions[blockIndex] + 4 + this.index * 3];
                                    this.index = (byte) (this.index + 1);
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2));
                                this.game.panel.prepareRound();
                                this.game.scene.startBattle();
                                break;
                            }
                            case 21: {
                                if (this.phase == 0) {
                                    this.targetId = this.game.addGold(this.blocks[blockIndex][this.positions[blockIndex] + 2] * 100);
                                    this.phase = 1;
                                    break;
                                }
                                if (this.game.say_c != 0) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2));
                                this.resetState();
                                break;
                            }
                            case 22: {
                                this.player.teleport(this.blocks[blockIndex][this.positions[blockIndex] + 2],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 3],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 4],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 5]);
                                // An opcode 15 right after this 6-byte instruction is applied at
                                // once: the block returns to 0 and ends its turn. clearFlags(16)
                                // on the normal path keeps phase, the target fields and state3.
                                if (this.positions[blockIndex] + 6 < this.blocks[blockIndex].length && this.blocks[blockIndex][this.positions[blockIndex] + 6] == 15) {
                                    this.positions[blockIndex] = 0;
                                    this.repeat = 0;
                                    break;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 6);
                                this.clearFlags(16);
                                break;
                            }
                            case 24: {
                                this.player.restoreAll();
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 25: {
                                this.game.panel.battleType = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 26: {
                                this.player.setCompanion(this.blocks[blockIndex][this.positions[blockIndex] + 3]);
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 5);
                                this.clearFlags(blockIndex);
                                break;
                            }
                            case 27: {
                                if (this.player.activeEffects > 0 && !this.player.waitingEffects) {
                                    return;
                                }
                                if (this.phase == 0) {
                                    // This waits while effects are still running, unless they are
                                    // waiting. The return skips all later blocks for this call.
                                    if (this.player.actionMode == 5) {
                                        this.player.actionMode = 0;
                                    }
                                    this.player.hintSlot = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                    this.player.speakerName = GameData.heroNames[this.player.hintSlot];
                                    this.player.hintFrame = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                    this.player.startDialog(UiDraw.readChars(this.blocks[blockIndex], this.positions[blockIndex] + 5, this.blocks[blockIndex][this.positions[blockIndex] + 4]));
                                    this.phase = 1;
                                    break;
                                }
                                if (this.player.state3 != 0) break;
                                this.player.hintSlot = -1;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                // Layout: the portrait is at +2, the frame at +3, the count at +4,
                                // and the text follows from +5. The step is count * 2 + 5.
                                offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 4] << 1) + 5);
                                this.resetState();
                                break;
                            }
                            case 28: {
                                if (this.phase == 0) {
                                    if (this.player.actionMode == 5) {
                                        this.player.actionMode = 0;
                                    }
                                    this.targetId = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                    // Speaker 0 has no name. Any other value is a 1-based unit
                                    // resolved to its party name. A name equal to the literal
                                    // below is also shown without a speaker.
                                    if (this.targetId == 0) {
                                        this.player.speakerName = null;
                                    } else {
                                        this.player.speakerName = this.player.speakerNames[this.player.resolveUnit(this.targetId - 1)];
                                        if (this.player.speakerName.equals("\u8def\u4eba")) {
                                            this.player.speakerName = null;
                                        }
                                    }
                                    this.player.startDialog(UiDraw.readChars(this.blocks[blockIndex], this.positions[blockIndex] + 4, this.blocks[blockIndex][this.positions[blockIndex] + 3]));
                                    this.phase = 1;
                                    break;
                                }
                                if (this.player.state3 != 0) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                // Layout: the speaker is at +2, the count at +3, and the text from
                                // +4. The step is count * 2 + 4.
                                offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 3] << 1) + 4);
                                this.resetState();
                                break;
                            }
                            case 29: {
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                // Works in two stages on unit byte 7. If the byte differs from +3,
                                // it is set to +3 and the instruction waits. Once it equals +3 and
                                // the unit's first timer is 0, the byte is set to +4 and the block
                                // steps past 5 bytes.
                                if (this.player.getUnitRow(unitIdx)[7] == this.blocks[blockIndex][this.positions[blockIndex] + 3]) {
                                    if (this.player.animState[this.player.resolveUnit(unitIdx)][0] != 0) break;
                                    this.player.getUnitRow(unitIdx)[7] = this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                    this.player.refreshUnit(unitIdx);
                                    UiDraw.focusIndex = -1;
                                    short[] offsets = this.positions;
                                    int n = blockIndex;
                                    offsets[n] = (short) (offsets[n] + 5);
                                    this.resetState();
                                    break;
                                }
                                this.player.getUnitRow(unitIdx)[7] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                this.player.refreshUnit(unitIdx);
                                break;
                            }
                            // Moves a unit to the cell at +3, +4, with the unit number at +2 and 0
                            // meaning the player. The player takes one step per call through
                            // lastKey and applyMove. The step is taken only after the current walk
                            // animation has run to its end. A byte at +6 of 0 moves along x first,
                            // and any other value moves along y first. The return leaves
                            // runScript, so no later block runs in this call.
                            case 30: {
                                int n;
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                this.player.state3 = 10;
                                if (unitIdx == -1) {
                                    if (this.player.tileCol() == this.blocks[blockIndex][this.positions[blockIndex] + 3]
                                            && this.player.tileRow() == this.blocks[blockIndex][this.positions[blockIndex] + 4]) {
                                        if (this.player.animFrame < this.player.animLength) return;
                                        short[] offsets = this.positions;
                                        n = blockIndex;
                                        offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2));
                                        this.resetState();
                                        return;
                                    }
                                    if (this.player.animFrame < this.player.animLength) return;
                                    int dx = this.player.tileCol() - this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                    int dy = this.player.tileRow() - this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                    if (this.blocks[blockIndex][this.positions[blockIndex] + 6] == 0) {
                                        if (dx != 0) {
                                            this.player.lastKey = dx > 0 ? (byte) 3 : (byte) 4;
                                        } else if (dy != 0) {
                                            this.player.lastKey = dy > 0 ? (byte) 1 : (byte) 2;
                                        }
                                    } else if (dy != 0) {
                                        this.player.lastKey = dy > 0 ? (byte) 1 : (byte) 2;
                                    } else if (dx != 0) {
                                        this.player.lastKey = dx > 0 ? (byte) 3 : (byte) 4;
                                    }
                                    this.player.handleAction();
                                    return;
                                }
                                // Once a queue has been given to the unit, this instruction only
                                // waits until the unit's row holds the target cell. Until then it
                                // returns from runScript, and no later block runs in this call.
                                if (this.player.entityPaths[this.player.resolveUnit(unitIdx)] != null) {
                                    if (this.blocks[blockIndex][this.positions[blockIndex] + 3] != this.player.entities[this.player.resolveUnit(unitIdx)][0]) return;
                                    if (this.blocks[blockIndex][this.positions[blockIndex] + 4] != this.player.entities[this.player.resolveUnit(unitIdx)][1]) return;
                                    short[] offsets = this.positions;
                                    n = blockIndex;
                                    offsets[n] = (short) (offsets[n] + (this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2));
                                    this.resetState();
                                    return;
                                }
                                int dx = this.blocks[blockIndex][this.positions[blockIndex] + 3] - this.player.entities[this.player.resolveUnit(unitIdx)][0];
                                int dy = this.blocks[blockIndex][this.positions[blockIndex] + 4] - this.player.entities[this.player.resolveUnit(unitIdx)][1];
                                // Queue layout is [direction, count, direction, count], and the
                                // direction values are the same as in opcode 37. An axis with no
                                // distance gets a count of 0.
                                byte[] moves = new byte[4];
                                if (this.blocks[blockIndex][this.positions[blockIndex] + 6] == 0) {
                                    if (dx < 0) {
                                        moves[0] = 2;
                                    } else if (dx > 0) {
                                        moves[0] = 3;
                                    } else {
                                        moves[0] = 0;
                                    }
                                    moves[1] = (byte) Math.abs(dx);
                                    if (dy < 0) {
                                        moves[2] = 0;
                                    } else if (dy > 0) {
                                        moves[2] = 1;
                                    } else {
                                        moves[2] = 2;
                                    }
                                    moves[3] = (byte) Math.abs(dy);
                                } else {
                                    if (dy < 0) {
                                        moves[0] = 0;
                                    } else if (dy > 0) {
                                        moves[0] = 1;
                                    } else {
                                        moves[0] = 2;
                                    }
                                    moves[1] = (byte) Math.abs(dy);
                                    if (dx < 0) {
                                        moves[2] = 2;
                                    } else if (dx > 0) {
                                        moves[2] = 3;
                                    } else {
                                        moves[2] = 0;
                                    }
                                    moves[3] = (byte) Math.abs(dx);
                                }
                                this.player.entityPaths[this.player.resolveUnit(unitIdx)] = moves;
                                break;
                            }
                            case 31: {
                                this.index = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.tmpValue = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                // Target 0 is the player, whose direction is stored one higher
                                // than the operand. For any other target the raw operand is stored
                                // in the unit's row.
                                if (this.index == 0) {
                                    if (this.player.facing != this.tmpValue + 1) {
                                        this.player.turnTo(this.tmpValue + 1);
                                    }
                                } else {
                                    this.player.entityTimers[this.player.resolveUnit(this.index - 1)][0] = this.tmpValue;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 32: {
                                if (this.game.petMenu.townState != 1) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 34: {
                                // A zero at +2 loads repeatCount from +3, and any other value
                                // clears it. Opcode 37 uses this count as the number of moves to
                                // wait for.
                                if (this.blocks[blockIndex][this.positions[blockIndex] + 2] == 0) {
                                    this.repeatCount = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                } else {
                                    this.repeatCount = 0;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 35: {
                                // Unit 0 changes the player's input lock and state3 according to
                                // the mode at +3. A mode outside 0 to 3 changes nothing but is
                                // still stepped past.
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                if (unitIdx == -1) {
                                    switch (this.blocks[blockIndex][this.positions[blockIndex] + 3]) {
                                        case 0: {
                                            this.player.lockInput = false;
                                            this.player.state3 = 10;
                                            break;
                                        }
                                        case 1: {
                                            this.player.lockInput = true;
                                            this.player.state3 = 0;
                                            break;
                                        }
                                        case 2: {
                                            this.player.lockInput = true;
                                            this.player.state3 = 10;
                                            break;
                                        }
                                        case 3: {
                                            this.player.lockInput = false;
                                            this.player.state3 = 10;
                                            break;
                                        }
                                    }
                                } else {
                                    // slot info: high two bits are a group, low six bits the unit slot
                                    this.targetId = (byte) ((this.player.entityFlags[unitIdx] & 255) >> 6);
                                    this.slot = (byte) (this.player.entityFlags[unitIdx] & 63);
                                    this.player.entities[this.slot][4] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                // clearFlags(4112) is used here instead of resetState. That keeps
                                // the state3 value just chosen for the player input mode, which
                                // resetState would zero.
                                this.clearFlags(4112);
                                break;
                            }
                            case 36: {
                                this.index = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1);
                                // The unit's byte 5 is stored one above the operand.
                                this.tmpValue = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 3] + 1);
                                this.player.entities[this.player.resolveUnit(this.index)][5] = this.tmpValue;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 37: {
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                int dx = this.blocks[blockIndex][this.positions[blockIndex] + 3] - this.player.entities[this.player.resolveUnit(unitIdx)][0];
                                int dy = this.blocks[blockIndex][this.positions[blockIndex] + 4] - this.player.entities[this.player.resolveUnit(unitIdx)][1];
                                byte[] path = new byte[4];
                                // Builds the move queue [first direction, length, second
                                // direction, length]. Direction values are 2 for negative dx, 3
                                // for positive dx, 0 for negative dy and 1 for positive dy. When
                                // both deltas are zero, the value at +6 is used, with -2 replaced
                                // by 3. For example, dx = -2 and dy = 3 give [2, 2, 1, 3].
                                byte dirA = dx < 0 ? (byte) 2
                                        : (dx > 0 ? (byte) 3
                                        : (dy < 0 ? (byte) 0
                                        : (dy > 0 ? (byte) 1
                                        : (this.blocks[blockIndex][this.positions[blockIndex] + 6] == -2 ? (byte) 3
                                        : (byte) this.blocks[blockIndex][this.positions[blockIndex] + 6]))));
                                path[0] = dirA;
                                path[1] = (byte) Math.abs(dx);
                                byte dirB = dy < 0 ? (byte) 0
                                        : (dy > 0 ? (byte) 1
                                        : (dx < 0 ? (byte) 2
                                        : (dx > 0 ? (byte) 3
                                        : (this.blocks[blockIndex][this.positions[blockIndex] + 6] == -2 ? (byte) 3
                                        : (byte) this.blocks[blockIndex][this.positions[blockIndex] + 6]))));
                                path[2] = dirB;
                                path[3] = (byte) Math.abs(dy);
                                this.player.entityPaths[this.player.resolveUnit(unitIdx)] = path;
                                this.player.altDirs[this.player.resolveUnit(unitIdx)][0] = this.blocks[blockIndex][this.positions[blockIndex] + 5];
                                this.player.altDirs[this.player.resolveUnit(unitIdx)][1] = this.blocks[blockIndex][this.positions[blockIndex] + 6];
                                this.player.state3 = 10;
                                // at the last of a run of moves, wait until every unit of the run has arrived
                                if (this.positions[blockIndex] >= 8 && this.blocks[blockIndex][this.positions[blockIndex] - 8] == 37) {
                                    if (this.positions[blockIndex] + 8 >= this.blocks[blockIndex].length || this.blocks[blockIndex][this.positions[blockIndex] + 8] != 37) {
                                        for (int step = 0; step < this.repeatCount; ++step) {
                                            int prevUnit = this.blocks[blockIndex][this.positions[blockIndex] + 2 - step * 8] - 1;
                                            if (this.blocks[blockIndex][this.positions[blockIndex] + 3 - step * 8] != this.player.entities[this.player.resolveUnit(prevUnit)][0]) return;
                                            if (this.blocks[blockIndex][this.positions[blockIndex] + 4 - step * 8] != this.player.entities[this.player.resolveUnit(prevUnit)][1]) return;
                                        }
                                    }
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 8);
                                this.resetState();
                                break;
                            }
                            case 38: {
                                while (this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1
                                        >= this.game.scene.entityFlags.length) {
                                    short[] offsets = this.positions;
                                    int n = blockIndex;
                                    offsets[n] = (short) (offsets[n] - 5);
                                }
                                // With 1 at +4 the byte at +3 goes into unit byte 6. Otherwise a
                                // nonzero +3 goes to setNpcFlag, which is given the 1-based unit
                                // number. A zero at +3 clears byte 6.
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                if (this.blocks[blockIndex][this.positions[blockIndex] + 4] == 1) {
                                    this.player.entities[this.player.resolveUnit(--unitIdx)][6] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                } else if (this.blocks[blockIndex][this.positions[blockIndex] + 3] != 0) {
                                    this.player.playEffect(unitIdx, this.blocks[blockIndex][this.positions[blockIndex] + 3]);
                                } else {
                                    this.player.entities[this.player.resolveUnit(--unitIdx)][6] = 0;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 5);
                                this.resetState();
                                break;
                            }
                            case 40: {
                                // This waits while any unit with a move queue still has byte 4
                                // other than 0 or 3.
                                for (int unitIdx = 0; unitIdx < this.player.entityPaths.length; ++unitIdx) {
                                    if (this.player.entityPaths[unitIdx] == null) continue;
                                    if (this.player.entities[unitIdx][4] == 0) continue;
                                    if (this.player.entities[unitIdx][4] == 3) continue;
                                    return;
                                }
                                this.targetId = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                // Target 0 sets musicId. Any other target is a 1-based unit whose
                                // byte 7 is set and refreshed.
                                if (this.targetId == 0) {
                                    this.player.animIndex = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                } else {
                                    byte[] row = this.player.getUnitRow(--this.targetId);
                                    row[7] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                    this.player.refreshUnit(this.targetId);
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 41: {
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                if (unitIdx == -1) {
                                    MapScreen mapScreen = this.player;
                                    // Player tiles are 20 pixels wide, matching the / 20 used
                                    // elsewhere. The camera is snapped only when it is following
                                    // the player, that is when selectedIndex is -1.
                                    mapScreen.playerX = this.blocks[blockIndex][this.positions[blockIndex] + 3] * 20;
                                    mapScreen = this.player;
                                    mapScreen.playerY = this.blocks[blockIndex][this.positions[blockIndex] + 4] * 20;
                                    this.player.animFrame = 100;
                                    if (this.player.selectedIndex == -1) {
                                        this.player.cameraX = MapScreen.centerCoord(this.blocks[blockIndex][this.positions[blockIndex] + 3],
                                                this.player.mapCols, 32, 16, 640);
                                        this.player.cameraY = MapScreen.centerCoord(this.blocks[blockIndex][this.positions[blockIndex] + 4],
                                                this.player.mapRows, 18, 9, 360);
                                    }
                                } else {
                                    this.targetId = (byte) ((this.player.entityFlags[unitIdx] & 255) >> 6);
                                    this.slot = (byte) (this.player.entityFlags[unitIdx] & 63);
                                    this.player.entities[this.slot][0] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                    this.player.entities[this.slot][1] = this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 6);
                                this.resetState();
                                break;
                            }
                            case 42: {
                                byte value = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                System.out.println("t5 = " + value);
                                if (this.game.payment.sentCounts[10] == 0) {
                                    this.game.payment.offerRecharge(6);
                                    short[] offsets = this.positions;
                                    int n = blockIndex;
                                    offsets[n] = (short) (offsets[n] + 3);
                                    this.resetState();
                                    break;
                                }
                                MapScreen mapScreen = this.player;
                                int flagIndex = this.game.scene.mapId * 2 + 1;
                                mapScreen.mapLoadFlags[flagIndex] = (byte) (mapScreen.mapLoadFlags[flagIndex] | 1 << blockIndex);
                                // positions is the same array as savedPositions[mapId], so the
                                // marker lands on the live offset. The +3 below then keeps it past
                                // the end, and the next pass of the loop finishes the block.
                                if (this.savedPositions[this.game.scene.mapId] != null) {
                                    this.savedPositions[this.game.scene.mapId][blockIndex] = 24224;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 43: {
                                // The byte is multiplied by 100, as for gold in opcodes 3 and 21.
                                this.player.addMoney(this.blocks[blockIndex][this.positions[blockIndex] + 2] * 100);
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 44: {
                                if (this.game.scene.partyMembers[UiDraw.cursorX].stats[39] >= 0) {
                                    this.game.scene.partyMembers[UiDraw.cursorX].leader.riderIndex = 0;
                                    this.game.scene.toggleBattle(this.game.scene.partyMembers[UiDraw.cursorX].leader, true);
                                    this.game.scene.partyMembers[UiDraw.cursorX].setLeader((BattleUnit) null);
                                }
                                // The party slot at +2 gets the most recently added jar entry, the
                                // one at jarCount - 1.
                                this.player.partyMembers[this.blocks[blockIndex][this.positions[blockIndex] + 2]].setLeader(this.player.pets[this.player.petCount - 1]);
                                this.game.scene.clearInactiveParty();
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 45: {
                                // The camera pans until moveTowardCell reports arrival. arrived is
                                // cleared afterwards so the next pan starts fresh.
                                this.moveTowardCell(this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1);
                                if (!this.arrived) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                this.arrived = false;
                                break;
                            }
                            case 46: {
                                this.player.selectedIndex = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1);
                                this.player.state3 = 10;
                                if (this.moveState == 2) {
                                    short[] offsets = this.positions;
                                    int n = blockIndex;
                                    offsets[n] = (short) (offsets[n] + 3);
                                    this.resetState();
                                    if (this.player.selectedIndex == -1) {
                                        this.moveState = 0;
                                    } else {
                                        this.moveState = 1;
                                    }
                                } else {
                                    this.moveState = (byte) 1;
                                }
                                break;
                            }
                            case 47: {
                                this.player.state3 = 10;
                                // loopCount counts the calls made on this instruction. A value of
                                // 3 at +2 steps on during the third call.
                                if (++this.loopCount < this.blocks[blockIndex][this.positions[blockIndex] + 2]) break;
                                this.loopCount = 0;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 48: {
                                if (this.phase == 0) {
                                    UiDraw.setMode(this.blocks[blockIndex][this.positions[blockIndex] + 2]);
                                    this.phase = 1;
                                    break;
                                }
                                // This waits until stepCounter drops below 0 after the mode
                                // change.
                                if (UiDraw.stepCounter >= 0) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 49: {
                                this.player.state3 = 10;
                                byte unit = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                // The animation uses unit byte 2 as its id and the unit's cell as
                                // its position. The track is at +3 and the speed at +4.
                                this.showAnimation(this.player.getUnitRow(unit - 1)[2],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 3],
                                        this.player.getUnitRow(unit - 1)[0],
                                        this.player.getUnitRow(unit - 1)[1],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 4]);
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 5);
                                this.resetState();
                                break;
                            }
                            case 50: {
                                // The offset moves and resetState runs before the branch. That way
                                // branch 1 can still send the block back to 0 afterwards.
                                byte value = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                switch (value) {
                                    case 0: {
                                        this.game.returnState = this.game.state;
                                        this.player.state3 = 16;
                                        this.player.choiceOpen = false;
                                        break;
                                    }
                                    case 1: {
                                        this.game.returnState = this.game.state;
                                        boolean flag = false;
                                        for (byte i = 0; i < this.game.scene.activeParty.length; ++i) {
                                            if (this.game.scene.activeParty[i].state == -1
                                                    || this.game.scene.activeParty[i].isHpFull()) continue;
                                            flag = true;
                                            break;
                                        }
                                        if (flag) {
                                            int totalCost = 0;
                                            for (int i = 0; i < this.game.scene.activeParty.length; ++i) {
                                                if (this.game.scene.activeParty[i].inBattle != 1) continue;
                                                totalCost += this.game.scene.activeParty[i].stats[17];
                                            }
                                            this.game.scene.restoreCost = (short) (800 + totalCost * totalCost / 10);
                                            this.game.scene.state3 = 20;
                                            this.game.scene.choiceOpen = true;
                                        } else {
                                            this.game.scene.state3 = 16;
                                            this.game.scene.choiceOpen = false;
                                        }
                                        this.positions[blockIndex] = 0;
                                        break;
                                    }
                                    case 2: {
                                        this.game.scene.restoreAll();
                                        break;
                                    }
                                }
                                break;
                            }
                            case 51: {
                                String text = UiDraw.readChars(this.blocks[blockIndex], this.positions[blockIndex] + 4, this.blocks[blockIndex][this.positions[blockIndex] + 3]);
                                switch (this.blocks[blockIndex][this.positions[blockIndex] + 2]) {
                                    case 0: {
                                        if (this.phase == 0) {
                                            this.game.showMessage(text, 0);
                                            this.phase = 1;
                                            break;
                                        }
                                        if (this.game.say_c != 0) break;
                                        short[] offsets = this.positions;
                                        int n = blockIndex;
                                        offsets[n] = (short) (offsets[n] + ((this.blocks[blockIndex][this.positions[blockIndex] + 3] << 1) + 4));
                                        // clearFlags(272) resets phase and allows the next
                                        // instruction, but keeps state3.
                                        this.clearFlags(272);
                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4: {
                                        // Types 1 to 4 store the type in phase and then wait. The
                                        // instruction steps on only when phase holds 10, which
                                        // this class never writes.
                                        if (this.phase == 0) {
                                            this.player.state3 = 19;
                                            this.game.say_c = -1;
                                            MapScreen.showMessage(text);
                                            this.phase = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                            break;
                                        }
                                        if (this.phase != 10) break;
                                        short[] offsets = this.positions;
                                        int n = blockIndex;
                                        offsets[n] = (short) (offsets[n] + ((this.blocks[blockIndex][this.positions[blockIndex] + 3] << 1) + 4));
                                        this.clearFlags(272);
                                        UiDraw.pageSpans = null;
                                    }
                                }
                                break;
                            }
                            case 52: {
                                this.player.speakerId = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                if (this.blocks[blockIndex][this.positions[blockIndex] + 2] == 0) {
                                    this.player.speakerFlag = false;
                                } else {
                                    this.player.speakerFlag = true;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 53: {
                                if (!this.player.runTransition(this.blocks[blockIndex][this.positions[blockIndex] + 2])) break;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 54: {
                                // The flag is inverted: 0 at +2 gives 1, and any other value gives
                                // 0.
                                this.player.mapMode = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 2] != 0 ? 0 : 1);
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 55: {
                                this.player.state3 = 10;
                                byte targetX = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                byte targetY = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                int dx = MapScreen.centerCoord(targetX, this.player.mapCols, 32, 16, 640) - this.player.cameraX;
                                int dy = MapScreen.centerCoord(targetY, this.player.mapRows, 18, 9, 360) - this.player.cameraY;
                                // The camera pans 8 pixels per axis per call. It stops once both
                                // distances are below 8, so it never overshoots. For example, a
                                // distance of 20 goes to 12, then 4, and then stops.
                                if (Math.abs(dy) >= 8 || Math.abs(dx) >= 8) {
                                    if (Math.abs(dx) >= 8) {
                                        MapScreen mapScreen = this.player;
                                        mapScreen.cameraX += dx / Math.abs(dx) * 8;
                                    }
                                    if (Math.abs(dy) < 8) break;
                                    MapScreen mapScreen = this.player;
                                    mapScreen.cameraY += dy / Math.abs(dy) * 8;
                                    break;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                break;
                            }
                            case 56: {
                                byte value = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                if (value == 1) {
                                    value = (byte) 2;
                                }
                                // Value 1 is turned into 2 first. Only a value other than 2 is
                                // then replaced by 1, when any jar entry has monsterId 41.
                                for (int jarIndex = this.player.unitCapacity - 1; value != 2 && jarIndex >= 0; --jarIndex) {
                                    if (this.player.pets[jarIndex] == null || this.player.pets[jarIndex].set != 41) continue;
                                    value = (byte) 1;
                                }
                                // pendingAction -2 finishes the instruction and sets it back to
                                // -1. While it is -1, setScript is called with value and the
                                // instruction is read again. Any other value just waits.
                                if (this.game.teachState == -2) {
                                    this.game.teachState = (byte) -1;
                                    short[] offsets = this.positions;
                                    int n = blockIndex;
                                    offsets[n] = (short) (offsets[n] + 3);
                                    this.resetState();
                                    break;
                                }
                                if (this.game.teachState != -1) break;
                                this.game.goTeach(value);
                                break;
                            }
                            case 57: {
                                GameData.mainTaskProgress++;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.game.showMessage("\u4e3b\u7ebf\u4efb\u52a1\u66f4\u65b0\uff0c\u6309#21\u952e#0\u67e5\u770b", 0);
                                this.clearFlags(blockIndex);
                                break;
                            }
                            case 58: {
                                byte value = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                int levelIndex = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                // The level index is 1-based. Value 2 shows the completion message
                                // using that entry's name.
                                GameData.sideTaskStates[levelIndex - 1] = value;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 4);
                                this.resetState();
                                if (value == 2) {
                                    GameScreen gameScreen = this.game;
                                    String[][] questNames = GameData.sideTaskTexts;
                                    --levelIndex;
                                    gameScreen.showMessage("#2" + questNames[levelIndex][0] + "#0\u4efb\u52a1\u5b8c\u6210", 0);
                                    break;
                                }
                                this.game.showMessage("\u652f\u7ebf\u4efb\u52a1\u66f4\u65b0\uff0c\u63093\u952e\u67e5\u770b", 0);
                                break;
                            }
                            case 59: {
                                // itemRemoved makes sure the monster is removed only once. The
                                // instruction is read again while the message stays open, and the
                                // flag is cleared only when the block goes on. It also stops the
                                // scan after the first matching jar entry.
                                for (int jarIndex = this.player.unitCapacity - 1; !this.itemRemoved && jarIndex >= 0; --jarIndex) {
                                    if (this.player.pets[jarIndex] == null
                                            || this.player.pets[jarIndex].set != this.blocks[blockIndex][this.positions[blockIndex] + 2]) continue;
                                    this.game.showMessage("\u5931\u53bb\u5996\u517d" + this.player.pets[jarIndex].name, 0);
                                    // A monster with stats[39] == -2 is detached from whichever of
                                    // the first two party slots names it as leader. Only then is
                                    // it removed from the jar.
                                    if (this.player.pets[jarIndex].stats[39] == -2) {
                                        if (this.player.partyMembers[0].stats[39] == this.player.pets[jarIndex].set) {
                                            this.player.partyMembers[0].setLeader((BattleUnit) null);
                                            this.player.pets[jarIndex].riderIndex = 0;
                                        } else if (this.player.partyMembers[1].stats[39] == this.player.pets[jarIndex].set) {
                                            this.player.partyMembers[1].setLeader((BattleUnit) null);
                                            this.player.pets[jarIndex].riderIndex = 0;
                                        }
                                    }
                                    this.game.petMenu.removePet(jarIndex);
                                    this.player.clearInactiveParty();
                                    this.itemRemoved = true;
                                }
                                if (this.game.say_c != 0) break;
                                this.itemRemoved = false;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 60: {
                                this.game.petMenu.selectedItem = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            case 61: {
                                this.game.petMenu.buildingLevels[this.blocks[blockIndex][this.positions[blockIndex] + 2]] = 0;
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                            }
                        }
                    } while (this.repeat == 1);
                    continue;
                }
                // Handles a block whose offset already started at or past its length. It is
                // finished in the same way as in the loop above.
                this.blocks[blockIndex] = null;
                int n = this.player.mapId << 1;
                MapScreen mapScreen = this.player;
                int n3 = n + 1;
                mapScreen.mapLoadFlags[n3] = (byte) (mapScreen.mapLoadFlags[n3] | 1 << blockIndex);
            }
        }
    }
}
